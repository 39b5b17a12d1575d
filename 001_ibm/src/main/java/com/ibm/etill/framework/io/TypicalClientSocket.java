/*
 * Wraps a TCP connection made either by the ClientSocket superclass or from a Socket passed in,
 * and offers byte reads, writes and socket options over it. Each option and address method uses
 * the wrapped Socket when there is one and the superclass otherwise. Every I/O method first
 * refuses to run once the socket is known to be down. An I/O failure, end of stream or close()
 * marks it down, which reports to the registered listener once.
 */
package com.ibm.etill.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TypicalClientSocket extends ClientSocket
	{

	private static final String COPYRIGHT =
" Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	private InputStream instream;
	private OutputStream outstream;
	private Socket socket;

	/**
	 * Set once and never cleared; after that every I/O method throws at once.
	 */
	private boolean socketDown = false;
	private SocketDownInterface notifyee;

	/**
	 * Lies outside the 0..255 byte range and differs from the -1 end-of-stream value, so callers
	 * can tell "nothing yet" from a byte.
	 */
	public static final int READBYTE_NO_DATA = -2;

	public TypicalClientSocket(TcpipHost targetHost) throws IOException
		{
		super(targetHost);
		instream = super.getInputStream();
		outstream = super.getOutputStream();
		}
		
	public TypicalClientSocket(TcpipHost targetHost, TcpipHost socksHost) throws IOException 
		{
		super(targetHost, socksHost);
		instream = super.getInputStream();
		outstream = super.getOutputStream();
		}
		
	/**
	 * Only the implicit no-argument superclass constructor runs here; the non-null socket field
	 * then sends every option and address call to s.
	 */
	public TypicalClientSocket(Socket s) throws IOException
		{
		socket = s;
		instream = socket.getInputStream();
		outstream = socket.getOutputStream();
		}

	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void notifyIfSocketIsDown(SocketDownInterface n)
		{
		notifyee = n;
		}

	public boolean isUp()
		{
		return !socketDown;
		}

	public boolean isDown()
		{
		return socketDown;
		}

	/**
	 * Synchronized and guarded by the flag, so the listener hears yourSocketIsDown once even when
	 * several threads fail together.
	 */
	protected synchronized void noteThatSocketIsDown()
		{
		if (!socketDown) { // Only if we haven't already reported this.
			socketDown = true;
			if (notifyee != null) notifyee.yourSocketIsDown();
		}
		}

	public int readByte() throws IOException
		{
		if (isDown())
			throw new IOException("Socket is already down.");
		int read;
		try
			{
			read = instream.read();
			}
		catch (InterruptedIOException e)
			{
			return READBYTE_NO_DATA;
			}
		catch (IOException e)
			{
			noteThatSocketIsDown();
			throw e;
			}
		if (read == -1)
			{
			noteThatSocketIsDown();
			throw new IOException("End of TCP input stream detected.  Other side closed the connection.");
			}
		return read;
		}

      // Reads forever, ignoring timeouts; only returns by throwing on a socket error.
      public void checkForJavaMemoryLeakOnRead() throws IOException {
        while (true) {
         try {
            while (true) 
                instream.read();
            }
         catch (InterruptedIOException e)
			{
			}
		catch (IOException e)
			{
			noteThatSocketIsDown();
			throw e;
			}
        }
      }
        
      public int readByteNoBlocking()  throws IOException 
		{ 
        int ret;
		if (isDown())
			throw new IOException("Socket is already down.");
	    // Reads only when available() reports buffered bytes, so readByte will not wait on the
	    // network.
	    if (instream.available() > 0) 
			ret=readByte();
        else 
			ret=READBYTE_NO_DATA;
	    return ret;
        } 

	public int read(byte[] ba, int offset, int maxLengthToRead) throws IOException
		{
		int bytesRead;
		if (isDown())
			throw new IOException("Socket is already down.");
		bytesRead = instream.read(ba, offset, maxLengthToRead);
		// The peer closed the connection; a read that returns 0 bytes is passed back as-is.
		if (bytesRead == -1)
			{
			noteThatSocketIsDown();
			throw new IOException("End of TCP input stream detected.  Other side closed the connection.");
			}
		return bytesRead;
		}

	public int available() throws IOException
		{
		if (isDown())
			throw new IOException("Socket is already down.");
		try
			{
			return instream.available();
			}
		catch (IOException e)
			{
			noteThatSocketIsDown();
			throw e;
			}
		}

	public void write(byte[] bytes) throws IOException
		{
		if (isDown())
			throw new IOException("Socket is already down.");
		try
			{
			outstream.write(bytes, 0, bytes.length);
			}
		catch (IOException e)
			{
			noteThatSocketIsDown();
			throw e;
			}
		}

	public void write(byte thebyte) throws IOException
		{
		if (isDown())
			throw new IOException("Socket is already down.");
		try
			{
			outstream.write(thebyte);
			}
		catch (IOException e)
			{
			noteThatSocketIsDown();
			throw e;
			}
		}

	public void flush() throws IOException
		{
		if (isDown())
			throw new IOException("Socket is already down.");
		try
		{
		outstream.flush();
		}
	catch (IOException e)
		{
		noteThatSocketIsDown();
		throw e;
		}
		}

	/**
	 * Synchronized on the same monitor as noteThatSocketIsDown. Java monitors are reentrant, so
	 * the nested close() that the stream close triggers on this thread finds null fields and does
	 * not block. Each close error is ignored so the later steps still run.
	 */
	public synchronized void close()
		{
		try
			{
			if (outstream != null) outstream.flush();
			}
		catch (IOException e)
			{}
		// the fields are cleared first: closing a socket stream calls this close() again
		OutputStream out = outstream;
		InputStream in = instream;
		outstream = null;
		instream = null;
		try
			{
			if (out != null) out.close();
			}
		catch (IOException e)
			{}
		try
			{
			if (in != null) in.close(); 
			}
		catch (IOException e)
			{}
		try
			{
			// In wrapped mode only the given Socket is closed; otherwise the superclass closes its
			// own connection.
			if (socket != null) 
				socket.close();
			else
				super.close();
			}
		catch (IOException e)
			{}

		// A deliberate close also notifies the listener, unless a failure already did.
		noteThatSocketIsDown();
		}

	/**
	 * Returns null after close().
	 */
	public InputStream getInputStream()
		{
		return instream;
		}

	public OutputStream getOutputStream()
		{
		return outstream;
		}

	public InetAddress getInetAddress()
		{
		if (socket != null)
			return socket.getInetAddress();
		else
			return super.getInetAddress();
		}

	public InetAddress getLocalAddress()
		{
		if (socket != null)
			return socket.getLocalAddress();
		else
			return super.getLocalAddress();
		}

	public int getLocalPort()
		{
		if (socket != null)
			return socket.getLocalPort();
		else
			return super.getLocalPort();
		}

	public int getPort()
		{
		if (socket != null)
			return socket.getPort();
		else
			return super.getPort();
		}

	public void setTcpNoDelay(boolean on) throws SocketException
		{
		if (socket != null)
			socket.setTcpNoDelay(on);
		else
			super.setTcpNoDelay(on);
		}

	public boolean getTcpNoDelay() throws SocketException
		{
		if (socket != null)
			return socket.getTcpNoDelay();
		else
			return super.getTcpNoDelay();
		}

	public void setSoLinger(boolean on, int val) throws SocketException
		{
		if (socket != null)
			socket.setSoLinger(on, val);
		else
			super.setSoLinger(on, val);
		}

	public int getSoLinger() throws SocketException
		{
		if (socket != null)
			return socket.getSoLinger();
		else
			return super.getSoLinger();
		}

	public synchronized void setSoTimeout(int timeout) throws SocketException
		{
		if (socket != null)
			socket.setSoTimeout(timeout);
		else
			super.setSoTimeout(timeout);
		}

	public synchronized int getSoTimeout() throws SocketException
		{
		if (socket != null)
			return socket.getSoTimeout();
		else
			return super.getSoTimeout();
		}

	public String toString()
		{
		if (socket != null)
			return socket.toString();
		else
			return super.toString();
		}

	/**
	 * Connects to port 80 on localhost with a 1 ms timeout and reads without end, so each timeout
	 * is swallowed and only a socket error ends the run.
	 */
	public static void main(String[] args) throws Exception
		{
		TcpipHost host = new TcpipHost("localhost", 80);
		TypicalClientSocket tsocket = new TypicalClientSocket(host);
		tsocket.setSoTimeout(1);
		tsocket.checkForJavaMemoryLeakOnRead();
		}

	}
