/*
 * Wraps a PSBatch so the UI can treat it as a PSObject and ask it which actions are allowed.
 * Property lookups go to the batch first. Simple getters forward to it. The payment and credit
 * lists are rewrapped as UIPayment and UICredit objects, and the isSettleable, isDeleteable,
 * isPurgeable and isForceable flags are read from the batch's state.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;
import java.util.Vector;

// The UIBatch class represents a batch
public class UIBatch extends PSObject  implements UIConstants, PaymentCommandConstants
{
   /**
    * COPYRIGHT is the text of the copyright notice.
    */
   private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   /**
    * Set once in the constructor; a null batch makes every accessor below throw
    * NullPointerException.
    */
   private PSBatch psBatch = null;

   public UIBatch(PSBatch batch)
   {
      psBatch = batch;
      // objectName is inherited from PSObject.
      objectName = "UIBatch";
   }

   /**
    * The batch's property wins; the object's own inherited properties are consulted only when the
    * batch returns null for that ID.
    */
   public PSProperty getProperty(String propertyID)
   {
      PSProperty psProp = psBatch.getProperty(propertyID);
      if (psProp == null)
         psProp = super.getProperty(propertyID);
      return psProp;
   }

   public String getMerchantNumber()
   {
      return psBatch.getMerchantNumber();
   }
   public String getBatchNumber()
   {
      return psBatch.getBatchNumber();
   }
   public String getAccountNumber()
   {
      // The account number is the batch's merchant account.
      return psBatch.getMerchantAccount();
   }
   public String getPaymentType()
   {
      return psBatch.getPaymentType();
   }
   public int getNumberOfPayments()
   {
      return psBatch.numberOfPayments();
   }
   public int getNumberOfCredits()
   {
      return psBatch.numberOfCredits();
   }

   /**
    * Builds a new vector on each call, in the batch's enumeration order; an empty batch gives an
    * empty vector.
    */
   public Vector getUIPayments()
   {
      Vector payments = new Vector();
      Enumeration paymentsEnum = psBatch.enumeratePayments();
      while ( paymentsEnum.hasMoreElements() )
      {
         PSPayment psPayment =(PSPayment)paymentsEnum.nextElement();
         UIPayment payment = new UIPayment( psPayment );
         payments.addElement(payment);
      }
      return payments;
   }
   public Vector getUICredits()
   {
      Vector credits = new Vector();
      Enumeration creditsEnum = psBatch.enumerateCredits();
      while ( creditsEnum.hasMoreElements() )
      {
         PSCredit psCredit =(PSCredit)creditsEnum.nextElement();
         UICredit credit = new UICredit( psCredit );
         credits.addElement(credit);
      }
      return credits;
   }

   /**
    * Unlike payments and credits, the totals are returned as raw PSBatchTotal objects, not
    * wrapped.
    */
   public Vector getTotals()
   {
      Vector totals = new Vector();
      Enumeration totalsEnum = psBatch.enumerateBatchTotals();
      while ( totalsEnum.hasMoreElements() )
      {
         totals.addElement((PSBatchTotal)totalsEnum.nextElement());
      }
      return totals;
   }

   /**
    * Both conditions must hold: an open batch without merchant control, or a merchant-controlled
    * batch in any other state, is not settleable.
    */
   public boolean isSettleable()
   {
      if(   (psBatch.getState().equals("batch_open") ) &&
            psBatch.getMerchantControl() )
         return true;
      else
         return false;
   }

   /**
    * Only a batch in state batch_closed can be deleted; an open batch returns false.
    */
   public boolean isDeleteable()
   {
      if( psBatch.getState().equals("batch_closed") )
         return true;
      else
         return false;
   }

   public boolean isPurgeable()
   {
      return psBatch.getPurgeAllowed();
   }

   public boolean isForceable()
   {
      return psBatch.getForceAllowed();
   }
}
