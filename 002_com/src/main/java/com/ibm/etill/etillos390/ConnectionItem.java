/*
 * Pairs a thread with the SQL connection opened for it, so a list of these items can find a
 * thread's connection by thread identity. Both fields are set once in the constructor and never
 * change.
 */
package com.ibm.etill.etillos390;

import com.ibm.etill.log.Trace;

import java.sql.Connection;

/**
 * Vector element class for SQL connections
 */

public final class ConnectionItem
{

  private static String Copyright()
  {
    return " (c) Copyright IBM Corporation 1997, 1998.";
  }

  private Thread thread;
  private Connection connection;

  public ConnectionItem(Thread aThread, Connection aConnection)
  {
    this.thread = aThread;
    this.connection = aConnection;
    if (Trace.tracing())
      Trace.trace("ConnectionItem: thread=" + this.thread.toString() + " connection=" + connection);
  }

  /**
   * Return the SQL connection.
   */
  public Connection getConnection() { return connection; }

  /**
   * Returns the thread.
   */
  public Thread getThread() { return thread; }

}
