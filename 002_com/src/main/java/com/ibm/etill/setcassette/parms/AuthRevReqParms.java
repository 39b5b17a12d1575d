package com.ibm.etill.setcassette.parms;

import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;

import java.util.Hashtable;

/**
 * This class contains the fields of an authorization reversal request.
 */
public final class AuthRevReqParms extends AcquirerItemParms 
{
	//constructor
	public AuthRevReqParms (ConstBrandProfile brandProfile, 
								Hashtable certificates, SETMessageRecord storedMessage, 
								Order order, 
								PaymentAPIParms parms, ConstAcquirerProfile acquirerProfile) 
	{	
		super(brandProfile, certificates, storedMessage, order, parms, acquirerProfile);	
		SETOrder setOrder = (SETOrder) order.cassetteOrder;
		
		// Get the stored authToken
		if(setOrder.authToken != null)
			this.authToken      = setOrder.authToken;
		else
			this.authToken = new byte[0];
		
		// Set only from the acquirer profile, regardless of any stored token.
		this.subsequentAuthInd = acquirerProfile.getAcquirerSupportsSplit();
		this.sendMessageIDs = acquirerProfile.getSendMessageIDsInAuthRevReq();
		
		return;
	}
	
	//types
    /**
	 * Opaque token stored with the order from an earlier authorization; empty if none is stored.
	 */ 
	public byte[] authToken ;
	public boolean subsequentAuthInd ;
	public boolean sendMessageIDs;
}
