/*
 * Runs HTTP POST exchanges with a bank server on a worker thread and hands the results back to
 * callers. A caller invokes one of the synchronized request methods (connect, readHeaders,
 * readAll, readBytes, readLine), which stores an action code, clears the previous outcome and
 * calls notifyAll. The loop in doYourWork, waiting on this object, dispatches to the matching
 * private step, resets the action to IDLE and notifies the separate monitor object. The caller
 * waits on that monitor and then reads result, responseData, exception or header values through
 * the synchronized getters. Read actions run only after a connect has left urlConnection non-null.
 */
package com.ibm.etill.bankservcommon.communications;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.bankservcommon.protocol.BSReportRequest;
import com.ibm.etill.bankservcommon.protocol.BSRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>
 * BankSerc Connection Thread
 * </p>
 * 
 */
public class BankServConnection implements Runnable, WorkItem, BankServConstants, BankServReturnCodes {

    private static String Copyright() {
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
    }
    
    // command action constants
    public static int IDLE = 0;
    /**
     * Action codes written by the request methods and dispatched in doYourWork; CONNECT is the
     * only action that runs without an open urlConnection.
     */
    public static int CONNECT = 1;
    public static int READALLDATA = 2;
    public static int READRECORD = 3;
    public static int READBYTES = 4;
    public static int READLINES = 5;
    public static int READHEADERS = 6; 
    
    // return code constant
    public static int SUCCESS = 0;    
    /**
     * Values of result; SUCCESS_MORE_DATA means a line or block read returned data, so the caller
     * can request another read, while SUCCESS after such a read means the stream was exhausted.
     */
    public static int SUCCESS_MORE_DATA = 2;    
    public static int FAILURE_NO_RETRY = 3;
    public static int FAILURE_RETRY_OK = 4;
    /**
     * Set by the request methods and replaced when the worker finishes the step.
     */
    public static int PENDING = 5;
    /**
     * Initial value; the worker changes it to SUCCESS once it starts, which tells a caller waiting
     * on the monitor that the thread is up.
     */
    public static int UNINITIALIZED = 6;
    
    private static String ASCII = "ASCII";
    private static String ISO8859_1 = "ISO8859_1";
    /**
     * Charset sent in the Content-Encoding header and used to turn the basic-auth credentials into
     * bytes.
     */
    private static String DEFAULT_ENCODING = ISO8859_1;
	/**
	 * JVM system property names for a SOCKS proxy; doConnect sets or removes them for the whole
	 * process, not just for this connection.
	 */
	private static final String SOCKS_PROXY_HOST	= "socksProxyHost";
	private static final String SOCKS_PROXY_PORT	= "socksProxyPort";
    
    // data
    private BankServHttpParms httpParms;
    /**
     * Pending command shared between caller and worker; guarded by this object's lock.
     */
    private int action = IDLE;
    private int result = UNINITIALIZED;
    private Exception exception = null;
    /**
     * Set by stopThread; the worker loop ends when it sees it.
     */
    private boolean stop = false;
    private boolean simulator = false;
    /**
     * Object the worker notifies after start-up and after each finished task; may be null, in
     * which case no notification is sent.
     */
    private Object monitor = null;
    private Thread thread = null;
    /**
     * Null until doConnect opens a connection; every read action is skipped while it is null.
     */
    private HttpURLConnection urlConnection = null;
    private BSRequest request = null;
    private String contentType = null;
    private int contentLength = -1;
    private int responseCode = -1;
    /**
     * Byte count and fresh-stream flag for the next block read, set by readBytes.
     */
    private int length = 0;
    private boolean initialRead = true;
    /**
     * Stream and reader kept open across successive block or line reads so each request continues
     * where the last one stopped.
     */
    private BufferedInputStream inputStream = null;
    private BufferedReader inputReader = null;
    private String responseData = null;

/**
 * Only stores its arguments; the thread is started by whoever runs this Runnable or WorkItem.
 */
public BankServConnection(Object monitor, boolean simulator) {
	super();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.BankServConnection()");
	
	this.monitor = monitor;
	this.simulator = simulator;
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.BankServConnection()");
}
/**
 * Get Cassette.
 * @return cassette
 */
public final Cassette getCassette() {
    // No cassette is associated with a connection.
    return null;
}
/**
 * Holds this object's lock for the whole loop; the wait() inside releases it, which is what lets
 * request methods and getters enter while the worker is idle.
 */
public synchronized void run(){
	doYourWork();
}
public synchronized void doYourWork() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doYourWork()");

	// Recorded so isAlive and stopThread can reach the worker thread.
	thread = Thread.currentThread();
	// tell monitor we are up
	if (monitor != null) {
		synchronized (monitor) {
		    if (Trace.isAnyoneTracing())
		        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork():first NotifyAll");
			result = SUCCESS;
			monitor.notifyAll();
		}
	};
	while (!stop) {
		// wait for action
		if (action == IDLE) {
			try {
			    if (Trace.isAnyoneTracing())
			        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork():wait");
				// Releases this object's lock until a request method's notifyAll wakes the thread.
				wait();
			    if (Trace.isAnyoneTracing())
			        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork():wait ended");
			} 
			catch (InterruptedException e) {
			    if (Trace.isAnyoneTracing())
			        Trace.traceDebug("BankServACH", "BankServConnection.wait interrupted...");
				// Jumps back to the loop test, so an interrupt from stopThread ends the loop
				// without running an action.
				continue;
			}
		}
		// do something
		if (action == CONNECT) 
			doConnect();
		else if (action == READALLDATA && urlConnection != null)
			doReadAllData();
		else if (action == READBYTES && urlConnection != null)
			doReadBytes();
		else if (action == READLINES && urlConnection != null) 
			doReadLine();
		else if (action == READHEADERS && urlConnection != null)
			doReadResponseHeaders();
		else {
		    if (Trace.isAnyoneTracing())
		        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork(): invalid action or null connection - " + action);
		}
		// finish processing and tell monitor
	    if (Trace.isAnyoneTracing())
	        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork():finished task");
		// Reset before notifying so the next pass waits for a new request instead of repeating
		// this one.
		action = IDLE;
		// Once stopping, the monitor is no longer notified.
		if (!stop && monitor != null) {
			// A null monitor is skipped here, as at start-up.
			synchronized (monitor) {
			    if (Trace.isAnyoneTracing())
			        Trace.traceDebug("BankServACH", "BankServConnection.doYourWork():NotifyAll");
				monitor.notifyAll();
			}
		}
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doYourWork()");
}
/**
 * Clears every field left by a previous exchange and stores the parameters and request that
 * doConnect will use; result becomes PENDING until the worker finishes.
 */
public synchronized void connect(BankServHttpParms httpParms, BSRequest request){
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.connect()");
		
	// Makes isConnected report false until doConnect opens a new connection.
	urlConnection = null;
	this.httpParms = httpParms;
	this.request = request;
	exception = null;
	action = CONNECT;
	responseData = null;
	result = PENDING;
	length = 0;
	initialRead = true;
	inputStream = null;
	inputReader = null;
	responseData = null;
	notifyAll();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.connect()");
}
/**
 * Resets the header fields to their sentinels (-1 or null) so a failed read does not leave values
 * from an earlier response.
 */
public synchronized void readHeaders(){
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.readHeaders()");
		
	action = READHEADERS;
	exception = null;
	responseData = null;
	result = PENDING;
	contentLength = -1;
	contentType = null;
	responseCode = -1;
	notifyAll();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.readHeaders()");
}
public synchronized void readAll(){
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.readAll()");
		
	action = READALLDATA;
	exception = null;
	responseData = null;
	result = PENDING;
	notifyAll();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.readAll()");
}
/**
 * Requests one block read; for example readBytes(1024, true) makes the worker open a new buffered
 * stream and read up to 1024 bytes into responseData.
 */
public synchronized void readBytes(int length, boolean initialRead){
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.readBytes()");

	action = READBYTES;
	exception = null;
	responseData = null;
	this.length = length;
	this.initialRead = initialRead;
	notifyAll();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.readBytes()");
}
/**
 * Requests one line read; passing true makes the worker open a new reader on the response stream.
 */
public synchronized void readLine(boolean initialRead){
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.readLines()");

	action = READLINES;
	exception = null;
	responseData = null;
	length = length;
	this.initialRead = initialRead;
	notifyAll();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.readLines()");
}
/**
 * Sets the proxy properties, chooses the URL, opens and configures the POST connection, connects
 * and writes the request body; failures are reported through exception and result, never thrown.
 */
private void doConnect() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doConnect()");
		
	String urlName = null;
	
	try {
		urlConnection = null;
		// set_up SOCKS info
		
		if (httpParms.getSocksName() != null) {
			// System properties are global, so this proxy setting affects other sockets opened in
			// the same JVM.
			System.getProperties().put(SOCKS_PROXY_HOST, httpParms.getSocksName());
			System.getProperties().put(SOCKS_PROXY_PORT, String.valueOf(httpParms.getSocksPort()));
		}
		else {
			System.getProperties().remove(SOCKS_PROXY_HOST);
			System.getProperties().remove(SOCKS_PROXY_PORT);
		}
		
		// Report requests go to a separate URL from all other requests.
		if (request instanceof BSReportRequest)
			urlName = httpParms.getUrlNameForReports();
		else
			urlName = httpParms.getUrlName();
		// if invoking the simulator when https is specified
		// change it to http- we don't do https requests
		// to the simulator. 
		if (simulator && urlName.toLowerCase().startsWith("https")) 
			urlName = "http" + urlName.substring(5);

		// create the URL
		URL url = new URL(urlName);

		// open connection if not already open
		if (urlConnection == null) {
			// open a connection to this URL and send the command
			urlConnection = 
				(HttpURLConnection)url.openConnection();
			// Output must be enabled before getOutputStream is called below.
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-type", "text/plain");
			urlConnection.setRequestProperty("Accept","text/*, application/bsr");
			urlConnection.setRequestProperty("Content-Encoding",DEFAULT_ENCODING);
			urlConnection.setRequestProperty("User-Agent","Java BankServClient");
			// The Authorization header is added only when both user ID and password are set.
			if (httpParms.getBasicAuthUserID() != null && httpParms.getBasicAuthPassword() != null) {
				urlConnection.setRequestProperty("Authorization",
					generateBasicAuthValue(httpParms.getBasicAuthUserID(),
						httpParms.getBasicAuthPassword()));
			}
		}

	    if (Trace.isAnyoneTracing())
	        Trace.traceDebug("BankServACH", "About to connect, URLConnection = " + 
	            urlConnection.toString());
		
		// connect to the remote system
		urlConnection.connect();

		// send the command
		OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
		// The OutputStreamWriter has no explicit charset, so the body is encoded with the platform
		// default.
		out.write(request.toRequestString(false));
		out.flush();
		out.close();
		
		// return OK
		result = SUCCESS;
		
	} catch (MalformedURLException e) {
		String message = "BankServConnection.doConnect():Malformed URL:" + urlName;
	    if (Trace.isAnyoneTracing())
	        Trace.traceErrorOccurred("BankServACH", message);
		// A bad URL cannot succeed on retry, so the connection is dropped and FAILURE_NO_RETRY is
		// reported.
		exception = new BankServCommunicationException((short)30010,message,e);
		urlConnection = null;
		result = FAILURE_NO_RETRY;
	} catch (IOException e) {
		String message = "BankServConnection.doConnect(): IOException";
	    if (Trace.isAnyoneTracing()) {
	        Trace.traceErrorOccurred("BankServACH", message);
	        String exceptionText = e.getMessage();
	        Trace.traceDebug("BankServACH", "IOException text = " + exceptionText);
	    }
		// I/O errors are treated as retryable; urlConnection keeps whatever value it had when the
		// error occurred.
		exception = new BankServCommunicationException((short)30001,message,e);
		result = FAILURE_RETRY_OK;
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doConnect()");
}

/**
 * getResponseCode blocks until the server answers, so this step is where the caller effectively
 * waits for the response.
 */
private void doReadResponseHeaders() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doReadResponseHeaders()");
        		
	// read the header await the response
	try {
		// try to get the response code of the connection
		responseCode = urlConnection.getResponseCode();
		contentType = urlConnection.getContentType();
		contentLength = urlConnection.getContentLength();
		
		StringBuffer respHeaders = new StringBuffer();
		String key, val;
		// Walks the header fields by index until both key and value are null; HttpURLConnection
		// returns the status line at index 0 with a null key, giving an entry such as "null =
		// HTTP/1.1 200 OK".
		for (int i = 0;true; i++ ) {
			key = urlConnection.getHeaderFieldKey(i);
			val = urlConnection.getHeaderField(i);
			if (key == null && val == null) {
				break;
			}
			respHeaders.append("\n ").append(key).append(" = ").append(val);
		}

		// If stopThread ran meanwhile, result stays PENDING.
		if (!stop) {
			if (Trace.isAnyoneTracing())
			    Trace.traceDebug("BankServACH", "BankServConnection.doReadResponseHeaders() - response headers" + LINE_SEPARATOR + respHeaders.toString());
			result = SUCCESS;
		}
	// receive an IOException if the read fails
	} 
	catch (IOException e) {
		result = FAILURE_RETRY_OK;
		String message = "BankServConnection.doReadResponseHeaders(): Read failed due to IOException.";
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("BankServACH", message);
		exception = new BankServCommunicationException((short)30002,message,e);
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doReadResponseHeaders()");
}
/**
 * Reads the whole response body; line terminators are dropped, so a body "A\nB\n" becomes "AB".
 */
private void doReadAllData() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doReadAllData()");
		
	// read the results of the command
	try {
		// read the stream and save it in the string
		BufferedReader in = new BufferedReader(
							new InputStreamReader(
							urlConnection.getInputStream()));
		
		StringBuffer strBuf = new StringBuffer();
		while (true) {
			String inputLine = in.readLine();
			if (inputLine == null) {
				break;
			}
			else {
				strBuf.append(inputLine);
			}
		}
		in.close();
		responseData = strBuf.toString();

		// return OK
		result = SUCCESS;

	// handle the case if the read fails
	} catch (IOException e) {
		result = FAILURE_RETRY_OK;
		String message = "BankServConnection.doReadAllData(): Read failed due to IOException.";
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("BankServACH", message);
		exception = new BankServCommunicationException((short)30002,message,e);
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doReadAllData()");
}
/**
 * Returns one line per request; at end of stream the reader is closed and cleared, and
 * responseData is null with SUCCESS.
 */
public void doReadLine() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doReadLines()");
		
	// read one line of data at a time
	try {
		// set up the input reader if this is the first read
		if (initialRead || inputReader == null) {
			inputReader = 
				new BufferedReader(
					new InputStreamReader(
						urlConnection.getInputStream()));
		}
		responseData = inputReader.readLine();
		if (responseData == null ) {
			inputReader.close();
			inputReader = null;
			result = SUCCESS;
		} else {
			result = SUCCESS_MORE_DATA;
		}
	} 
	catch (Exception e) {
		// Any failure here, including a failed stream open, is reported as not retryable.
		result = FAILURE_NO_RETRY;
		String message = "BankServConnection.doReadLines(): Read failed due to IOException.";
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("BankServACH", message);
		exception = new BankServCommunicationException((short)30002,message,e);
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doReadLines()");
}
/**
 * Returns at most length bytes per request, decoded with the platform default charset.
 */
public void doReadBytes() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("BankServACH", "BankServConnection.doReadBytes()");
		
	// read the stream until the buffer is full
	try {
		// read from the stream into the buffer
		byte[] dataBuffer = new byte[length];

		// initial read set up the stream to read
		if (initialRead || inputStream == null) {
			inputStream = 
				new BufferedInputStream(
						urlConnection.getInputStream());
		}		
		// read the length from the stream
		int bytesRead = 0;
		// Keeps reading until length bytes arrive or the stream ends.
		bytesRead = readBytes(inputStream,dataBuffer,0,length);

		// -1 means end of stream with nothing read, which gives an empty string and SUCCESS; a
		// short final block still gives SUCCESS_MORE_DATA, so the caller learns of the end on the
		// following read.
		if (bytesRead == -1) {
			responseData = new String("");
			result = SUCCESS; 
		} else if (bytesRead > 0) {
			responseData = new String(dataBuffer,0,bytesRead);
			result = SUCCESS_MORE_DATA;
		}
	} 
		// handle the case if the read fails
	catch (Exception e) {
		result = FAILURE_NO_RETRY;
		String message = "BankServConnection.doReadBytes(): Read failed due to Exception.";
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred("BankServACH", message);
		exception = new BankServCommunicationException((short)30002,message,e);
	}
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("BankServACH", "BankServConnection.doReadBytes()");
}
/**
 * False before the worker has started, since thread is set only inside doYourWork.
 */
public final synchronized boolean isAlive() {
	boolean alive = false;
	if (thread != null) {
		alive = thread.isAlive();
	}
    return alive;
}
public final synchronized int getResult() {
    return result;
}
public final synchronized String getContentType() {
    return contentType;
}
public final synchronized int getContentLength() {
    return contentLength;
}
public final synchronized int getResponsecode() {
    return responseCode;
}
public final synchronized String getResponseData() {
    return responseData;
}
/**
 * The interrupt wakes a worker blocked in wait(); the loop then sees stop and exits.
 */
public synchronized void stopThread() {
    stop = true;
    if (thread != null) {
        thread.interrupt();
    }
}
public synchronized boolean isConnected() {
    return (urlConnection != null);
}
/**
 * True until the next request method clears exception.
 */
public synchronized boolean isError() {
    return (exception != null);
}
public final synchronized HttpURLConnection getConnection() {
    return urlConnection;
}
public final synchronized Exception getException() {
    return exception;
}
/**
 * Builds the HTTP Basic value by Base64-encoding "userid:password"; for user "a" and password "b"
 * the result is "Basic YTpi".
 */
private String generateBasicAuthValue(String userid, String password)
	throws UnsupportedEncodingException {
    String str = userid + ":" + password;
    byte[] encoding = Base64utils.base64encode(str.getBytes(DEFAULT_ENCODING));
    return "Basic " + new String(encoding, ASCII);
}
/**
 * A single read may return fewer bytes than asked, so this loops; with length 10 and reads
 * returning 6 then -1 it returns 6, and if the first read returns -1 it returns -1.
 */
private int readBytes(BufferedInputStream in, byte[] dataBuffer, int offset, int length)
	throws IOException {
	int bytesRead = 0;
	while (bytesRead < length) {
		int count = in.read(dataBuffer,offset + bytesRead,length - bytesRead);
		if (count != -1) {
			bytesRead += count;
		} else {
			if (bytesRead == 0)
				bytesRead = -1;
			break;
		}
	}
	return bytesRead;
}
}
