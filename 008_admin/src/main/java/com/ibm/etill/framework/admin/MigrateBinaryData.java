/*
 * Migrates the binary data rows in table ETBINARYDATA from unencrypted to encrypted form, run as a
 * command-line tool. main reads connection and password arguments, builds a JDBC driver name and
 * URL for DB2 or Oracle, asks the user to confirm twice, then opens one connection with
 * auto-commit off. FrameworkKey then loads or creates the key pair in ETKEY. encryptAllRecords
 * walks every unique key that still has ENCRYPTFLAG 0, and BinaryData reassembles, encrypts and
 * rewrites each key's segments. All inner classes share the outer conn field, and each database
 * step commits its own work explicitly.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MigrateBinaryData
{
    public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 2000,2001,2003";
    /**
     * Holds the distinct unique keys found by encryptAllRecords; main reads its size afterwards to
     * choose the summary message.
     */
    private Vector uniqueKeyCollection=new Vector();
    /**
     * Single connection shared by FrameworkKey and BinaryData; it must be opened by
     * initializeDBConnection before either inner class touches the database.
     */
    private Connection conn=null;
    /**
     * Set by createFrameworkKey; encryptAllRecords and getKeyExistFlag dereference it, so it must
     * be created first.
     */
    private FrameworkKey frameworkKey=null;
    private final static String DBTYPE_DB2="DB2";
    private final static String DBTYPE_ORA="ORA";
    /**
     * The prompt loops in main read one byte at a time, so these line-ending bytes left after a
     * key press are skipped without printing the prompt again.
     */
    private final static int ASCII_CR=13; // asciicode of CR which is Enter.
    private final static int ASCII_LF=10; // asciicode of LF.
    /**
     * Only the initial capacity of the segment table in BinaryData; a Hashtable grows past it when
     * a key has more segments.
     */
    private final static int HASHTABLE_LENGTH=20;
    /**
     * Divisor that turns the elapsed milliseconds into whole seconds for the timing message.
     */
    private final static long THOUSAND=1000;

    /**
     * Maximum bytes written to one DATAUNIT row when encrypted data is split back into segments.
     */
    private final static int BINARYDATAFIELDLENGTH=8000; //8k

    /**
     * Loads the framework key pair from ETKEY, or generates and stores one if the row is absent,
     * and holds the two key halves used by encrypt and decrypt.
     */
    private class FrameworkKey
    {
        private final static String COPYRIGHT = "(c) Copyright International Business Machines Corporation 2000,2001,2003";

        private final String TB_ETKEY = "ETKEY";
        private final String COL_COMPONENTNAME = "COMPONENTNAME";
        private final String COL_KEYTYPE = "KEYTYPE";
        private final String COL_KEYPAIR = "KEYPAIR";
        private final String COL_FIRSTKEYHASH = "FIRSTKEYHASH";
        private final String COL_SECONDKEYHASH = "SECONDKEYHASH";
        private final String COL_TIMECREATED   = "TIMECREATED";
        private final String COL_EXPIRATIONTIME = "EXPIRATIONTIME";

        /**
         * Together with KEYTYPE, selects the single ETKEY row this tool reads or creates.
         */
        private final String KEYNAME = "FrameWork";
        private final String KEYTYPE = "3DES";

        private final String sqlCreateKey = "INSERT INTO " + TB_ETKEY + " ( " +
                                            COL_COMPONENTNAME + "," +
                                            COL_KEYTYPE + "," +
                                            COL_KEYPAIR + "," +
                                            COL_FIRSTKEYHASH + "," +
                                            COL_SECONDKEYHASH + "," +
                                            COL_TIMECREATED + "," +
                                            COL_EXPIRATIONTIME + " ) " +
                                            "VALUES (?,?,?,?,?,?,?)";

        /**
         * The key name and type are fixed constants concatenated into the text, so this query
         * takes no parameters.
         */
        private final String sqlRetriveFrameworkKey = "SELECT * FROM " + TB_ETKEY + " WHERE " +
                                                      COL_COMPONENTNAME + "='" + KEYNAME + "' and " +
                                                      COL_KEYTYPE + "='" + KEYTYPE + "'";

        /**
         * The stored KEYPAIR must hold at least 2 * 1056 = 2112 bytes, since the constructor
         * copies two blocks of this length out of it.
         */
        private final int ENCRYPTIONKEYBYTES = 1056 ; // length of each key in the stored key pair
        /**
         * Key halves in the converted form returned by PSUtil; firstKey feeds encrypt and
         * secondKey feeds decrypt.
         */
        private int[] firstKey=null;
        private int[] secondKey=null;
        /**
         * True only when the key was read from an existing ETKEY row; main uses it to report
         * whether a new key was created.
         */
        private boolean existInDB=false;

        /**
         * Leaves both keys null and existInDB false; only the password constructor below loads
         * keys.
         */
        FrameworkKey() {
        }

        /**
         * Either branch ends with firstKey and secondKey set. Missing row: generate a key, insert
         * it with all seven columns, and keep the generated halves. Existing row: split KEYPAIR in
         * two. The final commit closes the transaction in both cases.
         */
        FrameworkKey(String instancePassword) throws SQLException, ETillAbortOperation {
            int index;
            // Called with the instance password before any other PSUtil call in this constructor.
            PSUtil.initializeClass(instancePassword);
            //Looks up the framework key in the table.
            PreparedStatement pstmt = conn.prepareStatement(sqlRetriveFrameworkKey);
            ResultSet rs = pstmt.executeQuery();

            //If the key does not exists, then initiates a new key in the ETKEY table.
            if (!rs.next()) {
                rs.close(); //releasing...
                pstmt.close(); //releasing...
                // The generated key object supplies every column value for the insert below and
                // the in-memory key halves.
                KeyAdmin keyAdminInstance = PSUtil.generateKeyAdmin(KEYNAME, KEYTYPE);

                //Stores this key into your database
                pstmt = conn.prepareStatement(sqlCreateKey);
                pstmt.clearParameters();
                index = 1;
                pstmt.setString(index++,keyAdminInstance.getComponentName());
                pstmt.setString(index++,keyAdminInstance.getKeyType());
                pstmt.setBytes(index++,keyAdminInstance.getKeyPair());
                pstmt.setBytes(index++,keyAdminInstance.getFirstKeyHash());
                pstmt.setBytes(index++,keyAdminInstance.getSecondKeyHash());
                pstmt.setTimestamp(index++,keyAdminInstance.getTimeCreated());
                // A missing expiry time is stored as SQL NULL, so the seventh parameter is always
                // bound.
                if (keyAdminInstance.getTimeExpire()!=null)
                    pstmt.setTimestamp(index++,keyAdminInstance.getTimeExpire());
                else
                    pstmt.setNull(index++,java.sql.Types.TIMESTAMP);
                pstmt.executeUpdate();
                pstmt.close(); // releasing...

                // The new key is used straight from the generated object rather than being read
                // back from ETKEY.
                firstKey=keyAdminInstance.getFirstKey();
                secondKey=keyAdminInstance.getSecondKey();
            } else { //If the key exists, then get the first and second.
                int keyLength = ENCRYPTIONKEYBYTES;
                byte[] firstKeyDbFormat = new byte[keyLength];
                byte[] secondKeyDbFormat = new byte[keyLength];

                // Layout is first key then second key, each ENCRYPTIONKEYBYTES long.
                byte[] keyPair = rs.getBytes(COL_KEYPAIR);

                // With 1056-byte keys, bytes 0 to 1055 become the first key and bytes 1056 to 2111
                // the second; any bytes past 2111 are ignored.
                System.arraycopy(keyPair,0,firstKeyDbFormat,0,keyLength);
                System.arraycopy(keyPair,keyLength,secondKeyDbFormat,0,keyLength);

                firstKey = PSUtil.fromDbFormat(firstKeyDbFormat);
                secondKey = PSUtil.fromDbFormat(secondKeyDbFormat);

                existInDB=true;
                rs.close(); //releasing...
                pstmt.close(); //releasing
            }
            conn.commit(); //releasing...
        }

        /**
         * Returns the result of PSCassetteUtil.method30 applied to the value with the first key
         * half; encryptAllRecords stores this result in place of the plain data.
         */
        private byte[] encrypt(byte[] value) throws ETillAbortOperation {
            return PSCassetteUtil.method30(value,firstKey);
        }

        /**
         * Passes the value, the second key half and true to PSCassetteUtil.method31 and returns
         * its result.
         */
        private byte[] decrypt(byte[] value) throws ETillAbortOperation {
            return PSCassetteUtil.method31(value,secondKey,true);
        }

        private boolean existInDB() {
            return existInDB;
        }

    }

    /**
     * Represents all rows of one unique key: the constructor joins the unencrypted segments into
     * one array, and updateBinaryDataInDB replaces them with re-split rows flagged as encrypted.
     */
    private class BinaryData {
        private final static String COPYRIGHT = "(c) Copyright International Business Machines Corporation 2000,2001,2003";
        private final String TB_BINARYDATA = "ETBINARYDATA";
        private final String COL_UNIQUEKEY = "UNIQUEKEY";
        private final String COL_INDEX = "SEQUENCENUMBER";
        private final String COL_DATAUNIT = "DATAUNIT";
        private final String COL_PAYMENTTYPE = "PAYMENTTYPE";
        private final String COL_ENCRYPTFLAG = "ENCRYPTFLAG";

        /**
         * Only keys that still have unencrypted rows are listed, so keys already migrated are not
         * processed again.
         */
        private final String sqlRetrieveUniqueKeys = "SELECT DISTINCT " + COL_UNIQUEKEY + " FROM " + TB_BINARYDATA + " WHERE " + COL_ENCRYPTFLAG + " = 0";
        /**
         * Rows come back in no guaranteed order; the constructor reorders them by SEQUENCENUMBER.
         */
        private final String sqlRetriveBinaryData = "SELECT * FROM " + TB_BINARYDATA + " WHERE " + COL_UNIQUEKEY + " = ? AND " + COL_ENCRYPTFLAG + " = 0";
        /**
         * ENCRYPTFLAG is the literal 1, so the inserted rows are excluded by the flag-0 select and
         * delete statements.
         */
        private final String sqlCreateBinaryData = "INSERT INTO " + TB_BINARYDATA + " ( " +
                                                   COL_UNIQUEKEY + "," +
                                                   COL_INDEX + "," +
                                                   COL_DATAUNIT + "," +
                                                   COL_ENCRYPTFLAG + "," +
                                                   COL_PAYMENTTYPE + " ) " +
                                                   "VALUES (?, ?, ?, 1, ?)";
        /**
         * Removes only unencrypted rows, so rows already written with flag 1 survive.
         */
        private final String sqlDeleteBinaryData = "DELETE FROM " + TB_BINARYDATA + " WHERE " + COL_UNIQUEKEY + " = ? AND " + COL_ENCRYPTFLAG + " = 0";

        /**
         * Null after construction means the key had no bytes to migrate, and updateBinaryDataInDB
         * then does nothing.
         */
        private String uniqueKey = null;
        private byte[] binaryData = null;
        private String paymentType = null;

        BinaryData() {
        }

        /**
         * Reads every flag-0 row for the key, stores each DATAUNIT by its sequence number, then
         * joins them in order 0..max into one array whose size is the sum of all segment lengths.
         */
        BinaryData(String key) throws SQLException {
            uniqueKey = key;
            byte[] dataUnit = null;
            PreparedStatement pstmt = conn.prepareStatement(sqlRetriveBinaryData);
            pstmt.clearParameters();
            pstmt.setString(1,uniqueKey);
            ResultSet rs = pstmt.executeQuery();
            Hashtable segments = new Hashtable(HASHTABLE_LENGTH);
            int sequenceNumber;
            // Starts at -1 so that, with no rows, the join loop never runs.
            int maxSequenceNumber = -1;
            int totalLength = 0;
            while (rs.next()) {
                sequenceNumber = rs.getInt(COL_INDEX);
                byte[] newSegment = rs.getBytes(COL_DATAUNIT);
                segments.put(new Integer(sequenceNumber), newSegment); // Putting binarydata to the hashtable.
                maxSequenceNumber = Math.max(maxSequenceNumber,sequenceNumber);
                totalLength += newSegment.length;
                // The payment type comes from the first row read and is reused for every rewritten
                // segment.
                if (paymentType == null)
                    paymentType = rs.getString(COL_PAYMENTTYPE);
            }
            // A total of zero covers both no rows and rows whose DATAUNIT values are all empty;
            // either way the key is skipped.
            if (totalLength != 0) {
                dataUnit = new byte[totalLength];
                int copiedBytes = 0;
                // Example: sequence numbers 2, 0, 1 with lengths 500, 8000 and 8000 give a
                // 16500-byte array, holding segment 0 at offset 0, segment 1 at 8000 and segment 2
                // at 16000.
                for (int i = 0; i <= maxSequenceNumber; i++) {
                    byte[] newSegment = (byte[]) segments.get(new Integer(i));
                    // A gap in the sequence, such as rows 0 and 2 without 1, aborts the load for
                    // the whole run.
                    if (newSegment == null)
                        throw new ETillFrameworkException();
                    System.arraycopy(newSegment,0,dataUnit,copiedBytes,newSegment.length); // Making dataUnit
                    copiedBytes = copiedBytes + newSegment.length;
                }
            } else {
                uniqueKey = null; // Indicate that this key has no data to migrate.
            }
            // Stays null when there was no data, which encryptAllRecords checks before encrypting.
            binaryData = dataUnit;
            rs.close();
            pstmt.close();
            // Ends the read transaction on the shared connection.
            conn.commit();
        }

        private byte[] getBinaryData() {
            return binaryData;
        }

        private void setBinaryData(byte[] data) {
            binaryData = data;
        }

        /**
         * Deletes the key's flag-0 rows and, when any were deleted, inserts binaryData again as
         * BINARYDATAFIELDLENGTH-byte segments numbered from 0 with flag 1. Delete and inserts are
         * committed together at the end.
         */
        private void updateBinaryDataInDB(String dbType) throws SQLException {
            if (uniqueKey != null) {
                int index;
                PreparedStatement pstmt = conn.prepareStatement(sqlDeleteBinaryData);
                pstmt.clearParameters();
                pstmt.setString(1,uniqueKey); // Delete original BinaryData related to this key.
                int records = pstmt.executeUpdate();
                pstmt.close();
                // If no flag-0 rows were deleted, nothing is inserted, so the key is not written
                // twice.
                if (records > 0) {
                    pstmt = conn.prepareStatement(sqlCreateBinaryData);
                    // Ceiling of length / 8000: 16500 bytes give 3 partitions of 8000, 8000 and
                    // 500 bytes; an empty array gives 0 partitions and no inserts.
                    int partitions = (int) Math.ceil((binaryData.length) / (BINARYDATAFIELDLENGTH*1.00));
                    for (int j = 0; j < partitions; j++) {
                        int segmentLength=0;
                        if (j<partitions-1)
                            segmentLength=BINARYDATAFIELDLENGTH;
                        else
                            segmentLength=binaryData.length-j*BINARYDATAFIELDLENGTH;
                        index=1;
                        pstmt.clearParameters();
                        pstmt.setString( index++ , uniqueKey );
                        pstmt.setInt   ( index++ , j );
                        // For Oracle the segment is bound as a stream over a slice of binaryData;
                        // for DB2 the slice is copied into its own array and bound as bytes.
                        if (dbType.equals(DBTYPE_ORA))
                            pstmt.setBinaryStream( index++ ,
                                            new ByteArrayInputStream(binaryData,j*BINARYDATAFIELDLENGTH,segmentLength) ,
                                            segmentLength);
                        else {
                            byte[] segment = new byte[segmentLength];
                            System.arraycopy(binaryData,j*BINARYDATAFIELDLENGTH,segment,0,segmentLength);
                            pstmt.setBytes ( index++ , segment );
                        }
                        // The payment type is the last parameter, so the null branch needs no
                        // index increment.
                        if(paymentType!=null)
                            pstmt.setString( index++, paymentType);
                        else
                            pstmt.setNull( index, java.sql.Types.VARCHAR);
                        pstmt.executeUpdate();
                    } // End j
                    pstmt.close();
                } // End if records
                // Runs after both the delete and the inserts, so they commit as one transaction on
                // the non-auto-commit connection.
                conn.commit();
            } // End if uniquekey
        }

        /**
         * Returns each distinct unique key that has unencrypted rows, committing after the read;
         * an empty table gives an empty Vector.
         */
        private Vector retrieveAllUniqueKeys() throws SQLException {
            Vector keys=new Vector();
            String key=null;
            PreparedStatement pstmt = conn.prepareStatement(sqlRetrieveUniqueKeys);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                key=rs.getString(COL_UNIQUEKEY);
                keys.addElement(key);
            }
            rs.close();
            pstmt.close();
            conn.commit();

            return keys;
        }

        /**
         * Deletes the current key's unencrypted rows without writing replacements, then commits.
         */
        private void deleteBinaryDataInDB() throws SQLException {
            PreparedStatement pstmt = conn.prepareStatement(sqlDeleteBinaryData);
            pstmt.clearParameters();
            pstmt.setString(1,uniqueKey); // Delete original BinaryData related to this key.
            pstmt.executeUpdate();
            pstmt.close();
            conn.commit();
        }
    }

    /**
     * Loads the driver class by name so it can register with DriverManager, then opens the shared
     * connection.
     */
    private void initializeDBConnection(String jdbcDriver, String jdbcURL, String dbUser, String dbPassword) throws Exception {
        try {
            Class.forName(jdbcDriver).newInstance();
            conn = DriverManager.getConnection(jdbcURL, dbUser, dbPassword);
            // Auto-commit is off so each step ends only at its explicit commit, and
            // encryptAllRecords can roll back uncommitted work after an SQL error.
            conn.setAutoCommit(false);
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Number of keys found by the last encryptAllRecords run, or 0 before it runs.
     */
    private int sizeOfUniqueKeyCollection() {
        return  uniqueKeyCollection.size();
    }

    /**
     * Closes the shared connection if one was opened and passes on any failure.
     */
    private void closeDBConnection() throws Exception {
        if (conn!=null)
            try {
                conn.close(); //releasing...
            } catch ( Exception e ) {
                throw e;
            }

    }

    /**
     * Builds the shared FrameworkKey, printing a note before rethrowing a key-creation failure;
     * SQL errors pass through unchanged.
     */
    private void createFrameworkKey(String instancePassword) throws SQLException, ETillAbortOperation {
        try {
            frameworkKey = new FrameworkKey(instancePassword);
        } catch ( SQLException e ) {
            throw e;
        } catch ( ETillAbortOperation ee ) {
            System.out.println("***Error:  occur in encryption-decryption key creation");
            throw ee;
        }
    }

    /**
     * Valid only after createFrameworkKey has set frameworkKey.
     */
    private boolean getKeyExistFlag() {
        return frameworkKey.existInDB();
    }

    /**
     * Parses the arguments, prints them back and asks for two confirmations. Then it runs in
     * order: connect, load or create the key, encrypt all records, print a summary, close. Any
     * exception is printed rather than rethrown.
     */
    public static void main (String[] args) {
        try {
            // At least six arguments are required; the two Oracle-only arguments are checked
            // later.
            if ( args.length==0 || args.length<6 ) {
              System.out.println("Usage: java "+MigrateBinaryData.class.getName()+
                                 " databaseName databaseUser databasePassword instancePassword databaseType");
              System.out.println("databaseName:           The name of the database for IBM Payment Server");
              System.out.println("databaseOwner:          The owner of the database");
              System.out.println("databaseUser:           The user id of the database");
              System.out.println("databasePassword:       The password of the database user");
              System.out.println("instancePassword:       The password of the Payments instance");
              System.out.println("databaseType:           If you use DB2, specify \"" + DBTYPE_DB2 + "\" for this parameter");
              System.out.println("\t\t\t            If you use Oracle, specify \"" + DBTYPE_ORA + "\" for this parameter");
              System.out.println("hostName:<optional>     Specify the host name of the database, only for Oracle");
              System.out.println("port:<optional>         Specify the JDBC listening port, only for Oracle. The default is 1521");
              System.exit(0);
            }
            String dbName = args[0];  // The name of the database for IBM Payment Server
            String dbOwner = args[1]; // The owner of the database
            String dbUserID=args[2]; //dbUser
            String dbPassword=args[3]; // The password of the database user
            String instancePwd = args[4]; // The password of the Payments instance
            String dbType=args[5]; // "DB2" "db2" "ora" "ORA"
            String hostName=null;
            String port=null;

            String jdbcDriver =null;
            String jdbcURL=null;

            // The database type is compared in upper case, so "db2" and "ora" are accepted too.
            String upperDBType=dbType.toUpperCase();

            if (!(upperDBType.equals(DBTYPE_DB2) || upperDBType.equals(DBTYPE_ORA))) {
                System.out.println("***Error:    Pls specify valid databaseType parameter, \"" +  DBTYPE_DB2 + "\" for DB2 and \"" +
                                   DBTYPE_ORA + "\" for Oracle." );
                System.exit(1);
            }
            // Oracle needs the host and port as the seventh and eighth arguments to build its URL.
            if (upperDBType.equals(DBTYPE_ORA))
                if (!(args.length>=8)) {
                    System.out.println("***Error:    Pls specify valid \"hostName\" and \"port\" parameters for Oracle");
                    System.exit(1);
                } else {
                    hostName=args[6];
                    port=args[7];
                }

            if (upperDBType.equals(DBTYPE_DB2))
                if (System.getProperty("os.name").equalsIgnoreCase("OS/400")) {  // is running on an AS/400
                    jdbcDriver = "com.ibm.db2.jdbc.app.DB2Driver";
                    jdbcURL = new StringBuffer().append("jdbc:db2://").append(dbName).append("/").append(dbOwner).toString();
                }
                else {  // other than OS400
                    jdbcDriver = "COM.ibm.db2.jdbc.app.DB2Driver";
                    jdbcURL = new StringBuffer().append("jdbc:db2:").append(dbName).toString();

                }
            else {
                jdbcDriver = "oracle.jdbc.driver.OracleDriver";
                // For example host h, port 1521 and database PAYDB give
                // jdbc:oracle:thin:@h:1521:PAYDB.
                jdbcURL =new StringBuffer().append("jdbc:oracle:thin:@").
                         append(hostName).append(":").
                         append(port).append(":").
                         append(dbName).toString();
         	}

            System.out.println();
            System.out.println("***The following are the values from your input, please check if it is correct...");
            System.out.println(new StringBuffer().append("jdbcDriver=").append(jdbcDriver).toString());
            System.out.println(new StringBuffer().append("jdbcURL=").append(jdbcURL).toString());
            System.out.println(new StringBuffer().append("dbOwner=").append(dbOwner).toString());
            System.out.println(new StringBuffer().append("dbUser=").append(dbUserID).toString());
            System.out.println(new StringBuffer().append("dbPassword=").append(dbPassword).toString());
            System.out.println(new StringBuffer().append("instancePassword=").append(instancePwd).toString());
            System.out.print("Are they correct: <Y/N>?");
            // Reads one byte from standard input, so a line such as "x" then Enter produces 'x',
            // CR and LF in turn.
            int correct=System.in.read(); //return the ASCIIcode of the key you stroked.
            while (!(correct == 89 || correct == 78 || correct == 121 || correct == 110 )) { // consuming the invaildate input.
                                  //89:Y 78:N 121:y 110:n end the loop; any other key asks again.
                if (!(correct==ASCII_CR || correct==ASCII_LF)) {
                    System.out.print("Are they correct: <Y/N>?");
                }
                correct=System.in.read();
            }
            // N or n ends the program before any connection is opened.
            if (correct==78 || correct==110){
                System.out.println("***Summary:     Exit with nothing done. Please re-issue the command to input the correct parameters.");
                return;
            }

            System.out.println("***Preparing migrate......");
            System.out.println("***Note:     This program will change your binary data in table: ETBINARYDATA!");
            System.out.println(new StringBuffer().append("***Ensure:   You have already backuped the database: ").append(args[0]).toString());
            System.out.print("Make sure you still want to continue: <Y/N>?");
            int dbBak=System.in.read(); //return the ASCIIcode of the key you stroked.
            while (!(dbBak==89 || dbBak == 78 || dbBak == 121 || dbBak == 110)) { // 89:Y 78:N 121:y 110:n end the loop; any other key asks again.
                if (!(dbBak==ASCII_CR || dbBak==ASCII_LF)) {
                    System.out.print("Make sure you still want to continue: <Y/N>?");
                }
                dbBak = System.in.read();
            }
            // Declining here also exits before the database is touched.
            if ((dbBak==78 || dbBak==110)){
                System.out.println("***Summary:     You choose to do nothing about the binary data. Thanks for using.");
                return;
            }
            // The connection must be opened before createFrameworkKey, and the key must exist
            // before encryptAllRecords, since both use the shared fields.
            MigrateBinaryData migrate = new MigrateBinaryData();
            migrate.initializeDBConnection(jdbcDriver, jdbcURL, dbUserID, dbPassword);
            migrate.createFrameworkKey(instancePwd);
            if( ! migrate.getKeyExistFlag()) {
                System.out.println();
                System.out.println("***Note:      A key for encryption-decyption created. ");
            }
            migrate.encryptAllRecords(upperDBType);

            // The success message depends on how many keys were found, even if some of them turned
            // out to hold no data.
            if (migrate.sizeOfUniqueKeyCollection() > 0)
                System.out.println("***Summary:  Success! You have updated binary data. Thanks for using.");
            else
                System.out.println("***Summary:  There is no binary data to encrypt. Thanks for using.");
            migrate.closeDBConnection();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the unencrypted keys, then for each one loads its joined data, encrypts it with the
     * framework key and rewrites it. Each key commits separately, so an SQL error rolls back only
     * the current key's uncommitted work before being rethrown.
     */
    private void encryptAllRecords(String dbType) throws SQLException, ETillAbortOperation {
        String key = null;
        try {
            System.out.println("***Please waiting....It may take a long time.");
            BinaryData data = new BinaryData();
            long begin = System.currentTimeMillis();
            // Replaces the collection from any earlier run; main reads its size afterwards.
            uniqueKeyCollection = data.retrieveAllUniqueKeys();
            Enumeration keysEnumeration = uniqueKeyCollection.elements();
            int indexOfBinaryData = 0;
            while (keysEnumeration.hasMoreElements()) {
                key = (String) keysEnumeration.nextElement();
                data = new BinaryData(key);
                byte[] currentValue = data.getBinaryData();
                // Keys whose rows held no bytes come back as null and are left untouched.
                if( currentValue != null ){
                    currentValue = frameworkKey.encrypt(currentValue);
                    data.setBinaryData(currentValue);
                    data.updateBinaryDataInDB(dbType);
                }
                indexOfBinaryData++;
            }
            long end = System.currentTimeMillis();
            // Integer division by 1000, so 2500 ms is reported as 2 seconds.
            System.out.println(new StringBuffer().append("The encryption time eclipsed:").append((end-begin)/THOUSAND).append(" Seconds.").toString());
        } catch ( SQLException sqle ) {
            try {
                // Undoes the current key's uncommitted delete or inserts; a failure to roll back
                // is printed and the original SQL error is still thrown.
                conn.rollback();
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
            throw sqle;
        } catch (ETillAbortOperation eao) {
            throw eao;
        }
    }
}
