package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

/**
 * <code>SocketComPoint</code> is an abstract implementation of the
 * <code>ComPoint</code> interface.  It represents the logical, non-physical
 * connection endpoint that partakes on the client side of a TCP/IP connection.
 * This class is specialized by subclasses such as
 * <code>SyncSocketComPoint</code>.
 *
 * @see    ComPoint
 * @see    SyncSocketComPoint
 */
public abstract class SocketComPoint implements ComPoint
{
   private static String Copyright()
   { 
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.Copyright"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.Copyright"); }
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc."; 
   }

   /**
    * Milliseconds, unlike the seconds used by ServerSocketComPoint.
    */
   static final int DEFAULTTIMEOUT = 5000;  /** in milliseconds **/
   private String className = null;
   private String host = null;
   private int port = 0;

   /**
    * <code>SocketComPoint</code> constructor
    */
   public SocketComPoint(
                         String hostName,
                         int aPort)
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.SocketComPoint"); }
      // Host and port are only stored; no connection is made here.
      host = hostName;
      port = aPort;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.SocketComPoint"); }
   }
   
   /**
    * Returns the <code>int</code> value of the timeout set for this a
    * <code>SocketComPoint</code>'s socket connection.
    *
    * @return a unit time value measuring the number of milliseconds until a
    *         socket read or write times out.
    */
   public int getTimeOut()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.getTimeOut"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.getTimeOut"); }
      // Always returns the constant; no setter exists, so every instance reports 5000.
      return DEFAULTTIMEOUT;
   }

   public String getClassName()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.getClassName"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.getClassName"); }
      return className;
   }

   public void setClassName(String name)
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.setClassName"); }
      className = name;
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.setClassName"); }
   }

   /**
    * Returns the <code>String</code> that represents the host to
    * which this <code>SocketComPoint</code> conects.
    *
    */
   public String getHost()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.getHost"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.getHost"); }
      return host;
   }

   /**
    * Returns the <code>int</code> that represents the port to which this
    * <code>SocketComPoint</code> connects.
    *
    */
   public int getPort()
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketComPoint.getPort"); }
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketComPoint.getPort"); }
      return port;
   }

   /** 
    * Returns a <code>String</code> that can be used to identify a
    * <code>SocketComPoint</code>.
    *
    */
   public String toString()
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SocketComPoint.toString"); }
       // className is null until setClassName is called, and then prints as "null".
       String s =  className + "[Host= " + host + " Port= " + port + "]";
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","SocketComPoint.toString"); }
       return s;
   }
}
