package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkBatch;
import com.ibm.etill.framework.payapi.FrameworkOrder;

import java.util.Vector;

/**
 * Base of the payment server's worker threads. The unit of work of a thread (its CommitPoint,
 * the orders and batches it holds, the cassette it works for) is kept per thread, so the static
 * accessors also serve the servlet threads that run Payment API commands.
 */
public class PaymentServerThread extends Thread
{
  /**
   * The orders and batches a thread has taken from the caches; releaseResources hands them back.
   */
  public static final class BoundObjectList
  {
    private Vector orders = new Vector();
    private Vector batches = new Vector();

    // One entry per reference taken, so each is released once.
    public void obtainOrder(FrameworkOrder order)
    {
      orders.addElement(order);
    }

    public void obtainBatch(FrameworkBatch batch)
    {
      batches.addElement(batch);
    }

    /**
     * Releases each reference taken, then empties both lists, so a second call releases nothing
     * twice.
     */
    void releaseAll()
    {
      for (int i = 0; i < orders.size(); i++)
        FrameworkSupervisor.releaseOrder((FrameworkOrder) orders.elementAt(i));
      for (int i = 0; i < batches.size(); i++)
        FrameworkSupervisor.releaseBatch((FrameworkBatch) batches.elementAt(i));
      // The lists are emptied only after both loops. If a release throws, the lists keep their
      // entries.
      orders.removeAllElements();
      batches.removeAllElements();
    }
  }

  private static final class ThreadState
  {
    CommitPoint commitPoint = new CommitPoint();
    BoundObjectList boundObjects = new BoundObjectList();
    String currentCassetteName = null;
  }

  /**
   * Holds one ThreadState per thread, created on first access. It works for any thread, not only
   * PaymentServerThread instances, which is how servlet threads get their own unit of work.
   */
  private static final ThreadLocal threadState = new ThreadLocal() {
    protected Object initialValue() {
      return new ThreadState();
    }
  };

  public PaymentServerThread(ThreadGroup group, String threadName)
  {
    super(group, threadName);
  }

  private static ThreadState state()
  {
    return (ThreadState) threadState.get();
  }

  /**
   * The calling thread's unit of work.
   */
  public static CommitPoint getCommitPoint()
  {
    return state().commitPoint;
  }

  /**
   * The orders and batches the calling thread holds.
   */
  public static BoundObjectList getBoundObjectList()
  {
    return state().boundObjects;
  }

  /**
   * Hands back to the caches every order and batch the calling thread has taken.
   */
  public static void releaseResources()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PaymentServerThread.releaseResources");
    // Releases only the calling thread's objects; other threads' lists are untouched.
    state().boundObjects.releaseAll();
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PaymentServerThread.releaseResources");
  }

  public static void setCurrentCassetteName(String cassetteName)
  {
    // Changes only the calling thread's state.
    state().currentCassetteName = cassetteName;
  }
}
