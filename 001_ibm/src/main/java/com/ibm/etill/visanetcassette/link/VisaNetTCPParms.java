package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.TcpipHost;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Connection settings of one VisaNet network (Vital or FHMS): the gateway URL
 * or the TCP/IP hosts, the SOCKS host, timeouts (seconds) and retries.
 * A network with a secondary (batch) host is FHMS; one without is Vital.
 */
public class VisaNetTCPParms {

    private String visaNetURL;
    private TcpipHost visaNetHost;
    private TcpipHost fhmsBatchHost;
    private TcpipHost socksHost;
    private boolean usePersistentConn;
    private boolean validateDataExchange;
    private int intervalInSeconds;
    private int idleTimeInMinutes;
    private int readTimeout;
    private int maxRetries;

    public VisaNetTCPParms(String url, TcpipHost host, TcpipHost secondaryHost, TcpipHost socksHost,
                           boolean usePersistentConn, boolean validateDataExchange,
                           int intervalInSeconds, int idleTimeInMinutes,
                           int readTimeout, int maxRetries)
        throws UnknownHostException, MalformedURLException
    {
        // Check the settings now, so a bad host or URL is reported when the cassette starts.
        if (url != null)
            new URL(url);
        // An unresolvable name throws UnknownHostException here, before any field is set.
        if (host != null)
            InetAddress.getByName(host.getHostname());
        if (secondaryHost != null)
            InetAddress.getByName(secondaryHost.getHostname());
        if (socksHost != null)
            InetAddress.getByName(socksHost.getHostname());
        // Fields are assigned only after every check has passed, so no half-built object exists.
        this.visaNetURL = url;
        this.visaNetHost = host;
        this.fhmsBatchHost = secondaryHost;
        this.socksHost = socksHost;
        this.usePersistentConn = usePersistentConn;
        this.validateDataExchange = validateDataExchange;
        this.intervalInSeconds = intervalInSeconds;
        this.idleTimeInMinutes = idleTimeInMinutes;
        this.readTimeout = readTimeout;
        this.maxRetries = maxRetries;
    }

    public String getVisaNetURL()       { return visaNetURL; }
    public TcpipHost getVisaNetHost()   { return visaNetHost; }
    public TcpipHost getFhmsBatchHost() { return fhmsBatchHost; }
    public TcpipHost getSocksHost()     { return socksHost; }

    /** True for Vital (one host), false for FHMS (separate auth and batch hosts). */
    public boolean getDestIsVisaNet()   { return fhmsBatchHost == null; }

    /**
     * Connect and read share readTimeout, and both retry limits come from maxRetries. Changing one
     * value changes both.
     */
    public int getConnectTimeout()      { return readTimeout; }
    public int getReadTimeout()         { return readTimeout; }
    public int getMaxConnectRetries()   { return maxRetries; }
    public int getMaxReadRetries()      { return maxRetries; }
}
