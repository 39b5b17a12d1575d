/*
 * Turns source SET message records into rows for the destination batch content table and writes
 * each row with a prepared INSERT. It then scans those rows to create one batch record for each
 * distinct batch. The constructor derives the transaction number, transaction type and message
 * code from the message type. It also looks up the account number that NewBrandProfile stored in
 * DBMigrate.accountNumHashTable, so brand profiles must be built before batch items. Items of the
 * same merchant, account and batch share a batch key through the static batchKeys table.
 * createNewRecords overwrites this object's own fields for each row it reads and hands the object
 * to NewBatch.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;

import java.util.Hashtable;

public class NewBatchItem implements com.ibm.etill.payapi.PaymentAPIConstants, 
	com.ibm.etill.setcassette.transaction.SETConstants {

	public static final short PaymentType = 1;
	public static final short  CreditType = 2;
	
	// database column string constants
	public static final String BATCHCONTENT = "ETBATCHCONTENT";
		public static final String COL_MERCHANTNAME = "MERCHANTNAME";
		public static final String COL_ORDERNUMBER = "ORDERNUMBER";
		public static final String COL_TRANSACTIONNUMBER = "TRANSACTIONNUMBER";
		public static final String COL_TRANSACTIONTYPE = "TRANSACTIONTYPE";
		public static final String COL_ACCOUNTNUMBER = "ACCOUNTNUMBER";
		public static final String COL_MESSAGETYPE = "MESSAGETYPE";
		public static final String COL_BATCHID = "BATCHID";
		public static final String COL_BATCHKEY = "BATCHKEY";
		public static final String COL_ITEMAMOUNT = "ITEMAMOUNT";
		public static final String COL_ITEMAMOUNTEXP10 = "ITEMAMOUNTEXP10";
		public static final String COL_ITEMCURRENCY = "ITEMCURRENCY";
		public static final String COL_UNIQUEKEY = "UNIQUEKEY";

	private static String Copyright() {
		return " (c) Copyright Acme Ltd 1997, 1998.";
	}
	
	/**
	 * Shared by every instance for the whole run, keyed by merchant name, account number and batch
	 * id joined as one string. Each key maps to the unique key of the first item seen for that
	 * batch.
	 */
	public static Hashtable batchKeys = new Hashtable();

	/**
	 * Built once, when the class is initialized, so the destination owner that DBMigrate returns
	 * at that moment is fixed into every later insert. The twelve placeholders follow the column
	 * order that insertNewRecord binds.
	 */
	private static String sqlCreate = new StringBuffer("INSERT INTO ")
		.append(com.ibm.etill.migrate.DBMigrate.getDstDBOwner()).append(".")
		.append(BATCHCONTENT).append(" ( ")
		.append(COL_MERCHANTNAME).append(",").append(COL_ORDERNUMBER).append(",")
		.append(COL_TRANSACTIONNUMBER).append(",").append(COL_TRANSACTIONTYPE).append(",")
		.append(COL_ACCOUNTNUMBER).append(",").append(COL_MESSAGETYPE).append(",")
		.append(COL_BATCHID).append(",").append(COL_BATCHKEY).append(",")
		.append(COL_ITEMAMOUNT).append(",").append(COL_ITEMAMOUNTEXP10).append(",")
		.append(COL_ITEMCURRENCY).append(",").append(COL_UNIQUEKEY).append(")")
		.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

	private java.lang.String merchantName;
	private java.lang.String orderNumber;
	private java.lang.String transactionNumber;
	private short transactionType;
	private java.lang.String accountNumber;
	private short msgType;
	private int batchID;
	private java.lang.String batchKey;
	private int itemAmount;
	private int itemAmountExp10;
	private short itemCurrency;
	private java.lang.String uniqueKey;

	public NewBatchItem() {
		super();
	}

	/**
	 * Any exception while copying is printed and replaced by a new MigException that does not
	 * carry the cause.
	 */
	public NewBatchItem(com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord record) throws MigException {
		super();
		
		try {
		merchantName = record.getMerchantName();
		orderNumber = record.getOrderNumber();
		short msgTypeTemp = record.getMessageType();

		// message types 8, 1405 and 1406 belong to a payment,
		// 1407 and 1408 to a credit
		switch (msgTypeTemp) {
			case 8:
			case 1405:
			case 1406:
				transactionNumber = "1";
				transactionType = PaymentType;
				break;
			case 1407:
			case 1408:
				// Looked up by the record's unique key; if the table has no entry for it,
				// transactionNumber stays null. A message type not listed in either case leaves
				// transactionNumber null and transactionType zero.
				transactionNumber = (String)DBPResParms.allCredNumbers.get(record.getUniqueKey());
				transactionType = CreditType;
				break;
		}
		
		// Uses the same key NewBrandProfile's constructor registers, merchant name plus acquirer
		// BIN plus business id. If no profile with that combination was built earlier,
		// accountNumber is null.
		accountNumber = (String) com.ibm.etill.migrate.DBMigrate.accountNumHashTable.get(merchantName + record.getAcquirerBIN() + record.getAcquirerBusinessID());
		
		// Message type 8 and any unlisted type leave msgType at the field default of zero.
		switch (msgTypeTemp) {
			case 1405:
				msgType = 0; break;
			case 1406:
				msgType = 1; break;
			case 1407:
				msgType = 2; break;
			case 1408:
				msgType = 3; break;
		}
		// A source batch id of -1 is stored as 0, so those items group together under batch 0 for
		// the same merchant and account.
		if (record.getBatchID() != -1) {
			batchID = record.getBatchID();
		}
		else {
			batchID = 0;
		}
		itemAmount = record.getItemAmount();
		itemAmountExp10 = record.getItemAmountExp10();
		itemCurrency = record.getItemCurrency();
		uniqueKey = record.getUniqueKey();	// used to estabish batchKey
	
		// With merchant "M", account "222222222" and batch 5, the key is "M2222222225". The first
		// item with that key makes its own unique key the batch key, and later items reuse it. A
		// null account number joins in as "null". Hashtable rejects a null value, so a null unique
		// key on a first item fails and surfaces as MigException.
		if (batchKeys.get(merchantName+accountNumber+batchID) == null) {
			batchKey = uniqueKey;
			batchKeys.put(merchantName+accountNumber+batchID, batchKey);
		} else {
			batchKey = (String) batchKeys.get(merchantName+accountNumber+batchID);
		}

		} catch (Exception e) {
			System.out.println ("An error occurred while creating records for ETBatchItem");
			e.printStackTrace();
			throw new MigException();
		}
	}

	/**
	 * Prepares a new statement on each call and binds the fields in the column order of sqlCreate.
	 * Any SQLException is printed and rethrown as a MigException without the cause.
	 */
	public void insertNewRecord(java.sql.Connection connection) throws MigException {
		try {
			java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sqlCreate);

			int parameterIndex = 1;

			preparedStatement.clearParameters();

			preparedStatement.setString(parameterIndex++, merchantName);
			preparedStatement.setString(parameterIndex++, orderNumber);
			preparedStatement.setString(parameterIndex++, transactionNumber);
			preparedStatement.setShort(parameterIndex++, transactionType);
			preparedStatement.setString(parameterIndex++, accountNumber);
			preparedStatement.setShort(parameterIndex++, msgType);
			preparedStatement.setInt(parameterIndex++, batchID);
			preparedStatement.setString(parameterIndex++, batchKey);
			preparedStatement.setInt(parameterIndex++, itemAmount);
			preparedStatement.setInt(parameterIndex++, itemAmountExp10);
			preparedStatement.setShort(parameterIndex++, itemCurrency);
			preparedStatement.setString(parameterIndex++, uniqueKey);

			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (java.sql.SQLException e) {
			System.out.println("An error occurred while writing the eTill 1.2 database table ETBatchItem"); 
			e.printStackTrace();
			throw new MigException();
		}
	}

	/**
	 * Reads the batch content rows from dstDBOwner's table on dstConnection and writes
	 * one new batch record for each distinct merchant name, account number and batch id.
	 */
	public void createNewRecords(java.sql.Connection srcConnection, String srcDBOwner, java.sql.Connection dstConnection, String dstDBOwner) throws MigException {

		boolean newMBA;
		java.util.Vector merchantVector = new java.util.Vector();
		java.util.Vector accountNumberVector = new java.util.Vector();
		java.util.Vector batchIDVector = new java.util.Vector();

		// Reads from the destination table, which earlier insertNewRecord calls filled.
		String sqlQuery = new StringBuffer("SELECT * FROM ").append(dstDBOwner).append(".").append(BATCHCONTENT).toString();
		
		try {
			java.sql.Statement statement = dstConnection.createStatement();
			java.sql.ResultSet resultset = statement.executeQuery(sqlQuery);
	
			// migrate all items, we need to get a new batch (eTILL model) record for each unique batch 
			// determined by the combination of merchant name, account number, and batch id.
	
			while (resultset.next()) {
				merchantName = resultset.getString(COL_MERCHANTNAME);
				accountNumber = resultset.getString(COL_ACCOUNTNUMBER);
				batchID = resultset.getInt(COL_BATCHID); 	
	
				// determine if this is a new batch by the uniqueness of merchantName, accountNumber and batchID  
	
				newMBA = true;
				// The three vectors are kept in step, so index i in each holds one batch already
				// written. Each row is checked against all earlier ones by a linear scan. A null
				// merchant name throws here once the vectors are non-empty, and the catch below
				// turns that into a MigException.
				for (int i = 0; i < merchantVector.size() ; i++) {
					if (merchantName.equals((String) merchantVector.elementAt(i))) {
						if (accountNumber.equals((String) accountNumberVector.elementAt(i))) {
							if (batchID == ((Integer) batchIDVector.elementAt(i)).intValue()) {
								newMBA = false;
								break;
							}
						}	
					}
				}
				// Only merchantName, accountNumber and batchID are refreshed from the row. The
				// other fields of this object keep whatever values they already had when it is
				// passed to NewBatch.
				if (newMBA) {
					merchantVector.addElement(merchantName);
					accountNumberVector.addElement(accountNumber);
					batchIDVector.addElement(new Integer(batchID));
					NewBatch newBatch = new NewBatch(this, srcConnection, srcDBOwner);
					// The insert goes through the destination connection, while the constructor gets
					// the source one.
					newBatch.insertNewRecord(dstConnection);
				}
				
			}
			statement.close();
		} catch (Exception e) {
			System.out.println("An error occurred while migrating ETBatch table");
			// A MigException was already reported where it was thrown, so only other exceptions
			// get their stack trace printed.
			if (!(e instanceof MigException)) {
				e.printStackTrace();
			}
			throw new MigException();
		}
	}

	/**
	 * Returns the contents of the 'MERCHANTNAME' column.
	 */
	public java.lang.String getMerchantName() {
		return merchantName;
	}

	/**
	 * Returns the contents of the 'ACCOUNTNUMBER' column.
	 */
	public java.lang.String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * Returns the contents of the 'BATCHID' column.
	 */
	public int getBatchID() {
		return batchID;
	}

	/**
	 * Returns the contents of the 'UNIQUEKEY' column.
	 */
	public java.lang.String getUniqueKey() {
		return uniqueKey;
	}

	/**
	 * Returns the contents of the 'BATCHKEY' column.
	 */
	public java.lang.String getBatchKey() {
		return batchKey;
	}

}
