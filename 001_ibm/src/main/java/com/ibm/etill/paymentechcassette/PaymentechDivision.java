/*
 * Keeps a shared in-memory table of Paymentech divisions, each tying a merchant number to a
 * division number and a currency code, and stores them in the PaymentechDivision database table.
 * initializeClass loads every row into the table, and the static lookups then scan or index that
 * table. Admin create, modify and delete requests change the table first. They then queue the
 * object on the current thread's commit point, commit it, and apply configuration changes. The
 * record methods bind the three key columns plus the common admin columns into prepared SQL
 * statements on a supplied connection. validateCreateRequest rejects missing parameters, a wrong
 * object name, an unknown merchant, and a currency or division number the merchant already has.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one division row; the enabled and active state comes from AdminObject, while
 * divisionCollection is static and shared by every instance and static method.
 */
public class PaymentechDivision extends AdminObject
                                implements PaymentAPIConstants,
									       PaymentechConstants,
									       PaymentechReturnCodes
{
	 private static String Copyright(){return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";}
	
	/** The division collection is a table containing all the divisions the cassette
	 *  knows about.  Entries into the table are of type PaymentechDivision.  This
	 *  table is keyed by merchant number and division number.
	 */
	private static Hashtable divisionCollection = new Hashtable();

	/* This is the merchant number that points to the enterprise that this
	 * division is a member of.
	 */
	private String merchantNumber = null;
	
	/* The Paymentech Division Number. */
	private String divisionNumber = null;
	
	/* The currency code. */
	private Integer currencyCode = null;
	
	/** initializeClass
	 *  Loads all divisions from the database into the division collection.
	 *  Call this before using the static methods of this class.
	 */
	protected static void initializeClass()
	{
		// Until this runs the table is empty, so obtainObject returns null and the scans find
		// nothing; on an SQL error retrieveAllRecords throws ETillInitException, and rows read
		// before the failure stay in the table.
		retrieveAllRecords();
	}


	/**
	 * Instances are built only by createObject, from an admin request, and by retrieveAllRecords,
	 * from a database row; the latter passes a null enabled flag and then calls initializeCommon
	 * on the result set.
	 */
	private PaymentechDivision(String merchantNumber,
							   String divisionNumber,
						 	   Integer currencyCode,
						 	   Boolean enabled)
	{
		super(enabled);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.PaymentechDivision");		
		this.merchantNumber = merchantNumber;
		this.currencyCode = currencyCode;
		this.divisionNumber = divisionNumber;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.PaymentechDivision");
	}

	/** obtainObject
	 *  Given the MerchantNumber/DivisionNumber try to find the relevant 
	 *  PaymentechDivision object.
	 *  Parameters:
	 *  	merchantNum - the ETILL enterprise identifier.
	 *  	divisionNum - the Paymentech division number.
	 *  Return Value:
	 *  	the PaymentechDivision object in question, or null if one could not be found. 
	 */
	static PaymentechDivision obtainObject(String merchantNum, String divisionNum)
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.obtainObject");
		/* The key to the division collection is the MerchantNumber
		 * and the DivisionNumber.
		 */
		PaymentechDivision returnValue = null;
		// A lookup finds an entry only if an AdminObjectKey built from the same merchant and
		// division strings matches the key stored by createObject or retrieveAllRecords.
		if (divisionCollection != null &&
			divisionCollection.size() > 0)
		{
			returnValue = (PaymentechDivision)divisionCollection.get(new AdminObjectKey(merchantNum, divisionNum));
		}
		if ( Trace.isAnyoneTracing() ) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.obtainObject");
		return returnValue;
	}
	
	/**
	 * Collects every division whose merchant number equals merchantNum, in the table's enumeration
	 * order; if none match, the result is an empty enumeration, never null.
	 */
	static Enumeration getMerchantDivisions(String merchantNum)
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.getMerchantDivisions");
		Vector returns = new Vector();
		Enumeration divisions = divisionCollection.elements();
		while (divisions.hasMoreElements())
		{
			PaymentechDivision myDiv = (PaymentechDivision)divisions.nextElement();
			if (myDiv.getMerchantNumber().equals(merchantNum))
			{
				returns.addElement(myDiv);
			}
		}
		if (returns == null)
			returns = new Vector();
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.getMerchantDivisions");
		return returns.elements();
	}
	
	/** createObject
	 *  Creates a new PaymentechDivision object.
	 */
	protected static PaymentechDivision createObject(AdminRequest request,
                                             ParameterTable protocolKeywords,
                                             APIResponse response)
             throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.createObject");
		// The merchant number comes from the request, while the division number and currency come
		// from the protocol keywords, which validateCreateRequest requires to be present; a value
		// of another type makes the cast throw ClassCastException.
		String merchantNumber = (String)request.getValue("MERCHANTNUMBER");
		String divisionNumber = (String)protocolKeywords.get("$DIVISIONNUMBER");
		Integer currencyCode = (Integer)protocolKeywords.get("$CURRENCY");
		Boolean enabledFlag = (Boolean)request.getValue("ENABLED");

		PaymentechDivision obj = new PaymentechDivision(merchantNumber,
													    divisionNumber,
													    currencyCode,
													    enabledFlag);
		// put replaces any entry with the same merchant and division key, so duplicates are
		// prevented only by running validateCreateRequest first.
		divisionCollection.put(new AdminObjectKey(merchantNumber, divisionNumber), obj);
		// The object is already in the table when it is queued on the thread's create list and
		// committed, and configuration changes are processed only after that commit.
		CommitPoint commitPoint = Supervisor.getThreadCommitPoint();
		commitPoint.addToCreateList(obj);
		commitPoint.commit();
		obj.processConfigurationChanges();

		// A primary code of -1 is taken as not yet set, so success codes 0,0 are written only when
		// no earlier step has set a code.
		if (response.getPrimaryRC() == -1)
		{
			response.setReturnCodes((short) 0, (short) 0);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.createObject");
		return obj;
	}
	
	protected void modifyObject(AdminRequest request,
                                ParameterTable protocolKeywords,
                                APIResponse response)
             throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.modifyObject");

		/* Only Enabled can be modified. */
		this.setEnabled((Boolean)request.getValue("ENABLED"));
		CommitPoint commitPoint = Supervisor.getThreadCommitPoint();
		commitPoint.addToUpdateList(this);
		commitPoint.commit();
		processConfigurationChanges();

		if (response.getPrimaryRC() == -1)
		{
			response.setReturnCodes((short) 0, (short) 0);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.modifyObject");
	}
	
	protected void deleteObject(AdminRequest request,
                                ParameterTable protocolKeywords,
                                APIResponse response)
             throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.deleteObject");
		/* Disable the division so no more transactions can be sent through it,
		 * then remove it and commit the deletion.
		 */
		this.setEnabled(new Boolean(false));
		// Configuration changes are applied while the object is still in the table and disabled;
		// the no-argument deleteObject then removes it and queues the deletion, which this commit
		// completes.
		this.processConfigurationChanges();
		this.deleteObject();
		Supervisor.getThreadCommitPoint().commit();

		if (response.getPrimaryRC() == -1)
		{
			response.setReturnCodes((short) 0, (short) 0);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.deleteObject");
	}


	/**
	 * Removes the entry from the table and queues the object on the thread's delete list but does
	 * not commit; the caller must commit, as the three-argument deleteObject does.
	 */
	protected void deleteObject()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.deleteObject() without arguments.");
		/* Remove the object from the collection */
		divisionCollection.remove(new AdminObjectKey(this.merchantNumber, this.divisionNumber));
		Supervisor.getThreadCommitPoint().addToDeleteList(this);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.deleteObject() without arguments.");
	}

	/**
	 * Marks the division active and queues an update on the thread's commit point without
	 * committing it.
	 */
	public void startObject()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.startObject");

		/* Look up the pay system admin object for this merchant */
		Admin.getPaySystemAdminObject("PAYMENTTYPE", merchantNumber);

		/* System is now ready to go ahead and work */
		setActive(true);
		/* Update our status in the database */
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.startObject");
	}

	/** stopObject
	 *  Marks the object inactive and records the change in the database.
	 */
	public void stopObject()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.stopObject");
		// System isn't active, so no point in stopping
		if (getActive() == false)
		{
			return;
		}

		// Mark the object inactive
		setActive(false);

		// The update is queued only when the state actually changed from active to inactive;
		// committing is left to the caller.
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechDivision.stopObject");

	}
	
	/**
	 * Returns the division number for the given merchant and currency, or null if none matches. If
	 * several divisions match, the last one enumerated wins, and Hashtable enumeration order is
	 * not fixed.
	 */
	public static String getDivisionByCurrency(String merchantNum, Integer currencyCodeValue)
	{
		if (Trace.isAnyoneTracing())	Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.getDivisionByCurrency");
		String returnVal = null;
		Enumeration divisions = divisionCollection.elements();
		while (divisions.hasMoreElements())
		{
			PaymentechDivision division = (PaymentechDivision)divisions.nextElement();
			if (division.merchantNumber.equals(merchantNum))
			{
				if (division.currencyCode.equals(currencyCodeValue))
				{
					returnVal = division.divisionNumber;
				}
			}
		}
		if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("Paymentech", "PaymentechDivision.getDivisionByCurrency");
		return returnVal;
	}
	
	public String toString()
	{
		String result = new String();
		// The platform line separator puts each field on its own line of the returned text.
		String endl = System.getProperty("line.separator");
		result = "MerchantNumber = " + getMerchantNumber() + endl
			+	 "DivisionNumber = " + getDivisionNumber() + endl
			+	 "CurrencyCode =   " + getCurrencyCode() + endl;
		return result;
	}
	
	/**
	 * The checks run in a fixed order: division number present, currency present, object name
	 * present and equal to DIVISION, merchant known, then no duplicate currency or division number
	 * for that merchant. The first failure throws ETillAbortOperation and leaves the response
	 * codes unset.
	 */
	public static void validateCreateRequest(AdminRequest request,
											 ParameterTable protocolData,
											 APIResponse response)
			   throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.validateCreateRequest()");
		ParameterTable parms = protocolData;
		// A fresh Object is passed as the default, so the identity comparison is true only when
		// get returns that same object, which the code treats as the key being absent; this
		// differs from a key that is present but mapped to null.
		Object token = new Object();
		if (parms.get("$DIVISIONNUMBER", token) == token)
		{
			// Primary 3 is used for missing values and primary 7 for a wrong or duplicate value,
			// while the secondary code names the field, such as 10015 for the division number and
			// 1060 for the currency.
			throw new ETillAbortOperation((short) 3,
										  (short) 10015);
		}
		if (parms.get("$CURRENCY", token) == token)
		{
			throw new ETillAbortOperation((short) 3,
										  (short) 1060);
		}
		
		String objectName = (String)request.getValue("OBJECTNAME");
		if (objectName == null)
		{
			throw new ETillAbortOperation((short) 3,
										  (short) 619);
		}

		if (!objectName.equals("DIVISION"))
		{
			throw new ETillAbortOperation((short) 7,
										  (short) 619);
			
		}
		
		
		String merchantNumber = (String)request.getValue("MERCHANTNUMBER");
		// If no pay system admin object exists for this merchant, creation is refused before any
		// duplicate check runs.
		PaySystemAdmin admin = Admin.getPaySystemAdminObject("Paymentech",
															 merchantNumber);
		if (admin == null)
		{
			throw new ETillAbortOperation((short) 2,
										  (short) 603);
			
		}

		ParameterTable frameworkKeywords = request.getFrameworkKeywords();
		// The duplicate check uses the merchant number from the framework keywords, while the
		// admin lookup above used the request's MERCHANTNUMBER value.
		String merchantNum = (String)frameworkKeywords.get("MERCHANTNUMBER");
		Integer currencyCode = (Integer)parms.get("$CURRENCY");
		String divisionNumber = (String)parms.get("$DIVISIONNUMBER");
		
		/* Reject a currency or division number this merchant already has */
		Enumeration divisions = divisionCollection.elements();
		while (divisions.hasMoreElements())
		{
			PaymentechDivision division = (PaymentechDivision)divisions.nextElement();
			if (division.getMerchantNumber().equals(merchantNum))
			{
				if (division.getCurrencyCode().equals(currencyCode))
				{
					if (Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("Paymentech",
												 "Unable to create division... duplicate currency");
					ErrorLog.logError("Paymentech",
									  "2012",
									  null,
									  merchantNum,
									  currencyCode.toString());
					throw new ETillAbortOperation((short) 7,
												  (short) 1060);
				}
				if (division.getDivisionNumber().equals(divisionNumber))
				{
					if (Trace.isAnyoneTracing())
						Trace.traceErrorOccurred("Paymentech",
												 "Unable to create division... duplicate division number");
					ErrorLog.logError("Paymentech",
									  "2011",
									  null,
									  merchantNum,
									  divisionNumber);
					throw new ETillAbortOperation((short) 7,
												  (short) 10015);
				}

			}
		}

		/* Validation passed, so set the return codes */
		response.setReturnCodes((short) 0, (short) 0);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
									"PaymentechDivision.validateCreateRequest()");

	}
	
	protected String getMerchantNumber()
	{
		return merchantNumber;
	}
	protected String getDivisionNumber()
	{
		return divisionNumber;
	}
	
	protected Integer getCurrencyCode()
	{
		return currencyCode;
	}
	

	/** createRecord
	 *	Create a new DIVISION record in the database.
	 *
	 *	The values for the ENABLED, ACTIVE, VALID, PENDING and MESSAGESKEY fields
	 *	are added inside the method setCommonDatabaseFields.
	 */
	private static String sqlCreate = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." +
		"PaymentechDivision" + " ( " +
		"MerchantNumber" + "," +
		"DivisionNumber" + "," +
		"CurrencyCode" + "," +
		"ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" + " ) " +
		"VALUES (?,?,?," +
		"?,?,?,?,?" + ")";

	/**
	 * Binds parameters in the column order of sqlCreate, which puts the three key columns first.
	 * For example, after merchant, division and currency are bound, numColumn is 4, and
	 * setCommonDatabaseFields fills positions 4 to 8. Any SQLException becomes ETillAbortOperation
	 * with codes 14,0.
	 */
	public void createRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech",
									 "PaymentechDivision.createRecord");
		}
		try
		{
			PreparedStatement stmt = connection.prepareStatement(sqlCreate);
			int numColumn = 1;				// start with column 1
			stmt.clearParameters();

			// Populate the static and additional variable values
			ETillArchive.addString(this.merchantNumber, stmt, numColumn++);
			ETillArchive.addString(this.divisionNumber, stmt, numColumn++);
			ETillArchive.addInteger(this.currencyCode, stmt, numColumn++);
			numColumn = setCommonDatabaseFields (connection, stmt, numColumn);
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("Paymentech", sqlCreate);
			}
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			throw new ETillAbortOperation((short) 14, (short) 0);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech",
									"PaymentechDivision.createRecord");
		}
	}


    /**
     * The common fields come first in the SET clause, so updateRecord must bind them before the
     * three key values that fill the WHERE clause.
     */
    private static String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "."
        + "PaymentechDivision" + " SET " +
        "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " + " WHERE " +
		"MerchantNumber" + " = ? AND " +
		"DivisionNumber" + " = ? AND " +
		"CurrencyCode" + " = ?";

	public void updateRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech",
									 "PaymentechDivision.updateRecord");
		}
		try
		{
			PreparedStatement stmt = connection.prepareStatement(sqlUpdate);
			int numColumn = 1;				// start with column 1
			stmt.clearParameters();
			// setCommonDatabaseFields fills parameters 1 to 5, assuming it binds five values as in
			// sqlCreate. It returns 6, so merchant, division and currency land on 6, 7 and 8 to
			// match the WHERE clause.
			numColumn = setCommonDatabaseFields (connection, stmt, numColumn);
			ETillArchive.addString(this.merchantNumber, stmt, numColumn++);
			ETillArchive.addString(this.divisionNumber, stmt, numColumn++);
			ETillArchive.addInteger(this.currencyCode, stmt, numColumn++);
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("Paymentech", sqlUpdate);
			}
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			throw new ETillAbortOperation((short) 14, (short) 0);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech",
									"PaymentechDivision.updateRecord");
		}
	}


	/**
	 * The row is matched on all three of merchant, division and currency, so a row whose stored
	 * currency differs from this object's value is left in place.
	 */
	private static String sqlDelete = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
		"PaymentechDivision" + " WHERE " +
		"MerchantNumber" + " = ? AND " +
		"DivisionNumber" + " = ? AND " +
		"CurrencyCode" + " = ?";

	/**
	 * Binds the three key values in WHERE-clause order and runs the delete; an SQLException
	 * becomes ETillAbortOperation with codes 14,0.
	 */
	public void deleteRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech",
									 "PaymentechDivision.deleteRecord");
		}
		try
		{
			PreparedStatement stmt = connection.prepareStatement(sqlDelete);
			int numColumn = 1;				// start with column 1
			stmt.clearParameters();
			ETillArchive.addString(this.merchantNumber, stmt, numColumn++);
			ETillArchive.addString(this.divisionNumber, stmt, numColumn++);
			ETillArchive.addInteger(this.currencyCode, stmt, numColumn++);
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("Paymentech", sqlDelete);
			}
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			throw new ETillAbortOperation((short) 14, (short) 0);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech",
									"PaymentechDivision.deleteRecord");
		}
	}


    /**
     * Builds one division per row and puts it in the shared table. A later row with the same
     * merchant and division key overwrites an earlier one.
     */
    private static void retrieveAllRecords()
    {
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech",
									 "PaymentechDivision.retrieveAllRecords");
		}
        // Columns are read by name rather than position, so the order of columns in SELECT * does
        // not matter.
        String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
			                 "PaymentechDivision";
        try
        {
            ETillArchive archive = new ETillArchive();
            try
            {
                ResultSet resultSet = archive.beginQuery(sqlRetrieve);
                while (resultSet.next())
                {
					String merchantNumber =
						ETillArchive.readString(resultSet, "MerchantNumber");
					String divisionNumber =
						ETillArchive.readString(resultSet, "DivisionNumber");
					Integer currencyCode =
						ETillArchive.readInteger(resultSet, "CurrencyCode");
					
		            PaymentechDivision object = new PaymentechDivision(merchantNumber,
		                                                               divisionNumber,
		                                                               currencyCode,
		                                                               null);
		            // initializeCommon is given the current row of the result set, so it must run
		            // before resultSet.next advances the cursor.
		            object.initializeCommon (resultSet);
					divisionCollection.put(new AdminObjectKey(merchantNumber, divisionNumber),
										   object);
                    if (Trace.isAnyoneTracing())
                    {
                        Trace.traceSystemInfo("Paymentech",
                                              "PaymentechDivision information read from "
                                              + "PaymentechDivision" + System.getProperty("line.separator")
                                              + object.toString());
                    }
                }
            }
            finally
            {
                // The query is ended in the finally block, so it is closed even when reading a row
                // throws.
                archive.endQuery();
            }
        }
        catch (SQLException e)
        {
            // An SQLException ends loading with ETillInitException code 0; divisions added before
            // the failure stay in divisionCollection.
            throw new ETillInitException("SQL exception while reading "
                                         + "PaymentechDivision", 0);
        }
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech",
									 "PaymentechDivision.retrieveAllRecords");
		}
    }
}
