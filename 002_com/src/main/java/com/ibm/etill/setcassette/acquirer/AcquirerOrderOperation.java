/*
 * Represents a purchase or credit operation of the SET acquirer. It fills the inherited fields
 * from a transaction so that AcquirerOperation can store and recover it.
 */
package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Payment Order (purchase or credit) operation
 * for the SET acquirer cassette.
 */
public final class AcquirerOrderOperation extends AcquirerOperation
{
	private static String Copyright()
	{
		return " (c) Copyright Acme Software 1997, 1998.";
	}

	protected AcquirerOrderOperation() {}

	/**
	 * Copies the merchant, order and transaction numbers from the transaction, and keeps the retry
	 * count, which is not stored in the table.
	 */
	public AcquirerOrderOperation(Transaction eZTransaction, int nbrOfRetries,
		PaymentAPIParms parms, 
		Hashtable protocoldata, int command, 
		short protocolStateCode, Timestamp activationTime,
		SETMessageRecord setRequestMessage, SETBatch setBatch, byte PDU[])
	{
		uniqueKey = Supervisor.getUniqueKey();
		state = protocolStateCode;
		merchantName = eZTransaction.getMerchantName();
		orderNumber = eZTransaction.getOrderNumber();
		transactionNumber = eZTransaction.getTransactionNumber();
		remainingRetries = nbrOfRetries;
		// command codes for payment and credit operations
		switch (command)
		{
			// Command codes 1201, 1202, 1204 and 1205 map to PaymentType, and 1203 and 1206 to
			// CreditType. Any other code throws ETillCassetteException before the remaining fields
			// are set.
			case 1201 :
			case 1202:
			case 1204:
			case 1205:
				transactionType = PaymentType;
				break;

			case 1203 :
			case 1206:
				transactionType = CreditType;
				break;

			default :
				throw new ETillCassetteException();
		}

		paymentapiparms = parms;
		this.protocoldata = protocoldata;
		token = command;
		// Order operations always store -1 as FSMToken.
		this.FSMToken = -1;
		this.activationTime = activationTime;
		this.setRequestMessage = setRequestMessage;
		// A null setBatch leaves the batch ID at -1, which createRecord writes to OPERATIONBATCH.
		if (setBatch == null)
			this.currentOperationBatchID = -1;
		else
			this.currentOperationBatchID = setBatch.batchID;
		this.PDU = PDU;
	}
}
