/*
 * Defines the string and numeric constants the cassette uses for its database tables, table
 * columns, view columns, view names, XML names, dollar-prefixed keys, message identifiers and
 * status codes. It declares no methods and holds no changeable state. Every field is initialised
 * from a literal, so each is a compile-time constant that Java copies into every class that reads
 * it; changing a value means recompiling those classes as well. Because the interface extends
 * PaymentAPIConstants, an implementing class sees both sets of names, and a name declared here
 * hides any same-named field inherited from that parent.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.PaymentAPIConstants;

/**
 * The PaymentechConstants interface contains primary constants for the
 * Paymentech cassette.
 *
 *
 * This interface provides no methods.
 */

public interface PaymentechConstants extends PaymentAPIConstants
{
	// Other package and class names
    	public static final String CASSETTE_NAME    = "Paymentech";
    	/**
    	 * PAYMENT_TYPE holds the same string as CASSETTE_NAME, but the two are separate constants,
    	 * so changing one value does not change the other.
    	 */
    	public static final String PAYMENT_TYPE     = "Paymentech";
	/**
	 * RB_ID reuses that same string. Code that picks a resource bundle by this id and code that
	 * compares payment types therefore agree only while both literals stay equal.
	 */
	public static final String RB_ID            = "Paymentech";
	/**
	 * TRACE_ID and TRACEID below hold identical values. Callers may use either spelling and get
	 * the same string, so any edit has to be made to both to keep them matching.
	 */
	public static final String TRACE_ID         = "Paymentech";
	public static final String TRACEID          = "Paymentech";

	// Cassette ApSys objects
	public static final String DIVISIONOBJECTNAME       = "DIVISION";

	// Cassette table names
	public static final String TBL_ACCOUNT         = "PaymentechAccount";
	/**
	 * Table names are plain strings with a shared prefix. Because they are compile-time constants,
	 * any SQL text built from them by concatenation is fixed when the calling class is compiled.
	 */
	public static final String TBL_BATCH           = "PaymentechBatch";
	public static final String TBL_CREDIT          = "PaymentechCredit";
	public static final String TBL_ORDER           = "PaymentechOrder";
	public static final String TBL_PAYMENT         = "PaymentechPayment";
	public static final String TBL_PAYSYS          = "PaymentechPaySys";
	public static final String TBL_PENDING         = "PaymentechPending";
	/**
	 * TBL_CASSETTE_CFG has the same value as VIEW_CASSETTE_CFG further down. A single name
	 * therefore serves as both the table name and the view name for the cassette configuration.
	 */
	public static final String TBL_CASSETTE_CFG    = "PaymentechCassetteCfg";
	public static final String TBL_DIVISION        = "PaymentechDivision";


    //Column Names
	public static final String COL_ACCOUNT_NUMBER        = "AccountNumber";
	/**
	 * COL_BATCH_NUMBER and COL_BATCHNUMBER, declared later, both hold "BatchNumber". Either
	 * constant reaches the same column.
	 */
	public static final String COL_BATCH_NUMBER          = "BatchNumber";
	public static final String COL_CREDIT_NUMBER         = "CreditNumber";
	public static final String COL_MERCHANT_NAME         = "MerchantName";
	public static final String COL_MERCHANT_NUMBER       = "MerchantNumber";
	public static final String COL_ORDER_NUMBER          = "OrderNumber";
	public static final String COL_PAYMENT_NUMBER        = "PaymentNumber";

	/**
	 * Column names for host connection and retry settings. Each has a VIEW_ twin with the same
	 * value, an XDM_ twin in lower camel case, and a PD_ key for most of them. COL_GROWTH1 has no
	 * VIEW_, XDM_ or PD_ counterpart here.
	 */
	public static final String COL_ONLINEIPADDR          = "OnlineIPAddr";
	public static final String COL_ONLINEPORTNUM         = "OnlinePortNum";
	public static final String COL_BATCHIPADDR           = "BatchIPAddr";
	public static final String COL_BATCHPORTNUM          = "BatchPortNum";
	public static final String COL_READTIMEOUT           = "ReadTimeout";
	public static final String COL_MAXRETRIES            = "MaxRetries";
	public static final String COL_ATTEMPTINTERVAL       = "AttemptInterval";
	public static final String COL_MAXATTEMPTS           = "MaxAttempts";
	public static final String COL_RFRDELAYTIME          = "RFRDelayTime";
	public static final String COL_RFRATTEMPTS           = "RFRAttempts";
	public static final String COL_GROWTH1               = "Growth1";

	/**
	 * Division columns. COL_BATCHCLOSING has no VIEW_ or XDM_ twin, while DivisionNumber,
	 * CurrencyCode and BatchCloseTime appear in all three naming groups.
	 */
	public static final String COL_DIVISIONNUMBER        = "DivisionNumber";
	public static final String COL_CURRENCY              = "CurrencyCode";
	public static final String COL_BATCHCLOSETIME        = "BatchCloseTime";
	public static final String COL_BATCHCLOSING          = "BatchClosing";
	public static final String COL_PRESENTERID           = "PresenterID";
	/**
	 * These are only column-name strings. The password values themselves are not held in this
	 * interface.
	 */
	public static final String COL_PRESENTERPASSWORD     = "PresenterPassword";
	public static final String COL_SUBMITTERID           = "SubmitterID";
	public static final String COL_SUBMITTERPASSWORD     = "SubmitterPassword";

	/**
	 * Order and card columns. COL_TOTALAUTHAMOUNT has no VIEW_ or XDM_ counterpart in this
	 * interface, so it never appears under those names.
	 */
	public static final String COL_MERCHANT_ORDER_NUM    = "MerchantOrderNum";
	public static final String COL_TOTALAUTHAMOUNT       = "TotalAuthAmount";
	public static final String COL_PAN                   = "PAN";
	public static final String COL_EXPIRY                = "Expiry";
	public static final String COL_CARDVERIFYCODE        = "CardVerifyCode";
	public static final String COL_CARDHOLDERNAME        = "CardHolderName";

	/**
	 * Address-verification columns share the "AVS" prefix. Their XDM_ names below keep the same
	 * order, with the prefix lowered to "avs".
	 */
	public static final String COL_AVS_STREETADDRESS     = "AVSStreetAddress";
	public static final String COL_AVS_STREETADDRESS2    = "AVSStreetAddress2";
	public static final String COL_AVS_CITY              = "AVSCity";
	public static final String COL_AVS_STATEPROVINCE     = "AVSStateProvince";
	public static final String COL_AVS_POSTALCODE        = "AVSPostalCode";
	public static final String COL_AVS_COUNTRYCODE       = "AVSCountryCode";
	public static final String COL_AVS_PHONENUMBER       = "AVSPhoneNumber";
	public static final String COL_AVS_PHONETYPE         = "AVSPhoneType";
	public static final String COL_TRANSACTIONTYPE       = "TransactionType";
	public static final String COL_SETTLEMENTMODE        = "SettlementMode";
	public static final String COL_CARDSECURITYPRESENCE  = "CardSecurityPresence";
	public static final String COL_CAVV                  = "CAVV";
	public static final String COL_XID                   = "XID";
	/**
	 * Authorisation response columns. COL_AUTHRESPONSETIME has no VIEW_ or XDM_ twin, unlike the
	 * response reason and response date.
	 */
	public static final String COL_AUTHRESPONSEREASON    = "AuthResponseReason";
	public static final String COL_AUTHRESPONSEDATE      = "AuthResponseDate";
	public static final String COL_AUTHRESPONSETIME      = "AuthResponseTime";
	public static final String COL_AUTHCODE              = "AuthCode";
        /**
         * Result-code column names. The XDM_ group adds a fourth name, XDM_COMMONAVSCODE, which
         * has no column or view counterpart.
         */
        public static final String COL_AVS_RESULTCODE        = "AVSResultCode";
        public static final String COL_CVV2RESULTCODE        = "CVV2ResultCode";
        public static final String COL_CAVVRESULTCODE        = "CAVVResultCode";

	/**
	 * COL_CLOSEREQUESTED, declared just after this group, has no VIEW_ or XDM_ twin.
	 */
	public static final String COL_PAYMENT_DEPOSITED     = "PaymentDeposited";
	public static final String COL_CREATIONDATE             = "CreationDate";
	public static final String COL_RFRSTATUS              = "RFRStatus";
    public static final String COL_CLOSEREQUESTED        = "CloseRequested";

	/**
	 * Reason code and response date columns. Their XDM_ twins are "responseReasonCode" and
	 * "responseDate", so the XML name for the reason code does not follow the column name.
	 */
	public static final String COL_REASONCODE            = "ReasonCode";
	public static final String COL_RESPONSEDATE          = "ResponseDate";

	/**
	 * COL_BATCHNUMBER repeats the value of COL_BATCH_NUMBER; COL_TRANSACTIONNUMBER has no view or
	 * XML twin.
	 */
	public static final String COL_TRANSACTIONNUMBER     = "TransactionNumber";
	public static final String COL_BATCHNUMBER           = "BatchNumber";

	/**
	 * Key columns used only under COL_ names; no VIEW_ or XDM_ constant shares these values.
	 */
	public static final String COL_UNIQUEKEY             = "UniqueKey";
	public static final String COL_REMOTEKEY             = "RemoteKey";

	/**
	 * Another column with no view or XML counterpart in this interface.
	 */
	public static final String COL_PERSISTFDSKEY             = "PersistFdsKey";

	/**
	 * Retry and status columns with no VIEW_ or XDM_ twins. COL_LASTCONDITION and COL_ISRFRREQUEST
	 * are declared here only as names; no column type is implied by this interface.
	 */
	public static final String COL_TIMELASTRETRIED       = "TimeLastRetried";
	public static final String COL_NUMBEROFRETRIES       = "NumberOfRetries";
	public static final String COL_LASTCONDITION         = "LastCondition";
	public static final String COL_OPERATION             = "Operation";
	public static final String COL_ISRFRREQUEST          = "IsRFRRequest";

	// View column names
	public static final String VIEW_ACCOUNT_NUMBER        = "AccountNumber";
	/**
	 * View column names repeat the matching COL_ strings exactly. So, for example,
	 * VIEW_ORDER_NUMBER.equals(COL_ORDER_NUMBER) is true, even though the constants are separate.
	 */
	public static final String VIEW_BATCH_NUMBER          = "BatchNumber";
	public static final String VIEW_CREDIT_NUMBER         = "CreditNumber";
	public static final String VIEW_MERCHANT_NAME         = "MerchantName";
	public static final String VIEW_MERCHANT_NUMBER       = "MerchantNumber";
	public static final String VIEW_ORDER_NUMBER          = "OrderNumber";
	public static final String VIEW_PAYMENT_NUMBER        = "PaymentNumber";

	/**
	 * Connection and retry view columns. This group matches the COL_ group except that it has no
	 * entry for "Growth1".
	 */
	public static final String VIEW_ONLINEIPADDR          = "OnlineIPAddr";
	public static final String VIEW_ONLINEPORTNUM         = "OnlinePortNum";
	public static final String VIEW_BATCHIPADDR           = "BatchIPAddr";
	public static final String VIEW_BATCHPORTNUM          = "BatchPortNum";
	public static final String VIEW_READTIMEOUT           = "ReadTimeout";
	public static final String VIEW_MAXRETRIES            = "MaxRetries";
	public static final String VIEW_ATTEMPTINTERVAL       = "AttemptInterval";
	public static final String VIEW_MAXATTEMPTS           = "MaxAttempts";
	public static final String VIEW_RFRDELAYTIME          = "RFRDelayTime";
	public static final String VIEW_RFRATTEMPTS           = "RFRAttempts";

	/**
	 * Division view columns. The set is the same as the COL_ division group minus "BatchClosing".
	 */
	public static final String VIEW_DIVISIONNUMBER        = "DivisionNumber";
	public static final String VIEW_CURRENCY              = "CurrencyCode";
	public static final String VIEW_BATCHCLOSETIME        = "BatchCloseTime";
	public static final String VIEW_PRESENTERID           = "PresenterID";
	public static final String VIEW_PRESENTERPASSWORD     = "PresenterPassword";
	public static final String VIEW_SUBMITTERID           = "SubmitterID";
	public static final String VIEW_SUBMITTERPASSWORD     = "SubmitterPassword";

	/**
	 * Order and card view columns. Unlike the COL_ group, this group has no entry for
	 * "TotalAuthAmount".
	 */
	public static final String VIEW_MERCHANT_ORDER_NUM    = "MerchantOrderNum";
	public static final String VIEW_PAN                   = "PAN";
	public static final String VIEW_EXPIRY                = "Expiry";
	public static final String VIEW_CARDVERIFYCODE        = "CardVerifyCode";
	public static final String VIEW_CARDHOLDERNAME        = "CardHolderName";

	/**
	 * AVS and authorisation view columns. Unlike the COL_ group, this group has no
	 * "AuthResponseTime".
	 */
	public static final String VIEW_AVS_STREETADDRESS     = "AVSStreetAddress";
	public static final String VIEW_AVS_STREETADDRESS2    = "AVSStreetAddress2";
	public static final String VIEW_AVS_CITY              = "AVSCity";
	public static final String VIEW_AVS_STATEPROVINCE     = "AVSStateProvince";
	public static final String VIEW_AVS_POSTALCODE        = "AVSPostalCode";
	public static final String VIEW_AVS_COUNTRYCODE       = "AVSCountryCode";
	public static final String VIEW_AVS_PHONENUMBER       = "AVSPhoneNumber";
	public static final String VIEW_AVS_PHONETYPE         = "AVSPhoneType";
	public static final String VIEW_TRANSACTIONTYPE       = "TransactionType";
	public static final String VIEW_SETTLEMENTMODE        = "SettlementMode";
	public static final String VIEW_CARDSECURITYPRESENCE  = "CardSecurityPresence";
	public static final String VIEW_CAVV                  = "CAVV";
	public static final String VIEW_XID                   = "XID";
	public static final String VIEW_AUTHRESPONSEREASON    = "AuthResponseReason";
	public static final String VIEW_AUTHRESPONSEDATE      = "AuthResponseDate";
	public static final String VIEW_AUTHCODE              = "AuthCode";
    public static final String VIEW_AVS_RESULTCODE        = "AVSResultCode";
    public static final String VIEW_CVV2RESULTCODE        = "CVV2ResultCode";
    public static final String VIEW_CAVVRESULTCODE        = "CAVVResultCode";

	/**
	 * Status view columns. Unlike the COL_ group, this group has no "CloseRequested".
	 */
	public static final String VIEW_PAYMENT_DEPOSITED     = "PaymentDeposited";
	public static final String VIEW_CREATIONDATE          = "CreationDate";
	public static final String VIEW_RFRSTATUS             = "RFRStatus";

   	/**
   	 * Response view columns with the same strings as COL_REASONCODE and COL_RESPONSEDATE.
   	 */
   	public static final String VIEW_REASONCODE             = "ReasonCode";
	public static final String VIEW_RESPONSEDATE           = "ResponseDate";


	/**
	 * View-only names that carry a "Division" prefix. No COL_ constant in this interface holds
	 * these strings.
	 */
	public static final String VIEW_ENABLED                = "DivisionEnabled";
	public static final String VIEW_ACTIVE                 = "DivisionActive";
	public static final String VIEW_VALID                  = "DivisionValid";
	public static final String VIEW_PENDING                = "DivisionPending";
	public static final String VIEW_MESSAGESKEY            = "DivisionMessagesKey";

	// XML names
	public static final String XDM_ACCOUNT_NUMBER          = "accountNumber";
	/**
	 * XML names are case-sensitive. These lower-camel-case strings must match the element or
	 * attribute names exactly, and they differ from the column names in their first letter.
	 */
	public static final String XDM_MERCHANT_NUMBER         = "merchantNumber";
	public static final String XDM_ORDER_NUMBER            = "orderNumber";
	public static final String XDM_PAYMENT_NUMBER          = "paymentNumber";
	public static final String XDM_CREDIT_NUMBER           = "creditNumber";
	/**
	 * Some XML names spell out words that the column names abbreviate: "onlineIPAddress" against
	 * "OnlineIPAddr", and "batchPortNumber" against "BatchPortNum".
	 */
	public static final String XDM_ONLINEIPADDR            = "onlineIPAddress";
	public static final String XDM_ONLINEPORTNUM           = "onlinePortNumber";
	public static final String XDM_BATCHIPADDR             = "batchIPAddress";
	public static final String XDM_BATCHPORTNUM            = "batchPortNumber";
	public static final String XDM_READTIMEOUT             = "readTimeout";
	public static final String XDM_MAXRETRIES              = "maxRetries";
	public static final String XDM_ATTEMPTINTERVAL         = "attemptInterval";
	public static final String XDM_MAXATTEMPTS             = "maxAttempts";
	public static final String XDM_RFRDELAYTIME            = "rfrDelayTime";
	public static final String XDM_RFRATTEMPTS             = "rfrAttempts";

	/**
	 * Division XML names. They reuse the column words with the first letter lowered.
	 */
	public static final String XDM_DIVISIONNUMBER          = "divisionNumber";
	public static final String XDM_CURRENCY                = "currencyCode";
	public static final String XDM_BATCHCLOSETIME          = "batchCloseTime";
	public static final String XDM_PRESENTERID             = "presenterID";
	public static final String XDM_PRESENTERPASSWORD       = "presenterPassword";
	public static final String XDM_SUBMITTERID             = "submitterID";
	public static final String XDM_SUBMITTERPASSWORD       = "submitterPassword";

	/**
	 * Card XML names. "pan" is fully lower case, while the column is "PAN".
	 */
	public static final String XDM_PAN                     = "pan";
	public static final String XDM_EXPIRY                  = "expiry";
	public static final String XDM_CARDVERIFYCODE          = "cardVerifyCode";
	public static final String XDM_CARDHOLDERNAME          = "cardHolderName";

	public static final String XDM_AVS_STREETADDRESS       = "avsStreetAddress";
	public static final String XDM_AVS_STREETADDRESS2      = "avsStreetAddress2";
	public static final String XDM_AVS_CITY                = "avsCity";
	public static final String XDM_AVS_STATEPROVINCE       = "avsStateProvince";
	public static final String XDM_AVS_POSTALCODE          = "avsPostalCode";
	public static final String XDM_AVS_COUNTRYCODE         = "avsCountryCode";
	public static final String XDM_AVS_PHONENUMBER         = "avsPhoneNumber";
	public static final String XDM_AVS_PHONETYPE           = "avsPhoneType";
	public static final String XDM_TRANSACTIONTYPE         = "transactionType";
	public static final String XDM_SETTLEMENTMODE          = "settlementMode";
	public static final String XDM_CARDSECURITYPRESENCE    = "cardSecurityPresence";
	/**
	 * XDM_CAVV and XDM_XID keep upper-case values identical to their COL_ and VIEW_ twins. They
	 * are the only XML names here that start with a capital letter.
	 */
	public static final String XDM_CAVV                    = "CAVV";
	public static final String XDM_XID                     = "XID";
	public static final String XDM_AUTHRESPONSEREASON      = "authResponseReason";
	public static final String XDM_AUTHRESPONSEDATE        = "authResponseDate";
	public static final String XDM_AUTHCODE                = "authCode";
    public static final String XDM_AVS_RESULTCODE          = "avsResultCode";
    /**
     * XDM_COMMONAVSCODE has no COL_ or VIEW_ twin, so it is the only name in this group without a
     * stored-column counterpart.
     */
    public static final String XDM_COMMONAVSCODE           = "commonAVSCode";
    public static final String XDM_CVV2RESULTCODE          = "cvv2ResultCode";
    public static final String XDM_CAVVRESULTCODE          = "cavvResultCode";

	public static final String XDM_MERCHANTORDERNUMBER     = "merchantOrderNumber";
	public static final String XDM_PAYMENTDEPOSITED        = "paymentDeposited";
	public static final String XDM_CREATIONDATE            = "creationDate";
	public static final String XDM_RFRSTATUS               = "rfrStatus";
	/**
	 * Note the mismatch: XDM_REASONCODE holds "responseReasonCode", not "reasonCode".
	 */
	public static final String XDM_REASONCODE              = "responseReasonCode";
	public static final String XDM_RESPONSEDATE            = "responseDate";

	/**
	 * A single XML name with no column counterpart.
	 */
	public static final String XDM_DIVISION                = "division";

	// VIEW table names
	public static final String VIEW_ORDERS                 = "PaymentechOrderView";
	/**
	 * View names. The batch-payment and batch-credit views use the abbreviations "PayBat" and
	 * "CreBat" rather than whole words.
	 */
	public static final String VIEW_PAYMENTS               = "PaymentechPaymentView";
	public static final String VIEW_BATCH_PAYMENTS         = "PaymentechPayBatView";
	public static final String VIEW_CREDITS                = "PaymentechCreditView";
	public static final String VIEW_BATCH_CREDITS          = "PaymentechCreBatView";
	public static final String VIEW_BATCHES                = "PaymentechBatchView";
	public static final String VIEW_ACCOUNTS               = "PaymentechAccountView";
	public static final String VIEW_PAYMENT_SYSTEM         = "PaymentechPaySysView";
	/**
	 * VIEW_CASSETTE_CFG holds the same string as TBL_CASSETTE_CFG, with no "View" suffix, unlike
	 * every other view name in this group.
	 */
	public static final String VIEW_CASSETTE_CFG           = "PaymentechCassetteCfg";
	public static final String VIEW_DIVISIONS              = "PaymentechDivisionView";


        /**
         * Dollar-prefixed keys for connection and retry settings. Their values spell out "ADDRESS"
         * and "PORTNUMBER" even where the constant names are shorter.
         */
        public static final String PD_ONLINEIPADDR             = "$ONLINEIPADDRESS";
	public static final String PD_ONLINEPORTNUMBER         = "$ONLINEPORTNUMBER";
	public static final String PD_BATCHIPADDR              = "$BATCHIPADDRESS";
	public static final String PD_BATCHPORTNUMBER          = "$BATCHPORTNUMBER";
	public static final String PD_READTIMEOUT              = "$READTIMEOUT";
	public static final String PD_MAXRETRIES               = "$MAXRETRIES";
	public static final String PD_ATTEMPTINTERVAL          = "$ATTEMPTINTERVAL";
	public static final String PD_MAXATTEMPTS              = "$MAXATTEMPTS";
	public static final String PD_RFRDELAYTIME             = "$RFRDELAYTIME";
 	/**
 	 * PD_RFRATTEMPTS closes the connection-and-retry group. Each of its ten keys matches a COL_
 	 * column name of the same meaning.
 	 */
 	public static final String PD_RFRATTEMPTS              = "$RFRATTEMPTS";

    /**
     * The AVS keys use a dot after "$AVS", while the other keys in this group use a single
     * dollar-prefixed word.
     */
    public static final String PD_AVS_STREETADDRESS2       = "$AVS.STREETADDRESS2";
	public static final String PD_AVS_PHONENUMBER          = "$AVS.PHONENUMBER";
	public static final String PD_AVS_PHONETYPE            = "$AVS.PHONETYPE";
	public static final String PD_TRANSACTIONTYPE          = "$TRANSACTIONTYPE";
	public static final String PD_SETTLEMENTMODE           = "$SETTLEMENTMODE";
	public static final String PD_CARDSECURITYPRESENCE     = "$CARDSECURITYPRESENCE";
	/**
	 * PD_CAVV and PD_XID do not take their values from the constant names. Their strings carry an
	 * extra underscore-joined prefix, so code must look these keys up through the constants, not
	 * by building strings.
	 */
	public static final String PD_CAVV                     = "$VISA_CAVV";
	public static final String PD_XID                      = "$VISA_XID";
	/**
	 * PD_REISSUERFR has no column, view or XML counterpart in this interface.
	 */
	public static final String PD_REISSUERFR               = "$REISSUERFR";
	/**
	 * Division keys. They match the division columns, except that there is no key for the currency
	 * code.
	 */
	public static final String PD_BATCHCLOSETIME           = "$BATCHCLOSETIME";
   public static final String PD_PRESENTERID              = "$PRESENTERID";
   public static final String PD_PRESENTERPASSWORD        = "$PRESENTERPASSWORD";
	public static final String PD_SUBMITTERID              = "$SUBMITTERID";
   public static final String PD_SUBMITTERPASSWORD        = "$SUBMITTERPASSWORD";
	/**
	 * PD_DIVISIONNUMBER ends the dollar-prefixed key group.
	 */
	public static final String PD_DIVISIONNUMBER           = "$DIVISIONNUMBER";

    //following used for Paymentech Test Host only
    public static final String TPD_DELAYRESPONSE         = "$TEST.DELAYRESPONSE";
    /**
     * All test keys share the "$TEST." prefix, so they stay apart from the ordinary keys, which
     * never contain that prefix.
     */
    public static final String TPD_DONTRESPOND           = "$TEST.DONTRESPOND";
    public static final String TPD_RESPONSEPACKET        = "$TEST.RESPONSEPACKET";
    public static final String TPD_AUTHRESPONSEREASON    = "$TEST.AUTHRESPONSEREASON";
    public static final String TPD_AUTHRESPONSETEXT      = "$TEST.AUTHRESPONSETEXT";
    public static final String TPD_AVSRESULTCODE         = "$TEST.AVSRESULTCODE";
    public static final String TPD_CVV2RESULTCODE        = "$TEST.CVV2RESULTCODE";
    public static final String TPD_CAVVRESULTCODE        = "$TEST.CAVVRESULTCODE";
    public static final String TPD_VALIDATIONCODE        = "$TEST.VALIDATIONCODE";
    public static final String TPD_RETURNEDACI           = "$TEST.RETURNEDACI";
    public static final String TPD_APPROVALCODE          = "$TEST.APPROVALCODE";
    public static final String TPD_AUTHSOURCECODE        = "$TEST.AUTHSOURCECODE";
    public static final String TPD_LOCALTRXTIME          = "$TEST.LOCALTRXTIME";
    public static final String TPD_LOCALTRXDATE          = "$TEST.LOCALTRXDATE";
    public static final String TPD_TRANSACTIONID         = "$TEST.TRANSACTIONID";
    public static final String TPD_RETRIEVALREFNUM       = "$TEST.RETRIEVALREFNUM";
    /**
     * Batch-response and error-record test keys follow the authorisation ones. None of them has a
     * column or XML counterpart.
     */
    public static final String TPD_BATCHRESPONSECODE     = "$TEST.BATCHRESPONSECODE";
    public static final String TPD_BATCHRSPTEXT          = "$TEST.BATCHRSPTEXT";
    public static final String TPD_BATCHERRORTYPE        = "$TEST.BATCHERRORTYPE";
    public static final String TPD_ERRORRECORDNUM        = "$TEST.ERRORRECORDNUM";
    public static final String TPD_ERRORRECORDTYPE       = "$TEST.ERRORRECORDTYPE";
    public static final String TPD_ERRORFIELDNUM         = "$TEST.ERRORFIELDNUM";
    public static final String TPD_ERRORDATA             = "$TEST.ERRORDATA";


	// messages
    public static final String MSG_CASSETTE_METHOD_NOT_IMPLEMENTED      = "1000";
    /**
     * Message identifiers are strings, not numbers, so a lookup or comparison depends on the exact
     * text. "1001" and "01001" are different keys. The first digit groups codes by area: 1
     * cassette, 2 account and division, 3 batch, 4 order, 5 payment, 6 credit, 7 query, 8 cassette
     * admin, 9 payment system and miscellaneous.
     */
    public static final String MSG_CASSETTE_BUNDLE_ID_MISMATCH           = "1001";
    public static final String MSG_CASSETTE_HAS_STARTED                  = "1002";
    public static final String MSG_CASSETTE_HAS_STOPPED                  = "1003";

    /**
     * Account codes. This interface defines no "2005"; the numbering continues at 2006.
     */
    public static final String MSG_ACCOUNT_RETRIEVAL_FAILURE             = "2000";
    public static final String MSG_ACCOUNT_MULTIPLE_ACCOUNTS             = "2001";
    public static final String MSG_ACCOUNT_CREATE_SQL_FAILURE            = "2002";
    public static final String MSG_ACCOUNT_UPDATE_SQL_FAILURE            = "2003";
    public static final String MSG_ACCOUNT_DELETE_SQL_FAILURE            = "2004";
	/**
	 * Batch-close codes for the account are split by cause: payment, credit, other and duplicate.
	 * A separate code covers a null batch number.
	 */
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_PAYMENT                     = "2006";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_CREDIT                     = "2007";
	  public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_OTHER                     = "2008";
	public static final String MSG_ACCOUNT_NULL_BATCH_NUMBER			 = "2009";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_DUPLICATE               = "2010";

    /**
     * Division codes fall in the 2000 block, right after the account codes.
     */
    public static final String MSG_DIVISION_MULTIPLE_DIVISIONNUMBERS            = "2011";
     public static final String MSG_DIVISION_MULTIPLE_CURRENCIES       = "2012";

	/**
	 * Batch codes run from 3000 to 3022 without gaps, which covers select, create, update, delete,
	 * null or bad references, reversals and retrieval.
	 */
	public static final String MSG_BATCH_SELECT_BATCH_MISSING                   = "3000";
    public static final String MSG_BATCH_SELECT_SQL_FAILURE                     = "3001";
	public static final String MSG_BATCH_CREATE_SQL_FAILURE                     = "3002";
	public static final String MSG_BATCH_UPDATE_SQL_FAILURE                     = "3003";
	public static final String MSG_BATCH_DELETE_SQL_FAILURE                     = "3004";
	public static final String MSG_BATCH_NULL_ORDER_FOR_PAYMENT                 = "3005";
	public static final String MSG_BATCH_NULL_PAYMENT                           = "3006";
	public static final String MSG_BATCH_BAD_BATCH_IN_PAYMENT                   = "3007";
	public static final String MSG_BATCH_NULL_ORDER_FOR_CREDIT                  = "3008";
	public static final String MSG_BATCH_NULL_CREDIT                            = "3009";
	public static final String MSG_BATCH_BAD_BATCH_IN_CREDIT                    = "3010";
	public static final String MSG_BATCH_DEPOSIT_REVERSAL_FAILURE               = "3011";
	public static final String MSG_BATCH_REFUND_REVERSAL_FAILURE                = "3012";
	public static final String MSG_BATCH_CREDIT_RETRIEVAL_FAILURE               = "3013";
	public static final String MSG_BATCH_PAYMENT_RETRIEVAL_FAILURE              = "3014";

	/**
	 * Batch codes for RFR, auto-close and work-item failures continue the 3000 block.
	 */
	public static final String MSG_BATCH_RFR_ERROR                              = "3015";
	public static final String MSG_BATCH_RFR_FORMAT_ERROR             = "3016";
    public static final String MSG_BATCH_AUTO_CLOSE_FAILURE                     = "3017";
	public static final String MSG_BATCH_TIMER_WORK_ITEM_FAILURE                = "3018";
	public static final String MSG_BATCH_CLOSE_WORK_ITEM_FAILURE                = "3019";

	/**
	 * Two more RFR codes follow: one for processing errors and one for when no batch is found.
	 */
	public static final String MSG_BATCH_RFR_PROCESSING_ERROR                   = "3020";
	public static final String MSG_BATCH_NO_BATCH_FOUND_FOR_RFR                 = "3021";

	/**
	 * MSG_BATCH_UNEXPECTED_RFR_ERROR is the last code in the batch block.
	 */
	public static final String MSG_BATCH_UNEXPECTED_RFR_ERROR                   = "3022";

    /**
     * Order codes occupy 4000 to 4007.
     */
    public static final String MSG_ORDER_SELECT_ORDER_MISSING            = "4000";
    public static final String MSG_ORDER_SELECT_SQL_FAILURE              = "4001";
    public static final String MSG_ORDER_SELECT_CLOSE_FAILURE            = "4002";
    public static final String MSG_ORDER_CREATE_SQL_FAILURE              = "4003";
    public static final String MSG_ORDER_UPDATE_SQL_FAILURE              = "4004";
    public static final String MSG_ORDER_DELETE_SQL_FAILURE              = "4005";
    public static final String MSG_ORDER_CLOSE_PAYMENT_STATE_ERROR       = "4006";
    public static final String MSG_ORDER_CLOSE_CREDIT_STATE_ERROR        = "4007";

    /**
     * Payment codes occupy 5000 to 5007 and follow the same order as the order codes, with a "not
     * reconciled" code at the end.
     */
    public static final String MSG_PAYMENT_SELECT_PAYMENT_MISSING        = "5000";
    public static final String MSG_PAYMENT_SELECT_SQL_FAILURE            = "5001";
    public static final String MSG_PAYMENT_SELECT_CLOSE_FAILURE          = "5002";
    public static final String MSG_PAYMENT_CREATE_SQL_FAILURE            = "5003";
    public static final String MSG_PAYMENT_UPDATE_SQL_FAILURE            = "5004";
    public static final String MSG_PAYMENT_DELETE_SQL_FAILURE            = "5005";
    public static final String MSG_PAYMENT_CLOSE_STATE_ERROR             = "5006";
    public static final String MSG_PAYMENT_NOT_RECONCILED                = "5007";

    /**
     * Credit codes do not follow the payment order. "Select missing" is 6005 here, while the
     * payment equivalent is 5000.
     */
    public static final String MSG_CREDIT_SELECT_SQL_FAILURE             = "6000";
    public static final String MSG_CREDIT_CREATE_SQL_FAILURE             = "6001";
    public static final String MSG_CREDIT_UPDATE_SQL_FAILURE             = "6002";
    public static final String MSG_CREDIT_DELETE_SQL_FAILURE             = "6003";
    public static final String MSG_CREDIT_CLOSE_STATE_ERROR              = "6004";
    /**
     * 6005 is declared after 6004 but belongs to the select step; the codes are not listed in
     * operation order.
     */
    public static final String MSG_CREDIT_SELECT_CREDIT_MISSING          = "6005";
    public static final String MSG_CREDIT_NOT_RECONCILED                 = "6006";

    /**
     * Query select failures, one per view family, at 7000 to 7006.
     */
    public static final String MSG_QUERY_ORD_SELECT_SQL_FAILURE          = "7000";
    public static final String MSG_QUERY_PAY_SELECT_SQL_FAILURE          = "7001";
    public static final String MSG_QUERY_CRE_SELECT_SQL_FAILURE          = "7002";
    public static final String MSG_QUERY_BAT_SELECT_SQL_FAILURE          = "7003";
    public static final String MSG_QUERY_ACC_SELECT_SQL_FAILURE          = "7004";
    public static final String MSG_QUERY_PAYSYS_SELECT_SQL_FAILURE       = "7005";
    public static final String MSG_QUERY_CASSETTE_SELECT_SQL_FAILURE     = "7006";

    /**
     * Cassette admin select and update codes.
     */
    public static final String MSG_CASSETTE_ADMIN_SELECT_SQL_FAILURE     = "8000";
    public static final String MSG_CASSETTE_ADMIN_UPDATE_SQL_FAILURE     = "8001";

    /**
     * Payment-system codes at 9000 to 9003. This interface defines no "9004".
     */
    public static final String MSG_PAY_SYSTEM_SELECT_SQL_FAILURE         = "9000";
    public static final String MSG_PAY_SYSTEM_CREATE_SQL_FAILURE         = "9001";
    public static final String MSG_PAY_SYSTEM_UPDATE_SQL_FAILURE         = "9002";
    public static final String MSG_PAY_SYSTEM_DELETE_SQL_FAILURE         = "9003";

    /**
     * Two miscellaneous codes share the 9000 block with the payment-system codes.
     */
    public static final String MSG_ENCRYPTION_ERROR                      = "9005";
    public static final String MSG_RECORD_STATIC_INIT_FAILURE            = "9006";





	//Condition for no response from host transaction
	public static final short CONDITION_COMPLETE 					= 0;
	/**
	 * These short codes run from 0 to 3. CONDITION_COMPLETE is 0, so a default-initialised short
	 * field reads as complete unless it is set.
	 */
	public static final short CONDITION_NOT_SENT	 				= 1;
	public static final short CONDITION_NO_RESPONSE 				= 2;
        /**
         * CONDITION_PENDING_AT_BACK_END is the highest condition value, 3.
         */
        public static final short CONDITION_PENDING_AT_BACK_END			= 3;

	/**
	 * These are int lengths, unlike the short status codes around them. The values are fixed by
	 * this interface and are not derived from any input.
	 */
	public static final int PAN_LENGTH_FOR_ENCRYPTION   = 24;
	public static final int CARDEXPIRY_LENGTH_FOR_ENCRYPTION   = 8;
	public static final int CVV2_LENGTH_FOR_ENCRYPTION = 8;


	/**
	 * A second, independent numbering from 0 to 8. Its values overlap the CONDITION_ group, so the
	 * two must not be mixed. For example, 1 is CONDITION_NOT_SENT there but FILE_NOT_AVAILABLE
	 * here, and 0 is NOT_SENT here but CONDITION_COMPLETE there.
	 */
	public static final short NOT_SENT          = 0;
	public static final short FILE_NOT_AVAILABLE        = 1;
	public static final short FILE_NOT_AVAILABLE_ATTEMPTS_EXHAUSTED = 2;
	public static final short REQUEST_FORMAT_ERROR      = 3;
	public static final short RESPONSE_FORMAT_ERROR     = 4;
	/**
	 * RFR_COMPLETE is 5, in the middle of the range. A check for finished work must compare with
	 * this exact value, not test for zero or for the highest code.
	 */
	public static final short RFR_COMPLETE          = 5;
	public static final short COMMUNICATION_ERROR       = 6;
	public static final short COMMUNICATION_ERROR_ATTEMPTS_EXHAUSTED= 7;
	/**
	 * NOT_APPLICABLE is the highest value in this group, 8.
	 */
	public static final short NOT_APPLICABLE            = 8;

	/**
	 * Settlement modes are ints, not shorts, with ONLINE_SETTLEMENT as 0. A default-initialised
	 * int therefore means online settlement.
	 */
	public static final int ONLINE_SETTLEMENT           = 0;
	public static final int OFFLINE_SETTLEMENT          = 1;


}
