package com.ibm.etill.setcassette.config;

import com.ibm.etill.payapi.ETillAbortOperation;

/**
* Constant representation of the BRANDPROFILE configuration record.
* This record helps a cardholder identify the brand of a credit card.
* This field determines the brand-specific URLs and acquirer BIN.
*/

public interface ConstBrandProfile {

	/**
	* Return a string representation of this class.
	* @return String
	*/
	public String toString();

	/**
	* Display this object as a string with debug.
	*/
	public void displayConfigRecord();

	/**
	* Return the primary key for this configuration record.
	* @return java.lang.String
	* @see java.lang.String
	*/
	public String primaryKey();

	/**
	* Return the brand's account number.  The account number is a
	* decimal string up to 19 characters.
	* @return java.lang.String -  Account number
	* @see java.lang.String
	*/
	public String getAccountNumber();

	/**
	* Return the brand acquirer's BIN or Acquirer Issuer ID (AIID).  This is
	* a six-digit numeric string for credit cards.
	* @return java.lang.String -  Acquirer BIN
	* @see java.lang.String
	*/
	public String getAcquirerBIN();

	/**
	* This is the locale dependent merchant name.  This name is contained in
	* the merchant initiate request (Req) message and displayed in the
	* cardholder's certificate neg.
	* @return java.lang.String -  Merchant name
	* @see java.lang.String
	*/
	public String getMerchantName();

	/**
	* Return the acquirer's business identifier.  This id indicates to the
	* cardholder software (browser plug-in) how to process the request.  This
	* is a employer id number such as a European VAT registration number or
	* Dun and Bradstreet Number.
	* @return java.lang.String -  Acquirer business ID
	* @see java.lang.String
	*/
	public String getAcquirerBusinessID();

	/**
	* Return the brand ID.  This id indicates to the cardholder software(browser
	* plug-in) how to process the request.It is a FIPSPUB55 three letter
	* country code ID and three or four characters Brand ID.
	* For example, USD.VI IDs refer to U.S. dollar denominated Visa accounts.
	* COX.AX refers to Canadian denominated American Express accounts.
	* When this field is empty, the card type, i.e.,
	* Visa, MasterCard, is used.
	* @return java.lang.String -  Brand ID
	* @see java.lang.String
	*/
	public String getBrandID();

	/**
	* Return the brand URL.
	* This associates the card with an URL where the merchant's
	* certificate is located so the plug-in knows what URL to use to
	* contact the brand payment server.
	* @return java.lang.String -  Brand URL
	* @see java.lang.String
	*/
	public String getBrandURL();

	/**
	* Return the merchant's ID assigned by the acquirer.
	* @return java.lang.String -  Merchant ID
	* @see java.lang.String
	*/
	public String getMerchantID();

	/**
	* Return the terminal ID assigned by the acquirer.  Unique value to
	* identify merchant terminal.  If Acquirer BIN is present, Merchant ID
	* must be present.  But if Merchant ID is present, the Terminal ID is
	* optional.
	* @return java.lang.String -  Terminal ID
	* @see java.lang.String
	*/
	public String getTerminalID();

	/**
	* Return <code>true</code> if the database already has a certificate.
	* @return boolean -  Indicates whether the database already has a
	* 	certificate.
	*/
	public boolean getHaveCert();

	/**
	* Indicate that the database now has a certificate.  This is invoked
	* when the merchant has completed its credential exchange with the
	* respective brand payment servers.
	* @exception		ETillAbortOperation -  Indicates that the record
	* 	cannot be updated in the database.
	*/
	public void setDBHaveCert(boolean haveCert) throws ETillAbortOperation;

	/**
	* Return the brand chain number to the respective brand payment server.
	* @return int -  Brand chain number
	*/
	public int getChainNum();

	/**
	* Return the store number to a particular brand.
	* @return int -  Store number
	*/
	public int getStoreNum();

	/**
	* Return the agent number to a particular brand.
	* @return int -  Agent number
	*/
	public int getAgentNum();
}
