/*
 * Checks a numeric keyword in two stages: StringValidator decodes it and checks its length, then
 * this class parses it as a long and applies the optional inclusive bounds. Each failure is logged
 * before the abort, and the digit string itself is inserted.
 */
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * A string of digits that parses as a long within optional inclusive bounds.
 * The string, not the number, is inserted.
 */
public class NumericStringValidator extends StringValidator
{
    private static String ISO8859_1 = "ISO8859_1";

    protected Long minValue;
    protected Long maxValue;

    public NumericStringValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                                  int minLength, int maxLength, Long minValue, Long maxValue)
    {
        super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, ISO8859_1);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        // The cast holds because StringValidator.validateValue returns the string it was given.
        String stringResult = (String) super.validateValue(value);
        long result;
        try
        {
            // A leading minus parses, so "-5" is left to the bounds; "1.5", or a value beyond
            // Long.MAX_VALUE, aborts with code 6.
            result = Long.parseLong(stringResult);
        }
        catch (NumberFormatException nfe)
        {
            ErrorLog.logError("PMFramework", "0109", null, parameterName, stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        // A null bound is skipped; with minValue 1, the value "0" logs 0110 and aborts with code
        // 7.
        if (minValue != null && result < minValue.longValue())
        {
            ErrorLog.logError("PMFramework", "0110", null, parameterName, stringResult,
                              minValue.toString());
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        if (maxValue != null && result > maxValue.longValue())
        {
            ErrorLog.logError("PMFramework", "0111", null, parameterName, stringResult,
                              maxValue.toString());
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        // Returning the string keeps leading zeros, so "007" is inserted as "007" and not as 7.
        return stringResult;
    }
}
