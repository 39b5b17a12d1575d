package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.VisaNetReturnCodes;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Superclass for Data Capture protocols over IP.
 * Subclasses should be provided for each link layer protocol.
 */

public abstract class DataCaptureIP 
	implements VisaNetConstants, VisaNetLLPConstants, VisaNetReturnCodes {

	/**
	 * Kept as a private method so the notice sits in the class without adding to its public
	 * surface.
	 */
	private static String Copyright() {
  		return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation " +
    		"1997, 2001.  All Rights Reserved.  " +
    		" US Government Users Restricted Rights - Use, duplication or " +
    		" disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	}

	/**
	 * Supplies the host, SOCKS and destination settings; the getters below read through it on
	 * every call.
	 */
	private VisaNetTCPParms tcpparms;
	private VirtualNetIP virtualNetIP;
	private byte[] earlyResponse;
	/**
	 * Set only by a successful connectToVisaNetHostWithRetries; every later read passes it to the
	 * socket.
	 */
	private int virtualSocketNumber;

	public DataCaptureIP(VisaNetTCPParms tcpparms, VirtualNetIP vnip) {
		this.tcpparms = tcpparms;
		this.virtualNetIP = vnip;
	}
	
	protected int getVirtualSocketNumber() {
		return virtualSocketNumber;
	}

	protected TcpipHost getFHMSBatchHost() {
		return tcpparms.getFhmsBatchHost();
	}

	protected TcpipHost getSocksHost() {
		return tcpparms.getSocksHost();
	}

	protected TcpipHost getVisaNetHost() {
		return tcpparms.getVisaNetHost();
	}

	/**
	 * Processes the request and returns an appropriate response object.
	 */
	public abstract VisaNetBatchResponse settle(
		VisaNetBatchRequest request,
		boolean upperLevelRetryRequested)
		throws VisaNetNetworkingException;


	/**
	 * The goal of this method is to connect to the host.
	 * On error conditions (ConnectException) during the socket 
	 * creation, we will retry a few times.  
	 * If all retries failed, we throw an appropriate exception.
	 */
	protected void connectToVisaNetHostWithRetries(
		ReconnectableVisaNetClientSocket rSocket)
		throws VisaNetNetworkingException {

		//Connection attempts made so far
		int tries = 0;

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("VisaNet", "Connecting to host for settlement");
		}

		// Only ConnectException is retried, up to three attempts; any other IOException ends the
		// method at once with 30003.
		while (tries < 3) {
			try {
				rSocket.reconnectIfKnownDown(tcpparms.getDestIsVisaNet());

				//if we get to this point, the "connect" worked
				virtualSocketNumber = rSocket.getVirtualSocketNumber();
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("VisaNet", "Connection successful.");
				}
				return;

			} catch (ConnectException e) {
				// We are here in error cases only (when socket.connect fails) 
				// e.g. like the VISANET HOST being down for instance, or any other reason
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(
						"VisaNet",
						"Connection attempt failed.");
				}
				tries++;

			} catch (IOException e) {
				//We could not even read an ENQ byte from the host
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug(
						"VisaNet",
						"Failed to read from socket while reading ENQ");
				}
				//Get out of this by throwing an exception
				throw new VisaNetNetworkingException((short) 30003);
			}
		}

		//Controlling the number of attempts
		if (tries >= 3) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug(
					"VisaNet",
					"Max connection attempts attempted.");
			}
			throw new VisaNetNetworkingException((short) 30001);
		}
	}

	/**
	 * Reads a byte from the stream, stripping off parity
	 */
	protected byte readByteWithoutParity(
		ReconnectableVisaNetClientSocket rSocket)
		throws IOException {
		// The socket returns -2 instead of a data byte; this value is passed through unmasked so
		// callers can tell it apart.
		int thebyte = rSocket.readByte(virtualSocketNumber);
		if (thebyte != -2) {
			// Masking with 0177 keeps the low seven bits, so 0x82 becomes 0x02 (STX) and 0x83
			// becomes 0x03 (ETX).
			thebyte = thebyte & 0177;
		}
		// A masked byte is always 0 to 127, so the cast keeps its value, and -2 stays -2.
		return (byte) thebyte;
	}

}
