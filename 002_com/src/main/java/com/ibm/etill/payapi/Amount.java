package com.ibm.etill.payapi;

/** Basic class for escpressing amounts
 * 
 */
public final class Amount { 

	private static String Copyright()
	{
		return " (c) Copyright Acme Widgets 1997, 1998.";
	}
  
	private short currency;
	private int amount;
	private int amountExp10;
	
	/** Constructor for Amount
	 *  @param theCurrency Short containing ISO code for currency. (e.g. "840")
	 *  @param theAmount Int representing monetary amount.
	 *  @param theExp Int containing exponent for amount (e.g. -2).
	 */
	public Amount(
		short theCurrency,
		int theAmount,
		int theExp) {
		currency=theCurrency;
		amount=theAmount;
		amountExp10=theExp;
	}

	/** String constructor for Amount
	 *  @param currencyString String representing currency code (e.g. "840").
	 *  @param amountString String representing monetary amount (e.g. "1115").
	 *  @param exponentString String containing exponent for amount (e.g. "-2").
	 */
	public Amount(
		String currencyString,
		String amountString,
		String exponentString)
	{
		// A code above 32767 parses but wraps when cast to short. Any non-numeric string throws
		// NumberFormatException.
		currency = (short)Integer.parseInt(currencyString);
		amount = Integer.parseInt(amountString);
		amountExp10 = Integer.parseInt(exponentString);
	}

	/** Cuts an amount's decimal places down to the number given by the exponent
	 *  @param rawAmountString String containing the Amount to trim (e.g. 10.4400)
	 *  @return String containing the trimmed amount (e.g. 10.44)
	 */
	public String getRoundedAmountString(String rawAmountString)
	{
		// A zero or positive exponent has no decimal places to cut, so the string is returned as
		// is.
		if(getsaneamountExp10() < 0)
		{
			int exponent = Math.abs(getsaneamountExp10());
			if(rawAmountString.indexOf(".") != -1)
			{
				// Truncates rather than rounds: with exponent -2, "10.4499" becomes "10.44".
				// Strings shorter than the dot plus the exponent digits come back unchanged.
				if(rawAmountString.length() > rawAmountString.indexOf(".") + exponent + 1)
				{
					return rawAmountString.substring(0, (rawAmountString.indexOf(".") + exponent + 1));
				}
				else
				{
					return rawAmountString;
				}
			}
			else
			{
				return rawAmountString;
			}
		}
		else
		{
			return rawAmountString;
		}
	}
	
	/** Printable representation of the amount. Uses System line seperator for
	 * formatting in console output.
	 * 
	 * @return String containing the payment representation. Will look like "AMOUNT = 10.0 840"
	 */
	public String toString() {

		String myAmount = new String();
		final String cr = System.getProperty("line.separator");
		// The double is 10 raised to the clamped exponent times the amount, so amount 1115 with
		// exponent -2 gives 11.15; the clamp keeps the power between 1e-10 and 1e10.
		Double calcAmt = new Double (
			(Math.pow(new Integer(10).doubleValue(), new Integer(getsaneamountExp10()).doubleValue()))
			* (new Integer(getamount()).doubleValue()));
		myAmount += "AMOUNT = " + getRoundedAmountString(calcAmt.toString()) +" "+ getcurrency() + cr;
			
		return myAmount;
	}
	
	/** Returns currency
	 *  @return currency (e.g. 840)
	 */
	public short getcurrency()	{
		return currency;
	}

	/** Returns currency as a string of at least three digits
	 *  @return currency (e.g. "036")
	 */
	public String getcurrencyAsString() {
		String amountCurrencyString = String.valueOf(currency);
		if (amountCurrencyString.length() < 3) {
	    // Pads on the left with zeros, so currency 36 becomes "036". A negative code such as -5
	    // becomes "0-5", because the minus sign counts toward the length.
	    amountCurrencyString = new String("000").substring(0, 3 - amountCurrencyString.length()) + amountCurrencyString;
		}
		return amountCurrencyString;
	}

	
	/** Returns amount
	 *  @return amount (e.g. 1000)
	 */
	public int getamount() {
		return amount;
	}
	
	/** Returns AmountExp10
	 *  @return amountExp10 (e.g. -2)
	 */
	public int getamountExp10() {
		return amountExp10;
	}
	
	/** Returns AmountExp10 limited to the range -10 to 10
	 *  @return amountExp10 sane (e.g. -2)
	 */
	public int getsaneamountExp10() {
		// The raw exponent is kept as given; only callers of this method see the value clamped to
		// the range -10 to 10.
		if (amountExp10 > 10) return 10;
		if (amountExp10 < -10) return -10;
		return amountExp10;
	}

	/** Sets amount
	 *  @param theamount (e.g. 1000)
	 *  @return always 0
	 */
	public int setamount( int theamount ){
		amount=theamount;
		return 0;
	}
}
