package com.ibm.etill.framework.payapi;

import java.io.Serializable;

/** The BatchTotalsItem is used to hold information about
    payments and credits per currency and amount exponent.
 */
public final class BatchTotalsItem
   implements Serializable
{
   static final long serialVersionUID = 1015827059034326376L;

   private static String Copyright()
   {
      return( " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems." );
   }

   /**
    * Starts at -1 and is only set by the constructor, so every item carries the currency it was
    * created with.
    */
   private short currency = -1;
   private int amountExp10 = -1;

   private int numberOfPayments = 0;
   private int numberOfCredits = 0;
   private int paymentTotal = 0;
   private int creditTotal = 0;

/**
 *   Creates an empty BatchTotalsItem
 *
 *   @param   currency	 The currency of this item
 *   @param   amountExp10	 The amount exponent of this item
 */
  public BatchTotalsItem(short currency, int amountExp10)
  {
    this.currency = currency;
    this.amountExp10 = amountExp10;
  }

/**
 *   Adds a new payment to this item
 *
 *   @param   amount	 The amount of the payment
 */
   public void addPayment(int amount)
   {
      numberOfPayments++;
      // The total is an int, so large batches can overflow and wrap without any error.
      paymentTotal += amount;
   }

/**
 *   Removes a payment from this item
 *
 *   @param   amount	 The amount of the payment
 *
 *   @return   boolean   true if the item is empty, false if there still is some data left
 */
    public boolean removePayment(int amount)
   {
      // Nothing stops the count or total going below zero; removing more than was added leaves a
      // negative item that is not reported as deletable.
      numberOfPayments--;
      paymentTotal -= amount;

      // True only when both counts and both totals are zero, so a caller can drop the item once
      // its last payment and credit are gone.
      return(deletableItem());
   }

/**
 *   Adds a new credit to this item
 *
 *   @param   amount	 The amount of the credit
 */
   public void addCredit(int amount)
   {
      numberOfCredits++;
      this.creditTotal += amount;
   }

/**
 *   Removes a credit from this item
 *
 *   @param   amount	 The amount of the credit
 *
 *   @return   boolean   true if the item is empty, false if there still is some data left
 */
   public boolean removeCredit(int amount)
   {
      numberOfCredits--;
      this.creditTotal -= amount;

      return(deletableItem());
   }

   /**
	*   Check if this item can be deleted
	*
	*   @return   boolean   True if there is no information for this currency and amount
	*/
   private boolean deletableItem()
   {
      // The totals are checked as well as the counts, so removing a payment with a different
      // amount than was added keeps the item alive. For example, add 500 then remove 400: count 0,
      // total 100, not deletable.
      return(numberOfCredits == 0 && numberOfPayments == 0 && paymentTotal == 0 && creditTotal == 0);
   }

   /**
	*   Returns the currency stored in this item
	*
	*   @return   short   Currency stored in this item
	*/
   public short getCurrency()
   {
      return(currency);
   }

   /**
	*   Returns the amountExp10 stored in this item
	*
	*   @return   int   Amount exp 10 stored in this item
	*/
   public int getAmountExp10()
   {
      return(amountExp10);
   }

   /**
	*   Returns the number of payments included in this item
	*
	*   @return   int   number of payments included in this item
	*/
   public int getNumberOfPayments()
   {
      return(numberOfPayments);
   }

   /**
	*   Returns the number of credits included in this item
	*
	*   @return   int   number of credits included in this item
	*/
   public int getNumberOfCredits()
   {
      return(numberOfCredits);
   }


   /**
	*   Returns the total amount of payments included in this item
	*
	*   @return   int   total amount of payments included in this item
	*/
   public int getPaymentTotal()
   {
      return(paymentTotal);
   }

   /**
	*   Returns the total amount of credits included in this item
	*
	*   @return   int   total amount of credits included in this item
	*/
   public int getCreditTotal()
   {
      return(creditTotal);
   }
}
