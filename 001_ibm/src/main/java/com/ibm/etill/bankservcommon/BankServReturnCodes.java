package com.ibm.etill.bankservcommon;

/**
 * Marker for the BankServ classes; their return codes are written inline.
 */
public interface BankServReturnCodes {
}
