package com.ibm.etill.ui;

import com.ibm.etill.framework.log.Trace;

import java.util.Properties;
import java.util.Vector;

/**
 * Hands out ThreadPools of CALThreads to CALWorkHandlers, one pool per
 * handler at a time.  Pools that are given back are reused; a new pool is
 * created when none is free.
 *
 * @see com.ibm.etill.ui.ThreadPool
 * @see com.ibm.etill.ui.CALWorkHandler
 */
public class ThreadPoolManager
{
   /**
    * Properties used to create the CALThreads of every pool.
    */
   private Properties properties;

   /**
    * Pools that are not in use.
    */
   private Vector availablePools = new Vector();

   /**
    * Creates the manager with one pool ready, so that a Payment Server
    * client that cannot be created is reported at once.
    * @param p the Properties used for connecting to the Payment Server
    * @throws Exception if a CALThread cannot be created
    */
   public ThreadPoolManager(Properties p) throws Exception
   {
      properties = p;
      availablePools.addElement(new ThreadPool(properties));
   }

   /**
    * Obtains a free ThreadPool, creating one if all are in use.
    * @return a ThreadPool for the caller's sole use until released
    * @throws Exception if a new pool cannot be created
    */
   public ThreadPool getThreadPool() throws Exception
   {
      // Only the lookup in the free list is locked, so creating a pool does not hold up other
      // callers.
      synchronized (this)
      {
         if (availablePools.size() > 0)
         {
            ThreadPool pool = (ThreadPool) availablePools.firstElement();
            availablePools.removeElement(pool);
            return pool;
         }
      }
      if (Trace.isAnyoneTracing()) {
         Trace.traceDebug("MPFUI", "ThreadPoolManager: all pools busy, creating a new one.");
      }
      // The new pool is not in the free list until it is released. The list grows to the largest
      // number of pools ever in use at once.
      return new ThreadPool(properties);
   }

   /**
    * Gives a ThreadPool back for reuse.
    * @param pool the ThreadPool obtained from getThreadPool
    */
   public synchronized void releaseThreadPool(ThreadPool pool)
   {
      // Each pool must be released once only. A pool added twice could be handed to two callers at
      // the same time.
      availablePools.addElement(pool);
   }
}
