package com.ibm.etill.io;

import com.ibm.etill.ETill;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ReturnCodeStructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
   <OL>
    <LI> This class is a generic i/o protocol layer for communication of 
	byte arrays to and from a Java Socket. This class handles only the 
	transfer of data and the closing of the socket.
    <LI> In a write to the stream, the need for some amount of protocol 
	is needed so that on the read side, a thread can wait until
        enough bytes has been read to complete the message. As such, the
	write first writes the size of the byte array as an int. The byte array is then
        written to the destination, launching the data in the order size & data.
    <LI> In a read opposite to the write, the thread must first read the size
         of the message, then read that length of bytes.
	 Exceptions that occur in the stream are 
	 escalated into IOExceptions with a
	 reason associated with it so that the owning thread
	 can log whatever error and close the connection.
	</OL>
*/
public final class FrameworkDataStream implements ETillConnection {
    /**
     * This caps the read buffer, so a large announced length is not allocated before any body
     * bytes arrive. For example, a prefix of 1,000,000 gives an 8192-byte chunk, and the output
     * buffer grows only as data comes in.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private Socket socket;

    private static String Copyright() {
	    return(" (c) Copyright Example Vendor 1997, 1998.");
    }

    private String className;

    public FrameworkDataStream() {
	setClassName("FrameworkDataStream");
    }

    public void setClassName(String className) {
	this.className = className;
    }	

    public String getClassName() {
	return(className);
    }

    /**
     * The time shown is when toString is called, not when the connection was made, so two calls
     * give different text.
     */
    public String toString() {
	Date dateTime = new Date(System.currentTimeMillis());
	String buffer = className + " - " + dateTime.toString() + "\n";

	if(socket != null)
	    buffer += ("     Socket = " + socket.toString());

	return(buffer);
    }

    /**
       This methods returns associated socket for debug purposes.
    */
    public Socket getSocket() {
	return(socket);
    }

    /**
	This is method sets up an already existing
        connection object to be used.  It is up to the 
	programmer to create this and not reuse it.
	@param Object cObject -> java.net.Socket object
     */
    public void setConnection(Object cObject) throws IOException {
	// Anything other than a Socket fails the cast with ClassCastException. A null is stored, and
	// read and write then fail with NullPointerException when they use it.
	socket = (Socket) cObject;
    }


    /**
	This reads a length-prefixed byte array from the socket.
	A short read is reported as an IOException.
     */
    public Object read() throws IOException {
	String methodName = className + "->read()";
	Object dataResponse = null;

	DataInputStream is;

	/*
	    On Reads, we need to open the data stream for which
	    we'll read the object.
	*/
	is = new DataInputStream(socket.getInputStream());

	// The prefix is the 4-byte big-endian int that the peer wrote with writeInt. readInt throws
	// EOFException if the stream ends before all four bytes arrive.
	int bufferSize = is.readInt();
	int bytesAvailable = 0;

	// A negative prefix cannot be a length. A zero prefix passes and returns an empty array.
	if(bufferSize < 0)
	    throw new IOException(methodName + " received an invalid " +
				  "message length: " + bufferSize);

	if(Trace.tracing())
	    Trace.trace(methodName + " reading " + 
			bufferSize + " bytes from " + 
			socket.toString());

	/*
 	    We must read in the bytes when they are available
	      up to the size of the message. 
	*/
	ByteArrayOutputStream received =
	    new ByteArrayOutputStream(Math.min(bufferSize, READ_CHUNK_SIZE));
	byte chunk[] = new byte[Math.min(bufferSize, READ_CHUNK_SIZE)];
	int bytesRead;
	// Reading stops at exactly bufferSize, so bytes of the next frame stay in the socket. A -1
	// from read at end of stream ends the loop early.
	while(bytesAvailable < bufferSize &&
	      (bytesRead = is.read(chunk, 0, Math.min(chunk.length, bufferSize - bytesAvailable))) > 0) {
	    received.write(chunk, 0, bytesRead);
	    bytesAvailable += bytesRead;
	}

	// If the stream ends early, the count falls short of the prefix and an IOException is thrown,
	// so a truncated message is never returned.
	if(bytesAvailable != bufferSize)
	    throw new IOException("Bytes Read = " + 
				  bytesAvailable + "; Bytes " +
				  "Available: " + 
				  bufferSize);
	if(Trace.tracing())
	      Trace.trace(methodName + " closing data stream associated with " +
			  socket.toString());
					   
	byte buffer[] = received.toByteArray();
	dataResponse = (Object) buffer;
	return(dataResponse);
    }
    
    /**
	Only a byte array or a ReturnCodeStructure may be passed
	to this method for transport.
	<P>
	If client wants his/her structures to be
	passed through a network, it is the client's duty
	to serialize them into a byte array. That is also the client's responsibility to
	change this byte array back into the actual object upon
	the reading of the data.
      */
    public Object write(Object data) throws IOException {
	String methodName = className + "->write()";
	Object dataResponse = null;

	if( (data instanceof byte[]) ) {

 	    byte dataBuffer[] = (byte[]) data;
	    // Zero-length arrays are refused, so every frame this method sends carries a positive
	    // length prefix.
	    if( dataBuffer != null && dataBuffer.length > 0)  {
		DataOutputStream os;

		/*
		    On Writes, we need to open the data stream to which
		    we'll write the object.
		*/
		os = new DataOutputStream(socket.getOutputStream());

		// The size goes first and then the body, which is the order read() expects. A 10-byte
		// array sends 14 bytes: a 4-byte prefix holding 10, then the data. The DataOutputStream is
		// left open, because closing it would close the socket's stream.
		os.writeInt(dataBuffer.length);
		os.write(dataBuffer, 0, dataBuffer.length);
	    } else {
		ErrorLog.log(ETill.RB_ID, "0612");

		throw new IOException(methodName + " was passed an invalid " +
				      "parameter." + "Byte Array null or zero length.");
	    }
	}  else if (data instanceof ReturnCodeStructure) {
	    // The ReturnCodeStructure writes itself in its own format, and no length prefix is added
	    // here.
	    ReturnCodeStructure m = (ReturnCodeStructure)data;
	    m.write(new DataOutputStream(socket.getOutputStream()));
        } else {
	    ErrorLog.log(ETill.RB_ID, "0612");

	    throw new IOException(methodName + " was passed an invalid " +
				    "parameter. Byte Array required.");
	}

	return(dataResponse);
    }

    /**
     * This uses the same framing as write but accepts only byte arrays. A ReturnCodeStructure is
     * rejected here with an IOException.
     */
    public Object writeErrorResponse(Object data) throws IOException {
		String methodName = className + "->writeErrorResponse()";
		Object dataResponse = null;

		if( (data instanceof byte[]) ) {
			byte dataBuffer[] = (byte[]) data;
			if( dataBuffer != null && dataBuffer.length > 0)  {
				DataOutputStream os;
		
				/*
					On Writes, we need to open the data stream to which
					we'll write the object.
				*/
				os = new DataOutputStream(socket.getOutputStream());
		
				os.writeInt(dataBuffer.length);
				os.write(dataBuffer, 0, dataBuffer.length);
			} else {
				ErrorLog.log(ETill.RB_ID, "0612");
				throw new IOException(methodName + " was passed an invalid " +
							  "parameter." + "Byte Array null or zero length.");
			}
		} else {
			ErrorLog.log(ETill.RB_ID, "0612");
			throw new IOException(methodName + " was passed an invalid " +
								"parameter. Byte Array required.");
		}

	return(dataResponse);
    }
 
    /**
	closeConnection closes the socket, which is the connection
	endpoint. The ETillConnection interface is to be treated
	similar to a socket. If a communication point's close()
	method is called, the ETillConnection will NOT be notified
	so responsibility to maintain the ETillConnectinos lie with
	the implementer.
    */
    public void closeConnection() throws IOException {
	// The null check lets closeConnection run before setConnection without error. Closing a Socket
	// that is already closed has no effect.
	if(socket != null) {
	    socket.close();
	}
    }
}
