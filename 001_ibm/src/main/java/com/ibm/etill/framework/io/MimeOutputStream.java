/*
 * Writes a MIME header block followed by an optional message body to the wrapped output stream.
 * Setters store the content type, its control, class, delay and msg-tag parameters, the transfer
 * encoding, the length and the body bytes. writeMime then builds the headers from those fields,
 * ends them with an empty line and writes the body. Fields stay set after writeMime, so repeated
 * calls write the same message again unless setters change it.
 */
package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class MimeOutputStream
	implements MimeConst
{
	protected OutputStream dos;

	/**
	  * Get the copyright of this class
	  */
	private static String Copyright()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.Copyright");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.Copyright");

		return " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	}

	protected String content = null;
	protected String ctMsgTag = null;
	protected String ctControl = null;
	protected String ctClass = null;
	/**
	 * Zero means no delay parameter; any other value, negative included, is written.
	 */
	protected int ctDelay = 0;
	protected String encoding = null;
	/**
	 * Defaults to 0, so a Content-Length of 0 is sent unless setLength is called; it also bounds
	 * how many body bytes are written.
	 */
	protected int length = 0;
	protected byte baMsg[] = null;
	private static String ISO8859_1 = "ISO8859_1";


/**
  * MIME - Build DataOutputStream
  */
	public MimeOutputStream(DataOutputStream dos)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.MimeOutputStream");

		this.dos = dos;
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.MimeOutputStream");
	}
	
/**
  * Write Mime
  */
	public void writeMime() throws IOException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.writeMime");

        	// Content-Length is transmitted unless the length is negative
		StringBuffer mime = new StringBuffer(
			"MIME-Version: 1.0" +
			"\r\n");

		// Content-Type is mandatory: without it an IOException is thrown before any byte reaches
		// the stream.
		if (content != null)
			mime.append("Content-Type: " + content);  	
		else
			throw new IOException("MimeOutputStream->content missing");	

  	
		// Parameters follow in the fixed order control, class, delay, msg-tag with no spaces; for
		// example content "text/plain", control "x" and delay 5 give "Content-Type:
		// text/plain;control=x;delay=5".
		if (ctControl != null)
			mime.append(";control=" + ctControl);

		if (ctClass != null)
			mime.append(";class=" + ctClass);

		if (ctDelay != 0)
			mime.append(";delay=" + ctDelay);

		if (ctMsgTag != null)
			mime.append(";msg-tag=" + ctMsgTag);
			
		mime.append("\r\n");
			
		if (encoding != null)
    	    		mime.append("Content-Transfer-Encoding: " + encoding + "\r\n");
    	   
		// Setting a negative length drops the header entirely.
		if (length >= 0)
			mime.append("Content-Length: " + length + "\r\n");

		// The empty line ends the header block, so everything written after it is body.
		mime.append("\r\n");

		if (Trace.isAnyoneTracing())
			Trace.traceTcpWrite("MPF", 8, 
				mime.length(),
				mime.toString());

		dos.write(mime.toString().getBytes(ISO8859_1));

		// The trace records the whole array, while only the first length bytes are actually sent.
		if (baMsg != null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceTcpWrite("MPF", 9, 
					baMsg.length,
					(new String(baMsg,ISO8859_1)));

			// Length must lie between 0 and baMsg.length when a body is set; a larger or negative
			// length makes write throw IndexOutOfBoundsException after the headers have already
			// been written.
			dos.write(baMsg,0,length);
		}
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.writeMime");
		
		return;
	}
	

/**
  * Set Content Type
  */
	public void setContentType(String content)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setContentType");
		this.content = content;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setContentType");
	}


	public void setContentTypeMsgTag(String ctMsgTag)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setContentTypeMsgTag");
		this.ctMsgTag = ctMsgTag;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setContentTypeMsgTag");
	}
	
	public void setContentTypeControl(String ctControl)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setContentTypeControl");
		this.ctControl = ctControl;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setContentTypeControl");
	}
	
	public void setContentTypeClass(String ctClass)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setContentTypeClass");
		this.ctClass = ctClass;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setContentTypeClass");
	}
	
	public void setContentTypeDelay(int ctDelay)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setContentTypeDelay");
		this.ctDelay = ctDelay;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setContentTypeDelay");
	}
	

/**
  * Set Encoding
  */
	public void setEncoding(String encoding)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setEncoding");
		this.encoding = encoding;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setEncoding");
	}
	

/**
  * Set content length
  */
	public void setLength(int length)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setLength");
		this.length = length;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setLength");
	}


/**
  * Set message body
  */
	public void setMessage(byte[] baMsg)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "MimeOutputStream.setMessage");
		this.baMsg = baMsg;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "MimeOutputStream.setMessage");
	}

}
