/*
 * Keeps the cassette's merchant accounts. Each account is either loaded from the CUSTOMACCOUNT
 * table or built from an admin request, then registered in a shared table keyed by merchant and
 * account number. Each account writes itself to the table through insert, update and delete
 * statements on a connection it is given. Admin create, modify and delete calls change the
 * in-memory object and queue it on the thread's commit point, while resurrectAccounts rebuilds
 * every stored account and records each merchant and method pair in the cassette's method table.
 * Payment, credit and batch calls return a verdict decided only from their arguments, and amounts
 * are formatted with a locale and decimal exponent looked up per currency.
 */
package com.ibm.etill.customofflinecassette;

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
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * CustomOfflineAccount within the Custom Offline Cassette.
 */

public final class CustomOfflineAccount implements CustomOfflineConstants, Archivable {


	/////////////////////////////////////////////
	// CONSTANTS AND CLASS OBJECTS
	/////////////////////////////////////////////


	private static final String COPYRIGHT = 
		" Licensed Materials - Property of IBM "
		+ "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   "
		+ "US Government Users Restricted Rights - Use, duplication or "
		+ " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Shared by all instances and keyed by an AdminObjectKey of merchant number and account
	 * number. addAccountToList fills it and deleteAccount removes single entries. Hashtable
	 * methods are synchronized, and a second account with the same pair replaces the first.
	 */
	private static Hashtable clsAccountList = new Hashtable();


	/////////////////////////////////////////////
	// INSTANCE OBJECTS
	/////////////////////////////////////////////


    //Variables used in Exp10 calculation
	private String                  objExp10;				//Exponent used when formatting amounts of this currency
    private NumberFormat	        objFormatter;			//Formatter for amounts of this currency
    /**
     * Holds the same exponent as objExp10 in double form, so convertAmount can pass it straight to
     * Math.pow.
     */
    private double                  objDoubleExp10;			//Double of Exp10 calculation
    private String                  objCurrency;            //Currency of this account
    private String                  objMerchantNumber=null; //Merchant Number of account
    private String                  objAccountNumber =null; //Account Number of account
	private String					objMethod        =null;	//Assigned payment method
	private Integer					objBatchCloseTime=null;	//Batch close time of this account
    /**
     * Fetched from Admin by cassette name, merchant number and account number in
     * initializeAccount.
     */
    private AccountAdmin            objFrameworkAccount;    //Instance of admin account for supervisor usage

    /**
     *  Resurrect Offline accounts from the database.
     * 
     *  @exception ETillAbortOperation If the accounts cannot be read.
     */
    public static void resurrectAccounts() throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.resurrectAccounts()");

		// Allocate db connection
		//
		ResultSet    varResult    = null ;
		// Reads every column of every row, because the row constructor picks its five fields by
		// column name.
		String       varSelect    = " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMACCOUNT";
		ETillArchive varDatabase  = new ETillArchive();
		try {
			if(Trace.isAnyoneTracing()) Trace.traceDatabaseRead("CustomOffline", "\n" + varSelect);
			varResult = varDatabase.beginQuery(varSelect);
			
			// Loop through result set constructing customofflineaccount objects
			//
			while (varResult.next () == true) {
				// Constructing the account also registers it in clsAccountList through
				// initializeAccount. An ETillAbortOperation from that setup is not caught here,
				// but the finally block still ends the query.
				CustomOfflineAccount varAccount  = new CustomOfflineAccount(varResult);
				// Add account to table mapping Merchant Number and payment method to payment method
	            CustomOfflineCassette.clsMethodsTable.put(new AdminObjectKey(varAccount.getMerchantNumber(), varAccount.getMethod()), varAccount.getMethod());
			}
		}
		catch(SQLException varException) {
			if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount SQL Exception caught.\n\tPRC = 14\n\tRC = 21000");
			ErrorLog.logError("CustomOffline", "2000", varException);
			// A read failure aborts the whole resurrection with 14/21000. Accounts built before
			// the failure stay registered in clsAccountList.
			throw new ETillAbortOperation((short) 14, (short) 21000);
		}
		finally {
			try {
				// Runs on success and on every failure path. A failure to end the query is only
				// traced and logged, so it never replaces an earlier exception or a successful
				// result.
				varDatabase.endQuery();
			}
			catch(SQLException varException) {
				if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount SQL Exception caught.\n\tPRC = 14\n\tRC = 21001");
				ErrorLog.logError("CustomOffline", "2001", varException);
			}
		}

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.resurrectAccounts()");

    }


    /**
     *  Verify accounts. Always reports success.
     * 
     */
    public static boolean verifyAccounts() {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.verifyAccounts()");

		boolean varResult = true ;

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.verifyAccounts()");

		return(varResult);

    }


    /**
     *  Initialize accounts. Nothing to do for this cassette.
     * 
     *  @exception ETillAbortOperation Declared for the cassette interface.
     */
    public static void initializeAccounts() throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.initializeAccounts()");

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.initializeAccounts()");

    }


    /**
     * A pure in-memory lookup that never reads the database. An account created by the request
     * constructor is found here as soon as it is built, before its row is inserted.
     */
    public static CustomOfflineAccount retrieveAccount (String argMerchantNumber, String argAccountNumber) {

		// Uses the same key as addAccountToList; returns null when no account with
		// that pair has been loaded or created.
		return((CustomOfflineAccount) clsAccountList.get(new AdminObjectKey(argMerchantNumber, argAccountNumber)));

    }

    /**
     * Resolves a method to an account in two steps: the table gives the account number, then
     * clsAccountList gives the object. Returns null when no row matches, or when the row's account
     * is not registered in memory, such as one already removed by deleteAccount.
     */
    public static CustomOfflineAccount retrieveAccountByMethod (String argMerchantNumber, String argMethod) throws ETillAbortOperation {		
		String varAccountNumber = null;

		//Look up the account number assigned to this method
		String varSelect = " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMACCOUNT" + 
                   " WHERE "   + "MerchantNumber" + " = '" + escapeLiteral(argMerchantNumber) + 
						"' AND "   + "Method" + " = '" + escapeLiteral(argMethod) + "'";
	    ResultSet    varResult    = null ;
		ETillArchive varDatabase  = new ETillArchive();
		try {
			// The full statement is traced, including the escaped values.
			if(Trace.isAnyoneTracing()) Trace.traceDatabaseRead("CustomOffline", "\n" + varSelect);
			varResult = varDatabase.beginQuery(varSelect);
			if (varResult.next() == true) {
		        varAccountNumber = ETillArchive.readString(varResult, "AccountNumber");
			}
		}
		catch(SQLException varException) {
			// This path only traces the error before aborting, while resurrectAccounts also writes
			// to ErrorLog. Both use the same 14/21000 codes.
			if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineOrder SQLException caught.\n\tPRC = 14\n\tRC = 21000");
			throw new ETillAbortOperation((short) 14, (short) 21000);
		}
		finally {
			try {
				varDatabase.endQuery();
			}
			catch(SQLException varException) {
				if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineOrder SQL Exception caught.\n\tPRC = 14\n\tRC = 21001");
			}
		}
		if(varAccountNumber!=null){
			// Uses the same key shape as addAccountToList, with the account number taken from the
			// row in place of the method.
			return((CustomOfflineAccount) clsAccountList.get(new AdminObjectKey(argMerchantNumber, varAccountNumber)));
		}
		else return((CustomOfflineAccount) null);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String argValue) {
		// Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil. A null value is
		// returned unchanged.
		return argValue == null ? null : argValue.replace("'", "''");
    }



    /**
     * Accepts any request whose protocol data holds $METHOD. A missing $BATCHCLOSETIME is only
     * traced and the answer is still 0/0. A missing table or a missing method aborts with 3/1100.
     */
    public static void validateCreateRequest(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.validateCreateRequest()");

		ParameterTable varParameters = argRequest.getProtocolData();

		if(varParameters!=null && varParameters.get("$METHOD") != null){
		    if (varParameters.get("$BATCHCLOSETIME") == null) {
                if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline",
                    "CustomOfflineAccount BatchCloseTime is not specified "  +
                    "\n\tPRC = 3" +
                    "\n\tRC = 1099");
		    }
	    	argResponse.setReturnCodes((short) 0, (short) 0);
	    	if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.validateCreateRequest()");
            return;
		}
		else{
			if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline",
				"CustomOfflineAccount Method parameter is missing. "  +
				"\n\tPRC = 3" +
				"\n\tRC = 1100");
	        throw new ETillAbortOperation((short) 3, (short) 1100);
		}
    }

    /**
     * Rejects, with 58/1100, any request that tries to set $METHOD, since modifyAccount changes
     * only the batch close time. An absent or empty protocol table passes with 0/0.
     */
    public static void validateModifyRequest(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.validateModifyRequest()");

		ParameterTable varParameters = argRequest.getProtocolData();

		//Method cannot be modified
		if(varParameters!=null && varParameters.size()>0 && varParameters.get("$METHOD") != null){		
			if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", 
				"CustomOfflineAccount can only modify batch close time. "  +
				"\n\tPRC = 58" +
				"\n\tRC = 1100");
			throw new ETillAbortOperation((short) 58, (short) 1100);
		}
    	argResponse.setReturnCodes((short) 0, (short) 0);
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.validateModifyRequest()");
	}

	/////////////////////////////////////////////
	// CONSTRUCTION
	/////////////////////////////////////////////

    protected CustomOfflineAccount(ResultSet argResultSet) throws SQLException, ETillAbortOperation  {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.CustomOfflineAccount()");
        // The column names must match those written by createRecord. All five fields are read
        // before initializeAccount runs, because it needs the currency for its lookups and both
        // numbers for the registry key.
        objMerchantNumber    = ETillArchive.readString (argResultSet, "MerchantNumber");
        objAccountNumber     = ETillArchive.readString (argResultSet, "AccountNumber");
		objMethod            = ETillArchive.readString (argResultSet, "Method");
		objBatchCloseTime    = ETillArchive.readInteger(argResultSet, "BatchCloseTime");
		objCurrency          = ETillArchive.readString (argResultSet, "Currency");
		
		// Registers the account as its last step. This path queues nothing on the commit point,
		// because the row already exists.
		initializeAccount();

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.CustomOfflineAccount()");
    }


    /**
     * Merchant, account and currency come from request values; method and batch close time come
     * from protocol data. The protocol table is dereferenced without a null check, so it must be
     * present; validateCreateRequest rejects requests without it.
     */
    public CustomOfflineAccount(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation  {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.CustomOfflineAccount()");
		ParameterTable varParameters  = argRequest.getProtocolData();
        objMerchantNumber   = (String)  argRequest.getValue("MERCHANTNUMBER");
		objAccountNumber    = (String)  argRequest.getValue("ACCOUNTNUMBER");
		objMethod           = (String)  varParameters.get("$METHOD");
        objCurrency         = (String) argRequest.getValue("CURRENCY");
		// The parameter must already be an Integer, or the cast throws ClassCastException.
		objBatchCloseTime   = (Integer)  varParameters.get("$BATCHCLOSETIME");

		// Setup and registration happen before queuing. The account is therefore in clsAccountList
		// at once, and an exception during setup leaves nothing on the create list.
		initializeAccount();
        // This only queues the object; the INSERT itself lives in createRecord and does not run
        // here.
        Supervisor.getThreadCommitPoint().addToCreateList(this);
        argResponse.setReturnCodes((short) 0, (short) 0);
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.CustomOfflineAccount()");
    }

    private void initializeAccount() throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.initializeAccount()");

        objFrameworkAccount=Admin.getAccountAdminObject("CustomOffline", objMerchantNumber, objAccountNumber);


        // Look up the exponent and locale of the currency. An unknown currency
		// falls back to the default locale and an exponent of -2.
		//

		objExp10 = ErrorLog.lookupMessageText("CustomOffline", objCurrency + ".Exp10");

        String varLanguage = ErrorLog.lookupMessageText("CustomOffline", objCurrency + ".Language");
        String varCountry  = ErrorLog.lookupMessageText("CustomOffline", objCurrency + ".Country");
		// A missing country becomes an empty string, so the Locale constructor gets a non-null
		// argument and yields a language-only locale.
		if (varCountry == null) {
			varCountry = "";
		}
        Locale varLocale   = null;

		// Only the language text decides the fallback. When that text contains the not-found
		// wording, the default locale is used and the exponent is forced to -2, whatever the Exp10
		// lookup returned. varLanguage must be non-null at this point.
		if (varLanguage.indexOf("Message text not found") >= 0) {
			varLocale    = Locale.getDefault();
			objExp10     = "-2";
		}
		else {
			varLocale  = new Locale(varLanguage, varCountry);
		}

        // getInstance gives the locale's general number format, including its decimal and grouping
        // symbols.
        objFormatter = NumberFormat.getInstance(varLocale);
		// Integer.parseInt throws NumberFormatException if the exponent text is not a whole
		// number. That happens before addAccountToList, so such an account is never registered.
		int    varExp10 = Integer.parseInt(objExp10);

		// A negative exponent fixes that many decimals; for example, -2 means exactly two digits
		// after the point. Zero or a positive exponent gives whole numbers only.
		if(varExp10 < 0) {
			objFormatter.setMaximumFractionDigits(-varExp10);
			objFormatter.setMinimumFractionDigits(-varExp10);
		}
		else {
			objFormatter.setMaximumFractionDigits(0);
			objFormatter.setMinimumFractionDigits(0);
		}

		objDoubleExp10 = (double) varExp10;


		// Kept as the last step, so retrieveAccount and retrieveAccountByMethod only ever see
		// fully initialized accounts.
		addAccountToList();

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.initializeAccount()");		
	}

	/////////////////////////////////////////////
	// ACCESSOR METHODS
	/////////////////////////////////////////////

    private void addAccountToList() throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.addAccountToList()");
		// Accounts are keyed by the pair of merchant number and account number, so that each pair
		// has its own key.
		clsAccountList.put(new AdminObjectKey(getMerchantNumber(), getAccountNumber()), this);
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.addAccountToList()");
    }

	/////////////////////////////////////////////
	// OBJECT I/O METHODS
	/////////////////////////////////////////////

    public void createRecord(Connection argConnection) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.createRecord()");

        try {

	    	// Insert the object into the database
	    	//
            String varInsert =
    			" INSERT INTO " +
    			ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMACCOUNT" + " (" +
    			"MerchantNumber" + ", " +
    			"AccountNumber"  + ", " +
				"Method" + ", " +
			    "BatchCloseTime" + ", " +
			    "Currency" +
    			") VALUES (?, ?, ?, ?, ?)";

		    // The trace shows four of the five bound values; currency is bound but not traced.
		    if(Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("CustomOffline",
				"\n" + varInsert + "\n" + "MerchantNumber" + " = " + getMerchantNumber() + "\n" + "AccountNumber" + " = " + getAccountNumber() + "\n"+ "Method" + " = " + getMethod()+ "\n"+ "BatchCloseTime" + " = " + getBatchCloseTime());

		    PreparedStatement varStatement = argConnection.prepareStatement(varInsert);
		    varStatement.clearParameters();
		    // Bind positions follow the column list: merchant, account, method, batch close time,
		    // then currency.
		    ETillArchive.addString  (getMerchantNumber(),   varStatement, 1);
		    ETillArchive.addString  (getAccountNumber() ,   varStatement, 2);
		    ETillArchive.addString  (getMethod()        ,   varStatement, 3);
		    ETillArchive.addInteger (getBatchCloseTime(),   varStatement, 4);
		    ETillArchive.addString  (objCurrency        ,   varStatement, 5);
			varStatement.executeUpdate();

		    varStatement.close();
		}
        catch(SQLException varException) {
	    	// Any SQLException from prepare, bind or execute is logged as 2004 with both numbers
	    	// and aborts with 14/21003.
	    	if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount SQLException caught.\n\tPRC = 14\n\tRC = 21003");
			ErrorLog.logError("CustomOffline", "2004", varException, getMerchantNumber(), getAccountNumber());
    		throw new ETillAbortOperation((short) 14, (short) 21003);
		}
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.createRecord()");
    }


    /**
     * Rewrites only Method and BatchCloseTime in the row matched by merchant and account number;
     * currency and the key columns are never changed. The affected-row count is ignored, so a
     * missing row raises no error.
     */
    public void updateRecord(Connection argConnection) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.updateRecord()");

        try {
	    	// Create the update sql
	    	//
            String varUpdate =
    			" UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMACCOUNT" +
    			" SET " +
				"Method" + "=?, " +
	            "BatchCloseTime" + "=? " +		
    			" WHERE "   + "MerchantNumber" + "= ? AND " +
    			"AccountNumber" + "= ?";

    		if(Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("CustomOffline",
				"\n" + varUpdate + "\n" + "Method" + " = " + getMethod()+ "\n" + "BatchCloseTime" + " = " + getBatchCloseTime() + "\n" + "MerchantNumber" + " = " + getMerchantNumber() + "\n" + "AccountNumber" + " = " + getAccountNumber());

		    PreparedStatement varStatement = argConnection.prepareStatement(varUpdate);
		    varStatement.clearParameters();
			// Bind positions follow the placeholders: the two SET values first, then the two WHERE
			// keys.
			ETillArchive.addString  (getMethod()            ,varStatement, 1);
			ETillArchive.addInteger (getBatchCloseTime()    ,varStatement, 2);
		    ETillArchive.addString  (getMerchantNumber()    ,varStatement, 3);
		    ETillArchive.addString  (getAccountNumber()     ,varStatement, 4);

            varStatement.executeUpdate();

		    varStatement.close();
        }
        catch(SQLException varException) {
		    // A failure is logged as 2006 with both numbers and aborts with 14/21005.
		    if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount SQLException caught.\n\tPRC = 14\n\tRC = 21005");
			ErrorLog.logError("CustomOffline", "2006", varException, getMerchantNumber(), getAccountNumber());
		    throw new ETillAbortOperation((short) 14, (short) 21005);
        }
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.updateRecord()");
    }


    /**
     * Removes the row for this merchant and account pair. Like updateRecord, it ignores the
     * affected-row count, so deleting a missing row is not an error.
     */
    public void deleteRecord(Connection argConnection) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.deleteRecord()");

        try {

	    	// Delete the object from the database
	    	//
            String varDelete =
    			" DELETE FROM " +
    			ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMACCOUNT" +
    			" WHERE "   + "MerchantNumber" + "= ? AND " +
    			"AccountNumber" + "= ?";

		    if(Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("CustomOffline",
				"\n" + varDelete + "\n" + "MerchantNumber" + " = " + getMerchantNumber() + "\n" + "AccountNumber" + " = " + getAccountNumber());

		    PreparedStatement varStatement = argConnection.prepareStatement(varDelete);
		    varStatement.clearParameters();

		    ETillArchive.addString(getMerchantNumber(), varStatement, 1);
		    ETillArchive.addString(getAccountNumber() , varStatement, 2);

			varStatement.executeUpdate();

		    varStatement.close();
        }
        catch(SQLException varException) {
	    	// A failure is logged as 2008 with both numbers and aborts with 14/21007.
	    	if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount SQLException caught.\n\tPRC = 14\n\tRC = 21007");
			ErrorLog.logError("CustomOffline", "2008", varException, getMerchantNumber(), getAccountNumber());
	    	throw new ETillAbortOperation((short) 14, (short) 21007);
		}

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.deleteRecord()");
    }

    /**
     * Only the batch close time is read from the request; validateModifyRequest rejects requests
     * that carry $METHOD. The object is queued for update whenever the protocol table is
     * non-empty, and the answer is 0/0 even when no table was sent.
     */
    public void modifyAccount(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.modifyAccount()");

		ParameterTable varParameters  = argRequest.getProtocolData();

        if(varParameters != null && varParameters.size()>0){
            objBatchCloseTime = (Integer) varParameters.get("$BATCHCLOSETIME",objBatchCloseTime);       
            Supervisor.getThreadCommitPoint().addToUpdateList(this);				
        }
        argResponse.setReturnCodes((short) 0, (short) 0);
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.modifyAccount()");
   }

    /**
     * The in-memory entry is removed first, so retrieveAccount returns null at once. The table row
     * is only queued for deletion on the commit point.
     */
    public void deleteAccount(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.deleteAccount()");

		//Remove from account list
		clsAccountList.remove(new AdminObjectKey(objMerchantNumber, objAccountNumber));
        Supervisor.getThreadCommitPoint().addToDeleteList(this);
        argResponse.setReturnCodes((short) 0, (short) 0);
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.deleteAccount()");
   }


    public void startAccount(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.startAccount()");

        // Nothing to do on start; report success.
        argResponse.setReturnCodes(
                (short) 0,
                (short) 0
            );

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.startAccount()");

    }


    /**
     * No running or stopped state is kept, so the payment and credit methods still answer normally
     * after this call.
     */
    public void stopAccount(AdminRequest argRequest, APIResponse argResponse) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.stopAccount()");

        // Nothing to do on stop; report success.
        argResponse.setReturnCodes(
                (short) 0,
                (short) 0
            );

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.stopAccount()");

    }


    /**
     * Finds the batch a transaction belongs to by asking Supervisor, using this account's merchant
     * number and the transaction's batch number.
     */
    public Batch retreiveBatch(Transaction argFrameworkTransaction) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.retreiveBatch()");

		String varBatchNumber = argFrameworkTransaction.getBatchNumber();

		// A transaction without a batch number cannot be matched. Message 2010 is logged with
		// merchant, account, order number and transaction number, and the same text is thrown as
		// an ETillCassetteException.
		if (varBatchNumber == null) {

    		if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("CustomOffline", "CustomOfflineAccount Attempting to retreive a batch for a transaction with a null batch number.\n\tPRC = 15\n\tRC = 21009");

            Vector varVector = new Vector();
            varVector.addElement(getMerchantNumber());
            varVector.addElement(getAccountNumber());
            varVector.addElement(argFrameworkTransaction.getOrder().getOrderNumber());
            varVector.addElement(argFrameworkTransaction.getTransactionNumber());
            ErrorLog.log("CustomOffline", "2010", varVector);
            throw new ETillCassetteException(ErrorLog.lookupMessage("CustomOffline", "2010", varVector));

		}

        Batch varResult=Supervisor.retrieveBatch(getMerchantNumber(), varBatchNumber);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.retreiveBatch()");

		return(varResult);

	}

    public String getMerchantNumber() {
        return(objMerchantNumber);
    }

    public String getAccountNumber() {
        return(objAccountNumber);
    }

    public String getCurrency() {
        // objCurrency must hold a numeric code that fits in a short, or Short.parseShort throws
        // NumberFormatException; toString depends on this as well.
        return (Amount.currencyAsString(Short.parseShort(objCurrency)));     
    }

    public Integer getBatchCloseTime() {
        return(objBatchCloseTime);
    }

    public String getMethod() {
        return(objMethod);
    }

	/**
	 * Prints one stored field per line. The currency appears as the text from
	 * Amount.currencyAsString rather than as the stored code.
	 */
	public String toString() {
		return(
			"Merchant Number   =  " + getMerchantNumber() + "\n" +
			"Account Number    =  " + getAccountNumber() + "\n" +
			"Method            =  " + getMethod() + "\n" +
			"Currency          =  " + getCurrency() + "\n" +
			"BatchCloseTime    =  " + getBatchCloseTime() + "\n"
		);
	}


	/////////////////////////////////////////////
	// Connect / disconnect
	/////////////////////////////////////////////

	private void connect() throws ETillAbortOperation {

        // Only traces entry and exit, and disconnect does the same; the account holds no
        // connection of its own.
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.connect()");

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.connect()");

	}


	private void disconnect() throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.disconnect()");

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.disconnect()");

	}

	/////////////////////////////////////////////
	// Expired approvals
	/////////////////////////////////////////////

    public boolean expireApproval() throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.expireApproval()");

		// Always true; no approval or date is examined.
		boolean varResult = true;

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.expireApproval()");

		return(varResult);

    }

	/////////////////////////////////////////////
	// Transactions
	/////////////////////////////////////////////

	public boolean authorizePayment(CustomOfflinePayment argCassettePayment) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.authorizePayment()");
		// Starts as a decline. The only test is whether a reason is set, so no amount or account
		// data affects the result.
		boolean varResult = false;

		// A payment carrying a reason is declined.
		if (argCassettePayment.getReason() != null) {
			varResult = false;
		}

		else {
			varResult = true;
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.authorizePayment()");

		return(varResult);

	}


	public boolean capturePayment(CustomOfflinePayment argCassettePayment, int argAmount, Order argOrder) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.capturePayment()");

		// The approved amount is the order total minus its unapproved part. For example, a total
		// of 1000 with 200 unapproved leaves 800, so a capture of 800 passes and one of 801 is
		// declined. The payment object itself is not consulted.
		int    varApprovedAmount = argOrder.getAmount().getAmount() - argOrder.getUnapprovedAmount();
		boolean varResult         = false;

		// The capture may not exceed the approved amount of the order.
		if (argAmount > varApprovedAmount) {
			varResult = false;
		}

		else {
			varResult = true;
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.capturePayment()");

		return(varResult);

	}


	public boolean voidPayment(CustomOfflinePayment argCassettePayment, int argAmount) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.voidPayment()");

		// Always true, whatever the amount; the payment object is not examined.
		boolean varResult = true;

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.voidPayment()");

		return(varResult);

	}


	public boolean captureCredit(CustomOfflineCredit argCassetteCredit, int argAmount, Order argOrder) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.captureCredit()");

		boolean varResult = false;

		// The amount is not checked; a credit carrying a reason is declined.
		if (argCassetteCredit.getReason() != null) {
			varResult = false;
		}

		else {
			varResult = true;
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.captureCredit()");

		return(varResult);

	}


	public boolean voidCredit(CustomOfflineCredit argCassetteCredit) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.voidCredit()");

		// Always true; nothing about the credit is checked.
		boolean varResult = true;

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.voidCredit()");

		return(varResult);

	}


	/////////////////////////////////////////////
	// Batches
	/////////////////////////////////////////////
	public boolean settleBatch(CustomOfflineBatch argCassetteBatch) throws ETillAbortOperation {

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAccount.settleBatch()");

		// Always true; the batch is not inspected, so settlement only reports success to the
		// caller.
		boolean varResult = true;
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("CustomOffline", "CustomOfflineAccount.settleBatch()");

		return(varResult);

	}


	/////////////////////////////////////////////
	// Supporting routines
	/////////////////////////////////////////////

	private String convertAmount(int argAmount) {

		// Scales the integer amount by ten to the exponent and formats it with the currency's
		// fixed decimals. With exponent -2, 123456 becomes 1234.56, shown as 1,234.56 in an
		// English locale with grouping; with exponent 1, 5 becomes 50.
		return(objFormatter.format(argAmount * Math.pow(10.0, objDoubleExp10)));

	}


}
