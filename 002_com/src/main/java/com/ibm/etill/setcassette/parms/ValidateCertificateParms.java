package com.ibm.etill.setcassette.parms;

import java.util.Vector;

/**
 * An object used to package up the retrieved certificates.
 */
public final class ValidateCertificateParms
{

  /**
   * Default constructor
   */
    public ValidateCertificateParms()
    {
        // merchantCertificates and gatewayCertificates needs to be initialized
        // before they may be used.
        merchantCertificates = new Vector();
        // Both vectors start empty, never null, so callers may add or enumerate retrieved
        // certificates without a null check.
        gatewayCertificates = new Vector();
    }

  public Vector merchantCertificates;
  public Vector gatewayCertificates;
}
