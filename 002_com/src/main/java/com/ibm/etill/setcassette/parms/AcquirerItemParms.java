/*
 * Builds the acquirer-side fields shared by the authorization, authorization reversal and batch
 * message parameter classes. These are the amount, currency and exponent, the IDs and encoded
 * context of a stored message, the batch ID and the merchant order number. The constructor reads
 * the SETOrder and current SETTransaction behind the payment-API order. When the acquirer profile
 * asks for it, it turns the amount of a reversal into the remaining amount.
 */
package com.ibm.etill.setcassette.parms;

import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETCredit;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETPayment;
import com.ibm.etill.setcassette.transaction.SETTransaction;

import java.util.Hashtable;

/**
 * This class contains fields common to any message that is associated with some acquirer.
 */
public class AcquirerItemParms extends ComposeMessageParms
{
	//constructor
	public AcquirerItemParms (ConstBrandProfile brandProfile, 
								Hashtable certificates, SETMessageRecord storedMessage, 
								Order order, 
								PaymentAPIParms parms, ConstAcquirerProfile acquirerProfile) 
	{	
		super(brandProfile, certificates);
		//Get amount fields
		setAmountFields(order);
		// The parms amounts are applied after the order's, so they win when both are non-null:
		// order 1000 and parms 400 leave amount 400.
		setAmountFields(parms);
		
		// Get IDs
		this.authRRPID = storedMessage.getAuthRRPID();
		this.xid       = storedMessage.getXid();

		// Get the encodedContext
		this.encodedContext = storedMessage.getEncodedContext();
		
		SETOrder setOrder = (SETOrder) order.cassetteOrder;
		
		SETTransaction setTransaction = (SETTransaction) setOrder.currentTransaction.cassetteTransaction;

		// When the acquirer controls the batch, batchID keeps its -1 default.
		if(!acquirerProfile.getAcquirerControlsBatch()){
			// Use the caller's batch ID, or the transaction's initial one if none was given
			if(parms.batchID != -1){
				this.batchID = parms.batchID;
			}else{
				this.batchID   = setTransaction.getInitialBatchID(); //default value
			}

		}
		
		// credit reversal
		if (setOrder.currentAPIOperation == 1206 ) {
	    	if(acquirerProfile.getAcquirerUsesReverseCredRev()){
	    		// Example: a credit amount of 1000 and a requested amount of 300 give 700. The
	    		// cast requires the current transaction to be a SETCredit.
	    		this.amount = ((SETCredit)setTransaction).myCredit.amount - this.amount;
	    	}
	    }
		// capture reversal
		if (setOrder.currentAPIOperation == 1205 ) {
		    if(acquirerProfile.getAcquirerUsesReverseCapRev()) {
		    	// Same rule applied to the payment's deposit amount: deposit 1000 and requested
		    	// 250 give 750.
		    	this.amount = ((SETPayment)setTransaction).myPayment.depositAmount - this.amount;
		    }
		}
		
		
		if(setOrder.merOrderNum != null){
			this.merOrderNumPresent    = true;
			this.merOrderNum         = setOrder.merOrderNum;
			if (Trace.tracing()) 
			{
				Trace.trace("merOrderNum: "+merOrderNum);
			}
		}
		else{
	 		this.merOrderNumPresent = false;
		}

		return;
	}
	
	/**
	 * A null argument leaves the amount fields at their current values.
	 */
	private void setAmountFields(PaymentAPIParms parms){
		
		if(parms != null){
			Amount amount = parms.getAmount();
			this.amount      = amount.getamount();
			this.currency    = amount.getcurrency();
			this.amtExp10    = amount.getamountExp10();
		}
		
	}
	
	private void setAmountFields(Order order){
		
		if(order != null){
	 		Amount amount = order.getAmount();
			this.amount      = amount.getamount();
			this.currency    = amount.getcurrency();
			this.amtExp10    = amount.getamountExp10();
		}
		
	}
	
	
	//types

   	public byte [] authRRPID ;
   	
	public byte [] xid ;
    
   	//Parms from order
   	public int amount ;
   	
	public int batchID = -1;
	
	public short currency ;
  	
	public int amtExp10 ;

	public byte [] encodedContext;
	
	public boolean merOrderNumPresent = false;
	
	public java.lang.String merOrderNum ;
}
