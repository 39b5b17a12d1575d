/*
 * Implements the framework cassette for an offline payment protocol. The framework calls its
 * lifecycle methods, which hand account loading, checking and setup to CustomOfflineAccount, and
 * its factory methods, which build or rebuild the cassette's order, payment, credit and batch
 * objects. service() routes each request by its type to the matching CustomOfflineOrder or
 * CustomOfflineBatch method, or to the admin path, and then commits the thread's commit point.
 * Admin requests are checked or processed by token, and processing maintains two shared static
 * tables: method names per merchant, and timer entries built around CustomOfflineAutoBCWorkItem
 * for each account. selectBatch finds or creates an open batch whose method and currency match a
 * transaction.
 */
package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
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
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All state here is static, so every instance of the cassette shares the validator table, the
 * method-name table and the queued closes.
 */
public final class CustomOfflineCassette
	extends Cassette
	implements PaymentAPIConstants, CustomOfflineConstants {
	private final static String COPYRIGHT = " Licensed Materials - Property of Example Vendor " + "(c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * Maps each protocol data name to its validator. The framework reads it through
	 * getParameterValidationTable, and traceParameters uses its keys to decide which protocol data
	 * entries to print.
	 */
	private static final java.util.Hashtable clsValidationTable = new java.util.Hashtable();
	/**
	 * This maps an AdminObjectKey of merchant and account to a Vector of the TimeableTransactions
	 * queued for that account's automatic batch closes.
	 */
	private static java.util.Hashtable clsWorkItems = new java.util.Hashtable();
	/**
	 * Keyed by an AdminObjectKey of merchant number and method name, with the method name as the
	 * value. Entries are added when token 1259 is processed and removed when token 1261 is.
	 * methodNameExists reads it to refuse a second account with the same method for one merchant.
	 */
	static java.util.Hashtable clsMethodsTable = new java.util.Hashtable();
	/**
	 * Encoding name given to the validators for $CURRENCY, $FIBATCHID and $METHOD; the address,
	 * code and free-text fields use UTF8 instead.
	 */
	private static String ISO8859_1 = "ISO8859_1";

	static {
		// Each validator is stored under the same name it is given as its first argument, so a
		// lookup by parameter name returns the validator that reports that name.
		clsValidationTable.put(
			"$STREETADDRESS",
			new StringValidator(
				"$STREETADDRESS",
				(short) 1053,
				true,
				1,
				128,
				"UTF8"));
		clsValidationTable.put(
			"$CITY",
			new StringValidator(
				"$CITY",
				(short) 1054,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$STATEPROVINCE",
			new StringValidator(
				"$STATEPROVINCE",
				(short) 1055,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$COUNTRYCODE",
			new StringValidator(
				"$COUNTRYCODE",
				(short) 1052,
				true,
				1,
				50,
				"UTF8"));
		clsValidationTable.put(
			"$POSTALCODE",
			new StringValidator(
				"$POSTALCODE",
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
		// The bounds 0 and 1439 fit the way processAdminRequest reads this value as minutes after
		// midnight: value / 60 gives the hour and value % 60 the minute, so 1439 is 23:59 and no
		// accepted value reaches a second day.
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
			"$AUTHCODE",
			new StringValidator(
				"$AUTHCODE",
				(short) 1066,
				true,
				1,
				254,
				"UTF8"));
		clsValidationTable.put(
			"$DECLINEREASON",
			new StringValidator(
				"$DECLINEREASON",
				(short) 1104,
				true,
				1,
				254,
				"UTF8"));
		clsValidationTable.put(
			"$AUXILIARY1",
			new StringValidator(
				"$AUXILIARY1",
				(short) 1102,
				true,
				1,
				254,
				"UTF8"));
		clsValidationTable.put(
			"$AUXILIARY2",
			new StringValidator(
				"$AUXILIARY2",
				(short) 1103,
				true,
				1,
				254,
				"UTF8"));
		// $METHOD is the only validator built with false as its third argument. Its value is what
		// methodNameExists and processAdminRequest read as the account's method name.
		clsValidationTable.put(
			"$METHOD",
			new StringValidator(
				"$METHOD",
				(short) 1100,
				false,
				1,
				40,
				ISO8859_1));
	} //static

	/**
	 * Set the Cassette messageID value.
	 * @param argId the resource bundle ID supplied by the framework
	 */
	public void setMessageID(String argId) {
		// Any ID other than the exact text CustomOffline fails here, including null, since equals
		// on null is false. The error is traced when tracing is on, always logged as message 1003
		// with the received ID, and then ETillCassetteException is thrown to the caller.
		if (!"CustomOffline".equals(argId)) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCassette "
						+ "Resource bundle ID from framework does not match the "
						+ "constant used in the cassette\n"
						+ "\tPRC = "
						+ "15"
						+ "\n"
						+ "\tRC = "
						+ "20001");
			}
			ErrorLog.logError(
				"CustomOffline",
				"1003",
				null,
				"CustomOffline",
				argId);
			throw new ETillCassetteException();
		}
	}

	/**
	 * Called by the framework to load the cassette specific configuration
	 * files.
	 */
	public void readCassetteConfig() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.readCassetteConfig()");
		}

		// Loading is left to CustomOfflineAccount. Anything it throws passes straight to the
		// framework without an exit trace.
		CustomOfflineAccount.resurrectAccounts();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.readCassetteConfig()");
		}
	} //readCassetteConfig

	/**
	 * Called by the framework to verify the cassette configuration.
	 */
	public void verifyConfig() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.verifyConfig()");
		}

		// The check itself is in CustomOfflineAccount.verifyAccounts; this method only wraps it in
		// entry and exit traces.
		CustomOfflineAccount.verifyAccounts();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.verifyConfig()");
		}
	}

	/**
	 * Called by the framework to initialize the cassette.
	 */
	public void initializeCassette() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.initializeCassette()");
		}

		// Account setup is delegated in the same way as loading and checking.
		CustomOfflineAccount.initializeAccounts();
		
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
					"CustomOffline",
					"CustomOfflineCassette.initializeCassette()");
		}
	}

	/**
	 * Called by the framework to create the communications objects needed
	 * by the cassette instance.  This cassette uses none, so an empty Vector
	 * is returned.
	 */
	public Vector createComPoints() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.createComPoints()");
		}

		// A new empty Vector on every call, so a caller that adds to it does not affect later
		// calls.
		Vector varVector = new Vector();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.createComPoints()");
		}
		return varVector;
	}

	/**
	 * Called by the framework when the Framework is ready for the
	 * cassette to begin operation.
	 */
	public void start() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.start()");
		}

		// Only informational message 1000 is logged here; this method starts no timers or
		// connections.
		ErrorLog.logInfo("CustomOffline", "1000", null);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.start()");
		}
	}

	/**
	 * Returns a table contain the validators used to validate this
	 * protocol's protocol data and admin requests.
	 */
	public java.util.Hashtable getParameterValidationTable() {
		// Returns the shared static table itself, not a copy, so a change a caller makes to it is
		// seen by every later lookup and by traceParameters.
		return clsValidationTable;
	} //getParameterValidationTable

	/**
	 * This part of the cassette interface is called by the framework whenever
	 * an order (a representation of a member of a group of payments that is
	 * supposed to execute atomically)is being instantiated.  The cassette
	 * returns an instance of a Cassette specific Order object.
	 */
	public CassetteOrder newCassetteOrder(
		Order argFrameworkOrder,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteOrder()");
		}

		// Orders and batches are also given this cassette, while payments and credits are built
		// only from the framework object and the protocol data.
		CustomOfflineOrder varCassetteOrder =
			new CustomOfflineOrder(this, argFrameworkOrder, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteOrder()");
		}
		return (CassetteOrder) varCassetteOrder;
	} //newCassetteOrder

	public CassetteOrder resurrectCassetteOrder(Order argFrameworkOrder)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteOrder()");
		}

		// The resurrect factories use the constructors that take no protocol data; only the new...
		// factories pass a ParameterTable.
		CustomOfflineOrder varCassetteOrder =
			new CustomOfflineOrder(this, argFrameworkOrder);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteOrder()");
		}
		return (CassetteOrder) varCassetteOrder;
	} //resurrectCassetteOrder

	public CassetteTransaction newCassettePayment(
		Payment argFrameworkPayment,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.newCassettePayment()");
		}

		CustomOfflinePayment varCassettePayment =
			new CustomOfflinePayment(argFrameworkPayment, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.newCassettePayment()");
		}
		return (CassetteTransaction) varCassettePayment;
	} //newCassettePayment

	public CassetteTransaction resurrectCassettePayment(Payment argFrameworkPayment)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassettePayment()");
		}

		CustomOfflinePayment varCassettePayment =
			new CustomOfflinePayment(argFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassettePayment()");
		}
		return (CassetteTransaction) varCassettePayment;
	} //resurrectCassettePayment

	public CassetteTransaction newCassetteCredit(
		Credit argFrameworkCredit,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteCredit()");
		}

		CustomOfflineCredit varCassetteCredit =
			new CustomOfflineCredit(argFrameworkCredit, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteCredit()");
		}
		return (CassetteTransaction) varCassetteCredit;
	} //newCassetteCredit

	public CassetteTransaction resurrectCassetteCredit(Credit argFrameworkCredit)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteCredit()");
		}

		CustomOfflineCredit varCassetteCredit =
			new CustomOfflineCredit(argFrameworkCredit);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteCredit()");
		}
		return (CassetteTransaction) varCassetteCredit;
	} //resurrectCassetteCredit

	public CassetteBatch newCassetteBatch(
		Batch argFrameworkBatch,
		ParameterTable argProtocolData)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteBatch()");
		}

		CustomOfflineBatch varCassetteBatch =
			new CustomOfflineBatch(this, argFrameworkBatch, argProtocolData);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.newCassetteBatch()");
		}
		return (CassetteBatch) varCassetteBatch;
	} //newCassetteBatch

	public CassetteBatch resurrectCassetteBatch(Batch argFrameworkBatch)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteBatch()");
		}

		CustomOfflineBatch varCassetteBatch =
			new CustomOfflineBatch(this, argFrameworkBatch);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.resurrectCassetteBatch()");
		}
		return (CassetteBatch) varCassetteBatch;
	} //resurrectCassetteBatch

	public ProtocolRequest createProtocolRequest(ETillConnection argConnection)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.createProtocolRequest()");
		}

		// Every call ends in an exception. It traces the call when tracing is on, logs error 1002
		// with the method name, and throws.
		if (Trace.isAnyoneTracing()) {
			Trace.traceErrorOccurred(
				"CustomOffline",
				"CustomOfflineCassette "
					+ "The createProtocolRequest() method was called.\n"
					+ "\tPRC = "
					+ "15"
					+ "\n"
					+ "\tRC = "
					+ "1000");
		}

		ErrorLog.logError(
			"CustomOffline",
			"1002",
			null,
			"CustomOfflineCassette" + ".createProtocolRequest()");
		// The method name goes into a Vector as the single substitution value for message 1002, so
		// the thrown exception is built from the same message and name that were logged.
		Vector varVector = new Vector();
		varVector.addElement("CustomOfflineCassette.createProtocolRequest()");

		throw new ETillCassetteException(
			ErrorLog.lookupMessage(
				"CustomOffline",
				"1002",
				varVector));
	} //createProtocolRequest

	/**
	 * Called by the framework to close all the communications objects used
	 * by the instance of the cassette.  This cassette creates none, so there
	 * is nothing to close.
	 */
	public void destroyComPoints() throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.destroyComPoints()");
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.destroyComPoints()");
		}
	} //destroyComPoints

	/**
	 * Called by the framework when the cassette is being shutdown.  The
	 * cassette can run any post-run cleaup operations it wants/needs to, and
	 * return control to the framework.
	 */
	public void shutdown() {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.shutdown()");
		}

		// Only informational message 1001 is logged. Entries held in clsWorkItems and on the timer
		// queue are not touched by this method.
		ErrorLog.logInfo("CustomOffline", "1001", null);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.shutdown()");
		}
	} //shutdown

	/**
	 * Services an API request.  Calls a method on the CassetteOrder or
	 * CassetteBatch object to complete the service request.
	 */
	public void service(CassetteRequest argRequest, CassetteResponse argResponse)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.service()");
			// Parameters are traced only when tracing is on, so the enumeration in traceParameters
			// costs nothing otherwise.
			traceParameters(argRequest);
		}

		ParameterTable varProtocolData = null;

		if (argRequest instanceof APIRequest) {
			APIRequest request = (APIRequest) argRequest;
			// always hand on a protocol data table, even when the request
			// carries none
			varProtocolData =
				request.getProtocolData() != null
					? request.getProtocolData()
					: new ParameterTable();
		} else {
			// Requests that are not APIRequests get an empty table as well, so varProtocolData is
			// never null. It is read only by the admin branch below.
			varProtocolData = new ParameterTable();
		}

		// Order requests reach the cassette order attached to the framework order. The cast throws
		// ClassCastException if that order is not a CustomOfflineOrder, which is what
		// newCassetteOrder and resurrectCassetteOrder create.
		if (argRequest instanceof OrderRequest) {
			CustomOfflineOrder varCassetteOrder =
				(CustomOfflineOrder) ((OrderRequest) argRequest)
					.getOrder()
					.getCassetteOrder();

			// The instanceof tests run top to bottom and the first match wins. Each match hands
			// the request and response to the order method of the same name.
			if (argRequest instanceof ReceivePaymentRequest) {

				varCassetteOrder.receivePayment(
					(ReceivePaymentRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof AcceptPaymentRequest) {

				varCassetteOrder.acceptPayment(
					(AcceptPaymentRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof CancelOrderRequest) {

				varCassetteOrder.cancelOrder(
					(CancelOrderRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof CloseOrderRequest) {

				varCassetteOrder.closeOrder(
					(CloseOrderRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof ApproveRequest) {

				varCassetteOrder.approve(
					(ApproveRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof ApproveReversalRequest) {

				varCassetteOrder.approveReversal(
					(ApproveReversalRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof DepositRequest) {

				varCassetteOrder.deposit(
					(DepositRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof DepositReversalRequest) {

				varCassetteOrder.depositReversal(
					(DepositReversalRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof RefundRequest) {

				varCassetteOrder.refund(
					(RefundRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof RefundReversalRequest) {

				varCassetteOrder.refundReversal(
					(RefundReversalRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof ApprovalExpirationRequest) {

				varCassetteOrder.approvalExpiration(
					(ApprovalExpirationRequest) argRequest,
					(APIResponse) argResponse);

			} else {
				// An OrderRequest of any other type is refused with codes 55 and 0. The throw
				// skips the commit at the end of this method.
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred(
						"CustomOffline",
						"CustomOfflineCassette "
							+ "Order request not recognized.\n"
							+ "\tPRC = "
							+ "55"
							+ "\n"
							+ "\tRC = "
							+ "0");
				} //fi

				throw new ETillAbortOperation(
					(short) 55,
					(short) 0);
			} //fi

		} else if (argRequest instanceof BatchRequest) {

			// Batch requests reach the CustomOfflineBatch made by newCassetteBatch or
			// resurrectCassetteBatch, under the same cast rule as orders.
			CustomOfflineBatch varCassetteBatch =
				(CustomOfflineBatch) ((BatchRequest) argRequest)
					.getBatch()
					.getCassetteBatch();

			if (argRequest instanceof BatchOpenRequest) {

				varCassetteBatch.batchOpen(
					(BatchOpenRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof BatchCloseRequest) {

				// batchClose is the only batch handler given protocol data, and it takes that data
				// from the request itself rather than from varProtocolData.
				varCassetteBatch.batchClose(
					(BatchCloseRequest) argRequest,
					((APIRequest) argRequest).getProtocolData(),
					(APIResponse) argResponse);

			} else if (argRequest instanceof BatchPurgeRequest) {

				varCassetteBatch.batchPurge(
					(BatchPurgeRequest) argRequest,
					(APIResponse) argResponse);

			} else if (argRequest instanceof DeleteBatchRequest) {

				varCassetteBatch.batchDelete(
					(DeleteBatchRequest) argRequest,
					(APIResponse) argResponse);

			} else {

				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred(
						"CustomOffline",
						"CustomOfflineCassette "
							+ "Batch request not recognized.\n"
							+ "\tPRC = "
							+ "55"
							+ "\n"
							+ "\tRC = "
							+ "0");
				} //fi

				throw new ETillAbortOperation(
					(short) 55,
					(short) 0);
			} //fi

		} else if (argRequest instanceof AdminRequest) {

			// Admin requests are the only ones that receive varProtocolData, which is the empty
			// table when the request carried none.
			serviceAdminRequest(
				(AdminRequest) argRequest,
				varProtocolData,
				(APIResponse) argResponse);

		} else {

			// A request that is not an order, batch or admin request is refused with the same
			// codes 55 and 0.
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred(
					"CustomOffline",
					"CustomOfflineCassette Request not recognized.\n"
						+ "\tPRC = "
						+ "55"
						+ "\n"
						+ "\tRC = "
						+ "0");
			} //fi

			throw new ETillAbortOperation(
				(short) 55,
				(short) 0);
		} //fi

		// Reached only when a handler returned normally. Every refusal above throws before this
		// line, so nothing is committed for it here.
		Supervisor.getThreadCommitPoint().commit();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.service()");
		}
	} //service

	/**
	 * Indicate if this cassette supports the ReceivePayment API
	 * command.
	 */
	public boolean isReceivePaymentSupported() {
		return false; //ReceivePayment is not supported
	}

	/**
	 * Indicate if this cassette supports the Approval Expiration API
	 * command.
	 */
	public boolean isApprovalExpirationSupported() {
		return true; //ApprovalExpiration is supported
	}

	/**
	* Returns a batch of compatible transactions.  A batch of compatible transactions
	* contains transactions with the same account, payment method and currency.
	*/
	protected synchronized static Batch selectBatch(Transaction argTransaction)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.selectBatch");
		}

		// The values used for matching come from the transaction and its order: merchant name, the
		// order's account number and the currency of the order amount.
		String varMerchantNumber = argTransaction.getMerchantName();
		String varAccountNumber =
			argTransaction.getOrder().getAccountNumber();
		String varOrderCurrency =
			argTransaction.getOrder().getAmount().getCurrencyAsString();
		// The order's currency is also written to the static CustomOfflineBatch.clsCurrency, which
		// every batch and thread shares. Because this method is static synchronized, the write and
		// the search that follows run under the class lock together.
		CustomOfflineBatch.clsCurrency = varOrderCurrency;

		AccountAdmin varAccountAdmin =
			Admin.getAccountAdminObject(
				"CustomOffline",
				varMerchantNumber,
				varAccountNumber);

		Batch varResult = null;
		// batchesForAccount returns the account's batches. An empty table skips the search and a
		// batch is created at once in the else branch.
		java.util.Hashtable varBatches = varAccountAdmin.batchesForAccount();

		if (varBatches.size() != 0) {

			if (varBatches.size() < 1) {
				throw new ETillCassetteException();
			}

			CustomOfflineBatch varTempBatch = null;
			CustomOfflineAccount varCustomAccount =
				CustomOfflineAccount.retrieveAccount(varMerchantNumber, varAccountNumber);
			// The method a batch must match comes from the account, not from the order.
			String varMethod = varCustomAccount.getMethod();

			boolean varNotFound = true;
			java.util.Enumeration varE = varBatches.elements();
			while (varE.hasMoreElements()) {
				Batch varBatch = (Batch) varE.nextElement();
				CustomOfflineBatch varCustomOfflineBatch =
					(CustomOfflineBatch) varBatch.getCassetteBatch();
				String varBatchCurrency = varCustomOfflineBatch.getCurrency();

				// a batch without a currency is remembered and the
				// search goes on

				if (varBatchCurrency == null) {
					varTempBatch = varCustomOfflineBatch;
					varResult = varBatch;
					continue;
				}

				// A batch is reused only when its method equals the account's, its currency equals
				// the order's, and its current state is 1, the state new batches are given below.
				// The first such batch in the table's enumeration wins.
				if (varMethod.equals(varCustomOfflineBatch.getMethod())
					&& varOrderCurrency.equals(varBatchCurrency)
					&& varBatch.getCurrentState() == 1) {
					varResult = varBatch;
					// A reused batch is made purgeable. The change is put on the thread commit
					// point's update list and written when that point commits, not here.
					if (!varResult.getPurgeAllowed()) {
						varResult.setPurgeAllowed(true);
						PaymentServerThread
							.getCommitPoint()
							.addToUpdateList(varResult);
					}
					varNotFound = false;
					break;
				}
			}

			// No match was found, so a new batch is created in state 1 and put on the create list.
			// varResult is replaced here, including any currency-less batch stored during the
			// loop.
			if (varNotFound) {
				varResult =
					Supervisor.createBatch(
						varMerchantNumber,
						varAccountNumber,
						"CustomOffline");
				varResult.setCurrentState(1);
				PaymentServerThread
					.getCommitPoint()
					.addToCreateList(varResult);
			}
		} //fi
		else {
			// With no batches at all, the new batch is also committed at once through the thread
			// commit point. The not-found branch above only adds it to the create list.
			varResult =
				Supervisor.createBatch(
					varMerchantNumber,
					varAccountNumber,
					"CustomOffline");
			varResult.setCurrentState(1);
			PaymentServerThread
				.getCommitPoint()
				.addToCreateList(varResult);
			Supervisor.getThreadCommitPoint().commit();
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.selectBatch");
		}
		return varResult;
	} //selectBatch

	/**
	 * Trace the request and protocol data elements that this cassette recognizes.
	 *
	 */
	private void traceParameters(CassetteRequest argRequest) {

		StringBuffer varCommand =
			new StringBuffer("\nCustomOffline Service Request:  ");

		// The buffer starts with one newline, so a length below 2 later means no entry was
		// appended.
		StringBuffer varParameters = new StringBuffer("\n");

		if (argRequest instanceof APIRequest) {

			// Build the "command" string
			varCommand.append("APIRequest\n");

			// Get the cassette dependent protocol data elements and append
			// them to the parameters buffer.
			ParameterTable varProtocolData =
				((APIRequest) argRequest).getProtocolData();
			if (varProtocolData != null) {
				try {
					java.util.Enumeration varKeyList = varProtocolData.keys();
					String varKey;
					String varValue = null;
					while (varKeyList.hasMoreElements()) {
						varKey = (String) varKeyList.nextElement();
						// $BATCHCLOSETIME is read with String.valueOf because its value is not
						// cast to String, in line with its IntegerValidator. Every other value is
						// cast to String; a value of another type throws ClassCastException, which
						// the catch below swallows, and the listing stops early.
						if (varKey.equals("$BATCHCLOSETIME"))
							varValue = String.valueOf(varProtocolData.get(varKey));
						else
							varValue =
								(String) varProtocolData.get(varKey, null);
						// Only names found in the validation table are printed, so other protocol
						// data stays out of the trace.
						if (clsValidationTable.containsKey(varKey)) {
							varParameters.append(varKey + "=");
							varParameters.append(varValue);
							varParameters.append("\n");
						} //fi
					} //elihw
				} catch (Exception varException) {
					// ignore the tracing errors and continue.
				} //yrt
			} //fi

		} else {
			// not an API request
			varCommand.append("Unrecognized Request\n");
		} //fi

		if (varParameters.length() < 2) {
			varParameters.append("No cassette dependent protocol data was provided.\n");
		}

		Trace.traceApiCommand("CustomOffline", varCommand.toString(), varParameters.toString());

	} //traceParameters

	private void serviceAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.serviceAdminRequest()");
		}

		// validationMode selects the pass. validateAdminRequest only checks the request, while
		// processAdminRequest changes accounts and timer entries.
		if (argRequest.validationMode()) {

			validateAdminRequest(argRequest, argProtocolData, argResponse);

		} else {

			processAdminRequest(argRequest, argProtocolData, argResponse);

		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.serviceAdminRequest()");
		}
	}

	/**
	 * Validates an admin request; account creation fails if the merchant
	 * already has an account with the same method name.
	 */
	private void validateAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.validateAdminRequest()");
		}

		// Only tokens 1259 and 1260 are checked. Any other token passes with return codes 0 and 0.
		switch (argRequest.getToken()) {

			case 1259 :
				// A merchant may hold only one account per method name. A repeat is refused with 8
				// and 1100, the number given to the $METHOD validator, before CustomOfflineAccount
				// sees the request.
				if (!methodNameExists(argRequest, argProtocolData)) {
					CustomOfflineAccount.validateCreateRequest(argRequest, argResponse);
				} else {
					throw new ETillAbortOperation(
						(short) 8,
						(short) 1100);
				}
				break;

			case 1260 :
				CustomOfflineAccount.validateModifyRequest(argRequest, argResponse);
				break;

			default :
				argResponse.setReturnCodes((short) 0, (short) 0);
				break;
		} //switch  

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.validateAdminRequest()");
		}
	} // validateAdminRequest

	/**
	 * Processes an admin request on an account and keeps the automatic
	 * batch close timers in step with it.
	 */
	private void processAdminRequest(
		AdminRequest argRequest,
		ParameterTable argProtocolData,
		APIResponse argResponse)
		throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(
				"CustomOffline",
				"CustomOfflineCassette.processAdminRequest()");
		}

		switch (argRequest.getToken()) {

			case 1259 :
				{
					// The account object is built from the request. Its method name is then
					// recorded, so a later check of token 1259 for the same merchant and method is
					// refused.
					new CustomOfflineAccount(argRequest, argResponse);
					String varMethodName = (String) argProtocolData.get("$METHOD");
					// This key pairs merchant number with method name. clsWorkItems keys pair
					// merchant number with account number instead.
					AdminObjectKey varKey = new AdminObjectKey((String) argRequest.getValue("MERCHANTNUMBER"), 
					                                           varMethodName);
					clsMethodsTable.put(varKey, varMethodName);
					break;
				}

			case 1260 :
				{
					CustomOfflineAccount varAccount =
						CustomOfflineAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));
					varAccount.modifyAccount(argRequest, argResponse);

					TimeableTransaction varTT = null;
					AdminObjectKey varKey = new AdminObjectKey(varAccount.getMerchantNumber(), 
					                                           varAccount.getAccountNumber());

					// A request that carries $BATCHCLOSETIME replaces every close queued for this
					// merchant and account with exactly one new entry.
					if (argProtocolData.get("$BATCHCLOSETIME") != null) {
						removeQueuedCloses(varKey);
					}

					// When the request carries no close time, the close time is unchanged and the
					// queued closes are kept.
					if (argProtocolData.get("$BATCHCLOSETIME") != null) {
						CustomOfflineAutoBCWorkItem varWorkItem =
							new CustomOfflineAutoBCWorkItem(varAccount);

						// The calendar starts at the current moment. The fields set below move it
						// to the close time on the following day, even when today's close time has
						// not yet come.
						Calendar varTimeToClose = new GregorianCalendar();

						int varCloseTime = varAccount.getBatchCloseTime();
						int varHours = varCloseTime / 60;
						int varMinutes = varCloseTime % 60;
						// HOUR_OF_DAY is set to 24 plus the close hour, and the lenient calendar
						// rolls this into the next day. For a close time of 90, varHours is 1, so
						// the hour field becomes 25 and then reads as 01 tomorrow. MINUTE is
						// reset to 0 here, so varMinutes is added to the start of that hour.
						varTimeToClose.set(Calendar.HOUR_OF_DAY, 24 + varHours);
						varTimeToClose.set(Calendar.MINUTE, 0);
						varTimeToClose.set(Calendar.SECOND, 0);
						varTimeToClose.add(Calendar.MINUTE, varMinutes);

						long varExecuteTime;

						Calendar varCurrentTime = new GregorianCalendar();
						Date varDate = new Date();
						varCurrentTime.setTime(varDate);

						// The target always falls on the next day, so it is normally later than
						// now. When it is not, the current time is used and the close runs at
						// once.
						if (varCurrentTime.before(varTimeToClose)) {

							// read the milliseconds from the "time=" entry
							StringTokenizer varST3 =
								new StringTokenizer(
									varTimeToClose.toString(),
									",");
							// GregorianCalendar.toString begins with the class name followed by
							// [time= and the milliseconds. The first comma-separated piece is
							// split on '=', the first nextToken drops the class-name part, and the
							// second gives the number to parse.
							StringTokenizer varST4 =
								new StringTokenizer(varST3.nextToken(), "=");

							String varMilliString = varST4.nextToken();
							varMilliString = varST4.nextToken();
							varMilliString = varMilliString.trim();

							try {
								varExecuteTime = Long.parseLong(varMilliString);
							} catch (NumberFormatException varE) {
								// a time of 0 makes the work item run at once
								varExecuteTime = 0;
							}

						} else {
							varExecuteTime = System.currentTimeMillis();
						}

						// The timer entry pairs this account's work item with an execution time in
						// milliseconds since the epoch.
						varTT =
							new TimeableTransaction(
								varWorkItem,
								varExecuteTime);
						Supervisor.addItemToTimerQueue(varTT);
						// clsWorkItems keeps the queued entries under the merchant and account key,
						// so that a later modify or stop can find them and take them off the timer
						// queue.
						addQueuedClose(varKey, varTT);
					}

					break;
				}

			case 1261 :
				{
					CustomOfflineAccount varAccount =
						CustomOfflineAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));
					// The method-name entry is removed under the account's current method before
					// the account is deleted, which frees that name for another account of the
					// same merchant. Queued closes in clsWorkItems are not touched on this path.
					clsMethodsTable.remove(new AdminObjectKey(varAccount.getMerchantNumber(), 
					                                          varAccount.getMethod()));
					varAccount.deleteAccount(argRequest, argResponse);
					break;
				}
			case 1273 :
				{
					CustomOfflineAccount varAccount =
						CustomOfflineAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));

					if (varAccount != null) {
						varAccount.startAccount(argRequest, argResponse);
					} //fi

					// When the account has a close time, all of its queued closes are dropped and
					// rebuilt: one entry for each existing batch, or a single entry when it has
					// none.
					if (varAccount.getBatchCloseTime() != null) {
						TimeableTransaction varTT = null;
						removeQueuedCloses(
							new AdminObjectKey(
								varAccount.getMerchantNumber(),
								varAccount.getAccountNumber()));
						int varCloseTime = 0;
						int varHours = 0;
						int varMinutes = 0;

						Calendar varTimeToClose = new GregorianCalendar();
						Calendar varCurrentTime = new GregorianCalendar();

						Date varDate = new Date();
						varCurrentTime.setTime(varDate);

						CustomOfflineAutoBCWorkItem varWorkItem =
							new CustomOfflineAutoBCWorkItem(varAccount);
						// For a close time of 615, varHours is 10 and varMinutes is 15.
						varCloseTime = varAccount.getBatchCloseTime();
						varHours = varCloseTime / 60;
						varMinutes = varCloseTime % 60;

						AccountAdmin varAccountAdmin =
							Admin.getAccountAdminObject(
								"CustomOffline",
								(String) argRequest.getValue(
									"MERCHANTNUMBER"),
								(String) argRequest.getValue(
									"ACCOUNTNUMBER"));
						java.util.Hashtable varBatches =
							varAccountAdmin.batchesForAccount();
						if (varBatches.size() > 0) {

							String varTimestamp;
							java.util.Enumeration varEnum =
								varBatches.elements();
							// Each batch adds its own timer entry. All entries share the one work
							// item and the one calendar, whose date is reset from the batch's
							// creation day on every pass.
							while (varEnum.hasMoreElements()) {
								Batch varBatch = (Batch) varEnum.nextElement();
								// schedule relative to the day the batch was created
								varTimestamp =
									varBatch.getTimeCreated().toString();
								// The creation time's text is read as a date word and a time
								// separated by a space. The date word is split on hyphens into
								// year, month and day.
								StringTokenizer varST2 =
									new StringTokenizer(varTimestamp, " ");
								StringTokenizer varST =
									new StringTokenizer(
										varST2.nextToken(),
										"-");
								String varYYYY = varST.nextToken();
								String varMM = varST.nextToken();
								String varDD = varST.nextToken();
								varDD = varDD.trim();

								int varYear = 0;
								int varMonth = 0;
								int varDay = 0;

								try {
									varYear = Integer.parseInt(varYYYY);
								} catch (NumberFormatException varE) {
									// ignore this and keep varYear = 0;
								}
								try {
									// Calendar months count from 0, so the month number is lowered
									// by one; month text 03 becomes 2.
									varMonth = Integer.parseInt(varMM) - 1;
								} catch (NumberFormatException varE) {
									// ignore this and keep varMonth = 0;
								}
								try {
									varDay = Integer.parseInt(varDD);
								} catch (NumberFormatException varE) {
									// ignore this and keep varDay = 0;
								}

								varTimeToClose.set(Calendar.YEAR, varYear);
								varTimeToClose.set(Calendar.MONTH, varMonth);
								varTimeToClose.set(Calendar.DATE, varDay);
								// Hour 24 on the creation day rolls over to the midnight that
								// starts the next day. Adding the close time of 615 then gives
								// 10:15 on the day after the batch was created.
								varTimeToClose.set(Calendar.HOUR_OF_DAY, 24);
								varTimeToClose.set(Calendar.MINUTE, 0);
								varTimeToClose.set(Calendar.SECOND, 0);
								varTimeToClose.add(Calendar.HOUR_OF_DAY, varHours);
								varTimeToClose.add(Calendar.MINUTE, varMinutes);

								long varExecuteTime;

								// For a batch whose next-day close has already passed, the current
								// time is used and that entry runs at once.
								if (varCurrentTime.before(varTimeToClose)) {
									StringTokenizer varST3 =
										new StringTokenizer(
											varTimeToClose.toString(),
											",");
									StringTokenizer varST4 =
										new StringTokenizer(
											varST3.nextToken(),
											"=");
									String varMilliString = varST4.nextToken();
									varMilliString = varST4.nextToken();
									varMilliString = varMilliString.trim();
									try {
										varExecuteTime =
											Long.parseLong(varMilliString);
									} catch (NumberFormatException varE) {
										// a time of 0 makes the work item run at once
										varExecuteTime = 0;
									} //yrt
								} else {
									varExecuteTime = System.currentTimeMillis();
								} //fi

								varTT =
									new TimeableTransaction(
										varWorkItem,
										varExecuteTime);

								Supervisor.addItemToTimerQueue(varTT);
								addQueuedClose(
									new AdminObjectKey(
										varAccount.getMerchantNumber(),
										varAccount.getAccountNumber()),
									varTT);
							}
						}

						// no batches: schedule relative to today
						else {
							// Without batches, the calendar still holds today's date, so the close
							// falls on the next day at the close time.
							varTimeToClose.set(Calendar.HOUR_OF_DAY, 24);
							varTimeToClose.set(Calendar.MINUTE, 0);
							varTimeToClose.set(Calendar.SECOND, 0);
							varTimeToClose.add(Calendar.HOUR_OF_DAY, varHours);
							varTimeToClose.add(Calendar.MINUTE, varMinutes);

							long varExecuteTime;

							if (varCurrentTime.before(varTimeToClose)) {
								StringTokenizer varST3 =
									new StringTokenizer(
										varTimeToClose.toString(),
										",");
								StringTokenizer varST4 =
									new StringTokenizer(
										varST3.nextToken(),
										"=");
								String varMilliString = varST4.nextToken();
								varMilliString = varST4.nextToken();
								varMilliString = varMilliString.trim();
								try {
									varExecuteTime =
										Long.parseLong(varMilliString);
								} catch (NumberFormatException varE) {
									// a time of 0 makes the work item run at once
									varExecuteTime = 0;
								}
							} else {
								varExecuteTime = System.currentTimeMillis();
							}

							varTT =
								new TimeableTransaction(
									varWorkItem,
									varExecuteTime);

							Supervisor.addItemToTimerQueue(varTT);
							addQueuedClose(
								new AdminObjectKey(
									varAccount.getMerchantNumber(),
									varAccount.getAccountNumber()),
								varTT);

						}

					} //fi

					break;
				}

			case 1276 :
				{
					CustomOfflineAccount varAccount =
						CustomOfflineAccount.retrieveAccount(
							(String) argRequest.getValue("MERCHANTNUMBER"),
							(String) argRequest.getValue("ACCOUNTNUMBER"));
					// The account is stopped first, and then every queued close is taken off the
					// timer queue and its clsWorkItems entry removed, so a later start builds a
					// new set.
					varAccount.stopAccount(argRequest, argResponse);

					AdminObjectKey varKey = new AdminObjectKey(varAccount.getMerchantNumber(), 
					                                           varAccount.getAccountNumber());

					removeQueuedCloses(varKey);

					break;
				}

			// These tokens are refused in the processing pass: 55 and 0 are set on the response
			// and then thrown. In the validation pass they fall through to its default and pass.
			case 1219 :
			case 1262 :
			case 1263 :
			case 1264 :
			case 1265 :
			case 1266 :
			case 1267 :
				argResponse.setReturnCodes(
					(short) 55,
					(short) 0);
				throw new ETillAbortOperation(
					(short) 55,
					(short) 0);

			default :
				// Any other token is accepted here with codes 0 and 0 and nothing else is done.
				argResponse.setReturnCodes((short) 0, (short) 0);
				break;
		} //switch  

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(
				"CustomOffline",
				"CustomOfflineCassette.processAdminRequest()");
		}
	} // processAdminRequest

	private boolean methodNameExists(
	    AdminRequest argRequest, ParameterTable argProtocolData) {
		// Reads $METHOD from the protocol data and looks up the same merchant-and-method key that
		// processAdminRequest stores for token 1259. It returns true only for a pair that is
		// stored and has not since been removed under token 1261.
		String varMethodName = (String) argProtocolData.get("$METHOD");

		AdminObjectKey varKey = new AdminObjectKey((String) argRequest.getValue("MERCHANTNUMBER"), 
		                                           varMethodName);

		if (clsMethodsTable.containsKey(varKey)) {
			return true;
		} else {
			return false;
		}
	} // methodNameExists

	private static void removeQueuedCloses(AdminObjectKey argKey) {
		// The Vector is taken out of clsWorkItems first, so the key is gone before its entries
		// leave the timer queue. An unknown key does nothing.
		Vector varQueued = (Vector) clsWorkItems.remove(argKey);
		if (varQueued != null) {
			// Every stored entry is removed, so the one-entry-per-batch set queued by token 1273
			// is fully undone.
			for (int i = 0; i < varQueued.size(); i++) {
				Supervisor.removeItemFromTimerQueue(
					(TimeableTransaction) varQueued.elementAt(i));
			}
		}
	} // removeQueuedCloses

	private static void addQueuedClose(AdminObjectKey argKey, TimeableTransaction argTT) {
		// The list for a key is created on first use and later entries are appended. The same
		// entry added twice is kept twice.
		Vector varQueued = (Vector) clsWorkItems.get(argKey);
		if (varQueued == null) {
			varQueued = new Vector();
			clsWorkItems.put(argKey, varQueued);
		}
		varQueued.addElement(argTT);
	} // addQueuedClose

} //class CustomOfflineCassette
