/*
 * Carries one batch administration request for composeBatchAdminReq: the batch ID, the brand ID,
 * an operation and, optionally, batch totals. Each mode method overwrites batchOperation,
 * returnBatchSummaryInd and batchStatus, so only the last call made before composing takes effect.
 */
package com.ibm.etill.setcassette.parms;

import com.ibm.etill.payapi.Amount;
import com.ibm.etill.setcassette.config.ConstBrandProfile;

import java.util.Hashtable;

public final class BatchAdminParms extends ComposeMessageParms 
{
	/**
	 * OPEN, PURGE and CLOSE select a batch operation, while NOP means none and is used when totals
	 * are only requested or sent.
	 */
	private final static int OPEN_BATCH    = 0;
	private final static int PURGE_BATCH   = 1;
	private final static int CLOSE_BATCH   = 2;
	private final static int NOP = -1;
	
	//constructor
	public BatchAdminParms(int batchIdentifier, Hashtable certificates, ConstBrandProfile brandProfile) 
	{
		super(brandProfile, certificates);
		
		this.batchID = batchIdentifier;
		this.brandID = brandProfile.getBrandID();
	}
	
	public void openBatch ()
	{
		this.batchOperation = OPEN_BATCH;
		this.returnBatchSummaryInd = false;
		this.batchStatus = false;
	}
	
	public void purgeBatch ()
	{
		this.batchOperation = PURGE_BATCH;
		this.returnBatchSummaryInd = false;
		this.batchStatus = false;
	}
	
	public void closeBatch ()
	{
		this.batchOperation = CLOSE_BATCH;
		this.returnBatchSummaryInd = false;
		this.batchStatus = false;
	}
	
	/**
	 * Sets no batch operation and only asks for the batch summary.
	 */
	public void requestBatchTotals ()
	{
		this.batchOperation = NOP;
		this.returnBatchSummaryInd = true;
		this.batchStatus = false;
	}

	/**
	 * Sends totals instead of requesting them, and reads both Amounts, so neither may be null.
	 * openDateTime arrives in milliseconds and is divided by 1000, then cast to int: 5,500 ms
	 * becomes 5.
	 */
	public void sendBatchTotals (long openDateTime, int trxCountCredit, Amount credit, int trxCountDebit, Amount debit) 
	{
		this.batchOperation = NOP;
		this.returnBatchSummaryInd = false;
		this.batchStatus = true;

		// milliseconds to seconds
		this.openDateTime                    = (int) (openDateTime / 1000);
		this.trxCountCredit                  = trxCountCredit;
		this.trxTotalAmtCreditCurrency       = credit.getcurrency();
		this.trxTotalAmtCredit               = credit.getamount();
		this.trxTotalAmtCreditAmtExp10       = credit.getamountExp10();
		this.trxCountDebit                   = trxCountDebit;
		this.trxTotalAmtDebitCurrency        = debit.getcurrency();
		this.trxTotalAmtDebit                = debit.getamount();
		this.trxTotalAmtDebitAmtExp10        = debit.getamountExp10();
		
	}
	
	//types
	private boolean batchStatus = false;
	/**
	 * All fields are private and are written only by the constructor and the mode methods above.
	 */
	private String brandID;
    private int    batchOperation = NOP;
    private boolean returnBatchSummaryInd = false;
   	private int    batchID;
	private int	   openDateTime;
	private int    trxCountCredit;
	private short  trxTotalAmtCreditCurrency;
	private int    trxTotalAmtCredit;
	private int    trxTotalAmtCreditAmtExp10;
	private int    trxCountDebit;
	private short  trxTotalAmtDebitCurrency;
	private int    trxTotalAmtDebit;
	private int    trxTotalAmtDebitAmtExp10;
}
