package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillFrameworkException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hashtable used to store entries that have been extracted from a byte[] message parameter list 
 * <p>
 * The Hashtable class does not allow for null entries, so null values are stored as a
 * placeholder object. This lets the table hold null entries and lets contains(null) test for them.
 */
public class ParameterTable
	extends Hashtable
	implements Serializable{
	/* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	static final long serialVersionUID = 7573574948483772557L;
    
    //To be inserted when null is put into the table, for use of "contains(null)" type 
    // of operations to work properly.
    private class NullObject implements Serializable{}
    
    /**
     * ParameterTable constructor.
     */
    public ParameterTable() {
        super();
    }

    /**
     * ParameterTable constructor.
     */
    public ParameterTable(Hashtable parameterTable) {
        super(parameterTable);
    }
    
	/**
	 * The inherited elements() would expose the internal placeholder objects, so it fails on
	 * purpose; use get() per key instead.
	 */
	public Enumeration elements() {
		throw new ETillFrameworkException("'elements' method not implemented in ParameterTable!");
	}
    
    /**
     * clone
     */
    public Object clone() {
        // Wrapping the clone rebuilds a ParameterTable, so the copy keeps the null-aware
        // overrides. The entries are shared, not deep-copied.
        return new ParameterTable((Hashtable)super.clone());
    }

	/**
	 * get - Gets the object in the Hashtable associated with the key object, or null if not found.
	 * @return Object returnValue
	 */
    public Object get(Object key) {
		return get(key, null);
    }

	/**
	 * get - Gets the object in the Hashtable associated with the key object, or the designated
	 *       default return value if the key is not found.  
	 * @return Object returnValue
	 */
    public Object get(Object key, Object defaultReturnValue) {
        // A missing key and a key stored with null give different raw results: the missing key
        // yields defaultReturnValue, the stored null yields null. The caller cannot tell a stored
        // null from an absent key when the default is null.
        Object returnValue = super.get(key);
        if (returnValue == null)
			returnValue = defaultReturnValue;
        // This runs after the default is applied, so a default that is itself a NullObject is also
        // turned into null.
        if (returnValue instanceof NullObject)
            returnValue = null;
		
		return returnValue;
	}

	/**
	 * remove - Remove operation override to handle null entries.  Returns null if the key is not found.
	 * @return Object returnValue
	 */
    public Object remove(Object key) {
		// This is named remove_2 rather than overloaded, and it reports a removed null entry as
		// null, just as it reports a missing key when there is no default.
		return remove_2(key, null);
    }

	/**
	 * remove - Remove operation override to handle null entries with designated return value, if 
	 *          the key cannot be found.  
	 * @return Object returnValue
	 */
    public Object remove_2(Object key, Object defaultReturnValue) {
        Object returnValue = super.remove(key);
        if (returnValue == null)
			returnValue = defaultReturnValue;
        if (returnValue instanceof NullObject)
            returnValue = null;
		
		return returnValue;
	}

	/**
	 * contains - override "contains" and "contains(null)"
	 * @return boolean returnValue
	 */
    public boolean contains(Object value) {
		boolean returnValue = false;
        
		// contains(null) would throw in Hashtable; here it instead scans for the placeholder.
		if (value != null)
			returnValue = super.contains(value);
		else {
			Enumeration e = super.elements();
            while (e.hasMoreElements()) {
                Object element = e.nextElement();
                if (element instanceof NullObject)
					returnValue = true;
            }
		}
		return returnValue;
    }
    
    /**
     * put
     * 
     * @return Old value of key
     */
    public Object put(Object key, Object value) {
        return put(key, value, null);
    }
    
    /**
     * put (with a default return value)
     * 
     * @return Old value of key 
     */
    public Object put(Object key, Object value, Object defaultReturnValue) {
        Object returnValue;
        // Hashtable rejects null values, so a null value is stored as a fresh placeholder. The key
        // must still be non-null.
        returnValue = super.put(key, (value != null) ? value : new NullObject());
        if (returnValue == null)
            returnValue = defaultReturnValue;
        // The previous value is translated back, so replacing a stored null returns null, not the
        // placeholder.
        if (returnValue instanceof NullObject)
            returnValue = null;
        
		return returnValue;
    }
    
}
