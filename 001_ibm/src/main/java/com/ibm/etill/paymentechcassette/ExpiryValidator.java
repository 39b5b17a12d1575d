/*
 * Validates a card expiry. The numeric base validator is fixed to exactly six characters, and then
 * the last two characters are read as the month.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

/**
 * Accepts a card expiry as six digits YYYYMM with a month from 01 to 12.
 */
public class ExpiryValidator extends NumericStringValidator implements PaymentechConstants
{
    public ExpiryValidator(String parameter, short returnCode, boolean nullValuesAllowed)
    {
        super(parameter, returnCode, nullValuesAllowed, 6, 6, new Long(0), null);
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        String expiry = (String) super.validateValue(value);
        int month = Integer.parseInt(expiry.substring(4, 6));
        // For "202513" the month is 13 and the value is rejected with code 7. "202500" fails too,
        // because month 0 is below 1.
        if (month < 1 || month > 12)
            throw new ETillAbortOperation((short) 7, returnCode);
        return expiry;
    }
}
