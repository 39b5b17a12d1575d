package com.ibm.etill.framework.supervisor;

import java.util.Vector;

/**
 * Class: AccountKey<br>
 * Specializes GenericKey to key cached accounts by merchant and account number.<br>
 * @see         GenericKey
 */
final public class AccountKey extends GenericKey {

    static final long serialVersionUID = 7699698887752726635L;

/**
 * Copyright statement property
 */
    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }


/**
 * AccountKey Constructor
 * @param merchantName java.lang.String
 * @param accountNumber java.lang.String
 */
    public AccountKey(String merchantName, String accountNumber) {
        // Only two slots are needed, and a zero increment grows the vector by doubling if more are
        // ever added.
        keys = new Vector<String>(2, 0);

        // Element order matters: equals compares position by position, so merchant must stay at
        // index 0 and account number at index 1.
        keys.addElement(merchantName);
        keys.addElement(accountNumber);

        // The key values are fixed after construction, so the hash is computed once.
        hashcodeValue = calculateHashCode();
    }


/**
 * String representation of the key
 * @return java.lang.String
 */

    public String toString() {
        String s = new String("AccountKey: ");
        // The account number is printed first even though it is stored second, so the indices here
        // must track the constructor's order.
        s = s + "AccountNumber= " + elementAt(1) + SEPARATOR;
        s = s + "MerchantName= " + elementAt(0) + SEPARATOR;

        return s;
    }

}
