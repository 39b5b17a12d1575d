package com.ibm.etill.bankservachcassette;

/**
 * Names of the BankServ ACH cassette's configuration table and of the views its queries read
 * (each view joins a framework view or table with the cassette's own table).
 */
public interface BankServACHConstants {

    /**
     * The payment system table BankServACHPaySys is not listed here; BankServACHPaymentSystem
     * names it inline in its own SQL.
     */
    public static final String TBL_CASSETTE_CFG    = "BankServACHCassette";

    public static final String VIEW_ORDERS         = "BankServACHOrderView";
    public static final String VIEW_PAYMENTS       = "BankServACHPaymentView";
    public static final String VIEW_BATCH_PAYMENTS = "BankServACHBatchPmtView";
    public static final String VIEW_BATCHES        = "BankServACHBatchView";
    public static final String VIEW_ACCOUNTS       = "BankServACHAccountView";
    public static final String VIEW_CASSETTE_CFG   = "BankServACHCassetteView";
    public static final String VIEW_PAYMENT_SYSTEM = "BankServACHPaySysView";
}
