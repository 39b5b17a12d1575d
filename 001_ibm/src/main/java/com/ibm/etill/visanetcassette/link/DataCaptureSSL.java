package com.ibm.etill.visanetcassette.link;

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
import java.util.Enumeration;
import java.util.Vector;

/**
 * Data Capture (settlement) over SSL, using a VirtualNetSSL connection.
 */

public class DataCaptureSSL 
    implements VisaNetConstants, VisaNetLLPConstants, VisaNetReturnCodes {

	private static String Copyright() {
  		return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation " +
    		"1997, 2001.  All Rights Reserved.  " +
    		" US Government Users Restricted Rights - Use, duplication or " +
    		" disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	}

	/**
	 * Its tcpparms are read directly to choose the record format and the accepted response content
	 * type.
	 */
	private VirtualNetSSL virtualNetSSL = null;
	
	public DataCaptureSSL(VirtualNetSSL virtualNetSSL) {
		this.virtualNetSSL = virtualNetSSL;
	}


	/**
	 * Processes the request and returns an appropriate response object.
	 */
	public VisaNetBatchResponse settle(
		VisaNetBatchRequest request,
		boolean upperLevelRetryRequested)
		throws VisaNetNetworkingException {
		
		VisaNetSSLResponse vnsRes = null;

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "DataCaptureSSL.settle()");
		}

		//	prepare the request to be settled
		Vector settlementBlocks = null;

		try {
			// SSL settlement uses application type '1'; the FHMS IP path uses '3'. A format error
			// here is only traced, and settlement still goes ahead.
			request.setApplicationType('1');
		} catch (VisaNetFormatException e) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Unexpected error issuing setApplicationType on the request.");
			}
		}

		request.setRetryStateOn(upperLevelRetryRequested);
		request.setBlockingOn(true);

		//Finalize the packet according to Visa standards
		if (virtualNetSSL.tcpparms.getDestIsVisaNet() && (!VisaNetCassette.inTestMode())) {
			settlementBlocks = VirtualNetSSL.createSettlementBlocks(request);
		} else {
			settlementBlocks = createSettlementRecordsForFHMS(request);
		}

		// build the settlement message
		byte[] settlementPacket = null;
		try {
			settlementPacket = createSettlementMessage(settlementBlocks, request);
		} catch (IOException ioex) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "createSettlementMessage IOException");
			}
			throw new VisaNetNetworkingException((short) 30010);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "About to send settlement message");
			Trace.traceDebug("VisaNet", "Settlement Packet ="+settlementPacket);
		}
		vnsRes = virtualNetSSL.send("SETTLE", settlementPacket, "x-Visa-II/x-settle");
		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", 
			"DataCaptureSSL.settle(): "+
			"vnsRes = " 							+ 
			System.getProperty("line.separator") 	+
			vnsRes.getContentType()              	+ 
			System.getProperty("line.separator") 	+
			vnsRes.getResponseType()             	+ 
			System.getProperty("line.separator") 	+
			vnsRes.getMessage());
		}

		//The actual Response from the Host, in Byte[]
		byte[] responsePacket = null;

		// Process the response.
		String contentType = vnsRes.getContentType();
		// After processError returns, the error body goes through the same framing and LRC checks
		// as a normal response.
		if (contentType.equals("x-data/xact-error")) {
			// An error has occurred, so process it.

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Error returned in https response.");
			}

			responsePacket = vnsRes.getMessage();
			virtualNetSSL.processError(new String(responsePacket));

		} else if (
			(virtualNetSSL.tcpparms.getDestIsVisaNet()
				&& contentType.equals("x-data/xact-response"))
				|| (!virtualNetSSL.tcpparms.getDestIsVisaNet()
					&& contentType.toLowerCase().equals(
						"text/x-visa-ii/x-settle")))
		{

			responsePacket = vnsRes.getMessage();
		} else {
			// Not an error or the right content type
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", 
					"Received an unexpected mime type: "+contentType);
			}
			// Any other content type is rejected before parsing, with 30021.
			throw new VisaNetNetworkingException((short) 30021);
		}

		byte[] responsePacketBytes = responsePacket;
		// some wrapping processing on the response packet
		byte[] finalPacket = processResponsePacket(responsePacketBytes);

		// create the batchResponse object
		VisaNetBatchResponse vnbr = null;
		try {
			// Skips the leading STX and the trailing LRC; for a 10-byte packet this passes indexes
			// 1 to 8, which include the ETX.
			vnbr =
				new VisaNetBatchResponse(
					finalPacket,
					1,
					finalPacket.length - 2);
		} catch (VisaNetFormatException e) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Unable to create response because of a format error in host data.");
			}
			throw new VisaNetNetworkingException((short) 30010);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "DataCaptureSSL.settle()");
		}

		return vnbr;
	}

	/**
	 * returns a stripped down version of the response from Visanet
	 */
	private byte[] processResponsePacket(
		byte[] responsePacket)
		throws VisaNetNetworkingException {
			
		// Stays null unless both the ETX and the byte after it are found, and a null here is
		// rejected with 30007.
		byte[] outputPacket = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//Append each byte to the byte array until you hit ETX
		int i = 0;
		byte[] finalPacket = null;

		boolean stxSeen = false;
		for (i = 0; i < responsePacket.length; i++) {
			int thebyte = responsePacket[i];

			//Remove parity bits
			thebyte = thebyte & 0177;
			//Appending each successive byte to the buffer
			baos.write(thebyte);

			//Read until you find STX, and then read until the ETX
			if (!stxSeen) {
				// The very first byte must be STX, otherwise 30007 is thrown; no leading bytes are
				// skipped here, unlike the FHMS IP reader.
				if (thebyte == STX) {
					stxSeen = true;
				}
				else {
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", 
						"Unexpected byte value received = "+thebyte);
					}
					throw new VisaNetNetworkingException((short) 30007);
				}
			}
			else {
				if (thebyte == ETX) {
					// Out of the for loop, stop reading. 
					// The LRC byte is next
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "Got ETX, now reading LRC byte");
					}
					// No LRC byte after ETX: leave the packet unset
					if (i + 1 >= responsePacket.length) {
						break;
					}
					// The LRC byte is appended without parity stripping, and any bytes after it
					// are ignored.
					thebyte = responsePacket[i + 1];
					baos.write(thebyte);

					//Set the final packet
					outputPacket = baos.toByteArray();
							
					break;
				}
			} //end stx already seen
		} //end main for loop

		// make sure a valid packet was formed.
		if (outputPacket == null) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Unexpected byte value received");
			}
			throw new VisaNetNetworkingException((short) 30007);
		}

		// Lrc checks:
		byte computedLRC =
			VirtualNet.computeLRC(
				outputPacket,
				1,
				outputPacket.length - 2,
				false);
		byte receivedLRC = outputPacket[outputPacket.length - 1];
		if (computedLRC != receivedLRC) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "LRC checks failed on batch response.");
			}
			throw new VisaNetNetworkingException((short) 30014);
		}
		
		return outputPacket;
	}

	/**
	 * Append all the settlement blocks to a byteArrayOutputStream
	 */
	private byte[] createSettlementMessage(
		Vector blocksToSend,
		VisaNetBatchRequest request)
		throws IOException{

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "DataCaptureSSL.createSettlementMessage");
		}

		byte[] bytes = null;

		ByteArrayOutputStream settlementMessage = new ByteArrayOutputStream();
			
		// First write the test record if test mode is on
		if (VisaNetCassette.inTestMode() && (request.getTestRecord() != null)) { 	
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Prepending Test record to settlement message");
			}
			byte[] testTransPacket = request.getTestRecord().getBytes(false, 1, 2);

			VirtualNet.finalizePacket(testTransPacket, (byte) 3);  

			settlementMessage.write(testTransPacket);
		}

		Enumeration blocks = blocksToSend.elements();

		while (blocks.hasMoreElements()) {
			byte[] blockBytes = (byte[]) blocks.nextElement();
			settlementMessage.write(blockBytes);	
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "DataCaptureSSL.createSettlementMessage");
		}

		// The blocks are concatenated in Vector order, so the header, parameter, detail and
		// trailer order set by the builder is kept.
		bytes = settlementMessage.toByteArray();
		settlementMessage.flush();
		settlementMessage.close();
		return bytes;
	}

	/**
	 * Builds the Header Record, Param Record, detail records
	 * and trailer record blocks for an FHMS host
	 */
	private Vector createSettlementRecordsForFHMS(VisaNetBatchRequest request) 
		throws VisaNetNetworkingException{

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "DataCaptureSSL.createSettlementRecordsForFHMS");
		}
		Vector blocks = new Vector();
		byte[] bytes = null;

		try {
			//Append Header record
			byte[] headerBytes = request.getHeaderRecord().getBytes(false, 1, 2);

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", 
					"Adding Header Rec Bytes : " + new String(headerBytes));
			}

			// Every block except the trailer is finalized with 23; only the trailer gets 3.
			VirtualNet.finalizePacket(headerBytes, (byte) 23);
			blocks.addElement((Object) headerBytes);


			//Append Parameter Record
			byte[] paramPacket = request.getParameterRecord().getBytes(false, 1, 2);
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", 
					"Adding Parameter Rec Bytes : " + new String(paramPacket));
			}

			VirtualNet.finalizePacket(paramPacket, (byte) 23);
			blocks.addElement((Object) paramPacket);

			//Append Detail records
			VisaNetRecord[] detailRecords = request.getDetailRecords();
			if (detailRecords != null) {
				for (int i = 0; i < detailRecords.length; i++) {
					VisaNetRecord detailRec = detailRecords[i];
					// Null entries are skipped, and a null array sends no detail blocks, so
					// header, parameter and trailer are always present.
					if (detailRec != null) {
						byte[] dtPacket = detailRec.getBytes(false, 1, 2);
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", 
								"Adding detail Rec Bytes : " + new String(dtPacket));
						}


						VirtualNet.finalizePacket(dtPacket, (byte) 23);
						blocks.addElement((Object) dtPacket);
					}
				}

			}

			//Append Trailer Record
			byte[] trailerPacket = request.getTrailerRecord().getBytes(false, 1, 2);
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", 
					"Adding Trailer Rec Bytes : " + new String(trailerPacket));
			}

			VirtualNet.finalizePacket(trailerPacket, (byte) 3);
			blocks.addElement((Object) trailerPacket);

		} catch (Exception e) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", 
					"Unable to create response because of a format error in host data.");
			}
			throw new VisaNetNetworkingException((short) 30010);
		}
			
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "DataCaptureSSL.createSettlementRecordsForFHMS");
		}
		
		return (blocks);

	}
	
	
	
} // class DataCaptureSSL
