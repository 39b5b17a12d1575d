/*
 * Adds columns from custom database views to the order, payment, credit, batch and account objects
 * the framework has already selected for a query. query picks one nested query class by the
 * request's runtime type. That class's constructor calls the inherited query(), and the class
 * overrides the hooks that give the view name, select list, from clause and where condition and
 * that turn a ResultSet's rows into info objects stored in a Hashtable under each row's key.
 * combine then walks the framework's Vector, rebuilds the same kind of key from each framework
 * object, and on a match attaches a CassetteExtensionObject holding the extra columns. Rows are
 * loaded inside the constructor, so combine is only called once loading has finished, and each
 * query object serves the one request it was built with.
 */
package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//---------------------------------------------------------------------------
//  class: CustomOfflineCassetteQuery
//---------------------------------------------------------------------------
/**
 *  Software support for offline transaction queries.
 */
public final class CustomOfflineCassetteQuery extends CassetteQuery implements CustomOfflineConstants
{
  private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
  + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
  + " US Government Users Restricted Rights - Use, duplication or  "
  + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  //---------------------------------------------------------------------------
  //  method: CustomOfflineCassetteQuery
  //---------------------------------------------------------------------------
  /**
   *  Create the query software support object.
   */
  public CustomOfflineCassetteQuery()
  {
    // Passes CustomOffline to CassetteQuery. The same string is the component name in every trace
    // and ErrorLog call in this class.
    super("CustomOffline");
    // Every trace call here is guarded by Trace.isAnyoneTracing(), so the trace records are
    // written only while someone is tracing.
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("CustomOffline",
          "CustomOfflineCassetteQuery.CustomOfflineCassetteQuery()");
    }
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("CustomOffline",
          "CustomOfflineCassetteQuery.CustomOfflineCassetteQuery()");
    }
  }

  //---------------------------------------------------------------------------
  //  method: query
  //---------------------------------------------------------------------------
  /**
   *  Process a query request.
   *
   *  @param      argRequest                Query request to process.
   *  @param      argFrameworkObjects       Collection of objects selected by
   *                                        the framework.
   */
  public void query(QueryRequest argRequest, Vector argFrameworkObjects)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("CustomOffline",
          "CustomOfflineCassetteQuery.query()");
    }
    // The request's runtime type picks the query class. A request that matches none of the five
    // types falls through, and the framework objects are left unchanged.
    if (argRequest instanceof OrderQueryRequest) {
      // Constructing OrderQuery already runs its database query, so combine can use the loaded
      // rows straight away. argFrameworkObjects must hold only PSServerOrder elements here,
      // because OrderQuery.combine casts each one.
      OrderQuery varQuery = new OrderQuery(this, (OrderQueryRequest)argRequest);
      varQuery.combine(argFrameworkObjects);
    }
    else if (argRequest instanceof PaymentQueryRequest) {
      // Payment requests follow the same build-then-combine pattern; the Vector must hold
      // PSServerPayment objects.
      PaymentQuery varQuery =
        new PaymentQuery(this, (PaymentQueryRequest)argRequest);
      varQuery.combine(argFrameworkObjects);
    }
    else if (argRequest instanceof CreditQueryRequest) {
      // For credit requests the Vector elements are cast to PSServerCredit in CreditQuery.combine.
      CreditQuery varQuery =
        new CreditQuery(this, (CreditQueryRequest)argRequest);
      varQuery.combine(argFrameworkObjects);
    }
    else if (argRequest instanceof BatchQueryRequest) {
      // For batch requests the Vector elements are cast to PSServerBatch in BatchQuery.combine.
      BatchQuery varQuery = new BatchQuery(this, (BatchQueryRequest)argRequest);
      varQuery.combine(argFrameworkObjects);
    }
    else if (argRequest instanceof AccountQueryRequest) {
      // For account requests the Vector elements are cast to PSServerAccount in
      // AccountQuery.combine.
      AccountQuery varQuery =
        new AccountQuery(this, (AccountQueryRequest)argRequest);
      varQuery.combine(argFrameworkObjects);
    }
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("CustomOffline",
          "CustomOfflineCassetteQuery.query()");
    }
  }

  //---------------------------------------------------------------------------
  //  class: OrderQuery
  //---------------------------------------------------------------------------
  /**
   *  Get order information from server-side table.
   */
  public static final class OrderQuery
      extends QueryRequest {
    private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
    + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or  "
    + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Table containing order information. */
    private Hashtable objOrders;
    /**
     * Set to the CustomOfflineCassetteQuery whose query method built this object.
     */
    private final CustomOfflineCassetteQuery owner;

    //-------------------------------------------------------------------------
    //  method: OrderQuery
    //-------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public OrderQuery(CustomOfflineCassetteQuery owner,
                      OrderQueryRequest argRequest)
      throws ETillAbortOperation {
      super(argRequest);
      this.owner = owner;
      // objOrders is created before query() runs. processQueryResults writes into it, so any rows
      // it receives during query() need the table to exist already; swapping these two steps would
      // leave it null.
      objOrders = new Hashtable();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.OrderQuery()");
      }
      // Rows are loaded here in the constructor, which is why CustomOfflineCassetteQuery.query can
      // call combine right after construction.
      query();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.OrderQuery()");
      }
    }

    //-------------------------------------------------------------------------
    //  method: selectStatement
    //-------------------------------------------------------------------------
    protected String selectStatement() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.selectStatement()");
      }
      // "*" selects every column of the view. Each column name OrderInfo reads must therefore
      // exist in CustomOrderView.
      final String varResult = "*";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.selectStatement()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: tableName
    //-------------------------------------------------------------------------
    protected String tableName() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.tableName()");
      }
      // Prefixes the view with the database owner: with an owner of OWN the result is
      // OWN.CustomOrderView. fromClause calls this several times to qualify both the view and its
      // columns.
      final String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
          "CustomOrderView";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.tableName()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: fromClause
    //-------------------------------------------------------------------------
    protected String fromClause() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.fromClause()");
      }
      // Default result is the order view alone, used when the original request is neither a
      // payment nor a credit query.
      String varResult = tableName();
      final QueryRequest varOriginalRequest = getOriginalRequest();
      String varOriginalWhere = varOriginalRequest.whereCondition();
      // A null condition becomes empty text; without this step, string concatenation would write
      // the word null into the SQL below.
      if (varOriginalWhere == null) {
        varOriginalWhere = "";
      }
      // For a payment request, only orders that have a payment matching the original condition are
      // kept. A DISTINCT subselect on ETPAYMENTVIEW yields merchant and order pairs, aliased M,
      // and these are joined to the order view. With owner OWN and condition X = 1 the text is "
      // (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW WHERE X = 1) M ,
      // OWN.CustomOrderView WHERE OWN.CustomOrderView.MerchantName = M.MERCHANTNAME AND
      // OWN.CustomOrderView.OrderNumber = M.ORDERNUMBER". DISTINCT means an order with several
      // payments is joined only once.
      if (varOriginalRequest instanceof PaymentQueryRequest) {
        varResult = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM " +
            "ETPAYMENTVIEW" + " WHERE " + varOriginalWhere + ") M , " +
            tableName() + " WHERE " + tableName() + "." + "MerchantName" +
            " = M." + "MERCHANTNAME" + " AND " + tableName() + "." +
            "OrderNumber" + " = M." + "ORDERNUMBER";

      }
      else if (varOriginalRequest instanceof CreditQueryRequest) {
        // Same join for credit requests, with ETCREDITVIEW as the source of merchant and order
        // pairs.
        varResult = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM " +
            "ETCREDITVIEW" + " WHERE " + varOriginalWhere + ") M , " +
            tableName() + " WHERE " + tableName() + "." + "MerchantName" +
            " = M." + "MERCHANTNAME" + " AND " + tableName() + "." +
            "OrderNumber" + " = M." + "ORDERNUMBER";
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.fromClause()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: whereCondition
    //-------------------------------------------------------------------------
    public String whereCondition() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.whereCondition()");
      }
      final QueryRequest varOriginalRequest = getOriginalRequest();
      // By default the original request's condition applies unchanged to the order view.
      String varResult = varOriginalRequest.whereCondition();
      // For payment and credit requests the original condition already sits inside the subselect
      // that fromClause builds, so null is returned instead of repeating it. These branches must
      // stay in step with the ones in fromClause.
      if (varOriginalRequest instanceof PaymentQueryRequest) {
        varResult = null;
      }
      else if (varOriginalRequest instanceof CreditQueryRequest) {
        varResult = null;
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.whereCondition()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: processQueryResults
    //-------------------------------------------------------------------------
    protected int processQueryResults(ResultSet argResultSet)
      throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.processQueryResults()");
      }
      try {
        // Each row becomes an OrderInfo keyed by merchant and order. A later row whose key equals
        // an earlier one replaces it in the Hashtable.
        while (argResultSet.next()) {
          final OrderInfo varOrderInfo = new OrderInfo(argResultSet);
          objOrders.put(varOrderInfo.getKey(), varOrderInfo);
        }
      }
      catch (SQLException varException) {
        // A read failure is traced, logged under message 7000 with the exception, and turned into
        // ETillAbortOperation with codes 14 and 26000. Rows stored before the failure stay in
        // objOrders, but combine is never reached because the constructor throws.
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("CustomOffline",
              "OrderQuery SQLException caught.\n\tPRC = 14\n\tRC = 26000");
        }
        ErrorLog.logError("CustomOffline", "7000", varException);
        throw new ETillAbortOperation((short) 14,
                                      (short) 26000);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.processQueryResults()");
      }
      // Returns the number of distinct keys, not the number of rows read. For example, three rows
      // of which two share merchant and order give 2.
      return objOrders.size();
    }

    //-------------------------------------------------------------------------
    //  method: combine
    //-------------------------------------------------------------------------
    public void combine(Vector argFrameworkObjects) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " OrderQuery.combine()");
      }
      Enumeration varOrderList = argFrameworkObjects.elements();
      // Framework orders with no row in objOrders are skipped and are not touched.
      while (varOrderList.hasMoreElements()) {
        // Each element must be a PSServerOrder; any other type raises ClassCastException and ends
        // the loop part way through.
        PSServerOrder varFrameworkOrderInfo =
            (PSServerOrder) varOrderList.nextElement();
        // The lookup key is rebuilt from the framework's merchant and order numbers. It matches
        // only when these equal the MerchantName and OrderNumber column values that
        // OrderInfo.getKey used.
        OrderInfo varCassetteOrderInfo =
            (OrderInfo) objOrders.get(new OrderKey(
            varFrameworkOrderInfo.getMerchantNumber(), varFrameworkOrderInfo.
            getOrderNumber()));
        if (varCassetteOrderInfo != null) {
          varCassetteOrderInfo.combine(varFrameworkOrderInfo);
        }
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " OrderQuery.combine()");
      }
    }

    //---------------------------------------------------------------------------
    //  class: OrderInfo
    //---------------------------------------------------------------------------
    /**
     *  Container object for information describing an order in the order info
     *  table.
     */
    public final class OrderInfo {
      private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM "
      + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
      + " US Government Users Restricted Rights - Use, duplication or  "
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      /** Merchant number */
      private String objMerchant = null;
      /** Order number */
      private String objOrder = null;
      /** Approved amount */
      private String objAmountApproved = null;
      /** Account number */
      private String objAccountNumber = null;
      /** Street address */
      private String objStreetAddress = null;
      /** City */
      private String objCity = null;
      /** State or Province */
      private String objStateProvince = null;
      /** Country */
      private String objCountry = null;
      /** Postal code */
      private String objPostalCode = null;
      /** Auxiliary 1 */
      private String objAuxiliary1 = null;
      /** Auxiliary 2 */
      private String objAuxiliary2 = null;

      //-----------------------------------------------------------------------
      //  method: OrderInfo
      //-----------------------------------------------------------------------
      /**
       *  Initialize object from result set.
       */
      public OrderInfo(ResultSet argResultSet)
        throws SQLException {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " OrderInfo.OrderInfo()");
        }
        // Columns are read by name. The merchant key comes from the MerchantName column; the key,
        // amount and account columns use readString, while the address and auxiliary columns use
        // readUTF8String.
        objMerchant = ETillArchive.readString(argResultSet,
            "MerchantName");
        objOrder = ETillArchive.readString(argResultSet, "OrderNumber");
        objAmountApproved = ETillArchive.readString(argResultSet,
            "AmountApproved");
        objAccountNumber = ETillArchive.readString(argResultSet,
            "AccountNumber");
        objStreetAddress = ETillArchive.readUTF8String(argResultSet,
            "StreetAddress");
        objCity = ETillArchive.readUTF8String(argResultSet, "City");
        objStateProvince = ETillArchive.readUTF8String(argResultSet,
            "StateProvince");
        objCountry = ETillArchive.readUTF8String(argResultSet, "Country");
        objPostalCode = ETillArchive.readUTF8String(argResultSet,
            "PostalCode");
        objAuxiliary1 = ETillArchive.readUTF8String(argResultSet,
            "Aux1");
        objAuxiliary2 = ETillArchive.readUTF8String(argResultSet,
            "Aux2");
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " OrderInfo.OrderInfo()");
        }
      }

      //-----------------------------------------------------------------------
      //  method: getKey
      //-----------------------------------------------------------------------
      /**
       *  Generate order key from key fields.
       */
      public OrderKey getKey() {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " OrderInfo.getKey()");
        }
        // The key holds merchant and order only, so rows for the same order collapse into a single
        // entry in objOrders.
        final OrderKey varOrderKey = new OrderKey(objMerchant, objOrder);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " OrderInfo.getKey()");
        }
        return varOrderKey;
      }

      //-----------------------------------------------------------------------
      //  method: combine
      //-----------------------------------------------------------------------
      public void combine(PSServerOrder argFrameworkOrderInfo) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " OrderInfo.combine()");
        }
        // A new extension object is built on each call, holding the nine non-key columns under the
        // same names the constructor read them from.
        CassetteExtensionObject varOrderXml = new CassetteExtensionObject();
        varOrderXml.addProperty("AmountApproved", objAmountApproved, null);
        varOrderXml.addProperty("AccountNumber", objAccountNumber, null);
        varOrderXml.addProperty("StreetAddress", objStreetAddress, null);
        varOrderXml.addProperty("City", objCity, null);
        varOrderXml.addProperty("StateProvince", objStateProvince, null);
        varOrderXml.addProperty("Country", objCountry, null);
        varOrderXml.addProperty("PostalCode", objPostalCode, null);
        varOrderXml.addProperty("Aux1", objAuxiliary1, null);
        varOrderXml.addProperty("Aux2", objAuxiliary2, null);
        // Merchant and order numbers are not added; the framework order already exposes them
        // through its own getters, which combine used to find this entry.
        argFrameworkOrderInfo.setCassetteExtensionObject(varOrderXml);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " OrderInfo.combine()");
        }
      }
    }

  }

  //---------------------------------------------------------------------------
  //  class: PaymentQuery
  //---------------------------------------------------------------------------
  /**
   *  Get payment information from server-side table.
   */
  public static final class PaymentQuery
      extends QueryRequest {
    private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
    + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or  "
    + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Table containing payment information. */
    private Hashtable objPayments;
    /**
     * Set to the CustomOfflineCassetteQuery whose query method built this object.
     */
    private final CustomOfflineCassetteQuery owner;

    //-------------------------------------------------------------------------
    //  method: PaymentQuery
    //-------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public PaymentQuery(CustomOfflineCassetteQuery owner,
                        PaymentQueryRequest argRequest)
      throws ETillAbortOperation {
      super(argRequest);
      this.owner = owner;
      // Created before query() so that rows passed to processQueryResults during loading have a
      // table to go into.
      objPayments = new Hashtable();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.PaymentQuery()");
      }
      // Loading runs inside the constructor, so combine can follow construction at once.
      query();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.PaymentQuery()");
      }
    }

    //-------------------------------------------------------------------------
    //  method: selectStatement
    //-------------------------------------------------------------------------
    protected String selectStatement() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.selectStatement()");
      }
      // All columns are selected, so PaymentInfo's column names must exist in whichever view
      // tableName picks.
      final String varResult = "*";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.selectStatement()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: tableName
    //-------------------------------------------------------------------------
    protected String tableName() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.tableName()");
      }
      // Default view is CustomPaymentView. When the original request is a batch query,
      // CustomPayBatView is used instead; with owner OWN that gives OWN.CustomPayBatView.
      String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
          "CustomPaymentView";
      final QueryRequest varOriginalRequest = getOriginalRequest();
      if (varOriginalRequest instanceof BatchQueryRequest) {
        varResult = ETillArchive.geteTillDatabaseOwner() + "." +
            "CustomPayBatView";
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.tableName()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: fromClause
    //-------------------------------------------------------------------------
    protected String fromClause() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.fromClause()");
      }
      // Unlike OrderQuery, no join is built here; the from clause is just the view that tableName
      // chose.
      String varResult = tableName();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.fromClause()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: whereCondition
    //-------------------------------------------------------------------------
    public String whereCondition() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.whereCondition()");
      }
      final QueryRequest varOriginalRequest = getOriginalRequest();
      // The original condition is passed through unchanged, so it has to refer to columns of the
      // chosen view.
      String varResult = varOriginalRequest.whereCondition();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.whereCondition()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: processQueryResults
    //-------------------------------------------------------------------------
    protected int processQueryResults(ResultSet argResultSet)
      throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.processQueryResults()");
      }
      try {
        // Rows are keyed by merchant, order and payment number. Equal keys replace earlier
        // entries.
        while (argResultSet.next()) {
          final PaymentInfo varPaymentInfo = new PaymentInfo(argResultSet);
          objPayments.put(varPaymentInfo.getKey(), varPaymentInfo);
        }
      }
      catch (SQLException varException) {
        // A read failure is logged under message 7001 and becomes ETillAbortOperation with codes
        // 14 and 26001, which also aborts the constructor before combine is called.
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("CustomOffline",
              "PaymentQuery SQLException caught.\n\tPRC = 14\n\tRC = 26001");
        }
        ErrorLog.logError("CustomOffline", "7001",
                          varException);
        throw new ETillAbortOperation((short) 14,
                                      (short) 26001);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.processQueryResults()");
      }
      // Counts distinct payment keys stored, which can be fewer than the rows read.
      return objPayments.size();
    }

    //-------------------------------------------------------------------------
    //  method: combine
    //-------------------------------------------------------------------------
    public void combine(Vector argFrameworkObjects) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " PaymentQuery.combine()");
      }
      final Enumeration varPaymentList = argFrameworkObjects.elements();
      while (varPaymentList.hasMoreElements()) {
        // Each element must be a PSServerPayment, or the cast throws.
        PSServerPayment varFrameworkPaymentInfo =
            (PSServerPayment) varPaymentList.nextElement();
        // The three-part key must match PaymentInfo.getKey exactly. A payment whose merchant
        // number differs from the MerchantName column value is not found and keeps its current
        // state.
        PaymentInfo varCassettePaymentInfo =
            (PaymentInfo) objPayments.get(new PaymentKey(
            varFrameworkPaymentInfo.getMerchantNumber(),
            varFrameworkPaymentInfo.getOrderNumber(),
            varFrameworkPaymentInfo.getPaymentNumber()));
        if (varCassettePaymentInfo != null) {
          varCassettePaymentInfo.combine(varFrameworkPaymentInfo);
        }
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " PaymentQuery.combine()");
      }
    }

    //---------------------------------------------------------------------------
    //  class: PaymentInfo
    //---------------------------------------------------------------------------
    /**
     *  Container object for information describing a payment in the payment
     *  info table.
     */
    public final class PaymentInfo {
      private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM "
      + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
      + " US Government Users Restricted Rights - Use, duplication or  "
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      /** Merchant number */
      private String objMerchant = null;
      /** Order number */
      private String objOrder = null;
      /** Payment number */
      private String objPayment = null;
      /** Approval */
      private String objApproval = null;
      /** Reason */
      private String objReason = null;
      /** AVS Code */
      private String objAVSCode = null;

      //-------------------------------------------------------------------------
      //  method: PaymentInfo
      //-------------------------------------------------------------------------
      /**
       *  Initialize object from result set.
       */
      public PaymentInfo(ResultSet argResultSet)
        throws SQLException {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " PaymentInfo.PaymentInfo()");
        }
        // Key columns use readString. The AuthCode column fills objApproval and DeclineReason
        // fills objReason, both through readUTF8String.
        objMerchant = ETillArchive.readString(argResultSet, "MerchantName");
        objOrder = ETillArchive.readString(argResultSet, "OrderNumber");
        objPayment = ETillArchive.readString(argResultSet, "PaymentNumber");
        objApproval = ETillArchive.readUTF8String(argResultSet,
            "AuthCode");
        objReason = ETillArchive.readUTF8String(argResultSet, "DeclineReason");
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " PaymentInfo.PaymentInfo()");
        }
      }

      //-------------------------------------------------------------------------
      //  method: getKey
      //-------------------------------------------------------------------------
      /**
       *  Generate payment key from key fields.
       */
      public PaymentKey getKey() {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " PaymentInfo.getKey()");
        }
        // Merchant, order and payment number together identify one payment, so two payments of the
        // same order stay separate entries.
        final PaymentKey varPaymentKey = new PaymentKey(objMerchant,
            objOrder, objPayment);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " PaymentInfo.getKey()");
        }
        return varPaymentKey;
      }

      //-------------------------------------------------------------------------
      //  method: combine
      //-------------------------------------------------------------------------
      public void combine(PSServerPayment argFrameworkPaymentInfo) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " PaymentInfo.combine()");
        }
        // Only AuthCode and DeclineReason go into the extension. The key fields come from the
        // framework payment itself.
        CassetteExtensionObject varPaymentXml = new
            CassetteExtensionObject();
        varPaymentXml.addProperty("AuthCode",
                                        objApproval,
                                        null);
        varPaymentXml.addProperty("DeclineReason", objReason, null);
        argFrameworkPaymentInfo.setCassetteExtensionObject(varPaymentXml);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " PaymentInfo.combine()");
        }
      }

    }

  }

  //---------------------------------------------------------------------------
  //  class: CreditQuery
  //---------------------------------------------------------------------------
  /**
   *  Get credit information from server-side table.
   */
  public static final class CreditQuery
      extends QueryRequest {
    private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
    + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or  "
    + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Table containing credit information. */
    private Hashtable objCredits;
    /**
     * Set to the CustomOfflineCassetteQuery whose query method built this object.
     */
    private final CustomOfflineCassetteQuery owner;

    //-------------------------------------------------------------------------
    //  method: CreditQuery
    //-------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public CreditQuery(CustomOfflineCassetteQuery owner,
                       CreditQueryRequest argRequest)
      throws ETillAbortOperation {
      super(argRequest);
      this.owner = owner;
      // Created before query() so that rows handed to processQueryResults during loading can be
      // stored.
      objCredits = new Hashtable();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.CreditQuery()");
      }
      // Loads the credit rows now, before the caller moves on to combine.
      query();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.CreditQuery()");
      }
    }

    //-------------------------------------------------------------------------
    //  method: selectStatement
    //-------------------------------------------------------------------------
    protected String selectStatement() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.selectStatement()");
      }
      // Selecting every column lets CreditInfo read its five columns by name from the chosen view.
      final String varResult = "*";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.selectStatement()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: tableName
    //-------------------------------------------------------------------------
    protected String tableName() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.tableName()");
      }
      // CustomCreditView by default. When the original request is a batch query, CustomCreBatView
      // is used, following the same rule as PaymentQuery.tableName.
      String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
          "CustomCreditView";
      final QueryRequest varOriginalRequest = getOriginalRequest();
      if (varOriginalRequest instanceof BatchQueryRequest) {
        varResult = ETillArchive.geteTillDatabaseOwner() + "." +
            "CustomCreBatView";
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.tableName()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: fromClause
    //-------------------------------------------------------------------------
    protected String fromClause() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.fromClause()");
      }
      // Plain view name with no join; the filtering comes entirely from whereCondition.
      String varResult = tableName();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.fromClause()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: whereCondition
    //-------------------------------------------------------------------------
    public String whereCondition() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.whereCondition()");
      }
      final QueryRequest varOriginalRequest = getOriginalRequest();
      // Passes on the original condition as it is, so its column names must exist in the view that
      // tableName picks.
      String varResult = varOriginalRequest.whereCondition();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.whereCondition()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: processQueryResults
    //-------------------------------------------------------------------------
    protected int processQueryResults(ResultSet argResultSet)
      throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.processQueryResults()");
      }
      try {
        // Each row is stored under its merchant, order and credit number, and a repeated key keeps
        // only the last row.
        while (argResultSet.next()) {
          final CreditInfo varCreditInfo = new CreditInfo(argResultSet);
          objCredits.put(varCreditInfo.getKey(), varCreditInfo);
        }
      }
      catch (SQLException varException) {
        // A read failure is logged under message 7002 and becomes ETillAbortOperation with codes
        // 14 and 26002.
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("CustomOffline",
              "CreditQuery SQLException caught.\n\tPRC = 14\n\tRC = 26002");
        }
        ErrorLog.logError("CustomOffline", "7002",
            varException);
        throw new ETillAbortOperation((short) 14,
            (short) 26002);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.processQueryResults()");
      }
      // Returns the number of distinct credit keys held after reading.
      return objCredits.size();
    }

    //-------------------------------------------------------------------------
    //  method: combine
    //-------------------------------------------------------------------------
    public void combine(Vector argFrameworkObjects) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " CreditQuery.combine()");
      }
      final Enumeration varCreditList = argFrameworkObjects.elements();
      while (varCreditList.hasMoreElements()) {
        // Each element must be a PSServerCredit, or the cast throws and the remaining credits are
        // not combined.
        PSServerCredit varFrameworkCreditInfo =
            (PSServerCredit) varCreditList.nextElement();
        // The key is built from the framework credit's merchant, order and credit numbers and must
        // equal the one CreditInfo.getKey produced for a match.
        CreditInfo varCassetteCreditInfo =
            (CreditInfo) objCredits.get(new CreditKey(
            varFrameworkCreditInfo.getMerchantNumber(),
            varFrameworkCreditInfo.getOrderNumber(),
            varFrameworkCreditInfo.getCreditNumber()));
        if (varCassetteCreditInfo != null) {
          varCassetteCreditInfo.combine(varFrameworkCreditInfo);
        }
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " CreditQuery.combine()");
      }
    }

    //---------------------------------------------------------------------------
    //  class: CreditInfo
    //---------------------------------------------------------------------------
    /**
     *  Container object for information describing a credit in the credit
     *  info table.
     */
    public final class CreditInfo {
      private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM "
      + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
      + " US Government Users Restricted Rights - Use, duplication or  "
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      /** Merchant number */
      private String objMerchant = null;
      /** Order number */
      private String objOrder = null;
      /** Credit number */
      private String objCredit = null;
      /** Approval */
      private String objApproval = null;
      /** Reason */
      private String objReason = null;

      //-------------------------------------------------------------------------
      //  method: CreditInfo
      //-------------------------------------------------------------------------
      /**
       *  Initialize object from result set.
       */
      public CreditInfo(ResultSet argResultSet)
        throws SQLException {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " CreditInfo.CreditInfo()");
        }
        // Same layout as PaymentInfo, except that the third key column is CreditNumber.
        objMerchant = ETillArchive.readString(argResultSet, "MerchantName");
        objOrder = ETillArchive.readString(argResultSet, "OrderNumber");
        objCredit = ETillArchive.readString(argResultSet, "CreditNumber");
        objApproval = ETillArchive.readUTF8String(argResultSet,
            "AuthCode");
        objReason = ETillArchive.readUTF8String(argResultSet, "DeclineReason");
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " CreditInfo.CreditInfo()");
        }
      }

      //-------------------------------------------------------------------------
      //  method: getKey
      //-------------------------------------------------------------------------
      /**
       *  Generate credit key from key fields.
       */
      public CreditKey getKey() {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " CreditInfo.getKey()");
        }
        // Merchant, order and credit number form the key, mirroring the lookup in
        // CreditQuery.combine.
        final CreditKey varCreditKey = new CreditKey(objMerchant, objOrder, objCredit);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " CreditInfo.getKey()");
        }
        return varCreditKey;
      }

      //-------------------------------------------------------------------------
      //  method: combine
      //-------------------------------------------------------------------------
      public void combine(PSServerCredit argFrameworkCreditInfo) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " CreditInfo.combine()");
        }
        // The extension carries only AuthCode and DeclineReason, under the same names as their
        // columns.
        CassetteExtensionObject varCreditXml = new
            CassetteExtensionObject();
        varCreditXml.addProperty("AuthCode",
                                        objApproval,
                                        null);
        varCreditXml.addProperty("DeclineReason", objReason, null);
        argFrameworkCreditInfo.setCassetteExtensionObject(varCreditXml);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " CreditInfo.combine()");
        }
      }

    }

  }

  //---------------------------------------------------------------------------
  //  class: BatchQuery
  //---------------------------------------------------------------------------
  /**
   *  Get batch information from server-side table.
   */
  public static final class BatchQuery
      extends QueryRequest {
    private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
    + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or  "
    + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Table containing batch information. */
    private Hashtable objBatches;
    /**
     * Set to the CustomOfflineCassetteQuery whose query method built this object.
     */
    private final CustomOfflineCassetteQuery owner;

    //-------------------------------------------------------------------------
    //  method: BatchQuery
    //-------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public BatchQuery(CustomOfflineCassetteQuery owner,
                      BatchQueryRequest argRequest)
      throws ETillAbortOperation {
      super(argRequest);
      this.owner = owner;
      // Created before query() so that rows handed to processQueryResults during loading can be
      // stored.
      objBatches = new Hashtable();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.BatchQuery()");
      }
      // Loads the batch rows now, so combine works on a filled table.
      query();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.BatchQuery()");
      }
    }

    //-------------------------------------------------------------------------
    //  method: selectStatement
    //-------------------------------------------------------------------------
    protected String selectStatement() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.selectStatement()");
      }
      // All columns are selected, so BatchInfo's five columns must exist in CustomBatchView.
      final String varResult = "*";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.selectStatement()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: tableName
    //-------------------------------------------------------------------------
    protected String tableName() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.tableName()");
      }
      // Always the batch view; unlike the payment and credit queries, there is no alternative view
      // here.
      final String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
          "CustomBatchView";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.tableName()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: fromClause
    //-------------------------------------------------------------------------
    protected String fromClause() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.fromClause()");
      }
      // The from clause is the bare view name.
      String varResult = tableName();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.fromClause()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: whereCondition
    //-------------------------------------------------------------------------
    public String whereCondition() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.whereCondition()");
      }
      final QueryRequest varOriginalRequest = getOriginalRequest();
      // The original condition is used unchanged against the batch view.
      String varResult = varOriginalRequest.whereCondition();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.whereCondition()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: processQueryResults
    //-------------------------------------------------------------------------
    protected int processQueryResults(ResultSet argResultSet)
      throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.processQueryResults()");
      }
      try {
        // Rows are keyed by merchant and batch number only, so each batch appears once in
        // objBatches.
        while (argResultSet.next()) {
          final BatchInfo varBatchInfo = new BatchInfo(argResultSet);
          objBatches.put(varBatchInfo.getKey(), varBatchInfo);
        }
      }
      catch (SQLException varException) {
        // A read failure is logged under message 7003 and becomes ETillAbortOperation with codes
        // 14 and 26003.
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("CustomOffline",
              "BatchQuery SQLException caught.\n\tPRC = 14\n\tRC = 26003");
        }
        ErrorLog.logError("CustomOffline", "7003",
            varException);
        throw new ETillAbortOperation((short) 14,
            (short) 26003);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.processQueryResults()");
      }
      // Returns the number of distinct batch keys stored.
      return objBatches.size();
    }

    //-------------------------------------------------------------------------
    //  method: combine
    //-------------------------------------------------------------------------
    public void combine(Vector argFrameworkObjects) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " BatchQuery.combine()");
      }
      final Enumeration varBatchList = argFrameworkObjects.elements();
      while (varBatchList.hasMoreElements()) {
        // Each element must be a PSServerBatch, or the cast throws.
        PSServerBatch varFrameworkBatchInfo =
            (PSServerBatch) varBatchList.nextElement();
        // The lookup uses the framework's merchant and batch numbers. They must equal the
        // MerchantName and BatchNumber column values for the extension to be attached.
        BatchInfo varCassetteBatchInfo =
            (BatchInfo) objBatches.get(new BatchKey(
            varFrameworkBatchInfo.getMerchantNumber(),
            varFrameworkBatchInfo.getBatchNumber()));
        if (varCassetteBatchInfo != null) {
          varCassetteBatchInfo.combine(varFrameworkBatchInfo);
        }
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " BatchQuery.combine()");
      }
    }

    //---------------------------------------------------------------------------
    //  class: BatchInfo
    //---------------------------------------------------------------------------
    /**
     *  Container object for information describing a batch in the batch info
     *  table.
     */
    public final class BatchInfo {
      private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM "
      + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
      + " US Government Users Restricted Rights - Use, duplication or  "
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      /** Merchant */
      private String objMerchant = null;
      /** Batch */
      private String objBatch = null;
      /** FI Batch */
      private String objFIBatchId = null;
      /** Method */
      private String objMethod = null;
      /** Currency */
      private String objCurrency = null;

      //-------------------------------------------------------------------------
      //  method: BatchInfo
      //-------------------------------------------------------------------------
      /**
       *  Initialize object from result set.
       */
      public BatchInfo(ResultSet argResultSet)
        throws SQLException {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " BatchInfo.BatchInfo()");
        }
        // All five columns, including FIBatchId, Method and Currency, are read with readString.
        objMerchant = ETillArchive.readString(argResultSet,
            "MerchantName");
        objBatch = ETillArchive.readString(argResultSet, "BatchNumber");
        objFIBatchId = ETillArchive.readString(argResultSet,
            "FIBatchId");
        objMethod = ETillArchive.readString(argResultSet, "Method");
        objCurrency = ETillArchive.readString(argResultSet, "Currency");
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " BatchInfo.BatchInfo()");
        }
      }

      //-------------------------------------------------------------------------
      //  method: getKey
      //-------------------------------------------------------------------------
      /**
       *  Generate batch key from key fields.
       */
      public BatchKey getKey() {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " BatchInfo.getKey()");
        }
        // Merchant and batch form the key, matching the BatchKey built in BatchQuery.combine.
        final BatchKey varBatchKey = new BatchKey(objMerchant, objBatch);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " BatchInfo.getKey()");
        }
        return varBatchKey;
      }

      //-------------------------------------------------------------------------
      //  method: combine
      //-------------------------------------------------------------------------
      public void combine(PSServerBatch argFrameworkBatchInfo) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " BatchInfo.combine()");
        }
        // A new extension holding FIBatchId, Method and Currency is attached to each matched
        // framework batch.
        CassetteExtensionObject varBatchXml = new
            CassetteExtensionObject();
        varBatchXml.addProperty("FIBatchId",
                                        objFIBatchId,
                                        null);
        varBatchXml.addProperty("Method", objMethod, null);
        varBatchXml.addProperty("Currency", objCurrency, null);
        argFrameworkBatchInfo.setCassetteExtensionObject(varBatchXml);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " BatchInfo.combine()");
        }
      }

    }

  }

  //---------------------------------------------------------------------------
  //  class: AccountQuery
  //---------------------------------------------------------------------------
  /**
   *  Get account information from server-side table.
   */
  public static final class AccountQuery
      extends QueryRequest {
    private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM "
    + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
    + " US Government Users Restricted Rights - Use, duplication or  "
    + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** Table containing account information. */
    private Hashtable objAccounts;
    /**
     * Set to the CustomOfflineCassetteQuery whose query method built this object.
     */
    private final CustomOfflineCassetteQuery owner;

    //-------------------------------------------------------------------------
    //  method: AccountQuery
    //-------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public AccountQuery(CustomOfflineCassetteQuery owner,
                        AccountQueryRequest argRequest)
      throws ETillAbortOperation {
      super(argRequest);
      this.owner = owner;
      // Created before query() so that rows handed to processQueryResults during loading can be
      // stored.
      objAccounts = new Hashtable();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.AccountQuery()");
      }
      // Loads the account rows now, before combine is called by the dispatcher.
      query();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.AccountQuery()");
      }
    }

    //-------------------------------------------------------------------------
    //  method: selectStatement
    //-------------------------------------------------------------------------
    protected String selectStatement() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.selectStatement()");
      }
      // Every column of CustomAccountView is selected, so the four columns AccountInfo reads must
      // be present.
      final String varResult = "*";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.selectStatement()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: tableName
    //-------------------------------------------------------------------------
    protected String tableName() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.tableName()");
      }
      // Always the account view, prefixed with the database owner.
      final String varResult = ETillArchive.geteTillDatabaseOwner() + "." +
          "CustomAccountView";
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.tableName()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: fromClause
    //-------------------------------------------------------------------------
    protected String fromClause() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.fromClause()");
      }
      // Plain view name; there is no join for accounts.
      String varResult = tableName();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.fromClause()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: whereCondition
    //-------------------------------------------------------------------------
    public String whereCondition() {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.whereCondition()");
      }
      final QueryRequest varOriginalRequest = getOriginalRequest();
      // The original condition is applied directly to the account view.
      String varResult = varOriginalRequest.whereCondition();
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.whereCondition()");
      }
      return varResult;
    }

    //-------------------------------------------------------------------------
    //  method: processQueryResults
    //-------------------------------------------------------------------------
    protected int processQueryResults(ResultSet argResultSet)
      throws ETillAbortOperation {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.processQueryResults()");
      }
      try {
        // Rows are keyed by merchant and account number, and a duplicate key keeps the last row
        // read.
        while (argResultSet.next()) {
          final AccountInfo varAccountInfo = new AccountInfo(argResultSet);
          objAccounts.put(varAccountInfo.getKey(), varAccountInfo);
        }
      }
      catch (SQLException varException) {
        // A read failure is logged under message 7004 and becomes ETillAbortOperation with codes
        // 14 and 26004.
        if (Trace.isAnyoneTracing()) {
          Trace.traceErrorOccurred("CustomOffline",
              "AccountQuery SQLException caught.\n\tPRC = 14\n\tRC = 26004");
        }
        ErrorLog.logError("CustomOffline", "7004",
            varException);
        throw new ETillAbortOperation((short) 14,
            (short) 26004);
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.processQueryResults()");
      }
      // Returns the number of distinct account keys stored.
      return objAccounts.size();
    }

    //-------------------------------------------------------------------------
    //  method: combine
    //-------------------------------------------------------------------------
    public void combine(Vector argFrameworkObjects) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("CustomOffline",
            " AccountQuery.combine()");
      }
      final Enumeration varAccountList = argFrameworkObjects.elements();
      while (varAccountList.hasMoreElements()) {
        // Each element must be a PSServerAccount, or the cast throws.
        PSServerAccount varFrameworkAccountInfo =
            (PSServerAccount) varAccountList.nextElement();
        // The key is rebuilt from the framework's merchant and account numbers, so it matches
        // AccountInfo.getKey only when they equal the stored column values.
        AccountInfo varCassetteAccountInfo =
            (AccountInfo) objAccounts.get(new AccountKey(
            varFrameworkAccountInfo.getMerchantNumber(),
            varFrameworkAccountInfo.getAccountNumber()));
        if (varCassetteAccountInfo != null) {
          varCassetteAccountInfo.combine(varFrameworkAccountInfo);
        }
      }
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("CustomOffline",
            " AccountQuery.combine()");
      }
    }

    //---------------------------------------------------------------------------
    //  class: AccountInfo
    //---------------------------------------------------------------------------
    /**
     *  Container object for information describing an account in the account
     *  info table.
     */
    public final class AccountInfo {
      private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM "
      + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
      + " US Government Users Restricted Rights - Use, duplication or  "
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

      /** Merchant */
      private String objMerchant = null;
      /** Account */
      private String objAccount = null;
      /** Method */
      private String objMethod = null;
      /** Batch Close Time */
      private Integer objBatchCloseTime = null;

      //-------------------------------------------------------------------------
      //  method: AccountInfo
      //-------------------------------------------------------------------------
      /**
       *  Initialize object from result set.
       */
      public AccountInfo(ResultSet argResultSet)
        throws SQLException {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " AccountInfo.AccountInfo()");
        }
        // Unlike the other info classes, the merchant key here comes from a column named
        // MerchantNumber, not MerchantName.
        objMerchant = ETillArchive.readString(argResultSet,
            "MerchantNumber");
        objAccount = ETillArchive.readString(argResultSet, "AccountNumber");
        objMethod = ETillArchive.readString(argResultSet, "Method");
        // BatchCloseTime is read as an Integer with readInteger, so objBatchCloseTime holds an
        // Integer rather than text.
        objBatchCloseTime = ETillArchive.readInteger(argResultSet,
            "BatchCloseTime");
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " AccountInfo.AccountInfo()");
        }
      }

      //-------------------------------------------------------------------------
      //  method: getKey
      //-------------------------------------------------------------------------
      /**
       *  Generate account key from key fields.
       */
      public AccountKey getKey() {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " AccountInfo.getKey()");
        }
        // Merchant and account form the key, matching the AccountKey built in
        // AccountQuery.combine.
        final AccountKey varAccountKey = new AccountKey(objMerchant, objAccount);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " AccountInfo.getKey()");
        }
        return varAccountKey;
      }

      //-------------------------------------------------------------------------
      //  method: combine
      //-------------------------------------------------------------------------
      public void combine(PSServerAccount argFrameworkAccountInfo) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionEntry("CustomOffline",
              " AccountInfo.combine()");
        }
        // The extension carries Method and BatchCloseTime; the key fields stay on the framework
        // account.
        CassetteExtensionObject varAccountXml = new
            CassetteExtensionObject();
        varAccountXml.addProperty("Method", objMethod, null);
        // BatchCloseTime is passed on as the Integer that readInteger returned, not converted to a
        // string.
        varAccountXml.addProperty("BatchCloseTime", objBatchCloseTime,
                                        null);
        argFrameworkAccountInfo.setCassetteExtensionObject(varAccountXml);
        if (Trace.isAnyoneTracing()) {
          Trace.traceFunctionExit("CustomOffline",
              " AccountInfo.combine()");
        }
      }

    }

  }

}
