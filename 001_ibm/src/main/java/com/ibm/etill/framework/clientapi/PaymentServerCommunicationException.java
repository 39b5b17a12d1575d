/*
 * Checked exception for a failed exchange with the Payment Server, built either from an
 * IOException or from an HTTP status other than 200 or 401. Each constructor sets only its own
 * field, so the other getter returns null.
 */
package com.ibm.etill.framework.clientapi;

import java.io.IOException;

/**
 * A PaymentServerCommunicationException indicates some error in communicating with the Payment Server.
 */

public class PaymentServerCommunicationException extends Exception {
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";
    private IOException ioException = null;
    private String httpResponseCode = null;

    /**
     * Puts the cause's toString() in quotes after the fixed communication-failure prefix.
     */
    public PaymentServerCommunicationException(IOException ioException) {
        super(new StringBuffer().append("Payment Server Client Library --- communication failure").append("\'").append(ioException.toString()).append("\'").toString());

        this.ioException = ioException;

        return;
    }

    /**
     * A status of "500" gives a message ending in '500'.
     */
    public PaymentServerCommunicationException(String httpResponseCode) {
        super(new StringBuffer().append("Payment Server Client Library --- bad HTTP response").append("\'").append(httpResponseCode).append("\'").toString());

        this.httpResponseCode = httpResponseCode;

        return;
    }

    /**
     * Null when the failure came from an HTTP status code rather than from I/O.
     */
    public IOException getIOException() {
        return (ioException);
    }

    public String getHTTPResponseCode() {
        return (httpResponseCode);
    }
}
