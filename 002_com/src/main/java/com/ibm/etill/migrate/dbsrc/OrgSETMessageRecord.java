/*
 * Copies SET message rows from a source table into a destination database and lets callers look
 * those rows up again by key or by filter. setTableName picks the table name and setSrcTillVersion
 * picks the schema layout from the column count. Both set static state that every later query and
 * row mapping reads, so they must run first. The ResultSet constructor maps one row into the
 * public fields, and createNewRecords repeats that mapping inline for each row before passing the
 * object to NewSETMessageRecord for insertion. The two retrieve methods build SELECT text by
 * string concatenation and wrap every failure in MigException.
 */
package com.ibm.etill.migrate.dbsrc;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbdst.NewSETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Retrieves the DB records from the ETSETMESSAGES or NTSETMESSAGES table in the source database.
 * Stores them in memory and creates corresponding new records in the destination database.
 */
public class OrgSETMessageRecord implements SETConstants {
	private final static String Copyright() {
		return " (c) Copyright Example Vendor 1997, 1998.";
	}

	/**
	 * Shared by all static and instance queries; it stays null until setTableName runs, so a query
	 * issued earlier would name a null table.
	 */
	private static String TABLENAME;
	/**
	 * A true argument selects the NT table, false selects the ET table; the choice lasts for the
	 * rest of the run.
	 */
	public static void setTableName(boolean nt) {
		if (nt) {
			TABLENAME = "NTSETMESSAGES";
		} else {
			TABLENAME = "ETSETMESSAGES";
		}
	}
	private static final String COL_MERCHANTNAME = "MERCHANTNAME";
	private static final String COL_ORDERNUMBER = "ORDERNUMBER";
	private static final String COL_SPLITNUMBER = "SPLITNUMBER";
	private static final String COL_ACQUIRERBIN = "ACQUIRERBIN";
	private static final String COL_ACQUIRERBUSINESSID = "ACQUIRERBUSINESSID";
	private static final String COL_MESSAGETYPE = "MESSAGETYPE";
	private static final String COL_BRANDID = "BRANDID";
	private static final String COL_BIN = "BIN";
	private static final String COL_LANGUAGE = "LANGUAGE";
	private static final String COL_TIMERECEIVED = "TIMERECEIVED";
	private static final String COL_TIMESTAMP = "TIMESTAMP"; // NT/AIX source on non-Informix databases only
	private static final String COL_USEREXITFAILURE = "USEREXITFAILURE";
	private static final String COL_IDEMPOTENCYFAILURE = "IDEMPOTENCYFAILURE";
	private static final String COL_INTERNALFAILURE = "INTERNALFAILURE";
	private static final String COL_RRPID = "RRPID";
	private static final String COL_AUTHRRPID = "AUTHRRPID";
	private static final String COL_BATCHID = "BATCHID";
	private static final String COL_BATCHITEMID = "BATCHITEMID";
	private static final String COL_ITEMAMOUNT = "ITEMAMOUNT";
	private static final String COL_ITEMAMOUNTEXP10 = "ITEMAMOUNTEXP10";
	private static final String COL_ITEMCURRENCY = "ITEMCURRENCY";
	private static final String COL_MARKETSPECDATAID = "MARKETSPECDATAID";
	private static final String COL_AUTHTOKEN = "AUTHTOKEN";
	private static final String COL_CAPTURENOW = "CAPTURENOW";
	private static final String COL_ITEMSENTTOPAYGWAY = "ITEMSENTTOPAYGWAY";
	private static final String COL_RESPREASON = "RESPREASON";
	private static final String COL_AUTHCODE = "AUTHCODE";
	private static final String COL_AUTHREVCODE = "AUTHREVCODE";
	private static final String COL_VALIDATIONCODE = "VALIDATIONCODE";
	private static final String COL_AUTHCHARIND = "AUTHCHARIND";
	private static final String COL_APPROVALCODE = "APPROVALCODE";
	private static final String COL_AUTHRETURNNUMBER = "AUTHRETURNNUMBER";
	private static final String COL_LOGREFID = "LOGREFID";
	private static final String COL_PAN = "PAN";
	private static final String COL_CARDEXPIRY = "CARDEXPIRY";
	private static final String COL_CURRCONVRATE = "CURRCONVRATE";
	private static final String COL_CARDCURRENCYCODE = "CARDCURRENCYCODE";
	private static final String COL_CAPCODE = "CAPCODE";
	private static final String COL_CAPREVORCREDCODE = "CAPREVORCREDCODE";
	private static final String COL_ERRORCODE = "ERRORCODE"; // solaris only
	private static final String COL_ERROROID = "ERROROID"; // solaris only
	private static final String COL_AVSRESULT = "AVSRESULT";
	private static final String COL_ITEMTOTAL = "ITEMTOTAL";
	private static final String COL_ITEMDELAYEDTILGWOK = "ITEMDELAYEDTILGWOK";
	private static final String COL_DELAYAUTHRESENDTIM = "DELAYAUTHRESENDTIM";
	private static final String COL_ENCODEDCONTEXT = "ENCODEDCONTEXT";
	private static final String COL_XID = "XID";
	private static final String COL_UNIQUEKEY = "UNIQUEKEY";	// solaris only; replaced by TIMERECEIVED or TIMESTAMP in NT/AIX
	private static final short TRUE = 1;

	public String merchantName;
	public String orderNumber;
	public String splitNumber;
	public String acquirerBIN;
	public String acquirerBusinessID;
	/**
	 * The -1 defaults survive only when a column is never read: a record from the no-argument
	 * constructor, or errorCode and errorOID under the NT/AIX layout. JDBC getShort, getInt and
	 * getDouble return 0 for SQL NULL, so a mapped row never shows -1 for a null column.
	 */
	public short messageType = -1;
	public String brandID;
	public String bin;
	public String language;
	public Timestamp timeReceived;
	public byte[] userExitFailure;
	public short idempotencyFailure;
	public short internalFailure;
	public byte[] rrpid;
	public byte[] authRRPID;
	public int batchID = -1; 
	public int batchItemID = -1;
	public int itemAmount = -1;
	public int itemAmountExp10 = -1;
	public short itemCurrency = -1;
	public short marketSpecDataID = -1;
	public byte[] authToken;
	public short captureNow;
	public short itemSentToPayGway;
	public short respReason = -1;
	public short authCode = -1;
	public short authRevCode = -1;
	public String validationCode;
	public short authCharInd = -1;
	public String approvalCode;
	public int authReturnNumber = -1;
	public String logRefID;
	public String pan;
	public String cardExpiry;
	public double currConvRate = -1;
	public int cardCurrencyCode = -1;
	public short capCode = -1;
	public short capRevOrCredCode = -1;
	public short errorCode = -1;
	public int errorOID = -1;
	public short avsResult = -1;
	public int itemTotal = -1;
	public short itemDelayedTilGwOK;
	public Timestamp delayAuthResendTim;
	public byte[] encodedContext;
	public byte[] xid;
	public String uniqueKey;
	
	/**
	 * Defaults to the Solaris layout until setSrcTillVersion replaces it, so skipping that call
	 * makes every read expect the UNIQUEKEY, ERRORCODE and ERROROID columns.
	 */
	public static int srcTillVersion = 1;
	public static final int NTAIX10TILL = 0;
	public static final int SOLARIS10TILL = 1;
	/**
	 * Column counts that setSrcTillVersion matches exactly: 44 columns gives NT/AIX and 47 gives
	 * Solaris.
	 */
	public static final int NTAIXCOLUMNS = 44;
	public static final int SOLARISCOLUMNS = 47;

	// never read from the source table
	public byte[] protocolData; 

	/**
	 * Leaves every numeric field at its declared default, -1 or 0, and every reference field null.
	 */
	public OrgSETMessageRecord() {
	}
		
	/**
	 * Maps the row the cursor currently points at; the caller must have already called next. Which
	 * time column is read depends on srcTillVersion and, for NT/AIX, on whether DBMigrate reports
	 * the product name "Informix". The same mapping is duplicated inline in createNewRecords, so a
	 * column change must be made in both places.
	 */
	public OrgSETMessageRecord(java.sql.ResultSet rs) throws MigException {
		try {
			merchantName = rs.getString(COL_MERCHANTNAME);
			orderNumber = rs.getString(COL_ORDERNUMBER);
			splitNumber = rs.getString(COL_SPLITNUMBER);
			acquirerBIN = rs.getString(COL_ACQUIRERBIN);
			acquirerBusinessID = rs.getString(COL_ACQUIRERBUSINESSID);
			messageType = rs.getShort(COL_MESSAGETYPE);
			brandID = rs.getString(COL_BRANDID);
			bin = rs.getString(COL_BIN);
			language = rs.getString(COL_LANGUAGE);
			// Solaris tables always use TIMERECEIVED; NT/AIX tables use TIMERECEIVED on Informix
			// and TIMESTAMP on other databases.
			if (srcTillVersion == SOLARIS10TILL) {
				timeReceived = rs.getTimestamp(COL_TIMERECEIVED);
			} else {
				boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
				// Handle legacy ET schema differently for informix
				if (isDatabaseIfmx){
					timeReceived = rs.getTimestamp(COL_TIMERECEIVED);
				} else {
					timeReceived = rs.getTimestamp(COL_TIMESTAMP);
				}
			}
			// Drops sub-second precision so the timestamp written to the destination carries whole
			// seconds only. A row with a null time value fails here and ends in MigException.
			timeReceived.setNanos(0);
			userExitFailure = rs.getBytes(COL_USEREXITFAILURE);
			idempotencyFailure = rs.getShort(COL_IDEMPOTENCYFAILURE);
			internalFailure = rs.getShort(COL_INTERNALFAILURE);
			rrpid = rs.getBytes(COL_RRPID);
			authRRPID = rs.getBytes(COL_AUTHRRPID);
			batchID = rs.getInt(COL_BATCHID);
			batchItemID = rs.getInt(COL_BATCHITEMID);
			itemAmount = rs.getInt(COL_ITEMAMOUNT);
			itemAmountExp10 = rs.getInt(COL_ITEMAMOUNTEXP10);
			itemCurrency = rs.getShort(COL_ITEMCURRENCY);
			marketSpecDataID = rs.getShort(COL_MARKETSPECDATAID);
			authToken = rs.getBytes(COL_AUTHTOKEN);
			captureNow = rs.getShort(COL_CAPTURENOW);
			itemSentToPayGway = rs.getShort(COL_ITEMSENTTOPAYGWAY);
			respReason = rs.getShort(COL_RESPREASON);
			authCode = rs.getShort(COL_AUTHCODE);
			authRevCode = rs.getShort(COL_AUTHREVCODE);
			validationCode = rs.getString(COL_VALIDATIONCODE);
			authCharInd = rs.getShort(COL_AUTHCHARIND);
			approvalCode = rs.getString(COL_APPROVALCODE);
			authReturnNumber = rs.getInt(COL_AUTHRETURNNUMBER);
			logRefID = rs.getString(COL_LOGREFID);
			pan = rs.getString(COL_PAN);
			cardExpiry = rs.getString(COL_CARDEXPIRY);
			currConvRate = rs.getDouble(COL_CURRCONVRATE);
			cardCurrencyCode = rs.getInt(COL_CARDCURRENCYCODE);
			capCode = rs.getShort(COL_CAPCODE);
			capRevOrCredCode = rs.getShort(COL_CAPREVORCREDCODE);
			// Only the Solaris layout has these columns; under NT/AIX the fields keep -1.
			if (srcTillVersion == SOLARIS10TILL) {
				errorCode = rs.getShort(COL_ERRORCODE);
				errorOID = rs.getInt(COL_ERROROID);
			}
			avsResult = rs.getShort(COL_AVSRESULT);
			itemTotal = rs.getInt(COL_ITEMTOTAL);
			itemDelayedTilGwOK = rs.getShort(COL_ITEMDELAYEDTILGWOK);
			delayAuthResendTim = rs.getTimestamp(COL_DELAYAUTHRESENDTIM);
			if ( delayAuthResendTim != null) 
				delayAuthResendTim.setNanos(0);
			encodedContext = rs.getBytes(COL_ENCODEDCONTEXT);
			xid = rs.getBytes(COL_XID);
			// uniqueKey is what retrieveSETMessageRecord later matches on, so it must come from
			// the same column that method filters by.
			if (srcTillVersion == SOLARIS10TILL) 
				uniqueKey = rs.getString(COL_UNIQUEKEY);
			else {
				// without a UNIQUEKEY column, the receive timestamp serves as the unique key
				boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
				// On NT/AIX the key is the timestamp rendered by Timestamp.toString, for example
				// "1998-03-02 10:15:30.0". A fresh getTimestamp call is used here, so the nanos
				// reset above does not apply to it.
				if (isDatabaseIfmx)
					uniqueKey = rs.getTimestamp(COL_TIMERECEIVED).toString();
				else
					uniqueKey = rs.getTimestamp(COL_TIMESTAMP).toString();
			}
		} catch (Exception e) {
			// Any failure, including a missing column or a null time value, is printed and
			// rethrown as a bare MigException with no cause attached.
			System.out.println("An error occurs when creating set message object from the source database.");
			e.printStackTrace();
			throw new MigException(); 
		}
	}
	

	/**
	 * Retrieves records from the SET message table in the source database.
	 * Creates corresponding new records in the destination database.
	 * @throws MigException
	 */
	public void createNewRecords(java.sql.Connection src, String srcSchema, java.sql.Connection dst, String dstSchema)
		throws MigException {
		// Streams the whole source table and reuses this one object as the buffer for each row.
		// Fields from the previous row are overwritten in place, and a field not read for the
		// current layout keeps whatever value it held before.
		try {
			java.sql.Statement stmt1 = src.createStatement();
			String sql1_1 = "SELECT * FROM " + srcSchema + "." + TABLENAME;
			java.sql.ResultSet rs = stmt1.executeQuery(sql1_1);
			// An empty table skips the loop entirely and inserts nothing.
			boolean next = rs.next();
			while (next) {
				// set member variables of this object with the data from rs
				merchantName = rs.getString(COL_MERCHANTNAME);
				orderNumber = rs.getString(COL_ORDERNUMBER);
				splitNumber = rs.getString(COL_SPLITNUMBER);
				acquirerBIN = rs.getString(COL_ACQUIRERBIN);
				acquirerBusinessID = rs.getString(COL_ACQUIRERBUSINESSID);
				messageType = rs.getShort(COL_MESSAGETYPE);
				brandID = rs.getString(COL_BRANDID);
				bin = rs.getString(COL_BIN);
				language = rs.getString(COL_LANGUAGE);
				if (srcTillVersion == SOLARIS10TILL) {
					timeReceived = rs.getTimestamp(COL_TIMERECEIVED);
				} else {
					boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
					// Handle legacy ET schema differently for informix
					if (isDatabaseIfmx){
						timeReceived = rs.getTimestamp(COL_TIMERECEIVED);
					} else {
						timeReceived = rs.getTimestamp(COL_TIMESTAMP);
					}
				}
				// Same whole-second truncation as in the constructor, so records copied here and
				// records built by the constructor agree.
				timeReceived.setNanos(0);
				userExitFailure = rs.getBytes(COL_USEREXITFAILURE);
				idempotencyFailure = rs.getShort(COL_IDEMPOTENCYFAILURE);
				internalFailure = rs.getShort(COL_INTERNALFAILURE);
				rrpid = rs.getBytes(COL_RRPID);
				authRRPID = rs.getBytes(COL_AUTHRRPID);
				batchID = rs.getInt(COL_BATCHID);
				batchItemID = rs.getInt(COL_BATCHITEMID);
				itemAmount = rs.getInt(COL_ITEMAMOUNT);
				itemAmountExp10 = rs.getInt(COL_ITEMAMOUNTEXP10);
				itemCurrency = rs.getShort(COL_ITEMCURRENCY);
				marketSpecDataID = rs.getShort(COL_MARKETSPECDATAID);
				authToken = rs.getBytes(COL_AUTHTOKEN);
				captureNow = rs.getShort(COL_CAPTURENOW);
				itemSentToPayGway = rs.getShort(COL_ITEMSENTTOPAYGWAY);
				respReason = rs.getShort(COL_RESPREASON);
				authCode = rs.getShort(COL_AUTHCODE);
				authRevCode = rs.getShort(COL_AUTHREVCODE);
				validationCode = rs.getString(COL_VALIDATIONCODE);
				authCharInd = rs.getShort(COL_AUTHCHARIND);
				approvalCode = rs.getString(COL_APPROVALCODE);
				authReturnNumber = rs.getInt(COL_AUTHRETURNNUMBER);
				logRefID = rs.getString(COL_LOGREFID);
				pan = rs.getString(COL_PAN);
				cardExpiry = rs.getString(COL_CARDEXPIRY);
				currConvRate = rs.getDouble(COL_CURRCONVRATE);
				cardCurrencyCode = rs.getInt(COL_CARDCURRENCYCODE);
				capCode = rs.getShort(COL_CAPCODE);
				capRevOrCredCode = rs.getShort(COL_CAPREVORCREDCODE);
				// Left unread for NT/AIX, so errorCode and errorOID keep the -1 set at
				// construction for every row.
				if (srcTillVersion == SOLARIS10TILL) {
					errorCode = rs.getShort(COL_ERRORCODE);
					errorOID = rs.getInt(COL_ERROROID);					
				}
				avsResult = rs.getShort(COL_AVSRESULT);
				itemTotal = rs.getInt(COL_ITEMTOTAL);
				itemDelayedTilGwOK = rs.getShort(COL_ITEMDELAYEDTILGWOK);
				delayAuthResendTim = rs.getTimestamp(COL_DELAYAUTHRESENDTIM);
				if (delayAuthResendTim != null)
					delayAuthResendTim.setNanos(0);
					
				encodedContext = rs.getBytes(COL_ENCODEDCONTEXT);
				xid = rs.getBytes(COL_XID);
				if (srcTillVersion == SOLARIS10TILL)
					uniqueKey = rs.getString(COL_UNIQUEKEY);
				else
				{
					boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
					if (isDatabaseIfmx)
						uniqueKey = rs.getTimestamp(COL_TIMERECEIVED).toString();
					else
						uniqueKey = rs.getTimestamp(COL_TIMESTAMP).toString();
				}
				
				// An order counts as unmigrated when OrgOrder.unmigratedOrders has a non-null
				// entry for merchant name concatenated with order number. Every message of such an
				// order is skipped, whatever its type.
				if (OrgOrder.unmigratedOrders.get(merchantName + orderNumber) == null) {
					// these message types are not migrated
					switch (messageType) {
						// Rows with these message types fall through to break and are not
						// inserted; every other type is copied.
						case 12:
						case 14:
						case 16:
						case 18:
						case 1401:
						case 1402:
						case 1403:
						case 1404:
							break;
						default:
							// The new record is built from this object while it holds the current
							// row, so the conversion must finish before the next iteration
							// overwrites the fields.
							NewSETMessageRecord newSETMess = new NewSETMessageRecord(this);
							newSETMess.insertNewRecord(dst, dstSchema);
					}
				}
				next = rs.next();
			}
			// The statement is closed only after every row has been processed; closing it also
			// closes the ResultSet.
			stmt1.close();
		} catch (Exception e) {
			System.out.println("An error occurred while migrating set message table");
			// A MigException from insertNewRecord was already reported where it was raised, so
			// only other exceptions print a stack trace; both kinds end as a new MigException.
			if (! (e instanceof MigException))
				e.printStackTrace();
			throw new MigException();
		}	
	}
	
	/**
	 * Runs a SELECT * only to read the column count from the metadata; no rows are fetched. It
	 * needs TABLENAME to be set already. For example, 47 columns sets SOLARIS10TILL and 45 columns
	 * throws. The chosen value is both stored statically and returned.
	 */
	public static int setSrcTillVersion(Connection conn, String schema) throws MigException {
		int numberCols = 0;
		try {
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM " + schema + "." + TABLENAME;
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			numberCols = rsmd.getColumnCount();
			stmt.close();
		} catch (SQLException e) {
			System.out.println("Can not get column count of ETSETMessages");
			e.printStackTrace();
			throw new MigException();
		}
		
		if (numberCols == NTAIXCOLUMNS) {
			srcTillVersion = NTAIX10TILL;
		} else if (numberCols == SOLARISCOLUMNS) {
			srcTillVersion = SOLARIS10TILL;
		} else {
			System.out.println("Number of columns is not expected");
			throw new MigException();
		}
		return srcTillVersion;
	}
	
	/**
	 * Looks up one message by the key that the row mapping stores in uniqueKey. It returns null
	 * for a null ID or when no row matches. When several rows match, only the first one the
	 * database returns is used.
	 */
	public static OrgSETMessageRecord retrieveSETMessageRecord(String uniqueID, java.sql.Connection src, String srcSchema)
		throws MigException {
		if (uniqueID == null)
			return null;
		OrgSETMessageRecord setMessRecord = null;
		String predicate = null;
		// Doubling each single quote keeps an ID that contains a quote inside the SQL string
		// literal.
		String safeID = uniqueID.replace("'", "''");
		if (srcTillVersion == SOLARIS10TILL)
			predicate = COL_UNIQUEKEY + " = '" + safeID + "'";
		else {
			boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
			// Informix compares TIMERECEIVED against the plain string. Other databases get the
			// JDBC timestamp escape {ts '...'} so the driver converts the text into a timestamp
			// literal.
			if (isDatabaseIfmx)
				predicate = COL_TIMERECEIVED + " = '" + safeID + "'" ;
			else
				predicate = COL_TIMESTAMP + " = {ts '" + safeID + " '}" ;
		}
		String sql = "SELECT * FROM " + srcSchema + "." + TABLENAME + " WHERE " + predicate;
		try {
			Statement stmt = src.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first row is mapped. A failure inside the constructor surfaces as
			// MigException and is not printed twice.
			if (rs.next())
				setMessRecord = new OrgSETMessageRecord(rs);
			stmt.close();
		} catch (Exception e) {
			System.out.println("An error occurred while retrieving a set message record");
			if (! (e instanceof MigException))
				e.printStackTrace();
			throw new MigException();
		}
		return setMessRecord;
	}
	
	/**
	 * Null strings and -1 for the two short filters mean "no filter", so a caller cannot filter
	 * for the value -1 itself. The results are ordered by the same key column used for uniqueKey.
	 */
	public static java.util.Vector retrieveSETMessageRecords(String merchantName, String orderNumber, String splitNumber, 
		String acquirerBIN, String acquirerBusinessID, short messageType, short itemDelayedTilGwOK, java.sql.Connection src, String srcSchema)
		throws MigException {
		java.util.Vector messRecords = new java.util.Vector();
		String sql = null;
		final String AND = " AND ";
		// With no filters at all, the query has no WHERE clause and returns the whole table in key
		// order.
		if (merchantName == null && orderNumber == null && splitNumber == null && acquirerBIN == null 
			&& acquirerBusinessID == null && messageType == -1 && itemDelayedTilGwOK == -1 ) {
			if (srcTillVersion == SOLARIS10TILL)
				sql = "SELECT * FROM " + srcSchema + "." + TABLENAME + " ORDER BY " + COL_UNIQUEKEY;
			else
			{
				boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
				if (isDatabaseIfmx)
					sql = "SELECT * FROM " + srcSchema + "." + TABLENAME + " ORDER BY " + COL_TIMERECEIVED;
				else
					sql = "SELECT * FROM " + srcSchema + "." + TABLENAME + " ORDER BY " + COL_TIMESTAMP;				
			}
		} else {
			// Each non-null filter appends "COLUMN = value AND ". String values have their single
			// quotes doubled, while numeric values are inserted unquoted.
			StringBuffer buf = new StringBuffer("SELECT * FROM " + srcSchema + "." + TABLENAME + " WHERE ");
			if (merchantName != null)
				buf.append(COL_MERCHANTNAME + " = '" + merchantName.replace("'", "''") + "'" + AND );
			if (orderNumber != null)
				buf.append(COL_ORDERNUMBER + " = '" + orderNumber.replace("'", "''") + "'" + AND);
			if (splitNumber != null)
				buf.append(COL_SPLITNUMBER + " = '" + splitNumber.replace("'", "''") + "'" + AND);
			if (acquirerBIN != null)
				buf.append(COL_ACQUIRERBIN + " = '" + acquirerBIN.replace("'", "''") + "'" + AND);
			if (acquirerBusinessID != null)
				buf.append(COL_ACQUIRERBUSINESSID + " = '" + acquirerBusinessID.replace("'", "''") + "'" + AND);
			if (messageType != -1)
				buf.append(COL_MESSAGETYPE + " = " + messageType + AND);
			if (itemDelayedTilGwOK != -1)
				buf.append(COL_ITEMDELAYEDTILGWOK + " = " + itemDelayedTilGwOK + AND);
			// Removes the final " AND ". For example, with only merchantName set, "WHERE
			// MERCHANTNAME = 'M' AND " becomes "WHERE MERCHANTNAME = 'M'". This branch is reached
			// only when at least one filter was appended, so the trim never cuts into the WHERE
			// keyword.
			buf.setLength(buf.length()-AND.length());
			// The ORDER BY column follows the same layout and database rules as the unfiltered
			// branch.
			if (srcTillVersion == SOLARIS10TILL)
				buf.append(" ORDER BY " + COL_UNIQUEKEY);
			else
			{
				boolean isDatabaseIfmx = DBMigrate.getDatabaseProductName().equals("Informix");
				if (isDatabaseIfmx)
					buf.append(" ORDER BY " + COL_TIMERECEIVED);
				else
					buf.append(" ORDER BY " + COL_TIMESTAMP);				
			}				
			sql = buf.toString();
		}
		try {
			Statement stmt = src.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// Each row becomes a separate OrgSETMessageRecord, unlike createNewRecords, which
			// reuses one object. No match gives an empty Vector, never null.
			while (rs.next())
				messRecords.addElement(new OrgSETMessageRecord(rs));
			stmt.close();
		} catch (Exception e) {
			System.out.println("An error occurred while retrieving set message records");
			if (! (e instanceof MigException))
				e.printStackTrace();
			throw new MigException();
		}
		return messRecords;
	}
	
	/**
	 * The getters return the stored fields directly. Array and Timestamp getters hand out the same
	 * objects this record holds, so a change made through them alters the record.
	 */
	public String getMerchantName() {
		return merchantName;
	}
	public String getOrderNumber() {
		return orderNumber;
	}
	public String getSplitNumber() {
		return splitNumber;
	}
	public String getAcquirerBIN() {
		return acquirerBIN;
	}
	public String getAcquirerBusinessID() {
		return acquirerBusinessID;
	}
	public short getMessageType() {
		return messageType;
	}
	public String getBrandID() {
		return brandID;
	}
	public String getBin() {
		return bin;
	}
	public String getLanguage() {
		return language;
	}
	public java.sql.Timestamp getTimeReceived() {
		return timeReceived;
	}
	public byte[] getUserExitFailure() {
		return userExitFailure;
	}
	public short getIdempotencyFailure() {
		return idempotencyFailure;
	}
	public short getInternalFailure() {
		return internalFailure;
	}
	public byte[] getRrpid() {
		return rrpid;
	}
	public byte[] getAuthRRPID() {
		return authRRPID;
	}
	public int getBatchID() {
		return batchID;
	}
	public int getBatchItemID() {
		return batchItemID;
	}
	public int getItemAmount() {
		return itemAmount;
	}
	public int getItemAmountExp10() {
		return itemAmountExp10;
	}
	public short getItemCurrency() {
		return itemCurrency;
	}
	public short getMarketSpecDataID() {
		return marketSpecDataID;
	}
	public byte[] getAuthToken() {
		return authToken;
	}
	public short getCaptureNow() {
		return captureNow;
	}
	public short getItemSentToPayGway() {
		return itemSentToPayGway;
	}
	public short getRespReason() {
		return respReason;
	}
	public short getAuthCode() {
		return authCode;
	}
	public short getAuthRevCode() {
		return authRevCode;
	}
	public String getValidationCode() {
		return validationCode;
	}
	public short getAuthCharInd() {
		return authCharInd;
	}
	public String getApprovalCode() {
		return approvalCode;
	}
	public int getAuthReturnNumber() {
		return authReturnNumber;
	}
	public String getLogRefID() {
		return logRefID;
	}
	public String getPan() {
		return pan;
	}
	public String getCardExpiry() {
		return cardExpiry;
	}
	public double getCurrConvRate() {
		return currConvRate;
	}
	public int getCardCurrencyCode() {
		return cardCurrencyCode;
	}
	public short getCapCode() {
		return capCode;
	}
	public short getCapRevOrCredCode() {
		return capRevOrCredCode;
	}
	public short getErrorCode() {
		return errorCode;
	}
	public int getErrorOID() {
		return errorOID;
	}
	public short getAvsResult() {
		return avsResult;
	}
	public int getItemTotal() {
		return itemTotal;
	}
	public short getItemDelayedTilGwOK() {
		return itemDelayedTilGwOK;
	}
	public java.sql.Timestamp getDelayAuthResendTim() {
		return delayAuthResendTim;
	}
	public byte[] getEncodedContext() {
		return encodedContext;
	}
	/**
	 * Always null for records built from the source table, because no read path fills it.
	 */
	public byte[] getProtocolData() {
		return protocolData;
	}
	public byte[] getXid() {
		return xid;
	}
	public String getUniqueKey() {
		return uniqueKey;
	}
}
