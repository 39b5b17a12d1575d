/*
 * Connects a card-payment link to the cassette framework. The framework first calls
 * readCassetteConfig and verifyConfig to load keys and stored configuration, then
 * initializeCassette to build the PaymentechLLP link, then start, and finally shutdown. Factory
 * methods wrap framework orders, payments, credits and batches in this package's own types, either
 * for new objects or for resurrected ones. Each request arrives at service, which casts it to its
 * concrete type and hands it to the order, batch or admin handler, and commits the thread's work
 * only if that handler returns normally. A static keyword-to-validator table and two static flags,
 * test mode and loopback, are shared by every instance.
 */
package com.ibm.etill.paymentechcassette;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Declared final, so subclasses cannot change how this class implements the framework's Cassette
 * callbacks.
 */
public final class PaymentechCassette extends Cassette implements PaymentechConstants,
                                                                  PaymentechReturnCodes
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of Acme " +
           "(c) Copyright Acme 1997, 2001.  All Rights Reserved. " +
           "  US Government Users Restricted Rights - Use, duplication or " +
           " disclosure restricted by GSA ADP Schedule Contract with Acme.";
  }

  /**
   * Filled once by the static initializer when the class loads, so every instance shares one
   * table. Each key is the same string as the first constructor argument of its validator;
   * renaming one without the other leaves the key and the validator out of step.
   */
  private static final Hashtable validationTable = new Hashtable();
  
  /**
   * Set only by initializeCassette and never reset to false in this class, so once a run turns it
   * on it stays on for the rest of that JVM's life.
   */
  private static boolean testMode = false;
  public static boolean inTestMode() { return testMode; }
  
  /**
   * Like testMode, this flag only goes from false to true. It decides whether initializeCassette
   * builds a networked link or a link made with the no-argument constructor.
   */
  private static boolean loopback = false;
  public static boolean doingLoopback() { return loopback; }

  /**
   * Stays null until initializeCassette runs. The processing branch that stops the link sets it
   * back to null, and nothing in this class creates a new link afterwards.
   */
  private PaymentechLLP paymentechLLP = null;

  /**
   * Standard Java charset name. It is passed as the last argument to every StringValidator and to
   * the state-code and country-code validators below.
   */
  private static String ISO8859_1 = "ISO8859_1";

  /**
   * Method setMessageID
   *
   *     Verifies that the Message ID provided matches the cassette's own
   *     internal identifier.  If they match, the implementation returns
   *     quietly.  If they do not match, an ErrorLog message is issued and
   *     an ETillCassetteException is thrown.
   *
   * @param msgID  A message ID for use with ErrorLog calls
   */
  public void setMessageID(String msgID)
  {
    // Every trace call in this class is guarded by isAnyoneTracing, so the message strings are
    // only built when tracing is on.
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.setMessageID()");
    }
    // The literal is the receiver, so a null msgID fails the check instead of raising
    // NullPointerException.
    if (!"Paymentech".equals(msgID)) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceErrorOccurred("Paymentech",
                      "PaymentechCassette Resource bundle ID from framework " +
                      "does not match the constant used in the cassette\n" +
                      "\tPRC = 15\n" +
                      "\tSRC = 20001");
      }
      // The mismatching msgID goes into the log entry as an argument, so the log shows which value
      // the framework actually supplied.
      ErrorLog.logError("Paymentech", "1001", null, "Paymentech", msgID);
      // The method declares no checked exceptions, so ETillCassetteException must be unchecked. It
      // reaches the caller without being declared.
      throw new ETillCassetteException();
    }
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.setMessageID()");
    }
  }
  
  static {
  	// Runs once at class load, before any instance exists. Entries are added with put, so a second
  	// entry with an existing key would silently replace the first.
  	validationTable.put(
  	                    "$PAN",
                        new CreditCardUtil.LuhnStringValidator("$PAN",
											    (short)1015,
											    false,
											    10,
											    19)
      );                      
  
  	validationTable.put(
                        "$EXPIRY",
                        new ExpiryValidator("$EXPIRY",
  									        (short)1016,
  									        false)
  	  );
  	// $PAN, $EXPIRY, $CARDVERIFYCODE, $PRESENTERPASSWORD and $SUBMITTERPASSWORD are exactly the
  	// keywords that traceParameters masks. A new sensitive keyword added to this table needs a
  	// matching branch there, or its value will appear in clear in the trace.
  	validationTable.put(
                        "$CARDVERIFYCODE",
                        new NumericStringValidator("$CARDVERIFYCODE",
  											       (short)1065,
  											       true,
  											       3,
  											       4,
  											       new Long(1), null)
      );
  	validationTable.put(
                        "$CARDHOLDERNAME",
                        new StringValidator("$CARDHOLDERNAME",
  										    (short)1058,
                                            true,
                                            1,
                                            30,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$AVS.STREETADDRESS",
                        new StringValidator("$AVS.STREETADDRESS",
  										    (short)1053,
                                            true,
                                            1,
                                            30,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$AVS.STREETADDRESS2",
                        new StringValidator("$AVS.STREETADDRESS2",
  										    (short)10001,
                                            true,
                                            1,
                                            28,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$AVS.CITY",
                        new StringValidator("$AVS.CITY",
  										    (short)1054,
                                            false,
                                            1,
                                            20,
                                            ISO8859_1)
  	  );
  	// StateCodeValidator, CountryCodeValidator, PhoneNumberValidator, ExpiryValidator and
  	// TimeOfDayValidator are this package's own classes. The remaining validators come from the
  	// framework's validation package.
  	validationTable.put(
                        "$AVS.STATEPROVINCE",
                        new StateCodeValidator("$AVS.STATEPROVINCE",
  										       (short)1055,
                                               false,
                                               2,
                                               2,
                                               ISO8859_1)
  	  );
  	validationTable.put(
                        "$AVS.POSTALCODE",
                        new StringValidator("$AVS.POSTALCODE",
  										    (short)1056,
                                            false,
                                            5,
                                            9,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$AVS.COUNTRYCODE",
                        new CountryCodeValidator("$AVS.COUNTRYCODE",
  											     (short)1052,
  											     true,
  											     2,
  											     2,
                                                 ISO8859_1)
      );
  	validationTable.put(
                        "$AVS.PHONENUMBER",
                        new PhoneNumberValidator("$AVS.PHONENUMBER",
  											     (short)10002,
  											     true)
  	  );
  	validationTable.put(
                        "$AVS.PHONETYPE",
                        new StringValidator("$AVS.PHONETYPE",
  										    (short)10025,
                                            true,
                                            1,
                                            1,
                                            ISO8859_1)
  	  );
   	validationTable.put(
                        "$TRANSACTIONTYPE",
                        new IntegerValidator("$TRANSACTIONTYPE",
  										     (short)10003,
  										     true,
  										     new Integer(1),
  										     new Integer(8))
  	  );
  	validationTable.put(
                        "$SETTLEMENTMODE",
                        new IntegerValidator("$SETTLEMENTMODE",
  										     (short)10031,
  										     true,
  										     new Integer(0),
  										     new Integer(1))
  	  );
  	validationTable.put(
                        "$CARDSECURITYPRESENCE",
                        new IntegerValidator("$CARDSECURITYPRESENCE",
  										     (short)10033,
  										     true,
  										     new Integer(1),
  										     new Integer(9))
  	  );
  	validationTable.put(
                        "$VISA_CAVV",
                        new StringValidator("$VISA_CAVV",
  										    (short)10034,
                                            true,
                                            28,
                                            28,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$VISA_XID",
                        new StringValidator("$VISA_XID",
  										    (short)10035,
                                            true,
                                            28,
                                            28,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$REISSUERFR",
                        new BooleanValidator("$REISSUERFR",
  										     (short)10032,
  										     false)
  	  );
  	validationTable.put(
                        "$DIVISIONNUMBER",
                        new NumericStringValidator("$DIVISIONNUMBER",
  											       (short)10015,
  											       false,
   											       6,
  											       6,
  											       new Long(1), null)
      );
  	validationTable.put(
                        "$CURRENCY",
                        new IntegerValidator("$CURRENCY",
  										     (short)1060,
  										     false,
  										     new Integer(0),
  										     new Integer(999))
  	  );
  	validationTable.put(
                        "$BATCHCLOSETIME",
                        new TimeOfDayValidator("$BATCHCLOSETIME",
  										       (short)1099,
  										       true)
  	  );
  	// $PRESENTERID and $SUBMITTERID pass an explicit upper Long as the last argument.
  	// $CARDVERIFYCODE and $DIVISIONNUMBER pass null in that position.
  	validationTable.put(
                        "$PRESENTERID",
                        new NumericStringValidator("$PRESENTERID",
 											       (short)10011,
  											       false,
   											       6,
  											       6,
  											       new Long(1),
  											       new Long(999999))
      );
  	// The password keywords registered here are also masked in traceParameters, so they never
  	// reach the trace in clear.
  	validationTable.put(
                        "$PRESENTERPASSWORD",
                        new StringValidator("$PRESENTERPASSWORD",
  										    (short)10012,
                                            false,
                                            1,
                                            8,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$SUBMITTERID",
                        new NumericStringValidator("$SUBMITTERID",
  											       (short)10013,
   											       false,
  											       6,
  											       6,
  											       new Long(1),
  											       new Long(999999))
      );
  	validationTable.put(
                        "$SUBMITTERPASSWORD",
                        new StringValidator("$SUBMITTERPASSWORD",
  										    (short)10014,
                                            false,
                                            1,
                                            8,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$ONLINEIPADDRESS",
                        new StringValidator("$ONLINEIPADDRESS",
  										    (short)10026,
                                            false,
                                            0,
                                            254,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$ONLINEPORTNUMBER",
                        new IntegerValidator("$ONLINEPORTNUMBER",
  										     (short)10027,
  										     true,
  										     new Integer(0),
  										     new Integer(65535))
  	  );
  	validationTable.put(
                        "$BATCHIPADDRESS",
                        new StringValidator("$BATCHIPADDRESS",
  										    (short)10028,
                                            true,
                                            0,
                                            254,
                                            ISO8859_1)
  	  );
  	validationTable.put(
                        "$BATCHPORTNUMBER",
                        new IntegerValidator("$BATCHPORTNUMBER",
  										     (short)10029,
  										     true,
  										     new Integer(0),
  										     new Integer(65535))
  	  );
  	validationTable.put(
                        "$READTIMEOUT",
                        new IntegerValidator("$READTIMEOUT",
  										     (short)10021,
  										     true,
  										     new Integer(0),
  										     new Integer(65535))
  	  );
  	validationTable.put(
                        "$MAXRETRIES",
                        new IntegerValidator("$MAXRETRIES",
  										     (short)10022,
  										     true,
  										     new Integer(0),
  										     new Integer(65535))
  	  );
  	// $ATTEMPTINTERVAL and $RFRDELAYTIME pass null as the last IntegerValidator argument, where
  	// the other integer keywords pass an explicit upper number.
  	validationTable.put(
                        "$ATTEMPTINTERVAL",
                        new IntegerValidator("$ATTEMPTINTERVAL",
  										     (short)10005,
  										     true,
  										     new Integer(0),
  										     null)
  	  );
  	validationTable.put(
                        "$MAXATTEMPTS",
                        new IntegerValidator("$MAXATTEMPTS",
  										     (short)10006,
  										     true,
  										     new Integer(0),
  										     new Integer(65535))
  	  );
  	validationTable.put(
                        "$RFRDELAYTIME",
                        new IntegerValidator("$RFRDELAYTIME",
  										     (short)10023,
  										     true,
  										     new Integer(0),
  										     null)
  	  );
  	validationTable.put(
                        "$RFRATTEMPTS",
                        new IntegerValidator("$RFRATTEMPTS",
  										     (short)10024,
  										     true,
  										     new Integer(1),
  										     new Integer(65535))
  	  );
  }
  
  /**
   * The constructor does nothing. All setup happens in the lifecycle methods the framework calls
   * afterwards, so a freshly built instance has no link and uses the static flags as they are.
   */
  public PaymentechCassette()
  {
  }
  
  /**
   * Method readCassetteConfig
   *
   *     Makes sure the encryption key exists and initializes the cassette
   *     admin, payment system, account and division configuration.
   */
  public void readCassetteConfig() throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.readCassetteConfig()");
    }

    // The steps run in this fixed sequence. If any step throws ETillAbortOperation, the later
    // steps are skipped and the exception propagates to the framework.
    initializeKeyAdmin();
    PaymentechCassetteAdmin.initializeClass();
    PaymentechPaymentSystem.initializeClass();
    PaymentechAccount.resurrectAccounts();
    PaymentechDivision.initializeClass();
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.readCassetteConfig()");
    }
  }
  
  private void initializeKeyAdmin()
  {
    try {
      // A key is generated only when none exists, so repeated startups keep the existing key
      // rather than replacing it.
      if (!KeyAdmin.doesKeyExist("Paymentech","3DES")) {
        KeyAdmin.generateCryptoKey("Paymentech","3DES");
      }
    }
    catch (ETillAbortOperation e) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceErrorOccurred(
                                 "Paymentech",
                                 "Encryption error: " + e.toString());
      }
      // The checked ETillAbortOperation is turned into the unchecked ETillCassetteException,
      // because this method declares no throws clause. The original exception's text is kept only
      // in the trace.
      throw new ETillCassetteException("Key encryption error");
    }
  }
  
  /**
   * Method verifyConfig
   *
   *     Verifies the configuration of the cassette's accounts.
   */
  public void verifyConfig() throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.verifyConfig()");
    }
    // Checks the accounts only. The cassette admin, payment system and division settings loaded in
    // readCassetteConfig are not rechecked here.
    PaymentechAccount.verifyAccounts();
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.verifyConfig()");
    }
  }
  
  /**
   * Method initializeCassette
   *
   *     Reads the test and loopback settings from the system properties,
   *     creates the link to Paymentech, adds it to the service queue and
   *     hands it to the accounts.
   */
  public void initializeCassette() throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.initializeCassette()");
    }
  	// Test mode turns on only when the property is exactly "1". Values such as "true" or "yes"
  	// leave it off.
  	String paymentechTest =
  		System.getProperty("eTill.paymentechTest");
  	if (paymentechTest != null && paymentechTest.equals("1")) {
  		testMode = true;
  	}

    String paymentechLoopback =
        System.getProperty("eTill.paymentechLoopback");
    // Unlike the test setting, loopback turns on when the property is present at all, whatever its
    // value. For example, -DeTill.paymentechLoopback=0 still enables it.
    if (paymentechLoopback != null) {
        loopback = true;
    }
    if (loopback == false) {
      PaymentechCassetteAdmin paymentechAdmin;
      // The online and batch endpoints and the retry and timeout settings all come from the one
      // cassette admin object.
      paymentechAdmin = PaymentechCassetteAdmin.obtainObject();
      TcpipHost hostOnline = new TcpipHost(paymentechAdmin.onlineIPAddress(),
                                         paymentechAdmin.onlinePortNumber());
      TcpipHost hostBatch = new TcpipHost(paymentechAdmin.batchIPAddress(),
                                        paymentechAdmin.batchPortNumber());
      PaymentechTCPParms tcpParms = null;
      try {
        // Host-name resolution failure appears here as UnknownHostException from
        // PaymentechTCPParms. It is reported to the framework as ETillAbortOperation with codes 12
        // and 306, and no link is created.
        tcpParms = new PaymentechTCPParms(
                hostOnline,
                hostBatch,
                false,
                paymentechAdmin.maxRetries(),
                paymentechAdmin.readTimeout());
      }
      catch (UnknownHostException e) {
        throw new ETillAbortOperation((short)12, (short)306);
      }
      paymentechLLP = new PaymentechLLP(tcpParms);
    }
    else {
      //Loopback
      paymentechLLP = new PaymentechLLP();
    }

    // The same link instance is put on the supervisor's service queue and then given to every
    // account through initializeAccounts, so all of them share one connection object.
    Supervisor.addItemToServiceQueue(paymentechLLP);
    PaymentechAccount.initializeAccounts(paymentechLLP);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.initializeCassette()");
    }
  }
  
  /**
   * Method createComPoints
   *
   *     This cassette creates no comPoints, so an empty Vector is
   *     returned.
   *
   * @return a Vector containing the comPoints which have been created
   */
  public Vector createComPoints() throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.createComPoints()");
    }
    // A new empty Vector is returned on each call, so a caller that adds to it does not affect
    // later calls.
    Vector v = new Vector();
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.createComPoints()");
    }
    return v;
  }
  
  /**
   * Method start
   *
   *     Logs a message that the cassette is starting.
   */
  public void start()
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.start()");
    }
    // Only writes an informational log entry; the link is already created and queued by
    // initializeCassette.
    ErrorLog.logInfo("Paymentech", "1002", null);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechCassette.start()");
    }
  }
  
  /**
   * Method getParameterValidationTable
   *
   *     Returns the hashtable containing all the Validator objects that
   *     must be registered with the ParameterValidator.
   *
   * @return the table containing all the Validator objects for processing
   */
  public Hashtable getParameterValidationTable()
  {
    // Returns the shared static table itself rather than a copy, so any change a caller makes is
    // seen by every instance and by later calls.
    return validationTable;
  }
  
  /**
   * Method newCassetteOrder
   *
   *     Creates a new cassette-specific Order for the given framework
   *     Order.
   *
   * @param frameworkOrder the framework level Order which the CassetteOrder
   *                       must associate itself with
   * @param protocolData the parameter list passed in on the Order Receive
   *                     operation
   *
   * @return a CassetteOrder object implementing the CassetteOrder interface
   *         which the framework will associate with the parent framework Order
   */
  public CassetteOrder newCassetteOrder(Order frameworkOrder,
                                        ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.newCassetteOrder()");
    }
    // Orders and batches get a reference to this cassette; payments and credits are built from the
    // framework object and protocol data alone.
    PaymentechOrder payOrder = new PaymentechOrder(this,frameworkOrder,protocolData);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.newCassetteOrder()");
    }
    return payOrder;
  }
  
  /**
   * Method resurrectCassetteOrder
   *
   *     Recreates the cassette-specific Order for a framework Order
   *     during object resurrection.
   *
   * @param frameworkOrder the framework Order object which should have the
   *                       CassetteOrder object created for it
   *
   * @return the new CassetteOrder which the framework will associate with the
   *         parent framework Order object
   */
  public CassetteOrder resurrectCassetteOrder(Order frameworkOrder)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.resurrectCassetteOrder()");
    }
    // The two-argument constructor is the resurrection path. No protocol data exists here, so the
    // order must rebuild its state from the framework Order.
    PaymentechOrder payOrder = new PaymentechOrder(this,frameworkOrder);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.resurrectCassetteOrder()");
    }
    return payOrder;
  }
  
  /**
   * Method newCassettePayment
   *
   *     Creates a new cassette-specific Payment for the given framework
   *     Payment.
   *
   * @param frameworkPayment the framework level Payment which the
   *                          CassetteTransaction must associate itself with
   * @param protocolData the parameter list passed in on the Payment Accept
   *                       or Receive operation
   *
   * @return a CassetteTransaction object which implements a subclass of
   *         the CassetteTransaction interface, which associates itself with
   *         the parent framework Payment
   */
  public CassetteTransaction newCassettePayment(Payment frameworkPayment,
                                   ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.newCassettePayment()");
    }
    // The protocol data given to Accept or Receive travels straight into the PaymentechPayment
    // constructor; no validation happens in this method.
    PaymentechPayment payPayment = new PaymentechPayment(frameworkPayment,protocolData);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.newCassettePayment()");
    }
    return payPayment;
  }
  
  /**
   * Method resurrectCassettePayment
   *
   *     Recreates the cassette-specific Payment for a framework Payment
   *     during object resurrection.
   *
   * @param frameworkPayment the framework Payment which the cassette must
   *                       associate with the created CassetteTransaction
   *
   * @return a CassetteTransaction object which implements an interface that
   *         is a subclass of CassetteTransaction, and which the framework
   *         will associate with the parent Payment
   */
  public CassetteTransaction resurrectCassettePayment(Payment frameworkPayment)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.resurrectCassettePayment()");
    }
    // The resurrection path uses the single-argument constructor, so the rebuilt payment gets no
    // protocol data.
    PaymentechPayment payPayment = new PaymentechPayment(frameworkPayment);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.resurrectCassettePayment()");
    }
    return payPayment;
  }
  
  /**
   * Method newCassetteCredit
   *
   *     Creates a new cassette-specific Credit for the given framework
   *     Credit.
   *
   * @param frameworkCredit the framework level Credit which the
   *                          CassetteTransaction must associate itself with
   * @param protocolData the parameter list passed in on the Credit
   *                       operation
   *
   * @return a CassetteTransaction object which implements a subclass of
   *         the CassetteTransaction interface, which associates itself with
   *         the parent framework Credit
   */
  public CassetteTransaction newCassetteCredit(Credit frameworkCredit,
                               ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.newCassetteCredit()");
    }
    // Same pattern as payments: a new credit gets the protocol data, and a resurrected one is
    // built from the framework Credit alone.
    PaymentechCredit payCredit = new PaymentechCredit(frameworkCredit,protocolData);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.newCassetteCredit()");
    }
    return payCredit;
  }
  
  /**
   * Method resurrectCassetteCredit
   *
   *     Recreates the cassette-specific Credit for a framework Credit
   *     during object resurrection.
   *
   * @param frameworkCredit the framework Credit which the cassette must
   *                       associate with the created CassetteTransaction
   *
   * @return a CassetteTransaction object which implements an interface that
   *         is a subclass of CassetteTransaction, and which the framework
   *         will associate with the parent Credit
   */
  public CassetteTransaction resurrectCassetteCredit(Credit frameworkCredit)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                         "PaymentechCassette.resurrectCassetteCredit()");
    }
    // service has no branch that looks up a credit by request type, so credits built here are
    // reached through the order or batch that owns them.
    PaymentechCredit payCredit = new PaymentechCredit(frameworkCredit);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.resurrectCassetteCredit()");
    }
    return payCredit;
  }
  
  /**
   * Method newCassetteBatch
   *
   *     Creates a new cassette-specific Batch for the given framework
   *     Batch.
   *
   * @param frameworkBatch the framework level Batch which the
   *                          CassetteBatch must associate itself with
   * @param protocolData the parameter list passed in on the Batch Open
   *                       operation
   *
   * @return a CassetteBatch object which associates itself with the parent
   *         framework Batch which is being constructed
   */
  public CassetteBatch newCassetteBatch(Batch frameworkBatch,
                                        ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.newCassetteBatch()");
    }
    // The cassette reference is passed, as for orders. service later casts getCassetteBatch back
    // to PaymentechBatch, and that cast relies on this factory or the resurrect one having created
    // the object.
    PaymentechBatch payBatch = new PaymentechBatch(this,frameworkBatch,protocolData);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.newCassetteBatch()");
    }
    return payBatch;
  }
  
  /**
   * Method resurrectCassetteBatch
   *
   *     Recreates the cassette-specific Batch for a framework Batch
   *     during object resurrection.
   *
   * @param frameworkBatch the framework Batch which the cassette must
   *                       associate with the created CassetteBatch
   *
   * @return a CassetteBatch object which the framework will associate
   *         with the parent Batch
   */
  public CassetteBatch resurrectCassetteBatch(Batch frameworkBatch)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                         "PaymentechCassette.resurrectCassetteBatch()");
    }
    // Resurrected batches use the two-argument constructor and receive no protocol data.
    PaymentechBatch payBatch = new PaymentechBatch(this,frameworkBatch);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.resurrectCassetteBatch()");
    }
    return payBatch;
  }
  
  /**
   * Method createProtocolRequest
   *
   *     Not supported by this cassette; a call logs an error and throws
   *     an ETillCassetteException.
   */
  public ProtocolRequest createProtocolRequest(ETillConnection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                            "PaymentechCassette.createProtocolRequest()");
    }
    if (Trace.isAnyoneTracing()) {
       Trace.traceErrorOccurred("Paymentech",
                               "PaymentechCassette " +
                               "The createProtocolRequest() method was called." +
                               "\n" +
                               "\tPRC = 15\n" +
                               "\tSRC = 20000");
    }
    // The log entry and the exception text both come from message 1000 with the same single
    // argument, the method name, so the log and the exception read the same.
    ErrorLog.logError("Paymentech", "1000", null, "PaymentechCassette.createProtocolRequest()");
    Vector args = new Vector();
    args.addElement("PaymentechCassette.createProtocolRequest()");
    throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", "1000",args));
  }
  
  /**
   * Method destroyComPoints
   *
   *     This cassette creates no ComPoints, so there is nothing to
   *     destroy.
   */
  public void destroyComPoints() throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.destroyComPoints()");
    }
    // Entry and exit are traced back to back; there is nothing between them because
    // createComPoints made nothing to tear down.
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.destroyComPoints()");
    }
  }
  
  /**
   * Method shutdown
   *
   *     Logs a message indicating that the cassette is closing.
   */
  public void shutdown()
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.shutdown()");
    }
    // Only logs. The link stays on the service queue and paymentechLLP is not stopped here.
    ErrorLog.logInfo("Paymentech", "1003", null);
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.shutdown()");
    }
  }
  
  /**
   * Method isAcceptPaymentSupported
   *
   *     Indicates that the Accept Payment operations (such as Approve,
   *     CancelOrder, Deposit, Refund) are supported.
   */
  public boolean isAcceptPaymentSupported()
  {
    // Tells the framework to send Accept Payment requests. service forwards those to
    // PaymentechOrder.acceptPayment.
    return true;
  }
  
  /**
   * Method isReceivePaymentSupported
   *
   *     Indicates that the Receive Payment operations are not supported.
   */
  public boolean isReceivePaymentSupported()
  {
    // Only this flag reports the capability. service's dispatch itself still has a branch that
    // forwards a ReceivePaymentRequest to the order.
    return false;
  }
  
  /**
   * Method isApprovalExpirationSupported
   *
   *     Indicates that the Approval Expiration operation is supported.
   */
  public boolean isApprovalExpirationSupported()
  {
    // Approval expiration requests reach PaymentechOrder.approvalExpiration through service.
    return true;
  }
  
  /**
   * Method service
   *
   *     Passes an order, batch or admin request to the matching handler
   *     and commits the work when it completes.
   */
  public void  service(CassetteRequest origCassetteReq, CassetteResponse cassetteReply)
    throws ETillAbortOperation
  {
    // The framework entry point passes a null pending operation. acceptPayment, approve and
    // batchClose, the only handlers that take one, therefore receive null on this path.
    service(origCassetteReq, cassetteReply, null);
  }
  
  /**
   * Overload that takes a PaymentechPendingOperation, which is passed through only to
   * acceptPayment, approve and batchClose.
   */
  public void  service(CassetteRequest origCassetteReq, CassetteResponse cassetteReply, PaymentechPendingOperation pendingOperation)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.service()");
    }
    // Every request is assumed to be an APIRequest; any other CassetteRequest fails here with
    // ClassCastException before any handler runs.
    APIRequest cassetteReq = (APIRequest) origCassetteReq;
    ParameterTable protocolKeywords;
    // When the request has no protocol data, an empty table is used instead, so traceParameters
    // and the admin handlers never receive null from this method.
    if (cassetteReq.getProtocolData() != null) {
      protocolKeywords = (ParameterTable)cassetteReq.getProtocolData();
    }
    else {
      protocolKeywords = new ParameterTable();
    }
    if (Trace.isAnyoneTracing()) {
      traceParameters(protocolKeywords);
    }
    // The instanceof tests run top to bottom and the first match wins. A request class that
    // extends two of the listed types goes to the earlier branch; for example, the receive test
    // runs before the accept test.
    if (cassetteReq instanceof OrderRequest) {
      // The cast to PaymentechOrder holds because newCassetteOrder and resurrectCassetteOrder are
      // the places that create the order's cassette object.
      PaymentechOrder order = (PaymentechOrder)((OrderRequest)cassetteReq).getOrder().getCassetteOrder();
      if (cassetteReq instanceof ReceivePaymentRequest) {
        order.receivePayment((ReceivePaymentRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof AcceptPaymentRequest) {
        order.acceptPayment((AcceptPaymentRequest)cassetteReq,(APIResponse)cassetteReply,pendingOperation);
      }
      else if (cassetteReq instanceof CancelOrderRequest) {
        order.cancelOrder((CancelOrderRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof CloseOrderRequest) {
        order.closeOrder((CloseOrderRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof ApproveRequest) {
        order.approve((ApproveRequest)cassetteReq,(APIResponse)cassetteReply,pendingOperation);
      }
      else if (cassetteReq instanceof ApproveReversalRequest) {
        order.approveReversal((ApproveReversalRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof ApprovalExpirationRequest) {
        order.approvalExpiration((ApprovalExpirationRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof DepositRequest) {
        order.deposit((DepositRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof DepositReversalRequest) {
        order.depositReversal((DepositReversalRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof RefundRequest) {
        order.refund((RefundRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof RefundReversalRequest) {
        order.refundReversal((RefundReversalRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else {
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("Paymentech",
                   "PaymentechCassette Order request not recognized.\n" +
                   "\tPRC = 55\n" +
                   "\tSRC = 0");
        }
        // An order request of an unlisted subtype aborts with codes 55 and 0. Because it throws,
        // the commit at the end of service is skipped.
        throw new ETillAbortOperation((short)55, (short)0);
      }
    }
    else if (cassetteReq instanceof BatchRequest) {
      // Batch requests are routed the same way, through the PaymentechBatch created by
      // newCassetteBatch or resurrectCassetteBatch.
      PaymentechBatch batch = (PaymentechBatch)((BatchRequest)cassetteReq).getBatch().getCassetteBatch();
      if (cassetteReq instanceof BatchOpenRequest) {
        batch.batchOpen((BatchOpenRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof BatchCloseRequest) {
        batch.batchClose((BatchCloseRequest)cassetteReq,(APIResponse)cassetteReply,pendingOperation);
      }
      else if (cassetteReq instanceof BatchPurgeRequest) {
        batch.batchPurge((BatchPurgeRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else if (cassetteReq instanceof DeleteBatchRequest) {
        batch.batchDelete((DeleteBatchRequest)cassetteReq,(APIResponse)cassetteReply);
      }
      else {
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("Paymentech",
                   "PaymentechCassette Batch request not recognized.\n" +
                   "\tPRC = 55\n" +
                   "\tSRC = 0");
        }
        // Unknown batch request types abort with the same codes as unknown order requests, again
        // without committing.
        throw new ETillAbortOperation((short)55, (short)0);
      }
    }
    else if (cassetteReq instanceof AdminRequest) {
      // Admin requests get the non-null protocol table built above, not the raw value from the
      // request.
      serviceAdminRequest((AdminRequest)cassetteReq,protocolKeywords,(APIResponse)cassetteReply);
    }
    else {
      if (Trace.isAnyoneTracing()) {
        Trace.traceErrorOccurred("Paymentech",
                                 "PaymentechCassette Request not recognized.\n" +
                                 "\tPRC = 55\n" +
                                 "\tSRC = 0");
      }
      // A request that is neither an order, a batch nor an admin request aborts before any handler
      // runs.
      throw new ETillAbortOperation((short)55, (short)0);
    }
    // The commit is reached only when the chosen handler returns normally. Any exception from a
    // handler or from the checks above propagates with the thread's work uncommitted.
    Supervisor.getThreadCommitPoint().commit();
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.service()");
    }
  }
  
  private void traceParameters(ParameterTable keywords)
  {
    // The assignment compiles, so ParameterTable is a Hashtable subtype, and the raw keys
    // enumeration can be walked directly.
    Hashtable table = keywords;
    String key;
    Object data;
    // Hashtable key order is unspecified, so keywords may appear in any order in the trace, and
    // the order can differ between calls.
    Enumeration keys = table.keys();
    StringBuffer buf = new StringBuffer(0);
    
    // Uses the platform line separator, so the trace text breaks lines the way the host system
    // expects.
    String newline = System.getProperty("line.separator");
    
    buf.append("Cassette Keywords" + newline);
    
    // Card data and passwords are masked in the trace
    while (keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      data = keywords.get(key);
      // Masks have a fixed length whatever the value. A 16-digit $PAN and a 13-digit one both
      // print as ten asterisks, so the trace does not reveal the card number's length either.
      if (key.equals("$PAN")) {
        buf.append(key + " = " +
                   "**********"+ newline);
      }
      else if (key.equals("$EXPIRY")) {
        buf.append(key + " = " +
                   "******"+ newline);
      }
      else if (key.equals("$CARDVERIFYCODE")
               || key.equals("$PRESENTERPASSWORD")
               || key.equals("$SUBMITTERPASSWORD")) {
        buf.append(key + " = " +
                   "********"+ newline);
      }
      else {
        // A null value is written as the text "null" by string concatenation; for example a key $X
        // with a null value would print as "$X = null".
        buf.append(key + " = " +
                   (data != null ? data.toString() : null) + newline);
      }
    }

    // The whole keyword list goes out as a single API-command trace entry, after all masking is
    // done.
    Trace.traceApiCommand("Paymentech", "\nCassetteService\n",
                          "\n" + buf.toString());
  }
  
  private void serviceAdminRequest(AdminRequest adminRequest, 
                                   ParameterTable protocolData,
                                   APIResponse adminResp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.serviceAdminRequest()");
    }

    // In validation mode the request is only checked, and nothing is created, changed or deleted.
    // Otherwise the processing path performs the change.
    if (adminRequest.validationMode()) {
      validateAdminRequest(adminRequest, protocolData, adminResp);
    }
    else {
      processAdminRequest(adminRequest, protocolData, adminResp);
    }
    
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.serviceAdminRequest()");
    }
  }

  private void validateAdminRequest(AdminRequest adminRequest,
                                    ParameterTable protocolData,
                                    APIResponse adminResp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.validateAdminRequest()");
    }

    // Only five tokens get specific checks: the ones whose processing branches create or modify a
    // payment system, modify the cassette admin, or create or modify an account. Every other
    // token, including deletes, starts, stops and divisions, passes with return codes 0 and 0.
    switch (adminRequest.getToken()) {
      case 1256:
        PaymentechPaymentSystem.validateCreateRequest(adminRequest, adminResp);
        break;
      case 1257:
        PaymentechPaymentSystem.validateModifyRequest(adminRequest, adminResp);
        break;
      case 1252:
        PaymentechCassetteAdmin.validateModifyRequest(adminRequest, adminResp);
        break;
      case 1259:
        PaymentechAccount.validateCreateRequest(adminRequest, adminResp);
        break;
      case 1260:
        PaymentechAccount.validateModifyRequest(adminRequest, adminResp);
        break;
      default:
        // Because unknown tokens pass here, an unsupported token is only rejected later, in
        // processAdminRequest, where it gets code 55.
        adminResp.setReturnCodes((short)0, (short)0);
        break;
    }
    
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                              "PaymentechCassette.validateAdminRequest()");
    }
  }
 
  private void processAdminRequest(AdminRequest adminRequest,
                                   ParameterTable protocolData,
                                   APIResponse adminResp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               "PaymentechCassette.processAdminRequest()");
    }

    PaymentechPaymentSystem paySystem;
    PaymentechDivision division;
    PaymentechAccount account;
    // These keywords are read straight from the request and may be null when the request carries
    // none. The division branches use the protocolData parameter instead, which service never
    // leaves null.
    ParameterTable protocolKeywords = (ParameterTable)((APIRequest)adminRequest).getProtocolData();

    switch (adminRequest.getToken()) {
      // Stops the shared link and drops the reference. A second request with the same token finds
      // null and only reports success; nothing here creates a new link.
      case 1274:
        if (paymentechLLP != null) {
          paymentechLLP.stop();
          paymentechLLP = null;
        }
        adminResp.setReturnCodes((short)0, (short)0);
        break;
      case 1252:
        // The single cassette admin object modifies itself from the request and its protocol
        // keywords.
        PaymentechCassetteAdmin.obtainObject().modifyObject(adminRequest,
                                                          protocolKeywords,
                                                          adminResp);
        break;
      case 1256:
        // Payment systems are looked up by the request's MERCHANTNUMBER. An existing one aborts
        // with codes 8 and 202 before createObject runs, so no duplicate is made.
        paySystem =
          PaymentechPaymentSystem.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (paySystem != null) {
          throw new ETillAbortOperation((short)8,
                                        (short)202);
        }
        PaymentechPaymentSystem.createObject(adminRequest, protocolKeywords, adminResp);
        break;
      case 1257:
        // Across these branches, code 8 means the object already exists and code 2 means it is
        // missing. The second code is 202 for payment systems, 203 for accounts and 10030 for
        // divisions.
        paySystem =
          PaymentechPaymentSystem.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (paySystem == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)202);
        }
        paySystem.modifyObject(adminRequest, protocolKeywords, adminResp);
        break;
      case 1258:
        paySystem =
          PaymentechPaymentSystem.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (paySystem == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)202);
        }
        // The missing check runs first, so deleteObject is only ever called on a payment system
        // that exists.
        paySystem.deleteObject(adminRequest, protocolKeywords, adminResp);
        break;
      case 1259:
        account =
          PaymentechAccount.retrieveAccount((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (account != null) {
          throw new ETillAbortOperation((short)8,
                                        (short)203);
        }
        // The constructor alone creates the account from the request; the new reference is not
        // used again in this method.
        account = new PaymentechAccount(adminRequest, adminResp);
        break;
      case 1260:
        account =
          PaymentechAccount.retrieveAccount((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (account == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)203);
        }
        // Validation of this change happens in the validation pass, through
        // PaymentechAccount.validateModifyRequest.
        account.modifyAccount(adminRequest, adminResp);
        break;
      case 1261:
        account =
          PaymentechAccount.retrieveAccount((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (account == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)203);
        }
        account.deleteAccount(adminRequest, adminResp);
        break;
      case 1265:
        // Divisions are keyed by both the merchant number and the $DIVISIONNUMBER keyword, so one
        // merchant can have several divisions.
        division = PaymentechDivision.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"),(String)protocolData.get("$DIVISIONNUMBER"));
        if (division != null) {
          throw new ETillAbortOperation((short)8,
                                        (short)10030);
        }
        // Division creation is validated here, in the processing pass, because the validation
        // switch has no case for this token. A validation failure therefore happens before
        // createObject in the same call.
        PaymentechDivision.validateCreateRequest(adminRequest, protocolData, adminResp);
        PaymentechDivision.createObject(adminRequest, protocolData, adminResp);
        break;
      case 1267:
        division = PaymentechDivision.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"),(String)protocolData.get("$DIVISIONNUMBER"));
        // Deleting a division that does not exist aborts with codes 2 and 10030 before
        // deleteObject is called.
        if (division == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)10030);
        }
        division.deleteObject(adminRequest, protocolData, adminResp);
        break;
      case 1272:
        paySystem =
          PaymentechPaymentSystem.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (paySystem == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)202);
        }
        // Starting, like the other branches here, requires an existing payment system for the
        // merchant number.
        paySystem.startObject(adminRequest, adminResp);
        break;
      case 1273:
        account =
          PaymentechAccount.retrieveAccount((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (account == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)203);
        }
        // Account start and stop follow the same lookup-then-act pattern, with 203 as the second
        // code when the account is missing.
        account.startAccount(adminRequest, adminResp);
        break;
        
      case 1275:
        paySystem =
          PaymentechPaymentSystem.obtainObject((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (paySystem == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)202);
        }
        // Stopping a payment system does not touch the shared link; only the token handled at the
        // top of this switch stops it.
        paySystem.stopObject(adminRequest, adminResp);
        break;
      case 1276:
        account =
          PaymentechAccount.retrieveAccount((String)adminRequest.getValue("MERCHANTNUMBER"));
        if (account == null) {
          throw new ETillAbortOperation((short)2,
                                        (short)203);
        }
        account.stopAccount(adminRequest, adminResp);
        break;

      default:
        // Unlike service, an unknown token here does not throw. Codes 55 and 0 are set on the
        // response, the method returns normally, and service still commits.
        adminResp.setReturnCodes((short)55, (short)0);
        break;
    }

    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechCassette.processAdminRequest()");
    }
  }
}
