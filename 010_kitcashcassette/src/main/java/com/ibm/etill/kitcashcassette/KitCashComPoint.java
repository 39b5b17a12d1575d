package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.io.ServerSocketComPoint;
import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.net.Socket;

/**
 * This class represents the ServerSocketComPoint object that is used by the cassette to
 * establish communications with external devices.  This object will create the appropriate
 * connection object when a client is associated with this ComPoint.
 */
public class KitCashComPoint
				extends ServerSocketComPoint
{

/**
 * Listens on aPort through the superclass; the class name is set after super() because it can only
 * run once the parent object exists.
 */
public KitCashComPoint( int aPort ) {

	// Call the parents constructor first.
	super ( aPort );

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashComPoint.KitCashComPoint");

	// Set up this objects' class name.
	super.setClassName ( "KitCashComPoint" );

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashComPoint.KitCashComPoint");

}
/** 
 * When a client has made a connection to this server, then this method will create a KitCashConnection object.
 * @return The Object representing the connection.
 * @exception IOException If can't open the ServerSocket connection. 
 */
public ETillConnection establishConnection() throws IOException
{
	Socket protocolSocket;

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionEntry( KitCashCassette.TRACEID, "KitCashComPoint.establishConnection");

	// See if a client has made a connection to this server.  If not, then just wait here.
	protocolSocket = super.accept();

if ( Trace.isAnyoneTracing() )
	Trace.traceFunctionExit( KitCashCassette.TRACEID, "KitCashComPoint.establishConnection");

	// Each accepted client socket gets its own KitCashConnection, which takes over the job of
	// closing it.
	return new KitCashConnection ( protocolSocket );
}
}
