package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Validates a country code keyword: a string validator whose value must also be letters
 * (two-letter ISO code); otherwise 7 with the keyword's return code.
 */
public class CountryCodeValidationItem extends StringValidator {

    public CountryCodeValidationItem(String parameterName, short returnCode, boolean nullValuesAllowed,
                                     int minLength, int maxLength, String encoding) {
        super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, encoding);
    }

    protected Object validateValue(String value) throws ETillAbortOperation {
        super.validateValue(value);
        // Upper-casing comes first, so "us" passes and is returned as "US".
        String code = value.toUpperCase();
        for (int i = 0; i < code.length(); i++) {
            // Digits, spaces and accented letters are rejected. An empty value passes this loop,
            // so only the parent's length limits can stop it.
            if (code.charAt(i) < 'A' || code.charAt(i) > 'Z')
                throw new ETillAbortOperation((short) 7, returnCode);
        }
        return code;
    }
}
