/*
 * Keeps a static, process-wide pool of JDBC connections in a ResourcePool named
 * "dbConnectionPool". The pool fills itself on the first getConnection call that finds it empty.
 * Each connection is opened from the same JDBC URL and connection properties and is keyed
 * "DBConnection0", "DBConnection1" and so on. getConnection hands out a pooled connection and
 * reopens it if it was closed. releaseConnection gives it back, and closeConnection closes and
 * drops it. Neither of those two takes a connection, so they rely on the pool's own record of
 * which resource is in use.
 */
package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.ResourcePool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This Class defines a pool of database connections.  It uses a ResourcePool object.
 *
 */

public final class DatabaseConnections {

//-----Implementation Section----------------------------------------

  /**
   * Method Copyright - add copyright to class
   */

  private static String Copyright() {

    return " Licensed Materials - Property of Northwind (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
  }

  private static ResourcePool connectionPool = new ResourcePool("dbConnectionPool");
  /**
   * A new value takes effect the next time initializePool runs; lowering it removes no connection
   * already in the pool.
   */
  private static int maxConnections = 1;

  static public void setMaxDbConnections(int max) {
    maxConnections = max;
  }

  // Allocates Connection s
  static public void initializePool() throws SQLException {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "DatabaseConnections.initializePool");
    for (int i = 0; i < maxConnections; i++) {
      String connectionName = "DBConnection" + i;
      // Names already pooled are skipped, so a repeat call opens only the missing ones. For
      // example, after raising the maximum from 1 to 3, it adds DBConnection1 and DBConnection2.
      // An SQLException partway through leaves the earlier connections pooled.
      if (!connectionPool.isResourceInPool(connectionName)) {
        DriverManager.println("About to create database connection '" + connectionName + "'...");
        Connection connection = DriverManager.getConnection(ETillArchive.geteTillDatabasejdbcURL()
            ,FrameworkETillArchive.getConnectionProperties());
        DriverManager.println("Successfully created connection!");
        connectionPool.addFreeResource(connectionName, connection);
      }
    }
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF",
            "DatabaseConnections.initializePool created pool of " + maxConnections + " connections");
  }

  static public Connection getConnection() throws SQLException {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "DatabaseConnections.getConnection");

    // Check if the conenction pool has been initialized
    if (connectionPool.getSize() == 0) {
      DatabaseConnections.initializePool();
    }

    Connection connection = (Connection)connectionPool.obtainResource();
    String connectionName = (String)connectionPool.getResourceKey();

    // Check if the connection is still valid
    if (connection.isClosed()) {
      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF",
          "DatabaseConnection.getConnection(): Connection '" + connectionName + "' is closed: reallocating connection");
      connection = DriverManager.getConnection(ETillArchive.geteTillDatabasejdbcURL()
          ,FrameworkETillArchive.getConnectionProperties());
      connectionPool.replaceResource(connectionName, connection);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF",
            "DatabaseConnections.getConnection returning connection " + connectionName);
    return connection;
  }

  static public void releaseConnection() {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "DatabaseConnections.releaseConnection");
    connectionPool.returnResource();
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "DatabaseConnections.releaseConnection");
  }

  static public void closeConnection() {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "DatabaseConnections.closeConnection");

    String connectionName = (String)connectionPool.getResourceKey();
    // A null key means there is nothing to close. If close() fails, the exception is thrown before
    // removeResource runs, so the entry stays in the pool.
    if (connectionName != null) {
      Connection connection = (Connection)connectionPool.obtainResource();
      try {
        if (connection != null) {
          connection.close();
        }
      }
      catch (SQLException e) {
        throw new ETillFrameworkException();
      }
      connectionPool.removeResource();
    }
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "DatabaseConnections.closeConnection");
  }
}
