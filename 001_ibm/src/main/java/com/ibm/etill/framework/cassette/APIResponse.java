package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;

/**
 * Response to a Payment API request: the return codes and message the cassette sets.
 */
public final class APIResponse extends CassetteResponse
{
    private ReturnCodeStructure returnCodes;

    public APIResponse(ETillConnection connection)
    {
        super(connection);
    }

    /**
     * Both codes are always set together. A second call overwrites the first pair and keeps the
     * message.
     */
    public void setReturnCodes(short primaryRC, short secondaryRC)
    {
        // The structure is created by whichever setter runs first.
        if (returnCodes == null)
            returnCodes = new ReturnCodeStructure();

        returnCodes.setPrimaryRC(primaryRC);
        returnCodes.setSecondaryRC(secondaryRC);
    }

    /**
     * @return the primary return code, or -1 if none was set.
     */
    public short getPrimaryRC()
    {
        // A code of -1 that was really set cannot be told apart from no code.
        if (returnCodes != null && returnCodes.getPrimaryRC() != null)
            return returnCodes.getPrimaryRC().getReturnCode();
        else
            return -1;
    }

    /**
     * @return the secondary return code, or -1 if none was set.
     */
    public short getSecondaryRC()
    {
        if (returnCodes != null && returnCodes.getSecondaryRC() != null)
            return returnCodes.getSecondaryRC().getReturnCode();
        else
            return -1;
    }

    /**
     * Setting only the message leaves both codes unset, so the getters still answer -1.
     */
    public void setReturnMessage(byte[] message)
    {
        if (returnCodes == null)
            returnCodes = new ReturnCodeStructure();

        // The array is kept as passed, not copied.
        returnCodes.message = message;
    }

    /**
     * @return the return codes, or null if no setter has run.
     */
    public ReturnCodeStructure getReturnCodeStructure()
    {
        return returnCodes;
    }
}
