package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class PaymentSystemQuery
//------------------------------------------------------------------------------------
final class PaymentSystemQuery extends QueryRequest 
{
	//local references
	private final BankServACHCassetteQuery owner;

	//local data
	private Hashtable	paymentSystems;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* PaymentSystemQuery constructor
	*/
	public PaymentSystemQuery (

		BankServACHCassetteQuery owner, 
		PaymentSystemQueryRequest request

	) throws ETillAbortOperation {

		// Base set up first so the original request's condition is available during query().
		super(request);
		this.owner = owner;
		// Must exist before query() fills it.
		this.paymentSystems = new Hashtable();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.PaymentSystemQuery()");

		// Executes the query during construction; failure aborts it.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.PaymentSystemQuery()");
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
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.tableName()");

		// Owner-qualified payment system view name, "owner.view".
		String systemName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_PAYMENT_SYSTEM;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.tableName()");

		return systemName;
	}

	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.fromClause()");

		String systemName = tableName ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.fromClause()");

		return systemName;
	}

	/** 
	* Returns the 'WHERE' condition of the original request, which expresses any
	* merchant restrictions.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.whereCondition()");

		QueryRequest original = this.getOriginalRequest ();

		// Passed through unchanged; null means all merchants.
		String where = original.whereCondition ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.whereCondition()");

		return where;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.processQueryResults()");

		try {

			// loop through the data and create a PaymentSystemInfo for each unique payment system
			while (rs.next()) {
				// One PaymentSystemInfo per row.
				PaymentSystemInfo psi = new PaymentSystemInfo (this, rs);
				// Equal keys overwrite, so the count is distinct keys.
				paymentSystems.put (psi.getKey(), psi);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) {
				// Vendor error code and SQL state are traced only here, before the exception is
				// reduced to codes.
				Trace.traceDebug ("BankServACH", "sql.errocode = " + sqle.getErrorCode());
				Trace.traceDebug ("BankServACH", "sql.state = " + sqle.getSQLState());
				Trace.traceErrorOccurred ("BankServACH", 
					"PaymentSystemQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26005");
			}

			// Logged with its cause; the abort carries only the codes.
			ErrorLog.logError ("BankServACH", "7005", sqle);
			throw new ETillAbortOperation ((short) 14, (short) 26005);
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.processQueryResults()");

		return paymentSystems.size();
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
			Trace.traceFunctionEntry ("BankServACH", " PaymentSystemQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			PSServerPaymentSystem frameworkPaymentSystemInfo = (PSServerPaymentSystem) e.nextElement();
			// Keyed by merchant number only, matching the key PaymentSystemInfo uses.
			CassetteKey key = new CassetteKey (frameworkPaymentSystemInfo.getMerchantNumber());

			PaymentSystemInfo cassettePaymentSystemInfo = 
				(PaymentSystemInfo) paymentSystems.get (key);

			// Framework entries with no matching row are skipped.
			if (cassettePaymentSystemInfo != null) 
				cassettePaymentSystemInfo.combine (frameworkPaymentSystemInfo);
			// else corresponding cassette info not found -- do nothing
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentSystemQuery.combine()");
	}

}
