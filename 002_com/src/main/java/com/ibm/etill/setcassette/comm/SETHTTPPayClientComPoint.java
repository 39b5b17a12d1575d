package com.ibm.etill.setcassette.comm;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.SyncSocketComPoint;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.SETCassette;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * SETHTTPPayClientComPoint.java
 * Write/Read ComPoint for Payment data from the merchant to the Gateway.
 * This class represents a comPoint, which defines its endpoint of the
 * connection between the merchant and the gateway. It extends
 * SyncSocketComPoint and creates an SET/HTTP/MIME data stream that writes
 * a request and waits a limited time for the response.
 *
 * The comPoint takes the following parameter object:
 * PaymentRequest from the merchant, or null
 */
public final class SETHTTPPayClientComPoint extends SyncSocketComPoint 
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
     * SETHTTPPayClientComPoint constructor 
     * -- called by new to create an SETHTTPPayClientComPoint instance
     *
     * @param   ipAddress  String that provides the name of the destination
     *                host to which to establish a connection.
     * @param   port    integer that provides the port number to which
     *                to establish a connection.
	 * @param gatewayURI alternate gateway URI, or null
	 * @param maxConnections maximum number of connections
	 * @param socketTimeout socket timeout
	 * @param applicationType  String that provides the application type
	 *                to be used in the HTTP content type header.
	 * @param max_Content_Length int integer that provides max Content_Length
	 *                to be used in the HTTP content header
	 */
	public SETHTTPPayClientComPoint(String ipAddress,int port,
		String gatewayURI, int maxConnections, int socketTimeout, 
		String applicationType, int max_Content_Length)
	{
		// The superclass limits how many connections may be open at once and keeps the timeout
		// used for reads.
		super(ipAddress,port,maxConnections, socketTimeout);
		setClassName("SETHTTPPayClientComPoint");
		this.applicationType = applicationType;
		this.max_Content_Length = max_Content_Length;

        // gatewayURI stays null unless given, so the data stream builds the URI from host and
        // port.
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
     * @return d  SETHTTPPayClientDataStream, or null if the connection failed
     * @exception IOException
     */
    public ETillConnection establishConnection() throws IOException
	{
		Socket connySocket = null;
    	SETHTTPPayClientDataStream d = null;
        try 
        {
            // The socket comes from the superclass, which counts it against maxConnections, so any
            // failure after this point has to give the connection back.
            connySocket = getSocket();
            // The timeout applies to each blocking read on the socket, so a gateway that never
            // answers raises an IOException and does not hang the thread.
            connySocket.setSoTimeout(timeout);
            d = new SETHTTPPayClientDataStream(this, applicationType, 
                max_Content_Length);
            (d).setConnection(connySocket);

	    	if (Trace.tracing())
			{
            	Trace.trace(getClassName() 
				+" has established a new client socket connection for host "
				+getHost()+", port "+getPort()+".\n"
				+getClassName()+": Socket timeout: "+connySocket.getSoTimeout()
				+" Remaining connections available: "+availableConnections);
            }
 		}
		catch(IOException e)
		{
			// The failure is logged and swallowed; callers must check for a null return.
			Vector errorInfo = new Vector();
			errorInfo.addElement(getHost());
			errorInfo.addElement(Integer.toString(getPort()));
			ErrorLog.log(SETCassette.getCassetteResourceID(),"0617",errorInfo);
		}
		// give the connection back if no data stream could be built on it
		finally
		{
			// Only a socket that was taken without a data stream being built on it is released;
			// once d exists, closeConnection releases the slot.
			if(d == null && connySocket != null)
			{
				releaseConnection();
			}

		} 
  		return d;
	}
	

}
