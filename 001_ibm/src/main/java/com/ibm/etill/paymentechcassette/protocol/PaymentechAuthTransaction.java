/*
 * Holds an authorization request for the Paymentech online host. The constructor hands the common
 * order, card, amount and address data to PaymentechTransaction and keeps the card verify code,
 * its presence indicator, the CAVV and the XID itself. The test response builder in
 * PaymentechAuthResponse reads the order number, PAN, expiry and method of payment back from such
 * an object.
 */
package com.ibm.etill.paymentechcassette.protocol;

/**
 * An authorization to send to the Paymentech online host: the common transaction data plus
 * the card security and Verified by Visa values.
 */
public class PaymentechAuthTransaction extends PaymentechTransaction
{
    private String cv2;
    private String cardSecurity;
    private String cavv;
    private String xid;

    public PaymentechAuthTransaction(String merOrderNumber,
                                     String tranType,
                                     String actionCode,
                                     String personalAccountNumber,
                                     String expDate,
                                     String methodOfPayment,
                                     String name,
                                     String address1,
                                     String address2,
                                     String city,
                                     String state,
                                     String zipcode,
                                     String country,
                                     String telType,
                                     String telNumber,
                                     String cardVerifyCode,
                                     String cardSecurityPresence,
                                     Long tranAmount,
                                     String currency,
                                     String division,
                                     String visaCAVV,
                                     String visaXID)
    {
        // The base constructor takes the transaction type before the merchant order number, which
        // is the reverse of this constructor's order. Both are strings, so swapping them would
        // still compile and go unnoticed.
        super(tranType, merOrderNumber, actionCode, personalAccountNumber, expDate,
              methodOfPayment, tranAmount, null, currency, division, name, address1,
              address2, city, state, zipcode, country, telType, telNumber);
        // Without a card verify code no card security data is sent.
        cv2 = (cardVerifyCode != null) ? cardVerifyCode : "";
        cardSecurity = (cardSecurityPresence != null) ? cardSecurityPresence : "";
        // The CAVV and XID are kept as given and may be null, unlike cv2 and cardSecurity, which
        // are never null.
        cavv = visaCAVV;
        xid = visaXID;
    }

    public final String getCV2()           { return cv2; }
    public final String getCardSecurity()  { return cardSecurity; }
    public final String getCAVV()          { return cavv; }
    public final String getXID()           { return xid; }
}
