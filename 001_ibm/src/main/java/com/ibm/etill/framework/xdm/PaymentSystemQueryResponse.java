/*
 * Holds the payment systems found by a PaymentSystemQueryRequest and renders them as an XML
 * collection for the query response.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

public class PaymentSystemQueryResponse extends QueryResponse implements PaymentAPIConstants {

	private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

	Vector paymentSystems = null;

	/**
	 * Constructor for the PaymentSystemQueryResponse
	 * @param associatedRequest
	 * @param paymentSystems
	 */
	public PaymentSystemQueryResponse(PaymentSystemQueryRequest associatedRequest, Vector paymentSystems)
			throws ETillAbortOperation {
		super(associatedRequest);
		// Only the reference is stored, so later changes the caller makes to this vector appear in
		// the XML.
		this.paymentSystems = paymentSystems;
	}

	@Override
	protected TXElement getXMLCollection() {
		// There is no keys-only branch here, and a null vector would throw NullPointerException.
		return PSServerPaymentSystem.toXMLPaymentSystemCollection(paymentSystems.elements());
	}
}
