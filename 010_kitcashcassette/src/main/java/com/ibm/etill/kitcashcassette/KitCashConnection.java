package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This class represents the ETillConnection object that is used by the cassette to
 * talk to a specific KitCash device.  The ComPoint object creates this connection
 * object when a client is associated with it.
 */
public class KitCashConnection
			implements ETillConnection
{
	private Socket protocolSocket = null;

public KitCashConnection( Socket aSocket ) {

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.KitCashConnection");

	protocolSocket = aSocket;

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.KitCashConnection");

}
/**
 * This method will close down this connection.
 */
public void closeConnection() throws IOException
{

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.closeConnection");

	// Throws NullPointerException if the connection was built with a null socket.
	protocolSocket.close();

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.closeConnection");

}
/** 
 * Reads from the data stream and returns an object that represents the message sent from the external device.
 * @returns The received message from the external device as an Object.
 * @exception IOException If there is a problem reading from the network connection.
 */
public Object read () throws IOException
{
	KitCashMessageWrapper kitCashMessageWrapper;
	
if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.read");

	// A new DataInputStream wraps the socket stream on every call, so anything the previous
	// wrapper read ahead but did not use is lost.
	kitCashMessageWrapper = KitCashMessageWrapper.readMessage (	new DataInputStream ( 
																					protocolSocket.getInputStream() ) );

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.read");

	return kitCashMessageWrapper;
}
/** 
 * This method is not implemented.
 * @param aConnection The connection to set this ETillConnection object to.
 */
public void setConnection(Object aConnection)
{

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.setConnection");

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.setConnection");

}
/**
 * This method will take the passed in KitCashMessage object and wrap it before writing it to the 
 * stream associated with this connection.
 * @param theResponse The response to be written out to the device associated with this connection
 * @returns Always null.
 * @exception IOException If there is a problem writing to the network connection.
 */
public Object write(Object theResponse) throws IOException
{
	KitCashMessage kitCashMessage;
	
if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.write");

	// Any response that is not a KitCashMessage throws ClassCastException before anything is
	// written.
	kitCashMessage = (KitCashMessage) theResponse;

	new KitCashMessageWrapper ( "Wallet", null, kitCashMessage )
		.writeMessage ( new DataOutputStream ( protocolSocket.getOutputStream() ) );

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.write");

	return null;
}
/**
 * This method will take the passed in KitCashException object and wrap it before writing it to the 
 * stream associated with this connection.
 * @param theException The exception to be written out to the device associated with this connection
 * @exception IOException If there is a problem writing to the network connection.
 */
public void writeErrorResponse(KitCashException theException) throws IOException
{

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.writeErrorResponse(KitCashException)");

	// Error replies use the same "Wallet" wrapper as normal replies, so the device tells the two
	// apart by the wrapped payload.
	new KitCashMessageWrapper ( "Wallet", null, theException )
		.writeMessage ( new DataOutputStream ( protocolSocket.getOutputStream() ) );

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.writeErrorResponse(KitCashException)");

}
/**
 * This method is not implemented.
 * @param theResponse The response to be written out to the device associated with this connection
 * @returns Always null.
 * @exception IOException If there is a problem writing to the network connection.
 */
public Object writeErrorResponse(Object theResponse) throws IOException
{

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.writeErrorResponse(Object)");

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.writeErrorResponse(Object)");

	return null;
}
/**
 * This method will create a debugging string of this object.
 * @returns the debugging string.
 */
public String toString()
{
	String buffer;

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashConnection.toString");

	buffer = new String ( this.getClass().getName() + KitCashCassette.lineSeparator );

	if ( protocolSocket != null )
	{
		buffer = buffer + "     Socket = " + protocolSocket.toString();
	}

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashConnection.toString");

	return buffer;
}
}
