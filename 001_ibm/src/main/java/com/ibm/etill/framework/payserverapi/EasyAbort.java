package com.ibm.etill.framework.payserverapi;

/**
 * Ends the processing of a servlet command with the return codes to send back.
 */
public class EasyAbort extends Exception
{
    public short rc1;
    public short rc2;

    public EasyAbort(short rc1, short rc2)
    {
        // The message carries both codes, for example "rc1=4 rc2=400".
        super("rc1=" + rc1 + " rc2=" + rc2);
        this.rc1 = rc1;
        this.rc2 = rc2;
    }
}
