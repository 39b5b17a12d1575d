package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

/**
 * First in, first out queue of events between the committing threads and the dispatcher.
 */
public class EventQueue
{
  /**
   * Starts with room for 20 events and grows by 10. It is only touched under this object's lock.
   */
  private Vector events = new Vector(20, 10);

  /**
   * Adds an event and wakes the dispatcher.
   */
  public synchronized void enQueue(PSEvent event)
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventQueue.enQueue");
    events.addElement(event);
    notifyAll();
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","EventQueue.enQueue");
  }

  /**
   * Takes the oldest event, waiting for one; null if the wait is interrupted.
   */
  public synchronized PSEvent deQueue()
  {
    // Rechecks the queue after every wake, because a wake can come while the queue is still empty.
    while (events.isEmpty())
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        // The interrupt ends the wait with null, not an event, so callers of deQueue must handle
        // null.
        return null;
      }
    }
    PSEvent event = (PSEvent) events.firstElement();
    events.removeElementAt(0);
    return event;
  }
}
