/*
 * Carries an optional card status word. getMessage turns each of the six SW_ codes into a
 * localized text from KitCashDriver. Any other id, including the default 0 left by the first two
 * constructors, falls back to a prefixed plain message.
 */
package com.ibm.etill.kitcashcassette.test.card;

public class KitCashException extends Exception {

	public static final short SW_INSUFFICIENT_FUNDS = -28413;
	public static final short SW_BAD_DEPOSIT        = -28412;
	public static final short SW_BAD_AMOUNT         = -28411;
	public static final short SW_CORRUPT_MSG        = -28410;
	public static final short SW_INVALID_MSG        = -28409;
	public static final short SW_MSG_OUT_OF_SEQUENCE  = -28408;

	private short id;

	public KitCashException() {
		super();
	}
	
	public KitCashException(String s) {
		super(s);
	}

	public KitCashException(short sw) {
		// The short is widened to int, so a negative code prints as eight hex digits starting with
		// ffff.
		super("KitCashException : " + Integer.toHexString(sw));
		this.id = sw;
	}
	
	public short getID() {
		return this.id;
	}
	
	public String getMessage() {
    	
    switch(id) {
    case SW_INSUFFICIENT_FUNDS :
		return KitCashDriver.text("e04");
	case SW_BAD_DEPOSIT :
		return KitCashDriver.text("e05");
	case SW_BAD_AMOUNT :
		return KitCashDriver.text("e06");
	case SW_CORRUPT_MSG :
		return KitCashDriver.text("e07");
	case SW_INVALID_MSG :
		return KitCashDriver.text("e08");
	case SW_MSG_OUT_OF_SEQUENCE :
		return KitCashDriver.text("e09");
	}
	return "KitCashException: " + super.getMessage();
  }

}
