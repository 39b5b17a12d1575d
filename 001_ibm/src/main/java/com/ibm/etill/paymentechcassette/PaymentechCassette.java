/*
 * Connects a card-payment cassette to the eTill framework. It checks cassette keywords against a
 * static validator table, builds the cassette's order, payment, credit and batch objects, and
 * routes each incoming request to them. readCassetteConfig sets up the encryption key and the
 * cassette admin, payment system, account and division objects. initializeCassette then builds a
 * PaymentechLLP link from the cassette admin's host settings and hands it to the supervisor's
 * service queue and to the accounts. service sends order and batch requests to the PaymentechOrder
 * or PaymentechBatch attached to the framework object, and admin requests by token to static
 * helpers. After approve, close and cancel requests it can delete the stored card verification
 * code in a separate archive transaction, then commits the thread's work.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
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
import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.validation.BooleanValidator;
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechTCPParms;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cassette for this payment link. One instance owns the PaymentechLLP link, while the validator
 * table and the test and loopback flags are static and so are shared by every instance in the
 * process.
 */
public final class PaymentechCassette extends Cassette implements PaymentechConstants, PaymentechReturnCodes {

    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme.";
    }

    /**
     * Validators for the cassette-specific keywords, keyed by keyword name.
     */
    @SuppressWarnings("unchecked")
    private static final Hashtable validationTable = new Hashtable();
    /**
     * Set to true only by initializeCassette when the eTill.paymentechTest property is exactly
     * "1". Nothing in this class resets it to false, so once set it stays set for the life of the
     * class.
     */
    private static boolean testMode = false;
    
    /**
     * Static accessor so that other cassette classes can read the flag without holding a cassette
     * instance.
     */
    public static boolean inTestMode(){ return testMode; }
    /**
     * Set to true by initializeCassette whenever the eTill.paymentechLoopback property is present,
     * whatever its value. When true, the link is built with the no-argument PaymentechLLP
     * constructor instead of from configured hosts.
     */
    private static boolean loopback = false;
    public static boolean doingLoopback(){ return loopback; }
    
    /**
     * Communication link created in initializeCassette and shared with all accounts. It is set
     * back to null by the stop-cassette admin request (token 1252's sibling 1274), so code that
     * reaches it after a stop sees null.
     */
    private PaymentechLLP paymentechLLP = null;
    
    /**
     * Encoding name passed to every StringValidator below, so string keywords are checked as
     * ISO8859_1 text.
     */
    private static String ISO8859_1 = "ISO8859_1";
    
    static {
        
        // Each entry maps a keyword to its validator; the short argument is the code that
        // validator reports. The card number must pass a Luhn check and be 10 to 19 characters
        // long.
        validationTable.put("$PAN", new CreditCardUtil.LuhnStringValidator("$PAN", (short) 1015, false, 10, 19));          
        validationTable.put("$EXPIRY", new ExpiryValidator("$EXPIRY", (short) 1016, false));
        // The card verification code must be numeric, 3 or 4 digits, with a minimum value of 1 and
        // no upper value passed.
        validationTable.put("$CARDVERIFYCODE", new NumericStringValidator("$CARDVERIFYCODE", (short) 1065, true, 3, 4, new Long(1L), null)); 

	    // The cardholder name and the first street line allow 1 to 30 characters, and the second
	    // street line allows 1 to 28.
	    validationTable.put("$CARDHOLDERNAME", new StringValidator("$CARDHOLDERNAME", (short) 1058, 
	                       true, 
	                       1, 30, ISO8859_1));
	    validationTable.put("$AVS.STREETADDRESS", new StringValidator("$AVS.STREETADDRESS", (short) 1053,
	                       true,
	                       1, 30, ISO8859_1));
	    validationTable.put("$AVS.STREETADDRESS2", new StringValidator("$AVS.STREETADDRESS2", (short) 10001,
	                       true,
	                       1, 28, ISO8859_1));
	    // City, state/province, postal code and country code each use their own bounds. For
	    // example, the state code must be exactly 2 characters and the postal code 5 to 9.
	    validationTable.put("$AVS.CITY", new StringValidator("$AVS.CITY", (short) 1054, 
	                       false, 
	                       1, 20, ISO8859_1));
	    validationTable.put("$AVS.STATEPROVINCE", new StateCodeValidator("$AVS.STATEPROVINCE", (short) 1055,
	                       false,
	                       2, 2, ISO8859_1));
	    validationTable.put("$AVS.POSTALCODE", new StringValidator("$AVS.POSTALCODE", (short) 1056,
	                       false,
	                       5, 9, ISO8859_1));
	    validationTable.put("$AVS.COUNTRYCODE", new CountryCodeValidator("$AVS.COUNTRYCODE", (short) 1052,
                           true,
                           2,2, ISO8859_1));
                           
        // The phone number has its own validator class with no length bounds passed here, while
        // the phone type must be exactly one character.
        validationTable.put("$AVS.PHONENUMBER", new PhoneNumberValidator("$AVS.PHONENUMBER", (short) 10002,
                           true));
        validationTable.put("$AVS.PHONETYPE", new StringValidator("$AVS.PHONETYPE", (short) 10025,
                           true,
                           1, 1, ISO8859_1));
                           
	    // The transaction type is limited to the integer range 1 to 8, the settlement mode to 0 or
	    // 1, and the card-security presence to 1 to 9.
	    validationTable.put("$TRANSACTIONTYPE", new IntegerValidator("$TRANSACTIONTYPE", (short) 10003,
	                       true, 
	                       new Integer(1), new Integer(8)));

	    validationTable.put("$SETTLEMENTMODE", new IntegerValidator("$SETTLEMENTMODE", (short) 10031,
	                       true,
	                       new Integer(0), new Integer(1)));	
	    
	    validationTable.put("$CARDSECURITYPRESENCE", new IntegerValidator("$CARDSECURITYPRESENCE", (short) 10033,
	                       true,
	                       new Integer(1), new Integer(9)));	
                       
	    // Both 3-D Secure style values must be exactly 28 characters; any other length fails
	    // validation.
	    validationTable.put("$VISA_CAVV", new StringValidator("$VISA_CAVV", (short) 10034,
	                       true,
	                       28, 28, ISO8859_1));
	    validationTable.put("$VISA_XID", new StringValidator("$VISA_XID", (short) 10035,
	                       true,
	                       28, 28, ISO8859_1));
	                       
        validationTable.put("$REISSUERFR", new BooleanValidator("$REISSUERFR", (short) 10032, false));
	    
	    // The division number must be a 6-digit numeric string with a value of at least 1.
	    // processAdminRequest uses it together with MERCHANTNUMBER to find a division.
	    validationTable.put("$DIVISIONNUMBER", new NumericStringValidator("$DIVISIONNUMBER", (short) 10015,
	                       false,
	                       6,6,new Long(1), null));
	    
	    // The currency code is checked only as an integer between 0 and 999.
	    validationTable.put("$CURRENCY", new IntegerValidator("$CURRENCY", (short) 1060,
	                       false,
	                       new Integer(0), new Integer(999)));
	                       
	    validationTable.put("$BATCHCLOSETIME", new TimeOfDayValidator("$BATCHCLOSETIME", (short) 1099,
	                       true));
                       	    
	    // The presenter and submitter IDs are 6-digit numbers from 1 to 999999, and their
	    // passwords allow 1 to 8 characters. traceParameters masks both passwords.
	    validationTable.put("$PRESENTERID", new NumericStringValidator("$PRESENTERID", (short) 10011,
	                       false, 
	                       6, 6, new Long(1), new Long(999999)));
	                       
	    validationTable.put("$PRESENTERPASSWORD", new StringValidator("$PRESENTERPASSWORD", (short) 10012,
	                       false, 
	                       1, 8, ISO8859_1));
	                       
	    validationTable.put("$SUBMITTERID", new NumericStringValidator("$SUBMITTERID", (short) 10013,
	                       false,
	                       6, 6, new Long(1), new Long(999999)));

	    validationTable.put("$SUBMITTERPASSWORD", new StringValidator("$SUBMITTERPASSWORD", (short) 10014,
	                       false, 
	                       1, 8, ISO8859_1));
	
	    // The online and batch host addresses allow 0 to 254 characters, and the matching ports
	    // allow 0 to 65535. initializeCassette turns these settings into TcpipHost objects.
	    validationTable.put("$ONLINEIPADDRESS", new StringValidator("$ONLINEIPADDRESS", (short) 10026,
	                       false,
	                       0, 254, ISO8859_1));
	
	    validationTable.put("$ONLINEPORTNUMBER", new IntegerValidator("$ONLINEPORTNUMBER", (short) 10027,
	                       true, 
	                       new Integer(0), new Integer(65535)));

	    validationTable.put("$BATCHIPADDRESS", new StringValidator("$BATCHIPADDRESS", (short) 10028,
	                       true, 
	                       0, 254, ISO8859_1));
	
	    validationTable.put("$BATCHPORTNUMBER", new IntegerValidator("$BATCHPORTNUMBER", (short) 10029,
	                       true, 
	                       new Integer(0), new Integer(65535)));
	
	    // Timeouts, retry counts and attempt counts are capped at 65535. $ATTEMPTINTERVAL and
	    // $RFRDELAYTIME pass null as the upper bound, so only their minimum of 0 is given.
	    validationTable.put("$READTIMEOUT", new IntegerValidator("$READTIMEOUT", (short) 10021,
	                       true, 
	                       new Integer(0), new Integer(65535)));
	
	    validationTable.put("$MAXRETRIES", new IntegerValidator("$MAXRETRIES", (short) 10022,
	                       true, 
	                       new Integer(0), new Integer(65535)));

	    validationTable.put("$ATTEMPTINTERVAL", new IntegerValidator("$ATTEMPTINTERVAL", (short) 10005,
	                       true, 
	                       new Integer(0), null));
	
	    validationTable.put("$MAXATTEMPTS", new IntegerValidator("$MAXATTEMPTS", (short) 10006,
	                       true, 
	                       new Integer(0), new Integer(65535)));

	    validationTable.put("$RFRDELAYTIME", new IntegerValidator("$RFRDELAYTIME", (short) 10023,
	                       true, 
	                       new Integer(0), null));

	    // Unlike the other counters, $RFRATTEMPTS must be at least 1.
	    validationTable.put("$RFRATTEMPTS", new IntegerValidator("$RFRATTEMPTS", (short) 10024,
	                       true, 
	                       new Integer(1), new Integer(65535)));

    }
    
    /**
     * Allow the class to be instantiated externally.
     */
    public PaymentechCassette() { }

    
    /**
    * Cassette identifer.
    *
    * @param msgID        Message ID for this cassette.  
    */
    public void setMessageID(String msgID) {
        // Checks that the framework's message ID equals the literal this class uses for all its
        // logging and tracing.
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.setMessageID()");
        
        // Any other ID, including null, is logged as error 1001 with the received ID and aborts
        // start-up with an ETillCassetteException. A mismatch would otherwise leave every later
        // ErrorLog lookup under the wrong bundle.
        if(!"Paymentech".equals(msgID)) 
        {
            if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", 
            "PaymentechCassette Resource bundle ID from framework does not match the constant used in the cassette\n\tPRC = 15\n\tSRC = 20001");
            ErrorLog.logError("Paymentech", "1001", null, "Paymentech", msgID);
            throw new ETillCassetteException();
        }
            
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.setMessageID()");
    }
    
    
    /**
    *  Reads the cassette configuration: sets up the encryption key and loads the
    *  cassette admin, payment system, account and division objects.
    *
    * @throws ETillAbortOperation Exception in the event of an  error
    *
    */
    public void readCassetteConfig() throws ETillAbortOperation {
        // The steps run in a fixed order: key, cassette admin, payment system, accounts, then
        // division. initializeCassette later reads host settings from the cassette admin set up
        // here.
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.readCassetteConfig()");
        
        // set up the 3DES encryption key
        initializeKeyAdmin();
        
        // obtain the cassette singleton object
        PaymentechCassetteAdmin.initializeClass();
        
        // enable the singleton payment system object
        PaymentechPaymentSystem.initializeClass();
        
        // enable all of the account objects
        PaymentechAccount.resurrectAccounts();
        
        // enable the singleton division object
        PaymentechDivision.initializeClass();

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.readCassetteConfig()");
    }
    
    /**
     * Creates the 3DES key only if none exists yet, so calling it again keeps the current key. An
     * ETillAbortOperation from KeyAdmin is traced and rethrown as an ETillCassetteException with a
     * fixed message.
     */
    private void initializeKeyAdmin() {
    	try {
    		if (!KeyAdmin.doesKeyExist("Paymentech", "3DES")) {
    			KeyAdmin.generateCryptoKey("Paymentech", "3DES");
    		}
    	} catch (ETillAbortOperation e) {
            if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", "Encryption error: " + e.toString());
            throw new ETillCassetteException("Key encryption error");
    	}
    }
    
    /**
     * Verifies the configuration of all accounts.
     * 
     * @throws ETillAbortOperation for any internal configuration errors.
     * @see com.ibm.etill.framework.cassette.Cassette
     */
    public void verifyConfig() throws ETillAbortOperation {
        // Delegates all checking to PaymentechAccount.verifyAccounts; this class adds no checks of
        // its own.
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.verifyConfig()");

        PaymentechAccount.verifyAccounts();
        
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.verifyConfig()");
    }
    
    
    /**
    *  Reads the test and loopback system properties, creates the Paymentech link
    *  and hands it to the service queue and the accounts.
    *
    * @throws ETillAbortOperation in the event of an  error
    */
    public void initializeCassette() throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.initializeCassette()");
        
        // The test flag is turned on only when the property equals the exact string "1". A missing
        // property or any other value leaves the flag unchanged.
        String paymentechTest = System.getProperty("eTill.paymentechTest");
        if(paymentechTest != null && paymentechTest.equals("1")){
        	testMode = true;
        }
        
        // Only the presence of the loopback property matters, not its content.
        String paymentechLoopback = System.getProperty("eTill.paymentechLoopback");
        if(paymentechLoopback != null){
        	loopback = true;
        }
        
        // On the normal path, two host/port pairs (online and batch) plus the admin's retry count
        // and read timeout are packed into PaymentechTCPParms.
        if(!loopback){
	        PaymentechCassetteAdmin cassetteAdmin = PaymentechCassetteAdmin.obtainObject();
	        TcpipHost onlineHost = new TcpipHost(cassetteAdmin.onlineIPAddress(),	cassetteAdmin.onlinePortNumber());
	        TcpipHost batchHost  = new TcpipHost(cassetteAdmin.batchIPAddress(), 	cassetteAdmin.batchPortNumber());
			PaymentechTCPParms tcpparms = null;
	        try {
	            		tcpparms = new PaymentechTCPParms(onlineHost, batchHost,
	    			            false,  cassetteAdmin.maxRetries(),  cassetteAdmin.readTimeout());
	        } catch (UnknownHostException e) {
	           	// An unresolved host name becomes ETillAbortOperation(12, 306), so initialization
	           	// stops before any link is queued or handed to the accounts.
	           	throw new ETillAbortOperation((short) 12, (short) 306);
	        }
	        paymentechLLP = new PaymentechLLP(tcpparms);
        } else {
        	paymentechLLP = new PaymentechLLP();
        }
        // The same link object is queued with the supervisor and then passed to every account, so
        // stopping it through the admin request affects them all.
        Supervisor.addItemToServiceQueue(paymentechLLP);
        PaymentechAccount.initializeAccounts(paymentechLLP);
        
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.initializeCassette()");
    }
        
    
    /**
    *  This cassette has no communications attachment points, so an empty vector
    *  is returned.
    *
    * @return Vector An empty vector of ComAttachmentPoints.
    * @throws ETillAbortOperation in the event of an  error
    */
    public Vector createComPoints() throws ETillAbortOperation{
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.createComPoints()");

        // Always a fresh, empty Vector, since this cassette opens no communication points of its
        // own.
        Vector vector = new Vector();        

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.createComPoints()");
        return vector;
    }
    
    
    /**
    *  Logs that the cassette has started.
    */
    public void start() {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.start()");

        // Writes info message 1002; nothing else happens at start.
        ErrorLog.logInfo("Paymentech", "1002", null);
        
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.start()");
    }
    
    /**
    *  Provides the keyword validation hashtable for the Cassette.
    *
    * @return Hashtable Contains the process validators for the Cassette
    */
    public Hashtable getParameterValidationTable() {
        // Returns the shared static table itself, not a copy, so any change made by a caller
        // affects validation for every instance.
        return validationTable;
    }
    
    /**
     * The new PaymentechOrder keeps a reference to this cassette and to the protocol keywords.
     * service later casts the framework order's cassette order back to PaymentechOrder.
     */
    public CassetteOrder newCassetteOrder(Order frameworkOrder, ParameterTable protocolData) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteOrder()");

        PaymentechOrder order = new PaymentechOrder(this, frameworkOrder, protocolData);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteOrder()");

        return order;
    }
    
    /**
     * The resurrect variants rebuild cassette objects for existing framework objects without
     * protocol keywords. Order and batch get this cassette; payment and credit do not.
     */
    public CassetteOrder resurrectCassetteOrder(Order frameworkOrder) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteOrder()");


        PaymentechOrder order = new PaymentechOrder(this, frameworkOrder);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteOrder()");

        return order;
    }
    
    /**
     * Wraps a new framework payment with its keywords. The result is what service's approve branch
     * finds through the order.
     */
    public CassetteTransaction newCassettePayment(Payment frameworkPayment, ParameterTable protocolData) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassettePayment()");

        PaymentechPayment payment = new PaymentechPayment(frameworkPayment, protocolData);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassettePayment()");

        return payment;
    }
    
    public CassetteTransaction resurrectCassettePayment(Payment frameworkPayment) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassettePayment()");

        PaymentechPayment payment = new PaymentechPayment(frameworkPayment);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassettePayment()");

        return payment;
    }
    
    public CassetteTransaction newCassetteCredit(Credit frameworkCredit, ParameterTable protocolData) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteCredit()");

        PaymentechCredit credit = new PaymentechCredit(frameworkCredit, protocolData);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteCredit()");

        return credit;
    }
    
    public CassetteTransaction resurrectCassetteCredit(Credit frameworkCredit) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteCredit()");

        PaymentechCredit credit = new PaymentechCredit(frameworkCredit);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteCredit()");

        return credit;
    }
    
    public CassetteBatch newCassetteBatch(Batch frameworkBatch, ParameterTable protocolData) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteBatch()");


        PaymentechBatch batch = new PaymentechBatch(this, frameworkBatch, protocolData);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteBatch()");

        return batch;
    }
    
    public CassetteBatch resurrectCassetteBatch(Batch frameworkBatch) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteBatch()");


        PaymentechBatch batch = new PaymentechBatch(this, frameworkBatch);

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteBatch()");

        return batch;
    }
    
    /**
     * This cassette does not handle protocol requests, so every call logs error 1000. It then
     * throws an ETillCassetteException whose message is built from that same entry with the method
     * name as its only insert.
     */
    public ProtocolRequest createProtocolRequest(ETillConnection connection) throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.createProtocolRequest()");

        // This cassette does not support protocol requests, so this is always an error.
        if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", 
        "PaymentechCassette The createProtocolRequest() method was called.\n\tPRC = 15\n\tSRC = 20000");
        ErrorLog.logError("Paymentech","1000", null, "PaymentechCassette.createProtocolRequest()");
        Vector v = new Vector();
        v.addElement("PaymentechCassette.createProtocolRequest()");
        throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech","1000", v)); 
    }
    
    /**
    *  This cassette has no communications attachment points to destroy.
    *
    * @throws ETillAbortOperation in the event of an  error
    */
    public void destroyComPoints() throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.destroyComPoints()");

        // nothing needs to be done.

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.destroyComPoints()");
    }
    
    /**
    *  Logs that the cassette is shutting down.
    */
    public void shutdown() {
        // Writes info message 1003 only. The link is stopped through the stop-cassette admin
        // request, not here.
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.shutdown()");

        ErrorLog.logInfo("Paymentech", "1003", null);
        
        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.shutdown()");
    }

	/**
	 * Capability flags: accept-payment and approval-expiration report true, and receive-payment
	 * reports false.
	 */
	public boolean isAcceptPaymentSupported() {		return true;	}
	public boolean isReceivePaymentSupported() {	return false;	}
	public boolean isApprovalExpirationSupported() { return true; }
 
    /**
     * Receives requests sent to the eTill process and dispatches them to the
     * appropriate cassette API.
     *
     * @param request	A cassette-specific request.
     * @param response	The response to be returned to the calling thread.
     */
    public void service(CassetteRequest request, CassetteResponse response) throws ETillAbortOperation{
    	// The two-argument form passes no pending operation. Only acceptPayment, approve and
    	// batchClose are given the pending operation.
    	service(request, response, null);
    }
    
    /**
     * Full dispatch. Any request that is not an APIRequest fails at the first cast with a
     * ClassCastException.
     */
    public void service(CassetteRequest request, CassetteResponse response, PaymentechPendingOperation pendingOp) throws ETillAbortOperation{
        if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.service()");

        APIRequest aRequest = (APIRequest)request;
        // A missing protocol table is replaced by an empty one. This is why serviceAdminRequest
        // and the division lookups always get a non-null table.
        ParameterTable cassetteKeywords = (aRequest.getProtocolData() != null) ? aRequest.getProtocolData() : new ParameterTable();
        if(Trace.isAnyoneTracing()) traceParameters(cassetteKeywords);
        
        // Within each group, the first matching instanceof test wins, so a request class that
        // extends another must be tested before its parent.
        if(request instanceof OrderRequest) {
        	// The cast relies on the framework order carrying the PaymentechOrder made by
        	// newCassetteOrder or resurrectCassetteOrder.
        	PaymentechOrder paymentechOrder = (PaymentechOrder)(((OrderRequest)request).getOrder()).getCassetteOrder();
        
	        if(request instanceof ReceivePaymentRequest) {
	            paymentechOrder.receivePayment((ReceivePaymentRequest)request, (APIResponse)response);
	        } else if(request instanceof AcceptPaymentRequest) {
	            paymentechOrder.acceptPayment((AcceptPaymentRequest)request, (APIResponse)response, pendingOp);
	        } else if(request instanceof CancelOrderRequest) {
	            paymentechOrder.cancelOrder((CancelOrderRequest)request, (APIResponse)response);
	        } else if(request instanceof CloseOrderRequest) {
	            paymentechOrder.closeOrder((CloseOrderRequest)request, (APIResponse)response);
	        } else if(request instanceof ApproveRequest) {
	            paymentechOrder.approve((ApproveRequest)request, (APIResponse)response, pendingOp);
	        } else if(request instanceof ApproveReversalRequest) {
	            paymentechOrder.approveReversal((ApproveReversalRequest)request, (APIResponse)response);
	        } else if(request instanceof ApprovalExpirationRequest) {
	        	paymentechOrder.approvalExpiration((ApprovalExpirationRequest)request, (APIResponse)response);
	        } else if(request instanceof DepositRequest) {
	            paymentechOrder.deposit((DepositRequest)request, (APIResponse)response);
	        } else if(request instanceof DepositReversalRequest) {
	            paymentechOrder.depositReversal((DepositReversalRequest)request, (APIResponse)response);
	        } else if(request instanceof RefundRequest) {
	            paymentechOrder.refund((RefundRequest)request, (APIResponse)response);
	        } else if(request instanceof RefundReversalRequest) {
	            paymentechOrder.refundReversal((RefundReversalRequest)request, (APIResponse)response);
	        } else {
		        if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", 
		        "PaymentechCassette Order request not recognized.\n\tPRC = 55\n\tSRC = 0");
		        // Unrecognized order, batch and general requests all abort with (55, 0). Because
		        // the method exits here, the final commit is skipped.
		        throw new ETillAbortOperation((short) 55, (short) 0);
	        }  
        } else if(request instanceof BatchRequest) {
        	// Batch requests follow the same pattern, using the PaymentechBatch from
        	// newCassetteBatch or resurrectCassetteBatch.
        	PaymentechBatch paymentechBatch = (PaymentechBatch)((BatchRequest)request).getBatch().getCassetteBatch();
        	if(request instanceof BatchOpenRequest)
        		paymentechBatch.batchOpen((BatchOpenRequest)request, (APIResponse)response);
        	else if(request instanceof BatchCloseRequest)
        		paymentechBatch.batchClose((BatchCloseRequest)request, (APIResponse)response, pendingOp);
        	else if(request instanceof BatchPurgeRequest)
        		paymentechBatch.batchPurge((BatchPurgeRequest)request, (APIResponse)response);
        	else if(request instanceof DeleteBatchRequest)
        		paymentechBatch.batchDelete((DeleteBatchRequest)request, (APIResponse)response);
        	else {
        		if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", 
        		"PaymentechCassette Batch request not recognized.\n\tPRC = 55\n\tSRC = 0");
        		throw new ETillAbortOperation((short) 55, (short) 0);
        	}  
        } else if(request instanceof AdminRequest) {
            // Admin requests get the non-null keyword table built above, not the possibly null one
            // on the request.
            serviceAdminRequest((AdminRequest)request, cassetteKeywords, (APIResponse)response);
        } else {
	        if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", 
	        "PaymentechCassette Request not recognized.\n\tPRC = 55\n\tSRC = 0");
	        throw new ETillAbortOperation((short) 55, (short) 0);
        }
        
        // remove the stored CVV2 once the payment is approved or working
        if (request instanceof ApproveRequest) {
            // After a successful approve, the framework payment is found by the transaction's
            // number, and its state decides whether the stored CVV2 is deleted.
            PaymentechOrder paymentechOrder = (PaymentechOrder)(((OrderRequest)request).getOrder()).getCassetteOrder();
	        String transactionNumber = ((ApproveRequest)request).getTransaction().transactionNumber;
	    	Payment framePayment = ((ApproveRequest)request).getOrder().getPayment(transactionNumber);
            // Only payment states 4 and 1 trigger the delete; for example, a payment still in
            // state 2 keeps its CVV2.
            if (framePayment.currentState == 4 || framePayment.currentState == 1) {
        		// The request's own changes are committed first, so the delete runs in a separate
        		// archive transaction after the approval is saved.
        		Supervisor.getThreadCommitPoint().commit();
		    	ETillArchive etill = new ETillArchive();
		    	Connection conn = null;
		    	try {
		    		conn = etill.beginTransaction();
		            // Any exception during the delete is printed and not rethrown, so the approve
		            // result already set on the response stands.
		            paymentechOrder.deleteCvv2(conn);
		            etill.commitAndCloseTransaction(conn);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		// The finally block closes the connection if it is still referenced. A
		    		// SQLException on close is logged as framework error 0461 and raised as
		    		// ETillAbortOperation(14, 0).
		    		try { 
		    			if (conn != null) { 
		    				conn.close(); conn = null; 
		    			} 
		    		} catch (SQLException e) { 
		    			ErrorLog.logError("PMFramework", "0461", e);
		    			throw new ETillAbortOperation((short) 14, (short) 0);
		    		}
		    	} 
		    }
        }
        
        // remove the stored CVV2 once the order is closed
        if (request instanceof CloseOrderRequest) {
            PaymentechOrder paymentechOrder = (PaymentechOrder)(((OrderRequest)request).getOrder()).getCassetteOrder();
            Order frameworkorder = ((OrderRequest)request).getOrder();
            
            // For a close request, the CVV2 is deleted only when the framework order ends in state
            // 6. The commit and delete pattern matches the approve branch.
            if (frameworkorder.getCurrentState() == 6) {
        		Supervisor.getThreadCommitPoint().commit();
		    	ETillArchive etill = new ETillArchive();
		    	Connection conn = null;
		    	try {
		    		conn = etill.beginTransaction();
		            paymentechOrder.deleteCvv2(conn);
		            etill.commitAndCloseTransaction(conn);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		try { 
		    			if (conn != null) { 
		    				conn.close(); conn = null; 
		    			} 
		    		} catch (SQLException e) { 
		    			ErrorLog.logError("PMFramework", "0461", e);
		    			throw new ETillAbortOperation((short) 14, (short) 0);
		    		}
		    	} 
            } 
        }
		       
	    // remove the stored CVV2 once the order is cancelled
	    if (request instanceof CancelOrderRequest) {
	        PaymentechOrder paymentechOrder = (PaymentechOrder)(((OrderRequest)request).getOrder()).getCassetteOrder();
	        Order frameworkorder = ((OrderRequest)request).getOrder();
	        
	        // For a cancel request, the delete runs only when the order's state is 5, with the
	        // same commit, delete and close steps as above.
	        if (frameworkorder.getCurrentState() == 5) {
	        	Supervisor.getThreadCommitPoint().commit();
		    	ETillArchive etill = new ETillArchive();
		    	Connection conn = null;
		    	try {
		    		conn = etill.beginTransaction();
		    		paymentechOrder.deleteCvv2(conn);
		    		etill.commitAndCloseTransaction(conn);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		try { 
		    			if (conn != null) { 
		    				conn.close(); conn = null; 
		    			} 
		    		} catch (SQLException e) { 
		    			ErrorLog.logError("PMFramework", "0461", e);
		    			throw new ETillAbortOperation((short) 14, (short) 0);
		    		}
		    	} 
	        } 
	    }
	    
        // commit an exit from the API
        Supervisor.getThreadCommitPoint().commit();

        if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.service()");
    } 
    
    /**
     * Builds a multi-line trace of all keywords, one "key = value" line each, in the table's
     * enumeration order.
     */
    private void traceParameters(ParameterTable cassetteKeywords) {
        Enumeration keys = cassetteKeywords.keys();
        StringBuffer traceData = new StringBuffer(0);
        String lineSeparator = System.getProperty("line.separator");

        traceData.append("Cassette Keywords" + lineSeparator);
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Object data = cassetteKeywords.get(key);
            // Sensitive keys get a fixed star string whatever the value's length. For example, a
            // 16-digit card number appears as "$PAN = **********".
            if (key.equals("$PAN")) { // card number is masked
                traceData.append(key + " = " + "**********" + lineSeparator);
            } else if (key.equals("$EXPIRY")) { // expiry date is masked
                traceData.append(key + " = " + "******" + lineSeparator);
            } else if (key.equals("$CARDVERIFYCODE")) { // card verification code is masked
                traceData.append(key + " = " + "****" + lineSeparator);
            } else if (key.equals("$PRESENTERPASSWORD") || key.equals("$SUBMITTERPASSWORD")) { // passwords are masked
                traceData.append(key + " = " + "********" + lineSeparator);
            } else {
                // Other values are printed through toString, and a null value prints as "null".
                traceData.append(key + " = " + (data != null ? data.toString() : null) + lineSeparator);
            }
        }
        // The whole keyword dump goes out as one API command trace entry.
        Trace.traceApiCommand("Paymentech", "\nCassetteService\n", "\n" + traceData.toString());
    }
    
        
    /**
     * Responsible for the processing of administrative requests.
     * @param request Request containing modifications to an administrative object.
     * @param protocolData Protocol-specific keywords sent with request.
     * @param response Response to return to the calling thread.
     */
    private void serviceAdminRequest(AdminRequest request, ParameterTable protocolData, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.serviceAdminRequest()");
        // The request's validation flag chooses between a dry-run check and the real create,
        // modify or delete. Both receive the same keyword table.
        if (request.validationMode())
			validateAdminRequest(request, protocolData, response);
		else
			processAdminRequest(request, protocolData, response);
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.serviceAdminRequest()");
	}
	
	
	/**
	 * Validate an administrative request
	 * @param request Request containing modifications to an administrative object.
	 * @param protocolData Protocol-specific keywords sent with request.
	 * @param response Response to return to the calling thread.
	 */
	private void validateAdminRequest(AdminRequest request, ParameterTable protocolData, APIResponse response)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.validateAdminRequest()");
        // Only five tokens are validated here. Every other token, including deletes and division
        // requests, returns success (0, 0) without checks.
        switch (request.getToken()) {
        	case 1252: // modify cassette admin
        		PaymentechCassetteAdmin.validateModifyRequest(request, response);
        		break;
        	case 1256: // create payment system
        		PaymentechPaymentSystem.validateCreateRequest(request, response);
        		break;
        	case 1257: // modify payment system
        		PaymentechPaymentSystem.validateModifyRequest(request, response);
        		break;
        	case 1259: // create account
        		PaymentechAccount.validateCreateRequest(request, response);
        		break;
        	case 1260: // modify account
        		PaymentechAccount.validateModifyRequest(request, response);
        		break;
        	default:
                response.setReturnCodes((short)0, (short)0); // success
		}
        if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.validateAdminRequest()");
	}
	
	/**
	 * Process an administrative request
	 * @param request Request containing modifications to an administrative object.
	 * @param protocolData Protocol-specific keywords sent with request.
	 * @param response Response to return to the calling thread.
	 */
	private void processAdminRequest(AdminRequest request, ParameterTable protocolData, APIResponse response)
		throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.processAdminRequest()");
		PaymentechPaymentSystem	dbpp;
		PaymentechAccount		dbacct;
		PaymentechDivision		dbdiv;
		PaymentechCassetteAdmin dbpca;
		// The admin helpers are given the request's own protocol table, while the division cases
		// use the non-null table built in service.
		ParameterTable keywordPT = request.getProtocolData();
		    
        switch (request.getToken()) {
        	case 1252: // modify cassette admin
        		dbpca = PaymentechCassetteAdmin.obtainObject();
                dbpca.modifyObject(request, keywordPT, response);
                break;
			case 1256: // create payment system
				// A create is refused with (8, 202) if a payment system with that MERCHANTNUMBER
				// already exists. A modify or delete of one that is missing is refused with (2,
				// 202).
				dbpp = PaymentechPaymentSystem.obtainObject((String)request.getValue("MERCHANTNUMBER"));
				if (dbpp != null)
					throw new ETillAbortOperation((short) 8, (short) 202);
				else
					PaymentechPaymentSystem.createObject(request, keywordPT, response);
				break;
			case 1257: // modify payment system
				dbpp = PaymentechPaymentSystem.obtainObject((String)request.getValue("MERCHANTNUMBER"));
				if (dbpp == null) {
					throw new ETillAbortOperation((short) 2, (short) 202);
				} else {
					dbpp.modifyObject(request, keywordPT, response);
				}
				break;
			case 1258: // delete payment system
				dbpp = PaymentechPaymentSystem.obtainObject((String)request.getValue("MERCHANTNUMBER"));
				if (dbpp == null) {
					throw new ETillAbortOperation((short) 2, (short) 202);
				} else {
					dbpp.deleteObject(request, keywordPT, response);
				}
				break;
			case 1259: // create account
				// Accounts follow the same rule, keyed by MERCHANTNUMBER: a duplicate create gives
				// (8, 203) and a missing account gives (2, 203). The constructor itself registers
				// the new account.
				dbacct = PaymentechAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER"));
				if (dbacct != null)
					throw new ETillAbortOperation((short) 8, (short) 203);
				else
					dbacct = new PaymentechAccount(request, response);
				break;
			case 1260: // modify account
				dbacct = PaymentechAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER"));
				if (dbacct == null) 
					throw new ETillAbortOperation((short) 2, (short) 203);
				else
					dbacct.modifyAccount(request, response);
				break;
			case 1261: // delete account
				dbacct = PaymentechAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER"));
				if (dbacct == null)
					throw new ETillAbortOperation((short) 2, (short) 203);
				else
					dbacct.deleteAccount(request, response);
				break;
			case 1265: // create division
				// Divisions are keyed by MERCHANTNUMBER plus $DIVISIONNUMBER. Because
				// validateAdminRequest has no division case, the create is validated here, right
				// before the object is created.
				dbdiv = PaymentechDivision.obtainObject( (String)request.getValue("MERCHANTNUMBER"), (String)protocolData.get("$DIVISIONNUMBER"));
				if (dbdiv != null)
					throw new ETillAbortOperation((short) 8, (short) 10030);
				else {
					PaymentechDivision.validateCreateRequest(request, protocolData, response);
                    PaymentechDivision.createObject(request, protocolData, response);
				}
				break;
			case 1267: // delete division
				// Deleting a division that is not found for the merchant and division pair aborts
				// with (2, 10030).
				dbdiv = PaymentechDivision.obtainObject( (String)request.getValue("MERCHANTNUMBER"), (String)protocolData.get("$DIVISIONNUMBER"));
				if (dbdiv == null) 
					throw new ETillAbortOperation((short) 2, (short) 10030);
				else {
					dbdiv.deleteObject(request, protocolData, response);
				}
				break;
			case 1272: // start payment system
				// Start and stop of a payment system or account look the object up by
				// MERCHANTNUMBER and call it directly, with no existence check before the call.
				dbpp = PaymentechPaymentSystem.obtainObject( (String)request.getValue("MERCHANTNUMBER"));
				dbpp.startObject(request, response);
				break;
			case 1273: // start account
				dbacct = PaymentechAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER"));
				dbacct.startAccount(request, response);
				break;
			case 1275: // stop payment system
				dbpp = PaymentechPaymentSystem.obtainObject( (String)request.getValue("MERCHANTNUMBER"));
				dbpp.stopObject(request, response);
				break;
			case 1276: // stop account
				dbacct = PaymentechAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER"));
				dbacct.stopAccount(request, response);
				break;
			case 1274: // stop cassette
				// Stops the shared link once and clears the field, so a second stop request only
				// returns success. Accounts that were given the link still hold their own
				// reference.
				if(paymentechLLP != null){
					paymentechLLP.stop();
					paymentechLLP = null;
				}
				response.setReturnCodes((short)0, (short)0); // success 
				break;
			default:
				// An unknown token is reported as (55, 0) on the response rather than thrown,
				// unlike unknown requests in service.
				response.setReturnCodes((short)55, (short)0); // unsupported request
		}
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.processAdminRequest()");
	}
}
