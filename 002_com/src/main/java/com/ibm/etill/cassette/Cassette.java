/*
 * Defines the abstract contract a payment cassette implements: reading and checking configuration,
 * creating or resurrecting batches, orders, payments and credits, building protocol requests,
 * servicing requests, and starting and shutting down. The concrete initialize method records the
 * cassette name and payment system before it calls the initializeCassette hook.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Account;
import com.ibm.etill.payapi.Batch;
import com.ibm.etill.payapi.BatchKey;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Payment;

import java.util.Enumeration;
import java.util.Vector;

/**
 Contains methods used to communicate with a particular cassette.
 */

public abstract class Cassette
{
    // Member variables

    public String paymentSystem;

    /**
     * Set by initialize and returned by getName; null before initialize runs.
     */
    protected String myName;

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    // Member methods

    public void initialize(String cname, String pSystem) throws ETillAbortOperation {

        // Both fields are assigned before the abstract hook runs, so a subclass's
        // initializeCassette can already read them; they stay set even if that hook throws
        // ETillAbortOperation.
        paymentSystem = pSystem;
        myName = cname;

        initializeCassette();
    }

    /**
     Read and set configuration
     */
    public abstract void initializeCassette() throws ETillAbortOperation;


    /**
     Read Configuration
     */
    public abstract void readCassetteConfig() throws ETillAbortOperation;

    /**
     Verify Configuration
     */
    public abstract void verifyConfig() throws ETillAbortOperation;

    /**
     Create a batch for the given key
     */
    public abstract Batch createBatch(BatchKey batchKey) throws ETillAbortOperation;

    /**
     Resurrect Batches
     */
    public abstract Enumeration resurrectBatches() throws ETillAbortOperation;

    /**
     * Method createComPoints
     *
     * @return Vector
     */
    public abstract Vector createComPoints() throws ETillAbortOperation;

    public abstract CassetteOrder newCassetteOrder(Order order);

    /**
     * Unlike newCassetteOrder, this variant is declared to throw ETillAbortOperation.
     */
    public abstract CassetteOrder resurrectCassetteOrder(Order order) throws ETillAbortOperation;

    public abstract CassetteTransaction newCassettePayment(Payment payment);

    public abstract CassetteTransaction resurrectCassettePayment(Payment payment) throws ETillAbortOperation;

    public abstract CassetteTransaction newCassetteCredit(Credit credit);

    public abstract CassetteTransaction resurrectCassetteCredit(Credit credit) throws ETillAbortOperation;

    public abstract ProtocolRequest createProtocolRequest(ETillConnection connection);

    public abstract void setMessageID(int messageID);

    public abstract void start();

    public abstract void shutdown();

    /**
     * Takes a request and a response object to fill, and may abort with ETillAbortOperation.
     */
    public abstract void service(CassetteRequest request, CassetteResponse response) throws ETillAbortOperation;

    public abstract Account retrieveAccount(String merchName, String account);

    /**
     * Returns null until initialize has run.
     */
    public String getPaymentSystemName() {
        return paymentSystem;
    }

    public String getName() {
        return myName;
    }
}
