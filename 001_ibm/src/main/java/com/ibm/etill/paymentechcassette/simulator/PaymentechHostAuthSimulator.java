/*
 * Runs a test host that accepts TCP connections, reads authorization request packets and queues
 * canned responses for delayed sending. main loads static settings from JVM system properties
 * before it builds the simulator, because the constructor reads the port and thread count from
 * those statics. The constructor loads test packages, opens the shared ServerSocket, and starts
 * one SenderThread and several ReceiverThreads. Each receiver blocks on accept and runs its own
 * request loop. Matched test cases produce a ResponseInfo that goes into vOutstandingResponses,
 * the queue that the receivers share with the sender.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

/**
 * Sends every request through findTestcase and createResponse, and hands the resulting bytes to
 * the sender thread instead of writing them on the receiving thread.
 */
public class PaymentechHostAuthSimulator extends PaymentechSimulator implements PaymentechFormatConstants
{
    /**
     * Worker thread that never returns from waitForRequest, so each instance serves one connection
     * after another for the life of the process.
     */
    private static class ReceiverThread extends Thread
    {
	private final PaymentechHostAuthSimulator simulator;

	ReceiverThread(PaymentechHostAuthSimulator simulator)
	{
	    this.simulator = simulator;
	}

	ReceiverThread(PaymentechHostAuthSimulator simulator, ThreadGroup threadGroup,
		       String threadName)
	{
	    super(threadGroup, threadName);
	    this.simulator = simulator;
	}

	public void run()
	{
	    System.out.println("Receiver thread starting: " + Thread.currentThread().getName());
	    this.simulator.waitForRequest();
	}
    }
    //--------------------------

    public PaymentechHostAuthSimulator() throws Exception
    {
	super();

	try
	{
	    String testCaseDir = System.getProperty("TestCaseDir");
	    if (testCaseDir == null)
		testCaseDir = ".";
	    // Test packages are loaded from the TestCaseDir system property, or from the working
	    // directory when it is unset; a missing location stops construction.
	    testPackages = loadTestPackages(testCaseDir);
	}
	catch (FileNotFoundException e)
	{
	    System.out.println(msgErrorStatic() + "Exception finding testpackages: " + e);
	    throw e;
	}

	try
	{
	    serverSocket = new ServerSocket(serverPort);
	}
	catch (Exception e)
	{
	    System.out.println(msgErrorStatic() + "Exception creating ServerSocket: " + e);
	    throw e;
	}

	// create thread group to hold all paymentech host emulator threads
	ThreadGroup paymentechHostThreadGroup = new ThreadGroup("ThreadGroup");

	// create SenderThread
	SenderThread st = new SenderThread(paymentechHostThreadGroup, "Sender",
					   this.vOutstandingResponses);
	// The sender starts before any receiver, so a consumer is already waiting when the first
	// response is queued.
	st.start();

	// create ReceiverThreads
	for (int i = 0 ; i < receiverThreads ; i++)
	{
	    // generate ReceiverThread name (sequential: Rcvr00, Rcvr01, Rcvr02, ...)
	    String name = "Rcvr" + ((i < 10) ? "0" : "") + i;
	    ReceiverThread rt = new ReceiverThread(this, paymentechHostThreadGroup, name);
	    rt.start();
	}
    }

    //--------------------------

    private void closeSocket(TypicalClientSocket tsocket)
    {
	if (tsocket != null)
	{
	    tsocket.close();
	}
    }

    //--------------------------

    private static void loadDefaultParameters()
    {
	int prop;
      //Determine number of receiver threads
	prop = getNonNegativeJVMDefine("ReceiverThreads");
	// -100000 is the value this code treats as "property not defined", so the compiled-in default
	// stays in place.
	if (prop != -100000)
	    receiverThreads = prop;

	prop = getNonNegativeJVMDefine("Port");
	if (prop != -100000)
	{
	    serverPort = prop;
	    if (serverPort < 0 || serverPort > 65535)
	    {
		System.out.println(msgErrorStatic() +
				   "-DPort value must be between 1 and 65535");
		// Thrown out of main before any socket is opened.
		throw new IllegalArgumentException();
	    }
	}

        prop = getNonNegativeJVMDefine("AuthDelay");
	if (prop != -100000)
        {
            //Global default delay in seconds to wait before writing an auth
            //response back to the originating client socket.
            defaultAuthDelay = prop;
        }

        prop = getNonNegativeJVMDefine("DropInactiveConnectionAfterNSeconds");
	if (prop != -100000)
        {
            dropInactiveConnectionAfterNSeconds = prop;
        }

        prop = getNonNegativeJVMDefine("ServerTimeout");
	if (prop != -100000)
        {
            serverTimeOut = prop;
        }

	// Each flag turns on when the property is present at all, whatever its value.
	QUIET = System.getProperty("Quiet") != null;
	DEBUG = System.getProperty("Debug") != null;
	KEEPALIVE = System.getProperty("KeepAlive") != null;

        System.out.println("");
        System.out.println("PaymentechHostAuthSimulator started on "+ new Date().toString());
	System.out.println("Settings:");
        System.out.println("  Receiver thread count: " + receiverThreads);
	System.out.println("  Listening on port:     " + serverPort);
        System.out.println("  Default Auth delay:    " + defaultAuthDelay + " seconds ");
        System.out.println("  Drop inactive connection after N seconds:       " +
                           (dropInactiveConnectionAfterNSeconds == -1? "disabled" : "N=" + dropInactiveConnectionAfterNSeconds));
	System.out.println("  Quiet: " + quiet());
	// When Quiet is set, Debug is reported as ignored, whatever its own value.
	System.out.println("  Debug: " + (quiet()? "ignored because Quiet is true" : debug()+""));
	System.out.println("  SocketKeepAlive: " + keepAlive());
        System.out.println("");
    }

    //--------------------------

    public static void main(String args[]) throws Exception
    {
        // Must run first because the constructor reads serverPort and receiverThreads.
        loadDefaultParameters();

        try
        {
            new PaymentechHostAuthSimulator();
            // Parks the main thread while the non-daemon worker threads keep serving.
            Thread.currentThread().suspend();
        }
        catch (Exception e)
	{
	    System.out.println("PaymentechHostSimulator: " + "MainThread.suspend() caught exception:");
            throw e;
        }
    }

    //--------------------------

    private byte[] readPacketRemovingParity(TypicalClientSocket tsocket) throws IOException
    {
	// Collects bytes until the -2 read result ends the loop or a 0x0D carriage return ends one
	// packet. If the very first read gives -2, an empty array comes back, and the caller treats
	// that as "no data yet". The first byte is logged in hex and later bytes in decimal.
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	int thebyte;
	thebyte = readUntilByteAvailable(tsocket);
	if (thebyte != -2)
	{
	    baos.write(thebyte);
	    debugOutputBare(intToHex(thebyte));
	}

	while (thebyte != -2)
	{
	    thebyte = readUntilByteAvailable(tsocket);
	    if (thebyte != -2)
	    {
		baos.write(thebyte);
		debugOutputBare(String.valueOf(thebyte));
	    }

	    // The carriage return is written into the packet before the method returns, so callers see
	    // it as the last byte.
	    if (thebyte == 0x0D)
	    {
		return baos.toByteArray();
	    }
	}

	return baos.toByteArray();
    }

    //--------------------------

    private int readUntilByteAvailable(TypicalClientSocket tsocket) throws IOException
    {
	return tsocket.readByte();
    }

    //--------------------------

    private void waitForRequest()
    {
	TypicalClientSocket tsocket = null;
        PaymentechTestcase testcase = null;
        PaymentechTestResponse response = null;
        byte[] responseBytes = null;

	for (;;)
        {
            try
            {
                // All receiver threads block on the same ServerSocket, and each accepted
                // connection is served by exactly one of them.
                tsocket = new TypicalClientSocket(serverSocket.accept());

                output("");
                output("===================================");
                output("Received new connection");

                debugOutput("Server Timeout : " + serverTimeOut + " milliseconds");
                // serverTimeOut is passed to setSoTimeout unchanged.
                tsocket.setSoTimeout(serverTimeOut);
                tsocket.setTcpNoDelay(true);

                debugOutput("Reading initial packet bytes (parity removed)");

                do
                {
		    // Reset for each request, so the inactivity window is measured from the start of the
		    // current wait and not from when the connection was accepted.
		    long startTimestamp = System.currentTimeMillis();
                    byte[] packet = readPacketRemovingParity(tsocket);
		    while (packet.length == 0)
		    {
			// With a limit of N=30 the connection is dropped once more than 30000 ms pass with
			// only empty reads. When the limit is zero or negative (-1 is shown as disabled), the
			// loop keeps reading empty packets indefinitely.
			if (dropInactiveConnectionAfterNSeconds > 0 &&
			    System.currentTimeMillis() - startTimestamp >
			    dropInactiveConnectionAfterNSeconds * 1000)
			{
                            if (debug())
                            {
				output("Dropping the connection after " +
                                       dropInactiveConnectionAfterNSeconds +
                                       " seconds of inactivity.");
                            }

			    tsocket.close();
			    // The IOException leaves the do-loop and is caught by the outer Throwable handler,
			    // which logs it and goes back to accept.
			    throw new IOException(
				"Dropped auth connection because of inactivity.");
			}

			packet = readPacketRemovingParity(tsocket);
                    }

                    debugOutput("\n");
                    debugOutput("Got test packet:" + new ByteArray(packet).toString());

                    try
                    {
                        testcase = findTestcase(testPackages, packet);
                        response = testcase.createResponse(packet);
                    }
                    catch (NullPointerException ex)
                    {
                        // A continue inside the do-while jumps to the keepAlive() test, so the
                        // connection is kept only when KeepAlive is on.
                        if (testcase == null)
                        {
                            System.out.println(msgHeaderThread()
				+ "Matching test case not found, Response Data not processed");
                            continue;
                        }
                        else
                        {
                            System.out.println(msgHeaderThread()
						+ "Error creating Response.");
                            continue;
                        }
                    }

                    //create and add response
                    if (response.respond())
                    {
                        // The ResponseInfo keeps the client socket, so the sender can later write
                        // the reply on the same connection.
                        ResponseInfo ri = new ResponseInfo();
                        ri.setResponseSocket(tsocket);
                        ri.setAuth();
                        responseBytes = response.getMessageRecord().getBytes();

                        //check before modifying the responsePacket
                        String generateResponse = response.getResponsePacketSetting();
                        if (generateResponse != null)
                        {
                            // A response packet setting rewrites the bytes built from the message
                            // record before they are queued.
                            responseBytes = PaymentechTestcase.generateResponsePacket(generateResponse, responseBytes);
                        }

			int delay = defaultAuthDelay;
                        System.out.println("Delay = " + delay);

                        ri.setResponseBytes(responseBytes);
                        // Sets the due time in milliseconds; for example, a delay of 5 seconds
                        // makes the entry due 5000 ms after now.
                        ri.setTimestampToService(System.currentTimeMillis() + delay * 1000);

                        vOutstandingResponses.addElement(ri);

                        // notifyAll must be called while holding the vector's monitor, and it
                        // wakes the sender so it can see the new entry.
                        synchronized(vOutstandingResponses)
			{
                            vOutstandingResponses.notifyAll();
                        }
                    }
                }
                while (keepAlive());
            }
            catch (Throwable e)
            {
                System.out.println(msgHeaderThread() + e);
            }
            output("Done w/ socket connection.  Now waiting on new socket connection.");
        }
    }
}
