package com.ibm.etill.setcassette.comm;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.HTTPConst;
import com.ibm.etill.io.HTTPInputStream;
import com.ibm.etill.io.HTTPOutputStream;
import com.ibm.etill.io.MimeConst;
import com.ibm.etill.io.MimeInputStream;
import com.ibm.etill.io.MimeOutputStream;
import com.ibm.etill.io.TimeOutInputStream;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * The SETPayInitServerDataStream class implements
 * an ETillConnection for the SET protocol.
 */
public final class SETPayInitServerDataStream implements ETillConnection, HTTPConst, MimeConst {
	
	/**
	 * Read time limit in seconds. The constructor adds it to the construction time, so 180 gives a
	 * deadline three minutes after the object is built.
	 */
	static final int READTHRESHHOLD = 180;
	
	// HTTP status codes
	static final int HTTPSTATUS_OK = 200;
	static final int HTTPSTATUS_BAD = 400;
	
	// State variables
    private TimeOutInputStream inStream;
    private int contentLength;
	private int max_Content_Length;
    private String contentType;
    private String applicationType;
    
    /**
     * The name of this class (SETPayInitServerDataStream).
     */
    private String className;
	
	private String requestURI;
    
	private Socket protocolSocket;
	
	/** Time limit for reading */
	private java.util.Date timeout;
	
    private static String Copyright() {
        return " (c) Copyright Acme 1997, 1998.";
    }
	

    /**
      * Construct a SETPayInitServerDataStream with a specified application type.
	  *
	  * @param applicationType		the MIME content type.
	  * @param max_Content_Length	the largest accepted Content-Length.
	  */
    public SETPayInitServerDataStream(String applicationType, int max_Content_Length) {
		java.util.Date now = new java.util.Date();
		// The deadline counts from construction, not from the first read, so a stream built early
		// and read late has less time left. READTHRESHHOLD * 1000 turns seconds into milliseconds,
		// for example 180 * 1000 = 180000 ms.
		timeout = new java.util.Date(now.getTime() + READTHRESHHOLD * 1000);

		this.applicationType = applicationType;
		this.max_Content_Length = max_Content_Length;
		setClassName("SETPayInitServerDataStream");
    }
		

    /**
     * Sets this instance's class name.
     * 
     * @param	name is this class name.
     */
    public void setClassName(String name) {
        this.className = name;
    }

    /**
     * Returns this instance's class name.
     * 
     * @return	this instance's current class name.
     */
    public String getClassName() {
        return className;
    }
    
    
	/**
	 * Returns a String representation of this object.
	 * 
	 * @return	a String representation of this object.
	 */
	public String toString() {
		Date     sysTime;
		
		sysTime = new Date(System.currentTimeMillis());
		
		
		String str = className + ":\n     " + sysTime.toString() + "\n";
		
		if (contentType != null) {
			str = str + "     ContentType = " + contentType + "\n";	
		}
		// applicationType comes straight from the constructor, so a null type makes this call
		// throw a NullPointerException.
		if (!applicationType.equals("")) {
			str = str + "     ApplicationType = " + applicationType + "\n";
		}
		if (protocolSocket != null) {
			str = str + "     Socket = " + protocolSocket.toString();
		}
		
		return str;
	}
	
	/**
	 * Returns the TCP/IP socket.
	 * 
	 * @return		the internal TCP/IP socket.
	 */
	public Socket getSocket() {
		return protocolSocket;
	}
	
	
	/**
	 * Returns the object's MIME content type, which is the application type
	 * passed during construction.
	 * 
	 * @return			the object's mime content type
	 */
	public String getApplicationType() {
		return applicationType;
	}


	/**
	 * Returns the message's MIME content type, if known.
	 * 
	 * @return			the MIME type of this message.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * The argument must be a java.net.Socket. Any other type throws ClassCastException here, and
	 * read() and write() both fail until this has been called.
	 */
	public void setConnection( Object conn ) throws IOException{
		protocolSocket = (Socket)conn;
	}


	public String getRequestURI(){
		return requestURI;
	}
	
	
	/**
	 * Returns the html URL request varaiable (e.g. host.example/123456789)
	 */
	public String getMerchantName() {

		String merchant = null;
		String reqURI = getRequestURI();

		if(reqURI != null){
			// Takes everything after the first slash. A URI of "/123456789" gives "123456789", and
			// a URI with no slash gives the whole string, because indexOf returns -1 and -1 + 1 is
			// 0.
			merchant = reqURI.substring(reqURI.indexOf("/")+1);
		}
		return merchant;
	}

	
	
	/**
	 * Read the next non-mime part in the input stream.
	 * 
	 * @return the data part as an object
	 */
	public Object read() throws IOException {
		// This array is sized from the contentLength of the previous request, or 0 on the first
		// call. It is always replaced by the MIME message before it is returned.
		byte[] byteArray = new byte[contentLength];
		
		try {
			// isInputValid parses the HTTP header and sets inStream, requestURI and contentLength.
			// It must run before the MIME body is read.
			if (isInputValid()) {
				if (inStream == null) {
					throw new IOException(className + "->Input Stream Unavailable.");
				}
				MimeInputStream mInput = new MimeInputStream(inStream);
				mInput.readMime();

				byteArray = (byte[])mInput.getMessage();

				if(byteArray == null){
					throw new IOException(className + "->Invalid MIME format found");
				}

				if (Trace.tracing()) {
					Trace.trace(className + " has received a message of " + byteArray.length + "  bytes.");
				}
				return byteArray;
			} else {
                // isInputValid either returns true or throws, so in practice this line is never
                // reached.
                throw new IOException();
			}
		} catch (InterruptedIOException iioe) {
			// Log information that the read timed out.
			Vector vars = new Vector();
			// In this handler and the next, getSocket() is called without a null check. If the
			// socket was never set, a NullPointerException replaces the original IOException.
			vars.addElement(protocolSocket.toString());
			vars.addElement("2");
			ErrorLog.log(SETCassette.getCassetteResourceID(), "0622", vars);

			// Send a Bad Request status to the Cardholder Wallet.
			this.writeErrorResponse(null);
			
			throw new IOException(className + " failed to read the entire input buffer.");
		} catch (IOException ioe) {
			Vector myVars = new Vector();
			myVars.addElement(this.getSocket().toString());
			myVars.addElement(ioe.toString());

			// Log information that a unknown IOException has occurred.
			PlatformCode.getMyPlatform().myLog(SETCassette.getCassetteResourceID(), "0754", myVars);
				
			// Every IOException from the try block, including the one thrown just above for a
			// timeout, is wrapped once more here. Callers therefore see only this generic message.
			throw (new IOException(" IOException when reading a byteArray from" + this.getSocket().toString()));
		}
	}



	/**
	 * Write the specified object onto the connection.
	 * 
	 * @param obj the data part as an object
	 * @return the data part as an object
	 */
   	public Object write(Object obj) throws IOException {
		// This local name hides the field, so the messages below carry the "->write()" suffix.
		String className = this.className + "->write()";
		
		if (obj instanceof byte[]) {
			byte[] byteArray = (byte[])obj;
	
			if (byteArray != null && byteArray.length > 0) {
				return write(byteArray, HTTPSTATUS_OK);
	
			} else {
				ErrorLog.log(SETCassette.getCassetteResourceID(), "0612");
				throw new IOException(className + " was passed an invalid parameter." + "Byte Array null or zero length.");
			}
		} else {
			// A non-byte[] object does not throw. It produces an empty 400 response and returns
			// null.
			return write(null, HTTPSTATUS_BAD);
		}
	}





    /**
     * Writes an error response (Bad Request) to the HTTP connection
     *
     */
   	public Object writeErrorResponse(Object obj) throws IOException {
		String className = this.className + "->writeErrorResponse()";

		if (obj == null) {
			// A null argument is the normal way to send a bare Bad Request with no body.
			return write(null, HTTPSTATUS_BAD);

		} else {
			if (obj instanceof byte[]) {
				byte[] byteArray = (byte[])obj;

				if (byteArray != null && byteArray.length > 0) {
					return write(byteArray, HTTPSTATUS_BAD);
		
				} else {
					ErrorLog.log(SETCassette.getCassetteResourceID(), "0612");
					throw new IOException(className + " was passed an invalid parameter." + "Byte Array null or zero length.");
				}

			} else {
				ErrorLog.log(SETCassette.getCassetteResourceID(), "0612");
				String message = className + " was passed an " + "invalid parameter. Byte Array required.";

				throw new IOException(message);				
			}
		}
	}



	/**
	 * Closes the TCP/IP connection.
	 */
	public void closeConnection() throws IOException {
		// Throws NullPointerException if setConnection was never called.
		protocolSocket.close();
	}	



	/**
	 * isInputValid
	 * 
	 * Test the input stream for a valid HTTP header and set
	 * requestURI and contentLength.
	 * 
	 * @return the validity of the input stream
	 */
	private boolean isInputValid() throws IOException {

		try {

			if(protocolSocket == null ){
				throw new IOException(className + ".setConnection() needs to be invoke.");
			}

			// A new TimeOutInputStream wraps the socket on every call, so each read() starts
			// parsing from a fresh HTTP request header.
			inStream = new TimeOutInputStream(protocolSocket.getInputStream(), 1124);
			
			HTTPInputStream httpStream = new HTTPInputStream(inStream);
			httpStream.readRequest();
			this.requestURI = httpStream.getRequestURI();

			String merchant = this.getMerchantName();
			// The merchant name must have between 1 and 9 characters. Nine digits always fit in an
			// int, so the parseInt below can fail only on characters that are not digits.
			if(merchant == null ||
				merchant.length() < 1 || merchant.length() > 9){

				Vector vars = new Vector();
				vars.addElement(merchant);
				vars.addElement(this.toString());
				ErrorLog.log(SETCassette.getCassetteResourceID(), "0623", vars);
				// Both abort paths are caught below. They become a 400 response and an
				// IOException, so this exception never leaves the method.
				throw new ETillAbortOperation((short) 6, (short) 110); 
			}
				
			// The result is ignored, and the call only acts as a digits check. A leading '-' still
			// passes, for example "-5".
			Integer.parseInt(merchant); // must contain only digits
			
			if (Trace.tracing()) {
				Trace.trace("Request method = " + httpStream.getRequestMethod() + " from socket " + this.protocolSocket + System.getProperty("line.separator") +
					"Request URI = " + requestURI);
			}
			
			contentLength = httpStream.getContentLength();

			// A negative length, which can mean the header was absent, is rejected just like an
			// oversized body.
			if(contentLength < 0 || contentLength > max_Content_Length ){

				Vector vars = new Vector();
				vars.addElement(new String(Integer.toString(contentLength)));
				vars.addElement(protocolSocket.toString());
				ErrorLog.log(SETCassette.getCassetteResourceID(), "0624", vars);
				throw new ETillAbortOperation((short) 6, (short) 0); 
			}

			return true;

		} catch (ETillAbortOperation ae) {
			// Send back a Bad Request status (HTTPSTATUS_BAD).
			this.writeErrorResponse(null);
			throw new IOException("Invalid Merchant Name or Content-Length.");

		} catch(NumberFormatException nfe){

			Vector vars = new Vector();
			vars.addElement(this.getMerchantName());
			vars.addElement(this.toString());
			ErrorLog.log(SETCassette.getCassetteResourceID(), "0623", vars);
			this.writeErrorResponse(null);
			throw new IOException("Merchant Name is not numeric: "+this.getMerchantName());
		}

	}



	/**
	 * write
	 * 
	 * Write binary data to the outpt stream as a MIME message.
	 * 
	 * @return optional information about the output bytes written
	 */
	protected Object write(byte[] content, int codeHTTP) throws IOException {
		StringBuffer buf;
		// Obtain the outpu stream from the socket	
		if (protocolSocket == null) {
			throw new IOException(className + ".setConnection() needs to be invoked.");
		}
		
		DataOutputStream dataOut = new DataOutputStream(protocolSocket.getOutputStream());		
		HTTPOutputStream httpOut = new HTTPOutputStream(dataOut);
		MimeOutputStream mimeOut = new MimeOutputStream(dataOut);
		
		mimeOut.setContentType(this.applicationType);
		mimeOut.setEncoding("binary");

		// A null body never goes out with a 200. An OK request without content is downgraded to
		// 400 with a zero length.
		if (content != null) {
			httpOut.writeResponse(codeHTTP);
			mimeOut.setLength(content.length);				
			mimeOut.setMessage(content);

		} else { 
			if (codeHTTP == HTTPSTATUS_OK) {
				httpOut.writeResponse(HTTPSTATUS_BAD);				
			} else {
				httpOut.writeResponse(codeHTTP);
			}
			mimeOut.setLength(0);				
		}

		buf = new StringBuffer();
		buf.append("MIME-Version: 1.0\r\n");
		buf.append("PRAGMA: NO-CACHE\r\n");
		// The date is appended as a Date header line ending in CRLF.
		buf.append("Date: " + new java.util.Date(System.currentTimeMillis()).toString() + "\r\n");
		buf.append("Server: Acme Payment Server (eTill)\r\n");
		buf.append("EXPIRES: THU, 01 JAN 1970 00:00:00 GMT\r\n");

		// Send the HTTP header
		dataOut.write(buf.toString().getBytes("8859_1"));

		// Send the MIME boundary, body, and footer
		mimeOut.writeMime();

		return null;
	}

}
