package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

import java.io.UnsupportedEncodingException;

/**
 * Inserts the value unchanged as bytes (one byte per char, ISO8859_1),
 * checking only its maximum length; a null maxLength means no limit.
 */
public class ByteArrayValidator implements IParameterValidator
{
    protected String  parameterName;
    protected short   returnCode;
    protected boolean nullValuesAllowed;
    protected Integer maxLength = null;

    private static String ISO8859_1 = "ISO8859_1";

    public ByteArrayValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                              Integer maxLength)
    {
        this.parameterName     = parameterName;
        this.returnCode        = returnCode;
        this.nullValuesAllowed = nullValuesAllowed;
        this.maxLength         = maxLength;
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

        byte[] result;
        try
        {
            result = values[0].getBytes(ISO8859_1);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ETillFrameworkException(ISO8859_1 + " is not supported!");
        }
        // The limit is inclusive.
        if (maxLength != null && result.length > maxLength.intValue())
            throw new ETillAbortOperation((short) 5, returnCode);

        resultTable.put(name, result);
        return result;
    }
}
