package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.platform.PlatformCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/** 
 * <code>ServerSocketComPoint</code> is an implementation of the
 * <code>ComPoint</code> interface.  It represents the logical, nonphysical
 * connection endpoint that can be used to communicate using TCP/IP sockets.
 * This <code>ComPoint</code> represents the server side of a connection.
 * <code>ServerSocketComPoint</code> is used by a Supervisor class to obtain
 * Agents which mirror the connection to the client.  This is an abstract class
 * which is specialized by subclasses of <code>ServerSocketComPoint</code> such
 * as <code>DuplexServerSocketComPoint</code>,
 * <code>MultiplexServerSocketComPoint</code>, and 
 * <code>RequestReplyServerSocketComPoint</code>.
 *
 * @see  DuplexServerSocketComPoint
 * @see  MultiplexServerSocketComPoint
 * @see  RequestReplyServerSocketComPoint
 */

public abstract class ServerSocketComPoint implements ComPoint
{
   private static String Copyright()
   { 
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc."; 
   }

   /**
    * Seconds; accept multiplies by 1000 before setting the socket timeout.
    */
   static final int DEFAULTTIMEOUT = 30; /** in seconds **/ 
   
   private int timeout;
   private ServerSocket serverSocket = null;
   private int serverPort = 0;
   private String className = null;
   /**
    * Only stored and returned here; its meaning is left to callers.
    */
   private int cpLock = 1;
   /**
    * Starts closed; open sets 1 and close sets 2, and accept uses it to tell a deliberate close
    * from a real error.
    */
   private int cpStatus = 2;  // 1 = open, 2 = closed

   /**
    * <code>ServerSocketComPoint</code> constructor
    */
   public ServerSocketComPoint(
                               int port)
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.ServerSocketComPoint"); }
      serverPort = port;
      timeout = DEFAULTTIMEOUT;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","ServerSocketComPoint.ServerSocketComPoint"); }
   }
   
   /**
    * <code>ServerSocketComPoint</code> constructor
    */
   public ServerSocketComPoint(
                               int port,
                               int timeOut)
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.ServerSocketComPoint"); }
      serverPort = port;
      timeout = timeOut;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","ServerSocketComPoint.ServerSocketComPoint"); }
   }
   
   /**
    * Returns the <code>int</code> that reresents the timeout value for this
    * <code>ServerSocketComPoint</code>.  The timeout value is in seconds.
    */
   public int getTimeOut()
   {
      return timeout;
   }

   public String getClassName()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.getClassName"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","ServerSocketComPoint.getClassName"); }
      return className;
   }

   public void setClassName(String name)
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.setClassName"); }
      className = name;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","ServerSocketComPoint.setClassName"); }
   }

   /**
    * Starts a <code>ServerSocket</code> to accept client connections on the
    * intialized port.
    *
    * @see        java.net.ServerSocket
    */ 
   public void open() throws IOException
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.open"); }
       // A second call replaces serverSocket without closing the earlier one; port 0 lets the
       // system choose a port, which toString then shows.
       serverSocket = new ServerSocket(serverPort);
       cpStatus = 1;
       if (Trace.isAnyoneTracing())
       {
           Trace.traceDebug("MPF",
                            className + " opened on port: " + serverPort);
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","ServerSocketComPoint.open"); }
   }

   /**
    * Returns a <code>String</code> object that represents a the
    * <code>ServerSocketComPoint</code> as a string value: the class name
    * and the local port of the server socket.
    */
   public String toString()
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.toString"); }
       String s = null;

       if (serverSocket != null)
       {
           s = className + ": server "+ "socket port address: " +
             serverSocket.getLocalPort();
       }
       else
       {
           s = className + ": ServerSocket is null";
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","ServerSocketComPoint.toString"); }
       return s;
   }

   /**
    * Returns the port used by the <code>ServerSocket</code> of this
    * <code>ServerSocketComPoint</code>.
    *
    * @see        java.net.ServerSocket
    */
   public int getPort()
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.getPort"); }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","ServerSocketComPoint.getPort"); }
       return serverPort;
   }

   /**
    * Returns the <code>ServerSocket</code> of this <code>ServerSocketComPoint</code>.
    *
    * @see        java.net.ServerSocket
    */
   public ServerSocket getServerSocket()
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.getServerSocket"); }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","ServerSocketComPoint.getServerSocket"); }
       return serverSocket;
   }

   /**
    * Forces this <code>ServerSocketComPoint</code> to listen for and accept a
    * connection from a client requesting resources.
    *
    * @return     a <code>Socket</code>, the connection to the client.
    *
    * @exception  IOException  the <code>ServerSocket</code> is null or the
    *                          this <code>ServerSocketComPoint</code> is closed.
    *
    * @see        java.net.ServerSocket
    */  
   public Socket accept() throws IOException 
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.accept"); }
       Socket socket = null;
       
       try
       {
           // Obtain the serverSocket of this ServerSocketComPoint.
           ServerSocket ss = getServerSocket();
           
           if (ss == null)
           {
               // Null pointer exception protected by IOException.
               throw new IOException(getClassName() + "[Null ServerSocket]");
           }
           
           // The accept call is bracketed by the platform's myP and myV on this object; myV is
           // called even if accept throws.
           PlatformCode.getMyPlatform().myP(this);
           try
           {
               socket = ss.accept();
           }
           finally
           {
               PlatformCode.getMyPlatform().myV(this);
           }
           
           // TCP connection established!
           if (Trace.isAnyoneTracing())
           {
               Trace.traceTcpConnectionEstablished(
                                                   "MPF",
                                                   socket.getLocalAddress(), // local address connected to
                                                   socket.getLocalPort(), // local port connected to
                                                   socket.getInetAddress(), // remote address / client
                                                   socket.getPort(), // remote port client initiate connection
                                                   10); 
           }
           
           // Set the timeout of the socket to be used equal to that of
           // the ServerSocketComPoint.  Convert seconds to milliseconds
           // as that is what the socket uses.
           socket.setSoTimeout(timeout*1000);
           
           if (Trace.isAnyoneTracing())
           {
               Trace.traceDebug("MPF",
                                getClassName() + " has established " +
                                "new a socket connection." + toString());
           }
       }
       // Catch any IOExceptions:
       //   In any case throw an IOException
       catch (IOException e)
       {
           // Skips the error log when close set status 2, since accept failing on a closed socket
           // is expected during shutdown.
           if (getServerSocket() != null && cpStatus != 2)
           {
               Vector inserts = new Vector();
               getServerSocket().getInetAddress();
               // Logs the local host name and the listening port as the message inserts.
               inserts.addElement(InetAddress.getLocalHost().toString());
               inserts.addElement(Integer.toString(getServerSocket().getLocalPort()));                 
               ErrorLog.log("PMFramework","0617",inserts);

           }
           // A ServerSocket may have called accept upon this
           // ServerSocketComPoint, and this ComPoint has been closed.
           // re-throw the IOException.
           throw e;
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","ServerSocketComPoint.accept"); }
       return socket;
   }

   /**
    * Closes the <code>ServerSocket</code>.
    *
    * @see        java.net.ServerSocket
    */
   public void close() throws IOException
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","ServerSocketComPoint.close"); }
      cpStatus = 2;
      // Throws NullPointerException if open was never called, but status is already set to closed
      // first.
      serverSocket.close();
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","ServerSocketComPoint.close"); }
   }

   public void setLock(int aLock)
   {
      cpLock = aLock;
   }

   public int  getLock()
   {
      return cpLock;
   }

   public int  getStatus()
   {
      return cpStatus;
   }
}
