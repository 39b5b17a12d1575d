/*
 * Holds and checks the connection settings for the BankServ host. The constructor validates both
 * URLs through parseURL and resolves any SOCKS host before it assigns a single field, so bad input
 * throws and no object is built. It then stores every setting, putting the transaction URL in
 * place of a missing report URL. Callers read the values back through the getters; the object
 * offers no setters.
 */
package com.ibm.etill.bankservcommon.communications;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Connection settings for the BankServ host: the URLs for transactions and reports, the SOCKS
 * server, basic authentication, and the timeouts (seconds) and retry counts.
 */
public class BankServHttpParms {

    private String urlName;
    private String urlNameForReports;
    private String socksName;
    private int socksPort;
    private String basicAuthUserID;
    private String basicAuthPassword;
    private int connectRetries;
    private int maxRetries;
    private int attemptInterval;
    private int maxAttempts;
    private int connectTimeout;
    private int readTimeout;
    private boolean simulator;

    /**
     * A null report URL means reports go to the transaction URL. A SOCKS host, when given, must
     * be known; both URLs are checked with parseURL.
     */
    public BankServHttpParms(String urlName, String urlNameForReports,
                             String socksName, int socksPort,
                             String basicAuthUserID, String basicAuthPassword,
                             int connectRetries, int maxRetries,
                             int attemptInterval, int maxAttempts,
                             int connectTimeout, int readTimeout,
                             boolean httpOnly, boolean simulator)
        throws UnknownHostException, MalformedURLException {

        // A null urlName fails here with "No BankServ URL". A null report URL is skipped, since it
        // only means that reports share the transaction URL.
        parseURL(urlName, httpOnly);
        if (urlNameForReports != null)
            parseURL(urlNameForReports, httpOnly);
        // an empty SOCKS host name means no SOCKS server
        if (socksName != null && socksName.length() == 0)
            socksName = null;
        // The address that is looked up is thrown away; the call is made only so that an unknown
        // host raises UnknownHostException now, while the settings are being built.
        if (socksName != null)
            InetAddress.getByName(socksName);

        this.urlName = urlName;
        this.urlNameForReports = (urlNameForReports != null) ? urlNameForReports : urlName;
        this.socksName = socksName;
        this.socksPort = socksPort;
        this.basicAuthUserID = basicAuthUserID;
        this.basicAuthPassword = basicAuthPassword;
        this.connectRetries = connectRetries;
        this.maxRetries = maxRetries;
        this.attemptInterval = attemptInterval;
        this.maxAttempts = maxAttempts;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.simulator = simulator;
    }

    /**
     * Checks a BankServ URL; with httpOnly set its protocol must be http or https.
     */
    public static URL parseURL(String urlName, boolean httpOnly) throws MalformedURLException {
        // The null check runs before new URL, so a missing URL always reports the same message.
        if (urlName == null)
            throw new MalformedURLException("No BankServ URL");
        URL url = new URL(urlName);
        if (httpOnly && !url.getProtocol().equalsIgnoreCase("http") && !url.getProtocol().equalsIgnoreCase("https"))
            throw new MalformedURLException("Not an http or https URL: " + urlName);
        return url;
    }

    public String getUrlName() {
        return urlName;
    }

    public String getUrlNameForReports() {
        return urlNameForReports;
    }

    public String getSocksName() {
        return socksName;
    }

    public int getSocksPort() {
        return socksPort;
    }

    public String getBasicAuthUserID() {
        return basicAuthUserID;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public int getConnectRetries() {
        return connectRetries;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isSimulator() {
        return simulator;
    }

    /**
     * The string holds the URLs, SOCKS host:port, retries, attempts and timeouts, but not the
     * basic-auth user ID, the password or the simulator flag.
     */
    public String toString() {
        return "urlName = " + urlName + ", urlNameForReports = " + urlNameForReports
            + ", socks = " + socksName + ":" + socksPort
            + ", connectRetries = " + connectRetries + ", maxRetries = " + maxRetries
            + ", attemptInterval = " + attemptInterval + ", maxAttempts = " + maxAttempts
            + ", connectTimeout = " + connectTimeout + ", readTimeout = " + readTimeout;
    }
}
