/*
 * Gives the framework a cassette it can load and run without any payment processing. The lifecycle
 * and configuration hooks do nothing, the factory and lookup methods return null, and
 * resurrectBatches yields an empty enumeration. The two methods that would start real work,
 * createBatch and service, each throw ETillAbortOperation with codes 15 and 0.
 */
package com.ibm.etill.samplepaycassette;

import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.CassetteOrder;
import com.ibm.etill.cassette.CassetteRequest;
import com.ibm.etill.cassette.CassetteResponse;
import com.ibm.etill.cassette.CassetteTransaction;
import com.ibm.etill.cassette.ProtocolRequest;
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

/** A cassette for tests: registered in ETCASSETTECFG as IBM/SamplePay, it loads and does nothing. */
public class SamplePayCassette extends Cassette
{
    public void initializeCassette() {}
    public void readCassetteConfig() {}
    public void verifyConfig() {}
    /**
     * Refusing with an abort, rather than returning null, gives a caller that routes a batch here
     * an error code it can report.
     */
    public Batch createBatch(BatchKey batchKey) throws ETillAbortOperation { throw new ETillAbortOperation((short) 15, (short) 0); }
    /**
     * An empty Vector's enumeration means nothing is restored when the framework asks for
     * surviving batches.
     */
    public Enumeration resurrectBatches() { return new Vector().elements(); }
    public Vector createComPoints() { return null; }
    public CassetteOrder newCassetteOrder(Order order) { return null; }
    public CassetteOrder resurrectCassetteOrder(Order order) { return null; }
    public CassetteTransaction newCassettePayment(Payment payment) { return null; }
    public CassetteTransaction resurrectCassettePayment(Payment payment) { return null; }
    public CassetteTransaction newCassetteCredit(Credit credit) { return null; }
    public CassetteTransaction resurrectCassetteCredit(Credit credit) { return null; }
    public ProtocolRequest createProtocolRequest(ETillConnection connection) { return null; }
    public void setMessageID(int messageID) {}
    public void start() {}
    public void shutdown() {}
    /**
     * This uses the same abort codes as createBatch, so every cassette request sent here fails in
     * the same way.
     */
    public void service(CassetteRequest request, CassetteResponse response) throws ETillAbortOperation { throw new ETillAbortOperation((short) 15, (short) 0); }
    public Account retrieveAccount(String merchName, String account) { return null; }
}
