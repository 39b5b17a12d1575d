package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

/**
 * Class: CassetteKey<br>
 * Specializes GenericKey to key cached cassettes by payment system name.<br>
 * @see         GenericKey
 */
final public class CassetteKey extends GenericKey {

    static final long serialVersionUID = -6957887641191195628L;

/**
 * Copyright statement property
 */
    private static String Copyright() {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF","CassetteKey.Copyright");
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","CassetteKey.Copyright");
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }

/**
 * CassetteKey Constructor
 * @param paymentSystemName java.lang.String
 */
    public CassetteKey(String paymentSystemName)
    {
       if (Trace.isAnyoneTracing())
          Trace.traceFunctionEntry("MPF","CassetteKey.CassetteKey");
        //CassetteKey has only one key
        keys  = new Vector<String>(2, 0);

        // Stored at index 0, which getPaymentSystemName reads.
        keys.addElement(paymentSystemName);


        // The key values are fixed after construction, so the hash is computed once.
        hashcodeValue  =  calculateHashCode();
       if (Trace.isAnyoneTracing())
          Trace.traceFunctionExit("MPF","CassetteKey.CassetteKey");
    }



/**
 * Payment system name get accessor
 * @return java.lang.String
 */

    public String getPaymentSystemName()
    {

      return elementAt(0);

    }



/**
 * String representation of the key
 * @return java.lang.String
 */

    public String toString()
    {

        String s  =  new String("CassetteKey: ");
        s = s + "PaymentSystemName= " + elementAt(0) + SEPARATOR;

        return s;
    }

}
