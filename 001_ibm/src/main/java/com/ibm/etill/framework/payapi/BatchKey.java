package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.supervisor.GenericKey;

import java.util.Vector;

/**
 * A class that represents a key for the Batch object.
 */
public final class BatchKey extends GenericKey
{

        static final long serialVersionUID = -3375076759010528793L;

   private static String Copyright() {
      return " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
   }

   // ---------------------------------------------------------------------
   // Public methods
   // ---------------------------------------------------------------------
   /**
    * Constructor - creates a key for the Batch object.
    * @param mName The merchant name.
    * @param bNum The batch number.
    */
   public BatchKey(String mName, String bNum)
   {
      // Element order is fixed: index 0 is the merchant and index 1 is the batch number, as the
      // getters read them.
      keys = new Vector(2);
      keys.addElement(mName);
      keys.addElement(bNum);
      // The hash is computed once here, so the key's elements should not change after
      // construction.
      hashcodeValue = calculateHashCode();

   }

   /**
    * Get BatchKey's merchant name
    * @return String The merchant name.
    */
   public String getMerchantNumber()
   {
      return elementAt(0);
   }

   /**
    * Get BatchKey's batch number
    * @return String The batch number.
    */
   public String getBatchNumber()
   {
      return elementAt(1);
   }

   /**
    * Returns a string representing this key.
    * @return String The string representation of this key.
    */
   public String toString()
   {

      String s = new String("BatchKey: ");
      // The batch number is printed before the merchant, the reverse of the element order.
      s= new StringBuilder(s).append("BatchNumber= ").append(elementAt(1)).append(SEPARATOR).toString();
      s= new StringBuilder(s).append("MerchantName= ").append(elementAt(0)).append(SEPARATOR).toString();

      return s;
   }
}
