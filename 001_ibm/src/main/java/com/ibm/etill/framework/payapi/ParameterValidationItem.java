/*
 * Base for validators that check one raw parameter value and record it in a ParameterTable under
 * parameterName. All three public validateAndInsert entry points funnel into the byte[] version,
 * which handles missing values and otherwise delegates to the subclass's validateAndInsertValue;
 * the Vector and String[] forms first insist on exactly one value. Rejections use
 * ETillAbortOperation with a reason code and, in these forms, this item's returnCode.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.validation.IParameterValidator;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public abstract class ParameterValidationItem
implements PaymentAPIConstants, IParameterValidator
{
    /* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    protected String                              parameterName;
    /**
     * Passed as the second argument of ETillAbortOperation when this parameter fails validation,
     * next to a reason code that identifies the kind of failure.
     */
    protected short                               returnCode;
    protected boolean                             nullValuesAllowed;
    protected String                              aliasKey = null;
    
    private static String ISO8859_1   = "ISO8859_1" ;

    protected ParameterValidationItem(String parameterName, 
                                      short returnCode, 
                                      boolean nullValuesAllowed) {
        this.parameterName     = parameterName;
        this.returnCode        = returnCode;
        this.nullValuesAllowed = nullValuesAllowed;
    }

	// Filter InfoType value as an alias key for associating
	// the information with the appropriate set of validation rules
    protected ParameterValidationItem(String parameterName, 
    								  String aliasKey) {
        // This constructor leaves returnCode at 0 and nullValuesAllowed false by Java defaults, so
        // an empty value through such an item aborts with reason 24 and return code 0.
        this.parameterName = parameterName;
        this.aliasKey = aliasKey;
    }

    public final Object validateAndInsert(byte[]           value,
                                          ParameterTable   resultTable)
    throws ETillAbortOperation
    {
        Object returnValue = null;
        
        // Null and zero-length input are treated alike: if allowed, ParameterTable stores its null
        // placeholder and the key's previous value is returned instead of a validated one;
        // otherwise the call aborts with reason 24.
        if (value == null || value.length == 0)
            if (nullValuesAllowed)
                returnValue = resultTable.put(parameterName, null);
            else
                throw new ETillAbortOperation((short) 24, returnCode);
        else
            returnValue = validateAndInsertValue(value, resultTable);

        return returnValue;
    }

    public final Object validateAndInsert(Vector           values,
                                          ParameterTable   resultTable)
    throws ETillAbortOperation
    {
        byte[] value;

        // Exactly one element is required: more than one aborts with reason 54, none is a
        // framework error, and the element must be a byte[] or the cast fails.
        if (values.size() > 1)
            throw new ETillAbortOperation((short) 54, returnCode);

        if (values.size() == 0)
            throw new ETillFrameworkException();

		value = (byte[]) values.firstElement();
        return validateAndInsert(value, resultTable);
    }
    
    public Object validateAndInsert(String[] values, ParameterTable resultTable, String overrideParameterName) throws ETillAbortOperation {
        // The override is written into the parameterName field, so it also applies to every later
        // call on this same item.
        if(overrideParameterName != null){
            parameterName = overrideParameterName;
        }
        if (values.length > 1)
            throw new ETillAbortOperation((short) 54, returnCode);
        
        if (values.length == 0)
            throw new ETillFrameworkException();
        
        byte[] bytes = null;
        try
        {
            // Converts the string to one byte per char, so subclasses decoding with ISO8859_1
            // recover the same text.
            bytes = values[0].getBytes( ISO8859_1);
        }
        catch ( UnsupportedEncodingException uee )
        {
            throw new ETillFrameworkException
                ( ISO8859_1 + " is not supported!" );
        }  // end try / catch
        return validateAndInsert( bytes, resultTable );
    }

    protected abstract Object validateAndInsertValue(byte[]          value,
                                                     ParameterTable  resultTable) throws ETillAbortOperation;

    public String getAliasKey()
    {
        return aliasKey;
    }
}
