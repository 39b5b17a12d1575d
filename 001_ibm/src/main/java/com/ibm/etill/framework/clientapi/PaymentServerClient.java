package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * <p/>
 * <b>Overview</b>
 * <br/>
 * The PaymentServerClient class is used by applications that need to communicate with a Payment Server.
 * An application instantiates one or more PaymentServerClient objects, giving the host name and TCP port
 * of the Server (and optionally a SOCKS proxy), and uses them to issue Payment Server commands.
 */
public class PaymentServerClient {
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    /**
     * Holds a URL string, never a bare file path: init converts any non-null path through
     * convertToURL, and null stays null.
     */
    protected String dtdPath;
    protected String hostName;
    protected int tcpPort;
    protected String socksHostName;
    protected int socksPort;
    protected Hashtable httpHeaderFields;
    /**
     * Whatever was passed as credentials to the latest issueCommand call, a userid String or a
     * byte array; its runtime type decides which PaymentServerAuthorizationException constructor
     * is used on a 401 reply.
     */
    private Object authExceptionObject;
    /**
     * At most one open connection per client; each command closes it and opens a fresh one, so it
     * is never reused across requests.
     */
    protected Socket socket;
    /**
     * Cleared at the start of every issueCommand, so after a failure before sending it stays null
     * rather than showing the previous request.
     */
    protected String lastRequest;
    protected String lastXML;

    /**
     * Get the name of the host to which this client is connecting.
     */
    public String getHostname() {
        return hostName;
    }

    /**
     * Get the TCP port number on the host to which this client is connecting.
     */
    public int getPort() {
        return tcpPort;
    }

    /**
     * Get the host name of the SOCKS proxy through which requests to the Server are tunnelled.
     */
    public String getSocksHostname() {
        return socksHostName;
    }

    /**
     * Get the TCP port number on the SOCKS host to which this client is connecting.
     */
    public int getSocksPort() {
        return socksPort;
    }

    /**
     * Get the content of the current HTTP Header fields.
     */
    public Hashtable getHTTPHeaderFields() {
        return httpHeaderFields;
    }

    /**
     * Get a representation of the last Request sent by this client.
     */
    public String getLastRequest() {
        return lastRequest;
    }

    /**
     * Get a representation of the last XDM Message sent to this client, in <code>indented</code> format.
     */
    public String getLastXML() {
        return lastXML;
    }

    /**
     * Leaves every field unset, including httpHeaderFields; one of the init methods must be called
     * before issueCommand, or header merging fails on the null table.
     */
    public PaymentServerClient() {
    }

    /**
     * Constructs a PaymentServerClient from the name and tcp port of the Server the Client is to communicate with, the SOCKS host through which request should be tunneled and the SOCKS port for this host.
     *
     * @param dtdPath          read dtd from the supplied filepath or url.
     * @param hostName         a String giving the host name or IP address of the Server.
     * @param tcpPort          an int giving the Server port number.
     * @param socksHostName    a String giving the SOCKS proxy host name.
     * @param socksPort        an int giving the SOCKS proxy port number.
     * @param httpHeaderFields A Hashtable containing HTTP header fields to be added to the HTTP header.
     */
    public PaymentServerClient(String dtdPath, String hostName, int tcpPort, String socksHostName, int socksPort, Hashtable httpHeaderFields) {
        init(dtdPath, hostName, tcpPort, socksHostName, socksPort, httpHeaderFields);
        return;
    }

    /**
     * The full initializer that every other constructor and init overload ends in. A null dtdPath
     * is kept as null; any other value is turned into a URL string, which can throw
     * PaymentServerClientException for a malformed path. The header table is stored as given, not
     * copied, so later changes by the caller are seen here.
     */
    public void init(String dtdPath, String hostName, int tcpPort, String socksHostName, int socksPort, Hashtable httpHeaderFields) {
        this.dtdPath = ((dtdPath == null) ? null : convertToURL(dtdPath));

        this.hostName = hostName;
        this.tcpPort = tcpPort;

        this.socksHostName = socksHostName;
        this.socksPort = socksPort;
        this.httpHeaderFields = httpHeaderFields;
        // Re-running init drops the reference to any open socket without closing it.
        this.socket = null;
        return;
    }

    public PaymentServerClient(String dtdPath, String hostName, int tcpPort, String socksHostName, int socksPort) {
        init(dtdPath, hostName, tcpPort, socksHostName, socksPort);
        return;
    }

    public void init(String dtdPath, String hostName, int tcpPort, String socksHostName, int socksPort) {
        init(dtdPath, hostName, tcpPort, socksHostName, socksPort, new Hashtable());
        return;
    }

    /**
     * Constructs a PaymentServerClient from the name and tcp port of the Server the Client is to communicate with and additional HTTP header fields.
     *
     * @param dtdPath          read dtd from the supplied filepath or url.
     * @param hostName         a String giving the host name or IP address of the Server.
     * @param tcpPort          an int giving the Server port number.
     * @param httpHeaderFields A Hashtable containing HTTP header fields to be added to the HTTP header.
     */
    public PaymentServerClient(String dtdPath, String hostName, int tcpPort, Hashtable httpHeaderFields) {
        init(dtdPath, hostName, tcpPort, httpHeaderFields);
        return;
    }

    public void init(String dtdPath, String hostName, int tcpPort, Hashtable httpHeaderFields) {
        // A null SOCKS host makes connect use a direct Socket; the port 0 is then ignored.
        init(dtdPath, hostName, tcpPort, null, 0, httpHeaderFields);
        return;
    }

    /**
     * Constructs a PaymentServerClient from the name and tcp port of the Server the Client is to communicate with.
     *
     * @param dtdPath   read dtd from the supplied filepath or url.
     * @param hostName  a String giving the host name or IP address of the Server.
     * @param tcpPort   an int giving the Server port number.
     */
    public PaymentServerClient(String dtdPath, String hostName, int tcpPort) {
        init(dtdPath, hostName, tcpPort);
        return;
    }

    public void init(String dtdPath, String hostName, int tcpPort) {
        init(dtdPath, hostName, tcpPort, null, 0, new Hashtable());
        return;
    }

    /**
     * A non-null socksHostName alone selects the SOCKS path, whatever socksPort holds.
     */
    protected Socket connect()
            throws IOException {
        Socket result = null;

        if (socksHostName != null)
            result = new SocksCapableClientSocket(hostName, tcpPort, socksHostName, socksPort);
        else
            result = new Socket(hostName, tcpPort);

        return result;
    }

    /**
     * Closes any network connection currently associated with this client.
     * <p/>
     * <b>Note:</b> only underlying resources associated with this client instance are affected.
     */
    public void close()
            throws IOException {
        // Safe to call repeatedly; a second call finds socket null and does nothing.
        if (socket != null)
            this.socket.close();

        this.socket = null;
    }

    protected void finalize()
            throws Throwable {
        // Errors while closing are dropped so finalization always reaches super.finalize.
        try {
            close();
        } catch (IOException e) {
        }
        super.finalize();
    }

    /**
     * Issues the named command to the Server to which the PaymentServerClient is connected.
     * The data and options to the command are specified via a Hashtable.
     *
     * @param command           the name of the command to be issued.
     * @param keywordValuePairs a Hashtable containing the keyword-value pairs (both names and values are String objects) to be issued.
     * @param basicAuthUserid   if authentication is enabled on the Server then this parameter should specify the userid to use
     * @param basicAuthPassword if authentication is enabled on the Server then this parameter should specify the password associated with the specified userid.
     * @return the Server's response.
     * @throws PaymentServerClientException          thrown if <code>command</code> is <code>null</code> or the request cannot be built.
     * @throws PaymentServerAuthorizationException   thrown if Server responds with an HTTP Authorization failure when processing this command.
     * @throws PaymentServerCommunicationException   thrown if any serious (but not authorization) problem occurs while communicating the command to the Server and/or receiving the Server response.
     */
    public synchronized PaymentServerResponse issueCommand(String command, Hashtable keywordValuePairs, String basicAuthUserid, String basicAuthPassword)
            throws PaymentServerClientException, PaymentServerAuthorizationException, PaymentServerCommunicationException {
        PaymentServerRequest request = null;
        lastRequest = null;

        // Recorded before the null check so the 401 handler sees the credentials of this call, not
        // an earlier one.
        authExceptionObject = basicAuthUserid;

        if (command == null)
            throw new PaymentServerClientException();

        try {
            // The first argument is the "host:port" string, e.g. host "pay.local" and port 8611
            // give "pay.local:8611".
            request = new PaymentServerRequest((hostName + ":" + (new Integer(tcpPort)).toString()), command, keywordValuePairs, basicAuthUserid, basicAuthPassword, this.dtdPath, this.httpHeaderFields);
        } catch (UnsupportedEncodingException e) {
            throw new PaymentServerClientException();
        }

        return (issueCommandInternal(command, keywordValuePairs, request));
    }

    /**
     * Issues the named command to the Server to which the PaymentServerClient is connected.
     * The data and options to the command are specified via a Hashtable.
     *
     * @param command           the name of the command to be issued.
     * @param keywordValuePairs a Hashtable containing the keyword-value pairs (both names and values are String objects) to be issued.
     * @param pmAuthObject      contains authentication parameters used by the System to authenticate/authorize this request.
     * @return the Server's response.
     * @throws PaymentServerClientException          thrown if <code>command</code> or <code>pmAuthObject</code> is <code>null</code> or the request cannot be built.
     * @throws PaymentServerAuthorizationException   thrown if Server responds with an HTTP Authorization failure when processing this command.
     * @throws PaymentServerCommunicationException   thrown if any serious (but not authorization) problem occurs while communicating the command to the Server and/or receiving the Server response.
     */
    public synchronized PaymentServerResponse issueCommand(String command, Hashtable keywordValuePairs, byte[] pmAuthObject)
            throws PaymentServerClientException, PaymentServerAuthorizationException, PaymentServerCommunicationException {
        PaymentServerRequest request = null;
        lastRequest = null;
        authExceptionObject = pmAuthObject;

        // The byte-array form requires credentials; a null pmAuthObject is rejected before any
        // network work.
        if (command == null || pmAuthObject == null)
            throw new PaymentServerClientException();

        try {
            request = new PaymentServerRequest((hostName + ":" + (new Integer(tcpPort)).toString()), command, keywordValuePairs, pmAuthObject, this.dtdPath, this.httpHeaderFields);
        } catch (UnsupportedEncodingException e) {
            throw new PaymentServerClientException();
        }

        return (issueCommandInternal(command, keywordValuePairs, request));
    }


    /**
     * Issues the named command to the Server to which the PaymentServerClient is connected.
     * The command will be issued with the added HTTP header fields specified via Hashtable.
     *
     * @param command           the name of the command to be issued.
     * @param keywordValuePairs a Hashtable containing the keyword-value pairs (both names and values are String objects) to be issued.
     * @param httpHeaderPairs   Contains a Hashtable with keyword-value pairs of additional http header fields that will be added to the HTTP
     *                          header. When no http header fields are required an empty Hashtable must be passed. If a keyword is present in
     *                          this Hashtable and also in the Hashtable given to this client's constructor, the value given here is used.
     * @param basicAuthUserid   if authentication is enabled on the Server then this parameter should specify the userid to use
     * @param basicAuthPassword if authentication is enabled on the Server then this parameter should specify the password associated with the specified userid.
     * @return the Server's response.
     * @throws PaymentServerClientException          thrown if <code>command</code> is <code>null</code> or the request cannot be built.
     * @throws PaymentServerAuthorizationException   thrown if Server responds with an HTTP Authorization failure when processing this command.
     * @throws PaymentServerCommunicationException   thrown if any serious (but not authorization) problem occurs while communicating the command to the Server and/or receiving the Server response.
     */
    public synchronized PaymentServerResponse issueCommand(String command, Hashtable keywordValuePairs, Hashtable httpHeaderPairs, String basicAuthUserid, String basicAuthPassword)
            throws PaymentServerClientException, PaymentServerAuthorizationException, PaymentServerCommunicationException {
        PaymentServerRequest request = null;
        lastRequest = null;

        authExceptionObject = basicAuthUserid;

        // Merged before the command check, so a null httpHeaderPairs throws NullPointerException
        // even when command is also null.
        Hashtable mergedHttpHeaderFields = mergeHttpHeaders(httpHeaderPairs);

        if (command == null)
            throw new PaymentServerClientException();

        try {
            request = new PaymentServerRequest((hostName + ":" + (new Integer(tcpPort)).toString()), command, keywordValuePairs, basicAuthUserid, basicAuthPassword, this.dtdPath, mergedHttpHeaderFields);
        } catch (UnsupportedEncodingException e) {
            throw new PaymentServerClientException();
        }

        return (issueCommandInternal(command, keywordValuePairs, request));
    }

    /**
     * Issues the named command to the Server to which the PaymentServerClient is connected.
     * The command will be issued with the added HTTP header fields specified via Hashtable.
     *
     * @param command           the name of the command to be issued.
     * @param keywordValuePairs a Hashtable containing the keyword-value pairs (both names and values are String objects) to be issued.
     * @param httpHeaderPairs   Contains a Hashtable with keyword-value pairs of additional http header fields that will be added to the HTTP
     *                          header. When no http header fields are required an empty Hashtable must be passed. If a keyword is present in
     *                          this Hashtable and also in the Hashtable given to this client's constructor, the value given here is used.
     * @param pmAuthObject      contains authentication parameters used by the System to authenticate/authorize this request.
     * @return the Server's response.
     * @throws PaymentServerClientException          thrown if <code>command</code> or <code>pmAuthObject</code> is <code>null</code> or the request cannot be built.
     * @throws PaymentServerAuthorizationException   thrown if Server responds with an HTTP Authorization failure when processing this command.
     * @throws PaymentServerCommunicationException   thrown if any serious (but not authorization) problem occurs while communicating the command to the Server and/or receiving the Server response.
     */
    public synchronized PaymentServerResponse issueCommand(String command, Hashtable keywordValuePairs, Hashtable httpHeaderPairs, byte[] pmAuthObject)
            throws PaymentServerClientException, PaymentServerAuthorizationException, PaymentServerCommunicationException {
        PaymentServerRequest request = null;
        lastRequest = null;
        authExceptionObject = pmAuthObject;

        Hashtable mergedHttpHeaderFields = mergeHttpHeaders(httpHeaderPairs);

        if (command == null || pmAuthObject == null)
            throw new PaymentServerClientException();

        try {
            request = new PaymentServerRequest((hostName + ":" + (new Integer(tcpPort)).toString()), command, keywordValuePairs, pmAuthObject, this.dtdPath, mergedHttpHeaderFields);
        } catch (UnsupportedEncodingException e) {
            throw new PaymentServerClientException();
        }
        return (issueCommandInternal(command, keywordValuePairs, request));
    }

    /**
     * Utility method for adding Locale information to the HTTP header of a request.
     * The header fields get an additional element, "PM-Accept-Language", which contains the chosen localization.
     *
     * @param httpHeaderPairs A Hashtable containing the keyword-value pairs of the HTTP headers of the current request.
     * @param locale          A Locale which describes the requested language (and localization).
     * @throws PaymentServerClientException thrown if either argument is <code>null</code>.
     */
    public static void addLocaleToHttpHeader(Hashtable httpHeaderPairs, Locale locale) throws PaymentServerClientException {
        // A locale with an empty language adds nothing. Country is only added with a language, and
        // variant only with a country: "en", "en-US" and "en-US-POSIX" are possible, never
        // "en--POSIX".
        if (httpHeaderPairs == null || locale == null) {
            throw new PaymentServerClientException();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        StringBuffer acceptLanguage = null;

        if (language != null && language.length() > 0) {
            acceptLanguage = new StringBuffer(language);

            if (country != null && country.length() > 0) {
                acceptLanguage.append("-");
                acceptLanguage.append(country);
                if (variant != null && variant.length() > 0) {
                    acceptLanguage.append("-");
                    acceptLanguage.append(variant);
                }
            }
            // Overwrites any earlier PM-Accept-Language value in the given table.
            httpHeaderPairs.put("PM-Accept-Language", acceptLanguage.toString());
        }
    }

    /**
     * Merges the given HTTP headers with the existing HTTP headers of this client.
     *
     * @param httpHeaderPairs Contains new or changed http headers. If a keyword is present in this Hashtable and also in
     *                        the Hashtable given to this client's constructor, the value given here is used.
     */
    private synchronized Hashtable mergeHttpHeaders(Hashtable httpHeaderPairs) {
        // Builds a new table so the client's own headers are never changed by per-call headers.
        // The per-call entries are copied second, so they win on duplicate keys. Keys and values
        // are cast to String, so other types cause ClassCastException.
        Hashtable ht = new Hashtable();
        Enumeration keys = null;
        String key = null;
        String val = null;

        keys = this.httpHeaderFields.keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            val = (String) this.httpHeaderFields.get(key);
            ht.put(key, val);
        }

        keys = httpHeaderPairs.keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            val = (String) httpHeaderPairs.get(key);
            ht.put(key, val);
        }
        return ht;
    }

    private synchronized PaymentServerResponse issueCommandInternal(String command, Hashtable keywordValuePairs, PaymentServerRequest request)
            throws PaymentServerClientException, PaymentServerAuthorizationException, PaymentServerCommunicationException {
        PaymentServerResponse response = null;

        try {
            lastXML = null;
            // Decoded as UTF-8 only for getLastRequest; the raw bytes are what go on the wire.
            lastRequest = new String(request.getBytes(), "UTF8");
            // Always opens a new connection, closing any previous one first.
            socket = connectIfNecessary(socket);
            socket.getOutputStream().write(request.getBytes());
            socket.getOutputStream().flush();

            HttpResponseHeader header = new HttpResponseHeader(socket.getInputStream());
            // 401 maps to an authorization failure and any other status than 200 to a
            // communication failure carrying the status code; both leave the socket open until the
            // next command or close.
            if (header.getStatusCode().equals("401")) {
                if (authExceptionObject instanceof String)
                    throw new PaymentServerAuthorizationException((String) authExceptionObject);
                else
                    throw new PaymentServerAuthorizationException((byte[]) authExceptionObject);
            } else if (!header.getStatusCode().equals("200")) {
                throw new PaymentServerCommunicationException(header.getStatusCode());
            }

            // A 200 reply with no body is treated as a communication failure through the
            // IOException handler below.
            if (header.getBodySize() <= 0)
                throw new IOException("Response invalid: Servlet HTTP response of 200 but no HTTP body.");

            byte[] body = new byte[header.getBodySize()];
            int bytes_read;
            int rc;
            // read may return fewer bytes than asked, so reading loops until the full body length
            // is in or the stream ends.
            for (bytes_read = 0; bytes_read < header.getBodySize(); bytes_read += rc) {
                rc = socket.getInputStream().read(body, bytes_read, header.getBodySize() - bytes_read);
                if (rc == -1)
                    break;
            }
            // End of stream before the declared length is reported as a truncated body rather than
            // parsed.
            if (bytes_read != header.getBodySize())
                throw new IOException("Response invalid:  body truncated");

            boolean connectionCloseRequested = false;
            // The header name is looked up in upper case, so this relies on HttpResponseHeader
            // storing names that way.
            String connection = (String) header.getHeaderFields().get("CONNECTION");
            if (connection != null) {
                if (connection.equalsIgnoreCase("Close"))
                    connectionCloseRequested = true;
            }

            if (connectionCloseRequested)
                close();

            // Set first to the raw body so getLastXML shows it even if parsing fails, then
            // replaced by the indented form once parsing succeeds.
            lastXML = new String(body, "UTF8");

            // parse the response document
            ByteArrayInputStream byteStream = new ByteArrayInputStream(body);
            XDMParser xdmParser = new XDMParser(byteStream);
            Document document = xdmParser.getDocument();
            lastXML = xdmParser.getFormattedXML();

            response = new PaymentServerResponse(document);
        } catch (UnsupportedEncodingException e) {
            throw new PaymentServerClientException();
        } catch (IOException e) {
            // Every I/O failure, including the two checks above, reaches the caller as
            // PaymentServerCommunicationException wrapping the IOException.
            throw new PaymentServerCommunicationException(e);
        }

        return (response);
    }

    /**
     * Returns a newly connected socket to the server, closing the given socket first if there is one.
     *
     * @param socket Already connected socket, or <code>null</code> if none currently connected.
     */
    private Socket connectIfNecessary(Socket socket)
            throws IOException {
        if (socket != null) {
            socket.close();
        }

        socket = connect();

        return (socket);
    }

    /**
     * Probes a socket with a 1 ms read timeout: a timeout means the connection is still open with
     * no pending data and returns normally; any data or end of stream ends in IOException. The
     * original timeout is restored in every case.
     */
    private void checkSocket(Socket socket)
            throws IOException {
        int originalTimeout = socket.getSoTimeout();
        try {
            socket.setSoTimeout(1);
            socket.getInputStream().read();
            throw new IOException();
        } catch (InterruptedIOException e) {
        } finally {
            socket.setSoTimeout(originalTimeout);
        }
    }

    /**
     * A string that already parses as a URL is returned unchanged in form; anything else is
     * resolved as a file path against the working directory.
     */
    private String convertToURL(String original) {
        try {
            URL url = new URL(original);

            // already a valid URL
            return (url.toString());
        } catch (MalformedURLException e) {
            // Assume filename or filepath

            String basedir = null;
            URL basedirURL = null;
            try {
                // Built with forward slashes and a trailing slash so relative paths resolve inside
                // the directory, e.g. C:\app becomes "C:/app/".
                basedir = new StringBuffer().append(System.getProperty("user.dir").replace(File.separatorChar, '/')).append('/').toString();

                // make the base directory an absolute path
                if (basedir.charAt(0) != '/')
                    basedir = new StringBuffer().append('/').append(basedir).toString();

                basedirURL = new URL("file", "", basedir);

                String file = original.replace(File.separatorChar, '/');

                if (file.length() >= 2 && file.charAt(1) == ':') {
                    char drive = Character.toUpperCase(file.charAt(0));
                    if ('A' <= drive && drive <= 'Z')
                        file = new StringBuffer().append("file:///").append(file).toString();
                }

                URL url = new URL(basedirURL, file);
                return (url.toString());
            } catch (MalformedURLException e1) {
                String message = new StringBuffer().append("MalformedURLException: original = ").append(original).append(" basedir = ").append(basedir).append(" basedirURL = ").append((basedirURL == null) ? "null" : basedirURL.toString()).toString();

                // An unchecked exception, so a bad path makes construction or init fail.
                throw new PaymentServerClientException(message);
            }
        }
    }
}
