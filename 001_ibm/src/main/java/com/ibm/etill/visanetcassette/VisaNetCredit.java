package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This the implementation of the Cassette Adapter Credit Object for the
 * VisaNetCassette.
 */

public final class VisaNetCredit implements CassetteTransaction,
                                            VisaNetConstants,
                                            VisaNetReturnCodes 
{
        

    /**
     ** Fields
     **/

    // The framework credit that we are shadowing.

    private Credit frameworkCredit = null;
    

    // The transaction date.  It is referenced by the database.

    private String transactionDate = null;


    // The transaction time.  It is referenced by the database.

    private String transactionTime = null;



    /**
     ** Constructors
     **/

    /**
     * A public constructor.
     * @param   frameworkCredit   A framework Credit to associate this
     *                            VisaNetCredit with 
     * @param   protocolData      Contains extra protocol specific data
     *                            not stored in the credit object.
     */

    public VisaNetCredit (Credit frameworkCredit, 
                          ParameterTable protocolData)
    {
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.VisaNetCredit()");

        
        // Store the reference to the framework credit.
        this.frameworkCredit = frameworkCredit;


        // Set the transactionDate and Time.
        
        Date currentDate = new Date ();
        
        // The date and time are read from one Date instance, so they always describe the same
        // instant. Formatting them from two separate clock reads could pair a date with a time
        // from the next day just after midnight.
        SimpleDateFormat dateFormatter = 
             new SimpleDateFormat ("MMdd", Locale.US);

        // Month and day only, with no year. For example, March 7 becomes "0307". Locale.US keeps
        // the digits ASCII whatever the default locale is.
        transactionDate = dateFormatter.format (currentDate);

        // This is a 24-hour clock with no separators. For example, 2:05:09 PM becomes "140509".
        SimpleDateFormat timeFormatter = 
             new SimpleDateFormat ("HHmmss", Locale.US);

        transactionTime = timeFormatter.format (currentDate);

        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.VisaNetCredit()");

    }



    /**
     * A public constructor that restores the VisaNetCredit from the database.
     * @param   frameworkCredit   A framework Credit to associate this
     *                            VisaNetCredit with 
     * @exception ETillAbortOperation Thrown if there is a problem resurrecting
     *                                the Credit object.
     */
    public VisaNetCredit (Credit frameworkCredit)
      throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.VisaNetCredit()");

        // Set the framework credit
        
        this.frameworkCredit = frameworkCredit;


        // Resurrect the VisaNetCredit

        resurrectCredit ();

        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.VisaNetCredit()");
    }



    /**
     ** CassetteTransaction Methods
     **/

    public void resetTransaction ()
    {
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.resetTransaction()");



        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.resetTransaction()");
    }
    


    /**
     ** Database Methods.
     **/

    /**
     * Doubles single quotes so the value can be placed inside a quoted
     * SQL literal.
     */
    private static String escapeSqlLiteral (String value)
    {
        // Doubling each quote keeps a value like O'Brien as a single literal, 'O''Brien'.
        // String.valueOf turns a null value into the text "null", so a null key matches the stored
        // string "null" and never SQL NULL.
        return String.valueOf (value).replace ("'", "''");
    }

    /**
     * resurrectCredit is called by the constructor to retrieve
     * the database fields to populate the private data fields.
     * @exception ETillAbortOperation Thrown if it cannot find itself
     *                                in the database, or if it encounters a
     *                                database problem.
     */
    private void resurrectCredit ()
      throws ETillAbortOperation
    {
        // Returns only after both transactionDate and transactionTime have been loaded. Every
        // failure path throws instead, so a constructed object never holds null for either field
        // after this call.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.resurrectCredit()");


        // Create the select statement.

        String sqlSelect = " SELECT * FROM " +
                           
                           ETillArchive.geteTillDatabaseOwner() + "." +
                           
                           "VisaNetCredit" +
                           
                           " WHERE " +
                           
                           "MerchantNumber" + 
                           
                           " = '" + escapeSqlLiteral (frameworkCredit.getMerchantName()) + "' AND " +
                           
                           "OrderNumber" + 
                           
                           " = '" + escapeSqlLiteral (frameworkCredit.getOrderNumber()) + "' AND " +
                           
                           "CreditNumber" + 
                           
                           " = '" + escapeSqlLiteral (frameworkCredit.getTransactionNumber()) + "'";


        // Perform the select

        try
        {
            // The inner try/finally calls endQuery whether the row is found, missing, or the read
            // fails. The outer catch only maps SQLException to an abort.
            ETillArchive eTillArchive = new ETillArchive ();
            try
            {
                if (Trace.isAnyoneTracing ())
                    Trace.traceDatabaseRead ("VisaNet", '\n' + sqlSelect);
                
                // The three key columns identify a single credit. Only the first row is read, and
                // any extra rows are ignored.
                ResultSet rs = eTillArchive.beginQuery (sqlSelect);

                // Extract the result.

                if (rs.next ())
                {
                    // These values overwrite nothing, because this constructor path never sets a
                    // fresh date or time. The stored values are the ones used for the reference
                    // number in refund.
                    transactionDate = 
                         ETillArchive.readString (rs, "TransactionDate");

                    transactionTime = 
                         ETillArchive.readString (rs, "TransactionTime");
                }
                else
                {
                    // No matching row is reported as PRC 14 / SRC 25000. This is kept distinct
                    // from the SQL failure code 25001 so that the two causes can be told apart.
                    if (Trace.isAnyoneTracing ())
                        Trace.traceErrorOccurred ("VisaNet",
                            "VisaNetCredit Credit resurrection failed." +
                            '\n' + "\tPRC = " + 14 +
                            '\n' + "\tSRC = " +  25000);

                    // The log arguments are given in the order merchant, order, transaction, which
                    // is the order message 6005 expects.
                    ErrorLog.logError ("VisaNet", 
                                       "6005",
                                       null,
                                       frameworkCredit.getMerchantName (),
                                       frameworkCredit.getOrderNumber (),
                                       frameworkCredit.getTransactionNumber ());
 
                    // This throw leaves the try inside the finally, so endQuery still runs before
                    // the exception propagates.
                    throw new ETillAbortOperation ((short) 14, 
                                                    (short) 25000);
                }
            }
            finally
            {
                // End the query

                eTillArchive.endQuery ();
            }
        }
        catch (SQLException e)
        {
            // This also catches SQLExceptions raised by endQuery in the finally block. A failure
            // to close a successful query still aborts the resurrection.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                    "VisaNetCredit SQLException caught." +
                    '\n' + "\tPRC = " + 14 + 
                    '\n' + "\tSRC = " +  25001);
                    
            // Unlike the not-found path, the SQLException is passed to the log so that its cause
            // is recorded.
            ErrorLog.logError ("VisaNet",
                               "6000",
                               e,
                               frameworkCredit.getMerchantName (),
                               frameworkCredit.getOrderNumber (),
                               frameworkCredit.getTransactionNumber ());
            
            // The original SQLException is not chained into the abort. Its details survive only in
            // the error log.
            throw new ETillAbortOperation ((short) 14,
                                           (short) 25001);
        }
            

        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.resurrectCredit()");
    }

    
    
    /**
     * Inserts the VisaNetCredit in the table.
     * @param connection The database connection used to prepare the insert
     *                   statement.
     * @exception ETillAbortOperation Thrown if it cannot be put in the database.
     */
    public void createRecord (Connection connection)
      throws ETillAbortOperation
    {
        // The caller supplies and owns the connection. This method never commits or closes it, so
        // the insert joins whatever transaction the caller has open.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.createRecord()");


        // The parameter positions below must match the column order in the statement: merchant,
        // order, credit, date, time.
        try
        {
            // Construct the insert statement for the database.
            
            String sqlInsert = " INSERT INTO " +
                               
                               ETillArchive.geteTillDatabaseOwner () + "." +
                               
                               "VisaNetCredit" +
                               
                               " (" +

                               "MerchantNumber" +
                               
                               ", " + "OrderNumber" +

                               ", " +  "CreditNumber" +

                               ", " +  "TransactionDate" +

                               ", " + "TransactionTime" + 

                               ") VALUES (?, ?, ?, ?, ?)";

            // Display the insert statement if appropriate.
            
            if (Trace.isAnyoneTracing ())
                Trace.traceDatabaseWrite ("VisaNet", '\n' + sqlInsert + '\n' + toString ());


            // The clean way to issue the insert statement is with a prepared
            // statement

            PreparedStatement pstmt = connection.prepareStatement (sqlInsert);
            // When executeUpdate throws, the close call below is skipped, so the statement is left
            // open.
            pstmt.clearParameters ();
            

            // Go through all the fields initializing the prepared statement
            // arguments.  First, the entries in the table.

            ETillArchive.addString (frameworkCredit.getMerchantName (),
                                    pstmt, 1);
            // Position 2 is OrderNumber, and position 3 below is CreditNumber, which is filled
            // from the transaction number.
            ETillArchive.addString (frameworkCredit.getOrderNumber (),
                                    pstmt, 2);
            ETillArchive.addString (frameworkCredit.getTransactionNumber (),
                                    pstmt, 3);

            // Add the transactionDate and time

            ETillArchive.addString (transactionDate, pstmt, 4);
            // The date and time come last, as positions 4 and 5. These are the values set by the
            // first constructor or by the setters.
            ETillArchive.addString (transactionTime, pstmt, 5);


            // make the actual insert.

            pstmt.executeUpdate ();

            // Close the prepared statement to free up resources.

            pstmt.close ();
        }
        catch (SQLException e)
        {
            // Insert failures use SRC 25002. Together with the other database methods, each
            // operation gets its own code from 25000 to 25004.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                    "VisaNetCredit SQLException caught." +
                    '\n' + "\tPRC = " + 14 +
                    '\n' + "\tSRC = " +  25002);
                    
            // A duplicate key or any other insert failure arrives here as SQLException and becomes
            // an abort.
            ErrorLog.logError ("VisaNet",
                               "6001",
                               e,
                               frameworkCredit.getMerchantName (),
                               frameworkCredit.getOrderNumber (),
                               frameworkCredit.getTransactionNumber ());
            
            // The abort is thrown after the log has been written, so the caller can roll back the
            // shared connection.
            throw new ETillAbortOperation ((short) 14,
                                           (short) 25002);
        }
     
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.createRecord()");
    }
    

    /**   
     * Update the credit in the database 
     * @param connection The database connection used to prepare the update
     *                   statement.
     * @exception ETillAbortOperation Thrown if it cannot be updated in the 
     *                                database.
     */
    public void updateRecord (Connection connection)
      throws ETillAbortOperation
    {
        // Only the date and time are updated. The three key columns are used to locate the row and
        // are never changed.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.updateRecord()");

        // The placeholder order is the SET values first, then the WHERE keys. argNum keeps the
        // bindings in that same sequence.
        try
        {
            // Construct the update statement for the database.
            String sqlUpdate = " UPDATE " +
                               
                               ETillArchive.geteTillDatabaseOwner () + "." +
                               
                               "VisaNetCredit" +
                               
                               " SET " +  "TransactionDate" + "= ?, " +
                               
                               "TransactionTime" + "= ? " +

                               " WHERE " + "MerchantNumber" +
                               
                               " = ? AND " +  "OrderNumber" +    
                  
                               " = ? AND " + "CreditNumber" + " = ?";

            
            // Display the update statement if appropriate.
            
            if (Trace.isAnyoneTracing ())
                Trace.traceDatabaseWrite ("VisaNet", '\n' + sqlUpdate + '\n' + toString ());


            // The clean way to issue the update statement is with a prepared
            // statement.

            PreparedStatement pstmt = connection.prepareStatement (sqlUpdate);
            // As in createRecord, the statement stays open if executeUpdate throws.
            pstmt.clearParameters ();
            

            // Go through the various fields, adding them where appropriate.

            int argNum = 1;

            // Position 1 is TransactionDate and position 2 is TransactionTime.
            ETillArchive.addString (transactionDate, pstmt, argNum++);

            // The key bindings that follow fill positions 3 to 5, in the order of the WHERE
            // clause.
            ETillArchive.addString (transactionTime, pstmt, argNum++);

            // If no row matches the keys, executeUpdate affects zero rows. That count is not
            // checked, so the method still returns normally.
            ETillArchive.addString (frameworkCredit.getMerchantName (),
                                    pstmt, argNum++);
            
            // OrderNumber is bound to position 4.
            ETillArchive.addString (frameworkCredit.getOrderNumber (), 
                                    pstmt, argNum++);

            // CreditNumber is bound to position 5, filled from the transaction number.
            ETillArchive.addString (frameworkCredit.getTransactionNumber (), 
                                    pstmt, argNum++);


            // Perform the actual update

            pstmt.executeUpdate ();

            // Close the prepared statement to free up resources.

            pstmt.close ();
        }
        catch (SQLException e)
        {
            // Update failures use SRC 25003.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                    "VisaNetCredit SQLException caught." +
                    '\n' + "\tPRC = " + 14 +
                    '\n' + "\tSRC = " +  25003);
                    
            // The arguments here begin with the transaction number, which differs from the
            // merchant-first order used by 6000 and 6001. Message 6002 depends on this order.
            ErrorLog.logError ("VisaNet",
                               "6002",
                               e,
                               frameworkCredit.getTransactionNumber (),
                               frameworkCredit.getMerchantName (),
                               frameworkCredit.getOrderNumber ());
            
            // The abort is thrown after logging, so the caller can roll back.
            throw new ETillAbortOperation ((short) 14,
                                           (short) 25003);
        }
                

        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.updateRecord()");
    }
    

    /**   
     * Delete the credit from the database 
     * @param connection The database connection used to prepare the delete
     *                   statement.
     * @exception ETillAbortOperation Thrown if it cannot be deleted from the 
     *                                database.
     */
    public void deleteRecord (Connection connection)
      throws ETillAbortOperation
    {
        // Deletes the single row identified by the three keys. A missing row deletes nothing, and
        // no error is raised.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.deleteRecord()");


        // The bindings must follow the WHERE clause order: merchant, order, credit.
        try
        {
            // Construct the delete statement.
            
            String sqlDelete = " DELETE FROM " +
                               
                               ETillArchive.geteTillDatabaseOwner () + "." +
                               
                               "VisaNetCredit" +
                               
                               " WHERE " +  "MerchantNumber" + " = ? AND " +    
                   
                               "OrderNumber" + " = ? AND " + "CreditNumber" + " = ?";
            
            // Display the info.
            
            if (Trace.isAnyoneTracing ())
                Trace.traceDatabaseWrite ("VisaNet", '\n' + sqlDelete + '\n' + 
                                                 "MerchantNumber" + " = " + frameworkCredit.getMerchantName () + '\n' +
                                                 "OrderNumber" + " = " + frameworkCredit.getOrderNumber () + '\n' +
                                                 "CreditNumber" + " = " + frameworkCredit.getTransactionNumber () + '\n');

        
            
            // The clean way to issue the delete statement is with a prepared 
            // statement.
                
            PreparedStatement pstmt = connection.prepareStatement (sqlDelete);
            // As with the other writes, the statement is left open if executeUpdate throws.
            pstmt.clearParameters ();
        
            
            // Add the arguments to the delete statement.                  
            
            ETillArchive.addString (frameworkCredit.getMerchantName (),
                                    pstmt, 1);
            // OrderNumber is bound to position 2.
            ETillArchive.addString (frameworkCredit.getOrderNumber (),
                                    pstmt, 2);
            // CreditNumber is bound to position 3, filled from the transaction number.
            ETillArchive.addString (frameworkCredit.getTransactionNumber (),
                                    pstmt, 3);
            
            
            // make the actual delete.
            
            pstmt.executeUpdate ();

            // Close the prepared statement to free up resources.

            pstmt.close ();
        }
        catch (SQLException e)
        {
            // Delete failures use SRC 25004.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                    "VisaNetCredit SQLException caught." +
                    '\n' + "\tPRC = " + 14 +
                    '\n' + "\tSRC = " +  25004);
                    
            // The arguments begin with the transaction number, the same order as message 6002.
            ErrorLog.logError ("VisaNet",
                               "6003",
                               e,
                               frameworkCredit.getTransactionNumber (),
                               frameworkCredit.getMerchantName (),
                               frameworkCredit.getOrderNumber ());
            
            // The abort is thrown after logging, so the caller can roll back.
            throw new ETillAbortOperation ((short) 14,
                                           (short) 25004);
        }
        

        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.deleteRecord()");   
    }



    /**
     ** Protocol Specific Methods
     **/

    /**
     * Implements the refund request.
     *
     * The credit is added to a batch selected for the order.
     *
     * @param request The refund request carrying the order.
     * @param response Receives the return codes.
     * @exception ETillAbortOperation Thrown if the credit is not in a state
     *                                that allows a refund, or if it cannot
     *                                be inserted into the appropriate batch.
     */
    public void refund (RefundRequest request,
                        APIResponse response)
      throws ETillAbortOperation

    {
        // A refund is allowed only from states 0, 3 and 4, the reset, declined and void states
        // named below. On success the credit moves to state 1.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.refund()");


        // Ensure that the credit is in the CREDIT_RESET, CREDIT_DECLINED
        // or CREDIT_VOID state.
           
        if ((frameworkCredit.getCurrentState() != 0)&&

            (frameworkCredit.getCurrentState() != 3) &&

            (frameworkCredit.getCurrentState() != 4)) 
        {
            // Any other state, including an already refunded credit in state 1, is rejected with
            // PRC 11 / SRC 206 before anything is changed.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                        "VisaNetCredit Refund was requested but the " +
                        " credit is not in CREDIT_RESET, CREDIT_DECLINED, " +
                        " or CREDIT_VOID state." +
                        '\n' + "\tPRC    = " + 11 +
                        '\n' + "\tSRC    = " + 206 +
                        '\n' + "\tState  = " + frameworkCredit.getCurrentState ());
            
            // No log entry is written for this rejection. Only the trace records it.
            throw new ETillAbortOperation ((short) 11,
		                           (short) 206); 
       }

        // Get the order Object.

        Order frameworkOrder = request.getOrder ();
       
        //  Get the VisaNetOrder.
       
        VisaNetOrder visaNetOrder =
                     (VisaNetOrder) frameworkOrder.getCassetteOrder ();
       
       
        // Get the account from the VisaNetOrder.
       
        VisaNetAccount visaNetAccount  = visaNetOrder.getAccount ();
       
             
        // Fill in the referenceNumber
       
        frameworkCredit.setReferenceNumber (transactionDate + "," + 
                                            transactionTime);


        // Set the objects state to CREDIT_REFUNDED.
        
        frameworkCredit.setCurrentState (1);


        // Get a batch save the credit in it.
                       
        Batch batch = visaNetAccount.selectBatch (frameworkOrder);
        // The credit is placed in the batch chosen for this order only after its state has become
        // 1, so the batch sees the credit already in its refunded state.
        batch.addCredit (frameworkCredit);

            
        // Add the batch to framework.
            
        Supervisor.getThreadCommitPoint ().addToUpdateList (batch);
            
        
            
        // Report success.
            
        response.setReturnCodes ((short) 0, (short) 0);
    
      
        
        // Finally add the Credit and the order to the appropriate lists.
        
        if (frameworkCredit.isNewTransaction ())
        {
            // A new credit goes on the create list so that its row is inserted. An existing credit
            // goes on the update list, because its row is already stored.
            Supervisor.getThreadCommitPoint ().addToCreateList (frameworkCredit);
        }
        else
        {
            // This runs when the credit was stored earlier, for example one voided and now
            // refunded again.
            Supervisor.getThreadCommitPoint ().addToUpdateList (frameworkCredit);
        }
        
        // This credit is not longer a new transaction.
        
        frameworkCredit.setNewTransaction (false);

            
        // Add the order to the list of update.
            
        Supervisor.getThreadCommitPoint ().addToUpdateList (frameworkOrder);


        // The return codes are set to success before the commit point is processed. A later commit
        // failure has to be reported by the commit point itself.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.refund()");

    }



    /**
     * Implements the refundReversal request.
     *
     * A refundReversal removes the credit from its batch.  It also sets the 
     * framework credit amount to zero.
     *
     * @param request The refund reversal request carrying the order.
     * @param response Receives the return codes.
     * @exception ETillAbortOperation Thrown if the credit is not in the
     *                                CREDIT_REFUNDED state, or if it cannot
     *                                be removed from the appropriate batch.
     */
    public void refundReversal (RefundReversalRequest request,
                                APIResponse response)
      throws ETillAbortOperation
    {
        // Reversal is allowed only from state 1. It moves the credit to state 4, which refund
        // accepts, so the credit can be refunded again.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.refundReversal()");


        // Ensure that the transaction is in the CREDIT_REFUNDED state.
           
        if (frameworkCredit.getCurrentState() != 1) 
        {
            // This uses the same PRC 11 / SRC 206 as refund, so a wrong-state error looks the same
            // for both operations.
            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                        "VisaNetCredit RefundReversal was requested but the " +
                        " credit is not in CREDIT_REFUNDED state." +
                        '\n' + "\tPRC    = " + 11 +
                        '\n' + "\tSRC    = " + 206 +
                        '\n' + "\tState  = " + frameworkCredit.getCurrentState ());

            // Nothing has been changed yet when this is thrown.
            throw new ETillAbortOperation ((short) 11,
                                           (short) 206); 
        }

      
        // Get the order object.
        
        Order frameworkOrder = request.getOrder ();

        // Get the VisaNetOrder

        VisaNetOrder visaNetOrder =
                     (VisaNetOrder) frameworkOrder.getCassetteOrder ();
       
        // Get the VisaNetAccount.
     
        VisaNetAccount visaNetAccount  = visaNetOrder.getAccount ();
      

        // Change the state of the credit.    

        frameworkCredit.setCurrentState (4);


        // Remove the credit from its batch.

        Batch batch = visaNetAccount.retrieveBatch (frameworkCredit);
        // The batch is looked up from the credit itself, not chosen per order as in refund. This
        // is the same batch the refund added the credit to.
        batch.removeCredit (frameworkCredit);


        // Set the credit amount to zero.

        frameworkCredit.setAmount (0);


        // Put the batch on the update list.

        Supervisor.getThreadCommitPoint ().addToUpdateList (batch);


        // Report success.
            
        response.setReturnCodes ((short) 0, (short) 0);
            
        
        // Add the credit to the update list.
        
        Supervisor.getThreadCommitPoint ().addToUpdateList (frameworkCredit);
    

        // The amount has already been set to zero, so the value of the original refund is no
        // longer held on the credit after this point.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.refundReversal()");
    }



    /**
     * Closes a credit that is in the CREDIT_REFUNDED state.
     * Throws ETillCassetteException if the credit is in any other state.
     */
    public void closeCredit ()
    {
        // Unlike refund and reversal, a wrong state here raises an unchecked
        // ETillCassetteException that carries the logged message text, not an abort with return
        // codes.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionEntry ("VisaNet", "VisaNetCredit.closeCredit()");



        // Check for the state of the going in params.

        if (frameworkCredit.getCurrentState () != 1)
        {
            // The state is captured once, so the trace, the log and the exception all report the
            // same value.
            int state = frameworkCredit.getCurrentState ();

            if (Trace.isAnyoneTracing ())
                Trace.traceErrorOccurred ("VisaNet",
                        "VisaNetCredit CloseCredit was requested but the credit" +
                        " is not in CREDIT_REFUNDED state." +
                        '\n' + "\tPRC    = " + 11 +
                        '\n' + "\tSRC    = " + 206 +
                        '\n' + "\tState  = " + state);

            // The argument order merchant, batch, order, transaction, state must match message
            // 6004. This is the only message here that includes the batch number.
            Vector messageArgs = new Vector ();
            messageArgs.addElement (frameworkCredit.getMerchantName ());
            messageArgs.addElement (frameworkCredit.getBatchNumber ());
            messageArgs.addElement (frameworkCredit.getOrderNumber ());
            messageArgs.addElement (frameworkCredit.getTransactionNumber ());
            messageArgs.addElement (Integer.toString (state));
                                                    
            // The message is logged first, and then the same lookup is used as the text of the
            // exception.
            ErrorLog.log ("VisaNet", "6004",
                          messageArgs);

            throw new ETillCassetteException (ErrorLog.lookupMessage ("VisaNet",
                                       "6004",
                                               messageArgs));
        }


        // Change the state of the credit to closed.    

        frameworkCredit.setCurrentState (2);
            
        
        // Add the credit to the update list.
        
        Supervisor.getThreadCommitPoint ().addToUpdateList (frameworkCredit);
    

        // Closing moves the credit from state 1 to state 2. Because state 2 is accepted by neither
        // refund nor refundReversal, a closed credit cannot be refunded or reversed again.
        if (Trace.isAnyoneTracing ())
            Trace.traceFunctionExit ("VisaNet", "VisaNetCredit.closeCredit()");
    }   
    


    /**
     ** Utility Methods
     **/
    
    /**
     * Retrieve the framework credit.  
     */

    public Credit getFrameworkCredit ()
    {
        return frameworkCredit;
    }


    /**
     * Retrieve the transaction date.
     */

    public String getTransactionDate ()
    {
        return transactionDate;
    }


    /**
     * Retrieve the transaction time.
     */

    public String getTransactionTime ()
    {
        return transactionTime;
    }

    /**
     * Set the transaction date.
     */

    public void setTransactionDate (String value)
    {
        transactionDate = value;
    }

    /**
     * Set the transaction time.
     */

    public void setTransactionTime (String value)
    {
        transactionTime = value;
    }


    /**
     * Overridden method to display the contents of this object.
     */
    public String toString ()
    {
        // This is used as the trace payload for inserts and updates, so it shows the key and
        // date/time values being written.
        return ("MerchantName =  " + frameworkCredit.getMerchantName () + '\n' +
                "OrderNumber  =  " + frameworkCredit.getOrderNumber () + '\n' +
                "TransactionNumber =  " + frameworkCredit.getTransactionNumber () + '\n' +
                "TransactionDate   =  " + transactionDate + '\n' +
                "TransactionTime   =  " + transactionTime + '\n');
    }
}
