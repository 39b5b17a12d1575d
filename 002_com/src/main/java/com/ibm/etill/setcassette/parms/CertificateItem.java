package com.ibm.etill.setcassette.parms;

/**
 * Certificate item contains the fields needed to reference a certificate.  
 */

public final class CertificateItem 
{
	public long recordID;
	public java.lang.String type;
	public java.lang.String brandID;
	public java.lang.String bin;
	public java.lang.String merchantID;
	public java.lang.String acquirerBusinessID;
}
