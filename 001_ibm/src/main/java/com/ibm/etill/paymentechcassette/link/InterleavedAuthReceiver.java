/*
 * Drains the authorization host socket and matches each response to the request waiting for it.
 * readAndProcessSocketData reads the current virtual socket number under the socket's lock and
 * bulk-reads everything available into bytesRead. It then feeds the bytes one at a time into
 * packetBeingAssembled, which carries partial packets from one call to the next. When a carriage
 * return completes a packet, processPacket pulls the merchant order number from it, removes the
 * matching OutstandingAuth from the shared list, stores the packet on it and notifies the thread
 * waiting on that object. An IOException closes the socket, and a format error is only traced.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class InterleavedAuthReceiver
 implements PaymentechLLPConstants,
PaymentechConstants,
PaymentechFormatConstants
{

  private ReconnectablePaymentechClientSocket	rSocket;
  private OutstandingAuthList	outstandingAuthList;
  
  private static String Copyright()
  {
    final String cr = " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";
    return cr;
  }

  /**
   * Marks that no virtual socket number has been captured; the bulk read is skipped while the
   * local copy still holds this value.
   */
  private final static int NOT_CONNECTED_ONCE = -1;

  private int usingVirtualSocketNumber = NOT_CONNECTED_ONCE;

  public InterleavedAuthReceiver( ReconnectablePaymentechClientSocket rSocket, OutstandingAuthList outstandingAuthList )
  {
    super();
    this.rSocket = rSocket;
    this.outstandingAuthList = outstandingAuthList;
  }
  
  public synchronized void readAndProcessSocketData()
  {
    int thebyte;

    int usingVirtualSocketNumber = NOT_CONNECTED_ONCE;

    // Reads isUp and the virtual socket number under the socket's own lock, so the number belongs
    // to the same connection that was just seen as up.
    synchronized( rSocket )
    {
      if ( rSocket.isUp() )
      {
	usingVirtualSocketNumber = rSocket.getVirtualSocketNumber();
      }
    }

    try
    {
      if ( usingVirtualSocketNumber != NOT_CONNECTED_ONCE &&
	   rSocket.available( usingVirtualSocketNumber ) > 0 )
      {
	if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Reading bytes from virtual socket number " + usingVirtualSocketNumber );
	// bytesRead is reused across calls, so it must be emptied before each bulk read or earlier
	// bytes would be processed again.
	bytesRead.reset();
	readAllDataAvailable( bytesRead, usingVirtualSocketNumber );
	processBytesRead( bytesRead );
      }
      // After the bulk pass, bytes are pulled one at a time so that any still pending on the
      // socket are also assembled into packets.
      if ( rSocket.isUp() )
      {
	// -2 signals that no more data is available
	thebyte = readSingleByte ( usingVirtualSocketNumber );
	while ( thebyte != -2 )
	{
	  processSingleByte ( thebyte );
	  thebyte = readSingleByte ( usingVirtualSocketNumber );
	}
      }
    }
    catch ( IOException e )
    {
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Socket went down." );
      // Closing drops this connection; the next call reads the socket's state and virtual socket
      // number afresh under its lock.
      rSocket.close();
    }
    catch ( PaymentechFormatException e )
    {
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Message Format error." );
    }
  }
  
  private void processBytesRead( ByteArrayOutputStream baos )
    throws PaymentechFormatException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry( "Paymentech", "InterleavedAuthReceiver.processBytesRead()" );

    // An empty buffer does nothing. Each byte is masked to 0..255, so a stored byte of -1 (0xFF)
    // arrives as 255 rather than as a negative value.
    if ( baos.size() != 0 )
    {
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "InterleavedAuthReceiver.processBytesRead() ... processing " + baos.size() + " bytes" );
      
      byte[] bytes = baos.toByteArray();

      for ( int i=0; i<bytes.length; i++ )
      {
	processSingleByte( bytes[ i ] & 0xFF );
      }
    }
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit( "Paymentech", "InterleavedAuthReceiver.processBytesRead()" );

  }
	
  private void processSingleByte ( int thebyte )
    throws PaymentechFormatException
  {
    // Out-of-range values are only traced and processing goes on; the write below keeps just the
    // low eight bits.
    if ( thebyte < 0 || thebyte > 255 )
    {
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Assumption failed!  InterleavedAuthReceiver.processSingleByte() failure w/ byte value: " + thebyte );
    }

    // packetBeingAssembled persists between calls, so a packet split across two reads is completed
    // on the later one; the terminating carriage return stays in the packet, e.g. bytes 'A', 'B',
    // 13 give a three-byte packet.
    packetBeingAssembled.write( thebyte );

    // a carriage return ends a packet
    if ( thebyte == 13 )
    {
      // A packet is completely assembled.  Process the new packet.
      processPacket ( packetBeingAssembled.toByteArray() );
      packetBeingAssembled.reset();
    }
  }

  /**
   * These sizes are only initial capacities; a ByteArrayOutputStream grows past them as needed.
   */
  private ByteArrayOutputStream bytesRead = new ByteArrayOutputStream( 65536 );
  private ByteArrayOutputStream packetBeingAssembled = new ByteArrayOutputStream( 640 );
  /**
   * Scratch buffer for socket reads; each pass of the read loop copies at most 8192 bytes.
   */
  private byte read_buffer[] = new byte[ 8192 ]; // 8K

  private void readAllDataAvailable( ByteArrayOutputStream baos, int usingVirtualSocketNum )
    throws IOException
  {
    int     numRead;

    // Keeps reading while the socket reports bytes available and appends only the count actually
    // read, so a read that returns zero or less adds nothing.
    while ( rSocket.available( usingVirtualSocketNum ) > 0 )
    {
      numRead = rSocket.read( usingVirtualSocketNum, read_buffer, 0, read_buffer.length );
      if (numRead > 0) baos.write( read_buffer, 0, numRead );
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Just read " + numRead + " bytes from socket." );
      if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Bytes read = " + new String( read_buffer ) );
    }
    if (Trace.isAnyoneTracing()) if ( baos.size() > 0 ) Trace.traceDebug( "Paymentech", "Total size read was: " + baos.size() );
  }

  
  private int readSingleByte ( int usingVirtualSocketNum )
    throws IOException
  {
    return rSocket.readByte( usingVirtualSocketNum );
  }
  
  private void processPacket ( byte[] packet )
    throws PaymentechFormatException
  {
    if (Trace.isAnyoneTracing()) if ( packet != null ) Trace.traceDebug( "Paymentech", "Host auth response bytes: " + new ByteArray( packet ).toString() );

    Integer merOrderNum = null;

    try
    {
      merOrderNum = PaymentechAuthResponse.getMerchantOrderNumber( packet );
      Trace.traceDebug( "Paymentech", "Retrieved merchantOrderNumber: " + merOrderNum.toString() );
    }
    catch( ETillAbortOperation e )
    {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred( "Paymentech", "MerchantOrderNumber not found in AuthResponse!" );
      // A response with no order number becomes a format exception, which readAndProcessSocketData
      // catches and only traces.
      throw new PaymentechFormatException( FIELD_MER_ORDERNUM.getName(), null );
    }

    if ( merOrderNum != null )
    {
      // Removing the entry before notifying means the retransmit sweep no longer sees this auth,
      // so it is neither re-sent nor timed out once its response has arrived.
      OutstandingAuth oa = ( OutstandingAuth ) outstandingAuthList.remove( merOrderNum );
      if ( oa != null )
      {
	Trace.traceDebug( "Paymentech", "Save response packet" );
	// The packet is stored before notify so that the woken thread finds it already set; notify
	// needs the monitor of oa, hence the synchronized block.
	oa.setResponsePacket( packet );
	synchronized( oa )
	{
	  Trace.traceDebug( "Paymentech", "Notify" );
	  oa.notify();
	}
      }
      else
      {
	if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred( "Paymentech", "No outstanding auth found for this incoming response. MerchantOrderNumber = " + merOrderNum );
      }
    }
    else
    {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred( "Paymentech", "MerchantOrderNumber not found in AuthResponse!" );
    }
  }
}
