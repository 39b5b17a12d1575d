package com.ibm.etill.io;

import com.ibm.etill.log.Trace;

import java.io.IOException;
import java.net.Socket;

public abstract class SyncSocketComPoint
                extends SocketComPoint {
    /**
     * Counts the connections that may still be opened; getSocket decrements it and
     * releaseConnection increments it.
     */
    protected int availableConnections;
    protected int timeout;

    private static String Copyright() {
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }
    
    /**
     * Constructs an SyncSocketComPoint with a timeout and a listen
     * count.
     * @param host The name of the host to connect to.
     * @param port The port to connect to.
     * @param availableConnections The number of connections
     * that are allowed at any time.
     * @param timeout The socket timeout setting.
     */
    public SyncSocketComPoint(String host, int port,
            int availableConnections, int timeout) {
        super(host, port);
        this.availableConnections = availableConnections;
        this.timeout = timeout;
    }

    /**
     * Support the exception exit trace calls
     * @return a String representing this instance of the object
     */
    public String toString() {
        return "SyncSocketComPoint Attributes:\n" +
               "     Host: " + this.getHost() + " Port: " + this.getPort() +
               "\n     Socket Timeout Settings: " + timeout +
               "\n     Remaining connections available: " + availableConnections;
    }

    /**
     * Updates to structure to indicate that a connection has been
     * released (either successfully or unsuccessfully).
     */
    public synchronized void releaseConnection() {
    // Each release must pair with exactly one successful getSocket, or the count drifts above or
    // below the limit.
    availableConnections++;
    // notify wakes a single waiter, which is enough because one release frees exactly one slot.
    notify();
        if (Trace.tracing()) {
            Trace.trace("SyncSocketComPoint.releaseConnection(): completed.\n" +
                                this.toString());
        }
    }

    /**
     * Obtain a connection if the available connection
     * count is positive. Wait otherwise.
     */
    protected synchronized Socket getSocket()
              throws java.io.IOException {

        // Checked in a loop so a waiter that wakes and finds the count already taken goes back to
        // waiting. Interrupts are swallowed, so this cannot be broken out of by interrupting the
        // thread.
        while (availableConnections <= 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    
        // we have a live one.
        Socket newSocket = new Socket(this.getHost(), this.getPort());
        // Decremented only after the Socket constructor succeeds, so a failed connect uses up no
        // slot. The connect itself runs while holding the monitor, which blocks releases until it
        // finishes.
        availableConnections--;
        return newSocket;
    }


}
