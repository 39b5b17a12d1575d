/*
 * Pairs a fixed thread with an object that setObject can replace later. When tracing is on, the
 * constructor calls toString on the thread.
 */
package com.ibm.etill.etillos390;

import com.ibm.etill.log.Trace;

/**
 * Vector element class of ThreadList: the object held for one thread.
 */

public final class ThreadItem
{

  private Thread thread;
  private Object object;

  public ThreadItem(Thread aThread, Object anObject)
  {
    this.thread = aThread;
    this.object = anObject;
    if (Trace.tracing())
      Trace.trace("ThreadItem: thread=" + this.thread.toString() + " object=" + object);
  }

  public Thread getThread() { return thread; }

  public Object getObject() { return object; }

  public void setObject(Object anObject) { object = anObject; }

}
