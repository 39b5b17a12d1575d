package com.ibm.etill.framework.clientapi;

/**
 * A PaymentServerClientException indicates a serious, internal problem with the Payment Server Client API.
 */

public class PaymentServerClientException extends RuntimeException {
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    public PaymentServerClientException() {
        super("Payment Server Client Library --- internal error");

        return;
    }

    public PaymentServerClientException(String message) {
        // The message is appended in single quotes straight after the fixed text, with no space
        // between.
        super(new StringBuffer().append("Payment Server Client Library --- internal error").append("\'").append(message).append("\'").toString());

        return;
    }
}
