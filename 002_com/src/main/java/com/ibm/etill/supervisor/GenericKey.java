/*
 * Serves as a hashtable key built from an ordered list of strings: two keys are equal when they
 * hold the same strings in the same order, whatever their subclass. Subclasses fill keys and then
 * store calculateHashCode in hashcodeValue, which hashCode returns, so the list must not change
 * afterwards.
 */
package com.ibm.etill.supervisor;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * Base class for keys made of an ordered list of strings.
 */
 
abstract public class GenericKey {


    protected Vector keys;
    
    protected int hashcodeValue;

    protected String elementAt(int element)
    {
        return (String) keys.elementAt(element);
    }

    private int size()
    {
        return keys.size();
    }

    /**
     * Hashes the concatenation, so ["ab","c"] and ["a","bc"] share a hash while equals still tells
     * them apart.
     */
    public int calculateHashCode()
    {
        String totalString = "";
        Enumeration keyDels = keys.elements();
        while (keyDels.hasMoreElements())
        {
            totalString = totalString + (String)keyDels.nextElement();
        }
        return totalString.hashCode();
    }

    public boolean equals(Object obj)
    {
        GenericKey objKey;

        boolean successFlag = true;

        if (obj == null)
        {
            objKey = null;
        } 
        else if (obj instanceof GenericKey)
        {
            objKey = (GenericKey)obj;
        } 
        else 
        {
            objKey = null;
        }

        if (objKey == null)
        {
            successFlag = false;
        } else if (objKey.size() != this.size())
        {
            successFlag = false;
        } else 
        {
            for(int i = 0; i < this.size(); i++)
            {
                // A mismatch clears the flag but the loop still runs to the end.
                if (!this.elementAt(i).equals(objKey.elementAt(i)))
                {
                    successFlag = false;
                }
            }
        }
        return successFlag;
    }
    
    public int hashCode()
    {
        return hashcodeValue;
    }
    
}
