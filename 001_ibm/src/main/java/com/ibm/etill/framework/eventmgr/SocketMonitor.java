/*
 * Turns state, cassette and network-manager events into URL-encoded form bodies and posts each one
 * as an HTTP/1.1 POST to a fixed host, port and URI, either directly or through a SOCKS server.
 * Each event method builds its body and passes it to sendEvent, which runs openSocket,
 * writeMessage and closeSocket in that order over the shared sock field, so each event gets a new
 * connection. Connect, write and close failures surface as ETillFrameworkException, while a failed
 * response read is only traced.
 */
package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.clientapi.SocksCapableClientSocket;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * This class posts events as URL-encoded HTTP form data to a configured
 * handler, optionally through a SOCKS server.
 */
public class SocketMonitor implements EventConstants, EventMonitor  {
    
	private static final String COPYRIGHT = 
		" Licensed Materials - Property of Examplesoft " + 
		"(c) Copyright Examplesoft Corporation 1997, 2001. " +
		" All Rights Reserved.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or " +
		" disclosure restricted by GSA ADP " +
		"Schedule Contract with Examplesoft Corp.";

	/**
	 * These three fields set the target of every POST: the host also fills the Host header and the
	 * URI is the request path. The constructor always replaces the port default of 80.
	 */
	private String handler_host;
	private int handler_port = 80;
	private String handler_uri;

	/**
	 * openSocket sets this and writeMessage and closeSocket use it. It holds one event's
	 * connection at a time, so calls on one instance must not overlap.
	 */
	private Socket sock;           //socket variable for outputhandler
	private DataOutputStream dos;

	/**
	 * A null or empty host makes openSocket connect directly. The port only matters when a host is
	 * set.
	 */
	private String socksHost = null; // Socks server host/port
	private int socksPort = 1080;
	
	/**
	 * The constructor.
	 * @param host the hostname or IP address of the HTTP server
	 * @param port the port of the HTTP server
	 * @param uri the URI the events are posted to
	 * @param sHost the socks server host, null or empty for a direct connection
	 * @param sPort the socks server port
	 */
 	public SocketMonitor(String host, int port, String uri, String sHost, int sPort) throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF",new StringBuffer().append("SocketMonitor.SocketMonitor(").append(host).append(", ").append(port).append(", ").append(uri).append(", ").append(sHost).append(", ").append(sPort).append(")").toString());
		
		// The values are stored without checks, and nothing connects until an event is sent. A bad
		// host or port therefore shows up only later, as an exception from openSocket.
		handler_host = host;
		handler_port = port;
		handler_uri = uri;
		socksHost = sHost;
		socksPort = sPort;

		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","SocketMonitor.SocketMonitor(5)");
	}
	
	/**
	 * Posts a state event to the HTTP handler.
	 * @throws ETillFrameworkException thrown on error
	 */
	public void stateEvent(StateEvent sEvent) throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing()) 
    	  { Trace.traceFunctionEntry("MPF","SocketMonitor.stateEvent"); Trace.traceDebug("MPF", sEvent.toString()); };
    	
  	   	  // Every field except CURRENTSTATE is followed by '&', so the body never ends with a
  	   	  // separator. Values are URL-encoded, which turns a space into '+'; the field names are
  	   	  // fixed text.
  	   	  StringBuffer bodyString = new StringBuffer();
  
   	  	  // The numeric event type becomes its decimal text before encoding, so type 5 gives
   	  	  // EVENTTYPE=5&.
   	  	  bodyString.append( new StringBuffer().append("EVENTTYPE=").append(URLEncoder.encode(new Integer(sEvent.getEventType()).toString())).toString());

   	  	  bodyString.append("&");

  	  	  bodyString.append(new StringBuffer().append("TIMEGENERATED=").append(URLEncoder.encode(sEvent.getTimestampAsString())).toString());
   	  	  bodyString.append("&");
   	  	  
   	  	  bodyString.append(new StringBuffer().append("OBJECT=").append(URLEncoder.encode(sEvent.getObjectName())).toString());
   	  	  bodyString.append("&");
   	  	  
   	  	  // The object name decides which identifiers follow and is matched ignoring case, so
   	  	  // 'order' and 'ORDER' take the same branch. ORDER sends merchant and order numbers,
   	  	  // PAYMENT and CREDIT each add one number of their own, and BATCH sends a different set.
   	  	  if (sEvent.getObjectName().equalsIgnoreCase("ORDER"))
   	  	  {
   	  	  	bodyString.append(new StringBuffer().append("MERCHANTNUMBER=").append(URLEncoder.encode(sEvent.getMerchantNumber())).toString());
   	  	  	bodyString.append("&");

   	  	 	bodyString.append(new StringBuffer().append("ORDERNUMBER=").append(URLEncoder.encode(sEvent.getOrderNumber())).toString());
   	  	 	bodyString.append("&");

   	  	 	// The transaction ID and the five order data fields are optional and are sent only
   	  	 	// when non-null. The merchant and order numbers are encoded without a null check, so
   	  	 	// they must be present.
   	  	 	if (sEvent.getTransactionID() != null)
   	  	 	{
	  	 		bodyString.append(new StringBuffer().append("TRANSACTIONID=").append(URLEncoder.encode(sEvent.getTransactionID())).toString());
	  	 		bodyString.append("&");
   	  	 	}
   	  	 	
  	  	 	if (sEvent.getOrderData1() != null)
  	  	 	{
	  	  	 	bodyString.append(new StringBuffer().append("ORDERDATA1=").append(URLEncoder.encode(sEvent.getOrderData1())).toString());
	  	  	 	bodyString.append("&");
  	  	 	}
  	  	 	
  	  	 	if (sEvent.getOrderData2() != null)
  	  	 	{
    	  	 	bodyString.append(new StringBuffer().append("ORDERDATA2=").append(URLEncoder.encode(sEvent.getOrderData2())).toString());
   	  	     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData3() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA3=").append(URLEncoder.encode(sEvent.getOrderData3())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData4() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA4=").append(URLEncoder.encode(sEvent.getOrderData4())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData5() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA5=").append(URLEncoder.encode(sEvent.getOrderData5())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	  }
   	  	  else if (sEvent.getObjectName().equalsIgnoreCase("PAYMENT"))
   	  	  {
   	  	  	// Same layout as the ORDER branch, with PAYMENTNUMBER placed after ORDERNUMBER and the
   	  	  	// optional fields in the same order.
   	  	  	bodyString.append(new StringBuffer().append("MERCHANTNUMBER=").append(URLEncoder.encode(sEvent.getMerchantNumber())).toString());
   	  	  	bodyString.append("&");

   	  	 	bodyString.append(new StringBuffer().append("ORDERNUMBER=").append(URLEncoder.encode(sEvent.getOrderNumber())).toString());
   	  	 	bodyString.append("&");
  
   	  	 	bodyString.append(new StringBuffer().append("PAYMENTNUMBER=").append(URLEncoder.encode(sEvent.getPaymentNumber())).toString());
   	  	 	bodyString.append("&");

   	  	 	if (sEvent.getTransactionID() != null)
   	  	 	{
	  	 		bodyString.append(new StringBuffer().append("TRANSACTIONID=").append(URLEncoder.encode(sEvent.getTransactionID())).toString());
	  	 		bodyString.append("&");
   	  	 	}
   	  	 	
  	  	 	if (sEvent.getOrderData1() != null)
  	  	 	{
	  	  	 	bodyString.append(new StringBuffer().append("ORDERDATA1=").append(URLEncoder.encode(sEvent.getOrderData1())).toString());
	  	  	 	bodyString.append("&");
  	  	 	}
  	  	 	
  	  	 	if (sEvent.getOrderData2() != null)
  	  	 	{
    	  	 	bodyString.append(new StringBuffer().append("ORDERDATA2=").append(URLEncoder.encode(sEvent.getOrderData2())).toString());
   	  	     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData3() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA3=").append(URLEncoder.encode(sEvent.getOrderData3())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData4() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA4=").append(URLEncoder.encode(sEvent.getOrderData4())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	 	
   	  	 	if (sEvent.getOrderData5() != null)
   	  	 	{
		     	bodyString.append(new StringBuffer().append("ORDERDATA5=").append(URLEncoder.encode(sEvent.getOrderData5())).toString());
		     	bodyString.append("&");
   	  	 	}
   	  	   }
   	  	   else if (sEvent.getObjectName().equalsIgnoreCase("CREDIT"))
   	  	   {
   	  	   		// Same layout as PAYMENT, with CREDITNUMBER in place of PAYMENTNUMBER.
   	  	   		bodyString.append(new StringBuffer().append("MERCHANTNUMBER=").append(URLEncoder.encode(sEvent.getMerchantNumber())).toString());
   	  	   		bodyString.append("&");

	  	 		bodyString.append(new StringBuffer().append("ORDERNUMBER=").append(URLEncoder.encode(sEvent.getOrderNumber())).toString());
	  	 		bodyString.append("&");
  
	  	 		bodyString.append(new StringBuffer().append("CREDITNUMBER=").append(URLEncoder.encode(sEvent.getCreditNumber())).toString());
	  	 		bodyString.append("&");

	  	 		if (sEvent.getTransactionID() != null)
	  	 		{
		 			bodyString.append(new StringBuffer().append("TRANSACTIONID=").append(URLEncoder.encode(sEvent.getTransactionID())).toString());
		 			bodyString.append("&");
	  	 		}
	  	 	
	 	  	 	if (sEvent.getOrderData1() != null)
	 	  	 	{
		  	  	 	bodyString.append(new StringBuffer().append("ORDERDATA1=").append(URLEncoder.encode(sEvent.getOrderData1())).toString());
		  	  	 	bodyString.append("&");
	 	  	 	}
	  	 	
	  	 		if (sEvent.getOrderData2() != null)
   	 	  		{
    		  	 	bodyString.append(new StringBuffer().append("ORDERDATA2=").append(URLEncoder.encode(sEvent.getOrderData2())).toString());
    		  	 	bodyString.append("&");
    	 	  	}
   	  	 	
	  	 		if (sEvent.getOrderData3() != null)
	  	 		{
			     	bodyString.append(new StringBuffer().append("ORDERDATA3=").append(URLEncoder.encode(sEvent.getOrderData3())).toString());
			     	bodyString.append("&");
	  	 		}
   	  	 	
	  	 		if (sEvent.getOrderData4() != null)
	  	 		{
			     	bodyString.append(new StringBuffer().append("ORDERDATA4=").append(URLEncoder.encode(sEvent.getOrderData4())).toString());
			     	bodyString.append("&");
	  	 		}
   	  	 	
	  	 		if (sEvent.getOrderData5() != null)
	  	 		{
			     	bodyString.append(new StringBuffer().append("ORDERDATA5=").append(URLEncoder.encode(sEvent.getOrderData5())).toString());
			     	bodyString.append("&");
	  	 		}
   	  	   }
   	  	   else if (sEvent.getObjectName().equalsIgnoreCase("BATCH"))
   	  	   {
   	  	   		// Batch events carry only the merchant, batch and account numbers, all encoded
   	  	   		// without a null check and with no optional fields.
   	  	   		bodyString.append(new StringBuffer().append("MERCHANTNUMBER=").append(URLEncoder.encode(sEvent.getMerchantNumber())).toString());
   	  	   		bodyString.append("&");

	  	 		bodyString.append(new StringBuffer().append("BATCHNUMBER=").append(URLEncoder.encode(sEvent.getBatchNumber())).toString());
	  	 		bodyString.append("&");
  
	  	 		bodyString.append(new StringBuffer().append("ACCOUNTNUMBER=").append(URLEncoder.encode(sEvent.getAccountNumber())).toString());
	  	 		bodyString.append("&");
   	  	   }
		   else	
		   {
	        	if (Trace.isAnyoneTracing())
       				Trace.traceDebug("MPF", new StringBuffer().append("SocketMonitor.handleEvent: Object type of the event is not corrent.  ").append(sEvent.toString()).toString());
			   // Any other object name stops here, before any connection is opened or anything is
			   // sent.
			   throw new ETillFrameworkException();
		   }  				
		      	 
           // The two state values close every accepted body. An ORDER event with no optional
           // fields ends ORDERNUMBER=...&PREVIOUSSTATE=...&CURRENTSTATE=...
           bodyString.append(new StringBuffer().append("PREVIOUSSTATE=").append(URLEncoder.encode(sEvent.getPreviousState())).toString());
		      	 bodyString.append("&");  			      	 

		      	 bodyString.append(new StringBuffer().append("CURRENTSTATE=").append(URLEncoder.encode(sEvent.getCurrentState())).toString());
		
		      	 // Failures to connect, write or close propagate from here as
		      	 // ETillFrameworkException.
		      	 sendEvent(bodyString.toString());
				
		if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.stateEvent");
	}

	/**
	 * Posts a cassette event to the HTTP handler.
	 * @throws ETillFrameworkException thrown on error
	 */
	public void cassetteEvent(CassetteEvent cEvent) throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.cassetteEvent");

    	// Unlike stateEvent, the fixed fields end at MERCHANTNUMBER with no trailing '&'. Each
    	// cassette data pair then supplies its own leading '&'.
    	StringBuffer bodyString = new StringBuffer();
    	
		bodyString.append(new StringBuffer().append("EVENTTYPE=").append(URLEncoder.encode(new Integer(cEvent.getEventType()).toString())).toString());
		bodyString.append("&");

  	  	bodyString.append(new StringBuffer().append("TIMEGENERATED=").append(URLEncoder.encode(cEvent.getTimestampAsString())).toString());
		bodyString.append("&");
		
  	  	// The cassette name and merchant number have no null check, unlike the optional fields of
  	  	// state events.
  	  	bodyString.append(new StringBuffer().append("CASSETTENAME=").append(URLEncoder.encode(cEvent.getCassetteName())).toString());
		bodyString.append("&");
		
  	  	bodyString.append(new StringBuffer().append("MERCHANTNUMBER=").append(URLEncoder.encode(cEvent.getMerchantNumber())).toString());

		// Every entry of the cassette data is sent, in the order the enumeration yields them. Keys
		// and values must be strings, because each one is cast to String.
		Enumeration names = cEvent.getCassetteData().keys();
		
		while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				String value  = (String) cEvent.getCassetteData().get(name);
				
				bodyString.append("&");
				// The name goes in as it is and only the value is URL-encoded: key X with value 'a
				// b' adds &X=a+b.
				bodyString.append(new StringBuffer().append(name).append("=").append(URLEncoder.encode(value)).toString());
			}

		// The event is still sent when the cassette data is empty, and the body then ends at the
		// merchant number.
		sendEvent(bodyString.toString());
		
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.cassetteEvent");
    	
	}

	
	/**
	 * Posts a network manager event to the HTTP handler.
	 * @throws ETillFrameworkException thrown on error
	 */
	public void netMgrEvent(NetMgrEvent nmEvent) throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.NetMgrEvent");
		
		// Builds a fixed four-field body ending at STATUS with no trailing '&'. A component 'Net
		// Mgr' with status 'UP' gives ...&COMPONENTNAME=Net+Mgr&STATUS=UP. Component and status
		// are encoded without a null check.
		StringBuffer bodyString = new StringBuffer();
 
		bodyString.append(new StringBuffer().append("EVENTTYPE=").append(URLEncoder.encode(new Integer(nmEvent.getEventType()).toString())).toString());
		bodyString.append("&");
		bodyString.append(new StringBuffer().append("TIMEGENERATED=").append(URLEncoder.encode(nmEvent.getTimestampAsString())).toString());
		bodyString.append("&");
		bodyString.append(new StringBuffer().append("COMPONENTNAME=").append(URLEncoder.encode(nmEvent.getComponentName())).toString());
		bodyString.append("&");
		bodyString.append(new StringBuffer().append("STATUS=").append(URLEncoder.encode(nmEvent.getStatus())).toString());

		sendEvent(bodyString.toString());

    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.NetMgrEvent");
	}

	
	/**
	 * Opens a new connection, writes one request and reads its response, then closes the
	 * connection. An exception from an earlier step skips the steps after it.
	 */
	public void sendEvent(String bodyString) throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.sendEvent");
		
		openSocket();
		writeMessage(bodyString);
		closeSocket();
		if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.sendEvent");
	}
	
	public void openSocket() throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.openSocket");
    	try
    	{
			// Null and the empty string both mean no SOCKS server. The || makes sure equals is
			// reached only when socksHost is non-null.
			if ((socksHost == null) || (socksHost.equals("")))
			{		
			  	sock = new Socket(handler_host,handler_port);
			}
			else
			{
		        if (Trace.isAnyoneTracing())
		            Trace.traceDebug("MPF", new StringBuffer().append("Use the socks server ").append(socksHost).toString());
				// Through a SOCKS server the target host and port stay the same, and the proxy
				// address is passed separately.
				sock = new SocksCapableClientSocket(handler_host, handler_port, socksHost, socksPort);
			}
	    	// A timeout of 0 means no read timeout, so the response loop in writeMessage blocks
	    	// until the server sends data or closes the connection.
	    	sock.setSoTimeout(0);
    	}
    	catch (IOException ex)
    	{
        	if (Trace.isAnyoneTracing())
        	  Trace.traceDebug("MPF", new StringBuffer().append("Can not open socket: ").append(ex.toString()).toString());
			// The IOException is only traced. The exception thrown here carries no message or
			// cause.
			throw new ETillFrameworkException();
    	}
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.openSocket");
	}
	
	public void writeMessage(String bodyString) throws ETillFrameworkException
	{
       
    	if (Trace.isAnyoneTracing())
       	{
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.writeMessage");
        	 Trace.traceDebug("MPF", new StringBuffer().append("length = ").append(bodyString.length()).toString());
        	 Trace.traceDebug("MPF", bodyString);
       	}
       
		// Content-length is the body's character count, which equals its byte count for an ASCII
		// body such as URL-encoded values; a body of 'A=1&B=2' gives Content-length: 7. The final
		// CRLF pair makes the blank line that ends the headers.
		String headerString = 
		    new StringBuffer()
    		.append("POST ")
    		.append(handler_uri)
    		.append(" HTTP/1.1\r\n")
    		.append("Host: ")
    		.append(handler_host)
    		.append("\r\n")
    		.append("Connection: close\r\n")
    		.append("Content-type: application/x-www-form-urlencoded\r\n")
    		.append("Content-length: ")
    		.append(bodyString.length())
    		.append("\r\n")
    		.append("\r\n").toString();

		// Headers and body go out as one string, so a single write sends the whole request.
		String httpString = new StringBuffer().append(headerString).append(bodyString).toString();
		
    	try
    	{
    		// The writer uses the platform default charset and is flushed but not closed. Closing
    		// it would close the socket's output stream before the response is read.
    		PrintWriter dos = new PrintWriter( sock.getOutputStream());
    		dos.write(httpString);
    		dos.flush();
    	}
    	catch (IOException e)
    	{
        	if (Trace.isAnyoneTracing())
        		Trace.traceDebug("MPF", new StringBuffer().append("IOException when writing message to socket: ").append(e.toString()).toString());
			throw new ETillFrameworkException();
		}
    	
    	// Got to actually read something back from the socket ..
    	try
    	{
    		// The response lines are only traced, and the status code does not affect the method's
    		// result.
    		BufferedReader dis = new BufferedReader(new InputStreamReader(sock.getInputStream()));
    		String nl;
    		// Reading to end of stream relies on the server closing the connection, which the
    		// "Connection: close" request header asks it to do after the response.
    		while((nl = dis.readLine()) != null) {
								// Trace each response line
				if (Trace.isAnyoneTracing())
        			Trace.traceDebug("MPF", nl);
        	}
        	// Closing the reader closes the socket's input stream, which for a plain Socket also
        	// closes the socket. Closing it again in closeSocket then has no effect.
        	dis.close();
        }
		catch(IOException ie)
		{
			// A read failure is only traced, so the event still counts as sent once the request
			// has been written.
			if (Trace.isAnyoneTracing())
        		Trace.traceDebug("MPF", "unable to read bytes from response");
        }
		
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.writeMessage");
	}
	
	public void closeSocket() throws ETillFrameworkException
	{
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionEntry("MPF", "SocketMonitor.closeSocket");
    	try
    	{
    		// Must follow openSocket, because sock is null until the first open. A close failure
    		// is reported as ETillFrameworkException even though the request was already written.
    		sock.close();
    	}
    	catch (IOException e)
    	{
        	if (Trace.isAnyoneTracing())
        		Trace.traceDebug("MPF", new StringBuffer().append("IOException when closing the socket: ").append(e.toString()).toString());
			throw new ETillFrameworkException();
    	}
    	if (Trace.isAnyoneTracing())
        	 Trace.traceFunctionExit("MPF", "SocketMonitor.closeSocket");
	}


}
