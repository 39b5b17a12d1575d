package com.ibm.etill.config;

/**
 * Read-only view of a cassette profile; CassetteProfile implements these accessors.
 */
public interface ConstCassetteProfile
{

	/**
	 * Writes the profile to the trace client, and only when tracing is on.
	 */
	public void displayConfigRecord();
  
	/** This method returns the CompanyPackageName.
	@return This method returns the CompanyPackageName supplied by the cassette writer
		<PRE>
		<BR> Same naming rules apply to CompanyPkgName as PaymentSystemName
		<BR> with respect to the fully qualified java class name used
		<BR> for cassette registration.
    </PRE>
  @see CassetteProfile#companyPkgName
	*/
  public String getCompanyPackageName();

  /** This method returns the fullyQualifiedName.
  */
  public String getFullyQualifiedCassetteName();

 /** This method returns the PaymentSystemName
   @return This method returns the PaymentSystemName supplied by the cassette writer
   <PRE>
     The same naming rules apply to PaymentSystemName as CompanyPkgName
     with respect to the fully qualified java class name used
     for cassette registration.
           </PRE>
   @see CassetteProfile#PaymentSystemName
 */
	public String getPaymentSystemName();


	/** This will display the CassetteProfile object.
		@return This method returns a display friendly version of the CassetteProfile object.
	*/
	public String toString();

}
