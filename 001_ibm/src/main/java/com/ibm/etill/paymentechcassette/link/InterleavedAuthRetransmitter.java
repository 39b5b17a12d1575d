/*
 * Re-sends authorization requests that have gone unanswered and gives up on those past the retry
 * limit. performRetransmitAndTimeoutSweep limits the work to about once a second, and doTheSweep
 * then walks the shared outstanding-auth list. An auth is due if it was sent on an older virtual
 * socket than the current one, has waited longer than the read timeout, or had an earlier attempt
 * that failed. Due auths are re-sent through authSender; once tryCount reaches the retry limit,
 * they are instead marked with code 30000, notified and removed.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;

import java.util.Enumeration;
import java.util.Vector;

public class InterleavedAuthRetransmitter
 implements PaymentechConstants,
PaymentechLLPConstants,
PaymentechReturnCodes
{

  private AuthSenderInterface		authSender;
  private ReconnectablePaymentechClientSocket	rSocket;
  private OutstandingAuthList outstandingAuthList;
  private PaymentechTCPParms tcpparms;
  
  private static String Copyright()
  {
    final String	cr = " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";

    return cr;
  }

  private long lastChecked = 0;

  private final static int CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS = 1000;
  private final static int RETRANSMIT_ON_SAME_SOCKET_IF_NO_RESPONSE_IN_MILLIS = 35000;

  public InterleavedAuthRetransmitter( AuthSenderInterface authSender, ReconnectablePaymentechClientSocket rSocket, OutstandingAuthList outstandingAuthList, PaymentechTCPParms tcpparms )
  {
    super();
    this.authSender = authSender;
    this.rSocket = rSocket;
    this.outstandingAuthList = outstandingAuthList;
    this.tcpparms = tcpparms;
  }
  
  public synchronized void performRetransmitAndTimeoutSweep()
  {
    long currentTime = System.currentTimeMillis();
    // lastChecked starts at 0, so the first call always sweeps; after a sweep at t=5000 ms, a call
    // at 5800 is skipped and one at 6001 runs.
    if ( currentTime - lastChecked > CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS )
    {
      lastChecked = currentTime;
      
      doTheSweep();
    }
  }

  private void doTheSweep()
  {
    OutstandingAuth oa;
    Integer tsn;
    byte[] authPacket;
	
    // The read timeout parameter is scaled by 1000 for comparison with millisecond timestamps,
    // e.g. 30 becomes 30000 ms.
    int readTimeout = tcpparms.getReadTimeout() * 1000;

    Vector oasToRemove = new Vector();
		
    Enumeration enumeration = outstandingAuthList.keys();
    while( enumeration.hasMoreElements() )
    {
      tsn = (Integer)enumeration.nextElement();
      oa = (OutstandingAuth)outstandingAuthList.get( tsn );

      // The last clause catches auths whose earlier transmit failed: tryCount was raised but no
      // socket number was ever recorded.
      if ( ( oa.hasBeenSent() && ( oa.getLastTransmitVirtualSocketNumber() < rSocket.getVirtualSocketNumber() ||
				   System.currentTimeMillis() - oa.getLastTryTimestamp() > readTimeout ) ) ||
	   ( !oa.hasBeenSent() && oa.getTryCount() > OutstandingAuth.AUTH_NEVER_SENT ) )
      {
	// With a retry limit of 3, an auth whose tryCount has reached 3 is abandoned instead of being
	// re-sent, and its waiter is woken to see code 30000.
	if ( oa.getTryCount() >= tcpparms.getReadRetries() )
	{
	  if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Auth retry limit exceeded for auth w/ trans seq # " + oa.getRequest().getMerchantOrderNumber() );
	  oa.setResponseSRC( (short) 30000 );
	  synchronized( oa )
	  {
	    oa.notify();
	  }
	  // Removal is deferred to a second pass so the list is not changed while its keys are being
	  // enumerated.
	  oasToRemove.addElement( tsn );
	}
	else
	{
	  if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Retransmitting auth with trans seq # " + oa.getRequest().getMerchantOrderNumber() );
	  try
	  {
	    PaymentechAuthRequest request = oa.getRequest();
	    authPacket = request.getMessageRecord().getBytes();
	    authSender.transmitAuth( authPacket );
			
	    // The socket number is recorded only after a successful send, and that is what makes
	    // hasBeenSent true.
	    oa.setLastTransmitVirtualSocketNumber( rSocket.getVirtualSocketNumber() );
	  }
	  catch ( PaymentechNetworkingException e )
	  {
	    if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Retransmission failed.  If the retry count is not exhausted, a retransmit will occur on the next sweep." );
	  }
	  // This runs whether or not the send succeeded, so every attempt counts toward the retry
	  // limit.
	  oa.setLastTry( System.currentTimeMillis() );
	}
      }
    }

    enumeration = oasToRemove.elements();
    while( enumeration.hasMoreElements() )
    {
      tsn = (Integer)enumeration.nextElement();
      outstandingAuthList.remove( tsn );
    }
  }
}
