package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Approve Request - Approve a transaction
 @see CassetteRequest
 */
public class ApproveRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param connection ETillConnection
     */
    public ApproveRequest(ETillConnection connection)
    {
        // 1201 is the token for approve requests; the 1200-1209 values used in this package each
        // name one request kind.
        super(1201, connection);
    }
}
