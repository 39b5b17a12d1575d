package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Accepts exactly "1" (true) or "0" (false) and inserts a Boolean.
 */
public class BooleanValidator implements IParameterValidator
{
    protected String  parameterName;
    protected short   returnCode;
    protected boolean nullValuesAllowed;

    public BooleanValidator(String parameterName, short returnCode, boolean nullValuesAllowed)
    {
        this.parameterName     = parameterName;
        this.returnCode        = returnCode;
        this.nullValuesAllowed = nullValuesAllowed;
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
        if (value.equals("1"))
            return Boolean.TRUE;
        if (value.equals("0"))
            return Boolean.FALSE;
        throw new ETillAbortOperation((short) 6, returnCode);
    }
}
