/*
 * Keeps each merchant's VisaNet accounts in a static table keyed by merchant and account number,
 * builds authorization and batch settlement requests from the account, its payment system and its
 * orders, and stores the host's answers on payments and batches. resurrectAccounts loads the rows
 * from the VisaNetAccount table at startup, and initializeAccounts sets the two networks. Until
 * that call getVirtualNet returns null, and every send then returns 30001. Admin requests create,
 * modify and delete accounts by queuing them on the thread's commit point, whose createRecord,
 * updateRecord and deleteRecord write the row. The extra fields are written to a separate
 * serialized binary field named by persistentFieldsKey.
 */
package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.ETillCassetteException;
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
import com.ibm.etill.visanetcassette.link.VirtualNet;
import com.ibm.etill.visanetcassette.link.VisaNetNetworkingException;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A merchant's VisaNet account: the terminal identity at the acquirer (BIN, agent,
 * store, terminal), the network it uses (VITAL or FHMS) and the batch sequence.
 * It builds the VisaNet requests of payments and batches and sends them through
 * the network's VirtualNet. Kept in memory and in the VisaNetAccount table.
 */
public final class VisaNetAccount implements VisaNetConstants, VisaNetReturnCodes, Archivable {

    /**
     * Every live account, keyed by AdminObjectKey(merchantNumber, accountNumber); filled by
     * initializeAccount and emptied of an account only by deleteAccount.
     */
    private static Hashtable accountCollection = new Hashtable();
    /**
     * The VITAL and FHMS networks, shared by all accounts and null until initializeAccounts sets
     * them.
     */
    private static VirtualNet vitalNet = null;
    private static VirtualNet fhmsNet = null;
    /**
     * Static, so selectBatch is serialized across all accounts, not just per account.
     */
    private static Object selectBatchLock = new Object();

    private String merchantNumber;
    private String accountNumber;
    private String acquirerBin;
    private String agentBankNum;
    private String agentChainNum;
    private String storeNum;
    private String terminalNum;
    /**
     * The last sequence number handed out; 0 means none has been used yet, so the first call to
     * getNextBatchSequenceNum returns 1.
     */
    private Integer batchSequenceNum = new Integer(0);
    /**
     * Extra fields without their own column; they are saved as one serialized Hashtable in the
     * binary field named by persistentFieldsKey.
     */
    private Hashtable persistentFields = new Hashtable();   // $COMMUNICATIONHOST, $FHMSMERCHANTID
    /**
     * Null until writeFields first assigns a unique key, or until it is read from the vAccPFds
     * column.
     */
    private String persistentFieldsKey = null;
    public AccountAdmin frameworkAccount;

    /**
     * Builds an account from the current row of a query; persistentFields stays empty here and is
     * filled later by resurrectAccounts.
     */
    private VisaNetAccount(ResultSet rs) throws SQLException, ETillAbortOperation {
        merchantNumber = ETillArchive.readString(rs, "MerchantNumber");
        accountNumber = ETillArchive.readString(rs, "AccountNumber");
        acquirerBin = ETillArchive.readString(rs, "AcquirerBin");
        agentBankNum = ETillArchive.readString(rs, "AgentBankNum");
        agentChainNum = ETillArchive.readString(rs, "AgentChainNum");
        storeNum = ETillArchive.readString(rs, "StoreNum");
        terminalNum = ETillArchive.readString(rs, "TerminalNum");
        batchSequenceNum = ETillArchive.readInteger(rs, "BatchSequenceNum");
        // A row with a null BatchSequenceNum starts the sequence from 0, as a new account does.
        if (batchSequenceNum == null)
            batchSequenceNum = new Integer(0);
        persistentFieldsKey = ETillArchive.readString(rs, "vAccPFds");
        initializeAccount();
    }

    /**
     * Creates an account from an admin create request; validateCreateRequest is expected to run
     * first, since initializeAccount silently replaces any account already stored under the same
     * key.
     */
    public VisaNetAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        merchantNumber = (String) request.getValue("MERCHANTNUMBER");
        accountNumber = (String) request.getValue("ACCOUNTNUMBER");
        setValues(request.getProtocolData());
        initializeAccount();
        // Only queued here; the row itself is written when the commit point commits.
        Supervisor.getThreadCommitPoint().addToCreateList(this);
        response.setReturnCodes((short) 0, (short) 0);
    }

    /**
     * Must run after merchantNumber and accountNumber are set, because both the framework lookup
     * and the table key use them.
     */
    private void initializeAccount() {
        frameworkAccount = Admin.getAccountAdminObject("VisaNet", merchantNumber, accountNumber);
        accountCollection.put(new AdminObjectKey(merchantNumber, accountNumber), this);
    }

    // Takes the keywords present; an absent keyword keeps its value.
    private void setValues(ParameterTable p) {
        // A request with no protocol data leaves every field as it is.
        if (p == null)
            return;
        if (p.get("$ACQUIRERBIN") != null)      acquirerBin = (String) p.get("$ACQUIRERBIN");
        if (p.get("$AGENTBANKNUMBER") != null)  agentBankNum = (String) p.get("$AGENTBANKNUMBER");
        if (p.get("$AGENTCHAINNUMBER") != null) agentChainNum = (String) p.get("$AGENTCHAINNUMBER");
        // Both spellings are accepted; if a request carries both, this one is applied last and
        // wins.
        if (p.get("$AGENTCHAINNUM") != null)    agentChainNum = (String) p.get("$AGENTCHAINNUM");
        if (p.get("$STORENUMBER") != null)      storeNum = (String) p.get("$STORENUMBER");
        if (p.get("$TERMINALNUMBER") != null)   terminalNum = (String) p.get("$TERMINALNUMBER");
        // Upper-cased so that getVirtualNet's exact match on "FHMS" also picks up a host given as
        // "fhms".
        if (p.get("$COMMUNICATIONHOST") != null)
            persistentFields.put("$COMMUNICATIONHOST", ((String) p.get("$COMMUNICATIONHOST")).toUpperCase());
        if (p.get("$FHMSMERCHANTID") != null)
            persistentFields.put("$FHMSMERCHANTID", p.get("$FHMSMERCHANTID"));
    }

    // ---- the accounts of the cassette ----

    public static void resurrectAccounts() throws ETillAbortOperation {
        // Loads every stored account; each constructor call also registers the account in
        // accountCollection.
        String sql = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetAccount";
        try {
            ETillArchive database = new ETillArchive();
            Vector accounts = new Vector();
            try {
                ResultSet rs = database.beginQuery(sql);
                while (rs.next())
                    accounts.addElement(new VisaNetAccount(rs));
            } finally {
                // endQuery runs even when a row fails to load, so the query is always closed.
                database.endQuery();
            }
            // The stored fields are read once the query is closed.
            for (int i = 0; i < accounts.size(); i++) {
                VisaNetAccount account = (VisaNetAccount) accounts.elementAt(i);
                if (account.persistentFieldsKey != null) {
                    byte[] bytes = ETillArchive.readBinaryField(account.persistentFieldsKey);
                    // If no bytes are stored, or they deserialize to null, the account keeps its
                    // empty table and getCommunicationHost falls back to VITAL.
                    Hashtable fields = (bytes == null) ? null : (Hashtable) ETillArchive.readSerializedObject(bytes);
                    if (fields != null)
                        account.persistentFields = fields;
                }
            }
        } catch (SQLException e) {
            // Any SQL failure, whether in the query or in reading a binary field, is logged and
            // turned into an abort, so no partial load is reported as success.
            ErrorLog.logError("VisaNet", "2000", e, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 21000);
        }
    }

    /** Logs the accounts whose network has no connection settings. */
    public static boolean verifyAccounts() {
        // Returns false if any account lacks an acquirer BIN or a terminal number. The loop does
        // not stop at the first failure, so every account is still traced.
        boolean ok = true;
        for (Enumeration e = accountCollection.elements(); e.hasMoreElements();) {
            VisaNetAccount account = (VisaNetAccount) e.nextElement();
            // A null VirtualNet means initializeAccounts gave no network for this account's host.
            if (Trace.isAnyoneTracing() && account.getVirtualNet() == null)
                Trace.traceDebug("VisaNet", "No " + account.getCommunicationHost()
                                 + " connection is configured for account " + account.accountNumber);
            ok = ok && account.acquirerBin != null && account.terminalNum != null;
        }
        return ok;
    }

    /**
     * Must be called before any authorization or settlement; until then getVirtualNet returns null
     * and sends return 30001.
     */
    public static void initializeAccounts(VirtualNet vital, VirtualNet fhms) {
        vitalNet = vital;
        fhmsNet = fhms;
    }

    public static VisaNetAccount retrieveAccount(String merchantNumber, String accountNumber) {
        // A null key part returns null rather than building a key that cannot match.
        if (merchantNumber == null || accountNumber == null)
            return null;
        return (VisaNetAccount) accountCollection.get(new AdminObjectKey(merchantNumber, accountNumber));
    }

    public static void validateCreateRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // Rejects a create for a merchant and account pair that is already in memory.
        if (retrieveAccount((String) request.getValue("MERCHANTNUMBER"), (String) request.getValue("ACCOUNTNUMBER")) != null)
            throw new ETillAbortOperation((short) 8, (short) 203);
        validateCommunicationHost(request.getProtocolData());
        response.setReturnCodes((short) 0, (short) 0);
    }

    public static void validateModifyRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        validateCommunicationHost(request.getProtocolData());
        response.setReturnCodes((short) 0, (short) 0);
    }

    // The communication host is VITAL or FHMS.
    private static void validateCommunicationHost(ParameterTable p) throws ETillAbortOperation {
        String host = (p == null) ? null : (String) p.get("$COMMUNICATIONHOST");
        if (host != null && !host.equalsIgnoreCase("VITAL") && !host.equalsIgnoreCase("FHMS"))
            throw new ETillAbortOperation((short) 7, (short) 10034);
    }

    // ---- administration ----

    public void modifyAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // Only keywords present in the request change; the new values are written at commit
        // through updateRecord.
        setValues(request.getProtocolData());
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        response.setReturnCodes((short) 0, (short) 0);
    }

    public void deleteAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        // Pending operations are queued for deletion and their work items dropped before the
        // account leaves the table.
        removePendingOperations(true);
        accountCollection.remove(new AdminObjectKey(merchantNumber, accountNumber));
        Supervisor.getThreadCommitPoint().addToDeleteList(this);
        response.setReturnCodes((short) 0, (short) 0);
    }

    /**
     * Reloads the account's pending operation records from the database; stopAccount drops only
     * their work items and leaves the records stored.
     */
    public void startAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        VisaNetPendingOperation.retrieveRecordsForAccount(merchantNumber, accountNumber);
        response.setReturnCodes((short) 0, (short) 0);
    }

    public void stopAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        removePendingOperations(false);
        response.setReturnCodes((short) 0, (short) 0);
    }

    private void removePendingOperations(boolean delete) {
        Vector ops = VisaNetPendingOperation.retrievePendingOperations(merchantNumber, accountNumber);
        for (int i = 0; ops != null && i < ops.size(); i++) {
            VisaNetPendingOperation op = (VisaNetPendingOperation) ops.elementAt(i);
            if (delete)
                Supervisor.getThreadCommitPoint().addToDeleteList(op);
            op.removePendingWorkItem();
        }
    }

    // ---- batches ----

    /** The open batch of the account that takes new transactions; a new one if there is none. */
    public Batch selectBatch(Order frameworkOrder) throws ETillAbortOperation {
        // Scans for a batch in state 1 whose close has not been requested, and creates a batch
        // only when none qualifies. The commit runs inside the lock, so the new batch is committed
        // before another thread can enter.
        synchronized (selectBatchLock) {
            Enumeration e = frameworkAccount.batchesForAccount().elements();
            while (e.hasMoreElements()) {
                Batch batch = (Batch) e.nextElement();
                if (batch.getCurrentState() == 1 && !((VisaNetBatch) batch.getCassetteBatch()).closeRequested())
                    return batch;
            }
            Batch batch = Supervisor.createBatch(merchantNumber, accountNumber, "VisaNet");
            batch.setCurrentState(1);
            Supervisor.getThreadCommitPoint().addToCreateList(batch);
            Supervisor.getThreadCommitPoint().commit();
            return batch;
        }
    }

    /** The batch a payment or credit was put in. */
    public Batch retrieveBatch(Transaction frameworkTransaction) throws ETillAbortOperation {
        // A payment or credit that was never put in a batch has no number and fails here instead
        // of at the Supervisor lookup.
        String batchNumber = frameworkTransaction.getBatchNumber();
        if (batchNumber == null)
            throw new ETillCassetteException("VisaNetAccount: transaction " + frameworkTransaction.getTransactionNumber()
                                             + " of order " + frameworkTransaction.getOrderNumber() + " is in no batch");
        return Supervisor.retrieveBatch(merchantNumber, batchNumber);
    }

    /** Next batch sequence number, 1 to 999. */
    public synchronized int getNextBatchSequenceNum() {
        // Wraps from 999 back to 1: 0 gives 1, 998 gives 999, and 999 gives (999 % 999) + 1 = 1,
        // so 0 is never returned.
        int next = (batchSequenceNum.intValue() % 999) + 1;
        batchSequenceNum = new Integer(next);
        // The new value is saved at commit through updateRecord.
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        return next;
    }

    // ---- talking to VisaNet ----

    public String getCommunicationHost() {
        String host = (String) persistentFields.get("$COMMUNICATIONHOST");
        // Defaults to VITAL when the account never set a host.
        return (host == null) ? "VITAL" : host;
    }

    private VirtualNet getVirtualNet() {
        // Any host other than exactly "FHMS" uses the VITAL network.
        return "FHMS".equals(getCommunicationHost()) ? fhmsNet : vitalNet;
    }

    private VisaNetPaymentSystem getPaymentSystem() throws ETillAbortOperation {
        // Each request needs the merchant's payment system for its merchant data; without one the
        // operation aborts.
        VisaNetPaymentSystem paySys = VisaNetPaymentSystem.obtainObject(merchantNumber);
        if (paySys == null)
            throw new ETillAbortOperation((short) 2, (short) 603);
        return paySys;
    }

    // The $TEST.* parameters of a request; null outside test mode.
    private static Hashtable testParameters(APIRequest request) {
        // Test fields are sent only in test or loopback mode; otherwise the request builders pass
        // null.
        if (!VisaNetCassette.inTestMode() && !VisaNetCassette.doingLoopback())
            return null;
        Hashtable test = new Hashtable();
        // With no request or no protocol data, test mode still returns an empty table, not null.
        ParameterTable p = (request == null) ? null : request.getProtocolData();
        if (p != null) {
            for (Enumeration e = p.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (key.startsWith("$TEST.") && p.get(key) != null)
                    test.put(key, p.get(key).toString());
            }
        }
        return test;
    }

    /**
     * Null values are left out, so a missing field is absent from the request instead of being
     * sent as the text "null".
     */
    private static void put(Hashtable t, String key, Object value) {
        if (value != null)
            t.put(key, value.toString());
    }

    private VisaNetAuthRequest buildAuthRequest(APIRequest request, VisaNetPayment payment, String transactionCode,
                                                int amount, int originalAmount) throws ETillAbortOperation {
        VisaNetPaymentSystem paySys = getPaymentSystem();
        VisaNetOrder order = (VisaNetOrder) payment.getFrameworkPayment().getOrder().getCassetteOrder();
        Hashtable f = new Hashtable();
        put(f, "ACQUIRERBIN", acquirerBin);
        // FHMS accounts send their own FHMS merchant ID, and all others send the payment system's
        // VITAL merchant number.
        put(f, "MERCHANTNUMBER", "FHMS".equals(getCommunicationHost())
                                 ? persistentFields.get("$FHMSMERCHANTID") : paySys.getVitalMerchNum());
        put(f, "STORE", storeNum);
        put(f, "TERMINAL", terminalNum);
        put(f, "MCC", paySys.getMerchantCatCode());
        put(f, "COUNTRY", paySys.getCountryCode());
        put(f, "CITY", paySys.getCityCode());
        put(f, "TIMEZONE", paySys.getTimeZoneDiff());
        put(f, "TRANSACTIONCODE", transactionCode);
        put(f, "PAN", order.getPAN());
        put(f, "EXPIRY", order.getVisaNetExpiry());
        put(f, "AMOUNT", new Integer(amount));
        put(f, "ORIGINALAMOUNT", new Integer(originalAmount));
        put(f, "AVSSTREET", order.getAVSStreet());
        put(f, "AVSPOSTALCODE", order.getAVSPostalCode());
        put(f, "CVV2", order.getCVV2());
        put(f, "CAVV", order.getCAVV());
        put(f, "XID", order.getXID());
        put(f, "UCAF", order.getUCAF());
        put(f, "TRANSACTIONTYPE", order.getTRANSACTIONTYPE());
        put(f, "PURCHASEORDER", order.getPurchOrderNum());
        // The order's card and verification data come from the cassette order of the payment's
        // framework order.
        return new VisaNetAuthRequest(f, testParameters(request));
    }

    // Sends an auth request; 0 approved, 1041 declined. An authorization's answer is stored on the payment.
    private short sendAuth(VisaNetAuthRequest authRequest, VisaNetPayment payment, boolean retry, boolean store) {
        // Returns 30001 without sending anything when no network is set for this account's host.
        VirtualNet net = getVirtualNet();
        if (net == null)
            return 30001;
        try {
            VisaNetAuthResponse r = net.authorize(authRequest, retry);
            // Reversals only report approval and leave the payment's stored authorization
            // untouched.
            if (!store)
                return r.isApproved() ? (short) 0 : (short) 1041;
            // The response code, text and sequence number are kept even on a decline; the approval
            // fields below are stored only when the host approves.
            payment.setAuthResponseCode(r.getResponseCode());
            payment.setAuthResponseText(r.getResponseText());
            payment.setTrxSequenceNum(r.getTransactionSequenceNumber());
            if (!r.isApproved())
                return 1041;
            payment.setApprovalCode(r.getApprovalCode());
            payment.setAuthSourceCode(r.getAuthSourceCode());
            payment.setReturnedACI(r.getReturnedACI());
            payment.setLocalTrxDate(r.getLocalTransDate());
            payment.setLocalTrxTime(r.getLocalTransTime());
            payment.setAVSResultCode(r.getAVSResultCode());
            payment.setRetrievalRefNum(r.getRetrievalRefNum());
            payment.setTransactionID(r.getTransactionID());
            payment.setValidationCode(r.getValidationCode());
            payment.setCVV2ResultCode(r.getCVV2ResultCode());
            payment.setCAVVResultCode(r.getCAVVResultCode());
            return 0;
        } catch (VisaNetNetworkingException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("VisaNet", "VisaNetAccount: authorization failed, SRC = " + e.getSecondaryReturnCode());
            // The network's secondary return code is passed back as the result, which is how the
            // 30xxx codes reach the caller.
            return e.getSecondaryReturnCode();
        }
    }

    /** Authorizes the payment's amount. @return 0, 1041 (declined) or a 30xxx network code. */
    public short authorizePayment(APIRequest request, VisaNetPayment payment, boolean retry) throws ETillAbortOperation {
        int amount = payment.getFrameworkPayment().getAmount();
        // An authorization sends the payment amount as both the amount and the original amount.
        return sendAuth(buildAuthRequest(request, payment, "54", amount, amount), payment, retry, true);
    }

    /** Reverses an authorization down to newAmount (0 = all). @return 0, 1041 or a 30xxx code. */
    public short voidPayment(APIRequest request, VisaNetPayment payment, int amount, int newAmount, boolean retry)
        throws ETillAbortOperation {
        // The amount left after the reversal goes in the amount field and the earlier authorized
        // amount in the original amount field; for example, reversing 1000 down to 400 sends 400
        // and 1000.
        return sendAuth(buildAuthRequest(request, payment, "RV", newAmount, amount), payment, retry, false);
    }

    /** Gives back the whole authorization of an expired approval. */
    public short expireApproval(APIRequest request, VisaNetPayment payment, boolean retry) throws ETillAbortOperation {
        // Passing 0 as the new amount reverses the full payment amount.
        return voidPayment(request, payment, payment.getFrameworkPayment().getAmount(), 0, retry);
    }

    /**
     * Settles the batch and stores the host's answer on it.
     * @return 0 (good batch), 22013 (duplicate batch), 1021 (rejected) or a 30xxx network code.
     */
    public short settleBatch(BatchCloseRequest request, VisaNetBatch batch) throws ETillAbortOperation {
        // Returns 30001 without building the request when no network is set for this host.
        VirtualNet net = getVirtualNet();
        if (net == null)
            return 30001;
        VisaNetBatchRequest batchRequest = buildBatchRequest(request, batch);
        try {
            // A batch that already holds a response code from an earlier attempt is sent with the
            // retry flag set.
            VisaNetBatchResponse r = net.settle(batchRequest, batch.getBatchRspCode() != null);
            // The host's answer and any error details are stored on the batch before the result is
            // chosen, so a rejected batch keeps its error record details.
            batch.setBatchRspCode(r.getResponseCode());
            batch.setBatchRspText(r.getResponseText());
            batch.setBatchErrorType(r.getErrorType());
            batch.setErrorRecordNum(r.getErrorRecordNum());
            batch.setErrorRecordType(r.getErrorRecordType());
            batch.setErrorFieldNum(r.getErrorFieldNum());
            batch.setErrorData(r.getErrorData());
            if (r.isGoodBatch())
                return 0;
            return r.isDuplicateBatch() ? (short) 22013 : (short) 1021;
        } catch (VisaNetNetworkingException e) {
            return e.getSecondaryReturnCode();
        }
    }

    /**
     * The header comes from the account and payment system, followed by one detail table for each
     * payment and then one for each credit, in batch order.
     */
    private VisaNetBatchRequest buildBatchRequest(BatchCloseRequest request, VisaNetBatch batch) throws ETillAbortOperation {
        VisaNetPaymentSystem paySys = getPaymentSystem();
        Hashtable h = new Hashtable();
        put(h, "ACQUIRERBIN", acquirerBin);
        put(h, "AGENTBANK", agentBankNum);
        put(h, "AGENTCHAIN", agentChainNum);
        put(h, "MERCHANTNUMBER", "FHMS".equals(getCommunicationHost())
                                 ? persistentFields.get("$FHMSMERCHANTID") : paySys.getVitalMerchNum());
        put(h, "STORE", storeNum);
        put(h, "TERMINAL", terminalNum);
        put(h, "BATCHDATE", batch.getBatchTransDate());
        put(h, "BATCHNUMBER", batch.getVitalBatchNumber());
        put(h, "COUNTRY", paySys.getCountryCode());
        put(h, "CITY", paySys.getCityCode());
        put(h, "MCC", paySys.getMerchantCatCode());
        put(h, "MERCHANTNAME", paySys.getVitalMerchName());
        put(h, "LOCATION", paySys.getMerchantLocation());
        put(h, "STATE", paySys.getMerchantState());
        put(h, "TIMEZONE", paySys.getTimeZoneDiff());
        put(h, "VNUMBER", paySys.getVNumber());

        Vector details = new Vector();
        Vector payments = batch.getBatchPayments();
        for (int i = 0; i < payments.size(); i++) {
            VisaNetPayment p = (VisaNetPayment) payments.elementAt(i);
            Payment fw = p.getFrameworkPayment();
            Hashtable d = new Hashtable();
            put(d, "TRANSACTIONCODE", "54");
            put(d, "PAN", ((VisaNetOrder) fw.getOrder().getCassetteOrder()).getPAN());
            // A payment detail carries the deposited amount as AMOUNT and the authorized amount as
            // AUTHAMOUNT, which can differ.
            put(d, "AMOUNT", new Integer(fw.getDepositAmount()));
            put(d, "AUTHAMOUNT", new Integer(fw.getAmount()));
            put(d, "APPROVALCODE", p.getApprovalCode());
            put(d, "AUTHSOURCE", p.getAuthSourceCode());
            put(d, "ACI", p.getReturnedACI());
            put(d, "TSN", p.getTrxSequenceNum());
            put(d, "LOCALDATE", p.getLocalTrxDate());
            put(d, "LOCALTIME", p.getLocalTrxTime());
            put(d, "TRANSACTIONID", p.getTransactionID());
            put(d, "VALIDATIONCODE", p.getValidationCode());
            put(d, "AVS", p.getAVSResultCode());
            put(d, "RETRIEVALREF", p.getRetrievalRefNum());
            details.addElement(d);
        }
        Vector credits = batch.getBatchCredits();
        for (int i = 0; i < credits.size(); i++) {
            Credit fw = ((VisaNetCredit) credits.elementAt(i)).getFrameworkCredit();
            Hashtable d = new Hashtable();
            // Credit details carry only the code, the card number and the amount.
            put(d, "TRANSACTIONCODE", "CR");
            put(d, "PAN", ((VisaNetOrder) fw.getOrder().getCassetteOrder()).getPAN());
            put(d, "AMOUNT", new Integer(fw.getAmount()));
            details.addElement(d);
        }
        return new VisaNetBatchRequest(h, details, testParameters(request));
    }

    public String getMerchantNumber() { return merchantNumber; }
    public String getAccountNumber()  { return accountNumber; }

    public String toString() {
        return "Merchant         = " + merchantNumber + "\n"
             + "Account          = " + accountNumber + "\n"
             + "AcquirerBin      = " + acquirerBin + "\n"
             + "AgentBankNum     = " + agentBankNum + "\n"
             + "AgentChainNum    = " + agentChainNum + "\n"
             + "StoreNum         = " + storeNum + "\n"
             + "TerminalNum      = " + terminalNum + "\n"
             + "BatchSequenceNum = " + batchSequenceNum + "\n"
             + "CommunicationHost= " + getCommunicationHost() + "\n";
    }

    // ---- database ----

    private void writeFields(Connection conn, PreparedStatement pstmt, int index) throws SQLException, ETillAbortOperation {
        // The binary field key is created on first write and then kept for the life of the
        // account.
        if (persistentFieldsKey == null)
            persistentFieldsKey = Supervisor.getUniqueKey();
        ETillArchive.addString(persistentFieldsKey, pstmt, index);
    }

    /**
     * Inserts the row and then the serialized persistentFields under the key that writeFields
     * bound. Any SQL failure is logged and aborts the commit.
     */
    public void createRecord(Connection conn) throws ETillAbortOperation {
        String sql = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetAccount (MerchantNumber, "
                     + "AccountNumber, AcquirerBin, AgentBankNum, AgentChainNum, StoreNum, TerminalNum, "
                     + "BatchSequenceNum, vAccPFds) VALUES (?,?,?,?,?,?,?,?,?)";
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            int index = 1;
            ETillArchive.addString(merchantNumber, pstmt, index++);
            ETillArchive.addString(accountNumber, pstmt, index++);
            ETillArchive.addString(acquirerBin, pstmt, index++);
            ETillArchive.addString(agentBankNum, pstmt, index++);
            ETillArchive.addString(agentChainNum, pstmt, index++);
            ETillArchive.addString(storeNum, pstmt, index++);
            ETillArchive.addString(terminalNum, pstmt, index++);
            ETillArchive.addInteger(batchSequenceNum, pstmt, index++);
            // Binds the ninth parameter and sets persistentFieldsKey if needed, which must happen
            // before createBinaryField uses that key.
            writeFields(conn, pstmt, index);
            pstmt.executeUpdate();
            pstmt.close();
            ETillArchive.createBinaryField(ETillArchive.serializeObject(persistentFields), persistentFieldsKey, conn);
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "2002", e, merchantNumber, accountNumber);
            throw new ETillAbortOperation((short) 14, (short) 21001);
        }
    }

    /**
     * Rewrites every column except the key columns and replaces the stored persistentFields.
     */
    public void updateRecord(Connection conn) throws ETillAbortOperation {
        String sql = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetAccount SET AcquirerBin = ?, "
                     + "AgentBankNum = ?, AgentChainNum = ?, StoreNum = ?, TerminalNum = ?, BatchSequenceNum = ?, "
                     + "vAccPFds = ? WHERE MerchantNumber = ? AND AccountNumber = ?";
        try {
            // The old binary field is deleted and then written again under the same key after the
            // row update.
            if (persistentFieldsKey != null)
                ETillArchive.deleteBinaryField(persistentFieldsKey, conn);
            PreparedStatement pstmt = conn.prepareStatement(sql);
            int index = 1;
            ETillArchive.addString(acquirerBin, pstmt, index++);
            ETillArchive.addString(agentBankNum, pstmt, index++);
            ETillArchive.addString(agentChainNum, pstmt, index++);
            ETillArchive.addString(storeNum, pstmt, index++);
            ETillArchive.addString(terminalNum, pstmt, index++);
            ETillArchive.addInteger(batchSequenceNum, pstmt, index++);
            // index++ here moves the two key values of the WHERE clause to parameters 8 and 9.
            writeFields(conn, pstmt, index++);
            ETillArchive.addString(merchantNumber, pstmt, index++);
            ETillArchive.addString(accountNumber, pstmt, index++);
            pstmt.executeUpdate();
            pstmt.close();
            ETillArchive.createBinaryField(ETillArchive.serializeObject(persistentFields), persistentFieldsKey, conn);
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "2003", e, merchantNumber, accountNumber);
            throw new ETillAbortOperation((short) 14, (short) 21002);
        }
    }

    /**
     * Deletes the account's binary field first and then its row; the in-memory removal happens in
     * deleteAccount.
     */
    public void deleteRecord(Connection conn) throws ETillAbortOperation {
        String sql = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetAccount "
                     + "WHERE MerchantNumber = ? AND AccountNumber = ?";
        try {
            if (persistentFieldsKey != null)
                ETillArchive.deleteBinaryField(persistentFieldsKey, conn);
            PreparedStatement pstmt = conn.prepareStatement(sql);
            ETillArchive.addString(merchantNumber, pstmt, 1);
            ETillArchive.addString(accountNumber, pstmt, 2);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "2004", e, merchantNumber, accountNumber);
            throw new ETillAbortOperation((short) 14, (short) 21003);
        }
    }
}
