package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.UnsupportedEncodingException;

/**
 * Inserts the value unchanged as bytes (one byte per char, ISO8859_1),
 * checking only its maximum length; a null maxLength means no limit.
 */
public class ByteArrayValidator extends ParameterValidator
{
    protected Integer maxLength = null;

    private static String ISO8859_1 = "ISO8859_1";

    public ByteArrayValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                              Integer maxLength)
    {
        super(parameterName, returnCode, nullValuesAllowed);
        this.maxLength = maxLength;
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        byte[] result;
        try
        {
            // Each char 0 to 255 becomes one byte, so the byte count equals the char count. A char
            // above 255 becomes '?'.
            result = value.getBytes(ISO8859_1);
        }
        catch (UnsupportedEncodingException e)
        {
            // ISO8859_1 is a charset every Java platform must support, so this branch is not
            // expected to run.
            throw new ETillFrameworkException(ISO8859_1 + " is not supported!");
        }
        // The limit is inclusive.
        if (maxLength != null && result.length > maxLength.intValue())
            throw new ETillAbortOperation((short) 5, returnCode);

        // For example, with maxLength 4, "abcd" is inserted as 4 bytes, and "abcde" fails with
        // code 5.
        return result;
    }
}
