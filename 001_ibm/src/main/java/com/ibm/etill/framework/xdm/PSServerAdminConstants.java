package com.ibm.etill.framework.xdm;

/**
 * Constants of the PSServerAdmin XDM object and its query (none are needed: the column names are
 * written inline).
 */
public interface PSServerAdminConstants {
}
