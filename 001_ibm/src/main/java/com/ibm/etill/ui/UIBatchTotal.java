/*
 * Holds one batch total for a merchant, built by copying every property of a PSBatchTotal and
 * adding merchantNumber. The key joins merchant number, currency and amount exponent, so totals
 * that share a key can be merged with combine. Combine sums the payment and credit counts and
 * amounts into this object. The getters read those sums back as int values.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;

// The UIBatchTotal class represents a batch total.  This class is used
// to display a list of batch totals for a merchant.
public class UIBatchTotal extends PSObject  implements UIConstants, PaymentCommandConstants
{
   /**
    * COPYRIGHT is the text of the copyright notice.
    */
   private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   private String merchantNumber;
   private String key;

   public UIBatchTotal(String merchantNumber, PSBatchTotal total)
   {
      this.merchantNumber = merchantNumber;
      this.setProperty(new PSProperty("merchantNumber", merchantNumber));
      // For example, merchant 1001 with currency USD and exponent 2 gives the key 1001:USD:2.
      key = merchantNumber + ":" + total.getCurrency() + ":" + total.getAmountExp10();
      Enumeration properties = total.getProperties();
      while (properties.hasMoreElements())
      {
         PSProperty psProperty = (PSProperty) properties.nextElement();
         this.setProperty(psProperty);
      }
   }

   /**
    * Adds the other total's counts and amounts into this one and leaves the other unchanged. Keys
    * are not compared, so the caller must pass a total with the same key. The sums are int and
    * wrap past Integer.MAX_VALUE.
    */
   public void combine(UIBatchTotal total)
   {
      int numPayments = total.getNumberOfPayments() + getNumberOfPayments();
      setProperty(new PSProperty("numberOfPayments",new Integer(numPayments)));

      int numCredits = total.getNumberOfCredits() + getNumberOfCredits();
      setProperty( new PSProperty("numberOfCredits",new Integer(numCredits)));

      int paymentTotal = total.getTotalPaymentAmount() + getTotalPaymentAmount();
      setProperty(new PSProperty("paymentAmount",new Integer(paymentTotal)));

      int creditTotal = total.getTotalCreditAmount() + getTotalCreditAmount();
      setProperty(new PSProperty("creditAmount",new Integer(creditTotal)));
   }

   public String getKey()
   {
      return key;
   }

   public String getMerchantNumber()
   {
      return merchantNumber;
   }

   /**
    * Each getter casts its property value to Integer. A missing property throws
    * NullPointerException, and a value of another type throws ClassCastException.
    */
   public int getNumberOfPayments()
   {
      return ((Integer)  getPropertyValue("numberOfPayments")).intValue();
   }

   public int getTotalPaymentAmount()
   {
      return ((Integer) getPropertyValue("paymentAmount")).intValue();
   }

   public int getNumberOfCredits()
   {
      return ((Integer) getPropertyValue("numberOfCredits")).intValue();
   }

   public int getTotalCreditAmount()
   {
      return ((Integer) getPropertyValue("creditAmount")).intValue();
   }
}
