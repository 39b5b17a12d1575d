package com.ibm.etill.framework.config;

/**
*   The constant interface for the PaymentSystemProfile object
*/
public interface ConstPaymentSystemProfile {


    public String toString();


    public void displayConfigRecord();

//////////////////////////////////////////////////////////////////////////
//					GET METHODS
//////////////////////////////////////////////////////////////////////////


    public String getMerchantName();


    public String getPaymentSystemName();


}
