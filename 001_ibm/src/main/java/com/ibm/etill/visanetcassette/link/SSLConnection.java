/*
 * Runs HTTP POST exchanges with the gateway on a daemon thread, so a caller can wait on its own
 * lock object with a time limit. The service queue calls doYourWork, which starts the thread and
 * reports SUCCESS. The caller then orders connect, readHeaders and readAll in that order, waiting
 * each time until getResult leaves PENDING. Orders pass through the command field under this
 * object's monitor, and results come back through the volatile result field under the caller's
 * lock. stopThread ends the loop and disconnects.
 */
package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Worker thread that talks HTTP(S) to the VirtualNet gateway for VirtualNetSSL.
 * The service queue starts it (doYourWork); then each call (connect, readHeaders,
 * readAll) hands one step to the thread, which reports its result and notifies
 * the caller's lock. A caller that stops waiting finds the step PENDING.
 */
public class SSLConnection extends Thread implements WorkItem {

    /**
     * FAILURE_RETRY follows an IOException; FAILURE_NO_RETRY follows a bad URL.
     */
    public static final int SUCCESS = 0;
    public static final int PENDING = 1;
    public static final int FAILURE_RETRY = 2;
    public static final int FAILURE_NO_RETRY = 3;

    private static final int NONE = 0, CONNECT = 1, HEADERS = 2, READ = 3;

    /**
     * Supplied by the caller, who waits on it; report notifies it after each step.
     */
    private Object lock;
    private boolean simulator;
    private volatile boolean stop = false;
    /**
     * Volatile because the caller reads it without holding this object's monitor.
     */
    private volatile int result = PENDING;
    private int command = NONE;

    private VisaNetTCPParms tcpparms;
    private VisaNetSSLRequest request;
    private HttpURLConnection connection;
    private String contentType;
    private byte[] responseData;

    public SSLConnection(Object lock, boolean simulator) {
        super("VisaNetSSLConnection");
        setDaemon(true);
        this.lock = lock;
        this.simulator = simulator;
    }

    /** Run by the service queue: starts the thread and reports it ready. */
    public void doYourWork() {
        start();
        // Wakes the caller waiting on lock once the thread is running.
        report(SUCCESS);
    }

    public Cassette getCassette() {
        return null;
    }

    public int getResult()        { return result; }
    public int getCurrentResult() { return result; }
    public HttpURLConnection getConnection() { return connection; }
    public String getContentType() { return contentType; }
    public byte[] getResponseData() { return responseData; }

    public void connect(VisaNetTCPParms tcpparms, VisaNetSSLRequest request) {
        this.tcpparms = tcpparms;
        this.request = request;
        order(CONNECT);
    }

    public void readHeaders() { order(HEADERS); }
    public void readAll()     { order(READ); }

    public void stopThread() {
        // Set before the wakeup so the wait loop in run sees it; the disconnect below can end a
        // step that is blocked on the network.
        stop = true;
        synchronized (this) {
            notifyAll();
        }
        if (connection != null)
            connection.disconnect();
    }

    private synchronized void order(int c) {
        // PENDING is set before the command is posted, so the caller never takes the previous
        // step's result for this one. A second order given before the thread picks up the first
        // replaces it.
        result = PENDING;
        command = c;
        notifyAll();
    }

    private void report(int r) {
        synchronized (lock) {
            result = r;
            lock.notifyAll();
        }
    }

    public void run() {
        while (!stop) {
            int c;
            synchronized (this) {
                // Loops on the condition, so a spurious wakeup or an interrupt does not run a
                // step.
                while (command == NONE && !stop) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                c = command;
                // Cleared inside the monitor, so the next order is neither missed nor run twice.
                command = NONE;
            }
            if (stop)
                break;
            try {
                if (c == CONNECT)
                    doConnect();
                else if (c == HEADERS) {
                    connection.getResponseCode();
                    contentType = connection.getContentType();
                } else if (c == READ)
                    responseData = readFully(connection.getInputStream());
                report(SUCCESS);
            } catch (MalformedURLException e) {
                // MalformedURLException is an IOException, so it has to be caught first; a bad URL
                // cannot succeed on retry.
                report(FAILURE_NO_RETRY);
            } catch (IOException e) {
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("VisaNet", "SSLConnection: " + e);
                report(FAILURE_RETRY);
            }
        }
    }

    private void doConnect() throws IOException {
        URL url = new URL(tcpparms.getVisaNetURL());
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", request.getContentType());
        // Converts seconds to milliseconds for both the connect and read timeouts; 30 gives 30000.
        int timeout = tcpparms.getReadTimeout() * 1000;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        OutputStream out = connection.getOutputStream();
        out.write(request.getMessage());
        out.flush();
        out.close();
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads in 1024-byte chunks until the stream returns -1 at its end.
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
