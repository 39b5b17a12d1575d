package com.ibm.etill.io;

import com.ibm.etill.ETill;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.platform.PlatformCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * This is the server socket com point which returns instances of
 * ETillConnection.
 */
public abstract class ServerSocketComPoint implements ComPoint {
    /**
     * Applied to every accepted socket as its read timeout, in milliseconds, so a read on an idle
     * connection fails after 5 seconds instead of blocking forever.
     */
    static final int DEFAULTTIMEOUT = 5000; // milliseconds

    private ServerSocket serverSocket; // this instance of the ServerSocket that
                                       // this instance of the ServerSocketComPoint
                                       // is managing.
    
    private int serverPort;     // port on which we are listening
    /**
     * Only used as a label in trace and exception text, and null until setClassName is called.
     */
    private String className;   // the name of the class which instantiated
                                //   this instance of ServerSocketComPoint

    // ComPoint Lock Status
    private int cpLock = 1;

    // ComPoint Status (1 = open, 2 = not open)
    private int cpStatus = 2;

    private static String Copyright() {
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }

    /**
     * @param port  the serverPort to listen to
     * Construct without setting the socket
     */
    public ServerSocketComPoint(int port)
    {
        this.serverPort = port;
    }

    /**
     * getTimeOut
     * @return the timeout to use when waiting for data on an established
     * connection.
     */
    public int getTimeOut() {
        return DEFAULTTIMEOUT;
    }

    /**
     * getClassName
     * @return the name of the factory class which instantiated
     * this instance of ServerSocketComPoint
     */
    public String getClassName() {
        return className;
    }

    /**
     * setClassName
     * @param className the name of the factory class which instantiated
     * this instance of ServerSocketComPoint
     */
    public void setClassName (String className) {
        this.className = className;
    }


    /**
     * Opens (or creates) the server socket and assigns it to the serverSocket
     * member.
     *
     * @exception  java.io.IOException Problem opening the socket.
     */
    public void open() throws IOException
    {
        // Binding happens here, not in the constructor, so a busy port is reported by open() as an
        // IOException, and cpStatus stays 2 until the bind succeeds.
        serverSocket = new ServerSocket(serverPort);
	if (Trace.tracing()) {
	    Trace.trace(className + " opened on port: " + this.serverPort);
	}
        // Must follow the bind: ignoreException treats IOExceptions as expected while the status
        // is still 2.
        cpStatus = 1;
        
    }

    /**
     * Support the exception exit trace calls
     * @return a String representing this instance of the object
     */
    public String toString()
    {
        String returnString = null;
        if (serverSocket != null)
        {
            returnString = className + ": server socket port address: " +
                                        serverSocket.getLocalPort();
        }
        else
        {
            returnString = className + ": ServerSocket is null";
        }
        return returnString;
    }
    

    /**
     * Gets the serverPort.
     * @return Int value of the serverPort.
     */
    public int getPort()
    {
        return serverPort;
    }

    /**
     * Gets the serverSocket
     * @return Socket that is managed by this instance.
     */
    public ServerSocket getServerSocket()
    {
        return serverSocket;
    }

    /**
     * accept on this ComPoints associated ServerSocket and return the resulting
     * Socket
     * @return the Socket that is established.
     *
     * @exception java.io.IOException Problem establishing the socket. Handled
     *          by the caller, ie: don't respond with error.
     */
    public Socket accept() throws IOException{
        Socket returnSocket = null;
        try {
            ServerSocket myServerSocket = getServerSocket();
            if (myServerSocket == null) {
                throw new IOException(getClassName() +
                                      "[Null ServerSocket]");
            }

            // P
            PlatformCode.getMyPlatform().myP(this);

            // Blocks until a client connects. If close() runs meanwhile, this throws, and the
            // catch below sees a null socket or status 2 and skips the error log.
            returnSocket = myServerSocket.accept();

            // V
            PlatformCode.getMyPlatform().myV(this);

            // Set after accept so that only reads on the new connection time out; accept itself
            // waits with no limit.
            returnSocket.setSoTimeout(DEFAULTTIMEOUT);
            
            if (Trace.tracing()) {
                Trace.trace(getClassName()
                            + " has established new a socket connection.\n"
                            + this.toString());
            }
        } catch (IOException e) {
            // A null socket here means close() already ran, so the failure comes from shutdown and
            // is rethrown without being logged.
            if (getServerSocket() != null) { // Socket not closed by abort
                if (!ignoreException(e)) {
                    // Message 0617 gets two inserts, the local host address and the listening
                    // port, in that order.
                    Vector myInserts = new Vector();
                    // Get the IP address from the ServerSocket
                    InetAddress serverInetAddress =
                        getServerSocket().getInetAddress();
                    // The local host address is logged as the server address
                    myInserts.addElement(InetAddress.getLocalHost().toString());

                    // Get the port number on which we have the server socket
                    myInserts.addElement(
                        Integer.toString(getServerSocket().getLocalPort()));
                    ErrorLog.log(ETill.RB_ID,"0617", myInserts);
                }
            }
            // Always rethrown, logged or not, so the caller decides whether to reply.
            throw e;
        }
        return returnSocket;
    }

    /**
     * Close the ServerSocket.
     *
     * @exception java.io.IOException Problem closing the socket.
     */
    public void close() throws IOException
    {
        if (Trace.tracing()) {
	    // Calling close() before open(), or twice, fails here with a NullPointerException when
	    // tracing is on, or at the close call below when it is off.
	    Trace.trace("Closing ServerSocket " + serverSocket.toString());
        }
        // Status drops to 2 before the socket closes, so an accept that fails because of this
        // close is ignored rather than logged.
        cpStatus = 2;
        serverSocket.close();
        // Cleared so accept() and toString() can tell a closed com point from an open one.
        serverSocket = null;
    }

  
  /**
  * Set the lock state for this ServerSocket.
   */
  public void setLock(int lockState) {
    cpLock = lockState;
  }

  /**
  * get the lock state for this ServerSocket.
  */
  
  public int getLock() {
    return cpLock;
  }

  /**
  * Set the status state for this ServerSocket.
  */
  public void setStatus(int status) {
    cpStatus = status;
  }

  /**
  * get the status state for this ServerSocket.
  */
  
  public int getStatus() {
    return cpStatus;
  }
  
  
  /**
  * Determine if an exception should be ignored.
  * @return true if the exception is an IOException AND the CP is not open
  *         (status 2). Otherwise, false.
  */
  public boolean ignoreException(Exception e) {
    boolean ignore = false;
    // Only IOExceptions raised while the status is 2 are ignored; any other exception, or any
    // failure while open, is reported.
    if ((e instanceof IOException) && (cpStatus == 2)) {
      ignore = true;
    }
    return ignore;
  }
  
   /**
     * Establishes a connection with the host from which a request
     * has originated.
     * @exception java.io.IOException Problem establishing the connection.
     */
    public abstract ETillConnection establishConnection()
                                   throws IOException;

}
