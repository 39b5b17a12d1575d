package com.ibm.etill.framework.io;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;

/**
* This class implements a client stream socket that has a "virtual socket
* number" as well as an "is the real socket up?" state associated with it.
* The connection can be lost even if the actual read and write exceptions
* are not properly indicated.  When a method is called on this class that fails
* due to a socket breakage condition, the yourSocketIsDown method should be
* called.  This will set an internal variable notifying this class that 
* whatever connection it holds is down.  
* Reads that give a virtual socket number other than the current one
* throw an IOException from this class (regardless of whether or not the
* internal connection has been reopened).  reconnectIfKnownDown() connects
* again when the socket is known to be down.
*/
public class ReconnectableClientSocket implements SocketDownInterface {
    private static final String COPYRIGHT =
       " Licensed Materials - Property of Example Vendor "  +
       "(c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved. " +
       "  US Government Users Restricted Rights - Use, duplication or " +
       " disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   /**
    * Use this as the bytesread value if the byte cannot be read, but it
    * is not because the connection died.
    */
   public final static int READBYTE_NO_DATA = -2;

    /**
     * Replaced on each reconnect; null until the first connect attempt.
     */
    private TypicalClientSocket tsocket;
    private TcpipHost targetHost;
    private TcpipHost socksHost;

    // Socket options to be applied on reconnect
    private int timeout = -1;
    private boolean tcpNoDelay = false;
    private boolean linger = false;
    private int lingerValue = 0;

    /**
     * 0 or less turns the failed-connect shortcut off.
     */
    private int shortcutConnectionPeriodInMilliseconds = 0;
    private long lastConnectFailureTimestamp = 0;

    // Start with an "odd" virtual socket number, so the socket is considered
    // down until it is connected.
    private int virtualSocketNumber = 1;


    public ReconnectableClientSocket(TcpipHost targetHost,
                                     int shortcutConnectionPeriodInMS) {
        this.targetHost = targetHost;
        this.socksHost = null;
        this.shortcutConnectionPeriodInMilliseconds =
           shortcutConnectionPeriodInMS;
    }


    public ReconnectableClientSocket(TcpipHost targetHost,
                                     TcpipHost socksHost,
                                     int shortcutConnectionPeriodInMS) {
        this.targetHost = targetHost;
        this.socksHost = socksHost;
        this.shortcutConnectionPeriodInMilliseconds =
           shortcutConnectionPeriodInMS;
    }



    /**
     * Returns the current virtual socket number.  If the virtual socket is
     * down, this method will return an odd number, otherwise returns an 
     * even number.  The number is not really intended to be looked at but 
     * to be used with the other methods in this class.
     */
    synchronized public int getVirtualSocketNumber() {
        return virtualSocketNumber;
    }



    /**
     * This method can be called when a socket breakage is detected.  In fact,
     * it MUST be called when socket breakage is detected or this reconnecting
     * socket may not reconnect when it is supposed to.
     * If this socket object knows it is not up, this method does nothing.
     */
    synchronized public void yourSocketIsDown() {
        // Guarding on isUp keeps the parity rule: repeated down reports leave an odd number odd
        // instead of flipping it back to "up".
        if (isUp()) {
            // Make the virtual socket number an odd number
            virtualSocketNumber++;
        }
    }



    // Use this instead of in line code anytime you think you might be
    // switching from not-up to up.  It sets the virtual socket number to
    // an even number ONLY if the virtual socket number used to be odd.
    // If we already thought we were up, this will do nothing.
    synchronized private void notifySocketIsUp() {
        if (!isUp()) {
            // Make the virtual socket number an even number
            virtualSocketNumber++;
        }
    }



    /**
    * Determines whether or not the socket thinks it is up.  This should
    * only be used for informative purposes as this is another operation that
    * can be called while something else is executing that would update the
    * socket's status (assuming multiple threads are acting on the same
    * object).  If possible, just use the virtual socket number to determine
    * how to behave in different situations.
    */
    synchronized public boolean isUp() {
        // If the virtual socket number is even, the connection is currently
        // considered up.  If the socket breaks, the virtual socket
        // number gets incremented.
        return (virtualSocketNumber & 1) == 0;
    }


    /**
     * If this socket object is definitely down, then just call reconnect().
     * @return      Whether or not a connect was tried.
     */
    synchronized public boolean reconnectIfKnownDown() throws IOException {
        // Under the object lock, so two threads cannot both see "down" and open two sockets.
        if (!isUp()) {
            reconnect();
            return true;
        }
        return false;
    }



    /**
     * This method will call close and reconnect this socket to the host.
     * If a reconnect fails, the socket stays down and a ConnectException
     * is thrown.
     * If the shortcutConnectionPeriodInMilliseconds member variable is
     * greater than 0 and the last connect attempt failed less than that
     * many milliseconds ago, the connect isn't tried and
     * a ConnectException is thrown.
     *
     * @exception ConnectException    Broken Connection
     */
    synchronized private void reconnect() throws ConnectException {
        // If the last connection attempt failed at almost the same time as
        // this one, don't attempt to connect again.  Doing so could cause
        // some serious delays.
        if (shortcutConnectionPeriodInMilliseconds > 0 &&
             lastConnectFailureTimestamp +
                  shortcutConnectionPeriodInMilliseconds >
             System.currentTimeMillis())
        {
            // Throws without touching tsocket, so an existing socket object and the odd virtual
            // socket number both stay as they were; callers see a failure until the period has
            // passed since the last failed attempt.
            throw new ConnectException("Could not connect to " +
                                       targetHost.getHostname() + ":" +
                                       targetHost.getPort() +
                                       ".  ** Shortcutted connection based" +
                                       " on recently failed connection **");
        }

        // Closing first bumps the virtual socket number to odd if it was even, so any reader
        // holding the old even number is rejected even if the reconnect succeeds.
        close();
        
        try {
            if (socksHost != null) {
                tsocket = new TypicalClientSocket(targetHost, socksHost);
            } else {
                tsocket = new TypicalClientSocket(targetHost);
            }
            // Registers this object so the inner socket can report breakage through
            // yourSocketIsDown, which keeps the odd/even state in step with the real connection.
            tsocket.notifyIfSocketIsDown(this);
            // -1 means setSoTimeout was never called, so the platform default timeout is kept.
            if (timeout != -1) {
                tsocket.setSoTimeout(timeout);
            }
            tsocket.setTcpNoDelay(tcpNoDelay);
            // Linger is only pushed when enabled; a fresh socket already has it off, so nothing is
            // lost by skipping it.
            if (linger) {
                tsocket.setSoLinger(linger, lingerValue);
            }
        } catch (IOException e) {
            // Discards a half-built socket, for example one whose option call failed after
            // connecting, so the number stays odd and tsocket is not left looking usable.
            close();
            // The timestamp is only recorded when shortcutting is enabled; with a period of 0
            // every call retries at once.
            if (shortcutConnectionPeriodInMilliseconds > 0) {
                lastConnectFailureTimestamp = System.currentTimeMillis();
            }
            throw new ConnectException(e.toString());
        }

        // Only reached on success; moves an odd number to the next even one, e.g. 1 to 2 on the
        // first connect, or 3 to 4 after one drop.
        notifySocketIsUp();
    }



    /** 
     * Returns the number of bytes that can be read without blocking.
     * The virtual socket number must match, or this method will throw
     * an IOException.
     */
    synchronized public int available(int expectingToReadFromVirtualSocketNumber)
      throws IOException
    {
        // If we vanished, the server might have sent more messages than
        // we were expecting and those may not be their messages that we
        // expected.
        if (expectingToReadFromVirtualSocketNumber != virtualSocketNumber) {
            // An old number means the stream now belongs to a newer connection, and bytes on it
            // may be replies meant for someone else.
            throw new IOException("available() failed with mismatching" +
                                  " virtual socket numbers.");
        }

        // Throws IOException instead of NullPointerException when no connect has ever succeeded.
        return getSocket().available();
    }



    /**
     * Reads one byte.
     * This method behaves as InputStream's read() method except
     * that the virtual socket number must match, or this method will throw
     * an IOException.
     */
    synchronized public int readByte(int expectingToReadFromVirtualSocketNumber)
      throws IOException
    {
        // If we vanished, the server might have sent more messages than
        // we were expecting and those may not be their messages that we
        // expected.
        if (expectingToReadFromVirtualSocketNumber != virtualSocketNumber) {
            throw new IOException("Unable to read from virtual" +
                                  " socket number given.  The connection" +
                                  " no longer exists.");
        }

        // Parity is not checked here, only equality, so a caller holding the current odd number
        // still reaches the socket.
        return getSocket().readByte();
    }



    /**
     * Reads into an array of bytes.
     * This method behaves exactly as InputStream's read() method except
     * that the virtual socket number must match, or this method will throw
     * an IOException.
     */
    synchronized public int read(int expectingToReadFromVirtualSocketNumber,
                                 byte[] ba, int offset, int maxLengthToRead)
      throws IOException
    {
        // If we vanished, the server might have sent more messages than we
        // were expecting and those may not be their messages that we 
        // expected.
        if (expectingToReadFromVirtualSocketNumber != virtualSocketNumber) {
            throw new IOException("Unable to read from virtual" +
                                  " socket number given.  The connection" +
                                  " no longer exists.");
        }

        return getSocket().read(ba, offset, maxLengthToRead);
    }




    /**
     * This method throws an IOException if this socket has not been
     * connected yet or if the write fails.
     * Call the yourSocketIsDown method if it is known that the socket
     * is down.
     */
    synchronized public void write(byte[] bytes) throws IOException {
        // Writes carry no virtual socket number, so they go to whatever connection is current.
        getSocket().write(bytes);
    }


    synchronized public void write(byte thebyte) throws IOException {
        getSocket().write(thebyte);
    }



    /**
     * Flushes the output stream and forces any buffered output bytes
     * to be written out.
     *
     * @exception IOException  An IO error
     */
    synchronized public void flush() throws IOException {
        getSocket().flush();
    }



    /**
     * The virtual socket number will change when this method is called.  
     * This method will do nothing if this object's socket instance is null.
     * This method can be safely called on a socket that is thought to be down.
     */
    synchronized public void close() {
        // Does nothing before the first connect; tsocket is kept after closing, so later calls
        // reach a closed socket rather than null.
        if (tsocket != null) {
            tsocket.close();
            yourSocketIsDown();
        }
    }



    /**
    * Sets the SO_TIMEOUT (socket timeout) option of this socket.  The value
    * is remembered and applied again whenever the socket reconnects.
    *
    * @param    milliseconds  The number of milliseconds that the timer is set
    *                         for which is used if a socket read blocks.
    */
    synchronized public void setSoTimeout(int milliseconds) {
        // Even if things are currently down, set it so it can be applied
        // if we connect again.
        timeout = milliseconds;
        // If we're not currently trying to connect, apply the settings
        if (isUp() && timeout >= 0) {
            // Only applied while up and for non-negative values; otherwise it is stored and
            // applied by reconnect.
            try {
                if (tsocket != null) {
                    tsocket.setSoTimeout(timeout);
                }
            } catch (SocketException e) {
                // just do nothing - cannot control what is dead
            }
        }
    }




    /**
    * Enables/disables Nagles Algorithm on the underlying socket.
    *
    * @param       on       true means data will be sent immediately.
    */
    synchronized public void setTcpNoDelay(boolean on) {
        // Even if things are currently down, set it so it can be applied
        // if we connect again.
        tcpNoDelay = on;

        // Try it to see if it works
        try {
            // Applied even when down; a closed socket's failure is swallowed since the value is
            // reapplied on reconnect.
            if (tsocket != null) {
                tsocket.setTcpNoDelay(on);
            }
        } catch (SocketException e) {
            // just do nothing - cannot control what is dead
        }
    }




    /**
    * Turns on and off lingering:
    *
    * Enable/disable SO_LINGER with the specified linger time
    *     in seconds. The maximum timeout value is platform
    *     specific.  The setting only effects the socket
    *     close.
    *
    * @param       lingervalue  Whether to linger
    * @param       val          How long to linger for.
    */
    public void setSoLinger(boolean lingervalue, int val)
      throws SocketException
    {
        // Even if things are currently down, set it so it can be applied
        // if we connect again.
        linger = lingervalue;
        // Stored before applying so a failed apply still takes effect on the next reconnect.
        lingerValue = val;

        try {
            // This method is not synchronized, unlike the other setters, so it can run during a
            // reconnect.
            if (tsocket != null) {
                tsocket.setSoLinger(lingervalue, val);
            }
        } catch (SocketException e) {
            // just do nothing - cannot control what is dead
        }
    }




    /**
     * See ClientSocket for method details.
     */
    public InetAddress getInetAddress() {
        // Unlike the getters that use getSocket, these throw NullPointerException before the first
        // connect.
        return tsocket.getInetAddress();
    }



    /**
     * See ClientSocket for method details.
     */
    public InetAddress getLocalAddress() {
        return tsocket.getLocalAddress();
    }



    /**
     * See ClientSocket for method details.
     */
    public int getLocalPort() {
        return tsocket.getLocalPort();
    }




    /**
     * See ClientSocket for method details.
     */
    public int getPort() {
        return tsocket.getPort();
    }




    /**
     * See ClientSocket for method details.  Return value is undefined on
     * an exception.
     */
    public boolean getTcpNoDelay() throws IOException {
        // Reads the live socket, not the stored tcpNoDelay field, so it can differ after a failed
        // apply.
        return getSocket().getTcpNoDelay();
    }



    /**
     * See ClientSocket for method details.
     */
    synchronized public int getSoTimeout() throws IOException {
        return getSocket().getSoTimeout();
    }




    /**
     * See ClientSocket for method details.  Return value is undefined on
     * an exception.
     */
    public int getSoLinger() throws IOException {
        return getSocket().getSoLinger();
    }



    /**
     * See ClientSocket for method details.
     */
    public String toString() {
        // Not synchronized, so the value may reflect a socket being replaced by another thread.
        if (tsocket == null) {
            return "socket not connected";
        }

        return tsocket.toString();
    }



    /**
     * Gets the internal socket.  Throws an IOException if
     * there is no socket internally yet.
     */
    private TypicalClientSocket getSocket() throws IOException {
        if (tsocket == null) {
            throw new IOException("Socket not connected yet.");
        }

        return tsocket;
    }


}
