/*
 * Abstract base for a payment order that holds the order's attributes, keeps its payments and
 * credits in two Hashtables keyed by transaction number, and writes itself to the order table
 * through JDBC prepared statements. createRecord inserts the row and then the cassette order's
 * record. updateRecord and deleteRecord also pass on to the cassette order and to every held
 * payment and credit. Two large values are stored outside the row as binary fields under generated
 * keys, with only the key in the row: the serialized order request when the approve flag is 2, and
 * orderData5. State changes, deferred writes and commit calls all go to the commit point returned
 * by PaymentServerThread.getCommitPoint(). adjustAutoFlagsBasedOnAccountSettings fills the approve
 * and deposit flags from account defaults before the order is stored.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.Commitable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.archive.Restorable;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.eventmgr.PSEvent;
import com.ibm.etill.framework.eventmgr.StateEvent;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerOrderConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Order
  implements Archivable, Commitable, PaymentAPIConstants, PSServerOrderConstants
{
  protected static String Copyright()
  {
    return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
  }

  protected static String table = "ETORDER";
  /**
   * Thirty-five columns with thirty-five placeholders; createRecord binds them strictly in this
   * order, so adding or moving a column means changing the binding sequence there too. The generic
   * column names hold specific values: INTERNAL1 approve flag, INTERNAL2 initial payment number,
   * INTERNAL3 initial payment amount, INTERNAL4 deposit, INTERNAL5 splits allowed, INITBATCHNUM
   * batch number, BRANDID cardholder ID, ORIGIN merchant-originated.
   */
  protected static String sqlCreate = new StringBuffer().append("INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(FrameworkOrder.getTable()).append(" ( ").append("MERCHANTNAME").append(",").append("ORDERNUMBER").append(",").append("TIMECREATED").append(",").append("TIMEMODIFIED").append(",").append("AMOUNT").append(",").append("AMOUNTEXP10").append(",").append("CURRENCY").append(",").append("PAYMENTTYPE").append(",").append("ACCOUNTNUMBER").append(",").append("BATCHREQUIRED").append(",").append("INTERNAL1").append(",").append("INTERNAL2").append(",").append("INTERNAL3").append(",").append("INTERNAL4").append(",").append("INTERNAL5").append(",").append("INITBATCHNUM").append(",").append("BRANDID").append(",").append("CURRENTSTATE").append(",").append("ORIGIN").append(",").append("APPROVESALLOWED").append(",").append("UNAPPROVEDAMOUNT").append(",").append("CTYPECHARSET").append(",").append("ORDERURL").append(",").append("SUCCESSURL").append(",").append("CANCELURL").append(",").append("FAILUREURL").append(",").append("SERVICEURL").append(",").append("ORDERDESCRIPTION").append(",").append("PRPERSISTFDSKEY").append(",").append("TRANSACTIONID").append(",").append("ORDERDATA1").append(",").append("ORDERDATA2").append(",").append("ORDERDATA3").append(",").append("ORDERDATA4").append(",").append("ORDERDATA5").append(")").append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

  /**
   * Eight SET placeholders followed by two WHERE placeholders; updateRecord binds cardholderID to
   * BRANDID first, then the other seven, and ends with merchant name and order number as the row
   * key.
   */
  protected static String sqlUpdate = new StringBuffer().append("UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(FrameworkOrder.getTable()).append(" SET ").append("BRANDID").append("=?, ").append("CURRENTSTATE").append("=?, ").append("ACCOUNTNUMBER").append("=?, ").append("BATCHREQUIRED").append("=?, ").append("APPROVESALLOWED").append("=?, ").append("UNAPPROVEDAMOUNT").append("=?, ").append("TIMEMODIFIED").append("=?, ").append("PRPERSISTFDSKEY").append("=? ").append("WHERE ").append("MERCHANTNAME").append(" = ? AND ").append("ORDERNUMBER").append(" = ?").toString();

  /**
   * The row is identified by merchant name plus order number, the same key used by sqlUpdate.
   */
  protected static String sqlDelete = new StringBuffer().append("DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(FrameworkOrder.getTable()).append(" WHERE ").append("MERCHANTNAME").append(" = ? AND ").append("ORDERNUMBER").append(" = ?").toString();

  public String initialPaymentNumber = null;
  public int initialPaymentAmount = 0;
  public boolean deposit = false;
  public boolean splitsAllowed = false;
  public String batchNumber = null;
  public String cardholderID = null;
  public CassetteOrder cassetteOrder = null;
  protected static final String SEPARATOR = System.getProperty("line.separator");
  protected String merchantName = null;
  protected String orderNumber = null;
  protected Amount amount = null;
  protected boolean merchantOriginated = false;
  protected boolean approvesAllowed = true;
  protected String orderURL = null;
  protected String successURL = null;
  protected String failureURL = null;
  protected String cancelURL = null;
  protected String serviceURL = null;
  /**
   * Starts at -1 and is set by setApproveFlag or adjustAutoFlagsBasedOnAccountSettings; the value
   * 2 makes createRecord store the serialized order request, and 1 makes updateRecord clear the
   * persistent-fields key.
   */
  protected short approve = -1;
  protected byte[] orderDescription = null;
  protected String contentTypeCharSet = null;
  protected String paymentSystemName = null;
  protected long timeStampCreated;
  protected long timeStampModified;
  protected String transactionID = null;
  protected String orderData1 = null;
  protected String orderData2 = null;
  protected String orderData3 = null;
  protected byte[] orderData4 = null;
  protected byte[] orderData5 = null;
  /**
   * Generated lazily by generateAndGetOrderData5Key the first time orderData5 is stored;
   * deleteRecord uses it to remove that binary field.
   */
  protected String orderData5Key = null;
  /**
   * 1 when a binary field holding the serialized order request exists under persistentFieldsKey, 0
   * otherwise; updateRecord reads it to decide whether to keep or delete that field.
   */
  protected int persistentFieldsKeyIndicator = 0;
  protected String persistentFieldsKey = null;

  protected OrderRequest orderRequestObject = null;
  protected int currentState = 0;
  /**
   * Payment objects keyed by their transaction number, as deletePayment removes them; getPayment
   * looks up by the same key.
   */
  protected Hashtable paymentCollection = new Hashtable();
  protected Hashtable creditCollection = new Hashtable();
  protected ETillConnection etds = null;

  public void deletePayment(Payment payment)
  {
    // Hashtable.remove leaves the table unchanged when the key is absent, so deleting a payment
    // twice does no harm.
    this.paymentCollection.remove(payment.getTransactionNumber());
  }

  public void deleteCredit(Credit credit)
  {
    this.creditCollection.remove(credit.getTransactionNumber());
  }

  /**
   * Throws whenever the size is not exactly one, so an order with no payments fails with the same
   * "multiple payments!" message.
   */
  public Payment getUniquePayment()
  {
    if (this.paymentCollection.size() != 1) {
      throw new ETillFrameworkException("multiple payments!");
    }
    Enumeration e = this.paymentCollection.elements();
    return (Payment)e.nextElement();
  }

  public String getOrderNumber()
  {
    return this.orderNumber;
  }

  public String getBatchNumber()
  {
    return this.batchNumber;
  }

  public void setBatchNumber(String batchNumber)
  {
    this.batchNumber = batchNumber;
  }

  /**
   * Returns the merchant name, the same value as getMerchantName.
   */
  public String getMerchantNumber()
  {
    return this.merchantName;
  }

  public String getMerchantName()
  {
    return this.merchantName;
  }

  public String getPaymentSystemName()
  {
    return this.paymentSystemName;
  }

  public Amount getAmount()
  {
    return this.amount;
  }

  public int getCurrentState()
  {
    return this.currentState;
  }

  public byte[] getOrderDescription()
  {
    return this.orderDescription;
  }

  public String getContentTypeCharset()
  {
    return this.contentTypeCharSet;
  }

  public String getOrderURL()
  {
    return this.orderURL;
  }

  public String getorderURL() {
    return this.orderURL;
  }
  public String getsuccessURL() { return this.successURL; } 
  public String getfailureURL() { return this.failureURL; } 
  public String getcancelURL() { return this.cancelURL; } 
  public String getserviceURL() { return this.serviceURL; } 
  public String getTransactionID() {
    return this.transactionID;
  }
  public String getOrderData1() {
    return this.orderData1;
  }
  public String getOrderData2() {
    return this.orderData2;
  }
  public String getOrderData3() {
    return this.orderData3;
  }
  public byte[] getOrderData4() {
    return this.orderData4;
  }
  public byte[] getOrderData5() {
    return this.orderData5;
  }

  public short getApproveFlag()
  {
    return this.approve;
  }

  public void setApproveFlag(short value)
  {
    this.approve = value;
  }

  public boolean getDepositFlag()
  {
    return this.deposit;
  }

  public void setDepositFlag(boolean value)
  {
    this.deposit = value;
  }

  public void setSplitsAllowed(boolean value) {
    this.splitsAllowed = value;
  }

  /**
   * Reads from the cassette order, so cassetteOrder must be set before this or createRecord and
   * updateRecord are called.
   */
  public String getAccountNumber()
  {
    return this.cassetteOrder.accountNumber();
  }

  public short getBatchRequired()
  {
    return this.cassetteOrder.batchRequired();
  }

  public Payment getPayment(String paymentNumber)
  {
    return (Payment)this.paymentCollection.get(paymentNumber);
  }

  public Credit getCredit(String creditNumber)
  {
    return (Credit)this.creditCollection.get(creditNumber);
  }

  public int numberOfPayments()
  {
    return this.paymentCollection.size();
  }

  public Enumeration allPayments()
  {
    return this.paymentCollection.elements();
  }

  public int numberOfCredits()
  {
    return this.creditCollection.size();
  }

  public Enumeration allCredits()
  {
    return this.creditCollection.elements();
  }

  public long getTimestampCreated()
  {
    return this.timeStampCreated;
  }

  public long getTimestampModified()
  {
    return this.timeStampModified;
  }

  public void setTimeStampModified(long timeModified)
  {
    this.timeStampModified = timeModified;
  }

  /**
   * Does nothing when the state is unchanged, so no duplicate event is queued. When tracing is on,
   * the order number must parse as an int, because Integer.parseInt is used for the trace id.
   */
  public void setCurrentState(int state)
  {
    if (state != this.currentState) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceObjectState("MPF", 1, Integer.parseInt(getOrderNumber()), new StringBuffer().append("Merchant ").append(this.merchantName).append(", Order ").append(getOrderNumber()).append(": previous state = ").append(Integer.toString(this.currentState)).append(", currentstate = ").append(Integer.toString(state)).toString());
      }

      int previousState = this.currentState;
      this.currentState = state;
      // The event carries both old and new state; it is added to the commit point's event list
      // rather than sent straight away.
      StateEvent se = new StateEvent(this, "ORDER", getMerchantName(), getOrderNumber(), null, previousState, this.currentState, getTransactionID(), getOrderData1(), getOrderData2(), getOrderData3(), getOrderData4(), getOrderData5());

      PaymentServerThread.getCommitPoint().addToEventList(se);
    }
  }

  public CassetteOrder getCassetteOrder()
  {
    return this.cassetteOrder;
  }

  public void setCassetteOrder(CassetteOrder aCassetteOrder)
  {
    this.cassetteOrder = aCassetteOrder;
  }

  public void setMerchantOriginated()
  {
    this.merchantOriginated = true;
  }

  public boolean getMerchantOriginated()
  {
    return this.merchantOriginated;
  }

  public String getInitialPaymentNumber()
  {
    return this.initialPaymentNumber;
  }

  public int getInitialPaymentAmount()
  {
    return this.initialPaymentAmount;
  }

  public void setInitialPaymentAmount(int anAmount)
  {
    this.initialPaymentAmount = anAmount;
  }

  public void setInitialPaymentNumber(String aNumber)
  {
    this.initialPaymentNumber = aNumber;
  }

  public boolean getSplitsAllowed() {
    return this.splitsAllowed;
  }

  public String getCardholderID() {
    return this.cardholderID;
  }
  public void setCardholderID(String aString) {
    this.cardholderID = aString;
  }

  public void setETillConnection(ETillConnection ds)
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "Order.setETillConnection");
    }
    this.etds = ds;
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "Order.setETillConnection");
    }
  }

  public ETillConnection getETillConnection() {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "Order.getETillConnection");
    }
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "Order.getETillConnection");
    }
    return this.etds;
  }

  public OrderRequest getOrderRequestObject() {
    return this.orderRequestObject;
  }

  /**
   * Stamps created and modified times with the current time, inserts the row, stores any binary
   * side fields, and then creates the cassette order's record. Payments and credits are not
   * inserted here. Any SQLException is logged with code "0202" and becomes ETillAbortOperation(14,
   * 0).
   */
  public void createRecord(Connection conn) throws ETillAbortOperation {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "FrameworkOrder.createRecord");
    }
    int index = 1;
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
      this.timeStampCreated = System.currentTimeMillis();
      this.timeStampModified = this.timeStampCreated;
      Timestamp ts = FrameworkOrder.getTimestamp(getTimestampCreated());
      index = 1;
      pstmt.clearParameters();

      pstmt.setString(index++, getMerchantName());
      pstmt.setString(index++, getOrderNumber());

      pstmt.setTimestamp(index++, ts);
      pstmt.setTimestamp(index++, ts);

      pstmt.setInt(index++, getAmount().getAmount());
      pstmt.setInt(index++, getAmount().getAmountExp10());
      pstmt.setShort(index++, getAmount().getCurrency());
      pstmt.setString(index++, getPaymentSystemName());
      if (getAccountNumber() != null)
        pstmt.setString(index++, getAccountNumber());
      else {
        // Type 12 is java.sql.Types.VARCHAR; every null string column in this class is bound this
        // way.
        pstmt.setNull(index++, 12);
      }
      pstmt.setShort(index++, getBatchRequired());
      // Approve flag goes into INTERNAL1, then INTERNAL2 to INTERNAL5 take initial payment number,
      // initial payment amount, deposit and splits allowed.
      pstmt.setShort(index++, getApproveFlag());
      if (this.initialPaymentNumber != null)
        pstmt.setString(index++, this.initialPaymentNumber);
      else {
        pstmt.setNull(index++, 12);
      }
      pstmt.setInt(index++, this.initialPaymentAmount);
      // Booleans are stored as short 1 or 0 in this and the following flag columns.
      if (this.deposit)
        pstmt.setShort(index++, (short)1);
      else {
        pstmt.setShort(index++, (short)0);
      }
      if (this.splitsAllowed)
        pstmt.setShort(index++, (short)1);
      else {
        pstmt.setShort(index++, (short)0);
      }
      if (this.batchNumber != null)
        pstmt.setString(index++, this.batchNumber);
      else {
        pstmt.setNull(index++, 12);
      }
      // Cardholder ID goes into the BRANDID column, matching the first SET column of sqlUpdate.
      if (this.cardholderID != null)
        pstmt.setString(index++, this.cardholderID);
      else {
        pstmt.setNull(index++, 12);
      }
      pstmt.setInt(index++, getCurrentState());

      if (this.merchantOriginated)
        pstmt.setShort(index++, (short)1);
      else {
        pstmt.setShort(index++, (short)0);
      }
      if (this.approvesAllowed)
        pstmt.setShort(index++, (short)1);
      else {
        pstmt.setShort(index++, (short)0);
      }
      // Computed from the payments currently held; for a new order with no payments this is the
      // full order amount.
      pstmt.setInt(index++, getUnapprovedAmount());

      // Charset text is cut to 32 characters, e.g. a 40-character value stores characters 0 to 31;
      // the value must be non-null since length() is called on it.
      if (getContentTypeCharset().length() > 32)
        pstmt.setString(index++, getContentTypeCharset().substring(0, 32));
      else {
        pstmt.setString(index++, getContentTypeCharset());
      }
      // The URL columns are bound order, success, cancel, failure, service to match the column
      // list, which differs from the getter order above.
      if (getorderURL() != null)
        pstmt.setString(index++, getorderURL());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getsuccessURL() != null)
        pstmt.setString(index++, getsuccessURL());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getcancelURL() != null)
        pstmt.setString(index++, getcancelURL());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getfailureURL() != null)
        pstmt.setString(index++, getfailureURL());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getserviceURL() != null) {
        pstmt.setString(index++, getserviceURL());
      }
      else
      {
        pstmt.setNull(index++, 12);
      }

      ETillArchive.addByteField(getOrderDescription(), pstmt, index++);

      // Only approve flag 2 records a persistent-fields key; the key is generated now, but the
      // serialized request it names is written after the insert succeeds.
      if (this.approve == 2)
        pstmt.setString(index++, generateAndGetPersistentFieldsKey());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getTransactionID() != null)
        pstmt.setString(index++, getTransactionID());
      else {
        pstmt.setNull(index++, 12);
      }
      if (getOrderData1() != null)
        pstmt.setString(index++, getOrderData1());
      else {
        pstmt.setNull(index++, 12);
      }

      ETillArchive.addUTF8String(getOrderData2(), pstmt, index++);
      ETillArchive.addUTF8String(getOrderData3(), pstmt, index++);

      ETillArchive.addByteField(getOrderData4(), pstmt, index++);

      if (getOrderData5() != null) {
        // The bytes are stored first as a separate binary field, and the row keeps only the
        // generated key.
        ETillArchive.createBinaryField(getOrderData5(), generateAndGetOrderData5Key(), conn);

        pstmt.setString(index++, getOrderData5Key());
      }
      else {
        pstmt.setNull(index++, 12);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", new StringBuffer().append("Order createRecord():").append(sqlCreate).append(SEPARATOR).append(toString()).toString());
      }

      if (Trace.isAnyoneTracing()) {
        Trace.traceDatabaseWrite("MPF", sqlCreate);
      }

      pstmt.executeUpdate();
      pstmt.close();

      if (this.approve == 2)
      {
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPF", new StringBuffer().append("Persistent Fields: ").append(this.orderRequestObject).toString());
        }

        // Stores the serialized order request under the key already placed in PRPERSISTFDSKEY,
        // then sets the indicator so updateRecord keeps the key.
        ETillArchive.createBinaryField(ETillArchive.serializeObject(this.orderRequestObject), this.persistentFieldsKey, conn);
        this.persistentFieldsKeyIndicator = 1;
      }

      // The cassette order is inserted only after the order row and its binary fields, on the same
      // connection.
      this.cassetteOrder.createRecord(conn);
    }
    catch (SQLException e)
    {
      ErrorLog.logError("PMFramework", "0202", e, getOrderNumber(), getMerchantName(), e.toString());
      throw new ETillAbortOperation((short)14, (short)0);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkOrder.createRecord");
  }

  /**
   * Rewrites the mutable columns with a new modified time, then updates the cassette order, every
   * payment and every credit. SQLException is logged with code "0203" and becomes
   * ETillAbortOperation(14, 0).
   */
  public void updateRecord(Connection conn)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "FrameworkOrder.updateRecord");
    }
    int index = 1;
    try
    {
      // A key with indicator 0 and an approve flag other than 1 has its binary field deleted
      // before the row is rewritten.
      if ((this.approve != 1) && (this.persistentFieldsKeyIndicator == 0) && (this.persistentFieldsKey != null))
      {
        ETillArchive.deleteBinaryField(this.persistentFieldsKey, conn);
      }

      PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
      this.timeStampModified = System.currentTimeMillis();
      Timestamp ts = FrameworkOrder.getTimestamp(getTimestampModified());

      pstmt.clearParameters();

      index = 1;
      if (this.cardholderID != null)
        pstmt.setString(index++, this.cardholderID);
      else {
        pstmt.setNull(index++, 12);
      }
      pstmt.setInt(index++, getCurrentState());

      if (getAccountNumber() != null)
        pstmt.setString(index++, getAccountNumber());
      else {
        pstmt.setNull(index++, 12);
      }
      pstmt.setShort(index++, getBatchRequired());
      if (this.approvesAllowed)
        pstmt.setShort(index++, (short)1);
      else {
        pstmt.setShort(index++, (short)0);
      }
      pstmt.setInt(index++, getUnapprovedAmount());

      pstmt.setTimestamp(index++, ts);

      // The key stays in the row only while the approve flag is not 1 and a stored field exists;
      // otherwise the column is set null and the in-memory key dropped, e.g. approve 1 with
      // indicator 1 clears the key but leaves the binary field.
      if ((this.approve != 1) && (this.persistentFieldsKeyIndicator != 0))
      {
        pstmt.setString(index++, this.persistentFieldsKey);
      } else {
        pstmt.setNull(index++, 12);
        this.persistentFieldsKey = null;
      }

      pstmt.setString(index++, getMerchantName());
      pstmt.setString(index++, getOrderNumber());
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", new StringBuffer().append("Order updateRecord():").append(sqlUpdate).append(SEPARATOR).append(toString()).toString());
      }

      if (Trace.isAnyoneTracing()) {
        Trace.traceDatabaseWrite("MPF", sqlUpdate);
      }

      pstmt.executeUpdate();
      pstmt.close();

      Payment payment = null;
      Credit credit = null;

      // Child records are updated after the order row; an SQLException from any of them aborts the
      // whole update with the same error.
      this.cassetteOrder.updateRecord(conn);

      Enumeration transactions = this.paymentCollection.elements();
      while (transactions.hasMoreElements()) {
        payment = (Payment)transactions.nextElement();
        payment.updateRecord(conn);
      }

      transactions = this.creditCollection.elements();
      while (transactions.hasMoreElements()) {
        credit = (Credit)transactions.nextElement();
        credit.updateRecord(conn);
      }
    } catch (SQLException e) {
      ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());

      throw new ETillAbortOperation((short)14, (short)0);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkOrder.updateRecord");
  }

  /**
   * Removes the order row, both binary side fields when their keys are set, the cassette order,
   * and every held payment and credit. Errors log code "0203", the same code as updateRecord.
   */
  public void deleteRecord(Connection conn) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "FrameworkOrder.deleteRecord");
    }
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
      pstmt.clearParameters();

      pstmt.setString(1, getMerchantName());
      pstmt.setString(2, getOrderNumber());

      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", new StringBuffer().append("Order deleteRecord():").append(sqlDelete).append(SEPARATOR).append(toString()).toString());
      }

      if (Trace.isAnyoneTracing()) {
        Trace.traceDatabaseWrite("MPF", sqlDelete);
      }

      pstmt.executeUpdate();
      pstmt.close();

      // Binary fields are deleted by key only after the row delete runs, so a failed row delete
      // leaves them in place.
      if (this.persistentFieldsKey != null)
      {
        ETillArchive.deleteBinaryField(getPersistentFieldsKey(), conn);
      }

      if (getOrderData5Key() != null)
      {
        ETillArchive.deleteBinaryField(getOrderData5Key(), conn);
      }

      this.cassetteOrder.deleteRecord(conn);
      Payment payment = null;
      Credit credit = null;

      Enumeration transactions = this.paymentCollection.elements();
      while (transactions.hasMoreElements()) {
        payment = (Payment)transactions.nextElement();
        payment.deleteRecord(conn);
      }

      transactions = this.creditCollection.elements();
      while (transactions.hasMoreElements()) {
        credit = (Credit)transactions.nextElement();
        credit.deleteRecord(conn);
      }
    }
    catch (SQLException e) {
      ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());

      throw new ETillAbortOperation((short)14, (short)0);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkOrder.deleteRecord");
  }

  /**
   * Queues the item on the commit point instead of writing at once; the write happens when commit
   * runs.
   */
  public void addToCreateList(Archivable newItem)
  {
    PaymentServerThread.getCommitPoint().addToCreateList(newItem);
  }

  public void addToUpdateList(Archivable newItem)
  {
    PaymentServerThread.getCommitPoint().addToUpdateList(newItem);
  }

  public void addToDeleteList(Archivable newItem)
  {
    PaymentServerThread.getCommitPoint().addToDeleteList(newItem);
  }

  public void addToRestoreList(Restorable newItem)
  {
    PaymentServerThread.getCommitPoint().addToRestoreList(newItem);
  }

  public void addToBoundOrders(Order order)
  {
  }

  public void addToEventList(PSEvent event)
  {
    PaymentServerThread.getCommitPoint().addToEventList(event);
  }

  /**
   * Passes straight to the commit point, which handles the items and events queued through the
   * methods above.
   */
  public void commit()
  {
    PaymentServerThread.getCommitPoint().commit();
  }

  public void noCommit()
  {
    PaymentServerThread.getCommitPoint().noCommit();
  }

  /**
   * Returns FrameworkSupervisor's Timestamp for a millisecond time.
   */
  public static Timestamp getTimestamp(long date)
  {
    return FrameworkSupervisor.getTimestamp(date);
  }

  protected static String getTable()
  {
    return table;
  }

  public void setApprovesAllowed(boolean value)
  {
    this.approvesAllowed = value;
  }

  public boolean getApprovesAllowed()
  {
    return this.approvesAllowed;
  }

  /**
   * Begins with the order amount and subtracts the amount of each payment in state 1, 2, 3 or 6;
   * states 4, 5 and any others are not counted. A negative total returns 0. Example: amount 1000
   * with payments 600 in state 2 and 300 in state 4 gives 400; payments 700 in state 1 and 500 in
   * state 3 give -200, which returns 0.
   */
  public int getUnapprovedAmount()
  {
    int unapprovedAmount = this.amount.getAmount();

    Enumeration payments = this.paymentCollection.elements();
    while (payments.hasMoreElements()) {
      Payment payment = (Payment)payments.nextElement();
      switch (payment.getCurrentState()) {
      case 1:
      case 2:
      case 3:
      case 6:
        unapprovedAmount -= payment.getAmount();
        break;
      case 4:
      case 5:
      }
    }

    return unapprovedAmount >= 0 ? unapprovedAmount : 0;
  }

  /**
   * Sets flags from the account's accept-payment or receive-payment settings, depending on the
   * request type. With approve flag 0 and a non-zero account auto-approve, both approve and
   * deposit are copied and the initial payment becomes number "1" for the full amount. With an
   * approve flag already set, deposit can only be switched on, never off.
   */
  public void adjustAutoFlagsBasedOnAccountSettings(AccountAdmin account, boolean isRequestAnAcceptPayment)
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "PaymentAPI.adjustAutoFlagsBasedOnAccountSettings");
    }

    boolean setInitialPaymentNumberAndAmount = false;

    if (isRequestAnAcceptPayment)
    {
      if (getApproveFlag() == 0)
      {
        if (account.getAcceptPaymentAutoApprove() != 0) {
          setApproveFlag(account.getAcceptPaymentAutoApprove());
          setDepositFlag(account.getAcceptPaymentAutoDeposit());
          setInitialPaymentNumberAndAmount = true;
        }
      }
      else {
        // Switches deposit on only when it is off and the account asks for auto-deposit; all other
        // cases leave it as it is.
        if ((getDepositFlag() == true) || (account.getAcceptPaymentAutoDeposit() == false)) {
        } else {
          setDepositFlag(true);
        }
      }
    }
    else
      if (getApproveFlag() == 0)
      {
        if (account.getReceivePaymentAutoApprove() != 0) {
          setApproveFlag(account.getReceivePaymentAutoApprove());
          setDepositFlag(account.getReceivePaymentAutoDeposit());
          setInitialPaymentNumberAndAmount = true;
        }
      }
      else if ((getDepositFlag() == true) || (account.getReceivePaymentAutoDeposit() == false)) {
      } else {
        setDepositFlag(true);
      }

    // Reached only when account auto-approve was applied, e.g. order amount 2500 gives initial
    // payment "1" with amount 2500.
    if (setInitialPaymentNumberAndAmount == true)
    {
      this.initialPaymentNumber = new String("1");
      this.initialPaymentAmount = getAmount().getAmount();
    }

    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "PaymentAPI.adjustAutoFlagsBasedOnAccountSettings");
    }
  }

  protected ReaderWriterMonitor readerWriterMonitor = null;

  public ReaderWriterMonitor getReaderWriterMonitor() {
    return this.readerWriterMonitor;
  }

  /**
   * Makes one key per order and reuses it, so repeated createRecord calls bind the same key.
   */
  private String generateAndGetPersistentFieldsKey()
  {
    if (this.persistentFieldsKey == null)
    {
      this.persistentFieldsKey = Supervisor.getUniqueKey();
    }
    return this.persistentFieldsKey;
  }

  public String getPersistentFieldsKey()
  {
    return this.persistentFieldsKey;
  }

  /**
   * Keeps the indicator in step with the key: null gives 0, any other value gives 1.
   */
  public void setPersistentFieldsKey(String persistFdsKey)
  {
    this.persistentFieldsKey = persistFdsKey;
    if (this.persistentFieldsKey == null)
      this.persistentFieldsKeyIndicator = 0;
    else
      this.persistentFieldsKeyIndicator = 1;
  }

  public void setPersistentFieldsKeyIndicator(int persistFdsKeyInd)
  {
    this.persistentFieldsKeyIndicator = persistFdsKeyInd;
  }

  public void setOrderRequestObject(OrderRequest requestObject)
  {
    this.orderRequestObject = requestObject;
  }

  /**
   * Lazily makes a unique key from the Supervisor, reused on later calls.
   */
  private String generateAndGetOrderData5Key() {
    if (this.orderData5Key == null)
    {
      this.orderData5Key = Supervisor.getUniqueKey();
    }
    return this.orderData5Key;
  }

  public String getOrderData5Key() {
    return this.orderData5Key;
  }

  /**
   * Builds a multi-line trace text; both timestamps are labelled "TimeStamp", created first and
   * modified second, and each is skipped when it equals -1.
   */
  public String toString() {
    String s = new String("Order: ");

    s = new StringBuffer().append(s).append("orderNumber= ").append(this.orderNumber).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("merchantName= ").append(this.merchantName).append(SEPARATOR).toString();

    if (this.timeStampCreated != -1L) {
      s = new StringBuffer().append(s).append("TimeStamp = ").append(new Long(this.timeStampCreated).toString()).append(SEPARATOR).toString();
    }

    if (this.timeStampModified != -1L) {
      s = new StringBuffer().append(s).append("TimeStamp = ").append(new Long(this.timeStampModified).toString()).append(SEPARATOR).toString();
    }

    if (this.amount != null)
      s = new StringBuffer().append(s).append("amount= ").append(this.amount.toString()).toString();
    else {
      s = new StringBuffer().append(s).append("amount= NULL").toString();
    }
    s = new StringBuffer().append(s).append("paymentSystem= ").append(this.paymentSystemName).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("approve= ").append(new Integer(this.approve).toString()).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("CurrentState= ").append(this.currentState).append(SEPARATOR).toString();

    s = new StringBuffer().append(s).append("orderURL=    ").append(this.orderURL).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("successURL=  ").append(this.successURL).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("failureURL=  ").append(this.failureURL).append(SEPARATOR).toString();
    s = new StringBuffer().append(s).append("cancelURL=   ").append(this.cancelURL).append(SEPARATOR).toString();

    return s;
  }
}
