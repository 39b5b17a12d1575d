/*
 * Keeps one in-memory account per merchant/account pair for the KitCash cassette, loads them from
 * the KITCASHACCOUNTS table, and saves changes through the thread's commit point, which is handed
 * this object through its create, update and delete lists. All accounts share one static table
 * keyed "merchant/account". retrieveAccounts must run first because it creates that table, and
 * createObject, deleteObject, getAccount and hasAccounts all read it. Each account holds an open
 * batch, created on demand by getBatch, and a card driver seeded with that batch's takings. close
 * checks the card balance against the takings, pays the balance to the bank by exchanging protocol
 * messages with the bank host and port, then closes the batch and commits the cleared batch
 * number.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.kitcashcassette.test.card.KitCashConstants;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;
import com.ibm.etill.kitcashcassette.test.card.KitCashTransaction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public
class KitCashAccount
	implements Archivable,
		KitCashAccountConstants,
		KitCashConstants,
		PaymentAPIConstants {

	/**
	 * Merchant and account number form the key in the accounts table and the WHERE clause of
	 * update and delete; the public getters read these values from accountAdmin, not from these
	 * fields.
	 */
	private String merchantNumber;
	private String accountName;
	private String accountNumber;
	private String bankName;
	private String bankHostName;
	private int bankPort;
	/**
	 * The open batch, or null when there is none: getBatch creates one on demand, close sets it
	 * back to null, and updateRecord stores batch number 0 while it is null.
	 */
	private KitCashBatch kitCashBatch;
	private FrameworkAccountAdmin accountAdmin;
	/**
	 * Built once in each constructor from the takings at that moment; close reads its balance and
	 * runs the bank transfer through it.
	 */
	private KitCashDriver driver;

	/**
	 * Shared by every instance, keyed "merchantNumber/accountNumber"; it stays null until
	 * retrieveAccounts replaces it with a new empty table.
	 */
	private static Hashtable accounts;

	/**
	 * The seven placeholders are filled by createRecord in this column order; the owner prefix is
	 * read once, when the class is initialized.
	 */
	private static String sqlCreate = new StringBuffer ("INSERT INTO ")
        .append (ETillArchive.geteTillDatabaseOwner ())
        .append (".")
        .append ("KITCASHACCOUNTS")
        .append (" ( ")
        .append ("MERCHANTNUMBER")
        .append (",")
        .append ("ACCOUNTNAME")
        .append (",")
        .append ("ACCOUNTNUMBER")
        .append (",")
        .append ("BANKNAME")
        .append (",")
        .append ("BANKHOSTNAME")
        .append (",")
        .append ("BANKPORT")
        .append (",")
        .append ("BATCHNUMBER")
        .append (") ")
        .append ("VALUES (?, ?, ?, ?, ?, ?, ?)")
        .toString ();

	/**
	 * updateRecord sets only the bank host, port and batch number, so account name and bank name
	 * keep the values written when the row was created.
	 */
	private static String sqlUpdate = new StringBuffer ("UPDATE ")
        .append (ETillArchive.geteTillDatabaseOwner ())
        .append (".")
        .append ("KITCASHACCOUNTS")
        .append (" SET ")
		.append ("BANKHOSTNAME")
		.append (" = ?, ")
		.append ("BANKPORT")
		.append (" = ?, ")
		.append ("BATCHNUMBER")
		.append (" = ? ")
		.append (" WHERE ")
		.append ("MERCHANTNUMBER")
		.append (" = ? ")
		.append ("   AND ")
		.append ("ACCOUNTNUMBER")
		.append (" = ? ")
        .toString ();

	/**
	 * The row is matched on both merchant and account number, the same pair used as the in-memory
	 * key.
	 */
	private static String sqlDelete = new StringBuffer ("DELETE FROM ")
        .append (ETillArchive.geteTillDatabaseOwner ())
        .append (".")
        .append ("KITCASHACCOUNTS")
        .append (" WHERE ")
		.append ("MERCHANTNUMBER")
		.append (" = ? ")
		.append ("   AND ")
		.append ("ACCOUNTNUMBER")
		.append (" = ? ")
        .toString ();


	/**
	 * Builds an account from an admin request plus the cassette parameters; any failure is logged
	 * as 0407 and rethrown as ETillCassetteException.
	 */
	private
	KitCashAccount (AdminRequest adminRequest, ParameterTable parameterTable) {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.KitCashAccount(AdminRequest, ParameterTable)"
			);
		try {
			merchantNumber = (String) adminRequest.getValue ("MERCHANTNUMBER");

			accountName = (String) adminRequest.getValue ("ACCOUNTTITLE");
			accountNumber = (String) adminRequest.getValue ("ACCOUNTNUMBER");
			bankName = (String) adminRequest.getValue ("FINANCIALINSTITUTION");

			bankHostName = (String) parameterTable.get ("$BANKHOSTNAME");
			// The port must be an Integer in the parameter table; a missing entry unboxes null,
			// throws here and ends in the catch below.
			bankPort = ((Integer) parameterTable.get ("$BANKPORT")).intValue ();

			Integer batchNumber = (Integer) adminRequest.getValue (
				"BATCHNUMBER"
			);
			// The batch number is optional; without one the account starts with no batch, so
			// getCurrentTakings and the driver's starting takings are 0.
			if (batchNumber != null) {
				Batch batch = Supervisor.retrieveBatch (
					merchantNumber,
					batchNumber.toString ()
				);

				// An unknown batch gives null from retrieveBatch, which leaves the account without
				// a batch instead of failing.
				kitCashBatch =
					batch == null ? null : (KitCashBatch) batch.getCassetteBatch ();
			} 
			else {
				kitCashBatch = null;
			}

			// accountAdmin supplies what getMerchantNumber, getAccountNumber, getAccountName and
			// getBankName return.
			accountAdmin =
				FrameworkAccountAdmin.obtainObject (
					KitCashCassette.TRACEID,
					merchantNumber,
					accountNumber
				);

			// initialize the driver with the current takings
			driver = new KitCashDriver (getCurrentTakings ());
		} catch (Exception e) {
			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0407",
				e,
				"Failed to create a KitCashAccount Object"
			);

			throw new ETillCassetteException (
				"Failed to create a KitCashAccount Object"
			);
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.KitCashAccount(AdminRequest, ParameterTable)"
			);
	}



	/**
	 * Builds an account from one KITCASHACCOUNTS row during retrieveAccounts. Merchant number,
	 * account number and bank host must be non-null, or trim throws and construction fails;
	 * account name and bank name may be null.
	 */
	private
	KitCashAccount (KitCashCassette kitCashCassette, ResultSet resultSet) {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.KitCashAccount(KitCashCassette, ResultSet)"
			);
		try {
			merchantNumber = resultSet.getString ("MERCHANTNUMBER").trim ();
			accountName = resultSet.getString ("ACCOUNTNAME");
			if (accountName != null) {
				accountName = accountName.trim ();
			}
			accountNumber = resultSet.getString ("ACCOUNTNUMBER").trim ();
			bankName = resultSet.getString ("BANKNAME");
			if (bankName != null) {
				bankName = bankName.trim ();
			}

			bankHostName = resultSet.getString ("BANKHOSTNAME").trim ();
			bankPort = resultSet.getInt ("BANKPORT");

			// getInt gives 0 for a NULL column, and updateRecord writes 0 when there is no batch,
			// so such rows look up batch "0"; if retrieveBatch returns null the account has no
			// batch.
			int batchNumber = resultSet.getInt ("BATCHNUMBER");
			Batch batch = Supervisor.retrieveBatch (
				merchantNumber,
				String.valueOf (batchNumber)
			);

			kitCashBatch =
				batch == null ? null : (KitCashBatch)batch.getCassetteBatch ();

			accountAdmin =
				FrameworkAccountAdmin.obtainObject (
					KitCashCassette.TRACEID,
					merchantNumber,
					accountNumber
				);

			// initialize the driver with the current takings
			driver = new KitCashDriver (getCurrentTakings ());

		} catch (Exception e) {
			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0407",
				e,
				"Failed to create a KitCashAccount Object"
			);

			// Unlike the request-based constructor, this passes the cassette along with the
			// exception.
			throw new ETillCassetteException (
				"Failed to create a KitCashAccount Object",
				kitCashCassette
            );
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.KitCashAccount(KitCashCassette, ResultSet)"
			);
	}


	/**
	 * Settles the open batch with the bank. It expects a batch to be open, because kitCashBatch is
	 * dereferenced for its number before anything checks it.
	 */
	public void
	close (APIResponse apiResponse)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.close"
			);

		// print close message
		System.out.println (KitCashCassette.lineSeparator + 
			"KitCash cassette received BATCHCLOSE command"
		);

		// Read from the batch before the card is touched, so this is the amount the card balance
		// must match.
		int currentTakings = getCurrentTakings ();
  
		if (Trace.isAnyoneTracing ()) {
			Trace.traceDebug (
				KitCashCassette.TRACEID,
				"-------------------------------------------------------"
			);

			Trace.traceDebug (
				KitCashCassette.TRACEID,
				"Totals payments for batch " + kitCashBatch.getBatchNumber ()
					+ " are " + currentTakings
			);
		}
      	 
		System.out.println ("Totals payments for batch " +
			kitCashBatch.getBatchNumber () + " are " + currentTakings
		);

		try {
			KitCashMessageWrapper feedback;

			// the card balance must match the takings before it is transferred to the bank
			int balance = getDriver ().getBalance ();
  
			if (Trace.isAnyoneTracing ())
				Trace.traceDebug (
					KitCashCassette.TRACEID,
					"Current balance: " + balance
				);

			// Example: takings 500 against a card balance of 450 logs 0701 with the batch number,
			// 500 and 450, and aborts with 15/207 before any message reaches the bank.
			if (currentTakings != balance) {
				if (Trace.isAnyoneTracing ())
					Trace.traceDebug (
						KitCashCassette.TRACEID,
						"Takings (" + currentTakings
							+ ") does not equal card balance ("
							+ balance + ")"
					);

				ErrorLog.logError (
					KitCashCassette.TRACEID,
					"0701",
					null,
					String.valueOf (kitCashBatch.getBatchNumber ()),
					String.valueOf (currentTakings),
					String.valueOf (balance)
				);

				throw new ETillAbortOperation (
					(short)15,
					(short)207
				);
			}

				// init starts a fresh transaction on the driver, and pay produces the first
				// message for the whole balance, which the check above made equal to the takings.
				KitCashTransaction transaction = getDriver ().init ();
				KitCashMessage nextMsg = transaction.pay (balance);
				
				// print driver transaction messages
				System.out.println (KitCashCassette.lineSeparator + 
					"KitCash protocol messages:-"
				);
				System.out.println ("-------------------------");
				
				// exchange protocol messages with the bank until no more need forwarding
				while ((nextMsg != null) && nextMsg.toBeForwarded ()) {
					// Each round wraps the message with the bank name and account number from
					// accountAdmin, sends it to the bank host and port, and feeds the reply back
					// into the transaction; the loop stops when there is no message or it needs no
					// forwarding.
					feedback = new KitCashMessageWrapper (getBankName (),
						getAccountNumber (), nextMsg
					);

					System.out.println (nextMsg.toString () + 
						" --------------------> bank"
					);

					// The amount is set on every outgoing wrapper, not only on the first.
					feedback.setAmount (balance);

					feedback = feedback.getResponse (
						getBankHostName (),
						getBankPort ()
					);

					// if no reply from bank then leave
					nextMsg = null;
  					
					// With no reply, nextMsg stays null, which ends the loop and leads to the
					// KitCashException below.
					if (feedback != null) {
						nextMsg = feedback.getContents ();
	  					
						System.out.println ("merchant <-------------------- " +
							nextMsg.toString ()
						);
	  					
						feedback = null;
						nextMsg = transaction.processMsg (nextMsg);
					}
				}
  				
				// Success needs a final message that reports completion; otherwise, including when
				// the bank gave no reply, the KitCashException is handled as error 0703.
				if ((nextMsg != null) && nextMsg.isComplete ()) {
					if (Trace.isAnyoneTracing ()) {
						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"Transfer complete!"
						);

						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"Current balance: " + getDriver ().getBalance ()
    					);

						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"-------------------------------------------------------"
						);
					}
				}
				else {
					throw new KitCashException ("No message from receiver");
				}

			// The batch is closed and the field cleared before the commit, so when this account is
			// rewritten from the update list, updateRecord finds no batch and stores 0.
			kitCashBatch.close ();
			kitCashBatch = null;

			Supervisor.getThreadCommitPoint ().addToUpdateList (this);
			Supervisor.getThreadCommitPoint ().commit ();
		} catch (IOException e) {
			// On a communication failure the commit point is told not to commit, error 0702
			// records the batch, host and port, and the caller gets 12/207.
			Supervisor.getThreadCommitPoint ().noCommit ();

			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0702",
				e,
				String.valueOf (kitCashBatch.getBatchNumber ()),
				getBankHostName (),
				String.valueOf (getBankPort ())
			);

			throw new ETillAbortOperation (
				(short)12,
				(short)207
			);
		} catch (KitCashException e) {
			// A protocol failure also skips the commit, logs 0703 with the batch number and
			// returns 15/207.
			Supervisor.getThreadCommitPoint ().noCommit ();

			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0703",
				e,
				String.valueOf (kitCashBatch.getBatchNumber ())
			);

			throw new ETillAbortOperation (
				(short)15,
				(short)207
			);
		}

		// Return codes 0/0 are reached only after the transfer completed and the commit ran.
		apiResponse.setReturnCodes (
			(short) 0,
			(short) 0
		);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.close"
			);
	}


	/**
	 * Builds an account from the request, registers it in the shared table and commits at once
	 * through the create list. A constructor failure propagates before the table is touched;
	 * retrieveAccounts must already have created the table.
	 */
	protected static
	KitCashAccount createObject (
		AdminRequest adminRequest,
		ParameterTable paramaterTable,
		APIResponse apiResponse
	)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.createObject"
			);

		KitCashAccount kitCashAccount =
			new KitCashAccount (adminRequest, paramaterTable);

		String merchantNumber = (String) adminRequest.getValue ("MERCHANTNUMBER");
		String accountNumber = (String) adminRequest.getValue ("ACCOUNTNUMBER");

		// Example: merchant "1001" and account "7" give the key "1001/7", the form getAccount
		// looks up; String.valueOf turns a null merchant into "null".
		accounts.put (new StringBuffer (String.valueOf (merchantNumber))
			.append ("/")
			.append (accountNumber)
			.toString (),
		kitCashAccount
		);

		Supervisor.getThreadCommitPoint ().addToCreateList (kitCashAccount);
		Supervisor.getThreadCommitPoint ().commit ();

		apiResponse.setReturnCodes (
			(short) 0,
			(short) 0
		);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.createObject"
			);

		return kitCashAccount;
	}


	/**
	 * Inserts a new row for this account. The batch number is always written as 0 here, even when
	 * the request named a batch; updateRecord stores the real number later.
	 */
	public void
	createRecord (Connection connection)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.createRecord"
			);

		try {
			PreparedStatement preparedStatement =
				connection.prepareStatement (sqlCreate);

			// The index advances once per value, so the calls below must keep the sqlCreate column
			// order.
			int parameterIndex = 1;
			preparedStatement.clearParameters ();

			ETillArchive.addString (
				merchantNumber,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				accountName,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				accountNumber,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				bankName,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				bankHostName,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addInteger (
				new Integer (bankPort),
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addInteger (
				new Integer (0),
				preparedStatement,
				parameterIndex++
			);

			if (Trace.isAnyoneTracing ())
				Trace.traceDatabaseWrite (KitCashCassette.TRACEID, sqlCreate);

			preparedStatement.executeUpdate ();
			preparedStatement.close ();
		} catch (SQLException e) {
			// Failure is logged as 0202 with account, merchant and SQL error text, then aborts
			// with 14/0.
			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0202",
				e,
				accountNumber,
				merchantNumber,
				e.toString ()
			);

			throw new ETillAbortOperation (
				(short)14,
				(short)0
			);
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.createRecord"
			);
	}


	/**
	 * Removes the account from the shared table and commits its deletion. The key comes from the
	 * request, not from this object, so the two must name the same account for the right entry to
	 * be removed.
	 */
	protected void
	deleteObject (
		AdminRequest adminRequest,
		ParameterTable paramaterTable,
		APIResponse apiResponse
	)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.deleteObject"
			);

		String merchantNumber = (String) adminRequest.getValue ("MERCHANTNUMBER");
		String accountNumber = (String) adminRequest.getValue ("ACCOUNTNUMBER");

		accounts.remove (new StringBuffer (String.valueOf (merchantNumber))
			.append ("/")
			.append (accountNumber)
			.toString ()
		);

		Supervisor.getThreadCommitPoint ().addToDeleteList (this);
		Supervisor.getThreadCommitPoint ().commit ();

		apiResponse.setReturnCodes (
			(short) 0,
			(short) 0
		);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.deleteObject"
			);
	}


	/**
	 * Deletes the row matching this object's own merchant and account number fields.
	 */
	public void
	deleteRecord (Connection connection)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.deleteRecord"
			);

		try {
			PreparedStatement preparedStatement =
				connection.prepareStatement (sqlDelete);

			int parameterIndex = 1;
			preparedStatement.clearParameters ();

			ETillArchive.addString (
				merchantNumber,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				accountNumber,
				preparedStatement,
				parameterIndex++
			);

			if (Trace.isAnyoneTracing ()) {
				Trace.traceDatabaseWrite (KitCashCassette.TRACEID, sqlDelete);
			}

			preparedStatement.executeUpdate ();
			preparedStatement.close ();
		} catch (SQLException e) {
			// Failure is logged as 0203 and aborts with 14/0, the same code updateRecord uses.
			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0203",
				e,
				accountNumber,
				merchantNumber,
				e.toString ()
			);

			throw new ETillAbortOperation (
				(short)14,
				(short)0
			);
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.deleteRecord"
			);
	}


	/**
	 * Looks up the shared table and returns null when no account has that key; it needs
	 * retrieveAccounts to have created the table first.
	 */
	public static KitCashAccount
	getAccount (String merchantNumber, String accountNumber) {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccount"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceDebug (
				KitCashCassette.TRACEID,
				"looking for account [" + merchantNumber + "/" +
					accountNumber + "]"
			);

		KitCashAccount kitCashAccount = (KitCashAccount) accounts.get (
			merchantNumber + "/" + accountNumber
		);

		// toString also reads the driver balance, so this trace does more than format fields.
		if (kitCashAccount != null && Trace.isAnyoneTracing ())
			Trace.traceDebug (
				KitCashCassette.TRACEID,
				"found account [" + kitCashAccount.toString () + "]"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccount"
			);

		return kitCashAccount;
	}



	/**
	 * Returns the title held by accountAdmin, not the accountName field that modifyObject changes.
	 */
	public String
	getAccountName () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccountName"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccountName"
			);

		return ( (AccountAdmin)accountAdmin).getAccountTitle ();
	}



	/**
	 * Comes from accountAdmin, which can differ from the field used as the database key.
	 */
	public String
	getAccountNumber () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccountNumber"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getAccountNumber"
			);

		return ( (AccountAdmin)accountAdmin).getAccountNumber ();
	}


	/**
	 * The field set by both constructors and by modifyObject.
	 */
	public String
	getBankHostName () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankHostName"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankHostName"
			);

		return bankHostName;
	}


	/**
	 * Comes from accountAdmin rather than the bankName field.
	 */
	public String
	getBankName () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankName"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankName"
			);

		return ( (AccountAdmin)accountAdmin).getFinancialInstitutionTitle ();
	}


	/**
	 * The port close connects to when it sends messages to the bank.
	 */
	public int
	getBankPort () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankPort"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBankPort"
			);

		return bankPort;
	}


	/**
	 * Returns the open batch, creating one if none exists. Creation is synchronized so concurrent
	 * callers get the same batch. The new batch and this account are only queued on the commit
	 * point; the caller's commit writes both.
	 */
	public KitCashBatch
	getBatch ()
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBatch"
			);

		synchronized (this) {
			if (kitCashBatch == null) {
				Batch batch = Supervisor.createBatch (
					merchantNumber,
					accountNumber,
					KitCashCassette.PaymentType
				);

				// New batches start in state 1; recoverInvalidPurchases looks for state 3.
				batch.setCurrentState (1);

				Supervisor.getThreadCommitPoint ().addToCreateList (batch);

				kitCashBatch = (KitCashBatch) batch.getCassetteBatch ();

				// Queued so that updateRecord later stores the new batch number on this account's
				// row.
				Supervisor.getThreadCommitPoint ().addToUpdateList (this);
			}
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getBatch"
			);

		return kitCashBatch;
	}


	// Returns the current takings for this account.
	public int
	getCurrentTakings ()
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getCurrentTakings"
			);

		// Without a batch the result is 0, and this early return skips the exit trace.
		if (kitCashBatch == null) {
			return 0;
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getCurrentTakings"
			);

		return kitCashBatch.getCurrentTakings ();
	}



	public KitCashDriver
	getDriver () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getDriver"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getDriver"
			);

		return driver;
	}

	/**
	 * Read from accountAdmin; the exit trace uses its own spelling of the method name.
	 */
	public String
	getMerchantNumber () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.getMerchantNumber"
			);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.getMerchaneNumber"
			);

		return ( (AccountAdmin)accountAdmin).getMerchantNumber ();
	}


	/**
	 * True when the shared table holds at least one account; it needs the table to exist.
	 */
	public static boolean
	hasAccounts () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.hasAccounts"
			);

		boolean returnValue = false;

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.hasAccounts"
			);

		if (accounts.size () > 0) {
			returnValue = true;
		}

		return returnValue;
	}


	/**
	 * Replaces the fields from the request and parameters and queues an update, but does not
	 * commit. Only host, port and batch reach the table, matched on the new merchant and account
	 * number; the shared table key is left unchanged.
	 */
	protected void
	modifyObject (
		AdminRequest adminRequest,
		ParameterTable parameterTable,
		APIResponse apiResponse
	)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.modifyObject"
			);

		//import admin request
		merchantNumber = (String) adminRequest.getValue ("MERCHANTNUMBER");
		accountName = (String) adminRequest.getValue ("ACCOUNTTITLE");
		accountNumber = (String) adminRequest.getValue (
			"ACCOUNTNUMBER"
		);
		bankName = (String) adminRequest.getValue ("FINANCIALINSTITUTION");

		//get bank connection details from the parameter table
		bankHostName = (String) parameterTable.get ("$BANKHOSTNAME");
		// Here a missing $BANKPORT is not caught, so the unboxing error reaches the caller.
		bankPort = ((Integer) parameterTable.get ("$BANKPORT")).intValue ();

		Supervisor.getThreadCommitPoint ().addToUpdateList (this);

		apiResponse.setReturnCodes (
			(short) 0,
			(short) 0
		);

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.modifyObject"
			);
	}


	/**
	 * Finds every batch in state 3 and marks its orders complete. A failure on one batch is traced
	 * and the scan moves on; SQL errors are logged as 0982, and the query is always ended.
	 */
	public static void
	recoverInvalidPurchases () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.recoverInvalidPurchases"
			);

		// The MERCHANTNAME column read here is passed to retrieveBatch as the merchant number.
		String sql = new StringBuffer ("SELECT DISTINCT A.")
			.append ("MERCHANTNAME")
			.append (", A.")
			.append ("ACCOUNTNUMBER")
			.append (", A.")
			.append ("BATCHNUMBER")
			.append (" FROM ")
			.append (ETillArchive.geteTillDatabaseOwner ())
			.append (".")
			.append ("ETBATCH")
			.append (" A ")
			.append ("WHERE A.")
			.append ("CURRENTSTATE")
			.append (" = ")
			.append (3)
			.toString ();

		// The archive lock is held for the whole scan, including each batch's recovery.
		synchronized (ETillArchive.getArchiveLock ()) {
			ETillArchive archive = new ETillArchive ();

			try {
				ResultSet resultSet = archive.beginQuery (sql);

				boolean foundInvalid = false;
				String merchantNumber = null;
				String accountNumber = null;
				String batchNumber = null;

				while (resultSet.next ()) {
					foundInvalid = true;

					merchantNumber =
						resultSet.getString ("MERCHANTNAME").trim ();
					accountNumber =
						resultSet.getString ("ACCOUNTNUMBER").trim ();
					batchNumber = resultSet.getString ("BATCHNUMBER");

					if (Trace.isAnyoneTracing ())
						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"KitCashPurchase: recoverInvalidPurchases(): account " +
								accountNumber + " for merchant " + merchantNumber +
								" is invalid.  Attempting to recover it..."
						);

					try {
						Batch batch = Supervisor.retrieveBatch (
							merchantNumber,
							batchNumber
						);

						// A batch that cannot be retrieved is skipped without a trace; one without
						// a cassette batch is traced and skipped.
						if (batch != null) {
							KitCashBatch kBatch =
								(KitCashBatch) batch.getCassetteBatch ();

							if (kBatch == null) {
								if (Trace.isAnyoneTracing ())
									Trace.traceDebug (
										KitCashCassette.TRACEID,
										"KitCashPurchase: recoverInvalidPurchases(): batch no longer exists! Cannot recover!"
									);

								continue;
							}

							kBatch.markOrdersAsComplete ();

							if (Trace.isAnyoneTracing ())
								Trace.traceDebug (
									KitCashCassette.TRACEID,
									"KitCashPurchase: recoverInvalidPurchases(): account recovered successfully!"
								);
						}
					} catch (ETillAbortOperation eAbort) {
						if (Trace.isAnyoneTracing ())
							Trace.traceDebug (
								KitCashCassette.TRACEID,
								"KitCashPurchase: recoverInvalidPurchases(): exception " +
									eAbort.toString () + " occurred recovering batch."
							);
					}
				}

				// An empty result only produces a trace message.
				if (!foundInvalid)
					if (Trace.isAnyoneTracing ())
						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"KitCashPurchase: recoverInvalidPurchases(): all accounts are in a valid state"
						);
			} catch (SQLException e) {
				ErrorLog.logError (
					KitCashCassette.TRACEID,
					"0982",
					e
				);
			} finally {
				try {
					archive.endQuery ();
				} catch (SQLException e) {
					ErrorLog.logError (
						KitCashCassette.TRACEID,
						"0469",
						e
					);
				}
			}
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.recoverInvalidPurchases"
			);
	}


	/**
	 * Replaces the shared table and loads every stored account. Any failure is logged as 0408 and
	 * thrown as ETillCassetteException, and accounts loaded before it stay in the new table.
	 */
	public static void
	retrieveAccounts (KitCashCassette kitCashCassette)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.retrieveAccounts"
			);

		accounts = new Hashtable ();

		ETillArchive archive = new ETillArchive ();
		synchronized (ETillArchive.getArchiveLock ()) {
			try {
				ResultSet resultSet = archive.beginQuery (
					new StringBuffer ("SELECT * FROM ")
						.append (ETillArchive.geteTillDatabaseOwner ())
						.append (".")
						.append ("KITCASHACCOUNTS")
						.toString ()
				);

				while (resultSet.next ()) {
					// Looking each row up first means that, of two rows with the same merchant and
					// account, only the first is kept.
					KitCashAccount account = getAccount (
						resultSet.getString ("MERCHANTNUMBER").trim (),
						resultSet.getString ("ACCOUNTNUMBER").trim ()
					);
					if (account == null) {
						account = new KitCashAccount (kitCashCassette, resultSet);

						// The key is built from accountAdmin's values rather than the trimmed row
						// values, so lookups work only when the two agree.
						accounts.put (account.getMerchantNumber () + "/" +
							account.getAccountNumber (), account
						);
					}

					if (Trace.isAnyoneTracing ()) {
						Trace.traceDebug (
							KitCashCassette.TRACEID,
							"KitCashAccount: retrieved account" +
								KitCashCassette.lineSeparator +
								account.toString ()
						);
					}
				}
			} 
			catch (Exception e) {
				ErrorLog.logError (
					KitCashCassette.TRACEID,
					"0408",
					null,
					e.getMessage ()
				);

				throw new ETillCassetteException (
					"Failed to retrieve KitCashAccounts",
					kitCashCassette
				);
			} 
			finally {
				try {
					archive.endQuery ();
				} 
				catch (SQLException e) {
					ErrorLog.logError (
						KitCashCassette.TRACEID,
						"0469",
						e
					);
				}
			}
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.retrieveAccounts"
			);
	}


	/**
	 * Produces one "NAME = value" line per field. Name, number and bank come from accountAdmin,
	 * the batch number is blank when none is open, and the card balance is read from the driver.
	 */
	public String
	toString () {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.toString"
			);

		String string = new String ();

		string =
			new StringBuffer ("MERCHANTNUMBER")
			.append (" = '")
			.append (getMerchantNumber ())
			.append ("'")
			.append (KitCashCassette.lineSeparator)

			.append ("ACCOUNTNAME")
			.append (" = '")
			.append (getAccountName ())
			.append ("'")
			.append (KitCashCassette.lineSeparator)

			.append ("ACCOUNTNUMBER")
			.append (" = '")
			.append (getAccountNumber ())
			.append ("'")
			.append (KitCashCassette.lineSeparator)

			.append ("BANKNAME")
			.append (" = '")
			.append (getBankName ())
			.append ("'")
			.append (KitCashCassette.lineSeparator)

			.append ("BANKHOSTNAME")
			.append (" = '")
			.append (getBankHostName ())
			.append ("'")
			.append (KitCashCassette.lineSeparator)

			.append ("BANKPORT")
			.append (" = ")
			.append (getBankPort ())
			.append (KitCashCassette.lineSeparator)

			.append ("BATCHNUMBER")
			.append (" = ")
			.append (kitCashBatch == null ? "" : kitCashBatch.getBatchNumber ())
			.append (KitCashCassette.lineSeparator)

            .append ("Amount on KitCash card = ")
            .append (driver.getBalance ())
			.append (KitCashCassette.lineSeparator)

			.toString ();

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.toString"
			);

		return string;
	}


	/**
	 * Rewrites host, port and batch number; the parameters must follow sqlUpdate's order: host,
	 * port, batch, merchant, account.
	 */
	public void
	updateRecord (Connection connection)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionEntry (
				KitCashCassette.TRACEID,
				"KitCashAccount.updateRecord"
			);
		try {
			PreparedStatement preparedStatement =
				connection.prepareStatement (sqlUpdate);
			int parameterIndex = 1;

			preparedStatement.clearParameters ();
			
			if (Trace.isAnyoneTracing ())
				Trace.traceDatabaseWrite (KitCashCassette.TRACEID, sqlUpdate);

			ETillArchive.addString (
				bankHostName,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addInteger (
				new Integer (bankPort),
				preparedStatement,
				parameterIndex++
			);

			// With no batch "0" is stored; for a batch numbered "42", Integer.valueOf gives 42,
			// and a non-numeric number throws NumberFormatException, which this catch does not
			// handle.
			String tempBatchNumber = null;

			if (kitCashBatch != null)
				tempBatchNumber = kitCashBatch.getBatchNumber ();
			else
				tempBatchNumber = new String ("0");

			Integer storedBatchNumber = new Integer (0);

			if (tempBatchNumber != null) {
				storedBatchNumber = Integer.valueOf (tempBatchNumber);
			}

			ETillArchive.addInteger (storedBatchNumber, preparedStatement, parameterIndex++);
			
			ETillArchive.addString (
				merchantNumber,
				preparedStatement,
				parameterIndex++
			);
			ETillArchive.addString (
				accountNumber,
				preparedStatement,
				parameterIndex++
			);

			preparedStatement.executeUpdate ();
			preparedStatement.close ();
		} 
		catch (SQLException sqlException) {
			// Logged under 0203, the same code deleteRecord uses, then aborts with 14/0.
			ErrorLog.logError (
				KitCashCassette.TRACEID,
				"0203",
				sqlException,
				accountNumber,
				merchantNumber,
				sqlException.toString ()
			);

			throw new ETillAbortOperation (
				(short)14,
				(short)0
			);
		}

		if (Trace.isAnyoneTracing ())
			Trace.traceFunctionExit (
				KitCashCassette.TRACEID,
				"KitCashAccount.updateRecord"
			);
	}

}
