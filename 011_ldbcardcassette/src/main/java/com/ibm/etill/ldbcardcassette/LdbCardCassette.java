/*
 * Plugs a card-payment handler into a payment framework by extending Cassette. A static table says
 * how each incoming parameter is checked: string length and encoding, integer range, aliases, and
 * a Luhn digit check for $PAN. Lifecycle hooks hand configuration and startup work to static
 * methods of LdbCardAccount, and factory methods wrap the framework's orders, payments, credits
 * and batches in LdbCardOrder, LdbCardPayment, LdbCardCredit and LdbCardBatch. service() routes
 * each request by its type to the matching object, sends admin requests to LdbCardAccount by
 * token, and commits the thread's commit point once a handler returns normally. The table is
 * shared by every instance, and traceParameters reads it to decide which parameters to echo,
 * masking $PASSWORD and $PAN.
 */
package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.AdminRequest;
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
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.AliasValidationItem;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.IntegerValidationItem;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.StringValidationItem;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * LDB Card Core Cassette
 */
public final class LdbCardCassette extends Cassette implements LdbCardConstants
{
    /**
     * Product copyright
     */
    private final static String COPYRIGHT           =
        "(c) Copyright Sample Vendor Ltd 2000 - All Rights Reserved.";

    /**
     * LdbCardCassette defined parameter table
     */
    private final static Hashtable clsValidationTable    =   new Hashtable();

    static {

        /**
         *     Luhn Validation for Card Number, 12 to 19 digits
         */
        clsValidationTable.put("$PAN",
                               new LuhnStringValidationItem("$PAN",
                                                            (short) 1015,
                                                            false,
                                                            12,
                                                            19) );

        /**
         *     Card expiry
         */
        clsValidationTable.put("$EXPIRY",
                               new StringValidationItem("$EXPIRY",
                                                        (short) 1016,
                                                        false,
                                                        6,
                                                        6,
                                                        "8859_1") );

        /**
         *     Card brand
         */
        clsValidationTable.put("$BRAND",
                               new StringValidationItem("$BRAND",
                                                        (short) 1014,
                                                        false,
                                                        2,
                                                        40,
                                                        "8859_1") );

        /**
         *     Cardholder name is optional for card payment and credits
         */
        clsValidationTable.put("$CARDHOLDERNAME",
                               new StringValidationItem("$CARDHOLDERNAME",
                                                        (short) 10001,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /**
         *     Address line one
         */
        clsValidationTable.put("$AVS.STREETADDRESS",
                               new StringValidationItem("$AVS.STREETADDRESS",
                                                        (short) 1053,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /**
         *     Alias for address line one
         */
        clsValidationTable.put("$AVS.STREETADDR",
                               new AliasValidationItem("$AVS.STREETADDR",
                                                       "$AVS.STREETADDRESS"));

        /**
         *     City
         */
        clsValidationTable.put("$AVS.CITY",
                               new StringValidationItem("$AVS.CITY",
                                                        (short) 1054,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /**
         *     State or province is optional for all card payment requests
         */
        clsValidationTable.put("$AVS.STATEPROVINCE",
                               new StringValidationItem("$AVS.STATEPROVINCE",
                                                        (short) 1055,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /**
         *     Alias for state or province
         */
        clsValidationTable.put("$AVS.STATEPROV",
                               new AliasValidationItem("$AVS.STATEPROV",
                                                       "$AVS.STATEPROVINCE"));

        /**
         *     Country code
         */
        clsValidationTable.put("$AVS.COUNTRYCODE",
                               new StringValidationItem("$AVS.COUNTRYCODE",
                                                        (short) 1052,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /**
         *     Postal code
         */
        clsValidationTable.put("$AVS.POSTALCODE",
                               new StringValidationItem("$AVS.POSTALCODE",
                                                        (short) 1056,
                                                        false,
                                                        2,
                                                        80,
                                                        "UTF8") );

        /** 
         * Aliases for address elements for billing address
         */
        clsValidationTable.put("$BILL.STREETADDRESS",
                               new AliasValidationItem("$BILL.STREETADDRESS",
                                                       "$AVS.STREETADDRESS"));
        // Each $BILL entry, in long or short form, is an alias whose target is the $AVS entry for
        // the same field. For example, $BILL.COUNTRYCOD and $BILL.COUNTRYCODE both name
        // $AVS.COUNTRYCODE, in the same way that $AVS.STREETADDR and $AVS.STATEPROV name their
        // long forms above.
        clsValidationTable.put("$BILL.STREETADDR",
                               new AliasValidationItem("$BILL.STREETADDR",
                                                       "$AVS.STREETADDRESS"));
        // $BILL.CITY has a single spelling; its target $AVS.CITY has no short alias of its own
        // either.
        clsValidationTable.put("$BILL.CITY",
                               new AliasValidationItem("$BILL.CITY",
                                                       "$AVS.CITY"));
        clsValidationTable.put("$BILL.STATEPROVINCE",
                               new AliasValidationItem("$BILL.STATEPROVINCE",
                                                       "$AVS.STATEPROVINCE"));
        clsValidationTable.put("$BILL.STATEPROV",
                               new AliasValidationItem("$BILL.STATEPROV",
                                                       "$AVS.STATEPROVINCE"));
        clsValidationTable.put("$BILL.COUNTRYCODE",
                               new AliasValidationItem("$BILL.COUNTRYCODE",
                                                       "$AVS.COUNTRYCODE"));
        clsValidationTable.put("$BILL.COUNTRYCOD",
                               new AliasValidationItem("$BILL.COUNTRYCOD",
                                                       "$AVS.COUNTRYCODE"));
        // After this entry, every address field can be supplied under an $AVS name, a $BILL name
        // or a short spelling, and all of them name one of the five $AVS string items.
        clsValidationTable.put("$BILL.POSTALCODE",
                               new AliasValidationItem("$BILL.POSTALCODE",
                                                       "$AVS.POSTALCODE"));

        /**
         *     Currency code
         */
        clsValidationTable.put("$CURRENCY",
                               new StringValidationItem("$CURRENCY",
                                                        (short) 10002,
                                                        false,
                                                        3,
                                                        3,
                                                        "UTF8") );


        /***************************************************************************
         *
         *        Application User Name
         *
         ***************************************************************************/

        clsValidationTable.put("$USERID",
                               new StringValidationItem("$USERID",
                                                        (short) 10003,
                                                        false,
                                                        4,
                                                        10,
                                                        "UTF8") );

        /***************************************************************************
         *
         *        Optional Password
         *
         ***************************************************************************/

        clsValidationTable.put("$PASSWORD",
                               new StringValidationItem("$PASSWORD",
                                                        (short) 10004,
                                                        false,
                                                        4,
                                                        10,
                                                        "UTF8") );



        /***************************************************************************
         *
         *        Operational Parameters
         *
         ***************************************************************************/

        /***************************************************************************
         * LDB Card specific Identity Code
         *
         ***************************************************************************/

        clsValidationTable.put("$LDBCARDID",
                               new StringValidationItem("$LDBCARDID",
                                                        (short) 10005,
                                                        false,
                                                        4,
                                                        10,
                                                        "UTF8") );

        /***************************************************************************
         * LDB Card RMI URL
         *
         ***************************************************************************/

        clsValidationTable.put("$LDBCARDRMIURL",
                               new StringValidationItem("$LDBCARDRMIURL",
                                                        (short) 10006,
                                                        false,
                                                        4,
                                                        200,
                                                        "UTF8") );

        /***************************************************************************
         * Batch Close Time
         *
         * The close time is specified in seconds past midnight.
         *
         ***************************************************************************/

        clsValidationTable.put("$BATCHCLOSETIME",
                               new IntegerValidationItem("$BATCHCLOSETIME",
                                                         (short) 10007,
                                                         true,
                                                         new Integer(0),
                                                         new Integer(86399)) );

        /***************************************************************************
         * Minimum Batch Total
         *
         ***************************************************************************/

        clsValidationTable.put("$MINBATCHTOTAL",
                               new IntegerValidationItem("$MINBATCHTOTAL",
                                                         (short) 10008,
                                                         true,
                                                         new Integer(0),
                                                         null) );

        /***************************************************************************
         * Maximum Batch Size
         *
         * Defines the maximum number of transactions to be submitted in a batch.
         *
         ***************************************************************************/

        clsValidationTable.put("$MAXBATCHSIZE",
                               new IntegerValidationItem("$MAXBATCHSIZE",
                                                         (short) 10009,
                                                         true,
                                                         new Integer(0),
                                                         null) );


    }   //    End static

    /**
     * Verifies that the resource bundle ID supplied by the framework matches the cassette's.
     */
    public void setMessageID(String resourceBundleID)
    {
        // The check is an exact, case-sensitive String.equals with the literal as the receiver, so
        // a null resourceBundleID fails the comparison and takes the error path instead of raising
        // NullPointerException.
        if("LdbCard".equals(resourceBundleID) == false)
        {
            // Every trace call in this class sits behind Trace.isAnyoneTracing(), so message
            // strings such as this concatenation are built only while some trace is active.
            if(Trace.isAnyoneTracing() == true) {
                Trace.traceErrorOccurred("LdbCard",
                                         "LdbCardCassette Resource bundle ID from framework does not match the constant used in the cassette\n\tPRC = " + 15 + "\n\tSRC = " + 20001);
            }
            // The mismatch is logged as message 1001, with the ID actually received passed as an
            // extra value after the cassette name.
            ErrorLog.logError("LdbCard", "1001", null, "LdbCard", resourceBundleID);
            // setMessageID declares no throws clause, so ETillCassetteException must be an
            // unchecked exception; it leaves the method at once and the ID is never accepted.
            throw new ETillCassetteException();
        }

    }

    /**
     * Called by the framework during startup to resurrect configuration parameters for
     * the cassette.
     */
    public void readCassetteConfig()
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.readCassetteConfig()");
        }

        /**
         * Resurrect all configured accounts
         */
        LdbCardAccount.resurrectAccounts();

        // No try/finally surrounds resurrectAccounts(), so if that call throws ETillAbortOperation
        // the exception goes straight to the framework and this exit trace is not written.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.readCassetteConfig()");
        }
    }

    /**
     * This hook, like readCassetteConfig and initializeCassette, forwards to a static method of
     * LdbCardAccount. The cassette class has no instance fields, so account configuration is held
     * and checked on that side, not here.
     */
    public void verifyConfig()
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.verifyConfig()");
        }

        // Any ETillAbortOperation from verifyAccounts() propagates unchanged through the declared
        // throws clause, skipping the exit trace.
        LdbCardAccount.verifyAccounts();

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.verifyConfig()");
        }
    }

    /**
     * Called by the framework after the cassette as been resurrected, but before it is
     * notified to get ready to process transactions.  The cassette should use this opportunity
     * to initialize itself, do any last minute setup required for its configuration, or validate
     * that all pieces of the configuration are present and acceptable.
     */
    public void initializeCassette()
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.initializeCassette()");
        }
        // Only the accounts are set up here. The cassette has no instance fields and its
        // validation table is filled by the static initializer, so there is nothing else to
        // prepare.
        LdbCardAccount.initializeAccounts();

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.initializeCassette()");
        }
    }

    /**
     * Communications cassettes call this method so they can create an array of
     * unique communications paths.  Since this is not a communications cassette
     * we simply return an empty vector.
     */
    public Vector createComPoints()
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.createComPoints()");
        }

        /*****************************************************************************
         *        Create and return an empty vector
         *****************************************************************************/
        Vector anEmptyVector = new Vector();

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.createComPoints()");
        }
        // A fresh empty Vector on every call means the framework receives zero com points for this
        // cassette. createProtocolRequest and destroyComPoints below rely on that: one only raises
        // an error and the other does nothing.
        return anEmptyVector;
    }

    /**
     * This method is used by the framework to start the cassette
     * without restarting the framework.
     */
    public void start()
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.start()");
        }

        /*****************************************************************************
         *    This method only logs a message.
         *****************************************************************************/
        ErrorLog.logError("LdbCard", "1002", null);

        // Starting does nothing beyond logging message 1002; no method of LdbCardAccount,
        // LdbCardOrder or LdbCardBatch is called.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.start()");
        }
    }

    /**
     * Returns the static table itself rather than a copy, so every instance and caller sees the
     * same entries, and a change made through the result affects all of them. The integer items in
     * it bound $BATCHCLOSETIME to 0..86399, which are the seconds from midnight to one second
     * before the next midnight (24 × 3600 − 1 = 86399). $MINBATCHTOTAL and $MAXBATCHSIZE get a
     * lower bound of 0 and null where the close time has its upper bound.
     */
    public Hashtable getParameterValidationTable()
    {
        return(clsValidationTable);
    }

    public CassetteOrder newCassetteOrder(Order clsOrder, ParameterTable clsValidatedParameters )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.newCassetteOrder()");
        }

        // A new order gets a back reference to this cassette plus the validated parameter table,
        // and service() later recovers it through getCassetteOrder(). Both factory methods build
        // LdbCardOrder, which is what makes the cast in service() succeed.
        LdbCardOrder cassetteOrder = new LdbCardOrder(this, clsOrder, clsValidatedParameters);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.newCassetteOrder()");
        }
        return( cassetteOrder );
    }

    public CassetteOrder resurrectCassetteOrder(Order clsOrder)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.resurrectCassetteOrder()");
        }

        // Unlike newCassetteOrder, no validated parameter table is passed, so the two-argument
        // LdbCardOrder constructor works from the framework order and this cassette alone.
        LdbCardOrder cassetteOrder = new LdbCardOrder(this, clsOrder);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.resurrectCassetteOrder()");
        }
        return( cassetteOrder );
    }

    public CassetteTransaction newCassettePayment( Payment clsPayment, ParameterTable clsValidatedParameters )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.newCassettePayment()");
        }

        // Payments, unlike orders and batches, are built without a reference to this cassette;
        // only the framework Payment and its validated parameters are handed over.
        LdbCardPayment cassetteTransaction = new LdbCardPayment(clsPayment, clsValidatedParameters);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.newCassettePayment()");
        }
        return( cassetteTransaction );
    }

    public CassetteTransaction resurrectCassettePayment( Payment clsPayment )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.resurrectCassettePayment()");
        }

        // A resurrected payment likewise gets only the framework Payment, with no parameter table.
        LdbCardPayment cassetteTransaction = new LdbCardPayment(clsPayment);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.resurrectCassettePayment()");
        }
        return( cassetteTransaction );
    }

    public CassetteTransaction newCassetteCredit( Credit clsCredit, ParameterTable clsValidatedParameters )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.newCassetteCredit()");
        }

        // Credits follow the same pattern as payments: there is no cassette reference, and
        // validated parameters are passed only when the credit is new.
        LdbCardCredit    cassetteTransaction = new LdbCardCredit(clsCredit, clsValidatedParameters);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.newCassetteCredit()");
        }
        return( cassetteTransaction );
    }

    public CassetteTransaction resurrectCassetteCredit( Credit clsCredit )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.resurrectCassetteCredit()");
        }

        // The one-argument constructor is the resurrect path for credits, mirroring
        // resurrectCassettePayment.
        LdbCardCredit    cassetteTransaction = new LdbCardCredit(clsCredit);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.resurrectCassetteCredit()");
        }
        return( cassetteTransaction );
    }

    /**
     * Create a new Batch
     */
    public CassetteBatch newCassetteBatch( Batch clsBatch, ParameterTable clsValidatedParameters )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.newCassetteBatch()");
        }

        // Batches, like orders, receive this cassette as their first argument. service() recovers
        // the object by casting getCassetteBatch() to LdbCardBatch, so each batch it serves must
        // have been built here or in resurrectCassetteBatch, or the cast raises
        // ClassCastException.
        LdbCardBatch    cassetteBatch = new LdbCardBatch( this, clsBatch, clsValidatedParameters );

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.newCassetteBatch()");
        }
        return( cassetteBatch );
    }

    /**
     * Resurrect a cassette batch
     */
    public CassetteBatch resurrectCassetteBatch( Batch clsBatch )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.resurrectCassetteBatch()");
        }

        // The resurrect path passes no parameter table, matching the one-less-argument pattern
        // used for orders, payments and credits.
        LdbCardBatch    cassetteBatch =    new LdbCardBatch(this, clsBatch);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.resurrectCassetteBatch()");
        }
        return( cassetteBatch );
    }

    /**
     * Called to create a com point-specific protocol handler object.
     * In this case we do not support a communications request
     * so this method should never be called.
     */
    public ProtocolRequest createProtocolRequest( ETillConnection socketConn )
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.createProtocolRequest()");
        }

        /*******************************************************************************
         * This method should never be called, since this cassette has no com points
         *******************************************************************************/
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceErrorOccurred("LdbCard",
                                     "LdbCardCassette The createProtocolRequest() method was called.\n\tPRC = " + 15 + "\n\tSRC = " + 20000);
        }
        // Reaching this point is an error in every case. It is traced under the trace guard,
        // always logged as message 1000 with the method name as its insert, and then thrown below.
        ErrorLog.logError("LdbCard", "1000", null, "LdbCardCassette.createProtocolRequest()");

        // The same method name is put in a Vector so that ErrorLog.lookupMessage can fill message
        // 1000's insert. The exception text is therefore built from the same message number and
        // insert as the log entry just written.
        Vector vctParameters = new Vector();
        vctParameters.addElement("LdbCardCassette.createProtocolRequest()");
        // The method never returns normally, so its declared ProtocolRequest result is never
        // produced; any caller gets this ETillCassetteException instead.
        throw  new ETillCassetteException(ErrorLog.lookupMessage( "LdbCard",
                                                                  "1000",
                                                                  vctParameters ));
    }

    /**
     * Communications cassettes call their interrupt handler to disconnect all sockets
     * so we can assume this method is called to disconnect all con points.  Since we
     * do not support communications we return without doing anything.
     */
    public void destroyComPoints()
        throws ETillAbortOperation
    {
        // Because createComPoints hands out no com points, there is nothing to tear down; only
        // entry and exit are traced.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.destroyComPoints()");
        }

        /*****************************************************************************
         *        Nothing to do here
         *****************************************************************************/

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.destroyComPoints()");
        }
    }

    /**
     * The framework calls this method to request that the cassette terminate
     * without terminating the framework.
     */
    public void shutdown()
    {
        // Shutting down only logs message 1003. No account, order or batch is stopped or saved
        // here, unlike admin token 1276, which stops a single account.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.shutdown()");
        }
        /*****************************************************************************
         *        This method only logs a message.
         *****************************************************************************/
        ErrorLog.logError("LdbCard", "1003", null);

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.shutdown()");
        }
    }

    /**
     * This method is called to service a request instance.  We determine the type
     * of request and parse to the appropriate handler.
     *
     */
    public void service( CassetteRequest  request, CassetteResponse response )
        throws ETillAbortOperation
    {
        // Parameters are traced before dispatch and only while tracing is active. traceParameters
        // walks the whole protocol table and calls Trace.traceApiCommand without its own guard, so
        // it relies on this check.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.service()");
            traceParameters(request);
        }

        // Dispatch tests OrderRequest, then BatchRequest, then AdminRequest. Within each family
        // the subtype tests are tried in the order written and the first match wins, so a request
        // type that passed two tests would go to the earlier branch.
        if(request instanceof OrderRequest) {
            // This cast succeeds only when the order's cassette object came from newCassetteOrder
            // or resurrectCassetteOrder, which both build LdbCardOrder; anything else raises
            // ClassCastException before any handler runs.
            LdbCardOrder cassetteOrder = (LdbCardOrder)((OrderRequest)request).getOrder().getCassetteOrder();

            /** Determine whether the request is for a card type order */
            if(request instanceof ReceivePaymentRequest) {
                // Each order handler gets the request narrowed to its own type and the response
                // cast to APIResponse. A response of another class fails that cast before the
                // handler is called, so no commit follows.
                cassetteOrder.receivePayment((ReceivePaymentRequest) request, (APIResponse)response);
            }
            else if(request instanceof AcceptPaymentRequest) {
                cassetteOrder.acceptPayment((AcceptPaymentRequest) request, (APIResponse)response);
            }
            else if(request instanceof CancelOrderRequest) {
                cassetteOrder.cancelOrder((CancelOrderRequest) request, (APIResponse)response);
            }
            else if(request instanceof CloseOrderRequest) {
                cassetteOrder.closeOrder((CloseOrderRequest) request, (APIResponse)response);
            }
            else if(request instanceof ApproveRequest) {
                cassetteOrder.approve((ApproveRequest) request, (APIResponse)response);
            }
            else if(request instanceof ApproveReversalRequest) {
                cassetteOrder.approveReversal((ApproveReversalRequest)request, (APIResponse) response);
            }
            else if(request instanceof DepositRequest) {
                cassetteOrder.deposit((DepositRequest)request, (APIResponse) response);
            }
            else if(request instanceof DepositReversalRequest) {
                cassetteOrder.depositReversal((DepositReversalRequest)request, (APIResponse) response);
            }
            else if(request instanceof RefundRequest) {
                cassetteOrder.refund((RefundRequest)request, (APIResponse) response);
            }
            else if(request instanceof RefundReversalRequest) {
                cassetteOrder.refundReversal((RefundReversalRequest)request, (APIResponse)response);
            }
            else {
                if(Trace.isAnyoneTracing() == true) {
                    Trace.traceErrorOccurred("LdbCard",
                                             "LdbCardCassette Order request not recognized.\n\tPRC = " + 55 + "\n\tSRC = " + 0);
                }
                // An order request of an unlisted subtype is refused with ETillAbortOperation(55,
                // 0). Because the throw happens before the commit at the end of service(), nothing
                // is committed for it.
                throw  new ETillAbortOperation((short)55, (short)0);
            }
        }
        else if(request instanceof BatchRequest) {
            // Batch requests are routed the same way as orders: the cassette batch is cast to
            // LdbCardBatch, which newCassetteBatch and resurrectCassetteBatch both build, and then
            // the subtype tests pick one of four handlers.
            LdbCardBatch cassetteBatch = (LdbCardBatch)((BatchRequest)request).getBatch().getCassetteBatch();

            /** Figure out whether the request is for a batch type request */
            if(request instanceof BatchOpenRequest ) {
                cassetteBatch.batchOpen((BatchOpenRequest)request, (APIResponse)response);
            }
            else if(request instanceof BatchCloseRequest) {
                cassetteBatch.batchClose((BatchCloseRequest)request, (APIResponse)response);
            }
            else if(request instanceof BatchPurgeRequest) {
                cassetteBatch.batchPurge((BatchPurgeRequest)request, (APIResponse)response);
            }
            else if(request instanceof DeleteBatchRequest) {
                cassetteBatch.batchDelete((DeleteBatchRequest)request, (APIResponse)response);
            }
            else {
                if(Trace.isAnyoneTracing() == true) {
                    Trace.traceErrorOccurred("LdbCard",
                                             "LdbCardCassette Batch request not recognized.\n\tPRC = " + 55 + "\n\tSRC = " + 0);
                }
                // An unknown batch subtype gets the same 55, 0 refusal as an unknown order
                // subtype, again before any commit.
                throw  new ETillAbortOperation((short)55, (short)0);
            }
        }
        else if (request instanceof AdminRequest) {
            // Admin requests need no per-object lookup, because account handling lives in static
            // methods and instances of LdbCardAccount reached by merchant number in
            // processAdminRequest.
            serviceAdminRequest((AdminRequest) request, (APIResponse)response);
        }
        else {
            if(Trace.isAnyoneTracing() == true) {
                Trace.traceErrorOccurred("LdbCard",
                                         "LdbCardCassette Request not recognized.\n\tPRC = " + 55 + "\n\tSRC = " + 0);
            }
            // A request that is not an order, batch or admin request ends here with the same 55, 0
            // codes as the unlisted subtypes above.
            throw  new ETillAbortOperation((short)55, (short) 0);
        }

        /** Make sure any updates that we've made are saved */
        Supervisor.getThreadCommitPoint().commit();

        // The commit just above runs only when a handler returns normally. Any
        // ETillAbortOperation, cast failure or runtime exception from a handler or from an
        // unrecognized-request branch skips it, along with this exit trace.
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.service()");
        }
    }


    /**
     * Formats and writes to the WTF a trace of the provided Request parameters
     */
    private void traceParameters(CassetteRequest request)
    {
        // traceInfo holds the heading and paramInfo holds the name=value lines. paramInfo starts
        // as a single newline, which the length check at the end uses to tell whether anything was
        // added.
        StringBuffer traceInfo  = new StringBuffer("\nLdbCard Service Request:  ");
        StringBuffer paramInfo  = new StringBuffer("\n");

        // Only an APIRequest exposes protocol data here. Every other request kind gets the
        // "Unrecognized Request" heading and the placeholder line, with no parameters.
        if(request instanceof APIRequest) {
            traceInfo.append("APIRequest\n");
            ParameterTable clsParameters = ((APIRequest)request).getProtocolData();
            // A null protocol table is skipped, leaving paramInfo at its one-character start so
            // the placeholder text is written.
            if(clsParameters != null) {
                Enumeration enumParms        = clsParameters.keys();
                while( enumParms.hasMoreElements() ) {
                    String        parm = (String) enumParms.nextElement();
                    // Only names that are keys of clsValidationTable are echoed, so parameters
                    // this cassette does not define never reach the trace. Alias names such as
                    // $BILL.CITY are keys too, so they are printed under the name the caller used.
                    if(clsValidationTable.containsKey(parm)) {
                        Object    value;
                        value = clsParameters.get(parm);
                        paramInfo.append(parm + "=");
                        // If get returns null, the line still appears as the name and "=" followed
                        // by the newline, with no value.
                        if(value != null) {
                            // Each character of the password becomes one asterisk, so a
                            // four-character password is written as "****".
                            if(parm.equals("$PASSWORD") == true) {
                                /** For security reasons we do not write passsword to the WTF */
                                String value_s = value.toString();
                                for(int i = 0; i <  value_s.length(); i++) {
                                    paramInfo.append("*");
                                }
                            }
                            else if (parm.equals("$PAN") == true) {
                                /** We display only last four digits of PAN */
                                String value_s = value.toString();
                                // start marks where the PAN text begins inside paramInfo. After
                                // appending, stop is the index five before the end, and the loop
                                // masks from start to stop inclusive, leaving the last four
                                // characters. For a 16-digit PAN appended at start = 20, the
                                // length becomes 36 and stop = 31, so indexes 20 to 31 (12
                                // characters) become '*' and 4 digits stay visible.
                                int start = paramInfo.length();
                                paramInfo.append(value_s);
                                int stop = paramInfo.length() - 5;
                                for(int i = start;  i <= stop; i++) {
                                    paramInfo.setCharAt(i, '*');
                                }
                            }
                            else {
                                paramInfo.append(value.toString());
                            }
                        }
                        paramInfo.append("\n");
                    }
                }
            }
        }
        else {
            /** If we don't recognize the protocol, we don't write any parameters to the WTF */
            traceInfo.append("Unrecognized Request\n");
        }

        // Any echoed parameter adds at least its name, "=" and a newline, which takes the length
        // well past 2. A length under 2 therefore means only the starting newline is present, and
        // the placeholder text is written instead.
        if(paramInfo.length() < 2) {
            paramInfo.append("No cassette dependent protocol data was provided.\n");
        }
        // This call is not guarded here; its only caller, service(), invokes traceParameters
        // inside its own isAnyoneTracing() check.
        Trace.traceApiCommand("LdbCard", traceInfo.toString(), paramInfo.toString());
    }

    private void serviceAdminRequest(AdminRequest request, APIResponse response)
        throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.serviceAdminRequest()");
        }

        // The same AdminRequest goes to the validate switch or the process switch depending on
        // validationMode(). The two switches do not cover the same tokens, so behaviour differs by
        // pass as well as by token.
        if(request.validationMode() == true) {
            validateAdminRequest(request, response);
        }
        else {
            processAdminRequest(request, response);
        }

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.serviceAdminRequest()");
        }
    }

    private void validateAdminRequest( AdminRequest request, APIResponse response )
        throws ETillAbortOperation
    {
         if(Trace.isAnyoneTracing() == true) {
             Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.validateAdminRequest()");
        }

        // Only tokens 1259 and 1260 have validators in LdbCardAccount. Tokens 1261, 1273 and 1276,
        // which processAdminRequest does act on, fall to the default branch here and receive
        // return codes 0, 0.
        switch(request.getToken()) {
        case 1259:
            LdbCardAccount.validateCreateRequest(request, response);
            break;

        case 1260:
            LdbCardAccount.validateModifyRequest(request, response);
            break;

        default:
            /** We ignore all other requests in validation mode and return return code zero */
            response.setReturnCodes((short)0, (short)0);
            // Any other token, in validation mode, gets 0, 0 set directly on the response, and
            // LdbCardAccount is never called.
            break;
        }

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.validateAdminRequest()");
        }
    }

    private void processAdminRequest( AdminRequest request, APIResponse response )
        throws ETillAbortOperation
    {
         if(Trace.isAnyoneTracing() == true) {
             Trace.traceFunctionEntry("LdbCard", "LdbCardCassette.processAdminRequest()");
        }

        // Token 1259 builds a new LdbCardAccount from the request and response, and the
        // constructor does the work. The other listed tokens first look an account up by the
        // request's MERCHANTNUMBER value, then call modify, delete, stop or start on it.
        switch(request.getToken()) {
        case 1259:
            new LdbCardAccount(request, response);
            break;

        case 1260:
            // The MERCHANTNUMBER value is cast to String and passed straight to retrieveAccount,
            // and the result is used immediately; cases 1261, 1276 and 1273 repeat the same lookup
            // pattern with a different account method.
            LdbCardAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER")).modifyAccount(request, response);
            break;
        case 1261:
            LdbCardAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER")).deleteAccount(request, response);
            break;
        case 1276:
            LdbCardAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER")).stopAccount(request, response);
            break;
        case 1273:
            LdbCardAccount.retrieveAccount((String)request.getValue("MERCHANTNUMBER")).startAccount(request, response);
            break;

        default:
            /** We ignore all other requests and return return code zero */
            response.setReturnCodes((short)0, (short)0);
            // As in validation mode, unlisted tokens are answered with return codes 0, 0 and touch
            // no account.
            break;
        }

        if(Trace.isAnyoneTracing() == true) {
            Trace.traceFunctionExit("LdbCard", "LdbCardCassette.processAdminRequest()");
        }
    }


    /**
     * We use a locally overridden StringValidationItem to perform Luhn checksum
     * validation of the PAN.
     */
    public static class LuhnStringValidationItem extends StringValidationItem {

        /**
         * Two lookup rows are packed into one array. Index d (0..9) gives a digit's own value, and
         * index d + 10 gives the digit sum of 2d; for example, index 17 gives 5 because 7 × 2 = 14
         * and 1 + 4 = 5.
         */
        private final static int clsLuhnValue[] = { 0, 1, 2, 3, 4 , 5, 6, 7, 8, 9,         //    Values for digits not doubled
                                                    0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };        //    Values for digits doubled

        public LuhnStringValidationItem(String     parameterName,
                                        short    returnCode,
                                        boolean required,
                                        int    minimumLength,
                                        int    maximumLength )
        {
            // The encoding is fixed to "8859_1", so callers choose only the name, return code,
            // required flag and length range. The $PAN entry passes 1015, false, 12 and 19.
            super(parameterName,
                  returnCode,
                  required,
                  minimumLength,
                  maximumLength,
                  "8859_1");
        }

        /**
         * Validates input value's LUHN checksum.
         * @return a String.
         */
        public Object validateAndInsertValue( byte[] bytes, ParameterTable clsParameters )
            throws ETillAbortOperation
        {
            // The base class runs first, and the checksum is applied only to a non-null String it
            // returns. That same value is passed back unchanged once the checksum passes.
            String value = (String)super.validateAndInsertValue( bytes, clsParameters);

            if(value != null) {
                int i, doubleFlag, value_i, sum = 0;
                char value_c;
                // Digits are read from the right, and doubleFlag switches between 0 and 10 after
                // each digit, so the second, fourth and later alternating digits from the right
                // are looked up in the doubled row. Tracing "59": 9 adds clsLuhnValue[9] = 9, then
                // 5 adds clsLuhnValue[15] = 1, giving a sum of 10.
                for(i = value.length() - 1, doubleFlag = 0 ; i >= 0; i--) {
                    value_c = value.charAt(i);
                    if( ('0' <= value_c) && (value_c <= '9')) {
                        value_i = value_c - '0';
                        sum += clsLuhnValue[value_i + doubleFlag];
                        doubleFlag = (doubleFlag == 0) ? 10 : 0;
                    }
                    else {
                        // Any character outside 0-9, including a space or dash, stops the check
                        // with ETillAbortOperation carrying 6 and this item's returnCode, which is
                        // 1015 for $PAN.
                        throw new ETillAbortOperation((short) 6, returnCode);
                    }
                }
                // The empty if-branch is the accepting case: the sum must be non-zero and a
                // multiple of 10. A value made only of zeros sums to 0 and is refused, as is any
                // sum such as 23 that is not a multiple of 10.
                if( (sum != 0) && ((sum % 10) == 0) ) {
                }
                else {
                    // A checksum failure uses 7 with the same returnCode, so callers can tell a
                    // bad character (6) apart from a bad checksum (7).
                    throw new ETillAbortOperation((short) 7, returnCode);
                }
            }
            // A null from the base class is returned as null without any digit check; otherwise
            // the validated String is returned.
            return value;
        }
    }

}
