package com.ibm.etill.paymentechcassette.protocol;

/**
 * The presenter and submitter identification of a merchant, sent in the batch file header,
 * trailer and response file requests.
 */
public class PaymentechMerchantAccount
{
    private String presentersID;
    private String pidPassword;
    private String submittersID;
    private String sidPassword;

    /**
     * Stores the four values as given, nulls included. PaymentechRFRRequest copies them into the
     * presenter and submitter fields and their passwords.
     */
    public PaymentechMerchantAccount(String presenterID, String presenterPassword,
                                     String submitterID, String submitterPassword)
    {
        presentersID = presenterID;
        pidPassword = presenterPassword;
        submittersID = submitterID;
        sidPassword = submitterPassword;
    }

    public String getPresentersID()  { return presentersID; }
    public String getPIDPassword()   { return pidPassword; }
    public String getSubmittersID()  { return submittersID; }
    public String getSIDPassword()   { return sidPassword; }

    /**
     * The merchant keeps no submission number; the field goes out blank for the host to
     * assign.
     */
    public String getSubmissionNumber() { return ""; }
}
