/*
 * Builds a client-side batch from a batch element of the Server's XML result. The constructor
 * reads the attributes into typed properties, then the cassette extension and cassette objects,
 * then the three optional child collections, and finally sets the key from merchant number and
 * batch number. The getters read those properties back, and the collection accessors treat an
 * absent collection as empty.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The PSBatch class is used by the PaymentServerClient class to represent batches in the Payment
 * Server. A batch is keyed by merchant number and batch number; it holds its batch totals and, when
 * they were asked for, its payments and credits.
 */
public class PSBatch extends PSObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected Hashtable batchTotalCollection = null;
	protected Hashtable paymentCollection = null;
	protected Hashtable creditCollection = null;

	protected PSBatch(Element xmlBatch) {
		objectName = "PSBatch";
		setProperty(xmlBatch, "merchantNumber");
		setProperty(xmlBatch, "merchantAccount");
		setProperty(xmlBatch, "batchNumber");
		setProperty(xmlBatch, "paymentType");
		setProperty(xmlBatch, "merchantControl", TYPE_BOOLEAN);
		setProperty(xmlBatch, "purgeAllowed", TYPE_BOOLEAN);
		setProperty(xmlBatch, "forceAllowed", TYPE_BOOLEAN);
		setProperty(xmlBatch, "timeStampOpened", TYPE_DATE);
		setProperty(xmlBatch, "timeStampClosed", TYPE_DATE);
		setProperty(xmlBatch, "timeStampModified", TYPE_DATE);
		setProperty(xmlBatch, "state");
		setProperty(xmlBatch, "batchStatus");

		processCassetteExtension(xmlBatch);
		processCassetteObjects(xmlBatch);

		// These fields can end up null when the result held no such child. The count and enumerate
		// methods below then answer 0 or an empty enumeration instead of failing.
		batchTotalCollection = (Hashtable)processElement(xmlBatch, "BatchTotalCollection");
		paymentCollection = (Hashtable)processElement(xmlBatch, "PaymentCollection");
		creditCollection = (Hashtable)processElement(xmlBatch, "CreditCollection");

		// The key is set last because it reads the merchantNumber and batchNumber properties set
		// above, so those two setProperty calls must come first.
		objectKey = new PSObjectKey(getMerchantNumber(), getBatchNumber());
	}

	/**
	 * Being static, this hides PSObject.processCollection rather than overriding it, so the
	 * version that runs depends on the class named in the call.
	 */
	protected static Hashtable processCollection(Element element) {
		// A BatchCollection holds PSBatch children and any other tag holds BatchKey children.
		String key = (element.getTagName().equals("BatchCollection"))?"PSBatch":"BatchKey";
		return PSObject.processCollection(element, key);
	}

	public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}

	public String getMerchantAccount() {
		return (String)getPropertyValue("merchantAccount");
	}

	public String getBatchNumber() {
		return (String)getPropertyValue("batchNumber");
	}

	public String getPaymentType() {
		return (String)getPropertyValue("paymentType");
	}

	/**
	 * An absent property reads as false, so the flag getters below return false for attributes the
	 * element did not carry.
	 */
	private boolean getFlag(String propertyID) {
		Boolean flag = (Boolean)getPropertyValue(propertyID);
		return flag != null && flag.booleanValue();
	}

	public boolean getMerchantControl() {
		return getFlag("merchantControl");
	}

	public boolean getPurgeAllowed() {
		return getFlag("purgeAllowed");
	}

	public boolean getForceAllowed() {
		return getFlag("forceAllowed");
	}

	public String getState() {
		return (String)getPropertyValue("state");
	}

	public Enumeration enumerateBatchTotals() {
		return batchTotalCollection != null ? batchTotalCollection.elements() : new Vector().elements();
	}

	/**
	 * Counts entries in the parsed payment collection, not the numberOfPayments of the batch
	 * totals, so it is 0 when the result held no PaymentCollection.
	 */
	public int numberOfPayments() {
		return paymentCollection != null ? paymentCollection.size() : 0;
	}

	public Enumeration enumeratePayments() {
		return paymentCollection != null ? paymentCollection.elements() : new Vector().elements();
	}

	public int numberOfCredits() {
		return creditCollection != null ? creditCollection.size() : 0;
	}

	public Enumeration enumerateCredits() {
		return creditCollection != null ? creditCollection.elements() : new Vector().elements();
	}
}
