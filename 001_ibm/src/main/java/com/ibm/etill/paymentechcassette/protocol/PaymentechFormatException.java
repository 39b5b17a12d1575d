package com.ibm.etill.paymentechcassette.protocol;

/**
 * The PaymentechFormatException class represents a situation the Paymentech
 * message format was violated.  This will likely happen when the message
 * field contains data that it should not contain (a violation of the message
 * syntax.)
 * <P>
 *
 * @see Exception
 */
public class PaymentechFormatException extends java.lang.Exception {
    
    /**
     * Name of field name where message format violation occurred.
     */
    private final String name;
    
    /**
     * Invalid data in field.
     */
    private final String value;
    
    /**
     * Return the copyright statement for the Java class.
     * @returns String
     */
    private static String Copyright() {
        
        return " Licensed Materials - Property of Acme Example (c) Copyright Acme Example 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Example.";
    }

    /**
     * Construct the PaymentechFormatException.
     * @param fieldName    the name of the field
     * @param fieldValue    the invalid value found in the field
     */
    public PaymentechFormatException(String fieldName, String fieldValue) {
        // Nothing is passed to the Exception superclass, so getMessage returns null. The field
        // details are available only through the getters and toString.
        name = fieldName;
        value = fieldValue;
    }
    
    /**
     * Return the name of the field that experienced the format problem.
     * @returns String        the name of the field
     */
    public final String getFieldName() {
        return name;
    }
    
    /**
     * Return the invalid value.
     * @returns String          the invalid value
     */
    public final String getFieldValue() {
        return value;
    }

    /**
     * Return the exception as a string.
     * @returns String
     */
    public String toString() {
        
        // The value may be null, for example when a parse ran past the stop index; in that case
        // "null" is appended.
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" field name=");
        sb.append(name);
        sb.append(" field value=");
        sb.append(value);
        
        return sb.toString();
    }
}
