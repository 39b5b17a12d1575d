package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteProperty;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;
import com.ibm.etill.framework.xdm.QueryResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Extends utility class CassetteQuery, a query utility that is general for
 *  all cassettes.  This utility provides access to, information about
 *  orders, payments, credits, batches and accounts.  This information is merged
 *  into the common defined interface so that common reports can be produced
 *  of the activity in the pay server.
 */

public final class OfflineCardCassetteQuery extends CassetteQuery implements OfflineCardConstants
{
   private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
   "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
   "  US Government Users Restricted Rights - Use, duplication or " +
   " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

   private static String stars = "****************************************";

   /**
    *  Constructor for the OfflineCardCassetteQuery object
    */
   public OfflineCardCassetteQuery()
   {
      super("OfflineCard");
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassetteQuery.OfflineCardCassetteQuery()");
      }
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("OfflineCard", "OfflineCardCassetteQuery.OfflineCardCassetteQuery()");
      }
   }


   /**
    * Queries the cassette information for the kind of request given and
    * merges it into the framework objects.  Each of the types of information
    * that may be queried by the supervisor is handled by this method.
    *
    *@param  argRequest                    The original query request
    *@param  argFrameworkObjects           The framework objects to merge into
    *@exception  ETillAbortOperation       If the cassette query fails
    */
   public void query(QueryRequest argRequest,
      Vector argFrameworkObjects)
       throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("OfflineCard", "OfflineCardCassetteQuery.query()");
      }

      // Exactly one branch runs, chosen by the runtime type of the request. A request of any other
      // type falls through, and the framework objects are returned unchanged.
      if (argRequest instanceof OrderQueryRequest) {
         // The query runs inside the constructor. By the time combine is called, the cassette rows
         // are already loaded.
         OrderQuery varQuery = new OrderQuery(this,
               (OrderQueryRequest) argRequest);
         // Merges the cassette rows into the supervisor's objects in place. The vector itself
         // gains and loses no elements.
         varQuery.combine(argFrameworkObjects);
      }
      else if (argRequest instanceof PaymentQueryRequest) {
         PaymentQuery varQuery = new PaymentQuery(this,
               (PaymentQueryRequest) argRequest);
         varQuery.combine(argFrameworkObjects);
      }
      else if (argRequest instanceof CreditQueryRequest) {
         CreditQuery varQuery = new CreditQuery(this,
               (CreditQueryRequest) argRequest);
         varQuery.combine(argFrameworkObjects);
      }
      else if (argRequest instanceof BatchQueryRequest) {
         BatchQuery varQuery = new BatchQuery(this,
               (BatchQueryRequest) argRequest);
         varQuery.combine(argFrameworkObjects);
      }
      else if (argRequest instanceof AccountQueryRequest) {
         AccountQuery varQuery = new AccountQuery(this,
               (AccountQueryRequest) argRequest);
         varQuery.combine(argFrameworkObjects);
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("OfflineCard", "OfflineCardCassetteQuery.query()");
      }
   }






   /**
    * This class is responsible for obtaining order like information from the
    * cassettes database views.
    *
    * When the original request is a payment or credit request, the orders
    * are selected by joining the order view with the distinct orders that
    * match the original request.
    *
    */
   public final static class OrderQuery extends QueryRequest
   {
      private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
         "  US Government Users Restricted Rights - Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      // Order information obtained from the cassette, keyed by order key

      private Hashtable objOrders;
      private final OfflineCardCassetteQuery cassette;

      /**
       *  Constructor for the OrderQuery object
       *
       *@param  cassette                      The owning cassette query
       *@param  argRequest                    The original order request
       *@exception  ETillAbortOperation       If the query fails
       */
      public OrderQuery(OfflineCardCassetteQuery cassette,
            OrderQueryRequest argRequest)
          throws ETillAbortOperation
      {
         // The base constructor must get the original request first. fromClause and whereCondition
         // read it through getOriginalRequest while query() runs.
         super(argRequest);
         this.cassette = cassette;
         // The table must exist before query() is called, because processQueryResults stores into
         // it. Moving this line below query() would fail on the first row.
         objOrders = new Hashtable();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.OrderQuery()");
         }
         // The base query calls back into selectStatement, fromClause, whereCondition and
         // processQueryResults of this object. Every field those methods use must already be set
         // at this point.
         query();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.OrderQuery()");
         }
      }


      /**
       *  Returns the select statement of the OrderQuery object
       *
       *@return                               The selectStatement value
       */
      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.selectStatement()");
         }

         // Selects every column of the view. OrderInfo reads its columns by name, so any column it
         // reads must exist in the view.
         String varResult = "*";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.selectStatement()");
         }

         return varResult;
      }


      /**
       *  Returns the table name of the OrderQuery object
       *
       *@return                               The tableName value
       */
      protected String tableName()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.tableName()");
         }

         // The view name is qualified with the database owner, so the query works whatever schema
         // the connection defaults to.
         String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
               "OfflcOrderView";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.tableName()");
         }

         return varResult;
      }


      /**
       *  Returns the from clause of the OrderQuery object
       *
       *@return                               The fromClause value
       */
      protected String fromClause()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.fromClause()");
         }

         // For order requests, and any request other than payment or credit, the from clause is
         // just the order view.
         String varResult = tableName();

         QueryRequest   varOriginalRequest = getOriginalRequest();
         String         varOriginalWhere = varOriginalRequest.whereCondition();

         // A null condition is replaced by an empty string. Java string concatenation would
         // otherwise insert the text "null" into the SQL.
         if (varOriginalWhere == null) {
            varOriginalWhere = "";
         }
         // For a payment request, the orders are limited to those having a payment that matches
         // the original condition. The DISTINCT sub-select, aliased M, yields each merchant and
         // order pair only once. As a result, an order with three matching payments still produces
         // a single order row.
         if (varOriginalRequest instanceof PaymentQueryRequest) {
            // The join condition is written inside this clause. whereCondition returns null for
            // this case so that no second condition is added.
            varResult =  " (" +
                  "SELECT DISTINCT " + "MERCHANTNAME" + ", " + "ORDERNUMBER" +
                  " FROM " + "ETPAYMENTVIEW" +
                  " WHERE " + varOriginalWhere + ")" +
                  " M , " + tableName() +
                  " WHERE " + tableName() + "." + "MerchantName" +
                  " = M." + "MERCHANTNAME" + " AND " + tableName()  + "." + "OrderNumber" +
                  " = M." + "ORDERNUMBER";
         }
         else if (varOriginalRequest instanceof CreditQueryRequest) {
            // Same shape as the payment case, but the order pairs come from the credit view. An
            // order with no matching credit yields no row.
            varResult =  " (" +
                  "SELECT DISTINCT " + "MERCHANTNAME" + ", " + "ORDERNUMBER" +
                  " FROM " + "ETCREDITVIEW" +
                  " WHERE " + varOriginalWhere + ")" +
                  " M , " + tableName() +
                  " WHERE " + tableName() + "." + "MerchantName" +
                  " = M." + "MERCHANTNAME" + " AND " + tableName()  + "." + "OrderNumber" +
                  " = M." + "ORDERNUMBER";
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.fromClause()");
         }

         return varResult;
      }


      /**
       *  Returns the where condition of the OrderQuery object.  For payment
       *  and credit requests the condition is already part of the from clause.
       *
       *@return                               The whereCondition value
       */
      public String whereCondition()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.whereCondition()");
         }

         QueryRequest   varOriginalRequest = getOriginalRequest();
         // For order requests the original condition is used as it stands, and may be null.
         String         varResult = varOriginalRequest.whereCondition();

         // For payment and credit requests, the original condition names payment or credit
         // columns. It is already applied inside the sub-select of fromClause, so it is not
         // repeated against the order view.
         if (varOriginalRequest instanceof PaymentQueryRequest) {
            varResult = null;
         }
         else if (varOriginalRequest instanceof CreditQueryRequest) {
            varResult = null;
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.whereCondition()");
         }

         return varResult;
      }


      /**
       *  Processes the query results obtained from the cassettes database
       *  view.  Each row is stored as an order information object, keyed
       *  by its order key, so it can later be combined with the information
       *  obtained from the supervisor.
       *
       *@param  argResultSet                  The rows of the cassette view
       *@return                               The number of orders read
       *@exception  ETillAbortOperation       If reading the rows fails
       */
      protected int processQueryResults(ResultSet argResultSet)
          throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.processQueryResults()");
         }

         try {
            // Every row becomes one OrderInfo. If two rows have the same merchant and order, the
            // later row replaces the earlier one in the table.
            while (argResultSet.next()) {
               // The caller's show-sensitive-data flag is passed down per row. It decides whether
               // the PAN and expiry are masked.
               OrderInfo   varOrderInfo = new OrderInfo(argResultSet, this.getOriginalRequest().getShowSensitiveData());

               // The key is built from the merchant name and order number columns. It must be
               // equal to the OrderKey that combine builds from the framework order.
               objOrders.put(varOrderInfo.getKey(), varOrderInfo);
            }
         }
         catch (SQLException varException) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("OfflineCard",
                     "OrderQuery SQLException caught." +
                     "\n\tPRC = 14" +
                     "\n\tRC = 26000");
            }
            // Logged under message 7000 with the original exception. The abort codes 14 and 26000
            // are unique to the order query. The payment, credit, batch and account queries use
            // 26001 to 26004 and messages 7001 to 7004.
            ErrorLog.logError("OfflineCard",
                  "7000", varException);
            throw new ETillAbortOperation((short) 14,
                  (short) 26000);
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.processQueryResults()");
         }

         // Returns the number of distinct keys, not the number of rows. Duplicate rows count once.
         return objOrders.size();
      }


      /**
       *  Combines the information from the supervisor with the information
       *  obtained from the cassette.  Each framework order is matched with
       *  the cassette information by merchant and order number.
       *
       *@param  argFrameworkObjects  The list of orders obtained by the
       *      supervisor.
       */
      public void combine(Vector argFrameworkObjects)
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " OrderQuery.combine()");
         }

         // Every element is cast to PSServerOrder. A vector holding any other type fails with
         // ClassCastException.
         Enumeration orderList = argFrameworkObjects.elements();

         while (orderList.hasMoreElements()) {
            PSServerOrder      varFrameworkOrderInfo = (PSServerOrder) orderList.nextElement();
            // The lookup uses the framework's merchant number and order number. These must equal
            // the MerchantName and OrderNumber columns read from the view, or the order is not
            // matched.
            OrderInfo          varCassetteOrderInfo = (OrderInfo) objOrders.get(
                  new OrderKey(varFrameworkOrderInfo.getMerchantNumber(),
                  varFrameworkOrderInfo.getOrderNumber()));

            //
            // Orders without cassette information are left unchanged
            //
            if (varCassetteOrderInfo != null) {
               // Only matched orders get an extension object.
               varCassetteOrderInfo.combine(varFrameworkOrderInfo);
            }
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " OrderQuery.combine()");
         }
      }


      /**
       *  Inner class hold the information about an order from the cassettes
       *  database view, that is the cassettes database table joined to
       *  the framework database table.
       *
       */
      public final class OrderInfo
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objOrder = null;
         private String objAmountApproved = null;
         private String objAccountNumber = null;
         private String objPan = null;
         private String objExpiry = null;
         private String objBrand = null;
         private String objStreetAddress = null;
         private String objCity = null;
         private String objStateProvince = null;
         private String objCountry = null;
         private String objPostalCode = null;
         private String objCardHolder = null;


         /**
          *  Constructor for the OrderInfo object
          *
          *@param  argResultSet           The next record of database query.
          *@param  argShowSensitiveData   Whether the PAN and expiry are
          *      shown unmasked.
          *@exception  SQLException       Probable cause of the constructor
          *      failing.  Such as, the data type did not match the query.
          */
         public OrderInfo(ResultSet argResultSet, boolean argShowSensitiveData) throws SQLException
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " OrderInfo.OrderInfo()");
            }

            // Columns are read by name, so the order of these reads does not matter to the result
            // set.
            objMerchant = ETillArchive.readString(argResultSet,
                  "MerchantName");
            objOrder = ETillArchive.readString(argResultSet,
                  "OrderNumber");
            objAmountApproved = ETillArchive.readString(argResultSet,
                  "AmountApproved");
            objAccountNumber = ETillArchive.readString(argResultSet,
                  "AccountNumber");

            //
            // Obtain the encrypted values from the database
            //
            int[] varDecryptionKey = null;
            String varEncryptedPAN = ETillArchive.readString(argResultSet,
                  "Pan");
            String varEncryptedExpiry = ETillArchive.readString(argResultSet,
                  "Expiry");

            //
            // If either one of these properties is defined, then we will use the same key
            // in the key manager to obtain the key necessary to decrypt these values
            //
            if ((varEncryptedPAN != null) || (varEncryptedExpiry != null)) {
               try {
                  // The key is looked up under the cassette name and the algorithm name "3DES". A
                  // null result is treated as a failure rather than passed on.
                  KeyAdmin varKeyAdminInstance =
                     KeyAdmin.obtainCryptoKey("OfflineCardCassette", "3DES");

                  if (varKeyAdminInstance == null) {
                     throw new ETillInitException("Exception occurred while " +
                           "attempting to obtain thre crypto key", 0);
                  }
                  // The second key of the admin instance is used for both values, so the PAN and
                  // the expiry must have been stored under the same key.
                  varDecryptionKey = varKeyAdminInstance.getSecondKey();

                  if (varEncryptedPAN != null) {
                     // The value goes through PSCassetteUtil.decryptString with the key and true.
                     // Trailing and leading blanks are then trimmed, so padding does not reach the
                     // report.
                     objPan = PSCassetteUtil.decryptString(varEncryptedPAN,
                           varDecryptionKey,
                           true
                        ).trim();

                     // Masking happens after decryption and trimming. The masked text is what is
                     // stored, and the clear value is kept only when the caller asked for
                     // sensitive data. The PAN is masked with 4 as the second argument.
                     if (!argShowSensitiveData) {
                        objPan = QueryResponse.maskSensitiveData(objPan, 4);
                     }
                  }
                  if (varEncryptedExpiry != null) {
                     objExpiry = PSCassetteUtil.decryptString(varEncryptedExpiry,
                           varDecryptionKey,
                           true
                        ).trim();

                     if (!argShowSensitiveData) {
                        // The expiry is masked with the single-argument form, unlike the PAN.
                        objExpiry = QueryResponse.maskSensitiveData(objExpiry);
                     }
                  }
               }
               catch (ETillAbortOperation varE) {
                  throw new ETillInitException("Exception occurred while " +
                        "attempting to decrypt the PAN", 0);
               }
            }
            objBrand = ETillArchive.readString(argResultSet,
                  "Brand");
            // Address and card holder columns are read as UTF-8 strings so that non-ASCII
            // characters survive. The other columns are read as plain strings.
            objStreetAddress = ETillArchive.readUTF8String(argResultSet,
                  "StreetAddress");
            objCity = ETillArchive.readUTF8String(argResultSet,
                  "City");
            objStateProvince = ETillArchive.readUTF8String(argResultSet,
                  "StateProvince");
            objCountry = ETillArchive.readUTF8String(argResultSet,
                  "Country");
            objPostalCode =
                  ETillArchive.readUTF8String(argResultSet, "PostalCode");
            objCardHolder =
                  ETillArchive.readUTF8String(argResultSet,
                  "CardHolder");

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " OrderInfo.OrderInfo()");
            }
         }


         /**
          *  Gets the key of the OrderInfo object
          *
          *@return    The key value
          */
         public OrderKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " OrderInfo.getKey()");
            }

            // A new key is built on each call. Lookups rely on OrderKey equality, not identity.
            OrderKey varOrderKey = new OrderKey(objMerchant, objOrder);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " OrderInfo.getKey()");
            }

            return varOrderKey;
         }


         /**
          *  Combines the OrderInfo object into the order object obtained
          *  from the server, as its cassette extension object.
          *
          *@param  argFrameworkOrderInfo  The order obtained from the server
          */
         public void combine(PSServerOrder argFrameworkOrderInfo)
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " OrderInfo.combine()");
            }

            /* Build up XML to contain the order extension properties */

            CassetteExtensionObject varOrderXml = new CassetteExtensionObject();

            // The properties are always added, even when their value is null. Each is added with a
            // null third argument.
            varOrderXml.addProperty("AmountApproved",
                  objAmountApproved, null);
            varOrderXml.addProperty("AccountNumber",
                  objAccountNumber, null);
            // Holds the masked PAN unless sensitive data was requested.
            varOrderXml.addProperty("Pan",
                  objPan, null);
            varOrderXml.addProperty("Expiry",
                  objExpiry, null);
            varOrderXml.addProperty("Brand",
                  objBrand, null);
            varOrderXml.addProperty("StreetAddress",
                  objStreetAddress, null);
            varOrderXml.addProperty("City",
                  objCity, null);
            varOrderXml.addProperty("StateProvince",
                  objStateProvince, null);
            varOrderXml.addProperty("Country",
                  objCountry, null);
            varOrderXml.addProperty("PostalCode",
                  objPostalCode, null);
            varOrderXml.addProperty("CardHolder",
                  objCardHolder, null);
            // Sets the order's extension object to this one.
            argFrameworkOrderInfo.setCassetteExtensionObject(varOrderXml);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " OrderInfo.combine()");
            }
         }
      }
   }

   /**
    * This class is responsible for obtaining payment like information from the
    * cassettes database views.  For batch requests the payment batch view
    * is used.
    *
    */
   public final static class PaymentQuery extends QueryRequest
   {
      private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
         "  US Government Users Restricted Rights - Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      // Payment information obtained from the cassette, keyed by payment key

      private Hashtable objPayments;
      private final OfflineCardCassetteQuery cassette;

      /**
       *  Constructor for the PaymentQuery object
       *
       *@param  cassette                      The owning cassette query
       *@param  argRequest                    The original payment request
       *@exception  ETillAbortOperation       If the query fails
       */
      public PaymentQuery(OfflineCardCassetteQuery cassette,
            PaymentQueryRequest argRequest)
          throws ETillAbortOperation
      {
         super(argRequest);
         this.cassette = cassette;
         objPayments = new Hashtable();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.PaymentQuery()");
         }
         query();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.PaymentQuery()");
         }
      }


      /**
       *  Returns the select statement of the PaymentQuery object
       *
       *@return                               The selectStatement value
       */
      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.selectStatement()");
         }

         String varResult = "*";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.selectStatement()");
         }

         return varResult;
      }


      /**
       *  Returns the table name of the PaymentQuery object
       *
       *@return                               The tableName value
       */
      protected String tableName()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.tableName()");
         }

         // Payments are normally read from the payment view.
         String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
               "OfflcPaymentView";

         QueryRequest varOriginalRequest = getOriginalRequest();

         // When the original request is a batch request, the payment batch view is used instead.
         if (varOriginalRequest instanceof BatchQueryRequest) {
            varResult = ETillArchive.geteTillDatabaseOwner() + "." +
                  "OfflcPayBatView";
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.tableName()");
         }

         return varResult;
      }


      /**
       *  Returns the from clause of the PaymentQuery object
       *
       *@return                               The fromClause value
       */
      protected String fromClause()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.fromClause()");
         }

         // The from clause is the plain view. Unlike the order query, no join is needed here.
         String varResult = tableName();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.fromClause()");
         }

         return varResult;
      }


      /**
       *  Returns the where condition of the PaymentQuery object
       *
       *@return                               The whereCondition value
       */
      public String whereCondition()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.whereCondition()");
         }

         QueryRequest   varOriginalRequest = getOriginalRequest();
         // The original condition is passed through unchanged, null included.
         String         varResult = varOriginalRequest.whereCondition();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.whereCondition()");
         }

         return varResult;
      }


      /**
       *  Processes the query results obtained from the cassettes database
       *  view.  Each row is stored as a payment information object, keyed
       *  by its payment key, so it can later be combined with the information
       *  obtained from the supervisor.
       *
       *@param  argResultSet                  The rows of the cassette view
       *@return                               The number of payments read
       *@exception  ETillAbortOperation       If reading the rows fails
       */
      protected int processQueryResults(ResultSet argResultSet)
          throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.processQueryResults()");
         }

         try {
            while (argResultSet.next()) {
               // Each row becomes one PaymentInfo. If two rows have the same merchant, order and
               // payment number, the later one wins.
               PaymentInfo varPaymentInfo = new PaymentInfo(argResultSet);

               // The key is built from merchant name, order number and payment number, and must
               // match the PaymentKey built in combine.
               objPayments.put(varPaymentInfo.getKey(), varPaymentInfo);
            }
         }
         catch (SQLException varException) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("OfflineCard",
                     "PaymentQuery SQLException caught." +
                     "\n\tPRC = 14" +
                     "\n\tRC = 26001");
            }
            ErrorLog.logError("OfflineCard",
                  "7001", varException);
            // A failure while reading any row aborts the whole payment query with return code
            // 26001.
            throw new ETillAbortOperation((short) 14,
                  (short) 26001);
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.processQueryResults()");
         }

         // Counts distinct keys, not rows.
         return objPayments.size();
      }


      /**
       *  Combines the information from the supervisor with the information
       *  obtained from the cassette.  Each framework payment is matched with
       *  the cassette information by merchant, order and payment number.
       *
       *@param  argFrameworkObjects  The list of payments obtained by the
       *      supervisor.
       */
      public void combine(Vector argFrameworkObjects)
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " PaymentQuery.combine()");
         }

         // Every element must be a PSServerPayment, or the cast fails.
         Enumeration paymentList = argFrameworkObjects.elements();

         while (paymentList.hasMoreElements()) {
            PSServerPayment   varFrameworkPaymentInfo = (PSServerPayment) paymentList.nextElement();
            // The lookup uses the framework's merchant, order and payment numbers. Payments the
            // cassette has no row for are not touched.
            PaymentInfo       varCassettePaymentInfo = (PaymentInfo) objPayments.get(
                  new PaymentKey(varFrameworkPaymentInfo.getMerchantNumber(),
                  varFrameworkPaymentInfo.getOrderNumber(),
                  varFrameworkPaymentInfo.getPaymentNumber()));

            //
            // Payments without cassette information are left unchanged
            //
            if (varCassettePaymentInfo != null) {
               varCassettePaymentInfo.combine(varFrameworkPaymentInfo);
            }
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " PaymentQuery.combine()");
         }
      }


      /**
       *  Inner class hold the information about an payment from the cassettes
       *  database view, that is the cassettes database table joined to
       *  the framework database table.
       *
       */
      public final class PaymentInfo
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objOrder = null;
         private String objPayment = null;

         private String objApproval = null;
         private String objReason = null;
         private String objAVSCode = null;

         /**
          *  Constructor for the PaymentInfo object
          *
          *@param  argResultSet           The next record of database query.
          *@exception  SQLException       Probable cause of the constructor
          *      failing.  Such as, the data type did not match the query.
          */
         public PaymentInfo(ResultSet argResultSet) throws SQLException
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " PaymentInfo.PaymentInfo()");
            }

            objMerchant = ETillArchive.readString(argResultSet,
                  "MerchantName");
            objOrder = ETillArchive.readString(argResultSet,
                  "OrderNumber");
            // The payment number is the third part of the key. Without it, several payments of one
            // order would overwrite one another.
            objPayment = ETillArchive.readString(argResultSet,
                  "PaymentNumber");

            objApproval = ETillArchive.readString(argResultSet,
                  "AuthCode");
            objReason = ETillArchive.readString(argResultSet,
                  "DeclineReason");
            objAVSCode = ETillArchive.readString(argResultSet,
                  "AVSCode");

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " PaymentInfo.PaymentInfo()");
            }
         }


         /**
          *  Gets the key of the PaymentInfo object
          *
          *@return    The key value
          */
         public PaymentKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " PaymentInfo.getKey()");
            }

            PaymentKey varPaymentKey = new PaymentKey(objMerchant,
                  objOrder, objPayment);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " PaymentInfo.getKey()");
            }

            return varPaymentKey;
         }


         /**
          *  Combines the PaymentInfo object into the payment object obtained
          *  from the server, as its cassette extension object.
          *
          *@param  argFrameworkPaymentInfo  The payment obtained from the server
          */
         public void combine(PSServerPayment argFrameworkPaymentInfo)
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " PaymentInfo.combine()");
            }

            CassetteExtensionObject varPaymentXml = new CassetteExtensionObject();

            // The AuthCode column is published under the same property name, even though the field
            // is called objApproval.
            varPaymentXml.addProperty("AuthCode",
                  objApproval, null);
            varPaymentXml.addProperty("DeclineReason",
                  objReason, null);
            varPaymentXml.addProperty("AVSCode",
                  objAVSCode, null);

            // Sets the payment's extension object to this one.
            argFrameworkPaymentInfo.setCassetteExtensionObject(varPaymentXml);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " PaymentInfo.combine()");
            }
         }
      }
   }

   /**
    * This class is responsible for obtaining credit like information from the
    * cassettes database views.  For batch requests the credit batch view
    * is used.
    *
    */
   public final static class CreditQuery extends QueryRequest
   {
      private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
         "  US Government Users Restricted Rights - Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      // Credit information obtained from the cassette, keyed by credit key

      private Hashtable objCredits;
      private final OfflineCardCassetteQuery cassette;

      /**
       *  Constructor for the CreditQuery object
       *
       *@param  cassette                      The owning cassette query
       *@param  argRequest                    The original credit request
       *@exception  ETillAbortOperation       If the query fails
       */
      public CreditQuery(OfflineCardCassetteQuery cassette,
            CreditQueryRequest argRequest)
          throws ETillAbortOperation
      {
         super(argRequest);
         this.cassette = cassette;
         objCredits = new Hashtable();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.CreditQuery()");
         }
         query();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.CreditQuery()");
         }
      }


      /**
       *  Returns the select statement of the CreditQuery object
       *
       *@return                               The selectStatement value
       */
      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.selectStatement()");
         }

         String varResult = "*";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.selectStatement()");
         }

         return varResult;
      }


      /**
       *  Returns the table name of the CreditQuery object
       *
       *@return                               The tableName value
       */
      protected String tableName()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.tableName()");
         }

         // Credits are normally read from the credit view.
         String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
               "OfflcCreditView";

         QueryRequest varOriginalRequest = getOriginalRequest();

         // When the original request is a batch request, the credit batch view is used instead.
         if (varOriginalRequest instanceof BatchQueryRequest) {
            varResult = ETillArchive.geteTillDatabaseOwner() + "." +
                  "OfflcCreBatView";
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.tableName()");
         }

         return varResult;
      }


      /**
       *  Returns the from clause of the CreditQuery object
       *
       *@return                               The fromClause value
       */
      protected String fromClause()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.fromClause()");
         }

         String varResult = tableName();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.fromClause()");
         }

         return varResult;
      }


      /**
       *  Returns the where condition of the CreditQuery object
       *
       *@return                               The whereCondition value
       */
      public String whereCondition()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.whereCondition()");
         }

         QueryRequest   varOriginalRequest = getOriginalRequest();
         // The original condition is passed through unchanged, null included.
         String         varResult = varOriginalRequest.whereCondition();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.whereCondition()");
         }

         return varResult;
      }


      /**
       *  Processes the query results obtained from the cassettes database
       *  view.  Each row is stored as a credit information object, keyed
       *  by its credit key, so it can later be combined with the information
       *  obtained from the supervisor.
       *
       *@param  argResultSet                  The rows of the cassette view
       *@return                               The number of credits read
       *@exception  ETillAbortOperation       If reading the rows fails
       */
      protected int processQueryResults(ResultSet argResultSet)
          throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.processQueryResults()");
         }

         try {
            while (argResultSet.next()) {
               // Each row becomes one CreditInfo. If two rows share a merchant, order and credit
               // number, the later one replaces the earlier one.
               CreditInfo varCreditInfo = new CreditInfo(argResultSet);

               objCredits.put(varCreditInfo.getKey(), varCreditInfo);
            }
         }
         catch (SQLException varException) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("OfflineCard",
                     "CreditQuery SQLException caught." +
                     "\n\tPRC = 14" +
                     "\n\tRC = 26002");
            }
            ErrorLog.logError("OfflineCard",
                  "7002", varException);
            // A failure while reading any row aborts the whole credit query with return code
            // 26002.
            throw new ETillAbortOperation((short) 14,
                  (short) 26002);
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.processQueryResults()");
         }

         // Counts distinct keys, not rows.
         return objCredits.size();
      }


      /**
       *  Combines the information from the supervisor with the information
       *  obtained from the cassette.  Each framework credit is matched with
       *  the cassette information by merchant, order and credit number.
       *
       *@param  argFrameworkObjects  The list of credits obtained by the
       *      supervisor.
       */
      public void combine(Vector argFrameworkObjects)
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " CreditQuery.combine()");
         }

         Enumeration creditList = argFrameworkObjects.elements();

         while (creditList.hasMoreElements()) {
            PSServerCredit varFrameworkCreditInfo = (PSServerCredit) creditList.nextElement();
            // The lookup uses merchant, order and credit numbers. It must match the key built from
            // the MerchantName, OrderNumber and CreditNumber columns.
            CreditInfo     varCassetteCreditInfo = (CreditInfo) objCredits.get(
                  new CreditKey(varFrameworkCreditInfo.getMerchantNumber(),
                  varFrameworkCreditInfo.getOrderNumber(),
                  varFrameworkCreditInfo.getCreditNumber()));

            //
            // Credits without cassette information are left unchanged
            //
            if (varCassetteCreditInfo != null) {
               varCassetteCreditInfo.combine(varFrameworkCreditInfo);
            }
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " CreditQuery.combine()");
         }
      }


      /**
       *  Inner class hold the information about an credit from the cassettes
       *  database view, that is the cassettes database table joined to
       *  the framework database table.
       *
       */
      public final class CreditInfo
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objOrder = null;
         private String objCredit = null;

         private String objApproval = null;
         private String objReason = null;

         /**
          *  Constructor for the CreditInfo object
          *
          *@param  argResultSet           The next record of database query.
          *@exception  SQLException       Probable cause of the constructor
          *      failing.  Such as, the data type did not match the query.
          */
         public CreditInfo(ResultSet argResultSet) throws SQLException
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " CreditInfo.CreditInfo()");
            }

            objMerchant = ETillArchive.readString(argResultSet,
                  "MerchantName");
            objOrder = ETillArchive.readString(argResultSet,
                  "OrderNumber");
            // The credit number keeps several credits of one order apart in the table.
            objCredit = ETillArchive.readString(argResultSet,
                  "CreditNumber");

            objApproval = ETillArchive.readString(argResultSet,
                  "AuthCode");
            objReason = ETillArchive.readString(argResultSet,
                  "DeclineReason");

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " CreditInfo.CreditInfo()");
            }
         }


         /**
          *  Gets the key of the CreditInfo object
          *
          *@return    The key value
          */
         public CreditKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " CreditInfo.getKey()");
            }

            CreditKey varCreditKey = new CreditKey(objMerchant,
                  objOrder, objCredit);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " CreditInfo.getKey()");
            }

            return varCreditKey;
         }


         /**
          *  Combines the CreditInfo object into the credit object obtained
          *  from the server, as its cassette extension object.
          *
          *@param  argFrameworkCreditInfo  The credit obtained from the server
          */
         public void combine(PSServerCredit argFrameworkCreditInfo)
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " CreditInfo.combine()");
            }

            CassetteExtensionObject varCreditXml = new CassetteExtensionObject();

            varCreditXml.addProperty("AuthCode",
                  objApproval, null);
            varCreditXml.addProperty("DeclineReason",
                  objReason, null);

            // Sets the credit's extension object to this one.
            argFrameworkCreditInfo.setCassetteExtensionObject(varCreditXml);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " CreditInfo.combine()");
            }
         }
      }
   }

   /**
    * This class is responsible for obtaining batch like information from the
    * cassettes database views.
    *
    */
   public final static class BatchQuery extends QueryRequest
   {
      private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
         "  US Government Users Restricted Rights - Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      // Batch information obtained from the cassette, keyed by batch key

      private Hashtable objBatches;
      private final OfflineCardCassetteQuery cassette;

      /**
       *  Constructor for the BatchQuery object
       *
       *@param  cassette                      The owning cassette query
       *@param  argRequest                    The original batch request
       *@exception  ETillAbortOperation       If the query fails
       */
      public BatchQuery(OfflineCardCassetteQuery cassette,
            BatchQueryRequest argRequest)
          throws ETillAbortOperation
      {
         super(argRequest);
         this.cassette = cassette;
         objBatches = new Hashtable();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.BatchQuery()");
         }
         query();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.BatchQuery()");
         }
      }


      /**
       *  Returns the select statement of the BatchQuery object
       *
       *@return                               The selectStatement value
       */
      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.selectStatement()");
         }

         String varResult = "*";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.selectStatement()");
         }

         return varResult;
      }


      /**
       *  Returns the table name of the BatchQuery object
       *
       *@return                               The tableName value
       */
      protected String tableName()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.tableName()");
         }

         // Batches are always read from the batch view, whatever the original request.
         String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
               "OfflcBatchView";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.tableName()");
         }

         return varResult;
      }


      /**
       *  Returns the from clause of the BatchQuery object
       *
       *@return                               The fromClause value
       */
      protected String fromClause()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.fromClause()");
         }

         String varResult = tableName();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.fromClause()");
         }

         return varResult;
      }


      /**
       *  Returns the where condition of the BatchQuery object
       *
       *@return                               The whereCondition value
       */
      public String whereCondition()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.whereCondition()");
         }

         QueryRequest   varOriginalRequest = getOriginalRequest();
         String         varResult = varOriginalRequest.whereCondition();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.whereCondition()");
         }

         return varResult;
      }


      /**
       *  Processes the query results obtained from the cassettes database
       *  view.  Each row is stored as a batch information object, keyed
       *  by its batch key, so it can later be combined with the information
       *  obtained from the supervisor.
       *
       *@param  argResultSet                  The rows of the cassette view
       *@return                               The number of batches read
       *@exception  ETillAbortOperation       If reading the rows fails
       */
      protected int processQueryResults(ResultSet argResultSet)
          throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.processQueryResults()");
         }

         try {
            while (argResultSet.next()) {
               // Each row becomes one BatchInfo. If two rows share a merchant and batch number,
               // the later one wins.
               BatchInfo varBatchInfo = new BatchInfo(argResultSet);

               objBatches.put(varBatchInfo.getKey(), varBatchInfo);
            }
         }
         catch (SQLException varException) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("OfflineCard",
                     "BatchQuery SQLException caught." +
                     "\n\tPRC = 14" +
                     "\n\tRC = 26003");
            }
            ErrorLog.logError("OfflineCard",
                  "7003", varException);
            // A failure while reading any row aborts the whole batch query with return code 26003.
            throw new ETillAbortOperation((short) 14,
                  (short) 26003);
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.processQueryResults()");
         }

         return objBatches.size();
      }


      /**
       *  Combines the information from the supervisor with the information
       *  obtained from the cassette.  Each framework batch is matched with
       *  the cassette information by merchant and batch number.
       *
       *@param  argFrameworkObjects  The list of batches obtained by the
       *      supervisor.
       */
      public void combine(Vector argFrameworkObjects)
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " BatchQuery.combine()");
         }

         Enumeration batchList = argFrameworkObjects.elements();

         while (batchList.hasMoreElements()) {
            PSServerBatch  varFrameworkBatchInfo = (PSServerBatch) batchList.nextElement();
            // The lookup uses merchant and batch number. Batches without a cassette row keep their
            // current extension object.
            BatchInfo      varCassetteBatchInfo = (BatchInfo) objBatches.get(
                  new BatchKey(varFrameworkBatchInfo.getMerchantNumber(),
                  varFrameworkBatchInfo.getBatchNumber()));

            //
            // Batches without cassette information are left unchanged
            //
            if (varCassetteBatchInfo != null) {
               varCassetteBatchInfo.combine(varFrameworkBatchInfo);
            }
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " BatchQuery.combine()");
         }
      }


      /**
       *  Inner class hold the information about an batch from the cassettes
       *  database view, that is the cassettes database table joined to
       *  the framework database table.
       *
       */
      public final class BatchInfo
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objBatch = null;
         private String objFIBatchId = null;
         private String objCurrency = null;

         /**
          *  Constructor for the BatchInfo object
          *
          *@param  argResultSet           The next record of database query.
          *@exception  SQLException       Probable cause of the constructor
          *      failing.  Such as, the data type did not match the query.
          */
         public BatchInfo(ResultSet argResultSet) throws SQLException
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BatchInfo.BatchInfo()");
            }

            objMerchant = ETillArchive.readString(argResultSet,
                  "MerchantName");
            objBatch = ETillArchive.readString(argResultSet,
                  "BatchNumber");
            objFIBatchId = ETillArchive.readString(argResultSet,
                  "FIBatchId");
            objCurrency = ETillArchive.readString(argResultSet,
                  "Currency");

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BatchInfo.BatchInfo()");
            }
         }


         /**
          *  Gets the key of the BatchInfo object
          *
          *@return    The key value
          */
         public BatchKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BatchInfo.getKey()");
            }

            BatchKey varBatchKey = new BatchKey(objMerchant, objBatch);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BatchInfo.getKey()");
            }

            return varBatchKey;
         }


         /**
          *  Combines the BatchInfo object into the batch object obtained
          *  from the server, as its cassette extension object.
          *
          *@param  argFrameworkBatchInfo  The batch obtained from the server
          */
         public void combine(PSServerBatch argFrameworkBatchInfo)
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BatchInfo.combine()");
            }

            CassetteExtensionObject varBatchXml = new CassetteExtensionObject();

            varBatchXml.addProperty("FIBatchId",
                  objFIBatchId, null);
            varBatchXml.addProperty("Currency",
                  objCurrency, null);

            // Sets the batch's extension object to this one.
            argFrameworkBatchInfo.setCassetteExtensionObject(varBatchXml);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BatchInfo.combine()");
            }
         }
      }
   }


   /**
    *  This is the class were we obtain account like information from the
    *  cassettes account view, together with the brands of each account.
    *  The result is that the base query class determines all the account
    *  information that it can.  And we are responsible for obtaining all
    *  the data that we can.
    *
    */
   public final static class AccountQuery extends QueryRequest
   {
      private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
         "  US Government Users Restricted Rights - Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      // Account information obtained from the cassette, keyed by account key

      private Hashtable objAccounts;
      private final OfflineCardCassetteQuery cassette;

      /**
       *  Constructor for the AccountQuery object
       *
       *@param  cassette                      The owning cassette query
       *@param  argRequest                    The original account request
       *@exception  ETillAbortOperation       If the query fails
       */
      public AccountQuery(OfflineCardCassetteQuery cassette,
            AccountQueryRequest argRequest)
          throws ETillAbortOperation
      {
         super(argRequest);
         this.cassette = cassette;
         objAccounts = new Hashtable();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.AccountQuery()");
         }
         query();
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.AccountQuery()");
         }
      }


      /**
       *  Returns the select statement of the AccountQuery object
       *
       *@return                               The selectStatement value
       */
      protected String selectStatement()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.selectStatement()");
         }

         String varResult = "*";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.selectStatement()");
         }

         return varResult;
      }


      /**
       *  Returns the table name of the AccountQuery object
       *
       *@return                               The tableName value
       */
      protected String tableName()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.tableName()");
         }

         // Accounts are always read from the account view.
         String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
               "OfflcAccountView";

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.tableName()");
         }

         return varResult;
      }


      /**
       *  Returns the from clause of the AccountQuery object
       *
       *@return                               The fromClause value
       */
      protected String fromClause()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.fromClause()");
         }

         String varResult = tableName();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.fromClause()");
         }

         return varResult;
      }


      /**
       *  Returns the where condition of the AccountQuery object
       *
       *@return                               The whereCondition value
       */
      public String whereCondition()
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.whereCondition()");
         }

         QueryRequest   varOriginalRequest = getOriginalRequest();
         String         varResult = varOriginalRequest.whereCondition();

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.whereCondition()");
         }

         return varResult;
      }


      /**
       *  Processes the query results obtained from the cassettes database
       *  view.  Each row is stored as an account information object, keyed
       *  by its account key, so it can later be combined with the information
       *  obtained from the supervisor.
       *
       *@param  argResultSet                  The rows of the cassette view
       *@return                               The number of accounts read
       *@exception  ETillAbortOperation       If reading the rows fails
       */
      protected int processQueryResults(ResultSet argResultSet)
          throws ETillAbortOperation
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.processQueryResults()");
         }

         try {
            while (argResultSet.next()) {
               // Each row becomes one AccountInfo. Each one runs a further query for its brands,
               // so one extra database query is issued per account row.
               AccountInfo varAccountInfo = new AccountInfo(argResultSet);

               objAccounts.put(varAccountInfo.getKey(), varAccountInfo);
            }
         }
         catch (SQLException varException) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("OfflineCard",
                     "AccountQuery SQLException caught." +
                     "\n\tPRC = 14" +
                     "\n\tRC = 26004");
            }
            ErrorLog.logError("OfflineCard",
                  "7004", varException);
            // A failure while reading an account row aborts the account query with return code
            // 26004. Brand read failures do not reach this point.
            throw new ETillAbortOperation((short) 14,
                  (short) 26004);
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.processQueryResults()");
         }

         return objAccounts.size();
      }


      /**
       *  Combines the information from the supervisor with the information
       *  obtained from the cassette.  Each framework account is matched with
       *  the cassette information by merchant and account number.
       *
       *@param  argFrameworkObjects  The list of accounts obtained by the
       *      supervisor.
       */
      public void combine(Vector argFrameworkObjects)
      {
         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("OfflineCard", " AccountQuery.combine()");
         }

         Enumeration accountList = argFrameworkObjects.elements();

         while (accountList.hasMoreElements()) {
            PSServerAccount   varFrameworkAccountInfo = (PSServerAccount) accountList.nextElement();
            // The key is built from the framework's merchant and account numbers. It must equal
            // the key built from the MerchantNumber and AccountNumber columns.
            AccountKey        varKey = new AccountKey(
                  varFrameworkAccountInfo.getMerchantNumber(),
                  varFrameworkAccountInfo.getAccountNumber());
            AccountInfo       varCassetteAccountInfo = (AccountInfo) objAccounts.get(varKey);

            //
            // Accounts without cassette information are left unchanged
            //
            if (varCassetteAccountInfo != null) {
               // Only matched accounts receive the extension object and the brand configuration
               // objects.
               varCassetteAccountInfo.combine(varFrameworkAccountInfo);
            }
         }

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("OfflineCard", " AccountQuery.combine()");
         }
      }


      /**
       *  Inner class hold the information about an account from the cassettes
       *  database view, that is the cassettes database table joined to
       *  the framework database table.
       *
       */
      public final class AccountInfo
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objAccount = null;
         private String objCurrency = null;
         private Integer objBatchCloseTime = null;

         private Hashtable objBrands;


         /**
          *  Constructor for the AccountInfo object
          *
          *@param  argResultSet           The next record of database query.
          *@exception  SQLException       Probable cause of the constructor
          *      failing.  Such as, the data type did not match the query.
          */
         public AccountInfo(ResultSet argResultSet) throws SQLException
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " AccountInfo.AccountInfo()");
            }

            // The brand table is created before the brands are read, so combine always finds a
            // table, even an empty one.
            objBrands = new Hashtable();

            // Unlike the other views, the account view is keyed by the MerchantNumber column
            // rather than MerchantName.
            objMerchant = ETillArchive.readString(argResultSet,
                  "MerchantNumber");
            objAccount = ETillArchive.readString(argResultSet,
                  "AccountNumber");
            objCurrency = ETillArchive.readString(argResultSet,
                  "Currency");
            // Read as an Integer. It may be null and is passed on as it is.
            objBatchCloseTime = ETillArchive.readInteger(argResultSet,
                  "BatchCloseTime");
            // The brands are loaded while the row is being built. The outer result set stays
            // positioned on this row while the separate brand query runs.
            try {
               createAccountBrands();
            }
            catch (ETillAbortOperation varE) {
               /* nothing to do */
            }

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " AccountInfo.AccountInfo()");
            }
         }


         /**
          *  Returns the brand level information for the brands associated
          *  with this account.
          *
          *@return    The accountBrands value
          */
         protected Hashtable getAccountBrands()
         {
            // Returns the live table rather than a copy.
            return objBrands;
         }


         /**
          *  Gets the key of the AccountInfo object
          *
          *@return    The key value
          */
         public AccountKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " AccountInfo.getKey()");
            }

            AccountKey varAccountKey = new AccountKey(objMerchant, objAccount);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " AccountInfo.getKey()");
            }

            return varAccountKey;
         }


         //
         // At this point create a list of brands
         //
         private void createAccountBrands()
             throws ETillAbortOperation
         {
            // Single quotes in the merchant and account are doubled, so a value containing a quote
            // stays inside the SQL literal. A null merchant or account becomes the text "null"
            // through String.valueOf.
            String varSelect = "SELECT * FROM " +
                  ETillArchive.geteTillDatabaseOwner() + "." +
                  "OfflcBrandView" +
                  " WHERE " + "MerchantNumber" +
                  " = '" + String.valueOf(objMerchant).replace("'", "''") + "' AND " +
                  "AccountNumber" +
                  " = '" + String.valueOf(objAccount).replace("'", "''") + "'";

            // A separate archive object is used, so the brand query does not disturb the result
            // set of the account query.
            ETillArchive varDatabase = new ETillArchive();

            try {
               // The full statement is traced as a database read.
               if (Trace.isAnyoneTracing()) {
                  Trace.traceDatabaseRead("OfflineCard",
                        "\n" + varSelect);
               }

               ResultSet varResult = varDatabase.beginQuery(varSelect);

               while (varResult.next()) {
                  String   varMerchant = ETillArchive.readString(varResult,
                        "MerchantNumber");
                  String   varAccount = ETillArchive.readString(varResult,
                        "AccountNumber");
                  String   varBrandId = ETillArchive.readString(varResult,
                        "BrandId");

                  // Brands are keyed by merchant, account and brand id, as read from the brand
                  // row. If a brand id appears twice, the later row replaces the earlier one.
                  objBrands.put(new AdminObjectKey(varMerchant, varAccount, varBrandId),
                        new BrandInfo(varMerchant, varAccount, varBrandId, varResult));
               }
            }
            catch (SQLException varException) {
               // the brands read so far are kept
            }
            finally {
               // endQuery runs on success and on failure alike, so the query is always ended. Any
               // exception it throws is dropped so it cannot replace the original outcome.
               try {
                  varDatabase.endQuery();
               }
               catch (Exception varE) {
                  /* nothing to do */
               }
            }
         }


         /**
          *  Combines the AccountInfo object into the account object obtained
          *  from the server, adding its extension object and a configuration
          *  object for each of its brands.
          *
          *@param  argFrameworkAccountInfo  The account obtained from the server
          */
         public void combine(PSServerAccount argFrameworkAccountInfo)
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " AccountInfo.combine()");
            }

            CassetteExtensionObject varAccountXml = new CassetteExtensionObject();

            varAccountXml.addProperty("Currency",
                  objCurrency, null);
            // BatchCloseTime is added as an Integer, and may be null.
            varAccountXml.addProperty("BatchCloseTime",
                  objBatchCloseTime, null);

            // Sets the account's extension object to this one before its brand objects are added.
            argFrameworkAccountInfo.setCassetteExtensionObject(varAccountXml);

            //
            // Build up the list of brand XML objects
            //
            Hashtable varBrands = getAccountBrands();
            // Hashtable key order is not defined, so the brand configuration objects may be added
            // in any order.
            Enumeration varEnum = varBrands.keys();

            while (varEnum.hasMoreElements()) {
               BrandInfo varBrand = (BrandInfo) varBrands.get(varEnum.nextElement());
               // Each brand adds one configuration object. An account with no brands adds none.
               CassetteConfigObject varConfigObject = varBrand.toCassetteConfigObject();

               argFrameworkAccountInfo.addCassetteConfigObject(varConfigObject);
            }

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " AccountInfo.combine()");
            }
         }
      }


      /**
       *  Inner class for the BrandInfo.  This class holds all the information
       *  relevant to a single brand.
       */
      public final class BrandInfo extends PSServerAdminObject
      {
         private static final String COPYRIGHT = " Licensed Materials - Property of IBM " +
            "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
            "  US Government Users Restricted Rights - Use, duplication or " +
            " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

         private String objMerchant = null;
         private String objAccount = null;
         private String objBrandId = null;

         /**
          *  Constructor for the BrandInfo object
          *
          *@param  argMerchant           The merchant number for the brand.
          *@param  argAccount            The account number for the brand.
          *@param  argBrand              The brand id number for the brand.
          *@param  argResultSet           The next record of database query.
          */
         public BrandInfo(String argMerchant, String argAccount, String argBrand, ResultSet argResultSet)
             throws ETillAbortOperation
         {
            // These names are passed to the base admin object, which reads the flags and message
            // key of the brand from the current row.
            super("BrandEnabled",
                  "BrandActive",
                  "BrandValid",
                  "BrandPending",
                  "BrandMessagesKey");

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BrandInfo.BrandInfo()");
            }

            try {
               // The identifying fields are set before initializeAdminObject. If that call fails,
               // the brand still has its merchant, account and id.
               objMerchant = argMerchant;
               objAccount = argAccount;
               objBrandId = argBrand;

               initializeAdminObject(argResultSet);
            }
            catch (SQLException varException) {}

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BrandInfo.BrandInfo()");
            }
         }


         /**
          *  Obtain the payment type of this object, which is always the
          *  payment type for this cassette.
          *
          *@return    The paymentType value
          */
         public String getPaymentType()
         {
            // Always the cassette's payment type, whatever the row holds.
            return "OfflineCard";
         }


         /**
          *  Obtain the brand id of this object.
          *
          *@return    The brandId value
          */
         public String getBrandId()
         {
            return objBrandId;
         }


         /**
          *  Gets the merchant attribute of the BrandInfo object
          *
          *@return    The merchant value
          */
         public String getMerchant()
         {
            return objMerchant;
         }


         /**
          *  Gets the account attribute of the BrandInfo object
          *
          *@return    The account value
          */
         public String getAccount()
         {
            return objAccount;
         }


         /**
          *  Gets the key of this admin object.
          *
          *@return    The key value
          */
         public AdminObjectKey getKey()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BrandInfo.getKey()");
            }

            // Built from the same three values used as the table key in createAccountBrands.
            AdminObjectKey varBrandKey = new AdminObjectKey(objMerchant,
                  objAccount, objBrandId);

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BrandInfo.getKey()");
            }

            return varBrandKey;
         }


         /**
          *  Convert the brand to a cassette configuration object and return
          *  that to the caller.
          *
          *@return    The converted cassette configuration object
          */
         public CassetteConfigObject toCassetteConfigObject()
         {
            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionEntry("OfflineCard", " BrandInfo.toCassetteConfigObject()");
            }
            // The flags come from the admin object state read in the constructor.
            CassetteConfigObject varBrandXml = new CassetteConfigObject("brand",
                  objBrandId, isPending(), isEnabled(), isActive(), isValid());

            // The brand id is exposed as a read-only property.
            varBrandXml.addProperty("BrandId", objBrandId,
                  CassetteProperty.READ_ONLY);
            //
            // Build up the list of messages XML objects
            //
            Enumeration varMessages = getCassetteMessages();

            // Each cassette message of the brand is copied into the configuration object, in the
            // order getCassetteMessages returns them.
            while (varMessages.hasMoreElements()) {
               String varMessage = (String) varMessages.nextElement();

               varBrandXml.addMessage(varMessage);
            }

            if (Trace.isAnyoneTracing()) {
               Trace.traceFunctionExit("OfflineCard", " BrandInfo.toCassetteConfigObject()");
            }

            return varBrandXml;
         }

      }
   }
}
