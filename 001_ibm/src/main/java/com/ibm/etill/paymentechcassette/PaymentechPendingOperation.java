package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.BatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class PaymentechPendingOperation
    implements PaymentechConstants , Archivable
{
    private String merchantNumber = null;
    private String accountNumber = null;
    private String orderNumber = null;
    private String transactionNumber = null;
    private String batchNumber = null;
    /**
     * Row key in PaymentechPending and the key used in both static Hashtables; init takes it from
     * Supervisor.getUniqueKey, and the database constructor copies it from the row.
     */
    private String uniqueKey = null;
    /**
     * Archive key of the serialized APIRequest; it stays null on a new operation until
     * createRecord stores the bytes, and the database constructor refuses a row where it is null.
     */
    private String remoteKey = null;
    /**
     * Changed in memory only by updateRetryInfo; addOperationToTimerQueue and
     * addRFRRequestToTimerQueue compare it with the admin attempt limits.
     */
    private short numberOfRetries = 0;
    /**
     * New operations start with condition 2, which init sets again; rows read back keep whatever
     * value the table holds.
     */
    private short lastCondition = 2;
    private Timestamp timeLastRetried = null;
    private APIRequest apiRequest = null;
    private boolean rfrOperation = false;
    /**
     * Maps unique key to operation for every record created or loaded in this JVM;
     * retrievePendingOperations searches only this map, not the database.
     */
    private static Hashtable pendingOpCollection = new Hashtable();
    /**
     * Maps unique key to the TimeableTransaction placed on the Supervisor timer queue, so the
     * entry can be found and removed later.
     */
    private static Hashtable workItems = new Hashtable();

    /**
     * Builds an order-level operation; trxNumber may be null, in which case createRecord leaves
     * the TransactionNumber column out of the INSERT.
     */
    public PaymentechPendingOperation(String merchantNumber,
        String accountNumber, String orderNumber, String trxNumber,
        APIRequest apiRequest)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                "PaymentechPendingOperation.PaymentechPendingOperation");
        // Checked before init runs, so a null order number fails before a unique key is drawn from
        // Supervisor.
        if(orderNumber == null)
            throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");
        init(merchantNumber, accountNumber, apiRequest);
        this.orderNumber = orderNumber;
        this.transactionNumber = trxNumber;
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                "PaymentechPendingOperation.PaymentechPendingOperation");
    }

    /**
     * Builds a batch-level operation; orderNumber and transactionNumber stay null, so createRecord
     * omits both columns, and isRFROperation decides which work item a reload schedules.
     */
    public PaymentechPendingOperation(String merchantNumber,
        String accountNumber, String batchNumber,
        boolean isRFROperation, APIRequest apiRequest)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech",
                "PaymentechPendingOperation.PaymentechPendingOperation");
        if(batchNumber == null)
            throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");
        init(merchantNumber, accountNumber, apiRequest);
        this.batchNumber = batchNumber;
        this.rfrOperation = isRFROperation;
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech",
                "PaymentechPendingOperation.PaymentechPendingOperation");
    }

    /**
     * Shared setup for both public constructors: rejects a null merchant number or request, then
     * resets retry count, condition, last-retry time and remote key to their starting values. The
     * account number may be null.
     */
    private void init(String merchantNumber, String accountNumber,
        APIRequest apiRequest)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.init");
        if(merchantNumber == null || apiRequest == null)
            throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");
        this.merchantNumber = merchantNumber;
        this.accountNumber = accountNumber;
        this.uniqueKey = Supervisor.getUniqueKey();
        numberOfRetries = 0;
        lastCondition = 2;
        // A new operation counts as retried now, so determineNextTime measures the first reattempt
        // interval from its creation time.
        timeLastRetried = getTimestamp(System.currentTimeMillis());
        this.apiRequest = apiRequest;
        // Cleared here and set only by createRecord, which writes the request to the archive.
        remoteKey = null;
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.init");
    }

    /**
     * Rebuilds an operation from a PaymentechPending row and reloads its APIRequest by reading the
     * RemoteKey binary field and deserializing it with Java object streams. It does not add itself
     * to pendingOpCollection; its callers decide that.
     */
    private PaymentechPendingOperation(String merchantNumber,
        String accountNumber, String orderNumber, String trxNumber,
        String batchNumber, String uniqueKey, Timestamp time,
        short attemptCount, short condition, String remoteKey, boolean isRFROperation)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.PaymentechPendingOperation(fromDB)");
        this.merchantNumber = merchantNumber;
        this.accountNumber = accountNumber;
        this.orderNumber = orderNumber;
        this.transactionNumber = trxNumber;
        this.batchNumber = batchNumber;
        this.uniqueKey = uniqueKey;
        this.timeLastRetried = time;
        this.numberOfRetries = attemptCount;
        this.lastCondition = condition;
        this.remoteKey = remoteKey;
        this.rfrOperation = isRFROperation;
        try
        {
            byte[] requestBytes = null;
            // A row without a RemoteKey, or one whose binary field is gone, has no request to
            // rebuild, so both cases raise ETillCassetteException with the row's identifying
            // numbers in the message.
            if(remoteKey != null)
            {
                requestBytes = ETillArchive.readBinaryField(remoteKey);
                if(requestBytes == null)
                {
                    String errString = "PaymentechPendingOperation.PaymentechPendingOperation"
                        + "(fromDB): binary element " + remoteKey + " not found in database\n"
                        + "rebuilding pendingOp for merchant " + merchantNumber + ", accountNumber "
                        + accountNumber + ", orderNumber " + orderNumber
                        + " or batch " + batchNumber;
                    if(Trace.isAnyoneTracing())
                        Trace.traceDebug("Paymentech", errString);
                    throw new ETillCassetteException(errString);
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(requestBytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // Assigns the field directly, because this constructor takes no APIRequest
                // parameter.
                apiRequest = (APIRequest)ois.readObject();
            }
            else
            {
                String errString = "PaymentechPendingOperation.PaymentechPendingOperation"
                    + "(fromDB): remoteKey is null.\n"
                    + "rebuilding pendingOp for merchant " + merchantNumber + ", accountNumber "
                    + accountNumber + ", orderNumber " + orderNumber
                    + " or batch " + batchNumber;
                if(Trace.isAnyoneTracing())
                    Trace.traceDebug("Paymentech", errString);
                throw new ETillCassetteException(errString);
            }
        }
        catch(ETillAbortOperation aborter)
        {
            // Archive read failures are logged against the merchant and turned into an unchecked
            // cassette exception, so callers such as retrieveRecords see no checked exception from
            // this constructor.
            ErrorLog.logError("Paymentech", "0204", aborter,
                "PendingOperation", getMerchantNumber(), aborter.toString());
            throw new ETillCassetteException("SQLException reading PaymentechPendingOperation");
        }
        catch(Exception e)
        {
            // Any other failure, such as class-loading or stream errors during deserialization,
            // ends up here with a generic message.
            String excpText = "Exception deserializing APIRequest object";
            ErrorLog.logError("Paymentech", "0606", e, excpText);
            throw new ETillCassetteException(excpText);            
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.PaymentechPendingOperation(fromDB)");
    }

    public String getUniqueKey()
    { 
        return uniqueKey;
    }

    public String getMerchantNumber()
    { 
        return merchantNumber;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public String getOrderNumber()
    {
        return orderNumber;
    }

    public String getTransactionNumber()
    {
        return transactionNumber;
    }

    public String getBatchNumber()
    {
        return batchNumber;
    }

    public short getNumberOfRetries()
    {
        return numberOfRetries;
    }

    public Timestamp getTimeLastRetried()
    {
        return timeLastRetried;
    }

    public short getLastCondition()
    {
        return lastCondition;
    }

    public APIRequest getAPIRequest()
    { 
        return apiRequest;
    }
     
     public boolean isRFR()
    { 
        return rfrOperation;
    }
     
    /**
     * Counts one more attempt and stamps the current time, in memory only; updateRecord must be
     * called to persist both.
     */
    public void updateRetryInfo()
    {
        numberOfRetries++;
        timeLastRetried = getTimestamp(System.currentTimeMillis());
    }

    /**
     * Refreshes the last-retry time without counting an attempt.
     */
    public void updateLastRetry()
    {
        timeLastRetried = getTimestamp(System.currentTimeMillis());
    }

    public void setLastCondition(short aCondition)
    {
        lastCondition = aCondition;
    }

    public String toString()
    {
        String s = new String();
        String lineSeparator = System.getProperty("line.separator");
        s = lineSeparator
            + "PaymentechPendingOperation Fields" + lineSeparator
            + "  " + "MerchantNumber" + " = " + getMerchantNumber() + lineSeparator
            + "  " + "AccountNumber" + " = " + getAccountNumber() + lineSeparator
            + "  " + "OrderNumber" + " = " + getOrderNumber() + lineSeparator
            + "  " + "TransactionNumber" + " = " + getTransactionNumber() + lineSeparator
            + "  " + "BatchNumber" + " = " + getBatchNumber() + lineSeparator
            + "  " + "UniqueKey" + " = " + getUniqueKey() + lineSeparator
            + "  " + "TimeLastRetried" + " = " + getTimeLastRetried() + lineSeparator
            + "  " + "NumberOfRetries" + " = " + getNumberOfRetries() + lineSeparator
            + "  " + "LastCondition" + " = " + getLastCondition() + lineSeparator
            + "  " + "RemoteKey" + " = " + remoteKey + lineSeparator
            + "  " + "IsRFRRequest" + " = " + isRFR() + lineSeparator;
        return s;
    }

    /**
     * Returns a Timestamp holding exactly the given milliseconds; the Calendar built here does not
     * affect the result.
     */
    private Timestamp getTimestamp(long date)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.getTimestamp");
        Calendar c = new GregorianCalendar();
        c.setTime(new Date(date));
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.getTimestamp");
        return new Timestamp(date);
    }

    /**
     * Serializes the APIRequest into a new archive binary field, then inserts the row that
     * references it through the same connection. On success the operation is added to
     * pendingOpCollection, and an SQL failure is logged and reported as ETillAbortOperation(14,
     * 0).
     */
    public void createRecord(Connection conn)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.createRecord");
        int maxFieldSize = 0;
        byte[] requestBytes = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // The request object graph must be Serializable; any failure here is logged and
            // becomes ETillCassetteException before anything is written to the database.
            oos.writeObject(apiRequest); 
            requestBytes = baos.toByteArray();
        }
        catch(Exception e)
        {
            String excpText = "Exception serializing APIRequest object";
            ErrorLog.logError("Paymentech", "0606", e, excpText);
            throw new ETillCassetteException(excpText);            
        }
        // A fresh key is taken on every call, so calling createRecord twice stores the request
        // twice under different keys.
        remoteKey = Supervisor.getUniqueKey();
        // The binary field is written before the INSERT statement is built or run.
        ETillArchive.createBinaryField(requestBytes, remoteKey, conn);
        String sqlQuery = new String();
        StringBuffer columnLabels = new StringBuffer();
        StringBuffer columnValues = new StringBuffer();
        char separator = ',';
        // These seven columns always appear, in this order, and the parameter binding below must
        // follow the same order.
        columnLabels.append("MerchantNumber");
        columnValues.append("?");
        columnLabels.append(separator + "AccountNumber");
        columnValues.append(separator + "?");
        columnLabels.append(separator + "UniqueKey");
        columnValues.append(separator + "?");
        columnLabels.append(separator + "TimeLastRetried");
        columnValues.append(separator + "?");
        columnLabels.append(separator + "NumberOfRetries");
        columnValues.append(separator + "?");
        columnLabels.append(separator + "LastCondition");
        columnValues.append(separator + "?");
        columnLabels.append(separator + "IsRFRRequest");
        columnValues.append(separator + "?");
        // Optional columns are added only when their value is non-null, so the column list and
        // placeholder count change with the operation type.
        if(orderNumber != null)
        {
            columnLabels.append(separator + "OrderNumber");
            columnValues.append(separator + "?");
        }
        if(transactionNumber != null)
        {
            columnLabels.append(separator + "TransactionNumber");
            columnValues.append(separator + "?");
        }
        if(batchNumber != null)
        {
            columnLabels.append(separator + "BatchNumber");
            columnValues.append(separator + "?");
        }
        if(remoteKey != null)
        {
            columnLabels.append(separator + "RemoteKey");
            columnValues.append(separator + "?");
        }
        // For example, an order operation with a null transaction number and the remote key set
        // gets nine columns: the seven fixed ones, then OrderNumber and RemoteKey, with nine ?
        // placeholders.
        sqlQuery = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "."
            + "PaymentechPending" + " ("
            + columnLabels.toString() + ") VALUES " + " ("
            + columnValues.toString() + ")";
        try
        {
            PreparedStatement pstmt = conn.prepareStatement(sqlQuery);
            if(Trace.isAnyoneTracing())
            {
                Trace.traceDebug("Paymentech", 
                    "PaymentechPendingOperation is going to be created in the database as follows:");
                Trace.traceDebug("Paymentech", this.toString());
            }
            // Parameters are bound in exactly the order the column list was built, with the same
            // null tests, so each value lands in its column.
            int index = 1;
            pstmt.clearParameters();
            pstmt.setString(index++, getMerchantNumber());
            pstmt.setString(index++, getAccountNumber());
            pstmt.setString(index++, getUniqueKey());
            pstmt.setTimestamp(index++, getTimeLastRetried());
            pstmt.setShort(index++, getNumberOfRetries());
            pstmt.setShort(index++, getLastCondition());
            pstmt.setBoolean(index++, isRFR());
            if(orderNumber != null)
                pstmt.setString(index++, getOrderNumber());
            if(transactionNumber != null)
                pstmt.setString(index++, getTransactionNumber());
            if(batchNumber != null)
                pstmt.setString(index++, getBatchNumber());
            if(remoteKey != null)
                pstmt.setString(index++, remoteKey);
            if(Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech", sqlQuery);
            pstmt.executeUpdate();
            pstmt.close();
            // Registered only after executeUpdate succeeds, so a failed insert never shows up in
            // retrievePendingOperations.
            pendingOpCollection.put(getUniqueKey(), this);
        }
        catch(SQLException sqle)
        {
            ErrorLog.logError("Paymentech", "0202", 
                sqle, "PendingOperation", getMerchantNumber(), sqle.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.createRecord");
    }

    /**
     * Built once when the class is initialized, so it uses the database owner returned at that
     * moment; only the retry time, retry count and condition are rewritten, matched by UniqueKey.
     */
    private static String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "."
        + "PaymentechPending" + " SET " + "TimeLastRetried" + "= ?, "
        + "NumberOfRetries" + "= ?, " + "LastCondition" + "= ? " + "WHERE "
        + "UniqueKey" + " = ?";

    /**
     * Persists the in-memory retry fields set by updateRetryInfo, updateLastRetry and
     * setLastCondition; the other columns and the stored request are left unchanged.
     */
    public void updateRecord(Connection conn)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.updateRecord");
        try
        {
            PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);

            int index = 1;
            pstmt.clearParameters();
            pstmt.setTimestamp(index++, getTimeLastRetried());
            pstmt.setShort(index++, getNumberOfRetries());
            pstmt.setShort(index++, getLastCondition());
            pstmt.setString(index++, getUniqueKey());
            if(Trace.isAnyoneTracing())
            {
                Trace.traceDebug("Paymentech", 
                    "PaymentechPendingOperation is being updated as follows:");
                Trace.traceDebug("Paymentech", this.toString());
            }
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException sqle)
        {
            ErrorLog.logError("Paymentech", "0203", sqle,
                "PendingOperation", getMerchantNumber(), sqle.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.updateRecord");
    }

    /**
     * Like sqlUpdate, this delete uses the database owner read once when the class is initialized.
     */
    private static String sqlDelete = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "."
        + "PaymentechPending" + " WHERE " + "UniqueKey"
        + " = ?";

    /**
     * Removes the stored request, then the row, then the pendingOpCollection entry. It does not
     * touch workItems; removePendingWorkItem handles the timer queue.
     */
    public void deleteRecord(Connection conn)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.deleteRecord");
        try
        {
            PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
            int index = 1;
            pstmt.clearParameters();
            pstmt.setString(index++, getUniqueKey());
            // The binary field is deleted before the row's DELETE runs, and only when a remote key
            // was recorded.
            if(remoteKey != null)
                ETillArchive.deleteBinaryField(remoteKey, conn);
            if(Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech", sqlDelete);
            pstmt.executeUpdate();
            pstmt.close();
            // Runs only after the DELETE succeeds, so an SQL failure leaves the in-memory entry in
            // place.
            pendingOpCollection.remove(getUniqueKey());
        }
        catch(SQLException sqle)
        {
            ErrorLog.logError("Paymentech", "0203", sqle,
                "CompletedPendingOperation", getMerchantNumber(), sqle.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.deleteRecord");
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(String value)
    {
        // For example, O'Brien becomes O''Brien, so the quote stays inside the literal; null stays
        // null, and concatenation then writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads every pending row and schedules each one; the rebuilt operations are added to
     * pendingOpCollection as a side effect.
     */
    public static void retrieveAllRecords()
    {
        String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
            + "PaymentechPending";
        retrieveRecords(sqlRetrieve);
    }

    /**
     * Loads and schedules only the rows whose merchant and account match; both values are escaped
     * and embedded as quoted literals rather than bound as parameters.
     */
    public static void retrieveRecordsForAccount(String merchantNum, String accountNum)
    {
         if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.retrieveRecordsForAccount");
        String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
            + "PaymentechPending"
            + " WHERE " + "MerchantNumber" + " = '"
            + escapeSqlLiteral(merchantNum) + "'"
            + " AND " + "AccountNumber" + " = '"
            + escapeSqlLiteral(accountNum) + "'";
        retrieveRecords(sqlRetrieve);
   }

    /**
     * Runs the query and, for each row, rebuilds the operation, registers it under its unique key
     * and puts a TimeableTransaction on the Supervisor timer queue, recording it in workItems. RFR
     * rows are also linked to their cassette batch and timed with the RFR delay, while other rows
     * use the attempt interval.
     */
    private static void retrieveRecords(String sqlRetrieve)
    {
         if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.retrieveRecords");
        if(Trace.isAnyoneTracing())
            Trace.traceDatabaseRead("Paymentech", sqlRetrieve);
        try
        {
            ETillArchive database = new ETillArchive();
            try
            {
                ResultSet rs = database.beginQuery(sqlRetrieve);
                while(rs.next())
                {
                     PaymentechPendingOperation result = 
                        new PaymentechPendingOperation( rs.getString("MerchantNumber"),
                            rs.getString("AccountNumber"), rs.getString("OrderNumber"),
                            rs.getString("TransactionNumber"), rs.getString("BatchNumber"),
                            rs.getString("UniqueKey"), rs.getTimestamp("TimeLastRetried"),
                            rs.getShort("NumberOfRetries"), rs.getShort("LastCondition"),
                            rs.getString("RemoteKey"), rs.getBoolean("IsRFRRequest"));
                    // Registered before scheduling, so the entry stays in the map even if
                    // scheduling this row later throws.
                    pendingOpCollection.put(rs.getString("UniqueKey"), result);
                    if(result.isRFR())
                    {
                        // An RFR operation is built by the batch constructor, so its request is
                        // cast to BatchRequest to reach the cassette batch, and the batch gets a
                        // back-reference to this pending operation.
                        PaymentechBatch cassetteBatch = (PaymentechBatch)((BatchRequest)result.apiRequest)
                            .getBatch().getCassetteBatch();
                        cassetteBatch.setPendingRFROperation(result);
                        PaymentechRFRWorkItem workItem =
                            new PaymentechRFRWorkItem(result, cassetteBatch);
                        // The RFR delay is taken as seconds in test mode and minutes otherwise;
                        // for example, a delay of 5 becomes 5000 ms in test mode and 300000 ms in
                        // normal mode.
                        int reattemptInterval =
                            PaymentechCassetteAdmin.obtainObject().rfrDelayTime();
                        if(PaymentechCassette.inTestMode())
                            reattemptInterval *= 1000;
                        else
                            reattemptInterval *= 60000;
                        long nextTime = determineNextTime(reattemptInterval, 
                            (result.getTimeLastRetried()).getTime());
                        TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
                        Supervisor.addItemToTimerQueue(timeableTrx);
                        workItems.put(result.getUniqueKey(), timeableTrx);
                    }
                    else
                    {
                        PaymentechPendingWorkItem workItem =
                            new PaymentechPendingWorkItem(result);
                        int reattemptInterval =
                            PaymentechCassetteAdmin.obtainObject().attemptInterval();
                        // The ordinary attempt interval is always in seconds, so an interval of 30
                        // becomes 30000 ms.
                        reattemptInterval *= 1000;
                        long nextTime = determineNextTime(reattemptInterval, 
                            (result.getTimeLastRetried()).getTime());
                        TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
                        Supervisor.addItemToTimerQueue(timeableTrx);
                        workItems.put(result.getUniqueKey(), timeableTrx);
                    }
                }
            }
            catch(ETillAbortOperation aborter)
            {
                // A work-item failure aborts the whole reload with an unchecked exception carrying
                // both return codes; rows after the failing one are not loaded.
                throw new ETillCassetteException(
                    "PaymentechPendingOperation.retrieveRecords: caught ETillAbortOperation"
                    + " prc=" + new Integer(aborter.getPrimaryRC()).toString()
                    + ", src=" + new Integer(aborter.getSecondaryRC()).toString());
            }
            finally
            {
                // The query is always ended, including when a row throws, so the ETillArchive
                // query is not left open.
                database.endQuery();
            }
        }
        catch(SQLException sqlx)
        {
            ErrorLog.logError("Paymentech", "0205", sqlx,
                sqlx.toString());
            throw new ETillCassetteException(
                "SQL exception while reading PaymentechPending");
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.retrieveRecords");
    }

    /**
     * Keeps the original schedule when it is still in the future; otherwise it fires five seconds
     * from now instead of at a time already past.
     */
    private static long determineNextTime(long reattemptInterval, long lastAttempt)
    {
        long currentTime = System.currentTimeMillis();
        long nextTime;
        // With lastAttempt 1000, an interval of 60000 and the current time 30000, the result is
        // 61000; if the current time is 70000, the result is 75000.
        if((lastAttempt + reattemptInterval) > currentTime)
            nextTime = lastAttempt + reattemptInterval;
        else
            nextTime = currentTime + 5000; // 5 seconds
        return nextTime;
    }

    /**
     * Rebuilds the single operation stored under key, or returns null when no row matches. The
     * result is neither registered in pendingOpCollection nor scheduled.
     */
    public static PaymentechPendingOperation resurrect(String key)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.resurrect");
        String sqlQuery = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
            + "PaymentechPending"
            + " WHERE " + "UniqueKey" + "=" + "'" + escapeSqlLiteral(key) + "'";
        if(Trace.isAnyoneTracing())
            Trace.traceDatabaseRead("Paymentech", sqlQuery);
        PaymentechPendingOperation result = null;
        String merchantNumber = null;
        String accountNumber = null;
        String orderNumber = null;
        String transactionNumber = null;
        String batchNumber = null;
        String uniqueKey = null;
        Timestamp timeLastRetried = null;
        short numberOfRetries = 0;
        short lastCondition = 0;
        String remoteKey = null;
        boolean isRFR = false;
        try
        {
            ETillArchive database = new ETillArchive();
            try
            {
                ResultSet rs = database.beginQuery(sqlQuery);
                // UniqueKey is expected to match at most one row, so only the first one is read.
                if(rs.next())
                {
                    merchantNumber = rs.getString("MerchantNumber");
                    accountNumber = rs.getString("AccountNumber");
                    orderNumber = rs.getString("OrderNumber");
                    transactionNumber = rs.getString("TransactionNumber");
                    batchNumber = rs.getString("BatchNumber");
                    uniqueKey = rs.getString("UniqueKey");
                    timeLastRetried = rs.getTimestamp("TimeLastRetried");
                    numberOfRetries = rs.getShort("NumberOfRetries");
                    lastCondition = rs.getShort("LastCondition");
                    remoteKey = rs.getString("RemoteKey");
                    isRFR = rs.getBoolean("IsRFRRequest");
                    result = new PaymentechPendingOperation(merchantNumber, accountNumber, 
                        orderNumber, transactionNumber, batchNumber, uniqueKey, timeLastRetried,
                        numberOfRetries, lastCondition, remoteKey, isRFR);
                }
            }
            finally
            {
                database.endQuery();
            }
        }
        catch(SQLException sqlx)
        {
            ErrorLog.logError("Paymentech", "0205", sqlx,
                sqlx.toString());
            throw new ETillCassetteException(
                "SQL exception while reading PaymentechPending");
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.resurrect");
        return result;
    }

    /**
     * Collects, from memory only, the loaded or created operations for one merchant and account;
     * the Vector is empty when none match.
     */
    public static Vector retrievePendingOperations(String merchantNum, String accountNum)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.retrievePendingOperations");
        Vector returnTable = new Vector();
        Enumeration pendingOps = pendingOpCollection.elements();
        while(pendingOps.hasMoreElements())
        {
            PaymentechPendingOperation pendingOp =
                (PaymentechPendingOperation)pendingOps.nextElement();
            // Merchant numbers are compared with equals on the stored value, and a null stored
            // account matches only a null accountNum.
            if(pendingOp.getMerchantNumber().equals(merchantNum) && 
                (pendingOp.getAccountNumber() == null ? accountNum == null
                    : pendingOp.getAccountNumber().equals(accountNum)))
            {
                returnTable.addElement(pendingOp);
            }
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.retrievePendingOperations");
        return returnTable;
    }

    /**
     * Schedules an ordinary retry reattemptInterval seconds from now and records it in workItems
     * under the operation's unique key.
     */
    public static void createPendingWorkItem(PaymentechPendingOperation pendingOp,
        int reattemptInterval)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.createPendingWorkItem");
        if(pendingOp == null)
            throw new ETillCassetteException("Missing operation object!");
        try
        {
            PaymentechPendingWorkItem workItem =
                new PaymentechPendingWorkItem(pendingOp);
            // The product is computed in int arithmetic before it is added to the long clock
            // value, so reattemptInterval times 1000 must fit in an int.
            long nextTime = System.currentTimeMillis() +
                (reattemptInterval * 1000);
            TimeableTransaction timeableTrx =
                new TimeableTransaction(workItem, nextTime);
            Supervisor.addItemToTimerQueue(timeableTrx);
            // Replaces any earlier workItems entry for the same key; the earlier entry is not
            // taken off the timer queue here.
            workItems.put(pendingOp.uniqueKey, timeableTrx);
        }
        catch(ETillAbortOperation aborter)
        {
            throw new ETillCassetteException(
                    "PaymentechPendingWorkItem.createPendingWorkItem: caught ETillAbortOperation"
                    + " prc=" + new Integer(aborter.getPrimaryRC()).toString()
                    + ", src=" + new Integer(aborter.getSecondaryRC()).toString());
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.createPendingWorkItem");
    }

    /**
     * Schedules an RFR retry for the given batch after reattemptInterval, counted in seconds in
     * test mode and minutes otherwise, and records it in workItems.
     */
    public static void createRFRWorkItem(PaymentechPendingOperation pendingOp,
        PaymentechBatch batch, int reattemptInterval)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.createRFRWorkItem");
        if(pendingOp == null)
            throw new ETillCassetteException("Missing operation object!");
        try
        {
            PaymentechRFRWorkItem workItem =
                new PaymentechRFRWorkItem(pendingOp, batch);
            long nextTime;
            // As above, the interval is multiplied in int arithmetic before being widened, so
            // large minute values must still fit in an int after scaling by 60000.
            if(PaymentechCassette.inTestMode())
                nextTime = System.currentTimeMillis() + (reattemptInterval * 1000);
            else
                nextTime = System.currentTimeMillis() + (reattemptInterval * 60000);
            TimeableTransaction timeableTrx =
                new TimeableTransaction(workItem, nextTime);
            Supervisor.addItemToTimerQueue(timeableTrx);
            workItems.put(pendingOp.uniqueKey, timeableTrx);
       }
        catch(ETillAbortOperation aborter)
        {
            throw new ETillCassetteException(
                    "PaymentechPendingWorkItem.createRFRWorkItem: caught ETillAbortOperation"
                    + " prc=" + new Integer(aborter.getPrimaryRC()).toString()
                    + ", src=" + new Integer(aborter.getSecondaryRC()).toString());
       }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.createRFRWorkItem");
    }

    /**
     * Takes this operation's scheduled entry off the timer queue and out of workItems; it does
     * nothing if no entry is recorded.
     */
    public void removePendingWorkItem()
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.removePendingWorkItem");
        TimeableTransaction timeableTrx = null;
        if(workItems.containsKey(getUniqueKey()))
        {
            timeableTrx = (TimeableTransaction)workItems.get(getUniqueKey());
            Supervisor.removeItemFromTimerQueue(timeableTrx);
            workItems.remove(getUniqueKey());
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.removePendingWorkItem");
    }

    /**
     * Schedules another ordinary attempt after attemptInterval seconds while the retry count is
     * below maxAttempts; otherwise it queues this operation for deletion at the thread commit
     * point. It does not change the retry count.
     */
    public boolean addOperationToTimerQueue()
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.addOperationToTimerQueue()");
        boolean retry = false;
        int maxAttempts = PaymentechCassetteAdmin.obtainObject().maxAttempts();
        int attemptInterval = PaymentechCassetteAdmin.obtainObject().attemptInterval();
        // With maxAttempts 3, counts 0, 1 and 2 schedule a retry and a count of 3 goes to the
        // delete list; a maxAttempts of 0 or less always deletes.
        if(maxAttempts > 0 && getNumberOfRetries() < maxAttempts)
        {
            createPendingWorkItem(this, attemptInterval);
            retry = true;
        }
        else
        {
            // The operation is only queued for deletion here; the commit point carries out the
            // actual removal.
            Supervisor.getThreadCommitPoint().addToDeleteList(this);
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPayment.addOperationToTimerQueue()");
        return(retry);
    }

    /**
     * Same decision as addOperationToTimerQueue, but it uses the RFR attempt limit and delay and
     * schedules an RFR work item for the given batch.
     */
    public boolean addRFRRequestToTimerQueue(PaymentechBatch batch)
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                "PaymentechPendingOperation.addRFRRequestToTimerQueue()");
        boolean retry = false;
        int rfrAttempts = PaymentechCassetteAdmin.obtainObject().rfrAttempts();
        int rfrDelayTime = PaymentechCassetteAdmin.obtainObject().rfrDelayTime();
        // The limit is one less than rfrAttempts: with rfrAttempts 3, counts 0 and 1 schedule and
        // count 2 deletes, and an rfrAttempts of 1 never schedules.
        if(rfrAttempts > 0 && getNumberOfRetries() < rfrAttempts - 1)
        {
            createRFRWorkItem(this, batch, rfrDelayTime);
            retry = true;
        }
        else
        {
            Supervisor.getThreadCommitPoint().addToDeleteList(this);
        }
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                "PaymentechPendingOperation.addRFRRequestToTimerQueue()");
        return(retry);
    }

}
