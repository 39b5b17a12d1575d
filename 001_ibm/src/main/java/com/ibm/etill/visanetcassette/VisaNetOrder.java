/*
 * Validates the card, address and merchant data an application supplies for a new VisaNet order,
 * keeps that data on the order, saves it as one row of a VisaNetOrder table and reloads it from
 * there, and passes each payment or credit operation on to the VisaNetPayment or VisaNetCredit
 * behind the framework transaction. An order is built in one of two ways: from protocol data, with
 * every check applied, or from its stored row through resurrectOrder, with no checks.
 * createRecord, updateRecord, deleteRecord and DeleteCvv2 write through a connection the caller
 * supplies. Before storage, PAN, expiry and CVV2 are encrypted with the first key of the "3DES"
 * crypto key, and on reload they are decrypted with its second key. Every operation method first
 * reads the framework order's current state number and throws an abort with 11/204 if that state
 * is not allowed.
 */
package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.PurchaseCardData;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the framework's CassetteOrder for this cassette. Most fields match a column of the
 * VisaNetOrder table, so createRecord, updateRecord and resurrectOrder must all bind or read them
 * in the same column order. The order-level state transitions live here: 0 to 2 on accept, 1 to 2
 * on the first closed payment, 6 on close and 5 on cancel. The work on each payment or credit is
 * handed to the cassette transaction object.
 */
public final class VisaNetOrder implements CassetteOrder, VisaNetConstants, VisaNetReturnCodes {

    private static String Copyright() {
        return " Licensed Materials - Property of Acme Vendor (c) Copyright Acme Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";
    }

    // Values an application can supply in the TRANSACTIONTYPE protocol data.
    public static final int RECURRING_TRANSACTION   = 2;

    public static final int INSTALLMENT_PAYMENT     = 3;

    /**
     * The constructor requires CAVV and XID only when TRANSACTIONTYPE is the string "5", which
     * matches this value. The string "6" carries no extra requirement.
     */
    public static final int CAVV_PRESENT_PAYMENT    = 5;

    public static final int CAVV_NOT_PRESENT_PAYMENT    = 6;

    public static final int CHANNEL_ENCRYPTED    = 7;

    public static final int NON_SECURE_TRANSACTION    = 8;

    /**
     * The owning cassette, handed back by cassette(); neither constructor checks it for null.
     */
    private VisaNetCassette cassette               = null;
    /**
     * The framework order supplies the merchant name and order number used as the row key in every
     * SQL statement, plus the amount, the currency and the state number that each operation checks
     * and sometimes changes.
     */
    private Order        frameworkOrder         = null;

    /**
     * Comes from VisaNetAccount.retrieveAccount using the merchant name and account number. The
     * protocol-data constructor aborts with 2/604 if the lookup returns null; setAccount stores
     * whatever the lookup returns.
     */
    private VisaNetAccount account                 = null;
    /**
     * Nullable. getTotalAuthAmount reports null as 0, and the database writes bind the Integer as
     * it is.
     */
    private Integer      totalAuthAmount        = null;
    /**
     * Held as plain text in memory and encrypted only while a statement is being bound. toString
     * masks it with obscureData.
     */
    private String       PAN                    = null;
    /**
     * Expected in CCYYMM form: validateExpiry reads characters 4 to 5 as the month, and
     * getVisaNetExpiry rearranges the same characters.
     */
    private String       expiry                 = null;
    private String       accountNumber          = null;
    private String       AVSStreet              = null;
    private String       AVSPostalCode          = null;
    private String       CVV2                   = null;
    private String       purchOrderNum          = null;
    /**
     * When protocol data is the source, the default passed to get is 1. On reload it comes from
     * the NumPayments column.
     */
    private Integer      numPayments            = null;
    /**
     * Starts as false so getTransactionIndicator has a value even before protocol data or a stored
     * row has set it.
     */
    private Boolean      secureConnection       = new Boolean(false);
    /**
     * Set only when the protocol data contains purchase card items, or on reload when a PCDataKey
     * is stored. Otherwise it stays null.
     */
    private PurchaseCardData pcData             = null;
    /**
     * Key of the separate binary field that holds the serialized pcData. createRecord assigns a
     * new key, resurrectOrder reads it back, and updateRecord and deleteRecord reuse it.
     */
    private String       pcDataKey              = null;
    private String       CAVV                   = null;
    /**
     * Kept as a string. The constructor accepts only " " and "1" through "8".
     */
    private String       TRANSACTIONTYPE        = null ;
    private String       XID                    = null;
    private String       UCAF                   = null;

    /**
     * Creates the VisaNetOrder -- typically when a ProcessOrder is invoked
     * by an application.
     */
    public VisaNetOrder(VisaNetCassette visanetCassette,
                        Order frameworkOrder,
                        ParameterTable protocolData) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet","VisaNetOrder.VisaNetOrder()");
        }

        // Both references are assigned before any check, so the later checks can read the currency
        // and merchant name from frameworkOrder.
        this.cassette       = visanetCassette;
        this.frameworkOrder = frameworkOrder;


        // A null table aborts with 3/1015, the same codes as a missing $PAN, so a caller cannot
        // tell the two cases apart by return code.
        if (protocolData == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData was not provided.\n" +
                        "\tPRC = 3\n" +
                        "\tSRC = 1015");
            throw new ETillAbortOperation((short) 3,
                                          (short) 1015);
        }

        //
        // Create the order. Load the protocol data.
        //

        // Required User Entered
        setPAN((String)protocolData.get("$PAN", null));
        // Each get passes null as its default, so a missing key leaves the field null; the null
        // checks below catch the required ones.
        setExpiry((String)protocolData.get("$EXPIRY", null));
        setAccountNumber((String)protocolData.get("$ACCOUNTNUMBER", null));
        setAVSStreet((String)protocolData.get("$AVS.STREETADDRESS", null));
        setAVSPostalCode((String)protocolData.get("$AVS.POSTALCODE", null));

        // Optional User Entered
        setCVV2((String)protocolData.get("$CARDVERIFYCODE", null));               // optional - authentication
        setPurchOrderNum((String)protocolData.get("$PURCHASEORDERNUMBER", null));
        // Unlike the other items, number of payments and secure connection get non-null defaults
        // of 1 and false.
        setNumPayments((Integer)protocolData.get("$NUMBEROFPAYMENTS", new Integer(1)));
        setSecureConnection((Boolean)protocolData.get("$SECURECONNECTION", new Boolean(false)));
        // The purchase card object is built only when the table holds purchase card items, so
        // pcData != null below means the caller sent at least one of them.
        if (PurchaseCardData.containsPurchaseCardData(protocolData))
            pcData = new PurchaseCardData(protocolData);

        // -----------------------------------------------
        // Validate the request
        // -----------------------------------------------
        //

        if (getPAN() == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData $PAN was not provided.\n" +
                        "\tPRC = 3\n" +
                        "\tSRC = 1015");
            // Abort with 3/1015. Field checks run in a fixed order (PAN, expiry, expiry month,
            // account number, street, postal code), so the first missing item decides the return
            // code.
            throw new ETillAbortOperation((short) 3,
                                          (short) 1015);
        }

        // A missing expiry aborts with 3/1016. A present expiry with a bad month aborts with
        // 7/1016: the secondary code is the same but the primary code differs.
        if (getExpiry() == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData $EXPIRY was not provided.\n" +
                        "\tPRC = 3\n" +
                        "\tSRC = 1016");
            throw new ETillAbortOperation((short) 3,
                                          (short) 1016);
        }

        // Example: "200512" gives month "12", which passes; "200513" gives 13 and aborts with
        // 7/1016. Only the month is checked, not the year.
        validateExpiry(getExpiry());

        // The account number is required here because the merchant account lookup further down
        // needs it.
        if (getAccountNumber() == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData $ACCOUNTNUMBER was not provided.\n" +
                        "\tPRC = 3\n" +
                        "\tSRC = 10022");
            // Return code 3/10022 means a missing account number, which is checked before the AVS
            // fields.
            throw new ETillAbortOperation((short) 3,
                                          (short) 10022);
        }

        // A missing street aborts with 3/1053 and a missing postal code aborts with 3/1056. An
        // empty string is not null, so it passes both checks.
        if (getAVSStreet() == null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData $AVS.STREETADDRESS was not provided.\n" +
                        "\tPRC = 3\n" +
                      "\tSRC = 1053");
            throw new ETillAbortOperation((short) 3,
                                          (short) 1053);
        }

        if (getAVSPostalCode() == null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ProtocolData $AVS.POSTALCODE was not provided.\n" +
                        "\tPRC = 3\n" +
                        "\tSRC = 1056");
            throw new ETillAbortOperation((short) 3,
                                          (short) 1056);
        }

        // Only US currency (840) is allowed.

        String currencyCode = frameworkOrder.getAmount().getCurrencyAsString();

        // The currency string must equal "840" exactly; "978", for example, aborts with 7/119.
        // This runs before any purchase card check and before the account lookup.
        if (!currencyCode.equals("840")) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: CurrencyCode not valid...must be 840.\n" +
                        "\tPRC = 7\n" +
                        "\tSRC = 119");
            throw new ETillAbortOperation((short) 7, (short) 119);
        }

        //
        // Purchase card validation...
        //      All or some of the purchase card protocol data items can be
        //      supplied. Some of the items are dependent upon others.
        //      Validate this now.
        // NOTE:
        //      The tax indicator is required whenever a tax amount is specified.
        if (pcData != null) {
            // If purchase card data was specified...num payments MUST be 1
            if (getNumPayments().intValue() > 1) {
                // Purchase card data allows only a single payment. Example: $NUMBEROFPAYMENTS of 2
                // with any purchase card item aborts with 7/10002. A value of 1, the default,
                // passes.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: Purchase card protocol data was specified but " +
                                                        "$NUMBEROFPAYMENTS was greater than 1.\n" +
                                               "\tPRC = 7\n" +
                                               "\tSRC = 10002");
                throw new ETillAbortOperation((short) 7, (short) 10002);
            }

            // Check for tax tags
            Object taxIndicator =     pcData.getValue("$PCARD.TAXEXEMPTINDICATOR");
            // getValue returns null for an item that was not supplied, and the two checks below
            // rely on that.
            Object localTaxAmount =   pcData.getValue("$PCARD.LOCALTAXAMOUNT");
            Object nationalTaxAmount= pcData.getValue("$PCARD.NATIONALTAXAMOUNT");

            // if the user specified a tax amount, then they MUST specify the tax indicator
            if (taxIndicator == null && (localTaxAmount != null || nationalTaxAmount != null)) {
                // A tax amount without a tax exempt indicator aborts with 31/910. This check comes
                // first, so supplying both tax amounts with no indicator also gives 31/910, not
                // 23007.
                pcData = null;
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet",
                            "VisaNetOrder: The tax exempt indicator is required when a tax amount is specified.\n" +
                                                   "\tPRC = 31\n" +
                                                   "\tSRC = 910");
                throw new ETillAbortOperation((short) 31,
                               (short) 910);
            }

            // the user can specify only the national tax amount or the local tax amount
            if ((localTaxAmount != null) && (nationalTaxAmount != null)) {
                // With the indicator present, supplying both the local and the national tax amount
                // aborts with 7/23007. Supplying one, or neither, passes.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet",
                              "VisaNetOrder: Only one purchase card tax can be specified:  PD_PCARD_NATIONALTAXAMOUNT or PD_PCARD_LOCALTAXAMOUNT.\n" +
                              "\tPRC = 7\n" +
                              "\tSRC = 23007");
                throw new ETillAbortOperation((short) 7,
                              (short) 23007);
            }
        }



        //
        // Look up the merchant's account
        //

        account = VisaNetAccount.retrieveAccount(frameworkOrder.getMerchantName(),
                                               accountNumber);

        // Runs only after every field check has passed. A missing account aborts with 2/604, and
        // the trace shows the merchant and account number.
        if (account == null) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: No account could be found for merchant " +
                                       frameworkOrder.getMerchantName() + " , accountNumber " +
                                       accountNumber + "\n" +
                                       "\tPRC = " + 2 + "\n" +
                                       "\tSRC = " + 604);
            throw new ETillAbortOperation((short) 2, (short) 604);
        }



        // Fetch CAVV, XID,UCAF, TRANSACTIONTYPE from the protocol buffer
        setCAVV((String)protocolData.get("$VISA_CAVV",null));
        // These four items are read only after the account lookup succeeds, so an unknown account
        // aborts before TRANSACTIONTYPE is checked.
        setXID((String)protocolData.get("$VISA_XID",null));
        setUCAF((String)protocolData.get("$MC_UCAF",null));
        setTRANSACTIONTYPE((String)protocolData.get("$TRANSACTIONTYPE",null));

        // Validate the TRANSACTIONTYPE, CAVV and XID values
        if ( TRANSACTIONTYPE != null ) {
            // A null TRANSACTIONTYPE skips every check. Otherwise the value must be a single space
            // or one of "1" to "8"; for example "", "0" or "9" abort with 7/10041, and nothing is
            // traced for that case.
            if ( !TRANSACTIONTYPE.equals(" ") && !TRANSACTIONTYPE.equals("1") && !TRANSACTIONTYPE.equals("2")
                    && !TRANSACTIONTYPE.equals("3") && !TRANSACTIONTYPE.equals("4") && !TRANSACTIONTYPE.equals("5") && !TRANSACTIONTYPE.equals("6")
                    && !TRANSACTIONTYPE.equals("7") && !TRANSACTIONTYPE.equals("8") )
                throw new ETillAbortOperation((short) 7,
                                              (short) 10041);

            // Only type "5" needs extra data. CAVV is checked before XID, so if both are missing
            // the abort is 7/10038; if only XID is missing it is 7/10039.
            if ( TRANSACTIONTYPE.equals("5") ){
                if ( CAVV == null )
                    throw new ETillAbortOperation((short) 7,
                                              (short) 10038);
                if (XID == null )
                    throw new ETillAbortOperation((short) 7,
                                              (short) 10039);

            }
        }


        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet","VisaNetOrder.VisaNetOrder()");
        }
    }

    /**
     * Invoked to create a VisaNetOrder object by resurrecting the order
     * from the persistent store.
     */
    public VisaNetOrder(VisaNetCassette visanetCassette,
                        Order frameworkOrder) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet","VisaNetOrder.VisaNetOrder()");
        }

        // Only the two references are set here. Every other field, including account, comes from
        // the stored row, and no protocol-data checks run on this path.
        this.cassette       = visanetCassette;
        this.frameworkOrder = frameworkOrder;

        // Throws an abort with 14/23000 if no row matches this merchant and order number, so a
        // successfully built object always reflects a stored row.
        resurrectOrder();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet","VisaNetOrder.VisaNetOrder()");
        }
    }

    /**
     * Return the cassette that owns this order object.
     *
     * @return the cassette that owns this order object.
     */

    public Cassette cassette()
    {
        // Returns the cassette passed to whichever constructor built this object.
        return cassette;
    }

    /**
     * Returning 0 tells the framework that this cassette does not want credits and debits batched.
     */
    public short batchRequired() {
        // The VisaNet cassette does not require credit and debits to be batched
        // therefore tell the framework to not ask us to batch credits and
        // debits.
        return 0;
    }

    /**
     * Resurrect the VisaNetOrder object from the persistent store.
     *
     * @exception ETillAbortOperation
     */

    private void resurrectOrder() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.resurrectOrder()");
        }


        // Selects every column of the single row keyed by the framework order's merchant name and
        // order number. Columns are then read by name, so their order in the table does not matter
        // here.
        String sqlSelect = " SELECT * FROM "
                         + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrder"
                         + " WHERE "
                         + "MerchantNumber" + " = ?"
                         + " AND "
                         + "OrderNumber" + " = ?";

        // Opens its own transaction rather than using one from the caller; the finally block
        // commits and closes it.
        ETillArchive database = new ETillArchive();
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseRead("VisaNet", "\n" + sqlSelect + "\n" +
                                       "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                                       "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            connection = database.beginTransaction();
            pstmt = connection.prepareStatement(sqlSelect);
            pstmt.clearParameters();

            // Parameter 1 is the merchant name and parameter 2 the order number, matching the two
            // placeholders in the WHERE clause.
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

            rs = pstmt.executeQuery();
            // Only the first row is read. A missing row logs message 4000 with the merchant and
            // order number, then aborts with 14/23000; the finally block still releases the
            // statement and connection.
            if (rs.next() == false)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: Resurrection failed.\n" +
                                           "\tPRC = 14\n" +
                                           "\tSRC = 23000");
                ErrorLog.logError("VisaNet", "4000",
                                  null, frameworkOrder.getMerchantName(),
                                  frameworkOrder.getOrderNumber());
                throw new ETillAbortOperation((short) 14,
                                              (short) 23000);
            }

            // Looks up the merchant account again, using the stored account number rather than any
            // value from protocol data.
            setAccount(frameworkOrder.getMerchantName(), ETillArchive.readString(rs, "AccountNumber"));
            setTotalAuthAmount(ETillArchive.readInteger(rs, "TotalAuthAmount"));

            // These three columns hold the encrypted text written by createRecord or updateRecord.
            // A NULL column leaves the matching field null.
            String encryptedPan = ETillArchive.readString(rs, "PAN");
            String encryptedCardExpiry = ETillArchive.readString(rs, "Expiry");
            String encryptedCVV2 = ETillArchive.readString(rs, "CVV2");

            // We have to decrypt the PAN, CVV2 and card expiration date.
            {
                int[] decryptionKey = null;

                // The crypto key is fetched only if at least one encrypted column is non-null. A
                // row with all three NULL never touches KeyAdmin.
                if ((encryptedPan != null) || (encryptedCardExpiry != null) || (encryptedCVV2 != null)) {

                    try {
                        // Uses the same owner and algorithm names as the writes. Writes encrypt
                        // with getFirstKey and this path decrypts with getSecondKey, so the two
                        // keys of this entry must work as a pair.
                        KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("VisaNetCassette", "3DES");
                        if (keyAdminInstance == null){
                            throw new ETillInitException("exception occurred while attempting to obtain the crypto key", 0);
                        }
                        decryptionKey = keyAdminInstance.getSecondKey();
                        if (encryptedPan != null) {
                            // Each decrypted value is trimmed of surrounding whitespace before the
                            // setter stores it.
                            setPAN(PSCassetteUtil.decryptString(encryptedPan, decryptionKey, true).trim());
                        }
                        if (encryptedCardExpiry != null) {
                            setExpiry(PSCassetteUtil.decryptString(encryptedCardExpiry, decryptionKey, true).trim());
                        }

                        if (encryptedCVV2 != null) {
                            setCVV2(PSCassetteUtil.decryptString(encryptedCVV2, decryptionKey, true).trim());
                        }
                    } catch (ETillAbortOperation e) {
                        // An abort raised by any of the three decryptions is turned into an
                        // ETillInitException whose message mentions only the PAN, even when the
                        // expiry or CVV2 failed.
                        throw new ETillInitException("exception occurred while attempting to decrypt the PAN", 0);
                    }
                }
            }

            // The account number field is set from the same column setAccount used above, so the
            // field and the account object agree.
            setAccountNumber (ETillArchive.readString(rs, "AccountNumber"));
            setAVSStreet(ETillArchive.readString(rs, "AVSStreet"));
            setAVSPostalCode(ETillArchive.readString(rs, "AVSPostalCode"));
            setPurchOrderNum(ETillArchive.readString(rs, "PurchaseOrderNum"));
            setNumPayments(ETillArchive.readInteger(rs, "NumPayments"));
            setSecureConnection(ETillArchive.readBoolean(rs, "SecureConnection"));


            // Read before the binary lookup so that updateRecord and deleteRecord can find the
            // separate field later, even if pcData is never used.
            pcDataKey = ETillArchive.readString(rs, "PCDataKey");

            CAVV = ETillArchive.readString(rs, "CAVV");
            XID = ETillArchive.readString(rs, "XID");
            UCAF = ETillArchive.readString(rs, "UCAF");
            TRANSACTIONTYPE = ETillArchive.readString(rs, "TRANSACTIONTYPE");

            // With a key, the bytes of the binary field are deserialized back into the
            // PurchaseCardData that createRecord serialized. Without a key, pcData is explicitly
            // cleared.
            if (pcDataKey != null) {
                byte [] serializedPCData = ETillArchive.readBinaryField(pcDataKey);
                pcData = (PurchaseCardData)ETillArchive.readSerializedObject(serializedPCData);
            }
            else {
                pcData = null;
            }

        }
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQLException caught.\n" +
                                       "\tPRC = 14\n" +
                                       "\tSRC = 23001");

            ErrorLog.logError("VisaNet", "4001", exception,
                              frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            throw new ETillAbortOperation((short) 14,
                       (short) 23001);
        }
        finally
        {
            // Closes in the reverse order of opening: result set, then statement, then commit and
            // close of the connection. Each step runs only if its object was created.
            try
            {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (connection != null) {
                    database.commitAndCloseTransaction(connection);
                }
            }
            catch (SQLException exception)
            {
                // A failure while releasing is logged as 4002 with SRC 23005 but not rethrown, so
                // an order that loaded fully is still returned.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQL Exception caught.\n" +
                                           "\tPRC = 14\n" +
                                           "\tSRC = 23005");

                ErrorLog.logError("VisaNet", "4002", exception,
                                  frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            }
        }


        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.resurrectOrder()");
        }
    }

    /**
     * Create a record in the database for this object.
     *
     * @see ETillArchive
     */
    public void createRecord(Connection connection) throws ETillAbortOperation
    {
        // Writes one new row using the caller's connection and neither commits nor closes it. The
        // caller owns the transaction, including the separate binary field written for purchase
        // card data.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.createRecord()");
        }

        try {
            // Seventeen columns and seventeen placeholders. Any column added to this list needs a
            // placeholder and a bind at the same position below.
            String sqlInsert = " INSERT INTO "
                + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrder"
                + " (" + "MerchantNumber"
                + ", " + "OrderNumber"
                + ", " + "AccountNumber"
                + ", " + "TotalAuthAmount"
                + ", " + "PAN"
                + ", " + "Expiry"
                + ", " + "AVSStreet"
                + ", " + "AVSPostalCode"
                + ", " + "CVV2"
                + ", " + "PurchaseOrderNum"
                + ", " + "NumPayments"
                + ", " + "SecureConnection"
                + ", " + "PCDataKey"
                + ", " + "CAVV"
                + ", " + "XID"
                + ", " + "UCAF"
                + ", " + "TRANSACTIONTYPE"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("VisaNet", "\n" + sqlInsert + "\n" + "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                                       "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n" +
                                       this.toString());
            }

            PreparedStatement pstmt = connection.prepareStatement(sqlInsert);
            pstmt.clearParameters();

            // index counts up from 1 as each value is bound, so the binds must follow the column
            // list exactly. Example: PAN is bound fifth, after merchant, order number, account
            // number and total auth amount.
            int index = 1;
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);
            ETillArchive.addString(getAccountNumber(), pstmt, index++);
            ETillArchive.addInteger(totalAuthAmount, pstmt, index++);


            // Set the PAN, card expiration date and CVV2 and make sure they're encrypted before storing them.
            {
                // The key is fetched even when PAN, expiry and CVV2 are all null. A missing key
                // aborts with 56/23006 before any row is written.
                KeyAdmin keyAdminInstance = null;
                keyAdminInstance = KeyAdmin.obtainCryptoKey("VisaNetCassette", "3DES");
                if (keyAdminInstance == null){
                    throw new ETillAbortOperation((short) 56, (short) 23006);
                }

                // Non-null values are encrypted with the first key. Null values become SQL NULL,
                // which resurrectOrder reads back as a null field without decrypting.
                if (PAN != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(PAN, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                if (expiry != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(expiry, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                // AVS street and postal code are stored as plain text, between the encrypted
                // expiry and the encrypted CVV2, matching the column order.
                ETillArchive.addString(AVSStreet, pstmt, index++);
                ETillArchive.addString(AVSPostalCode, pstmt, index++);

                if (CVV2 != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(CVV2, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                ETillArchive.addString(purchOrderNum, pstmt, index++);
                ETillArchive.addInteger(numPayments, pstmt, index++);
                ETillArchive.addBoolean(secureConnection, pstmt, index++);
                // Each creation with purchase card data gets a new unique key from Supervisor. The
                // serialized data is written as a binary field on the same connection, so it
                // commits or rolls back with the row.
                if (pcData != null) {
                    pcDataKey = Supervisor.getUniqueKey();
                    ETillArchive.addString(pcDataKey, pstmt, index++);
                    ETillArchive.createBinaryField(ETillArchive.serializeObject(pcData), pcDataKey, connection);
                }
                else {
                   // Clearing the key keeps this object consistent with the NULL column, so
                   // deleteRecord will not try to remove a binary field.
                   pcDataKey = null;
                   pstmt.setNull(index++, Types.VARCHAR);
                }


                ETillArchive.addString(CAVV, pstmt, index++);
                ETillArchive.addString(XID, pstmt, index++);
                ETillArchive.addString(UCAF, pstmt, index++);
                ETillArchive.addString(TRANSACTIONTYPE, pstmt, index++);

                // Runs only after all seventeen parameters are bound. An SQLException from the
                // insert or any bind is logged as 4003 and becomes 14/23002.
                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQLException caught.\n" +
                                       "\tPRC = 14\n" +
                                       "\tSRC = 23002");

            ErrorLog.logError("VisaNet", "4003", exception,
                              frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            throw new ETillAbortOperation((short) 14,
                       (short) 23002);
        }


        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.createRecord()");
        }
    }

    /**
     * @param connection
     */
    public void updateRecord(Connection connection) throws ETillAbortOperation
    {
        // Rewrites every stored column except the key columns, using the caller's connection
        // without commit or close. The row must already exist; if nothing matches, the statement
        // updates zero rows and the method raises nothing.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.updateRecord()");
        }

        try {
            // Fifteen SET placeholders come first; merchant and order number are bound last, at
            // positions 16 and 17, to fill the WHERE clause.
            String sqlUpdate = " UPDATE "
                + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrder"
                + " SET " + "AccountNumber" + "= ?, "
                + "TotalAuthAmount" + "= ?, "
                + "PAN" + "= ?, "
                + "Expiry" + "= ?, "
                + "AVSStreet" + "= ?, "
                + "AVSPostalCode" + "= ?, "
                + "CVV2" + "= ?, "
                + "PurchaseOrderNum" + "= ?, "
                + "NumPayments" + "= ?, "
                + "SecureConnection" + "= ?, "
                + "PCDataKey" + "= ?, "
                + "CAVV" + "= ?, "
                + "XID" + "= ?, "
                + "UCAF" + "= ?, "
                + "TRANSACTIONTYPE" + "= ? "
                + " WHERE "
                +  "MerchantNumber" + " = ? AND " + "OrderNumber" + " = ?";

            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("VisaNet",
                                       "\n" + sqlUpdate + "\n" +
                                       this.toString() + "\n" +
                                       "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                                       "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters();

            int index = 1;
            // The bind order mirrors createRecord without the two key columns, which move to the
            // end.
            ETillArchive.addString(getAccountNumber(), pstmt, index++);
            ETillArchive.addInteger(totalAuthAmount, pstmt, index++);

            // Set the PAN, card expiration date and CVV2 and make sure they're encrypted before storing them.
            {
                KeyAdmin keyAdminInstance = null;
                // As in createRecord, a missing key aborts with 56/23006 before the update runs.
                keyAdminInstance = KeyAdmin.obtainCryptoKey("VisaNetCassette", "3DES");
                if (keyAdminInstance == null){
                    throw new ETillAbortOperation((short) 56, (short) 23006);
                }

                if (PAN != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(PAN, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                if (expiry != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(expiry, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                ETillArchive.addString(AVSStreet, pstmt, index++);
                ETillArchive.addString(AVSPostalCode, pstmt, index++);


                if (CVV2 != null) {
                    ETillArchive.addString(PSCassetteUtil.encryptString(CVV2, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
                } else {
                    pstmt.setNull(index++, Types.VARCHAR);
                }

                ETillArchive.addString(purchOrderNum, pstmt, index++);
                ETillArchive.addInteger(numPayments, pstmt, index++);
                ETillArchive.addBoolean(secureConnection, pstmt, index++);

                // Only the stored key is written. The serialized purchase card data itself is not
                // rewritten here, so the binary field keeps whatever createRecord stored.
                if (pcDataKey != null) {
                    ETillArchive.addString(pcDataKey, pstmt, index++);
                }
                else {
                   pstmt.setNull(index++, Types.VARCHAR);
                }

                ETillArchive.addString(CAVV, pstmt, index++);
                ETillArchive.addString(XID, pstmt, index++);
                ETillArchive.addString(UCAF, pstmt, index++);
                ETillArchive.addString(TRANSACTIONTYPE, pstmt, index++);

                // These two binds fill the WHERE clause and must stay the last two indexes.
                ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
                ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);

                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQLException caught.\n" +
                                       "\tPRC = 14\n" +
                                       "\tSRC = 23003");

            // Logged as 4004 with SRC 23003. DeleteCvv2 reports the same pair, so these codes
            // alone do not show which statement failed.
            ErrorLog.logError("VisaNet", "4004", exception,
                              frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            throw new ETillAbortOperation((short) 14,
                       (short) 23003);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.updateRecord()");
        }
    }

    /**
     * @param connection
     */
    public void deleteRecord(Connection connection) throws ETillAbortOperation
    {
        // Deletes this order's row and any binary field for purchase card data through the
        // caller's connection, leaving the commit to the caller.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.deleteRecord()");
        }

        try {
            String sqlDelete = " DELETE FROM "
                + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrder"
                + " WHERE " + "MerchantNumber" + " = ? AND "
                + "OrderNumber"  + " = ?";

            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("VisaNet", "\n"
                                       + sqlDelete + "\n"
                                       + "MerchantNumber"
                                       + " = " + frameworkOrder.getMerchantName() + "\n"
                                       + "OrderNumber"
                                       + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            PreparedStatement pstmt = connection.prepareStatement(sqlDelete);
            pstmt.clearParameters();

            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

            // The binary field is removed first, on the same connection, so both deletions share
            // the caller's transaction.
            if (pcDataKey != null) {
                ETillArchive.deleteBinaryField(pcDataKey, connection);
            }

            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQLException caught.\n" +
                                       "\tPRC = 14\n" +
                                       "\tSRC = 23004");

            // A failure logs 4005 and becomes 14/23004.
            ErrorLog.logError("VisaNet", "4005", exception,
                              frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            throw new ETillAbortOperation((short) 14,
                       (short) 23004);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.deleteRecord()");
        }

    }

    /**
     * ReceivePayment is not supported by this cassette.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void receivePayment(ReceivePaymentRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        // Every call fails: the trace exit is written, then an abort with 55/0 is thrown, and the
        // request and response are left untouched.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.receivePayment()");
        }

        if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: ReceivePayment is not supported.\n" +
                                           "\tPRC = 55\n" +
                                           "\tSRC = 0");

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.receivePayment()");
        }
        throw new ETillAbortOperation((short) 55, (short) 0);
    }

    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @param pendingOp
     * @exception ETillAbortOperation
     */
    public void acceptPayment(AcceptPaymentRequest request, APIResponse response,
                              VisaNetPendingOperation pendingOp)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.acceptPayment()");
        }

        // Only state 0 (a new accept) and state 4 (a retry with a pending operation) are allowed.
        // Any other state aborts with 11/204.
        if (frameworkOrder.getCurrentState() != 0 &&
            frameworkOrder.getCurrentState() != 4)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: AcceptPayment was requested but the order is not in ORDER_RESET state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }


        // Setting state 2 before approving lets the order-level approve check, which accepts 1, 2
        // or 4, pass on the call below. Queuing the order on the thread commit point's create list
        // defers the order's own write.
        if (frameworkOrder.getCurrentState() == 0)
        {
            // An AcceptPayment was requested. The cassette is responsible for
            // creating the Payment object on behalf of the framework.
            frameworkOrder.setCurrentState(2);
            Supervisor.getThreadCommitPoint().addToCreateList(frameworkOrder);

            // Success codes are set first so the response reports success when no approval was
            // requested.
            response.setReturnCodes((short) 0, (short) 0);

            // Do an automatic approve (and possibly deposit), if requested.
            if (request.getApproveFlag())
            {
                // The amount takes currency and exponent from the order total but its value from
                // the initial payment amount, so the first payment can be smaller than the order.
                Amount amount = new Amount(frameworkOrder.getAmount().getCurrency(),
                                           frameworkOrder.getInitialPaymentAmount(),
                                           frameworkOrder.getAmount().getAmountExp10());
                // The payment is created with the order's initial payment number and the request's
                // protocol data, which is then passed to approve as well.
                Payment frameworkPayment = Supervisor.createPayment(frameworkOrder,
                                                         frameworkOrder.getInitialPaymentNumber(),
                                               amount,
                                               request.getProtocolData());
                ApproveRequest approveRequest = new ApproveRequest(request.getConnection(),
                            frameworkPayment, amount, true,
                                                 request.getDepositFlag(),
                            request.getBatchNumber(),
                                                 request.getFrameworkKeywords(),
                            request.getProtocolData());

                // Goes through this class's approve, so the state check and the hand-off to
                // VisaNetPayment.approve both happen here.
                approve(approveRequest, response, pendingOp);

                // Now if the order was approved, let's delete the CVV2 from the database.
                // If it was declined, we leave it in there
                VisaNetOrder order = (VisaNetOrder) approveRequest.getOrder().getCassetteOrder();
                String transactionNumber = approveRequest.getTransaction().getTransactionNumber();

                // The payment is fetched again by transaction number so that its state reflects
                // the approval just made.
                frameworkPayment = approveRequest.getOrder().getPayment(transactionNumber);
                // Only payment states 4 and 1 lead to clearing the CVV2. Any other result leaves
                // it stored. The commit point is committed first, then the clearing runs on a
                // separate connection.
                if ( (frameworkPayment.getCurrentState() == 4) ||
                     (frameworkPayment.getCurrentState() ==  1) ){
                    Supervisor.getThreadCommitPoint().commit();
                    // Now delete the CVV2 from the database.
                    ETillArchive etill = new ETillArchive();
                    Connection conn = null;
                    try {
                        conn = etill.beginTransaction();
                        // The update runs in its own new transaction. Any exception is printed and
                        // swallowed, so a failed clear does not fail the accept.
                        order.DeleteCvv2 ( conn);
                        etill.commitAndCloseTransaction( conn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                       // Closing in the finally block runs whether or not the clear succeeded. A
                       // close failure is logged as 0461 under PMFramework and becomes 14/0.
                       try{
                           conn.close();
                           conn = null;
                       }catch( SQLException e){
                           ErrorLog.logError("PMFramework", "0461", e);
                           throw new ETillAbortOperation( (short) 14, (short) 0);
                       }
                    }
                }
            }
        }
        else  // an accept payment retry
        {
            // A retry in state 4 needs the pending operation left by the first attempt. Without
            // one the call aborts with 11/204.
            if (pendingOp == null) {
                throw new ETillAbortOperation((short) 11, (short) 204);
            }

            // The original accept request and the transaction number are recovered from the
            // pending operation, so the retry finds the payment the first attempt created.
            AcceptPaymentRequest acceptPaymentRequest =
                        (AcceptPaymentRequest)pendingOp.getAPIRequest();

            // A null payment raises ETillCassetteException, not an abort, so it is not turned into
            // a return code here.
            Payment frameworkPayment =
                acceptPaymentRequest.getOrder().getPayment(pendingOp.getTransactionNumber());
            if (frameworkPayment == null)
                throw new ETillCassetteException("VisaNetOrder.acceptPayment(retry): null payment!");

            VisaNetPayment cassettePayment = (VisaNetPayment)frameworkPayment.getCassetteTransaction();

            // Calls the payment's approve directly with the accept request, bypassing the
            // order-level approve and its state check.
            cassettePayment.approve(request, response, pendingOp);

            // Now if the order was approved, let's delete the CVV2 from the database.
            // If it was declined, we leave it in there
            frameworkPayment = cassettePayment.getFrameworkPayment();
            if ( (frameworkPayment.getCurrentState() == 4) ||
                 (frameworkPayment.getCurrentState() ==  1) ){
                Supervisor.getThreadCommitPoint().commit();
                // Now delete the CVV2 from the database.
                ETillArchive etill = new ETillArchive();
                Connection conn = null;
                try {
                    conn = etill.beginTransaction();
                    ( (VisaNetOrder) request.getOrder().getCassetteOrder()).DeleteCvv2 ( conn);
                    etill.commitAndCloseTransaction( conn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                   try{
                       conn.close();
                       conn = null;
                   }catch( SQLException e){
                       ErrorLog.logError("PMFramework", "0461", e);
                       throw new ETillAbortOperation( (short) 14, (short) 0);
                   }
                }
            }
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.acceptPayment()");
        }

    }

    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @param pendingOp
     * @exception ETillAbortOperation
     */

    public void approve(ApproveRequest request, APIResponse response,
                       VisaNetPendingOperation pendingOp)
    throws ETillAbortOperation
    {
        // Checks the order state, then hands off to the VisaNetPayment behind the request's
        // framework payment, which does the approval itself.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.approve()");
        }

        // Allowed order states are 1, 2 and 4; the trace names them ORDER_ORDERED,
        // ORDER_REFUNDABLE and ORDER_PENDING. Any other state aborts with 11/204.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 4)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: Approve was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_PENDING state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call approve in the payment to continue the processing.
        Payment frameworkPayment = (Payment) request.getTransaction();
        // The cast assumes the framework payment was created by this cassette, so its cassette
        // transaction is a VisaNetPayment.
        VisaNetPayment cassettePayment = (VisaNetPayment) frameworkPayment.getCassetteTransaction();
        cassettePayment.approve(request, response, pendingOp);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.approve()");
        }
    }

    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @param pendingOp
     * @exception ETillAbortOperation
     */

    public void approveReversal(ApproveReversalRequest request, APIResponse response,
                               VisaNetPendingOperation pendingOp)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.approveReversal()");
        }

        // Same state rule as approve: 1, 2 or 4, otherwise 11/204.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 4)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ApproveReversal was requested but the order is not in ORDERED, REFUNDABLE, or PENDING state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call approve reversal in the payment to continue the processing.
        Payment frameworkPayment = (Payment) request.getTransaction();
        VisaNetPayment cassettePayment = (VisaNetPayment) frameworkPayment.getCassetteTransaction();
        // The reversal, and any pending-operation bookkeeping, is done entirely by
        // VisaNetPayment.approveReversal.
        cassettePayment.approveReversal(request, response, pendingOp);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.approveReversal()");
        }
    }

    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void approvalExpiration(ApprovalExpirationRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.approvalExpiration()");
        }

        // Same three states as approve. The trace labels the secondary code RC rather than SRC.
        if( frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() !=  4 )
        {
            if( Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder:  ApprovalExpiration was requested but the order is not in ORDERED, REFUNDABLE, or PENDING state.\n" +
                        "\tPRC    = 11\n" +
                        "\tRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation( (short) 11, (short) 204 );
        }


        // Call approval expiration in the payment to continue the processing.
        Payment frameworkPayment = request.getPayment();
        VisaNetPayment cassettePayment = ( VisaNetPayment ) frameworkPayment.getCassetteTransaction();
        cassettePayment.approvalExpiration (request, response );

        if ( Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit( "VisaNet", "VisaNetOrder.approvalExpiration()");
        }
    }


    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void deposit(DepositRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.deposit()");
        }

        // Deposit is stricter than approve: only states 1 and 2 are accepted, so an order in
        // pending state 4 cannot deposit.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: Deposit was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call deposit in the payment to continue the processing.
        Payment frameworkPayment = (Payment) request.getTransaction();
        VisaNetPayment cassettePayment = (VisaNetPayment) frameworkPayment.getCassetteTransaction();
        // Deposit takes no pending operation, unlike approve and approveReversal.
        cassettePayment.deposit(request, response);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.deposit()");
        }
    }

    /**
     * Add our particular stuff to the payment.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void depositReversal(DepositReversalRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.depositReversal()");
        }

        // Same two states as deposit. Any other state aborts with 11/204.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: DepositReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call deposit reversal in the payment to continue the processing.
        Payment frameworkPayment = (Payment) request.getTransaction();
        VisaNetPayment cassettePayment = (VisaNetPayment) frameworkPayment.getCassetteTransaction();
        cassettePayment.depositReversal(request, response);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.depositReversal()");
        }
    }

    /**
     * Add our particular stuff to the credit.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void refund(RefundRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.refund()");
        }

        // Refunds need exactly state 2, which the trace calls ORDER_REFUNDABLE. closePayment moves
        // an order from 1 to 2, so a refund is possible only after at least one payment has been
        // closed or the accept path has set 2.
        if (frameworkOrder.getCurrentState() != 2)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: Refund was requested but the order is not in ORDER_REFUNDABLE state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call refund in the credit to continue the processing.
        Credit frameworkCredit = (Credit) request.getTransaction();
        // The framework credit's cassette transaction must be a VisaNetCredit; the refund work is
        // done there.
        VisaNetCredit cassetteCredit = (VisaNetCredit) frameworkCredit.getCassetteTransaction();
        cassetteCredit.refund(request, response);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.refund()");
        }
    }

    /**
     * Add our particular stuff to the credit.
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */

    public void refundReversal(RefundReversalRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.refundReversal()");
        }

        // Same rule as refund: state 2 only.
        if (frameworkOrder.getCurrentState() != 2)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: RefundReversal was requested but the order is not in ORDER_REFUNDABLE state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Call RefundReversal in the credit to continue the processing.
        Credit frameworkCredit = (Credit) request.getTransaction();
        VisaNetCredit cassetteCredit = (VisaNetCredit) frameworkCredit.getCassetteTransaction();
        cassetteCredit.refundReversal(request, response);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.refundReversal()");
        }
    }

    /**
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */
    public void closeOrder(CloseOrderRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.closeOrder()");
        }

        // States 1, 2 and 6 may close, so closing an already closed order (6) is let through to
        // the transaction checks.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 6)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: CloseOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // 0 means the order may close. 204 means no closed payment or credit exists, 205 means an
        // active payment remains, and 206 means an active credit remains.
        short src = isCloseOrderAllowed();
        if (src != 0)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                "VisaNetOrder: CloseOrder was requested but their are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n" +
                "\tPRC    = 11\n" +
                        "\tSRC    = " + src);
        throw new ETillAbortOperation((short) 11, src);
    }

        // The state is set before the order is pruned or queued. Pruning takes the place of the
        // update, so a deleted order is not also queued for update.
        frameworkOrder.setCurrentState(6);
        if (request.getDeleteOrder())
            Supervisor.pruneOrder(frameworkOrder);
    else
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

    // Reached only when every check passed; every failure path throws before this point.
    response.setReturnCodes((short) 0, (short) 0);

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("VisaNet", "VisaNetOrder.closeOrder()");
        }
    }

    private short isCloseOrderAllowed()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.isCloseOrderAllowed()");
        }

        // Counts payments in state 3 and credits in state 2 as closed. Example: one payment in
        // state 3 and one in state 1 gives a closed count of 1, so the decision passes to
        // areThereActiveTransactions, which returns 205 for the state-1 payment.
        short result = 0;
        int closedPayments = 0;
        int closedCredits = 0;

        // Are there any payments? Are all of the payments CLOSED?
        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements())
        {
            Payment frameworkPayment = (Payment) frameworkPaymentList.nextElement();

            if (frameworkPayment.getCurrentState() == 3)
            {
                closedPayments++;
            }
        }

        // Count the closed credits as well.

        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements())
        {
            Credit frameworkCredit = (Credit) frameworkCreditList.nextElement();

            if (frameworkCredit.getCurrentState() == 2)
            {
                closedCredits++; // increment closedCredits
            }
        }

        // An order with no transactions, or with none closed, returns 204 without checking for
        // active ones.
        if ((closedPayments + closedCredits) == 0)
        {
            result = 204;
        }
        else
        {
            result = areThereActiveTransactions();
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.isCloseOrderAllowed()");
        }

        return result;
    }

    private short areThereActiveTransactions()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.areThereActiveTransactions()");
        }

        // Treats payment states 0, 3, 4, 5 and 7 and credit states 0, 2, 3 and 4 as inactive;
        // every other state counts as active, including state numbers not listed anywhere.
        short result = 0;
        int activePayments = 0;
        int activeCredits = 0;

        // Are there any payments? Are all of the payments in non-active state?
        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements())
        {
            Payment frameworkPayment = (Payment) frameworkPaymentList.nextElement();

            // A payment is active if its state is not one of the five listed, for example 1, 2 or
            // 6.
            if ((frameworkPayment.getCurrentState() != 5) &&
                (frameworkPayment.getCurrentState() != 7) &&
                (frameworkPayment.getCurrentState() != 4) &&
                (frameworkPayment.getCurrentState() != 3) &&
                (frameworkPayment.getCurrentState() != 0))
            {
                activePayments++;
            }
        }

        // Are there any credits in an active state?

        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements())
        {
            Credit frameworkCredit = (Credit) frameworkCreditList.nextElement();

            // Credit state 2, counted as closed in isCloseOrderAllowed, is inactive here too, so a
            // closed credit never blocks closing.
            if ((frameworkCredit.getCurrentState() != 4) &&
                (frameworkCredit.getCurrentState() != 3) &&
                (frameworkCredit.getCurrentState() != 2) &&
                (frameworkCredit.getCurrentState() != 0))
            {
                activeCredits++; // increment activeCredits
            }
        }

        // if there're active payments, return the appropriate error status
        if (activePayments != 0)
        {
            result = 205;
        }

        // if there're active credits, return the appropriate error status
        if (activeCredits != 0)
        {
            // Credits are checked after payments, so if both are active the result is 206 and the
            // payment result 205 is overwritten.
            result = 206;
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.areThereActiveTransactions()");
        }

        return result;
    }

    private short areThereNonVoidedTransactions()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.areThereNonVoidedTransactions()");
        }

        // Unlike areThereActiveTransactions, this method throws ETillCassetteException for any
        // state number it does not list, instead of counting it.
        short result = 0;
        int nonVoidPayments = 0;
        int nonVoidCredits = 0;

        // Are all of the payments in a voided state?
        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements())
        {
            Payment frameworkPayment = (Payment) frameworkPaymentList.nextElement();

            // Payment state 3 is not allowed here, so an order whose only payment is in state 3
            // can be closed but not canceled (result 205). An order with no payments or credits
            // returns 0 and can be canceled, while closing it gives 204.
            switch (frameworkPayment.getCurrentState())
            {
                case 0:
                case 4:
                case 5:
                case 7:
                    // these states are OK on cancel order
                    break;

                case 1:
                case 2:
                case 3:
                case 6:
                    // these states are NOT OK on cancel order
                    nonVoidPayments++;  // therefore, increment nonVoidPayments
                    break;

                default:
                    throw new ETillCassetteException("Invalid payment state");
            }
        }

        // Are all of the credits in a voided state?
        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements())
        {
            Credit frameworkCredit = (Credit) frameworkCreditList.nextElement();

            // Credits in states 0, 3 and 4 allow a cancel; states 1, 2 and 5 block it.
            switch (frameworkCredit.getCurrentState())
            {
                case 0:
                case 3:
                case 4:
                    // these states are OK on cancel order
                    break;

                case 1:
                case 2:
                case 5:
                    // these states are NOT OK on cancel order
                    nonVoidCredits++;  // therefore, increment nonVoidCredits
                    break;

                default:
                    throw new ETillCassetteException("Invalid credit state");
            }
        }

        // if there're non-voided payments, return the appropriate error status
        if (nonVoidPayments != 0)
        {
            result = 205;
        }

        // if there're non-voided credits, return the appropriate error status
        if (nonVoidCredits != 0)
        {
            // As in areThereActiveTransactions, a credit result of 206 overwrites a payment result
            // of 205.
            result = 206;
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.areThereNonVoidedTransactions()");
        }

        return result;
    }

    /**
     *
     * @param request
     * @param response
     * @exception ETillAbortOperation
     */
    public void cancelOrder(CancelOrderRequest request, APIResponse response)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.cancelOrder()");
        }

        // States 1, 2 and 5 may cancel. A second cancel of an order already in state 5 reaches the
        // transaction checks.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 5)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: CancelOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());
            throw new ETillAbortOperation((short) 11,
                                          (short) 204);
        }

        // Returns 0 only when every payment and credit is in a state that allows cancelling;
        // otherwise 205 or 206 is used as the secondary code.
        short src = isCancelOrderAllowed();
        if (src != 0)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                "VisaNetOrder: CancelOrder was requested but their are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n" +
                "\tPRC    = 11\n" +
                        "\tSRC    = " + src);
        throw new ETillAbortOperation((short) 11, src);
    }

        // Mirrors closeOrder but sets state 5, then prunes or queues the order for update.
        frameworkOrder.setCurrentState(5);
        if (request.getDeleteOrder())
            Supervisor.pruneOrder(frameworkOrder);
    else
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

    response.setReturnCodes((short) 0, (short) 0);

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("VisaNet", "VisaNetOrder.cancelOrder()");
        }
    }

    private short isCancelOrderAllowed() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.cancelOrderAllowed()");
        }


        // This is a direct wrapper; all the rules are in areThereNonVoidedTransactions.
        short result = areThereNonVoidedTransactions();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.cancelOrderAllowed()");
        }
        return result;
    }

    public void closePayment(Payment frameworkPayment)
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.closePayment()");
        }

        // Unlike the request-driven methods, a wrong state here is logged as message 4006 and
        // raised as ETillCassetteException carrying the looked-up message text, not as an abort
        // with return codes.
        if (frameworkOrder.getCurrentState() != 1 &&
            frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 6)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: ClosePayment was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());

            // The message arguments, in order, are merchant, batch number, order number,
            // transaction number and the current state as a string.
            Vector args = new Vector();
            args.addElement(frameworkOrder.getMerchantName());
            args.addElement(frameworkPayment.getBatchNumber());
            args.addElement(frameworkOrder.getOrderNumber());
            args.addElement(frameworkPayment.getTransactionNumber());
            args.addElement(Integer.toString(frameworkOrder.getCurrentState()));

            ErrorLog.log("VisaNet", "4006", args);
            throw new ETillCassetteException(ErrorLog.lookupMessage("VisaNet",
                                                          "4006", args));
        }

        // Mark the payment as closed
        VisaNetPayment cassettePayment = (VisaNetPayment) frameworkPayment.getCassetteTransaction();
        // The payment is closed before the order state changes, so a failure inside
        // VisaNetPayment.closePayment leaves the order state as it was.
        cassettePayment.closePayment();

        // Move an ordered order to the refundable state once a payment is closed
        if (frameworkOrder.getCurrentState() == 1) {
            frameworkOrder.setCurrentState(2);
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.closePayment()");
        }
    }

    public void closeCredit(Credit frameworkCredit)
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.closeCredit()");
        }

        // Credits can be closed only in state 2 or 6. A wrong state is logged as 4007 with the
        // same argument layout as closePayment.
        if (frameworkOrder.getCurrentState() != 2 &&
            frameworkOrder.getCurrentState() != 6)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet",
                        "VisaNetOrder: CloseCredit was requested but the order is not in ORDER_REFUNDABLE or ORDER_CLOSED state.\n" +
                        "\tPRC    = 11\n" +
                        "\tSRC    = 204\n" +
                        "\tState  = "  + frameworkOrder.getCurrentState());

            Vector args = new Vector();
            args.addElement(frameworkOrder.getMerchantName());
            args.addElement(frameworkCredit.getBatchNumber());
            args.addElement(frameworkOrder.getOrderNumber());
            args.addElement(frameworkCredit.getTransactionNumber());
            args.addElement(Integer.toString(frameworkOrder.getCurrentState()));

            ErrorLog.log("VisaNet", "4007", args);
            throw new ETillCassetteException(ErrorLog.lookupMessage("VisaNet",
                                                          "4007", args));
        }

        // Mark the credit as closed
        VisaNetCredit cassetteCredit = (VisaNetCredit) frameworkCredit.getCassetteTransaction();
        // Closing a credit never changes the order's own state.
        cassetteCredit.closeCredit();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.closeCredit()");
        }
    }

    public int numValidPayments()
    {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.numValidPayments()");
        }

        // This local shadows the numPayments field. It counts payments in states 1, 2, 3 and 6,
        // the same set that blocks a cancel.
        int numPayments = 0;

        Enumeration payments = frameworkOrder.allPayments();

        while (payments.hasMoreElements())
        {
            Payment frameworkPayment = ((Payment) payments.nextElement());

            if ((frameworkPayment.getCurrentState() == 1) ||
                (frameworkPayment.getCurrentState() == 2) ||
                (frameworkPayment.getCurrentState() == 3) ||
                (frameworkPayment.getCurrentState() == 6))

            {
                numPayments++;
            }
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.numValidPayments()");
        }

        return numPayments;

    }

    public VisaNetAccount getAccount() {
        return account;
    }

    /**
     * getAccountNumber and accountNumber both return the same field.
     */
    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Get the internal account number
     * @return String - the account number
     *
     */
    public String accountNumber() {
        return accountNumber;
    }

    /** set the account number
     * @param value the account number
     */
    public void setAccountNumber(String value) {
        accountNumber = value;
    }

    /** get the total auth amount -- this is the total amount
     *  across all payments associated with this order object */
    public int getTotalAuthAmount() {
        // An unset total is reported as 0 instead of null. Example: a row with a NULL
        // TotalAuthAmount gives 0.
        if (totalAuthAmount == null) {
            return 0;
        } else {
            return totalAuthAmount.intValue();
        }
    }

    /** get the PAN (credit card number). This PAN should never be written
     *   out in a message outside the internal application space.. use
     *   obscureData() to do this.
     * @returns String - the PAN
     */
    public String getPAN() {
        return PAN;
    }

    /** obscure the data -- used to obscure the PAN, expiry date, and
      * CVV2 when writing it out to some text file
      * @param data -- the data to hide
      * @returns String containing "*" instead of the input data.
      */
    public String obscureData(String data) {
        // Returns a string of '*' with the input's length, so the length can still be seen.
        // Example: "4111111111111111" gives sixteen asterisks, and an empty string stays empty.
        if (data == null)
            return null;
        else {
            StringBuffer buffer = new StringBuffer(data);

            for (int varIndex = 0, endIndex = buffer.length() - 1;
                                                        varIndex <= endIndex; varIndex++) {
                buffer.setCharAt(varIndex, '*');
            }
            return buffer.toString();
        }
    }

    /** get the expiry date. This date is of the form CCYYMM.
     * @returns string --- containing the expiry date.
     */
    public String getExpiry() {

        return expiry;
    }

    /** get the VisaNet expiry. For VisaNet this is
     * MMYY
     * @returns String - MMYY
     */
    public String getVisaNetExpiry() {
        // Takes the YY and MM parts of CCYYMM and swaps them. Example: "200512" gives year "05"
        // and month "12", returning "1205". Requires a non-null expiry of at least six characters.
        String year = expiry.substring(2, 4);
        String month = expiry.substring(4, 6);
        return month + year;
    }

    /** get the AVS street address
     * @returns String
     */
    public String getAVSStreet() {
        return AVSStreet;
    }

    /** get the AVS postal code
     * @returns String
     */
    public String getAVSPostalCode() {
        return AVSPostalCode;
    }

    /** get the CVV2
     * @returns string
     */
    public String getCVV2() {
        return CVV2;
    }

    /** get the purchase order number
     * @returns string
     */
    public String getPurchOrderNum() {
        return purchOrderNum;
    }

    /** get the total number of payments
     * @returns Integer
     */
    public Integer getNumPayments() {
        return numPayments;
    }

    public Boolean getSecureConnection() {
        return secureConnection;
    }

    public PurchaseCardData getPurchaseCardData() {
        return pcData;
    }

    public short getTransactionIndicator() {
        // The Boolean is unboxed: true gives 1, false gives 0.
        if (secureConnection ) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * get the Cardholder Authentication Verification Value
     */
    public String getCAVV () {
        return CAVV;
    }

    /**
     * get the XID value
     */
    public String getXID () {
        return XID;
    }

    /** set the account. Results in a query to find the account
     * in the VisaNetAccount table.
     * @param merchantNumber - the merchant number
     * @param accountNumber - the account number.
     */
    public void setAccount(String merchantNumber, String accountNumber) {
        // Each call runs a fresh account lookup. A null result is stored as it is, with no abort
        // on this path.
        account = VisaNetAccount.retrieveAccount(merchantNumber,accountNumber);
    }

    /** set the total authorized amount.
     * @param amount - the total authorized amount.
     */
    public void setTotalAuthAmount(Integer amount) {
        totalAuthAmount = amount;
    }

    /** set the pan
     * @param PAN - the PAN
     */

    public void setPAN(String PAN) {
        this.PAN = PAN;
    }

    /** set the card expiry date
     * @param expiry - the expiry date.
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    /** set the AVS street
     * @param street - the street
     */
    public void setAVSStreet(String street) {
        AVSStreet = street;
    }

    /** Set the postal code
     * @param postalCode - the postal code
     */
    public void setAVSPostalCode(String postalCode) {
        AVSPostalCode = postalCode;
    }

    /** set the CVV2
     * @param cvv2 - the CVV2
     */
    public void setCVV2(String cvv2) {
        CVV2 = cvv2;
    }

    /** set the purchase order number
     * @param orderNum - the purchase order number
     */
    public void setPurchOrderNum(String orderNum) {
        purchOrderNum = orderNum;
    }

    /** set the number of payments
     * @param numPayments - the number of payments
     */
    public void setNumPayments(Integer numPayments) {
        this.numPayments = numPayments;
    }

    public void setSecureConnection(Boolean flag) {
        secureConnection = flag;
    }

    /** set the CAVV
    * @param newcavv - the CAVV
     */
    public void setCAVV(String newcavv) {
        CAVV = newcavv;
    }

    /** set the XID
    * @param newxvalue- the XID
     */
    public void setXID(String newxvalue) {
        XID = newxvalue;
    }


    /**
     * Validate the date. First six characters CCYYMM
     * @param expiry -- the date
     */
    private void validateExpiry(String expiry) throws ETillAbortOperation {
        Integer monthAsInteger;
        // The month is read from characters 4 to 5 of CCYYMM and parsed with new Integer. Values 1
        // to 12 return silently; anything else aborts with 7/1016.
        String month = expiry.substring(4, 6);

        monthAsInteger = new Integer(month);

        int intMonth = monthAsInteger.intValue();

        if (intMonth >= 1 && intMonth <= 12) {
            return;
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: Invalid month specified in $EXPIRY" +
                                   ".\n" +
                                   "\tPRC = 7\n" +
                                   "\tSRC = 1016");
        }
        throw new ETillAbortOperation((short) 7, (short) 1016);
    }

    public String toString() {
        // Used in trace output for database writes. PAN, expiry and CVV2 go through obscureData;
        // the other fields, including AVS data, appear in plain text.
        return "TotalAuthAmount =  " + totalAuthAmount + "\n"
            + "PAN           =  " + obscureData(PAN) + "\n"
            + "AccountNumber =  " + accountNumber + "\n"
            + "Expiry        =  " + obscureData(expiry) + "\n"
            + "AVSStreet     =  " + AVSStreet + "\n"
            + "AVSPostalCode =  " + AVSPostalCode + "\n"
            + "CVV2          =  " + obscureData(CVV2) + "\n"
            + "PurchOrderNum =  " + purchOrderNum + "\n"
            + "NumPayments   =  " + numPayments + "\n"
            + "SecureConnection =  " + secureConnection + "\n"
            + "CAVV =  " + CAVV + "\n"
            + "XID =  " + XID + "\n"
            + "UCAF =  " + UCAF + "\n"
            + "PurchaseCardDataKey = " + pcDataKey + "\n";
    }

    /**
     * get the UCAF
     * @return String
     */
    public String getUCAF() {
        return this.UCAF;
    }

    /**
     * set the UCAF
     */
    public void setUCAF(String xuCAF){
        this.UCAF =  xuCAF;
    }

    /**
     * get the TRANSACTIONTYPE
     * @return String
     */
    public String getTRANSACTIONTYPE() {
        return this.TRANSACTIONTYPE;
    }

    /**
     * set the  TRANSACTIONTYPE
     */
    public void setTRANSACTIONTYPE(String xTRANSACTIONTYPE){
        this.TRANSACTIONTYPE = xTRANSACTIONTYPE;
    }

    // Delete CVV2 after order is approved.
    public void DeleteCvv2(Connection connection) throws ETillAbortOperation
    {
        // Sets only the stored CVV2 column to NULL for this merchant and order. The in-memory CVV2
        // field is left unchanged, so a later updateRecord would write it back encrypted.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet", "VisaNetOrder.DeleteCvv2()");
        }

        try {
            // No value is bound for CVV2, because the NULL is part of the SQL text; only the two
            // key placeholders are bound.
            String sqlUpdate = " UPDATE "
                + ETillArchive.geteTillDatabaseOwner() + "." + "VisaNetOrder"
                + " SET " + "CVV2" + " = null "
                + " WHERE "
                +  "MerchantNumber" + " = ? AND " + "OrderNumber" + " = ?";

            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("VisaNet",
                                       "\n" + sqlUpdate + "\n" +
                                       this.toString() + "\n" +
                                       "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                                       "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters();

            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

            // The caller's connection is not committed here. acceptPayment commits it through
            // commitAndCloseTransaction right after this call.
            pstmt.executeUpdate();
            pstmt.close();

        } catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetOrder: SQLException caught.\n" +
                                       "\tPRC = 14\n" +
                                       "\tSRC = 23003");

            // A failure reuses updateRecord's log message 4004 and return codes 14/23003.
            ErrorLog.logError("VisaNet", "4004", exception,
                              frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
            throw new ETillAbortOperation((short) 14,
                       (short) 23003);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("VisaNet", "VisaNetOrder.DeleteCvv2()");
        }
    }
}
