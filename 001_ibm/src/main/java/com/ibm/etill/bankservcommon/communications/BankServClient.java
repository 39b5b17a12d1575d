package com.ibm.etill.bankservcommon.communications;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.bankservcommon.protocol.BSObject;
import com.ibm.etill.bankservcommon.protocol.BSRequest;
import com.ibm.etill.bankservcommon.protocol.BSResponse;
import com.ibm.etill.framework.log.Trace;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sends one BankServ request at a time over HTTP(S) and parses the name=value reply into a
 * BSResponse. The work is done by a BankServConnection thread; this side waits on a lock for
 * each step, with the connect and read timeouts of the shared BankServHttpParms.
 * <p>
 * Secondary codes of the BankServCommunicationException thrown: 30001 no connection,
 * 30011 connect timed out, 30000 no answer within the read timeout, 30002 read failed,
 * 30003 HTTP status other than 200, 30010 bad URL or no settings.
 */
public class BankServClient implements BankServConstants, BankServReturnCodes {

    /**
     * Shared by every client. sendRequest reads it once per request, so a concurrent setHttpParms
     * affects only later requests.
     */
    private static BankServHttpParms httpParms = null;
    /**
     * Free clients are reused last in, first out; Vector synchronises each single call.
     */
    private static Vector freeClients = new Vector();

    private Object commLock = new Object();
    private BankServConnection connection = null;

    private BankServClient() {
    }

    public static synchronized void setHttpParms(BankServHttpParms parms) {
        httpParms = parms;
    }

    private static synchronized BankServHttpParms getHttpParms() {
        return httpParms;
    }

    public static BankServClient getClientInstance() {
        // Check and remove run under one lock so two threads cannot take the same client.
        synchronized (freeClients) {
            if (freeClients.size() > 0) {
                BankServClient client = (BankServClient) freeClients.lastElement();
                freeClients.removeElement(client);
                return client;
            }
        }
        return new BankServClient();
    }

    public static void freeClientInstance(BankServClient client) {
        // The worker is dropped before pooling, so a reused client always starts a new worker.
        client.killConnection();
        freeClients.addElement(client);
    }

    /**
     * Sends the request and returns the parsed response (BSTransactionResponse,
     * BSStatusResponse or BSReportResponse, after the request's object name).
     */
    public BSObject sendRequest(BSRequest request)
        throws BankServCommunicationException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("BankServACH", "BankServClient.sendRequest()");
            Trace.traceDebug("BankServACH", "BankServClient.sendRequest(): " + request.toRequestString(true));
        }

        // Read once so that all steps of this request use the same settings.
        BankServHttpParms parms = getHttpParms();
        if (parms == null)
            throw new BankServCommunicationException((short) 30010, "BankServClient.sendRequest(): no connection settings", null);

        BSObject response = null;
        try {
            openConnection(parms, request);
            int httpCode = readHeaders(parms);
            if (httpCode != 200) {
                String message = "BankServClient.sendRequest(): HTTP response code " + httpCode;
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("BankServACH", message);
                throw new BankServCommunicationException((short) 30003, message, null);
            }
            String data = readAll(parms);
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("BankServACH", "BankServClient.sendRequest(): response = " + data);
            response = parseResponse(request, data);
        } finally {
            // Runs on success and on failure alike, so no worker outlives a request.
            killConnection();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("BankServACH", "BankServClient.sendRequest()");
        return response;
    }

    private void openConnection(BankServHttpParms parms, BSRequest request)
        throws BankServCommunicationException {
        // connectRetries 2 allows up to 3 connect attempts.
        int retries = parms.getConnectRetries();
        while (true) {
            int result;
            try {
                synchronized (commLock) {
                    if (connection == null) {
                        // the worker tells us on commLock when it is ready for work
                        connection = new BankServConnection(commLock, parms.isSimulator());
                        Thread thread = new Thread(connection, "BankServConnection");
                        thread.setDaemon(true);
                        // The thread is started while commLock is held, so its ready notice cannot
                        // arrive before wait() begins.
                        thread.start();
                        commLock.wait();
                    }
                    connection.connect(parms, request);
                    result = waitForResult(parms.getConnectTimeout());
                }
            } catch (InterruptedException e) {
                // An interrupt is handled like a timeout: the worker is dropped and the connect is
                // retried while retries remain.
                result = BankServConnection.PENDING;
            }

            if (result == BankServConnection.SUCCESS)
                return;

            if (result == BankServConnection.PENDING) {
                killConnection();
                if (retries < 1)
                    throw new BankServCommunicationException((short) 30011,
                        "BankServClient.openConnection(): connect timed out", null);
            } else {
                // The worker's exception is read before killConnection clears the reference.
                Exception e = connection.getException();
                killConnection();
                if (result == BankServConnection.FAILURE_NO_RETRY || retries < 1) {
                    if (e instanceof BankServCommunicationException)
                        throw (BankServCommunicationException) e;
                    throw new BankServCommunicationException((short) 30001,
                        "BankServClient.openConnection(): connect failed", e);
                }
            }
            retries--;
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("BankServACH", "BankServClient.openConnection(): retrying, retries left = " + retries);
        }
    }

    private int readHeaders(BankServHttpParms parms) throws BankServCommunicationException {
        // maxRetries 2 allows up to 3 attempts on the same worker. A timeout is never retried.
        int retries = parms.getMaxRetries();
        while (true) {
            int result;
            try {
                synchronized (commLock) {
                    connection.readHeaders();
                    result = waitForResult(parms.getReadTimeout());
                }
            } catch (InterruptedException e) {
                result = BankServConnection.PENDING;
            }
            if (result == BankServConnection.SUCCESS)
                return connection.getResponsecode();
            checkReadFailure(result, retries);
            retries--;
        }
    }

    private String readAll(BankServHttpParms parms) throws BankServCommunicationException {
        int retries = parms.getMaxRetries();
        while (true) {
            int result;
            try {
                synchronized (commLock) {
                    connection.readAll();
                    result = waitForResult(parms.getReadTimeout());
                }
            } catch (InterruptedException e) {
                result = BankServConnection.PENDING;
            }
            if (result == BankServConnection.SUCCESS)
                return connection.getResponseData();
            checkReadFailure(result, retries);
            retries--;
        }
    }

    /**
     * Throws unless a read that failed may be tried again.
     */
    private void checkReadFailure(int result, int retries) throws BankServCommunicationException {
        if (result == BankServConnection.PENDING) {
            // A timed-out worker may still be blocked, so it is dropped instead of being asked for
            // another read.
            killConnection();
            throw new BankServCommunicationException((short) 30000,
                "BankServClient: no response within the read timeout", null);
        }
        Exception e = connection.getException();
        if (result == BankServConnection.FAILURE_NO_RETRY || retries < 1) {
            killConnection();
            if (e instanceof BankServCommunicationException)
                throw (BankServCommunicationException) e;
            throw new BankServCommunicationException((short) 30002, "BankServClient: read failed", e);
        }
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("BankServACH", "BankServClient: read failed, retries left = " + retries);
    }

    /**
     * Waits (holding commLock) for the worker to finish the posted action. A wait that runs
     * the whole timeout counts as PENDING without asking the worker, which may still be
     * blocked in its action. A timeout of 0 waits without limit.
     */
    private int waitForResult(int timeoutSeconds) throws InterruptedException {
        // Multiplying by 1000L keeps the product in long, so large timeouts cannot overflow int.
        long timeout = timeoutSeconds * 1000L;
        long start = System.currentTimeMillis();
        commLock.wait(timeout);
        if (timeout > 0 && System.currentTimeMillis() - start >= timeout)
            return BankServConnection.PENDING;
        return connection.getResult();
    }

    /**
     * Drops the worker and takes a new lock. The worker is stopped from another thread, since
     * a worker still busy holds its own lock until its action ends.
     */
    private void killConnection() {
        final BankServConnection old = connection;
        connection = null;
        // A new lock makes sure a late notify from the old worker cannot wake the next request's
        // wait.
        commLock = new Object();
        if (old != null) {
            Thread stopper = new Thread("BankServConnectionStop") {
                public void run() {
                    old.stopThread();
                }
            };
            stopper.setDaemon(true);
            stopper.start();
        }
    }

    /**
     * The reply is name=value pairs joined by '&', values URL-encoded or plain; empty values
     * are left out. RESPOND names the response type after the request.
     */
    private BSObject parseResponse(BSRequest request, String data) {
        Hashtable parms = new Hashtable();
        StringTokenizer st = new StringTokenizer(data == null ? "" : data, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int index = pair.indexOf('=');
            // A pair with no name or no value is skipped: "A=&B=2" keeps only B.
            if (index > 0 && index < pair.length() - 1) {
                String value = pair.substring(index + 1);
                try {
                    // Decoding also turns '+' into a space. Keys are trimmed, values are not.
                    value = URLDecoder.decode(value, "ISO8859_1");
                } catch (Exception e) {
                    // not encoded: keep the value as sent
                }
                parms.put(pair.substring(0, index).trim(), value);
            }
        }
        // Put last, so a RESPOND sent in the reply is overwritten by the request's object name.
        parms.put("RESPOND", request.getObjectName());
        return BSResponse.newObject(parms);
    }
}
