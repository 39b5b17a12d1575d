package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.PurchaseCardData;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCredit;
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

public final class VisaNetCassetteQuery extends CassetteQuery implements VisaNetConstants, VisaNetReturnCodes {

	/**
	 * Returns the copyright text.
	 */

	private static String Copyright()
	{
		return(
		" Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved. "+
		"  US Government Users Restricted Rights - Use, duplication or "+
		" disclosure restricted by GSA ADP Schedule Contract with Acme Corp.");
	}

	/**
	 * Constructor - initialize parms - just chain to superclass
	 */
	public VisaNetCassetteQuery()
	{
		super("VisaNet");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("VisaNet", "VisaNetCassetteQuery.VisaNetCassetteQuery()");


		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("VisaNet", "VisaNetCassetteQuery.VisaNetCassetteQuery()");
	}


	/**
	 * Handle a framework query request by parsing the request
	 * and creating the correct query object to process it.
	 */
	public void query(QueryRequest request, Vector frameworkObjects) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("VisaNet", "VisaNetCassetteQuery.query()");

		Trace.traceDebug("VisaNet", "QueryRequest.command = " + request.getCommand());

		if (request instanceof OrderQueryRequest)
		{
			OrderQuery oq = new OrderQuery(this, (OrderQueryRequest)request);
			oq.combine(frameworkObjects);
		}
		else if (request instanceof PaymentQueryRequest)
		{
			PaymentQuery pq = new PaymentQuery(this, (PaymentQueryRequest)request);
			pq.combine(frameworkObjects);
		}
		else if (request instanceof CreditQueryRequest)
		{
			CreditQuery cq = new CreditQuery(this, (CreditQueryRequest)request);
			cq.combine(frameworkObjects);
		}
		else if (request instanceof BatchQueryRequest)
		{
			BatchQuery bq = new BatchQuery(this, (BatchQueryRequest)request);
			bq.combine(frameworkObjects);
		}
		else if (request instanceof AccountQueryRequest)
		{
			AccountQuery aq = new AccountQuery(this, (AccountQueryRequest)request);
			aq.combine(frameworkObjects);
		}
		else if (request instanceof CassetteQueryRequest)
		{
			CassetteAdminQuery caq = new CassetteAdminQuery(this, (CassetteQueryRequest)request);
			caq.combine(frameworkObjects);
		}
		else if (request instanceof PaymentSystemQueryRequest)
		{
			PaymentSystemQuery psq = new PaymentSystemQuery(this, (PaymentSystemQueryRequest)request);
			psq.combine(frameworkObjects);
		}
		else
			Trace.traceErrorOccurred("VisaNet", "Unsupported query request received");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("VisaNet", "VisaNetCassetteQuery.query()");
	}


		/********************************************************************************/
	// A OrderQuery object is responsible for reading the framework's order data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	public final static class OrderQuery extends QueryRequest
	{
		private Hashtable orders;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for OrderQuery -
		 *	Retrieve the requested order data.
		 */
		public OrderQuery(VisaNetCassetteQuery cassettequery, OrderQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			orders = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.OrderQuery()");

			query();										// fetch order data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.OrderQuery()");
		}


		/**
		 * Return the Select statement for an order query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the Table
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrderView";


			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.fromClause()");

			String retVal = tableName();

			// Retrieve the original query request to determine if
			// this is a payment/credit query request, and get the
			// where clause for the original query request.
			QueryRequest origRequest = getOriginalRequest();
			String whereClause = origRequest.whereCondition();

			// An absent where clause becomes an empty string so the concatenation below never
			// embeds the text "null"; a present one carries its own WHERE keyword into the
			// subselect.
			if (whereClause == null)
				whereClause = "";			// make it empty if necessary
			else
				whereClause = " WHERE " + whereClause;

			// If the original request is a payment request then
			// we need a subselect to obtain MERCHANTNAME and
			// ORDERNUMBER for the order table join.
			if (origRequest instanceof PaymentQueryRequest)
			{
				// The original payment where clause is applied inside this subselect, and
				// whereCondition() returns null for this case so the clause is not applied a
				// second time against the order view. The alias M is required because the
				// subselect is used as a derived table.
				retVal = " (SELECT DISTINCT MERCHANTNAME" +
				", ORDERNUMBER" +
				" FROM ETPAYMENTVIEW" + whereClause + ") " +
				"M , " + tableName() +				// Note: must have alias for subselect
				" WHERE " + tableName() + ".MerchantName = " +
				"M.MERCHANTNAME" +
				" AND " + tableName() + ".OrderNumber" +
				" = M.ORDERNUMBER";
			}

			// If the original request is a credit request then
			// we need a subselect to obtain MERCHANTNAME and
			// ORDERNUMBER for the order table join.
			else if (origRequest instanceof CreditQueryRequest)
			{
				// Same join as the payment case, but the distinct merchant/order pairs come from
				// the credit view, so an order appears once even when it has many credits.
				retVal = " (SELECT DISTINCT MERCHANTNAME" +
				", ORDERNUMBER" +
				" FROM ETCREDITVIEW" + whereClause + ") " +
				"M , " + tableName() +				// Note: must have alias for subselect
				" WHERE " + tableName() + ".MerchantName = " +
				"M.MERCHANTNAME" +
				" AND " + tableName() + ".OrderNumber" +
				" = M.ORDERNUMBER";
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			// If the original request is a payment or a credit request then
			// we don't want to add the query's where clause to the table
			// select statement for this query, since it will already
			// have been added to the sub-select statement for the from
			// clause (above).
			if (origRequest instanceof PaymentQueryRequest)
			{
				retVal = null;
			}
			else if (origRequest instanceof CreditQueryRequest)
			{
				retVal = null;
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the cassette order query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					// showSensitiveData comes from the original request, so masking follows the
					// caller's request rather than this derived query.
					OrderInfo orderinfo = new OrderInfo(rs, getOriginalRequest().getShowSensitiveData());
					// Rows are keyed by merchant and order number; a second row with the same key
					// replaces the first.
					orders.put(orderinfo.getKey(), orderinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "OrderQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26000");
				ErrorLog.logError("VisaNet", "7000", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26000);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.processQueryResults()");
			return(orders.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " OrderQuery.combine()");

			//
			// Check for an order data - if we get a match, then
			// combine the data
			//
			PSServerOrder currentFrameworkOrder;
			OrderInfo currentOrderInfo;

			Enumeration e = frameworkData.elements();
			while (e.hasMoreElements())
			{
				currentFrameworkOrder = (PSServerOrder)e.nextElement();
				// Framework orders with no matching cassette row are left without an extension
				// object; the cast assumes every element is a PSServerOrder.
				currentOrderInfo = (OrderInfo)orders.get(new OrderKey(currentFrameworkOrder.getMerchantNumber(), currentFrameworkOrder.getOrderNumber()));
				if (currentOrderInfo != null)
					currentOrderInfo.combine(currentFrameworkOrder);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " OrderQuery.combine()");
		}


		/**
		 * OrderInfo object holds the data queried from the cassette database
		 */
		public final class OrderInfo
		{
			private String merchantNumber = null;
			private String orderNumber = null;
			private String accountNumber = null;
			private String pan = null;
			private String expiry = null;
			private String avsStreet = null;
			private String avsPostalCode = null;
			private String cvv2 = null;
			private String cavv					= null;
			private String xid					= null;
			private String ucaf					= null;
			private String transactiontype		= null;
			private String purchaseOrderNum = null;
			private Integer numPayments = null;
			private String natTaxAmt = null;
			private String locTaxAmt = null;
			private Boolean taxExempt = null;
			private String customerRef = null;
			private Boolean secureConnection = null;

			/**
			 * Constructor - initialize order data
			 */
			public OrderInfo(ResultSet rs, boolean showSensitiveData) throws SQLException, ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " OrderInfo.OrderInfo()");

				int[] keys = null;

				merchantNumber = ETillArchive.readString(rs, "MerchantName");
				orderNumber = ETillArchive.readString(rs, "OrderNumber");
				accountNumber = ETillArchive.readString(rs, "AccountNumber");

				String encPAN = ETillArchive.readString(rs, "PAN");
				String encExpiry = ETillArchive.readString(rs, "Expiry");
				String encCVV2 = ETillArchive.readString(rs, "CVV2");

				// Crypto keys are fetched only when at least one encrypted column is non-null; a
				// row with no PAN, expiry or CVV2 never touches the key store, and each of the
				// three columns stays null when its stored value is null.
				if ((encPAN != null) || (encExpiry != null) || (encCVV2 != null))
				{
					try
					{
						// Retrieve the crypto keys for the VisaNet cassette.
						KeyAdmin visaKey = KeyAdmin.obtainCryptoKey("VisaNetCassette", "3DES");
						// All three encrypted columns are decrypted with the same key array, so
						// they must have been stored under the same cassette key.
						keys = visaKey.getSecondKey();

					}
					catch (ETillAbortOperation ao)
					{
						throw ao;
					}
					if (encPAN != null)
					{
						// The decrypted value is trimmed before masking, so the masked result is
						// built from the unpadded card number; masking keeps the last 4 characters
						// in view.
						pan = PSCassetteUtil.decryptString(encPAN, keys, true);
						pan = pan.trim();

						/*
						 * If we do not want to return sensitive data, then mask
						 * the credit card number.
						 */
						if (!showSensitiveData)
						{
							pan = QueryResponse.maskSensitiveData(pan, 4);
						}

					}

					if (encExpiry != null)
					{
						expiry = PSCassetteUtil.decryptString(encExpiry, keys, true);
						expiry = expiry.trim();

						/*
						 * If we do not want to return sensitive data, then mask
						 * the expiry value.
						 */
						if (!showSensitiveData)
						{
							// Expiry and CVV2 are masked with the default masking, unlike the PAN
							// which keeps 4 characters visible.
							expiry = QueryResponse.maskSensitiveData(expiry);
						}
					}

					if (encCVV2 != null)
					{
						cvv2 = PSCassetteUtil.decryptString(encCVV2, keys, true);
						cvv2 = cvv2.trim();

						/*
						 * If we do not want to return sensitive data, then mask
						 * the cvv2 value.
						 */

						if (!showSensitiveData)
						{
							cvv2 = QueryResponse.maskSensitiveData(cvv2);
						}
					}
				}
				avsStreet = ETillArchive.readString(rs, "AVSStreet");
				avsPostalCode = ETillArchive.readString(rs, "AVSPostalCode");

				purchaseOrderNum = ETillArchive.readString(rs, "PurchaseOrderNum");
				numPayments = ETillArchive.readInteger(rs, "NumPayments");
				secureConnection = ETillArchive.readBoolean(rs, "SecureConnection");

				cavv = ETillArchive.readString(rs, "CAVV");
				xid = ETillArchive.readString(rs, "XID");
				ucaf = ETillArchive.readString(rs, "UCAF");
				transactiontype = ETillArchive.readString(rs, "TRANSTYPE");

				extractPurchaseCardData(rs);

				// This trace prints toString(), which masks PAN, expiry and CVV2 even when
				// showSensitiveData is true, so trace output never carries clear card data.
				Trace.traceDebug("VisaNet", "OrderInfo = " + toString());

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " OrderInfo.OrderInfo()");
			}


			/**
			 * Extract the serialized PurchaseCardData object from
			 * binary field.
			 */
			private void extractPurchaseCardData(ResultSet rs) throws SQLException, ETillAbortOperation
			{
				// Retrieve the purchase card data key from the result set
				String pcKey = ETillArchive.readString(rs, "PCDataKey");
				if (pcKey != null)
				{
					byte[] pcBytes = ETillArchive.readBinaryField(pcKey);
					PurchaseCardData pcData = (PurchaseCardData)ETillArchive.readSerializedObject(pcBytes);
					// Tax and customer fields stay null when there is no purchase card key, the
					// stored object is null, or it is empty.
					if ((pcData != null) && (!pcData.isEmpty()))
					{
						taxExempt = (Boolean)pcData.getValue("$PCARD.TAXEXEMPTINDICATOR");
						locTaxAmt = (String)pcData.getValue("$PCARD.LOCALTAXAMOUNT");
						natTaxAmt = (String)pcData.getValue("$PCARD.NATIONALTAXAMOUNT");
						customerRef = (String)pcData.getValue("$PCARD.CUSTOMERREFERENCENUMBER");
					}
				}
			}


			/**
			 * Get the order key - merchantNumber, orderNumber.
			 */
			public OrderKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " OrderInfo.getKey()");

				OrderKey retVal = new OrderKey(merchantNumber, orderNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " OrderInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerOrder order)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " OrderInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("pan", pan, null);
				xml.addProperty("expiry", expiry, null);
				xml.addProperty("avsStreet", avsStreet, null);
				xml.addProperty("avsPostalCode", avsPostalCode, null);
				xml.addProperty("cvv2", cvv2, null);
				xml.addProperty("VISA_CAVV", cavv, null);
				xml.addProperty("VISA_XID", xid, null);
				xml.addProperty("MC_UCAF", ucaf, null);
				xml.addProperty("TRANSACTIONTYPE", transactiontype, null);
				xml.addProperty("purchaseOrderNumber", purchaseOrderNum, null);
				xml.addProperty("numberOfPayments", numPayments, null);
				xml.addProperty("secureConnection", secureConnection, null);
				xml.addProperty("taxExemptIndicator", taxExempt, null);
				xml.addProperty("localTaxAmount", locTaxAmt, null);
				xml.addProperty("nationalTaxAmount", natTaxAmt, null);
				xml.addProperty("customerReferenceNumber", customerRef, null);

				order.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " OrderInfo.combine()");
			}


			/**
			 * Return all the cassette database query result data
			 * retrieved by this query, with card data masked.
			 * Used for internal debug support.
			 */
			public String toString()
			{
				return
				(
				   "PAN           =  " + (pan == null ? null : QueryResponse.maskSensitiveData(pan, 4)) + "\n" +
				   "AccountNumber =  " + accountNumber  + "\n" +
				   "MerchantNumber =  " + merchantNumber  + "\n" +
				   "OrderNumber =  " + orderNumber  + "\n" +
				   "Expiry        =  " + (expiry == null ? null : QueryResponse.maskSensitiveData(expiry)) + "\n" +
				   "AVSStreet     =  " + avsStreet     + "\n" +
				   "AVSPostalCode =  " + avsPostalCode + "\n" +
				   "CVV2          =  " + (cvv2 == null ? null : QueryResponse.maskSensitiveData(cvv2)) + "\n" +
				   "CAVV          =  " + cavv          + "\n" +
				   "XID          =  " + xid          + "\n" +
				   "UCAF          =  " + ucaf          + "\n" +
				   "TRANSACTIONTYPE          =  " + transactiontype          + "\n" +
				   "PurchaseOrderNum =  " + purchaseOrderNum + "\n" +
				   "NumPayments   =  " + numPayments   + "\n" +
				   "SecureConnection =  " + secureConnection + "\n" +
				   "TaxExempt     =  " + taxExempt     + "\n" +
				   "NationalTax   =  " + natTaxAmt     + "\n" +
				   "LocalTax      =  " + locTaxAmt     + "\n" +
				   "CustomerRefID =  " + customerRef   + "\n"
				);
			}
		}	// end of OrderInfo inner class
	}	// end of OrderQuery inner class





	/********************************************************************************/
	// A PaymentQuery object is responsible for reading the framework's payment data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/
	public final static class PaymentQuery extends QueryRequest
	{
		private Hashtable payments;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for PaymentQuery -
		 *	Retrieve the requested payment data.
		 */
		public PaymentQuery(VisaNetCassetteQuery cassettequery, PaymentQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			payments = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.PaymentQuery()");

			query();										// fetch payment data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.PaymentQuery()");
		}


		/**
		 * Return the Select statement for a payment query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the Payment Table we are quering from.
		 * If quering from batch, separate the tablename.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetPaymentView";

			QueryRequest request = getOriginalRequest();

			// A batch query reads payments from a separate batch view; both views must expose the
			// columns PaymentInfo reads.
			if (request instanceof BatchQueryRequest)
				retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetPayBatView";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the payment query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					PaymentInfo paymentinfo = new PaymentInfo(rs);
					// Keyed by merchant, order and payment number; duplicate keys keep the last
					// row.
					payments.put(paymentinfo.getKey(), paymentinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "PaymentQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26001");
				ErrorLog.logError("VisaNet", "7001", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26001);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.processQueryResults()");
			return(payments.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentQuery.combine()");

			//
			// Check for a payment data - if we get a match, then
			// combine the data
			//
			PSServerPayment currentFrameworkPayment;
			PaymentInfo currentPaymentInfo;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkPayment = (PSServerPayment)e.nextElement();
				currentPaymentInfo = (PaymentInfo)payments.get(new PaymentKey(currentFrameworkPayment.getMerchantNumber(), currentFrameworkPayment.getOrderNumber(), currentFrameworkPayment.getPaymentNumber()));
				if (currentPaymentInfo != null)
					currentPaymentInfo.combine(currentFrameworkPayment);
			}
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentQuery.combine()");
		}


		/**
		 * PaymentInfo object holds the data queried from the cassette database
		 */
		public final class PaymentInfo
		{
			private String merchantNumber = null;
			private String orderNumber = null;
			private String paymentNumber = null;
			private String approvalCode = null;
			private String authResponseCode = null;
			private String authResponseText = null;
			private String authSourceCode = null;
			private String CVV2ResultCode = null;
			private String CAVVResultCode = null;
			private String localTrxDate = null;
			private String localTrxTime = null;
			private String retrievalRefNum = null;
			private String transactionID = null;
			private String validationCode = null;
			private String returnedACI = null;
			private String AVSResultCode = null;
			private String commonAVSCode = null;
			private String trxSequenceNum = null;
			private Integer paySequenceNum = null;
			private Integer originalAmount = null;
			private String natTaxAmt = null;
			private String locTaxAmt = null;
			private Boolean taxExempt = null;
			private String customerRef = null;


			/**
			 * Constructor - initialize payment data
			 */
			public PaymentInfo(ResultSet rs) throws SQLException, ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentInfo.PaymentInfo()");

				merchantNumber = ETillArchive.readString(rs, "MerchantName");
				orderNumber = ETillArchive.readString(rs, "OrderNumber");
				paymentNumber = ETillArchive.readString(rs, "PaymentNumber");
				approvalCode = ETillArchive.readString(rs, "ApprCode");
				authResponseCode = ETillArchive.readString(rs, "AuthResponseCode");
				authResponseText = ETillArchive.readString(rs, "AuthResponseText");
				authSourceCode = ETillArchive.readString(rs, "AuthSourceCode");
				CVV2ResultCode = ETillArchive.readString(rs, "CVV2ResultCode");
				CAVVResultCode = ETillArchive.readString(rs, "CAVVResultCode");
				localTrxDate = ETillArchive.readString(rs, "LocalTrxDate");
				localTrxTime = ETillArchive.readString(rs, "LocalTrxTime");
				retrievalRefNum = ETillArchive.readString(rs, "RetrievalRefNum");
				transactionID = ETillArchive.readString(rs, "TransactionID");
				validationCode = ETillArchive.readString(rs, "ValidationCode");
				returnedACI = ETillArchive.readString(rs, "ReturnedACI");
				AVSResultCode = ETillArchive.readString(rs, "AVSResultCode");
				// Derived from the raw code, so it is null whenever the AVS result column is null.
				commonAVSCode = determineCommonAVSCode(AVSResultCode);
				trxSequenceNum = ETillArchive.readString(rs, "TrxSequenceNum");
				paySequenceNum = ETillArchive.readInteger(rs, "PaySequenceNum");
				originalAmount = ETillArchive.readInteger(rs, "OriginalAmount");

				extractPurchaseCardData(rs);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentInfo.PaymentInfo()");
			}


			/**
			 * Determine the common equivalent of the AVSResultCode:
			 * 0 full match, 1 street match, 2 postal code match,
			 * 3 no match, 4 anything else.
			 */
			private String determineCommonAVSCode(String tempAVSResultCode)
			{
				String retVal = null;

				if (tempAVSResultCode != null)
				{
					if (tempAVSResultCode.equals("X") || tempAVSResultCode.equals("Y"))
						retVal = String.valueOf(0);
					else if (tempAVSResultCode.equals("A"))
						retVal = String.valueOf(1);
					else if (tempAVSResultCode.equals("W") || tempAVSResultCode.equals("Z"))
						retVal = String.valueOf(2);
					else if (tempAVSResultCode.equals("N"))
						retVal = String.valueOf(3);
					else
						retVal = String.valueOf(4);
				}
				return retVal;
			}


			/**
			 * Extract the serialized PurchaseCardData object from
			 * binary field.
			 */
			private void extractPurchaseCardData(ResultSet rs) throws SQLException, ETillAbortOperation
			{
				// Retrieve the purchase card data key from the result set
				String pcKey = ETillArchive.readString(rs, "PCDataKey");
				if (pcKey != null)
				{
					byte[] pcBytes = ETillArchive.readBinaryField(pcKey);
					PurchaseCardData pcData = (PurchaseCardData)ETillArchive.readSerializedObject(pcBytes);
					if ((pcData != null) && (!pcData.isEmpty()))
					{
						taxExempt = (Boolean)pcData.getValue("$PCARD.TAXEXEMPTINDICATOR");
						locTaxAmt = (String)pcData.getValue("$PCARD.LOCALTAXAMOUNT");
						natTaxAmt = (String)pcData.getValue("$PCARD.NATIONALTAXAMOUNT");
						customerRef = (String)pcData.getValue("$PCARD.CUSTOMERREFERENCENUMBER");
					}
				}
			}


			/**
			 * Get the payment key - merchantNumber, orderNumber, paymentNumber.
			 */
			public PaymentKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentInfo.getKey()");

				PaymentKey retVal = new PaymentKey(merchantNumber, orderNumber, paymentNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerPayment payment)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("merchantNumber", merchantNumber, null);
				xml.addProperty("orderNumber", orderNumber, null);
				xml.addProperty("paymentNumber", paymentNumber, null);
				xml.addProperty("approvalCode", approvalCode, null);
				xml.addProperty("authResponseCode", authResponseCode, null);
				xml.addProperty("authResponseText", authResponseText, null);
				xml.addProperty("authSourceCode", authSourceCode, null);
				xml.addProperty("cvv2ResultCode", CVV2ResultCode, null);
				xml.addProperty("cavvResultCode", CAVVResultCode, null);
				xml.addProperty("localTrxDate", localTrxDate, null);
				xml.addProperty("localTrxTime", localTrxTime, null);
				xml.addProperty("retrievalRefNum", retrievalRefNum, null);
				xml.addProperty("transactionID", transactionID, null);
				xml.addProperty("validationCode", validationCode, null);
				xml.addProperty("returnedACI", returnedACI, null);
				xml.addProperty("avsResultCode", AVSResultCode, null);
				xml.addProperty("commonAVSCode", commonAVSCode, null);
				xml.addProperty("trxSequenceNum", trxSequenceNum, null);
				xml.addProperty("paySequenceNum", paySequenceNum, null);
				xml.addProperty("originalAmount", originalAmount, null);
				xml.addProperty("taxExemptIndicator", taxExempt, null);
				xml.addProperty("localTaxAmount", locTaxAmt, null);
				xml.addProperty("nationalTaxAmount", natTaxAmt, null);
				xml.addProperty("customerReferenceNumber", customerRef, null);

				payment.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentInfo.combine()");
			}

		}	// end of PaymentInfo inner class
	}	// end of PaymentQuery inner class




	/********************************************************************************/
	// A CreditQuery object is responsible for reading the framework's credit data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	/**
	 *  Credit Query - retrieve the credit info from the cassette database
	 *       and combine it with the original framework data.
	 *****************************************************************************/

	public final static class CreditQuery extends QueryRequest
	{
		private Hashtable credits;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for CreditQuery -
		 *	Retrieve the requested credit data.
		 */
		public CreditQuery(VisaNetCassetteQuery cassettequery, CreditQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			credits = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.CreditQuery()");

			query();										// fetch credit data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.CreditQuery()");
		}


		/**
		 * Return the Select statement for a credit query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the Credit Table we are quering from.
		 * If quering from batch, separate the tablename.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetCreditView";

			QueryRequest request = getOriginalRequest();

			// A batch query reads credits from a separate batch view, as PaymentQuery does for
			// payments.
			if (request instanceof BatchQueryRequest)
				retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetCreBatView";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.tableName()");
			return retVal;
		}


		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the credit query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					CreditInfo creditinfo = new CreditInfo(rs);
					// Keyed by merchant, order and credit number; duplicate keys keep the last
					// row.
					credits.put(creditinfo.getKey(), creditinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "CreditQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26002");
				ErrorLog.logError("VisaNet", "7002", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26002);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.processQueryResults()");
			return(credits.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CreditQuery.combine()");

			//
			// Check for a credit data - if we get a match, then
			// combine the data
			//
			PSServerCredit currentFrameworkCredit;
			CreditInfo currentCreditInfo;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkCredit = (PSServerCredit)e.nextElement();
				currentCreditInfo = (CreditInfo)credits.get(new CreditKey(currentFrameworkCredit.getMerchantNumber(), currentFrameworkCredit.getOrderNumber(), currentFrameworkCredit.getCreditNumber()));
				if (currentCreditInfo != null)
					currentCreditInfo.combine(currentFrameworkCredit);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CreditQuery.combine()");
		}


		/**
		 * CreditInfo object holds the data queried from the cassette database
		 */
		public final class CreditInfo
		{
			private String merchantNumber = null;
			private String orderNumber = null;
			private String creditNumber = null;
			private String transactionDate = null;
			private String transactionTime = null;

			/**
			 * Constructor - initialize credit data
			 */
			public CreditInfo(ResultSet rs) throws SQLException
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " CreditInfo.CreditInfo()");

				merchantNumber = ETillArchive.readString(rs, "MerchantName");
				orderNumber = ETillArchive.readString(rs, "OrderNumber");
				creditNumber = ETillArchive.readString(rs, "CreditNumber");
				transactionDate = ETillArchive.readString(rs, "TransactionDate");
				transactionTime = ETillArchive.readString(rs, "TransactionTime");

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " CreditInfo.CreditInfo()");
			}

			/**
			 * Get the credit key - merchantNumber, orderNumber, creditNumber.
			 */
			public CreditKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " CreditInfo.getKey()");

				CreditKey retVal = new CreditKey(merchantNumber, orderNumber, creditNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " CreditInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerCredit credit)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " CreditInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("transactionDate", transactionDate, null);
				xml.addProperty("transactionTime", transactionTime, null);

				credit.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " CreditInfo.combine()");
			}
		}	// end of CreditInfo inner class
	}	// end of CreditQuery inner class




	/********************************************************************************/
	// A BatchQuery object is responsible for reading the framework's batch data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	/**
	 *  Batch Query - retrieve the batch info from the cassette database
	 *       and combine it with the original framework data.
	 *****************************************************************************/

	public final static class BatchQuery extends QueryRequest
	{
		private Hashtable batches;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for BatchQuery -
		 *	Retrieve the requested batch data.
		 */
		public BatchQuery(VisaNetCassetteQuery cassettequery, BatchQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			batches = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.BatchQuery()");

			query();										// fetch batch data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.BatchQuery()");
		}


		/**
		 * Return the Select statement for a batch query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the Batch Table we are quering from.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetBatchView";


			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the batch query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					BatchInfo batchinfo = new BatchInfo(rs);
					// Keyed by merchant and batch number; duplicate keys keep the last row.
					batches.put(batchinfo.getKey(), batchinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "BatchQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26003");
				ErrorLog.logError("VisaNet", "7003", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26003);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.processQueryResults()");
			return(batches.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " BatchQuery.combine()");

			//
			// Check for a batch data - if we get a match, then
			// combine the data
			//
			PSServerBatch currentFrameworkBatch;
			BatchInfo currentBatchInfo;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkBatch = (PSServerBatch)e.nextElement();
				currentBatchInfo = (BatchInfo)batches.get(new BatchKey(currentFrameworkBatch.getMerchantNumber(), currentFrameworkBatch.getBatchNumber()));
				if (currentBatchInfo != null)
					currentBatchInfo.combine(currentFrameworkBatch);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " BatchQuery.combine()");
		}


		/**
		 * Holds one batch row for merging into the matching framework batch.
		 */
		public final class BatchInfo
		{
			private String merchantNumber = null;
			private String batchNumber = null;
			private String vitalBatchNumber = null;
			private Integer currencyCode = null;
			private String batchTransDate = null;
			private String batchRspCode = null;
			private String batchRspText = null;
			private String batchErrorType = null;
			private String errorData = null;

			/**
			 * Constructor - initialize batch data
			 */
			public BatchInfo(ResultSet rs) throws SQLException
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " BatchInfo.BatchInfo()");

				merchantNumber = ETillArchive.readString(rs, "MerchantName");
				batchNumber = ETillArchive.readString(rs, "BatchNumber");
				vitalBatchNumber = ETillArchive.readString(rs, "VitalBatchNumber");
				currencyCode = ETillArchive.readInteger(rs, "CurrencyCode");
				batchTransDate = ETillArchive.readString(rs, "BatchTransDate");
				batchRspCode = ETillArchive.readString(rs, "BatchRspCode");
				batchRspText = ETillArchive.readString(rs, "BatchRspText");
				batchErrorType = ETillArchive.readString(rs, "BatchErrorType");
				errorData = ETillArchive.readString(rs, "ErrorData");

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " BatchInfo.BatchInfo()");
			}

			/**
			 * Get the batch key - merchantNumber, batchNumber.
			 */
			public BatchKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " BatchInfo.getKey()");

				BatchKey retVal = new BatchKey(merchantNumber, batchNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " BatchInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerBatch batch)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " BatchInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("vitalBatchNumber", vitalBatchNumber, null);
				xml.addProperty("currencyCode", currencyCode, null);
				xml.addProperty("batchTransDate", batchTransDate, null);
				xml.addProperty("batchRspCode", batchRspCode, null);
				xml.addProperty("batchRspText", batchRspText, null);
				xml.addProperty("batchErrorType", batchErrorType, null);
				xml.addProperty("batchErrorData", errorData, null);

				batch.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " BatchInfo.combine()");
			}
		}// BatchInfo inner class


	}	// BatchQuery class




	/********************************************************************************/
	// A AccountQuery object is responsible for reading the framework's account data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	/**
	 *  Account Query - retrieve the account info from the cassette database
	 *       and combine it with the original framework data.
	 *****************************************************************************/

	public final static class AccountQuery extends QueryRequest
	{
		private Hashtable accounts;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for AccountQuery -
		 *	Retrieve the requested account data.
		 */
		public AccountQuery(VisaNetCassetteQuery cassettequery, AccountQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			accounts = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.AccountQuery()");

			query();										// fetch account data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.AccountQuery()");
		}


		/**
		 * Return the Select statement for an account query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the Account Table we are quering from.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetAccountView";


			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the account query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					AccountInfo accountinfo = new AccountInfo(rs);
					accounts.put(accountinfo.getKey(), accountinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "AccountQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26004");
				ErrorLog.logError("VisaNet", "7004", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26004);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.processQueryResults()");
			return(accounts.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " AccountQuery.combine()");

			//
			// Check for an account data - if we get a match, then
			// combine the data
			//
			PSServerAccount currentFrameworkAccount;
			AccountInfo currentAccountInfo;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkAccount = (PSServerAccount)e.nextElement();
				currentAccountInfo = (AccountInfo)accounts.get(new AccountKey(currentFrameworkAccount.getMerchantNumber(), currentFrameworkAccount.getAccountNumber()));
				if (currentAccountInfo != null)
					currentAccountInfo.combine(currentFrameworkAccount);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " AccountQuery.combine()");
		}


		/**
		 * Holds one account row plus two values from the account's serialized persistent fields.
		 */
		public final class AccountInfo
		{
			private String merchantNumber = null;
			private String accountNumber = null;
			private String acquirerBin = null;
			private String agentBankNum = null;
			private String agentChainNum = null;
			private String storeNum = null;
			private String terminalNum = null;
			private Integer batchSequenceNum = null;
			private String commHost = null;
			private String fhmsMerchantID = null;


			/**
			 * Constructor - initialize account data
			 */
			public AccountInfo(ResultSet rs) throws SQLException, ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " AccountInfo.AccountInfo()");

				// Unlike the other views, the account view is read through the MerchantNumber
				// column rather than MerchantName.
				merchantNumber = ETillArchive.readString(rs, "MerchantNumber");
				accountNumber = ETillArchive.readString(rs, "AccountNumber");
				acquirerBin = ETillArchive.readString(rs, "AcquirerBin");
				agentBankNum = ETillArchive.readString(rs, "AgentBankNum");
				agentChainNum = ETillArchive.readString(rs, "AgentChainNum");
				storeNum = ETillArchive.readString(rs, "StoreNum");
				terminalNum = ETillArchive.readString(rs, "TerminalNum");
				batchSequenceNum = ETillArchive.readInteger(rs, "BatchSequenceNum");

				// Retrieve the persistent fields key from the result set
				String pfKey = ETillArchive.readString(rs, "vAccPFds");
				// With no persistent fields key, or a null stored table, the communication host
				// and the FHMS merchant ID stay null.
				if (pfKey != null)
				{
					byte[] serializedBytes = ETillArchive.readBinaryField(pfKey);
					Hashtable fields = (Hashtable)ETillArchive.readSerializedObject(serializedBytes);
					if (fields != null)
					{
						commHost = (String)fields.get("$COMMUNICATIONHOST");
						fhmsMerchantID = (String)fields.get("$FHMSMERCHANTID");
					}
				}


				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " AccountInfo.AccountInfo()");
			}


			/**
			 * Get the account key - merchantNumber, accountNumber.
			 */
			public AccountKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " AccountInfo.getKey()");

				AccountKey retVal = new AccountKey(merchantNumber, accountNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " AccountInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerAccount account)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " AccountInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("merchantNumber", merchantNumber, null);
				xml.addProperty("accountNumber", accountNumber, null);
				xml.addProperty("acquirerBin", acquirerBin, null);
				xml.addProperty("agentBankNumber", agentBankNum, null);
				xml.addProperty("agentChainNumber", agentChainNum, null);
				xml.addProperty("storeNumber", storeNum, null);
				xml.addProperty("terminalNumber", terminalNum, null);
				xml.addProperty("batchSequenceNumber", batchSequenceNum, null);
				xml.addProperty("communicationHost", commHost, null);
				xml.addProperty("fhmsMerchantID", fhmsMerchantID, null);

				account.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " AccountInfo.combine()");
			}
		}	// AccountInfo inner class
	}	// AccountQuery class





	/********************************************************************************/
	// A CassetteAdminQuery object is responsible for reading the framework's
	// cassette admin data from the cassette database,
	// merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	/**
	 *  Cassette Admin Query - retrieve the cassette configuration from the cassette
	 *       database and combine it with the original framework data.
	 *****************************************************************************/
	// The cassette does not use the request's keys to fetch the admin
	// data.  It simply fetches all data in the table.

	public final static class CassetteAdminQuery extends QueryRequest
	{
		private CassetteAdminInfo cassetteAdminInfo;
		private final VisaNetCassetteQuery cassetteQuery;

		/**
		 * Constructor for CassetteAdminQuery -
		 *	Retrieve the cassette configuration data.
		 */
		public CassetteAdminQuery(VisaNetCassetteQuery cassettequery, CassetteQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			cassetteAdminInfo = null;

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.CassetteAdminQuery()");

			query();										// fetch cassette configuration data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.CassetteAdminQuery()");
		}


		/**
		 * Return the Select statement for a cassette admin query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the cassette configuration table we are quering from.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.tableName()");

			String retVal = ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetCassetteCfg";


			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.fromClause()");
			return retVal;
		}


		/**
		 * No where condition is used for the cassette admin query.
		 * @return null.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.whereCondition()");

			String retVal = null;									// Where clause not used here
			//
			// CassetteQueryRequest gives some keys - but there is none from VISANet cassette
			//
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the cassette admin query.
		 * Exactly one configuration row is expected.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.processQueryResults()");

			java.util.Vector results = new java.util.Vector();

			try
			{
				while (rs.next())
				{
					// Only the last row read is kept for combine; with exactly one row required
					// below, that is the single configuration row.
					cassetteAdminInfo = new CassetteAdminInfo(rs);
					results.addElement(cassetteAdminInfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("VisaNet", "CassetteAdminQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26005");
				// The logged error id here is 7006 while the reason code is 26005;
				// PaymentSystemQuery logs 7005 with 26006.
				ErrorLog.logError("VisaNet", "7006", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26005);
			}
			// Zero rows or more than one row both abort with the same code as an SQL failure, so
			// callers cannot tell these cases apart by code.
			if (results.size() != 1)
			{
				throw new ETillAbortOperation((short) 14, (short) 26005);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.processQueryResults()");
			return(results.size());
		}



		/**
		 * Combines the cassette query result object with each
		 * of the framework cassette objects.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " CassetteAdminQuery.combine()");

			PSServerCassette currentFrameworkCassette;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkCassette = (PSServerCassette)e.nextElement();
				// The same configuration is attached to every framework cassette object in the
				// list.
				if (cassetteAdminInfo != null)
					cassetteAdminInfo.combine(currentFrameworkCassette);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " CassetteAdminQuery.combine()");
		}


		/**
		 * Holds the single cassette configuration row; timeouts, retries and FHMS settings come
		 * from its serialized persistent fields, not from columns.
		 */
		public final class CassetteAdminInfo
		{
			private Integer   readTimeout = null;
			private Integer   maxRetries = null;
			private Integer   attemptInterval = null;
			private Integer   maxAttempts = null;
			private String    hostName = null;
			private Integer   portNumber = null;
			private String    socksHostName = null;
			private Integer   socksPortNumber = null;
			private String    vitalURL = null;
			private String    fhmsHostName = null;
			private Integer   fhmsAuthPortNumber = null;
			private Integer   fhmsBatchPortNumber = null;
			private String    fhmsURL = null;


			/**
			 * Constructor - initialize cassette configuration data
			 */
			public CassetteAdminInfo(ResultSet rs) throws SQLException, ETillAbortOperation
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " CassetteAdminInfo.CassetteAdminInfo()");


				// readTimeout and maxRetries are not read from columns here; they are only set
				// from the persistent fields below and stay null without them.
				attemptInterval = ETillArchive.readInteger(rs,"AttemptInterval") ;
				maxAttempts = ETillArchive.readInteger(rs,"MaxAttempts") ;
				hostName = ETillArchive.readString(rs,"HostName") ;
				portNumber = ETillArchive.readInteger(rs,"PortNumber") ;
				socksHostName = ETillArchive.readString(rs,"SocksHostName") ;
				socksPortNumber = ETillArchive.readInteger(rs,"SocksPortNumber") ;

				//
				// Retrieve the persistent fields key from the result set
				//
				String pfKey = ETillArchive.readString(rs, "PersistFdsKey");
				if (pfKey != null)
				{
					byte[] serializedBytes = ETillArchive.readBinaryField(pfKey);
					Hashtable fields = (Hashtable)ETillArchive.readSerializedObject(serializedBytes);

					if (fields != null)
					{
						vitalURL = (String)fields.get("$VITALURL");
						fhmsHostName = (String)fields.get("$FHMSHOSTNAME");
						// A persistent field of another type makes these casts throw
						// ClassCastException, which is not caught here.
						fhmsAuthPortNumber = (Integer)fields.get("$FHMSAUTHPORTNUMBER");
						fhmsBatchPortNumber = (Integer)fields.get("$FHMSBATCHPORTNUMBER");
						fhmsURL = (String)fields.get("$FHMSURL");
						readTimeout = (Integer)fields.get("$READTIMEOUT");
						maxRetries = (Integer)fields.get("$MAXRETRIES");
					}
				}

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " CassetteAdminInfo.CassetteAdminInfo()");
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerCassette cassette)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " CassetteAdminInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty("readTimeout", readTimeout, null);
				xml.addProperty("maxRetries", maxRetries, null);
				xml.addProperty("attemptInterval", attemptInterval, null);
				xml.addProperty("maxAttempts", maxAttempts, null);
				xml.addProperty("hostName", hostName, null);
				xml.addProperty("portNumber", portNumber, null);
				xml.addProperty("socksHostName", socksHostName, null);
				xml.addProperty("socksPortNumber", socksPortNumber, null);
				xml.addProperty("vitalURL", vitalURL, null);
				xml.addProperty("fhmsHostName", fhmsHostName, null);
				xml.addProperty("fhmsAuthPortNumber", fhmsAuthPortNumber, null);
				xml.addProperty("fhmsBatchPortNumber", fhmsBatchPortNumber, null);
				xml.addProperty("fhmsURL", fhmsURL, null);

				cassette.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " CassetteAdminInfo.combine()");
			}


		}	// CassetteAdminInfo inner class
	}	// CassetteAdminQuery class




		/********************************************************************************/
	// A PaymentSystemQuery object is responsible for reading the framework's payment system data
	// from the cassette database, merging it, and linking it back to
	// the original framework request.
	/********************************************************************************/

	/**
	 *  PaymentSystem Query - retrieve the payment system info from the cassette database
	 *       and combine it with the original framework data.
	 *****************************************************************************/

	public final static class PaymentSystemQuery extends QueryRequest
	{
		private Hashtable paymentSystems;
		private final VisaNetCassetteQuery cassetteQuery;



		/**
		 * Constructor for PaymentSystemQuery -
		 *	Retrieve the requested payment system data.
		 */
		public PaymentSystemQuery(VisaNetCassetteQuery cassettequery, PaymentSystemQueryRequest request) throws ETillAbortOperation
		{
			super(request);
			cassetteQuery = cassettequery;
			paymentSystems = new Hashtable();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.PaymentSystemQuery()");

			query();										// fetch payment system data

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.PaymentSystemQuery()");
		}


		/**
		 * Return the Select statement for a payment system query.
		 */
		protected String selectStatement()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.selectStatement()");

			String retVal = "*";

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.selectStatement()");
			return retVal;
		}


		/**
		 * Return the PaymentSystem Table we are quering from.
		 */
		protected String tableName()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.tableName()");

			String retVal = 	ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetPaySysView";


			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.tableName()");
			return retVal;
		}

		/**
		 * Returns the from clause for this query.
		 */
		protected String fromClause()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.fromClause()");

			//
			// Return the table name
			//

			String retVal = tableName();

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.fromClause()");
			return retVal;
		}


		/**
		 * Get the original query request for examining its where conditions.
		 * @return The where condition from the original query.
		 */
		public String whereCondition()
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.whereCondition()");

			QueryRequest origRequest = getOriginalRequest();		// retrieve the query request object
			String retVal = origRequest.whereCondition();			// retrieve the where clause

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.whereCondition()");
			return retVal;
		}


		/**
		 * Process the results from the payment system query.
		 */
		protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.processQueryResults()");

			try
			{
				while (rs.next())
				{
					PaymentSystemInfo paymentSysinfo = new PaymentSystemInfo(rs);
					// Keyed by merchant alone through a CassetteKey, so at most one row per
					// merchant is kept.
					paymentSystems.put(paymentSysinfo.getKey(), paymentSysinfo);
				}
			}
			catch (SQLException sqle)
			{
				if (Trace.isAnyoneTracing())
				{
					// The SQL error code and state are traced only when tracing is on; the error
					// log always receives the exception.
					Trace.traceDebug("VisaNet", "sql.errocode = "+sqle.getErrorCode());
					Trace.traceDebug("VisaNet", "sql.state = "+sqle.getSQLState());
					Trace.traceErrorOccurred("VisaNet", "PaymentSystemQuery SQLException caught."
										+ "\n\tPRC = 14"
										+ "\n\tSRC = 26006");
				}
				ErrorLog.logError("VisaNet", "7005", sqle);
				throw new ETillAbortOperation((short) 14, (short) 26006);
			}

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.processQueryResults()");
			return(paymentSystems.size());
		}


		/**
		 * Combines the cassette query result object with the corresponding
		 * framework objects by match corresponding key values.
		 */
		public void combine(Vector frameworkData)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionEntry("VisaNet", " PaymentSystemQuery.combine()");

			//
			// Check for a payment system data - if we get a match, then
			// combine the data
			//
			PSServerPaymentSystem currentFrameworkPayment;
			PaymentSystemInfo currentPaymentSystemInfo;

			for (Enumeration e = frameworkData.elements(); e.hasMoreElements();)
			{
				currentFrameworkPayment = (PSServerPaymentSystem)e.nextElement();
				// Matching uses only the merchant number, the same key getKey() builds.
				currentPaymentSystemInfo = (PaymentSystemInfo)paymentSystems.get(new CassetteKey(currentFrameworkPayment.getMerchantNumber()));
				if (currentPaymentSystemInfo != null)
					currentPaymentSystemInfo.combine(currentFrameworkPayment);
			}
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("VisaNet", " PaymentSystemQuery.combine()");
		}


		/**
		 * PaySystem object holds the data queried from Payment System view
		 */
		public final class PaymentSystemInfo
		{
			private String merchantNumber = null;
			private String industryCode	= null;
			private String cityCode	= null;
			private String vitalMerchNum	= null;
			private String vitalMerchName	= null;
			private String merchantLocation	= null;
			private String merchantState	= null;
			private String timeZoneDiff	= null;
			private String vNumber	= null;
			private Integer merchantCatCode	= null;
			private Integer countryCode	= null;


			/**
			 * Constructor for PaymentSystemInfo- initialize payment system data
			 */
			public PaymentSystemInfo(ResultSet rs) throws SQLException
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentSystemInfo.PaymentSystemInfo()");

				merchantNumber 		= ETillArchive.readString(rs, "MerchantName");
				industryCode 		= ETillArchive.readString(rs, "IndustryCode");
				countryCode 		= ETillArchive.readInteger(rs, "CountryCode");
				cityCode			= ETillArchive.readString(rs, "CityCode");
				vitalMerchNum 		= ETillArchive.readString(rs, "VitalMerchNum");
				vitalMerchName 		= ETillArchive.readString(rs, "VitalMerchName");
				merchantLocation 	= ETillArchive.readString(rs, "MerchantLocation");
				merchantState 		= ETillArchive.readString(rs, "MerchantState");
				timeZoneDiff 		= ETillArchive.readString(rs, "TimeZoneDiff");
				vNumber		 		= ETillArchive.readString(rs, "VNumber");
				merchantCatCode		= ETillArchive.readInteger(rs, "MerchantCatCode" );


				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentSystemInfo.PaymentSystemInfo()");
			}

			/**
			 * Get the cassettekey - merchantNumber
			 */
			public CassetteKey getKey()
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentSystemInfo.getKey()");

				CassetteKey retVal	= new CassetteKey(merchantNumber);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentSystemInfo.getKey()");
				return retVal;
			}


			/**
			 * Combine cassette query results with corresponding XML framework data.
			 */
			public void combine(PSServerPaymentSystem paymentSys)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("VisaNet", " PaymentSystemInfo.combine()");

				CassetteExtensionObject xml = new CassetteExtensionObject();

				xml.addProperty( "merchantNumber"			,merchantNumber			,	null);
				xml.addProperty( "industryCode"				,industryCode			,	null);
				xml.addProperty( "cityCode"					,cityCode 				,	null);
				xml.addProperty( "visaNetMerchantNumber"	,vitalMerchNum			,	null);
				xml.addProperty( "visaNetMerchantName"		,vitalMerchName 		,	null);
				xml.addProperty( "merchantLocation"			,merchantLocation		,	null);
				xml.addProperty( "merchantState"			,merchantState			,	null);
				xml.addProperty( "timeZoneDifferential"		,timeZoneDiff			,	null);
				xml.addProperty( "vNumber"					,vNumber				,	null);
				xml.addProperty( "merchantCategoryCode"		,merchantCatCode 		,	null);
				xml.addProperty( "countryCode"				,countryCode 			,	null);

				paymentSys.setCassetteExtensionObject(xml);

				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("VisaNet", " PaymentSystemInfo.combine()");
			}

		}	// end of PaymentSystemInfo inner class
	} // end of PaymentSystemQuery inner class

}
