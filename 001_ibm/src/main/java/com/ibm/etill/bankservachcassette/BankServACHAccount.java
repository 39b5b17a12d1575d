package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServException;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.bankservcommon.communications.BankServClient;
import com.ibm.etill.bankservcommon.communications.BankServCommunicationException;
import com.ibm.etill.bankservcommon.protocol.BSObject;
import com.ibm.etill.bankservcommon.protocol.BSStatusRequest;
import com.ibm.etill.bankservcommon.protocol.BSStatusResponse;
import com.ibm.etill.bankservcommon.protocol.BSTransactionRequest;
import com.ibm.etill.bankservcommon.protocol.BSTransactionResponse;
import com.ibm.etill.bankservcommon.protocol.BankServDataException;
import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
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
 * BankServACHAccount is a cassette specific object that contains an AccountAdmin
 * framework object.
 * <p>
 * It keeps a static collection of the cassette accounts and looks after the
 * BankServACHBatch objects that are created for the account.
 * <p>
 */
public final class BankServACHAccount implements BankServACHConstants, BankServReturnCodes, Archivable {

    /**
     * Returns the copyright string.
     */
    private static String Copyright() {
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
    }    
    /**
     * Shared by every account in the cassette and keyed by merchant number alone, so each merchant
     * holds at most one account here; the account number is not part of the key.
     */
    private static Hashtable accountCollection = new Hashtable();
    /**
     * Account key info.
     */
    private String merchantNumber = null;
    private String accountNumber = null;
    // references to the framework layer objects.
    private AccountAdmin frameworkAccount;
    /**
     * Persistent cassette attributes for this account.
     */
    private String batchCloseTime = null;
    /**
     * A few thread synchronization objects.
     */
    private static Object selectBatchLock = new Object();

    protected BankServACHAccount(ResultSet rs) throws SQLException, ETillAbortOperation {
        // Use this constructor during database read of cassette objects.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.BankServACHAccount(ResultSet)");

        // set the account key info
        merchantNumber = ETillArchive.readString(rs, "MerchantNumber");
        accountNumber = ETillArchive.readString(rs, "AccountNumber");
        // set the persistent attribute
        batchCloseTime = ETillArchive.readString(rs, "BatchCloseTime");

        initializeAccount();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.BankServACHAccount(ResultSet)");
    }

    public BankServACHAccount(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
        // This is the constructor called when an account is created
        // through an admin request.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.BankServACHAccount(AdminRequest,APIResponse)");

        // The protocol data will contain the cassette configuration data.

        ParameterTable parameters = request.getProtocolData();

        // get the account key data and set it.

        merchantNumber = (String) request.getValue("MERCHANTNUMBER");
        accountNumber = (String) request.getValue("ACCOUNTNUMBER");

        // get the persistent atrributes and set them
        batchCloseTime = (String) parameters.get("$BATCHCLOSETIME");

        initializeAccount();
        // Only queues the insert: the database row is written later, when the commit point calls
        // createRecord with its connection.
        Supervisor.getThreadCommitPoint().addToCreateList(this);

        // Reached only when initializeAccount did not abort.
        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.BankServACHAccount(AdminRequest,APIResponse)");
    }
    // instance methods
    /**
     * <p>
     * initializeAccount()
     * <p>
     * Perform account initialization after the persistent attributes have
     * been loaded from the database
     */
    private void initializeAccount() throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.initializeAccount()");

        // Putting the account into the shared collection means a second account for the same
        // merchant number replaces the earlier entry rather than sitting beside it.
        frameworkAccount = Admin.getAccountAdminObject("BankServACH", merchantNumber, accountNumber);

        // add the account to the internal static collection.
        accountCollection.put(new AdminObjectKey(merchantNumber), this);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.initializeAccount()");
    } // end of initializeAccount()
    /**
    * resurrectAccounts()
    *
    * <p>
    * Resurrect the account objects from the database.
    */
    public static void resurrectAccounts() throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.resurrectAccounts()");

        // build an sql statement to select the records.

        StringBuffer selectBuffer = new StringBuffer();
        selectBuffer.append("SELECT * FROM ");
        selectBuffer.append(ETillArchive.geteTillDatabaseOwner());
        selectBuffer.append(".");
        selectBuffer.append("BankServACHAccount");

        String sqlRetrieve = selectBuffer.toString();

        if (Trace.isAnyoneTracing())
            Trace.traceDatabaseRead("BankServACH", sqlRetrieve);

        ETillArchive database;
        ResultSet rs;
        try {
            database = new ETillArchive();
            try {
                rs = database.beginQuery(sqlRetrieve);
                while (rs.next()) {
                    // The constructor registers the new account in the shared collection through
                    // initializeAccount, so the reference is not kept here.
                    new BankServACHAccount(rs);
                }
            } finally {
                // Runs even when reading a row throws, so the query is ended before the error is
                // logged and turned into an abort.
                database.endQuery();
            }
        } catch (SQLException e) {
            // book the error
            ErrorLog.logError("BankServACH", "2000", e, e.toString());
            // abort
            throw new ETillAbortOperation(
                    (short) 14,
                    (short) 21000);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.resurrectAccounts()");

    }  // end of resurrectAccounts
    /**
    * verifyAccounts()
    * <p>
    * Performs no validation checks yet and simply returns 'true'.
    */
    public static boolean verifyAccounts() {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.verifyAccounts()");

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.verifyAccounts()");

        return true;
    }  // end of static verifyAccounts()
    /**
    * initializeAccounts
    * <p>
    * Currently does nothing beyond tracing.
    */
    public static void initializeAccounts() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.initializeAccounts()");

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.initializeAccounts()");
    }
    /**
    * retrieveAccount()
    * <p>
    * Find and return the cassette account from the static account hashtable.
    */
    public static BankServACHAccount retrieveAccount(String merchantNumber) {

        return (BankServACHAccount) accountCollection.get(new AdminObjectKey(merchantNumber));

    }
    /**
     * validateCreateRequest(AdminRequest request,APIResponse response)
     * <p>
     * Called during account creation to validate the incoming account
     * data.
     * <p>
     * Validates the batch close time and that an account with the given
     * merchant number doesn't already exist.
     */
    public static void validateCreateRequest(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.validateCreateRequest()");

        // get the data from the request
        ParameterTable parameters = request.getProtocolData();

        // validate the new batchClocseTime
        validateBatchCloseTime((String) parameters.get("$BATCHCLOSETIME"));

        String merchantNum = null;
        String accountNum = null;
        ParameterTable frameworkKeywords = request.getFrameworkKeywords();
    // The duplicate check below looks up the merchant number only; the account number is read just
    // so it can go into the error log.
    merchantNum = (String) frameworkKeywords.get("MERCHANTNUMBER");
    accountNum = (String) frameworkKeywords.get("ACCOUNTNUMBER");

    // Test for account with the given key
    if (retrieveAccount(merchantNum) != null) {
        if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("BankServACH", "Unable to create account...account already exists");
        ErrorLog.logError("BankServACH", "2011", null, accountNum, merchantNum);
        throw new ETillAbortOperation(
                (short) 8,
                (short) 203);
    }

    response.setReturnCodes(
                (short) 0,
                (short) 0);
    // trace
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServACHAccount.validateCreateRequest()");
    }  // end of static void validateCreateRequest
    /**
     * validateModifyRequest()
     * <p>
     * Called during an account modification to validate the incoming data
     * within the request.
     */
    public static void validateModifyRequest(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.validateModifyRequest()");

        ParameterTable parameters = request.getProtocolData();
        validateBatchCloseTime((String) parameters.get("$BATCHCLOSETIME"));

        response.setReturnCodes(
                (short) 0,
                (short) 0);
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.validateModifyRequest()");
    } // end of static validateModifyRequest()
    /**
     * Validate the format for Batch Close time.  It should be in military
     * time format of (00-23)(00-59).
     */
    private static void validateBatchCloseTime(String batchCloseTime)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.validateBatchCloseTime()");

        // A missing close time is accepted without error; isBatchCloseTimeConfigured reports that
        // case to callers.
        if (batchCloseTime != null) {
            // too short to hold hours and minutes
            if (batchCloseTime.length() < 4) {
                // Fewer than four characters cannot hold both hours and minutes, so this is
                // treated as a format error (6, 1099).
                throw new ETillAbortOperation(
                        (short) 6, (short) 1099);
            }
            // Only the first four characters are checked; anything after them is ignored, so
            // "2359xx" passes.
            String hh = batchCloseTime.substring(0, 2);
            String mm = batchCloseTime.substring(2, 4);

            try {
                int hours = 0;
                int minutes = 0;
                hours = Integer.parseInt(hh);
                minutes = Integer.parseInt(mm);
                // Catches values that parse but fall outside a valid time. For example, "2460"
                // gives hours 24 and is rejected with primary code 7, and "12-1" parses minutes as
                // -1 and is rejected the same way.
                if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                    throw new ETillAbortOperation(
                            (short) 7, (short) 1099);
                }
            }
            catch (NumberFormatException nfe) {
                // Non-numeric digits such as "ab30" land here and report the format code 6, not
                // the range code 7.
                throw new ETillAbortOperation(
                        (short) 6, (short) 1099);
            }
        }

        // trace exit
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.validateBatchCloseTime()");
    } // end of precreate validation
    /**
     * Built once when the class loads, so the database owner prefix is fixed from that point on.
     * The three placeholders match the column order used in createRecord.
     */
    private static String sqlInsert =
        new StringBuffer().append(" INSERT INTO ").append(
            ETillArchive.geteTillDatabaseOwner()).append(
            ".").append("BankServACHAccount").append(
            " (").append("MerchantNumber").append(
            ", ").append("AccountNumber").append(
            ", ").append("BatchCloseTime").append(
            ") VALUES (?, ?, ? )").toString();

    public void createRecord(Connection connection)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.createRecord()");

        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("BankServACH",
                        new StringBuffer().append("\n").append(sqlInsert).append("\n").append(toString()).toString());

            PreparedStatement statement = connection.prepareStatement(sqlInsert);
            statement.clearParameters();
            int index = 1;
            // Bind order has to match the column list in sqlInsert: merchant, then account, then
            // close time.
            ETillArchive.addString(merchantNumber, statement, index++);
            ETillArchive.addString(accountNumber, statement, index++);
            ETillArchive.addString(batchCloseTime, statement, index++);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", "BankServACHAccount "
                        + "SQLException caught when creating record\n"
                        + "\tPRC = 14"
                        + "\n\tSRC = 21001");

            ErrorLog.logError("BankServACH", "2002", e, merchantNumber, accountNumber);

            throw new ETillAbortOperation(
                    (short) 14,
                    (short) 21001);
        }

        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.createRecord()");
    } // end of createRecord()
    /**
     * The SET value comes first and the two key columns follow in the WHERE clause, so
     * updateRecord binds the close time before the keys.
     */
    private static String sqlUpdate =
        new StringBuffer().append(" UPDATE ").append(
            ETillArchive.geteTillDatabaseOwner()).append(
            ".").append("BankServACHAccount").append(
            " SET ").append("BatchCloseTime").append(
            "= ? ").append(" WHERE ").append("MerchantNumber").append(
            "= ? AND ").append("AccountNumber").append(
            "= ?").toString();

    public void updateRecord(Connection connection)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.updateRecord()");

        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("BankServACH",
                        new StringBuffer().append("\n").append(sqlUpdate).append("\n").append(toString()).toString());

            PreparedStatement statement = connection.prepareStatement(sqlUpdate);

            statement.clearParameters();

            int index = 1;
            // The close time binds to the SET placeholder; merchant and account fill the WHERE
            // placeholders, in that order.
            ETillArchive.addString(batchCloseTime, statement, index++);
            ETillArchive.addString(merchantNumber, statement, index++);
            ETillArchive.addString(accountNumber, statement, index++);
            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException sqlexception) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", "BankServACHAccount "
                        + "SQLException caught when updating record.\n"
                        + "\tPRC = 14\n"
                        + "\tSRC = 21002");
            ErrorLog.logError("BankServACH", "2003", sqlexception, merchantNumber, accountNumber);

            throw new ETillAbortOperation(
                    (short) 14,
                    (short) 21002);
        }
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.updateRecord()");
    } // end of updateRecord()
    /**
     * Rows are matched on both merchant and account number, even though the shared collection uses
     * the merchant number alone.
     */
    private static String sqlDelete =
        new StringBuffer().append(" DELETE FROM ").append(
            ETillArchive.geteTillDatabaseOwner()).append(
            ".").append("BankServACHAccount").append(
            " WHERE ").append("MerchantNumber").append(
            "= ? AND ").append("AccountNumber").append(
            "= ?").toString();

    public void deleteRecord(Connection connection)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.deleteRecord()");

        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("BankServACH",
                        new StringBuffer().append("\n").append(sqlDelete).append("\n").append(toString()).toString());

            PreparedStatement statement = connection.prepareStatement(sqlDelete);

            statement.clearParameters();
            ETillArchive.addString(merchantNumber, statement, 1);
            ETillArchive.addString(accountNumber, statement, 2);
            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException sqlexception) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", "BankServACHAccount "
                        + "SQLException caught when deleting record.\n"
                        + "\tPRC = 14\n"
                        + "\tSRC = 21003");
            ErrorLog.logError("BankServACH", "2004", sqlexception, merchantNumber, accountNumber);
            throw new ETillAbortOperation(
                    (short) 14,
                    (short) 21003);
        }
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.deleteRecord()");
    } // end of deleteRecord()
    // Framework services methods

    /**
    * modifyAccount
    * <p>
    * Called in response to an account modification request to the
    * cassette.  If the request carries any parameters, the batch close
    * time is replaced by the new value (or kept when absent) and the
    * account is queued for update.
    */
    public void modifyAccount(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.modifyAccount()");

        ParameterTable parameters = request.getProtocolData();

        // determine if any attributes have actually been changed.

        Enumeration e = parameters.keys();
        // With an empty parameter table nothing is queued, and the request still returns success.
        if (e.hasMoreElements()) {
            // Any key in the protocol data marks the account as changed. If $BATCHCLOSETIME is
            // absent, the current value is passed as the default and kept, and the account is
            // still queued for update.
            batchCloseTime = (String) parameters.get("$BATCHCLOSETIME", batchCloseTime);

            Supervisor.getThreadCommitPoint().addToUpdateList(this);
        }

        response.setReturnCodes(
                (short) 0,
                (short) 0);
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.modifyAccount()");
    } // end of modifyAccount()

    /**
     * deleteAccount()
     * <p>
     * Deletes the account's pending operations, removes the account from
     * the collection and queues it for deletion.
     */
    public void deleteAccount(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
    // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.deleteAccount()");

        // remove all pending bankservach ach operations
    removePendingOperations(true);

        // remove it from the hashtable collection
    accountCollection.remove(new AdminObjectKey(merchantNumber));

    // add the account object to the delete list
    Supervisor.getThreadCommitPoint().addToDeleteList(this);

    response.setReturnCodes(
            (short) 0,
            (short) 0);
    // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.deleteAccount()");
    }  // end of deleteAccount()

    public void startAccount(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
    // trace
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.startAccount()");

    // restore pending workitems for the account.
    BankServACHPendingOperation.retrieveRecordsForAccount(merchantNumber, accountNumber);

        Hashtable batchCollection = frameworkAccount.batchesForAccount();

        // let each batch in the collection initialize its service
        // threads if necessary.
        Enumeration e = batchCollection.elements();
        while (e.hasMoreElements()) {
            Batch batch = (Batch) e.nextElement();
            BankServACHBatch cassetteBatch = (BankServACHBatch) batch.getCassetteBatch();
            // Batches are created with their service threads running, so this should only start
            // threads for batches that lack them.
            cassetteBatch.initializeServiceThreadsIfNecessary();
        }

    response.setReturnCodes(
            (short) 0,
            (short) 0);

    // trace
    if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.startAccount()");
    } // end of startAccount(request, response)



    public void stopAccount(AdminRequest request, APIResponse response)
        throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.stopAccount()");

        // remove the work items of all pending BankServACH ach operations
    removePendingOperations(false);

        // remove any timeofDay work items from all batches.

        Hashtable batchCollection = frameworkAccount.batchesForAccount();
        Enumeration e = batchCollection.elements();
        while (e.hasMoreElements()) {
            Batch batch = (Batch) e.nextElement();
            BankServACHBatch cassetteBatch = (BankServACHBatch) batch.getCassetteBatch();
            // Stops the scheduled close for each batch. startAccount brings it back through
            // initializeServiceThreadsIfNecessary.
            cassetteBatch.removeTimeOfDayWorkItem();
        }

    response.setReturnCodes(
            (short) 0,
            (short) 0);
    // trace
    if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.stopAccount()");
    }  // end of stopAccount(request, response)
    /**
    * Remove all pending operations for any transactions related to this
    * account.
    */
    private void removePendingOperations(boolean deleteThem) {
        // Pending operations are looked up by merchant and account number together.
        Vector pendingOperations = BankServACHPendingOperation.retrievePendingOperations(merchantNumber, accountNumber);
        for (int i = 0; i < pendingOperations.size(); i++) {
            BankServACHPendingOperation operation = (BankServACHPendingOperation) pendingOperations.elementAt(i);
            if (deleteThem == true) {
                Supervisor.getThreadCommitPoint().addToDeleteList(operation);
            }
            // The work item is removed whether or not the operation is deleted.
            operation.removePendingWorkItem();
        }
    }


    /**
    * selectBatch()
    * <p>
    * Used in creation of a transaction to find a currently active
    * open Batch to use for the transaction.  If one isn't found a new one
    * is created.
    *
    * Only one thread at a time may create a new batch.
    * <p>
    */
    public synchronized Batch selectBatch(Order order) throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.selectBatch()");

        // The method locks this account, but the static selectBatchLock also serialises accounts
        // against each other. Without it, two accounts could both miss an open batch and each
        // create one at the same moment.
        Batch batch = null;
        // use the synchronization token
        synchronized (selectBatchLock) {
            // check to see if we need a new batch for this transaction.
            Integer orderCurrencyCode = new Integer(order.getAmount().getCurrency());
            // A batch is reused only when it is open, not marked for closing, and in the order's
            // currency. Otherwise a new batch is made for that currency.
            batch = findBatchForCurrency(orderCurrencyCode);

            if (batch == null) {
                // we need to create a new batch for the transaction.
                batch = Supervisor.createBatch(merchantNumber, accountNumber, "BankServACH");
                // State 1 is the value findBatchForCurrency tests for, so a batch created here is
                // found by the next order in the same currency.
                batch.setCurrentState(1);
                BankServACHBatch cassetteBatch = (BankServACHBatch) batch.getCassetteBatch();

                // set the currency code
                cassetteBatch.setCurrencyCode(orderCurrencyCode);

                // initialize it
                cassetteBatch.initializeServiceThreadsIfNecessary();

                // add it to the create list and commit
                Supervisor.getThreadCommitPoint().addToCreateList(batch);
                // Commits while the lock is still held, so the new batch is stored before any
                // other thread can search for a batch.
                Supervisor.getThreadCommitPoint().commit();
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.selectBatch()");

        return batch;

    }   // end of selectBatch
    /**
    * findBatchForCurrency
    * Find a batch for the given currency amount.  Test for the
    * batch being OPEN and its closed request not being set.  Compare
    * the curencyCode and return the batch
    */
    private Batch findBatchForCurrency(Integer currencyCode) {
        Hashtable batchCollection = frameworkAccount.batchesForAccount();
        Enumeration e = batchCollection.elements();

        Batch batch = null;
        Batch tmpBatch = null;

        while (e.hasMoreElements()) {
            tmpBatch = (Batch) e.nextElement();
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("BankServACH", "checking batchNumber "
                        + tmpBatch.getBatchNumber());

            // Skips batches that are not in state 1 or whose cassette batch reports closeRequested
            // of 1. Such batches take no new transactions.
            if (tmpBatch.getCurrentState() == 1 &&
                    ((BankServACHBatch) tmpBatch.getCassetteBatch()).closeRequested() != 1) {
                BankServACHBatch cassetteBatch = (BankServACHBatch) tmpBatch.getCassetteBatch();
                Integer batchCurrency = cassetteBatch.getCurrencyCode();

                // If several open batches share the currency, the last one in enumeration order
                // wins. Hashtable order is not defined, so which one is returned is not
                // predictable.
                if (currencyCode.equals(batchCurrency)) {
                    batch = tmpBatch;
                }
            }
        }
        // Null means no usable batch exists; selectBatch then creates one.
        return batch;
    }// end of findBatchForCurrency
    /**
    * retrieveBatch()
    * <p>
    * Retrieve a batch from the framework for the given batch number
    * and transaction that is associated with the batch.
    */
    public Batch retrieveBatch(Transaction transaction)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.retrieveBatch()");

        String batchNumber = transaction.getBatchNumber();

        // A transaction must already have a batch number before its batch can be looked up. The
        // log entry records merchant, account, order and transaction numbers before the cassette
        // exception is thrown.
        if (batchNumber == null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", "BankServACHAccount "
                        + "Attempting to retreive a batch for a transaction with a null batch number.");

            Vector ecatcher = new Vector();
            ecatcher.addElement(merchantNumber);
            ecatcher.addElement(accountNumber);
            ecatcher.addElement(transaction.getOrder().getOrderNumber());
            ecatcher.addElement(transaction.getTransactionNumber());
            ErrorLog.log("BankServACH", "2009", ecatcher);
            throw new ETillCassetteException(ErrorLog.lookupMessage("BankServACH", "2009", ecatcher));
        }

        // The batch is looked up by merchant and batch number only.
        Batch batch = Supervisor.retrieveBatch(merchantNumber, batchNumber);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.retrieveBatch()");

        return batch;
    }
    // instance accessors
    public String getMerchantNumber() {
        return merchantNumber;
    }
    public String getAccountNumber() {
        return accountNumber;
    }
    public String getBatchCloseTime() {
        return batchCloseTime;
    }
    public String toString() {
        StringBuffer toString = new StringBuffer();

        toString.append("Merchant         = ").append(merchantNumber).append("\n");
        toString.append("Account          = ").append(accountNumber).append("\n");
        toString.append("BatchCloseTime   = ").append(batchCloseTime).append("\n");

        return toString.toString();
    } // end of toString()
    /**
    * connect()
    * <p>
    * Currently does nothing beyond tracing.
    */
    private void connect()
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.connect()");

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.connect()");
    } // end of connect


    private void disconnect()
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.disconnect()");

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.disconnect()");
    } // end of disconnect



    private boolean sendECheckRequest(BSTransactionRequest eCheckRequest, BankServACHPayment payment) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.sendECheckRequest()");
        boolean result = false;

        BankServClient bankServClient = BankServClient.getClientInstance();

        try {
            // Send the eCheck request to Bank Service.
            BSObject bsObject = bankServClient.sendRequest(eCheckRequest);

            // Any other response type leaves the payment untouched and the method returns false.
            if (bsObject instanceof BSTransactionResponse) {
                BSTransactionResponse trxResponse = (BSTransactionResponse) bsObject;

                // Set Response code, message, and Trx reference in cassette payment
                payment.setAuthResponseCode(trxResponse.getResponseCode());
                payment.setAuthResponseMsg(trxResponse.getResponseMessage());
                payment.setTrxReferenceNum(trxResponse.getTransactionReference());
                payment.setApprovalCode(trxResponse.getApprovalCode());

                // The response code, message, reference and approval code are stored on the
                // payment whatever the outcome. Only a code of "AA" in any letter case counts as
                // approved.
                if (trxResponse.getResponseCode().equalsIgnoreCase("AA"))
                    result = true;
            }

        } catch (BankServException bankServException) {
            // Passed on unchanged. The finally block still returns the client to the pool on this
            // path and on the normal one.
            throw bankServException;
        } finally {
            if (bankServClient != null)
                BankServClient.freeClientInstance(bankServClient);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.sendECheckRequest()");

        return result;
    }

    private boolean sendStatusRequest(BSStatusRequest statusRequest, BankServACHPayment payment) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.sendStatusRequest()");

        boolean result = false;

        BankServClient bankServClient = BankServClient.getClientInstance();

        try {
            BSObject bsObject = bankServClient.sendRequest(statusRequest);

            if (bsObject instanceof BSStatusResponse) {

                BSStatusResponse statusResponse = (BSStatusResponse) bsObject;

                // Here the "AA" match is case sensitive, and the payment is updated only when it
                // matches. On any other code the payment keeps its earlier values.
                if (statusResponse.getResponseCode().equals("AA")) {
                    // Set the status information and set result to true
                    payment.setAuthResponseCode(statusResponse.getResponseCode());
                    payment.setAuthResponseMsg(statusResponse.getResponseMessage());
                    payment.setTrxReferenceNum(statusResponse.getReferenceNumber());
                    payment.setTransactionStatus(statusResponse.getTransactionStatus());
                    result = true;
                }

            }

        } catch (BankServException bankServException) {
            throw bankServException;
        } finally {
            if (bankServClient != null)
                BankServClient.freeClientInstance(bankServClient);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.sendStatusRequest()");

        return result;
    }

    /**
     * Method used to communicate with the Bank Service system for capturing an ACH payment.
     * <p>
     * On a retry a status request is sent first; the eCheck request is sent
     * only when the status request doesn't report the transaction as found.
     * <p>
     * Returns 0 on success, 1041 when the eCheck request is not approved,
     * or the secondary return code of a communication or data error.
     */
    public short capturePayment (APIRequest request, BankServACHPayment payment, int trxAmount, boolean inquiryAttempt) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.capturePayment()");

        short result = 0;

        try {
            // Determine whether a status inquiry is required first
            boolean trxFound = false;
            // On a retry, the status inquiry checks whether the earlier eCheck request reached the
            // bank service, so a found transaction is not sent a second time.
            if( inquiryAttempt )
            {
                BSStatusRequest statusRequest = buildStatusRequest(payment);
                trxFound = sendStatusRequest(statusRequest,payment);
            }

            // Status request did not find the trx, proceed with the eCheck request
            if(!trxFound || !inquiryAttempt)
            {
                // initialize local variables
                Payment frameworkPayment = payment.getFrameworkPayment();
                Order frameworkOrder = frameworkPayment.getOrder();
                BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder();

                // build the eCheck transaction request object to send.
                // false indicates NO reversal
                BSTransactionRequest eCheckRequest = buildECheckRequest(false,payment, frameworkPayment, frameworkOrder, cassetteOrder,trxAmount);

                // Passing the payment allows the response data to be stored in it
                boolean success = sendECheckRequest( eCheckRequest, payment);
                if (!success) {
                    // 1041 means the bank service answered but did not approve. Communication and
                    // data failures instead return their own secondary code below.
                    result = 1041;
                }
            }
        } catch (BankServCommunicationException bsce) {
            // Communication and data errors are turned into a return code rather than thrown. Any
            // other BankServException still propagates to the caller.
            result = bsce.getSecondaryRC();
        } catch (BankServDataException bsde) {
            result = bsde.getSecondaryRC();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.capturePayment()");

        return result;
    }

    private BSTransactionRequest buildECheckRequest( boolean reversal, BankServACHPayment cassettePayment, Payment frameworkPayment,
                                                     Order frameworkOrder,
                                                     BankServACHOrder cassetteOrder, long trxAmount) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.buildECheckRequest()");

        // The merchant PIN comes from the payment system object. Without a valid one, no request
        // can be built, and the method aborts with 2, 603.
        BankServACHPaymentSystem paymentSystem = BankServACHPaymentSystem.obtainObject(merchantNumber);

        if( paymentSystem == null || !paymentSystem.objectValid())
        {
            throw new ETillAbortOperation((short) 2,
                                          (short) 603);
        }

        // Build the eCheck classes
        BSTransactionRequest bsTransaction = null;

        // Perform deposit reversal
        if( reversal )
        {
            // Build the credit request using the transaction reference number
            bsTransaction =  new BSTransactionRequest(
                                    paymentSystem.getMerchantPIN(),           // PIN
                                    cassettePayment.getTrxReferenceNum(),     // Transaction Reference Number
                                    String.valueOf(trxAmount));               // Amount of Transaction
        }
        else
            {
               // perform normal settlement
              bsTransaction = new BSTransactionRequest(
                   paymentSystem.getMerchantPIN(),
                   cassettePayment.getMerchantTrxID(),
                   cassetteOrder.getBuyerName(),
                   cassetteOrder.getStreetAddress(),
                   cassetteOrder.getStreetAddress2(),
                   cassetteOrder.getCity(),
                   cassetteOrder.getState(),
                   cassetteOrder.getPostalCode(),
                   cassetteOrder.getCountryCode(),
                   cassetteOrder.getPhoneNumber(),
                   cassetteOrder.getEmailAddress(),
                   cassetteOrder.getCheckRoutingNumber(),
                   cassetteOrder.getCheckingAcctNumber(),
                   cassetteOrder.getCheckNumber(),
                   String.valueOf(trxAmount));
       }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.buildECheckRequest()");

        return bsTransaction;
    }

    private BSStatusRequest buildStatusRequest( BankServACHPayment cassettePayment ) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.buildStatusRequest()");

        BankServACHPaymentSystem paymentSystem = BankServACHPaymentSystem.obtainObject(merchantNumber);

        if( paymentSystem == null || !paymentSystem.objectValid())
        {
            throw new ETillAbortOperation((short) 2,
                                          (short) 603);
        }

        // Build the status request
        BSStatusRequest statusReq = new BSStatusRequest(
                                        paymentSystem.getMerchantPIN(),
                                        cassettePayment.getMerchantTrxID());

       if (Trace.isAnyoneTracing())
           Trace.traceDebug("BankServACH", statusReq.toString());

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.buildStatusRequest()");

        return statusReq;
    }

    public short reversePayment(APIRequest request, BankServACHPayment payment,int trxAmount, boolean inquiryAttempt) throws ETillAbortOperation {
        // trace
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.reversePayment()");

        short result = 0;

        try {
            // initialize local variables
            Payment frameworkPayment = payment.getFrameworkPayment();
            Order frameworkOrder = frameworkPayment.getOrder();
            BankServACHOrder cassetteOrder = (BankServACHOrder)frameworkOrder.getCassetteOrder();

            // build the eCheck transaction request object to send.
            // True indicates a deposit reversal request
            BSTransactionRequest eCheckRequest = buildECheckRequest(true,payment, frameworkPayment, frameworkOrder, cassetteOrder,trxAmount);

            boolean success = sendECheckRequest(eCheckRequest, payment );

            // If there was an error, set the return code accordingly
            if (!success)
                result = 1041;
        }catch (BankServCommunicationException bsce) {
            result = bsce.getSecondaryRC();
        } catch (BankServDataException bsde) {
            result = bsde.getSecondaryRC();
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.reversePayment()");

        return result;
    }

    public short settleBatch(APIRequest request, BankServACHBatch cassetteBatch) throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHAccount.settleBatch()");

        // Always returns 0; nothing is sent to the bank service for a batch settlement.
        short result = 0;

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHAccount.settleBatch()");

        return result;
    }


    /**
    * Check the batch close time but don't raise an exception.
    */
    public boolean isBatchCloseTimeConfigured() {
        // Only a null close time counts as not configured. Any value that passed validation counts
        // as configured.
        boolean configured = true;

        if (batchCloseTime == null) {
            configured = false;
        }
        return configured;
    }
} // end of BankServACHAccount
