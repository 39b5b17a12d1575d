package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.BatchRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CassetteRequest;
import com.ibm.etill.framework.cassette.CassetteResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.ProtocolRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.RestrictedStringValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The factory for the Offline Card cassette.
 *
 */
public final class OfflineCardCassette
	extends Cassette
	implements PaymentAPIConstants, OfflineCardConstants
{
	/**
	 * Copyright Statement
	 */
	private static final String COPYRIGHT =
		" Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";

	/** Static initializer for the Parameter validation table */
	private static final Hashtable clsValidationTable = new Hashtable();

	// Static Items :

	/**
	 * This hashtable is used to hold the work items that are in
	 * the timer queue, for the account as key and the timeablework
	 * item, or a Vector of such items, as the value.
	 */
	private static Hashtable clsWorkItems = new Hashtable();

	/**
	 * Representation for the ISO 8859-1 charset
	 */
	private static String ISO8859_1 = "ISO8859_1";

	static {
		// Each entry maps a protocol parameter name to its validator, including its minimum and
		// maximum lengths and its charset. A PAN is 12 to 19 characters, an expiry exactly 6, and
		// the name and address fields are UTF8.
		clsValidationTable.put(
			"$PAN",
			new StringValidator(
				"$PAN",
				(short) 1015,
				false,
				12,
				19,
			ISO8859_1));
		clsValidationTable.put(
			"$EXPIRY",
			new StringValidator(
				"$EXPIRY",
				(short) 1016,
				false,
				6,
				6,
				ISO8859_1));
		// $BRAND uses a restricted validator whose restricted set is the double quote, single
		// quote and backslash characters.
		clsValidationTable.put(
			"$BRAND",
			new RestrictedStringValidator(
				"$BRAND",
				(short) 1014,
				false,
				1,
				40,
				ISO8859_1,
				"\"'\\"));
		clsValidationTable.put(
			"$CARDHOLDERNAME",
			new StringValidator(
				"$CARDHOLDERNAME",
				(short) 1058,
				true,
				1,
				64,
				"UTF8"));
		clsValidationTable.put(
			"$AVS.STREETADDRESS",
			new StringValidator(
				"$AVS.STREETADDRESS",
				(short) 1053,
				true,
				1,
				128,
				"UTF8"));
		clsValidationTable.put(
			"$AVS.CITY",
			new StringValidator(
				"$AVS.CITY",
				(short) 1054,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$AVS.STATEPROVINCE",
			new StringValidator(
				"$AVS.STATEPROVINCE",
				(short) 1055,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$AVS.COUNTRYCODE",
			new StringValidator(
				"$AVS.COUNTRYCODE",
				(short) 1052,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$AVS.POSTALCODE",
			new StringValidator(
				"$AVS.POSTALCODE",
				(short) 1056,
				true,
				1,
				14,
				"UTF8"));
		clsValidationTable.put(
			"$CURRENCY",
			new StringValidator(
				"$CURRENCY",
				(short) 1060,
				true,
				1,
				3,
				ISO8859_1));
		// The batch close time is a minute of the day, from 0 (midnight) through 1439 (23:59). It
		// is later split into hours and minutes with /60 and %60.
		clsValidationTable.put(
			"$BATCHCLOSETIME",
			new IntegerValidator(
				"$BATCHCLOSETIME",
				(short) 1099,
				true,
				new Integer(0),
				new Integer(1439)));
		clsValidationTable.put(
			"$FIBATCHID",
			new StringValidator(
				"$FIBATCHID",
				(short) 1101,
				true,
				1,
				32,
				ISO8859_1));
		clsValidationTable.put(
			"$AVSCODE",
			new StringValidator(
				"$AVSCODE",
				(short) 1097,
				true,
				1,
				3,
				ISO8859_1));
		clsValidationTable.put(
			"$AUTHCODE",
			new StringValidator(
				"$AUTHCODE",
				(short) 1066,
				true,
				1,
				64,
				ISO8859_1));
		clsValidationTable.put(
			"$DECLINEREASON",
			new StringValidator(
				"$DECLINEREASON",
				(short) 1104,
				true,
				1,
				254,
				ISO8859_1));
		clsValidationTable.put(
			"$BRAND",
			new RestrictedStringValidator(
				"$BRAND",
				(short) 1014,
				false,
				1,
				40,
				ISO8859_1,
				"\"'\\"));
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#setMessageID(java.lang.String)
	 */
	public void setMessageID(String argId) {
		// Any ID other than "OfflineCard" is logged and rejected with an exception, because the
		// cassette passes that constant to every trace and log call.
		if (!"OfflineCard".equals(argId)) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardCassette "
						+ "Resource bundle ID from framework does not match the constant used in the cassette"
						+ "\n\tPRC = 15"
						+ "\n\tRC = 20001");
			}
			ErrorLog.logError("OfflineCard", "1003", null, "OfflineCard", argId);
			// Throw a generic framework exception.
			throw new ETillCassetteException();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#readCassetteConfig()
	 */
	public void readCassetteConfig() throws ETillAbortOperation {
		// The key is created before accounts and brands are read, so it already exists when they
		// load.
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.readCassetteConfig()");
		}

		// Create the key for this cassette.
		initializeKeyAdmin();

		// Read in the Accounts.
		OfflineCardAccount.resurrectAccounts();

		// Read in the Brands.
		OfflineCardBrand.initializeClass();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.readCassetteConfig()");
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#verifyConfig()
	 */
	public void verifyConfig() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.verifyConfig()");
		}

		// Verify the configuration of the accounts.
		OfflineCardAccount.verifyAccounts();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.verifyConfig()");
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#initializeCassette()
	 */
	public void initializeCassette() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.initializeCassette()");
		}

		// Initialize the Offline Card accounts
		OfflineCardAccount.initializeAccounts();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.initializeCassette()");
		}
	}

	/**
	 * Initializes the keyadmin for storing the private
	 * data for the cassette
	 *
	 * @throws ETillAbortOperation if something goes wrong
	 */
	private void initializeKeyAdmin() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.initializeKeyAdmin()");
		}
		try {
			// A key is generated only when none exists, so a restart keeps the existing key. Any
			// key failure is rethrown as ETillCassetteException, which stops configuration.
			if (KeyAdmin.doesKeyExist("OfflineCardCassette", "3DES") == false) {
				KeyAdmin.generateCryptoKey("OfflineCardCassette", "3DES");
			}
		} catch (ETillAbortOperation varExcep) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("OfflineCard", "Encryption error: " + varExcep.toString());
			}
			throw new ETillCassetteException("Key encryption error");
		}
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.initializeKeyAdmin()");
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#createComPoints()
	 */
	public Vector createComPoints() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.createComPoints()");
		}
		// The cassette has no communication points, so this list is always empty.
		Vector varVector = new Vector();
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.createComPoints()");
		}
		return varVector;
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#start()
	 */
	public void start() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.start()");
		}
		ErrorLog.logInfo("OfflineCard", "1000", null);
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.start()");
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#getParameterValidationTable()
	 */
	public Hashtable getParameterValidationTable() {
		return clsValidationTable;
	} // -- getParameterValidationTable --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#newCassetteOrder(com.ibm.etill.framework.payapi.Order, com.ibm.etill.framework.payapi.ParameterTable)
	 */
	public CassetteOrder newCassetteOrder(Order argFrameworkOrder, ParameterTable argProtocolData)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.newCassetteOrder()");
		}
		OfflineCardOrder varCassetteOrder =
			new OfflineCardOrder(this, argFrameworkOrder, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.newCassetteOrder()");
		}
		return varCassetteOrder;
	} // -- newCassetteOrder --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#resurrectCassetteOrder(com.ibm.etill.framework.payapi.Order)
	 */
	public CassetteOrder resurrectCassetteOrder(Order argFrameworkOrder) throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.resurrectCassetteOrder()");
		}

		OfflineCardOrder varCassetteOrder = new OfflineCardOrder(this, argFrameworkOrder);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.resurrectCassetteOrder()");
		}
		return varCassetteOrder;
	} // -- resurrectCassetteOrder --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#newCassettePayment(com.ibm.etill.framework.payapi.Payment, com.ibm.etill.framework.payapi.ParameterTable)
	 */
	public CassetteTransaction newCassettePayment(
		Payment argFrameworkPayment,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.newCassettePayment()");
		}

		OfflineCardPayment varCassettePayment =
			new OfflineCardPayment(argFrameworkPayment, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.newCassettePayment()");
		}
		return varCassettePayment;
	} // -- newCassettePayment --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#resurrectCassettePayment(com.ibm.etill.framework.payapi.Payment)
	 */
	public CassetteTransaction resurrectCassettePayment(Payment argFrameworkPayment)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.resurrectCassettePayment()");
		}

		OfflineCardPayment varCassettePayment = new OfflineCardPayment(argFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.resurrectCassettePayment()");
		}
		return varCassettePayment;
	} // -- resurrectCassettePayment --

	/** 
	 *  Creates a new CassetteCredit from a framework Credit.
	 *
	 * @param   argFrameworkCredit The credit for which this CassetteCredit is being created.
	 * @param   argProtocolData This credit's protocol-dependant data.
	 *
	 * @return a cassette credit.
	 *
	 * @exception ETill abort operation.
	 */
	public CassetteTransaction newCassetteCredit(
		Credit argFrameworkCredit,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.newCassetteCredit()");
		}
		OfflineCardCredit varCassetteCredit =
			new OfflineCardCredit(argFrameworkCredit, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.newCassetteCredit()");
		}
		return varCassetteCredit;
	} // -- newCassetteCredit --

	/** 
	 *  Creates a new CassetteCredit by resurrecting it from the framework Credit.
	 *
	 *	@param   argFrameworkCredit - The credit whose CassetteCredit is being resurrected.
	 *
	 * @return a cassette credit
	 *
	 * @exception ETill abort operation.
	 */
	public CassetteTransaction resurrectCassetteCredit(Credit argFrameworkCredit)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.resurrectCassetteCredit()");
		}
		OfflineCardCredit varCassetteCredit = new OfflineCardCredit(argFrameworkCredit);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.resurrectCassetteCredit()");
		}
		return varCassetteCredit;
	} // -- resurrectCassetteCredit --

	/**
	 * Creates a new Cassette Batch which corresponds
	 * to the framework batch.
	 * 
	 * @param argFrameworkBatch The batch for which this should be created
	 * @param argProtocolData The batch's protocol-dependant data.
	 * @exception ETillAbortOperation an abort operation
	 * @return a cassette batch
	 */
	public CassetteBatch newCassetteBatch(Batch argFrameworkBatch, ParameterTable argProtocolData)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.newCassetteBatch()");
		}
		OfflineCardBatch varCassetteBatch =
			new OfflineCardBatch(this, argFrameworkBatch, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.newCassetteBatch()");
		}
		return varCassetteBatch;
	} // -- newCassetteBatch --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#resurrectCassetteBatch(com.ibm.etill.framework.payapi.Batch)
	 */
	public CassetteBatch resurrectCassetteBatch(Batch argFrameworkBatch)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.resurrectCassetteBatch()");
		}
		OfflineCardBatch varCassetteBatch = new OfflineCardBatch(this, argFrameworkBatch);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.resurrectCassetteBatch()");
		}
		return varCassetteBatch;
	} // -- resurrectCassetteBatch --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#createProtocolRequest(com.ibm.etill.framework.io.ETillConnection)
	 */
	public ProtocolRequest createProtocolRequest(ETillConnection argConnection)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.createProtocolRequest()");
		}
		// Giving this error since offline cassette has no proxy protocol.
		if (Trace.isAnyoneTracing()) {
			Trace.traceErrorOccurred(
				"OfflineCard",
				"OfflineCardCassette "
					+ "The createProtocolRequest() method was called."
					+ "\n\tPRC = 15"
					+ "\n\tRC = 1000");
		}
		// This always fails: the cassette has no protocol of its own, so any call is logged and
		// rejected.
		ErrorLog.logError("OfflineCard", "1002", null, "OfflineCardCassette.createProtocolRequest()");
		Vector v = new Vector();
		v.addElement("OfflineCardCassette.createProtocolRequest()");
		throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "1002", v));
	} // -- createProtocolRequest --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#destroyComPoints()
	 */
	public void destroyComPoints() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.destroyComPoints()");
		}
		// Since there are no ComPoints in the Offline Card account, we do nothing in this method.
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.destroyComPoints()");
		}
		return;
	} // -- destroyComPoints --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#shutdown()
	 */
	public void shutdown() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.shutdown()");
		}
		ErrorLog.logInfo("OfflineCard", "1001", null);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.shutdown()");
		}
		return;
	} // -- shutdown --

	/* (non-Javadoc)
	 * @see com.ibm.etill.framework.cassette.Cassette#service(com.ibm.etill.framework.cassette.CassetteRequest, com.ibm.etill.framework.cassette.CassetteResponse)
	 */
	public void service(CassetteRequest argRequest, CassetteResponse argResponse)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.service()");
			traceParameters(argRequest);
		}
		// The protocol parameters are retrieved from the ParameterTable sent in the request.
		// This protocol data is passed on when servicing an Admin request.

		ParameterTable varProtocolData = null;
		// Admin requests always receive a non-null protocol table. It is an empty one when the
		// request carries none or is not an APIRequest.
		if (argRequest instanceof APIRequest) {
			APIRequest request = (APIRequest) argRequest;

			varProtocolData =
				(request.getProtocolData() != null) ? request.getProtocolData() : new ParameterTable();
		} else {
			// Create an empty protocol data object, just to be safe.
			varProtocolData = new ParameterTable();
		}

		// Each branch casts the response to APIResponse and the order or batch object to this
		// cassette's own types. Only objects created by this factory can be handled here.
		if (argRequest instanceof OrderRequest) {
			// This is a request against an order.
			OfflineCardOrder varCassetteOrder =
				(OfflineCardOrder) ((OrderRequest) argRequest).getOrder().getCassetteOrder();

			if (argRequest instanceof ReceivePaymentRequest) {
				varCassetteOrder.receivePayment((ReceivePaymentRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof AcceptPaymentRequest) {
				varCassetteOrder.acceptPayment((AcceptPaymentRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof CancelOrderRequest) {
				varCassetteOrder.cancelOrder((CancelOrderRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof CloseOrderRequest) {
				varCassetteOrder.closeOrder((CloseOrderRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof ApproveRequest) {
				varCassetteOrder.approve((ApproveRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof ApproveReversalRequest) {
				varCassetteOrder.approveReversal((ApproveReversalRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof DepositRequest) {
				varCassetteOrder.deposit((DepositRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof DepositReversalRequest) {
				varCassetteOrder.depositReversal((DepositReversalRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof RefundRequest) {
				varCassetteOrder.refund((RefundRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof RefundReversalRequest) {
				varCassetteOrder.refundReversal((RefundReversalRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof ApprovalExpirationRequest) {
				varCassetteOrder.approvalExpiration((ApprovalExpirationRequest) argRequest, (APIResponse) argResponse);
			} else { // The request was not recognized.
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred(
						"OfflineCard",
						"OfflineCardCassette "
							+ "Order request not recognized."
							+ "\n\tPRC = 55"
							+ "\n\tRC = 0");
				}
				// Unrecognized requests throw before the commit at the end of service, so nothing
				// from this call is committed.
				throw new ETillAbortOperation((short) 55, (short) 0);
			} // -- Order Request --
		} else if (argRequest instanceof BatchRequest) {
			// This is a request to extend work against a batch.
			OfflineCardBatch varCassetteBatch =
				(OfflineCardBatch) ((BatchRequest) argRequest).getBatch().getCassetteBatch();

			if (argRequest instanceof BatchOpenRequest) {
				varCassetteBatch.batchOpen((BatchOpenRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof BatchCloseRequest) {
				varCassetteBatch.batchClose(
					(BatchCloseRequest) argRequest,
					((APIRequest) argRequest).getProtocolData(),
					(APIResponse) argResponse);
			} else if (argRequest instanceof BatchPurgeRequest) {
				varCassetteBatch.batchPurge((BatchPurgeRequest) argRequest, (APIResponse) argResponse);
			} else if (argRequest instanceof DeleteBatchRequest) {
				// The call to batchDelete is made using the batch which this deletebatch request
				// points to.
				varCassetteBatch.batchDelete((DeleteBatchRequest) argRequest, (APIResponse) argResponse);
			} else { // The request was not recognized.
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred(
						"OfflineCard",
						"OfflineCardCassette "
							+ "Batch request not recognized."
							+ "\n\tPRC = 55"
							+ "\n\tRC = 0");
				}
				throw new ETillAbortOperation((short) 55, (short) 0);
			} // -- Batch Request --
		} else if (argRequest instanceof AdminRequest) {
			serviceAdminRequest((AdminRequest) argRequest, varProtocolData, (APIResponse) argResponse);
		} else { // The request was not recognized.
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred(
					"OfflineCard",
					"OfflineCardCassette "
						+ "Request not recognized."
						+ "\n\tPRC = 55"
						+ "\n\tRC = 0");
			}
			throw new ETillAbortOperation((short) 55, (short) 0);
		} // -- Request type not OrderRequest, BatchRequest or AdminRequest --

		// commit the changes made
		Supervisor.getThreadCommitPoint().commit();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.service()");
		}
	} // -- service --

	/**
	 * Returns whether receive payment is supported by this cassette.
	 * <br>This should not change during the cassette lifetime.
	 *
	 * @return true if receive payment is supported, false otherwise
	 */
	public boolean isReceivePaymentSupported() {
		// Receive payment is not supported, and this answer must stay the same for the cassette's
		// lifetime.
		return false;
	} // -- isReceivePaymentSupported --

	/**
	 * Returns whether approval expiration is supported by this cassette.
	 * <br>This should not change during the cassette lifetime.
	 *
	 * @return true if approval expiration is supported, false otherwise
	 */
	public boolean isApprovalExpirationSupported() {
		// Approval expiration is supported; service routes ApprovalExpirationRequest to the order.
		return true;
	} // -- isApprovalExpirationSupported --

	/**
	 * Selects a batch for the Transaction. This is called
	 * when we need a batch to add a transaction to, but may
	 * be called elsewhere where we need access to the current batch.
	 * 
	 * @parm argTransaction
	 * 		The transaction.
	 * @exception ETillAbortOperation
	 * 		Any kind of failure which could not be recovered from.
	 * @returns
	 * 		An open batch.
	 */
	protected synchronized static Batch selectBatch(Transaction argTransaction)
		throws ETillAbortOperation {
		// This method is static and synchronized, so only one thread at a time looks for or
		// creates a batch through it. Two transactions arriving together cannot each create a new
		// batch for the same currency.
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.selectBatch");
		}

		String varMerchantNumber = argTransaction.getMerchantName();
		String varAccountNumber = argTransaction.getOrder().getAccountNumber();

		AccountAdmin varAccountAdmin =
			Admin.getAccountAdminObject("OfflineCard", varMerchantNumber, varAccountNumber);

		Batch varResult = null;

		Hashtable varBatches = varAccountAdmin.batchesForAccount();

		// If there are no batches, we have to create one.
		if (varBatches.size() != 0) {

			if (varBatches.size() < 1) {
				throw new ETillCassetteException();
			}

			// Go through each batch, and see if one contains
			// our order's currency.  If it does, check the batch
			// state to make sure the batch is open for payments.
			String varCurrency = argTransaction.getOrder().getAmount().getCurrencyAsString();
			boolean varNotFound = true;
			// Loop through the batches for one that is open.
			for (Enumeration varE = varBatches.elements();
				varE.hasMoreElements();
			) {
				Batch varBatch = (Batch) varE.nextElement();
				OfflineCardBatch varOfflineCardBatch = (OfflineCardBatch) varBatch.getCassetteBatch();
				// A batch is reused only if its currency matches the order's and its state is 1,
				// the state this method gives every batch it creates.
				if (varCurrency.equals(varOfflineCardBatch.getCurrency())) {
					if (varBatch.getCurrentState() == 1) {
						// Found!
						varResult = varBatch;
						// The purge flag is set and queued for update only when it changes, so
						// repeated selections of the same batch do not queue it again.
						if (!varResult.getPurgeAllowed()) {
							varResult.setPurgeAllowed(true);
							PaymentServerThread.getCommitPoint().addToUpdateList(varResult);
						}
						varNotFound = false;
						break;
					}
				}
			}
			// Here the new batch is only queued on the commit point. It is committed together with
			// the rest of the caller's work.
			if (varNotFound) {
				// The loop above terminated without finding the element we wanted.
				// Thus, we must create a new open batch for the order's currency.
				varResult = Supervisor.createBatch(varMerchantNumber, varAccountNumber, "OfflineCard");
				varResult.setCurrentState(1);
				PaymentServerThread.getCommitPoint().addToCreateList(varResult);
			}
		} else {
			varResult = Supervisor.createBatch(varMerchantNumber, varAccountNumber, "OfflineCard");
			varResult.setCurrentState(1);
			PaymentServerThread.getCommitPoint().addToCreateList(varResult);
			// When the account has no batches at all, the new batch is committed at once rather
			// than left for the caller.
			Supervisor.getThreadCommitPoint().commit();
		}
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.selectBatch");
		}
		return varResult;
	}

	/**
	 * // NON-API method //
	 * Prints out the protocol data in a request for debugging.
	 *
	 * @param argRequest The request to print the parameters for
	 */
	private void traceParameters(CassetteRequest argRequest) {
		StringBuffer varCommand = new StringBuffer("\nOfflineCard Service Request:  ");
		StringBuffer varParameters = new StringBuffer("\n");

		if (argRequest instanceof APIRequest) {
			varCommand.append("APIRequest\n");
			ParameterTable varProtocolData = ((APIRequest) argRequest).getProtocolData();
			if (varProtocolData != null) {
				// Any exception while reading the table is swallowed, so tracing cannot fail the
				// request. Parameters gathered before the exception are still printed.
				try {
					// Loop through the parameter table.
					String varKey;
					String varValue;
					for (Enumeration varKeyList = varProtocolData.keys();
						varKeyList.hasMoreElements();
						) {
						varKey = (String) varKeyList.nextElement();

						// Retrieve the value for the given key.
						if (varKey.equals("$BATCHCLOSETIME") == true) {
							// $BATCHCLOSETIME is read with get and String.valueOf because its
							// value is not a String. Every other key is cast to String.
							varValue = String.valueOf(varProtocolData.get(varKey));
						} else {
							varValue = (String) varProtocolData.get(varKey, null);
						}
						// If this key is recognized by the cassette, print it out
						if (clsValidationTable.containsKey(varKey) == true) {
							varParameters.append(varKey + "=");

							if (varKey.equals("$PAN")) {
								// Print out a masked PAN.
								int varBegIndex, varEndIndex;
								varBegIndex = varParameters.length();
								varParameters.append(varValue);
								// Every character of the PAN except the last four is replaced by
								// '*'. With a 16-character PAN the end index is begin+11, so
								// positions begin through begin+11 are masked and the last four
								// are shown.
								varEndIndex = varParameters.length() - 5;
								for (int varIndex = varBegIndex; varIndex <= varEndIndex; varIndex++) {
									varParameters.setCharAt(varIndex, '*');
								}
							} else {
								varParameters.append(varValue);
							}
							varParameters.append("\n");
						} // -- key is in validation table --
					} // -- for each key --
				} catch (Exception varException) {
					// Shouldn't get here, but just in case there is some unexpected error.
				}
			} // -- if varProtocolData not null --
		} else { // Any other type of request.
			varCommand.append("Unrecognized Request\n");
		}
		// A length below 2 means nothing was added after the initial newline.
		if (varParameters.length() < 2) {
			varParameters.append("No cassette dependent protocol data was provided.\n");
		}
		Trace.traceApiCommand("OfflineCard", varCommand.toString(), varParameters.toString());
	} // -- traceParameters --

	/**
	 * Services an AdminRequest.  This method takes the AdminRequest, and
	 * either validates it or processes it, and fills out the response object.
	 *
	 * @param argRequest The AdminRequest received from the framework
	 * @param argProtocolData The protocol data associated with the request
	 * @param argResponse The AdminResponse to be returned to the framework
	 *
	 * @exception ETillAbortOperation
	 *		If anything goes wrong.
	 */
	private void serviceAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.serviceAdminRequest()");
		}
		// In validation mode nothing is changed; only return codes are set.
		if (argRequest.validationMode() == true) {
			// This is just a validation of the request, so we won't actually process it.
			validateAdminRequest(argRequest, argProtocolData, argResponse);
		} else {
			// Process the request.
			processAdminRequest(argRequest, argProtocolData, argResponse);
		}
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.serviceAdminRequest()");
		}
	} // -- serviceAdminRequest --

	/**
	 * Validates the AdminRequests which have parameters in this cassette:
	 * the CreateAccount, ModifyAccount, CreateBrand and DeleteBrand requests.
	 *
	 * @param argRequest The Admin request to validate
	 * @param argProtocolData The protocol data associated with the request
	 * @param argResponse The response to fill with the correct ret codes
	 *
	 * @throws ETillAbortOperation This is thrown in the case of a number of errors.
	 */
	private void validateAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.validateAdminRequest()");
		}
		// Tokens 1265 and 1267 share the same brand validation. Tokens without cassette parameters
		// succeed with codes 0, 0.
		switch (argRequest.getToken()) {
			case 1259 :
				{
					OfflineCardAccount.validateCreateRequest(argRequest, argResponse);
					break;
				}
			case 1260 :
				{
					OfflineCardAccount.validateModifyRequest(argRequest, argResponse);
					break;
				}
			case 1265 :
				{
					OfflineCardBrand.validateRequestParameters(
						argRequest,
						argProtocolData,
						argResponse);
					break;
				}
			case 1267 :
				{
					OfflineCardBrand.validateRequestParameters(
						argRequest,
						argProtocolData,
						argResponse);
					break;
				}
			default :
				{
					// Any other method has no parameter validation to be done.
					argResponse.setReturnCodes((short) 0, (short) 0);
				}
		} // -- end switch --
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.validateAdminRequest()");
		}
	} // -- validateAdminRequest --

	/**
	 * Processes an Admin request.
	 *
	 * @param argRequest The request to process
	 * @param argProtocolData The protocol data, if any
	 * @param argResponse The AdminResponse to be returned
	 *
	 * @throws ETillAbortOperation If there is any unrecoverable error
	 * or the request is not supported.
	 */
	private void processAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassette.processAdminRequest()");
		}
		switch (argRequest.getToken()) {
			case 1259 :
				{
					// Creating an account schedules no batch close; the timer is only installed
					// when the account is started.
					new OfflineCardAccount(argRequest, argResponse);
					// The timers are not started until start account.
					break;
				} // --  CreateRequest --
			case 1260 :
				{
					OfflineCardAccount varAccount =
						OfflineCardAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));
					// Pass the account modification on to it for processing.
					varAccount.modifyAccount(argRequest, argResponse);
					
						// We need to get out any old work items for this account.
						// So, look in the workitem collection,
						TimeableTransaction varTT = null;
						AdminObjectKey varKey =
							new AdminObjectKey(
								varAccount.getMerchantNumber(),
								varAccount.getAccountNumber());
						// Any existing item is removed before a new one is scheduled. This keeps
						// at most one clsWorkItems entry per merchant and account key, so the
						// account does not get a second auto batch close from the old schedule.
						if (argProtocolData.get("$BATCHCLOSETIME") != null) {
							removeWorkItems(varKey);
						}
						
						// The presence check reads the request, but the close time below is read
						// from the account. modifyAccount must therefore run first for the new
						// value to be used. Without this parameter, the old item is kept as it
						// was scheduled.
						if (argProtocolData.get("$BATCHCLOSETIME") != null) {
							// Launch a work item for this account's autoBatchClose.
							OfflineCardAutoBCWorkItem varWorkItem =
								new OfflineCardAutoBCWorkItem(varAccount);
							// Create the calendar which represents the time to close.
							Calendar varTimeToClose = new GregorianCalendar();
							
							// Set the date to a day in the future
							int varCloseTime = varAccount.getBatchCloseTime().intValue();
							// The close time counts minutes after midnight: 90 splits into 1 hour
							// 30 minutes, and 1439 into 23 hours 59 minutes.
							int varHours = varCloseTime/60;
							int varMinutes = varCloseTime%60;
							// Hour 24 plus the configured hours rolls the lenient calendar into
							// the next day. For a close time of 90, hours is 1 and minutes 30.
							// Hour 25 becomes 01:00 tomorrow, and adding 30 minutes gives 01:30
							// tomorrow.
							varTimeToClose.set(Calendar.HOUR_OF_DAY, 24+varHours);
							varTimeToClose.set(Calendar.MINUTE, 0);
							varTimeToClose.set(Calendar.SECOND, 0);

							// Set the minutes to close at.
							varTimeToClose.add(Calendar.MINUTE, varMinutes);
							
							// Create a calendar to represent the current time.
							Calendar varCurrentTime = new GregorianCalendar();
							Date varDate = new Date();
							varCurrentTime.setTime(varDate);
							
							// If the time to close is already passed for this day,
							// set the execution time as the current time.  Otherwise
							// set the execution time as it is set in the Calendar.
							long varExecuteTime;
							// A close time that has already passed runs the work item at once
							// rather than skipping it.
							if (varCurrentTime.before(varTimeToClose) == true) {
								varExecuteTime = varTimeToClose.getTimeInMillis();
							} else {
								varExecuteTime = System.currentTimeMillis();
							}
							varTT = new TimeableTransaction(varWorkItem, varExecuteTime);
							Supervisor.addItemToTimerQueue(varTT);
							clsWorkItems.put(
								new AdminObjectKey(
									varAccount.getMerchantNumber(),
									varAccount.getAccountNumber()),
								varTT);
					}
					
						
					break;
				} // -- ModifyAccount Request --
			case 1261 :
				{
					OfflineCardAccount varAccount =
						OfflineCardAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));
					// Pass the delete request to the account.
					varAccount.deleteAccount(argRequest, argResponse);
					break;
				} // -- DeleteAccount Request --
			case 1265 :
				{
					// These are the checks that validateAdminRequest does for brand requests.
					OfflineCardBrand.validateRequestParameters(
						argRequest,
						argProtocolData,
						argResponse);

					OfflineCardBrand varBrand =
						(OfflineCardBrand) OfflineCardBrand.obtainObject(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"),
							(String) argProtocolData.get("$BRAND"));

					// Creating a brand that already exists for this merchant and account fails
					// with 8/21010. Deleting one that does not exist fails with 2/21010.
					if (varBrand != null) {
						// error... brand exists by that name.
						throw new ETillAbortOperation((short) 8, (short) 21010);
					}

					OfflineCardBrand.createObject(argRequest, argProtocolData, argResponse);
					break;
				} // --  CreateBrand --
			case 1267 :
				{
					// These are the checks that validateAdminRequest does for brand requests.
					OfflineCardBrand.validateRequestParameters(
						argRequest,
						argProtocolData,
						argResponse);

					OfflineCardBrand varBrand =
						(OfflineCardBrand) OfflineCardBrand.obtainObject(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"),
							(String) argProtocolData.get("$BRAND"));

					if (varBrand == null) {
						// error... brand not found
						throw new ETillAbortOperation((short) 2, (short) 21010);
					}
					varBrand.deleteObject(argRequest, argProtocolData, argResponse);
					break;
				} // -- DeleteBrand Request --
			// These tokens set 55/0 on the response and also throw, so the caller sees that code
			// either way.
			case 1219 :
			case 1262 :
			case 1263 :
			case 1264 :
			case 1266 :
				// We do not support this admin
				argResponse.setReturnCodes((short) 55, (short) 0);
				throw new ETillAbortOperation(
					(short) 55,
					(short) 0);
			case 1273 :
				{
					OfflineCardAccount varAccount =
						OfflineCardAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));

					// Pass the start request to the account.
					if (varAccount != null) {
						varAccount.startAccount(argRequest, argResponse);
					}
					// Installation of timers:
					if (varAccount.getBatchCloseTime()!= null) {
								// Create a work item for auto batch close (if it is necessary).
								TimeableTransaction varTT = null;
								int varCloseTime = 0;
								int varHours = 0;
								int varMinutes = 0;
								Calendar varTimeToClose = new GregorianCalendar();
								// The current time is taken once and compared against every close
								// time computed below.
								Calendar varCurrentTime = new GregorianCalendar();
								varCurrentTime.setTime(new Date());
								OfflineCardAutoBCWorkItem varWorkItem =
									new OfflineCardAutoBCWorkItem(varAccount);
						
								varCloseTime = varAccount.getBatchCloseTime().intValue();
								varHours = varCloseTime/60;
								varMinutes = varCloseTime%60;
								
								// We now need to find out how many batches currently
								// exist in this account and set schedules for each.
								AccountAdmin varAccountAdmin =
											Admin.getAccountAdminObject(
												"OfflineCard",
												(String) argRequest.getValue("MERCHANTNUMBER"),
												(String) argRequest.getValue("ACCOUNTNUMBER"));
											Hashtable varBatches = varAccountAdmin.batchesForAccount();
								// With existing batches, one close is scheduled per batch, timed
								// from the day that batch was created. With no batches, the close
								// is timed from today.
								if (varBatches.size() > 0) {
									Vector varTTs = new Vector();
									for (Enumeration varEnum = varBatches.elements();
										varEnum.hasMoreElements();
										) {
										Batch varBatch = (Batch) varEnum.nextElement();
										String varTimestamp = varBatch.getTimeCreated().toString();
										StringTokenizer varST2 = new StringTokenizer(varTimestamp," ");
										// The first space-separated token of the creation
										// timestamp is split on '-' into year, month and day. The
										// code therefore depends on a year-month-day prefix in
										// that token.
										StringTokenizer varST = new StringTokenizer(varST2.nextToken(),"-");
										String varYYYY = varST.nextToken();
										String varMM = varST.nextToken();
										String varDD = varST.nextToken();
										varDD = varDD.trim();
										
										int varYear = 0;
										int varMonth = 0;
										int varDay = 0;			
										try	{
											varYear = Integer.parseInt(varYYYY);
										} catch (NumberFormatException varE) {
											// leave year as 0.
										}
										try	{
											// Calendar months are zero-based, so a month text of
											// "03" becomes 2. A part that fails to parse stays 0,
											// and the lenient calendar rolls the date instead of
											// failing. Month 0 is January, and day 0 is the last
											// day of the previous month.
											varMonth = Integer.parseInt(varMM)-1;
										} catch (NumberFormatException varE) {
											// leave month as 0.
										}
										try	{
											varDay = Integer.parseInt(varDD);
										} catch (NumberFormatException varE) {
											// leave day as 0.
										}
										
										varTimeToClose.set(Calendar.YEAR,varYear);
										varTimeToClose.set(Calendar.MONTH,varMonth);
										varTimeToClose.set(Calendar.DATE,varDay);
										// Setting HOUR_OF_DAY to 24 on the lenient calendar rolls
										// it over to midnight at the start of the day after the
										// batch was created. The added hours and minutes then move
										// it to the configured close time on that day. A close
										// time of 1439 gives 23:59 on the following day.
										varTimeToClose.set(Calendar.HOUR_OF_DAY,24);
										varTimeToClose.set(Calendar.MINUTE,0);
										varTimeToClose.set(Calendar.SECOND,0);
										
										varTimeToClose.add(Calendar.HOUR_OF_DAY,varHours);
										varTimeToClose.add(Calendar.MINUTE,varMinutes);
										
										// If the time to close is already passed for this day,
										// set the execution time as the current time.  Otherwise
										// set the execution time as it is set in the Calendar.
										long varExecuteTime;
										if (varCurrentTime.before(varTimeToClose) == true) {
											varExecuteTime = varTimeToClose.getTimeInMillis();
										} else {
											varExecuteTime = System.currentTimeMillis();
										}
										varTT = new TimeableTransaction(varWorkItem, varExecuteTime);
										Supervisor.addItemToTimerQueue(varTT);
										varTTs.addElement(varTT);
									}
									clsWorkItems.put(new AdminObjectKey(varAccount.getMerchantNumber(),
																		varAccount.getAccountNumber()),varTTs);
								} else {
									// Create a calendar which represents batchClose for today.
									// Offset this to account for the specified batch close time. 
									varTimeToClose.set(Calendar.HOUR_OF_DAY,24);
									varTimeToClose.set(Calendar.MINUTE,0);
									varTimeToClose.set(Calendar.SECOND,0);
									
									varTimeToClose.add(Calendar.HOUR_OF_DAY,varHours);
									varTimeToClose.add(Calendar.MINUTE,varMinutes);
									
									// If the time to close is already passed for this day,
									// set the execution time as the current time.  Otherwise
									// set the execution time as it is set in the Calendar.
			
									long varExecuteTime;
									if (varCurrentTime.before(varTimeToClose) == true) {
										varExecuteTime = varTimeToClose.getTimeInMillis();
									} else {
										varExecuteTime = System.currentTimeMillis();
									}
										varTT = new TimeableTransaction(varWorkItem, varExecuteTime);
										Supervisor.addItemToTimerQueue(varTT);
										clsWorkItems.put(new AdminObjectKey(varAccount.getMerchantNumber(),
																			varAccount.getAccountNumber()),varTT);
								}

					}
					break;
				}
			case 1276 :
				{
					OfflineCardAccount varAccount =
						OfflineCardAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));

					// Pass the stop request to the account.
					varAccount.stopAccount(argRequest, argResponse);
					// Now, we must remove the account from the timer queue.
					AdminObjectKey varKey =
						new AdminObjectKey(
							varAccount.getMerchantNumber(),
							varAccount.getAccountNumber());
					// Removing the item from both the timer queue and the map keeps the two in
					// step, so a later start or modify schedules afresh. There is nothing to
					// remove if the account was started without a close time.
					removeWorkItems(varKey);
					break;
				}
			default :
				{
					// Tokens not listed above do nothing and succeed with codes 0, 0.
					argResponse.setReturnCodes((short) 0, (short) 0);
				}
		} // -- end switch --
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("OfflineCard", "OfflineCardCassette.processAdminRequest()");
		}
		return;
	} // -- processAdminRequest --

	/**
	 * Removes every work item held for the account key from the
	 * timer queue and from the work item collection.
	 *
	 * @param argKey The account key
	 */
	private static void removeWorkItems(AdminObjectKey argKey) {
		Object varItem = clsWorkItems.remove(argKey);
		if (varItem instanceof Vector) {
			for (Enumeration varE = ((Vector) varItem).elements(); varE.hasMoreElements();) {
				Supervisor.removeItemFromTimerQueue((TimeableTransaction) varE.nextElement());
			}
		} else if (varItem != null) {
			Supervisor.removeItemFromTimerQueue((TimeableTransaction) varItem);
		}
	}
} // Endclass OfflineCardCassette
