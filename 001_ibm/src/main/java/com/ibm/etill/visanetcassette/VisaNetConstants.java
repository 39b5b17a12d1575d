package com.ibm.etill.visanetcassette;

/**
 * Constants of the VisaNet cassette. The code writes its values inline, so the
 * interface only names the set that its classes implement.
 */
public interface VisaNetConstants {
}
