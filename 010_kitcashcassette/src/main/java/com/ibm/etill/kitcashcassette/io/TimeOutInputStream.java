package com.ibm.etill.kitcashcassette.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**************************************************************************/
/* TimeoutInputStream en KitCash                                          */
/*                                                                        */
/* This utility class is used to read blocks of data with                 */
/* Mark/Reset capabilities.                                               */
/* It matches the MimeInputStream requirements.                           */
/**************************************************************************/
public final class TimeOutInputStream extends BufferedInputStream
{
	protected InputStream is;

/**************************************************************************/
/* Constructor                                                            */
/**************************************************************************/
	public TimeOutInputStream (InputStream is, int maxLength)
	{
		// The buffer must hold the mark span used by readUntilStop, so callers size maxLength
		// accordingly.
		super (is, maxLength);
		this.is = is;
  	}

/**************************************************************************/
/* Reads a given byte array (blocking)                                    */
/**************************************************************************/
	public final void readFully (byte b[])
	throws IOException
	{
		int iCount  = 0;
		if (b == null)
			return;
		for (iCount = this.read (b, 0, b.length); iCount < b.length; iCount += this.is.read(b, iCount, b.length - iCount))
			;

	}

/**************************************************************************/
/* Reads up to iMax bytes from the stream until the given String has been */
/* met iStuff times                                                       */
/**************************************************************************/
	public final byte [] readUntilStop (String sStop, int iStuff, int iMax)
	throws IOException
	{
		byte baStop [] = null;
		byte baRet  [] = null;
		int iStart  = 0;
		int iMatch  = 0;
		// Returns null for a null stop string or a non-positive count or limit.
		if (sStop == null || iStuff <= 0 || iMax <= 0)
			return null;
		baStop = sStop.getBytes ("8859_1");
		// The mark lets the scanned bytes be re-read after reset, as long as no more than iMax
		// bytes are read past it.
		this.mark (iMax);
		while (iStart++ < iMax)
		{
			// Keep on reading until we get the first byte of the stop string
			if (read() != baStop [0])
				continue;
			/**********************************************************/
			/* first stop string character found                      */
			/**********************************************************/
			for (iMatch = 1; iMatch < baStop.length; iMatch++)
			{
				// iStart counts every byte consumed, so after a match it equals the length through
				// the stop string, e.g. "A\r\n\r\n" gives 5.
				if (iStart++ >= iMax || read() != baStop [iMatch])
					break;
			}
			// We got it
			if (iMatch >= baStop.length)
			{
				// Only the iStuff-th occurrence ends the scan; earlier ones are passed over.
				if (--iStuff <= 0)
				{
					// Rewinds and re-reads exactly through the stop string, leaving the stream at
					// the first body byte.
					this.reset();
					baRet = new byte[iStart];
					this.read (baRet, 0, iStart);
					return baRet;
				}
			}
			else
				continue;
		}
		// Also reached at end of stream, since -1 never matches and the loop runs on to iMax.
		throw new IOException ("TimeOutInputStream->String not found");
	}
}
