/*
 * Keeps the server's merchants as an in-memory table loaded from the ETMERCHANTCFG rows and runs
 * the admin requests that create, modify, delete, start and stop them. initializeClass must run
 * first: it fills the shared merchantCollection, and obtainObject and getConfiguredMerchants throw
 * until it has. Create, modify and delete check that table, change the object, and then write the
 * change through the thread's CommitPoint, which calls back createRecord, updateRecord or
 * deleteRecord with a JDBC connection. Any ETillAbortOperation in a request is turned into the
 * ReturnCodeStructure it carries. Start and stop pass down to each payment system configured for
 * the merchant.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.eventmgr.EventDispatcher;
import com.ibm.etill.framework.eventmgr.EventListener;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerMerchant;
import com.ibm.etill.framework.xdm.PSServerMerchantConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Merchant admin object whose own columns are the merchant number and title; the enabled, active,
 * valid, pending and messages-key columns are written through the inherited
 * setCommonDatabaseFields.
 */
public final class FrameworkMerchantAdmin
    extends MerchantAdmin
    implements PSServerMerchantConstants
{
    private static final String COPYRIGHT =
        " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.";

    /**
     * Used by retrieveObject when rows are loaded from the database; it does not call
     * super(enabled), so the inherited flags are left for initializeCommon to fill from the row.
     */
    private FrameworkMerchantAdmin(String merchantNumber)
    {
        this.merchantNumber = merchantNumber;
        // Each merchant has its own monitor, named after its number so that trace output can tell
        // merchants apart.
        readerWriterMonitor =
            new ReaderWriterMonitor("Merchant (" + merchantNumber + ")");
        // The trace runs before retrieveObject sets the title, so the dump shows the merchant
        // without it.
        if (Trace.isAnyoneTracing()) {
            Trace.traceSystemInfo(
                "MPF",
                "Merchant information read from "
                    + "ETMERCHANTCFG"
                    + System.getProperty("line.separator")
                    + this.toString());}
    }

    /**
     * Used by createObject for a merchant that does not exist yet; the enabled flag from the
     * request goes to the superclass constructor.
     */
    private FrameworkMerchantAdmin(
        String merchantNumber,
        String merchantTitle,
        Boolean enabled)
    {
        super(enabled);
        this.merchantNumber = merchantNumber;
        this.merchantTitle = merchantTitle;
        readerWriterMonitor =
            new ReaderWriterMonitor("Merchant (" + merchantNumber + ")");
        if (Trace.isAnyoneTracing()) {
            Trace.traceSystemInfo(
                "MPF",
                "Merchant information read from "
                    + "ETMERCHANTCFG"
                    + System.getProperty("line.separator")
                    + this.toString());}
    }

    /**
     * Must run once before any lookup; the flag is set only after every row has been loaded, so a
     * failed load leaves lookups throwing ETillCassetteException.
     */
    public static void initializeClass()
    {
        retrieveAllRecords("ETMERCHANTCFG");
        initialized = true;
    }

    /**
     * Returns null when no merchant has this number; the create, modify and delete requests all
     * rely on that null to tell whether the merchant exists.
     */
    public static FrameworkMerchantAdmin obtainObject(String merchantNumber)
    {
        if (!initialized) {
            throw new ETillCassetteException();}
        return (FrameworkMerchantAdmin) merchantCollection.get(
            new AdminObjectKey(merchantNumber));
    }

    /**
     * The table name is used only in the error message; the rows come from
     * PSServerMerchant.retrieveAllRecords, and a failure there becomes an ETillInitException so
     * that startup stops.
     */
    private static final void retrieveAllRecords(String tableName)
        throws ETillInitException
    {
        Enumeration enumeration;
        try {
            enumeration =
                PSServerMerchant.retrieveAllRecords().elements();
        } catch (ETillAbortOperation e) {
            throw new ETillInitException(
                "SQL exception while reading " + tableName, 0);
        } // end-try
        // For each row the object is built and registered first, and then asked to copy the shared
        // columns from the same row.
        while (enumeration.hasMoreElements()) {
            PSServerMerchant reader =
                (PSServerMerchant) enumeration.nextElement();
            // get the object
            AdminObject newInstance = retrieveObject(reader);
            // ask the admin object to pull its common data from tables
            newInstance.initializeCommon(reader);
        }
    }

    /**
     * Registers the new object in merchantCollection under its merchant number; because the
     * collection is a Hashtable, a second row with the same number would replace the first entry.
     */
    private static FrameworkMerchantAdmin retrieveObject(PSServerMerchant reader)
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "FrameworkMerchantAdmin.retrieveObject");}
        FrameworkMerchantAdmin instance =
            new FrameworkMerchantAdmin(reader.getMerchantNumber());
        // merchantNumber is a primary key so it should not be set here
        instance.merchantTitle = reader.getMerchantTitle();
        merchantCollection.put(
            new AdminObjectKey(instance.getMerchantNumber()),
            instance);
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "FrameworkMerchantAdmin.retrieveObject");}
        return instance;
    }

    public static ReturnCodeStructure createObject(
        String requestMerchantNumber,
        AdminRequest request)
        throws ETillAbortOperation
    {
        // Starts out as the success code (0, 0) and is replaced only when an ETillAbortOperation
        // is caught, so the caller always gets a structure back.
        ReturnCodeStructure rc =
            new ReturnCodeStructure((short) 0, (short) 0);
        try {
            FrameworkMerchantAdmin merchant =
                obtainObject(requestMerchantNumber);
            // A merchant number already in the table is logged and rejected with return code (8,
            // 602) before anything is changed.
            if (merchant != null) {
                Vector inserts = new Vector();
                inserts.addElement("CreateMerchant");
                inserts.addElement("Merchant");
                ErrorLog.log("PMFramework", "0500", inserts);
                throw new ETillAbortOperation(
                    (short) 8,
                    (short) 602);
            } else {
                // read the values from the request
                String merchantTitle =
                    (String) request.getValue("MERCHANTTITLE");
                // ENABLED and MERCHANTTITLE have no default here, so any value the request lacks
                // is passed on just as getValue returns it.
                Boolean enabled =
                    (Boolean) request.getValue("ENABLED");
                merchant =
                    new FrameworkMerchantAdmin(
                        requestMerchantNumber,
                        merchantTitle,
                        enabled);
                // The new merchant is visible in the collection before the commit; if commit
                // throws, the entry is removed again so no merchant stays in memory without a row.
                merchantCollection.put(
                    new AdminObjectKey(merchant.getMerchantNumber()),
                    merchant);
                CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
                commitPoint.addToCreateList(merchant);
                // The flag is set only after commit returns, so the finally block can tell a
                // failed commit, whether by ETillAbortOperation or any other exception, from a
                // successful one.
                boolean committed = false;
                try {
                    commitPoint.commit();
                    committed = true;
                } finally {
                    if (!committed)
                        merchantCollection.remove(
                            new AdminObjectKey(merchant.getMerchantNumber()));
                }
                // pick up newly configured paysystems.
                merchant.processConfigurationChanges();
            } // end-if merchant exists
        } catch (ETillAbortOperation e) {
            // gather data for caller
            rc = e.getReturnCodeStructure();
        }
        // For example, a duplicate number returns (8, 602), and a failed commit returns the codes
        // from the abort it threw.
        return rc;
    }

    public static ReturnCodeStructure modifyObject(
        String requestMerchantNumber,
        AdminRequest request)
        throws ETillAbortOperation
    {
        // Same return-code pattern as createObject: (0, 0) unless an abort is caught.
        ReturnCodeStructure rc =
            new ReturnCodeStructure((short) 0, (short) 0);
        try {
            FrameworkMerchantAdmin merchant =
                obtainObject(requestMerchantNumber);
            // A merchant that is not in the table is logged and rejected with (2, 602), and
            // nothing is committed.
            if (merchant == null) {
                Vector inserts = new Vector();
                inserts.addElement("ModifyMerchant");
                inserts.addElement("modify");
                inserts.addElement("Merchant");
                ErrorLog.log("PMFramework", "0501", inserts);
                throw new ETillAbortOperation(
                    (short) 2,
                    (short) 602);
            } else {
                // read the values from the request, defaulting to the current ones
                Boolean newEnabled =
                    (Boolean) request.getValue(
                        "ENABLED",
                        new Boolean(merchant.getEnabled()));
                // Each field falls back to its current value, so a request that names only ENABLED
                // leaves the title as it was.
                String newMerchantTitle =
                    (String) request.getValue(
                        "MERCHANTTITLE",
                        merchant.getMerchantTitle());
                // The in-memory object is changed before the commit and is not restored if the
                // commit fails.
                merchant.setMerchantTitle(newMerchantTitle);
                merchant.setEnabled(newEnabled.booleanValue());
                CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
                commitPoint.addToUpdateList(merchant);
                commitPoint.commit();
                // React to any configuration changes that are relevant.
                merchant.processConfigurationChanges();
            }
        } catch (ETillAbortOperation e) {
            rc = e.getReturnCodeStructure();
        }
        return rc;
    }

    /**
     * Walks one listener list and aborts with (11, 621) on the first listener bound to this
     * merchant; listeners with a null merchant number are skipped.
     */
    private static void checkListeners(
        Enumeration listeners,
        String requestMerchantNumber)
        throws ETillAbortOperation
    {
        while (listeners.hasMoreElements()) {
            EventListener listener =
                (EventListener) listeners.nextElement();
            if (listener.getMerchantNumber() != null
                && listener.getMerchantNumber().equals(requestMerchantNumber)) {
                // A listener for this merchant exists - abort.
                throw new ETillAbortOperation(
                    (short) 11,
                    (short) 621);
            }
        }
    }

    /**
     * Checks everything first and changes state only after all checks pass, so a rejected delete
     * leaves the merchant, its payment systems and its orders untouched.
     */
    public static ReturnCodeStructure deleteObject(String requestMerchantNumber)
        throws ETillAbortOperation
    {
        ReturnCodeStructure rc =
            new ReturnCodeStructure((short) 0, (short) 0);
        CommitPoint commitPoint = null;
        try {
            FrameworkMerchantAdmin merchant =
                obtainObject(requestMerchantNumber);
            if (merchant == null) {
                ErrorLog.logError(
                    "PMFramework",
                    "0501",
                    null,
                    "DeleteMerchant",
                    "delete",
                    "Merchant");
                throw new ETillAbortOperation(
                    (short) 2,
                    (short) 602);
            } else {
                int users;
                // cannot delete a merchant which still has users
                users =
                    FrameworkUserAdmin.obtainNumberOfMerchantUsers(requestMerchantNumber);
                if (users > 0) {
                    throw new ETillAbortOperation(
                        (short) 11,
                        (short) 625);
                } // end-if
                // cannot delete a merchant which has state change listeners
                checkListeners(
                    EventDispatcher.stateChangeListeners.elements(),
                    requestMerchantNumber);
                // cannot delete a merchant which has cassette listeners
                checkListeners(
                    EventDispatcher.cassetteListeners.elements(),
                    requestMerchantNumber);
                // cannot delete a merchant which has snm listeners
                checkListeners(
                    EventDispatcher.snmListeners.elements(),
                    requestMerchantNumber);
                // this needed to be outside the if-block below as it may be needed
                // again outside it
                Hashtable cassetteList =
                    FrameworkPaySystemAdmin.getMerchantPaySystems(
                        requestMerchantNumber);
                // The payment-system table is fetched once and used twice: first so that each
                // system can veto the delete, then to delete each of them.
                if (cassetteList != null) {
                    Enumeration cassettes = cassetteList.elements();
                    while (cassettes.hasMoreElements()) {
                        FrameworkPaySystemAdmin paySystem =
                            (FrameworkPaySystemAdmin) cassettes.nextElement();
                        String cassetteName = paySystem.getCassetteName();
                        // construct the request to pass to the paysystem admin object
                        ParameterTable identifiers = new ParameterTable();
                        identifiers.put(
                            "CASSETTENAME",
                            cassetteName);
                        identifiers.put(
                            "MERCHANTNUMBER",
                            requestMerchantNumber);
                        // Each payment system is asked with a request that carries the cassette
                        // name and merchant number as identifiers.
                        AdminRequest request =
                            new AdminRequest(
                                1258,
                                cassetteName,
                                requestMerchantNumber,
                                identifiers,
                                null);
                        paySystem.validateDeleteMerchant(request);
                    }
                } // end-if there are cassettes configured
                // make sure this merchant will not start anymore sessions
                merchant.setEnabled(false);
                // must stop merchant first
                merchant.stopObject();
                // prepare to wipe out everything configured below the merchant
                // do this *after* validation
                commitPoint = PaymentServerThread.getCommitPoint();
                // Payment systems are deleted only after the merchant is disabled and stopped, so
                // none of them is running when its records are removed.
                if (cassetteList != null) {
                    Enumeration cassettes = cassetteList.elements();
                    while (cassettes.hasMoreElements()) {
                        FrameworkPaySystemAdmin paySystem =
                            (FrameworkPaySystemAdmin) cassettes.nextElement();
                        paySystem.deleteObject();
                    }
                } // end-if there are cassettes configured
                // purge the order database of existing orders
                try {
                    // Drops every order whose MERCHANTNAME matches this merchant number; a failure
                    // is turned into an ETillFrameworkException rather than a return code.
                    Supervisor.pruneOrders(
                        requestMerchantNumber,
                        retrieveMerchantOrders(requestMerchantNumber));
                } catch (ETillAbortOperation e) {
                    throw new ETillFrameworkException(
                        "Problems pruning orders!");
                }
                commitPoint.addToDeleteList(merchant);
                // The merchant leaves the in-memory table before the commit, so later lookups in
                // this process no longer find it even if the commit throws.
                merchantCollection.remove(
                    new AdminObjectKey(merchant.getMerchantNumber()));
                commitPoint.commit();
            } // end if-block-else merchant does not exist
        } catch (ETillAbortOperation e) {
            rc = e.getReturnCodeStructure();
        }
        return rc;
    }

    /**
     * Reads the order numbers for the merchant from ETORDER into a Vector and returns an
     * Enumeration over it, so that the query is closed before the caller walks the list.
     */
    private static Enumeration retrieveMerchantOrders(
        String requestMerchantNumber)
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "FrameworkMerchantAdmin.retrieveMerchantOrders");}
        // The merchant number is put into the SQL text as a literal, so each single quote is
        // doubled; for example O'Hare becomes 'O''Hare' in the WHERE clause.
        String orderTable = "ETORDER";
        // escape quotes so the merchant number stays a literal in the query
        String quotedMerchantNumber =
            requestMerchantNumber == null
                ? null
                : requestMerchantNumber.replace("'", "''");
        // Construct the query to be issued to the database.
        String sqlQuery =
            "SELECT "
                + "ORDERNUMBER"
                + " FROM "
                + ETillArchive.geteTillDatabaseOwner()
                + "."
                + orderTable
                + " WHERE "
                + "MERCHANTNAME"
                + " = '"
                + quotedMerchantNumber
                + "'";
        // Declare local variables
        String ordernumber;
        // Holds every order number found; an empty result gives an empty Enumeration rather than
        // null.
        Vector result = new Vector();
        // Instantiate an ETillArchive object
        ETillArchive database = new ETillArchive();
        try {
            // Issue the query
            ResultSet rs = database.beginQuery(sqlQuery);
            // Process each record that is returned from the query
            while (rs.next()) {
                ordernumber = new String(rs.getString("ORDERNUMBER"));
                result.addElement(ordernumber);
            }
        } catch (SQLException e1) {
            ErrorLog.logError("PMFramework", "0469", e1, orderTable, e1.toString());
            throw new ETillFrameworkException(
                "SQL exception while reading " + orderTable, 0);
        } finally {
            // endQuery runs whether or not the read failed; if it throws, the
            // ETillCassetteException thrown there replaces any exception from the read.
            try {
                database.endQuery();
            } catch (Exception e1) {
                ErrorLog.logError("PMFramework", "0469", e1, orderTable, e1.toString());
                throw new ETillCassetteException(
                    "SQL exception while reading " + orderTable, 0);
            }
        } // end try-finally
        // The count is traced only when tracing is on, so it costs nothing in normal running.
        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "Number of relevant orders for deleting: " + result.size());}
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "FrameworkMerchantAdmin.retrieveMerchantOrders");}
        return result.elements();
    }

    /**
     * Does nothing unless both the pay server and this merchant are active or enabled; an enabled
     * merchant under a stopped server stays inactive.
     */
    public void startObject()
        throws ETillAbortOperation
    {
        FrameworkPayServer payServer = FrameworkPayServer.obtainObject();
        if (payServer.getActive() && getEnabled()) {
            setActive(true);
            // Only queues the update; the new active flag reaches the database when the caller's
            // commit point commits.
            PaymentServerThread.getCommitPoint().addToUpdateList(this);
            // recursively starts payment systems too
            configuredCassettes =
                FrameworkPaySystemAdmin.getMerchantPaySystems(merchantNumber);
            // Cassettes are started in the order the Hashtable enumerates them, and an abort from
            // one stops the loop, leaving any later ones unstarted.
            Enumeration cassettes = configuredCassettes.elements();
            while (cassettes.hasMoreElements()) {
                FrameworkPaySystemAdmin paySystem =
                    (FrameworkPaySystemAdmin) cassettes.nextElement();
                paySystem.startObject();
            }
        }
    }

    // stops a merchant object
    public void stopObject()
        throws ETillAbortOperation
    {
        // Unlike startObject, this runs whatever the enabled and server state, so a delete can
        // always stop the merchant before it removes its records.
        setActive(false);
        PaymentServerThread.getCommitPoint().addToUpdateList(this);
        // recursively stops payment systems too
        configuredCassettes =
            FrameworkPaySystemAdmin.getMerchantPaySystems(merchantNumber);
        Enumeration cassettes = configuredCassettes.elements();
        while (cassettes.hasMoreElements()) {
            FrameworkPaySystemAdmin paySystem =
                (FrameworkPaySystemAdmin) cassettes.nextElement();
            paySystem.stopObject();
        }
    }

    /* database access methods */
    protected static final String sqlCreate =
        "INSERT INTO "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "ETMERCHANTCFG"
            + " ( "
            + "MERCHANTNUMBER"
            + ","
            + "MERCHANTTITLE"
            + ","
            + "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY"
            + " ) "
            + "VALUES (?,?,"
            + "?,?,?,?,?"
            + ")";
    /**
     * The seventh placeholder is the WHERE key, so the common fields must fill positions 2 through
     * 6 in the order of this SET list.
     */
    protected static final String sqlUpdate =
        "UPDATE "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "ETMERCHANTCFG"
            + " SET "
            + "MERCHANTTITLE"
            + "=?, "
            + "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
         " WHERE " + "MERCHANTNUMBER" + " = ?";
    protected static final String sqlDelete =
        "DELETE FROM "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "ETMERCHANTCFG"
            + " WHERE "
            + "MERCHANTNUMBER"
            + "=?";

    // creates merchant record
    public void createRecord(Connection conn)
        throws ETillAbortOperation
    {
        try {
            PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
            // The insert has seven placeholders: the merchant number at 1, the title at 2, and the
            // five common columns from 3 onward, in the order written in sqlCreate.
            int index = 1;
            pstmt.clearParameters();
            pstmt.setString(index++, merchantNumber);
            // The title goes through addUTF8String rather than setString, and it is written the
            // same way in updateRecord.
            ETillArchive.addUTF8String(merchantTitle, pstmt, index++);
            // add common table columns
            index = setCommonDatabaseFields(conn, pstmt, index);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            // Every SQLException becomes an abort with (14, 0), which the commit point passes on
            // to the request that caused it.
            throw new ETillAbortOperation(
                (short) 14,
                (short) 0);
        } // end-try
    }

    // updates a merchant record
    public void updateRecord(Connection conn)
        throws ETillAbortOperation
    {
        try {
            PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
            pstmt.clearParameters();
            int index = 1;
            // Unlike the insert, the title comes first here because the key is bound last, after
            // the SET columns.
            ETillArchive.addUTF8String(merchantTitle, pstmt, index++);
            // set common data member fields
            index = setCommonDatabaseFields(conn, pstmt, index);
            pstmt.setString(index++, merchantNumber);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            throw new ETillAbortOperation(
                (short) 14,
                (short) 0);
        } // end-try
    }

    // deletes a merchant record
    public void deleteRecord(Connection conn)
        throws ETillAbortOperation
    {
        // Removes only the merchant's own row; payment systems and orders are cleared by
        // deleteObject before this is called.
        try {
            PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
            pstmt.clearParameters();
            int index = 1;
            pstmt.setString(index++, merchantNumber);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            throw new ETillAbortOperation(
                (short) 14,
                (short) 0);
        } // end try-catch
    }

    /**
     * Changes only the field in memory; a modify must queue an update on the commit point for the
     * new title to be stored.
     */
    public void setMerchantTitle(String value)
        throws ETillAbortOperation
    {
        merchantTitle = value;
    }

    /**
     * Returns the live table itself, so changes a caller makes to it also change the lookups that
     * obtainObject does.
     */
    public static synchronized Hashtable getConfiguredMerchants()
    {
        if (!initialized) {
            throw new ETillCassetteException();}
        return merchantCollection;
    }

    /**
     * Each merchant has one monitor, created in its constructor, for callers that read or change
     * that merchant.
     */
    public ReaderWriterMonitor getReaderWriterMonitor()
    {
        return readerWriterMonitor;
    }
}
