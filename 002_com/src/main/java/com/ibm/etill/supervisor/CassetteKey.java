package com.ibm.etill.supervisor;

import java.util.Vector;

/**
 *
 * Key identifying a cassette by name.
 */
 
public final class CassetteKey extends GenericKey
{

/**
 * Constructor.  Simply creates internal array.
 *
 * @param cassetteName   String with cassette name
 */
    public CassetteKey(String cassetteName)
    {
        // Each key part is a string, and the hash code is fixed once here.
        super();
        this.keys = new Vector(2);
        this.keys.addElement(cassetteName);
        // Computed after keys is filled, because hashCode() returns this stored value.
        this.hashcodeValue = calculateHashCode();
    }
    
}
