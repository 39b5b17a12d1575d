package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The timerThread object is a runnable class which performs various timeout
 * functions for the payment server.
 */

final public class TimerThread extends Thread
{
  static private String Copyright()
  {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.Copyright");

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "TimerThread.Copyright");

    return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets Inc.";
  }


  /**
   * The list of timeable items, sorted by their timesUpTime.
   */
  private Vector timeSortedQueue = new Vector(20, 10);

  /**
   * This method synchronously makes a copy of the time sorted queue.
   * @return java.util.Vector
   */
  public synchronized Vector copyTimeSortedQueue()
  {
    return (Vector) timeSortedQueue.clone();
  }


  /**
   * Creates a new <code>TimerThread</code> with the given name.
   *
   * @param name the name of the thread
   */
  public TimerThread(String name)
  {
    super(name);

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.TimerThread");

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "TimerThread.TimerThread");
  }

  /**
   * This method is a synchronized method for adding a Timeable item to
   * the timeSortedQueue.  It is added based on its timesUpTime().
   * @param item The item to put on the list.
   * @see Timeable
   */
  public synchronized void addItemToList(Timeable item)
  {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.addItemToList");
        
    Timeable t;
    int size = timeSortedQueue.size();
    int i;

    for (i = 0; i < size; i++)
    {
      t = (Timeable)timeSortedQueue.elementAt(i);
      // Strictly greater keeps items with equal times in arrival order, so a new item goes after
      // existing ones with the same time.
      if (t.timesUpTime() > item.timesUpTime())
      {
        break;
      }
    }
    timeSortedQueue.insertElementAt(item, i);
    
    if (Trace.isAnyoneTracing())
    {
        Trace.traceDebug("MPF", "Inserting Timeable item at " + i);
        Trace.traceDebug("MPF", "TimesUp Time = " + item.timesUpTime());
        Trace.traceDebug("MPF", dumpQ());
    }   
    
    // Only a new head can shorten the current wait; later insertions leave the timer's wait
    // unchanged.
    if (i==0)
    {
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Notifying TimerThread.");
        notify(); // timesUpTime is sooner than our current Timeable
    }
    
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "TimerThread.addItemToList");

  }

  /**
   * This method removes an item from the timeSortedQueue.  Every
   * element which matches the item will be removed from the queue.
   * @param item The item to be removed.
   * @see Timeable
   */
  public synchronized void removeItemFromList(Timeable item)
  {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.removeItemFromList");
        
    Timeable t = null;
    for (int i = (timeSortedQueue.size() - 1); i >= 0; i--)
    {
      t = (Timeable) timeSortedQueue.elementAt(i);
      // Uses equals, so every element equal to item is removed, not just the same instance.
      if (t.equals(item))
      {
        boolean removed = timeSortedQueue.removeElement(t);
		
        if (Trace.isAnyoneTracing())
        {
	        Trace.traceDebug("MPF", "Item removed from TimerThread? = " + removed);
	        Trace.traceDebug("MPF", dumpQ());
        }        
      }
    }   
    
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "TimerThread.removeItemFromList");        
  }

  /**
   * Removes the items of a cassette.
   * For the timer queue this does nothing.
   * @param cassette The cassette whose work items are to be removed
   * from the queue.
   */
  public synchronized void removeItemsFromList(Cassette cassette)
  {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.removeItemsFromList");
        
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "TimerThread.removeItemsFromList");         
  }

  /**
   * Returns a string containing a well formatted dump of the timeSortedQueue's
   * state.
   * @return The stringified version of the timeSortedQueue.
   */
  public String dumpQ()
  {
      if (Trace.isAnyoneTracing())
          Trace.traceFunctionEntry("MPF", "TimerThread.dumpQ");
          
      StringBuffer formattedQ = new StringBuffer("");
      Timeable t;

      Enumeration e = timeSortedQueue.elements();
      formattedQ.append("###########  Q DUMP ########################\n");
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      while (e.hasMoreElements())
      {
          t = (Timeable) e.nextElement();
          // indexOf gives the first equal element, so duplicate entries print the same index.
          formattedQ.append(timeSortedQueue.indexOf(t) +
                  ": [" + sdf.format(new Date(t.timesUpTime())) +
                  "] Cassette = " + t.workItem().getCassette().getPaymentSystemName());
          formattedQ.append("\n");
      }
      formattedQ.append("########### END Q DUMP #####################\n");

      if (Trace.isAnyoneTracing())
          Trace.traceFunctionExit("MPF", "TimerThread.dumpQ");
          
      return formattedQ.toString();
  }

  /**
   * This method processes items from the timeSortedQueue, waiting for the
   * next timesUpTime to pass.  This method also checks each
   * new timeable object on the queue to see if it is timed out.
   * @see Timeable
   */
  public void run()
  {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "TimerThread.run");
        
    if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPF", "TimerThread started");

    Timeable t;
    long interval = 0;
    // The monitor is held for the whole loop and released only inside wait, so timesUp runs while
    // no item can be added or removed.
    synchronized(this)
    {
      while (true)
      {
        try
        {
          t = (Timeable) timeSortedQueue.firstElement();
          while (t.timesUpTime() <= System.currentTimeMillis())
          {
            // timesUp runs before the element is removed; if it throws, the item stays at the head
            // and the run loop ends.
            t.timesUp();
            timeSortedQueue.removeElementAt(0);
            t = (Timeable) timeSortedQueue.firstElement();
          }
        }
        catch (NoSuchElementException e1)
        {
        }

        try
        {
          t = (Timeable) timeSortedQueue.firstElement();
          // Either there's no element to get or its time is in the future
          interval = t.timesUpTime() - System.currentTimeMillis();
          // A zero interval would mean wait forever, so it becomes -1 and the loop recomputes at
          // once, firing the item on the next pass.
          if (interval == 0)
            interval = -1;
        }
        catch (NoSuchElementException e1)
        {
          // An empty queue makes interval 0, which waits without timeout until addItemToList
          // notifies.
          interval = 0;
        }

        // A negative interval means the head is already due; the loop skips waiting and handles it
        // immediately.
        if (interval >= 0)
        {
          try
          {
            if (interval == 0)
              wait();
            else
              wait(interval);
          }
          catch (InterruptedException ie)
          {
          }
        }
      }
    }
  }
}
