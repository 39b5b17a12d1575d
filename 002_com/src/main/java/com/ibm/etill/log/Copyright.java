package com.ibm.etill.log;

/**
 * The eTill Copyright declarations
 */

public final class Copyright {
    public static final String IBM_long = " (c) Copyright IBM Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with IBM Corp.";

    public static final String IBM_short = " (c) Copyright IBM Corporation 1997, 1998.";
}
