/*
 * Stores one SET message event as a row of the ETSETMESSAGES table in the archive owner's schema,
 * and reads it back by its unique key. Each new record gets a fresh unique key and a receive time
 * when it is constructed. It is then filled through public fields, setters, bindToOrder or
 * bindToBatch, and written once by createRecord. After that, updateRecord can change only the
 * idempotency-failure flag, and deleteRecord always throws. An encoded context that fits the
 * field-size limit is stored in a table column; a larger one is written as a separate binary field
 * under a new key, which retrieveSETMessageRecord follows to reload it.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.archive.Archivable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.supervisor.Supervisor;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/*********************************************************************
 * This class is needed to store SET message events in the cassette.
 * It has been implemented as a stand-alone class in its own table.
 *
 ********************************************************************/
public final class SETMessageRecord implements Archivable
{
    private static String Copyright() { return " (c) Copyright Sample Vendor 1997, 1998."; }
    
    /**
     * Every statement joins this name to ETillArchive.getOwner() as owner.ETSETMESSAGES.
     */
    private static final String TABLENAME     = "ETSETMESSAGES";
    /**
     * Cached result of getEncodedContextFieldSize; -1 means it has not been worked out yet, and
     * the first call replaces it.
     */
    private static int encodedContextFieldSize = -1;

    public Vector setExtensionMsgs = new Vector();
    
    // column names
    private static final String COL_MERCHANTNAME         = "MERCHANTNAME";
    private static final String COL_ORDERNUMBER          = "ORDERNUMBER";
    private static final String COL_TRANSACTIONNUMBER    = "TRANSACTIONNUMBER";
    private static final String COL_ACQUIRERBIN          = "ACQUIRERBIN";
    private static final String COL_ACQUIRERBUSINESSID   = "ACQUIRERBUSINESSID";
    private static final String COL_ACCOUNTNUMBER        = "ACCOUNTNUMBER";
    private static final String COL_MESSAGETYPE          = "MESSAGETYPE";
    private static final String COL_BRANDID              = "BRANDID";
    private static final String COL_BIN                  = "BIN";
    private static final String COL_LANGUAGE             = "LANGUAGE";
    private static final String COL_TIMERECEIVED         = "TIMERECEIVED";
    private static final String COL_USEREXITFAILURE      = "USEREXITFAILURE";
    private static final String COL_IDEMPOTENCYFAILURE   = "IDEMPOTENCYFAILURE";
    private static final String COL_INTERNALFAILURE      = "INTERNALFAILURE";
    private static final String COL_BATCHID              = "BATCHID";
    private static final String COL_BATCHITEMID          = "BATCHITEMID";
    private static final String COL_RRPID                = "RRPID";
    private static final String COL_AUTHRRPID            = "AUTHRRPID";
    private static final String COL_ITEMAMOUNT           = "AMOUNT";
    private static final String COL_ITEMAMOUNTEXP10      = "AMOUNTEXP10";
    private static final String COL_ITEMCURRENCY         = "CURRENCY";
    private static final String COL_ITEMSENTTOPAYGWAY    = "ITEMSENTTOPAYGWAY";
    private static final String COL_MARKETSPECDATAID     = "MARKETSPECDATAID";
    private static final String COL_AUTHTOKEN            = "AUTHTOKEN";
    private static final String COL_CAPTURENOW           = "CAPTURENOW";
    private static final String COL_RESPREASON           = "RESPREASON";
    private static final String COL_AUTHCODE             = "AUTHCODE";
    private static final String COL_AUTHREVCODE          = "AUTHREVCODE";
    private static final String COL_VALIDATIONCODE       = "VALIDATIONCODE";
    private static final String COL_AUTHCHARIND          = "AUTHCHARIND";
    private static final String COL_APPROVALCODE         = "APPROVALCODE";
    private static final String COL_AUTHRETURNNUMBER     = "AUTHRETURNNUMBER";
    private static final String COL_LOGREFID             = "LOGREFID";
    private static final String COL_PAN                  = "PAN";
    private static final String COL_CARDEXPIRY           = "CARDEXPIRY";
    private static final String COL_CURRCONVRATE         = "CURRCONVRATE";
    private static final String COL_CARDCURRENCYCODE     = "CARDCURRENCYCODE";
    private static final String COL_CAPCODE              = "CAPCODE";
    private static final String COL_CAPREVORCREDCODE     = "CAPREVORCREDCODE";
    private static final String COL_ERRORCODE            = "ERRORCODE";
    private static final String COL_ERROROID             = "ERROROID";
    private static final String COL_AVSRESULT            = "AVSRESULT";
    private static final String COL_ITEMTOTAL            = "ITEMTOTAL";
    private static final String COL_ITEMDELAYEDTILGWOK   = "ITEMDELAYEDTILGWOK";
    private static final String COL_DELAYAUTHRESENDTIM   = "DELAYAUTHRESENDTIM";
    /**
     * This column holds the binary-field key when the encoded context is stored outside the row,
     * and null when it is stored in the row.
     */
    private static final String COL_ENCODEDCONTEXT       = "ENCODEDCONTEXT";
    /**
     * This column holds the encoded context bytes when they fit the size limit, and null when only
     * a key is stored in COL_ENCODEDCONTEXT.
     */
    private static final String COL_ENCODEDCONTEXTFD     = "ENCODEDCONTEXTFD";
    public static final String  COL_XID                  = "XID";
    /**
     * The unique key is the only row identifier used by updateRecord and retrieveSETMessageRecord.
     */
    private static final String COL_UNIQUEKEY            = "UNIQUEKEY";

    /**
     * Built once when the class initializes, so it uses the owner returned by
     * ETillArchive.getOwner() at that time. createRecord and retrieveSETMessageRecord instead ask
     * for the owner on each call. Only the idempotency-failure column is set, for the row whose
     * unique key matches.
     */
    private static String sqlUpdate = new StringBuffer("UPDATE ").append(ETillArchive.getOwner()).append(".").append(TABLENAME).append(" SET ").append(COL_IDEMPOTENCYFAILURE).append("=? ").append("WHERE ").append(COL_UNIQUEKEY).append(" = ?").toString();


    /**
     * The value the no-argument flag setters store. Flag fields start at the Java default 0 until
     * one of those setters is called.
     */
    private static final short TRUE = 1;
    
    // set value fields
    public String     merchantName;
    public String     orderNumber;
    public String     transactionNumber;
    public String     acquirerBIN;
    public String     acquirerBusinessID;
    public String     accountNumber;
    /**
     * Numeric fields default to -1 and createRecord always binds them, so a value that was never
     * set is stored as -1 rather than NULL.
     */
    public short      messageType = -1;
    public String     brandID;
    public String     bin;
    public String     language;
    /**
     * Set by the constructor to the creation time, truncated to whole seconds, and replaced by the
     * stored value on retrieval.
     */
    public Timestamp  timestamp;
    public byte[]     userExitFailure;
    public short      idempotencyFailure;
    public short      internalFailure;
    public byte[]     rrpid;
    public byte[]     authRRPID;
    /**
     * Stays -1 unless bindToBatch or a setter supplies a batch; it is written on every insert.
     */
    public int        batchID = -1;
    public int        batchItemID = -1;
    public int        itemAmount   = -1;
    public int        itemAmountExp10 = -1;
    public short      itemCurrency = -1;
    public short      marketSpecDataID = -1;
    public byte[]     authToken;
    public short      captureNow;
    public short      itemSentToPayGway;
    public short      respReason   = -1;
    public short      authCode     = -1;
    public short      authRevCode  = -1;
    public String     validationCode;
    public short      authCharInd  = -1;
    public String     approvalCode;
    public int        authReturnNumber = -1;
    public String     logRefID;
    public String     pan;
    public String     cardExpiry;
    public double     currConvRate = -1;
    public int        cardCurrencyCode = -1;
    public short      capCode = -1;
    public short      capRevOrCredCode = -1;
    public short      avsResult = -1;
    public int        itemTotal = -1;
    public short      itemDelayedTilGwOK;
    public Timestamp  DelayAuthResendTim;
    public byte[]     encodedContext;
    /**
     * Filled by createRecord only when the context is too large to go in the row, or by
     * retrieveSETMessageRecord from COL_ENCODEDCONTEXT; null whenever the bytes are held in the
     * row.
     */
    private String     encodedContextKey;
    public Hashtable  protocolData;
    public           byte[] xid;

    public short      errorCode = -1;
    public int        errorOID = -1;

    public String     uniqueKey;
        
    /**
     * PAN and card expiry reach the table only when this is true. It defaults to false and is not
     * restored on retrieval.
     */
    public boolean storeCardholderInfo = false;
    /*********************************************************************
     * No variable values are fed into this constructor.
     *
     ********************************************************************/
    public SETMessageRecord()
    {
        // Each constructed record, including the one built inside retrieveSETMessageRecord, draws
        // a new key from the Supervisor; retrieval then overwrites it with the stored key.
        uniqueKey = Supervisor.getUniqueKey();
        // The receive time goes through getTimestamp, so the milliseconds of the current time are
        // dropped.
        setTimeReceived(getTimestamp(System.currentTimeMillis()));
    }

    /**
     * Computed lazily on first use, because that first call asks the archive for the database
     * product name. Both branches give 32000, so the limit is the same for every product name.
     */
    private static int getEncodedContextFieldSize()
    {
        // After the first call, the cached value is returned without querying the product name
        // again.
        if (encodedContextFieldSize != -1) return encodedContextFieldSize;
        if (ETillArchive.getDatabaseProductName().equals("Oracle"))
        {
            encodedContextFieldSize = 32000;
        }
        else
        {
            encodedContextFieldSize = 32000;
        }
        return encodedContextFieldSize;
    }
    /*********************************************************************
     * This method copies the order, transaction and brand profile data
     * into this record.
     *
     ********************************************************************/
    public void bindToOrder(Order order, Transaction transaction)
    {
        // The order's cassetteOrder must be a SETOrder, or the cast throws ClassCastException
        // before any field is copied.
        SETOrder setOrder = ((SETOrder)order.cassetteOrder);
        setMerchantName(order.getMerchantName());
        setOrderNumber(order.getOrderNumber());
        // This account number is overwritten below whenever the order has a purchase brand
        // profile.
        accountNumber = setOrder.accountNumber();
        // When the transaction is null, the transaction number is cleared, so createRecord leaves
        // that column out of the insert.
        if (transaction != null)
        {
            SETTransaction setTransaction = (SETTransaction)transaction.cassetteTransaction;
            setTransactionNumber(transaction.getTransactionNumber());
        }
        else setTransactionNumber(null);
        // Acquirer BIN, acquirer business ID and account number come from the brand profile only
        // when the order has one; without a profile, the earlier values are kept.
        if (setOrder.purchaseBrandProfile != null) {
            setAcquirerBIN(setOrder.purchaseBrandProfile.getAcquirerBIN());
            setAcquirerBusinessID(setOrder.purchaseBrandProfile.getAcquirerBusinessID());
            setAccountNumber(setOrder.purchaseBrandProfile.getAccountNumber());
        }
        // A brand ID that is already set is kept; the profile's brand ID fills it only when it is
        // null.
        if (getBrandID() == null && setOrder.purchaseBrandProfile != null)
            setBrandID(setOrder.purchaseBrandProfile.getBrandID());
        // The copy runs the other way here: for message type 2 with an XID present, this record's
        // XID is pushed into the order. Any other message type leaves the order's XID alone.
        if(getMessageType() == 2
                && getXid() != null)
                  setOrder.setXID(getXid());
}
    
    /**
     * Copies only the merchant name, account number and batch ID. The transaction and order number
     * stay as they were, so a batch record is normally inserted without them.
     */
    public void bindToBatch(SETBatch b)
    {
        merchantName = b.merchantName;
        accountNumber = b.accountNumber;
        batchID = b.batchID;
    }
    /*********************************************************************
     * This method creates a new message record.
     *
     ********************************************************************/
    public void createRecord(Connection conn) throws ETillAbortOperation
    {
        // will use this string to prepare the statement
        String theStmt = new String();

        // build up strings
        StringBuffer fieldStr = new StringBuffer();
        StringBuffer valStr = new StringBuffer();

        char delimiter = ',';
        // Every value is a JDBC placeholder; the actual values are bound after the statement is
        // prepared.
        String myTrue = "?";

        // TIMERECEIVED always comes first, so each later column can be prefixed with the delimiter
        // without a leading comma.
        fieldStr.append(COL_TIMERECEIVED);
        valStr.append(myTrue);

        // Optional columns are listed only when their field is non-null, leaving the column to its
        // table default in the other case. The binding code below must test exactly the same
        // conditions in the same order.
        if (merchantName != null)
        {
            fieldStr.append(delimiter + COL_MERCHANTNAME);
            valStr.append(delimiter + myTrue);
        }
        if (orderNumber != null)
        {
            fieldStr.append(delimiter + COL_ORDERNUMBER);
            valStr.append(delimiter + myTrue);
        }
        
        if (transactionNumber != null)
        {
            fieldStr.append(delimiter + COL_TRANSACTIONNUMBER);
            valStr.append(delimiter + myTrue);
        }
        
        if (accountNumber != null)
        {
            fieldStr.append(delimiter + COL_ACCOUNTNUMBER);
            valStr.append(delimiter + myTrue);
        }
        
        // Batch ID and message type are always listed, even when they still hold -1.
        fieldStr.append(delimiter + COL_BATCHID);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_MESSAGETYPE);
        valStr.append(delimiter + myTrue);
        
        if (userExitFailure != null)
        {
            fieldStr.append(delimiter + COL_USEREXITFAILURE);
            valStr.append(delimiter + myTrue);
        }
        
        // Both failure flags are always written, as 0 or TRUE.
        fieldStr.append(delimiter + COL_IDEMPOTENCYFAILURE);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_INTERNALFAILURE);
        valStr.append(delimiter + myTrue);
        
        if (rrpid != null)
        {
            fieldStr.append(delimiter + COL_RRPID);
            valStr.append(delimiter + myTrue);
        }
        
        if (authRRPID != null)
        {
            fieldStr.append(delimiter + COL_AUTHRRPID);
            valStr.append(delimiter + myTrue);
        }
        
        fieldStr.append(delimiter + COL_ITEMAMOUNT);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_ITEMAMOUNTEXP10);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_ITEMCURRENCY);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_MARKETSPECDATAID);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_CAPTURENOW);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_RESPREASON);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_AUTHCODE);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_AUTHREVCODE);
        valStr.append(delimiter + myTrue);
        
        if (validationCode != null)
        {
            fieldStr.append(delimiter + COL_VALIDATIONCODE);
            valStr.append(delimiter + myTrue);
        }
        
        fieldStr.append(delimiter + COL_AUTHCHARIND);
        valStr.append(delimiter + myTrue);
        
        if (approvalCode != null)
        {
            fieldStr.append(delimiter + COL_APPROVALCODE);
            valStr.append(delimiter + myTrue);
        }
        
        fieldStr.append(delimiter + COL_AUTHRETURNNUMBER);
        valStr.append(delimiter + myTrue);
        
        if (logRefID != null)
        {
            fieldStr.append(delimiter + COL_LOGREFID);
            valStr.append(delimiter + myTrue);
        }
        
        // Card data needs both a value and storeCardholderInfo; if either is missing, the column
        // is left out.
        if (pan != null && storeCardholderInfo)
        {
            fieldStr.append(delimiter + COL_PAN);
            valStr.append(delimiter + myTrue);
        }
        
        // The same two conditions as for PAN are needed here, and they are repeated when binding.
        if (cardExpiry != null && storeCardholderInfo)
        {
            fieldStr.append(delimiter + COL_CARDEXPIRY);
            valStr.append(delimiter + myTrue);
        }
        
        fieldStr.append(delimiter + COL_CURRCONVRATE);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_CARDCURRENCYCODE);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_ERRORCODE);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_ERROROID);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_AVSRESULT);
        valStr.append(delimiter + myTrue);
        
        fieldStr.append(delimiter + COL_ITEMTOTAL);
        valStr.append(delimiter + myTrue);

        // Both encoded-context columns are listed together. At bind time one gets the data and the
        // other gets NULL, depending on the size of the context.
        if (encodedContext != null)
        {
            fieldStr.append(delimiter + COL_ENCODEDCONTEXT);
            valStr.append(delimiter + myTrue);
            fieldStr.append(delimiter + COL_ENCODEDCONTEXTFD);
            valStr.append(delimiter + myTrue);
        }
        
        // The XID is listed only when present, just before the unique key.
        if (xid != null){
        	fieldStr.append(delimiter + COL_XID);
            valStr.append(delimiter + myTrue);
        }
        
        // The unique key is always the last column and the last placeholder.
        fieldStr.append(delimiter + COL_UNIQUEKEY);
        valStr.append(delimiter + myTrue);
        

        // For a record with only a merchant name among the optional fields, the statement begins
        // INSERT INTO owner.ETSETMESSAGES (TIMERECEIVED,MERCHANTNAME,BATCHID,MESSAGETYPE,... and
        // its VALUES list holds the same number of question marks.
        theStmt = new StringBuffer("INSERT INTO ").append(ETillArchive.getOwner()).append(".").append(TABLENAME).append(" (").append(fieldStr.toString()).append(") VALUES ").append(" (").append(valStr.toString()).append(")").toString();
 

        PreparedStatement pstmt;
        // Records which storage path the encoded context took, so that after the insert the code
        // knows whether a separate binary field still has to be written.
        boolean encodedContextInline = false;

            try
            {
                pstmt = conn.prepareStatement(theStmt);
                // With tracing on, the full field dump from toString is written before the insert.
                if (Trace.tracing())
                { 
                    Trace.trace("logSETMessageRecord is going to log the following:");
                    Trace.trace(toString());
                }
                // The index moves forward once per bound value, so its order must match the column
                // list built above. A column added there must be bound here at the same position
                // and under the same condition.
                int index = 1;

                // JDBC indices start at 1
                pstmt.clearParameters();

                pstmt.setTimestamp(index++, getTimeReceived());
                if (merchantName != null) pstmt.setString(index++, getMerchantName());
                if (orderNumber != null) pstmt.setString(index++, getOrderNumber());
                if (transactionNumber != null) pstmt.setString(index++, getTransactionNumber());
                if (accountNumber != null) pstmt.setString(index++, getAccountNumber());
                pstmt.setInt(index++, getBatchID());
                pstmt.setShort(index++, getMessageType());
                if (userExitFailure != null)
                {
                    // On Oracle, the user-exit failure bytes are passed as a stream with an
                    // explicit length; other databases receive them through setBytes.
                    if (ETillArchive.getDatabaseProductName().equals("Oracle"))
                    {
                        pstmt.setBinaryStream(index++, new ByteArrayInputStream(getUserExitFailure()),getUserExitFailure().length);
                    }
                    else
                    {
                        pstmt.setBytes(index++, getUserExitFailure());
                    }
                }
                pstmt.setShort(index++, getIdempotencyFailure());
                pstmt.setShort(index++, getInternalFailure());
                if (rrpid != null) pstmt.setBytes(index++, getRrpid());
                if (authRRPID != null) pstmt.setBytes(index++, getAuthRRPID());
                pstmt.setInt(index++, getItemAmount());
                pstmt.setInt(index++, getItemAmountExp10());
                pstmt.setShort(index++, getItemCurrency());
                pstmt.setShort(index++, getMarketSpecDataID());
                pstmt.setShort(index++, getCaptureNow());
                pstmt.setShort(index++, getRespReason());
                pstmt.setShort(index++, getAuthCode());
                pstmt.setShort(index++, getAuthRevCode());
                if (validationCode != null) pstmt.setString(index++, getValidationCode());
                pstmt.setShort(index++, getAuthCharInd());
                if (approvalCode != null) pstmt.setString(index++, getApprovalCode());
                pstmt.setInt(index++, getAuthReturnNumber());
                if (logRefID != null) pstmt.setString(index++, getLogRefID());
                // The conditions here match the column list exactly; binding card data without
                // storeCardholderInfo would shift every later parameter.
                if (pan != null && storeCardholderInfo) pstmt.setString(index++, getPan());
                if (cardExpiry != null && storeCardholderInfo) pstmt.setString(index++, getCardExpiry());
                pstmt.setDouble(index++, getCurrConvRate());
                pstmt.setInt(index++, getCardCurrencyCode());
                pstmt.setShort(index++, getErrorCode());
                pstmt.setInt(index++, getErrorOID());
                pstmt.setShort(index++, getAvsResult());
                pstmt.setInt(index++, getItemTotal());
                if (encodedContext != null)
                {
                    // For example, a 32000-byte context goes into the row, while a 32001-byte
                    // context takes the key path below.
                    if (encodedContext.length <= getEncodedContextFieldSize())
                    {
                        encodedContextInline = true;
                        // Clearing the key means a key left over from an earlier insert of this
                        // object cannot be reused for data that is now stored in the row.
                        encodedContextKey = null;
                        // In the in-row path, COL_ENCODEDCONTEXT is NULL and COL_ENCODEDCONTEXTFD
                        // holds the bytes.
                        pstmt.setNull(index++,java.sql.Types.VARCHAR);
                        pstmt.setBytes(index++, encodedContext);
                    }
                    else
                    {
                        // the encodedContext is too large for the message table column,
                        // so only a key is stored here and the data goes to a binary field.
                        encodedContextInline = false;
                        // A fresh key is drawn on each oversized insert, so calling createRecord
                        // again writes the data under a new binary-field key.
                        encodedContextKey = Supervisor.getUniqueKey();
                        pstmt.setString(index++, encodedContextKey);
                        // In the key path, the key goes in COL_ENCODEDCONTEXT and the byte column
                        // is bound to NULL.
                        pstmt.setNull(index++,java.sql.Types.LONGVARCHAR);
                    }
                }
                if (xid != null) pstmt.setBytes(index++, getXid());

                pstmt.setString(index++, getUniqueKey());
                // One row is inserted; a duplicate unique key or a column constraint failure
                // surfaces as the SQLException handled below.
                pstmt.executeUpdate();
                pstmt.close();

                // an encodedContext that was not stored inline is saved as a binary field
                // under the key written above.
                if (encodedContext != null && !encodedContextInline)
                {
                    // Runs only after the row insert succeeds, and uses the key already stored in
                    // that row, so retrieveSETMessageRecord can find the data by reading
                    // COL_ENCODEDCONTEXT.
                    ETillArchive.createBinaryField(encodedContext, encodedContextKey, conn);
                }
            }
            catch (SQLException e)
            {
                // The log fillers are merchant name, order number, transaction number and the
                // exception text, in that order; null names are added as they are.
                Vector fillers = new Vector();
                fillers.addElement(getMerchantName());
                fillers.addElement(getOrderNumber());
                fillers.addElement(getTransactionNumber());
                fillers.addElement(e.toString());
                ErrorLog.log(SETCassette.getCassetteResourceID(),"0318",fillers);
                ErrorLog.printStackTrace(e);
                // Every SQL failure in the insert is reported to the caller as the same
                // ETillAbortOperation, after logging.
                throw new ETillAbortOperation((short)14,(short)0);
            }
    }
    /*********************************************************************
     * This method governs updates.
     *
     ********************************************************************/
    public void updateRecord(Connection conn) throws ETillAbortOperation
    {
        PreparedStatement pstmt;
        try
        {
            // Only the idempotency-failure column of an existing row changes; changes to any other
            // field after createRecord are not written by this method.
            pstmt = conn.prepareStatement(sqlUpdate);

            int index = 1;

            // JDBC indices start at 1
            pstmt.clearParameters();

            // The flag binds to the first placeholder and the key to the second, matching the
            // order in sqlUpdate.
            pstmt.setShort(index++, getIdempotencyFailure());

            pstmt.setString(index++, getUniqueKey());

            if (Trace.tracing()) Trace.trace("SETMessageRecord: updateRecord()");

            // The returned row count is ignored, so a key with no matching row passes without
            // error.
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e)
        {
            Vector fillers = new Vector();
            fillers.addElement(getMerchantName());
            fillers.addElement(getOrderNumber());
            fillers.addElement(getTransactionNumber());
            fillers.addElement(e.toString());
            ErrorLog.log(SETCassette.getCassetteResourceID(),"0318",fillers);
            ErrorLog.printStackTrace(e);
            throw new ETillAbortOperation((short)14,(short)0);
        }
    }
    /*********************************************************************
     * This method needs to be here because all archivables need to have
     * the delete method.
     *
     ********************************************************************/
    public void deleteRecord(Connection conn) throws ETillAbortOperation
    {
        // Always throws, so message rows are never removed through this class.
        throw new ETillCassetteException("SETMessageRecords are never deleted.");
    }
    /*********************************************************************
     * The retrieve message is called by ID.
     *
     ********************************************************************/
    public static SETMessageRecord retrieveSETMessageRecord(String theUniqueKey) throws ETillAbortOperation, ETillCassetteException
    {
        SETMessageRecord mr = null;
        // A null key returns null at once, without opening a query.
        if (theUniqueKey == null)
        {
            return null;
        }
        // quotes are doubled so the key cannot end the SQL string literal
        String query = new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(TABLENAME).append(" WHERE ").append(COL_UNIQUEKEY).append(" = '").append(theUniqueKey.replace("'", "''")).append("'").toString();
        
        // The query and its endQuery run under the archive lock, so they do not interleave with
        // other code that holds ETillArchive.archiveLock.
        synchronized(ETillArchive.archiveLock)
        {
            ETillArchive archive = new ETillArchive();
            try
            {
                ResultSet r = archive.beginQuery(query);
                
                // Only the first matching row is read. When no row matches, mr stays null and the
                // method returns null.
                if (r.next())
                {
                    // The new record's constructor-assigned key and time are both overwritten
                    // below from the row.
                    mr = new SETMessageRecord();
                    mr.setMerchantName(r.getString(COL_MERCHANTNAME));
                    mr.setOrderNumber(r.getString(COL_ORDERNUMBER));
                    mr.setTransactionNumber(r.getString(COL_TRANSACTIONNUMBER));
                    mr.setAccountNumber(r.getString(COL_ACCOUNTNUMBER));
                    // JDBC getInt and getShort return 0 for SQL NULL, so a numeric column stored
                    // as NULL comes back as 0, not as the -1 default.
                    mr.setBatchID(r.getInt(COL_BATCHID));
                    mr.setMessageType(r.getShort(COL_MESSAGETYPE));
                    mr.setTimeReceived(r.getTimestamp(COL_TIMERECEIVED));
                    mr.setUserExitFailure(r.getBytes(COL_USEREXITFAILURE));
                    mr.setIdempotencyFailure(r.getShort(COL_IDEMPOTENCYFAILURE));
                    mr.setInternalFailure(r.getShort(COL_INTERNALFAILURE));
                    mr.setRrpid(r.getBytes(COL_RRPID));
                    mr.setAuthRRPID(r.getBytes(COL_AUTHRRPID));
                    mr.setItemAmount(r.getInt(COL_ITEMAMOUNT));
                    mr.setItemAmountExp10(r.getInt(COL_ITEMAMOUNTEXP10));
                    mr.setItemCurrency(r.getShort(COL_ITEMCURRENCY));
                    mr.setMarketSpecDataID(r.getShort(COL_MARKETSPECDATAID));
                    mr.setCaptureNow(r.getShort(COL_CAPTURENOW));
                    mr.setRespReason(r.getShort(COL_RESPREASON));
                    mr.setAuthCode(r.getShort(COL_AUTHCODE));
                    mr.setAuthRevCode(r.getShort(COL_AUTHREVCODE));
                    mr.setValidationCode(r.getString(COL_VALIDATIONCODE));
                    mr.setAuthCharInd(r.getShort(COL_AUTHCHARIND));
                    mr.setApprovalCode(r.getString(COL_APPROVALCODE));
                    mr.setAuthReturnNumber(r.getInt(COL_AUTHRETURNNUMBER));
                    mr.setLogRefID(r.getString(COL_LOGREFID));
                    // PAN and card expiry are read regardless of storeCardholderInfo; they come
                    // back null when they were not stored.
                    mr.setPan(r.getString(COL_PAN));
                    mr.setCardExpiry(r.getString(COL_CARDEXPIRY));
                    mr.setCurrConvRate(r.getDouble(COL_CURRCONVRATE));
                    mr.setCardCurrencyCode(r.getInt(COL_CARDCURRENCYCODE));
                    mr.setErrorCode(r.getShort(COL_ERRORCODE));
                    mr.setErrorOID(r.getInt(COL_ERROROID));
                    mr.setAvsResult(r.getShort(COL_AVSRESULT));
                    mr.setItemTotal(r.getInt(COL_ITEMTOTAL));
                    // As written by createRecord, at most one of these two is non-null: the key
                    // for external storage, or the bytes for in-row storage.
                    mr.encodedContextKey = r.getString(COL_ENCODEDCONTEXT);
                    mr.encodedContext = r.getBytes(COL_ENCODEDCONTEXTFD);
                    mr.setXid(r.getBytes(COL_XID));

                    mr.setUniqueKey(r.getString(COL_UNIQUEKEY));
                }
            }
            catch (Exception e)
            {
                Vector fillers = new Vector();
                fillers.addElement(e.toString());
                ErrorLog.log(SETCassette.getCassetteResourceID(),"0319",fillers);
                ErrorLog.printStackTrace(e);
                throw new ETillCassetteException("SQLException reading SETMessageRecord");
            }
            finally
            {
                // endQuery always runs. If it throws, its ETillCassetteException replaces whatever
                // the try block was returning or throwing.
                try
                {
                    archive.endQuery();
                }
                catch (Exception e)
                {
                    Vector fillers = new Vector();
                    fillers.addElement(e.toString());
                    ErrorLog.log(SETCassette.getCassetteResourceID(),"0319",fillers);
                    ErrorLog.printStackTrace(e);
                    throw new ETillCassetteException("SQLException reading SETMessageRecord");
                }
            }
        }
        // The binary field is read after the lock is released and the query has ended. Its bytes
        // replace the null read from COL_ENCODEDCONTEXTFD.
        if (mr != null && mr.encodedContextKey != null)
        {
            mr.encodedContext = ETillArchive.readBinaryField(mr.encodedContextKey);
        }
        return mr;
    }

    /*********************************************************************
     * Set value methods
     *
     ********************************************************************/
    public void setMerchantName(String v) { merchantName = v; }
    public void setOrderNumber(String v) { orderNumber = v; }
    public void setTransactionNumber(String v) { transactionNumber = v; }
    public void setAcquirerBIN(String v) { acquirerBIN = v; }
    public void setAcquirerBusinessID(String v) { acquirerBusinessID = v; }
    public void setAccountNumber(String v) { accountNumber = v; }
    public void setMessageType(short v) { messageType = v; }
    public void setBrandID(String v) { brandID = v; }
    public void setBin(String v) { bin = v; }
    public void setLanguage(String v) { language = v; }
    private void setTimeReceived(Timestamp v) { timestamp = v; }
    public void setUserExitFailure(byte[] v) { userExitFailure = v; }
    private void setIdempotencyFailure(short v) { idempotencyFailure = v; }
    /**
     * The public no-argument flag setters can only set a flag to TRUE. The private short overloads
     * exist so that retrieval can restore whatever value was stored.
     */
    public void setIdempotencyFailure() { idempotencyFailure = TRUE; }
    private void setInternalFailure(short v) { internalFailure = v; }
    public void setInternalFailure() { internalFailure = TRUE; }
    public void setRrpid(byte[] v) { rrpid = v; }
    public void setAuthRRPID(byte[] v) { authRRPID = v; }
    public void setBatchID(int v) { batchID = v; }
    public void setBatchItemID(int v) { batchItemID = v; }
    public void setItemAmount(int v) { itemAmount = v; }
    public void setItemAmountExp10(int v) { itemAmountExp10 = v; }
    public void setItemCurrency(short v) { itemCurrency = v; }
    public void setMarketSpecDataID(short v) { marketSpecDataID = v; }
    public void setAuthToken(byte[] v) { authToken = v; }
    private void setCaptureNow(short v) { captureNow = v; }
    public void setCaptureNow() { captureNow = TRUE; }
    private void setItemSentToPayGway(short v) { itemSentToPayGway = v; }
    public void setItemSentToPayGway() { itemSentToPayGway = TRUE; }
    public void setRespReason(short v) { respReason = v; }
    public void setAuthCode(short v) { authCode = v; }
    public void setAuthRevCode(short v) { authRevCode = v; }
    public void setValidationCode(String v) { validationCode = v; }
    public void setAuthCharInd(short v) { authCharInd = v; }
    public void setApprovalCode(String v) { approvalCode = v; }
    public void setAuthReturnNumber(int v) { authReturnNumber = v; }
    public void setLogRefID(String v) { logRefID = v; }
    public void setPan(String v) { pan = v; }
    public void setCardExpiry(String v) { cardExpiry = v; }
    public void setCurrConvRate(double v) { currConvRate = v; }
    public void setCardCurrencyCode(int v) { cardCurrencyCode = v; }
    public void setCapCode(short v) { capCode = v; }
    public void setCapRevOrCredCode(short v) { capRevOrCredCode = v; }
    public void setErrorCode(short v) { errorCode = v; }
    public void setErrorOID(int v) { errorOID = v; }
    public void setAvsResult(short v) { avsResult = v; }
    public void setItemTotal(int v) { itemTotal = v; }
    public void setItemDelayedTilGwOK() { itemDelayedTilGwOK = TRUE; }
    private void setItemDelayedTilGwOK(short v) { itemDelayedTilGwOK = v; }
    /**
     * A time in milliseconds is converted through getTimestamp, so the milliseconds are lost; the
     * Timestamp overload stores its argument unchanged.
     */
    public void setDelayAuthResendTim(long l) { DelayAuthResendTim = getTimestamp(l); }
    public void setDelayAuthResendTim(Timestamp cal) { DelayAuthResendTim = cal; }
    public void setEncodedContext(byte[] v) { encodedContext = v; }
    public void setProtocolData(Hashtable v) {}
    public void setXid(byte[]v) {xid = v;}
    public void setUniqueKey(String v) { uniqueKey = v; }
    /*********************************************************************
     * Get value methods
     *
     ********************************************************************/
    public String getMerchantName() { return merchantName; }
    public String getOrderNumber() { return orderNumber; }
    public String getTransactionNumber() { return transactionNumber; }
    public String getAcquirerBIN() { return acquirerBIN; }
    public String getAcquirerBusinessID() { return acquirerBusinessID; }
    public String getAccountNumber() { return accountNumber; }
    public short getMessageType() { return messageType; }
    public String getBrandID() { return brandID; }
    public String getBin() { return bin; }
    public String getLanguage() { return language; }
    /**
     * Returns the receive time set by the constructor or by retrieval; there is no public setter
     * for it.
     */
    public Timestamp getTimeReceived() { return timestamp; }
    public byte[] getUserExitFailure() { return userExitFailure; }
    public short getIdempotencyFailure() { return idempotencyFailure; }
    public short getInternalFailure() { return internalFailure; }
    public byte[] getRrpid() { return rrpid; }
    public byte[] getAuthRRPID() { return authRRPID; }
    public int getBatchID() { return batchID; }
    public int getBatchItemID() { return batchItemID; }
    public int getItemAmount() { return itemAmount; }
    public int getItemAmountExp10() { return itemAmountExp10; }
    public short getItemCurrency() { return itemCurrency; }
    public short getMarketSpecDataID() { return marketSpecDataID; }
    public byte[] getAuthToken() { return authToken; }
    public short getCaptureNow() { return captureNow; }
    public short getItemSentToPayGway() { return itemSentToPayGway; }
    public short getRespReason() { return respReason; }
    public short getAuthCode() { return authCode; }
    public short getAuthRevCode() { return authRevCode; }
    public String getValidationCode() { return validationCode; }
    public short getAuthCharInd() { return authCharInd; }
    public String getApprovalCode() { return approvalCode; }
    public int getAuthReturnNumber() { return authReturnNumber; }
    public String getLogRefID() { return logRefID; }
    public String getPan() { return pan; }
    public String getCardExpiry() { return cardExpiry; }
    public double getCurrConvRate() { return currConvRate; }
    public int getCardCurrencyCode() { return cardCurrencyCode; }
    public short getCapCode() { return capCode; }
    public short getCapRevOrCredCode() { return capRevOrCredCode; }
    public short getErrorCode() { return errorCode; }
    public int getErrorOID() { return errorOID; }
    public short getAvsResult() { return avsResult; }
    public int getItemTotal() { return itemTotal; }
    public short getItemDelayedTilGwOK() { return itemDelayedTilGwOK; }
    public Timestamp getDelayAuthResendTim() { return DelayAuthResendTim; }
    public byte[] getEncodedContext() { return encodedContext; }
    public Hashtable getProtocolData() { return protocolData; }
    public byte[] getXid(){return xid;}
    public String getUniqueKey() { return uniqueKey; }

    public String toString()
    {
        String s = new String();
        // Writes one "COLUMN = value" line per field. Byte-array fields print with the default
        // array toString, which shows type and identity, not their contents.
        s =	new StringBuffer("   SETMessageRecord Fields   ").append(System.getProperty("line.separator")).append(COL_MERCHANTNAME).append(" = ").append(getMerchantName()).append(System.getProperty("line.separator")).append(COL_ORDERNUMBER).append(" = ").append(getOrderNumber()).append(System.getProperty("line.separator")).append(COL_TRANSACTIONNUMBER).append(" = ").append(getTransactionNumber()).append(System.getProperty("line.separator")).append(COL_ACQUIRERBIN).append(" = ").append(getAcquirerBIN()).append(System.getProperty ("line.separator")).append(COL_ACQUIRERBUSINESSID).append(" = ").append(getAcquirerBusinessID()).append(System.getProperty("line.separator")).append(COL_ACCOUNTNUMBER).append(" = ").append(getAccountNumber()).append(System.getProperty("line.separator")).append(COL_MESSAGETYPE).append(" = ").append(getMessageType()).append(System.getProperty("line.separator")).append(COL_BRANDID).append(" = ").append(getBrandID()).append(System.getProperty("line.separator")).append(COL_BIN).append(" = ").append(getBin()).append(System.getProperty("line.separator")).append(COL_LANGUAGE).append(" = ").append(getLanguage()).append(System.getProperty("line.separator")).append(COL_TIMERECEIVED).append(" = ").append(getTimeReceived()).append(System.getProperty("line.separator")).append(COL_USEREXITFAILURE).append(" = ").append(getUserExitFailure()).append(System.getProperty("line.separator")).append(COL_IDEMPOTENCYFAILURE).append(" = ").append(getIdempotencyFailure()).append(System.getProperty("line.separator")).append(COL_INTERNALFAILURE).append(" = ").append(getInternalFailure()).append(System.getProperty("line.separator")).append(COL_RRPID).append(" = ").append(getRrpid()).append(System.getProperty("line.separator")).append(COL_AUTHRRPID).append(" = ").append(getAuthRRPID()).append(System.getProperty("line.separator")).append(COL_BATCHID).append(" = ").append(getBatchID()).append(System.getProperty("line.separator")).append(COL_BATCHITEMID).append(" = ").append(getBatchItemID()).append(System.getProperty("line.separator")).append(COL_ITEMAMOUNT).append(" = ").append(getItemAmount()).append(System.getProperty("line.separator")).append(COL_ITEMAMOUNTEXP10).append(" = ").append(getItemAmountExp10()).append(System.getProperty("line.separator")).append(COL_ITEMCURRENCY).append(" = ").append(getItemCurrency()).append(System.getProperty("line.separator")).append(COL_MARKETSPECDATAID).append(" = ").append(getMarketSpecDataID()).append(System.getProperty("line.separator")).append(COL_AUTHTOKEN).append(" = ").append(getAuthToken()).append(System.getProperty("line.separator")).append(COL_CAPTURENOW).append(" = ").append(getCaptureNow()).append(System.getProperty("line.separator")).append(COL_ITEMSENTTOPAYGWAY).append(" = ").append(getItemSentToPayGway()).append(System.getProperty("line.separator")).append(COL_RESPREASON).append(" = ").append(getRespReason()).append(System.getProperty("line.separator")).append(COL_AUTHCODE).append(" = ").append(getAuthCode()).append(System.getProperty("line.separator")).append(COL_AUTHREVCODE).append(" = ").append(getAuthRevCode()).append(System.getProperty("line.separator")).append(COL_VALIDATIONCODE).append(" = ").append(getValidationCode()).append(System.getProperty("line.separator")).append(COL_AUTHCHARIND).append(" = ").append(getAuthCharInd()).append(System.getProperty("line.separator")).append(COL_APPROVALCODE).append(" = ").append(getApprovalCode()).append(System.getProperty("line.separator")).append(COL_AUTHRETURNNUMBER).append(" = ").append(getAuthReturnNumber()).append(System.getProperty("line.separator")).append(COL_LOGREFID).append(" = ").append(getLogRefID()).append(System.getProperty("line.separator")).append(COL_CURRCONVRATE).append(" = ").append(getCurrConvRate()).append(System.getProperty("line.separator")).append(COL_CARDCURRENCYCODE).append(" = ").append(getCardCurrencyCode()).append(System.getProperty("line.separator")).append(COL_CAPCODE).append(" = ").append(getCapCode()).append(System.getProperty("line.separator")).append(COL_CAPREVORCREDCODE).append(" = ").append(getCapRevOrCredCode()).append(System.getProperty("line.separator")).append(COL_ERRORCODE).append(" = ").append(getErrorCode()).append(System.getProperty("line.separator")).append(COL_ERROROID).append(" = ").append(getErrorOID()).append(System.getProperty("line.separator")).append(COL_AVSRESULT).append(" = ").append(getAvsResult()).append(System.getProperty("line.separator")).append(COL_ITEMTOTAL).append(" = ").append(getItemTotal()).append(System.getProperty("line.separator")).append(COL_ITEMDELAYEDTILGWOK).append(" = ").append(getItemDelayedTilGwOK()).append(System.getProperty("line.separator")).append(COL_DELAYAUTHRESENDTIM).append(" = ").append(getDelayAuthResendTim()).append(System.getProperty("line.separator")).append(COL_ENCODEDCONTEXT).append(" = ").append(getEncodedContext()).append(System.getProperty("line.separator")).append(COL_XID).append(" = ").append(getXid()).append(System.getProperty("line.separator")).append(COL_UNIQUEKEY).append(" = ").append(getUniqueKey()).append(System.getProperty("line.separator")).toString();
        return s;
    }
    /*********************************************************************
     * This method gets a timestamp from a long.
     *
     ********************************************************************/
    private Timestamp getTimestamp(long l)
    {
        // Rebuilds the moment from local-time calendar fields through the Timestamp year-month-day
        // constructor. The year is offset by 1900 and the zero-based month is passed through
        // unchanged. Nanoseconds are set to 0, so for example 12:00:05.999 becomes 12:00:05.0.
        GregorianCalendar temp = new GregorianCalendar();
        Date px = new Date(l);
        temp.setTime(px);
        Timestamp time = 
            new Timestamp(temp.get(Calendar.YEAR)-1900,
                          temp.get(Calendar.MONTH),
                          temp.get(Calendar.DAY_OF_MONTH),
                          temp.get(Calendar.HOUR_OF_DAY),
                          temp.get(Calendar.MINUTE),
                          temp.get(Calendar.SECOND),
                          0);
        // The result always holds whole seconds, which is the form stored in TIMERECEIVED by
        // createRecord.
        return time;
    }
}
