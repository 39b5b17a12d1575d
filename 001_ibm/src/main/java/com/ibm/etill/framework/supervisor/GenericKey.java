package com.ibm.etill.framework.supervisor;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: GenericKey<br>
 * Common base class for AccountKey, PaymentKey, CreditKey and other keys.<br>
 * Holds an ordered list of String key values and provides equality,
 * hashing and a string representation based on them.<br>
 * @see         AccountKey
 * @see         PaymentKey
 * @see         CreditKey
 */
abstract public class GenericKey implements Serializable {

   /**
    * unique identifier for this serializable class
    */
    static final long                serialVersionUID  =  -2915398167739477179L;

    /**
     * The platform line separator is used between fields in the string forms of all keys.
     */
    protected static final String    SEPARATOR         =
        System.getProperty("line.separator");
    /**
     * Holds String values only; elementAt casts each one to String.
     */
    protected Vector                 keys;
    /**
     * Cached by the subclass constructors; hashCode returns this value, which stays 0 if a
     * subclass never sets it.
     */
    protected int                    hashcodeValue;

/**
 * Copyright statement property
 */
    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }


/**
 * Key value at the given index
 * @param i index
 * @return String
 */
    protected String elementAt(int i) {
        return (String)keys.elementAt(i);
    }


/**
 * Number of key values
 * @return int
 */
    private int size() {
        return keys.size();
    }



/**
 * Computes a hash code from the concatenated key values
 * @return int
 */
    public int calculateHashCode() {
        String  stringToHash    =  "";
        Enumeration e  =  keys.elements();

        while (e.hasMoreElements()) {
            // Values are joined with no separator, so the pairs ("ab","c") and ("a","bc") hash
            // alike; equals still tells them apart.
            stringToHash = stringToHash +(String)e.nextElement();
        }
        return stringToHash.hashCode();
    }

 /**
  * Computes a hash code from the concatenated key values using the
  * JDK 1.1 string hash algorithm
  * @return int
  */
 public int calculateHashCode11() {
    String  stringToHash    =  "";
    Enumeration e  =  keys.elements();

    while (e.hasMoreElements()) {
        stringToHash = stringToHash +(String)e.nextElement();
    }
    return jdk11EquivalentHashCode(stringToHash);
 }

 // Short strings hash every character; longer ones sample every skip-th character.
 private static int jdk11EquivalentHashCode(String string) {
    char [] chars =  new char[string.length()];
    string.getChars(0,string.length(),chars,0);
    int jdk11HashCode =  0;
    if (chars.length <= 15)
        for (int i =  0; i < chars.length; i++)
           jdk11HashCode =  jdk11HashCode * 37 + chars[i];
    else
    {
        int skip =  chars.length/8;
        for (int i=0,last=(chars.length+skip-1)/skip;i<last;i++)
          jdk11HashCode=jdk11HashCode*39+chars[i*skip];
    }
    return jdk11HashCode;
  }

/**
 * Key equals() implementation
 * @param aKey Object
 * @return boolean
 */
    public boolean equals(Object aKey) {
        boolean returnValue  = true;
        GenericKey k;

        if (aKey != null && aKey instanceof GenericKey)
           k  =  (GenericKey)aKey;
        else
            k  =  null;

        if (k == null) {
            returnValue = false;
        }
        else if (k.size() != size()) {
            returnValue = false;
        }
        else {
            for (int i = 0; i < size(); i++) {
                // A null element in this key throws NullPointerException here.
                if (! elementAt(i).equals(k.elementAt(i)))
                    returnValue = false;
            }
        }
        return returnValue;
    }


/**
 * Key hashCode() implementation
 * @return int
 */
    public int hashCode() {
        // Consistent with equals only if every subclass computes the value from the same keys
        // after filling them.
        return hashcodeValue;
    }


/**
 * Key String Representation
 * @return java.lang.String
 */
    public String toString() {
        String s  =  new String("GenericKey parameter values: ");
        for (int i = 0; i < keys.size(); i++) {
            s = s + elementAt(i) + SEPARATOR;
        }
        return s;
    }
}
