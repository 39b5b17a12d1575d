package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the LdbCard cassette's representation of the order
 * concept.  It interacts with the cassette and the central supervisor to
 * supervise the state of an order object for transactional consistency.
 */
public final class LdbCardOrder
  implements CassetteOrder, LdbCardConstants
{  
  /**
   * This constant is never read in this class.
   */
  private static final String COPYRIGHT =
    "(c) Copyright Example Corporation 2000 - All Rights Reserved.";
  
  // Cassette which is using/processing this order
  private LdbCardCassette objCassette = null;
  // Order mirror object maintained by the supervisor
  private Order objFrameworkOrder = null;
  // Account object used by the order
  private LdbCardAccount objAccount = null;
  // Amount approved for the order
  private int objAmount = 0;
  // Pan used on order
  private String objPan = null;
  // Expiry date used on order
  private String objExpiry = null;
  // Card brand used on order
  private String objBrand = null;
  // Address used on order
  private String objAddress = null;
  // Postal code used on order
  private String objPostalCode = null;
  
  
  /**
   * Constructor for order create requests.  Holds on to cassette, framework
   * order, and account objects.  Also holds onto pan related fields.  Role
   * of constructor is to validate provided protocol data for an order create
   * request.  Failure causes abort of operation.
   *
   * @param cassette Current cassette object.
   * @param frameworkOrder Current order mirror object.
   * @param protocolData Protocol data for the current request.
   * @exception ETillAbortOperation Cause for abort.
   */
  public LdbCardOrder(LdbCardCassette cassette,
                      Order frameworkOrder,
                      ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.LdbCardOrder()");
    
    // Save off incoming objects for future reference
    objCassette = cassette;
    objFrameworkOrder = frameworkOrder;
    
    // See if protocol data was provided
    if (protocolData == null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ProtocolData was not provided." +
                                 "\n\tPRC = " + 3 +
                                 "\n\tSRC = " + 1015);
      
      throw new ETillAbortOperation((short) 3, (short) 1015);
    }
    
    // Retrieve all fields for auditing purposes
    setPan((String)protocolData.get("$PAN", null));
    setExpiry((String)protocolData.get("$EXPIRY", null));
    setBrand((String)protocolData.get("$BRAND", null));
    setAddress((String)protocolData.get("$AVS.STREETADDRESS", null));
    setPostalCode((String)protocolData.get("$AVS.POSTALCODE", null));
    
    // Check the PAN
    if (getPan() == null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ProtocolData $PAN was not provided." +
                                 "\n\tPRC = " + 3 +
                                 "\n\tSRC = " + 1015);
      
      throw new ETillAbortOperation((short) 3, (short) 1015);      
    }
    // Check the Brand
    if (getBrand() == null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ProtocolData $BRAND was not provided." +
                                 "\n\tPRC = " + 3 +
                                 "\n\tSRC = " + 1014);
      
      throw new ETillAbortOperation((short) 3, (short) 1014);      
    }
    // Check the Expiry
    if (getExpiry() == null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ProtocolData $EXPIRY was not provided." +
                                 "\n\tPRC = " + 3 +
                                 "\n\tSRC = " + 1016);
      
      throw new ETillAbortOperation((short) 3, (short) 1016);      
    }
        
    // See if an account can be found for merchant
    objAccount = LdbCardAccount.retrieveAccount(objFrameworkOrder.getMerchantName());
    if (objAccount == null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder No account could be found for merchant." +
                                 "\n\tPRC = " + 2 +
                                 "\n\tSRC = " + 604);
      
      throw new ETillAbortOperation((short) 2, (short) 604);      
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.LdbCardOrder()");
  }
  
  
  /**
   * Constructor for an existing order.  Role of constructor is to mirror the
   * stored order information into a cassette order object.
   *
   * @param cassette Current cassette object.
   * @param frameworkOrder Current order mirror object.
   * @exception ETillAbortOperation Cause for abort.
   */
  public LdbCardOrder(LdbCardCassette cassette,
                      Order frameworkOrder)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.LdbCardOrder()");
    
    objCassette = cassette;
    objFrameworkOrder = frameworkOrder;
    
    // Go retrieve the current order fields
    resurrectOrder();
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.LdbCardOrder()");
  }
  
  
  /**
   * This method returns the cassette which created this order.
   *
   * @return Cassette object.
   */
  public Cassette cassette()
  {
    return objCassette;
  }
  
  
  /**
   * This method returns the account number of the account which is being used by
   * this order.
   *
   * @return Account number.
   */
  public String accountNumber()
  {
    return objAccount.getAccountNumber();
  }
  
  
  /**
   * This method returns an indication of whether or not a close order should be treated
   * as a batch request.

   * @return One of: BATCH_NONE, BATCH_OR_DEFER, BATCH_REQUIRED
   */
  public short batchRequired()
  {
    // This order always reports 0, so a close is never treated as a batch request.
    return 0;
  }
  
  
  /**
   * Doubles single quotes so that a value can be embedded in a quoted SQL
   * literal.  A null value is returned unchanged.
   */
  private static String escapeSqlLiteral(String value)
  {
    return (value == null) ? null : value.replace("'", "''");
  }
  
  
  /**
   * This method retrieves the order's row in the database using the merchant
   * and order numbers.  The role of this method is to initialize all of the
   * cassette object's order fields.  This method really is of no use during a
   * create order request because this is the order create.
   *
   * @exception ETillAbortOperation Cause for abort.
   */
  private void resurrectOrder()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.resurrectOrder()");
    
    // Build the select statement using the merchant and order numbers
    String selectStatement =
      " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDORDER" +
      " WHERE " + "MerchantNumber" + " = '" + escapeSqlLiteral(objFrameworkOrder.getMerchantName()) + "' AND " +
      "OrderNumber" + " = '" + escapeSqlLiteral(objFrameworkOrder.getOrderNumber()) + "'";
    
    ETillArchive archive = new ETillArchive();
    
    // The query runs under the archive-wide lock, and the finally block ends the query inside that
    // lock. The cursor is therefore released before another thread can use the archive, even when
    // a row is missing or duplicated.
    synchronized (ETillArchive.getArchiveLock())
    {
      try
      {
        if (Trace.isAnyoneTracing())
          Trace.traceDatabaseRead("LdbCard", "\n" + selectStatement);
        
        // Open the cursor and get one row
        ResultSet cursor = archive.beginQuery(selectStatement);
            
        // A missing row aborts with codes 14/23001 and is logged under message 4001. The fields of
        // this object are then left unset.
        if (!cursor.next())
        {          
          if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("LdbCard",
                                     "LdbCardOrder Resurrection failed." +
                                     "\n\tPRC = " + 14 +
                                     "\n\tSRC = " + 23001);
          
          ErrorLog.logError("LdbCard", "4001", null,
                            objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
          throw new ETillAbortOperation((short) 14, (short) 23001);
        }
        
        // Fill in all fields
        setAccount(objFrameworkOrder.getMerchantName(), ETillArchive.readString(cursor, "AccountNumber"));
        setAmount(ETillArchive.readInteger(cursor, "AmountApproved"));
        setPan(ETillArchive.readString(cursor, "Pan"));
        setBrand(ETillArchive.readString(cursor, "Brand"));
        setExpiry(ETillArchive.readString(cursor, "Expiry"));
        setAddress(ETillArchive.readString(cursor, "Address"));
        setPostalCode(ETillArchive.readString(cursor, "PostalCode"));
        
        // See if we picked up too many rows
        if (cursor.next())
        {
          if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("LdbCard",
                                     "LdbCardOrder Found too many rows." +
                                     "\n\tPRC = " + 14 +
                                     "\n\tSRC = " + 23000);
          
          Vector replacementStringList = new Vector();
          replacementStringList.addElement(objFrameworkOrder.getMerchantName());
          replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
          
          ErrorLog.log("LdbCard", "4000",
                       replacementStringList);
          throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                                  "4000",
                                                                  replacementStringList));
        }
      }
      catch (SQLException sqlte)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder SQLException caught." +
                                   "\n\tPRC = " + 14 +
                                   "\n\tSRC = " + 23002);
        
        ErrorLog.logError("LdbCard", "4002", sqlte,
                          objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
        throw new ETillAbortOperation((short) 14, (short) 23002);
      }
      finally
      {
        // A failure to end the query is only logged. It does not replace an exception already
        // being thrown from the try block.
        try
        {
          // Close the cursor
          archive.endQuery();
        }
        catch (SQLException sqlte)
        {
          if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("LdbCard", 
                                     "LdbCardOrder SQL Exception caught." +
                                     "\n\tPRC = " + 14 +
                                     "\n\tSRC = " + 23003);
          
          ErrorLog.logError("LdbCard", "4003", sqlte,
                            objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
        }
      }
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.resurrectOrder()");
  }
  
  
  /**
   * This is an interface method from the framework which allows a cassette to
   * create an order row in it's database table.
   *
   * @param connection JDBC connection to database.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void createRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.createRecord()");
    
    try
    {
      // Build the insert statement to create an order row
      String insertStatement =
        " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDORDER" +
        " (" + "MerchantNumber" + ", " +
        "OrderNumber" + ", " +
        "AccountNumber" + ", " +
        "AmountApproved" + ", " +
        "Pan" + ", " +
        "Brand" + ", " +
        "Expiry" + ", " +
        "Address" + ", " +
        "PostalCode" +
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
      
      // Echo off the statement
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", "\n" + insertStatement +
                                 "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantName() +
                                 "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() +
                                 "\n" + "AccountNumber" + " = " + getAccountNumber() +
                                 "\n" + "AmountApproved" + " = " + getAmount() +
                                 "\n" + "Pan" + " = " + getObscurePan() +
                                 "\n" + "Brand" + " = " + getBrand() +
                                 "\n" + "Expiry" + " = " + getExpiry() +
                                 "\n" + "Address" + " = " + getAddress() +
                                 "\n" + "PostalCode" + " = " + getPostalCode() +
                                 "\n");
      
      PreparedStatement prepStmt = connection.prepareStatement(insertStatement);
      prepStmt.clearParameters();
      ETillArchive.addString(objFrameworkOrder.getMerchantName(), prepStmt, 1);
      ETillArchive.addString(objFrameworkOrder.getOrderNumber(), prepStmt, 2);
      ETillArchive.addString(getAccountNumber(), prepStmt, 3);
      ETillArchive.addInteger(new Integer(getAmount()), prepStmt, 4);
      ETillArchive.addString(getPan(), prepStmt, 5);
      ETillArchive.addString(getBrand(), prepStmt, 6);
      ETillArchive.addString(getExpiry(), prepStmt, 7);
      ETillArchive.addString(getAddress(), prepStmt, 8);
      ETillArchive.addString(getPostalCode(), prepStmt, 9);
      
      int rowsInserted = prepStmt.executeUpdate();
      // The statement is closed only on the success path. If executeUpdate throws, the
      // SQLException handler does not close it.
      prepStmt.close();
      
      // Check to see if any or too many rows inserted
      if (rowsInserted != 1)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder Created too many rows." +
                                   "\n\tPRC = " + 14 +
                                   "\n\tSRC = " + 23004);
        
        Vector replacementStringList = new Vector();
        replacementStringList.addElement(objFrameworkOrder.getMerchantName());
        replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
        replacementStringList.addElement(Integer.toString(rowsInserted));
        
        ErrorLog.log("LdbCard", "4004", replacementStringList);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                                "4004",
                                                                replacementStringList));
      }
    }
    catch (SQLException sqlte)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder SQLException caught." +
                                 "\n\tPRC = " + 14 +
                                 "\n\tSRC = " + 23005);
      
      ErrorLog.logError("LdbCard", "4005", sqlte,
                        objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
      throw new ETillAbortOperation((short) 14, (short) 23005);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.createRecord()");
  }
  
  
  /**
   * This method updates an existing order row.
   *
   * @param connection JDBC connection to database.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void updateRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.updateRecord()");
    
    try
    {      
      // Build update statement
      String updateStatement =
        " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDORDER" +
        " SET " + "AccountNumber" + "= ?, " +
        "AmountApproved" + "= ?, " +
        "Pan" + "= ?, " +
        "Brand" + "= ?, " +
        "Expiry" + "= ?, " +
        "Address" + "= ?, " +
        "PostalCode" + "= ? " +
        " WHERE " + "MerchantNumber" + " = ? AND " +
        "OrderNumber" + " = ?";
      
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", "\n" + updateStatement +
                                 "\n" + "AccountNumber" + " = " + getAccountNumber() +
                                 "\n" + "AmountApproved" + " = " + getAmount() +
                                 "\n" + "Pan" + " = " + getObscurePan() + 
                                 "\n" + "Brand" + " = " + getBrand() + 
                                 "\n" + "Expiry" + " = " + getExpiry() + 
                                 "\n" + "Address" + " = " + getAddress() +
                                 "\n" + "PostalCode" + " = " + getPostalCode() +
                                 "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantName() +
                                 "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() +
                                 "\n");

      PreparedStatement prepStmt = connection.prepareStatement(updateStatement);
      prepStmt.clearParameters();
      ETillArchive.addString(getAccountNumber(), prepStmt, 1);
      ETillArchive.addInteger(new Integer(getAmount()), prepStmt, 2);
      ETillArchive.addString(getPan(), prepStmt, 3);
      ETillArchive.addString(getBrand(), prepStmt, 4);
      ETillArchive.addString(getExpiry(), prepStmt, 5);
      ETillArchive.addString(getAddress(), prepStmt, 6);
      ETillArchive.addString(getPostalCode(), prepStmt, 7);
      ETillArchive.addString(objFrameworkOrder.getMerchantName(), prepStmt, 8);
      ETillArchive.addString(objFrameworkOrder.getOrderNumber(), prepStmt, 9);
      int rowsSet = prepStmt.executeUpdate();
      prepStmt.close();
      
      // Check to see if we modified someone else's order row
      if (rowsSet != 1)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder Modified too many rows." +
                                   "\n\tPRC = " + 14 +
                                   "\n\tSRC = " + 23006);
        
        Vector replacementStringList = new Vector();
        replacementStringList.addElement(objFrameworkOrder.getMerchantName());
        replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
        replacementStringList.addElement(Integer.toString(rowsSet));
        
        ErrorLog.log("LdbCard", "4006", replacementStringList);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                                "4006",
                                                                replacementStringList));
      }
    }
    catch (SQLException sqlte)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder SQLException caught." +
                                 "\n\tPRC = " + 14 +
                                 "\n\tSRC = " + 23007);
      
      ErrorLog.logError("LdbCard", "4007", sqlte,
                        objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
      throw new ETillAbortOperation((short) 14, (short) 23007);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.updateRecord()");
  }
  
  
  /**
   * This method deletes an order row.
   *
   * @param connection JDBC connection to database.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void deleteRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.deleteRecord()");
    
    try
    {
      // Build delete statement
      String deleteStatement =
        " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "LDBCARDORDER" +
        " WHERE " + "MerchantNumber" + " = ? AND " +
        "OrderNumber" + " = ?";
      
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", "\n" + deleteStatement +
                                 "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantName() +
                                 "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() +
                                 "\n");
      
      PreparedStatement prepStmt = connection.prepareStatement(deleteStatement);
      prepStmt.clearParameters();
      ETillArchive.addString(objFrameworkOrder.getMerchantName(), prepStmt, 1);
      ETillArchive.addString(objFrameworkOrder.getOrderNumber(), prepStmt, 2);

      int rowsDeleted = prepStmt.executeUpdate();
      prepStmt.close();
      
      // Check to see if we bopped someone else's order row!
      if (rowsDeleted != 1)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder Deleted too many rows." +
                                   "\n\tPRC = " + 14 +
                                   "\n\tSRC = " + 23009);
        
        Vector replacementStringList = new Vector();
        replacementStringList.addElement(objFrameworkOrder.getMerchantName());
        replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
        replacementStringList.addElement(Integer.toString(rowsDeleted));
        
        ErrorLog.log("LdbCard", "4008", replacementStringList);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                                "4008",
                                                                replacementStringList));
      }
    }
    catch (SQLException sqlte)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder SQLException caught." +
                                 "\n\tPRC = " + 14 +
                                 "\n\tSRC = " + 23009);
      
      ErrorLog.logError("LdbCard", "4009", sqlte,
                        objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
      throw new ETillAbortOperation((short) 14, (short) 23009);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.deleteRecord()");
  }

    
  /**
   * This method initiates a protocol based receive payment order.  It is not supported
   * for this cassette.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void receivePayment(ReceivePaymentRequest apiRequest,
                             APIResponse apiResponse) 
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.receivePayment()");
    
    // Check for ORDER_RESET state
    if (objFrameworkOrder.getCurrentState() != 0)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ReceivePayment was requested but the order is not in ORDER_RESET state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceErrorOccurred("LdbCard",
                               "LdbCardOrder ReceivePayment is not supported." +
                               "\n\tPRC = " + 55 +
                               "\n\tSRC = " + 0);
    
    throw new ETillAbortOperation((short) 55, (short) 0); 
  }
  
  
  /**
   * This method initiates protocol based order create and payment for the
   * cassette's order object.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void acceptPayment(AcceptPaymentRequest apiRequest,
                            APIResponse apiResponse) 
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.acceptPayment()");
    
    // Check for ORDER_RESET state
    if (objFrameworkOrder.getCurrentState() != 0)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder AcceptPayment was requested but the order is not in ORDER_RESET state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Check order and account currency
    if (!objFrameworkOrder.getAmount().getCurrencyAsString().equals(objAccount.getCurrency()))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder No account and order currency mismatch." +
                                 "\n\tPRC = " + 9 +
                                 "\n\tSRC = " + 119);
      
      throw new ETillAbortOperation((short) 9, (short) 119);      
    }
    
    // Move this order to an order refundable state
    objFrameworkOrder.setCurrentState(2);
    Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkOrder);
    
    // Success codes are set before the optional approve step. If approve() throws, the whole
    // operation aborts, so these codes are only returned when approve() either succeeds or is not
    // requested.
    apiResponse.setReturnCodes((short) 0, (short) 0);
    
    // See if payment was also requested
    if (apiRequest.getApproveFlag())
    {
      // Create amount object
      Amount approveAmount = new Amount(objFrameworkOrder.getAmount().getCurrency(),
                                        objFrameworkOrder.getInitialPaymentAmount(),
                                        objFrameworkOrder.getAmount().getAmountExp10());
      
      // Construct a new payment object
      Payment payment = Supervisor.createPayment(objFrameworkOrder, objFrameworkOrder.getInitialPaymentNumber(),
                                                 approveAmount,
                                                 apiRequest.getProtocolData());
      
      // Construct an approve request object and pass it down
      ApproveRequest approveRequest = new ApproveRequest(apiRequest.getConnection(),
                                                         payment, approveAmount, true, apiRequest.getDepositFlag(),
                                                         apiRequest.getBatchNumber(),
                                                         apiRequest.getFrameworkKeywords(),
                                                         apiRequest.getProtocolData());
      
      approve(approveRequest, apiResponse);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.acceptPayment()");
  }
  
  
  /**
   * This method processes approve requests for a payment of this order.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void approve(ApproveRequest apiRequest, APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.approve()");
    
    // Check ORDER_ORDERED or ORDER_REFUNDABLE state
    if ((objFrameworkOrder.getCurrentState() != 1) &&
        (objFrameworkOrder.getCurrentState() != 2))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder Approve was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the payment's cassette object and call it
    ((LdbCardPayment)((Payment)apiRequest.getTransaction()).getCassetteTransaction()).approve(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.approve()");
  }
  
  
  /**
   * This method is used to process approve reversals for this order.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void approveReversal(ApproveReversalRequest apiRequest,
                              APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.approveReversal()");
    
    // Check for ORDER_ORDERED or ORDER_REFUNDABLE state
    if ((objFrameworkOrder.getCurrentState() != 1) &&
        (objFrameworkOrder.getCurrentState() != 2))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ApproveReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the payment's cassette object and call it
    ((LdbCardPayment)((Payment)apiRequest.getTransaction()).getCassetteTransaction()).approveReversal(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.approveReversal()");
  }
  
  
  /**
   * This method processes deposit requests for a payment of this order.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void deposit(DepositRequest apiRequest, APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.deposit()");
    
    // Check for ORDER_ORDERED or ORDER_REFUNDABLE state
    if ((objFrameworkOrder.getCurrentState() != 1) &&
        (objFrameworkOrder.getCurrentState() != 2))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder Deposit was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the payment's cassette object and call it
    ((LdbCardPayment)((Payment)apiRequest.getTransaction()).getCassetteTransaction()).deposit(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.deposit()");
  }
  
  
  /**
   * This method is used to process deposit reversals for this order.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void depositReversal(DepositReversalRequest apiRequest,
                              APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.depositReversal()");
    
    // Check for ORDER_ORDERED or ORDER_REFUNDABLE state
    if ((objFrameworkOrder.getCurrentState() != 1) &&
        (objFrameworkOrder.getCurrentState() != 2))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder DepositReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the payment's cassette object and call it
    ((LdbCardPayment)((Payment)apiRequest.getTransaction()).getCassetteTransaction()).depositReversal(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.depositReversal()");
  }
  
  
  /**
   * This method processes refund requests.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void refund(RefundRequest apiRequest, APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.refund()");
    
    // Check for ORDER_REFUNDABLE state
    if (objFrameworkOrder.getCurrentState() != 2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder Refund was requested but the order is not in ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the credit's cassette object and call it
    ((LdbCardCredit)((Credit)apiRequest.getTransaction()).getCassetteTransaction()).refund(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.refund()");
  }
  
  
  /**
   * This method processes refund reversal requests.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void refundReversal(RefundReversalRequest apiRequest,
                             APIResponse apiResponse)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.refundReversal()");
    
    // Check ORDER_REFUNDABLE state
    if (objFrameworkOrder.getCurrentState() != 2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder RefundReversal was requested but the order is not in ORDER_REFUNDABLE state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    // Retrieve the credit's cassette object and call it
    ((LdbCardCredit)((Credit)apiRequest.getTransaction()).getCassetteTransaction()).refundReversal(apiRequest, apiResponse);
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.refundReversal()");
  }
  
  
  /**
   * This method initiates an LdbCard close order requests.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void closeOrder(CloseOrderRequest apiRequest,
                         APIResponse apiResponse) 
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.closeOrder()");
    
    // Validate current order state (ORDER_ORDERED, ORDER_REFUNDABLE, ORDER_CLOSED) and decide what to do
    if ((objFrameworkOrder.getCurrentState() == 1) ||
        (objFrameworkOrder.getCurrentState() == 2) ||
        (objFrameworkOrder.getCurrentState() == 6))
    {
      if (isCloseOrderAllowed())
      {
        // Move this order to an order closed state
        objFrameworkOrder.setCurrentState(6);
        // Check delete order flag
        if (apiRequest.getDeleteOrder())
          Supervisor.pruneOrder(objFrameworkOrder);
        else
          Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
        
        apiResponse.setReturnCodes((short) 0, (short) 0);
      }
      else
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CloseOrder was requested but the order contains active payments and/or credits." +
                                   "\n\tPRC    = " + 11 +
                                   "\n\tSRC    = " + 204 +
                                   "\n\tState  = " + objFrameworkOrder.getCurrentState());
        
        throw new ETillAbortOperation((short) 11, (short) 204);
      }
    }
    else
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder CloseOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.closeOrder()");
  }
  
  
  /**
   * This method is used to determine whether a close order request can be
   * processed for this order.  The rules are that the order cannot have
   * any active sub-transactions.
   *
   * @return true or false.
   */
  private boolean isCloseOrderAllowed()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.closeOrderAllowed()");
    
    boolean closeOrderAllowed = false;
    int activePaymentCount = 0;
    int activeCreditCount = 0;
    
    // Get all payment transactions
    Enumeration eachPayment = objFrameworkOrder.allPayments();      
    while (eachPayment.hasMoreElements())
    {
      Payment transaction = (Payment)eachPayment.nextElement();
      
      // Check to see if transaction is active
      if ((transaction.getCurrentState() != 5) &&
          (transaction.getCurrentState() != 4) &&
          (transaction.getCurrentState() != 3) &&
          (transaction.getCurrentState() != 0))
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CloseOrder was requested but the order contains an active payment." +
                                   "\n\tMerchant = " + transaction.getMerchantNumber() +
                                   "\n\tOrder    = " + transaction.getOrderNumber() +
                                   "\n\tPayment  = " + transaction.getTransactionNumber() +
                                   "\n\tState    = " + transaction.getCurrentState());
        
        activePaymentCount++;
      }
    }
    
    // Get all credit transactions
    Enumeration eachCredit = objFrameworkOrder.allCredits();      
    while (eachCredit.hasMoreElements())
    {
      Credit transaction = (Credit)eachCredit.nextElement();
      
      // Check to see if transaction is active
      if ((transaction.getCurrentState() != 4) &&
          (transaction.getCurrentState() != 3) &&
          (transaction.getCurrentState() != 2) &&
          (transaction.getCurrentState() != 0))
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CloseOrder was requested but the order contains an active credit." +
                                   "\n\tMerchant = " + transaction.getMerchantNumber() +
                                   "\n\tOrder    = " + transaction.getOrderNumber() +
                                   "\n\tCredit   = " + transaction.getTransactionNumber() +
                                   "\n\tState    = " + transaction.getCurrentState());
        
        activeCreditCount++;
      }
    }
    
    // The close order is allowed if no active transactions
    if ((activePaymentCount + activeCreditCount) == 0)
      closeOrderAllowed = true;
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.closeOrderAllowed()");
    
    return closeOrderAllowed;
  }
  
  
  /**
   * This method initiates an LdbCard cancel order requests.
   *
   * @param apiRequest API request object from the interface in.
   * @param apiResponse API response object to be returned to the interface.
   * @exception ETillAbortOperation Cause for abort.
   */
  public void cancelOrder(CancelOrderRequest apiRequest,
                          APIResponse apiResponse) 
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.cancelOrder()");
    
    // Validate current order state (ORDER_ORDERED, ORDER_REFUNDABLE, ORDER_CANCELED) and decide what to do
    if ((objFrameworkOrder.getCurrentState() == 1) ||
        (objFrameworkOrder.getCurrentState() == 2) ||
        (objFrameworkOrder.getCurrentState() == 5))
    {
      if (isCancelOrderAllowed())
      {
        // Move this order to an order canceled state
        objFrameworkOrder.setCurrentState(5);
        // Check delete order flag
        if (apiRequest.getDeleteOrder())
          Supervisor.pruneOrder(objFrameworkOrder);
        else
          Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
        
        apiResponse.setReturnCodes((short) 0, (short) 0);
      }
      else
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CancelOrder was requested but the order contains active payments and/or credits." +
                                   "\n\tPRC    = " + 11 +
                                   "\n\tSRC    = " + 204 +
                                   "\n\tState  = " + objFrameworkOrder.getCurrentState());
        
        throw new ETillAbortOperation((short) 11, (short) 204);
      }
    }
    else
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder CancelOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      throw new ETillAbortOperation((short) 11, (short) 204);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.cancelOrder()");
  }
  
  
  /**
   * This method is used to determine whether a cancel order request can be
   * processed for this order.  The rules are that the order cannot have
   * any active sub-transactions.
   *
   * @return true or false.
   */
  private boolean isCancelOrderAllowed()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.cancelOrderAllowed()");
    
    boolean cancelOrderAllowed = false;
    int activePaymentCount = 0;
    int activeCreditCount = 0;
    
    // Get all payment transactions
    Enumeration eachPayment = objFrameworkOrder.allPayments();      
    while (eachPayment.hasMoreElements())
    {
      Payment transaction = (Payment)eachPayment.nextElement();
      
      // Check to see if transaction is active
      if ((transaction.getCurrentState() != 5) &&
          (transaction.getCurrentState() != 4) &&
          (transaction.getCurrentState() != 0))
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CancelOrder was requested but the order contains an active payment." +
                                   "\n\tMerchant = " + transaction.getMerchantNumber() +
                                   "\n\tOrder    = " + transaction.getOrderNumber() +
                                   "\n\tPayment  = " + transaction.getTransactionNumber() +
                                   "\n\tState    = " + transaction.getCurrentState());
        
        activePaymentCount++;
      }
    }
    
    // Get all credit transactions
    Enumeration eachCredit = objFrameworkOrder.allCredits();      
    while (eachCredit.hasMoreElements())
    {
      Credit transaction = (Credit)eachCredit.nextElement();
      
      // Check to see if transaction is active
      if ((transaction.getCurrentState() != 4) &&
          (transaction.getCurrentState() != 3) &&
          (transaction.getCurrentState() != 0))
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard",
                                   "LdbCardOrder CancelOrder was requested but the order contains an active credit." +
                                   "\n\tMerchant = " + transaction.getMerchantNumber() +
                                   "\n\tOrder    = " + transaction.getOrderNumber() +
                                   "\n\tCredit   = " + transaction.getTransactionNumber() +
                                   "\n\tState    = " + transaction.getCurrentState());
        
        activeCreditCount++;
      }
    }
    
    // The cancel order is allowed if no active transactions
    if ((activePaymentCount + activeCreditCount) == 0)
      cancelOrderAllowed = true;
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.cancelOrderAllowed()");
    
    return cancelOrderAllowed;
  }
  
  
  /**
   * This method closes an existing payment for an  LdbCard order.
   *
   * @param transaction Payment transaction for this entry in the batch.
   * @exception ETillCassetteException Order is not in a valid state.
   */
  public void closePayment(Payment transaction)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.closePayment()");
    
    // Check the current order state
    if ((objFrameworkOrder.getCurrentState() != 1) &&
        (objFrameworkOrder.getCurrentState() != 2) &&
        (objFrameworkOrder.getCurrentState() != 6))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder ClosePayment was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      // The message inserts are positional: merchant, batch, order, transaction, state. The entry
      // for message 4010 presumably expects this exact order.
      Vector replacementStringList = new Vector();
      replacementStringList.addElement(objFrameworkOrder.getMerchantName());
      replacementStringList.addElement(transaction.getBatchNumber());
      replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
      replacementStringList.addElement(transaction.getTransactionNumber());
      replacementStringList.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));
      
      ErrorLog.log("LdbCard", "4010",
                   replacementStringList);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                              "4010",
                                                              replacementStringList));
    }
    
    // Have payment close itself
    ((LdbCardPayment)transaction.getCassetteTransaction()).closePayment();
    
    // The first payment to close moves an order from state 1 to state 2, which is the only state
    // in which refund and refundReversal are accepted. An order already in state 2 or 6 keeps its
    // state and is not queued for update again.
    if (objFrameworkOrder.getCurrentState() == 1)
    {
      // Change from ORDER_ORDERED to ORDER_REFUNDABLE state
      objFrameworkOrder.setCurrentState(2);
      Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
    }
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.closePayment()");
  }
  
  
  /**
   * This method closes an existing credit for an  LdbCard order.
   *
   * @param transaction Credit transaction for this entry in the batch.
   * @exception ETillCassetteException Order is not in a valid state.
   */
  public void closeCredit(Credit transaction)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardOrder.closeCredit()");
    
    // Check the current order state
    if ((objFrameworkOrder.getCurrentState() != 2) &&
        (objFrameworkOrder.getCurrentState() != 6))
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard",
                                 "LdbCardOrder CloseCredit was requested but the order is not in ORDER_REFUNDABLE or ORDER_CLOSED state." +
                                 "\n\tPRC    = " + 11 +
                                 "\n\tSRC    = " + 204 +
                                 "\n\tState  = " + objFrameworkOrder.getCurrentState());
      
      Vector replacementStringList = new Vector();
      replacementStringList.addElement(objFrameworkOrder.getMerchantName());
      replacementStringList.addElement(transaction.getBatchNumber());
      replacementStringList.addElement(objFrameworkOrder.getOrderNumber());
      replacementStringList.addElement(transaction.getTransactionNumber());
      replacementStringList.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));
      
      ErrorLog.log("LdbCard", "4011",
                   replacementStringList);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard",
                                                              "4011",
                                                              replacementStringList));
    }
    
    // Have credit close itself
    ((LdbCardCredit)transaction.getCassetteTransaction()).closeCredit();
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardOrder.closeCredit()");
  }
  
    
  /**
   * This is an accessor method to the cassette order's underlying account object.
   *
   * @return Account object.
   */
  public LdbCardAccount getAccount()
  {
    return objAccount;
  }
  
  
  /**
   * This is an accessor method to the account for the order.
   *
   * @return Account number.
   */
  public String getAccountNumber()
  {
    // Delegates to accountNumber(), so it throws if no account was found.
    return accountNumber();
  }
  
  
  /**
   * This is an accessor method to the amount which was approved for the order.
   *
   * @return Amount expressed in exp10 format.
   */
  public int getAmount()
  {
    return objAmount;
  }
  
  
  /**
   * This is an accessor method to the pan which was used on the order.
   *
   * @return Pan number.
   */
  public String getPan()
  {
    return objPan;
  }
  
  
  /**
   * This is an accessor method to the obscured pan which was used on the
   * order.  All but the last four characters are replaced by '*'.
   *
   * @return Obscured pan number.
   */
  public String getObscurePan()
  {
    // Only the trace output in createRecord and updateRecord uses this masked form; the database
    // columns always receive the full value from getPan().
    StringBuffer obscurePan = new StringBuffer(getPan());
    
    // Masks every character except the last four: for a 16-character PAN the loop runs i = 0..11,
    // giving twelve '*' and four visible digits. A PAN of four characters or fewer is returned
    // unchanged, because the loop bound (length - 5) is then negative. A null PAN throws here,
    // since StringBuffer cannot be built from null; the order-create constructor rejects a null
    // PAN, but a resurrected row could still hold one.
    for (int i = 0; i <= (obscurePan.length()-5); i++)
      obscurePan.setCharAt(i, '*');
    
    return obscurePan.toString();
  }
  
  
  /**
   * This is an accessor method to the brand which was used on the order.
   *
   * @return Card brand which was used.
   */
  public String getBrand()
  {
    return objBrand;
  }
  
  
  /**
   * This is an accessor method to the expiry date which was used on the order.
   *
   * @return Expiry date.
   */
  public String getExpiry()
  {
    return objExpiry;
  }
  
  
  /**
   * This is an accessor method to the address which was used on the order.
   *
   * @return Address.
   */
  public String getAddress()
  {
    return objAddress;
  }
  
  
  /**
   * This is an accessor method to the postal code which was used on the order.
   *
   * @return Postal code.
   */
  public String getPostalCode()
  {
    return objPostalCode;
  }
  
    
  /**
   * This is a mutator method for the cassette order's underlying account object.
   * It receives the merchant number and uses it to retrieve the related account.
   *
   * @param merchantNumber Merchant number to be used in account retrieval.
   * @param accountNumber Account number (not used).
   */
  public void setAccount(String merchantNumber, String accountNumber)
  {
    // Only the merchant number is used to find the account; the accountNumber argument is ignored.
    objAccount = LdbCardAccount.retrieveAccount(merchantNumber);
  }
  

  /**
   * This is an mutator method to the amount which was approved for the order.
   *
   * @param amount Amount expressed in exp10 format.
   */
  public void setAmount(int amount)
  {
    objAmount = amount;
  }
  
  
  /**
   * This is an mutator method to the pan which was used on the order.
   *
   * @param pan PAN number to be saved.
   */
  public void setPan(String pan)
  {
    objPan = pan;
  }
  
  
  /**
   * This is an mutator method to the brand which was used on the order.
   *
   * @param brand Card brand which was used.
   */
  public void setBrand(String brand)
  {
    objBrand = brand;
  }
  
  
  /**
   * This is an mutator method to the expiry date which was used on the order.
   *
   * @param expiry Expiry date used.
   */
  public void setExpiry(String expiry)
  {
    objExpiry = expiry;
  }

  
  /**
   * This is an mutator method to the address which was used on the order.
   *
   * @param address Address used.
   */
  public void setAddress(String address)
  {
    objAddress = address;
  }

  
  /**
   * This is an mutator method to the postal code which was used on the order.
   *
   * @param postalCode Postal code used.
   */
  public void setPostalCode(String postalCode)
  {
    objPostalCode = postalCode;
  }
  
}
