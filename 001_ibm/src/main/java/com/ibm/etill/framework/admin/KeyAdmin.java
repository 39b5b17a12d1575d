package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.PaymentServerThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The KeyAdmin class provides methods for retrieving a cryptographic key with respect to an ETILL component and a key type.
 *
 * KeyAdmin instances are cached indexed by <i>component name</i> + <i>key type</i>.
 *
 * <B> Utilizing The Methods </B>
 *
 * Changes to KeyAdmin objects are batched using the CommitPoint object held by
 * the class PaymentServerThread.
 *
 * KeyAdmin provides several methods for retrieving and on occasion generating 
 * keys.  For the general case, use getCryptoKey with a componentName and a
 * keyType parameter.  It will return an existing KeyAdmin instance or generate a new one.
 * 
 * <p>
 *
 * <B>Example:</B>
 *   <UL><CODE><PRE>
 *
 *     KeyAdmin keyAdmin = null;
 *     keyAdmin = KeyAdmin.getCryptoKey("BANKWARE", "bk1234");
 *
 *   </UL></CODE></PRE>
 *
 */
public class KeyAdmin implements Archivable {

	private static String Copyright()
	{
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001. " +
				" All Rights Reserved. "+
				"  US Government Users Restricted Rights - Use, duplication or " +
				" disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	protected static Hashtable keyCollection = new Hashtable();
	
	protected static final String KeyTable = "ETKEY";
		
	protected static final String COMPONENTNAME = "ComponentName";
	protected static final String KEYTYPE = "KeyType";
	protected static final String KEYPAIR = "KEYPAIR"; // first and second key
	protected static final String FIRSTKEYHASH = "FirstKeyHash"; // hash of the first key
	protected static final String SECONDKEYHASH = "SecondKeyHash"; // hash of the second key
	protected static final String TIMECREATED= "TimeCreated";
	protected static final String EXPIRATIONTIME = "ExpirationTime";
	
	static final int ENCRYPTIONKEYBYTES = 528 * 2;
	
	// SQL text corresponding to a Create, Update, or Delete command on the ETKEY table
	protected static final String sqlCreate = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner()+"." + KeyTable 
										+ " ( " 
										+ COMPONENTNAME
										+ "," + KEYTYPE
										+ "," + KEYPAIR
										+ "," + FIRSTKEYHASH
										+ "," + SECONDKEYHASH
										+ "," + TIMECREATED
										+ "," + EXPIRATIONTIME
										+ " ) " + "VALUES (?,?,?,?,?,?,?)";

	protected static final String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner()+"." + KeyTable + " SET "
										+ KEYPAIR + "=?, "  
										+ FIRSTKEYHASH + "=?, "
										+ SECONDKEYHASH + "=?, "
										+ TIMECREATED + "=?, "
										+ EXPIRATIONTIME + "=?"
										+ " WHERE " + COMPONENTNAME + " = ? AND " + KEYTYPE + " =? ";

	protected static final String sqlDelete = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner()+"." + KeyTable
										+ " WHERE " + COMPONENTNAME + " = ? AND " + KEYTYPE + " =? ";	

	// Values from the object
	
	private String componentName = null;
	private String keyType = null;
	private byte [] keyPair = null; // the combination of both first & second key					
	private byte [] firstKeyHash = null;  // hash value for the first key	
	private byte [] secondKeyHash = null; // hash value for the second key					
	private Timestamp timeCreated; // the create time
	private Timestamp timeExpire = null; // the key expiration time

	private int [] firstKey = null; // the key used to encrypt
	private int [] secondKey = null; // the key used to decrypt
 
	private boolean keyExist = false; // the key is created in the database
	private String frameworkCryptoLevel = "strong"; // the cryptography configuration level
		
	
	/**
	* The default constructor for KeyAdmin.
	* 
	*
	* <br>Example:<br>
	*   <UL><CODE><PRE>
	*
	*   <B>KeyAdmin</B>();
 	*
	*   </UL></CODE></PRE>
	*
	*/
	public KeyAdmin()
	{}	

	/**
	* Constructor that creates a KeyAdmin. This constructor is PRIVATE!
	* This method is called only from <i>retrieveRecord</i>.
	*
	* @param rs ResultSet contains an object previously archived
	*
	* <br>Example:<br>
	*   <UL><CODE><PRE>
	*
	*   <B>KeyAdmin</B>(rs);
 	*
	*   </UL></CODE></PRE>
	*
	*/
	private KeyAdmin(ResultSet rs) throws ETillAbortOperation,SQLException{
		 // The component name is read from the current row of rs, so rs must already be positioned
		 // on a row.
		 this(rs.getString(COMPONENTNAME),rs);
	}

	/**
	* Constructor that creates a KeyAdmin. This constructor is PRIVATE!
	*
	* @param rs ResultSet containing an object previously archived
	* @param compName name of the component
	*
	* <br>Example:<br>
	*   <UL><CODE><PRE>
	*
	*   <B>KeyAdmin</B>(compName, rs);
 	*
	*   </UL></CODE></PRE>
	*
	*/
	private KeyAdmin(String compName, ResultSet rs)
		throws ETillAbortOperation, SQLException 
	{
		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPF","KeyAdmin.KeyAdmin");
		}
		
 		try {	
			setComponentName(compName);
			setKeyType(rs.getString(KEYTYPE));
			// setKeyPair splits and decodes the pair, so this needs the password already set in
			// PSUtil and a column of at least 2112 bytes.
			setKeyPair(rs.getBytes(KEYPAIR));				
			setFirstKeyHash(rs.getBytes(FIRSTKEYHASH));
			setSecondKeyHash(rs.getBytes(SECONDKEYHASH));
			setTimeCreated(rs.getTimestamp(TIMECREATED));
			setTimeExpire(rs.getTimestamp(EXPIRATIONTIME));	
		}
		catch(SQLException e) {
			// The insert is logged and the SQLException is rethrown unchanged to the caller.
			Vector inserts = new Vector();
			inserts.addElement(KeyTable);
			inserts.addElement(e.toString());
			ErrorLog.log("PMFramework","0412", inserts);
			throw e;
		}
		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPF","KeyAdmin.KeyAdmin");
		}
	}

	/**
	* Constructor that creates a KeyAdmin as a copy of another one
	* under a new component name and key type. This constructor is PRIVATE!
	*
	*/
	private KeyAdmin(String componentName, String keyType, KeyAdmin keyAdmin) 
		throws ETillAbortOperation
	{
		setComponentName(componentName);
		setKeyType(keyType);
		setKeyPair(keyAdmin.getKeyPair());
		setFirstKeyHash(keyAdmin.getFirstKeyHash());
		setSecondKeyHash(keyAdmin.getSecondKeyHash());
		setTimeCreated(keyAdmin.getTimeCreated());
		setTimeExpire(keyAdmin.getTimeExpire());	
	}		


  /** Initializes the KeyAdmin objects contained in the database.
   *
   *  If a new password is given, all keys are queued for re-encryption with it.
   */
   public static void initializeClass(String password, String newPassword)
      throws ETillAbortOperation
   {
	  if( Trace.isAnyoneTracing() ) {
	     Trace.traceFunctionEntry("MPF", "KeyAdmin.initializeClass(password, newPassword)");
      }

	  // retrieveAllRecords decodes the stored key pairs, so the old password must be active before
	  // the read.
	  PSUtil.initializeClass(password);

	  // Retrieve all records using the base (old) key.
	    retrieveAllRecords();

		// Re-encrypt the keys with the new password if necessary.
		if (newPassword != null) {
			PSUtil.initializeClass(newPassword);
			reEncryptAllRecords();
		}

	 if( Trace.isAnyoneTracing() ) {
	    Trace.traceFunctionExit("MPF", "KeyAdmin.initializeClass(password, newPassword)");
     }
	}


  /** Initializes the KeyAdmin objects contained in the database.
   *
   *  This is the same as the method above but takes the additional value to determine
   *  whether to regenerate the ETKeys and migrate the encrypted data to them.
   */
   public static void initializeClass(String password, String newPassword, boolean regenerateETKey)
      throws ETillAbortOperation
   {
	  if( Trace.isAnyoneTracing() ) {
	     Trace.traceFunctionEntry("MPF", "KeyAdmin.initializeClass(password, newPassword, regenerateETKey)");
      }

	  // The order matters here. Stored keys are decrypted with the old password before the switch,
	  // new keys are then generated under the new password, and each component's data is moved
	  // from the old second (decrypt) key to the new first (encrypt) key.
	  if( regenerateETKey ){
		  // Must use the old ETKey for importing Payment data.
		  PSUtil.initializeClass(password);

		  retrieveAllRecords();

		  // The check comes after retrieveAllRecords, so the cache has already been reloaded under
		  // the old password when a null new password aborts the call.
		  if (newPassword == null) {
			if ( Trace.isAnyoneTracing() ) {
				Trace.traceDebug("MPF", "Null value for the new Payments instance password.");
			}
			throw new ETillAbortOperation();
		  }

		  // Switch to the new password
		  PSUtil.initializeClass(newPassword);

			// Generate new ETKeys and store them
			Enumeration keyAdminInstances = keyCollection.elements(); // All of the KeyAdmins in memory
			while( keyAdminInstances.hasMoreElements() ) {
				KeyAdmin oldETKey = (KeyAdmin)keyAdminInstances.nextElement();
				String componentName = oldETKey.getComponentName();
				String keyType = oldETKey.getKeyType();
				// This queues an update on the thread's commit point. Nothing is written to the
				// database until that commit point is committed.
				KeyAdmin newETKey = getNewCryptoKey(componentName, keyType);

				int [] decryptionKey = oldETKey.getSecondKey();
				int [] encryptionKey = newETKey.getFirstKey();

				// Migrate the data from old ETKey to the new one.
				PaymentsEncryptedDataMigrator migrator = new PaymentsEncryptedDataMigrator();
				migrator.execute(componentName, decryptionKey, encryptionKey);
			}
		
	  }
	  else{ 
		  // This does not regenerate anything. It only reloads the keys and, if newPassword is
		  // non-null, re-encrypts them.
		  initializeClass(password, newPassword);  // no changes to existing ETKey and ETTable
	  }

	  if( Trace.isAnyoneTracing() ) {
	    Trace.traceFunctionExit("MPF", "KeyAdmin.initializeClass(password, newPassword, regenerateETKey)");
      }
	}


  /**
   * Determines if a KeyAdmin object has been created for the given component and keyType
   * parameters. 
   *
   *  @param componentName The name of the ETILL component.
   *  @param keyType The name of the key type.
   *
   */
	public static boolean doesKeyExist(String componentName, String keyType)
	{
		// This checks the in-memory cache only; a key that is stored in the database but not
		// loaded reports false.
		return keyCollection.containsKey(new AdminObjectKey(componentName, keyType));
	}

	
  /** 
   * First tries to retrieve an existing keyAdmin object from the cache. If not found it will return 
   * a newly generated KeyAdmin object, which is queued for creation in the database.
   *
   * @param componentName  The name of the component that uses the key.
   * @param keyType The key type.
   * @return a KeyAdmin object.
   * @throws ETillAbortOperation If the cached key fails validation
   *
   */

	public static KeyAdmin getCryptoKey(String componentName, String keyType)
		throws ETillAbortOperation
	{
	   if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "KeyAdmin.getCryptoKey");

		// The cache is keyed by AdminObjectKey(componentName, keyType), so lookups here depend on
		// how that class compares its two parts.
		KeyAdmin keyAdminInstance = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));

		if (keyAdminInstance == null) {
			// Not in cache - generate a new one
			keyAdminInstance = PSUtil.generateKeyAdmin(componentName, keyType);
			keyAdminInstance.setKeyExist(false);
			keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());
			PaymentServerThread.getCommitPoint().addToCreateList(keyAdminInstance);

			keyCollection.put(new AdminObjectKey(componentName, keyType), keyAdminInstance);

		} else { // key was read from the cache
	        // Set the keyExist flag
			keyAdminInstance.setKeyExist(true);
			// Cached keys are re-stamped with the current framework crypto level before
			// validation, so validation sees the level in force now rather than the level at load
			// time.
			keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());
			// A key that fails validation causes an abort, and it stays in the cache.
			if ( !(PSUtil.validateKey(keyAdminInstance)) )
				throw new ETillAbortOperation((short)56, (short)628);

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "KeyAdmin.getCryptoKey");
		return keyAdminInstance;
	}


  /** 
   * First tries to retrieve an existing keyAdmin object from the cache. If not found 
   * then reads
   * from the database. If the key is not in the database then this method throws an 
   * ETillAbortOperation.  
   * Use this method to retrieve an already generated keyAdmin.
   *
   * @param componentName  The name of the component that uses the key.
   * @param keyType The key type.
   * @return a KeyAdmin object.
   * @throws ETillAbortOperation If the key fails validation or if the key is not in the database 
   *
   */

	public static KeyAdmin obtainCryptoKey(String componentName, String keyType)
		throws ETillAbortOperation
	{
	   if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "KeyAdmin.getCryptoKey");

		KeyAdmin keyAdminInstance = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));

		if (keyAdminInstance == null) {
			// Look in database for a key for this componentName and keyType
			keyAdminInstance = retrieveRecord(componentName, keyType);

    		// Unlike getCryptoKey, this method never generates a key; a key that is missing
    		// everywhere is an abort.
    		if (keyAdminInstance == null)
    			throw new ETillAbortOperation((short)56, (short)629);
        	else {
    			// Set the keyExist flag, causing it to be updated later
				keyAdminInstance.setKeyExist(true);
				keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());
				if ( !(PSUtil.validateKey(keyAdminInstance)) )
					throw new ETillAbortOperation((short)56, (short)628);
			}

		} else { // key was read from the cache
	        // Set the keyExist flag
			keyAdminInstance.setKeyExist(true);
			keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());
			if ( !(PSUtil.validateKey(keyAdminInstance)) )
				throw new ETillAbortOperation((short)56, (short)628);

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "KeyAdmin.getCryptoKey");
		return keyAdminInstance;
	}


  /** 
   * Generates a new keyAdmin and stores it in the cache. If there is an existing one, it will be 
   * replaced and the new key is queued for update, otherwise for creation.
   *
   * @param componentName  The name of the component that uses the key.
   * @param keyType The key type.
   * @return a KeyAdmin object.
   * @throws ETillAbortOperation
   *
   */

	public static KeyAdmin getNewCryptoKey(String componentName, String keyType)
		throws ETillAbortOperation
	{
	   if (Trace.isAnyoneTracing())
	   		Trace.traceFunctionEntry("MPF", "KeyAdmin.getNewCryptoKey");

		// Force a new key pair to be generated to replace the old one.
		KeyAdmin keyAdminInstance = PSUtil.generateKeyAdmin(componentName, keyType);
		KeyAdmin previousKey = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));

		if ( previousKey == null) { //  cannot be found in the cache
			keyAdminInstance.setKeyExist(false);
			PaymentServerThread.getCommitPoint().addToCreateList(keyAdminInstance);
			keyCollection.put(new AdminObjectKey(componentName, keyType), keyAdminInstance);

		} else { // if found the previous key in the cache
			// The key is marked as existing so that it is written with an UPDATE on the existing
			// row rather than an INSERT.
			keyAdminInstance.setKeyExist(true);
			PaymentServerThread.getCommitPoint().addToUpdateList(keyAdminInstance);

			// Remove the previous key from the cache
			keyCollection.remove(new AdminObjectKey(componentName, keyType));

			// Add the newly generated key to the cache
			keyCollection.put(new AdminObjectKey(componentName, keyType), keyAdminInstance);
	
		}

	   if (Trace.isAnyoneTracing())
	   		Trace.traceFunctionExit("MPF", "KeyAdmin.getNewCryptoKey");
		return keyAdminInstance;
	}

	
  /** 
   * Removes a key from the cache and database.
   *
   * @param componentName  The name of the component that uses the key.
   * @param keyType The key type.
   *
   */

	public static void deleteCryptoKey(String componentName, String keyType)
	{
	   if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("MPF", "KeyAdmin.deleteCryptoKey");
	
		// remove the key from the database
		KeyAdmin keyAdminInstance = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));
		// The delete is committed at once on the thread's commit point, which also flushes
		// anything else already queued on it.
		PaymentServerThread.getCommitPoint().addToDeleteList(keyAdminInstance);
		PaymentServerThread.getCommitPoint().commit();

		// remove the key from the cache
		keyCollection.remove(new AdminObjectKey(componentName, keyType));
	
	   if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("MPF", "KeyAdmin.deleteCryptoKey");
	}


	/**
	 * The new record shares the hash arrays and timestamps of the source object, while the key
	 * pair is rebuilt through getKeyPair. It is queued on the caller's commit point and cached at
	 * once, before that commit point commits.
	 */
	public static void copyCryptoKey(String componentName, String keyType, KeyAdmin keyAdmin, CommitPoint commitPoint)
		throws ETillAbortOperation 
	{
		// The copy takes the source's key material but gets the new component name and key type.
		KeyAdmin keyAdminInstance = new KeyAdmin(componentName, keyType, keyAdmin);
		keyAdminInstance.setKeyExist(false);
		commitPoint.addToCreateList(keyAdminInstance);
		keyCollection.put(new AdminObjectKey(componentName, keyType), keyAdminInstance);		
	}

  
  /** Generates a cryptographic key and maintains it in the archive.
   *
   *  If the key is already in the cache we throw an exception.
   *
   *  @param componentName The name of the component that uses the key.
   *  @param keyType The key type.
   *  @return A KeyAdmin object.
   *  @throws ETillAbortOperation.
   */
  public static KeyAdmin generateCryptoKey(String componentName, String keyType)
									throws ETillAbortOperation
  {

     if( Trace.isAnyoneTracing() ) {
        Trace.traceFunctionEntry("MPF", "KeyAdmin.generateCryptoKey");
     }

     // If the keyAdmin exists - treat this as an error
     KeyAdmin keyAdminInstance = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));
     // An existing cached key for this pair is an error here, not a reuse.
     if( keyAdminInstance != null ) {
        throw new ETillCassetteException("Violated key invariant");
     }

     // Generate a new key admin object...
     keyAdminInstance = PSUtil.generateKeyAdmin(componentName, keyType);
     keyAdminInstance.setKeyExist(false);

     // ...and archive it.
     CommitPoint commitPoint = new CommitPoint();
     commitPoint.addToCreateList(keyAdminInstance);
     commitPoint.commit();

     // Once safely committed to the database, place the key admin in the collection
     keyCollection.put(new AdminObjectKey(componentName, keyType), keyAdminInstance);

     if( Trace.isAnyoneTracing() ) {
        Trace.traceFunctionExit("MPF", "KeyAdmin.generateCryptoKey");
     }

     return keyAdminInstance;
  }


  /** Inserts the key into the archive table KeyTable.
   *  @param conn the database connection to use.
   *  @throws ETillAbortOperation if the row cannot be created.
   */
	@Override
	public void createRecord(Connection conn)
      throws ETillAbortOperation
 	{
     	if ( Trace.isAnyoneTracing( ) )
        	Trace.traceFunctionEntry("MPF", "KeyAdmin.createRecord");
			
		try {			
			// If a set or execute call throws, the statement is not closed on this path.
			PreparedStatement pstmt = conn.prepareStatement(sqlCreate);			
			pstmt.clearParameters();
			int index = 1;
			pstmt.setString(index++, getComponentName());
			pstmt.setString(index++, getKeyType());
			pstmt.setBytes(index++, getKeyPair());
			pstmt.setBytes(index++, getFirstKeyHash());
			pstmt.setBytes(index++, getSecondKeyHash());
			pstmt.setTimestamp(index++, getTimeCreated());			

			// A null expiration time is stored as SQL NULL of type TIMESTAMP.
			if (getTimeExpire() != null)
				pstmt.setTimestamp(index++, getTimeExpire());	
			else 
				pstmt.setNull(index++, java.sql.Types.TIMESTAMP);						
								
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException e) {
			Vector inserts = new Vector();
			inserts.addElement("Create");
			inserts.addElement(KeyTable);
			inserts.addElement(e.toString());
			ErrorLog.log("PMFramework", "0470",inserts);
			throw new ETillAbortOperation((short)14,(short)0);
		}
		if( Trace.isAnyoneTracing() )
         Trace.traceFunctionExit("MPF", "KeyAdmin.createRecord");
	}


  /** Removes the key from the archive table KeyTable.
   *  @param conn the database connection to use.
   *  @throws ETillAbortOperation if the row cannot be deleted.
   */
	@Override
	public void deleteRecord(Connection conn)
      throws ETillAbortOperation
 	{
     	if( Trace.isAnyoneTracing() )
        	Trace.traceFunctionEntry("MPF","KeyAdmin.deleteRecord");
		
		try {			
			PreparedStatement  pstmt = conn.prepareStatement(sqlDelete);			
			pstmt.clearParameters();
			int index = 1;
			pstmt.setString(index++, componentName);
			pstmt.setString(index++, keyType);			
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException e) {
			Vector inserts = new Vector();
			inserts.addElement("Delete");
			inserts.addElement(KeyTable);
			inserts.addElement(e.toString());
			ErrorLog.log("PMFramework", "0470",inserts);
			throw new ETillAbortOperation((short)14,(short)0);
		}
		if( Trace.isAnyoneTracing() )
        	Trace.traceFunctionExit("MPF", "KeyAdmin.deleteRecord");
	}

  /** Updates the database row with the new keyAdmin object values.
   *	@param conn the database connection to use.
   *  @throws ETillAbortOperation if the row cannot be updated.
   */
	@Override
	public void updateRecord(Connection conn)
      throws ETillAbortOperation
 	{
     	if ( Trace.isAnyoneTracing( ) )
        	Trace.traceFunctionEntry("MPF", "KeyAdmin.updateRecord");
			
		try {			
			PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);			
			pstmt.clearParameters();

			int index = 1;			
			pstmt.setBytes(index++, getKeyPair());
			pstmt.setBytes(index++, getFirstKeyHash());
			pstmt.setBytes(index++, getSecondKeyHash());							
			pstmt.setTimestamp(index++, getTimeCreated());

			if (getTimeExpire() != null)
				pstmt.setTimestamp(index++, getTimeExpire());	
			else pstmt.setNull(index++, java.sql.Types.TIMESTAMP);
									
			// The WHERE values come last, matching the placeholder order in sqlUpdate: five SET
			// values, then component name and key type.
			pstmt.setString(index++, getComponentName());
			pstmt.setString(index++, getKeyType());

			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException e) {
			Vector inserts = new Vector();
			inserts.addElement("Update");
			inserts.addElement(KeyTable);
			inserts.addElement(e.toString());
			ErrorLog.log("PMFramework", "0470",inserts);
			throw new ETillAbortOperation((short)14,(short)0);
		}
      if(Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit("MPF", "KeyAdmin.updateRecord");
	}

  /** Retrieve the KeyAdmin objects from the ETKEY database table.
   *  @throws ETillAbortOperation on an unexpected database error.
   *
  */ 	 
	public static void retrieveAllRecords() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","KeyAdmin.retrieveAllRecords");

		ETillArchive database = new ETillArchive();
		try {
			// ensure hashtable is empty
			keyCollection.clear();

			// Open a query on the ETKEY database table
			ResultSet rs = database.beginQuery("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()+"." + KeyTable);

			//Read all the rows from the result set and create the KeyAdmin objects
			boolean tableRowExists = rs.next();
			while(tableRowExists) {
				String compName = rs.getString(COMPONENTNAME);
				// A later row with the same component name and key type replaces an earlier one in
				// the cache.
				KeyAdmin keyAdminInstance = new KeyAdmin(compName, rs);
				keyCollection.put(new AdminObjectKey(
							   keyAdminInstance.getComponentName(), keyAdminInstance.getKeyType()), 
							   keyAdminInstance);
				tableRowExists = rs.next();
			}

			if (keyCollection.size() == 0 )  {
				if ( Trace.isAnyoneTracing() )
					Trace.traceDebug("MPF", "No KeyAdmins were found in the ETKEYdatabase table.");
			}

		} catch (SQLException e) { // end try
			ErrorLog.logError("PMFramework", "0413",e, KeyTable, e.toString());
			throw new ETillAbortOperation((short)14,(short)512);
		}finally {
				try {
					database.endQuery();
				}
				catch (Exception e) {
					ErrorLog.logError("PMFramework", "0413",e, KeyTable, e.toString());
					throw new ETillAbortOperation((short)14,(short)512);
				}
		}
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","KeyAdmin.retrieveAllRecords");
	}
	

  /** Retrieves a KeyAdmin object from the ETKEY database table.
   *  @param comName the component name.
   *  @param kType the key type.
	*  @return The KeyAdmin object if found, otherwise null
   *  @throws ETillAbortOperation.
   *
  */ 	 
	public static KeyAdmin retrieveRecord(String comName, String kType) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","KeyAdmin.retrieveRecords");

		KeyAdmin keyAdminInstance = null;
		ETillArchive database = new ETillArchive();
		try {
			// Open a query on the ETKEY database table
			ResultSet rs = database.beginQuery("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()+"." + KeyTable + " where "
												+ COMPONENTNAME + "='" + escapeSql(comName) + "' AND " + KEYTYPE + "='" + escapeSql(kType) + "'");

			// Create the KeyAdmin object from the first row, if any
			boolean tableRowExists = rs.next();
			// Only the first matching row is used; any further rows are ignored.
			if(tableRowExists) {
				keyAdminInstance = new KeyAdmin(rs);
			}

		} catch (SQLException e) { // end try
			ErrorLog.logError("PMFramework", "0413",e, 
								   KeyTable, e.toString());
			throw new ETillAbortOperation((short)14,(short)0);
		}finally {
			try {
				database.endQuery();
				}
				catch (Exception e) {
					ErrorLog.logError("PMFramework", "0413",e, KeyTable, e.toString());
					throw new ETillAbortOperation((short)14,(short)0);
				}
		}
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","KeyAdmin.retrieveConfigRecords");
		
		return keyAdminInstance;
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSql(String value)
	{
		// A null value stays null and is concatenated as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * This only queues updates on the thread's commit point; the actual re-encryption happens in
	 * getKeyPair when that commit point commits.
	 */
	public static void reEncryptAllRecords()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","KeyAdmin.reEncryptAllRecords");
		
		KeyAdmin keyAdminInstance = null;
		Enumeration keyAdminInstances = keyCollection.elements();
		while( keyAdminInstances.hasMoreElements() ) {
			 keyAdminInstance = (KeyAdmin)keyAdminInstances.nextElement();
			 PaymentServerThread.getCommitPoint().addToUpdateList(keyAdminInstance);			 
		}

		if(Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit("MPF","KeyAdmin.reEncryptAllRecords");
	}

 	/* Methods to get and set the public properties of the object */

	/**
	 * set the component name attribute
	 * @param value The component name
	 */
	public void setComponentName(String value) { componentName = value;	}

	/**
	 * set the key pair type attribute
	 * @param value The key pair type
	 */
	public void setKeyType(String value) { keyType = value;	}
		
	/**
	 * set the first key attribute
	 * @param value The first key
	 */
	public void setFirstKey(int[] value) { firstKey = value; }

	/**
	 * set the second key attribute
	 * @param value The second key
	 */
	public void setSecondKey(int[] value) { secondKey = value; }
							
	/**
	 * set the first key hash attribute
	 * @param value The first key hash
	 */
	public void setFirstKeyHash(byte[] value) { firstKeyHash = value; }

	/**
	 * set the second key hash attribute
	 * @param value The second key hash
	 */
	public void setSecondKeyHash(byte[] value) { secondKeyHash = value; }

	/**
	 * set the Time-created attribute
	 * @param value The key creation time
	 */
	public void setTimeCreated(Timestamp value) { timeCreated = value; }

	/**
	 * set the Time-Expire attribute
	 * @param value The key expiring time
	 */
	public void setTimeExpire(Timestamp value) { timeExpire = value; }

	/**
	 * set the boolean to indicate whether the key exist in the database
	 * @param value The key existence
	 */
	public void setKeyExist(boolean value) { keyExist = value; }	

	/**
	 * set the current cryptography setting in the framework
	 * @param value The cryptography level
	 */
	public void setFrameworkCryptoLevel(String value) { frameworkCryptoLevel = value; }	
	
	/**
	 * get the component name attribute
	 * @return The component name
	 */
	public String getComponentName() { return componentName; }

	/**
	 * get the key pair type attribute
	 * @return The  key pair type
	 */
	public String getKeyType() { return keyType; }

	/**
	 * get the first key  attribute
	 * @return The  first key
	 */
	public int [] getFirstKey() { return firstKey; }

	/**
	 * get the second key  attribute
	 * @return The second key
	 */
	public int [] getSecondKey() { return secondKey; }

	/**
	 * get the first key hash attribute
	 * @return The first key hash
	 */
	public byte [] getFirstKeyHash() { return firstKeyHash; }

	/**
	 * get the second key hash attribute
	 * @return The second key hash
	 */
	public byte [] getSecondKeyHash() { return secondKeyHash; }

	/**
	 * get the time created attribute
	 * @return The time created
	 */
	public Timestamp getTimeCreated() { return timeCreated; }

	/**
	 * get the time expiring  attribute
	 * @return The time expiring
	 */
	public Timestamp getTimeExpire() { return timeExpire; }

	/**
	 * get the boolean value indicating if the key exist
	 * @return The yes/no value for key existence
	 */
	public boolean getKeyExist() { return keyExist; }

	/**
	 * get the current cryptography setting
	 * @return The cryptography level
	 */
	public String getFrameworkCryptoLevel() { return frameworkCryptoLevel; }


	/**
     * To set the key value pair to the instance of KeyAdmin
     */
	public void setKeyPair(byte [] value) 
		throws ETillAbortOperation
	{
	    if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","KeyAdmin.setKeyPair");
			
		keyPair = value;
		
		// split the pair into the first/second part in db key format
		int keyLength = ENCRYPTIONKEYBYTES;
		byte [] firstKeyDbFormat = new byte[keyLength];
		byte [] secondKeyDbFormat = new byte[keyLength];
		
		System.arraycopy(keyPair, 0, firstKeyDbFormat, 0, keyLength );
		System.arraycopy(keyPair, keyLength, secondKeyDbFormat, 0, keyLength );
		
		// convert the first/second part for internal use
		firstKey = PSUtil.fromDbFormat(firstKeyDbFormat);
		secondKey = PSUtil.fromDbFormat(secondKeyDbFormat);
		
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","KeyAdmin.setKeyPair");
	}


	/**
     * To get the key value pair from the instance
     */
	public byte [] getKeyPair()
		throws ETillAbortOperation
	{	
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","KeyAdmin.getKeyPair");
	
		// This length must match ENCRYPTIONKEYBYTES (1056), because setKeyPair splits the same
		// layout. The result is 2 * 1056 = 2112 bytes, with firstKey in the lower half and
		// secondKey in the upper half. It is always rebuilt from the int keys, so changes made
		// through setFirstKey or setSecondKey are what gets archived.
		int keyLength = 1056;
		// The cached keyPair field is overwritten on every call, so after this it matches firstKey
		// and secondKey rather than whatever bytes setKeyPair last received.
		keyPair = new byte[keyLength * 2];
				
		// convert the first/second part into db key format
		System.arraycopy(PSUtil.toDbFormat(firstKey), 0, keyPair, 0, keyLength);
		System.arraycopy(PSUtil.toDbFormat(secondKey), 0, keyPair, keyLength, keyLength);	
		
		if(Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","KeyAdmin.getKeyPair");
		return keyPair;
	}


	/**
	 * Gets a timestamp
	 * @param date The long number representing the date
	 *
	 */
	static Timestamp getTimestamp( long date )
    {
    	return new Timestamp(date);
    }


	/**
	 * Outputs the attributes of the key, giving only the sizes of the keys and hashes.
	 */
	@Override
	public String toString()
	{
		String SEPARATOR = System.getProperty("line.separator");
		StringBuffer ps = new StringBuffer();
		ps.append("ComponentName" + "=" + componentName + SEPARATOR);
		ps.append("KeyType" +  "=" + keyType + SEPARATOR);
		// Only sizes are printed, never key or hash contents. A null key, hash or creation time
		// makes this throw a NullPointerException.
		ps.append("FIRSTKEY SIZE" + "=" + firstKey.length + SEPARATOR);
		ps.append("SECONDKEY SIZE" +  "=" + secondKey.length + SEPARATOR);
		ps.append("FIRSTKEYHASH SIZE" + "=" + firstKeyHash.length + SEPARATOR);
		ps.append("SECONDKEYHASH SIZE" +  "=" + secondKeyHash.length + SEPARATOR);
		ps.append("TimeCreated" + "=" + timeCreated.toString() + SEPARATOR);

		if ( timeExpire != null)
			ps.append("ExpirationTime" + "=" + timeExpire.toString() + SEPARATOR);
		else 
			ps.append("ExpirationTime" + "=" + (Object)null + SEPARATOR);

		ps.append("KEYEXIST" +  "=" + keyExist+ SEPARATOR);	
	
		return( ps.toString() );
	}

} // end class
