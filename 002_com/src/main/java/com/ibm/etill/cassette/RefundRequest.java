package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Refund Request - Request a refund for a transaction
 @see CassetteRequest
 */
public class RefundRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param conn ETillConnection
     */
    public RefundRequest(ETillConnection conn)
    {
        // 1203 is the token for refund requests.
        super(1203, conn);

    }
}
