package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains the methods used to communicate with a particular cassette.
 * The framework loads a subclass by name (FrameworkCassetteAdmin) and calls
 * initialize and setMessageID; starting the cassette calls initializeCassette,
 * createComPoints and start.
 */
public abstract class Cassette
{
    /**
     * The name of the cassette, e.g. "OfflineCard".
     */
    private String paymentSystem;

    /**
     * The fully qualified class name of the cassette.
     */
    private String myName;

    /**
     * Called by the framework right after the cassette is created.
     * @param fullyQualifiedName the class name the cassette was loaded by
     * @param cassetteName the cassette (payment system) name
     */
    public void initialize(String fullyQualifiedName, String cassetteName) throws ETillAbortOperation
    {
        // Both fields stay null until initialize runs, and so do getName and getPaymentSystemName.
        myName = fullyQualifiedName;
        paymentSystem = cassetteName;
    }

    public String getName()
    {
        return myName;
    }

    public String getPaymentSystemName()
    {
        return paymentSystem;
    }

    /**
     * @return the administration object of this cassette.
     */
    public FrameworkCassetteAdmin getCassetteAdminObject()
    {
        // The object is looked up by payment system name on each call, so initialize must have run
        // first.
        return FrameworkCassetteAdmin.obtainObject(paymentSystem);
    }

    /**
     * The monitor of the cassette is the one its administration object keeps,
     * so requests and cassette administration lock the same monitor.
     */
    public ReaderWriterMonitor getReaderWriterMonitor()
    {
        // Changing this to a monitor of its own would let requests and cassette administration run
        // without excluding each other.
        return getCassetteAdminObject().getReaderWriterMonitor();
    }

    /**
     * The support flags are read once when an account is set up; they must
     * not change during the cassette's lifetime.
     */
    public boolean isAcceptPaymentSupported()
    {
        // These are defaults for subclasses to override. Each value must stay the same for the
        // cassette's whole lifetime.
        return true;
    }

    public boolean isReceivePaymentSupported()
    {
        return true;
    }

    public boolean isApprovalExpirationSupported()
    {
        // Off by default; a cassette must override this to support it.
        return false;
    }

    /**
     * The framework calls this right after initialize.
     */
    public abstract void setMessageID(String messageID);

    public abstract void initializeCassette() throws ETillAbortOperation;

    /**
     * Reads the cassette's configuration (its accounts, keys) from the database;
     * the framework's accounts must be loaded first.
     */
    public abstract void readCassetteConfig() throws ETillAbortOperation;

    /**
     * Verifies the configuration read, before administration may start.
     */
    public abstract void verifyConfig() throws ETillAbortOperation;

    /**
     * This is called when the cassette starts, after initializeCassette and before start.
     */
    public abstract Vector createComPoints() throws ETillAbortOperation;

    public abstract void destroyComPoints() throws ETillAbortOperation;

    public abstract void start();

    public abstract void shutdown();

    /**
     * @return the validators (IParameterValidator) of the cassette's protocol keywords, by keyword.
     */
    public abstract Hashtable getParameterValidationTable();

    /**
     * The new... methods take the command's protocol data. The resurrect... methods get only the
     * framework object and must rebuild their part from it.
     */
    public abstract CassetteOrder newCassetteOrder(Order order, ParameterTable protocolData)
    throws ETillAbortOperation;

    public abstract CassetteOrder resurrectCassetteOrder(Order order) throws ETillAbortOperation;

    public abstract CassetteTransaction newCassettePayment(Payment payment, ParameterTable protocolData)
    throws ETillAbortOperation;

    public abstract CassetteTransaction resurrectCassettePayment(Payment payment)
    throws ETillAbortOperation;

    public abstract CassetteTransaction newCassetteCredit(Credit credit, ParameterTable protocolData)
    throws ETillAbortOperation;

    public abstract CassetteTransaction resurrectCassetteCredit(Credit credit)
    throws ETillAbortOperation;

    public abstract CassetteBatch newCassetteBatch(Batch batch, ParameterTable protocolData)
    throws ETillAbortOperation;

    public abstract CassetteBatch resurrectCassetteBatch(Batch batch) throws ETillAbortOperation;

    /**
     * The connection may be passed on to the request it creates.
     */
    public abstract ProtocolRequest createProtocolRequest(ETillConnection connection)
    throws ETillAbortOperation;

    /**
     * The request and response passed in are of the same pair: an APIRequest with an
     * APIResponse, or a ProtocolRequest with a ProtocolResponse.
     */
    public abstract void service(CassetteRequest request, CassetteResponse response)
    throws ETillAbortOperation;
}
