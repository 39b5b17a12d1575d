/*
 * Answers framework queries for this payment cassette by reading the cassette's own database views
 * and attaching the extra column values to the objects the framework has already found. query()
 * picks one nested query class by the runtime type of the request, and that class runs its search
 * inside its constructor. The search is driven through the selectStatement, fromClause,
 * whereCondition and processQueryResults hooks, and each result row becomes an Info holder. Every
 * class except CassetteAdminQuery keeps its holders in a Hashtable under the framework's key type
 * for that object. combine() then walks the framework's result vector, rebuilds the same kind of
 * key from each framework object and hands any match a CassetteExtensionObject of the row's
 * values.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;
import com.ibm.etill.framework.xdm.QueryResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Payment cassette extension to the query interface that the eTill framework uses to
 * retrieve cassette related data.
 *
 * @see           com.ibm.etill.framework.cassette.query.CassetteQuery
 */
public final class BankServACHCassetteQuery extends CassetteQuery
                                          implements BankServACHConstants,
                                                     BankServReturnCodes
{
    private static String Copyright()
    {
        return
            " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";
    }


    /**
     * Standard cassette constructor
     */

     public BankServACHCassetteQuery()
     {
         // The name given to the base class is the same string used as the trace component in
         // every trace and error log call in this file.
         super("BankServACH");
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("BankServACH", "BankServACHCassetteQuery.BankServACHCassetteQuery()");

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHCassetteQuery.BankServACHCassetteQuery()");
     }


    /**
     * Called by the eTill framework when a client performs a query operation.
     * The cassette queries its own views using the request's search criteria
     * and then combines the results with the vector of framework objects.
     *
     * @param     request          A query request object containing the search criteria
     * @param     frameworkObjects A vector containing the results of the frameworks search
     *
     * @see       com.ibm.etill.framework.xdm.QueryRequest
     * @see       com.ibm.etill.framework.payapi.ETillAbortOperation
     */

     public void query(QueryRequest request, Vector frameworkObjects)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
           Trace.traceFunctionEntry("BankServACH", "BankServACHCassetteQuery.query()");

        // Unlike the entry and exit traces, this debug line is not guarded by isAnyoneTracing, so
        // the command is read on every call.
        Trace.traceDebug("BankServACH", "QueryRequest.command = " + request.getCommand());

        // Dispatch goes by the runtime type of the request. Each branch builds its query object,
        // which runs the database search in its constructor, and then merges the rows into
        // frameworkObjects. An ETillAbortOperation thrown while the query object is being built
        // leaves this method before combine is reached, so frameworkObjects is not changed.
        if (request instanceof OrderQueryRequest)
        {
            // The OrderQuery constructor has already read and decrypted the matching rows by the
            // time combine runs.
            OrderQuery orderQuery = new OrderQuery(this, (OrderQueryRequest)request);
            orderQuery.combine(frameworkObjects);

        } 
        else if (request instanceof PaymentQueryRequest)
        {
            PaymentQuery paymentQuery = new PaymentQuery(this, (PaymentQueryRequest)request);
            // Only payments whose key matches a row from the payments view get an extension; the
            // rest of the vector is left unchanged.
            paymentQuery.combine(frameworkObjects);

        } 
        else if (request instanceof BatchQueryRequest)
        {
            BatchQuery queryCassette = new BatchQuery(this, (BatchQueryRequest)request);
            // The variable is named queryCassette, but it holds the batch query for this request.
            queryCassette.combine(frameworkObjects);

        } 
        else if (request instanceof AccountQueryRequest)
        {
            AccountQuery queryAcct = new AccountQuery(this, (AccountQueryRequest)request);
            queryAcct.combine(frameworkObjects);

        } 
        else if (request instanceof CassetteQueryRequest)
        {
            // This query ignores the request's criteria and reads the single configuration row,
            // which is then attached to every cassette object in the vector.
            CassetteAdminQuery cassetteAdminQuery = new CassetteAdminQuery(this, (CassetteQueryRequest)request);
            cassetteAdminQuery.combine(frameworkObjects);

        } 
        else if (request instanceof PaymentSystemQueryRequest)
        {
            PaymentSystemQuery paymentSystemQuery = new PaymentSystemQuery(this, (PaymentSystemQueryRequest)request);
            // Payment-system rows are matched to framework objects by merchant only.
            paymentSystemQuery.combine(frameworkObjects);
        }
        else
        {
            // An unknown request type is only traced: no exception is thrown and frameworkObjects
            // is left exactly as the framework built it.
            Trace.traceErrorOccurred("BankServACH", "Unsupported query request received");
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServACHCassetteQuery.query()");
    }



    /**
     * Order search over the cassette's orders view. It reads every matching row into OrderInfo
     * holders keyed by merchant and order number, then adds buyer, address, contact and bank
     * account data to the framework's PSServerOrder objects.
     */
    public static final class OrderQuery extends QueryRequest
    {
        /**
         * Holds the OrderInfo for each row, keyed by the OrderKey that getKey builds. It is filled
         * by processQueryResults and read by combine.
         */
        private Hashtable orders;
        private final BankServACHCassetteQuery cassette;


        public OrderQuery(BankServACHCassetteQuery cassette, OrderQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            // The map is created before query() runs, because processQueryResults writes into it
            // while the search is running.
            orders = new Hashtable();

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.OrderQuery()");

            // Runs the search through the inherited query step using the hooks below. When it
            // returns, orders holds every row that was read.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.OrderQuery()");
        }


        /**
         * Selecting every column lets OrderInfo read the columns it needs by name, so the view
         * must expose all of them.
         */
        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.selectStatement()");

            return stmt;
        }

        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.tableName()");

            // The view name is qualified with the eTill database owner so that the statement
            // resolves against the owner's schema.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_ORDERS;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.tableName()");

            return stmt;
        }


        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.fromClause()");

            // By default the FROM part is just the qualified orders view.
            String table = tableName();

            // The search criteria come from the request this query was built with, not from this
            // object.
            QueryRequest qreq = getOriginalRequest();
            String condition = qreq.whereCondition();
            if (condition == null)
                condition = "";

            // For a payment-type request, the orders view is joined to a distinct list of merchant
            // and order pairs taken from ETPAYMENTVIEW filtered by the request's condition. With
            // condition C, the result reads "(SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM
            // ETPAYMENTVIEW WHERE C) M , owner.view WHERE owner.view.MerchantName = M.MERCHANTNAME
            // AND owner.view.OrderNumber = M.ORDERNUMBER". Only orders that have matching payments
            // are returned.
            if (qreq instanceof PaymentQueryRequest)
            {
                // When Payment is specified, we need to do join
                table = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW WHERE " + condition + ") M , "
                        + tableName() + " WHERE "
                        + tableName() + ".MerchantName = M.MERCHANTNAME AND "
                        + tableName() + ".OrderNumber = M.ORDERNUMBER";
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.fromClause()");

            return table;
        }


        /**
         * Passes the request's condition through unchanged, except in the join case handled by
         * fromClause.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.whereCondition()");

            QueryRequest qreq = getOriginalRequest();

            String condition = qreq.whereCondition();

            // The payment condition is already part of the join in fromClause()
            if (qreq instanceof PaymentQueryRequest)
                condition = null;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.whereCondition()");

            return condition;
        }

        /**
         * Turns each row into an OrderInfo and stores it under its key. Rows whose keys compare
         * equal overwrite each other, so three rows where two share merchant M1 and order 7 leave
         * two entries, holding the later row of the pair, and the method returns 2.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.processQueryResults()");

            try
            {
                while (results.next())
                {
                    // The request's show-sensitive-data flag decides whether the decrypted bank
                    // numbers stay readable or are masked in the stored holder.
                    OrderInfo order = new OrderInfo(results,
                                                    getOriginalRequest().getShowSensitiveData());
                    // Hashtable.put replaces any earlier entry with an equal key, so the last row
                    // read for a key is the one used.
                    orders.put(order.getKey(), order);
                }
            }
            catch (SQLException sqle)
            {
                // An ETillAbortOperation thrown by the OrderInfo constructor is not caught here
                // and leaves the loop as is. Only SQLException is turned into the fixed codes
                // below.
                if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("BankServACH", "OrderQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26000");
                // Message id 7000 and secondary code 26000 identify the order query. Each query
                // class in this file uses its own pair.
                ErrorLog.logError("BankServACH", "7000", sqle);
                // The SQLException itself goes only to the error log. The caller receives just the
                // two short codes.
                throw new ETillAbortOperation((short)14, (short)26000);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.processQueryResults()");

            // The count is of distinct keys stored, not of rows read.
            return orders.size();
        }


        /**
         * For each framework order, this rebuilds an OrderKey from the order's merchant and order
         * numbers and looks up the row read from the view. The lookup succeeds only when that key
         * equals the one OrderInfo.getKey stored.
         */
        public void combine(Vector orderList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " OrderQuery.combine()");

            Enumeration orderEnum = orderList.elements();
            while (orderEnum.hasMoreElements())
            {
                // Every element must be a PSServerOrder; any other element type fails this cast
                // with ClassCastException.
                PSServerOrder order = (PSServerOrder)orderEnum.nextElement();

                OrderInfo orderInfo = (OrderInfo)orders.get(new OrderKey(order.getMerchantNumber(),
                                                                         order.getOrderNumber()));
                // A framework order with no row in the cassette view gets no extension object and
                // keeps whatever it already had.
                if (orderInfo != null)
                    orderInfo.combine(order);

            } // end while


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " OrderQuery.combine()");

        }


        /**
         * One row of the orders view. The bank account and routing numbers are held decrypted and,
         * unless sensitive data was requested, already masked.
         */
        public final class OrderInfo
        {
            private String merchantNumber = null;
            private String orderNumber = null;
            private String accountNumber = null;
            private String buyerName = null;
            private String streetAddress = null;
            private String streetAddress2 = null;
            private String city = null;
            private String state = null;
            private String postalCode = null;
            private String countryCode = null;
            private String phoneNumber = null;
            private String emailAddress = null;
            private String checkingAcctNumber = null;
            private String checkRoutingNumber = null;
            private String checkNumber = null;

            /**
             * Reads the key and customer columns from the current row of the cursor. The caller
             * advances the cursor; this constructor never calls next().
             */
            public OrderInfo(ResultSet results, boolean showSensitiveData) throws SQLException,ETillAbortOperation
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " OrderInfo.OrderInfo()");

               merchantNumber    = ETillArchive.readString(results, "MerchantName");
               orderNumber       = ETillArchive.readString(results, "OrderNumber");
               accountNumber     = ETillArchive.readString(results, "AccountNumber");

                // The checking account and routing number columns are stored encrypted in the
                // view.
                String encAcctNum = ETillArchive.readString(results, "CheckingAcctNumber");
                String encRoutNum = ETillArchive.readString(results, "RoutingNumber");

                int[] secondKey   = null;
                // The crypto key is fetched only when at least one encrypted value is present. A
                // row with both columns null skips key lookup and leaves both fields null.
                if ((encAcctNum != null) || (encRoutNum != null))
                {
                    try
                    {
                        // The second key of the cassette's 3DES key is the one passed to
                        // decryptString for both columns. It is fetched again for every row that
                        // has encrypted data.
                        KeyAdmin keyAdmin = KeyAdmin.obtainCryptoKey("BankServACHCassette","3DES");
                        secondKey         = keyAdmin.getSecondKey();
                    }
                    catch (ETillAbortOperation ao)
                    {
                        // A failed key lookup aborts the whole result scan, because
                        // processQueryResults does not catch ETillAbortOperation.
                        throw ao; // Re-throw ETillAbortOperation as-is
                    }

                    if (encAcctNum != null)
                    {
                        // Trailing and leading blanks are trimmed from the decrypted text before
                        // masking, so the masked value is based on the trimmed number.
                        checkingAcctNumber  = PSCassetteUtil.decryptString(encAcctNum, secondKey, true).trim();
                        if (!showSensitiveData)
                            checkingAcctNumber  = QueryResponse.maskSensitiveData(checkingAcctNumber);
                    }

                    if (encRoutNum != null)
                    {
                        // The routing number goes through the same decrypt, trim and optional mask
                        // steps as the account number, using the same key.
                        checkRoutingNumber  = PSCassetteUtil.decryptString(encRoutNum, secondKey, true).trim();
                        if (!showSensitiveData)
                            checkRoutingNumber  = QueryResponse.maskSensitiveData(checkRoutingNumber);
                    }
                }

               // The remaining columns are plain strings copied as stored; readString is given the
               // column name, not its position.
               buyerName         = ETillArchive.readString(results, "BuyerName");
               streetAddress     = ETillArchive.readString(results, "StreetAddress");
               streetAddress2    = ETillArchive.readString(results, "StreetAddress2");
               city              = ETillArchive.readString(results, "City");
               state             = ETillArchive.readString(results, "StateProvince");
               postalCode        = ETillArchive.readString(results, "PostalCode");
               countryCode       = ETillArchive.readString(results, "CountryCode");
               phoneNumber       = ETillArchive.readString(results, "PhoneNumber");
               emailAddress      = ETillArchive.readString(results, "EmailAddress");
               checkNumber       = ETillArchive.readString(results, "CheckNumber");

                // This debug output uses toString, which masks the bank numbers even when
                // showSensitiveData left them readable in the fields.
                Trace.traceDebug("BankServACH", "OrderInfo = " + toString() );

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " OrderInfo.OrderInfo()");
            }


            /**
             * The key is made of the merchant and order numbers only, so two rows for the same
             * order collapse to one map entry.
             */
            public OrderKey getKey()
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " OrderInfo.getKey()");

               OrderKey orderKey = new OrderKey(this.merchantNumber, this.orderNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " OrderInfo.getKey()");

                return orderKey;
            }


            /**
             * Builds a fresh extension object from the held values and sets it on the framework
             * order, replacing any extension set earlier. The bank numbers go out exactly as
             * stored by the constructor, masked or not. The merchant, order and account numbers
             * are not added as properties.
             */
            public void combine(PSServerOrder order)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " OrderInfo.combine()");

                CassetteExtensionObject orderExtObject = new CassetteExtensionObject();

                orderExtObject.addProperty("buyerName"          ,buyerName           ,null);
                orderExtObject.addProperty("streetAddress"      ,streetAddress       ,null);
                orderExtObject.addProperty("streetAddress2"     ,streetAddress2      ,null);
                orderExtObject.addProperty("city"               ,city                ,null);
                orderExtObject.addProperty("stateProvince"      ,state               ,null);
                orderExtObject.addProperty("postalCode"         ,postalCode          ,null);
                orderExtObject.addProperty("countryCode"        ,countryCode         ,null);
                orderExtObject.addProperty("phoneNumber"        ,phoneNumber         ,null);
                orderExtObject.addProperty("emailAddress"       ,emailAddress        ,null);
                orderExtObject.addProperty("checkingAcctNumber" ,checkingAcctNumber  ,null);
                orderExtObject.addProperty("checkRoutingNumber" ,checkRoutingNumber  ,null);
                orderExtObject.addProperty("checkNumber"        ,checkNumber         ,null);

                // Combine the cassette specific data with the framework object
                order.setCassetteExtensionObject(orderExtObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " OrderInfo.combine()");
            }


            /**
             * Null fields print as the text "null"; the mask is applied only to values that are
             * not null.
             */
            public String toString()
            {
                // Bank account data is always masked here since this text goes to the trace
                return "merchantNumber      = " + merchantNumber      + "\n"
                     + "orderNumber         = " + orderNumber         + "\n"
                     + "accountNumber       = " + accountNumber       + "\n"
                     + "buyerName           = " + buyerName           + "\n"
                     + "streetAddress       = " + streetAddress       + "\n"
                     + "streetAddress2      = " + streetAddress2      + "\n"
                     + "city                = " + city                + "\n"
                     + "state               = " + state               + "\n"
                     + "postalCode          = " + postalCode          + "\n"
                     + "countryCode         = " + countryCode         + "\n"
                     + "phoneNumber         = " + phoneNumber         + "\n"
                     + "emailAddress        = " + emailAddress        + "\n"
                     + "checkingAcctNumber  = " + (checkingAcctNumber == null ? null : QueryResponse.maskSensitiveData(checkingAcctNumber)) + "\n"
                     + "checkRoutingNumber  = " + (checkRoutingNumber == null ? null : QueryResponse.maskSensitiveData(checkRoutingNumber)) + "\n"
                     + "checkNumber         = " + checkNumber         + "\n";
            }


        }  // EO final class: OrderInfo

    }  // EO final class: OrderQuery



    /**
     * Payment search over the payments view, or over the batch payments view for a batch-type
     * request. It keys each row by merchant, order and payment number and adds the authorization
     * and transaction data to the framework's PSServerPayment objects.
     */
    public static final class PaymentQuery extends QueryRequest
    {
        /**
         * Map from PaymentKey to PaymentInfo, filled by processQueryResults and read by combine.
         */
        private Hashtable payments;
        private final BankServACHCassetteQuery cassette;


        public PaymentQuery(BankServACHCassetteQuery cassette, PaymentQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            payments = new Hashtable();

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.PaymentQuery()");

            // Runs the search; by the time the constructor returns, payments holds every row that
            // was read.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.PaymentQuery()");
        }


        /**
         * All columns are selected because PaymentInfo reads its nine columns by name.
         */
        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.selectStatement()");

             return stmt;
        }

        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.tableName()");

            // The payments view is the default source.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_PAYMENTS;

            // Batch requests use the batch payments view
            QueryRequest qreq = getOriginalRequest();
            // When the request is batch-type, the batch payments view is used instead, so both
            // views must supply the columns PaymentInfo reads.
            if (qreq instanceof BatchQueryRequest)
                stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_BATCH_PAYMENTS;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.tableName()");

            return stmt;
        }


        /**
         * No join is needed here; the FROM part is just the view chosen by tableName.
         */
        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.fromClause()");

            String table = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.fromClause()");

            return table;
        }


        /**
         * The request's condition is used unchanged, including null.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.whereCondition()");

            QueryRequest qreq = getOriginalRequest();
            String condition = qreq.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.whereCondition()");

            return condition;
        }


        /**
         * One PaymentInfo per row, stored by key. Rows with equal keys replace each other, so the
         * returned count is the number of distinct merchant, order and payment combinations.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.processQueryResults()");

            try
            {
                while (results.next())
                {
                    PaymentInfo payment = new PaymentInfo(results);
                    payments.put(payment.getKey(), payment);
                }
            }
            catch (SQLException sqle)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("BankServACH", "PaymentQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26001");
                // Message id 7001 with secondary code 26001 marks a failure while reading the
                // payments view.
                ErrorLog.logError("BankServACH", "7001", sqle);
                throw new ETillAbortOperation((short)14, (short)26001);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.processQueryResults()");

            return payments.size();
        }


        /**
         * Matches each framework payment to a row by a three-part key built from the payment's
         * merchant, order and payment numbers. Payments with no row are left untouched.
         */
        public void combine(Vector payList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentQuery.combine()");

            Enumeration payEnum = payList.elements();
            while (payEnum.hasMoreElements())
            {
                // Every element must be a PSServerPayment, or this cast throws ClassCastException.
                PSServerPayment pay = (PSServerPayment)payEnum.nextElement();

                PaymentInfo payInfo = (PaymentInfo)payments.get(new PaymentKey(pay.getMerchantNumber(),
                                                                               pay.getOrderNumber(), 
                                                                               pay.getPaymentNumber()));
                if (payInfo != null)
                    payInfo.combine(pay);

            }


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentQuery.combine()");

        }


        /**
         * One row of the payments view, with the key columns and the authorization and transaction
         * results as strings.
         */
        public final class PaymentInfo
        {
            private String merchantNumber = null;
            private String orderNumber = null;
            private String paymentNumber = null;
            private String authResponseCode = null;
            private String authResponseMsg = null;
            private String trxReferenceNum = null;
            private String approvalCode = null;
            private String merchantTrxID = null;
            private String transactionStatus = null;


            /**
             * Reads only string columns from the current row and throws SQLException on a read
             * failure, which processQueryResults turns into its abort codes.
             */
            public PaymentInfo(ResultSet results) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentInfo.PaymentInfo()");

                merchantNumber       = ETillArchive.readString(results, "MerchantName");
                orderNumber          = ETillArchive.readString(results, "OrderNumber");
                paymentNumber        = ETillArchive.readString(results, "PaymentNumber");
                authResponseCode     = ETillArchive.readString(results, "AuthResponseCode");
                authResponseMsg      = ETillArchive.readString(results, "AuthResponseMsg");
                trxReferenceNum      = ETillArchive.readString(results, "TrxReferenceNum");
                approvalCode         = ETillArchive.readString(results, "ApprovalCode");
                merchantTrxID        = ETillArchive.readString(results, "MerchantTrxID");
                transactionStatus    = ETillArchive.readString(results, "TransactionStatus");


                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentInfo.PaymentInfo()");
            }


            /**
             * The key must use the same three parts, in the same order, that combine builds from
             * the framework payment, or no lookup will ever match.
             */
            public PaymentKey getKey()
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentInfo.getKey()");

                PaymentKey paymentKey = new PaymentKey(merchantNumber, orderNumber, paymentNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentInfo.getKey()");

                return paymentKey;
            }


            /**
             * Unlike OrderInfo, this extension repeats the key fields alongside the result fields.
             * The framework payment's previous extension object is replaced.
             */
            public void combine(PSServerPayment payment)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentInfo.combine()");

                CassetteExtensionObject extensionObject = new CassetteExtensionObject();

                extensionObject.addProperty("merchantNumber",       merchantNumber,       null);
                extensionObject.addProperty("orderNumber",          orderNumber,          null);
                extensionObject.addProperty("paymentNumber",        paymentNumber,        null);
                extensionObject.addProperty("authResponseCode",     authResponseCode,     null);
                extensionObject.addProperty("authResponseMsg",      authResponseMsg,      null);
                extensionObject.addProperty("trxReferenceNum",      trxReferenceNum,      null);
                extensionObject.addProperty("approvalCode",         approvalCode,         null);
                extensionObject.addProperty("merchantTrxID",        merchantTrxID,        null);
                extensionObject.addProperty("transactionStatus",    transactionStatus,    null);


                // Combine the cassette specific data with the framework object
                payment.setCassetteExtensionObject(extensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentInfo.combine()");
            }

        }  // EO final class: PaymentInfo

    }  // EO final class: PaymentQuery


    /**
     * Batch search over the batches view. It keys each row by merchant and batch number and adds
     * currency code, batch date and origin id to the framework's PSServerBatch objects.
     */
    public static final class BatchQuery extends QueryRequest
    {
        /**
         * Map from BatchKey to BatchInfo, filled during the constructor's query and read by
         * combine.
         */
        private Hashtable batches;
        private final BankServACHCassetteQuery cassette;


        public BatchQuery(BankServACHCassetteQuery cassette, BatchQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            batches = new Hashtable();

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.BatchQuery()");

            // Runs the search, which fills batches through processQueryResults.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.BatchQuery()");
        }


        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.selectStatement()");

            return stmt;
        }


        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.tableName()");

            // The batches view is qualified with the database owner, like every view name in this
            // file.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_BATCHES;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.tableName()");

            return stmt;
        }


        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.fromClause()");

            String table = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.fromClause()");

            return table;
        }


        /**
         * The request's condition is passed through without change.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.whereCondition()");

            QueryRequest qreq = getOriginalRequest();
            String condition = qreq.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.whereCondition()");

            return condition;
        }


        /**
         * Stores one BatchInfo per distinct merchant and batch key; a later row with the same key
         * replaces the earlier one.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.processQueryResults()");

            try
            {
                while (results.next())
                {
                    BatchInfo batch = new BatchInfo(results);
                    batches.put(batch.getKey(), batch);
                }
            }
            catch (SQLException sqle)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("BankServACH", "BatchQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26002");
                // Message id 7003 is paired with secondary code 26002 for batch read failures.
                ErrorLog.logError("BankServACH", "7003", sqle);
                throw new ETillAbortOperation((short)14, (short)26002);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.processQueryResults()");

            return batches.size();
        }


        /**
         * Each framework batch is matched by merchant and batch number; batches with no row in the
         * view are skipped.
         */
        public void combine(Vector batchList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " BatchQuery.combine()");

            Enumeration batchEnum = batchList.elements();
            while (batchEnum.hasMoreElements())
            {
                PSServerBatch batch = (PSServerBatch)batchEnum.nextElement();

                // The BatchKey built here must equal the one BatchInfo.getKey stored for the
                // lookup to find it.
                BatchInfo batchInfo = (BatchInfo)batches.get(new BatchKey(batch.getMerchantNumber(),
                                                                          batch.getBatchNumber()));
                if (batchInfo != null)
                    batchInfo.combine(batch);

            }


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " BatchQuery.combine()");

        }


        /**
         * One row of the batches view. Currency code is read as an Integer, the other columns as
         * strings.
         */
        public final class BatchInfo
        {
            private String  merchantNumber = null;
            private String  batchNumber = null;
            private Integer currencyCode = null;
            private String  originID = null;
            private String  batchDate = null;


            public BatchInfo(ResultSet results) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " BatchInfo.BatchInfo()");

                merchantNumber       = ETillArchive.readString(results, "MerchantName");
                batchNumber          = ETillArchive.readString(results, "BatchNumber");
                // The currency code is read through readInteger rather than readString, so the
                // extension property carries an Integer object.
                currencyCode         = ETillArchive.readInteger(results, "CurrencyCode");
                originID             = ETillArchive.readString(results, "OriginID");
                batchDate            = ETillArchive.readString(results, "BatchDate");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " BatchInfo.BatchInfo()");
            }


            public BatchKey getKey()
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " BatchInfo.getKey()");

                // Only merchant and batch number form the key, matching what combine builds from
                // PSServerBatch.
                BatchKey batchKey = new BatchKey(merchantNumber, batchNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " BatchInfo.getKey()");

                return batchKey;
            }


            /**
             * Only currency code, batch date and origin id are attached; the key fields are
             * already on the framework batch.
             */
            public void combine(PSServerBatch batch)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " BatchInfo.combine()");

                CassetteExtensionObject extensionObject = new CassetteExtensionObject();

                extensionObject.addProperty("currencyCode", currencyCode, null);
                extensionObject.addProperty("batchDate",    batchDate,    null);
                extensionObject.addProperty("originID",     originID,     null);

                // Combine the cassette specific data with the framework object
                batch.setCassetteExtensionObject(extensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " BatchInfo.combine()");
            }

        }  // EO final class: BatchInfo

    }  // EO final class: BatchQuery

    /**
     * Account search over the accounts view. It keys each row by merchant and account number and
     * adds the batch close time to the framework's PSServerAccount objects.
     */
    public static final class AccountQuery extends QueryRequest
    {
        /**
         * Map from AccountKey to AccountInfo, filled while the constructor runs and read by
         * combine.
         */
        private Hashtable accounts;
        private final BankServACHCassetteQuery cassette;


        public AccountQuery(BankServACHCassetteQuery cassette, AccountQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            accounts = new Hashtable();

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.AccountQuery()");

            // Runs the search, which fills accounts before the constructor returns.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.AccountQuery()");
        }


        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.selectStatement()");

            return stmt;
        }


        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.tableName()");

            // The accounts view is qualified with the database owner.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_ACCOUNTS;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.tableName()");

            return stmt;
        }


        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.fromClause()");

            String table = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.fromClause()");

            return table;
        }


        /**
         * The request's condition is used as given.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.whereCondition()");

            QueryRequest qreq = getOriginalRequest();
            String condition = qreq.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.whereCondition()");

            return condition;
        }


        /**
         * Stores one AccountInfo per distinct merchant and account key, with later duplicates
         * replacing earlier ones, and returns the number of entries.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.processQueryResults()");

            try
            {
                while (results.next())
                {
                    AccountInfo accountInfo = new AccountInfo(results);
                    accounts.put(accountInfo.getKey(), accountInfo);
                }
            }
            catch (SQLException sqle)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("BankServACH", "AccountQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26003");
                // Message id 7004 is paired with secondary code 26003 for account read failures.
                ErrorLog.logError("BankServACH", "7004", sqle);
                throw new ETillAbortOperation((short)14, (short)26003);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.processQueryResults()");

            return accounts.size();
        }


        /**
         * Matches each framework account by merchant and account number and sets an extension on
         * each one found.
         */
        public void combine(Vector accountList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " AccountQuery.combine()");

            Enumeration accountEnum = accountList.elements();
            while (accountEnum.hasMoreElements())
            {
                // Every element must be a PSServerAccount, or this cast throws ClassCastException.
                PSServerAccount account = (PSServerAccount)accountEnum.nextElement();

                AccountInfo accountInfo = (AccountInfo)accounts.get(new AccountKey(account.getMerchantNumber(),
                                                                                   account.getAccountNumber()));
                if (accountInfo != null)
                    accountInfo.combine(account);

            } // end while


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " AccountQuery.combine()");

        }


        /**
         * One row of the accounts view: the merchant, the account and its batch close time, all as
         * strings.
         */
        public final class AccountInfo
        {
            private String  merchantNumber  = null;
            private String  accountNumber   = null;
            private String  batchCloseTime  = null;


            public AccountInfo(ResultSet results) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " AccountInfo.AccountInfo()");

                // This class reads the merchant from a column named MerchantNumber, where the
                // other Info classes read MerchantName, so the accounts view must expose that
                // name.
                merchantNumber       = ETillArchive.readString(results, "MerchantNumber");
                accountNumber        = ETillArchive.readString(results, "AccountNumber");
                batchCloseTime       = ETillArchive.readString(results, "BatchCloseTime");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " AccountInfo.AccountInfo()");
            }


            /**
             * The key must be built from the same two values combine takes from PSServerAccount.
             */
            public AccountKey getKey()
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " AccountInfo.getKey()");

                AccountKey acctKey = new AccountKey(merchantNumber, accountNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " AccountInfo.getKey()");

                return acctKey;
            }


            /**
             * The extension carries the two key values and the batch close time. It replaces any
             * extension the framework account already had.
             */
            public void combine(PSServerAccount account)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " AccountInfo.combine()");

                CassetteExtensionObject extensionObject = new CassetteExtensionObject();

                extensionObject.addProperty("merchantNumber",   merchantNumber,   null);
                extensionObject.addProperty("accountNumber",    accountNumber,    null);
                extensionObject.addProperty("batchCloseTime",   batchCloseTime,   null);

                // Combine the cassette specific data with the framework object
                account.setCassetteExtensionObject(extensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " AccountInfo.combine()");
            }

        }  // EO final class: AccountInfo

    }  // EO final class: AccountQuery




    /**
     * Reads the cassette's single configuration row, with retry counts, timeouts, the service URL
     * and SOCKS settings, and attaches it to every PSServerCassette object in the framework's
     * results.
     */
    public static final class CassetteAdminQuery extends QueryRequest
    {
        /**
         * The last row read by processQueryResults. Once that method has passed its one-row check,
         * this is the only configuration row.
         */
        private CassetteAdminInfo       cassetteAdminInfo;
        private final BankServACHCassetteQuery cassette;


        public CassetteAdminQuery(BankServACHCassetteQuery cassette, CassetteQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            // The field starts as null; combine tests for null, so it attaches nothing if no row
            // has been stored.
            cassetteAdminInfo = null;

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.CassetteAdminQuery()");

            // Runs the search. If the view does not return exactly one row, this throws, so
            // combine is never reached.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.CassetteAdminQuery()");
        }


        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.selectStatement()");

            return stmt;
        }


        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.tableName()");

            // The configuration view is qualified with the database owner.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_CASSETTE_CFG;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.tableName()");

            return stmt;
        }


        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.fromClause()");

            String table = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.fromClause()");

            return table;
        }


        /**
         * The request's criteria are ignored. Returning null gives a statement with no condition,
         * so the whole configuration view is read.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.whereCondition()");

            String condition = null;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.whereCondition()");

            return condition;
        }


        /**
         * Reads every row into a list while overwriting cassetteAdminInfo each time, then insists
         * on exactly one. Zero rows or two rows both abort with the same codes used for an SQL
         * failure, but without an error log entry.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.processQueryResults()");


            // A local list is used only to count the rows; the held info object is the field, not
            // this list.
            Vector cassetteConfigs = new Vector();
            try
            {
                while (results.next())
                {
                    // Each pass replaces the field, so with two rows it ends up holding the second
                    // one, just before the count check throws.
                    cassetteAdminInfo = new CassetteAdminInfo(results);
                    cassetteConfigs.addElement(cassetteAdminInfo);
                }
            }
            catch (SQLException sqle)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("BankServACH", "CassetteAdminQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26004");
                // Message id 7006 is paired with secondary code 26004 for configuration read
                // failures.
                ErrorLog.logError("BankServACH", "7006", sqle);
                throw new ETillAbortOperation((short)14, (short)26004);
            }

            // Exactly one cassette configuration row is expected
            if (cassetteConfigs.size() != 1)
                throw new ETillAbortOperation((short)14, (short)26004);

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.processQueryResults()");

            // Once the check above has passed, this always returns 1.
            return cassetteConfigs.size();
        }


        /**
         * No key lookup happens here: the one configuration row is attached to every cassette
         * object in the vector. An empty vector leaves nothing to update.
         */
        public void combine(Vector cassetteList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " CassetteAdminQuery.combine()");

            Enumeration cassetteEnum = cassetteList.elements();
            while (cassetteEnum.hasMoreElements())
            {
                // This local variable shadows the cassette field inside the loop.
                PSServerCassette cassette = (PSServerCassette)cassetteEnum.nextElement();

                // Each cassette gets its own new extension object, but all of them are built from
                // the same held values.
                if (cassetteAdminInfo != null)
                    cassetteAdminInfo.combine(cassette);

            }


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " CassetteAdminQuery.combine()");

        }


        /**
         * The configuration values of the one row. The numeric settings are Integers, so a null
         * column can be carried through to the extension.
         */
        public final class CassetteAdminInfo
        {
            private Integer attemptInterval;
            private Integer maxAttempts;
            private Integer maxRetries;
            private Integer connectRetries;
            private Integer connectTimeout;
            private Integer readTimeout;
            private String bankServURL;
            private String socksHostName;
            private Integer socksPortNumber;

            /**
             * Reads the counts, timeouts and SOCKS port with readInteger and the URL and SOCKS
             * host with readString, by column name from the current row.
             */
            public CassetteAdminInfo(ResultSet results) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " CassetteAdminInfo.CassetteAdminInfo()");

                attemptInterval = ETillArchive.readInteger(results, "AttemptInterval");
                maxAttempts     = ETillArchive.readInteger(results, "MaxAttempts");
                maxRetries      = ETillArchive.readInteger(results, "MaxRetries");
                connectRetries  = ETillArchive.readInteger(results, "ConnectRetries");
                connectTimeout  = ETillArchive.readInteger(results, "ConnectTimeout");
                readTimeout     = ETillArchive.readInteger(results, "ReadTimeout");
                bankServURL     = ETillArchive.readString(results, "BankServURL");
                socksHostName   = ETillArchive.readString(results, "SocksHostName");
                socksPortNumber = ETillArchive.readInteger(results, "SocksPortNumber");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " CassetteAdminInfo.CassetteAdminInfo()");
            }


            /**
             * Copies all nine settings into a new extension object and sets it on the given
             * cassette, replacing any earlier one.
             */
            public void combine(PSServerCassette cassette)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " CassetteAdminInfo.combine()");

                CassetteExtensionObject extensionObject = new CassetteExtensionObject();

                extensionObject.addProperty("attemptInterval",   attemptInterval,   null);
                extensionObject.addProperty("maxAttempts",      maxAttempts,      null);
                extensionObject.addProperty("maxRetries",       maxRetries,       null);
                extensionObject.addProperty("connectRetries",   connectRetries,   null);
                extensionObject.addProperty("connectTimeout",   connectTimeout,   null);
                extensionObject.addProperty("readTimeout",      readTimeout,      null);
                extensionObject.addProperty("bankServURL",      bankServURL,      null);
                extensionObject.addProperty("socksHostName",    socksHostName,    null);
                extensionObject.addProperty("socksPortNumber",  socksPortNumber,  null);

                // Combine the cassette specific data with the framework object
                cassette.setCassetteExtensionObject(extensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " CassetteAdminInfo.combine()");
            }

        }  // EO final class: CassetteAdminInfo

    }  // EO final class: CassetteAdminQuery




    /**
     * Payment-system search over its view. It keys each row by merchant alone and adds the
     * merchant number and PIN to the framework's PSServerPaymentSystem objects.
     */
    public static final class PaymentSystemQuery extends QueryRequest
    {
        /**
         * Map from CassetteKey to PaymentSystemInfo, filled by processQueryResults and read by
         * combine.
         */
        private Hashtable paymentSystems;
        private final BankServACHCassetteQuery cassette;


        public PaymentSystemQuery(BankServACHCassetteQuery cassette, PaymentSystemQueryRequest qreq)
           throws ETillAbortOperation
        {
            super(qreq);

            this.cassette = cassette;
            paymentSystems = new Hashtable();

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.PaymentSystemQuery()");

            // Runs the search; by the time the constructor returns, paymentSystems holds one entry
            // per distinct merchant.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.PaymentSystemQuery()");
        }


        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.selectStatement()");

            String stmt = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.selectStatement()");

            return stmt;
        }


        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.tableName()");

            // The payment-system view is qualified with the database owner.
            String stmt = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_PAYMENT_SYSTEM;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.tableName()");

            return stmt;
        }


        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.fromClause()");

            String table = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.fromClause()");

            return table;
        }


        /**
         * The request's condition is used unchanged.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.whereCondition()");

            QueryRequest qreq = getOriginalRequest();
            String condition = qreq.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.whereCondition()");

            return condition;
        }


        /**
         * Stores one PaymentSystemInfo per merchant. Several rows for the same merchant leave only
         * the last one, and the count returned is the number of merchants.
         */
        protected int processQueryResults(ResultSet results) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.processQueryResults()");

            try
            {
                while (results.next())
                {
                    PaymentSystemInfo paymentSystem = new PaymentSystemInfo(results);
                    paymentSystems.put(paymentSystem.getKey(), paymentSystem);
                }
            }
            catch (SQLException sqle)
            {
                // Only when tracing is on, the vendor error code and SQL state are traced before
                // the generic error, so the failure detail can be seen in the trace.
                if (Trace.isAnyoneTracing())
                {
                    Trace.traceDebug("BankServACH", "sql.errocode = " + sqle.getErrorCode());
                    Trace.traceDebug("BankServACH", "sql.state = " + sqle.getSQLState());
                    Trace.traceErrorOccurred("BankServACH", "PaymentSystemQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26005");
                }
                // Message id 7005 is paired with secondary code 26005 for payment-system read
                // failures.
                ErrorLog.logError("BankServACH", "7005", sqle);
                throw new ETillAbortOperation((short)14, (short)26005);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.processQueryResults()");

            return paymentSystems.size();
        }


        /**
         * Looks up each framework payment system by a CassetteKey built from its merchant number.
         * Systems with no row in the view keep their existing extension.
         */
        public void combine(Vector paymentSystemList)
        {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("BankServACH", " PaymentSystemQuery.combine()");

            Enumeration paymentSystemEnum = paymentSystemList.elements();
            while (paymentSystemEnum.hasMoreElements())
            {
                PSServerPaymentSystem paymentSystem = (PSServerPaymentSystem)paymentSystemEnum.nextElement();

                // The cast requires every element to be a PSServerPaymentSystem, and the lookup
                // works only when this key equals the one getKey stored.
                PaymentSystemInfo paySystemInfo = (PaymentSystemInfo)paymentSystems.get(new CassetteKey(paymentSystem.getMerchantNumber()));
                if (paySystemInfo != null)
                    paySystemInfo.combine(paymentSystem);

            }


            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("BankServACH", " PaymentSystemQuery.combine()");
        }



        /**
         * One row of the payment-system view: the merchant and its PIN, both read as strings.
         */
        public final class PaymentSystemInfo
        {
            private String merchantNumber = null;
            private String merchantPIN    = null;

            /**
             * The merchant is read from the MerchantName column, and the PIN from MerchantPIN.
             */
            public PaymentSystemInfo(ResultSet results) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentSystemInfo.PaymentSystemInfo()");

                merchantNumber = ETillArchive.readString(results, "MerchantName");
                merchantPIN    = ETillArchive.readString(results, "MerchantPIN");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentSystemInfo.PaymentSystemInfo()");
            }


            /**
             * The key is built from the merchant alone, so this map can hold only one
             * payment-system row per merchant.
             */
            public CassetteKey getKey()
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentSystemInfo.getKey()");

                CassetteKey paySystemKey = new CassetteKey(merchantNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentSystemInfo.getKey()");

                return paySystemKey;
            }


            /**
             * Adds the merchant number and PIN as given, with no masking, in a new extension
             * object that replaces any extension the framework object already had.
             */
            public void combine(PSServerPaymentSystem paymentSystem)
            {
                if (Trace.isAnyoneTracing())
                   Trace.traceFunctionEntry("BankServACH", " PaymentSystemInfo.combine()");

                CassetteExtensionObject extensionObject = new CassetteExtensionObject();

                extensionObject.addProperty("merchantNumber", merchantNumber, null);
                extensionObject.addProperty("merchantPIN",    merchantPIN,    null);

                // Combine the cassette specific data with the framework object
                paymentSystem.setCassetteExtensionObject(extensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("BankServACH", " PaymentSystemInfo.combine()");

            }

        }  // EO final class: PaymentSystemInfo

    }  // EO final class: PaymentSystemQuery


}  // EO outer class: BankServACHCassetteQuery
