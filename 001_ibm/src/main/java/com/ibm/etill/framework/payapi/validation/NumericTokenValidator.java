/*
 * Checks identifiers such as order numbers: StringValidator's checks with a length of 1 to 9 and
 * null values refused, then a leading-zero check and a parse as a long. The digit string is
 * inserted.
 */
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * A positive decimal token of 1 to 9 digits with no leading zero
 * (merchant, order, payment, credit, account and batch numbers).
 */
public class NumericTokenValidator extends StringValidator
{
    private static String ISO8859_1 = "ISO8859_1";

    public NumericTokenValidator(String parameterName, short returnCode)
    {
        // At most 9 digits, so 999999999 is the maximum value
        super(parameterName, returnCode, false, 1, 9, ISO8859_1);
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        String stringResult = (String) super.validateValue(value);
        long result;

        // This rejects "0" itself as well as "012", so the smallest token accepted is "1".
        if (stringResult.startsWith("0"))
        {
            ErrorLog.logError("PMFramework", "0160", null, parameterName, stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        try
        {
            // Nine characters always fit in a long, so only non-digits such as "12a" fail here.
            result = Long.parseLong(stringResult);
        }
        catch (NumberFormatException nfe)
        {
            ErrorLog.logError("PMFramework", "0109", null, parameterName, stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        // A leading minus gets past the zero check and the parse, so "-12" is caught here with
        // code 7.
        if (result < 0)
        {
            ErrorLog.logError("PMFramework", "0110", null, parameterName, stringResult, "0");
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        return stringResult;
    }
}
