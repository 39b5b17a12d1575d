/*
 * Holds the ServletContext and init-parameter table given at construction and hands them back to a
 * servlet. getInitParameter and getServletName return null for any input, so only the parameter
 * names are reachable.
 */
package com.ibm.commerce.litecontainer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public
class LiteServletConfig
    implements ServletConfig
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";

    private ServletContext _servletContext;
    private Hashtable _initParameters;

    public
    LiteServletConfig( ServletContext servletContext, Hashtable initParameters )
    {
	_servletContext = servletContext;
	_initParameters = initParameters;
    }

    public
    ServletContext getServletContext()
    {
	return _servletContext;
    }

    public
    String getInitParameter( String name )
    {
	return null;
    }

    public
    Enumeration getInitParameterNames()
    {
	// A null table passed to the constructor makes this throw NullPointerException.
	return _initParameters.keys();
    }

    public
    String getServletName()
    {
	return null;
    }
}
