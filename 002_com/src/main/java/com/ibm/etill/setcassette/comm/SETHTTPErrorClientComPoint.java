package com.ibm.etill.setcassette.comm;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.SocketComPoint;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.SETCassette;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * SETHTTPErrorClientComPoint.java
 * 
 * This class represents an SETHTTPErrorClientComPoint, used in 
 * send-only communication. 
 * 
 * Only ErrorResponses will be sent using this comPoint.
 * 
 * It extends the SocketComPoint class, and provides communication support 
 * for sending Errors from SET, using HTTP request headers
 * with MIME messages.
 *
 * The comPoint takes the following parameter object:
 * ErrorResponse from SET
 *
 */
public class SETHTTPErrorClientComPoint extends SocketComPoint 
{
    /**
     * Copyright statement
     */
    private static String Copyright() 
	{
		return " (c) Copyright Sample Vendor 1997, 1998.";
    }
    
	
	/**
	 *  applicationType - application type to be used in HTTP request header
	 */
	private String applicationType;

	/**
	 *  max_Content_Length -The maximum number of inbound bytes (Content-Length)
	 *  a request can have for this protocol
	 */
	private int max_Content_Length;
		
	/**
	 * Test mode gateway URI. May be used to alter configured 
	 * URI of gateway. Specify null if not being used.
	 */
	public String gatewayURI;

	/**
     * SETHTTPErrorClientComPoint constructor 
     * -- called by new to create an SETHTTPErrorClientComPoint instance
     *
	 * @param host    String that provides the name of the destination
	 *                host to which to establish a connection.
	 * @param port    integer that provides the port number to which
	 *                to establish a connection.
	 * @param gatewayURI alternate gateway URI, or null
	 * @param applicationType  String that provides the application type
	 *                to be used in the HTTP content type header.
	 * @param max_Content_Length int integer that provides max Content_Length
	 *                to be used in the HTTP content header
     */
	public SETHTTPErrorClientComPoint(String host,int port,
		String gatewayURI, String applicationType, int max_Content_Length)
	{
		// Host and port are kept by the superclass; the data stream reads them back from this
		// comPoint to build the request URI.
		super(host,port);
		setClassName("SETHTTPErrorClientComPoint");
		this.applicationType = applicationType;
		this.max_Content_Length = max_Content_Length;

        // gatewayURI stays null unless given, and a null value makes the data stream fall back to
        // a URI built from host and port.
        if (gatewayURI != null) 
        {
            this.gatewayURI = gatewayURI;
            if (Trace.tracing()) 
            {
                Trace.trace("Gateway URI used: "+gatewayURI);
            }
        }
	}
	
    /**
     * Establishes a connection and constructs the appropriate DataStream
     * that uses this connection.
     *
     * @return d  SETHTTPErrorClientDataStream, or null if the connection failed
     * @exception IOException
     */
    public ETillConnection establishConnection() throws IOException
	{
		// Each call opens a fresh socket; this comPoint keeps no pool, so nothing is released when
		// the connection fails.
		Socket connySocket = null;
	 	ETillConnection d = null;
        try 
        {
			// The socket is created before the data stream, so a refused or unreachable host
			// leaves d null.
			connySocket = new Socket(getHost(),getPort());
            d = new SETHTTPErrorClientDataStream(this, applicationType, max_Content_Length);
            ((SETHTTPErrorClientDataStream)d).setConnection(connySocket);
	    	if (Trace.tracing())
			{
            	Trace.trace(getClassName() 
	    			+" has established a new client socket connection for host "
					+getHost()+", port "+getPort()+".");
            }
 		}
		catch(IOException e)
		{
			// The failure is logged with host and port and then swallowed, so callers must treat a
			// null return as a failed connection rather than expect an exception.
			Vector errorInfo = new Vector();
			errorInfo.addElement(getHost());
			errorInfo.addElement(Integer.toString(getPort()));
			ErrorLog.log(SETCassette.getCassetteResourceID(),"0617",errorInfo);
		}
  		return d;
	}
	
}
