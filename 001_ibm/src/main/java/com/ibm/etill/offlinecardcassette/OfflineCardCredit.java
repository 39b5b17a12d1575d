package com.ibm.etill.offlinecardcassette;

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
import java.util.Vector;

/*****************************************************************************/
/* The cassette credit, there is one of these created for each credit in the */
/* system that this cassette is handling transactions for.                   */
/*****************************************************************************/
public final class OfflineCardCredit implements CassetteTransaction, OfflineCardConstants
{
    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
        "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " + 
        " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
                                                 
    //reference to the framework.
    private Credit objFrameworkCredit = null; 

    // OFFLINECARDCREDIT variables
    private String objAuthCode = null;
    private String objDeclineReason = null;
    
    /*************************************************************************/
    /* Creates a new credit.                                                 */
    /*                                                                       */
    /* Uses   : Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*                                                                       */
    /* Sets   : objFrameworkCredit . . . . . . . Set directly                 */
    /*                                                                       */
    /* Param  : aFrameworkCredit . . . . . . . . . . .Credit returned from    */
    /*                                                framework API call.    */
    /*          aProtocolData . . . . . . . . . . . . ProtocolData filled out */
    /*                                    specifically for this transaction. */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public OfflineCardCredit(Credit   aFrameworkCredit, 
                             ParameterTable aProtocolData)
    {
        // aProtocolData is not read here, so a new credit starts with a null auth code and a null
        // decline reason. Those values are only filled in later, for example by refund().
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.OfflineCardCredit()");
        }

        //save the framework credit transaction object reference.
        objFrameworkCredit = aFrameworkCredit;
        
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.OfflineCardCredit()");
        }
    }
    
    /*************************************************************************/
    /* Recreates a credit from the database (is not a new credit).           */
    /*                                                                       */
    /* Uses   : Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*                                                                       */
    /* Sets   : objFrameworkCredit . . . . . . . Set directly                 */
    /*          objAuthCode . . . . . . . . . . . Set by resurrectCredit()   */
    /*          objDeclineReason . . . . . . . . Set by resurrectCredit()    */
    /*                                                                       */
    /* Param  : aFrameworkCredit . . . . . . . . Credit framework object.    */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public OfflineCardCredit(Credit aFrameworkCredit) 
           throws ETillAbortOperation
    {
        // This constructor builds a credit that already exists. If its database row cannot be
        // read, the ETillAbortOperation from resurrectCredit() propagates and no object is
        // created.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.OfflineCardCredit()");
        }

        //save the framework credit object reference
        objFrameworkCredit = aFrameworkCredit;
      
        //resurrect the cassette credit object from the database.
        resurrectCredit();
        
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.OfflineCardCredit()");
        }
    }

    /*************************************************************************/
    /* Resets the transaction that is present in its current form.           */
    /*                                                                       */
    /* Uses   : Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*                                                                       */
    /* Sets   : objAuthCode . . . . . . . . . . . Set to null                */
    /*          objDeclineReason . . . . . . . . Set to null                 */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void resetTransaction()
    {
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.resetTransaction()");
        }

        objAuthCode = null;
        objDeclineReason = null;
        
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardCredit.resetTransaction()");
        }
    }

    /*************************************************************************/
    /* Doubles single quotes so the value can be placed inside a quoted SQL  */
    /* literal. A null value stays null.                                     */
    /*************************************************************************/
    private static String escapeQuote(String aValue)
    {
        // A value such as O'Brien becomes O''Brien, so a single quote in a key cannot end the SQL
        // literal early. A null value is passed through unchanged.
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /*************************************************************************/
    /* Recreate this credit by grabbing the data from the OFFLINECARDCREDIT  */
    /* table in the database.                                                */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceDatabaseRead()                                    */
    /*          Trace.traceErrorOccurred()                                   */
    /*          ErrorLog.logError()                                          */
    /*                                                                       */
    /* Sets   : objAuthCode                                                  */
    /*          objDeclineReason                                             */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    private void resurrectCredit() throws ETillAbortOperation
    {
        // This is the only method that builds its SQL by joining key values into the text, so
        // every key goes through escapeQuote first. The insert, update and delete methods bind
        // their keys as statement parameters instead.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.resurrectCredit()");
        }
        String            varSelect = null;  //the select statement to execute.
        ResultSet         varResult = null;  //handle to the results.
        // This archive object owns the query opened below, and the finally block ends that query
        // on every path.
        ETillArchive      varDatabase= new ETillArchive(); //archive object.

        //select * from OFFLINECARDCREDIT where MerchantNumber = 'Test Merchant'
        //                                  and OrderNumber    = 'Test Order'
        //                                  and CreditNumber   = 'Test Credit'

        varSelect = new StringBuffer ()

            .append ( " SELECT * FROM " )
            .append ( ETillArchive.geteTillDatabaseOwner() )
            .append ( "." )
            .append ( "OFFLINECARDCREDIT" )
            .append ( " WHERE " )
            .append ( "MerchantNumber" )
            .append ( " = '" )
            .append ( escapeQuote(objFrameworkCredit.getMerchantName()) )
            .append ( "' AND " )
            .append ( "OrderNumber" )
            .append ( " = '" )
            .append ( escapeQuote(objFrameworkCredit.getOrderNumber()) )
            .append ( "' AND " )
            .append ( "CreditNumber" )
            .append ( " = '" )
            .append ( escapeQuote(objFrameworkCredit.getTransactionNumber()) )
            .append ( "'" )
            .toString();


        // A missing row and a SQLException both end in an ETillAbortOperation with primary code
        // 14. The reason code tells them apart: 25001 means no row was found and 25002 means the
        // read failed.
        try
        {
            if(Trace.isAnyoneTracing())
            {
                Trace.traceDatabaseRead("OfflineCard", 
                                        new StringBuffer().append("\n")
                                                          .append(varSelect)
                                                          .toString());
            }
            
            //Open the database query to retrieve the results.
            varResult = varDatabase.beginQuery(varSelect);            
            
            //If there is nothing there then we have an invalid credit.
            if(!varResult.next())
            {
                // No matching row means the framework knows about a credit that has no cassette
                // data. Because of that, the constructor that resurrects a credit cannot finish.
                if(Trace.isAnyoneTracing())
                {
                    Trace.traceErrorOccurred("OfflineCard",
                                             "OfflineCardCredit Credit resurrection failed.\n" + 
                                             "\tPRC = 14\n" + 
                                             "\tRC = 25001");
                }  
                                         
                // Message 6001 is logged even when tracing is off, so this failure always leaves a
                // record.
                ErrorLog.logError("OfflineCard",
                                  "6001",
                                  null,
                                  objFrameworkCredit.getMerchantName(), 
                                  objFrameworkCredit.getOrderNumber(), 
                                  objFrameworkCredit.getTransactionNumber());

                // This throw passes through the finally block, so endQuery still runs before the
                // abort reaches the caller.
                throw new ETillAbortOperation((short) 14,
                                              (short) 25001);

            }

            //all of the data maintained by OFFLINECARDCREDIT is pulled into
            //memory for easy updates and lookups as required.
            setAuthCode(ETillArchive.readString(varResult, "AuthCode"));
            // Only the first matching row is read. Any further rows with the same three keys are
            // ignored, and these two values replace whatever the fields held before.
            setReason(ETillArchive.readString(varResult, "DeclineReason"));
          
        }
        catch(SQLException varException)
        {
            // The trace call is skipped when nobody is tracing. The error log and the throw below
            // always happen.
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard",
                                         "OfflineCardCredit SQLException caught.\n" + 
                                         "\tPRC = 14\n" + 
                                         "\tRC = 25002");
            }  

            ErrorLog.logError("OfflineCard",
                              "6002",
                              varException,
                              objFrameworkCredit.getMerchantNumber(), 
                              objFrameworkCredit.getOrderNumber(), 
                              objFrameworkCredit.getTransactionNumber());
            
            // The SQLException is logged with message 6002 and then replaced by an abort with
            // codes 14 and 25002. Callers never see the SQLException itself.
            throw new ETillAbortOperation( (short) 14,
                                           (short) 25002);
        }
        finally
        {
            // This block runs after a successful read, after the missing-row abort and after the
            // SQLException abort.
            try
            {               
                // If endQuery fails, the failure is logged as 6003 but not rethrown. As a result,
                // an abort already on its way out is not replaced, and a successful read still
                // returns normally.
                varDatabase.endQuery();

            }
            catch (SQLException varException)
            {
                if(Trace.isAnyoneTracing())
                {
                    Trace.traceErrorOccurred("OfflineCard",
                                             "OfflineCardPayment SQL Exception caught.\n" + 
                                             "\tPRC = 14\n" + 
                                             "\tRC = 25003");
                }  

                // No exception follows this log call, so a failure to end the query never stops
                // the credit from being resurrected.
                ErrorLog.logError("OfflineCard",
                                  "6003",
                                  varException,
                                  objFrameworkCredit.getMerchantNumber(), 
                                  objFrameworkCredit.getOrderNumber(), 
                                  objFrameworkCredit.getTransactionNumber());
            }           
        }
        // The exit trace is reached only when the row was found; both abort paths leave the method
        // before this point.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardCredit.resurrectCredit()");
        }
    }
    
    /*************************************************************************/
    /* Creates a OFFLINECARDCREDIT object and stores it in the database.     */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          OfflineCardCredit.objAuthCode                                */
    /*          OfflineCardCredit.objDeclineReason                           */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceDatabaseWrite()                                   */
    /*          ErrorLog.logError()                                          */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : aConnection . . . . . . . . the JDBC connection for the API. */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void createRecord(Connection aConnection) 
           throws ETillAbortOperation
    {
        // Rows are identified by merchant, order and credit number. The same three keys are used
        // by the read, update and delete methods, so they must stay in step.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.createRecord()");
        }

        String            varInsert = null;  //the insert statement
        PreparedStatement varStatement = null; //statement handle

        try
        {
            //INSERT INTO OFFLINECARDCREDIT (
            //               MerchantNumber,
            //               OrderNumber, 
            //               CreditNumber,
            //               AuthCode,
            //               DeclineReason)
            //               VALUES (
            //               ?,?,?,?,?)
            
            varInsert = new StringBuffer ()

                .append ( " INSERT INTO " )
                .append ( ETillArchive.geteTillDatabaseOwner() )
                .append ( "." )
                .append ( "OFFLINECARDCREDIT" )
                .append ( " (" )
                .append ( "MerchantNumber" )
                .append ( ", " )
                .append ( "OrderNumber" )
                .append ( ", ")
                .append ( "CreditNumber" )
                .append ( ", ")
                .append ( "AuthCode" )
                .append ( ", ")
                .append ( "DeclineReason" )
                .append ( ") VALUES (?, ?, ?, ?, ?)" )
                .toString();

            if(Trace.isAnyoneTracing())
            {
                Trace.traceDatabaseWrite("OfflineCard", 
                                         new StringBuffer().append("\n")
                                                 .append(varInsert)
                                                 .append("\n")
                                                 .append("MerchantNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getMerchantName())
                                                 .append("\n")
                                                 .append("OrderNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getOrderNumber())
                                                 .append("\n")
                                                 .append("CreditNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getTransactionNumber())
                                                 .append("\n")
                                                 .append("AuthCode")
                                                 .append(" = ")
                                                 .append(getAuthCode())
                                                 .append("\n")
                                                 .append("DeclineReason")
                                                 .append(" = ")
                                                 .append(getReason())
                                                 .append("\n")
                                                 .toString());
            }
            
            // The statement comes from the caller's connection, so the caller controls commit and
            // rollback for this insert.
            varStatement = aConnection.prepareStatement(varInsert);

            //clear any previous parameters out of the execution buffer
            varStatement.clearParameters();

            //add the merchant number, order number, credit number, auth code
            //and decline reason.
            ETillArchive.addString(objFrameworkCredit.getMerchantName(),    varStatement, 1);
            // Parameter positions 1 to 5 must follow the column order written in the INSERT text
            // above. Moving a column means renumbering every addString call.
            ETillArchive.addString(objFrameworkCredit.getOrderNumber(),     varStatement, 2);
            ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), 
                                   varStatement, 3);
            // The auth code and decline reason are stored exactly as they are held in memory, so
            // either one may be null.
            ETillArchive.addString(getAuthCode(),  varStatement, 4);
            ETillArchive.addString(getReason(),    varStatement, 5);
                
            //execute the query 
            varStatement.executeUpdate();
            
            //close the statement
            varStatement.close();
            
        }
        catch(SQLException varException)
        {
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard", 
                                         "OfflineCardCredit SQLException caught.\n" + 
                                         "\tPRC = 14\n" + 
                                         "\tRC = 25005");
            }  

            ErrorLog.logError("OfflineCard",
                              "6005",
                              varException,
                              objFrameworkCredit.getMerchantNumber(), 
                              objFrameworkCredit.getOrderNumber(), 
                              objFrameworkCredit.getTransactionNumber());
            
            throw new ETillAbortOperation( (short) 14,
                                           (short) 25005);
        }
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.createRecord()");
        }
    }

    /*************************************************************************/
    /* Updates a OFFLINECARDCREDIT object and stores it in the database.     */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          OfflineCardCredit.objAuthCode                                */
    /*          OfflineCardCredit.objDeclineReason                           */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceDatabaseWrite()                                   */
    /*          ErrorLog.logError()                                          */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : aConnection . . . . . . . . the JDBC connection for the API. */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void updateRecord(Connection aConnection) 
           throws ETillAbortOperation
    {
        // Only AuthCode and DeclineReason are changed. The three key columns only choose which row
        // is updated.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.updateRecord()");
        }

        String            varUpdate = null;  //the update statement
        PreparedStatement varStatement = null; //statement handle

        try
        {
            //Example of the update statement that is generated for the
            //OFFLINECARDCREDIT table.
            //UPDATE OFFLINECARDCREDIT SET AuthCode        = ?,
            //                               DeclineReason = ?
            //                         WHERE MerchantNumber  = ?
            //                           AND OrderNumber     = ?
            //                           AND CreditNumber    = ?
           
            varUpdate = new StringBuffer ()

                .append ( " UPDATE " )
                .append ( ETillArchive.geteTillDatabaseOwner() )
                .append ( "." )
                .append ( "OFFLINECARDCREDIT" )
                .append ( " SET " )
                .append ( "AuthCode" )
                .append ( "= ?, ")
                .append ( "DeclineReason" )
                .append ( "= ? " )
                .append ( " WHERE " )
                .append ( "MerchantNumber" )
                .append ( " = ? AND " )
                .append ( "OrderNumber" )
                .append ( " = ? AND " )
                .append ( "CreditNumber" )
                .append ( " = ?" )
                .toString();
         
            if(Trace.isAnyoneTracing())
            {
                Trace.traceDatabaseWrite("OfflineCard", 
                                         new StringBuffer().append("\n")
                                                 .append(varUpdate)
                                                 .append("\n")
                                                 .append("AuthCode")
                                                 .append(" = ")
                                                 .append(getAuthCode())
                                                 .append("\n")
                                                 .append("DeclineReason")
                                                 .append(" = ")
                                                 .append(getReason())
                                                 .append("\n")
                                                 .append("MerchantNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getMerchantName())
                                                 .append("\n")
                                                 .append("OrderNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getOrderNumber())
                                                 .append("\n")
                                                 .append("CreditNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getTransactionNumber())
                                                 .append("\n")
                                                 .toString());
            }
         
            // The statement is prepared on the caller's connection, so this update commits or
            // rolls back together with the caller's other work.
            varStatement = aConnection.prepareStatement(varUpdate);

            //clear any previous parameters out of the execution buffer
            varStatement.clearParameters();

            //add the auth code, decline reason, merchant number, order number
            //and credit number.
            ETillArchive.addString(getAuthCode(),    varStatement, 1);
            // In the UPDATE text the SET values come before the WHERE keys. That is why the auth
            // code and decline reason take positions 1 and 2, and the keys take 3 to 5.
            ETillArchive.addString(getReason(),      varStatement, 2);
            // Positions 3 to 5 must match the WHERE clause order: merchant, then order, then
            // credit number.
            ETillArchive.addString(objFrameworkCredit.getMerchantName(),    varStatement, 3);
            ETillArchive.addString(objFrameworkCredit.getOrderNumber(),     varStatement, 4);
            ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), 
                                   varStatement, 5);
             
            //execute the query 
            varStatement.executeUpdate();
             
            //close the statement
            varStatement.close();
        }
        catch(SQLException varException)
        {
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard", 
                                      "OfflineCardCredit SQLException caught.\n" + 
                                      "\tPRC = 14\n" + 
                                      "\tRC = 25007");
            }  

            ErrorLog.logError("OfflineCard",
                              "6007",
                              varException,
                              objFrameworkCredit.getMerchantName(), 
                              objFrameworkCredit.getOrderNumber(), 
                              objFrameworkCredit.getTransactionNumber());

            throw new ETillAbortOperation( (short) 14,
                                           (short) 25007);
        }
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.updateRecord()");
        }
    }

    /*************************************************************************/
    /* Deletes a OFFLINECARDCREDIT object from the database.                 */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceDatabaseWrite()                                   */
    /*          ErrorLog.logError()                                          */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : aConnection . . . . . . . . the JDBC connection for the API. */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void deleteRecord(Connection aConnection) 
           throws ETillAbortOperation 
    {
        // The row is removed by the same three keys used when it was created. If no row matches,
        // executeUpdate deletes nothing and no error is raised.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.deleteRecord()");
        }

        String            varDelete = null;  //the delete statement
        PreparedStatement varStatement = null; //statement handle

        try
        {
            //DELETE FROM OFFLINECARDCREDIT
            //   WHERE MerchantNumber    = ?
            //     AND OrderNumber       = ?
            //     AND CreditNumber      = ?

            varDelete = new StringBuffer ()

                .append ( " DELETE FROM " )
                .append ( ETillArchive.geteTillDatabaseOwner() )
                .append ( "." )
                .append ( "OFFLINECARDCREDIT" )
                .append ( " WHERE " )
                .append ( "MerchantNumber" )
                .append ( " = ? AND " )
                .append ( "OrderNumber" )
                .append ( " = ? AND " )
                .append ( "CreditNumber" )
                .append ( " = ?" )
                .toString();
         
            if(Trace.isAnyoneTracing())
            {
                Trace.traceDatabaseWrite("OfflineCard", 
                                         new StringBuffer().append("\n")
                                                 .append(varDelete)
                                                 .append("\n")
                                                 .append("MerchantNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getMerchantNumber())
                                                 .append("\n")
                                                 .append("OrderNumber")
                                                 .append(" = ")
                                                 .append(objFrameworkCredit.getOrderNumber())
                                                 .append("\n")
                                                 .append("CreditNumber")
                                                 .append(" = ")
                                                 .append(
                                                     objFrameworkCredit.getTransactionNumber())
                                                 .append("\n")
                                                .toString());
            }

            // The delete runs on the caller's connection, so it is only lasting if the caller
            // commits it.
            varStatement = aConnection.prepareStatement(varDelete);

            //clear any previous parameters out of the execution buffer
            varStatement.clearParameters();

            //add the merchant number, order number and credit number,
            ETillArchive.addString(objFrameworkCredit.getMerchantName(),    varStatement, 1);
            // The merchant, order and credit number fill positions 1 to 3 in the order they appear
            // in the WHERE clause.
            ETillArchive.addString(objFrameworkCredit.getOrderNumber(),     varStatement, 2);
            ETillArchive.addString(objFrameworkCredit.getTransactionNumber(), 
                                   varStatement, 3);

            //execute the query 
            varStatement.executeUpdate();
            
            //close the statement
            varStatement.close();
        }
        catch(SQLException varException)
        {
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard", 
                                         "OfflineCardCredit SQLException caught.\n" + 
                                         "\tPRC = 14\n" + 
                                         "\tRC = 25009");
            }  

            ErrorLog.logError("OfflineCard",
                              "6009",
                              varException,
                              objFrameworkCredit.getMerchantNumber(), 
                              objFrameworkCredit.getOrderNumber(), 
                              objFrameworkCredit.getTransactionNumber());
            
            throw new ETillAbortOperation( (short) 14,
                                           (short) 25009);
        }
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.deleteRecord()");
        }
    }

    /*************************************************************************/
    /* Performs a refund on this credit.                                     */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          objAuthCode                                                  */
    /*          objDeclineReason                                             */
    /*          OfflineCardOrder.getAccount()                                 */
    /*          OfflineCardAccount.captureCredit()                            */
    /*          OfflineCardCassette.selectBatch()                             */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceErrorOccurred()                                   */
    /*          Order.getCassetteOrder()                                     */
    /*                                                                       */
    /* Sets   : objFrameworkCredit                                           */
    /*                                                                       */
    /* Param  : aRefund . . . . . . . . . . . . . .RefundRequest             */
    /*          aRefundResponse . . . . . . . . . .Response object for       */
    /*                                             this refund request.      */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void refund(RefundRequest      aRefund, 
                       APIResponse aRefundResponse
                       ) throws ETillAbortOperation
    {
        // A refund is accepted only from states 0, 3 and 4. On success the credit moves to state 1
        // and is added to a batch; on decline it moves to state 3. In both cases the credit is
        // queued for the commit point.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.refund()");
        }

        //check if it is a valid request to be giving a refund for
        //(state reset, declined or voided)
        if(!(objFrameworkCredit.getCurrentState() == 0 ||
           objFrameworkCredit.getCurrentState() == 3 ||
           objFrameworkCredit.getCurrentState() == 4))
        {
            //it's not, throw an exception
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard", 
                                         new StringBuffer()
                                                 .append("OfflineCardCredit Refund was requested but the " + 
                                                         " credit is not in CREDIT_RESET, CREDIT_DECLINED, " + 
                                                         " or CREDIT_VOID state.\n")
                                                 .append("\tPRC    = 11\n")
                                                 .append("\tRC    = 206\n")
                                                 .append("\tState  = ")
                                                 .append(objFrameworkCredit.getCurrentState())
                                                 .toString());
            }      
            // Any other state, including 1 (refunded) and 2 (closed), aborts with codes 11 and 206
            // before anything is changed.
            throw new ETillAbortOperation((short) 11,
                                           (short) 206);
        }

        //Get the protocol data out of the request
        ParameterTable varParameters = aRefund.getProtocolData();

        //if AuthCodes and Decline reasons were sent then this is invalid
        if((String) varParameters.get("$AUTHCODE") != null && 
           (String) varParameters.get("$DECLINEREASON") != null)
        {
            //then return invalid combination of fields error.
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard",
                                         "OfflineCardCredit Credit authorization declined. \n" +
                                         "\tPRC = 32\n" +
                                         "\tRC = 1098\n" +
                                         "\tReason = Both cannot be specified on the same request.");
            }

            // An auth code and a decline reason cannot be sent together, so the request is
            // rejected with codes 32 and 1098. If only one is sent, or neither, processing
            // continues.
            throw new ETillAbortOperation( (short) 32, 
                                           (short) 1098);
        }
        
        //use the account object from the active order
        Order frameworkOrder  = aRefund.getOrder();

        // The cast assumes this order's cassette order was created by this cassette. Any other
        // type fails here with a ClassCastException.
        OfflineCardOrder        cassetteOrder = (OfflineCardOrder)frameworkOrder.getCassetteOrder();

        OfflineCardAccount      account       = cassetteOrder.getAccount();

        //if it worked use the authcode, and copy the recieved data.
        if((String) varParameters.get("$AUTHCODE") != null)
        {
            // The values from the request are stored before captureCredit is called, because the
            // account receives this object and can read them. A field is only overwritten when its
            // parameter is present, so a missing parameter keeps the earlier value.
            setAuthCode((String) varParameters.get("$AUTHCODE"));
        }

        //if it didn't then the decline reason has also been give for future reference.
        if((String) varParameters.get("$DECLINEREASON") != null)
        {
            setReason((String) varParameters.get("$DECLINEREASON"));                     
        }

        // The amount comes from the refund request, not from the framework credit.
        int amount = aRefund.getAmount().getAmount();
               
        //ask the account to make the credit, and accept the result it returns.
        if(account.captureCredit(this, amount, frameworkOrder))
        {
            //use the auth code received as the reference number
            objFrameworkCredit.setReferenceNumber(objAuthCode);

            //update the Credit state to refunded
            objFrameworkCredit.setCurrentState(1);

            //add a selected batch for this transaction.
            Batch varBatch = OfflineCardCassette.selectBatch(objFrameworkCredit);
            // The credit joins a batch only when the account accepts it. A declined refund never
            // appears in any batch.
            varBatch.addCredit(objFrameworkCredit);

            //add the batch object to the update list to flow changes.
            Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);

            //return it with a respone code of Unit Success
            aRefundResponse.setReturnCodes((short) 0, (short) 0);

        }
        else //credit was not successful (declined?)
        {
            //set the credit state to declined
            objFrameworkCredit.setCurrentState(3);
            
            //set the respone code to credit declined
            aRefundResponse.setReturnCodes((short) 34,
                                            (short) 1041);
            
            //log the Error to traces
            if(Trace.isAnyoneTracing())
            {
                // A decline is reported through the response codes, 34 and 1041, rather than by
                // throwing. This lets the state change and the commit-point queueing below still
                // happen.
                Trace.traceErrorOccurred("OfflineCard",
                                         new StringBuffer()
                                                 .append("OfflineCardCredit Credit declined. \n")
                                                 .append("\tPRC = 34")
                                                 .append("\n\tRC = 1041")
                                                 .append("\n\tReason = ")
                                                 .append(getReason())                    
                                                 .toString());
            }
            //no need to exception, error log, et cetera.
        }
        
        //if the credit is a new credit add it to the database otherwise
        //update its contents
        if(objFrameworkCredit.isNewTransaction())
        {
            // Whether to create or update depends on the new-transaction flag, so this check must
            // run before the flag is cleared below. Otherwise a first refund would try to update a
            // row that was never inserted.
            Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkCredit);
        }
        else
        {
            // Both the accepted and the declined path reach this point, so the changed state is
            // saved either way.
            Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
        }

        //not a new credit any more.
        objFrameworkCredit.setNewTransaction(false);

        // After this method the new-transaction flag is always false, so any later refund on this
        // credit queues an update rather than a create.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.refund()");
        }
    }

    /*************************************************************************/
    /* Reverses a refund on this credit.                                     */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          OfflineCardOrder.getAccount()                                 */
    /*          OfflineCardAccount.voidCredit()                               */
    /*          OfflineCardCassette.selectBatch()                             */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceErrorOccurred()                                   */
    /*          Order.getCassetteOrder()                                     */
    /*                                                                       */
    /* Sets   : objFrameworkCredit                                           */
    /*                                                                       */
    /* Param  : aRefundReversal . . . . . . . . . .RefundReversal object     */
    /*          aRefundReversalResponse. . . . . . RefundReversal response   */
    /*                                             object.                   */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void refundReversal(RefundReversalRequest aRefundReversal,
                               APIResponse aRefundReversalResponse) 
           throws ETillAbortOperation
    {
        // A reversal is allowed only from state 1. On success the credit leaves its batch, its
        // amount becomes 0 and its state becomes 4. On decline the state stays 1.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.refundReversal()");
        }

        //check if it is a valid request (state refunded)
        if(!(objFrameworkCredit.getCurrentState() == 1))
        {
             //it's not, throw an exception
            if(Trace.isAnyoneTracing())
            {
                Trace.traceErrorOccurred("OfflineCard", 
                                         new StringBuffer()
                                                 .append("OfflineCardCredit RefundReversal was requested but the " + 
                                                         " credit is not in CREDIT_REFUNDED state.\n")
                                                 .append("\tPRC    = 11\n")
                                                 .append("\tRC    = 206\n")
                                                 .append("\tState  = ")
                                                 .append(objFrameworkCredit.getCurrentState())
                                                 .toString());
            }    
            // For any state other than 1, the method aborts with codes 11 and 206 before the
            // account is asked to do anything.
            throw new ETillAbortOperation((short) 11,
                                           (short) 206);
        }
     
        //use the account object from the active order
        Order frameworkOrder  = aRefundReversal.getOrder();

        // As in refund(), the cassette order must be an OfflineCardOrder, or this cast fails.
        OfflineCardOrder        cassetteOrder = (OfflineCardOrder)frameworkOrder.getCassetteOrder();

        // The account is passed this object, not an amount. The amount is only set to 0 after the
        // void succeeds.
        OfflineCardAccount      account       = cassetteOrder.getAccount();
                
        //attempt to do the void.
        if(account.voidCredit(this))
        {
            //select the batch for this credit
            Batch varBatch = OfflineCardCassette.selectBatch(objFrameworkCredit);
                
            //remove the credit from the batch.
            varBatch.removeCredit(objFrameworkCredit);

            //change the amount to be 0
            objFrameworkCredit.setAmount(0);

            //update the credit state to voided
            objFrameworkCredit.setCurrentState(4);
                
            //Force the batch changes to be stored.
            Supervisor.getThreadCommitPoint().addToUpdateList(varBatch);
                
            //set the respone code to void successful
            aRefundReversalResponse.setReturnCodes((short) 0,
                                                    (short) 0);
        }
        else //credit was not successful (declined?)
        {
            //set the credit state back to refunded
            objFrameworkCredit.setCurrentState(1);
            
            //set the respone code to void declined
            aRefundReversalResponse.setReturnCodes((short) 34,
                                                    (short) 1041);
            
            //log the Error to traces
            if(Trace.isAnyoneTracing())
            {
                // A declined void returns 34 and 1041 in the response instead of throwing. The
                // reason shown is whatever decline reason the credit holds at that moment.
                Trace.traceErrorOccurred("OfflineCard",
                                         new StringBuffer()
                                                 .append("OfflineCardCredit Credit void declined. \n")
                                                 .append("\tPRC = 34")
                                                 .append("\n\tRC = 1041")
                                                 .append("\n\tReason = ")
                                                 .append(getReason())                    
                                                 .toString());
            }
            //no need to exception, error log or do anything else
            
        }
        
        //add changes to the database.  Credit state is either back to refunded
        //or is now voided, either way we need to add the credit as an updated object.
        Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
        
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("OfflineCard", 
                                    "OfflineCardCredit.refundReversal()");
        }
    }

    /*************************************************************************/
    /* Closes this credit if it is in the refunded state.                    */
    /*                                                                       */
    /* Uses   : objFrameworkCredit                                           */
    /*          Trace.isAnyoneTracing()                                      */
    /*          Trace.traceFunctionEntry()                                   */
    /*          Trace.traceFunctionExit()                                    */
    /*          Trace.traceErrorOccurred()                                   */
    /*          ErrorLog.log()                                               */
    /*          ErrorLog.lookupMessage()                                     */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void closeCredit()
    {
        // Only a credit in state 1 can be closed, and it moves to state 2. Any other state logs
        // message 6010 and throws.
        if(Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("OfflineCard", 
                                     "OfflineCardCredit.closeCredit()");
        }

        //if the credit is in the refunded state change it to closed.
        if(objFrameworkCredit.getCurrentState() == 1)
        {
            //set the object to closed, and update the
            objFrameworkCredit.setCurrentState(2);

            // Nothing is written to the database here; the change is only queued on the thread's
            // commit point.
            Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkCredit);
        }
        else //it wasn't in the correct state.
        {
           //closing a credit in any other state is invalid.
           if(Trace.isAnyoneTracing())
           {
               Trace.traceErrorOccurred("OfflineCard", 
                                         new StringBuffer()
                                                 .append("OfflineCardCredit CloseCredit was requested but the" + 
                                                         " credit is not in CREDIT_REFUNDED state.\n")
                                                 .append("\tPRC    = 11\n")
                                                 .append("\tRC    = 206\n")
                                                 .append("\tState  = ")
                                                 .append(objFrameworkCredit.getCurrentState())
                                                 .toString());
           }    
            
           // The order of these values is the order in which message 6010 receives its inserts:
           // merchant, batch, order, transaction number, then state.
           Vector  varVector = new Vector();
            
           varVector.addElement(objFrameworkCredit.getMerchantName());
           varVector.addElement(objFrameworkCredit.getBatchNumber());
           varVector.addElement(objFrameworkCredit.getOrderNumber());
           varVector.addElement(objFrameworkCredit.getTransactionNumber());
           varVector.addElement(Integer.toString(objFrameworkCredit.getCurrentState()));

           //Log the error for reference.
           ErrorLog.log("OfflineCard",
                                     "6010",
                                     varVector);

           // This method declares no checked exceptions, so the exception thrown here is unchecked
           // and does not use the ETillAbortOperation return codes. The same message text is both
           // logged and thrown.
           throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard",
                                             "6010",
                                             varVector));
            
        }

        if(Trace.isAnyoneTracing())
        {
           Trace.traceFunctionExit("OfflineCard", 
                                   "OfflineCardCredit.closeCredit()");
        }
    }

    /*************************************************************************/
    /* Returns the value of the entry AuthCode for this credit.              */
    /*                                                                       */
    /* Uses   : objAuthCode . . . . . . . . . . . . . . returns the value of */
    /*                                                  this entry/column.   */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : The auth code.                                               */
    /*************************************************************************/
    public String getAuthCode()
    {
        return objAuthCode;
    }

    /*************************************************************************/
    /* Returns the parent object of this object.  It is the object that is   */
    /* used to communcate with the framework as if it were a transaction.    */
    /*                                                                       */
    /* Uses   : objFrameworkCredit . . . . . . . . Framework credit.         */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : The framework credit.                                        */
    /*************************************************************************/
    public Credit getFrameworkCredit()
    {
        return objFrameworkCredit;
    }
    
    /*************************************************************************/
    /* Returns the value of the entry DeclineReason for this credit.         */
    /*                                                                       */
    /* Uses   : objDeclineReason . . . . . . . . . . . returns the value of  */
    /*                                                 this entry/column.    */
    /*                                                                       */
    /* Sets   : None                                                         */
    /*                                                                       */
    /* Param  : None                                                         */
    /*                                                                       */
    /* Return : The decline reason.                                          */
    /*************************************************************************/
    public String getReason()
    {
        return objDeclineReason;
    }

    /*************************************************************************/
    /* Sets this credit's auth code.                                         */
    /*                                                                       */
    /* Uses   : objAuthCode                                                  */
    /*                                                                       */
    /* Sets   : objAuthCode                                                  */
    /*                                                                       */
    /* Param  : aAuthCode . . .  The auth code to use.  Can be null.         */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void setAuthCode(String aAuthCode)
    {
        objAuthCode = aAuthCode;
    }
    
    /*************************************************************************/
    /* Sets the Decline Reason for this OFFLINECARDCREDIT object.            */
    /*                                                                       */
    /* Uses   : objDeclineReason                                             */
    /*                                                                       */
    /* Sets   : objDeclineReason                                             */
    /*                                                                       */
    /* Param  : aDeclineReason . . . . . .new value of DeclineReason.        */
    /*                                                                       */
    /* Return : None                                                         */
    /*************************************************************************/
    public void setReason(String aDeclineReason)
    {
        objDeclineReason= aDeclineReason;
    }    
}
