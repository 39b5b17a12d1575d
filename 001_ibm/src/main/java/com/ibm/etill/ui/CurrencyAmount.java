package com.ibm.etill.ui;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.PsplException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Currency amount held as a double in major units plus a power-of-ten exponent, for example 8.34
 * with exp10 -2.
 */
public class CurrencyAmount {
	private static final String COPYRIGHT =
		" Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved."
			+ "   US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

	private static final String DEFAULT_LOCALE = "en_US";

	/**
	 * Built once per class load. Values are empty strings; only the keys matter.
	 */
	private static Hashtable supportedLocales = new Hashtable();

	// Records every locale that has a number format available.
	static {
		Locale[] locales = NumberFormat.getAvailableLocales();
		for (int i = 0; i < locales.length; i++)
			supportedLocales.put(locales[i], "");

	}

	private Locale locale;
	private short exp10;
	private double amountAsDouble;

	public CurrencyAmount(double amountAsDouble, short exp10, Locale preferredLocale) {
		super();
		this.amountAsDouble = amountAsDouble;
		this.exp10 = exp10;
		this.locale = preferredLocale;
	}

	/**
	 * Builds an amount from an integer given in units of 10^exponent.
	 */
	public CurrencyAmount(int amountAsInt, String exponent, Locale preferredLocale) {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");

		try {
			exp10 = Short.parseShort(exponent);
		}
		catch (NumberFormatException nfe) {
			throw new PsplException("Invalid currency exponent '" + exponent + "' specified");
		}

		// For exp10 <= 0 the digit string is left-padded to at least exp10 + 1 digits, then a
		// point is placed before the last |exp10| digits. Example: 834 with "-2" gives "8.34", and
		// 5 with "-2" gives "005", then "0.05". For exp10 > 0, zeros are appended, so 12 with "3"
		// gives "12000".
		StringBuffer amountAsStringBuffer = new StringBuffer(Integer.toString(amountAsInt));

		if (exp10 <= 0) {
			int absExp10 = Math.abs(exp10);

			for (int i = amountAsStringBuffer.length(); i < absExp10 + 1; i++)
				amountAsStringBuffer.insert(0, '0');

			amountAsStringBuffer.insert(amountAsStringBuffer.length() - absExp10, '.');

		}
		else {
			for (int i = 0; i < exp10; i++)
				amountAsStringBuffer.append('0');
		}

		try {
			// Going through a decimal string avoids multiplying by a power of ten in floating
			// point.
			amountAsDouble = (new Double(amountAsStringBuffer.toString())).doubleValue();
		}
		catch (NumberFormatException mfe) {
			throw new UIException("The amount specified is not parsable as a double.");
		}

		this.locale = preferredLocale;

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "locale: " + locale);
			Trace.traceDebug("MPFUI", "exp10: " + exp10);
			Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");

	}
	/**
	 * Parses a locale-formatted amount string.
	 */
	public CurrencyAmount(String inputString, String exponent, Locale preferredLocale) throws ParseException {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.CurrencyAmount(String, String, String)");

		try {
			exp10 = Short.parseShort(exponent);
		}
		catch (NumberFormatException nfe) {
			throw new PsplException("Invalid currency exponent '" + exponent + "' specified");
		}

		this.locale = preferredLocale;

		// For exp10 <= 0 the fraction is capped at |exp10| digits; for a positive exponent no
		// fraction is allowed.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(this.locale);

		if (exp10 <= 0)
			df.setMaximumFractionDigits(Math.abs(exp10));
		else
			df.setMaximumFractionDigits(0);

		ParsePosition parsePosition = new ParsePosition(0);

		// strip surrounding whitespace
		String strippedInputString = new String(inputString.trim());

		if (strippedInputString.length() == 0)
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", 0);

		// Reject amounts that start with a minus sign or a grouping separator.
		if (strippedInputString.charAt(0) == df.getDecimalFormatSymbols().getMinusSign())
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", 0);

		if (strippedInputString.charAt(0) == df.getDecimalFormatSymbols().getGroupingSeparator())
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", 0);

		// Accept plain spaces as grouping separators for French.
		if (this.locale.equals(Locale.FRENCH)) {
			strippedInputString = strippedInputString.replace(' ', df.getDecimalFormatSymbols().getGroupingSeparator());
		}

		Number number = df.parse(strippedInputString, parsePosition);

		// The whole trimmed string must be consumed. For example, "12abc" stops at index 2 and is
		// rejected.
		if (parsePosition.getIndex() < strippedInputString.length() || number == null)
			throw new ParseException("Invalid amount: \"" + strippedInputString + "\"", parsePosition.getIndex());

		amountAsDouble = number.doubleValue();

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "locale: " + locale);
			Trace.traceDebug("MPFUI", "exp10: " + exp10);
			Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);
		}

		// Reject amounts that do not fit in an int.
		if (exp10 > 0) {
			// Example: with exp10 3, "12000" is stored as 12.
			amountAsDouble = Math.round(amountAsDouble / Math.pow(10, (double) exp10));
		}
		else if (amountAsDouble > Integer.MAX_VALUE) {
			throw new ParseException("", -1);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.CurrencyAmount(int, String, String)");

	}

    /**
     * Get the amount as a string.  For non-positive exponents the amount is
     * returned in the currency's minor units, formatted as a number but
     * without separators or fractional units (it does have a leading minus,
     * if necessary).  For example, $8.34 would be returned as String("834").
     *
     * @return String The amount
     */
    public String getAmount() {
		double d = amountAsDouble;
		String amountAsString;

		if (exp10 <= 0) {
			for (int i = 0; i > exp10; i--)
				d *= 10;

			amountAsString = Long.toString(Math.round(d));
		}
		else {
			amountAsString = Long.toString(Math.round(d));
		}

		return amountAsString;
    }

    /**
     * Get the amount as a double.  No assumptions as to whether amount is in 
     * dollars or cents.  That is, if amount is $8.34, this always returns 8.34
     * (vs. converting from cents or some other representation for $8.34).
     *
     * @return double The amount
     */
    public double getAmountAsDouble() {
		return amountAsDouble;
    }

	/**
	 * Returns a currency string.
	 * @return java.lang.String
	 */
	public String toString() {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPFUI", "CurrencyAmount.toString");

		String format;
		// Only exponents 3 and 0 through -5 have patterns; any other exponent throws. The pattern
		// overrides the locale's digit grouping, but the locale still supplies the separator
		// symbols.
		switch (exp10) {
			case 3 :
			case 0 :
				format = "#,##0";
				break;
			case -1 :
				format = "#,##0.0";
				break;
			case -2 :
				format = "#,##0.00";
				break;
			case -3 :
				format = "#,##0.000";
				break;
			case -4 :
				format = "#,##0.0000";
				break;
			case -5 :
				format = "#,##0.00000";
				break;
			default :
				throw new PsplException("Currency exponent of " + exp10 + " is not supported");
		}

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(this.locale);
		df.applyPattern(format);
		String result = df.format(amountAsDouble);

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "locale: " + locale);
			Trace.traceDebug("MPFUI", "exp10: " + exp10);
			Trace.traceDebug("MPFUI", "amountAsDouble: " + amountAsDouble);
			Trace.traceDebug("MPFUI", "format: " + format);
			Trace.traceDebug("MPFUI", "result: " + result);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPFUI", "CurrencyAmount.toString");

		return result;
	}

}
