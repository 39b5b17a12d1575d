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
import java.util.Iterator;
import java.util.Vector;

/**
 * This class implements a TCP link to a VisaNet host (aka
 * Visa Data Capture or Vital Data Capture host) used for
 * settlement.
 */
public class VitalDataCaptureIP extends DataCaptureIP implements VisaNetConstants, VisaNetLLPConstants, VisaNetReturnCodes {
	

	//////////////////////////////////////////////
	// Constant definitions.
	//////////////////////////////////////////////
	
	// Timer values in milliseconds
	
	private static final int TIMER_T1 = 15000;
	private static final int TIMER_T2 = 16000;
	private static final int TIMER_T3 = 4000;
	private static final int TIMER_T4 = 30000;
	
	/**
	 * These counts are resends allowed after a NAK, so a packet is sent at most four times.
	 */
	private static final int RETRIES_SETTLE_RECORD = 3;
	/**
	 * This is how many times a response with a bad LRC gets a NAK, so the response is read at most
	 * five times.
	 */
	private static final int RETRIES_BATCH_RESPONSE = 4;
	
	//////////////////////////////////////////////
	// Member variables.
	//////////////////////////////////////////////
	
	private ReconnectableVisaNetClientSocket rSocket;
	private byte[] earlyResponse;
	
	/**
	 */
	public VitalDataCaptureIP(VisaNetTCPParms tcpparms, VirtualNetIP vnip) {
		super(tcpparms, vnip);
	}
	
	/**
	 * This method is called to send a settlement batch
	 * to the Visanet Settlement Host.
	 * 
	 * @param request	The batch to be settled
	 * @param upperLevelRetryRequested	Whether this is a retry of an earlier attempt
	 * @return A VisaNetBatchResponse instance.
	 * @exception VisaNetNetworkingException
	 * 	if a link error occurs 
	 */
	public VisaNetBatchResponse settle(VisaNetBatchRequest request, boolean upperLevelRetryRequested) throws VisaNetNetworkingException {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "VitalDataCaptureIP.settle()");
		}
		
		Vector settlementBlocks = null;
		byte[] responsePacket;
		boolean inTestMode = VisaNetCassette.inTestMode();
		// Test mode sends one record per packet. Otherwise the records are packed into blocks.
		boolean recordBlocking = !inTestMode;
		
		try {
			request.setApplicationType('3');
		} catch (VisaNetFormatException e) {
			// This is unexpected but we are really just trying to
			// prepare the bits for blocking packaging and don't really
			// care if the application type is right or not so just keep going.
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Unexpected error issuing setApplicationType on the request.");
			}
		}
		
		// This must be set before the blocks are built, so the retry state is carried in the
		// packaged data.
		request.setRetryStateOn(upperLevelRetryRequested);
		if (recordBlocking) {
			request.setBlockingOn(true);
			settlementBlocks = VirtualNet.createSettlementBlocks(request);
		}
		
		// A new socket is made for every settle call. The rSocket field is shared, so one instance
		// must not settle two batches at the same time.
		rSocket = new ReconnectableVisaNetClientSocket(getVisaNetHost(), getSocksHost());
		rSocket.setTcpNoDelay(true);
		
		try {
			connectToVisaNetHostWithRetries(rSocket);
			
			// Send the settlement blocks.
			// Note that if the response is received early it is
			// handled by the BatchResponseReceivedEarlyException
			// handler below.
			responsePacket = null;
			if (recordBlocking) {
				responsePacket = sendSettlementBlocks(settlementBlocks, request);
			} else {
				responsePacket = sendSettlementRecords(request);
			}
			
			// OK the response was received so send the ACK
			// as required by the protocol then close the link.
			sendAckAndClose();
		
			VisaNetBatchResponse vnbr = null;
			try {
				// The response starts with an STX and ends with an LRC. Offset 1 and length minus
				// 2 pass only the message body between them.
				vnbr = new VisaNetBatchResponse(responsePacket, 1, responsePacket.length - 2);	
			} catch (VisaNetFormatException e) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Unable to create response because of a format error in host data.");
				}
				throw new VisaNetNetworkingException((short) 30010);
			}
			
	
			if (Trace.isAnyoneTracing()) {
				Trace.traceFunctionExit("VisaNet", "VitalDataCaptureIP.settle()");
			}
		
			return vnbr; 
			
		} catch (BatchResponseReceivedEarlyException e) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Received batch response early.");
			}
			
			// Just respond w/ ACK.
			sendAckAndClose();
			
			
			VisaNetBatchResponse vnbr2 = null;
			try {
				// earlyResponse is set by receiveNextAckOrBel just before it throws, so it is
				// never null on this path.
				vnbr2 = new VisaNetBatchResponse(earlyResponse, 1, (earlyResponse.length - 2));	
			} catch (VisaNetFormatException e2) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Unable to create response because of a format error in host data.");
				}
				throw new VisaNetNetworkingException((short) 30010);
			}
			
	
			if (Trace.isAnyoneTracing()) {
				Trace.traceFunctionExit("VisaNet", "VitalDataCaptureIP.settle()");
			}
		
			return vnbr2; 
		} catch (VisaNetNetworkingException e3) {
			// Handle any error by sending a DLE EOT sequence 
			// before rethrowing the error
			rSocket.closeSendingDLEandEOT();
			throw e3;
		}
		
	}
	
	/*
	 * Sends the ACK and closes the link.
	 */
	private void sendAckAndClose() throws VisaNetNetworkingException {
		// Send an ACK byte back to the host.
		try {
			byte[] outACK = new byte[] { ACK };
			
			rSocket.write(outACK);
			rSocket.flush();
		} catch (IOException e2) {
			throw new VisaNetNetworkingException((short) 30002);
		}

		rSocket.close();	
	}
	
	/*
	 * Uses record blocking to get the settlement data to 
	 * the host.
	 */
	private byte[] sendSettlementBlocks(Vector aVector, VisaNetBatchRequest request)
			throws VisaNetNetworkingException, BatchResponseReceivedEarlyException {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "VitalDataCaptureIP.sendSettlementBlocks");
		}
		byte[] responsePacket = null;
			
		try {
			// Send the test record if there is one
			if (request.getTestRecord() != null) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Sending Test record packet");
				}
				// The test record is sent without waiting for an ACK/BEL. The next packet goes out
				// right after it.
				byte[] testPacket = request.getTestRecord().getBytes(false, 1, 2);
				VirtualNet.finalizePacket(testPacket, ETX);
				rSocket.write(testPacket);
	 			rSocket.flush();			
			}
		
			// Send the blocks
	 		Iterator blocks = aVector.iterator();
	 		while (blocks.hasNext()) {
	 			byte[] blockBytes = (byte[])blocks.next();
	 			rSocket.write(blockBytes);
	 			rSocket.flush();
	 			
	 			if (Trace.isAnyoneTracing()) {
	 				Trace.traceDebug("VisaNet", "Settlement block sent.");
	 			}
	 			
	 			// If there is more data then wait for an ACK/BEL for this block.
	 			if (blocks.hasNext()) {
	 				receiveNextAckOrBel(blockBytes);
	 			}
	 		}
 			
	 		// Read the DC2 and the VisaNet batch response.
	 		responsePacket = readDC2AndBatchResponse((byte[])aVector.get(aVector.size()-1));
			
		} catch (IOException ioe2) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Error writing settlement records.");
			}
			throw new VisaNetNetworkingException((short) 30002);
		}
			
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "VitalDataCaptureIP.sendSettlementBlocks");
		}
		return responsePacket;
	}
	
	/*
	 * Sends the settlement records one at a time,
	 * without record blocking.
	 */
	private byte[] sendSettlementRecords(VisaNetBatchRequest request) 
			throws VisaNetNetworkingException, BatchResponseReceivedEarlyException {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("VisaNet", "VitalDataCaptureIP.sendSettlementRecords");
		}
		byte[] responsePacket = null;
		
		try {				
			
			// Send the test record if there is one
			if (request.getTestRecord() != null) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Sending Test record packet");
				}
				byte[] testPacket = request.getTestRecord().getBytes(false, 1, 2);
				VirtualNet.finalizePacket(testPacket, ETX);
				rSocket.write(testPacket);
	 			rSocket.flush();			
			}
		
			// Send the header
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Sending header packet");
			}
	 		byte[] headerPacket = request.getHeaderRecord().getBytes(false, 1, 2);
	 		// Intermediate records end in ETB. Only the trailer and the standalone test record end
	 		// in ETX.
	 		VirtualNet.finalizePacket(headerPacket, ETB);
	 		rSocket.write(headerPacket);
	 		rSocket.flush();
	 	
	 		receiveNextAckOrBel(headerPacket);
	 		
	 		// Send the parameter record.
	 		if (Trace.isAnyoneTracing()) {
	 			Trace.traceDebug("VisaNet", "Sending parameter packet");
	 		}
	 		byte[] parmPacket = request.getParameterRecord().getBytes(false, 1, 2);
	 		VirtualNet.finalizePacket(parmPacket, ETB);
	 		rSocket.write(parmPacket);
	 		rSocket.flush();
	 		
	 		receiveNextAckOrBel(parmPacket);
	 		
	 		// And all the detail records one by one w/ ACK/BELs.
	 		VisaNetRecord[] detailRecords = request.getDetailRecords();
	 		// A null array or a null entry is skipped, so the header, parameter and trailer still
	 		// go out.
	 		if (detailRecords != null)
	 		for (int i = 0; i < detailRecords.length; i++) {
	 			VisaNetRecord detailRecord = detailRecords[i];
	 			if (detailRecord != null) {
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Sending detail packet");
	 				}
	 				byte[] detailPacket = detailRecord.getBytes(false, 1, 2);
	 				VirtualNet.finalizePacket(detailPacket, ETB);
	 				rSocket.write(detailPacket);
	 				rSocket.flush();
	 				
	 				receiveNextAckOrBel(detailPacket);
	 			}
	 		}
	 		
	 		// Finally send the trailer record.
	 		if (Trace.isAnyoneTracing()) {
	 			Trace.traceDebug("VisaNet", "Sending trailer packet");
	 		}
	 		byte[] trailerPacket = request.getTrailerRecord().getBytes(false, 1, 2);
	 		VirtualNet.finalizePacket(trailerPacket, ETX);
	 		rSocket.write(trailerPacket);
	 		rSocket.flush();
	 		
	 		// Read the DC2 and the VisaNet batch response.
	 		responsePacket = readDC2AndBatchResponse(trailerPacket);
			
		} catch (IOException ioe2) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("VisaNet", "Error writing settlement records.");
			}
			throw new VisaNetNetworkingException((short) 30002);
		}
			
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "VitalDataCaptureIP.sendSettlementRecords");
		}
		return responsePacket;
	}
	
	
	/*
	 * Reads the DC2 and the following batch response message.
	 * 
	 * @param packetContainingTrailer The packet to resend if the host NAKs it.
	 */
	private byte[] readDC2AndBatchResponse(byte[] packetContainingTrailer) throws VisaNetNetworkingException, BatchResponseReceivedEarlyException {
		byte[] response = null;

		// T4 (30000 ms) limits each wait for DC2. It is reapplied only when this method starts,
		// not after each NAK resend.
		rSocket.setSoTimeout(TIMER_T4);
		int retries = RETRIES_SETTLE_RECORD;	
 		boolean done = false;
 		
 		if (Trace.isAnyoneTracing()) {
 			Trace.traceFunctionEntry("VisaNet", "VitalDataCaptureIP.readDC2AndBatchResponse");
 		}
	
 		while (!done) {
 			long startTime = System.currentTimeMillis();
 			
	 		try {
	 			if (Trace.isAnyoneTracing()) {
	 				Trace.traceDebug("VisaNet", "Attempting to read DC2 byte");
	 			}
	 			
	 			int thebyte = readByteWithoutParity(rSocket);
	 			// -2 signals a socket read timeout
	 			if (thebyte == -2) {
	 				// No response by T4 timeout
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Took too long to get DC2 from VisaNet host.");
	 				}
	 				throw new VisaNetNetworkingException((short) 30008);
	 			} else if (thebyte == DC2) {
	 				// Host responded w/ the batch response
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Got the DC2 as expected.");
	 				}
	 				done = true;
	 				// Passes what is left of the T4 window, not a fresh T4. For example, a DC2
	 				// that arrives 12000 ms into the 30000 ms wait leaves 18000 ms to read the
	 				// response.
	 				response = readBatchResponse(false, TIMER_T4 - (System.currentTimeMillis() - startTime));
	 			} else if (thebyte == NAK) {
	 				// Three NAKs get a trailer resend each, and a fourth ends the settlement.
	 				if (retries > 0) {
	 					retries--;
	 					if (Trace.isAnyoneTracing()) {
	 						Trace.traceDebug("VisaNet", "Host didn't like the trailer record.  Resend the record.");
	 					}
	 					rSocket.write(packetContainingTrailer);
	 					rSocket.flush();
	 				} else {
	 					if (Trace.isAnyoneTracing()) {
	 						Trace.traceDebug("VisaNet", "Host didn't like LRC/parity of trailer record.  Retries exhausted.");
	 					}
	 					throw new VisaNetNetworkingException((short) 30013);	
	 				}
	 			} else if (thebyte == STX) {
	 				// Host sent its response early.
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Response received early ... but handling it.");
	 				}
	 				done = true;
	 				// The host skipped the DC2 and started the response directly, so the STX is
	 				// already read.
	 				response = readBatchResponse(true, TIMER_T4 - (System.currentTimeMillis() - startTime));
	 			} else {
	 				// Hey whats this byte which doesn't meet any
	 				// of the expectations?
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Unexpected byte value " + thebyte + " received");
	 				}
	 				throw new VisaNetNetworkingException((short) 30007);
	 			} 
	 			
	 		} catch (java.io.IOException ioe1) {
	 			// this would be a socket read exception
	 				if (Trace.isAnyoneTracing()) {
	 					Trace.traceDebug("VisaNet", "Socket read failed reading DC2.");
	 			}
	 			throw new VisaNetNetworkingException((short) 30003);
	 		}
 		}
 		
 		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("VisaNet", "VitalDataCaptureIP.readDC2AndBatchResponse");
		}
 		
 		return response;
	}
	
	/*
	 * Reads the batch response message.  The parameter 'earlyBatchResponse'
	 * is set when the STX byte indicating a message start was already read
	 * from the data stream prematurely.
	 * 
	 * By the time this method is called the DC2 or STX byte has already been read 
	 * from the input stream.
	 * 
	 * @param earlyBatchResponse	Indicates if the STX byte was already read
	 * at the time this method was called.
	 * @param timerLeft			The amount of time left on the timer used for this action.
	 */
	private byte[] readBatchResponse(boolean earlyBatchResponse, long timerLeft) 
		throws IOException, VisaNetNetworkingException {

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "Waiting for batch response w/ " + timerLeft + " milliseconds " +
					"left to receive it.");
		}
		
		long startTime = System.currentTimeMillis();
		// A 100 ms socket timeout lets the loop wake often and check the overall deadline itself.
		// A single read blocking for the full timerLeft would overrun it.
		rSocket.setSoTimeout(100);
		
		byte[] outputPacket = null;
		int retries = RETRIES_BATCH_RESPONSE;
		boolean done = false;
		
		while (!done) {
						
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A read that begins early was triggered by an STX already taken off the stream. That
			// byte is put back at index 0 so the packet layout is the same in both cases and the
			// LRC offset of 1 stays correct.
			if (earlyBatchResponse) {
				baos.write(STX);
			}
			
			boolean stxSeen = earlyBatchResponse;
		
			outputPacket = null;
			while (outputPacket == null) {
				int thebyte = readByteWithoutParity(rSocket);
				// -2 signals a socket read timeout
				if (thebyte != -2) {
					baos.write(thebyte);
					
					// This caps a runaway stream at 1000 bytes, so an unframed or endless input
					// fails instead of growing without bound.
					if (baos.size() > MAX_RESPONSE_PACKET_SIZE) {
						// Should tell us something is whacked
						// and this isn't the batch response.
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Batch response was too large");
						}
						throw new VisaNetNetworkingException((short) 30009);
					}
					
					if (!stxSeen) {
						if (thebyte == STX) {
							stxSeen = true;
						} else {
							// Hey whats this byte which doesn't meet any
							// of the expectations?
							if (Trace.isAnyoneTracing()) {
								Trace.traceDebug("VisaNet", "Unexpected byte value received (decimal) " + thebyte);
							}
							throw new VisaNetNetworkingException((short) 30007);
						} 
					} else {
						if (thebyte == ETX) {
							// Grab the LRC, gotta check to make sure its there otherwise
							// block and read.
							if (Trace.isAnyoneTracing()) {
								Trace.traceDebug("VisaNet", "Got ETX, now reading LRC byte");
							}

							thebyte = rSocket.readByte(getVirtualSocketNumber());
							
							// The byte after ETX is read raw, not through readByteWithoutParity,
							// because it is the LRC. The loop keeps polling on -2 until timerLeft
							// has passed since this method started.
							while (thebyte == -2) {
								thebyte = rSocket.readByte(getVirtualSocketNumber());

								if (System.currentTimeMillis() - startTime > timerLeft) {
									if (Trace.isAnyoneTracing()) {
										Trace.traceDebug("VisaNet", "Timed out waiting for LRC byte.");
									}
									throw new VisaNetNetworkingException((short) 30008);
								}
							}
								
							baos.write(thebyte);
							
							// Transfer the bits to the response output stream.
							outputPacket = baos.toByteArray();
						}
					}
				}
				
				// Check for time out here and throw exception and exit
				// if the time limit has been reached.
				if (System.currentTimeMillis() - startTime > timerLeft) {
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "Reached time limit reading batch response");
					}
					throw new VisaNetNetworkingException((short) 30008);
				}
				
			}
			
			// Check the LRCs to make sure we are good back here.
			byte computedLRC = VirtualNet.computeLRC(outputPacket, 1, outputPacket.length - 2, false);
			byte receivedLRC = outputPacket[outputPacket.length-1];
			
			if (computedLRC == receivedLRC) {
				// Great we are done.
				done = true;
			} else {
				// Figure out what to do with the LRC check failure
				if (retries > 0) {
					retries--;
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "LRCs didn't match send NAK and read response again.");
					}
					// Reset the timer left
					timerLeft = TIMER_T4;
					// Send the NAK and then read again.
					byte[] outNAK = new byte[] { NAK };
					rSocket.write(outNAK);
					rSocket.flush();
					// The resent response carries its own STX.
					earlyBatchResponse = false;
				} else {
					// Out of luck ... just drop the transaction.
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "LRC checks failed on batch response. Retries exhausted.");
					}
					throw new VisaNetNetworkingException((short) 30014);
				}
			}
		}
		
		if (Trace.isAnyoneTracing() && outputPacket != null) {
			Trace.traceDebug("VisaNet", "Host batch response bytes: " + (new ByteArray(outputPacket).toString()));
		}
		
		return outputPacket;
	}
	
	// This says that the next byte read is expected
	// to be an ACK.
	private boolean AckNext = true;
	
	/*
	 * Waits for the ACK or BEL acknowledging the last packet
	 * sent.  The host alternates ACK and BEL bytes, so the
	 * client and host must stay in lockstep.
	 */
	private void receiveNextAckOrBel(byte[] lastPacketSent) throws VisaNetNetworkingException, BatchResponseReceivedEarlyException {
		
		final int STATE_T2_TIMER_STARTED = 1;
		final int STATE_T3_TIMER_STARTED = 2;
	
		// T2 (16000 ms) waits for an acknowledgement. If it runs out, one ENQ is sent and T3 (4000
		// ms) follows. A second silence ends the settlement.
		rSocket.setSoTimeout(TIMER_T2);
		
		int state = STATE_T2_TIMER_STARTED;
		int retries = RETRIES_SETTLE_RECORD;
		boolean done = false;
		while (!done) {
			try {
				// Read the response
				int thebyte = readByteWithoutParity(rSocket);
		
				// -2 signals a socket read timeout
				if (thebyte == -2) {
					if (state == STATE_T2_TIMER_STARTED) {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Host not responding. Send terminal ENQ");
						}
					
						// Host didn't respond so send a terminal ENQ
						// and set the timer to T3.
						state = STATE_T3_TIMER_STARTED;
						rSocket.setSoTimeout(TIMER_T3);
						rSocket.write(ENQ);
						rSocket.flush();
					} else {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Host didn't respond to settlement record or terminal ENQ.");
						}
						throw new VisaNetNetworkingException((short) 30008);
					}
				} else if ((thebyte == ACK || thebyte == BEL)) {					
					// Java's && binds tighter than ||, so this accepts ACK when an ACK is due or
					// BEL when a BEL is due. The flag flips only on a match, so every later packet
					// on this instance is checked against the same alternation.
					if (AckNext && thebyte == ACK || !AckNext && thebyte == BEL) {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet",
									"Read " + (AckNext ? "an ACK" : "a BEL"));
						}
						
						AckNext = !AckNext;
						// Done waiting get out of here.
						done = true;
					} else if (state == STATE_T3_TIMER_STARTED) {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Host responded to terminal ENQ by requesting a resubmit of last record.");
						}
						
						// Host wants this record sent again so go
						// back into T2 state.
						state = STATE_T2_TIMER_STARTED;
						rSocket.setSoTimeout(TIMER_T2);
						rSocket.write(lastPacketSent);
						rSocket.flush();
					} else {
						// We are out of sequence.
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Out of sequence ack/bel byte received: (decimal): " +
									thebyte);
						}
						throw new VisaNetNetworkingException((short) 30007);
					}
				} else if (thebyte == NAK) {
					// Got a NAK ... resend the last packet.
					if (retries > 0) {
						retries--;
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Host didn't like LRC/parity of settlement record.  Resend the record.");
						}
						
						// Go back into T2 wait mode before retrying
						state = STATE_T2_TIMER_STARTED;
						rSocket.setSoTimeout(TIMER_T2);
						rSocket.write(lastPacketSent);
						rSocket.flush();
					} else {
						if (Trace.isAnyoneTracing()) {
							Trace.traceDebug("VisaNet", "Host didn't like LRC/parity of settlement record.  Retries exhausted.");
						}
						throw new VisaNetNetworkingException((short) 30013);	
					}
				} else if (thebyte == STX) {
					// Host sent its response early.
					// Read the batch response now and hand it back
					// to the caller through the exception.
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "Read STX early for incoming batch response.");
					}
					// Restart timer at T4 for reading batch response
					earlyResponse = readBatchResponse(true, TIMER_T4);
					throw new BatchResponseReceivedEarlyException();
				} else {	
					// Hey whats this byte which doesn't meet any
					// of the expectations?  Ignore it and keep reading.
					if (Trace.isAnyoneTracing()) {
						Trace.traceDebug("VisaNet", "Read an unexpected byte value (decimal): " + thebyte);
					}
				}
			} 
			catch (java.io.IOException ioe1) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Got IOException reading ACK/BEL");
				}
				throw new VisaNetNetworkingException((short) 30003);
			}
		}
	}
	
	/**
	 * Thrown when the batch response is received before the
	 * last record has been acknowledged.  The response itself
	 * is kept in earlyResponse.
	 */
	private class BatchResponseReceivedEarlyException extends Exception {
	}

}
