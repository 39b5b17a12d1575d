/*
 * Wraps one XML payment element as typed properties keyed by merchant, order and payment number.
 * The owning order is linked either by PSOrder's constructor through setOrder or by
 * processCollection, which matches each parsed payment against an OrderCollection in the same
 * element by merchant and order number. approveTime is kept as text and converted to a Date only
 * when asked.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PSPayment extends PSObject
{
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    /**
     * Null until setOrder or processCollection assigns it, and stays null when no matching order
     * is found.
     */
    protected PSOrder order;

    public PSPayment(Element xmlPayment)
    {
        super();
        objectName = "PSPayment";
        
	setProperty(xmlPayment, "merchantNumber");
	setProperty(xmlPayment, "orderNumber");
	setProperty(xmlPayment, "paymentNumber");
	setProperty(xmlPayment, "paymentType");
        setProperty(xmlPayment, "approveAmount", TYPE_INTEGER);
        setProperty(xmlPayment, "amountExp10", TYPE_INTEGER);
	setProperty(xmlPayment, "currency");
        setProperty(xmlPayment, "timeStampCreated", TYPE_DATE);
        setProperty(xmlPayment, "timeStampModified", TYPE_DATE);
	setProperty(xmlPayment, "state");
	setProperty(xmlPayment, "batchNumber");
	setProperty(xmlPayment, "referenceNumber");
        setProperty(xmlPayment, "depositAmount", TYPE_INTEGER);
	setProperty(xmlPayment, "merchantAccount");
	setProperty(xmlPayment, "approveTime");
	setProperty(xmlPayment, "approvalExpiry");

        processCassetteExtension(xmlPayment);
        processCassetteObjects(xmlPayment);

	// Set after the properties because it reads three of them; PSOrder.getPayment builds the same
	// three-part key to find this payment.
	objectKey = new PSObjectKey(getMerchantNumber(),
                                    getOrderNumber(),
                                    getPaymentNumber());
    }

    protected static Hashtable processCollection(Element element)
    {
	String key = element.getTagName().equals("PaymentCollection") ? "PSPayment" : "PaymentKey";
	Hashtable paymentCollection = processCollection(element, key);
	// These orders serve only to back-link the payments; they are not returned.
	Hashtable orderCollection = (Hashtable)processElement(element, "OrderCollection");
	if (paymentCollection != null)
	{
	    if (orderCollection != null)
	    {
		for (Enumeration payments = paymentCollection.elements(); payments.hasMoreElements();)
		{
		    PSPayment payment = (PSPayment) payments.nextElement();
		    // Two-part key matching PSOrder's own key, so a payment for merchant M, order 7 finds
		    // the order keyed (M, 7); if none matches, get returns null and order becomes null.
		    PSObjectKey orderKey = new PSObjectKey(payment.getMerchantNumber(), payment.getOrderNumber());
		    payment.order = (PSOrder) orderCollection.get(orderKey);
		}
	    }
	}
	return paymentCollection;
    }

    public String getMerchantNumber() 
    {
	return (String)getPropertyValue("merchantNumber");
    }

    public String getOrderNumber() 
    {
	return (String)getPropertyValue("orderNumber");
    }

    public String getPaymentNumber() 
    {
	return (String)getPropertyValue("paymentNumber");
    }

    public String getPaymentType() 
    {
	return (String)getPropertyValue("paymentType");
    }

    public Integer getApproveAmount() 
    {
	return (Integer)getPropertyValue("approveAmount");
    }

    public Integer getAmountExp10() 
    {
	return (Integer)getPropertyValue("amountExp10");
    }

    public String getCurrency() 
    {
	return (String)getPropertyValue("currency");
    }

    public Date getTimeCreated() 
    {
	return (Date)getPropertyValue("timeStampCreated");
    }

    public Date getTimeModified() 
    {
	return (Date)getPropertyValue("timeStampModified");
    }

    public String getState() 
    {
	return (String)getPropertyValue("state");
    }

    public String getBatchNumber() 
    {
	return (String)getPropertyValue("batchNumber");
    }

    public String getReferenceNumber() 
    {
	return (String)getPropertyValue("referenceNumber");
    }

    public Integer getDepositAmount() 
    {
        return (Integer)getPropertyValue("depositAmount");
    }
    
    public String getMerchantAccount() 
    {
	return (String)getPropertyValue("merchantAccount");
    }

    public PSOrder getOrder() 
    {
	return order;
    }

    public void setOrder(PSOrder order) 
    {
	this.order = order;
    }

    public String getApprovalExpiry() 
    {
	return (String)getPropertyValue("approvalExpiry");
    }

    public Date getApproveTime() {

        Object o = getPropertyValue("approveTime");
        if (o != null) {
            // approveTime is stored untyped and parsed here as a decimal millisecond count for
            // Date(long), e.g. "1000" gives one second past the epoch; non-numeric text throws
            // NumberFormatException.
            return new Date(new Long((String)o).longValue());
        }
        return null;
    }
}
