package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Cassette-side view of one framework payment. It keeps the authorization code and decline reason,
 * and persists them in CUSTOMPAYMENT under the key MerchantNumber, OrderNumber and PaymentNumber,
 * taken from the framework payment. State codes used here: 0 reset, 1 approved, 2 deposited, 3
 * closed, 4 declined, 5 void, 7 expired.
 */
public final class CustomOfflinePayment
  implements  CassetteTransaction, CustomOfflineConstants
{
  //  Instance data
  private Payment                 objFrameworkPayment = null;
  private String                  objAuthCode = null;
  private String                  objDeclineReason = null;


  /******************************************************************************
   * Constructor.
   *
   ******************************************************************************/
  public CustomOfflinePayment(Payment argFrameworkPayment, 
                              ParameterTable argProtocolData )
  {
    // Every trace call is guarded by isAnyoneTracing so the message strings are only built when
    // tracing is on.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.CustomOfflinePayment()");}

    //  Set instance data to default values
    objFrameworkPayment = argFrameworkPayment;

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.CustomOfflinePayment()");}

    return;
  }


  /******************************************************************************
   * Constructor (used in resurrecting a payment from persistent storage).
   *
   ******************************************************************************/
  public CustomOfflinePayment(Payment argFrameworkPayment)
    throws ETillAbortOperation
  {
    // Used when the payment already exists in storage. Construction fails with an abort if the
    // CUSTOMPAYMENT row is missing or the read fails.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.CustomOfflinePayment()");}

    //  Set the framework payment
    objFrameworkPayment = argFrameworkPayment;

    //  Populate the rest of the instance data from persistent storage
    resurrectPayment();

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.CustomOfflinePayment()");}

    return;
  }


  /******************************************************************************
   * Resets the cassette data.
   *
   ******************************************************************************/
  public void resetTransaction()
  {
    // Clears only the cassette fields. The framework payment's state and amounts are left
    // untouched.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.resetTransaction()");}

    //  Reset the instance data
    objAuthCode        = null;
    objDeclineReason   = null;

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.resetTransaction()");}

    return;
  }


  /******************************************************************************
   * Doubles single quotes so that a value can be embedded in an SQL literal.
   *
   ******************************************************************************/
  private static String escapeQuotes( String argValue )
  {
    // String.valueOf turns a null argument into the four-character text "null", so a null key
    // field is matched literally rather than with IS NULL. Example: O'Brien becomes O''Brien,
    // which keeps the quoted SQL literal intact.
    return String.valueOf(argValue).replace("'", "''");
  }


  /******************************************************************************
   * Populates the cassette data from persistent storage.
   *
   ******************************************************************************/
  private void resurrectPayment()
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.resurrectPayment()");}

    //  Read the database to retrieve the payment resurrection select statement.
    String                        varSelect;
    ResultSet                     varResult;
    ETillArchive                  varDatabase;

    //  Construct the select statement
    varSelect =   " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMPAYMENT"
                + " WHERE " + "MerchantNumber" + " = '"
                + escapeQuotes(objFrameworkPayment.getMerchantName()) + "' AND "
                + "OrderNumber" + " = '"
                + escapeQuotes(objFrameworkPayment.getOrderNumber()) + "' AND "
                + "PaymentNumber" + " = '"
                + escapeQuotes(objFrameworkPayment.getTransactionNumber()) + "'";

    //  Create database class to execute the select statement
    varDatabase = new ETillArchive();

    // The finally block always calls endQuery, both after a successful read and after either
    // abort. A failure inside endQuery is only traced and logged, so the earlier outcome (success
    // or the thrown abort) is what the caller sees.
    try
    {
      //  Use the database class to execute the query
      if( Trace.isAnyoneTracing() )
        { Trace.traceDatabaseRead("CustomOffline", "\n" + varSelect); }

      // Only the first matching row is read. If there is no row at all, the constructor fails with
      // abort codes 14/24001 instead of leaving the code and reason null.
      varResult = varDatabase.beginQuery(varSelect);
      //  Retrieve and process the resultSet
      if( varResult.next() )
      {
        //  Retrieve data from the result set and store locally.
        setAuthCode(    ETillArchive.readUTF8String(varResult,
                                                      "AuthCode"));
        // Both columns are read with the UTF-8 helper, matching how createRecord and updateRecord
        // write them.
        setReason(      ETillArchive.readUTF8String(varResult,
                                                      "DeclineReason"));
      }
      else 
      {
        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
                           "CustomOfflinePayment Resurrection failure.\n"
                         + "\tPRC = 14\n"
                         + "\tRC = 24001"); }

        //  Use ErrorLog class to log the failure to the appropriate error log.
        ErrorLog.logError("CustomOffline",
                          "5001",
                          null,
                          objFrameworkPayment.getMerchantName(),
                          objFrameworkPayment.getOrderNumber(),
                          objFrameworkPayment.getTransactionNumber());
      
        //  Return the failure response.
        throw new ETillAbortOperation((short)14, (short)24001);
      }
    } catch( SQLException varException )
      {
        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
                           "CustomOfflinePayment SQLException caught.\n"
                         + "\tPRC = 14\n"
                         + "\tRC = 24002"); }

        //  Use ErrorLog class to log the failure to the appropriate error log.
        ErrorLog.logError("CustomOffline",
                          "5002",
                          varException,
                          objFrameworkPayment.getMerchantName(),
                          objFrameworkPayment.getOrderNumber(),
                          objFrameworkPayment.getTransactionNumber());
      
        //  Return the failure response.
        throw new ETillAbortOperation((short)14, (short)24002);
      }
    finally 
    {
      //  Release the query resources in the database class.
      try { varDatabase.endQuery(); }
      catch( SQLException varException )
      {
        // A cleanup failure never throws, so it cannot replace an exception already in flight from
        // the try block.
        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
                           "CustomOfflinePayment SQL Exception caught.\n"
                         + "\tPRC = 14\n"
                         + "\tRC = 24003"); }
        //  Use ErrorLog class to log the failure to the appropriate error log.
        ErrorLog.logError("CustomOffline",
                          "5003",
                          varException,
                          objFrameworkPayment.getMerchantName(),
                          objFrameworkPayment.getOrderNumber(),
                          objFrameworkPayment.getTransactionNumber());
      }
    }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.resurrectPayment()");}

    return;
  }


  /******************************************************************************
   * Create database record.
   *
   ******************************************************************************/
  public void createRecord(Connection argConnection)
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.createRecord()");}

    //  Create database record to hold the payment information
    try
    {
      // The statement is closed only after executeUpdate returns normally. On an SQLException the
      // method goes straight to the abort.
      String           varInsert;
      PreparedStatement          varStatement;

      //  Define the query
      varInsert =   " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMPAYMENT"
                  + " (" + "MerchantNumber" + ", "
                  + "OrderNumber" + ", "
                  + "PaymentNumber" + ", "
                  + "AuthCode" + ", "
                  + "DeclineReason"
                  + ") VALUES (?, ?, ?, ?, ?)";

      //  If tracing is active, write the trace information for the query
      if( Trace.isAnyoneTracing() )
        { Trace.traceDatabaseWrite("CustomOffline",
                            "\n" + varInsert + "\n"
                          + "MerchantNumber"
                          + " = " + objFrameworkPayment.getMerchantName() + "\n"
                          + "OrderNumber"
                          + " = " + objFrameworkPayment.getOrderNumber() + "\n"
                          + "PaymentNumber"
                          + " = " + objFrameworkPayment.getTransactionNumber() + "\n"
                          + "AuthCode"
                          + " = " + getAuthCode() + "\n"
                          + "DeclineReason"
                          + " = " + getReason() + "\n");
        }

      //  Create the query object
      varStatement = argConnection.prepareStatement(varInsert);

      //  Prepare to plug in the parameters
      varStatement.clearParameters();
      //  Plug in the parameters
      ETillArchive.addString(objFrameworkPayment.getMerchantName(),      varStatement, 1);
      // Parameter positions must follow the column list in the INSERT: the three key fields first,
      // then AuthCode and DeclineReason. The key fields use addString, while the free-text fields
      // use addUTF8String.
      ETillArchive.addString(objFrameworkPayment.getOrderNumber(),       varStatement, 2);
      ETillArchive.addString(objFrameworkPayment.getTransactionNumber(), varStatement, 3);
      ETillArchive.addUTF8String(getAuthCode(),         varStatement, 4);
      ETillArchive.addUTF8String(getReason(),           varStatement, 5);
  
      //  Execute the query
      varStatement.executeUpdate();

      //  Clean up the query object
      varStatement.close();
    } catch( SQLException varException )
      {
        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
                           "CustomOfflinePayment SQLException caught.\n"
                         + "\tPRC = 14\n"
                         + "\tRC = 24005"); }

        //  Use ErrorLog class to log the failure to the appropriate error log.
        ErrorLog.logError("CustomOffline",
                          "5005",
                          varException,
                          objFrameworkPayment.getMerchantName(),
                          objFrameworkPayment.getOrderNumber(),
                          objFrameworkPayment.getTransactionNumber());
      
        //  Return the failure response.
        throw new ETillAbortOperation((short)14, (short)24005);
      }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.createRecord()");}

    return;
  }


  /******************************************************************************
   * Update database record.
   *
   ******************************************************************************/
  public void updateRecord( Connection argConnection )
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.updateRecord()");}

    //  Update database record containing the payment information
    try
    {
      String           varUpdate;
      PreparedStatement          varStatement;

      //  Define the query
      varUpdate =   " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMPAYMENT"
                  + " SET " + "AuthCode"   + "= ?, "
                  + "DeclineReason"   + "= ?  "
                  + " WHERE " + "MerchantNumber"  + " = ? AND "
                  + "OrderNumber"   + " = ? AND "
                  + "PaymentNumber"   + " = ?";

      //  If tracing is active, write the trace information for the query
      if( Trace.isAnyoneTracing() )
        { Trace.traceDatabaseWrite("CustomOffline",
                            "\n" + varUpdate + "\n"
                          + "AuthCode"
                          + " = " + getAuthCode() + "\n"
                          + "DeclineReason"
                          + " = " + getReason() + "\n"
                          + "MerchantNumber"
                          + " = " + objFrameworkPayment.getMerchantName() + "\n"
                          + "OrderNumber"
                          + " = " + objFrameworkPayment.getOrderNumber() + "\n"
                          + "PaymentNumber"
                          + " = " + objFrameworkPayment.getTransactionNumber() + "\n");
        }

      //  Create the query object
      varStatement = argConnection.prepareStatement(varUpdate);

      //  Prepare to plug in the parameters
      varStatement.clearParameters();
      //  Plug in the parameters
      ETillArchive.addUTF8String(getAuthCode(),         varStatement, 1);
      // In the UPDATE the SET values take positions 1 and 2 and the key fields take 3 to 5.
      // Reordering the SQL text requires renumbering these calls to match.
      ETillArchive.addUTF8String(getReason(),           varStatement, 2);
      ETillArchive.addString(objFrameworkPayment.getMerchantName(), varStatement, 3);
      ETillArchive.addString(objFrameworkPayment.getOrderNumber(), varStatement, 4);
      ETillArchive.addString(objFrameworkPayment.getTransactionNumber(), varStatement, 5);

      //  Execute the query
      varStatement.executeUpdate();

      //  Clean up the query object
      varStatement.close();
    } catch( SQLException varException )
      {
        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
                           "CustomOfflinePayment SQLException caught.\n"
                         + "\tPRC = 14\n"
                         + "\tRC = 24007"); }

        //  Use ErrorLog class to log the failure to the appropriate error log.
        ErrorLog.logError("CustomOffline",
                          "5007",
                          varException,
                          objFrameworkPayment.getMerchantName(),
                          objFrameworkPayment.getOrderNumber(),
                          objFrameworkPayment.getTransactionNumber());
      
        //  Return the failure response.
        throw new ETillAbortOperation((short)14, (short)24007);
      }
  
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.updateRecord()");}

    return;
  }


  /******************************************************************************
   * Delete database record.
   *
   ******************************************************************************/
  public void deleteRecord( Connection argConnection )
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.deleteRecord()");}

    //  Delete the database record holding the payment information
    try
    {
      String           varDelete;
      PreparedStatement          varStatement;

      //  Define the query
      varDelete =   " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMPAYMENT"
                  + " WHERE "
                  + "MerchantNumber" + " = ? AND "
                  + "OrderNumber" + " = ? AND "
                  + "PaymentNumber" + " = ?";
  
      //  If tracing is active, write the trace information for the query
      if( Trace.isAnyoneTracing() )
        { Trace.traceDatabaseWrite("CustomOffline",
                            "\n" + varDelete + "\n"
                          + "MerchantNumber"
                          + " = " + objFrameworkPayment.getMerchantName() + "\n"
                          + "OrderNumber"
                          + " = " + objFrameworkPayment.getOrderNumber() + "\n"
                          + "PaymentNumber"
                          + " = " + objFrameworkPayment.getTransactionNumber() + "\n");
        }

      //  Create the query object
      varStatement = argConnection.prepareStatement(varDelete);

      // Prepare to plug in the parameters
      varStatement.clearParameters();
      //  Plug in the parameters
      ETillArchive.addString(objFrameworkPayment.getMerchantName(), varStatement, 1);
      // Positions match the three key columns in the WHERE clause, in that order.
      ETillArchive.addString(objFrameworkPayment.getOrderNumber(), varStatement, 2);
      ETillArchive.addString(objFrameworkPayment.getTransactionNumber(), varStatement, 3);

      //  Execute the query
      varStatement.executeUpdate();

      //  Clean up the query object
      varStatement.close();
    } catch( SQLException varException )
    {
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment SQLException caught.\n"
                       + "\tPRC = 14\n"
                       + "\tRC = 24009"); }

      //  Use ErrorLog class to log the failure to the appropriate error log.
      ErrorLog.logError("CustomOffline",
                        "5009",
                        varException,
                        objFrameworkPayment.getMerchantName(),
                        objFrameworkPayment.getOrderNumber(),
                        objFrameworkPayment.getTransactionNumber());
  
      //  Return the failure response.
      throw new ETillAbortOperation((short)14, (short)24009);
    }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.deleteRecord()");}

      return;
  }


  /******************************************************************************
   * Authorizes a payment.
   *
   ******************************************************************************/
  public void approve(ApproveRequest    argRequest,
                      APIResponse       argResponse)
    throws ETillAbortOperation
  {
    // Approve is accepted only from state 0, 4 or 5, so a declined or voided payment can be
    // approved again. Any other state aborts with 11/205 before anything is changed.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.approve()");}

    //  Verify that payment is in PAYMENT_RESET, PAYMENT_DECLINED or PAYMENT_VOID state
    if(    objFrameworkPayment.getCurrentState()   != 0
        && objFrameworkPayment.getCurrentState()   != 4
        && objFrameworkPayment.getCurrentState()   != 5 )
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Approve was requested but the payment "
                       + "is not in PAYMENT_RESET, PAYMENT_DECLINED,  or PAYMENT_VOID state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC    = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      throw new ETillAbortOperation((short)11,
                                    (short)205);
    }

    // Get the protocol data of the request.
    ParameterTable               varParameters = argRequest.getProtocolData();

    // Supplying both $AUTHCODE and $DECLINEREASON aborts with 32/1098. This check runs before the
    // amount check and before either field is stored.
    if( ( (String) varParameters.get( "$AUTHCODE" ) ) != null &&
      ( (String) varParameters.get( "$DECLINEREASON" ) ) != null )
      {
          if( Trace.isAnyoneTracing() )
            { Trace.traceErrorOccurred("CustomOffline",
              "CustomOfflinePayment Payment authorization declined. \n"
              + "\tPRC = 32\n"
              + "\tRC = 1098"
              + "\n\tReason = Both cannot be specified on the same request."); }

          throw new ETillAbortOperation((short)32,
                                        (short)1098);
      }

    //  Get the framework order of the request and retrieve the associated
    //  cassette order instance
    Order                   varFrameworkOrder;
    CustomOfflineOrder      varCassetteOrder;
    CustomOfflineAccount    varAccount;

    varFrameworkOrder       = argRequest.getOrder();       
    varCassetteOrder        = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
    // The order total is checked before the codes are stored, so a rejected amount leaves this
    // payment's fields unchanged.
    varAccount              = varCassetteOrder.getAccount();

    //  Verify that approval amount would not be more than the order amount.
    checkApprovalAmount(varFrameworkOrder, varCassetteOrder);

       //  Take the authorization code and decline reason from the protocol data.
       if( (String) varParameters.get( "$AUTHCODE" ) != null )
       {
          // The code and reason are stored before authorizePayment is called, because the account
          // receives this object and can read them.
          setAuthCode( (String) varParameters.get( "$AUTHCODE" ) );
       }

       if( (String) varParameters.get( "$DECLINEREASON" ) != null )
       {
          setReason( (String) varParameters.get( "$DECLINEREASON" ) );
       }

    //  Approve the payment with the account.
    if( varAccount.authorizePayment(this) )
    {
      //  Approval was successful
      //  Add the payment amount to the order approval amount
      //  Update the order in the Updates table
      varCassetteOrder.setAmount(varCassetteOrder.getAmount() + objFrameworkPayment.getAmount());
      // The order's approved total grows only when authorization succeeds. A decline leaves it
      // unchanged.
      Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
      //  Set approval status for payment to PAYMENT_APPROVED
      objFrameworkPayment.setCurrentState(1);
      //  Record approval timestamp
      objFrameworkPayment.setApproveTime(System.currentTimeMillis(), false);
      //  Return the success result
      argResponse.setReturnCodes((short)0, (short)0);
    }
    else
    {
      //  Approval was unsuccessful.  Set approval status for
      //  payment to PAYMENT_DECLINED
      objFrameworkPayment.setCurrentState(4);
      argResponse.setReturnCodes((short)34, (short)1041);

      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
          "CustomOfflinePayment Payment authorization declined. \n"
          + "\tPRC = 34\n"
          + "\tRC = 1041"
          + "\n\tReason = " + getReason()); }
    }

    //  Add the payment to either the Creates (newly created payment) or
    //  Updates (payment resurrected from persistent storage)
    if( objFrameworkPayment.isNewTransaction() )
    {
      // The payment is queued on both the approved and the declined path. It goes to the create
      // list only on its first approve and to the update list otherwise.
      Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkPayment);
    }
    else
    {
      Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);
    }

    // Clearing the flag means any later operation treats this payment as an update rather than a
    // new record.
    objFrameworkPayment.setNewTransaction(false);

    // Deposit is attempted only if authorization just succeeded and the request asked for it. The
    // deposited amount comes from the request, not from the payment's own amount.
    if(        objFrameworkPayment.getCurrentState() == 1
        && argRequest.getDepositFlag() )

    {
      //  If deposit is requested, and the deposit is authorized, the
      //  payment status is set to PAYMENT_DEPOSITED
      int     varAmount;
      //  Deposit the payment with the account.
      varAmount = argRequest.getAmount().getAmount();
      // A failed capture leaves the payment approved with return codes 34/1041. Note that
      // deposit() reports the same failure as 34/1040.
      if( varAccount.capturePayment(this, varAmount, varFrameworkOrder) )
      {
        //  Deposit was successful
        //  Assign the deposit amount to the payment
        objFrameworkPayment.setDepositAmount(varAmount);
        //  Set deposit status for payment to PAYMENT_DEPOSITED
        objFrameworkPayment.setCurrentState(2);

        // The batch is queued for update only after a successful capture.
        Batch               varBatch;
        //  Select a batch for the payment.
        varBatch = CustomOfflineCassette.selectBatch(objFrameworkPayment);

        //  Add the payment to the batch.
        varBatch.addPayment(objFrameworkPayment);

        //  Update the batch in the Updates table
        Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

        //  Return the success result
        argResponse.setReturnCodes((short)0, (short)0);
      }
      else
      {
        //  Deposit was unsuccessful
        //  Set payment status back to PAYMENT_APPROVED
        objFrameworkPayment.setCurrentState(1);
        //  Return the failure result
        argResponse.setReturnCodes((short)34, (short)1041);

        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
            "CustomOfflinePayment Payment capture declined. \n"
            + "\tPRC = 34\n"
            + "\tRC = 1041"
            + "\n\tReason = " + getReason()); }
      }

      //  Update the payment status in the Updates table
      Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);
    }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.approve()");}

    return;
  }


  /******************************************************************************
   * Verifies that the amount of an approval request would not make the total
   * amount approved for the order more than the total order amount.
   *
   ******************************************************************************/
  private void checkApprovalAmount( Order argFrameworkOrder, 
                                    CustomOfflineOrder argOrder)
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.checkApprovalAmount()"); }

    int     varPaymentAmount;
    int     varApprovedAmount;
    int     varOrderAmount;

    //  Check the amount of the new payment approval.
    varPaymentAmount = objFrameworkPayment.getAmount();

    //  Check the amount approved so far against the order total.
    varApprovedAmount = argOrder.getAmount();

    //  Retrieve the order amount
    varOrderAmount = argFrameworkOrder.getAmount().getAmount();

    // Rejects only when the total would exceed the order amount; reaching it exactly is allowed.
    // Example: order 1000, approved 800, payment 300 gives 1100 > 1000, so it aborts with 7/117; a
    // payment of 200 passes.
    if( (varPaymentAmount + varApprovedAmount) > varOrderAmount )
    {
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Approval amount too large.\n"
                       + "\tPRC = 7\n"
                       + "\tRC = 117"); }

      throw new ETillAbortOperation( (short)7, (short)117 );
    }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline", 
                          "CustomOfflinePayment.checkApprovalAmount()"); }

    return;
  }


  /******************************************************************************
   * Changes the authorized amount of a payment; a new amount of zero (0)
   * voids the authorization.
   *
   ******************************************************************************/
  public void approveReversal(ApproveReversalRequest   argRequest,
                              APIResponse              argResponse)
    throws ETillAbortOperation
  {
    // Accepts state 1 or 7. An expired payment can therefore be re-authorized or voided through
    // this path.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.approveReversal()");}

    //  Verify that payment is approved (state 1) or expired (state 7)
    if(    objFrameworkPayment.getCurrentState()   != 1
        && objFrameworkPayment.getCurrentState()   != 7)
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment ApproveReversal was requested but the payment "
                       + "is not in PAYMENT_APPROVED state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC    = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      throw new ETillAbortOperation((short)11,
                                    (short)205);
    }

    //  Get the framework order of the request and retrieve the associated
    //  cassette order instance
    Order                   varFrameworkOrder;
    CustomOfflineOrder      varCassetteOrder;
    CustomOfflineAccount    varAccount;

    varFrameworkOrder       = argRequest.getOrder();
    varCassetteOrder        = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
    // The amount check runs before the account is contacted, so an oversized new amount aborts
    // with nothing changed.
    varAccount              = varCassetteOrder.getAccount();

    //  Verify that approval amount would not be more than the order amount.
    checkReversalAmount(    varFrameworkOrder,
                            varCassetteOrder,
                            argRequest.getAmount().getAmount());

    //  Void the authorization with the account.
    if( varAccount.voidPayment( this, objFrameworkPayment.getAmount() ) )
    {
      // The old amount is voided first. The payment amount is then set to the requested amount
      // before authorizePayment, so the account authorizes the new figure. On a decline the
      // payment keeps the new amount and its old approval is gone, and the old amount is removed
      // from the order total.
      int     varOldAmount;

      // Save off the old amount still counted in the order total (none once expired).
      varOldAmount = objFrameworkPayment.getCurrentState() == 7 ? 0 : objFrameworkPayment.getAmount();
      // Set the payment's amount to the new amount. 
      objFrameworkPayment.setAmount( argRequest.getAmount().getAmount() );

      // If the amount to now be authorized is 0, the payment is now in PAYMENT_VOID state. 
      if( argRequest.getAmount().getAmount() == 0 )
      {
         //  Void was successful
         //  Subtract the payment amount from the order approval amount
         //  Update the order in the Updates table
         varCassetteOrder.setAmount( varCassetteOrder.getAmount() - varOldAmount );
         // A new amount of zero is a full void: the old amount is removed from the order total and
         // the state becomes 5.
         Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
         //  Set approval status for payment to PAYMENT_VOID
         objFrameworkPayment.setCurrentState( 5 );
         //  Return the success code
         argResponse.setReturnCodes( (short)0, (short)0 );
      }
      else 
      {
         if( varAccount.authorizePayment(this) )
         {
            //  Void was successful
            //  Subtract the payment amount from the order approval amount
            //  Update the order in the Updates table
            //  Add in the new authorization amount
            varCassetteOrder.setAmount( varCassetteOrder.getAmount() - 
                    varOldAmount + argRequest.getAmount().getAmount() );
            // Example: order total 800, old 300, new 250 gives 800 - 300 + 250 = 750.
            Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
            //  Set approval status for payment to PAYMENT_APPROVED
            objFrameworkPayment.setCurrentState(1);
            //  Return the success code
            argResponse.setReturnCodes( (short)0, (short)0 );
         }
         else
         {
            //  Approval was unsuccessful.  Set approval status for
            //  payment to PAYMENT_DECLINED
            objFrameworkPayment.setCurrentState(4);
            varCassetteOrder.setAmount( varCassetteOrder.getAmount() - varOldAmount );
            Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
            argResponse.setReturnCodes( (short)34, (short)1041 );
         }
      }

    }
    else
    {
      //  Void was unsuccessful.  Payment authorization amount remains unchanged.
      objFrameworkPayment.setCurrentState(1);
      // If the void fails the state is forced to 1, even when the payment started in state 7.
      argResponse.setReturnCodes( (short)34, (short)1041 );

      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Payment void declined. \n"
                       + "\tPRC = 34\n"
                       + "\tRC = 1041"
                       + "\n\tReason = " + getReason()); }
    }

    //  Update the payment status in the Updates table
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.approveReversal()");}

    return;
  }


  /******************************************************************************
   * Verifies that the amount of an approval reversal would not make the total
   * amount approved for the order more than the total order amount.
   *
   ******************************************************************************/
  private void checkReversalAmount( Order argFrameworkOrder, 
                                    CustomOfflineOrder argOrder, int argNewAmount )
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.checkReversalAmount()"); }

    int     varPaymentAmount;
    int     varApprovedAmount;
    int     varOrderAmount;

    //  Check the amount of the new payment authorization.
    varPaymentAmount = objFrameworkPayment.getCurrentState() == 7 ? 0 : objFrameworkPayment.getAmount();

    //  Check the amount approved so far against the order total.
    varApprovedAmount = argOrder.getAmount();

    //  Retrieve the order amount
    varOrderAmount = argFrameworkOrder.getAmount().getAmount();

    // This payment's current amount is swapped out for the new one before comparing. Example:
    // approved 800, this payment 300, order 1000. A new amount of 400 gives 900, which passes; 600
    // gives 1100, which aborts with 7/117.
    if( ((varApprovedAmount - varPaymentAmount) + argNewAmount) > varOrderAmount )
    {
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Approval amount too large.\n"
                       + "\tPRC = 7\n"
                       + "\tRC = 117"); }

      throw new ETillAbortOperation( (short)7, (short)117 );
    }

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline", 
                          "CustomOfflinePayment.checkReversalAmount()"); }

    return;
  }


  /******************************************************************************
   * Deposits a payment.
   *
   ******************************************************************************/
  public void deposit(DepositRequest    argRequest,
                      APIResponse       argResponse)
    throws ETillAbortOperation
  {
    // Deposit is allowed only from state 1. The captured amount is the request amount and is
    // stored as the deposit amount.
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.deposit()");}

    //  Verify that payment is in PAYMENT_APPROVED state
    if( objFrameworkPayment.getCurrentState() != 1 )
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Deposit was requested but the payment "
                       + "is not in PAYMENT_APPROVED state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC    = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      throw new ETillAbortOperation((short)11,
                                    (short)205);
    }

    //  Get the framework order of the request and retrieve the associated
    //  cassette order instance
    Order                   varFrameworkOrder;
    CustomOfflineOrder      varCassetteOrder;
    CustomOfflineAccount    varAccount;

    varFrameworkOrder       = argRequest.getOrder();       
    varCassetteOrder        = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
    varAccount              = varCassetteOrder.getAccount();

    int     varAmount;

    //  Get the amount of the payment
    varAmount = argRequest.getAmount().getAmount();

    //  Deposit the payment with the account.  If the deposit is successful,
    //  the payment status is set to PAYMENT_DEPOSITED
    if  (varAccount.capturePayment(this, varAmount, varFrameworkOrder))
    {
      //  Deposit was successful
      //  Assign the deposit amount to the payment
      objFrameworkPayment.setDepositAmount(varAmount);
      //  Set deposit status for payment to PAYMENT_DEPOSITED
      objFrameworkPayment.setCurrentState(2);

      //  Add the payment to a batch for processing
      Batch   varBatch;

      //  Select a batch for the payment.
      varBatch = CustomOfflineCassette.selectBatch(objFrameworkPayment);

      //  Add the payment to the batch.
      varBatch.addPayment(objFrameworkPayment);

      //  Update the batch in the Updates table
      Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

      //  Return the success result
      argResponse.setReturnCodes((short)0, (short)0);
    }
    else
    {
      //  Deposit was unsuccessful
      //  Set payment status back to PAYMENT_APPROVED
      objFrameworkPayment.setCurrentState(1);
      //  Return the failure result
      argResponse.setReturnCodes((short)34, (short)1040);

      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Payment capture declined. \n"
                       + "\tPRC = 34\n"
                       + "\tRC = 1040"
                       + "\n\tReason = " + getReason()); }
    }

    //  Update the payment status in the Updates table
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.deposit()");}

    return;
  }


  /******************************************************************************
   * Closes a deposited payment.
   *
   ******************************************************************************/
  public void closePayment()
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.closePayment()");}

    //  Verify that payment is in PAYMENT_DEPOSITED state
    if( objFrameworkPayment.getCurrentState() != 2 )
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment ClosePayment was requested but the payment "
                       + "is not in PAYMENT_DEPOSITED state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC    = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      // The log inserts are, in this order: merchant, batch, order, transaction, state. Message
      // 5010 consumes them in that order. The error is thrown as ETillCassetteException carrying
      // the looked-up message, not as an ETillAbortOperation.
      Vector                      varVector;

      //  Build a vector of information to insert into the error log.
      varVector = new Vector();
      varVector.addElement(objFrameworkPayment.getMerchantName());
      varVector.addElement(objFrameworkPayment.getBatchNumber());
      varVector.addElement(objFrameworkPayment.getOrderNumber());
      varVector.addElement(objFrameworkPayment.getTransactionNumber());
      varVector.addElement(Integer.toString(objFrameworkPayment.getCurrentState()));
  
      //  Use the ErrorLog class to log the error.
      ErrorLog.log("CustomOffline", "5010", varVector);
  
      throw new ETillCassetteException(
                  ErrorLog.lookupMessage("CustomOffline",
                                         "5010",
                                         varVector));
    }

    //  Set the payment status to PAYMENT_CLOSED
    objFrameworkPayment.setCurrentState(3);

    //  Update the payment status in the Updates table
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.closePayment()");}

    return;
  }


  /******************************************************************************
   * Cancels the authorization of a payment due to expiration.
   *
   ******************************************************************************/
  public void approvalExpiration(ApprovalExpirationRequest   argRequest,
                                 APIResponse                argResponse)
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.approvalExpiration()");}

    //  Verify that payment is in PAYMENT_APPROVED state
    if(    objFrameworkPayment.getCurrentState()   != 1)
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment ApprovalExpiration was requested but the payment "
                       + "is not in PAYMENT_APPROVED state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC     = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      throw new ETillAbortOperation((short)11,
                                    (short)205);
    }

    //  Get the framework order of the request and retrieve the associated
    //  cassette order instance
    Order                   varFrameworkOrder;
    // Only an approved payment can expire.
    CustomOfflineOrder      varCassetteOrder;
    CustomOfflineAccount    varAccount;

    varFrameworkOrder       = argRequest.getOrder();       
    varCassetteOrder        = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
    varAccount              = varCassetteOrder.getAccount();

    //  Expire the authorization with the account.
    if(varAccount.expireApproval())
    {
      // On success the payment's amount is removed from the order's approved total while the
      // payment amount itself is kept, so a later approveReversal from state 7 does not subtract
      // it from the order total again.
      int     varOldAmount;

      // Save off the old amount.
      varOldAmount = objFrameworkPayment.getAmount();

      //  Expire was successful
      //  Subtract the payment amount from the order approval amount
      //  Update the order in the Updates table
      varCassetteOrder.setAmount(varCassetteOrder.getAmount() - varOldAmount);
      Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
      //  Set approval status for payment to the expired state
      objFrameworkPayment.setCurrentState(7);
      //  Return the success code
      argResponse.setReturnCodes((short)0, (short)0);
    }
    else
    {
      //  Expire was unsuccessful.  Payment authorization amount remains unchanged.
      objFrameworkPayment.setCurrentState(1);
      // A failed expiry keeps the payment approved and the order total unchanged.
      argResponse.setReturnCodes((short)34, (short)1041);

      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment Payment approvalExpiration declined. \n"
                       + "\tPRC = 34\n"
                       + "\tRC = 1041"); }
    }

    //  Update the payment status in the Updates table
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.approvalExpiration()");}

    return;
  }


  /******************************************************************************
   * Deposit Reversal
   *
   ******************************************************************************/
  public void depositReversal(DepositReversalRequest   argRequest,
                              APIResponse              argResponse)
    throws ETillAbortOperation
  {
    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionEntry("CustomOffline",
                          "CustomOfflinePayment.depositReversal()");}

    //  Verify that payment is in PAYMENT_DEPOSITED state
    if( objFrameworkPayment.getCurrentState() != 2 )
    {
      //  Return the error code
      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
                         "CustomOfflinePayment DepositReversal was requested but the payment "
                       + "is not in PAYMENT_DEPOSITED state.\n"
                       + "\tPRC    = 11\n"
                       + "\tRC    = 205\n"
                       + "\tState  = " + objFrameworkPayment.getCurrentState()); }

      throw new ETillAbortOperation((short)11,
                                    (short)205);
    }

    //  Get the framework order of the request and retrieve the associated
    //  cassette order instance
    Order                   varFrameworkOrder;
    CustomOfflineOrder      varCassetteOrder;
    CustomOfflineAccount    varAccount;

    varFrameworkOrder       = argRequest.getOrder();       
    varCassetteOrder        = (CustomOfflineOrder)varFrameworkOrder.getCassetteOrder();
    varAccount              = varCassetteOrder.getAccount();

    //  Void the deposit with the account.  If the void is successful, the
    //  payment is removed from its batch and authorized again.
    if(varAccount.voidPayment(this, objFrameworkPayment.getDepositAmount()))
    {
      // selectBatch is called again with the same payment and is relied on to return the batch the
      // deposit added it to.
      Batch   varBatch;

      //  Select the batch for the payment.
      varBatch = CustomOfflineCassette.selectBatch(objFrameworkPayment);

      //  Remove the payment from the batch.
      varBatch.removePayment(objFrameworkPayment);

      //  Set the deposit amount back to zero.
      objFrameworkPayment.setDepositAmount(0);

      //  Update the batch in the Updates table
      Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

      //  Re-do the authorization.
      if(varAccount.authorizePayment(this))
      {
        //  Approval was successful
        //  Set approval status for payment to PAYMENT_APPROVED
        objFrameworkPayment.setCurrentState(1);
        //  Return the success result
        argResponse.setReturnCodes((short)0, (short)0);
      }
      else
      {
        //  Approval was unsuccessful.  Set approval status for
        //  payment to PAYMENT_DECLINED
        objFrameworkPayment.setCurrentState(4);
        // After the deposit is voided, a failed re-authorization leaves the payment declined. It
        // is out of its batch with deposit amount 0, and its amount leaves the order total.
        varCassetteOrder.setAmount( varCassetteOrder.getAmount() - objFrameworkPayment.getAmount() );
        Supervisor.getThreadCommitPoint().addToUpdateList(varFrameworkOrder);
        argResponse.setReturnCodes((short)34, (short)1041);

        if( Trace.isAnyoneTracing() )
          { Trace.traceErrorOccurred("CustomOffline",
            "CustomOfflinePayment Payment authorization declined. \n"
            + "\tPRC = 34\n"
            + "\tRC = 1041"
            + "\n\tReason = " + getReason()); }
      }
    }
    else
    {
      //  DepositReversal was unsuccessful
      //  Payment remains deposited.
      objFrameworkPayment.setCurrentState(2);
      // A failed void leaves the payment deposited and still in its batch.
      argResponse.setReturnCodes((short)34, (short)1041);

      if( Trace.isAnyoneTracing() )
        { Trace.traceErrorOccurred("CustomOffline",
          "CustomOfflinePayment Payment void declined. \n"
          + "\tPRC = 34\n"
          + "\tRC = 1041"
          + "\n\tReason = " + getReason()); }
    }

    //  Update the payment status in the Updates table
    Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

    if( Trace.isAnyoneTracing() )
      { Trace.traceFunctionExit("CustomOffline",
                          "CustomOfflinePayment.depositReversal()");}

    return;
  }


  //  Accessor methods
  //
  public String getAuthCode()
  {
    return objAuthCode;
  }


  public Payment getFrameworkPayment()
  {
    return objFrameworkPayment;
  }


  public String  getReason()
  {
    return objDeclineReason;
  }


  //  Update methods
  //
  public void setAuthCode( String argAuthCode )
  {
    objAuthCode = argAuthCode;
  }


  public void  setReason( String argDeclineReason )
  {
    objDeclineReason = argDeclineReason;
  }

}
