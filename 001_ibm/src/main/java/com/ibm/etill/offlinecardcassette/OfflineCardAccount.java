package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * One object exists per merchant number and account number pair, held in a static table that
 * retrieveAccount reads. Each is stored as a row of OFFLINECARDACCOUNT through the Archivable
 * methods, and its currency sets how amounts are formatted.
 */
public final class OfflineCardAccount 
                    implements OfflineCardConstants, Archivable
{
	static private final String COPYRIGHT =
		" Licensed Materials - Property of IBM (c) Copyright "
		+ "IBM Corporation 1997, 2001.  All Rights Reserved.  "
		+ " US Government Users Restricted Rights - Use, duplication or "
		+ " disclosure restricted by GSA ADP Schedule Contract with IBM "
		+ "Corp.";


	//**************************************************************************
	// Data Members
	//**************************************************************************

	static private Hashtable clsAccountList = new Hashtable();

	private String objAccountNumber = null;
	private String objMerchantNumber = null;
	private Integer objBatchCloseTime = null;


	private AccountAdmin objFrameworkAccount;
	private String objCurrency;
	private String objExp10;
    private NumberFormat objFormatter; 
    private double objDoubleExp10;


	//**************************************************************************
	// Startup Methods
	//**************************************************************************

	/**
	 * Resurrects all the accounts.
	 *
	 * @exception ETillAbortOperation
	 * Thrown if there are any problems resurrecting the objects.
	 */
	static public void resurrectAccounts()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.resurrectAccounts()");

		String varSelect =
			" SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
			+ "OFFLINECARDACCOUNT";

		ETillArchive varDatabase = new ETillArchive();
		ResultSet varResult;

		try {

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseRead("OfflineCard", "\n" + varSelect);

			varResult = varDatabase.beginQuery(varSelect);

			//
			// Loop through all the accounts in the database.
			//

			while (varResult.next() == true) {

				// The constructor registers each account in the static table, so the new object
				// does not need to be kept here.
				new OfflineCardAccount(varResult);

			}

		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount SQL Exception caught.\n\tPRC = 14\n\tRC = 21000");
			ErrorLog.logError("OfflineCard", "2000", varException);
			// Any SQL error stops the whole load; accounts read before it stay registered.
			throw new ETillAbortOperation((short) 14, (short) 21000);

		} finally {

			try {

				// This runs on both success and failure. A failure here is only logged, so it
				// neither masks the original SQL error nor aborts a load that succeeded.
				varDatabase.endQuery();

			} catch (SQLException varException) {

				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount SQL Exception caught.\n\tPRC = 14\n\tRC = 21001");
				ErrorLog.logError("OfflineCard", "2001", varException);

			}

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.resurrectAccounts()");

	}


	/**
	 * Verify account information prior to allowing administration to start
	 *
	 * @return 
	 * true if verification passed; false otherwise.
	 */
	static public boolean verifyAccounts()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.verifyAccounts()");


		// No check is made, so administration always starts.
		boolean varResult = true; /* Assume still good*/

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.verifyAccounts()");

		return (varResult);
	}


	/**
	 * This method is called to initialize the accounts; it has nothing to do.
	 *
	 * @exception ETillAbortOperation
	 * Thrown if there are any problems initializing the objects.
	 */
	static public void initializeAccounts()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.initializeAccounts()");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.initializeAccounts()");

	}


	/**
	 * This method retreives the account object which corresponds to the
	 * specified merchant and account number.  If no account corresponds to
	 * them, null is returned.
	 *
	 * @param	argMerchantNumber
	 *	The merchant number of the account to be returned.
	 *
	 * @param	argAccountNumber
	 *	The account number of the account to be returned.
	 *
	 * @return The account with the specified account number.
	 */
	static public OfflineCardAccount retrieveAccount(String argMerchantNumber, String argAccountNumber)
	{
		// This looks only at the in-memory table and returns null when no account with that pair
		// has been created or resurrected.
		return ((OfflineCardAccount) clsAccountList.get(new AdminObjectKey(argMerchantNumber, argAccountNumber)));
	}

	/**
	 * This method retreives the account object which corresponds to the
	 * specified currency.  If no account corresponds to this merchantNumber and currency, null is returned.
	 *
	 * @param	argMerchantNumber
	 *	The merchant number of the account to be returned.
	 *
	 * @param 	argCurrency
	 *	The currency of the account to be returned.
	 *
	 * @return	The account with the specified merchant number and currency.
	 */
	static public OfflineCardAccount retrieveAccount(String argMerchantNumber, short argCurrency)
			throws ETillAbortOperation
	{
		/* Quotes in the merchant number are doubled so they stay inside the literal. */
		String varSelect =
			" SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
			+ "OFFLINECARDACCOUNT" + " WHERE "
			+ "MerchantNumber" + " = '" + String.valueOf(argMerchantNumber).replace("'", "''") + "' AND " + "Currency" +
			" = '" + Amount.currencyAsString(argCurrency) + "'";

		// The currency is matched in the database, then the account number found there is looked
		// up in the in-memory table, so a row without a registered object also yields null. A null
		// merchant number is matched as the text null.
		ETillArchive varDatabase = new ETillArchive();
		ResultSet varResult;
		String varAccountNumber;

		try {

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseRead("OfflineCard", "\n" + varSelect);

			varResult = varDatabase.beginQuery(varSelect);

			// Only the first matching row is used; validateCreateRequest rejects a second account
			// for the same merchant and currency.
			if (varResult.next()) {

				varAccountNumber = ETillArchive.readString(varResult, "AccountNumber");

			} else {

				varAccountNumber = null;

			}

		}
		catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQLException caught.\n\tPRC = 14\n\tRC = 21000");
			// This path only traces the error and does not write to the error log.
			throw new ETillAbortOperation((short) 14, (short) 21000);


		} finally {

			try {

				varDatabase.endQuery();
			}
			catch (SQLException varException) {
				
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQL Exception caught.\n\tPRC = 14\n\tRC = 21001");

			}

		}

		if (varAccountNumber != null)

			return ((OfflineCardAccount) clsAccountList.get(new AdminObjectKey(argMerchantNumber, varAccountNumber)));

		else

			return ((OfflineCardAccount) null);


	}


	/**
	 * This method validates the account creation request.  If any of the
	 * providid parameters are missing or invalid, and appropriate ETillAbortOperation
	 * is thrown.
	 *
	 * @param	argRequest
	 *	The account creation request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception	ETillAbortOperation
	 *	This exception is thrown in the case of invalid parameters.
	 */
	static public void validateCreateRequest(AdminRequest argRequest,
			APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.validateCreateRequest()");

		// Protocol data may be null, so it is checked before any parameter is read.
		ParameterTable varParameters = argRequest.getProtocolData();

		/* Verify the existence of the CURRENCY parameter. */

		if (varParameters == null || varParameters.get("$CURRENCY") == null) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount Currency parameter is missing. \n\tPRC = 3\n\tRC = 1060");
			throw new ETillAbortOperation((short) 3, (short)1060);

		}

		/* Verify the existence of the BATCHCLOSETIME parameter but do not fail if its not there */

		if (varParameters.get("$BATCHCLOSETIME") == null) {

			// A missing close time is only traced; the account is then created with a null close
			// time.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount BatchCloseTime is not specified \n\tPRC = 3\n\tRC = 1099");

		}

		/* Validate the Currency parameter. */

		String varCurrency = (String) varParameters.get("$CURRENCY");
		// A currency is supported only when neither its Exp10 nor its Language lookup returns
		// null.
		String varExp10 = ErrorLog.lookupMessageText("OfflineCard", varCurrency + ".Exp10");
		String varLanguage = ErrorLog.lookupMessageText("OfflineCard", varCurrency + ".Language");

		if (varExp10 == null || varLanguage == null) {

			if (Trace.isAnyoneTracing())
        		Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount Currency not supported. \n\tPRC = 7\n\tRC = 1060");
			throw new ETillAbortOperation((short) 7, (short)1060);

		}

		/* Verify that another account with the same currency does not exist */

		OfflineCardAccount varAccountTest = retrieveAccount((String) argRequest.getValue("MERCHANTNUMBER"), Short.parseShort(varCurrency));

		// Each merchant may hold one account per currency, and a second one is rejected with
		// 8/1060. The currency must also parse as a short, or the check above throws
		// NumberFormatException.
		if (varAccountTest != null) {

			throw new ETillAbortOperation((short) 8, (short)1060);

		}

		// Success codes are set only after every check passes.
		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.validateCreateRequest()");
	}


	/**
	 * This method validates the account modification request.  If any of the
	 * providid parameters are invalid, and appropriate ETillAbortOperation
	 * is thrown.
	 *
	 * @param	argRequest
	 *	The account modification request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception	ETillAbortOperation
	 *	This exception is thrown in the case of invalid parameters.
	 */
	static public void validateModifyRequest(AdminRequest argRequest,
			APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.validateModifyRequest()");

		ParameterTable varParameters = argRequest.getProtocolData();

		/* The currency may not be modified; only the batch close time can be. */

		if (varParameters != null && varParameters.size() > 0 && 
		    varParameters.get("$CURRENCY") != null) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount can only modify batch close time. \n\tPRC = 58\n\tRC = 1060");
			throw new ETillAbortOperation((short) 58, (short)1060);

		}

		// A request with no protocol data, or with only a close time, passes.
		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.validateModifyRequest()");
	}


	//**************************************************************************
	// Creators
	//**************************************************************************

	/**
	 * Used to resurrect an account object from the database.
	 *
	 * @param	argResultSet
	 *	The result set corresponding to this single object.
	 *
	 * @exception	SQLException
	 *	Represents any problem with accessing the database.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems initializing the object.
	 */
	protected OfflineCardAccount(ResultSet argResultSet)
			throws SQLException, ETillAbortOperation
	{
		// Rebuilds an account from one row. It is not added to the create list because the row
		// already exists.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.OfflineCardAccount()");

		/* Retrieve the data members from the result set. */

		objMerchantNumber = ETillArchive.readString(argResultSet, "MerchantNumber");
		objAccountNumber = ETillArchive.readString(argResultSet, "AccountNumber");
		objCurrency = ETillArchive.readString(argResultSet, "Currency");
		objBatchCloseTime = ETillArchive.readInteger(argResultSet, "BatchCloseTime");

		/* Invoke the common initialization method. */

		initializeAccount();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.OfflineCardAccount()");
	}


	/**
	 * This constructor is invoked when a new account is created.  The
	 * constructor intializes all of the data members, registers the object
	 * so that it will be saved, and completes.
	 *
	 * @param	argRequest
	 *	The account creation request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems initializing the object.
	 */
	public OfflineCardAccount(AdminRequest argRequest,
			APIResponse argResponse)
			throws ETillAbortOperation
	{
		// Protocol data must be non-null here; validateCreateRequest ensures it holds a currency.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.OfflineCardAccount()");

		ParameterTable varParameters = argRequest.getProtocolData();

		/* Initiate the data members from the request. */

		objMerchantNumber = (String) argRequest.getValue("MERCHANTNUMBER");
		objAccountNumber = (String) argRequest.getValue("ACCOUNTNUMBER");
		objCurrency = (String) varParameters.get("$CURRENCY");
		// The close time is optional and stays null when absent; a value of any type other than
		// Integer fails the cast.
		objBatchCloseTime = (Integer) varParameters.get("$BATCHCLOSETIME");

		/* Initialize the account. */

		initializeAccount();
		// The account is queued for insertion at commit only after initializeAccount succeeds, so
		// a failing currency setup writes no row.
		Supervisor.getThreadCommitPoint().addToCreateList(this);

		argResponse.setReturnCodes((short) 0, (short) 0);


		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.OfflineCardAccount()");
	}


	/**
	 * This method perform common initialization of the object.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems initializing the object.
	 */
	private void initializeAccount()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.initializeAccount()");

		/* Get the corresponding account of the framework. */

		objFrameworkAccount = Admin.getAccountAdminObject("OfflineCard", objMerchantNumber, objAccountNumber);
		objExp10 = ErrorLog.lookupMessageText("OfflineCard", objCurrency + ".Exp10");
		String varLanguage = ErrorLog.lookupMessageText("OfflineCard", objCurrency + ".Language");
		String varCountry = ErrorLog.lookupMessageText("OfflineCard", objCurrency + ".Country");
		// Locale rejects a null country, so a missing country entry becomes the empty string and
		// only the language shapes the format.
		if (varCountry == null)
			varCountry = "";

        Locale varLocale = null;

        // A lookup that finds no text is detected by this marker inside the returned string. The
        // account then falls back to the default locale and an exponent of -2, so amounts still
        // format with two fraction digits.
        if (varLanguage.indexOf("Message text not found") >= 0) {

            varLocale = Locale.getDefault();
            objExp10 = "-2";

        } else {

            varLocale = new Locale(varLanguage, varCountry);

        }

        objFormatter = NumberFormat.getInstance(varLocale);

        // The exponent must be an integer string; anything else makes parseInt throw
        // NumberFormatException and the account is never registered.
        int varExp10 = Integer.parseInt(objExp10);

        // A negative exponent gives that many fixed fraction digits, e.g. -2 gives exactly two, so
        // 5 shows as 0.05. A zero or positive exponent shows whole numbers only.
        if (varExp10 < 0) {

            objFormatter.setMaximumFractionDigits(-varExp10);
            objFormatter.setMinimumFractionDigits(-varExp10);

        } else {

            objFormatter.setMaximumFractionDigits(0);
            objFormatter.setMinimumFractionDigits(0);

        }

		// Held as a double for Math.pow in convertAmount; it equals the parsed exponent.
		objDoubleExp10 = varExp10;

		// Registration is the last step, so an account whose currency setup throws above is never
		// placed in the table.
		addAccountToList();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.initializeAccount()");
	}


	/**
	 * This method adds this account object to the list of accounts, so that it
	 * can be retrieved by the merchant and account number.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems adding this object to list.
	 */
	private void addAccountToList()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.addAccountToList()");

		// Hashtable.put replaces any account already held under the same merchant and account
		// number pair, so the latest object wins.
		clsAccountList.put(new AdminObjectKey(getMerchantNumber(), getAccountNumber()), this);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.addAccountToList()");
	}


	//**************************************************************************
	// Implementation of the Archivable Interface
	//**************************************************************************

	/**
	 * This method inserts the object into the database.
	 *
	 * @param	argConnection
	 * 	The connection to the database.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems creating the object in the database.
	 */
	public void createRecord(Connection argConnection)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.createRecord()");

		try {

			String varInsert =

				" INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "."
				+ "OFFLINECARDACCOUNT" + " ("
				+ "MerchantNumber" + ", "
				+ "AccountNumber" + ", "
				+ "Currency" + ", "
				+ "BatchCloseTime"
				+ ") VALUES (?, ?, ?, ?)"

			;

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard",
					"\n" + varInsert + "\n" +
					"MerchantNumber" + " = " + getMerchantNumber() + "\n" +
					"AccountNumber" + " = " + getAccountNumber() + "\n" +
					"Currency" + " = " + getCurrency() + "\n" +
					"BatchCloseTime" + " = " + getBatchCloseTime());

			PreparedStatement varStatement = argConnection.prepareStatement(varInsert);

			varStatement.clearParameters();

			// Bind positions follow the column list: merchant, account, currency, close time.
			ETillArchive.addString(getMerchantNumber(), varStatement, 1);
			ETillArchive.addString(getAccountNumber(), varStatement, 2);
			// getCurrency re-derives the text from the stored code, so objCurrency must parse as a
			// short.
			ETillArchive.addString(getCurrency(), varStatement, 3);
			ETillArchive.addInteger(getBatchCloseTime(), varStatement, 4);
			varStatement.executeUpdate();
			varStatement.close();

		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount SQLException caught.\n\tPRC = 14\n\tRC = 21003");
			ErrorLog.logError("OfflineCard", "2004", varException, getMerchantNumber(), getAccountNumber());
			throw new ETillAbortOperation((short) 14, (short) 21003);

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.createRecord()");
	}

	/**
	 * This method updates the object in the database.
	 *
	 * @param	argConnection
	 * 	The connection to the database.
	 *
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems updating the object in the database.
	 */

	public void updateRecord(Connection argConnection)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.updateRecord()");

		try {

			String varUpdate =
				" UPDATE " + ETillArchive.geteTillDatabaseOwner() + "."
				+ "OFFLINECARDACCOUNT"
				+ " SET "
				+ "Currency" + "=?, "
				+ "BatchCloseTime" + "=? "
				+ " WHERE "
				+ "MerchantNumber" + "= ? AND "
				+ "AccountNumber" + "= ?";

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard",
					"\n" + varUpdate + "\n" +
					"Currency" + " = " + getCurrency() + "\n" +
					"BatchCloseTime" + " = " + getBatchCloseTime() + "\n" +
					"MerchantNumber" + " = " + getMerchantNumber() + "\n" +
					"AccountNumber" + " = " + getAccountNumber());

			PreparedStatement varStatement = argConnection.prepareStatement(varUpdate);

			varStatement.clearParameters();

			// Positions 1 and 2 fill SET and positions 3 and 4 the WHERE key, so an update never
			// changes the merchant or account number.
			ETillArchive.addString(getCurrency(), varStatement, 1);
			ETillArchive.addInteger(getBatchCloseTime(), varStatement, 2);
			ETillArchive.addString(getMerchantNumber(), varStatement, 3);
			ETillArchive.addString(getAccountNumber(), varStatement, 4);
			varStatement.executeUpdate();
			varStatement.close();

		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount SQLException caught.\n\tPRC = 14\n\tRC = 21005");
			ErrorLog.logError("OfflineCard", "2006", varException, getMerchantNumber(), getAccountNumber());
			throw new ETillAbortOperation((short) 14, (short) 21005);

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.updateRecord()");
	}


	/**
	 * This method deletes the object from the database.
	 *
	 * @param	argConnection
	 * 	The connection to the database.
	 *
	 * @exception	ETillAbortOperation
	 * 	Thrown if there are any problems deleting the object from the database.
	 */
	public void deleteRecord(Connection argConnection)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.deleteRecord()");

		try {

			String varDelete =
				" DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "."
				+ "OFFLINECARDACCOUNT"
				+ " WHERE "
				+ "MerchantNumber" + "= ? AND "
				+ "AccountNumber" + "= ?";

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("OfflineCard",
					"\n" + varDelete + "\n" +
					"MerchantNumber" + " = " + getMerchantNumber() + "\n" +
					"AccountNumber" + " = " + getAccountNumber());

			PreparedStatement varStatement = argConnection.prepareStatement(varDelete);

			varStatement.clearParameters();

			// Rows are deleted by the same merchant and account key used for the in-memory table.
			ETillArchive.addString(getMerchantNumber(), varStatement, 1);
			ETillArchive.addString(getAccountNumber(), varStatement, 2);
			varStatement.executeUpdate();
			varStatement.close();

		} catch (SQLException varException) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount SQLException caught.\n\tPRC = 14\n\tRC = 21007");
			ErrorLog.logError("OfflineCard", "2008", varException, getMerchantNumber(), getAccountNumber());
			throw new ETillAbortOperation((short) 14, (short) 21007);

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.deleteRecord()");
	}


	//**************************************************************************
	// Operation Methods
	// These method perform the various operations that can be performed on the
	// account.
	//**************************************************************************

	/**
	 * This method is invoked to modify the account.
	 *
	 * @param	argRequest
	 *	The account modification request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception	ETillAbortOperation
	 *	This exception is thrown in the case of a failure during the
	 * modification of the object.
	 */
	public void modifyAccount(AdminRequest argRequest,
								APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.modifyAccount()");

		ParameterTable varParameters = argRequest.getProtocolData();
		if (varParameters != null && varParameters.size() > 0) {

			// Only the close time is taken from the request; validateModifyRequest has already
			// rejected a currency.
			objBatchCloseTime = (Integer) varParameters.get("$BATCHCLOSETIME", objBatchCloseTime);
			// The row is rewritten at commit, and only when protocol data is non-empty; otherwise
			// nothing is queued.
			Supervisor.getThreadCommitPoint().addToUpdateList(this);
	
		}

		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.modifyAccount()");
	}


	/**
	 * This method is invoked to delete the account.
	 *
	 * @param	argRequest
	 *	The account deletion request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception	ETillAbortOperation
	 *	This exception is thrown in the case of a failure during the
	 * deletion of the object.
	 */
	public void deleteAccount(	AdminRequest argRequest,
								APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.deleteAccount()");

		// Brands are looked up by the merchant and account number in the request, while the table
		// entry removed below uses this object's own numbers.
		Enumeration varBrands =	OfflineCardBrand.getAccountBrands(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));

		for(Enumeration varEnum = varBrands; varEnum.hasMoreElements();) {

			OfflineCardBrand varBrand = (OfflineCardBrand) varBrands.nextElement();
			// Every brand is told of the delete before the account leaves the table.
			varBrand.deleteObject(); /* notify brand of delete operating */

		}

		// The account disappears from lookups at once, while its row is deleted only when the
		// commit point runs.
		clsAccountList.remove(new AdminObjectKey(objMerchantNumber, objAccountNumber));
		Supervisor.getThreadCommitPoint().addToDeleteList(this);

		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.deleteAccount()");
	}


	/**
	 * This method is invoked to start the account.
	 *
	 * @param	argRequest
	 *	The account start request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 * @exception   ETillAbortOperation
	 * 	Thrown if there are any problems initializing the object.
	 */
	public void startAccount(AdminRequest argRequest, APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.startAccount()");

		/*
		 * Get the brands for this account and invoke the startObject for each
		 * brand in the account.
		 */
		Enumeration varBrands =	OfflineCardBrand.getAccountBrands(objMerchantNumber, objAccountNumber);

		/* Loop through each of the brands in the account. */

		for(Enumeration varEnum = varBrands; varEnum.hasMoreElements();) {

			/* Get the brand and invoke start on the object. */

			OfflineCardBrand varBrand = (OfflineCardBrand) varEnum.nextElement();
			// Each brand of the account is started in turn; with no brands, only success is set.
			varBrand.startObject();

		}

		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.startAccount()");
	}


	/**
	 * This method is invoked to stop the Account.
	 *
	 * @param	argRequest
	 *	The account stop request provided by the framework.
	 *
	 * @param	argResponse
	 *	The response to the request gathered by this object.
	 *
	 * @exception	ETillAbortOperation
	 * 	Thrown if there are any problems stopping the object.
	 */
	public void stopAccount(AdminRequest argRequest, APIResponse argResponse)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.stopAccount()");

		/*
		 * Get the brands for this account and invoke the stopObject for each
		 * brand in the account.
		 */
		Enumeration varBrands =	OfflineCardBrand.getAccountBrands(objMerchantNumber, objAccountNumber);

		/* Loop through each of the brands in the account. */

		for(Enumeration varEnum = varBrands; varEnum.hasMoreElements();) {

			/* Get the brand and invoke stop on the object. */

			OfflineCardBrand varBrand = (OfflineCardBrand) varBrands.nextElement();
			// Each brand of the account is stopped in turn; with no brands, only success is set.
			varBrand.stopObject();

		}

		argResponse.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.stopAccount()");
	}



	//**************************************************************************
	// Batch Methods
	//**************************************************************************

	/**
	 * This method retreives the batch which corresponds to the batch number
	 * provided within the specified framework transaction.  A batch number
	 * should have been provided for the transaction prior to the invokation of
	 * this method.
	 *
	 * @param	argFrameworkTransaction
	 *	The framework transaction which provided the batch number of the
	 *	batch to be retreived.
	 *
	 * @return	The batch corresponding to the batch number provided with in
	 * 	the framework transaction.
	 *
	 * @exception	ETillAbortOperation
	 * 	Thrown if there are any problems retreiving the batch object.
	 */
	public Batch retreiveBatch(Transaction argFrameworkTransaction)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.retreiveBatch()");

		/* Verify that a batch has been created for the transaction. */

		String varBatchNumber = argFrameworkTransaction.getBatchNumber();
		// Without a batch number there is nothing to look up. The merchant, account, order and
		// transaction numbers go into message 2010 and the call fails.
		if (varBatchNumber == null) {

			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardAccount Attempting to retreive a batch for a transaction with a null batch number.\n\tPRC = 15\n\tRC = 21009");
			Vector varVector = new Vector();
			varVector.addElement(getMerchantNumber());
			varVector.addElement(getAccountNumber());
			varVector.addElement(argFrameworkTransaction.getOrder().getOrderNumber());
			varVector.addElement(argFrameworkTransaction.getTransactionNumber());
			ErrorLog.log("OfflineCard", "2010", varVector);
			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "2010", varVector));

		}

		/* Get the batch corresponding to the batch number. */

		Batch varResult =
			Supervisor.retrieveBatch(
				 getMerchantNumber(),
				varBatchNumber);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.retreiveBatch()");

		/* Return the batch to the caller. */

		return (varResult);
	}



	//**************************************************************************
	// Data Getters
	//**************************************************************************

    /**
     * This method retrieves the merchant number for this account.
     *
     * @return  The merchant number for this account.
     */
    public String getMerchantNumber()
    {
        return(objMerchantNumber);
    }

	/**
	 * This method retrieves the account number for this account.
	 *
	 * @return	The account number for this account.
	 */
	public String getAccountNumber()
	{
		return (objAccountNumber);
	}

	/**
	 * This method retrieves the currency for this account.  It automatically
	 * converts from a short to a string.
	 *
	 * @return	The currency for this account.
	 */
	public String getCurrency()
	{
		// objCurrency holds the numeric code as text; a null or non-numeric value makes parseShort
		// throw NumberFormatException.
		return (Amount.currencyAsString((short) Short.parseShort(objCurrency)));
	}

	/**
	 * This method retrieves the batch close time for this account.
	 *
	 * @return	The batch close time for this account.
	 */
	public Integer getBatchCloseTime()
	{
		return (objBatchCloseTime);
	}


	//**************************************************************************
	// Other Methods
	//**************************************************************************


	/**
	 * This method converts the entire contents of this account to a human-
	 * readable form.
	 *
	 * @return	A human-readable form of the contents of the account.
	 */
	public String toString()
	{
		// This calls getCurrency, so it throws the same way on a bad currency code.
		String varResult =
			"Merchant Number   =  " + getMerchantNumber() + "\n"
			+ "Account Number    =  " + getAccountNumber() + "\n"
			+ "Currency          =  " + getCurrency() + "\n"
			+ "BatchCloseTime    =  " + getBatchCloseTime() + "\n"
			;

		return (varResult);
	}


	/**
	 * This method would open the connection to a credit card gateway.  This
	 * cassette has no gateway, so it does nothing.
	 *
	 * @exception	ETillAbortOperation
	 * 	Thrown if there are any problems connecting to the gateway.
	 */
	private void connect()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.connect()");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.connect()");
	}


	/**
	 * This method would close the connection to a credit card gateway.  This
	 * cassette has no gateway, so it does nothing.
	 *
	 * @exception	ETillAbortOperation
	 * 	Thrown if there are any problems disconnecting from the gateway.
	 */
	private void disconnect()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.disconnect()");


		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.disconnect()");
	}


	//**************************************************************************
	// Transaction API Methods
	//
	// These methods handle the authorization, capture, void payment,
	// capture credit, void credit and settle batch operations.
	//**************************************************************************


	/**
	 * This method expires the approvals of the account.  Nothing has to be
	 * done here, so it always succeeds.
	 *
	 * @return	true
	 * The expiration completed successfully.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean expireApproval()
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.expireApproval()");

		boolean varResult = true;

		if (Trace.isAnyoneTracing())
			{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.expireApproval()");
			}
		/* Return the result to the caller. */

		return(varResult);
	}



	/**
	 * This method authorizes a payment.  The payment is denied if it carries
	 * a reason.
	 *
	 * @param	argCassettePayment
	 *	The payment to be authorized.
	 *
	 * @return	true
	 *	The authorization completed successfully.
	 *
	 * @return	false
	 *	The authorization was denied.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean authorizePayment(OfflineCardPayment argCassettePayment)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.authorizePayment()");

		boolean varResult;

		// Any reason on the payment denies it; only a payment without one is approved.
		if (argCassettePayment.getReason() != null)

			varResult = false;

		else
			varResult = true;


		if (Trace.isAnyoneTracing())
			{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.authorizePayment()");
			}

		/* Return the result to the caller. */

		return (varResult);
	}


	/**
	 * This method captures a payment.
	 *
	 * @param	argCassettePayment
	 * 	The payment to be captured for this order.
	 *
	 * @param	argAmount
	 * 	The amount to capture.
	 *
	 * @param	argOrder
	 * 	The order the payment belongs to.
	 *
	 * @return	true
	 *	The capture completed successfully.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean capturePayment(OfflineCardPayment argCassettePayment, int argAmount, Order argOrder)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.capturePayment()");

		/* Compare the capture amount with the amount approved for the order. */
		boolean varResult;
		int varDepositedAmount = 0; /* No capture object has been submitted yet. */

		// The approved amount is the order total less its unapproved part, e.g. 10000 - 2500 =
		// 7500; a capture of 8000 exceeds it.
		int varApprovedAmount = argOrder.getAmount().getAmount() - argOrder.getUnapprovedAmount();
		if (argAmount > varApprovedAmount) {

			varResult = false;

		} else {

			varResult = true;

		}

		/* The capture is accepted regardless of the comparison. */

		varResult = true;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.capturePayment()");

		/* Return the result to the caller. */

		return(varResult);
	}


	/**
	 * This method voids a payment.  It always succeeds.
	 *
	 * @param	argCassettePayment
	 *	The payment to be void.
	 *
	 * @param	argAmount
	 *	The amount to void.
	 *
	 * @return	true
	 *	The void completed successfully.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean voidPayment(OfflineCardPayment argCassettePayment, int argAmount)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.voidPayment()");

		boolean varResult;

		varResult = true;



		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.voidPayment()");

		/* Return the result to the caller. */

		return(varResult);
	}


	/**
	 * This method captures a merchandise credit.  The capture is denied if
	 * the credit carries a reason.
	 *
	 * @param	argCassetteCredit
	 * 	The merchandise credit to be captured.
	 *
	 * @return	true
	 *	The capture completed successfully.
	 *
	 * @return	false
	 *	The capture was denied.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean captureCredit(OfflineCardCredit argCassetteCredit, int argAmount, Order argOrder)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.captureCredit()");

		boolean varResult;


		// A reason on the credit denies the capture.
		if (argCassetteCredit.getReason() != null) {

			varResult = false;

		} else {

			varResult = true;

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.captureCredit()");

		/* Return the result to the caller. */

		return(varResult);
	}


	/**
	 * This method voids a merchandise credit.  It always succeeds.
	 *
	 * @param	argCassetteCredit
	 *	The merchandise credit to be void.
	 *
	 * @return	true
	 *	The void completed successfully.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean voidCredit(OfflineCardCredit argCassetteCredit)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.voidCredit()");

		boolean varResult;

		varResult = true;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.voidCredit()");

		/* Return the result to the caller. */

		return (varResult);
	}


	/**
	 * This method settles a batch.  It always succeeds.
	 *
	 * @param	argCassetteBatch
	 *	The batch to be settled.
	 *
	 * @return	true
	 *	The settlement completed successfully.
	 *
	 * @exception	ETillAbortOperation
	 *	Represents any problem with processing the request.
	 */
	public boolean settleBatch(OfflineCardBatch argCassetteBatch)
			throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardAccount.settleBatch()");

		boolean varResult;

		varResult = true;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("OfflineCard", "OfflineCardAccount.settleBatch()");

		/* Return the result to the caller. */

		return(varResult);
	}

    /**
     * Converts an amount to a decimal number formatted for the currency
     * type using the number formatter
     *
     * @param   argAmount
     *  The amount to convert.
     *
     * @return  The formatted string.
     */

    private String convertAmount(int argAmount) {

        // Minor units are scaled by ten to the exponent before formatting. With an exponent of -2,
        // 12345 becomes 123.45 and is shown with two fraction digits, grouped as the locale
        // requires.
        return(objFormatter.format(argAmount * Math.pow(10.0, objDoubleExp10)));

    }

}
