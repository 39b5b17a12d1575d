package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CassetteRequest;
import com.ibm.etill.framework.cassette.CassetteResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.ProtocolRequest;
import com.ibm.etill.framework.cassette.ProtocolResponse;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.io.ServerSocketComPoint;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.IntegerValidationItem;
import com.ibm.etill.framework.payapi.NumericTokenValidationItem;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.payapi.StringValidationItem;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.kitcashcassette.test.card.KitCashConstants;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The KitCash payment protocol cassette.
 */
public class KitCashCassette extends Cassette implements KitCashConstants, PaymentAPIConstants {

    /**
     * Platform line separator, read once when the class loads.
     */
    protected static String lineSeparator = System.getProperty("line.separator");
	/**
	 * Static, so it is shared by every KitCashCassette instance; the last setMessageID call from
	 * any instance wins.
	 */
	private static String messageID;

	// Local reference to the KitCash socket comPoint. The payment client
	// connects to this socket to initiate payments.
    KitCashComPoint comPoint;
    
    /**
     * Also used as the trace id below, so every trace line from this class is tagged with this
     * payment type name.
     */
    static String PaymentType = "KitCash";

    /**
     * Copied once when the class loads; assigning PaymentType later does not change TRACEID.
     */
    static String TRACEID = PaymentType;
    
    /** 
     * Table of valid parameters for administration requests.
     */
    private Hashtable typeMapping = new Hashtable();
    
    /**
     * This method creates the ETillComPoint objects to be used by the cassette.
     *
     * @return This method returns a vector of ETillComPoint objects.
     */
    public Vector createComPoints() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.createComPoints");
        }
        Vector returnVector = new Vector();
        // The port is whatever KitCashProfile holds when this runs, so the config records must
        // already be loaded for the configured port to be used.
        int port = KitCashProfile.getProtocolPort();
        
        try {
			// The field is assigned before open(), so if open() fails it still refers to the
			// unopened comPoint, and no vector is returned.
			comPoint = new KitCashComPoint(port);
			((ServerSocketComPoint) comPoint).open();
			returnVector.addElement(comPoint);
		}
        catch (IOException exception) {
        	// An open failure is logged as 0043 before the abort; the abort itself carries no
        	// return codes.
        	ErrorLog.logError(TRACEID, "0043", exception);
			throw new ETillAbortOperation(); 
        }
        
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.createComPoints");
        }
        return returnVector;
    }
    
    /**
     * Create KitCashPaymentRequest from connection.
     *
     * @param connection the connection which has data waiting
     */
    public ProtocolRequest createProtocolRequest(ETillConnection connection) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.createProtocolRequest");
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.createProtocolRequest");
        }
        return new KitCashPaymentRequest(connection);
    }

    /**
     * This method closes down any remaining ComPoints associated with this 
     *  Cassette.
     */
    public void destroyComPoints() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.destroyComPoints");
        }
        // Requires createComPoints to have set comPoint; if it never ran, the cast works on null
        // and close() throws NullPointerException.
        try {
			((ServerSocketComPoint) comPoint).close();
		}
		catch (IOException exception) {
			// A close failure is not logged, unlike an open failure, and the exit trace is
			// skipped.
			throw new ETillAbortOperation(); 
		}
		if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.destroyComPoints");
        }
    }

    /**
     * Returns a hashtable of key-value pairs that the Supervisor will use to
     *  validate the Administration Requests it receives.
     *
     * @return java.util.Hashtable
     */
    public Hashtable getParameterValidationTable() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.getParameterValidationTable");
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.getParameterValidationTable");
        }
        return typeMapping;
    }

    /**
     * Do any initialization required before payments are handled.
     */
    public void initializeCassette() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.initializeCassette");
        }
        
        initializeKeywordMapping();
        
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.initializeCassette");
        }
    }
    
    private void initializeKeywordMapping() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.initializeKeywordMapping");
        }
        
        // The second arguments 11000, 11001 and 11002 tie each parameter to a code.
        // validateAdminRequest returns 11002 and 11001 when bank host or bank port is missing, so
        // keep the two places in step. Both ports are limited to 1..65535.
        typeMapping.put("$PROTOCOLPORT",
            new IntegerValidationItem("$PROTOCOLPORT", (short) 11000, false, new Integer(1), new Integer(65535)));
        typeMapping.put("$ACCOUNTNUMBER", new NumericTokenValidationItem("$ACCOUNTNUMBER", (short) 115));
        typeMapping.put("$BANKHOSTNAME", 
             new StringValidationItem("$BANKHOSTNAME", (short) 11002, false, 6, 100, "8859_1"));
        typeMapping.put("$BANKPORT", 
            new IntegerValidationItem("$BANKPORT", (short) 11001, false, new Integer(1), new Integer(65535)));
            
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.initializeKeywordMapping");
        }
    }
    
    /**
     * Create new KitCashBatch object from this Cassette for given Batch.
     *
     * @param batch the Batch to create the Batch object for
     * @returns new KitCashBatch object
     */
    public CassetteBatch newCassetteBatch(Batch batch, ParameterTable parameterTable) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.newCassetteBatch");
        }
        KitCashBatch kitCashBatch;
        // parameterTable is not passed on; a batch depends only on this cassette and the framework
        // Batch.
        kitCashBatch = new KitCashBatch(this, batch);
 
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.newCassetteBatch");
        }
        return (CassetteBatch) kitCashBatch;
    }

    /**
     * Credits are not supported by this cassette.
     *
     * @param credit the Credit to create the CassetteCredit object for
     * @returns always null
     */
    public CassetteTransaction newCassetteCredit(Credit credit, ParameterTable parameterTable) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, 
                new StringBuffer("KitCashCassette.newCassetteCredit(").append(credit).append(")").toString());
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.newCassetteCredit");
        }
        // Returning null tells the caller there is no cassette credit; the resurrect path behaves
        // the same.
        return null;
    }

    /**
     * Create new KitCashPurchase object from current Cassette for given Order.
     *
     * @param order the Order to create the CassetteOrder object for
     * @returns new CassetteOrder object
     */
    public CassetteOrder newCassetteOrder(Order order, ParameterTable parameterTable) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID,
                new StringBuffer("KitCashCassette.newCassetteOrder(").append(order).append(")").toString());
        }

        // New orders receive the request's parameterTable. Resurrected orders use the two-argument
        // constructor and then resurrectPurchase instead.
        KitCashPurchase kitCashOrder = new KitCashPurchase(this, order, parameterTable);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.newCassetteOrder");
        }
        return (CassetteOrder) kitCashOrder;
    }

    /**
     * Returns the KitCashPurchase of the order the given payment belongs to.
     *
     * @param payment the payment Transaction to get the CassetteTransaction for
     * @returns the KitCashPurchase of the payment's order
     */
    public CassetteTransaction newCassettePayment(Payment payment, ParameterTable parameterTable) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID,
                new StringBuffer("KitCashCassette.newCassettePayment(").append(payment).append(")").toString());
        }
        // No separate payment object is made. The payment shares the KitCashPurchase of its order,
        // so the order's cassette object must already exist.
        Order order = ((Transaction) payment).getOrder();
        KitCashPurchase kitCashTransaction = (KitCashPurchase) order.getCassetteOrder();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.newCassettePayment");
        }
        return (CassetteTransaction) kitCashTransaction;
    }

	/**
	 * Process an AdminRequest object.
	 *
	 * @param request 		The admin request to process.
	 * @param parameterTable 	Table of key value pairs from the admin request.
	 * @param response 		The admin response to complete.
	 */
	private void processAdminRequest(AdminRequest request, ParameterTable parameterTable, APIResponse response)
	throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(TRACEID, "KitCashCassette.processAdminRequest");
		}
		KitCashAccount kitCashAccount;

		// anObj is used as a sentinel default. get returns this exact object only when the key is
		// absent, so the identity comparison tests for absence.
		Object anObj = new Object();

		// The tokens listed first are refused with 55/0, the same codes service uses for an
		// unknown request class.
		switch (((CassetteRequest) request).getToken()) {
	    	case 1219 :
			case 1262 :
			case 1263 :
			case 1264 :
			case 1265 :
			case 1266 :
			case 1267 :
				throw new ETillAbortOperation(
					(short) 55,
					(short) 0);
			case 1252 : {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "MODIFY_CASSETTE_TOKEN");
				}
				anObj = new Object();
				// Without $PROTOCOLPORT the modify succeeds and the profile is left untouched;
				// only a request carrying the port changes it.
				if (parameterTable.get("$PROTOCOLPORT", anObj) == anObj) {
					response.setReturnCodes((short) 0, (short) 0);
				}
				else {
					KitCashProfile kitCashProfile = KitCashProfile.obtainObject();
					kitCashProfile.modifyObject(request, parameterTable, response);
				}
				break;
			}
			// These tokens are acknowledged as successful but change nothing.
			case 1256:
			case 1257:
			case 1258:
			case 1272:
			case 1273:
			case 1274:
			case 1275:
			case 1276:
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "Ignored token");
				}
				response.setReturnCodes((short) 0, (short) 0);
				break;
			case 1259 : {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "CREATE_ACCOUNT_TOKEN");
				} 
				String merchantNumber = (String) request.getValue("MERCHANTNUMBER");
				String accountNumber = (String) request.getValue("ACCOUNTNUMBER");
				// A duplicate merchant and account pair is refused with ETillCassetteException
				// rather than an abort with return codes.
				kitCashAccount = KitCashAccount.getAccount(merchantNumber, accountNumber);

				if (kitCashAccount != null) {
					throw new ETillCassetteException("Fatal error - KitCash Cassette Account object already exists.");
				}
				KitCashAccount.createObject(request, parameterTable, response);
				break;
			}
			case 1260 : {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "MODIFY_ACCOUNT_TOKEN");
				}
				String merchantNumber = (String) request.getValue("MERCHANTNUMBER");
				String accountNumber = (String) request.getValue("ACCOUNTNUMBER");
				// Modify and delete both require the account to exist already. A missing account
				// is refused the same way a duplicate is refused on create.
				kitCashAccount = KitCashAccount.getAccount(merchantNumber, accountNumber);

				if (kitCashAccount == null) {
					throw new ETillCassetteException("Fatal error - KitCash Cassette Account object does not exist.");
				}
				kitCashAccount.modifyObject(request, parameterTable, response);
				break;
			}
			case 1261 : {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "DELETE_ACCOUNT_TOKEN");
				}
				String merchantNumber = (String) request.getValue("MERCHANTNUMBER");
				String accountNumber = (String) request.getValue("ACCOUNTNUMBER");
				kitCashAccount = KitCashAccount.getAccount(merchantNumber, accountNumber);

				if (kitCashAccount == null) {
					throw new ETillCassetteException("Fatal error - KitCash Cassette Account object does not exist.");
				}
				kitCashAccount.deleteObject(request, parameterTable, response);
				break;
			}
			// The order matters. Accounts are loaded from the database first, then invalid
			// purchases are cleaned up, and recovery runs only on what is left. A load failure is
			// replaced by a bare ETillCassetteException, so its original return codes are lost.
			case 1271 :
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(TRACEID, "START_CASSETTE_TOKEN");
				}
				// Retrieve any accounts from the db
				try {
					KitCashAccount.retrieveAccounts(this);
				} catch (ETillAbortOperation returnedException) {
					throw new ETillCassetteException();
				}

				// Cleanup any invalid purchases
				new KitCashCleanUp(60).doYourWork();

				// Attempt recovery of any invalid purchases
				KitCashAccount.recoverInvalidPurchases();

				//send response
				response.setReturnCodes((short) 0, (short) 0);
				break;
			default :
				// Exceptions leave the method before the exit trace below, so that trace appears
				// only on success.
				throw new ETillCassetteException("Unknown Administration Command");
		}
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(TRACEID, "KitCashProfile.processAdminRequest");
		}
}

    /**
     * This method retrieves the KitCash config records from the database.
     */
     public void readCassetteConfig() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.readCassetteConfig");
        }
        KitCashProfile.retrieveConfigRecords();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.readCassetteConfig");
        }
    }

    /**
     * Resurrects a previously committed Batch.
     */
    public CassetteBatch resurrectCassetteBatch(Batch batch) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.resurrectCassetteBatch");
        }
        KitCashBatch kitCashBatch = new KitCashBatch(this, batch);
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.resurrectCassetteBatch");
        }
        return (CassetteBatch) kitCashBatch;
    }

    /**
     * Credits are not supported; always returns null.
     */
    public CassetteTransaction resurrectCassetteCredit(Credit credit) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, 
                new StringBuffer("KitCashCassette.resurrectCassetteCredit(").append(credit).append(")").toString());
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.resurrectCassetteCredit");
        }
        return null;
    }

    /**
     * Resurrects a previously committed CassetteOrder
     *
     * @param order	Order from database used to create Cassette counterpart.
     * @return 		<b>CassetteOrder</b> object
     */
    public CassetteOrder resurrectCassetteOrder(Order order) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, 
                new StringBuffer("KitCashCassette.resurrectCassetteOrder(").append(order).append(")").toString());
        }
        KitCashPurchase kitCashOrder = new KitCashPurchase(this, order);
        kitCashOrder.resurrectPurchase();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.resurrectCassetteOrder");
        }
        return (CassetteOrder) kitCashOrder;
    }

    /**
     * Returns the KitCashPurchase of the order a resurrected payment belongs to.
     */
    public CassetteTransaction resurrectCassettePayment(Payment transaction) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID,
                new StringBuffer("KitCashCassette.resurrectCassettePayment(").append(transaction).append(")").toString());
        }
        Order order = ((Transaction) transaction).getOrder();
        KitCashPurchase kitCashTransaction = (KitCashPurchase) order.getCassetteOrder();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.resurrectCassettePayment");
        }
        return (CassetteTransaction) kitCashTransaction;
    }

    /**
     * Services an incoming request (AdminRequest, APIRequest, ProtocolRequest).
     *
     * @param request Supervisor request to process
     * @param response Supervisor response object to post global status
     */
    public void service(CassetteRequest request, 
    					CassetteResponse response) throws ETillAbortOperation
	{
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.service");
        }

		try {
       	    if (Trace.isAnyoneTracing()) {
       	        Trace.traceDebug(TRACEID, 
       	            new StringBuffer("service(").append(request).append(", ").append(response).append(")...").toString());
       	    }

			Object returnO = null;
			ParameterTable table;

			// Verify that we have a valid protocol data token.  Use the one in the APIRequest if valid, create
			// new one if invalid.
			if (request instanceof APIRequest) {
				APIRequest tempRequest = (APIRequest) request;
				if (tempRequest.getProtocolData() != null)
					table = tempRequest.getProtocolData();
				else
					table = new ParameterTable();
			} else {
				table = new ParameterTable();
			}

       	    // The checks run in order and the first match wins, so a request class that extends
       	    // more than one of these types is handled by the earliest branch.
       	    if (request instanceof OrderRequest) {
       	        // Pass the order back to the transaction object for the specific order
       	        OrderRequest orderRequest = (OrderRequest) request;
       	        KitCashPurchase orderTransaction = (KitCashPurchase) orderRequest.getOrder().getCassetteOrder();
       	        orderTransaction.processEvent(orderRequest, (APIResponse) response);
       	    }

       		else if ( request instanceof KitCashPaymentRequest) {
       			// We have a request from the payment client
       			KitCashPaymentRequest kitCashRequest = (KitCashPaymentRequest) request;

				// Get the transaction from the supervisor
				Order order = Supervisor.retrieveOrder(kitCashRequest.getMerchantNumber(),
															   kitCashRequest.getOrderNumber());
				// A missing order and a missing purchase both return 15/204 to the client. Only
				// the log ids 0138 and 0101 tell them apart.
				if (order == null) {
					ErrorLog.logError(TRACEID, "0138", null);
					throw new ETillAbortOperation((short) 15, (short) 204);
				}

       	        KitCashPurchase purchase = (KitCashPurchase) order.getCassetteOrder();
   	            if (purchase == null) {
   	        		ErrorLog.logError(TRACEID, "0101", null, kitCashRequest.getMerchantNumber(), kitCashRequest.getOrderNumber());
   	        		throw new ETillAbortOperation((short) 15, (short) 204);
   	            }
				else {
	            	if (Trace.isAnyoneTracing()) {
	            		Trace.traceDebug(TRACEID, "------> " + "Found KitCashPurchase object");
	            	}
					purchase.processEvent(kitCashRequest, (ProtocolResponse) response);
				}
       		}

       	    else if ( request instanceof BatchCloseRequest) {
       	        // We have a request from the Client
       	        BatchCloseRequest closeRequest = (BatchCloseRequest) request;
       	        Batch batch = closeRequest.getBatch();

				// Assumes an account exists for the batch's merchant and account number; a null
				// result fails inside the synchronized block.
				KitCashAccount account = KitCashAccount.getAccount(batch.getMerchantNumber(), batch.getAccountNumber());

				// Locking on the cassette lets only one batch close run at a time across all
				// accounts.
				synchronized(this) {
					account.close((APIResponse) response);
				}
       	    }

       	    else if ( request instanceof DeleteBatchRequest) {
       	        // We have a request from the Client
       	        DeleteBatchRequest deleteRequest = (DeleteBatchRequest) request;
       	        Batch batch = deleteRequest.getBatch();
       	        // Unlike close, delete is not synchronized on the cassette.
       	        KitCashBatch kitCashBatch = (KitCashBatch) batch.getCassetteBatch();
       			kitCashBatch.delete((APIResponse) response);
       	    }

   	        else if (request instanceof AdminRequest) {
   	            AdminRequest adminRequest = (AdminRequest) request;
    	        // In validation mode the request is only checked; processAdminRequest runs only
    	        // when validation mode is off.
    	        if (adminRequest.validationMode()) {
					validateAdminRequest(adminRequest, table, (APIResponse) response);
				} else {
					processAdminRequest(adminRequest, table, (APIResponse) response);
				}
       	    }

       	    else {
	    	    // Any other request class is logged as 0100 with its class name and refused with
	    	    // 55/0.
	    	    ErrorLog.logError(TRACEID, "0100", null, request.getClass().getName());
	    	    throw new ETillAbortOperation(
	    		    (short) 55,
	    		    (short) 0);
       	    }
		} catch (ETillRuntimeException e) {
			ErrorLog.logError(TRACEID, "0190", e, request.getClass().getName());
			throw e;
		}
       	if (Trace.isAnyoneTracing()) {
       	    Trace.traceFunctionExit(TRACEID, "KitCashCassette.service");
       	}
    }

	/**
	 * Sets the message id.
	 *
	 * @param messageID the unique message identifier
	 */
	public void setMessageID(String messageID) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, 
                new StringBuffer("KitCashCassette.setMessageID(").append(messageID).append(")").toString());
        }
        // Writes the static field, so the value is visible to every instance.
        KitCashCassette.messageID = messageID;
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.setMessageID");
        }
	}

    /**
     * Lets the Cassette do any necessary cleanup when the server is stopped.
     *
     * This class does not need to do anything here.
     */
    public void shutdown() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(TRACEID, "KitCashCassette.shutdown");
        }
        // nothing to do here.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(TRACEID, "KitCashCassette.shutdown");
        }
    }
    
	/**
	 * Lets the Supervisor know if this Cassette will handle AcceptPayment
	 *  transactions or not.
	 *
	 * @return returns false
	 */
	public boolean isAcceptPaymentSupported() {
	    // False keeps the Supervisor from routing AcceptPayment transactions to this cassette.
	    return false;
	}

	/**
	 * Lets the Supervisor know if this Cassette will handle ReceivePayment
	 *  transactions or not.
	 *
	 * @return returns true
	 */
	public boolean isReceivePaymentSupported() {
	    // ReceivePayment transactions are handled, through the KitCashPurchase of each order.
	    return true;
	}

	/**
	 * Called when the cassette is started.
	 */
	public void start() {
	    if (Trace.isAnyoneTracing()) {
	        Trace.traceFunctionEntry(TRACEID, "KitCashCassette.start");
	    }
	    // Printed to standard output every time, whether or not tracing is on.
	    System.out.println("KitCash cassette started successfully.");
	    
	    if (Trace.isAnyoneTracing()) {
	        Trace.traceFunctionExit(TRACEID, "KitCashCassette.start");
	    }
	}
	
	private void validateAdminRequest(AdminRequest request, ParameterTable parameterTable, APIResponse response)
	throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(TRACEID, "KitCashCassette.validateAdminRequest");
		}
		Object anObj = new Object();

		// Only create-account and modify-account tokens are checked; every other token passes
		// validation.
		switch (((CassetteRequest) request).getToken()) {
			case 1259 :
			case 1260 :
				// Bank host is checked before bank port, so a request missing both reports only
				// 11002.
				if (parameterTable.get("$BANKHOSTNAME", anObj) == anObj) {
					// Bank Host Name is missing, reject request
					throw new ETillAbortOperation(
							(short) 3,
							(short) 11002);
				}
				else if (parameterTable.get("$BANKPORT", anObj) == anObj) {
					// Bank Port is missing, reject request
					throw new ETillAbortOperation(
							(short) 3,
							(short) 11001);
				}
				break;
			default :
				break;
		}

		// Success is set only when no required parameter was missing.
		response.setReturnCodes((short) 0, (short) 0);
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(TRACEID, "KitCashCassette.validateAdminRequest");
		}
	}
	
	/**
	 * Verifies the config record; this cassette has nothing to check.
	 */
	public void verifyConfig() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry(TRACEID, "KitCashCassette.verifyConfig");
		}
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit(TRACEID, "KitCashCassette.verifyConfig");
		}
	}
}
