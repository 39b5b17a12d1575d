package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.AsynchronousApproveWorkItem;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The ServiceThread object is a runnable class.  When invoked via "run",
 * this thread will continuously execute items on the serviceQ
 * which is a queue of items where WorkItems are deposited which must
 * performed on a different thread.
 */

final public class ServiceThread extends PaymentServerThread
{
  static private String Copyright()
  {
    return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets Inc.";
  }

  /**
   * Create a new service thread.
   */
  public ServiceThread(ThreadGroup serviceThreadGroup, String threadName)
  {
    super(serviceThreadGroup, threadName);
  }

  /**
   * The list of items to be processed on a different thread.
   */
  private static Vector serviceQ = new Vector(20, 10);

  /**
   * This method synchronously makes a copy of the service queue.
   * @return java.util.Vector
   */
  public static synchronized Vector copyServiceQueue()
  {
    return (Vector) serviceQ.clone();
  }

  /**
   * This method processes items from the serviceQ,
   * then waits to be notified,
   * then processes the items from the serviceQ,
   * then waits to be notified . . . etc . . .
   */
  public void run()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.run");

    if (Trace.isAnyoneTracing())
      Trace.traceDebug("MPF", "Beginning work loop.");

    /* Wrap this method in a try-catch so that if this thread dies we can
       close the current connection */
    try
    {
      // The loop never exits normally; only a ThreadDeath, or another uncaught throwable, from a
      // work item or the wait ends the thread.
      while (true)
      {
        processServiceQ();

        synchronized(serviceQ)
        {
          // Only wait when no new work arrived while processing.
          if (serviceQ.isEmpty())
          {
            if (Trace.isAnyoneTracing())
              Trace.traceDebug("MPF", "Waiting for the next work item.");

            try
            {
              // An interrupt or a spurious wake-up just loops back to processServiceQ, which
              // returns at once on an empty queue.
              serviceQ.wait();
            }
            catch (InterruptedException ie)
            {
            }
          }
          else
            if (Trace.isAnyoneTracing())
              Trace.traceDebug("MPF", "Going back for more work items.");
        }
      }
    }
    catch (ThreadDeath td)
    {
      // The platform's connection for this thread is closed before the thread dies; a fresh
      // ThreadDeath is then thrown so the thread still terminates.
      PlatformCode.getMyPlatform().myCloseConnectionOnThreadDeath();

      throw new ThreadDeath();
    }
  }


  /**
   * This method puts an item on the serviceQ.
   * @param item The item to be added to the list.
   */
  public static void addItemToList(WorkItem item)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.addItemToList");

    synchronized (serviceQ)
    {
      serviceQ.addElement(item);

      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPF", "Item added to service queue.  Calling notify.");

      // Notification goes through the platform while the serviceQ monitor is held, so a waiting
      // service thread can wake only after the element is in place.
      PlatformCode.getMyPlatform().notifyWorkItem(serviceQ);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "ServiceThread.addItemToList");
  }

  /**
   * This method removes items from the serviceQ.
   * For transactions against a particular cassette.
   * @param cassette The cassette whose work items are to be removed
   * from the queue.
   */
  public static void removeItemsFromList(Cassette cassette)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.removeItemFromList");

    synchronized (serviceQ)
    {
      // Walking from the end keeps the indexes of unvisited elements stable when removeElement
      // shifts later elements down.
      for (int i = (serviceQ.size() - 1); i >= 0; i--)
      {
        WorkItem item = (WorkItem) serviceQ.elementAt(i);
        if (item.getCassette() == cassette)
        {
          // removeElement drops the first equal element, which may differ from the one at index i
          // if the same item was queued twice; the loop still visits every slot.
          boolean removed = serviceQ.removeElement(item);
          if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Item removed from service queue? = " + removed);
        }
      }
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "ServiceThread.removeItemFromList");
  }




  /**
   * This method removes asynchronous approve items from the serviceQ.
   * For the given orders of a particular merchant.
   * @param merchantNumber The merchant whose work items are to be removed.
   * @param orderNumbers The order numbers whose work items are to be removed
   * from the queue.
   */
  public static void removeAsynchronousApproveItemsFromList(String merchantNumber, Enumeration orderNumbers)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.removeItemFromList");

    synchronized (serviceQ)
    {
		// The queue is rescanned once per order number, so the cost is orders times queue length;
		// orderNumbers is used up by this call.
		while ( orderNumbers.hasMoreElements() )
		{
			String orderNumber = (String)orderNumbers.nextElement();
		    for (int i = (serviceQ.size() - 1); i >= 0; i--)
			{
			  	WorkItem item = (WorkItem) serviceQ.elementAt(i);
				if ( item instanceof AsynchronousApproveWorkItem )
				{
					AsynchronousApproveWorkItem asynchronousApproveWorkItem = (AsynchronousApproveWorkItem)item;
					// Matching needs both merchant and order number; a work item with a null
					// merchant or order number throws NullPointerException here.
					if ( asynchronousApproveWorkItem.getMerchantNumber().equals(merchantNumber )
					  && asynchronousApproveWorkItem.getOrderNumber().equals(orderNumber ) )
				    {
				      boolean removed = serviceQ.removeElement(item);
				      if (Trace.isAnyoneTracing())
					    Trace.traceDebug("MPF", "Item " + asynchronousApproveWorkItem.toString() + " removed from service queue? = " + removed);
				    }
				}
			}
		}
	}

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "ServiceThread.removeItemFromList");
  }

  /**
   * This method returns the next item on the list for processing.
   * @return WorkItem - The item at the head of the service queue.
   */
  public static WorkItem getNextItem()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.getNextItem");

    WorkItem item = null;

    try //catch any NoSuchElementExceptions
    {
      // firstElement and removeElementAt run under one lock so two threads can never take the same
      // item.
      synchronized (serviceQ)
      {
        item = (WorkItem) serviceQ.firstElement();
        serviceQ.removeElementAt(0);
      }
    }
    catch (NoSuchElementException nse)
    {
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "ServiceThread.getNextItem");

    return item;
  }
  /**
   * This method processes the items on the serviceQ.  Each item is taken
   * off the list before it is performed.
   */
  public static void processServiceQ()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "ServiceThread.processServiceQ");

    WorkItem item = getNextItem();
    while (item != null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPF", "Performing work item.");
      CassetteWorkItem cassetteWorkItem = null;

      try
      {
        if (Trace.isAnyoneTracing())
          Trace.traceStartWorkItem("MPF", "Action beginning on " + item.getClass().toString());

        // Locks are taken only for cassette work items and before doYourWork; cassetteWorkItem
        // stays null otherwise so finally releases nothing.
        if (item instanceof CassetteWorkItem)
        {
          cassetteWorkItem = (CassetteWorkItem)item;
          cassetteWorkItem.obtainLocks();
        }


        item.doYourWork();

        if (Trace.isAnyoneTracing())
          Trace.traceStartWorkItem("MPF", "Action completed on " + item.getClass().toString());
      }
      catch (ETillAbortOperation e)
      { // drop the work item.
        if ( item instanceof AsynchronousApproveWorkItem )
		{
          if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Dropped asynchronous approve work item.\n" + item.toString() );
		}
		else
		{
          if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Dropped work item.");
		}
      }
      finally
      {
        // Whatever the outcome, uncommitted work on the thread's commit point is abandoned before
        // locks are released, so nothing half-done is committed later.
        PaymentServerThread.getCommitPoint().noCommit();

        if (cassetteWorkItem != null)
          cassetteWorkItem.releaseLocks();

        PaymentServerThread.releaseResources();

        if (Trace.isAnyoneTracing())
          Trace.traceFunctionExit("MPF", "ServiceThread.processServiceQ");
      }
      // The item is taken off the queue before it runs, so removeItemsFromList cannot cancel work
      // already in progress.
      item = getNextItem();
    }
   }
}
