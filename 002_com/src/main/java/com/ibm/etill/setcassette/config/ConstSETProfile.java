package com.ibm.etill.setcassette.config;

/**
* Constant Merchant Server Profile.
*
* It contains brand-independent payment and inquiry server data. These
* are used by all Merchant Servers using the same payment system and
* Inquiry system connectivity.
*/

public interface ConstSETProfile {

	/**
	* Return a string representation of the class.
	* @return java.lang.String
	* @see java.lang.String
	*/
	public String toString();

	/**
	* Display the class attributes as a string with debug.
	*/
	public void displayConfigRecord();

	/**
	* Return the payment system name for this configuration record.
	* This should be the server URL.
	* @return java.lang.String
	* @see java.lang.String
	*/
	public String getPaymentSystemName();

	/**
	* Return the payment server access port.
	* @return int
	*/
	public int getPaymentPort();

	/**
	* Return the inquiry MIME type.
	* @return java.lang.String
	* @see java.lang.String
	*/
	public String getWakeupMIMEType();

	/**
	* Return the inquiry access port number.
	* If the payment server and the inquiry server are the same than this
	* may be the same as the payment access port.
	* @return int
	*/
	public int getInquiryPort();

	/**
	* Return trace flag for this configuration record.
	* @return boolean
	*/
	public boolean getTraceSetting();
}
