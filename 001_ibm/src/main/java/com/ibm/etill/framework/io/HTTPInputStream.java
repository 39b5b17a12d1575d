/*
 * Parses the first line of an HTTP request or response read from a TimeOutInputStream and keeps
 * the parsed parts in fields for the getters to return. readResponse fills responseCode and
 * responseMessage from a status line. readRequest fills requestMethod and requestURI, and may fill
 * contentType and contentLength through parseTokens. Getters return null, or -1 for the response
 * code, until the matching read has succeeded. Each read overwrites only the fields it manages to
 * parse, so values from an earlier read can remain.
 */
package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.util.StringTokenizer;

public final class HTTPInputStream
	implements HTTPConst
{
	/**
	 * Source of all input; both read methods pull one stop-delimited chunk from it per call.
	 */
	protected TimeOutInputStream tois;

	/**
	  * Get the copyright of this class
	  */
	private static String Copyright()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.Copyright");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.Copyright");

		return " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	}

	/**
	 * Raw bytes of the most recent chunk read, kept until the next read replaces them.
	 */
	private byte[] baMsg = null;
	private String requestMethod = null;	// e.g. get
	private String requestURI = null;	// e.g. /etill
	private String contentType = null; 	// Content-Type:
	private String contentLength = null; 	// Content-Length
	/**
	 * Stays -1 until readResponse parses a code, and is reset to -1 whenever parsing fails.
	 */
	private int responseCode = -1;		// HTTP/1.1 200, 200 is the code
	private String responseMessage = null;	// message, e.g. OK
	/**
	 * Charset name for a one-byte-per-char decoding, so each byte read maps to exactly one char of
	 * the header string.
	 */
	private static String ISO8859_1 = "ISO8859_1";


/**
  * HTTPInputStream - wrap a TimeOutInputStream
  */
	public HTTPInputStream(TimeOutInputStream tois)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.HTTPInputStream");

		this.tois = tois;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.HTTPInputStream");
	}


/**
  * Read HTTP Response
  */
	public void readResponse() throws IOException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.readResponse");
	
		// A null result means no data came back, and it becomes an IOException so callers never
		// see half-set fields from an empty read.
		baMsg = tois.readUntilStop("\r\n",1,100);
		if (baMsg == null)
			throw new IOException("HTTPInputStream->Nothing was read");

		String header = new String(baMsg,0,baMsg.length,ISO8859_1);

		// Parse the HTTP Header
		try
		{
			// For "HTTP/1.0 200 OK", ind lands on the first space at 8 and is advanced past any
			// further spaces to 9; substring(9,12) gives "200", ind moves to 13, and the trimmed
			// remainder "OK" becomes the message.
			int ind = header.indexOf(' ');
			while (header.charAt(ind) == ' ')
				ind++;
	
			responseCode = Integer.parseInt(header.substring(ind,ind+3));		    
			ind += 3; ind++;
	
			responseMessage = header.substring(ind).trim();
		} 
		catch (Exception e)
		{
			// A line with no space (charAt(-1)), non-digit code characters or a line too short all
			// end here, leaving code -1 and message null.
			responseCode = -1; responseMessage = null;
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.readResponse");
	}
	

/**
  * Read the HTTP Request Header
  */
  	public void readRequest() throws IOException
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.readRequest");
			
  		baMsg = tois.readUntilStop("\r\n",1,100);
		if (baMsg == null)
	   		throw new IOException("HTTPInputStream->Nothing was read");

    		String header = new String(baMsg,0,baMsg.length,ISO8859_1);
    	
    		try 
    		{
    			// Splitting on single spaces means the method and URI are the first two tokens,
    			// and only the third token, up to the next space, reaches parseTokens; later
    			// tokens are not examined.
    			StringTokenizer tokens = new StringTokenizer(header," ");
    		
    			requestMethod = tokens.nextToken().trim();
    			requestURI = tokens.nextToken().trim();
			String token;
			token = tokens.nextToken().trim();
    			parseTokens(token);
    		
    		} catch(Exception e) {
    			// Fewer than three tokens raises NoSuchElementException here; it is only traced,
    			// so fields parsed before the failure keep their new values and the rest keep
    			// their old ones.
    			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("MPF",e.toString());
    		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.readRequest");
}

	/* Get the Content Type */
	public String getContentType()
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getContentType");

    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getContentType");

    		return contentType;
	}
	

	/* Get the Length */
	public int getContentLength()
	{
	    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getContentLength");
	    
	    	// Absent header yields 0 rather than -1, so callers cannot tell a missing
	    	// Content-Length from an explicit zero.
	    	if (contentLength != null) 
	    	{
	    		if (Trace.isAnyoneTracing())
				Trace.traceFunctionExit("MPF", "HTTPInputStream.getContentLength");
				
			// A non-numeric header value makes parseInt throw NumberFormatException to the caller.
			return Integer.parseInt(contentLength);
	    	}

    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getContentLength");

    		return 0;
	}


	/* Get the Request Method */
	public String getRequestMethod()
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getRequestMethod");
    
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getRequestMethod");

		return requestMethod;
	}


	/* Get the Request URI */
	public String getRequestURI()
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getRequestURI");
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getRequestURI");

		return requestURI;
	}


	/* Get Response Code */
	public int getResponseCode()
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getResponseCode");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getResponseCode");

		return responseCode;
	}


	/* Get Response Message */
	public String getResponseMessage()
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getResponseMessage");
			
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.getResponseMessage");
			
		return responseMessage;
	}


/**
  * Get Advantis Response Code Message
  */
	public String getAdvantisResponseCodeMessage(int responseCode)
	{
	    	// Maps a fixed set of status codes (200, 400, 401, 403, 500, 501, 503) to descriptive
	    	// text and returns "Unknown response code" for any other value, including -1 after a
	    	// failed parse.
	    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");
	
		// Switches on the parameter, which shadows the responseCode field; the field is not
		// consulted.
		switch (responseCode)
		{
			case 200: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "SET Gateway has processed the SET request message";

			case 400: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Bad request, check Content-Type field, encoding scheme, message could be too large";

			case 401: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Will come in a future release";

			case 403: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Request received from an invalid IP address or too many invalid messages received";

			case 500: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Server failed to process SET request message";

			case 501: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Merchant has requested a service for which no Acquirer-Supplied exit has been provided";

			case 503: 
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "SET application is inactive";

			default:  
	    			if (Trace.isAnyoneTracing())
					Trace.traceFunctionExit("MPF", "HTTPInputStream.getAdvantisResponseCodeMessage");

				return "Unknown response code";
	    	}
	}


	private boolean isValidMethod(String method)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.isValidMethod");

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.isValidMethod");

    		// Matching ignores case, so "post" passes; a null method throws NullPointerException.
    		return (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD") || method.equalsIgnoreCase("POST"));
	}


	private void parseTokens(String tokenStr)
	{
    		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "HTTPInputStream.parseTokens");
    
    		String line = null;
    		String token = null;
    	
    		// Splits on "\n" only; a trailing "\r" on each line is removed by the later trim
    		// calls.
    		StringTokenizer lines  = new StringTokenizer(tokenStr,"\n");
	    	while (lines.hasMoreTokens()) 
	    	{
			line = lines.nextToken(); // Member = Value
			// Because ":" is the delimiter, only the text between the first and second colon
			// becomes the value, and lines without a colon are skipped.
			StringTokenizer keyValuePair = new StringTokenizer(line,":");
			if (keyValuePair.hasMoreTokens()) 
			{
				token = keyValuePair.nextToken().trim(); 
				if (keyValuePair.hasMoreTokens()) // token contains valid key value pair.
				{
					String tokenValue = keyValuePair.nextToken().trim();
					// Keys must match exactly in case, and a later line with the same key
					// overwrites the earlier value.
					if (token.equals("Content-Type")) 
						contentType=tokenValue;
				    	if (token.equals("Content-Length"))
				    		contentLength=tokenValue;
				}
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "HTTPInputStream.parseTokens");
	}

}
