/*
 * Shared base for BankServ request and response objects: an objectName that subclasses set, and
 * parameter lookups from a Hashtable with optional field validation. It also builds name=value
 * query strings and indents nested toString output. The two logging helpers build nothing unless
 * Trace.isAnyoneTracing() is true.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServException;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.log.Trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Abstract base class for BankServ objects.
 * @see BSRequest
 * @see BSResponse
 */

public abstract class BSObject implements BankServConstants, BankServReturnCodes {
	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}
	/**
	 * The name of the object being sent to BankServ.
	 */
	protected String objectName;

	protected BSObject() {
	}

	/**
	 * Return the name of the object.
	 */
	public String getObjectName() {
		return objectName;
	}

	public String getElementValue(Hashtable parms, String tag, BSField field) throws BankServDataException {
		// A missing tag yields null, which validate passes through, so an absent value returns
		// null instead of throwing; a present value that breaks the field's rules throws
		// BankServDataException.
		String result = getElementValue(parms, tag);
		field.validate(result);
		return result;
	}

	public String getElementValue(Hashtable parms, String tag) {
		return (String) parms.get(tag);
	}
	
	protected String indentString(String input) {
		StringBuffer output = new StringBuffer(100);
		// StringTokenizer treats each character of LINE_SEPARATOR as a delimiter and skips empty
		// tokens, so blank lines are dropped and each remaining line gets two leading spaces and a
		// trailing separator.
		StringTokenizer st = new StringTokenizer(input, LINE_SEPARATOR);
		while (st.hasMoreTokens())
			output.append("  " + st.nextToken() + LINE_SEPARATOR);
		return output.toString();
	}

	public String toString() {
		return 
			"BSObject ["  + LINE_SEPARATOR +
			"  objectName = " + objectName + LINE_SEPARATOR +
			"]" + LINE_SEPARATOR;
	}
	
	public static void addSingleValue(StringBuffer queryString, String fieldName, String fieldValue) {
	  // An '&' goes before each pair except when the buffer is empty, so adding a=1 then b=2 to an
	  // empty buffer gives "a=1&b=2"; values are appended unencoded.
	  if (queryString.length() > 0)
		queryString.append("&");
	  queryString.append(fieldName);
	  queryString.append("=");
	  queryString.append(fieldValue);
  	}
  	
  	public static void addEncodedSingleValue(StringBuffer queryString, String fieldName, String fieldValue) {
	  if (queryString.length() > 0)
		queryString.append("&");
	  queryString.append(URLEncoder.encode(fieldName));
	  queryString.append("=");
	  queryString.append(URLEncoder.encode(fieldValue));
  	}
	
	public static void logExceptionData(String outputLine, Exception e) {
		if (Trace.isAnyoneTracing()) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Trace.traceDebug("BankServACH", outputLine + writer.toString());
		}
	}
	
	/**
	 * Overloads resolve on the static type, so a BankServException passed as an Exception reaches
	 * the other method and its nested exception's trace is not printed.
	 */
	public static void logExceptionData(String outputLine, BankServException e) {
		if (Trace.isAnyoneTracing()) {
			StringWriter writer = new StringWriter();
			PrintWriter pWriter = new PrintWriter(writer);
			e.printStackTrace(pWriter);
			Exception e2 = e.getException();
			if (e2 != null)
				e2.printStackTrace(pWriter);
			Trace.traceDebug("BankServACH", outputLine + writer.toString());
		}
	}

}
