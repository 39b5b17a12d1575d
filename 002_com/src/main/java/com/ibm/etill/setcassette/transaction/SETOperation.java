/*
 * Stores API operations queued on an order as rows in ETSETOPERATIONS, each keyed by a unique key
 * from Supervisor. createRecord and deleteRecords use the caller's connection and leave commit or
 * rollback to the caller. retrieveQueuedOperations runs its own transaction under the archive lock
 * and reads the order's rows back sorted by UNIQUEKEY.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * An API operation queued on an order (its command token and transaction number), kept in
 * ETSETOPERATIONS until the order runs it.
 */
public final class SETOperation
{
  private static final String TABLE = "ETSETOPERATIONS";

  /**
   * Holds a freshly generated key for a new operation; retrieveQueuedOperations replaces it with
   * the key stored in the row.
   */
  String uniqueKey;
  String merchantName;
  String orderNumber;
  String transactionNumber;
  int token;

  SETOperation(String merchantName, String orderNumber, String transactionNumber, int token)
  {
    this.uniqueKey = Supervisor.getUniqueKey();
    this.merchantName = merchantName;
    this.orderNumber = orderNumber;
    this.transactionNumber = transactionNumber;
    this.token = token;
  }

  /**
   * Any SQL error is logged and turned into an abort.
   */
  public void createRecord(Connection con) throws ETillAbortOperation
  {
    try
      {
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + ETillArchive.getOwner() + "." + TABLE +
          " (UNIQUEKEY, MERCHANTNAME, ORDERNUMBER, TRANSACTIONNUMBER, TOKEN) VALUES (?,?,?,?,?)");
        ps.setString(1, uniqueKey);
        ps.setString(2, merchantName);
        ps.setString(3, orderNumber);
        ps.setString(4, transactionNumber);
        ps.setInt(5, token);
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0202", sqle,
                          orderNumber, merchantName, sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Removes every queued operation of the order in one statement, matched by merchant and order
   * number. An order with no rows is not an error.
   */
  public static void deleteRecords(Connection con, Order order) throws ETillAbortOperation
  {
    try
      {
        PreparedStatement ps = con.prepareStatement("DELETE FROM " + ETillArchive.getOwner() + "." + TABLE +
          " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ?");
        ps.setString(1, order.getMerchantName());
        ps.setString(2, order.getOrderNumber());
        ps.executeUpdate();
        ps.close();
      }
    catch (SQLException sqle)
      {
        ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle,
                          order.getOrderNumber(), order.getMerchantName(), sqle.toString());
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
  }

  /**
   * Returns an empty Vector when the order has no rows. The rows come back in UNIQUEKEY sort
   * order. Any failure rolls back, ignores a failed rollback and throws an unchecked exception.
   */
  public static Vector retrieveQueuedOperations(Order order)
  {
    Vector v = new Vector();
    synchronized (ETillArchive.archiveLock)
      {
        ETillArchive da = new ETillArchive();
        Connection con = null;
        try
          {
            con = da.beginTransaction();
            PreparedStatement ps = con.prepareStatement("SELECT * FROM " + ETillArchive.getOwner() + "." + TABLE +
              " WHERE MERCHANTNAME = ? AND ORDERNUMBER = ? ORDER BY UNIQUEKEY");
            ps.setString(1, order.getMerchantName());
            ps.setString(2, order.getOrderNumber());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
              {
                SETOperation op = new SETOperation(rs.getString("MERCHANTNAME"), rs.getString("ORDERNUMBER"),
                                                   rs.getString("TRANSACTIONNUMBER"), rs.getInt("TOKEN"));
                // Replaces the key the constructor generated, so the object matches its stored
                // row.
                op.uniqueKey = rs.getString("UNIQUEKEY");
                v.addElement(op);
              }
            rs.close();
            ps.close();
            da.commitAndCloseTransaction(con);
          }
        catch (Exception e)
          {
            ErrorLog.printStackTrace(e);
            try { if (con != null) da.rollbackAndCloseTransaction(con); }
            catch (ETillAbortOperation e2) {}
            throw new ETillCassetteException();
          }
      }
    return v;
  }
}
