package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Base of the validators: one value, not empty unless null values are allowed; the
 * subclass checks and converts the value in validateValue.
 */
public abstract class ParameterValidator implements IParameterValidator
{
    protected String  parameterName;
    protected short   returnCode;
    protected boolean nullValuesAllowed;

    protected ParameterValidator(String parameterName, short returnCode, boolean nullValuesAllowed)
    {
        this.parameterName     = parameterName;
        this.returnCode        = returnCode;
        this.nullValuesAllowed = nullValuesAllowed;
    }

    /**
     * The values are checked in order: the count, then emptiness, then decode, then validateValue.
     * Only a value that passes all of these is inserted.
     */
    public Object validateAndInsert(String[] values, ParameterTable resultTable,
                                    String overrideParameterName)
    throws ETillAbortOperation
    {
        // A repeated keyword (e.g. HOLD.2) is inserted under its own name.
        String name = (overrideParameterName != null) ? overrideParameterName : parameterName;

        // The count is checked before emptiness, so two empty values still give code 54.
        if (values.length > 1)
            throw new ETillAbortOperation((short) 54, returnCode);
        // An empty array is treated as a framework error, not as a bad request.
        if (values.length == 0)
            throw new ETillFrameworkException();

        // An empty value counts as a null value.
        if (values[0] == null || values[0].length() == 0)
        {
            if (nullValuesAllowed)
            {
                // The name is inserted with a null value, and decode and validateValue are
                // skipped.
                resultTable.put(name, null);
                return null;
            }
            throw new ETillAbortOperation((short) 24, returnCode);
        }

        // decode runs first, so its failures, such as too many bytes, come before any check in
        // validateValue.
        Object result = validateValue(decode(values[0]));
        resultTable.put(name, result);
        return result;
    }

    /**
     * The keyword value as validateValue takes it; unchanged unless a subclass decodes it.
     */
    protected String decode(String value) throws ETillAbortOperation
    {
        return value;
    }

    /**
     * Checks the value and returns what is inserted.
     */
    protected abstract Object validateValue(String value) throws ETillAbortOperation;
}
