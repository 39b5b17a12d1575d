package com.ibm.etill.framework.payserverapi;

/**
 * A user of the payment servlet as the access control caches it: name, merchant numbers
 * (null for all), roles and whether the user is enabled.
 */
public class UserInfo
{
    /**
     * Kept as given, not parsed.
     */
    public String m_User;
    public String[] m_MerchantNumbers;
    public Roles m_Roles;
    public boolean m_Enabled;

    /**
     * @param user the user name
     * @param merchantNumbers the merchants the user works for
     * @param roles the roles in their database form
     * @param enabled whether the user is enabled
     */
    public UserInfo(String user, String[] merchantNumbers, String roles, boolean enabled)
    {
        m_User = user;
        // The array is kept, not copied, so later changes by the caller show here; null means all
        // merchants.
        m_MerchantNumbers = merchantNumbers;
        // The roles are parsed from their database form once, here and again in setUserRoles.
        m_Roles = new Roles(roles);
        m_Enabled = enabled;
    }

    public String getUserName()
    {
        return m_User;
    }

    public boolean getEnabled()
    {
        return m_Enabled;
    }

    /**
     * @param enabled "1" enables the user, "0" disables it (MODIFYUSERSTATUS's ENABLED value)
     */
    public void setUserStatus(String enabled)
    {
        // Only exactly "1" enables the user; "0", null or any other value disables it.
        m_Enabled = "1".equals(enabled);
    }

    public void setUserRoles(String roles)
    {
        m_Roles = new Roles(roles);
    }

    public void setMerchantNumbers(String[] merchantNumbers)
    {
        m_MerchantNumbers = merchantNumbers;
    }
}
