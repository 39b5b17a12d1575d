package com.ibm.etill.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TimeOutInputStream extends BufferedInputStream
{
    /**
     * Same stream the buffer wraps. readFully reads from it directly once the buffer is used up.
     */
    protected InputStream is;

    private static String Copyright() {
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }

    public TimeOutInputStream(InputStream is, int bufferSize)
    {
        super(is, bufferSize);
        this.is = is;

    }

    /**
     * Reads the bytes up to and including the given occurrence of the
     * marker string, looking at no more than maxBytes bytes.
     *
     * @exception java.io.IOException Problem with the Socket, or the marker
     *            was not found within maxBytes.
     */
    public final byte[] readUntilStop(String marker, int occurs, int maxBytes)
    throws IOException
    {
        byte[] tin = null;
        if ((marker != null) && ((occurs > 0) && (maxBytes > 0)))
        {
            int hold;
            int threshold = 0;
            int temp = 0;
            // ISO-8859-1 maps each char to one byte, so the marker's byte length equals its
            // character length.
            byte[] tempArray = marker.getBytes("8859_1");
            // mark the stream in case we get to maxBytes with no marker found
            mark(maxBytes);

            // threshold counts bytes consumed, plus one extra on the iteration that exits the
            // loop. Example: maxBytes 10 with no match leaves threshold at 11.
            while(threshold++ < maxBytes) {
                // march through each byte looking for a marker
                if (read() == tempArray[temp]) {
                    // possible marker found, look for the rest of it
                    for (hold = 1 ; hold < tempArray.length; hold++ ) {
                        // Each extra marker byte also counts against maxBytes, so the total scan
                        // never goes past the mark limit.
                        if (threshold++ < maxBytes ) {
                            int next = read();
                            if (next != tempArray[hold]) {
                                // not a marker after all; step back so the bytes after
                                // the marker's first byte are checked again
                                int back = (next < 0) ? hold - 1 : hold;
                                pos -= back;
                                threshold -= back;
                                break;
                            }
                        } else {
                            // found the beginning of the maker, but
                            //   the string ends after that.
                            break;
                        }
                    }
                    // if we got to the end of the marker, we have it
                    if (hold == tempArray.length){
                        // Nonzero counts of occurrences keep scanning. When a later occurrence is
                        // found, earlier ones are still included in the bytes returned.
                        if (--occurs > 0){
                            // we haven't found enough of these yet
                            continue;
                        } else {
                            // found the enough of them we need
                            break;
                        }
                    }
                }
            }

            // bummer, we got to the maxBytes without finding a marker
            if (threshold > (+maxBytes) ) {
                // Only a count past maxBytes means not found. The buffer is left at the read
                // position and not reset.
                throw new IOException("TimeOutInputStream->String not found");
            }

            // back up the stream back at least the number of bytes we want
            reset();
            // Example: marker "ab", occurs 1, stream "xab". threshold ends at 3, so exactly "xab"
            // is returned.
            int bytes2Read = threshold;

            tin = new byte[bytes2Read];
            // The data is reread from the mark, so the returned bytes are left consumed in the
            // stream.
            read(tin, 0 , bytes2Read);
        }
        return tin;
    }

    public final void readFully(byte[] inBuffer)
    throws IOException {
        byte[] start;
        if (inBuffer == null) {
            return;
        }
        try {
            int bytesRead = 0;
            int off = 0;
            int totalBytesRead = 0;
            
            //First, use BufferedInputSteam.read to retrieve as much data as
            //is available.
            totalBytesRead = this.read(inBuffer,off,inBuffer.length);
            // The first read uses the buffered path so that bytes already buffered, for example by
            // readUntilStop, come out first.
            if (totalBytesRead < 0) {
                throw new java.io.EOFException("End of stream reached");
            }
            
            //If we didn't get enough data to satisfy the request, then we
            //continue reading from the underlying stream until the
            //buffer is full.
            
            while (totalBytesRead < inBuffer.length )
            {
                off = totalBytesRead;
                // Further reads go straight to the underlying stream, which is only right once the
                // buffer is empty.
                bytesRead =
                        this.is.read(inBuffer, off, inBuffer.length - off);
                if (bytesRead < 0) {
                    throw new java.io.EOFException("End of stream reached");
                }
                totalBytesRead = totalBytesRead + bytesRead;
            }

            //Once the buffer is full, any stray trailing bytes still
            //available are read and discarded.
            if (is.available() > 0) { 
            // Read stray bytes and throw them away
                int howMuch = Math.min(is.available(), 512); // Read no more
                                                             //   than 512
                start = new byte[howMuch];
                // Up to 512 bytes waiting after the requested length are thrown away, so they are
                // lost to the next reader.
                is.read(start, 0, howMuch);
            }

        } catch(java.io.IOException e) {
            String excString = "IOException in readfully: " +
                                    e.toString();
            // Rewrapped as a plain IOException, so the EOFException type is lost to callers; only
            // the message keeps it.
            throw new IOException(excString);
        }
    }

}
