package com.ibm.etill.ui;

import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Supervises the execution of a group of CALWorkItems.  Each CALWorkItem
 * is assigned a CALThread from a ThreadPool for execution.  This class
 * extends the Thread class.  A thread should be created and started for
 * each groups of CALWorkItems that will be passed to it.  ThreadPools are
 * managed by a ThreadPoolManager.
 *
 * @see com.ibm.etill.ui.CALThread
 * @see com.ibm.etill.ui.ThreadPool
 * @see com.ibm.etill.ui.ThreadPoolManager
 */
public class CALWorkHandler extends Thread {

   private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;

   private Vector calWorkItems = null;

   private ThreadPoolManager threadPoolManager;
   private ThreadPool threadPool = null;
   /**
    * This table is keyed by CALWorkItem. The same table is shared with cwhResults, so results that
    * arrive later appear there too.
    */
   private Hashtable results = null;

   private CALWorkHandlerResults cwhResults;


   /**
    * constructor
    * @param calWorkItems CALWorkItems to be completed.
    * @param threadPoolManager ThreadPoolManager to manage access to a pool of threads.
    */
   public CALWorkHandler(Vector calWorkItems, ThreadPoolManager threadPoolManager) 
	      throws Exception {

      this.calWorkItems = calWorkItems;
      this.threadPoolManager = threadPoolManager;

      // The pool is taken here and given back to the manager at the end of run, once waiting
      // stops.
      threadPool = threadPoolManager.getThreadPool();
      results = new Hashtable();
      cwhResults = new CALWorkHandlerResults(calWorkItems.size(), results);

   }


   /**
    * CALThreads call this when they have finished their CALWorkItem.
    * @param calWorkItem CALWorkItem
    * @param result Result of the CALWorkItem executed set by the CALThread.
    * @param calThread CALThread
    */
   public synchronized void setResult(CALWorkItem calWorkItem, Object result, CALThread calThread) {
      // Results are keyed by the work item, so each entry in calWorkItems must be a distinct key.
      // A duplicate would keep the count below calWorkItems.size(), and waitForAllResults would
      // not finish.
      results.put(calWorkItem, result);
      threadPool.releaseThread(calThread);
      notifyAll();
   }


   /**
    * Blocks until all of the work items have been completed.
    * @return boolean true once all work items are completed, false if interrupted while waiting
    */
   private synchronized boolean waitForAllResults() {
      // Completion is judged only by count. An empty calWorkItems returns true at once.
      while (results.size() < calWorkItems.size()) {
        try {
            wait();
        } catch (InterruptedException ie) {
            return false;
        }
      }

      return true;
   }

	/**
	 * Loops, waiting until all work items have been completed.
	 */
	public void run() {
      // start work items
      Enumeration workItemEnum = calWorkItems.elements();
      while (workItemEnum.hasMoreElements()) {
         // One pool thread is used per item. Each thread calls setResult back on this handler when
         // its item is done.
         CALThread thread = threadPool.getThread();
         CALWorkItem workItem = (CALWorkItem) workItemEnum.nextElement();
         thread.doWork(workItem, this);
      }

      // wait for all threads to complete their work
      waitForAllResults();

      // return thread pool
      threadPoolManager.releaseThreadPool(threadPool);

	}


   /**
    * Callers use this to get an object that contains the results cached by 
    * this CALWorkHandler.  The object will list of all the CALWorkItems 
    * executions that are complete and any results that those executions 
    * resulted in.
    *
    * @param isBlocking If true, this call will not return until all of the 
    *                   WorkItems have been complete.  If false, this call 
    *                   will return immediately.
    * @return CALWorkHandlerResults
    */
   public CALWorkHandlerResults getResults(boolean isBlocking) {
      if (Trace.isAnyoneTracing()) {
         Trace.traceDebug("MPFUI", "CALWorkHandler: about to block.");
      }
      // Without blocking, the returned object may still be filling in. Check isOperationFinished
      // before relying on the full set.
      if (isBlocking) {
         // wait for all results
         waitForAllResults();
      }
      if (Trace.isAnyoneTracing()) {
         Trace.traceDebug("MPFUI", "CALWorkHandler: finished blocking");
      }

      return cwhResults;
   }


   /**
    * Returns string describing this object.
    * @return String
    */
   public String toString() {
      String text = "CALWorkHandler containing " + calWorkItems.size() + 
                    " CALWorkItems and " + results.size() + " results";

      return text;

   }

}
