package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class OrderQuery
//------------------------------------------------------------------------------------
final class OrderQuery extends QueryRequest 
{
	//data members
	private final BankServACHCassetteQuery owner;

	/**
	 * Filled by processQueryResults during construction, keyed by each OrderInfo key.
	 */
	private Hashtable orders;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* OrderQuery constructor
	*/
	public OrderQuery (

		BankServACHCassetteQuery owner, 
		OrderQueryRequest request

	) throws ETillAbortOperation {

		super(request);
		this.owner = owner;
		// Must be created before query() runs, since results are stored into it.
		this.orders = new Hashtable ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.OrderQuery()");

		// Executes the query inside the constructor, so construction fails if the SQL fails.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.OrderQuery()");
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
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.tableName()");

		String orderName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_ORDERS;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.tableName()");

		return orderName;
	}

	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.fromClause()");

		// By default the FROM clause is just the owner-qualified orders view.
		String orderName = tableName ();

		// if payment association required then join orders on the
		// retrieved payment view
		QueryRequest original = this.getOriginalRequest ();
		String paymentsClause = original.whereCondition ();
		// A null or empty condition becomes "", so the subquery below has no WHERE clause.
		if (paymentsClause == null || paymentsClause.trim().length() == 0)
			paymentsClause = "";
		else
			paymentsClause = " WHERE " + paymentsClause;

		// For a payment request, orders are restricted to those having matching payments, using
		// the payment condition inside a subquery.
		if (original instanceof PaymentQueryRequest) {

			// The payment condition is moved into the subquery and the join conditions take its
			// place, so whereCondition must return null in this case.
			orderName = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW" 
				+ paymentsClause + ") M , " + tableName () 
				+ " WHERE " + tableName() + "." + "MerchantName" +
				" = M." + "MERCHANTNAME" +
				" AND " + tableName() + "." + "OrderNumber" +
				" = M." + "ORDERNUMBER";
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.fromClause()");

		return orderName;
	}

	/** 
	* Returns the 'WHERE' condition of the original request, or none when the
	* original request is a payment query.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.whereCondition()");

		QueryRequest original = this.getOriginalRequest ();

		// Passed through unchanged for ordinary order queries.
		String where = original.whereCondition ();

		// if where condition is on other than orders-only
		// then we have another table join and must remove
		// where clause

		if (original instanceof PaymentQueryRequest)
			where = null;
		
		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.whereCondition()");

		return where;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.processQueryResults()");

		try {

			// loop through the data and create a OrderInfo for each unique order
			while (rs.next()) {
				// Whether sensitive fields are exposed is decided per request and passed into each
				// OrderInfo.
				OrderInfo oi = new OrderInfo (this, rs, 
					getOriginalRequest().getShowSensitiveData());

				// Duplicate keys overwrite earlier rows, so the count is distinct orders.
				orders.put (oi.getKey(), oi);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred ("BankServACH", 
					"OrderQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26000");

			// The SQLException is logged with its cause since the abort holds only the codes.
			ErrorLog.logError ("BankServACH", "7000", sqle);
			throw new ETillAbortOperation ((short) 14, (short) 26000);
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.processQueryResults()");

		return orders.size();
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
			Trace.traceFunctionEntry ("BankServACH", " OrderQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			PSServerOrder frameworkOrderInfo = (PSServerOrder) e.nextElement();

			// Merchant and order number form the key that matches the OrderInfo entries.
			OrderKey key = new OrderKey (frameworkOrderInfo.getMerchantNumber(), 
				frameworkOrderInfo.getOrderNumber());

			OrderInfo cassetteOrderInfo = (OrderInfo) orders.get (key);

			// Framework orders with no cassette row are skipped.
			if (cassetteOrderInfo != null) 
				cassetteOrderInfo.combine (frameworkOrderInfo);
			// else corresponding cassette info not found -- do nothing
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " OrderQuery.combine()");
	}

}
