package com.ibm.etill.setcassette.parms;

import com.ibm.etill.platform.MemoryPtr;
import com.ibm.etill.platform.PlatformCode;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** 
 *  Class ProcessMessageParms
 *  This represents SET Cassette SET message parameters needed 
 *  by the Supervisor for processing an incoming SET message
 */
public final class ProcessMessageParms
{

//batchIDs count totals for individual batch processing				
  public int batchID;
  public short baStatus;
	/**
	 * baStatus and batchStatus are separate fields and are not kept in step by this class.
	 */
	public boolean batchStatus = false;//true == closed; false == open	 
	public int  trxCountCredit;		/*El total de transacciones abonos*/
	public short  trxTotalAmtCreditCurrency;	/*La moneda de los abonos */
	public int  trxTotalAmtCredit;	/*Importe total de los abonos*/
	public int  trxTotalAmtCreditAmtExp10;
	public int  trxCountDebit;		/*El total de transacciones cargos*/
	public short  trxTotalAmtDebitCurrency;	/*La moneda de los cargos.*/
	public int  trxTotalAmtDebit;	/*Importe total de los cargos.*/
	public int  trxTotalAmtDebitAmtExp10;
	public int  openDateTime;

	//inbound pdu
	public byte[] inboundPDU;
  
  //Merchant Name
  public String merchantKeyID;

  //Merchant lidm
  public byte[] lidm;

  //brandID
  public String brandID;
  
  /**
   * Both pointers are allocated from the platform at construction, so they are never null at
   * first.
   */
  public boolean cardCertPresent = false;
  
  //Trx pointer
  public MemoryPtr trx = PlatformCode.getMyPlatform().getMyMemoryPtr();
  
  public MemoryPtr trxDBRecord = PlatformCode.getMyPlatform().getMyMemoryPtr();
  
  public boolean recoveryDataPresent = false;

  //Secondary rc
  public int secondaryrc;
  
  //SET Error message ASN.1 if necessary
  public byte[] SETErrorPdu;

  //for recovery if necessary
  public byte[] recoveryPRes;
  
  //The auth token
  public byte[] authToken;
    
  //Supervisor fills in the cEVENT numbers that relate
  //to the current IBM Extensions (if any). Certificate
  //related event codes are also returned in the Order
  //Complete object	
  public Vector certCodes  = new Vector();
  
  //If this is true, the message was a restart (KeyEx for example),
  // that resumed a failed cert fetch
  public boolean restartedOperation = false; 

  /** 
   * Constructor 
   * 
   * @param  a String representing the name of the merchant whose messages are to be processed.
   * @param  a byte[] the inbound PDU. 
   */
  public ProcessMessageParms(String mName, byte[] InPDU) {
    // The name is stored as the merchant key ID, the same value ComposeMessageParms fills from the
    // profile's merchant name.
    merchantKeyID = mName;
  	inboundPDU = InPDU;
  }
  
  public String toString() {
    // Lid-M is decoded as ISO 8859-1 so every byte maps to exactly one character. If lidm is null,
    // the string prints as "null".
    String lidmStr = null;
    try
    {
	    if (lidm != null)
	    	lidmStr = new String(lidm, "8859_1");
	  }
	  catch (UnsupportedEncodingException e)
	  {
	  
	  }    
    String newline = System.getProperty("line.separator");   
  	// No newline follows the merchant name. The byte arrays print as object identities, not as
  	// their contents.
  	String s = 
  					  "ProcessMessageParms "+newline+
  	                  "MerchantName "+merchantKeyID+
  	                  "Lid-M "+lidmStr+newline+
  	                  "trx pointer "+trx+newline+         
  	                  "trxDBrecPointer "+trxDBRecord+newline+        
  	                  "secondaryRC "+secondaryrc+newline+         
  					  "authToken "+authToken+newline+
  	                  "inboundPDU "+inboundPDU+newline+
  	                  "SETErrorPdu "+SETErrorPdu;
  	return s;                  
  }

}
