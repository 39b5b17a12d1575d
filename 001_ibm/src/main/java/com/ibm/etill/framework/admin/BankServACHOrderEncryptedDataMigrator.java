/*
 * Moves the checking-account and routing numbers of BankServACHOrder rows from an old encryption
 * key to a new one, in batches. readData fills encryptedData with up to NUM_OF_SQLS_IN_TRANSACTION
 * rows from one result set that stays open across calls. reencryptData decrypts and re-encrypts
 * each of those rows in place, and writeData issues one UPDATE per row, keyed by merchant and
 * order number. Each step works on the vector filled by the one before it, so the calls must run
 * in the order read, reencrypt, write.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Migrate the BankServACHOrder encrypted data: decrypt with the old key,
 * re-encrypt with the new key and update the database.
 */
public class BankServACHOrderEncryptedDataMigrator extends CassetteOrderEncryptedDataMigrator
{
	public static final String COPYRIGHT = "(c) Copyright Acme Software 1996,2008";
	
	// Table name
	private static final String TBL_ORDER = "BankServACHOrder";
		
	// Primary keys
	private static final String MERCHNAT_NUMBER = "MerchantNumber";
	private static final String ORDER_NUMBER = "OrderNumber";
	
	// Fields that are encrypted and need to be re-encrypted
	private static final String CHECKING_ACCOUNT_NUMBER = "CheckingAcctNumber";
	/**
	 * These two columns are the only ones rewritten; the two key columns are read only so the
	 * UPDATE can find the row.
	 */
	private static final String ROUTING_NUMBER = "RoutingNumber";
	
	// number of rows read so far
	private  long counter = 0;
	
	// SQL to read data 
	private static final String READ_SQL = new StringBuilder("SELECT ").append(MERCHNAT_NUMBER).append(",")
															  		    .append(ORDER_NUMBER).append(",")
															  		    .append(CHECKING_ACCOUNT_NUMBER).append(",")
															  		    .append(ROUTING_NUMBER)
															 .append(" FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".")
															 .append(TBL_ORDER).toString();
	
	// SQL to write data
	private static final String WRITE_SQL = new StringBuilder("UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".")
																		.append(TBL_ORDER).append(" SET ")
																		.append(CHECKING_ACCOUNT_NUMBER).append("=?, ")
																		.append(ROUTING_NUMBER).append(" =? WHERE ")
																		.append(MERCHNAT_NUMBER).append(" =? AND ")
																		.append(ORDER_NUMBER).append("=?").toString();
	
	/**
	 * Kept as a field so each readData call resumes after the last row taken by the previous
	 * batch.
	 */
	private ResultSet resultSet = null;
	private Vector encryptedData = new Vector();
	/**
	 * It holds the same Hashtable objects as encryptedData, because reencryptData changes each map
	 * in place and then adds it here.
	 */
	private Vector reencryptedData = new Vector();
	
	
	public BankServACHOrderEncryptedDataMigrator(int[] decryptionKey,
											     int[] encryptionKey)
	{
		// The cassette name and both keys go to the base class; getDecryptionKey and
		// getEncryptionKey later return them.
		super("BankServACH", decryptionKey, encryptionKey);
	}
	
	protected void readData() throws SQLException, ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("BankServACH", "BankServACHOrderEncryptedDataMigrator.readData()");

		
		Statement stmt = null;
		
		// Create statement if this is the first time...otherwise use same result set
	    if (!getIsCurrentSqlExecuted())
	    {
	    	// The query runs only on the first call; the executed flag stops later calls from
	    	// running it again, which would start over from the first row.
	    	stmt = getDb_connection().createStatement();
	    	resultSet = stmt.executeQuery(READ_SQL);

	    	setIsCurrentSqlExecuted(true);
	    }
		    		    
	    if (resultSet != null)
	    {
	    	encryptedData.clear();
						
			int row_counter = 0;
			while(resultSet.next())
			{
				Hashtable row = new Hashtable();
				
				// primary keys
				row.put(MERCHNAT_NUMBER, resultSet.getString("MerchantNumber"));
				row.put(ORDER_NUMBER, resultSet.getString("OrderNumber"));
				
				// A NULL column is left out of the map, so reencryptData skips it and writeData
				// gets null for that column from row.get.
				if (resultSet.getString(CHECKING_ACCOUNT_NUMBER) != null)
				{
					row.put(CHECKING_ACCOUNT_NUMBER, resultSet.getString(CHECKING_ACCOUNT_NUMBER));
				}
				if (resultSet.getString(ROUTING_NUMBER) != null)
				{
					row.put(ROUTING_NUMBER, resultSet.getString(ROUTING_NUMBER));
				}
				
				
				encryptedData.add(row);
				row_counter++;

				// With a limit of 100, a full batch of 100 rows sets row_counter to -1 as a "more
				// remains" marker and adds 100 to counter. If the rows run out after 37,
				// row_counter stays 37, the more-data flag is cleared and counter grows by 37. If
				// exactly 100 rows remained, the next call reads 0 rows and clears the flag.
				if (row_counter == NUM_OF_SQLS_IN_TRANSACTION)
				{
					row_counter = -1;
					break;
				}					    

			}
			
			// Check to see if need more data
			if(row_counter >= 0)
			{
				setMoreDataAvailable(false);
				counter = counter + row_counter;
			}
			else
			{
				counter = counter + NUM_OF_SQLS_IN_TRANSACTION;
			}
		}
		else
		{
		   	// A null result set only prints this message; the more-data flag is left as it was.
		   	System.out.println("Error: Null ResultSet when reading BankServACHOrder encrypted data.");
		}
			
		// Close statement
		if(stmt != null && !getIsMoreDataAvailable())
			stmt.close();
	    
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("BankServACH", "BankServACHOrderEncryptedDataMigrator.readData()");
	}

	protected void reencryptData() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("BankServACH", "BankServACHOrderEncryptedDataMigrator.reencryptData()");

		Hashtable row = null;
		
		String encryptedCheckingAccountNumber = null;
		String encryptedRoutingNumber = null;

		// decrypted data
		String clearCheckingAccountNumber = null;
		String clearRoutingNumber = null;
		
		reencryptedData.clear();
		for(int i=0; i < encryptedData.size(); i++)
		{
			row = (Hashtable)encryptedData.get(i);
			
			// get encrypted data
			encryptedCheckingAccountNumber = (String)row.get(CHECKING_ACCOUNT_NUMBER);
			encryptedRoutingNumber = (String)row.get(ROUTING_NUMBER);

			// reencrypt checking account number
			if(encryptedCheckingAccountNumber != null)
			{
				// The value is decrypted with the old key and trimmed, so surrounding spaces in
				// the decrypted text are not carried into the new encryption.
				clearCheckingAccountNumber = PSCassetteUtil.decryptString(encryptedCheckingAccountNumber, getDecryptionKey(), true).trim();
	            encryptedCheckingAccountNumber = PSCassetteUtil.encryptString(clearCheckingAccountNumber, 24, getEncryptionKey());
	            row.put(CHECKING_ACCOUNT_NUMBER, encryptedCheckingAccountNumber);
			}
			
			if(encryptedRoutingNumber != null)
			{
				clearRoutingNumber = PSCassetteUtil.decryptString(encryptedRoutingNumber, getDecryptionKey(), true).trim();
				encryptedRoutingNumber = PSCassetteUtil.encryptString(clearRoutingNumber, 16, getEncryptionKey());
				row.put(ROUTING_NUMBER, encryptedRoutingNumber);
			}
			
			reencryptedData.add(row);
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("BankServACH", "BankServACHOrderEncryptedDataMigrator.reencryptData()");

	}
	
	protected void writeData() throws SQLException, ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("BankServACH", "BankServACHOrderEncryptedDataMigrator.writeData()");
		
		Hashtable row = null;
	 
		// Write encrypted data
		for(int i=0; i < reencryptedData.size(); i++)
		{
			row = (Hashtable)reencryptedData.get(i);


            // A new statement is prepared for each row and closed after its update. Parameters 1
            // and 2 are the new values and 3 and 4 are the keys, matching the placeholder order in
            // WRITE_SQL.
            PreparedStatement pstmt = getDb_connection().prepareStatement(WRITE_SQL);
			pstmt.clearParameters();
				
            // account and routing numbers
			ETillArchive.addString((String)row.get(CHECKING_ACCOUNT_NUMBER), pstmt, 1);
			ETillArchive.addString((String)row.get(ROUTING_NUMBER), pstmt, 2);
			
			// add primary keys
			ETillArchive.addString((String)row.get(MERCHNAT_NUMBER), pstmt, 3);
			ETillArchive.addString((String)row.get(ORDER_NUMBER), pstmt, 4);

			
			// update database
		    pstmt.executeUpdate();

		    pstmt.close();
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("BankServACH", "BankServACHOrderEncryptedDataMigrator.writeData()");

	}
}
