package com.ibm.etill.visanetcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.visanetcassette.link.VirtualNetSSL;
import com.ibm.etill.visanetcassette.link.VisaNetLLPConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VisaNetHostSimulator implements VisaNetFormatConstants, VisaNetLLPConstants
{
    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static ThreadGroup visaNetHostThreadGroup = new ThreadGroup("ThreadGroup");
    
    public static Vector vOutstandingResponses = new Vector();
    
    long  connectionTimestamp;
    ServletOutputStream responseStream = null;
    ServletInputStream requestStream = null;
    
    /**
    * Simulates a connection/session with a VisaNet host.
    * @param req the incoming request carrying the packets.
    * @param res the response used to send the host's reply.
    */
    public VisaNetHostSimulator(HttpServletRequest req, HttpServletResponse res)
    {
        byte[] packet;
        
        try
        {
            requestStream = req.getInputStream();
            responseStream = res.getOutputStream();
            output("===================================");
            output("Received new connection");
            
            connectionTimestamp = System.currentTimeMillis();
            
            debugOutput("Reading initial packet bytes (parity removed)");
            packet = readPacketRemovingParity();
            
            // Packets shorter than three bytes are ignored, so packet[1] below always exists.
            if (packet.length >= 3)
            {
                // The byte after STX selects the protocol: 'T' starts a batch exchange with its
                // test record, 'D' an auth exchange.
                byte recordFormat = packet[1];
                if (recordFormat == 'T')
                {
                    handleBatchProtocol(packet, connectionTimestamp);
                }
                else if (recordFormat == 'D')
                {
                    handleAllAuthPackets(packet, connectionTimestamp);        
                }
                else
                {
                    output("Unknown record format received: " + (char)recordFormat + 
                        " (0x" + intToHex(recordFormat) + ")");
                }
                
            }
            else
            {
                output("Runt packet received and ignored.");
            }
            
        }
        catch (Throwable e)
        {
            System.out.println(msgHeaderThread() + e);
        }
    } // end VisaNetHostSimulator()
    
    private void closeStream() throws IOException {
        if (responseStream != null) {
            responseStream.close();
        }
    }
    
    /**
    * Controls output from within methods for debugging.
    * Message will be displayed if SimulatorServlet.DEBUG is true.
    */
    private void debugOutput(String message)
    {
        if (SimulatorServlet.DEBUG)
        {
            output(message);
        }
    }
    /**
    * Controls output from within methods for debugging.
    * Message will be displayed if SimulatorServlet.DEBUG is true.
    * No date or host info will be show at the beginning of the line.
    */
    private void debugOutputBare(String message)
    {
        // Bare output needs DEBUG on and QUIET off; it prints with no thread header and no
        // newline.
        if ((SimulatorServlet.DEBUG) && ! SimulatorServlet.QUIET)
        { 
            System.out.print(message);
        }
    }
    /**
    * Generate the bytes to respond to the host.  If the responsePacketSetting is not recognized, 
    * the realResponse is returned unchanged.
    * @return array of bytes to send to the host to use as a response
    * @param responsePacketSetting set to the simulator control value
    * @param realResponse the actual expected response packet bytes for the test request.
    */
    private byte[] generateResponsePacket(
                                        String responsePacketSetting,
                                        byte[] realResponse)
    {
        byte[] response = realResponse;
        int i = 0;
        
        // Names are compared case-insensitively; any other value returns the same array object,
        // not a copy.
        if (responsePacketSetting.equalsIgnoreCase("bogus"))
        {
            response = new byte[realResponse.length];
            // Reverses the packet: with length 4, i = 4..1 writes response[0..3] from
            // realResponse[3..0].
            for (i=realResponse.length; i>0; i--)
            {
                response[response.length-i] = realResponse[i-1];
            }
        }
        else if (responsePacketSetting.equalsIgnoreCase("partial"))
        {
            // Keeps the first half, rounded down; a 7-byte packet yields 3 bytes.
            response = new byte[realResponse.length / 2];
            for (i=0; i<response.length; i++)
            {
                response[i] = realResponse[i];
            }
        }
        else if (responsePacketSetting.equalsIgnoreCase("big"))
        {
            // Repeats the packet 1000 times back to back; a 60-byte response becomes 60000 bytes.
            int numOfResponses = 1000;
            response = new byte[numOfResponses * realResponse.length]; 
            for (i=0; i<numOfResponses; i++)
            {
                System.arraycopy(realResponse, 0, response, (realResponse.length * i), 
                    realResponse.length);
            }
        }
        
        return response;
    }
    
    /** 
    * Convenience method to get a JVM variable that has previously been declared with
    * a -D statement on the java command line.
    * @param defineName the name of the variable you are looking for
    * @return value of variable converted into an int.
    * @return -100000 if the variable wasn't declared
    * @throws IllegalArgumentException if the integer is not a valid integer
    * @see #getNonNegativeJVMDefine
    */
    private static int getIntJVMDefine(String defineName)
    {
        String property = System.getProperty(defineName);
        if (property != null)
        {
            try {
                return Integer.parseInt(property);
            }
            catch(NumberFormatException e)
            {
                System.out.println(msgErrorStatic() + "NonInteger -D" + defineName + " value specified");
                throw new IllegalArgumentException();
            }
        }
        else
        {
            // -100000 marks an absent define, so callers cannot tell it apart from an explicit -D
            // value of -100000.
            return -100000; // return default value if not stated
        }
    }
    
    /** 
    * Convenience method to get a JVM variable that has previously been declared with
    * a -D statement on the java command line.
    * @param defineName the name of the variable you are looking for
    * @return value of variable converted into an int.
    * @return -100000 if the variable wasn't declared
    * @throws IllegalArgumentException if the integer is not either a non-negative integer
    * or -100000
    * @see #getIntJVMDefine
    */
    private static int getNonNegativeJVMDefine(String defineName)
    {
        int value = getIntJVMDefine(defineName);
        // The absent marker is exempt from the negative check, so it passes through to the caller.
        if ((value != -100000) && (value < 0))
        {
            System.out.println(msgErrorStatic() + "Negative -D" + defineName + " value specified");
            throw new IllegalArgumentException();
        }
        return value;
    }
    
    /**
    * Handle an incoming FBP auth request.
    * @param initialPacket initial packet bytes for the auth packet.
    * This will be the entire packet if size 2 or more. Must be 
    * non-null and must be treated as read only, since it is used for multiple reads and write to the same attribute multiple  
    * times. If any changes to the original content is needed, consider use a clone of the array
    * @param connectionTimestamp timestamp for start of connection.
    * @exception IOException if a network error occurs.
    */
    private void handleAllAuthPackets(byte[] initialPacket, long connectionTimestamp) 
        throws IOException
    {
        byte[]                    authPacket = initialPacket;
        byte[]                    testPacket;
 
        debugOutputBare("\n");
        debugOutput("Got auth packet:\n" + 
            new ByteArray(authPacket).toString());
                    
        // Next packet should be a test control packet.....
        
        debugOutput("Reading test packet bytes (parity removed)");
        testPacket = readPacketRemovingParity();
        debugOutput("Got test packet:\n" + 
            new ByteArray(testPacket).toString());
                    
        VisaNetTestRecord tr=null;
        try {
            // The test record spans index 1 to length-2, skipping STX at the start and the LRC at
            // the end.
            tr = new VisaNetTestRecord(testPacket,
							    1, // First Byte is 1
							    testPacket.length-2); // Last Byte is second last (length : Length - Last)
        } catch (VisaNetFormatException e) {            
            System.out.println("Auth Test packet data is invalid.");
            e.printStackTrace();
			throw new IOException("Auth Test packet data is invalid.");
        } // catch
                    
        int delay = SimulatorServlet.defaultAuthDelay;
        
        // A non-numeric delay falls back to the default; a negative one reaches Thread.sleep,
        // which throws IllegalArgumentException.
        String strDelay = tr.getTestParameter( "$TEST.DELAYRESPONSE" );
        if ( strDelay != null ) {
            try {
                delay = Integer.parseInt( strDelay );
            } catch ( NumberFormatException e ) {
                // invalid delay, treat as if not specified
            }
        }                 
        
        String strDontRespond = tr.getTestParameter( "$TEST.DONTRESPOND" );
        // Only the exact string "1" suppresses the reply; any other value sends it.
        boolean dontRespond = (strDontRespond != null) && strDontRespond.equals("1");     
                    
        if (dontRespond){
        	// do not send the response
        }  else {
            // The response is built before the delay so that the sleep covers only the wait, not
            // the building.
            byte[] responseBytes = tr.getResponseBytes(1,2);
            debugOutput("Response bytes got for auth test are...." + new ByteArray(responseBytes).toString() );
	    
            // Check if we have to simulate a packet response failure.
            String generateResponse = tr.getTestParameter("$TEST.RESPONSEPACKET");
            if (generateResponse != null)
            {
                responseBytes = generateResponsePacket(generateResponse, responseBytes);
            }
            debugOutput("Response bytes got after generating response packet...." + new ByteArray(responseBytes).toString() );


            // Use the VirtualNetSSL.finalizePacket() in order to finalize the response buffer and attach the
            // correct LRC byte value.
            
			VirtualNetSSL.finalizePacket(responseBytes, (byte) 3);
            debugOutput("Response bytes got after finalize response packet...." + new ByteArray(responseBytes).toString() );
            
            debugOutput("delay to send the auth resposne for " +delay + "s");
            try {
                // The delay is in seconds; an interrupt cuts it short but the response is still
                // sent.
                Thread.sleep(delay*1000);
            } catch ( InterruptedException e ) {
                output("Caught exception when delaying auth response, continue to send response."   ); 
                output(e.toString());
            }
            debugOutput("about to send the auth response");
            sendResponse(responseBytes, "AUTH");
        }

    }
    
    
    /**
     * Handle an incoming FBP Batch protocol. To do this, we need to first get the test record and
     * the next packets and determine if it is an ADDITIONAL, or a TRAILER packet.
     * Stop waiting for anymore packets once you have received a TRAILER packet
     * @param initialPacket initial packet bytes for the batch test packet.
     * This will be the entire packet if size 2 or more.
     * Must be non-null and must be treated as read only, since it is used for multiple reads and write to the same attribute multiple  
     * times. If any changes to the original content is needed, consider use a clone of the array                   
     * @param connectionTimestamp timestamp for start of connection.
     * @exception IOException if a network error occurs.
     */
    private void handleBatchProtocol(byte[] initialPacket, long connectionTimestamp) 
        throws IOException
    {
        byte[]  packet; 
        packet = initialPacket;
                    
        // Since we got a test packet first, get the test packet info........
        VisaNetTestRecord tr=null;
        try {
            // The batch test record is the first packet of the connection, framed the same way as
            // the auth test packet.
            tr = new VisaNetTestRecord(packet,
							    1, 					// First Byte is 1
							    packet.length-2); 	// Last Byte is second last (length : Length - Last)
        } catch (VisaNetFormatException e) {            
            System.out.println("Batch Test packet data is invalid.");
            e.printStackTrace();
			throw new IOException("Batch Test packet data is invalid.");			
        } // catch

		ByteArray testRecordPacket =
			new ByteArray(packet);
		output("Got a batch test record packet: " + 
			testRecordPacket.toString());

            // Once you got a test record, get all further incoming packets till the trailer comes in
            packet = readPacketRemovingParity();
            ByteArray recordPacket = new ByteArray(packet);
            if (SimulatorServlet.DEBUG) {
	 		    output("Got a record:" + recordPacket.toString());
            }
	    
            // loop until you receive a TRAILER packet
            // Store the count of the number of packets received.
            int packetCount = 1;
            // Index 5 is read from every packet, so a record shorter than six bytes raises
            // ArrayIndexOutOfBoundsException, which is not an IOException and is caught only by
            // the constructor's Throwable handler.
            while (packet[5] != 'T') {
                packet = readPacketRemovingParity();
                packetCount++;
                recordPacket = new ByteArray(packet);
                if (SimulatorServlet.DEBUG) {
                    output("Got a record:" + recordPacket.toString());
                }
            }
            if (SimulatorServlet.DEBUG) {
                output("Out of the while loop as you received a trailer packet.." + packetCount);
            }                    

            // Batch replies use their own default delay, separate from the auth default.
            int delay = SimulatorServlet.defaultBatchResponseDelay;
        
        String strDelay = tr.getTestParameter( "$TEST.DELAYRESPONSE" );
        if ( strDelay != null ) {
            try {
                delay = Integer.parseInt( strDelay );
            } catch ( NumberFormatException e ) {
                // invalid delay, treat as if not specified
            }
        }                 
        
        String strDontRespond = tr.getTestParameter( "$TEST.DONTRESPOND" );
        boolean dontRespond = (strDontRespond != null) && strDontRespond.equals("1");     
                    
        if (dontRespond){
        	// do not send the response
        }  else {
            byte[] responseBytes = tr.getResponseBytes(1,2);
            debugOutput("Response bytes got for batch test are...." + new ByteArray(responseBytes).toString() );
	    
				// Check if we have to simulate a packet response failure.
				String generateResponse = tr.getTestParameter("$TEST.RESPONSEPACKET");
				if ( generateResponse != null ) {
					 responseBytes = generateResponsePacket(generateResponse, responseBytes);
				}
				debugOutput("Response bytes got after generating response packet...." + new ByteArray(responseBytes).toString() );


				// Use the VirtualNetSSL.finalizePacket() in order to finalize the response buffer and attach the
				// correct LRC byte value.

				VirtualNetSSL.finalizePacket(responseBytes, (byte) 3);

                debugOutput("Response bytes got after finalize batch test  are...." + new ByteArray(responseBytes).toString() );

                // delay the response....
            debugOutput("delay to send the batch resposne for " +delay + "s");
            
            try {
                // Interruption is logged and the response still goes out, matching the auth path.
                Thread.sleep(delay*1000);
			} catch ( InterruptedException e ) {
				output("Caught exception when delaying batch response, continue to send response."   ); 
				output(e.toString());
			}                    
            debugOutput("about to send the batch response");
                    
            sendResponse(responseBytes, "BATCH");
        }

    } // handleBatchProtocol


    /**
    * Convenience method to print out an integer in hex.
    * @param value an integer value.
    * @return a two character string containing useful info.
    */
    public static String intToHex(int value)
    {
        if ((value >=0) && (value <=255))
        {
            // Pads to two digits so 0x0a prints as "0a"; values outside 0..255 return an error
            // text in place of hex.
            return ((value < 16) ? "0" : "") + Integer.toHexString(value);
        }
        else
        {
            return "illegal value to convert to hex:" + value;
        }
    } // intToHex
    
    /**
    * Convenience method used by static code to print out a 
    * header string.  
    * @return a standard text to be prepended to error messages.
    */
    private static String msgErrorStatic()
    {
        return 
            "VisaNetHostSimulator Error: ";
    }
    
    /**
    * Convenience method used to print out a 
    * header string.  
    * @return a standard text to be prepended to System.out commands from this thread.
    */
    private String msgHeaderThread()
    {
        return 
            Thread.currentThread().getName() + ": ";
    }
    
    /**
    * Convenience method used to provide output to the user.  
    * @param message to be printed out.
    */
    private void output(String message)
    {
        // QUIET suppresses all normal output, including the DEBUG-gated messages routed through
        // here.
        if (! SimulatorServlet.QUIET)
        { 
            System.out.println(msgHeaderThread() + message);
        }
    }
    
    /**
    * Handles reading the next packet off the incoming connection.
    * Parity is removed from all incoming characters before testing them.
    * Should never be called if packet size is 0
    * @return the next packet read
    * @exception IOException on any other network error
    */
    private byte[] readPacketRemovingParity() throws IOException
    {
        ByteArrayOutputStream        baos = new ByteArrayOutputStream();
        int thebyte;
        
        // Step 1: read STX
        thebyte = (readUntilByteAvailable()) & 0x7f;
        baos.write(thebyte);
        debugOutputBare(intToHex(thebyte));
        // Any first byte other than STX aborts the read with an IOException; the offending byte is
        // still written to the buffer first.
        if (thebyte != STX)
        {
            if (SimulatorServlet.DEBUG)
            {
                output("Throwing exception because STX not received");
            }        
        throw new IOException("Read unexpected byte value " + 
                (char)thebyte + " (0x" + intToHex(thebyte) + ") on the socket connection.");
        }
        
        // Step 2: read to ETX or ETB
        thebyte = (readUntilByteAvailable()) & 0x7f;
        baos.write(thebyte);
        debugOutputBare(intToHex(thebyte));
        // The loop ends only on ETX (3) or ETB (23) after parity stripping; a stream that never
        // sends either blocks here or fails with end of stream.
        while ((thebyte != ETX) && (thebyte != ETB))
        {
            thebyte = (readUntilByteAvailable()) & 0x7f;
            baos.write(thebyte);
            debugOutputBare(intToHex(thebyte));
        }
        
        // Step 3: read LRC.
        thebyte = readUntilByteAvailable();
        baos.write(thebyte);
        debugOutputBare(intToHex(thebyte));
        debugOutputBare("\n");
                
        return baos.toByteArray();
        
    } // readPacketRemovingParity
    
    /**
    * Reads the next byte from the incoming request stream.
    * @return the next byte.
    * @exception IOException if the end of the stream is reached or another network error
    */
    private int readUntilByteAvailable() throws IOException
    {
        int thebyte = -2;
        long loopStartTime;
        int throwExceptionAfterNLoops = 1;
        loopStartTime = System.currentTimeMillis();
        // read() returns only -1 or 0..255, never -2, so this loop runs exactly once and blocks
        // inside read().
        while (thebyte == -2)
         {
                thebyte = requestStream.read();
        } 
        // A closed stream becomes an IOException, so callers never see -1 as a data byte.
        if (thebyte == -1)
        {
            throw new IOException("End of stream reached on the connection.");
        }
        return  thebyte;
    } // readUntilByteAvailable
    
		private void sendResponse(byte[] responseBytes, String protocol)
		    throws IOException
		{
		    try
		    {
		        byte[]    ba = responseBytes;
		        byte[]    baWithoutParity;
		        
		
		        baWithoutParity = new byte[ba.length];
		        
		        int i = 0;
		        // The parity-free copy is used only for logging and for reading the sequence
		        // number; the bytes actually sent keep their high bits.
		        for (i = 0; i < ba.length; i++) {
		            baWithoutParity[i] = (byte)(ba[i] & 0x7f);
		        }
		        
					String tsn;
		        
		        if (protocol.equals("AUTH")) {
					// Bounds come from ba.length, which equals the copy's length, so the LRC at
					// the end is excluded.
					tsn = VisaNetAuthResponse.getTransactionSequenceNumber
						(baWithoutParity,
						1, // First Byte to be used is the first byte in the array
						ba.length-2); // Last byte to be used: second last byte in the array (i.e. length - Last)
		            
		
		            output("<-- Auth response # " + tsn);
		        } else {
		            output("<-- Batch response");
		        }
		        
		        debugOutput("Sending " +
		            ((protocol.equals("AUTH")) ? "auth" : "batch") +
		            " response bytes: ");
		        if (SimulatorServlet.DEBUG) {
		            debugOutput((new ByteArray(baWithoutParity)).toString());
		        }
		        
		        
		        // The write and the close are the only output on this connection, so closing here
		        // ends the HTTP response; a second send would fail and be logged as an exception.
		        responseStream.write(ba);
		        System.out.println("About to flush response");
		        responseStream.close();
		        
		        System.out.println("After to flush response");
		        debugOutput("Sent response");
		    } catch (IOException e) {
		        output("Caught exception sending response: " + e);
		    }
		    
		} // sendResponse
    
    
} // class
