package com.ibm.etill.ui;

import java.util.Properties;
import java.util.Vector;

/**
 * ThreadPool is a utility class used for keeping a pool of CALThreads ready
 * for use for the FinancialHandlers.  Threads are created and started upon
 * creation of this ThreadPool.
 */
public class ThreadPool
{
   /**
    * COPYRIGHT is the text of the copyright notice.
    */
   private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   /**
    * Vector containing the available threads
    */
   Vector availableThreads = new Vector();
   
   /**
    *   Number of threads per pool
    */
   private static final int threadsPerPool = 5;
   
  /**
   * Creates a new ThreadPool and populates it with started CALThreads
   * @param p the Properties object used by all threads in this ThreadPool
   * @throws Exception if a CALThread cannot be created
   */
   public ThreadPool(Properties p) throws Exception
   {
      //Populate this pool with started CALThreads
      for (int i = 0; i < threadsPerPool; i++)
      {
         // All five threads are started here and live for as long as the pool does.
         CALThread t = new CALThread(p);
         t.start();
         availableThreads.addElement(t);
      }
   }

   /**
    * Obtains a CALThread from the threadpool
    * Blocks and waits for a notification if there are no available threads
    * @return A CALThread to attach to a new work item
    */
   public synchronized CALThread getThread()
   {
      // The check is a loop, so a caller woken by notifyAll goes back to waiting if another caller
      // took the freed thread first. An interrupt is ignored and the wait resumes.
      while(availableThreads.size() == 0)
      {
         try
         {
            wait();
         }
         catch(InterruptedException ie) {}    
      }
      // Threads are handed out oldest first, since releaseThread appends to the end.
      CALThread t = (CALThread) availableThreads.firstElement();
      availableThreads.removeElement(t);
      return t;                 
   }
   /**
    * Puts a CALThread back into the pool and notifies waiting callers
    * that it is available for use
    * @param t CALThread that is done with its work
    */
   public synchronized void releaseThread(CALThread t)
   {
      // Nothing checks that the thread came from this pool or is not already in it; a duplicate
      // release would let two callers hold the same thread.
      availableThreads.addElement(t);
      notifyAll();         
   }
              
}
