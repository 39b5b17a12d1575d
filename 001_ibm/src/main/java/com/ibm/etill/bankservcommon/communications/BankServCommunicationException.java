package com.ibm.etill.bankservcommon.communications;

import com.ibm.etill.bankservcommon.BankServException;

/**
 * Raised when the BankServ host cannot be reached or does not answer; the code given is the
 * secondary return code (300xx), reported under primary code 12.
 */
public class BankServCommunicationException extends BankServException {

    public BankServCommunicationException(short secondaryRC, String message, Exception exception) {
        // Primary code 12 is fixed here. Callers choose only the secondary code.
        super((short) 12, secondaryRC, message, exception);
    }
}
