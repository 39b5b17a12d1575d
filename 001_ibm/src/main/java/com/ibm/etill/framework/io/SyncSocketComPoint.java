package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.net.Socket;

/**
 * <code>SyncSocketComPoint</code> is an abstract extension of
 * <code>SocketComPoint</code>.  It extends
 * <code>SocketComPoint</code> and implements that base classes inheriting
 * <code>ComPoint</code> interface in order to permit implementation of any
 * synchronized socket connections.
 *
 * @see    SocketComPoint
 * @see    ComPoint
 */
public abstract class SyncSocketComPoint extends SocketComPoint
{
   private static String Copyright()
   { 
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.Copyright"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SyncSocketComPoint.Copyright"); }
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc."; 
   }

   /**
    * Counts sockets still allowed; getSocket decrements it and releaseConnection increments it,
    * with waiting threads blocked at zero or below.
    */
   protected int availableConnections = 0;
   /**
    * Stored and reported but not applied to the sockets opened here.
    */
   protected int timeout = 0;

   /**
    * <code>SyncSocketComPoint</code> constructor
    */
   public SyncSocketComPoint(
                             String host,
                             int portNumber,
                             int maxConnections,
                             int timeOut)
   {
      super(host,portNumber);
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.SyncSocketComPoint"); }
      // A value of 0 or less makes getSocket wait until releaseConnection is called.
      availableConnections = maxConnections;
      timeout = timeOut;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SyncSocketComPoint.SyncSocketComPoint"); }
   }

   /**
    * Returns a description of the host, port, timeout and remaining
    * connections of this <code>SyncSocketComPoint</code>.
    */
   public String toString()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.toString"); }
      String s =
         "SyncSocketComPoint Attributes:\n" + 
         "     Host: " + getHost() + " Port: " + getPort() + "\n" +
         "     Socket Timeout Settings: " + timeout + "\n" + 
         "     Remaining connections available: " +
         availableConnections;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SyncSocketComPoint.toString"); }
      return s;
   }

   /**
    * Sets the socket timeout value.
    * 
    * @param    timeOut  timeout value
    */
   public void setTimeout(int timeOut) 
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.setTimeout"); }
      timeout = timeOut;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SyncSocketComPoint.setTimeout"); }
   }
   
   /**
    * Gets the socket timeout value.
    * 
    * @return   timeout value
    */
   public int getTimeout() 
   { 
      return timeout; 
   }

   /**
    * Increments the remaining available connection count and wakes up
    * one thread waiting for a connection.
    */
   public synchronized void releaseConnection()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.releaseConnection"); }
      // No upper bound: extra releases raise the count above the initial maximum.
      availableConnections++;
      // Wakes a single waiter, matching the single slot just freed.
      notify();
      
      if (Trace.isAnyoneTracing())
      {
          Trace.traceDebug("MPF",
                           "SyncSocketComPoint.releaseConnection(): completed." + 
                           toString());
      }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SyncSocketComPoint.releaseConnection"); }
   }
 
   /**
    * Waits until a connection is available, then opens a new
    * <code>Socket</code> to the host and port of this object.
    * 
    * @return  <code>Socket</code> object.
    */ 
   protected synchronized Socket getSocket() throws IOException
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SyncSocketComPoint.getSocket"); }
       Socket result;
       
       // Wait until a connection is free.
       while (availableConnections <= 0)
       {
           try 
           {
               wait();
           } 
           catch(InterruptedException e)
           {
           }
       }
       
       // Return the socket.
       result = new Socket(getHost(), getPort());
       availableConnections--;
       
       // TCP connection established!
       if (Trace.isAnyoneTracing())
       {
           Trace.traceTcpConnectionEstablished(
                                               "MPF",
                                               result.getLocalAddress(), // local address connected to
                                               result.getLocalPort(), // local port connected to
                                               result.getInetAddress(), // remote address / client
                                               result.getPort(), // remote port client initiate connection
                                               11); 
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","SyncSocketComPoint.getSocket"); }
       
       return result;
   }
}
