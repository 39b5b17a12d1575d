/*
 * Implements the VisaNet payment cassette: it holds a static table of parameter validators,
 * answers the framework's lifecycle calls, creates cassette order, payment, credit and batch
 * objects, and routes API requests. readCassetteConfig prepares the encryption key and restores
 * the admin, payment-system and account state. initializeCassette reads two system properties for
 * test and loopback mode, then builds VisaNet and FHMS VirtualNet objects and hands them to the
 * accounts. service sends order, batch and admin requests to VisaNetOrder, VisaNetBatch or the
 * admin helpers by request type, then deletes stored CVV2 data for some approvals, closes and
 * cancels before a final commit. Admin requests are either validated or processed, depending on
 * the request's validation mode, and the numeric token picks the helper.
 */
package com.ibm.etill.visanetcassette;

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
import com.ibm.etill.framework.payapi.StringValidationItem;
import com.ibm.etill.framework.payapi.validation.BooleanValidator;
import com.ibm.etill.framework.payapi.validation.IParameterValidator;
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;
import com.ibm.etill.framework.payapi.validation.NumericTokenValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.visanetcassette.link.VirtualNet;
import com.ibm.etill.visanetcassette.link.VirtualNetFactory;
import com.ibm.etill.visanetcassette.link.VisaNetTCPParms;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The cassette keeps two kinds of state. The static validation table and the test and loopback
 * flags are shared by every instance. The two VirtualNet fields belong to each instance and are
 * filled by initializeCassette.
 */
public final class VisaNetCassette
   extends Cassette
   implements VisaNetConstants, VisaNetReturnCodes
{
   
   private static String Copyright()
   {
      return " Licensed Materials - Property of Example Corp " 
            + "(c) Copyright Example Corporation 1997, 2001. "
				+ " All Rights Reserved.  " 
				+ " US Government Users Restricted Rights - "
				+ "Use, duplication or  disclosure restricted by "
				+ "GSA ADP Schedule Contract with Example Corp.";
   }
   
   
   /**
    * Parameter validation table.
    */
   private static final Hashtable validationTable = new Hashtable();
   
   /**
    * True if we are doing test mode processing.
    */
   private static boolean testMode = false;
   
   /**
    * Query for test mode.
    */
   public static boolean inTestMode()
   {
      // Reflects the static flag that initializeCassette sets. It reads false until that method
      // has seen the test property, and the value is shared by every instance.
      return testMode;
   }
   
   
   
   /**
    * True if we are executing loopback thru a Virtual Network object.
    */
   private static boolean loopback = false;
   
   /**
    * Query for loopback.
    */
   public static boolean doingLoopback()
   {
      // Like inTestMode, this reads a static flag that only initializeCassette sets to true. Once
      // set, nothing in this class sets it back to false.
      return loopback;
   }
   
   
   
   /**
    * The VisaNet communication objects for VisaNet and FHMS.
    */
   private VirtualNet vitalCommObject = null;
   /**
    * Both communication objects stay null until initializeCassette assigns them. They remain null
    * when neither network is configured, and admin token 1274 stops them and sets them back to
    * null.
    */
   private VirtualNet fhmsCommObject = null;
   
   
   /**
    * Code to use for checking string lengths and character sets.
    */
   private static String ISO8859_1 = "ISO8859_1";
   
   
   /**
    * Static initializer: builds the parameter validation table.
    */
   static
   {
      // Setup the validators for parameters that the cassette will receive.
      // The key is the parameter name.
      // Both versions of the symbolic name are stored so that an incorrect
      // symbolic from the application will still be found in the table.
      IParameterValidator val;
      
      // clear text of PAN
      validationTable.put
         ("$PAN", new NumericStringValidator
            ("$PAN", (short) 1015, /*optional*/ false,
             /*minLen*/ 5, /*maxLen*/ 22, /*minVal*/ new Long(1),
             /*maxVal*/ null));
      
      // clear text of ExpiryDate
      validationTable.put
         ("$EXPIRY", new NumericStringValidator
            ("$EXPIRY", (short) 1016,
             /*optional*/ false,
             /*minLen*/ 6, /*maxLen*/ 6,
             /*minVal*/ new Long(1), /*maxVal*/ null));
      
      // account number token
      validationTable.put
         ("$ACCOUNTNUMBER", new NumericTokenValidator
            ("$ACCOUNTNUMBER",
             (short) 10022));
      
      // AVS street address
      val = new StringValidator
           ("$AVS.STREETADDRESS",
            (short) 1053, /*optional*/ false,
             /*minLen*/ 1, /*maxLen*/ 24, ISO8859_1);
      // The same validator instance is stored under the full key and the short alias key. Either
      // spelling from an application is therefore checked against identical bounds: 1 to 24
      // characters in the ISO8859_1 charset.
      validationTable.put("$AVS.STREETADDRESS", val);
      validationTable.put("$AVS.STREETADDR", val);
      
      // AVS postal code
      validationTable.put
         ("$AVS.POSTALCODE", new StringValidator
            ("$AVS.POSTALCODE",
             (short) 1056, /*optional*/ false,
             /*minLen*/ 5, /*maxLen*/ 9, ISO8859_1));
      
      // Purchase order number
      val = new StringValidator
         ("$PURCHASEORDERNUMBER",
          (short) 10001, /*optional*/ false,
          /*minLen*/ 1, /*maxLen*/ 25, ISO8859_1);
      // Full and short purchase-order keys share one validator with a 1 to 25 character limit, so
      // changing these bounds changes both spellings at once.
      validationTable.put("$PURCHASEORDERNUMBER", val);
      validationTable.put("$PURCHORDERNUM", val);
      
      // Card verify code (CVV2, CVC2, etc.)
      validationTable.put
         ("$CARDVERIFYCODE",
          new NumericStringValidator
             ("$CARDVERIFYCODE",
              (short) 10021,
              /*optional*/ false,
              /*minLen*/ 3,
              /*maxLen*/ 4,
              /*minVal*/ new Long(1),
              /*maxVal*/ null));
      
      // Number of payments
      val = new IntegerValidator
         ("$NUMBEROFPAYMENTS",
          (short) 10002,
          /*optional*/ false,
          /*minVal*/ new Integer(1), /*maxVal*/ new Integer(99));
      // Both payment-count keys share an integer validator configured for values 1 through 99.
      validationTable.put("$NUMBEROFPAYMENTS", val);
      validationTable.put("$NUMPAYMENTS", val);
      
      // Secure connection data element
      validationTable.put
         ("$SECURECONNECTION",
          new BooleanValidator
             ("$SECURECONNECTION",
              (short) 10003, /*optional*/ false));
      
      // Visa 3-D Secure CAVV and XID
      validationTable.put
         ("$VISA_CAVV",
          new StringValidator
             ("$VISA_CAVV",
              (short) 10038,
              /*optional*/ true, /*minlen*/ 20, /*maxlen*/ 28,
              ISO8859_1));
      
      // The 3-D Secure CAVV and XID entries and the UCAF entry below are marked optional, unlike
      // the card fields above. CAVV and XID are configured for 20 to 28 characters, and UCAF for
      // exactly 32.
      validationTable.put
         ("$VISA_XID",
          new StringValidator
             ("$VISA_XID",
              (short) 10039,
              /*optional*/ true, /*minlen*/ 20, /*maxlen*/ 28,
              ISO8859_1));
      
      // MasterCard UCAF
      validationTable.put
         ("$MC_UCAF",
          new StringValidator
             ("$MC_UCAF",
              (short) 10040,
              /*optional*/ true, /*minlen*/ 32, /*maxlen*/ 32,
              ISO8859_1));
      
      
      // Transaction type
      validationTable.put
         ("$TRANSACTIONTYPE",
          new StringValidator
             ("$TRANSACTIONTYPE",
              (short) 10041,
              /*optional*/ true, /*minlen*/ 1, /*maxlen*/ 2,
              ISO8859_1));
      
      // Acquirer BIN
      validationTable.put
         ("$ACQUIRERBIN",
          new NumericStringValidator
             ("$ACQUIRERBIN",
              (short) 10016,
              /*optional*/ false, /*minLen*/ 6, /*maxLen*/ 6,
              /*minVal*/ new Long(1), /*maxVal*/ new Long(999999L)));
      
      // Agent bank number
      validationTable.put
         ("$AGENTBANKNUMBER",
          new NumericStringValidator
             ("$AGENTBANKNUMBER",
              (short) 10017,
              /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 6,
              /*minVal*/ new Long(0), /*maxVal*/ new Long(999999L)));
      
      // Agent chain number
      val = new NumericStringValidator
         ("$AGENTCHAINNUMBER",
          (short) 10018,
          /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 6,
          /*minVal*/ new Long(0), /*maxVal*/ new Long(999999L));
      // The agent chain number and its short alias share bounds of 1 to 6 digits with values 0 to
      // 999999. The minimum of 0 here differs from the minimum of 1 used for the merchant number.
      validationTable.put("$AGENTCHAINNUMBER", val);
      validationTable.put("$AGENTCHAINNUM", val);
      
      // Store number
      validationTable.put
         ("$STORENUMBER",
          new NumericStringValidator
             ("$STORENUMBER",
              (short) 10019,
              /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 4,
              /*minVal*/ new Long(0), /*maxVal*/ new Long(9999)));
      
      // Terminal number
      validationTable.put
         ("$TERMINALNUMBER",
          new NumericStringValidator
             ("$TERMINALNUMBER",
              (short) 10020,
              /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 4,
              /*minVal*/ new Long(0), /*maxVal*/ new Long(9999)));
      
      // Communications host
      validationTable.put
         ("$COMMUNICATIONHOST",
          new StringValidator
             ("$COMMUNICATIONHOST",
              (short) 10034,
              /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 5,
              ISO8859_1));
      
      // FHMS merchant ID
      validationTable.put
         ("$FHMSMERCHANTID",
          new NumericStringValidator
             ("$FHMSMERCHANTID",
              (short) 10035,
              /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 12,
              /*minVal*/ new Long(1), /*maxVal*/ new Long(999999999999L)));
      
      // City code
      validationTable.put
         ("$CITYCODE",
          new StringValidator
             ("$CITYCODE",
              (short) 10008,
              /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 9,
              ISO8859_1));
      
      // VISA merchant number
      val = new NumericStringValidator
         ("$VISANETMERCHANTNUMBER",
          (short) 10009,
          /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 12,
          /*minVal*/ new Long(1), /*maxVal*/ new Long(999999999999L));
      // The merchant number is configured for 1 to 12 digits. Its maximum value of twelve nines
      // matches the 12-digit length limit, and both alias keys share this validator.
      validationTable.put("$VISANETMERCHANTNUMBER", val);
      validationTable.put("$VISANETMERCHNUM", val);
      
      // VISA merchant name
      val = new StringValidator
         ("$VISANETMERCHANTNAME",
          (short) 10010,
          /*optional*/ false, /*minLen*/ 1, /*maxLen*/ 25,
          ISO8859_1);
      // The merchant name and its short alias share a 1 to 25 character limit in ISO8859_1.
      validationTable.put("$VISANETMERCHANTNAME", val);
      validationTable.put("$VISAMERCHNAME", val);
      
      // VISA merchant location
      val = new StringValidator
         ("$MERCHANTLOCATION",
          (short) 10011,
          /*optional*/ false, /*minLen*/ 11, /*maxLen*/ 11,
          ISO8859_1);
      // The location, under either key, is configured for exactly 11 characters, since its minimum
      // and maximum lengths are equal.
      validationTable.put("$MERCHANTLOCATION", val);
      validationTable.put("$MERCHLOCATION", val);
      
      // state code
      validationTable.put
         ("$MERCHANTSTATE",
          new StringValidator
             ("$MERCHANTSTATE",
              (short) 10012,
              /*optional*/ false, /*minLen*/ 2, /*maxLen*/ 2,
              ISO8859_1));
      
      // time zone offset
      val = new NumericStringValidator
         ("$TIMEZONEDIFFERENTIAL",
          (short) 10013,
          /*optional*/ false, /*minLen*/ 3, /*maxLen*/ 3,
          /*minVal*/ new Long(1), /*maxVal*/ new Long(999L));
      // The time zone differential is configured as exactly 3 digits with a minimum value of 1, so
      // that "000" falls below the configured minimum. Both keys share the validator.
      validationTable.put("$TIMEZONEDIFFERENTIAL", val);
      validationTable.put("$TIMEZONEDIFF", val);
      
      // merchant category code (MCC)
      val = new IntegerValidator
         ("$MERCHANTCATEGORYCODE",
          (short) 10014,
          /*optional*/ false,
          /*minVal*/ new Integer(1),
          /*maxVal*/ new Integer(9999));
      // The merchant category code and its alias share an integer validator for 1 through 9999.
      validationTable.put("$MERCHANTCATEGORYCODE", val);
      validationTable.put("$MERCHANTCATCODE", val);
      
      // country code
      validationTable.put
         ("$COUNTRYCODE",
          new IntegerValidator
             ("$COUNTRYCODE",
              (short) 10015,
              /*optional*/ false,
              /*minVal*/ new Integer(1),
              /*maxVal*/ new Integer(999)));
      
      // V number
      validationTable.put
         ("$VNUMBER",
          new NumericStringValidator
             ("$VNUMBER",
              (short) 10023,
              /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 8,
              /*minVal*/ new Long(1), /*maxVal*/ new Long(99999999L)));
      
      // read timeout in sockets communication
      validationTable.put
         ("$READTIMEOUT", new IntegerValidator
             ("$READTIMEOUT",
              (short) 10036, /*optional*/ true,
              /*minVal*/ new Integer(0), /*maxVal*/ null));
      
      // Max retries on sending a single request
      validationTable.put
         ("$MAXRETRIES", new IntegerValidator
             ("$MAXRETRIES", (short) 10037,
              /*optional*/ true,
              /*minVal*/ new Integer(0), /*maxVal*/ null));
      
      // Attempt interval
      validationTable.put
         ("$ATTEMPTINTERVAL", new IntegerValidator
            ("$ATTEMPTINTERVAL",
             (short) 10005, /*optional*/ true,
             /*minVal*/ new Integer(0), /*maxVal*/ null));
      
      // Max attempts
      validationTable.put
         ("$MAXATTEMPTS", new IntegerValidator
            ("$MAXATTEMPTS",
             (short) 10006, /*optional*/ true,
             /*minVal*/ new Integer(0), /*maxVal*/ null));
      

      
      // host name for VisaNet TCP/IP connection.
      validationTable.put
         ("$HOSTNAME", new StringValidator
            ("$HOSTNAME",
             (short) 10024, /*optional*/ true,
             /*minLen*/ 1, /*maxLen*/ 254, ISO8859_1));
      
      
      // port number for VisaNet TCP/IP connection.
      validationTable.put
         ("$PORTNUMBER", new IntegerValidator
            ("$PORTNUMBER",
             (short) 10025, /*optional*/ true,
             /*minVal*/ new Integer(1), /*maxVal*/ new Integer(65535)));
      
      
      // URL for VisaNet HTTP connection.
      validationTable.put
         ("$VITALURL", new StringValidationItem
            ("$VITALURL",
             (short) 10029, /*optional*/ true,
             /*minLen*/ 1, /*maxLen*/ 254, "8859_1"));
      
      
      // host name for SOCKS proxy host, for VisaNet or FHMS.
      validationTable.put
         ("$SOCKSHOSTNAME",
          new StringValidator
             ("$SOCKSHOSTNAME",
              (short) 10026, /*optional*/ true,
              /*minLen*/ 0, /*maxLen*/ 254, ISO8859_1));
      
      
      // port number for SOCKS proxy host, for VisaNet or FHMS.
      validationTable.put
         ("$SOCKSPORTNUMBER",
          new IntegerValidator
             ("$SOCKSPORTNUMBER",
              (short) 10027, /*optional*/ true,
              /*minVal*/ new Integer(0), /*maxVal*/ new Integer(65535)));
      
      
      // host name for FHMS TCP/IP connection.
      validationTable.put
         ("$FHMSHOSTNAME", new StringValidator
            ("$FHMSHOSTNAME",
             (short) 10031, /*optional*/ true,
             /*minLen*/ 1, /*maxLen*/ 254, ISO8859_1));
      
      
      // authorization port number for FHMS TCP/IP connection.
      validationTable.put
         ("$FHMSAUTHPORTNUMBER", new IntegerValidator
            ("$FHMSAUTHPORTNUMBER",
             (short) 10032, /*optional*/ true,
             /*minVal*/ new Integer(1), /*maxVal*/ new Integer(65535)));
      
      
      // batch port number for FHMS TCP/IP connection.
      validationTable.put
         ("$FHMSBATCHPORTNUMBER",
          new IntegerValidator
             ("$FHMSBATCHPORTNUMBER",
              (short) 10033, /*optional*/ true,
              /*minVal*/ new Integer(1), /*maxVal*/ new Integer(65535)));
      
      
      // URL for FHMS HTTP connection.
      validationTable.put
         ("$FHMSURL", new StringValidator
            ("$FHMSURL", (short) 10030,
             /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 254,
             ISO8859_1));
      
      
      // Local tax amount
      validationTable.put
         ("$PCARD.LOCALTAXAMOUNT",
          new NumericStringValidator
             ("$PCARD.LOCALTAXAMOUNT",
              (short) 905,
              /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 12,
              /*minVal*/ new Long(1), /*maxVal*/ new Long(999999999999L)));
      
      // National tax amount
      validationTable.put
         ("$PCARD.NATIONALTAXAMOUNT",
          new NumericStringValidator
             ("$PCARD.NATIONALTAXAMOUNT",
              (short) 903,
              /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 12,
              /*minVal*/ new Long(1), /*maxVal*/ new Long(999999999999L)));
      
      // Tax exempt indicator
      validationTable.put
         ("$PCARD.TAXEXEMPTINDICATOR",
          new BooleanValidator
             ("$PCARD.TAXEXEMPTINDICATOR",
              (short) 910,
              /*optional*/ true));
      
      // Customer reference number
      validationTable.put
         ("$PCARD.CUSTOMERREFERENCENUMBER",
          new StringValidator
             ("$PCARD.CUSTOMERREFERENCENUMBER",
              (short) 932,
              /*optional*/ true, /*minLen*/ 1, /*maxLen*/ 17,
              ISO8859_1));
      
      /***********************************************************
          Parameter validation table entries for test mode.
      ***********************************************************/
      
      // AUTHRESPONSECODE
      validationTable.put
         ("$TEST.AUTHRESPONSECODE",
          new StringValidator
             ("$TEST.AUTHRESPONSECODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 2, /*maxLen*/ 2, ISO8859_1));
       
      // AUTHRESPONSETEXT
      validationTable.put
         ("$TEST.AUTHRESPONSETEXT",
          new StringValidator
             ("$TEST.AUTHRESPONSETEXT",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 16, /*maxLen*/ 16, ISO8859_1));
       
      // AVSRESULTCODE
      validationTable.put
         ("$TEST.AVSRESULTCODE",
          new StringValidator
             ("$TEST.AVSRESULTCODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
       
      // CVV2RESULTCODE
      validationTable.put
         ("$TEST.CVV2RESULTCODE",
          new StringValidator
             ("$TEST.CVV2RESULTCODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
      
      // CAVVRESULTCODE (optional)
      validationTable.put
         ("$TEST.CAVVRESULTCODE",
          new StringValidator
             ("$TEST.CAVVRESULTCODE",
              (short) 29000, /*optional*/ true,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
       
      // VALIDATION CODE
      validationTable.put
         ("$TEST.VALIDATIONCODE",
          new StringValidator
             ("$TEST.VALIDATIONCODE",
              (short) 29000, /*optional*/ true,
              /*minLen*/ 4, /*maxLen*/ 4, ISO8859_1));
       
      // RETURNEDACI
      validationTable.put
         ("$TEST.RETURNEDACI",
          new StringValidator
             ("$TEST.RETURNEDACI",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
       
      // APPROVALCODE
      validationTable.put
         ("$TEST.APPROVALCODE",
          new StringValidator
             ("$TEST.APPROVALCODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 6, /*maxLen*/ 6, ISO8859_1));
       
      // AUTHSOURCECODE
      validationTable.put
         ("$TEST.AUTHSOURCECODE",
          new StringValidator
             ("$TEST.AUTHSOURCECODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
       
      // LOCALTRXTIME
      validationTable.put
         ("$TEST.LOCALTRXTIME",
          new StringValidator
             ("$TEST.LOCALTRXTIME",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 6, /*maxLen*/ 6, ISO8859_1));
       
      // LOCALTRXDATE
      validationTable.put
         ("$TEST.LOCALTRXDATE",
          new StringValidator
             ("$TEST.LOCALTRXDATE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 6, /*maxLen*/ 6, ISO8859_1));
       
      // TRANSACTIONID
      validationTable.put
         ("$TEST.TRANSACTIONID",
          new StringValidator
             ("$TEST.TRANSACTIONID",
              (short) 29000, /*optional*/ true,
              /*minLen*/ 15, /*maxLen*/ 15, ISO8859_1));
       
      // RETRIEVALREFNUM
      validationTable.put
         ("$TEST.RETRIEVALREFNUM",
          new StringValidator
             ("$TEST.RETRIEVALREFNUM",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 12, /*maxLen*/ 12, ISO8859_1));
                  
      // BATCHRESPONSECODE
      validationTable.put
         ("$TEST.BATCHRESPONSECODE",
          new StringValidator
             ("$TEST.BATCHRESPONSECODE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 2, /*maxLen*/ 2, ISO8859_1));
                  
      // ERRORRECORDNUM
      validationTable.put
         ("$TEST.ERRORRECORDNUM",
          new StringValidator
             ("$TEST.ERRORRECORDNUM",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 4, /*maxLen*/ 4, ISO8859_1));
                  
      // ERRORRECORDTYPE
      validationTable.put
         ("$TEST.ERRORRECORDTYPE",
          new StringValidator
             ("$TEST.ERRORRECORDTYPE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
                  
      // ERRORFIELDNUM
      validationTable.put
         ("$TEST.ERRORFIELDNUM",
          new StringValidator
             ("$TEST.ERRORFIELDNUM",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 2, /*maxLen*/ 2, ISO8859_1));
                  
      // ERRORDATA
      validationTable.put
         ("$TEST.ERRORDATA",
          new StringValidator
             ("$TEST.ERRORDATA",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 32, /*maxLen*/ 32, ISO8859_1));
                  
      // DELAYRESPONSE
      validationTable.put
         ("$TEST.DELAYRESPONSE",
          new NumericStringValidator
             ("$TEST.DELAYRESPONSE",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1,
              /*maxLen*/ 6,
              /*minVal*/ new Long(0),
              /*maxVal*/ new Long(999999L)));

      // DONTRESPOND
      validationTable.put
         ("$TEST.DONTRESPOND",
          new StringValidator
             ("$TEST.DONTRESPOND",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 1, ISO8859_1));
       
      // RESPONSEPACKET
      validationTable.put
         ("$TEST.RESPONSEPACKET",
          new StringValidator
             ("$TEST.RESPONSEPACKET",
              (short) 29000, /*optional*/ false,
              /*minLen*/ 1, /*maxLen*/ 64, ISO8859_1));
       
   }
   
   
   
   /**
    * This method is called before anything else on each thread
    * that uses an instance of this cassette.  It is used to
    * set the message catalog ID string so that error messages
    * will be read from a particular resource bundle.
    */
   public void setMessageID(String msgID)
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.setMessageID()");
      }
      
      // The catalog ID from the framework must equal the literal "VisaNet". Any other value,
      // including null, for which equals returns false, logs message 1001 with the received ID and
      // throws an unchecked ETillCassetteException, so the method does not return normally.
      if (!"VisaNet".equals(msgID))
      {
         if (Trace.isAnyoneTracing())
         {
            Trace.traceErrorOccurred("VisaNet",
               "VisaNetCassette Resource bundle ID from framework does not match the constant used in the cassette\n\tPRC = 15\n\tSRC = 20001");
         }
         ErrorLog.logError
            ("VisaNet", "1001",
             null, "VisaNet", msgID);
         throw new ETillCassetteException();
      }
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.setMessageID()");
      }
   }
   
   
   
   /**
    * Method to read the configuration information provided by
    * the cassette administration method.
    */
   public void readCassetteConfig() throws ETillAbortOperation
   {
      // The steps run in a fixed order: make sure the 3DES key exists, initialize the cassette
      // admin class, then the payment-system class, and only then restore accounts from their
      // saved configuration. An ETillAbortOperation from the last three calls passes straight to
      // the caller.
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.readCassetteConfig()");
      }
      
      // Set up encryption key if one doesn't already exist.
      initializeKeyAdmin();
      
      // Initialize the cassette admin object.
      VisaNetCassetteAdmin.initializeClass();
      
      // Initialize the payment system admin class.
      VisaNetPaymentSystem.initializeClass();
      
      // Initialize the account objects with their saved configuration data.
      VisaNetAccount.resurrectAccounts();
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.readCassetteConfig()");
      }
   }
   
   
   
   /**
    * Create the 3DES key in the encryption key store, if it
    * doesn't already exist.
    */
   private void initializeKeyAdmin()
   {
      // A key named 3DES under the VisaNetCassette owner is generated only when the existence
      // check reports it absent. Repeated startups therefore keep the existing key instead of
      // replacing it.
      try
      {
         if (!KeyAdmin.doesKeyExist
               ("VisaNetCassette",
                "3DES"))
         {
            KeyAdmin.generateCryptoKey
               ("VisaNetCassette",
                "3DES");
         }
      }
      catch (ETillAbortOperation e)
      {  
         if (Trace.isAnyoneTracing())
         {
            Trace.traceErrorOccurred
                  ("VisaNet",
                   "Encryption error: " + e.toString());
         }
         // The checked ETillAbortOperation is replaced by an unchecked ETillCassetteException with
         // a fixed message. The original exception text goes only to the trace, and only while
         // tracing is on.
         throw new ETillCassetteException
            ("Key encryption error");
      }
   }
   
   
   
   /**
    * Method to verify correct configuration and write any
    * important warning or info messages to the log.
    */
   public void verifyConfig() throws ETillAbortOperation
   {
      // All checking is delegated to VisaNetAccount.verifyAccounts; this method adds nothing
      // beyond the trace entry and exit.
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.verifyConfig()");
      }
      
      // Verify the configured accounts.
      VisaNetAccount.verifyAccounts();
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.verifyConfig()");
      }
   }
   
   
   
   /**
    * Method to initialize the cassette (connection, timers, etc.)
    */
   public void initializeCassette() throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.initializeCassette()");
      }
      
      // Check for test mode and loopback mode.
      String visaNetTest = System.getProperty("eTill.visaNetTest");
      // Test mode needs the property eTill.visaNetTest to equal exactly "1". An absent property or
      // any other value, such as "true", leaves the static flag unchanged.
      if (visaNetTest != null && visaNetTest.equals("1"))
      {
         testMode = true;
      }
      String visaNetLoopback = System.getProperty("eTill.visaNetLoopback");
      // Unlike test mode, loopback is turned on by the mere presence of eTill.visaNetLoopback, so
      // an empty string or "0" also enables it. Both flags are static and affect every instance.
      if (visaNetLoopback != null)
      {
         loopback = true;
      }
      
      
      // The real-network path has two phases. The first reads the configuration into
      // VisaNetTCPParms objects and maps host and URL errors to abort codes. The second creates
      // VirtualNet objects from those parameters, so a bad host or URL aborts before any
      // communication object is assigned.
      if (!loopback)
      {
         VisaNetTCPParms tcpparmsVisaNet = null,
                         tcpparmsFHMS = null;
         
         TcpipHost vitalHost = null,
                   socksHost = null,
                   fhmsAuthHost = null,
                   fhmsBatchHost = null;
         try
         {
            VisaNetCassetteAdmin cassetteAdmin =
               VisaNetCassetteAdmin.obtainObject();
            
            // Read configuration parameters needed to instantiate the
            // appropriate types of Virtual Network objects, but
            // don't instantiate them until we first validate the
            // configuration parameters.
            
            // Set up Host for VisaNet
            String vitalHostName = cassetteAdmin.vitalHostName();
            
            // A missing port (null) becomes 0. For example, a configured VisaNet host name with a
            // null port gives TcpipHost(name, 0), while a port of 5000 gives TcpipHost(name,
            // 5000).
            int portNumber = (cassetteAdmin.vitalPortNumber() == null)
                             ? 0 : cassetteAdmin.vitalPortNumber().intValue();
            
            // A host object is made only for a non-null, non-empty name. An empty string counts as
            // not configured and leaves vitalHost null.
            if (vitalHostName != null && vitalHostName.length() != 0)
            {
               vitalHost = new TcpipHost(vitalHostName, portNumber);
            }

            // Set up host for FHMS
            String fhmsHostName = cassetteAdmin.fhmsHostName();
            
            int authPortNumber = (cassetteAdmin.fhmsAuthPortNumber() == null)
                                 ? 0 : cassetteAdmin.fhmsAuthPortNumber().intValue();
            
            // The FHMS auth and batch hosts are built from the same host name and differ only in
            // port, so both exist or neither does. For example, a name with auth port 5000 and a
            // null batch port gives hosts on ports 5000 and 0.
            if (fhmsHostName != null && fhmsHostName.length() != 0)
            {
               fhmsAuthHost = new TcpipHost(fhmsHostName, authPortNumber);
            }
            
            int batchPortNumber = (cassetteAdmin.fhmsBatchPortNumber() == null)
                                  ? 0 : cassetteAdmin.fhmsBatchPortNumber().intValue();
               
            if (fhmsHostName != null && fhmsHostName.length() != 0)
            {
               fhmsBatchHost = new TcpipHost(cassetteAdmin.fhmsHostName(), batchPortNumber);
            }
            
            
            // The URLs are taken as returned. Only null is tested below, so an empty URL string,
            // unlike an empty host name, is still treated as configured.
            String fhmsURL = cassetteAdmin.fhmsURL();
            String vitalURL = cassetteAdmin.vitalURL();
            
            String socksHostName = cassetteAdmin.socksHostName();
            int socksPortNumber =
                  (cassetteAdmin.socksPortNumber() == null)
                  ? 0 : cassetteAdmin.socksPortNumber().intValue();
            
            // The SOCKS host is built only from a non-empty name, with a null port read as 0, and
            // the same object is passed to both networks' parameters.
            if (socksHostName != null && socksHostName.length() != 0)
            {
               socksHost = new TcpipHost(socksHostName, socksPortNumber);
            }
                  
            // Nothing configured for either network: no comm objects.
            if (vitalURL == null && vitalHost == null)
            {
               // When neither network has a URL or a host, the method returns here, before
               // initializeAccounts. The accounts then receive no communication objects, and both
               // fields keep whatever they held.
               if (fhmsURL == null && fhmsAuthHost == null)
               {
                  if (Trace.isAnyoneTracing())
                  {
                     Trace.traceFunctionExit
                        ("VisaNet", "VisaNetCassette.initializeCassette()");
                  }
                  return;
               }
            }

            // These fixed settings are passed unchanged to both parameter objects. Only the URL,
            // the hosts, the read timeout and the retry count come from the cassette admin
            // configuration.
            final boolean usePersistentConn = true;
            final boolean validateDataExchange = false;
            final int intervalInSeconds = 30;
            final int idleTimeInMinutes = 3;
            
            // VisaNet parameters are built from a URL alone or a host alone, and the
            // secondary-host slot gets null.
            if (vitalURL != null || vitalHost != null)
            {
               tcpparmsVisaNet =
                  new VisaNetTCPParms
                        (vitalURL,
                         vitalHost,
                         null, // secondary host
                         socksHost,
                         usePersistentConn,
                         validateDataExchange,
                         intervalInSeconds,
                         idleTimeInMinutes,
                         cassetteAdmin.readTimeout(),
                         cassetteAdmin.maxRetries());
            }
            
            // FHMS puts its batch host in the secondary slot. Without a URL it needs both the auth
            // and the batch host, which by the shared-name rule above is the same as having a
            // non-empty FHMS host name.
            if (fhmsURL != null ||
                (fhmsAuthHost != null && fhmsBatchHost != null))
            {
               tcpparmsFHMS =
                  new VisaNetTCPParms
                     (fhmsURL,
                      fhmsAuthHost,
                      fhmsBatchHost,
                      socksHost,
                      usePersistentConn,
                      validateDataExchange,
                      intervalInSeconds,
                      idleTimeInMinutes,
                      cassetteAdmin.readTimeout(),
                      cassetteAdmin.maxRetries());
            }
         }
         catch (UnknownHostException e)
         {
            // An UnknownHostException raised anywhere in the configuration phase becomes an abort
            // with codes 12/306.
            throw new ETillAbortOperation
               ((short) 12,
                (short) 306);
         }
         catch (MalformedURLException e)
         {
            // A MalformedURLException from the configuration phase becomes an abort with codes
            // 12/30016.
            throw new ETillAbortOperation
               ((short) 12,
                (short) 30016);
         }
         
         
         try
         {
            // Now instantiate the Virtual Network objects.
            
            if (tcpparmsVisaNet != null)
            {
               // Objects are created VisaNet first, then FHMS. A parameter object left null means
               // that network gets no object here and its field keeps its earlier value.
               vitalCommObject =
                  VirtualNetFactory.createVirtualNet(tcpparmsVisaNet);
            }
            
            if (tcpparmsFHMS != null)
            {
               fhmsCommObject =
                  VirtualNetFactory.createVirtualNet(tcpparmsFHMS);
            }
         }
         catch (IllegalArgumentException e)
         {
            // An IllegalArgumentException from the factory becomes an abort with codes 12/30022.
            throw new ETillAbortOperation
               ((short) 12,
                (short) 30022);
         }
      }
      else
      {
         // Create special virtual net object for loopback.
         vitalCommObject = VirtualNetFactory.createVirtualNet();
         // Loopback ignores all network configuration and builds both objects with the no-argument
         // factory method, so both fields are assigned in this mode whatever is configured.
         fhmsCommObject = VirtualNetFactory.createVirtualNet();
      }
      
      // Initialize merchant accounts with the communication objects.
      VisaNetAccount.initializeAccounts(vitalCommObject, fhmsCommObject);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.initializeCassette()");
      }
   }
   
   
   
   /**
    * Method to create the communications point(s) for the
    * cassette and return them to the cassette services supervisor.
    */
   public Vector createComPoints() throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.createComPoints()");
      }
      
      // No communication points are created, so the supervisor always receives an empty vector.
      // This matches destroyComPoints, which has nothing to release.
      Vector vector = new Vector();
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.createComPoints()");
      }
      
      return vector;
   }
   
   
   
   /**
    * Method to start the cassette (enable communication, timers, etc.)
    */
   public void start()
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.start()");
      }
      
      // Start only logs informational message 1002; the network objects are built earlier, in
      // initializeCassette.
      ErrorLog.logInfo("VisaNet", "1002", null);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.start()");
      }
   }
   
   
   
   /**
    * Returns the table of validators for parameters that the
    * applications can send in API requests, keyed by parameter name.
    */
   public Hashtable getParameterValidationTable()
   {
      // Returns the shared static table itself rather than a copy. Any change a caller makes to it
      // is seen by every instance. It also holds the $TEST. keys, which all share the code 29000.
      return validationTable;
   }
   
   
   
   /**
    * Creates new cassette order.
    */
   public CassetteOrder newCassetteOrder
      (Order frameworkOrder, ParameterTable protocolData)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.newCassetteOrder()");
      }
      
      // The order receives this cassette instance as well as the framework order and protocol
      // data. The payment and credit factories below pass only the framework object and keywords.
      CassetteOrder order = new VisaNetOrder
         (this, frameworkOrder, protocolData);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.newCassetteOrder()");
      }
      
      return order;
   }
   
   

   /**
    * Recreates a cassette order object for an existing
    * framework order.
    */
   public CassetteOrder resurrectCassetteOrder(Order frameworkOrder)
      throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
            "VisaNetCassette.resurrectCassetteOrder()");
      }
      
      // The resurrected order is built from the framework order and this cassette only; no
      // protocol data is passed, unlike the new-order path.
      CassetteOrder order = new VisaNetOrder
         (this, frameworkOrder);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.resurrectCassetteOrder()");
      }
      
      return order;
   }
   
   

   /**
    * Creates new cassette payment.
    */
   public CassetteTransaction newCassettePayment
     (Payment framePayment, ParameterTable protocolKeywords)
        throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                  "VisaNetCassette.newCassettePayment()");
      }
      
      // The payment wraps the framework payment and its protocol keywords, and it is given no
      // reference to this cassette.
      CassetteTransaction payment =
         new VisaNetPayment (framePayment, protocolKeywords);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.newCassettePayment()");
      }
      
      return payment;
   }

   

   /**
    * Recreates a cassette payment object for an existing
    * framework payment.
    */
   public CassetteTransaction resurrectCassettePayment
      (Payment framePayment)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
            "VisaNetCassette.resurrectCassettePayment()");
      }
      
      // Resurrection passes only the framework payment, without protocol keywords.
      CassetteTransaction payment =
         new VisaNetPayment (framePayment);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
            "VisaNetCassette.resurrectCassettePayment()");
      }
      
      return payment;
   }



   /**
    * Creates new cassette credit.
    */
   public CassetteTransaction newCassetteCredit
      (Credit frameCredit, ParameterTable protocolKeywords)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                  "VisaNetCassette.newCassetteCredit()");
      }
      
      // Credits mirror payments: the framework credit and its protocol keywords, with no cassette
      // reference.
      CassetteTransaction credit =
         new VisaNetCredit (frameCredit, protocolKeywords);
      
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.newCassetteCredit()");
      }
      
      return credit;
   }

   

   /**
    * Recreates a cassette credit object for an existing
    * framework credit.
    */
   public CassetteTransaction resurrectCassetteCredit
      (Credit frameCredit)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
            "VisaNetCassette.resurrectCassetteCredit()");
      }

      // Only the framework credit is passed when rebuilding an existing credit.
      CassetteTransaction credit =
         new VisaNetCredit (frameCredit);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
            "VisaNetCassette.resurrectCassetteCredit()");
      }
      
      return credit;
   }
   
   

   /**
    * Creates a new cassette batch object.
    */
   public CassetteBatch newCassetteBatch
      (Batch frameBatch, ParameterTable protocolData)
          throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.newCassetteBatch()");
      }
      
      // Batches, like orders, receive this cassette along with the framework batch and protocol
      // data.
      CassetteBatch batch =
         new VisaNetBatch (this, frameBatch, protocolData);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.newCassetteBatch()");
      }
      
      return batch;
   }

   
   
   /**
    * Recreates a cassette batch object for an existing
    * framework batch.
    */
   public CassetteBatch resurrectCassetteBatch (Batch frameBatch)
      throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
            "VisaNetCassette.resurrectCassetteBatch()");
      }
      
      // The resurrected batch gets this cassette and the framework batch, without protocol data.
      CassetteBatch batch =
         new VisaNetBatch (this, frameBatch);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
            "VisaNetCassette.resurrectCassetteBatch()");
      }
      
      return batch;
   }
   
   
   
   /**
    * Not supported by this cassette: logs an internal error
    * and throws.
    */
   public ProtocolRequest createProtocolRequest
      (ETillConnection theConnection)
          throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                  "VisaNetCassette.createProtocolRequest()");
      }
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceErrorOccurred("VisaNet",
            "VisaNetCassette The createProtocolRequest() method was called.\n\tPRC = 15\n\tSRC = 20000");
      }
      
      // Log the internal error.
      ErrorLog.logError("VisaNet", "1000",
         null, "VisaNetCassette.createProtocolRequest()");
      
      // The thrown message is looked up from catalog entry 1000, with the method name as its only
      // parameter, which is the same entry and text logged just above. Every call therefore ends
      // in an ETillCassetteException.
      Vector parms = new Vector();
      parms.addElement("VisaNetCassette.createProtocolRequest()");
      throw new ETillCassetteException
         (ErrorLog.lookupMessage
            ("VisaNet", "1000", parms));
   }
   

   
   /**
    * Nothing to clean up for the communications points.
    */
   public void destroyComPoints() throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.destroyComPoints()");
      }
      
      // Nothing to do here.
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.destroyComPoints()");
      }
   }
   
   

   /**
    * Method to shutdown the cassette.
    */
   public void shutdown()
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.shutdown()");
      }
      
      // Shutdown only logs informational message 1003. It does not stop the communication objects;
      // in this class only admin token 1274 does that.
      ErrorLog.logInfo("VisaNet", "1003", null);
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.shutdown()");
      }
   }
   
      
   
   /**
    * Overriding methods from Cassette base class.
    */
   
   public boolean isAcceptPaymentSupported()
   {
      // Accept Payment requests reach VisaNetOrder.acceptPayment through service.
      return true;   // Accept Payment is supported.
   }
   
   
   
   

   public boolean isReceivePaymentSupported()
   {
      // The service dispatcher still has a ReceivePayment branch, but this flag reports the
      // function as unsupported.
      return false;   // Receive Payment is not supported.
   }
   
   
   
   public boolean isApprovalExpirationSupported()
   {
      // Approval expiration requests are routed to VisaNetOrder.approvalExpiration by service.
      return true;   // Approval Expiration is supported.
   }
   
   
   
   /**
    * Entry point for API requests.
    */
   public void service(CassetteRequest request, CassetteResponse response)
      throws ETillAbortOperation
   {
      // Delegate with no pending operation.
      service(request, response, null);
   }



   /**
    * Dispatches order, batch and admin requests, then deletes the
    * stored CVV2 data of an order once the order no longer needs it.
    */
   public void service
      (CassetteRequest request,
       CassetteResponse response,
       VisaNetPendingOperation pendingOp)
          throws ETillAbortOperation
   {
      // The work runs in three steps: route the request by type, remove stored CVV2 data for some
      // finished order states, then commit the thread's commit point. An exception from routing
      // skips the later steps.
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassette.service()");
         
         // The request is cast to APIRequest only on the tracing path. Missing protocol data is
         // traced as an empty table instead of being skipped.
         APIRequest apiRequest = (APIRequest)request;
         ParameterTable keywords = apiRequest.getProtocolData()!=null?
             apiRequest.getProtocolData():new ParameterTable();

         traceParameters(keywords);
      }
      
      // Requests are matched with instanceof in a fixed order, so a request is handled by the
      // first branch whose type it matches.
      if (request instanceof OrderRequest)
      {
         // The cassette order stored on the framework order is cast to VisaNetOrder, the type that
         // newCassetteOrder and resurrectCassetteOrder create.
         VisaNetOrder order = (VisaNetOrder)
            ((OrderRequest)request).getOrder().getCassetteOrder();
         
         if (request instanceof ReceivePaymentRequest)
         {
            order.receivePayment
               ((ReceivePaymentRequest)request, (APIResponse)response);
         }
         else if (request instanceof AcceptPaymentRequest)
         {
            // The pending operation is forwarded only to acceptPayment, approve, approveReversal
            // and batchClose; the other handlers never see it.
            order.acceptPayment
               ((AcceptPaymentRequest)request, (APIResponse)response, pendingOp);
         }
         else if (request instanceof CancelOrderRequest)
         {
            order.cancelOrder
               ((CancelOrderRequest)request, (APIResponse)response);
         }
         else if (request instanceof CloseOrderRequest)
         {
            order.closeOrder
               ((CloseOrderRequest)request, (APIResponse)response);
         }
         else if (request instanceof ApproveRequest)
         {
            order.approve
               ((ApproveRequest)request, (APIResponse)response, pendingOp);
         }
         else if (request instanceof ApproveReversalRequest)
         {
            order.approveReversal
               ((ApproveReversalRequest)request, (APIResponse)response, pendingOp);
         }
         else if (request instanceof ApprovalExpirationRequest)
         { 
            order.approvalExpiration
               ((ApprovalExpirationRequest)request, (APIResponse)response);
         }
         else if (request instanceof DepositRequest)
         {
            order.deposit(
               (DepositRequest)request, (APIResponse)response);
         }
         else if (request instanceof DepositReversalRequest)
         {
            order.depositReversal
               ((DepositReversalRequest)request, (APIResponse)response);
         }
         else if (request instanceof RefundRequest)
         {
            order.refund(
               (RefundRequest)request, (APIResponse)response);
         }
         else if (request instanceof RefundReversalRequest)
         {
            order.refundReversal
               ((RefundReversalRequest)request, (APIResponse)response);
         }
         else
         {
            if (Trace.isAnyoneTracing())
            {
               Trace.traceErrorOccurred("VisaNet",
                  "VisaNetCassette Order request not recognized.\n\tPRC = 55\n\tSRC = 0");
            }
            // An unrecognized order request aborts with 55/0, so neither the CVV2 cleanup nor the
            // final commit runs.
            throw new ETillAbortOperation
               ((short) 55, (short) 0);
         }
      }
      else if (request instanceof BatchRequest)
      {
         // The cassette batch is cast to VisaNetBatch, which newCassetteBatch and
         // resurrectCassetteBatch produce.
         VisaNetBatch batch = (VisaNetBatch)
            ((BatchRequest)request).getBatch().getCassetteBatch();
         
         if (request instanceof BatchOpenRequest)
         {
            batch.batchOpen
               ((BatchOpenRequest)request, (APIResponse)response);
         }
         else if (request instanceof BatchCloseRequest)
         {
            batch.batchClose
               ((BatchCloseRequest)request, (APIResponse)response, pendingOp);
         }
         else if (request instanceof BatchPurgeRequest)
         {
            batch.batchPurge
               ((BatchPurgeRequest)request, (APIResponse)response);
         }
         else if (request instanceof DeleteBatchRequest)
         {
            batch.batchDelete
               ((DeleteBatchRequest)request, (APIResponse)response);
         }
         else
         {
            if (Trace.isAnyoneTracing())
            {
               Trace.traceErrorOccurred("VisaNet",
                  "VisaNetCassette Batch request not recognized.\n\tPRC = 55\n\tSRC = 0");
            }
            throw new ETillAbortOperation
               ((short) 55, (short) 0);
         }
      }
      else if (request instanceof AdminRequest)
      {
         // Admin requests go to serviceAdminRequest, which chooses between validating and
         // processing.
         serviceAdminRequest((AdminRequest)request, (APIResponse)response);
      }
      else
      {
         if (Trace.isAnyoneTracing())
         {
            Trace.traceErrorOccurred("VisaNet",
               "VisaNetCassette Request not recognized.\n\tPRC = 55\n\tSRC = 0");
         }
         // A request that is neither an order, a batch nor an admin request also aborts with 55/0.
         throw new ETillAbortOperation
            ((short) 55, (short) 0);
      }


    // After an approval, the payment is looked up by the request's transaction number. Its stored
    // CVV2 data is deleted only when the payment's currentState is 4 or 1; any other state leaves
    // it in place.
    if (request instanceof ApproveRequest )
    {
        VisaNetOrder order = (VisaNetOrder)
        ((OrderRequest)request).getOrder().getCassetteOrder();
        String transNum = ((ApproveRequest)request).getTransaction().transactionNumber;
        Payment payment = ((ApproveRequest)request).getOrder().getPayment(transNum);

        if (payment.currentState == 4 || 
        payment.currentState == 1)
    {
	    // The thread's commit point is committed first. A separate archive transaction is then
	    // opened, DeleteCvv2 runs on its connection, and that transaction is committed and closed.
	    Supervisor.getThreadCommitPoint().commit();
        ETillArchive etill = new ETillArchive();
        Connection conn = null;
        conn = etill.beginTransaction();
        order.DeleteCvv2(conn);
        etill.commitAndCloseTransaction(conn);
       
      }
   }
     
   // A close deletes the order's CVV2 data only when the framework order's current state is 6,
   // using the same commit, archive transaction and delete sequence.
   if (request instanceof CloseOrderRequest)
   {
        VisaNetOrder order = (VisaNetOrder)
        ((OrderRequest)request).getOrder().getCassetteOrder();
        Order ord = ((OrderRequest)request).getOrder();
        if (ord.getCurrentState() == 6)
    {
	    Supervisor.getThreadCommitPoint().commit();
        ETillArchive etill = new ETillArchive();
        Connection conn = null;
        conn = etill.beginTransaction();
        order.DeleteCvv2(conn);
        etill.commitAndCloseTransaction(conn);
      }
   }
   
   // A cancel deletes the CVV2 data only when the order's current state is 5.
   if (request instanceof CancelOrderRequest)
   {
        VisaNetOrder order = (VisaNetOrder)
        ((OrderRequest)request).getOrder().getCassetteOrder();
        Order ord = ((OrderRequest)request).getOrder();
        if (ord.getCurrentState() == 5)
    {
	    Supervisor.getThreadCommitPoint().commit();
        ETillArchive etill = new ETillArchive();
        Connection conn = null;
        conn = etill.beginTransaction();
        order.DeleteCvv2(conn);
        etill.commitAndCloseTransaction(conn);
      }
   }

	
		// Every request that was routed successfully ends with this commit, including those that
		// already committed before a CVV2 deletion.
		Supervisor.getThreadCommitPoint().commit();
	
    if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet", "VisaNetCassette.service()");
      }
   }
   
   
   
   /**
    * Builds one trace entry listing every protocol keyword and its value, with card data masked.
    * It is called only when tracing is on.
    */
   private void traceParameters (ParameterTable parms)
   {
      Enumeration keys = parms.keys();
      // The buffer starts with capacity 0 and grows as lines are appended, one line per keyword,
      // each ending in the platform line separator.
      StringBuffer strBuf = new StringBuffer (0);
      String NewLine = System.getProperty("line.separator");
      
      strBuf.append("Cassette Keywords" + NewLine);
      while (keys.hasMoreElements())
      {
         String key = (String) keys.nextElement();
         Object value = parms.get(key);
         // Masking matches exact keys only. $PAN, $EXPIRY and $CARDVERIFYCODE print fixed runs of
         // asterisks whose length does not follow the real value, and any other key prints its
         // value's toString, or null when the value is null.
         if (key.equals ("$PAN"))
         {
            strBuf.append(key+ " = "+ "**********" + NewLine);
         }
         else if (key.equals ("$EXPIRY"))
         {
            strBuf.append(key + " = "+ "******" + NewLine);
         }
         else if (key.equals ("$CARDVERIFYCODE"))
         {
            strBuf.append(key + " = "+ "****" + NewLine);
         }
         else
         {
            strBuf.append
               (key + " = " + (value!=null?value.toString():null) + NewLine);
         }
      }
      
      // All keywords go to the trace in one call, headed by "Cassette Keywords".
      Trace.traceApiCommand ("VisaNet",
         "\nCassetteService\n", "\n" + strBuf.toString());
   }
   
   
   
   //
   //    Methods for administration requests
   //
   
   /**
    * Handles administration requests.
    * 
    * @param request AdminRequest containing request to process.
    * @param response APIResponse to store response information.
    */
   private void serviceAdminRequest
      (AdminRequest request, APIResponse response)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                  "VisaNetCassette.serviceAdminRequest()");
      }
      
      // The request's validation mode picks exactly one path, either validation or processing,
      // never both in one call.
      if (request.validationMode())
      {
         validateAdminRequest(request, response);
      }
      else
      {
         processAdminRequest(request, response);
      }
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.serviceAdminRequest()");
      }
   }
   
   
   
   /**
    * Validates administration requests.  Requests without
    * cassette-specific validation are answered with success.
    */
   private void validateAdminRequest
      (AdminRequest request, APIResponse response)
         throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                  "VisaNetCassette.validateAdminRequest()");
      }
      
      // The token picks the validator: 1252 goes to the cassette admin modify check, 1256 and 1257
      // to payment-system create and modify, and 1259 and 1260 to account create and modify.
      int token = request.getToken();
      switch(token)
      {
         case 1252:
            VisaNetCassetteAdmin.validateModifyRequest
               (request, response);
            break;
            
         case 1256:
            VisaNetPaymentSystem.validateCreateRequest
               (request, response);
            break;
            
         case 1257:
            VisaNetPaymentSystem.validateModifyRequest
               (request, response);
            break;
            
         case 1259:
         	VisaNetAccount.validateCreateRequest
         		(request, response);
         	break;
         		
         
         case 1260:
            VisaNetAccount.validateModifyRequest
               (request, response);
            break;
            
         // Any other token, including the 1258, 1261, 1273, 1274 and 1276 handled in
         // processAdminRequest, is answered with success codes 0/0 without further checks.
         default:
            // Return success.
            response.setReturnCodes ((short) 0,
                                     (short) 0);
            break;
      }
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.validateAdminRequest()");
      }
   }
   
   
   
   /**
    * Processes administration requests.
    * 
    * @param request AdminRequest containing request to process.
    * @param response APIResponse to store response information.
    */
   private void processAdminRequest (AdminRequest request, APIResponse response)
      throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("VisaNet",
                                 "VisaNetCassette.processAdminRequest()");
      }
      
      // The protocol data is read once. It is passed to the cassette admin and payment-system
      // handlers, while the account handlers receive only the request and response.
      ParameterTable parms = request.getProtocolData();
      
      int token = request.getToken();
      switch(token)
      {
         case 1252:
            // Token 1252 changes the single cassette admin object, which needs no lookup by
            // merchant number.
            VisaNetCassetteAdmin.obtainObject().modifyObject
                                   (request, parms, response);
            break;
            
         case 1256:
            // Check if payment system already exists.
            VisaNetPaymentSystem paysys = VisaNetPaymentSystem.obtainObject
                  ((String)request.getValue("MERCHANTNUMBER"));
            // Creating a payment system whose MERCHANTNUMBER already exists aborts with 8/202
            // before createObject runs.
            if (paysys != null)
               throw new ETillAbortOperation
                     ((short) 8,
                      (short) 202);
                   
            VisaNetPaymentSystem.createObject(request, parms, response);
            break;
            
         case 1257:
            paysys = VisaNetPaymentSystem.obtainObject
                     ((String)request.getValue
                               ("MERCHANTNUMBER"));
            // Modifying needs an existing payment system; a merchant number with none aborts with
            // 2/202.
            if (paysys == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 202);
               
            paysys.modifyObject(request, parms, response);
            break;
            
         case 1258:
            paysys = VisaNetPaymentSystem.obtainObject
                     ((String)request.getValue
                               ("MERCHANTNUMBER"));
            // Deletion uses the same existence check and the same 2/202 abort as modification.
            if (paysys == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 202);
               
            paysys.deleteObject(request, parms, response);
            break;
            
         case 1259:
            // Check if account already exists.
            VisaNetAccount account = VisaNetAccount.retrieveAccount
                   ((String)request.getValue("MERCHANTNUMBER"),
                    (String)request.getValue("ACCOUNTNUMBER"));
            // Accounts are keyed by the pair MERCHANTNUMBER and ACCOUNTNUMBER. A duplicate pair
            // aborts with 8/203, the account counterpart of 8/202.
            if (account != null)
               throw new ETillAbortOperation
                     ((short) 8,
                      (short) 203);
                   
            // The account is created by the VisaNetAccount constructor itself, which is given the
            // request and response.
            account = new VisaNetAccount(request, response);
            break;
            
         case 1260:
            account = VisaNetAccount.retrieveAccount
                         ((String)request.getValue
                                   ("MERCHANTNUMBER"),
                          (String)request.getValue
                                   ("ACCOUNTNUMBER"));
            if (account == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 203);
               
            // Once the lookup has found the account, the modification is delegated to it with the
            // request and response.
            account.modifyAccount(request, response);
            break;
            
         case 1261:
            account = VisaNetAccount.retrieveAccount
                         ((String)request.getValue
                                   ("MERCHANTNUMBER"),
                          (String)request.getValue
                                   ("ACCOUNTNUMBER"));
            if (account == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 203);
               
            // Deletion follows the same lookup and 2/203 rule as modification.
            account.deleteAccount(request, response);
            break;
            
         case 1273:
            account = VisaNetAccount.retrieveAccount
                         ((String)request.getValue
                                   ("MERCHANTNUMBER"),
                          (String)request.getValue
                                   ("ACCOUNTNUMBER"));
            // Start and stop, like modify and delete, check that the account exists
            // before calling it.
            if (account == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 203);
               
            // The found account is started with the request and response.
            account.startAccount(request, response);
            break;
            
         case 1274:
            // Stop the VisaNet and FHMS communication objects.
            if (vitalCommObject != null)
            {
               // Each network is stopped and cleared separately, so a null field does not block
               // the other. A second 1274 finds both fields null and only sets success codes 0/0.
               vitalCommObject.stop();
               vitalCommObject = null;
            }
            if (fhmsCommObject != null)
            {
               fhmsCommObject.stop();
               fhmsCommObject = null;
            }
            response.setReturnCodes ((short) 0,
                                    (short) 0);
            break;
            
         case 1276:
            account = VisaNetAccount.retrieveAccount
                         ((String)request.getValue
                                   ("MERCHANTNUMBER"),
                          (String)request.getValue
                                   ("ACCOUNTNUMBER"));
            if (account == null)
               throw new ETillAbortOperation
                     ((short) 2,
                      (short) 203);
               
            // The found account is stopped; a missing account aborts with 2/203 before this call.
            account.stopAccount(request, response);
            break;
            
         default:
            // An unknown token sets 55/0 on the response instead of throwing, unlike unrecognized
            // requests in service, which abort with the same codes.
            response.setReturnCodes ((short) 55,
                                     (short) 0);
            break;
      }
      
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("VisaNet",
                                 "VisaNetCassette.processAdminRequest()");
      }
   }
   

}
