package com.ibm.etill.framework.xdm;

/**
 * Constants of the PSServerCassette XDM object and its query (none are needed: the column names are
 * written inline).
 */
public interface PSServerCassetteConstants {
}
