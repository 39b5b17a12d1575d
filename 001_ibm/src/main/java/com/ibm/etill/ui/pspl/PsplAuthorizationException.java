/*
 * Signals that a screen exists but the given role may not view it; Pspl.getScreen throws it, and
 * it extends PsplException so existing handlers catch it.
 */
package com.ibm.etill.ui.pspl;

public class PsplAuthorizationException extends PsplException {
    private static final String COPYRIGHT =
        " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";

    public PsplAuthorizationException() {
        super();
    }

    /**
     * Builds the message from the screen ID and role, e.g. "Screen 'x' is not viewable by role
     * clerk".
     */
    public PsplAuthorizationException( String  screenID,
                                       String  role ) {
        super( "Screen '" + screenID + "' is not viewable by role " + role );
    }
}
