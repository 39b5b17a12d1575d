package com.ibm.etill.supervisor;

import com.ibm.etill.log.Trace;

/**
 * Pairs a WorkItem with a time and puts the item back on the service queue when that time comes.
 */
public final class TimeableTransaction implements Timeable {
   /**
    *  Name: Copyright
    *
    *  Purpose:
    *    Only for copyright instrumentation
    */

   private static String Copyright() {
      return " (c) Copyright IBM Corporation 1997, 1998.";
   }


   // WorkItem and time that the work item is to be put back on the ETill service queue
   private WorkItem workItem;
   private long    timesUpTime;

   // true once this transaction has been marked as deleted
   private boolean deleted = false;

   /**
    *  Name: TimeableTransaction
    *
    *  Purpose:
    *    Constructor for an object to be housed in the TimeableSupervisor
    *
    *  Parameters:
    *    workItem - the workItem to execute when time's up
    *    timesUpTime - the time that the callback is to be performed
    *
    */

   public TimeableTransaction(WorkItem workItem, long timesUpTime) {

      // Initialize locals
      this.workItem = workItem;
      this.timesUpTime = timesUpTime;
   }


   /**
    *  Name: workItem
    *
    *  Purpose:
    *    Returns a reference to the PaymentTransaction that requires the delegation
    *    performed on it
    *
    *  Parameters:
    *
    *  Results:
    *     WorkItem    - callback workItem
    *
    */

   public WorkItem workItem() {
      return this.workItem;
   }

   /**
    *  Name: isDeleted
    *
    *  Purpose:
    *    Returns true if this transaction has been marked as deleted
    *
    *  Parameters:
    *
    *  Results:
    *     deleted
    *
    */

   public boolean isDeleted() {
      return this.deleted;
   }

   public void delete() {
      // Only sets the flag; once it is set, timesUp no longer puts the work item back on the
      // service queue.
      this.deleted = true;
   }




   /**
    *  Name: timesUpTime
    *
    *  Purpose:
    *    Provides the time at which to wake up and perform the delegation.
    *
    *  Parameters:
    *
    *  Results:
    *     long - time at which to perform delegation
    *
    */

   public long timesUpTime() {
      // This is the value given to the constructor, returned unchanged.
      return this.timesUpTime;
   }


   /**
    *  Name: timesUp
    *
    *  Purpose:
    *    This sends a hook back to callback based on the work item saved
    *    at the beginning of the class.
    *
    *  Parameters:
    *
    */

   public void timesUp() {
      if (Trace.tracing())
         Trace.trace("TimeableTransaction has popped.");


      // Resume processing of the transaction, unless it has been deleted
      if (!deleted)
         ServiceThread.addItemToList(workItem);

   }

}
