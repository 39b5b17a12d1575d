package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Accepts a telephone number of up to 14 characters (the width of the AVS telephone field)
 * made of digits, blanks and the characters "-", "(" and ")".
 */
public class PhoneNumberValidator extends StringValidator implements PaymentechConstants
{
    public PhoneNumberValidator(String parameter, short returnCode, boolean nullValuesAllowed)
    {
        // Allows 1 to 14 characters in ISO8859_1.
        super(parameter, returnCode, nullValuesAllowed, 1, 14, "ISO8859_1");
    }

    protected Object validateValue(String value) throws ETillAbortOperation
    {
        String number = (String) super.validateValue(value);
        for (int i = 0; i < number.length(); i++)
        {
            // Any other character fails with code 6, for example '+' or '.'. "(555) 123-4567" is
            // 14 characters and passes.
            if ("0123456789 -()".indexOf(number.charAt(i)) < 0)
                throw new ETillAbortOperation((short) 6, returnCode);
        }
        return number;
    }
}
