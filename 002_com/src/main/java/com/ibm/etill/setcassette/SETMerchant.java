package com.ibm.etill.setcassette;

import com.ibm.etill.log.Trace;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.acquirer.AcquirerWorkItem;
import com.ibm.etill.setcassette.acquirer.SETAcquirer;
import com.ibm.etill.setcassette.config.AcquirerProfile;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.facade.SETFacade;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class supports a Merchant portion of the SET server.
 */
public final class SETMerchant
{
	private String merchantName;
	private Vector certifiedBrands;
	private Vector setAcquirers;
	private SETFacade setFacade;
	 static private String Copyright()
	{
		return " (c) Copyright Sample Software Group 1997, 1998.";
	}
	
	/**
	 * Holds one work item per started acquirer, in start order, and is handed to the platform on
	 * shutdown.
	 */
	private Vector acquirerWorkItemList = new Vector(5,1);

	public SETMerchant(String merchant, SETFacade facade)
	{
		this.merchantName = merchant;
		this.setFacade    = facade;
	}

	/**
	 * The initialize method Starts up the acquirer processes
	 * servicing the merchant and then create a ConstBrandProfile vector
	 * for the accepted brands.
	 * 
	 */
	public void initialize()
	{
		// Order matters: buildCertifiedBrandList reads setAcquirers, which startAcquirers creates.
		startAcquirers();
		buildCertifiedBrandList();
	}
	
	/**
	 * Before startAcquirers runs, setAcquirers is still null when it is passed here.
	 */
	public void shutdown()
	{
		/**
		 * call the platform specific shutdown code.
		 */
		PlatformCode.getMyPlatform().myShutdownMerchant(acquirerWorkItemList,setAcquirers, merchantName);
	}

	/**
	 * startAcquirers - start the acquirer processes servicing this merchant.
	 */
	
	public void startAcquirers()
	{
		// Replaced on every call, but acquirerWorkItemList is not, so calling this twice leaves
		// stale work items for shutdown.
		setAcquirers  = new Vector();      /* construct the Vector for possible acquirer objects */
		/**
		 * Find those AcquirerProfiles for this merchant(acquirers), and for each
		 * AcquirerProfile, construct, initialize, and start up
		 * the Acquirer.
		 */
		Enumeration iter = AcquirerProfile.getConfigRecords();
		while (iter.hasMoreElements()) {
			ConstAcquirerProfile acquirerProfile = (ConstAcquirerProfile)iter.nextElement();
			// An exact, case-sensitive name match. A profile with a null merchant name throws
			// here.
			if (acquirerProfile.getMerchantName().equals(merchantName)) {
				// This is for me, construct, initialize,and start the Acquirer
				SETAcquirer currAcquirer = new SETAcquirer(acquirerProfile,setFacade);
				setAcquirers.addElement(currAcquirer);  /* Add this acquirer object to the local vector of acquirers */
				// add this acquirer workItem to the AcquirerWorkItemList for later shutdown of the acquirer.
				AcquirerWorkItem workItem = new AcquirerWorkItem(currAcquirer);
				acquirerWorkItemList.addElement(workItem);
				// The work item is added to the list before it starts, so it is recorded for
				// shutdown even if starting throws.
				workItem.doYourWork();
				if (Trace.tracing()) {
					Trace.trace("Acquirer for merchant " + merchantName + "and account " + acquirerProfile.getAccountNumber() + "has been started." );
					Trace.trace("Acquirer Profile record:\n");
				}
				acquirerProfile.displayConfigRecord();
			}
		}
	}

	/**
	 * Throws NullPointerException if called before startAcquirers.
	 */
	public Enumeration getAcquirers() {
		return setAcquirers.elements();
	}

	/**
	 * lookupAcquirer - Given an account number, return the SETAcquirer
	 *    object that processes activities for that account number.
	 */
	public SETAcquirer lookupAcquirer(String account) {
		if (Trace.tracing()) {
			Trace.trace("Looking up Acquirer for merchant " + merchantName +
				", account number " + account);
		}
		SETAcquirer found = null;
		/**
		 * loop through the acquirers for this merchant for a match with the account number.
		 */
		Enumeration iter = setAcquirers.elements();
		// Returns the first match in configuration order; later acquirers with the same account
		// are never reached. Returns null if none match.
		while (found== null && iter.hasMoreElements()) {
			SETAcquirer acquirer = (SETAcquirer)iter.nextElement();
			if ( (acquirer.acquirerProfile.getAccountNumber().compareTo(account))==0 ) {
				found = acquirer;
			}
		}
		if (Trace.tracing()) {
			Trace.trace("Acquirer found is " + found);
		}
		return found;
	}

	/**
	 * bindAcquirer - Given a brand ID, return the first SETAcquirer that
	 *    accepts that brand.
	 */
	public SETAcquirer bindAcquirer(String brandID) {
		if (Trace.tracing()) {
			Trace.trace("Binding Acquirer for merchant " + merchantName +
				",brand " + brandID);
		}
		SETAcquirer found = null;
		/**
		 * loop through the acquirers servicing this merchant for a brand ID match.
		 */
		Enumeration iter = setAcquirers.elements();
		// When several acquirers accept the brand, the earliest configured one wins.
		while (found==null && iter.hasMoreElements()) {
			SETAcquirer acquirer = (SETAcquirer)iter.nextElement();
			if (acquirer.accepts(brandID)) {
				found = acquirer;
			}
		}
		if (Trace.tracing()) {
			Trace.trace("Acquirer found is " + found);
		}
		return found;
	}

	/**
	 * Build the list of certified brands from all the acquirers
	 * associated with this merchant.
	 */

	public void buildCertifiedBrandList()
	{
		// Rebuilt from scratch with no de-duplication, so a brand certified by two acquirers
		// appears twice.
		certifiedBrands = new Vector();
		
		// Add every brand certified by each acquirer to the merchant's list.
		Enumeration iterAcquirer = setAcquirers.elements();
		while (iterAcquirer.hasMoreElements()) {
			SETAcquirer currAcquirer = (SETAcquirer)iterAcquirer.nextElement();
			Enumeration iterBrand = currAcquirer.certifiedBrands.elements();
			while (iterBrand.hasMoreElements()) {
				certifiedBrands.addElement(
						iterBrand.nextElement()
						);
			}
		}
	}

	/**
	 * Return set of Objects of type ConstBrandProfile
	 * 
	 * @return java.util.Enumeration
	 * @see ConstBrandProfile
	 */
	 
	public Enumeration certifiedBrandList()
	{
		return certifiedBrands.elements();
	}
	
	public int numberOfCertifiedBrands() 
	{
		return certifiedBrands.size();
	}
	
	// Return a reference to the object of constBrandProfile that 
	// matches the passed brand ID.
	// If it cannot be found, a null is returned.
	public ConstBrandProfile findCertifiedBrand (String brandID)
	{
		// Sanity check
		if (brandID == null)
			return null;

		// Now try to match the passed brand ID with an object in the
		// certifiedBrands vector.
		Enumeration iter = certifiedBrandList();
		while (iter.hasMoreElements())
		{
			ConstBrandProfile currBrand = (ConstBrandProfile) iter.nextElement();
			// Returns the first matching entry, which matters when a brand appears more than once.
			if (currBrand.getBrandID().equals(brandID))
				return currBrand;
		}
		return null;
	}
	
	// Returns the merchant name.
	public String name()
	{
		return merchantName;
	}
	
	//
	// Support for user-friendly display.
	//
	public String toString()
	{
		return "SETMerchant with merchantName " + merchantName;
	}
}
