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
Migrates stored encrypted data in the OFFLINECARDORDER table.

Each row read from the table is held in a hash table keyed by column name.
Two vectors are used to hold the data read from the database.  One vector
is used to hold the data as it was read from the database (i.e., encrypted
data), named encryptedData.  The other vector is used to hold the data after
it has been re-encrypted, named reencryptedData.
 */
public class OfflineCardOrderEncryptedDataMigrator extends
		CassetteOrderEncryptedDataMigrator {

	public static final String COPYRIGHT = "(c) Copyright Sample " +
		"Vendor Ltd 1996,2008";
	
	/** Table name. */
    private static final String TBL_ORDER = "OFFLINECARDORDER";
        
    /** Column names. */
    private static final String MERCHNAT_NUMBER = "MerchantNumber";
    private static final String ORDER_NUMBER = "OrderNumber";
    private static final String PAN = "Pan";
    private static final String EXPIRY = "Expiry";  					


    
    /** SQL statement used to read data (encrypted). */
	private static final String READ_SQL =
                          "SELECT "
                        + MERCHNAT_NUMBER
                        + ","
                        + ORDER_NUMBER
                        + ","
						+ "Pan"
                        + ","
                        + EXPIRY
                        +  " FROM "
                        + ETillArchive.geteTillDatabaseOwner()
                        + "."
                        + TBL_ORDER;

    /** 
     * SQL statement used to write data (re-encrypted data) to order table. 
     */
    private static final String WRITE_SQL =
                          "UPDATE "
                        + ETillArchive.geteTillDatabaseOwner() 
                        + "."
                        + TBL_ORDER
                        + " SET "
                        + PAN
                        + "=?, "
                        + EXPIRY
                        + " =? WHERE "
                        + MERCHNAT_NUMBER
                        + " =? AND "
                        + ORDER_NUMBER
						+ "=?";
				
	/** Result set of the read query. */
	private ResultSet resultSet = null;

	/** Vector to hold the encrypted data being read from the data base. */
	private Vector encryptedData = new Vector();

	/**
	 * Vector to hold the re-encrypted data to be written to the data base.
	 * Each element is a hash table.
	 */
	private Vector reencryptedData = new Vector();

	/** Number of rows read so far. */
	private long counter = 0; 
	
	/** 
	 *  Creates a migrator for the OfflineCard cassette using the given keys.
	 */
	public OfflineCardOrderEncryptedDataMigrator(int[] decryptionKey, int[] encyrptionKey)
	{
		super("OfflineCard", decryptionKey, encyrptionKey);
	}

	/**
	 * Reads data from database.
	 */
	protected void readData() throws SQLException, ETillAbortOperation
	{
		Statement stmt = null;	
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.readData()");
		
		/**** 
		 * The read query is executed only once; later calls continue
		 * reading from the same result set.
		 ****/
		if (!getIsCurrentSqlExecuted())
		{
			stmt = getDb_connection().createStatement();
			resultSet = stmt.executeQuery(READ_SQL);
			setIsCurrentSqlExecuted(true);
		}

		/**
		 * The next batch of rows is read into encryptedData.
		 */
		if (resultSet != null)
		{		
			encryptedData.clear();
			int row_counter = 0;
			// iterate until no more rows are found, or 
			// the number of rows read equals NUM_OF_SQLS_IN_TRANSACTION
			while(resultSet.next())
			{
				// initialize hash table to hold key-value pairs for each row.
                Hashtable row = new Hashtable();
				
				row.put(MERCHNAT_NUMBER, resultSet.getString(MERCHNAT_NUMBER));
				row.put(ORDER_NUMBER, resultSet.getString(ORDER_NUMBER));
                row.put(PAN, resultSet.getString(PAN));
				row.put(EXPIRY, resultSet.getString(EXPIRY));
				
				encryptedData.add(row);
				row_counter++;
				if (row_counter == NUM_OF_SQLS_IN_TRANSACTION)
				{
					row_counter = -1;
					break;
				}
			}
			if (row_counter >= 0)
			{
				setMoreDataAvailable(false);
				counter += row_counter;
			}
			else
			{
				counter += NUM_OF_SQLS_IN_TRANSACTION;
			}
		}
		else
			System.out.println("Error: Null ResultSet when reading OfflineCardOrder encrypted data.");	
		
        if (stmt != null && !getIsMoreDataAvailable())
            stmt.close(); 
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.readData()");
	}

	/**
	 * Re-encrypts data read from database and stored in vector, encryptedData 
	 */
		
	protected void reencryptData() throws ETillAbortOperation
	{
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.reencryptData()");

		Hashtable row = null;
		String encryptedPAN = null;
		String encryptedExpiry = null;
		String clearPAN = null;
		String clearExpiry = null;
		reencryptedData.clear();
		
		for (int i = 0; i < encryptedData.size(); i++)
		{
			row = (Hashtable) encryptedData.get(i);
			encryptedPAN = (String) row.get(PAN);
			encryptedExpiry = (String) row.get(EXPIRY);	
			
			// First decrypt the data, then re-encrypt using the new key
            clearPAN = PSCassetteUtil.decryptString(encryptedPAN, getDecryptionKey(), true).trim();
            clearExpiry = PSCassetteUtil.decryptString(encryptedExpiry, getDecryptionKey(), true).trim();
            
            // PAN, Expiry
            encryptedPAN = PSCassetteUtil.encryptString(clearPAN, 24, getEncryptionKey());
            encryptedExpiry = PSCassetteUtil.encryptString(clearExpiry, 8, getEncryptionKey());
			
			// Put values in the hash table, and in turn store hash table in vector.
            row.put(PAN, encryptedPAN);
            row.put(EXPIRY, encryptedExpiry);
			reencryptedData.add(row);
		}			
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.reencryptData()");	
	}
	
	/**
	 * Writes re-encrypted data to database.
	 */
	protected void writeData() throws SQLException, ETillAbortOperation
	{
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.writeData()");

		PreparedStatement pstmt;
		Hashtable row = null;
		for (int i = 0; i < reencryptedData.size(); i++)
		{
			row = (Hashtable) reencryptedData.get(i);
			pstmt = getDb_connection().prepareStatement(WRITE_SQL);
			pstmt.clearParameters();

			/*	Values must be set in the order of the placeholders
				in WRITE_SQL.	*/
			ETillArchive.addString((String) row.get(PAN), pstmt, 1); 
			ETillArchive.addString((String) row.get(EXPIRY), pstmt, 2);
			ETillArchive.addString((String) row.get(MERCHNAT_NUMBER), pstmt, 3);
            ETillArchive.addString((String) row.get(ORDER_NUMBER), pstmt, 4);
			
            pstmt.executeUpdate();
			pstmt.close();
		}
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard", "OfflineCardOrderEncryptedDataMigrator.writeData()");	
	}
}
