package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * Parses the value as a decimal int within optional inclusive bounds and inserts
 * it as an Integer; either bound may be null.
 */
public class IntegerValidator extends ParameterValidator
{
    protected Integer minValue = null;
    protected Integer maxValue = null;

    public IntegerValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                            Integer minValue, Integer maxValue)
    {
        super(parameterName, returnCode, nullValuesAllowed);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        int result;
        try
        {
            // parseInt accepts a leading sign and rejects spaces and anything outside the int
            // range. For example, "2147483648" fails here with code 6, not with the range code 7.
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        // Bounds are inclusive.
        if ((minValue != null && result < minValue.intValue()) ||
            (maxValue != null && result > maxValue.intValue()))
        {
            // A value in the wrong format gives code 6; a value out of bounds gives code 7.
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        return new Integer(result);
    }
}
