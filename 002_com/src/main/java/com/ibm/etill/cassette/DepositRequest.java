package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Deposit Request - Deposit a transaction
 @see CassetteRequest
 */
public class DepositRequest extends PaymentTransactionRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     Constructor

     @param conn ETillConnection
     */
    public DepositRequest(ETillConnection conn)
    {
        // 1202 is the token for deposit requests.
        super(1202, conn);
    }
}
