package com.ibm.etill.visanetcassette;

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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class contains information about operations that were not completed
 * successfully and are awaiting asynchronous retry. These objects are stored
 * in a database to ensure that outstanding retries are preserved if the
 * power goes off or there is some other system outage.
 */

public class VisaNetPendingOperation implements VisaNetConstants, Archivable {
/**
 * Copyright
 *
 * Returns the copyright statement.
 * @return java.lang.String
 */
private static String Copyright() {
	return " Licensed Materials - Property of Acme Example (c) Copyright Acme Example 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Example.";
}
	private String merchantNumber = null;
	private String accountNumber = null;
	private String orderNumber = null;
	private String transactionNumber = null;
	private String batchNumber = null;
	/**
	 * Key from the Supervisor, set in init or read back from the row, that identifies this
	 * operation in the table, in pendingOpCollection and in workItems; update, delete and
	 * resurrect all select by it.
	 */
	private String uniqueKey = null;
	/**
	 * Key of the binary field holding the serialized APIRequest; it is null until createRecord
	 * assigns it, and a row read back with a null value makes the database constructor throw.
	 */
	private String remoteKey = null;
	private short numberOfRetries = 0;
	/**
	 * Starts at 2 for a new operation, the same value init resets it to; setLastCondition replaces
	 * it and updateRecord stores it.
	 */
	private short lastCondition = 2;
	private Timestamp timeLastRetried = null;
	private APIRequest apiRequest = null;
	/**
	 * Static and shared by every instance in the process: maps a unique key to its operation
	 * object, filled by createRecord and retrieveRecords and emptied by deleteRecord;
	 * retrievePendingOperations searches only this table.
	 */
	private static java.util.Hashtable pendingOpCollection = new java.util.Hashtable();
	/**
	 * Static map from a unique key to the TimeableTransaction placed on the timer queue, so
	 * removePendingWorkItem can find the queued item later.
	 */
	private static java.util.Hashtable workItems = new java.util.Hashtable();
//
// Create a new object used to retry a payment debit, credit, or return
//
public VisaNetPendingOperation (String merchantNumber,
                                String accountNumber,
                                String orderNumber,
                                String transactionNumber,
                                APIRequest apiRequest) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
       Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation");
	 }
	 // Payment operations are identified by order number, so it must be present; the transaction
	 // number may be null and is then left out of the inserted row.
	 if (orderNumber == null) {
       throw new ETillCassetteException("VisaNetPendingOperation: Illegal null parm");
    }
   // init runs first and checks the merchant number and request, so a null in either throws before
   // the order and transaction numbers are set.
   init(merchantNumber, accountNumber, apiRequest);
	this.orderNumber = orderNumber;
	this.transactionNumber = transactionNumber;
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation");
	}
	return;
}
//
// Create a new object used to retry a batch summary or close
//
public VisaNetPendingOperation (String merchantNumber,
                                String accountNumber,
                                String batchNumber,
			        APIRequest apiRequest) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation");
	}
	// Batch operations carry a batch number instead of order and transaction numbers, which stay
	// null and are skipped by createRecord.
	if (batchNumber == null) {
       throw new ETillCassetteException("VisaNetPendingOperation: Illegal null parm");
    }
   init(merchantNumber, accountNumber, apiRequest);
	this.batchNumber = batchNumber;
	if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation");
	}
	return;
}
//
// initialize a pending record
//
private void init(String merchantNumber, String accountNumber, APIRequest apiRequest) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.init");
	}
	// The account number is not checked and is passed through unchanged.
	if (merchantNumber == null || apiRequest == null) {
       throw new ETillCassetteException("VisaNetPendingOperation: Illegal null parm");
    }
	this.merchantNumber = merchantNumber;
	this.accountNumber = accountNumber;
   // Each new operation gets its own key from the Supervisor, which later locates its row and its
   // queued work item.
   uniqueKey = Supervisor.getUniqueKey();
	numberOfRetries = 0;
	lastCondition = 2;
	// The creation time counts as the last retry time, so the first retry interval is measured
	// from now.
	timeLastRetried = getTimestamp(System.currentTimeMillis());
	this.apiRequest = apiRequest;
	// remoteKey stays null until createRecord stores the serialized request.
	this.remoteKey = null;
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.init");
	}
	return;
}

//
// Constructor for creating an object from a database read
//
private VisaNetPendingOperation(String merchantNumber,
	                             String accountNumber,
	                             String orderNumber,
	                             String transactionNumber,
	                             String batchNumber,
                                String uniqueKey,
	                             Timestamp timeLastRetried,
	                             short numberOfRetries,
	                             short lastCondition,
	                             String remoteKey)
{
	// Used only when rebuilding from a row: the fields come straight from the columns, and the
	// APIRequest is then read back from the binary field named by remoteKey.
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation(fromDB)");
	}
   this.merchantNumber = merchantNumber;
   this.accountNumber = accountNumber;
   this.orderNumber = orderNumber;
   this.transactionNumber = transactionNumber;
   this.batchNumber = batchNumber;
   this.uniqueKey = uniqueKey;
   this.timeLastRetried = timeLastRetried;
   this.numberOfRetries = numberOfRetries;
   this.lastCondition = lastCondition;
   this.remoteKey = remoteKey;
	try
	{
		byte[]	requestBytes = null;
		// Without a binary key the request cannot be restored, so the row is rejected with an
		// ETillCassetteException rather than producing an object with no request.
		if (remoteKey == null)
		{
			String errString = new StringBuffer()
				.append("VisaNetPendingOperation.VisaNetPendingOperation(fromDB): remoteKey is null.\n")
				.append("rebuilding pendingOp for merchant ").append(merchantNumber)
				.append(", accountNumber ").append(accountNumber)
				.append(", orderNumber ").append(orderNumber)
				.append(" or batch ").append(batchNumber)
				.toString();
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", errString);
			}
       		throw new ETillCassetteException(errString);
		}
		requestBytes = ETillArchive.readBinaryField(remoteKey);
		// A null result means no binary field with this key was found in the database.
		if (requestBytes == null)
		{
			String errString = new StringBuffer()
				.append("VisaNetPendingOperation.VisaNetPendingOperation(fromDB): binary element ")
				.append(remoteKey).append(" not found in database\n")
				.append("rebuilding pendingOp for merchant ").append(merchantNumber)
				.append(", accountNumber ").append(accountNumber)
				.append(", orderNumber ").append(orderNumber)
				.append(" or batch ").append(batchNumber)
				.toString();
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", errString);
			}
       		throw new ETillCassetteException(errString);
		}
		// The bytes are the Java serialization that createRecord wrote, so reading them needs the
		// stored APIRequest classes to be loadable.
		ByteArrayInputStream bais = new ByteArrayInputStream(requestBytes);
    	ObjectInputStream ois = new ObjectInputStream(bais);
    	this.apiRequest = (APIRequest) ois.readObject();
   }
   catch (ETillAbortOperation e)
   {
   	// An ETillAbortOperation raised during the read is logged under code 0204 and replaced with an
   	// ETillCassetteException.
   	ErrorLog.logError("VisaNet", "0204", e,
   		"PendingOperation", getMerchantNumber(), e.toString());
     	throw new ETillCassetteException("SQLException reading VisaNetPendingOperation");
   }
   catch (Exception e)
   {
    	// Any other exception reaching here, such as a class or stream error while deserializing,
    	// is logged under code 0606 and turned into an ETillCassetteException.
    	String excpText = "Exception deserializing APIRequest object";
    	ErrorLog.logError("VisaNet", "0606", e, excpText);
       throw new ETillCassetteException(excpText);
   }
	if (Trace.isAnyoneTracing()) {
       Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.VisaNetPendingOperation(fromDB)");
     }
	 return;
}

/**
 * Returns the unique key of this pending operation.
 * @return java.lang.String
 */
public String getUniqueKey() {
   return uniqueKey;
}
/**
 * Returns the merchant number.
 * @return java.lang.String
 */
public String getMerchantNumber() {
   return merchantNumber;
}
/**
 * Returns the account number.
 * @return java.lang.String
 */
public String getAccountNumber() {
   return accountNumber;
}
/**
 * Returns the order number.
 * @return java.lang.String
 */
public String getOrderNumber() {
   return orderNumber;
}
/**
 * Returns the transaction number.
 * @return java.lang.String
 */
public String getTransactionNumber() {
   return transactionNumber;
}
/**
 * Returns the batch number.
 * @return java.lang.String
 */
public String getBatchNumber() {
   return batchNumber;
}
/**
 * Returns the number of retries made so far.
 *
 * @return short
 */
public short getNumberOfRetries() {
   return numberOfRetries;
}
/**
 * Returns the time the last retry was attempted
 *
 * @return java.sql.Timestamp
 */
public Timestamp getTimeLastRetried() {
   return timeLastRetried;
}
/**
 * Returns the result of the last attempt.
 *
 * @return short
 */
public short getLastCondition() {
   return lastCondition;
}
/**
 * Returns the API request to be retried.
 *
 * @return APIRequest
 */
public APIRequest getAPIRequest() {
   return apiRequest;
}
/**
 * Increments the retries and updates the time last retried
 */
public void updateRetryInfo() {
    // Called after each retry attempt; the new count and time reach the database only when
    // updateRecord runs.
    numberOfRetries++;
    timeLastRetried = getTimestamp(System.currentTimeMillis());
}
/**
 * Updates the condition code.
 */
public void setLastCondition(short aCondition) {
	// Like updateRetryInfo, this changes only the in-memory value until updateRecord is called.
	this.lastCondition = aCondition;
}

/**
 * toString method: returns a string representation of the object's fields
 */
  public String toString()
  {
    // Lists every field on its own line, including the remote key; it is used in debug tracing
    // before inserts and updates.
    String                  s = new String();

    // Get the newline character
    String                  lineSeparator = System.getProperty("line.separator");

    // Put together the string representation
    s = new StringBuffer()
    .append(lineSeparator).append("VisaNetPendingOperation Fields").append(lineSeparator)
    .append("  ").append("MerchantNumber").append(" = ").append(getMerchantNumber()).append(lineSeparator)
    .append("  ").append("AccountNumber").append(" = ").append(getAccountNumber()).append(lineSeparator)
    .append("  ").append("OrderNumber").append(" = ").append(getOrderNumber()).append(lineSeparator)
    .append("  ").append("TransactionNumber").append(" = ").append(getTransactionNumber()).append(lineSeparator)
    .append("  ").append("BatchNumber").append(" = ").append(getBatchNumber()).append(lineSeparator)
    .append("  ").append("UniqueKey").append(" = ").append(getUniqueKey()).append(lineSeparator)
    .append("  ").append("TimeLastRetried").append(" = ").append(getTimeLastRetried()).append(lineSeparator)
    .append("  ").append("NumberOfRetries").append(" = ").append(getNumberOfRetries()).append(lineSeparator)
    .append("  ").append("LastCondition").append(" = ").append(getLastCondition()).append(lineSeparator)
    .append("  ").append("RemoteKey").append(" = ").append(remoteKey).append(lineSeparator)
    .toString();

    // Return the string representation
    return s;
  }

    /**
     * Returns a Timestamp for the given time in milliseconds.
     */
	private Timestamp getTimestamp(long date)
	{
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.getTimestamp");
       }
       Calendar c = new GregorianCalendar();
       c.setTime(new Date(date));
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.getTimestamp");
       }
       // The Timestamp is built directly from the millisecond value passed in.
       return new Timestamp(date);
    }
/**
 * Create a record in the database.
 *
 * @param conn java.sql.Connection
 */
public void createRecord(Connection conn) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.createRecord");
	}
	int maxFieldSize = 0;
	byte[]	requestBytes = null;
	//
	// Serialize the APIRequest object and put it in the database's
	// binary column.
	//
   try
   {
       // The whole APIRequest is written with standard Java serialization into memory; any failure
       // is logged under code 0606 and stops the method before anything is written to the
       // database.
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       ObjectOutputStream oos = new ObjectOutputStream(baos);
       oos.writeObject(apiRequest);
       requestBytes = baos.toByteArray();
   }
   catch (Exception e)
   {
    	String excpText = "Exception serializing APIRequest object";
    	ErrorLog.logError("VisaNet", "0606", e, excpText);
       throw new ETillCassetteException(excpText);
   }
	// A fresh key names the binary field; it is assigned before the column list is built, so the
	// RemoteKey test below sees it.
	remoteKey = Supervisor.getUniqueKey();
	// The binary field is written on the same connection before the row insert, so the row's
	// RemoteKey names a field that has already been written.
	ETillArchive.createBinaryField(requestBytes, remoteKey, conn);
	//
	// Build the query
	//
	String sqlQuery = new String();
	// Column names and ? placeholders are built side by side; the set calls below must follow
	// exactly the same order and conditions, or values land in the wrong columns.
	StringBuffer columnLabels = new StringBuffer(124);
	StringBuffer columnValues = new StringBuffer(96);
	char separator = ',';
	//
	// Append all the columns that will definitely have data
	//
	columnLabels.append("MerchantNumber");
	columnValues.append("?");
	columnLabels.append(separator).append("AccountNumber");
	columnValues.append(separator).append("?");
	columnLabels.append(separator).append("UniqueKey");
	columnValues.append(separator).append("?");
	columnLabels.append(separator).append("TimeLastRetried");
	columnValues.append(separator).append("?");
	columnLabels.append(separator).append("NumberOfRetries");
	columnValues.append(separator).append("?");
	columnLabels.append(separator).append("LastCondition");
	columnValues.append(separator).append("?");
	//
	// Add entries for the columns which could have data.
	//
	if (orderNumber != null) {
		// Optional columns appear only when their value is set; e.g. a payment operation with
		// order and transaction numbers, no batch and a remote key yields nine columns: the six
		// fixed ones, OrderNumber, TransactionNumber and RemoteKey.
		columnLabels.append(separator).append("OrderNumber");
		columnValues.append(separator).append("?");
	} 
	if (transactionNumber != null) {
		columnLabels.append(separator).append("TransactionNumber");
		columnValues.append(separator).append("?");
	}  
	if (batchNumber != null) {
		columnLabels.append(separator).append("BatchNumber");
		columnValues.append(separator).append("?");
	} 
	if (remoteKey != null) {
		columnLabels.append(separator).append("RemoteKey");
		columnValues.append(separator).append("?");
	}
	//
	// Complete the INSERT INTO statement by adding the table name, the column labels,
	// the VALUES keyword, and the column values into the SQL query string.
	//
	sqlQuery = new StringBuffer()
		.append("INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".")
		.append("VisaNetPending").append(" ")
		.append("(").append(columnLabels.toString()).append(")")
		.append(" VALUES ").append(" ")
		.append("(").append(columnValues.toString()).append(")")
		.toString();
	//
	// Insert the PendingOperation into the database
	//
	try
   {
		// The statement is prepared on each call because the column list depends on which optional
		// fields are set.
		PreparedStatement pstmt = conn.prepareStatement(sqlQuery);
		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "VisaNetPendingOperation is going to be created in the database as follows:");
			Trace.traceDebug("VisaNet", toString());
		}
		// JDBC parameter indexes start at 1; index advances once per bound value, keeping it
		// aligned with the placeholder list built above.
		int index = 1;
		pstmt.clearParameters();
      pstmt.setString(index++, getMerchantNumber());
      pstmt.setString(index++, getAccountNumber());
      pstmt.setString(index++, getUniqueKey());
      pstmt.setTimestamp(index++, getTimeLastRetried());
      pstmt.setShort(index++, getNumberOfRetries());
      pstmt.setShort(index++, getLastCondition());
		// These tests repeat the ones used to build the placeholders, so the number of bound
		// values matches the number of ? marks.
		if (orderNumber != null) {
         pstmt.setString(index++, getOrderNumber());
		}
		if (transactionNumber != null) {
			pstmt.setString(index++, getTransactionNumber());
      }
		if (batchNumber != null) {
			pstmt.setString(index++, getBatchNumber());
      }
		if (remoteKey != null) {
			pstmt.setString(index++, remoteKey);
      }
		if (Trace.isAnyoneTracing()) {
			Trace.traceDatabaseWrite("VisaNet", sqlQuery);
		}
		pstmt.executeUpdate();
		// The object is registered in pendingOpCollection only after the insert succeeds; a failed
		// insert leaves the in-memory table unchanged.
		pstmt.close();
		//
		// We put the pending operation in the collection of outstanding ones
		//
		pendingOpCollection.put(getUniqueKey(), this);
   }
   catch (SQLException e)
   {
    	ErrorLog.logError("VisaNet", "0202", e,
    		"PendingOperation", getMerchantNumber(), e.toString());
    	// SQL failures are logged under code 0202 and reported to the caller as an
    	// ETillAbortOperation with codes 14 and 0.
    	throw new ETillAbortOperation((short) 14, (short) 0);
   }
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.createRecord");
	}
	return;
}

//
// Update an existing VisaNetPendingOperation record in the database
//
private static String sqlUpdate = new StringBuffer()
	.append("UPDATE ")
	.append(ETillArchive.geteTillDatabaseOwner())
	.append(".")
	.append("VisaNetPending")
	.append(" SET ")
	.append("TimeLastRetried").append("= ?, ")
   .append("NumberOfRetries").append("= ?, ")
   .append("LastCondition").append("= ? ")
	.append("WHERE ")
	.append("UniqueKey")
	.append(" = ?")
	.toString();

/**
 * Update an existing PendingOperation record in the database
 */
public void updateRecord(Connection conn) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.updateRecord");
	}
   try
   {
      // The UPDATE text is built once in a static field and rewrites only the retry time, retry
      // count and last condition; the row is found by UniqueKey, so a key with no row updates
      // nothing and raises no error.
      PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
      int index = 1;
      pstmt.clearParameters();
      // Bind order follows the SET list and then the WHERE clause: time, retries, condition, key.
      pstmt.setTimestamp(index++, getTimeLastRetried());
      pstmt.setShort(index++, getNumberOfRetries());
      pstmt.setShort(index++, getLastCondition());
      pstmt.setString(index++, getUniqueKey());
		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "VisaNetPendingOperation is being updated as follows:");
			Trace.traceDebug("VisaNet", toString());
		}
      pstmt.executeUpdate();
      pstmt.close();
   }
   catch (SQLException e)
   {
    	ErrorLog.logError("VisaNet", "0203", e,
    		"PendingOperation", getMerchantNumber(), e.toString());
    	// Failures are logged under code 0203 and reported as an ETillAbortOperation with codes 14
    	// and 0.
    	throw new ETillAbortOperation((short) 14, (short) 0);
   }
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.updateRecord");
	}
	return;
}

//
// Delete an existing VisaNetPendingOperation record in the database
//
private static String sqlDelete = new StringBuffer()
	.append("DELETE FROM ")
	.append(ETillArchive.geteTillDatabaseOwner())
	.append(".")
	.append("VisaNetPending")
	.append(" WHERE ")
	.append("UniqueKey")
	.append(" = ?")
	.toString();

/**
 * Delete a PendingOperation record in the database
 */
public void deleteRecord(Connection conn) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.deleteRecord");
	}
	try
	{
      PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
		int index = 1;
		pstmt.clearParameters();
		// The binary field, when there is one, is deleted before the row itself, both on the
		// caller's connection.
		pstmt.setString(index++, getUniqueKey());
		//
		// Delete the large binary fields out of the database
		//
		if (remoteKey != null)	ETillArchive.deleteBinaryField(remoteKey, conn);
		if (Trace.isAnyoneTracing()) {
			Trace.traceDatabaseWrite("VisaNet", sqlDelete);
		}
		pstmt.executeUpdate();
		pstmt.close();
		//
		// We need to remove the pending operation from the collection
		//
		pendingOpCollection.remove(getUniqueKey());
	}
	catch (SQLException e)
	{
		// The in-memory entry is removed only after both deletes succeed; on an SQL error it stays
		// in pendingOpCollection. Any queued work item is left to removePendingWorkItem.
		ErrorLog.logError("VisaNet", "0203", e,
			"CompletedPendingOperation", getMerchantNumber(), e.toString());
		throw new ETillAbortOperation((short) 14, (short) 0);
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPendingOperation.deleteRecord");
	}
	return;
}
//
// Doubles single quotes so a value can be placed inside an SQL string literal
//
private static String escapeQuotes(String value)
{
	// A null value passes through as null.
	if (value == null) {
		return null;
	}
	// Each single quote becomes two, so a value such as a'b is written into the SQL literal as
	// a''b.
	return value.replace("'", "''");
}
/**
 * Loads every row in the table, for all merchants and accounts, and schedules each one through
 * retrieveRecords.
 */
public static void retrieveAllRecords()
{
	String sqlRetrieve = new StringBuffer()
		.append("SELECT * FROM ")
		.append(ETillArchive.geteTillDatabaseOwner())
		.append(".")
		.append("VisaNetPending")
		.toString();
	retrieveRecords(sqlRetrieve);
	return;
}
/**
 * Loads the pending database records for the given merchant and account
 * and queues them for retry.
 */
public static void retrieveRecordsForAccount(String merchantNumber, String accountNumber)
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.retrieveRecordsForAccount");
	}
	// The merchant and account numbers are placed inside quoted literals after escapeQuotes
	// doubles any single quote in them.
	String sqlRetrieve = new StringBuffer()
		.append("SELECT * FROM ")
		.append(ETillArchive.geteTillDatabaseOwner())
		.append(".")
		.append("VisaNetPending")
		.append(" WHERE ")
      .append("MerchantNumber")
      .append(" = '")
      .append(escapeQuotes(merchantNumber))
      .append("' AND ")
		.append("AccountNumber")
		.append(" = '")
		.append(escapeQuotes(accountNumber))
		.append("'")
		.toString();
	retrieveRecords(sqlRetrieve);
	return;
}
/**
 * Shared by both loaders: runs the given SELECT, rebuilds one operation per row, registers it in
 * pendingOpCollection, puts a work item for it on the timer queue and records that item in
 * workItems.
 */
private static void retrieveRecords(String sqlRetrieve)
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.retrieveRecords");
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceDatabaseRead("VisaNet", sqlRetrieve);
	}
	try
	{
		ETillArchive database = new ETillArchive();
		try {
			ResultSet rs = database.beginQuery(sqlRetrieve);
			while (rs.next())
			{
				// The database constructor also reads the binary field, so one missing or
				// unreadable request throws and stops the loop for all remaining rows.
				VisaNetPendingOperation result = new VisaNetPendingOperation(
													rs.getString("MerchantNumber"),
													rs.getString("AccountNumber"),
													rs.getString("OrderNumber"),
													rs.getString("TransactionNumber"),
													rs.getString("BatchNumber"),
													rs.getString("UniqueKey"),
													rs.getTimestamp("TimeLastRetried"),
													rs.getShort("NumberOfRetries"),
													rs.getShort("LastCondition"),
													rs.getString("RemoteKey"));
				//
				// Add this operation to the internal collection of outstanding
				// ones, and create a work item object to be sent into the timer
				// queue.
				//
				pendingOpCollection.put(rs.getString("UniqueKey"), result);
				VisaNetPendingWorkItem workItem = new VisaNetPendingWorkItem(result);
				long nextTime;
				// The admin interval is in seconds; it is multiplied by 1000 so it can be compared
				// with millisecond clock values.
				int reattemptInterval = VisaNetCassetteAdmin.obtainObject().attemptInterval();
   			reattemptInterval = reattemptInterval * 1000;    // From seconds to msecs
   			long currentTime = System.currentTimeMillis();
   			Timestamp ts = result.getTimeLastRetried();
				long lastAttempt = ts.getTime() + ts.getNanos()/1000000;
   			// If the interval since the last attempt has not yet run out, the retry waits for its
   			// end; e.g. with 60 s, a last attempt at 10:00:00 and now 10:00:30, the retry fires at
   			// 10:01:00.
   			if (lastAttempt + reattemptInterval > currentTime) {
					nextTime = lastAttempt + reattemptInterval;
				}
				else {
					// An overdue operation, e.g. a last attempt at 10:00:00 and now 10:02:00 with
					// a 60 s interval, is retried five seconds from now.
					nextTime = currentTime + (5 * 1000);   // next 5 secs
				}
   			//
   			// Add the operation unit to the timer queue for retry
   			//
   			TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
   			Supervisor.addItemToTimerQueue(timeableTrx);
   			// Recording the queued item by key lets removePendingWorkItem take it off the queue
   			// later.
   			workItems.put(result.getUniqueKey(), timeableTrx);
			}
		}
		catch (ETillAbortOperation e) {
			// An ETillAbortOperation raised inside the loop becomes an ETillCassetteException
			// carrying its primary and secondary return codes.
			throw new ETillCassetteException(
				new StringBuffer()
					.append("VisaNetOperation.retrieveRecords: caught ETillAbortOperation prc=")
					.append(new Integer(e.getPrimaryRC()).toString())
					.append(", src=")
					.append(new Integer(e.getSecondaryRC()).toString())
				.toString());
		}
		finally {
			// endQuery runs in finally, so the query is closed even when a row fails to rebuild.
			database.endQuery();
		}
	}
	catch (SQLException e)
	{
		// SQL errors from the query or cursor are logged under code 0205 and rethrown as an
		// ETillCassetteException.
		ErrorLog.logError("VisaNet", "0205", e, e.toString());
		throw new ETillCassetteException("SQL exception while reading VisaNetPending");
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetOperation.retrieveRecords");
	}
	return;
}
/**
 * Resurrect a pending operation identified by key
 */
public static VisaNetPendingOperation resurrect(String key)
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.resurrect");
	}
	// Selects the row whose UniqueKey equals the escaped key.
	String sqlQuery = new StringBuffer()
		.append("SELECT * FROM ")
		.append(ETillArchive.geteTillDatabaseOwner())
		.append(".")
		.append("VisaNetPending")
		.append(" WHERE ")
		.append("UniqueKey")
		.append("=")
		.append("'")
		.append(escapeQuotes(key))
		.append("'")
		.toString();
   if (Trace.isAnyoneTracing()) {
      Trace.traceDatabaseRead("VisaNet", sqlQuery);
   }
	// These locals keep their initial values when no row matches, and all of them are passed to
	// the constructor below.
	VisaNetPendingOperation result = null;
	String merchantNumber = null;
	String accountNumber = null;
	String orderNumber = null;
	String transactionNumber = null;
	String batchNumber = null;
	String uniqueKey = null;
	Timestamp timeLastRetried = null;
	short numberOfRetries = 0;
	short lastCondition = 0;
	String remoteKey = null;
   try
   {
      ETillArchive database = new ETillArchive();
      try {
         ResultSet rs = database.beginQuery(sqlQuery);
         // Only the first matching row is read.
         if (rs.next())
         {
            merchantNumber = rs.getString("MerchantNumber");
            accountNumber = rs.getString("AccountNumber");
				orderNumber = rs.getString("OrderNumber");
				transactionNumber = rs.getString("TransactionNumber");
				batchNumber = rs.getString("BatchNumber");
				uniqueKey = rs.getString("UniqueKey");
				timeLastRetried = rs.getTimestamp("TimeLastRetried");
				numberOfRetries = rs.getShort("NumberOfRetries");
				lastCondition = rs.getShort("LastCondition");
				remoteKey = rs.getString("RemoteKey");
			}
      }
      finally {
         // The query is closed before the object is built; the constructor then reads the binary
         // field on its own.
         database.endQuery();
      }
		// When no row matched, remoteKey is still null, so this constructor throws an
		// ETillCassetteException instead of a null result being returned.
		result = new VisaNetPendingOperation(merchantNumber,
												accountNumber,
												orderNumber,
												transactionNumber,
												batchNumber,
												uniqueKey,
												timeLastRetried,
												numberOfRetries,
												lastCondition,
												remoteKey);
	}
   catch (SQLException e)
   {
   	ErrorLog.logError("VisaNet", "0205", e, e.toString());
      throw new ETillCassetteException("SQL exception while reading VisaNetPending");
   }
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetOperation.resurrect");
	}
	return(result);
}
/**
 * Return a list of pending operations for the merchant and account number given
 */
public static java.util.Vector retrievePendingOperations(String merchantNumber, String accountNumber)
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetOperation.retrievePendingOperations");
	}
	java.util.Vector returnTable = new java.util.Vector();
	// Searches only the in-memory table, so it finds operations created or loaded in this process
	// and not yet deleted, not rows that were never loaded.
	java.util.Enumeration pendingOps = pendingOpCollection.elements();
	while (pendingOps.hasMoreElements()) {
		VisaNetPendingOperation pendingOp = (VisaNetPendingOperation) pendingOps.nextElement();
		// Both numbers must match exactly; the Vector follows the Hashtable's iteration order,
		// which is unspecified.
		if (pendingOp.getMerchantNumber().equals(merchantNumber)
			&& pendingOp.getAccountNumber().equals(accountNumber)) {
			returnTable.addElement(pendingOp);
		}
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetOperation.retrievePendingOperations");
	}
	return returnTable;
}

/**
 * Creates a work item for a pending operation retry.
 *
 * @param pendingOp VisaNetPendingOperation - the operation object to be retried.
 * @param reattemptInterval int - number of seconds to wait before firing.
 */
public static void createPendingWorkItem(VisaNetPendingOperation pendingOp, int reattemptInterval)
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetOperation.createPendingWorkItem");
	}
	// A null operation is rejected at once with an ETillCassetteException.
	if (pendingOp == null) {
       throw new ETillCassetteException("Missing operation object!");
    }
   try
   {
   	VisaNetPendingWorkItem workItem = new VisaNetPendingWorkItem(pendingOp);
   	// The delay is given in seconds; e.g. an interval of 30 schedules the item 30000 ms after the
   	// current time.
   	long nextTime = System.currentTimeMillis() + (reattemptInterval * 1000);
   	TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
   	//
   	// Add the work item to the timer queue for execution
   	//
   	Supervisor.addItemToTimerQueue(timeableTrx);
		// The key's entry in workItems is replaced by this newest queued item.
		workItems.put(pendingOp.uniqueKey, timeableTrx);
   }
   catch (ETillAbortOperation e)
   {
       throw new ETillCassetteException(
           new StringBuffer()
               .append("VisaNetPendingWorkItem.createPendingWorkItem: caught ETillAbortOperation prc=")
               .append(new Integer(e.getPrimaryRC()).toString())
               .append(", src=")
               .append(new Integer(e.getSecondaryRC()).toString())
           .toString());
   }
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetOperation.createPendingWorkItem");
	}
}
/**
 * Removes the work item from the timer queue if it is there.
 */
public void removePendingWorkItem()
{
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetOperation.removePendingWorkItem");
	}
	TimeableTransaction timeableTrx = null;
	// An operation with no recorded work item is left alone, so calling this when nothing is
	// queued has no effect.
	if (workItems.containsKey(getUniqueKey())) {
		timeableTrx = (TimeableTransaction) workItems.get(getUniqueKey());
		// The item is taken off the Supervisor queue first and then dropped from workItems.
		Supervisor.removeItemFromTimerQueue(timeableTrx);
		workItems.remove(getUniqueKey());
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetOperation.removePendingWorkItem");
	}
	return;
}
/**
 * Add operations handlers to the timer queue for re-execution
 * if the maximum number of reattempts hasn't been exceeded;
 * otherwise the operation is marked for deletion at commit.
 *
 * @return boolean
 */
public boolean addOperationToTimerQueue() {
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("VisaNet","VisaNetPendingOperation.addOperationToTimerQueue()");
	}
	boolean retry = false;
    // Both limits are read from the cassette admin settings on each call, so a change applies to
    // the next decision.
    int maxAttempts = VisaNetCassetteAdmin.obtainObject().maxAttempts();
    int attemptInterval = VisaNetCassetteAdmin.obtainObject().attemptInterval();
	// A retry is scheduled only while the count is below the limit: with maxAttempts 3, counts 0,
	// 1 and 2 reschedule and count 3 goes to deletion; a maxAttempts of 0 or less means no retry
	// at all.
	if (maxAttempts > 0 && getNumberOfRetries() < maxAttempts) {
		VisaNetPendingOperation.createPendingWorkItem(this, attemptInterval);
		retry = true;
	}
	else {
		// The object is not deleted here but added to the thread commit point's delete list.
		Supervisor.getThreadCommitPoint().addToDeleteList(this);
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("VisaNet","VisaNetPayment.addOperationToTimerQueue()");
	}

	// true means a work item was queued; false means the operation was added to the delete list.
	return(retry);
}
} // end of VisaNetPendingOperation.java
