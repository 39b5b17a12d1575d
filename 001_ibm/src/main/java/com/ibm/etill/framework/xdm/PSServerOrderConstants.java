package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.clientapi.XDMConstants;

/**
 * Constants of the PSServerOrder XDM object and its query: the XDM state names (orderStates).
 */
public interface PSServerOrderConstants extends XDMConstants {
}
