package com.ibm.etill.setcassette.parms;

import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;

import java.util.Hashtable;

/**
 * This class contains the fields of an authorization request.
 */
public final class AuthReqParms extends AcquirerItemParms 
{
	//constructor
	public AuthReqParms (ConstBrandProfile brandProfile, 
							Hashtable certificates, SETMessageRecord storedMessage, 
							Order order, 
							PaymentAPIParms parms, ConstAcquirerProfile acquirerProfile) 
	{	
		super(brandProfile, certificates, storedMessage, order, parms, acquirerProfile);	
		// The original order amount is kept separately from amount, which parms or the base class
		// may replace.
		setFields(order);
		SETOrder setOrder = (SETOrder) order.cassetteOrder;
		
		// Get the stored authToken
		if(setOrder.authToken != null)
			this.authToken      = setOrder.authToken;
		else
			this.authToken = new byte[0];
		
		// Determine if the subsequent auth indicator should be set:
		if((parms.getSplitsAllowed() || setOrder.authToken != null) && (acquirerProfile.getAcquirerSupportsSplit())){
			this.subsequentAuthInd = true;
		}
		// Determine if we should attempt to capture
		if(parms.getDepositFlag() && (acquirerProfile.getAcquirerUsesSaleTransaction())){
			this.captureNow = true;
		}
		
		this.moset = order.getMerchantOriginated();
		
		// Get the merchant category code and merchant group
		if(setOrder.merchCatCode != null){
			this.merchCatCodePresent    = true;
			this.merchCatCode             = setOrder.merchCatCode;
		}
		// Copied even when there is no category code; -1 by default.
		this.merchGroup               = setOrder.merchGroup;
		
		return;
	}
	
	private void setFields(Order order){
		
		if(order != null){
	 		this.orderDescription    = order.getOrderDescription();
	 		
	 		Amount amount = order.getAmount();
			this.orderAmount       = amount.getamount();
			this.orderCurrency     = amount.getcurrency();
			this.orderAmtExp10     = amount.getamountExp10();
			
		}
		
	}
	
	//types
	public int orderAmount = -1 ;
    
    public short orderCurrency = -1;

    public int orderAmtExp10 = -1 ;
    
    /**
	 * Opaque token stored with the order from an earlier authorization; empty if none is stored.
	 */ 
	public byte[] authToken ;
	
	public boolean subsequentAuthInd = false;
	
	public boolean captureNow = false;
	
	public boolean moset = false;
		
    public boolean merchCatCodePresent = false;	
	
	public java.lang.String merchCatCode ;
	
	public short merchGroup = -1;
	
   	public byte[] orderDescription ; 	
	
	}
