package com.ibm.etill.visanetcassette;

/**
 * Return codes of the VisaNet cassette. The code writes its codes inline, so the
 * interface only names the set that its classes implement.
 */
public interface VisaNetReturnCodes {
}
