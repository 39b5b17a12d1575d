package com.ibm.etill.framework.xdm;

/**
 * Constants of the XDM query requests (none are needed: the column names are written inline).
 */
public interface QueryRequestConstants {
}
