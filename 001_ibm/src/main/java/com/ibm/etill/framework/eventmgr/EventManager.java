package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Hands committed events to the event dispatcher thread, which it starts on first use.
 */
public class EventManager
{
  /**
   * Shared by all EventManager instances. It is created at most once, under the class lock held by
   * getEventDispatcherThread.
   */
  private static EventDispatcher dispatcher = null;

  /**
   * The dispatcher thread, started when first asked for.
   */
  public static synchronized EventDispatcher getEventDispatcherThread()
  {
    if (dispatcher == null)
    {
      dispatcher = new EventDispatcher();
      dispatcher.setName("EventDispatcher");
      // As a daemon thread, it does not keep the JVM running after the other threads end.
      dispatcher.setDaemon(true);
      dispatcher.start();
    }
    return dispatcher;
  }

  /**
   * Queues each event of the list for the dispatcher.
   */
  public void handleEvent(Vector eventList)
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventManager.handleEvent");
    // An empty list returns without starting the dispatcher.
    if (eventList.size() > 0)
    {
      // Called only to make sure the thread is running; the queue is taken from EventDispatcher
      // directly.
      getEventDispatcherThread();
      EventQueue queue = EventDispatcher.getQueue();
      Enumeration e = eventList.elements();
      while (e.hasMoreElements())
      {
        queue.enQueue((PSEvent) e.nextElement());
      }
    }
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","EventManager.handleEvent");
  }
}
