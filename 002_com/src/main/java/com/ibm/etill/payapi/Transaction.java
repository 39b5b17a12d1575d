package com.ibm.etill.payapi;

import com.ibm.etill.archive.Archivable;
import com.ibm.etill.cassette.CassetteTransaction;

import java.sql.Connection;

/**
 * This class represents an abstract Transaction.  Objects of this class
 * contain properties which are shared by all transaction types.
 *
 */
public abstract class Transaction implements PaymentAPIConstants, Archivable {

private static String Copyright() {

   return " (c) Copyright IBM Corporation 1997, 1998.";

}
  /**
   * ETTransaction columns
   */
  protected static final String COL_MERCHANTNAME         = "MERCHANTNAME";
  protected static final String COL_ORDERNUMBER          = "ORDERNUMBER";

  protected static final String COL_TIMESTAMPCREATED     = "TIMECREATED";
  protected static final String COL_AMOUNTVALUE          = "AMOUNT";
  /**
   * The acquirer ID is stored in the REFERENCENUMBER column.
   */
  protected static final String COL_ACQUIRERID           = "REFERENCENUMBER";
  protected static final String COL_CURRENTSTATE         = "CURRENTSTATE";

  public CassetteTransaction cassetteTransaction;

  /**
   * Separator for log text, taken from the platform's line separator.
   */
  final static String SEPARATOR = System.getProperty("line.separator");

  public Order order;

  public String transactionNumber;

  /**
   * This variable is used to store information about the payment.
   */
  protected String acquirerID;
  /**
   * This variable is used to store current amount value.
   */
  public int amount;

  public long timeStampCreated;

  /**
   * This variable is used to store current state value.
   */
  public int currentState;

  /**
   * False means the record already exists in the archive; resetPayment clears it.
   */
  public boolean newTransaction = false;




  protected Transaction(Order order,
                        String transactionNumber) {
    this.order = order;
    this.transactionNumber = transactionNumber;
  }

  /**
   * This method is used to retrieve the merchantName.
   * @return java.lang.String
   */
  public String getMerchantName() {
    // Merchant name and order number come from the owning order, so a transaction with a null
    // order throws here and in toString.
    return this.order.getMerchantName();
  }

  /**
   * This method is used to retrieve the orderNumber.
   * @return java.lang.String
   */
  public String getOrderNumber() {
    return this.order.getOrderNumber();
  }

  /**
   * This method is used to retrieve the order.
   * @return Order
   */
  public Order getOrder() {
    return this.order;
  }

  /**
   * This method is used to retrieve the transactionNumber.
   * @return java.lang.String
   */
  public String getTransactionNumber() {
    return this.transactionNumber;
  }

  /**
   * This method is used to retrieve the current amount.
   * @return int
   */
  public int getAmount() {
    return this.amount;
  }

  /**
   * This method is used to retrieve the current state.
   * @return int
   */
  public int getCurrentState() {
    return this.currentState;
  }

  public long getTimestampCreated() {
    return this.timeStampCreated;
  }

  public void setTimeStampCreated(long timeStampCreated) {
    this.timeStampCreated = timeStampCreated;
  }

  /**
   * This method is used to set the current state.
   */
  public void setCurrentState(int paymentState) {
    this.currentState = paymentState;
  }

  /**
   * This method is used to set the current amount.
   */
  public void setAmount(Amount amount) {
	    // Throws on a null Amount.
	    this.amount = amount.getamount();
	  }

  /**
   * This method is used to set the the current amount.
   */
  public void setAmount(int amount) {
    this.amount = amount;
  }

  /**
   * This method is used to set the acquirer ID.
   * @return void
   */
  public void setAcquirerID(String acquirerID) {
    this.acquirerID = acquirerID;
  }

  /**
   * This method is used to retrieve the acquirer ID.
   */
  public String getAcquirerID() {
    return this.acquirerID;
  }

  /**
   *  This method is used to format this object as a string
   */
  public String toString() {

    String logString = new String("Transaction: ");

    logString = logString + "merchantName= " + getMerchantName() + SEPARATOR;
    logString = logString + "orderNumber= " + getOrderNumber() + SEPARATOR;
    logString = logString + "transactionNumber= " + this.transactionNumber + SEPARATOR;

    // -1 marks an unset creation time; only real timestamps are printed.
    if (this.timeStampCreated != -1L) {
      logString = logString + "TimeStamp = " + new Long(this.timeStampCreated).toString() + SEPARATOR;
    }

    logString = logString + "amount= " + Integer.toString(this.amount) + SEPARATOR;
    logString = logString + "CurrentState= " + this.currentState + SEPARATOR;

    return logString;
  }

  /**
   * This method is used to create a record in the database
   * @parm java.sql.Connection
   */
  abstract public void createRecord(Connection con) throws ETillAbortOperation;

  /**
   * This method is used to update a record in the database
   * @parm java.sql.Connection
   */
  abstract public void updateRecord(Connection con) throws ETillAbortOperation;

  /**
   * This method is used to delete a record in the database
   * @parm java.sql.Connection
   */
  abstract public void deleteRecord(Connection con) throws ETillAbortOperation;




}
