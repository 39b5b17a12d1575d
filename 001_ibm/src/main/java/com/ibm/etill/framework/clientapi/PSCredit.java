package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * The PSCredit class is used by the PaymentServerClient class
  * to represent credits in the Payment Server.
  * A <code>PSCredit</code> has a key consisting of the Merchant Number, Order Number, and Credit Number.
  * @see PSOrder
  *
  */
 
public class PSCredit extends PSObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSOrder order;

	public PSCredit(Element xmlCredit) {
	
		// A fixed name, unlike cassette objects, which take theirs from objectId.
		objectName = "PSCredit";
		setProperty(xmlCredit, "merchantNumber");
		setProperty(xmlCredit, "orderNumber");
		setProperty(xmlCredit, "creditNumber");
		setProperty(xmlCredit, "paymentType");
		// Non-numeric amount text throws PaymentServerClientException, so one bad attribute fails
		// the whole credit.
		setProperty(xmlCredit, "amount", TYPE_INTEGER);
		setProperty(xmlCredit, "amountExp10", TYPE_INTEGER);
		setProperty(xmlCredit, "currency");
		// Timestamps are read as milliseconds since the epoch, not as formatted dates.
		setProperty(xmlCredit, "timeStampCreated", TYPE_DATE);
		setProperty(xmlCredit, "timeStampModified", TYPE_DATE);
		setProperty(xmlCredit, "state");
		setProperty(xmlCredit, "batchNumber");
		setProperty(xmlCredit, "referenceNumber");
		setProperty(xmlCredit, "merchantAccount");
		
		// Extension properties are stored after the attributes above, so one with the same ID as
		// an attribute replaces it.
		processCassetteExtension(xmlCredit);
		processCassetteObjects(xmlCredit);

		// Built last because the getters read properties set above. A missing part is dropped from
		// the key, not stored as null.
		objectKey = new PSObjectKey(getMerchantNumber(), getOrderNumber(), getCreditNumber());
	}

	protected static Hashtable processCollection(Element element) {
		// A CreditCollection holds PSCredit children and any other tag holds CreditKey children.
		// Both become PSCredit objects.
		String key = (element.getTagName().equals("CreditCollection"))?"PSCredit":"CreditKey";
		Hashtable creditCollection = PSObject.processCollection(element, key);
		// Orders come from a sibling OrderCollection in the same element. Without one, every
		// credit keeps a null order.
		Hashtable orderCollection = (Hashtable)PSObject.processElement(element, "OrderCollection");
		if ((creditCollection != null) && (orderCollection != null)) {
			for (Enumeration credits = creditCollection.elements(); credits.hasMoreElements(); ) {
				PSCredit credit = (PSCredit)credits.nextElement();
				// Matches only if the order's key has exactly these two parts in this order.
				PSObjectKey orderKey = new PSObjectKey(credit.getMerchantNumber(), credit.getOrderNumber());
				// Leaves the order null when no order with that key is in the collection.
				credit.order = (PSOrder)orderCollection.get(orderKey);
			}
		}
		return creditCollection;
	}

    /**
      *  Get the merchant number for this credit.  The merchant number
      *  is part of the primary key for this class.
      * 
      * @return a string representing the merchant number
      * 
      */
        public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}

    /**
      *  Get the order number for this credit.  The order number is part
      *  of the primary key for this class.
      * 
      * @return a string representing the order number
      * 
      */
	public String getOrderNumber() {
		return (String)getPropertyValue("orderNumber");
	}

    /**
      *  Get the credit number for this credit.  The credit number is
      *  part of the primary key for this class.
      * 
      * @return a string representing the credit number
      * 
      */
	public String getCreditNumber() {
		return (String)getPropertyValue("creditNumber");
	}

	public String getPaymentType() {
		return (String)getPropertyValue("paymentType");
	}

	public Integer getAmount() {
		return (Integer)getPropertyValue("amount");
	}

	public Integer getAmountExp10() {
		return (Integer)getPropertyValue("amountExp10");
	}

	public String getCurrency() {
		return (String)getPropertyValue("currency");
	}

	public Date getTimeCreated() {
		return (Date)getPropertyValue("timeStampCreated");
	}

	public Date getTimeModified() {
		return (Date)getPropertyValue("timeStampModified");
	}

	public String getState() {
		return (String)getPropertyValue("state");
	}

	public String getBatchNumber() {
		return (String)getPropertyValue("batchNumber");
	}

	public String getReferenceNumber() {
		return (String)getPropertyValue("referenceNumber");
	}

	public String getMerchantAccount() {
		return (String)getPropertyValue("merchantAccount");
	}

    /**
      *  Get the order associated with this credit.
      * 
      * @return a PSOrder
      * 
      */
	public PSOrder getOrder() {
		return order;
	}

	public void setOrder(PSOrder order) {
		this.order = order;
	}	
}
