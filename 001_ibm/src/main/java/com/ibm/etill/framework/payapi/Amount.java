package com.ibm.etill.framework.payapi;

import java.io.Serializable;

/**
 *  <code>Amount</code> provides information to the Framework and functions
 *  regarding the amount of a monetary transaction.  
 *
 */
public final class Amount implements Serializable
{
    /**
     * Serialized form depends on this ID, so keep it fixed while the fields stay compatible.
     */
    static final long serialVersionUID = 1615575048852517343L;
	private static String Copyright (){ return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp." ;}
	/**
     *  @serial ISO 4217 Currency Code, e.g., US Dollars = 840; see MoneyConstants
     */
	private short currency = 0;
 	/**
     *  @serial see amountExp10
     */
	private int amount = 0 ;
 	/**
     *  @serial amount * (10 to amountExp10) is the monetary value of the amount of the order. <n>.<nn> for US Dollar.
     */
	private int amountExp10 = 0 ;
       
   /**
    *  Builds an instance of <code>Amount</code>
    *  @param icurrency an integer representation of the currency, ISO 4217
    *  @param iamount the amount of the currency to transact
    *  @param iamountExp10 amount * (10 to amountExp10) is the monetary value of  
    * the amount of the order. <n>.<nn> for US Dollar.
  */
	public Amount (short icurrency, int iamount, int iamountExp10)
	{
		// Values are stored as given with no range checks, so a negative amount or exponent is
		// accepted.
		currency = icurrency;
		amount = iamount;
		amountExp10 = iamountExp10;
	
	} // end of Amount

  /**
   * Builds an instance of <code>Amount</code> from string representations
   * of the currency, the amount and amountExp10; each is parsed as an integer.
	*/

   public Amount (String icurrency, String iamount, String iamountExp10)
   {
      // Integer.parseInt throws NumberFormatException on null or non-numeric text; the cast to
      // short then keeps only the low 16 bits, so "70000" becomes 4464.
      currency = (short)Integer.parseInt( icurrency );
      amount = Integer.parseInt( iamount );
      amountExp10 = Integer.parseInt( iamountExp10 );

   } // end of Amount

   /**
    *  getCurrency
    *
    *  @return the ISO 4217 currency code
    */
 
   public short getCurrency ( )
   {
      // getcurrency, getamount and getamountExp10 return the same fields as the capitalised
      // getters below.
      return( currency );
   
   } // end of getCurrency

  
   /**
    * getcurrency
    *
    *  @return the ISO 4217 currency code
    */
 
   public short getcurrency ( )
   {
   		return( currency );
   
   } // end of getcurrency

  
   /**
    * getAmount
    *
    *  @return the amount of the currency to transact
    */
 
   public int getAmount ( )
   {
   	  return amount;
   
   } // end of getAmount

  
   /**
    * getamount
    *
    *  @return the amount of the currency to transact
    */
 
   public int getamount ( )
   {
   	  return( amount );
   
   } // end of getamount

  
   /**
    * getAmountExp10
    *
    *  @return the value of amountExp10
    */
 
   public int getAmountExp10 ( )
   {
   	  return amountExp10;
   
   } // end of getAmountExp10

   /**
    * getamountExp10
    *
    *  @return the value of amountExp10
    */
 
   public int getamountExp10 ( )
   {
   	  return( amountExp10 );
   
   } // end of getamountExp10

   
   /**
    * getCurrencyAsString
    *
    *  @return a string representation of the ISO 4217 currency code; 
    * e.g., US Dollar returns 840.
    */
 
   public String getCurrencyAsString ( )
   {
   	  return currencyAsString( currency );
   
   } // end of getCurrencyAsString

   /**
    * getcurrencyAsString
    *
    *  @return a string representation of the ISO 4217 currency code;
    * e.g., US Dollar returns 840.
    */
 
   public String getcurrencyAsString ( )
   {
   	  return( currencyAsString( currency ) );
   
   } // end of getcurrencyAsString

   
   /**
    * currencyAsString
    *
    * @param currency  Currency Code, e.g., US Dollars = 840; ISO 4217 (Master 
    * Currencies)
    *
    *  @return a string representation of the ISO 4217 currency code,
    * left-padded with zeros to three digits;
    * e.g., US Dollar would return "840".
    */
 
   public static String currencyAsString ( short currency )
   {
   	String returning = String.valueOf( currency );

   	// Pads to three digits, so a code of 36 gives "036" and 5 gives "005"; codes of three or more
   	// digits are returned unchanged.
   	if ( returning.length() < 3 )
   	{
   		returning =
   		   new StringBuffer().append(new String ("000").
   		     substring( 0, 3-returning.length() )).append(returning).toString();
   	}

   	return returning;
   
   } // end of currencyAsString

   /**
    * currencyMatch
    *
    * @param arg  the reference Amount to compare to "this" instance; an Amount 
    * is a match when its currency and amountExp10 are the same.
    *
    *  @return true if "this" Amount matches, "arg", otherwise return false.
    */
 
   public boolean currencyMatch( Amount arg )
   {
   	  // Only currency and exponent are compared, not the amount, so 1000 and 5 with the same
   	  // currency and exponent match; a null arg throws NullPointerException.
   	  return( arg.getCurrency() == currency &&
   	  	  arg.getAmountExp10() == amountExp10 );
   
   } // end of currencyMatch

   /**
    * toString
    *
    *  @return a string representation of an Amount.
    */
 
   public String toString ( )
   {
   	  // Output ends with the platform line separator; 1999, -2, 840 gives "AMOUNT = 1999 *
   	  // (10**-2) 840".
   	  String lineSeparator = System.getProperty("line.separator");
   	  
   	  return 
   	  	new StringBuffer().
      append("AMOUNT = ").append(amount).append(" * (10**").append(amountExp10)
      .append(") ").append(currency).append(lineSeparator).
      toString();
   
   } // end of toString



} // end of Amount Class
