package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

import java.text.ParsePosition;

/**
 * The PaymentechField class represents a single message element or field.
 * Each field has a name and value and some constraints on the length of
 * the value.
 * <P>
 *     Each Paymentech message field consists of the following data:
 *     <UL>
 *          <LI>(string)		Name,</LI>
 *          <LI>(integer) 		Minimum length,</LI>
 *          <LI>(integer) 		Maximum length,</LI>
 *          <LI>(boolean)	 	Is field length variable,</LI>
 *          <LI>(boolean) 		will field be right justified,</LI>
 *          <LI>(boolean)		will field be byte padded,</LI>
 *          <LI>(byte)			byte that will be used for padding,</LI>
 *          <LI>(boolean)		is field sensitive,</LI>
 *          <LI>(string)		the value.
 *     </UL>
 *
 *     The minimum and maximum length is used to validate the field value.
 *     Additionally, the maximum length is used when parsing a field value
 *     from series of bytes.
 *
 * @see Object
 * @see String
 */
public abstract class PaymentechField {
    
    /**
     * Field name.
     */
    private String name = null;
    
    /**
     * Minimum field length.
     */
    private int minLen = 0;
    
    /**
     * Maximum field length.
     */
    private int maxLen = 0;
    
    /**
     * Indicates whether the field length is variable.
     */
    private boolean variableLengthField = false;
    
    /**
     * Actual length of field.
     */
    private int length = 0;
    
    /**
     * Indicates whether to right justify value.
     */
    private boolean rightJustify = false;
    
    /**
     * Indicates whether or not value is pad filled.
     */
    private boolean padOut = false;
    
    /**
     * Pad byte value.
     */
    private byte pad = ' ';
    
    /**
     * The field value.
     */
    private byte[] value = null;

    /** 
     * Indicates whether field data is sensitive and should not be traced
     * out in the clear.
     */
    private boolean sensitive = false;
    
    /**
     * The PaymentechField constructor.
     * @param fieldName     name of field
     * @param minLength     minimum length of data
     * @param maxLength     maximum length of data
     * @param variableLength    indicates whether field is variable length or
     *                          not.
     * @param justifyRight  indicates whether data should be right justified
     *                      or not.
     * @param padField      indicates whether data should be pad filled
     * @param padByte       value of byte used for padding
     * @param sensitiveData indicates whether field hold sensitive data (eg.,
     *                      credit card numbers)
     */
    protected PaymentechField(String   fieldName,
                              int      minLength,
                              int      maxLength,
                              boolean  variableLength,
                              boolean  justifyRight,
                              boolean  padField,
                              byte     padByte,
                              boolean  sensitiveData) {
        
        // Only the layout is stored here. No value is set, so getBytes returns null and getLength
        // returns 0 until a subclass calls setValue.
        name                = fieldName;
        minLen              = minLength;
        maxLen              = maxLength;
        variableLengthField = variableLength;
        rightJustify        = justifyRight;
        padOut              = padField;
        pad                 = padByte;
        sensitive           = sensitiveData;
        
    }
    
    /**
     * Copy the field including any value.
     * @param theValue  the value to install in the new PaymentechField
     * @returns PaymentechField     the copied field
     * @exception PaymentechFormatException on copy error
     */
    public abstract PaymentechField copy(String theValue)
                                    throws PaymentechFormatException;
    
    /**
     * Return the copyright statement for the Java class.
     * @returns String
     */
    private static String Copyright() {
        
        return " Licensed Materials - Property of Acme Example (c) Copyright Acme Example 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Example.";
    }

    /**
     * Find occurance of byte in supplied byte array.
     * @param targetByte    byte to locate
     * @param buffer        array to search
     * @param startIndex    index in array to begin search
     * @param stopIndex     index in array to stop search (exclusive)
     * @returns int     the index where byte was found or -1 if none
     */
    public static int find(byte   targetByte,
                           byte[] buffer,
                           int    startIndex,
                           int    stopIndex) {
        
        // This is a linear scan over the half-open range [startIndex, stopIndex). It returns the
        // first match, or -1 if there is none. It also returns -1 when startIndex is not below
        // stopIndex.
        int index = -1;
        int i = startIndex;
        boolean found = false;
        
        while (!found && i < stopIndex) {
            
            // Indexes are not range-checked, so stopIndex beyond buffer.length throws
            // ArrayIndexOutOfBoundsException unless a match is found first.
            if (buffer[i] == targetByte) {
                found = true;
                index = i;
            } else {
                i += 1;
            }
            
        }
        return index;
    }
        
    /**
     * Retrieve the field bytes.
     * @returns byte[]  the field value as a series of bytes.  Will return
     *                  a value of NULL if the value has not been set yet.
     * @see     PaymentechField.getValue() for access to the value as a
     *          String.
     */
    public final byte[] getBytes() {
        // The internal array itself is returned, so writes by the caller change this field's
        // value.
        return this.value;
    }
    
    /**
     * Retrieve the length of the field as a series of bytes.  The length
     * will be 0 if the value has not been set.
     * @returns int     the length of the field as a series of bytes
     * @see     PaymentechField.getValue() for access to the value as a String.
     */
    public final int getLength() {
        return length;
    }
    
    /**
     * Retrieve the maximum length.
     * @returns int the maximum allowed length of the field
     */
    public final int getMaxLength() {
        return this.maxLen;
    }
    
    /**
     * Retrieve the minimum length.
     * @returns int     the minimum allowed length of the field.
     */
    public final int getMinLength() {
        return this.minLen;
    }
    
    /**
     * Return the name assigned to the field.
     * @returns String  the name of the field
     */
    public final String getName() {
        return this.name;
    }
    
    /**
     * Return the pad byte.  The pad byte (if established) will pad out the
     * value of the field.
     * @returns byte    the byte (value) used for padding a field value
     */
    public final byte getPadByte() {
        return this.pad;
    }
    
    /**
     * Retrieve the field value.
     * @returns String the field value.  Will return null if value has not
     *                 been set yet.
     */
    public String getValue() {
        // Bytes are decoded with the platform default charset. The result includes any pad bytes,
        // so a right-justified zero-padded "42" in width 6 reads back as "000042".
        return (this.value != null) ? new String(this.value) : null;
    }
    
    /**
     * Return the pad attribute.
     * @returns boolean true if field will be pad filled with a specified 
     *                  byte
     */
    public final boolean isPadField() {
        return this.padOut;
    }
    
    /**
     * Return whether the field is right justified or not.
     * @returns boolean true if the field is right justified
     */
    public final boolean isRightJustified() {
        return this.rightJustify;
    }
    
    /**
     * Return the sensitive attribute.
     * @returns boolean true if field is marked sensitive
     */
    public final boolean isSensitive() {
        return this.sensitive;
    }
    
    /**
     * Return whether the field has a variable length.
     * @returns boolean true if field has variable length
     */
    public final boolean isVariableLength() {
        return this.variableLengthField;
    }
    
    /**
     * Parse a single field from a stream of byte data.
     * @param fieldToParse  the field to parse
     * @param buffer        buffer holding the bytes for parsing
     * @param startIndex    index into buffer to start parsing
     * @param stopIndex     index into buffer to stop parsing
     * @param parsingIndex  receives the index in the buffer following the
     *                      parsed field
     */
    public static PaymentechField parseField(PaymentechField    fieldToParse,
                                             byte[]             buffer,
                                             int                startIndex,
                                             int                stopIndex,
                                             ParsePosition      parsingIndex)
                                    throws PaymentechFormatException {
                                    
        PaymentechField parsedField = null;

        // The position is set to the start before validation, so a caller catching the exception
        // sees where this field began.
        parsingIndex.setIndex(startIndex);
        int len = fieldToParse.getMaxLength();
        // The field occupies startIndex .. startIndex+len-1, and that last index must be below
        // stopIndex. With start 10 and len 5, stopIndex must be at least 15.
        if ((startIndex + len - 1) >= stopIndex) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred(
                    "Paymentech",
                    "PaymentechField.parseField:  parsing exceeded specified " +
                    "stop index for field:  " + fieldToParse.getName());
            throw new PaymentechFormatException(fieldToParse.getName(), null);
        }
        // Exactly maxLen bytes are always taken, even for variable-length fields. The copy then
        // applies the subclass's content checks and setValue's length checks, and those exceptions
        // propagate unchanged.
        parsedField = fieldToParse.copy(new String(buffer, startIndex, len));
        // The position advances by the full maxLen, which is where parseFields resumes.
        parsingIndex.setIndex(startIndex + len);
        
        return parsedField;

    }
    
    /**
     * Parse message fields from a stream of byte data.
     * @param fieldsToParse the fields to parse
     * @param buffer        buffer holding the bytes for parsing
     * @param startIndex    index into buffer to start parsing
     * @param stopIndex     index into buffer to stop parsing
     * @param parsingIndex  receives the index in the buffer following the
     *                      last parsed field
     * @returns PaymentechField[] the parsed fields
     */
    public static PaymentechField[] parseFields(PaymentechField[]   fieldsToParse,
                                                byte[]              buffer,
                                                int                 startIndex,
                                                int                 stopIndex,
                                                ParsePosition       parsingIndex)
                                    throws PaymentechFormatException {
                                    
        int index = startIndex;
        parsingIndex.setIndex(startIndex);
        int numOfFields = fieldsToParse.length;
        PaymentechField fields[] = new PaymentechField[numOfFields];
        
        int i = 0;
        // The loop also stops once the buffer is exhausted. Any slots still unfilled are reported
        // by the check after the loop.
        while (i < numOfFields && index < stopIndex) {

            PaymentechField field =
                    parseField(fieldsToParse[i],
                               buffer,
                               index,
                               stopIndex,
                               parsingIndex);
                
            // For fields whose copy keeps the name, as PaymentechNumericField's does, the names
            // match and this branch is never taken.
            if (!field.getName().equals(fieldsToParse[i].getName())) {
                
                // A non-zero minimum length marks the field as required, so a mismatch there
                // aborts the whole parse.
                if (fieldsToParse[i].getMinLength() != 0) {
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred(
                            "Paymentech",
                            "PaymentechField.parseFields: required field, " +
                            fieldsToParse[i].getName() + ", not received.");
                    throw new PaymentechFormatException(
                                                    fieldsToParse[i].getName(),
                                                    null);
                } else {
                    // An optional field that was not received is represented by a copy with no
                    // value, not by a null slot.
                    fields[i] = fieldsToParse[i].copy(null);
                    // A field separator means the parsed field belongs to the next slot
                    if (field.getValue().charAt(0) == 0x1C) {
                        // The parsed field fills the following slot, so two slots are consumed in
                        // one pass.
                        fields[i + 1] = field;
                        i += 2;
                    } else {
                        i += 1;
                    }
                }
            } else {
                fields[i] = field;
                i += 1;
            }
            // The next field starts wherever parseField left the position, which is the previous
            // start plus that field's maxLen.
            index = parsingIndex.getIndex();
        }
        
        // Running out of buffer before every slot is filled is an error. The exception names the
        // first field that could not be parsed.
        if (i < numOfFields) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred(
                    "Paymentech",
                    "PaymentechField.parseFields:  reached end of buffer. " +
                    "Unable to parse field:  " + fieldsToParse[i].getName());
            throw new PaymentechFormatException(
                                            fieldsToParse[i].getName(),
                                            null);
        }
        
        return fields;

    }
    
    /**
     * Set the value of the field.  This method will validate the value's
     * length against the minimum and/or maximum constraints for the field.
     * An exception will be thrown for any data longer than the maximum
     * length, or shorter than the minimum length if the field is not padded.
     * @param theValue  the value to place in field
     * @exception PaymentechFormatException     the value's length is invalid
     */
    protected void setValue(String theValue)
                    throws PaymentechFormatException {
        
        // A null value leaves the current value and length untouched.
        if (theValue != null) {
            
            int valueLen = theValue.length();
            
            // A short value is accepted only when padding is on, because the pad bytes fill the
            // rest. A value longer than maxLen is always rejected.
            if ((valueLen < this.minLen && !this.padOut) ||
                (valueLen > this.maxLen)) {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred(
                        "Paymentech",
                        "PaymentechField.setValue:  size mismatch on field " +
                        this.name + ". Actual size=" + valueLen +
                        " minLength=" + this.minLen + " maxLength=" +
                        this.maxLen);
                
                throw new PaymentechFormatException(this.name, theValue);
            }
            
            // A fixed-length field always occupies maxLen bytes, whatever the value length. A
            // variable-length field occupies exactly the value length.
            this.length = (this.variableLengthField) ? valueLen : this.maxLen;
            this.value = new byte[this.length];
    
            // Without padding, the unused positions of a fixed-length field stay zero bytes.
            if (this.padOut) {
                for (int i = 0; i < this.length; i++) {
                    this.value[i] = this.pad;
                }
            }
            
            int startIndex = 0;
            if (this.rightJustify) {
                // With maxLen 6, fixed length, right justification and pad '0', the value "42"
                // starts at offset 4 and gives "000042". Left-justified, it gives "42" followed by
                // four pad bytes.
                startIndex = this.length - valueLen;
            }
            
            // The count copied is the character length, and the bytes come from the platform
            // default charset.
            java.lang.System.arraycopy(theValue.getBytes(),
                                       0,
                                       this.value,
                                       startIndex,
                                       valueLen);
        }
    }
}
