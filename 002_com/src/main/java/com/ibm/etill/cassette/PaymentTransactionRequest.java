/*
 * Extends an order request with the details of one payment operation: amount, transaction, batch
 * ID, account number and two flags. The approve, deposit, refund and reversal requests subclass it
 * and differ only in the fixed token they pass up.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Transaction;

public class PaymentTransactionRequest extends OrderRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    /**
     * Both flags are false until their setters are called.
     */
    private boolean splitsAllowed = false;
    private boolean depositFlag = false;
    private Amount amount;
    /**
     * Starts at -1 and keeps that value until setBatchID is called; this field is separate from
     * the batch ID in BatchRequest, because this class descends from OrderRequest, not
     * BatchRequest.
     */
    private int batchID = -1;
    private String accountNumber;
    private Transaction transaction;

    public PaymentTransactionRequest(int request_ID, ETillConnection conn)
    {
        super(request_ID, conn);
    }

    public final Amount getAmount() {
        return amount;
    }

    public final void setAmount(Amount value) {
        amount = value;
    }

    public final boolean getDepositFlag() {
        return depositFlag;
    }

    public final void setDepositFlag(boolean value) {
        depositFlag = value;
    }

    public final boolean getSplitsAllowed() {
        return splitsAllowed;
    }

    public final void setSplitsAllowed(boolean value) {
        splitsAllowed = value;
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

    public final Transaction getTransaction() {
        return transaction;
    }

    public final void setTransaction(Transaction value) {
        transaction = value;
    }

}
