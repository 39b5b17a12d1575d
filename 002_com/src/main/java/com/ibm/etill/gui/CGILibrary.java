/*
 * Turns a URL-encoded form string into a Hashtable of decoded names and values. The no-argument
 * constructor gets the string from the REQUEST_METHOD and QUERY_STRING system properties or, for
 * POST, from the first line of standard input, and it records names in keys. The String
 * constructor parses what it is given and leaves keys null.
 */
package com.ibm.etill.gui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class 
CGILibrary 
{
	public Hashtable vars;
	public Vector keys;
	public String EncodedString;

	public
	CGILibrary()
	{
		keys = new Vector();
		// EncodedString is still null here, so getEncodedString reads the request instead of
		// returning the field.
		EncodedString = this.getEncodedString();
		if (EncodedString == null)
			EncodedString = "";
		vars = saveNameValuePairs(EncodedString);

	}

	public
	CGILibrary(String encodedString)
	{
		keys = null;
		EncodedString = encodedString;
		vars = saveNameValuePairs(EncodedString);
	}

	public String
	getEncodedString()
	{
		String _EncodedString = null;
		DataInputStream in = null;
		if (EncodedString != null)
			return EncodedString;

		String REQUEST_METHOD = System.getProperty("REQUEST_METHOD");

		if (REQUEST_METHOD != null) {
			if (REQUEST_METHOD.equals("GET")) {
				_EncodedString = System.getProperty("QUERY_STRING");
				if (_EncodedString == null) {
					System.out.println("QUERY_STRING was not set. " +
						" The CGI process was terminated.");
				}
			}
			else if (REQUEST_METHOD.equals("POST")) {
				try {
					in = new DataInputStream(System.in);
					_EncodedString = in.readLine();
				} catch (IOException e) {
					_EncodedString=null;
					System.out.println("Unable to get REQUEST_METHOD value. " +
						" The CGI process was terminated.");
					e.printStackTrace();
				}
			}
			else {
				_EncodedString = null;
				System.out.println("Unsupported REQUEST_METHOD method," +
					" it was not set to GET or POST. " +
					" The CGI process was terminated.");
			}
		}
		else 	{
			System.out.println("The value for REQUEST_METHOD method was " +
				"not set.  The CGI process was terminated.");
		}
		return _EncodedString;
	}

	public Hashtable 
	saveNameValuePairs(String _EncodedString)
	{
		String dt,eqs,name,value;
		// Tokenizes the EncodedString field rather than the argument, so the field must be
		// assigned before this is called, as both constructors do.
		StringTokenizer charStHall = new StringTokenizer(EncodedString,"&");
		Hashtable vt = new Hashtable();
		while (charStHall.hasMoreTokens()) {
			dt = charStHall.nextToken();

			// Parse out the equal sign
			if (dt.indexOf("=") < 0)
				dt += "=";
			// A token without '=' has had one appended, so "a" yields name "a" with value ""; when
			// a name repeats, it keeps its last value.
			eqs=dt.substring(0,dt.indexOf("="));
			name= DecodeVal(eqs);
			eqs=dt.substring(dt.indexOf("=")+1,dt.length());
			value=DecodeVal(eqs);

			// Link name and value in HashTable dictionary
			vt.put(name,value);

			// Saved the keys
			if (keys != null)
				keys.addElement(name);

		}
		return vt;
	}

	public String 
	DecodeVal(String debugEQS)
	{
		boolean pe;
		String dt;
		pe = false;
		String decstr = new String();
		// A leading '%' means the first token is already an escape sequence
		if (debugEQS.indexOf("%") == 0)
			pe = true;
		StringTokenizer plhall = new StringTokenizer(debugEQS.replace('+', ' '),"%");
		while (plhall.hasMoreTokens()) {

			dt = plhall.nextToken();
			if (!pe) {
				decstr += dt;
				pe = true;
				continue;
			}
			// Each token after an escape starts with two hex digits that become one character, so
			// "a%41b" splits into "a" and "41b" and decodes to "aAb"; a shorter or non-hex token
			// throws.
			Integer hvc = new Integer(Integer.valueOf(dt.substring(0,2),16).intValue());
			Character ch = new Character((char)hvc.intValue());
			decstr += ch.toString();
			if (dt.length() > 2 )
				decstr += dt.substring(2);
		}
		dt = decstr;
		return dt;
	}

	public String 
	get(String tkey)
	{
		String tmp = (String)vars.get(tkey);
		if (tmp == null)
			return null;
		// An empty value counts as missing, while a value of only spaces trims to "" instead.
		if ( tmp.length() == 0 )
			return null;
		return tmp.trim();
	}

	public int 
	getInt(String tkey)
	{
		if ( get(tkey) == null )
			return 0;
		// A missing or empty value gives 0, and non-numeric text throws NumberFormatException.
		return( Integer.parseInt(get(tkey)) );
	}
}
