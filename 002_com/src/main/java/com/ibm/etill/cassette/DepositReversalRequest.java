package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Deposit Reversal Request
 @see CassetteRequest
 */
public class DepositReversalRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param conn ETillConnection
     */
    public DepositReversalRequest(ETillConnection conn)
    {
        // 1205 is the token for deposit-reversal requests.
        super(1205, conn);
    }
}
