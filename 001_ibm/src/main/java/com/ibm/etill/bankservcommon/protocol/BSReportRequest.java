/*
 * Report request carrying a merchant PIN and a file date. It is built either from a parameter
 * Hashtable, where both values are validated, or from plain strings, and toRequestString renders
 * it as a query string.
 */
package com.ibm.etill.bankservcommon.protocol;

import java.util.Hashtable;

/**
 * Concrete specialization of BSRequest.
 * 
 * @see com.ibm.etill.bankservcommon.protocol.BSRequest
 */

public class BSReportRequest extends BSRequest {
    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    private String fileDate;

    /**
     * Shared template: with min and max both 4 and no padding, a file date must be exactly four
     * characters that parse as a long, such as "1234".
     */
    private static BSNumericField fileDateField = new BSNumericField("BT_FILE_DATE", 4, 4);

    public BSReportRequest(Hashtable parms) {
        super(parms);
        fileDate = getElementValue(parms, "BT_FILE_DATE", fileDateField);
        objectName = "REPORT";
    }

    /**
     * Stores both strings as given; neither this constructor nor setFileDate runs the field
     * checks.
     */
    public BSReportRequest(String merchantPin, String fileDate) {
        super(merchantPin);
        this.fileDate = fileDate;
        objectName = "REPORT";
    }

    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String value) {
        fileDate = value;
    }

    public String toString() {
        return new StringBuffer().append("BSReportRequest [").append(LINE_SEPARATOR).append("  fileDate = ")
                .append(fileDate).append(",").append(LINE_SEPARATOR).append(indentString(super.toString()))
                .append(LINE_SEPARATOR).append("]").append(LINE_SEPARATOR).toString();
    }

    /**
     * Constructs the string of all data fields to be sent to the ACH server.
     * This follows the URL construction rules, in that no null parameter
     * values are transmitted.
     * 
     */

    public String toRequestString(boolean forLog) {
        // Null values are left out; with PIN "ab12" and date "1234" the result is
        // "BT_MERCH_PIN=ab12&BT_FILE_DATE=1234", and with forLog the PIN becomes "****" so logs
        // show only its length.
        StringBuffer queryString = new StringBuffer();
        if (getMerchantPin() != null)
            addSingleValue(queryString, "BT_MERCH_PIN", forLog ? protect(getMerchantPin()) : getMerchantPin());
        if (getFileDate() != null)
            addSingleValue(queryString, "BT_FILE_DATE", getFileDate());
        return queryString.toString();
    }
}
