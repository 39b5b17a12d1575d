/*
 * Turns a Throwable's printed stack trace into text once, at construction, so toString hands back
 * that same text later.
 */
package com.ibm.etill.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionFormat
{
	private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
			+ "1996,2005";
	
	private Throwable d_exception;
	private String d_dump;
	
	public ExceptionFormat(Throwable t)
	{
		StringWriter dump = new StringWriter();
		t.printStackTrace(new PrintWriter(dump));
		
		d_dump = dump.toString();
	}
	
	/**
	 * Returns the stack trace captured at construction.
	 */
	public String toString()
	{		
		return d_dump;
	}
}
