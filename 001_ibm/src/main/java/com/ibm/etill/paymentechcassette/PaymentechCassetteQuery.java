package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteProperty;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCredit;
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
 * Implements a query engine for the Paymentech cassette.
 */

public final class PaymentechCassetteQuery extends CassetteQuery implements PaymentechConstants, PaymentechReturnCodes
{
   /**
    * Copyright string.
    */
   
   private static String Copyright()
   {
      return (" Licensed Materials - Property of Northwind Systems " +
              "(c) Copyright Northwind Systems Corporation 1997, 2001.  All Rights Reserved. " +
              "  US Government Users Restricted Rights - Use, duplication or " +
              " disclosure restricted by GSA ADP Schedule Contract with Northwind Systems Corp.");
   }

   public PaymentechCassetteQuery()
   {
      super("Paymentech");
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");
   }
   
   /**
    * This method is called by the framework to process queries.
    *
    * The following objects can be queried on:
    * <UL>
    * <LI>Order</LI>
    * <LI>Payment</LI>
    * <LI>Credit</LI>
    * <LI>Batch</LI>
    * <LI>Account</LI>
    * <LI>Cassette</LI>
    * <LI>PaySystem</LI>
    * </UL>
    *
    * For each request the cassette reads its own view, then matches the
    * cassette objects found to the framework objects and attaches the
    * cassette extension data to them.
    *
    * If a framework object has not been matched/found by the query,
    * it is still returned, but it is empty of a cassette extension object.
    *
    * THROWS:  ETillAbortOperation.
    */

   public void query(QueryRequest queryRequest, Vector frameworkObjects) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.query()");

      Trace.traceDebug("Paymentech", "QueryRequest.command = " + queryRequest.getCommand());

      // Each query object runs its database query in its constructor. It must be built before
      // combine(), which only matches what has already been read.
      if (queryRequest instanceof OrderQueryRequest)
      {
         OrderQuery oQuery = new OrderQuery(this, (OrderQueryRequest) queryRequest);
         oQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof PaymentQueryRequest)
      {
         PaymentQuery pQuery = new PaymentQuery(this, (PaymentQueryRequest) queryRequest);
         pQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof CreditQueryRequest)
      {
         CreditQuery cQuery = new CreditQuery(this, (CreditQueryRequest) queryRequest);
         cQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof BatchQueryRequest)
      {
         BatchQuery bQuery = new BatchQuery(this, (BatchQueryRequest) queryRequest);
         bQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof AccountQueryRequest)
      {
         AccountQuery aQuery = new AccountQuery(this, (AccountQueryRequest) queryRequest);
         aQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof CassetteQueryRequest)
      {
         CassetteAdminQuery caQuery = new CassetteAdminQuery(this, (CassetteQueryRequest) queryRequest);
         caQuery.combine(frameworkObjects);
      }
      else if (queryRequest instanceof PaymentSystemQueryRequest)
      {
         PaymentSystemQuery psQuery = new PaymentSystemQuery(this, (PaymentSystemQueryRequest) queryRequest);
         psQuery.combine(frameworkObjects);
      }
      else
      {
         // received a query for an unsupported cassette object type.
         Trace.traceErrorOccurred("Paymentech", "Unsupported query request received");
      }

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.query()");
   }


   /*
    * Inner classes that are used to process the query requests
    * made by the framework to the cassette.
    *
    */


   /**
    * The OrderQuery class processes all query requests directed to the
    * order cassette object.
    */

   public static final class OrderQuery extends QueryRequest
   {
      private Hashtable                    orders;
      private final PaymentechCassetteQuery cassetteQuery;

      public OrderQuery(PaymentechCassetteQuery cq, OrderQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         // The map is created before query(), because processQueryResults() fills it during that
         // call.
         orders = new Hashtable();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.OrderQuery()");
         // query() is called last in the constructor, because the overridden select, from and
         // where methods and processQueryResults() depend on the request and on the map set just
         // above.
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.OrderQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Order view.  Currently, all columns of the
       * view are returned.
       *
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.tableName()");

         // The view name is qualified with the database owner, for example OWNER.<orders view>.
         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_ORDERS).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Returns the table name, or, for a
       * sub query of a payment or credit query, a join of the order view
       * with the orders selected by the original request.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.fromClause()");

         // The plain view name is kept only when the original request is neither a payment nor a
         // credit query.
         String statement = tableName();

         QueryRequest originalQueryRequest = getOriginalRequest();

         String innerWhereClause = originalQueryRequest.whereCondition();
         // A missing condition becomes an empty string so the text can be concatenated. The inner
         // SELECT then ends in a bare WHERE.
         if (innerWhereClause == null)
            innerWhereClause = "";

         // if its a sub query of a payment or credit object

         if (originalQueryRequest instanceof PaymentQueryRequest)
         {
            // Joins the order view to the distinct merchant and order pairs selected by the
            // payment request's own condition, so an order is returned once even when several
            // payments match it. The alias M and the upper-case column names must match the inner
            // SELECT list.
            statement = new StringBuffer(" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW WHERE ").append(innerWhereClause).append(") M , ").append(tableName()).append(" WHERE ").append(tableName()).append(".").append("MerchantName").append(" = M.").append("MERCHANTNAME").append(" AND ").append(tableName()).append(".").append("OrderNumber").append(" = M.").append("ORDERNUMBER").toString();
         }
         else if (originalQueryRequest instanceof CreditQueryRequest)
         {
            // Same join as the payment branch, but driven by the credit view. The WHERE written
            // here is the whole filter, which is why whereCondition() returns null for this case.
            statement = new StringBuffer(" (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETCREDITVIEW WHERE ").append(innerWhereClause).append(") M , ").append(tableName()).append(" WHERE ").append(tableName()).append(".").append("MerchantName").append(" = M.").append("MERCHANTNAME").append(" AND ").append(tableName()).append(".").append("OrderNumber").append(" = M.").append("ORDERNUMBER").toString();
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       * This method does the opposite of the fromClause() method, ie: if
       * the query is a sub query of a Payment or Credit query, then I do
       * not return a where clause, otherwise I return the where clause of
       * the original request.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         // Payment and credit sub queries already carry their filter inside fromClause().
         // Returning it here as well would apply the payment or credit condition to the order
         // view's columns.
         if (originalQueryRequest instanceof PaymentQueryRequest)
         {
            statement = null;
         }
         else if (originalQueryRequest instanceof CreditQueryRequest)
         {
            statement = null;
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s).</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               // The original request's sensitive-data flag decides whether OrderInfo keeps clear
               // card data or masked card data.
               OrderInfo oi = new OrderInfo(resultSet,
                     // pass through current request if sensitive data is asked for
                     getOriginalRequest().getShowSensitiveData());
               // Rows are keyed by merchant and order number. A duplicate key replaces the earlier
               // row, so the last row read wins.
               orders.put(oi.getKey(), oi);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "OrderQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26000");

            ErrorLog.logError("Paymentech",
                              "7000",
                              e);

            // Any SQL error while reading the rows aborts with code 14 and sub code 26000, after
            // logging 7000. Orders already read are not returned.
            throw new ETillAbortOperation((short) 14,
                  (short) 26000);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.processQueryResults()");

         // The count returned is the number of distinct keys, not the number of rows, since
         // duplicates collapse in the map.
         return orders.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwOrders parameter.)
       *
       * For each framework object in the vector, I find a matching cassette
       * object in the hashtable and compress it into the framework object.
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwOrders - vector of framework order objects</LI>
       * </UL>
       */

      public void combine(Vector fwOrders)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " OrderQuery.combine()");

         for (Enumeration e = fwOrders.elements(); e.hasMoreElements();)
         {
            PSServerOrder fwOrder = (PSServerOrder) e.nextElement();

            // The lookup builds an OrderKey from the framework order. It matches only if
            // OrderKey's equality covers the same merchant and order values read from the
            // MerchantName and OrderNumber columns.
            OrderInfo oi = (OrderInfo) orders.get(new OrderKey(fwOrder.getMerchantNumber(), fwOrder.getOrderNumber()));

            // A framework order with no matching view row keeps no cassette extension, but it
            // stays in the vector.
            if (oi != null)
               oi.combine(fwOrder);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " OrderQuery.combine()");
      }

      /**
       *
       * This class is used to return encapsulated order data.
       *
       */

      public final class OrderInfo
      {
         private String merchantNumber = null;
         private String orderNumber = null;
         private String pan = null;
         private String expiry = null;
         private String cardVerifyCode = null;
         private String cardHolderName = null;
         private String avsStreetAddress = null;
         private String avsStreetAddress2 = null;
         private String avsCity = null;
         private String avsStateProvince = null;
         private String avsPostalCode = null;
         private String avsCountryCode = null;
         private String avsPhoneNumber = null;
         private String avsPhoneType = null;
         private String divisionNumber = null;
         private Integer transactionType = null;
         private Integer settlementMode = null;
         private Integer cardSecurityPresence = null;
         private String cavv = null;
         private String xid = null;

         public OrderInfo(ResultSet rs, boolean acceptSensitiveData) throws SQLException, ETillAbortOperation
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " OrderInfo.OrderInfo()");

            merchantNumber = ETillArchive.readString(rs, "MerchantName");
            orderNumber = ETillArchive.readString(rs, "OrderNumber");

            String pan_enc = ETillArchive.readString(rs, "PAN");
            String expiry_enc = ETillArchive.readString(rs, "Expiry");
            String cardVerifyCode_enc = ETillArchive.readString(rs, "CardVerifyCode");
            int[] key = null;

            // The crypto key is fetched only when at least one card column is present. A row with
            // no card data therefore needs no key and cannot fail on key lookup.
            if ((pan_enc != null) || (expiry_enc != null) || (cardVerifyCode_enc != null))
            {
               KeyAdmin ka = null;
               try
               {
                  ka = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");
                  key = ka.getSecondKey();
               }
               catch (ETillAbortOperation e)
               {
                  // A key lookup failure is rethrown unchanged, so the framework sees the abort
                  // and no OrderInfo is built for the row.
                  throw e;
               }

               if (pan_enc != null)
               {
                  // The PAN is decoded with PaymentechPSUtil.decrypt and the second key, then
                  // trimmed. When sensitive data was not requested it is masked at once, with 4
                  // characters left visible, so the clear value is never stored in this object.
                  pan = PaymentechPSUtil.decrypt(pan_enc, key, true).trim();
                  if (!acceptSensitiveData)
                     pan = QueryResponse.maskSensitiveData(pan, 4);
               }
               if (expiry_enc != null)
               {
                  // Expiry is decoded the same way. Unlike the PAN, it is masked with the default
                  // rule, with no visible-character count given.
                  expiry = PaymentechPSUtil.decrypt(expiry_enc, key, true).trim();
                  if (!acceptSensitiveData)
                     expiry = QueryResponse.maskSensitiveData(expiry);
               }
               if (cardVerifyCode_enc != null)
               {
                  // The card verify code follows the expiry rule: decoded, trimmed, then masked
                  // unless sensitive data was asked for.
                  cardVerifyCode = PaymentechPSUtil.decrypt(cardVerifyCode_enc, key, true).trim();
                  if (!acceptSensitiveData)
                     cardVerifyCode = QueryResponse.maskSensitiveData(cardVerifyCode);
               }
            }

            cardHolderName = ETillArchive.readString(rs, "CardHolderName");
            avsStreetAddress = ETillArchive.readString(rs, "AVSStreetAddress");
            avsStreetAddress2 = ETillArchive.readString(rs, "AVSStreetAddress2");
            avsCity = ETillArchive.readString(rs, "AVSCity");
            avsStateProvince = ETillArchive.readString(rs, "AVSStateProvince");
            avsPostalCode = ETillArchive.readString(rs, "AVSPostalCode");
            avsCountryCode = ETillArchive.readString(rs, "AVSCountryCode");
            avsPhoneNumber = ETillArchive.readString(rs, "AVSPhoneNumber");
            avsPhoneType = ETillArchive.readString(rs, "AVSPhoneType");
            divisionNumber = ETillArchive.readString(rs, "DivisionNumber");
            transactionType = ETillArchive.readInteger(rs, "TransactionType");
            settlementMode = ETillArchive.readInteger(rs, "SettlementMode");
            cardSecurityPresence = ETillArchive.readInteger(rs, VIEW_CARDSECURITYPRESENCE);
            cavv = ETillArchive.readString(rs, "CAVV");
            xid = ETillArchive.readString(rs, "XID");

            // The trace line goes through toString(), which masks card fields again. Debug output
            // never shows them in clear, even when sensitive data was requested.
            Trace.traceDebug("Paymentech", "OrderInfo = " + toString());

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " OrderInfo.OrderInfo()");
         }

         public OrderKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " OrderInfo.getKey()");

            OrderKey key = new OrderKey(merchantNumber, orderNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " OrderInfo.getKey()");

            return key;
         }

         public void combine(PSServerOrder fwOrder)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " OrderInfo.combine()");

            // create XML Object and include cassette order data.

            CassetteExtensionObject order_xml = new CassetteExtensionObject();

            // then call CassetteExtObj.addProperty() once for each of your
            // cassette object's extension properties...

            order_xml.addProperty("pan", pan, null);
            order_xml.addProperty("expiry", expiry, null);
            order_xml.addProperty("cardVerifyCode", cardVerifyCode, null);
            order_xml.addProperty("cardHolderName", cardHolderName, null);
            order_xml.addProperty("avsStreetAddress", avsStreetAddress, null);
            order_xml.addProperty("avsStreetAddress2", avsStreetAddress2, null);
            order_xml.addProperty("avsCity", avsCity, null);
            order_xml.addProperty("avsStateProvince", avsStateProvince, null);
            order_xml.addProperty("avsPostalCode", avsPostalCode, null);
            order_xml.addProperty("avsCountryCode", avsCountryCode, null);
            order_xml.addProperty("avsPhoneNumber", avsPhoneNumber, null);
            order_xml.addProperty("avsPhoneType", avsPhoneType, null);
            order_xml.addProperty("divisionNumber", divisionNumber, null);
            order_xml.addProperty("transactionType", transactionType, null);
            // Settlement mode is exposed read-only. The other order properties are left without an
            // access flag.
            order_xml.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);
            order_xml.addProperty("cardSecurityPresence", cardSecurityPresence, null);
            order_xml.addProperty("CAVV", cavv, null);
            order_xml.addProperty("XID", xid, null);

            // and then hook the cassette object extension data back up to
            // the order entity.

            fwOrder.setCassetteExtensionObject(order_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " OrderInfo.combine()");
         }

         public String toString()
         {
            // card data is masked so that the debug trace never holds it in clear
            return (new StringBuffer()
                    .append("MerchantNumber    =  ").append(merchantNumber).append("\n")
                    .append("OrderNumber       =  ").append(orderNumber).append("\n")
                    .append("PAN               =  ").append(pan == null ? null : QueryResponse.maskSensitiveData(pan, 4)).append("\n")
                    .append("Expiry            =  ").append(expiry == null ? null : QueryResponse.maskSensitiveData(expiry)).append("\n")
                    .append("CardVerifyCode    =  ").append(cardVerifyCode == null ? null : QueryResponse.maskSensitiveData(cardVerifyCode)).append("\n")
                    .append("CardHolderName    =  ").append(cardHolderName).append("\n")
                    .append("AVSStreetAddress  =  ").append(avsStreetAddress).append("\n")
                    .append("AVSStreetAddress2 =  ").append(avsStreetAddress2).append("\n")
                    .append("AVSCity           =  ").append(avsCity).append("\n")
                    .append("AVSStateProvince  =  ").append(avsStateProvince).append("\n")
                    .append("AVSPostalCode     =  ").append(avsPostalCode).append("\n")
                    .append("AVSCountryCode    =  ").append(avsCountryCode).append("\n")
                    .append("AVSPhoneNumber    =  ").append(avsPhoneNumber).append("\n")
                    .append("AVSPhoneType      =  ").append(avsPhoneType).append("\n")
                    .append("DivisionNumber    =  ").append(divisionNumber).append("\n")
                    .append("TransactionType   =  ").append(transactionType).append("\n")
                    .append("SettlementMode    =  ").append(settlementMode).append("\n")
                    .append("CardSecurityPresence = ").append(cardSecurityPresence).append("\n")
                    .append("CAVV              =  ").append(cavv).append("\n")
                    .append("XID               =  ").append(xid).append("\n")) .toString();
         }
      }
   }

   /**
    * The PaymentQuery class processes all query requests directed to the
    * payment cassette object.
    */

   public static final class PaymentQuery extends QueryRequest
   {
      private Hashtable                    payments;
      private final PaymentechCassetteQuery cassetteQuery;

      public PaymentQuery(PaymentechCassetteQuery cq, PaymentQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         payments = new Hashtable();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.PaymentQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.PaymentQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Payment view.  Currently, all columns of the
       * view are returned.
       *
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_PAYMENTS).toString();

         // if its a query of a batch, then I must use the
         // Paymentech batch payment view.  Otherwise
         // I can use the standard payment view.

         QueryRequest originalQueryRequest = getOriginalRequest();

         // Batch queries read payments through the batch payment view in place of the standard
         // payment view. The filter still comes from the original request.
         if (originalQueryRequest instanceof BatchQueryRequest)
            statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_BATCH_PAYMENTS).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               PaymentInfo pi = new PaymentInfo(resultSet);

               // The key is merchant, order and payment number. A duplicate replaces the earlier
               // entry.
               payments.put(pi.getKey(), pi);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "PaymentQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26001");

            ErrorLog.logError("Paymentech",
                              "7001",
                              e);

            // SQL errors while reading payments abort with 14 and 26001, logged as 7001.
            throw new ETillAbortOperation((short) 14,
                  (short) 26001);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.processQueryResults()");

         return payments.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwPayments parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwPayments - vector of framework payment objects<LI>
       * </UL>
       */

      public void combine(Vector fwPayments)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentQuery.combine()");

         for (Enumeration e = fwPayments.elements(); e.hasMoreElements();)
         {
            PSServerPayment fwPayment = (PSServerPayment) e.nextElement();

            PaymentInfo pi = (PaymentInfo) payments.get(new PaymentKey(fwPayment.getMerchantNumber(),
                  fwPayment.getOrderNumber(),
                  fwPayment.getPaymentNumber()));

            if (pi != null)
               pi.combine(fwPayment);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentQuery.combine()");
      }

      /**
       * This class is used to return encapsulated payment data.
       */

      public final class PaymentInfo
      {
         private String merchantNumber = null;
         private String orderNumber = null;
         private String paymentNumber = null;
         private Integer authResponseReason = null;
         private String authResponseDate = null;
         private String authCode = null;
         private String avsResultCode = null;
         private String commonAVSCode = null;
         private String cvv2ResultCode = null;
         private String cavvResultCode = null;
         private String merOrderNum = null;
         private String paymentDeposited = null;

         public PaymentInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", "PaymentInfo.PaymentInfo()");

            merchantNumber = ETillArchive.readString(rs, "MerchantName");
            orderNumber = ETillArchive.readString(rs, "OrderNumber");
            paymentNumber = ETillArchive.readString(rs, "PaymentNumber");
            authResponseReason = ETillArchive.readInteger(rs, "AuthResponseReason");
            authResponseDate = ETillArchive.readString(rs, "AuthResponseDate");
            authCode = ETillArchive.readString(rs, "AuthCode");
            avsResultCode = ETillArchive.readString(rs, "AVSResultCode");
            // The common code is derived once at read time. combine() recomputes it from the same
            // AVS result, so both always agree.
            commonAVSCode = determineCommonAVSCode(avsResultCode);
            cvv2ResultCode = ETillArchive.readString(rs, "CVV2ResultCode");
            cavvResultCode = ETillArchive.readString(rs, "CAVVResultCode");
            merOrderNum = ETillArchive.readString(rs, "MerchantOrderNum");
            paymentDeposited = ETillArchive.readString(rs, "PaymentDeposited");

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", "PaymentInfo.PaymentInfo()");
         }

         /**
          * Maps a Paymentech AVS result code to the common AVS code (0..4).
          */

         private String determineCommonAVSCode(String avsResultCode)
         {
            String commonCode = null;

            if (avsResultCode != null)
            {
               // The mapping works like this. I1, I3 and IA give 0. I5, I7 and IB give 1. I2, I4
               // and IP give 2. I6 and I8 give 3. Any other non-null code gives 4, and null stays
               // null. For example, "IB" yields "1" and "ZZ" yields "4".
               if (avsResultCode.equals("I1") ||
                     avsResultCode.equals("I3") ||
                     avsResultCode.equals("IA"))
                  commonCode = String.valueOf(0);
               else if (avsResultCode.equals("I5") ||
                        avsResultCode.equals("I7") ||
                        avsResultCode.equals("IB"))
                  commonCode = String.valueOf(1);
               else if (avsResultCode.equals("I2") ||
                        avsResultCode.equals("I4") ||
                        avsResultCode.equals("IP"))
                  commonCode = String.valueOf(2);
               else if (avsResultCode.equals("I6") ||
                        avsResultCode.equals("I8"))
                  commonCode = String.valueOf(3);
               else
                  commonCode = String.valueOf(4);
            }

            return commonCode;
         }

         public PaymentKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " PaymentInfo.getKey()");

            PaymentKey key = new PaymentKey(merchantNumber, orderNumber, paymentNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentInfo.getKey()");

            return key;
         }

         public void combine(PSServerPayment fwPayment)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " PaymentInfo.combine()");

            // create XML Object and include payment extension data.

            CassetteExtensionObject payment_xml = new CassetteExtensionObject();

            payment_xml.addProperty("merchantNumber", merchantNumber, null);
            payment_xml.addProperty("orderNumber", orderNumber, null);
            payment_xml.addProperty("paymentNumber", paymentNumber, null);
            payment_xml.addProperty("authResponseReason", authResponseReason, null);
            payment_xml.addProperty("authResponseDate", authResponseDate, null);
            payment_xml.addProperty("authCode", authCode, null);
            payment_xml.addProperty("avsResultCode", avsResultCode, null);
            // The common AVS code is read-only because it is always computed from avsResultCode,
            // never stored.
            payment_xml.addProperty("commonAVSCode", determineCommonAVSCode(avsResultCode),
                                    CassetteProperty.READ_ONLY);
            payment_xml.addProperty("cvv2ResultCode", cvv2ResultCode, null);
            payment_xml.addProperty("cavvResultCode", cavvResultCode, null);
            payment_xml.addProperty("merchantOrderNumber", merOrderNum, null);
            payment_xml.addProperty("paymentDeposited", paymentDeposited, null);

            // and then hang payment extension data back up to entity.

            fwPayment.setCassetteExtensionObject(payment_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentInfo.combine()");
         }
      }
   }

   /**
    * The CreditQuery class processes all query requests directed to the
    * credit cassette object.
    */

   public static final class CreditQuery extends QueryRequest
   {
      private Hashtable                    credits;
      private final PaymentechCassetteQuery cassetteQuery;

      public CreditQuery(PaymentechCassetteQuery cq, CreditQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         credits = new Hashtable();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.CreditQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.CreditQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Credit view.  Currently, all columns of the
       * view are returned.
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_CREDITS).toString();

         // if its a query of a batch, then I must use the
         // Paymentech batch credit view.  Otherwise
         // I can use the standard credit view.

         QueryRequest originalQueryRequest = getOriginalRequest();

         // Batch queries read credits through the batch credit view, mirroring
         // PaymentQuery.tableName().
         if (originalQueryRequest instanceof BatchQueryRequest)
            statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_BATCH_CREDITS).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               CreditInfo ci = new CreditInfo(resultSet);

               // The key is merchant, order and credit number. A duplicate replaces the earlier
               // entry.
               credits.put(ci.getKey(), ci);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "CreditQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26002");

            ErrorLog.logError("Paymentech",
                              "7002",
                              e);
            // SQL errors while reading credits abort with 14 and 26002, logged as 7002.
            throw new ETillAbortOperation((short) 14,
                                          (short) 26002);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.processQueryResults()");

         return credits.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwCredits parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwCredits - vector of framework credit objects</LI>
       * </UL>
       */

      public void combine(Vector fwCredits)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CreditQuery.combine()");

         for (Enumeration e = fwCredits.elements(); e.hasMoreElements();)
         {
            PSServerCredit fwCredit = (PSServerCredit) e.nextElement();

            CreditInfo ci = (CreditInfo) credits.get(new CreditKey(fwCredit.getMerchantNumber(),
                  fwCredit.getOrderNumber(),
                  fwCredit.getCreditNumber()));

            if (ci != null)
               ci.combine(fwCredit);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CreditQuery.combine()");
      }

      /**
       * This class is used to return encapsulated credit data.
       */

      public final class CreditInfo
      {
         private String merchantNumber = null;
         private String orderNumber = null;
         private String creditNumber = null;
         private Integer responseReason = null;
         private String responseDate = null;
         private String merchOrderNum = null;

         public CreditInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " CreditInfo.CreditInfo()");

            merchantNumber = ETillArchive.readString(rs, "MerchantName");
            orderNumber = ETillArchive.readString(rs, "OrderNumber");
            creditNumber = ETillArchive.readString(rs, "CreditNumber");
            responseReason = ETillArchive.readInteger(rs, "ReasonCode");
            responseDate = ETillArchive.readString(rs, "ResponseDate");
            merchOrderNum = ETillArchive.readString(rs, "MerchantOrderNum");

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " CreditInfo.CreditInfo()");
         }

         public CreditKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " CreditInfo.getKey()");

            CreditKey key = new CreditKey(merchantNumber, orderNumber, creditNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " CreditInfo.getKey()");

            return key;
         }

         public void combine(PSServerCredit fwCredit)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " CreditInfo.combine()");

            // create XML Object and include cassette credit data.

            CassetteExtensionObject credit_xml = new CassetteExtensionObject();

            credit_xml.addProperty("merchantNumber", merchantNumber, null);
            credit_xml.addProperty("orderNumber", orderNumber, null);
            credit_xml.addProperty("creditNumber", creditNumber, null);
            credit_xml.addProperty("responseReasonCode", responseReason, null);
            credit_xml.addProperty("responseDate", responseDate, null);
            credit_xml.addProperty("merchantOrderNumber", merchOrderNum, null);

            // and then hang credit extension data back up to entity.

            fwCredit.setCassetteExtensionObject(credit_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " CreditInfo.combine()");
         }
      }
   }

   /**
    * The BatchQuery class processes all query requests directed to the
    * batch cassette object.
    */

   public static final class BatchQuery extends QueryRequest
   {
      private Hashtable                    batches;
      private final PaymentechCassetteQuery cassetteQuery;

      public BatchQuery(PaymentechCassetteQuery cq, BatchQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         batches = new Hashtable();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.BatchQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.BatchQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Batch view.  Currently, all columns of the
       * view are returned.
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_BATCHES).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               BatchInfo bi = new BatchInfo(resultSet);
               // The key is merchant and batch number. A duplicate replaces the earlier entry.
               batches.put(bi.getKey(), bi);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "BatchQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26003");

            ErrorLog.logError("Paymentech",
                              "7003",
                              e);

            // SQL errors while reading batches abort with 14 and 26003, logged as 7003.
            throw new ETillAbortOperation((short) 14,
                  (short) 26003);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.processQueryResults()");

         return batches.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwBatches parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwBatches - vector of framework batch objects</LI>
       * </UL>
       */

      public void combine(Vector fwBatches)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " BatchQuery.combine()");

         for (Enumeration e = fwBatches.elements(); e.hasMoreElements();)
         {
            PSServerBatch fwBatch = (PSServerBatch) e.nextElement();

            BatchInfo bi = (BatchInfo) batches.get(new BatchKey(fwBatch.getMerchantNumber(),
                  fwBatch.getBatchNumber()));

            if (bi != null)
               bi.combine(fwBatch);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " BatchQuery.combine()");
      }

      /**
       * This class is used to return encapsulated batch data.
       */

      public final class BatchInfo
      {
         private String merchantNumber = null;
         private String batchNumber = null;
         private Integer settlementMode = null;
         private String creationDate = null;
         private Integer RFRStatus = null;

         public BatchInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " BatchInfo.BatchInfo()");

            merchantNumber = ETillArchive.readString(rs, "MerchantName");
            batchNumber = ETillArchive.readString(rs, "BatchNumber");
            settlementMode = ETillArchive.readInteger(rs, "SettlementMode");
            creationDate = ETillArchive.readString(rs, "CreationDate");
            RFRStatus = ETillArchive.readInteger(rs, "RFRStatus");

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " BatchInfo.BatchInfo()");
         }

         public BatchKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " BatchInfo.getKey()");

            BatchKey key = new BatchKey(merchantNumber, batchNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " BatchInfo.getKey()");

            return key;
         }

         public void combine(PSServerBatch fwBatch)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " BatchInfo.combine()");

            // create XML Object and include cassette batch data.

            CassetteExtensionObject batch_xml = new CassetteExtensionObject();

            batch_xml.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);
            batch_xml.addProperty("creationDate", creationDate, null);
            // The RFR status is exposed read-only, like the settlement mode.
            batch_xml.addProperty("rfrStatus", RFRStatus, CassetteProperty.READ_ONLY);

            // and then hang batch extension data back up to entity.

            fwBatch.setCassetteExtensionObject(batch_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " BatchInfo.combine()");
         }
      }
   }

   /**
    * The AccountQuery class processes all query requests directed to the
    * account cassette object.
    */

   public static final class AccountQuery extends QueryRequest
   {
      private Hashtable                    accounts;
      private final PaymentechCassetteQuery cassetteQuery;

      public AccountQuery(PaymentechCassetteQuery cq, AccountQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         accounts = new Hashtable();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.AccountQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.AccountQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Account view.  Currently, all columns of the
       * view are returned.
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_ACCOUNTS).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               AccountInfo ai = new AccountInfo(resultSet);
               // The key is merchant and account number. Unlike the other views, the merchant is
               // read from the MerchantNumber column.
               accounts.put(ai.getKey(), ai);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "AccountQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26004");

            ErrorLog.logError("Paymentech",
                              "7004",
                              e);

            // SQL errors while reading accounts abort with 14 and 26004, logged as 7004.
            throw new ETillAbortOperation((short) 14,
                  (short) 26004);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.processQueryResults()");

         return accounts.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwAccounts parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwAccounts - vector of framework account objects</LI>
       * </UL>
       */

      public void combine(Vector fwAccounts)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " AccountQuery.combine()");

         for (Enumeration e = fwAccounts.elements(); e.hasMoreElements();)
         {
            PSServerAccount fwAccount = (PSServerAccount) e.nextElement();

            AccountInfo ai = (AccountInfo) accounts.get(new AccountKey(fwAccount.getMerchantNumber(),
                  fwAccount.getAccountNumber()));

            if (ai != null)
               ai.combine(fwAccount);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " AccountQuery.combine()");
      }

      /**
       * This class is used to return encapsulated account data.
       */

      public final class AccountInfo
      {
         private String merchantNumber = null;
         private String accountNumber = null;
         private String batchCloseTime = null;

         public AccountInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " AccountInfo.AccountInfo()");

            // This view names its merchant column MerchantNumber, not MerchantName as the other
            // views do. Renaming either side breaks the read.
            merchantNumber = ETillArchive.readString(rs, "MerchantNumber");
            accountNumber = ETillArchive.readString(rs, "AccountNumber");
            batchCloseTime = ETillArchive.readString(rs, "BatchCloseTime");

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " AccountInfo.AccountInfo()");
         }

         public AccountKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " AccountInfo.getKey()");

            AccountKey key = new AccountKey(merchantNumber, accountNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " AccountInfo.getKey()");

            return key;
         }

         public void combine(PSServerAccount fwAccount)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " AccountInfo.combine()");

            // create XML Object and include cassette account data.

            CassetteExtensionObject account_xml = new CassetteExtensionObject();

            account_xml.addProperty("merchantNumber", merchantNumber, null);
            account_xml.addProperty("accountNumber", accountNumber, null);
            account_xml.addProperty("batchCloseTime", batchCloseTime, null);

            // and then hang account extension data back up to entity.

            fwAccount.setCassetteExtensionObject(account_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " AccountInfo.combine()");
         }
      }
   }

   /**
    *
    * The CassetteAdminQuery class processes all query requests directed to the
    * cassette administration object.
    *
    * Exactly one cassette administration object is expected to be
    * configured in the Paymentech database.
    *
    */

   public static final class CassetteAdminQuery extends QueryRequest
   {
      private CassetteAdminInfo cassetteAdminInfo;
      private final PaymentechCassetteQuery cassetteQuery;

      public CassetteAdminQuery(PaymentechCassetteQuery cq, CassetteQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         // This stays null until a row is read. combine() relies on that to skip attaching data
         // when nothing was found.
         cassetteAdminInfo = null;
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Cassette View.
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_CASSETTE_CFG).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.whereCondition()");

         // There is no consumer data provided in a cassette query for
         // the cassette framework object - deliberately none.
         // All of the cassette's administrative information is returned.

         String statement = null;

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.processQueryResults()");

         // only ever expecting one object to be returned from this query;
         // any other count is treated as an error.

         Vector resultEnum = new Vector();
         try
         {
            while (resultSet.next())
            {
               // Each row overwrites cassetteAdminInfo, so after the loop it holds the last row
               // read.
               cassetteAdminInfo = new CassetteAdminInfo(resultSet);
               resultEnum.addElement(cassetteAdminInfo);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                     "CassetteAdminQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26005");
            // The log id here is 7006, while the abort code is 26005. The log ids for the query
            // classes do not follow the abort codes one to one.
            ErrorLog.logError("Paymentech",
                              "7006",
                              e);
            throw new ETillAbortOperation((short) 14,
                                          (short) 26005);
         }

         // Zero rows or more than one row aborts with the same codes as an SQL failure, 14 and
         // 26005. Callers cannot tell the two cases apart by code.
         if (resultEnum.size() != 1)
            throw new ETillAbortOperation((short) 14,
                                          (short) 26005);

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.processQueryResults()");

         return resultEnum.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwCassettes parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwCassettes - vector of framework cassette objects</LI>
       * </UL>
       */

      public void combine(Vector fwCassettes)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.combine()");

         for (Enumeration e = fwCassettes.elements(); e.hasMoreElements();)
         {
            PSServerCassette fwCassette = (PSServerCassette) e.nextElement();

            // The same admin data is attached to every framework cassette in the vector. When
            // nothing was read, none of them get an extension.
            if (cassetteAdminInfo != null)
               cassetteAdminInfo.combine(fwCassette);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.combine()");
      }

      /**
       * This class is used to return encapsulated cassette admin data.
       */

      public final class CassetteAdminInfo
      {
         private String onlineIPAddress;
         private Integer onlinePortNumber;
         private String batchIPAddress;
         private Integer batchPortNumber;
         private Integer readTimeout;
         private Integer maxRetries;
         private Integer attemptInterval;
         private Integer maxAttempts;
         private Integer rfrDelayTime;
         private Integer rfrAttempts;

         public CassetteAdminInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");

            onlineIPAddress = ETillArchive.readString(rs, "OnlineIPAddr");
            onlinePortNumber = ETillArchive.readInteger(rs, "OnlinePortNum");
            batchIPAddress = ETillArchive.readString(rs, "BatchIPAddr");
            batchPortNumber = ETillArchive.readInteger(rs, "BatchPortNum");
            readTimeout = ETillArchive.readInteger(rs, "ReadTimeout");
            maxRetries = ETillArchive.readInteger(rs, "MaxRetries");
            attemptInterval = ETillArchive.readInteger(rs, "AttemptInterval");
            maxAttempts = ETillArchive.readInteger(rs, "MaxAttempts");
            rfrDelayTime = ETillArchive.readInteger(rs, "RFRDelayTime");
            rfrAttempts = ETillArchive.readInteger(rs, "RFRAttempts");

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");
         }

         public void combine(PSServerCassette fwCassette)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.combine()");

            // create XML Object and include cassette admin data.

            CassetteExtensionObject cassette_admin_xml = new CassetteExtensionObject();

            cassette_admin_xml.addProperty("onlineIPAddress", onlineIPAddress, null);
            cassette_admin_xml.addProperty("onlinePortNumber", onlinePortNumber, null);
            cassette_admin_xml.addProperty("batchIPAddress", batchIPAddress, null);
            cassette_admin_xml.addProperty("batchPortNumber", batchPortNumber, null);
            cassette_admin_xml.addProperty("readTimeout", readTimeout, null);
            cassette_admin_xml.addProperty("maxRetries", maxRetries, null);
            cassette_admin_xml.addProperty("attemptInterval", attemptInterval, null);
            cassette_admin_xml.addProperty("maxAttempts", maxAttempts, null);
            cassette_admin_xml.addProperty("rfrDelayTime", rfrDelayTime, null);
            cassette_admin_xml.addProperty("rfrAttempts", rfrAttempts, null);

            // and then hang cassette admin extension data back up to entity.

            fwCassette.setCassetteExtensionObject(cassette_admin_xml);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.combine()");
         }
      }
   }

   /**
    *
    * The PaymentSystemQuery class processes all query requests directed to the
    * Payment System object.
    *
    */

   public static final class PaymentSystemQuery extends QueryRequest
   {
      private Hashtable                    paymentSystems;
      private final PaymentechCassetteQuery cassetteQuery;

      public PaymentSystemQuery(PaymentechCassetteQuery cq, PaymentSystemQueryRequest queryRequest) throws ETillAbortOperation
      {
         super(queryRequest);
         cassetteQuery = cq;
         paymentSystems = new Hashtable();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");
         query();
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");
      }

      /**
       * Returns a database query string that specifies what to return
       * from a query on the Payment System View.  Currently, all columns
       * of the view are returned.
       */

      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.selectStatement()");

         String statement = "*";

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.selectStatement()");

         return statement;
      }

      /**
       * Returns a string containing the database view name.
       *
       */

      protected String tableName()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.tableName()");

         String statement = new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append(VIEW_PAYMENT_SYSTEM).toString();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.tableName()");

         return statement;
      }

      /**
       * Returns a database statement.  Just returns the table name.
       *
       */

      protected String fromClause()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.fromClause()");

         String statement = tableName();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.fromClause()");

         return statement;
      }

      /**
       * Returns a string containing a WHERE clause to be used in
       * the construction of a database statement.
       *
       */

      public String whereCondition()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.whereCondition()");

         QueryRequest originalQueryRequest = getOriginalRequest();

         String statement = originalQueryRequest.whereCondition();

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.whereCondition()");

         return statement;
      }

      /**
       * Process the query results returned from the database.
       *
       * PARAMETERS:
       * <UL>
       * <LI>query results of the cassette view(s)</LI>
       * </UL>
       *
       * THROWS:
       * <UL>
       * <LI>ETillAbortOperation</LI>
       * </UL>
       */

      protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.processQueryResults()");

         try
         {
            while (resultSet.next())
            {
               PaymentSystemInfo psi = new PaymentSystemInfo(resultSet);
               paymentSystems.put(psi.getKey(), psi);
            }
         }
         catch (SQLException e)
         {
            if (Trace.isAnyoneTracing())
            {
               // The SQL error code and state are traced only here, inside the tracing guard,
               // before the usual error trace.
               Trace.traceDebug("Paymentech", "sql.errocode = " + e.getErrorCode());
               Trace.traceDebug("Paymentech", "sql.state = " + e.getSQLState());
               Trace.traceErrorOccurred("Paymentech",
                     "PaymentSystemQuery SQLException caught."
                     + "\n\tPRC = 14"
                     + "\n\tSRC = 26006");
            }
            ErrorLog.logError("Paymentech",
                              "7005",
                              e);

            // SQL errors while reading payment systems abort with 14 and 26006, logged as 7005.
            throw new ETillAbortOperation((short) 14,
                  (short) 26006);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.processQueryResults()");

         return paymentSystems.size();
      }

      /**
       * Combines the objects retrieved from the database with the objects
       * retrieved by the framework (into the fwPaymentSystems parameter.)
       *
       * PARAMETERS:
       * <UL>
       * <LI>fwPaymentSystems - vector of framework PaymentSystem objects</LI>
       * </UL>
       */

      public void combine(Vector fwPaymentSystems)
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.combine()");

         for (Enumeration e = fwPaymentSystems.elements(); e.hasMoreElements();)
         {
            PSServerPaymentSystem fwPaymentSystem = (PSServerPaymentSystem) e.nextElement();

            // Payment systems are matched only by merchant, through a CassetteKey built from the
            // merchant number.
            PaymentSystemInfo psi = (PaymentSystemInfo) paymentSystems.get(new CassetteKey(fwPaymentSystem.getMerchantNumber()));

            if (psi != null)
               psi.combine(fwPaymentSystem);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.combine()");
      }

      /**
       * This class is used to return encapsulated payment system data.
       */

      public final class PaymentSystemInfo
      {
         private String merchantNumber = null;
         private String presenterID = null;
         private String presenterPassword = null;
         private String submitterID = null;
         private String submitterPassword = null;
         private Hashtable divisions;

         public PaymentSystemInfo(ResultSet rs) throws SQLException
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");
            // The divisions table must exist before createDivisions() runs, because that method
            // fills it.
            divisions = new Hashtable();

            merchantNumber = ETillArchive.readString(rs, "MerchantName");
            presenterID = ETillArchive.readString(rs, "PresenterID");
            presenterPassword = ETillArchive.readString(rs, "PresenterPassword");
            submitterID = ETillArchive.readString(rs, "SubmitterID");
            submitterPassword = ETillArchive.readString(rs, "SubmitterPassword");

            // A failure inside createDivisions() is dropped here, so the payment system is still
            // built, possibly with no divisions.
            try { createDivisions(); }
            catch (ETillAbortOperation e) {}

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");
         }

         private void createDivisions() throws ETillAbortOperation
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", "PaymentSystemInfo.createDivisions()");

            // quotes are doubled so the merchant stays inside the string literal
            String SQL_get_divisions = (new StringBuffer()
                    .append("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".")
                    .append(VIEW_DIVISIONS).append(" WHERE ").append("MerchantName")
                    .append(" = '").append(merchantNumber == null ? null : merchantNumber.replace("'", "''")).append("'")).toString();

            ResultSet rs = null;
            ETillArchive db = new ETillArchive();

            try
            {
               if (Trace.isAnyoneTracing())
                  Trace.traceDatabaseRead("Paymentech", new StringBuffer().append("\n").append(SQL_get_divisions).toString());

               // Each division row is read from this result set. The same set is passed on to
               // DivisionInfo so that it can read its admin-object columns from the current row.
               rs = db.beginQuery(SQL_get_divisions);

               while (rs.next())
               {
                  String merchant = ETillArchive.readString(rs, "MerchantName");
                  String division = ETillArchive.readString(rs, "DivisionNumber");
                  Integer currency = ETillArchive.readInteger(rs, "CurrencyCode");
                  divisions.put(new AdminObjectKey(merchant, division),
                                cassetteQuery.new DivisionInfo(merchant, division, currency, rs));
               }
            }
            catch (SQLException e)
            {
               // An SQL error ends the loop. Divisions read before it are kept, and the error is
               // only traced.
               if (Trace.isAnyoneTracing())
                  Trace.traceDebug("Paymentech", "Exception reading PaymentechDivisionView");
            }
            finally
            {
               // The query is always closed, even after an error, and any failure to close it is
               // ignored.
               try { db.endQuery(); } catch (Exception e) {}
            }

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.createDivisions()");
         }

         public CassetteKey getKey()
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.getKey()");

            CassetteKey key = new CassetteKey(merchantNumber);

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.getKey()");

            return key;
         }

         public void combine(PSServerPaymentSystem fwPaymentSystem)
         {
            if (Trace.isAnyoneTracing())
               Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.combine()");

            // create XML Object and include cassette paymentSystem data.

            CassetteExtensionObject paymentSystem_xml = new CassetteExtensionObject();

            paymentSystem_xml.addProperty("merchantNumber", merchantNumber, null);
            paymentSystem_xml.addProperty("presenterID", presenterID, null);
            // Passwords are added as plain extension properties with no access flag, exactly as
            // read from the view.
            paymentSystem_xml.addProperty("presenterPassword", presenterPassword, null);
            paymentSystem_xml.addProperty("submitterID", submitterID, null);
            paymentSystem_xml.addProperty("submitterPassword", submitterPassword, null);

            // and then hang PaySystem extension data back up to entity.

            fwPaymentSystem.setCassetteExtensionObject(paymentSystem_xml);

            // and then, hang all the Division Configuration Objects
            // associated with this cassette object, hanging off.

            Hashtable divisions_h = divisions;

            // Every division becomes its own config object on the payment system, in Hashtable key
            // order, which is not fixed.
            for (Enumeration e = divisions_h.keys(); e.hasMoreElements();)
            {
               DivisionInfo div = (DivisionInfo) divisions_h.get(e.nextElement());

               // extract divisions into a xml config object.

               CassetteConfigObject configObject = div.toCassetteConfigObject();

               // hang the config object back up to the cassette object.

               fwPaymentSystem.addCassetteConfigObject(configObject);
            }

            if (Trace.isAnyoneTracing())
               Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.combine()");
         }
      }
   }

   /**
    * Extract the Division Information from the database record.
    */

   public final class DivisionInfo extends PSServerAdminObject
   {
      private String merchantNumber = null;
      private String divisionNumber = null;
      private Integer currencyCode = null;

      public DivisionInfo(String merchantNum, String divisionNum, Integer currency, ResultSet rs) throws ETillAbortOperation
      {
         // The four column names and the message key are handed to PSServerAdminObject.
         // initializeAdminObject() reads them from the row, and they back isEnabled(), isActive(),
         // isValid(), isPending() and getCassetteMessages().
         super("DivisionEnabled", "DivisionActive", "DivisionValid", "DivisionPending", VIEW_MESSAGESKEY);
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "DivisionInfo.DivisionInfo()");

         try
         {
            merchantNumber = merchantNum;
            divisionNumber = divisionNum;
            currencyCode = currency;

            // The admin-object state comes from the division row the result set is positioned on.
            // The caller must not advance the set before this constructor returns.
            initializeAdminObject(rs);
         }
         catch (SQLException e)
         {
            // An SQL error is traced only. The division keeps its merchant, number and currency,
            // while its admin state stays as the superclass left it.
            if (Trace.isAnyoneTracing())
               Trace.traceDebug("Paymentech", "Exception reading AdminObject View info");
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "DivisionInfo.DivisionInfo()");
      }

      /**
       * The payment type is the literal string "PAYMENTTYPE" for every division.
       */
      public String getPaymentType()  { return "PAYMENTTYPE"; }
      public Integer getCurrencyCode() { return currencyCode; }
      public String getMerchantNumber() { return merchantNumber; }
      public String getDivisionNumber() { return divisionNumber; }
      public AdminObjectKey getKey()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "DivisionInfo.getKey()");

         AdminObjectKey key = new AdminObjectKey(merchantNumber, divisionNumber);

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "DivisionInfo.getKey()");

         return key;
      }
      public CassetteConfigObject toCassetteConfigObject()
      {
         if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "DivisionInfo.toCassetteConfigObject()");

         // The config object is named "division" and identified by the division number. Its flags
         // are passed in the order pending, enabled, active, valid.
         CassetteConfigObject divisionConfig = new CassetteConfigObject("division",
               divisionNumber, isPending(), isEnabled(),
               isActive(), isValid());

         // add the division number and the supported currency code to the division object.

         divisionConfig.addProperty("divisionNumber", divisionNumber, CassetteProperty.READ_ONLY);
         // Both the division number and the currency code are read-only in the config object.
         divisionConfig.addProperty("currencyCode", currencyCode, CassetteProperty.READ_ONLY);

         // Each cassette message key read for this division is copied onto the config object.
         for (Enumeration e = getCassetteMessages(); e.hasMoreElements();)
         {
            String msgKey = (String) e.nextElement();
            divisionConfig.addMessage(msgKey);
         }

         if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "DivisionInfo.toCassetteConfigObject()");

         return divisionConfig;
      }
   }
}
