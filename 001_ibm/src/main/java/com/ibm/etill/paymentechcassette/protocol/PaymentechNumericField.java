package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

/**
 * The PaymentechNumericField class represents a single message element or field.
 * Each field has a name and value.  A numeric field consists of the digits
 * 0..9 with an optional leading sign.
 * <P>
 *
 * @see String
 */
public class PaymentechNumericField extends PaymentechField {
    
    /**
     * Return the copyright statement for the Java class.
     * @returns String
     */
    private static String Copyright() {
        
        return " Licensed Materials - Property of Acme Example (c) Copyright Acme Example 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Example.";
    }

     /**
     * The PaymentechNumericField constructor.  The field is not sensitive.
     * @param fieldName     name of field
     * @param minLength     minimum length of data
     * @param maxLength     maximum length of data
     * @param variableLength    indicates whether field is variable length or
     *                          not.
     * @param justifyRight  indicates whether data should be right justified
     *                      or not.
     * @param padField      indicates whether data should be pad filled
     * @param padByte       value of byte used for padding
     */
    public PaymentechNumericField(String    fieldName,
                                  int       minLength,
                                  int       maxLength,
                                  boolean   variableLength,
                                  boolean   justifyRight,
                                  boolean   padField,
                                  byte      padByte) {
        super(
            fieldName, minLength, maxLength,
            variableLength, justifyRight, padField, padByte, false);
    }

     /**
     * The PaymentechNumericField constructor.
     * @param fieldName     name of field
     * @param minLength     minimum length of data
     * @param maxLength     maximum length of data
     * @param variableLength    indicates whether field is variable length or
     *                          not.
     * @param justifyRight  indicates whether data should be right justified
     *                      or not.
     * @param padField      indicates whether data should be pad filled
     * @param padByte       value of byte used for padding
     * @param sensitive     indicates whether the field is sensitive
     */
    public PaymentechNumericField(String    fieldName,
                                  int       minLength,
                                  int       maxLength,
                                  boolean   variableLength,
                                  boolean   justifyRight,
                                  boolean   padField,
                                  byte      padByte,
                                  boolean   sensitive) {

        super(fieldName, minLength, maxLength,
            variableLength, justifyRight, padField, padByte, sensitive);
    }
    
     /**
     * The PaymentechNumericField constructor.  The field is not sensitive.
     * @param fieldName     name of field
     * @param minLength     minimum length of data
     * @param maxLength     maximum length of data
     * @param variableLength    indicates whether field is variable length or
     *                          not.
     * @param justifyRight  indicates whether data should be right justified
     *                      or not.
     * @param padField      indicates whether data should be pad filled
     * @param padByte       value of byte used for padding
     * @param theValue      the field's value
     * @throws PaymentechFormatException if the value is not numeric or
     *                                   its length is invalid
     */
    public PaymentechNumericField(String    fieldName,
                                  int       minLength,
                                  int       maxLength,
                                  boolean   variableLength,
                                  boolean   justifyRight,
                                  boolean   padField,
                                  byte      padByte,
                                  String    theValue)
                throws PaymentechFormatException {
        
        // This delegates to the full constructor with sensitive set to false.
        this(fieldName, minLength, maxLength,
            variableLength, justifyRight, padField, padByte, false, theValue);
    }
    
     /**
     * The PaymentechNumericField constructor.
     * @param fieldName     name of field
     * @param minLength     minimum length of data
     * @param maxLength     maximum length of data
     * @param variableLength    indicates whether field is variable length or
     *                          not.
     * @param justifyRight  indicates whether data should be right justified
     *                      or not.
     * @param padField      indicates whether data should be pad filled
     * @param padByte       value of byte used for padding
     * @param sensitive     indicates whether the field is sensitive
     * @param theValue      the field's value
     * @throws PaymentechFormatException if the value is not numeric or
     *                                   its length is invalid
     */
    public PaymentechNumericField(String    fieldName,
                                  int       minLength,
                                  int       maxLength,
                                  boolean   variableLength,
                                  boolean   justifyRight,
                                  boolean   padField,
                                  byte      padByte,
                                  boolean   sensitive,
                                  String    theValue)
                throws PaymentechFormatException {
        
        super(fieldName, minLength, maxLength,
            variableLength, justifyRight, padField, padByte, sensitive);
        
        // A null value produces a field with no value. copy relies on this to create an empty
        // placeholder.
        if (theValue != null) {
            try {
                // The value must parse as a long: an optional sign followed by digits, with no
                // spaces. It must also fit the long range, so a value of 20 or more digits is
                // rejected here even if maxLen allows it.
                java.lang.Long.parseLong(theValue);
                super.setValue(theValue);
            } catch (Throwable t) {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred(
                        "Paymentech",
                        "PaymentechNumericField:  invalid field value.  " +
                        "Field=" + fieldName + ", Value=" +
                        (sensitive ? "****" : theValue));
                throw new PaymentechFormatException(fieldName, theValue);
            }
            
        }
    }
    
    /**
     * Copy the field including any value.
     * @param theValue  the value to install in the new field
     * @returns PaymentechField     the copied field
     * @exception PaymentechFormatException on copy error
     */
    public PaymentechField copy(String theValue)
                                throws PaymentechFormatException {

        PaymentechField field = null;

        // The copy keeps every layout attribute and the name, so only the value differs from the
        // original.
        field = new PaymentechNumericField(this.getName(),
                                           this.getMinLength(),
                                           this.getMaxLength(),
                                           this.isVariableLength(),
                                           this.isRightJustified(),
                                           this.isPadField(),
                                           this.getPadByte(),
                                           this.isSensitive(),
                                           theValue);

        return field;
        
    }

    /**
     * Format a number value to a numeric string.  The string will have the
     * target length, padded on the left with zeros.
     * @param number        the number
     * @param targetLength  the target length of the formatted number
     * @returns String      null if the number does not fit in targetLength.
     */
    public static String formatNumber(long number, int targetLength) {
        
        // Any '-' sign from Long.toString counts toward the length and stays at the start of the
        // digits.
        String   numberAsString  = java.lang.Long.toString(number);
        int      numberStringLen = numberAsString.length();
        byte     buffer[]        = null;
        
        // The number 42 with target length 6 gives "000042". The number 12345 with target length 4
        // does not fit and gives null.
        if (numberStringLen <= targetLength) {
            buffer = new byte[targetLength];
            
            for (int i = 0; i < targetLength; i++) buffer[i] = '0';
            
            java.lang.System.arraycopy(numberAsString.getBytes(),
                                       0,
                                       buffer,
                                       targetLength - numberStringLen,
                                       numberStringLen);
            
        }
        
        return (buffer != null) ? new String(buffer) : null;
    }
}
