/*
 * Collects the shared codes of the SET cassette: SET message type numbers, the cassette's own
 * request and response types, reconciliation log values, acquirer response status codes, error and
 * return codes, parameter tags and parameter length limits. Every field in an interface is
 * implicitly public, static and final, so classes such as SETDecodeParms implement it to use the
 * names unqualified. All values are compile-time constants, and javac copies them into the classes
 * that read them. A changed value therefore takes effect only once those classes are recompiled.
 */
package com.ibm.etill.setcassette.transaction;

/**************************************************************************
*
* Function:    SETConstants.java
*              
* Description: Holds constants for SET Transactions.
*
**************************************************************************/
public interface SETConstants 
{

	// *************************************************************************
	// ** SET Message type constants.  These are used to enumerate SET messages
	// *************************************************************************
    final static short kPINITREQ        = 1;
    /**
     * Requests take odd numbers and each response is its request plus one, so kPINITREQ 1 pairs
     * with kPINITRES 2 and kBATCHADMINREQ 21 with kBATCHADMINRES 22. SETFSMConstants reuses 1, 3,
     * 5, 8 and 10 as machine inputs, so these values have to stay in step with it.
     */
    final static short kPINITRES        = 2;
    final static short kPREQ            = 3;
    final static short kPRES            = 4;
    final static short kINQREQ          = 5;
    final static short kINQRES          = 6;
    final static short kAUTHREQ         = 7;
    final static short kAUTHRES         = 8;
    final static short kAUTHREVREQ      = 9;
    final static short kAUTHREVRES      = 10;
    final static short kCAPREQ          = 11;
    final static short kCAPRES          = 12;
    final static short kCAPREVREQ       = 13;
    final static short kCAPREVRES       = 14;
    final static short kCREDREQ         = 15;
    final static short kCREDRES         = 16;
    final static short kCREDREVREQ      = 17;
    final static short kCREDREVRES      = 18;
    final static short kPCERTREQ        = 19;
    final static short kPCERTRES        = 20;
    final static short kBATCHADMINREQ   = 21;
    final static short kBATCHADMINRES   = 22;
    /**
     * kERROR stands apart from the request/response run at 33, the same value the credit machine's
     * SETError input and SETFSMConstants.SETERROR carry.
     */
    final static short kERROR           = 33;

	// *************************************************************************
	// ** SETCassette ProtocolRequest and ProtocolResponse message types.
	// *************************************************************************
    final static short kMOPREQ        	= 1400;
    /**
     * The item codes continue from kMOPREQ 1400. CREDITRESITEM 1407 and CREDITREVRESITEM 1408
     * equal the credit machine's CredResItem and CredRevResItem inputs, and CAPRESITEM 1405 and
     * CAPREVRESITEM 1406 equal the SETFSMConstants inputs of the same names.
     */
    final static short CAPITEM        	= 1401;
    final static short CAPREVITEM     	= 1402;
    final static short CREDITITEM     	= 1403;
    final static short CREDITREVITEM  	= 1404;
    final static short CAPRESITEM     	= 1405;
    final static short CAPREVRESITEM  	= 1406;
    final static short CREDITRESITEM  	= 1407;
    final static short CREDITREVRESITEM	= 1408;
    final static short SETAPISucceeded	= 1409;
    final static short SETAPIFailed	  	= 1410;
    // NOTE: SETAPIError represents an internal processing error 
    // (in contrast to SETAPIFailed)
    // so this is distinct from the RC_SET_OPERATION_FAILED return code
    final static short SETAPIError 		= 1411;
    final static short SETPReqUEDone	= 1412;	
	final static short SETCriticalExtensionDetected = 1413;
	final static short SETTimeout = 1414;
    /**
     * SETBatchClosed 1415 and SETResponseFailed 1417 are the same values the credit machine uses
     * for its BatchClosed and ResponseFailed inputs.
     */
    final static short SETBatchClosed	= 1415;
	final static short SETPInitReqUEDone = 1416;
	final static short SETResponseFailed = 1417;
	/**
	 * Numbering skips from 1417 to 1421 and from 1424 to 1431, so 1418 to 1420 and 1425 to 1430
	 * are unassigned in this file.
	 */
	final static short SETAutoAuthSucceeded = 1421;
	final static short SETAutoAuthFailed = 1422;
	final static short SETAutoAuthError = 1423;
	final static short SETAutoAuthPending = 1424;
	final static short SETPreProcessPReqDone = 1431;
	final static short SETPreProcessInqReqDone = 1432;
	final static short SETPreProcessPInitReqDone = 1433;

	// ************************************************************************
	// ** Constants for use with logging Reconciliation data
	// ************************************************************************
    final static int meaninglessRation    = 0;
    /**
     * The reconciliation values run 0 to 6 with no gaps. meaninglessRation takes 0, which is also
     * the default value of an uninitialised int field.
     */
    final static int orderRejected        = 1;
    final static int orderReceived        = 2;
    final static int orderNotReceived     = 3;
    final static int authorizationPerformed = 4;
    final static int capturePerformed     = 5;
    final static int creditPerformed     = 6;
		
	// *********************************************************
	// ** Authorization Code Constants (For authCode field of 
	// ** AuthRes)
	// *********************************************************
    final static short kAuthCode_approved                   = 0;

	// *********************************************************
	// ** Authorization Revocation Code Constants (For revCode 
	// ** field of AuthRevRes)
	// *********************************************************
    final static short kAuthRevCode_approved                = 0;

	// *********************************************************
	// ** Capture Code Constants (For capCode field of capRes)
	// *********************************************************
    final static short kCapCode_success                     = 0; 

	// *********************************************************
	// ** Credit and Capture Revocation Code Constants (For 
	// ** revOrCredCode field of capRevRes and credRevRes)
	// *********************************************************
    final static short kCapRevOrCredCode_success            = 0;
    /**
     * Every acquirer result code above uses 0 for success. The value 11 is the only non-success
     * code defined here for revOrCredCode.
     */
    final static short kCapRevOrCredCode_batchClosed        = 11;
						  
	// *********************************************************
	// ** Batch Administration Status Values (For 
	// ** status field of batchAdminRes)
	// *********************************************************					
	final static short kBAStatus_success                    = 0;
	/**
	 * The status values run 0 to 11 without gaps, and only kBAStatus_success means success. From
	 * kbatchIDunavailable onward the names drop the kBAStatus_ prefix, although they belong to the
	 * same status field.
	 */
	final static short kBAStatus_unspecifiedFailure         = 1;
	final static short kBAStatus_brandNotSupported          = 2;
	final static short kBAStatus_unknownBIN                 = 3;
	final static short kbatchIDunavailable                  = 4;
	final static short kbatchAlreadyOpen                    = 5;
	final static short kunknownBatchID                      = 6;
	final static short kbrandBatchMismatch                  = 7;
	final static short ktotalsOutOfBalance                  = 8;
	final static short kunknownStartingPoint				= 9;
	final static short kstopItemDetail						= 10;
	final static short kunknownBatchOperation				= 11;

    // *****************************
    // ** Error Message Constants ** 
    // *****************************

    final static int ERRORCODEBASE    = 1000;
    /**
     * Each error family is derived from the base: COMMONERRORCODE is 1000, MSGERRORCODE 10000,
     * SETERRORCODE 14000 and CMSERRORCODE 15000.
     */
    final static int COMMONERRORCODE  = ERRORCODEBASE + 0;
    final static int MSGERRORCODE     = ERRORCODEBASE * 10;
    final static int SETERRORCODE     = ERRORCODEBASE * 14;
    final static int CMSERRORCODE     = ERRORCODEBASE * 15;


	// *************************************************************************
	// ** Basic Error Constants (For all kinds of error codes)
	// *************************************************************************
    final static int kFileOpenErr		= ERRORCODEBASE + 6;
    /**
     * The file errors kFileOpenErr to kFileDeleteErr are 1006 to 1010, and kFileAccessError is
     * 1013, all just above the common base.
     */
    final static int kFileWriteErr		= ERRORCODEBASE + 7;
    final static int kFileReadErr		= ERRORCODEBASE + 8;
    final static int kFileCloseErr		= ERRORCODEBASE + 9;
    final static int kFileDeleteErr	= ERRORCODEBASE + 10;
    final static int kFileAccessError  = ERRORCODEBASE + 13;
	/**
	 * This works out to 10104, that is MSGERRORCODE plus 104, although it is written from the base
	 * rather than from MSGERRORCODE.
	 */
	final static int kCardholderCertRequired	= ERRORCODEBASE * 10 + 104;

	// *************************************************************************
	// ** Constants specific to return codes
	// *************************************************************************
	final static int kCardholderCertificateRequired				= 990;
	/**
	 * The values 990 to 992 form a three-way answer about a cardholder certificate. They are
	 * distinct from kCardholderCertRequired, 10104, above.
	 */
	final static int kCardholderCertificateNotRequired			= 991;
	final static int kCardholderCertificateRequiredUndefined	= 992;
	final static int kSuccess				= 0;
	/**
	 * These four codes are short like the message codes, while the return codes around them are
	 * int.
	 */
	final static short ErrorCode_unspecifiedFailure	= 1;
	final static short ErrorCode_signatureRequired	= 15;
	final static short ErrorCode_unknownLID			= 21;
	final static short hodMismatch					= 23;
	/**
	 * This works out to 14017, that is SETERRORCODE plus 17.
	 */
	final static int kCMSInvalidCertPassword  	= ERRORCODEBASE * 14 + 17;
	final static int kDuplicateMessage		  	= 950;

    // *************************************************************************
    // ** Constants specific to return codes presented to Point of Sale
    // *************************************************************************
    final static short RC_SET_UNSPECIFIED_ERROR				= 1001;
    /**
     * The point-of-sale codes run 1001 to 1029 without gaps. They overlap the file error codes:
     * kFileOpenErr and RC_SET_PENDING_BATCH are both 1006, so the family a value belongs to must
     * come from where it was returned.
     */
    final static short RC_SET_BATCH_ID						= 1002;
    final static short RC_SET_REFUND_AMOUNT_NOT_ZERO		= 1003;
    final static short RC_SET_OPERATION_FAILED				= 1004;
    final static short RC_SET_PENDING_ACQUIRER				= 1005;
    final static short RC_SET_PENDING_BATCH					= 1006;
    final static short RC_SET_PENDING_ORDER					= 1007;
    final static short RC_SET_ENCRYPTION_ERROR				= 1008;
    final static short RC_SET_UNDEFINED_ACQUIRER			= 1009;
    final static short RC_SET_IMPLICIT_BATCHES_ONLY			= 1010;
    final static short RC_SET_BATCH_CURRENCY				= 1011;
    final static short RC_SET_BATCH_AMOUNTEXP10				= 1012;
    final static short RC_SET_NO_CERTIFIED_BRANDS			= 1013;
    final static short RC_SET_BRAND							= 1014;
    final static short RC_SET_PAN							= 1015;
    final static short RC_SET_EXPIRY						= 1016;
    final static short RC_SET_DEPOSIT_AMOUNT_NOT_ZERO		= 1017;
    final static short RC_SET_ACQUIRER_COMMUNICATION_ERROR	= 1018;
    final static short RC_SET_ACQUIRER_RESPONSE_NULL		= 1019;
    final static short RC_SET_ACQUIRER_RESPONSE_UNEXPECTED	= 1020;
    final static short RC_SET_BATCH_ERROR					= 1021;
    final static short RC_SET_BATCH_BALANCE_ERROR			= 1022;
    final static short RC_SET_CERTLESS_ERROR				= 1023;
    final static short RC_SET_DOMAIN_NAME_ERROR				= 1024;
    final static short RC_SET_MERORDERNUM					= 1025;
    final static short RC_SET_MERCHCATCODE					= 1026;
    final static short RC_SET_MERCHGROUP					= 1027;
    final static short RC_SET_REQUIRECARDCERT				= 1028;
    final static short RC_SET_TRANSMETHOD					= 1029;


	// *********************************************************
	// ** SEG Parameter Demarcation Strings
	// ** NOTE: The length of each of these strings is 16 bytes
	// *********************************************************
    final static String PD_PAN = "$PAN            ";					
    /**
     * Each tag is a dollar sign and the parameter name, padded with trailing spaces to one fixed
     * width. PD_REQUIRECARDCERT fills that width with no padding, so a new tag must keep the same
     * length, and String equality with these tags includes the spaces.
     */
    final static String PD_EXPIRY = "$EXPIRY         ";
    final static String PD_BRAND = "$BRAND          ";
	final static String PD_MERORDERNUM = "$MERORDERNUM    ";
    final static String PD_ECOMMEXTENSION = "$ECOMMEXTENSION ";
    final static String PD_STORENUM = "$STORENUM       ";
    final static String PD_CHAINNUM = "$CHAINNUM       ";
    final static String PD_AGENTNUM = "$AGENTNUM       ";
	final static String PD_TERMINALID = "$TERMINALID     ";
	final static String PD_MERCHCATCODE = "$MERCHCATCODE   ";
	final static String PD_MERCHGROUP = "$MERCHGROUP     ";
	final static String PD_REQUIRECARDCERT = "$REQUIRECARDCERT";
	final static String PD_TRANSMETHOD = "$TRANSMETHOD    ";

	// *********************************************************
	// ** Maximum Lengths for Parameters   
	// *********************************************************
	final static int MIN_PAN_LENGTH = 6;
    /**
     * PAN length is bounded on both sides, 6 to 19 characters. EXPIRY_LENGTH and
     * MERCHCATCODE_LENGTH name exact lengths, while the others are maxima.
     */
    final static int MAX_PAN_LENGTH = 19;
    final static int EXPIRY_LENGTH = 6;
    final static int MAX_BRAND_LENGTH = 40;
	final static int MAX_MERORDERNUM_LENGTH = 24;
	final static int MERCHCATCODE_LENGTH = 4;
	/**
	 * These two are named as upper bounds on a value, 8 and 9, rather than on a length.
	 */
	final static int MERCHGROUP_MAX_VALUE = 8;
	final static int TRANSMETHOD_MAX_VALUE = 9;

}
