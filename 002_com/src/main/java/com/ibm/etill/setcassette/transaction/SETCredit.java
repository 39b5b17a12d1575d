/*
 * Keeps the cassette-side state of one credit. It wraps the Credit, drives a SETCreditFSM and
 * stores its row in ETSETCREDIT. processToken feeds tokens to the FSM, which calls back
 * performAction; any token an action returns is fed in again until none is left. setState copies
 * each resulting state onto the Credit. The inDatabase and destroyed flags decide whether
 * addToDatabaseList queues a create or an update on the order. They also make destroyCredit queue
 * a delete only for a row that exists or is queued for creation.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.supervisor.FSM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * SET part of a credit (refund): its credit FSM, the latest credit response and its row in
 * ETSETCREDIT.
 */
public final class SETCredit implements SETTransaction, SETCreditFSMUser,
                                        SETCreditFSMConstants
{
  public Credit myCredit;
  public SETOrder setorder;
  public FSM creditFSM;
  public int currentState;

  public SETMessageRecordPtr latestResponse;
  /**
   * Stays -1 until bindCredResponse stores a response code, and returns to -1 on resetTransaction.
   */
  public short credCode = -1;
  public Date credTime;

  /**
   * initialBatchID keeps the first batch ID seen in a response and finalBatchID keeps the latest;
   * both stay -1 until a response carries a batch ID.
   */
  private int initialBatchID = -1;
  private int finalBatchID = -1;
  /**
   * With the default of 0, retryTransaction refuses at once.
   */
  private int retryLimit = 0;
  private boolean removable = false;
  // true once the row exists (or is queued for creation)
  private boolean inDatabase = false;
  // true once taken off its order; it is then never stored again
  private boolean destroyed = false;

  public SETCredit(Credit credit)
  {
    myCredit = credit;
    // The order's cassette object must be a SETOrder, or the cast throws ClassCastException.
    setorder = (SETOrder) credit.getOrder().cassetteOrder;
    currentState = Reset;
    creditFSM = new SETCreditFSM(this, currentState);
  }

  public Transaction myTransaction() { return myCredit; }

  public SETOrder getSETOrder() { return setorder; }

  public void setRetryLimit(int limit) { retryLimit = limit; }

  public int getRetryLimit() { return retryLimit; }

  /**
   * Each call that returns true uses up one retry. With a limit of 2 the calls return true, true,
   * false, and the count never drops below 0.
   */
  public boolean retryTransaction()
  {
    if (retryLimit > 0)
      {
        retryLimit--;
        return true;
      }
    return false;
  }

  /**
   * The credit is removed only after setTransactionRemovable; before that the call returns false
   * and changes nothing.
   */
  public boolean removeTransaction()
  {
    if (!removable)
      return false;
    destroyCredit();
    return true;
  }

  public void setTransactionRemovable() { removable = true; }

  public int getState() { return currentState; }

  public int getInitialBatchID() { return initialBatchID; }

  public int getFinalBatchID() { return finalBatchID; }

  /**
   * Resets the FSM and response fields but leaves inDatabase, destroyed, removable and retryLimit
   * alone. A credit whose row exists is therefore updated on its next save, not inserted again.
   */
  public void resetTransaction()
  {
    currentState = Reset;
    creditFSM = new SETCreditFSM(this, currentState);
    latestResponse = null;
    credCode = -1;
    credTime = null;
    initialBatchID = -1;
    finalBatchID = -1;
  }

  /**
   * Maps the SET credit state onto the generic credit state.
   */
  public void setState()
  {
    // Reads the state from the FSM first, so currentState and the Credit's state stay in step.
    currentState = creditFSM.getState();
    int ttcState;
    switch (currentState)
      {
      case Reset:          ttcState = PaymentAPIConstants.CREDIT_RESET; break;
      case Credited:       ttcState = PaymentAPIConstants.CREDIT_REFUNDED; break;
      case Closed:         ttcState = PaymentAPIConstants.CREDIT_CLOSED; break;
      case Declined:       ttcState = PaymentAPIConstants.CREDIT_DECLINED; break;
      // Both pending SET states map to the single generic pending state.
      case CredPending:
      case CredRevPending: ttcState = PaymentAPIConstants.CREDIT_PENDING; break;
      // An unknown state throws an unchecked exception after currentState has already been
      // overwritten, while the Credit keeps its previous state.
      default:
        throw new ETillCassetteException();
      }
    myCredit.setCurrentState(ttcState);
  }

  public void addToDatabaseList()
  {
    // After destroyCredit the credit is never queued again, so a late save cannot write back a
    // deleted row.
    if (destroyed)
      return;
    Order order = myCredit.getOrder();
    // The first call queues a create and marks the row as present, so later calls queue updates.
    // For example, three calls give one create and two updates.
    if (!inDatabase)
      {
        order.addToCreateList(myCredit);
        inDatabase = true;
      }
    else
      order.addToUpdateList(myCredit);
  }

  public void destroyCredit()
  {
    // Set first, so any addToDatabaseList that follows is ignored.
    destroyed = true;
    Order order = myCredit.getOrder();
    order.deleteCredit(myCredit);
    // A credit never queued has no row to delete. Clearing the flag stops a second destroyCredit
    // from queueing a second delete.
    if (inDatabase)
      {
        order.addToDeleteList(myCredit);
        inDatabase = false;
      }
  }

  /**
   * Only Refund and RefundReversal are checked against the FSM. A null result means the input is
   * accepted, and every other input always passes.
   */
  public ReturnCodeStructure validInput(int input)
  {
    switch (input)
      {
      case Refund:
      case RefundReversal:
        if (!creditFSM.validState(input))
          return new ReturnCodeStructure((short) 11, (short) 206);
        break;
      default:
        break;
      }
    return null;
  }

  /**
   * Calls setState after every step, so the Credit also passes through intermediate states and not
   * only the final one.
   */
  public void processToken(Integer token) throws ETillAbortOperation
  {
    Integer nextToken = token;
    while (nextToken != null)
      {
        if (Trace.tracing())
          Trace.trace("SETCredit: processToken " + nextToken);
        nextToken = creditFSM.processEvent(nextToken.intValue());
        setState();
      }
  }

  /**
   * Only the two batch-send actions produce a follow-up token, taken from the acquirer's send
   * method; every other action returns null and ends the processToken loop.
   */
  public Integer performAction(int action) throws ETillAbortOperation
  {
    if (Trace.tracing())
      Trace.trace("SETCredit : performAction: action =  " + actionStrings[action]);

    Integer outputEvent = null;
    switch (action)
      {
      case BatchCredReqItem:
        outputEvent = setorder.setAcquirer.sendCredReq(this);
        break;
      case BatchCredRevReqItem:
        outputEvent = setorder.setAcquirer.sendCredRevReq(this);
        break;
      case QueueCredRevReq:
      case NullAction:
        break;
      case CredSuccess:
      case CredFailure:
        bindCredResponse();
        break;
      case CredRevSuccess:
        bindCredResponse();
        // The credit amount is taken from the order's current API parameters.
        myCredit.setAmount(setorder.apiparms.getAmount().getamount());
        break;
      case CompleteCredRevSuccess:
        bindCredResponse();
        // A complete reversal leaves nothing refunded, so the amount becomes 0.
        myCredit.setAmount(0);
        break;
      case CredResLogErrorDestroyCredit:
        logSETError();
        destroyCredit();
        break;
      case CredRevResLogError:
        logSETError();
        break;
      case DestroyCredit:
        destroyCredit();
        break;
      case CredRevFailure:
        break;
      // An action this switch does not know is logged with its number, merchant and order, and
      // then treated as if it needed no work.
      default:
        java.util.Vector vlog = new java.util.Vector();
        vlog.addElement(Integer.toString(action));
        vlog.addElement(myCredit.getMerchantName());
        vlog.addElement(myCredit.getOrderNumber());
        ErrorLog.log(SETCassette.getCassetteResourceID(), "0321", vlog);
        break;
      }
    return outputEvent;
  }

  /**
   * The record is shared with the order, so binding and the failure checks read whatever response
   * the order last stored.
   */
  private SETMessageRecord returned()
  {
    return setorder.returnedMessageRecord;
  }

  private void bindCredResponse()
  {
    SETMessageRecord r = returned();
    latestResponse = new SETMessageRecordPtr(r);
    credCode = r.getCapRevOrCredCode();
    credTime = new Date();
    // A batch ID of -1 means the response has none. Responses with batches 5 and then 7 leave
    // initialBatchID at 5 and finalBatchID at 7.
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
    // When the order holds no returned record, -1 is logged in place of its error code.
    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0314", null,
                      Integer.toString(r == null ? -1 : r.errorCode));
  }

  /**
   * Any nonzero code counts as a failure; this expects the order to hold a returned record.
   */
  public boolean credFailure()
  {
    return returned().getCapRevOrCredCode() != 0;
  }

  public boolean credRevFailure()
  {
    return returned().getCapRevOrCredCode() != 0;
  }

  /**
   * The reversal counts as complete when the order's requested amount is 0.
   */
  public boolean completeRefundReversal()
  {
    return setorder.apiparms.getAmount().getamount() == 0;
  }

  // ---------------------------------------------------------------- database

  private static final String SETCREDIT = "ETSETCREDIT";

  /**
   * Binds the six shared columns in the order both SQL statements list them, starting at index i,
   * and returns the next free index. createRecord starts at 4 and fills 4 to 9; updateRecord
   * starts at 1 and gets 7 back for its three key columns.
   */
  private int bindColumns(PreparedStatement ps, int i) throws SQLException
  {
    SETPayment.setString(ps, i++, latestResponse == null ? null : latestResponse.getIndex());
    ps.setShort(i++, credCode);
    SETPayment.setTime(ps, i++, credTime);
    ps.setInt(i++, initialBatchID);
    ps.setInt(i++, finalBatchID);
    ps.setInt(i++, currentState);
    return i;
  }

  /**
   * Uses the caller's connection and leaves commit or rollback to the caller. Any SQL error is
   * logged and turned into an abort.
   */
  public void createRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "INSERT INTO " + ETillArchive.getOwner() + "." + SETCREDIT +
      " (MERCHANTNAME, ORDERNUMBER, CREDITNUMBER, LATESTRESPONSE, CREDCODE, CREDTIME, BATCHID," +
      " FINALBATCHID, CURRENTSTATE) VALUES (?,?,?,?,?,?,?,?,?)";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, myCredit.getMerchantName());
        ps.setString(2, myCredit.getOrderNumber());
        ps.setString(3, myCredit.getTransactionNumber());
        bindColumns(ps, 4);
        ps.executeUpdate();
        ps.close();
        // Set only after the insert succeeds.
        inDatabase = true;
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0202", sqle,
                          myCredit.getOrderNumber(), myCredit.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Finds the row by merchant, order and credit number; if no row matches, nothing is changed.
   */
  public void updateRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "UPDATE " + ETillArchive.getOwner() + "." + SETCREDIT +
      " SET LATESTRESPONSE=?, CREDCODE=?, CREDTIME=?, BATCHID=?, FINALBATCHID=?, CURRENTSTATE=?" +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND CREDITNUMBER = ?";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        int i = bindColumns(ps, 1);
        ps.setString(i++, myCredit.getMerchantName());
        ps.setString(i++, myCredit.getOrderNumber());
        ps.setString(i++, myCredit.getTransactionNumber());
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle,
                          myCredit.getOrderNumber(), myCredit.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Deletes by the same three keys that updateRecord uses.
   */
  public void deleteRecord(Connection con) throws ETillAbortOperation
  {
    String sql = "DELETE FROM " + ETillArchive.getOwner() + "." + SETCREDIT +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND CREDITNUMBER = ?";
    try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, myCredit.getMerchantName());
        ps.setString(2, myCredit.getOrderNumber());
        ps.setString(3, myCredit.getTransactionNumber());
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle,
                          myCredit.getOrderNumber(), myCredit.getMerchantName(),
                          sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Runs in its own transaction under the archive lock. If no row matches, it returns false and
   * leaves every field as it was. Any failure rolls back, ignores a failed rollback and throws an
   * unchecked exception.
   */
  public boolean retrieveSETTransaction()
  {
    String sql = "SELECT * FROM " + ETillArchive.getOwner() + "." + SETCREDIT +
      " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? AND CREDITNUMBER = ?";
    boolean found = false;
    synchronized (ETillArchive.archiveLock)
      {
        ETillArchive da = new ETillArchive();
        Connection con = null;
        try
          {
            con = da.beginTransaction();
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, myCredit.getMerchantName());
            ps.setString(2, myCredit.getOrderNumber());
            ps.setString(3, myCredit.getTransactionNumber());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
              {
                String s = rs.getString("LATESTRESPONSE");
                latestResponse = (s == null) ? null : new SETMessageRecordPtr(s);
                credCode = rs.getShort("CREDCODE");
                credTime = rs.getTimestamp("CREDTIME");
                initialBatchID = rs.getInt("BATCHID");
                finalBatchID = rs.getInt("FINALBATCHID");
                currentState = rs.getInt("CURRENTSTATE");
                // Rebuilds the FSM at the stored state so processing continues from there, not
                // from Reset. inDatabase is set so later saves update the row.
                creditFSM = new SETCreditFSM(this, currentState);
                inDatabase = true;
                found = true;
              }
            rs.close();
            ps.close();
            da.commitAndCloseTransaction(con);
          }
        catch (Exception e)
          {
            ErrorLog.printStackTrace(e);
            try { if (con != null) da.rollbackAndCloseTransaction(con); }
            catch (ETillAbortOperation e2) {}
            throw new ETillCassetteException();
          }
      }
    return found;
  }
}
