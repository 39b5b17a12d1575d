package com.ibm.etill.setcassette.parms;

import com.ibm.etill.platform.MemoryPtr;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.config.ConstBrandProfile;

import java.util.Hashtable;

/**
 * This class contains fields that are common to all cardholder messages.
 */
public class CardHolderMessageParms extends ComposeMessageParms 
{	
    /**
     * Shares the incoming message's transaction handles so the reply is composed against the same
     * transaction.
     */
    public CardHolderMessageParms(ConstBrandProfile brandProfile, 
									Hashtable certificates, ProcessMessageParms parms) 
	{
		super(brandProfile, certificates);
		setFields(parms);
		return;
	}

	private void setFields(ProcessMessageParms parms){
		
		this.trx = parms.trx;
		this.trxDBRecord = parms.trxDBRecord;
		
	}
	
	//types
    /**
     * This value is used to indicate whether the Cardholder Certificate is required to be returned
     * in the authorization response. This member defaults to -1.
     */
    public int cardCertRequired = -1;
        
    /**
     * These defaults are replaced by the handles from parms in setFields.
     */
    public MemoryPtr trx = PlatformCode.getMyPlatform().getMyMemoryPtr();	
    
	public MemoryPtr trxDBRecord  = PlatformCode.getMyPlatform().getMyMemoryPtr();
	
}
