package com.ibm.etill.framework.config;

/**
*   The constant interface for the CassetteProfile object
*/
public interface ConstCassetteProfile {



    /**
     * Writes the profile to trace output only when tracing is enabled.
     */
    public void displayConfigRecord();


    public String getCompanyPackageName();


    /**
     * Returns the cassette class name derived from the company and payment system names.
     */
    public String getFullyQualifiedCassetteName();


    public String getPaymentSystemName();


    public String toString();


}
