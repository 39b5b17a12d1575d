package com.ibm.etill.bankservcommon.protocol;

/**
 * Helpers for the BankServ classes outside the protocol objects: the query string and
 * trace helpers of BSObject.
 */
public final class BankServUtils extends BSObject {

    /**
     * The class cannot be instantiated; callers use its inherited static helpers.
     */
    private BankServUtils() {
    }
}
