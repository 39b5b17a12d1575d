/*
 * Stores one payment of an order as a row in the ETPAYMENT table and keeps a companion cassette
 * transaction in step with that row. A new payment is built with the constructor and then
 * createCassettePayment, after which createRecord inserts it. updateRecord and deleteRecord write
 * the payment row first and then pass the same connection to the cassette transaction.
 * restoreRecord loads one payment and retrievePayments loads every payment of an order; both fill
 * fields through populatePayment and then resurrect the cassette side. The approve time and the
 * optional authorization expiry are stored twice: as separate timestamp columns, and as tab-joined
 * text in GROWTH3, which is the form read back.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.xdm.PSServerPaymentConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
//
// Class:       Payment
//
// Extends:     Transaction
//
////////////////////////////////////////////////////////////////////////////////

public final class Payment
extends Transaction
implements PSServerPaymentConstants {

   /**
   // Copyright statement
   */
   private static String Copyright() {
      return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corporation.";
   }

   /**
   // Information
   */
   public int depositAmount = 0;

   /**
    * Every statement and query here addresses this table qualified by the owner from ETillArchive,
    * as owner.ETPAYMENT.
    */
   private static final String table = "ETPAYMENT";
   /**
    * Lists 24 columns against 24 placeholders, so the bind calls in createRecord must follow this
    * column order exactly; the owner prefix is read once, when the class initializes.
    */
   private static String sqlCreate = "INSERT INTO "+ETillArchive.geteTillDatabaseOwner()+"."+getTable()+"("
         + "MERCHANTNAME" + "," + "ORDERNUMBER" + "," + "PAYMENTNUMBER" + "," + "BATCHNUMBER" + "," + "TIMECREATED" + ","
         + "TIMEMODIFIED" + "," + "AMOUNT" + "," + "DEPOSITAMOUNT" + "," + "REFERENCENUMBER" + ","
         + "CURRENTSTATE" + "," + "ORDERTIMECREATED" + "," + "ORDERTIMEMODIFIED" + ","
         + "CURRENCY" + "," + "AMOUNTEXP10" + "," + "PAYMENTTYPE" + ","
         + "ORDERAMOUNT" + "," + "UNAPPROVEDAMOUNT" + "," + "ACCOUNTNUMBER" + ","
         + "BRANDID" + "," + "ORDERSTATE" + "," + "APPROVESALLOWED" + ","
         + "GROWTH3" + "," + "APPROVETIME" + "," + "AUTHEXPIRY" + ") "
         + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
   /**
    * Thirteen SET placeholders are followed by the three key placeholders; APPROVESALLOWED comes
    * last in the SET list, so updateRecord binds it after AUTHEXPIRY and before the key values.
    */
   private static String sqlUpdate = "UPDATE "+ETillArchive.geteTillDatabaseOwner()+"."+getTable()+" SET "
         + "AMOUNT" + "=?," + "DEPOSITAMOUNT" + "=?," + "REFERENCENUMBER" + "=?,"
         + "BATCHNUMBER" + "=?," + "TIMEMODIFIED" + "=?," + "CURRENTSTATE" + "=?,"
         + "ORDERTIMEMODIFIED" + "= ?," + "UNAPPROVEDAMOUNT" + "= ?," + "ORDERSTATE" + "= ?,"
         + "GROWTH3" + "= ?," + "APPROVETIME" + "= ?," + "AUTHEXPIRY" + "= ?,"
         + "APPROVESALLOWED" + "= ? WHERE " + "MERCHANTNAME" + " = ? AND "
         + "ORDERNUMBER" + " = ? AND " + "PAYMENTNUMBER" + "= ?";
   /**
    * Deletes by the same three-part key (merchant, order, payment number) that the update uses.
    */
   private static String sqlDelete = "DELETE FROM "+ETillArchive.geteTillDatabaseOwner()+"."+getTable()+" WHERE "
         + "MERCHANTNAME" + " = ? AND " + "ORDERNUMBER" + " = ? AND " + "PAYMENTNUMBER" + "= ?";

   /**
   // Constructors
   */
   public Payment (Order order, String paymentNumber) {
      // The order is cast to FrameworkOrder, so any other Order implementation fails here with a
      // ClassCastException.
      super((FrameworkOrder)order, paymentNumber);
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.Payment");
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.Payment");
   }

   /*
   // --------------------------------------------------------------------------
   // resetPayment()
   // --------------------------------------------------------------------------
   // reset to initial state, resets all referenced objects
   */
   public void resetPayment () {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.resetPayment");
      // Clears amount, deposit, reference and state but leaves the approve time, expiry and batch
      // number as they were.
      setCurrentState(0);
      setNewTransaction(false);
      setAmount(0);
      depositAmount = 0;
      referenceNumber = null;
      // Requires a cassette transaction set beforehand by createCassettePayment or
      // resurrectCassettePayment; with none, this call throws a NullPointerException.
      getCassetteTransaction().resetTransaction();      // calls the cassette payment reset method
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.resetPayment");
   }

   /*
   // --------------------------------------------------------------------------
   // createCassettePayment()
   // --------------------------------------------------------------------------
   */

   /**
   // Create the associated cassette Payment
   // @param protocolData ParameterTable    the input data for the cassette payment
   */
   public void createCassettePayment (ParameterTable protocolData)
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.createCassettePayment");
      // The supervisor builds the cassette payment from this payment and the protocol data; the
      // record methods below then write it alongside the payment row.
      setCassetteTransaction(FrameworkSupervisor.createCassettePayment(this, protocolData));
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.createCassettePayment");
   }

   /*
   // --------------------------------------------------------------------------
   // resurrectCassettePayment()
   // --------------------------------------------------------------------------
   */

   /**
   // Resurrect the associated cassette Payment
   */
   public void resurrectCassettePayment ()
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.resurrectCassettePayment");
      // Called after populatePayment, so the supervisor sees the payment's restored field values
      // when it rebuilds the cassette side.
      setCassetteTransaction(FrameworkSupervisor.resurrectCassettePayment(this));
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.resurrectCassettePayment");
   }

   /*
   // --------------------------------------------------------------------------
   // createRecord()
   // --------------------------------------------------------------------------
   */

   /**
   // Creates the payment record in database
   // @param conn the database connection
   */
   public void createRecord (Connection conn)
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.createRecord");
      try {
         PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
         // One clock reading fills both the created and modified times, so a new row starts with
         // the two equal.
         long timeStampCreated = System.currentTimeMillis();
         setTimeStampCreated(timeStampCreated);
         setTimeStampModified(timeStampCreated);
         // Zero means no approve time was set, so the creation time is used and GROWTH3 and
         // APPROVETIME never hold the zero epoch for a new row.
         if (getApproveTime() == 0)
            setApproveTime(timeStampCreated);
         pstmt.clearParameters();
         // Each bind uses the current index and then advances it, so the nth call fills the nth
         // placeholder of sqlCreate.
         int index = 1;  // set the paramater index
         pstmt.setString(index++, getMerchantName());
         pstmt.setString(index++, getOrderNumber());
         pstmt.setString(index++, getTransactionNumber());
         // A missing batch number is written as a typed VARCHAR NULL instead of passing null to
         // setString.
         if (getBatchNumber() != null)
            pstmt.setString(index++, getBatchNumber());
         else
            pstmt.setNull(index++, Types.VARCHAR);
         pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(timeStampCreated));
         pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(timeStampCreated));
         pstmt.setInt(index++, getAmount());
         pstmt.setInt(index++, depositAmount);
         if (referenceNumber != null)
            pstmt.setString(index++, referenceNumber);
         else
            pstmt.setNull(index++, Types.VARCHAR);
         pstmt.setInt(index++, getCurrentState());
         // The order's times, currency, amounts, account, state and approvals flag are copied into
         // the payment row; populatePayment never reads them back.
         ETillArchive.addTimestamp(
            new java.sql.Timestamp(getOrder().getTimestampCreated()), pstmt, index++);
         ETillArchive.addTimestamp(
            new java.sql.Timestamp(getOrder().getTimestampModified()), pstmt, index++);
         pstmt.setShort(index++, getOrder().getAmount().getCurrency());
         pstmt.setInt(index++, getOrder().getAmount().getAmountExp10());
         ETillArchive.addString(getOrder().getPaymentSystemName(), pstmt, index++);
         pstmt.setInt(index++, getOrder().getAmount().getAmount());
         pstmt.setInt(index++, getOrder().getUnapprovedAmount());
         ETillArchive.addString(getOrder().getAccountNumber(), pstmt, index++);
         ETillArchive.addString(getOrder().getCardholderID(), pstmt, index++);
         pstmt.setInt(index++, getOrder().getCurrentState());
         ETillArchive.addBoolean(getOrder().getApprovesAllowed(), pstmt, index++);
         // GROWTH3 gets the approve time in Timestamp.toString form, followed by a tab and the
         // expiry only when the expiry is positive; populatePayment splits on that tab and parses
         // each part with Timestamp.valueOf.
         pstmt.setString(index++, 
                 FrameworkSupervisor.getTimestamp(getApproveTime()).toString() +
                 (getAuthorizationExpiry() > 0 ? "\t" + FrameworkSupervisor.getTimestamp(getAuthorizationExpiry()).toString() : ""));
         pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(getApproveTime()));
         // A non-positive expiry is stored as NULL in AUTHEXPIRY, matching the missing second part
         // in GROWTH3.
         ETillArchive.addTimestamp(
                 (getAuthorizationExpiry() > 0 ? FrameworkSupervisor.getTimestamp(getAuthorizationExpiry()) : null), pstmt, index++);
         if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Payment createRecord():" + sqlCreate + SEPARATOR + toString());
         if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("MPF", sqlCreate);
         pstmt.executeUpdate();
         // The payment row is inserted before the cassette record is created on the same
         // connection; no commit is issued here.
         pstmt.close();
         // create the cassette record
         getCassetteTransaction().createRecord(conn);
      }
      catch (SQLException e) {
         // Any SQLException raised in the try, from either write, is logged under 0202 and
         // rethrown as ETillAbortOperation.
         ErrorLog.logError("PMFramework", "0202", e, getOrderNumber(), getMerchantName(), e.toString());
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.createRecord");
   }

   /*
   // --------------------------------------------------------------------------
   // updateRecord()
   // --------------------------------------------------------------------------
   */

   /**
   // Updates the payment record in database
   // @param conn the database connection
   */
   public void updateRecord (Connection conn)
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.updateRecord");
      try {
         PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
         // Only the modified time is refreshed on update; the creation time in the row is never
         // rewritten.
         long timeStampModified = System.currentTimeMillis();
         setTimeStampModified(timeStampModified);
         pstmt.clearParameters();
         int index = 1;  // set the paramater index
         // Binding follows the SET order of sqlUpdate: amount, deposit, reference, batch, modified
         // time, state, then the order-level columns.
         pstmt.setInt(index++, getAmount());
         pstmt.setInt(index++, depositAmount);
         if (referenceNumber != null)
            pstmt.setString(index++, referenceNumber);
         else
            pstmt.setNull(index++, Types.VARCHAR);
         if (getBatchNumber() != null)
            pstmt.setString(index++, getBatchNumber());
         else
            pstmt.setNull(index++, Types.VARCHAR);
         pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(timeStampModified));
         pstmt.setInt(index++, getCurrentState());
         ETillArchive.addTimestamp(
            new java.sql.Timestamp(getOrder().getTimestampModified()), pstmt, index++);
         pstmt.setInt(index++, getOrder().getUnapprovedAmount());
         pstmt.setInt(index++, getOrder().getCurrentState());
         pstmt.setString(index++, 
                 FrameworkSupervisor.getTimestamp(getApproveTime()).toString() +
                 (getAuthorizationExpiry() > 0 ? "\t" + FrameworkSupervisor.getTimestamp(getAuthorizationExpiry()).toString() : ""));
         pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(getApproveTime()));
         ETillArchive.addTimestamp(
                 (getAuthorizationExpiry() > 0 ? FrameworkSupervisor.getTimestamp(getAuthorizationExpiry()) : null), pstmt, index++);
         // The approvals flag fills the thirteenth SET placeholder, and the three key values that
         // follow fill positions 14 to 16.
         ETillArchive.addBoolean(getOrder().getApprovesAllowed(), pstmt, index++);
         // key columns for the WHERE clause
         pstmt.setString(index++, getMerchantName());
         pstmt.setString(index++, getOrderNumber());
         pstmt.setString(index++, getTransactionNumber());
         // Only while tracing, the payment number is parsed as an int for the trace call, so this
         // line expects a numeric payment number.
         if (Trace.isAnyoneTracing()) Trace.traceObjectState("MPF", 3, Integer.parseInt(getTransactionNumber()), "MerchantName " + getMerchantName() + ", Order " + getOrderNumber() + ", Payment "  + getTransactionNumber() + ": currentstate " + Integer.toString(getCurrentState()));
         if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("MPF", sqlUpdate);
         if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Payment updateRecord():" + sqlUpdate + SEPARATOR + toString());
         pstmt.executeUpdate();
         pstmt.close();
         // update the cassette record
         getCassetteTransaction().updateRecord(conn);
      }
      catch (SQLException e) {
         // SQL failures in the update or in the cassette update are logged under 0203 and surface
         // as ETillAbortOperation.
         ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.updateRecord");
   }

   /*
   // --------------------------------------------------------------------------
   // deleteRecord()
   // --------------------------------------------------------------------------
   */

   /**
   // Deletes the payment record from the database
   // @param conn the database connection
   */
   public void deleteRecord (Connection conn)
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.deleteRecord");
      try {
         // Removes the payment row first, then asks the cassette transaction to remove its own
         // record on the same connection.
         PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
         pstmt.clearParameters();
         pstmt.setString(1, getMerchantName());
         pstmt.setString(2, getOrderNumber());
         pstmt.setString(3, getTransactionNumber());
         if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Payment deleteRecord():" + sqlDelete + SEPARATOR + toString());
         if (Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("MPF", sqlDelete);
         pstmt.executeUpdate();
         pstmt.close();
         // delete the cassette record
         getCassetteTransaction().deleteRecord(conn);
      }
      catch (SQLException e) {
         ErrorLog.logError("PMFramework", "0203", e, getOrderNumber(), getMerchantName(), e.toString());
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.deleteRecord");
   }

   /*
   // --------------------------------------------------------------------------
   // restoreRecord()
   // --------------------------------------------------------------------------
   */

   /**
   // Restores a Payment from the database
   */
   public void restoreRecord ()
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.restoreRecord");

      // The key values are embedded as quoted literals after escapeSqlLiteral doubles their
      // quotes, because beginQuery takes a finished SQL string; an order number of O'Neil becomes
      // 'O''Neil'.
      String sqlQuery = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + getTable() + " WHERE "
         + "MERCHANTNAME" + "=" + "'" + escapeSqlLiteral(getMerchantName()) + "' AND "
         + "ORDERNUMBER" + "=" + "'" + escapeSqlLiteral(getOrderNumber()) + "' AND "
         + "PAYMENTNUMBER" + "=" + "'" + escapeSqlLiteral(getTransactionNumber()) + "'";
      ETillArchive ea = new ETillArchive();
      try {
         // When no row matches, the fields stay unchanged, the cassette payment is not
         // resurrected, and no error is raised.
         ResultSet rs = ea.beginQuery(sqlQuery);
         // Get this payment of the order
         if (rs.next()) {
            populatePayment(rs);
            resurrectCassettePayment();
         }
      }
      catch (SQLException e) {
         ErrorLog.logError("PMFramework", "0204", e, getOrderNumber(), getMerchantName(), e.toString());
         // Read failures surface as ETillFrameworkException, unlike the write methods, which throw
         // ETillAbortOperation.
         throw new ETillFrameworkException();
      }
      finally{
         try {
            // endQuery runs in finally so the query is closed on every path; if it throws after an
            // earlier exception, its own exception replaces the earlier one.
            ea.endQuery();
         }
         catch (Exception e) {
            ErrorLog.logError("PMFramework", "0204", e, getOrderNumber(), getMerchantName(), e.toString());
            throw new ETillFrameworkException();
         }
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.restoreRecord");

   }

   /**
   // Restores all the payments for a particular order
   // @param currentOrder the order for which the payments are to be retreived
   // @param collection the payment collection
   */
   public static void retrievePayments (Order currentOrder, Hashtable collection)
   throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "Payment.retrievePayments");
      // Selects every payment row of the order, using the same quote doubling as restoreRecord.
      String sqlQuery = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + getTable() + " WHERE "
         + "MERCHANTNAME" + "=" + "'" + escapeSqlLiteral(currentOrder.getMerchantName()) + "' AND "
         + "ORDERNUMBER" + "=" + "'" + escapeSqlLiteral(currentOrder.getOrderNumber()) + "'";
      Payment payment;
      Vector payments = new Vector();
      String currentTransactionNumber;
      ETillArchive ea = new ETillArchive();
      try {
         ResultSet rs = ea.beginQuery(sqlQuery);
         // Get all the payments for the order
         while(rs.next()) {
            // Each row becomes a new Payment keyed by its payment number; put replaces any entry
            // already stored in the caller's table under that number.
            currentTransactionNumber = rs.getString("PAYMENTNUMBER");
            payment = new Payment(currentOrder, currentTransactionNumber);
            payment.populatePayment(rs);
            payment.resurrectCassettePayment();
            collection.put(currentTransactionNumber, payment);
         }
      }
      catch (SQLException e) {
         ErrorLog.logError("PMFramework", "0204", e, currentOrder.getOrderNumber(), currentOrder.getMerchantName(), e.toString());
         throw new ETillFrameworkException();
      }
      finally{
         try {
            ea.endQuery();
         }
         catch (Exception e) {
            ErrorLog.logError("PMFramework", "0204", e, currentOrder.getOrderNumber(), currentOrder.getMerchantName(), e.toString());
            throw new ETillFrameworkException();
         }
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "Payment.retrievePayments");
   }

   // doubles single quotes so a value can sit inside a quoted SQL literal
   private static String escapeSqlLiteral(String value) {
      // A null value stays null, and the string concatenation in the queries then embeds the text
      // null between the quotes; for example a'b becomes a''b.
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Reads only the payment's own columns into this object; a NULL TIMECREATED or TIMEMODIFIED
    * leaves the current in-memory time untouched.
    */
   private void populatePayment(ResultSet rs)
      throws SQLException {
      java.sql.Timestamp ts = rs.getTimestamp("TIMECREATED");

      if (ts != null)
         setTimeStampCreated(ts.getTime());
      ts = rs.getTimestamp("TIMEMODIFIED");
      if (ts != null)
         setTimeStampModified(ts.getTime());
      // JDBC getInt returns 0 for a SQL NULL, so a NULL amount or deposit restores as zero.
      setAmount(rs.getInt("AMOUNT"));
      depositAmount = rs.getInt("DEPOSITAMOUNT");
      setReferenceNumber(rs.getString("REFERENCENUMBER"));
      setCurrentState(rs.getInt("CURRENTSTATE"));
      setBatchNumber(rs.getString("BATCHNUMBER"));
      // GROWTH3 holds the approve time and, optionally, a tab and the authorization expiry
      String s = rs.getString("GROWTH3");
      if (s != null) {
        // Splitting on the tab written by createRecord and updateRecord gives the approve time
        // first and the expiry, when present, second.
        StringTokenizer st = new StringTokenizer(s, "\t");
        if (st.hasMoreTokens()) {
          try {
            // Timestamp.valueOf accepts only the JDBC escape form produced by Timestamp.toString;
            // a malformed first token throws IllegalArgumentException and sets approveTime to 0.
            ts = java.sql.Timestamp.valueOf(st.nextToken());
            if (ts != null) approveTime = ts.getTime();
          } catch (IllegalArgumentException ex) { approveTime = 0; }
          if (st.hasMoreTokens()) {
            try {
              // A malformed expiry token is ignored, leaving approvalExpiry at its previous value.
              ts = java.sql.Timestamp.valueOf(st.nextToken());
              if (ts != null) approvalExpiry = ts.getTime();
            } catch (IllegalArgumentException ex) { }
          }
        }
      }
   }

   /**
    * Static because the static SQL strings call it during class initialization.
    */
   private static String getTable() {
      return table;
   }

   public int getDepositAmount(){
       return depositAmount;
   }

   /**
    * depositAmount is also a public field, so code can change it without going through this
    * setter.
    */
   public void setDepositAmount(int depositAmount){
       this.depositAmount = depositAmount;
   }

   /**
    * Zero means no authorization expiry, which the writes store as NULL in AUTHEXPIRY and leave
    * out of GROWTH3.
    */
   private long approvalExpiry = 0;
   /**
   // The time the Order was approved for
   */
   private long approveTime = 0;
   /**
   // Get the time the Order was approved for
   // @return the time the Order was approved for
   */
   public long getApproveTime() {
     return approveTime;
   }

   /**
   // Get the authorization expiry time
   // @return the approval expiry time
   */
   public long getAuthorizationExpiry() {
      return approvalExpiry;
   }
   /**
   // Set the time the Order was approved for
   // @param time the time the Order was approved for
   */
   public void setApproveTime(long time) {
     // Changes only the approve time; an expiry set earlier stays as it was.
     approveTime = time;
   }
   /**
   // Set the time the Order was approved for and the authorization expiry
   // @param time the time the Order was approved for
   */
   public void setApproveTime(long time, boolean doNotSetExpiration) {
     // The approve time is stored first; the expiry is derived from the account only when
     // doNotSetExpiration is false.
     setApproveTime(time);
     if (!doNotSetExpiration) {
        // we need to calculate the expiration time from the account setting
        Order order = getOrder();
        // Looks up the account settings through the order's payment system name, merchant number
        // and account number.
        FrameworkAccountAdmin account = FrameworkAccountAdmin.obtainObject(
           order.getPaymentSystemName(),
           order.getMerchantNumber(),
           order.getAccountNumber()
        );
        long acctExpireTime = account.getApprovalExpiration();
        // A non-positive account setting leaves approvalExpiry unchanged. With a setting of 30,
        // the delay is 1,800,000 ms (30 minutes) when expiry is in minutes; otherwise it is
        // multiplied by 1440 to 2,592,000,000 ms (30 days). The arithmetic is in long, so it does
        // not overflow.
        if (acctExpireTime > 0) {
           // convert minutes to milliseconds
           long delay = acctExpireTime * 60 * 1000;
           // is the account expire time in minutes?
           if (!FrameworkAccountAdmin.isApprovalExpiryInMins())
              delay *= 24 * 60; // then factor delay by 24 * 60
           // The expiry is stored as an absolute time, measured from the given approve time and
           // not from the current clock.
           setAuthorizationExpiry(delay + time);
        }
     }
   }

   /**
    * Any positive value set here is written to AUTHEXPIRY and appended to GROWTH3 on the next
    * create or update.
    */
   public void setAuthorizationExpiry(long time) {
      approvalExpiry = time;
   }

}
