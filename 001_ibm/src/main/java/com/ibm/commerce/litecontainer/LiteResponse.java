/*
 * Provides an HttpServletResponse that captures the body written through getWriter in memory, so
 * the caller can read it back as a String through getOutputBufferAsString. Only getWriter,
 * flushBuffer and getOutputBufferAsString do real work. setContentType silently ignores its
 * argument, and each other method prints a not-implemented notice to standard output and returns
 * null, 0 or false. Status codes, headers, cookies, redirects and errors are therefore dropped,
 * and only text output is kept.
 */
package com.ibm.commerce.litecontainer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public
class LiteResponse
    implements HttpServletResponse
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";

    /**
     * Created together with _stringWriter on the first getWriter call and null until then; every
     * write through it ends up in _stringWriter.
     */
    private PrintWriter _writer;
    private StringWriter _stringWriter;

    public
    void addCookie( Cookie cookie )
    {
	System.out.println("LiteResponse.addCookie(Cookie) not implemented.");
    }

    public
    boolean containsHeader( String name )
    {
	System.out.println("LiteResponse.containsHeader(String) not implemented.");
	return false;
    }

    /**
     * All four URL encoders return null rather than the URL that was passed in.
     */
    public
    String encodeURL( String url )
    {
	System.out.println("LiteResponse.encodeURL(String) not implemented.");
	return null;
    }

    public
    String encodeRedirectURL( String url )
    {
	System.out.println("LiteResponse.encodeRedirectURL(String) not implemented.");
	return null;
    }

    public
    String encodeUrl( String url )
    {
	System.out.println("LiteResponse.encodeUrl(String) not implemented.");
	return null;
    }

    public
    String encodeRedirectUrl( String url )
    {
	System.out.println("LiteResponse.encodeRedirectUrl(String) not implemented.");
	return null;
    }

    /**
     * Errors and redirects are only printed: nothing is recorded, and isCommitted stays false.
     */
    public
    void sendError( int sc, String msg )
	throws IOException
    {
	System.out.println("LiteResponse.sendError(int, String) not implemented.");
    }

    public
    void sendError( int sc )
	throws IOException
    {
	System.out.println("LiteResponse.sendError(int) not implemented.");
    }

    public
    void sendRedirect( String location )
	throws IOException
    {
	System.out.println("LiteResponse.sendRedirect(String) not implemented.");
    }

    public
    void setDateHeader( String name, long date )
    {
	System.out.println("LiteResponse.setDateHeader(String, long) not implemented.");
    }

    public
    void addDateHeader( String name, long date )
    {
	System.out.println("LiteResponse.addDateHeader(String, long) not implemented.");
    }

    public
    void setHeader( String name, String value )
    {
	System.out.println("LiteResponse.setHeader(String, String) not implemented.");
    }

    public
    void addHeader( String name, String value )
    {
	System.out.println("LiteResponse.addHeader(String, String) not implemented.");
    }

    public
    void setIntHeader( String name, int value )
    {
	System.out.println("LiteResponse.setIntHeader(String, int) not implemented.");
    }

    public
    void addIntHeader( String name, int value )
    {
	System.out.println("LiteResponse.addIntHeader(String, int) not implemented.");
    }

    public
    void setStatus( int sc )
    {
	System.out.println("LiteResponse.setStatus(int) not implemented.");
    }

    public
    void setStatus( int sc, String sm )
    {
	System.out.println("LiteResponse.setStatus(int, String) not implemented.");
    }

    public
    String getCharacterEncoding()
    {
	System.out.println("LiteResponse.getCharacterEncoding() not implemented.");
	return null;
    }

    /**
     * Returns null, so no body can be written as bytes; getWriter is the only way a body is
     * captured.
     */
    public
    ServletOutputStream getOutputStream()
	throws IOException
    {
	System.out.println("LiteResponse.getOutputStream() not implemented.");
	return null;
    }

    /**
     * Builds the writer lazily on the first call and returns the same PrintWriter on every later
     * call, so all writes go into one buffer.
     */
    public
    PrintWriter	getWriter()
    	throws IOException
    {
	if ( _writer == null )
	{
	    _stringWriter = new StringWriter();
	    _writer = new PrintWriter( _stringWriter );
	}
	return _writer;
    }

    public
    void setContentLength( int len )
    {
	System.out.println("LiteResponse.setContentLength(int) not implemented.");
    }

    /**
     * Empty and silent: unlike its neighbours it prints no notice, and getContentType below still
     * returns null.
     */
    public
    void setContentType( String type )
    {
    }

    public
    void setBufferSize( int size )
    {
	System.out.println("LiteResponse.setBufferSize(int) not implemented.");
    }

    public
    int getBufferSize()
    {
	System.out.println("LiteResponse.getBufferSize() not implemented.");
	return 0;
    }

    /**
     * Pushes anything held by the PrintWriter into the StringWriter. getWriter must have run
     * first, because _writer is null until then and this line would throw NullPointerException.
     */
    public
    void flushBuffer()
    {
        _writer.flush();
    }

    public
    boolean isCommitted()
    {
	// Always false, even after output has been written or flushed.
	System.out.println("LiteResponse.isCommitted() not implemented.");
	return false;
    }

    public
    void reset()
    {
	System.out.println("LiteResponse.reset() not implemented.");
    }

    public
    void resetBuffer()
    {
	System.out.println("LiteResponse.resetBuffer() not implemented.");
    }

    public
    void setLocale( Locale loc )
    {
	System.out.println("LiteResponse.setLocale(Locale) not implemented.");
    }

    public
    Locale getLocale()
    {
	System.out.println("LiteResponse.getLocale() not implemented.");
	return null;
    }

    // Servlet 2.4 to 3.1 methods, in the same manner as the ones above.

    public
    void setCharacterEncoding( String charset )
    {
	System.out.println("LiteResponse.setCharacterEncoding(String) not implemented.");
    }

    public
    String getContentType()
    {
	System.out.println("LiteResponse.getContentType() not implemented.");
	return null;
    }

    public
    void setContentLengthLong( long len )
    {
	System.out.println("LiteResponse.setContentLengthLong(long) not implemented.");
    }

    public
    int getStatus()
    {
	System.out.println("LiteResponse.getStatus() not implemented.");
	return 0;
    }

    public
    String getHeader( String name )
    {
	System.out.println("LiteResponse.getHeader(String) not implemented.");
	return null;
    }

    public
    Collection<String> getHeaders( String name )
    {
	System.out.println("LiteResponse.getHeaders(String) not implemented.");
	return null;
    }

    public
    Collection<String> getHeaderNames()
    {
	System.out.println("LiteResponse.getHeaderNames() not implemented.");
	return null;
    }

    /**
     * Reads back the text written through getWriter. As with flushBuffer, getWriter must have run
     * first, because _stringWriter is null until then.
     */
    public
    String getOutputBufferAsString()
    {
        return _stringWriter.toString();
    }
}
