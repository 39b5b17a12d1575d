package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Validates a state keyword: a string validator whose value must also be a US postal state
 * abbreviation (states, DC, territories, military); otherwise 7 with the keyword's return code.
 */
public class StateCodeValidationItem extends StringValidator {

    /**
     * The list starts and ends with a space so that every entry, the first and last included, has
     * a space on each side.
     */
    private static final String STATES =
        " AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH"
        + " NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY AS GU MP PR VI FM MH PW AA AE AP ";

    public StateCodeValidationItem(String parameterName, short returnCode, boolean nullValuesAllowed,
                                   int minLength, int maxLength, String encoding) {
        super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, encoding);
    }

    protected Object validateValue(String value) throws ETillAbortOperation {
        super.validateValue(value);
        String code = value.toUpperCase();
        // Padding the code with spaces means single letters fail: "A" becomes " A ", which is not
        // in the list. Lower case is accepted through toUpperCase.
        if (STATES.indexOf(" " + code + " ") < 0)
            throw new ETillAbortOperation((short) 7, returnCode);
        return code;
    }
}
