/*
 * Builds a client-side payment from an XML payment element by reading named fields into the
 * inherited property store, converting some to integers or dates, and then keys the object by
 * merchant, order and payment numbers. A static routine parses a collection element into payments.
 * When that element also carries an order collection, it links each payment to its order by
 * merchant and order number. Getters cast the stored values back. The order link can also be set
 * directly.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds a payment.
 */
public class
PSPayment
    extends PSObject
{
    private static final String COPYRIGHT = "(c) Copyright Acme Payments Ltd " +
        "2000,2001,2003";
    
    /**
     * Stays null unless processCollection finds a matching order or setOrder assigns one.
     */
    protected PSOrder order;


    /**
     * The constructor.
     *
     * @param xmlPayment
     *            The XML Payment element.
     */

    public PSPayment(Element xmlPayment)
    {
        super.objectName = "PSPayment";

        // Fields read without a type argument are stored as strings, and each getter casts to
        // match, so changing a type here means changing the getter's cast too.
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
        // Kept as a string here. getApproveTime parses it later as milliseconds since the epoch.
        setProperty(xmlPayment, "approveTime");
        setProperty(xmlPayment, "approvalExpiry");
                        
        processCassetteExtension(xmlPayment);
        processCassetteObjects(xmlPayment);
        
        // Built last because the getters read the three numbers back from the properties set
        // above. A number absent from the XML leaves its part of the key null.
        super.objectKey = new PSObjectKey(getMerchantNumber(),
                                          getOrderNumber(),
                                          getPaymentNumber());
    }

    
    /**
     * Processes the collections of PSPayment objects, returned from the
     * servlet.
     *
     * @param e
     *            The PSPayment collection.
     * @return Hashtable The collection of PSPayment objects or null.
     */

    protected static Hashtable processCollection(Element e)
    {
        String xmlKeyName;
        
        // A "PaymentCollection" element holds full PSPayment children. Any other tag is read as a
        // list of PaymentKey children.
        if(e.getTagName().equals("PaymentCollection"))
            xmlKeyName = "PSPayment";
        else
            xmlKeyName = "PaymentKey";

        Hashtable payments = PSObject.processCollection(e, xmlKeyName);
        Hashtable orders = (Hashtable)PSObject.
            processElement(e, "OrderCollection");

        // Without both maps no linking is possible, so payments are returned as they are, possibly
        // null.
        if ((payments == null) || (orders == null))
            return payments;
        
        for (Enumeration enumeration = payments.elements();
             enumeration.hasMoreElements(); )
        {
            PSPayment payment = (PSPayment)enumeration.nextElement();
            
            // The lookup key has two parts, merchant and order number, and no payment number, so
            // several payments of one order resolve to the same PSOrder.
            PSObjectKey orderKey = new PSObjectKey(payment.getMerchantNumber(),
                                                   payment.getOrderNumber());

            // Replaces any order already linked. A payment whose order is missing from the
            // collection ends up with null.
            payment.order = (PSOrder)orders.get(orderKey);
        }

        return payments;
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

    
    public Date getApproveTime()
    {
        // The value is the raw string stored by the constructor, so it is parsed on every call.
        Object obj = getPropertyValue("approveTime");

        if (obj != null) {
            // For example, "1000" yields a Date one second after the epoch. A non-numeric string
            // makes the Long constructor throw NumberFormatException.
            Long time = new Long((String)obj);
            return new Date(time.longValue());
        } else {
            return null;
        }
    }
}
