/*
 * Wraps the Vector of merchants built for a MerchantQueryRequest and turns it into a TXElement
 * collection on demand. It does this by passing the Vector's enumeration to PSServerMerchant,
 * which builds the XML.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

/**
 * MerchantQueryResponse
 *
 **/
 
public class MerchantQueryResponse extends QueryResponse implements PaymentAPIConstants
{
	private static final String COPYRIGHT =
		" Licensed Materials - Property of IBM "+
		"(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. "+
		"  US Government Users Restricted Rights - "+
		"Use, duplication or  disclosure restricted by GSA "+
		"ADP Schedule Contract with IBM Corp.";

//--------------------------------------------------------------------------
// FIELDS
//--------------------------------------------------------------------------

	Vector merchants = null;

//--------------------------------------------------------------------------
// CONSTRUCTORS
//--------------------------------------------------------------------------

	public MerchantQueryResponse(MerchantQueryRequest queryRequest, Vector merchants) throws ETillAbortOperation
	{
		super(queryRequest);
		// Only the reference is stored, not a copy, so later changes to the caller's Vector appear
		// in the XML.
		this.merchants = merchants;
	}

//--------------------------------------------------------------------------
// ACCESSOR METHODS
//--------------------------------------------------------------------------

	protected TXElement getXMLCollection()
	{
		// A new enumeration is taken on each call, so repeated calls each cover every merchant; a
		// null Vector throws NullPointerException here.
		return PSServerMerchant.toXMLMerchantCollection(merchants.elements());
	}
}
