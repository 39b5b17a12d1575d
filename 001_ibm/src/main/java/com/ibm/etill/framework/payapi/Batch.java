/*
 * Holds one merchant payment batch: its lifecycle state, balance status, flags and per-currency
 * totals, and saves it as one row of the ETBATCH table. Payments and credits come in through the
 * synchronized add and remove methods. These adjust a totals bucket keyed by currency and exponent
 * and record the transaction's order/transaction pair in the payment or credit table.
 * createRecord, updateRecord and deleteRecord write the row keyed by merchant and batch number,
 * store the serialized totals either in the row or in a separate binary field under a generated
 * key, and then pass the same operation to any attached cassette batch. State changes go through
 * setCurrentState, which queues a state event on the commit point only when the state actually
 * differs.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.eventmgr.StateEvent;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.xdm.PSServerBatchConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract Batch.
 */
public abstract class Batch implements Archivable, 
                                       PSServerBatchConstants
{
   protected static String Copyright() {
      return " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
   }

   /**
    * Built once when the class loads, with the database owner as the table prefix. Its 16
    * placeholders are bound in column order by createRecord, so any column added here needs a
    * matching bind there.
    */
   protected static String sqlCreate =
     new StringBuilder("INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
                                       append("ETBATCH").append(" ( ").
                                       append("MERCHANTNAME").       append(",").
                                       append("ACCOUNTNUMBER").      append(",").
                                       append("BATCHNUMBER").        append(",").
                                       append("UNIQUEKEY").          append(",").
                                       append("BATCHID").            append(",").
                                       append("TIMECREATED").        append(",").
                                       append("TIMECLOSED").         append(",").
                                       append("TIMEMODIFIED").       append(",").
                                       append("CURRENTSTATE").       append(",").
                                       append("STATUS").             append(",").
                                       append("CLOSEALLOWED").       append(",").
                                       append("PURGEALLOWED").       append(",").
                                       append("PAYMENTTYPE").        append(",").
                                       append("TOTALSFD").           append(",").
                                       append("TOTALSKEY").          append(",").
                                       append("GROWTH1").            append(")").
                                       append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

   /**
    * Nine SET values, then the merchant and batch number that select the row; updateRecord binds
    * all eleven in exactly this order.
    */
   protected static String sqlUpdate =
      new StringBuilder("UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
                                   append("ETBATCH").        append(" SET ").
                                   append("CURRENTSTATE").   append(" = ?, ").
                                   append("STATUS").         append(" = ?, ").
                                   append("CLOSEALLOWED").   append(" = ?, ").
                                   append("PURGEALLOWED").   append(" = ?, ").
                                   append("TIMECLOSED").     append(" = ?, ").
                                   append("TIMEMODIFIED").   append(" = ?, ").
                                   append("TOTALSFD").       append(" = ?, ").
                                   append("TOTALSKEY").      append(" = ?, ").
                                   append("GROWTH1").        append(" = ? ").
                                   append(" WHERE ").
                                   append("MERCHANTNAME").   append(" = ? AND ").
                                   append("BATCHNUMBER").    append(" =?").toString();

    /**
     * Selects the row by the same merchant/batch pair that sqlUpdate uses.
     */
    protected static String sqlDelete = 
      new StringBuilder("DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
                                   append("ETBATCH").        append(" WHERE ").
                                   append("MERCHANTNAME").   append(" = ? AND ").
                                   append("BATCHNUMBER").    append( " =?").toString();

   // Possible values of currentState.
   protected final static short BATCH_OPENING                   = 0;
   protected final static short BATCH_OPEN                      = 1;
   protected final static short BATCH_CLOSING                   = 3;
   protected final static short BATCH_CLOSED                    = 4;

   /**
    * Not among the states setCurrentState accepts, so passing 2 throws ETillCassetteException.
    */
   protected final static short BATCH_PENDING_DEPRECATED        = 2;

   // Possible values of batchStatus
   protected final static short BATCH_NOT_YET_BALANCED          = 0;
   /**
    * setBatchStatus stores only these three values, 0 to 2.
    */
   protected final static short BATCH_BALANCED                  = 1;
   protected final static short BATCH_OUT_OF_BALANCE            = 2;

   /**
    * Written to the MERCHANTNAME column and returned by both getMerchantNumber and
    * getMerchantName; together with batchNumber it selects the row for update and delete.
    */
   protected String merchantNumber                       = null;
   protected String accountNumber                        = null;
   protected String batchNumber                          = null;
   /**
    * Stored in the PAYMENTTYPE column.
    */
   protected String paymentSystemName                    = null;
   protected boolean closeAllowed                        = false;
   protected boolean purgeAllowed                        = false;
   /**
    * Saved only as the GROWTH1 integer: 1 when true, 0 when false.
    */
   protected boolean forceAllowed                        = false;
   protected Timestamp timeCreated                       = null;
   protected Timestamp timeClosed                        = null;
   protected Timestamp timeModified                      = null;
   /**
    * Holds one of the four accepted BATCH_* state values; change it through setCurrentState so
    * that a state event is queued.
    */
   protected int currentState                            = 0;
   protected short batchStatus                           = 0;
   protected AccountAdmin account                        = null;
   protected String uniqueKey                            = null;
   /**
    * Stays -1 until setBatchID assigns a value; only createRecord writes it, to BATCHID.
    */
   protected int batchID                                 = -1;

   /**
    * Maps a BatchTotalsItemKey (currency, exponent) to the running BatchTotalsItem for that pair;
    * the whole table is serialized into TOTALSFD or into a separate binary field.
    */
   protected Hashtable     totalsList                    = new Hashtable();
   /**
    * Non-null only while the serialized totals were too large for the row and live in a separate
    * binary field under this key; updateRecord and deleteRecord use it to delete that field.
    */
   protected String        totalsListKey                 = null;

   /**
    * Maps each payment's TransactionKey to itself, so the values that getPaymentList enumerates
    * are the keys.
    */
   protected Hashtable     paymentList                   = new Hashtable();

   /**
    * Maps each credit's TransactionKey to itself, the same way as paymentList.
    */
   protected Hashtable     creditList                    = new Hashtable();

   /**
    * When set, createRecord, updateRecord and deleteRecord run the same operation on it after
    * handling the batch row, and cassette() delegates to it.
    */
   protected CassetteBatch cassetteBatch                 = null;
   
   // Monitor object that can be locked to control access to this object.
   protected ReaderWriterMonitor readerWriterMonitor     = null;


   // ------------------------------------------------------------------------
   // interface Archivable
   // ------------------------------------------------------------------------
   /**
    * Creates a row in the ETBATCH table for the Batch.
    * Any caller of this function must be careful to synchronize on the batch
    * and the paymentList if alterations are being made in list order 
    * dependent functions.
    * 
    * @param conn The database connection.
    * @exception ETillAbortOperation 
    */
   public void createRecord(Connection conn) throws ETillAbortOperation {
      boolean totalsStoredLocally = false;
      int     index;
      byte[]  serializedTotals;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF", "Batch.createRecord");
      }
      // Serialized before the try block, so the same bytes decide between the inline and separate
      // paths and are later written to the binary field.
      serializedTotals = ETillArchive.serializeObject(totalsList);
      try {
         index = 1;
         PreparedStatement pstmt = conn.prepareStatement(sqlCreate);

         pstmt.clearParameters();
         // Bind order must follow the column list in sqlCreate: merchant, account, batch number,
         // unique key, ID, the three timestamps, state, status, the two flags, payment type, the
         // two totals columns and GROWTH1.
         pstmt.setString(index++, merchantNumber);
         pstmt.setString(index++, accountNumber);
         pstmt.setString(index++, batchNumber);
         pstmt.setString(index++, uniqueKey);
         pstmt.setInt(   index++, batchID);
         pstmt.setTimestamp(index++, timeCreated);
         pstmt.setTimestamp(index++, timeClosed);
         pstmt.setTimestamp(index++, timeModified);
         pstmt.setInt(   index++, currentState);
         pstmt.setShort( index++, batchStatus); 
         ETillArchive.addBoolean(closeAllowed,pstmt,index++);
         ETillArchive.addBoolean(purgeAllowed,pstmt,index++);
         pstmt.setString(index++, paymentSystemName);
         // At most one of TOTALSFD and TOTALSKEY gets a value. Inline bytes go in when the
         // serialization fits the binary limit; otherwise a fresh unique key names a separate
         // binary field. Both are NULL when serialization returns null.
         if(serializedTotals != null){
            // A serialization exactly as long as the limit still goes inline; one byte more
            // switches to the key path.
            if (serializedTotals.length <= ETillArchive.getMaxBinaryLength()) {
               totalsStoredLocally = true;
               totalsListKey = null;
               pstmt.setBytes(index++,serializedTotals);
               pstmt.setNull(index++,Types.VARCHAR);
            } else {
               totalsStoredLocally = false;
               totalsListKey = FrameworkSupervisor.getUniqueKey();
               pstmt.setNull(index++,Types.LONGVARBINARY);
               pstmt.setString(index++,totalsListKey);
            }
         } else {
            totalsListKey = null;
            pstmt.setNull(index++,Types.LONGVARBINARY);
            pstmt.setNull(index++,Types.VARCHAR);
         }
         // forceAllowed true gives GROWTH1 = 1, false gives 0.
         int growthField1 = 0;
         if (forceAllowed) {
            // False by default
            growthField1++;
         }
         pstmt.setInt(index++,growthField1);
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", 
               new StringBuilder("Batch createRecord():").append(sqlCreate).append(this.toString()).toString());
         }
         if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseWrite("MPF", sqlCreate);
         }
         // The row is inserted before the separate binary field and the cassette record are
         // written. All three use the caller's connection, so the caller's transaction handling
         // decides whether a later failure leaves the row in place.
         pstmt.executeUpdate();
         pstmt.close(); 

         // Writes the large totals under the key bound into TOTALSKEY above.
         if(totalsList != null && !totalsStoredLocally){
            ETillArchive.createBinaryField(serializedTotals, totalsListKey, conn);
         }

         if(cassetteBatch != null){
            cassetteBatch.createRecord(conn);
         }

      } catch (SQLException e) {
         // An SQLException in this block is logged with the operation, the table name and the
         // exception text, then turned into ETillAbortOperation; the trace exit below is then
         // skipped.
         Vector inserts = new Vector();
         inserts.addElement("Create");
         inserts.addElement("ETBATCH");
         inserts.addElement(e.toString());
         ErrorLog.log("PMFramework","0470", inserts);
         throw new ETillAbortOperation((short)14, (short)0) ;
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF", "Batch.createRecord");
      }
   }

   /**
    * Update the Database ETBATCH table from this Batch.
    * Any caller of this function must be careful to synchronize on the batch
    * and the paymentList if alterations are being made in list order 
    * dependent functions.
    * 
    * @param conn The database connection.
    * @exception ETillAbortOperation 
    */
   public void updateRecord(Connection conn) throws ETillAbortOperation {
      boolean totalsStoredLocally = false;
      int     index;
      byte[]  serializedTotals;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF", "Batch.updateRecord");
      }
      // Serialized up front for the same reason as in createRecord.
      serializedTotals = ETillArchive.serializeObject(totalsList);
      try {
         // The previous separate totals field is dropped first, while totalsListKey still holds
         // its key. The branches below overwrite that key, so doing this later would lose track of
         // the old field.
         if(totalsListKey != null){
            ETillArchive.deleteBinaryField(totalsListKey, conn);
         }
         // TIMEMODIFIED is refreshed on every update. TIMECREATED, account, unique key and batch
         // ID are not rewritten by the update statement.
         timeModified = Order.getTimestamp(System.currentTimeMillis());
         PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);

         index = 1;
         pstmt.clearParameters();
         // Binds follow sqlUpdate: the nine SET values, then merchant and batch number for the
         // WHERE clause.
         pstmt.setInt(    index++, currentState);
         pstmt.setShort(  index++, batchStatus);
         ETillArchive.addBoolean(closeAllowed,pstmt,index++);
         ETillArchive.addBoolean(purgeAllowed,pstmt,index++);
         pstmt.setTimestamp(index++, timeClosed);
         pstmt.setTimestamp(index++, timeModified);
         // Same inline-or-separate rule as createRecord. A large totals table gets a newly
         // generated key on each update, not the key deleted above.
         if(serializedTotals != null){
            if (serializedTotals.length <= ETillArchive.getMaxBinaryLength()) {
               totalsStoredLocally = true;
               totalsListKey = null;
               pstmt.setBytes(index++,serializedTotals);
               pstmt.setNull(index++,Types.VARCHAR);
            } else {
               totalsStoredLocally = false;
               totalsListKey = FrameworkSupervisor.getUniqueKey();
               pstmt.setNull(index++,Types.LONGVARBINARY);
               pstmt.setString(index++,totalsListKey);
            }
         } else {
            totalsListKey = null;
            pstmt.setNull(index++,Types.LONGVARBINARY);
            pstmt.setNull(index++,Types.VARCHAR);
         }
         int growthField1 = 0;
         if (forceAllowed) {
            // False by default
            growthField1++;
         }
         pstmt.setInt(index++,growthField1);
         pstmt.setString( index++, merchantNumber);
         pstmt.setString( index++, batchNumber);
            
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", 
               new StringBuilder("Batch: updateRecord():").append(sqlUpdate).append(this.toString()).toString());
         }
         if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseWrite("MPF", sqlUpdate);
         }
         pstmt.executeUpdate();

         pstmt.close();

         // Written only after the row update, so TOTALSKEY already names this field.
         if(serializedTotals != null && !totalsStoredLocally){
            ETillArchive.createBinaryField(serializedTotals, totalsListKey, conn);
         }

         // The cassette batch is updated after the batch row, within the same error handling.
         if(cassetteBatch != null){
            cassetteBatch.updateRecord(conn);
         }

      } catch (SQLException e) {
         Vector inserts = new Vector();
         inserts.addElement("Update");
         inserts.addElement("ETBATCH");
         inserts.addElement(e.toString());
         ErrorLog.log("PMFramework","0470", inserts);
         throw new ETillAbortOperation((short)14, (short)0) ;
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF", "Batch.updateRecord");
      }
   }

   /**
    * Delete the record from the Database ETBATCH table.
    * 
    * @param conn The database connection.
    * @exception ETillAbortOperation 
    */
   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      int     index;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF", "Batch.deleteRecord");
      }
      try {
         // Deletes the row by merchant and batch number, then removes any separate totals field
         // and the cassette batch record.
         PreparedStatement pstmt = conn.prepareStatement(sqlDelete);

         index = 1;
         pstmt.clearParameters();
         pstmt.setString( index++, merchantNumber);
         pstmt.setString( index++, batchNumber);
            
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", 
               new StringBuilder("Batch: deleteRecord():").append(sqlDelete).append(this.toString()).toString());
         }
         if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseWrite("MPF", sqlDelete);
         }
         pstmt.executeUpdate();

         pstmt.close();

         // Uses the key saved by the last create or update; it is null when the totals were stored
         // inline.
         if(totalsListKey != null){
            ETillArchive.deleteBinaryField(totalsListKey, conn);
         }

         if(cassetteBatch != null){
            cassetteBatch.deleteRecord(conn);
         }

      } catch (SQLException e) {
         Vector inserts = new Vector();
         inserts.addElement("Delete");
         inserts.addElement("ETBATCH");
         inserts.addElement(e.toString());
         ErrorLog.log("PMFramework","0470", inserts);
         throw new ETillAbortOperation((short)14, (short)0) ;
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF", "Batch.deleteRecord");
      }
   }

   // Traces the batch totals for debugging.
   protected void printTotals() {
      // Called after every change to the totals. Each trace line shows one bucket's currency,
      // exponent, and the count and total of its payments and credits.
      Enumeration e = totalsList.elements();
      while(e.hasMoreElements()){
         BatchTotalsItem item = (BatchTotalsItem)e.nextElement();
         Trace.traceDebug("MPF", 
           new StringBuilder("Totals for FrameworkBatch (").append(this.merchantNumber).append(",").append(batchNumber).append("):").
                                append("  Currency:  ").       append(item.getCurrency()).
                                append("  Exponent:  ").       append(item.getAmountExp10()).
                                append("  Payments:  (").      append(item.getNumberOfPayments()).append(",").append(item.getPaymentTotal()).append(")").
                                append("  Credits:  (").       append(item.getNumberOfCredits()).append(",").append(item.getCreditTotal()).append(")").toString());
      }
   }

   /**
    * Replaces cassetteBatch with what FrameworkSupervisor rebuilds for this batch; the record
    * methods and cassette() then use that object.
    */
   public void resurrectCassetteBatch() throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF", "Batch.resurrectCassetteBatch");
      }

      cassetteBatch = FrameworkSupervisor.resurrectCassetteBatch(this);

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF", "Batch.resurrectCassetteBatch");
      }
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Add the payment to the batch.
   // ---------------------------------------------------------------------
   public synchronized void addPayment(Payment payment) {
      BatchTotalsItem totalsItem;
      // The order's currency and exponent choose the totals bucket, but the amount added is the
      // payment's deposit amount.
      Amount          amount = payment.getOrder().getAmount();
      // Creates the bucket on first use of a currency/exponent pair.
      totalsItem = findTotalsItem(amount.getCurrency(),amount.getAmountExp10());
      totalsItem.addPayment(payment.getDepositAmount());
      printTotals();
      // Tags the payment with this batch's number; removePayment clears it again.
      payment.setBatchNumber(batchNumber);
      TransactionKey key = new TransactionKey(payment.getOrderNumber(), payment.getTransactionNumber());
      // Hashtable.put returns the earlier value for an equal key, so a non-null result means this
      // order/transaction pair was already in the batch.
      Object rtnObject = paymentList.put(key, key);
      if (rtnObject != null) {
         throw new ETillCassetteException("Cassette error: added same payment twice to batch");
      }
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Remove the payment from the batch.
   // ---------------------------------------------------------------------
   public synchronized void removePayment(Payment payment) {
      BatchTotalsItem totalsItem;
      Amount          amount = payment.getOrder().getAmount();
      totalsItem = findTotalsItem(amount.getCurrency(),amount.getAmountExp10());
      // When the bucket's removePayment returns true, the whole bucket is taken out of totalsList.
      boolean deleteItem = totalsItem.removePayment(payment.getDepositAmount());
      if (deleteItem) {
         removeTotalsItem(amount.getCurrency(),amount.getAmountExp10());
      }
      printTotals();
      payment.setBatchNumber(null);
      // Removal uses a newly built key, so it relies on TransactionKey equality. A null result
      // means the pair was never added, and the method throws.
      Object rtnObject = paymentList.remove(new TransactionKey(payment.getOrderNumber(), payment.getTransactionNumber()));
      if (rtnObject == null) {
         throw new ETillCassetteException("Cassette error: removed nonexistent payment from batch");
      }
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Remove the payment from the batch.
   // ---------------------------------------------------------------------
   public synchronized void markPaymentDeleted(Payment payment) {

      // Unlike removePayment, only the list entry goes. The totals and the payment's batch number
      // stay as they are, and a pair that is not present is ignored.
      paymentList.remove(new TransactionKey(payment.getOrderNumber(), payment.getTransactionNumber()));
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Add the credit to the batch.
   // ---------------------------------------------------------------------
   public synchronized void addCredit(Credit credit) {

      BatchTotalsItem totalsItem;
      // Credits use the order's currency and exponent for the bucket but add credit.getAmount().
      // Duplicates are detected through put as in addPayment.
      Amount          amount = credit.getOrder().getAmount();
      totalsItem = findTotalsItem(amount.getCurrency(),amount.getAmountExp10());
      totalsItem.addCredit(credit.getAmount());
      printTotals();
      credit.setBatchNumber(batchNumber);
      TransactionKey key = new TransactionKey(credit.getOrderNumber(), credit.getTransactionNumber());
      Object rtnObject = creditList.put(key, key);
      if (rtnObject != null) {
         throw new ETillCassetteException("Cassette error: added same credit twice to batch");
      }
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Remove the credit from the batch.
   // ---------------------------------------------------------------------
   public synchronized void removeCredit(Credit credit) {
      BatchTotalsItem totalsItem;
      Amount          amount = credit.getOrder().getAmount();
      totalsItem = findTotalsItem(amount.getCurrency(), amount.getAmountExp10());
      // The same bucket-removal rule as removePayment, applied to the credit side of the bucket.
      boolean deleteItem = totalsItem.removeCredit(credit.getAmount());
      if (deleteItem) {
         removeTotalsItem(amount.getCurrency(),amount.getAmountExp10());
      }
      printTotals();
      credit.setBatchNumber(null);
      Object rtnObject = creditList.remove(new TransactionKey(credit.getOrderNumber(), credit.getTransactionNumber()));
      if (rtnObject == null) {
         throw new ETillCassetteException("Cassette error: removed nonexistent credit from batch");
      }
   }

   // ---------------------------------------------------------------------
   // Functional Description.
   //   Remove the credit from the batch.
   // ---------------------------------------------------------------------
   public synchronized void markCreditDeleted(Credit credit) {
      // Drops only the list entry. Totals, the credit's batch number and an absent pair are
      // handled as in markPaymentDeleted.
      creditList.remove(new TransactionKey(credit.getOrderNumber(), credit.getTransactionNumber()));
   }

   public synchronized Enumeration getPaymentList() {

      // Enumerates a clone of the table, so callers can walk the TransactionKeys while payments
      // are added or removed.
      return( ((Hashtable)paymentList.clone()).elements() );
   }

   public synchronized Enumeration getCreditList() {

      // A snapshot of the credit keys, taken the same way as getPaymentList.
      return( ((Hashtable)creditList.clone()).elements() );
   }

   public synchronized Enumeration getRelatedOrders() {

      // Order numbers serve as both key and value, so an order with several transactions appears
      // once. For example, payments (A,1) and (A,2) plus credit (B,1) yield A and B, in no fixed
      // order.
      Hashtable    orders = new Hashtable();
      Enumeration  transactions;
      TransactionKey key;

      transactions = paymentList.elements();
      while (transactions.hasMoreElements()) {
         key = (TransactionKey)transactions.nextElement();
         orders.put(key.getOrderNumber(), key.getOrderNumber());
      }

      transactions = creditList.elements();
      while (transactions.hasMoreElements()) {
         key = (TransactionKey)transactions.nextElement();
         orders.put(key.getOrderNumber(), key.getOrderNumber());
      }

      return (orders.elements());
   }

   public synchronized Enumeration getTotals() {
      // Enumerates the live totals table, not a copy.
      return (totalsList.elements());
   }

   public synchronized BatchTotalsItem getTotals(short currency, int amountExp10) {
      BatchTotalsItem totalsItem;

      // The first lookup uses the key's hash as the constructor sets it.
      BatchTotalsItemKey origkey = new BatchTotalsItemKey(currency, amountExp10);
      totalsItem = (BatchTotalsItem) totalsList.get(origkey);
      if (totalsItem == null) {
         // Retry the lookup with the alternate hash code calculation
         origkey.sethashCodeValue();
         return (BatchTotalsItem) totalsList.get(origkey);
      } else {
         return totalsItem;
      }
   }

   // ---------------------------------------------------------------------
   // Private methods.
   // ---------------------------------------------------------------------
   private synchronized BatchTotalsItem findTotalsItem(short currency, int amountExp10) {
      BatchTotalsItem totalsItem;

      // Goes through getTotals, so both hash forms are tried before a new bucket is made. A new
      // bucket is stored under a newly built key.
      totalsItem = getTotals(currency, amountExp10);
      if (totalsItem == null) {
         totalsItem = new BatchTotalsItem(currency, amountExp10);
         totalsList.put(new BatchTotalsItemKey(currency, amountExp10), totalsItem);
      }

      return totalsItem;
   }

   private synchronized void removeTotalsItem(short currency, int amountExp10) {

      // Builds a new key and removes by equality with the stored key.
      BatchTotalsItemKey itemKey = new BatchTotalsItemKey(currency, amountExp10);
      totalsList.remove(itemKey);
   }

   // ---------------------------------------------------------------------
   // Get/set methods.
   // ---------------------------------------------------------------------
   public void setCloseAllowed(boolean closeAllowed) 
   {
       this.closeAllowed = closeAllowed;
   }
   
   public void setPurgeAllowed(boolean purgeAllowed) 
   {
       this.purgeAllowed = purgeAllowed;
   }
   
   public void setForceAllowed(boolean forceAllowed) 
   {
      // Saved only through GROWTH1 on the next create or update.
      this.forceAllowed = forceAllowed;
   }

   public void setTimeClosed(Timestamp timeClosed) 
   {
       this.timeClosed = timeClosed;
   }
   
   public void setBatchStatus(short batchStatus) 
   {
      // Only the three BATCH_* status values are stored. Any other value, for example 3, throws
      // ETillCassetteException and leaves the status unchanged.
      switch (batchStatus) {
         case BATCH_NOT_YET_BALANCED:
         case BATCH_BALANCED:
         case BATCH_OUT_OF_BALANCE:
           this.batchStatus = batchStatus;
           break;
         default:
           throw new ETillCassetteException();
      }
   }

   public void setUniqueKey(String uniqueKey)
   {
      // Written to UNIQUEKEY only by createRecord.
      this.uniqueKey = uniqueKey;
   }

   public void setBatchID(int batchID)
   {
      this.batchID = batchID;
   }
   
   public synchronized void setCurrentState(int state) 
   {
      int previousState;
      // 2 and every other value outside the four states throw ETillCassetteException. For example,
      // moving from OPEN (1) to CLOSING (3) stores 3 and queues one event with previous 1 and
      // current 3; setting 3 again does nothing.
      switch(state) {

         case BATCH_OPENING:
         case BATCH_OPEN:
         case BATCH_CLOSING:
         case BATCH_CLOSED:
            // Only a real state change raises an event
            if (state != this.currentState)
            {
            	if (Trace.isAnyoneTracing()) {
                    // While tracing is on, the batch number is parsed with Integer.parseInt, so it
                    // must then be a decimal integer string.
                    Trace.traceObjectState("MPF", 2,
                                           Integer.parseInt(this.batchNumber), 
                                           "Merchant " + this.merchantNumber + ", Account " + accountNumber + ": previous state = " + Integer.toString(this.currentState) + ", currentstate = " + Integer.toString(state));
                }
                previousState = this.currentState;
                this.currentState = state;
                StateEvent se = new StateEvent(this,"BATCH",merchantNumber,batchNumber,accountNumber,previousState,currentState);
                // The event is added to the current commit point's event list rather than being
                // delivered here.
                PaymentServerThread.getCommitPoint().addToEventList(se);
            }
            break;
         default:
            throw new ETillCassetteException();
      }
   }


   public String getMerchantNumber() 
   {
      return(this.merchantNumber);
   }

   public String getAccountNumber() 
   {
      return(this.accountNumber);
   }

   public String getBatchNumber()
   {
      return(this.batchNumber);
   }

   public String getPaymentSystemName()
   {
      return(this.paymentSystemName);
   }

   public boolean getCloseAllowed() 
   {
      return(this.closeAllowed);
   }

   public boolean getPurgeAllowed() 
   {
      return(this.purgeAllowed);
   }

   public boolean getForceAllowed() 
   {
      return(this.forceAllowed);
   }

   public Timestamp getTimeCreated()
   {
      return(this.timeCreated);
   }

   public Timestamp getTimeClosed()
   {
      return(this.timeClosed);
   }

   public Timestamp getTimeModified()
   {
      return(this.timeModified);
   }

   public int getCurrentState()
   {
      return(this.currentState);
   }

   public short getBatchStatus()
   {
      return(this.batchStatus);
   }

   public CassetteBatch getCassetteBatch()
   {
      return(this.cassetteBatch);
   }

   public AccountAdmin getAccount()
   {
      return(this.account);
   }

   /**
    * Builds a new key on each call from the merchant/batch pair that identifies the database row.
    */
   public BatchKey getBatchKey()
   {
      return(new BatchKey(merchantNumber, batchNumber));
   }

   /**
    * Returns merchantNumber, the same value as getMerchantNumber and the value stored in
    * MERCHANTNAME.
    */
   public String getMerchantName()
   {
      return(this.merchantNumber);
   }

   public Cassette cassette()
   {
      // Stays null when no cassette batch is attached.
      Cassette returnCassette = null;
      if(cassetteBatch != null){
         returnCassette = cassetteBatch.cassette();
      }
      return(returnCassette);
   }

   public ReaderWriterMonitor getReaderWriterMonitor() {return readerWriterMonitor;}
}
