/*
 * Holds the numeric and string constants that the payment API code shares: command tokens, flag
 * values, status codes for orders, payments, credits, batches and batch entries, and primary and
 * secondary return codes. It also holds fixed-width verb strings and input length limits. Classes
 * that implement the interface, such as Transaction and through it Payment, use these names
 * unqualified; Payment reads PAYMENT_RESET, PRC_DATABASE_ERROR and RC_NONE this way. Interface
 * fields are implicitly public, static and final, so the two fields at the end without modifiers
 * are constants too.
 */
package com.ibm.etill.payapi;

public interface PaymentAPIConstants {

  // Payment API Command Verb tokens
  public static final int RECEIVEPAYMENT_TOKEN             = 1200;
  /**
   * Command tokens run from 1200 to 1209 in steps of one, cassette control uses 1251 and 1252, and
   * trace tokens use 1301 to 1305, so the three groups do not overlap.
   */
  public static final int APPROVE_TOKEN                    = 1201;
  public static final int DEPOSIT_TOKEN                    = 1202;
  public static final int REFUND_TOKEN                     = 1203;
  public static final int APPROVEREVERSAL_TOKEN            = 1204;
  public static final int DEPOSITREVERSAL_TOKEN            = 1205;
  public static final int REFUNDREVERSAL_TOKEN             = 1206;
  public static final int BATCHOPEN_TOKEN                  = 1207;
  public static final int BATCHCLOSE_TOKEN                 = 1208;
  public static final int ACCEPTPAYMENT_TOKEN              = 1209;

  // Payment API trace Verb tokens
  public static final int TRACEON_TOKEN                    = 1301;
  public static final int TRACEOFF_TOKEN                   = 1302;
  public static final int TRACELEVEL1_TOKEN                = 1303;
  public static final int TRACELEVEL2_TOKEN                = 1304;
  public static final int TRACELEVEL3_TOKEN                = 1305;

  // Payment API Cassette Control Verb tokens
  public static final int CASSETTECONTROL_FLUSHCERTS       = 1251;
  /**
   * Sits in the 1250s, between the command and trace ranges.
   */
  public static final int CASSETTECONTROL_ISSUECERT        = 1252;

  // flag parameter values
  public static final String DO_NOT_ATTEMPT                = "0";
  /**
   * These are the text forms of the flags; the short forms below carry the same values, 0 and 1.
   */
  public static final String ATTEMPT                       = "1";

  /**
   * In flagValuesSupported each text flag sits at the index equal to its short value: index 0
   * holds "0" and index 1 holds "1".
   */
  public static final short DO_NOT_ATTEMPT_ACTION         = 0;
  public static final short ATTEMPT_ACTION                = 1;

  /**
   * -1 lies outside the flag values 0 and 1, so it cannot be mistaken for a real flag.
   */
  public static final short UNSPECIFIED                   = -1;

  // Order status values
  public static final short ORDER_RESET                   = 0;
  /**
   * Each status set starts at 0 with its RESET value and counts up by one.
   */
  public static final short ORDER_ORDERED                 = 1;
  public static final short ORDER_REFUNDABLE              = 2;
  public static final short ORDER_REJECTED                = 3;
  public static final short ORDER_PENDING                 = 4;

  // Payment status values
  public static final short PAYMENT_RESET                 = 0;
  /**
   * Payment keeps these in the int currentState and writes them to the CURRENTSTATE column;
   * resetPayment sets PAYMENT_RESET.
   */
  public static final short PAYMENT_APPROVED              = 1;
  public static final short PAYMENT_DEPOSITED             = 2;
  public static final short PAYMENT_CLOSED                = 3;
  public static final short PAYMENT_DECLINED              = 4;
  public static final short PAYMENT_VOID                  = 5;
  public static final short PAYMENT_PENDING               = 6;

  // Credit status values
  public static final short CREDIT_RESET                  = 0;
  public static final short CREDIT_REFUNDED               = 1;
  public static final short CREDIT_CLOSED                 = 2;
  public static final short CREDIT_DECLINED               = 3;
  public static final short CREDIT_VOID                   = 4;
  public static final short CREDIT_PENDING                = 5;

  // Batch status values
  public static final short BATCH_OPENING                  = 0;
  public static final short BATCH_OPEN                     = 1;
  public static final short BATCH_PENDING                  = 2;
  public static final short BATCH_CLOSING                  = 3;
  public static final short BATCH_CLOSED                   = 4;

  // BatchEntry type values
  public static final short BATCHENTRY_DEPOSIT             = 0;
  public static final short BATCHENTRY_DEPOSITREVERSAL     = 1;
  public static final short BATCHENTRY_REFUND              = 2;
  public static final short BATCHENTRY_REFUNDREVERSAL      = 3;

  // primary return code values
  public static final short PRC_OPERATION_SUCCESS            = 0;

  /**
   * Primary codes run from 0 to 24 without gaps.
   */
  public static final short PRC_OPERATION_PENDING            = 1;

  public static final short PRC_UNDEFINED_OBJECT             = 2;

  public static final short PRC_PARAMETER_NOT_FOUND          = 3;

  public static final short PRC_PARAMETER_TOO_SHORT          = 4;

  public static final short PRC_PARAMETER_TOO_LONG           = 5;

  public static final short PRC_PARAMETER_FORMAT_ERROR       = 6;

  public static final short PRC_PARAMETER_VALUE_ERROR        = 7;

  public static final short PRC_DUPLICATE_OBJECT             = 8;

  public static final short PRC_PARAMETER_MISMATCH           = 9;

  public static final short PRC_INPUT_ERROR                  = 10;

  public static final short PRC_VERB_NOT_VALID_IN_PRESENT_STATE = 11;

  public static final short PRC_COMMUNICATION_ERROR          = 12;

  public static final short PRC_INTERNAL_ETILL_ERROR         = 13;

  /**
   * Payment's create, update, delete and retrieve paths abort with this code paired with RC_NONE
   * when an SQLException occurs.
   */
  public static final short PRC_DATABASE_ERROR               = 14;

  public static final short PRC_CASSETTE_ERROR               = 15;

  public static final short PRC_C_API_ERROR                  = 16;

  public static final short PRC_UNSUPPORTED_API_VERSION      = 17;

  public static final short PRC_OBSOLETE_API_VERSION         = 18;

  public static final short PRC_AUTOAPPROVE_FAILED           = 19;

  public static final short PRC_AUTODEPOSIT_FAILED           = 20;

  public static final short PRC_CASSETTE_NOTRUNNING          = 21;

  public static final short PRC_CASSETTE_NOTVALID            = 22;

  public static final short PRC_UNSUPPORTED_IN_SYSPLEX       = 23;

  public static final short PRC_SUPPORTED_IN_SYSPLEX_ADMIN_ONLY   = 24;

  /**
   * Short.MIN_VALUE is -32768, far below the range 0 to 24, so it never clashes with another
   * primary code.
   */
  public static final short PRC_MISSING_API_VERSION          = Short.MIN_VALUE;

  // secondary return code values
  public static final short RC_NONE                          = 0;

  /**
   * Secondary codes are shorts, like the primary ones, so either kind fits the short constructor
   * of ReturnCodeStructure, which writes both as two shorts.
   */
  public static final short RC_INITIALIZATION_MESSAGE        = 1;

  public static final short RC_INPUT_ERROR_TOO_LONG          = 2;

  public static final short RC_INPUT_ERROR_UNKNOWN_COMMAND   = 3;

  public static final short RC_UNEXPECTED                    = 4;

  public static final short RC_COMMUNICATION_ERROR_INPUT     = 5;

  /**
   * Codes 110 to 132 each name one input parameter, one code per parameter.
   */
  public static final short RC_MERCHANTNUMBER                = 110;

  public static final short RC_ORDERNUMBER                   = 111;

  public static final short RC_PAYMENTNUMBER                 = 112;

  public static final short RC_CREDITNUMBER                  = 113;

  public static final short RC_BATCHID                       = 114;

  public static final short RC_ACCOUNTNUMBER                 = 115;

  public static final short RC_PAYMENTTYPE                   = 116;

  public static final short RC_AMOUNT                        = 117;

  public static final short RC_AMOUNTEXP10                   = 118;

  public static final short RC_CURRENCY                      = 119;

  public static final short RC_OD                            = 120;

  public static final short RC_CHARSET                       = 121;

  public static final short RC_SUCCESSURL                    = 122;

  public static final short RC_FAILURL                       = 123;

  public static final short RC_CANCELURL                     = 124;

  public static final short RC_APPROVEFLAG                   = 125;

  public static final short RC_PAYMENTAMOUNT                 = 126;

  public static final short RC_SPLITFLAG                     = 127;

  public static final short RC_DEPOSITFLAG                   = 128;

  public static final short RC_PROTOCOLDATA                  = 129;

  public static final short RC_ORDERURLS                     = 130;

  public static final short RC_SERVICEURL                    = 131;

  public static final short RC_CASSETTECOMMAND               = 132;

  /**
   * Codes 202 to 208 refer to object kinds; 201 and 209 onward are unused.
   */
  public static final short RC_MERCHANTPAYSYS                = 202;

  public static final short RC_ACCOUNT                       = 203;

  public static final short RC_ORDER                         = 204;

  public static final short RC_PAYMENT                       = 205;

  public static final short RC_CREDIT                        = 206;

  public static final short RC_BATCH                         = 207;

  public static final short RC_BRAND                         = 208;

  // C API return code values
  public static final short RC_C_API_UNSPECIFIED             = 300;
  /**
   * The C API codes run from 300 to 334, leaving gaps at 313 to 319 and 325 to 329.
   */
  public static final short RC_UNKNOWN_ETILL_HOST            = 301;
  public static final short RC_HOSTNAME_NOT_VALID            = 302;
  public static final short RC_MERCHANT_PORT_INVALID         = 303;
  public static final short RC_ADMIN_PORT_INVALID            = 304;
  public static final short RC_MEMORY_ALLOCATION_ERROR       = 305;
  public static final short RC_HOST_IP_ADDRESS_UNAVAILABLE   = 306;
  public static final short RC_SOCKET_STARTUP_FAILURE        = 307;
  public static final short RC_HANDLE_REQUIRED               = 308;
  public static final short RC_COMMUNICATION_ERROR           = 309;
  public static final short RC_RESERVED_BITS_SET_IN_FLAGS    = 310;
  public static final short RC_TIME_PERIOD_INVALID           = 311;
  public static final short RC_PROTOCOL_DATA_KEYWORD_INVALID = 312;
  public static final short RC_SOCKET_CREATION_FAILED        = 320;
  public static final short RC_CONNECTION_TO_PAYMENT_SERVER_FAILED = 321;
  public static final short RC_SEND_OF_DATA_ON_SOCKET_FAILED = 322;
  public static final short RC_RECEIVE_OF_DATA_ON_SOCKET_FAILED = 323;
  public static final short RC_ERROR_CHECKING_FOR_READ_DATA  = 324;
  public static final short RC_ASYNC_OPERATION_INITIATED     = 330;
  public static final short RC_ASYNC_OPERATION_NOT_IN_PROGRESS = 331;
  public static final short RC_ASYNC_OPERATION_NOT_FINISHED  = 332;
  public static final short RC_WAIT_AGAIN                    = 333;
  public static final short RC_API_INITIALIZE_FAILURE        = 334;


  /**
   * Stands alone at 400, outside the C API block.
   */
  public static final short RC_ENCODING_EXCEPTION            = 400;

  // the Payment API verb constants
  public static final String UNSPECIFIED_ACTION      = "-1";
  /**
   * Every verb except UNSPECIFIED_ACTION is padded with trailing spaces to 15 characters, the
   * length of APPROVEREVERSAL and DEPOSITREVERSAL; for example, SHUTDOWN has 8 letters plus 7
   * spaces.
   */
  public static final String RECEIVE_PAYMENT         = "RECEIVEPAYMENT ";
  public static final String ACCEPT_PAYMENT          = "ACCEPTPAYMENT  ";
  public static final String APPROVE_PAYMENT         = "APPROVE        ";
  public static final String DEPOSIT_PAYMENT         = "DEPOSIT        ";
  public static final String REFUND_PAYMENT          = "REFUND         ";
  public static final String APPROVE_REVERSAL        = "APPROVEREVERSAL";
  public static final String DEPOSIT_REVERSAL        = "DEPOSITREVERSAL";
  public static final String REFUND_REVERSAL         = "REFUNDREVERSAL ";
  public static final String SHUTDOWN                = "SHUTDOWN       ";

  public static final String OPEN_BATCH              = "BATCHOPEN      ";
  public static final String CLOSE_BATCH             = "BATCHCLOSE     ";


  /**
   * Derived from the padded RECEIVE_PAYMENT, so it equals 15; changing that padding changes this
   * length.
   */
  public static final int COMMANDNAME_LENGTH         = RECEIVE_PAYMENT.length();

  /**
   * This 16 matches each 16 added after a value term in MAX_COMMAND_LENGTH.
   */
  public static final int PARAMETERNAME_LENGTH       = 16;

  /****************************************************************
   * String lengths:
   *
   *      Parameter          Min length  Max length
   *      MerchantNumber     1           9
   *      OrderNumber        1           9
   ****************************************************************/

  public static final int MIN_MERCHANT_NUMBER_LENGTH = 1;
  /**
   * MAX_GENERAL_API_NUMBER_LENGTH below uses the same limit of 9.
   */
  public static final int MAX_MERCHANT_NUMBER_LENGTH = 9;

  public static final int MIN_ORDERNUMBER_LENGTH     = 1;
  public static final int MAX_ORDERNUMBER_LENGTH     = 9;

  public static final int MAX_GENERAL_API_NUMBER_LENGTH  = 9;

  /**
   * An exact length, not a maximum: a currency value must have 3 characters.
   */
  public static final int VALID_CURRENCY_LENGTH      = 3;

  /**
   * The 16000 maximum equals MAX_PARAMETER_LENGTH and the 16000 term of MAX_COMMAND_LENGTH.
   */
  public static final int MIN_ORDERDESCRIPTION_LENGTH    = 1;
  public static final int MAX_ORDERDESCRIPTION_LENGTH    = 16000;

  /**
   * Long.MAX_VALUE is 9223372036854775807, so this is 19; the next line counts the 10 digits of
   * 2147483647. Neither allows for a minus sign.
   */
  public static final int MAX_AMOUNT_LENGTH          = Long.toString(Long.MAX_VALUE).length();
  public static final int MAX_AMOUNT_EXP10_LENGTH    = Integer.toString(Integer.MAX_VALUE).length();

  public static final int MAX_URL_LENGTH             = 254;

  /**
   * Also 10, the digit count of Integer.MAX_VALUE.
   */
  public static final int MAX_APPROVEFLAG_LENGTH     = Integer.toString(Integer.MAX_VALUE).length();

  /**
   * This 10 equals the bare 10 term in MAX_COMMAND_LENGTH.
   */
  public static final int MAX_PAYMENT_SYSTEM_LENGTH  = 10;

  public static final int MAX_CTYPECHARSET_LENGTH    = 64;

  /**
   * A separate limit, half of MAX_CTYPECHARSET_LENGTH (32 against 64).
   */
  public static final int ETORDER_CTYPECHARSET_LENGTH = 32;

  /**
   * 65535 is the largest unsigned 16-bit value, and MAX_COMMAND_LENGTH adds the same figure.
   */
  public static final int MAX_PROTOCOLDATA_LENGTH    = 65535;

  /**
   * MAX_COMMAND_LENGTH below adds fixed sizes to the derived lengths 19, 10 and 10: 69 + 35 + 26 +
   * 65551 + 1080 + 26 + 52 + 16016 + 80 gives 82935.
   */
  public static final int MAX_PARAMETER_LENGTH       = 16000;

  // upper bound on the length of an incoming command
  public static final long MAX_COMMAND_LENGTH =
      69 +
      MAX_AMOUNT_LENGTH + 16 +
      MAX_AMOUNT_EXP10_LENGTH + 16 +
      65535 + 16 +
      1080 +
      10 + 16 +
      (2 * (MAX_APPROVEFLAG_LENGTH + 16)) +
      16000 + 16 +
      64 + 16;

  /**
   * Position matters: index 0 must stay DO_NOT_ATTEMPT and index 1 ATTEMPT, so that each index
   * matches the short flag values.
   */
  public String flagValuesSupported[] = { DO_NOT_ATTEMPT,
                                          ATTEMPT};

  /**
   * Counts the supported flags, giving 2, which is one more than the highest flag value 1; the
   * cast is needed because array length is an int.
   */
  public short MAX_FLAG_VALUE = (short)flagValuesSupported.length;

}
