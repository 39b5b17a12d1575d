package com.ibm.etill.setcassette.extensions;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.Commitable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.setcassette.config.ExtensionProfile;
import com.ibm.etill.setcassette.config.MultiAcquirerProfile;
import com.ibm.etill.setcassette.parms.AuthReqParms;
import com.ibm.etill.setcassette.parms.AuthRevReqParms;
import com.ibm.etill.setcassette.parms.BatchMessageParms;
import com.ibm.etill.setcassette.parms.CardHolderMessageParms;
import com.ibm.etill.setcassette.parms.PResParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.transaction.SETConstants;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * GenericSETExtensionManager loads the SET extensions listed in the extension configuration records
 * and passes the SET message processing steps on to them.
 *
 * Each configured extension class is instantiated, initialized with the eTill database settings,
 * asked to add the OIDs it supports to the shared OID vector and given its extension data.
 * Pre- and post-message hooks are only called for extensions that support the message's merchant.
 */
public final class GenericSETExtensionManager implements SETConstants, PaymentAPIConstants {
	static final String baseClassPath="com.ibm.etill.setcassette.extensions.";
	public GenericSETExtensionManager(){
		ExtensionProfile aProfile=null;
		try {
			ExtensionProfile.retrieveConfigRecords();
		}
		catch (Exception e){
			// A null extension array makes every hook method return false without calling
			// anything.
			this.aGsemExtensions=null;
			String s=	"SET Extension config record not found";
			java.util.Vector aArgs=new java.util.Vector();
			aArgs.addElement(s);
			ErrorLog.log(ETill.RB_ID, "0800", aArgs);

			return;
		}
		// With no records, aGsemExtensions stays null, which behaves the same as a failed load.
		if (ExtensionProfile.size()<1)
			return;

		Enumeration aExtensionEnum=null;
		aExtensionEnum=ExtensionProfile.getConfigRecords();
		// The name array is static and shared by all instances; it is allocated when still null
		// or when it is shorter than the current record count.
		if (aSetExtensionNames==null || aSetExtensionNames.length<ExtensionProfile.size())
			aSetExtensionNames=new String[ExtensionProfile.size()];
		String[] extClassNames=null;
		extClassNames=new String[ExtensionProfile.size()];
		ExtensionProfile[] extProfiles=new ExtensionProfile[ExtensionProfile.size()];
		int i=0;
		while (aExtensionEnum.hasMoreElements())
		{
			aProfile=(ExtensionProfile)aExtensionEnum.nextElement();
			// get the name
			aSetExtensionNames[i]=aProfile.getExtensionName();
			extClassNames[i]=aProfile.getExtClassName();
			extProfiles[i]=aProfile;
			i++;
		}
		// The array is sized by the number of records actually enumerated, so each index j matches
		// the same entry in aSetExtensionNames, extClassNames and extProfiles.
		this.aGsemExtensions=new SETExtensionInterface[i];
		
		// The order per extension is instantiate, initialize, add supported OIDs, then set
		// extension data; the class name is resolved relative to baseClassPath, so configured
		// names must be simple names inside this package.
		try {
			for (int j=0;j<i;j++)
			{
				StringBuffer cbuffer = new StringBuffer(GenericSETExtensionManager.baseClassPath);
				cbuffer.append(extClassNames[j]);
				String ext=cbuffer.toString();
				Class ce=Class.forName(ext);
				this.aGsemExtensions[j]=(SETExtensionInterface)ce.newInstance();  
				// runs initialization
				this.aGsemExtensions[j].initialize(ETillArchive.getDBDriver(),ETillArchive.geteTillDatabaseOwner(),ETillArchive.geteTillDatabaseUserID(),
							ETillArchive.geteTillDatabasePassword());
				// runs supportOIDs
				this.aGsemExtensions[j].supportOIDs(this.supportedOIDs);
				// runs extension settings
				this.aGsemExtensions[j].setExtensionData(extProfiles[j].getExtensionData());
				if (Trace.tracing())
				{
					StringBuffer buffer=new StringBuffer("GSEM: ");
					buffer.append(ext).append(" was loaded");
					Trace.trace(buffer.toString());
				}
			}
		}
		catch (Exception e) {
			// One failing extension disables every extension, including those already loaded,
			// because the whole array is dropped and each hook then returns false.
			this.aGsemExtensions=null;
			String s=	"SET Extension load fail";
			java.util.Vector aArgs=new java.util.Vector();
			aArgs.addElement(s);
			ErrorLog.log(ETill.RB_ID, "0800", aArgs);

		}

	}
	private static String Copyright() {
		return " (c) Copyright IBM Corporation 1997, 1998.";
	}
		
	/**
	 * Shared with every extension through supportOIDs, which adds to it; the getter returns this
	 * same vector, not a copy.
	 */
	java.util.Vector supportedOIDs =new java.util.Vector();

	public java.util.Vector getSupportedOIDs()
	{
		return this.supportedOIDs;
	}
	/**
	 * Marker returned by chooseAcquirer when the cardholder and merchant PCNs disagree.
	 */
	private static String InvalidPCNFound="999999999";
	SETExtensionInterface[] aGsemExtensions;
	private static final MultiAcquirerProfile multiAcqProfile = new MultiAcquirerProfile();
	static String[] aSetExtensionNames=null;

	/**
	 * Asks the extensions for the cardholder and merchant PCNs of the order and chooses the account number.
	 * If both PCNs are present and differ, 999999999 is returned.
	 * If no account was found and there is no merchant PCN, the account is chosen without a PCN,
	 * and then by merchant and card brand only.
	 * The chosen account number and option ID are passed on to all extensions.
	 *
	 * @param cardBrand
	 * @param paymentType
	 * @param merchant
	 * @param orderNumber
	 * @return the chosen account number, 999999999 on a PCN mismatch, or null if none was found
	 */
	public String chooseAcquirer(String cardBrand, String paymentType, String merchant, String orderNumber)
	{
		String[] aAccountInfo=null;
		String pcnCH=null;
		String pcnMer=null;
		String[] aPCNs=null;
		if (aGsemExtensions!=null)
		{
			// Only the first extension that returns a non-null PCN array is used; later extensions
			// are not asked.
			for (int i=0;i<aGsemExtensions.length;i++)
			{
				aPCNs=aGsemExtensions[i].extGetPcnFromChMerchant(merchant,orderNumber);
				if (aPCNs!=null) // found
					break;
			}
			if (aPCNs!=null) // found
			{
				// An array whose length is not 2 is ignored and both PCNs stay null.
				if (aPCNs.length==2)
				{
					pcnCH=aPCNs[0];
					pcnMer=aPCNs[1];
				}

			}
		}
		if (Trace.tracing())
		{
			StringBuffer buffer=new StringBuffer("GSEM: chooseAcq(Merchant,OrderNumber)");
			buffer.append(merchant).append(",").append(orderNumber).append(":");
			buffer.append("(pcnCH,pcnMer)").append(pcnCH).append(",").append(pcnMer);
			Trace.trace(buffer.toString());
		}
		if (pcnCH!=null)  // has cardholder action
		{
			if (pcnMer!=null)  // has merchant action
			{
				// When the cardholder and merchant PCNs are both present and not equal, no account
				// is chosen and the extensions are not told of one.
				if (pcnCH.compareTo(pcnMer)!=0)
					return GenericSETExtensionManager.InvalidPCNFound; // cardholder and merchant PCNs differ
			}
			aAccountInfo=multiAcqProfile.chooseAccountNumber(merchant,pcnCH,paymentType,cardBrand);
		}
		// A merchant PCN without a cardholder PCN leaves the account unchosen, so the method
		// returns null. Without either PCN, the lookup ignores the PCN first and then narrows to
		// merchant and card brand only.
		if (aAccountInfo==null && pcnMer==null)  // nothing chosen yet and no merchant PCN
		{
			aAccountInfo=multiAcqProfile.chooseAccountNumber(merchant,null,paymentType,cardBrand);
			if (aAccountInfo==null)
				aAccountInfo=multiAcqProfile.chooseAccountNumber(merchant,cardBrand);
		}
		// notify the extensions of the merchant, order number, chosen account number and option ID
		if (aGsemExtensions!=null&&aAccountInfo!=null)
		{
			// Extensions are notified only when the result is an (account number, option ID) pair;
			// any other length also makes the method return null.
			if (aAccountInfo.length==2)
			{
				for (int i=0;i<aGsemExtensions.length;i++)
				{
					aGsemExtensions[i].extSetAccountNumberOptionID(merchant,orderNumber,aAccountInfo[0],aAccountInfo[1]);
				}
			}
		}
		if ((aAccountInfo!=null)&&(aAccountInfo.length==2))
		{
			if (Trace.tracing())
			{
				StringBuffer buffer=new StringBuffer("GSEM: chooseAcq(Merchant,OrderNumber)");
				buffer.append(merchant).append(",").append(orderNumber).append(":");
				buffer.append("(AccountNumber,OptionID)").append(aAccountInfo[0]).append(",").append(aAccountInfo[1]);
				Trace.trace(buffer.toString());
			}
			return aAccountInfo[0];
		}
		return null;


	}
	/**
	 * Calls every extension without the merchant check used by the message hooks; returns false
	 * only when no extensions are loaded.
	 */
	public boolean extBindProtocolData(SETOrder aSETOrder, Commitable aPayment,Hashtable length)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			aGsemExtensions[i].extBindProtocolData(aSETOrder,aPayment,length);
		}
		return true;
	}

	/**
	 * Every pre-message hook follows the same pattern: it returns false only when no extensions
	 * are loaded, and otherwise returns true after calling each extension whose configured name
	 * supports the message's merchant.
	 */
	public boolean prePInitRes(CardHolderMessageParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			// call aGsemExtensions only if the merchant is supported by this extension
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPrePInitRes(aIn,aOut);
			}
		}
		return true;
	}
	public boolean prePRes(PResParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPrePRes(aIn,aOut);
			}
		}
		return true;
	}
	public boolean prePInqRes(CardHolderMessageParms aIn)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPrePInqRes(aIn);
			}
		}
		return true;
	}
	public boolean preAuthReq(AuthReqParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreAuthReq(aIn,aOut);
			}
		}
		return true;
	}
	public boolean preAuthRevReq(AuthRevReqParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreAuthRevReq(aIn,aOut);
			}
		}
		return true;
	}
	public boolean preCapReq(BatchMessageParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreCapReq(aIn,aOut);
			}
		}
		return true;
	}
	public boolean preCapRevReq(BatchMessageParms aIn)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreCapRevReq(aIn);
			}
		}
		return true;
	}
	public boolean preCreditReq(BatchMessageParms aIn)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreCredReq(aIn);
			}
		}
		return true;
	}
	public boolean preCreditRevReq(BatchMessageParms aIn)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++)
		{
			if (ExtensionProfile.merchantSupported(aSetExtensionNames[i],aIn.getMerchantName()))
			{
				aGsemExtensions[i].extPreCredRevReq(aIn);
			}
		}
		return true;
	}
	/**
	 * Dispatches on the SET message type of the outgoing record to the matching post hook; types
	 * that have no case, and unsupported merchants, call nothing.
	 */
	public boolean processExtensions(ProcessMessageParms aIn,SETMessageRecord aOut)
	{
		if (aGsemExtensions==null)
			return false;
		for (int i = 0; i < aGsemExtensions.length; i++) {
			// The merchant is taken from the outgoing record here, whereas the pre hooks read it
			// from the input parameters.
			if (!ExtensionProfile.merchantSupported(aSetExtensionNames[i],aOut.getMerchantName()))
				continue;
			switch (aOut.getMessageType())   // decides which post operations it need to call
			{
				case 1:
					aGsemExtensions[i].extPostPInitReq(aIn,aOut);
					break;
				case 3:
					aGsemExtensions[i].extPostPReq(aIn,aOut);
					break;
				case 5:
					aGsemExtensions[i].extPostPInqReq(aIn,aOut);
					break;
				case 8:
					aGsemExtensions[i].extPostAuthRes(aIn,aOut);
					break;
				case 12:
					aGsemExtensions[i].extPostCapRes(aIn,aOut);
					break;
				case 16:
					aGsemExtensions[i].extPostCredRes(aIn,aOut);
					break;
				case 10:
					aGsemExtensions[i].extPostAuthRevRes(aIn,aOut);
					break;
				case 14:
					aGsemExtensions[i].extPostCapRevRes(aIn,aOut);
					break;
				// With no break, case 18 falls through into default, which only breaks, so it has
				// no further effect.
				case 18:
					aGsemExtensions[i].extPostCredRevRes(aIn,aOut);
				default:
					break;
			}  // end switch
		} // end for loop
		return true;
	}

	/**
	 * Like extBindProtocolData, this calls every loaded extension regardless of merchant.
	 */
	public boolean prepareOdExtensions(String cardBrand, String OIDSets, CardHolderMessageParms aCHParms) {
		if (aGsemExtensions==null)
			return false;
		for (int i=0;i<aGsemExtensions.length;i++) {
			aGsemExtensions[i].extPrepareOdExtensions(cardBrand,OIDSets,aCHParms);
		}
		return true;
	}
}
