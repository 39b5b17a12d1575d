/*
 * Parses one header-plus-body message from a TimeOutInputStream. readMime first pulls the bytes up
 * to and including the first blank line, capped at MAX_SIZE_MIMEHEADER, decodes them as ISO-8859-1
 * and splits them into lines. From those lines it picks out the version, the Content-Type value
 * with its control, class, delay and msg-tag parameters, the encoding, and the Content-Length. It
 * then reads exactly that many body bytes into baMsg for the getters. readMime clears none of the
 * header fields first, so a header missing from a later message leaves the earlier message's value
 * in place.
 */
package com.ibm.etill.kitcashcassette.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**************************************************************************/
/* Allows to read MIME requests from an InputStream                       */
/**************************************************************************/
public final class MimeInputStream implements MimeConst
{
	/**
	 * readUntilStop marks this stream, scans for the blank line, then rewinds and copies the
	 * header bytes out, leaving the stream positioned at the body.
	 */
	protected TimeOutInputStream tois;

	private String version   = null;
	private String content   = null;
	private String ctMsgTag  = null;
	private String ctControl = null;
	private String ctClass   = null;
	/**
	 * Stays 0 when the delay parameter is absent, and is set to 0 when its value is not a number.
	 */
	private int    ctDelay   = 0;
	private String encoding  = null;
	/**
	 * 0 until a numeric Content-Length is parsed; a value of 0 or less means no body is read.
	 */
	private int    length    = 0;
	/**
	 * Holds the raw header bytes during parsing, then the body, or null when no positive length
	 * was given.
	 */
	private byte[] baMsg     = null;

/**************************************************************************/
/* Constructor                                                            */
/**************************************************************************/
	public MimeInputStream (TimeOutInputStream tois)
	{
		this.tois = tois;
	}

/**************************************************************************/
/* Returns the Content Type                                               */
/**************************************************************************/
	public String getContentType ()
	{
		return this.content;
	}

/**************************************************************************/
/* Returns the Control's Class                                            */
/**************************************************************************/
	public String getContentTypeClass ()
	{
		return this.ctClass;
	}

/**************************************************************************/
/* Returns the Control Type                                               */
/**************************************************************************/
	public String getContentTypeControl ()
	{
		return this.ctControl;
	}

/**************************************************************************/
/* Return the Delay in the content type                                   */
/**************************************************************************/
	public int getContentTypeDelay ()
	{
		return this.ctDelay;
	}

/**************************************************************************/
/* Returns the msg tag                                                    */
/**************************************************************************/
	public String getContentTypeMsgTag ()
	{
		return this.ctMsgTag;
	}

/**************************************************************************/
/* Returns the encoding                                                   */
/**************************************************************************/
	public String getEncoding ()
	{
		return this.encoding;
	}

/**************************************************************************/
/* Returns the body byte array's length                                   */
/**************************************************************************/
	public int getLength ()
	{
		// When a body was read, this equals getMessage().length, because readBody returns exactly
		// this many bytes.
		return this.length;
	}

/**************************************************************************/
/* Returns the byte array payload                                         */
/**************************************************************************/
	public byte [] getMessage ()
	{
		return this.baMsg;
	}

/**************************************************************************/
/* Returns the MIME version                                               */
/**************************************************************************/
	public String getMimeVersion ()
	{
		return this.version;
	}

/**************************************************************************/
/* Reads and parses the MIME request                                      */
/**************************************************************************/
	public void readMime ()
	throws IOException
	{
		String	    sMsg   = null;
		StringTokenizer tA = null;
		StringTokenizer tB = null;
		StringTokenizer tC = null;

		// iStuff 1 stops at the first CRLF CRLF. If the terminator is not found within
		// MAX_SIZE_MIMEHEADER bytes, readUntilStop throws. The returned bytes include the
		// terminator.
		baMsg = tois.readUntilStop (MHL_EOHEADER, 1, MAX_SIZE_MIMEHEADER);
		// readUntilStop returns null only for a null stop string or a non-positive count, which
		// these constant arguments are not.
		if (baMsg == null)
			throw new IOException ("MimeInputStream->Nothing was read");
		/******************************************************************/
		/* Read the MIME header                                           */
		/******************************************************************/
		sMsg = new String (baMsg, 0, baMsg.length, "8859_1");
		// StringTokenizer treats CR and LF each as delimiters and skips empty tokens, so line
		// endings and the blank line disappear and each token is one header line.
		for (tA = new StringTokenizer (sMsg, MHL_EOL); tA.hasMoreTokens(); )
		{
			tB = new StringTokenizer (tA.nextToken(), MHL_SEP);
			// The name is trimmed, so 'Content-Length :' still matches; names matching none of the
			// checks below are ignored.
			String sToken = tB.nextToken().trim();
			/**********************************************************/
			/* MIME version                                           */
			/**********************************************************/
			if (sToken.equalsIgnoreCase (MHL_MVERSION))
			{
				if (tB.hasMoreTokens())
					version = tB.nextToken().trim();
				continue;
			}
			/**********************************************************/
			/* Content type                                           */
			/**********************************************************/
			if (sToken.equalsIgnoreCase(MHL_CTYPE) && tB.hasMoreTokens())
			{
				// Switching the delimiter to ';' returns the rest of the line up to the first
				// semicolon, still starting with the colon after the name. For example,
				// 'Content-Type: application/set-payment;msg-tag=7' yields ':
				// application/set-payment'.
				content = tB.nextToken(MHL_CTYPE_SEP);
				int iStart = 0;
				// Drops those leading colons before trimming, leaving 'application/set-payment'.
				while (iStart < content.length() && MHL_SEP.indexOf (content.charAt (iStart)) >= 0)
					iStart++;
				content = content.substring (iStart).trim();
				// Each remaining ';'-separated token is a parameter; names other than the four
				// below are skipped.
				while (tB.hasMoreTokens())
				{
					// A parameter without '=value' leaves its field unchanged.
					tC = new StringTokenizer (tB.nextToken(), MHL_EQUAL);
					sToken = tC.nextToken().trim();
					if (sToken.equalsIgnoreCase(MHL_CTYPE_MSGTAG))
					{
						if (tC.hasMoreTokens())
							ctMsgTag = tC.nextToken().trim();
						continue;
					}
					if (sToken.equalsIgnoreCase(MHL_CTYPE_CONTROL))
					{
						if (tC.hasMoreTokens())
							ctControl = tC.nextToken().trim();
						continue;
					}
					if (sToken.equalsIgnoreCase(MHL_CTYPE_CLASS))
					{
						if (tC.hasMoreTokens())
							ctClass = tC.nextToken().trim();
						continue;
					}
					if (sToken.equalsIgnoreCase(MHL_CTYPE_DELAY))
					{
						if (tC.hasMoreTokens())
						{
							sToken = tC.nextToken().trim();
							try
							{
								// A value such as 'x' falls back to 0, the same as having no
								// delay.
								ctDelay = Integer.parseInt (sToken);
							}
							catch (NumberFormatException nfe)
							{
								ctDelay = 0;
							}
						}
						continue;
					}
				} // End While
				continue;
			}
			/**********************************************************/
			/* Encoding                                               */
			/**********************************************************/
			if (sToken.equalsIgnoreCase (MHL_CTENCODING))
			{
				if (tB.hasMoreTokens())
					encoding = tB.nextToken().trim();
				continue;
			}
			/**********************************************************/
			/* Content length                                         */
			/**********************************************************/
			if (sToken.equalsIgnoreCase (MHL_LENGTH) && tB.hasMoreTokens())
			{
				try
				{
					// For example, 'Content-Length: 120' yields 120; a non-numeric value yields 0,
					// so no body is read.
					length = Integer.parseInt (tB.nextToken().trim());
				}
				catch (NumberFormatException nfe)
				{
					length = 0;
				}
				continue;
			}
		}

		/******************************************************************/
		/* Read the message body                                          */
		/******************************************************************/
		if (length > 0)
		{
			// The body starts right after the header bytes that readUntilStop consumed.
			baMsg = readBody (length);
		}
		else
			baMsg = null;
	}

/**************************************************************************/
/* Reads the message body in blocks as the data arrives                   */
/**************************************************************************/
	private byte [] readBody (int size)
	throws IOException
	{
		// Reads in chunks of at most 8192 bytes. For size 20000, buf holds 8192, the loop reads
		// while more than 8192 bytes remain, and readFully then takes the rest exactly.
		byte [] buf = new byte[Math.min (size, 8192)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream (buf.length);
		int remaining = size;
		while (remaining > buf.length)
		{
			int n = tois.read (buf, 0, buf.length);
			// A result of -1 means the stream ended before the announced length arrived.
			if (n < 0)
				throw new IOException ("MimeInputStream->Unexpected end of stream");
			bos.write (buf, 0, n);
			remaining -= n;
		}
		// Each loop pass reads at most buf.length bytes while more than that remain, so this last
		// part is between 1 and buf.length bytes.
		byte [] last = new byte[remaining];
		tois.readFully (last);
		bos.write (last, 0, last.length);
		return bos.toByteArray ();
	}
}
