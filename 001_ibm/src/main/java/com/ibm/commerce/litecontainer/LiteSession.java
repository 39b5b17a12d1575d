/*
 * Provides an HttpSession whose every method only prints a not-implemented notice to standard
 * output and returns null, zero or false. It keeps no state, so values passed to setAttribute or
 * putValue never come back from getAttribute or getValue, and invalidate has no effect on later
 * calls.
 */
package com.ibm.commerce.litecontainer;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public
class LiteSession
    implements HttpSession
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";


    /**
     * Creation and last-access times are both reported as 0, the epoch, rather than real times.
     */
    public
    long getCreationTime()
	throws IllegalStateException
    {
	System.out.println("LiteSession.getCreationTime not implemented.");
	return 0;
    }

    /**
     * The session id is null, not an empty string.
     */
    public
    String getId()
    {
	System.out.println("LiteSession.getId not implemented");
	return null;
    }

    public
    long getLastAccessedTime()
    {
	System.out.println("LiteSession.getLastAccessedTime not implemented.");
	return 0;
    }

    public
    void setMaxInactiveInterval( int interval )
    {
	System.out.println("LiteSession.setMaxInactiveInterval not implemented.");
    }

    public
    int getMaxInactiveInterval()
    {
	System.out.println("LiteSession.setMaxInactiveInterval not implemented.");
	return 0;
    }

    public
    HttpSessionContext getSessionContext()
	throws IllegalStateException
    {
	System.out.println("LiteSession.getSessionContect not implemented.");
	return null;
    }

    public
    ServletContext getServletContext()
    {
	System.out.println("LiteSession.getServletContect not implemented.");
	return null;
    }

    /**
     * Always null for any name, even one just passed to setAttribute, because nothing is stored.
     */
    public
    Object getAttribute( String name )
    {
	System.out.println("LiteSession.getAttribute not implemented.");
	return null;
    }

    public
    Object getValue( String name )
	throws IllegalStateException
    {
	System.out.println("LiteSession.getValue not implemented.");
	return null;
    }

    /**
     * Returns null rather than an empty enumeration, so iterating the result directly throws
     * NullPointerException.
     */
    public
    Enumeration getAttributeNames()
	throws IllegalStateException
    {
	System.out.println("LiteSession.getAttributeNames not implemented.");
	return null;
    }

    /**
     * Null rather than an empty array, so reading its length throws NullPointerException.
     */
    public
    String[] getValueNames()
	throws IllegalStateException
    {
	System.out.println("LiteSession.getValueNames not implemented.");
	return null;
    }

    public
    void setAttribute( String name, Object value )
	throws IllegalStateException
    {
	System.out.println("LiteSession.setAttribute not implemented.");
    }

    public
    void putValue( String name, Object value )
	throws IllegalStateException
    {
	System.out.println("LiteSession.putValue not implemented.");
    }

    public
    void removeAttribute( String name )
	throws IllegalStateException
    {
	System.out.println("LiteSession.removeAttribute not implemented.");
    }

    public
    void removeValue( String name )
	throws IllegalStateException
    {
	System.out.println("LiteSession.removeValue not implemented.");
    }

    public
    void invalidate()
	throws IllegalStateException
    {
	System.out.println("LiteSession.invalidate not implemented.");
    }

    /**
     * Reports false for every session, including one just created.
     */
    public
    boolean isNew()
    {
	System.out.println("LiteSession.isNew not implemented.");
	return false;
    }
}
