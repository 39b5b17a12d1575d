/*
 * Keeps one JDBC connection per thread in a shared static vector of ConnectionItem entries.
 * getConnection looks up the calling thread's entry, opening and appending one when none exists.
 * closeConnection closes and removes only the caller's entry, and resetConnections closes them
 * all. The vector and connectionCount change only under the vector's monitor, and connectionCount,
 * not the vector size, marks how many slots are live.
 */
package com.ibm.etill.etillos390;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.MessageRCBundle;
import com.ibm.etill.log.Trace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Manage SQL connection for OS/390
 * Connections are associated with threads. Each thread gets its own connection and keeps
 * the connection until it is closed.
 */


public final class ConnectionList
{

  private static String Copyright()
  {
    return " (c) Copyright IBM Corporation 1997, 1998.";
  }

  private static Vector connections = new Vector(10,1);
  private static int connectionCount = 0;
  private static int defaultconnectionItem = 0;
  private static Connection connectionHandle = null;

  private static boolean multiContext = false;

  /**
   * Opens a fresh connection that is recorded nowhere, so only a connection made through
   * createConnectionItem is reused.
   */
  public static Connection openConnection() throws SQLException
  {
      Connection con = null;
      Trace.trace("get connection handle URL=" + ETillArchive.geteTillDatabasejdbcURL());
      con = DriverManager.getConnection(ETillArchive.geteTillDatabasejdbcURL(), ETillArchive.getConnectionProperties());
      return con;
  }

  public static Connection createConnectionItem() throws SQLException
  {
    Connection con = null;
    try
    {
      con = openConnection();
      // getConnection already holds this monitor when it calls in; Java monitors are reentrant, so
      // this does not block.
      synchronized (connections)
        {
          // Sizing to count+1 makes index connectionCount valid, e.g. with 2 live items the size
          // becomes 3 and the new item lands at index 2.
          connections.setSize(connectionCount + 1);
          connections.setElementAt(new ConnectionItem(Thread.currentThread(), con), connectionCount);
          connectionCount++;
        }
      return con;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      System.out.println(e + " setting ConnectionList ");
      throw new ETillFrameworkException(e.getMessage() + " index= " + connectionCount);
    }

  }

  public static Connection getConnection() throws SQLException
  {
    Thread thisThread = Thread.currentThread();
    int indx = 0;
    ConnectionItem item = null;
    Connection con = null;
    synchronized (connections)
      {
        for (indx = 0; indx < connectionCount; indx++)
          {
            item = (ConnectionItem)connections.elementAt(indx);
            if (item != null)
              if (item.getThread() == thisThread)
                break;
          }
        // An index below connectionCount means the loop broke on a match, so item is this thread's
        // entry.
        if (indx < connectionCount)
          {
            con = item.getConnection();
          }
        else  /* no connection for this thread yet. */
          {
            con = createConnectionItem();
          }
      }
    // Auto-commit is switched on for every call, even on a reused connection whose caller turned
    // it off.
    con.setAutoCommit(true);
    return con;

  }

  public static void closeConnection()
  {
    int indx = 0;
    Thread thisThread = Thread.currentThread();
    ConnectionItem item = null;
    synchronized (connections)
      {
        for (indx = 0; indx < connectionCount; indx++)
          {
            item = (ConnectionItem)connections.elementAt(indx);
            if (item.getThread() == thisThread)
              break;
          }
        if (indx < connectionCount)
          {
            close(item);
            // Later entries shift down one slot, keeping live items packed below the decremented
            // count.
            connections.removeElementAt(indx);
            connectionCount--;
          }
      }
  }

  public static void initialize() throws SQLException
  {
  }

  /**
   * close, close an item's SQL connection; a failure is traced and logged
   */
  private static void close(ConnectionItem item)
  {
    // Failures are only traced and logged, so resetConnections goes on closing the rest of the
    // list.
    try
      {
        item.getConnection().close();
      }
    catch (Exception e)
      {
        Vector v = new Vector();
        v.addElement(e);
        Trace.trace(MessageRCBundle.lookupMessage("0459", v));
        ErrorLog.printStackTrace(e);
      }
  }

  /**
   * resetConnections, get rid of all SQL connections
   */
  public static void resetConnections()
  {
    synchronized (connections)
      {
        for (int i = 0; i < connectionCount; i++)
          {
            ConnectionItem item = (ConnectionItem)connections.elementAt(i);
            if (item != null)
              close(item);
            connections.setElementAt(null, i);
          }
        connectionCount = 0;
        // Leaves one null slot with a count of zero; the next createConnectionItem sizes from the
        // count and overwrites that slot.
        connections.setSize(1);
      }
  }
}
