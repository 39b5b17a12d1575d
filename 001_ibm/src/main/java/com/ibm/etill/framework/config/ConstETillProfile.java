/*
 * Declares accessors for a till's configuration record (name, host, three ports, trace setting,
 * log paths, pass-through value), plus methods to display and stringify it.
 */
package com.ibm.etill.framework.config;

/**
*   The constant interface for the ETillProfile object
*/
public interface ConstETillProfile {



	public String toString();


	public void displayConfigRecord();


	public String getTillName();


	public String getETillHostname();


	public int getAdminAPIPort();


	public int getPaymentAPIport();


	public int getErrorLogPort();


	public int getTraceSetting();


	public String getLogPath();


	public String getFullLogPathDirectory();


	public String getUserExitPassThru();


}
