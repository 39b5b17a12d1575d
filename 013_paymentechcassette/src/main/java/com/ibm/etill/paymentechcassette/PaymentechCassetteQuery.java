/*
 * Answers framework query requests with the cassette-specific data of orders, payments, credits,
 * batches, accounts, cassette configuration and payment systems. The query method picks a nested
 * query class by request type; that class's constructor runs the inherited query(), supplying its
 * own select, table, from and where text, and its processQueryResults turns each row into an info
 * object stored under a key of the same type the framework objects yield. Its combine method then
 * looks up each framework object in that table and, on a match, attaches the info object's fields
 * as a cassette extension. Stored card data is decrypted with a KeyAdmin key and masked unless the
 * request allows sensitive data.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteProperty;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerFinancialObject;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;
import com.ibm.etill.framework.xdm.QueryResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class PaymentechCassetteQuery manages querying of objects related to
 * processing of payments over Paymentech.
 */
public final class PaymentechCassetteQuery extends CassetteQuery
        implements PaymentechConstants, PaymentechReturnCodes
{
	/**
	 * The copyright.
	 */
	private final static String Copyright()
	{
	    return
		" Licensed Materials - Property of IBM " +
		"(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  " +
		" US Government Users Restricted Rights - Use, duplication or  " +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	/**
	 * Constructs a PaymentechCassetteQuery object for querying the database about
	 * PaymentechCassette requests.
	 */
	public PaymentechCassetteQuery()
	{
		// The name handed to CassetteQuery is the same string this class uses as the component
		// name in every trace and error-log call.
		super("Paymentech");
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");
		}
	    }

	/**
	 * query method of CassetteQuery.
	 * @param queryRequest QueryRequest object containing data for the query
	 * @param resultsObject The framework objects found by the query, which get
	 *                      combined with the cassette information.
	 * @exception ETillAbortOperation This exception gets thrown if the query results
	 *                                in a fatal error.
	 */
	public void query(
		QueryRequest queryRequest,
		Vector       resultsObject)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.query()");
		}
		Trace.traceDebug("Paymentech", "QueryRequest.command = " + queryRequest.getCommand());
		// Each branch builds the matching nested query, whose constructor has already run the
		// database query by the time it returns, then merges its rows into the framework objects
		// held in resultsObject. The elements of the Vector are changed in place; the Vector
		// itself gains or loses nothing. A request of any other type is only traced as an error
		// and leaves resultsObject as it was. An ETillAbortOperation raised by the SQL reading or
		// by key loading passes straight out of this method.
		if      (queryRequest instanceof OrderQueryRequest)           new OrderQuery          (this, (OrderQueryRequest)          queryRequest).combine(resultsObject);
		else if (queryRequest instanceof PaymentQueryRequest)         new PaymentQuery        (this, (PaymentQueryRequest)        queryRequest).combine(resultsObject);
		else if (queryRequest instanceof CreditQueryRequest)          new CreditQuery         (this, (CreditQueryRequest)         queryRequest).combine(resultsObject);
		else if (queryRequest instanceof BatchQueryRequest)           new BatchQuery          (this, (BatchQueryRequest)          queryRequest).combine(resultsObject);
		else if (queryRequest instanceof AccountQueryRequest)         new AccountQuery        (this, (AccountQueryRequest)        queryRequest).combine(resultsObject);
		else if (queryRequest instanceof CassetteQueryRequest)        new CassetteAdminQuery  (this, (CassetteQueryRequest)       queryRequest).combine(resultsObject);
		else if (queryRequest instanceof PaymentSystemQueryRequest)   new PaymentSystemQuery  (this, (PaymentSystemQueryRequest)  queryRequest).combine(resultsObject);
		else Trace.traceErrorOccurred("Paymentech", "Unsupported query request received");
		if (Trace.isAnyoneTracing())
		{
		    Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.query()");
		}
	}

	/**
	 * The inner class OrderQuery.
	 */
	public static final class OrderQuery extends QueryRequest
	{
		/**
		 * The collection of orders retrieved.
		 */
	        private Hashtable orders; // of OrderInfo
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs OrderQuery.
		 */
		public OrderQuery(PaymentechCassetteQuery aCassetteQuery,
				  OrderQueryRequest orderQueryRequest)
			throws ETillAbortOperation
		{
			super(orderQueryRequest);
			cassetteQuery = aCassetteQuery;
			// The table must exist before query() runs, because processQueryResults fills it
			// during that call; creating it after the call would make the first row fail with a
			// NullPointerException.
			orders = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.OrderQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.OrderQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.selectStatement()");
			}
			// A star selects every column of the view, so OrderInfo can read each column it needs
			// by name without this list naming them.
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.tableName()");
			}
			// The database owner from ETillArchive qualifies the view name, giving
			// owner.PaymentechOrderView; fromClause reuses this same string to qualify the joined
			// columns.
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrderView";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.fromClause()");
			}
			// By default the from clause is only the qualified order view; this is what an order
			// request, or any request other than payment or credit, gets.
			String result = tableName();
			QueryRequest originalRequest = getOriginalRequest();
			String originalWhereCondition = originalRequest.whereCondition();
			// A null condition is swapped for the empty string before concatenation, so the text
			// null never enters the SQL built below.
			if (originalWhereCondition == null)
			{
				originalWhereCondition = "";
			}
			if (originalRequest instanceof PaymentQueryRequest)
			{
				// For a payment request with condition C, the text becomes a derived table M
				// holding each distinct MERCHANTNAME and ORDERNUMBER pair from ETPAYMENTVIEW rows
				// matching C, then the order view, then a WHERE joining the view's MerchantName
				// and OrderNumber to M. An order with three matching payments therefore yields one
				// order row, not three, and the caller's condition is applied to the payment view,
				// not to the order view.
				result =
					" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER " +
					"FROM ETPAYMENTVIEW " +
					"WHERE " + originalWhereCondition + ") M , " +
					tableName() + " " +
					"WHERE " + tableName() + "." + "MerchantName" + " = " +
					"M." + "MERCHANTNAME" + " AND " +
					tableName() + "." + "OrderNumber" + " = " +
					"M." + "ORDERNUMBER";
			}
			else if (originalRequest instanceof CreditQueryRequest)
			{
				// Same shape as the payment case, but the distinct merchant and order pairs come
				// from ETCREDITVIEW rows matching the credit request's condition.
				result =
					" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER " +
					"FROM ETCREDITVIEW " +
					"WHERE " + originalWhereCondition + ") M , " +
					tableName() + " " +
					"WHERE " + tableName() + "." + "MerchantName" + " = " +
					"M." + "MERCHANTNAME" + " AND " +
					tableName() + "." + "OrderNumber" + " = " +
					"M." + "ORDERNUMBER";
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			// For an order request the caller's condition is passed on unchanged and applies
			// directly to the order view.
			String result = originalRequest.whereCondition();
			// For payment and credit requests the caller's condition already sits inside the
			// derived table and the join terms already follow the WHERE written by fromClause, so
			// null is returned here to add no further condition.
			if (originalRequest instanceof PaymentQueryRequest)
			{
				result = null;
			}
			else if (originalRequest instanceof CreditQueryRequest)
			{
				result = null;
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.processQueryResults()");
			}
			try
			{
				// Each row becomes an OrderInfo stored under its merchant and order number; a
				// later row with the same key replaces an earlier one, so the count returned is of
				// distinct keys, for example 2 for three rows keyed A/1, A/1 and A/2. The original
				// request's show-sensitive-data flag decides for each row whether card fields stay
				// in clear.
				while (rs.next())
				{
					OrderInfo theOrderInfo = new OrderInfo(rs, getOriginalRequest().getShowSensitiveData());
					orders.put(theOrderInfo.getKey(), theOrderInfo);
				}
			}
			catch (SQLException sql)
			{
				// A failure while reading rows is logged and turned into an ETillAbortOperation
				// with fixed codes, ending the whole query; an ETillAbortOperation raised by key
				// loading inside OrderInfo is not caught here and passes out unchanged.
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "OrderQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26000");
				}
				ErrorLog.logError("Paymentech", "7000", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26000);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.processQueryResults()");
			}
			return orders.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector ordersToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " OrderQuery.combine()");
			}
			// Every element must be a PSServerOrder or the cast throws. The lookup builds a fresh
			// OrderKey from the framework order, so a row is found only when that key equals the
			// one OrderInfo.getKey built from the same merchant and order numbers; orders with no
			// matching row keep whatever they had.
			Enumeration e = ordersToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerOrder order = (PSServerOrder) e.nextElement();
				OrderInfo theOrderInfo = (OrderInfo) orders.get(new OrderKey(order.getMerchantNumber(), order.getOrderNumber()));
				if (theOrderInfo != null)
				{
					theOrderInfo.combine(order);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " OrderQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the Order table.
		 */
		public final class OrderInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The order number that uniquely identifies the order.
			 */
			private String orderNumber = null;
			/**
			 * The PAN for the order.
			 */
			private String pan = null;
			/**
			 * The expiration date for the PAN on the order.
			 */
			private String expiry = null;
			/**
			 * The CVV2 code for the order's card.
			 */
			private String cardVerifyCode = null;
			/**
			 * The order's credit card holder name.
			 */
			private String cardHolderName = null;
			/**
			 * The order's credit card holder street address line 1 for AVS checking.
			 */
			private String avsStreetAddress = null;
			/**
			 * The order's credit card holder street address line 2 for AVS checking.
			 */
			private String avsStreetAddress2 = null;
			/**
			 * The order's credit card holder city for AVS checking.
			 */
			private String avsCity = null;
			/**
			 * The order's credit card holder state or province for AVS checking.
			 */
			private String avsStateProvince = null;
			/**
			 * The order's credit card holder postal or zip code for AVS checking.
			 */
			private String avsPostalCode = null;
			/**
			 * The order's credit card holder country for AVS checking.
			 */
			private String avsCountryCode = null;
			/**
			 * The order's credit card holder telephone number for AVS checking.
			 */
			private String avsPhoneNumber = null;
			/**
			 * The order's credit card holder telephone number type for AVS checking.
			 */
			private String avsPhoneType = null;
			/**
			 * The order's merchant division number.
			 */
			private String divisionNumber = null;
			/**
			 * The order's transaction type.
			 */
			private Integer transactionType = null;
			/**
			 * The settlement mode selected for the order.
			 */
			private Integer settlementMode = null;
			/**
			 * The cardholder security presence indicator (e.g. for 3D secure transactions).
			 */
			private Integer cardSecurityPresence = null;
			/**
			 * The cardholder authentication verification value (e.g. for 3D secure transactions).
			 */
			private String cavv = null;
			/**
			 * The transaction identification (e.g. for 3D secure transactions).
			 */
			private String xid = null;

			/**
			 * Constructor for OrderInfo.
			 */
			public OrderInfo(ResultSet rs, boolean showSensitiveData)
				throws SQLException, ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " OrderInfo.OrderInfo()");
				}
				// The merchant number is read from the MerchantName column, as in every view read
				// in this class except the account view, which uses MerchantNumber.
				merchantNumber       = ETillArchive.readString(rs, "MerchantName");
				orderNumber          = ETillArchive.readString(rs, "OrderNumber");
				// The card number, expiry and verification code are stored encrypted and are read
				// here as text; they are decrypted below before any plain column is read.
				String encryptedPan  = ETillArchive.readString(rs, "PAN");
				String encryptedExpiry  = ETillArchive.readString(rs, "Expiry");
				String encryptedCVV2 = ETillArchive.readString(rs, "CardVerifyCode");
                                int[] theKey = (int[])null;
                                // The cassette key is fetched only when at least one of the three
                                // card columns is non-null, so rows with no stored card data never
                                // call KeyAdmin.
                                if (encryptedPan != null || encryptedExpiry != null || encryptedCVV2 != null)
				{
					// Load the crypto key
					try
					{
						// The second key of the 3DES entry for this cassette decrypts all three
						// fields; a failure to obtain it is passed on unchanged, which aborts this
						// row and, through processQueryResults, the whole query.
						KeyAdmin keys = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");
						theKey = keys.getSecondKey();
					}
					catch (ETillAbortOperation e)
					{
						throw e;
					}

					// Decrypt the stored card data with the cassette key
				    	if (encryptedPan != null)
				    	{
					    // Decrypted text is trimmed before masking. Unless the request allows
					    // sensitive data, the card number is masked through
					    // QueryResponse.maskSensitiveData with a count of 4, while expiry and
					    // verification code use the one-argument form; a null column leaves its
					    // field null and skips both steps.
					    pan = PaymentechPSUtil.decrypt(encryptedPan, theKey, true).trim();
				    	    if (!showSensitiveData) pan = QueryResponse.maskSensitiveData(pan, 4);
				    	}
				    	if (encryptedExpiry != null)
					{
					    expiry = PaymentechPSUtil.decrypt(encryptedExpiry, theKey, true).trim();
				    	    if (!showSensitiveData) expiry = QueryResponse.maskSensitiveData(expiry);
					}
					if (encryptedCVV2 != null)
					{
						cardVerifyCode = PaymentechPSUtil.decrypt(encryptedCVV2, theKey, true).trim();
					    if (!showSensitiveData) cardVerifyCode = QueryResponse.maskSensitiveData(cardVerifyCode);
					}
				}
				// These plain columns are read for every row, whether or not any card data was
				// present.
				cardHolderName       = ETillArchive.readString(rs, "CardHolderName");
				avsStreetAddress     = ETillArchive.readString(rs, "AVSStreetAddress");
				avsStreetAddress2    = ETillArchive.readString(rs, "AVSStreetAddress2");
				avsCity              = ETillArchive.readString(rs, "AVSCity");
				avsStateProvince     = ETillArchive.readString(rs, "AVSStateProvince");
				avsPostalCode        = ETillArchive.readString(rs, "AVSPostalCode");
				avsCountryCode       = ETillArchive.readString(rs, "AVSCountryCode");
				avsPhoneNumber       = ETillArchive.readString(rs, "AVSPhoneNumber");
				avsPhoneType         = ETillArchive.readString(rs, "AVSPhoneType");
				divisionNumber       = ETillArchive.readString(rs, "DivisionNumber");
				transactionType      = ETillArchive.readInteger(rs, "TransactionType");
				settlementMode       = ETillArchive.readInteger(rs, "SettlementMode");
				cardSecurityPresence = ETillArchive.readInteger(rs, "CardSecurityPresence");
				cavv                 = ETillArchive.readString(rs, "CAVV");
				xid                  = ETillArchive.readString(rs, "XID");
				// toString passes the card fields through masking again, so this debug line shows
				// them masked even when the request allowed clear values.
				Trace.traceDebug("Paymentech", "OrderInfo = " + toString());
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " OrderInfo.OrderInfo()");
				}
			}

			/*----------------------------------------------------------------------

			getKey, returns a OrderKey object generated for the order

			----------------------------------------------------------------------*/
			public OrderKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " OrderInfo.getKey()");
				}
				OrderKey result;
				// The key pairs merchant and order number, the same two values OrderQuery.combine
				// uses to build its lookup key, so both must stay in step.
				result = new OrderKey(merchantNumber, orderNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " OrderInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current order info object

			----------------------------------------------------------------------*/
			public void combine(PSServerOrder order)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " OrderInfo.combine()");
				}
				// Each field becomes one named property of a new extension object; only
				// settlementMode is marked read-only, the rest pass null as the attribute.
				// Property names are fixed strings chosen here, not the column names:
				// AVSStreetAddress becomes avsStreetAddress, while CAVV and XID keep their
				// capitals.
				CassetteExtensionObject orderXml = new CassetteExtensionObject();

				orderXml.addProperty("pan", pan, null);
				orderXml.addProperty("expiry", expiry, null);
				orderXml.addProperty("cardVerifyCode", cardVerifyCode, null);
				orderXml.addProperty("cardHolderName", cardHolderName, null);
				orderXml.addProperty("avsStreetAddress", avsStreetAddress, null);
				orderXml.addProperty("avsStreetAddress2", avsStreetAddress2, null);
				orderXml.addProperty("avsCity", avsCity, null);
				orderXml.addProperty("avsStateProvince", avsStateProvince, null);
				orderXml.addProperty("avsPostalCode", avsPostalCode, null);
				orderXml.addProperty("avsCountryCode", avsCountryCode, null);
				orderXml.addProperty("avsPhoneNumber", avsPhoneNumber, null);
				orderXml.addProperty("avsPhoneType", avsPhoneType, null);
				orderXml.addProperty("divisionNumber", divisionNumber, null);
				orderXml.addProperty("transactionType", transactionType, null);
				orderXml.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);
				orderXml.addProperty("cardSecurityPresence", cardSecurityPresence, null);
				orderXml.addProperty("CAVV", cavv, null);
				orderXml.addProperty("XID", xid, null);
				((PSServerFinancialObject) order).setCassetteExtensionObject(orderXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " OrderInfo.combine()");
				}
			}

			/*----------------------------------------------------------------------

			toString, card data is always shown masked

			----------------------------------------------------------------------*/
			public String toString()
			{
				// Builds one name and value line per field, padded so the equals signs line up,
				// with a newline after each; a null field prints as the text null.
				StringBuffer buffer = new StringBuffer(1024);

				buffer.append("MerchantNumber");
				buffer.append("    =  ");
				buffer.append(merchantNumber);
				buffer.append('\n');

				buffer.append("OrderNumber");
				buffer.append("       =  ");
				buffer.append(orderNumber);
				buffer.append('\n');

				buffer.append("PAN");
				buffer.append("               =  ");
				// Card fields are masked here whatever the request's flag said; the null check
				// keeps null away from maskSensitiveData, and a missing value prints as null.
				buffer.append(pan == null ? null : QueryResponse.maskSensitiveData(pan, 4));
				buffer.append('\n');

				buffer.append("Expiry");
				buffer.append("            =  ");
				buffer.append(expiry == null ? null : QueryResponse.maskSensitiveData(expiry));
				buffer.append('\n');

				buffer.append("CardVerifyCode");
				buffer.append("    =  ");
				buffer.append(cardVerifyCode == null ? null : QueryResponse.maskSensitiveData(cardVerifyCode));
				buffer.append('\n');

				buffer.append("CardHolderName");
				buffer.append("    =  ");
				buffer.append(cardHolderName);
				buffer.append('\n');

				buffer.append("AVSStreetAddress");
				buffer.append("  =  ");
				buffer.append(avsStreetAddress);
				buffer.append('\n');

				buffer.append("AVSStreetAddress2");
				buffer.append(" =  ");
				buffer.append(avsStreetAddress2);
				buffer.append('\n');

				buffer.append("AVSCity");
				buffer.append("           =  ");
				buffer.append(avsCity);
				buffer.append('\n');

				buffer.append("AVSStateProvince");
				buffer.append("  =  ");
				buffer.append(avsStateProvince);
				buffer.append('\n');

				buffer.append("AVSPostalCode");
				buffer.append("     =  ");
				buffer.append(avsPostalCode);
				buffer.append('\n');

				buffer.append("AVSCountryCode");
				buffer.append("    =  ");
				buffer.append(avsCountryCode);
				buffer.append('\n');

				buffer.append("AVSPhoneNumber");
				buffer.append("    =  ");
				buffer.append(avsPhoneNumber);
				buffer.append('\n');

				buffer.append("AVSPhoneType");
				buffer.append("      =  ");
				buffer.append(avsPhoneType);
				buffer.append('\n');

				buffer.append("DivisionNumber");
				buffer.append("    =  ");
				buffer.append(divisionNumber);
				buffer.append('\n');

				buffer.append("TransactionType");
				buffer.append("   =  ");
				buffer.append(transactionType);
				buffer.append('\n');

				buffer.append("SettlementMode");
				buffer.append("    =  ");
				buffer.append(settlementMode);
				buffer.append('\n');

				buffer.append("CardSecurityPresence");
				buffer.append(" = ");
				buffer.append(cardSecurityPresence);
				buffer.append('\n');

				buffer.append("CAVV");
				buffer.append("              =  ");
				buffer.append(cavv);
				buffer.append('\n');

				buffer.append("XID");
				buffer.append("               =  ");
				buffer.append(xid);
				buffer.append('\n');

				return buffer.toString();
			}

		}
	}

	/**
	 * The inner class PaymentQuery.
	 */

	public static final class PaymentQuery extends QueryRequest
	{
		/**
		 * The collection of Payments retrieved.
		 */
	        private Hashtable payments;
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs PaymentQuery.
		 */
		public PaymentQuery(PaymentechCassetteQuery aCassetteQuery,
				    PaymentQueryRequest paymentQueryRequest)
			throws ETillAbortOperation
		{
			super(paymentQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Created before query() for the same reason as in OrderQuery: processQueryResults
			// fills it during that call.
			payments = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.PaymentQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.PaymentQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.tableName()");
			}
			// The payment view is read by default; when the original request is a batch query the
			// batch-joined payment view is read instead, and fromClause follows suit because it
			// returns this name unchanged.
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaymentView";
			QueryRequest originalRequest = getOriginalRequest();
			if (originalRequest instanceof BatchQueryRequest)
			{
				result =
					ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPayBatView";
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			// The caller's condition is passed through unchanged, with no derived table or join as
			// OrderQuery builds.
			String result = originalRequest.whereCondition();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.processQueryResults()");
			}
			try
			{
				// Each row becomes a PaymentInfo keyed by merchant, order and payment number;
				// duplicate keys keep the last row, so the count returned is of distinct payments.
				// A read failure is logged and rethrown as an ETillAbortOperation with fixed
				// codes.
				while (rs.next())
				{
					PaymentInfo thePaymentInfo = new PaymentInfo(rs);
					payments.put(thePaymentInfo.getKey(), thePaymentInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "PaymentQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26001");
				}
				ErrorLog.logError("Paymentech", "7001", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26001);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.processQueryResults()");
			}
			return payments.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector paymentsToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentQuery.combine()");
			}
			Enumeration e = paymentsToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerPayment payment = (PSServerPayment) e.nextElement();
				// The key is built from the framework payment's three numbers and must equal the
				// one PaymentInfo.getKey builds for a match; payments without a row are left
				// unchanged, and a non-PSServerPayment element fails the cast.
				PaymentInfo thePaymentInfo = (PaymentInfo) payments.get(new PaymentKey(payment.getMerchantNumber(), payment.getOrderNumber(), payment.getPaymentNumber()));
				if (thePaymentInfo != null)
				{
					thePaymentInfo.combine(payment);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the Payment table.
		 */
		public final class PaymentInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The order number that uniquely identifies the order.
			 */
			private String orderNumber = null;
			/**
			 * The payment number that uniquely identifies the payment.
			 */
			private String paymentNumber = null;
			/**
			 * The authorization response reason code.
			 */
			private Integer authResponseReason = null;
			/**
			 * The authorization response date.
			 */
			private String authResponseDate = null;
			/**
			 * The authorization code.
			 */
			private String authCode = null;
			/**
			 * The Paymentech AVS result code.
			 */
			private String avsResultCode = null;
			/**
			 * The framework generic AVS code.
			 */
			private String commonAVSCode = null;
			/**
			 * The CVV2 result code
			 */
			private String cvv2ResultCode = null;
			/**
			 * The CAVV result code (e.g. for 3D secure transactions).
			 */
			private String cavvResultCode = null;
			/**
			 * The merchant order number.
			 */
			private String merOrderNum = null;
			/**
			 * The payment deposited flag.
			 */
			private String paymentDeposited = null;

			/**
			 * Constructor for PaymentInfo.
			 */
			public PaymentInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", "PaymentInfo.PaymentInfo()");
				}
				merchantNumber         = ETillArchive.readString(rs, "MerchantName");
				orderNumber            = ETillArchive.readString(rs, "OrderNumber");
				paymentNumber          = ETillArchive.readString(rs, "PaymentNumber");
				authResponseReason     = ETillArchive.readInteger(rs, "AuthResponseReason");
				authResponseDate       = ETillArchive.readString(rs, "AuthResponseDate");
				authCode               = ETillArchive.readString(rs, "AuthCode");
				avsResultCode          = ETillArchive.readString(rs, "AVSResultCode");
				// The generic code is derived from the raw code just read, so avsResultCode has to
				// be assigned before this call.
				commonAVSCode          = this.determineCommonAVSCode(avsResultCode);
				cvv2ResultCode         = ETillArchive.readString(rs, "CVV2ResultCode");
				cavvResultCode         = ETillArchive.readString(rs, "CAVVResultCode");
				merOrderNum            = ETillArchive.readString(rs, "MerchantOrderNum");
				paymentDeposited       = ETillArchive.readString(rs, "PaymentDeposited");
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", "PaymentInfo.PaymentInfo()");
				}
			}

			/*----------------------------------------------------------------------
			
			determineCommonAVSCode -- convert Paymentech's AVS codes into the 
			framework generic ones.
			  Framework				Paymentech
			  0	(Street Address and Zip Code Match)	I1, I3, or IA
			  1	(Street Address Match)			I5, I7, or IB
			  2	(Zip Code Match)			I2, I4, or IP
			  3	(No Address Match)			I6 or I8
			  4	(Other Reason)				Any other code
			  
			----------------------------------------------------------------------*/
			private String determineCommonAVSCode(String PaymentechCode)
			{
				String result = null;
				// Matching is exact and case sensitive: I7 gives 1, IP gives 2, I8 gives 3, while
				// i1, an empty string or any unlisted code gives 4. A null code returns null, so a
				// payment with no AVS result carries no generic code at all.
				if (PaymentechCode != null)
				{
					if (PaymentechCode.equals("I1") ||
					    PaymentechCode.equals("I3") ||
					    PaymentechCode.equals("IA"))
					{
						result = String.valueOf(0);
					}
					else if (PaymentechCode.equals("I5") ||
					         PaymentechCode.equals("I7") ||
					         PaymentechCode.equals("IB"))
					{
						result = String.valueOf(1);
					}
					else if (PaymentechCode.equals("I2") ||
					         PaymentechCode.equals("I4") ||
					         PaymentechCode.equals("IP"))
					{
						result = String.valueOf(2);
					}
					else if (PaymentechCode.equals("I6") ||
					         PaymentechCode.equals("I8"))
					{
						result = String.valueOf(3);
					}
					else
					{
						result = String.valueOf(4);
					}
				}
				return result;
			}

			/*----------------------------------------------------------------------

			getKey, returns a PaymentKey object generated for the payment

			----------------------------------------------------------------------*/
			public PaymentKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " PaymentInfo.getKey()");
				}
				PaymentKey result;
				// Merchant, order and payment number together form the key; two payments of one
				// order differ only in the payment number.
				result = new PaymentKey(merchantNumber, orderNumber, paymentNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current payment info object

			----------------------------------------------------------------------*/
			public void combine(PSServerPayment payment)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " PaymentInfo.combine()");
				}
				// Twelve properties go into a fresh extension object. Only commonAVSCode is
				// read-only, and it is derived again here from avsResultCode, which is not
				// reassigned after construction, so it matches the value computed in the
				// constructor.
				CassetteExtensionObject paymentXml = new CassetteExtensionObject();

				paymentXml.addProperty("merchantNumber", merchantNumber, null);
				paymentXml.addProperty("orderNumber", orderNumber, null);
				paymentXml.addProperty("paymentNumber", paymentNumber, null);
				paymentXml.addProperty("authResponseReason", authResponseReason, null);
				paymentXml.addProperty("authResponseDate", authResponseDate, null);
				paymentXml.addProperty("authCode", authCode, null);
				paymentXml.addProperty("avsResultCode", avsResultCode, null);
				paymentXml.addProperty("commonAVSCode", this.determineCommonAVSCode(avsResultCode), CassetteProperty.READ_ONLY);
				paymentXml.addProperty("cvv2ResultCode", cvv2ResultCode, null);
				paymentXml.addProperty("cavvResultCode", cavvResultCode, null);
				// The field merOrderNum is published under the longer name merchantOrderNumber.
				paymentXml.addProperty("merchantOrderNumber", merOrderNum, null);
				paymentXml.addProperty("paymentDeposited", paymentDeposited, null);

				((PSServerFinancialObject) payment).setCassetteExtensionObject(paymentXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentInfo.combine()");
				}
			}

		}
	}

	/**
	 * The inner class CreditQuery.
	 */
	public static final class CreditQuery extends QueryRequest
	{
		/**
		 * The collection of Credits retrieved.
		 */
	        private Hashtable credits;
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs CreditQuery.
		 */
		public CreditQuery(PaymentechCassetteQuery aCassetteQuery,
				   CreditQueryRequest creditQueryRequest)
			throws ETillAbortOperation
		{
			super(creditQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Created before query() runs, because processQueryResults fills it during that call.
			credits = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.CreditQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.CreditQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.tableName()");
			}
			// The credit view is read by default; a batch query as the original request switches
			// to the batch-joined credit view, which fromClause then returns as well.
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechCreditView";
			QueryRequest originalRequest = getOriginalRequest();
			if (originalRequest instanceof BatchQueryRequest)
			{
				result = 
					ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechCreBatView";
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			String result = originalRequest.whereCondition();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.processQueryResults()");
			}
			try
			{
				// Rows are keyed by merchant, order and credit number; a duplicate key keeps the
				// last row, and a read failure aborts the query with its own fixed codes.
				while (rs.next())
				{
					CreditInfo theCreditInfo = new CreditInfo(rs);
					credits.put(theCreditInfo.getKey(), theCreditInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "CreditQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26002");
				}
				ErrorLog.logError("Paymentech", "7002", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26002);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.processQueryResults()");
			}
			return credits.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector creditsToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CreditQuery.combine()");
			}
			Enumeration e = creditsToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerCredit credit = (PSServerCredit) e.nextElement();
				// The framework credit's three numbers form the lookup key; credits without a
				// matching row are left unchanged.
				CreditInfo theCreditInfo = (CreditInfo) credits.get(new CreditKey(credit.getMerchantNumber(), credit.getOrderNumber(),credit.getCreditNumber()));
				if (theCreditInfo != null)
				{
					theCreditInfo.combine(credit);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CreditQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the Credit table.
		 */
		public final class CreditInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The order number that uniquely identifies the order.
			 */
			private String orderNumber = null;
			/**
			 * The credit number that uniquely identifies the credit.
			 */
			private String creditNumber = null;
			/**
			 * The reason code associated with the credit.
			 */
			private Integer responseReason = null;
			/**
			 * The response date associated with the credit.
			 */
			private String responseDate = null;
			/**
			 * The merchant order number
			 */
			private String merchOrderNum = null;

			/**
			 * Constructor for CreditInfo.
			 */
			public CreditInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " CreditInfo.CreditInfo()");
				}
				merchantNumber   = ETillArchive.readString(rs, "MerchantName");
				orderNumber      = ETillArchive.readString(rs, "OrderNumber");
				creditNumber     = ETillArchive.readString(rs, "CreditNumber");
				// The ReasonCode column fills responseReason, which combine publishes as
				// responseReasonCode.
				responseReason   = ETillArchive.readInteger(rs, "ReasonCode");
				responseDate     = ETillArchive.readString(rs, "ResponseDate");
				merchOrderNum    = ETillArchive.readString(rs, "MerchantOrderNum");
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " CreditInfo.CreditInfo()");
				}
			}

			/*----------------------------------------------------------------------

			getKey, returns a CreditKey object generated for the credit

			----------------------------------------------------------------------*/
			public CreditKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " CreditInfo.getKey()");
				}
				CreditKey result;
				result = new CreditKey(merchantNumber, orderNumber, creditNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " CreditInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current credit info object

			----------------------------------------------------------------------*/
			public void combine(PSServerCredit credit)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " CreditInfo.combine()");
				}
				// All six fields are published as writable properties, each with a null attribute.
				CassetteExtensionObject creditXml = new CassetteExtensionObject();

				creditXml.addProperty("merchantNumber", merchantNumber, null);
				creditXml.addProperty("orderNumber", orderNumber, null);
				creditXml.addProperty("creditNumber", creditNumber, null);
				creditXml.addProperty("responseReasonCode", responseReason, null);
				creditXml.addProperty("responseDate", responseDate, null);
				creditXml.addProperty("merchantOrderNumber", merchOrderNum, null);

				((PSServerFinancialObject) credit).setCassetteExtensionObject(creditXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " CreditInfo.combine()");
				}
			}

		}
	}

	/**
	 * The inner class BatchQuery.
	 */
	public static final class BatchQuery extends QueryRequest
	{
		/**
		 * The collection of Batches retrieved.
		 */
	        private Hashtable batches;
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs BatchQuery.
		 */
		public BatchQuery(PaymentechCassetteQuery aCassetteQuery,
				  BatchQueryRequest BatchQueryRequest)
			throws ETillAbortOperation
		{
			super(BatchQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Created before query() runs, because processQueryResults fills it during that call.
			batches = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.BatchQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.BatchQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.tableName()");
			}
			// Batch queries read only the batch view, whatever the original request type.
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechBatchView";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			String result = originalRequest.whereCondition();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.processQueryResults()");
			}
			try
			{
				// Rows are keyed by merchant and batch number; a duplicate key keeps the last row,
				// and a read failure aborts the query with its own fixed codes.
				while (rs.next())
				{
					BatchInfo theBatchInfo = new BatchInfo(rs);
					batches.put(theBatchInfo.getKey(), theBatchInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "BatchQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26003");
				}
				ErrorLog.logError("Paymentech", "7003", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26003);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.processQueryResults()");
			}
			return batches.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector batchesToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " BatchQuery.combine()");
			}
			Enumeration e = batchesToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerBatch batch = (PSServerBatch) e.nextElement();
				// The lookup key is built from the framework batch's merchant and batch numbers;
				// batches without a row are left unchanged.
				BatchInfo theBatchInfo = (BatchInfo) batches.get(new BatchKey(batch.getMerchantNumber(), batch.getBatchNumber()));
				if (theBatchInfo != null)
				{
					theBatchInfo.combine(batch);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " BatchQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the Batch table.
		 */
		public final class BatchInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The batch number that uniquely identifies the batch.
			 */
			private String batchNumber = null;
			/**
			 * The settlement mode
			 */
			private Integer settlementMode = null;
			/**
			 * The creation date
			 */
			private String creationDate = null;
			/**
			 * The RFR Status
			 */
			private Integer RFRStatus = null;

			/**
			 * Constructor for BatchInfo.
			 */
			public BatchInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " BatchInfo.BatchInfo()");
				}
				merchantNumber   = ETillArchive.readString(rs, "MerchantName");
				batchNumber      = ETillArchive.readString(rs, "BatchNumber");
				settlementMode   = ETillArchive.readInteger(rs, "SettlementMode");
				creationDate     = ETillArchive.readString(rs, "CreationDate");
				RFRStatus        = ETillArchive.readInteger(rs, "RFRStatus");
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " BatchInfo.BatchInfo()");
				}
			}

			/*----------------------------------------------------------------------

			getKey, returns a BatchKey object generated for the batch

			----------------------------------------------------------------------*/
			public BatchKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " BatchInfo.getKey()");
				}
				BatchKey result;
				result = new BatchKey(merchantNumber, batchNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " BatchInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current batch info object

			----------------------------------------------------------------------*/
			public void combine(PSServerBatch batch)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " BatchInfo.combine()");
				}
				CassetteExtensionObject batchXml = new CassetteExtensionObject();

				// Only three batch fields are published; merchant and batch number serve only as
				// the lookup key. settlementMode and rfrStatus are marked read-only, creationDate
				// is not.
				batchXml.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);
				batchXml.addProperty("creationDate", creationDate, null);
				batchXml.addProperty("rfrStatus", RFRStatus, CassetteProperty.READ_ONLY);

				((PSServerFinancialObject) batch).setCassetteExtensionObject(batchXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " BatchInfo.combine()");
				}
			}
		}
	}

	/**
	 * The inner class AccountQuery.
	 */
	public static final class AccountQuery extends QueryRequest
	{
			/**
			 * The collection of Accounts retrieved.
			 */
	                private Hashtable accounts;
	                final PaymentechCassetteQuery cassetteQuery;

	                /**
			 * Constructs AccountQuery.
			 */
		public AccountQuery(PaymentechCassetteQuery aCassetteQuery,
				    AccountQueryRequest accountQueryRequest)
			throws ETillAbortOperation
		{
			super(accountQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Created before query() runs, because processQueryResults fills it during that call.
			accounts = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.AccountQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.AccountQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.tableName()");
			}
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechAccountView";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			String result = originalRequest.whereCondition();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.processQueryResults()");
			}
			try
			{
				// Rows are keyed by merchant and account number; a duplicate key keeps the last
				// row, and a read failure aborts the query with its own fixed codes.
				while (rs.next())
				{
					AccountInfo theAccountInfo = new AccountInfo(rs);
					accounts.put(theAccountInfo.getKey(), theAccountInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "AccountQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26004");
				}
				ErrorLog.logError("Paymentech", "7004", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26004);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.processQueryResults()");
			}
			return accounts.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector accountsToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " AccountQuery.combine()");
			}
			Enumeration e = accountsToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerAccount account = (PSServerAccount) e.nextElement();
				// The lookup uses the framework account's merchant and account numbers; accounts
				// without a row keep what they had.
				AccountInfo theAccountInfo = (AccountInfo) accounts.get(new AccountKey(account.getMerchantNumber(), account.getAccountNumber()));
				if (theAccountInfo != null)
				{
					theAccountInfo.combine(account);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " AccountQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the Account table.
		 */
		public final class AccountInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The account number that uniquely identifies the account.
			 */
			private String accountNumber = null;
			/**
			 * The batch close time.
			 */
			private String batchCloseTime = null;

			/**
			 * Constructor for AccountInfo.
			 */
			public AccountInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " AccountInfo.AccountInfo()");
				}
				// Unlike the other views read here, the account view supplies the merchant under
				// the column MerchantNumber.
				merchantNumber   = ETillArchive.readString(rs, "MerchantNumber");
				accountNumber    = ETillArchive.readString(rs, "AccountNumber");
				batchCloseTime   = ETillArchive.readString(rs, "BatchCloseTime");
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " AccountInfo.AccountInfo()");
				}
			}

			/*----------------------------------------------------------------------

			getKey, returns a AccountKey object generated for the account

			----------------------------------------------------------------------*/
			public AccountKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " AccountInfo.getKey()");
				}
				AccountKey result;
				result = new AccountKey(merchantNumber, accountNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " AccountInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current account info object

			----------------------------------------------------------------------*/
			public void combine(PSServerAccount account)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " AccountInfo.combine()");
				}
				CassetteExtensionObject accountXml = new CassetteExtensionObject();

				// Accounts are admin objects, so the extension is attached through
				// PSServerAdminObject rather than PSServerFinancialObject; all three fields stay
				// writable.
				accountXml.addProperty("merchantNumber", merchantNumber, null);
				accountXml.addProperty("accountNumber", accountNumber, null);
				accountXml.addProperty("batchCloseTime", batchCloseTime, null);

				((PSServerAdminObject) account).setCassetteExtensionObject(accountXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " AccountInfo.combine()");
				}
			}

		}
	}

	/**
	 * The inner class CassetteAdminQuery.
	 */
	public static final class CassetteAdminQuery extends QueryRequest
	{
		/**
		 * The single CassetteAdmin info retrieved.
		 */
	        private CassetteAdminInfo cassetteAdminInfo;
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs CassetteAdminQuery.
		 */
		public CassetteAdminQuery(PaymentechCassetteQuery aCassetteQuery,
					  CassetteQueryRequest cassetteQueryRequest)
			throws ETillAbortOperation
		{
			super(cassetteQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Starts null; processQueryResults sets it, and combine skips every cassette while it
			// is still null.
			cassetteAdminInfo = null;
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.tableName()");
			}
			// This reads the configuration table directly rather than a view.
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechCassetteCfg";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.whereCondition()");
			}
			// Any condition on the request is ignored, so the whole configuration table is read;
			// processQueryResults then requires exactly one row.
			String result = null;
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.processQueryResults()");
			}
			// Rows are gathered only to be counted; the field keeps whichever row was read last.
			Vector cassettes = new Vector();
			try
			{
				while (rs.next())
				{
					cassetteAdminInfo = new CassetteAdminInfo(rs);
					cassettes.addElement(cassetteAdminInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("Paymentech", "CassetteAdminQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26005");
				}
				ErrorLog.logError("Paymentech", "7006", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26005);
			}
			// Zero rows or more than one abort with the same codes an SQL failure uses; with two
			// rows the field already holds the second row when the exception is thrown.
			if (cassettes.size() != 1)
			{
				// Exactly one cassette configuration row is expected
				throw new ETillAbortOperation((short) 14,
							      (short) 26005);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.processQueryResults()");
			}
			return cassettes.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector cassettes)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.combine()");
			}
			// The single configuration is attached to every cassette in the Vector with no key
			// check, since there is only one row to offer; each element must be a
			// PSServerCassette.
			Enumeration e = cassettes.elements();
			while (e.hasMoreElements())
			{
				PSServerCassette cassette = (PSServerCassette) e.nextElement();
				if (cassetteAdminInfo != null)
				{
					cassetteAdminInfo.combine(cassette);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the CassetteAdmin table.
		 */
		public final class CassetteAdminInfo
		{
			private String onlineIPAddress;
			private Integer onlinePortNumber;
			private String batchIPAddress;
			private Integer batchPortNumber;
			private Integer readTimeout;
			private Integer maxRetries;
			private Integer attemptInterval;
			private Integer maxAttempts;
			private Integer rfrDelayTime;
			private Integer rfrAttempts;

			/**
			 * Constructor for CassetteAdminInfo.
			 */
			public CassetteAdminInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");
				}
				onlineIPAddress  = ETillArchive.readString(rs, "OnlineIPAddr");
				onlinePortNumber = ETillArchive.readInteger(rs, "OnlinePortNum");
				batchIPAddress   = ETillArchive.readString(rs, "BatchIPAddr");
				batchPortNumber  = ETillArchive.readInteger(rs, "BatchPortNum");
				readTimeout      = ETillArchive.readInteger(rs, "ReadTimeout");
				maxRetries       = ETillArchive.readInteger(rs, "MaxRetries");
				attemptInterval  = ETillArchive.readInteger(rs, "AttemptInterval");
				maxAttempts      = ETillArchive.readInteger(rs, "MaxAttempts");
				rfrDelayTime     = ETillArchive.readInteger(rs, "RFRDelayTime");
				rfrAttempts      = ETillArchive.readInteger(rs, "RFRAttempts");
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");
				}
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current info object

			----------------------------------------------------------------------*/
			public void combine(PSServerCassette cassette)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.combine()");
				}
				CassetteExtensionObject cassetteAdminXml = new CassetteExtensionObject();

				// All ten settings are published as writable properties, each with a null
				// attribute, through PSServerAdminObject.
				cassetteAdminXml.addProperty("onlineIPAddress", onlineIPAddress, null);
				cassetteAdminXml.addProperty("onlinePortNumber", onlinePortNumber, null);
				cassetteAdminXml.addProperty("batchIPAddress", batchIPAddress, null);
				cassetteAdminXml.addProperty("batchPortNumber", batchPortNumber, null);
				cassetteAdminXml.addProperty("readTimeout", readTimeout, null);
				cassetteAdminXml.addProperty("maxRetries", maxRetries, null);
				cassetteAdminXml.addProperty("attemptInterval", attemptInterval, null);
				cassetteAdminXml.addProperty("maxAttempts", maxAttempts, null);
				cassetteAdminXml.addProperty("rfrDelayTime", rfrDelayTime, null);
				cassetteAdminXml.addProperty("rfrAttempts", rfrAttempts, null);

				((PSServerAdminObject) cassette).setCassetteExtensionObject(cassetteAdminXml);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.combine()");
				}
			}

		}
	}

	/**
	 * The inner class PaymentSystemQuery.
	 */
	public static final class PaymentSystemQuery extends QueryRequest
	{
		/**
		 * The collection of PaymentSystems retrieved.
		 */
	        private Hashtable paymentSystems;
	        /**
	         * Used by PaymentSystemInfo, an inner class, which hands it to every DivisionInfo
	         * built in createDivisions.
	         */
	        final PaymentechCassetteQuery cassetteQuery;

	        /**
		 * Constructs PaymentSystemQuery.
		 */
		public PaymentSystemQuery(PaymentechCassetteQuery aCassetteQuery,
					  PaymentSystemQueryRequest PaymentSystemQueryRequest)
			throws ETillAbortOperation
		{
			super(PaymentSystemQueryRequest);
			cassetteQuery = aCassetteQuery;
			// Created before query() runs, because processQueryResults fills it during that call.
			paymentSystems = new Hashtable();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");
			}
			query();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");
			}
		}

		/*----------------------------------------------------------------------

		select statement

		----------------------------------------------------------------------*/
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.selectStatement()");
			}
			String result = "*";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.selectStatement()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		table

		----------------------------------------------------------------------*/
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.tableName()");
			}
			String result =
				ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaySysView";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.tableName()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		from clause

		----------------------------------------------------------------------*/
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.fromClause()");
			}
			String result = tableName();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.fromClause()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		where condition

		----------------------------------------------------------------------*/
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.whereCondition()");
			}
			QueryRequest originalRequest = getOriginalRequest();
			String result = originalRequest.whereCondition();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.whereCondition()");
			}
			return result;
		}

		/*----------------------------------------------------------------------

		process query results

		----------------------------------------------------------------------*/
		protected int processQueryResults(ResultSet rs)
			throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.processQueryResults()");
			}
			try
			{
				// Rows are keyed by merchant number alone, one per merchant, and building each one
				// also runs a separate division query for that merchant.
				while (rs.next())
				{
					PaymentSystemInfo thePaymentSystemInfo = new PaymentSystemInfo(rs);
					paymentSystems.put(thePaymentSystemInfo.getKey(), thePaymentSystemInfo);
				}
			}
			catch (SQLException sql)
			{
				if (Trace.isAnyoneTracing())
				{
					// Error code and SQL state reach the trace only when tracing is on; the error
					// log entry below is written either way.
					Trace.traceDebug("Paymentech", "sql.errocode = " + sql.getErrorCode());
					Trace.traceDebug("Paymentech", "sql.state = " + sql.getSQLState());
					Trace.traceErrorOccurred("Paymentech", "PaymentSystemQuery SQLException caught.\n\t" +
									  "PRC = 14\n\t" +
									  "SRC = 26006");
				}
				ErrorLog.logError("Paymentech", "7005", sql);
				throw new ETillAbortOperation((short) 14,
							      (short) 26006);
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.processQueryResults()");
			}
			return paymentSystems.size();
		}

		/*----------------------------------------------------------------------

		combine

		----------------------------------------------------------------------*/
		public void combine(Vector paymentSystemsToCombine)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.combine()");
			}
			Enumeration e = paymentSystemsToCombine.elements();
			while (e.hasMoreElements())
			{
				PSServerPaymentSystem paymentSystem = (PSServerPaymentSystem) e.nextElement();
				// Payment systems are matched on merchant number only, through a CassetteKey, the
				// same key PaymentSystemInfo.getKey builds.
				PaymentSystemInfo thePaymentSystemInfo = (PaymentSystemInfo) paymentSystems.get(new CassetteKey(paymentSystem.getMerchantNumber()));
				if (thePaymentSystemInfo != null)
				{
					thePaymentSystemInfo.combine(paymentSystem);
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.combine()");
			}
		}

		/**
		 * The class containing information from a row in the PaymentSystem table.
		 */
		public final class PaymentSystemInfo
		{
			/**
			 * The merchant number.
			 */
			private String merchantNumber = null;
			/**
			 * The presenter ID
			 */
			private String presenterID = null;
			/**
			 * The presenter Password
			 */
			private String presenterPassword = null;
			/**
			 * The submitter ID
			 */
			private String submitterID = null;
			/**
			 * The submitter Password
			 */
			private String submitterPassword = null;
			/**
			 * The Divisions associated with this admin
			 */
			private Hashtable divisions = null;

			/**
			 * Constructor for PaymentSystemInfo.
			 */
			public PaymentSystemInfo(ResultSet rs)
				throws SQLException
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");
				}
				// The table is created before createDivisions runs because that method fills it;
				// after a failure it is empty or partly filled, never null.
				divisions = new Hashtable();
				merchantNumber         = ETillArchive.readString(rs, "MerchantName");
				presenterID            = ETillArchive.readString(rs, "PresenterID");
				presenterPassword      = ETillArchive.readString(rs, "PresenterPassword");
				submitterID            = ETillArchive.readString(rs, "SubmitterID");
				submitterPassword      = ETillArchive.readString(rs, "SubmitterPassword");
				// Any ETillAbortOperation from loading divisions is dropped here, so the payment
				// system row is still kept, with whatever divisions were read before the failure.
				try
				{
					createDivisions();
				}
				catch (ETillAbortOperation e)
				{
				}
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");
				}
			    }


			/**
			 * Method createDivisions finds the divisions for the given merchant,
			 * creates DivisionInfo objects for them, and adds them to the divisions collection.
			 * @exception ETillAbortOperation This exception gets thrown if a fatal error occurs
			 */
			private void createDivisions()
				throws ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", "PaymentSystemInfo.createDivisions()");
				}
				ResultSet rs;
				// The merchant number is embedded as an SQL string literal with each single quote
				// doubled, so AB'C becomes 'AB''C'; a null merchant number is concatenated as the
				// text null between the quotes.
				String sqlSelect = "SELECT * FROM " +
				                   ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechDivisionView" +
						   " WHERE " + "MerchantName" + " = '" +
						   (merchantNumber == null ? null : merchantNumber.replace("'", "''")) + "'";

				// A separate ETillArchive runs this query while processQueryResults is still
				// walking the outer result set.
				ETillArchive database = new ETillArchive();
				try
				{
					if (Trace.isAnyoneTracing())
					{
						Trace.traceDatabaseRead("Paymentech", "\n" + sqlSelect);
					}
					rs = database.beginQuery(sqlSelect);
					// Each row, still positioned, is handed to DivisionInfo so it can read that
					// row's admin columns; the key repeats merchant and division, so a duplicate
					// pair keeps only the last row.
					while (rs.next())
					{
						String merchant  = ETillArchive.readString(rs, "MerchantName");
						String division  = ETillArchive.readString(rs, "DivisionNumber");
						Integer currency = ETillArchive.readInteger(rs, "CurrencyCode");
						divisions.put(new AdminObjectKey(merchant, division),
							      new DivisionInfo(cassetteQuery, merchant, division, currency, rs));
					}
				}
				catch (SQLException e)
				{
					// A read failure is only traced; divisions read before it stay in the table.
					if (Trace.isAnyoneTracing())
					{
						Trace.traceDebug("Paymentech", "Exception reading " + "PaymentechDivisionView");
					}
				}
				finally
				{
					// endQuery runs on every path, and any exception it throws is ignored so it
					// cannot replace the outcome above.
					try {database.endQuery();} catch (Exception e) {}
				}
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.createDivisions()");
				}
			}

			/*----------------------------------------------------------------------

			getKey, returns a CassetteKey object generated for the payment system

			----------------------------------------------------------------------*/
			public CassetteKey getKey()
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.getKey()");
				}
				CassetteKey result;
				// Only the merchant number forms this key, matching the lookup in
				// PaymentSystemQuery.combine.
				result = new CassetteKey(merchantNumber);
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.getKey()");
				}
				return result;
			}

			/*----------------------------------------------------------------------

			combine by setting CassetteExtensionObject generated
			from current PaymentSystem info object

			----------------------------------------------------------------------*/
			public void combine(PSServerPaymentSystem paymentSystem)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.combine()");
				}
				// The four credentials and the merchant number are published as writable
				// properties, then one config object per division is added in the Hashtable's
				// enumeration order, which need not follow row order.
				CassetteExtensionObject paymentSystemXml = new CassetteExtensionObject();

				paymentSystemXml.addProperty("merchantNumber", merchantNumber, null);
				paymentSystemXml.addProperty("presenterID", presenterID, null);
				paymentSystemXml.addProperty("presenterPassword", presenterPassword, null);
				paymentSystemXml.addProperty("submitterID", submitterID, null);
				paymentSystemXml.addProperty("submitterPassword", submitterPassword, null);
				((PSServerAdminObject) paymentSystem).setCassetteExtensionObject(paymentSystemXml);
				Enumeration e = divisions.keys();
				while (e.hasMoreElements())
				{
					// Values are fetched by enumerated key, so every division present at this
					// point gets exactly one config object.
					DivisionInfo division = (DivisionInfo) divisions.get(e.nextElement());
					CassetteConfigObject configObject = division.toCassetteConfigObject();
					((PSServerAdminObject) paymentSystem).addCassetteConfigObject(configObject);
				}

				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.combine()");
				}
			}

		}
	}

	/**
	 * The inner class DivisionInfo.
	 */
	public static final class DivisionInfo extends PSServerAdminObject
	{
		//-------------
		// Data Members
		//-------------
                private String   merchantNumber;
                private String   divisionNumber;
		private Integer  currencyCode;
		final PaymentechCassetteQuery cassetteQuery;

		public DivisionInfo(
			PaymentechCassetteQuery   aCassetteQuery,
			String                    merchantNum,
			String                    divisionNum,
			Integer                   currency,
			ResultSet                 rs)
			throws ETillAbortOperation
		{
			// PSServerAdminObject receives five fixed names before any field here is set. The
			// three fields are nulled and then assigned inside the try ahead of
			// initializeAdminObject, so merchant, division and currency are kept even when reading
			// the admin data from rs fails.
			super("DivisionEnabled",
			      "DivisionActive",
			      "DivisionValid",
			      "DivisionPending",
			      "DivisionMessagesKey");
			cassetteQuery = aCassetteQuery;
			merchantNumber = null;
			divisionNumber = null;
			currencyCode = null;

			if (Trace.isAnyoneTracing())
		    	{
				Trace.traceFunctionEntry("Paymentech", "DivisionInfo.DivisionInfo()");
		    	}
			try
			{
				merchantNumber = merchantNum;
				divisionNumber = divisionNum;
				currencyCode = currency;
				// Reads from the row the caller's loop is on, so it has to run before that loop
				// calls rs.next() again.
				initializeAdminObject(rs);
			}
			catch (SQLException e)
			{
				// A failure reading the admin data is only traced; the object is still returned
				// and createDivisions still stores it.
				if (Trace.isAnyoneTracing())
				{
					Trace.traceDebug("Paymentech", "Exception reading AdminObject View info");
				}
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", "DivisionInfo.DivisionInfo()");
			}
	    	}

		//----------------------------------------------
		// getPaymentType method
		//----------------------------------------------
		public String getPaymentType()
		{
			// The same fixed string is returned for every division.
			return "PAYMENTTYPE";
		}
		//----------------------------------------------
		// getCurrencyCode method
		//----------------------------------------------
		public Integer getCurrencyCode()
		{
			return currencyCode;
		}

	    	//----------------------------------------------
		// getMerchantNumber method
	    	//----------------------------------------------
	    	public String getMerchantNumber()
	    	{
			return merchantNumber;
	    	}

	    	//----------------------------------------------
		// getDivisionNumber method
	    	//----------------------------------------------
	    	public String getDivisionNumber()
	    	{
			return divisionNumber;
	    	}

	    	//----------------------------------------------
		// getKey method
	    	//----------------------------------------------
	    	public AdminObjectKey getKey()
	    	{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", "DivisionInfo.getKey()");
			}
			// Merchant and division number form the key, the same pair createDivisions uses to
			// store the division.
			AdminObjectKey divisionKey =
						     new AdminObjectKey(merchantNumber, divisionNumber);

			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", "DivisionInfo.getKey()");
			}
			return divisionKey;
	    	}
		//------------------------------------------------------------
		// toCassetteConfigObject method creates CassetteConfigObject
		// containing Division information to be added to a merchant's
		// PaymentSystem
		//------------------------------------------------------------
		public CassetteConfigObject toCassetteConfigObject()
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionEntry("Paymentech", "DivisionInfo.toCassetteConfigObject()");
			}
			// The config object is typed division and named by the division number, carrying the
			// four status flags from the PSServerAdminObject side.
			CassetteConfigObject divisionXml = new CassetteConfigObject("division",
										     divisionNumber,
										     isPending(),
										     isEnabled(),
										     isActive(),
										     isValid());

			// Division number and currency are both marked read-only in the config object.
			divisionXml.addProperty("divisionNumber",
						divisionNumber,
						CassetteProperty.READ_ONLY);

			divisionXml.addProperty("currencyCode",
						currencyCode,
						CassetteProperty.READ_ONLY);

			// Add the cassette messages of the division
			Enumeration messages = getCassetteMessages();
			// Every message from getCassetteMessages is copied in order; each element must be a
			// String or the cast throws.
			while (messages.hasMoreElements())
			{
				String message = (String) messages.nextElement();
				divisionXml.addMessage(message);
			}

			if (Trace.isAnyoneTracing())
			{
				Trace.traceFunctionExit("Paymentech", "DivisionInfo.toCassetteConfigObject()");
			}
			return divisionXml;
		}
	}
}
