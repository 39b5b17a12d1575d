package com.ibm.etill.visanetcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.visanetcassette.link.VirtualNetIP;
import com.ibm.etill.visanetcassette.link.VisaNetLLPConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Vector;

/**
 * This class simulates a VisaNetHost.
 * 
 * The simulator is configurable via the following JVM -D command-line options.
 * All of them are optional:
 * 
 * -DReceiverThreads     Number of ReceiverThread objects to start.  Impacts number
 *                       of packets that can be simultaneously received.
 *                       Non-negative integer, default value is 8.
 *
 * -DPort                Port the simulator will listen on.
 *                       Integer between 0 and 65535, default value is 1234.
 *                       
 * -DAuthDelay           Default number of seconds by which reply packets will be
 *                       delayed.  Overridden if $TEST.DELAYRESPONSE is set in 
 *                       an incoming test record packet.
 *                       Integer >=0, default value is 0.
 *                       
 * -DVirtualNetIntraBatchDelay Number of seconds by which batches should be delayed.
 *                             Integer >=0, default value is 0.
 * 
 * -DBatchResponseDelay  Default number of seconds by which reply packets will be
 *                       delayed.  Overridden if $TEST.DELAYRESPONSE is set in 
 *                       an incoming Batch test record packet.
 *                       Integer >=0, default value is 0. 
 *
 * -DDoNotSendFirstENQ   Set this property if you don't want the simulator to send
 *                       the first ENQ upon starting each new connection.
 * 
 * -DDropInactiveConnectionAfterNSeconds  Number of seconds after which tcp connection
 *                                        for Auth will be killed due to lack of traffic.
 *                                        Default is 120.
 * 
 * -DDropConnectionAfterNAuthsReceived  Number of Auth requests to receive before connection
 *                                      is forcibly closed from the server side.
 *                                      Integer >0, default is -1 (not defined).
 * 
 * -DDropConnectionAfterNBatchPacketsReceived  Number of Batch packets to receive before connection
 *                                             is forcibly closed from the server side.
 *                                             Integer >0, default is -1 (not defined).
 * 
 * -DQuiet               Prevent all output except for an error message that may be
 *                       issued on Simulator failure.  Can be used at peak transaction
 *                       rates where verbose output slows down performance.  The default
 *                       mode is verbose deugging.
 *
 * -DDebug               Enable some additional debugging making the simulator even
 *                       more verbose than normal.  Useful when diagnosing problems
 *                       in the cassette or in the simulator itself.  Note that the
 *                       -DDebug setting is ignored if -DQuiet is set to true.
 *           
 * -DCommunicationHost   This allows the communication host (default VITAL) to be redefined.
 *                       This is typically used to simulate FHMS.
 *           
 * -DFHMSHeader     	 This changes the number of header bytes, this needed for testing FHMS
 *                       headers.
 */
public class VisaNetHostLLSimulator implements VisaNetFormatConstants, VisaNetLLPConstants {

    private static final String COPYRIGHT = " Licensed Materials - Property of Acme Vendor (c) Copyright Acme Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";

    //sentinel value that means the define is not defined
    private static final int NOT_DEFINED = -100000;
    
    //defines.  See above for what they mean.
    private static final String DEFINE_VIRTUALNET = "VirtualNet";
    private static final String DEFINE_RECEIVER_THREADS = "ReceiverThreads";
    private static final String DEFINE_PORT = "Port";
    private static final String DEFINE_AUTH_DELAY = "AuthDelay";
    private static final String DEFINE_VIRTUALNET_INTRA_BATCH_DELAY = "VirtualNetIntraBatchDelay";
    private static final String DEFINE_BATCH_RESPONSE_DELAY = "BatchResponseDelay";
    private static final String DEFINE_DO_NOT_SEND_FIRST_ENQ = "DoNotSendFirstENQ";
    private static final String DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS = "DropInactiveConnectionAfterNSeconds";
    private static final String DEFINE_DROP_CONN_AFTER_N_AUTHS_RECEIVED = "DropConnectionAfterNAuthsReceived";
    private static final String DEFINE_DROP_CONN_AFTER_N_BATCH_PACKETS_RECEIVED = "DropConnectionAfterNBatchPacketsReceived";
    private static final String DEFINE_COMMUNICATION_HOST = "CommunicationHost";
    private static final String DEFINE_FHMS_HEADER_LENGTH = "FHMSHeader";
    private static final String DEFINE_QUIET = "Quiet";
    private static final String DEFINE_DEBUG = "Debug";

    //First-in-first-out queue of ResponseInfo objects that are destined to be serviced
    //(in the order they were added) except for entries that are delayed
    //and are thus delayed in being removed from the queue and serviced.
    public static Vector vOutstandingResponses = new Vector();
    
    private static int receiverThreads = 8;
    private static int serverPort = 1234;

    private static int defaultAuthDelay = 0;
    private static int defaultVirtualNetIntraBatchDelay = 0;
    private static int defaultBatchResponseDelay = 0;
    private static boolean doNotSendFirstENQ = false;
    private static int dropInactiveConnectionAfterNSeconds = 120;
    private static int dropConnectionAfterNAuthsReceived = -1;
    private static int dropConnectionAfterNBatchPacketsReceived = -1;
    public static boolean QUIET = false;
    public static boolean DEBUG = false;
    public static String communicationHost = "VITAL";
    //allows the number of header bytes to be parameterised on the command line.
    private static int fhmsHeaderBytes = 2;
    
    String threadPoolString = System.getProperty("threads");
    private static String EOL = System.getProperty("line.separator");
    private static ThreadGroup visaNetHostThreadGroup = new ThreadGroup("ThreadGroup");
    
    
    private static ServerSocket serverSocket = null;
    
    public static void main(String[] args) throws Exception {
        //Process command line input settings
        int prop = getNonNegativeJVMDefine(DEFINE_RECEIVER_THREADS);
        if (prop != NOT_DEFINED) 
            receiverThreads = prop;

        prop = getNonNegativeJVMDefine(DEFINE_PORT);
        if (prop != NOT_DEFINED) { 
            serverPort = prop;
            if (serverPort < 0 || serverPort > 65535) {
                System.out.println(msgErrorStatic() + "-D" + DEFINE_PORT + " value must be between 1 and 65535");
                throw new IllegalArgumentException();
            }
        }
        prop = getNonNegativeJVMDefine(DEFINE_AUTH_DELAY);
        if (prop != NOT_DEFINED) 
            defaultAuthDelay = prop;

        prop = getNonNegativeJVMDefine(DEFINE_VIRTUALNET_INTRA_BATCH_DELAY);
        if (prop != NOT_DEFINED) 
            defaultVirtualNetIntraBatchDelay = prop;

        prop = getNonNegativeJVMDefine(DEFINE_BATCH_RESPONSE_DELAY);
        if (prop != NOT_DEFINED) 
            defaultBatchResponseDelay = prop;

        doNotSendFirstENQ = 
            System.getProperty(DEFINE_DO_NOT_SEND_FIRST_ENQ) != null;

        prop = getNonNegativeJVMDefine(DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS);
        if (prop != NOT_DEFINED) 
            dropInactiveConnectionAfterNSeconds = prop;

        prop = getNonNegativeJVMDefine(DEFINE_DROP_CONN_AFTER_N_AUTHS_RECEIVED);
        if (prop != NOT_DEFINED) 
            dropConnectionAfterNAuthsReceived = prop;

        prop = getNonNegativeJVMDefine(DEFINE_DROP_CONN_AFTER_N_BATCH_PACKETS_RECEIVED);
        if (prop != NOT_DEFINED) 
            dropConnectionAfterNBatchPacketsReceived = prop;
        
        QUIET = System.getProperty(DEFINE_QUIET) != null;
        DEBUG = System.getProperty(DEFINE_DEBUG) != null;        

        // Set communicationhost if it exists as a jvm setting.
        if(System.getProperty(DEFINE_COMMUNICATION_HOST) != null) 
            communicationHost = System.getProperty(DEFINE_COMMUNICATION_HOST);

        prop = getNonNegativeJVMDefine(DEFINE_FHMS_HEADER_LENGTH);
        if (prop != NOT_DEFINED) 
            fhmsHeaderBytes = prop;
        //Create the pool of receiver threads
        try {
            serverSocket = new ServerSocket(serverPort);
        } catch (Exception e) {
            System.out.println(msgErrorStatic() + "Exception creating ServerSocket: " + e);
            throw e;
        }
        
        ReceiverThread rt;
        for (int i = 0; i < receiverThreads; i++) {
            // The name is padded to two digits for indexes under 10, so index 5 becomes "Rcvr05".
            String name = "Rcvr" + (i < 10 ? "0" : "") + i;
            rt = new ReceiverThread(visaNetHostThreadGroup, name);
            rt.start();
        }
        
        //Create the sender thread
        SenderThread st = new SenderThread(visaNetHostThreadGroup, "Sender", vOutstandingResponses);
        st.start();
        
        //Main thread announces how it's been called, then it goes to sleep forever
        //while the many threads it spawned go off and do all the work...
        System.out.println("");
        System.out.println("VisaNetHostLLSimulator started on " + new Date().toString());
        System.out.println("Settings:");
        System.out.println("  Receiver thread count: " + receiverThreads);
        System.out.println("  Listening on port:     " + serverPort);
        System.out.println("  Default Auth delay:    " + defaultAuthDelay + " seconds ");
        System.out.println("  Default VirtualNet intraBatch delay: " + defaultVirtualNetIntraBatchDelay + " seconds ");
        System.out.println("  Default Batch Response delay:        " + defaultBatchResponseDelay + " seconds ");
        System.out.println("  Send ENQ on connection start:        " + (doNotSendFirstENQ ? "no" : "yes"));
        System.out.println("  Drop inactive connection after N seconds:       " + 
            (dropInactiveConnectionAfterNSeconds == -1 ? "disabled" : ("N=" + dropInactiveConnectionAfterNSeconds)));
        System.out.println("  Drop connection after N Auths received:         " + 
            (dropConnectionAfterNAuthsReceived == -1 ? "disabled" : ("N=" + dropConnectionAfterNAuthsReceived)));
        System.out.println("  Drop connection after N Batch packets received: " +
            (dropConnectionAfterNBatchPacketsReceived == -1 ? "disabled" : ("N=" + dropConnectionAfterNBatchPacketsReceived)));
        System.out.println("  Quiet: " + QUIET);
        System.out.println("  Debug: " + (QUIET ? "ignored because Quiet is true" : ("" + DEBUG)));
        System.out.println("  CommunicationHost: " + communicationHost);
        System.out.println("");
         try {
             // The main thread parks itself for good while the receiver and sender threads do the
             // work.
             Thread.currentThread().suspend();
         } catch (Exception e) {
             System.out.println("VisaNetHostLLSimulator: MainThread.suspend() caught exception:");
             throw e;
         }
    }

    private TypicalClientSocket tsocket = null;

    public VisaNetHostLLSimulator() {
        byte recordFormat;
        byte[] packet;
        boolean keepSocketOpenForBatchResponses;
        // The constructor never returns. It accepts and serves one connection at a time, forever.
        while (true) {
            keepSocketOpenForBatchResponses= false;
            try {
             
                tsocket = new TypicalClientSocket(serverSocket.accept());
                output("");
                output("===================================");
                output("Received new connection");
                long connectionTimestamp = System.currentTimeMillis();
                // A one-millisecond read timeout keeps each read short, so readUntilByteAvailable
                // gets back control often enough to check the inactivity limit between attempts.
                tsocket.setSoTimeout(1);
                tsocket.setTcpNoDelay(true);
                
                // In this mode no packets are parsed at all. Bytes are drained until the peer
                // closes the connection or the inactivity limit throws.
                if (doNotSendFirstENQ && (communicationHost.equals("VITAL") || communicationHost.equals("FHMS"))) {
                    try {
                        while (true) {
                            readUntilByteAvailable();
                        }
                    } catch (IOException e) {
                        output("Socket closed by other end.");
                    }
                } else {
                    // Only VITAL gets an opening ENQ (5). With FHMS the simulator waits for the
                    // client to send first.
                    if (communicationHost.equals("VITAL")) {
                        tsocket.write((byte) 5); // ENQ
                        tsocket.flush();
                    }
                    
                    debugOutput("Reading initial packet bytes (parity removed)");
                    packet = readPacketRemovingParity();
                    // At least three bytes are needed before record format byte [1] can be
                    // inspected. Shorter packets are logged and the connection is closed.
                    if (packet.length >= 3) {
                        recordFormat = packet[1];
                        if (recordFormat == 'T') {
                            handleBatchProtocol(packet, connectionTimestamp);
                            // The socket is left open so the sender thread can still write the
                            // delayed batch response on it. The tsocket field is simply replaced
                            // on the next accept.
                            keepSocketOpenForBatchResponses = true;
                        } else if (recordFormat == 'D') {
                            handleAllAuthPackets(packet, connectionTimestamp);
                        } else
                            output("Unknown record format received: " + (char) recordFormat + " (0x" + intToHex(recordFormat) + ")");
                    } else {
                        output ("Runt packet received and ignored.");
                    }
                }
           } catch (Throwable e) {  // Don't exit this loop regardless of what goes wrong...
                System.out.println(msgHeaderThread() + e);
           }
        
           if (!keepSocketOpenForBatchResponses) {
               closeSocket();
           }
        }
    }
    
    private void handleAllAuthPackets(byte[] initialPacket, long connectionTimestamp) throws IOException {
        int authCount = 0;
        byte[] authPacket = initialPacket;
        debugOutputBare("\n");
        debugOutput("Got auth packet:\n" + new ByteArray(authPacket).toString());
        
        // Auth traffic comes in pairs, an auth packet followed by a test packet. The loop keeps
        // going while each new packet still has record format 'D' at index 1.
        while (authPacket[1] == 'D') {
            authCount++;
            debugOutput("Reading test packet bytes (parity removed)");
            byte[] testPacket = readPacketRemovingParity();
            debugOutput("Got test packet:\n" + new ByteArray(testPacket).toString());

            VisaNetTestRecord tr = null;
            try {
                if (communicationHost.equals("VITAL")) {
                    // Offset 1 skips STX. VITAL drops two trailing bytes (the terminator and the
                    // check byte), while FHMS has no check byte and drops only one.
                    tr = new VisaNetTestRecord(testPacket, 1, testPacket.length - 2);
                } else if (communicationHost.equals("FHMS")) {
                    // An FHMS packet ends at its terminator, so only one trailing byte is
                    // excluded.
                    tr = new VisaNetTestRecord(testPacket, 1, testPacket.length - 1);
                }
            } catch (VisaNetFormatException e) {
                System.out.println("Auth Test packet data is invalid.");
                e.printStackTrace();
                throw new IOException("Auth Test packet data is invalid.");
            }
            // Force a drop of the connection after N Auths received
            if (authCount == dropConnectionAfterNAuthsReceived) {
                output("Dropping the connection after " + authCount + " Auths");
                closeSocket();
                return;
            }

    
            int delay = defaultAuthDelay;
            String strDelay  = tr.getTestParameter("$TEST.DELAYRESPONSE");
            // A value that does not parse as an integer keeps the default delay silently.
            if (strDelay != null) {
                try {
                    delay = Integer.parseInt(strDelay);
                } catch (NumberFormatException e) {}
            }

            String strDontRespond  = tr.getTestParameter("$TEST.DONTRESPOND");
            // Only the exact string "1" suppresses the response.
            boolean dontRespond = (strDontRespond != null && strDontRespond.equals("1"));
            
            if (!dontRespond) {
                ResponseInfo ri = new ResponseInfo();
                ri.setResponseSocket(tsocket);
                byte[] responseBytes = null;
                if (communicationHost.equals("VITAL")) {
                    responseBytes = tr.getResponseBytes(1, 2);
                } else if (communicationHost.equals("FHMS")) {
                    responseBytes = tr.getResponseBytes(3, 1);
                }
                
                String generateResponse = tr.getTestParameter("$TEST.RESPONSEPACKET");
                if (generateResponse != null) {
                    responseBytes = generateResponsePacket(generateResponse, responseBytes);
                } 
                 
                if (communicationHost.equals("VITAL")) {
                   // The response is finalized after any deliberate malformation, so the finishing
                   // step is applied to the altered bytes too.
                   VirtualNetIP.finalizePacket(responseBytes, (byte) 3);
                } else if (communicationHost.equals("FHMS")) {
                    VirtualNetIP.finalizePacketForFHMS(responseBytes, (byte) 3);
                }
                ri.setResponseBytes(responseBytes);
                // Delays are in seconds. For example, a delay of 5 queues the response for 5000 ms
                // after now.
                ri.setTimestampToService(System.currentTimeMillis() + (delay * 1000));
                ri.setAuth();
                ri.setCommunicationHost(communicationHost);
                // The response is added to the vector first, and only then is the sender woken
                // under the vector's monitor, which is the lock it waits on.
                vOutstandingResponses.addElement(ri);
                synchronized (vOutstandingResponses) {
                    vOutstandingResponses.notify();
                }
            }    
            output("--> Auth request");

            debugOutput("Reading auth packet bytes (parity removed)");
            authPacket = readPacketRemovingParity();
            debugOutput("Got auth packet:\n" + new ByteArray(authPacket).toString());
           
        }
     
    }
    
    private void handleBatchProtocol(byte[] initialPacket, long connectionTimestamp) throws IOException {
        byte[] packet  = initialPacket;
       
        VisaNetTestRecord tr = null;
        try {
            if (communicationHost.equals("VITAL")) {
                tr = new VisaNetTestRecord(packet, 1, packet.length - 2);
            } else if (communicationHost.equals("FHMS")) {
                tr = new VisaNetTestRecord(packet, 1, packet.length - 1);
            }
        } catch (VisaNetFormatException e) {
            System.out.println("Batch Test packet data is invalid.");
            e.printStackTrace();
            throw new IOException("Batch Test packet data is invalid.");
        }
          
        ByteArray testRecordPacket = new ByteArray(packet);
        output("Got a batch test record packet: " + testRecordPacket.toString());
        
        // read subsequent records and ACK each one
        
        packet = readPacketRemovingParity();
        ByteArray recordPacket = new ByteArray(packet);
        if (DEBUG) { 
            output("Got a record:" + recordPacket.toString());
        }
        // packetCount counts records after the test record, so the first data record is packet 1.
        int packetCount = 1;
        boolean ack = true;
        // Records are acknowledged until one has 'T' at index 5, which ends the batch. A record
        // shorter than six bytes throws and ends the connection.
        while (packet[5] != 'T') {

            // Force a drop of the connection after N batch packets received
            if (dropConnectionAfterNBatchPacketsReceived == packetCount) {
                if (DEBUG) {
                    output("Dropping the connection after " + packetCount + " batch packets");
                }
                closeSocket();
                return;
            }
             
            try {
                // The configured delay is applied before every acknowledgement, including the
                // final one.
                Thread.sleep(defaultVirtualNetIntraBatchDelay * 1000);
            } catch (InterruptedException e) {}
            
            if (communicationHost.equals("VITAL")) {
                // alternate between the two acknowledgement bytes
                if (ack)
                    tsocket.write((byte) 6);
                else
                    tsocket.write((byte) 7);
                // ACK bytes 6 and 7 alternate, starting with 6 for the first record.
                ack = !ack;
                tsocket.flush();
                
            }
            
            packet = readPacketRemovingParity();
            packetCount++;
            recordPacket = new ByteArray(packet);
            if (DEBUG) { 
                output("Got a record:" + recordPacket.toString());
            }
        }

        // Force a drop of the connection on the end record after N batch packets received
        if (dropConnectionAfterNBatchPacketsReceived == packetCount) {
                if (DEBUG) {
                    output("Dropping the connection after " + packetCount + " batch packets");
                }
                closeSocket();
                return;
        }
        
        try {
            Thread.sleep(defaultVirtualNetIntraBatchDelay * 1000);
        } catch (InterruptedException e) {}

        if (communicationHost.equals("VITAL")) {
            // After the end record, VITAL is sent byte 18 in place of the ACK alternation.
            tsocket.write((byte) 18);   
            tsocket.flush();
        }
        
        int delay = defaultBatchResponseDelay;
        String strDelay  = tr.getTestParameter("$TEST.DELAYRESPONSE");        
        if (strDelay != null) {
            try {
                delay = Integer.parseInt(strDelay);
            } catch (NumberFormatException e) {}
        }

        String strDontRespond  = tr.getTestParameter("$TEST.DONTRESPOND");
        boolean dontRespond = (strDontRespond != null && strDontRespond.equals("1"));

        if (!dontRespond) {
            ResponseInfo ri = new ResponseInfo();
            ri.setResponseSocket(tsocket);
            byte[] responseBytes = null;
            if (communicationHost.equals("VITAL")) {
                responseBytes = tr.getResponseBytes(1, 2);
            } else if (communicationHost.equals("FHMS")) {
                responseBytes = tr.getResponseBytes(3, 1);
            }
            String generateResponse = tr.getTestParameter("$TEST.RESPONSEPACKET");
            if (generateResponse != null) {
                responseBytes = generateResponsePacket(generateResponse, responseBytes);
            } 
            
            if (communicationHost.equals("VITAL")) {
                VirtualNetIP.finalizePacket(responseBytes, (byte) 3);
            } else if (communicationHost.equals("FHMS")) {
                VirtualNetIP.finalizePacketForFHMS(responseBytes, (byte) 3);
            }
            ri.setResponseBytes(responseBytes);
            ri.setTimestampToService(System.currentTimeMillis() + (delay * 1000));
            ri.setBatch();
            ri.setCommunicationHost(communicationHost);
            vOutstandingResponses.addElement(ri);
            synchronized (vOutstandingResponses) {
                vOutstandingResponses.notify();
            }
        }    
    }

    private void closeSocket() {
        // tsocket is null only before the first accept.
        if (tsocket != null) tsocket.close();
    }
    
    /**
     * Attempts to read a single byte from the socket.
     * This call blocks until one is available, or an
     * unexpected exception occurs reading those bytes.
     * 
     * @return  The byte read, without the parity bit stripped off
     * @throws  IOException when socket inactivity timeout occurs or any other unexpected
     *          exception occurs reading from the input stream.
     */
    private int readUntilByteAvailable() throws IOException {
        //maintain a timestamp for our call to read()
        long startTimestamp = System.currentTimeMillis();

        //Wait forever until we successfully get a byte
        int thebyte = -2;
        int i = 1;
        // The loop retries for as long as readByte yields -2, so a quiet socket spins here until a
        // byte arrives or the inactivity limit is passed.
        while (thebyte == -2) {
            // Drop the connection after no activity
            if (dropInactiveConnectionAfterNSeconds > 0 &&
                (System.currentTimeMillis() - startTimestamp) > dropInactiveConnectionAfterNSeconds * 1000)
            {
                if (DEBUG) {
                    output("Dropping the connection after " + dropInactiveConnectionAfterNSeconds + " seconds of inactivity.");
                }
                tsocket.close();
                throw new IOException("Dropped auth connection because of inactivity.");
            }
            thebyte = tsocket.readByte();
        }
        
        //got a valid byte
        return thebyte;
    }


    private byte[] readPacketRemovingParity() throws IOException {
        //Read the entire packet off the socket
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int thebyte=0;
        int byteCount = 0;
        //read the packet's header

        if (communicationHost.equals("VITAL")) {
            // For VITAL the high bit of each byte is parity and is masked off with 127, so 0x82 is
            // read as STX (0x02). FHMS bytes are kept exactly as received.
            thebyte = readUntilByteAvailable() & 127;
        } else if (communicationHost.equals("FHMS")) {
            // Skip the configured FHMS header, keeping the byte after it.
            for (int h = 0; h < fhmsHeaderBytes; h++) {
                readUntilByteAvailable();
            }
            // The FHMS header reads are discarded and only the byte after them is kept, which must
            // be STX. The header length comes from the FHMSHeader setting.
            thebyte = readUntilByteAvailable();
        }    
        
                
        baos.write(thebyte);
        debugOutputBare(intToHex(thebyte));
        // Every packet must begin with STX (2). Anything else ends the connection through the
        // IOException.
        if (thebyte != STX) {
            //init sequence was not received
            if (DEBUG) { 
                output("Throwing exception because STX not received");
            }
            throw new IOException ("Read unexpected byte value " + (char) thebyte + " (0x" + intToHex(thebyte) + ") "
                         + "on the socket connection.");
        }
        if (communicationHost.equals("VITAL")) {
            thebyte = readUntilByteAvailable() & 127;
        } else if (communicationHost.equals("FHMS")) {
            thebyte = readUntilByteAvailable();
        }
        baos.write(thebyte);
        debugOutputBare(intToHex(thebyte));

        //read the rest of the packet's contents, up to ETX or ETB
        while (thebyte!=ETX && thebyte!=ETB) {

            if (communicationHost.equals("VITAL")) {
                thebyte = readUntilByteAvailable() & 127;
            } else if (communicationHost.equals("FHMS")) {
                thebyte = readUntilByteAvailable();
            }
            
            baos.write(thebyte);
            debugOutputBare(intToHex(thebyte));
        }
        //read the checksum byte (it is not verified).
        if (communicationHost.equals("VITAL")) {
            // For VITAL one more byte follows the terminator. It is written as received, without
            // masking, and is never checked.
            thebyte = readUntilByteAvailable();
            baos.write(thebyte);
            debugOutputBare(intToHex(thebyte));
        }
        
        
        debugOutputBare( "\n" );
        return baos.toByteArray();
    }

    /**
     * Converts an integer between 0 and 255 to a two-character hexadecimal
     * representation.
     */
    public static String intToHex(int value) {
        if (value < 0 || value > 255)
            return "illegal value to convert to hex:" + value;

        // A value of 10 becomes "0a", and 255 becomes "ff".
        return (value < 16 ? "0" : "") + Integer.toHexString(value);
    }
    
    /**
     * Reads the specified JVM -D define name and converts it to an integer.
     * Assures that it is a non-negative number.  Throws IllegalArgumentException
     * if it isn't non-negative. 
     * 
     * @param  defineName  String name of the JVM -D define to to read without any
     *                     "-D" or "java" prefix before it.
     * 
     * @return The integer value of the specified property.  NOT_DEFINED if property
     *         is not defined.
     *         
     * @throws IllegalArgumentException if the value of the specified JVM -D option
     *         is NOT a properly formatted integer or is negative.  Error message to
     *         standard output gets printed as well when this is thrown.
     *                    
     */
    private static int getNonNegativeJVMDefine(String defineName) {
        int value = getIntJVMDefine(defineName);
        // NOT_DEFINED is negative, so it has to pass through here before the >= 0 test would
        // reject it.
        if (value == NOT_DEFINED || value >= 0) {
            return value;
        } else {
            System.out.println (msgErrorStatic() + "Negative -D" + defineName + " value specified");
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Reads the specified JVM -D define name and converts it to an integer.
     * Any integer value is valid.
     * 
     * @param  defineName  String name of the JVM -D define to to read without any
     *                     "-D" or "java" prefix before it.
     * 
     * @return The integer value of the specified property.  NOT_DEFINED if property
     *         is not defined.
     *         
     * @throws IllegalArgumentException if the value of the specified JVM -D option
     *         is NOT a properly formatted integer.  Error message to standard output
     *         gets printed as well when this is thrown.
     *                    
     */
    private static int getIntJVMDefine(String defineName) {
        String str = System.getProperty(defineName);
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                System.out.println (msgErrorStatic() + "NonInteger -D" + defineName + " value specified");
                throw new IllegalArgumentException();
            }
        } else {
            return NOT_DEFINED; 
        }
    }

    private void output(String string) {
        if (!QUIET) {
            System.out.println(msgHeaderThread() + string); 
        }   
    }
    /**
     * Debug output still goes through output, so QUIET silences it as well.
     */
    private void debugOutput(String string) {
        if (DEBUG) {
            output(string); 
        }
    }
    /**
     * Bare output goes on the same line with no thread prefix, which is how packet bytes get
     * printed as one hex run.
     */
    private void debugOutputBare(String string) {
        if (DEBUG && ! QUIET) {
            System.out.print(string); 
        }
    }

    private String msgHeaderThread() {
        return Thread.currentThread().getName() + ": ";
    }

    private static String msgErrorStatic() {
        return "VisaNetHostLLSimulator Error: ";
    }

    /**
     * Builds a deliberately malformed response for testing: "bogus" reverses the
     * bytes, "partial" keeps the first half, "big" repeats the response 1000 times.
     * Any other setting returns the real response unchanged.
     */
    private byte[] generateResponsePacket(String responsePacketSetting, byte[] realResponse) {

        byte[] response = realResponse;
        int i=0;
        if (responsePacketSetting.equalsIgnoreCase("bogus")) {
            response = new byte[realResponse.length];
            // Bytes are copied in reverse order, so [a,b,c] becomes [c,b,a].
            for (i=realResponse.length; i>0; i--) {
                response[response.length-i] = realResponse[i-1];
            }
        } else if (responsePacketSetting.equalsIgnoreCase("partial")) {
            // Integer division rounds down, so a 7-byte response keeps 3 bytes.
            response = new byte[realResponse.length/2];
            for (i=0; i<response.length; i++) {
                response[i] = realResponse[i];
            }
        } else if (responsePacketSetting.equalsIgnoreCase("big")) {
            int numOfResponses = 1000;
            // A 50-byte response grows to 50000 bytes.
            response = new byte[numOfResponses * realResponse.length];
            for (i=0; i<numOfResponses; i++) {
                System.arraycopy(realResponse, 0, response, realResponse.length*i, realResponse.length);
            }
        }       
        return response;
    }

 }
