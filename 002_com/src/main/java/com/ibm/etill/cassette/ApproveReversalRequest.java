package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Approve Reversal Request
 @see CassetteRequest
 */
public class ApproveReversalRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param conn ETillConnection
     */
    public ApproveReversalRequest(ETillConnection conn)
    {
        // 1204 is the token for approve-reversal requests.
        super(1204, conn);
    }
}
