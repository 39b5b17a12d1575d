/*
 * Coordinates readers and writers through one FIFO queue of waiting threads, with condition
 * recording whether each waiter is a writer. A reader starts only while no writer is active and
 * none heads the queue, so a queued writer holds back later readers. Wakeups always go to the
 * queue head.
 */
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;
import java.util.Vector;

public class ReaderWriterMonitor
{
    private boolean writerInProgress = false;
    private Vector waitingThreads = new Vector();
    private Hashtable condition = new Hashtable();
    private int readercount = 0;
    private String name = null;

    public ReaderWriterMonitor(String name)
    {
        this.name = name;
    }

    private void conditionWait(boolean waitingWriter)
    {
        Thread me = Thread.currentThread();

        condition.put(me, new Boolean(waitingWriter));
        waitingThreads.addElement(me);

        // Loops until conditionSignal removes this thread from the queue, because notifyAll wakes
        // every waiter; interrupts are ignored.
        while(waitingThreads.contains(me))
        {
            try
            {
                if(Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Thread '" + me.getName() + "' suspended in conditionWait for " + name);
                wait();
                if(Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Thread '" + me.getName() + "' resumed in conditionWait for " + name);
            }
            catch (InterruptedException ie)
            {
                // Do nothing.
            }
        }
    }

    private void conditionSignal()
    {
        if(waitingThreads.size() > 0)
        {
            Thread next = (Thread)waitingThreads.elementAt(0);
            waitingThreads.removeElementAt(0);
            // A woken reader is counted here, before it reacquires the monitor.
            if(! ((Boolean)condition.remove(next)).booleanValue())
                readercount++;
            notifyAll();
        }
    }

    private boolean writerWaiting()
    {
        boolean result = false;

        if(condition.size() > 0)
        {
            Thread t = (Thread)waitingThreads.elementAt(0);
            result = ((Boolean)condition.get(t)).booleanValue();
        }

        return(result);
    }

    public synchronized void startread()
    {
        if(writerInProgress || writerWaiting())
            conditionWait(false);
        else
            readercount++;

        // Lets queued readers wake each other in turn. For example, with R1, R2 and then W queued,
        // R1 wakes R2, and R2 stops because W is next.
        if(! writerWaiting())
            conditionSignal();
    }

    public synchronized void endread()
    {
        readercount--;

        if(readercount == 0 && writerWaiting())
        {
            writerInProgress = true;
            conditionSignal();
        }
    }

    public synchronized void startwrite()
    {
        if(readercount > 0 || writerInProgress)
            conditionWait(true);

        writerInProgress = true;
    }

    public synchronized void endwrite()
    {
        // Keeps writerInProgress true when a writer heads the queue, handing over to it directly;
        // otherwise clears the flag and wakes the head reader.
        if((condition.size() == 0) || (! writerWaiting()))
            writerInProgress = false;
        conditionSignal();
    }

    public String getName()
    {
        return(name);
    }
}
