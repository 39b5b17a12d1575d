package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.log.Trace;

/**
 * Base class for all of the different ACH message field types.
 * 
 * Each concrete specialization of this class knows how to do the work of instantiating
 * itself such that all pertinent attributes of the field are captured in the class, 
 * that the value of the field can be assigned when the object is instantiated or can
 * be set after the object has been created.
 * 
 */

public abstract class BSField implements BankServConstants, BankServReturnCodes {
    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    private String name = null;
    private int minLen = 0;
    private int maxLen = 0;
    private boolean variableLengthField = false;
    private int length = 0;
    private boolean rightJustify = false;
    private boolean padOut = false;
    private byte pad = ' ';
    private byte[] value = null;
    private boolean required = false;

    /**
     * Required to initialize all attributes of the field under construction
     * in order to be able to ensure that the message is properly built
     * and validated prior to sending to the ACH engine.
     * 
     */

    protected BSField(String name, int minLength, int maxLength,
            boolean variableLengthField, boolean justified, boolean padOut,
            byte padByte) {
        this.name = name;
        this.minLen = minLength;
        this.maxLen = maxLength;
        this.variableLengthField = variableLengthField;
        this.rightJustify = justified;
        this.padOut = padOut;
        this.pad = padByte;
    }

    /**
     * For those fields that are multiple, each instance building off of an
     * initial template, the template may be constructed with just
     * name,minLength, and maxLength; these being the only attributes that
     * vary. The copy function then would copy all attributes from the
     * template.
     */

    public BSField(String name, int minLength, int maxLength) {
        this.name = name;
        this.minLen = minLength;
        this.maxLen = maxLength;
    }

    /**
     * Each specialization of the field class must implement this method which
     * will provide a clone of the field template.
     */
    public abstract BSField copy(String value) throws BankServDataException;

    //
    // Readonly access to class attributes.
    //
    public final String getName() {
        return name;
    }

    public final int getMinLength() {
        return minLen;
    }

    public final int getMaxLength() {
        return maxLen;
    }

    public final int getLength() {
        return length;
    }

    public final boolean isVariableLength() {
        return variableLengthField;
    }

    public final boolean isRightJustified() {
        return rightJustify;
    }

    public final boolean isPadField() {
        return padOut;
    }

    public final byte getPadByte() {
        return pad;
    }

    /**
     * Decodes with the platform default charset, the same one setValue used.
     */
    public final String getValue() {
        return value != null ? new String(value) : null;
    }

    /**
     * Hands out the internal array itself, so a caller writing into it changes the field.
     */
    public final byte[] getBytes() {
        return value;
    }

    /**
     * Checks the input value size against the field attributes of the current
     * object that is under construction.
     * 
     */

    protected void setValue(String value) throws BankServDataException {
        String errorMessage;
        if (value != null) {
            int valueLen = value.length();
            // Below minLength is allowed when padOut is set, because padding fills the field up to
            // its full length.
            if ((valueLen < minLen && !padOut) || valueLen > maxLen) {
                errorMessage = "BSField.setValue:  size mismatch on field " + name + ". Actual size=" + valueLen
                        + " minLength=" + minLen + " maxLength=" + maxLen;
                if (Trace.isAnyoneTracing()) {
        			Trace.traceErrorOccurred("BankServACH",errorMessage);
        		}
                throw new BankServDataException((short) 30009, errorMessage, null);
            }
            //
            // The internal representation of the value for the field must
            // take into account any attribute that had an effect on how the
            // actual field information is to be stored and retrieved in the
            // current field.
            //
            length = variableLengthField ? valueLen : maxLen;
            this.value = new byte[length];
            // Without padding, unused bytes of a fixed field stay zero.
            if (padOut) {
                for (int i = 0; i < length; i++) {
                    this.value[i] = pad;
                }
            }
            int startPos = 0;
            if (rightJustify) {
                // For a variable-length field the length equals valueLen, so the start is always 0
                // there.
                startPos = length - valueLen;
            }
            // Copies valueLen bytes of the default-encoded value, so a value whose encoding is
            // longer than its character count copies only part of it.
            System.arraycopy(value.getBytes(), 0, this.value, startPos, valueLen);
        }
        return;
    }

    /**
     * Checks the input value size against the field attributes of the current
     * object that is under construction.
     * 
     */

    protected void validate(String value) throws BankServDataException {
        String errorMessage;
        if (value != null) {
            int valueLen = value.length();
            if ((valueLen < minLen && !padOut) || valueLen > maxLen) {
                errorMessage = "BSField.validate:  size mismatch on field " + name + ". Actual size=" + valueLen
                        + " minLength=" + minLen + " maxLength=" + maxLen;
                if (Trace.isAnyoneTracing()) {
        			Trace.traceErrorOccurred("BankServACH",errorMessage);
        		}
                throw new BankServDataException((short) 30009, errorMessage, null);
            }
        }
        return;
    }

    /**
     * Locates a particular delimiter byte within a byte buffer.
     */
    public static int find(byte mark, byte[] buffer, int startAt, int endAt) {
        int location = -1;
        int r = startAt;
        boolean found = false;
        while (!found && r < endAt) {
            if (buffer[r] == mark) {
                found = true;
                location = r;
            } else {
                r++;
            }
        }
        return location;
    }

}
