package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class PaymentQuery
//------------------------------------------------------------------------------------
final class PaymentQuery extends QueryRequest 
{
	//local references
	private final BankServACHCassetteQuery owner;

	//local data
	private Hashtable	payments;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* PaymentQuery constructor
	*/
	public PaymentQuery (

		BankServACHCassetteQuery owner, 
		PaymentQueryRequest request

	) throws ETillAbortOperation {

		// Base is set up first so getOriginalRequest is available to tableName during query().
		super(request);
		this.owner = owner;
		// Must exist before query() fills it.
		this.payments = new Hashtable ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.PaymentQuery()");

		// Query runs in the constructor; failure surfaces as ETillAbortOperation.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.PaymentQuery()");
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
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.tableName()");

		// defaults to VIEW_PAYMENTS
		String paymentName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_PAYMENTS;

		// if originalRequest is for batch query then ask that view
		QueryRequest original = this.getOriginalRequest ();
		// A batch request reads the batch payments view instead, so the same condition applies to
		// payments within batches.
		if (original instanceof BatchQueryRequest) {
			paymentName = ETillArchive.geteTillDatabaseOwner () 
				+ "." + BankServACHConstants.VIEW_BATCH_PAYMENTS;
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.tableName()");

		return paymentName;
	}

	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.fromClause()");

		// The FROM clause follows tableName, so it also switches view for batch requests.
		String paymentName = tableName ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.fromClause()");

		return paymentName;
	}

	/** 
	* Returns the 'WHERE' condition of the original request, which expresses any
	* merchant, order and/or payment restrictions.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.whereCondition()");

		QueryRequest original = this.getOriginalRequest ();

		// Passed through unchanged; null means no restriction.
		String where = original.whereCondition ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.whereCondition()");

		return where;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.processQueryResults()");

		try {

			// loop through the data and create a PaymentInfo for each unique payment
			while (rs.next()) {
				// One PaymentInfo per row, from the current cursor position.
				PaymentInfo pi = new PaymentInfo (this, rs);
				// Equal keys overwrite, so the count is distinct payments.
				payments.put (pi.getKey(), pi);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred ("BankServACH", 
					"PaymentQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26001");

			// Logged with its cause; the abort carries only the codes.
			ErrorLog.logError ("BankServACH", "7001", sqle);
			throw new ETillAbortOperation ((short) 14, (short) 26001);

		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.processQueryResults()");

		return payments.size();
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
			Trace.traceFunctionEntry ("BankServACH", " PaymentQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			PSServerPayment frameworkPaymentInfo = (PSServerPayment) e.nextElement();
			// The key needs merchant, order and payment number, since payment numbers alone match
			// only within one order.
			PaymentKey key = new PaymentKey (frameworkPaymentInfo.getMerchantNumber(), 
				frameworkPaymentInfo.getOrderNumber(),
				frameworkPaymentInfo.getPaymentNumber());

			PaymentInfo cassettePaymentInfo = (PaymentInfo) payments.get (key);

			// Framework payments without a cassette row are ignored.
			if (cassettePaymentInfo != null) 
				cassettePaymentInfo.combine (frameworkPaymentInfo);
			// else corresponding cassette info not found -- do nothing
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " PaymentQuery.combine()");

	}

}
