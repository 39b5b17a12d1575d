package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.ResourcePool;

import java.io.IOException;

/**
 * This class is any agent's gateway to remote TCP/IP socket connections.
 * Socket connections allow remote communication between agents running on
 * different systems.  This interface can be used for both agents running in a
 * multiplex mode and in a single execution mode.
 *
 * <br>When an agent wants to make a connection, it will call the public
 * static method called <code>getConnection</code>.  This will create
 * a connection specific to the requesting thread and return a connection that
 * can be used to read (receive) and write (send).  If the <code>PlatformManager
 * </code> is running in a MULTIPLEX mode, using multiple threads to execute
 * agents, no two threads will receive the same connection.  In a SINGLE mode
 * execution, one connection is returned to each agent.
 *
 * @see    TcpipHost
 */
public final class SocketConnections 
{
   /**
    * Copyright Method 
    */
   private static String Copyright()
   { 
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc."; 
   }

   // Declare the connection pool
   private static ResourcePool connectionPool =
      new ResourcePool("SocketConnectionPool");

   // The ComPoint used to establish new connections
   private static ComPoint comPoint = null;

   // Declare the maximum number of connections allowed.
   private static int maxConnections = 8;

   /**
    * Sets the <code>ComPoint</code> interface that dictates how the connection
    * will be established.  The <code>ComPoint</code> object encapsulates the
    * method used to establish connections.
    *
    * @param     cp    The <code>ComPoint</code> implementation that describes
    *                  how the connection will be established.
    *
    * @see   ComPoint
    */
   public static void setComPoint(ComPoint cp) throws IOException
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SocketConnections.setComPoint"); }
       if (cp == null)
       {
           throw new IOException("Null ComPoint.");
       }
       
       comPoint = cp;
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","SocketConnections.setComPoint"); }
   }

   /**
    * Sets the maximum number of <code>socket</code> connections allowed rather
    * than using the default. The default value is 8.
    *
    * @param     max   The maximum number of <code>socket</code> connections
    *                  allowed.
    */
   public static void setMaxSocketConnections(int max)
   {
      // Checked only in getConnection; lowering it does not close connections already in the pool.
      maxConnections = max;
   }

   /**
    * Initializes a <code>socket</code> connection for the current thread
    * and adds it to the pool, unless the pool already holds one.
    */
   public static void initializeConnection() 
      throws IOException
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SocketConnections.initializeConnection"); }
       // Keyed by thread name, so threads sharing a name share one pooled connection.
       String connectionName = "Socketfor" + Thread.currentThread().getName();
       
       // Checks before creating so each thread name gets at most one connection.
       if (!connectionPool.isResourceInPool(connectionName))
       {
           // Create a new connection and add it to the pool.
           ETillConnection connection  =
              comPoint.establishConnection();
           
           connectionPool.addFreeResource(connectionName, connection);
           if (Trace.isAnyoneTracing())
           {
               Trace.traceDebug("MPF","The socket connection " + connectionName +
                                " is established and added to the pool");
           }
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","SocketConnections.initializeConnection"); }
   }

   /**
    * Returns a <code>socket</code> connection for current thread from the pool
    * or allocates a connection internally.  If the connection on the thread is
    * closed, this method reallocates a connection to that thread.
    */
   public static ETillConnection getConnection() 
     throws IOException
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SocketConnections.getConnection"); }

       // Below the limit a new connection may be created; at or above it the thread takes an
       // existing pooled one.
       if (connectionPool.getSize() < maxConnections)
       {
          initializeConnection();
       }

       // Obtain a connection from the pool
       ETillConnection connection = 
          (ETillConnection)(connectionPool.obtainResource());
       String connectionName = 
          (String) connectionPool.getResourceKey();

       // Determine if the connection is still alive, and if not, create
       // a new one.
       
       FrameworkDataStream fds = (FrameworkDataStream)connection;
       
       // Assumes every pooled connection is a FrameworkDataStream; a null socket means closed, so
       // it is rebuilt under the same key.
       if (fds.getSocket() == null)
       {
           if (Trace.isAnyoneTracing())
           { Trace.traceDebug("MPF","SocketConnection.getConnection(): " +
                              "Connection '" +  connectionName + 
                              "' is closed: reallocating connection"); }
           
           connection  = comPoint.establishConnection();
           connectionPool.replaceResource(connectionName, connection);
       }

       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF",
                                 "SocketConnections.getConnection returning connection " +
                                 connectionName); }
       return connection;
   }

   /**
    * Puts the <code>socket</code> connection back into the connection pool. 
    * When a connection is no longer required by the thread to which it was
    * assigned, this method must be called to make it available to other threads.
    */
   public static void releaseConnection() 
   {
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionEntry("MPF","SocketConnections.releaseConnection"); }
      // Must pair with getConnection, or the connection stays unavailable to other threads.
      connectionPool.returnResource();
      if (Trace.isAnyoneTracing())
      { Trace.traceFunctionExit("MPF","SocketConnections.releaseConnection"); }
   }

   /**
    * Closes a <code>socket</code> connection for the current thread and
    * removes it from the pool.  When the PlatformManager has terminated, all
    * connections within the pool should be removed.
    */
   public static void closeConnection() 
   {
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionEntry("MPF","SocketConnections.closeConnection"); }
       String connectionName = (String) connectionPool.getResourceKey();
       
       // A null key means this thread holds nothing, so nothing is closed.
       if (connectionName != null)
       {
           ETillConnection connection = 
              (ETillConnection) connectionPool.obtainResource();
           try
           {
           if (connection != null)
           {
               connection.closeConnection();
           }
           }
           catch (IOException e)
           {
               // The IOException is turned into an unchecked framework exception, and the resource
               // is then not removed from the pool.
               throw new ETillFrameworkException();
           }
           
           connectionPool.removeResource();
       }
       if (Trace.isAnyoneTracing())
       { Trace.traceFunctionExit("MPF","SocketConnections.closeConnection"); }
   }
}
