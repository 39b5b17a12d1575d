package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

/**
#BEGIN_NONSHIP#
BEGIN FUNCTION DESCRIPTION

	This class constructs a Credit Query response

END FUNCTION DESCRIPTION
#END_NONSHIP#
**/

public class CreditQueryResponse extends QueryResponse {
	private        static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	Vector credits = null;
	Vector orders = null;
	boolean withOrders = false;

/**
#BEGIN_NONSHIP#
	BEGIN FUNCTION DESCRIPTION

	This function constructs a CreditQueryResponse object

	END FUNCTION DESCRIPTION

#END_NONSHIP#
**/
public CreditQueryResponse(CreditQueryRequest request, Vector credits, Vector orders) throws ETillAbortOperation {
	super (request);
	this.credits = credits;
	withOrders = request.getWithOrders();
	// Orders are discarded unless asked for, and an empty vector takes their place, so
	// getXMLCollection never calls elements() on an unrequested or null vector.
	this.orders = (withOrders) ? orders : new Vector();
}
protected TXElement getXMLCollection() {
	TXElement result = null;

	if (getKeysOnly() )
	{
		// Keys-only output leaves out orders; the request refuses keys-only together with orders.
		result = PSServerCredit.toXMLCreditKeyCollection(credits.elements());
	}
	else
	{
		result = PSServerCredit.toXMLCreditCollection(credits.elements(), withOrders, orders.elements());
	}
	
	return result;
}
}
