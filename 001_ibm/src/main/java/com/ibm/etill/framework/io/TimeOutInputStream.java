/*
 * Adds two framed reads to a buffered input stream. One returns every byte up to and including a
 * repeated delimiter within a byte limit. The other fills a fixed-size array, taking what the
 * buffer gives first and then reading the rest straight from the underlying stream kept in is.
 * Every method logs its entry and exit when tracing is on.
 */
package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.io.InputStream;

public final
class  TimeOutInputStream extends java.io.BufferedInputStream
{

  private static String Copyright()
  {
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("MPF","TimeOutInputStream.Copyright"); }
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.Copyright"); }
    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
  }

  private static String ISO8859_1="ISO8859_1";
  /**
   * The same stream the buffered superclass wraps; readFully reads from it directly once the
   * buffered read falls short.
   */
  protected InputStream is;

  /**
   * i is the buffer size passed to BufferedInputStream.
   */
  public TimeOutInputStream(InputStream is ,int i)
  {
    super(is, i);
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("MPF","TimeOutInputStream.TimeOutInputStream"); }
    this.is = is;
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.TimeOutInputStream"); }
  }

  // Returns all bytes up to and including the nstop-th occurrence of strstop,
  // searching at most ilimit bytes.
  public final byte[] readUntilStop(String strstop, int nstop, int ilimit) throws IOException
  {
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("MPF","TimeOutInputStream.readUntilStop"); }
    int i = 0;

    // A null stop string or a non-positive count or limit returns null instead of throwing.
    if (strstop == null || nstop <= 0 || ilimit <= 0) {
      if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.readUntilStop"); }
      return null;
    }

    // ISO8859_1 turns each char into one byte, so baStop.length equals strstop.length().
    byte[] baStop = strstop.getBytes(ISO8859_1);
    // The mark keeps up to ilimit bytes replayable, and i never passes ilimit, so reset below can
    // rewind to the first byte searched.
    mark(ilimit);
    // i counts every byte consumed since the mark, delimiter bytes included.
    search:
    while (i++ < ilimit)
      if (read() == baStop[0])
      {
        for (int j = 1; j < baStop.length; j++)
          if (i++ >= ilimit || read() != baStop[j])
            continue search;

        // With strstop "\r\n", nstop 2 and input "ab\r\ncd\r\nx", the first match leaves i=4 and
        // nstop=1, and the second gives i=8, so the 8 bytes "ab\r\ncd\r\n" are returned and "x"
        // stays unread.
        if (--nstop <= 0)
        {
          // Rewinds to the mark and reads the i bytes again, so the result holds the data together
          // with the delimiters.
          reset();
          byte msg[] = new byte[i];
          read(msg, 0, i);
          if (Trace.isAnyoneTracing()) { Trace.traceTcpRead("MPF",12,msg.length,new String(msg,ISO8859_1)); }
          if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.readUntilStop"); }
          return msg;
        }
      }

    // No reset runs here, so the bytes searched stay consumed.
    throw new IOException("TimeOutInputStream->String not found");
  }

  public final void readFully(byte message[]) throws IOException
  {
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("MPF","TimeOutInputStream.readFully"); }
    // A null array is a no-op, and an empty array skips the loop because the first read returns 0.
    if (message == null)
    {
      if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.readFully"); }
      return;
    }
    // A -1 from this buffered read makes count -1 below, which raises the end-of-stream error.
    int byteRead = read(message, 0, message.length);
    while (byteRead < message.length)
    {
      int count = byteRead < 0 ? -1 : is.read(message, byteRead, message.length - byteRead);
      if (count < 0)
        throw new IOException("TimeOutInputStream->End of stream reached");
      byteRead += count;
    }

    // Purge data left on the TCP pipe so that it is not read later
    // by the next operation.
    if (is.available() > 0)
    {
      byte[] extra = new byte[Math.min(is.available(),512)];
      is.read(extra,0,extra.length);
    }
    if (Trace.isAnyoneTracing()) { Trace.traceTcpRead("MPF",13,message.length,new String(message,ISO8859_1)); }
    if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("MPF","TimeOutInputStream.readFully"); }
  }
}
