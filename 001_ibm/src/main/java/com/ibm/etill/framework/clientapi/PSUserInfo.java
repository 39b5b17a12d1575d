/*
 * Turns a user XML element into a user name, merchant number, configuration flag and four role
 * flags, keyed by user name. Roles come from the comma-separated roleIDs attribute, whose ids 0 to
 * 3 map in order to the four role getters.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class PSUserInfo extends PSAdminObject
{
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    /**
     * Indexed by role id: 0 payment server administrator, 1 merchant administrator, 2 supervisor,
     * 3 clerk.
     */
    Boolean roles[] = new Boolean[4];
    
    protected PSUserInfo(Element xml) 
    {
        super(xml);
	objectName = "PSUser";
	setProperty(xml, "userName");
	setProperty(xml, "merchantNumber");
	setProperty(xml, "configuration", TYPE_INTEGER);

	processRoles(xml);

        objectKey = new PSObjectKey(getUserName());
    }

    protected static Hashtable processCollection(Element element)
    {
	return processCollection(element, "PSUser") ;
    }

    private void processRoles(Element xml)
    {
        // Every slot starts false, so the role getters never return null, even for ids the
        // attribute omits.
        for (int i = 0; i < 4; i++)
        {
            roles[i] = new Boolean(false);
        }

        String roleString = xml.getAttribute("roleIDs");
        if (roleString != null)
        {
            StringTokenizer parser = new StringTokenizer(roleString, ",");
            while (parser.hasMoreTokens())
            {
                // Tokens are trimmed and compared as exact text, so "1, 3" sets roles 1 and 3,
                // while "03" or "4" match nothing and are ignored; a repeated id just sets the
                // same slot again.
                String role = parser.nextToken().trim();
                for (int j = 0; j < 4; j++) 
                {
                    if (role.equals(Integer.toString(j)))
                    {
                        roles[j] = new Boolean(true);
                    }
                }
            }
        }
    }
    
    public String getUserName()
    {
	return (String)getPropertyValue("userName");
    }

    public String getMerchantNumber()
    {
	return (String)getPropertyValue("merchantNumber");
    }

    public Boolean isPaymentServerAdministrator()
    {
        return roles[0];
    }
    
    public Boolean isMerchantAdministrator()
    {
        return roles[1];
    }

    public Boolean isSupervisor()
    {
        return roles[2];
    }

    public Boolean isClerk()
    {
        return roles[3];
    }

    public Integer getConfigurationFlag()
    {
	return (Integer)getPropertyValue("configuration");
    }
}
