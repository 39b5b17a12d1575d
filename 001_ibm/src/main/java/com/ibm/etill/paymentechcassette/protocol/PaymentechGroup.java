package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

/**
 * The PaymentechGroup class represents a group of elements or fields.
 * The group must be assigned a number and may have zero or more fields
 * identified.
 * <P>
 *
 * @see PaymentechField
 */
public class PaymentechGroup {
    
    /**
     * Initial capacity of the field list.
     */
    private static final int INITIAL_GROUP_SIZE = 100;
    
    /**
     * Return the copyright statement for the Java class.
     * @returns String
     */
    private static String Copyright() {
        
        return " Licensed Materials - Property of Acme Example (c) Copyright Acme Example 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Example.";
    }

    /**
     * The number of the group.
     */
    private int group = 0;

    /**
     * The fields (PaymentechField) belonging to the group.
     */
    private final Vector fields = new Vector(INITIAL_GROUP_SIZE);

    /**
     * The length of the group.
     */
    private int length = 0;
    
    /**
     * The PaymentechGroup constructor.
     * Group includes no fields.
     * @param groupNumber  the group number
     */
    public PaymentechGroup(int groupNumber) {
        this.group = groupNumber;
    }
    
    /**
     * The PaymentechGroup constructor.
     * @param groupNumber  the group number
     * @param    fieldsToAdd    an array of fields in the group
     */
    public PaymentechGroup(int groupNumber,
                           PaymentechField[] fieldsToAdd) {
        // Fields are added in array order through addField, so each one is traced and its length
        // is counted.
        this(groupNumber);
        addFields(fieldsToAdd);
    }
    
    /**
     * Return the group number.
     * @returns int
     */
    public final int getGroupNumber() {
        return this.group;
    }
    
    /**
     * Add the array of fields to the group.
     * @param fieldsToAdd   the fields to add to the group.
     */
    public void addFields(PaymentechField[] fieldsToAdd) {
        
        // A null array adds nothing. A null element inside the array throws NullPointerException
        // from getLength.
        if (fieldsToAdd != null) {
            
            int numOfFields = fieldsToAdd.length;
            for (int i = 0; i < numOfFields; i++) {
                addField(fieldsToAdd[i]);
            }
        }
    }
    
    /**
     * Add the field to the end of the group.
     * Trace out the field information if trace is enabled.
     * @param fieldToAdd   the field to add to the group.
     */
    public void addField(PaymentechField fieldToAdd) {
        
        fields.addElement(fieldToAdd);
        // The group length is a running total of each field's length at the moment it was added.
        // getBytes sizes its buffer from this total.
        length += fieldToAdd.getLength();
        
        if (Trace.isAnyoneTracing()) {
            traceField("PaymentechGroup.addField", fieldToAdd);
        }

    }
    
    /**
     * Add the field to the group at the specified index.
     * Trace out the field information if trace is enabled.
     * @param fieldToAdd    the field to add to the group.
     * @param index        the array position to which to add the field
     */
    public void addField(PaymentechField    fieldToAdd, int index) {
        
        // insertElementAt throws if the index is negative or greater than the current size.
        fields.insertElementAt(fieldToAdd, index);
        length += fieldToAdd.getLength();
        
        if (Trace.isAnyoneTracing()) {
            traceField("PaymentechGroup.addField(field, index)", fieldToAdd);
        }
    }
    
    /**
     * Remove the field from the group.
     * @param  index    the index of the the array position of the field in
     *                  the group to remove
     */
    public void removeField(int index) {
        
        // An out-of-range index yields null here, so removing it does nothing and the length is
        // left unchanged.
        PaymentechField field = getField(index);
        
        if (field != null) {
            // The length subtracted is the field's current length, which mirrors what was added
            // for that field.
            length -= field.getLength();
            fields.removeElementAt(index);
            if (Trace.isAnyoneTracing()) {
                traceField("PaymentechGroup.removeField", field);
            }

        }
    }

    /**
     * Trace out the field information.  Obscure the value if the field is
     * marked as sensitive.
     * @param method    the name of the method to tag the trace entry
     * @param field     the field to trace out
     */
    private void traceField(String method, PaymentechField field) {
        if (field != null) {
            String name  = field.getName();
            String value = field.getValue();
            // A sensitive value is replaced by the same number of '*' characters. The trace shows
            // the length but none of the data.
            if (value != null && field.isSensitive()) {
                int len = value.length();
                byte obscure[] = new byte[len];
                for (int i = 0; i < len; i++) {
                    obscure[i] = '*';
                }
                value = new String(obscure);
            }
            Trace.traceDebug(
                "Paymentech",
                method + ":  Group=" + java.lang.Integer.toString(group) +
                " Name=" + name +
                " Value=" + (value != null ? value : "null"));
        }
    }
    
    /**
     * Return the field of the specified index.
     * @param  index    the index of the array position of the field to return
     * @returns PaymentechField
     */
    public PaymentechField getField(int index) {
        
        PaymentechField field = null;
        
        // Only the upper bound is checked. An index at or beyond size yields null, while a
        // negative index reaches elementAt, which throws.
        if (index < fields.size()) {
            field = (PaymentechField) fields.elementAt(index);
        }
        
        return field;
    }
    
    /**
     * Return the fields for the group.
     * @returns PaymentechField[]    all the fields in the group
     */
    public PaymentechField[] getFields() {
        
        PaymentechField[] groupFields = null;
        
        int size = fields.size();
        // An empty group yields null, not an empty array, so callers must check for it.
        if (size != 0) {
            groupFields = new PaymentechField[size];
            fields.copyInto(groupFields);
        }
        
        return groupFields;
    }
    
    /**
     * Return the number of fields contained in this group.
     * @returns the number of fields in the group
     */
    public int numberOfFields() {
        // The fields vector is final and initialized at construction, so this is always its size.
        return (this.fields == null) ? 0 : this.fields.size();
    }
    
    /**
     * Retrieve the byte length of the message group.  This will be the
     * sum of the field's length.
     * @returns int     the length of the group as a series of bytes
     * @see     PaymentechGroup.getBytes() for access to the value as a
     *          series of bytes.
     */
    public final int getLength() {
        return this.length;
    }
    
    /**
     * Retrieve the group bytes.
     * @returns byte[]  the group value as a series of bytes.  Will return
     *                  a value of NULL if the group length is 0.
     * @see     PaymentechGroup.getLength() for the length of the group.
     */
    public byte[] getBytes() {
        
        byte[] buffer = null;
        
        // A group whose total length is 0 returns null, not an empty array.
        if (this.length > 0) {
            
            buffer = new byte[this.length];
            int bufferOffset = 0;
            
            int numOfFields = fields.size();
            for (int i = 0; i < numOfFields; i++) {
                PaymentechField field = (PaymentechField) fields.elementAt(i);
                byte[] fieldData = field.getBytes();
                
                // Fields without a value contribute no bytes. Their length was 0 when added, so
                // the offsets still line up.
                if (fieldData != null) {
                    java.lang.System.arraycopy(fieldData,
                                                0,
                                                buffer,
                                                bufferOffset,
                                                fieldData.length);
                    bufferOffset += fieldData.length;
                }
            }
        }
        
        return buffer;
    }
}
