package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Timer entry that, at the account's batch close time, closes the batch to new transactions.
 */
public final class TimeOfDayWorkItem extends CassetteWorkItem 
{

  private static final String COPYRIGHT = " Licensed Materials - Property of IBM "
                                          + "(c) "
                                          + "Copyright IBM Corporation 1997, 2001. "
                                          + " All Rights Reserved."
                                          + "   US Government Users Restricted Rights "
                                          + "- Use, duplication or  disclosure restricted "
                                          + "by GSA ADP Schedule Contract with IBM Corp.";

  // 
  // Contains the information about the time of day the batch must close to
  // new transactions.
  // 
  
  private BatchCloseRequest batchCloseRequest = null; // Request being monitored.
  private TimeableTransaction timeableTrx = null;
  
  /**
   *  Constructor 
   */
  public TimeOfDayWorkItem (BatchCloseRequest request, Cassette cassette) throws ETillAbortOperation 
    {
    super (request, cassette);
    
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", " TimeOfDayWorkItem.TimeOfDayWorkItem()");
    } // tracing
    
    this.batchCloseRequest = request;
    // The batch must carry a BankServACHBatch as its cassette batch, or the cast throws
    // ClassCastException.
    Batch frameworkBatch = batchCloseRequest.getBatch();
    BankServACHBatch cassetteBatch = (BankServACHBatch) frameworkBatch.getCassetteBatch();
    BankServACHAccount cassetteAccount = cassetteBatch.getAccount();

    // Scheduling happens in the constructor, so each new instance adds one timer queue entry.
    addToTimerQueue(cassetteAccount.getBatchCloseTime());

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", " TimeOfDayWorkItem.TimeOfDayWorkItem()");
    } // tracing

  } // CTORMethod

  /**
   * name: addToTimerQueue
   * description: Add this command to the timer queue.
   * 
   *              See if it is after the requested time for the task. If it is
   *              the next time to close the batch to new transactions is tomorrow.
   * 
   * @param batchCloseTime - Time of day, in 24 hour format, when the batch should be
   *                         closed to new transactions.
   *
   */
  private void addToTimerQueue(String batchCloseTime)
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", " TimeOfDayWorkItem.addToTimerQueue()");
    } // tracing

    // If parsing fails these stay at -1, and the lenient calendar rolls the time back into the
    // previous hour and day.
    int closeTimeHours = -1;
    int closeTimeMinutes = -1;
    
    try
    {
      // Expects HHMM, e.g. "2230" gives hours 22 and minutes 30.
      closeTimeHours = Integer.parseInt(batchCloseTime.substring(0, 2));
      // substring(2) takes the rest of the string, so "230" gives 23:00. A null or too short
      // string throws and is caught below.
      closeTimeMinutes = Integer.parseInt(batchCloseTime.substring(2));
    }
    catch (Exception e)
    {
      if (Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("BankServACH", "Exception occurred while parsing an integer: " + e);
      } //tracing
    } //catch
    
    GregorianCalendar dateTimeCalculator = new GregorianCalendar();        
    // now is taken before the time fields are set, so the comparison below uses the moment of
    // scheduling.
    long now = dateTimeCalculator.getTime().getTime();
    
    // Only the time fields change; the date stays today in the default time zone.
    dateTimeCalculator.set(Calendar.HOUR_OF_DAY, closeTimeHours); 
    dateTimeCalculator.set(Calendar.MINUTE, closeTimeMinutes);
    // Seconds and milliseconds are cleared so the entry fires on the minute itself.
    dateTimeCalculator.set(Calendar.SECOND, 0);
    dateTimeCalculator.set(Calendar.MILLISECOND, 0);

    long batchCloseTimeMillis = dateTimeCalculator.getTime().getTime();
    
    // A close time already passed today is moved to the same time tomorrow, e.g. "0100" set at
    // 09:00 fires at 01:00 next day. A time equal to now is kept.
    if (batchCloseTimeMillis < now)
    {
      // Calendar.add rolls over month and year ends and keeps the wall-clock time.
      dateTimeCalculator.add(Calendar.DATE, 1); 
      batchCloseTimeMillis = dateTimeCalculator.getTime().getTime();
    } //if
    
    // The timer entry holds an absolute time in milliseconds since the epoch, not a delay.
    timeableTrx = new TimeableTransaction(this, batchCloseTimeMillis);
    
    //
    // The supervisor is now responsible for waking us up when it times out.
    //
    Supervisor.addItemToTimerQueue(timeableTrx);
    
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", " TimeOfDayWorkItem.addToTimerQueue()");
    } // tracing

  } // addToTimerQueue
  
  /**
   *  doYourWork
   * 
   */
  public void doYourWork() throws ETillAbortOperation 
    {
    
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", " TimeOfDayWorkItem.doYourWork()");
    } // tracing

    // The batch and account are read again at firing time, since either may have changed after
    // scheduling.
    Batch frameworkBatch = batchCloseRequest.getBatch();
    BankServACHBatch cassetteBatch = (BankServACHBatch) frameworkBatch.getCassetteBatch();
    BankServACHAccount cassetteAccount = cassetteBatch.getAccount();

    // Skips scheduling if the batch is already closed to new transactions or the account no longer
    // has a close time.
    if (!cassetteBatch.isBatchClosedToNewTransactions()
        && cassetteAccount.getBatchCloseTime() != null)
    {
      scheduleAutoClose(cassetteBatch);
    } // batch not closed
    
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", " TimeOfDayWorkItem.doYourWork()");
    } // tracing

  } // doYourWork
  
  private void scheduleAutoClose (BankServACHBatch cassetteBatch) throws ETillAbortOperation {
    
    // The auto close is set first and then committed; reversing the order would commit before the
    // change exists.
    cassetteBatch.scheduleAutoClose ();
    // Commits the thread's work so the scheduled auto close is made durable right after it is set.
    Supervisor.getThreadCommitPoint().commit();
      
  } // scheduleAutoClose

  /**
   * @return the timer queue entry for this work item
   */
  public TimeableTransaction getTimeableTransaction()
  {
    return timeableTrx;
  } // getTimeableTransaction  
  
} // TimeOfDayWorkItem
