package com.ibm.etill.setcassette.parms;

import com.ibm.etill.setcassette.config.ConstBrandProfile;

import java.util.Enumeration;
import java.util.Vector;

/** 
 *  Class PCertParms
 *  This supplies data to be formatted into an outbound SET message
 *  This parms class is for sending a PCert message. 
 */
public final class PCertParms extends ComposeMessageParms
{

	/** BrandProfiles if Optional PCERT necessary. */
	public Vector brandProfiles;
	/** BrandID of payment method needing Optional PCERT */
	public String brandID;

  /** 
   * Constructor 
   * 
   * @param  brandProfiles. A vector containing all card brands.
   * @param  brand profile. The brand profile.
   */
  public PCertParms(Vector allBrands, ConstBrandProfile myBrand) {
    // Passing null protocol data means no compliance overrides are applied to a PCert.
    super(myBrand,null);
  	brandID = myBrand.getBrandID();
  	//collect all brand profiles that have no certificate yet
  	Enumeration certNeeded = allBrands.elements();
  	// brandProfiles stays null unless at least one brand lacks a certificate. pCertRequired relies
  	// on this, so never set it to an empty Vector.
  	while (certNeeded.hasMoreElements()) {
  				ConstBrandProfile tempCertNeeded = 
  				(ConstBrandProfile)certNeeded.nextElement();
  				if (!tempCertNeeded.getHaveCert()){
  					if (brandProfiles == null){
  						brandProfiles = new Vector();
  					}
  			  	brandProfiles.addElement (tempCertNeeded);	
  			}
  	}
  }
  
  /**
   * True only when some brand profile has no certificate yet.
   */
  public boolean pCertRequired() {
  	if (brandProfiles == null) {
  		return false;
  	} else {
  		return true;
  	}
  }

}
