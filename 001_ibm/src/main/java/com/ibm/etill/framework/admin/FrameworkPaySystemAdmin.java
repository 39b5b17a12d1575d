/*
 * Keeps one in-memory admin object per cassette-and-merchant pair in the shared paySysCollection,
 * loaded from the ETPAYSYSCFG rows when the class is initialized, and persists each object's
 * changes through the thread's commit point, which calls createRecord, updateRecord or
 * deleteRecord with a JDBC connection. The static create, modify and delete entry points validate
 * the request, let the cassette extension validate and process it, and commit. They return any
 * ETillAbortOperation as a code instead of throwing it. Starting and stopping cascade from a pay
 * system to the account objects of the same cassette and merchant, and deletion removes those
 * accounts first. initializeClass must run before obtainObject or any entry point that uses it.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PSServerPaymentSystemConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Both constructors are private, so instances come only from retrieveObject when loading stored
 * rows and from createObject when an admin request adds one.
 */
public final class FrameworkPaySystemAdmin extends PaySystemAdmin implements PSServerPaymentSystemConstants
{
	private final static String COPYRIGHT = " Licensed Materials - Property of Sample Vendor " +
	"(c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved. " +
	"  US Government Users Restricted Rights - Use, duplication or " +
	" disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
/**
 * The three statements are built once when the class loads, so the database owner prefix is read
 * from ETillArchive at that moment. The INSERT placeholders are name and merchant, then the five
 * status columns in the order createRecord binds them.
 */
protected static final String sqlCreate = "INSERT INTO " +
	ETillArchive.geteTillDatabaseOwner() + "." + "ETPAYSYSCFG" +
	" ( " + "PAYMENTSYSTEMNAME" + "," + "MERCHANTNAME" + "," +
	"ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" + " ) " +
	"VALUES (?," + "?," + "?,?,?,?,?)";

protected static final String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "ETPAYSYSCFG" +
	" SET " + "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " + " WHERE " + "PAYMENTSYSTEMNAME" + "=? AND " + "MERCHANTNAME" + "=?";


protected static final String sqlDelete = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "ETPAYSYSCFG" + " WHERE " + "PAYMENTSYSTEMNAME" + " = ? AND " + "MERCHANTNAME" + "=?";

/**
 * Passes a null enabled flag to the superclass; it is used only when rebuilding objects from
 * stored rows, whose status is then filled by initializeCommon.
 */
private FrameworkPaySystemAdmin(String cassetteName, String merchantNumber)
{
    this(cassetteName, merchantNumber,  null);
}

private FrameworkPaySystemAdmin(String cassetteName, String merchantNumber,  Boolean enabled)
{
    super(enabled);
    this.cassetteName = cassetteName;
    this.merchantNumber = merchantNumber;
}

/**
 * Loads every stored row before setting the flag, so if loading throws, initialized stays false
 * and obtainObject keeps refusing lookups.
 */
public static void initializeClass()
{
    retrieveAllRecords("ETPAYSYSCFG");
    initialized = true;
}

/**
 * Returns null when no object is registered for the pair; validateRequest relies on that null to
 * tell a new pay system from an existing one.
 */
public static FrameworkPaySystemAdmin obtainObject(String cassetteName, String merchantNumber) throws ETillRuntimeException
{
    if (! initialized) throw new ETillCassetteException();
    return (FrameworkPaySystemAdmin) paySysCollection.get(new AdminObjectKey(cassetteName, merchantNumber));
}

/**
 * tableName is used only in the error message. Each row becomes a registered object through
 * retrieveObject and then takes its common fields from the same reader. A read abort is rethrown
 * as an initialization failure with code 0.
 */
protected final static void retrieveAllRecords(String tableName) throws ETillInitException
{
    Enumeration readers;

    try
    {
        readers = PSServerPaymentSystem.retrieveAllRecords().elements();
    }
    catch (ETillAbortOperation e)
    {
        throw new ETillInitException("SQL exception while reading " + tableName, 0);
    }

    while (readers.hasMoreElements())
    {
        PSServerPaymentSystem reader = (PSServerPaymentSystem) readers.nextElement();
        AdminObject newInstance = retrieveObject(reader);
        newInstance.initializeCommon(reader);
    }
}

/**
 * Registers the new object under its key at once, so a second row with the same pair replaces the
 * first in the collection.
 */
protected static FrameworkPaySystemAdmin retrieveObject(PSServerPaymentSystem reader)
{
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.retrieveObject");

    String cassette = reader.getCassetteName(),
	   merchant = reader.getMerchantNumber();

    FrameworkPaySystemAdmin instance = new FrameworkPaySystemAdmin(cassette, merchant);

    paySysCollection.put(new AdminObjectKey(cassette, merchant), instance);

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.retrieveObject");
    return (instance);
}

/**
 * Checks run in order: cassette present, merchant present, then existence. For a create, an
 * existing object for the pair aborts; for a modify or delete, a missing one aborts. Each failure
 * logs a message with its inserts and throws its own code pair, for example (2, 602) for a missing
 * merchant.
 */
private static void validateRequest(AdminRequest request, boolean newPaySystem) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.validateRequest");

    if (request.getCassette() == null) {
	Vector inserts = new Vector();
	inserts.addElement("PaySystem");
	inserts.addElement("Cassette");
	ErrorLog.log ("PMFramework","0502", inserts);
	throw new ETillAbortOperation((short)2,(short)601);
    }
    if (request.getMerchant() == null) {
	Vector inserts = new Vector();
	inserts.addElement("PaySystem");
	inserts.addElement("Merchant");
	ErrorLog.log ("PMFramework","0502", inserts);
	throw new ETillAbortOperation((short)2,(short)602);
    }

    String cassetteName = request.getCassette().getCassetteName();
    String merchantNumber = request.getMerchant().getMerchantNumber();
    // obtainObject throws here if initializeClass never ran.
    FrameworkPaySystemAdmin paySystem = obtainObject(cassetteName,merchantNumber);

    if (newPaySystem && paySystem != null) {
	Vector inserts = new Vector();
	inserts.addElement("CreatePaySystem");
	inserts.addElement("PaySystem");
	ErrorLog.log("PMFramework","0500",inserts);
	throw new ETillAbortOperation((short)8, (short)603);
    }

    if (!newPaySystem && paySystem == null) {
	Vector inserts = new Vector();
	inserts.addElement("ModifyPaySystem or DeletePaySystem");
	inserts.addElement("modify or delete");
	inserts.addElement("PaySystem");
	ErrorLog.log("PMFramework","0501",inserts);
	throw new ETillAbortOperation((short)2,(short)603);
    }

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkPaySystemAdmin.validateRequest");
}

/**
 * Returns (0, 0) on success. Any ETillAbortOperation from validation, the commit or
 * processConfigurationChanges is returned as its code.
 */
public static ReturnCodeStructure createObject(AdminRequest request, Boolean enabled) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.createObject");

    ReturnCodeStructure rc = new ReturnCodeStructure((short)0,(short)0);

    try
    {
	validateRequest(request, true);
	validateExtension(request);
	String cassetteName = request.getCassette().getCassetteName();
	String merchantNumber = request.getMerchant().getMerchantNumber();

	// The object is registered before the commit. The finally block below unregisters it whenever
	// the commit is not reached, so a failed create leaves no entry behind.
	PaySystemAdmin paySystem = new FrameworkPaySystemAdmin(cassetteName, merchantNumber, enabled);
	paySysCollection.put(new AdminObjectKey(cassetteName, merchantNumber), paySystem);
	boolean committed = false;
	try
	{
	    CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
	    commitPoint.addToCreateList(paySystem);
	    try
	    {
		// An abort from the cassette extension is replaced by ETillCassetteException, so the
		// extension's own code is not the one returned.
		processExtension(request);
	    }
	    catch (ETillAbortOperation e)
	    {
		throw new ETillCassetteException();
	    }
	    commitPoint.commit();
	    committed = true;
	}
	finally
	{
	    if (!committed) paySysCollection.remove(new AdminObjectKey(cassetteName, merchantNumber));
	}

	// Runs only after a successful commit and outside the rollback block, so an abort here is
	// returned as an error code while the new object stays registered.
	paySystem.processConfigurationChanges();
    }
    catch (ETillAbortOperation e)
    {
	rc = e.getReturnCodeStructure();
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.createObject");
    return rc;
}

/**
 * A null enabled leaves the current flag as it is. Otherwise the flag is set before the update is
 * queued and committed.
 */
public static ReturnCodeStructure modifyObject(AdminRequest request, Boolean enabled) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.modifyObject");

    ReturnCodeStructure rc = new ReturnCodeStructure((short)0,(short)0);

    try
    {
	validateRequest(request, false);
	validateExtension(request);
	String cassetteName = request.getCassette().getCassetteName();
	String merchantNumber = request.getMerchant().getMerchantNumber();
	// Cannot be null here, because validateRequest with newPaySystem false has already aborted for
	// a missing object.
	FrameworkPaySystemAdmin paySystem = obtainObject(cassetteName, merchantNumber);

	if (enabled != null) paySystem.setEnabled(enabled.booleanValue());

	CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
	commitPoint.addToUpdateList(paySystem);
	try
	{
	    processExtension(request);
	}
	catch (ETillAbortOperation e)
	{
	    throw new ETillCassetteException();
	}
	commitPoint.commit();
	paySystem.processConfigurationChanges();
    }
    catch (ETillAbortOperation e)
    {
	rc = e.getReturnCodeStructure();
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.modifyObject");
    return rc;
}

/**
 * Runs the same checks as a modify or delete but changes nothing; it throws instead of returning a
 * code.
 */
void validateDeleteMerchant(AdminRequest request) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkPaySystemAdmin.deleteMerchant(request)");

    validateRequest(request, false);
    validateExtension(request);

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkPaySystemAdmin.deleteMerchant(request)");
    return;
}

/**
 * Disables, stops and deletes in that order, each step queuing work on the thread's commit point,
 * then commits once for the queued stop update and deletes.
 */
public static ReturnCodeStructure deleteObject(AdminRequest request) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.deleteObject(request)");

    ReturnCodeStructure rc = new ReturnCodeStructure((short)0,(short)0);

    try
    {
	validateRequest(request, false);
	validateExtension(request);
	String cassetteName = request.getCassette().getCassetteName();
	String merchantNumber = request.getMerchant().getMerchantNumber();
	FrameworkPaySystemAdmin paySystem = obtainObject(cassetteName,merchantNumber);
	// Clearing enabled first means a later startObject on this object returns without sending
	// anything.
	paySystem.setEnabled(false);
	paySystem.stopObject();
	paySystem.deleteObject();
	PaymentServerThread.getCommitPoint().commit();
    }
    catch (ETillAbortOperation e)
    {
	rc = e.getReturnCodeStructure();
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.deleteObject(request)");
    return rc;
}

/**
 * Deletes each account before queuing itself for deletion, then sends the delete request to the
 * cassette, and only then drops the object from the collection, so an abort leaves it registered.
 * Aborts surface as ETillFrameworkException because this method declares no checked exception.
 */
public void deleteObject()
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.deleteObject");

    try
    {
//        Get all the account objects and delete them
        Enumeration accounts = Admin.getAccountAdminObjects(cassetteName, merchantNumber);
        while (accounts.hasMoreElements())
        {
            FrameworkAccountAdmin account = (FrameworkAccountAdmin) accounts.nextElement();
            account.deleteObject();
        }
//        Tell the XDM to delete the PaymentSystem
        PaymentServerThread.getCommitPoint().addToDeleteList(this);
//        Call the deletePaySystem comm
        ParameterTable identifiers = new ParameterTable();
        identifiers.put("MERCHANTNUMBER", merchantNumber);
        AdminRequest request = new AdminRequest(1258,
                                                cassetteName,
                                                merchantNumber,
                                                identifiers,
                                                null);
        processExtension(request);
	paySysCollection.remove(new AdminObjectKey(cassetteName, merchantNumber));
    }
    catch (ETillAbortOperation e)
    {
        throw new ETillFrameworkException();
    }
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.deleteObject");
}

public void startObject() throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.startObject");

    // cassette and merchant are looked up again on every start. Nothing is sent or changed when
    // the pay system is disabled or either parent is missing or inactive.
    cassette = FrameworkCassetteAdmin.obtainObject(cassetteName);
    merchant = FrameworkMerchantAdmin.obtainObject(merchantNumber);

    if ((!getEnabled()) || cassette == null || (!cassette.getActive()) ||
	merchant == null || (!merchant.getActive())) {
      return;
    }

//    Make a startPaySystem comm
    ParameterTable identifiers = new ParameterTable();
    identifiers.put("MERCHANTNUMBER", merchantNumber);
    AdminRequest request = new AdminRequest(1272,
					    cassetteName,    merchantNumber, identifiers, null);
    processExtension(request);

//  Only if everything is good, then set the Active and Pending fields.
    setActive(true);
    setPending(false);
    PaymentServerThread.getCommitPoint().addToUpdateList(this);

//  Start account objects

    Enumeration accounts = Admin.getAccountAdminObjects(cassetteName, merchantNumber);

    while (accounts.hasMoreElements())
      {
	FrameworkAccountAdmin account = (FrameworkAccountAdmin) accounts.nextElement();
	account.startObject();
      }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.startObject");
    return;
}

public void stopObject() throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.stopObject");

    // Does nothing if already inactive, so repeated stops send a single request.
    if (!getActive()) {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.stopObject not active");
	return;
    }

    setActive(false);

//    Call the stop paySystem comm and then only make the changes to the database

    ParameterTable identifiers = new ParameterTable();
    identifiers.put("MERCHANTNUMBER", merchantNumber);
    AdminRequest request = new AdminRequest(1275,
                                            cassetteName,
                                            merchantNumber,
                                            identifiers,
                                            null);
    processExtension(request);
    PaymentServerThread.getCommitPoint().addToUpdateList(this);
//   Stop account objects
    Enumeration accounts = Admin.getAccountAdminObjects(cassetteName, merchantNumber);
    while (accounts.hasMoreElements())
      {
          FrameworkAccountAdmin account = (FrameworkAccountAdmin) accounts.nextElement();
          account.stopObject();
      }
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.stopObject");
    return;
}

/**
 * Binds the pair into the first two placeholders, then setCommonDatabaseFields continues from
 * index 3 and has to fill the five status columns to complete the seven placeholders of sqlCreate.
 * Any SQLException becomes abort code (14, 0).
 */
public void createRecord(Connection conn) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.createRecord");

    try
    {
	PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
	int index = 1;
	pstmt.clearParameters();
	pstmt.setString(index++, cassetteName);
	pstmt.setString(index++, merchantNumber);

	index = setCommonDatabaseFields(conn, pstmt, index);

	if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkPaySystemAdmin.createRecord SQL=" + pstmt.toString());
	pstmt.executeUpdate();
	pstmt.close();
    }
    catch (SQLException e)
    {
	if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkPaySystemAdmin.createRecord SQLException=" + e.toString());
	throw new ETillAbortOperation((short)14,(short)0);
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.createRecord");
    return;
}

public void updateRecord(Connection conn) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.updateRecord");

    try
    {
	// The SET placeholders come first in sqlUpdate, so the common fields are bound from index 1.
	// The returned index, 6 when five fields are bound, places the cassette and merchant keys in
	// the WHERE clause.
	PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
        pstmt.clearParameters();
	int index = 1;
	index = setCommonDatabaseFields(conn, pstmt, index);
	pstmt.setString(index++,getCassetteName());
	pstmt.setString(index++,getMerchantNumber());
	pstmt.executeUpdate();
	pstmt.close();
    }
    catch (SQLException e)
    {
	if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkPaySystemAdmin.updateRecord SQLException=" + e.toString());
	throw new ETillAbortOperation((short)14,(short)0);
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.updateRecord");
    return;
}

public void deleteRecord(Connection conn) throws ETillAbortOperation
{
    if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry("MPF","FrameworkPaySystemAdmin.deleteRecord");

    try
    {
	// Deletes by the same two keys, bound at 1 and 2; failures map to the same (14, 0) code as the
	// other record methods.
	PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
        pstmt.clearParameters();
	int index = 1;
	pstmt.setString(index++,getCassetteName());
	pstmt.setString(index++,getMerchantNumber());
	pstmt.executeUpdate();
	pstmt.close();
    }
    catch (SQLException e)
    {
	if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkPaySystemAdmin.deleteRecord SQLException=" + e.toString());
	throw new ETillAbortOperation((short)14,(short)0);
    }

    if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit("MPF","FrameworkPaySystemAdmin.deleteRecord");
    return;
}

}
