package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The cassettes' and the framework's way to the framework admin objects (cassettes, payment
 * systems, accounts) kept in memory by the Framework*Admin classes.
 */
public final class Admin {

    private Admin() {
    }

    /**
     * The admin object of a cassette, or null.
     */
    public static CassetteAdmin getCassetteAdminObject(String cassetteName) {
        return FrameworkCassetteAdmin.obtainObject(cassetteName);
    }

    /**
     * The payment system of a cassette for a merchant, or null.
     */
    public static PaySystemAdmin getPaySystemAdminObject(String cassetteName, String merchantNumber) {
        return FrameworkPaySystemAdmin.obtainObject(cassetteName, merchantNumber);
    }

    /**
     * An account of a merchant for a cassette, or null.
     */
    public static AccountAdmin getAccountAdminObject(String cassetteName, String merchantNumber,
                                                     String accountNumber) {
        return FrameworkAccountAdmin.obtainObject(cassetteName, merchantNumber, accountNumber);
    }

    /**
     * All the accounts of a merchant for a cassette.
     */
    public static Enumeration getAccountAdminObjects(String cassetteName, String merchantNumber) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "Admin.getAccountAdminObjects");

        // A fresh Vector on each call holds the matches at call time, in getAllAccounts order.
        Vector accounts = new Vector();
        Enumeration e = FrameworkAccountAdmin.getAllAccounts().elements();
        while (e.hasMoreElements()) {
            AccountAdmin account = (AccountAdmin) e.nextElement();
            // The match is exact and case-sensitive. A null cassetteName or merchantNumber matches
            // nothing and does not throw.
            if (account.getCassetteName().equals(cassetteName)
                && account.getMerchantNumber().equals(merchantNumber)) {
                accounts.addElement(account);
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "Admin.getAccountAdminObjects");
        // When nothing matches, this is an empty enumeration, never null.
        return accounts.elements();
    }
}
