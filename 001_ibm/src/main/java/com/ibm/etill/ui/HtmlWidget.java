package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for widgets that render themselves as HTML.
 */
public class HtmlWidget extends Html implements UIConstants {

   protected StringBuffer html;
   protected Handler handler;


   /**
    *Get Copyright
    */
   private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }

   private static final String STATUS_STARTED  = "started";
   private static final String STATUS_PENDING  = "pending";
   private static final String STATUS_STOPPING = "stopping";
   private static final String STATUS_INVALID  = "invalid";
   private static final String STATUS_STOPPED  = "stopped";

   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this widget.
    */
   public HtmlWidget(Handler handler) {
      this(handler, "");
   }

   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this widget.
    * @param html raw HTML to begin this widget with.
    */
   public HtmlWidget(Handler handler, String html) {
      this.handler = handler;
      this.html = new StringBuffer();
      this.html.append(html);
   }
   
   /**
    * Renders this <code>HtmlWidget</code> as HTML on the <code>PrintWriter</code> provided.
    * @param out the <code>PrintWriter</code> to write the HTML to.
    */
   public void toHtml(PrintWriter out) {
      out.println(toHtml());
   }

   /**
    * Renders this <code>HtmlWidget</code> as HTML.<br> NOTE: any overrides to this
    * method must update the <em>html</em> field. This is a convenience for
    * building the underlying HTML string without having to pass around such
    * string.
    * @return the HTML string representing this widget.
    */
   public String toHtml() {
	   return html.toString();
   }
   
   /**
    * Get the String that should be used to represent <em>object's</em>
    * <em>field</em> property. The handler is asked first; otherwise the type
    * of the field is used to determine how to generate the string. The PSPL Message attributes corresponding to "checked" and "unchecked" boxes can
    * be customized. If these attributes are not declared, the strings "X" and "-" are displayed
    * for a Boolean field.
    * @param field the field that represents an property to display.
    * @param object the PSObject containing the property to display.
    * @return the display string for the property.
    */
   public String getDisplayString(Field field, PSObject object) {
	   // The handler gets first say; a non-null result bypasses all type-specific formatting
	   // below.
	   String displayString = handler.getDisplayString(field, object);
	   if (displayString != null)
		   return displayString;

	   // Types not listed leave displayString null, which list rows render as "-".
	   if (field.getType() == 4)
		   displayString = getBooleanDisplayString(field, object);
	   else if (field.getType() == 8)
		   displayString = getMessageIDDisplayString(field, object);
	   else if (field.getType() == 2)
		   displayString = getSelectionDisplayString(field, object);
	   else if (field.getType() == 3)
		   displayString = getSelectionDisplayString(field, object);
	   else if (field.getType() == 15)
		   displayString = getSelectionDisplayString(field, object);
	   else if (field.getType() == 13)
		   displayString = getStatusDisplayString(field, object);
	   else if (field.getType() == 6) 
		   displayString = getDateDisplayString(field, object);
	   else if (field.getType() == 7) 
		   displayString = getDateTimeDisplayString(field, object);
	   else if (field.getType() == 9)
		   displayString = getAmountDisplayString(field, object);
	   else if (field.getType() == 10)
		   displayString = getCurrencyDisplayString(field, object);
	   else if (field.getType() == 11)
		   displayString = getMerchantDisplayString(field, object);
	   else if (field.getType() == 14)
		   displayString = getAccountDisplayString(field, object);
	   else if (field.getType() == 12)
		   displayString = getCassetteDisplayString(field, object);
	   else if (field.getType() == 0) 
		   displayString = getTextDisplayString(field, object);
	   else if (field.getType() == 17)
		   displayString = getTextDisplayString(field, object);
	   else if (field.getType() == 5)
		   displayString = getTextDisplayString(field, object);
	   else if (field.getType() == 16)
		   displayString = getURLDisplayString(field, object);

	   if (Trace.isAnyoneTracing()) {
		   Trace.traceDebug("MPFUI",
				   "HtmlWidget.getDisplayString: field '" + 
				   field.getFieldID() + "' of type " + 
				   field.getType() + " is '" + displayString +
				   "'.");
	   }
	   return displayString;
   }

	
	/**
	 * Null when the object, the property or its value is absent; callers treat null as "nothing to
	 * show".
	 */
	protected Object getValue(Field field, PSObject object) {
		PSProperty prop = null;
		
		if (object != null)
			prop = object.getProperty(field.getFieldID());
		
		Object value = (prop != null) ? prop.getValue() : null;
		
		return value;
	}
	
    /**
     * Get the "text" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_STRING</code> or
     * <code>PROPERTY_TYPE_MULTI_LINE_STRING</code> then this method may be
     * called.
     * @param field the Screen Field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
	protected String getTextDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		return encodeString(value.toString());
	}


	protected String getURLDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		
		if (value == null)
			return null;

		String linkValue = field.getIcon();
		// An empty icon falls back to the IURLICON message and then to "-" as the link text; only
		// the URL itself is encoded.
		if (linkValue == null || linkValue.equals("")) { // may be message ID or HTML
			Message msg = handler.getMessage("IURLICON");
			if (msg == null)
				linkValue = null;
			else
				linkValue = msg.getMessage();
		}

		return Html.getLink(((linkValue==null) ? "-" : linkValue), encodeString(value.toString()), "orderURLFrame", null);
	}
	

   /**
    * Get the "Boolean" display string for an object's field property.
    * @param field the Screen field describing a Boolean property to display.
    * @param object the PSObject containing the property to display.
    * @return the display string for the property.
    */
   protected String getBooleanDisplayString(Field field, PSObject object) {
	  Object value = getValue(field, object);
      if(value == null)
         return null;

      boolean b = true;
      // Non-Boolean values count as checked only when their text is exactly "1"; "true" or "yes"
      // render unchecked.
      if (value instanceof Boolean)
    	  b = ((Boolean)value).booleanValue();
      else 
    	  b = value.toString().equals("1");
    	  
      
      String displayString = null;
      if(b) { // checked
    	  Message msg = handler.getMessage("ICHKIMAGE");
    	  displayString = (msg != null) ? msg.getMessage() : "X";
      }
      else { // unchecked
     	  Message msg = handler.getMessage("IUNCHKIMAGE");
     	  displayString = (msg != null) ? msg.getMessage() : "-";
      }
      
      return displayString;
   }


   /**
    * Get the "message id" display string for an object's field property.
    * If the property is of type <code>PROPERTY_TYPE_MESSAGE</code> then
    * this method may be called.
    * @param field the Screen Field describing the property to display.
    * @param object the PSObject containing the property to display.
    * @returns the display String.
    */
   protected String getMessageIDDisplayString(Field field, PSObject object) {
	   Object value = getValue(field, object);
	   if (value == null)
		   return null;
	   
	   // Message IDs are resolved through the key "fieldID=value", so every possible value needs
	   // its own message entry.
	   String displayString = handler.getMessageString(field.getFieldID() + "=" + value.toString());
	   
	   return displayString;
   }


   /**
    * Get the "selection" display string for an object's field property.
    * If the property is of type <code>PROPERTY_TYPE_SINGLE_SELECT</code>,
    * <code>PROPERTY_TYPE_VECTOR_SELECT</code> or
    * <code>PROPERTY_TYPE_MULTI_SELECT</code> then this method may be called.
    * @param field the Screen Field describing the property to display.
    * @param object the PSObject containing the property to display.
    * @returns the display String.
    */
   protected String getSelectionDisplayString(Field field, PSObject object) {
	   Object value = getValue(field, object);
	   if (value == null)
		   return null;
	   
	   String displayString = null;

	   if (value instanceof Vector) {
		   Vector v = (Vector)value;
		   StringBuffer sb = new StringBuffer();
		   Option o;
		   // Names are joined with ", " based on list position, so a trailing unmatched option
		   // leaves a dangling separator after the previous name.
		   for (int i = 0; i < v.size(); i++) {
			   o = field.getOption(v.elementAt(i).toString(), handler.getRole());
			   if (o != null && o.getName() != null)				
				   sb.append(o.getName() + ((i != v.size() - 1) ? ", " : "" ));
		   }
		   displayString = sb.toString();
	   }
	   else {
		   // Unmatched single values fall back to the encoded raw value; option names are used
		   // unencoded.
		   displayString = encodeString(value.toString());
		   Option o = field.getOption(value.toString(), handler.getRole());
		   if (o != null && o.getName() != null)
			   displayString = o.getName();
	   }
	   
	   return displayString;
   }
      

   /**
    * Get the "status" display string for an object's field property.
    * If the property is of type <code>PROPERTY_TYPE_STATUS</code> then
    * this method may be called.
    * @param field the Screen Field describing the property to display.
    * @param object the PSObject containing the property to display.
    * @returns the display String.
    */
   protected String getStatusDisplayString(Field field, PSObject object) {
	   // Status is derived from four Boolean properties rather than the field's own value; the
	   // casts throw if any holds another type, and a null object throws here.
	   Boolean active =       (Boolean) object.getPropertyValue("active");
	   Boolean enabled =       (Boolean) object.getPropertyValue("enabled");
	   Boolean valid =        (Boolean) object.getPropertyValue("valid");
	   Boolean pending = (Boolean) object.getPropertyValue("changesPending");
	   
	   if (active == null || enabled == null || valid == null || pending == null)
		   return null;
	   else {
		   String displayString = null;
		   
		   // Order sets precedence: invalid beats stopped, stopped beats stopping, stopping beats
		   // pending, so e.g. an invalid and inactive object reads "invalid".
		   if (!valid)
			   displayString = STATUS_INVALID;
		   else if (! active.booleanValue())
			   displayString = STATUS_STOPPED;
		   else if (! enabled.booleanValue())
			   displayString = STATUS_STOPPING;
		   else if (pending.booleanValue())
			   displayString = STATUS_PENDING;
		   else
			   displayString = STATUS_STARTED;

		   // The final text is the message keyed "fieldID=status", so each status word needs a
		   // message entry per field.
		   displayString = handler.getMessageString(	field.getFieldID() + "=" + displayString );
		   
		   return displayString;
	   }
   }


    /**
     * Get the "date" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_DATE</code> then
     * this method may be called.
     * @param field the Screen Field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getDateDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		String displayString = null;
		Date date = null;
		if (value instanceof Date) 
			date = (Date)value;
		else {
			// Non-Date values must be epoch milliseconds in text form; anything else aborts
			// rendering with a UIException.
			try {
				long milliTime = Long.parseLong(value.toString());
				date = new Date(milliTime);
			} catch (NumberFormatException nfe) {
				throw new UIException("Property " + field.getFieldID() + 
									  " is not of type Date.");
			}
		}
		
		displayString = Handler.getDateInstance(handler.getDateFormatLocale()).format(date);
		
		return displayString;
    }

    /**
     * Get the "date time" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_DATETIME</code> then
     * this method may be called.
     * @param field the Screen Field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getDateTimeDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
				
		String displayString = null;
		Date date = null;
		if (value instanceof Date) 
			date = (Date)value;
		else {
			try {
				long milliTime = Long.parseLong(value.toString());
				date = new Date(milliTime);
			} catch (NumberFormatException nfe) {
				throw new UIException("Property " + field.getFieldID() + 
									  " is not of type date.");
			}
		}
		
		String dateString = Handler.getDateInstance(handler.getDateFormatLocale()).format(date);
		String timeString = Handler.getTimeInstance(handler.getDateFormatLocale()).format(date);

		displayString = dateString + " " + timeString;
   
		return displayString;
    }
    
    /**
     * This method returns a currency amount in the form of a String similar to 
     * "485.17 EUR" for any currencyID among the list of EuroZone currencies.  
     * The EuroZone currencies are defined in the "euroZone" field of the
     * "currency" screen of the payment PSPL.
     * @param currencyAmount the amount to be converted
     * @param currencyID the currency ID for which the amount is to be converted 
     * @returns a currency amount in the form of a String, or a null value if 
     * the amount cannot be converted.
     */
	private String getEuroAmount(CurrencyAmount currencyAmount, 
								 String currencyID)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPFUI", "HtmlWidget.getEuroAmount");
		
		String euroAmountString = null;
		// Support EuroZone countries defined by the PSPL
		Pspl paymentPspl = handler.getPspl("payment");
		// Throws a NullPointerException if the payment PSPL has no currency screen or no euroZone
		// field for this role.
		Field euroField = 
				paymentPspl.getScreen("currency", handler.getRole()).getField("euroZone", handler.getRole());
		Hashtable euroZoneCurrencies = euroField.getOptionsTable();
		if (Trace.isAnyoneTracing()) 
			Trace.traceDebug("MPFUI",
							 "----- currencyID = '" + currencyID + "' " +
							 "euroZoneCurrencies ='" + euroZoneCurrencies + "'");
		// check if the currencyID specifies an EuroZone country or not
		if (euroZoneCurrencies.containsKey(currencyID))
		{
			// the currency specified by currencyID is euroZone currency 
			// so that it has a unique exchange rate from euro  
			// extract pair of currency code and its conversion rate from euro 
			Option euroZoneCurrency = 
				(Option)euroZoneCurrencies.get(currencyID);
			// retrieve the exchange rate of the EuroZone Currency
			String exchangeRate = euroZoneCurrency.getAttribute();
			
			Double exchangeRateAsDouble = null;
			// A malformed rate in the PSPL option attribute fails the whole render rather than
			// showing a partial amount.
			try 
			{
				// convert the exchange rate string to a double
				exchangeRateAsDouble = Double.valueOf(exchangeRate);
			} 
			catch (NumberFormatException nfe) 
			{
				throw new PsplException("Invalid euro exchange rate " +
										"'" + exchangeRate + "' for " +
										"currency " + currencyID);
			}
			// convert the given currencyAmount to euro and then 
			// format the result to String as follows:
			// power of 10: 			Number of decimal places:
			// -- 5							5 
			// -- 4							4
			// -- 3							3
			// -- 2							2			
			double amountAsDouble = currencyAmount.getAmountAsDouble();
			// Factor and exponent must stay paired: the factor is 10 raised to minus the exponent,
			// or the formatted euro value is off by a power of ten.
			int factor = 100; // default: 2 decimal places
			String euroExponent = "-2";
			// Italian Lira (380) gets more decimal places for small amounts:
			// -- multifactor 100000 for x < 10 Lira:  5 decimal places
			// -- multifactor 10000 for 10 <= x < 100 Lira: 4 decimal places 
			// -- multifactor 1000 for 100 <= x < 1000 Lira: 3 decimal places
			// -- multifactor 100 for x >= 1000 Lira: 2 decimal places
			if (currencyID.equals("380"))
			{
				double lireAsDouble = amountAsDouble;
				if (lireAsDouble < 10.0)
				{
					factor = 100000;
					euroExponent = "-5";
				}
				else if (lireAsDouble < 100.0)
				{
					factor = 10000;
					euroExponent = "-4";
				}
				else if (lireAsDouble < 1000.0)
				{
					factor = 1000;
					euroExponent = "-3";
				}
			}
			// now do the conversion to euro
			double euroAmount = amountAsDouble / exchangeRateAsDouble;
			// compute the power of 10 to the involved euro value 
			int euroCents = (int)Math.round(euroAmount* factor);
			CurrencyAmount euroCurAmt =	
				new CurrencyAmount(euroCents,
								   euroExponent,
								   handler.getNumberFormatLocale());
			euroAmountString = euroCurAmt.toString();
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit("MPFUI", "HtmlWidget.getEuroAmount");
		
		return euroAmountString;
	}
    
	
	/**
     * Get the "amount" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_AMOUNT</code> then
     * this method may be called.
     * This method outputs a Euro-equivalent amount with a tooltip if the amount
     * is an EuroZone country currency, except EURO itself
     * @param field the Screen Field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getAmountDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		String displayString = null;

		// Find the other property containing the currency for this amount.
    	String currencyFieldString = field.getFieldRef();
		// The amount field names its currency field through fieldRef; without it the amount cannot
		// be scaled or labelled.
		Field currencyField = field.getScreen().getField(currencyFieldString, handler.getRole());
		if (currencyField == null)
			throw new PsplException("fieldRef must be specified for fields of type 'amount'");

		Object currencyObj = object.getPropertyValue(currencyField.getFieldID());
		// Only String or Integer currency codes are accepted, since the code is used as an option
		// key by its string form.
		if (currencyObj == null || 
			(!(currencyObj instanceof String) && !(currencyObj instanceof Integer)))
			throw new UIException("Currency property " + currencyField.getFieldID() + " of screen '" + 
							      field.getScreen().getName() + "' not found in XDM query results.");

		String currency = currencyObj.toString();

		Pspl paymentPspl = handler.getPspl("payment");
		Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());
		Option curOption = currencyScreen.getField("currency", handler.getRole())
										 .getOption(currency, handler.getRole());
		// use the default 2 decimal places if no exponent exists
		String exp10 = (curOption == null) ? "-2" : curOption.getAttribute();
		String amt = value.toString();
		// The amount is stored as an integer count of minor units; a non-numeric or
		// out-of-int-range value throws NumberFormatException here.
		int amountAsInt = Integer.parseInt(amt);
		CurrencyAmount curAmt = new CurrencyAmount(amountAsInt, exp10, 
										 handler.getNumberFormatLocale());
		String euro = getEuroAmount(curAmt, currency);
		// prepare pattern for a Euro-equivalent String
		// e.g. (485.17 EUR)
		Object[] euroArgs = {euro, curAmt.toString(),
							 (curOption == null) ? encodeString(currency) : curOption.getName()};
		// Zero amounts and list display type 0 show only the plain amount; the tooltip form is
		// built only when a euro equivalent exists.
		if(((euro == null) || (amountAsInt == 0) ) ||	// no tool tip for 'list' display type 
		    (field.getDisplayType() == 0))
			// do not display tool tip  
			displayString = curAmt.toString();
		else
			// display with tool tip if the currency has euro equivalent and 
			// amountAsInt != 0 and the display type is not 'list' 
			displayString = 
			  	handler.getMessageString("I_EURO_FORMAT", euroArgs);
		return displayString;
    }


    /**
     * Get the "currency" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_CURRENCY</code> then
     * this method may be called.
     * @param field the Screen field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getCurrencyDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		String displayString = null;

		if (!(value instanceof String) && !(value instanceof Integer))
			throw new UIException("Currency " + value.toString() + 
								  " is not of the correct type.");

		String currency = value.toString();
		// check if the currency is a EuroZone country. non-Euro zone currencies 
		// cannot be found in the euroZone List. 
		Pspl paymentPspl = handler.getPspl("payment");
		Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());
		Option curOption = currencyScreen.getField("euroZone", handler.getRole())
										 .getOption(currency, handler.getRole());
		// Any euroZone member is shown under the euro name, looked up by code "978", rather than
		// under its own currency name.
		if (curOption == null)			
			// the currency is not EuroZone one - find its name from currency List  
			curOption = currencyScreen.getField("currency", handler.getRole())
										 .getOption(currency, handler.getRole());
		// EuroZone member 
		else 		
			// find Euro name from currency List using Euro currency code '978' 
			// and display its name
			curOption = currencyScreen.getField("currency", handler.getRole())
										.getOption("978", handler.getRole());
		// Falls back to the encoded raw code when no option names the currency.
		displayString = (curOption == null) ? encodeString(currency) : curOption.getName();

		return displayString;
    }
    

    /**
     * Get the "merchant" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_MERCHANT</code> then
     * this method may be called.
     * @param field the Screen field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getMerchantDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		if (!(value instanceof String)) 
			throw new UIException("Field is not of the correct type.");

		String displayString = null;

		String mNum = value.toString();
		
		String encodedDisplayString = "";

		// Value may list several merchant numbers separated by commas, each rendered on its own
		// line, each followed by a line break.
		StringTokenizer st = new StringTokenizer(mNum, ",", false); 
		while(st.hasMoreTokens())
		{
			String merchantNumber = st.nextToken().trim();
			displayString = null; 
			try
			{
				PSMerchant merchant = handler.getMerchant(merchantNumber);
				if (merchant != null)
					displayString = merchant.getMerchantTitle();
			} 
			catch (Exception e) 
			{
				// ignoring and using message instead of name
			}	 
				
			if (displayString == null || displayString.trim().equals(""))
			{
				Object[] mArgs = {merchantNumber};
				displayString  = handler.getMessageString("I_MERCH_MSG",mArgs);
			}
			encodedDisplayString = 
					encodedDisplayString + encodeString(displayString) + 
					getLineBreak();
		}
		
		return encodedDisplayString;
    }


    /**
     * Get the "account" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_ACCOUNT</code> then
     * this method may be called.
     * @param field the Screen field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getAccountDisplayString(Field field, PSObject object) {
		Object value = getValue(field, object);
		if (value == null)
			return null;
		
		if (!(value instanceof String)) 
			throw new UIException("Field is not of the correct type.");

		String displayString = null;

		String aNum = value.toString();
		
		Object mNumObj = object.getPropertyValue("merchantNumber");
		if (mNumObj == null)
			throw new UIException("Account field specified but field with ID 'merchantNumber' is not present.");
	
		String mNum = mNumObj.toString();
		
		// The cassette name comes from "cassette" or else "paymentType"; missing both aborts
		// rendering.
		Object cNameObj = object.getPropertyValue("cassette");
		// fall back to the paymentType property
		if (cNameObj == null)
		{
			cNameObj = object.getPropertyValue("paymentType");
			if (cNameObj == null)
				throw new UIException("Account field specified but field with ID 'cassette' is not present.");
		}

		String cName = cNameObj.toString();
		
		displayString = null;
		// Lookup failures are only traced; the row still renders with the I_ACCOUNT_MSG fallback.
		try
		{
			UIMerchantAccount account = handler.getAccount(cName, mNum, aNum);
			if (account != null && account.getMerchantAccountTitle() != null)
				displayString = encodeString(account.getMerchantAccountTitle());
		} 
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));	
			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred("MPFUI",
							  "Exception occurred while getting account " +
							  "name: " + sw.toString());
		}

		if (displayString == null || displayString.trim().equals(""))
		{
			Object[] aArgs = {encodeString(mNum), encodeString(aNum)};
			displayString  = handler.getMessageString("I_ACCOUNT_MSG",aArgs);
		}
		
		return displayString;
	}

    /**
     * Get the "cassette" display string for an object's field property.
     * If the property is of type <code>PROPERTY_TYPE_CASSETTE</code> then
     * this method may be called.
     * @param field the Screen field describing the property to display.
     * @param object the PSObject containing the property to display.
     * @returns the display String.
     */
    protected String getCassetteDisplayString(Field field, PSObject object) {
    	Object value = getValue(field, object);
    	if (value == null)
    		return null;
    	
    	if (!(value instanceof String)) 
    		throw new UIException("Field is not of the correct type.");

    	String displayString = null;

    	String cName = value.toString();

    	Object[] cArgs = {encodeString(cName)};
    	// The message is set first so it survives as the result when no PSPL exists for this
    	// cassette name.
    	displayString  = handler.getMessageString("I_CASS_MSG", cArgs);

    	try {
    		Pspl cassettePspl = handler.getPspl(cName);
    		displayString = cassettePspl.getName();
    	}
    	catch (PsplException pe) {
    		// just use displayString set above
    	}

    	return displayString;
    }


}
