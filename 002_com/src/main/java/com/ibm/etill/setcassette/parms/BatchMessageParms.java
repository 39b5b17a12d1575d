/*
 * Wraps the AcquirerItemParms of one batch item together with the brand ID from the brand profile
 * and the encoded context of the item's previous message record. It is the input to the native
 * capture, capture reversal, credit and credit reversal compose calls.
 */
package com.ibm.etill.setcassette.parms;

import com.ibm.etill.setcassette.acquirer.BatchItemToken;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;

public final class BatchMessageParms extends ComposeMessageParms 
{
	//constructor
	public BatchMessageParms( ConstBrandProfile brandProfile, BatchItemToken currentBatchItemToken, AcquirerItemParms batchItemParms) 
	{
		// No certificates table is passed to the superclass.
		super(brandProfile, null);
		
		this.batchItem = batchItemParms;
		
		setFields(brandProfile);
		setFields(currentBatchItemToken);

		return;
	}
	
	private void setFields (ConstBrandProfile brandProfile) {

		this.brandID = brandProfile.getBrandID();
	}
	
	private void setFields (BatchItemToken currentBatchItemToken) {
		
		SETMessageRecord messageRecord = currentBatchItemToken.getPreviousMsgRecord();
		this.encodedContext = messageRecord.getEncodedContext();
	}
	
	//types
    
 	public String brandID ;	
 	
 	public AcquirerItemParms batchItem;

	/**
	 * Not set by the constructor.
	 */
	public String signingBin;

	public byte[] encodedContext;
}
