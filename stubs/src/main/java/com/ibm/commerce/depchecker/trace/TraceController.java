// Stand-in for the dependency checker's trace controller (com.ibm.commerce.depchecker.trace.TraceController):
// run on its own thread, it hands the lines that Tracers post to the registered listeners;
// terminateTracing() delivers what is left and closes the listeners.
package com.ibm.commerce.depchecker.trace;

import java.util.Vector;

public class TraceController implements Runnable {
    private final Vector listeners = new Vector();
    private final Vector queue = new Vector();
    private boolean terminated = false;

    public synchronized void registerListener(FileTracer listener) {
        listeners.add(listener);
    }

    synchronized void post(String message) {
        if (terminated) return;
        queue.add(message);
        notifyAll();
    }

    public synchronized void terminateTracing() {
        deliver();
        for (int i = 0; i < listeners.size(); i++) ((FileTracer) listeners.get(i)).close();
        terminated = true;
        notifyAll();
    }

    public synchronized void run() {
        while (!terminated) {
            deliver();
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliver() {
        while (!queue.isEmpty()) {
            String message = (String) queue.remove(0);
            for (int i = 0; i < listeners.size(); i++) ((FileTracer) listeners.get(i)).write(message);
        }
    }
}
