package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class AccountQuery
//------------------------------------------------------------------------------------
final class AccountQuery extends QueryRequest 
{
	//local references
	private final BankServACHCassetteQuery owner;

	//local data
	private Hashtable	accounts;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* AccountQuery constructor
	*/
	public AccountQuery (

		BankServACHCassetteQuery owner, 
		AccountQueryRequest request

	) throws ETillAbortOperation {

		// The framework base is set up from the original request first, since getOriginalRequest
		// supplies the WHERE condition the query later uses.
		super (request);
		this.owner = owner;
		// Must exist before query() runs, because processQueryResults fills this table during
		// construction.
		this.accounts = new Hashtable ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.AccountQuery()");

		// Runs the SQL and fills the accounts table inside the constructor, so a finished
		// AccountQuery always holds its results or the constructor has thrown.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.AccountQuery()");
	}

	//------------------------------------------------------------------------------------
	//
	// protected methods
	// 
	//------------------------------------------------------------------------------------

	/**
	* Returns the 'SELECT' statement for our SQL queries
	*/
	protected String selectStatement () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.tableName()");

		// The view name is qualified with the database owner, giving "owner.view" as the FROM
		// target.
		String accountName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_ACCOUNTS;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.tableName()");

		return accountName;
	}


	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.fromClause()");

		// No joins are needed for accounts, so the FROM clause is just the qualified view name.
		String accountName = tableName ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.fromClause()");

		return accountName;
	}

	/** 
	* Returns the 'WHERE' condition of the original request, which expresses any
	* merchant and/or account restrictions.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.whereCondition()");

		QueryRequest original = this.getOriginalRequest ();

		// The condition is passed through unchanged; a null from the original request means no
		// restriction.
		String where = original.whereCondition ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.whereCondition()");

		return where;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.processQueryResults()");

		try {

			// loop through the data and create an AccountInfo for each unique account
			while (rs.next()) {
				// One AccountInfo is built per row from the current cursor position.
				AccountInfo ai = new AccountInfo (this, rs);
				// Rows with an equal key replace earlier ones, so the returned count is the number
				// of distinct keys, not rows.
				accounts.put (ai.getKey(), ai);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred ("BankServACH", 
					"AccountQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26003");

			// The SQL error is logged with its cause before it is replaced by the abort, which
			// carries only the two codes.
			ErrorLog.logError ("BankServACH", "7004", sqle);
			throw new ETillAbortOperation 
				((short) 14, (short) 26003);

		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.processQueryResults()");

		// Zero when the view returned no rows; no exception is raised for an empty result.
		return accounts.size();
	}



	//------------------------------------------------------------------------------------
	//
	// public methods
	// 
	//------------------------------------------------------------------------------------
	/**
	* Takes an array of framework type objects and merges them with the cassette objects previously
	* created by this class into a data set to be returned
	*/
	public void combine (Vector dataFromFramework) {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " AccountQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			PSServerAccount frameworkAccountInfo = (PSServerAccount) e.nextElement();
			// The key is rebuilt from merchant and account number so it matches the key
			// AccountInfo stored from its row.
			AccountKey key = new AccountKey (frameworkAccountInfo.getMerchantNumber(), 
				frameworkAccountInfo.getAccountNumber());

			AccountInfo cassetteAccountInfo = (AccountInfo) accounts.get (key);

			// Framework objects with no matching database row are skipped silently.
			if (cassetteAccountInfo != null) 
				cassetteAccountInfo.combine (frameworkAccountInfo);
			// else corresponding cassette info not found -- do nothing
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " AccountQuery.combine()");

	}

}
