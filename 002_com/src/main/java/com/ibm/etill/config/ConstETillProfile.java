package com.ibm.etill.config;

/**
 * Read-only view of the single eTill configuration record that ETillProfile implements.
 */
public interface ConstETillProfile
{

	/** This will display the ETillProfile object.
		@return This method returns a display friendly version of the ETillProfile object.
	*/
	public String toString();


	/** This method will display itself.
	*/
	public void displayConfigRecord();

	/** This method returns the eTill Logical Name.
	*   @return The TillName (Logical Name of this eTill logical payment)
	*/
	public String getTillName();

	/** This method returns the eTill hostname.
		@return The underlying hostname that this eTill object belongs to.
	*/
	public String getETillHostname();

	/** This method returns the eTill Admin API IP port number.
	*	@return The AdminAPIPort that the eTill Admin API is listening on
	@see ETillProfile#setAdminAPIPort
	*/
	public int getAdminAPIPort();

	/** This method returns the eTill Payment API IP port number.
	@return The PaymentAPIport
	@see ETillProfile#setPaymentAPIport
	*/
	public int getPaymentAPIport();

	/** This method gets the eTill ErrorLogPort IP port number.
	*	@return errorLogPort
	@see ETillProfile#setErrorLogPort
	*/
	public int getErrorLogPort();

	/** This method gets the trace setting
		@return traceSetting
		@see ETillProfile#setTraceSetting
	*/
	public boolean getTraceSetting();

	/** This method returns the relative directory path of the
		eTill trace file and the eTill error log file.
	@return logPath
	@see ETillProfile#setLogPath
	*/
	public String getLogPath();

	/** This method returns the full log path directory.
	*	It converts a "." to the current directory, if necessary.
	@return the full eTill log directory,
	@see ETillProfile#setLogPath
	*/
	public String getFullLogPathDirectory();

	/** This method returns the user exit "pass through" string that an eTill
	*	payment system can use with a user exit.
	@return the user exit destination field
	@see ETillProfile#setUserExitPassThru
	*/
		public String getUserExitPassThru();

}
