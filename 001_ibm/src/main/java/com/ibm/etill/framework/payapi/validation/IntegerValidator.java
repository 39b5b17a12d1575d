package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Parses the value as a decimal int within optional inclusive bounds and inserts
 * it as an Integer; either bound may be null.
 */
public class IntegerValidator implements IParameterValidator
{
    protected String  parameterName;
    protected short   returnCode;
    protected boolean nullValuesAllowed;
    protected Integer minValue = null;
    protected Integer maxValue = null;

    public IntegerValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                            Integer minValue, Integer maxValue)
    {
        this.parameterName     = parameterName;
        this.returnCode        = returnCode;
        this.nullValuesAllowed = nullValuesAllowed;
        this.minValue          = minValue;
        this.maxValue          = maxValue;
    }

    public Object validateAndInsert(String[] values, ParameterTable resultTable,
                                    String overrideParameterName)
    throws ETillAbortOperation
    {
        String name = (overrideParameterName != null) ? overrideParameterName : parameterName;

        if (values.length > 1)
            throw new ETillAbortOperation((short) 54, returnCode);
        if (values.length == 0)
            throw new ETillFrameworkException();
        if (values[0] == null || values[0].length() == 0)
        {
            if (nullValuesAllowed)
            {
                resultTable.put(name, null);
                return null;
            }
            throw new ETillAbortOperation((short) 24, returnCode);
        }

        Object result = validateValue(values[0]);
        resultTable.put(name, result);
        return result;
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        int result;
        try
        {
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
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        return new Integer(result);
    }
}
