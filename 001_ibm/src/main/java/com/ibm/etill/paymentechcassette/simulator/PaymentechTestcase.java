package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Testcases contain authorization and referral responses.
 */
public class PaymentechTestcase
implements PaymentechSimulatorConstants
{
    private PaymentechTestResponse authRsp = null;
    private PaymentechTestResponse rfrRsp = null;

    //--------------------------------------------------
    //  format of a AUTHONLINE request that contains ONLY the detail record (no
    //  TPI information)
    //--------------------------------------------------
    protected static final PaymentechField[] AUTH_ONLINE_DETAIL_RECORD_ONLY = new PaymentechField[]
    {
         PaymentechFormatConstants.FIELD_REC_TYPE
        ,PaymentechFormatConstants.FIELD_FMT_CONSTANT
        ,FIELD_FILLER
        ,PaymentechFormatConstants.FIELD_MER_ORDERNUM
        ,PaymentechFormatConstants.FIELD_MOP
        ,PaymentechFormatConstants.FIELD_PAN
        ,PaymentechFormatConstants.FIELD_EXPIRY
        ,PaymentechFormatConstants.FIELD_DIVISION_NUM
        ,PaymentechFormatConstants.FIELD_TRX_AMOUNT
        ,PaymentechFormatConstants.FIELD_CURRENCY_CODE
        ,PaymentechFormatConstants.FIELD_TRX_TYPE
        ,PaymentechFormatConstants.FIELD_ENCRYPT_FLAG
        ,PaymentechFormatConstants.FIELD_FRAUD_INDICATOR
        ,PaymentechFormatConstants.FIELD_AUTH_ACTION_CODE
        ,FIELD_FILLER
    };

	/**
	 * Fields in a request packet.
	 */
    protected static final PaymentechField[] AUTH_REQUEST_FIELDS_V40 = new PaymentechField[]
    {
    	PaymentechFormatConstants.FIELD_REC_TYPE
    	,PaymentechFormatConstants.FIELD_FMT_CONSTANT
    	,PaymentechFormatConstants.FIELD_MER_ORDERNUM
    	,PaymentechFormatConstants.FIELD_MOP
    	,PaymentechFormatConstants.FIELD_PAN
    	,PaymentechFormatConstants.FIELD_EXPIRY
    	,PaymentechFormatConstants.FIELD_DIVISION_NUM
    	,PaymentechFormatConstants.FIELD_TRX_AMOUNT
    	,PaymentechFormatConstants.FIELD_CURRENCY_CODE
    	,PaymentechFormatConstants.FIELD_TRX_TYPE
    	,PaymentechFormatConstants.FIELD_ENCRYPT_FLAG_V40
    	,FIELD_AVS_DATA_V40
    	,PaymentechFormatConstants.FIELD_RECORD_SEP
    };

//--------------------------------------------------
//  RFRRequestFields
//--------------------------------------------------
    protected static final PaymentechField[] RFR_REQUEST_FIELDS= new PaymentechField[]
    {
    	FIELD_FILLER4
    	,PaymentechFormatConstants.FIELD_PID
    	,FIELD_FILLER
    	,PaymentechFormatConstants.FIELD_PID_PWD
    	,FIELD_FILLER
    	,FIELD_FILLER4
    	,PaymentechFormatConstants.FIELD_SID
    	,FIELD_FILLER
    	,PaymentechFormatConstants.FIELD_SID_PWD
    	,FIELD_FILLER
		,FIELD_FILLER3
    	,PaymentechFormatConstants.FIELD_FILLER2
    	,PaymentechFormatConstants.FIELD_DATE_CREATED
		,PaymentechFormatConstants.FIELD_FILLER45
    	,PaymentechFormatConstants.FIELD_RECORD_SEP
    	,PaymentechFormatConstants.FIELD_EOF_CHARS
    	,PaymentechFormatConstants.FIELD_RECORD_SEP
    };
//--------------------------------------------------
//  end of RFR
//--------------------------------------------------


//--------------------------------------------------
//  Detail Record Request
//--------------------------------------------------
    protected static final PaymentechField[] DTL_REC_REQUEST_FIELDS = new PaymentechField[]
    {
		 PaymentechFormatConstants.FIELD_REC_TYPE
		,PaymentechFormatConstants.FIELD_DIVISION_NUM
		,PaymentechFormatConstants.FIELD_MER_ORDERNUM
		,PaymentechFormatConstants.FIELD_BATCH_ACTION_CODE
		,PaymentechFormatConstants.FIELD_MOP
		,PaymentechFormatConstants.FIELD_PAN
		,PaymentechFormatConstants.FIELD_EXPIRY
		,PaymentechFormatConstants.FIELD_TRX_AMOUNT
		,PaymentechFormatConstants.FIELD_CURRENCY_CODE
		,PaymentechFormatConstants.FIELD_RESPONSE_REASON_CODE
		,PaymentechFormatConstants.FIELD_TRX_TYPE
		,FIELD_FILLER
		,PaymentechFormatConstants.FIELD_RESPONSE_DATE
		,PaymentechFormatConstants.FIELD_AUTH_CODE		// authorization code
		,PaymentechFormatConstants.FIELD_AVS_RESPONSE_CODE		// AVS response code
		,PaymentechFormatConstants.FIELD_FRAUD_INDICATOR	// fraud indicator
		,PaymentechFormatConstants.FIELD_ENCRYPT_FLAG
		,PaymentechFormatConstants.FIELD_FILLER2			// reserved
		,FIELD_FILLER			// reserved
		, PaymentechFormatConstants.FIELD_MER_SPACE4
	};
//--------------------------------------------------


	/**
	 * Create a PaymentechTestcase from Testcase element.
	 * @param testCaseElement
	 */
	public PaymentechTestcase(Element testCaseElement)
	{
		Element elem = null;
		NodeList list = testCaseElement.getElementsByTagName("AUTHRESPONSE");
		// Only the first AUTHRESPONSE and RFRRESPONSE are used; item(0) of an empty list is null
		// and is passed on as is.
		elem = (Element)list.item(0);
		authRsp = new PaymentechTestAuthResponse(elem);
		list = testCaseElement.getElementsByTagName("RFRRESPONSE");
		elem = (Element)list.item(0);
		rfrRsp = new PaymentechTestRFRResponse(elem);
	}

	/**
	 * Create a TestResponse based on a request.
	 * @param request  Input request
	 * @return TestResponse that corresponds to request.
	 */
    public PaymentechTestResponse createResponse(byte[] request)
	{
	    PaymentechTestResponse response = null;

		// Type 3 (START data) and -1 both fall to the default and yield null.
		switch (PaymentechTestResponse.getRequiredResponseType(request))
		{
			case 1:		//  auth response
			    response =  authRsp.copy(request);
			    break;

			case 2:		//  RFR response
			    response = rfrRsp.copy(request);
			    break;

		    default:
		        response = null;
		        break;
		}
		return response;
	}

    /**
	 * Make a testcase response that replaces a valid response with a bad packet
	 * or a DTL--EOT type packet as defined below.
	 * @param responsePacketSetting BAD if bad data packet, NO if a DTL--EOT
	 * 			type packet is required, anything else for no change.
	 * @param realResponse  Response made previously
	 * @return A byte array in PaymentechField format that corresponds to
	 * 			responsePacketSetting
	 */
	public static byte[] generateResponsePacket( String responsePacketSetting, 
												byte[] realResponse)
	{
		byte[] response = realResponse;

		// The setting must be non-null; a null here throws NullPointerException.
		if ( responsePacketSetting.equalsIgnoreCase("bad") )
        {
			String badData = "Bad Data";
			response = badData.getBytes();
		}
		else if ( responsePacketSetting.equalsIgnoreCase("no") )
		{
			// Byte 13 is a carriage return that separates the message from the EOF marker.
			byte[] bArray = new byte[1];
	 		bArray[0] = 13;
	 		String carriageReturn = new String(bArray);
			// With the time stamp the packet reads like " 24-03-05 09:07:02 No data to send back
			// at this time.\rEOFEOFEOF".
			String noData = " ";
			noData += getDateTime();
			noData += "No data to send back at this time.";
			noData += carriageReturn;
			noData += "EOFEOFEOF";
			response = noData.getBytes();
		}

		return response;
	}

	/**
     * Get today's date and time in PaymentechField format, i.e. yy-MM-dd hh:mm:ss
     * @return  Today's date and time.
     */
    protected static String getDateTime()
    {
        StringBuffer dayBuffer = new StringBuffer("");
        StringBuffer monBuffer = new StringBuffer("");
        StringBuffer dateBuffer = new StringBuffer("");
        StringBuffer hourBuffer = new StringBuffer("");
        StringBuffer minBuffer = new StringBuffer("");
        StringBuffer secBuffer = new StringBuffer("");

        //  Get the current date and time
        Calendar today = Calendar.getInstance();
        Integer day =   new Integer(today.get(Calendar.DATE));
        Integer month = new Integer(today.get(Calendar.MONTH) + 1);
        Integer year =  new Integer(today.get(Calendar.YEAR));
        // Calendar.HOUR is the 12-hour clock (0 to 11) and no AM/PM marker is added, so 21:00
        // prints as 09.
        Integer hour =   new Integer(today.get(Calendar.HOUR));
        Integer minute = new Integer(today.get(Calendar.MINUTE));
        Integer second = new Integer(today.get(Calendar.SECOND));

        if(day.intValue() < 10)
            dayBuffer.append("0");
        dayBuffer.append(day.toString());

        if(month.intValue() < 10)
            monBuffer.append("0");
        monBuffer.append(month.toString());

        if(hour.intValue() < 10)
            hourBuffer.append("0");
        hourBuffer.append(hour.toString());

        if(minute.intValue() < 10)
            minBuffer.append("0");
        minBuffer.append(minute.toString());

        if(second.intValue() < 10)
            secBuffer.append("0");
        secBuffer.append(second.toString());

        //  Account for the fact that Calendar.get(Calendar.YEAR) returns year
        //  in english format (yyyy) -> need yy
        dateBuffer.append(year.toString().substring(2,4)).append("-").append(monBuffer).append("-").
        			append(dayBuffer).append(" ");

		dateBuffer.append(hourBuffer).append(":").append(minBuffer).append(":").append(secBuffer).append(" ");

        return dateBuffer.toString();
    }

    /**
     * Determine the testcase id of a request, which is the value of its
     * amount field.
     * @param request  Request record to process
     * @return Testcase id taken from the amount field.
     */
    private static String getTestcaseID(byte[] request)
    {
		String amount = null;
		int rspType = PaymentechTestResponse.getRequiredResponseType(request);
		PaymentechField[] fields = null;

		try
		{
			switch (rspType)
			{
				case 1:		//  auth response
					{
						// Byte 0x36 is '6' and 0x32 is '2'; the second byte picks which field
						// layout the request uses.
						if ( request[1] == 0x36 )
						{
							// The detail-only layout parses just the first 72 bytes; field 8 is
							// the transaction amount because of the extra filler after the format
							// constant.
							fields = PaymentechField.parseFields(
								AUTH_ONLINE_DETAIL_RECORD_ONLY
								, request, 0, 72, new ParsePosition(0));
							amount = fields[8].getValue();
						}
						else if ( request[1] == 0x32 )
						{
							fields = PaymentechField.parseFields(
								AUTH_REQUEST_FIELDS_V40
								, request, 0, request.length, new ParsePosition(0));
							// In the V40 layout there is no leading filler, so the amount is at
							// index 7.
							amount = fields[7].getValue();
						}
					}
					break;
				case 2:		//  RFR response
					fields = PaymentechField.parseFields(DTL_REC_REQUEST_FIELDS
							, request, 0, request.length, new ParsePosition(0));
					amount = fields[7].getValue();
					break;
				default:
					// Unknown types use "0", so they match a testcase whose id is 0.
					amount = "0";
					break;
			}
		}
		catch ( Exception e )
		{
			System.out.println("ERROR:  parsing amount field of request.  "
								+ "Exception was:  " + e);
		}

							
		// Parsing through Integer drops leading zeros, so "000125" becomes "125". If parsing
		// failed above, amount is null or an unknown second byte left it null, and this line
		// throws NumberFormatException.
		return new Integer(amount).toString();
    }

    
    
/**
* Determine and return the test package id given request record.
* @param request  Request record to process
* @return Test package id which is determined by the first four bytes of the
*  merchant Division number of the request.
*/
   private static String getTestPackageID(byte[] request)
	{
		String merchDivNum = null;
		PaymentechField[] fields = null;

		try
		{
			// 0x50 is 'P' and 0x53 is 'S'; each branch reads the division number from its own
			// field position.
			if ((request[0] == 0x50) && (request[1] == 0x36))
			{
				fields = PaymentechField.parseFields(
						AUTH_ONLINE_DETAIL_RECORD_ONLY, request, 0, 72,
						new ParsePosition(0));
				// The package id is the first four characters of the division number; a shorter
				// value throws and the result is null.
				merchDivNum = fields[7].getValue().substring(0, 4);
			}
			else if ((request[0] == 0x50) && (request[1] == 0x32))
			{
				fields = PaymentechField.parseFields(AUTH_REQUEST_FIELDS_V40,
						request, 0, request.length, new ParsePosition(0));
				merchDivNum = fields[6].getValue().substring(0, 4);
			}

			else if (request[0] == 0x53)
			{
				fields = PaymentechField.parseFields(DTL_REC_REQUEST_FIELDS,
						request, 0, request.length, new ParsePosition(0));
				merchDivNum = fields[1].getValue().substring(0, 4);
			}
			else
			{
				System.out.println("ERROR - invalid input data.");

			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR:  parsing merchant Division number.  "
								+ "Exception was:  " + e);
		}

		// Null is returned for unrecognised or unparseable requests.
		return merchDivNum;
	}

    /**
     * Locate the testcase that corresponds to request.  The testcase is
     * determined by the amount field being the same as the testcaseID
     * attribute of a Transaction.
     * @param packages All packages as a Hashtable, keyed by test package id.
     * @param request  Request record to process
     * @return Testcase that matches the request, or null if not found.
     */
	public static PaymentechTestcase locateTestcase(Hashtable packages, byte[] request)
	{
		PaymentechTestcase testcase = null;

		String packageID = getTestPackageID(request);
		String testcaseID = getTestcaseID(request);
		testcase = locateTestcase(packages, packageID, testcaseID);

		return testcase;
	}
	
	/**
    * Locate the testcase with the given package and testcase ids.
    * @param packages All packages as a Hashtable, keyed by test package id.
    * @param packageID  Test package id
    * @param testcaseID  Testcase id within the package
    * @return Testcase that matches, or null if not found.
    */
	public static PaymentechTestcase locateTestcase(Hashtable packages, String packageID, String testcaseID)
	{
	   PaymentechTestcase testcase = null;
		try
		{
			// A null packageID makes Hashtable.get throw, which is caught and reported below,
			// returning null.
			Hashtable pkg = (Hashtable)packages.get(packageID);
			if (pkg != null)
				testcase = (PaymentechTestcase)pkg.get(testcaseID);
		}
		catch (Exception e)
		{
		   System.out.println("ERROR - packageID or testcaseID invalid.");
		   System.out.println(" packageID = " + packageID);
		   System.out.println(" testcaseID = " + testcaseID);
		   System.out.println(" numPackages = " + packages.size());
		}
		return testcase;
	}
}
