package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.Archivable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements a wrapper for data which will be archived to the
 * archive.
 */
public final class BatchItem implements Archivable
{
  public static final short PaymentType = 1;
  public static final short CreditType  = 2;

  public static final String BATCHCONTENT = "ETBATCHCONTENT";
  public static final String SETBATCHCONTENT = "ETSETBATCHCONTENT";

  // ETBATCHCONTENT and ETSETBATCHCONTENT columns
  public static final String COL_UNIQUEKEY = "UNIQUEKEY";
  public static final String COL_MERCHANTNAME = "MERCHANTNAME";
  public static final String COL_ORDERNUMBER = "ORDERNUMBER";
  public static final String COL_TRANSACTIONNUMBER = "TRANSACTIONNUMBER";
  public static final String COL_TRANSACTIONTYPE = "TRANSACTIONTYPE";
  public static final String COL_ACCOUNTNUMBER = "ACCOUNTNUMBER";
  public static final String COL_MESSAGETYPE = "MESSAGETYPE";
  public static final String COL_RESPONSEMESSAGE = "RESPONSEMESSAGE";
  public static final String COL_BATCHITEMID = "BATCHITEMID";
  public static final String COL_BATCHID = "BATCHID";
  public static final String COL_BATCHKEY = "BATCHKEY";
  public static final String COL_ITEMAMOUNT = "ITEMAMOUNT";
  public static final String COL_ITEMAMOUNTEXP10 = "ITEMAMOUNTEXP10";
  public static final String COL_ITEMCURRENCY = "ITEMCURRENCY";
  public static final String COL_CREDITAMOUNT = "CREDITAMOUNT";
  public static final String COL_DEBITAMOUNT  = "DEBITAMOUNT";
  public static final String COL_RETURNCODE   = "RETURNCODE";
  public static final String COL_AUTHRRPID    = "AUTHRRPID";

  // ETBATCHCONTENT fields
  public String uniqueKey;
  public String merchantName;
  public String orderNumber;
  public String transactionNumber;
  public short  transactionType;
  public String accountNumber;

  // fields stored in ETBATCHCONTENT or ETSETBATCHCONTENT
  public short  msgType;
  public String responseMessage;
  public int    batchItemID;
  public int    batchID;
  public String batchKey;
  public int    itemAmount;
  public int    itemAmountExp10;
  public short  itemCurrency;
  public int    creditAmount;
  public int    debitAmount;
  public short  returnCode;
  public byte[] authrrpid;

  // utility function for determining generic message type
  private short genericMessageType()
  {
    short genericRC;
    switch (this.msgType)
      {
      // Message types 8 and 12 share generic code 0; any type outside 8, 12, 14, 16, 18 is
      // rejected with an exception.
      case 8 :
      case 12 :
        genericRC = 0;
        break;
      case 14 :
        genericRC = 1;
        break;
      case 16 :
        genericRC = 2;
        break;
      case 18 :
        genericRC = 3;
        break;
      default:
        throw new ETillCassetteException();
      }
    return genericRC;
  }

  // Used for creating archived BatchItems.  This constructor should NOT be
  // used for creating and prepopulating other BatchItems.
  /**
   * BatchItem Constructor. Meant for creating and archiving new BatchItems.
   * @param SETTrx     SET transaction related to this item
   * @param batch      batch corresponding to this item
   * @param batchItem  actual transaction record corresponding to this item
   * @param trxParms   relevant SET information for this item
   */
  public BatchItem(SETTransaction SETTrx, SETBatch batch, SETMessageRecord batchItem, ProcessMessageParms trxParms)
  {
    // The result is discarded; the call is kept for whatever it does on the transaction before the
    // fields are read.
    SETTrx.getSETOrder();

    // ETBATCHCONTENT fields
    uniqueKey         = Supervisor.getUniqueKey();
    merchantName      = batch.merchantName;
    orderNumber       = SETTrx.myTransaction().getOrderNumber();
    transactionNumber = SETTrx.myTransaction().getTransactionNumber();
    accountNumber     = batch.accountNumber;

    // fields stored in ETBATCHCONTENT or ETSETBATCHCONTENT
    msgType           = batchItem.getMessageType();
    responseMessage   = batchItem.getUniqueKey();
    batchItemID       = batchItem.batchItemID;
    batchID           = batch.batchID;
    batchKey          = batch.uniqueKey;
    itemAmount        = batchItem.itemAmount;
    itemAmountExp10   = batchItem.itemAmountExp10;
    itemCurrency      = batchItem.itemCurrency;
    authrrpid         = batchItem.getAuthRRPID();

    // The message type sets the item's direction: 8 and 12 credit the full amount, 14 credits only
    // the part above the payment's deposit amount, 16 debits the full amount, and 18 debits only
    // the part above the credit amount. For example, with type 14, itemAmount 500 and
    // depositAmount 300, creditAmount is 200.
    switch (msgType)
      {
      case 8 :
      case 12 :
        this.transactionType = BatchItem.PaymentType;
        this.returnCode      = batchItem.capCode;
  this.creditAmount    = itemAmount;
  this.debitAmount     = 0;
        break;
      case 14 :
        // The casts hold only if type 14 always comes with a SETPayment and type 18 with a
        // SETCredit; any other pairing throws ClassCastException.
        SETPayment pmt  = (SETPayment)SETTrx;
        this.transactionType = BatchItem.PaymentType;
        this.returnCode      = batchItem.capRevOrCredCode;
        this.creditAmount    = itemAmount - pmt.myPayment.depositAmount;
        this.debitAmount     = 0;
        break;
      case 16 :
        this.transactionType = BatchItem.CreditType;
        this.returnCode      = batchItem.capRevOrCredCode;
        this.creditAmount    = 0;
        this.debitAmount     = itemAmount;
        break;
      case 18 :
        SETCredit cr = (SETCredit)SETTrx;
        this.transactionType = BatchItem.CreditType;
        this.returnCode      = batchItem.capRevOrCredCode;
        this.creditAmount    = 0;
        this.debitAmount     = itemAmount - cr.myCredit.amount;
        break;
      default:
        throw new ETillCassetteException();
      }
  }

  /**
   * BatchItem default constructor.  Used only for creating a BatchItem before
   * merging the contents of that BatchItem with the contents of a matching
   * SETBatchItem.
   */
  private BatchItem()
  { }

  /**
   * Used for determining how to merge batch items from ETBATCHCONTENT and
   * ETSETBATCHCONTENT.
   * @param hashTable  a hashtable representing ETSETBATCHCONTENT items
   */
  private void mergeBatchItem(Hashtable hashTable)
  {
    // A BatchItem without a matching SETBatchItem means the archive is
    // inconsistent: log it and give up.
    BatchItem SETBatchItem = (BatchItem)hashTable.get(uniqueKey);
    // A BatchItem row with no matching ETSETBATCHCONTENT row is logged with batch ID, merchant,
    // account and table name, then aborts the whole retrieval.
    if (SETBatchItem == null)
      {
        Vector errorVec = new Vector();
        errorVec.addElement(String.valueOf(batchID)); // batch ID
        errorVec.addElement(merchantName);            // merchant name
        errorVec.addElement(accountNumber);           // account number
        errorVec.addElement(SETBATCHCONTENT);         // the SET archive name
        ErrorLog.log(SETCassette.getCassetteResourceID(), "0159", errorVec);
        throw new ETillCassetteException("No SETBatchItem found corresponding to BatchItem with uniquekey "+uniqueKey);
      }

    // Only the SET-table columns are taken from the matched item; the ETBATCHCONTENT fields
    // already read stay as they are.
    msgType         = SETBatchItem.msgType;
    responseMessage = SETBatchItem.responseMessage; // unique key of MessageRcd
    batchItemID     = SETBatchItem.batchItemID;
    creditAmount    = SETBatchItem.creditAmount;
    debitAmount     = SETBatchItem.debitAmount;
    returnCode      = SETBatchItem.returnCode;
    authrrpid       = SETBatchItem.authrrpid;

    // The item has been processed and may be removed from the hashtable
    hashTable.remove(uniqueKey);
  }

  // utility instructions to make life easier
  private static String sqlCreate = 
    "INSERT INTO " + ETillArchive.getOwner() + "." +  BATCHCONTENT +
       " ( "   + 
        COL_MERCHANTNAME      + "," +
        COL_ORDERNUMBER       + "," +
        COL_TRANSACTIONNUMBER + "," +
        COL_TRANSACTIONTYPE   + "," +
        COL_ACCOUNTNUMBER     + "," +
        COL_MESSAGETYPE       + "," +
        COL_BATCHID           + "," +
        COL_BATCHKEY          + "," + 
        COL_ITEMAMOUNT        + "," +
        COL_ITEMAMOUNTEXP10   + "," +
        COL_ITEMCURRENCY      + "," +
        COL_UNIQUEKEY         + 
      ")" +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * The column order here must match the setXxx calls in createRecord one to one, nine
   * placeholders for nine columns; the same holds for sqlCreate with twelve.
   */
  private static String sqlCreateSET =
    "INSERT INTO " + ETillArchive.getOwner() + "." +  SETBATCHCONTENT +
      " ( "  +
        COL_UNIQUEKEY       + "," +
        COL_BATCHKEY        + "," +
        COL_MESSAGETYPE     + "," +
        COL_RESPONSEMESSAGE + "," +
        COL_BATCHITEMID     + "," +
        COL_CREDITAMOUNT    + "," +
        COL_DEBITAMOUNT     + "," +
        COL_RETURNCODE      + "," +
        COL_AUTHRRPID       +
      ")" +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Archives this BatchItem into ETBATCHCONTENT and ETSETBATCHCONTENT using a
   * connection to the database.
   * @param con       the JDBC connection to the DB
   * @exception ETillAbortOperation  an error condition occurred when writing the record.
   */
  public void createRecord(Connection con) throws ETillAbortOperation
  {
    try
      {
        // The two inserts share the caller's connection; no commit happens here, so atomicity of
        // the pair depends on the caller's transaction.
        PreparedStatement st = con.prepareStatement(sqlCreate);
        int i = 1;

        st.clearParameters();
        // Populate the rest of the values onto the create statement
        st.setString(i++, merchantName);
        st.setString(i++, orderNumber);
        st.setString(i++, transactionNumber);
        st.setShort(i++,  transactionType);
        st.setString(i++, accountNumber);
        // ETBATCHCONTENT stores the generic type 0 to 3, while ETSETBATCHCONTENT below stores the
        // raw msgType; an unknown type throws before any insert runs.
        st.setShort(i++,  genericMessageType());
        st.setInt(i++,    batchID);
        st.setString(i++, batchKey);
        st.setInt(i++,    itemAmount);
        st.setInt(i++,    itemAmountExp10);
        st.setShort(i++,  itemCurrency);
        st.setString(i++, uniqueKey);
        if (Trace.tracing())
          {
            Trace.trace("BatchItem createRecord():\n"+sqlCreate+"\n"+
                        toString());
          }

        // Execute the archiving to the batch
        st.executeUpdate();
        st.close();

        st = con.prepareStatement(sqlCreateSET);
        i = 1;

        st.clearParameters();
        st.setString(i++, uniqueKey);
        st.setString(i++, batchKey);
        st.setShort(i++,  msgType);
        st.setString(i++, responseMessage);
        st.setInt(i++,    batchItemID);
        st.setInt(i++,    creditAmount);
        st.setInt(i++,    debitAmount);
        st.setShort(i++,  returnCode);
        st.setBytes(i++,  authrrpid);
        if (Trace.tracing())
          {
            Trace.trace("SETBatchItem createRecord():\n"+sqlCreateSET+"\n"+
                        toString());
          }

        // Execute the archiving to the SET batch
        st.executeUpdate();
        st.close();
      }
    catch (SQLException e)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(),
                          "0202", e, orderNumber, merchantName, e.toString());
        // Every SQL failure in either insert becomes the same abort codes 14 and 0, after logging
        // the order and merchant.
        throw new ETillAbortOperation((short)14, (short)0);
      }
  }

  /**
   * Not supported for BatchItem.
   * @exception ETillAbortOperation  an error condition occurred when filling out the record.
   */
  public void updateRecord(Connection con) throws ETillAbortOperation
  {
    throw new ETillCassetteException("BatchItem does not implement updateRecord");
  }

  /**
   * Not supported for BatchItem.
   * @exception ETillAbortOperation  an error condition occurred when filling out the record.
   */
  public void deleteRecord(Connection con) throws ETillAbortOperation
  {
    throw new ETillCassetteException("BatchItem does not implement deleteRecord");
  }

  /**
   * Gets all the items associated with a given batch.
   * @param batch  the SETBatch object
   */
  public static void retrieveBatchItems(SETBatch batch)
    throws ETillCassetteException
  {
    // Both tables are keyed by UNIQUEKEY so that mergeBatchItem can join the rows in memory; a
    // duplicate key keeps only the last row read.
    Hashtable BatchItemsHash = new Hashtable();     // only keyed on uniquekey
    Hashtable SETBatchItemsHash = new Hashtable();  // only keyed on uniquekey
    String batchQuery = "SELECT * FROM " + ETillArchive.getOwner() +
                 "." + BATCHCONTENT + " WHERE " + COL_BATCHKEY + " = ?";
    String SETbatchQuery = "SELECT * FROM " + ETillArchive.getOwner() +
                 "." + SETBATCHCONTENT + " WHERE " + COL_BATCHKEY + " = ?";

    // retrieve the BatchItems and SETBatchItems for this batch, then close the
    // database transaction.
    synchronized (ETillArchive.archiveLock)
    {
      Connection con = null;
      String table = null;
      ETillArchive archive = new ETillArchive();

      try
        {
          table = BATCHCONTENT;
          con = archive.beginTransaction();
          PreparedStatement st = con.prepareStatement(batchQuery);
          st.setString(1, batch.uniqueKey);
          ResultSet result = st.executeQuery();
          while (result.next())
            {
              // MESSAGETYPE from ETBATCHCONTENT is not read here; msgType comes only from the SET
              // row during the merge.
              BatchItem newItem    = new BatchItem(); // recreate BatchItem
              newItem.uniqueKey         = result.getString(COL_UNIQUEKEY);
              newItem.merchantName      = result.getString(COL_MERCHANTNAME);
              newItem.orderNumber       = result.getString(COL_ORDERNUMBER);
              newItem.transactionNumber = result.getString(COL_TRANSACTIONNUMBER);
              newItem.transactionType   = result.getShort(COL_TRANSACTIONTYPE);
              newItem.accountNumber     = result.getString(COL_ACCOUNTNUMBER);
              newItem.batchID           = result.getInt(COL_BATCHID);
              newItem.batchKey          = result.getString(COL_BATCHKEY);
              newItem.itemAmount        = result.getInt(COL_ITEMAMOUNT);
              newItem.itemAmountExp10 = result.getInt(COL_ITEMAMOUNTEXP10);
              newItem.itemCurrency      = result.getShort(COL_ITEMCURRENCY);
              BatchItemsHash.put(newItem.uniqueKey, newItem);
            }
          st.close();

          table = SETBATCHCONTENT;
          st = con.prepareStatement(SETbatchQuery);
          st.setString(1, batch.uniqueKey);
          result = st.executeQuery();
          while (result.next())
            {
              BatchItem newItem = new BatchItem();   // recreate SETBatchItem
              String key               = result.getString(COL_UNIQUEKEY);
              newItem.msgType          = result.getShort(COL_MESSAGETYPE);
              newItem.responseMessage  = result.getString(COL_RESPONSEMESSAGE);
              newItem.batchItemID      = result.getInt(COL_BATCHITEMID);
              newItem.creditAmount     = result.getInt(COL_CREDITAMOUNT);
              newItem.debitAmount      = result.getInt(COL_DEBITAMOUNT);
              newItem.returnCode       = result.getShort(COL_RETURNCODE);
              newItem.authrrpid        = result.getBytes(COL_AUTHRRPID);
              SETBatchItemsHash.put(key, newItem);
            }
        }
      catch (SQLException e)
        {
          Vector errorVec = new Vector();
          errorVec.addElement(table);
          errorVec.addElement(e.toString());
          ErrorLog.log(ETill.RB_ID, "0469", errorVec);
          throw new ETillCassetteException("SQL exception while reading "+table, 0);
        }
      catch (ETillAbortOperation eao)
        {
          throw new ETillCassetteException("Unrecoverable error reading BatchItem");
        }
      catch (NullPointerException npe)
        { // happens when uniquekey column is not set
          Vector errorVec = new Vector();
          ErrorLog.log(ETill.RB_ID, "0606", errorVec);
          throw new ETillCassetteException("Found null UniqueKey in "+table, 0);
        }
      finally
        {
          try
            {
              // An exception raised here replaces any exception already thrown from the try block.
              archive.commitAndCloseTransaction(con);
            }
          catch (Exception e)
            {
              Vector errorVec = new Vector();
              errorVec.addElement(table);
              errorVec.addElement(e.toString());
              ErrorLog.log(ETill.RB_ID, "0469", errorVec);
              throw new ETillCassetteException("Exception while closing "+table, 0);
            }
        }
    }

    // Now merge the items and add them to the batch
    try
      {
  // Enumeration order of a Hashtable is unspecified, so items are added to the batch in no
  // particular order.
  for (Enumeration e = BatchItemsHash.elements(); e.hasMoreElements();)
          {
            BatchItem item = (BatchItem)e.nextElement();
            item.mergeBatchItem(SETBatchItemsHash);
            batch.addItem(item);
          }
      }
    catch (ETillAbortOperation eao)
      {
        // something went wrong in creating the BatchItem list
        throw new ETillCassetteException("Exception while building BatchItem list", 0);
      }

    // Any entries remaining in SETBatchItemsHash have no matching BatchItem;
    // they are discarded from memory only.
    if (!SETBatchItemsHash.isEmpty())
      {
        // Unmatched SET rows are only dropped from memory; nothing is logged and the database is
        // not touched.
        SETBatchItemsHash.clear();
      }
  }
}
