package com.ibm.etill.framework.clientapi;

/**
 * This class is for an Exception thrown in case the connection
 * to a Payment Server couldn't be established because of
 * authorization failures.
 * 
 */
public class PaymentServerAuthorizationException extends Exception
{
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    String userid = null;
    
    /**
     * constructor
     * @param userid user whose authorization failed
     */
    public PaymentServerAuthorizationException(String userid)
    {
        super("Payment Server Client Library --- authorization failed for user '" + userid + "'");
        this.userid = userid;
    }

    /**
     * This constructor does not record the user, so getUserID returns null. The authorization
     * bytes are not kept in the exception or in its message.
     */
    public PaymentServerAuthorizationException(byte[] pmAuthObject)
    {
        super("Payment Server Client Library --- authorization failed for given authorization object");
    }
    
    public String getUserID()
    {
        return userid;
    }
    

}
