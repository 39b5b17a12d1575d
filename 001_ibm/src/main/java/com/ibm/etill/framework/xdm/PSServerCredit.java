package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

/**
 Describes the properties of a credit database record.
 <p>
 This data type constructs <code>PSCredit</code>-labelled
 XML elements, with attributes including:
 <ul>
 <li>amount
 <li>amountExp10
 <li>creditNumber
 <li>currency
 <li>merchantNumber
 <li>orderNumber
 <li>paymentType
 <li>timeStampCreated
 <li>timeStampModified
 </ul>
 */
public final class PSServerCredit extends PSServerFinancialObject implements PSServerCreditConstants {
    // object fields
    private String orderNumber;
    private String merchantNumber;
    private String creditNumber;
    private String paymentType;
    private String accountNumber;
    private String referenceNumber;
    private int amount;
    private int amountExp10;
    private short currency;
    private long timeStampCreated;
    private long timeStampModified;
    private String currentState;
    private String batchNumber;

    /**
     * Returns the merchant number for this credit.
     * @return                 the merchant number for this credit
     */
    public String getMerchantNumber() { return merchantNumber; }

    /**
     * Returns the order number for this credit.
     * @return                 the order number for this credit
     */
    public String getOrderNumber() { return orderNumber; }

    /** 
     * Returns the credit number for this credit.
     * @return                 the credit number for this credit 
     */
    public String getCreditNumber() { return creditNumber; }

    /**
     * Returns the merchant account number that was used to issue this credit.
     * @return                 the merchant account number that was used to
     *                         issue this credit
     */
    public String getAccountNumber() { return accountNumber; }

    /**
     * Returns the batch number that this credit was processed as a part of.
     * @return                 the batch number that this credit was processed
     *                         as a part of
     */
    public String getBatchNumber() {return batchNumber; }

    /**
     * Returns the payment type for the credit.
     * @return                 the payment type for the credit
     */
    public String getPaymentType() {return paymentType; }

    /**
     * Returns the time this credit was created in the Payment Server's XDM.
     * @return                 the time this credit was created in the Payment
     *                         Server's XDM
     */
    public Timestamp getTimeCreated() {return new Timestamp(timeStampCreated);}

    /**
     * Constructs an empty PSServerCredit object.
     */
    public PSServerCredit() {
    }

    /**
     * Constructs a new PSServerCredit object from the current row of a
     * result set.
     *
     * @param rs                the database's result set
     * @exception ETillAbortOperation
     *                          an error was received while constructing
     *                          the new PSServerCredit object
     */
    private PSServerCredit (ResultSet rs) throws ETillAbortOperation {
        try {
            // The merchant number is stored in the MERCHANTNAME column.
            this.merchantNumber = rs.getString("MERCHANTNAME");
            this.orderNumber = rs.getString("ORDERNUMBER");
            this.creditNumber = rs.getString("CREDITNUMBER");
            this.paymentType = rs.getString("PAYMENTTYPE");
            // Amounts are stored as integers scaled by AMOUNTEXP10; with an exponent of -2, 500
            // stands for 5.00.
            this.amount = rs.getInt("CREDITAMOUNT");
            this.amountExp10 = rs.getInt("AMOUNTEXP10");
            this.currency = rs.getShort("CURRENCY");
            this.referenceNumber = rs.getString("REFERENCENUMBER");
            this.accountNumber = rs.getString("ACCOUNTNUMBER");
            this.batchNumber = rs.getString("BATCHNUMBER");

            Timestamp ts = rs.getTimestamp("CREDITTIMECREATED");
            // A null timestamp leaves the field at 0, which is serialised as "0".
            if(ts != null)
                this.timeStampCreated = ts.getTime();

            ts = rs.getTimestamp("CREDITTIMEMODIFIED");
            if(ts != null)
                this.timeStampModified = ts.getTime();

            // A SQL NULL state reads as 0 through getInt, so it maps to the first entry of
            // creditStates.
            int i = rs.getInt("CREDITSTATE");
            try {
                // Any index outside the table, including a negative one, is replaced by a marker
                // value rather than failing the whole row.
                this.currentState = XDMConstants.creditStates[i];
            } catch (ArrayIndexOutOfBoundsException e) {
                // an invalid state was found in the database
               this.currentState = "*UNRECOGNIZED_STATE*";
            }

        } catch (SQLException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "PSServerCredit.PSServerCredit(ResultSet): "+ e + " received while constructing new PSServerCredit object");

            // Every SQLException is mapped to the same abort codes, so the caller cannot tell
            // which column failed.
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

    }


    /**
     * Submit a query to retrieve Credit records.
     *
     * @param request           the Credit query request
     * @param rs                the database's result set
     * @return                  the Credit query result
     * @exception ETillAbortOperation
     *                          an error was received while retrieving information for Credit objects
     */
    public static Vector query(CreditQueryRequest request, ResultSet rs) throws ETillAbortOperation {
        Vector result = new Vector();
        try {
            while (rs.next()) {
                PSServerCredit newCredit = new PSServerCredit(rs);
                result.addElement(newCredit);
            }
        } catch (SQLException e) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
        return result;
    }


    /**
     * Format this object as an XML document.
     *
     * @return                 an XML document element describing this object
     */
    public TXElement toXml(boolean withOrders) {
        TXElement xmlCredit = new TXElement("PSCredit");

        // The ID has the form C:merchant:order:credit, for example C:M1:O7:3; the optional order
        // attribute uses O:merchant:order so the two can be linked.
        setRequiredAttribute(xmlCredit, "ID", "C:" + merchantNumber + ":" + orderNumber + ":" + creditNumber);

        // persisted attributes
        setRequiredAttribute(xmlCredit, "merchantNumber", merchantNumber);
        setRequiredAttribute(xmlCredit, "orderNumber", orderNumber);
        setRequiredAttribute(xmlCredit, "creditNumber", creditNumber);
        setRequiredAttribute(xmlCredit, "paymentType", paymentType);
        setRequiredAttribute(xmlCredit, "amount", Integer.toString(amount));
        setRequiredAttribute(xmlCredit, "amountExp10", Integer.toString(amountExp10));
        setRequiredAttribute(xmlCredit, "currency", Amount.currencyAsString(currency));
        setRequiredAttribute(xmlCredit, "timeStampCreated", Long.toString(timeStampCreated));
        setRequiredAttribute(xmlCredit, "timeStampModified", Long.toString(timeStampModified));
        setRequiredAttribute(xmlCredit, "state", currentState);
        // paymentType is set a second time with the same value, which leaves the attribute
        // unchanged.
        setRequiredAttribute(xmlCredit, "paymentType", paymentType);

        // Optional attributes are used for fields that may be absent for a credit.
        setOptionalAttribute(xmlCredit, "batchNumber", batchNumber);
        setOptionalAttribute(xmlCredit, "referenceNumber", referenceNumber);
        setOptionalAttribute(xmlCredit, "merchantAccount", accountNumber);

        // add reference for associating credit records with order records
        if (withOrders) {
            // Format is: O:merchantNumber:orderNumber
            setOptionalAttribute(xmlCredit, "order", "O:" + merchantNumber + ":" + orderNumber);
        }


        // add financial cassette extension vector
        super.toXml(xmlCredit);

        return xmlCredit;
    }

    /**
     * Format this object as an XML document containing the "key" field values.
     *
     * @return                 an XML document element describing this object
     */
    public TXElement toXmlKeysOnly() {
        TXElement xmlCredit = new TXElement("CreditKey");

        setRequiredAttribute(xmlCredit, "merchantNumber", merchantNumber);
        setRequiredAttribute(xmlCredit, "orderNumber", orderNumber);
        setRequiredAttribute(xmlCredit, "creditNumber", creditNumber);

        return xmlCredit;
    }

    /**
     * Return a collection of <code>PSCredit</code> records in the form of an XML document.
     *
     * @param credits          an Enumeration of <code>PSServerCredit</code> objects
     * @param withOrders        if<code>true</code> the Credits are associated with their Orders
     * @param orders            an Enumeration of <code>PSServerOrder</code> objects
     */
    public static TXElement toXMLCreditCollection(Enumeration credits,
            boolean withOrders, Enumeration orders) {
        TXElement collection = new TXElement("CreditCollection");

        int size = 0;
        while (credits.hasMoreElements()) {
            PSServerCredit credit = (PSServerCredit) credits.nextElement();
            TXElement xmlCredit = credit.toXml(withOrders);
            collection.appendChild(xmlCredit);
            size++;
        }
        if (withOrders) {
            // The orders enumeration is only read when withOrders is true, so it may be anything
            // unused otherwise.
            TXElement xmlOrderCollection = PSServerOrder.toXMLOrderCollection(orders, false, false);
            collection.appendChild(xmlOrderCollection);
        }
        setRequiredAttribute(collection, "withOrders", withOrders ? "1" : "0");
        // size counts only credits, not the appended order collection.
        setRequiredAttribute(collection, "size", Integer.toString(size));

        return collection;

    }

    /**
     * Return a collection of <code>CreditKey</code> records in the form of an XML document.
     *
     * @param credits          a collection of <code>PSServerCredit</code> objects
     */
    public static TXElement toXMLCreditKeyCollection(Enumeration credits) {
        TXElement collection = new TXElement("CreditKeyCollection");

        int size = 0;
        while (credits.hasMoreElements()) {
            PSServerCredit credit = (PSServerCredit) credits.nextElement();
            TXElement xmlCredit = credit.toXmlKeysOnly();
            collection.appendChild(xmlCredit);
            size++;
        }
        setRequiredAttribute(collection, "size", Integer.toString(size));

        return collection;

    }

    /**
     * Return the approximate XDM size of the object.
     *
     * @return                 the size of the object in bytes, used
     *                         for data caching purposes
     */
    protected int getApproximateXDMObjectSize() {
        // A fixed estimate is returned; the financial base class adds cassette data sizes on top.
        return 400;
    }


    /**
     * Return the approximate XDM size of the object's key, for
     * data caching purposes.
     *
     * @return                 the size of the object's key in bytes,
     *                         used for data caching purposes
     */
    protected int getApproximateXDMKeySize() {
        // Covers the three key strings written by toXmlKeysOnly.
        return 85;
    }
}
