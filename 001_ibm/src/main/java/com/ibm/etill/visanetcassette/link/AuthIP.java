package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.VisaNetReturnCodes;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Enumeration;

/**
 * This class is an implementation that allows TCP/IP links to be used
 * for sending VisaNet authorization requests.
 *
 * Requests are transmitted synchronously by the caller, while responses,
 * retransmissions and timeouts are handled by the asynchronous processing
 * loop in startAsynchronousProcessing().
 */
public class AuthIP implements AuthSenderInterface,
                               VisaNetConstants,
                               VisaNetLLPConstants,
                               VisaNetReturnCodes
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  /**
   * Upper bound handed to OutstandingAuthList; it caps how many requests can be waiting for a
   * response at one time.
   */
  private static final int MAX_OUTSTANDING_AUTHS = 9999;
  
  private VisaNetTCPParms tcpparms;

  private ReconnectableVisaNetClientSocket rSocket;

  private InterleavedAuthReceiver authReceiver;
  private InterleavedAuthRetransmitter authRetransmitter;
  private OutstandingAuthList outstandingAuthList;

  private boolean stopAsyncProcessing = false;

  /**
   * Constructor
   *
   * This function must be called with a non-null tcpparms object.
   */
  public AuthIP( VisaNetTCPParms tcpparms )
  {
    // The list is built before the tcpparms null check, so the check throws only after this
    // allocation is made.
    outstandingAuthList = new OutstandingAuthList( MAX_OUTSTANDING_AUTHS );
    if( tcpparms == null )
    {
      throw new IllegalArgumentException( "Must pass in tcpparms to AuthIP()" );
    }
    this.tcpparms = tcpparms;

    rSocket = new ReconnectableVisaNetClientSocket( tcpparms.getVisaNetHost(),
                                                    tcpparms.getSocksHost() );
    // A 5 ms read timeout keeps socket reads short, so the receive pass in the asynchronous loop
    // returns to the retransmit sweep instead of blocking on a quiet link.
    rSocket.setSoTimeout( 5 );
    // Auth packets are small and must go out at once; disabling Nagle stops the stack from holding
    // them back to coalesce writes.
    rSocket.setTcpNoDelay( true );

    // The retransmitter and receiver share this one socket and the outstanding list with
    // authorize(); transmitAuth() is synchronized on this object, so writes from callers and from
    // the retransmitter are serialized.
    authRetransmitter = new InterleavedAuthRetransmitter(
                              this,
                              rSocket,
                              outstandingAuthList,
                              tcpparms.getDestIsVisaNet() );

    authReceiver = new InterleavedAuthReceiver(
                              rSocket,
                              outstandingAuthList,
                              tcpparms.getDestIsVisaNet() );
  }

  /**
   * Accepts an authorization request for a VisaNet host,
   * transmits the authorization request, waits for a response,
   * and returns the authorization response. A better way to describe
   * this function is as a synchronous wrapper on asynchronous
   * processing.
   *
   *
   * @exception VisaNetNetworkingException  Never get a response.  The
   *                                 getSecondaryReturnCode() function
   *                                 gives you more details about what
   *                                 went wrong.
   *
   */
  public VisaNetAuthResponse authorize( VisaNetAuthRequest request,
                                        boolean upperLevelRetryRequested )

    throws VisaNetNetworkingException
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthIP.authorize()" );
    }

    try
    {
      // A format error here is only traced and the request still goes out, unlike AuthSSL, which
      // fails the call with 30022.
      request.setApplicationType( '4' );
    }
    catch( VisaNetFormatException e )
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "Unexpected error issuing setApplicationType on the request." );
      }
    }
    request.setRetryStateOn( upperLevelRetryRequested );
    OutstandingAuth oa = new OutstandingAuth( request );

    // The request enters the outstanding list before it is sent, so the receiver can match a
    // response by its sequence number and the retransmitter can resend it even when the first
    // write fails.
    int TSNvalue = outstandingAuthList.addWithNewTransactionSequenceNumber( oa );
    request.setTransactionSequenceNumber( TSNvalue );
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceDebug( "VisaNet", "Request's trans seq # is " + TSNvalue );
    }


    //convert it to bytes
    byte [] authPacket = null;

    // VisaNet and non-VisaNet destinations use different framing arguments, and the same split is
    // repeated for finalizing, the test record and response parsing; all four must change
    // together.
    if (tcpparms.getDestIsVisaNet()) {
        authPacket = request.getAuthRequestRecord().getBytes( false, 1, 2 );
    } else {
        authPacket = request.getAuthRequestRecord().getBytes( false, 3, 1 );
    }


    // Finalize the packet for the destination host
    if (tcpparms.getDestIsVisaNet()) {
        VirtualNetIP.finalizePacket( authPacket, (byte)3 );
    } else {
        VirtualNetIP.finalizePacketForFHMS( authPacket, (byte)3 );
    }

    // If we have the test record then lets send it as well
    VisaNetTestRecord vntr = request.getTestRecord();
    byte [] testPacket = null;
    if ( vntr != null )
    {
      // Test record is present
      //convert test transaction to bytes
      if (tcpparms.getDestIsVisaNet()) {
          testPacket = request.getTestRecord().getBytes( false, 1, 2 );
      } else {
          testPacket = request.getTestRecord().getBytes( false, 3, 1 );
      }

      // Finalize the test packet for the destination host
      if (tcpparms.getDestIsVisaNet()) {
          VirtualNetIP.finalizePacket( testPacket, (byte)3 );
      } else {
          VirtualNetIP.finalizePacketForFHMS( testPacket, (byte)3 );
      }
    }

    try
    {
      // The request is already in the outstanding list, so a failed
      // transmission is retried by the asynchronous processing.
      transmitAuth( authPacket, testPacket );

      // Records which virtual socket carried the request; only reached when the write succeeded.
      oa.setLastTransmitVirtualSocketNumber( rSocket.getVirtualSocketNumber() );
    }
    catch( VisaNetNetworkingException e )
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet",
                          "transmitAuth() failed to send request." +
                          "  Retries will be attempted." );
      }
    }
    
    // Set even when transmission failed, so the retransmit and timeout sweep measures from this
    // attempt.
    oa.setLastTry( System.currentTimeMillis() );

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceDebug( "VisaNet", "Waiting for the response ..." );
    }


    // Wait for a notify from the async processing thread:
    synchronized( oa )
    {
      // Loops because wait() can return spuriously or on interrupt; the call only ends once the
      // async thread stores either a response packet or a nonzero secondary return code, so a zero
      // code with no packet means "still pending".
      while( oa.getResponsePacket() == null &&
             oa.getResponseSRC() == 0 )
      {
        try
        {
          // Interrupts are swallowed, so a caller cannot abandon the wait; it ends only on a
          // response, a timeout code, or the 30005 set at shutdown.
          oa.wait();
        }
        catch( InterruptedException e )
        {
          // swallow it, don't bother me
        }
      }
    }

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceDebug( "VisaNet", "Done waiting for a response" );
    }

    // process the response record
    byte [] responsePacket = oa.getResponsePacket();
    if( responsePacket != null )
    {
      //if response is good, then we're all set, return it
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "Got a real response packet back." );
      }

      VisaNetAuthResponse response = null;

      try
      {
          if (tcpparms.getDestIsVisaNet()) {
            // Offset 1 skips the leading framing byte and the length excludes two framing bytes;
            // e.g. a 50-byte packet yields 48 bytes from offset 1. The non-VisaNet branch takes
            // one byte more, 49 here.
            response = oa.getRequest().createResponseObject( responsePacket, 1, responsePacket.length - 2 );
          } else {
            response = oa.getRequest().createResponseObject( responsePacket, 1, responsePacket.length - 2 + 1 );
        }
      }
      catch( VisaNetFormatException e )
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "Invalid response from VisaNet host:  " + e );
        }
        // A response that cannot be parsed is reported as 30010, the same code AuthSSL uses for
        // bad responses.
        throw new VisaNetNetworkingException( (short)30010 );
      }

      if( Trace.isAnyoneTracing() )
      {
        Trace.traceFunctionExit( "VisaNet", "AuthIP.authorize()" );
      }

      return response;
    }
    else
    {
      // No response packet, so the secondary return code explains why.
      short secondaryReturnCode = oa.getResponseSRC();

      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet",
                          "Throwing exception w/ secondary return code " +
                          secondaryReturnCode );
      }
      throw new VisaNetNetworkingException( secondaryReturnCode );
    }
  }

  /**
   * Handles resets of the TCP link during the normal authorization process.
   * @param authBytes auth record bytes to be placed on the socket.
   * @param testBytes test record bytes to be placed on the socket, or null.
   */
  public synchronized void transmitAuth( byte [] authBytes, byte [] testBytes )
  throws VisaNetNetworkingException
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthIP.transmitAuth()" );
    }
    // Two retries after the first failure, so sendAuth() is attempted at most three times before
    // 30002 is thrown.
    int retryCount = 2;

    boolean done = false;

    while (!done)
    {
      boolean newConnection = false;

      // Make sure there is a usable connection before writing; a failed
      // write is retried a limited number of times.
      try
      {
        // Reconnects only when the socket is already known to be down; a connection that has
        // silently failed is found by the write below failing.
        newConnection = rSocket.reconnectIfKnownDown(tcpparms.getDestIsVisaNet());
        if( Trace.isAnyoneTracing() )
        {
          if( newConnection )
          {
            Trace.traceDebug( "VisaNet",
                              "New connection established to VisaNet host "+
                              tcpparms.getVisaNetHost() );
          }
          else
          {

            Trace.traceDebug( "VisaNet",
                              "Reusing \"presumably still up\" connection " +
                              "with VisaNet host "+
                              tcpparms.getVisaNetHost() );

          }
        }
      }
      catch ( ConnectException e )
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "Could not connect to VisaNet host" );
        }
        // A refused connection fails at once with 30001, with no retries.
        throw new VisaNetNetworkingException( (short)30001 );
        // There is no reason to continue as we will never be able to
        // establish a connection with VisaNet host if ConnectException thrown.
      }
      catch ( IOException e )
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet",
                            "Problem bringing up usable connection after " +
                            "TCP connected to VisaNet host" );
        }
        throw new VisaNetNetworkingException( (short)30002 );
      }

      try
      {
        sendAuth( authBytes, testBytes );
        done = true;
      }
      catch ( IOException e )
      {
        // On failure the loop goes round again, calling reconnectIfKnownDown() before the next
        // write.
        if (retryCount <= 0)
        {
          if( Trace.isAnyoneTracing() )
          {
            Trace.traceDebug( "VisaNet", "Socket write failed" );
          }

          throw new VisaNetNetworkingException( (short)30002 );
        }
        retryCount--;
      }
    }
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthIP.transmitAuth()" );
    }

  }

  /**
   * Sends the authorization to VisaNet host.
   *
   * @param authBytes auth record bytes to be placed on the socket.
   * @param testBytes test record bytes to be placed on the socket, or null.
   *
   */
  private void sendAuth( byte [] authBytes, byte [] testBytes )
  throws IOException
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthIP.sendAuth()" );
      Trace.traceDebug( "VisaNet", "Sending Auth Record bytes to VisaNet host." );
      Trace.traceDebug( "VisaNet", "Auth Bytes length " + authBytes.length );
    }
    // Auth and test records are written back to back and flushed once, so both leave together and
    // in this order.
    rSocket.write( authBytes );
    if( testBytes != null )
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "Sending Test Record bytes to VisaNet host." );
      }
      rSocket.write( testBytes );
    }
    rSocket.flush();

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthIP.sendAuth()" );
    }
  }


  /**
   * Stops asynchronous processing, and returns 
   */
  protected void stop() 
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthIP.stop()" );
    }

    // stop() sets the flag while holding the list monitor, so the idle wait below either sees the
    // flag before waiting or is woken by this notifyAll().
    synchronized( outstandingAuthList )
    {
      // The flag is read outside this monitor in the main loop's condition; the busy path can pick
      // up the change late.
      stopAsyncProcessing = true;
      outstandingAuthList.notifyAll();
    }

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthIP.stop()" );
    }
  }

  /**
   * This function will run forever, or until it is terminated.
   */
  public void startAsynchronousProcessing()
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthIP.startAsynchronousProcessing()" );
    }

    // Delay between sweeps while requests are outstanding; together with the 5 ms socket timeout
    // it sets how quickly responses and timeouts are noticed.
    int sleepMS = 10;

    // The master loop of the receive-and-process thread
    while( !stopAsyncProcessing )
    {
      try
      {
        // Try to send retransmissions:
        if( outstandingAuthList.size() > 0 )
        {
          // First do the retransmit pass:
          authRetransmitter.performRetransmitAndTimeoutSweep();

          // Next do the receive pass:
          authReceiver.readAndProcessSocketData();
        }

        if( outstandingAuthList.size() > 0 )
        {
          try
          {
            // Sleep off the CPU until the next time through the loop:
            Thread.sleep( sleepMS );
          }
          catch( InterruptedException e )
          {
            // Swallow the interrupt and just try again
          }
        }
        else
        {
          // We have nothing to do until we have something to do.
          //
          // Note the the stop() function must obtain this monitor to
          // make this thread quit ...
          synchronized( outstandingAuthList )
          {
            // Waits until a request is added or stop() is called; this relies on the list's add
            // operation notifying this same monitor.
            while( outstandingAuthList.size() == 0 && stopAsyncProcessing == false )
            {
              try
              {
                outstandingAuthList.wait();
              }
              catch( InterruptedException e )
              {
                // Swallow the interrupt and recheck the state of the list
              }
            }
          }
        }
      }
      catch( Throwable e )
      {
        // This should never happen.  If it does, record it and soldier on.
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet",
                            "AuthIP.startAsynchronousProcessing():  " +
                            "Receive and retransmit thread took an unexpected " +
                            "exception:  " + e );
        }
      }
    }
    
    // Clean up by closing the socket and notifying all waiting
    // threads that their requests failed:
    try
    {
      synchronized( outstandingAuthList )
      {
        Enumeration enumeration;

        for( enumeration = outstandingAuthList.elements();
             enumeration.hasMoreElements(); )
        {
          OutstandingAuth oa = (OutstandingAuth)enumeration.nextElement();
          // We shouldn't get in this state unless there is a weird race
          // condition where the user calls stop() and a request comes in at
          // the same time.
          if( Trace.isAnyoneTracing() )
          {
            Trace.traceDebug( "VisaNet",
                              "AuthIP.startAsynchronousProcessing():  " +
                              "Unexpected request still in queue during termination." +
                              "  Request has TSN#:  " +
                              oa.getRequest().getTransactionSequenceNumber() );
          }
          // Every caller still blocked in authorize() is released with 30005; the notify is issued
          // while holding that request's monitor, as wait/notify requires.
          oa.setResponseSRC( (short)30005 );
          synchronized( oa )
          {
            oa.notify();
          }
        }
        // The list is cleared only after every waiter has been told, so no request is left pending
        // with nobody to answer it.
        outstandingAuthList.clear();
      }
      rSocket.close();
    }
    catch( Throwable e )
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet",
                          "AuthIP.startAsynchronousProcessing():  " +
                          "Unexpected error while terminating:  " + e );
      }
    }
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthIP.startAsynchronousProcessing()" );
    }
  }

}
