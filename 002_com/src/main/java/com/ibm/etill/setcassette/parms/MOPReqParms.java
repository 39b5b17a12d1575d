package com.ibm.etill.setcassette.parms;

import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.Lid_m;
import com.ibm.etill.setcassette.transaction.SETOrder;

import java.util.Hashtable;

/** 
 *  Class MOPReqParms
 *  This supplies data to be formatted into an outbound SET message
 *  This parms class is for sending a MOPReq message. 
 */
public final class MOPReqParms extends ComposeMessageParms
{

	//Order_Description (order description)
	public byte[] orderDescription;
	//Payee_DN (merchant name)
	//use inherited merchantName
	
	//Order_details, Amount, Currency
	public int  orderAmount;
	public short  orderCurrency;
	public int  orderAmtExp10;
	
	//BrandID
	String brandID;
	
	//Card holder's PAN and card expiration
	public String PAN;
	public String cardExpiry;
	
	//Lid-C
	public byte[] lid_C;
	
	//lid_M
	public byte[] lid_M;
	
	//Lid_M/Order:  merchant id and order number
	//use inherited merchantName and orderNumber
	
	//Language code
	public String language;
		
	//Transaction type (Payment, Auth, Cap, Credit)
	public short transMethod = -1; 

	boolean ecommExtensionPresent = false;
	byte[] ecommExtension;
	String BIN;
  
  /** 
   * Constructor 
   * 
   * @param order. The transaction Order.
   * @param brand profile. The brand profile.
   * @param trxParms. The transaction parameters.
   * @param ecommExtension. For Electronic Commerce.
   * 
   */
	public MOPReqParms(Order trx, 
										 ConstBrandProfile myBrand,
										 Hashtable trxParms,
										 byte[] ecommExt) 
  {
    super(myBrand,trxParms);
    
    // The order's cassette object must be a SETOrder, or the cast throws.
    SETOrder sOrder = (SETOrder)trx.cassetteOrder;
    
	orderDescription = trx.getOrderDescription();
			
	orderAmount = trx.getAmount().getamount();
	orderCurrency = trx.getAmount().getcurrency();
	orderAmtExp10 = trx.getAmount().getamountExp10();
	brandID = myBrand.getBrandID();
	
	// If either key is missing, the cast value is null and new String throws. The exception is
	// swallowed, so PAN or cardExpiry can stay null.
	try {
		//Card holder's PAN and card expiration		
		PAN = new String((byte[])trxParms.get("$PAN            "),"8859_1");
		cardExpiry = new String((byte[])trxParms.get("$EXPIRY         "),"8859_1");
	} catch (Exception e) {
	}

	//Lid-C		
	//Lid-M	
	Lid_m lid = new Lid_m(trx.getMerchantName(),trx.getOrderNumber());
	lid_M = lid.getLID_M().getBytes();
	// Lid-C is the same array as Lid-M, not a copy, so a change to one changes the other.
	lid_C = lid_M;
			
	//Language code
	language = "en";
	
	// sOrder.BIN is read without a null check, so the order must carry a SETOrder.
	BIN = sOrder.BIN;
	if (ecommExt != null){	
	  ecommExtensionPresent = true;	
	  ecommExtension = ecommExt;
	} 
	
	//Transaction type (Payment, Auth, Cap, Credit)
	transMethod = sOrder.transMethod;
	// default transaction method when the order has none set
	if (transMethod == -1)			
	  transMethod = 4;
	  
	}

}
