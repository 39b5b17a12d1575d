package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.TransactionKey;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * ACH Cassette Batch object. 
 */


public final class BankServACHBatch implements CassetteBatch, BankServACHConstants, BankServReturnCodes
{
   private static String Copyright()
   {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
   }

   // Instance Variables //
   private BankServACHCassette cassette = null;
   private Batch frameworkBatch         = null;
   private BankServACHAccount cassetteAccount = null;  
   private Integer currencyCode        = null;
   private short closeRequested        = BATCH_CLOSE_NOT_REQUESTED;
   private String originID             = null;
   private String batchDate            = null;
   

   private TimeOfDayWorkItem timeOfDayWorkItem = null;
   private AutoCloseWorkItem autoCloseWorkItem = null;
    /// Flag values for closeRequested field.
   public static final int BATCH_CLOSE_NOT_REQUESTED = 0;
   public static final int BATCH_CLOSE_REQUESTED = 1;
   public static final int AUTOMATIC_BATCH_CLOSE_REQUESTED = 2;

 
   //----------------------------------------------------------------------+
   // SECTION 1: Constructors and related methods                           |
   //----------------------------------------------------------------------+

   /**
    * Board New Cassette Batch object.
    * @param frameworkBatch the underlying eTill Framework batch.
    */
   public BankServACHBatch(BankServACHCassette cassette,
                           Batch frameworkBatch,
			   ParameterTable protocolData)
   {
      if (Trace.isAnyoneTracing())
	  Trace.traceFunctionEntry("BankServACH",
				   "BankServACHBatch.BankServACHBatch()");
      
      this.cassette = cassette;
      this.frameworkBatch = frameworkBatch;
      // Both constructors resolve the account by merchant name; toString and the close and
      // scheduling paths use cassetteAccount without a null check, so a merchant with no account
      // fails there rather than here.
      this.cassetteAccount = BankServACHAccount.retrieveAccount(this.frameworkBatch.getMerchantName());
		
      // A newly boarded batch may be closed but never purged; closing a batch also keeps purge
      // disabled.
      this.frameworkBatch.setCloseAllowed(true);
      this.frameworkBatch.setPurgeAllowed(false);

      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit("BankServACH",
				  "BankServACHBatch.BankServACHBatch()");
      
   }

   /**
    * Creates new ACH Cassette Batch object during resurrection
    * processing.
    * @param frameworkBatch the underlying eTill framework batch.
    * @exception ETillAbortOperation if failure.
    */
   public BankServACHBatch(BankServACHCassette cassette,
                           Batch frameworkBatch) throws ETillAbortOperation 
   {
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionEntry("BankServACH",
				   "BankServACHBatch.BankServACHBatch()");

      this.cassette = cassette;
      this.frameworkBatch = frameworkBatch;
      this.cassetteAccount = BankServACHAccount.retrieveAccount(this.frameworkBatch.getMerchantName()); 
      // The resurrection constructor loads the stored row instead of setting the close and purge
      // flags, so it fails with 14/22001 when no row matches this merchant and batch number.
      resurrectBatch();
		
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit("BankServACH",
				  "BankServACHBatch.BankServACHBatch()");
   }


   //----------------------------------------------------------------------+
   // SECTION 2:      Getters/Setters and other generic functions          |
   //----------------------------------------------------------------------+

   /**
    * Gets the Cassette instance that this object belongs to.  
    */
   public Cassette cassette()
   {
      return cassette;
   }

   /**
    * Helper method to recreate a cassette batch object which 
    * already exists in the database.
    * @exception ETillAbortOperation 
    */
   private void resurrectBatch()  throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH", "BankServACHBatch." +
			 "resurrectBatch()");
			
      // single quotes in the key values are doubled so they stay inside the SQL literals
      String sqlSelect = 
	 " SELECT * " +
	 "FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHBatch" + 
	 " WHERE " + "MerchantNumber" + " = '" + String.valueOf(frameworkBatch.getMerchantName()).replace("'", "''") + "'" +
	 " AND " + "BatchNumber" + " = '" + String.valueOf(frameworkBatch.getBatchNumber()).replace("'", "''") + "'";
      try {
	 // do regular start-of-transaction database charades
	 ETillArchive database = new ETillArchive();
	 try {
	    if (Trace.isAnyoneTracing())
	       Trace.traceDatabaseRead("BankServACH", "\n" + sqlSelect);

	    ResultSet rs = database.beginQuery(sqlSelect);
	    // Only the first row is read; the merchant and batch number pair is treated as the key, so
	    // any further rows are ignored.
	    if (rs.next() == false) {
	       // couldn't retrieve row.  really not supposed to happen.
	       if (Trace.isAnyoneTracing()) 
		  Trace.traceErrorOccurred("BankServACH", "BankServACHBatch " +
					   "Batch resurrection failed.\n\t" +
					   "PRC = 14\n\t" + 
					   "SRC = 22001");
	       ErrorLog.logError("BankServACH",
				 "3000",
				 null,
				 frameworkBatch.getMerchantName(),
				 frameworkBatch.getBatchNumber());
	       throw new ETillAbortOperation((short) 14,
					     (short) 22001);
	    }

	    this.currencyCode = ETillArchive.readInteger(rs, "CurrencyCode");
	    this.batchDate = ETillArchive.readString(rs, "BatchDate"); 
	    // getShort returns 0 for a SQL NULL, which reads as BATCH_CLOSE_NOT_REQUESTED.
	    this.closeRequested = rs.getShort("CloseRequested");

	    this.originID = ETillArchive.readString(rs, "OriginID");
	      
	 } finally {
	    // The query is ended on every path, including the 14/22001 throw for a missing row.
	    database.endQuery();
	 }
      } catch (SQLException e) {
	 if (Trace.isAnyoneTracing()) 
	    Trace.traceErrorOccurred("BankServACH", "BankServACHBatch SQLException " +
				     "caught.\n\t" +
				     "PRC = 14\n\t" + 
				     "SRC = 22002");
	 ErrorLog.logError("BankServACH",
			   "3001",
			   e,
			   frameworkBatch.getMerchantName(),
			   frameworkBatch.getBatchNumber());
	 throw new ETillAbortOperation((short) 14,
				       (short) 22002);
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.resurrectBatch()");
   }  

   //---------------------------------------------------------+
   // Static database charades.                               |
   //---------------------------------------------------------+

   /** INSERT statement for creating row on the database. */
   private static String sqlInsert = " INSERT INTO " + 
      ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHBatch" +
      " (" +
      "MerchantNumber" + ", " +
      "BatchNumber" + ", " +
      "CurrencyCode" + ", " +
      "BatchDate" + ", " + 
      "CloseRequested" + ", " +
      "OriginID" +
      ") VALUES (?, ?, ?, ?, ?, ? )";

   /**
    * Creates a record for this object on the ACH Cassette Batch 
    * table in the framework database.
    * @param connection the JDBC Connection taken from the
    * open transaction.
    * @exception ETillAbortOperation upon failure.
    */
   public void createRecord(Connection connection) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
	 Trace.traceFunctionEntry("BankServACH", "BankServACHBatch.createRecord()");
      try {
	 if (Trace.isAnyoneTracing())
	    Trace.traceDatabaseWrite("BankServACH",
				     "\n" + sqlInsert + "\n" + toString());	
	
	 // Parameter order must match the column list of sqlInsert: merchant, batch number, currency,
	 // date, close flag, origin ID.
	 PreparedStatement statement = connection.prepareStatement(sqlInsert);

	 statement.clearParameters();              // clear positions
	 int pos = 1;                              // next position

	 // copy data fields into statement
	 ETillArchive.addString(frameworkBatch.getMerchantName(), statement, pos++);
	 ETillArchive.addString(frameworkBatch.getBatchNumber(), statement, pos++); 
	 ETillArchive.addInteger(currencyCode, statement, pos++);
	 ETillArchive.addString(batchDate, statement, pos++);
	 statement.setShort(pos++, closeRequested); 
	 ETillArchive.addString(originID, statement, pos++);               
     
	 statement.executeUpdate();
	    
	 // The statement is closed only after a successful update; when an SQLException is thrown it
	 // is left for the connection owner to release.
	 statement.close();
      } catch (SQLException e) {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("BankServACH", "VitalBatch SQLException caught.\n\t" +
				     "PRC = 14\n\t" + 
				     "SRC = 22003");
	 ErrorLog.logError("BankServACH",
			   "3002",
			   e,
			   frameworkBatch.getMerchantName(),
			   frameworkBatch.getBatchNumber());
			
			
	 throw new ETillAbortOperation((short) 14,
				       (short) 22003);
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH", "BankServACHBatch.createRecord()");      
   }

   /** UPDATE statement for updating row on the database. */
   private static String sqlUpdate = " UPDATE " + 
      ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHBatch" + 
      " SET " + 
      "CurrencyCode" + "= ?, " +
      "BatchDate" + "= ?, " + 
      "CloseRequested" + "= ?, " +
      "OriginID" + "= ? " +
      " WHERE " + 
      "MerchantNumber" + " = ? AND " +
      "BatchNumber" + " = ?";

   /**
    * Updates the database record for this object.
    * @param connection the JDBC Connection taken from the ETill
    * open transaction.
    * @exception ETillAbortOperation upon failure.
    */
   public void updateRecord(Connection connection) throws ETillAbortOperation
   {

      if (Trace.isAnyoneTracing())
	 Trace.traceFunctionEntry("BankServACH", "BankServACHBatch.updateRecord()");
      try {
	 if (Trace.isAnyoneTracing())
	    Trace.traceDatabaseWrite("BankServACH", "\n" + sqlUpdate + "\n" +
				     toString());
	 // prepared statement
	 PreparedStatement statement = connection.prepareStatement(sqlUpdate);

	 statement.clearParameters();              // clear positions
	 int pos = 1;                              // next position
		
	 // copy data fields into statement
	 ETillArchive.addInteger(currencyCode, statement, pos++);
	 ETillArchive.addString(batchDate, statement, pos++);
	 statement.setShort(pos++, closeRequested); 
	 ETillArchive.addString(originID, statement, pos++); 

	 // copy primary key fields into statement
	 ETillArchive.addString(frameworkBatch.getMerchantName(), statement, pos++);
	 ETillArchive.addString(frameworkBatch.getBatchNumber(), statement, pos++); 
	    
	    
	 statement.executeUpdate();                // execute plan
	    
	 statement.close();                        // put away column data
      } catch (SQLException e) {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("BankServACH", "BankServACHBatch " +
				     "SQLException caught.\n\t" +
				     "PRC = 14\n\t" + 
				     "SRC = 22004");
	 ErrorLog.logError("BankServACH",
			   "3003",
			   e,
			   frameworkBatch.getMerchantName(),
			   frameworkBatch.getBatchNumber());
	    	    
	 throw new ETillAbortOperation((short) 14,
				       (short) 22004);
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH", "BankServACHBatch.updateRecord()");
   }

   /** DELETE statement for deleting row on the database. */
   private static String sqlDelete = " DELETE FROM " +
      ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHBatch" +
      " WHERE " + 
      "MerchantNumber" + " = ? AND " +
      "BatchNumber" + " = ?";

   /**
    * Deletes the database record for this object.
    * @param connection the JDBC Connection taken from the ETill
    * open transaction.
    * @exception ETillAbortOperation upon failure.
    */
   public void deleteRecord(Connection connection) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
	 Trace.traceFunctionEntry("BankServACH", "BankServACHBatch.deleteRecord()");
      try {
	 if (Trace.isAnyoneTracing())
	    Trace.traceDatabaseWrite("BankServACH", "\n" + sqlDelete + "\n" +
				     toString());

	 // prepared statement
	 PreparedStatement statement = connection.prepareStatement(sqlDelete);

	 statement.clearParameters();              // clear positions

	 // copy primary key fields into statement
	 ETillArchive.addString(frameworkBatch.getMerchantName(), statement, 1);
	 ETillArchive.addString(frameworkBatch.getBatchNumber(), statement, 2);

	 statement.executeUpdate();                // execute plan
	    
	 statement.close();                        // put away column data
      } catch (SQLException e) {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("BankServACH", "BankServACHBatch " +
				     "SQLException caught.\n\t" +
				     "PRC = 14\n\t" + 
				     "SRC = 22005");
	 ErrorLog.logError("BankServACH",
			   "3004",
			   e,
			   frameworkBatch.getMerchantName(),
			   frameworkBatch.getBatchNumber());
	    	    
	 throw new ETillAbortOperation((short) 14,
				       (short) 22005);
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH", "BankServACHBatch.deleteRecord()");
   }

   //- End of Section 2   ---------------------------------------------------+
   
   
   //----------------------------------------------------------------------+
   // SECTION 3:       Batch Command Processing                            |
   //----------------------------------------------------------------------+
   
   
   /**
    * Open Batch command processor. Opening a batch is not allowed.
    * @param request BatchOpenRequest object built for this request.
    * @param response an APIResponse object built for this response.
    * @exception ETillAbortOperation always.
    */
   public void batchOpen(BatchOpenRequest request, APIResponse response) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionEntry("BankServACH",
			  "BankServACHBatch.batchOpen()");

     if ( Trace.isAnyoneTracing() )
	Trace.traceErrorOccurred("BankServACH",
		  "BankServACHBatch BatchOpen not allowed.\n\t" +
		  "PRC = 55\n\t" +
		  "SRC = 0");
	
      throw new ETillAbortOperation((short) 55, (short) 0);
   }
   
   /**
    * Close Batch command processor.
    * @param request BatchCloseRequest object built by the eTill Framework
    * for this request.
    * @param response an APIResponse object built for this response.
    * @param pendingOp a BankServACHPendingOperation object if we are
    * resuming the close processing for this Batch.
    *
    * @exception ETillAbortOperation when a serious error occurs.
    */
   public void batchClose(BatchCloseRequest request,
			  APIResponse response,
			  BankServACHPendingOperation pendingOp) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.batchClose()");


      // Make sure that the batch is not already closed (state 4) or
      // being closed (state 3)
      if (frameworkBatch.getCurrentState() == 4) {
	if (Trace.isAnyoneTracing())
	     Trace.traceErrorOccurred( "BankServACH",
	       "BankServACHBatch BatchClose was requested but the "+
	       " batch is already closed\n\t"+
	       "PRC    = 11\n\t"+
	       "SRC    = 207\n\t"+
	       "State  = " + frameworkBatch.getCurrentState() );
           
          response.setReturnCodes( (short) 11,
                                   (short) 207);
          
           return;
         }
   
    
      if (frameworkBatch.getCurrentState() == 3) {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("BankServACH",
	       "BankServACHBatch BatchClose was requested but the "+
	       " batch is already in the process of being closed\n\t"+
	       "PRC    = 11\n\t"+
	       "SRC    = 207\n\t"+
	       "State  = " + frameworkBatch.getCurrentState() );
	 
	 response.setReturnCodes( (short) 11,
	                          (short) 207);
	 
	 return;
      }


      // if there are no payments in the batch at this time we
      // return an error to the client

      if (numberOfItems() == 0) {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("BankServACH",
				     "BankServACHBatch BatchClose was requested but the "+
				     " batch is empty\n\t"+
				     "PRC    = 15\n\t"+
				     "SRC    = 207");
	 
	 response.setReturnCodes( (short) 33,
	                          (short) 213);
	 
	 return;
      }

      // The stored date is month and day only, for example 0315 for a close on March 15, and it is
      // taken from the server clock at close time.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd",Locale.US);
      batchDate  = simpleDateFormat.format(new Date());
     
      /*Set batch state to closing, status unknown*/
      frameworkBatch.setCurrentState(3);
      frameworkBatch.setBatchStatus((short) 0);

      try {
	 // settleBatch is given this object, so it sees the batchDate that was just set.
	 short prc = cassetteAccount.settleBatch( request, this );
	 switch (prc) {

	 case 0:
	    // Update the state of the batch.
	    frameworkBatch.setCurrentState(4);
	    frameworkBatch.setPurgeAllowed(false);
	    frameworkBatch.setBatchStatus((short) 1);
	    frameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));

	    /** remove the batch from the eTill list of open batches. */
	    Supervisor.removeBatch(frameworkBatch);
      
	    /* Close each payment object in the batch. */
	    closePayments();

	    response.setReturnCodes((short) 0,
				    (short) 0 );

	    break;

	 case 1021:
	    if (Trace.isAnyoneTracing())
	       Trace.traceErrorOccurred("BankServACH",
					"BankServACHBatch Batch settlement failed.\n\t" +
					"PRC    = 33\n\t" +
					"SRC    = 1021");
	    
	    /* sends back an "out-of-balance" condition and reopens the batch */
	    frameworkBatch.setBatchStatus((short) 2);
    
	    frameworkBatch.setCurrentState(1);
                        
	    response.setReturnCodes((short) 33, 
				(short) 1021);
	    break;

	 default:
	    //  default case for error handling.
	    frameworkBatch.setCurrentState(1);
            response.setReturnCodes((short) 15,
                                    (short) 4 );
									
            if (Trace.isAnyoneTracing())            
               Trace.traceErrorOccurred("BankServACH","BankServACHPayment Payment " + 
	                                "authorization received an unexpected return " +
					"code. \n\t" + 
	                                 "PRC = 15\n\t" +
	                                 "SRC = 4" );
	    break;
	 }

      } catch (ETillAbortOperation e) {
	// settlement failed, so report the codes to the caller.
	 
	response.setReturnCodes(e.getPrimaryRC(), e.getSecondaryRC());
		  
	 
	if (Trace.isAnyoneTracing())
	  Trace.traceErrorOccurred("BankServACH",
			  "BankServACHBatch:  Batch Close received an " +
			  "unexpected return code. \n\t" + 
			  "PRC = " + e.getPrimaryRC() + "\n\t" + 
			  "SRC = " + e.getSecondaryRC() );

      } finally {
	
	// Set the Batch close requested flag and update the batch list
	setCloseRequested((short)BATCH_CLOSE_REQUESTED);
	Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
	
      }
    
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit("BankServACH",
				  "BankServACHBatch.batchClose()");
   }
   
   
   /**
    * Closes all of the batched Payments
    * @exception ETillAbortOperation upon failure.
    */
   
   private void closePayments() throws ETillAbortOperation
   {
        if (Trace.isAnyoneTracing()) 
	    Trace.traceFunctionEntry("BankServACH",
				     "BankServACHBatch.closePayments()");
				
      Enumeration keyList = frameworkBatch.getPaymentList();

      // The first payment that cannot be retrieved or closed stops the loop, and the payments
      // after it stay unclosed.
      while (keyList.hasMoreElements()) {
	 TransactionKey key = (TransactionKey) keyList.nextElement();
	 Payment frameworkPayment = this.retrieveBatchPayment(key);
	 Order frameworkOrder = frameworkPayment.getOrder();
	 // This cast assumes every order in the batch was created by this cassette.
	 BankServACHOrder cassetteOrder = (BankServACHOrder) frameworkOrder.getCassetteOrder();
	 cassetteOrder.closePayment(frameworkPayment);
       }

      
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.closePayments()");
   }
  
   
   /**
    * Batch Purge command processor. Nothing is purged.
    * @param request BatchPurgeRequest object built by the eTill Framework
    * for this request.
    * @param response an APIResponse object built for this response.
    * @exception ETillAbortOperation when a serious error occurs.
    */
   
   public void batchPurge(BatchPurgeRequest request,
			  APIResponse response) throws ETillAbortOperation
   {
      // Purging is a no-op that sets no return codes. purgePayments and purgeCredits are not
      // called from it.
      if (Trace.isAnyoneTracing()) 
	    Trace.traceFunctionEntry("BankServACH",
				     "BankServACHBatch.batchPurge()");

        if (Trace.isAnyoneTracing()) 
	    Trace.traceFunctionExit("BankServACH",
				    "BankServACHBatch.batchPurge()");
   }

   /**
    * Purges the batched Payments
    * @param request BatchPurgeRequest object built by the eTill Framework
    * for this request.
    * @param response an APIResponse object built for this response.
    * @return true if any payment could not be purged, false otherwise.
    */
   private boolean purgePayments(BatchPurgeRequest request,
				 APIResponse response )
   {
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionEntry(
	                          "BankServACH",
	                          "BankServACHBatch.purgePayments()");

      //  keep track of payment failures.
   
      boolean incomplete = false;

      Enumeration keyList = frameworkBatch.getPaymentList();

      while (keyList.hasMoreElements()) {
	
	 TransactionKey key = (TransactionKey) keyList.nextElement();

	 try {
	    Payment frameworkPayment = this.retrieveBatchPayment(key);
	    Order frameworkOrder = frameworkPayment.getOrder();
	    BankServACHOrder cassetteOrder = (BankServACHOrder) frameworkOrder.getCassetteOrder();

	    // Only payments in state 2 can be purged. Any other state goes through the catch block
	    // below as 11/205, and the loop moves on to the next key.
	    if (frameworkPayment.getCurrentState() != 2) {
	       
	       if(Trace.isAnyoneTracing())
		  Trace.traceErrorOccurred("BankServACH", "Cannot purge a " +
					   "payment from a batch that is not in " +
					   "PAYMENT_DEPOSITED state.\n\t" +
					   "PRC    = 11\n\t" +
					   "SRC    = 205\n\t" +
					   "State  = " + frameworkPayment.getCurrentState());

	       throw new ETillAbortOperation((short) 11,
					     (short) 205);
	    }

	    /* Remove the payment from the batch. */
            frameworkBatch.removePayment(frameworkPayment);

	    /* Set the return state for the payment, so that it can be
	     * deleted */
	    frameworkPayment.setDepositAmount(0);
	    
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);

	    frameworkPayment.setCurrentState(1);

	    response.setReturnCodes((short) 0, (short) 0 );
					       
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);	    	    	    
      
	 } catch (ETillAbortOperation e) {

	    // One failure marks the whole purge incomplete, but the remaining keys are still
	    // processed.
	    incomplete = true;

	    if (Trace.isAnyoneTracing()) 
	       Trace.traceErrorOccurred(
			       "BankServACH",
			       "BankServACHBatch: Supervisor could not retrieve order.\n\tPRC = " +
			       e.getPrimaryRC() + "\n\t" + "SRC = " + e.getSecondaryRC());

	    Vector paramData = new Vector();
	    paramData.addElement(frameworkBatch.getMerchantName());
	    paramData.addElement(frameworkBatch.getAccountNumber());
	    paramData.addElement(key.getOrderNumber());
	    paramData.addElement(key.getTransactionNumber());
	    paramData.addElement(String.valueOf(e.getPrimaryRC()));
	    paramData.addElement(String.valueOf(e.getSecondaryRC()));

	    ErrorLog.log("BankServACH",
			 "3014",
			 paramData);

            ErrorLog.printStackTrace(e);
	 }
      }

      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit(
	                             "BankServACH",
	                             "BankServACHBatch.purgePayments()");
            
      return incomplete;
   }

  


   /**
    * Purges the batched Credits
    * @param request BatchPurgeRequest object built by the eTill Framework
    * for this request.
    * @param response an APIResponse object built for this response.
    * @return true if any credit could not be purged, false otherwise.
    */
   private boolean purgeCredits( BatchPurgeRequest request,
				 APIResponse response)
   {
      if (Trace.isAnyoneTracing())
	 Trace.traceFunctionEntry(
	                          "BankServACH",
	                          "BankServACHBatch.purgeCredits()");
      
      // keep track of purge failures.
   
      boolean incomplete = false;
      
      Enumeration keyList = frameworkBatch.getCreditList();
           
      while (keyList.hasMoreElements()) {
	
	 TransactionKey key = (TransactionKey) keyList.nextElement();

	 try {
	    // retrieveBatchCredit always returns null, so the next line throws NullPointerException
	    // for any credit in the list. That exception is not an ETillAbortOperation and escapes
	    // this catch.
	    Credit frameworkCredit = this.retrieveBatchCredit(key);
	    Order frameworkOrder = frameworkCredit.getOrder();
	    
	    BankServACHOrder cassetteOrder = (BankServACHOrder) frameworkOrder.getCassetteOrder();

	    // Only credits in state 1 can be purged; any other state is logged as 11/206.
	    if (frameworkCredit.getCurrentState() != 1) {

	       if(Trace.isAnyoneTracing())
		  Trace.traceErrorOccurred("BankServACH", "Cannot purge a "+
					   "Credit from a batch that is not in " +
					   "CREDIT_REFUNDED state.\n\t" +
					   "PRC    = 11\n\t" +
					   "SRC    = 206\n\t" + 
					   "State  = " + frameworkCredit.getCurrentState() );

	       throw new ETillAbortOperation( (short) 11,
					      (short) 206);
	    }
	    /* set the state to credit purged, so that it will be
	      * removed on commit */
	    frameworkCredit.setCurrentState(4);

	    // Remove the credit from the batch.

	    frameworkBatch.removeCredit(frameworkCredit);

	    /* Set the return state for the credit, so that it can be
	     * deleted */
	    frameworkCredit.setAmount(0);

	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);

	    response.setReturnCodes((short) 0, (short) 0); 
	    
	    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkCredit);

	 } catch (ETillAbortOperation e) {
	    
	    incomplete = true;
	    
	    if (Trace.isAnyoneTracing()) 
	       Trace.traceErrorOccurred(
			       "BankServACH",
			       "BankServACHBatch Supervisor could not retrieve " +
			       "order.\n\tPRC = " + e.getPrimaryRC() + "\n\t" + 
			       "SRC = " + e.getSecondaryRC());

	    Vector paramData = new Vector();
	    paramData.addElement(frameworkBatch.getMerchantName());
	    paramData.addElement(frameworkBatch.getAccountNumber());
	    paramData.addElement(key.getOrderNumber());
	    paramData.addElement(key.getTransactionNumber());
	    paramData.addElement(String.valueOf(e.getPrimaryRC()));
	    paramData.addElement(String.valueOf(e.getSecondaryRC()));

	    ErrorLog.log("BankServACH",
			 "3013",
			 paramData);

	     ErrorLog.printStackTrace(e);
	 }
      }

      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit(
	                             "BankServACH",
	                             "BankServACHBatch.purgeCredits()");
            
      return incomplete;
   }

  

   //- End of Section 3   ---------------------------------------------------+
   
   
   //----------------------------------------------------------------------+
   // SECTION 4:      Miscellaneous                                         |
   //----------------------------------------------------------------------+
   
   
   /**
    * getFrameworkBatch
    * gets the eTill batch object
    */
    
   public Batch getFrameworkBatch()
   {
      return frameworkBatch;
   }

   /**
    * Retrieves payment object
    * @param key - transaction key
    * @exception ETillAbortOperation on error.
    */
    
  public Payment retrieveBatchPayment(TransactionKey key) throws ETillAbortOperation
  {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				 "BankServACHBatch.retrieveBatchPayment()");
				
      // Orders are looked up by merchant and order number; the transaction number then selects the
      // payment within that order.
      Order frameworkOrder = Supervisor.retrieveOrder(frameworkBatch.getMerchantName(),
              key.getOrderNumber() );

      if (frameworkOrder == null) {

	 if (Trace.isAnyoneTracing()) 
	    Trace.traceErrorOccurred(
		       "BankServACH",
		       "BankServACHBatch Payment's order cannot be retrieved.\n\t" +
		       "PRC = 15\n\t" + 
		       "SRC = 22006" );

	       Vector paramData = new Vector();
	       paramData.addElement(frameworkBatch.getMerchantName());
	       paramData.addElement(frameworkBatch.getBatchNumber());
	       paramData.addElement(key.getOrderNumber( ) );
	       paramData.addElement(key.getTransactionNumber( ));
	         
   	       ErrorLog.log("BankServACH",
		 "3005",
		 paramData);

             // Each of the three checks logs its message with merchant, batch, order and
             // transaction, then throws an ETillCassetteException carrying the same text.
             throw new ETillCassetteException(ErrorLog.lookupMessage("BankServACH",
              "3005",
              paramData));
       }
	
       Payment frameworkPayment = frameworkOrder.getPayment(key.getTransactionNumber());
       
       if (frameworkPayment == null) {
	  if (Trace.isAnyoneTracing()) 
	     Trace.traceErrorOccurred("BankServACH",
				      "BankServACHBatch Payment cannot be retrieved.\n\t" +
				      "PRC = 15\n\t" + 
				      "SRC = 22007");

	      Vector paramData = new Vector();
	      paramData.addElement(frameworkBatch.getMerchantName());
	      paramData.addElement(frameworkBatch.getBatchNumber());
	      paramData.addElement(key.getOrderNumber( ) );
	      paramData.addElement(key.getTransactionNumber( ));
	         
	      ErrorLog.log("BankServACH",
		"3006",
		paramData);
		 
	      throw new ETillCassetteException(ErrorLog.lookupMessage("BankServACH",
	               "3006",
	               paramData));
       }

       // A key listed in this batch whose payment records a different batch number is treated as
       // an error, not skipped. This assumes the payment's batch number is never null.
       if (!frameworkPayment.getBatchNumber().equals(frameworkBatch.getBatchNumber())) {
	  if (Trace.isAnyoneTracing()) 
	     Trace.traceErrorOccurred("BankServACH",
				      "BankServACHBatch Payment contains different " +
				      "batch number.\n\t" +
				      "PRC = 15\n\t" + 
				      "SRC = 22008");

	      Vector paramData = new Vector();
	      paramData.addElement(frameworkBatch.getMerchantName());
	      paramData.addElement(frameworkBatch.getBatchNumber());
	      paramData.addElement(key.getOrderNumber( ) );
	      paramData.addElement(key.getTransactionNumber( ));
	         
	      ErrorLog.log("BankServACH",
		"3007",
		paramData);
		 
	      throw new ETillCassetteException(ErrorLog.lookupMessage("BankServACH",
	               "3007",
	               paramData));
	      
       }
       
       if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit("BankServACH",
				     "BankServACHBatch.retrieveBatchPayment()");
      
       return frameworkPayment;
     
   }

   /**
    * retrieveBatchCredit
    * @param key - transaction key
    * @return always null; credits are not retrieved by this cassette.
    * @exception ETillAbortOperation on error.
    */
   
   public Credit retrieveBatchCredit( TransactionKey key) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.retrieveBatchCredit()");
			  
      
      { if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionExit("BankServACH",
			      "BankServACHBatch.retrieveBatchCredit()");
       }
      return null;
   }

  
   /**
    * Delete Batch command processor.
    * @param request DeleteBatchRequest object built for this request.
    * @param response an APIResponse object built for this response.
    * @exception ETillAbortOperation when a serious error occurs.
    */

   public void batchDelete(DeleteBatchRequest request, APIResponse response) throws ETillAbortOperation
   { 
      if (Trace.isAnyoneTracing()) 
	      Trace.traceFunctionEntry("BankServACH",
				       "BankServACHBatch.deleteBatch()");

      // Only a closed batch (state 4) can be deleted; every other state throws 11/207.
      if ( frameworkBatch.getCurrentState() != 4 ) {

	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred( "BankServACH",
					      "BankServACHBatch BatchDelete was requested but the "+
					      " batch is not in BATCH_CLOSED state\n\t" +
					      "PRC    = 11\n\t" +
					      "SRC    = 207\n\t" +
					      "State  = " + frameworkBatch.getCurrentState() );
	 
	 throw new ETillAbortOperation((short) 11, (short) 207 );
      }
      
      // Deletion also requires that no payments or credits are left. It is queued for commit, and
      // if it is refused it throws 59/207.
      if (isDeleteBatchAllowed()) {
	 Supervisor.removeBatch(frameworkBatch);
	 Supervisor.getThreadCommitPoint().addToDeleteList(frameworkBatch);

	 response.setReturnCodes((short) 0, (short) 0);

	 if (Trace.isAnyoneTracing()) 
	    Trace.traceFunctionExit("BankServACH",
				    "BankServACHBatch.deleteBatch()");
	    
      } else {
	 if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred( "BankServACH",
				      "BankServACHBatch BatchDelete was requested but it "+
				      " still contains payments or credits.\n\t" +
				      "PRC    = 59\n\t" +
				      "SRC    = 207\n\t" +
				      "State  = " + frameworkBatch.getCurrentState() );
			
	 
	 throw new ETillAbortOperation((short) 59,
				       (short) 207 );
         }
   }
   
   /**
    * Determines if there are any payments or credits still referenced
    * by the batch.
    * @return true if no payments or credits found.  Otherwise false.
    */
    
   private boolean isDeleteBatchAllowed()
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.isDeleteBatchAllowed()");
			  
      boolean result = true;
      Enumeration paymentList = frameworkBatch.getPaymentList();
      Enumeration creditList = frameworkBatch.getCreditList();
	    
      // An empty or exhausted enumeration counts as no items.
      if (paymentList.hasMoreElements()) {
	 result = false;
      } else if (creditList.hasMoreElements()) {
	 result = false;
      }

      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.isDeleteBatchAllowed()");

      return result;
   }

   /** 
    * Returns the number of respective payments and credits in this batch.
    * @return The number of Payments & Credits in this Batch.
    * @exception ETillAbortOperation upon failure.
    */
   public int numberOfItems() throws ETillAbortOperation
   {
      Vector vectorBatchPayments = getBatchPayments();
      Vector vectorBatchCredits  = getBatchCredits();
      // Credits always add 0, so the count is the number of payments only. A null payment list
      // gives 0.
      return vectorBatchPayments.size() + vectorBatchCredits.size();
   }

   /**
    * Returns the set of ACH Cassette Payments that are contained within
    * this batch.
    * @exception ETillAbortOperation upon failure.
    * @return the vector of ACH Payment objects.
    */
    
   public Vector getBatchPayments() throws ETillAbortOperation
   {
      Enumeration payments = frameworkBatch.getPaymentList();
      Vector paymentList = new Vector();
	    
      // A null payment list gives an empty vector.
      while ( payments != null && payments.hasMoreElements() ) {
	 TransactionKey key = (TransactionKey) payments.nextElement();
	 Payment frameworkPayment = this.retrieveBatchPayment(key);
	 BankServACHPayment cassettePayment = (BankServACHPayment) frameworkPayment.getCassetteTransaction();
	 paymentList.addElement(cassettePayment);
      } 
	 
      return paymentList;
   }

   /**
    * Returns the set of ACH Cassette Credits that are contained within
    * this batch; always empty.
    * @exception ETillAbortOperation upon failure.
    * @return the vector of ACH Credit objects.
    */
    
   public Vector getBatchCredits() throws ETillAbortOperation
   {
      // Always empty, so callers never see credits here.
      Vector creditList = new Vector();
		     
      return creditList;
   }
   
   /**
    * Initialize Service Threads, if necessary.
    * For an open batch, schedules the automatic BatchClose if one was
    * requested, otherwise the time-of-day BatchClose while the batch
    * still accepts new transactions.
    */
   public void initializeServiceThreadsIfNecessary()
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.initializeServiceThreadsIfNecessary()");
		
      // Only an open batch (state 1) gets work items. A pending automatic close takes priority
      // over the time-of-day close.
      if (frameworkBatch.getCurrentState() == 1){
	 if (closeRequested == AUTOMATIC_BATCH_CLOSE_REQUESTED)
	    scheduleAutoClose();
	 else 
	    if (!isBatchClosedToNewTransactions())
	       scheduleTimeOfDayCloseIfRequired();
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 " BankServACHBatch.initializeServiceThreadsIfNecessary()");
   }
	
   /**
    * remove the Time of Day Work Item object from the Supervisor timer
    * queue, if one was scheduled.
    */
   public void removeTimeOfDayWorkItem( )
   { 
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.removeTimeOfDayWorkItem");
		
      // Only the time-of-day item is removed. autoCloseWorkItem is never taken off the timer queue
      // here.
      if (timeOfDayWorkItem != null)
	 Supervisor.removeItemFromTimerQueue(timeOfDayWorkItem.getTimeableTransaction());
	
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.removeTimeOfDayWorkItem"); 
   }
	
   
   /** 
    * Schedules a time-of-day BatchClose command if the account has a
    * batch close time configured.
    */
   
   private void scheduleTimeOfDayCloseIfRequired()
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.scheduleTimeOfDayCloseIfRequired()");
        
      if ( cassetteAccount.isBatchCloseTimeConfigured( ) ) {
	 try {
	    // A failure to build the request is logged as 3016 and not rethrown, so the batch just
	    // goes without a time-of-day close.
	    timeOfDayWorkItem = new TimeOfDayWorkItem(buildBatchCloseRequest(), cassette());	    
	 } catch (ETillAbortOperation e) {
	    if (Trace.isAnyoneTracing()) 
	       Trace.traceErrorOccurred( "BankServACH",
					 "BankServACHBatch Unable to schedule an automatic BatchClose command.\n\t" +
					 "PRC = 15\n\t" +
					 "SRC = 22009");
	    
	      ErrorLog.logError("BankServACH",
		"3016",
		e,
		frameworkBatch.getMerchantName(),
		frameworkBatch.getBatchNumber( ), frameworkBatch.getAccountNumber( ) );
	 }
	    
      }
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.scheduleTimeOfDayCloseIfRequired()");
   }
	
        
   /** 
    * Marks the batch for automatic close and schedules an automatic
    * BatchClose command for it.
    */
   
   public void scheduleAutoClose()
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH",
				  "BankServACHBatch.scheduleAutoClose()");
        
      try {
	 // The flag is set before the work item is built, so it stays at
	 // AUTOMATIC_BATCH_CLOSE_REQUESTED even when building fails and 3017 is logged. The batch is
	 // then closed to new transactions but has nothing scheduled.
	 setCloseRequested((short)AUTOMATIC_BATCH_CLOSE_REQUESTED);
	 autoCloseWorkItem = new AutoCloseWorkItem(buildBatchCloseRequest(), cassette());
	 Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
      } catch (ETillAbortOperation e) {
	 if (Trace.isAnyoneTracing()) 
	    Trace.traceErrorOccurred( "BankServACH",
				 "BankServACHBatch Unable to schedule an automatic BatchClose command.\n\t" +
				 "PRC = 15\n\t" +
				 "SRC = 22010");
	 ErrorLog.logError("BankServACH",
	              "3017",
	              e,
                      frameworkBatch.getMerchantName(),
		      frameworkBatch.getBatchNumber( ), frameworkBatch.getAccountNumber( ) );
      }	
        
      if (Trace.isAnyoneTracing()) 
	  Trace.traceFunctionExit("BankServACH",
				  "BankServACHBatch.scheduleAutoClose()");
   }

   /** 
    * Builds a BatchClose Cassette command data object.
    * @return the generated BatchClose command data object.
    * @exception ETillAbortOperation if failure.    
    */
   private BatchCloseRequest buildBatchCloseRequest() throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionEntry("BankServACH", 
				  "BankServACHBatch.buildBatchCloseRequest()");

      BatchCloseRequest batchCloseRequest = null;
      ParameterTable parms         = new ParameterTable();
      // FORCE is always sent as "0" for scheduled closes.
      String forceDefault = "0";
	
      parms.put("COMMAND", "BATCHCLOSE");
      parms.put("MERCHANTNUMBER", frameworkBatch.getMerchantName());
      parms.put("BATCHNUMBER", frameworkBatch.getBatchNumber());
      parms.put("FORCE", forceDefault);
		
      batchCloseRequest = new BatchCloseRequest(null,
			      frameworkBatch,
			      parms,
			      null);

      if (Trace.isAnyoneTracing()) 
	 Trace.traceFunctionExit("BankServACH",
				 "BankServACHBatch.buildBatchCloseRequest()");

      return batchCloseRequest;
   }


   /** 
    * Checks if the batch is closed or in the process of being closed  
    * @return true the batch is in the process of being closed
    * or is closed already, false otherwise
    */
   public boolean isBatchClosedToNewTransactions()
   {
      boolean result = false;
      // Both BATCH_CLOSE_REQUESTED and AUTOMATIC_BATCH_CLOSE_REQUESTED count as closed; any
      // nonzero value does.
      if (closeRequested != BATCH_CLOSE_NOT_REQUESTED)
	 result = true;
      return result;
   }

   //- End of Section 4   ---------------------------------------------------+
   
   
   //----------------------------------------------------------------------+
   // SECTION 5:    Field Getters/Setters                                   |
   //----------------------------------------------------------------------+
   
   /**
    * Converts this batch object into is human-readable representation.
    */
   public String toString()
   {
      return ("Merchant                = " + frameworkBatch.getMerchantName() + "\n" + 
	      "Framework Batch Number  = " + frameworkBatch.getBatchNumber() + "\n" + 
	      "Account Number          = " + cassetteAccount.getAccountNumber() + "\n" +
	      "currencyCode            = " + currencyCode + "\n" + 
	      "closeRequested          = " + closeRequested + "\n" +
	      "batchDate               = " + batchDate + "\n" +
	      "OriginID                = " + originID + "\n"  
		);
   }
	
   /** Gets field. */
   public Integer getCurrencyCode()
   {
      return currencyCode;
   }

   /** Gets field. */
   public String getBatchDate()
   {
      return batchDate;
   }
   /** Gets field. */
   public String getOriginID()
   {
      return originID;
   }
   /** Gets field. */
   public short closeRequested()
   {
      return closeRequested;
   }
   /** Gets associated cassette account object. */
    public BankServACHAccount getAccount()
   {
      return cassetteAccount;
   }

   
   /** Sets field. */
   public void setCurrencyCode(Integer value)
   {
      this.currencyCode = value;
   }

   /** Sets field. */
   public void setBatchDate(String value)
   {
      this.batchDate = value;
   }

   /** Sets field. */
    public void setOriginID(String value)
   {
      originID = value;
   }
   /** Sets field. */
    public void setCloseRequested(short value)
   {
      closeRequested = value;
   }
	

   //- End of Section 5   ---------------------------------------------------+

}
