package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

public class PaymentQueryResponse extends QueryResponse {

	private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

	Vector payments = null;
	Vector orders = null;
	boolean withOrders = false;

	/**
	 * Constructor for PaymentQueryResponse with the specified PaymentQueryRequest, payments, and
	 * orders.  The orders are only kept when the request asks for them; otherwise an empty
	 * Vector is used.
	 * 
	 * @param associatedRequest (PaymentQueryRequest)
	 * @param payments (Vector)
	 * @param orders (Vector)
	 * @exception ETillAbortOperation
	 */
	public PaymentQueryResponse(
		PaymentQueryRequest associatedRequest,
		Vector payments,
		Vector orders)
		throws ETillAbortOperation {
		super(associatedRequest);
		this.payments = payments;
		this.withOrders = associatedRequest.getWithOrders(); // Must be after super() call!!!
		// When the request does not ask for orders, an empty Vector replaces whatever was passed
		// in. getXMLCollection can then always call orders.elements() without a null check.
		this.orders = this.withOrders ? orders : new Vector();
	}

	@Override
	protected TXElement getXMLCollection() {
		TXElement result = null;
		// In keys-only mode only payment keys are serialized, and the orders and the withOrders
		// flag are not used.
		if (getKeysOnly())
			{
			result = PSServerPayment.toXMLPaymentKeyCollection(this.payments.elements());
		} else
			result =
				PSServerPayment.toXMLPaymentCollection(
					this.payments.elements(),
					withOrders,
					this.orders.elements());
		return result;
	}
}
