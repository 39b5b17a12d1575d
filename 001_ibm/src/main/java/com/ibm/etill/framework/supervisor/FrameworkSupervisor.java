/*
 * Central static entry point that payment commands use to get orders, payments, credits and
 * batches, and the payment-system cassette objects behind them. Orders are looked up first in a
 * sized cache and then in the database. New or loaded orders are cached and can be placed on the
 * calling thread's bound object list. Batches follow the same cache-then-database path through a
 * separate batch collection, and batch numbers are allocated per merchant from the largest known
 * number, falling back to random unused numbers. Every cassette-facing call resolves the cassette
 * from the payment system name, passes abort errors through unchanged, and turns any other
 * exception into a logged stop of that cassette plus an abort. The class also schedules and purges
 * timer and service queue work items and holds shared values such as the unique key counter and
 * the currency exponent table.
 */
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkPayServer;
import com.ibm.etill.framework.admin.FrameworkPaySystemAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.io.ComPoint;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ApprovalExpirationWorkItem;
import com.ibm.etill.framework.payapi.AsynchronousApproveWorkItem;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkBatch;
import com.ibm.etill.framework.payapi.FrameworkOrder;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.StopCassetteWorkItem;
import com.ibm.etill.framework.platform.PlatformCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FrameworkSupervisor maintains caches of objects and
 * offers lockouts to ensure single object use. It also
 * manages the batch collections.
 */
final public class FrameworkSupervisor {

    private static String Copyright() {
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
    } 
    
    /**
    * Size of the order cache.
    */
    private static final int orderCacheSize = 20;

    /**
     * Order cache shared by every order method here, keyed by an OrderKey made from merchant and
     * order number and constructed with a size of 20. releaseOrder gives an entry back through
     * release and removeOrder through force.
     */
    private static Cache orderCache = new Cache(orderCacheSize);

    /**
    * Doubles single quotes so a value can be placed inside an SQL string literal.
    */
    private static String escapeSqlLiteral(String value) {
        // Null passes through unchanged; otherwise each single quote becomes two, so AB'C becomes
        // AB''C inside the quoted merchant-name literal of the batch queries below.
        return value == null ? null : value.replace("'", "''");
    }

    /**
    * Returns an FrameworkOrder object.
    *
    * @param merchantnumber String
    * @param ordernumber String
    * @param retain boolean
    * @return com.ibm.etill.framework.payapi.FrameworkOrder
    * @exception com.ibm.etill.framework.payapi.ETillAbortOperation
    * @see com.ibm.etill.framework.payapi.FrameworkOrder
    */
    public static synchronized FrameworkOrder retrieveOrder(
        String merchantnumber,
        String ordernumber,
        boolean retain)
        throws ETillAbortOperation {

            // Trace calls throughout are wrapped in isAnyoneTracing, so the concatenated trace
            // text is only built when tracing is on.
            if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.retrieveOrder");

            // Create a proposed order key from the arguments.
            OrderKey key = new OrderKey(merchantnumber, ordernumber);

            // Does the order exist in the order cache.
            FrameworkOrder order = (FrameworkOrder) orderCache.get(key);

            // On a cache miss a fresh FrameworkOrder asks the database for itself. Its constructor
            // takes the order number first, the reverse of OrderKey. The order is cached only when
            // retrieveOrder reports success, so an unknown order never takes a cache slot.
            if (order == null) {
                // Create an order object
                order = new FrameworkOrder(key.getOrderNumber(), key.getMerchantNumber());

                // Attempt to retrieve the order from the DB.
                boolean found = order.retrieveOrder();

                // When the loaded order carries a persistent-fields key, the binary field stored
                // under that key is read, deserialized into an OrderRequest and attached before
                // the order is returned. Cache hits are returned as they are, without this step.
                if (found) {
                    // Order was found in the DB so add to cache.
                    orderCache.put(key, order);

                    // If the order has persistent fields then retrieve them
                    // and add them to the order object.
                    if (order.getPersistentFieldsKey() != null) {

                        // Retrieve persistent fields
                        byte[] serializedData =
                            ETillArchive.readBinaryField(order.getPersistentFieldsKey());

                        // Construct serializable objects
                        OrderRequest orderRequestObject =
                            (OrderRequest) ETillArchive.readSerializedObject(serializedData);

                        // Add to structure
                        order.setOrderRequestObject(orderRequestObject);

                    }
                    if (Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Order added to cache: " + order.toString());
                } else {
                    // order wasn't found in DB, set it to null
                    order = null;
                }
            } else {
                // Cache hit: the cached object itself is returned, so every caller shares the same
                // FrameworkOrder instance for this merchant and order number.
                if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Order found in cache: " + order.toString());
            }

            // With retain set, the order is also registered on the current payment server thread's
            // bound object list. A null result is never registered.
            if (order != null && retain) {
                // Put the order on the aquired list
                PaymentServerThread.getBoundObjectList().obtainOrder(order);
            }

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.retrieveOrder");

            // Null when the order is neither cached nor found in the database, so callers must
            // check before use.
            return order;
        }

        public static synchronized void releaseOrder(FrameworkOrder order) {

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.releaseOrder");

            // The key is rebuilt from the order's own merchant and order numbers, so it matches
            // the key the order was cached under. A null order fails here with a
            // NullPointerException.
            OrderKey key = new OrderKey(order.getMerchantNumber(), order.getOrderNumber());

            // Hands the key to the cache's release, the counterpart to the force call that
            // removeOrder makes.
            orderCache.release(key);

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.releaseOrder");
        }

        /**
        * Remove the order from cache 
        *
        * @param order 
        */
        public static synchronized void removeOrder(FrameworkOrder order) {

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.removeOrder");

            OrderKey key = new OrderKey(order.getMerchantNumber(), order.getOrderNumber());

            // Uses force rather than release, which is the only difference from releaseOrder.
            orderCache.force(key);

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.removeOrder");
        }

        /**
        * Creates an FrameworkOrder object.
        *
        * @param merchantnumber String
        * @param ordernumber String
        * @param paymenttype String
        * @param currency String
        * @param iamount String
        * @param amountexp10 String
        * @param orderdescription byte []
        * @param charset String
        * @param merchantOriginated boolean
        * @param orderURL String
        * @param successURL String
        * @param failureURL String
        * @param cancelURL String
        * @param serviceURL String
        * @param autoApprove int
        * @param paymentNumber String
        * @param paymentAmount String
        * @param autoDeposit boolean
        * @param splitAllowed boolean
        * @param batchNumber String
        * @param protocolData ParameterTable
        * @param transactionID String
        * @param orderData1 String
        * @param orderData2 String
        * @param orderData3 String
        * @param orderData4 byte[]
        * @param orderData5 byte[]
        * @return com.ibm.etill.framework.payapi.FrameworkOrder
        * @exception com.ibm.etill.framework.payapi.ETillAbortOperation
        * @see com.ibm.etill.framework.payapi.FrameworkOrder
        */
        public static synchronized FrameworkOrder createOrder(
            String merchantnumber,
            String ordernumber,
            String paymenttype,
            String currency,
            String iamount,
            String amountexp10,
            byte[] orderdescription,
            String charset,
            boolean merchantOriginated,
            String orderURL,
            String successURL,
            String failureURL,
            String cancelURL,
            String serviceURL,
            int autoApprove,
            String paymentNumber,
            String paymentAmount,
            boolean autoDeposit,
            boolean splitAllowed,
            String batchNumber,
            ParameterTable protocolData,
            String transactionID,
            String orderData1,
            String orderData2,
            String orderData3,
            byte[] orderData4,
            byte[] orderData5)
            throws ETillAbortOperation {

            // Create a proposed order key from the arguments.
            OrderKey key = new OrderKey(merchantnumber, ordernumber);

            // Does the order exist in the order cache.
            FrameworkOrder order = (FrameworkOrder) orderCache.get(key);

            // Only check the db if the user hasn't disabled it.
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "DCheck=" + ETill.getProperties().isDuplicateOrderCheck());
            // The database is consulted only when the duplicate-order-check property is on and the
            // cache missed. An order already in the cache counts as a duplicate whether or not the
            // property is on. With the property off and a cache miss, a database row with the same
            // numbers is not detected here.
            if (ETill.getProperties().isDuplicateOrderCheck() && order == null) {
                // Create an order object
                order = new FrameworkOrder(key.getOrderNumber(), key.getMerchantNumber());

                // Attempt to retrieve the order from the DB.
                boolean found = order.retrieveOrder();

                if (!found) {
                    // order wasn't found in DB, set it to null
                    order = null;
                }
            }

            // Duplicate path: the existing order is still put on the thread's bound object list
            // before message 0712 is logged and abort (8, 204) is thrown, so the thread holds it
            // even though the command fails.
            if (order != null) {
                // Put the order on the aquired list
                PaymentServerThread.getBoundObjectList().obtainOrder(order);

                // Order exists already so throw an exception
                if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("MPF", "Ordernumber " + ordernumber + " already exists for merchant " + merchantnumber);
                ErrorLog.logError("PMFramework", "0712", null, key.getOrderNumber(), key.getMerchantNumber());

                if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "ParameterError on a ReceivePayment command.  MerchantName = " + merchantnumber + " and OrderNumber = " + ordernumber + " matches those on an existing order");

                throw new ETillAbortOperation((short) 8, (short) 204);
            }

            // Create a new order object instance to represent this order
            order =
                new FrameworkOrder(
                ordernumber,
                merchantnumber);

                // This code won't be entered into unless this is the first time the command has been processed.
                // Otherwise an error will have been thrown by now.

                // set the payment system for the order
                order.setPaymentSystemName(paymenttype);

                // Assign amount to the order instance
                Amount orderAmount = new Amount(currency, iamount, amountexp10);
                // Currency, integer amount and exponent strings go into Amount exactly as
                // received; nothing in this method parses them.
                order.setAmount(orderAmount);

                // Assign the rest of the fields to the order
                order.setOrderDescription(orderdescription);
                order.setContentTypeCharset(charset);
                // The int is narrowed to short for the stored flag, so a value such as 65537 is
                // stored as 1. The following test uses the int itself: any non-zero value binds
                // the initial payment number, amount, deposit flag, split flag and batch number to
                // the order.
                order.setApproveFlag((short) autoApprove);

                // Was auto approve requested?
                if (autoApprove != 0) {

                    // set initial payment fields from order request
                    order.bindInitialPaymentFields(
                        paymentNumber,
                        paymentAmount,
                        autoDeposit,
                        splitAllowed,
                        batchNumber);
                }

                // set order fields
                order.setorderURL(orderURL);
                // The transaction ID and the five order data values are handed to their setters
                // unchanged, nulls included.
                order.setTransactionID(transactionID);
                order.setOrderData1(orderData1);
                order.setOrderData2(orderData2);
                order.setOrderData3(orderData3);
                order.setOrderData4(orderData4);
                // Every field is set before the cassette order is created below. The order is
                // cached and bound to the thread only after that creation returns, so a cassette
                // failure leaves nothing in the cache.
                order.setOrderData5(orderData5);

                // If this payment is flagged as merchant originated set it since we won't have any URLs
                // if that's the case. If merchant originated is flagged as true then we are safe to
                // assume we won't have any URLs.
                if (merchantOriginated) {

                    // Merchant-originated orders skip all four result URLs. orderURL above is set
                    // in both branches.
                    order.setMerchantOriginated();

                } else {

                    // Not merchant originated so store the 4 URLs
                    order.setsuccessURL(successURL);
                    order.setfailureURL(failureURL);
                    order.setcancelURL(cancelURL);
                    order.setserviceURL(serviceURL);
                }

                // Create the cassette's part of the order
                order.createCassetteOrder(protocolData);

                // Put the order into the cache
                orderCache.put(key, order);

                // Put the order on the aquired list
                PaymentServerThread.getBoundObjectList().obtainOrder(order);

                // return the order object to the caller
                return order;
        }

        /**
        * Creates an Payment object.
        *
        * @param order com.ibm.etill.framework.payapi.FrameworkOrder
        * @param paymentnumber String
        * @param amount com.ibm.etill.framework.payapi.Amount
        * @param protocolData ParameterTable
        * @return Payment
        * @exception com.ibm.etill.framework.payapi.ETillAbortOperation
        * @see com.ibm.etill.framework.payapi.Payment
        */
        public static synchronized Payment createPayment(
            FrameworkOrder order,
            String paymentnumber,
            Amount amount,
            ParameterTable protocolData)
            throws ETillAbortOperation {

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.createPayment");

            // An existing payment with this number decides between reuse, rejection and
            // replacement below.
            Payment payment = order.getPayment(paymentnumber);

            if (payment != null) {

                boolean canUseExisting = false;

                // States 0 to 3, 6 and 7 log 0713 and abort with (8, 205). States 4 and 5 let the
                // same Payment object be reset and reused. Any other state drops the reference, so
                // a new Payment is built below and registered on the order under the same number.
                switch (payment.getCurrentState()) {
                    case 0 :
                    case 1 :
                    case 2 :
                    case 3 :
                    case 6 :
                    case 7 :
                        // payment exists and cannot be reused
                        ErrorLog.logError(
                            "PMFramework",
                            "0713",
                            null,
                            paymentnumber,
                            order.getMerchantNumber(),
                            order.getOrderNumber());
                        throw new ETillAbortOperation((short) 8, (short) 205);

                    case 4 :
                    case 5 :

                        // these states are capable of entertaining a payment command
                        canUseExisting = true;
                        break;

                    default :
                        // any other state gets a new payment
                        payment = null;
                        break;
                }

                if (canUseExisting) {

                    // The reset runs before the new amount is applied, so whatever it clears, the
                    // amount set next survives. A reused payment goes onto the thread commit
                    // point's restore list instead of being flagged as a new transaction.
                    payment.resetPayment();

                    // We can reuse
                    payment.setAmount(amount);

                    // Matches when both numbers are the same reference, including both null, or
                    // equal strings. For example, two distinct String objects both holding 1 fail
                    // == but pass equals. For the order's initial payment the persistent-fields
                    // key indicator is set to 0.
                    if (paymentnumber == order.getInitialPaymentNumber()
                        || (paymentnumber != null && paymentnumber.equals(order.getInitialPaymentNumber()))) {
                        order.setPersistentFieldsKeyIndicator(0);
                    }
                    // Register the payment on the thread's restore list
                    Supervisor.getThreadCommitPoint().addToRestoreList(payment);

                    if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createPayment");

                    return payment;
                }
            }

            // create new payment
            payment = new Payment(order, paymentnumber);

            // New path: the amount is set and the cassette payment is created before the order
            // learns of the payment. If the cassette step aborts, the order never holds the
            // half-built payment.
            payment.setAmount(amount);

            payment.createCassettePayment(protocolData);

            order.newPayment(paymentnumber, payment);

            if (paymentnumber == order.getInitialPaymentNumber()
                || (paymentnumber != null && paymentnumber.equals(order.getInitialPaymentNumber()))) {
                order.setPersistentFieldsKeyIndicator(0);
            }
            // Marks the fresh payment as a new transaction, the counterpart of the restore-list
            // registration on the reuse path.
            payment.setNewTransaction(true);

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createPayment");

            return payment;
        }

        /**
        * Creates an Credit object.
        *
        * @param order com.ibm.etill.framework.payapi.FrameworkOrder
        * @param creditnumber String
        * @param amount com.ibm.etill.framework.payapi.Amount
        * @param protocolData ParameterTable
        * @return Credit
        * @exception com.ibm.etill.framework.payapi.ETillAbortOperation
        * @see com.ibm.etill.framework.payapi.Credit
        */
        public static synchronized Credit createCredit(
            FrameworkOrder order,
            String creditnumber,
            Amount amount,
            ParameterTable protocolData)
            throws ETillAbortOperation {

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.createCredit");

            Credit credit = order.getCredit(creditnumber);

            if (credit != null) {

                boolean canUseExisting = false;

                // Credit states use their own numbering. States 0, 1, 2 and 5 log 0714 and abort
                // with (8, 206). States 3 and 4 allow reuse. Any other state leads to a
                // replacement credit under the same number.
                switch (credit.getCurrentState()) {

                    case 0 :
                    case 1 :
                    case 2 :
                    case 5 :

                        // credit exists and cannot be reused
                        ErrorLog.logError(
                            "PMFramework",
                            "0714",
                            null,
                            creditnumber,
                            order.getMerchantNumber(),
                            order.getOrderNumber());
                        throw new ETillAbortOperation((short) 8, (short) 206);

                    case 3 :
                    case 4 :

                        // these states are capable of entertaining a credit command
                        canUseExisting = true;
                        break;

                    default :
                        // any other state gets a new credit
                        credit = null;
                        break;
                }

                if (canUseExisting) {

                    // Same reset-then-amount order and restore-list registration as reused
                    // payments. Credits have no initial-number check, so the persistent-fields
                    // indicator is not touched here.
                    credit.resetCredit();

                    // We can reuse
                    credit.setAmount(amount);

                    // Register the credit on the thread's restore list
                    Supervisor.getThreadCommitPoint().addToRestoreList(credit);

                    if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createCredit");

                    return credit;
                }
            }

            // create new credit
            credit = new Credit(order, creditnumber);

            // New credit: amount, then cassette credit, then registration on the order, then the
            // new-transaction flag. An abort from the cassette step leaves the order without the
            // credit.
            credit.setAmount(amount);

            credit.createCassetteCredit(protocolData);

            order.newCredit(creditnumber, credit);

            credit.setNewTransaction(true);

            if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createCredit");

            return credit;
        }


    /**
    * Looks up the cassette admin object for the payment system and fetches its cassette.
    * @param paymentSystem 
    */
    public static void releaseCassette(String paymentSystem) {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.releaseCassette");

        // Not synchronized and declares no abort. A null admin object would fail with
        // NullPointerException, and the cassette returned by getCassette is not kept.
        FrameworkCassetteAdmin cassetteAdmin = FrameworkCassetteAdmin.obtainObject(paymentSystem);
        cassetteAdmin.getCassette();

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.releaseCassette");
    }

    /**
     * Resolves the cassette through the payment system's admin object. A null cassette is logged
     * as 0209 with the payment system name as insert and becomes abort (2, 202), so every caller
     * gets either a non-null cassette or an abort.
     */
    private static Cassette lookUp(String paymentSystem) throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.lookUp");

        FrameworkCassetteAdmin cassetteAdmin = FrameworkCassetteAdmin.obtainObject(paymentSystem);

        Cassette foundCassette = cassetteAdmin.getCassette();

        if (foundCassette == null) {
            Vector inserts = new Vector();
            inserts.addElement(paymentSystem);
            ErrorLog.log("PMFramework", "0209", inserts);
            throw new ETillAbortOperation((short) 2, (short) 202);
        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.lookUp");

        return foundCassette;
    }

    /**
     * Public route to lookUp, with the same null-to-abort behaviour.
     */
    public static Cassette cassette(String paymentSystem) throws ETillAbortOperation {
        return lookUp(paymentSystem);
    }

    /**
     * Enumerates whatever FrameworkCassetteAdmin.getInstalledCassettes holds.
     */
    public static Enumeration installedCassettes() {
        return FrameworkCassetteAdmin.getInstalledCassettes().elements();
    }

    /**
     * Returns exactly the installed-cassettes enumeration, with no filtering by state.
     */
    public static Enumeration activeCassettes() {
        return installedCassettes();
    }

    /**
     * Shared failure handler. It prints the stack trace; when a cassette is given it prints it
     * again, logs info 0731 with the payment system name and queues a StopCassetteWorkItem for the
     * cassette's admin object on the service thread. With a null cassette only the first stack
     * trace is printed. An abort from queuing the stop item is replaced by
     * ETillFrameworkException, which no signature declares.
     */
    public static void handleCassetteInitializationException(Cassette cassette, Exception e) {

        try {

            ErrorLog.printStackTrace(e);

            if (cassette != null) {

                String cassetteName = cassette.getPaymentSystemName();

                ErrorLog.printStackTrace(e);

                Object[] parms = { cassetteName };

                ErrorLog.logInfo("PMFramework", "0731", parms);

                ServiceThread.addItemToList(new StopCassetteWorkItem(cassette.getCassetteAdminObject()));

            }

        } catch (ETillAbortOperation e1) {
            // queuing the stop work item failed
            throw new ETillFrameworkException();
        }
    }

    /**
     * Never returns normally: after the stop handling it throws abort (57, 601), or the
     * ETillFrameworkException from the handler escapes instead.
     */
    public static void handleCassetteRuntimeException(Cassette cassette, Exception e)
        throws ETillAbortOperation {

        handleCassetteInitializationException(cassette, e);

        throw new ETillAbortOperation((short) 57, (short) 601);
    }

    /**
     * Pattern shared by every cassette wrapper below: resolve the cassette through lookUp, call
     * into it, rethrow ETillAbortOperation untouched and route any other exception to
     * handleCassetteRuntimeException. Because that handler never returns, the null initial value
     * is returned only if the cassette itself returns null.
     */
    public static CassetteOrder createCassetteOrder(
        FrameworkOrder anOrder,
        ParameterTable protocolData)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.createCassetteOrder");

        Cassette cassette = FrameworkSupervisor.lookUp(anOrder.getPaymentSystemName());

        CassetteOrder order = null;

        try {

            order = cassette.newCassetteOrder(anOrder, protocolData);

        } catch (ETillAbortOperation e) {

            // This catch must stay ahead of the generic one. ETillAbortOperation is itself an
            // Exception, and without it cassette aborts would be turned into a cassette stop and
            // abort (57, 601).
            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createCassetteOrder");

        return order;

    }

    /**
     * Same wrapper pattern, asking the cassette to resurrect its part of an existing
     * FrameworkOrder instead of creating a new one.
     */
    public static CassetteOrder resurrectCassetteOrder(FrameworkOrder anOrder)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.resurrectCassetteOrder");

        Cassette cassette = FrameworkSupervisor.lookUp(anOrder.getPaymentSystemName());

        CassetteOrder order = null;

        try {

            order = cassette.resurrectCassetteOrder(anOrder);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.resurrectCassetteOrder");

        return order;

    }

    /**
     * Payments have no payment system of their own; the cassette is found through the owning
     * order's payment system name.
     */
    public static CassetteTransaction createCassettePayment(
        Payment aPayment,
        ParameterTable protocolData)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.createCassettePayment");

        Cassette cassette =
            FrameworkSupervisor.lookUp(aPayment.getOrder().getPaymentSystemName());

        CassetteTransaction payment = null;

        try {

            payment = cassette.newCassettePayment(aPayment, protocolData);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createCassettePayment");

        return payment;

    }

    /**
     * Resurrect variant for payments, again resolving the cassette through the payment's order.
     */
    public static CassetteTransaction resurrectCassettePayment(Payment aPayment)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.resurrectCassettePayment");

        Cassette cassette =
            FrameworkSupervisor.lookUp(aPayment.getOrder().getPaymentSystemName());

        CassetteTransaction payment = null;

        try {

            payment = cassette.resurrectCassettePayment(aPayment);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.resurrectCassettePayment");

        return payment;

    }

    /**
     * Credit creation wrapper; the cassette comes from the credit's order, as for payments.
     */
    public static CassetteTransaction createCassetteCredit(
        Credit aCredit,
        ParameterTable protocolData)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.createCassetteCredit");

        Cassette cassette = FrameworkSupervisor.lookUp(aCredit.getOrder().getPaymentSystemName());

        CassetteTransaction credit = null;

        try {

            credit = cassette.newCassetteCredit(aCredit, protocolData);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.createCassetteCredit");

        return credit;

    }

    /**
     * Resurrect variant for credits, with the same pass-through and stop handling.
     */
    public static CassetteTransaction resurrectCassetteCredit(Credit aCredit)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.resurrectCassetteCredit");

        Cassette cassette = FrameworkSupervisor.lookUp(aCredit.getOrder().getPaymentSystemName());

        CassetteTransaction credit = null;

        try {

            credit = cassette.resurrectCassetteCredit(aCredit);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.resurrectCassetteCredit");

        return credit;

    }

    // Batch Collection.
    private static BatchCollection batchCollection = new BatchCollection();

    /**
    * Puts a FrameworkBatch instance into the batch collection.
    */
    public static void initializeOpenBatch(BatchKey key, FrameworkBatch batch) {

        // Stores the batch with no database check and without the class lock that the other batch
        // methods take.
        batchCollection.put(key, batch);

    }

    /**
     * Same cache-then-database lookup as retrieveOrder, but with no retain option and no
     * bound-object registration. Returns null when the batch is neither in the collection nor
     * found by retrieveBatch, and only found batches are added to the collection.
     */
    public static synchronized FrameworkBatch retrieveBatch(
        String merchantNumber,
        String batchNumber)
        throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.retrieveBatch");

        // Create a new batch key
        BatchKey key = new BatchKey(merchantNumber, batchNumber);

        // Initialize batch object to null
        FrameworkBatch batch = null;

        // Look the batch up in the cache
        batch = batchCollection.get(key);

        if (batch == null) {

            // Create a new batch object and try and retrieve it
            batch = new FrameworkBatch(merchantNumber, batchNumber);

            boolean found = batch.retrieveBatch();

            if (found) {

                // Batch was retrieved so add to the list
                batchCollection.put(key, batch);

                if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Batch added to cache.");

            } else {

                // Finally batch not found so set it to null
                batch = null;

            }

        } else {

            if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Batch found in cache.");

        }

        // Return the batch to the caller
        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.retrieveBatch");

        return batch;
    }

    public static synchronized void releaseBatch(FrameworkBatch batch) {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.releaseBatch");

        // Create a new batch key
        BatchKey key = new BatchKey(batch.getMerchantNumber(), batch.getBatchNumber());

        // Hands the key to batchCollection.release, whereas removeBatch calls remove.
        batchCollection.release(key);

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.releaseBatch");

    }

    /**
    * Remove the batch from cache
    *
    * @param batch
    */
    public static synchronized void removeBatch(FrameworkBatch batch) {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.removeBatch");

        // Create a new batch key
        BatchKey key = new BatchKey(batch.getMerchantNumber(), batch.getBatchNumber());

        // Drops the batch's entry through batchCollection.remove. The key is rebuilt from the
        // batch itself, so a null batch throws NullPointerException above.
        batchCollection.remove(key);

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.removeBatch");

    }

    /**
     * All three batchesForAccount overloads delegate to the matching BatchCollection query under
     * the class lock, so they do not overlap with batch creation or removal here.
     */
    public static synchronized Vector batchesForAccount(String accountNumber) {

        return batchCollection.batchesForAccount(accountNumber);

    }

    public static synchronized Vector batchesForAccount(
        String merchantNumber,
        String accountNumber) {

        return batchCollection.batchesForAccount(merchantNumber, accountNumber);

    }

    public static synchronized Hashtable batchesForAccount(
        String merchantNumber,
        String paymentSystemName,
        String accountNumber) {

        // Unlike the other two overloads, this one returns a Hashtable, as BatchCollection
        // produces it.
        return batchCollection.batchesForAccount(merchantNumber, paymentSystemName, accountNumber);

    }

    /*
    * Tracks the largest batch number in use for each merchant.
    */
    private static class BatchNumberServer {

        /**
         * Merchant number to largest known batch number, as a decimal string. Entries appear only
         * after a database hit in initializeMerchant or a useBatchNumber call.
         */
        Hashtable maxExistingBatchNumbers = new Hashtable();

        /**
         * When the merchant has no batches in the view, this returns null and stores nothing, so
         * the database is queried again on the next call.
         */
        public synchronized String getLargestBatchNumber(String merchantNumber)
            throws ETillAbortOperation {

            String existingBatchNumber = (String) maxExistingBatchNumbers.get(merchantNumber);

            if (existingBatchNumber == null) {

                existingBatchNumber = initializeMerchant(merchantNumber);

            }

            return existingBatchNumber;

        }

        /**
         * Raises the stored maximum only when the new number is numerically larger: with 41
         * stored, 40 changes nothing and 42 replaces it. Both values go through Integer.parseInt,
         * so a non-numeric or out-of-range number throws NumberFormatException. When no maximum
         * exists at all, the number is stored without parsing.
         */
        public synchronized void useBatchNumber(String merchantNumber, String batchNumber)
            throws ETillAbortOperation {

            String existingBatchNumber = (String) maxExistingBatchNumbers.get(merchantNumber);

            if (existingBatchNumber == null) {

                existingBatchNumber = initializeMerchant(merchantNumber);
            }

            if (existingBatchNumber == null
                || Integer.parseInt(batchNumber) > Integer.parseInt(existingBatchNumber)) {

                maxExistingBatchNumbers.put(merchantNumber, batchNumber);
            }
        }

        private String initializeMerchant(String merchantNumber) throws ETillAbortOperation {

            // Build the SQL to retrieve the largest batch number
            String sqlQuery =
                "SELECT MAXBATCHNUMBER FROM "
                + ETillArchive.geteTillDatabaseOwner()
                + "."
                + "ETMAXBATCHVIEW"
                + " WHERE "
                + "MERCHANTNAME"
                + "= '"
                + escapeSqlLiteral(merchantNumber)
                + "' ORDER BY "
                + "MAXBATCHNUMBER"
                + " DESC "; // retrieve only the top 1

            // Initialize the max existing batch number to null
            String maxExistingBatchNumber = null;

            // Create an instance of ETillArchive
            ETillArchive database = new ETillArchive();

            try {
                // query with fetch limit = 1 to retrieve the top batch number
                ResultSet rs = database.beginQuery(sqlQuery, new Integer(1));

                // Only the first row is read; with the descending order it holds the largest
                // value. An empty result leaves the method returning null with nothing cached.
                if (rs.next()) {
                    // The column is read as an int and turned back into a string, so a stored 42
                    // becomes 42 as text. It is cached at once, so later calls skip the query.
                    maxExistingBatchNumber = Integer.toString(rs.getInt("MAXBATCHNUMBER"));
                    maxExistingBatchNumbers.put(merchantNumber, maxExistingBatchNumber);
                }

            } catch (SQLException e) {

                // SQL failures are logged as 0470 with the statement kind, view name and exception
                // text, then become abort (14, 0).
                Vector inserts = new Vector();
                inserts.addElement("Select");
                inserts.addElement("ETMAXBATCHVIEW");
                inserts.addElement(e.toString());
                ErrorLog.log("PMFramework", "0470", inserts);

                throw new ETillAbortOperation((short) 14, (short) 0);

            } finally {
                // endQuery runs on every path. If it throws, the ETillFrameworkException replaces
                // whatever result or exception the try block produced.
                try {
                    database.endQuery();
                } catch (Exception e) {
                    throw new ETillFrameworkException();
                }
            }

            return maxExistingBatchNumber;

        }
    }
    /**
     * Single shared instance. Its methods lock on itself, and createBatch calls them while already
     * holding the class lock.
     */
    private static BatchNumberServer batchNumberServer = new BatchNumberServer();

    /*
    * Creates a FrameworkBatch with a newly allocated batch number.
    */

    public static synchronized FrameworkBatch createBatch(
        String merchantNumber,
        String accountNumber,
        String paymenttype)
        throws ETillAbortOperation {

        FrameworkBatch returnValue = null;

        // Comes from the batchNumberServer map or, on first use for the merchant, from
        // ETMAXBATCHVIEW. Null means no batch is known for the merchant.
        String existingBatchNumber = batchNumberServer.getLargestBatchNumber(merchantNumber);

        String batchNumber = null;

        // With no known maximum the number is 1. Below 999999999 it is the maximum plus one, so 41
        // gives 42. At or above that ceiling batchNumber stays null and the random search below
        // runs.
        if (existingBatchNumber == null) {

            batchNumber = "1";

        } else if (Integer.parseInt(existingBatchNumber) < 999999999) {

            batchNumber = new String(Integer.toString(Integer.parseInt(existingBatchNumber) + 1));

        }

        // Largest batch number reached: try random unused numbers
        short attempts = 0;
        // Up to 10 random candidates from PseudoRandom.getUniformInt(1, 999999999) are tried. Each
        // is checked by a query on ETBATCH for this merchant, and the first with no matching row
        // is taken. If all 10 exist, batchNumber stays null.
        while (batchNumber == null && attempts < 10) {

            String candidateBatchNumber = new String(Integer.toString(PseudoRandom.getUniformInt(1, 999999999)));
            attempts++;

            // Build the SQL to retrieve a matching batch
            String sqlQueryOneBatch =
                "SELECT "
                    + "BATCHNUMBER"
                    + " FROM "
                    + ETillArchive.geteTillDatabaseOwner()
                    + "."
                    + "ETBATCH"
                    + " WHERE "
                    + "MERCHANTNAME"
                    + "= '"
                    + escapeSqlLiteral(merchantNumber)
                    + "' AND "
                    + "BATCHNUMBER"
                    + "= '"
                    + candidateBatchNumber
                    + "'";

            // Create an instance of ETillArchive
            ETillArchive database = new ETillArchive();

            try {
                // The candidate text comes from Integer.toString, so only the merchant number
                // needed quote escaping in this query.
                ResultSet rs = database.beginQuery(sqlQueryOneBatch);

                if (!rs.next()) {
                    // batch number not found in DB
                    batchNumber = candidateBatchNumber;
                }
            } catch (SQLException e) {

                // Same logging and abort (14, 0) as initializeMerchant, naming the ETBATCH table
                // instead of the view.
                Vector inserts = new Vector();
                inserts.addElement("Select");
                inserts.addElement("ETBATCH");
                inserts.addElement(e.toString());
                ErrorLog.log("PMFramework", "0470", inserts);

                throw new ETillAbortOperation((short) 14, (short) 0);

            } finally {
                // As in initializeMerchant, a failing endQuery replaces the loop's outcome with
                // ETillFrameworkException.
                try {
                    database.endQuery();
                } catch (Exception e) {
                    throw new ETillFrameworkException();
                }
            }
        }

        if (batchNumber != null) {

            // Delegates with null protocol data. The overload re-checks the cache and the database
            // for this number and aborts with (8, 207) if the incremented number already exists.
            returnValue = FrameworkSupervisor.createBatch(merchantNumber, accountNumber, batchNumber, paymenttype, null);
        }

        // Null only when the random search used all 10 attempts without finding a free number.
        return returnValue;

    }

    /**
    * Creates an FrameworkBatch object.
    *
    * @param merchantNumber String
    * @param accountNumber String
    * @param batchNumber String
    * @param paymenttype String
    * @param protocolData ParameterTable
    * @return com.ibm.etill.framework.payapi.FrameworkBatch
    * @exception com.ibm.etill.framework.payapi.ETillAbortOperation
    * @see com.ibm.etill.framework.payapi.FrameworkBatch
    */
    public static synchronized FrameworkBatch createBatch(
        String merchantNumber,
        String accountNumber,
        String batchNumber,
        String paymenttype,
        ParameterTable protocolData)
        throws ETillAbortOperation {

        // Create a new batch key
        BatchKey key = new BatchKey(merchantNumber, batchNumber);

        // Look the batch up in the cache
        FrameworkBatch batch = batchCollection.get(key);

        // Same existence probe as retrieveBatch, except the probe object also carries account
        // number and payment type. A batch found in either the collection or the database logs
        // 0715 and aborts with (8, 207).
        if (batch == null) {

            // Create a new batch object and try and retrieve it
            batch = new FrameworkBatch(merchantNumber, accountNumber, batchNumber, paymenttype);

            // Look up the batch in the DB.
            boolean found = batch.retrieveBatch();

            if (!found) {
                // Finally batch not found so set it to null
                batch = null;
            }
        }

        if (batch != null) {

            // Batch exists so return an error.
            ErrorLog.logError("PMFramework", "0715", null, batchNumber, merchantNumber);

            throw new ETillAbortOperation((short) 8, (short) 207);

        }

        // Create a new batch object instance to represent this batch
        batch = new FrameworkBatch(merchantNumber, accountNumber, batchNumber, paymenttype);

        // Create the cassette's part of the batch
        batch.createCassetteBatch(protocolData);

        // Put the batch into the cache
        batchCollection.put(key, batch);

        // Tell BatchNumberServer this batch number has been used
        batchNumberServer.useBatchNumber(merchantNumber, batchNumber);

        // Reached only after the cassette batch was created, then cached and recorded. A cassette
        // failure therefore leaves both the collection and the maximum-number map unchanged.
        return batch;
    }

    /**
     * Same wrapper pattern as the other cassette calls, without tracing; the cassette comes from
     * the batch's own payment system name.
     */
    public static CassetteBatch createCassetteBatch(Batch aBatch, ParameterTable protocolData)
        throws ETillAbortOperation {

        Cassette cassette = lookUp(aBatch.getPaymentSystemName());

        CassetteBatch batch = null;

        try {

            batch = cassette.newCassetteBatch(aBatch, protocolData);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        return batch;

    }

    /**
     * Resurrect variant for batches, with tracing and the same pass-through of aborts.
     */
    public static CassetteBatch resurrectCassetteBatch(Batch aBatch) throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.resurrectCassetteBatch");

        Cassette cassette = FrameworkSupervisor.lookUp(aBatch.getPaymentSystemName());

        CassetteBatch batch = null;

        try {

            batch = cassette.resurrectCassetteBatch(aBatch);

        } catch (ETillAbortOperation e) {

            throw e;

        } catch (Exception e) {

            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);

        }

        if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkSupervisor.resurrectCassetteBatch");

        return batch;

    }

     /**
    * Get a timestamp using the argument for timestamp.
    *
    * @param date long
    * @return java.sql.Timestamp
    */
    final public static Timestamp getTimestamp(long date) {

        // The argument is milliseconds since the epoch, passed straight to java.sql.Timestamp;
        // 1000 gives one second after the epoch.
        return new Timestamp(date);
    }

    /**
     * Public shared list read by systemShutdown, which casts every element to ComPoint. Anything
     * else placed here would fail that cast with ClassCastException.
     */
    public static Vector allComPoints = new Vector();

    /**
     * Server shutdown: stops the PayServer and commits the
     * payment server thread's commit point.
     */
    public static void systemShutdown() throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.systemShutdown");

        // shutdown PayServer
        FrameworkPayServer payServer = FrameworkPayServer.obtainObject();

        // The PayServer is stopped before the payment server thread's commit point is committed.
        // An ETillAbortOperation from either step leaves the method and skips the rest.
        payServer.stopObject();

        // commit the payment server thread's work
        PaymentServerThread.getCommitPoint().commit();

        // Walks the registered ComPoints; the loop body only casts each element.
        Enumeration comPoints = allComPoints.elements();
        while (comPoints.hasMoreElements()) {

            ComPoint point = (ComPoint) comPoints.nextElement();

        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.systemShutdown");
    }



    /**
     * Purges a cassette's pending work in three passes: the till timer thread's
     * removeItemsFromList for the cassette, then a scan for approval-expiration items bound to it,
     * then the service thread's list.
     */
    public static void removeAllWorkItems(Cassette cassette) {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.removeAllWorkItems");
        // The queue dumps before and after the purge are built only while tracing.
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", ETill.tillTimerThread().dumpQ());

        ETill.tillTimerThread().removeItemsFromList(cassette);

        // The scan walks the Vector returned by copyTimeSortedQueue and removes matches from the
        // timer thread one Timeable at a time.
        Vector timeritems = ETill.tillTimerThread().copyTimeSortedQueue();

        Enumeration e = timeritems.elements();

        Timeable t;

        while (e.hasMoreElements()) {

            t = (Timeable) e.nextElement();

            if (t.workItem() instanceof ApprovalExpirationWorkItem) {

                // Cassettes are compared by identity (==), so only items holding this exact
                // Cassette object are removed.
                if (t.workItem().getCassette() == cassette) {

                    if (Trace.isAnyoneTracing())
                        Trace.traceDebug("MPF", "Removing item for: " + t.workItem().getCassette().getPaymentSystemName());

                    ETill.tillTimerThread().removeItemFromList(t);

                }
            }
        }

        ServiceThread.removeItemsFromList(cassette);

        if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", ETill.tillTimerThread().dumpQ());
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.removeAllWorkItems");
    	}
    }

    public static void removeAsynchronousApproveWorkItems(
        String merchantNumber,
        Enumeration orderNumbers) {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkSupervisor.removeAsynchronousApproveWorkItems");
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", ETill.tillTimerThread().dumpQ());

        // The enumeration is drained into a Vector first because an Enumeration can be walked only
        // once. The order numbers are needed for every timer item and again for the service thread
        // call at the end.
        Vector localOrderNumbers = new Vector();
        while (orderNumbers.hasMoreElements())
            localOrderNumbers.addElement(orderNumbers.nextElement());

        Vector timeritems = ETill.tillTimerThread().copyTimeSortedQueue();

        Enumeration e = timeritems.elements();

        Timeable t;

        while (e.hasMoreElements()) {

            t = (Timeable) e.nextElement();

            if (t.workItem() instanceof AsynchronousApproveWorkItem) {

                AsynchronousApproveWorkItem wi =
                    (AsynchronousApproveWorkItem) t.workItem();

                // An item is removed only when both merchant and order number match. With merchant
                // M1 and orders 7 and 9, an item for M1 and 9 is removed, while one for M2 and 9
                // is kept. The inner loop stops after a removal because the item is already gone.
                if (wi.getMerchantNumber().equals(merchantNumber)) {

                    Enumeration eo = localOrderNumbers.elements();
                    while (eo.hasMoreElements()) {

                        String num = (String) eo.nextElement();
                        if (wi.getOrderNumber().equals(num)) {

                            if (Trace.isAnyoneTracing())
                                Trace.traceDebug(
                                    "MPF",
                                    "Removing item for: "
                                        + wi.getCassette().getPaymentSystemName()
                                        + " "
                                        + merchantNumber
                                        + " "
                                        + num);

                            ETill.tillTimerThread().removeItemFromList(t);

                            break;
                        }
                    }
                }
            }
        }

        // The service thread gets a fresh enumeration over the same local list.
        ServiceThread.removeAsynchronousApproveItemsFromList(
            merchantNumber,
            localOrderNumbers.elements());

        if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", ETill.tillTimerThread().dumpQ());
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkSupervisor.removeAsynchronousApproveWorkItems");
    	}
    }

    public static void scheduleAsynchronousApprove(
            FrameworkOrder order,
            Cassette cassette,
            ParameterTable frameworkKeywords,
            ParameterTable protocolData) {

    	// The delay is in seconds. Zero queues the approve on the service queue at once; any other
    	// value creates a timer item due at the current time plus delay times 1000, so 30 gives
    	// 30000 ms later. A negative value also takes the timer path, with a due time already
    	// past.
    	long delay = ETill.getProperties().getAsynchronousApproveDelayTimeInSeconds();

    	if (delay == 0) {

    	    Supervisor.addItemToServiceQueue(
            	new AsynchronousApproveWorkItem(order, cassette, frameworkKeywords, protocolData));

    	} else
            Supervisor.addItemToTimerQueue (
                new TimeableTransaction(new AsynchronousApproveWorkItem(order, cassette, frameworkKeywords, protocolData),
                				System.currentTimeMillis() + (delay * 1000)));
    }

    public static void handleRuntimeError(ETillRuntimeException e) {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.handleRuntimeError");

        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Fatal Error: Immediate termination");
        // Only ETillCassetteException is handed to the platform code's cassette shutdown handler;
        // any other runtime error produces only the trace output.
        if (e instanceof ETillCassetteException) {

            PlatformCode.getMyPlatform().myHandleShutdownCassetteException(
                (ETillCassetteException) e);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.handleRuntimeError");
    }

/**
 * Returns a unique key for use in persistent database searches without
 * doing a db lookup. Key is an increasing number based on system time.
 */
    public static String getUniqueKey() {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.getUniqueKey");

    	String result = null;
    	// The counter is read and incremented under uniqueKeyLock rather than the class lock, so
    	// each call within one run gets a distinct, increasing value without waiting on cache
    	// operations.
    	synchronized(uniqueKeyLock) {
            result = String.valueOf(uniqueKeyCounter++);
    	}

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.getUniqueKey");

        return result;
    }

    private static Object uniqueKeyLock = new Object();

    /**
     * Starts at the start-up time in milliseconds multiplied by 1000. A start at 5000 ms gives
     * 5000000 as the first key, then 5000001.
     */
    private static long uniqueKeyCounter = System.currentTimeMillis() * 1000;

    /**
     * Null until initializeCurrencyToExponentTable has run. Being protected in a final class, it
     * can be read directly by code in the same package.
     */
    protected static Hashtable currencyToExponentTable = null;

    /**
     * The payment system must exist for the merchant (else 0472 and abort 2, 603) and be active
     * (else 0473 and abort 57, 603).
     */
    private static void validate(
        String paymentSystemName,
        String merchantNumber,
        String accountNumber)
        throws ETillAbortOperation {

        // check payment system

        FrameworkPaySystemAdmin paySys =
            FrameworkPaySystemAdmin.obtainObject(paymentSystemName, merchantNumber);

        if (paySys == null) {

            ErrorLog.logError("PMFramework", "0472", null, "PAYSYSTEM");

            throw new ETillAbortOperation((short) 2, (short) 603);
        }

        if (!paySys.getActive()) {

            ErrorLog.logError("PMFramework", "0473", null, "PAYSYSTEM");

            throw new ETillAbortOperation((short) 57, (short) 603);
        }

        // The account is checked only when an account number is given: a missing account gives
        // 0472 and abort (2, 604), an inactive one 0473 and abort (57, 604).
        if (accountNumber != null) {

            FrameworkAccountAdmin account =
                FrameworkAccountAdmin.obtainObject(
                    paymentSystemName,
                    merchantNumber,
                    accountNumber);

            if (account == null) {

                ErrorLog.logError("PMFramework", "0472", null, "ACCOUNT");

                throw new ETillAbortOperation((short) 2, (short) 604);
            }

            if (!account.getActive()) {

                ErrorLog.logError("PMFramework", "0473", null, "ACCOUNT");

                throw new ETillAbortOperation((short) 57, (short) 604);
            }
        }
    }

    /**
     * Runs the payment system and account checks against the order's own three values.
     */
    public static void validateDependencies(Order order) throws ETillAbortOperation {

        validate(
            order.getPaymentSystemName(),
            order.getMerchantNumber(),
            order.getAccountNumber());
    }

    /**
     * Same checks for a batch, using the batch's payment system, merchant and account numbers.
     */
    public static void validateDependencies(Batch batch) throws ETillAbortOperation {

        validate(
            batch.getPaymentSystemName(),
            batch.getMerchantNumber(),
            batch.getAccountNumber());
    }

    /**
     * Builds the table mapping numeric currency codes to amount exponents.
     */
    protected static synchronized void initializeCurrencyToExponentTable() {

    	// Built only once. Entries go into a local Hashtable and the field is assigned only after
    	// every entry is in, so later calls find it non-null and return. Values are exponent
    	// strings: for example key 048 maps to -3 and 020 to 0.
    	if (currencyToExponentTable == null) {

            Hashtable ht = new Hashtable();

            ht.put("004", "-2");
            ht.put("008", "-2");
            ht.put("012", "-2");
            ht.put("020", "0");
            ht.put("024", "-2");
            ht.put("031", "-2");
            ht.put("032", "-2");
            ht.put("036", "-2");
            ht.put("040", "-2");
            ht.put("044", "-2");
            ht.put("048", "-3");
            ht.put("050", "-2");
            ht.put("051", "-2");
            ht.put("052", "-2");
            ht.put("056", "0");
            ht.put("060", "-2");
            ht.put("064", "-2");
            ht.put("068", "-2");
            ht.put("070", "-2");
            ht.put("072", "-2");
            ht.put("076", "-2");
            ht.put("084", "-2");
            ht.put("090", "-2");
            ht.put("096", "-2");
            ht.put("100", "-2");
            ht.put("104", "-2");
            ht.put("108", "0");
            ht.put("112", "0");
            ht.put("116", "-2");
            ht.put("124", "-2");
            ht.put("132", "-2");
            ht.put("136", "-2");
            ht.put("144", "-2");
            ht.put("152", "0");
            ht.put("156", "-2");
            ht.put("170", "-2");
            ht.put("174", "0");
            ht.put("180", "-2");
            ht.put("188", "-2");
            ht.put("191", "-2");
            ht.put("192", "-2");
            ht.put("196", "-2");
            ht.put("203", "-2");
            ht.put("208", "-2");
            ht.put("214", "-2");
            ht.put("218", "-2");
            ht.put("222", "-2");
            ht.put("226", "-2");
            ht.put("230", "-2");
            ht.put("231", "-2");
            ht.put("232", "-2");
            ht.put("233", "-2");
            ht.put("238", "-2");
            ht.put("242", "-2");
            ht.put("246", "-2");
            ht.put("250", "-2");
            ht.put("262", "0");
            ht.put("268", "-2");
            ht.put("270", "-2");
            ht.put("276", "-2");
            ht.put("280", "-2");
            ht.put("288", "-2");
            ht.put("292", "-2");
            ht.put("300", "0");
            ht.put("320", "-2");
            ht.put("324", "0");
            ht.put("328", "-2");
            ht.put("332", "-2");
            ht.put("340", "-2");
            ht.put("344", "-2");
            ht.put("348", "-2");
            ht.put("352", "-2");
            ht.put("356", "-2");
            ht.put("360", "-2");
            ht.put("364", "-2");
            ht.put("368", "-3");
            ht.put("372", "-2");
            ht.put("376", "-2");
            ht.put("380", "0");
            ht.put("388", "-2");
            ht.put("392", "0");
            ht.put("398", "-2");
            ht.put("400", "-3");
            ht.put("404", "-2");
            ht.put("408", "-2");
            ht.put("410", "0");
            ht.put("414", "-3");
            ht.put("417", "-2");
            ht.put("418", "-2");
            ht.put("422", "-2");
            ht.put("426", "-2");
            ht.put("428", "-2");
            ht.put("430", "-2");
            ht.put("434", "-3");
            ht.put("440", "-2");
            ht.put("442", "0");
            ht.put("446", "-2");
            ht.put("450", "0");
            ht.put("454", "-2");
            ht.put("458", "-2");
            ht.put("462", "-2");
            ht.put("466", "-2");
            ht.put("470", "-2");
            ht.put("478", "-2");
            ht.put("480", "-2");
            ht.put("484", "-2");
            ht.put("496", "-2");
            ht.put("498", "-2");
            ht.put("504", "-2");
            ht.put("508", "-2");
            ht.put("512", "-3");
            ht.put("516", "-2");
            ht.put("524", "-2");
            ht.put("528", "-2");
            ht.put("532", "-2");
            ht.put("533", "-2");
            ht.put("548", "0");
            ht.put("554", "-2");
            ht.put("558", "-2");
            ht.put("566", "-2");
            ht.put("578", "-2");
            ht.put("586", "-2");
            ht.put("590", "-2");
            ht.put("598", "-2");
            ht.put("600", "0");
            ht.put("604", "-2");
            ht.put("608", "-2");
            ht.put("616", "-2");
            ht.put("620", "0");
            ht.put("624", "-2");
            ht.put("626", "0");
            ht.put("634", "-2");
            ht.put("642", "-2");
            ht.put("643", "-2");
            ht.put("646", "0");
            ht.put("654", "-2");
            ht.put("678", "-2");
            ht.put("682", "-2");
            ht.put("690", "-2");
            ht.put("694", "-2");
            ht.put("702", "-2");
            ht.put("703", "-2");
            ht.put("704", "-2");
            ht.put("705", "-2");
            ht.put("706", "-2");
            ht.put("710", "-2");
            ht.put("716", "-2");
            ht.put("724", "0");
            ht.put("736", "-2");
            ht.put("740", "-2");
            ht.put("748", "-2");
            ht.put("752", "-2");
            ht.put("756", "-2");
            ht.put("760", "-2");
            ht.put("762", "0");
            ht.put("764", "-2");
            ht.put("776", "-2");
            ht.put("780", "-2");
            ht.put("784", "-2");
            ht.put("788", "-3");
            ht.put("792", "0");
            ht.put("795", "-2");
            ht.put("800", "-2");
            ht.put("804", "-2");
            ht.put("807", "-2");
            ht.put("810", "-2");
            ht.put("818", "-2");
            ht.put("826", "-2");
            ht.put("834", "-2");
            ht.put("840", "-2");
            ht.put("858", "-2");
            ht.put("860", "-2");
            ht.put("862", "-2");
            ht.put("882", "-2");
            ht.put("886", "-2");
            ht.put("890", "-2");
            ht.put("891", "-2");
            ht.put("894", "-2");
            ht.put("901", "-2");
            ht.put("950", "0");
            ht.put("951", "-2");
            ht.put("952", "0");
            ht.put("953", "0");
            ht.put("954", "-2");
            ht.put("960", "0");
            ht.put("973", "-2");
            ht.put("974", "0");
            ht.put("976", "-2");
            ht.put("977", "-2");
            ht.put("978", "-2");
            ht.put("980", "-2");
            ht.put("983", "-2");
            ht.put("984", "-2");
            ht.put("985", "-2");
            ht.put("986", "-2");
            ht.put("990", "0");
            ht.put("991", "-2");
            ht.put("997", "-2");
            ht.put("998", "-2");

            currencyToExponentTable = ht;
    	}
    }

    /**
     * -1 selects midnight scheduling in scheduleApprovalExpiration; any other value is a delay in
     * minutes.
     */
    private static long approvalExpirationDelayTimeInMins = -1; // minutes;

    public static void scheduleApprovalExpiration(
        FrameworkCassetteAdmin cassette,
        boolean now) {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkSupervisor.scheduleApprovalExpiration");

        if (Trace.isAnyoneTracing())
            Trace.traceDebug(
                "MPF",
                "scheduleApprovalExpiration: "
                    + cassette.getCassette().getName()
                    + " "
                    + new Boolean(now).toString());

        // With now set, the expiration work item goes straight onto the service queue and no due
        // time is computed.
        if (now)
            Supervisor.addItemToServiceQueue(new ApprovalExpirationWorkItem(cassette));

        else {
            // Despite its name, delay ends up holding an absolute time in epoch milliseconds, like
            // the due time given to TimeableTransaction in scheduleAsynchronousApprove.
            long delay = 0; // milli seconds

            if (approvalExpirationDelayTimeInMins == -1) {

                Calendar calendar = Calendar.getInstance(); // grab today
                // Hour 24 on the default lenient Calendar rolls over to 00:00 of the next day in
                // the default time zone, so a call at 15:30 schedules the item 8.5 hours ahead.
                calendar.set(Calendar.HOUR_OF_DAY, 24); // and set time to 12 midnight
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                delay = calendar.getTime().getTime();
            } else {

                // A configured value of 90 puts the due time 90 times 60 times 1000, or 5400000
                // ms, after now.
                delay = System.currentTimeMillis() + (approvalExpirationDelayTimeInMins * 60 * 1000);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "times up at " + new Date(delay).toString());

            Supervisor.addItemToTimerQueue(
                new TimeableTransaction(
                    new ApprovalExpirationWorkItem(cassette),
                    delay));
    	}

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkSupervisor.scheduleApprovalExpiration");

    }

    /**
     * Not synchronized. Setting -1 brings back midnight scheduling, and later non-immediate
     * scheduling calls read the new value.
     */
    public static void setApprovalExpirationDelayTimeInMins(long value) {

        approvalExpirationDelayTimeInMins = value;
    }

}
