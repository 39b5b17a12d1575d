/*
 * Adds a batch, a batch ID and an account number to the general API request, which already carries
 * a token, connection and protocol data table; each is a plain field that callers fill through the
 * setters after construction.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Batch;

public class BatchRequest extends APIRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    private Batch batch;
    /**
     * Stays at -1 until setBatchID is called.
     */
    private int batchID = -1;
    private String accountNumber;

    public BatchRequest(int request_ID, ETillConnection conn)
    {
        super(request_ID, conn);
    }

    public final void setBatch(Batch value) {
        batch = value;
    }

    public final Batch getBatch() {
        return batch;
    }

    public final int getBatchID() {
        return batchID;
    }

    public final void setBatchID(int value) {
        batchID = value;
    }

    public final String getAccountNumber() {
        return accountNumber;
    }

    public final void setAccountNumber(String value) {
        accountNumber = value;
    }

}
