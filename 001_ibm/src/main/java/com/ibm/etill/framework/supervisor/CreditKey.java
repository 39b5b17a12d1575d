package com.ibm.etill.framework.supervisor;

import java.util.Vector;

/**
 * Class: CreditKey<br>
 * Specializes GenericKey to key cached credits by merchant, order and credit number.<br>
 * @see         GenericKey
 */
public class CreditKey extends GenericKey {

    static final long serialVersionUID = -5896371325672997151L;

/**
 * Copyright statement property
 */
    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }


/**
 * CreditKey Constructor
 * @param merchantName java.lang.String
 * @param orderNumber java.lang.String
 * @param creditNumber java.lang.String
 */
    public CreditKey(String merchantName, String orderNumber,
			String creditNumber)
    {
        // Exactly three values; equals compares keys by both count and position.
        keys = new Vector<String>(3, 0);

        // The order merchant, order, credit must match the indices that toString uses.
        keys.addElement(merchantName);
        keys.addElement(orderNumber);
        keys.addElement(creditNumber);

        // The key values are fixed after construction, so the hash is computed once.
        hashcodeValue = calculateHashCode();
    }


/**
 * String representation of the key
 * @return java.lang.String
 */

    public String toString() {
        String s  =  new String("CreditKey: ");
        s = s + "MerchantName= " + elementAt(0) + SEPARATOR;
        s = s + "OrderNumber= " + elementAt(1) + SEPARATOR;
        s = s + "CreditNumber= " + elementAt(2) + SEPARATOR;

        return s;
    }

}
