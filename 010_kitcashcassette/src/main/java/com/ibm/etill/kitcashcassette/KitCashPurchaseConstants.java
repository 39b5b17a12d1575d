/*
 * Names the KitCash purchase table, the purchase view that KitCashPurchaseQueryRequest queries,
 * its account, merchant and order number columns, and a lower-case account-number name.
 */
package com.ibm.etill.kitcashcassette;

public interface KitCashPurchaseConstants
{
	public static final String KITCASHPURCHASE_TABLE = "KITCASHPURCHASE";

	public static final String KITCASHPURCH_VIEW = "KITCASHPURCHView";
	public static final String COL_ACCOUNTNUMBER = "ACCOUNTNUMBER";
	public static final String VIEW_MERCHANTNUMBER = "MERCHANTNUMBER";
	public static final String VIEW_ORDERNUMBER = "ORDERNUMBER";
	public static final String VIEW_ACCOUNTNUMBER = "ACCOUNTNUMBER";
	public static final String XDM_ACCOUNTNUMBER = "accountnumber";
	}
