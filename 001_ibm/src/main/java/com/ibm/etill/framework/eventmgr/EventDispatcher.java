/*
 * Runs a thread that takes events from a shared EventQueue without end and sends each one to the
 * listeners registered for its type code: 1 for state changes, 2 for cassettes and 3 for the
 * network manager. Listeners sit in three public static Vectors; registerListener adds to them,
 * and the static obtain and remove methods search them by type, merchant number, cassette name and
 * listener URL. For each matching listener a new SocketMonitor is built from that listener's host,
 * port, URI and SOCKS settings. A delivery failure is only traced, so an unreachable listener does
 * not block the ones after it. The queue is created in the constructor, so an EventDispatcher must
 * be built before getQueue or acquireQueue return anything but null.
 */
package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;

import java.util.Vector;

/**
 * The Event Dispatcher class is responsible for receiving events from the
 * queue and distributing them to the listeners. 
 */
public class EventDispatcher extends Thread implements EventConstants
{
  private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * These lists are static, so every dispatcher instance and the static lookup and removal methods
   * share them; each starts with room for 10 and grows by 5.
   */
  public static Vector stateChangeListeners = new Vector(10,5);
  public static Vector cassetteListeners = new Vector(10,5);
  public static Vector snmListeners = new Vector(10,5);
  /**
   * Static but assigned in the constructor: it is null until the first construction, and each new
   * dispatcher replaces it for all callers.
   */
  private static EventQueue queue;
  
  public EventDispatcher()
  {  
    super();
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.EventDispatcher()");
    queue = new EventQueue();
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.EventDispatcher()");
  }


  public void run()
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.run");
    if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF","Event dispatcher thread starts running");
    try {
      // The loop has no normal exit; the thread ends only when an exception leaves run.
      while(true) 
      {
        // Receive a new event from the queue.
        PSEvent psEvent = receiveEvent();
        // Distribute it to the listeners
        if (psEvent != null) {
          distributeEvent(psEvent);
        }
      }
    }
    catch (ThreadDeath td) {
      // On ThreadDeath the platform connection is closed first, then a new ThreadDeath is thrown
      // so the thread still stops.
      PlatformCode.getMyPlatform().myCloseConnectionOnThreadDeath();
      throw new ThreadDeath();
    }
  }

  /**
   * Returns the same static queue as acquireQueue; both only read the field.
   */
  public static EventQueue getQueue()
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.getQueue");
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.getQueue");
    return queue;
  }


  public void distributeEvent(PSEvent ev) throws ETillFrameworkException
  //
  //  Distribute an event to each of the listeners who care abouts it.
  //
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.distributeEvent");

    // Distribute the event based on the event type.
    switch (ev.getEventType())
    {
      case 1:
        // Cast to a true state change event.
        StateEvent sEvent = (StateEvent)ev;
        // Working on a shallow copy means listeners added or removed during this loop do not
        // change it; the listener objects themselves are shared.
        Vector stateListeners = (Vector)stateChangeListeners.clone();
        
  // Send the event to each listener who was destined to receive it.
        for (int i=0;i<stateListeners.size();i++)
        {
          // Extract a listener from the list.
          EventListener el = (EventListener)stateListeners.elementAt(i);
          // A null entry ends the loop, so listeners after it in the list get nothing for this
          // event.
          if (el == null) break;
          // Create a socket monitor for the designated listener object.
          if (el.getMerchantNumber().equals(sEvent.getMerchantNumber())) 
          { 
            // State listeners are matched on merchant number alone, and a fresh monitor is built
            // for each delivery rather than kept per listener.
            EventMonitor mon = new SocketMonitor(el.getHostName(), el.getPortNumber(), el.getListenerURI(), el.getSocksHost(), el.getSocksPort());
            try
            {  
              mon.stateEvent(sEvent);
            }
            catch (ETillFrameworkException te)
            {
              // The failure is traced only; the event is not retried or put back on the queue.
              if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF","The following event can not be sent to the host "+el.getHostName()+" ,port "+el.getPortNumber()+". \n"+sEvent.toString());
            }
          }
        }
        break;

      case 2:
        // Cast to the cassette event
        CassetteEvent cEvent = (CassetteEvent)ev;
        Vector cassetteEventListeners = (Vector)cassetteListeners.clone();
  // Send the event to each listener who was destined to receive it.
         for (int i=0;i<cassetteEventListeners.size();i++)
        {
          EventListener el = (EventListener)cassetteEventListeners.elementAt(i);
          if (el == null) break;
          

          // Create a socket monitor for the designated listener object.
          if ((el.getMerchantNumber().equals(cEvent.getMerchantNumber()) && 
              el.getCassetteName().equals(cEvent.getCassetteName()))) {      
            EventMonitor mon = new SocketMonitor(el.getHostName(), el.getPortNumber(), el.getListenerURI(), el.getSocksHost(), el.getSocksPort());
            try
            {   
              mon.cassetteEvent(cEvent);
            }
            catch (ETillFrameworkException te)
            {
              if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF","The following event can not be sent to the host "+el.getHostName()+" ,port "+el.getPortNumber()+". \n"+cEvent.toString());
            }
          }
        }
        break;

      case 3:
        // Cast to the netmgr event.
        NetMgrEvent nmEvent = (NetMgrEvent)ev;
        // Network manager listeners are not filtered: every type 3 event goes to every listener in
        // the copy.
        Vector netMgrEventListeners = (Vector)snmListeners.clone();
        // Send the event to each listener who was destined to receive it.
        for (int i=0;i<netMgrEventListeners.size();i++)
        {

          EventListener el = (EventListener)netMgrEventListeners.elementAt(i);
          // Create a socket monitor for the designated listener object.
          EventMonitor mon = new SocketMonitor(el.getHostName(), el.getPortNumber(), el.getListenerURI(), el.getSocksHost(), el.getSocksPort());
          try
          { 
          mon.netMgrEvent(nmEvent);
          }
          catch  (ETillFrameworkException te)
          {
            if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF","The following event can not be sent to the host "+el.getHostName()+" ,port "+el.getPortNumber()+". \n"+nmEvent.toString());
          }
        }
        break;

      default:
        // Events with any other type code are traced and dropped without error.
        if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF","The following event has an unknown type: \n"+ev.toString());
        break;
    }
    
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.distributeEvent");
  }

  private PSEvent receiveEvent()
  // 
  // Receive an event from the queue.
  //
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.receiveEvent");

    // Whether this waits for an event or may return null depends on EventQueue.deQueue; run
    // handles both cases.
    PSEvent ev = queue.deQueue();

    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.receiveEvent");
    return(ev);
  }

  /**
   * Appends with no duplicate check, so a listener registered twice gets each event twice; a type
   * other than 1, 2 or 3 adds nothing and throws ETillAbortOperation (7, 134).
   */
  public  void  registerListener(EventListener el) throws ETillAbortOperation
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.registerListener");

    // Post it into the appropriate queue, based on the event type.
    switch (el.getEventType())
    {
      case 1:
        stateChangeListeners.addElement(el);
        break;

      case 2:
        cassetteListeners.addElement(el);
        break;

      case 3:
        snmListeners.addElement(el);
        break;

      default:
        if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Try to register an unknown event: "+el.toString());
        throw new ETillAbortOperation((short) 7, (short) 134);
    }
   
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.registerListener");
  }

  public static EventQueue acquireQueue()
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.acquireQueue");
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.acquireQueue");
    return queue;
  } 

  /**
   * Returns the first match in registration order, or null when none matches or the type is not 1,
   * 2 or 3. Type 1 ignores cassetteName, and type 3 ignores both merchantNumber and cassetteName.
   * Matching uses getListenerURL, while delivery addresses the listener through getListenerURI.
   */
  public static EventListener obtainEventListenerObject (int eventType, String merchantNumber, String cassetteName, String listenerURL) {

    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "EventDispatcher.obtainEventListenerObject");

    EventListener eventListener;
    int i;

    switch (eventType) {
      
      case 1: {
        for(i = 0; i < stateChangeListeners.size(); i++) {
          eventListener = (EventListener) stateChangeListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getMerchantNumber().equals(merchantNumber)
        && eventListener.getListenerURL().equals(listenerURL))  {
            if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.obtainEventListenerObject (1) ");
            return eventListener;
          }
        }
        break;
      }
      
      case 2: {
        for(i = 0; i < cassetteListeners.size(); i++) {
          eventListener = (EventListener) cassetteListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getMerchantNumber().equals(merchantNumber)
        && eventListener.getListenerURL().equals(listenerURL)&& eventListener.getCassetteName().equals(cassetteName))  {
            if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.obtainEventListenerObject (2) ");
            return eventListener;
          }
        }
        break;
      }
      case 3: 
      {
        for(i = 0; i < snmListeners.size(); i++) {
          eventListener = (EventListener) snmListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getListenerURL().equals(listenerURL)) {
            if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.obtainEventListenerObject (3) ");
            return eventListener;
          }
        }  
        break;
      }
    }
    
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.obtainEventListenerObject (4) ");
    return null;

  }

  /**
   * Uses the same matching rules as obtainEventListenerObject but removes only the first match; a
   * call that matches nothing returns with no error.
   */
  public static void removeEventListenerObject (int eventType, String merchantNumber, String cassetteName, String listenerURL) throws ETillAbortOperation
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","EventDispatcher.removeEventListenerObject");

    EventListener eventListener;
    int i;

    switch (eventType) {
      
      case 1: {
        for(i = 0; i < stateChangeListeners.size(); i++) {
          eventListener = (EventListener) stateChangeListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getMerchantNumber().equals(merchantNumber)
        && eventListener.getListenerURL().equals(listenerURL))  {
            // Remove it from the vector
            stateChangeListeners.removeElementAt(i);
            // This break leaves only the for loop, and the break after it leaves the switch; since
            // the scan stops at the first removal, each duplicate registration needs its own call.
            break;
          }
        }
        break;
      }
      
      case 2: {
        for(i = 0; i < cassetteListeners.size(); i++) {
          eventListener = (EventListener) cassetteListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getMerchantNumber().equals(merchantNumber)
        && eventListener.getListenerURL().equals(listenerURL)&& eventListener.getCassetteName().equals(cassetteName))  {
            // Remove it from the vector
            cassetteListeners.removeElementAt(i);
            break;
          }
        }
        break;
      }
      case 3: 
      {
        for(i = 0; i < snmListeners.size(); i++) {
          eventListener = (EventListener) snmListeners.elementAt(i);
          if (eventListener.getEventType() == eventType && eventListener.getListenerURL().equals(listenerURL)){
            // Remove it from the vector
            snmListeners.removeElementAt(i);
            break;
          }
        }  
        break;
      }
      default:
      {
        // The three strings are the inserts for message 0501 in the PMFramework error log,
        // recorded before the operation is aborted with ETillAbortOperation (2, 621).
        java.util.Vector inserts = new java.util.Vector();
        inserts.addElement("DeleteMerEventListener or DeleteSNMEventListener");
        inserts.addElement("delete");
        inserts.addElement("EventListener");
       
        ErrorLog.log("PMFramework", "0501", inserts);
        throw new ETillAbortOperation((short) 2, (short) 621);
        
      }
    }
    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "EventDispatcher.removeEventListenerObject");
  }


}
