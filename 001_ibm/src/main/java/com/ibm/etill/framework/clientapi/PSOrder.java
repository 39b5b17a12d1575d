/*
 * Builds an order from an XML order element: the constructor copies each named attribute into a
 * typed property, reads cassette extensions and objects, then turns the nested PaymentCollection
 * and CreditCollection elements into tables and points every payment and credit back at this
 * order. The order's key is formed from merchant and order numbers once those are set. Payment and
 * credit methods treat a missing collection as empty, and their lookups rebuild a three-part key
 * from this order's numbers plus the given number.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PSOrder extends PSObject 
{
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    /**
     * Stay null when the order element had no such collection, so every method below checks for
     * null first.
     */
    protected Hashtable paymentCollection = null;
    protected Hashtable creditCollection = null;
	
    protected PSOrder(Element xmlOrder)
    {
        super();
        objectName = "PSOrder";
        
	// Attributes given no type tag are read back as String by the getters, while tagged ones come
	// back as Boolean, Integer or Date.
	setProperty(xmlOrder, "merchantNumber");
	setProperty(xmlOrder, "orderNumber");
	setProperty(xmlOrder, "merchantOriginated", TYPE_BOOLEAN);
        setProperty(xmlOrder, "amount", TYPE_INTEGER);
        setProperty(xmlOrder, "amountExp10", TYPE_INTEGER);
	setProperty(xmlOrder, "currency");
	setProperty(xmlOrder, "paymentType");
        setProperty(xmlOrder, "timeStampCreated", TYPE_DATE);
        setProperty(xmlOrder, "timeStampModified", TYPE_DATE);
	setProperty(xmlOrder, "state");
	setProperty(xmlOrder, "brand");
	setProperty(xmlOrder, "orderURL");
	setProperty(xmlOrder, "merchantAccount");
	setProperty(xmlOrder, "approvesAllowed", TYPE_BOOLEAN);
	setProperty(xmlOrder, "unapprovedAmount", TYPE_INTEGER);
	setProperty(xmlOrder, "transactionID");
	setProperty(xmlOrder, "orderData1");
	setProperty(xmlOrder, "orderData2");
	setProperty(xmlOrder, "orderData3");
	setProperty(xmlOrder, "orderData4");
	setProperty(xmlOrder, "orderData5");

        processCassetteExtension(xmlOrder);
        processCassetteObjects(xmlOrder);

	// Each entry is cast to PSPayment and linked with setOrder, so PSPayment.getOrder returns this
	// order without a separate lookup.
	paymentCollection = (Hashtable)processElement(xmlOrder, "PaymentCollection");
	if (paymentCollection != null)
	{
	    for (Enumeration payments = paymentCollection.elements(); 
                payments.hasMoreElements();) 
            {
		PSPayment payment = (PSPayment)payments.nextElement();
		payment.setOrder(this);
	    }
	}

	// Same linking as for payments; a missing CreditCollection leaves creditCollection null and
	// numberOfCredits returns 0.
	creditCollection = (Hashtable)processElement(xmlOrder, "CreditCollection");
	if (creditCollection != null)
	{
	    for (Enumeration credits = creditCollection.elements(); 
                credits.hasMoreElements();) 
            {
		PSCredit credit = (PSCredit)credits.nextElement();
		credit.setOrder(this);
	    }
	}

	// Built last because it reads the merchant and order numbers set above; placed earlier it
	// would read them before they exist.
	objectKey = new PSObjectKey(getMerchantNumber(), getOrderNumber());
    }

    protected static Hashtable processCollection(Element element)
    {
	// An element tagged OrderCollection passes "PSOrder" as the entry name; any other tag passes
	// "OrderKey" instead.
	String key = element.getTagName().equals("OrderCollection") ? "PSOrder" : "OrderKey";
	return processCollection(element, key);
    }
    
    public String getMerchantNumber() 
    {
	return (String)getPropertyValue("merchantNumber");
    }

    public String getOrderNumber() 
    {
	return (String)getPropertyValue("orderNumber");
    }

    public Boolean getMerchantOriginated() 
    {
	return (Boolean)getPropertyValue("merchantOriginated");
    }

    public Integer getAmount()
    {
	return (Integer)getPropertyValue("amount");
    }

    public Integer getAmountExp10()
    {
	return (Integer)getPropertyValue("amountExp10");
    }

    public String getCurrency() 
    {
	return (String)getPropertyValue("currency");
    }

    public String getPaymentType() 
    {
	return (String)getPropertyValue("paymentType");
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

    public String getBrand() 
    {
	return (String)getPropertyValue("brand");
    }

    public String getOrderURL() 
    {
	return (String)getPropertyValue("orderURL");
    }

    public String getTransactionID() 
    {
	return (String)getPropertyValue("transactionID");
    }

    public String getOrderData1() 
    {
	return (String)getPropertyValue("orderData1");
    }

    public String getOrderData2() 
    {
	return (String)getPropertyValue("orderData2");
    }

    public String getOrderData3() 
    {
	return (String)getPropertyValue("orderData3");
    }

    public byte[] getOrderData4() 
    {
        // Decodes the stored hex text two characters per byte, high digit first; the text needs an
        // even length because each step reads charAt(i+1). For example "1FA0" gives 1<<4|15 = 0x1F
        // (31) and 10<<4|0 = 0xA0, which casts to byte -96. Null when the property is absent.
        byte[] retBytes = null;
        String od4 = (String)getPropertyValue("orderData4");

        if (od4 != null) {
            retBytes = new byte[od4.length()/2];

            int j = 0;
            for (int i = 0; i < od4.length(); i += 2) {
                int nibble1 = Character.digit(od4.charAt(i), 16);
                int nibble2 = Character.digit(od4.charAt(i+1), 16);
                retBytes[j] = (byte)((nibble1 << 4) | (nibble2 & 0x0F));
                j++;
            }
        }
	return retBytes;
    }

    public byte[] getOrderData5() 
    {
        // Same hex decoding as getOrderData4, applied to orderData5.
        byte[] retBytes = null;
        String od5 = (String)getPropertyValue("orderData5");

        if (od5 != null) {
            retBytes = new byte[od5.length()/2];

            int j = 0;
            for (int i = 0; i < od5.length(); i += 2) {
                int nibble1 = Character.digit(od5.charAt(i), 16);
                int nibble2 = Character.digit(od5.charAt(i+1), 16);
                retBytes[j] = (byte)((nibble1 << 4) | (nibble2 & 0x0F));
                j++;
            }
        }
	return retBytes;
    }

    public String getMerchantAccount() 
    {
	return (String)getPropertyValue("merchantAccount");
    }

    public Boolean getApprovesAllowed() 
    {
	return (Boolean)getPropertyValue("approvesAllowed");
    }

    public Integer getUnapprovedAmount() 
    {
	return (Integer)getPropertyValue("unapprovedAmount");
    }


    /* Payments ***************************************************/
    
    public int numberOfPayments()
    {
	// 0 rather than an exception when no PaymentCollection element was present.
	return paymentCollection != null ? paymentCollection.size() : 0;
    }

    public Enumeration enumeratePayments()
    {
	// An empty Vector's enumeration stands in for a missing collection, so the result is never
	// null and callers can loop directly.
	return paymentCollection != null ? paymentCollection.elements() : new Vector().elements();
    }

    public PSPayment getPayment(String paymentNumber)
    {
        if (paymentCollection == null)
        {
            return null;
        }
        // Key is this order's merchant and order numbers plus the given payment number, the same
        // three parts PSPayment uses for its objectKey; an unknown number returns null.
        PSObjectKey key = new PSObjectKey(getMerchantNumber(), getOrderNumber(), paymentNumber);
        return (PSPayment)paymentCollection.get(key);
    }

    /* Credits ***************************************************/
    
    public int numberOfCredits()
    {
	return creditCollection != null ? creditCollection.size() : 0;
    }

    public Enumeration enumerateCredits()
    {
	return creditCollection != null ? creditCollection.elements() : new Vector().elements();
    }
    
    public PSCredit getCredit(String creditNumber)
    {
        if (creditCollection == null)
        {
            return null;
        }
        // Mirrors getPayment with the credit number as third key part.
        PSObjectKey key = new PSObjectKey(getMerchantNumber(), getOrderNumber(), creditNumber);
        return (PSCredit)creditCollection.get(key);
    }
}
