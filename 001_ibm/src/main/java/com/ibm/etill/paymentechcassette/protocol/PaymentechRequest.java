package com.ibm.etill.paymentechcassette.protocol;

/**
 * Superclass of the messages sent to the Paymentech host. In test mode a request also
 * carries a test record that holds the simulated answer.
 */
public abstract class PaymentechRequest extends PaymentechMessage implements PaymentechFormatConstants
{
    /**
     * The RFR request sets this only in test mode; otherwise it stays null.
     */
    protected PaymentechTestRecord testRecord = null;

    public PaymentechRequest()
    {
        super();
    }

    /**
     * Creates the response object that matches this request from the host's bytes.
     */
    public abstract PaymentechResponse createResponseObject(byte[] data) throws PaymentechFormatException;

    public PaymentechTestRecord getTestRecord()
    {
        return testRecord;
    }

    /**
     * Adds the card number and the expiry (MMYY).
     */
    public static void buildCardDetails(PaymentechAuthTransaction authTrx, PaymentechGroup group)
        throws PaymentechFormatException
    {
        // The card number goes before the expiry, matching the record layout.
        group.addField(FIELD_PAN.copy(authTrx.getPAN()));
        group.addField(FIELD_EXPIRY.copy(authTrx.getExpiryDate()));
    }

    /**
     * Adds the full address verification data (format indicator "AB").
     */
    public static void buildAVSData(PaymentechAuthTransaction authTrx, PaymentechGroup group)
        throws PaymentechFormatException
    {
        // The format indicator comes first and names the layout of the fields after it: "AB" for
        // this full set, "AZ" for postal code and country only.
        group.addField(FIELD_FORMAT_IND.copy("AB"));
        group.addField(FIELD_AVS_TELEPHONE_TYPE.copy(authTrx.getTelephoneType()));
        group.addField(FIELD_AVS_TELEPHONE.copy(authTrx.getTelephone()));
        group.addField(FIELD_AVS_NAME.copy(authTrx.getCardHolderName()));
        group.addField(FIELD_AVS_ADDRESS1.copy(authTrx.getStreetAddress()));
        group.addField(FIELD_AVS_ADDRESS2.copy(authTrx.getStreetAddress2()));
        group.addField(FIELD_AVS_CITY.copy(authTrx.getCity()));
        group.addField(FIELD_AVS_STATE.copy(authTrx.getState()));
        group.addField(FIELD_ZIP.copy(authTrx.getZipCode()));
        group.addField(FIELD_COUNTRY_CODE.copy(authTrx.getCountryCode()));
    }

    /**
     * Adds only the postal code and country (format indicator "AZ"), for a payment without
     * name, address or telephone.
     */
    public static void buildZIPOnlyAVSData(PaymentechAuthTransaction authTrx, PaymentechGroup group)
        throws PaymentechFormatException
    {
        group.addField(FIELD_FORMAT_IND.copy("AZ"));
        group.addField(FIELD_ZIP.copy(authTrx.getZipCode()));
        group.addField(FIELD_COUNTRY_CODE.copy(authTrx.getCountryCode()));
    }
}
