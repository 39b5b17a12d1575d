/*
 * Reads a payment server's host name, realm and four command counters from an admin XML element
 * after the PSAdminObject constructor runs, and keys the object by host name. The counters are
 * stored as TYPE_LONG, which is why their getters cast to Long.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

public class PSPaymentServer extends PSAdminObject
{
    
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    protected PSPaymentServer(Element xml) 
    {
        super(xml);
        objectName = "PSPaymentServer";
        setProperty(xml, "paymentServerHostname");
        setProperty(xml, "realm");
        setProperty(xml, "numberOfOrderCommands", TYPE_LONG);
        setProperty(xml, "numberOfPaymentCommands", TYPE_LONG);
        setProperty(xml, "numberOfAdminCommands", TYPE_LONG);
        setProperty(xml, "numberOfQueryCommands", TYPE_LONG);

	// Keyed by host name alone, so this must follow the setProperty call for
	// paymentServerHostname.
	objectKey = new PSObjectKey(getETillHostName());
    }

    public String getETillHostName()
    {
	return (String)getPropertyValue("paymentServerHostname");
    }

    public String getRealmName()
    {
	return (String)getPropertyValue("realm");
    }
    
    public Integer getTraceFileSize()
    {
	// Not yet available
        return new Integer(0);
    }

    public String getLogPath()
    {
	// Not yet available
        return "";
    }

    public Integer getTraceSetting()
    {
	// Not yet available
        return new Integer(0);
    }

    public Long getNumberOfOrderCommands()
    {
	return (Long)getPropertyValue("numberOfOrderCommands");
    }

    public Long getNumberOfPaymentCommands()
    {
	return (Long)getPropertyValue("numberOfPaymentCommands");
    }

    public Long getNumberOfAdminCommands()
    {
	return (Long)getPropertyValue("numberOfAdminCommands");
    }

    public Long getNumberOfQueryCommands()
    {
	return (Long)getPropertyValue("numberOfQueryCommands");
    }
}
