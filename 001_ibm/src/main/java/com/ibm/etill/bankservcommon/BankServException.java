package com.ibm.etill.bankservcommon;

/**
 * <p>
 * <code>BankServException</code> is a generic RunTime exception
 * </p>
 * 
 */
public class BankServException extends RuntimeException {

    private static String Copyright() {
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
    }

    /**
     * Return codes default to zero when one of the message-only constructors is used.
     */
    private short primaryRC = 0;
    private short secondaryRC = 0;
    private Exception exception = null;

/**
 * Create an BankServ Exception.
 */
public BankServException() {
    super("Bank Serv --- internal error");
}
/**
 * Create an BankServ Exception.
 * @param message 
 */
public BankServException(String message) {
    // The caller's text is wrapped in quotes after a fixed prefix, so getMessage() never returns
    // it bare.
    super("Bank Server --- internal error \n'"+message+"'");
}
/**
 * Create an BankServ Exception.
 * @param primaryRC
 * @param secondaryRC
 * @param message 
 * @param exception 
 */
public BankServException(short primaryRC, short secondaryRC, String message, Exception exception)
{
    super(message);
    this.primaryRC = primaryRC;
    this.secondaryRC = secondaryRC;
    this.exception = exception;
}
/**
 * Write Exception to string
 */
public String toString() {
    // The message line goes through super.toString(), so it carries this class name and the detail
    // text, not just getMessage().
    return "\n\tprimaryRC   = " + primaryRC + "\n\t" +
                         "secondaryRC = " + secondaryRC + "\n\t" +
                         "message     = " + super.toString() + "\n\t" +
                         "exception   = " + ((exception == null) ? "null" : exception.toString());
}
/**
 * Get Exception
 * @return java.lang.Exception
 */
public Exception getException() {
    return exception;
}
/**
 * Get primary Return Code
 */
public short getPrimaryRC() {
    return this.primaryRC;
}
/**
 * Get secondary Return Code
 */
public short getSecondaryRC() {
    return this.secondaryRC;
}
}
