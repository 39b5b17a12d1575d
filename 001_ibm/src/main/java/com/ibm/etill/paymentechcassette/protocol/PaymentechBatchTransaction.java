/*
 * Holds one detail of a settlement batch. The constructor passes the shared order, card, amount,
 * currency and address data up to PaymentechTransaction and keeps the three authorization codes
 * and the Verified by Visa values in this class, where they are read back through final getters.
 * Null reason, authorization and AVS codes become empty strings, while CAVV and XID are stored as
 * given, so getCAVV and getXID can return null.
 */
package com.ibm.etill.paymentechcassette.protocol;

/**
 * A deposit ("D") or refund ("R") detail of a settlement batch file, with the answers of
 * its authorization.
 */
public class PaymentechBatchTransaction extends PaymentechTransaction
{
    private String responseReasonCode;
    private String authorizationCode;
    private String avsResultCode;
    private String cavv;
    private String xid;

    public PaymentechBatchTransaction(String merOrderNumber,
                                      String actionCode,
                                      String tranType,
                                      Long tranAmount,
                                      String rspDate,
                                      String personalAccountNumber,
                                      String expDate,
                                      String methodOfPayment,
                                      String rspReasonCode,
                                      String authCode,
                                      String avsResult,
                                      String currency,
                                      String division,
                                      String zipcode,
                                      String country,
                                      String visaCAVV,
                                      String visaXID)
    {
        // The superclass takes the transaction type before the order number, an order that differs
        // from this constructor's. Every null argument here is a fixed positional null, and a null
        // zip code is passed on as "".
        super(tranType, merOrderNumber, actionCode, personalAccountNumber, expDate,
              methodOfPayment, tranAmount, rspDate, currency, division, null, null, null,
              null, null, (zipcode != null) ? zipcode : "", country, null, null);
        // Refunds carry no authorization answers; their fields go out blank.
        responseReasonCode = (rspReasonCode != null) ? rspReasonCode : "";
        authorizationCode = (authCode != null) ? authCode : "";
        avsResultCode = (avsResult != null) ? avsResult : "";
        // Unlike the three codes above, CAVV and XID are not defaulted, so a refund without them
        // keeps null here.
        cavv = visaCAVV;
        xid = visaXID;
    }

    public final String getResponseReasonCode() { return responseReasonCode; }
    public final String getAuthorizationCode()  { return authorizationCode; }
    public final String getAVSResultCode()      { return avsResultCode; }
    public final String getCAVV()               { return cavv; }
    public final String getXID()                { return xid; }
}
