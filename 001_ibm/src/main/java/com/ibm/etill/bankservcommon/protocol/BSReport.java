package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

/**
 * Container for irregular report portions of BankServ response.
 */

public final class BSReport extends BSObject {
	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}
	/*	Class attributes	*/
	private Vector detailRecords;
	private BSReportHeaderRecord headerRecord;
	private String merchantPin;
	private String date;

	/**
	 * Stores the merchant PIN and date; the header stays null until addHeaderRecord is called.
	 */
	public BSReport(String merchantPin, String date) {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("BankServACH", "BSReport()");

		detailRecords = new Vector();
		objectName = "REPORT";
		this.merchantPin = merchantPin;
		this.date = date;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("BankServACH", "BSReport()");
	}
	/**
	* Return a reference to the vector of detail records.
	*/
	public Vector getDetailRecords() {
		return detailRecords;
	}
	/**
	* Return the header record for this BSReport object.
	*/
	public BSReportHeaderRecord getHeaderRecord() {
		return headerRecord;
	}

	/**
	 * Create a report header subrecord.
	 * 
	 */
	public void addHeaderRecord(String header) {

		// allocate a new header subrecord object, replacing any previous one
		headerRecord = new BSReportHeaderRecord( header );

	}	

	/**
	 * Create a report detail subrecord.
	 * A report object may have many independent detail subrecords.
	 */
	public void addDetailRecord( String detail ) {

		// Each detail line is parsed as it is added, so a short line throws here and nothing is
		// appended.
		detailRecords.addElement( new BSReportDetailRecord( detail ) );
	}	


	public String toString() {
		// An empty detail list prints as "empty" rather than an empty bracket pair.
		return 
			"BSReport [n" + LINE_SEPARATOR +
			"  headerRecord                = " + (headerRecord == null ? "null" : headerRecord.toString())+ ","+LINE_SEPARATOR +
			"  detailRecords               = " + indentString(detailRecords.size() == 0 ? "empty" : detailRecords.toString()) + "," + LINE_SEPARATOR + 
			indentString(super.toString()) + "]";
	}
}
