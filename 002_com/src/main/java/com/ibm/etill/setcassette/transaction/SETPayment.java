/*
 * Holds the SET side of one generic payment. A payment state machine calls back into
 * performAction, which sends authorization, reversal and capture requests through the order's
 * acquirer and binds the response record the order holds into this payment's fields. processToken
 * then copies the machine's state into the generic payment after each step. The fields mirror one
 * ETSETPAYMENT row keyed by merchant name, order number and payment number. addToDatabaseList and
 * destroyPayment queue that row on the order for insert, update or delete; createRecord,
 * updateRecord and deleteRecord write it on a caller's connection, and retrieveSETTransaction
 * reads it back under the archive lock.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Payment;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.supervisor.FSM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * SET part of a payment: its payment FSM, the contexts of the authorization and capture
 * responses, and its row in ETSETPAYMENT.
 */
public final class SETPayment implements SETTransaction, SETPaymentFSMUser,
                                         SETPaymentFSMConstants
{
  /**
   * The constructor casts this payment's order's cassetteOrder to SETOrder, so a payment whose
   * order has another kind of cassette order throws ClassCastException.
   */
  public Payment myPayment;
  public SETOrder setorder;
  public FSM paymentFSM;
  /**
   * Last state read from paymentFSM by setState; this is the value written to CURRENTSTATE and
   * used to rebuild the machine on retrieval.
   */
  public int currentState;

  /**
   * Pointers to the message records of the last authorization and capture responses; they are
   * stored as index strings.
   */
  public SETMessageRecordPtr authContext;
  public SETMessageRecordPtr capContext;
  /**
   * -1 marks that no response has been bound yet; resetTransaction restores these sentinels.
   */
  public short authCode = -1;
  public short capCode = -1;
  public Date authTime;
  public Date capTime;
  public double currConvRate = -1;
  public int cardCurrencyCode = -1;

  /**
   * First and latest batch IDs reported by capture responses, -1 until one arrives. Example:
   * responses in batch 7 and then batch 9 leave initial 7 and final 9.
   */
  private int initialBatchID = -1;
  private int finalBatchID = -1;
  /**
   * Retries still allowed, counted down by retryTransaction.
   */
  private int retryLimit = 0;
  /**
   * removeTransaction refuses to destroy the payment until setTransactionRemovable has set this.
   */
  private boolean removable = false;
  // true once the row exists (or is queued for creation)
  private boolean inDatabase = false;
  // true once taken off its order; it is then never stored again
  private boolean destroyed = false;

  /**
   * A new payment starts at Reset with no row, so its first addToDatabaseList queues a create.
   */
  public SETPayment(Payment payment)
  {
    myPayment = payment;
    setorder = (SETOrder) payment.getOrder().cassetteOrder;
    currentState = Reset;
    paymentFSM = new SETPaymentFSM(this, currentState);
  }

  public Transaction myTransaction() { return myPayment; }

  public SETOrder getSETOrder() { return setorder; }

  public void setRetryLimit(int limit) { retryLimit = limit; }

  public int getRetryLimit() { return retryLimit; }

  /**
   * Each call uses up one retry; false once the limit reaches 0.
   */
  public boolean retryTransaction()
  {
    // Example: a limit of 2 gives true twice, then false on every later call.
    if (retryLimit > 0)
      {
        retryLimit--;
        return true;
      }
    return false;
  }

  public boolean removeTransaction()
  {
    if (!removable)
      return false;
    destroyPayment();
    return true;
  }

  public void setTransactionRemovable() { removable = true; }

  public int getState() { return currentState; }

  public int getInitialBatchID() { return initialBatchID; }

  public int getFinalBatchID() { return finalBatchID; }

  /**
   * Returns to Reset and clears the response data, but keeps retryLimit, removable, inDatabase and
   * destroyed, so an already stored row is later updated rather than created again.
   */
  public void resetTransaction()
  {
    currentState = Reset;
    paymentFSM = new SETPaymentFSM(this, currentState);
    authContext = null;
    capContext = null;
    authCode = -1;
    capCode = -1;
    authTime = null;
    capTime = null;
    currConvRate = -1;
    cardCurrencyCode = -1;
    initialBatchID = -1;
    finalBatchID = -1;
  }

  /**
   * Maps the SET payment state onto the generic payment state.
   */
  public void setState()
  {
    // currentState is refreshed first, so an unmapped state throws ETillCassetteException after it
    // is updated but before the generic payment's state changes. The four pending states all map
    // to PAYMENT_PENDING.
    currentState = paymentFSM.getState();
    int ttpState;
    switch (currentState)
      {
      case Reset:          ttpState = PaymentAPIConstants.PAYMENT_RESET; break;
      case Authorized:     ttpState = PaymentAPIConstants.PAYMENT_APPROVED; break;
      case Captured:       ttpState = PaymentAPIConstants.PAYMENT_DEPOSITED; break;
      case Closed:         ttpState = PaymentAPIConstants.PAYMENT_CLOSED; break;
      case Declined:       ttpState = PaymentAPIConstants.PAYMENT_DECLINED; break;
      case AuthPending:
      case AuthRevPending:
      case CapPending:
      case CapRevPending:  ttpState = PaymentAPIConstants.PAYMENT_PENDING; break;
      default:
        throw new ETillCassetteException();
      }
    myPayment.setCurrentState(ttpState);
  }

  public void addToDatabaseList()
  {
    // Once destroyed, the payment is never queued again, so its deleted row cannot be recreated.
    if (destroyed)
      return;
    Order order = myPayment.getOrder();
    // The first call queues an insert and later calls queue updates. The flag is set when the
    // insert is queued, before createRecord runs.
    if (!inDatabase)
      {
        order.addToCreateList(myPayment);
        inDatabase = true;
      }
    else
      order.addToUpdateList(myPayment);
  }

  /**
   * Takes the payment off its order, and out of the database when it was stored.
   */
  public void destroyPayment()
  {
    // Set before anything else so that later addToDatabaseList calls are ignored.
    destroyed = true;
    Order order = myPayment.getOrder();
    order.deletePayment(myPayment);
    // A payment that was never queued for creation has no row to delete.
    if (inDatabase)
      {
        order.addToDeleteList(myPayment);
        inDatabase = false;
      }
  }

  /**
   * Only the API inputs of the payment FSM are checked here; others have no objection.
   */
  public ReturnCodeStructure validInput(int input)
  {
    // null means the input is accepted. For the four API inputs, one the machine rejects in its
    // current state yields return code 11 with reason 205.
    switch (input)
      {
      case Approve:
      case ApproveReversal:
      case Deposit:
      case DepositReversal:
        if (!paymentFSM.validState(input))
          return new ReturnCodeStructure((short) 11, (short) 205);
        break;
      default:
        break;
      }
    return null;
  }

  /**
   * Feeds the token through the payment FSM; each action may return a follow-on token.
   */
  public void processToken(Integer token) throws ETillAbortOperation
  {
    // Each processEvent may return a follow-on token, and the loop ends on null. setState runs
    // after every step, so the generic state follows intermediate transitions too. An
    // ETillAbortOperation thrown by an action leaves the loop before setState for that step.
    Integer nextToken = token;
    while (nextToken != null)
      {
        if (Trace.tracing())
          Trace.trace("SETPayment: processToken " + nextToken);
        nextToken = paymentFSM.processEvent(nextToken.intValue());
        setState();
      }
  }

  /**
   * Called by the machine for each action. The event returned by an acquirer send method becomes
   * processToken's next token; the bind actions read setorder.returnedMessageRecord, so that must
   * hold the response being handled.
   */
  public Integer performAction(int action) throws ETillAbortOperation
  {
    if (Trace.tracing())
      Trace.trace("SETPayment : performAction: action =  " + actionStrings[action]);

    Integer outputEvent = null;
    switch (action)
      {
      case SendAuthReq:
        outputEvent = setorder.setAcquirer.sendAuthReq(this);
        break;
      case SendAuthRevReq:
        outputEvent = setorder.setAcquirer.sendAuthRevReq(this);
        break;
      case NullAction:
        break;
      case AuthSuccess:
        bindAuthResponse();
        break;
      case AuthRevSuccess:
        bindAuthResponse();
        // After a partial authorization reversal, the payment amount becomes the amount from the
        // order's API parameters.
        myPayment.setAmount(setorder.apiparms.getAmount().getamount());
        break;
      case CapSuccess:
        bindCapResponse();
        // The deposited amount is the item amount from the capture response.
        myPayment.depositAmount = returned().getItemAmount();
        break;
      case CapRevSuccess:
        bindCapResponse();
        myPayment.depositAmount = setorder.apiparms.getAmount().getamount();
        break;
      case BatchCapReqItem:
        outputEvent = setorder.setAcquirer.sendCapReq(this);
        break;
      case BatchCapRevReqItem:
        outputEvent = setorder.setAcquirer.sendCapRevReq(this);
        break;
      case AuthSuccessDeposit:
        bindAuthResponse();
        // Authorizes and immediately sends the capture; the capture's event keeps processToken's
        // loop going.
        outputEvent = setorder.setAcquirer.sendCapReq(this);
        break;
      case AuthResLogErrorDestroyPayment:
        logSETError();
        destroyPayment();
        break;
      case AuthRevResLogError:
      case CapResLogError:
      case CapRevResLogError:
        logSETError();
        break;
      case DestroyPayment:
        destroyPayment();
        break;
      case CompleteAuthRevSuccess:
        bindAuthResponse();
        // A complete reversal leaves the payment with amount 0.
        myPayment.setAmount(0);
        break;
      case AuthSuccessSale:
        // the authorization response carries the capture as well
        bindAuthResponse();
        bindCapResponse();
        myPayment.depositAmount = returned().getItemAmount();
        break;
      case AuthFailure:
        bindAuthResponse();
        break;
      case CapFailure:
      case CapRevFailure:
        // A failed capture or capture reversal records only its code and time; contexts and batch
        // IDs are left as they were.
        capCode = returnedCapCode();
        capTime = new Date();
        break;
      case AuthRevFailure:
        break;
      case CompleteCapRevSuccess:
        bindCapResponse();
        myPayment.depositAmount = 0;
        break;
      default:
        // An unknown action is only logged and returns null, which ends processToken's loop.
        handleInvalidStateError(action);
        break;
      }
    return outputEvent;
  }

  private SETMessageRecord returned()
  {
    return setorder.returnedMessageRecord;
  }

  private short returnedCapCode()
  {
    SETMessageRecord r = returned();
    // A record of message type 14 yields its cap-reversal-or-credit code; any other type yields
    // its capture code.
    return (r.getMessageType() == 14) ? r.getCapRevOrCredCode() : r.getCapCode();
  }

  /**
   * Keeps the authorization response on the payment and on its order (the context later
   * requests refer to).
   */
  private void bindAuthResponse()
  {
    SETMessageRecord r = returned();
    // The order is given the same pointer object. An earlier authToken is kept when this response
    // has none.
    authContext = new SETMessageRecordPtr(r);
    authCode = r.getAuthCode();
    authTime = new Date();
    currConvRate = r.getCurrConvRate();
    cardCurrencyCode = r.getCardCurrencyCode();
    setorder.authContext = authContext;
    if (r.getAuthToken() != null)
      setorder.authToken = r.getAuthToken();
  }

  private void bindCapResponse()
  {
    SETMessageRecord r = returned();
    capContext = new SETMessageRecordPtr(r);
    capCode = returnedCapCode();
    capTime = new Date();
    // A batch ID of -1 leaves both fields as they were; initialBatchID is set only the first time.
    if (r.batchID != -1)
      {
        if (initialBatchID == -1)
          initialBatchID = r.batchID;
        finalBatchID = r.batchID;
      }
  }

  private void logSETError()
  {
    SETMessageRecord r = returned();
    // Logs message 0314 with the record's error code, or -1 when no record is held.
    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0314", null,
                      Integer.toString(r == null ? -1 : r.errorCode));
  }

  private void handleInvalidStateError(int action)
  {
    // Logs message 0321 with the action number, merchant name and order number.
    java.util.Vector vlog = new java.util.Vector();
    vlog.addElement(Integer.toString(action));
    vlog.addElement(myPayment.getMerchantName());
    vlog.addElement(myPayment.getOrderNumber());
    ErrorLog.log(SETCassette.getCassetteResourceID(), "0321", vlog);
  }

  // ---------------------------------------------------------------- predicates

  public boolean authFailure()
  {
    // These predicates read the order's returned record, so they only mean something while a
    // response is being handled; with no record held they throw NullPointerException.
    return returned().getAuthCode() != 0;
  }

  public boolean depositAndSale()
  {
    // When the deposit flag is set, this and depositButNotSale split on captureNow equal to 1;
    // both are false without the flag.
    return setorder.apiparms.getDepositFlag() && returned().getCaptureNow() == 1;
  }

  public boolean depositButNotSale()
  {
    return setorder.apiparms.getDepositFlag() && returned().getCaptureNow() != 1;
  }

  public boolean authRevFailure()
  {
    return returned().getAuthRevCode() != 0;
  }

  public boolean completeAuthReversal()
  {
    // A requested amount of 0 makes the authorization reversal complete rather than partial.
    return setorder.apiparms.getAmount().getamount() == 0;
  }

  public boolean capFailure()
  {
    return returned().getCapCode() != 0;
  }

  public boolean capRevFailed()
  {
    return returned().getCapRevOrCredCode() != 0;
  }

  /**
   * A failed capture reversal whose batch (the one the operation went to) is closed by now.
   */
  public boolean capRevFailedBatchClosed()
  {
    if (!capRevFailed())
      return false;
    // The batch is the one the order's current operation went to; none means false.
    SETBatch batch = setorder.currentOperationBatch;
    return batch != null && batch.currentState == SETBatch.BATCH_CLOSED;
  }

  public boolean completeCapReversal()
  {
    return setorder.apiparms.getAmount().getamount() == 0;
  }

  public boolean approvesAllowed()
  {
    return setorder.approvesAllowed();
  }

  // ---------------------------------------------------------------- database

  private static final String SETPAYMENT = "ETSETPAYMENT";
  /**
   * The order of these eleven placeholders must match the binding order in bindColumns, which
   * updateRecord relies on.
   */
  private static final String COLUMNS =
    "AUTHCONTEXT=?, CAPCONTEXT=?, AUTHCODE=?, AUTHTIME=?, CAPCODE=?, CAPTIME=?, " +
    "CURRCONVRATE=?, CARDCURRENCY=?, BATCHID=?, FINALBATCHID=?, CURRENTSTATE=?";

  /**
   * Binds eleven values starting at index i and returns the next free index. Example: starting at
   * 4 it returns 15, filling the INSERT's 14 placeholders; starting at 1 it returns 12, where the
   * three WHERE keys go.
   */
  private int bindColumns(PreparedStatement ps, int i) throws SQLException
  {
    // A missing context is stored as SQL NULL, which retrieveSETTransaction turns back into null.
    setString(ps, i++, authContext == null ? null : authContext.getIndex());
    setString(ps, i++, capContext == null ? null : capContext.getIndex());
    ps.setShort(i++, authCode);
    setTime(ps, i++, authTime);
    ps.setShort(i++, capCode);
    setTime(ps, i++, capTime);
    ps.setDouble(i++, currConvRate);
    ps.setInt(i++, cardCurrencyCode);
    ps.setInt(i++, initialBatchID);
    ps.setInt(i++, finalBatchID);
    ps.setInt(i++, currentState);
    return i;
  }

  static void setString(PreparedStatement ps, int i, String s) throws SQLException
  {
    if (s == null)
      ps.setNull(i, Types.VARCHAR);
    else
      ps.setString(i, s);
  }

  static void setTime(PreparedStatement ps, int i, Date d) throws SQLException
  {
    // A null date becomes SQL NULL; otherwise the Timestamp keeps the date's milliseconds.
    if (d == null)
      ps.setNull(i, Types.TIMESTAMP);
    else
      ps.setTimestamp(i, new Timestamp(d.getTime()));
  }

  /**
   * Inserts the three key columns followed by the eleven bound columns. On SQLException it logs
   * message 0202 and throws ETillAbortOperation with codes 14 and 0.
   */
  public void createRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "INSERT INTO " + ETillArchive.getOwner() + "." + SETPAYMENT +
      " (MERCHANTNAME, ORDERNUMBER, PAYMENTNUMBER, AUTHCONTEXT, CAPCONTEXT, AUTHCODE, AUTHTIME," +
      " CAPCODE, CAPTIME, CURRCONVRATE, CARDCURRENCY, BATCHID, FINALBATCHID, CURRENTSTATE)" +
      " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, myPayment.getMerchantName());
        ps.setString(2, myPayment.getOrderNumber());
        ps.setString(3, myPayment.getTransactionNumber());
        bindColumns(ps, 4);
        if (Trace.tracing())
          Trace.trace("SETPayment: createRecord() " + sql);
        ps.executeUpdate();
        ps.close();
        // Marks the row as existing even if the payment was not queued through addToDatabaseList.
        inDatabase = true;
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0202", sqle,
                          myPayment.getOrderNumber(), myPayment.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * The WHERE keys are bound after the eleven columns; on failure it logs message 0203 and throws
   * ETillAbortOperation with codes 14 and 0.
   */
  public void updateRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "UPDATE " + ETillArchive.getOwner() + "." + SETPAYMENT + " SET " + COLUMNS +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND PAYMENTNUMBER = ?";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        int i = bindColumns(ps, 1);
        ps.setString(i++, myPayment.getMerchantName());
        ps.setString(i++, myPayment.getOrderNumber());
        ps.setString(i++, myPayment.getTransactionNumber());
        if (Trace.tracing())
          Trace.trace("SETPayment: updateRecord() " + sql);
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle,
                          myPayment.getOrderNumber(), myPayment.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * On failure it logs the same message, 0203, as updateRecord.
   */
  public void deleteRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "DELETE FROM " + ETillArchive.getOwner() + "." + SETPAYMENT +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND PAYMENTNUMBER = ?";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, myPayment.getMerchantName());
        ps.setString(2, myPayment.getOrderNumber());
        ps.setString(3, myPayment.getTransactionNumber());
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle,
                          myPayment.getOrderNumber(), myPayment.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Reads the payment's row; the FSM is rebuilt at the stored state.
   */
  public boolean retrieveSETTransaction()
  {
    String sql = "SELECT * FROM " + ETillArchive.getOwner() + "." + SETPAYMENT +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND PAYMENTNUMBER = ?";
    boolean found = false;
    // Runs in its own archive transaction under the shared lock, committed even when no row
    // matches.
    synchronized (ETillArchive.archiveLock)
      {
        ETillArchive da = new ETillArchive();
        Connection con = null;
        try
          {
            con = da.beginTransaction();
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, myPayment.getMerchantName());
            ps.setString(2, myPayment.getOrderNumber());
            ps.setString(3, myPayment.getTransactionNumber());
            ResultSet rs = ps.executeQuery();
            // With no row, the fields keep their values and the method returns false.
            if (rs.next())
              {
                String s = rs.getString("AUTHCONTEXT");
                authContext = (s == null) ? null : new SETMessageRecordPtr(s);
                s = rs.getString("CAPCONTEXT");
                capContext = (s == null) ? null : new SETMessageRecordPtr(s);
                authCode = rs.getShort("AUTHCODE");
                authTime = rs.getTimestamp("AUTHTIME");
                capCode = rs.getShort("CAPCODE");
                capTime = rs.getTimestamp("CAPTIME");
                currConvRate = rs.getDouble("CURRCONVRATE");
                cardCurrencyCode = rs.getInt("CARDCURRENCY");
                initialBatchID = rs.getInt("BATCHID");
                finalBatchID = rs.getInt("FINALBATCHID");
                currentState = rs.getInt("CURRENTSTATE");
                // The machine is rebuilt at the stored state, but setState is not called, so the
                // generic payment's state is not changed here.
                paymentFSM = new SETPaymentFSM(this, currentState);
                inDatabase = true;
                found = true;
              }
            rs.close();
            ps.close();
            da.commitAndCloseTransaction(con);
          }
        catch (Exception e)
          {
            // After any failure the transaction is rolled back if it was opened, a failed rollback
            // is ignored, and the unchecked ETillCassetteException is thrown.
            ErrorLog.printStackTrace(e);
            try { if (con != null) da.rollbackAndCloseTransaction(con); }
            catch (ETillAbortOperation e2) {}
            throw new ETillCassetteException();
          }
      }
    return found;
  }
}
