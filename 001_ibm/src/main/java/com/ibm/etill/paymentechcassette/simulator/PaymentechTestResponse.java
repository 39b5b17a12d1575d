package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechMessage;

import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Superclass for test responses.
 */
public abstract class PaymentechTestResponse extends PaymentechMessage
implements PaymentechSimulatorConstants
{
    private boolean respond = true;
    private String responsePacketSetting = null;
    private int delay = 0;

    /**
     * Create a new PaymentechTestResponse given an XML element.
     * @param elem  XML element representing a response.
     */
    public PaymentechTestResponse(Element elem)
    {
        // Only the first TESTPARAMETERS element is read; without one the defaults stay: respond
        // true, no packet override, zero delay.
        NodeList list = elem.getElementsByTagName("TESTPARAMETERS");
        if ((list != null) && (list.getLength() > 0))
        {
            Element testParms = (Element)list.item(0);
        	// Each setter reads one attribute of the same element, so their order does not matter.
        	setRespond(testParms);
        	setResponsePacketSetting(testParms);
        	setDelay(testParms);
        }
    }

    /**
     * Create a copy of this response for the given request.
     * @param request  Request that we're responding to
     * @return  copy of the response.
     */
    public abstract PaymentechTestResponse copy(byte[] request);

    /**
     * Get today's date in yyMMdd format.
     * @return  Today's date.
     */
    protected static String getDate()
    {
        StringBuffer dayBuffer = new StringBuffer("");
        StringBuffer monBuffer = new StringBuffer("");
        StringBuffer dateBuffer = new StringBuffer("");

        //  Get the current date and time
        Calendar today = Calendar.getInstance();
        // Calendar months are zero-based, so one is added to get 1 to 12.
        Integer day =   new Integer(today.get(Calendar.DATE));
        Integer month = new Integer(today.get(Calendar.MONTH) + 1);
        Integer year =  new Integer(today.get(Calendar.YEAR));
        if(day.intValue() < 10)
            dayBuffer.append("0");
        dayBuffer.append(day.toString());
        if(month.intValue() < 10)
            monBuffer.append("0");
        monBuffer.append(month.toString());
        //  Account for the fact that Calendar.get(Calendar.YEAR) returns year
        //  in english format (yyyy) -> need yy
        dateBuffer.append(year.toString().substring(2,4)).append(monBuffer).append(dayBuffer);

        return dateBuffer.toString();
    }

    /**
     * Accessor for delay.
     * @return  delay
     */
	public int getDelay() 
	{
    	return delay;
    }

	/**
     * Which type of response is expected given this request?
     * @param request  Input request
     * @return  Type of response that we should send (DO, DR, or rfr)
     */
    public static int getRequiredResponseType(byte[] request)
    {
        int type = -1;
        String dataType = null;

        // Requests shorter than 86 bytes are never classified and return -1.
        if (request.length >= 86)
        {
            try
            {
                // Bytes 40 to 44 are read as text, so a five-character marker such as "START" or
                // "RFR  " is matched after trim.
                dataType = new String(request, 40, 5);

                //  Online RFR request - coming as a Dr type and belongs in the RFR category
                if(dataType.trim().equalsIgnoreCase("RFR"))
                    type = 2;

                //  Online RFR request - coming as START data
                else if(dataType.trim().equalsIgnoreCase("START"))
                    type = 3;

                //  Record type 'P' - auth request
                else if(request[0] == 80)
                    type = 1;

                //  Record type 'S' - RFR request
                else if(request[0] == 83)
                    type = 2;
                else
                    type = -1;
            }
            catch(Exception e)
            {
                // On failure the type stays -1, which callers treat as no response.
                System.out.println("ERROR:  request has arbitrary data type" + dataType);
            }
        }
        return type;
    }

    /**
	 * Accessor for responsePacketSetting
	 * @return  responsePacketSetting
	 */
	public String getResponsePacketSetting() 
	{
    	return responsePacketSetting;
    }

	/**
	 * Accessor for respond
	 * @return  respond
	 */
	public boolean respond() 
	{
		return respond;
	}

	/**
	 * Cause the response to be delayed.
	 * @param elem Element denoting a testcase
	 */
	private void setDelay(Element elem) 
	{
		try
	    {
	    	String value = elem.getAttribute("delayResponse");
	    	// An empty or blank attribute keeps the current delay of zero.
	    	if ( (value != null) && (!value.trim().equals("")) )
	    	{
	    		// A non-numeric value throws and is caught below, so delay stays zero.
	    		delay = new Integer(value).intValue();
	    	}
	    }
	    catch (Exception e)
	    {
	        System.out.println("ERROR - invalid delay response value.  Assuming no delay!");
	    }
    }

	/**
	 * Cause the simulator to close the socket for this response.
	 * @param elem Element denoting a testcase
	 */
    private void setRespond(Element elem) 
    {
	    String value = elem.getAttribute("dontRespond");
	    if ( (value != null) && (!value.trim().equals("")) )
	    {
	    	//  respond is initialized as true
	    	if (value.equalsIgnoreCase("TRUE"))
	    		respond = false;
	    	else 
	    		respond = true;
	    }
	}

    /**
	 * Set responsePacketSetting
	 * @param elem  Element denoting a testcase
	 */
    private void setResponsePacketSetting(Element elem) 
    {
	    responsePacketSetting = elem.getAttribute("responsePacket");
	    // getAttribute on a DOM Element returns an empty string, not null, for a missing
	    // attribute, so trim is reached without a null check.
	    responsePacketSetting = responsePacketSetting.trim();
	    // Blank is normalised to null so callers can test for null alone.
	    if (responsePacketSetting.equals(""))
	    	responsePacketSetting = null;
	}
}
