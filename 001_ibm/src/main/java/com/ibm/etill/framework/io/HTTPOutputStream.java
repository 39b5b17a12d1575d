/*
 * Writes HTTP/1.0 request and status lines, as ISO8859_1 bytes, to the wrapped output stream.
 * writeRequest builds the request line and appends Connection, User-Agent and Accept headers only
 * when the matching setter has stored a non-null value. writePost is writeRequest with method
 * "POST". writeResponse writes a single status line whose reason text comes from
 * responseCodeTable. No method here writes the blank line that ends an HTTP header block, so
 * whatever is written next continues that block.
 */
package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HTTPOutputStream
	implements HTTPConst
{
	private OutputStream dos;

	/**
	  * Get the copyright of this class
	  */
	private static String Copyright()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.Copyright");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.Copyright");

		return " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	}

	
	private String accept = null;
	private String connection = null;
	private String userAgent = null;
	private static String ISO8859_1 = "ISO8859_1";


/**
  * HTTPOutputStream - Build DataOutputStream
  */
	public HTTPOutputStream(DataOutputStream dos)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.HTTPOutputStream");

		this.dos = dos;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.HTTPOutputStream");
	}
	

/**
  * Write HTTP POST
  */
	public void writePost(String URL) throws IOException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.writePost");

		writeRequest("POST",URL);
				
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.writePost");
	}
	

/**
  * Write HTTP Request 
  */
	public void writeRequest(String method,String URL) throws IOException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.writeRequest");
		
        	// For method "POST" and URL "/etill" the first line is "POST /etill HTTP/1.0\r\n"; the
        	// version is fixed at HTTP/1.0.
        	StringBuffer request = new StringBuffer(
				method + " " +
				URL + " " + 
				"HTTP/1.0" + 
				"\r\n");

		// Headers are added in a fixed order, Connection then User-Agent then Accept, and a null
		// value leaves its header out.
		if (connection != null)
			request.append("Connection: " + connection + "\r\n");

		if (userAgent != null)
			request.append("User-Agent: " + userAgent + "\r\n");

		if (accept != null)
			request.append("Accept: " + accept + "\r\n");

		if (Trace.isAnyoneTracing())
			Trace.traceTcpWrite("MPF", 6, 
				request.length(),
				request.toString());

		// No terminating empty line is added, so the header block stays open for further lines
		// such as those MimeOutputStream.writeMime writes and ends with "\r\n".
		dos.write(request.toString().getBytes(ISO8859_1));
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.writeRequest");
	}
	

/**
  * Write HTTP Response	
  */
	public void writeResponse(int responseCode) throws IOException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.writeResponse");
		
        	// For code 200 this gives "HTTP/1.0 200 " plus the reason text looked up for 200,
        	// ending in "\r\n".
        	String response = ("HTTP/1.0" + 
			" " +
			Integer.toString(responseCode) +
			" " +
			getResponseCodeString(responseCode) +
			"\r\n");
			
		if (Trace.isAnyoneTracing())
    			Trace.traceDebug("MPF", "Write HTTP response:  " + response);

		if (Trace.isAnyoneTracing())
			Trace.traceTcpWrite("MPF", 7,
				response.length(),
				response);

		dos.write(response.getBytes(ISO8859_1));
				
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.writeResponse");
	}
	

/**
  * Get Response Code String	
  */
	private String getResponseCodeString(int HTTPResponseCode)
	{			
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPOutputStream.getResponseCodeString");
			
		// Linear scan of responseCodeTable; the first row whose Integer key equals the code wins,
		// so duplicate codes resolve to the earliest row.
		for (int i = 0; i < responseCodeTable.length; i++)
		{
			if (((Integer)responseCodeTable[i][0]).intValue() == HTTPResponseCode) 
			{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPOutputStream.getResponseCodeString");
					
				return (String)responseCodeTable[i][1];
			}
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPOutputStream.getResponseCodeString");
			
		return "Unknown response code";
	}


	/**
	 * Stored values are used by each later writeRequest; passing null removes the header again.
	 */
	public void setAccept(String acceptValue)
	{
		accept = acceptValue;
	}


	public void setConnection(String connectionValue)
	{
		connection = connectionValue;
	}

	
	public void setUserAgent(String userAgentValue)
	{
		userAgent = userAgentValue;
	}

}
