package com.ibm.etill.setcassette.parms;

import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.supervisor.Supervisor;

import java.util.Hashtable;
import java.util.Vector;

/** 
 *  Class ComposeMessageParms
 *  This supplies data to be formatted into an outbound SET message
 *  This class is the base for all outgoing compose message common data 
 */
public class ComposeMessageParms
{



/** optional Order  Number value */
  public String orderNumber;

  
/** set the order number 
 *
 * @param  order Number. the value of the order number.
 */
public void setOrderNumber (String orderNumber) {
	this.orderNumber = orderNumber;
}
/** set the merchant name 
 *
 * @param  merchant Name. The value of the merchant name.
 */
public void setMerchantName(String merchantName) {
	this.merchantName = merchantName;
}
/** get the order number 
 *
 * @return The value of the order number.
 */
public String getOrderNumber() {
	return this.orderNumber;
}
/** get the merchant name 
 *
 * @return. The value of the merchant name.
 */
public String getMerchantName(){
	return this.merchantName;
}

//Merchant name
  public String merchantName;
  
  // Composed pdu
  public byte[] composedPDU;

  //Merchant 's certificate ID
  public String merchantCertificateID;

  //Merchant's key ID (used to look up key and certificate)
  public String merchantKeyID;

  //outgoing terminal ID
  public String terminalID;
  
  //outgoing agent number
  public  int agentNum = -1;

  //outgoing store number
  public  int storeNum = -1;

  //outgoing chain number
  public  int chainNum = -1;

  //Acquirer business ID
  public  String acquirerBusinessID;


  /**Vector of IBM Extension types and values if needed */
  public Vector setExtensionMsgs;

  Hashtable protocolData;

  /** 
   * Constructor 
   * 
   * @param brand profile. The brand profile.
   */
  ComposeMessageParms(ConstBrandProfile myBrand, Hashtable theProtocolData) {

    setExtensionMsgs = new Vector();
    protocolData = theProtocolData;
    setFields(myBrand);
  }
  
  
  /**
   * Returns the protocol-data value under keyName as an Integer, or null when there is no protocol
   * data, no entry, or the text does not parse. The value is read as raw bytes in the platform
   * default charset.
   */
  private Integer overrideUnsignedIntParameter(String keyName) {
				
		if (protocolData == null)	
			return null;
		
		Integer overrideInt = null;
		byte[] tempBytes = (byte[])protocolData.get(keyName);	
		if (tempBytes != null) {
			String tempString = new String(tempBytes);
			// The first parse of one character makes "-5" or "+5" fail, so only unsigned values
			// override. Example: "12" gives 12, "-3" and "abc" give null. A value too large for an
			// int also gives null.
			try {
				// rejects values whose first character is not a digit (e.g. a sign)
				new Integer(tempString.substring(0,1));		
				overrideInt = new Integer(tempString);				
			} catch (NumberFormatException e)
				{}
		} 	
		return (overrideInt);

	}

  /** 
   * Update parameters
   * 
   * @param brand profile. The brand profile.
   */  
  private  void setFields(ConstBrandProfile myBrand) {
    // With no brand profile every field keeps its default: numbers stay -1 and strings stay null.
    if (myBrand != null){
				acquirerBusinessID = myBrand.getAcquirerBusinessID();
				merchantCertificateID = myBrand.getMerchantID();
				merchantKeyID = myBrand.getMerchantName();
				terminalID = myBrand.getTerminalID();
				if (terminalID != null){
					// An empty terminal ID from the profile is treated the same as none at all.
					if (terminalID.length() == 0) terminalID = null;
				}
				agentNum = myBrand.getAgentNum();
				storeNum = myBrand.getStoreNum();
				chainNum = myBrand.getChainNum();
				// Overrides from the transaction's protocol data apply only in compliance mode,
				// and always after the profile values so they replace them.
				if ((protocolData != null) && (Supervisor.complianceMode)) {
				  Integer overrideInt = null;
					
					// The key names are padded with spaces to a fixed width of 16 characters and
					// must match exactly.
					overrideInt = overrideUnsignedIntParameter("$AGENTNUM       ");
					if (overrideInt != null) {
						agentNum = overrideInt.intValue();
						if (Trace.tracing())
							Trace.trace("Override agentNum to: "+agentNum);
					}	
					
					overrideInt = overrideUnsignedIntParameter("$STORENUM       ");
					if (overrideInt != null) {
						storeNum = overrideInt.intValue();
						if (Trace.tracing())
							Trace.trace("Override storeNum to: "+storeNum);
					}	
														
					overrideInt = overrideUnsignedIntParameter("$CHAINNUM       ");
					if (overrideInt != null) {
						chainNum = overrideInt.intValue();
						if (Trace.tracing())
							Trace.trace("Override chainNum to: "+chainNum);
					}	
										
					byte[] tempOverride = (byte[])protocolData.get("$TERMINALID     ");	
					if (tempOverride != null) {
						// max length: 48 bytes
						if (tempOverride.length <= 48) {
							terminalID = new String(tempOverride);
							if (Trace.tracing())
								Trace.trace("Override terminalID to: "+terminalID);
						}
					}	
					
				}
			}
  }
  
}
