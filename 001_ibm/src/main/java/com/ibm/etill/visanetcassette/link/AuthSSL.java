package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.VisaNetReturnCodes;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class implements message routine needed to build and send messages
 * via HTTP SSL.  This is basically a synchronous send/reply interface.
 */
public class AuthSSL implements  VisaNetConstants,
                               VisaNetLLPConstants,
                               VisaNetReturnCodes
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  private VirtualNetSSL virtualNetSSL = null;
  // 1 = idle, 2 = in packet, 3 = expecting LRC
  private int state = STATE_READY_FOR_NEW_PACKET;
  /**
   * Buffer for the packet being assembled; it is reset whenever a new STX starts a packet.
   */
  private ByteArrayOutputStream packetBeingAssembled =
    new ByteArrayOutputStream(MAX_RESPONSE_PACKET_SIZE);

  /**
   * This constructor takes a reference to the virtualNetSSL implementer,
   * which is used to send requests and to process responses.
   *
   * @param virtualNetSSL the object which is used for processing response.
   */
  public AuthSSL(VirtualNetSSL virtualNetSSL)
  {
    if(virtualNetSSL == null)
    {
      throw new IllegalArgumentException(
        "Must pass in VirtualNetSSL to AuthSSL()");
    }
    this.virtualNetSSL = virtualNetSSL;
  }

  /**
   * Accepts an authorization request for a VisaNet	host,
   * transmits the	authorization request,	waits	for	a	response,
   * and	returns	the	authorization	response.
   *
   *
   * @exception VisaNetNetworkingException  Never get a response.
   *                                 The getSecondaryReturnCode()
   *                                 tells you more details about what
   *                                 went	wrong.
   * @param request the VisaNetAuthRequest object.
	 * @param upperLevelRetryRequested a boolean value indicating retry level.
   */
  public VisaNetAuthResponse authorize(VisaNetAuthRequest request,
                                       boolean upperLevelRetryRequested)
    throws VisaNetNetworkingException
  {
    VisaNetSSLResponse vnsRes = null;

    if( Trace.isAnyoneTracing() )
    {
    Trace.traceFunctionEntry("VisaNet", "AuthSSL.authorize()");
    }

    try
    {
      request.setApplicationType('4');

    }
    catch(VisaNetFormatException e)
    {
      if( Trace.isAnyoneTracing() )
      {
      Trace.traceDebug("VisaNet", "Unexpected error issuing setApplicationType on the request.");
      }
throw new VisaNetNetworkingException( (short)30022 );
    }
    request.setRetryStateOn(upperLevelRetryRequested);

    // Currently the SSL support is synch so we hardcode trans_seq_no to 1.
   request.setTransactionSequenceNumber( 1);

    //convert it to bytes
    byte[] authPacket = request.getAuthRequestRecord().getBytes(false, 1, 2 );

    // Finalize the packet
    VirtualNetIP.finalizePacket(authPacket, (byte)3 );

    // If we have the test record then lets send it as well with auth request.
    VisaNetTestRecord vntr = request.getTestRecord();
    byte[] testPacket = null;
    if (vntr != null)
    {
      // Test record is present
      //convert test transaction to bytes
      testPacket = request.getTestRecord().getBytes( false, 1, 2 );

      // Finalize the test packet
      VirtualNetIP.finalizePacket( testPacket, (byte)3 );
    }

    try
    {
      // Compose the post request and send it.
      // But test rec is null then just send the auth request itself
      if (vntr == null)
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "AuthSSL.authorize - Sending Auth packet only, no test packet" );
        }
        vnsRes = virtualNetSSL.send( "AUTH" , authPacket ,
                                      "x-Visa-II/x-auth" );
      }
      else
      {
        // Test record is present, combine it with auth record
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "AuthSSL.authorize - Sending Auth and test packets" );
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The two records go in one HTTP body, auth record first then test record, the same order
        // AuthIP writes them.
        baos.write( authPacket );
        baos.write( testPacket );
        vnsRes = virtualNetSSL.send( "AUTH" ,
                                     baos.toByteArray() ,
                                     "x-Visa-II/x-auth" );
        // Closing a ByteArrayOutputStream has no effect; it is also skipped if send() throws.
        baos.close();
      }
    }
    catch(VisaNetNetworkingException e)
    {
      if(Trace.isAnyoneTracing())
      {
        Trace.traceDebug("VisaNet", "failed to send request." +
                          " Retries will be attempted.");
      }
      throw e;
    }
    catch( IOException e )
    {
      if(Trace.isAnyoneTracing())
      {
        Trace.traceDebug("VisaNet", "Failed to build o build packets.");
      }
      throw new VisaNetNetworkingException( (short)30010 );
    }

    if(Trace.isAnyoneTracing())
    {
      Trace.traceDebug( "VisaNet", "AuthSSL.authorize(): vnsRes = "
                            + System.getProperty("line.separator")
                            + vnsRes.getContentType()
                            + System.getProperty("line.separator")
                            + vnsRes.getResponseType()
                            );
    }

    byte [] responsePacket = null;
    try
    {

      String contentType = vnsRes.getContentType();
      // An error content type is passed to processError(); if that call returns normally, its
      // bytes are still run through the parser below and usually end with 30010 because no valid
      // packet is found.
      if( contentType.equals("x-data/xact-error") )
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug("VisaNet", "Error returned in https response.");
        }
        responsePacket = vnsRes.getMessage();
        virtualNetSSL.processError( new String( responsePacket ) );
      }
      else if( ( virtualNetSSL.tcpparms.getDestIsVisaNet() &&
                  !contentType.equals
                   ( "x-data/xact-response" ) )
        ||
        ( !virtualNetSSL.tcpparms.getDestIsVisaNet() &&
                  !contentType.toLowerCase().equals
                   ( "text/x-visa-ii/x-auth" ) )
        )
      {
        if(Trace.isAnyoneTracing())
        {
          Trace.traceDebug( "VisaNet", "Received an unexpected mime type: " + contentType);
        }
        throw new VisaNetNetworkingException( (short)30021 );
      }
      else
      {
        responsePacket = vnsRes.getMessage();
      }
    }
    catch(VisaNetNetworkingException e)
    {
      if(Trace.isAnyoneTracing())
      {
        Trace.traceDebug( "VisaNet", "Unable to read response");
      }
      throw e;
    }

    // Run every response byte through the state machine; the last
    // complete packet with a matching LRC is used to build the response.
    byte [] packet = null;
    byte [] responseRecord = null;
    for (int i=0; i < responsePacket.length; i++)
    {
      // Masking with 0xFF turns the signed byte into 0..255, so the range check in
      // processSingleByte() holds.
      packet = processSingleByte(responsePacket[i]&0x0FF);
      if(packet != null)
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "Completed reading of a whole packet.  About to process it.");
        }
        processPacket(packet);
        // The LRC is checked again here because processPacket() only traces a mismatch; only
        // frames longer than two bytes whose LRC matches are kept, and a later good frame replaces
        // an earlier one.
        if( packet.length > 2 &&
            VirtualNetIP.computeLRC(packet, 1, packet.length - 2, false) == packet[packet.length - 1] )
        {
          responseRecord = packet;
        }
      }
    }

    if( responseRecord == null )
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "No complete response packet with a valid LRC received." );
      }
      throw new VisaNetNetworkingException((short)30010);
    }

    VisaNetAuthResponse response = null;
    try
    {
      // Offset 1 skips STX and the length drops STX and LRC; e.g. a 40-byte frame gives 38 record
      // bytes, which still include the trailing ETX.
      response = request.createResponseObject(responseRecord,
                                              1,
                                           responseRecord.length - (1 + 1));
    }
    catch(VisaNetFormatException e)
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet",
                        "Invalid response from VisaNet host:  " + e );
      }
    throw new VisaNetNetworkingException((short)30010);
    }

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthSSL.authorize()" );
    }
    return response;
  }

  /**
   * This function runs the state machine with one character to produce
   * a (potential) fully assembled VisaNet packet.
   *
   * @param thebyte the current unit byte to be processed.
   */
  private byte [] processSingleByte(int thebyte)
  {
    //when we get here, we're looking at a single byte from VisaNet
    //we add it or toss it depending on the state we're in and
    //the byte value we get

    byte [] packet = null;

    if( thebyte < 0 || thebyte > 255 )
    {
      // This should never happen but lets see if it falls through.
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "Assumption failed!  " +
                          "AuthSSL.processSingleByte() failure " +
                          "w/ byte value: "+ thebyte );
      }
    }

    //FOR PARITY FIX:
    //If we're not in LRC state, we take the integer MOD 128
    //to make sure we get ASCII values and not parity bit as well.
    if (state != STATE_ETX_RECEIVED)
    {
        // Strips the parity bit from every byte except the LRC, which needs all 8 bits; e.g. 0x82
        // becomes the STX 0x02.
        thebyte = thebyte & 0x07F;
    }

    if( state == STATE_READY_FOR_NEW_PACKET )
    {
      packet = processNewPacketByte (thebyte);
    }
    else if (state == STATE_MID_PACKET)
    {
      packet = processMidPacketByte (thebyte);
    }
    else if( state == STATE_ETX_RECEIVED )
    {
      packet = processLRCByte (thebyte);
    }
    return packet;
  }

  /**
   * Process a single byte in the "not currently in a packet" state.
   */
  private byte [] processNewPacketByte(int thebyte)
  {
    //make sure we get an STX
    if(thebyte != STX )
    {
      //we were expecting an STX here, but didn't get one -- just
      //return the byte we got as a single byte packet
      byte [] ba = new byte[1];
      ba[0] = (byte)thebyte;
      return ba;
    }
    packetBeingAssembled.reset();
    packetBeingAssembled.write(thebyte);
    state = STATE_MID_PACKET;
    return null;
  }

  /**
   * Process a single byte in the "currently in a packet" state.
   */
  private byte [] processMidPacketByte(int thebyte)
  {
    // build up a byte array and return it once done
    packetBeingAssembled.write(thebyte);

    // Past 1000 bytes the frame is dropped and the state goes back to waiting for an STX, so a
    // later frame in the response is still read.
    if( packetBeingAssembled.size() <= MAX_RESPONSE_PACKET_SIZE )
    {
      // We have a good-sized packet, so let's proceed:
      if(thebyte == ETX)
      {
        //an ETX means the LRC byte comes next
        state = STATE_ETX_RECEIVED;
      }
    }
    else
    {
      //we got a packet that was way too big, so report it and drop it
      if(Trace.isAnyoneTracing())
      {
        Trace.traceDebug( "VisaNet", "Received too big of a packet!");
      }
      state = STATE_READY_FOR_NEW_PACKET;
    }
    return null; // We are not done, the user should call this function again.
  }

  /**
   * Process a LRC byte in the "expecting LRC" state.
   */
  private byte [] processLRCByte(int thebyte)
  {
    //just add the lrc and then return the built up packet
    packetBeingAssembled.write(thebyte);//thereby creating the full packet

    state = STATE_READY_FOR_NEW_PACKET; // Prepare to read another packet.
    // The returned frame runs from STX through ETX to the LRC, which is why the LRC callers skip
    // one byte at each end.
    return packetBeingAssembled.toByteArray();
  }

  /**
   * Process the response packet of a transaction.
   */
  private void processPacket(byte [] packet)
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthSSL.processPacket()" );
    }

    if(packet.length == 1)
    {
      if(packet[0] == ENQ ) // Look for the single byte X'05'
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug( "VisaNet", "VisaNet host sent us an ENQ.");
        }
      }
      else if(packet[0] == EOT ) // Look for the single byte X'04'
      {
        if( Trace.isAnyoneTracing() )
        {
          Trace.traceDebug("VisaNet","Host sent EOT to signal drop connection.");
        }
      }
      else
      {
        if(Trace.isAnyoneTracing())
        {
          Trace.traceDebug( "VisaNet", "Unexpected single byte from host: " + packet[0]);
        }
      }
      return;
    }

    // If we made it this far, we received a full packet
    //remember that we always get 1 char before and after the real packet
    byte computedLRC = VirtualNetIP.computeLRC(packet, 1, packet.length - 2, false);
    byte receivedLRC = packet[packet.length - 1];

    if(computedLRC != receivedLRC)
    {
      if( Trace.isAnyoneTracing() )
      {
        Trace.traceDebug( "VisaNet", "LRC error in received packet.");
      }
      return;
    }

    if( Trace.isAnyoneTracing() && packet != null)
    {
      Trace.traceDebug("VisaNet", "Host auth response bytes: " + new ByteArray(packet).toString());
    }
  }

  /**
   * Stops processing, and returns
   */
  protected void stop()
  {
    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionEntry( "VisaNet", "AuthSSL.stop()" );
    }

    if( Trace.isAnyoneTracing() )
    {
      Trace.traceFunctionExit( "VisaNet", "AuthSSL.stop()" );
    }
  }


}
