/*
 * Collects two separate lists of message code strings, one for the framework and one for
 * cassettes. Codes are kept in call order and read back as enumerations or as one comma-separated
 * string.
 */
package com.ibm.etill.framework.xdm;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class XDMMessages implements Serializable
{
    private static final String COPYRIGHT =
    " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    static final long serialVersionUID = 8044744823811669225L;
	
	private Vector frameworkMessages = new Vector();
	private Vector cassetteMessages  = new Vector();
	
	public void addFrameworkMessage(String code)
	{
		frameworkMessages.addElement(code);
	}
	
	public void addCassetteMessage(String code)
	{
		cassetteMessages.addElement(code);
	}
	
	public Enumeration getFrameworkMessages()
	{
		return frameworkMessages.elements();
	}
	
	public Enumeration getCassetteMessages()
	{
		return cassetteMessages.elements();
	}
	
	public String getFrameworkMessagesString()
	{
        return getString(getFrameworkMessages());
	}
	
	public String getCassetteMessagesString()
	{
        return getString(getCassetteMessages());
	}
	
    /**
     * Puts ", " between codes and nothing before the first. Codes A, B and C give "A, B, C", and
     * an empty list gives an empty string.
     */
    private String getString(Enumeration messages)
	{
		String s = "";
	
		if (messages.hasMoreElements())
		{
			String mess = (String) messages.nextElement();								
			s = s + mess;
		
			while (messages.hasMoreElements())
			{
				String mess1 = (String) messages.nextElement();				
				s = s + ", " + mess1;
			}
		
			return s;
		}
		else
		{
			return "";
		}	
	}
}
