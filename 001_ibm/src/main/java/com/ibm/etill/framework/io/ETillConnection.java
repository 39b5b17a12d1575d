package com.ibm.etill.framework.io;

import java.io.IOException;

/**
<OL>
<li> This interface represents a connection
     object on the client or server side. It is up
     to the implementer to represent properly his/her
     connection however they wish.
<li> This interface represents only the communication
     with the client in a <B>PUSH</B> model,  so that 
     type of semantic should be implemented by the 
     classes.
<li> Exceptions that occur in the 
	stream should be 
	escalated into IOExceptions, preferably with a
	reason associated with it so that the owning thread
	can log whatever error and close the connection.
</OL>

   @see ComPoint
*/
public interface ETillConnection {
    /**
	This is method sets up an already existing
	connection object to be used.  It is up to the 
	programmer to create this and not reuse it.  
    */
    public void setConnection(Object cObject) throws IOException;
 
    /**
	read represents a read from the server using whatever the 
	implementation is.
	<P>
	This method CAN block until data is available, so the
	user is suggested to launch this command in a separate
	thread to separate out the i/o from the main processing
	thread.
     */
    public Object read() throws IOException;
  
    /**
	write represents a write to the client of non-null data. The order
	is irrelevant here, it is a <b>PUSH</b> model.  
	@param Object data -> Client should pass in a Byte array to prevent
			      exception to be thrown.
	@return dataResponse always null.
     */
    public Object write(Object data) throws IOException;
    /**
     * Like write, it takes the data to send back and escalates stream failures as IOException. How
     * an error reply differs from a normal write is up to the implementation.
     */
    public Object writeErrorResponse(Object data) throws IOException;

    /**
	closeConnection is a method that closes up 
	the connection endpoint. The ETillConnection interface is to be treated
	similar to a socket. If a communication point's close()
	method is called, the ETillConnection will NOT be notified
	so responsibility to maintain the ETillConnectinos lie with
	the implementer.
    */
    public void closeConnection() throws IOException;
}
