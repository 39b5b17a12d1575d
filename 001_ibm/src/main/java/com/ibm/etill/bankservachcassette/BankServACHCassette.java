/*
 * Connects an ACH payment back end to the payment framework as a cassette. The setup methods
 * create the cassette's 3DES key, load the admin, payment-system and account records, and build
 * the HTTP parameters that BankServClient uses. Every framework request comes in through service,
 * which routes it by type: order requests go to the BankServACHOrder attached to the order, batch
 * requests go to the BankServACHBatch attached to the batch, and admin requests go to a validate
 * or process switch keyed on the request token. When the handler returns normally, service commits
 * the thread's commit point. A static validator table bounds the protocol and admin keywords, and
 * two static flags read from system properties are exposed through inTestMode and doingLoopback.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.bankservcommon.communications.BankServClient;
import com.ibm.etill.bankservcommon.communications.BankServHttpParms;
import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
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
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Declared final, so behaviour changes belong here or in the order, batch, payment, account and
 * admin classes it creates, not in a subclass.
 */
final public class BankServACHCassette extends Cassette
	implements BankServACHConstants, BankServReturnCodes
{

	private static String Copyright() 
	{
	  return
		" Licensed Materials - Property of Example Vendor (c) Copyright" +
		" Example Vendor Corporation 1997, 2001." +
		"  All Rights Reserved." +
		"   US Government Users Restricted Rights - Use, duplication or" +
		"  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	}  
	
  /**
   * Maps each keyword name, leading $ included, to the validator the framework gets from
   * getParameterValidationTable. It is static and filled once in the static block below, so every
   * instance of this cassette shares the same entries.
   */
  private static final Hashtable validationTable = new Hashtable();

  /**
   * Encoding name handed to every string-based validator below. It is a non-final static, so
   * reassigning it later would not change validators already built during class loading.
   */
  private static String ISO8859_1 = "ISO8859_1";
  
  /**
   * Each StringValidator entry passes the keyword, a message number, a boolean flag, two int
   * bounds and the encoding. The protocol keywords use message numbers around 1100, and the
   * administrative ones use numbers from 10001 up.
   */
  static
  {
    validationTable.put("$BUYERNAME", 
      new StringValidator(
        "$BUYERNAME", 
        (short) 1105, 
        false, 
        2, 
        80,
        ISO8859_1));

    validationTable.put("$STREETADDRESS", 
      new StringValidator(
        "$STREETADDRESS", 
        (short) 1093, 
        false, 
        3, 
        50,
        ISO8859_1));

    validationTable.put("$STREETADDRESS2", 
      new StringValidator(
        "$STREETADDRESS2", 
        (short) 1106, 
        true, 
        3, 
        50,
        ISO8859_1));
        
    validationTable.put("$CITY", 
      new StringValidator(
        "$CITY", 
        (short) 1094, 
        false, 
        2, 
        50,
        ISO8859_1));        
        
    // Uses StateCodeValidationItem rather than a plain StringValidator, but with the same argument
    // layout, and 2 and 2 as its int bounds.
    validationTable.put("$STATEPROVINCE", 
      new StateCodeValidationItem(
        "$STATEPROVINCE",
        (short) 1095,
        false,
        2,
        2,
        ISO8859_1));
        
    // Bounds of 5 and 9 let both a five-character and a nine-character postal value through, with
    // the same boolean flag as the other required address fields.
    validationTable.put("$POSTALCODE", 
      new StringValidator(
        "$POSTALCODE", 
        (short) 1096, 
        false, 
        5, 
        9,
        ISO8859_1));
        
    // Like the state entry, the country code has its own validator class, with both int bounds set
    // to 2.
    validationTable.put("$COUNTRYCODE", 
      new CountryCodeValidationItem(
        "$COUNTRYCODE", 
        (short) 1092, 
        false, 
        2, 
        2,
        ISO8859_1));
        
    validationTable.put("$PHONENUMBER", 
      new StringValidator(
        "$PHONENUMBER", 
        (short) 1107, 
        false, 
        1, 
        10, 
        ISO8859_1));
        
    validationTable.put("$EMAILADDRESS", 
      new StringValidator(
        "$EMAILADDRESS",
        (short) 1108,
        true, 
        1, 
        49,
        ISO8859_1));

    // The Long range 1 to 999999999 is the largest number that fits in nine digits, which matches
    // the 9 and 9 int bounds. An all-zero routing number is therefore below the lower bound.
    validationTable.put("$CHECKROUTINGNUMBER", 
      new NumericStringValidator(
        "$CHECKROUTINGNUMBER", 
        (short) 1109,
        false, 
        9, 
        9, 
        new Long(1L),
        new Long(999999999L)));
    // 99999999999999999L is seventeen nines, about 1e17, which is well below Long.MAX_VALUE of
    // about 9.2e18. The literal therefore fits in a long and matches the upper int bound of 17.
    validationTable.put("$CHECKINGACCOUNTNUMBER", 
      new NumericStringValidator(
        "$CHECKINGACCOUNTNUMBER", 
        (short) 1110, 
        false, 
        1, 
        17, 
        new Long(1L),
        new Long(99999999999999999L)));
        
    // Four-digit numeric range 0 to 9999. Unlike the account and routing numbers, the lower bound
    // here is 0.
    validationTable.put("$BATCHCLOSETIME", 
      new NumericStringValidator(
        "$BATCHCLOSETIME", 
        (short) 1099, 
        true, 
        4, 
        4, 
        new Long(0L),
        new Long(9999L)));
        
    /*------ Administrative parameters ------*/
    validationTable.put("$MERCHANTPIN", 
      new StringValidator(
        "$MERCHANTPIN",
        (short) 10001,
        false,
        1,
        200,
        ISO8859_1));
        
    // Each IntegerValidator below passes the keyword, a message number, true, a lower bound of 0
    // and a second bound. That second bound is null for every entry except $SOCKSPORTNUMBER.
    validationTable.put("$CONNECTTIMEOUT", 
      new IntegerValidator(
        "$CONNECTTIMEOUT",
        (short) 10005,
        true,
        new Integer(0),
        null));
        
    validationTable.put("$READTIMEOUT", 
      new IntegerValidator(
        "$READTIMEOUT",
        (short) 10008,
        true,
        new Integer(0),
        null));
        
    validationTable.put("$CONNECTRETRIES", 
      new IntegerValidator(
        "$CONNECTRETRIES",
        (short) 10011,
        true,
        new Integer(0),
        null));
        
    validationTable.put("$MAXRETRIES", 
      new IntegerValidator(
        "$MAXRETRIES",
        (short) 10009,
        true,
        new Integer(0),
        null));

    validationTable.put("$ATTEMPTINTERVAL",
      new IntegerValidator(
        "$ATTEMPTINTERVAL",
        (short) 10002,
        true,
        new Integer(0),
        null));
        
    validationTable.put("$MAXATTEMPTS", 
      new IntegerValidator(
        "$MAXATTEMPTS",
        (short) 10003,
        true,
        new Integer(0),
        null));
        
    // initializeCassette reads the URL from the admin record and passes it to BankServHttpParms. A
    // value the URL parser rejects makes initialization abort with (12, 30010).
    validationTable.put("$BANKSERVURL", 
      new StringValidator(
        "$BANKSERVURL",
        (short) 10004,
        false,
        1,
        254,
        ISO8859_1));
        
    // This is the only string entry whose first int bound is 0 rather than 1 or more.
    validationTable.put("$SOCKSHOSTNAME", 
      new StringValidator(
        "$SOCKSHOSTNAME",
        (short) 10006,
        true,
        0,
        254,
        ISO8859_1));
        
    // The upper bound of 65535 is the largest TCP port number.
    validationTable.put("$SOCKSPORTNUMBER", 
      new IntegerValidator(
        "$SOCKSPORTNUMBER",
        (short) 10007,
        true,
        new Integer(0),
        new Integer(65535)));

  }

  /**
   * Set to true only in initializeCassette, and only when the system property eTill.bankServTest
   * equals exactly "1". Nothing in this class sets it back to false, and being static it applies
   * to the whole JVM.
   */
  private static boolean testMode = false;
  public static boolean inTestMode() { 
  	return testMode; 
  }
  
  /**
   * Set to true whenever the system property eTill.bankServLoopback exists at all, whatever its
   * value. An empty string or "0" also turns it on, and nothing here clears it.
   */
  private static boolean loopback = false;
  public static boolean doingLoopback() {
  	return loopback;
  }

  private BankServClient bankServClient = null;

  /**
   * Confirms that the resource bundle ID passed by the framework equals "BankServACH", the ID this
   * class passes to every Trace and ErrorLog call. A different or null ID logs message 1001 with
   * the expected and received IDs, then throws ETillCassetteException, so the exit trace never
   * runs.
   */
  public void setMessageID(String msgID)
  {
    if (Trace.isAnyoneTracing())
    {      
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.setMessageID()");
    }

    if (!"BankServACH".equals(msgID))
    {
      if (Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("BankServACH", 
          "BankServACHCassette Resource bundle ID from framework does not match the constant used in the cassette\n\tPRC = 15\n\tSRC = 20001");
      }

      ErrorLog.logError(
        "BankServACH", 
        "1001", 
        null, 
        "BankServACH", 
        msgID);
      
      throw new ETillCassetteException(); 
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.setMessageID()");
    }
  }

  /**
   * Loads persistent state in a fixed sequence: key first, then the admin record, then the
   * payment-system records, then the accounts. An ETillAbortOperation from any step propagates and
   * leaves the later steps undone.
   */
  public void readCassetteConfig()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.readCassetteConfig()");
    }

    initializeCassetteKeyAdmin();
  
    BankServACHCassetteAdmin.initializeClass();  // Cassetteadmin
    BankServACHPaymentSystem.initializeClass(); // Payment system records
    BankServACHAccount.resurrectAccounts();  // BankServAccount records

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.readCassetteConfig()");
    }
  }

  // Generates the cassette's 3DES key if it does not exist yet
  private void initializeCassetteKeyAdmin()
  {
    // This method declares no checked exceptions, so ETillCassetteException must be unchecked. The
    // caught exception's text survives only in the trace output, not in the exception that is
    // thrown.
    try
    {
      if (!KeyAdmin.doesKeyExist("BankServACHCassette",
                                   "3DES")) {
        KeyAdmin.generateCryptoKey(
          "BankServACHCassette","3DES");
      }
    }
    catch (ETillAbortOperation toa)
    {
      if (Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("BankServACH",
          "Encryption error: " + toa.toString());
      }
      throw new ETillCassetteException("Key encryption error");
    }
  }

  /**
   * Delegates all checking to BankServACHAccount.verifyAccounts. Any ETillAbortOperation it raises
   * reaches the caller unchanged.
   */
  public void verifyConfig()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.verifyConfig()");
    }

    BankServACHAccount.verifyAccounts();

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.verifyConfig()");
    }
  }

  /**
   * Sets the two static flags from system properties and builds BankServHttpParms from the admin
   * record. It installs those parameters on BankServClient and then initializes the account
   * records.
   */
  public void initializeCassette()
    throws ETillAbortOperation
  {
	  if (Trace.isAnyoneTracing())
	  {
			Trace.traceFunctionEntry("BankServACH", 
			  "BankServACHCassette.initializeCassette()");
		}	

		String bankServTest = System.getProperty("eTill.bankServTest");
		if (bankServTest != null && bankServTest.equals("1"))
			testMode = true;
			
		String bankServLoopback = System.getProperty("eTill.bankServLoopback");
		if (bankServLoopback != null)
			loopback = true;
			
		// Reads the URL, the SOCKS host and port, and the retry, attempt and timeout settings from
		// the single admin object returned by obtainObject.
		BankServACHCassetteAdmin ca = BankServACHCassetteAdmin.obtainObject();
		String url = ca.bankServURL();
		String socksHostName = ca.socksHostName();
		int socksHostPort = ca.socksPortNumber();
		
		BankServHttpParms params = null;
		try {
			 // Null arguments and the two booleans go to BankServHttpParms exactly as written. The
			 // constructor's two checked exceptions are translated below; any other exception is
			 // not caught here.
			 params = new BankServHttpParms(url, null, 
				socksHostName, socksHostPort, null, null, 
				ca.connectRetries(), ca.maxRetries(),
				ca.attemptInterval(), ca.maxAttempts(), 
				ca.connectTimeout(), ca.readTimeout(), true, false);
			
		} catch(UnknownHostException e) {
			// A host that cannot be resolved becomes return codes (12, 306), and a malformed URL
			// becomes (12, 30010). Either way the accounts are never initialized.
			throw(new ETillAbortOperation(
	      	(short)12, (short)306));
    } catch(MalformedURLException e) {
			throw(new ETillAbortOperation(
	      	(short)12, (short)30010));
		}
		
		// The parameters go to a static method of BankServClient, so they are not tied to this
		// cassette instance. The accounts are initialized only after this call.
		BankServClient.setHttpParms(params);
				
		// Initialize each member of this set of BankServAccount records:
		BankServACHAccount.initializeAccounts();
		
		if (Trace.isAnyoneTracing())
	  {
			Trace.traceFunctionExit("BankServACH", 
			  "BankServACHCassette.initializeCassette()");
		} 
	}

  /**
   * Returns a new, empty Vector on each call, so this cassette opens no communication points;
   * destroyComPoints correspondingly does nothing but trace.
   */
  public Vector createComPoints()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.createComPoints()");
    }

    Vector cp = new Vector();

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.createComPoints()");
    }

    return cp;
  }

  /**
   * Only logs informational message 1002. shutdown logs 1003 in the same way.
   */
  public void start()
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.start()");
    }

    ErrorLog.logInfo(
      "BankServACH", 
      "1002", 
      null);
      
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.start()");
    }
  }

  /**
   * Returns the shared static Hashtable itself, not a copy, so any change a caller makes to it
   * affects every later validation.
   */
  public Hashtable getParameterValidationTable()
  {
    return validationTable;
  }

  /**
   * Builds a new BankServACHOrder from the framework Order together with the request's protocol
   * keywords, passing this cassette along with them.
   */
  public CassetteOrder newCassetteOrder(Order fo, 
    ParameterTable protocolKeywords)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.newCassetteOrder()");
    }

    BankServACHOrder co = new BankServACHOrder(this, fo, protocolKeywords);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.newCassetteOrder()");
    }

    return co;
  }

  /**
   * Rebuilds a BankServACHOrder from the framework Order alone, with no keywords. service later
   * casts the order's cassette-side object back to BankServACHOrder.
   */
  public CassetteOrder resurrectCassetteOrder(Order fo)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.resurrectCassetteOrder()");
    }

    BankServACHOrder co = new BankServACHOrder(this, fo);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.resurrectCassetteOrder()");
    }

    return co;
  }

  /**
   * Unlike orders and batches, payments are constructed without a reference to this cassette.
   */
  public CassetteTransaction newCassettePayment(Payment fp, 
    ParameterTable protocolKeywords)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.newCassettePayment()");
    }

    BankServACHPayment cp = new BankServACHPayment(fp, protocolKeywords);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.newCassettePayment()");
    }

    return cp;
  }

  public CassetteTransaction resurrectCassettePayment(Payment fp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.resurrectCassettePayment()");
    }

    BankServACHPayment cp = new BankServACHPayment(fp);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.resurrectCassettePayment()");
    }

    return cp;
  }

  /**
   * Credits get no cassette-side object: this method and resurrectCassetteCredit both return null
   * after tracing.
   */
  public CassetteTransaction newCassetteCredit(Credit fc, 
    ParameterTable protocolKeywords)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.newCassetteCredit()");
    }


    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.newCassetteCredit()");
    }

    return null;
  }

  public CassetteTransaction resurrectCassetteCredit(Credit fc)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.resurrectCassetteCredit()");
    }



    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.resurrectCassetteCredit()");
    }

    return null;
  }

  /**
   * Batches follow the same pattern as orders: new passes keywords and this cassette, while
   * resurrect passes only the framework Batch and this cassette.
   */
  public CassetteBatch newCassetteBatch(Batch fb, 
    ParameterTable protocolKeywords)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.newCassetteBatch()");
    }

    BankServACHBatch cb = new BankServACHBatch(this, fb, protocolKeywords);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.newCassetteBatch()");
    }

    return cb;
  }

  public CassetteBatch resurrectCassetteBatch(Batch fb)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.resurrectCassetteBatch()");
    }

    BankServACHBatch cb = new BankServACHBatch(this, fb);

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.resurrectCassetteBatch()");
    }

    return cb;
  }

  /**
   * Never returns normally. It traces, logs message 1000 naming this method, and throws
   * ETillCassetteException with message 1000 looked up using the method name as its single insert.
   */
  public ProtocolRequest createProtocolRequest(ETillConnection conn)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.createProtocolRequest()");
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceErrorOccurred("BankServACH", 
        "BankServACHCassette The createProtocolRequest() method was called.\n\tPRC = 15\n\tSRC = 20000");
    }

    ErrorLog.logError(
      "BankServACH", 
      "1000", 
      null, 
      "BankServACHCassette.createProtocolRequest()");

    // The Vector holds the insert values substituted into message 1000 for the exception text.
    Vector v = new Vector();
    v.addElement("BankServACHCassette.createProtocolRequest()");
   
    throw new ETillCassetteException(
      ErrorLog.lookupMessage("BankServACH", "1000", v));
  }

  public void destroyComPoints()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.destroyComPoints()");
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.destroyComPoints()");
    }
  }

  public void shutdown()
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.shutdown()");
    }

    ErrorLog.logInfo(
      "BankServACH", 
      "1003", 
      null);
      
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.shutdown()");
    }
  }

  /**
   * The framework is told that accept-payment is supported and receive-payment is not.
   */
  public boolean isAcceptPaymentSupported()
  {
    return true;
  }

  public boolean isReceivePaymentSupported()
  {
    return false;
  }

  /**
   * Delegates with a null pending operation. Only acceptPayment, approve, deposit, depositReversal
   * and batchClose receive the pc argument in the three-argument form.
   */
  public void service(CassetteRequest cr, CassetteResponse rsp)
    throws ETillAbortOperation
  {
    service(cr, rsp, null);
  }

  public void service(CassetteRequest cr, CassetteResponse rsp,
    BankServACHPendingOperation pc)
    throws ETillAbortOperation
  {
    // The protocol keywords are dumped only while tracing is on. The request is cast to APIRequest
    // here, and a request with no protocol data is traced as an empty table.
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.service()");

      ParameterTable request;
      if (((APIRequest)cr).getProtocolData() != null)
        request = ((APIRequest)cr).getProtocolData();
      else
        request = new ParameterTable();

      traceParameters(cr.getToken(), request);
    }

    // The cast assumes the order's cassette-side object was produced by newCassetteOrder or
    // resurrectCassetteOrder. The instanceof tests run top to bottom, so the first matching branch
    // handles the request.
    if (cr instanceof OrderRequest)
    {
      BankServACHOrder order = (BankServACHOrder)
      ((OrderRequest)cr).getOrder().getCassetteOrder();
 
      if (cr instanceof ReceivePaymentRequest)
      {
        order.receivePayment((ReceivePaymentRequest)cr, 
          (APIResponse)rsp);
      }
      else if (cr instanceof AcceptPaymentRequest)
      {
        order.acceptPayment((AcceptPaymentRequest)cr, 
          (APIResponse)rsp, pc);
      }
      else if (cr instanceof CancelOrderRequest)
      {
        order.cancelOrder((CancelOrderRequest)cr, 
          (APIResponse)rsp);
      }
      else if (cr instanceof CloseOrderRequest)
      {
        order.closeOrder((CloseOrderRequest)cr, 
          (APIResponse)rsp);
      }
      else if (cr instanceof ApproveRequest)
      {
        order.approve((ApproveRequest)cr,(APIResponse)rsp,pc);
      }
      else if (cr instanceof ApproveReversalRequest)
      {
        order.approveReversal((ApproveReversalRequest)cr,
          (APIResponse)rsp);
      }
      else if (cr instanceof DepositRequest)
      {
        order.deposit((DepositRequest)cr,
          (APIResponse)rsp,pc);
      }
      else if (cr instanceof DepositReversalRequest)
      {
        order.depositReversal((DepositReversalRequest)cr, 
          (APIResponse)rsp,pc);
      }
      else if (cr instanceof RefundRequest)
      {
        order.refund((RefundRequest)cr,(APIResponse)rsp);
      }
      else if (cr instanceof RefundReversalRequest)
      {
        order.refundReversal((RefundReversalRequest)cr, 
          (APIResponse)rsp);
      }
      else
      {
        if (Trace.isAnyoneTracing())
        {
          Trace.traceErrorOccurred("BankServACH", 
            "BankServACHCassette Order request not recognized.\n\tPRC = 55\n\tSRC = 0");
        }

        // An order request of an unhandled type aborts with (55, 0) before the commit point is
        // reached.
        throw new ETillAbortOperation(
          (short)55, (short)0);
      }
    }
    else if (cr instanceof BatchRequest)
    {
      // Batch requests resolve to the BankServACHBatch created by newCassetteBatch or
      // resurrectCassetteBatch, using the same cast pattern as orders.
      BankServACHBatch batch = (BankServACHBatch)
      ((BatchRequest)cr).getBatch().getCassetteBatch();

      if (cr instanceof BatchOpenRequest)
      {
        batch.batchOpen((BatchOpenRequest)cr, (APIResponse)rsp);
      }
      else if (cr instanceof BatchCloseRequest)
      {
        batch.batchClose((BatchCloseRequest)cr,
          (APIResponse)rsp, pc);
      }
      else if (cr instanceof DeleteBatchRequest)
      {
        batch.batchDelete((DeleteBatchRequest)cr, 
          (APIResponse)rsp);
      }
      else
      {
        if (Trace.isAnyoneTracing())
        {
          Trace.traceErrorOccurred("BankServACH", 
            "BankServACHCassette Batch request not recognized.\n\tPRC = 55\n\tSRC = 0");
        }

        throw new ETillAbortOperation(
          (short)55, (short)0);
      }
    }
    else if (cr instanceof AdminRequest)
    {
      // Admin requests skip the order and batch lookups entirely and go straight to the validate
      // or process split.
      serviceAdminRequest((AdminRequest)cr, (APIResponse)rsp);
    }
    else
    {
      if (Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("BankServACH", 
          "BankServACHCassette Request not recognized.\n\tPRC = 55\n\tSRC = 0");
      }

      throw new ETillAbortOperation(
        (short)55, (short)0);
    }

    // The commit runs only after a handler returns normally. Any exception thrown during dispatch
    // skips both the commit and the exit trace.
    Supervisor.getThreadCommitPoint().commit();

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.service()");
    }
  }

  /**
   * Builds one trace record holding the request token followed by every keyword in the table, one
   * per line, using the platform line separator.
   */
  private void traceParameters(int request, ParameterTable params)
  {
    Enumeration keys = params.keys();

    // An initial capacity of 0 is allowed; the buffer grows as lines are appended.
    StringBuffer s = new StringBuffer(0);
    String newline = System.getProperty("line.separator"); 

    s.append("Request Token = " + request + newline);
    s.append("Cassette Keywords" + newline);

    for (; keys.hasMoreElements(); )
    {
      String key = (String)keys.nextElement();
      Object value = params.get(key);

      // Account and routing numbers and the merchant PIN are replaced by fixed-width asterisks so
      // their values and lengths never reach the trace; every other keyword is traced as given,
      // with a null value printed as "null".
      if (key.equals("$CHECKINGACCOUNTNUMBER"))  // don't trace the actual account
      {
        s.append(key + " = " + "**********" + newline);
      }
      else if (key.equals("$MERCHANTPIN"))  // don't trace the PIN
      {
        s.append(key + " = " + "********" + newline);
      }
      else if (key.equals("$CHECKROUTINGNUMBER"))  // don't trace the full routing
      {
        s.append(key + " = " + "********" + newline);
      }
      else
        s.append(key + " = " + 
          (value == null ? null : value.toString()) + newline);
    }

    // The whole keyword dump goes out as a single traceApiCommand call, not one call per keyword.
    Trace.traceApiCommand("BankServACH", 
      "\nCassetteService\n",
      "\n" + s.toString());
  }     

  /**
   * The request's validation mode decides between only checking the request and actually changing
   * the records.
   */
  private void serviceAdminRequest(AdminRequest ar, APIResponse rsp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.serviceAdminRequest()");
    }

    if (ar.validationMode())
    {
      validateAdminRequest(ar, rsp);
    }
    else
    {
      processAdminRequest(ar, rsp);
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.serviceAdminRequest()");
    }
  }

  /**
   * Tokens 1252, 1256, 1257, 1259 and 1260 are checked by the record class that owns them. Every
   * other token, including 1258, 1261, 1273 and 1276, passes validation with (0, 0).
   */
  private void validateAdminRequest(AdminRequest ar, APIResponse rsp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.validateAdminRequest()");
    }

    // The validate methods receive the response, so they set its return codes themselves.
    switch (ar.getToken())
    {
      case 1252:
        BankServACHCassetteAdmin.validateModifyRequest(ar, rsp);
        break;

     case 1256:
        BankServACHPaymentSystem.validateCreateRequest(ar, rsp);
        break;

      case 1257:
        BankServACHPaymentSystem.validateModifyRequest(ar, rsp);
        break;

      case 1259:
			   BankServACHAccount.validateCreateRequest(ar,rsp);
         
         break;
         
      case 1260:
   			BankServACHAccount.validateModifyRequest(ar, rsp);
         
        break;

      default:
         rsp.setReturnCodes((short)0, (short)0);
        break;
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.validateAdminRequest()");
    }
  }

  /**
   * Each token either changes the admin record, a payment-system record found by MERCHANTNUMBER,
   * or an account record found by the same key. The existence checks run before any change is
   * made.
   */
  private void processAdminRequest(AdminRequest ar, APIResponse rsp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("BankServACH", 
        "BankServACHCassette.processAdminRequest()");
    }

    // The protocol keywords are passed to the admin and payment-system methods. The account
    // methods take only the request and response.
    ParameterTable protocolKeywords = ar.getProtocolData();

    switch (ar.getToken())
    {
      case 1252:
      {
        BankServACHCassetteAdmin cassetteObject =
          BankServACHCassetteAdmin.obtainObject();
        cassetteObject.modifyObject(ar, protocolKeywords, rsp);
        break;
      }

      case 1256:
      {
			  String merchantNumber = 
			  	(String)ar.getValue("MERCHANTNUMBER");
    		BankServACHPaymentSystem plo =
    		BankServACHPaymentSystem.obtainObject(merchantNumber);

        if (plo != null)
        {
          // Creating a payment-system record whose merchant number already exists aborts with (8,
          // 202), and nothing is created.
          throw new ETillAbortOperation((short)8,
          (short)202);
        }    			 
				 
				BankServACHPaymentSystem.createObject(ar, protocolKeywords, rsp);
        break;
      }

      case 1257:
      {
      	String merchantNumber = (String)ar.getValue("MERCHANTNUMBER");
    		BankServACHPaymentSystem plo =
    		BankServACHPaymentSystem.obtainObject(merchantNumber);
    		
        if (plo == null)
        {
          // Modify and delete on a missing payment-system record abort with (2, 202). Account
          // tokens use the same primary codes with 203 instead.
          throw new ETillAbortOperation((short)2,
            (short)202);
        }
				
				plo.modifyObject(ar, protocolKeywords, rsp);
        break;
      }

      case 1258:
      {
      	String merchantNumber = (String)ar.getValue("MERCHANTNUMBER");
    		BankServACHPaymentSystem plo =
    			BankServACHPaymentSystem.obtainObject(merchantNumber);

        if (plo == null)
        {
          throw new ETillAbortOperation((short)2,
            (short)202);
        }

				 plo.deleteObject(ar, protocolKeywords, rsp);
        break;
      }

      case 1259:
      {
         // Account records are looked up by the same MERCHANTNUMBER value that is used for
         // payment-system records.
         String userAccountName = 
         	(String)(ar.getValue("MERCHANTNUMBER"));
         BankServACHAccount bankServAccount =
            BankServACHAccount.retrieveAccount(userAccountName);
        
        if (bankServAccount != null)
        {
          // An existing account aborts the create with (8, 203) before the constructor runs.
          throw new ETillAbortOperation((short)8,
            (short)203);
        }
        
      	// The constructor takes the request and response itself, so creating the account and
      	// setting the reply both happen inside it.
      	bankServAccount = new BankServACHAccount(ar,  rsp);        
        
        break;
      }
         
   	case 1260:
   		{
         String userAccountName = (String)(ar.getValue("MERCHANTNUMBER"));
         BankServACHAccount bankServAccount =            
           BankServACHAccount.retrieveAccount(userAccountName);
            
        if (bankServAccount == null)
        {
          throw new ETillAbortOperation((short)2,
            (short)203);
        }
        // Modify, delete, start and stop all share the same guard: a missing account aborts with
        // (2, 203) before the account method is called.
        bankServAccount.modifyAccount(ar,rsp);
        break;
      }
      
    case 1261:
      {
         String userAccountName = (String)(ar.getValue("MERCHANTNUMBER"));
         BankServACHAccount bankServAccount = 
          BankServACHAccount.retrieveAccount(userAccountName);

        if (bankServAccount == null)
        {
          throw new ETillAbortOperation((short)2,
            (short)203);
        }
        bankServAccount.deleteAccount(ar, rsp);
        break;
      }
     
	case 1273:
      {
         String userAccountName = 
          (String)(ar.getValue("MERCHANTNUMBER"));
         BankServACHAccount bankServAccount =            
           BankServACHAccount.retrieveAccount(userAccountName);
        if (bankServAccount == null)
        {
          throw new ETillAbortOperation((short)2,
            (short)203);
        }
        bankServAccount.startAccount(ar,rsp);
        break;
      }
      
    case 1276:
      {
         String userAccountName = 
         	(String)(ar.getValue("MERCHANTNUMBER"));
         BankServACHAccount bankServAccount =            
          BankServACHAccount.retrieveAccount(userAccountName);
        if (bankServAccount == null)
        {
          throw new ETillAbortOperation((short)2,
            (short)203);
        }
          bankServAccount.stopAccount(ar,rsp);
        break;
      }
      
    case 1274:
      {
        // Token 1274 returns success without reading or changing any record.
        rsp.setReturnCodes((short)0, (short)0);
        break;
      }

    default:
      {
        // Unknown tokens set (55, 0) on the response instead of throwing, unlike unrecognized
        // requests in service, which abort with the same codes.
        rsp.setReturnCodes((short)55, (short)0);
        break;
      }
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("BankServACH", 
        "BankServACHCassette.processAdminRequest()");
    }
  }

}
