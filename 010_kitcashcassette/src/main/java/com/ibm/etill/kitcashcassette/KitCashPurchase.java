/*
 * Carries one order's KitCash payment from the merchant request through the wallet's card message
 * exchange, and keeps its progress in a KITCASHPURCHASE row. Requests arrive through the two
 * processEvent overloads. Each stores either the API request and response or the wallet request
 * and protocol response, then feeds the request token to a state machine built with this object.
 * That machine keeps returning events until one is null. Action methods such as sendInitiationMsg,
 * startPayment and continuePayment change order and payment states, queue objects on the thread's
 * commit point and commit. createRecord, updateRecord and deleteRecord write the row through a
 * given JDBC connection, and resurrectPurchase rebuilds the state from it.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CassetteRequest;
import com.ibm.etill.framework.cassette.CassetteResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.ProtocolResponse;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.FSM;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.kitcashcassette.test.card.KitCashConstants;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;
import com.ibm.etill.kitcashcassette.test.card.KitCashTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * This class handles the payment operations for KitCash.
 * 
 * @see CassetteTransaction
 */
public class KitCashPurchase implements CassetteOrder,
                                        CassetteTransaction,
                                        PaymentAPIConstants,
                                        KitCashFSMUser,
                                        KitCashFSMConstants,
                                        KitCashConstants
{
	/**
	 * State machine that picks the next step; both constructors start it in state 0,
	 * resurrectPurchase rebuilds it from the stored CURRENTSTATE, and its state is written to
	 * every KITCASHPURCHASE row.
	 */
	private KitCashFSM fsm;
	private Order order;
	private Cassette cassette;
	/**
	 * Card-side transaction created by startPayment, or rebuilt by resurrectPurchase from the
	 * stored CARDSTATE, and used by continuePayment to answer each wallet message; while it is
	 * null, 48 is stored and printed as its state.
	 */
	private KitCashTransaction currentTransaction;
	/**
	 * Only one request/response pair is set at a time: the API overload of processEvent sets
	 * apiReq and apiResp and nulls the wallet pair, the wallet overload does the reverse.
	 * sendInitiationMsg and closeOrder need apiResp; startPayment and continuePayment need
	 * kcPaymentReq and protocolResp.
	 */
	private APIRequest apiReq;
	private APIResponse apiResp;
	private KitCashPaymentRequest kcPaymentReq;
	private ProtocolResponse protocolResp;
	/**
	 * Card identifier taken from a first wallet message whose command is 65; it stays null
	 * otherwise and is written only by updateRecord, since createRecord inserts NULL.
	 */
	private String cardNumber;
	private String accountNumber;

	/**
	 * Keep createRecord and updateRecord from writing twice; each action that commits first sets
	 * purchaseAlreadyUpdated to false so the next update writes the current states.
	 */
	private boolean purchaseAlreadyCreated;
	private boolean purchaseAlreadyUpdated;
	
	/**
	 * File name looked for in each class path entry by getWakeupMsg.
	 */
	private static final String WAKEUP_FILE = "KitCashWakeup";
	/**
	 * A wakeup file line equal to this token after trimming is replaced by the applet parameter
	 * lines.
	 */
	private static final String WAKEUP_APPLET_PARAMS_TOKEN = "$$WAKEUP_APPLET_PARAMS$$";


	/**
	 * This constructor is for when a new transaction is started.
	 */
	public KitCashPurchase(Cassette cassette, Order order)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.KitCashPurchase(Cassette, Order)");
		// accountNumber is not set by this constructor and stays null until resurrectPurchase
		// reads it from the stored row.
		this.fsm = new KitCashFSM(this, 0);
		this.order = order;
		this.cassette = cassette;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.KitCashPurchase(Cassette, Order)");
	}


	/**
	 * This constructor also takes the account number from the given parameters.
	 */
	public KitCashPurchase(Cassette cassette, Order order, ParameterTable parameters)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.KitCashPurchase(Cassette, Order, ParameterTable)");
		this.fsm = new KitCashFSM(this, 0);
		this.order = order;
		this.cassette = cassette;
		// The account number comes from the $ACCOUNTNUMBER entry and is later used by getAccount
		// for the lookup and stored by createRecord.
		this.accountNumber = (String) parameters.get("$ACCOUNTNUMBER");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.KitCashPurchase(Cassette, Order, ParameterTable)");
	}


	public String accountNumber()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.accountNumber");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.accountNumber");
		return accountNumber;
	}


	/**
	 * Always returns 0; like getInitialBatchID and getFinalBatchID, no batch data is kept on this
	 * object.
	 */
	public short batchRequired()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.batchRequired");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.batchRequired");
		return 0;
	}


	public Cassette cassette()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.cassette");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.cassette");
		return cassette;
	}


	/**
	 * Continues the payment (from a wallet).
	 */
	public Integer continuePayment() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.continuePayment");
		if (Trace.isAnyoneTracing())
			Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: continuePayment()");

		// Both casts rely on the wallet overload of processEvent having set protocolResp and
		// kcPaymentReq; after an API event both are null.
		KitCashConnection conn = (KitCashConnection)((CassetteResponse)protocolResp).getConnection();
		KitCashMessage merchantMsg = kcPaymentReq.getMessage(),
					   consumerMsg = null;

		try
		{
			// The driver is discarded; the call still matters because getAccount aborts with codes
			// 2 and 203 when no account matches, before any message is processed.
			getAccount().getDriver(); 
			System.out.println(merchantMsg + "--------------------> merchant");

			// currentTransaction must already exist from startPayment or resurrectPurchase;
			// processMsg turns the wallet's message into the reply written back on the same
			// connection.
			consumerMsg = currentTransaction.processMsg(merchantMsg);
			conn.write(consumerMsg);

			System.out.println("consumer <--------------------" + consumerMsg);
		}
		catch (KitCashException e)
		{
			// A card error is answered on the connection with an error response, a failure to send
			// it is ignored, and 3 is returned with nothing committed.
			ErrorLog.logError(KitCashCassette.TRACEID, "0143", e);

			try
			{
				conn.writeErrorResponse(e);
			}
			catch (IOException ioe) { }

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.continuePayment");
			return new Integer(3);
		}
		catch (IOException e)
		{
			// An I/O failure while writing the reply aborts the whole operation instead of
			// returning a value.
			ErrorLog.logError(KitCashCassette.TRACEID, "0144", e);
			throw new ETillAbortOperation();
		}

		// This purchase is queued for update with its flag cleared, so the commit can store the
		// new card state.
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();
		
		// The result is 2 only when the reply just sent is complete, and null while the exchange
		// is still going on.
		Integer result = null;
		// if the final message was sent, then process a success event
		if ((consumerMsg != null) && (consumerMsg.isComplete()))
			result = new Integer(2);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.continuePayment");
		return result;
	}


	/**
	 * Create a record for this purchase.
	 */
	public void createRecord(Connection conn)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.createRecord");

		// Once the row has been inserted, further calls do nothing until sendInitiationMsg clears
		// the flag.
		if (purchaseAlreadyCreated)
			return;

		try
		{
			// The card number is inserted as NULL and is only filled in later by updateRecord.
			String addStatement = "INSERT INTO "
								   + ETillArchive.geteTillDatabaseOwner()
								   + ".KITCASHPURCHASE"
								   + " (MERCHANTNUMBER, ORDERNUMBER, CARDNUMBER, ACCOUNTNUMBER, CURRENTSTATE, CARDSTATE) VALUES"
								   + " (?,            ?,           NULL,       ?,             ?,            ?)";

			PreparedStatement preparedStatement = conn.prepareStatement(addStatement);
			// Placeholders are filled in order: merchant number, order number, account number,
			// state machine state, then card state, which is 48 when no card transaction exists.
			int i = 1;
			preparedStatement.clearParameters();
			ETillArchive.addString(order.getMerchantNumber(), preparedStatement, i++);	// Create
			ETillArchive.addString(order.getOrderNumber(), preparedStatement, i++);		// Create
			ETillArchive.addString(accountNumber(), preparedStatement, i++);			// Create
			ETillArchive.addInteger(new Integer(((FSM) fsm).getState()), preparedStatement, i++);	// Create
			ETillArchive.addInteger(new Integer(currentTransaction == null ? 48 : (int) currentTransaction.getState()), preparedStatement, i++);
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: createRecord()" +
						KitCashCassette.lineSeparator + addStatement +
						KitCashCassette.lineSeparator + toString());
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
			// Set only after a successful insert, so a failed insert leaves the flag false and
			// aborts through the catch.
			purchaseAlreadyCreated = true;
		}
		catch (SQLException e)
		{
			ErrorLog.logError(KitCashCassette.TRACEID, "0102", e, order.getOrderNumber(), order.getMerchantNumber());
			throw new ETillAbortOperation();
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.createRecord");
	}


	/**
	 * Delete a record for this purchase.
	 */
	public void deleteRecord(Connection conn)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.deleteRecord");

		try
		{
			// The row is keyed by merchant and order number, the same pair used by updateRecord
			// and resurrectPurchase.
			String removeStatement = "DELETE FROM "
									  + ETillArchive.geteTillDatabaseOwner()
									  + ".KITCASHPURCHASE "
									  + "WHERE MERCHANTNUMBER = ? "
									  + "  AND ORDERNUMBER  = ?";

			PreparedStatement preparedStatement = conn.prepareStatement(removeStatement);
			int i = 1;
			preparedStatement.clearParameters();
			ETillArchive.addString(order.getMerchantNumber(), preparedStatement, i++);	// Primary Key
			ETillArchive.addString(order.getOrderNumber(), preparedStatement, i++);		// Primary Key
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: deleteRecord():" +
						KitCashCassette.lineSeparator + removeStatement +
						KitCashCassette.lineSeparator + toString());
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			ErrorLog.logError(KitCashCassette.TRACEID, "0104", e, order.getOrderNumber(), order.getMerchantNumber());
			// Unlike the other record methods, a failure here aborts with codes 14 and 0.
			throw new ETillAbortOperation((short) 14, (short) 0);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.deleteRecord");
	}
	
	
	/**
	 * Gets KitCash account object.
	 */
	private KitCashAccount getAccount()
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getAccount");
		
		// Looks up by the order's merchant number and this purchase's account number; a null
		// result aborts with codes 2 and 203, so callers never get null.
		KitCashAccount account = KitCashAccount.getAccount(order.getMerchantNumber(), accountNumber());
		if (account == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: No account found for order=" + order.getMerchantNumber() + " account=" + accountNumber());
			throw new ETillAbortOperation((short) 2, (short) 203);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getAccount");
		return account;
	}

	
	public int getFinalBatchID()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getFinalBatchID");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getFinalBatchID");
		return 0;
	}


	public int getInitialBatchID()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getInitialBatchID");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getInitialBatchID");
		return 0;
	}

	
	public Order getOrder()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getOrder");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getOrder");
		return order;
	}
	
	
	/**
	 * Gets message to send to merchant back-office to wakeup wallet.
	 * 
	 * Returns the HTML used to call the wallet applet.
	 */
	private String getWakeupMsg()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getWakeupMsg");

		// look for the wakeup file in each class path entry
		File f = null;
		// The class path entries are split on the platform path separator and checked in order;
		// the first one holding the wakeup file wins.
		StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"),
												    System.getProperty("path.separator"));
		while (paths.hasMoreTokens())
		{
			f = new File(paths.nextToken() + System.getProperty("file.separator") + WAKEUP_FILE);
			if(f.exists())
				break;
		}
			// If no entry held the file, f refers to the last entry tried, or is null when the
			// class path gives no tokens, so the exists check below decides whether to read.
			String result = "";
		if ((f != null) && (f.exists()))
		{
			try

			{
				if (Trace.isAnyoneTracing())
					Trace.traceDebug(KitCashCassette.TRACEID, "Found wakeup file as " + f.toString());

				// A read failure throws away everything read so far, which leads to the built-in
				// page below.
				BufferedReader bIn = new BufferedReader(new FileReader(f));
				try
				{
					// the parameters token is replaced, lines starting with "--" are skipped
					String line = "";
					// Lines starting with "--" are dropped, the token line becomes getWakeupParms
					// output, and each other line is kept with a line separator added.
					while ((line = bIn.readLine()) != null)
					{
						if (line.trim().equals(WAKEUP_APPLET_PARAMS_TOKEN))
							result += getWakeupParms();
						else if (!line.startsWith("--"))
							result += line + KitCashCassette.lineSeparator;
					}
				}
				finally
				{
					bIn.close();
				}
			}
			catch (IOException e) { result = ""; }
		}
		else
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug(KitCashCassette.TRACEID, "Could not find wakeup file");
		}

		// The built-in page is used when the file is missing, unreadable or yields only dropped
		// lines. It begins with a Content-Type header and a blank line, then an applet tag
		// carrying the same parameters.
		if (result.equals(""))
		{
			// if the wakeup file gave nothing, then just return a simple message
			result += "Content-Type: text/html" + KitCashCassette.lineSeparator + KitCashCassette.lineSeparator;
			result += "<html><body>" + KitCashCassette.lineSeparator;
			result += "<applet code=com.ibm.etill.kitcashcassette.test.wallet.WalletApplet.class";
			result += " codebase=/webapp/PaymentManager/merchant archive=KitCashWallet.jar width=340 height=210>" + KitCashCassette.lineSeparator;
			result += getWakeupParms();
			result += "</applet>" + KitCashCassette.lineSeparator;
			result += "</body></html>" + KitCashCassette.lineSeparator;
		}

		if (Trace.isAnyoneTracing())
			Trace.traceDebug(KitCashCassette.TRACEID, "Wakeup message is " + result);
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getWakeupMsg");
		return result;
	}
	
	
	/**
	 * Gets applet parameters to send to card's WalletApplet.
	 */
	private String getWakeupParms()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.getWakeupParms");

		String merchantHost;
		try
		{
			// The local host's IP address is sent as the host the applet contacts; if it cannot be
			// resolved, the literal "unknown" is sent.
			merchantHost = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			merchantHost = "unknown";
		}
		// Each parameter becomes one param line with its value in single quotes, in this order:
		// host, protocol port, merchant, order number, amount, then success, failure, cancel and
		// service URLs.
		String result = "";
		result += "<param name=merchanthost value='" + merchantHost +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=merchantport value='" + KitCashProfile.getProtocolPort() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=merchant value='" + order.getMerchantNumber() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=ordernumber value='" + order.getOrderNumber() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=amount value='" + order.getAmount().getAmount() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=successurl value='" + order.getsuccessURL() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=failureurl value='" + order.getfailureURL() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=cancelurl value='" + order.getcancelURL() +
				  "'>" + KitCashCassette.lineSeparator;
		result += "<param name=serviceurl value='" + order.getserviceURL() +
				  "'>" + KitCashCassette.lineSeparator;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.getWakeupParms");
		return result;
	}

	/**
	 * Queues this purchase, the order's unique payment set to state 3 and the order set to state
	 * 6, then commits them together; state 6 is the one closeOrder requires before pruning.
	 */
	public Integer markPaymentAsComplete()	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentAsComplete");

		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		Payment payment = order.getUniquePayment();
		((Transaction)payment).setCurrentState(3);
		Supervisor.getThreadCommitPoint().addToUpdateList(payment);
		order.setCurrentState(6);
		Supervisor.getThreadCommitPoint().addToUpdateList(order);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();
	        if (Trace.isAnyoneTracing())
	                Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentAsComplete");        
		return null;

	}
	
	/**
	 * Sets the order to state 1 and payment "1" to state 1, commits both, and returns 1202 rather
	 * than null.
	 */
	public Integer markPaymentAsReceived() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentAsReceived");

		order.setCurrentState(1);
		Supervisor.getThreadCommitPoint().addToUpdateList(order);
		Payment payment = order.getPayment("1");
		((Transaction)payment).setCurrentState(1);
		Supervisor.getThreadCommitPoint().addToUpdateList(payment);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();
	        if (Trace.isAnyoneTracing())
	                Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentAsReceived");        

		return new Integer(1202);        
	}
       
	public Integer markPaymentForDeposit() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentForDeposit");
	        

	        System.out.println(KitCashCassette.lineSeparator + "KitCash cassette processing DEPOSIT command (auto deposit)");
	        
	        order.setCurrentState(1);
	        Supervisor.getThreadCommitPoint().addToUpdateList(order);
	        Payment payment = order.getUniquePayment();
        	// The deposit amount is the full order amount; the payment, set to state 2, is added
        	// to the account's batch, and getAccount aborts the deposit when no account is found.
        	payment.setDepositAmount(order.getAmount().getAmount());
        	((Transaction)payment).setCurrentState(2);
        	getAccount().getBatch().addPayment(payment);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();
	        if (Trace.isAnyoneTracing())
	                Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.markPaymentForDeposit");        
		return null;
	}


	/**
	 * Only an order in state 6 is pruned and committed, answered with codes 0 and 0; any other
	 * state keeps the order and answers 11 and 0. apiResp is used, so this works only after an API
	 * event.
	 */
	public Integer closeOrder() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.closeOrder");

		if (order.getCurrentState() == 6)
		{
			Supervisor.pruneOrder(order, Supervisor.getThreadCommitPoint());
			Supervisor.getThreadCommitPoint().commit();
            apiResp.setReturnCodes((short) 0, (short) 0);
            apiResp.setReturnMessage("Order deleted successfully.".getBytes());
		}
		else
		{
			apiResp.setReturnCodes((short) 11, (short) 0);
			apiResp.setReturnMessage("Can not delete an order in this state.".getBytes());
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.closeOrder");
		return null;
	}


	/**
	 * Returns 0 for every action value without acting on it.
	 */
	public Integer performAction(int action)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.performAction");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.performAction");

		return new Integer(0);
	}
	
	
	public void processEvent(APIRequest apiReq, APIResponse apiResp)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(API)");

		// The wallet fields are cleared so wallet-only actions cannot reuse an older message; the
		// API request's token becomes the first event.
		this.apiReq = apiReq;
		this.apiResp = apiResp;
		this.kcPaymentReq = null;
		this.protocolResp = null;
		processEvent(new Integer(((CassetteRequest)apiReq).getToken()));

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(API)");
	}


	public void processEvent(KitCashPaymentRequest req, ProtocolResponse resp)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(walletReq)");

		this.apiReq = null;
		this.apiResp = null;
		this.kcPaymentReq = req;
		this.protocolResp = resp;
		// The wallet request is cast to CassetteRequest to read its token, which becomes the first
		// event.
		processEvent(new Integer(((CassetteRequest)req).getToken()));

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(walletReq)");
	}


	/**
	 * Called to process a message (API or protocol).
	 */
	public void processEvent(Integer event)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(request)");
		if (Trace.isAnyoneTracing())
		{
			// stateStrings is indexed by the raw state number, so this trace line needs the state
			// to be within that array.
			Trace.traceDebug(KitCashCassette.TRACEID, KitCashCassette.lineSeparator + "KitCashPurchase: processEvent() starting in state " +
									  KitCashFSMConstants.stateStrings[((FSM)fsm).getState()] +
									  KitCashCassette.lineSeparator);
		}

		// Each state machine call returns the next event to feed back in, so one request can run
		// several transitions; the loop ends on null.
		while (event != null)
		{
			event = ((FSM)fsm).processEvent(event);
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: processEvent() ending in state " +
									  KitCashFSMConstants.stateStrings[((FSM)fsm).getState()] +
									  KitCashCassette.lineSeparator);
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.processEvent(request)");
	}


	public Integer reportError()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.reportError");

		// Sets the order to state 3, commits it, then logs error 0177 without an exception.
		order.setCurrentState(3);
		Supervisor.getThreadCommitPoint().addToUpdateList(order);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();

		ErrorLog.logError(KitCashCassette.TRACEID, "0177", null);    
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.reportError");

		return null;
	}

	
	/**
	 * Nothing is reset here; only tracing runs.
	 */
	public void resetTransaction()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.resetTransaction");

	 	if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.resetTransaction");
	}


	/**
	 * Doubles single quotes so a value can be placed inside an SQL string literal.
	 */
	private static String escapeQuotes(String value)
	{
		// For example ab'c becomes ab''c; null is passed through as null.
		return value == null ? null : value.replace("'", "''");
	}


	public void resurrectPurchase()
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.resurrectPurchase");

		// The merchant and order numbers are escaped and embedded as quoted literals because
		// beginQuery takes the finished query text.
		String queryTransaction = "SELECT * FROM "
					  + ETillArchive.geteTillDatabaseOwner()
					  + ".KITCASHPURCHASE"
					  + " WHERE MERCHANTNUMBER = '" + escapeQuotes(order.getMerchantNumber()) + "'"
					  + "   AND ORDERNUMBER  = '" + escapeQuotes(order.getOrderNumber()) + "'";

		// The query runs while holding the archive lock; endQuery runs in finally even when
		// reading fails, and a failure there is only logged.
		synchronized (ETillArchive.getArchiveLock())
		{
			ETillArchive archive = new ETillArchive();
			try
			{
				ResultSet rs = archive.beginQuery(queryTransaction);
				if (rs.next())
				{
					this.cardNumber = rs.getString("CARDNUMBER");
					// The stored account number is trimmed. The state machine is then rebuilt in
					// the stored state, and the card transaction is recreated from the stored card
					// state and the order amount using the account's driver.
					this.accountNumber = rs.getString("ACCOUNTNUMBER").trim();
					int currentState;
					fsm = new KitCashFSM(this, currentState = rs.getInt("CURRENTSTATE"));
					int currentTransactionState = rs.getInt("CARDSTATE");
					
					KitCashDriver driver = getAccount().getDriver(); 
					currentTransaction = new KitCashTransaction(driver, (byte)currentTransactionState, order.getAmount().getAmount());
				}
				else
				{
					if (Trace.isAnyoneTracing())
						Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: retrievePurchase(): record not found for order " +
												  order.getOrderNumber() + "and merchant " + order.getMerchantNumber());
				}
			}
			catch (SQLException e)
			{
				ErrorLog.logError(KitCashCassette.TRACEID, "0105", e, order.getOrderNumber(), order.getMerchantNumber());
				throw new ETillAbortOperation();
			}
			finally
			{
				try
				{
					archive.endQuery();
				}
				catch (SQLException e)
				{
					ErrorLog.logError(KitCashCassette.TRACEID, "0469", e);
				}
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.resurrectPurchase");
	}
	

	/**
	 * Sends an HTML message to a store server.
	 */
	public Integer sendInitiationMsg()
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.sendInitiationMsg");
		if (Trace.isAnyoneTracing())
			Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: sendInitiationMsg()");

		System.out.println(KitCashCassette.lineSeparator + "KitCash cassette received RECEIVEPAYMENT command");

		// The wakeup page is set as the return message with codes 0 and 1 before the flag check,
		// so it is already in the response when the check aborts.
		String wakeupMsg = getWakeupMsg();
		apiResp.setReturnCodes((short) 0, (short) 1);
		apiResp.setReturnMessage(wakeupMsg.getBytes());
	        
	        
	        System.out.println(KitCashCassette.lineSeparator + "KitCash cassette processing APPROVE command (auto approve)");

	        // Proceeds only when the approve flag is 1 and the deposit flag is set; otherwise it
	        // aborts with 32 and 125 if the approve flag is not 1, else 32 and 128. For example,
	        // approve flag 1 with deposit flag false gives 128.
	        if (1 == order.getApproveFlag() && order.getDepositFlag())
	        {                  
	        	ParameterTable additionalParameters = new ParameterTable();
			additionalParameters.put("$ACCOUNTNUMBER", order.getAccountNumber());
			// Payment "1" is created for the full order amount with the order's account number,
			// and the order (state 0) and payment (state 1) are queued for creation. Clearing
			// purchaseAlreadyCreated lets a later createRecord insert this purchase's row.
			Payment payment = Supervisor.createPayment(order, "1", order.getAmount(), additionalParameters);
			order.setCurrentState(0);
	        	Supervisor.getThreadCommitPoint().addToCreateList(order);
	        	((Transaction)payment).setCurrentState(1);
			Supervisor.getThreadCommitPoint().addToCreateList(payment);    
	        	purchaseAlreadyCreated = false;
	        	Supervisor.getThreadCommitPoint().commit();
	        	if (Trace.isAnyoneTracing())
        			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.sendInitiationMsg");
        		return null;
		}
		else
		{
			ErrorLog.logError(KitCashCassette.TRACEID, "0106", null, order.getOrderNumber());
			throw new ETillAbortOperation((short) 32,
					    (1 != order.getApproveFlag()) ? (short) 125 : (short) 128);
		}

	}


	/**
	 * Called to start the payment (when the first wallet message is received).
	 */
	public Integer startPayment()
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.startPayment");
		if (Trace.isAnyoneTracing())
			Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: startPayment()");

		KitCashConnection conn = (KitCashConnection)((CassetteResponse)protocolResp).getConnection();
		KitCashMessage merchantMsg = kcPaymentReq.getMessage(),
					   consumerMsg = null;

		System.out.println(KitCashCassette.lineSeparator + "KitCash protocol messages:-");
		System.out.println("-------------------------");

		try
		{
			// A new card transaction is started from the account's driver and given the order
			// amount before the first wallet message is processed.
			currentTransaction = (getAccount().getDriver()).init();
			currentTransaction.receive(order.getAmount().getAmount());
			// Only a message with command 65 supplies the card number; its ID is kept so
			// updateRecord stores it.
			if (merchantMsg.command == 65)
				cardNumber = merchantMsg.getID();

			System.out.println(merchantMsg + " --------------------> merchant");

			consumerMsg = currentTransaction.processMsg(merchantMsg);
			conn.write(consumerMsg);

			System.out.println("consumer <-------------------- " + consumerMsg);
		}
		catch (KitCashException e)
		{
			// Handled as in continuePayment: an error response is sent if possible, 3 is returned
			// and nothing is committed.
			ErrorLog.logError(KitCashCassette.TRACEID, "0143", e);

			try
			{
				conn.writeErrorResponse(e);
			}
			catch (IOException ioe) { }

			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.startPayment");
			return new Integer(3);
		}
		catch (IOException e)
		{
			ErrorLog.logError(KitCashCassette.TRACEID, "0144", e);
			throw new ETillAbortOperation();
		}

		// On success the order goes to state 4 and payment "1" to state 6, and both are committed
		// together.
		order.setCurrentState(4);
		Supervisor.getThreadCommitPoint().addToUpdateList(order);
		Payment payment = order.getPayment("1");
		((Transaction)payment).setCurrentState(6);
		Supervisor.getThreadCommitPoint().addToUpdateList(payment);
		purchaseAlreadyUpdated = false;
		Supervisor.getThreadCommitPoint().commit();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.startPayment");
		return null;
	}


	public String toString()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.toString");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.toString");
		// A new purchase with no card transaction prints as KitCashPurchase[m1, o1, 0, 48] for
		// merchant m1 and order o1; the record methods put this in their trace output.
		return "KitCashPurchase[" +
				order.getMerchantNumber() + ", " +
				order.getOrderNumber() + ", " +
				((FSM) fsm).getState() + ", " +
				(currentTransaction == null ? 48 : (int) currentTransaction.getState()) + "]";
	}


	public void updateRecord(Connection conn)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchase.updateRecord");

		// Skips the write when no action has cleared the flag since the last successful update.
		if (purchaseAlreadyUpdated)
			return;

		try
		{
			String updateStatement = "UPDATE "
									 + ETillArchive.geteTillDatabaseOwner()
									 + ".KITCASHPURCHASE SET "
									 + "  CARDNUMBER   = ?,"
									 + "  CURRENTSTATE = ?,"
									 + "  CARDSTATE    = ? "
									 + "WHERE MERCHANTNUMBER = ? "		// Primary Key
									 + "  AND ORDERNUMBER  = ?";

			PreparedStatement preparedStatement = conn.prepareStatement(updateStatement);
			preparedStatement.clearParameters();
			int i = 1;
			// The five placeholders are card number, state machine state, card state (48 without a
			// transaction), then merchant and order number as the key.
			ETillArchive.addString(cardNumber, preparedStatement, i++);				// Update
			ETillArchive.addInteger(new Integer(((FSM) fsm).getState()), preparedStatement, i++);	// Update
			ETillArchive.addInteger(new Integer(currentTransaction == null ? 48 : (int) currentTransaction.getState()), preparedStatement, i++);	// Update
			ETillArchive.addString(order.getMerchantNumber(), preparedStatement, i++);	// Primary Key
			ETillArchive.addString(order.getOrderNumber(), preparedStatement, i++);		// Primary Key
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug(KitCashCassette.TRACEID, "KitCashPurchase: updateRecord():" +
						KitCashCassette.lineSeparator + updateStatement + 
						KitCashCassette.lineSeparator + toString());
			}
			preparedStatement.executeUpdate();
			preparedStatement.close();
			purchaseAlreadyUpdated = true;
		}
		catch (SQLException e)
		{
			ErrorLog.logError(KitCashCassette.TRACEID, "0103", e, order.getOrderNumber(), order.getMerchantNumber());
			throw new ETillAbortOperation();
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchase.updateRecord");
	}
}
