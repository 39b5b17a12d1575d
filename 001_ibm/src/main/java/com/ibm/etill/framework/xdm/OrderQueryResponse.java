package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

/**
 * Encapsulates a query response for an order.
 */

public class OrderQueryResponse 
    extends QueryResponse
    implements PaymentAPIConstants
{

    private final static String COPYRIGHT = " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";

    Vector orders = null;
    boolean withPayments = false;
    boolean withCredits = false;

    /**
     * Create a Query Response from a Query Request.
     * @param request The Query Request
     * @param orders A Vector containing the resulting orders.
     */
    public OrderQueryResponse(OrderQueryRequest request, Vector orders)
	throws ETillAbortOperation
    {
      // The flags are copied from the request when the response is built.
      super(request);
      this.orders = orders;
      this.withPayments = request.getWithPayments();
      this.withCredits = request.getWithCredits();
    }

    /**
     * Get the collection of orders as an XML element.
     * @return The orders, or only their keys, as a TXElement.
     */
    protected TXElement getXMLCollection()
    {
      TXElement result = null;
      // In keys-only form the payment and credit flags are not used.
      if (getKeysOnly())
	result = PSServerOrder.toXMLOrderKeyCollection(orders.elements());
      else
	result = PSServerOrder.toXMLOrderCollection(orders.elements(), withPayments, withCredits);
      
      return result;
    }

}  // end class OrderQueryResponse
