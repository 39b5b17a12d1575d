/*
 * Packages the outcome of an operation as a PSObject named "OperationResult", holding the merchant
 * number, a primary key, an optional secondary key and the message text as properties.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;

/**
 * The result of a CAL operation.
 */
public class OperationResult extends PSObject implements UIConstants {

	private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
	  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
	  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * Create a new <code>OperationResult</code>.
	 *
	 */
	public OperationResult(String merchantNumber, String primaryKey, String secondaryKey, String msg) {
		super();	
		objectName = "OperationResult";			
		setProperty(new PSProperty("merchantNumber", merchantNumber));
		setProperty(new PSProperty("primaryKey", primaryKey));   
		// A null secondary key adds no property at all, so the property is absent rather than
		// null-valued.
		if (secondaryKey != null) {
		  setProperty(new PSProperty("secondaryKey", secondaryKey));
		}
		setProperty(new PSProperty("messageText", msg));
	}
}
