/*
 * Splits one fixed-width report detail line into string fields by character position, with no
 * trimming or conversion, and prints them in toString.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;

/**
 * Container for the data from the fixed record type information in the
 * ACH message from BankServ.
 */

public final class BSReportDetailRecord extends BSObject implements BankServConstants {

	/**
	 * Package-visible, so other classes in this package can read or set them directly; each keeps
	 * any padding spaces from the source line.
	 */
	String detailID;
	String headerID;
	String detailType;
	String transactionID;
	String transactionNumber;
	String authorizedAmount;
	String authorizedDate;
	String transactionType;
	String lastSixDigits;

	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}
/**
 * BSReportDetailRecord constructor.
 */
public BSReportDetailRecord( String detail ) {
		//Initialize fields from fixed positions in the constructor parameter.
	detailID	= detail.substring(0,6);
	// After detailID (0-5), characters 6 to 11 are skipped and headerID is not set here. The
	// widths are detailType 6, transactionID 38, transactionNumber 100, authorizedAmount 14,
	// authorizedDate 12, lastSixDigits 10 and transactionType 5. A line shorter than 197
	// characters makes substring throw StringIndexOutOfBoundsException, and anything past position
	// 197 is ignored.
	detailType	= detail.substring(12,18);
	transactionID= detail.substring(18,56);
	transactionNumber= detail.substring(56,156);
	authorizedAmount=detail.substring(156,170);
	authorizedDate=	detail.substring(170,182);
	lastSixDigits= 	detail.substring(182,192);
	transactionType=detail.substring(192,197);

}

	/**
	 * Dump contents
	 */
public String toString() {
	return 
		"BSReportDetailRecord ["  + LINE_SEPARATOR + 
		"  detailID          = " + detailID + "," + LINE_SEPARATOR + 
		"  headerID          = " + headerID + "," + LINE_SEPARATOR + 
		"  detailType        = " + detailType + "," + LINE_SEPARATOR + 
		"  transactionID     = " + transactionID + "," + LINE_SEPARATOR + 
		"  transactionNumber = " + transactionNumber + "," + LINE_SEPARATOR + 
		"  authorizedAmount  = " + authorizedAmount + "," + LINE_SEPARATOR + 
		"  authorizedDate    = " + authorizedDate + "," + LINE_SEPARATOR + 
		"  transactionType   = " + transactionType + "," + LINE_SEPARATOR + 
		"  lastSixDigits     = " +lastSixDigits + "," + LINE_SEPARATOR +
		indentString(super.toString()) + LINE_SEPARATOR + "]";
	}

}
