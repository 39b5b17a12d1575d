package com.ibm.etill.framework.supervisor;

/**
 * The Timeable interface describes the interface that objects that are to be queued on
 * the timed queue should be implemented as.
 * <p>
 * Developers wishing to delegate a "callback" via the time-queue can do so by first implementing
 * this interface in their object.
 * <p>
 * All implementers of this interface should know they are responsible for implementing those
 * functions as defined.
 * <p>
 * There are really three types of Timeables that are put onto the timeQ:
 * <ul>
 * <li>Alarms
 *     To notify the RT at some time that it must get results from a Request, else
 *     a Query is generated.
 * <li>Objects delegating handling of their results after a predetermined amount of time.
 * <li>DataSender objects sending their periodic update
 *
 **/


public interface Timeable{

   /**
    *  Name: timesUp
    *
    *  Purpose:
    *     This performs the callback.
    */

   public void timesUp();


   /**
    *  Name: timesUpTime
    *
    *  Purpose:
    *     This returns the amount of time for this object to wait before performing callback.
    */

   public long timesUpTime();

   /**
    *  Name: workItem
    *
    *  Purpose:
    *     This returns the work item the callback runs (used to find a cassette's items).
    */
   public WorkItem workItem();


}
