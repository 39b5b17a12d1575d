/*
 * Validates a country code. The base string validator first applies the length bounds and encoding
 * passed in, and then every character must be a letter, or validation aborts with code 6 and this
 * validator's return code.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Accepts a country code of letters only (for example "US"), in the length bounds given.
 */
public class CountryCodeValidator extends StringValidator implements PaymentechConstants
{
    public CountryCodeValidator(String parameter, short returnCode, boolean nullValuesAllowed,
                                int minLength, int maxLength, String encoding)
    {
        super(parameter, returnCode, nullValuesAllowed, minLength, maxLength, encoding);
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        String code = (String) super.validateValue(value);
        for (int i = 0; i < code.length(); i++)
        {
            // Character.isLetter accepts any Unicode letter, not only A to Z. For "U1" the check
            // fails at index 1.
            if (!Character.isLetter(code.charAt(i)))
                throw new ETillAbortOperation((short) 6, returnCode);
        }
        return code;
    }
}
