package com.ibm.etill.bankservcommon.protocol;

/**
 * Container for the header line of a BankServ report: a six character header ID
 * followed by the header text.
 */
public final class BSReportHeaderRecord extends BSObject {

	String headerID;
	String headerText;

	/**
	 * The header must have at least six characters. A shorter one throws
	 * StringIndexOutOfBoundsException, and exactly six leaves headerText empty.
	 */
	public BSReportHeaderRecord(String header) {
		// Same layout as the detail record: the ID is the first six characters.
		headerID = header.substring(0, 6);
		headerText = header.substring(6);
	}

	public String toString() {
		return
			"BSReportHeaderRecord [" + LINE_SEPARATOR +
			"  headerID          = " + headerID + "," + LINE_SEPARATOR +
			"  headerText        = " + headerText + "," + LINE_SEPARATOR +
			indentString(super.toString()) + LINE_SEPARATOR + "]";
	}
}
