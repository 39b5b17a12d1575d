package com.ibm.etill.setcassette.comm;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.HTTPConst;
import com.ibm.etill.io.HTTPOutputStream;
import com.ibm.etill.io.MimeConst;
import com.ibm.etill.io.MimeOutputStream;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.SETCassette;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * SETHTTPErrorClientDataStream.java
 * Implementation of the SET HTTP/ MIME data stream, used in 
 * send/ only protocol.
 *
 * The data stream uses the following parameter object:
 * SET ErrorResponse
 */
public class SETHTTPErrorClientDataStream 
    implements ETillConnection, HTTPConst, MimeConst 
{
    /**
     * Copyright statement
     */
    private static String Copyright() 
	{
		return " (c) Copyright Sample Vendor 1997, 1998.";
    }
    
    /**
     * Passed to send by write and writeErrorResponse, but send does not put the code into the
     * request.
     */
    static final int HTTPSTATUS_OK  = 200;  
	static final int HTTPSTATUS_BAD = 400;

    /**
     * Member Variables...
     */
	private int contentLength;
		
	/**
	 *  max_Content_Length - The maximum content length for the 
	 *  incoming data
	 */
    private int max_Content_Length;

	/**
	 *  contentType -MIME content type
	 */
    private String contentType;

    /**
	  *  applicationType - application type to be used in HTTP request header
	  */
	private String applicationType;
		
	/**
	  * className, the name of the class, used for exception info
	  */
	private String className;

	/**
	 *  protocolSocket - the socket to send on
	 */
	private Socket protocolSocket;

    private SETHTTPErrorClientComPoint comPoint;
 
 
	/**
	 * SETHTTPErrorClientDataStream constructor 
	 * 
	 * @param comPoint the comPoint that owns this data stream
	 * @param applicationType  String that provides the application type
	 *                to be used in the HTTP content type header.
	 * @param max_Content_Length int integer that provides max Content_Length
	 *                to be used in the HTTP content header
	 */
    public SETHTTPErrorClientDataStream(SETHTTPErrorClientComPoint comPoint, 
        String applicationType, int max_Content_Length)
	{
		this.applicationType = applicationType;
		this.max_Content_Length = max_Content_Length;
		// The class name must be set before toString runs below, since toString starts with it.
		setClassName("SETHTTPErrorClientDataStream");
        this.comPoint = comPoint;
		// toString calls applicationType.equals, so a null applicationType fails here when tracing
		// is on.
		if (Trace.tracing())
		{
			Trace.trace(toString());
		}
	} 
	
	
	/**
	 * Set the name of the 'current' class for use in 
	 * trace and error messages.
	 */
	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * Obtain the name of the 'current' class for use
	 * in trace and error messages.
	 */
	public String getClassName()
	{
		return className;
	}

    /**
    * Overridden toString to deal with the
    * SETHTTPErrorClientDataStream instance.
    */
	public String toString()
	{
		String time = new Date(System.currentTimeMillis()).toString();

		String str = className+":\n     "+time+"\n";
        if (contentType != null)
          str += "     ContentType = "+contentType+"\n";
        // An empty applicationType is left out of the trace text; contentType and socket are left
        // out while still null.
        if (!applicationType.equals(""))
		  str += "     ApplicationType = "+applicationType+"\n";
		if (protocolSocket != null)
		  str += "     Socket = "+protocolSocket.toString();
		return str;
	}	
	
	/**
	 * Return the socket associated with this data stream.
	 *
	 * @return Socket
	 */
	public Socket getSocket()
	{
		return protocolSocket;
	}
	
	/**
	 * Return the contentType of the message being sent.
	 *
	 * @return String
	 */
	public String getContentType()
	{
		return contentType;
	}
	

    /**
     * Sets the connection between the DataStream and the socket
     * 
     * @param connection  Socket Object of connection
     *
     */
    public void setConnection(Object connection)throws IOException
    {   
      // A non-Socket argument fails here with a ClassCastException, not an IOException.
      this.protocolSocket =  (Socket) connection;
    }
    
    /**
     * Encodes and inserts the byte[] message into an HTTP/MIME Request
     * and writes it to the socket.
     *
     * @param  byteArray  bytes to be sent
     * @return object     no return value
     *
     * @exception IOException
     */
	public Object write (Object byteArray) throws IOException
	{
		String methodName = className+"->write()";
		try
		{
			// A null argument is not an instance of byte[], so null takes the "Byte Array
			// required" branch, and the null test below can never be true.
			if ((byteArray instanceof byte[]))
			{
				byte[] tempArray = (byte[])byteArray;
				if (tempArray != null && tempArray.length > 0)
				{
					// Only non-empty arrays are sent; send always returns null, so callers get no
					// response from this stream.
					return send(tempArray,HTTPSTATUS_OK);
				}
				else
				{
					ErrorLog.log(SETCassette.getCassetteResourceID(),"0612");
					throw new IOException(methodName+" was passed an invalid parameter."
                        +"Byte Array null or zero length.");
				}
			}
			else
			{
				ErrorLog.log(SETCassette.getCassetteResourceID(),"0612");
				throw new IOException(methodName+" was passed an "
                    +"invalid parameter. Byte Array required.");
			}
		}
		catch(IOException e)
		{
			// Every IOException, whether from the argument checks or from the socket, is logged
			// here and rethrown with a general message; the original exception is only kept as
			// text in the log entry.
			Vector errorInfo = new Vector();
			// getSocket() is null if setConnection was never called, which would throw a
			// NullPointerException from this handler.
			errorInfo.addElement(getSocket().toString());
			errorInfo.addElement(e.toString());

			ErrorLog.log(SETCassette.getCassetteResourceID(),"0626",errorInfo);

			throw new IOException(methodName+" IOException when writing or"
				+" reading a byteArray to or from"+getSocket().toString());
		}
	}

    /*
     * Encodes and inserts the byte[] message into an HTTP Request
     * and writes it to the socket.
     */
    public Object writeErrorResponse (Object byteArray) 
		throws IOException
    {
        // Same checks and error handling as write; only the status code passed to send differs.
        String methodName = className+"->writeErrorResponse()";

      try
      {
        if ((byteArray instanceof byte[]))
        {
          byte[] tempArray = (byte[])byteArray; 
          if (tempArray != null && tempArray.length > 0)
          {    
        
            return send(tempArray, HTTPSTATUS_BAD);
          
          }
          else
          {
			ErrorLog.log(SETCassette.getCassetteResourceID(),"0612");
          	throw new IOException(methodName+" was passed an invalid parameter."
            	+"Byte Array null or zero length.");
          }
        }
        else
        {
			ErrorLog.log(SETCassette.getCassetteResourceID(),"0612");
          throw new IOException(methodName+" was passed an "
			+"invalid parameter. Byte Array required.");
        }
      }
      catch(IOException e)
      {
		Vector errorInfo = new Vector();
		errorInfo.addElement(getSocket().toString());
		errorInfo.addElement(e.toString());

		ErrorLog.log(SETCassette.getCassetteResourceID(),"0626",errorInfo);

		throw new IOException(methodName+" IOException when writing or"
			+" reading a byteArray to or from"+getSocket().toString());
      }
    }

	/**
	 * Not implemented for this send-only data stream; always throws.
	 * @exception IOException
	 */
	public Object read() throws IOException
	{
		throw new IOException(className+"->read() "
										+"not implemented. Should never be invoked.");
	}

	/**
	 * Terminate the connection.
	 */
	public void closeConnection() throws IOException
	{
		// Closing the socket is all that is needed here, since the error comPoint opens sockets
		// itself and has no pool to give them back to.
		protocolSocket.close();
 	}


	 /*
      * Method to send the byte[] through the socket
      * 
      * @parameters byteArray, httpStatusCode
	  * @return null
      * @exception IOException
      *
      */  
    private Object send(byte[] byteBuffer, int httpStatusCode)
		throws IOException
    {
	  Object dummyMessage = null;
	  
	  // The HTTP header and the MIME body share one DataOutputStream, so the request line must be
	  // written before the MIME part.
	  DataOutputStream dout = new DataOutputStream(getSocket().getOutputStream());
	  HTTPOutputStream out = new HTTPOutputStream(dout);
	  MimeOutputStream mout = new MimeOutputStream(dout);

      String uRIString;
	  
      // if an alternate gateway URI was passed to the ComPoint, it is used
      if( comPoint.gatewayURI != null )
      {
          uRIString = comPoint.gatewayURI;
      }
      else
      {
          if(comPoint.getPort() == 0) 
          {
            uRIString = "http://"+comPoint.getHost()+"/";
          }
          else
          {
            uRIString = "http://"+comPoint.getHost()+":"+comPoint.getPort()+"/";
          }
      }

      out.writeRequest("POST", uRIString);

      // The content type is fixed here; applicationType from the constructor is not used for it.
      mout.setContentType("application/set-payment");
   	  mout.setEncoding("binary");
  	  // The length must match the array passed to setMessage so the declared length equals the
  	  // bytes written.
  	  mout.setLength(byteBuffer.length);
  	  mout.setMessage(byteBuffer);
 	  mout.writeMime();
	  
	  // Nothing is read back; the stream is send-only, and the socket is left open for
	  // closeConnection.
	  return dummyMessage;
    }
}
