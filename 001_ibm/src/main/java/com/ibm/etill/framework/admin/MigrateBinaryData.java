package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//This program migrates binary data in table: ETBINARYDATA
public class MigrateBinaryData {

	public static final String COPYRIGHT = "(c) Copyright Acme Ltd 1996,2005";

	private Vector uniqueKeyCollection = new Vector();
	private Connection conn = null;
	private FrameworkKey frameworkKey = null;

	private static final String DBTYPE_DB2 = "DB2";

	private static final String DBTYPE_ORA = "ORA";  

	// @ key user object table
	private class FrameworkKey
	{
		private static final String COPYRIGHT = "(c) Copyright Acme Ltd 1996,2005";

		private final String TB_ETKEY = "ETKEY";

		private final String COL_COMPONENTNAME = "COMPONENTNAME";
		private final String COL_KEYTYPE = "KEYTYPE";
		private final String COL_KEYPAIR = "KEYPAIR";
		private final String COL_FIRSTKEYHASH = "FIRSTKEYHASH";
		private final String COL_SECONDKEYHASH = "SECONDKEYHASH";
		private final String COL_TIMECREATED = "TIMECREATED";
		private final String COL_EXPIRATIONTIME = "EXPIRATIONTIME";

		// The following are the settings of reserved key user object
		private final String KEYNAME = "FrameWork";
		private final String KEYTYPE = "3DES";

		// The following are SQL clauses for key user object
		private final String sqlCreateKey =
		"INSERT INTO " + TB_ETKEY +
		" ( " +
			COL_COMPONENTNAME + "," +
			COL_KEYTYPE + "," +
			COL_KEYPAIR+ "," +
			COL_FIRSTKEYHASH + "," +
			COL_SECONDKEYHASH +  "," +
			COL_TIMECREATED + "," +
			COL_EXPIRATIONTIME +
		" ) VALUES (?,?,?,?,?,?,?)";

		private final String sqlRetriveFrameworkKey =
			"SELECT * FROM " + TB_ETKEY +
			" WHERE " + COL_COMPONENTNAME + "='" + KEYNAME + "' and " +
								COL_KEYTYPE + "='" + KEYTYPE + "'";

		// the following are two main objects needed
		private final int ENCRYPTIONKEYBYTES=1056;
		private int[] firstKey = null;
		private int[] secondKey = null;

		/**
		 * Stays false when the key was just generated, which tells the caller to report a new key.
		 */
		private boolean existInDB = false;

		// private class FrameworkKey
		private FrameworkKey() {
		}

		//
		// Thread-Safe:  Wide - One Connection for All Users
		//
		private FrameworkKey(String instancePassword) throws SQLException, ETillAbortOperation
		{

			// Must run before the key is generated or decoded, since both go through this utility.
			PSUtil.initializeClass(instancePassword);

			// Retrive reserved Key Rec from database
			PreparedStatement pstmt = conn.prepareStatement(sqlRetriveFrameworkKey);

			ResultSet rs = pstmt.executeQuery();

			// No reserved key row yet: a new key is generated and inserted, and its in-memory keys
			// are used without reading the row back.
			if( !rs.next() )
			{
				// close last statement and result set of framework key in database
				rs.close();
				pstmt.close();

				// generate framework key
				KeyAdmin keyAdminInstance = PSUtil.generateKeyAdmin(KEYNAME, KEYTYPE);

				// store framework Key into database
				pstmt = conn.prepareStatement(sqlCreateKey);
				pstmt.clearParameters();
				int index = 1;
				pstmt.setString(index++,keyAdminInstance.getComponentName());
				pstmt.setString(index++,keyAdminInstance.getKeyType());
				pstmt.setBytes(index++,keyAdminInstance.getKeyPair());
				pstmt.setBytes(index++,keyAdminInstance.getFirstKeyHash());
				pstmt.setBytes(index++,keyAdminInstance.getSecondKeyHash());
				pstmt.setTimestamp(index++,keyAdminInstance.getTimeCreated());
				// The expiration column takes SQL NULL when the generated key has no expiry time.
				if( null != keyAdminInstance.getTimeExpire() )
					pstmt.setTimestamp(index++,keyAdminInstance.getTimeExpire());
				else pstmt.setNull(index++,Types.TIMESTAMP);

				pstmt.executeUpdate();
	
				//close the last sql statement
				pstmt.close();


				// get key from keyAdminInstance, use it directly instead of creating from database
				firstKey = keyAdminInstance.getFirstKey();
				secondKey = keyAdminInstance.getSecondKey();
			}
			else
			{
				// create key from database

				// get information from database
				int keyLength = ENCRYPTIONKEYBYTES;
				byte[] firstKeyDbFormat = new byte[keyLength];
				byte[] secondKeyDbFormat = new byte[keyLength];
				byte[] keyPair = rs.getBytes(COL_KEYPAIR);

				// get information from keypair;
				System.arraycopy(keyPair,0,firstKeyDbFormat,0,keyLength);
				// The stored key pair is the first key's 1056 bytes followed by the second key's
				// 1056 bytes, so it must hold at least 2112 bytes or this copy throws.
				System.arraycopy(keyPair,keyLength,secondKeyDbFormat,0,keyLength);

				// translate from byte array to integer
				firstKey = PSUtil.fromDbFormat(firstKeyDbFormat);
				secondKey = PSUtil.fromDbFormat(secondKeyDbFormat);

				// set exist flag
				existInDB = true;

				// close ResultSet and PrepareStatement
				rs.close();
				pstmt.close();
			}

			// free lock and update database
			conn.commit();
		}

		// encryption
		private byte[] encrypt(byte[] value) throws ETillAbortOperation {
			// Encryption always uses the first key and decryption the second.
			return PSCassetteUtil.encryptBytes(value, firstKey);
		}

		// decryption
		private byte[] decrypt(byte[] value) throws ETillAbortOperation {
			return PSCassetteUtil.decryptBytes(value, secondKey, true);
		}

		private boolean existInDB() {
			return existInDB;
		}
	}

	// @ binary data object table
	private class BinaryData
	{
		private static final String COPYRIGHT = "(c) Copyright Acme Ltd 1996,2005";

		private final String TB_BINARYDATA = "ETBINARYDATA";


		private final String COL_UNIQUEKEY = "UNIQUEKEY";
		private final String COL_INDEX = "SEQUENCENUMBER";
		private final String COL_DATAUNIT = "DATAUNIT";
		private final String COL_PAYMENTTYPE = "PAYMENTTYPE";
		private final String COL_ENCRYPTFLAG = "ENCRYPTFLAG";

		// The following are SQL clauses for binary data objects
		// for retrieve all records which have been not encrypted
		private final String sqlRetrieveUniqueKeys = 
			"SELECT DISTINCT " + COL_UNIQUEKEY +
			" FROM " + TB_BINARYDATA +
			" WHERE " + COL_ENCRYPTFLAG + " = 0";

		private final String sqlRetriveBinaryData = 
			"SELECT * FROM " + TB_BINARYDATA +
			" WHERE " + COL_UNIQUEKEY + " = ?" +
			" AND " + COL_ENCRYPTFLAG + " = 0";

		private final String sqlCreateBinaryData =
			"INSERT INTO " + TB_BINARYDATA +
			" ( " +
				 COL_UNIQUEKEY + "," +
				 COL_INDEX + "," +
				 COL_DATAUNIT + "," +
				 COL_ENCRYPTFLAG + "," +
				 COL_PAYMENTTYPE + 
			" ) VALUES (?, ?, ?, 1, ?)";

		private final String sqlDeleteBinaryData =
			"DELETE FROM " + TB_BINARYDATA + " WHERE " + COL_UNIQUEKEY + " = ?" +
			" AND " + COL_ENCRYPTFLAG + " = 0"; 


		private String uniqueKey = null;
		private byte[] binaryData = null;
		private String paymentType = null;

		// private class BinaryData
		private BinaryData() {
		}

		//
		// Thread-Safe: Wide - One Connection for All Users
		//
		private BinaryData(String key) throws SQLException {

			this.uniqueKey = key;

			// Retrieve the unencrypted data segments of this key from database
			PreparedStatement pstmt = conn.prepareStatement(sqlRetriveBinaryData);
			pstmt.clearParameters();
			pstmt.setString(1,uniqueKey);

			// execution
			ResultSet rs = pstmt.executeQuery();

			Hashtable segments = new Hashtable(HASHTABLE_LENGTH);
			byte[] dataUnit = null;
			int maxSequenceNumber = -1;
			int totalLength = 0;

			while(rs.next()) {
				int sequenceNumber = rs.getInt(COL_INDEX);
				byte[] newSegment = rs.getBytes(COL_DATAUNIT);

				segments.put(new Integer(sequenceNumber),newSegment);

				maxSequenceNumber = Math.max(maxSequenceNumber,sequenceNumber);
				// The paymentType of the first row read is kept for every re-inserted segment.
				totalLength += newSegment.length;
				if( this.paymentType == null )
					this.paymentType = rs.getString(COL_PAYMENTTYPE);
			}

			// A key whose segments are all empty or absent is treated as having no data; a null
			// unique key makes the later update a no-op.
			if( totalLength != 0 )
			{
				dataUnit = new byte[totalLength];
				int copiedBytes = 0;
				byte[] newSegment = null;

				// Segments are joined in sequence order 0..max; any gap means the stored record is
				// broken, and the whole run stops.
				for(int i=0;i<=maxSequenceNumber;i++)
				{
					newSegment = (byte[])segments.get(new Integer(i));

					// fatal error: consistency breaks, some record is missing or wrong!
					if( newSegment == null  )
						throw new ETillFrameworkException();

					System.arraycopy(newSegment,0,dataUnit,copiedBytes,newSegment.length);

					copiedBytes += newSegment.length;
				}
			}
			else
			{
				// no data found for this key, nothing to update later
				this.uniqueKey = null;
			}
			this.binaryData = dataUnit;

			// close result set
			rs.close();
			// close prepare statment
			pstmt.close();

			// free lock and commit transaction
			conn.commit();
		}

		private byte[] getBinaryData() {
			return binaryData;
		}

		private void setBinaryData(byte[] data) {
			binaryData = data;
		}


		private void updateBinaryDataInDB( String dbType ) throws SQLException
		{
			if( uniqueKey == null )
				return;

			PreparedStatement pstmt = conn.prepareStatement(sqlDeleteBinaryData);
			pstmt.clearParameters();
			// Delete and re-insert share one transaction, committed at the end, so a failure can
			// be rolled back with no data lost.
			pstmt.setString(1,uniqueKey);
			// Deletes only the unencrypted rows; if none were deleted, for example because another
			// run already migrated them, nothing is re-inserted.
			int records = pstmt.executeUpdate();
			// close last prepared statement
			pstmt.close();

			// Re-insert the data only if unencrypted records were deleted
			if( records > 0 )
			{
				// binary data should be stored as different records
				pstmt = conn.prepareStatement(sqlCreateBinaryData);

				// Splits the encrypted bytes into 8000-byte rows; e.g. 17000 bytes give 3 rows of
				// 8000, 8000 and 1000.
				int partitions = (int)Math.ceil(binaryData.length/(double)BINARYDATAFIELDLENGTH);

				for(int j=0;j<partitions;j++)
				{
					int segmentLength;
					if( j < (partitions - 1) )
						segmentLength = BINARYDATAFIELDLENGTH;
					else
						segmentLength = binaryData.length - j*BINARYDATAFIELDLENGTH;
					int index = 1;

					pstmt.clearParameters();
					pstmt.setString(index++,uniqueKey);
					pstmt.setInt(index++,j);
					// Oracle is given a stream over the slice; other databases get a copied byte
					// array.
					if( dbType.equals(DBTYPE_ORA) ) {
						pstmt.setBinaryStream(index++,new ByteArrayInputStream(binaryData, j*BINARYDATAFIELDLENGTH, segmentLength),segmentLength);
					}
					else {
						byte[] segment = new byte[segmentLength];
						System.arraycopy(binaryData,j*BINARYDATAFIELDLENGTH,segment,0,segmentLength);
						pstmt.setBytes(index++,segment);
					}
					if (paymentType != null)
						pstmt.setString(index++,paymentType);
					else
						pstmt.setNull(index,Types.VARCHAR);

					pstmt.executeUpdate();

				}

				// close prepare statement
				pstmt.close();
			}


			// free lock and commit transaction
			conn.commit();
		}
		

		// only get the unique key of binary data objects which have been not encrypted
		private Vector retrieveAllUniqueKeys() throws SQLException
		{
			Vector keys = new Vector();
			String key = null;

			PreparedStatement pstmt = conn.prepareStatement(sqlRetrieveUniqueKeys);
			ResultSet rs = pstmt.executeQuery();

			while(rs.next()) {
				key = rs.getString(COL_UNIQUEKEY);

				keys.addElement(key);
			}

			rs.close();
			pstmt.close();

			// free lock and commit transaction
			conn.commit();


			return keys;
		}

		private void deleteBinaryDataInDB() throws SQLException
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlDeleteBinaryData);
			pstmt.clearParameters();
			pstmt.setString(1,uniqueKey);
			pstmt.executeUpdate();

			//close the last sql statement
			pstmt.close();

			// free lock and update database
			conn.commit();
		}
	}//End private class BinaryData


	private void initializeDBConnection( String jdbcDriver, String jdbcURL, String dbUser, String dbPassword ) throws Exception
	{
		try {
			Class.forName(jdbcDriver).newInstance();
			this.conn = DriverManager.getConnection(jdbcURL, dbUser, dbPassword);

			// commit transactions explicitly
			conn.setAutoCommit(false);
		}
		catch (Exception e) {
			throw e;
		}
    }

	private int sizeOfUniqueKeyCollection()
	{
		return uniqueKeyCollection.size();
	}

	private void closeDBConnection() throws Exception
	{
		if( conn != null ) {
			try {
				conn.close();
			}
			catch (Exception e) {
				throw e;
			}
		}
	}



	// this method can be called safely for multiple times.
	private void createFrameworkKey(String instancePassword) throws SQLException, ETillAbortOperation
	{
		try {
			this.frameworkKey = new FrameworkKey(instancePassword);
		}
		catch( SQLException e )
		{
			throw e;
		}
		catch( ETillAbortOperation ee )
		{
			System.out.println("***Error:  occur in encryption-decryption key creation");
			throw ee;
		}
	}



	private boolean getKeyExistFlag() {
		return this.frameworkKey.existInDB();
	}

	//
	// Thread-Safe:  Wide - No Shared Information
	//
	public static void main(String[] args)
	{

		try {

			// Six arguments are required: name, owner, user, password, instance password and type.
			if ( args.length == 0 || args.length < 6) {
				System.out.println("Usage: java com.ibm.etill.framework.admin.MigrateBinaryData databaseName databaseUser databasePassword instancePassword databaseType");
				System.out.println("databaseName:           The name of the database for Acme Payment Server");
				System.out.println("databaseOwner:          The owner of the database");
				System.out.println("databaseUser:           The user id of the database");
				System.out.println("databasePassword:       The password of the database user");
				System.out.println("instancePassword:       The password of the Payments instance");
				System.out.println("databaseType:           If you use DB2, specify \"DB2\" for this parameter");
				System.out.println("\t\t\t            If you use Oracle, specify \"ORA\" for this parameter");
				System.out.println("hostName:<optional>     Specify the host name of the database, only for Oracle");
				System.out.println("port:<optional>         Specify the JDBC listening port, only for Oracle. The default is 1521");
				System.exit(0);
			}

			String dbName = args[0]; 
			String dbOwner = args[1];
			String dbUserID = args[2];
			String dbPassword = args[3];
			String instancePwd = args[4];
			String dbType = args[5];
			String hostName = null;
			String port = null;

			String upperDBType = dbType.toUpperCase();
			if( !upperDBType.equals(DBTYPE_DB2) && !upperDBType.equals(DBTYPE_ORA))
			{
				System.out.println("***Error:    Pls specify valid databaseType parameter, \"DB2\" for DB2 and \"ORA\" for Oracle.");
				// abort operation
				System.exit(1);
			}

			if( upperDBType.equals(DBTYPE_ORA) )
			{
				// At least 8 parameters are specified if the database type is Oracle
				if( args.length < 8 )
				{
					System.out.println("***Error:    Pls specify valid \"hostName\" and \"port\" parameters for Oracle");
					// abort operation
					System.exit(1);
				}

				hostName = args[6];
				port = args[7];
			}

			String jdbcDriver;
			String jdbcURL;
			// set JDBCDriver according to operation system type
			if ( upperDBType.equals(DBTYPE_DB2) ) {
				// On OS/400 the native driver takes database and owner in the URL; elsewhere only
				// the database name.
				if ( System.getProperty("os.name").equalsIgnoreCase("OS/400") ) {
					jdbcDriver = "com.ibm.db2.jdbc.app.DB2Driver";
					jdbcURL = "jdbc:db2://"+dbName+"/"+dbOwner;
				} else {
					// the database is the embedded Derby database named by its directory
					jdbcDriver = "org.apache.derby.jdbc.EmbeddedDriver";
					jdbcURL = "jdbc:derby:"+dbName;
				}
			}
			else {
				jdbcDriver = "oracle.jdbc.driver.OracleDriver";
				jdbcURL = "jdbc:oracle:thin:@"+hostName+":"+port+":"+dbName;
			}

			System.out.println();
			System.out.println("***The following are the values from your input, please check if it is correct...");
			System.out.println("jdbcDriver="+jdbcDriver);
			System.out.println("jdbcURL="+jdbcURL);
			System.out.println("dbOwner="+dbOwner);
			System.out.println("dbUser="+dbUserID);
			System.out.println("dbPassword="+dbPassword);
			System.out.println("instancePassword="+instancePwd);
			System.out.print("Are they correct: <Y/N>?");
			int correct = System.in.read();

			final char correctChar = 'Y';
			final char correctChar1 = 'y';
			final char incorrectChar = 'N';
			final char incorrectChar1 = 'n';
			while( correct != correctChar && correct != incorrectChar
					&& correct != correctChar1 && correct != incorrectChar1 )
			{
				// Reads one byte at a time; the CR and LF left after a typed answer are skipped
				// without prompting again.
				if( correct != ASCII_CR && correct != ASCII_LF )
					System.out.print("Are they correct: <Y/N>?");
				correct = System.in.read();
			}
			if( correct == incorrectChar || correct == incorrectChar1 )
			{
				System.out.println("***Summary:     Exit with nothing done. Please re-issue the command to input the correct parameters.");
				return;
			}

			System.out.println("***Preparing migrate......");
			System.out.println("***Note:     This program will change your binary data in table: ETBINARYDATA!");
			System.out.println("***Ensure:   You have already backuped the database: "+args[0]);
			System.out.print("Make sure you still want to continue: <Y/N>?");
			int dbBak = System.in.read();
			while( dbBak != correctChar && dbBak != correctChar1
				&& dbBak != incorrectChar && dbBak != incorrectChar1)
			{
				if( dbBak != ASCII_CR && dbBak != ASCII_LF )
					System.out.print("Make sure you still want to continue: <Y/N>?");
				dbBak = System.in.read();
			}
			
			if( dbBak == incorrectChar || dbBak == incorrectChar1 )
			{
				System.out.println("***Summary:     You choose to do nothing about the binary data. Thanks for using.");
				return;
			}


			MigrateBinaryData migrate = new MigrateBinaryData();

			migrate.initializeDBConnection(jdbcDriver, jdbcURL, dbUserID, dbPassword);

			// creating framework key, Exception may occur
			migrate.createFrameworkKey(instancePwd);
			
			if( !migrate.getKeyExistFlag() )
			{
				System.out.println();
				System.out.println("***Note:      A key for encryption-decyption created. ");
			}

			migrate.encryptAllRecords(upperDBType);

			// Counts keys found, not keys actually rewritten, so keys with no data still count as
			// success.
			if( migrate.sizeOfUniqueKeyCollection() > 0 )
				System.out.println("***Summary:  Success! You have updated binary data. Thanks for using.");
			else
				System.out.println("***Summary:  There is no binary data to encrypt. Thanks for using.");

			migrate.closeDBConnection();

		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// 
	// Thread-Safe:  Wide - One Connection for All Users
	//
	private void encryptAllRecords(String dbType) throws SQLException, ETillAbortOperation {
		
		String key = null;

		try {

		System.out.println("***Please waiting....It may take a long time.");
		long begin;
		begin = System.currentTimeMillis();

		BinaryData data = new BinaryData();

		// retrieve all unique keys from database
		uniqueKeyCollection = data.retrieveAllUniqueKeys();
		
		// Each key is read, encrypted and rewritten in its own committed transaction; a rollback
		// after a failure only undoes the key in progress.
		Enumeration keysEnumeration = uniqueKeyCollection.elements();
		int indexOfBinaryData = 0;
		while( keysEnumeration.hasMoreElements() )
		{
			key = (String)keysEnumeration.nextElement();

			// retrieve binary data from database
			data = new BinaryData(key);

			// get binary data and encrypt it
			byte[] currentValue = data.getBinaryData();
			if( currentValue != null )
			{
				currentValue = frameworkKey.encrypt(currentValue);

				// set binary data and update database
				data.setBinaryData(currentValue);
				data.updateBinaryDataInDB(dbType);
			}
			indexOfBinaryData++;
		}

			long end;

			end = System.currentTimeMillis();
			// Integer division reports whole seconds; e.g. 2999 ms shows as 2.
			System.out.println("The encryption time eclipsed:" + ((end - begin)/THOUSAND) + " Seconds."); 
		}
		catch( SQLException sqle )
		{
			// rollback all updates
			try {
				conn.rollback();
			}
			catch( SQLException e ) {
				e.printStackTrace();
			}
			
			throw sqle;
		}
		catch( ETillAbortOperation eao )
		{
			throw eao;
		}
	}
	private static final int ASCII_CR = 13;
	private static final int ASCII_LF = 10;
	private static final int HASHTABLE_LENGTH = 20;
	private static final long THOUSAND = 1000L;
	private static final int BINARYDATAFIELDLENGTH = 8000;
}
