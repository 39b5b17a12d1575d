/*
 * Report response that adds nothing to BSResponse beyond its constructors and a toString wrapper
 * that indents the inherited dump.
 */
package com.ibm.etill.bankservcommon.protocol;

import java.util.Hashtable;

/**
 * Container for BankServ report response information.
 */

public final class BSReportResponse extends BSResponse {
	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}
	public BSReportResponse(Hashtable parms) {
		super(parms);
	}

	/**
	 * Builds a response from an error code and message instead of parsed parameters.
	 */
	public BSReportResponse( String errorCode, String errorMessage ) {
		super( errorCode, errorMessage );
	}

	public String toString() {
		return 
			"BSStatusResponse ["  + LINE_SEPARATOR + 
			indentString(super.toString()) + LINE_SEPARATOR + "]" + LINE_SEPARATOR;
	}
}
