/*
 * Wraps one Payment Manager result (a primary code, a secondary code and the raw response bytes)
 * and turns each code into a readable sentence. The two code-to-text maps are static and shared by
 * all instances. The first constructor call finds the primary map null and fills both maps, and
 * every later instance reuses them. The text getters box the stored short as a Short, look it up
 * in its map, and fall back to a fixed unknown-code sentence when there is no entry. toString
 * joins the two sentences with an arrow, so a caller holding only the codes can log a full
 * explanation.
 */
package com.ibm.etill.kitcashcassette.test;

import java.util.Hashtable;

/**
 * Holds the primary and secondary return codes and the response returned
 * by Payment Manager, and supplies a text description for each code.
 *
 */
public class ETillReturnCode
{

	/**
	 * Primary code exactly as passed to the constructor. No range check is made, so any short is
	 * kept, including values with no text entry; those later read back as the unknown primary
	 * sentence.
	 */
	private short primaryRC;
	/**
	 * Secondary code as passed in, unchecked. It is looked up only when getSecondaryRCString or
	 * toString runs, so an undefined value never fails here.
	 */
	private short secondaryRC;
	/**
	 * Raw reply bytes, stored by reference and not copied, so later changes to the caller's array
	 * show up in getResponseString. May be null; getResponseString handles that case.
	 */
	private byte response[];

	// 0 - 9 Success and General Errors.
	public static final short PRC_OPERATION_SUCCESS = 0;
	/**
	 * Code 1 reports a call still waiting rather than a failure. Its secondary code names the
	 * resources it waits on, so the pair must be read together.
	 */
	public static final short PRC_OPERATION_PENDING = 1;
	/**
	 * For most codes from here to 9, the text says the secondary code names the object or
	 * parameter involved. For example, primary 3 with secondary 111 reads as a required parameter
	 * not found, and that parameter is the order number.
	 */
	public static final short PRC_UNDEFINED_OBJECT = 2;
	public static final short PRC_PARAMETER_NOT_FOUND = 3;
	public static final short PRC_PARAMETER_TOO_SHORT = 4;
	public static final short PRC_PARAMETER_TOO_LONG = 5;
	public static final short PRC_PARAMETER_FORMAT_ERROR = 6;
	public static final short PRC_PARAMETER_VALUE_ERROR = 7;
	public static final short PRC_DUPLICATE_OBJECT = 8;
	public static final short PRC_PARAMETER_MISMATCH = 9;

	// Input and State Errors.
	public static final short PRC_INPUT_ERROR = 10;
	/**
	 * Codes 10 to 24 run without gaps. Values 25 to 29 and 35 to 49 are not defined and get no
	 * text, so a primary code in those ranges reads as the unknown primary sentence.
	 */
	public static final short PRC_VERB_NOT_VALID_IN_PRESENT_STATE = 11;
	public static final short PRC_COMMUNICATION_ERROR = 12;
	public static final short PRC_INTERNAL_ETILL_ERROR = 13;
	public static final short PRC_DATABASE_ERROR = 14;
	public static final short PRC_CASSETTE_ERROR = 15;
	/**
	 * The text for 16 sends the reader to the secondary code. The 300 to 313 secondary texts
	 * describe faults in the same C API library.
	 */
	public static final short PRC_C_API_ERROR = 16;
	public static final short PRC_UNSUPPORTED_API_VERSION = 17;
	public static final short PRC_OBSOLETE_API_VERSION = 18;
	public static final short PRC_AUTOAPPROVE_FAILED = 19;
	public static final short PRC_AUTODEPOSIT_FAILED = 20;
	public static final short PRC_CASSETTE_NOTRUNNING = 21;
	public static final short PRC_CASSETTE_NOTVALID = 22;
	public static final short PRC_UNSUPPORTED_IN_SYSPLEX = 23;
	public static final short PRC_PARAMETER_NULL_VALUE = 24;

	//JavaAPI
	public static final short PRC_XML_ERROR = 30;
	/**
	 * This group holds 30 to 34 only. Code 31 covers a parameter that becomes required once
	 * another parameter is given, which is different from the plain not-found case at 3.
	 */
	public static final short PRC_COREQUISITE_PARAMETER_NOT_FOUND = 31;
	public static final short PRC_INVALID_PARAMETER_COMBINATION = 32;
	public static final short PRC_BATCH_ERROR = 33;
	public static final short PRC_FINANCIAL_FAILURE = 34;

	// Servlet Errors
	public static final short PRC_SERVLET_INIT_ERROR = 50;
	/**
	 * Servlet primary codes fill 50 to 60 without gaps. Several of them, such as 51 and 52, pair
	 * with the 553 to 556 secondary codes about users and realms.
	 */
	public static final short PRC_AUTHENTICATION_ERROR = 51;
	public static final short PRC_AUTHORIZATION_ERROR = 52;
	public static final short PRC_UNHANDLED_EXCEPTION = 53;
	public static final short PRC_DUPLICATE_PARAMETER_VALUE_NOT_ALLOWED = 54;
	public static final short PRC_COMMAND_NOT_SUPPORTED = 55;
	public static final short PRC_CRYPTO_ERROR = 56;
	public static final short PRC_NOT_ACTIVE = 57;
	public static final short PRC_PARAMETER_NOT_ALLOWED = 58;
	public static final short PRC_DELETE_ERROR = 59;
	public static final short PRC_WEBSPHERE = 60;

	/**
	 * Set to -32768, the lowest value a short can hold. This keeps it far below every other
	 * primary code, so it cannot collide with the positive ranges. It still has its own text
	 * entry.
	 */
	public static final short PRC_MISSING_API_VERSION = -32768;

	/**
	 * Shared map from a boxed primary code to its sentence. It is null until the first constructor
	 * call fills it, and the constructor tests that null state to decide whether both maps still
	 * need building.
	 */
	private static Hashtable primaryReturnCodes;

	//  Secondary return codes:  Source Return Code (SRC)
	//
	//  Values < 100 are reserved for general API errors.

	public static final short SRC_NONE = 0;
	/**
	 * Secondary values 7 to 109 are not defined. A secondary code there has no entry and reads as
	 * the unknown secondary sentence.
	 */
	public static final short SRC_INITIALIZATION_MESSAGE = 1;
	public static final short SRC_INPUT_ERROR_TOO_LONG = 2;
	public static final short SRC_INPUT_ERROR_UNKNOWN_COMMAND = 3;
	public static final short SRC_UNEXPECTED = 4;
	public static final short SRC_COMMUNICATION_ERROR_INPUT = 5;
	public static final short SRC_API_INITIALIZE_FAILURE = 6;

	//  The following values are for specifying parameter or
	//  entity types.

	// Possible parameter errors, 110 - 199
	public static final short SRC_MERCHANTNUMBER = 110;
	/**
	 * From 110 on, each parameter code's text says only which parameter the response refers to.
	 * What went wrong with that parameter comes from the primary code, such as too short, too long
	 * or badly formatted.
	 */
	public static final short SRC_ORDERNUMBER = 111;
	public static final short SRC_PAYMENTNUMBER = 112;
	public static final short SRC_CREDITNUMBER = 113;
	public static final short SRC_BATCHNUMBER = 114;
	public static final short SRC_ACCOUNTNUMBER = 115;
	public static final short SRC_PAYMENTTYPE = 116;
	public static final short SRC_AMOUNT = 117;
	public static final short SRC_AMOUNTEXP10 = 118;
	public static final short SRC_CURRENCY = 119;
	public static final short SRC_OD = 120;
	public static final short SRC_CHARSET = 121;
	public static final short SRC_SUCCESSURL = 122;
	public static final short SRC_FAILURL = 123;
	public static final short SRC_CANCELURL = 124;
	public static final short SRC_APPROVEFLAG = 125;
	public static final short SRC_PAYMENTAMOUNT = 126;
	public static final short SRC_SPLITFLAG = 127;
	public static final short SRC_DEPOSITFLAG = 128;
	public static final short SRC_PROTOCOLDATA = 129;
	public static final short SRC_ORDERURLS = 130;
	public static final short SRC_SERVICEURL = 131;
	public static final short SRC_CASSETTECOMMAND = 132;
	public static final short SRC_USERNAME = 133;
	public static final short SRC_EVENTTYPE = 134;
	public static final short SRC_WITHCREDITS = 135;
	public static final short SRC_CREATEBEGINTIME = 136;
	public static final short SRC_CREATEENDTIME = 137;
	public static final short SRC_MINAMOUNT = 138;
	public static final short SRC_MAXAMOUNT = 139;
	public static final short SRC_RETURNATMOST = 140;
	public static final short SRC_KEYSONLY = 141;
	/**
	 * Number 142 is skipped between the keys-only and dtd-path codes, as are 152, 163 and 164
	 * further down. None of these has a text entry.
	 */
	public static final short SRC_DTDPATH = 143;
	public static final short SRC_REFERENCENUMBER = 144;
	public static final short SRC_WITHORDERS = 145;
	public static final short SRC_MESSAGES = 146;
	public static final short SRC_OPENBEGINTIME = 147;
	public static final short SRC_OPENENDTIME = 148;
	public static final short SRC_CLOSEBEGINTIME = 149;
	public static final short SRC_CLOSEENDTIME = 150;
	public static final short SRC_STATUS = 151;
	public static final short SRC_CLOSEALLOWED = 153;
	public static final short SRC_WITHPAYMENTS = 154;
	public static final short SRC_TIMEREGISTERED = 155;
	public static final short SRC_MINAPPROVEAMOUNT = 156;
	public static final short SRC_MAXAPPROVEAMOUNT = 157;
	public static final short SRC_MINDEPOSITAMOUNT = 158;
	public static final short SRC_MAXDEPOSITAMOUNT = 159;
	public static final short SRC_ORDERURL = 160;
	public static final short SRC_MODIFYBEGINTIME = 161;
	public static final short SRC_MODIFYENDTIME = 162;
	public static final short SRC_DELETEORDER = 165;
	public static final short SRC_MINUNAPPROVEDAMOUNT=166;
	public static final short SRC_MAXUNAPPROVEDAMOUNT=167;
	public static final short SRC_APPROVESALLOWED=168;
	public static final short SRC_PURGEALLOWED=169;
	public static final short SRC_MAXBATCHSIZE=170;
	public static final short SRC_CHECK_CASSETTE_STATUS = 171;
	public static final short SRC_FORCE=172;

	// Possible entity types, 200 - 299
	public static final short SRC_MERCHANTPAYSYS = 202;
	/**
	 * Entity codes start at 202. Values 200, 201 and 210 are not defined, so they read as unknown,
	 * and 211 to 213 follow the gap.
	 */
	public static final short SRC_ACCOUNT = 203;
	public static final short SRC_ORDER = 204;
	public static final short SRC_PAYMENT = 205;
	public static final short SRC_CREDIT = 206;
	public static final short SRC_BATCH = 207;
	public static final short SRC_BRAND = 208;
	public static final short SRC_STATE = 209;
	public static final short SRC_MULTIPLE_BATCHES = 211;
	public static final short SRC_AUTOMATIC_CREATION = 212;
	public static final short SRC_BATCH_EMPTY = 213;

	// C API errors, 300 - 399
	public static final short SRC_C_API_UNSPECIFIED =    300;
	/**
	 * The extra spaces before the values only line up the column. This C API group runs from 300
	 * to 313 without gaps.
	 */
	public static final short SRC_UNKNOWN_ETILL_HOST =   301;
	public static final short SRC_HOSTNAME_NOT_VALID =   302;
	public static final short SRC_MERCHANT_PORT_INVALID= 303;
	public static final short SRC_ADMIN_PORT_INVALID =   304;
	public static final short SRC_MEMORY_ALLOCATION_ERROR =  305;
	public static final short SRC_HOST_IP_ADDRESS_UNAVAILABLE = 306;
	public static final short SRC_SOCKET_STARTUP_FAILURE = 307;
	public static final short SRC_HANDLE_REQUIRED =      308;
	public static final short SRC_COMMUNICATION_ERROR =  309;
	public static final short SRC_RESERVED_BITS_SET_IN_FLAGS = 310;
	public static final short SRC_TIME_PERIOD_INVALID = 311;
	public static final short SRC_PROTOCOL_DATA_KEYWORD_INVALID =  312;
	public static final short SRC_AMOUNT_RANGE_INVALID = 313;

    // Socket errors, 320-329
	public static final short SRC_SOCKET_CREATION_FAILED = 320;
	/**
	 * The socket codes take their own 320 to 325 block inside the C API hundreds, which leaves 314
	 * to 319 undefined.
	 */
	public static final short SRC_CONNECTION_TO_PAYMENT_SERVER_FAILED = 321;
	public static final short SRC_SEND_OF_DATA_ON_SOCKET_FAILED = 322;
	public static final short SRC_RECEIVE_OF_DATA_ON_SOCKET_FAILED = 323;
	public static final short SRC_ERROR_CHECKING_FOR_READ_DATA = 324;
	public static final short SRC_SOCKET_CLOSE_FAILED = 325;

    // Async Errors, 330-339
   	public static final short SRC_ASYNC_OPERATION_INITIATED = 330;
	/**
	 * These codes describe progress as well as faults. 330 reports a request sent but not yet
	 * answered, and 333 asks the caller to wait again.
	 */
	public static final short SRC_ASYNC_OPERATION_NOT_IN_PROGRESS = 331;
	public static final short SRC_ASYNC_OPERATION_NOT_FINISHED = 332;
	public static final short SRC_WAIT_AGAIN = 333;

    // Java API Errors, 400-499
    public static final short SRC_ENCODING_EXCEPTION = 400;
    /**
     * This Java API group uses 400 to 404 only. Values from 405 up to 499 have no text.
     */
    public static final short SRC_UNSUPPORTED_DOCUMENT_TYPE = 401;
    public static final short SRC_EMPTY_DOCUMENT= 402;
    public static final short SRC_MISSING_ORDER_COLLECTION= 403;
    public static final short SRC_DOCUMENT_TOO_LARGE= 404;

	// Servlet Errors, 500-599
	public static final short SRC_SERVLET_INIT_EXCEPTION = 500;
	/**
	 * Servlet codes jump from 515 to 530 and from 531 to 553. Any value inside those gaps has no
	 * entry and reads as unknown.
	 */
	public static final short SRC_CANNOT_FIND_PROPERTY_FILE = 501;
	public static final short SRC_ERROR_LOADING_PROPERTY_FILE = 502;
	public static final short SRC_ERROR_JDBCDRIVER_NAME = 503;
	public static final short SRC_ERROR_JDBCURL = 504;
	public static final short SRC_ERROR_DBOWNER = 505;
	public static final short SRC_ERROR_DBUSERID = 506;
	public static final short SRC_ERROR_DBPASSWORD = 507;
	public static final short SRC_ERROR_LOGPATH = 508;
	public static final short SRC_ERROR_HOSTNAME = 509;
	public static final short SRC_ERROR_PSENGINE_PORTNUMBER = 510;
	public static final short SRC_ERROR_LOADING_JDBCDRIVER = 511;
	public static final short SRC_ERROR_CONNECTING_DATABASE_OR_EXEC_SQL = 512;
	public static final short SRC_ERROR_INIT_ERROR_LOG = 513;
	public static final short SRC_ERROR_LOADING_CASSETTE = 514;
	public static final short SRC_ERROR_ROOT_PASSWORD = 515;
	public static final short SRC_OPERATION = 530;
	public static final short SRC_ETAPIVERSION = 531;
	public static final short SRC_AUTHENTICATED_USER_NOT_GIVEN = 553;
	public static final short SRC_USER_NOT_AUTHORIZED = 554;
	public static final short SRC_ERROR_PROTECTION_REALM_NOT_SPECIFIED = 555;
	public static final short SRC_SPECIFIED_REALM_UNKNOWN = 556;

	//	 Entity ETAPI fragments

	// Administration verbs
	public static final short SRC_PAYSERVER_ADMIN = 600;
	/**
	 * Administration entities use 600 to 604. Values 605 to 610 are undefined, and the
	 * configuration parameters begin at 611.
	 */
	public static final short SRC_CASSETTE_ADMIN = 601;
	public static final short SRC_MERCHANT_ADMIN = 602;
	public static final short SRC_PAYMENTSYSTEM_ADMIN = 603;
	public static final short SRC_ACCOUNT_ADMIN = 604;

	// Configuration parameters
	public static final short SRC_ETILLHOSTNAME = 611;
	public static final short SRC_TRACESETTING = 612;
	public static final short SRC_TRACEFILESIZE = 613;
	public static final short SRC_LOGPATH = 614;
	public static final short SRC_CASSETTENAME = 615;
	public static final short SRC_MERCHANTTITLE = 616;
	public static final short SRC_ACCOUNTTITLE = 617;
	public static final short SRC_FINANCIALINSTITUTION = 618;
	public static final short SRC_OBJECTNAME = 619;
	public static final short SRC_ENABLED = 620;
	public static final short SRC_EVENT_LISTENER = 621;
	public static final short SRC_LISTENERURL = 622;
	public static final short SRC_SOCKSPORT = 623;

	// Other parameters
	public static final short SRC_ROLE = 624;

	// User Errors
	public static final short SRC_USER = 625;
	public static final short SRC_USER_NOT_ENABLED = 626;
	public static final short SRC_USER_MISCONFIGURED = 627;

	// Encryption errors
	public static final short SRC_KEY_TAMPERED = 628;
	public static final short SRC_KEY_NOT_EXIST = 629;
	/**
	 * Although it sits among the encryption codes, 630 names the SOCKSHOST parameter, as its text
	 * entry shows. It belongs with the SOCKS port code at 623 rather than with the key errors.
	 */
	public static final short SRC_SOCKSHOST = 630;

	/**
	 * Key failure codes 631 to 635 continue straight after 630, so the encryption-related values
	 * run from 628 to 635 with one parameter code in between.
	 */
	public static final short SRC_ENCRYPT_ENCRYPTION_KEY_FAILED = 631;
	public static final short SRC_DECRYPT_ENCRYPTION_KEY_FAILED = 632;
	public static final short SRC_ENCRYPTION_KEY_TYPE_NOT_SUPPORTED = 633;
	public static final short SRC_VALIDATE_ENCRYPTION_KEY_FAILED = 634;
	public static final short SRC_GENERATE_ENCRYPTION_KEY_FAILED = 635;

	// Specific to the security
	public static final short SRC_NOT_ACL_OWNER = 636;
	/**
	 * Codes 636 to 640 concern ACLs, realms and users. The last text refers to users missing from
	 * the application server's realm.
	 */
	public static final short SRC_BAD_REALM = 637;
	public static final short SRC_NO_SUCH_ACL = 638;
	public static final short SRC_LAST_ACL_OWNER = 639;
	public static final short SRC_NO_SUCH_USER = 640;

	// Cassette return codes:  values starting at 1000
	public static final short SRC_CASSETTE_FUNCTION_NOT_SUPPORTED = 1000;
	/**
	 * Cassette codes start at 1000, so 641 to 999 have no text. Values 1005 to 1007 and 1013 are
	 * also undefined within this block.
	 */
	public static final short SRC_CASSETTE_UNSPECIFIED_ERROR = 1001;
	public static final short SRC_CASSETTE_BATCH_ID = 1002;
	public static final short SRC_CASSETTE_REFUND_AMOUNT_NOT_ZERO = 1003;
	public static final short SRC_CASSETTE_OPERATION_FAILED = 1004;
	public static final short SRC_CASSETTE_ENCRYPTION_ERROR = 1008;
	public static final short SRC_CASSETTE_DECRYPTION_ERROR = 1009;
	public static final short SRC_CASSETTE_IMPLICIT_BATCHES_ONLY = 1010;
	public static final short SRC_CASSETTE_BATCH_CURRENCY = 1011;
	public static final short SRC_CASSETTE_BATCH_AMOUNTEXP10 = 1012;
	public static final short SRC_CASSETTE_BRAND = 1014;
	public static final short SRC_CASSETTE_PAN = 1015;
	public static final short SRC_CASSETTE_EXPIRY = 1016;
	public static final short SRC_CASSETTE_DEPOSIT_AMOUNT_NOT_ZERO = 1017;
	public static final short SRC_CASSETTE_COMMUNICATION_ERROR = 1018;
	public static final short SRC_CASSETTE_INTERMEDIATE_RESPONSE_NULL = 1019;
	public static final short SRC_CASSETTE_INTERMEDIATE_RESPONSE_UNEXPECTED= 1020;
	public static final short SRC_CASSETTE_BATCH_ERROR = 1021;
	public static final short SRC_CASSETTE_BATCH_BALANCE_ERROR = 1022;
	
	/**
	 * Decline codes 1040 to 1043 report financial refusals. 1040 is the case where an approval
	 * succeeded but its automatic deposit did not, so it is not a plain failure.
	 */
	public static final short SRC_CASSETTE_APPROVE_NO_DEPOSIT = 1040;
	public static final short SRC_CASSETTE_DECLINED = 1041;
	public static final short SRC_CASSETTE_DECLINED_EXPIRY = 1042;
	public static final short SRC_CASSETTE_DECLINED_INSTRUMENT = 1043;

	// Cassette-related parameters
	public static final short SRC_CASSETTE_AVSDATA = 1051;
	/**
	 * The codes from 1051 to 1057 each refer to a group of address parameters rather than a single
	 * value. 1051 stands for the whole group.
	 */
	public static final short SRC_CASSETTE_AVS_COUNTRYCODE = 1052;
	public static final short SRC_CASSETTE_AVS_STREETADDRESS = 1053;
	public static final short SRC_CASSETTE_AVS_CITY = 1054;
	public static final short SRC_CASSETTE_AVS_STATEPROVINCE = 1055;
	public static final short SRC_CASSETTE_AVS_POSTALCODE = 1056;
	public static final short SRC_CASSETTE_AVS_LOCATIONID = 1057;

	/**
	 * Shared map from a boxed secondary code to its sentence, filled in the same constructor
	 * branch as the primary map. It has no null check of its own and relies on that branch having
	 * run before any getter is called.
	 */
	private static Hashtable secondaryReturnCodes;

	/**
	 * Builds the shared text maps only on the first construction, keyed off the primary map being
	 * null, then stores the three values unchanged. Both maps are filled before the first instance
	 * returns, so the lookup methods read them without checks. An undefined primary or secondary
	 * code is accepted here and only shows up later as an unknown-code sentence.
	 */
	public ETillReturnCode(short primaryRC, short secondaryRC, byte[] response)
	{
		// Put primary/secondary return codes into hash tables.
		if (primaryReturnCodes == null)
		{
			// The primary map is filled first. Once it is non-null, no later constructor call
			// rebuilds either map, so both setup calls must stay together inside this branch or
			// the secondary map could stay null.
			setPrimaryReturnCodes();
			setSecondaryReturnCodes();
		}

		// The values are stored as given, without validation or copying. A null response is
		// allowed and is handled when it is read.
		this.primaryRC = primaryRC;
		this.secondaryRC = secondaryRC;
		this.response = response;
	}

	public short getPrimaryRC()
	{
		// Returns the raw code so callers can compare it with the PRC constants. For example, 0
		// equals PRC_OPERATION_SUCCESS, and a secondary code may still add information in that
		// case.
		return (primaryRC);
	}

	/**
	 * Wraps the stored code in a Short, which Hashtable matches by value through equals and
	 * hashCode. A primary code of 12 finds the communication error sentence. Code 25 has no entry,
	 * so get returns null and the unknown sentence is returned instead, which means this method
	 * never returns null.
	 */
	public String getPrimaryRCString()
	{
		String returnString;
		// The key must be a Short, like the keys put by setPRCText. An Integer with the same
		// numeric value is not equal to a Short, so that lookup would miss and fall to the unknown
		// text.
		returnString = (String) primaryReturnCodes.get(new Short(primaryRC));
		if (returnString == null) {
		   returnString = "Unknown primary return code";
		}
		return (returnString);
	}

	public String getResponseString()
	{
		String returnString;

		// A null response gives a bracketed placeholder instead of throwing. An empty array is not
		// null, so it goes to the other branch and yields an empty string.
		if (response == null) {
			returnString = "[No message returned]";
		}
		else {
			// Decodes the bytes with the platform's default character set. Non-ASCII bytes may
			// therefore turn into different characters on machines with different defaults.
			returnString = new String(response);
		}

		return (returnString);
	}

	public short getSecondaryRC()
	{
		// Returns the raw secondary code, which can be compared with the SRC constants without any
		// map lookup.
		return (secondaryRC);
	}

	public String getSecondaryRCString()
	{
		// Works like getPrimaryRCString but on the secondary map. For example, 1041 gives the
		// sentence for a decline with an unknown reason, while 142, which has no entry, gives the
		// unknown secondary sentence.
		String returnString;
		returnString = (String) secondaryReturnCodes.get(new Short(secondaryRC));
		if (returnString == null) {
		   returnString = "Unknown secondary return code";
		}

		return (returnString);
	}

	/**
	 * Boxes the code as a Short key so that the lookups, which also box with Short, find it.
	 * Putting the same code twice keeps only the later text, because Hashtable.put replaces the
	 * earlier value.
	 */
	private static void setPRCText(short prc, String prcText)
	{
		primaryReturnCodes.put(new Short(prc), prcText);
	}

	/**
	 * Creates a fresh map and puts one sentence for each primary constant, 42 in all. With an
	 * initial capacity of 65 and Hashtable's default load factor of 0.75, the threshold is 48, so
	 * the map does not need to grow while it is filled.
	 */
	private static void setPrimaryReturnCodes()
	{
		// Assigns a new map to the static field, so running this again would replace the whole
		// table. Only the constructor's first-time branch calls it.
		primaryReturnCodes = new Hashtable(65);

		setPRCText(PRC_OPERATION_SUCCESS,
				   "Operation completed successfully.  A non-zero secondary " +
				   "return code may be provided for additional information.");

		setPRCText(PRC_OPERATION_PENDING,
		   "The API call has not yet completed and is pending on the availability "+
		   "of IPS entities.  The SRC indicates resources upon which the operation is " +
		   "pending.");

		setPRCText(PRC_UNDEFINED_OBJECT,
		   "A specified object was not found.  The object is indicated by "+
		   "the SRC.");

		setPRCText(PRC_PARAMETER_NOT_FOUND,
		   "A required parameter was not found.  The parameter is indicated by " +
		   "the SRC.");

		setPRCText(PRC_PARAMETER_TOO_SHORT,
		   "A required parameter was too short.  The parameter is indicated by " +
		   "the SRC.");

		setPRCText(PRC_PARAMETER_TOO_LONG,
		   "A required parameter was too long.  The parameter is indicated by " +
		   "the SRC.");

		setPRCText(PRC_PARAMETER_FORMAT_ERROR,
		   "A required parameter was formatted incorrectly.  The parameter " +
		   "is indicated by the SRC.");

		setPRCText(PRC_PARAMETER_VALUE_ERROR,
		   "A required parameter had an incorrect value.  The parameter is " +
		   "indicated by the SRC.");

		// Unlike the other texts in this group, this one names a specific case, a payment that has
		// the same payment number, rather than leaving the object to the secondary code.
		setPRCText(PRC_DUPLICATE_OBJECT,
		   "A duplicate object exists.  As indicated by the SRC, a payment " +
		   "with this payment number already exists.");

		setPRCText(PRC_PARAMETER_MISMATCH,
		   "A parameter mismatch occurred.  The parameter is indicated by the " +
		   "SRC.");

		setPRCText(PRC_INPUT_ERROR,
		   "There was an error parsing the input stream.  See the secondary " +
		   "return code for details.");

		setPRCText(PRC_VERB_NOT_VALID_IN_PRESENT_STATE,
		   "An object is not in the correct state for this action.  The " +
		   "particular object is indicated by the SRC.");

		setPRCText(PRC_COMMUNICATION_ERROR,
		   "A communication error occurred in the Payment Manager.");

		setPRCText(PRC_INTERNAL_ETILL_ERROR,
		   "The Payment Manager experienced an unexpected internal error.");

		setPRCText(PRC_DATABASE_ERROR,
		   "A database communications error occurred.");

		// This text points the reader to cassette-specific information. The 1000 range of
		// secondary codes, and code 171, carry that kind of detail.
		setPRCText(PRC_CASSETTE_ERROR,
		   "A cassette-specific error occurred.  Refer to " +
		   "cassette-supplementary information for documentation.");

		setPRCText(PRC_C_API_ERROR,
		   "An error occurred in the C API library.  See the secondary return " +
		   "code for details.");

		setPRCText(PRC_UNSUPPORTED_API_VERSION,
		   "Unsupported API version.");

		setPRCText(PRC_OBSOLETE_API_VERSION,
		   "Obsolete API version.");

		// The texts for 19 and 20 both name two operations, ReceivePayment and AcceptPayment, as
		// the places where the automatic step can fail.
		setPRCText(PRC_AUTOAPPROVE_FAILED,
		   "Auto approve in ReceivePayment or AcceptPayment failed.");
		setPRCText(PRC_AUTODEPOSIT_FAILED,
		   "Auto deposit in ReceivePayment or AcceptPayment failed.");
		setPRCText(PRC_CASSETTE_NOTRUNNING,
		   "The cassette is not running.");
		setPRCText(PRC_CASSETTE_NOTVALID,
		   "The cassette is not valid.");

		setPRCText(PRC_UNSUPPORTED_IN_SYSPLEX,
		   "The operation is not supported in sysplex environment.");

        setPRCText(PRC_PARAMETER_NULL_VALUE,
		   "The parameter has a null value.");

		// JavaAPI
		setPRCText(PRC_XML_ERROR,
		   "The XML document is not correct.");
		// Keys 30 to 34 are put in declaration order. That order has no effect on lookups, because
		// each key is looked up directly.
		setPRCText(PRC_COREQUISITE_PARAMETER_NOT_FOUND,
		   "The parameter must be specified when another parameter is specified.");
		setPRCText(PRC_INVALID_PARAMETER_COMBINATION,
		   "The combination of the parameters specified in an API command is not allowed.");
		setPRCText(PRC_BATCH_ERROR,
	       "An error related to the batch operation occurred.");

		setPRCText (PRC_FINANCIAL_FAILURE,
			"The operation failed for financial reasons.");

		// Servlet related errors
		setPRCText(PRC_SERVLET_INIT_ERROR,
		   "An error occurred when initializing the servlet.");
		setPRCText(PRC_AUTHENTICATION_ERROR,
		   "An error occurred during user authentication.");
		setPRCText(PRC_AUTHORIZATION_ERROR,
		   "An error occurred during user authorization.");
		setPRCText(PRC_UNHANDLED_EXCEPTION,
		   "An unhandled (such as a null pointer) occurred.");
		setPRCText(PRC_DUPLICATE_PARAMETER_VALUE_NOT_ALLOWED,
		   "The parameter cannot be specified multiple times in this API command.");
		setPRCText(PRC_COMMAND_NOT_SUPPORTED,
		   "The command name is not recognized as a valid command.");
		setPRCText(PRC_CRYPTO_ERROR,
		   "There is an error related to the encryption/decryption key.");
		setPRCText(PRC_NOT_ACTIVE,
		   "An administration object is not active.");
		setPRCText(PRC_PARAMETER_NOT_ALLOWED,
		   "The parameter should not be specified.");
		setPRCText(PRC_DELETE_ERROR,
		   "The object could not be deleted.");
		setPRCText(PRC_WEBSPHERE,
		   "A Websphere/webserver error has occurred.");

		// The entry for the lowest short value is added last. It is still found like any other,
		// since the boxed key compares by value, including for negative numbers.
		setPRCText(PRC_MISSING_API_VERSION,
		   "Missing API version parameter.");
	}

	/**
	 * Same boxing rule as setPRCText: keys must be Short to match the lookups in
	 * getSecondaryRCString. A repeated code would overwrite its earlier text.
	 */
	private static void setSRCText(short src, String value)
	{
		secondaryReturnCodes.put(new Short(src), value);
	}

	/**
	 * Creates a fresh map with an initial capacity of 256 and fills it group by group. Each call
	 * adds an independent key, so the order of calls does not matter. Any value left out here,
	 * such as those in the gaps between groups, comes back as the unknown secondary sentence.
	 */
	private static void setSecondaryReturnCodes()
	{
		secondaryReturnCodes = new Hashtable(256);
		setSRCText(SRC_NONE,
				  "No additional information available.");
		// This text speaks of a buffer the caller must free. This class only stores and returns
		// the text and frees nothing.
		setSRCText(SRC_INITIALIZATION_MESSAGE,
				  "An initialization message is included in the return data buffer.  "+
		   		  "This buffer must be freed by the caller of this routine.");
		setSRCText(SRC_INPUT_ERROR_TOO_LONG,
		   		  "Input stream exceeds maximum length.");
		setSRCText(SRC_INPUT_ERROR_UNKNOWN_COMMAND,
		   		  "Unknown command.");
		setSRCText(SRC_UNEXPECTED,
		   		  "An unexpected error has occurred.");
		setSRCText(SRC_COMMUNICATION_ERROR_INPUT,
		   		  "The Payment Manager received an exception when reading data "+
		   		  "from the merchant server.");
		setSRCText(SRC_API_INITIALIZE_FAILURE,
		   		  "API initialization failed.");

		// The parameter entries begin here. Each text only identifies the parameter, and the
		// matching primary code tells what was wrong with it.
		setSRCText(SRC_MERCHANTNUMBER,
		   		  "Response refers to the merchant number parameter.");
		setSRCText(SRC_ORDERNUMBER,
		   		  "Response refers to the order number parameter.");
		setSRCText(SRC_PAYMENTNUMBER,
		   		  "Response refers to the payment number parameter.");
		setSRCText(SRC_CREDITNUMBER,
		   		  "Response refers to the credit number parameter.");
		setSRCText(SRC_BATCHNUMBER,
		   		  "Response refers to the batch number parameter.");
		setSRCText(SRC_ACCOUNTNUMBER,
		   		  "Response refers to the account number parameter.");
		setSRCText(SRC_PAYMENTTYPE,
		   		  "Response refers to the payment type parameter.");
		setSRCText(SRC_AMOUNT,
		   		  "Response refers to the amount parameter.");
		setSRCText(SRC_AMOUNTEXP10,
		   		  "Response refers to the amount exponent parameter.");
		setSRCText(SRC_CURRENCY,
		   		  "Response refers to the currency parameter.");
		setSRCText(SRC_OD,
		   		  "Response refers to the order description parameter.");
		setSRCText(SRC_CHARSET,
		   		  "Response refers to the character set parameter.");
		setSRCText(SRC_SUCCESSURL,
		   		  "Response refers to the success URL parameter.");
		setSRCText(SRC_FAILURL,
		   		  "Response refers to the failure URL parameter.");
		setSRCText(SRC_CANCELURL,
		   		  "Response refers to the cancel URL parameter.");
		setSRCText(SRC_APPROVEFLAG,
		   		  "Response refers to the approve flag parameter.");
		setSRCText(SRC_PAYMENTAMOUNT,
		   		  "Response refers to the payment amount parameter.");
		setSRCText(SRC_SPLITFLAG,
		   		  "Response refers to the splits allowed parameter.");
		setSRCText(SRC_DEPOSITFLAG,
		   		  "Response refers to the deposit flag parameter.");
		setSRCText(SRC_PROTOCOLDATA,
		   		  "Response refers to the protocol data parameter.");
		setSRCText(SRC_ORDERURLS,
		   		  "Response refers to the order URL (C API) parameter.");
		setSRCText(SRC_SERVICEURL,
		   		  "Response refers to the service URL parameter.");
		setSRCText(SRC_CASSETTECOMMAND,
		   		  "Response refers to the cassette command parameter.");
		setSRCText(SRC_USERNAME,
		   		  "Response refers to the user name parameter.");
		setSRCText(SRC_EVENTTYPE,
		   		  "Response refers to the event type parameter.");
		setSRCText(SRC_WITHCREDITS,
		   		  "Response refers to the with credits parameter.");
		setSRCText(SRC_CREATEBEGINTIME,
		   		  "Response refers to the creation begin time parameter.");
		setSRCText(SRC_CREATEENDTIME,
		   		  "Response refers to the creation end time parameter.");
		setSRCText(SRC_MINAMOUNT,
		   		  "Response refers to the minimum amount parameter.");
		setSRCText(SRC_MAXAMOUNT,
		   		  "Response refers to the maximum amount parameter.");
		setSRCText(SRC_RETURNATMOST,
		   		  "Response refers to the return at most parameter.");
		setSRCText(SRC_KEYSONLY,
		   		  "Response refers to the keys only parameter.");
		setSRCText(SRC_DTDPATH,
		   		  "Response refers to the dtd path parameter.");
		setSRCText(SRC_REFERENCENUMBER,
		   		  "Response refers to the reference number parameter.");
		setSRCText(SRC_WITHORDERS,
		   		  "Response refers to the with orders parameter.");
		setSRCText(SRC_MESSAGES,
		   		  "Response refers to the messages key parameter.");
		setSRCText(SRC_OPENBEGINTIME,
		   		  "Response refers to the open begin time parameter.");
		setSRCText(SRC_OPENENDTIME,
		   		  "Response refers to the open end time parameter.");
		setSRCText(SRC_CLOSEBEGINTIME,
		   		  "Response refers to the close begin time parameter.");
		setSRCText(SRC_CLOSEENDTIME,
		   		  "Response refers to the close end time parameter.");
		setSRCText(SRC_STATUS,
		   		  "Response refers to the status parameter.");
		setSRCText(SRC_CLOSEALLOWED,
		   		  "Response refers to the close allowed parameter.");
		setSRCText(SRC_WITHPAYMENTS,
		   		  "Response refers to the with payments parameter.");
		setSRCText(SRC_TIMEREGISTERED,
		   		  "Response refers to the time registered parameter.");
		setSRCText(SRC_MINAPPROVEAMOUNT,
		   		  "Response refers to the minimum approve amount parameter.");
		setSRCText(SRC_MAXAPPROVEAMOUNT,
		   		  "Response refers to the maximum approve amount parameter.");
		setSRCText(SRC_MINDEPOSITAMOUNT,
		   		  "Response refers to the minimum deposit amount parameter.");
		setSRCText(SRC_MAXDEPOSITAMOUNT,
		   		  "Response refers to the maximum deposit amount parameter.");
		setSRCText(SRC_ORDERURL,
		   		  "Response refers to the order URL parameter.");
		setSRCText(SRC_MODIFYBEGINTIME,
		   		  "Response refers to the modification beginning time parameter.");
		setSRCText(SRC_MODIFYENDTIME,
		   		  "Response refers to the modification ending time parameter.");
 				
		// These entries continue the parameter block after the gap at 163 and 164, from 165 to
		// 172.
		setSRCText(SRC_DELETEORDER,
					"Response refers to the delete order parameter.");
		setSRCText(SRC_MINUNAPPROVEDAMOUNT, 
					"Response refers to the minimum un-approved amount parameter.");
		setSRCText(SRC_MAXUNAPPROVEDAMOUNT, 
					"Response refers to the maximum un-approved amount parameter.");
		setSRCText(SRC_APPROVESALLOWED, 
					"Response refers to the approves allowed parameter.");
		setSRCText(SRC_PURGEALLOWED, 
					"Response refers to the purge allowed parameter.");
		setSRCText(SRC_MAXBATCHSIZE, 
					"Response refers to the maximum batch size parameter.");
		// Code 171 differs from its neighbours: instead of naming a parameter, its text directs
		// the reader to cassette data.
		setSRCText(SRC_CHECK_CASSETTE_STATUS, 
					"Inspect cassette-specific data for further information");
		setSRCText(SRC_FORCE,
				   "Response refers to the force parameter.");

		// Entity entries from 202 to 213. Most of them name the kind of object involved, while 212
		// and 213 describe batch conditions directly.
		setSRCText(SRC_MERCHANTPAYSYS,
		   		  "Response refers to merchant or payment system.");
		setSRCText(SRC_ACCOUNT,
		   		  "Response refers to an account.");
		setSRCText(SRC_ORDER,
		   		  "Response refers to an order entity.");
		setSRCText(SRC_PAYMENT,
		   		  "Response refers to a payment entity.");
		setSRCText(SRC_CREDIT,
		   		  "Response refers to a credit entity.");
		setSRCText(SRC_BATCH,
		   		  "Response refers to a batch entity.");
		setSRCText(SRC_BRAND,
		   		  "Response refers to a brand.");
		setSRCText(SRC_STATE,
		   		  "Response refers to the state.");
		setSRCText(SRC_MULTIPLE_BATCHES,
		   		  "Response refers to batch objects.");
		setSRCText(SRC_AUTOMATIC_CREATION,
		   		  "An error occurred during automatic batch open.");
		 
		setSRCText(SRC_BATCH_EMPTY,
					"The batch is empty.  This batch does not allow empty batches to be closed."); 						   		  

		setSRCText(SRC_C_API_UNSPECIFIED,
		   		  "An unspecified error occurred within the C API.");
		setSRCText(SRC_UNKNOWN_ETILL_HOST,
		   		  "The Payment Manager host was not specified properly.");
		// Code 305 is added before 302 to 304. This is harmless, since every put uses its own key
		// and the map has no order that lookups depend on.
		setSRCText(SRC_MEMORY_ALLOCATION_ERROR,
		   		  "There was a memory allocation failure in the C API library.");
		setSRCText(SRC_HOSTNAME_NOT_VALID,
		   		  "The till_host_in parameter is in error.");
		setSRCText(SRC_MERCHANT_PORT_INVALID,
		   		  "The till_merch_port_in is in error.");
		setSRCText(SRC_ADMIN_PORT_INVALID,
		   		  "The till_admin_port_in is in error.");
		setSRCText(SRC_HOST_IP_ADDRESS_UNAVAILABLE,
		   		  "Could not locate host IP address.");
		setSRCText(SRC_SOCKET_STARTUP_FAILURE,
		   		  "Could not initialize socket library.");
		setSRCText(SRC_HANDLE_REQUIRED,
		   		  "The required parameter 'handle' was not specified for this operation.");
		setSRCText(SRC_COMMUNICATION_ERROR,
		   		  "A network error occurred when communicating with the Payment Manager.");
		setSRCText(SRC_RESERVED_BITS_SET_IN_FLAGS,
		   		  "Bits that are reserved for future use are non-zero.  They must be zero.");
		setSRCText(SRC_TIME_PERIOD_INVALID,
		   		  "The timeout period specified is invalid.");
		setSRCText(SRC_PROTOCOL_DATA_KEYWORD_INVALID,
		   		  "The keyword in the protocol data is invalid.");
		setSRCText(SRC_AMOUNT_RANGE_INVALID,
		   		  "The amount range is not valid.");

		// The socket texts name possible causes, such as depleted resources or a connection closed
		// by the Payment Manager. They are descriptions only, and nothing here checks those
		// conditions.
		setSRCText(SRC_SOCKET_CREATION_FAILED,
				  "Could not open a socket to communicate with Payment Manager.  " +
                  "TCP/IP socket resources may be depleted.");
        setSRCText(SRC_CONNECTION_TO_PAYMENT_SERVER_FAILED,
                  "Could not open a network connection to the Payment Manager using " +
                  "port and address specified earlier on a call to etInitializeAPI.");
        setSRCText(SRC_SEND_OF_DATA_ON_SOCKET_FAILED,
                  "Could not send data on network connection with Payment Manager.  " +
                  "Payment Manager may have closed the connection.");
        setSRCText(SRC_RECEIVE_OF_DATA_ON_SOCKET_FAILED,
                  "Could not receive data on network connection with Payment Manager.  " +
                  "Payment Manager may have closed the connection.");
		setSRCText(SRC_ERROR_CHECKING_FOR_READ_DATA,
                  "Could not check for data ready to read on network connection with Payment Manager.  " +
                  "Payment Manager may have closed the connection.");
        setSRCText(SRC_SOCKET_CLOSE_FAILED, "Failed to close the socket.");

		setSRCText(SRC_ASYNC_OPERATION_INITIATED,
				  "Asynchronous API operation sent to Payment Manager successfully.");
        setSRCText(SRC_ASYNC_OPERATION_NOT_IN_PROGRESS,
                  "No asynchronous API operation is currently outstanding for this session " +
                  "with the Payment Manager.");
        setSRCText(SRC_ASYNC_OPERATION_NOT_FINISHED,
                  "An asynchronous API operation was attempted while an outstanding " +
                  "asynchronous operation already existed on the session with the " +
                  "Payment Manager.  Use etWait to receive the results of the outstanding " +
                  "operation before attempting another asynchronous operation.");
        // The text tells the caller to call etWait again. So 333 means the wait ran out while the
        // operation was still in progress, not that the operation failed.
        setSRCText(SRC_WAIT_AGAIN,
                  "The asynchronous operation in progress on this session with the Payment Manager " +
                  "did not finish during the wait time specified.  Call etWait again.");

		setSRCText(SRC_ENCODING_EXCEPTION,
		   		  "An encoding error occured.");
		setSRCText(SRC_UNSUPPORTED_DOCUMENT_TYPE,
		   		  "The XML document type is not supported.");
		setSRCText(SRC_EMPTY_DOCUMENT,
		   		  "The document is empty.");
		setSRCText(SRC_MISSING_ORDER_COLLECTION,
		   		  "The order collection is missing.");
		// The text for 404 asks the caller to narrow the query and retry, which points to a
		// query-size limit rather than a malformed document.
		setSRCText(SRC_DOCUMENT_TOO_LARGE,
		   		  "The XML document generated by an XDM query was too large.  " +
                  "Refine the search criteria and re-attempt the query."); 
                  
		// Servlet entries from 500 to 515, then 530, 531 and 553 to 556. The last two refer to a
		// setting in a properties file.
		setSRCText(SRC_SERVLET_INIT_EXCEPTION,
				  "An error occured during servlet initialization.");
		setSRCText(SRC_CANNOT_FIND_PROPERTY_FILE,
				  "The property file cannot be located.");
		setSRCText(SRC_ERROR_LOADING_PROPERTY_FILE,
				  "An error occurred while loading the property file.");
		setSRCText(SRC_ERROR_JDBCDRIVER_NAME,
				  "Response refers to the JDBC driver name.");
		setSRCText(SRC_ERROR_JDBCURL,
				  "Response refers to the JDBC URL.");
		setSRCText(SRC_ERROR_DBOWNER,
				  "Response refers to the database owner.");
		setSRCText(SRC_ERROR_DBUSERID,
				  "Response refers to the database user id.");
		// Only a label naming the database password setting is stored here. No password value
		// passes through this class.
		setSRCText(SRC_ERROR_DBPASSWORD,
				  "Response refers to the database password.");
		setSRCText(SRC_ERROR_LOGPATH,
				  "Response refers to the log path.");
		setSRCText(SRC_ERROR_HOSTNAME,
				  "Response refers to the host name.");
		setSRCText(SRC_ERROR_PSENGINE_PORTNUMBER,
				  "Response refers to the Payment Manager engine port number.");
		setSRCText(SRC_ERROR_LOADING_JDBCDRIVER,
				  "An error occurred while loading the JDBC driver.");
		setSRCText(SRC_ERROR_CONNECTING_DATABASE_OR_EXEC_SQL,
				  "An error occurred while either connecting to the database or executing the SQL statement.");
		setSRCText(SRC_ERROR_INIT_ERROR_LOG,
				  "An error occurred while initializing the error log.");
		setSRCText(SRC_ERROR_LOADING_CASSETTE,
				  "An error occurred while loading the cassette.");
		setSRCText(SRC_ERROR_ROOT_PASSWORD,
				  "The root password is not valid.");
		setSRCText(SRC_OPERATION,
				  "Response refers to the operation parameter.");
		setSRCText(SRC_ETAPIVERSION,
				  "Response refers to the etApiVersion parameter.");
		setSRCText(SRC_AUTHENTICATED_USER_NOT_GIVEN,
				  "No authenticated user was given for the Payment Manager command.");
		setSRCText(SRC_USER_NOT_AUTHORIZED,
				  "The specified user is not authorized to perform the requested operation.");
		setSRCText(SRC_ERROR_PROTECTION_REALM_NOT_SPECIFIED,
				  "There is no name specified for the ProtectedRealm setting in the PaymentServlet.properties file.");
		setSRCText(SRC_SPECIFIED_REALM_UNKNOWN,
				  "The realm specified in the PaymentServlet.properties file is unknown.");
		// Administration and configuration entries follow in declaration order. The configuration
		// texts repeat each parameter's name in capitals.
		setSRCText(SRC_PAYSERVER_ADMIN,
				  "Response refers to the Payment Manager administration entity.");
		setSRCText(SRC_CASSETTE_ADMIN,
				  "Response refers to a cassette administration entity.");
		setSRCText(SRC_MERCHANT_ADMIN,
				  "Response refers to a merchant administration entity.");
		setSRCText(SRC_PAYMENTSYSTEM_ADMIN,
				  "Response refers to a payment system administration entity.");
		setSRCText(SRC_ACCOUNT_ADMIN,
				  "Response refers to an account administration entity.");
		setSRCText(SRC_ETILLHOSTNAME,
				  "Response refers to the ETILLHOSTNAME parameter.");
		setSRCText(SRC_TRACESETTING,
				  "Response refers to the TRACESETTING parameter.");
		setSRCText(SRC_TRACEFILESIZE,
				  "Response refers to the TRACEFILESIZE parameter.");
		setSRCText(SRC_LOGPATH,
				  "Response refers to the LOGPATH parameter.");
		setSRCText(SRC_CASSETTENAME,
				  "Response refers to the CASSETTENAME parameter.");
		setSRCText(SRC_MERCHANTTITLE,
				  "Response refers to the MERCHANTTITLE parameter.");
		setSRCText(SRC_ACCOUNTTITLE,
				  "Response refers to the ACCOUNTTITLE parameter.");
		setSRCText(SRC_FINANCIALINSTITUTION,
				  "Response refers to the FINANCIALINSTITUTION parameter.");
		setSRCText(SRC_OBJECTNAME,
				  "Response refers to the OBJECTNAME parameter.");
		setSRCText(SRC_ENABLED,
				  "Response refers to the ENABLED parameter.");
		setSRCText(SRC_EVENT_LISTENER,
				  "Response refers to the EVENT_LISTENER parameter.");
		setSRCText(SRC_LISTENERURL,
				  "Response refers to the LISTENERURL parameter.");
		setSRCText(SRC_SOCKSPORT,
				  "Response refers to the SOCKSPORT parameter.");

		// Other parameters
		setSRCText(SRC_ROLE,
				  "Response refers to the user role parameter.");

		// User errors
		setSRCText(SRC_USER,
				  "Response refers to the user object.");

		// The user texts 625 to 627 all point at the user object and tell apart a plain user
		// reference, a disabled user and a misconfigured one.
		setSRCText(SRC_USER_NOT_ENABLED,
				  "Response refers to the user (the user is not enabled).");
		setSRCText(SRC_USER_MISCONFIGURED,
				  "Response refers to the user object (the user has rights to the Payment Manager, but the user is misconfigured).");

		// Encryption errors
		setSRCText(SRC_KEY_TAMPERED,
				  "Encryption key has been altered.");
		setSRCText(SRC_KEY_NOT_EXIST,
				  "Encryption key did not exist for the specified component.");
		// The SOCKSHOST text is put among the encryption entries, matching where its constant is
		// declared.
		setSRCText(SRC_SOCKSHOST,
				  "Response refers to the SOCKSHOST parameter.");
		setSRCText(SRC_ENCRYPT_ENCRYPTION_KEY_FAILED,
				  "Failed to encrypt encryption key.");      
		setSRCText(SRC_DECRYPT_ENCRYPTION_KEY_FAILED,
				  "Failed to decrypt encryption key.");
		setSRCText(SRC_ENCRYPTION_KEY_TYPE_NOT_SUPPORTED,
				  "The encryption key type is not supported.");
		setSRCText(SRC_VALIDATE_ENCRYPTION_KEY_FAILED,
				  "Failed to validate encryption key.");
		setSRCText(SRC_GENERATE_ENCRYPTION_KEY_FAILED,
				  "Failed to generate encryption key.");
		// Specific to the security
		
		setSRCText(SRC_NOT_ACL_OWNER,
				  "The user is not the ACL owner.");     
		setSRCText(SRC_BAD_REALM,
				  "A realm error has occurred.");
		setSRCText(SRC_NO_SUCH_ACL,
				  "The ACL is not defined.");
		setSRCText(SRC_LAST_ACL_OWNER,
				  "The user is the last owner of the ACL.");
		setSRCText(SRC_NO_SUCH_USER,
				  "The user is not defined in the Websphere realm.");

		// Cassette entries from 1000 up. No text is put for 1005 to 1007 or 1013, so those values
		// read as unknown.
		setSRCText(SRC_CASSETTE_FUNCTION_NOT_SUPPORTED,
				   "The cassette does not support this command.");  
		setSRCText(SRC_CASSETTE_UNSPECIFIED_ERROR,
				   "Unspecified error.");  
		// One code covers two opposite conditions: a batch ID given when it is forbidden, or
		// missing when it is required. The text alone does not say which one happened.
		setSRCText(SRC_CASSETTE_BATCH_ID,
				   "Batch ID was either (1) specified when prohibited or (2) not " +
				   "specified when required.");
		// This refund code and the deposit code 1017 both say only a zero amount is accepted,
		// which stands for a complete reversal.
		setSRCText(SRC_CASSETTE_REFUND_AMOUNT_NOT_ZERO,
				   "The cassette allows only complete refund reversals " +
				   "(i.e., the amount must be zero).");
		setSRCText(SRC_CASSETTE_OPERATION_FAILED,
				   "The operation experienced financial failure.");

		setSRCText(SRC_CASSETTE_ENCRYPTION_ERROR,
				   "An encryption error occurred while composing or processing a message.");
		setSRCText(SRC_CASSETTE_DECRYPTION_ERROR,
				   "A decryption error occurred while composing or processing a message.");
		setSRCText(SRC_CASSETTE_IMPLICIT_BATCHES_ONLY, 
					"A batchOpen() or batchClose() command was issued for an acquirer " +
					"that controls its own batches.");

		setSRCText(SRC_CASSETTE_BATCH_CURRENCY, 
					"The currency for all payments/credits in a batch must be the same.");

		setSRCText(SRC_CASSETTE_BATCH_AMOUNTEXP10,
					"The amount exponent for all payments/credits in a batch must be the same.");

		// Cassette-related parameters
		setSRCText(SRC_CASSETTE_BRAND,
				   "Response refers to the brand parameter (specified in protocol data).");
		setSRCText(SRC_CASSETTE_PAN,
				   "Response refers to the PAN parameter (specified in protocol data).");
		setSRCText(SRC_CASSETTE_EXPIRY,
				   "Response refers to the expiry parameter (specified in protocol data).");
		setSRCText(SRC_CASSETTE_DEPOSIT_AMOUNT_NOT_ZERO,
				   "This acquirer only allows complete deposit reversals " +
				   "(i.e., the amount must be zero).");
		setSRCText(SRC_CASSETTE_COMMUNICATION_ERROR,
				   "A communication error between the Payment Manager and Acquirer occurred.");
		setSRCText(SRC_CASSETTE_INTERMEDIATE_RESPONSE_NULL,
				   "The acquirer communicated an unexpected null response.");
		setSRCText(SRC_CASSETTE_INTERMEDIATE_RESPONSE_UNEXPECTED,
				   "The response from the acqurier had an unexpected type.");
		setSRCText(SRC_CASSETTE_BATCH_ERROR,
				   "A batch-related error occurred.");
		// 1022 reports that the Payment Manager's batch totals and the financial institution's
		// totals disagree, which is separate from the general batch error at 1021.
		setSRCText(SRC_CASSETTE_BATCH_BALANCE_ERROR,
				   "The totals for this batch calculated by the Payment Manager " +
				   "and the financial institution did not match.");

		setSRCText(SRC_CASSETTE_APPROVE_NO_DEPOSIT,
				   "While processing an approve command with automatic deposit, the " +
				   "cassette successfully completed the approval, but could not complete " +
				   "the deposit.");

		// Three decline entries: 1041 has no stated reason, while 1042 and 1043 blame the expiry
		// value and the purchase instrument.
		setSRCText(SRC_CASSETTE_DECLINED, 
					"The financial institution declined the request for an unknown reason.");

		setSRCText(SRC_CASSETTE_DECLINED_EXPIRY, 
					"The financial institution declined the request due to the expiry value.");


		setSRCText(SRC_CASSETTE_DECLINED_INSTRUMENT, 
					"The financial institution declined the request due to a problem with the "+
					"purchase instrument.");

		// From 1051, each address parameter entry refers to a group of parameters. 1051 covers all
		// of them together.
		setSRCText(SRC_CASSETTE_AVSDATA, 
					"Response refers to the group of AVS parameters.");

		setSRCText(SRC_CASSETTE_AVS_COUNTRYCODE, 
					"Response refers to the group of AVS country code parameters.");

		setSRCText(SRC_CASSETTE_AVS_STREETADDRESS, 
					"Response refers to the group of AVS street address parameters.");

		setSRCText(SRC_CASSETTE_AVS_CITY, 
					"Response refers to the group of AVS city parameters.");

		setSRCText(SRC_CASSETTE_AVS_STATEPROVINCE, 
					"Response refers to the group of AVS state/province parameters.");

		setSRCText(SRC_CASSETTE_AVS_POSTALCODE, 
					"Response refers to the group of AVS postal code parameters.");

		setSRCText(SRC_CASSETTE_AVS_LOCATIONID, 
					"Response refers to the group of AVS location id parameters.");

	}

	/**
	 * Joins both sentences with an arrow. For example, primary 3 with secondary 111 gives the
	 * not-found sentence, then " -> ", then the order number sentence. Both getters fall back to
	 * fixed text, so the result never contains null. The raw codes and the response bytes are not
	 * included.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// The primary text comes first, so the output reads from the general outcome to the detail
		// named by the secondary code.
		sb.append(getPrimaryRCString());
		sb.append(" -> ");
		sb.append(getSecondaryRCString());
		return sb.toString();
	}
}
