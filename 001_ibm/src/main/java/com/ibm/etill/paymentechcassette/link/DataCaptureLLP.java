/*
 * Drives the batch-host side of the Paymentech link: each public call opens a fresh reconnectable
 * socket to the batch host, connects, exchanges data, and closes it. settle writes the whole batch
 * file and returns without reading a reply, while issueRFR writes one request record and then
 * reads bytes until an EOFEOFEOF line or a no-data byte ends the response. connect must run before
 * any read, because it stores the virtual socket number that readByte passes to the socket.
 * Failures surface as PaymentechNetworkingException carrying a secondary return code, and the
 * socket is closed before it propagates.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;

/*
    Facility for handling direct interchange with Paymentech Settlement module
 */
public class DataCaptureLLP implements
	PaymentechConstants, 
	PaymentechLLPConstants, 
	PaymentechReturnCodes 
{
	/**
	 * Supplies the batch host address, the read timeout in seconds and the read retry count.
	 */
	private PaymentechTCPParms		tcpparms;
	/**
	 * Replaced by each settle or issueRFR call, so it always refers to the most recently opened
	 * connection.
	 */
	private ReconnectablePaymentechClientSocket rSocket;
	private byte[]							earlyResponse;
	/**
	 * Set by connect and passed on every readByte call, so reads target the connection that
	 * connect brought up.
	 */
	private int virtualSocketNumber;

	private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }

	/**
	 * Stores the parameters without checking them; a null value only surfaces when settle or
	 * issueRFR first asks for the batch host.
	 */
	public DataCaptureLLP(PaymentechTCPParms tcpparms)
	{
		this.tcpparms = tcpparms;
	}

	/*
		Settle the transactions mantained in the batch file from the passed request
	 */
	public void settle(PaymentechBatchRequest request ) 
		throws PaymentechNetworkingException
	{
	 	if (Trace.isAnyoneTracing())
		 	Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.settle()");
	
		//Build Transmission Socket interface		
		rSocket = new ReconnectablePaymentechClientSocket( 
							tcpparms.getBatchHost( ) );
		rSocket.setTcpNoDelay(true);
	
		// Any networking failure from connect or the write closes the socket before rethrowing; on
		// success sendSettlementRecords has already closed it.
		try 
		{
			connect();
			sendSettlementRecords( request );
		} 
		catch( PaymentechNetworkingException e )
		{
			rSocket.close( );
			throw e;
		}
	}
	
	public PaymentechRFRResponse issueRFR( PaymentechRFRRequest request )
		throws PaymentechNetworkingException
	{
             if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.issueRFR()");

	     PaymentechRFRResponse rfrResponse = null;
			
	     //Build Transmission Socket interface
	     rSocket = new ReconnectablePaymentechClientSocket( tcpparms.getBatchHost() );
	     rSocket.setTcpNoDelay(true);

	     try
	     {
		// connect must come before sendRFR so that virtualSocketNumber is set for the reads inside
		// it.
		connect();
		byte[] responsePacket = sendRFR( request );
		// The socket is closed before parsing, so a format error that reaches the outer catch as
		// 30010 causes close to be called a second time.
		rSocket.close( );
		rfrResponse = null;
		try
		{
		    rfrResponse = new PaymentechRFRResponse( responsePacket );
		    if (Trace.isAnyoneTracing())
		        Trace.traceDebug("Paymentech", "RFR Response packet = " + new String(responsePacket )  );
		}
		catch( PaymentechFormatException e )
		{
		    if (Trace.isAnyoneTracing())
		    {
			Trace.traceDebug("Paymentech", "Unable to create response because of a format error in host data.");
		    }
		    throw new PaymentechNetworkingException( (short)30010 );
		}
		if (Trace.isAnyoneTracing())
		    Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.issueRFR()");

		return rfrResponse;
            }
	    catch( PaymentechNetworkingException e )
            {
                rSocket.close( );
                throw e;
            }
	}

	/**
	 * A ConnectException maps to 30001, while any other IOException while bringing up the link
	 * maps to 30003.
	 */
	private void connect()  
		throws PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceDebug("Paymentech", "Connecting to host for settlement");

		// Let's try to set up a connection
		try 
		{
			rSocket.reconnectIfKnownDown();
			virtualSocketNumber = rSocket.getVirtualSocketNumber();

			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("Paymentech", "Connection successful.");
			}
		}
		catch (ConnectException e)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("Paymentech", "Connection attempt failed.");
			throw new PaymentechNetworkingException((short)30001);
		}
		catch (IOException ioe) 
		{
			if (Trace.isAnyoneTracing()) 
			{
				Trace.traceDebug("Paymentech", "Failed to read from socket");
			}
			throw new PaymentechNetworkingException((short)30003);
		}
	}

	/*
		Write all the Paymentech settlement records on the socket
	 */
	private void sendSettlementRecords( PaymentechBatchRequest request) 
		throws PaymentechNetworkingException 
	{   
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry( "Paymentech", "DataCaptureLLP.sendSettlementRecords" );

		//Grab the datastream from the batch request
		try 
		{
			if ( Trace.isAnyoneTracing() )
			{
				Trace.traceDebug( "Paymentech", "Sending Settlement file");
	 		}
	 		// The whole batch file goes out in one write and no acknowledgement is read; the
	 		// socket is closed here on success.
	 		byte [] packet = request.getBatchFile();
	 		rSocket.write( packet );
	 		rSocket.flush( );
	 		rSocket.close( );
	 	} 
	 	catch( IOException ioe ) 
	 	{
       		if ( Trace.isAnyoneTracing() )
       		{
		        Trace.traceDebug( "Paymentech", "Error writing settlement records." );
  	 	 	}
        	throw new PaymentechNetworkingException( (short)30002 );
		}

		if (Trace.isAnyoneTracing())
		    Trace.traceFunctionExit( "Paymentech", "DataCaptureLLP.sendSettlementRecords" );
	}

        private byte[] sendRFR( PaymentechRFRRequest request )
                throws PaymentechNetworkingException
        {
		if (Trace.isAnyoneTracing())
		    Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.sendRFR");
		
		byte[] responsePacket = null;
            try
            {
                // A failed write is not retried and becomes 30002 at once; only the read that
                // follows gets retries.
                byte[] packet = request.getMessageRecord().getBytes( );
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("Paymentech", "Sending RFR request : " + new String(packet));
                rSocket.write( packet );
                rSocket.flush( );
		
            } catch( IOException ioe ) {
                if( Trace.isAnyoneTracing() )
                {
                    Trace.traceDebug( "Paymentech", "Error writing RFR." );
                }
                throw new PaymentechNetworkingException( (short)30002 );
            }

            //Wait for the Paymentech RFR response
            int retryCount = tcpparms.getReadRetries()-1;
            // The read gets readRetries attempts in all; with readRetries 3, retryCount starts at
            // 2, two failures bring it to 0, and a third failure throws 30000. A value of 0 or 1
            // allows a single attempt.
            boolean done = false;
            while (!done)
            {
                try
                {
                    responsePacket = readRFRResponse();
                    if (Trace.isAnyoneTracing())
		       {
		         Trace.traceDebug("Paymentech", "RFRResponse = " + new String(responsePacket));
		       }
		      
                    done = true;
                }
                catch (IOException e)
                {
                    if (retryCount <= 0)
                    {
                        if (Trace.isAnyoneTracing())
                            Trace.traceDebug("Paymentech", "Socket read failed; immediate retries exhausted");

                            throw new PaymentechNetworkingException((short)30000);
                      }
                      else
                      {
                           if (Trace.isAnyoneTracing())
			        Trace.traceDebug("Paymentech", "Error reading RFR. Number of retries left = " + String.valueOf(retryCount));
                           retryCount--;
                      }

                }
                catch (PaymentechNetworkingException pe)
                {
                    // A PaymentechNetworkingException from readRFRResponse is not retried and
                    // passes straight to the caller.
                    if (Trace.isAnyoneTracing())
                       Trace.traceDebug("Paymentech", "Unrecoverable error while reading RFR response.");
			   throw pe;
                }
            }
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.sendRFR");

	    return responsePacket;
        }

        private byte[] readRFRResponse()
                throws IOException, PaymentechNetworkingException
        {
	    if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.readRFRResponse");
            // Set up the read timeout.
            rSocket.setSoTimeout( tcpparms.getReadTimeout( ) * 1000 );

            // The timeout set above turns the configured seconds into milliseconds, so 30 becomes
            // 30000 per blocking read.
            byte[] outputPacket = null;
            boolean done = false;
            try
            {
                // Runs only once, since done is set after the inner loop finishes; the inner loop
                // does the real work.
                while (!done)
                {
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Holds the decimal digits of every byte of the current line, so it can be
                        // compared with eofRecord when a carriage return arrives.
                        StringBuffer record = new StringBuffer(97);
                        // Decimal byte values of "EOFEOFEOF" followed by a carriage return
                        String eofRecord = String.valueOf("697970697970697970");
                        eofRecord += String.valueOf(13);
                        while (outputPacket == null)
                        {
	                    int thebyte = readByte();
                            // A value of -2 is treated as the no-data marker rather than a byte of
                            // the response.
                            if( thebyte != -2 )
                            {
                                        baos.write(thebyte);

	                        //If we have detected the end of RFRresponse, process it
                                record.append(String.valueOf(thebyte));
                        	if (thebyte==13)
	                        {
                                    // A line of EOFEOFEOF followed by CR yields the digits
                                    // 69797069797069797013, which equals eofRecord; the packet
                                    // returned then includes everything read so far, that line
                                    // included.
                                    if (record.toString().equalsIgnoreCase(eofRecord))
					{
						if (Trace.isAnyoneTracing())
						   Trace.traceDebug( "Paymentech", "Read EOFEOFEOF" );
						outputPacket = baos.toByteArray();
                                	}
                                    else
                                        record = new StringBuffer(97);
                                }
                            }
                            else
                            {
		                if (Trace.isAnyoneTracing())
	                           Trace.traceDebug( "Paymentech", "Read NODATA byte" );
		                // No bytes at all raises an IOException, which sendRFR counts as one
		                // failed attempt; once any bytes have arrived, they are returned as the
		                // response without waiting for the EOF line.
		                if( baos.size( ) == 0 ) {
				    if( Trace.isAnyoneTracing( ) )
				    {
				        Trace.traceDebug( "Paymentech", "No data read on socket" );
				    }
				    throw new IOException( );
				} else {
				    //Assume that we have gotten a partial response and return it.
		                    outputPacket = baos.toByteArray( );
				}
			    }
                        }
                        done = true;
		    }
	    } catch (IOException e) {
		if (Trace.isAnyoneTracing()) {
		    Trace.traceDebug( "Paymentech", "Failed to read RFR response from socket" );
                }
		throw e;
	    }
		
            if (Trace.isAnyoneTracing() && outputPacket != null)
            {
		Trace.traceDebug("Paymentech", "Host batch response bytes: " + new ByteArray(outputPacket).toString()  );
            }
		  
            if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.readRFRResponse");

		// Never null here, because the inner loop ends only once outputPacket is set, and
		// otherwise an exception leaves.
		return outputPacket;
        }

        /**
         * Narrows the socket's int to a signed byte; -2 keeps its value through the cast, so the
         * no-data check in readRFRResponse still matches it.
         */
        private byte readByte() throws IOException
        {
	    int thebyte = rSocket.readByte( virtualSocketNumber );
	      
            return (byte) thebyte;
        }
}
