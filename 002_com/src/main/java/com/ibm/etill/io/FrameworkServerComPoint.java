package com.ibm.etill.io;

import java.io.IOException;
import java.net.Socket;

/**
        This class represents the communication
	 point on the server side.  Since the
	 server usually must handle multiple clients at
	 once, each accepted client gets its own
	 connection object.

    @see ServerSocketComPoint
*/
public final class FrameworkServerComPoint extends ServerSocketComPoint {
    private static String Copyright() {
	    return(" (c) Copyright Example Vendor 1997, 1998.");
    }

    public FrameworkServerComPoint(int port) {
	super(port);
	setClassName("FrameworkServerComPoint");
    }

    /** 
	This method sets up the 
	required FrameworkDataStream.  It waits
	until a client connects before returning.
	
	@return A valid socket stream dedicated to the new client
		that has connected.

	@see FrameworkDataStream
     */
    public ETillConnection establishConnection() throws IOException {
	/*
	    Set up a communication link entity.
	    In our case, it will be a FrameworkDataStream.
	*/
 	ETillConnection connection = null;
	// Each call wraps the accepted socket in a new FrameworkDataStream. No connection object is
	// shared between clients, which setConnection requires.
	Socket socketPipe = accept();

	connection = new FrameworkDataStream();
	connection.setConnection(socketPipe);
	    
	return(connection);
    }
}
