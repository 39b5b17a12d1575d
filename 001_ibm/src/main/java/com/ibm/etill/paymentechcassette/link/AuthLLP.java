package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Enumeration;

/**
 * Low Level Protocol layer for communicating with
 * the Paymentech Authorization host.
 */
public class AuthLLP implements 
	AuthSenderInterface, 
	PaymentechConstants, 
	PaymentechLLPConstants, 
	PaymentechReturnCodes 
{

	private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }

	/**
	 * Immutable after construction; the constructor rejects null, so every method may use it
	 * without a check.
	 */
	private PaymentechTCPParms		tcpparms;
	/**
	 * Shared with the retransmitter and receiver; authorize() adds to it, and the asynchronous
	 * loop both waits on it and drains it on termination, so all three must agree on it as the
	 * lock.
	 */
	private OutstandingAuthList 	outstandingAuthList = new OutstandingAuthList();
	private ReconnectablePaymentechClientSocket rSocket;
	private InterleavedAuthReceiver			authReceiver;
	private InterleavedAuthRetransmitter	authRetransmitter;
	/**
	 * Set by stop() on one thread and polled by startAsynchronousProcessing() on another; the
	 * loop's 100 ms timed wait bounds how long a stop goes unnoticed.
	 */
	private volatile boolean	stopAsyncProcessing = false;

	/**
	 * Constructs the AuthLLP w/the given parameters.
	 * @param tcpparms  The TCP params to contact the Paymentech
	 *		authorization host.
	 */
	public AuthLLP(PaymentechTCPParms tcpparms)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "AuthLLP()");
		if (tcpparms == null)
			throw new IllegalArgumentException("Must pass in tcpparms to AuthLLP()");

		this.tcpparms = tcpparms;

		rSocket = new ReconnectablePaymentechClientSocket(
		                                  	  tcpparms.getOnlineHost() );
		// Setup rSocket to work with interleaved reader/transmit threads.
		rSocket.setSoTimeout(5);
		rSocket.setTcpNoDelay(true);

		// Create the retransmitter and receiver sharing this socket.
		authRetransmitter = new InterleavedAuthRetransmitter(this,
					rSocket, outstandingAuthList,tcpparms);
		authReceiver = new InterleavedAuthReceiver(
					rSocket,outstandingAuthList);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "AuthLLP()");
	}

	/**
	 * Sends a message record to Paymentech for authorization and waits
	 * until a response or a failure code arrives for it.
	 *
	 * @param request  Contains a fully formatted Paymentech authorization record.
	 *
	 * @return  A PaymentechAuthResponse object that may be used to get all key 
	 *		information returned from a successful authorization.
	 *
	 * @exception PaymentechNetworkingException  Thrown in the event of an unrecoverable networking problem.
	 */
	public PaymentechAuthResponse authorize(PaymentechAuthRequest request)
		throws PaymentechNetworkingException
	{

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.authorize()");

		// Construct and add  to outstanding authorization list an
		// OutstandingAuth object to track this auth through
		// completion.
		OutstandingAuth oa = new OutstandingAuth(request);
		// The auth is registered before transmitting so that a response arriving immediately, or a
		// retransmit sweep, can find it.
		synchronized(outstandingAuthList)
		{
			if (stopAsyncProcessing)
				throw new PaymentechNetworkingException((short)30005);
			outstandingAuthList.addOutstandingAuth(oa);
		}
		
		if (Trace.isAnyoneTracing())
		    Trace.traceDebug("Paymentech", "Outgoing Request's transaction mapping is "+request.getMerchantOrderNumber());
		    
		// Dispatch the request to the host.
		byte[] authPacket = request.getMessageRecord().getBytes();
		
		try {
			transmitAuth(authPacket);
			oa.setLastTransmitVirtualSocketNumber(rSocket.getVirtualSocketNumber());
		}
		catch (PaymentechNetworkingException e) {
			// Only a failure to connect (30001) is thrown back at once, and the auth is taken off the
			// outstanding list; other send failures leave the auth outstanding for the retransmitter
			// to resend or time out.
			if (e.getSecondaryReturnCode() == 30001)
			{
				outstandingAuthList.remove(request.getMerchantOrderNumber());
				throw e;
			}
			else
			{
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", "transmitAuth() failed to send request.  Delayed Retries will be attempted for read failures.");
			}
		}
		// Recorded even when transmission failed, so the retransmit and timeout sweep measures
		// from this attempt.
		oa.setLastTry(System.currentTimeMillis());

		// Now wait for the response.
		if (Trace.isAnyoneTracing())
			Trace.traceDebug("Paymentech", "Waiting for the response ...");

		// The waiting loop ends only when another thread stores a response packet or a nonzero
		// secondary return code and notifies this object; a return code of 0 means still pending.
		synchronized(oa)
		{
			while (oa.getResponsePacket() == null && oa.getResponseSRC()==0)
			{
				try {
					// Interruptions are ignored, so the caller cannot be cancelled by interrupting
					// it; only a response, a recorded code, or termination (30005) releases it.
					oa.wait();
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceDebug("Paymentech", "Done waiting for a response");

		// Send back the response, or fail with the recorded return code.
		byte[] responsePacket = oa.getResponsePacket();
		
		if (responsePacket != null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("Paymentech", "Got a real response packet back.");
			PaymentechAuthResponse response = null;
			try {
				response = (PaymentechAuthResponse)oa.getRequest().createResponseObject(responsePacket);
			}
			catch (PaymentechFormatException e)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", "Invalid response from Paymentech host:  "+e);
				// A response that cannot be parsed is reported as a networking failure with code
				// 30010.
				throw new PaymentechNetworkingException((short)30010);
			}
			if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("Paymentech", "AuthLLP.authorize()");
			return response;
		}
		else
		{
			short rc2 = oa.getResponseSRC();
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("Paymentech", "Throwing exception w/ secondary return code "+rc2);
			throw new PaymentechNetworkingException(rc2);
		}
	}

	/*
	 * Although singular in appearance, this method
	 * is synchronized to ensure that only one TransmitAuth
	 * can be issued at a time.
	 */
	public synchronized void transmitAuth(byte[] authBytes)
		throws PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.transmitAuth()");

		boolean done = false;
		// With getReadRetries() of 3 the record is written at most 3 times; a value of 1 or less
		// allows a single attempt.
		int readRetryCount = tcpparms.getReadRetries()-1;
		while (!done)
		{
			try {
				// Reconnecting happens on every pass, so a retry after a failed write can reach a
				// fresh connection.
				boolean newConnection = rSocket.reconnectIfKnownDown();

				if (Trace.isAnyoneTracing())
					if (newConnection)
						Trace.traceDebug("Paymentech", "New connection established to Paymentech host "+tcpparms.getOnlineHost());
					else
						Trace.traceDebug("Paymentech", "Reusing \"presumably still up\" connection "+
							"with Paymentech host "+tcpparms.getOnlineHost());
			}
			catch (ConnectException e)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", "Could not connect to Paymentech host. Exception text is: "+e.toString());
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("Paymentech", "AuthLLP.connect()");
				// Both connection failures use 30001, which authorize() rethrows instead of
				// leaving to delayed retries.
				throw new PaymentechNetworkingException((short)30001);
			}
			catch (IOException e)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceDebug("Paymentech", "Problem bringing up usable connection after TCP connected to Paymentech host");
					Trace.traceFunctionExit("Paymentech", "AuthLLP.connect()");
				}
				throw new PaymentechNetworkingException((short)30001);
			}

			try {
				sendAuth(authBytes);
				done = true;
			}
			catch (IOException e)
			{
				if (readRetryCount > 0)
				{
					readRetryCount--;
				}
				else
				{
	   				if (Trace.isAnyoneTracing())
	   					Trace.traceDebug("Paymentech", "Socket write failed");

					throw new PaymentechNetworkingException((short)30002);
				}
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "AuthLLP.transmitAuth()");
	}


	/*
 	 * Since auth retries and timeouts are handled by the retransmitter
 	 * through the use of the OutstandingAuthList class, there is nothing to do in this
 	 * method except send the bytes of the authorization to the host.
 	 */
	private void sendAuth(byte[] authBytes)
		throws IOException
	{
		if (Trace.isAnyoneTracing())
		    	{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.sendAuth()");
			Trace.traceDebug("Paymentech", "Sending Auth Record bytes to Paymentech host.");
		    	}

		rSocket.write(authBytes);
		rSocket.flush();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "AuthLLP.sendAuth()");
	}

	protected void stop()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.stop()");
		
		stopAsyncProcessing = true;
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "AuthLLP.stop()");
	}

	/**
	 * Runs the receive and retransmit loop on the calling thread until stop() is called, then
	 * fails every remaining auth and closes the socket.
	 */
	public void startAsynchronousProcessing()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.startAsynchronousProcessing()");
		
		while (!stopAsyncProcessing) 
		{
			try {
				// If there are any outstanding auths, then check for
				// responses and do any pending retransmits.
				if (outstandingAuthList.size() > 0)
				{
					authRetransmitter.performRetransmitAndTimeoutSweep();
					authReceiver.readAndProcessSocketData();
				}
			
	
				// While auths are outstanding, sleep briefly between
				// cycles; otherwise wait until one is added.
				if (outstandingAuthList.size() > 0)
				{
					try {
						// Brief pause so the loop, with its near-zero socket timeout, does not
						// spin at full speed while auths are pending.
						Thread.sleep(10);
					}
					catch(InterruptedException e)
					{
						// ignore
					}
				}
				else
				{
					synchronized(outstandingAuthList)
					{
						while (outstandingAuthList.size()==0
						&& !stopAsyncProcessing)
						{
							try {
								outstandingAuthList.wait(100);
							}
							catch (InterruptedException e)
							{
								// ignore
							}
						}
					}
				}
			}
	
			catch (Throwable e)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", "AuthLLP.startAsynchronousProcessing():  Receive" +
									" and retransmit thread took an unexpected exception:  "+e);
				ErrorLog.printStackTrace(e);
			}
		}
		
		/*
			Termination logic
		 */
		 try {
			
			synchronized(outstandingAuthList)
			{
				/*
					Any request still in the queue is failed with a
					termination code so that its waiting caller is
					released and its existence is logged.
				 */
				Enumeration elements = outstandingAuthList.elements();
				while (elements.hasMoreElements())
				{
					OutstandingAuth oa = (OutstandingAuth)elements.nextElement();
					if (Trace.isAnyoneTracing())
						Trace.traceDebug("Paymentech", "AuthLLP.startAsynchronousProcessing():  "+
									"Unexpected request still in queue during termination.  "+
									"Request has TSN#:  "+
									oa.getRequest().getMerchantOrderNumber());
					// A nonzero code is stored before notify so the waiting authorize() sees its
					// exit condition and throws with 30005.
					oa.setResponseSRC((short)30005);
					
					synchronized(oa)
					{
						oa.notify();
					}
				}
				
				// Cleared under the same lock, so nothing added during the drain is left without a
				// waiter being released.
				outstandingAuthList.clear();
	 		}
	 		
	 		rSocket.close();  // close the socket as soon as we're termination signaled
	 	}
	 	catch (Throwable e)
	 	{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("Paymentech", "AuthLLP.startAsynchronousProcessing():  Unexpected error while terminating:  "+e);
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "AuthLLP.startAsynchronousProcessing()");
	}
}
