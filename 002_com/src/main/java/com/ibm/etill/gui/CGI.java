package com.ibm.etill.gui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/* Comments:
   You can send a variable containing multiple values, for example a check box or 
   multiple selection. You need to create the condition to handle multiple values. The variable
   HashTable will NOT contain the same key name. 

   The first value is stored in the vars HashTable; all values, including the first, are stored
   in a multivalued_items HashTable. The key name will contain multiple values, stored in a Vector. You 
   need to reference the multivalued_items to get the Vector, and then use a Enumeration to read the
   values.
*/

public class 
CGI extends CGILibrary
{
	public Hashtable multivalued_items;

	public
	CGI()
	{
		super();
	}

	public
	CGI(String encodedString)
	{
		super(encodedString);
	}

	public void
	showMultivalueItems() 
	{
		if (multivalued_items == null)
			return;
		if (multivalued_items.isEmpty())
			return;
		System.out.println("<!-- multi-value CGI variables -->");
		Enumeration e = multivalued_items.keys();
		String tkey;
		Enumeration e2;
		while(e.hasMoreElements()) 
		{
			tkey = (String)e.nextElement();
			System.out.println("<!-- " + FormViewOrder.htmlEscape(tkey) + " -->");
			e2 =((Vector)multivalued_items.get(tkey)).elements();
			while (e2.hasMoreElements())
			{
				System.out.println("<!--      " + FormViewOrder.htmlEscape((String)e2.nextElement()) + " -->");
			}
		}
	}

	public Hashtable 
	saveNameValuePairs(String _EncodedString)
	{
		String dt,eqs,name,value,tmp;
		StringTokenizer charStHall = new StringTokenizer(EncodedString,"&");
		Hashtable vt = new Hashtable();
		while (charStHall.hasMoreTokens()) {
			dt = charStHall.nextToken();

			// Parse out the equal sign
			if (dt.indexOf("=") < 0)
				dt += "=";
			eqs=dt.substring(0,dt.indexOf("="));
			name= DecodeVal(eqs);
			eqs=dt.substring(dt.indexOf("=")+1,dt.length());
			value=DecodeVal(eqs);
			// Link name and value in HashTable dictionary
			// If the name occurs more than once, all of its values are
			// collected in the multivalued_items HashTable.

			if ( vt.containsKey(name) ){
				// Initialize hashtable for multi-values
				if (multivalued_items == null)
					multivalued_items = new Hashtable();

				// If it does not contain a value, make a new one.
				Vector mvalues;
				if ( !multivalued_items.containsKey(name) ) {
					mvalues = new Vector();
					// The first value has to be retreived and stored
					tmp =(String)vt.get(name);
					mvalues.addElement(tmp);
					// After the first value is stored, save the vector
					multivalued_items.put(name,mvalues);
				}
				else
					// Get the vector for the next value.
					mvalues = (Vector)multivalued_items.get(name);

				// Add the value in the vector
				mvalues.addElement(value);
			}
			else {
				// Put the value in the HashTables variables.
				vt.put(name,value);
			}

			// Saved the keys
			if ( (keys != null) )
				keys.addElement(name);
		}
		return vt;
	}

	// ===== Multiple value methods =======

	public boolean
	hasMultipleValues(String key)
	{
		if (multivalued_items != null)
			return multivalued_items.containsKey(key);
		return false;
	}

	public Vector
	getMultipleValues(String key)
	{
		if (multivalued_items != null)
			return (Vector)multivalued_items.get(key);
		return null;
	}

	public void 
	showCGIVariables(HTMLPage _o)
	{
		if (vars == null)
			return;
		String tkey;
		_o.StartTable(1);
		_o.TableCaption("CGI FORM Variables", "top");
		_o.Comment("table header");
		_o.StartTableRow();
		_o.TableHeader("Name", "left", "middle");
		_o.TableHeader("Value(s)", "left", "middle");
		_o.EndTableRow();
		_o.Comment("table values");
		// List all element names with their single or multiple values
		Enumeration e = vars.keys();
		while (e.hasMoreElements()) {
			_o.StartTableRow();
			tkey = (String)e.nextElement();
			_o.TableData(FormViewOrder.htmlEscape(tkey) ,"left", "middle");
			if (hasMultipleValues(tkey)) {
				_o.Comment("show: multi value item");
				StringBuffer tmp = new StringBuffer();
				Enumeration tkey2;
				tkey2 = getMultipleValues(tkey).elements();
				while(tkey2.hasMoreElements()) {
					tmp.append(FormViewOrder.htmlEscape((String)tkey2.nextElement()));
					tmp.append("<BR>");
				}
				_o.TableData(tmp.toString());
			}
			else {
				_o.Comment("single value item");
				_o.TableData( FormViewOrder.htmlEscape((String)vars.get(tkey)), "left", "middle");
			}
			_o.EndTableRow();
		}
		_o.EndTable();
	}
}
