package com.ibm.etill.framework.realm;

/**
 * Thrown by a PaymentServletRealm that cannot do what it is asked (bad settings, its user
 * store cannot be read).
 */
public class RealmException extends Exception
{
    /**
     * Carries no message, so the cause is known only from where it is thrown.
     */
    public RealmException()
    {
        super();
    }
}
