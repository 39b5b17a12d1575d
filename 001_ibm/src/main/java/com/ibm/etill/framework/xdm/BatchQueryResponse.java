package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

/**
#BEGIN_NONSHIP#
BEGIN FUNCTION DESCRIPTION

	This class constructs a Batch Query response

END FUNCTION DESCRIPTION
#END_NONSHIP#
**/

public class BatchQueryResponse extends QueryResponse implements PaymentAPIConstants
{
	private        static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";

	// the Vector of batches to be displayed
	Vector batches = null;

	// have we also included an enumeration of payments
	boolean withPayments = false;

	// have we also included an enumeration of credits
	boolean withCredits = false;

/**
#BEGIN_NONSHIP#
	BEGIN FUNCTION DESCRIPTION

	This function constructs a BatchQueryResponse object

	END FUNCTION DESCRIPTION

#END_NONSHIP#
**/
	public BatchQueryResponse(BatchQueryRequest request, Vector batches) throws ETillAbortOperation
	{
		super(request);
		this.batches = batches;
		// The flags are copied from the request so the output matches what was asked for.
		this.withPayments = request.getWithPayments();
		this.withCredits = request.getWithCredits();
	}

	protected TXElement getXMLCollection()
	{
		TXElement result = null;
		// Keys-only output leaves out payments and credits; the request refuses a keys-only query
		// that also asks for them.
		if (getKeysOnly() )
		{
			result = PSServerBatch.toXMLBatchKeyCollection(batches.elements());
		}
		else
		{
			result = PSServerBatch.toXMLBatchCollection( batches.elements(), withPayments, withCredits);
		}
		return result;
	}
}
