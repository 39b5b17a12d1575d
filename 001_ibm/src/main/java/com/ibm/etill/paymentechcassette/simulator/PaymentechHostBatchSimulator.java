/*
 * Runs a test host for batch settlement traffic over TCP, following the same thread layout as the
 * auth simulator: one shared ServerSocket, one SenderThread and several ReceiverThreads that take
 * turns on accept. A request of response type 3 is a batch upload, which is saved to a file under
 * TestCaseDir named from bytes 4 to 9 of the packet. A request of type 2 reads that file back in
 * fixed 97-byte chunks and rebuilds the reply from it. In the rebuilt reply, selected detail
 * chunks are swapped for responses generated from test cases. Finished replies are queued in
 * vOutstandingResponses with a delay for the sender thread. Writing the file must therefore happen
 * on an earlier request than reading it.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Vector;

/**
 * Unlike the auth host, the file system is shared state here: an upload and a later reply request
 * are linked only by the six-character name taken from the packet.
 */
public class PaymentechHostBatchSimulator extends PaymentechSimulator implements PaymentechFormatConstants
{
    /**
     * Each instance runs waitForRequest forever and serves one accepted connection at a time.
     */
    private static class ReceiverThread extends Thread
    {
	private final PaymentechHostBatchSimulator simulator;

	ReceiverThread(PaymentechHostBatchSimulator simulator)
	{
	    this.simulator = simulator;
	}

	ReceiverThread(PaymentechHostBatchSimulator simulator, ThreadGroup threadGroup,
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

    public PaymentechHostBatchSimulator() throws Exception
    {
	super();

	try
	{
	    String testCaseDir = System.getProperty("TestCaseDir");
	    if (testCaseDir == null)
		testCaseDir = ".";
	    // The TestCaseDir property only chooses where test packages are loaded from; batch files
	    // always use the relative directory literally named TestCaseDir.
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
	// Started before the receivers, so queued replies always have a consumer.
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
	// A result of -100000 means the property was not given, and the default is kept.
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
		throw new IllegalArgumentException();
	    }
	}

        prop = getNonNegativeJVMDefine("ServerTimeout");
	if (prop != -100000)
        {
            // The property is read in seconds and stored in milliseconds for setSoTimeout; for
            // example, 30 becomes 30000.
            serverTimeOut = prop * 1000;
        }

        prop = getNonNegativeJVMDefine("RFRResponseDelay");
	if (prop != -100000)
        {
            defaultRFRResponseDelay = prop;
        }

        prop = getNonNegativeJVMDefine("BatchResponseDelay");
	if (prop != -100000)
        {
            // This property writes the same field as RFRResponseDelay, so when both are given the
            // later one, BatchResponseDelay, wins.
            defaultRFRResponseDelay = prop;
        }

        prop = getNonNegativeJVMDefine("DropInactiveConnectionAfterNSeconds");
	if (prop != -100000)
        {
            dropInactiveConnectionAfterNSeconds = prop;
        }

	// Presence alone turns each flag on.
	QUIET = System.getProperty("Quiet") != null;
	DEBUG = System.getProperty("Debug") != null;
	KEEPALIVE = System.getProperty("KeepAlive") != null;

        System.out.println("");
        System.out.println("PaymentechHostBatchSimulator started on "+ new Date().toString());
	System.out.println("Settings:");
        System.out.println("  Receiver thread count: " + receiverThreads);
	System.out.println("  Listening on port:     " + serverPort);
        System.out.println("  Default Batch Response delay:        " + defaultRFRResponseDelay + " seconds ");
        System.out.println("  Drop inactive connection after N seconds:       " +
                           (dropInactiveConnectionAfterNSeconds == -1? "disabled" :
			    "N=" + dropInactiveConnectionAfterNSeconds));
	System.out.println("  Quiet: " + quiet());
	System.out.println("  Debug: " + (quiet()? "ignored because Quiet is true" : debug()+""));
	System.out.println("  SocketKeepAlive: " + keepAlive());
        System.out.println("");
    }

    //--------------------------

    public static void main(String args[]) throws Exception
    {
        // Static settings must be loaded before the constructor opens the port and starts the
        // threads.
        loadDefaultParameters();

        try
        {
            new PaymentechHostBatchSimulator();
            // Keeps the main thread parked while the worker threads run.
            Thread.currentThread().suspend();
        }
        catch (Exception e)
	{
	    System.out.println("PaymentechHostSimulator: " + "MainThread.suspend() caught exception:");
            throw e;
        }
    }

    //--------------------------

    private Vector readBatchData(byte[] packet) throws FileNotFoundException
    {
        // Bytes 4 to 9 of the request become the file name, decoded with the platform charset; for
        // example, "123456" gives 123456.dat. A packet shorter than 10 bytes makes this
        // constructor throw.
        final String fileName = new String(packet, 4, 6) + ".dat";
	int bufLength    = 0;
	boolean endOfFile    = false;
        // The file is split into chunks of up to 97 bytes, and each chunk becomes one String
        // element. A short read can produce a shorter chunk, so elements do not line up with
        // records unless each read fills the buffer.
        int BUFFER_SIZE = 97;

        Vector batchData = new Vector();

        try
        {
            FileInputStream inpStream = new FileInputStream(batchFile(fileName));
            BufferedInputStream bufInputStream  = new BufferedInputStream(inpStream);

            byte [] bufArray 	  = new byte[BUFFER_SIZE];

            while (!endOfFile)
            {
                /* Reads data into a buffer array */
                bufLength = bufInputStream.read(bufArray, 0, BUFFER_SIZE);
                if (bufLength == -1)
                {
                    endOfFile = true;
                }
                else
                {
                    batchData.add(new String(bufArray, 0, bufLength));
                }
            }

            bufInputStream.close();
            inpStream.close();
        }
        catch (NullPointerException ex)
        {
            // A NullPointerException is reported to the caller as a missing file, so both cases
            // follow the same "file not found" path.
            throw new FileNotFoundException();
        }
        catch (FileNotFoundException ex)
        {
            throw ex;
        }
        catch(IOException ex)
        {
            // Read errors and other exceptions are only logged, and whatever chunks were collected
            // so far are returned.
            System.out.println("Error while reading data from file " + ex.toString());
        }
	catch (Exception ex)
	{
	    System.out.println("Error Invalid data" + ex.toString());
	}

        return batchData;
    }

    //--------------------------

    private static File batchFile(String fileName) throws IOException
    {
        // Resolves names inside the relative TestCaseDir directory.
        File baseDir = new File("TestCaseDir");
        File file = new File("TestCaseDir" + FILESEPARATOR + fileName);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        // A name whose canonical path leaves the base directory, such as one containing "..", is
        // rejected as not found. The trailing separator on the base path stops a sibling directory
        // that shares the prefix from passing the check.
        if (!file.getCanonicalPath().startsWith(basePath))
        {
            throw new FileNotFoundException(fileName);
        }
        return file;
    }

    //--------------------------

    private byte[] readPacketRemovingParity(TypicalClientSocket tsocket) throws IOException
    {
        StringBuffer record = new StringBuffer();
        // Each byte is appended to record as decimal text, so a carriage return shows up as "13".
        // A record ends the packet only when its whole text, up to and including that "13", equals
        // this string.
        String eofRecord = String.valueOf("697970697970697970");
        eofRecord = eofRecord + String.valueOf(13);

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

            //stringBuffer holds record data
            record.append(String.valueOf(thebyte));

	    // Any other complete record clears the buffer, so only the final record of an upload is
	    // compared.
	    if (thebyte == 13)
	    {
                if (record.toString().equalsIgnoreCase(eofRecord))
                {
                    return baos.toByteArray();
                }
                else
                {
                    record = new StringBuffer();
                }
	    }

	}

	// Reached when a read gives -2. Whatever has arrived is returned, possibly empty or without
	// the closing record.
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
                tsocket = new TypicalClientSocket(serverSocket.accept());

                output("");
                output("===================================");
                output("Received new connection");
                output("Server Timeout : " + serverTimeOut + " milliseconds");
                output("\n");
                // serverTimeOut was converted to milliseconds in loadDefaultParameters.
                tsocket.setSoTimeout(serverTimeOut);

                tsocket.setTcpNoDelay(true);

                debugOutput("\n");

                debugOutput("Reading initial packet bytes (parity removed)");

                do
                {
		    // The inactivity timer restarts for every request on a kept-alive connection.
		    long startTimestamp = System.currentTimeMillis();
                    byte[] packet = readPacketRemovingParity(tsocket);
		    while (packet.length == 0)
		    {
			// Drops the connection only when a positive limit is set; for example, with 20 the
			// cutoff is 20000 ms of empty reads. Otherwise the loop reads again without limit.
			if (dropInactiveConnectionAfterNSeconds > 0 &&
			    System.currentTimeMillis() - startTimestamp >
			    dropInactiveConnectionAfterNSeconds * 1000)
			{
                            if (debug())
			    {
				output("Dropping the connection after " +
				       dropInactiveConnectionAfterNSeconds + " seconds of inactivity.");
			    }

                            tsocket.close();
                            // The outer catch logs this, and the thread returns to accept.
                            throw new IOException(
				      "Dropped auth connection because of inactivity.");
                        }

                        packet = readPacketRemovingParity(tsocket);
                    }

                    debugOutput("\n");
                    debugOutput("Got test packet:" + new ByteArray(packet).toString());

                    //test what type of RFR response packet it is
		    int rspType = PaymentechTestResponse.getRequiredResponseType(packet);

                    // type 3: store the batch, type 2: answer from the stored batch
                    if (rspType == 3)
                    {
                        // An upload only stores the packet and queues no reply. An exception from
                        // the write reaches the outer handler and ends this connection.
                        writeBatchData(packet);

                    }
                    else if (rspType == 2)
                    {
                        try
                        {
                            // Reset so that a reply is queued only if at least one chunk below
                            // produced a test-case response in this request.
                            response = null;
                            Vector batchData = readBatchData(packet);
                            // Chunk 0 is copied unchanged as the head of the reply.
                            StringBuffer strBuf = new StringBuffer ( (String) batchData.elementAt(0) );
                            int index   		= 0;
                            int counter 		= batchData.size();

                            // Only chunks 1 to size-5 are examined; for example, with 10 chunks,
                            // indexes 1 to 5 are checked and 6 to 9 are appended unchanged. With 5
                            // or fewer chunks the loop does not run.
                            for (index=1; index < counter-4; index++)
                            {
                                byte[] dataBuffer = ((String) batchData.elementAt(index)).getBytes();
                                // Only chunks whose first byte is 83 are replaced with a generated
                                // response; all other examined chunks are dropped from the reply.
                                if (dataBuffer[0] == 83)
                                {
                                    testcase = findTestcase(testPackages, dataBuffer);
                                    response = testcase.createResponse(dataBuffer);
                                    strBuf.append(new String(response.getMessageRecord().getBytes()) );
                                } //eof if statement

                            } //eof for loop

                            // The last four chunks are copied unchanged as the tail. With fewer
                            // than four chunks, elementAt gets a negative index and the general
                            // Exception handler skips the request.
                            strBuf.append((String)batchData.elementAt(counter-4));
                            strBuf.append((String)batchData.elementAt(counter-3));
                            strBuf.append((String)batchData.elementAt(counter-2));
                            strBuf.append((String)batchData.elementAt(counter-1));

                            responseBytes = strBuf.toString().getBytes();
                        }
                        catch (FileNotFoundException ex)
                        {
                            System.out.println(msgHeaderThread()
					       + "Settlement data file not found, Response Data not processed." );
                            // Each continue goes to the keepAlive() test, so without KeepAlive the
                            // connection is finished after a skipped request.
                            continue;
                        }
                        catch (NullPointerException ex)
                        {
                            System.out.println(msgHeaderThread()
				+ "Matching test case not found , Response Data not processed");
                            continue;
                        }
                        catch (Exception ex)
                        {
                            System.out.println(msgHeaderThread()
				+ "Exception processing RFR : " + ex.getMessage());
                            continue;
                        }

                    //create and add response
                        if (response != null && response.respond())
                        {
                            ResponseInfo ri = new ResponseInfo();
                            ri.setResponseSocket(tsocket);
                            ri.setRFR();

                            //check before modifying the responsePacket
                            String generateResponse = response.getResponsePacketSetting();
                            if (generateResponse != null)
                            {
                                responseBytes = PaymentechTestcase.generateResponsePacket(generateResponse, responseBytes);
                            }

			    int delay = defaultRFRResponseDelay;
                            System.out.println("Delay is = " + delay);

                            ri.setResponseBytes(responseBytes);
                            // Due time in milliseconds; for example, a 3-second delay queues the
                            // reply for 3000 ms after now.
                            ri.setTimestampToService(System.currentTimeMillis() + delay * 1000);

                            vOutstandingResponses.addElement(ri);

                            // The monitor is held for notifyAll, which wakes the sender to service
                            // the new entry.
                            synchronized(vOutstandingResponses)
                            {
                                vOutstandingResponses.notifyAll();
                            }

                        }//eof if statement
                    } //eof else if statement
                    else
                    {
                        // Response types other than 2 and 3 are only logged, and the connection
                        // loop carries on.
                        System.out.println("Unknown Data , Response Data not processed");
                    }//eof else statement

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

    //--------------------------

    /**
     *  This method will write Batch data to a file
     **/
    public void writeBatchData( byte[] packet ) throws Exception
    {
        // Creates or overwrites the batch file named by bytes 4 to 9 of the packet, using the same
        // name that readBatchData later opens.
        String fileName = null;

        try
        {
           fileName = new String(packet, 4, 6) +".dat";
        }
        catch(Exception e)
        {
            debugOutput("Unexpected record at filename creation in writeBatchData(byte[]) : " +e.toString());
            // Logged only in debug mode, then rethrown so the receiver ends this connection.
            throw e;
        }

        try
        {

            File outputDir = new File("TestCaseDir" + FILESEPARATOR);
            if (!outputDir.exists())
            {
                   // Creates the relative TestCaseDir directory on first use so the file can be
                   // opened.
                   outputDir.mkdirs();
            }

            // Goes through the same containment check as reads, so a packet cannot choose a path
            // outside the directory.
            File simulatorFile = batchFile(fileName);
            // Append is off, so a second upload with the same name replaces the earlier batch in
            // full.
            FileOutputStream outStream = new FileOutputStream(simulatorFile, false);
            BufferedOutputStream bufStream = new BufferedOutputStream( outStream );
            bufStream.write( packet );

            // Flushes before closing so the complete packet is on disk before a later type-2
            // request reads it.
            bufStream.flush();
            bufStream.close();

        } //eof try
        catch(Exception e)
        {
            debugOutput("Exception at writeBatchData(byte[]) : " +e.toString());
	    throw e;
        }

    }
}
