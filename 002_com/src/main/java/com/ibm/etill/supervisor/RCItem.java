package com.ibm.etill.supervisor;

/**
 * RCItem.java - Return Code item
 * Base class for return code objects.
 *
 */


public abstract class RCItem {

    // ITEMS

    // Return code
    protected short returnCode;

    ////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////

    public RCItem(short rc) {

        // Subclasses carry a fixed short return code, set once here.
        returnCode = rc;

    } // end RCItem constructor



    ////////////////////////////////////////////////////
    // Accessor to return code
    ////////////////////////////////////////////////////
    public final short getReturnCode() {

        // Declared final so every subclass reports the code given at construction.
        return returnCode;

    } // end getReturnCode


} // end RCItem.java
