/*
 * Re-encrypts every encrypted record in ETBINARYDATA, turning bytes sealed with one key into the
 * same bytes sealed with another. execute fetches the distinct keys of rows flagged encrypted. For
 * each key, a BinaryData joins the stored segments in sequence order; the joined bytes are
 * decrypted and re-encrypted, then updateBinaryData deletes the old rows and inserts new 8000-byte
 * segments. All SQL runs on the static db_connection opened by execute, and each read and update
 * commits, so keys already handled stay committed if a later key fails.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.Trace;

public class EncryptedBinaryDataMigrator { 
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2008";
	/**
	 * Static and read directly by BinaryData, so execute must set it before any BinaryData method
	 * runs.
	 */
	private static java.sql.Connection db_connection = null;
	
	private static final int HASHTABLE_LENGTH = 20;		// initial capacity of the segment table

	private static final int BINARYDATAFIELDLENGTH = 8000; // size of each stored data segment
	
	private int encryptionKey[];
	private int decryptionKey[];
    
public EncryptedBinaryDataMigrator(int[] decryptionKey, int[] encryptionKey) {
	this.encryptionKey = encryptionKey;
	this.decryptionKey = decryptionKey;
}
/**
 * Encrypts and decrypts the binary data.
 */
public void execute() throws com.ibm.etill.framework.payapi.ETillAbortOperation {
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionEntry("MPF", "EncryptedBinaryDataMigrator.execute()");
	}
	com.ibm.etill.framework.archive.ETillArchive database = new com.ibm.etill.framework.archive.ETillArchive();
	db_connection = database.beginTransaction();
	// This instance only runs retrieveAllUniqueKeys; each key then gets its own instance loaded
	// from the database.
	BinaryData binaryData = new BinaryData();
	java.util.Vector uniqueKeyCollection = null;
	try {
		uniqueKeyCollection = binaryData.retrieveAllUniqueKeys();
		java.util.Enumeration keysEnumeration = uniqueKeyCollection.elements();
		String key = null;
		int indexOfBinaryData = 0;
		while (keysEnumeration.hasMoreElements()) {
			key = (String)keysEnumeration.nextElement();
			binaryData = new BinaryData(key);
			byte[] currentValue = binaryData.getBinaryData();
			// A key with no stored bytes yields null and is left as it is.
			if (currentValue != null) {
				// The old key must be removed first so that plain bytes are what get sealed with
				// the new key and written back.
				currentValue = PSCassetteUtil.decryptBytes(currentValue, decryptionKey, true);
				currentValue = PSCassetteUtil.encryptBytes(currentValue, encryptionKey);
				binaryData.setBinaryData(currentValue);
				binaryData.updateBinaryData();
			}
			indexOfBinaryData++;
		}
	} catch(java.sql.SQLException sqle) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPF", "SQLException while migrating ETBinaryData.");
			Trace.traceDebug("MPF", sqle.getMessage());
		}
		// Earlier keys were already committed inside updateBinaryData, so this rollback can only
		// undo the current key's work; a failed rollback is traced and the abort is still thrown.
		try {
			db_connection.rollback();
		} catch(java.sql.SQLException rbe) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("MPF", rbe.getMessage());
			}
		}
		throw new com.ibm.etill.framework.payapi.ETillAbortOperation();
	} finally {
		database.commitAndCloseTransaction(db_connection);
	}
	if (Trace.isAnyoneTracing()) {
		Trace.traceFunctionExit("MPF", "EncryptedBinaryDataMigrator.execute()");
	}
}
/**
 * Private Class representing the ETBINARYDATA entity.
 */
private class BinaryData {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2008";
    private final String TBL_BINARYDATA = "ETBINARYDATA";
    // Database column names.
    private final String COL_UNIQUEKEY = "UNIQUEKEY";
    private final String COL_INDEX = "SEQUENCENUMBER";
    private final String COL_DATAUNIT = "DATAUNIT";
    private final String COL_PAYMENTTYPE = "PAYMENTTYPE";
    private final String COL_ENCRYPTFLAG = "ENCRYPTFLAG";
    /**
     * Every statement filters on or sets ENCRYPTFLAG = 1, so rows for the same key without that
     * flag are never read, deleted or rewritten.
     */
    private final String sqlRetrieveUniqueKeys = "SELECT DISTINCT " + COL_UNIQUEKEY + " FROM " + TBL_BINARYDATA + " WHERE " + COL_ENCRYPTFLAG + " = 1";
    private final String sqlRetriveBinaryData = "SELECT * FROM " + TBL_BINARYDATA + " WHERE " + COL_UNIQUEKEY + " = ? AND " + COL_ENCRYPTFLAG + " = 1";
    private final String sqlCreateBinaryData = "INSERT INTO " + TBL_BINARYDATA + " ( " + COL_UNIQUEKEY + "," + COL_INDEX + "," + COL_DATAUNIT + "," + COL_ENCRYPTFLAG + "," + COL_PAYMENTTYPE + " ) VALUES (?, ?, ?, 1, ?)";
    private final String sqlDeleteBinaryData = "DELETE FROM " + TBL_BINARYDATA + " WHERE " + COL_UNIQUEKEY + " = ? AND " + COL_ENCRYPTFLAG + " = 1";
    private String uniqueKey = null;
    private byte[] binaryData = null;  // raw binary data buffer
    private String paymentType = null;
    
    private BinaryData() {
        super();
    }
    
    private BinaryData(String key) throws java.sql.SQLException {
        super();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "BinaryData.BinaryData()");
        }
        uniqueKey = key;
        String sqlStatement = sqlRetriveBinaryData;
        java.sql.PreparedStatement pstmt = db_connection.prepareStatement(sqlStatement);
        pstmt.clearParameters();
        pstmt.setString(1, uniqueKey);
        java.sql.ResultSet rs = pstmt.executeQuery();
        // Rows arrive in no fixed order, so segments are keyed by sequence number and put in order
        // afterwards.
        java.util.Hashtable segments = new java.util.Hashtable(HASHTABLE_LENGTH);
        byte[] dataUnit = (byte[])null;
        int maxSequenceNumber = -1;
        int totalLength = 0;
        while (rs.next()) {
            int sequenceNumber = rs.getInt(COL_INDEX);
            byte[] newSegment = rs.getBytes(COL_DATAUNIT);
            segments.put(new Integer(sequenceNumber), newSegment);
            // Tells the rebuild loop how many segments to expect, for example sequence numbers 2,
            // 0, 1 give 2.
            maxSequenceNumber = Math.max(maxSequenceNumber, sequenceNumber);
            
            totalLength += newSegment.length;
            // Only the first row's PAYMENTTYPE is kept, and every new segment is written with it.
            if (paymentType == null) {
                paymentType = rs.getString(COL_PAYMENTTYPE);
            }
        }
        // With no rows or only empty segments, totalLength stays 0, so uniqueKey is cleared and
        // binaryData stays null; execute then skips the key and updateBinaryData does nothing.
        if (totalLength != 0) {
            dataUnit = new byte[totalLength];
            int copiedBytes = 0;
            // Segments are copied in order from 0 to maxSequenceNumber; a gap such as rows 0 and 2
            // without 1 finds null at i = 1 and throws.
            for (int i = 0; i <= maxSequenceNumber; i++) {
                byte[] newSegment = (byte[])segments.get(new Integer(i));
                if (newSegment == null) {
                    // If still here, then indexes must not be in series
                    throw new com.ibm.etill.framework.log.ETillFrameworkException();
                }
                System.arraycopy(newSegment, 0, dataUnit, copiedBytes, newSegment.length);
                copiedBytes += newSegment.length;
            }
        } else {
            uniqueKey = null; // indicate no data
        }
        binaryData = dataUnit;
        rs.close();
        pstmt.close();
        db_connection.commit();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "BinaryData.BinaryData()");
        }
    }
    
    private byte[] getBinaryData() {
        return binaryData;
    }
    
    private void setBinaryData(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    private void updateBinaryData() throws java.sql.SQLException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "BinaryData.updateBinaryData()");
        }
        if (uniqueKey != null) {
            java.sql.PreparedStatement pstmt = db_connection.prepareStatement(sqlDeleteBinaryData);
            pstmt.clearParameters();
            pstmt.setString(1, uniqueKey);
            int records = pstmt.executeUpdate();
            pstmt.close();
            // New segments are inserted only if the delete removed rows, so a key whose rows
            // disappeared after loading is not recreated.
            if (records > 0) {
                pstmt = db_connection.prepareStatement(sqlCreateBinaryData);
                // Ceiling division: 20000 bytes give ceil(2.5) = 3 partitions, the last one 20000
                // - 2*8000 = 4000 bytes long; 16000 bytes give two full segments.
                int partitions = (int)Math.ceil((double)binaryData.length / (double)BINARYDATAFIELDLENGTH);
                for (int j = 0; j < partitions; j++) {
                    int segmentLength;
                    if (j < partitions - 1) {
                        segmentLength = BINARYDATAFIELDLENGTH;
                    } else {
                        segmentLength = binaryData.length - (j * BINARYDATAFIELDLENGTH);
                    }
                    int index = 1;
                    pstmt.clearParameters();
                    pstmt.setString(index++, uniqueKey);
                    pstmt.setInt(index++, j);
                    // Oracle gets a stream over this slice of the buffer, while other products get
                    // a fresh array holding just this segment.
                    if (db_connection.getMetaData().getDatabaseProductName().equals("Oracle")) {
                        pstmt.setBinaryStream(index++, new java.io.ByteArrayInputStream(binaryData, (j * BINARYDATAFIELDLENGTH), segmentLength), segmentLength);
                    } else {
                        byte[] segment = new byte[segmentLength];
                        System.arraycopy(binaryData, (j * BINARYDATAFIELDLENGTH), segment, 0, segmentLength);
                        pstmt.setBytes(index++, segment);
                    }
                    // Payment type fills the fourth placeholder because ENCRYPTFLAG is fixed to 1
                    // in the SQL text.
                    if (paymentType != null) {
                        pstmt.setString(index++, paymentType);
                    } else {
                        pstmt.setNull(index, java.sql.Types.VARCHAR);
                    }
                    pstmt.executeUpdate();
                }
                pstmt.close();
            }
            // Commits this key's delete and inserts, and also commits when the delete removed
            // nothing.
            db_connection.commit();
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "BinaryData.updateBinaryData()");
        }
    }
    
    /**
     * DISTINCT makes a record that spans several rows appear once, so each record is migrated
     * once.
     */
    private java.util.Vector retrieveAllUniqueKeys() throws java.sql.SQLException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "BinaryData.retrieveAllUniqueKeys()");
        }
        java.util.Vector keys = new java.util.Vector();
        String key = null;
        String sqlStatement = sqlRetrieveUniqueKeys;
        java.sql.PreparedStatement pstmt = db_connection.prepareStatement(sqlStatement);
        java.sql.ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            key = rs.getString(COL_UNIQUEKEY);
            keys.addElement(key);
        }
        rs.close();
        pstmt.close();
        db_connection.commit();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "BinaryData.retrieveAllUniqueKeys()");
        }
        return keys;
    }
  
    private void deleteBinaryData() throws java.sql.SQLException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "BinaryData.deleteBinaryData()");
        }
        String sqlStatement = sqlDeleteBinaryData;
        java.sql.PreparedStatement pstmt = db_connection.prepareStatement(sqlStatement);
        pstmt.clearParameters();
        pstmt.setString(1, uniqueKey);
        pstmt.executeUpdate();
        pstmt.close();
        db_connection.commit();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "BinaryData.deleteBinaryData()");
        }
    }
}
}
