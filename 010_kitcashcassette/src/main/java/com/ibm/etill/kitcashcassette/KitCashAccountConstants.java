/*
 * Names the database table and view that hold kit cash merchant accounts, their column names, and
 * two lowercase keys for the bank host and port.
 */
package com.ibm.etill.kitcashcassette;

public interface KitCashAccountConstants {

    public static final String KITCASHACCOUNTS_TABLE = "KITCASHACCOUNTS";
    public static final String KITCASHACCOUNTS_VIEW = "KITCASHACCTSVIEW";

    /**
     * Column names of the accounts table; the view constants below repeat the same strings, so
     * code that reads the view and code that writes the table use identical names.
     */
    public static final String COL_MERCHANTNUMBER = "MERCHANTNUMBER";
    public static final String COL_ACCOUNTNAME = "ACCOUNTNAME";
    public static final String COL_ACCOUNTNUMBER = "ACCOUNTNUMBER";      
    public static final String COL_BANKNAME = "BANKNAME";
    public static final String COL_BANKHOSTNAME = "BANKHOSTNAME";
    public static final String COL_BANKPORT = "BANKPORT";
	public static final String COL_BATCHNUMBER = "BATCHNUMBER";
	
	public static final String VIEW_MERCHANTNUMBER = "MERCHANTNUMBER";
	public static final String VIEW_ACCOUNTNUMBER = "ACCOUNTNUMBER";
	public static final String VIEW_ACCOUNTNAME = "ACCOUNTNAME";
	public static final String VIEW_BANKNAME = "BANKNAME";
	public static final String VIEW_BANKHOSTNAME = "BANKHOSTNAME";
	public static final String VIEW_BANKPORT = "BANKPORT";
	public static final String VIEW_BATCHNUMBER = "BATCHNUMBER";

	/**
	 * Lowercase keys for bank host and port, separate from the uppercase column names of the same
	 * fields.
	 */
	public static final String XDM_BANKHOSTNAME = "bankhostname";
	public static final String XDM_BANKPORT = "bankport";
}
