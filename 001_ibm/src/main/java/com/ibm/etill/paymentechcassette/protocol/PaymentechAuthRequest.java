package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.paymentechcassette.PaymentechConstants;

import java.io.ByteArrayOutputStream;

/**************************************************************
 * 
 * Class: PaymentechAuthRequest.java
 *
 * Description: PaymentechRequest implementation for
 *              the Authorize Trx transaction.
 *
 *************************************************************/
public class PaymentechAuthRequest extends PaymentechRequest implements PaymentechFormatConstants, PaymentechConstants
{
  /**
   * Constants.
  */
  private static final String METHOD_PAYMENTECHAUTHREQUEST_CTOR       = "PaymentechAuthRequest.PaymentechAuthRequest"; //$NON-NLS-1$
  private static final String METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP = "PaymentechAuthRequest.createResponseObject"; //$NON-NLS-1$


  /**
   * Data members.
  */
  private PaymentechAuthTransaction authTransaction;

  
  /**
   * Constructor.
   * @param inTestMode Indicates whether a test record should be built.
   * @param testParameters The parameter table containing the required input data.
   * @param merchantAccount The merchant account object.
   * @param authTrx The auth transaction object.
   * @exception PaymentechFormatException Thrown upon errors building the request object.
  */
  public PaymentechAuthRequest(boolean inTestMode,
		                       ParameterTable testParameters,
                               PaymentechMerchantAccount merchantAccount, 
                               PaymentechAuthTransaction authTrx)
                               throws PaymentechFormatException
  {
    super();

    // Entry trace.
    if (Trace.isAnyoneTracing() == true)
    {
      Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHAUTHREQUEST_CTOR); //$NON-NLS-1$
    }


    // The transaction must be set before the request is built. The test record also reads this
    // field.
    authTransaction = null;


    // Set the auth transaction object.
    setAuthTransaction(authTrx);

    // Create and set the record value for the request.
    buildRequest(merchantAccount, authTrx);
	
    // Build the test record if necessary.
	if (inTestMode == true)
	{
		buildTestRecord(testParameters, authTransaction);
	}

    // Exit trace.
    if (Trace.isAnyoneTracing() == true)
    {
      Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHAUTHREQUEST_CTOR); //$NON-NLS-1$
    }
  }


  /**
   * Build the request message record and fields.
   * @param merchAcct The Merchant object.
   * @param authTrx The auth transaction object.
   * @exception PaymentechFormatException Thrown upon errors building the request.
  */
  private void buildRequest(PaymentechMerchantAccount merchAcct, PaymentechAuthTransaction authTrx)
                            throws PaymentechFormatException
  {
    PaymentechRecord rec = new PaymentechRecord();

    // Add the P Group.
    PaymentechGroup g0 = new PaymentechGroup(0);
    // Fields are added in wire order. Reordering these calls changes the byte layout of the
    // record.
    g0.addField(FIELD_REC_TYPE.copy("P"));                       //Always "P". //$NON-NLS-1$
    g0.addField(FIELD_FMT_CONSTANT.copy("6"));                   //Always "6".  //$NON-NLS-1$
    // This separator ends the fixed header, before the order number.
    g0.addField(PaymentechRecord.FIELD_SEPARATOR);

    g0.addField(FIELD_MER_ORDERNUM.copy(authTrx.getOrderNumber()));   //Merchant Order/Transaction number. 
    g0.addField(FIELD_MOP.copy(authTrx.getMOP()));                    //Method of payment.

    // Add the fields that correspond to the card details
    PaymentechRequest.buildCardDetails(authTrx,g0);

    g0.addField(FIELD_DIVISION_NUM.copy(authTrx.getDivisionNumber()));
    g0.addField(FIELD_TRX_AMOUNT.copy(authTrx.getTrxAmount()));
    g0.addField(FIELD_CURRENCY_CODE.copy(authTrx.getCurrencyCode()));
    g0.addField(FIELD_TRX_TYPE.copy(authTrx.getTrxType()));     
    
    // Add blank filler values for the encryption flag and fraud indicator.
    g0.addField(FIELD_ENCRYPT_FLAG.copy("   "));
    g0.addField(FIELD_FRAUD_INDICATOR.copy(" "));
    g0.addField(FIELD_AUTH_ACTION_CODE.copy(authTrx.getActionCode()));

    // Need to end the group with a separator.
    g0.addField(PaymentechRecord.FIELD_SEPARATOR);

    // User Data flag and AVS fields.
    if(authTrx.ZIPOnly())
    {
      // Add the AVS data format to this group.
      PaymentechRequest.buildZIPOnlyAVSData(authTrx,g0);
    }
    else
    {
      // Add the AVS data format to this group.
      PaymentechRequest.buildAVSData(authTrx,g0);
    }

    // Add the Card Security Presence data.  Add only if we have a
    // card security value.
    if(authTrx.getCV2().length() >= 1)
    {
      // Add the format indicator to this group.
      // The value is always "FR".
      g0.addField(FIELD_FORMAT_IND.copy("FR"));
         
      // Add the card security presence value.
      g0.addField(FIELD_CARD_SEC_PRESENCE.copy(authTrx.getCardSecurity()));

      // Add the CV2 value.
      g0.addField(FIELD_CV2.copy(authTrx.getCV2()));
    }

    /* Add the VISA 3D Secure fields (CAVV and XID) for a
     * transaction type of "5". */
    if ( (authTrx.getTrxType() != null) && 
		 (authTrx.getTrxType().equals("5")) )
    {
		// Add the format indicator to this group.
		// The value is always "VA".
		g0.addField(FIELD_FORMAT_IND.copy("VA"));

	// Add the supplied VISA 3D fields.
	String tempStr = null;
    byte[] tempBytes = null;
	// A type "5" transaction must carry both CAVV and XID. If either is missing, the request fails
	// with the field name as the exception's field and no value.
	if (authTrx.getCAVV() == null)
	{
		throw new PaymentechFormatException("$VISA_CAVV",null);
	}
	if (authTrx.getXID() == null)
	{
	    throw new PaymentechFormatException("$VISA_XID",null);
	}

	// Pad CAVV and XID with trailing blanks.
	String paddingString = new String("            ");

	// CAVV
    tempStr = authTrx.getCAVV()+paddingString;
	g0.addField(FIELD_CAVV.copy(tempStr));
	tempStr = null;
   
    // XID
    tempStr = authTrx.getXID()+paddingString;
    g0.addField(FIELD_XID.copy(tempStr));
	tempStr = null;
    }     
    // Need to end the group with a record separator.
    g0.addField(PaymentechRecord.RECORD_SEPARATOR);
          
    // Add the P Group to the record.
    rec.addGroup(g0);

    // Set the message record for this request.
    super.setMessageRecord(rec);
  }
  
  /**
   * Build the test record from the simulated auth response.
   * @param testParameters The parameter table containing the test data.
   * @param authTransactionValue The auth transaction object.
   * @exception PaymentechFormatException Thrown upon errors building the record.
  */
  private void buildTestRecord(ParameterTable testParameters, 
							   PaymentechAuthTransaction authTransactionValue)
							   throws PaymentechFormatException
  {
	  // The simulated response is built from the test parameters, and its raw bytes become the
	  // test record. An invalid parameter surfaces here as PaymentechFormatException.
	  PaymentechAuthResponse rsp = new PaymentechAuthResponse(testParameters, authTransactionValue);
	  
	  PaymentechRecord responseRecord = rsp.getResponseRecord();
	  
	  testRecord = new PaymentechTestRecord(testParameters, responseRecord.getBytes());
  }

  // Define the class copyright text.
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
  }

  /**
   * Create the correct PaymentechResponse object
   * based on the type of request sent.
   * @param data The byte array containing the response data.
   * @return The PaymentechReponse object.
   * @exception PaymentechFormatException Thrown upon errors creating the object.
  */
  public PaymentechResponse createResponseObject(byte []data) throws PaymentechFormatException
  {
    // Entry trace.
    if (Trace.isAnyoneTracing() == true)
    {
      Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP); //$NON-NLS-1$
    }

    // Create the correct response object.
    PaymentechAuthResponse rsp = new PaymentechAuthResponse(data);

    // Exit trace.
    if (Trace.isAnyoneTracing() == true)
    {
      Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP); //$NON-NLS-1$
    }

    return rsp;
  }
  public Integer getMerchantOrderNumber()
  {
    // The order number is trimmed and parsed as a decimal integer. Non-numeric text throws
    // NumberFormatException, and a null transaction throws NullPointerException.
    return new Integer(authTransaction.getOrderNumber().trim());
  }
  /**
   * Sets the AuthTransaction object.
   * @param authTrx The AuthTransaction object.
  */
  private final void setAuthTransaction(PaymentechAuthTransaction authTrx)
  {
    authTransaction = authTrx;
  }

  
  /**
   * ASCII codes of the hexadecimal digits 0-9 and A-F.
   */
  public static byte[] ASCII_VALUES = { 0x30 ,
                                        0x31 ,
                                        0x32 ,
                                        0x33 ,
                                        0x34 ,
                                        0x35 ,
                                        0x36 ,
                                        0x37 ,
                                        0x38 ,
                                        0x39 ,
                                        0x41 ,
                                        0x42 ,
                                        0x43 ,
                                        0x44 ,
                                        0x45 ,
                                        0x46 ,
                            };

  /**
   * Convert binary data to its hexadecimal ASCII representation.
   */
  public static byte[] binaryToAscii(byte[] plaintext)
  {
    // The buffer is sized to the final output length, two characters per input byte. An empty
    // input returns an empty array, and a null input throws NullPointerException here.
    ByteArrayOutputStream asciiText = new ByteArrayOutputStream(2 * plaintext.length);

  
    for ( int i = 0; i < plaintext.length; i++ )
    {

      // Masking with 0xFF turns a negative Java byte into 0 to 255, so both nibbles stay within 0
      // to 15 and index safely into ASCII_VALUES. For example, byte -1 becomes 255, which gives
      // high 15 and low 15, so it is written as "FF".
      int value = plaintext[i] & 0xFF;

      // Each input byte becomes two output bytes, high nibble first. For example, 0x3C writes
      // ASCII_VALUES[3] and then ASCII_VALUES[12], which are 0x33 and 0x43 and read as "3C". The
      // output is always exactly twice the input length.
      int valueHigh = value >> 4;
      int valueLow = value & 0x0F;

      asciiText.write( ASCII_VALUES[ valueHigh ] );
      asciiText.write( ASCII_VALUES[ valueLow ] );

    }        

    return asciiText.toByteArray();
  }

}
