package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Refund Reversal Request - Reverse a refund
 @see CassetteRequest
 */
public class RefundReversalRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param conn ETillConnection
     */
    public RefundReversalRequest(ETillConnection conn)
    {
        // 1206 is the token for refund-reversal requests.
        super(1206, conn);

    }
}
