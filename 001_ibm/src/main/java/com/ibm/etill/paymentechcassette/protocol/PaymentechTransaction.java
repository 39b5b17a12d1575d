/*
 * Holds the values of one card transaction: the long constructor normalizes them once, and callers
 * read them through final getters, so subclasses cannot change what the getters return. Optional
 * inputs that are null become empty strings. A currency of 392 gets two zeros appended to the
 * amount. A nine-character ZIP code with no letters gets a hyphen. A telephone type with no
 * telephone number is dropped, and the zip-only flag is worked out from the blank fields. The
 * string constants are codes for transaction type, method of payment and action code.
 */
package com.ibm.etill.paymentechcassette.protocol;

public abstract class
PaymentechTransaction
{

    private static String
    Copyright()
    {
        return " Licensed Materials - Property of Acme " +
               "(c) Copyright Acme Corporation 1997, 2001." +
               "  All Rights Reserved." +
               "   US Government Users Restricted Rights - Use, " +
               "duplication or  disclosure restricted by " +
               "GSA ADP Schedule Contract with Acme Corp.";
    }


    public static final String TRX_RETAIL_MERCHANT = "R";

    public static final String TRX_SINGLE_TRAN_MOTO = "1";
    public static final String TRX_RECURRING_TRAN = "2";
    public static final String TRX_INSTMNT_PAYMENT = "3";
    public static final String TRX_SECURE_ECOMMERCE = "5";
    public static final String TRX_NON_AUTHEN_SET_TRAN = "6";
    public static final String TRX_NON_SET_CHNL_ENCRYPT = "7";
    public static final String TRX_NONSECURE_ECOMMERCE = "8";

    /**
     * Some method-of-payment names share a code (AX for Amex and Optima, VI for Visa and Delta),
     * so a code read back cannot tell those names apart.
     */
    public static final String MOP_AMEX = "AX";
    public static final String MOP_OPTIMA = "AX";
    public static final String MOP_BILL_ME_LATER = "BL";
    public static final String MOP_CARTE_BLANCHE = "CB";
    public static final String MOP_DINERS_CLUB = "DC";
    public static final String MOP_DISCOVER = "DI";
    public static final String MOP_ELECTRONIC_CHK = "EC";
    public static final String MOP_ENCRYPTION = "EN";
    public static final String MOP_JCB = "JC";
    public static final String MOP_MASTERCARD = "MC";
    public static final String MOP_SWITCH_SOLO = "SW";
    public static final String MOP_VISA = "VI";
    public static final String MOP_DELTA = "VI";

    public static final String ACT_AUTHORIZE = "A";
    public static final String ACT_COND_DEPOSIT = "B";
    public static final String ACT_DEPOSIT = "D";
    public static final String ACT_VERIFY_ONLY = "G";
    public static final String ACT_REFUND = "R";
    public static final String ACT_VALIDATE_ONLY = "V";
    public static final String ACT_BALANCE_ENQ = "Q";

	// Length of an unformatted US ZIP+4 code.
	public static final int MAX_US_ZIP_LENGTH = 9;

    // Cardholder name and address fields.
    private String cardHolderName;
    private String streetAddress;
    private String streetAddress2;
    private String city;
    private String state;
    private String zip;
    private String telephoneNumber;

    /**
     * Stays false unless the long constructor finds every name, address and telephone field blank.
     */
    private boolean zipOnly;

    /* Fields used in all transactions. */
    private String trxType = "";
    private String actCode = "";
    private String pan = "";
    private String expiryDate = "";
    private String mop = "";
    private String trxAmount = "";
    private String orderNumber = "";
    private String responseDate = "";

	/**
	 * No default here, so the int constructor leaves these null.
	 */
	private String divisionNumber;
	private String currencyCode;
    private String country; // Country code.
    private String telephoneType; // Telephone number type

    /**
     * Stores the type as lowercase hexadecimal, for example 10 gives "a" and 255 gives "ff". Every
     * other field keeps its declared default: empty strings for the transaction fields, null for
     * the name, address and telephone fields, and false for zipOnly.
     */
    public PaymentechTransaction(int tranType)
    {
        trxType = Integer.toHexString(tranType);
    }

    /**
     * Constructor for Transaction Messages
     * @param tranType transaction type
     * @param merOrderNumber merchant order number
     * @param actionCode action code
     * @param personalAccountNumber account number
     * @param expDate expiration date
     * @param methodOfPayment credit card type code
     * @param tranAmount transaction amount
     * @param rspDate response date
     * @param currency currency code
     */
    public PaymentechTransaction(String tranType,
                                 String merOrderNumber,
                                 String actionCode,
                                 String personalAccountNumber,
                                 String expDate,
                                 String methodOfPayment,
                                 Long tranAmount,
                                 String rspDate,
                                 String currency,
								 String division,
								 String name,
								 String address1,
								 String address2,
								 String city,
								 String state,
								 String zipcode,	// zipcode
								 String country,
								 String telType,
								 String telNumber)
    {
        trxType = tranType;
        orderNumber = merOrderNumber;
        actCode = actionCode;
        pan = personalAccountNumber;
        expiryDate = (expDate != null) ? expDate : "";
        mop = methodOfPayment;
        // A Long of 1250 becomes "1250"; a null amount becomes "".
        trxAmount = (tranAmount != null) ? tranAmount.toString() : "";
        responseDate = (rspDate != null) ? rspDate : "";
        // currency must not be null, because it is compared against "392" just below and a null
        // value would throw NullPointerException. For 392 an amount of 1250 becomes "125000", and
        // a null amount becomes "00".
        currencyCode = currency;
		divisionNumber = division;

        /*
         * For currency code 392 the transaction amount is padded
         * with two zeros.
         */
        if(currencyCode.equalsIgnoreCase("392"))
        {
          trxAmount = trxAmount + "00";
        }

		cardHolderName = (name != null) ? name : "";
		streetAddress = (address1 != null) ? address1 : "";
		streetAddress2 = (address2 != null) ? address2 : "";
		this.city = (city != null) ? city : "";
		this.state = (state != null) ? state : "";


		this.country = (country != null) ? country : "";

		/*
		 * A nine character zip without letters is treated as a US
		 * ZIP+4 and gets a hyphen after the fifth character.
 		 */
        boolean nonUSZIP = false;
		// The zip code is defaulted like the other fields.
		if (zipcode == null) zipcode = "";
		// Only ASCII letters count, per isAlpha, so digits, spaces and punctuation leave nonUSZIP
		// false. For example "K1A0B1" is marked non-US at its first character.
		for(int i=0; i<zipcode.length();i++){
			if (isAlpha(zipcode.charAt(i))){
				nonUSZIP = true;
				break;
			}
		}

		// For example "123456789" becomes "12345-6789", while "12345" and "SW1A1AA" are stored
		// unchanged.
		if(!nonUSZIP && zipcode.length() == MAX_US_ZIP_LENGTH){
			StringBuffer sb = new StringBuffer(zipcode.substring(0,5));
			sb.append("-");
			sb.append(zipcode.substring(5));
			zip = sb.toString();
		}
		else{
			zip = zipcode;
		}


		telephoneNumber = (telNumber != null) ? telNumber : "";
		// This default is applied first so the blank-number check below can clear it whatever was
		// passed in.
		telephoneType = (telType != null) ? telType : "";

		/* No telephone type without a telephone number. */
	if (telephoneNumber.equals(""))
	   	telephoneType = "";

		/* zipOnly is set when all address fields other than zip
		   and country are blank.
	    */
        if ((cardHolderName.trim().equals("")) && (streetAddress.trim().equals("")) &&
    	    (streetAddress2.trim().equals("")) && (this.city.trim().equals("")) &&
       	    (this.state.trim().equals("")) && (telephoneNumber.trim().equals("")))
        {
            	// Values made only of whitespace count as blank because of trim(). Zip, country
            	// and telephone type are not checked, so a record with only a zip, or with nothing
            	// at all, is zip-only.
            	zipOnly = true;
	    }
    } // PaymentechTransaction ctor

	/*
     * isAlpha returns true if the char is between a-z or A-Z.
	 */
    public static boolean isAlpha(char c) {
        // Covers only the ASCII ranges; letters such as 'é' or Greek characters return false.
        return (('a' <= c) && (c <= 'z')) ||
               (('A' <= c) && (c <= 'Z'));
	}

    public final String getActionCode()
    {
        return actCode;
    }

	public final String getCurrencyCode() {
		return currencyCode;
	}

	public final String getDivisionNumber() {
		return divisionNumber;
	}

    public final String getExpiryDate()
    {
        return expiryDate;
    }

    public final String getMOP()
    {
        return mop;
    }


    public final String getOrderNumber()
    {
        return orderNumber;
    }

    public final String getPAN()
    {
        return pan;
    }

    public final String getResponseDate()
    {
        return responseDate;
    }

     public final String getTrxAmount()
    {
        return trxAmount;
    }

    public final String getTrxType()
    {
        return trxType;
    }

    /**
     * Returns the same field as getStreetAddress2.
     */
    public final String getAddr2()
    {
        return streetAddress2;
    }

	public final String getCardHolderName() { return cardHolderName; }

    public final String getCity()
    {
        return city;
    }

	public final String getCountryCode()
	{
		return country;
	}

    public final String getState()
    {
        return state;
    }

    public final String getStreetAddress()
    {
        return streetAddress;
    }

    public final String getStreetAddress2()
    {
        return streetAddress2;
    }


    public final String getTelephone()
    {
    	return telephoneNumber;
	}


    public final String getTelephoneType()
    {
    	return telephoneType;
	}


    public final String getZipCode()
    {
        return zip;
    }

    /**
     * True only when the long constructor found the name, street lines, city, state and telephone
     * number all blank; always false after the int constructor.
     */
    public final boolean ZIPOnly()
    {
    	return zipOnly;
	}
} // PaymentechTransaction
