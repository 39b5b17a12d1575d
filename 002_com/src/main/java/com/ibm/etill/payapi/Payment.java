/*
 * Stores one payment of an order as a row in the ETPAYMENT table under the archive owner, keyed by
 * merchant name, order number and payment number, and keeps a cassette transaction beside it.
 * createRecord, updateRecord and deleteRecord each run one prepared statement on the caller's
 * connection, then pass that same connection to the cassette transaction's matching method. The
 * cassette transaction must therefore be set first, by createCassettePayment or
 * resurrectCassettePayment. retrievePayments rebuilds Payment objects for an order from its stored
 * rows while holding the archive lock. SQL failures are logged, then raised as ETillAbortOperation
 * with PRC_DATABASE_ERROR, or as ETillFrameworkException during retrieval.
 */
package com.ibm.etill.payapi;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public final class Payment extends Transaction {

private static String Copyright() {

   return " (c) Copyright IBM Corporation 1997, 1998.";

}


  /**
   * Written to and read from the DEPOSITAMOUNT column alongside amount; resetPayment sets it back
   * to 0.
   */
  public int depositAmount;

   private static final String PAYMENT = "ETPAYMENT";

  /**
   * ETPayment column names
   */
  private static final String COL_PAYMENTNUMBER = "PAYMENTNUMBER";
  private static final String COL_DEPOSITAMOUNT = "DEPOSITAMOUNT";

  private static final String table = PAYMENT;

  /**
   * The SQL strings are built once, when the class is initialised, so the owner from
   * ETillArchive.getOwner() is fixed at that moment; the eight placeholders follow the bind order
   * in createRecord: merchant, order, payment number, timestamp, amount, deposit, acquirer, state.
   */
  private static String sqlCreate = "INSERT INTO " + ETillArchive.getOwner() + "." + getTable()
      + "("
      + COL_MERCHANTNAME           + ","
      + COL_ORDERNUMBER            + ","
      + COL_PAYMENTNUMBER          + ","
      + COL_TIMESTAMPCREATED       + ","
      + COL_AMOUNTVALUE            + ","
      + COL_DEPOSITAMOUNT          + ","
      + COL_ACQUIRERID             + ","
      + COL_CURRENTSTATE
      + ") "
      + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * The four SET values take placeholders 1 to 4 and the three key columns take 5 to 7, which is
   * the order updateRecord binds them in.
   */
  private static String sqlUpdate = "UPDATE " + ETillArchive.getOwner() + "." + getTable()
      + " SET "
      + COL_AMOUNTVALUE + "=?,"
      + COL_DEPOSITAMOUNT + "=?,"
      + COL_ACQUIRERID + "=?,"
      + COL_CURRENTSTATE + "=?"
      + " WHERE "
      + COL_MERCHANTNAME + " = ?"
      + " AND "
      + COL_ORDERNUMBER + " = ?"
      + " AND "
      + COL_PAYMENTNUMBER + "= ?";

  private static String sqlDelete = "DELETE FROM " + ETillArchive.getOwner() + "." + getTable()
      + " WHERE "
      + COL_MERCHANTNAME + " = ?"
      + " AND "
      + COL_ORDERNUMBER + " = ?"
      + " AND "
      + COL_PAYMENTNUMBER + "= ?";

  /**
   * Transaction stores the order and number; the cassette transaction stays null until one of the
   * two cassette methods below is called.
   */
  public Payment(Order o, String transactionNumber) {
    super(o, transactionNumber);
  }

  /**
   * Returns the payment to state PAYMENT_RESET (0) with zero amounts and no acquirer;
   * cassetteTransaction must already be set, or the last call fails on null.
   */
  public void resetPayment() {
    currentState = PAYMENT_RESET;
    newTransaction = false;
    amount = 0;
    depositAmount = 0;
    acquirerID = null;
    cassetteTransaction.resetTransaction();
  }

  public void createCassettePayment() throws ETillAbortOperation {
    cassetteTransaction = Supervisor.createCassettePayment(this);
  }

  public void resurrectCassettePayment() throws ETillAbortOperation {
    cassetteTransaction = Supervisor.resurrectCassettePayment(this);
  }

/**
 * The creation timestamp comes from the clock at insert time, not from the timeStampCreated field,
 * and the field is not updated here.
 */
public void createRecord(Connection con) throws ETillAbortOperation {

 try {
      PreparedStatement pstmt = con.prepareStatement(sqlCreate);
      long timestamp = System.currentTimeMillis();

      pstmt.clearParameters();

      int idx = 1;

 pstmt.setString(idx++, getMerchantName());
      pstmt.setString(idx++, getOrderNumber());
      pstmt.setString(idx++, getTransactionNumber());
      pstmt.setTimestamp(idx++, Order.getTimestamp(timestamp));
      pstmt.setInt(idx++, this.getAmount());
      pstmt.setInt(idx++, this.depositAmount);

      // A null acquirerID is bound with setNull typed VARCHAR so the column holds NULL.
      if (acquirerID != null) {
        pstmt.setString(idx++, this.acquirerID);
      } else {
        pstmt.setNull(idx++, java.sql.Types.VARCHAR);
      }

      pstmt.setInt(idx++, this.getCurrentState());

      if (Trace.tracing()) {
        String logString = "Payment createRecord():" + "\n" + sqlCreate + Transaction.SEPARATOR + this.toString();
        Trace.trace(logString);
      }

      pstmt.executeUpdate();

      pstmt.close();

      // The cassette record is written after the payment row, through the same connection.
      this.cassetteTransaction.createRecord(con);
    } catch (SQLException e) {
      // Message id "0202" is logged with the order number and merchant name before the abort.
      ErrorLog.logError(ETill.RB_ID, "0202", e, this.getOrderNumber(), this.getMerchantName(), e.toString());
     throw new ETillAbortOperation(PRC_DATABASE_ERROR, RC_NONE);
    }

  }



 /**
  * Only amount, deposit, acquirer and state change; the key triple picks the row to update.
  */
 public void updateRecord(Connection con) throws ETillAbortOperation {

 try {
      PreparedStatement pstmt = con.prepareStatement(sqlUpdate);

      pstmt.clearParameters();

      int idx = 1;

      pstmt.setInt(idx++, this.getAmount());
      pstmt.setInt(idx++, this.depositAmount);

      if (acquirerID != null) {
        pstmt.setString(idx++, this.acquirerID);
      } else {
        pstmt.setNull(idx++, java.sql.Types.VARCHAR);
      }

      pstmt.setInt(idx++, this.getCurrentState());
      pstmt.setString(idx++, getMerchantName());
      pstmt.setString(idx++, getOrderNumber());
      pstmt.setString(idx++, getTransactionNumber());

      if (Trace.tracing()) {
        String logString = "Payment updateRecord():" + "\n" + sqlUpdate + Transaction.SEPARATOR + this.toString();
        Trace.trace(logString);
      }

      pstmt.executeUpdate();

      pstmt.close();

      this.cassetteTransaction.updateRecord(con);
    } catch (SQLException e) {
      ErrorLog.logError(ETill.RB_ID, "0203", e, this.getOrderNumber(), this.getMerchantName(), e.toString());
     throw new ETillAbortOperation(PRC_DATABASE_ERROR, RC_NONE);
    }

  }



 /**
  * If no row matches the key triple, executeUpdate affects zero rows; the count is ignored and no
  * error is raised.
  */
 public void deleteRecord(Connection con) throws ETillAbortOperation {


 try {
      PreparedStatement pstmt = con.prepareStatement(sqlDelete);

      pstmt.clearParameters();

      int idx = 1;

      pstmt.setString(idx++, getMerchantName());
      pstmt.setString(idx++, getOrderNumber());
      pstmt.setString(idx++, getTransactionNumber());

      if (Trace.tracing()) {
        String logString = "Payment deleteRecord():" + "\n" + sqlDelete + Transaction.SEPARATOR + this.toString();
        Trace.trace(logString);
      }

      pstmt.executeUpdate();

      pstmt.close();

      this.cassetteTransaction.deleteRecord(con);
 } catch (SQLException e) {
      ErrorLog.logError(ETill.RB_ID, "0203", e, this.getOrderNumber(), this.getMerchantName(), e.toString());
     throw new ETillAbortOperation(PRC_DATABASE_ERROR, RC_NONE);
    }


  }



  /**
   * Builds a literal (not parameterised) SELECT for all payments of the order and puts each
   * rebuilt Payment into ht under its payment number. A second row with the same number would
   * replace the first entry.
   */
  public static void retrievePayments(Order o, Hashtable ht) throws ETillAbortOperation {
    ResultSet rs = null;

    String sqlSelect = "SELECT * FROM " + ETillArchive.getOwner() + '.' + getTable()
      + " WHERE "
      + COL_MERCHANTNAME + "=" + "'" + escapeLiteral(o.getMerchantName()) + "'"
      + " AND "
      + COL_ORDERNUMBER + "=" + "'" + escapeLiteral(o.getOrderNumber()) + "'";

    Vector<String> resultVector = new Vector<String>();
    ETillArchive eta = new ETillArchive();

    // Both the query and endQuery run while holding ETillArchive.archiveLock.
    synchronized(ETillArchive.archiveLock) {
      try {

        rs = eta.beginQuery(sqlSelect);

        while (rs.next()) {
          String paymentNumber = rs.getString(COL_PAYMENTNUMBER);

          Payment p = new Payment(o, paymentNumber);

          java.sql.Timestamp ts = rs.getTimestamp(COL_TIMESTAMPCREATED);

          // When the column is NULL, timeStampCreated keeps its default of 0.
          if (ts != null) {
            p.setTimeStampCreated(ts.getTime());
          }

          p.setAmount(rs.getInt(COL_AMOUNTVALUE));
          p.depositAmount = rs.getInt(COL_DEPOSITAMOUNT);
          p.setAcquirerID(rs.getString(COL_ACQUIRERID));
          p.setCurrentState(rs.getInt(COL_CURRENTSTATE));

          // Each rebuilt payment gets its cassette transaction back through the Supervisor before
          // it is stored.
          p.resurrectCassettePayment();

          // Hashtable rejects a null key, so a NULL payment number would raise
          // NullPointerException here.
          ht.put(paymentNumber, p);
        }

      } catch (SQLException e) {
        ErrorLog.logError(ETill.RB_ID, "0204", e, o.getOrderNumber(), o.getMerchantName(), e.toString());
        throw new ETillFrameworkException();

      } finally {
        // endQuery runs even after a failed query; if it also fails, its ETillFrameworkException
        // replaces any exception from the try block.
        try {
          eta.endQuery();
        } catch (Exception e) {
          ErrorLog.logError(ETill.RB_ID, "0204", e, o.getOrderNumber(), o.getMerchantName(), e.toString());
          throw new ETillFrameworkException();
        }
      }
    }
  }

  /**
   * Doubles single quotes so the value can be placed inside an SQL string literal.
   */
  private static String escapeLiteral(String value) {
    // null is returned unchanged; any other value has each ' replaced by ''.
    return value == null ? null : value.replace("'", "''");
  }

  private static String getTable() {

    return table;

  }

}
