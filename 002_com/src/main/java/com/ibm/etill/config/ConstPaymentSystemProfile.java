package com.ibm.etill.config;

/**
 * Read-only view of a payment system profile; no implementing class in this package defines it.
 */
public interface ConstPaymentSystemProfile
{
  /** This will display the PaymentSystemProfile object.
		@return This method returns a display friendly version of the PaymentSystemProfile object.
	*/
	public String toString();


	/** This method will display itself.
	*/
	public void displayConfigRecord();

  /** This method returns the merchant name.

  @return The MerchantName for this payment system
	*/
  public String getMerchantName();


  /** This method will return the payment system to be used for configuration.

  @return The paymentSystemName to be used by the configuration client.
	*/
  public String getPaymentSystemName();
}
