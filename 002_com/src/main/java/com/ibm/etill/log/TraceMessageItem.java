/*
 * Holds one trace message so it can be queued, and writes it through Trace.logTraceMessage when
 * logMessage is called.
 */
package com.ibm.etill.log;

public class TraceMessageItem implements MessageItem {

    private String message;

    private static String Copyright()
    { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    public TraceMessageItem(String message) {
	this.message = message;
    }

    public void logMessage() {
	Trace.logTraceMessage(message);
    }

}
