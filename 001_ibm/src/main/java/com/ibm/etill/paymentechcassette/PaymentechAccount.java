/*
 * Keeps one cassette account object per merchant number, saved as a row in a database table and
 * held in a static table that other code reads through retrieveAccount. An account is made either
 * at startup, when resurrectAccounts builds one object per table row, or from an admin create
 * request that validateCreateRequest checks first. Create, modify, delete and closing-state
 * changes queue the object on the current thread's commit point, while the row itself is written
 * by createRecord, updateRecord or deleteRecord on the Connection they are given. startAccount and
 * stopAccount load or drop pending operations and per-batch work items, and selectBatch picks or
 * creates the open batch matching an order's settlement mode. The service methods build
 * authorization, settlement and RFR requests from the merchant's PaymentechPaymentSystem
 * credentials and send them over one shared PaymentechLLP link, so initializeAccounts must set
 * that link before any of them runs.
 */
package com.ibm.etill.paymentechcassette;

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
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechNetworkingException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechMerchantAccount;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Archivable so it can be placed on the commit point's create, update and delete lists.
 * Every instance shares the static accountCollection (merchant-number key to account), the link in
 * paymentechNet and selectBatchLock, so changes made through these reach all accounts at once.
 */
public final class PaymentechAccount implements PaymentechConstants,
        PaymentechReturnCodes, Archivable {
    private static String Copyright() {
        return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation 1997, 2001.  All Rights Reserved."
                + "   US Government Users Restricted Rights - Use, duplication or "
                + " disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
    }

    // -------------------------------------------------------------------------
    //  Instance Variables
    // -------------------------------------------------------------------------
    private static Hashtable accountCollection = new Hashtable();

    /**
     * One link shared by every account. It stays null until initializeAccounts runs, and
     * sendAuthRequest, settleBatch and sendRFRRequest call through it directly, so that call has
     * to come first.
     */
    private static PaymentechLLP paymentechNet = null;

    /**
     * Together with accountNumber this is the row key used by the update and delete statements,
     * and on its own it is the accountCollection key; there is no setter, so neither number
     * changes after construction.
     */
    private String merchantNumber = null;
    private String accountNumber = null;
    /**
     * Framework-side account looked up in initializeAccount; its batchesForAccount() feeds every
     * batch scan in this class, and modifyAccount marks it pending.
     */
    public AccountAdmin frameworkAccount;
    /**
     * Expected in HHMM form as checked by validateBatchCloseTime, or null when the create request
     * gave no value.
     */
    private String batchCloseTime = null;
    /**
     * Written to the BatchClosing column. setBatchInClosingState replaces the object rather than
     * changing it, and also queues an update.
     */
    private Boolean batchInClosingState = new Boolean(false);
    /**
     * Because it is static, holding it serializes batch selection across all accounts, not just
     * within this one.
     */
    private static Object selectBatchLock = new Object(); // used only by selectBatch()

    //-----------------------------------------------------------------------------------------
    //    Constructor used to resurrect the records from the database when
    //    the cassette is first started
    //
    //    Input:
    //      RecordSet - result set from the select statement
    //-----------------------------------------------------------------------------------------

    protected PaymentechAccount(ResultSet rs) throws SQLException, ETillAbortOperation {
        // Rebuilds an account from one row read by resurrectAccounts. Nothing is queued on the
        // commit point because the row already exists. initializeAccount still links the framework
        // account and registers the object in accountCollection.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.PaymentechAccount(ResultSet)");
        this.merchantNumber = ETillArchive.readString(rs, "MerchantNumber");
        this.accountNumber = ETillArchive.readString(rs, "AccountNumber");
        this.batchCloseTime = ETillArchive.readString(rs, "BatchCloseTime");
        // BatchClosing is read back as a Boolean, matching the addBoolean used when the row is
        // written.
        this.batchInClosingState = ETillArchive.readBoolean(rs, "BatchClosing");
        initializeAccount();
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.PaymentechAccount(ResultSet)");
    }

    // -------------------------------------------------------------------------
    //  Construction
    // -------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------
    //    Constructor
    //
    //
    //    Input:
    //      AdminRequest from the calling application
    //      APIResponse - Response object that will contain the return codes
    //-----------------------------------------------------------------------------------------
    public PaymentechAccount(AdminRequest request, APIResponse response)
            throws ETillAbortOperation {
        // Builds a new account from an admin create request that validateCreateRequest is expected
        // to have checked. The closing state always starts as false, and the object is queued for
        // insertion on the current thread's commit point.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.PaymentechAccount(AdminRequest,APIResponse)");

        //        Initialize the instance variables of this instance
        ParameterTable parameters = request.getProtocolData();
        // The merchant and account numbers come from the request's values, and the close time
        // comes from its protocol data, where it may be absent and so null.
        merchantNumber = (String) request.getValue("MERCHANTNUMBER");
        accountNumber = (String) request.getValue("ACCOUNTNUMBER");
        batchCloseTime = (String) parameters.get("$BATCHCLOSETIME");
        batchInClosingState = new Boolean(false);

        // Registration in accountCollection happens in memory right away, so retrieveAccount finds
        // the account before the commit point writes its row.
        initializeAccount();

        //        Add the record to the commit point
        Supervisor.getThreadCommitPoint().addToCreateList(this);

        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.PaymentechAccount(AdminRequest,APIResponse)");
    }

    //-----------------------------------------------------------------------------------------
    //    Links this account to its framework account and registers it
    //    in the account collection
    //-----------------------------------------------------------------------------------------
    private void initializeAccount() throws ETillAbortOperation {
        // Shared by both constructors. The framework account is looked up under the "Paymentech"
        // name with this merchant and account. The put replaces any account already held for the
        // same merchant number, so the duplicate check in validateCreateRequest is what keeps one
        // account per merchant.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.initializeAccount()");
        frameworkAccount = Admin.getAccountAdminObject("Paymentech", merchantNumber, accountNumber);
        //        Create a hashtable of AccountConfig objects with a key of the merchant number
        //        This allows easy lookup of an AccountConfig object based on merchant number
        accountCollection.put(new AdminObjectKey(merchantNumber), this);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.initializeAccount()");

    }

    // -------------------------------------------------------------------------
    //  Resurrection Methods
    // -------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------
    //    Method to retrieve the account data and resurrect it for actual use
    //
    //-----------------------------------------------------------------------------------------
    public static void resurrectAccounts() throws ETillAbortOperation {
        // Reads every row of the owner-qualified PaymentechAccount table and constructs one
        // account per row. The new objects are not kept here because each constructor registers
        // itself in accountCollection.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.resurrectAccounts()");
        String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
                + "PaymentechAccount";
        if (Trace.isAnyoneTracing())
            Trace.traceDatabaseRead("Paymentech", sqlRetrieve);

        try {
            ETillArchive database = new ETillArchive();
            try {
                ResultSet rs = database.beginQuery(sqlRetrieve);
                while (rs.next())           // while there are more accounts
                    new PaymentechAccount(rs); // create a new PaymentechAccount object
            } finally {
                // endQuery runs in finally, so the query is closed even when reading a row or
                // building an account throws.
                database.endQuery();
            }
        } catch (SQLException e) {
            // An SQLException while querying or reading is logged as message 2000 and becomes an
            // abort with codes 14/21000. An ETillAbortOperation from a constructor passes through
            // as it is.
            ErrorLog.logError("Paymentech", "2000", e, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 21000);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.resurrectAccounts()");

    }

    // -------------------------------------------------------------------------
    //  Workflow
    // -------------------------------------------------------------------------

    public static boolean verifyAccounts() {
        // Performs no checks and always reports true.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.verifyAccounts()");
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.verifyAccounts()");
        return true;
    }

    /**
     * Stores the link used by every account's service methods. A second call replaces the link for
     * all accounts at once.
     */
    public static void initializeAccounts(PaymentechLLP paymentechNetSystem) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.initializeAccounts()");
        paymentechNet = paymentechNetSystem;
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.initializeAccounts()");
    }

    /**
     * Returns null when no account is registered for the merchant number. The number is wrapped in
     * AdminObjectKey so it matches the keys put by initializeAccount.
     */
    public static PaymentechAccount retrieveAccount(String merchantNum) {
        return ((PaymentechAccount) accountCollection.get(new AdminObjectKey(merchantNum)));
    }

    // -------------------------------------------------------------------------
    //  Creation, Deletion, and Modification
    // -------------------------------------------------------------------------

    public static void validateCreateRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // The close time is checked first, so a malformed time is reported before a duplicate
        // merchant. A merchant already in accountCollection is logged as message 2001 and aborts
        // with 8/203. Otherwise the return codes are 0/0.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.validateCreateRequest()");
        ParameterTable parameters = request.getProtocolData();
        validateBatchCloseTime((String) parameters
                .get("$BATCHCLOSETIME"));

        //            Validate that we don't already have the account in our collection
        ParameterTable frameworkKeywords = request.getFrameworkKeywords();
        String merchantNum = (String) frameworkKeywords.get("MERCHANTNUMBER");

        if (retrieveAccount(merchantNum) != null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "Unable to create account...account already exists for this merchant");
            ErrorLog.logError("Paymentech", "2001", null, merchantNum);
            throw new ETillAbortOperation((short) 8, (short) 203);
        }
        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.validateCreateRequest()");
    }

    /**
     * A null value is allowed and skips every check. Otherwise the first two characters are the
     * hours and the next two the minutes: "2330" passes, "2460" fails the range test with 7/1099,
     * "12ab" fails parsing with 6/1099, and "-100" parses the hours as -1 and also gets 7/1099.
     * Characters after the fourth are not examined.
     */
    private static void validateBatchCloseTime(String batchCloseTimeValue) throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.validateBatchCloseTime()");
        if (batchCloseTimeValue != null) {
            String hh = batchCloseTimeValue.substring(0, 2);
            String mm = batchCloseTimeValue.substring(2, 4);
            try {
                int hours = Integer.parseInt(hh);
                int minutes = Integer.parseInt(mm);
                // This abort is thrown inside the try, but only NumberFormatException is caught,
                // so it leaves the method with its own code 7.
                if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59)
                    throw new ETillAbortOperation((short) 7, (short) 1099);
            } catch (NumberFormatException e) {
                throw new ETillAbortOperation((short) 6, (short) 1099);
            }

        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.validateBatchCloseTime()");
    }

    /**
     * On modify only the close time is checked; unlike create, no check is made on whether an
     * account exists.
     */
    public static void validateModifyRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.validateModifyRequest()");
        ParameterTable parameters = request.getProtocolData();
        validateBatchCloseTime((String) parameters
                .get("$BATCHCLOSETIME"));

        response.setReturnCodes((short) 0, (short) 0);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.validateModifyRequest()");
    }

    // -------------------------------------------------------------------------
    //  Database
    // -------------------------------------------------------------------------

    private static String sqlInsert = " INSERT INTO "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "PaymentechAccount"
            + " ("
            + "MerchantNumber"
            + ", "
            + "AccountNumber"
            + ", "
            + "BatchCloseTime"
            + ", "
            + "BatchClosing"
            + ") VALUES (?, ?, ?, ?)";

    /**
     * Binds merchant, account, close time and closing flag in the column order of sqlInsert's
     * placeholders, with the index counter keeping them at 1 to 4. A failure logs message 2002
     * with both numbers and aborts with 14/21001. Like the update and delete texts, the insert
     * text is built once when the class is initialized, so it keeps the database owner in effect
     * at that time.
     */
    public void createRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.createRecord()");
        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                        "\n" + sqlInsert + "\n" + this.toString());
            PreparedStatement statement = connection.prepareStatement(sqlInsert);
            statement.clearParameters();
            int index = 1;
            ETillArchive.addString(merchantNumber, statement, index++);
            ETillArchive.addString(accountNumber, statement, index++);
            ETillArchive.addString(batchCloseTime, statement, index++);
            ETillArchive.addBoolean(batchInClosingState, statement, index++);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechAccount SQLException caught when creating record" + "\n\t" + "PRC = "
                                + "14" + "\n\t" + "SRC = " + "21001");
            }
            ErrorLog.logError("Paymentech", "2002", e,
                    merchantNumber, accountNumber);
            throw new ETillAbortOperation((short) 14, (short) 21001);
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.createRecord()");
    }

    /**
     * Only BatchCloseTime and BatchClosing can change. The row is found by the merchant and
     * account pair, which stays fixed for the object's lifetime.
     */
    private static String sqlUpdate = " UPDATE "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "PaymentechAccount"
            + " SET "
            + "BatchCloseTime"
            + "= ?,"
            + "BatchClosing" + "= ? " + " WHERE "
            + "MerchantNumber" + "= ? AND "
            + "AccountNumber" + "= ?";

    /**
     * The placeholders hold the SET values first and the WHERE keys after them, so the binds run
     * close time, closing flag, merchant, account; reordering them would write key values into
     * data columns. A failure logs message 2003 and aborts with 14/21002.
     */
    public void updateRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.updateRecord()");
        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                        "\n" + sqlUpdate + "\n" + this.toString());
            PreparedStatement statement = connection.prepareStatement(sqlUpdate);
            statement.clearParameters();
            int index = 1;
            ETillArchive.addString(batchCloseTime, statement, index++);
            ETillArchive.addBoolean(batchInClosingState, statement, index++);
            ETillArchive.addString(merchantNumber, statement, index++);
            ETillArchive.addString(accountNumber, statement, index++);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechAccount SQLException caught when updating record." + "\n\t" + "PRC = "
                                + "14" + "\n\t" + "SRC = " + "21002");
            }
            ErrorLog.logError("Paymentech", "2003", e,
                    merchantNumber, accountNumber);

            throw new ETillAbortOperation((short) 14, (short) 21002);
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.updateRecord()");
    }

    /**
     * Deletes by the same merchant and account pair that the update uses.
     */
    private static String sqlDelete = " DELETE FROM "
            + ETillArchive.geteTillDatabaseOwner()
            + "."
            + "PaymentechAccount" + " WHERE "
            + "MerchantNumber"
            + "= ? AND "
            + "AccountNumber" + "= ?";

    /**
     * Binds the merchant at position 1 and the account at 2. A failure logs message 2004 and
     * aborts with 14/21003.
     */
    public void deleteRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.deleteRecord()");
        try {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                        "\n" + sqlDelete + "\n" + this.toString());
            PreparedStatement statement = connection.prepareStatement(sqlDelete);
            statement.clearParameters();
            ETillArchive.addString(merchantNumber, statement, 1);
            ETillArchive.addString(accountNumber, statement, 2);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechAccount SQLException caught when deleting record." + "\n\t" + "PRC = "
                                + "14" + "\n\t" + "SRC = " + "21003");
            }
            ErrorLog.logError("Paymentech", "2004", e,
                    merchantNumber, accountNumber);
            throw new ETillAbortOperation((short) 14, (short) 21003);
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.deleteRecord()");
    }

    // -------------------------------------------------------------------------
    //  Block Methods
    // -------------------------------------------------------------------------
    public void modifyAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // With empty protocol data this only returns 0/0. Otherwise a supplied close time that
        // differs from the current one replaces it and marks the framework account pending. The
        // account is queued for update whenever any key is present, even when the close time is
        // missing or unchanged.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.modifyAccount()");
        ParameterTable parameters = request.getProtocolData();
        Enumeration keys = parameters.keys();
        if (keys.hasMoreElements())
        {
            // This local hides the field, which is why the assignment below writes
            // this.batchCloseTime. get is called with null as its second argument, and a null
            // result leaves the field as it is.
            String batchCloseTime = (String) parameters.get(
                    "$BATCHCLOSETIME", null);
            if (batchCloseTime != null && !batchCloseTime.equals(this.batchCloseTime)) {
                this.batchCloseTime = batchCloseTime;
                frameworkAccount.setPending(true);
            }

            //            Add the record to the commit point
            Supervisor.getThreadCommitPoint().addToUpdateList(this);
        }

        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.modifyAccount()");
    }

    /**
     * Pending operations are first queued for deletion and their work items dropped. The account
     * then leaves accountCollection, so retrieveAccount stops finding it at once. Finally its own
     * row is queued for deletion on the same commit point, and nothing is removed from the
     * database until that commit.
     */
    public void deleteAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.deleteAccount()");
        // delete any pending records that may be related to the account.
        removePendingOperations(true); // true means delete records as well as remove workItem

        //        Remove this instance from the account hashtable because the account
        //        is going away.
        accountCollection.remove(new AdminObjectKey(merchantNumber));

        //        Add the record to the commit point
        Supervisor.getThreadCommitPoint().addToDeleteList(this);

        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.deleteAccount()");
    }

    // -------------------------------------------------------------------------
    //  Work Item Manipulation
    // -------------------------------------------------------------------------

    public void startAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // Loads the pending operations stored for this merchant and account, then walks every
        // framework batch of the account. Service threads are started only for batches whose
        // cassette batch has settlement mode 0; batches in other modes are left as they are.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.startAccount()");

        //      retrieve all pending operations for this account
        PaymentechPendingOperation.retrieveRecordsForAccount(merchantNumber,
                accountNumber);

        // Retrieve the batches for this account
        Hashtable batches = frameworkAccount.batchesForAccount();

        // Get a list of batch objects
        Enumeration batchList = batches.elements();
        // For each batch in settlement mode 0, start its service threads
        while (batchList.hasMoreElements()) {
            // Each framework batch must carry a PaymentechBatch for the cast below to succeed.
            Batch frameworkBatch = (Batch) batchList.nextElement();
            PaymentechBatch cassetteBatch = (PaymentechBatch) frameworkBatch
                    .getCassetteBatch();
            if (cassetteBatch.settlementMode().intValue() == 0) {
                cassetteBatch.initializeServiceThreadsIfNecessary();
            }
        }

        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.startAccount()");
    }

    /**
     * Drops the work items of pending operations but keeps their records, then removes the
     * time-of-day work item from every batch whatever its mode. Because the records stay, a later
     * startAccount can load the operations again.
     */
    public void stopAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.stopAccount()");

        //      remove any pending work items.
        removePendingOperations(false); // false means only remove work item
        // Retrieve the batches for this account
        Hashtable batches = frameworkAccount.batchesForAccount();

        // Get a list of batch objects
        Enumeration batchList = batches.elements();
        // For each batch, remove the time-of-day work item, regardless of the settlement mode
        while (batchList.hasMoreElements()) {
            Batch frameworkBatch = (Batch) batchList.nextElement();
            PaymentechBatch cassetteBatch = (PaymentechBatch) frameworkBatch
                    .getCassetteBatch();
            cassetteBatch.removeTimeOfDayWorkItem();
        }
        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.stopAccount()");
    }

    /**
     * With deleteFlag true, each pending operation is also queued for deletion on the thread's
     * commit point; in both cases its work item is removed. An empty vector does nothing.
     * deleteAccount passes true and stopAccount passes false.
     */
    private void removePendingOperations(boolean deleteFlag) {
        //      get the vector of pending records for this account so they can be removed.

        Vector pendingOps = PaymentechPendingOperation.retrievePendingOperations(
                merchantNumber, accountNumber);
        for (int i = 0; i < pendingOps.size(); i++) {
            PaymentechPendingOperation pendingOp = (PaymentechPendingOperation) pendingOps
                    .elementAt(i);
            if (deleteFlag) {
                Supervisor.getThreadCommitPoint().addToDeleteList(pendingOp);
            }
            pendingOp.removePendingWorkItem();
        }
    }

    // -------------------------------------------------------------------------
    //  Batch
    // -------------------------------------------------------------------------

    public synchronized Batch selectBatch(Order frameworkOrder) throws ETillAbortOperation {
        // Returns the open batch matching the order's settlement mode, and creates and commits one
        // when none matches. The method holds this account's monitor and also the static
        // selectBatchLock, so only one thread at a time checks for and creates batches. Without
        // that, two orders with the same mode could each find no batch and each create one.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.selectBatch()");

        Batch frameworkBatch = null;
        synchronized (selectBatchLock) {

            // The mode comes from the cassette order, which must be a PaymentechOrder.
            PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();
            Integer settlementMode = cassetteOrder.getSettlementMode();
            frameworkBatch = findBatchForSettlementMode(settlementMode);
            if (frameworkBatch == null) {
                // A new batch gets state 1, the state findBatchForSettlementMode looks for, and
                // the order's mode, so later orders with that mode select it.
                frameworkBatch = Supervisor.createBatch(merchantNumber, accountNumber, "Paymentech");
                frameworkBatch.setCurrentState(1);
                // set the settlement mode
                PaymentechBatch cassetteBatch = (PaymentechBatch) frameworkBatch.getCassetteBatch();
                cassetteBatch.setSettlementMode(settlementMode);
                // in settlement mode 0, start the batch's service threads
                if (settlementMode.intValue() == 0) {
                    // As in startAccount, a batch in mode 0 has its service threads started at
                    // once.
                    cassetteBatch.initializeServiceThreadsIfNecessary();
                }
                Supervisor.getThreadCommitPoint().addToCreateList(frameworkBatch);
                // The commit happens while selectBatchLock is still held, so the next thread to
                // enter finds the batch already created and committed.
                Supervisor.getThreadCommitPoint().commit();
            }
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.selectBatch()");
        return frameworkBatch;
    }

    /**
     * Finds a batch for the settlement mode. For each batch:
     * if batch state is 1
     * if batch closeRequested is not 1
     * if batch settlement mode == order settlement mode
     * select that batch
     *
     */
    private Batch findBatchForSettlementMode(Integer settlementMode) {

        // The loop does not stop at a match, so when several batches qualify, the last one the
        // Hashtable enumeration yields is returned. A null result means none qualified, which
        // makes selectBatch create one.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.findBatchForSettlementMode()");
        Hashtable batchCollection = frameworkAccount.batchesForAccount();
        Enumeration e = batchCollection.elements();
        Batch frameworkBatch = null;
        while (e.hasMoreElements()) {
            Batch tmpBatch = (Batch) e.nextElement();
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("Paymentech",
                        "checking batchNumber " + tmpBatch.getBatchNumber());
            if (tmpBatch.getCurrentState() == 1) {
                if (((PaymentechBatch) tmpBatch.getCassetteBatch()).closeRequested() != 1) {
                    PaymentechBatch cassetteBatch = (PaymentechBatch) tmpBatch.getCassetteBatch();
                    Integer batchSettlementMode = cassetteBatch.settlementMode();
                    // equals is called on the requested mode, so a batch whose mode is null simply
                    // does not match.
                    if (settlementMode.equals(batchSettlementMode)) {
                        frameworkBatch = tmpBatch;
                    }
                }
            }
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                    "PaymentechAccount.findBatchForSettlementMode()");
        return frameworkBatch;

    }

    /**
     * Looks the batch up by this account's merchant number and the transaction's batch number. A
     * transaction with no batch number logs message 2009 and throws ETillCassetteException
     * carrying the same message text, not an abort code.
     */
    public Batch retrieveBatch(Transaction frameworkTransaction) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.retrieveBatch()");
        String batchNumber = frameworkTransaction.getBatchNumber();
        if (batchNumber == null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechAccount Attempting to retreive a batch for a transaction with a null batch number.");
            // The four values fill message 2009 in this order, both for the log and for the
            // exception text.
            Vector vector = new Vector();
            vector.addElement(merchantNumber);
            vector.addElement(accountNumber);
            vector.addElement(frameworkTransaction.getOrder().getOrderNumber());
            vector.addElement(frameworkTransaction.getTransactionNumber());
            ErrorLog.log("Paymentech", "2009", vector);
            throw new ETillCassetteException(ErrorLog.lookupMessage(
                    "Paymentech", "2009", vector));
        }
        // The lookup uses the merchant number and batch number only; the account number plays no
        // part.
        Batch batch = Supervisor.retrieveBatch(merchantNumber, batchNumber);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.retrieveBatch()");
        return batch;
    }

    // -------------------------------------------------------------------------
    //  Access
    // -------------------------------------------------------------------------

    public String getMerchantNumber() {
        return (merchantNumber);
    }

    public String getAccountNumber() {
        return (accountNumber);
    }

    public String getBatchCloseTime() {
        return (batchCloseTime);
    }

    public boolean getBatchInClosingState() {
        return (batchInClosingState.booleanValue());
    }

    /**
     * Replaces the flag and queues this account for update, so the BatchClosing column is
     * rewritten when the current thread's commit point is committed.
     */
    public void setBatchInClosingState(boolean value) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.setBatchInClosingState()");
        batchInClosingState = new Boolean(value);
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.setBatchInClosingState()");
    }

    /**
     * Returns the static link shared by all accounts, which is null before initializeAccounts.
     */
    public PaymentechLLP getPaymentechLLP() {
        return paymentechNet;
    }

    // -------------------------------------------------------------------------
    //  Debugging
    // -------------------------------------------------------------------------

    public String toString() {
        // Every database write traces this text, so it shows the values being stored.
        return "Merchant         = " + merchantNumber + "\n"
                + "Account          = " + accountNumber + "\n"
                + "BatchCloseTime   = " + batchCloseTime + "\n"
                + "BatchInClosingState  = " + batchInClosingState + "\n";
    }

    // -------------------------------------------------------------------------
    //  Paymentech Service Logic
    // -------------------------------------------------------------------------

    private void connect() throws ETillAbortOperation {
        // Does nothing beyond tracing its entry and exit.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.connect()");
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.connect()");
    }

    private void disconnect() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.disconnect()");
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.disconnect()");
    }

    /**
     * Sends the request over the shared link and copies the response onto the payment. Only reason
     * code "100" counts as approval: then the reason, date, auth code and the AVS, CVV2 and CAVV
     * results are stored and true is returned. Any other code stores only the reason and date and
     * returns false, so any auth code or result codes already on the payment stay as they were.
     */
    private boolean sendAuthRequest(PaymentechAuthRequest authRequest, PaymentechPayment payment) throws PaymentechFormatException, PaymentechNetworkingException {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.sendAuthRequest()");
        boolean result = true;
        // Send Auth Request to Paymentech
        PaymentechAuthResponse authResponse = paymentechNet.authorize(authRequest);
        // Update the Payment Object when authorized
        if (authResponse.getResponseReasonCode().equals("100")) {
            payment.setAuthResponseReason(authResponse.getResponseReasonCode());
            payment.setAuthResponseDate(authResponse.getResponseDate());
            payment.setAuthCode(authResponse.getAuthorizationCode());
            payment.setAVSResultCode(authResponse.getAVSResponseCode());
            payment.setCVV2ResultCode(authResponse.getSecurityValueResponse());
            payment.setCAVVResultCode(authResponse.getCAVVResponseCode());
        }
        else {
            // Not approved
            payment.setAuthResponseReason(authResponse.getResponseReasonCode());
            payment.setAuthResponseDate(authResponse.getResponseDate());
            result = false;
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.sendAuthRequest()");
        return result;
    }

    /**
     * Reports the outcome as a return code rather than throwing: 0 when approved, 1041 when
     * declined, 30010 on a PaymentechFormatException, or the code carried by a networking failure.
     * An ETillAbortOperation from buildAuthRequest, such as 2/603 when the payment system is
     * missing, is not caught and reaches the caller.
     */
    public short authorizePayment(PaymentechPayment payment) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.authorizePayment()");
        short result = 0;
        try {
            //                    General
            Payment frameworkPayment = payment.getFrameworkPayment();
            // Card, address and currency data come from the cassette order, while the amount comes
            // from the framework payment.
            Order frameworkOrder = frameworkPayment.getOrder();
            PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();
            // Build auth request
            PaymentechAuthRequest authRequest = buildAuthRequest(frameworkOrder, cassetteOrder, payment, new Long(frameworkPayment.getAmount()));
            // Send auth request
            boolean success = sendAuthRequest(authRequest, payment);
            if (!success) {
                result = 1041;
            }
        } catch (PaymentechFormatException formatException) {
            result = 30010;
        } catch (PaymentechNetworkingException networkException) {
            // The networking exception supplies its own secondary code, so the link layer chooses
            // what is returned.
            result = networkException.getSecondaryReturnCode();
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.authorizePayment()");
        return result;
    }

    /**
     * Needs a PaymentechPaymentSystem for this merchant whose objectValid() is true, because it
     * holds the presenter and submitter credentials. If it is missing or invalid, the method
     * aborts with 2/603.
     */
    private PaymentechAuthRequest buildAuthRequest(Order frameworkOrder, PaymentechOrder cassetteOrder, PaymentechPayment cassettePayment, Long trxAmount) throws PaymentechFormatException, ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.buildAuthRequest()");
        PaymentechAuthRequest authRequest = null;
        //Obtain paymentech presenter and submitter ID's
        PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem
                .obtainObject(merchantNumber);
        if (paymentSystem != null && paymentSystem.objectValid()) {
            PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
                    paymentSystem.getPresenterID(), paymentSystem
                    .getPresenterPassword(), paymentSystem.getSubmitterID(),
                    paymentSystem.getSubmitterPassword());
            //Get Brand name from Credit Card Util method
            String panBrand = CreditCardUtil.
                    getPaymentechBrandName(cassetteOrder.getPAN());
            //Obtain Card Security Presence Code
            Integer cardSecurity = cassetteOrder.getCardSecurityPresence();
            // A null card security presence stays null; otherwise the number is passed as text, so
            // 1 becomes "1".
            String cardSecurityPresence = null;
            if (cardSecurity != null)
                cardSecurityPresence = cardSecurity.toString();
            // The fixed "A" here differs from the "D" and "R" used for batch payments and credits.
            // The brand name is derived from the PAN by CreditCardUtil, and every other field is
            // copied from the cassette order as it stands.
            PaymentechAuthTransaction authTrx =
                    new PaymentechAuthTransaction(cassettePayment.
                    getMerchantOrderNumber(),
                    cassetteOrder.getTransactionType().toString(), "A",
                    cassetteOrder.getPAN(),
                    cassetteOrder.getPaymentechExpiry(),
                    panBrand, cassetteOrder.getCardHolderName(),
                    cassetteOrder.getAVSStreetAddress(),
                    cassetteOrder.getAVSStreetAddress2(),
                    cassetteOrder.getAVSCity(),
                    cassetteOrder.getAVSStateProvince(),
                    cassetteOrder.getAVSPostalCode(),
                    cassetteOrder.getAVSCountryCode(),
                    cassetteOrder.getAVSPhoneType(),
                    cassetteOrder.getAVSPhoneNumber(),
                    cassetteOrder.getCardVerifyCode(),
                    cardSecurityPresence,
                    trxAmount,
                    cassetteOrder.getCurrencyCode().toString(),
                    cassetteOrder.getDivisionNumber(),
                    cassetteOrder.getCAVV(),
                    cassetteOrder.getXID());
            // doingLoopback() is read each time a request is built, so a change to that cassette
            // setting affects the next authorization.
            authRequest = new PaymentechAuthRequest(PaymentechCassette.doingLoopback(), null, merchantAccount, authTrx);
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "PaymentechAccount.buildAuthRequest()");
            return authRequest;
        }
        else
            throw new ETillAbortOperation((short) 2, (short) 603);

    }

    // Method used to send a batch settlement to Paymentech
    public short settleBatch(APIRequest request, PaymentechBatch cassetteBatch) throws ETillAbortOperation {
        // Builds the settlement request from the batch's payments and credits and sends it through
        // the shared link. It returns 0 on success, 30010 on a format error, or the networking
        // exception's code; an abort from buildBatchRequest reaches the caller.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.settleBatch()");
        short result = 0;
        try {
            // Build the batch request
            PaymentechBatchRequest batchRequest = buildBatchRequest(cassetteBatch);
            // Process the request
            paymentechNet.settle(batchRequest);
        }
        catch(PaymentechFormatException formatException) {
            result = 30010;
        } catch (PaymentechNetworkingException networkException) {
            result = networkException.getSecondaryReturnCode();
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.settleBatch()");
        return result;
    }

    // Method which builds the batch request which is sent to Paymentech
    private PaymentechBatchRequest buildBatchRequest(PaymentechBatch cassetteBatch) throws PaymentechFormatException, ETillAbortOperation {
        // Uses the same credential lookup and 2/603 abort as buildAuthRequest. Payments fill the
        // array first and then credits, both through the shared trxIndex: a batch with two
        // payments and one credit fills slots 0 and 1 with "D" entries and slot 2 with an "R"
        // entry.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.buildBatchRequest()");
        PaymentechBatchRequest batchRequest = null;
        //Obtain paymentech presenter and submitter ID's
        PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem
                .obtainObject(merchantNumber);
        if (paymentSystem != null && paymentSystem.objectValid()) {
            // Create the merchant account
            PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
                    paymentSystem.getPresenterID().toString(),
                    paymentSystem.getPresenterPassword(),
                    paymentSystem.getSubmitterID().toString(),
                    paymentSystem.getSubmitterPassword());
            // get the number of items we need to process.
            int numTrxs = cassetteBatch.numberOfItems();
            int trxIndex = 0;
            // The array is sized by numberOfItems(), so that count must cover every payment and
            // credit placed in it below.
            PaymentechBatchTransaction[] batchTrxs = new PaymentechBatchTransaction[numTrxs];
            Vector payments = cassetteBatch.getBatchPayments();
            for (int i = 0; i < payments.size(); i++) {
                PaymentechPayment cassettePayment = (PaymentechPayment) payments
                        .elementAt(i);
                Payment frameworkPayment = cassettePayment.getFrameworkPayment();
                PaymentechOrder cassetteOrder =
                        (PaymentechOrder) frameworkPayment.getOrder().getCassetteOrder();
                // Payment entries carry the deposit amount, not the amount used for authorization,
                // plus the auth date, reason, auth code and AVS result that sendAuthRequest
                // stored.
                PaymentechBatchTransaction batchTrx =
                        new PaymentechBatchTransaction(cassettePayment.
                        getMerchantOrderNumber(), "D", cassetteOrder.
                        getTransactionType().toString(), new Long(frameworkPayment.
                        getDepositAmount()),
                        cassettePayment.getAuthResponseDate(),
                        cassetteOrder.getPAN(),
                        cassetteOrder.getPaymentechExpiry(),
                        CreditCardUtil.getPaymentechBrandName(cassetteOrder.
                        getPAN()), cassettePayment.
                        getAuthResponseReason().toString(),
                        cassettePayment.getAuthCode(),
                        cassettePayment.getAVSResultCode(),
                        cassetteOrder.getCurrencyCode().toString(),
                        cassetteOrder.getDivisionNumber(),
                        cassetteOrder.getAVSPostalCode(),
                        cassetteOrder.getAVSCountryCode(),
                        cassetteOrder.getCAVV(),
                        cassetteOrder.getXID());
                batchTrxs[trxIndex] = batchTrx;
                trxIndex++;
            }
            Vector credits = cassetteBatch.getBatchCredits();
            for (int i = 0; i < credits.size(); i++) {
                PaymentechCredit cassetteCredit = (PaymentechCredit) credits
                        .elementAt(i);
                Credit frameworkCredit = cassetteCredit.getFrameworkCredit();
                PaymentechOrder cassetteOrder =
                        (PaymentechOrder) frameworkCredit.getOrder().
                        getCassetteOrder();
                // Credit entries use the credit amount and pass null for the auth date, reason,
                // auth code and AVS result, since credits carry no authorization data here.
                PaymentechBatchTransaction batchTrx = new PaymentechBatchTransaction(
                        cassetteCredit.getMerchantOrderNumber(), "R",
                        cassetteOrder.getTransactionType().toString(),
                        new Long(frameworkCredit.getAmount()), null,
                        cassetteOrder.getPAN(),
                        cassetteOrder.getPaymentechExpiry(),
                        CreditCardUtil.getPaymentechBrandName(cassetteOrder.
                        getPAN()), null, null, null,
                        cassetteOrder.getCurrencyCode().toString(),
                        cassetteOrder.getDivisionNumber(),
                        cassetteOrder.getAVSPostalCode(),
                        cassetteOrder.getAVSCountryCode(),
                        cassetteOrder.getCAVV(),
                        cassetteOrder.getXID());
                batchTrxs[trxIndex] = batchTrx;
                trxIndex++;
            }
            // Create the batch request object.
            batchRequest = new PaymentechBatchRequest(cassetteBatch.
                    getCreationDate(), cassetteBatch.getBatchAmountTotal(),
                    cassetteBatch.totalPaymentAmount(), cassetteBatch.
                    totalCreditAmount(), merchantAccount, batchTrxs);
            // The totals passed to the request just built are read from the batch itself, not
            // summed from the entries in the array.
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "PaymentechAccount.buildBatchRequest()");
            return batchRequest;
        }
        else
            throw new ETillAbortOperation((short) 2, (short) 603);

    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Method:    buildRFRRequest
    //
    //  Description: build up the RFR request that will be sent to Paymentech
    //
    //  Input:     batchDate
    //
    //  Output:    PaymentechRFRRequest object
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    public PaymentechRFRRequest buildRFRRequest(String batchDate)
            throws ETillAbortOperation, PaymentechFormatException {
        // Builds an RFR request for the given batch date, using the same credential lookup and
        // 2/603 abort as the other builders. It passes PaymentechCassette.inTestMode() where the
        // authorization request passes doingLoopback().
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.buildRFRRequest()");
        PaymentechRFRRequest rfrRequest = null;

        //        Obtain paymentech presenter and submitter ID's
        PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem.obtainObject(merchantNumber);
        if (paymentSystem != null && paymentSystem.objectValid()) {
            // Create the merchant account
            PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
                    paymentSystem.getPresenterID().toString(),
                    paymentSystem.getPresenterPassword(),
                    paymentSystem.getSubmitterID().toString(),
                    paymentSystem.getSubmitterPassword());
            rfrRequest = new PaymentechRFRRequest(PaymentechCassette.inTestMode(), null, batchDate, merchantAccount);
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "PaymentechAccount.buildRFRRequest()");
            return rfrRequest;
        }
        else
            throw new ETillAbortOperation((short) 2, (short) 603);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Method:    sendRFRRequest
    //
    //  Description: send the RFR request to Paymentech
    //
    //  Input:     PaymentechRFRRequest object
    //
    //  Output:    PaymentechRFRResponse object
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    public PaymentechRFRResponse sendRFRRequest(PaymentechRFRRequest rfrRequest) throws PaymentechFormatException, PaymentechNetworkingException {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechAccount.sendRFRRequest()");
        PaymentechRFRResponse rfrResponse = null;
        //  Now send this off to Paymentech
        rfrResponse = paymentechNet.issueRFR(rfrRequest);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechAccount.sendRFRRequest()");
        return rfrResponse;
    }

}
