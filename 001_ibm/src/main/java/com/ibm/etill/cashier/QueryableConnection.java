package com.ibm.etill.cashier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class is used to submit queries to the specified JDBC connection.
 * The rows of the results from the query are read into a Hashtable.
 * Each key in the hashtable represents a field returned by the SQL query,
 * while the value in the hashtable is an object of type List, which may hold either
 * null values, or values which will be cast to something else.
 * The use of Lists allows for queries to return more than one row.
 *
 */
class QueryableConnection implements Queryable {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

  // ////////////////////
  // instance variables
  // ////////////////////

  /** The connection to use for querying the database. */
  Connection _connection;

  // ////////////////////
  // methods for the SelectInfo implementation
  // ////////////////////

  /**
   * The constructor.
   *
   * @param connection The database JDBC connection to use.
   */
  public QueryableConnection(Connection connection) {
    _connection = connection;
  }

  /**
   * Gets the select info for the particular select statement, with
   * the parameters bound to its ? markers in order.
   * The results are placed into a hashtable keyed by the upper-cased column
   * names and returned to the caller.  SQL NULL values are stored as null.
   *
   * @throws CashierException If an error occurs either running the query (using
   * the JDBC connection) or if the result has no columns.
   */
  public Hashtable query(String queryString, List parameters) throws CashierException {
    // Keys are upper-cased column names; each value is a List holding one entry per row, in row
    // order.
    Hashtable keywordValuePairs = new Hashtable();

    PreparedStatement statement = null;
    try {
      statement = _connection.prepareStatement(queryString);
      for (int p=0; p<parameters.size(); p++) {
        statement.setString(p+1, (String)parameters.get(p));
      }
      ResultSet resultSet = statement.executeQuery();
      ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
      int columnCount = resultSetMetaData.getColumnCount();

      // holds the data values we are going to store
      List[] rowData = new List[columnCount];

      // needed to establish the column names and the number of columns
      String[] columnNames = new String[columnCount];

      // record the column names and set up a list for each column
      for (int j=1; j<=columnCount; j++) {
        columnNames[j-1] = resultSetMetaData.getColumnName(j);

        // initialize rowData for current column with a new array
        rowData[j-1] = new ArrayList();
      }

      // iterate through the rows
      while (resultSet.next()) {

        // iterate through the columns in a row and store the values
        for (int i=1; i<=columnCount; i++) {
          // Looking up the value by name, not index, means duplicate column names in the result
          // all read the first matching column.
          String value = resultSet.getString(columnNames[i-1]);

          // A null entry is kept for SQL NULL so that every column list stays the same length as
          // the row count.
          if (value != null && !resultSet.wasNull()) {
            rowData[i-1].add(value);
          } else {

            // SQL NULL values are stored as null
            rowData[i-1].add(null);
          }
        }
      } // end of row iteration

      // for each column store a list containing the rows values
      for (int i=1; i<=columnCount; i++) {
        // Columns whose names differ only by case map to one key, and the later column overwrites
        // the earlier.
        keywordValuePairs.put(columnNames[i-1].toUpperCase(),rowData[i-1]);
      }
    } catch (SQLException sqle) {
      throw new CashierException("An error occured while executing the following database query: '"+
                                 queryString+"'.", sqle);
    } finally {
      // closing the statement also closes its result set
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException closeException) {
          // nothing more can be done if the statement cannot be closed
        }
      }
    }

    // This fires only when the result has no columns. A query that returns zero rows still yields
    // keys with empty lists.
    if (keywordValuePairs.size() == 0) {
      throw new CashierException("No row was returned by the following database query: '"+
                                 queryString+"'.");
    }

    return keywordValuePairs;
  }

}
