/*
 * Maps a keyword value of "1" to Boolean.TRUE and "0" to Boolean.FALSE; any other text, such as
 * "true" or " 1", aborts with code 6.
 */
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * Accepts exactly "1" (true) or "0" (false) and inserts a Boolean.
 */
public class BooleanValidator extends ParameterValidator
{
    public BooleanValidator(String parameterName, short returnCode, boolean nullValuesAllowed)
    {
        super(parameterName, returnCode, nullValuesAllowed);
    }

    /**
     * Never receives an empty or null value, because validateAndInsert handles those first.
     */
    protected Object validateValue(String value) throws ETillAbortOperation
    {
        if (value.equals("1"))
            return Boolean.TRUE;
        if (value.equals("0"))
            return Boolean.FALSE;
        throw new ETillAbortOperation((short) 6, returnCode);
    }
}
