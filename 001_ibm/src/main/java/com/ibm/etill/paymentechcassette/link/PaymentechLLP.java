/*
 * Front end for the Paymentech link layer, routing each request either to a canned loopback
 * response or to real networking. Authorizations go through one long-lived AuthLLP built from the
 * TCP parameters, while settlement batches and RFR requests each get a new DataCaptureLLP per
 * call. As a supervisor work item it starts AuthLLP's asynchronous processing when run. After
 * stop() sets a flag, every request fails with code 30006. Loopback mode is checked on every call
 * and skips the network entirely.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.WorkItem;
import com.ibm.etill.paymentechcassette.PaymentechCassette;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechTestRecord;

import java.util.Hashtable;

public class PaymentechLLP 
implements PaymentechConstants,
PaymentechLLPConstants,
WorkItem,
PaymentechReturnCodes
{

private PaymentechTCPParms					tcpparms;
	
	private static String Copyright() {
		final String cr = " Licensed Materials - Property of Northwind Systems (c) " +
			"Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   " +
			"US Government Users Restricted Rights - Use, duplication or  disclosure " +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.";
		return cr;
	}

  /**
   * Once set by stop() it is never cleared, so a stopped instance rejects all later requests.
   */
  private boolean						stopped = false;

	private AuthLLP						authNetworking;
	private Hashtable					testPackages = null;

	/**
		Default constructor.
	*/
	public PaymentechLLP()
	{
		// Leaves tcpparms and authNetworking null, while the non-loopback paths below use both of
		// them.
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP()" );
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP()" );
	}

	/**
		Alternate constructor.
	*/
	public PaymentechLLP( PaymentechTCPParms tcpparms )
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP( PaymentechTCPParms )" );

		if ( tcpparms == null )
		{
			// tcpparms is required because both the AuthLLP built here and every later
			// DataCaptureLLP are created from it.
			throw new IllegalArgumentException( "missing argument tcpparms" );
		}

		if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Link layer will be communicating with online host:  " + tcpparms.getOnlineHost() + " and batch host:  " + tcpparms.getBatchHost() );
		
		this.tcpparms = tcpparms;
		
		authNetworking = new AuthLLP( tcpparms );
		
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP( PaymentechTCPParms )" );
	}
	
	/**
		Send authorization request message.
		@param request the request message object
		@return the response message object
		@exception PaymentechNetworkingException Host network failures or networking layer failures.
	*/
	public PaymentechAuthResponse authorize( PaymentechAuthRequest request )
		throws PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP.authorize" );

		// This check comes before the loopback test, so a stopped instance refuses even loopback
		// requests.
		if ( stopped )
		{
			throw new PaymentechNetworkingException( (short) 30006 );
		}
		
		if ( PaymentechCassette.doingLoopback() )
		{
			try
			{
				PaymentechTestRecord	testRecord;

				// In loopback, the response bytes come from the request's own test record and are
				// parsed as if the host had sent them; bad bytes surface as networking code 30010.
				testRecord = request.getTestRecord();
				byte[]	rspBytes = testRecord.getResponseBytes(0, 0);
				return (PaymentechAuthResponse)request.createResponseObject(rspBytes);
			}
			catch (PaymentechFormatException e)
			{
				if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "PaymentechLLP.authorize():  Unable to create response in loopback mode due to bad response bytes in test record." );
				throw new PaymentechNetworkingException( (short) 30010 );
			}
		}
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP.authorize" );
		return authNetworking.authorize(request);		
    }
		
	/**
		Send a settlement batch file.
		@param request the batchfile request object
		@exception PaymentechNetworkingException Host network failures or networking layer failures.
	*/
	public void settle(PaymentechBatchRequest request) throws PaymentechNetworkingException {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP.settle )" );

		if ( stopped )
		{
			throw new PaymentechNetworkingException( (short) 30006 );
		}
		
		if ( PaymentechCassette.doingLoopback() )
  	{
  		// Loopback settlement sends nothing: the batch file is only traced, and the method returns
  		// normally.
  		byte[] packet = request.getBatchFile();
			if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "PaymentechLLP.settle(), BatchFile = " + new String( packet ) );
  	}
  	else
  	{
			// A new DataCaptureLLP is created for each settlement, so no link object is kept
			// between batches here.
			DataCaptureLLP dcllp = new DataCaptureLLP( tcpparms );
			
			dcllp.settle( request );
  	}
  	
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP.settle" );
  }
	
		/**
		Send a PaymentechRFRRequest.
		@param request the RFR request object
		@exception PaymentechNetworkingException Host network failures or networking layer failures.
	*/
	public PaymentechRFRResponse issueRFR(PaymentechRFRRequest request) throws PaymentechNetworkingException {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP.issueRFR" );
		
		if (stopped)
		{
			throw new PaymentechNetworkingException( (short) 30006 );
		}
		
		if (PaymentechCassette.doingLoopback())
		{
			try
			{
				PaymentechTestRecord testRecord;
				testRecord = request.getTestRecord();
				byte[] rspBytes = testRecord.getResponseBytes(0,0);
				return (PaymentechRFRResponse)request.createResponseObject(rspBytes);
			}
			catch (PaymentechFormatException e)
			{
				if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "PaymentechLLP.settle():  Unable to create response in loopback mode due to bad response bytes in test record." );
				throw new PaymentechNetworkingException( (short) 30010 );
			}
		}
		else
		{
			DataCaptureLLP dcllp = new DataCaptureLLP(tcpparms);
			if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP.issueRFR");
			return dcllp.issueRFR(request);
		}
  }
	

/**
 ***Implementation of WorkItem
 */

  public void doYourWork()
  {
	  if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "PaymentechLLP.doYourWork()" );
		// In loopback no asynchronous networking is started, matching the loopback short-circuits
		// in authorize and issueRFR.
		if ( !PaymentechCassette.doingLoopback() )
		{
			authNetworking.startAsynchronousProcessing();
		}

		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "PaymentechLLP.doYourWork()" );
  }
  
  public Cassette getCassette()
  {
    // Returns null; no cassette is associated with this work item here.
    return null;
  }

  public synchronized void stop()
  {
    stopped = true;

			// AuthLLP is stopped only outside loopback, mirroring doYourWork, which starts it only
			// there.
			if ( !PaymentechCassette.doingLoopback() )
			{
				authNetworking.stop();
			}
  }
}
