/*
 * Sends payment commands to a payment server over a short-lived TCP socket and turns the server's
 * numeric reply codes into text. Each public operation builds a Vector holding a fixed-width
 * command name followed by alternating parameter-name and value strings, then hands it to
 * synchronousWrite, which opens a fresh socket, writes the framed request, reads one reply and
 * closes. A reply carries a primary and a secondary short code plus an optional byte payload; each
 * operation accepts only certain code pairs and otherwise throws an Exception whose message comes
 * from returnCodesToString. The socket and its two streams are instance fields shared by open,
 * write, read and close, so those calls must run in that order, and two requests running at once
 * on one instance would overwrite each other's connection.
 */
package com.ibm.etill.gui;

import com.ibm.etill.log.Version;
import com.ibm.etill.platform.PlatformCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ETillSocketAPI implements ETillDatabaseConstants {

    /**
     * Flag values compared in acceptPayment and receivePayment: an approveFlag equal to "1" adds
     * the payment fields, and a depositFlag equal to "1" lets a batch ID be sent.
     */
    public static final String YES = "1";

    public static final String NO = "0";

    /**
     * Primary return codes arrive as the first short of every reply; values 0 through 20 are used
     * directly as indexes into primaryReturnCodeStrings, so each number must match its position in
     * that array.
     */
    protected static final short PRC_OPERATION_SUCCESS = 0;

    protected static final short PRC_OPERATION_PENDING = 1;

    protected static final short PRC_UNDEFINED_OBJECT = 2;

    protected static final short PRC_PARAMETER_NOT_FOUND = 3;

    protected static final short PRC_PARAMETER_TOO_SHORT = 4;

    protected static final short PRC_PARAMETER_TOO_LONG = 5;

    protected static final short PRC_PARAMETER_FORMAT_ERROR = 6;

    protected static final short PRC_PARAMETER_VALUE_ERROR = 7;

    protected static final short PRC_DUPLICATE_OBJECT = 8;

    protected static final short PRC_PARAMETER_MISMATCH = 9;

    protected static final short PRC_INPUT_ERROR = 10;

    protected static final short PRC_VERB_NOT_VALID_IN_PRESENT_STATE = 11;

    protected static final short PRC_COMMUNICATION_ERROR = 12;

    protected static final short PRC_INTERNAL_ETILL_ERROR = 13;

    protected static final short PRC_DATABASE_ERROR = 14;

    protected static final short PRC_CASSETTE_ERROR = 15;

    /**
     * Code 16 has no constant here, but index 16 of primaryReturnCodeStrings still holds its text,
     * which keeps 17 and above aligned with their strings.
     */
    protected static final short PRC_UNSUPPORTED_API_VERSION = 17;

    protected static final short PRC_OBSOLETE_API_VERSION = 18;

    protected static final short PRC_AUTOAPPROVE_FAILED = 19;

    protected static final short PRC_AUTODEPOSIT_FAILED = 20;

    /**
     * Short.MIN_VALUE lies outside the 0..PRC_MAX_VALUE range, so returnCodesToString tests for it
     * separately and uses primaryReturnCodeStringForMissingAPIVersion.
     */
    protected static final short PRC_MISSING_API_VERSION = Short.MIN_VALUE;

    /**
     * Indexed by primary code, so a new code has to be appended in numeric order; inserting in the
     * middle would shift every later message.
     */
    protected static final String[] primaryReturnCodeStrings = {
            "Operation successful", // 0
            "Operation pending", // 1
            "Undefined object", // 2
            "Parameter not found", // 3
            "Parameter too short", // 4
            "Parameter too long", // 5
            "Parameter format error", // 6
            "Parameter value error", // 7
            "Duplicate object exists", // 8
            "Parameter mismatch", // 9
            "There was an error parsing the input stream", // 10
            "An object is not in the correct state for this action", // 11
            "Communication error", // 12
            "Internal IBM Payment Server error", // 13
            "Database error", // 14
            "Cassette error", // 15
            "C API error", // 16
            "Unsupported API version", // 17
            "Obsolete API version", // 18
            "AutoApprove failed", // 19
            "AutoDeposit failed" // 20
    };

    protected static final String primaryReturnCodeStringForMissingAPIVersion = "Missing API version";

    protected static final short PRC_MIN_VALUE = 0;

    /**
     * Derived from the array so the range check follows the table: 21 entries give a maximum of
     * 20.
     */
    protected static final short PRC_MAX_VALUE = (short) (primaryReturnCodeStrings.length - 1);

    /**
     * Secondary return codes arrive as the second short of a reply; most operations accept only
     * RC_NONE, while about requires RC_RESPONSE and receivePayment accepts either.
     */
    protected static final short RC_NONE = 0;

    protected static final short RC_RESPONSE = 1;

    protected static final short RC_INPUT_ERROR_TOO_LONG = 2;

    protected static final short RC_INPUT_ERROR_UNKNOWN_COMMAND = 3;

    protected static final short RC_UNEXPECTED = 4;

    protected static final short RC_COMMUNICATION_ERROR_INPUT = 5;

    /**
     * Codes 110 to 131 name the request parameter that a primary error such as "Parameter not
     * found" refers to.
     */
    protected static final short RC_MERCHANTNUMBER = 110;

    protected static final short RC_ORDERNUMBER = 111;

    protected static final short RC_PAYMENTNUMBER = 112;

    protected static final short RC_CREDITNUMBER = 113;

    protected static final short RC_BATCHID = 114;

    protected static final short RC_ACCOUNTNUMBER = 115;

    protected static final short RC_PAYMENTTYPE = 116;

    protected static final short RC_AMOUNT = 117;

    protected static final short RC_AMOUNTEXP10 = 118;

    protected static final short RC_CURRENCY = 119;

    protected static final short RC_OD = 120;

    protected static final short RC_CHARSET = 121;

    protected static final short RC_SUCCESSURL = 122;

    protected static final short RC_FAILURL = 123;

    protected static final short RC_CANCELURL = 124;

    protected static final short RC_APPROVEFLAG = 125;

    protected static final short RC_PAYMENTAMOUNT = 126;

    protected static final short RC_SPLITFLAG = 127;

    protected static final short RC_DEPOSITFLAG = 128;

    protected static final short RC_PROTOCOLDATA = 129;

    protected static final short RC_ORDERURLS = 130;

    protected static final short RC_RETURNDATA = 131;

    /**
     * Codes 202 to 208 name the kind of object that a primary error such as "Undefined object" or
     * "Duplicate object exists" refers to.
     */
    protected static final short RC_MERCHANTPAYSYS = 202;

    protected static final short RC_ACCOUNT = 203;

    protected static final short RC_ORDER = 204;

    protected static final short RC_PAYMENT = 205;

    protected static final short RC_CREDIT = 206;

    protected static final short RC_BATCH = 207;

    protected static final short RC_BRAND = 208;

    /**
     * Codes from 1001 upward come with cassette-level failures; all still fit in a signed short.
     */
    protected static final short RC_SET_UNSPECIFIED_ERROR = 1001;

    protected static final short RC_SET_BATCH_ID = 1002;

    protected static final short RC_SET_REFUND_AMOUNT_NOT_ZERO = 1003;

    protected static final short RC_SET_OPERATION_FAILED = 1004;

    protected static final short RC_SET_PENDING_ACQUIRER = 1005;

    protected static final short RC_SET_PENDING_BATCH = 1006;

    protected static final short RC_SET_PENDING_ORDER = 1007;

    protected static final short RC_SET_ENCRYPTION_ERROR = 1008;

    protected static final short RC_SET_UNDEFINED_ACQUIRER = 1009;

    protected static final short RC_SET_IMPLICIT_BATCHES_ONLY = 1010;

    protected static final short RC_SET_BATCH_CURRENCY = 1011;

    protected static final short RC_SET_BATCH_AMOUNTEXP10 = 1012;

    protected static final short RC_SET_NO_CERTIFIED_BRANDS = 1013;

    protected static final short RC_SET_BRAND = 1014;

    protected static final short RC_SET_PAN = 1015;

    protected static final short RC_SET_EXPIRY = 1016;

    protected static final short RC_SET_DEPOSIT_AMOUNT_NOT_ZERO = 1017;

    protected static final short RC_SET_ACQUIRER_COMMUNICATION_ERROR = 1018;

    protected static final short RC_SET_ACQUIRER_RESPONSE_NULL = 1019;

    protected static final short RC_SET_ACQUIRER_RESPONSE_UNEXPECTED = 1020;

    protected static final short RC_SET_BATCH_ERROR = 1021;

    protected static final short RC_SET_BATCH_BALANCE_ERROR = 1022;

    protected static final short RC_SET_CERTLESS_ERROR = 1023;

    protected static final short RC_SET_DOMAIN_NAME_ERROR = 1024;

    protected static final short RC_SET_MERORDERNUM = 1025;

    /**
     * Flattened pairs: each even index holds a code as a decimal string and the following odd
     * index its message. returnCodesToString compares String.valueOf(secondary) with the even
     * entries, so codes must be written without leading zeros or spaces; for example, secondary
     * 112 is the eighth pair, matching index 14 and returning the message at index 15. Code 1
     * (RC_RESPONSE) has no entry and prints as unknown.
     */
    protected static final String[] secondaryReturnCodeStrings = {
            "0", "No additional information available", //
            "2", "Input stream exceeds maximum length", //
            "3", "Unknown command", //
            "4", "An unexpected error has occurred", //
            "5", "The Payment Server received an exception when reading data from the merchant server", //
            "110", "Merchant number parameter", //
            "111", "Order number parameter", //
            "112", "Payment number parameter", //
            "113", "Credit number parameter", //
            "114", "BatchID parameter", //
            "115", "Account number parameter", //
            "116", "Payment type parameter", //
            "117", "Amount parameter", //
            "118", "Amount exp 10 parameter", //
            "119", "Currency parameter", //
            "120", "Order description parameter", //
            "121", "Character set parameter", //
            "122", "Success URL parameter", //
            "123", "Failure URL parameter", //
            "124", "Cancel URL parameter", //
            "125", "Approve flag parameter", //
            "126", "Payment Amount parameter", //
            "127", "Split flag parameter", //
            "128", "Deposit flag parameter", //
            "129", "Protocol data parameter", //
            "130", "Order URL (C API) parameter", //
            "131", "Service URL parameter", //
            "202", "Merchant or payment system", //
            "203", "Account", //
            "204", "Order", //
            "205", "Payment", //
            "206", "Credit", //
            "207", "Batch", //
            "208", "Brand", //
            "1001", "Unspecified error", //
            "1002", "Batch ID was either (1) specified when prohibited or (2) not specified when required", //
            "1003", "The SET Cassette allows only complete refund reversals (i.e., the amount must be zero)", //
            "1004", "The operation experienced financial failure", //
            "1005", "The operation did not complete because it is pending on an acquirer entity", //
            "1006", "The operation did not complete because it is pending on a batch entity", //
            "1007", "The operation did not complete because it is pending on an order entity", //
            "1008", "A SET encryption error occurred while composing or processing a message", //
            "1009", "The acquirer object associated with the operation is undefined", //
            "1010", "A batchOpen() or batchClose() command was issued for an acquirer that controls its own batches", //
            "1011", "The currency for all payments/credits in a batch must be the same", //
            "1012", "The amount exponent for all payments/credits in a batch must be the same", //
            "1013", "No certified brands exist for a given merchant, and so an initialization message cannot be generated", //
            "1014", "Response refers to the brand parameter (specified in protocol data)", //
            "1015", "Response refers to the PAN parameter (specified in protocol data)", //
            "1016", "Response refers to the expiry parameter (specified in protocol data)", //
            "1017", "This acquirer only allows complete deposit reversals (i.e., the amount must be zero)", //
            "1018", "A communication error between the Payment Server and Acquirer occurred", //
            "1019", "The acquirer communicated an unexpected null response", //
            "1020", "The response from the acqurier had an unexpected type", //
            "1021", "A batch-related error occurred", //
            "1022", "A batch-balance error occurred", //
            "1023", "A certless error occurred", //
            "1024", "Payment Server host name set improperly", //
            "1025", "Response refers to the MerOrderNum parameter (specified in protocol data)", //
    };

    /**
     * Command names are padded with trailing spaces to exactly 15 characters; write sends the
     * command with no length prefix, so this fixed width is what separates it from the first
     * value-length field.
     */
    protected static final String CMD_ACCEPTPAYMENT = "ACCEPTPAYMENT  ";

    protected static final String CMD_RECEIVEPAYMENT = "RECEIVEPAYMENT ";

    protected static final String CMD_APPROVE = "APPROVE        ";

    protected static final String CMD_APPROVEREV = "APPROVEREVERSAL";

    protected static final String CMD_DEPOSIT = "DEPOSIT        ";

    protected static final String CMD_DEPOSITREV = "DEPOSITREVERSAL";

    protected static final String CMD_REFUND = "REFUND         ";

    protected static final String CMD_REFUNDREV = "REFUNDREVERSAL ";

    protected static final String CMD_BATCHOPEN = "BATCHOPEN      ";

    protected static final String CMD_BATCHCLOSE = "BATCHCLOSE     ";

    protected static final String CMD_STOP = "STOP           ";

    protected static final String CMD_ABOUT = "ABOUT          ";

    /**
     * Parameter names are padded to exactly 16 characters and, like commands, are written with no
     * length prefix; only the value that follows each name gets a length.
     */
    protected static final String PARAM_MERCHANTNUMBER = "MERCHANTNUMBER  ";

    protected static final String PARAM_ORDERNUMBER = "ORDERNUMBER     ";

    protected static final String PARAM_ORDERDESCRIPTION = "ORDERDESCRIPTION";

    protected static final String PARAM_CHARSET = "CHARSET         ";

    protected static final String PARAM_AMOUNT = "AMOUNT          ";

    protected static final String PARAM_AMOUNTEXP10 = "AMOUNTEXP10     ";

    protected static final String PARAM_CURRENCY = "CURRENCY        ";

    protected static final String PARAM_PAYMENTNUMBER = "PAYMENTNUMBER   ";

    protected static final String PARAM_PAYMENTAMOUNT = "PAYMENTAMOUNT   ";

    protected static final String PARAM_CREDITNUMBER = "CREDITNUMBER    ";

    protected static final String PARAM_SPLITALLOWED = "SPLITALLOWED    ";

    protected static final String PARAM_APPROVEFLAG = "APPROVEFLAG     ";

    protected static final String PARAM_DEPOSITFLAG = "DEPOSITFLAG     ";

    protected static final String PARAM_BATCHID = "BATCHID         ";

    protected static final String PARAM_ACCOUNTNUMBER = "ACCOUNTNUMBER   ";

    protected static final String PARAM_PAYMENTTYPE = "PAYMENTTYPE     ";

    protected static final String PARAM_SUCCESSURL = "SUCCESSURL      ";

    protected static final String PARAM_FAILUREURL = "FAILUREURL      ";

    protected static final String PARAM_CANCELURL = "CANCELURL       ";

    protected static final String PARAM_SERVICEURL = "SERVICEURL      ";

    /**
     * Appended by write to every request, including STOP and ABOUT, so callers never add it
     * themselves.
     */
    protected static final String PARAM_APIVERSION = "ETAPIVERSION    ";

    /**
     * Filled by read from one reply; response stays null when the reply's length field is zero or
     * negative.
     */
    protected class ReturnCodes {

        public short primaryRC;

        public short secondaryRC;

        public byte[] response;
    }

    /**
     * hostname and portnumber are set once by a constructor; socket, dis and dos are created by
     * open and set to null by close after every request.
     */
    protected String hostname;

    protected int portnumber;

    protected Socket socket;

    protected DataInputStream dis;

    protected DataOutputStream dos;

    /**
     * Takes the port from the PaymentAPIPort column of the first ETILLCONFIG row, qualified by the
     * database owner, and the host from the platform's admin host name.
     */
    public ETillSocketAPI() throws Exception {
        if (hostname == null) {
            ETillDatabase db = new ETillDatabase();
            ResultSet rs = db.sqlQuery("SELECT PaymentAPIPort FROM " + db.getOwner() + "." + "ETILLCONFIG");
            try {
                // A null result set or one with no rows throws here, but the catch below replaces
                // that and any column-read failure with a single generic message.
                if (rs == null || !rs.next()) {
                    throw new Exception("No Port Number defined in the database");
                }
                portnumber = rs.getInt("PaymentAPIPort");
            } catch (Exception e) {
                throw new Exception("Could not figure out the merchant port number");
            }
            db.close();
            // The host is looked up only after the port has been read, so a database failure stops
            // construction before the platform is asked.
            hostname = PlatformCode.getMyPlatform().mygetAdminHostname();
        }
    }

    /**
     * Uses the given host and port as they stand; a null, empty or all-whitespace host is
     * rejected, while the port is not checked until open tries to connect.
     */
    public ETillSocketAPI(String hostname, int portnumber) throws Exception {
        if (this.hostname == null) {
            if (hostname == null || hostname.trim().length() == 0)
                throw new Exception("Host name not defined");
            this.portnumber = portnumber;
            this.hostname = hostname;
        }
    }

    /**
     * Sends ACCEPTPAYMENT and returns the reply payload only when the server answers primary 0
     * with secondary 0; that payload is null if the reply carried no bytes. Every value that is
     * added is later measured with length() in write, so the required fields must be non-null or a
     * NullPointerException escapes instead of a protocol error.
     */
    public byte[] acceptPayment(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String paymentType,
            String orderDescription, String charset, String approveFlag,
            String paymentNumber, String paymentAmount, String splitFlag,
            String depositFlag, String batchID, Hashtable parameter) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_ACCEPTPAYMENT);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTTYPE);
        v.addElement(paymentType);
        v.addElement(PARAM_ORDERDESCRIPTION);
        v.addElement(orderDescription);
        // Charset is optional: a null or empty value leaves out both its name and its value,
        // keeping the pair count whole.
        if (charset != null && charset.length() != 0) {
            v.addElement(PARAM_CHARSET);
            v.addElement(charset);
        }
        // Nested optional groups: any non-empty approveFlag is sent, but only "1" adds payment
        // number, payment amount and split flag, which then must be non-null. For example,
        // approveFlag "1", depositFlag "1" and batchID "B7" send all three groups, while
        // depositFlag "0" sends DEPOSITFLAG but no BATCHID.
        if (approveFlag != null && approveFlag.length() != 0) {
            v.addElement(PARAM_APPROVEFLAG);
            v.addElement(approveFlag);
            if (approveFlag.equals(YES)) {
                v.addElement(PARAM_PAYMENTNUMBER);
                v.addElement(paymentNumber);
                v.addElement(PARAM_PAYMENTAMOUNT);
                v.addElement(paymentAmount);
                v.addElement(PARAM_SPLITALLOWED);
                v.addElement(splitFlag);
                if (depositFlag != null && depositFlag.length() != 0) {
                    v.addElement(PARAM_DEPOSITFLAG);
                    v.addElement(depositFlag);
                    if (depositFlag.equals(YES) && batchID != null && batchID.length() != 0) {
                        v.addElement(PARAM_BATCHID);
                        v.addElement(batchID);
                    }
                }
            }
        }
        // Extra pairs are appended in the Hashtable's enumeration order; keys and values must both
        // be Strings because write casts every element, and keys go out without a length prefix,
        // just like the PARAM_ names.
        if (parameter != null) {
            for (Enumeration me = parameter.keys(); me.hasMoreElements();) {
                Object obj = me.nextElement();
                v.addElement(obj);
                v.addElement(parameter.get(obj));
            }
        }
        ReturnCodes rc = synchronousWrite(v);
        // Any other code pair, including a pending primary of 1, becomes an Exception with the
        // decoded text.
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return rc.response;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Same fields as acceptPayment plus the four URL parameters, which are sent even when null. It
     * sends the RECEIVEPAYMENT command and returns the response, the wake-up message that the
     * server answers with secondary code RC_RESPONSE (the server's RC_INITIALIZATION_MESSAGE).
     */
    public byte[] receivePayment(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String paymentType,
            String orderDescription, String charset, String successURL,
            String failURL, String cancelURL, String serviceURL,
            String approveFlag, String paymentNumber, String paymentAmount,
            String splitFlag, String depositFlag, String batchID,
            Hashtable parameter) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_RECEIVEPAYMENT);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTTYPE);
        v.addElement(paymentType);
        v.addElement(PARAM_ORDERDESCRIPTION);
        v.addElement(orderDescription);
        if (charset != null && charset.length() != 0) {
            v.addElement(PARAM_CHARSET);
            v.addElement(charset);
        }
        // The four URL pairs are added even for null values, yet write calls length() on every
        // element, so a null URL ends in a NullPointerException rather than being sent.
        v.addElement(PARAM_SUCCESSURL);
        v.addElement(successURL);
        v.addElement(PARAM_FAILUREURL);
        v.addElement(failURL);
        v.addElement(PARAM_CANCELURL);
        v.addElement(cancelURL);
        v.addElement(PARAM_SERVICEURL);
        v.addElement(serviceURL);
        if (approveFlag != null && approveFlag.length() != 0) {
            v.addElement(PARAM_APPROVEFLAG);
            v.addElement(approveFlag);
            if (approveFlag.equals(YES)) {
                v.addElement(PARAM_PAYMENTNUMBER);
                v.addElement(paymentNumber);
                v.addElement(PARAM_PAYMENTAMOUNT);
                v.addElement(paymentAmount);
                v.addElement(PARAM_SPLITALLOWED);
                v.addElement(splitFlag);
                if (depositFlag != null && depositFlag.length() != 0) {
                    v.addElement(PARAM_DEPOSITFLAG);
                    v.addElement(depositFlag);
                    if (depositFlag.equals(YES) && batchID != null && batchID.length() != 0) {
                        v.addElement(PARAM_BATCHID);
                        v.addElement(batchID);
                    }
                }
            }
        }
        if (parameter != null) {
            for (Enumeration me = parameter.keys(); me.hasMoreElements();) {
                Object obj = me.nextElement();
                v.addElement(obj);
                v.addElement(parameter.get(obj));
            }
        }
        ReturnCodes rc = synchronousWrite(v);
        // Broader than acceptPayment: secondary RC_RESPONSE is also accepted here because this
        // reply carries a payload.
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && (rc.secondaryRC == RC_NONE || rc.secondaryRC == RC_RESPONSE)) {
            return rc.response;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends APPROVE for one payment; unlike acceptPayment, the deposit flag and batch ID are
     * separate optional pairs, so a batch ID is sent even when no deposit flag is given.
     */
    public void approve(String merchID, String orderNumber, String amount,
            String amountExp10, String currency,
            String paymentNumber, String splitFlag,
            String depositFlag, String batchID) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_APPROVE);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTNUMBER);
        v.addElement(paymentNumber);
        v.addElement(PARAM_SPLITALLOWED);
        v.addElement(splitFlag);
        if (depositFlag != null && depositFlag.length() != 0) {
            v.addElement(PARAM_DEPOSITFLAG);
            v.addElement(depositFlag);
        }
        if (batchID != null && batchID.length() != 0) {
            v.addElement(PARAM_BATCHID);
            v.addElement(batchID);
        }
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends APPROVEREVERSAL with a fixed set of fields and no optional pairs; all seven values
     * must be non-null for write to measure them.
     */
    public void approveReversal(String merchID, String orderNumber, String amount,
            String amountExp10, String currency,
            String paymentNumber, String splitFlag) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_APPROVEREV);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTNUMBER);
        v.addElement(paymentNumber);
        v.addElement(PARAM_SPLITALLOWED);
        v.addElement(splitFlag);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends DEPOSIT for one payment; the batch ID pair is left out when it is null or empty.
     */
    public void deposit(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String paymentNumber,
            String batchID) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_DEPOSIT);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTNUMBER);
        v.addElement(paymentNumber);
        if (batchID != null && batchID.length() != 0) {
            v.addElement(PARAM_BATCHID);
            v.addElement(batchID);
        }
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends DEPOSITREVERSAL with the same identifying fields as deposit but never a batch ID.
     */
    public void depositReversal(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String paymentNumber) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_DEPOSITREV);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_PAYMENTNUMBER);
        v.addElement(paymentNumber);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends REFUND, identified by a credit number instead of a payment number; the batch ID is
     * optional as in deposit.
     */
    public void refund(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String creditNumber,
            String batchID) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_REFUND);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_CREDITNUMBER);
        v.addElement(creditNumber);
        if (batchID != null && batchID.length() != 0) {
            v.addElement(PARAM_BATCHID);
            v.addElement(batchID);
        }
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends REFUNDREVERSAL with the refund's identifying fields and no batch ID.
     */
    public void refundReversal(String merchID, String orderNumber, String amount,
            String amountExp10, String currency, String creditNumber) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_REFUNDREV);
        v.addElement(PARAM_ORDERNUMBER);
        v.addElement(orderNumber);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_AMOUNT);
        v.addElement(amount);
        v.addElement(PARAM_AMOUNTEXP10);
        v.addElement(amountExp10);
        v.addElement(PARAM_CURRENCY);
        v.addElement(currency);
        v.addElement(PARAM_CREDITNUMBER);
        v.addElement(creditNumber);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends BATCHOPEN, keyed by merchant, account and batch ID rather than by an order; all four
     * values are required.
     */
    public void batchOpen(String merchID, String accountNumber, String batchID, String paymentType) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_BATCHOPEN);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_ACCOUNTNUMBER);
        v.addElement(accountNumber);
        v.addElement(PARAM_BATCHID);
        v.addElement(batchID);
        v.addElement(PARAM_PAYMENTTYPE);
        v.addElement(paymentType);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Sends BATCHCLOSE with the same keys as batchOpen but no payment type.
     */
    public void batchClose(String merchID, String accountNumber, String batchID) throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_BATCHCLOSE);
        v.addElement(PARAM_MERCHANTNUMBER);
        v.addElement(merchID);
        v.addElement(PARAM_ACCOUNTNUMBER);
        v.addElement(accountNumber);
        v.addElement(PARAM_BATCHID);
        v.addElement(batchID);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC == RC_NONE) {
            return;
        }
        throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
    }

    /**
     * Uses open, write and close directly instead of synchronousWrite so that no reply is awaited;
     * open runs before the try, so a failed connect skips close, while a failed write still
     * releases the socket.
     */
    public void stop() throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_STOP);
        open();
        try {
            write(v);
            // don't call read() -- we don't expect a reply here
        } finally {
            close();
        }
    }

    /**
     * Requires secondary RC_RESPONSE because the version text travels in the payload; an empty
     * payload leaves response null, and the String constructor then throws.
     */
    public String about() throws Exception {
        Vector v = new Vector();
        v.addElement(CMD_ABOUT);
        ReturnCodes rc = synchronousWrite(v);
        if (rc.primaryRC != PRC_OPERATION_SUCCESS || rc.secondaryRC != RC_RESPONSE) {
            throw new Exception(returnCodesToString(rc.primaryRC, rc.secondaryRC));
        }
        // else rc.primaryRC == PRC_OPERATION_SUCCESS && rc.secondaryRC ==
        // RC_RESPONSE
        return new String(rc.response, "8859_1");
    }

    /**
     * One connection per request: open sits outside the try, so close runs only once a socket
     * exists, and the finally block closes it after read has produced the return value or after
     * write or read has thrown.
     */
    protected ReturnCodes synchronousWrite(Vector v) throws Exception {
        open();
        try {
            write(v);
            return read();
        } finally {
            close();
        }
    }

    /**
     * Creates a new socket and its data streams for each request; an IOException is replaced by an
     * Exception naming host and port, and the original cause is not kept.
     */
    protected void open() throws Exception {
        try {
            socket = new Socket(hostname, portnumber);
            dos = new DataOutputStream(socket.getOutputStream());
            dis = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new Exception("Problem opening socket: hostname " + hostname + ", port " + portnumber);
        }
    }

    /**
     * Frames a request as a 4-byte big-endian total length, then the command, then for each pair a
     * 4-byte value length, the name and the value. The total is the sum of every string's length
     * plus 4 per pair; for ABOUT with a 3-character version, 15 + 16 + 3 = 34, plus 4 for the one
     * pair, gives 38. The caller's Vector is modified by the appended version pair.
     */
    protected void write(Vector v) throws Exception {
        try {
            v.addElement(PARAM_APIVERSION);
            v.addElement(Version.getApiVersionString());

            int length = 0;
            // The Vector must hold the command followed by whole name/value pairs; integer
            // division by two drops a trailing lone element from the pairs loop while the length
            // loop above still counts it.
            int numPairs = (v.size() - 1) / 2;
            int i = 0;
            for (i = 0; i < v.size(); i++)
                length += ((String) v.elementAt(i)).length();
            // writeBytes sends one byte per char, the low eight bits, so the lengths counted in
            // chars equal the bytes written; characters above 0xFF lose their high byte.
            dos.writeInt(length + (numPairs * 4)); // total length of input
            dos.writeBytes((String) v.elementAt(0));
            for (i = 0; i < numPairs; i++) {
                // Pair i has its name at index 1 + 2i and its value at 2 + 2i, so pair 0 uses
                // elements 1 and 2, just after the command.
                int valueLength = ((String) v.elementAt(1 + (2 * i) + 1)).length();
                dos.writeInt(valueLength); // length of value
                dos.writeBytes((String) v.elementAt(1 + (2 * i))); // parameter
                dos.writeBytes((String) v.elementAt(1 + (2 * i) + 1)); // value
            }
            dos.flush();
        } catch (IOException e) {
            throw new Exception("Error writing to socket " + socket.toString());
        }
    }

    /**
     * Parses the reply frame: primary short, secondary short, then a 4-byte payload length and
     * that many bytes. readFully blocks until the whole payload arrives; an early end of stream
     * raises EOFException, an IOException, which is rewrapped below like any other read failure.
     */
    protected ReturnCodes read() throws Exception {
        try {
            ReturnCodes rc = new ReturnCodes();
            rc.primaryRC = dis.readShort();
            rc.secondaryRC = dis.readShort();
            int length = dis.readInt();
            if (length > 0) {
                rc.response = new byte[length];
                dis.readFully(rc.response);
            }
            return rc;
        } catch (IOException e) {
            throw new Exception("Error reading from socket " + socket.toString());
        }
    }

    /**
     * Closing the socket also closes its streams; if socket.close throws, the exception is
     * discarded and the three fields keep their old values until the next open replaces them.
     */
    protected void close() {
        try {
            socket.close();
            dos = null;
            dis = null;
            socket = null;
        } catch (IOException e) {
        }
    }

    /**
     * Builds "primary text -> secondary text". Primary codes 0 to 20 index the array directly,
     * Short.MIN_VALUE gets its own message, and any other value stays unknown; for example,
     * primary 3 with secondary 112 gives "Parameter not found -> Payment number parameter".
     */
    protected String returnCodesToString(short primary, short secondary) {
        String pString = "Unknown primary return code received";
        if (primary >= PRC_MIN_VALUE && primary <= PRC_MAX_VALUE)
            pString = primaryReturnCodeStrings[primary];
        else if (primary == PRC_MISSING_API_VERSION)
            pString = primaryReturnCodeStringForMissingAPIVersion;
        String sString = "Unknown secondary return code received";
        // Linear search over the pairs comparing decimal strings; the first match wins, and a code
        // with no entry, such as RC_RESPONSE, keeps the unknown text.
        for (int i = 0; i < secondaryReturnCodeStrings.length / 2; i++) {
            if (String.valueOf(secondary).equals(secondaryReturnCodeStrings[2 * i])) {
                sString = secondaryReturnCodeStrings[2 * i + 1];
                break;
            }
        }
        return pString + " -> " + sString;
    }
}
