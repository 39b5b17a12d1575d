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
import com.ibm.etill.setcassette.SETCassette;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * SETHTTPPayClientDataStream.java
 * Implementation of the SET HTTP/ MIME data stream, used
 * in send/receive protocols. It sends messages to the gateway
 * and reads the gateway's response in sendReceive (not read).
 *
 * The data stream uses the following parameter object:
 * AuthResponse from the gateway
 * If read is called, an exception is thrown.
 */
public final class SETHTTPPayClientDataStream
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
   * 180 seconds; the constructor adds 180 * 1000 ms to the creation time to set timeout.
   */
  static final int READTHRESHHOLD = 180; // In seconds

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
   * applicationType - application type to be used in HTTP request header
   */
  private String applicationType;
		
  /**
   * className, the name of the class, used for exception info
   */
  private String className;

  /**
   * protocolSocket - the socket instance that was opened
   */
  private Socket protocolSocket;

  /**
   * Timeout for reading incoming data
   */
  private Date timeout;

  private TimeOutInputStream inStream;

  private SETHTTPPayClientComPoint comPoint;
	
  /**
   * SETHTTPPayClientDataStream constructor 
   * 
   * @param comPoint the comPoint that owns this data stream
   * @param applicationType  String that provides the application type
   *                to be used in the HTTP content type header.
   * @param max_Content_Length int integer that provides max Content_Length
   *                to be used in the HTTP content header
   */
  public SETHTTPPayClientDataStream(SETHTTPPayClientComPoint comPoint, 
     String applicationType, int max_Content_Length)
  {
	// The deadline is fixed when the stream is built, e.g. creation at 12:00:00 gives 12:03:00,
	// and nothing in this class checks it afterwards.
	Date now = new Date();	
	long timeInMilli = (now.getTime() +(READTHRESHHOLD * 1000));
	timeout = new Date(timeInMilli);

    this.applicationType = applicationType;
    this.max_Content_Length = max_Content_Length;
    setClassName("SETHTTPPayClientDataStream");
    this.comPoint = comPoint;

    // toString calls applicationType.equals, so a null applicationType fails here when tracing is
    // on.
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
   *Overridden toString to deal with the
   * SETHTTPPayClientDataStream instance.
   */
  public String toString()
  {
	String time = new Date(System.currentTimeMillis()).toString();

	String str = className+":\n     "+time+"\n";
    if (contentType != null)
       str += "     ContentType = "+contentType+"\n";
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
    this.protocolSocket =  (Socket) connection;
  }
    
  /**
   * Encodes and inserts the byteArray message into an HTTP/MIME Request,
   * writes it to the socket and reads the response.
   *
   * @param  byteArray  bytes to be sent
   * @return response Object (expecting a response from the gateway)
   *
   * @exception IOException
   */
  public Object write (Object byteArray) throws IOException
  {
	String methodName = className+"->write()";
	try
	{
	  // A null argument fails the instanceof test and takes the "Byte Array required" branch.
	  if ((byteArray instanceof byte[]))
	  {
		byte[] tempArray = (byte[])byteArray;
		if (tempArray != null && tempArray.length > 0)
		{
		  // Unlike the error stream, this returns the gateway's reply body as a byte array.
		  return sendReceive(tempArray,HTTPSTATUS_OK);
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
	  // getSocket() is null if setConnection was never called, which would throw a
	  // NullPointerException from this handler.
	  Vector errorInfo = new Vector();
	  errorInfo.addElement(getSocket().toString());
	  errorInfo.addElement(e.toString());

	  ErrorLog.log(SETCassette.getCassetteResourceID(),"0626",errorInfo);

	  throw new IOException(methodName+" IOException when writing or"
		+" reading a byteArray to or from"+getSocket().toString());
	}
  }

  /**
   * Encodes and inserts the byteArray message into an HTTP/MIME Request,
   * writes it to the socket and reads the response.
   *
   * @param  byteArray  bytes to be sent
   * @return response Object from the gateway
   *
   * @exception IOException
   */
  public Object writeErrorResponse (Object byteArray) 
	throws IOException
  {
	// Same checks and error handling as write; only the status code passed to sendReceive differs.
	String methodName = className+"->writeErrorResponse()";

	try
	{
	  if ((byteArray instanceof byte[]))
	  {
		byte[] tempArray = (byte[])byteArray; 
		if (tempArray != null && tempArray.length > 0)
		{    
		 return sendReceive(tempArray, HTTPSTATUS_BAD);
	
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
   * Not used with this data stream
   * (always sendReceive, so read is not needed).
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
	// The socket is closed first, then the pool slot is returned; if close throws,
	// releaseConnection is skipped and the slot stays counted.
	protocolSocket.close();
	comPoint.releaseConnection();
  }
  
  /**
   * Sends the byteArray through to the accepting side (gateway)
   * and reads its response.
   * 
   * @param byteArray      the request to the gateway
   * @param httpStatusCode the status code of the request
   * @return response Object  response message from gateway
   * @exception IOException
   *
   */  
  private Object sendReceive (byte[] byteBuffer, int httpStatusCode) 
	throws IOException
  {
    Object response = null;

    // The header and the MIME body share one stream, so their order on the wire follows the order
    // of these calls.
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

    mout.setContentType("application/set-payment");
    mout.setEncoding("binary");
    mout.setLength(byteBuffer.length);
    mout.setMessage(byteBuffer);
    mout.writeMime();
	
	  // Reading starts only after the whole request is written. HTTP and MIME parsing share one
	  // input stream, so the status line must be read before readMime.
	  TimeOutInputStream timeInp = 
	 	new TimeOutInputStream(getSocket().getInputStream(), 1124);
    HTTPInputStream in = new HTTPInputStream(timeInp);
	  MimeInputStream min = new MimeInputStream(timeInp);
	
    // A read that lasts longer than the socket timeout set by the comPoint throws an IOException,
    // which write logs and rethrows.
    in.readResponse();

    if (Trace.tracing())
    {
      Trace.trace("Response code from socket "+getSocket()+" = "
        +in.getResponseCode()
        +System.getProperty("line.separator")
        +"Response message = "+in.getResponseMessage()
        +System.getProperty("line.separator")
        +"Advantis message = "
        +in.getAdvantisResponseCodeMessage(in.getResponseCode()));
    } 

	  min.readMime();
    byte[] mimeMessageResponse = min.getMessage();
	  // Closing the input stream here may close the socket as well; closeConnection still has to
	  // run to give the pool slot back.
	  timeInp.close();
	
   return mimeMessageResponse;
  }
	
}
