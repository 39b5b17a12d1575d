package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Operations which were processed, but for which the reply could not be 
 * determined because of a communications problem.  Tasks in the system have
 * been created to have the operation re-submitted, and if successful the results
 * returned.  This class contains all the information necessary to reattempt the 
 * operations.
 */

public class BankServACHPendingOperation implements BankServACHConstants, Archivable,
BankServReturnCodes {
	private static String Copyright() { return " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp."; }
	
	//Fields in the database
	private String merchantNumber = null;
	private String accountNumber = null;
	private String orderNumber = null;
	private String transactionNumber = null;
	private String uniqueKey = null;
	private String remoteKey = null;
	private short numberOfRetries = (short)0;
	private short lastCondition = (short)2;
	private Timestamp timeLastRetried = null;
	
	//The APIRequest object of the interrupted operation
	private APIRequest apiRequest = null;
	
	// Pending operations
	static private Hashtable pendingOpCollection = new Hashtable();

	//Hashtable of TimeableTransactions currently outstanding
	private static Hashtable workItems = new Hashtable();


   /**
    * Constructor.
    *
    *@param merchantNumber		String.  The unique ID for the merchant involved
    *@param accountNumber		String.  The unique ID for the account involved
    *@param orderNum				The order number of the operation that was interrupted
    *@param transactionNum		The transaction number of the operation that was interrupted
    *@param apiRequest			The APIRequest object containing all the information about
    								the interrupted operation.
    *@exception					ETillAbortOperation if an exception occurs
    */
    
	public BankServACHPendingOperation(String merchantNumber,
													String accountNumber, String orderNum, String transactionNum, 
													APIRequest apiRequest) throws ETillAbortOperation {
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.BankServACHPendingOperation");    
		
		// orderNum is required here, while transactionNum may be null. merchantNumber and
		// apiRequest are checked in init.
		if (orderNum == null) {
			throw new ETillCassetteException("BankServACHPendingOperation: Illegal null parm");	
		}
		
		init(merchantNumber, accountNumber, apiRequest);
		
		this.orderNumber = orderNum;
		this.transactionNumber = transactionNum;
		
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.BankServACHPendingOperation");
	}
	
				
	/**
	 * Flesh out the data and do the global setup
	 */
	
	private void init(String merchantNumber,
										String accountNumber, APIRequest apiRequest)
										throws ETillAbortOperation {
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.init");
		
		if (merchantNumber == null || apiRequest == null) {
			throw new ETillCassetteException("BankServACHPendingOperation: Illegal null parm");	
		}
		
		this.merchantNumber = merchantNumber;
		this.accountNumber = accountNumber;
		// Each new operation gets its own key from the Supervisor. This key identifies the row for
		// later update and delete.
		this.uniqueKey = Supervisor.getUniqueKey();
		this.numberOfRetries = 0;
		// A new operation always starts with lastCondition 2 and zero retries. The time is set to
		// now, so retry scheduling counts from creation.
		this.lastCondition = (short)2;
		this.timeLastRetried = getTimestamp(System.currentTimeMillis());
		this.apiRequest = apiRequest;
		
		//Clear the remoteKey field.  If this pendingOp is being created, then there should be no
		//remoteKey.
       	this.remoteKey = null;
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.init");
		
	}

	/**
	 * Constructor used by select methods
	 */

	private BankServACHPendingOperation(String merchantNumber,
									String accountNumber, String orderNumber, String transactionNumber,
									String uniqueKey, Timestamp timeLastRetried, short numberOfRetries,
									short lastCondition, String remoteKey) {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.BankServACHPendingOperation(fromDB)");    
		

		this.merchantNumber = merchantNumber;
		this.accountNumber = accountNumber;
		this.orderNumber = orderNumber;
		this.transactionNumber = transactionNumber;
		this.uniqueKey = uniqueKey;
		this.timeLastRetried = timeLastRetried;
		this.numberOfRetries = numberOfRetries;
		this.lastCondition = lastCondition;
		this.remoteKey = remoteKey;
		
		//Read the APIRequest object from the database
		try {
			byte [] requestBytes = null;
			
			// A row without a RemoteKey cannot be rebuilt, because the request is held only in the
			// binary field. This is thrown and, via the handlers below, ends in an
			// ETillCassetteException.
			if (remoteKey == null) {
				String errString = new StringBuffer()
						.append("BankServACHPendingOperation.BankServACHPendingOperation(fromDB): ")
						.append("remoteKey is null.\n")
						.append("rebuilding pendingOp for merchant ").append(merchantNumber)
						.append(", accountNumber ").append(accountNumber)
						.append(", orderNumber ").append(orderNumber)
						.toString();
						
				if (Trace.isAnyoneTracing()) Trace.traceDebug("BankServACH",errString);
		
				throw new ETillCassetteException(errString);
			}
			
			requestBytes = ETillArchive.readBinaryField(remoteKey);
			
			if (requestBytes == null) {
				String errString = new StringBuffer()
						.append("BankServACHPendingOperation.BankServACHPendingOperation(fromDB): ")
						.append("binary element ").append(remoteKey).append(" not found in database\n")
						.append("rebuilding pendingOp for merchant ").append(merchantNumber)
						.append(", accountNumber ").append(accountNumber)
						.append(", orderNumber ").append(orderNumber)
						.toString();
						
				if (Trace.isAnyoneTracing()) Trace.traceDebug("BankServACH",errString);
		
				throw new ETillCassetteException(errString);
			}
			
		    ByteArrayInputStream bais = new ByteArrayInputStream(requestBytes);
		    ObjectInputStream ois = new ObjectInputStream(bais);
			this.apiRequest = (APIRequest)ois.readObject();
			
		} catch (ETillAbortOperation e) {
			ErrorLog.logError("BankServACH","0204", e,
				"PendingOperation", getMerchantNumber(), e.toString());
				// The message says SQLException regardless of the actual cause.
				throw new ETillCassetteException("SQLException reading BankServACHPendingOperation");
		} catch (Exception e) {
			String excpText = "Exception deserializing APIRequest object";
			ErrorLog.logError("BankServACH","0606", e,excpText);
			throw new ETillCassetteException(excpText);
		}
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.BankServACHPendingOperation(fromDB)");
								
	}

 	/**
 	 * Get the uniqueKey
 	 *
 	 * @return The uniqueKey.
 	 */
 	public String getUniqueKey() {
 		return uniqueKey;
 	}
	
 	/**
 	 * Get the merchantNumber
 	 *
 	 * @return The merchantNumber.
 	 */
 	public String getMerchantNumber() {
 		return merchantNumber;
 	}
	
 	/**
 	 * Get the accountNumber
 	 *
 	 * @return The accountNumber.
 	 */
 	public String getAccountNumber() {
 		return accountNumber;
 	}
	
 	/**
 	 * Get the orderNumber
 	 *
 	 * @return The orderNumber.
 	 */
 	public String getOrderNumber() {
 		return orderNumber;
 	}
	
 	/**
 	 * Get the transactionNumber
 	 *
 	 * @return The transactionNumber.
 	 */
 	public String getTransactionNumber() {
 		return transactionNumber;
 	}
	
 	/**
 	 * Get the numberOfRetries
 	 *
 	 * @return The numberOfRetries.
 	 */
 	public short getNumberOfRetries() {
 		return numberOfRetries;
 	}
	
 	/**
 	 * Get the timeLastRetried
 	 *
 	 * @return The timeLastRetried.
 	 */
 	public Timestamp getTimeLastRetried() {
 		return timeLastRetried;
 	}
	
 	/**
 	 * Get the lastCondition
 	 *
 	 * @return The lastCondition.
 	 */
 	public short getLastCondition() {
 		return lastCondition;
 	}
	
 	/**
 	 * Get the APIRequest
 	 *
 	 * @return The APIRequest.
 	 */
 	public APIRequest getAPIRequest() {
 		return apiRequest;
 	}
	
 	/**
 	 * Tell the object that we're in the middle of a retry attempt.
 	 * This increments the retry count and records the time of this attempt.
 	 */
 	public void updateRetryInfo() {
 		// This changes memory only. The row keeps the old values until updateRecord runs.
 		numberOfRetries++;
 		timeLastRetried = getTimestamp(System.currentTimeMillis());
 	}
	
 	/**
 	 * Set the lastCondition
 	 *
 	 * @param aCondition	Condition to set.
 	 */
 	public void setLastCondition(short aCondition) {
 		lastCondition = aCondition;
 	}
	
	
 	/**
 	 * Returns a String object representing this BankServACHPendingOperation's
 	 * value
 	 *
 	 * @return a string representation of this BankServACHPendingOperation
 	 */
 	public String toString() {
 		String s = new String();
 		String lineSeparator = System.getProperty("line.separator");
 		s = new StringBuffer()
 		.append(lineSeparator)
 		.append("BankServACHPendingOperation Fields")
 		.append(lineSeparator)
 		.append("  ")
 		.append("MerchantNumber")
 		.append(" = ")
 		.append(getMerchantNumber())
 		.append(lineSeparator)
 		.append("  ")
 		.append("AccountNumber")
 		.append(" = ")
 		.append(getAccountNumber())
 		.append(lineSeparator)
 		.append("  ")
 		.append("OrderNumber")
 		.append(" = ")
 		.append(getOrderNumber())
 		.append(lineSeparator)
 		.append("  ")
 		.append("TransactionNumber")
 		.append(" = ")
 				.append(getTransactionNumber())
 		.append(lineSeparator)
 		.append("  ")
 		.append("UniqueKey")
 		.append(" = ")
 		.append(getUniqueKey())
 		.append(lineSeparator)
 		.append("  ")
 		.append("TimeLastRetried")
 		.append(" = ")
 		.append(getTimeLastRetried())
 		.append(lineSeparator)
 		.append("  ")
 		.append("NumberOfRetries")
 		.append(" = ")
 		.append(getNumberOfRetries())
 		.append(lineSeparator)
 		.append("  ")
 		.append("LastCondition")
 		.append(" = ")
 		.append(getLastCondition())
 		.append(lineSeparator)
 		.append("  ")
 		.append("RemoteKey")
 		.append(" = ")
 		.append(remoteKey)
 		.append(lineSeparator)
 		.toString();
 		
 		return s;
 	}
	
 	/**
 	 * Get the current time as timestamp.
 	 */
 	private Timestamp getTimestamp(long currentTimeMillis 
 	){
 		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.getTimestamp");    
 		
 		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.getTimestamp");    
 		
 		return new Timestamp(currentTimeMillis);
 	}
	
 	/**
 	 * Writes a record to the BankServACHPending table.
 	 *
 	 *@param conn Connection	The Connection to use for the SQL inserts
 	 */
 	public void createRecord(Connection conn) throws ETillAbortOperation {
 		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.createRecord");    
				
 		// This value is never read.
 		int maxFieldSize = 0;
	    //Store the APIRequest in the binary collection in the database
	    byte [] requestBytes = null;

		//Serialize the APIRequest object
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ObjectOutputStream oos = new ObjectOutputStream(baos);
		    oos.writeObject(apiRequest);
		    requestBytes = baos.toByteArray();
		} catch (Exception e) {
			String excpText = "Exception serializing APIRequest object";
			ErrorLog.logError("BankServACH","0606", e,excpText);
			throw new ETillCassetteException(excpText);
		}
		
		//Get a new remoteKey and create the binary field
		remoteKey = Supervisor.getUniqueKey();
		// If the INSERT below fails, this binary field stays written unless the caller's
		// transaction on conn is rolled back.
		ETillArchive.createBinaryField(requestBytes, remoteKey, conn);
		
 		String sqlQuery = new String();
 		StringBuffer columnLabels = new StringBuffer(124);
 		StringBuffer columnValues = new StringBuffer(96);
 		char separator = ',';
		
 		/*
 		 * Build up sql query statements so that we don't have to worry about 
 		 *   adding columns and getting into sync among all the real columns.
 		 */
 		columnLabels.append("MerchantNumber");
 		columnValues.append("?"); 
		
 		columnLabels.append(separator + "AccountNumber");
 		columnValues.append(separator + "?");
		
 		columnLabels.append(separator + "UniqueKey");
 		columnValues.append(separator + "?");
		
 		columnLabels.append(separator + "TimeLastRetried");
 		columnValues.append(separator + "?");
		
 		columnLabels.append(separator + "NumberOfRetries"); 
 		columnValues.append(separator + "?"); 
		
 		columnLabels.append(separator + "LastCondition"); 
 		columnValues.append(separator + "?"); 
 		
 		//These two fields may not be populated for every kind of pendingOperation
 		if (orderNumber != null) {
 			columnLabels.append(separator + "OrderNumber"); 
 			columnValues.append(separator + "?");
 		}
 		
 		if (transactionNumber != null) {
 			columnLabels.append(separator + "TransactionNumber"); 
 			columnValues.append(separator + "?"); 
 		}
 		
 		//remoteKey may not be populated for every kind of pendingOperation
 		if (remoteKey != null) { 
 			columnLabels.append(separator + "RemoteKey"); 
 			columnValues.append(separator + "?"); 
 		}
 		
 		sqlQuery= new StringBuffer()
 		.append("INSERT INTO ")
 		.append(ETillArchive.geteTillDatabaseOwner())
 		.append(".")
 		.append("BankServACHPending")
 		.append(" (")
 		.append(columnLabels.toString())
 		.append(") VALUES ")
 		.append(" (")
 		.append(columnValues.toString())
 		.append(")")
 		.toString();
		
 		try {
 			PreparedStatement pstmt = null;
			
 			pstmt = conn.prepareStatement(sqlQuery);
			
 			if (Trace.isAnyoneTracing()) {
 			        Trace.traceDebug("BankServACH", "BankServACHPendingOperation is going to be created in the database as follows:");
 			        Trace.traceDebug("BankServACH", toString());
 			        }
			
 			//		Set input fields
 			int index = 1;
 			pstmt.clearParameters();
			
 			pstmt.setString(index++, getMerchantNumber());
			
 			pstmt.setString(index++, getAccountNumber());
			
 			pstmt.setString(index++, getUniqueKey());
			
 			pstmt.setTimestamp(index++, getTimeLastRetried());
			
 			pstmt.setShort(index++, getNumberOfRetries());
			
 			pstmt.setShort(index++, getLastCondition());
			
 			//Only apply these parms if the fields are populated
 			if (orderNumber != null) {
 				pstmt.setString(index++, getOrderNumber());
 			}
 			
 			if (transactionNumber != null) {
 				pstmt.setString(index++, getTransactionNumber());
 			}
 			
 			if (remoteKey != null) {
 				pstmt.setString(index++, remoteKey);
 			}
			
			if (Trace.isAnyoneTracing()) {
				Trace.traceDatabaseWrite("BankServACH", sqlQuery);
			}
 			
 			/*
 			 * Execute the query
 			 */
			
 			//	This may throw an SQLException
 			pstmt.executeUpdate();
			
 			//	Close the statement
 			pstmt.close();
			
 			//Put this object in the hashTable of currently active pendingOps
 			pendingOpCollection.put(getUniqueKey(), this);
			
 		} catch (SQLException e) {
 			ErrorLog.logError("BankServACH","0202", e,
 							"PendingOperation", getMerchantNumber(), e.toString());
 			throw new ETillAbortOperation((short)14, 
 							(short)25000);
 		}
		
 		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.createRecord");
	}
	
	/**
	 * The statement is built once, when the class loads, so the database owner name is fixed at
	 * that time.
	 */
	static private String sqlUpdate = new StringBuffer()
	.append("UPDATE ")
	.append(ETillArchive.geteTillDatabaseOwner())
	.append(".")
	.append("BankServACHPending")
	.append( " SET ")
	.append("TimeLastRetried").append("= ?, ")	
	.append("NumberOfRetries").append( "= ?, ")
	.append("LastCondition").append("= ? ")
	.append("WHERE ")
	.append("UniqueKey")
	.append(" = ?")
	.toString();
	
	/** 
	 * Update the relevant fields of a table record.
	 * @param mConn Connection The database connection
	 * @throws ETillAbortOperation if the SQL update fails
	 */
	public void updateRecord( Connection mConn) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.updateRecord");    
		
		PreparedStatement pstmt;
		
		try {
			pstmt = mConn.prepareStatement(sqlUpdate);
			
			//	Set fields
			int index = 1;
			pstmt.clearParameters();
			
			pstmt.setTimestamp(index++, getTimeLastRetried());
			
			pstmt.setShort(index++, getNumberOfRetries());
			
			pstmt.setShort(index++, getLastCondition());
			
			// UniqueKey is bound last because it fills the WHERE placeholder.
			pstmt.setString(index++, getUniqueKey());
			
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("BankServACH", 
				"BankServACHPendingOperation is being updated as follows:");
				Trace.traceDebug("BankServACH", toString());
			}
			
			//	Execute the query
			//	This may throw an SQLException
			pstmt.executeUpdate();
			
			//	Close the statement
			pstmt.close();
			
			
		} catch (SQLException e) {
			ErrorLog.logError("BankServACH","0203", e,
				"PendingOperation", getMerchantNumber(), e.toString());
			throw new ETillAbortOperation( (short)14,
								(short)25001);
		}
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.updateRecord");
		
	}
	
	private static String sqlDelete = new StringBuffer()
	.append("DELETE FROM ")
	.append(ETillArchive.geteTillDatabaseOwner())
	.append(".")
	.append("BankServACHPending")
	.append(" WHERE ")
	.append("UniqueKey")
	.append(" = ?")
	.toString();
	
	/**
	 * Delete this record and its binary field from the database.
	 * @param mConn Connection	The connection to use
	 * @throws ETillAbortOperation if the SQL delete fails
	 */
	public void deleteRecord(Connection mConn) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.deleteRecord");    
		
		PreparedStatement pstmt;
		
		try {
			// 	Execute the delete of this item only
			pstmt = mConn.prepareStatement(sqlDelete);
			
			//	Set input fields
			int index = 1;
			pstmt.clearParameters();
			
			pstmt.setString(index++, getUniqueKey());
			
			//Delete the binary field
			if (remoteKey != null) {
				ETillArchive.deleteBinaryField(remoteKey, mConn);
			}
						
			if (Trace.isAnyoneTracing()) {
				Trace.traceDatabaseWrite("BankServACH", sqlDelete);
			}
			
			// Execute the query
			//	This may throw an SQLException
			pstmt.executeUpdate();
			
			//	Close the statement.
			pstmt.close();
			
			//Remove it from the hashTable of currently active pendingOps
			pendingOpCollection.remove(getUniqueKey());
			
		} catch (SQLException e) {
			ErrorLog.logError("BankServACH","0203", e,
				"CompletedPendingOperation", getMerchantNumber(), e.toString());
			throw new ETillAbortOperation( (short)14,(short)25002);
		}
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPendingOperation.deleteRecord");
	}
	
 	/**
 	 * Retrieve all currently queued BankServACHPendingOperations for all merchantAccounts
 	 */
 	public static void retrieveAllRecords() {
 		String sqlRetrieve = new StringBuffer()
 		.append("SELECT * FROM ")
 		.append(ETillArchive.geteTillDatabaseOwner())
 		.append(".")
 		.append("BankServACHPending")
 		.toString();
		
 		retrieveRecords(sqlRetrieve);
 	}

/**
 * Retrieve all currently queued BankServACHPendingOperations for a particular merchantAccount.
 * @param merchantNumber
 * @param accountNumber
 *
 */
 	public static void retrieveRecordsForAccount(String merchantNumber,
 							String accountNumber) {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.retrieveRecordsForAccount");
 		String sqlRetrieve = new StringBuffer()
 		.append("SELECT * FROM ")
 		.append(ETillArchive.geteTillDatabaseOwner())
 		.append(".")
 		.append("BankServACHPending")
 		.append(" WHERE ")
 		.append("MerchantNumber")
 		.append(" = ")
 		.append("'" + escapeSqlLiteral(merchantNumber) + "'")
 		.append(" AND ")
 		.append("AccountNumber")
 		.append(" = ")
 		.append("'" + escapeSqlLiteral(accountNumber) + "'")
 		.toString();
		 	
 		retrieveRecords(sqlRetrieve);
 	}

 	/**
 	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
 	 */
 	private static String escapeSqlLiteral(String value) {
 		// For example, O'Brien becomes O''Brien. Null is passed through as null.
 		return value == null ? null : value.replace("'", "''");
 	}

 	/**
 	 * Retrieve all records from the database, and add them to the timerQueue
 	 * for re-attempt processing
 	 */
 	private static void retrieveRecords(String sqlRetrieve) {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.retrieveRecords");
		if (Trace.isAnyoneTracing()) {
			Trace.traceDatabaseRead("BankServACH", sqlRetrieve);
		}
		
		try {
			ETillArchive database = new ETillArchive();
			try {
				ResultSet rs = database.beginQuery(sqlRetrieve);
				
				// One bad row throws out of the loop. Rows after it are not loaded, and rows
				// before it are already in memory and queued.
				while (rs.next()) {
					BankServACHPendingOperation result = new
						BankServACHPendingOperation(
						rs.getString("MerchantNumber"),
						rs.getString("AccountNumber"),
						rs.getString("OrderNumber"),
						rs.getString("TransactionNumber"),
						rs.getString("UniqueKey"),
						rs.getTimestamp("TimeLastRetried"),
						rs.getShort("NumberOfRetries"),
						rs.getShort("LastCondition"),
						rs.getString("RemoteKey"));
						
					//Every retrieved pendingOperation needs to be added to the Hashtable
					pendingOpCollection.put(rs.getString("UniqueKey"), result);
					
					//Build a task to get it restarted
					BankServACHPendingWorkItem workItem = new BankServACHPendingWorkItem(result);
					
					//Schedule it relative to the time it was last retried
					int reattemptInterval = BankServACHCassetteAdmin.obtainObject().attemptInterval();
					//Translate to milliseconds
					reattemptInterval = reattemptInterval*1000;
					
					long nextTime;
					long currentTime = System.currentTimeMillis();
					
					//See if the lastAttempt time plus the reattempt is still in the
					//future.  If so, then run after that.
					//Otherwise, make sure to run the task within the next five seconds
	        		
					Timestamp ts = result.getTimeLastRetried();
					// Timestamp.getTime already includes whole milliseconds, so adding
					// getNanos/1000000 counts the millisecond part a second time. Nothing else is
					// derived from lastAttempt, so the offset is at most 999 ms of delay.
					long lastAttempt = ts.getTime() + ((long)ts.getNanos()/1000000);
					// Either last attempt plus the interval, if that is still ahead, or five
					// seconds from now. With a 60 second interval, a record last retried 20 s ago
					// runs in 40 s, and one retried 90 s ago runs in 5 s. Rows read back at
					// start-up are therefore never scheduled in the past.
					if (lastAttempt + reattemptInterval > currentTime) {
						nextTime = lastAttempt + (long)reattemptInterval;
					} else {
	        			nextTime = currentTime + 5000;
					}
					
					Supervisor.addItemToTimerQueue(new TimeableTransaction(workItem, nextTime));

				}
			}
			catch (ETillAbortOperation e)
			{
				throw new ETillCassetteException(
							new StringBuffer()
							.append("BankServACHOperation.retrieveRecords: caught ETillAbortOperation prc=")
							.append((new Integer(e.getPrimaryRC())).toString())
							.append(", src=")
							.append((new Integer(e.getSecondaryRC())).toString())
							.toString());
			}
			finally
			{
				// endQuery runs even when the loop throws, so the query is always closed.
				database.endQuery();
			}

		} catch (SQLException e) {
			ErrorLog.logError("BankServACH","0205",e,e.toString());
			throw new ETillCassetteException("SQL exception while reading BankServACHPending");
		}


		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHOperation.retrieveRecords");
	}
	
	/**
	 * Retrieve one record from the database, and return it.  It
	 * will be used subsequently to restart a pending Task.
	 *
	 * @param key String containing the unique key to retrieve.
	 */
	public static BankServACHPendingOperation
							resurrect(String key)
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.resurrect");
	
 		String sqlQuery= new StringBuffer()
 		.append("SELECT * FROM ")
 		.append(ETillArchive.geteTillDatabaseOwner())
 		.append(".")
 		.append("BankServACHPending")
 		.append(" WHERE ")
 		.append("UniqueKey")
 		.append("=")
 		.append("'" + escapeSqlLiteral(key) + "'")
		.toString();

		if (Trace.isAnyoneTracing()) {
			Trace.traceDatabaseRead("BankServACH", sqlQuery);
		}
 		BankServACHPendingOperation result = null;
		
 		String merchantNumber = null;
 		String accountNumber = null;
		String orderNumber = null;
		String transactionNumber = null;
 		String uniqueKey = null;
 		Timestamp timeLastRetried = null;
 		short numberOfRetries = 0;
 		short lastCondition = 0;
 		String remoteKey = null;
		

		try {
			ETillArchive database = new ETillArchive();
			try {
				ResultSet rs = database.beginQuery(sqlQuery);
				
				// Only the first matching row is used. If no row matches, null is returned.
				if (rs.next()) {
					merchantNumber = rs.getString("MerchantNumber");
					accountNumber = rs.getString("AccountNumber");
					orderNumber = rs.getString("OrderNumber");
					transactionNumber = rs.getString("TransactionNumber");
					uniqueKey = rs.getString("UniqueKey");
					timeLastRetried = rs.getTimestamp("TimeLastRetried");
					numberOfRetries = rs.getShort("NumberOfRetries");
					lastCondition = rs.getShort("LastCondition");
					remoteKey = rs.getString("RemoteKey"); 
						
					result = 
						new BankServACHPendingOperation(
						merchantNumber,
						accountNumber,
						orderNumber,
						transactionNumber,
						uniqueKey,
						timeLastRetried,
						numberOfRetries,
						lastCondition,
						remoteKey
						);
				}
			}
			finally
			{
				database.endQuery();
			}

		} catch (SQLException e) {
			ErrorLog.logError("BankServACH","0205",e,e.toString());
			throw new ETillCassetteException("SQL exception while reading BankServACHPending");
		}
	
	
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHOperation.resurrect");
		return result;
	}

	/**
	* Return all BankServACHPendingOperation objects with the supplied
	* merchantAccount values from memory.
	* 
	* @param merchantNumber
	* @param accountNumber
	*/
	public static Vector retrievePendingOperations(String merchantNumber,
					String accountNumber) {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHOperation.retrievePendingOperations");
		Vector returnTable = new Vector();
		
		//Now go through all pendingOperations, and return the ones with 
		//matching merchantNumbers and accountNumbers
		Enumeration pendingOps = pendingOpCollection.elements();
		
		while (pendingOps.hasMoreElements()) {	
			BankServACHPendingOperation pendingOp = (BankServACHPendingOperation)pendingOps.nextElement();
			
			// The stored numbers are compared with equals. A stored null accountNumber throws
			// NullPointerException here, and a null argument never matches.
			if (pendingOp.getMerchantNumber().equals(merchantNumber) &&
				pendingOp.getAccountNumber().equals(accountNumber)){
				returnTable.addElement(pendingOp);
			}
		}			

		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHOperation.retrievePendingOperations");
		
		return returnTable;

	}


 	/**
 	 * Put a BankServACHPendingOperation into the Supervisor's timer list.
 	 */
 	public static void createPendingWorkItem(BankServACHPendingOperation pendingOp, int reattemptInterval) {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHOperation.createPendingWorkItem");
		
 		if (pendingOp == null) {
 			throw new ETillCassetteException("Missing operation object!");
 		}
		
 		try {
 			//Add an event to the Supervisor timer list
 			BankServACHPendingWorkItem workItem = new BankServACHPendingWorkItem(pendingOp);
			
			// The multiplication is done in int before being widened to long, so the same
			// seconds-to-milliseconds overflow limit applies here.
			long nextTime = System.currentTimeMillis() + (reattemptInterval * 1000); 
			TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);

       		Supervisor.addItemToTimerQueue(timeableTrx);
			
 			//Add it to the hashTable so it can be retrieved
 			workItems.put(pendingOp.uniqueKey, timeableTrx);
			
 		}
 		catch (ETillAbortOperation e)
 		{
 			throw new ETillCassetteException(
 						new StringBuffer()
 						.append("BankServACHPendingWorkItem.createPendingWorkItem: caught ETillAbortOperation prc=")
 						.append((new Integer(e.getPrimaryRC())).toString())
 						.append(", src=")
 						.append((new Integer(e.getSecondaryRC())).toString())
 						.toString());
 		}
		
 		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHOperation.createPendingWorkItem");
	}

/**
 * Remove an already-created pendingWorkItem from the timer queue and the hashTable.
 */
public void removePendingWorkItem() {
	if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHOperation.removePendingWorkItem");
	
	TimeableTransaction timeableTrx = null;

	//See if this one is in the table
	if (workItems.containsKey(getUniqueKey())) {	
		//Retrieve the item, and remove it from the timer queue
		timeableTrx = (TimeableTransaction)workItems.get(getUniqueKey());
		Supervisor.removeItemFromTimerQueue(timeableTrx);
		
		//Remove it from the hashTable
		workItems.remove(getUniqueKey());
	}
	
	if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHOperation.removePendingWorkItem");
}

/**
 * Adds this BankServACHPendingOperation to the timerQueue
 * if it may still be retried.  Put it on the 
 * thread commit point's delete list if it won't be
 * re-submitted
 *
 * @return result boolean indicating whether or not another
 * attempt was scheduled.
*/
public boolean addOperationToTimerQueue() {
	if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("BankServACH","BankServACHPendingOperation.addOperationToTimerQueue()");
	
	boolean retry = false;
		
	//Determine if we can re-attempt this one
	int maxAttempts = BankServACHCassetteAdmin.obtainObject().maxAttempts();
			
	int attemptInterval =
		BankServACHCassetteAdmin.obtainObject().attemptInterval();
			
	//Schedule another attempt while retries remain
	if (maxAttempts > 0 &&
		getNumberOfRetries() < maxAttempts) {
		BankServACHPendingOperation.createPendingWorkItem(this, attemptInterval);
		retry = true;					
	}
	else {
		//No more retries, so queue it for deletion
		Supervisor.getThreadCommitPoint().addToDeleteList(this);
	}
		
	
	if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("BankServACH","BankServACHPayment.addOperationToTimerQueue()");

	return retry;
}

}
