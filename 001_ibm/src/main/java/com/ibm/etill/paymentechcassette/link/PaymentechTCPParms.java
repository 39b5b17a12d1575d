package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.TcpipHost;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Connection settings of the Paymentech hosts: the online (authorization) host, the batch
 * (settlement) host, the read timeout in seconds and the number of tries.
 */
public class PaymentechTCPParms
{
    private TcpipHost onlineHost;
    private TcpipHost batchHost;
    private boolean usePersistentConn;
    private int readRetries;
    private int readTimeout;

    /**
     * Throws UnknownHostException when either host name does not resolve.
     */
    public PaymentechTCPParms(TcpipHost onlineHost, TcpipHost batchHost, boolean usePersistentConn,
                              int maxRetries, int readTimeout)
        throws UnknownHostException
    {
        // Check the host names now, so a bad host is reported when the cassette starts.
        InetAddress.getByName(onlineHost.getHostname());
        // If the online host fails to resolve, the exception leaves before the batch host is
        // checked or any field is set.
        InetAddress.getByName(batchHost.getHostname());
        this.onlineHost = onlineHost;
        this.batchHost = batchHost;
        this.usePersistentConn = usePersistentConn;
        // The maxRetries argument is kept under the name readRetries.
        this.readRetries = maxRetries;
        this.readTimeout = readTimeout;
    }

    public TcpipHost getOnlineHost() { return onlineHost; }
    public TcpipHost getBatchHost()  { return batchHost; }
    public int getReadRetries()      { return readRetries; }
    public int getReadTimeout()      { return readTimeout; }
}
