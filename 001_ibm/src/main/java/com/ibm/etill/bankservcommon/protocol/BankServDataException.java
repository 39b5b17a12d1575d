package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServException;

/**
 * Raised when a BankServ message field or response is not valid; the code given is the
 * secondary return code (30009 for bad data), reported under primary code 15.
 */
public class BankServDataException extends BankServException {

    public BankServDataException(short secondaryRC, String message, Exception exception) {
        // Primary code 15 is fixed. Callers choose only the secondary code, such as 30009.
        super((short) 15, secondaryRC, message, exception);
    }
}
