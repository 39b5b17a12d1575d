package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetCassette;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.VisaNetReturnCodes;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Data Capture via TCP/IP protocol.  This class is capable of sending a 
 * request and receiving a response from the FHMS batch host by using the 
 * IP protocol.  
 */

public class FHMSDataCaptureIP extends DataCaptureIP
	implements VisaNetConstants, VisaNetLLPConstants, VisaNetReturnCodes {

	private static String Copyright() {
  		return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation " +
    		"1997, 2001.  All Rights Reserved.  " +
    		" US Government Users Restricted Rights - Use, duplication or " +
    		" disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	}

	/** Waiting time for the Host to send the response, in ms */
	private final static int TIMER_T4 = 30000;


	// Number of retries for reading the batch response
	private final static int RETRIES_BATCH_RESPONSE = 4;

	private ReconnectableVisaNetClientSocket rSocket;

	public FHMSDataCaptureIP(VisaNetTCPParms tcpparms, VirtualNetIP vnip) {
		super(tcpparms, vnip);
	}

	/**
	 * Processes the request and returns an appropriate response object.
	 */
	public VisaNetBatchResponse settle(
		VisaNetBatchRequest request,
		boolean upperLevelRetryRequested)
		throws VisaNetNetworkingException {
		boolean testMode = VisaNetCassette.inTestMode();
		boolean recordBlocking = false;

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "FHMSDataCaptureIP.settleFHMS()");
		}

		try {
			// FHMS over IP uses application type '3'; a format error is only traced.
			request.setApplicationType('3');
		} catch (VisaNetFormatException e) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Unexpected error issuing setApplicationType on the request.");
			}
		}

		request.setRetryStateOn(upperLevelRetryRequested);

		//open a socket to the host
		rSocket = new ReconnectableVisaNetClientSocket(getFHMSBatchHost(), getSocksHost());
		// No-delay is enabled so each record, which is flushed on its own, is sent without waiting
		// to batch.
		rSocket.setTcpNoDelay(true);

		try {
			//Open the socket
			connectToVisaNetHostWithRetries(rSocket);

			//Send the request 
			byte[] responsePacket = sendSettlementRecordsToFHMS(request);
			VisaNetBatchResponse vnbr = null;

			try {
				// Offset 3 skips the two leading bytes and the STX that the reader keeps in the
				// packet.
				vnbr = new VisaNetBatchResponse(responsePacket, 3,responsePacket.length - 1);
			} catch (VisaNetFormatException e) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Unable to create response because of a format error in host data.");
				}
				throw new VisaNetNetworkingException((short) 30010);
			}

			if (Trace.isAnyoneTracing()) {
				Trace.traceFunctionExit("VisaNet", "FHMSDataCaptureIP.settleFHMS()");
			}

			rSocket.close();
			return vnbr;
		} catch (VisaNetNetworkingException e) {
			rSocket.close();
			throw e;
		}
	}

	private byte[] sendSettlementRecordsToFHMS(VisaNetBatchRequest request)
		throws VisaNetNetworkingException{

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "FHMSDataCaptureIP.sendSettlementRecordsToFHMS");
		}

		byte[] responsePacket = null;
		try {

			//Create the TCP/IP packet
			//send the Test Record. 
			if (request.getTestRecord() != null) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Sending Test record packet");
				}

				byte[] testPacket = request.getTestRecord().getBytes(false, 3, 1);
				VirtualNetIP.finalizePacketForFHMS(testPacket, (byte) 3);
				rSocket.write(testPacket);
				rSocket.flush();
			}


			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Sending header packet");
			}

			byte[] headerPacket = request.getHeaderRecord().getBytes(false, 3, 1);

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Header Rec Bytes : " + new String(headerPacket));
			}

			// Header, parameter and detail packets are finalized with 23; only the trailer uses 3,
			// after which the host response is read.
			VirtualNetIP.finalizePacketForFHMS(headerPacket, (byte) 23);

			rSocket.write(headerPacket);
			rSocket.flush();

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Sending parameter packet");
			}

			byte[] paramPacket = request.getParameterRecord().getBytes(false, 3, 1);

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Parameter Rec Bytes : " + new String(paramPacket));
			}

			VirtualNetIP.finalizePacketForFHMS(paramPacket, (byte) 23);

			rSocket.write(paramPacket);
			rSocket.flush();

			VisaNetRecord[] detailRecords = request.getDetailRecords();
			if (detailRecords != null) {
				for (int i = 0; i < detailRecords.length; i++) {
					VisaNetRecord detailRec = detailRecords[i];
					if (detailRec != null) {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Sending detail packet");
						}

						byte[] dtPacket = detailRec.getBytes(false, 3, 1);

						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Detail Rec Bytes : " + new String(dtPacket));
						}
						
						VirtualNetIP.finalizePacketForFHMS(dtPacket, (byte) 23);

						rSocket.write(dtPacket);
						rSocket.flush();
					}
				}
			}

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Sending trailer packet");
			}

			byte[] trailerPacket = request.getTrailerRecord().getBytes(false, 3, 1);

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Trailer Rec Bytes : " + new String(trailerPacket));
			}
						
			VirtualNetIP.finalizePacketForFHMS(trailerPacket, (byte) 3);

			rSocket.write(trailerPacket);
			rSocket.flush();
			
			//Read the response from the Host
			responsePacket = readFHMSBatchResponse();

		} catch (IOException e) {

			//Write to socket error
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Error writing settlement records.");
			}
			throw new VisaNetNetworkingException((short) 30002);
		}

			
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "FHMSDataCaptureIP.sendSettlementRecordsToFHMS");
		}
		return responsePacket;
	}

	/**
	 * Build the Response from an FHMS host.
	 * Parity bits are stripped and the first two bytes are skipped; the
	 * next byte must be STX, and we build the response packet by
	 * appending all the bytes read into a bytearray and stop
	 * reading when we find an ETX.
	 * Reading fails if no complete response arrives within T4.
	 */
	private byte[] readFHMSBatchResponse()
		throws IOException, VisaNetNetworkingException {

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "Waiting for batch response.");
		}
		//Part of timer T4.  Start reading.
		long startTime = System.currentTimeMillis();

		//Set timer T4 
		rSocket.setSoTimeout(TIMER_T4);

		//Holds the response message
		byte[] outputPacket = null;

		int retryCount = RETRIES_BATCH_RESPONSE;
		boolean done = false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//Append each byte to the byte array until you hit ETX
		boolean stxSeen = false;
		outputPacket = null;

		int loop = 0;
		while (outputPacket == null) {
			// A -2 return is neither buffered nor counted, so it does not use up the two skipped
			// leading bytes.
			int thebyte = readByteWithoutParity(rSocket);

			//if we did not play with the Timeout and the errors
			if (thebyte != -2) 
			{
				//Appending each successive byte to the buffer
				baos.write(thebyte);

				//Read until you find STX, and then read until the ETX
				if (baos.size() > MAX_RESPONSE_PACKET_SIZE) {
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "Batch response was too large");
					}
					throw new VisaNetNetworkingException((short) 30009);
				}

				// The first two bytes are buffered but not checked; the third byte must be STX,
				// otherwise 30007 is thrown.
				if (loop++ < 2) continue; //Skipping the ETB
							
				if (!stxSeen) 
				{
					if (thebyte == STX) 
					{
						stxSeen = true;
					} else {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug(
								"VisaNet",
								"Unexpected byte value received (decimal) "+thebyte);
						}
						throw new VisaNetNetworkingException(
							(short) 30007);
					}
				} else {
					if (thebyte == ETX) {
						// Out of the while loop, stop reading
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Got ETX, Stop reading");
						}

						baos.write(thebyte);
						//Set the final packet
						outputPacket = baos.toByteArray();
					}
				} //end stx already seen
			}//skip data for the time we were playing with the timeout

			// This check also runs on the pass that reads the ETX, so a complete response
			// finishing after T4 still fails with 30008.
			if ((System.currentTimeMillis() - startTime) > TIMER_T4) 
			{
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Reached time limit reading batch response");
				}
				throw new VisaNetNetworkingException((short) 30008);
			}

		} //end "while" reading message

		if ((Trace.isAnyoneTracing()) && (outputPacket != null)) {
			Trace.traceDebug(
				"VisaNet",
				"Host batch response bytes: "+new ByteArray(outputPacket).toString());
		}
		return outputPacket;
	} //end of method

}
