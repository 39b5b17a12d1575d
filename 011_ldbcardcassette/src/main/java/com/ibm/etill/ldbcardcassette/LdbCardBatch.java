/*
 * Keeps the LdbCard cassette's state for one framework batch and carries out its batch commands.
 * Each object pairs a framework Batch with the LdbCardAccount found by the batch's merchant
 * number. The row is read on resurrection and written by create, update and delete, which share
 * one binding routine. batchOpen starts the batch and queues a CloseWorkItem that sends a
 * BatchCloseRequest through the cassette at the configured time. batchClose settles with the
 * account and closes each payment and credit. Reaching the account's maximum size closes the batch
 * to new transactions and drops the queued close.
 */
package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.BatchTotalsItem;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.TransactionKey;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The LdbCard cassette's part of a batch: the settlement approval code or decline reason
 * returned by the card engine, and whether the batch still takes new transactions. Kept in
 * table LDBCARDBATCH under the merchant and batch numbers.
 */
public final class LdbCardBatch implements CassetteBatch, LdbCardConstants
{
  private LdbCardCassette objCassette;
  private Batch objFrameworkBatch;
  /**
   * Settlement, voids, re-authorizations and the size, time and total limits all come from this
   * account.
   */
  private LdbCardAccount objAccount;

  private String objApprovalCode;
  private String objDeclineReason;
  /**
   * Set by a settled close or by reaching the maximum batch size, stored as 1 or 0, and reset in
   * this class only by resurrection.
   */
  private boolean objClosedToNewTrans = false;

  /**
   * The queued automatic close, or null when none is queued; it is kept so it can be taken off the
   * queue when the batch closes early.
   */
  private TimeableTransaction objCloseTimer;

  /**
   * Constructor for a new batch (opened by BatchOpen or selected for a transaction).
   */
  public LdbCardBatch(LdbCardCassette cassette, Batch frameworkBatch, ParameterTable protocolData)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.LdbCardBatch()");

    objCassette = cassette;
    objFrameworkBatch = frameworkBatch;
    objAccount = LdbCardAccount.retrieveAccount(frameworkBatch.getMerchantNumber());
    // A newly made batch may at once be closed or purged; the resurrecting constructor does not
    // set these flags.
    objFrameworkBatch.setCloseAllowed(true);
    objFrameworkBatch.setPurgeAllowed(true);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.LdbCardBatch()");
  }

  /**
   * Constructor for a batch resurrected from the database.
   */
  public LdbCardBatch(LdbCardCassette cassette, Batch frameworkBatch)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.LdbCardBatch()");

    objCassette = cassette;
    objFrameworkBatch = frameworkBatch;
    objAccount = LdbCardAccount.retrieveAccount(frameworkBatch.getMerchantNumber());
    // Fills the approval, reason and closed flag from the stored row, or aborts if the row is
    // missing.
    resurrectBatch();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.LdbCardBatch()");
  }

  public Cassette cassette()
  {
    return objCassette;
  }

// Database handling

  private void resurrectBatch()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.resurrectBatch()");

    // The key values go into the text as quoted literals with each single quote doubled, so a
    // merchant number O'Hare becomes 'O''Hare' and stays inside its literal.
    String varQuery = " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDBATCH" +
      " WHERE " + "MerchantNumber" + " = '" + String.valueOf(objFrameworkBatch.getMerchantNumber()).replace("'", "''") +
      "' AND " + "BatchNumber" + " = '" + String.valueOf(objFrameworkBatch.getBatchNumber()).replace("'", "''") + "'";

    ETillArchive varArchive = new ETillArchive();
    // The query and its endQuery both run under the shared archive lock, so no other thread uses
    // the archive between them.
    synchronized (ETillArchive.getArchiveLock())
    {
      try
      {
        if (Trace.isAnyoneTracing())
          Trace.traceDatabaseRead("LdbCard", "\n" + varQuery);
        ResultSet varCursor = varArchive.beginQuery(varQuery);
        // No row exists for this batch, so message 3001 is logged and the call aborts with
        // 14/22001.
        if (!varCursor.next())
        {
          if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("LdbCard", "LdbCardBatch Resurrection failed.\n\tPRC = 14\n\tSRC = 22001");
          ErrorLog.logError("LdbCard", "3001", null,
                            objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getBatchNumber());
          throw new ETillAbortOperation((short) 14, (short) 22001);
        }
        setApproval(ETillArchive.readString(varCursor, "ApprovalCode"));
        setReason(ETillArchive.readString(varCursor, "DeclineReason"));
        Integer varClosed = ETillArchive.readInteger(varCursor, "ClosedToNewTrans");
        // A null column counts as open, and any nonzero value, not just 1, counts as closed.
        objClosedToNewTrans = (varClosed != null) && (varClosed.intValue() != 0);
      }
      catch (SQLException e)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", "LdbCardBatch SQLException caught.\n\tPRC = 14\n\tSRC = 22002");
        ErrorLog.logError("LdbCard", "3002", e,
                          objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getBatchNumber());
        throw new ETillAbortOperation((short) 14, (short) 22002);
      }
      finally
      {
        try
        {
          // Runs on every path; a failure here is only logged as 3003, so it never replaces the
          // abort thrown above.
          varArchive.endQuery();
        }
        catch (SQLException e)
        {
          ErrorLog.logError("LdbCard", "3003", e,
                            objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getBatchNumber());
        }
      }
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.resurrectBatch()");
  }

  public void createRecord(Connection connection)
    throws ETillAbortOperation
  {
    // The column order must match writeRecord's binding: the three values first, then the merchant
    // and batch numbers.
    writeRecord(connection,
                " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDBATCH" +
                " (" + "ApprovalCode" + ", " + "DeclineReason" + ", " + "ClosedToNewTrans" + ", " +
                "MerchantNumber" + ", " + "BatchNumber" + ") VALUES (?, ?, ?, ?, ?)",
                true, (short) 22003, "3004");
  }

  public void updateRecord(Connection connection)
    throws ETillAbortOperation
  {
    writeRecord(connection,
                " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDBATCH" +
                " SET " + "ApprovalCode" + "= ?, " + "DeclineReason" + "= ?, " + "ClosedToNewTrans" + "= ? " +
                " WHERE " + "MerchantNumber" + " = ? AND " + "BatchNumber" + " = ?",
                true, (short) 22004, "3005");
  }

  public void deleteRecord(Connection connection)
    throws ETillAbortOperation
  {
    // withValues is false, so only the two key values are bound, at positions 1 and 2.
    writeRecord(connection,
                " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDBATCH" +
                " WHERE " + "MerchantNumber" + " = ? AND " + "BatchNumber" + " = ?",
                false, (short) 22005, "3006");
  }

  /**
   * Runs one insert, update or delete of this batch's row; the key columns come last.
   */
  private void writeRecord(Connection connection, String statementText, boolean withValues,
                           short errorCode, String message)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceDatabaseWrite("LdbCard", "\n" + statementText + "\n" + toString());
    try
    {
      PreparedStatement varStatement = connection.prepareStatement(statementText);
      varStatement.clearParameters();
      // With values the keys land at positions 4 and 5, and without them at 1 and 2, matching the
      // statement texts passed in.
      int varPos = 1;
      if (withValues)
      {
        ETillArchive.addString(getApproval(), varStatement, varPos++);
        ETillArchive.addString(getReason(), varStatement, varPos++);
        // Stored as 1 or 0, which resurrectBatch reads back as nonzero or zero.
        ETillArchive.addInteger(objClosedToNewTrans ? 1 : 0, varStatement, varPos++);
      }
      ETillArchive.addString(objFrameworkBatch.getMerchantNumber(), varStatement, varPos++);
      ETillArchive.addString(objFrameworkBatch.getBatchNumber(), varStatement, varPos++);
      varStatement.executeUpdate();
      varStatement.close();
    }
    catch (SQLException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch SQLException caught.\n\tPRC = 14\n\tSRC = " + errorCode);
      ErrorLog.logError("LdbCard", message, e,
                        objFrameworkBatch.getMerchantNumber(), objFrameworkBatch.getBatchNumber());
      // The caller's errorCode becomes the secondary code, for example 22004 for a failed update.
      throw new ETillAbortOperation((short) 14, errorCode);
    }
  }

// Batch commands

  /**
   * Opens the batch for the account's new transactions, unless another batch of the account
   * still takes them.
   */
  public void batchOpen(BatchOpenRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.batchOpen()");

    // Checks every batch of the same merchant, cassette and account; the reference comparison
    // below skips this batch itself.
    Enumeration varBatches = Supervisor.batchesForAccount(objFrameworkBatch.getMerchantNumber(), "LdbCard",
                                                          objFrameworkBatch.getAccountNumber()).elements();
    while (varBatches.hasMoreElements())
    {
      Batch varBatch = (Batch) varBatches.nextElement();
      if ((varBatch != objFrameworkBatch) &&
          !((LdbCardBatch) varBatch.getCassetteBatch()).isBatchClosedToNewTransactions())
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", "LdbCardBatch BatchOpen was requested but batch " +
                                   varBatch.getBatchNumber() + " of the account is open.\n\tPRC = 11\n\tSRC = 207");
        // One other batch still taking transactions is enough to refuse, and nothing has been
        // changed before the throw.
        throw new ETillAbortOperation((short) 11, (short) 207);
      }
    }

    // State 1 is the open state that close, purge and the timer code test for; it must be set
    // before the timer call, which only queues for state 1.
    objFrameworkBatch.setCurrentState(1);
    initializeServiceThreadsIfNecessary();
    // The batch is queued for creation at the thread commit point rather than written here.
    Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkBatch);
    response.setReturnCodes((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.batchOpen()");
  }

  /**
   * Settles the batch with the card engine and closes its payments and credits.
   */
  public void batchClose(BatchCloseRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.batchClose()");

    // Unlike purge and delete, a close of a batch that is not open returns 11/207 in the response
    // instead of throwing, so the timed close sees a nonzero code.
    if (objFrameworkBatch.getCurrentState() != 1)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch BatchClose was requested but the batch is not in BATCH_OPEN state." +
                                 "\n\tPRC = 11\n\tSRC = 207\n\tState = " + objFrameworkBatch.getCurrentState());
      response.setReturnCodes((short) 11, (short) 207);
      return;
    }

    // settleBatch decides the outcome; on false the batch stays in state 1, so the close can be
    // tried again.
    if (objAccount.settleBatch(this))
    {
      // The flag and timer are cleared first, so no queued close fires for a batch that is already
      // settled.
      objClosedToNewTrans = true;
      removeCloseTimer();
      // State 4 is the closed state that batchDelete needs, and purging is refused from here on.
      objFrameworkBatch.setCurrentState(4);
      objFrameworkBatch.setPurgeAllowed(false);
      objFrameworkBatch.setBatchStatus((short) 1);
      objFrameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
      Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
      // Taken out of the Supervisor's batches after the update is queued; its payments and credits
      // are still closed below.
      Supervisor.removeBatch(objFrameworkBatch);

      Enumeration varPayments = objFrameworkBatch.getPaymentList();
      while (varPayments.hasMoreElements())
      {
        // Each payment is closed through its order's LdbCardOrder; a missing one throws from
        // retrieveBatchPayment and ends the loop.
        Payment varPayment = retrieveBatchPayment((TransactionKey) varPayments.nextElement());
        ((LdbCardOrder) varPayment.getOrder().getCassetteOrder()).closePayment(varPayment);
      }
      Enumeration varCredits = objFrameworkBatch.getCreditList();
      while (varCredits.hasMoreElements())
      {
        Credit varCredit = retrieveBatchCredit((TransactionKey) varCredits.nextElement());
        ((LdbCardOrder) varCredit.getOrder().getCassetteOrder()).closeCredit(varCredit);
      }
      response.setReturnCodes((short) 0, (short) 0);
    }
    else
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch Batch settlement declined.\n\tPRC = 33\n\tSRC = 1021\n\tReason = " + getReason());
      // Status 2 records the decline, and the state is left open.
      objFrameworkBatch.setBatchStatus((short) 2);
      Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
      response.setReturnCodes((short) 33, (short) 1021);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.batchClose()");
  }

  /**
   * Takes the payments and credits out of an open batch: their captures and credits are voided
   * with the card engine, and each payment is authorized again.
   */
  public void batchPurge(BatchPurgeRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.batchPurge()");

    if (objFrameworkBatch.getCurrentState() != 1)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch BatchPurge was requested but the batch is not in BATCH_OPEN state." +
                                 "\n\tPRC = 11\n\tSRC = 207\n\tState = " + objFrameworkBatch.getCurrentState());
      throw new ETillAbortOperation((short) 11, (short) 207);
    }

    // Stays 0 unless a void fails. With three payments and one void declined, the response is
    // 0/22016, that payment stays in the batch, and the other two leave it.
    short varSecondary = 0;
    Enumeration varPayments = objFrameworkBatch.getPaymentList();
    while (varPayments.hasMoreElements())
    {
      Payment varPayment = retrieveBatchPayment((TransactionKey) varPayments.nextElement());
      LdbCardPayment varCassettePayment = (LdbCardPayment) varPayment.getCassetteTransaction();
      // The void uses the payment's deposit amount before it is reset to 0 below.
      if (!objAccount.voidPayment(varCassettePayment, varPayment.getDepositAmount()))
      {
        varSecondary = 22016;
        continue;
      }
      objFrameworkBatch.removePayment(varPayment);
      varPayment.setDepositAmount(0);
      // The payment goes back to state 1 if a new authorization is granted, else to state 4, and
      // takes the new approval as its reference number.
      varPayment.setCurrentState(objAccount.authorizePayment(varCassettePayment) ? 1 : 4);
      varPayment.setReferenceNumber(varCassettePayment.getApproval());
      Supervisor.getThreadCommitPoint().addToUpdateList(varPayment);
    }
    Enumeration varCredits = objFrameworkBatch.getCreditList();
    while (varCredits.hasMoreElements())
    {
      Credit varCredit = retrieveBatchCredit((TransactionKey) varCredits.nextElement());
      if (!objAccount.voidCredit((LdbCardCredit) varCredit.getCassetteTransaction()))
      {
        varSecondary = 22016;
        continue;
      }
      objFrameworkBatch.removeCredit(varCredit);
      // A voided credit keeps no amount and goes to state 4; it is not issued again.
      varCredit.setAmount(0);
      varCredit.setCurrentState(4);
      Supervisor.getThreadCommitPoint().addToUpdateList(varCredit);
    }
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
    // The primary code is 0 even when some voids failed; only the secondary code reports them.
    response.setReturnCodes((short) 0, varSecondary);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.batchPurge()");
  }

  /**
   * Deletes a closed batch that holds no payments or credits.
   */
  public void batchDelete(DeleteBatchRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.batchDelete()");

    // Only a closed batch in state 4 can be deleted, and only with empty payment and credit lists;
    // otherwise the call aborts with 59/207.
    if (objFrameworkBatch.getCurrentState() != 4)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch BatchDelete was requested but the batch is not in BATCH_CLOSED state." +
                                 "\n\tPRC = 11\n\tSRC = 207\n\tState = " + objFrameworkBatch.getCurrentState());
      throw new ETillAbortOperation((short) 11, (short) 207);
    }
    if (objFrameworkBatch.getPaymentList().hasMoreElements() || objFrameworkBatch.getCreditList().hasMoreElements())
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", "LdbCardBatch BatchDelete was requested but the batch still holds transactions." +
                                 "\n\tPRC = 59\n\tSRC = 207");
      throw new ETillAbortOperation((short) 59, (short) 207);
    }
    // Removed from memory at once, while the row is deleted at the thread commit point.
    Supervisor.removeBatch(objFrameworkBatch);
    Supervisor.getThreadCommitPoint().addToDeleteList(objFrameworkBatch);
    response.setReturnCodes((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.batchDelete()");
  }

// Transactions in the batch

  /**
   * Adds a deposited payment; a batch reaching the account's maximum size takes no more.
   */
  public void addPayment(Payment payment)
  {
    objFrameworkBatch.addPayment(payment);
    // checkBatchSize runs after the add, so the new item is counted.
    checkBatchSize();
  }

  public void addCredit(Credit credit)
  {
    objFrameworkBatch.addCredit(credit);
    checkBatchSize();
  }

  public void removePayment(Payment payment)
  {
    // Removing does not reopen a batch closed by size, because the flag is never cleared here.
    objFrameworkBatch.removePayment(payment);
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
  }

  public void removeCredit(Credit credit)
  {
    objFrameworkBatch.removeCredit(credit);
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
  }

  private void checkBatchSize()
  {
    // Counts payments and credits alike across all totals entries. With a maximum of 50, entries
    // holding 30 and 19 payments plus 1 credit make 50, which closes the batch.
    int varItems = 0;
    Enumeration varTotals = objFrameworkBatch.getTotals();
    while (varTotals.hasMoreElements())
    {
      BatchTotalsItem varItem = (BatchTotalsItem) varTotals.nextElement();
      varItems += varItem.getNumberOfPayments() + varItem.getNumberOfCredits();
    }
    // The limit applies only when configured; reaching it exactly closes the batch and drops the
    // queued close.
    if (objAccount.isMaxBatchSizeConfigured() && (varItems >= objAccount.getMaxBatchSize()))
    {
      objClosedToNewTrans = true;
      removeCloseTimer();
    }
    // The batch is queued for update after every add, whether or not it was closed.
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkBatch);
  }

  private Payment retrieveBatchPayment(TransactionKey key)
    throws ETillAbortOperation
  {
    // The order is found by the batch's merchant number and the key's order number; a missing
    // order and a missing payment both give message 3007.
    Order varOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), key.getOrderNumber());
    Payment varPayment = (varOrder == null) ? null : varOrder.getPayment(key.getTransactionNumber());
    if (varPayment == null)
      throw missingTransaction("3007", key);
    return varPayment;
  }

  private Credit retrieveBatchCredit(TransactionKey key)
    throws ETillAbortOperation
  {
    Order varOrder = Supervisor.retrieveOrder(objFrameworkBatch.getMerchantNumber(), key.getOrderNumber());
    Credit varCredit = (varOrder == null) ? null : varOrder.getCredit(key.getTransactionNumber());
    if (varCredit == null)
      throw missingTransaction("3008", key);
    return varCredit;
  }

  /**
   * Returns the exception instead of throwing it, so each caller throws it itself.
   */
  private ETillCassetteException missingTransaction(String message, TransactionKey key)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceErrorOccurred("LdbCard", "LdbCardBatch Transaction of the batch cannot be retrieved.\n\tPRC = 15\n\tSRC = 22006");
    // The message inserts go in this order: merchant, batch, order and transaction number.
    Vector varVector = new Vector();
    varVector.addElement(objFrameworkBatch.getMerchantNumber());
    varVector.addElement(objFrameworkBatch.getBatchNumber());
    varVector.addElement(key.getOrderNumber());
    varVector.addElement(key.getTransactionNumber());
    ErrorLog.log("LdbCard", message, varVector);
    return new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", message, varVector));
  }

// Automatic close

  /**
   * Puts the batch's close on the timer queue for the account's batch close time, if the batch
   * is open to new transactions and none is queued yet.
   */
  public void initializeServiceThreadsIfNecessary()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardBatch.initializeServiceThreadsIfNecessary()");

    // Queues at most one close, and only for an open batch that still takes transactions, with no
    // timer queued, a known account and a configured close time.
    if ((objFrameworkBatch.getCurrentState() == 1) && !objClosedToNewTrans && (objCloseTimer == null) &&
        (objAccount != null) && objAccount.isBatchCloseTimeConfigured())
    {
      // The close time is given in seconds past midnight; a time already past is taken tomorrow.
      Calendar varTime = new GregorianCalendar();
      long varNow = varTime.getTime().getTime();
      varTime.set(Calendar.HOUR_OF_DAY, 0);
      varTime.set(Calendar.MINUTE, 0);
      // GregorianCalendar is lenient by default, so a seconds value past 59 rolls into hours and
      // minutes; 79200 gives 22:00:00.
      varTime.set(Calendar.SECOND, objAccount.getBatchCloseTime());
      varTime.set(Calendar.MILLISECOND, 0);
      // A time equal to now also moves to the next day. Run at 23:15 with a 22:00 close, the close
      // is queued for 22:00 tomorrow.
      if (varTime.getTime().getTime() <= varNow)
        varTime.add(Calendar.DATE, 1);
      objCloseTimer = new TimeableTransaction(new CloseWorkItem(), varTime.getTime().getTime());
      Supervisor.addItemToTimerQueue(objCloseTimer);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardBatch.initializeServiceThreadsIfNecessary()");
  }

  private void removeCloseTimer()
  {
    if (objCloseTimer != null)
      Supervisor.removeItemFromTimerQueue(objCloseTimer);
    // Cleared even if nothing was queued, so initializeServiceThreadsIfNecessary may queue again.
    objCloseTimer = null;
  }

  /**
   * At the batch close time, closes the batch if it holds at least the account's minimum batch
   * total; otherwise the close is put off to the next day.
   */
  private final class CloseWorkItem extends CassetteWorkItem
  {
    CloseWorkItem()
    {
      super(1208, objCassette);
    }

    public void doYourWork()
      throws ETillAbortOperation
    {
      // Cleared first because this timer has fired, and initializeServiceThreadsIfNecessary below
      // queues only when it is null.
      objCloseTimer = null;
      // The batch may have been closed, or filled to its maximum, since the timer was queued; in
      // that case nothing is done.
      if ((objFrameworkBatch.getCurrentState() != 1) || objClosedToNewTrans)
        return;
      int varTotal = 0;
      Enumeration varTotals = objFrameworkBatch.getTotals();
      while (varTotals.hasMoreElements())
      {
        BatchTotalsItem varItem = (BatchTotalsItem) varTotals.nextElement();
        // Builds the net total of payments less credits over all totals entries.
        varTotal += varItem.getPaymentTotal() - varItem.getCreditTotal();
      }
      // Too small a total puts the close off, and since today's close time has passed the new
      // timer is for tomorrow. Payments of 1200, credits of 300 and a minimum of 1000 give 900, so
      // the close is retried next day.
      if (objAccount.isMinBatchTotalConfigured() && (varTotal < objAccount.getMinBatchTotal()))
      {
        initializeServiceThreadsIfNecessary();
        return;
      }
      APIResponse varResponse = new APIResponse(null);
      // The close goes through the cassette's service entry with a fresh response.
      objCassette.service(new BatchCloseRequest(null, objFrameworkBatch, null, null), varResponse);
      // A refused or declined close is only logged as 3009 with both codes; nothing is thrown and
      // no new timer is queued here.
      if (varResponse.getPrimaryRC() != 0)
        ErrorLog.logError("LdbCard", "3009", null, objFrameworkBatch.getMerchantNumber(),
                          objFrameworkBatch.getBatchNumber(), Short.toString(varResponse.getPrimaryRC()),
                          Short.toString(varResponse.getSecondaryRC()));
    }
  }

// Accessors

  public boolean isBatchClosedToNewTransactions()
  {
    // Also true for a batch in state 4 whose flag was never set.
    return objClosedToNewTrans || (objFrameworkBatch.getCurrentState() == 4);
  }

  public String getApproval()
  {
    return objApprovalCode;
  }

  public void setApproval(String approval)
  {
    objApprovalCode = approval;
  }

  public String getReason()
  {
    return objDeclineReason;
  }

  public void setReason(String reason)
  {
    objDeclineReason = reason;
  }

  public String toString()
  {
    // Written to the trace with each database write.
    return "MerchantNumber   = " + objFrameworkBatch.getMerchantNumber() + "\n" +
           "BatchNumber      = " + objFrameworkBatch.getBatchNumber() + "\n" +
           "ApprovalCode     = " + getApproval() + "\n" +
           "DeclineReason    = " + getReason() + "\n" +
           "ClosedToNewTrans = " + objClosedToNewTrans + "\n";
  }
}
