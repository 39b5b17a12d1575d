/*
 * Converts one message record read from the old schema into a row of the ETSETMESSAGES table in
 * the new schema. The constructor copies the source record's fields. It fills account numbers from
 * DBMigrate.accountNumHashTable and credit transaction numbers from DBPResParms.allCredNumbers,
 * and folds four shadow message types onto plain ones. insertNewRecord builds an INSERT that
 * leaves out null reference fields and binds values in the same order. When an encoded context
 * exists, it then hands those bytes to createBinaryField, which stores them as numbered chunks in
 * ETBINARYDATA under the record's unique key. setBinaryDataFieldLength has to run before any
 * chunking, because the chunk size is a static field shared by every instance.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETConstants;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class NewSETMessageRecord implements SETConstants {
  /**
   * Joined with the schema name passed to insertNewRecord, giving schema.ETSETMESSAGES.
   */
  private static final String TABLENAME = "ETSETMESSAGES";
  
  private static final String COL_MERCHANTNAME = "MERCHANTNAME";
  private static final String COL_ORDERNUMBER = "ORDERNUMBER";
  private static final String COL_TRANSACTIONNUMBER = "TRANSACTIONNUMBER";
  private static final String COL_ACCOUNTNUMBER = "ACCOUNTNUMBER";
  private static final String COL_MESSAGETYPE = "MESSAGETYPE";
  private static final String COL_TIMERECEIVED = "TIMERECEIVED";
  private static final String COL_USEREXITFAILURE = "USEREXITFAILURE";
  private static final String COL_IDEMPOTENCYFAILURE = "IDEMPOTENCYFAILURE";
  private static final String COL_INTERNALFAILURE = "INTERNALFAILURE";
  private static final String COL_RRPID = "RRPID";
  private static final String COL_AUTHRRPID = "AUTHRRPID";
  private static final String COL_BATCHID = "BATCHID";
  private static final String COL_BATCHITEMID = "BATCHITEMID";
  private static final String COL_ITEMAMOUNT = "AMOUNT";
  private static final String COL_ITEMAMOUNTEXP10 = "AMOUNTEXP10";
  private static final String COL_ITEMCURRENCY = "CURRENCY";
  private static final String COL_MARKETSPECDATAID = "MARKETSPECDATAID";
  private static final String COL_AUTHTOKEN = "AUTHTOKEN";
  private static final String COL_CAPTURENOW = "CAPTURENOW";  
  private static final String COL_ITEMSENTTOPAYGWAY = "ITEMSENTTOPAYGWAY";
  private static final String COL_RESPREASON = "RESPREASON";
  private static final String COL_AUTHCODE = "AUTHCODE";
  private static final String COL_AUTHREVCODE = "AUTHREVCODE";
  private static final String COL_VALIDATIONCODE = "VALIDATIONCODE";
  private static final String COL_AUTHCHARIND = "AUTHCHARIND";
  private static final String COL_APPROVALCODE = "APPROVALCODE";
  private static final String COL_AUTHRETURNNUMBER = "AUTHRETURNNUMBER";
  private static final String COL_LOGREFID = "LOGREFID";
  private static final String COL_PAN = "PAN";
  private static final String COL_CARDEXPIRY = "CARDEXPIRY"; 
  private static final String COL_CURRCONVRATE = "CURRCONVRATE";
  private static final String COL_CARDCURRENCYCODE = "CARDCURRENCYCODE";
  private static final String COL_CAPCODE = "CAPCODE";
  private static final String COL_CAPREVORCREDCODE = "CAPREVORCREDCODE";
  private static final String COL_ERRORCODE = "ERRORCODE";
  private static final String COL_ERROROID = "ERROROID";
  private static final String COL_AVSRESULT = "AVSRESULT";
  private static final String COL_ITEMTOTAL = "ITEMTOTAL";
  private static final String COL_ITEMDELAYEDTILGWOK = "ITEMDELAYEDTILGWOK";
  private static final String COL_DELAYAUTHRESENDTIM = "DELAYAUTHRESENDTIM";
  private static final String COL_ENCODEDCONTEXT = "ENCODEDCONTEXT";
  private static final String COL_XID = "XID";
  private static final String COL_UNIQUEKEY = "UNIQUEKEY";
  /**
   * Table that receives the encoded context split into chunks, one row per chunk.
   */
  public static final String BINARYDATA = "ETBINARYDATA";
  /**
   * Same column name as COL_UNIQUEKEY, so chunk rows carry the key that the message row stores for
   * its encoded context.
   */
  public static final String COL_OFUNIQUEKEY = "UNIQUEKEY";
  /**
   * Holds the zero-based chunk index, so the chunks can be read back in order.
   */
  public static final String COL_INDEX = "SEQUENCENUMBER";
  public static final String COL_DATAUNIT = "DATAUNIT";
  /**
   * Bytes per chunk, shared by all instances. It stays 0 until setBinaryDataFieldLength runs, and
   * getNumPartitions divides by it.
   */
  public static int binaryDataFieldLength;  
  private static final short TRUE = 1;
  
  private static String Copyright(){return " (c) Copyright Sample Vendor 1997, 1998.";}

  public String  merchantName;
  public String orderNumber;
  public String accountNumber;
  public String transactionNumber;
  public String acquirerBusinessID;
  /**
   * After construction this holds the remapped type, for example 12 for a source type of 1405, and
   * that value is what gets inserted.
   */
  public short  messageType = -1;
  
  // basic message
  public Timestamp timeReceived;    
  public byte[] userExitFailure;
  public short idempotencyFailure;
  public short internalFailure;
  
  public byte[] rrpid;
  public byte[]  authRRPID;
  
  // Batch stuff 
  public int batchID = -1;
  /**
   * Copied from the source record. The constructor does not change it.
   */
  public int  batchItemID = -1;
 
  public int itemAmount = -1;
  public int itemAmountExp10 = -1;
  public short itemCurrency = -1;

  public short marketSpecDataID = -1;
  public byte[] authToken;   // currently not set
  public short captureNow;
  public short itemSentToPayGway; // currently not set

  public short respReason = -1;
  public short authCode = -1;
  public short authRevCode = -1;
  public String validationCode;
  public short authCharInd = -1;
  public String approvalCode;
  public int authReturnNumber = -1;
  public String logRefID;
  
  public String pan;
  public String cardExpiry;

  // Currency conversion data
  public double currConvRate = -1.0;
  public int cardCurrencyCode = -1;
  
  // Capture authenticators
  public short capCode = -1;
  public short capRevOrCredCode = -1;
    
  public short avsResult = -1;
  public int itemTotal = -1;
 
  // Other message-only
  public short itemDelayedTilGwOK;
  public Timestamp DelayAuthResendTim;
  public byte[] encodedContext;

  public byte[]  protocolData;
      
  public byte[]  xid;
  
  public short	  errorCode = -1;
  public int      errorOID = -1;  
  /**
   * Written to the UNIQUEKEY column and also used as the key for the encoded context chunks.
   */
  public String uniqueKey;
  /**
   * Stays null until insertNewRecord finds a non-null encodedContext and copies uniqueKey into it.
   */
  public String encodedContextKey;
  
  /**
   * Builds the new-format record from a source record. Identifying fields are settled first,
   * because the second switch tests the remapped messageType. Any exception is printed and turned
   * into a MigException.
   */
  public NewSETMessageRecord(OrgSETMessageRecord temp) throws MigException {
    try {
      merchantName = temp.getMerchantName();
      orderNumber = temp.getOrderNumber();
      messageType = temp.getMessageType();
      uniqueKey = temp.getUniqueKey();

      // Sets transactionNumber and accountNumber by message type. A null left here makes
      // insertNewRecord omit that column from the statement.
      switch (messageType) {
        // Type 1 gets no transaction or account number, so neither column appears in its INSERT.
        case 1:
          transactionNumber = null;
          accountNumber = null;
          break;
        case 2: 
        case 3:
        case 4:
          transactionNumber = null;
          // The lookup key is merchant name, acquirer BIN and acquirer business ID joined as one
          // string. If the lookup yields null, the account column is omitted.
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          break;
        case 7:        
        case 8:        
        case 9:        
        case 10:  
        case 11:  
        case 13:
          // These types always use transaction number "1". Only the account number is looked up.
          transactionNumber = "1";
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          break;          
        case 15:
        case 17:        
          // Credit-style types take their transaction number from the credit table, keyed by the
          // record's unique key rather than by merchant.
          transactionNumber = (String) DBPResParms.allCredNumbers.get(uniqueKey);
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          break;
        // shadow messages are stored under their plain message type
        case 1405:
          // Example: a source type 1405 leaves with messageType 12, orderNumber "0" and
          // transactionNumber "1". Types 1407 and 1408 instead look up the credit number, as types
          // 15 and 17 do.
          transactionNumber = "1";
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          orderNumber = "0";
          messageType = 12;
          break;
        case 1406:          
          transactionNumber = "1";
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          orderNumber = "0";
          messageType = 14;
          break;
        case 1407:          
          transactionNumber = (String) DBPResParms.allCredNumbers.get(uniqueKey);
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          orderNumber = "0";
          messageType = 16;
          break;
        case 1408:          
          transactionNumber = (String) DBPResParms.allCredNumbers.get(uniqueKey);
          accountNumber = (String) DBMigrate.accountNumHashTable.get(merchantName + temp.getAcquirerBIN() + temp.getAcquirerBusinessID());
          orderNumber = "0";
          messageType = 18;
          break;
        // Any other type, such as 5 or 12, leaves both numbers null and keeps its type and order
        // number unchanged.
        default:
          break;
      }

      // Copied first so that every type has a batch ID. The switch below only adjusts it.
      batchID = temp.getBatchID();
   
      // Tests the remapped type, so a shadow type that became 12, 14, 16 or 18 never reaches cases
      // 8 or 10.
      switch (messageType) {
        case 8:
        case 10:      
          // Because batchID already holds the source value, the only real change here is that -1
          // becomes 0 for types 8 and 10 when captureNow is non-zero. Example: batch -1 with
          // captureNow 1 gives 0, while batch 5 stays 5.
          if (temp.getCaptureNow() != 0) {
            if (temp.getBatchID() != -1)
              batchID = temp.getBatchID();
            else
              batchID = 0;
          }  
          break;
        default:
          break;
      } //end of switch 
    
      // The remaining fields are copied straight across with no conversion.
      timeReceived = temp.getTimeReceived();
      userExitFailure = temp.getUserExitFailure();
      idempotencyFailure = temp.getIdempotencyFailure();
      internalFailure = temp.getInternalFailure();
    
      rrpid = temp.getRrpid();
      authRRPID = temp.getAuthRRPID();

      itemAmount = temp.getItemAmount();
      itemAmountExp10 = temp.getItemAmountExp10();
      itemCurrency = temp.getItemCurrency();
      marketSpecDataID = temp.getMarketSpecDataID();
   
      captureNow = temp.getCaptureNow();

      respReason = temp.getRespReason();
      authCode = temp.getAuthCode();
      authRevCode = temp.getAuthRevCode();
      validationCode = temp.getValidationCode();
      authCharInd = temp.getAuthCharInd();
      approvalCode = temp.getApprovalCode();
      authReturnNumber = temp.getAuthReturnNumber();
      logRefID = temp.getLogRefID();
    
      pan = temp.getPan();
      cardExpiry = temp.getCardExpiry();

      currConvRate = temp.getCurrConvRate();
      cardCurrencyCode = temp.getCardCurrencyCode();

      errorCode = temp.getErrorCode();
      errorOID = temp.getErrorOID();  
    
      avsResult = temp.getAvsResult();
      itemTotal = temp.getItemTotal();
   
      encodedContext = temp.getEncodedContext();
      xid = temp.getXid();
    } catch (Exception e){
      // The original cause is printed but not attached to the MigException that replaces it.
      System.out.println("An error occurred while creating records for SETMessageRecord");
      e.printStackTrace();
      throw new MigException();
    }
  }
  
  /**
   * Writes this record as one row of schema.ETSETMESSAGES, then its encoded context chunks, if
   * any. The column list, placeholder list and binding sequence must skip exactly the same null
   * fields. Otherwise placeholders and values fall out of step.
   */
  public void insertNewRecord(Connection conn, String schemaName) throws MigException {
    String newStmt = new String();
    String fieldString = new String();
    String valueString = new String();

    // 44 is the character code for a comma, the separator placed before each added column and
    // placeholder.
    int comaValue = 44;


    // TIMERECEIVED always comes first and takes no leading comma, so every later entry can safely
    // start with one.
    fieldString = COL_TIMERECEIVED;
    valueString = "?";

    // Null-guarded pattern: a reference field that is null contributes neither a column nor a
    // placeholder, so the database applies its own handling for that column.
    if (merchantName != null) {
      fieldString += "" + ((char)comaValue) + COL_MERCHANTNAME;
      valueString += "" + ((char)comaValue) + "?";
    }

    if (orderNumber != null) {
      fieldString += "" + ((char)comaValue) + COL_ORDERNUMBER;
      valueString += "" + ((char)comaValue) + "?";
    }

    if (transactionNumber != null) {
      fieldString += "" + ((char)comaValue) + COL_TRANSACTIONNUMBER;
      valueString += "" + ((char)comaValue) + "?";
    }

    if (accountNumber != null) {
      fieldString += "" + ((char)comaValue) + COL_ACCOUNTNUMBER;
      valueString += "" + ((char)comaValue) + "?";
    }

    // Primitive fields such as messageType and batchID cannot be null, so their columns are always
    // listed.
    fieldString += "" + ((char)comaValue) + COL_MESSAGETYPE;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_BATCHID;
    valueString += "" + ((char)comaValue) + "?";
    
    if (userExitFailure != null) {
      fieldString += "" + ((char)comaValue) + COL_USEREXITFAILURE;
      valueString += "" + ((char)comaValue) + "?";
    }

    fieldString += "" + ((char)comaValue) + COL_IDEMPOTENCYFAILURE;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_INTERNALFAILURE;
    valueString += "" + ((char)comaValue) + "?";

    if (rrpid != null) {
      fieldString +=
        "" + ((char)comaValue) + COL_RRPID;
      valueString += "" + ((char)comaValue) + "?";
    }
    if (authRRPID != null) {
      fieldString +=
        "" + ((char)comaValue) + COL_AUTHRRPID;
      valueString += "" + ((char)comaValue) + "?";
    }

    fieldString += "" + ((char)comaValue) + COL_ITEMAMOUNT;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_ITEMAMOUNTEXP10;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_ITEMCURRENCY;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_MARKETSPECDATAID;
    valueString += "" + ((char)comaValue) + "?";

    fieldString += "" + ((char)comaValue) + COL_CAPTURENOW;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_RESPREASON;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_AUTHCODE;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_AUTHREVCODE;
    valueString += "" + ((char)comaValue) + "?";

    if (validationCode != null) {
      fieldString += "" + ((char)comaValue) + COL_VALIDATIONCODE;
      valueString += "" + ((char)comaValue) + "?";
    }

    fieldString += "" + ((char)comaValue) + COL_AUTHCHARIND;
    valueString += "" + ((char)comaValue) + "?";

    if (approvalCode != null) {
      fieldString += "" + ((char)comaValue) + COL_APPROVALCODE;
      valueString += "" + ((char)comaValue) + "?";
    }

    fieldString += "" + ((char)comaValue) + COL_AUTHRETURNNUMBER;
    valueString += "" + ((char)comaValue) + "?";

    if (logRefID != null) {
      fieldString += "" + ((char)comaValue) + COL_LOGREFID;
      valueString += "" + ((char)comaValue) + "?";
    }

    if (pan != null) {
      fieldString += "" + ((char)comaValue) + COL_PAN;
      valueString += "" + ((char)comaValue) + "?";
    }

    if (cardExpiry != null) {
      fieldString += "" + ((char)comaValue) + COL_CARDEXPIRY;
      valueString += "" + ((char)comaValue) + "?";
    }

    fieldString += "" + ((char)comaValue) + COL_CURRCONVRATE;
    valueString += "" + ((char)comaValue) + "?";
    fieldString +=
      "" + ((char)comaValue) + COL_CARDCURRENCYCODE;
    valueString += "" + ((char)comaValue) + "?";

    fieldString += "" + ((char)comaValue) + COL_ERRORCODE;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_ERROROID;
    valueString += "" + ((char)comaValue) + "?";

    fieldString += "" + ((char)comaValue) + COL_AVSRESULT;
    valueString += "" + ((char)comaValue) + "?";
    fieldString += "" + ((char)comaValue) + COL_ITEMTOTAL;
    valueString += "" + ((char)comaValue) + "?";

    // The ENCODEDCONTEXT column receives the key string, not the bytes. The bytes go to the binary
    // data table under that key.
    if (encodedContext != null) {
        fieldString += "" + ((char)comaValue) + COL_ENCODEDCONTEXT;
        valueString += "" + ((char)comaValue) + "?";
    }

    if (xid != null) {
      fieldString += "" + ((char)comaValue) + COL_XID;
      valueString += "" + ((char)comaValue) + "?";
    }
    // UNIQUEKEY is always listed last, matching the final setString in the binding sequence.
    fieldString += "" + ((char)comaValue) + COL_UNIQUEKEY;
    valueString += "" + ((char)comaValue) + "?";


    // Example shape for a type 1 record with only a merchant name set: INSERT INTO S.ETSETMESSAGES
    // (TIMERECEIVED,MERCHANTNAME,MESSAGETYPE,BATCHID,...,UNIQUEKEY) VALUES  (?,?,?,?,...,?).
    newStmt = "INSERT INTO " +
              schemaName +
              "." +
              TABLENAME +
              " (" +
              fieldString +
              ") VALUES " +
              " (" +
              valueString +
              ")";
    
    try {
      PreparedStatement pstmt = conn.prepareStatement(newStmt);
      // The parameter index advances only when a value is bound, mirroring how the column list
      // grew.
      int count = 1;
      pstmt.clearParameters();
      pstmt.setTimestamp(count++, timeReceived );
      if (merchantName != null)
        pstmt.setString(count++, merchantName);
      if (orderNumber != null)
        pstmt.setString(count++, orderNumber);
      if (transactionNumber != null)
        pstmt.setString(count++, transactionNumber);
      if (accountNumber != null)
        pstmt.setString(count++, accountNumber);
  
      pstmt.setShort(count++, messageType);
      pstmt.setInt(count++, batchID);
  
      if (userExitFailure != null) {
        // For the one product name checked here, the bytes go through a stream with an explicit
        // length. Other databases get setBytes.
        if (DBMigrate.getDatabaseProductName().equals("Oracle")) {
          pstmt.setBinaryStream(count++, new ByteArrayInputStream(userExitFailure), userExitFailure.length);
        } else {
          pstmt.setBytes(count++, userExitFailure);  
        }
      }
  
      pstmt.setShort(count++, idempotencyFailure);
      pstmt.setShort(count++, internalFailure);
  
      if (rrpid != null)
         pstmt.setBytes(count++, rrpid);
      if (authRRPID != null)
        pstmt.setBytes(count++, authRRPID);
  
      pstmt.setInt(count++, itemAmount);
      pstmt.setInt(count++, itemAmountExp10);
      pstmt.setShort(count++, itemCurrency);
      pstmt.setShort(count++, marketSpecDataID);
  
      pstmt.setShort(count++, captureNow);
      pstmt.setShort(count++, respReason);
      pstmt.setShort(count++, authCode);
      pstmt.setShort(count++, authRevCode);
      
      if (validationCode != null)
        pstmt.setString(count++, validationCode);
      pstmt.setShort(count++, authCharInd);
      
      if (approvalCode != null)
        pstmt.setString(count++, approvalCode);
      pstmt.setInt(count++, authReturnNumber);
      
      if (logRefID != null)
        pstmt.setString(count++, logRefID);
      if (pan != null)
        pstmt.setString(count++, pan);
      if (cardExpiry != null)
        pstmt.setString(count++, cardExpiry);
  
      pstmt.setDouble(count++, currConvRate);
      pstmt.setInt(count++, cardCurrencyCode);
  
      pstmt.setShort(count++, errorCode);
      pstmt.setInt(count++, errorOID);
  
      pstmt.setShort(count++, avsResult);
      pstmt.setInt(count++, itemTotal);
  
      if (encodedContext != null) {
          // The key is recorded here so that createBinaryField, called after the row insert,
          // stores the chunks under the same value.
          encodedContextKey = uniqueKey;
          pstmt.setString(count++, encodedContextKey);
      }
      if (xid != null)
        pstmt.setBytes(count++, xid);
      
      pstmt.setString(count++, uniqueKey);
      
      // The message row is inserted before any chunk rows.
      pstmt.executeUpdate();
      pstmt.close();
      pstmt = null;
      
      // Without an encoded context no chunk rows are written, and the method ends after the single
      // insert.
      if (encodedContext == null) {
      	return;
      }

      // create a new binary data for encoded context
      createBinaryField(encodedContext, encodedContextKey, schemaName, conn);
    } catch (Exception ex) {
      System.out.println("An error occurred while writing the eTill 1.2 database table ETSETMessages");
      // A MigException thrown by createBinaryField has already printed its own trace, so only
      // other exceptions are printed here.
      if (!(ex instanceof com.ibm.etill.migrate.MigException)) {
        ex.printStackTrace();
      }
      throw new MigException();
    }
  } 
  
  /**
   * Rounds up so that a partial last chunk still counts. Example: 70000 bytes at 32000 per chunk
   * gives ceil(2.1875) = 3.
   */
  private int getNumPartitions(int length) {
    return (int)Math.ceil((double)length / (double)binaryDataFieldLength);
  }
  
  /**
   * Splits data into chunks of binaryDataFieldLength bytes and inserts one ETBINARYDATA row per
   * chunk, carrying oid and a sequence number from 0. Each chunk uses its own prepared statement,
   * which is closed after its update.
   */
  public void createBinaryField(byte[] data, String oid, String schemaName, Connection conn) throws MigException {
    String insertString = "INSERT INTO " +
                              schemaName +
                              "." +
                              BINARYDATA +
                              " ( " +
                              COL_OFUNIQUEKEY +
                              "," +
                              COL_INDEX +
                              "," +
                              COL_DATAUNIT +
                              " ) " +
                              "VALUES (?, ?, ?)";
                              
    PreparedStatement pstmt;                         
    byte[] curprt;                         
    // Empty data writes no rows at all.
    if (data.length == 0) {
      return;
    }

    try {
      int numPartitions = getNumPartitions(data.length);
      for (int i = 0; i < numPartitions; i++) {
        pstmt = conn.prepareStatement(insertString);
        int len;
        // Every chunk but the last is full. The last takes what remains: with 70000 bytes, chunks
        // 0 and 1 hold 32000 each and chunk 2 holds 70000 - 2*32000 = 6000.
        if(i < numPartitions-1) {
          len = binaryDataFieldLength;
        } else {
          len = data.length - i * binaryDataFieldLength;
        }
        int next = 1;
        pstmt.clearParameters();
        pstmt.setString(next++, oid);
        pstmt.setInt(next++, i);
        if (DBMigrate.getDatabaseProductName().equals("Oracle")) {
          // The stream reads the chunk's slice directly from data at offset i times the chunk
          // size, so no copy is made.
          pstmt.setBinaryStream(next++, new ByteArrayInputStream(data, (i * binaryDataFieldLength), len), len);
        } else {
          // Other databases receive a fresh array holding just this chunk's bytes.
          curprt = new byte[len];
          System.arraycopy(data, i*binaryDataFieldLength, curprt, 0, len);
          pstmt.setBytes(next++, curprt);
        }
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        curprt = null;
      }
    } catch (SQLException sqle) {
        // Only SQLException is caught here. Any other exception passes to the caller unchanged.
        System.out.println("An error occurs when inserting record to the binary data table.");
        sqle.printStackTrace();
        throw new MigException();
    }
  }

  /**
   * Sets the chunk size to 32000 whichever product name DBMigrate reports. It must be called
   * before createBinaryField, or the size remains 0.
   */
  public static void setBinaryDataFieldLength() {
    if (DBMigrate.getDatabaseProductName().equals("Oracle")) {
      binaryDataFieldLength = 32000;
    } else {
      binaryDataFieldLength = 32000;
    }
  }
}
