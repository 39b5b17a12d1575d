/*
 * Names the eTill tables and their columns: DBT_ table names, DBF_ column names, and DBS_ and DBN_
 * integers paired with some columns, plus numeric state codes and label arrays. The label arrays
 * are indexed by state code, so orderStates[DB_ORDERSTATE_ORDERED] is "Ordered" and
 * paymentStates[DB_PAYMENTSTATE_CAPTURED] is "Captured".
 */
package com.ibm.etill.gui;

//   Constants used for the eTill database.
  
public interface ETillDatabaseConstants 
{
					// ETORDER
	public static final String DBT_ORDER = "ETORDER";
	/**
	 * Column names are reused across groups: "Amount", "CurrentState" and "TimeCreated" each
	 * appear under several constants, one per table.
	 */
	public static final String DBF_MERCHANTNAME = "MerchantName";
	public static final int DBS_MERCHANTNAME = 80;
	public static final int DBN_MERCHANTNAME = 9;
	public static final String DBF_ORDERNUMBER = "OrderNumber";
	public static final int DBS_ORDERNUMBER = 80;
	public static final int DBN_ORDERNUMBER = 9;
	public static final String DBF_AMOUNT = "Amount";
	public static final int DBS_AMOUNT = 120;
	public static final int DBN_AMOUNT = 9;
	public static final String DBF_AMOUNTEXP10 = "AmountExp10";
	public static final String DBF_CURRENCY = "Currency";
	public static final int DBS_CURRENCY = 80;
	public static final String DBF_TIMECREATED = "TimeCreated";
	public static final int DBS_TIMECREATED = 200;
	public static final String DBF_CURRENTSTATE = "CurrentState";
	public static final int DBS_CURRENTSTATE = 120;
	/**
	 * BatchRequired has no paired integers, and DB_MUST_SET_BATCHID below is the string "2", not
	 * an int like the state codes.
	 */
	public static final String DBF_BATCHREQUIRED = "BatchRequired";

	public static final String DB_MUST_SET_BATCHID = "2";

        /**
         * Order state codes index orderStates, where 1 is "Ordered", 2 is "Refundable" and index 0
         * is "Reset".
         */
        public final static int DB_ORDERSTATE_ORDERED = 1;
        public final static int DB_ORDERSTATE_REFUNDABLE = 2;
                                                                           
       /**
        * Labels with no named code here, such as "Rejected" at 3 and "Pending" at 4, can still be
        * reached by index.
        */
       public static final String orderStates[] =
               { "Reset", "Ordered", "Refundable",
                 "Rejected", "Pending"};
					// ETSETORDER
	public static final String DBT_SETORDER = "ETSETORDER";
	public static final String DBF_ACCOUNTNUMBER = "AccountNumber";
	public static final int DBS_ACCOUNTNUMBER = 80;
	public static final int DBN_ACCOUNTNUMBER = 9;
					// ETPAYMENT
	public static final String DBT_PAYMENT = "ETPAYMENT";
	public static final String DBF_PAYMENTNUMBER = "PaymentNumber";
	public static final int DBS_PAYMENTNUMBER = 80;
	public static final int DBN_PAYMENTNUMBER = 9;
	/**
	 * DBF_PAYAMOUNT repeats the order table's "Amount", while DBF_PAYAMOUNT_ names a separate
	 * "PayAmount" column.
	 */
	public static final String DBF_PAYAMOUNT = "Amount";
	public static final String DBF_PAYAMOUNT_ = "PayAmount";
	public static final int DBS_PAYAMOUNT = 120;
	public static final String DBF_DEPOSITAMOUNT = "DepositAmount";
	public static final int DBS_DEPOSITAMOUNT = 120;
	public static final String DBF_PAYCURRENTSTATE = "CurrentState";
	public static final int DBS_PAYCURRENTSTATE = 120;
	public static final String DBF_PAYTIMECREATED = "TimeCreated";
	public static final int DBS_PAYTIMECREATED = 200;
                                                                           
        /**
         * In paymentStates, code 1 labels as "Approved" and code 2 as "Captured".
         */
        public final static int DB_PAYMENTSTATE_AUTHORIZED = 1;
        public final static int DB_PAYMENTSTATE_CAPTURED = 2;
                                                                           
        /**
         * Seven entries, indexes 0 to 6.
         */
        public static final String paymentStates[] =
               { "Reset", "Approved", "Captured", "Closed",
		"Declined", "Void", "Pending"};

					// ETSETPAYMENT
	public static final String DBT_SETPAYMENT = "ETSETPAYMENT";
					// ETCREDIT
	public static final String DBT_CREDIT = "ETCREDIT";
	public static final String DBF_CREDITNUMBER = "CreditNumber";
	public static final int DBS_CREDITNUMBER = 80;
	public static final int DBN_CREDITNUMBER = 9;
	public static final String DBF_CREDAMOUNT = "Amount";
	public static final int DBS_CREDAMOUNT = 120;
	public static final int DBN_CREDAMOUNT = 9;
	public static final String DBF_CREDCURRENTSTATE = "CurrentState";
	public static final int DBS_CREDCURRENTSTATE = 120;
                                                                           
        /**
         * Code 1 labels as "Credited" in creditStates, whose six entries run from index 0 to 5.
         */
        public final static int DB_CREDITSTATE_CREDITED = 1;
                                                                           
      public static final String creditStates[] =
               { "Reset", "Credited", "Closed", "Declined",
                 "Void", "Pending"};

					// ETSETCREDIT
	public static final String DBT_SETCREDIT = "ETSETCREDIT";
					// ETBATCH
	public static final String DBT_BATCH = "ETBATCH";
	public static final String DBF_BATCHID = "BatchID";
	public static final int DBS_BATCHID = 80;
	public static final int DBN_BATCHID = 9;
	public static final String DBF_BATCHTIMECREATED = "TimeCreated";
	public static final int DBS_BATCHTIMECREATED = 200;
	public static final String DBF_CLOSEALLOWED = "CloseAllowed";
	/**
	 * A short rather than an int, so comparing it with int values widens it.
	 */
	public static final short DB_CLOSEALLOWED_YES = 1;
                                                                           
        /**
         * Batch states have no label array, and only codes 1 and 4 are named.
         */
        public final static int DB_BATCHSTATE_OPEN = 1;
        public final static int DB_BATCHSTATE_CLOSE = 4;
	
					// ETILLCONFIG
	public static final String DBT_ETILLCONFIG = "ETILLCONFIG";
	public static final String DBF_PAYAPIPORT = "PaymentAPIPort";
	public static final String DBF_TILLNAME = "TillName";

					// ETPAYSYSCFG
	public static final String DBT_PAYSYSCFG = "ETPAYSYSCFG";
	public static final String DBF_PAYMENTTYPE = "PaymentSystemName";
	/**
	 * Evaluates to 160 (64*2+32), with DBN_PAYMENTTYPE at 64.
	 */
	public static final int DBS_PAYMENTTYPE = 64*2+32;
	public static final int DBN_PAYMENTTYPE = 64;
}
