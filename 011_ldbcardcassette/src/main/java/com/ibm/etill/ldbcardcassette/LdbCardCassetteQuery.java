package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cassette query implementation for this Cassette.
 * There are several implementation classes defined as static nested classes, each one implementing
 * a different type of query to handle each type of supported XDM object (Order, Payment, Credit,
 * Batch and Account).
 */

public final class LdbCardCassetteQuery extends CassetteQuery implements LdbCardConstants {
	private static final String COPYRIGHT = "(c) Copyright IBM Corporation 2000 - All Rights Reserved.";

	/** Set default trace for the cassette. */
static { Trace.setTraceSettings("LdbCard", -1); }
	/**
	 * Constructor for LdbCardCassetteQuery.
	 */
	
public LdbCardCassetteQuery() {
	super ("LdbCard");

	if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCassetteQuery.LdbCardCassetteQuery()");


	if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCassetteQuery.LdbCardCassetteQuery()");
}

	/**
	 * Process query request for the provided XDM query object.
	 *
	 * @param request	query object
	 * @param payObjectList	list of financial objects that match the query
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public void query(QueryRequest request, Vector payObjectList) throws 
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", "LdbCardCassetteQuery.query()");

		// Each request type is handled by its own nested query class. That class runs its SQL when
		// constructed and then merges the rows into the caller's objects. A request of any other
		// type leaves payObjectList untouched.
		if (request instanceof OrderQueryRequest) {
			OrderQuery query = new OrderQuery(this, (OrderQueryRequest)request);
			query.combine(payObjectList);
		} else if (request instanceof PaymentQueryRequest) {
			PaymentQuery query = new PaymentQuery(this, (PaymentQueryRequest)request);
			query.combine(payObjectList);
		} else if (request instanceof CreditQueryRequest) {
			CreditQuery query = new CreditQuery(this, (CreditQueryRequest)request);
			query.combine(payObjectList);
		} else if (request instanceof BatchQueryRequest) {
			BatchQuery query = new BatchQuery(this, (BatchQueryRequest)request);
			query.combine(payObjectList);
		} else if (request instanceof AccountQueryRequest) {
			AccountQuery query = new AccountQuery(this, (AccountQueryRequest)request);
			query.combine(payObjectList);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", "LdbCardCassetteQuery.query()");
	}

/**
 * Class to handle order queries.
 * Queries the LdbCardOrderView for rows satisfying the provided query expression.
 */

public static final class OrderQuery extends QueryRequest {
	private LdbCardCassetteQuery cassetteQuery;
	private Hashtable objOrders;

/**
 * Processes a database row containing an order query result.
 * Data is copied from the ResultsSet and stored for later use in combining the results into
 * the financial objects.
 */

public final class OrderInfo {
	private String objMerchant;
	private String objOrder;
	private String objAmountApproved;
	private String objAccountNumber;
	private String objPan;
	private String objExpiry;
	private String objBrand;
	private String objAddress;
	private String objPostalCode;

	/**
	 * Reads one row of the current ResultSet position. The caller has already advanced the cursor
	 * with next().
	 */
	public OrderInfo (ResultSet rset) throws SQLException {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderInfo.OrderInfo()");

		objMerchant = ETillArchive.readString(rset, "MerchantName");
		objOrder = ETillArchive.readString(rset, "OrderNumber");
		objAmountApproved = ETillArchive.readString(rset, "AmountApproved");
		objAccountNumber = ETillArchive.readString(rset, "AccountNumber");
		objPan = ETillArchive.readString(rset, "Pan");
		objExpiry = ETillArchive.readString(rset, "Expiry");
		objBrand = ETillArchive.readString(rset, "Brand");
		objAddress = ETillArchive.readString(rset, "Address");
		objPostalCode = ETillArchive.readString(rset, "PostalCode");

	

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderInfo.OrderInfo()");
	}

	public OrderKey getKey() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderInfo.getKey()");

		// Merchant name first, then order number. OrderQuery.combine() builds its lookup key in
		// the same order.
		OrderKey key = new OrderKey(objMerchant, objOrder);

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderInfo.getKey()");

		return key;
	}

	public void combine (PSServerOrder order) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderInfo.combine()");

		// A new extension object is built for each order, and setting it on the order takes the
		// place of any extension object the order already carried. Property names here are the
		// names consumers use to read the values back.
		CassetteExtensionObject obj = new CassetteExtensionObject();
 		obj.addProperty("AmountApproved", objAmountApproved, null);
		obj.addProperty("AccountNumber", objAccountNumber, null);
		obj.addProperty("Pan", objPan, null);
		obj.addProperty("Expiry", objExpiry, null);
		obj.addProperty("Brand", objBrand, null);
		obj.addProperty("Address", objAddress, null);
		obj.addProperty("PostalCode", objPostalCode, null);
  		order.setCassetteExtensionObject(obj);
		
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderInfo.combine()");
	}

} // end of class


	/**
	 * Create an OrderQuery object from the incoming OrderQueryRequest object.
	 *
	 * @param cassetteQuery	our query object
	 * @param request	query to be performed
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public OrderQuery(LdbCardCassetteQuery cassetteQuery, OrderQueryRequest request) throws 
			ETillAbortOperation {
		super(request);
		this.cassetteQuery = cassetteQuery;

		// The hashtable has to exist before query() runs, because the results processed during
		// construction are stored in it.
		objOrders = new Hashtable();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.OrderQuery()");

		// All database work happens here, inside the constructor. Creating the object therefore
		// runs the SQL, and an SQL failure surfaces as ETillAbortOperation from the constructor.
		query();	// build query and process results

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.OrderQuery()");
	}

	/**
	 * Return the SQL select clause for this query.
	 *
	 * @return <code>String</code> Query like elements.
	 */

	protected String selectStatement() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.selectStatement()");

		// Selecting every column lets OrderInfo read its fields by name, so each column name it
		// reads must exist in LdbCardOrderView.
		String select = "*";

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.selectStatement()");

		return(select);
	}

	/**
	 * Return the SQL table name required in database so that the query can be performed. The
	 * table name is always qualified with the database authorization string for
	 * eTill.
	 *
	 * @return <code>String</code>. Database tablename.
	 */

	protected String tableName() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.tableName()");

		// The view name is qualified with the database owner returned by ETillArchive, giving
		// "<owner>.LdbCardOrderView". The same owner is used for the views joined in fromClause().
		String tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardOrderView")
			.toString();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.tableName()");

		return(tableName);
	}

	/**
	 * Return the FROM clause of the SQL statement for this query.
	 * Faced with the situation where the query criteria may contain conditions
	 * on tables other than the Order view (ie: Credit or Payment), this clause 
	 * returns a join between the LdbCardOrderView and the payment or credit view 
	 * using the supplied where condition and distinct orders returned.
	 *
	 * @return <code>String</code> from clause
	 */

	protected String fromClause() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.fromClause()");

		// For any original request other than a payment or credit query, the FROM clause is just
		// the owner-qualified order view, and the criteria are supplied by whereCondition()
		// instead.
		String fromClause = tableName();

		QueryRequest req = getOriginalRequest();
		String where = req.whereCondition();
		// A null condition is turned into an empty string before it is concatenated, because
		// StringBuffer.append(null) would put the literal text "null" into the SQL.
		if (where == null) where = "";
		if (req instanceof PaymentQueryRequest) {
			// When the original request is a payment query, the order view is joined to a derived
			// table of the distinct merchant/order pairs found in ETPAYMENTVIEW under the caller's
			// criteria. The result has the shape "(SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM
			// <owner>.ETPAYMENTVIEW WHERE <criteria>) M , <owner>.LdbCardOrderView WHERE
			// <owner>.LdbCardOrderView.MerchantName = M.MERCHANTNAME AND
			// <owner>.LdbCardOrderView.OrderNumber = M.ORDERNUMBER". DISTINCT keeps an order with
			// three matching payments to one joined row instead of three.
			fromClause = new StringBuffer()
				.append(" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER")
				.append(" FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("ETPAYMENTVIEW")
				.append(" WHERE ").append(where)
				.append(") M ")
				.append(", ").append(tableName())
				.append(" WHERE ").append(tableName()).append(".").append("MerchantName")
				.append(" = M.").append("MERCHANTNAME")
				.append(" AND ").append(tableName()).append(".").append("OrderNumber")
				.append(" = M.").append("ORDERNUMBER")
				.toString();
		} else if (req instanceof CreditQueryRequest) {
			// The credit case builds the same join against ETCREDITVIEW. The two branches must
			// stay in step with whereCondition(), which drops the criteria for exactly these two
			// request types.
			fromClause = new StringBuffer()
				.append(" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER") 
				.append(" FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("ETCREDITVIEW") 
				.append(" WHERE ").append(where) 
				.append(") M ") 
				.append(", ").append(tableName()) 
				.append(" WHERE ").append(tableName()).append(".").append("MerchantName")
				.append(" = M.").append("MERCHANTNAME") 
				.append(" AND ").append(tableName()).append(".").append("OrderNumber") 
				.append(" = M.").append("ORDERNUMBER") 
				.toString();
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.fromClause()");

		return(fromClause);
	}

	/**
	 * Return the criteria applicable to this query.
	 * For payment and credit requests the criteria are already applied inside the
	 * FROM clause, so no criteria are returned for them here.
	 *
	 * @return <code>String</code> where clause predicate.
	 */

	public String whereCondition() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.whereCondition()");

		QueryRequest req = getOriginalRequest();
		String where = req.whereCondition();
		// The payment and credit criteria refer to the payment or credit view and are already
		// inside the derived table built by fromClause(). Returning null here keeps them from
		// being applied a second time against the order view. Every other request passes its
		// condition through unchanged, which may itself be null.
		if (req instanceof PaymentQueryRequest) {
			where = null;
		} else if (req instanceof CreditQueryRequest) {
			where = null;
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.whereCondition()");

		return(where);
	}

	/**
	 * Default tool for processing query results. 
	 * Result of query is added to the financial object hashtable populating
	 * results of the query. Relevant columns from each row of the resultset are copied into an OrderInfo object for
	 * later processing.
	 *
	 * @param query	result set from SQL query
	 */

	protected int processQueryResults(ResultSet query) throws
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.processQueryResults()");

		try {
	 		while (query.next()) {
				OrderInfo order = new OrderInfo(query);
				// Results are keyed by merchant and order. If two rows share a key, the later row
				// replaces the earlier one, so the count returned below is the number of distinct
				// keys, not the number of rows read.
				objOrders.put(order.getKey(), order);
			}
		} catch (SQLException e) {
			// The trace text, the ErrorLog id and the abort codes are kept consistent per query
			// type. Order uses log id 7000 and abort codes 14/26000. Payment, credit, batch and
			// account use 7001–7004 with 26001–26004. The error is logged whether or not tracing
			// is on.
			if(Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("LdbCard", 
					"OrderQuery SQLException caught." +
					"\n\tPRC = " + 14 + 
					"\n\tSRC = " + 26000);
			ErrorLog.logError("LdbCard", "7000", e);
			// Aborting inside the constructor's query() means no partially filled OrderQuery is
			// ever returned to query().
			throw new ETillAbortOperation((short) 14, (short) 26000);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.processQueryResults()");

		return objOrders.size();
	}

	/**
	 * Merge the results of the query with the financial objects.
	 *
	 * @param payObjectList vector containing the financial objects to merge the results into.
	 */

	public void combine(Vector payObjectList) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " OrderQuery.combine()");

		// Every element is cast to PSServerOrder, so the list must hold only orders, or the cast
		// throws ClassCastException. Orders with no matching row are left unchanged.
		for (Enumeration e = payObjectList.elements(); e.hasMoreElements();) {
			PSServerOrder order = (PSServerOrder)e.nextElement();
			// The lookup key is built from the order's merchant number and order number. It finds
			// an entry only when these are equal to the MerchantName and OrderNumber values that
			// OrderInfo.getKey() read from the row. The key fields and their order must match
			// getKey().
			OrderInfo orderInfo = (OrderInfo)objOrders.get(new OrderKey(order.getMerchantNumber(), order.getOrderNumber()));
			if (orderInfo != null) {
				orderInfo.combine(order);
			}
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " OrderQuery.combine()");
	}

} // end of class

/**
 * Class to handle payment queries.
 * Queries the LdbCardPaymentView for rows satisfying the provided query expression.
 */

public static final class PaymentQuery extends QueryRequest {
	private LdbCardCassetteQuery cassetteQuery;
	private Hashtable objPayments;

/**
 * Processes a database row containing a payment query result.
 * Data is copied from the ResultsSet and stored for later use in combining the results into
 * the financial objects.
 */

public final class PaymentInfo {
	private String objMerchant;
	private String objOrder;
	private String objPayment;
	private String objApproval;
	private String objReason;

	public PaymentInfo (ResultSet rset) throws SQLException {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentInfo.PaymentInfo()");

		objMerchant = ETillArchive.readString(rset, "MerchantName");
		objOrder = ETillArchive.readString(rset, "OrderNumber");
		objPayment = ETillArchive.readString(rset, "PaymentNumber");
		objApproval = ETillArchive.readString(rset, "ApprovalCode");
		objReason = ETillArchive.readString(rset, "DeclineReason");

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentInfo.PaymentInfo()");
	}

	public PaymentKey getKey() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentInfo.getKey()");

		PaymentKey key = new PaymentKey(objMerchant, objOrder, objPayment);

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentInfo.getKey()");

		return key;
	}

	public void combine (PSServerPayment payment) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentInfo.combine()");

		// Only the approval code and decline reason are exposed on the payment. The key columns
		// are used just for matching.
		CassetteExtensionObject obj = new CassetteExtensionObject();
 		obj.addProperty("ApprovalCode", objApproval, null);
		obj.addProperty("DeclineReason", objReason, null);
  		payment.setCassetteExtensionObject(obj);
		
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentInfo.combine()");
	}

} // end of class

	/**
	 * Create an PaymentQuery object from the incoming PaymentQueryRequest object.
	 *
	 * @param cassetteQuery	our query object
	 * @param request	query to be performed
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public PaymentQuery(LdbCardCassetteQuery cassetteQuery, PaymentQueryRequest request) throws 
			ETillAbortOperation {
		super(request);
		this.cassetteQuery = cassetteQuery;

		// Created before query() so the result rows have a table to go into.
		objPayments = new Hashtable();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.PaymentQuery()");

		query();	// build query and process results

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.PaymentQuery()");
	}

	/**
	 * Return the SQL select clause for this query.
	 *
	 * @return <code>String</code> Query like elements.
	 */

	protected String selectStatement() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.selectStatement()");

		String select = "*";

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.selectStatement()");

		return(select);
	}

	/**
	 * Return the SQL table name required in database so that the query can be performed. The
	 * table name is always qualified with the database authorization string for
	 * eTill.
	 *
	 * @return <code>String</code>. Database tablename.
	 */

	protected String tableName() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.tableName()");

		// The payment view is the default. The batch-originated case below switches to
		// LdbCardPayBatView, and fromClause() and whereCondition() then run the caller's criteria
		// against whichever view was chosen.
		String tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardPaymentView")
			.toString();

		// if payment query is coming from a batch operation, we need batch info from payment-batch view
		if (getOriginalRequest() instanceof BatchQueryRequest) {
			tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardPayBatView")
			.toString();
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.tableName()");

		return(tableName);
	}

	/**
	 * Return the FROM clause of the SQL statement for this query.
	 *
	 * @return <code>String</code> from clause
	 */

	protected String fromClause() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.fromClause()");

		// The FROM clause is just the chosen view, so the criteria from whereCondition() must
		// refer to that view's columns.
		String select = tableName();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.fromClause()");

		return(select);
	}

	/**
	 * Return the criteria applicable to this query.
	 *
	 * @return <code>String</code> where clause predicate.
	 */

	public String whereCondition() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.whereCondition()");

		String where = getOriginalRequest().whereCondition();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.whereCondition()");

		return(where);
	}

	/**
	 * Default tool for processing query results. 
	 * Result of query is added to the financial object hashtable populating
	 * results of the query. Relevant columns from each row of the resultset are copied into a PaymentInfo object for
	 * later processing.
	 *
	 * @param query	result set from SQL query
	 */

	protected int processQueryResults(ResultSet query) throws
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.processQueryResults()");

		try {
	 		while (query.next()) {
				PaymentInfo payment = new PaymentInfo(query);
				// Keyed by merchant, order and payment number. A repeated key keeps only the last
				// row read.
				objPayments.put(payment.getKey(), payment);
			}
		} catch (SQLException e) {
			if(Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("LdbCard", 
					"PaymentQuery SQLException caught." +
					"\n\tPRC = " + 14 + 
					"\n\tSRC = " + 26001);
			ErrorLog.logError("LdbCard", "7001", e);
			throw new ETillAbortOperation((short) 14, (short) 26001);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.processQueryResults()");

		return objPayments.size();
	}

	/**
	 * Merge the results of the query with the financial objects.
	 *
	 * @param payObjectList vector containing the financial objects to merge the results into.
	 */

	public void combine(Vector payObjectList) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " PaymentQuery.combine()");

		for (Enumeration e = payObjectList.elements(); e.hasMoreElements();) {
			PSServerPayment payment = (PSServerPayment)e.nextElement();
			// The key is built from merchant number, order number and payment number, in the same
			// order as PaymentInfo.getKey(). Only payments whose values match a row receive an
			// extension object. The list must contain only PSServerPayment elements.
			PaymentInfo payInfo = (PaymentInfo)objPayments.get(new PaymentKey(payment.getMerchantNumber(), payment.getOrderNumber(), payment.getPaymentNumber()));
			if (payInfo != null) {
				payInfo.combine(payment);
			}
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " PaymentQuery.combine()");
	}

} // end of class

/**
 * Class to handle credit queries.
 * Queries the LdbCardCreditView for rows satisfying the provided query expression.
 */

public static final class CreditQuery extends QueryRequest {
	private LdbCardCassetteQuery cassetteQuery;
	private Hashtable objCredits;

/**
 * Processes a database row containing a credit query result.
 * Data is copied from the ResultsSet and stored for later use in combining the results into
 * the financial objects.
 */

public final class CreditInfo {
	private String objMerchant;
	private String objOrder;
	private String objCredit;
	private String objApproval;
	private String objReason;

	public CreditInfo (ResultSet rset) throws SQLException {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditInfo.CreditInfo()");

		objMerchant = ETillArchive.readString(rset, "MerchantName");
		objOrder = ETillArchive.readString(rset, "OrderNumber");
		objCredit = ETillArchive.readString(rset, "CreditNumber");
		objApproval = ETillArchive.readString(rset, "ApprovalCode");
		objReason = ETillArchive.readString(rset, "DeclineReason");

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditInfo.CreditInfo()");
	}

	public CreditKey getKey() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditInfo.getKey()");

		CreditKey key = new CreditKey(objMerchant, objOrder, objCredit);

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditInfo.getKey()");

		return key;
	}

	public void combine (PSServerCredit credit) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditInfo.combine()");

		CassetteExtensionObject obj = new CassetteExtensionObject();
 		obj.addProperty("ApprovalCode", objApproval, null);
		obj.addProperty("DeclineReason", objReason, null);
  		credit.setCassetteExtensionObject(obj);
		
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditInfo.combine()");
	}

} // end of class

	/**
	 * Create an CreditQuery object from the incoming CreditQueryRequest object.
	 *
	 * @param cassetteQuery	our query object
	 * @param request	query to be performed
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public CreditQuery(LdbCardCassetteQuery cassetteQuery, CreditQueryRequest request) throws 
			ETillAbortOperation {
		super(request);
		this.cassetteQuery = cassetteQuery;

		// Must be set before query() fills it.
		objCredits = new Hashtable();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.CreditQuery()");

		query();	// build query and process results

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.CreditQuery()");
	}

	/**
	 * Return the SQL select clause for this query.
	 *
	 * @return <code>String</code> Query like elements.
	 */

	protected String selectStatement() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.selectStatement()");

		String select = "*";

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.selectStatement()");

		return(select);
	}

	/**
	 * Return the SQL table name required in database so that the query can be performed. The
	 * table name is always qualified with the database authorization string for
	 * eTill.
	 *
	 * @return <code>String</code>. Database tablename.
	 */

	protected String tableName() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.tableName()");

		// The credit view is the default. A batch-originated request uses LdbCardCreBatView
		// instead, as payments do.
		String tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardCreditView")
			.toString();

		// credit queries coming from a batch operation use the credit-batch view
		if (getOriginalRequest() instanceof BatchQueryRequest) {
			tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardCreBatView")
			.toString();
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.tableName()");

		return(tableName);
	}

	/**
	 * Return the FROM clause of the SQL statement for this query.
	 *
	 * @return <code>String</code> from clause
	 */

	protected String fromClause() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.fromClause()");

		String select = tableName();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.fromClause()");

		return(select);
	}

	/**
	 * Return the criteria applicable to this query.
	 *
	 * @return <code>String</code> where clause predicate.
	 */

	public String whereCondition() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.whereCondition()");

		String where = getOriginalRequest().whereCondition();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.whereCondition()");

		return(where);
	}

	/**
	 * Default tool for processing query results. 
	 * Result of query is added to the financial object hashtable populating
	 * results of the query. Relevant columns from each row of the resultset are copied into a CreditInfo object for
	 * later processing.
	 *
	 * @param query	result set from SQL query
	 */

	protected int processQueryResults(ResultSet query) throws
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.processQueryResults()");

		try {
	 		while (query.next()) {
				CreditInfo credit = new CreditInfo(query);
				// Keyed by merchant, order and credit number. A later row with the same key
				// replaces the earlier one.
				objCredits.put(credit.getKey(), credit);
			}
		} catch (SQLException e) {
			if(Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("LdbCard", 
					"CreditQuery SQLException caught." +
					"\n\tPRC = " + 14 + 
					"\n\tSRC = " + 26002);
			ErrorLog.logError("LdbCard", "7002", e);
			throw new ETillAbortOperation((short) 14, (short) 26002);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.processQueryResults()");

		return objCredits.size();
	}

	/**
	 * Merge the results of the query with the financial objects.
	 *
	 * @param payObjectList vector containing the financial objects to merge the results into.
	 */

	public void combine(Vector payObjectList) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " CreditQuery.combine()");

		for (Enumeration e = payObjectList.elements(); e.hasMoreElements();) {
			PSServerCredit credit = (PSServerCredit)e.nextElement();
			// The key parts and their order must match CreditInfo.getKey(). The list must contain
			// only PSServerCredit elements.
			CreditInfo creInfo = (CreditInfo)objCredits.get(new CreditKey(credit.getMerchantNumber(), credit.getOrderNumber(), credit.getCreditNumber()));
			if (creInfo != null) {
				creInfo.combine(credit);
			}
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " CreditQuery.combine()");
	}

} // end of class

/**
 * Class to handle batch queries.
 * Queries the LdbCardBatchView for rows satisfying the provided query expression.
 */

public static final class BatchQuery extends QueryRequest {
	private LdbCardCassetteQuery cassetteQuery;
	private Hashtable objBatches;

/**
 * Processes a database row containing an batch query result.
 * Data is copied from the ResultsSet and stored for later use in combining the results into
 * financial objects.
 */

public final class BatchInfo {
	private String objMerchant;
	private String objBatch;
	private String objApproval;
	private String objReason;
	private String objClosedToTrans;

	public BatchInfo (ResultSet rset) throws SQLException {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchInfo.BatchInfo()");

		objMerchant = ETillArchive.readString(rset, "MerchantName");
		objBatch = ETillArchive.readString(rset, "BatchNumber");
		objApproval = ETillArchive.readString(rset, "ApprovalCode");
		objReason = ETillArchive.readString(rset, "DeclineReason");
		objClosedToTrans = ETillArchive.readString(rset, "ClosedToNewTrans");

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchInfo.BatchInfo()");
	}

	public BatchKey getKey() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchInfo.getKey()");

		BatchKey key = new BatchKey(objMerchant, objBatch);

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchInfo.getKey()");

		return key;
	}

	public void combine (PSServerBatch batch) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchInfo.combine()");

		CassetteExtensionObject obj = new CassetteExtensionObject();
 		obj.addProperty("ApprovalCode", objApproval, null);
		obj.addProperty("DeclineReason", objReason, null);
		// The property is named ClosedToTrans even though the value comes from the
		// ClosedToNewTrans column. Readers of the extension object must use the property name.
		obj.addProperty("ClosedToTrans", objClosedToTrans, null);
  		batch.setCassetteExtensionObject(obj);
		
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchInfo.combine()");
	}

} // end of class

	/**
	 * Create an BatchQuery object from the incoming BatchQueryRequest object.
	 *
	 * @param cassetteQuery	our query object
	 * @param request	query to be performed
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public BatchQuery(LdbCardCassetteQuery cassetteQuery, BatchQueryRequest request) throws 
			ETillAbortOperation {
		super(request);
		this.cassetteQuery = cassetteQuery;

		// Must be set before query() fills it.
		objBatches = new Hashtable();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.BatchQuery()");

		query();	// build query and process results

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.BatchQuery()");
	}

	/**
	 * Return the SQL select clause for this query.
	 *
	 * @return <code>String</code> Query like elements.
	 */

	protected String selectStatement() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.selectStatement()");

		String select = "*";

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.selectStatement()");

		return(select);
	}

	/**
	 * Return the SQL table name required in database so that the query can be performed. The
	 * table name is always qualified with the database authorization string for
	 * eTill.
	 *
	 * @return <code>String</code>. Database tablename.
	 */

	protected String tableName() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.tableName()");

		String tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardBatchView")
			.toString();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.tableName()");

		return(tableName);
	}

	/**
	 * Return the FROM clause of the SQL statement for this query.
	 *
	 * @return <code>String</code> from clause
	 */

	protected String fromClause() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.fromClause()");

		String select = tableName();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.fromClause()");

		return(select);
	}

	/**
	 * Return the criteria applicable to this query.
	 *
	 * @return <code>String</code> where clause predicate.
	 */

	public String whereCondition() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.whereCondition()");

		String where = getOriginalRequest().whereCondition();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.whereCondition()");

		return(where);
	}

	/**
	 * Default tool for processing query results. 
	 * Result of query is added to the financial object hashtable populating
	 * results of the query. Relevant columns from each row of the resultset are copied into a BatchInfo object for
	 * later processing.
	 *
	 * @param query	result set from SQL query
	 */

	protected int processQueryResults(ResultSet query) throws
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.processQueryResults()");

		try {
	 		while (query.next()) {
				BatchInfo batch = new BatchInfo(query);
				// Keyed by merchant and batch number. Duplicate keys keep the last row.
				objBatches.put(batch.getKey(), batch);
			}
		} catch (SQLException e) {
			if(Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("LdbCard", 
					"BatchQuery SQLException caught." +
					"\n\tPRC = " + 14 + 
					"\n\tSRC = " + 26003);
			ErrorLog.logError("LdbCard", "7003", e);
			throw new ETillAbortOperation((short) 14, (short) 26003);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.processQueryResults()");

		return objBatches.size();
	}

	/**
	 * Merge the results of the query with the financial objects.
	 *
	 * @param payObjectList vector containing the financial objects to merge the results into.
	 */

	public void combine(Vector payObjectList) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " BatchQuery.combine()");

		for (Enumeration e = payObjectList.elements(); e.hasMoreElements();) {
			PSServerBatch batch = (PSServerBatch)e.nextElement();
			// The key parts and their order must match BatchInfo.getKey(). The list must contain
			// only PSServerBatch elements.
			BatchInfo batInfo = (BatchInfo)objBatches.get(new BatchKey(batch.getMerchantNumber(), batch.getBatchNumber()));
			if (batInfo != null) {
				batInfo.combine(batch);
			}
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " BatchQuery.combine()");
	}

} // end of class

/**
 * Class to handle account queries.
 * Queries the LdbCardAccountView for rows satisfying the provided query expression.
 */

public static final class AccountQuery extends QueryRequest {
	private LdbCardCassetteQuery cassetteQuery;
	private Hashtable objAccounts;

/**
 * Processes a database row containing an account query result.
 * Data is copied from the ResultsSet and stored for later use in combining the results into
 * administrative objects.
 */

public final class AccountInfo {
	private String objMerchant;
	private String objAccount;
	private String objCurrency; 
	private String objUser; 
	private String objPassword; 
	private String objLdbCardId;
	private String objUrl; 
	private String objBatchCloseTime; 
	private String objMinBatchTotal; 
	private String objMaxBatchSize; 

	public AccountInfo (ResultSet rset) throws SQLException {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountInfo.AccountInfo()");

		// The account view supplies the merchant as MerchantNumber, unlike the other views, which
		// are read by MerchantName.
		objMerchant = ETillArchive.readString(rset, "MerchantNumber");
		objAccount = ETillArchive.readString(rset, "AccountNumber");
		objCurrency = ETillArchive.readString(rset, "Currency");
		objUser = ETillArchive.readString(rset, "UserId");
		objPassword = ETillArchive.readString(rset, "Password");
		objLdbCardId = ETillArchive.readString(rset, "LdbCardId");
		objUrl = ETillArchive.readString(rset, "LdbCardRmiUrl");
		objBatchCloseTime = ETillArchive.readString(rset, "BatchCloseTime");
		objMinBatchTotal = ETillArchive.readString(rset, "MinBatchTotal");
		objMaxBatchSize = ETillArchive.readString(rset, "MaxBatchSize");

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountInfo.AccountInfo()");
	}

	public AccountKey getKey() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountInfo.getKey()");

		// Merchant number first, then account number, matching the key built in
		// AccountQuery.combine().
		AccountKey key = new AccountKey(objMerchant, objAccount);

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountInfo.getKey()");

		return key;
	}

	public void combine (PSServerAccount account) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountInfo.combine()");

		CassetteExtensionObject obj = new CassetteExtensionObject();
 		// The property names here are the ones consumers look up. They match the column names read
 		// in the constructor.
 		obj.addProperty("Currency", objCurrency, null);
 		obj.addProperty("UserId", objUser, null);
 		obj.addProperty("Password", objPassword, null);
 		obj.addProperty("LdbCardId", objLdbCardId, null);
 		obj.addProperty("LdbCardRmiUrl", objUrl, null);
 		obj.addProperty("BatchCloseTime", objBatchCloseTime, null);
 		obj.addProperty("MinBatchTotal", objMinBatchTotal, null);
 		obj.addProperty("MaxBatchSize", objMaxBatchSize, null);
  		account.setCassetteExtensionObject(obj);
		
		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountInfo.combine()");
	}

} // end of class

	/**
	 * Create an AccountQuery object from the incoming AccountQueryRequest object.
	 *
	 * @param cassetteQuery	our query object
	 * @param request	query to be performed
	 * @exception	<code>ETillAbortOperation</code>
	 */

	public AccountQuery(LdbCardCassetteQuery cassetteQuery, AccountQueryRequest request) throws 
			ETillAbortOperation {
		super(request);
		this.cassetteQuery = cassetteQuery;

		// Must be set before query() fills it.
		objAccounts = new Hashtable();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.AccountQuery()");

		query();	// build query and process results

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.AccountQuery()");
	}

	/**
	 * Return the SQL select clause for this query.
	 *
	 * @return <code>String</code> Query like elements.
	 */

	protected String selectStatement() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.selectStatement()");

		String select = "*";

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.selectStatement()");

		return(select);
	}

	/**
	 * Return the SQL table name required in database so that the query can be performed. The
	 * table name is always qualified with the database authorization string for
	 * eTill.
	 *
	 * @return <code>String</code>. Database tablename.
	 */

	protected String tableName() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.tableName()");

		String tableName = new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner()) 
			.append(".")
			.append("LdbCardAccountView")
			.toString();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.tableName()");

		return(tableName);
	}

	/**
	 * Return the FROM clause of the SQL statement for this query.
	 *
	 * @return <code>String</code> from clause
	 */

	protected String fromClause() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.fromClause()");

		String select = tableName();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.fromClause()");

		return(select);
	}

	/**
	 * Return the criteria applicable to this query.
	 *
	 * @return <code>String</code> where clause predicate.
	 */

	public String whereCondition() {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.whereCondition()");

		String where = getOriginalRequest().whereCondition();

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.whereCondition()");

		return(where);
	}

	/**
	 * Default tool for processing query results. 
	 * Result of query is added to the administrative object hashtable populating
	 * results of the query. Relevant columns from each row of the resultset are copied into an AccountInfo object for
	 * later processing.
	 *
	 * @param query	result set from SQL query
	 */

	protected int processQueryResults(ResultSet query) throws
			ETillAbortOperation {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.processQueryResults()");

		try {
	 		while (query.next()) {
				AccountInfo account = new AccountInfo(query);
				// Keyed by merchant and account number. Duplicate keys keep the last row, so the
				// returned size counts distinct accounts.
				objAccounts.put(account.getKey(), account);
			}
		} catch (SQLException e) {
			if(Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("LdbCard", 
					"AccountQuery SQLException caught." +
					"\n\tPRC = " + 14 + 
					"\n\tSRC = " + 26004);
			ErrorLog.logError("LdbCard", "7004", e);
			throw new ETillAbortOperation((short) 14, (short) 26004);
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.processQueryResults()");

		return objAccounts.size();
	}

	/**
	 * Merge the results of the query with the administrative objects.
	 *
	 * @param payObjectList vector containing the administrative objects to merge the results into.
	 */

	public void combine(Vector payObjectList) {
		if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("LdbCard", " AccountQuery.combine()");

		for (Enumeration e = payObjectList.elements(); e.hasMoreElements();) {
			PSServerAccount account = (PSServerAccount)e.nextElement();
			// The key parts and their order must match AccountInfo.getKey(). The list must contain
			// only PSServerAccount elements, and accounts without a matching row are left
			// unchanged.
			AccountInfo accInfo = (AccountInfo)objAccounts.get(new AccountKey(account.getMerchantNumber(), account.getAccountNumber()));
			if (accInfo != null) {
				accInfo.combine(account);
			}
		}

		if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("LdbCard", " AccountQuery.combine()");
	}

} // end of class

} // end of class
