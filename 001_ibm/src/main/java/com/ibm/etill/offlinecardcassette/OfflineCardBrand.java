/*
 * Keeps an in-memory table of offline card brands, keyed by merchant number, account number and
 * lowercased brand id, and keeps it in step with the OFFLINECARDBRAND table. The table is filled
 * from the database by initializeClass. Admin requests are first checked by
 * validateRequestParameters, then handled by createObject, modifyObject or deleteObject, which
 * change the table and register the object on the current thread's CommitPoint. createRecord,
 * updateRecord and deleteRecord write the matching row through a prepared statement on a given
 * connection. Deletion is refused while active orders exist, and startObject and stopObject switch
 * the active flag depending on the enabled flag and the owning account.
 */
package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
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
 * This class defines attributes and behaviour of an offline card cassette brand object. 
 */
public class OfflineCardBrand extends AdminObject
    implements PaymentAPIConstants, OfflineCardConstants
{
    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

    /**
     * Shared by every instance; keys are AdminObjectKey(merchant, account, brand id in lower
     * case), so brand lookups ignore case while merchant and account must match exactly. Filled by
     * retrieveAllRecords and createObject, and entries are removed by deleteObject().
     */
    private static Hashtable clsBrandCollection = new Hashtable();

    /**
     * These three values identify the brand; they form the table key and are bound as the key
     * columns of the insert, update and delete statements.
     */
    private String objMerchantNumber = null;

    private String objAccountNumber = null;

    private String objBrandId = null;

    /**
     * Loads all brand records into the in-memory collection.
     */
    protected static void initializeClass()
    {
        // Any SQL failure while loading surfaces from here as an ETillInitException.
        retrieveAllRecords();
    }

    /**
     * Constructor for offline card cassette brand.
     */
    private OfflineCardBrand(String argMerchantNumber, String argAccountNumber,
                          String argBrandId, Boolean argEnabled)
    {
        // retrieveAllRecords passes null here and then calls initializeCommon on the database row;
        // createObject passes the value from the request.
        super(argEnabled);
        objMerchantNumber = argMerchantNumber;
        objAccountNumber  = argAccountNumber;
        objBrandId        = argBrandId;
    }

    static OfflineCardBrand obtainObject(String argMerchantNumber, String argAccountNumber,
                                   String argBrandId)
    {
        OfflineCardBrand varBrand = null;

        // An empty table returns null without building a key. The brand id is lowercased, so
        // "VISA" and "visa" find the same entry, while a null brand id would throw only when the
        // table is non-empty.
        if (clsBrandCollection != null && clsBrandCollection.size() > 0)
            varBrand = (OfflineCardBrand) clsBrandCollection.get(
                            new AdminObjectKey(argMerchantNumber, argAccountNumber,
                                               argBrandId.toLowerCase()));

        return varBrand;
    }

    /**
     * Scans the whole table and keeps brands whose merchant and account equal the arguments
     * exactly; the result is an Enumeration over a new Vector, empty when nothing matches, in the
     * table's unspecified iteration order.
     */
    static Enumeration getAccountBrands(String argMerchantNumber,String argAccountNumber)
    {
        Vector varBrands = new Vector();
        Enumeration varEnum = clsBrandCollection.elements();

        while (varEnum.hasMoreElements())
        {
            OfflineCardBrand varBrand = (OfflineCardBrand) varEnum.nextElement();
            if (varBrand.getMerchantNumber().equals(argMerchantNumber) &&
                varBrand.getAccountNumber().equals(argAccountNumber))
                varBrands.addElement(varBrand);
        }

        if (varBrands == null)
            varBrands = new Vector();

        return varBrands.elements();
    }


    /**
     * Creates the offline card cassette brand
     *
     * The Create method allows a new offline card cassette brand object to be created.
     */
    protected static OfflineCardBrand createObject(AdminRequest argRequest,
                                             ParameterTable argProtocolKeywords, APIResponse argResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.createObject");

        // The brand id comes from the protocol keyword $BRAND rather than the request, which is
        // the keyword validateRequestParameters checks for.
        String varMerchantNumber = (String) argRequest.getValue("MERCHANTNUMBER");
        String varAccountNumber = (String) argRequest.getValue("ACCOUNTNUMBER");
        String varBrandId = (String) argProtocolKeywords.get("$BRAND");
        Boolean varEnabled = (Boolean) argRequest.getValue("Enabled");

        // The object is put into the table before the commit, so it is already visible to lookups;
        // processConfigurationChanges then runs only after the commit has returned.
        OfflineCardBrand varBrand = new OfflineCardBrand(varMerchantNumber,
                                              varAccountNumber,varBrandId, varEnabled);
        
        /**
         * Add to brand collection in memory
         */
        clsBrandCollection.put(
            new AdminObjectKey(varMerchantNumber, varAccountNumber,varBrandId.toLowerCase()),
            varBrand);
        
        /**
         * Add object to CommitPoint list
         */
        CommitPoint varCommitPoint = Supervisor.getThreadCommitPoint();
        varCommitPoint.addToCreateList(varBrand);
        varCommitPoint.commit();

        varBrand.processConfigurationChanges();

        // A primary code of -1 means nothing has set a result yet; only then is success (0, 0)
        // written, so any code already placed on the response is kept.
        if (argResponse.getPrimaryRC() == -1) // Give constant return codes only if not
            argResponse.setReturnCodes((short) 0, (short) 0); // already set by the admin request

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.createObject");
        return varBrand;
    }

    
    /**
     * Modifies the offline card cassette brand; the ENABLED parameter
     * specifies whether the brand should be enabled.
     */
    protected void modifyObject(AdminRequest argRequest,
                          ParameterTable argProtocolKeywords, APIResponse argResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.modifyObject");
        // Overwrites the enabled flag with the ENABLED value from the request; the update is
        // committed before processConfigurationChanges runs.
        setEnabled((Boolean)argRequest.getValue("ENABLED"));

        CommitPoint varCommitPoint = Supervisor.getThreadCommitPoint();
        varCommitPoint.addToUpdateList(this);
        varCommitPoint.commit();

        processConfigurationChanges();

        if (argResponse.getPrimaryRC() == -1)
            argResponse.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.modifyObject");
    }

    /**
     * Deletes an offline card cassette brand object.
     *
     * The request fails if active orders exist for the brand.
     */
    protected void deleteObject(AdminRequest argRequest,
                          ParameterTable argProtocolKeywords, APIResponse argResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.deleteObject");

        // Verify that this object can be deleted.  If problems are encountered,
        // the routine will throw an ETillAbortOperation.
        verifyDelete();

        // Order matters: verifyDelete throws before anything changes, then the brand is disabled
        // and configuration changes are processed, deleteObject() removes the orders and the table
        // entry and queues the row for deletion, and a single commit at the end persists it.
        setEnabled(new Boolean(false));
        processConfigurationChanges();
        deleteObject();
        Supervisor.getThreadCommitPoint().commit();

        if (argResponse.getPrimaryRC() == -1) // Give constant return codes only if not
            argResponse.setReturnCodes((short) 0, (short) 0); // already set by the admin request

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.deleteObject");
    }

    /*
     * Removes the orders of this brand, drops the brand from the collection
     * and puts it on the delete list of the commit point.
     */
    protected void deleteObject() {
        // The SELECT only asks whether OFFLINECARDORDER has any row for this merchant and account
        // (brand not filtered); if so, orders are pruned using the brand-filtered list from
        // retrieveAllOrderList. Every exception is swallowed, so a failed query or prune does not
        // stop the brand being removed from the table.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                 "OfflineCardBrand.deleteObject() without arguments.");

        
        // Delete order objects for this brand using a call to the Supervisor
        // method "pruneOrders".
        String varSelect = " SELECT * FROM " +
                           ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDORDER" +
                           " WHERE " + "MerchantNumber" + " = '" + quoteSql(objMerchantNumber) + "'" +
                           " AND " + "AccountNumber" + " = '" + quoteSql(objAccountNumber) + "'";
 
        ETillArchive varDatabase = new ETillArchive();

        try {
            ResultSet varResult = varDatabase.beginQuery(varSelect);
            // Only the first row is tested; its presence is enough to trigger pruning.
            if (varResult.next()) {
                Supervisor.pruneOrders(objMerchantNumber, retrieveAllOrderList());
            }
        } catch (Exception varException) {
            // ignored
        } finally {
            try {
                // Run in finally so the query is ended even when beginQuery or pruning throws;
                // failures here are also ignored.
                varDatabase.endQuery();
            } catch (Exception varException) {
                // ignored
            }
        }


        // Remove the offline card cassette brand object from the hashtable.
        clsBrandCollection.remove(
            new AdminObjectKey(objMerchantNumber, objAccountNumber,objBrandId.toLowerCase()));

        
        // Add object to CommitPoint list
        CommitPoint varCommitPoint = Supervisor.getThreadCommitPoint();
        // Only queued here; the caller commits, as deleteObject with arguments does straight after
        // this call.
        varCommitPoint.addToDeleteList(this);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
               "OfflineCardBrand.deleteObject() without arguments.");
    }

    // This routine will verify that this offline card cassette brand can be deleted.
    // If problems are encountered, the routine will throw a ETillAbortOperation.
    void verifyDelete()
        throws ETillAbortOperation
    {
        // If any active orders exist for this brand, throw an ETillAbortOperation.
        Enumeration varOrderList = retrieveActiveOrderList();
        // Any order for this brand whose state is neither 5 nor 6 blocks the deletion with codes
        // 59 and 204.
        if (varOrderList.hasMoreElements())
                throw new ETillAbortOperation((short) 59, (short) 204);
    }

    /**
     * Runs the given query and collects the OrderNumber column of each row into a Vector,
     * returning an empty Enumeration when there are no rows. Both callers build the query with
     * their values passed through quoteSql.
     */
    private Enumeration retrieveOrderList(String argSqlQuery)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                     "OfflineCardBrand.retrieveOrderList");

        Vector varResult = new Vector();
        boolean varEmptyOrderList = true;

        ETillArchive varDatabase = new ETillArchive();
        try {
            ResultSet varRS = varDatabase.beginQuery(argSqlQuery);
            while (varRS.next()) {
                varResult.addElement(new String(varRS.getString("OrderNumber")));
                varEmptyOrderList = false;
            }
        } catch (SQLException varException) {
            // SQL errors are logged under 4002 with the brand's three keys and turned into an
            // abort with codes 14 and 0.
            ErrorLog.logError("OfflineCard", "4002",
                          varException, objMerchantNumber, objAccountNumber,
                          objBrandId);
            throw new ETillAbortOperation ((short) 14, (short) 0);
        } finally {
            try {
                varDatabase.endQuery();
            } catch (Exception varException) {
                // An exception thrown from this finally block replaces any exception already
                // leaving the try block, so only the endQuery failure is reported in that case.
                ErrorLog.logError("OfflineCard", "4002",
                          varException, objMerchantNumber, objAccountNumber,
                          objBrandId);
                throw new ETillAbortOperation ((short) 14, (short) 0);
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                       "OfflineCardBrand.retrieveOrderList");
        return varResult.elements();
    }

    
    private Enumeration retrieveAllOrderList()
        throws ETillAbortOperation
    {

        // Selects every order number in OfflcOrderView for this merchant, account and brand, in
        // any state; used to choose which orders to prune.
        String varSqlQuery = "SELECT " + "OrderNumber" + " FROM " +
                                 ETillArchive.geteTillDatabaseOwner() +
                                 "." + "OfflcOrderView"  + " WHERE " +
                                 "MerchantName" + " = '" + quoteSql(objMerchantNumber) + "'" +
                                 " AND " + "AccountNumber" + " = '" + quoteSql(objAccountNumber) + "'" +
                                 " AND " + "Brand" + " = '" + quoteSql(objBrandId) + "'";
        return retrieveOrderList(varSqlQuery);
    }

    private Enumeration retrieveActiveOrderList()
        throws ETillAbortOperation
    {

        // Same filter as retrieveAllOrderList, plus ORDERSTATE NOT IN (5, 6); a non-empty result
        // makes verifyDelete refuse the deletion.
        String varSqlQuery = "SELECT " + "OrderNumber" + " FROM " +
                                 ETillArchive.geteTillDatabaseOwner() +
                                 "." + "OfflcOrderView"  + " WHERE " +
                                 "MerchantName" + " = '" + quoteSql(objMerchantNumber) + "'" +
                                 " AND " + "AccountNumber" + " = '" + quoteSql(objAccountNumber) + "'" +
                                 " AND " + "Brand" + " = '" + quoteSql(objBrandId) + "'" +
                                 " AND " + "ORDERSTATE" + " NOT IN ( " + 5 + " , " +
                                                                        6 + " )";
        return retrieveOrderList(varSqlQuery);
    }

    // Doubles single quotes so that a value can be embedded in an SQL string literal.
    private static String quoteSql(String argValue)
    {
        // Example: O'Brien becomes O''Brien, which the database reads back as O'Brien inside
        // '...'. A null stays null, and string concatenation then writes the four letters null
        // into the query.
        return argValue == null ? null : argValue.replace("'", "''");
    }

    /**
     * Called by the framework in order to start this object.
     *
     * The object is only made active if it is enabled and its account is active.
     */
    public void startObject()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard", "OfflineCardBrand.startObject");

        
        // A missing account throws ETillCassetteException, which needs no throws clause and so is
        // unchecked.
        AccountAdmin varGenericAccount =
                Admin.getAccountAdminObject("OfflineCard", objMerchantNumber, objAccountNumber);
        if (varGenericAccount == null)
            throw new ETillCassetteException();

        // If this object is enabled and its parents are not null and
        // active, then make this object active.

        if (!getEnabled() || !varGenericAccount.getActive())
            return;

        // Otherwise, make this offline card cassette brand active.
        setActive(true);
        // Both early return and success leave the object unchanged or queued for update only;
        // nothing is committed here, and the early return also skips the exit trace.
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard", "OfflineCardBrand.startObject");
    }

    /**
     * Called by the framework in order to stop this object.
     */
    public void stopObject()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard", "OfflineCardBrand.stopObject");

        // Already inactive means nothing to do, so no update is queued.
        if (!getActive())
            return;

        // Make this offline card cassette brand inactive.
        setActive(false);
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard", "OfflineCardBrand.stopObject");
    }

    public String toString()
    {
        String varS = new String();

        String varLineSeparator = System.getProperty("line.separator");

        // Example with merchant M1, account A1 and brand Visa: three lines "MerchantNumber = M1",
        // "AccountNumber = A1", "BrandId = Visa", each ended by the platform line separator; the
        // brand keeps its stored case.
        varS = "MerchantNumber" + " = " + getMerchantNumber()
                   + varLineSeparator + "AccountNumber" + " = " + getAccountNumber()
                   + varLineSeparator + "BrandId" + " = " + getBrandId()
                   + varLineSeparator;
        return varS;
    }

    /**
     * This method is the validation hook for brand requests.
     */
    public static void validateRequestParameters(
                                          AdminRequest argRequest,
                                          ParameterTable argProtocolData,
                                          APIResponse argResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.validateRequestParameters()");

        String                                varMerchant;
        String                                varAccount;
        String                                varObjectName;
        ParameterTable                        varParameters;
        AccountAdmin   varGenericAccount;

        // Verify that the $BRAND keyword exists.
        varParameters = argProtocolData;
        // Checks run in a fixed order and the first failure decides the codes: missing $BRAND
        // gives 3/1014, missing merchant 3/110, missing account 3/115, missing object name 3/619.
        if (varParameters == null || varParameters.get("$BRAND") == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("OfflineCard",
                     "OfflineCardBrand Brand parameter is missing. \n"
                       + "\tPRC = 3\n"
                       + "\tRC = 1014");
            throw new ETillAbortOperation((short) 3, (short) 1014);
        }

        varMerchant = (String) argRequest.getValue("MERCHANTNUMBER");
        if (varMerchant == null)
            throw new ETillAbortOperation((short) 3, (short) 110);

        varAccount = (String) argRequest.getValue("ACCOUNTNUMBER");
        if (varAccount == null)
            throw new ETillAbortOperation((short) 3, (short) 115);

        varObjectName = (String) argRequest.getValue("OBJECTNAME");
        if (varObjectName == null)
            throw new ETillAbortOperation((short) 3, (short) 619);

        // Verify that the account exists.
        varGenericAccount =
                            Admin.getAccountAdminObject("OfflineCard", varMerchant, varAccount);
        // The account lookup comes before the object name check, so an unknown account gives
        // 57/604 even when the object name is also wrong (7/619).
        if (varGenericAccount == null)
            throw new ETillAbortOperation((short) 57, (short) 604);
        if (!varObjectName.equals("BRAND"))
            throw new ETillAbortOperation((short) 7, (short) 619);

        // Unlike the create, modify and delete paths, success is written here unconditionally,
        // overwriting any earlier return codes.
        argResponse.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.validateRequestParameters()");
    }

    /**
     * These getters feed getAccountBrands and toString.
     */
    protected String getMerchantNumber()
    {
        return objMerchantNumber;
    }

    protected String getAccountNumber()
    {
        return objAccountNumber;
    }

    protected String getBrandId()
    {
        return objBrandId;
    }




    // **************** SQL-related methods ****************


    private static String clsSqlCreate =
        "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDBRAND" + " ( " +
                    "MerchantNumber" + "," +
                    "AccountNumber" + "," +
                    "BrandId" + "," +
                    "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" +
             " ) " + "VALUES (?,?,?," +
                            "?,?,?,?,?"+")";

    /**
     * Uses the member variables on this object to create a new record in the database.
     */
    public void createRecord(Connection argConn)
        throws ETillAbortOperation
    {
        // Placeholders 1 to 3 take merchant, account and brand id; setCommonDatabaseFields starts
        // at index 4 and returns the next free index, leaving positions 4 to 8 for ENABLED,
        // ACTIVE, VALID, PENDING and MESSAGESKEY.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.createRecord");

        try
        {
            PreparedStatement varPstmt = argConn.prepareStatement(clsSqlCreate);

            int varIndex = 1;
            varPstmt.clearParameters();
            ETillArchive.addString(objMerchantNumber, varPstmt, varIndex++);
            ETillArchive.addString(objAccountNumber, varPstmt, varIndex++);
            ETillArchive.addString(objBrandId, varPstmt, varIndex++);
            varIndex = setCommonDatabaseFields(argConn, varPstmt, varIndex);

            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("OfflineCard", clsSqlCreate);

            varPstmt.executeUpdate();

            varPstmt.close();
        }
        catch (SQLException varException)
        {
            // Insert failures are logged under 6100 and turned into an abort with codes 14 and 0.
            ErrorLog.logError("OfflineCard", "6100",
                              varException, objMerchantNumber, objAccountNumber,
                              objBrandId);
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.createRecord");
    }


    /**
     * In this statement the common columns come first in SET and the keys last in WHERE, so the
     * binding order differs from the insert.
     */
    private static String clsSqlUpdate =
        "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDBRAND" + " SET " +
                    "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
             " WHERE " + "MerchantNumber" + " = ? AND " +
             "AccountNumber" + " = ? AND " +
             "BrandId" + "=?";

    /**
     * Uses the member variables on this object to update its record in the database.
     */
    public void updateRecord(Connection argConn)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.updateRecord");

        try
        {
            PreparedStatement varPstmt = argConn.prepareStatement(clsSqlUpdate);

            int varIndex = 1;
            varPstmt.clearParameters();
            // Common fields take indexes 1 to 5, so the keys are bound at 6, 7 and 8 to match the
            // WHERE clause; swapping these steps would update the wrong columns.
            varIndex = setCommonDatabaseFields(argConn, varPstmt, varIndex);
            ETillArchive.addString(objMerchantNumber, varPstmt, varIndex++);
            ETillArchive.addString(objAccountNumber, varPstmt, varIndex++);
            ETillArchive.addString(objBrandId, varPstmt, varIndex++);

            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("OfflineCard", clsSqlUpdate);

            varPstmt.executeUpdate();

            varPstmt.close();
        }
        catch (SQLException varException)
        {
            // Update failures are logged under 6101 and turned into an abort with codes 14 and 0.
            ErrorLog.logError("OfflineCard", "6101",
                              varException, objMerchantNumber, objAccountNumber,
                              objBrandId);
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.updateRecord");
    }


    /**
     * Matches a row by the three key columns only, the same columns that form the table key apart
     * from the brand id's case.
     */
    private static String clsSqlDelete =
        "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDBRAND" +
             " WHERE " + "MerchantNumber" + " = ? AND " +
             "AccountNumber" + " = ? AND " +
             "BrandId" + " =?";


    /**
     * Uses the member variables on this object to delete its record in the database.
     */
    public void deleteRecord(Connection argConn)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.deleteRecord");

        try
        {
            PreparedStatement varPstmt = argConn.prepareStatement(clsSqlDelete);

            int varIndex = 1;
            varPstmt.clearParameters();
            // The three keys fill the three placeholders in WHERE order.
            ETillArchive.addString(objMerchantNumber, varPstmt, varIndex++);
            ETillArchive.addString(objAccountNumber, varPstmt, varIndex++);
            ETillArchive.addString(objBrandId, varPstmt, varIndex++);

            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("OfflineCard", clsSqlDelete);

            varPstmt.executeUpdate();

            varPstmt.close();
        }
        catch (SQLException varException)
        {
            // Delete failures are logged under 6102 and turned into an abort with codes 14 and 0.
            ErrorLog.logError("OfflineCard", "6102",
                              varException, objMerchantNumber, objAccountNumber,
                              objBrandId);
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.deleteRecord");
    }


    /**
     * Retrieves all records for offline card cassette brands from the database
     * and adds them to the collection.
     */
    private static void retrieveAllRecords()
    {
        // Reads every row of OFFLINECARDBRAND, builds a brand with a null enabled value, fills its
        // common fields from the same row, and stores it under the lowercased key. Two rows whose
        // brand ids differ only in case share a key, so the later one replaces the earlier in the
        // table.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardBrand.retrieveAllRecords");

        String varSqlRetrieve = "SELECT * FROM " +
                                ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDBRAND";

        try
        {
            ETillArchive varDatabase = new ETillArchive();

            try
            {
                ResultSet varRS = varDatabase.beginQuery(varSqlRetrieve);

                while (varRS.next())
                {
                    String varMerchant = ETillArchive.readString(varRS, "MerchantNumber");
                    String varAccount = ETillArchive.readString(varRS, "AccountNumber");
                    String varBrandId = ETillArchive.readString(varRS, "BrandId");


                    OfflineCardBrand varBrand = new OfflineCardBrand(varMerchant, varAccount,
                                                               varBrandId, null);
                
                    varBrand.initializeCommon(varRS);
                    clsBrandCollection.put(
                    new AdminObjectKey(varMerchant, varAccount, varBrandId.toLowerCase()), varBrand);
                }
            }
            finally
            {
                // The inner finally ends the query even when reading a row fails; an SQLException
                // from the query or from endQuery reaches the outer catch.
                varDatabase.endQuery();
            }
        }
        catch (SQLException varException)
        {
            ErrorLog.logError("OfflineCard", "6103", varException, varException.toString());
            // Logged under 6103, then rethrown as ETillInitException, so a read failure fails
            // class initialization instead of leaving a partly loaded table unnoticed.
            throw new ETillInitException("SQL exception while reading OFFLINECARDBRAND", 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardBrand.retrieveAllRecords");
    }
}
