/*
 * Builds and runs order queries, either directly against the order view or on behalf of a payment
 * or credit query that it wraps. In the direct form the constructor parses amount ranges, flags,
 * the transaction id and order data, validates them, and calls query(). whereCondition then
 * combines these with the inherited transaction filters and a look-ahead bound. In the wrapped
 * form getOriginalRequest() returns the wrapped request. selectStatement, tableName and fromClause
 * then join the distinct orders matched by that request with the order view, and whereCondition
 * returns null. processQueryResults keeps the resulting orders in the inherited objects vector.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;

import java.sql.ResultSet;
import java.text.StringCharacterIterator;
import java.util.Hashtable;

/**
 * Derived class for handle an Order Query Request
 *
 */
public class OrderQueryRequest
    extends TransactionQueryRequest
    implements PSServerOrderConstants
{

    private static String Copyright() {
        return " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";
    }

    // Qualifier values
    private Boolean withPayments;
    private Boolean withCredits;
    
    private Integer minAmount = null;
    private Integer maxAmount = null;
    private Integer minUnapprovedAmount = null;
    private Integer maxUnapprovedAmount = null;
    private Boolean approvesAllowed;
    private String transactionID = null;
    private String orderData1 = null;
    
    // Table for mapping query parameter names to source codes.
    private static Hashtable orderSrcMapping = new Hashtable();
    static {
        orderSrcMapping.put("WITHPAYMENTS", new Short((short) 154));
        orderSrcMapping.put("WITHCREDITS", new Short((short) 135));
        orderSrcMapping.put("MINAMOUNT", new Short((short) 138));
        orderSrcMapping.put("MAXAMOUNT", new Short((short) 139));
        orderSrcMapping.put("MINUNAPPROVEDAMOUNT", new Short((short) 166));
        orderSrcMapping.put("MAXUNAPPROVEDAMOUNT", new Short((short) 167));
        orderSrcMapping.put("APPROVESALLOWED", new Short((short) 168));
        orderSrcMapping.put("TRANSACTIONID", new Short((short) 643));
        orderSrcMapping.put("ORDERDATA1", new Short((short) 644));
        TransactionQueryRequest.initializeSrcMapping(orderSrcMapping);
    }

    // Table for mapping order state names to ids.
    static private Hashtable orderStateTable;
    static {
        // Put in reverse order to facilitate lookup.
        orderStateTable = new Hashtable();
        // Key is the state name, value is its index in XDMConstants.orderStates, so the name at
        // position 2 maps to Integer 2; the superclass receives this table to turn state names
        // into ids.
        for (int s=0; s<XDMConstants.orderStates.length; s++) {
            orderStateTable.put(XDMConstants.orderStates[s], new Integer(s));
        }
    }

    /**
     * Constructs a Order Query Request.
     * @param parameters The Query parameters (searching criteria)
     */
    public OrderQueryRequest(String operation, Hashtable parameters)
	throws ETillAbortOperation
    {
        // Each qualifier left out of the parameters stays null. The getters and QueryCondition
        // terms below handle those nulls.
        super(operation, parameters, orderStateTable, orderSrcMapping);

        withPayments = getBooleanParameter("WITHPAYMENTS");
        withCredits = getBooleanParameter("WITHCREDITS");

        minAmount = getIntegerParameter("MINAMOUNT");
        maxAmount = getIntegerParameter("MAXAMOUNT");
        minUnapprovedAmount = getIntegerParameter("MINUNAPPROVEDAMOUNT");
        maxUnapprovedAmount = getIntegerParameter("MAXUNAPPROVEDAMOUNT");
        approvesAllowed = getBooleanParameter("APPROVESALLOWED");
        transactionID = getStringParameter("TRANSACTIONID");
        orderData1 = getStringParameter("ORDERDATA1");

        // Each min/max pair is checked together, then validateWith checks the flag combination;
        // query() runs only after every check passes.
        validateAmounts("MINAMOUNT", minAmount,
                        "MAXAMOUNT", maxAmount);
        validateAmounts("MINUNAPPROVEDAMOUNT", minUnapprovedAmount,
                        "MAXUNAPPROVEDAMOUNT", maxUnapprovedAmount);
        validateWith();

	query();
    }

    private void validateWith() 
      throws ETillAbortOperation
    {
      // Payments or credits cannot be requested together with keys only.
      boolean withTransactions = getWithPayments() || getWithCredits();
      // Null flags read as false through the getters, so only an explicit true for payments or
      // credits, combined with keys-only, aborts the request.
      boolean keysOnly = getKeysOnly();
      
      if (withTransactions && keysOnly)
	throw new ETillAbortOperation((short) 32, 
				      (short) 141);
    }
  

    /**
     * Wrap another query request (payment or credit) for submitting an Order request.
     */
    public OrderQueryRequest(QueryRequest originalRequest)
	throws ETillAbortOperation
    {
      // No order qualifiers are parsed here. Because getOriginalRequest() now differs from this,
      // query() takes the wrapped paths in selectStatement, tableName and fromClause.
      super(originalRequest);
	query();
    }

    public boolean getWithPayments() {
        // A missing WITHPAYMENTS parameter leaves the field null, which reads as false.
        return (withPayments != null) ? withPayments.booleanValue() : false;
    }

    public boolean getWithCredits() {
        return (withCredits != null) ? withCredits.booleanValue() : false;
    }

    private Integer getMinAmount() {
        return minAmount;
    }

    private Integer getMaxAmount() {
        return maxAmount;
    }

    private Integer getMinUnapprovedAmount() {
        return minUnapprovedAmount;
    }

    private Integer getMaxUnapprovedAmount() {
        return maxUnapprovedAmount;
    }

    private Boolean getApprovesAllowed() {
        return approvesAllowed;
    }

    private String gettransactionID() {
        return transactionID;
    }

    private String getorderData1() {
        return orderData1;
    }

    protected String selectStatement()
    {
      // A wrapped request selects the platform's order view columns.
      String result = null;
      // A wrapped request reads the platform's order view columns from the joined result; a direct
      // request selects every column.
      if (getOriginalRequest() != this)
        result = PlatformCode.getMyPlatform().getOrderViewColumns();
      else
        result = "*";  // Query is explicitly against the order table.
      
      return result;
    }

    protected String tableName()
    {
      String tableName = null;
      QueryRequest originalRequest = getOriginalRequest();
      // A direct request uses the order view. A wrapped request uses the payment or credit view
      // matching the wrapped request's class.
      if (originalRequest == this)
      {
        tableName = "ETORDERVIEW31";
      } else 
      {
    	if (originalRequest instanceof PaymentQueryRequest)
    	  tableName = "ETPAYMENTVIEW";
    	else if (originalRequest instanceof CreditQueryRequest)
    	  tableName = "ETCREDITVIEW";
    	else 
    	{
    	  // Only payment and credit requests have a view here; wrapping any other request type
    	  // throws.
    	  throw new ETillFrameworkException();
    	}
      }
      
      return (ETillArchive.geteTillDatabaseOwner() + "." + tableName);
    }

    protected String fromClause()
    {
      // For a wrapped request, join the distinct orders matched by the
      // original request with the order view.
      QueryRequest originalRequest = getOriginalRequest();
      if (originalRequest != this)
      {
        // For a wrapped payment request the result reads "(SELECT DISTINCT
        // MERCHANTNAME,ORDERNUMBER FROM owner.ETPAYMENTVIEW WHERE cond) M, owner.ETORDERVIEW31
        // WHERE M.MERCHANTNAME = owner.ETORDERVIEW31.MERCHANTNAME AND M.ORDERNUMBER =
        // owner.ETORDERVIEW31.ORDERNUMBER". DISTINCT keeps an order with several payments from
        // appearing more than once.
        String etOrderView = ETillArchive.geteTillDatabaseOwner() + "." + "ETORDERVIEW31";
        // The original request's filters go inside the derived table. When its condition is null,
        // the WHERE keyword is left out.
        String where = (originalRequest.whereCondition() != null) ? 
	                   (" WHERE " + originalRequest.whereCondition()) : "";
		           
        String distinctOrders = "(SELECT DISTINCT " + "MERCHANTNAME" + "," + "ORDERNUMBER" + " FROM " + tableName() + where + ") M";
        
        String joinClause = "M." + "MERCHANTNAME" + " = " + etOrderView + "." + "MERCHANTNAME" + 
 	                    " AND M." + "ORDERNUMBER" + " = " + etOrderView + "." + "ORDERNUMBER";
                 
	String result = distinctOrders + ", " + etOrderView + " WHERE " + joinClause;
        return result;
      }
      return tableName();
    }

    public String whereCondition()
    {
      // Stays null for a wrapped request, whose filtering comes from fromClause.
      String result = null;
      
      // Set query parameters using locally defined mapping.
      if (getOriginalRequest() == this)
        // This only gets built for the original request, otherwise we'd have to
        // re-do all of the conditions.
      {
	QueryCondition where = new QueryCondition();
	where.addTerm("MERCHANTNAME", getMerchantNumbers());
	where.addTerm("ACCOUNTNUMBER", getMerchantAccounts());
	where.addTerm("ORDERNUMBER", getOrderNumbers());
	where.addTerm("ORDERSTATE", getStates());
	where.addTerm("ORDERTIMECREATED", getCreateBeginTime(), ">=");

	// On a repeat build after results are loaded, a full page makes the last order's creation time
	// the upper bound. For example, with a maximum of 3 and loaded times 10, 20, 20, the bound
	// becomes "<= 20" rather than the requested end time. Rows ordered by ORDERTIMECREATED make
	// the last element the latest.
	if (objects != null && objects.size() == getMaxObjectsToReturn().intValue())
	  // The look ahead code has returned exactly the maximum number,
	  // so we must not lose any orders with the same timeCreated.
	{
	    PSServerOrder lastOrder = 
	      (PSServerOrder) objects.lastElement();
	    where.addTerm("ORDERTIMECREATED", lastOrder.getTimeCreated(), "<=");
	}	  
	else
	{
	    where.addTerm("ORDERTIMECREATED", getCreateEndTime(), "<=");
	  }
	  
	where.addTerm("ORDERTIMEMODIFIED", getModifyBeginTime(), ">=");		
	where.addTerm("ORDERTIMEMODIFIED", getModifyEndTime(), "<=");
	where.addTerm("ORDERAMOUNT", getMinAmount(), ">=");
	where.addTerm("ORDERAMOUNT", getMaxAmount(), "<=");
	where.addTerm("UNAPPROVEDAMOUNT", getMinUnapprovedAmount(), ">=");
	where.addTerm("UNAPPROVEDAMOUNT", getMaxUnapprovedAmount(), "<=");
	where.addTerm("APPROVESALLOWED", getApprovesAllowed());
	where.addTerm("CURRENCY", getCurrency());
	where.addTerm("BRANDID", getBrands());

          // Without requested payment types, restrict the query to the
          // installed cassettes.
          if (getPaymentTypes().length == 0){
              // Copies each name from ETill.loadableCassettes into an array so that it can be
              // passed as a single list term.
              Object[] installedCassettesList = new Object[ETill.loadableCassettes.size()];
              for (int i = 0; i < ETill.loadableCassettes.size(); i++){
                  installedCassettesList[i] = ((String)ETill.loadableCassettes.get(i));
              }
              where.addTerm("PAYMENTTYPE", installedCassettesList);
        }else
	      where.addTerm("PAYMENTTYPE", getPaymentTypes());

        where.addTerm("TRANSACTIONID", fixupSQLString(gettransactionID()));
        where.addTerm("ORDERDATA1", fixupSQLString(getorderData1()));

        result = where.getCondition();
      }
        return result;
    }

    /**
     * Doubles every single quote so the value can sit inside an SQL string literal: "O'Neil"
     * becomes "O''Neil". A null input is returned unchanged, which leaves that term unset. The
     * buffer is sized at twice the input length, which covers the case where every character is a
     * quote.
     */
    protected String fixupSQLString(String originalString)
    {
        if (originalString == null) {
            return originalString;
        }
        StringBuffer sb = new StringBuffer(originalString.length()*2);
        StringCharacterIterator sci = new StringCharacterIterator(originalString);
	char ch = sci.first();
	while (ch != StringCharacterIterator.DONE)
	{
	  sb.append(ch);
	  if (ch == '\'')
	  {
	    sb.append('\'');
	  }
	  ch = sci.next();
	}
        return sb.toString();
    }

    protected String orderBy()
    {
        // The ascending creation-time order is what lets whereCondition treat the last loaded
        // order as the latest.
        return "ORDERTIMECREATED";
    }

    protected int processQueryResults(ResultSet result)
        throws ETillAbortOperation
    {
        // Builds order objects from the rows into objects. whereCondition compares the count with
        // the maximum to decide on the look-ahead bound.
        objects = PSServerOrder.query(this, result);
        return objects.size();
    }

}  // end class OrderQueryRequest
