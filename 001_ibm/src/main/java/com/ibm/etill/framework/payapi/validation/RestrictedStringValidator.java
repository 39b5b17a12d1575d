/*
 * Adds a list of forbidden characters to StringValidator's checks: once the encoding and length
 * checks pass, any excluded character found in the value aborts with code 7.
 */
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * A string that must not contain any of the excluded characters.
 */
public class RestrictedStringValidator extends StringValidator
{
    private char[] excludedCharacters;

    public RestrictedStringValidator(String parameterName, short returnCode,
                                     boolean nullValuesAllowed, int minLength, int maxLength,
                                     String encoding, String excludedCharString)
    {
        super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, encoding);
        // excludedCharString must not be null; an empty string excludes nothing.
        excludedCharacters = excludedCharString.toCharArray();
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        String result = (String) super.validateValue(value);
        // Each excluded character costs one scan of the value, so excluding "<>" rejects "a<b" on
        // '<'.
        for (int i = 0; i < excludedCharacters.length; i++)
        {
            if (result.indexOf(excludedCharacters[i]) >= 0)
                throw new ETillAbortOperation((short) 7, returnCode);
        }
        return result;
    }
}
