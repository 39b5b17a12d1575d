/*
 * Loads payment batches from the ETBATCH table and attaches each one to a cassette batch through
 * the supervisor. A batch is built in one of two ways: fresh, with its account and creation time,
 * or from just a merchant and batch number and then filled from a database row by
 * initializeBatchFromDatabase. retrieveBatch loads one batch, and retrieveOpenBatches loads every
 * batch of a payment type whose CURRENTSTATE is not 4. Both then read the totals and the payment
 * and credit keys, and only after that resurrect the cassette batch. Each beginQuery on an
 * ETillArchive is paired with endQuery in a finally block.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FrameworkBatch
	extends Batch
{

private static final String COPYRIGHT = 
" Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation 1997, 2001.  All Rights Reserved. "+
"  US Government Users Restricted Rights - Use, duplication or " + 
" disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

/**
 * Sets only the merchant and batch number, and names the monitor with "unknown" for the account.
 * The account, state and timestamps stay unset until initializeBatchFromDatabase fills them, as
 * retrieveOpenBatches does.
 */
public FrameworkBatch(String aMerchantNumber, String aBatchNumber)
{
	super();

	merchantNumber = aMerchantNumber;
	batchNumber = aBatchNumber;

	readerWriterMonitor = new ReaderWriterMonitor("Batch ("+aMerchantNumber+",unknown,"+aBatchNumber+")");
}

/**
 * Builds a new batch that is not yet in the database, looking up its account admin object from the
 * payment system, merchant and account numbers.
 */
public FrameworkBatch(String aMerchantNumber, String anAccountNumber, String aBatchNumber, String aPaymentSystemName)
{
	super();
	merchantNumber = aMerchantNumber;
	accountNumber = anAccountNumber;
	batchNumber = aBatchNumber;
	paymentSystemName = aPaymentSystemName;

	readerWriterMonitor = new ReaderWriterMonitor("Batch ("+aMerchantNumber+","+anAccountNumber+","+aBatchNumber+")");

	account = Admin.getAccountAdminObject(aPaymentSystemName, aMerchantNumber, anAccountNumber);

	// A new batch starts with its modified time equal to its created time.
	timeCreated = Order.getTimestamp(System.currentTimeMillis());
	timeModified = timeCreated;
}
/**
 * Escapes single quotes so a value can be placed inside a quoted SQL literal.
 */
private static String sqlQuote(String value)
{
	// Doubles each quote, so O'Brien becomes O''Brien and stays one literal; null is returned as
	// null.
	return (value == null) ? null : value.replace("'", "''");
}
/**
 * Initializes the batch fields from the current row of a batch result set.
 */
private void initializeBatchFromDatabase(ResultSet aBatchResultSet)
	throws SQLException
{
	// The result set must already be positioned on a row by next(); only that row is read.
	currentState = aBatchResultSet.getInt("CURRENTSTATE");
	batchStatus = aBatchResultSet.getShort("STATUS");

	timeCreated = aBatchResultSet.getTimestamp("TIMECREATED");
	timeClosed = aBatchResultSet.getTimestamp("TIMECLOSED");
	timeModified = aBatchResultSet.getTimestamp("TIMEMODIFIED");

	// Only the stored value 1 means true; 0, 2 or any other value gives false.
	closeAllowed = ((aBatchResultSet.getShort("CLOSEALLOWED") == 1) ? true : false);
	purgeAllowed = ((aBatchResultSet.getShort("PURGEALLOWED") == 1) ? true : false);

	accountNumber = aBatchResultSet.getString("ACCOUNTNUMBER");
	paymentSystemName = aBatchResultSet.getString("PAYMENTTYPE");

	// retrieve totals object
	totalsListKey = aBatchResultSet.getString("TOTALSKEY");

	// The totals may be stored inline in TOTALSFD. A null or empty field leaves totalsList as it
	// was, and retrieveBatch can later replace it from TOTALSKEY.
	byte[] totalsFD = aBatchResultSet.getBytes("TOTALSFD");

	try {
		if( (totalsFD != null) && 
			(totalsFD.length != 0) ) {
			totalsList = 
				(java.util.Hashtable)ETillArchive.readSerializedObject(totalsFD);
		}
	} catch (ETillAbortOperation ea) {
		// Any abort while deserializing the totals is reported as a cassette exception.
		throw new ETillCassetteException();
	}

	// bit 0 of GROWTH1 holds the force-allowed flag
	int flags = aBatchResultSet.getInt("GROWTH1");
	// For example, GROWTH1 = 5 (binary 101) gives true and 4 (binary 100) gives false; the higher
	// bits are ignored.
	forceAllowed = ((flags & 1) != 0);

	// The lookup runs after accountNumber and paymentSystemName are read from the row, because the
	// short constructor has no account.
	account = Admin.getAccountAdminObject(paymentSystemName, merchantNumber, accountNumber);
}
/**
 * Queries the database for this merchant and batch number. If the batch is found, then the
 * batch fields and transaction lists are initialized and the cassette batch is resurrected.
 * @return boolean True if batch found in database, otherwise false.
 */
public boolean retrieveBatch()
	throws ETillAbortOperation 
{
	if (Trace.isAnyoneTracing())	Trace.traceFunctionEntry("MPF","Batch.retrieveBatches");
	boolean                found = false;
	boolean                exitRetryLoop = false;
	String                 batchSelectStmt;
	ETillArchive           archiveObject = new ETillArchive();
	String                 batchOwner = ETillArchive.geteTillDatabaseOwner();
	ResultSet              batchResultSet;
	int                    maxRetries = 10, retries = 0;
	Vector                 params;

	// Only the first matching row is used; any further rows are ignored.
	batchSelectStmt = "SELECT * FROM "
                     + batchOwner + "."
                     + "ETBATCH" + " WHERE "
                     + "MERCHANTNAME" + " = '" + sqlQuote(merchantNumber) + "' AND "
                     + "BATCHNUMBER" + " = '" + sqlQuote(batchNumber) + "'";

	// on Oracle, a failed query is retried up to maxRetries times
	while (!exitRetryLoop)
	{
		try
		{
			batchResultSet = archiveObject.beginQuery(batchSelectStmt);

			if (batchResultSet.next())
			{						

				initializeBatchFromDatabase(batchResultSet);

 				found = true;
			}
			else
			{
				if (Trace.isAnyoneTracing())	Trace.traceDebug("MPF",("Batch: retrieveBatch(): FrameworkBatch not found for batch " + batchNumber + " and merchant " + merchantNumber));
				found = false;
			}
			// A finished query ends the loop whether or not a row was found.
			exitRetryLoop= true;

		}
		catch (SQLException e) 
		{
			exitRetryLoop = true;
			// The post-increment allows retries while the old count is at most 10. Failures with
			// counts 0 through 10 retry, and the failure seen at count 11 aborts, so Oracle gets
			// up to 12 attempts.
			if (retries++ <= maxRetries)
			{
				// On any other database the first SQLException is logged and aborts with code 14.
				if (ETillArchive.getDatabaseProductName().equals("Oracle"))
				{
					if (Trace.isAnyoneTracing())	
					{
						Trace.traceDebug("MPF",("SQLException: " + e.toString()));
						Trace.traceDebug("MPF",("Retrieve Batch failed retry count is " + retries));
					}
					exitRetryLoop = false;
				}
			}
			if (exitRetryLoop == true)
			{
				params = new Vector();

				params.addElement("ETBATCH");
				params.addElement(e.toString());
				ErrorLog.log("PMFramework","0469",params);
				throw new ETillAbortOperation((short) 14,(short) 0);
			}
		} 
		finally 
		{
			// endQuery runs after every attempt, including before a retry. If it fails, the method
			// aborts even when the query itself succeeded.
			try {archiveObject.endQuery();}	

			catch (Exception f)
			{
				exitRetryLoop = true;
				params = new Vector();

				params.addElement("ETBATCH");
				params.addElement(f.toString());
				ErrorLog.log("PMFramework","0469",params);
				throw new ETillAbortOperation((short) 14,(short) 0);
			}
		}
	}

	// if there were any rows found
	
	if (found)
	{
		// Totals stored under a key override any inline totals that initializeBatchFromDatabase
		// loaded.
		if (totalsListKey != null) 
		{
			byte[] totals = 
				ETillArchive.readBinaryField(totalsListKey);

			totalsList = 
				(java.util.Hashtable)ETillArchive.readSerializedObject(totals);

			printTotals();
		}

		// The payment and credit keys are read only for a batch that was found, and before the
		// cassette batch is resurrected.
		readTransactionList("ETPAYMENT",  archiveObject,
							"BATCHNUMBER",  "MERCHANTNAME",
							"ORDERNUMBER", "PAYMENTNUMBER",
							paymentList);

		readTransactionList("ETCREDIT",   archiveObject,
							"BATCHNUMBER",  "MERCHANTNAME",
						    "ORDERNUMBER", "CREDITNUMBER",
							creditList);

		// tell cassette about remerged batch
		cassetteBatch = 
			FrameworkSupervisor.resurrectCassetteBatch(this);
	}

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","Batch.retrieveBatches");
	return found;
}
/**
 * Retrieves all batches of the given cassette that are not closed.
 * @return java.util.Enumeration
 */
public static Enumeration retrieveOpenBatches(String cassetteName) 
{
	// Returns every batch of this payment type whose CURRENTSTATE differs from 4.
	if (Trace.isAnyoneTracing())	Trace.traceFunctionEntry("MPF","Batch.retrieveOpenBatches");
	Vector                 result = new Vector();
	ETillArchive           archiveObject = new ETillArchive(); 
	String                 batchSelectStmt;
	ResultSet              batchResultSet;

	batchSelectStmt = "SELECT * FROM "
				+ ETillArchive.geteTillDatabaseOwner() + "."
				+ "ETBATCH" + " WHERE "
				+ "PAYMENTTYPE" + " = '" + sqlQuote(cassetteName) + "' AND "
				+ "CURRENTSTATE" + " <> " 
				+ 4;
			
	// The first phase scans all rows and ends the query before the same archive object starts the
	// per-batch queries in the second phase.
	try
	{
		batchResultSet = archiveObject.beginQuery(batchSelectStmt);

		while (batchResultSet.next())
		{
			// Each row builds a short-form batch, which initializeBatchFromDatabase then fills
			// from the same row.
			FrameworkBatch batch = new FrameworkBatch(batchResultSet.getString("MERCHANTNAME"), // merchant #
												      batchResultSet.getString("BATCHNUMBER"));

			// retrieve data for batch
			batch.initializeBatchFromDatabase(batchResultSet);

			result.addElement(batch);
		}
	}
	catch (SQLException e) 
	{
		ErrorLog.logError("PMFramework","0469",e,"ETBATCH",e.toString());
		// Unlike retrieveBatch, this method does not retry; an SQL failure is logged and raised at
		// once.
		throw new ETillCassetteException("SQL exception while reading BATCH",0);
	} 
	finally 
	{
		try {archiveObject.endQuery();}	

		catch (Exception f) 
		{
			ErrorLog.logError("PMFramework","0469",f,"ETBATCH",f.toString());
			throw new ETillCassetteException("SQL exception while reading BATCH",0);
		}
	}

	// load all data for each batch

	try
	{
		Enumeration e = result.elements();

		while (e.hasMoreElements())
		{
			FrameworkBatch batch = (FrameworkBatch)e.nextElement();

			// Each batch gets the same loading steps as retrieveBatch: keyed totals, payment keys,
			// credit keys, and then the cassette batch.
			if (batch.totalsListKey != null) 
			{
				byte[] totals = 
					ETillArchive.readBinaryField(batch.totalsListKey);

				batch.totalsList = 
					(java.util.Hashtable)ETillArchive.readSerializedObject(totals);

				batch.printTotals();
			}

			batch.readTransactionList("ETPAYMENT",  archiveObject,
									  "BATCHNUMBER",  "MERCHANTNAME",
									  "ORDERNUMBER", "PAYMENTNUMBER",
									  batch.paymentList);

			batch.readTransactionList("ETCREDIT",   archiveObject,
									  "BATCHNUMBER",  "MERCHANTNAME",
									  "ORDERNUMBER", "CREDITNUMBER",
									  batch.creditList);

			// tell cassette about remerged batch
			batch.cassetteBatch = 
				FrameworkSupervisor.resurrectCassetteBatch(batch);
		}
	}

	catch (ETillAbortOperation ea) 
	{
		// An abort while loading any batch stops the whole call, so batches already loaded are not
		// returned.
		throw new ETillCassetteException("SQL exception while retrieving Cassette batches",0);
	}

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","Batch.retrieveOpenBatches");
	// If no rows match, the enumeration is empty.
	return result.elements();
}
/**
 * Reads the keys of all transactions of this batch from the given table into the transaction list.
 */
private void readTransactionList(String tableName, 
								 ETillArchive archiveObject,
								 String batchField,
								 String merchantField,
								 String orderField,
								 String transactionField,
								 Hashtable transactionList) 
{
	// Selects all rows of the table for this batch and merchant, and puts one TransactionKey per
	// row into the given list, using the key as its own value. Entries already in the list are
	// kept.
	String                 selectStmt;
	ResultSet              resultSet;

	try 
	{
		try 
		{
			selectStmt = "SELECT * FROM "
						 + ETillArchive.geteTillDatabaseOwner() + "."
						 + tableName + " WHERE "
						 + batchField + " = '" + sqlQuote(getBatchNumber()) + "' AND "
						 + merchantField + " = '" + sqlQuote(getMerchantNumber()) + "'";
	
			resultSet = archiveObject.beginQuery(selectStmt);

			while (resultSet.next()) 
			{
				TransactionKey key = new TransactionKey(resultSet.getString(orderField),
														resultSet.getString(transactionField));
				transactionList.put(key, key);
			}
		}

		catch (SQLException e) 
		{
			// The table name goes into both the log entry and the exception text, so payment and
			// credit failures can be told apart.
			ErrorLog.logError("PMFramework","0469",e,tableName,e.toString());
     		throw new ETillCassetteException("SQL exception while reading " + tableName,0);
		}
	}	
	
	finally 
	{
		// The query is ended even after an SQL error. If ending it also fails, that failure is the
		// one raised.
		try {archiveObject.endQuery();}	

		catch (Exception f) 
		{
			ErrorLog.logError("PMFramework","0469",f,tableName,f.toString());
			throw new ETillCassetteException("SQL exception while reading " + tableName,0);
		}
	}
}
/**
 * This method creates the cassette batch supervisor object.
 */
public void createCassetteBatch(ParameterTable aParameterTable)
	throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing()) 
		Trace.traceFunctionEntry("MPF","Batch.createCassetteBatch");

	// The supervisor creates the cassette batch for this batch from the given parameters; the
	// result replaces any earlier cassetteBatch.
	cassetteBatch = FrameworkSupervisor.createCassetteBatch(this, aParameterTable);

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","Batch.createCassetteBatch");
}

public void setTimeCreated(Timestamp TimeCreated)
{
	// Only timeCreated changes; timeModified keeps its value.
	timeCreated = TimeCreated;
}
}
