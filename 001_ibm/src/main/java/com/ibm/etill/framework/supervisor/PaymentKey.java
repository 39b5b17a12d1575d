package com.ibm.etill.framework.supervisor;

import java.util.Vector;

/**
 * Class: PaymentKey<br>
 * Specializes GenericKey to key cached payments by merchant, order and payment number.<br>
 * @see         GenericKey
 */
public class PaymentKey extends GenericKey
{

    static final long serialVersionUID = -8328772962562440839L;

/**
 * Copyright statement property
 */
    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }


/**
 * PaymentKey Constructor
 * @param merchantName java.lang.String
 * @param orderNumber java.lang.String
 * @param paymentNumber java.lang.String
 */
    public PaymentKey(String merchantName, String orderNumber,
                      String paymentNumber)
    {
        // Three values with a fixed order; equals and toString depend on it.
        keys  =  new Vector<String>(3, 0);

        // The order merchant, order, payment must match the indices used in toString.
        keys.addElement(merchantName);
        keys.addElement(orderNumber);
        keys.addElement(paymentNumber);

        // The key values are fixed after construction, so the hash is computed once.
        hashcodeValue  =  calculateHashCode();
    }


/**
 * String representation of the key
 * @return java.lang.String
 */

    public String toString()
    {
        String s  =  new String("PaymentKey: ");
        s  =  s + "MerchantName= " + elementAt(0) + SEPARATOR;
        s  =  s + "OrderNumber= " + elementAt(1) + SEPARATOR;
        s  =  s + "PaymentNumber= " + elementAt(2) + SEPARATOR;

        return s;
    }

}
