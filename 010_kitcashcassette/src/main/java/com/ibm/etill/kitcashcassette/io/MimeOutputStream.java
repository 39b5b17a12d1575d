/*
 * Builds one message from values given through the setters and writes it to the wrapped stream.
 * writeMime assembles the header lines in a fixed order: MIME-Version, Content-Type with its
 * parameters, an optional Content-Transfer-Encoding, then Content-Length. It ends them with a
 * blank line, writes the text as ISO-8859-1, then writes the body. A content type must be set
 * first, and length must match the body bytes to send. Nothing is cleared after writing, so a
 * later writeMime reuses earlier settings.
 */
package com.ibm.etill.kitcashcassette.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**************************************************************************/
/* Allows to write Mime requests to an OutputStream                       */
/**************************************************************************/
public final class MimeOutputStream implements MimeConst
{
	protected String  content   = null;
	protected String  ctMsgTag  = null;
	protected String  ctControl = null;
	protected String  ctClass   = null;
	/**
	 * 0 means no delay parameter is written.
	 */
	protected int     ctDelay   = 0;
	protected String  encoding  = null;
	/**
	 * Written as Content-Length and also used as the count of baMsg bytes sent; defaults to 0.
	 */
	protected int     length    = 0;
	protected byte [] baMsg     = null;
	/**
	 * Held as an OutputStream although the constructor takes a DataOutputStream; only write calls
	 * are made on it.
	 */
	protected OutputStream dos;

/**************************************************************************/
/* Constructor                                                            */
/**************************************************************************/
	public MimeOutputStream (DataOutputStream dos)
	{
		this.dos = dos;
	}

/**************************************************************************/
/* Sets the Content Type                                                  */
/**************************************************************************/
	public void setContentType (String cType)
	{
		this.content = cType;
	}

/**************************************************************************/
/* Sets the Content Type Class                                            */
/**************************************************************************/
	public void setContentTypeClass (String cClass)
	{
		this.ctClass = cClass;
	}

/**************************************************************************/
/* Sets the Content Type Control                                          */
/**************************************************************************/
	public void setContentTypeControl (String cControl)
	{
		this.ctControl = cControl;
	}

/**************************************************************************/
/* Set the Delay in the Content Type                                      */
/**************************************************************************/
	public void setContentTypeDelay (int delay)
	{
		this.ctDelay = delay;
	}

/**************************************************************************/
/* Sets the msg tag                                                       */
/**************************************************************************/
	public void setContentTypeMsgTag (String ciMsgTag)
	{
		this.ctMsgTag = ciMsgTag;
	}

/**************************************************************************/
/* Sets the encoding                                                      */
/**************************************************************************/
	public void setEncoding (String encoding)
	{
		this.encoding = encoding;
	}

/**************************************************************************/
/* Sets the body byte array's length                                      */
/**************************************************************************/
	public void setLength (int length)
	{
		// Must not exceed the length of the array given to setMessage, since writeMime sends
		// exactly this many of its bytes.
		this.length = length;
	}

/**************************************************************************/
/* Sets the byte array payload                                            */
/**************************************************************************/
	public void setMessage (byte [] baMsg)
	{
		// Keeps the caller's array reference, so changes to that array before writeMime change
		// what is sent.
		this.baMsg = baMsg;
	}

/**************************************************************************/
/* Creates and writes the MIME request                                    */
/**************************************************************************/
	public void writeMime ()
	throws IOException
	{
		// For example, content 'application/set-payment', control 'echo' and length 0 give
		// 'MIME-Version: 1.0', 'Content-Type: application/set-payment;control=echo' and
		// 'Content-Length: 0', each ending in CRLF, then one empty CRLF line.
		StringBuffer sBuf = new StringBuffer();
		/******************************************************************/
		/* Mime header                                                    */
		/******************************************************************/
		sBuf.append (MHL_MVERSION)
			.append (MHL_SEP)
			.append (MHL_SPACE)
			.append (MHL_VERSION)
			.append (MHL_EOL);
		// Without a content type, writeMime throws before any bytes reach the stream, because all
		// header output happens in one write at the end.
		if (this.content != null)
		{
			sBuf.append (MHL_CTYPE)
				.append (MHL_SEP)
				.append (MHL_SPACE)
				.append (this.content);

			// Parameters follow the value with ';' and no spaces; null strings and a 0 delay are
			// left out.
			if (this.ctControl != null)
				sBuf.append (MHL_CTYPE_SEP)
					.append (MHL_CTYPE_CONTROL)
					.append (MHL_EQUAL)
					.append (this.ctControl);

			if (this.ctClass != null)
				sBuf.append (MHL_CTYPE_SEP)
					.append (MHL_CTYPE_CLASS)
					.append (MHL_EQUAL)
					.append (this.ctClass);

			if (this.ctDelay != 0)
				sBuf.append (MHL_CTYPE_SEP)
					.append (MHL_CTYPE_DELAY)
					.append (MHL_EQUAL)
					.append (this.ctDelay);

			if (this.ctMsgTag != null)
				sBuf.append (MHL_CTYPE_SEP)
					.append (MHL_CTYPE_MSGTAG)
					.append (MHL_EQUAL)
					.append (this.ctMsgTag);
		}
		else
			throw new IOException ("MimeOutputStream->content missing");
		// Ends the Content-Type line whether or not any parameters were added.
		sBuf.append (MHL_EOL);

		if (this.encoding != null)
			sBuf.append (MHL_CTENCODING)
				.append (MHL_SEP)
				.append (MHL_SPACE)
				.append (this.encoding)
				.append (MHL_EOL);

		// length defaults to 0, so this line is written unless a negative length was set.
		if (this.length >= 0)
			sBuf.append (MHL_LENGTH)
				.append (MHL_SEP)
				.append (MHL_SPACE)
				.append (this.length)
				.append (MHL_EOL);
		// The second line ending forms the blank line that MimeInputStream searches for.
		sBuf.append (MHL_EOL);
		// One byte per character in ISO-8859-1, matching how MimeInputStream decodes the header.
		dos.write (sBuf.toString().getBytes("8859_1"));
		// The body follows the header raw. writeMime does not flush, so any buffering in the
		// wrapped stream is left to the caller.
		if (this.baMsg != null)
			dos.write (this.baMsg, 0, this.length);
	}
}
