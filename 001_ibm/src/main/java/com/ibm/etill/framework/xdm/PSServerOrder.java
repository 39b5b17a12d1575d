/*
 * Turns rows of an order query into order objects, links each order to its payments and credits,
 * and renders orders as XML elements. `query` walks a JDBC result set and builds one order per row
 * through the private constructor, which starts each order with empty payment and credit tables.
 * `combineQueryResults` must run afterwards to fill those tables, matching payments and credits to
 * orders by merchant and order number. `toXml` and the two collection helpers then emit the order
 * fields, the payment and credit counts, and optionally the nested payment and credit collections.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PSServerOrder extends PSServerFinancialObject
                                 implements PSServerOrderConstants {

    
   private static String Copyright() {
      return " Licensed Materials - Property of Sample Holdings "
           + "(c) Copyright Sample Holdings 1997, 2001.  All Rights Reserved.   US "
           + "Government Users Restricted Rights - Use, duplication or  disclosure "
           + "restricted by GSA ADP Schedule Contract with Sample Holdings.";
   }

    ////////////////////////////////////////////////
    //            Instance Variables and getters
    ////////////////////////////////////////////////

    //ID key
    private String merchantNumber = null;
    public String getMerchantNumber() {
        return this.merchantNumber;
    }

    private String orderNumber = null;
    public String getOrderNumber() {
        return this.orderNumber;
    }
    
    // FROM ORDER TABLE

    private int amount = 0;
    private int amountExp10 = 0;
    private short currency = 0;
    private String accountNumber = null;

    private boolean merchantOriginated = false;
    private boolean approvesAllowed = false;
    /**
     * Starts at -1 and keeps that value only on an order not built from a result set row; the row
     * constructor always overwrites it.
     */
    private int unapprovedAmount = -1; 

    private String orderURL = null;
    private String successURL = null;
    private String failureURL = null;
    private String cancelURL = null;
    private String serviceURL = null;

    /**
     * Filled through the platform-specific reader rather than a plain column read, so the storage
     * format of this column can differ by platform.
     */
    private byte[] orderDescription = null;

    private String contentTypeCharSet = null;

    private String paymentSystemName = null;
    @Override
    public String getPaymentType() {
        return this.paymentSystemName;
    }

    /**
     * Both hold milliseconds since the epoch as returned by Timestamp.getTime, and stay 0 when the
     * column is SQL NULL.
     */
    private long timeStampCreated = 0;
    private long timeStampModified = 0;

    /**
     * Gets the timeCreated attribute of the PSServerOrder object.
     */
    public Timestamp getTimeCreated() {return new Timestamp(timeStampCreated);}
    
    private String cardholderID = null;
    private String currentState = null;

   private String transactionID = null;
   private String orderData1 = null;
   private String orderData2 = null;
   private String orderData3 = null;
   private byte[] orderData4 = null;
   private byte[] orderData5 = null;

    //FROM SUB-ORDERS
    //Keep the collection as a Hashtable
    private Hashtable paymentCollection = null;
    private Hashtable creditCollection = null;

    ////////////////////////////////////////////////
    //            Constructors
    ////////////////////////////////////////////////

    public PSServerOrder() {
        super();
    }

    //Private constructor for building one new PSServerOrder from
    // a query's result set
    private PSServerOrder(ResultSet rs)
    throws ETillAbortOperation {
        // Reads only the row the cursor is on now, so the caller must already have called
        // rs.next() and got true.
        super();

        try{
            //////// POINTER NEEDS TO BE ON RECORD TO BUILD
            merchantNumber = rs.getString("MERCHANTNAME");
            orderNumber = rs.getString("ORDERNUMBER");

            Timestamp ts = rs.getTimestamp("ORDERTIMECREATED");
            if (ts != null) {
                timeStampCreated = ts.getTime();
            }

            ts = rs.getTimestamp("ORDERTIMEMODIFIED");
            if (ts != null) {
                timeStampModified = ts.getTime();
            }

            amount = rs.getInt("ORDERAMOUNT");
            amountExp10 = rs.getInt("AMOUNTEXP10");
            currency = rs.getShort("CURRENCY");
            accountNumber = rs.getString("ACCOUNTNUMBER");
            paymentSystemName = rs.getString("PAYMENTTYPE");
            cardholderID = rs.getString("BRANDID");

            orderDescription = PlatformCode.getMyPlatform().getOrderDescription(rs,
                                                                   "ORDERDESCRIPTION");
            // Any nonzero stored value counts as true, so 1 and 2 both become true and only 0 is
            // false.
            merchantOriginated = (rs.getShort("ORIGIN") != 0);
            approvesAllowed = (rs.getShort("APPROVESALLOWED") != 0);
            unapprovedAmount = rs.getInt("UNAPPROVEDAMOUNT");

            contentTypeCharSet = rs.getString("CTYPECHARSET");

            orderURL = rs.getString("ORDERURL");
            successURL = rs.getString("SUCCESSURL");
            cancelURL = rs.getString("CANCELURL");
            failureURL = rs.getString("FAILUREURL");
            serviceURL = rs.getString("SERVICEURL");

            this.transactionID = rs.getString("TRANSACTIONID");
            this.orderData1 = rs.getString("ORDERDATA1");
            // ORDERDATA2 and ORDERDATA3 go through the archive UTF-8 reader, and ORDERDATA5 is
            // fetched as a string and converted to bytes only when it is not null; ORDERDATA4 is
            // read as raw bytes.
            this.orderData2 = ETillArchive.readUTF8String(rs, "ORDERDATA2");
            this.orderData3 = ETillArchive.readUTF8String(rs, "ORDERDATA3");

            this.orderData4 = rs.getBytes("ORDERDATA4");
            String orderData5String = rs.getString("ORDERDATA5");
            if (orderData5String != null) {
               this.orderData5 = ETillArchive.readBinaryField(orderData5String);
            }

            try {
                // The stored state code indexes orderStates directly; a negative code or one at or
                // past the array length falls into the catch and gets the marker string instead of
                // failing the whole query.
                currentState = orderStates[rs.getInt("ORDERSTATE")];
            }
            catch (ArrayIndexOutOfBoundsException ae) {
                currentState = "*UNRECOGNIZED_STATE*";
            }
            

            // payments and credits are attached by combineQueryResults
            paymentCollection = new Hashtable();
			creditCollection = new Hashtable();
        } catch (SQLException se) {
            if (Trace.isAnyoneTracing())
              Trace.traceDebug("MPF",
                  "PSServerOrder.PSServerOrder(ResultSet): " + se
                  + " received while constructing new PSServerOrder object");
            // The SQLException is only traced, and only when tracing is on; it is not attached to
            // the abort exception, so its detail is lost otherwise.
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

    }

    /**
     * Builds one order per remaining row, in row order; an empty result set gives an empty Vector,
     * and a SQLException on any row discards the orders already built and aborts the whole call.
     */
    public static Vector query(OrderQueryRequest request, ResultSet rs)
    throws ETillAbortOperation {
        Vector result = new Vector();

        //Loop, building PSServerObjects from the ResultSet
        try {
            while (rs.next()) {
                PSServerOrder newOrder = new PSServerOrder(rs);
                result.addElement(newOrder);
            }

        }catch (SQLException se) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

        return result;
    }



    ////////////////////////////////////////////////
    //            Public Methods
    ////////////////////////////////////////////////

  public TXElement toXml(boolean withPayments, boolean withCredits) {
     TXElement xmlOrder = new TXElement("PSOrder");
     // ensure that we set the unique ID
     setRequiredAttribute(xmlOrder, "ID", "O:"+this.merchantNumber+":"+this.orderNumber);

     setRequiredAttribute(xmlOrder, "merchantNumber", this.merchantNumber);
     setRequiredAttribute(xmlOrder, "orderNumber", this.orderNumber);

     // Booleans are written as "1" or "0" rather than true or false.
     setRequiredAttribute(xmlOrder, "merchantOriginated", ((merchantOriginated)?"1":"0"));
     setRequiredAttribute(xmlOrder, "approvesAllowed", ((approvesAllowed)?"1":"0"));
     setRequiredAttribute(xmlOrder, "unapprovedAmount", Integer.toString(unapprovedAmount));

     setRequiredAttribute(xmlOrder, "amount", Integer.toString(amount));
     setRequiredAttribute(xmlOrder, "amountExp10", Integer.toString(amountExp10));
     setRequiredAttribute(xmlOrder, "currency", Amount.currencyAsString(this.currency));
     setRequiredAttribute(xmlOrder, "paymentType", this.paymentSystemName);

     setRequiredAttribute(xmlOrder, "timeStampCreated", Long.toString(this.timeStampCreated));
     setRequiredAttribute(xmlOrder, "timeStampModified", Long.toString(this.timeStampModified));

     setRequiredAttribute(xmlOrder, "state", this.currentState);

     // These counts are the table sizes at call time, so they reflect only what
     // combineQueryResults has attached, even when the nested collections are not requested.
     setRequiredAttribute(xmlOrder, "numberOfPayments", Integer.toString(this.paymentCollection.size()));
     setRequiredAttribute(xmlOrder, "numberOfCredits", Integer.toString(this.creditCollection.size()));

     setOptionalAttribute(xmlOrder, "orderURL", this.orderURL);
     setOptionalAttribute(xmlOrder, "brand", this.cardholderID);
     setOptionalAttribute(xmlOrder, "merchantAccount", this.accountNumber);

     setOptionalAttribute(xmlOrder, "transactionID", this.transactionID);
     setOptionalAttribute(xmlOrder, "orderData1", this.orderData1);
     setOptionalAttribute(xmlOrder, "orderData2", this.orderData2);
     setOptionalAttribute(xmlOrder, "orderData3", this.orderData3);
     if (orderData4 != null) {
        // Hex-encodes each byte as two lowercase digits, high nibble first; the mask after >>>
        // discards sign extension, so byte 0xA3 (-93) gives "a" then "3", and an empty array gives
        // an empty attribute value.
        StringBuffer sb = new StringBuffer(orderData4.length*2);
		for(int i = 0; i < orderData4.length; i++) {
            sb.append(Character.forDigit((orderData4[i] >>> 4) & 0xf, 16));	/* 4 bit */
            sb.append(Character.forDigit(orderData4[i] & 0xf, 16));     /* 4 bit */
        }
        setOptionalAttribute(xmlOrder, "orderData4", sb.toString());
     }
     if (orderData5 != null) {
        StringBuffer sb = new StringBuffer(orderData5.length*2);
		for(int i = 0; i < orderData5.length; i++) {
            sb.append(Character.forDigit((orderData5[i] >>> 4) & 0xf, 16));	/* 4 bit */
            sb.append(Character.forDigit(orderData5[i] & 0xf, 16));     /* 4 bit */
        }
        setOptionalAttribute(xmlOrder, "orderData5", sb.toString());
     }


     // now we need to deal with payments and credits
     if (withPayments) {
        TXElement collection = 
                     PSServerPayment.toXMLPaymentCollection(this.paymentCollection.elements(), false, null);
        // A null collection is skipped, so the order element then has no payment child at all.
        if (collection != null) {
           xmlOrder.appendChild(collection);
        }
     }

     // now we need to deal with payments and credits
     if (withCredits) {
        TXElement collection = 
                     PSServerCredit.toXMLCreditCollection(this.creditCollection.elements(), false, null);	
        if (collection != null) {
           xmlOrder.appendChild(collection);
        }
     }

     // The base class adds its own attributes last, after all order-specific ones.
     super.toXml(xmlOrder);

     return xmlOrder;
  }

  public TXElement toXmlKeysOnly() {
     TXElement xmlOrder = new TXElement("OrderKey");

     setRequiredAttribute(xmlOrder, "merchantNumber", this.merchantNumber);
     setRequiredAttribute(xmlOrder, "orderNumber", this.orderNumber);

     return xmlOrder;
  }

  /**
   * Casts every element to PSServerOrder, so any other type throws ClassCastException; size counts
   * the appended orders, and an empty enumeration gives a collection with size "0".
   */
  public static TXElement toXMLOrderCollection(Enumeration orders, 
               boolean withPayments, boolean withCredits) {

        TXElement collection = new TXElement("OrderCollection");
        int size = 0;


        while (orders.hasMoreElements()) {
          PSServerOrder order = (PSServerOrder)orders.nextElement();
          TXElement xmlOrder = order.toXml(withPayments, withCredits);
          collection.appendChild(xmlOrder);
          size++;
        }

        setRequiredAttribute(collection, "withPayments", (withPayments?"1":"0"));
        setRequiredAttribute(collection, "withCredits", (withCredits?"1":"0"));
        setRequiredAttribute(collection, "size", Integer.toString(size));

        return collection;
  }

  /**
   * Emits only the two key attributes per order, which keeps the output small when the caller
   * needs just the keys.
   */
  public static TXElement toXMLOrderKeyCollection(Enumeration orders) {

        TXElement collection = new TXElement("OrderKeyCollection");
        int size = 0;


        while (orders.hasMoreElements()) {
          PSServerOrder order = (PSServerOrder)orders.nextElement();
          TXElement xmlOrder = order.toXmlKeysOnly();
          collection.appendChild(xmlOrder);
          size++;
        }

        setRequiredAttribute(collection, "size", Integer.toString(size));

        return collection;
  }

    /**
     * Matching relies on OrderKey treating equal merchant and order number pairs as equal keys. If
     * two orders share a key, the later one replaces the earlier in the index and receives all the
     * children. Payments or credits with no matching order are silently dropped. Hashtable rejects
     * null keys, so a null payment or credit number throws NullPointerException.
     */
    public static void combineQueryResults(Vector orders, Vector payments, Vector credits) {
        // index the orders by their key, then
        // add each payment and credit to its proper order
        Hashtable orderTable = new Hashtable();

        Enumeration elements = orders.elements();
        while (elements.hasMoreElements()) {
            PSServerOrder order = (PSServerOrder) elements.nextElement();
            OrderKey key = new OrderKey(order.getMerchantNumber(), order.getOrderNumber());
            orderTable.put(key, order);
        }

        elements = payments.elements();
        while (elements.hasMoreElements()) {
            PSServerPayment payment = (PSServerPayment) elements.nextElement();
            OrderKey orderKey = new OrderKey(payment.getMerchantNumber(), payment.getOrderNumber());
            PSServerOrder order = (PSServerOrder) orderTable.get(orderKey);
            if (order != null)
               order.paymentCollection.put(payment.getPaymentNumber(),
                                        payment);
        }

        //again for credits
        elements = credits.elements();
        while (elements.hasMoreElements()) {
            PSServerCredit credit = (PSServerCredit) elements.nextElement();
            OrderKey orderKey = new OrderKey(credit.getMerchantNumber(), credit.getOrderNumber());
            PSServerOrder order = (PSServerOrder) orderTable.get(orderKey);
            if (order != null)
               order.creditCollection.put(credit.getCreditNumber(),
                                  credit);
        }
   }
   
   // approximate sizes for XDM statistics
   @Override
   protected int getApproximateXDMObjectSize() {
       // Fixed estimates used only for statistics; they do not depend on the actual field
       // contents.
       return(385);
   }
   @Override
   protected int getApproximateXDMKeySize() {
       return(62);
   }

}
