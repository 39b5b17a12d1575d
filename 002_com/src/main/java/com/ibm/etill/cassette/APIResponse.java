package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.FrameworkRCItem;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.supervisor.RCItem;

/**
 API Response object.  Contains information returned in response
 to a Payment Operation.
 */
public final class APIResponse extends CassetteResponse {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    // Member variables
    private ReturnCodeStructure returnCodes;

    // Member methods

    /**
     Constructor
     @param conn ETillConnection
     */
    public APIResponse
    (ETillConnection conn){
        super(conn);
    }

    /**
     Set the primary and secondary return codes.

     @param primaryRC short The primary return code
     @param secondaryRC short The secondary return code
     */
    public void setReturnCodes(short primaryRC, short secondaryRC)
    {
        // The structure is created lazily by whichever setter runs first, so the setters may be
        // called in any order.
        if (returnCodes == null)
            returnCodes = new ReturnCodeStructure();

        returnCodes.setPrimaryRC(primaryRC);
        returnCodes.setSecondaryRC(secondaryRC);
    }

    public void setReturnCodes(FrameworkRCItem primaryRC, RCItem secondaryRC) {

        if (returnCodes == null)
            returnCodes = new ReturnCodeStructure();

        returnCodes.setPrimaryRC(primaryRC);
        // The cast throws ClassCastException if the RCItem passed is not a FrameworkRCItem.
        returnCodes.setSecondaryRC((FrameworkRCItem) secondaryRC);
    }

    public short getPrimaryRC() {
        // Returns -1 when no return codes or message were ever set. If only setReturnMessage ran,
        // the structure exists but its codes may be unset.
        if (returnCodes != null)
            return returnCodes.getPrimaryRC().getReturnCode();
        else
            return -1;
    }

    public short getSecondaryRC() {
        if (returnCodes != null)
            return returnCodes.getSecondaryRC().getReturnCode();
        else
            return -1;
    }

    public void setReturnMessage(byte[] message) {

        if (returnCodes == null)
            returnCodes = new ReturnCodeStructure();

        returnCodes.message = message;
    }

    public byte[] getReturnMessage() {
        // Null here means neither codes nor a message were set.
        if (returnCodes != null)
            return returnCodes.message;
        else
            return null;
    }

    /**
     * Method getReturnCodeStructure
     *
     * @return ReturnCodeStructure
     */
    public ReturnCodeStructure getReturnCodeStructure() {
        // May be null if no setter has run.
        return returnCodes;
    }
}
