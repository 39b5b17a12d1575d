package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
* This class represents an address for the Web interface.
* It contains the servlet name and any associated parameters.
*/
public class Address implements UIConstants {

 private static String Copyright()
 {
 return
 " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems " +
 "1997, 2001.  All Rights Reserved.   US Government Users Restricted " +
 "Rights - Use, duplication or  disclosure restricted by GSA ADP " +
 "Schedule Contract with Acme Systems.";
 }

    /**
     * A single backslash separates key field values in checkbox names; getKeyName joins with it
     * and addSelect splits on it.
     */
    private static final String DELIM = "\\";

    public static final String SORT_PREFIX = "s_";
    public static final String BUTTON_PREFIX = "b_";
    public static final String SAFEBUTTON_PREFIX = "sb_";
	public static final String DEFAULTBUTTON = "_defaultButton";
    public static final String FIELD_PREFIX = "f_";
    public static final String VERIFYPASSWORD_PREFIX = "vp_";
    public static final String SELECT_PREFIX = "cb_";
	public static final String CONFIRM_TEXT = "_confirm_";
    public static final String ASCENDING = "A";
    public static final String DESCENDING = "D";
    public static final String urlFieldNameToEncode = "listenerURL";

    private String handlerName;
    private String button;
	private String defaultButton;
    private String safeButton;
    private String sortField;
    private Hashtable parms;
    private Hashtable fields;
	private Hashtable verifyPasswords;
	private Hashtable selects;
	private boolean confirm = false;
	private boolean requestConfirmation = false;

    /**
    * Create an new Address object given an HttpRequest object.
    *
    * @param request The HttpRequest object to retrieve an address from.
    */
    public Address(HttpServletRequest request) {
        this(request, "UTF8");
    }

    /**
    * Create an new Address object given an HttpRequest object.
    *
    * @param request The HttpRequest object to retrieve an address from.
	* @param encoding The encoding to use
    */
    public Address(HttpServletRequest request, String encoding) {
        handlerName = request.getPathInfo();
        if (handlerName == null) {
            handlerName = "";
        }
        if (handlerName.startsWith("/")) {
            handlerName = handlerName.substring(1);
        }
        parms = new Hashtable();
        fields = new Hashtable();
		verifyPasswords = new Hashtable();
		selects = new Hashtable();
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
			String[] parmvalues = request.getParameterValues(key);
			String[] values = new String[parmvalues.length];
			try {
				for (int i=0; i<parmvalues.length; i++) {
					// The container decodes parameters as ISO-8859-1, so taking those bytes back
					// and decoding them with the requested encoding recovers the characters the
					// browser sent, for example UTF-8 multibyte text.
					byte[] valbytes = parmvalues[i].getBytes("ISO8859_1");
					values[i] = new String(valbytes, encoding);
				}
			}
			catch (UnsupportedEncodingException uee) {
				// On an unsupported encoding the values array keeps nulls from the failing index
				// on, and those nulls are stored below.
				if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "Address.Address - "+uee.toString());
			}
            if (key.startsWith(BUTTON_PREFIX)) {
                String b = key.substring(BUTTON_PREFIX.length());
                // A "logon" button is never recorded, so a logon submission does not replay as a
                // button press.
                if (! b.equals("logon")) {
                    button = b;
                }
            } else if (key.startsWith(SAFEBUTTON_PREFIX)) {
				// b_ wins over sb_ only when the b_ key is enumerated first; parameter order
				// decides if both arrive.
				if (button == null) { //Don't want both b_ and sb_ to be in effect
                	String b = key.substring(SAFEBUTTON_PREFIX.length());
                	if (! b.equals("logon")) {
                    	safeButton = b;
                	}
				}
            } else if (key.startsWith(SORT_PREFIX)) {
                sortField = key.substring(SORT_PREFIX.length());
			} else if (key.equals(CONFIRM_TEXT)) {
				confirm = true;
			} else if (key.equals(DEFAULTBUTTON)) {
				// Only the first value is kept for the default button and for verify passwords.
				defaultButton = values[0];
            } else if (key.startsWith(FIELD_PREFIX)) {
                Vector v = new Vector();
				for (int i=0; i<values.length; i++) {
	                v.addElement(values[i]);
				}
                fields.put(key.substring(FIELD_PREFIX.length()), v);
            } else if (key.startsWith(VERIFYPASSWORD_PREFIX)) {
                verifyPasswords.put(key.substring(VERIFYPASSWORD_PREFIX.length()), values[0]);
            } else if (key.startsWith(SELECT_PREFIX)) {
                addSelect(key.substring(SELECT_PREFIX.length()));
            } else {
				Vector v = new Vector();
				for (int i=0; i<values.length; i++) {
	                v.addElement(values[i]);
				}
                parms.put(key,v);
            }
        }
    }

    /**
    * Creates a new copy of an Address object.
    *
    * @param a The Address object to copy.
    */
    public Address(Address a) {
        this(a, false);
    }

    /**
    * Creates a new copy of an Address object, including the form fields
    * that are saved from the original address.
    *
    * @param a The Address object to copy.
    @param copyFields indicates if fields should be copied or not
    */
    public Address(Address a, boolean copyFields) {
        handlerName = a.handlerName;
        // The hashtables are shallow clones, so the value Vectors are shared with the source
        // address; addMultipleParameter on a copy also changes the original.
        parms = (Hashtable) a.parms.clone();
        selects = (Hashtable) a.selects.clone();
        verifyPasswords = new Hashtable();
        // A copy never carries the sort field, the pressed button, the default button or
        // confirmation state; only the safe button is kept.
        sortField = null;
        if (copyFields) {
            fields = (Hashtable) a.fields.clone();
        }
        else {
            fields = new Hashtable();
        }
        safeButton = a.safeButton;
        // Dropping the button keeps a copied link from replaying the action that produced the
        // page.
        button = null;
    }

    /**
    * Create an empty Address object with the specified servlet name.
    *
    * @param handlerName The servlet name to use as a target.
    */
    public Address(String handlerName) {
        this.handlerName = handlerName;
        parms = new Hashtable();
        verifyPasswords = new Hashtable();
        fields = new Hashtable();
        selects = new Hashtable();
        sortField = null;
    }

    /**
    * Compares two address objects for equality.
    * Two Address objects are equal if they have the same servlet name,
    * safe button and set of parameters.
    *
    * @param addr2 The Address object to compare to this object.
    */
    public boolean equals(Address addr2) {
        if (addr2 == null) {
            return false;
        };
        if (!handlerName.equals(addr2.handlerName)) {
            return false;
        }
        if ((safeButton == null && addr2.safeButton != null) ||
			(safeButton != null && addr2.safeButton == null)) {
			return false;
		}
        if (safeButton != null && !safeButton.equals(addr2.safeButton)) {
            return false;
        }
        if (parms.size() != addr2.parms.size()) {
            return false;
        }
        Enumeration e = parms.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            // Parameter values are compared through the Vector string form, so both the values and
            // their order must match.
            String c1 = parms.get(key).toString();
            Object c2 = addr2.parms.get(key);
            if (c2 == null) {
                return false;
            } else {
                if (!c1.equals(c2.toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
    * Sets the push button field for this address.
    *
    * @param button The name of the push button to use.
    */
    public void setButton(String button) {
        this.button = button;
        safeButton = null;
    }

    /**
    * Returns the push button field for this address.
    */
    public String getButton() {
        return button;
    }

    /**
    * Sets the safe push button field for this address.
    * This clears the push button field.
    *
    * @param safeButton The name of the push button to use.
    */
    public void setSafeButton(String safeButton) {
        this.safeButton = safeButton;
        button = null;
    }

    /**
    * Returns the safe push button field for this address.
    */
    public String getSafeButton() {
        return safeButton;
    }

	/**
	* Returns the default button name for screen input
	*/
	public String getDefaultButton() {
		return defaultButton;
	}

	/**
	* Returns whether or not this address has a confirmation set
	*/
	public boolean hasConfirmation() {
		return confirm;
	}

	/**
	* Request the confirmation of the operation in this address.
	*/
	public void requestConfirmation() {
		requestConfirmation = true;
	}

    /**
    * Sets the list sort field for this address.
    *
    * @param fieldID The ID of the field to use for the sort.
    */
    public void setSortField(String fieldID) {
        sortField = fieldID;
    }

    /**
    * Returns the list sort field for this address.
    */
    public String getSortField() {
        return sortField;
    }

    /**
    * Returns the servlet for this address.
    */
    public String getHandlerName() {
        return handlerName;
    }

    /**
    * Adds a parameter for this address.
    * Parameters are id/data pairs; any existing values for the ID are replaced.
    *
    * @param keyword The ID of the parameter.
    * @param value The data value of the parameter.
    */
    public void addParameter(String keyword, String value) {
        Vector v = new Vector();
        v.addElement(value);
        parms.put(keyword, v);
    }

	/**
    * Adds an additional parameter for this address.
    * If the parameter already exists, adds more values to the existing parameter.
    *
    * @param keyword The ID of the parameter.
    * @param value The data value of the parameter.
    */
	public void addMultipleParameter(String keyword, String value) {
		// Unlike addParameter, this appends, so one keyword can carry several values that getURI
		// and getParameterFields emit one by one.
		Vector v = (Vector) parms.get(keyword);
		if (v == null) {
			v = new Vector();
		}
		v.addElement(value);
		parms.put(keyword, v);
	}

    /**
    * Deletes a parameter for this address.
    * If a parameter with the specified ID does not exist,
    * this call has no effect.
    *
    * @param keyword The ID of the parameter.
    */
    public void clearParameter(String keyword) {
        parms.remove(keyword);
    }

    /**
    * Returns a parameter for this address.
    * If a parameter with the specified ID does not exist, null is returned.
    *
    * @param keyword The ID of the parameter.
    */
    public String getParameter(String keyword) {
        Vector v = (Vector) parms.get(keyword);
        if (v == null || v.size() == 0) {
            return null;
        }
        else {
            return (String)v.elementAt(0);
        }
    }

	/**
	* Returns multiple parameters for this address.
	* If parameters with a specified ID does not exist, null is returned.
	*
	* @param keyword The ID of the parameters.
	*/
	public Vector getParameters(String keyword) {
		Vector v = (Vector) parms.get(keyword);
		return v;
	}

    /**
    * Returns an enumeration of keywords that are parameter IDs for this address.
    */
    public Enumeration getParameterKeys() {
        return parms.keys();
    }

    /**
    * Adds an form field for this address.
    * If the field already exists, the value is added to its existing values.
    *
    * @param field The name of the field as specified in the form.
    * @param value The data value of the field.
    */
    public void addField(String field, String value) {
        Vector v = (Vector) fields.get(field);
        if (v == null) {
            v = new Vector();
        }
        v.addElement(value);
        fields.put(field, v);
    }

    /**
    * Retrieves the specified form field.
    *
    * @param keyword The ID of the field, as specified in the PSPL for the field.
    */
    public String getField(String keyword) {
        Vector v = (Vector) fields.get(keyword);
        if (v == null || v.size() == 0) {
            return null;
        }
        else {
            return (String)v.elementAt(0);
        }
    }

	/**
	* Retrieves the specified set of form fields. If not found, returns an empty
	* vector.
	*
	* @param keyword The name of the field ID, as specified in the PSPL for the field.
	*/
	public Vector getFields(String keyword) {
		Vector v = (Vector) fields.get(keyword);
		return (v == null ? new Vector() : v);
	}

    /**
    * Returns an enumeration of keywords that are field IDs for this address.
    */
	public Enumeration getFieldKeys() {
		return fields.keys();
	}

	/**
	* Checks whether all password fields are the same as the verify password
	* fields.
	*/
	public boolean areAllPasswordsVerified() {
		boolean verified = true;
		for (Enumeration e = verifyPasswords.keys(); e.hasMoreElements();) {
			String verifyPasswordKey = (String) e.nextElement();
			String verifyPassword = (String) verifyPasswords.get(verifyPasswordKey);
			// A verify password with no matching field compares against null and fails
			// verification.
			if (! verifyPassword.equals(getField(verifyPasswordKey))) {
				verified = false;
				break;
			}
		}
		return verified;
	}

    /**
    * Retrieves the specified verify password field.
    *
    * @param keyword The ID of the field, as specified in the PSPL for the field.
    */
    public String getVerifyPassword(String keyword) {
        return (String)verifyPasswords.get(keyword);
    }

    /**
    * Adds a select to this address.
	* Selects look similar to parameters, but are boolean values and are used
	* for multiple selections.
    *
    * @param key The checkbox name.
    */
	public void addSelect(String key) {
		// Returning delimiters lets empty values be kept: "a\\\\b" yields "a", "", "b", and a
		// leading backslash yields an empty first value. The map key stays the unsplit name.
		StringTokenizer st = new StringTokenizer(key, DELIM, true);
        Vector v = new Vector();
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (!s.equals(DELIM)) {
            	v.addElement(s);
				if (st.hasMoreTokens()) {
					st.nextToken(); // discard delimeter
				}
			}
			else {
				v.addElement("");
			}
		}
		selects.put(key,v);
	}

	/**
	* Retrieves the specified selects.
	*/
	public Enumeration getSelects() {
		return selects.elements();
	}

	/**
	* Retrieves the specified select keys.
	*/
	public Enumeration getSelectKeys() {
		return selects.keys();
	}

    /**
    * Returns a string representation of this address.
    */
    public String getURI() {
        if (handlerName == null) {
            return null;
        }
        StringBuffer s = new StringBuffer(handlerName);
        char sep = '?';
        for (Enumeration e = getParameterKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            // Each parameter value becomes its own key=value pair, while keys are appended without
            // encoding.
            for (Enumeration f = getParameters(k).elements(); f.hasMoreElements();) {
                String val = (String)f.nextElement();
                s.append(sep+k+"="+getURLEncoding(val, "UTF8"));
                sep = '&';
            }
        }
        for (Enumeration e = getFieldKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
			// The userid and password fields are never written into a URL or, below, into hidden
			// fields.
			if (k.equals("userid") || k.equals("password")) {
				continue;
			}
            for (Enumeration f = getFields(k).elements(); f.hasMoreElements();) {
                String val = (String)f.nextElement();
                s.append(sep+FIELD_PREFIX+k+'='+getURLEncoding(val, "UTF8"));
                sep = '&';
            }
        }
        for (Enumeration e = getSelectKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            // Selects are emitted as present-only flags; the constructor stores them by name and
            // ignores the value.
            s.append(sep+SELECT_PREFIX+k+"=1");
            sep = '&';
        }
        if (getButton() != null) {
            s.append(sep+BUTTON_PREFIX+getButton()+"=1");
        }
        if (getSafeButton() != null) {
            s.append(sep+SAFEBUTTON_PREFIX+getSafeButton()+"=1");
        }
		if (requestConfirmation) {
			s.append(sep+CONFIRM_TEXT+"=1");
		}
        if (getSortField() != null) {
            s.append(sep+SORT_PREFIX+getSortField()+"=1");
        }
        return s.toString();
    }

    /**
    * Returns a string of hidden form fields for this address.
    * Only saves request parameters.
    */
    public String getParameterFields() {
        StringBuffer s = new StringBuffer();
        for(Enumeration e = getParameterKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            for (Enumeration f = getParameters(k).elements(); f.hasMoreElements();) {
                String v = (String)f.nextElement();
                s.append(Html.getHiddenField(k, v));
            }
        }
		if (requestConfirmation) {
			s.append(Html.getHiddenField(CONFIRM_TEXT, "1"));
		}
        return s.toString();
    }

    /**
    * Returns a string of hidden form fields for this address.
    * Saves the parameters, all address fields except userid and password,
    * the selects, the pressed button and the default button.
    */
    public String getFormFields() {
        StringBuffer s = new StringBuffer();

	//Save the first value of each parameter
		for(Enumeration e = getParameterKeys(); e.hasMoreElements();) {
			String k = (String)e.nextElement();
			String val = getParameter(k);
			s.append(Html.getHiddenField(k, val));
		}


	//Save the user form fields, except for userid and password.
        for (Enumeration e = getFieldKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
			if (k.equals("userid") || k.equals("password")) {
				continue;
			}
			for (Enumeration f = getFields(k).elements(); f.hasMoreElements();) {
				String val = (String)f.nextElement();
				s.append(Html.getHiddenField(FIELD_PREFIX+k, val));
			}
        }

	//Save the selected checkboxes (multiple selection)
        for (Enumeration e = getSelectKeys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
			s.append(Html.getHiddenField(SELECT_PREFIX+k, "1"));
        }

	//Save the button if one was pressed
        String buttonStr = getButton();
		if (buttonStr != null && !buttonStr.equals("logon")) {
            s.append(Html.getHiddenField(BUTTON_PREFIX+buttonStr, "1"));
        }
	//Save the default button
        String defaultButtonStr = getDefaultButton();
		if (defaultButtonStr != null) {
            s.append(Html.getHiddenField(DEFAULTBUTTON, defaultButtonStr));
        }

        return s.toString();
    }

    /**
    * Creates an Address object from another address.
    *
    * @param relativeAddress The Address object to inherit.
    * @param screen The screen that defines this object
    * @param object The object to create an address for.
    * @return The new Address object.
    */
    public static Address createDetailsAddress(Address relativeAddress, Screen screen, PSObject object) {
        Address linkAddress = new Address(relativeAddress);
        if (object == null) {
            return linkAddress;
        }
        // Partial key fields are added before full key fields; a field in both ends with the same
        // value, and properties that are null are skipped.
        addToAddress(linkAddress, screen.getPartialKeyFields(), object);
        addToAddress(linkAddress, screen.getFullKeyFields(), object);
        return linkAddress;
    }

    private static void addToAddress(Address a, Vector keys, PSObject object) {
        Enumeration e = keys.elements();
        while (e.hasMoreElements()) {
            Field keyField = (Field)e.nextElement();
            PSProperty kp = object.getProperty(keyField.getFieldID());
            if (kp != null && kp.getValue() != null) {
                a.addParameter(keyField.getFieldID(), kp.getValue().toString());
            }
        }
    }

	/**
	* Returns true if the checkbox was selected for the specified object, false if not.
	*
	* @param screen The specified screen to get the object fields
	* @param object The specified object
	*/
	public boolean isSelected(Screen screen, PSObject object) {
		String key = getKeyName(screen, object);
		return selects.containsKey(key);
	}

    /**
    * Returns the name of the form field for the specified field name.
    *
    * @param name The field name
    */
	public static String getFieldName(String name) {
		return FIELD_PREFIX + name;
	}

    /**
    * Returns the name of the form field that identifies the checkbox for the
    * specified object.
    *
    * @param screen The screen to extract the key fields to construct the name
    * @param object The object used to construct the name
    */
	public static String getCheckBoxName(Screen screen, PSObject object) {
		return SELECT_PREFIX + getKeyName(screen, object);
	}

    /**
    * Returns a name that can be used in lookup tables to identify a PSObject.
    *
    * @param screen The screen to extract the key fields to construct the name
    * @param object The object used to construct the name
    */
    public static String getKeyName(Screen screen, PSObject object) {
		StringBuffer name = new StringBuffer();
        Vector keyFields = screen.getKeyFields();
		for (int i=0; i<keyFields.size(); i++) {
			Field keyField = (Field)keyFields.elementAt(i);
            Object o = object.getPropertyValue(keyField.getFieldID());
            if (o != null) {
                String oString = o.toString();
                if (keyField.getFieldID().equals(urlFieldNameToEncode)) {
                    // listenerURL values are URL-encoded so the value can sit inside a checkbox
                    // name and a lookup key.
                    oString = URLEncoder.encode(oString);
                }
                name.append(oString);
            }
			// A delimiter follows every key field but the last, even when its value is null, so
			// positions stay aligned: three fields with a null middle give "a\\\\c".
			name.append(i<(keyFields.size()-1)?DELIM:"");
		}
        return name.toString();
    }

    /**
    * Returns a string representation of this address.
    */
    public String toString() {
        return getURI();
    }

    /**
    * Returns a URL-encoded string of the given value.
    *
    * @param s The string to encode
	* @param encoding The encoding to use
    * @return The URL-encoded string. Null if error.
    */
    public static String getURLEncoding(String s, String encoding) {
        String result = null;
		try {
			byte[] bytes = s.getBytes(encoding);
			StringBuffer sb = new StringBuffer(bytes.length * 3);
			for(int i = 0; i < bytes.length; i++) {
				// Bytes are signed, so values above 127 are negative and never match the letter
				// and digit ranges; they fall to the hex branch.
				int letter = (int)bytes[i];
				if(((letter >= 'a') && (letter <= 'z')) || ((letter >= 'A') && (letter <= 'Z')) || ((letter >= '0') && (letter <= '9'))) {
					// got an ASCII letter. Use it as it is
					sb.append((char)letter);
				}
				else {
					// Got something else than an ASCII letter. Replace it with "%HH" where "HH" is
					// the numerical value of the byte expressed in hexadecimal notation.
					String hex = Integer.toHexString(bytes[i] & 0xFF);
					sb.append("%" + (hex.length() < 2 ? "0" + hex : hex));
				}
			}
			result = sb.toString();
		}
		catch (UnsupportedEncodingException uee) {
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "Address.getURLEncoding - "+uee.toString());
		}
		// Every character other than ASCII letters and digits is percent-encoded, including
		// spaces, dots and hyphens. Null is returned if the encoding is unsupported, and getURI
		// would then append the text "null".
		return result;
    }
}
