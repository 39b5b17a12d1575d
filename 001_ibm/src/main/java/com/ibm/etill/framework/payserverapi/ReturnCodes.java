package com.ibm.etill.framework.payserverapi;

/**
 * The outcome of a servlet command: primary and secondary return codes, the message bytes a
 * payment command may return, and the cassette that answered.
 */
public class ReturnCodes
{
    public short rc1;
    public short rc2;
    /**
     * message and cassetteName stay null unless a command sets them; the getters return the same
     * fields.
     */
    public byte[] message = null;
    public String cassetteName = null;

    public ReturnCodes(short rc1, short rc2)
    {
        this.rc1 = rc1;
        this.rc2 = rc2;
    }

    public short getPrimaryRC()
    {
        return rc1;
    }

    public short getSecondaryRC()
    {
        return rc2;
    }

    public String getCassetteName()
    {
        return cassetteName;
    }
}
