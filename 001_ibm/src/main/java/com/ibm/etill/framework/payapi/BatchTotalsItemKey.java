package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.supervisor.GenericKey;

import java.io.Serializable;
import java.util.Vector;

/** The BatchTotalsItemKey is used as a key for BatchTotalsItems,
    made of the currency and the amount exponent.
 */
public final class BatchTotalsItemKey
	extends GenericKey
   implements Serializable
{
   static final long serialVersionUID = -588794274849988511L;

   private static String Copyright()
   {
      return( " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems." );
   }

  /**
    Constructs a BatchTotalsItemKey
    <P>
	 *
	 *	@param	currency	The currency
	 *	@param   amountExp10	The amount exponent
  */
   public BatchTotalsItemKey(short currency, int amountExp10)
   {
      // The key is held as two strings in the order currency, amount exponent; getCurrency and
      // getAmountExp10 read them back by position 0 and 1.
      keys = new Vector<>(2);
      keys.addElement(Short.toString(currency));
      keys.addElement(Integer.toString(amountExp10));

      // The hash is computed once here, so the key must not be changed afterwards unless
      // sethashCodeValue is called.
      hashcodeValue = calculateHashCode();
   }

  /**
    Constructs a BatchTotalsItemKey
    <P>
	 *
	 *	@param	currency	The currency
	 *	@param   amountExp10	The amount exponent
  */
   public BatchTotalsItemKey(Short currency, Integer amountExp10)
   {
      keys = new Vector<>(2);
      // Unlike the short/int constructor, this one throws if either argument is null.
      keys.addElement(currency.toString());
      keys.addElement(amountExp10.toString());

      hashcodeValue = calculateHashCode();
   }

/**
 *   Returns the currency
 *
 *   @return   short   currency
 */
   public short getCurrency()
   {
      return(Short.parseShort(elementAt(0)));
   }

/**
 *   Returns the amountExp10
 *
 *   @return   int   amountExp10
 */
   public int getAmountExp10()
   {
      return(Integer.parseInt(elementAt(1)));
   }

/**
  Returns a String representation of this BatchTotalsItemKey object.
  <P>
  @return String A formatted String which details the BatchTotalsItemKey fields.
  */
   public String toString()
   {
      String s = new String("BatchTotalsItemKey: ");
      s = s + "Currency= " + elementAt(0) + SEPARATOR;
      s = s + "Amount= " + elementAt(1) + SEPARATOR;

      return(s);
   }

/**
	*  Forces a new hashcode value to be calculated.
	*/
	public void sethashCodeValue()
   {
     // Uses calculateHashCode11 rather than the calculateHashCode used by the constructors.
     hashcodeValue = calculateHashCode11();
   }
}
