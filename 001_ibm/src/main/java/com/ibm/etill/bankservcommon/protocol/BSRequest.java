package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;

/**
 * Abstract base class for all of the different request classes.
 * @see BSObject
 * @see BSStatusRequest
 */

public abstract class BSRequest extends BSObject {
	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}
	/*	Class attributes	*/
	private String merchantPin;

	/*	Static fields	*/
	private static BSAlphanumericField merchantPinField = new BSAlphanumericField("BT_MERCH_PIN", 1, 200);

	protected BSRequest() {
	}

	protected BSRequest(final String merchantPin) {
		super();
		this.merchantPin = merchantPin;
	}

	protected BSRequest(Hashtable parms) {
		super();
		// The PIN must be 1 to 200 characters in the range 0x20 to 0x7F; an absent PIN stays null.
		this.merchantPin = getElementValue(parms, "BT_MERCH_PIN", merchantPinField);
	}

	/*	R/O class attributes	*/

	/**
	 * Return the merchant PIN number assigned by BankServ for the account
	 * with which this request is affiliated.
	 */
	public final String getMerchantPin() {
		return merchantPin;
	}

	/*	Mutator methods */

	/**
	 * Set the merchant PIN number assigned by BankServ for the account
	 * with which this request is affiliated.
	 */
	public final void setMerchantPin(String aString) {
		merchantPin = aString;
	}

	public String toString() {
		return 
			"BSRequest [" + LINE_SEPARATOR +
			"  merchantPin    = " + (merchantPin == null ? null : protect(merchantPin)) + "," + LINE_SEPARATOR + 
			indentString(super.toString()) + "]" + LINE_SEPARATOR;
	}
	/**
	 * Constructs the string of all data fields to be sent to the ACH server.
	 */
	public abstract String toRequestString( boolean isLog );

	/**
	 * 
	 * Newobject method
	 * This factory method is designed to create the required BankServ
	 * ACH protocol elements to send to the ACH engine so that actual transactions
	 * may be processed.
	 * 
	 * The parameter is a Hashtable containing all of the required and optional elements
	 * and values.
	 * 
	 */
	public static Object newObject(Hashtable parms) {
		String request = (String) parms.get("REQUEST");
		if (request == null) {
			String errorMessage = "BSRequest.newObject.Command not found " + request;
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("BankServACH", errorMessage);
			}
			throw new BankServDataException((short) 30009, errorMessage, null);
		}
		//
		// Determine the type of the request. Each type has its own unique set of
		// required parameters; any violations result in an exception.
		//

		if (request.equals("TRX_STATUS_CHECK")) {
			return new BSStatusRequest(parms);
		} else {
			if (request.equals("TRANSACTION")) {
				return new BSTransactionRequest(parms);
			} else {
				if (request.equals("REPORT")) {
					return new BSReportRequest(parms);
				} else {
					String errorMessage = "BSRequest.newObject.Unrecognized element: " + request;
					if (Trace.isAnyoneTracing()) {
						Trace.traceErrorOccurred("BankServACH", errorMessage);
					}
					throw new BankServDataException((short) 30009, errorMessage, null);
				}
			}
		}
	}

	/**
	 * Returns one asterisk per character, so the length stays visible in logs but the content does
	 * not; a null argument throws.
	 */
	protected String protect(String name) {
		StringBuffer output = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			output.append("*");
		}
		return output.toString();
	}
}
