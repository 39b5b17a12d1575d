package com.ibm.etill.bankservcommon;

/**
 * Constants shared by the BankServ classes.
 */
public interface BankServConstants {

    /** Line separator used in the toString dumps and trace output. */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
