package com.ibm.etill.setcassette.parms;

import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Payment;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.config.BrandProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETConstants;
import com.ibm.etill.setcassette.transaction.SETCredit;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETPayment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 *  Class PResParms
 *  This supplies data to be formatted into an outbound SET message
 *  This parms class is for sending a PRes message. 
 */
public final class PResParms extends CardHolderMessageParms implements SETConstants
{

	/** A brand identifier*/
	private String brandID;

	// Context -- encoded SET context
	private byte[] encodedContext;

		// Note: information that is specific to a particular payment (e.g., the 
		// authCode) is included in a SEQUENCE OF "payloadItem" field. Information
		// that applies to the order as a whole is loaded into the PRes "injected"
		// fields.
	private Vector presPayloadItems = 
				new Vector();
						
  /** 
   * Constructor for an error pres. in response to a PREq
   * 
   * @param brand profile. The brand profile.
   * @param trxParms. The transaction parameters.
   * @param message record. The SET message to originate the error response to.
   * @throws ETillAbortOperation if no brand profile is given
   */
  public PResParms(ConstBrandProfile myBrand, Hashtable trxParms, ProcessMessageParms inbound, SETMessageRecord inboundSET)
  throws ETillAbortOperation 
  {
    // This error PRes carries exactly one payload item with completion code 3. A null brand
    // profile is logged and aborts the operation.
    super(myBrand,trxParms, inbound);
    
    //Error case, no payment payload items to send
		if (myBrand != null){
			// set brand and cert for pres protection
	    brandID = myBrand.getBrandID();
			merchantCertificateID = myBrand.getMerchantID();
		  
			//Set up beginning context
			encodedContext = inboundSET.getEncodedContext();
			// one payload item in case of error
			PResPayloadItem tempPayload = new PResPayloadItem();
			// complete Code is not succesful
			tempPayload.setCompletionCode(3);
			presPayloadItems.addElement(tempPayload);
		} else {
			Vector chunks = new Vector();
			chunks.addElement("(null)");
			ErrorLog.log(SETCassette.getCassetteResourceID(),
			"0158",
			chunks);

			throw new ETillAbortOperation((short) 15, (short) 1004);
		}	
  }
  
  
  /** 
   * Constructor - Message is to be created for a successful POST or AUTH/CAPTURE request or other error
   * 
   * @param brand profile. The brand profile.
   * @param trxParms. The transaction parameters.
   * @param message record. The SET message to originate the PRes to.
   * @param Order.
   * @throws ETillAbortOperation
   */
  public PResParms(ConstBrandProfile myBrand, Hashtable trxParms, ProcessMessageParms inbound, SETMessageRecord inboundSET, Order trx)
  throws ETillAbortOperation 
  {
    // trx is dereferenced here before the null check further down, so a null order fails at this
    // point and not at the logged abort.
    super(myBrand,trxParms,inbound);
    SETOrder sOrder = (SETOrder)trx.cassetteOrder;
    //Look up the brand profile if none was given
		if (myBrand != null){
			// set brand and cert for pres protection
	    brandID = myBrand.getBrandID();
			merchantCertificateID = myBrand.getMerchantID();

		} else {
				    
		  if (trx == null) {
				Vector chunks = new Vector();
				chunks.addElement("(null)");
				ErrorLog.log(SETCassette.getCassetteResourceID(),
				"0158",
				chunks);
	
				throw new ETillAbortOperation((short) 15, (short) 1004);
		  }

			// Takes the first profile registered for the merchant. firstElement throws if the
			// lookup returns an empty Vector.
			ConstBrandProfile cbp = (ConstBrandProfile)BrandProfile.lookupWithMerchant(trx.getMerchantName()).firstElement();
				
			if (cbp != null) {
				brandID = cbp.getBrandID();
				merchantCertificateID = cbp.getMerchantID(); 
			}
    }
		
		// Order of the checks below matters. A rejected order (state 6) or recovery data wins over
		// every payment state.
		encodedContext = inboundSET.getEncodedContext();
    
    // if order is in state 6 (rejected) or recovery data is present
    // we're sending a secondary error message back in a PRes
    if ((sOrder.orderFSM.getState() == 6) ||
    		(inbound.recoveryDataPresent == true)){
  		PResPayloadItem tempPayload = new PResPayloadItem();
  		//Secondary error message: a single payload item with completion code 1
			tempPayload.setCompletionCode(1);
			// A pres for a rejected order has no Hash of Order Description
			if (sOrder.orderFSM.getState() == 6)
		    tempPayload.setHOD_ok(false); 
  		presPayloadItems.addElement(tempPayload);
    } else {
    
	    // In order states 0 and 1 there is nothing to report, so one item with completion code 3
	    // is sent.
	    if ((sOrder.orderFSM.getState() == 0) || 
	        (sOrder.orderFSM.getState() == 1)){
	    		//Error case, no payment payload items to send
	  		PResPayloadItem tempPayload = new PResPayloadItem();
	  		tempPayload.setCompletionCode(3);
	  		presPayloadItems.addElement(tempPayload);
	  		
	    } else { 	    
		    // no payments authorized
		    if (paymentsAuthorized(trx) == false) {
		    	PResPayloadItem tempPayload = new PResPayloadItem();
		    	SETPayment declinedPayment = declinedPayment(trx);
		    	if (declinedPayment != null) {
						tempPayload.setCompletionCode(1);
						tempPayload.setEncodedContext(
							declinedPayment.authContext.getRecord().getEncodedContext());
	    		} else {
						tempPayload.setCompletionCode(2);
	    		}
	  			presPayloadItems.addElement(tempPayload);
		    } else {
		        
			//Loop through the payments		    
			Enumeration thePayments = trx.allPayments();
				
			while (thePayments.hasMoreElements()) {
									
				//Loop through each payment to create a payload item
			    SETPayment pmtTrx = 
			    (SETPayment)((Payment)thePayments.nextElement()).cassetteTransaction;
			    
			    // States 0, 1 and 8 add no item, and 2 to 7 add one each. Any other state aborts
			    // the build.
			    switch (pmtTrx.paymentFSM.getState())
			    {
					    case 0:
					    case 1:
						case 8:	
							//Ignore for now...			
							break;
							
					    case 2:
					    case 3:
						case 4:					    
					    case 5:
					    case 6:
						case 7:
							//We're going to add to the pres payload item
							addPayloadItem(pmtTrx);
						    break;
							
					    default: throw(new ETillCassetteException());
			    }
			}
			//At the end of the loop there had better be at least one payload
			// item or something is really wrong...
			if (presPayloadItems.size() == 0){
					throw(new ETillCassetteException());
			}
			
		  }
	    }
    }
  }
	
	/**
	 * Builds one payload item for a payment in states 2 to 7. The item is added to the Vector
	 * first and filled in afterwards, so if an exception is thrown a partly built item is left in
	 * the Vector.
	 */
	private void addPayloadItem(SETPayment pmtTrx) 
	throws ETillAbortOperation {
		int completionCode;
		
		SETOrder sOrder = 
			(SETOrder)pmtTrx.setorder;

						
		//get the amount. It is needed to calculate ratio
		Order parentTrx = 
			sOrder.myOrder; 
		
		// Ratios are computed against the whole order amount in doubles. Example: a payment of 250
		// on an order of 1000 gives 0.25. An order amount of 0 gives Infinity or NaN, not an
		// exception.
		double amount = 
			parentTrx.getAmount().getamount();
			
		PResPayloadItem tempPayload = new PResPayloadItem();
		// Vector starts out empty
		presPayloadItems.addElement(tempPayload);
			
			
		switch (pmtTrx.paymentFSM.getState())
		{
							
			case 2:			    
			case 3:
			case 4:
				// authorized
				completionCode = 4;
									
				break;
									
			case 5:
			case 6:
			case 7:

				// If this transaction is the refund then indicate so
				if (pmtTrx.myPayment.getTransactionNumber().equals(sOrder.paymentForRefunds))
				// Check if credits have been performed or not
					if (creditsPerformed(parentTrx) == true)
						// refunded
						completionCode = 6;
					else
						// A refund can be requested but not yet performed						
						completionCode = 5;						
				else 
						// captured
						completionCode = 5;											
				break;
									
			default: throw(new ETillCassetteException());
		}
			
		//fill payload items with values 
    	tempPayload.setAuthDate ((int)(pmtTrx.authTime.getTime()/1000));
    	tempPayload.setAuthCode (pmtTrx.authCode);
    	tempPayload.setAuthRatio
    	(pmtTrx.myPayment.amount/amount);
    	tempPayload.setCurrConvRate(pmtTrx.currConvRate);
    	tempPayload.setCardCurr(pmtTrx.cardCurrencyCode);
										
		// A missing auth context aborts the build. By this point the item is already in
		// presPayloadItems.
		if (pmtTrx.authContext == null){
			throw(new ETillCassetteException());
		}
		tempPayload.setEncodedContext(pmtTrx.authContext.getRecord().getEncodedContext());
			
    	if (Trace.tracing()) {
    	  Trace.trace("AuthDate     = "+tempPayload.getAuthDate());
    	  Trace.trace("AuthCode     = "+tempPayload.getAuthCode());
    	  Trace.trace("AuthRatio    = "+tempPayload.getAuthRatio());
    	  Trace.trace("CurrConvRate = "+tempPayload.getCurrConvRate());
    	  Trace.trace("CardCurr     = "+tempPayload.getCardCurr());
   	}
		
		// we want to return the capture information as soon as we have it even
		// if it's just partial
		if ((completionCode == 5) || (completionCode == 6)) {
			tempPayload.setCapDate((int)(pmtTrx.capTime.getTime()/1000));
			tempPayload.setCapCode(pmtTrx.capCode);
			tempPayload.setCapRatio
			(pmtTrx.myPayment.depositAmount/amount);
    	if (Trace.tracing()) {
    	  Trace.trace("CapDate  = "+tempPayload.getCapDate());
    	  Trace.trace("CapCode  = "+tempPayload.getCapCode());
    	  Trace.trace("CapRatio = "+tempPayload.getCapRatio());
    	}
			}
			//For each payment check if there are credits
			if (completionCode == 6){
				// Every credit on the order is listed under this one refund payment, not only the
				// credits tied to it.
				Enumeration theCredits = parentTrx.allCredits();
				while (theCredits.hasMoreElements()) {
						SETCredit creditTrx = 
						(SETCredit)((Credit)theCredits.nextElement()).cassetteTransaction;
						
						switch (creditTrx.creditFSM.getState())
						{
							case 0:
							case 1:							    
							case 5:
								//Ignore for now...							
								break;
									
							case 2:
							case 3:
							case 4:
								CreditStatusItem tempStatus = 
								new CreditStatusItem(creditTrx.credCode,
									(int)(creditTrx.credTime.getTime()/1000),
									creditTrx.myCredit.amount/amount);

								tempPayload.getCreditStatusItems().addElement(tempStatus);
				    			if (Trace.tracing()) {
				    			  Trace.trace("CredDate  = "+tempStatus.getCreditDate());
				    			  Trace.trace("CredCode  = "+tempStatus.getCreditCode());
				    			  Trace.trace("CredRatio = "+tempStatus.getCreditRatio());
				    			}
								
								break;
								
							default:
								throw(new ETillCassetteException());
						}									
				}
			}
			// The completion code is set last, after all fields have been filled in.
			tempPayload.setCompletionCode(completionCode);
  }

	/**
	 * True as soon as any payment is in states 2 to 7. An order with no payments gives false.
	 */
	private boolean paymentsAuthorized(Order trx) {
			if (trx.numberOfPayments() == 0) return false;
			
			Enumeration thePayments = trx.allPayments();
			
			while (thePayments.hasMoreElements()) {
					
				SETPayment pmtTrx = 
				(SETPayment)((Payment)thePayments.nextElement()).cassetteTransaction;
				
				switch (pmtTrx.paymentFSM.getState())
				{
							
					case 2:			    
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						return true;
																
					default:
						break;
				}
			}
		return false;
	}  

	/**
	 * Returns the first payment in state 8, or null if there is none.
	 */
	private SETPayment declinedPayment(Order trx) {
			if (trx.numberOfPayments() == 0) return null;
			
			Enumeration thePayments = trx.allPayments();
			
			while (thePayments.hasMoreElements()) {
					
				SETPayment pmtTrx = 
				(SETPayment)((Payment)thePayments.nextElement()).cassetteTransaction;
				
				switch (pmtTrx.paymentFSM.getState())
				{
							
					case 8:
						return pmtTrx;			    
																
					default:
						break;
				}
			}
		return null;
	}
	  
	/**
	 * True if any credit is in states 2 to 4. An order with no credits gives false.
	 */
	private boolean creditsPerformed(Order trx) {
			if (trx.numberOfCredits() == 0) return false;
			
			Enumeration theCredits = trx.allCredits();
			
			while (theCredits.hasMoreElements()) {
					
				SETCredit crdtTrx = 
				(SETCredit)((Credit)theCredits.nextElement()).cassetteTransaction;
				
				switch (crdtTrx.creditFSM.getState())
				{ 
					case 2:
					case 3:	
					case 4:
						return true;			    
																
					default:
						break;
				}
			}
		return false;
	}	
	
}
