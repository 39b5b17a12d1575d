/*
 * Base class for the payment screens. Each subclass reads request values through the static data
 * object, chooses the next form name in process(), and writes its page in display(). The static
 * helpers join and split colon-separated keys used as checkbox values, convert amounts between an
 * integer-plus-exponent form and a display string, and map numeric currency codes to alphabetic
 * ones. Because data is static, calling setData on any instance changes it for every form.
 */
package com.ibm.etill.gui;

import java.text.NumberFormat;
import java.util.StringTokenizer;

public abstract class Form {
    public static final String APP_NAME = "Payment Processing";
    
    public static final String PACKAGE_NAME = "com.ibm.etill.gui";
    
    public static final String FORM_HEADER = "Form";
    public static final String FORM_LOGIN = "Login";
    
    public static final String FORM_MAINMENU = "MainMenu";
    public static final String FORM_APPROVEORDERS = "ApproveOrders";
    
    public static final String FORM_DEPOSITPAYMENTS = "DepositPayments";
    public static final String FORM_VIEWORDER = "ViewOrder";
    public static final String FORM_SEARCHORDERS = "SearchOrders";
    public static final String FORM_RESULTSEARCHORDERS = "ResultSearchOrders";
    
    public static final String FORM_BATCH = "Batch";
    
    public static final String FORM_COMMANDRECEIVED = "CommandReceived";
    
    /**
     * Static, so one value is shared by all Form objects; subclasses read it as this.data, and it
     * stays null until setData is called.
     */
    protected static ETillPaymentData data = null;

    public void setData(ETillPaymentData data) {
        this.data = data;
    }
    
    public abstract String process() throws Exception;
    public abstract void display() throws Exception;
    
    protected static String buildKey(String first,
        String second) {
        // String.valueOf and StringBuffer.append both turn null into the text "null"; for example
        // ("5001", "7") gives "5001:7", which parseKey splits back into two parts.
        return new StringBuffer(String.valueOf(first)).append(":").append(second).
            toString();
    }
    
    protected static String buildKey(String[] keyParts) {
        // Needs at least one element, since keyParts[0] is read before the loop; {"a","b","c"}
        // gives "a:b:c".
        StringBuffer sb = new StringBuffer(keyParts[0]);
        for (int i = 1; i < keyParts.length; i++) {
            sb.append(new StringBuffer(":").append(keyParts[i]).
                toString());
        }
        return sb.toString();
    }

    protected static String[] parseKey(String key) {
        // StringTokenizer drops empty tokens, so "a::b" and ":a:b" both give {"a","b"}, and a part
        // that itself contained ':' comes back as several parts.
        StringTokenizer tokenizer = new StringTokenizer(key, ":");
        int numberOfTokens = tokenizer.countTokens();
        String[] parseResult = new String[numberOfTokens];
        for (int i = 0; i < numberOfTokens; i++) {
            parseResult[i] = tokenizer.nextToken();
        }
        return parseResult;
    }
    
    // Formats amount * 10^exponent with as many fraction digits as a negative exponent implies.
    protected static String getGUIAmount(int amount,
        int amountExp10) {
        NumberFormat nf = NumberFormat.getInstance();
        // Example: amount 12345 with exponent -2 is 123.45 shown with exactly two fraction digits;
        // grouping and decimal symbols follow the default locale.
        if (amountExp10 < 0) {
            nf.setMinimumFractionDigits(-amountExp10);
            nf.setMaximumFractionDigits(-amountExp10);
        }
        if (amountExp10 >= 0) {
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
        }
        return nf.format((double)amount * Math.pow(10.0D, (double)amountExp10));
    }
    
    protected static String getAPIAmount(String amount,
        String amountExp10) throws Exception {
            double number1 = 0;
            double number2 = 0;
        try {
            number1 = Double.valueOf(amount).doubleValue();
            number2 = Double.valueOf(amountExp10).doubleValue();
        } catch (Exception e){
            throw new Exception("Invalid numerical format");
        }
        // Inverse of getGUIAmount: "123.45" with exponent "-2" gives 123.45 / 0.01 = 12345,
        // rounded by Math.rint (ties go to the even integer) and then cast to int.
        return String.valueOf((int)Math.rint(number1 / Math.pow(10.0D, number2)));
    }
    
    // Maps a numeric currency code to its alphabetic code; unknown codes are returned unchanged.
    protected static String getCurrencyText(String currency) {
        String DollarCodes[] = { "ARP", "032", "ATS", "040", "AUD", "036", "BEF", "056", "BRC", "076", "CAD", "124", "CHF", "756", "CNY", "156", "DEM", "280", "DKK", "208", "ESP", "724",
                                 "FIM", "246", "FRF", "250", "GBP", "826", "GRD", "300", "HKD", "344", "HUF", "348", "IEP", "372", "ILS", "376", "ISK", "352", "ITL", "380", "JPY", "392",
                                 "KRW", "410", "LUF", "442", "MXP", "484", "MYR", "458", "NLG", "528", "NOK", "578", "NZD", "554", "PLZ", "616", "PTE", "620", "SEK", "752", "SGD", "702",
                                 "THB", "764", "TWD", "901", "USD", "840", "XEU", "954", "ZAR", "710" };
        int count;
        String temp = currency;
        // The table alternates alphabetic and numeric codes, so pair i sits at 2*i and 2*i+1; for
        // example "840" returns "USD". currency must not be null, since equals is called on it.
        for (count = 0; count < DollarCodes.length / 2; count++) {
          if (currency.equals(DollarCodes[2 * count + 1])) {
            temp = DollarCodes[2 * count];
                return temp;

          } 
        }
        return temp;
    }
}
