package com.ibm.etill.payapi;

import com.ibm.etill.ETill;
import com.ibm.etill.cassette.APIRequest;
import com.ibm.etill.cassette.APIResponse;
import com.ibm.etill.cassette.AcceptPaymentRequest;
import com.ibm.etill.cassette.ApproveRequest;
import com.ibm.etill.cassette.ApproveReversalRequest;
import com.ibm.etill.cassette.BatchCloseRequest;
import com.ibm.etill.cassette.BatchOpenRequest;
import com.ibm.etill.cassette.BatchRequest;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.DepositRequest;
import com.ibm.etill.cassette.DepositReversalRequest;
import com.ibm.etill.cassette.OrderRequest;
import com.ibm.etill.cassette.PaymentTransactionRequest;
import com.ibm.etill.cassette.ReceivePaymentRequest;
import com.ibm.etill.cassette.RefundRequest;
import com.ibm.etill.cassette.RefundReversalRequest;
import com.ibm.etill.config.PaymentSystemProfile;
import com.ibm.etill.io.ComPoint;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.FrameworkDataStream;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.supervisor.API;
import com.ibm.etill.supervisor.Supervisor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This supervisor routine handles merchant server requests.  The request
 * arrives in the parameters field on entry.
 */

public final class PaymentAPI extends API implements PaymentAPIConstants {

    /**
     * Parameter Identifier: Command
     */
    private final String COMMAND= "COMMAND";

    /**
     * Parameter Identifier: Merchant Number
     */
    private final String MERCHANTNUMBER= "MERCHANTNUMBER  ";

    /**
     * Parameter Identifier: Order Number
     */
    private final String ORDERNUMBER=    "ORDERNUMBER     ";

    /**
     * Parameter Identifier: Payment Number
     */
    private final String PAYMENTNUMBER=  "PAYMENTNUMBER   ";

    /**
     * Parameter Identifier: Credit Number
     */
    private final String CREDITNUMBER=   "CREDITNUMBER    ";

    /**
     * Parameter Identifier: Currency
     */
    private final String CURRENCY=       "CURRENCY        ";

    /**
     * Parameter Identifier: Amount
     */
    private final String AMOUNT=         "AMOUNT          ";

    /**
     * Parameter Identifier: Payment Amount
     */
    private final String PAYMENTAMOUNT=  "PAYMENTAMOUNT   ";

    /**
     * Parameter Identifier: Amount Exponent
     */
    private final String AMOUNTEXP10=    "AMOUNTEXP10     ";

    /**
     * Parameter Identifier: Approve Flag
     */
    private final String APPROVEFLAG=    "APPROVEFLAG     ";

    /**
     * Parameter Identifier: Deposit Flag
     */
    private final String DEPOSITFLAG=    "DEPOSITFLAG     ";

    /**
     * Parameter Identifier: Split Allowed
     */
    private final String SPLITALLOWED=   "SPLITALLOWED    ";

    /**
     * Parameter Identifier: Payment Type
     */
    private final String PAYMENTTYPE=    "PAYMENTTYPE     ";

    /**
     * Parameter Identifier: Success URL
     */
    private final String SUCCESSURL=     "SUCCESSURL      ";

    /**
     * Parameter Identifier: Failure URL
     */
    private final String FAILUREURL=     "FAILUREURL      ";

    /**
     * Parameter Identifier: Cancellation URL
     */
    private final String CANCELURL=      "CANCELURL       ";

    /**
     * Parameter Identifier: Service URL
     */
    private final String SERVICEURL=     "SERVICEURL      ";

    /**
     * Parameter Identifier: Order Description
     */
    private final String ORDERDESCRIPTION=  "ORDERDESCRIPTION";

    /**
     * Parameter Identifier: Character Set
     */
    private final String CHARSET=           "CHARSET         ";

    /**
     * Parameter Identifier: Batch ID
     */
    private final String BATCHID=         "BATCHID         ";

    /**
     * Parameter Identifier: Account Number
     */
    private final String ACCOUNTNUMBER=   "ACCOUNTNUMBER   ";

    /**
     * A parameters list, a hash table identified by its parameter keyword.
     */
    protected Hashtable parameters = new Hashtable(27);

    /**
     * The first integer representing the first detected parameter parsing error.
     */
    private int parameterErrorCode;

    /**
     * Returns the copyright text string.
     */
    private static String Copyright(){
        return " (c) Copyright Sample Vendor 1997, 1998.";
    }

    /**
     * Constructor method
     * @param name The name passed to the base API.
     * @param called The communication point on which service was requested.
     */

    public PaymentAPI(String name, ComPoint called) throws IOException {
        super(name, called);
    }

    /**
     * post trace record of parameters
     */
    public void traceAPI() {
        // Keys and elements are walked as two parallel enumerations of the same unmodified table,
        // so the nth key pairs with the nth element. Neither enumeration may be advanced without
        // the other, and the table must not change while tracing.
        Enumeration keys = parameters.keys();
        Enumeration elements = parameters.elements();
        Object element;
        String key;
        StringBuffer buffer = new StringBuffer(1024);
        String lineSep = System.getProperty("line.separator");
        String command = null;

        /*
         * build the X2C conversion of the parameters hash table
         */
        command = (String) parameters.get(COMMAND);
        buffer.append(command + lineSep);
        if (elements.hasMoreElements()) {
            while (keys.hasMoreElements()) {
                element = elements.nextElement();
                key = (String) keys.nextElement();
                if (!key.equals(COMMAND)) {
                    buffer.append(key + " = ");
                    if (element instanceof String)
                        buffer.append((String) element + lineSep);
                    else if (element instanceof byte[]) {
                        // Byte array values are printed through the hex-to-character trace
                        // conversion on a fresh line, because they may hold non-text data such as
                        // the order description.
                        buffer.append(lineSep + Trace.x2c((byte[]) element));
                    } else
                        buffer.append(element + lineSep);
                }
            }
        }
        Trace.trace(buffer.toString());
    }


    /**
     * Process a command from the merchant server.
     *
     * @param port The port on which the connection was established.
     */

    public void processCommand(ETillConnection port)
    throws IOException, ETillFrameworkException {
        FrameworkDataStream ds=null;
        Hashtable protocolData = null;
        try {
            // Only a FrameworkDataStream carries the socket and the parameter framing this routine
            // needs. Any other connection type is a framework error, not a caller error, so no
            // return code is written.
            if (!(port instanceof FrameworkDataStream))
                throw new ETillFrameworkException();
            ds = (FrameworkDataStream) port;

            // parse the parameters from the API
            try {
                // Protocol data is split off only after the whole parameter block is read, so the
                // "$" keys never reach the field checks below. A truncated block, or an empty key
                // seen while splitting, surfaces as IndexOutOfBoundsException and is reported as
                // 10/0.
                parseAPI(ds, parameters);
                protocolData = parseProtocolData(parameters);
            }
            catch (IndexOutOfBoundsException e) {
                throw new ETillAbortOperation((short) 10, (short) 0);
            } catch (InterruptedIOException ioe) { // timeout on the socket
                ErrorLog.logError(ETill.RB_ID, "0216", null, ds.getSocket().getInetAddress().toString());
                if (Trace.tracing()) Trace.trace(ioe.toString());
                throw new ETillAbortOperation((short) 12, (short) 5);
            } catch (IOException ioe) { // some other IO exception
                if (Trace.tracing()) Trace.trace(ioe.toString());
                throw new ETillAbortOperation((short) 12, (short) 5);
            }

            // The read timeout applied while parsing is removed here. Cassette processing and the
            // reply that follows must not be cut off by the socket timeout used for the request
            // read.
            ds.getSocket().setSoTimeout(0);

            if (Trace.tracing()) traceAPI() ;

            // check the version number
            String apiVersion = null;
            boolean bad = false;
            // The version key is padded to the sixteen-character parameter key width, like the
            // other identifiers. A key without the padding would never match.
            byte[] btemp = ((byte[]) parameters.get("ETAPIVERSION    "));
            if (btemp != null)
                apiVersion = new String(btemp, "8859_1");

            String command = (String)parameters.get(COMMAND);
            // With no version present, the platform decides how an older caller is handled. With a
            // version present, only version 2 is accepted; 1, 3 or a non-numeric value abort with
            // 17/0 and log the local port.
            if (apiVersion == null)
                PlatformCode.getMyPlatform().myHandleNullVersion(apiVersion,
                           command, ds);
            else {
                // set bad if the requested version is not supported
                try {
                    int verNum = Integer.parseInt(apiVersion);
                    if (verNum > 2 || verNum <=1) bad = true;
                } catch (NumberFormatException nfe) {
                    bad = true;
                }

                if (bad) {
                    Vector v = new Vector();
                    v.addElement(apiVersion);
                    v.addElement(Integer.toString(ds.getSocket().getLocalPort()));
                    ErrorLog.log(ETill.RB_ID, "0730", v);
                    throw new ETillAbortOperation((short) 17,(short) 0);
                }
            }

            // performing ReceivePayment command
            if (command.equals("RECEIVEPAYMENT ")) {
                beginPayment(1200, ds, protocolData);
                // performing AcceptPayment command
            } else if (command.equals("ACCEPTPAYMENT  ")) {
                beginPayment(1209, ds, protocolData);
                // perform an Approve command
            } else if (command.equals("APPROVE        ")) {
                performAPICommand(1201, ds, protocolData);
                // perform an ApproveReversal command
            } else if (command.equals("APPROVEREVERSAL")) {
                performAPICommand(1204, ds, protocolData);
                // perform a Deposit command
            } else if (command.equals("DEPOSIT        ")) {
                performAPICommand(1202, ds, protocolData);
                // perform a DepositReversal command
            } else if (command.equals("DEPOSITREVERSAL")) {
                performAPICommand(1205, ds, protocolData);
                // perform a Refund command
            } else if (command.equals("REFUND         ")) {
                performAPICommand(1203, ds, protocolData);
                // perform a RefundReversal command
            } else if (command.equals("REFUNDREVERSAL ")) {
                performAPICommand(1206, ds, protocolData);
                // perform a BatchOpen command
            } else if (command.equals("BATCHOPEN      ")) {
                performBATCHCommand(1207, ds, protocolData);
                // perform a BatchClose command
            } else if (command.equals("BATCHCLOSE     ")) {
                performBATCHCommand(1208, ds, protocolData);
                // perform a CassetteControl command if compliance
            } else if (command.equals("CASSETTECONTROL") && Supervisor.complianceMode) {
                performControlFunction(ds, protocolData);
            } else {
                ErrorLog.logError(ETill.RB_ID, "0100", null, command, ds.getSocket().toString());
                throw new ETillAbortOperation((short) 10, (short) 3);
            }
        } catch (ETillAbortOperation eao) {
            try {
                if (ds == null) return;
                ds.write(eao.returnStructure);
            } catch (IOException ioe) { // return code could not be sent
            }
        }
    }

    /**
     * perform the Payment serialized initiation phase. <BR>
     *
     * Sign fields are not applicable. Input reject and output error
     * responses. <BR>
     *
     * Create an order and perform the cassette service, and
     * return the output parameters to the merchant server. <BR>
     *
     * Data for the Payment Object comes from the Order Object. <BR>
     *
     * @param command       The numeric identification of the API command. <BR>
     * @param r             The Framework Data Stream. <BR>
     * @param protocolData  Protocol data parsed out from the parameters.
     * @exception ETillAbortOperation    A return code structure to the API caller. <BR>
     */
    private void beginPayment(int command, FrameworkDataStream r, Hashtable protocolData)
        throws IOException, ETillAbortOperation {
        // Create a Service request/response pair to perform this operation
        OrderRequest request=null;
        // The response wraps the same stream, so the cassette writes its output through it. This
        // routine writes only the return code afterwards.
        APIResponse response = new APIResponse(r);
        Order order =null;

        String commandName=null;

         // The input fields
        String merchantNumber=null;
        String orderNumber=null;
        String paymentType=null;
        String currency=null;
        String amount=null;
        String amountExp10=null;
        byte[] orderDescription=null;
        String charSet=null;

        // the success, failure, cancel, and service URLs
        String successURL=null;
        String failureURL=null;
        String cancelURL=null;
        String serviceURL=null;

        // the initial payment fields
        String paymentNumber=null;
        String paymentAmount=null;
        String batchID=null;
        int batchIDValue=-1;
        short depositFlag=-1;
        short splitsAllowed=-1;

        // the API version if new API
        String apiVersion=null;

        try {
            commandName = (String)parameters.get(COMMAND);

            byte[] b=null;

            // Every field is converted from ISO 8859-1 bytes so each byte maps to one char, and
            // lengths checked below equal byte counts. The order description stays raw bytes
            // because its character set is given separately by CHARSET.
            b = ((byte[]) parameters.get(MERCHANTNUMBER));// Range check
            if (b != null)
                merchantNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(ORDERNUMBER));   // Range check
            if (b != null)
                orderNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(PAYMENTTYPE));   // Defined
            if (b != null)
                paymentType= new String(b, "8859_1");
            b = ((byte[]) parameters.get(CURRENCY));      // Range check
            if (b != null)
                currency= new String(b, "8859_1");
            b = ((byte[]) parameters.get(AMOUNT));        // Range check
            if (b != null)
                amount= new String(b, "8859_1");
            b = ((byte[]) parameters.get(AMOUNTEXP10));   // Range check
            if (b != null)
                amountExp10= new String(b, "8859_1");
            b = ((byte[]) parameters.get(ORDERDESCRIPTION));// Range check
            if (b != null)
                orderDescription= (byte[])b;
            b = ((byte[]) parameters.get(CHARSET));       // Range check
            if (b != null)
                charSet= new String(b, "8859_1");
            b = ((byte[]) parameters.get(SUCCESSURL));    // Range check
            if (b != null)
                successURL= new String(b, "8859_1");
            b = ((byte[]) parameters.get(FAILUREURL));    // Range check
            if (b != null)
                failureURL= new String(b, "8859_1");
            b = ((byte[]) parameters.get(CANCELURL));     // Range check
            if (b != null)
                cancelURL= new String(b, "8859_1");
            b = ((byte[]) parameters.get(SERVICEURL));    // Range check
            if (b != null)
                serviceURL= new String(b, "8859_1");
            b = ((byte[]) parameters.get(PAYMENTNUMBER)); // Range check
            if (b != null)
                paymentNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(PAYMENTAMOUNT)); // Range check
            if (b != null)
                paymentAmount= new String(b, "8859_1");
            b = ((byte[]) parameters.get(BATCHID));
            if (b != null)
                batchID = new String(b, "8859_1");
            b = ((byte[]) parameters.get("ETAPIVERSION    "));
            if (b != null)
                apiVersion = new String(b, "8859_1");

            // Required parameter is missing
            if (apiVersion == null && command == 1209) {
                Vector v = new Vector();
                v.addElement(Integer.toString(r.getSocket().getLocalPort()));
                ErrorLog.log(ETill.RB_ID, "0729", v);
                throw new ETillAbortOperation((short) -32768, (short) 0);
            }

            // check the merchant number
            checkMerchantNumber(merchantNumber);

            // check the order number
            checkOrderNumber(orderNumber);

            // check the payment type
            checkPaymentType(paymentType);

            // check the currency
            checkCurrency(currency);

            // check the amount
            checkAmount(amount);

            // check the amount exponent
            checkAmountExponent(amountExp10);

            // check the order description
            checkOrderDescription(orderDescription);

            // check charset
            checkContentTypeCharSet(charSet);

            // check the payment system
            isMerchantAndPaymentSystemDefined(merchantNumber, paymentType);

            // older version (apiVersion is null): service url is taken from the failure url
            if (apiVersion == null && command == 1200)
                serviceURL = failureURL;

            // Check for null URLs for ReceivePayment
            if (command == 1200) {
                checkURLPages(successURL, failureURL, cancelURL, serviceURL);
            }

            // check the approve flag, get its code
            short approveFlag = checkFlag(APPROVEFLAG);

            // New interface API_Version is not null
            if (apiVersion != null) {

                // if a invalid value is present, abort the transaction
                if (approveFlag > MAX_FLAG_VALUE) {
                    throw new ETillAbortOperation(
                    (short) 7, (short) 125);
                }

                // Split, payment number, payment amount, deposit flag and batch ID are read only
                // when approval is requested at order creation. Otherwise they are ignored even if
                // sent.
                if (approveFlag == 1) {
                    // check the splits allowed flag, get its code
                    splitsAllowed = checkFlag(SPLITALLOWED);
                    // a missing splits allowed flag is reported as an error
                    if (splitsAllowed == -1) {
                        ErrorLog.logError(ETill.RB_ID, "0137", null, (String) parameters.get(COMMAND));
                        throw new ETillAbortOperation((short) 3, (short) 127);
                    }
                    // if a invalid value is present, abort the transaction
                    if (splitsAllowed > MAX_FLAG_VALUE) {
                        throw new ETillAbortOperation(
                        (short) 7, (short) 127);
                    }

                    // check the payment fields
                    checkPaymentNumber(paymentNumber);
                    checkPaymentAmount(paymentAmount);

                    // check the deposit flag, get its code
                    // present only if approve
                    depositFlag = checkFlag(DEPOSITFLAG);

                    // If Sysplex and DepositFlag is set, abort it.
                    if (PlatformCode.getMyPlatform().myIsSysplex() && (depositFlag == 1))
                    throw new ETillAbortOperation((short) 23, (short) 128);

                    // if a invalid value is present, abort the transaction
                    if (depositFlag > MAX_FLAG_VALUE) {
                        throw new ETillAbortOperation(
                        (short) 7, (short) 128);
                    }
                    // check the batch ID format
                    checkBatchID(batchID, false);
                } // end approveFlag = 1

            } // end API_Version != null
            // API_Version is null
            else {
                // Old API with Version is null: no approve and no deposit
                approveFlag = 0;
                depositFlag=0;
            } // end Old API
            // An absent flag counts as 0 from here on, so later code sees only 0, 1 or values
            // already rejected.
            if (approveFlag == -1) approveFlag = 0;
            if (depositFlag == -1) depositFlag = 0;

            // create the order. errors abort
            order = Supervisor.createOrder(merchantNumber,
            orderNumber,
            paymentType,
            currency, amount, amountExp10,
            orderDescription, charSet,
            approveFlag,
            protocolData);
            // The order is locked while its payment fields are bound and the cassette runs, so no
            // other thread sees it half set up.
            synchronized (order) {
                // bind the optional payment fields to order
                if (approveFlag == 1) {
                    // derive flags from input data
                    boolean depositFlagValue =
                    identifyPaymentFlag(depositFlag);
                    boolean splitsAllowedValue =
                    identifySplitsAllowed(splitsAllowed);

                    batchIDValue = -1;
                    // This parse cannot fail here because checkBatchID already parsed the same
                    // string. -1 means no batch was given.
                    if (batchID != null)
                        batchIDValue = Integer.parseInt(batchID);
                    order.bindInitialPaymentFields(paymentNumber,
                    paymentAmount, depositFlagValue, splitsAllowedValue, batchIDValue);
                } // end bind payment
                // determine type of request
                if (command == 1200) {
                    // Only one of the two request types is built, chosen by the command number.
                    // Any other number would leave the request null when it reaches the cassette.
                    request = new ReceivePaymentRequest(r, order);
                    // fill in the return to merchant URLs
                    order.setsuccessURL(successURL);
                    order.setfailureURL(failureURL);
                    order.setcancelURL(cancelURL);
                    order.setserviceURL(serviceURL);
                    if (Trace.tracing()) Trace.trace(myName + ": service() for "
                    + "RECEIVEPAYMENT ");
                }
                if (command == 1209) {
                    request = new AcceptPaymentRequest(r, order);
                    // Set the MerchantOriginated Flag based on command.
                    order.setMerchantOriginated();
                    if (Trace.tracing()) Trace.trace(myName + ": service() for "
                    + "ACCEPTPAYMENT  ");
                }
                
                Cassette cassette = order.cassetteOrder.cassette();

                cassette.service(request, response);
                ReturnCodeStructure rcs = response.getReturnCodeStructure();
                if (rcs != null) {
                    // A non-zero primary code from the cassette is rethrown as an abort. The catch
                    // below then removes the order, and processCommand writes the code.
                    if (response.getPrimaryRC() != 0) {
                        throw new ETillAbortOperation(rcs);
                    }
                    try {
                        if (Trace.tracing())
                            Trace.trace(myName + ": Command "
                            + commandName
                            + " on cassette "
                            + cassette.getPaymentSystemName()
                            + " returned ("
                            + rcs.getPrimaryRC().getReturnCode()
                            + "," + rcs.getSecondaryRC().getReturnCode()
                            + ")");
                        // Unversioned ReceivePayment callers get only the message part of the
                        // return code structure. All others get the full structure.
                        if (apiVersion == null &&
                            command == 1200)
                            r.write(rcs.message);
                        else
                            r.write(rcs);
                    } catch (IOException e) { // Typically merchant failure
                        if (Trace.tracing())
                            Trace.trace("Could not write return code structure"
                            + " to merchant server socket: "
                            + r.getSocket().toString()
                            + ".  Normal failure likely."
                            + "  IOException follows: " + e.toString());
                    } // end RC write block
                } // end if RC != null
            } // end use of return code structure
        } catch (ETillAbortOperation eao) {

            // On abort the newly created order is removed. The finally block still releases it
            // afterwards, so both calls happen on that path.
            if (order != null)
                Supervisor.removeOrder(order);
            throw eao;
        } finally {
            // remove the burden on name space
            if (order !=null)
                Supervisor.releaseOrder(order);
        }
    } // end void beginPayment

     /**
     * Perform the operations of the Payment componentization API. <BR>
     *
     * Select the cassette to use based on the payment handle.
     * Run the command on the resolved cassette, and route the return
     * code to the merchant server. <BR>
     *
     * @param inputToken  The numeric identification of the API command. <BR>
     * @param r           The Framework Data Stream. <BR>
     * @param protocolData  Protocol data parsed out from the parameters.
     * @exception IOException, ETillAbortOperation. <BR>
     */
    private void performAPICommand(int inputToken, FrameworkDataStream r, Hashtable protocolData)
        throws IOException, ETillAbortOperation, ETillRuntimeException {
        PaymentTransactionRequest paymentTransactionRequest=null;
        APIResponse response = new APIResponse(r);

        boolean pendingRequest = false;
        boolean newObject=false;
        Order order=null;
        Payment payment=null;
        Credit credit=null;
        Transaction transaction=null;

        String commandName=null;
        String merchantNumber=null;
        String orderNumber=null;
        String paymentNumber=null; // corresponds to credit number, etc
        String creditNumber= null;
        String currency= null;
        String amount= null;
        String amountExp10= null;
        String batchID=null;
        short  splitFlag=-1;
        short depositFlag=-1;
        String apiVersion=null;

        // On a sysplex, commands that the platform does not allow on this node are refused with
        // 24/0. This check sits before the try, so no order has been retrieved and nothing needs
        // releasing.
        if (PlatformCode.getMyPlatform().myIsSysplex() &&
        !PlatformCode.getMyPlatform().myCheckAPICommand()) {
            throw new ETillAbortOperation((short) 24, (short) 0);
        }

        try {
            byte[] b;

            commandName = (String)parameters.get(COMMAND);
            b = ((byte[]) parameters.get("ETAPIVERSION    "));
            if (b != null)
                apiVersion = new String(b, "8859_1");

            // Check that required parameter is present
            if (apiVersion == null) {
                Vector v = new Vector();
                v.addElement(Integer.toString(r.getSocket().getLocalPort()));
                ErrorLog.log(ETill.RB_ID, "0729", v);
                throw new ETillAbortOperation((short) -32768, (short) 0);
            }

            // gather the pertinent value fields
            b = ((byte[]) parameters.get(MERCHANTNUMBER));
            if (b != null)
                merchantNumber = new String(b, "8859_1");
            b = ((byte[]) parameters.get(ORDERNUMBER));
            if (b != null)
                orderNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(PAYMENTNUMBER));
            if (b != null)
                paymentNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(CREDITNUMBER));
            if (b != null)
                creditNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(CURRENCY));
            if (b != null)
                currency= new String(b, "8859_1");
            b = ((byte[]) parameters.get(AMOUNT));
            if (b != null)
                amount= new String(b, "8859_1");
            b = ((byte[]) parameters.get(AMOUNTEXP10));
            if (b != null)
                amountExp10= new String(b, "8859_1");
            b = ((byte[]) parameters.get(BATCHID));
            if (b != null)
                batchID = new String(b, "8859_1");

            // check the merchant number
            checkMerchantNumber(merchantNumber);

            // check the order number
            checkOrderNumber(orderNumber);

            // check the currency
            checkCurrency(currency);

            // check the amount
            checkAmount(amount);

            // check the amount exponent
            checkAmountExponent(amountExp10);


            // Each command validates only the identifiers it uses. Payment commands need a payment
            // number, and refunds and their reversals need a credit number. The split flag is
            // mandatory for approve and approve reversal.
            if (commandName.equals("APPROVE        ")) {

                // check the split allowed flag, get its code
                splitFlag = checkFlag(SPLITALLOWED);

                // a missing split flag is reported as an error
                if (splitFlag == -1) {

                    ErrorLog.logError(ETill.RB_ID, "0137", null, (String) parameters.get(COMMAND));
                    throw new ETillAbortOperation((short) 3, (short) 127);

                }
                // if a invalid value is present, abort the transaction
                if (splitFlag > MAX_FLAG_VALUE) {

                    throw new ETillAbortOperation(
                    (short) 7, (short) 127);
                }
                // check the payment number
                checkPaymentNumber(paymentNumber);
                // determine if deposit flag is allowed, if so parse it
                depositFlag = checkFlag(DEPOSITFLAG);

                // if a invalid value is present, abort the transaction
                if (depositFlag > MAX_FLAG_VALUE) {
                    throw new ETillAbortOperation((short) 7, (short) 128);
                }
            }
            if (commandName.equals("APPROVEREVERSAL")) {

                //check the split allowed flag, get its code
                splitFlag = checkFlag(SPLITALLOWED);

                // a missing split flag is reported as an error
                if (splitFlag == -1) {
                    ErrorLog.logError(ETill.RB_ID, "0137", null, (String) parameters.get(COMMAND));
                    throw new ETillAbortOperation((short) 3, (short) 127);
                }
                // if a invalid value is present, abort the transaction
                if (splitFlag > MAX_FLAG_VALUE) {
                    throw new ETillAbortOperation((short) 7, (short) 127);
                }
                // check the payment number
                checkPaymentNumber(paymentNumber);
            }
            if (commandName.equals("DEPOSIT        ")) {

                // check the payment number
                checkPaymentNumber(paymentNumber);
            } // improper input format, abort sans payment
            if (commandName.equals("DEPOSITREVERSAL"))
                checkPaymentNumber(paymentNumber);
            if (commandName.equals("REFUND         "))
                checkCreditNumber(creditNumber);
            if (commandName.equals("REFUNDREVERSAL "))
                checkCreditNumber(creditNumber);

            // check the batch ID
            checkBatchID(batchID, false);

            int batchIDValue = -1;
            if (batchID != null)
                batchIDValue = Integer.parseInt(batchID);
            // retrieve the Order
            order = PlatformCode.getMyPlatform().myRetrieveOrder(merchantNumber,orderNumber);

            // the order retrieve is bad, return sub-code and record merch & order
            if (order==null) {
                Vector v = new Vector();
                v.addElement(merchantNumber);
                v.addElement(orderNumber);
                v.addElement("");
                ErrorLog.log(ETill.RB_ID, "0344", v);
                throw new ETillAbortOperation((short) 2, (short)204);
            }
            // The amount carries currency and exponent. It must match the order on file before any
            // transaction is created.
            Amount authorized = new Amount(currency, amount, amountExp10);

            // Verify the currency is the same that is on file
            verifyCurrency(order, authorized, commandName);

            Cassette cassette = order.cassetteOrder.cassette();
            String accountNumber = order.cassetteOrder.accountNumber();
            // An order without an account number cannot be routed to a cassette account, so the
            // command aborts with 11/204.
            if (accountNumber == null) {
                Vector v = new Vector();
                v.addElement(commandName);
                v.addElement(merchantNumber);
                v.addElement(orderNumber);
                ErrorLog.log(ETill.RB_ID, "0150", v);
                throw new ETillAbortOperation((short) 11, (short) 204);
            }
            //pre-acquire the associated account to speedup request
            Account account = cassette.retrieveAccount(merchantNumber, accountNumber);
            //update the supervisor whether paymentsystem is active
            PlatformCode.getMyPlatform().mySetActiveThread (cassette.getPaymentSystemName());
            // The supervisor is told which payment system this thread is working for before the
            // account lock is taken.
            PlatformCode.getMyPlatform().myIsPaymentSystemActive (cassette.getPaymentSystemName());

            // failing assymetry in order, must synchronize on the account
            synchronized (account) {
                if (Trace.tracing())
                Trace.trace("*PayAPI: (" + orderNumber + "," +
                ((paymentNumber!=null)?paymentNumber:creditNumber) +
                ") - " + inputToken);
                // build the request for the command
                switch (inputToken) {
                    case 1201: // approve
                        // Approve and refund create their transaction; the other commands must
                        // find an existing one and abort with 2/205 if none exists. newObject
                        // records whether creation happened, so a failed request can remove only
                        // what it created.
                        payment = Supervisor.createPayment(order, paymentNumber, authorized);
                        transaction = payment;
                        newObject = payment.newTransaction;
                        paymentTransactionRequest = new ApproveRequest(r);
                        paymentTransactionRequest.setSplitsAllowed(identifySplitsAllowed(splitFlag));
                        paymentTransactionRequest.setDepositFlag(identifyPaymentFlag(depositFlag));
                        paymentTransactionRequest.setBatchID(batchIDValue);
                        break;
                    case 1204: // approve reversal
                        payment = order.getPayment(paymentNumber);
                        if (payment == null) {
                            Vector v = new Vector();
                            v.addElement(commandName);
                            ErrorLog.log(ETill.RB_ID, "0151", v);
                            throw new ETillAbortOperation((short) 2, (short)205);
                        }
                        transaction = payment;
                        paymentTransactionRequest = new ApproveReversalRequest(r);
                        paymentTransactionRequest.setSplitsAllowed(identifySplitsAllowed(splitFlag));
                        break;
                    case 1203: // refund
                        credit = Supervisor.createCredit(order, creditNumber, authorized);
                        transaction = credit;
                        newObject = credit.newTransaction;
                        paymentTransactionRequest = new RefundRequest(r);
                        paymentTransactionRequest.setBatchID(batchIDValue);
                        break;
                    case 1206: // refund reversal
                        credit = order.getCredit(creditNumber);
                        if (credit == null) {
                            Vector v = new Vector();
                            v.addElement(commandName);
                            ErrorLog.log(ETill.RB_ID, "0152", v);
                            throw new ETillAbortOperation((short) 2, (short)205);
                        }
                        transaction = credit;
                        paymentTransactionRequest = new RefundReversalRequest(r);
                        break;
                    case 1202: // deposit
                        payment = order.getPayment(paymentNumber);
                        if (payment == null) {
                            Vector v = new Vector();
                            v.addElement(commandName);
                            ErrorLog.log(ETill.RB_ID, "0151", v);
                            throw new ETillAbortOperation((short) 2, (short)205);
                        }
                        transaction = payment;
                        paymentTransactionRequest = new DepositRequest(r);
                        paymentTransactionRequest.setBatchID(batchIDValue);
                        break;
                    case 1205: // deposit reversal
                        payment = order.getPayment(paymentNumber);
                        if (payment == null) {
                            Vector v = new Vector();
                            v.addElement(commandName);
                            ErrorLog.log(ETill.RB_ID, "0151", v);
                            throw new ETillAbortOperation((short) 2, (short)205);
                        }
                        transaction = payment;
                        paymentTransactionRequest = new DepositReversalRequest(r);
                        break;
                } // end accept state determination code

                // The switch covers every number that processCommand sends here. A null here means
                // an unexpected number reached this method, which is a framework error rather than
                // a caller error.
                if (transaction == null)
                    throw new ETillFrameworkException();
                if (paymentTransactionRequest == null)
                    throw new ETillFrameworkException();
                // fill in the common portions
                paymentTransactionRequest.setOrder(order);
                paymentTransactionRequest.setAmount(authorized);
                paymentTransactionRequest.setProtocolData(protocolData);
                paymentTransactionRequest.setAccountNumber(accountNumber);
                paymentTransactionRequest.setTransaction(transaction);

                if (Trace.tracing())
                Trace.trace(myName + ": calling processToken: input "
                + inputToken + " for order (" + merchantNumber + "," + orderNumber + ")");
                // From this point the cassette may have acted on the transaction, so an abort no
                // longer deletes a newly created payment or credit.
                pendingRequest = true;
                cassette.service(paymentTransactionRequest, response);

                ReturnCodeStructure rcs = response.getReturnCodeStructure();
                if (rcs != null) {
                    if (Trace.tracing())
                    Trace.trace(myName + ": Command "
                    + commandName + " on cassette "
                    + cassette.getPaymentSystemName() +  " returned ("
                    + rcs.getPrimaryRC().getReturnCode()
                    + "," + rcs.getSecondaryRC().getReturnCode()
                    + ")");
                    try {
                        r.write(rcs);
                    } catch (IOException e) { // Typically merchant failure
                        if (Trace.tracing())
                        Trace.trace("Could not write return code structure"
                        + " to merchant server socket: "
                        + r.getSocket().toString() + ".  Normal failure likely."
                        + "  IOException follows: " + e.toString());
                    } // end RC write block
                } else {
                    Vector v = new Vector();
                    v.addElement(commandName);
                    ErrorLog.log(ETill.RB_ID, "0358", v);
                    throw new ETillAbortOperation();
                }
            } // end of synch(account) capture
        } catch (ETillAbortOperation eao) {
            ErrorLog.printStackTrace(eao);
            // if nothing promised (pendingRequest), remove payment and credit, if new
            if (!pendingRequest && newObject) {
                if (payment != null)
                    order.deletePayment(payment);
                if (credit != null)
                    order.deleteCredit(credit);
            }
            throw eao;
        } catch (Exception e) {
            ErrorLog.printStackTrace(e);
            if (e instanceof ETillRuntimeException)
                throw (ETillRuntimeException) e;
            else
                throw new ETillRuntimeException();
        } finally {
            // remove the burden on name space
            if (order !=null)
                Supervisor.releaseOrder(order);
        }
    } // end void performAPICommand

    /**
     * Verify that the order currency information is consistent with the
     * one being passed in.
     * @param o The order that is to be verified with the input values
     * @param a The currency amount structure, representing the expected
     * currency
     * @param command The name of the command being processed.
     * @exception ETillAbortOperation  Returned if incorrect currency data.
     */

    private void verifyCurrency(Order o, Amount a, String command)
    throws ETillAbortOperation {
        // Currency and exponent are compared as numeric codes. Both must equal the values on the
        // order, since the amount is meaningless with a different unit or scale.
        if (a.getcurrency() != o.getAmount().getcurrency()) {
            ErrorLog.logError(ETill.RB_ID, "0105", null, command, o.getMerchantName(), o.getOrderNumber(), Integer.toString(o.getAmount().getcurrency()), Integer.toString(a.getcurrency()));
            throw new ETillAbortOperation(
            (short) 9,
            (short) 119);
        }
        if (a.getamountExp10() != o.getAmount().getamountExp10()) {
            ErrorLog.logError(ETill.RB_ID, "0123", null, command, o.getMerchantName(), o.getOrderNumber(), Integer.toString(o.getAmount().getamountExp10()), Integer.toString(a.getamountExp10()));
            throw new ETillAbortOperation((short) 9, (short) 118);
        }
    } // end void verifyCurrency

    /**
     * getParameterError method. <br>
     * Returns the integer representing the first detected parameter
     * parsing error.<br>
     */
    private int getParameterError() {
        return parameterErrorCode;
    } // end getParameterError

    /**
     * setParameterError method. <br>
     * Set the first integer representing the first detected parameter
     * parsing error.<br>
     */
    private void setParameterError(int error) {
        parameterErrorCode = error;
    } // end setParameterError

    /**
     * Check the flag parameter.
     * <BR>
     * -1 is returned for a missing flag value.
     * If present and invalid, the error is logged and a value above
     * MAX_FLAG_VALUE is returned.
     * @param     key      The parameter string key.
     * @return    short    The flag request
     */
    private short checkFlag(String key) {
        String temp = null;
        byte[] b = ((byte[]) parameters.get(key));
        if (b != null) {
            try {
                temp = new String(b, "8859_1");
            }
            catch (UnsupportedEncodingException e) {
                if (Trace.tracing()) {
                    Trace.trace("UnsupportedEncodingException in PaymentAPI.java:checkFlag\n");
                }
            }
        }
        // An empty or absent value, or one that could not be decoded, counts as missing and
        // returns -1.
        if (temp==null || temp.length()==0) return (short)-1;
        short retFlag = (short) (MAX_FLAG_VALUE + 1);
        // The flag code is the position of the text in flagValuesSupported, and the last matching
        // entry wins. A literal "-1" is forced invalid so it cannot be confused with the missing
        // marker.
        for (short i=0; i < flagValuesSupported.length;i++)
            if (temp.equals(flagValuesSupported[i])) retFlag = (short)i;
        if (temp.equals("-1")) retFlag = (short) (MAX_FLAG_VALUE + 1);
        // Invalid values are logged here, but the caller decides the abort code from the returned
        // value.
        if (retFlag > MAX_FLAG_VALUE) {
                Vector v = new Vector();
                v.addElement(key);
                v.addElement(temp);
                ErrorLog.log(ETill.RB_ID, "0102", v);
        }
        return retFlag;
    }
    /**
     * Check the merchant number parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkMerchantNumber(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0103", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 110);
        }
        // Rules shared by the numeric identifiers: present (3), non-empty (4), at most nine
        // characters (5), numeric (6), positive (7), and no leading zero (6). Nine digits always
        // fit in an int, for example 999999999.
        if (number.length() <= 0) {
            ErrorLog.logError(ETill.RB_ID, "0103", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 110);
        } else if (number.length() > 9) {
            ErrorLog.logError(ETill.RB_ID, "0104", null, number, Integer.toString(9));
            throw new ETillAbortOperation(
            (short) 5,
            (short) 110);
        }

        try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0124", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 110);
        }
            if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0143", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 110);
            }
            // This test comes after the sign test, so "0" is reported as non-positive (7), while
            // "012" is reported as badly formed (6).
            if (number.startsWith("0")) {
                    ErrorLog.logError(ETill.RB_ID, "0155", null, number, (String) parameters.get(COMMAND));
                    throw new ETillAbortOperation ((short) 6, (short) 110);
            }
    }

    /**
     * Check the merchant number and payment system types
     * together for resolution, then report.
     * <BR>
     * Aborts the transaction.
     */
    private void isMerchantAndPaymentSystemDefined(String merch, String pst)
    throws ETillAbortOperation {
        // The merchant must have a profile for this payment type. On success the supervisor is
        // also told the payment system in use by this thread.
        if (PaymentSystemProfile.lookupWithKeys(merch, pst) == null) {
            ErrorLog.logError(ETill.RB_ID, "0106", null, merch, pst);
            throw new ETillAbortOperation((short) 2, (short) 202);
        } else {
            //update the supervisor whether paymentsystem is active
            PlatformCode.getMyPlatform().mySetActiveThread (pst);
            PlatformCode.getMyPlatform().myIsPaymentSystemActive (pst);
        }
    }

    /**
     * Check the order number parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkOrderNumber(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0107", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 111);
        }
        if (number.length() <= 0) {
            ErrorLog.logError(ETill.RB_ID, "0107", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 111);
        } else if (number.length() > 9) {
            ErrorLog.logError(ETill.RB_ID, "0108", null, number, (String) parameters.get(COMMAND), Integer.toString(9));
            throw new ETillAbortOperation((short) 5, (short) 111);
        }
         try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0125", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 111);
        }
        if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0144", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 111);
        }
        if (number.startsWith("0")) {
                ErrorLog.logError(ETill.RB_ID, "0156", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 111);
        }
    }

    /**
     * Check the payment type parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkPaymentType(String number)
    throws ETillAbortOperation {
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0109", null);
            throw new ETillAbortOperation((short) 3, (short) 116);
        }
        // The payment type is only length checked, one to ten characters. Whether it names a
        // configured system is checked later with the merchant number.
        if (number.length()==0) {
            ErrorLog.log(ETill.RB_ID, "0109", null);
            throw new ETillAbortOperation((short) 4, (short) 116);
        } else if (number.length() > 10) {
            ErrorLog.log(ETill.RB_ID, "0109", null);
            throw new ETillAbortOperation(
            (short) 5,
            (short) 116);
        }
    }

    /**
     * Check the currency parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkCurrency(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0111", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 119);
        }
        // The currency must be exactly three characters. Too long gives 5 and too short gives 4,
        // and it must parse as a positive number.
        if (number.length() == 0) {
            ErrorLog.logError(ETill.RB_ID, "0111", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 119);
        } else if (number.length() != 3) {
                ErrorLog.logError(ETill.RB_ID, "0112", null, number, Integer.toString(3));
                if (number.length() > 3)
                       throw new ETillAbortOperation((short) 5, (short) 119);
                else
                       throw new ETillAbortOperation((short) 4, (short) 119);
        }
         try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0113", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 119);
        }
        if (numToCheck<=0) {
                Vector v = new Vector();
                v.addElement(number);
                v.addElement((String) parameters.get(COMMAND));
                ErrorLog.log(ETill.RB_ID, "0113", v);
                throw new ETillAbortOperation ((short) 7, (short) 119);
        }
    }

    /**
     * Check the amount parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkAmount(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        String commandStr = (String) parameters.get(COMMAND);
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0114", null, commandStr);
            throw new ETillAbortOperation((short) 3, (short) 117);
        }
        if (number.length() == 0) {
            Vector v = new Vector();
            v.addElement("(blank)");
            v.addElement(commandStr);
            ErrorLog.log(ETill.RB_ID, "0115", v);
            // logged as "blank"
            throw new ETillAbortOperation((short) 4, (short) 117);
        } else if (number.length() > MAX_AMOUNT_LENGTH) {
            PlatformCode.getMyPlatform().myLogError(ETill.RB_ID, "0162", null, number, commandStr);
             // handled as a generic blank error
            throw new ETillAbortOperation((short) 4, (short) 117);
        }
        // lack of parsing error then test for valid range (non-negative integer)
        long numToCheckL = 0;

        try {
            // The amount is parsed as a long first, so values beyond int range are reported as out
            // of range (7) rather than badly formed (6). For example, "2147483648" parses as a
            // long and then fails the Integer.MAX_VALUE test.
            numToCheckL = Long.parseLong(number);
        } catch (NumberFormatException e) {
            ErrorLog.logError(ETill.RB_ID, "0115", null, number, commandStr);
            throw new ETillAbortOperation((short) 6, (short) 117);

        }

        // if value is greater than an integer then abort
        if ((numToCheckL > Integer.MAX_VALUE) || (numToCheckL < 0)) {
            PlatformCode.getMyPlatform().myLogError(ETill.RB_ID, "0162", null, number, commandStr);
            throw new ETillAbortOperation((short) 7, (short) 117);
        }

        try {
            // This parse cannot fail after the long range test above. It only converts the value
            // to int.
            numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            ErrorLog.logError(ETill.RB_ID, "0115", null, number, commandStr);
            throw new ETillAbortOperation((short) 6, (short) 117);
        }

        if (numToCheck < 0) {
            ErrorLog.logError(ETill.RB_ID, "0126", null, number, commandStr);
            throw new ETillAbortOperation((short) 7, (short) 117);
        }

        // a zero amount is only allowed for reversals
        if ((numToCheck == 0) &&
            (!commandStr.equals("APPROVEREVERSAL")) &&
            (!commandStr.equals("DEPOSITREVERSAL")) &&
            (!commandStr.equals("REFUNDREVERSAL "))) {
            ErrorLog.logError(ETill.RB_ID, "0126", null, number, commandStr);
            throw new ETillAbortOperation((short) 7, (short) 117);
        }

    }

    /**
     * Check the amount exponent parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkAmountExponent(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0116", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 118);
        }
        if (number.length() == 0) {
            Vector v = new Vector();
            v.addElement("(blank)");
            v.addElement((String) parameters.get(COMMAND));
            ErrorLog.log(ETill.RB_ID, "0117", v);
            // logged as a "blank"
            throw new ETillAbortOperation((short) 4, (short) 118);
        }
        // The exponent only needs to parse as an int. Negative values and zero are accepted here,
        // and consistency with the order is checked later by verifyCurrency.
        try {
            numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            ErrorLog.logError(ETill.RB_ID, "0117", null, number, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation ((short) 6, (short) 118);
        }
    }

    /**
     * Check the order description parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkOrderDescription(byte[] number)
    throws ETillAbortOperation {
        int primaryRC = 0;
        int secondaryRC = 0;
        if (number == null) {
            primaryRC = 3;
            secondaryRC = (int) 120;
            ErrorLog.logError(ETill.RB_ID, "0118", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
        // The order description must be between 1 and 16000 bytes. It is checked on bytes, not
        // characters.
        if (number.length == 0) {
            primaryRC = 4;
            secondaryRC = 120;
            ErrorLog.logError(ETill.RB_ID, "0118", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        } else if (number.length > 16000) {
            primaryRC = 5;
            secondaryRC = (int) 120;
            ErrorLog.logError(ETill.RB_ID, "0119", null, new String(number), Integer.toString(16000));
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
    }

    /**
     * Check the charSet parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkContentTypeCharSet(String number)
    throws ETillAbortOperation {
        int primaryRC = 0;
        int secondaryRC = 0;
        String contentType=null;
        String charSet=null;
        // CHARSET is optional. When present it must read as major/minor, optionally followed by
        // ";" and parameters, for example "text/plain;charset=ISO-8859-1".
        if (number == null)
            return;
        StringTokenizer st = new StringTokenizer(number, ";");
        if (st.hasMoreTokens())
            contentType = st.nextToken();
         else {
            contentType = number;
            charSet=null;
        }
        // Only the token after the first ";" is kept, and it is not validated.
        if (st.hasMoreTokens())
            charSet = st.nextToken();

        // content type must be of the form major/minor
        if (contentType.indexOf("/") == -1) {
            primaryRC = 7;
            secondaryRC = (int) 121;
            ErrorLog.logError(ETill.RB_ID, "0127", null, number);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
        String type = contentType.substring(contentType.indexOf("/") + 1);
        String major = contentType.substring(0, contentType.indexOf("/"));
        // The major type must be one of the seven listed top-level media types, compared without
        // regard to case.
        if ((!major.equalsIgnoreCase("text")) &&
            (!major.equalsIgnoreCase("multipart")) &&
            (!major.equalsIgnoreCase("message")) &&
            (!major.equalsIgnoreCase("application")) &&
            (!major.equalsIgnoreCase("image")) &&
            (!major.equalsIgnoreCase("audio")) &&
            (!major.equalsIgnoreCase("video")))
        {
            primaryRC = 7;
            secondaryRC = (int) 121;
            ErrorLog.logError(ETill.RB_ID, "0127", null, number);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
        // A value such as "text/" has a valid major type but no subtype, and is rejected.
        if(type.equals("")) {
            primaryRC = 7;
            secondaryRC = (int) 121;
            ErrorLog.logError(ETill.RB_ID, "0127", null, number);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }

     }

    /**
     * Check the validity of a URL page.
     * <BR>
     */
    private boolean checkURLPage(String url) {
        // every URL is accepted
        return true;
    }

    /**
     * Check the success, failure, cancel and service URL parameters.
     * <BR>
     * Aborts the transaction.
     */
    private void checkURLPages(String succ, String fail, String cancel, String srv)
    throws ETillAbortOperation {
        int primaryRC=0;
        int secondaryRC=0;
        // Each URL must be between 1 and 254 characters. They are checked in the order success,
        // failure, cancel, service, and the first failure decides the secondary code.
        if (succ == null) {
            primaryRC = 3;
            secondaryRC = (int) 122;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
        if (succ.length() == 0) {
            primaryRC = 4;
            secondaryRC = 122;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        } else if (succ.length() > 254) {
            primaryRC = 5;
            secondaryRC = (int) 122;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation((short) primaryRC, (short) secondaryRC);
        }
        if (fail == null) {
            primaryRC = 3;
            secondaryRC = (int) 123;
            ErrorLog.logError(ETill.RB_ID, "0121", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        }
        if (fail.length() == 0) {
            primaryRC = 4;
            secondaryRC = (int) 123;
            ErrorLog.logError(ETill.RB_ID, "0121", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        } else if (fail.length() > 254) {
             primaryRC = 5;
            secondaryRC = (int) 123;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        }
        if (cancel == null) {
            primaryRC = 3;
            secondaryRC = (int) 124;
            ErrorLog.logError(ETill.RB_ID, "0122", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        }
        if (cancel.length() == 0) {
            primaryRC = 4;
            secondaryRC = (int) 124;
            ErrorLog.logError(ETill.RB_ID, "0122", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        } else if (cancel.length() > 254) {
            primaryRC = 5;
            secondaryRC = (int) 124;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        }
        if (srv == null) {
            primaryRC = 3;
            secondaryRC = (int) 131;
            ErrorLog.logError(ETill.RB_ID, "0149", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        }
        if (srv.length() == 0) {

            primaryRC = 4;
            secondaryRC = (int) 131;
            ErrorLog.logError(ETill.RB_ID, "0149", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
        } else if (srv.length() > 254) {
            primaryRC = 5;
            secondaryRC = (int) 131;
            ErrorLog.logError(ETill.RB_ID, "0120", null);
            throw new ETillAbortOperation(
            (short) primaryRC,
            (short) secondaryRC);
         }
    }



    /**
     * perform the Payment when the API is Batch command.
     * <BR>
     * Sign fields are not applicable.  Input reject and output error
     * responses.
     * <BR>
     * Get a batch and perform the cassette service, and
     * return the output parameters to the merchant server.
     * @param command       The numeric identification of the API command.
     * @param     ds                The Framework Data stream.
     * @param protocolData  Protocol data parsed out from the parameters.
     * @exception ETillAbortOperation    A return code structure to the API caller.
     */
    private void performBATCHCommand(int command, FrameworkDataStream ds, Hashtable protocolData) throws IOException, ETillAbortOperation, ETillRuntimeException {
        // Create a Service request/response pair to perform this operation
        BatchRequest request = null;
        APIResponse response= new APIResponse(ds);
        Batch batch = null;

        String batchID = null;
        String merchantNumber = null;
        String accountNumber = null;
        String paymentSystemId = null;

        // The plain "COMMAND" literal matches the COMMAND field, which has no padding, unlike the
        // other keys.
        String commandName = (String)parameters.get("COMMAND");

        // perform the sysplex check here.  Check if this api is allowed.
        if (PlatformCode.getMyPlatform().myIsSysplex() && !PlatformCode.getMyPlatform().myCheckAPICommand()) {
           throw new ETillAbortOperation((short) 24, (short) 0);
        }

        try {
            // The input fields
            byte[] b = null;

            b = ((byte[]) parameters.get(BATCHID));
            if (b != null)
                batchID= new String(b, "8859_1");
            b = ((byte[]) parameters.get(ACCOUNTNUMBER));
            if (b != null)
                accountNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(MERCHANTNUMBER));
            if (b != null)
                merchantNumber= new String(b, "8859_1");
            b = ((byte[]) parameters.get(PAYMENTTYPE));
            if (b != null)
                paymentSystemId = new String(b, "8859_1");

            if (Trace.tracing()) Trace.trace("BATCH API is "+commandName+" "+batchID+" "+accountNumber+" "+merchantNumber+" "+paymentSystemId);

            // check the merchant number
            checkMerchantNumber(merchantNumber);

            // check the batch ID
            checkBatchID(batchID, true);

            // check the account number
            checkAccountNumber(accountNumber);

            // Only BATCHOPEN names a payment system. BATCHCLOSE finds the cassette through the
            // existing batch.
            if (commandName.equals("BATCHOPEN      ")) {
                // check the payment system ID
                checkPaymentType(paymentSystemId);

                isMerchantAndPaymentSystemDefined(merchantNumber, paymentSystemId);
            }


            if (Trace.tracing())
                Trace.trace(myName+" PaymentAPI Batch "+commandName+" parms are valid");

            int batchIDValue = -1;
            if (batchID != null)
                batchIDValue = Integer.parseInt(batchID);

            // determine type of request
            if (command == 1207) {
                request = new BatchOpenRequest(ds);

                // Opening creates a batch and closing retrieves one. Both may yield null, which is
                // reported as batch not found with 2/207.
                batch = Supervisor.createBatch(merchantNumber, accountNumber, batchIDValue, paymentSystemId);
            }
            else if (command == 1208) {
                request = new BatchCloseRequest(ds);
                batch = Supervisor.retrieveBatch(merchantNumber, accountNumber, batchIDValue);

                if (batch != null) {
                    PlatformCode.getMyPlatform().mySetActiveThread (batch.cassette().getPaymentSystemName());
                    PlatformCode.getMyPlatform().myIsPaymentSystemActive (batch.cassette().getPaymentSystemName());

               }
            }

            // return an error when batch not found
            if (batch == null) {
                Vector v = new Vector();
                v.addElement(String.valueOf(batchIDValue));
                v.addElement(merchantNumber);
                v.addElement(accountNumber);
                ErrorLog.log(ETill.RB_ID, "0153", v);

                if (Trace.tracing()) Trace.trace("batch not found:  merchantnumber "+merchantNumber+", accountnumber "+accountNumber+", batchID "+batchIDValue);

                throw new ETillAbortOperation((short) 2, (short)207);
            }

            Cassette cassette = batch.cassette();

            // The account must exist in the batch's cassette. It also serves as the lock below.
            Account account = cassette.retrieveAccount(merchantNumber, accountNumber);

            // return an error when account not found
            if (account == null) {
                Vector v = new Vector();
                v.addElement(accountNumber);
                v.addElement(merchantNumber);
                ErrorLog.log(ETill.RB_ID, "0154", v);

                if (Trace.tracing()) Trace.trace("account not found:  merchantnumber "+merchantNumber+", accountnumber "+accountNumber);

                throw new ETillAbortOperation((short) 2, (short)203);
            }

            request.setBatch(batch);
            request.setBatchID(batchIDValue);
            request.setAccountNumber(accountNumber);
            request.setProtocolData(protocolData);

            // failing assymetry in order, must synchronize on the account, in case only single phase command to the cassette
            synchronized (account) {
                Integer commandInt = new Integer(command);
                String commandInput = null;

                cassette.service(request, response);

                ReturnCodeStructure rcs = response.getReturnCodeStructure();
                if (rcs == null) {
                    Vector v = new Vector();
                    v.addElement(commandName);
                    ErrorLog.log(ETill.RB_ID, "0358", v);
                    throw new ETillAbortOperation();
                } else {
                    if (Trace.tracing())
                        Trace.trace(myName + ": Command " + commandName + " on cassette " + cassette.getPaymentSystemName() + " returned ("
                                + rcs.getPrimaryRC().getReturnCode() + "," + rcs.getSecondaryRC().getReturnCode() + ")");

                    try {
                        ds.write(rcs);
                    }
                    catch (IOException e) { // Typically merchant failure
                        if (Trace.tracing())
                            Trace.trace("Could not write return code structure"
                                    + " to merchant server socket: " + ds.getSocket().toString() + ".  Normal failure likely."
                                    + "  IOException follows: " + e.toString());
                    } // end RC write block
                }

            } // end use of synchronized(account) capture
        } catch (ETillAbortOperation eao) {
            // Only a batch created by BATCHOPEN is released on abort. A batch retrieved for
            // BATCHCLOSE is left as is.
            if (command == 1207 && batch != null)
                Supervisor.releaseBatch(batch);
            throw eao;
        } catch (Exception e) {
            ErrorLog.printStackTrace(e);
            if (e instanceof ETillRuntimeException)
                throw (ETillRuntimeException) e;
            else
                throw new ETillRuntimeException();
        }
    } // end void performBATCHCommand


    /**
     * perform the cassette control command.
     * <BR>
     * Sign fields are not applicable.  Input reject and output error
     * responses.
     * <BR>
     * Get a payment system name from the parameters and send
     * the cassette command to that cassette.
     * <BR>
     * Data for the cassette comes from the Supervisor Object.
     * @param     ds                The Framework Data stream.
     * @param protocolData  Protocol data parsed out from the parameters.
     * @exception ETillAbortOperation    A return code structure to the API caller.
     */
    private void performControlFunction(FrameworkDataStream ds, Hashtable protocolData)
    throws IOException, ETillAbortOperation, ETillRuntimeException {
        String paymentSystemName = null;

        if (Trace.tracing()) Trace.trace("Executing API command CASSETTECONTROL");

        byte[] b = null;

        b = ((byte[]) parameters.get(PAYMENTTYPE));
        if (b != null)
            paymentSystemName = new String(b, "8859_1");

        // Unlike the other commands, errors here are written directly as return codes instead of
        // being thrown. Each branch must therefore write exactly one reply.
        if (paymentSystemName == null) {
            // This is a field found missing exception:
            // 0003
            if (Trace.tracing()) Trace.trace("Parameter \'PAYMENTTYPE     \', is missing");
            ds.write(new ReturnCodeStructure((short) 3, (short) 116));
         } else if (!paymentSystemName.equals("SET")) {
            // This is only SET function!
            // 0007
             if (Trace.tracing()) Trace.trace("PaymentType: " + paymentSystemName + " is not supported");
             ds.write(new ReturnCodeStructure((short) 7, (short) 116));
         } else {
            Cassette cassette = Supervisor.cassette(paymentSystemName);
            if (cassette == null) {
                if (Trace.tracing()) Trace.trace("PaymentType: " + paymentSystemName + " not found");
                ds.write(new ReturnCodeStructure((short) 2, (short) 116));
            }
            else {
                APIRequest request = null;

                String cassetteCommand = null;

                b = ((byte[]) parameters.get("CASSETTECOMMAND "));
                if (b != null)
                    cassetteCommand = new String(b, "8859_1");

                if (cassetteCommand == null) {
                    // field missing exception:
                    // 0003:0132
                    if (Trace.tracing()) Trace.trace("Parameter \'CASSETTECOMMAND \', is missing");
                    ds.write(new ReturnCodeStructure((short) 3, (short) 132));
                } else {

                    // determine type of request
                    if (cassetteCommand.equals("FLUSHCERTCACHE")) {
                        request = new APIRequest(1251, ds);
                    } else if (cassetteCommand.equals("ISSUECERT")) {
                        request = new APIRequest(1252, ds);
                    } else {
                        if (Trace.tracing()) Trace.trace("The command: " + cassetteCommand + " is not a valid command.");
                        ds.write(new ReturnCodeStructure((short) 7, (short) 132));
                        return;
                    }
                    request.setProtocolData(protocolData);

                    APIResponse response = new APIResponse(ds);
                    cassette.service(request, response);

                    // The cassette's return code is written as received.
                    ds.write(response.getReturnCodeStructure());
                }
            }
        }
    } // end void performControlFunction

    /**
     * Check the batch ID parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkBatchID(String number, boolean reqd)
    throws ETillAbortOperation {
        int numToCheck =0;
        // When the batch ID is optional, an absent or empty value is accepted silently. When it is
        // required, the same inputs give 3/114 or 4/114.
        if (number == null) {
            if (reqd) {
                ErrorLog.logError(ETill.RB_ID, "0139", null, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation((short) 3, (short) 114);
            }
            else return;
        }
        if (number.length()==0) {
            if (reqd) {
                ErrorLog.logError(ETill.RB_ID, "0139", null, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation((short) 4, (short) 114);
            } else return;
        }
        try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0136", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 114);
        }

        // Zero is a valid batch ID, unlike the other identifiers. Only negative values are out of
        // range.
        if (numToCheck<=-1) {
                ErrorLog.logError(ETill.RB_ID, "0148", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 114);
        }
        // A single "0" is allowed, but a leading zero on longer values, such as "01", is rejected
        // with 6/114.
        if (number.startsWith("0")) {
            if (number.length()>1) {
                ErrorLog.logError(ETill.RB_ID, "0160", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 114);
            }
        }
    }

    /**
     * Check the Account Number parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkAccountNumber(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
         if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0134", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 115);
        }
        if (number.length() == 0) {
            ErrorLog.logError(ETill.RB_ID, "0134", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 115);
        } else if (number.length() > 9) {
            ErrorLog.logError(ETill.RB_ID, "0141", null, number, (String) parameters.get(COMMAND), Integer.toString(9));
            throw new ETillAbortOperation((short) 5, (short) 115);
        }
         try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0135", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 115);
        }
        if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0147", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 115);
        }
        if (number.startsWith("0")) {
                ErrorLog.logError(ETill.RB_ID, "0159", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 115);
        }
    }

    /**
     * Check the payment number parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkPaymentNumber(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
        if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0128", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 112);
        }
        if (number.length() == 0) {
            ErrorLog.logError(ETill.RB_ID, "0128", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 112);
        } else if (number.length() > 9) {
            ErrorLog.logError(ETill.RB_ID, "0140", null, number, (String) parameters.get(COMMAND), Integer.toString(9));
            throw new ETillAbortOperation((short) 5, (short) 112);
        }
         try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0129", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 112);
        }
        if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0145", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 112);
        }
        if (number.startsWith("0")) {
                ErrorLog.logError(ETill.RB_ID, "0157", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 112);
        }
    }

    /**
     * Check the payment amount parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkPaymentAmount(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
         if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0130", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 126);
        }
        // The payment amount has no length limit of its own. Values longer than an int can hold
        // fail the parse and are reported as badly formed (6).
        if (number.length() == 0) {
            ErrorLog.logError(ETill.RB_ID, "0130", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 126);
            }
        try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0131", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 126);
        }
        if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0126", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 126);
        }
    }

    /**
     * Check the credit number parameter.
     * <BR>
     * Aborts the transaction.
     */
    private void checkCreditNumber(String number)
    throws ETillAbortOperation {
        int numToCheck =0;
         if (number == null) {
            ErrorLog.logError(ETill.RB_ID, "0132", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 3, (short) 113);
        }
        if (number.length() == 0) {
            ErrorLog.logError(ETill.RB_ID, "0132", null, (String) parameters.get(COMMAND));
            throw new ETillAbortOperation((short) 4, (short) 113);
        } else if (number.length() > 9) {
            ErrorLog.logError(ETill.RB_ID, "0142", null, number, (String) parameters.get(COMMAND), Integer.toString(9));
            throw new ETillAbortOperation((short) 5, (short) 113);
        }
         try {
                numToCheck = Integer.parseInt(number);
        } catch (NumberFormatException e) {
                ErrorLog.logError(ETill.RB_ID, "0133", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 113);
        }
        if (numToCheck <=0) {
                ErrorLog.logError(ETill.RB_ID, "0146", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 7, (short) 113);
        }
        if (number.startsWith("0")) {
                ErrorLog.logError(ETill.RB_ID, "0158", null, number, (String) parameters.get(COMMAND));
                throw new ETillAbortOperation ((short) 6, (short) 113);
        }
    }


    /**
     * Infer the deposit flag behavior. <BR>
     *
     * @param flag checked value. <BR>
     */
    private boolean identifyPaymentFlag(short flag) {
        // Only the code 1 means deposit. 0, the missing marker -1 and any other value all mean no
        // deposit.
        if (flag!=1) // only want 1
            return false;
        else return true;
    } // end boolean identifyPaymentFlag

    /**
     * Infer the splits allowed flag behavior. <BR>
     *
     * @param flag checked value. <BR>
     */
    private boolean identifySplitsAllowed(short flag) {
        // Only codes 0 and 1 are meaningful. Callers reject missing and invalid flags first, so
        // any other value reaching here is a framework error.
        switch (flag) {
                    case 0: return false;
                    case 1: return true;
                } // end switch
        throw new ETillFrameworkException();
    } // end boolean identifySplitsAllowed

    /**
     * Move the protocol data parameters (keys starting with "$")
     * out of the parameters into a separate table.
     * <BR>
     */
    public static Hashtable parseProtocolData(Hashtable parameters) throws IOException {

        // The table is new and empty, so the clear() call has no effect.
        Hashtable protocolData = new Hashtable(50);
        String firstByte = "$";

        Enumeration keys = parameters.keys();
        protocolData.clear();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Keys starting with "$" are protocol data for the cassette. They are moved out of the
            // parameters so that tracing and field checks see only API fields. An empty key makes
            // substring throw IndexOutOfBoundsException.
            if (firstByte.equals(key.substring(0,1))) {
                protocolData.put(key, parameters.get(key));
                parameters.remove(key);
            }
        }
        return protocolData;
    }
} // end class PaymentAPI
