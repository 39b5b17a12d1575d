package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.Trace;

/**
 * This class is used to remember items that will need to be processed
 * at a later time.  At the scheduled time, the work item
 * will be added to the {@link ServiceThread} queue:  Once on the 
 * {@link ServiceThread} queue, the subclassed
 * {@link com.ibm.etill.framework.supervisor.WorkItem#doYourWork} method will
 * be executed.  {@link TimeableTransaction}s can be aborted by calling the
 * {@link Supervisor#removeItemFromTimerQueue} method.
 */
public final class TimeableTransaction implements Timeable {
  private static String Copyright() {
    return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
  }
  
 /***************************************************************************
  **
  **  Private Attributes 
  **
  ***************************************************************************/

 /**
  * This is the work item to be queued by this instance of
  * {@link TimeableTransaction} after the times up time arrives.
  */
  private WorkItem workItem = null;

 /**
  * This is the time at which this {@link TimeableTransaction} will be
  * put on the queue to be processed.
  */
  private long timesUpTime = 0;
  
 /***************************************************************************
  ***
  ***  Constructor 
  ***
  ***************************************************************************/

 /**
  * This is a constructor for {@link TimeableTransaction} that pases
  * a {@link WorkItem} and the time to process it in milliseconds.
  * The method {@link System#currentTimeMillis()} can be used to 
  * determine the milliseconds from which this {@link TimeableTransaction}'s
  * times up time is calculated.
  *
  * @param  workItem is the WorkItem to be scheduled 
  * @param  time is the millisecond time at which the {@link WorkItem}
  * is to be placed on the work queue.
  */
  public TimeableTransaction ( WorkItem workItem, long time )
  {
    // Every trace call is guarded by isAnyoneTracing so no trace call is made while tracing is
    // off.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", 
        "TimeableTransaction.TimeableTransaction");

    // The time is an absolute clock value in milliseconds, not a delay; to fire five seconds from
    // now, pass System.currentTimeMillis() + 5000. No check is made, so a time already past and a
    // null work item are both stored as given.
    this.workItem = workItem; 
     // Neither field is reassigned after construction, so the time and work item seen by the timer
     // never change.
     timesUpTime = time;

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF",
        "TimeableTransaction.TimeableTransaction");
  }

 /***************************************************************************
  **                            
  **  Interface Methods  
  **                                           
  ***************************************************************************/

 /**
  * This method returns the {@link WorkItem} to be processed.
  *
  * @return The {@link WorkItem} to be processed
  */
  public WorkItem workItem()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF",
        "TimeableTransaction.workItem");
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF",
        "TimeableTransaction.workItem");

    return workItem;
  }

 /**
  * This method returns the time at which this {@link WorkItem} will
  * be added to the {@link ServiceThread} queue.
  *
  * @return The time at which this {@link WorkItem} will
  * be added to the {@link ServiceThread} queue.
  */
  public long timesUpTime ( ) {
    return timesUpTime;
  }

 /**
  * This method adds the {@link WorkItem} associated with this
  * timed transaction to the {@link ServiceThread} queue of pending
  * {@link WorkItem}s.  It is called from {@link TimerThread}.
  */
  public void timesUp () {

    if (Trace.isAnyoneTracing())
     Trace.traceFunctionEntry("MPF",
        "TimeableTransaction.timesUp");
    if (Trace.isAnyoneTracing())
      Trace.traceDebug ( "MPF",
        "TimeableTransaction has popped." );

    // The work item is only queued here, not run; its doYourWork runs later on the ServiceThread,
    // so this returns without waiting for the work to finish.
    ServiceThread.addItemToList ( workItem );

    if (Trace.isAnyoneTracing())
     Trace.traceFunctionExit("MPF",
        "TimeableTransaction.timesUp");
  }
}
