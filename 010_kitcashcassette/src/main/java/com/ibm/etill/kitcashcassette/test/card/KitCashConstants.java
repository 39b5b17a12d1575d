/*
 * Shared constants: four integer token codes, string keys for personalisation data (account
 * number, protocol port, bank host name and bank port), and short response codes whose names match
 * the last three keys.
 */
package com.ibm.etill.kitcashcassette.test.card;

public interface KitCashConstants {
	public static final int CASHMSG_TOKEN = 1;
	public static final int END_TOKEN = 2;
	public static final int ERROR_TOKEN = 3;
	public static final int BATCH_CLOSED_TOKEN = 4;

	// Personalisation Data keys & Response Codes
	public static final String PD_ACCOUNTNUMBER = "$ACCOUNTNUMBER";
	public static final String PD_PROTOCOLPORT = "$PROTOCOLPORT";
	public static final String PD_BANKHOSTNAME = "$BANKHOSTNAME";
	public static final String PD_BANKPORT = "$BANKPORT";
	public static final short RC_PROTOCOLPORT = 11000;
	public static final short RC_BANKPORT = 11001;
	public static final short RC_BANKHOSTNAME = 11002;

}
