package com.ibm.etill.framework.supervisor;

/**
 * RCItem.java - Return Code item
 * Holds one return code of a ReturnCodeStructure.
 *
 */
public class RCItem {

    // Return code
    protected short returnCode;

    /**
     * The code is stored as given, with no range check.
     */
    public RCItem(short rc) {
        returnCode = rc;
    } // end RCItem constructor

    public final short getReturnCode() {
        return returnCode;
    } // end getReturnCode

} // end RCItem.java
