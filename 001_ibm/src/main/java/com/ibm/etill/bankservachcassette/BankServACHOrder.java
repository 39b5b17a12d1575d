/*
 * Manages one ACH check order at the cassette level, from the buyer and bank data supplied when
 * the order is made through to closing or cancelling it. The first constructor copies buyer and
 * bank fields from protocol data, checks that they are present, that the currency is US and that a
 * merchant account exists. The second constructor reloads those fields from the BankServACHOrder
 * table, decrypting the stored account and routing numbers with a KeyAdmin 3DES key. createRecord,
 * updateRecord and deleteRecord write the same fields through a Connection the caller supplies,
 * encrypting the two bank numbers on the way in. The request methods check the framework order's
 * state and then hand the work to the BankServACHPayment behind the framework payment, while
 * closeOrder and cancelOrder first count payment states to decide whether they may go ahead.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class knows how to manage an order at the cassette level.
 */
public final class BankServACHOrder
                implements CassetteOrder, BankServACHConstants, BankServReturnCodes {

    private static String Copyright() {
        return " Licensed Materials - Property of IBM " +
               "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  " +
               " US Government Users Restricted Rights - Use, duplication or " +
               " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    /**
     * Cassette for the order.
     */
    private BankServACHCassette cassette = null;

    /**
     * Reference to the framework order represented by this object.
     */
    private Order frameworkOrder = null;

    /**
     * Merchant account associated with this order.
     */
    private BankServACHAccount account = null;

    /**
     * Values from the ACH Table for a particular order
     */
    private String buyerName = null;
    /**
     * The address, contact and bank fields are filled either from protocol-data keys in the first
     * constructor or from table columns in resurrectOrder. createRecord, updateRecord and toString
     * read them in the same fixed column order.
     */
    private String streetAddress = null;
    private String streetAddress2 = null;
    private String city = null;
    private String state = null;
    private String postalCode = null;
    private String countryCode = null;
    private String phoneNumber = null;
    private String emailAddress = null;
    /**
     * Held as plain text in memory. It is encrypted only while being bound into an INSERT or
     * UPDATE, and decrypted and trimmed when read back in resurrectOrder. toString replaces every
     * character with an asterisk.
     */
    private String checkingAcctNumber = null;
    /**
     * Same handling as checkingAcctNumber, except that the encryption call passes 16 where the
     * account number passes 24. It is stored in the RoutingNumber column.
     */
    private String checkRoutingNumber = null;
    /**
     * For a new order this is derived from the framework order number in the constructor. For a
     * resurrected order it is read back from the CheckNumber column rather than derived again.
     */
    private String checkNumber = null;

    /**
     * Constructor when an order is being created.  Stores the reference to
     * the framework order.
     *
     * @param cassette Cassette class for this order.
     * @param frameworkOrder Reference to the framework order represented by this object.
     * @param protocolData Protocol specific data (as a ParameterTable)
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public BankServACHOrder(BankServACHCassette cassette, Order frameworkOrder,
                            ParameterTable protocolData) throws ETillAbortOperation {

        // Builds a brand-new order in this sequence: store the references, copy fields out of the
        // protocol data, derive the check number, check the required fields one by one, check the
        // currency, then look up the merchant account. The first failed check throws, so later
        // checks never run and the caller sees only one error code.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.BankServACHOrder()");
        }

        //
        // Store the reference to the framework objects
        //
        this.cassette = cassette;
        // The framework order supplies the order number, amount and merchant name that the steps
        // below rely on, so it must be stored before any of them run.
        this.frameworkOrder = frameworkOrder;

        //
        // Make sure some protocol data was provided.
        //
        if (protocolData == null) {

            // Tracing only adds diagnostic text. The exception below is thrown whether or not
            // anyone is tracing, and the same pattern repeats for every check in this constructor.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1110");
            }

            throw new ETillAbortOperation((short) 3, (short) 1110);
        }

        //
        // Gather other values from the ProtocolData
        //
        setBuyerName((String)protocolData.get("$BUYERNAME", null));
        // Each lookup passes null as the default, so an absent key leaves the field null and the
        // checks below catch it. The cast assumes each stored value is a String; any other type
        // would throw ClassCastException here.
        setStreetAddress((String)protocolData.get("$STREETADDRESS", null));
        // StreetAddress2 is optional. None of the checks below tests it, so it may stay null and
        // still reach createRecord.
        setStreetAddress2((String)protocolData.get("$STREETADDRESS2", null));
        setCity((String)protocolData.get("$CITY", null));
        setState((String)protocolData.get("$STATEPROVINCE", null));
        setPostalCode((String)protocolData.get("$POSTALCODE", null));
        setCountryCode((String)protocolData.get("$COUNTRYCODE", null));
        setPhoneNumber((String)protocolData.get("$PHONENUMBER", null));
        // The email address is also optional. Like StreetAddress2, it is copied but never checked.
        setEmailAddress((String)protocolData.get("$EMAILADDRESS", null));
        setCheckingAcctNumber((String)protocolData.get("$CHECKINGACCOUNTNUMBER", null));
        setCheckRoutingNumber((String)protocolData.get("$CHECKROUTINGNUMBER", null));

        // set the checknumber to the ordernumber
        String orderNum = frameworkOrder.getOrderNumber();

        // An order number longer than 8 characters gives the eight characters at indexes 1 through
        // 8, so the first character is skipped. For example, "A123456789" becomes "12345678".
        // Shorter numbers are used whole, such as "4711" giving "4711". A null order number would
        // throw NullPointerException on length().
        if (orderNum.length() > 8)
                setCheckNumber( orderNum.substring(1, 9) );
        else
                setCheckNumber(orderNum);

        //
        // Validate the protocol data
        //
        if (this.getBuyerName() == null) {
            // The required fields are checked in a fixed order: buyer name, street address, city,
            // state, postal code, country code, phone, checking account and routing number. Only
            // null fails these tests, so an empty string passes every check except the postal-code
            // length rule.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $BUYERNAME was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1105");
            }

            throw new ETillAbortOperation((short) 3, (short) 1105);
        }
        // A missing $STREETADDRESS aborts with PRC 3 and SRC 1093. The buyer name has already
        // passed by the time this runs.
        if (this.getStreetAddress() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $STREETADDRESS was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1093");
            }

            throw new ETillAbortOperation((short) 3, (short) 1093);
        }
        // A missing $CITY aborts with PRC 3 and SRC 1094.
        if (this.getCity() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $CITY was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1094");
            }

            throw new ETillAbortOperation((short) 3, (short) 1094);
        }
        // The state value comes from the $STATEPROVINCE key. If it is missing, the order aborts
        // with PRC 3 and SRC 1095.
        if (this.getState() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $STATEPROVINCE was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1095");
            }

            throw new ETillAbortOperation((short) 3, (short) 1095);
        }
        // A missing postal code uses PRC 3. A postal code of the wrong length, checked next, keeps
        // the same SRC 1096 but uses PRC 7.
        if (this.getPostalCode() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $POSTALCODE was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1096");
            }

            throw new ETillAbortOperation((short) 3, (short) 1096);
        }
        else if ((this.getPostalCode().length() != 5) &&
                 (this.getPostalCode().length() != 9)) {
            // Only the length is tested and must be exactly 5 or 9 characters. "12345" and
            // "123456789" pass, "12345-6789" (10 characters) fails, and letters are not rejected.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $POSTALCODE was not provided." +
                                         "\n\tPRC = 7" +
                                         "\n\tSRC = 1096");
            }

            throw new ETillAbortOperation((short) 7, (short) 1096);
        }
        // A missing $COUNTRYCODE aborts with PRC 3 and SRC 1092. Its value is not compared with
        // anything, so any country code is accepted.
        if (this.getCountryCode() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $COUNTRYCODE was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1092");
            }

            throw new ETillAbortOperation((short) 3, (short) 1092);
        }
        // A missing $PHONENUMBER aborts with PRC 3 and SRC 1107. The number's format is not
        // examined.
        if (this.getPhoneNumber() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $PHONENUMBER was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1107");
            }

            throw new ETillAbortOperation((short) 3, (short) 1107);
        }
        // The checking account number is only tested for presence here. Its encryption happens
        // later, in createRecord or updateRecord.
        if (this.getCheckingAcctNumber() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $CHECKINGACCOUNTNUMBER was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1110");
            }

            throw new ETillAbortOperation((short) 3, (short) 1110);
        }
        // A missing $CHECKROUTINGNUMBER aborts with PRC 3 and SRC 1109. This is the last field
        // check before the currency test.
        if (this.getCheckRoutingNumber() == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: ProtocolData $CHECKROUTINGNUMBER was not provided." +
                                         "\n\tPRC = 3" +
                                         "\n\tSRC = 1109");
            }

            throw new ETillAbortOperation((short) 3, (short) 1109);
        }

        //
        // Currency must be US
        //
        String currencyCode = frameworkOrder.getAmount().getCurrencyAsString();
        // The currency is compared as the string "840", the ISO 4217 numeric code for US dollars.
        // Any other value, such as "978", aborts with PRC 7 and SRC 119. Because this runs after
        // the field checks, a missing field is reported ahead of a wrong currency.
        if (! currencyCode.equals("840")) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: CurrencyCode not valid...must be 840." +
                                         "\n\tPRC = 7" +
                                         "\n\tSRC = 119");
            }

            throw new ETillAbortOperation((short) 7, (short) 119);
        }

        //
        // Retrieve merchant account.
        //
        account = BankServACHAccount.retrieveAccount(frameworkOrder.getMerchantName());
        // The merchant account is looked up by the order's merchant name. A null result aborts
        // with PRC 2 and SRC 604. Since this runs last, every field and currency error is reported
        // before a missing account.
        if (account == null) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: No account could be found for merchant " + frameworkOrder.getMerchantName() +
                                         "\n\tPRC = 2" +
                                         "\n\tSRC = 604");
            }

            throw new ETillAbortOperation((short) 2, (short) 604);
        }

        // Reached only when every check has passed. Each throw above leaves the constructor
        // without this exit trace.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.BankServACHOrder()");
        }
    }

    /**
     * Constructor used when the order is being resurrected into memory.  Use this
     * constructor when a Payment creation is requested and the Order already exists.
     *
     * @param cassette Cassette class for this order.
     * @param frameworkOrder Reference to the framework order represented by this object.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public BankServACHOrder(BankServACHCassette cassette, Order frameworkOrder)
                                            throws ETillAbortOperation {
        // Rebuilds an order that already exists in the archive. Every field, including the
        // account, comes from resurrectOrder. None of the protocol-data checks from the other
        // constructor run here, so stored values are taken as they are.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.BankServACHOrder()");
        }

        //
        // Store the reference to the cassette and framework objects
        //
        this.cassette = cassette;
        // The framework order must be set before resurrectOrder runs, because its merchant name
        // and order number form the query key.
        this.frameworkOrder = frameworkOrder;

        //
        // Resurrect the order
        //
        this.resurrectOrder();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.BankServACHOrder()");
        }
    }

    /**
     * Access to the cassette class for this order.
     *
     * @return Cassette class for this order.
     */
    public Cassette cassette() {

        // Returns the cassette stored by whichever constructor built this order, widened to the
        // framework Cassette type.
        return cassette;
    }

    /**
     * Indicates if the cassette is batch enabled.
     *
     * @return zero, since the cassette does not support batch.
     */
    public short batchRequired() {

        // Returns 0 whatever the order's state, so the framework sees this cassette as not needing
        // batches.
        return 0;
    }

    /**
     * Doubles single quotes so a value can be placed inside an SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // A null value is returned unchanged. The caller then concatenates it into the query text.
        if (value == null) {
            return null;
        }
        // Doubling each single quote keeps a value from ending the literal early. For example, a
        // merchant name of O'Brien becomes O''Brien inside the quotes.
        return value.replace("'", "''");
    }

    /**
     * Resurrects order data from the archive.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    private void resurrectOrder() throws ETillAbortOperation
    {
        // Loads this order's row by merchant name and order number and copies its columns into the
        // fields. A missing row is logged as 4000 and aborts with PRC 14 and SRC 23000. An
        // SQLException is logged as 4001 and aborts with PRC 14 and SRC 23001. The query is always
        // ended in the finally block.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.resurrectOrder()");
        }

        //
        // Get the sql string
        //
        String sqlSelect = " SELECT * FROM " +
                ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHOrder" +
                " WHERE " + "MerchantNumber" + " = '" + escapeSqlLiteral(frameworkOrder.getMerchantName()) + "'" +
                " AND " + "OrderNumber" + " = '" + escapeSqlLiteral(frameworkOrder.getOrderNumber()) + "'";

        //
        // Archive reference;
        //
        ETillArchive database = new ETillArchive();

        // Everything that reads the result set sits inside this try, so the finally block below
        // can end the query however the block is left.
        try {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseRead("BankServACH", "\n" + sqlSelect);
            }
            // The query is run through the archive helper, which returns the result set that
            // endQuery later releases.
            ResultSet rs = database.beginQuery(sqlSelect);
            // Only the first matching row is used. Any further rows with the same key are not
            // read.
            if (rs.next()) {
                //
                // Store the merchant account
                //
                setAccount(frameworkOrder.getMerchantName());

                //
                // Decrypt the stored checking account and routing numbers.
                //
                String encryptedAcctNum = ETillArchive.readString(rs, "CheckingAcctNumber");
                // Both bank numbers are read as stored, still encrypted, before any key is
                // requested.
                String encryptedRoutingNum = ETillArchive.readString(rs, "RoutingNumber");

                // A key is fetched only when at least one of the two columns is not null. If both
                // are null, both fields stay at their initial null.
                if (encryptedAcctNum != null || encryptedRoutingNum != null) {
                    KeyAdmin keyAdminInstance;
                    int[] decryptionKey = null;

                    try {
                        // Asks KeyAdmin for this cassette's 3DES key material. A null result is
                        // turned into an ETillInitException right away, before any decryption is
                        // tried.
                        keyAdminInstance = KeyAdmin.obtainCryptoKey("BankServACHCassette", "3DES");
                        if (keyAdminInstance == null) {
                            throw new ETillInitException("exception occurred while attempting to obtain the crypto key", 0);
                        }
                        // Decryption uses getSecondKey, while createRecord and updateRecord
                        // encrypt with getFirstKey from the same KeyAdmin lookup.
                        decryptionKey = keyAdminInstance.getSecondKey();

                        if (encryptedAcctNum != null) {
                            // The decrypted text is trimmed of leading and trailing whitespace
                            // before it is stored. Each column is decrypted only if it is not
                            // null, so one column may be filled while the other stays null.
                            setCheckingAcctNumber(PSCassetteUtil.decryptString(encryptedAcctNum, decryptionKey, true).trim());
                        }
                        if (encryptedRoutingNum != null) {
                            setCheckRoutingNumber(PSCassetteUtil.decryptString(encryptedRoutingNum, decryptionKey, true).trim());
                        }
                    }
                    catch (ETillAbortOperation abortExcept) {
                        // An ETillAbortOperation raised while getting the key or decrypting is
                        // replaced by an ETillInitException with a fixed message, so the original
                        // codes are not passed on. The finally block still ends the query.
                        throw new ETillInitException("exception occurred while attempting to decrypt the PAN", 0);
                    }
                }
                //
                // Gather other values from the result set
                //
                setBuyerName(ETillArchive.readString(rs,"BuyerName"));
                // The remaining columns are copied as they are, with no checks. Column names such
                // as StateProvince differ from the field names they fill.
                setStreetAddress(ETillArchive.readString(rs,"StreetAddress"));
                setStreetAddress2(ETillArchive.readString(rs,"StreetAddress2"));
                setCity(ETillArchive.readString(rs,"City"));
                setState(ETillArchive.readString(rs,"StateProvince"));
                setPostalCode(ETillArchive.readString(rs,"PostalCode"));
                setCountryCode(ETillArchive.readString(rs,"CountryCode"));
                setPhoneNumber(ETillArchive.readString(rs,"PhoneNumber"));
                setEmailAddress(ETillArchive.readString(rs,"EmailAddress"));
                // The check number comes back from its own column rather than being derived from
                // the order number again.
                setCheckNumber(ETillArchive.readString(rs,"CheckNumber"));
            }
            else {
                // No row matched the merchant name and order number, so nothing can be rebuilt.
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("BankServACH",
                                             "BankServACHOrder: Resurrection failed." +
                                             "\n\tPRC = 14" +
                                             "\n\tSRC = 23000");
                }

                // Logs message 4000 with no exception object, using the merchant name and order
                // number as inserts.
                ErrorLog.logError("BankServACH", "4000", null,
                        frameworkOrder.getMerchantName(),
                        frameworkOrder.getOrderNumber());

                // The abort leaves the fields at their initial nulls. The finally block still runs
                // endQuery before it propagates.
                throw new ETillAbortOperation((short) 14, (short) 23000);
            }
        }
        catch (SQLException exception) {

            // Only SQLException is handled here. Other exceptions leave the method directly after
            // the finally block runs.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: SQLException caught." +
                                         "\n\tPRC = 14" +
                                         "\n\tSRC = 23001");
            }

            // The SQLException itself is passed to the error log, because the abort thrown next
            // carries only the two codes.
            ErrorLog.logError("BankServACH", "4001",
                    exception,
                    frameworkOrder.getMerchantName(),
                    frameworkOrder.getOrderNumber());

            // Turns the database failure into PRC 14 and SRC 23001.
            throw new ETillAbortOperation((short) 14, (short) 23001);
        }
        finally {
            // endQuery runs after success, after a missing row and after a failure, releasing
            // whatever beginQuery opened.
            try {
                database.endQuery();
            }
            catch (SQLException exception) {

                // A failure while ending the query is traced and logged as 4002 but not rethrown.
                // It therefore never replaces an exception already on its way out, and never turns
                // a successful load into an error.
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("BankServACH",
                            "BankServACHOrder: SQL Exception caught." +
                            "\n\tPRC = 14" +
                            "\n\tSRC = 23005");
                }

                // Logs message 4002 with the exception and the order key. Execution then continues
                // normally.
                ErrorLog.logError("BankServACH", "4002",
                        exception,
                        frameworkOrder.getMerchantName(),
                        frameworkOrder.getOrderNumber());
            }
        }

        // Reached only if no exception left the try block.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.resurrectOrder()");
        }
    }

    /**
     * Create BankServACHOrder record in the database.
     *
     * @param connection Connection to use in creating this record.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void createRecord(Connection connection)
                    throws ETillAbortOperation {

        // Inserts one row of 14 columns, keyed by merchant name and order number. The connection
        // belongs to the caller, and this method neither commits nor closes it. The order of the
        // addString calls must match the column list in the INSERT.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.createRecord()");
        }

        // The statement text uses placeholders, so every value, including the key, is bound as a
        // parameter rather than written into the SQL text.
        try {
            //
            // Create BankServACH order record.
            //

            String sqlInsert = " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHOrder" + " (" +
                    "MerchantNumber" + ", " +
                    "OrderNumber" + ", " +
                    "BuyerName" + ", " +
                    "StreetAddress" + ", " +
                    "StreetAddress2" + ", " +
                    "City" + ", " +
                    "StateProvince" + ", " +
                    "PostalCode" + ", " +
                    "CountryCode" + ", " +
                    "PhoneNumber" + ", " +
                    "EmailAddress" + ", " +
                    "CheckingAcctNumber" + ", " +
                    "RoutingNumber" + ", " +
                    "CheckNumber" + ")" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The trace text comes from toString, which masks the account and routing numbers with
            // asterisks.
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("BankServACH",
                        "\n" + sqlInsert + "\n" +
                        "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                        "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n" +
                        this.toString());
            }

            //
            // Create prepared statement.
            //
            PreparedStatement pstmt = connection.prepareStatement(sqlInsert);

            //
            // Clear any parameters and populate with the required values.
            //
            pstmt.clearParameters();

            // JDBC parameter indexes start at 1. Each bind uses the current index and then
            // increments it, so the calls below fill placeholders 1 to 14 in column order.
            int index = 1;

            // The merchant name and order number take placeholders 1 and 2, forming the key that
            // resurrectOrder and deleteRecord later match on.
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);
            ETillArchive.addString(buyerName, pstmt, index++);
            ETillArchive.addString(streetAddress, pstmt, index++);
            ETillArchive.addString(streetAddress2, pstmt, index++);
            ETillArchive.addString(city, pstmt,index++);
            ETillArchive.addString(state, pstmt, index++);
            ETillArchive.addString(postalCode, pstmt, index++);
            ETillArchive.addString(countryCode, pstmt, index++);
            ETillArchive.addString(phoneNumber, pstmt, index++);
            // After the email address, the index stands at 12, so the checking account number goes
            // into the twelfth placeholder.
            ETillArchive.addString(emailAddress, pstmt, index++);

            KeyAdmin keyAdminInstance;

            // The key is requested after the first eleven values are bound. A null key aborts with
            // PRC 56 and SRC 23006. This goes straight out and not through the SQLException
            // handler, so no ErrorLog entry is written.
            keyAdminInstance = KeyAdmin.obtainCryptoKey("BankServACHCassette", "3DES");
            if (keyAdminInstance == null) {
                throw new ETillAbortOperation((short) 56, (short) 23006);
            }
            if (checkingAcctNumber != null) {
                // The account number is encrypted with the first key, passing 24 as the second
                // argument. When the field is null, an SQL NULL of type VARCHAR is bound instead,
                // and resurrectOrder later skips decrypting it.
                ETillArchive.addString(PSCassetteUtil.encryptString(checkingAcctNumber, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
            }
            else
                pstmt.setNull(index++, java.sql.Types.VARCHAR);
            if (checkRoutingNumber != null) {
                // The routing number is handled the same way, passing 16. Either branch advances
                // the index, so the check number always lands in placeholder 14.
                ETillArchive.addString(PSCassetteUtil.encryptString(checkRoutingNumber, 16, keyAdminInstance.getFirstKey()), pstmt, index++);
            }
            else
                pstmt.setNull(index++, java.sql.Types.VARCHAR);
            // The check number is stored as plain text in the last placeholder.
            ETillArchive.addString(checkNumber, pstmt, index++);

            //
            // Insert the row into the database table.
            //
            pstmt.executeUpdate();

            // Closes the statement after the insert has run.
            pstmt.close();
        }
        catch (SQLException exception) {

            // The trace includes the SQLException message. The abort thrown below carries only the
            // codes.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: SQLException caught." +
                                         "\n SQLException message = " + exception.getMessage() +
                                         "\n\tPRC = 14" +
                                         "\n\tSRC = 23002");
            }

            // Logs message 4003 with the exception and the order key.
            ErrorLog.logError("BankServACH", "4003",
                    exception,
                    frameworkOrder.getMerchantName(),
                    frameworkOrder.getOrderNumber());

            // Any SQL failure during prepare, bind or execute becomes PRC 14 and SRC 23002.
            throw new ETillAbortOperation((short) 14, (short) 23002);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.createRecord()");
        }
    }

    /**
     * Update BankServACHOrder record in the database.
     *
     * @param connection Connection to use in updating this record.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void updateRecord(Connection connection)
                    throws ETillAbortOperation
                    {

        // Rewrites the twelve non-key columns of the row matching merchant name and order number.
        // The row count from executeUpdate is not examined, so when no row matches, nothing
        // changes and no error is raised.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.updateRecord()");
        }

        try {
            //
            // Update BankServACH order record.
            //
            String sqlUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHOrder" +
                    " SET " +
                        "BuyerName" + "= ?, " +
                        "StreetAddress" + "= ?, " +
                        "StreetAddress2" + "= ?, " +
                        "City" + "= ?, " +
                        "StateProvince" + "= ?, " +
                        "PostalCode" + "= ?, " +
                        "CountryCode" + "= ?, " +
                        "PhoneNumber" + "= ?, " +
                        "EmailAddress" + "= ?, " +
                        "CheckingAcctNumber" + "= ?, " +
                        "RoutingNumber" + "= ?, " +
                        "CheckNumber" + "= ? " +
                    " WHERE " + "MerchantNumber" + " = ? AND " +
                        "OrderNumber" + " = ?";

            // As in createRecord, the trace uses toString, so the two bank numbers appear masked.
            if (Trace.isAnyoneTracing()) {
                Trace.traceDatabaseWrite("BankServACH",
                        "\n" + sqlUpdate + "\n" +
                        this.toString() + "\n" +
                        "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                        "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            //
            // Create prepared statement.
            //
            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);

            //
            // Clear any parameters and populate with the required values.
            //
            pstmt.clearParameters();

            // Placeholders 1 to 12 follow the SET list, and 13 and 14 are the WHERE key. The bind
            // order below must follow that sequence.
            int index = 1;

            // The buyer name takes placeholder 1, matching the first column in the SET list.
            ETillArchive.addString(buyerName, pstmt, index++);
            ETillArchive.addString(streetAddress, pstmt, index++);
            ETillArchive.addString(streetAddress2, pstmt, index++);
            ETillArchive.addString(city, pstmt, index++);
            ETillArchive.addString(state, pstmt, index++);
            ETillArchive.addString(postalCode, pstmt, index++);
            ETillArchive.addString(countryCode, pstmt, index++);
            ETillArchive.addString(phoneNumber, pstmt, index++);
            ETillArchive.addString(emailAddress, pstmt, index++);

            KeyAdmin keyAdminInstance;

            // The same key lookup as createRecord is done again on every update. A null result
            // aborts with PRC 56 and SRC 23006 without logging.
            keyAdminInstance = KeyAdmin.obtainCryptoKey("BankServACHCassette", "3DES");
            if (keyAdminInstance == null) {
                throw new ETillAbortOperation((short) 56, (short) 23006);
            }

            // The account number takes placeholder 10 and is encrypted with the first key using
            // 24, or bound as SQL NULL when the field is null.
            if (checkingAcctNumber != null)
                ETillArchive.addString(PSCassetteUtil.encryptString(checkingAcctNumber, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
            else
                pstmt.setNull(index++, java.sql.Types.VARCHAR);
            // The routing number takes placeholder 11 and is encrypted using 16, or bound as NULL
            // when the field is null.
            if (checkRoutingNumber != null) {
                ETillArchive.addString(PSCassetteUtil.encryptString(checkRoutingNumber, 16, keyAdminInstance.getFirstKey()), pstmt, index++);
            }
            else
                pstmt.setNull(index++, java.sql.Types.VARCHAR);

            // The check number takes placeholder 12, the last column in the SET list.
            ETillArchive.addString(checkNumber, pstmt, index++);
            // The merchant name takes placeholder 13, the first half of the WHERE key.
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
            // The order number takes placeholder 14, completing the key that picks the row.
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);

            //
            // Update the row in the database table.
            //
            pstmt.executeUpdate();

            // Closes the statement after the update has run.
            pstmt.close();
        }
        catch (SQLException exception) {

            // Mirrors the createRecord handler, using SRC 23003 and log message 4004.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: SQLException caught." +
                                         "\n SQLException message = " + exception.getMessage() +
                                         "\n\tPRC = 14" +
                                         "\n\tSRC = 23003");
            }

            // Logs message 4004 with the exception and the order key before aborting.
            ErrorLog.logError("BankServACH", "4004",
                    exception,
                    frameworkOrder.getMerchantName(),
                    frameworkOrder.getOrderNumber());

            // Any SQL failure during the update becomes PRC 14 and SRC 23003.
            throw new ETillAbortOperation((short) 14, (short) 23003);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.updateRecord()");
        }
    }

    /**
     * Delete this BankServACHOrder record from the database.
     *
     * @param connection Connection to use in deleting this record.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void deleteRecord(Connection connection)
                    throws ETillAbortOperation {

        // Deletes the row matching merchant name and order number through the caller's connection.
        // Like the other record methods, it leaves committing to the caller.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.deleteRecord()");
        }

        try {
            //
            // Delete BankServACHOrder table
            //
            String sqlDelete = " DELETE FROM " +
                    ETillArchive.geteTillDatabaseOwner() + "." + "BankServACHOrder" + " WHERE " +
                    "MerchantNumber" + " = ? AND " +
                    "OrderNumber" + " = ?";

            if (Trace.isAnyoneTracing()) {
                // Only the key values are traced. No order field is written out for a delete.
                Trace.traceDatabaseWrite("BankServACH",
                        "\n" + sqlDelete + "\n" +
                        "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n" +
                        "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");
            }

            //
            // Create prepared statement.
            //
            PreparedStatement pstmt = connection.prepareStatement(sqlDelete);

            //
            // Clear any parameters and populate with the required values.
            //
            pstmt.clearParameters();

            //
            // Primary key
            //
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            // Fixed indexes are used here because only the two key placeholders exist.
            ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

            //
            // Delete the row from the database table.
            //
            pstmt.executeUpdate();

            // Closes the statement after the delete. A key that matches no row is not treated as
            // an error.
            pstmt.close();
        }
        catch (SQLException exception) {

            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                                         "BankServACHOrder: SQLException caught." +
                                         "\n\tPRC = 14" +
                                         "\n\tSRC = 23004");
            }

            // Logs message 4005, then aborts with PRC 14 and SRC 23004.
            ErrorLog.logError("BankServACH", "4005",
                    exception,
                    frameworkOrder.getMerchantName(),
                    frameworkOrder.getOrderNumber());

            throw new ETillAbortOperation((short) 14, (short) 23004);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.deleteRecord()");
        }
    }

    /**
     * Handle a receive payment
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void receivePayment(ReceivePaymentRequest request, APIResponse response) throws ETillAbortOperation {

        // Always refuses the request. It traces, then throws PRC 55 and SRC 0 without touching the
        // response.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.receivePayment()");
        }

        //
        // Receive payment is not supported.
        //
        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("BankServACH",
                    "BankServACHOrder: ReceivePayment is not supported." +
                    "\n\tPRC = 55" +
                    "\n\tSRC = 0");

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.receivePayment()");
        }

        // Thrown after the exit trace, so the exit trace still appears when tracing is on.
        throw new ETillAbortOperation((short) 55, (short) 0);
    }

    /**
     * Capture request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     * @param pendingOp Pending operation (invalid on first entry, valid on retry after commit point)
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void acceptPayment(AcceptPaymentRequest request, APIResponse response, BankServACHPendingOperation pendingOp) throws ETillAbortOperation {

        // Handles two cases. In state 0 it is a first call: the order moves to state 1 and is
        // queued for creation, with an optional immediate approve. In state 4 it is a retry that
        // resumes the deposit from the pending operation. Every other state aborts with PRC 11 and
        // SRC 204.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.acceptPayment()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 0 &&
                frameworkOrder.getCurrentState() != 4)
        {
            // The trace message names only one state, but the test above lets both 0 and 4
            // through.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: AcceptPayment was requested but the order is not " +
                        "in ORDER_RESET state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            throw new ETillAbortOperation((short) 11, (short) 204);
        }
        // First call. The state change and the create-list entry happen before the optional
        // approve, so approve sees the order in state 1. The default return codes of 0 and 0 are
        // set before approve can overwrite them.
        if (frameworkOrder.getCurrentState() == 0) {
            //
            // set the order state to ORDER_ORDERED and commit the changes
            //
            frameworkOrder.setCurrentState(1);
            // The order is added to the current thread's commit point create list, so the commit
            // point handles creating it.
            Supervisor.getThreadCommitPoint().addToCreateList(frameworkOrder);

            //
            // default return codes
            //
            response.setReturnCodes((short) 0, (short) 0);

            //
            // if the approve flag is set then create the payment object and call approve
            //
            if (request.getApproveFlag()) {
                // The payment amount reuses the order's currency and exponent but takes its value
                // from the initial payment amount, so only the value can differ from the order
                // total. The approve call below passes a null pending operation, which is fine
                // because the state is now 1 and approve takes its first-time branch.
                Amount amount = new Amount(frameworkOrder.getAmount().getCurrency(), frameworkOrder.getInitialPaymentAmount(),
                        frameworkOrder.getAmount().getAmountExp10());

                //
                // Construct new payment object
                //
                Payment frameworkPayment = Supervisor.createPayment(frameworkOrder,
                                                                    frameworkOrder.getInitialPaymentNumber(),
                                                                    amount, request.getProtocolData());

                //
                // Construct approve request to pass in
                //
                ApproveRequest approveRequest = new ApproveRequest(request.getConnection(), frameworkPayment, amount, true,
                        request.getDepositFlag(), request.getBatchNumber(),
                        request.getFrameworkKeywords(), request.getProtocolData());

                //
                // Approve the new payment.
                //
                approve(approveRequest, response, null);
            }
        } else {
            //
            // We're being retried!
            //
            if (pendingOp == null) {
                // A retry in state 4 needs the pending operation. Without it, the same PRC 11 and
                // SRC 204 used for a wrong state is thrown.
                throw new ETillAbortOperation((short) 11, (short) 204);
            }

            // Retrieve the payment and retry the deposit().
            AcceptPaymentRequest acceptPaymentRequest = (AcceptPaymentRequest) pendingOp.getAPIRequest();
            // The payment is found through the order held in the stored AcceptPaymentRequest,
            // using the pending operation's transaction number. The current request is then passed
            // to deposit, not to approve.
            Payment frameworkPayment = acceptPaymentRequest.getOrder().getPayment(pendingOp.getTransactionNumber());

            if (frameworkPayment == null) {
                // A missing payment is raised as ETillCassetteException instead of an abort with
                // codes.
                throw new ETillCassetteException("BankServACHOrder.acceptPayment(retry): null payment!");
            }

            ((BankServACHPayment)frameworkPayment.getCassetteTransaction()).deposit(request, response, pendingOp);
        }
        // Both branches end here. On a first call without the approve flag, only the state change
        // and create-list entry have happened.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.acceptPayment()");
        }
    }

    /**
     * Approve (authorize) request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     * @param pendingOp Pending operation (invalid on first entry, valid on retry after commit point)
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void approve(ApproveRequest request, APIResponse response, BankServACHPendingOperation pendingOp) throws ETillAbortOperation {

        // State 1 is a normal approve, handed to the payment. State 4 is a retry that resumes a
        // deposit from the pending operation. Any other state aborts with PRC 11 and SRC 204.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.approve()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1 &&
                frameworkOrder.getCurrentState() != 4)
        {
            // The trace message describes the two accepted states. The exception code does not
            // tell them apart from any other rejected state.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: Approve was requested but the order is not " + "in ORDER_ORDERED or ORDER_PENDING state."
                        + "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        // In state 1, the payment comes from the request itself, and the pending operation is
        // ignored.
        if (frameworkOrder.getCurrentState() == 1) {
            //
            // Retrieve the payment object from the framework and delegate work to payment object
            //
            Payment frameworkPayment = (Payment)request.getTransaction();
            // The cast assumes the framework payment's cassette transaction is a
            // BankServACHPayment. Anything else throws ClassCastException.
            BankServACHPayment cassettePayment = (BankServACHPayment) (frameworkPayment.getCassetteTransaction());

            // The payment does the approval and fills in the response.
            cassettePayment.approve(request, response);
        } else {
            //
            // We're being retried!
            //
            if (pendingOp == null) {
                // A retry without a pending operation is rejected with the same codes used for a
                // wrong state.
                throw new ETillAbortOperation((short) 11, (short) 204);
            }

            // Retrieve the payment and retry the deposit().
            ApproveRequest approveRequest = (ApproveRequest) pendingOp.getAPIRequest();
            // On retry, the payment is taken from the ApproveRequest stored in the pending
            // operation. The current request then goes to deposit, as in acceptPayment.
            Payment frameworkPayment = (Payment) approveRequest.getTransaction();

            if (frameworkPayment == null) {
                // A null transaction in the stored request is reported as ETillCassetteException.
                throw new ETillCassetteException("BankServACHOrder.approve(retry): null payment!");
            }

            ((BankServACHPayment)frameworkPayment.getCassetteTransaction()).deposit(request, response, pendingOp);
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.approve()");
        }
    }

    /**
     * Approve reversal request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void approveReversal(ApproveReversalRequest request, APIResponse response) throws ETillAbortOperation {

        // Accepts only state 1 and has no retry path. When the state is right, the payment does
        // all the work.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.approveReversal()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: ApproveReversal was requested but the order is not " +
                        "in ORDERED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            // Rejects the request with PRC 11 and SRC 204.
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        //
        // Retrieve payment from API request and delegate work to payment object.
        //
        Payment frameworkPayment = (Payment)request.getTransaction();
        // The cassette payment is reached through the framework payment carried by the request,
        // with the same cast assumption as in approve.
        BankServACHPayment cassettePayment = (BankServACHPayment) (frameworkPayment.getCassetteTransaction());

        // The response is filled entirely by the payment. This method adds no return codes of its
        // own.
        cassettePayment.approveReversal(request, response);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.approveReversal()");
        }
    }

    /**
     * Deposit (capture) request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     * @param pendingOp Pending operation (invalid on first entry, valid on retry after commit point)
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void deposit(DepositRequest request, APIResponse response, BankServACHPendingOperation pendingOp ) throws ETillAbortOperation {

        // Accepts states 1 and 4. The pending operation is passed through unchanged, so the
        // payment decides how to handle a retry.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.deposit()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1 &&
                frameworkOrder.getCurrentState() != 4)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: Deposit was requested but the order is not " +
                        "in ORDER_ORDERED or ORDER_PENDING state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            // Rejects any other state with PRC 11 and SRC 204.
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        //
        // Retrieve payment from API request and delegate work to payment object.
        //
        Payment frameworkPayment = (Payment)request.getTransaction();
        BankServACHPayment cassettePayment = (BankServACHPayment) (frameworkPayment.getCassetteTransaction());

        // The payment performs the deposit and sets the response.
        cassettePayment.deposit(request, response, pendingOp);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.deposit()");
        }
    }

    /**
     * Deposit reversal request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     * @param pendingOp Pending operation (invalid on first entry, valid on retry after commit point)
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void depositReversal(DepositReversalRequest request, APIResponse response, BankServACHPendingOperation pendingOp) throws ETillAbortOperation {

        // Only state 1 passes the check, whatever other states the trace message names.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.depositReversal()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: DepositReversal was requested but the order is not " +
                        "in ORDER_ORDERED or ORDER_REFUNDABLE state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            // Rejects any other state with PRC 11 and SRC 204.
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        //
        // Retrieve payment from API request and delegate work to payment object.
        //
        Payment frameworkPayment = (Payment)request.getTransaction();
        BankServACHPayment cassettePayment = (BankServACHPayment) (frameworkPayment.getCassetteTransaction());

        // The pending operation is passed to the payment, as in deposit.
        cassettePayment.depositReversal(request, response, pendingOp);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.depositReversal()");
        }
    }

    /**
     * Refund (credit) request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void refund(RefundRequest request, APIResponse response ) throws ETillAbortOperation {

        // Refunds are always refused with PRC 55 and SRC 0, and the response is left unchanged.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.refund()");
        }

        //
        // Refunds (credits) are not supported.
        //
        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("BankServACH",
                    "BankServACHOrder: Refund is not supported." +
                    "\n\tPRC = 55" +
                    "\n\tSRC = 0");

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.refund()");
        }

        // Thrown after the exit trace.
        throw new ETillAbortOperation((short) 55, (short) 0);
    }

    /**
     * Refund reversal (credit reversal) request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void refundReversal(RefundReversalRequest request, APIResponse response) throws ETillAbortOperation {

        // Like refund, this always ends in PRC 55 and SRC 0 with no state checks.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.refundReversal()");
        }

        //
        // Refunds (credits) are not supported.
        //
        if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred("BankServACH",
                    "BankServACHOrder: Refund is not supported." +
                    "\n\tPRC = 55" +
                    "\n\tSRC = 0");

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.refundReversal()");
        }

        // Thrown after the exit trace, leaving the response as it was.
        throw new ETillAbortOperation((short) 55, (short) 0);
    }

    /**
     * Close order request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void closeOrder(CloseOrderRequest request, APIResponse response) throws ETillAbortOperation {

        // Accepts states 1 and 6, so an order that is already closed can be closed again. Whether
        // it may close depends on isCloseOrderAllowed. A zero result closes it, and anything else
        // becomes the SRC of an abort with PRC 11.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.closeOrder()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1 &&
                frameworkOrder.getCurrentState() != 6)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: CloseOrder was requested but the order is not " +
                        "in ORDER_ORDERED or ORDER_CLOSED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        // Returns 0 when closing is allowed, 204 when no payment is closed, or 205 when some
        // payment is still active.
        short tentativeReason = isCloseOrderAllowed();

        // On success the order moves to state 6 before it is either pruned or queued for update,
        // so the update writes the new state.
        if (tentativeReason == 0) {
            //
            //Set order state
            //
            frameworkOrder.setCurrentState(6);

            //
            // Update or delete the order depending on what we were requested to do.
            //
            if (request.getDeleteOrder()) {
                // With the delete flag set, the order is pruned through the Supervisor instead of
                // being updated.
                Supervisor.pruneOrder(frameworkOrder);
            }
            else {
                // Otherwise the changed order goes on the commit point's update list to be written
                // later.
                Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
            }
            //
            // Return success
            //
            response.setReturnCodes((short) 0, (short) 0);
        }
        else {
            // The refusal reason from isCloseOrderAllowed is traced as the SRC.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: CloseOrder was requested but " +
                        "their are either no payments associated with the order or " +
                        "the payments are not in CLOSED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = " + tentativeReason);
            }
            // The reason is passed on as the secondary code, for example PRC 11 with SRC 205 when
            // a payment is still active.
            throw new ETillAbortOperation(
                                    (short) 11,
                                    tentativeReason);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.closeOrder()");
        }
    }

   /**
    * Needs at least one payment in state 3 and no active payment. Payments in states {3,5} give 0,
    * {3,1} gives 205 from areThereActiveTransactions, and {5} or no payments at all gives 204.
    */
   private short isCloseOrderAllowed() {

       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.isCloseOrderAllowed()");
       }

       short result = 0;

       // closedCredits stays 0 in this method, so the test below depends only on closedPayments.
       int closedPayments = 0;
       int closedCredits = 0;

       //
       // Enumerate thru list of payments and count how many are in closed state.
       //
       Enumeration frameworkPaymentList = frameworkOrder.allPayments();
       while (frameworkPaymentList.hasMoreElements())
       {
           Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
           // Only state 3 counts toward the closed total.
           if (frameworkPayment.getCurrentState() == 3) {
               closedPayments++;
           }
       }

       //
       // There must be at least one closed payment.
       //
       if (closedPayments + closedCredits == 0) {
           // 204 is also the SRC the state checks use, so a caller sees the same code for "no
           // closed payment" as for a wrong order state.
           result = 204;
       }
       else {
           //
           // Close order is allowed only when there are no active payments.
           //
           result = areThereActiveTransactions();
       }

       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("BankServACH", "BankServACHOrder.isCloseOrderAllowed()");
       }

       return(result);
   }

   /**
    * Counts payments in any state other than 0, 3, 4 or 5, which means states 1, 2, 6 and any
    * unexpected value. It returns 205 if at least one is found, otherwise 0. activeCredits is
    * never incremented here, so 206 is not produced.
    */
   private short areThereActiveTransactions() {
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.areThereActiveTransactions()");
       }

       short result = 0;
       //Accounting variables
       int activePayments = 0;
       int activeCredits = 0;

       //
       // Enumerate thru list of payments and count how many are in an active state.
       //
       Enumeration frameworkPaymentList = frameworkOrder.allPayments();
       while (frameworkPaymentList.hasMoreElements()) {
           Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
           // states other than 5, 4, 3 and 0 count as active
           if (    (frameworkPayment.getCurrentState() != 5) &&
                   (frameworkPayment.getCurrentState() != 4) &&
                   (frameworkPayment.getCurrentState() != 3) &&
                   (frameworkPayment.getCurrentState() != 0)) {
               // For example, payments in states {3, 2} give one active payment, so closing is
               // refused with 205.
               activePayments++;
           }
       }

       //
       // return answer
       //
       if (activePayments != 0) {
           result = 205; }
       // Checked after the payment test, so a non-zero credit count would override 205 with 206.
       if (activeCredits != 0) {
           result = 206; }

       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("BankServACH", "BankServACHOrder.areThereActiveTransactions()");
       }

       return(result);
   }

   /**
    * Classifies each payment state: 0, 4 and 5 are skipped, 1, 2, 3 and 6 are counted, and any
    * other state throws ETillCassetteException, which escapes through cancelOrder. Any counted
    * payment gives 205, otherwise 0.
    */
   private short areThereNonVoidedTransactions() {
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.areThereNonVoidedTransactions()");
       }

       short result = 0;

       //Accounting variables
       int nonVoidPayments = 0;
       int nonVoidCredits = 0;

       //
       // Enumerate thru list of payments and count how many are in "non-void" state.
       //

       Enumeration frameworkPaymentList = frameworkOrder.allPayments();
       while (frameworkPaymentList.hasMoreElements()) {
           Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
           // Inside the switch, continue moves on to the next payment in the while loop, so no
           // case falls into the next one.
           switch (frameworkPayment.getCurrentState()) {
               case 0:
               case 4:
               case 5:
                   continue;
               case 1:
               case 2:
               case 3:
               case 6:
                   // For example, payments in states {4, 1} count one non-void payment, so
                   // cancelling is refused with 205.
                   nonVoidPayments++;
                   continue;
               default:
                   // An unexpected state stops the scan at once and propagates to cancelOrder, so
                   // no state change or commit-point entry happens.
                   throw new ETillCassetteException("Invalid payment state");
           }
       }

       //
       // return answer
       //
       if (nonVoidPayments != 0) {
           // nonVoidCredits is never incremented in this method, so the result is 0 or 205.
           result = 205; }
       if (nonVoidCredits != 0) {
           result = 206; }

       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("BankServACH", "BankServACHOrder.areThereNonVoidedTransactions()");
       }

       return(result);
   }

    /**
     * Cancel order request.
     *
     * @param request Request that started the transaction.
     * @param response Where to return information about the request.
     *
     * @exception ETillAbortOperation if an error occurs.
     */
    public void cancelOrder(CancelOrderRequest request, APIResponse response ) throws ETillAbortOperation {

        // Accepts states 1 and 5, so an order that is already cancelled can be cancelled again. It
        // succeeds only when no payment is in state 1, 2, 3 or 6.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.cancelOrder()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1 &&
                frameworkOrder.getCurrentState() != 5)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: CancelOrder was requested but the order is not " +
                        "in ORDER_ORDERED or ORDER_CANCELED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            // Rejects any other state with PRC 11 and SRC 204.
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        //
        // Check to see if there are any payments that have not been voided.
        //
        short tentativeReason = isCancelOrderAllowed();

        // On success the order moves to state 5 before it is pruned or queued for update.
        if (tentativeReason == 0) {
            //
            //Set order state
            //
            frameworkOrder.setCurrentState(5);

            //
            // Update or delete the order depending on what we were requested to do.
            //
            if (request.getDeleteOrder()) {
                // With the delete flag set, the order is pruned.
                Supervisor.pruneOrder(frameworkOrder);
            }
            else {
                // Otherwise the cancelled order is written when the commit point processes its
                // update list.
                Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
            }
            //
            // Return success
            //
            response.setReturnCodes((short) 0, (short) 0);
        }
        else {
            // The trace text mentions closed payments, but the reason here comes from the non-void
            // count.
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: CancelOrder was requested but " +
                        "their are either no payments associated with the order or " +
                        "the payments are not in CLOSED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = " + tentativeReason);
            }
            // Aborts with PRC 11 and the reason as SRC, which in practice is 205.
            throw new ETillAbortOperation(
                                    (short) 11,
                                    tentativeReason);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.cancelOrder()");
        }
    }

    /**
     * Passes the result of areThereNonVoidedTransactions through unchanged, including any
     * ETillCassetteException for an unknown payment state.
     */
    private short isCancelOrderAllowed() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.cancelOrderAllowed()");
        }

        short result = 0;

        //
        // Cancel order is allowed only when there are no non-void payments.
        //
        result = areThereNonVoidedTransactions();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.cancelOrderAllowed()");
        }

        return(result);
    }

    /**
     * Closes a payment at the cassette level after verifying the parent order's state.
     *
     * @exception ETillCassetteException if the order is not in a valid state.
     */
    public void closePayment(Payment frameworkPayment) {

        // Checks that the order is in state 1 or 6, then asks the payment to close itself. A wrong
        // state logs message 4006 and throws ETillCassetteException built from that message's
        // text, not an abort with codes.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.closePayment()");
        }

        //
        // If we're not called with the right order state, fail.
        //
        if (frameworkOrder.getCurrentState() != 1 &&
                frameworkOrder.getCurrentState() != 6)
        {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("BankServACH",
                        "BankServACHOrder: ClosePayment was requested but the order is not " +
                        "in ORDER_ORDERED or ORDER_CLOSED state." +
                        "\n\tPRC    = 11" +
                        "\n\tSRC    = 204" +
                        "\n\tState  = " + frameworkOrder.getCurrentState());
            }

            // The same vector is passed to both the log and lookupMessage, so the logged and
            // thrown texts carry the same five inserts: merchant, batch number, order number,
            // transaction number and order state as text.
            Vector vector = new Vector();
            vector.addElement(frameworkOrder.getMerchantName());
            vector.addElement(frameworkPayment.getBatchNumber());
            vector.addElement(frameworkOrder.getOrderNumber());
            vector.addElement(frameworkPayment.getTransactionNumber());
            // The state is converted to a String so that every element of the vector is text.
            vector.addElement(Integer.toString(frameworkOrder.getCurrentState()));

            ErrorLog.log(
                "BankServACH",
                "4006",
                vector
            );

            // Throws ETillCassetteException whose text is the looked-up message.
            throw new ETillCassetteException(ErrorLog.lookupMessage(
                                                "BankServACH",
                                                "4006",
                                                vector
                                            ));
        }

        //
        // Delegate work to payment object.
        //
        BankServACHPayment cassettePayment = (BankServACHPayment) (frameworkPayment.getCassetteTransaction());

        // Assumes the payment's cassette transaction is a BankServACHPayment, as the other
        // delegating methods do.
        cassettePayment.closePayment();

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.closePayment()");
        }
    }

    /**
     * Counts the payments that are in a valid (non-void) state.
     *
     * @return Number of valid payments
     */
    public int numValidPayments() {

        // Counts payments in states 1, 2, 3 and 6, the same set areThereNonVoidedTransactions
        // counts. Here any other state is simply skipped rather than causing an exception. For
        // example, states {1, 4, 6, 9} give 2.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServACHOrder.numValidPayments()");
        }

        int numPayments = 0;

        Enumeration payments = frameworkOrder.allPayments();

        while (payments.hasMoreElements()) {

            //
            // Get the current payments
            //
            Payment frameworkPayment = (Payment)(payments.nextElement());

            // Each call to getCurrentState in the test reads the state again; nothing is cached.
            if ( (frameworkPayment.getCurrentState() == 1) ||
                    (frameworkPayment.getCurrentState() == 2) ||
                    (frameworkPayment.getCurrentState() == 3) ||
                    (frameworkPayment.getCurrentState() == 6) ) {
                numPayments++;
            }

        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("BankServACH", "BankServACHOrder.numValidPayments()");
        }

        return numPayments;
    }

    /**
     * Retrieves the merchant account associated with this order
     *
     * @return Merchant account
     */
    public BankServACHAccount getAccount() {
        // Returns whatever was last assigned. After resurrection this is the raw result of
        // setAccount, which is not null-checked.
        return account;
    }

   /**
    * Obscure a string by setting all of its characters to asterisks
    */
   public String obscureData(String data) {

     // A null input returns null. An empty string returns an empty string, because the loop does
     // not run.
     if (data == null) return null;

     StringBuffer buffer = new StringBuffer(data);

     // Every position is overwritten, so the length is kept. For example, "123456789" becomes
     // "*********".
     for (int varIndex = 0; varIndex <= buffer.length() - 1; varIndex++)
        buffer.setCharAt(varIndex, '*');

     return buffer.toString();
   }


    //
    // Getters and setters
    //
    public String getBuyerName() {return buyerName;}
    public String getStreetAddress() {return streetAddress;}
    public String getStreetAddress2() {return streetAddress2;}
    public String getCity() {return city;}
    public String getState() {return state;}
    public String getPostalCode() {return postalCode;}
    public String getCountryCode() {return countryCode;}
    public String getPhoneNumber() {return phoneNumber;}
    public String getEmailAddress() {return emailAddress;}
    /**
     * Returns the plain, decrypted account number, not the masked form that toString shows.
     */
    public String getCheckingAcctNumber() {return checkingAcctNumber;}
    public String getCheckRoutingNumber() {return checkRoutingNumber;}
    public String getCheckNumber() {return checkNumber;}


    /**
     * The setters store values with no checks. The constructor's presence and postal-code rules
     * apply only to the values it copies in, and a setter can later put null or any length back.
     */
    public void setBuyerName(String value) {buyerName = value;}
    public void setStreetAddress(String value) {streetAddress = value;}
    public void setStreetAddress2(String value) {streetAddress2 = value;}
    public void setCity(String value) {city = value;}
    public void setState(String value) {state = value;}
    public void setPostalCode(String value) {postalCode = value;}
    public void setCountryCode(String value) {countryCode = value;}
    public void setPhoneNumber(String value) {phoneNumber = value;}
    public void setEmailAddress(String value) {emailAddress = value;}
    public void setCheckingAcctNumber(String value) {checkingAcctNumber = value;}
    public void setCheckRoutingNumber(String value) {checkRoutingNumber = value;}
    /**
     * The check number set here is what createRecord and updateRecord store, replacing the value
     * derived from the order number.
     */
    public void setCheckNumber(String value) {checkNumber = value;}

        /**
         * Retrieves and stores the merchant account for this order.
         *
         * @param merchantNumber Merchant's reference number for the account.
         */
        public void setAccount(String merchantNumber) {

                // Replaces the account with the lookup result, which may be null. Unlike the
                // new-order constructor, this throws no error when the lookup finds nothing.
                account = BankServACHAccount.retrieveAccount(merchantNumber);
        }

        /**
         * Returns the AccountNumber for this order's account
         *
         * @return Account number of the merchant.
         */
        public String accountNumber() {

                // Dereferences account directly, so a null account throws NullPointerException
                // here.
                return account.getAccountNumber();
        }


        /**
         * Adds up getAmount for payments in states 1, 2 and 3, leaving out 0, 4, 5, 6 and any
         * other state. For example, amounts 1000 in state 1, 500 in state 3 and 200 in state 5
         * give 1500. The sum uses int arithmetic, which wraps past Integer.MAX_VALUE.
         */
        public int getTotalAuthAmount() {
                int amount = 0;
                Enumeration frameworkPaymentList = frameworkOrder.allPayments();
                while (frameworkPaymentList.hasMoreElements())
                {
                        Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
                        if (frameworkPayment.getCurrentState() == 1 ||
                                        frameworkPayment.getCurrentState() == 2 ||
                                        frameworkPayment.getCurrentState() == 3) {
                                amount += frameworkPayment.getAmount();
                        }
                }
                return amount;
        }

    /**
     * Produces one "name = value" line per stored field, using the table column names, with null
     * fields shown as "null". The account and routing numbers go through obscureData, so the
     * database-write traces never show them in plain text.
     */
    public String toString() {
        return "BuyerName" + " = " + buyerName + "\n" +
                "StreetAddress" + " = " + streetAddress + "\n" +
                "StreetAddress2" + " = " + streetAddress2 + "\n" +
                "City" + " = " + city + "\n" +
                "StateProvince" + " = " + state + "\n" +
                "PostalCode" + " = " + postalCode + "\n" +
                "CountryCode" + " = " + countryCode + "\n" +
                "PhoneNumber" + " = " + phoneNumber + "\n" +
                "EmailAddress" + " = " + emailAddress + "\n" +
                "CheckingAcctNumber" + " = " + obscureData(checkingAcctNumber) + "\n" +
                "RoutingNumber" + " = " + obscureData(checkRoutingNumber) + "\n" +
                "CheckNumber" + " = " + checkNumber + "\n";
    }
}
