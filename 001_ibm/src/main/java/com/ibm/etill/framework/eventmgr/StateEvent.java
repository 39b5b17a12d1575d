package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;

import java.io.UnsupportedEncodingException;

/**
 * Object Description: <BR>
 * Object Name: StateEvent.java <BR>
 * <BR><BR>
 * Description:  This object extends the PSEvent object and implements a 
 *  StateEvent object.
 *
 */
public class StateEvent extends PSEvent {

/**
 *  COPYRIGHT
 */
   private static final String COPYRIGHT = " " +
        "Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001. " +
        " All Rights Reserved.  " +
        " US Government Users Restricted Rights - " +
        "Use, duplication or " +
        " disclosure restricted by GSA ADP Schedule " +
        "Contract with IBM Corp.";

   // ***************************************************
   // Object Members
   // ***************************************************
   private String  objectName;

   // Merchant Number
   private String  merchantNumber;

   // Order Number
   private String  orderNumber;

   // Payment Number
   private String  paymentNumber;

   // Credit Number
   private String  creditNumber;

   //Previous state for the specified object
   private String  previousState;
   //Current state for the  specified object
   private String  currentState;

   // Batch Number
   private String  batchNumber;

   // Account Number
   private String  accountNumber;

   // The type of payment represented by this state
   private String paymentType;

   // The transactionID for this payment
   private String transactionID;

   // Customer specified data (nullable)
   private String orderData1;
   private String orderData2;
   private String orderData3;
   private byte[] orderData4; //Customer specified data (nullable)
   private byte[] orderData5; //Customer specified data (nullable)

   /**
    * ISO-8859-1 maps every byte to exactly one char of the same value, so any byte array decodes
    * without loss. For example, byte 0xC8 becomes char 200.
    */
   private static String ISO8859_1 = "ISO8859_1";
   // ***************************************************
   // Constructor methods.
   // ***************************************************

   /**
    * Constructs a StateEvent.
    * 
    * @param source     the source object that generated this StateEvent.
    * @param objName    the object that generated this StateEvent.
    * @param merNumber  merchant number associated with this StateEvent.
    * @param objNumber1 depending on objName, order number or batch number.
    * @param objNumber2 depending on objName, may be payment number, credit
    *                   number, account number, or may not be used.
    * @param pState     previous object state.
    * @param cState     current object state.
    * 
    */
   public StateEvent(Object source, String objName, String merNumber,
         String objNumber1, String objNumber2, int pState, int cState) {

      // PSEvent receives the source and a fixed event type of 1 for every StateEvent; toString
      // prints that type as EVENTTYPE.
      super(source, 1);

      if ( Trace.isAnyoneTracing() ) {
         Trace.traceFunctionEntry("MPF","StateEvent.StateEvent");
      }
      objectName = objName;
      merchantNumber = merNumber;

      // set data to null
      transactionID = null;
      orderData1 = null;
      orderData2 = null;
      orderData3 = null;
      orderData4 = null;
      orderData5 = null;
      //
      // initialize values according to objName
      if (objectName.equalsIgnoreCase("ORDER")) {
         // An ORDER event has only an order number; objNumber2 is ignored.
         orderNumber = objNumber1;
         previousState = XDMConstants.orderStates[pState];
         currentState = XDMConstants.orderStates[cState];
      }
      else if (objectName.equalsIgnoreCase("PAYMENT")) {
         orderNumber = objNumber1;
         paymentNumber = objNumber2;
         previousState = XDMConstants.paymentStates[pState];
         currentState = XDMConstants.paymentStates[cState];
      }
      else if (objectName.equalsIgnoreCase("CREDIT")) {
         orderNumber = objNumber1;
         creditNumber = objNumber2;
         previousState = XDMConstants.creditStates[pState];
         currentState = XDMConstants.creditStates[cState];
      }
      else if (objectName.equalsIgnoreCase("BATCH")) {
         // For a BATCH event, objNumber1 is the batch number rather than an order number, so the
         // order number stays null.
         batchNumber = objNumber1;
         accountNumber = objNumber2;

         previousState = XDMConstants.batchStates[pState];
         currentState = XDMConstants.batchStates[cState];
      }
      else {
         if ( Trace.isAnyoneTracing() ) {
            Trace.traceDebug("MPF", "StateEvent.StateEvent: Invalid object name.");
         }
      }
      if ( Trace.isAnyoneTracing() ) {
         Trace.traceFunctionExit("MPF","StateEvent.StateEvent");
      }
   }


   /**
    * Constructs a StateEvent with the given state and order data.
    * 
    * @param source     the source object that generated this StateEvent.
    * @param objName    the object that generated this StateEvent.
    * @param merNumber  merchant number associated with this StateEvent.
    * @param objNumber1 depending on objName, order number or batch number.
    * @param objNumber2 depending on objName, may be payment number, credit
    *                   number, account number, or may not be used.
    * @param pState     previous object state.
    * @param cState     current object state.
    * @param tranID     transaction ID of the state change
    * @param od1        customer data
    * @param od2        customer data
    * @param od3        customer data
    * @param od4        customer data (nullable)
    * @param od5        customer data (nullable)
    * 
    */
   public StateEvent(Object source, String objName, String merNumber,
         String objNumber1, String objNumber2, int pState, int cState,
         String tranID, String od1, String od2, String od3, byte[] od4,
         byte[] od5)
   {
      // The basic constructor must run first so the object kind, numbers and states are set. The
      // optional data below then replaces the nulls it assigned.
      this(source, objName, merNumber, objNumber1,
           objNumber2, pState, cState);

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","StateEvent.StateEvent ctor");
      }

      transactionID = tranID;
      orderData1 = od1;
      orderData2 = od2;
      orderData3 = od3;
      // The arrays are kept by reference, so a caller that changes od4 or od5 afterwards also
      // changes what getOrderData4 and getOrderData5 return.
      orderData4 = od4;
      orderData5 = od5;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","StateEvent.StateEvent ctor");
      }
   }//end of StateEvent( . . . .) ctor 
   // ***************************************************
   // Methods
   // ***************************************************

   /**
    * Sets the merchant number.  
    * 
    * @param  mNumber The merchant number       
    */
   public void setMerchantNumber(String mNumber) {
      merchantNumber = mNumber;
   }


   /**
    * Sets the order number.
    * 
    * @param  oNumber The order number     
    */
   public void setOrderNumber(String oNumber) {
      orderNumber = oNumber;
   }


   /**
    * Sets the payment number.  
    * 
    * @param  pNumber The payment number    
    */
   public void setPaymentNumber(String pNumber) {
      paymentNumber = pNumber;
   }


   /**
    * Sets the credit number.
    * 
    * @param cNumber The credit number
    */
   public void setCreditNumber(String cNumber) {
      creditNumber = cNumber;
   }

   /**
    * Sets the batch number.
    * 
    * @param  bNum The batch number      
    */
   public void setBatchNumber(String bNum) {
      batchNumber = bNum;
   }


   /**
    * Sets the account number.  
    * 
    * @param aNumber The account number
    *
    */
   public void setAccountNumber(String aNumber) {
      accountNumber = aNumber;
   }

   /** 
    * Method gets the merchant number for the state which changed.
    *
    * @return The merchant number
    */
   public String getMerchantNumber(){
      return merchantNumber;
   }

   /** 
    * Method gets the order number for the state which changed.
    * 
    * @return The order number for the payment
    */
   public String getOrderNumber(){
      return orderNumber;
   }

   /** 
    * Method gets the previous state for the object specified.
    * 
    * @return The previous state
    */
   public String getPreviousState(){
      return previousState;
   }

   /** 
    * Method gets the current state for the object specified.
    * 
    * @return The current state
    */
   public String getCurrentState(){
      return currentState;
   }

   /** 
    * Method gets the object name which changed.
    * 
    * @return The name of the object which changed state
    */
   public String getObjectName(){
      return objectName;
   }

   /** 
    * Method gets the payment number for the state which changed.
    * 
    * @return The payment number
    */
   public String getPaymentNumber(){
      return paymentNumber;
   }

   /** 
    * Method gets the credit number for the state which changed.
    * 
    * @return The credit number
    */
   public String getCreditNumber(){
      return creditNumber;
   }

   /** 
    * Method gets the batch number for the state which changed.
    * 
    * @return The batch number
    */
   public String getBatchNumber(){
      return batchNumber;
   }

   /** 
    * Method gets the account number for the state which changed.
    * 
    * @return The account number
    */
   public String getAccountNumber(){
      return accountNumber;
   }


   /**
    * Method to allow the retrieval of the transactionID 
    */
   public String getTransactionID() {
      return this.transactionID;
   }

   /**
    * Method to allow the retrieval of the customer data 1 
    */
   public String getOrderData1() {
      return this.orderData1;
   }

   /**
    * Method to allow the retrieval of the customer data 2
    */
   public String getOrderData2() {
      return this.orderData2;
   }

   /**
    * Method to allow the retrieval of the customer data 3
    */
   public String getOrderData3() {
      return this.orderData3;
   }

   /**
    * Method to allow the retrieval of the customer data 4
    */
   public String getOrderData4() {
      // Returns null both when no data was given and when decoding fails, so a caller cannot tell
      // the two cases apart.
      String retValue = null;

      try {
         // Checking for null avoids decoding a missing array; the String constructor would throw
         // on null.
         if (orderData4 != null) {
            retValue = new String((byte[])orderData4,ISO8859_1);
         }
      }
      catch (UnsupportedEncodingException e) {
         if (Trace.isAnyoneTracing()) {
            String exceptionMsg =
                "StateEvent.getOrderData4 ".concat(e.toString())
               .concat(" received while encoding byte array");

            Trace.traceDebug("MPF",exceptionMsg);
         }
         retValue = null;
      }
      return retValue;
   }//end getOrderData4

   /**
    * Method to allow the retrieval of the customer data 5
    */
   public String getOrderData5() {
      // Same rules as getOrderData4: null when absent or when decoding fails.
      String retValue = null;

      try {
         if (orderData5 != null) {
            retValue = new String((byte[])orderData5, ISO8859_1);
         }
      }
      catch (UnsupportedEncodingException e) {
         if (Trace.isAnyoneTracing()) {
            String exceptionMsg =
                "StateEvent.getOrderData5 ".concat(e.toString())
               .concat(" received while encoding byte array");

            Trace.traceDebug("MPF",exceptionMsg);
         }
         retValue = null;
      }
      return retValue;
   }//end getOrderData5()

   // ****************************************************************
   /**        Method for outputting state events as a string.
    *         Returns the stateEvent that occurred. Includes 
    *         merchant number, order number, payment number,
    *         credit number, batch number, account number,
    *         from, and to states.
    * <BR>  
    * @return       -- The stateEvent in a string format.
    * 
    */
   public String toString() {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","StateEvent.toString");
      }

      StringBuffer ps = new StringBuffer();

      // Each field is written as KEY=value followed by the separator, including after the last
      // field. Null fields appear as the text "null". The transaction ID and order data are not
      // included.
      ps.append("EVENTTYPE=" + eventType + EventConstants.SEPARATOR);
      ps.append("OBJECT=" + objectName + EventConstants.SEPARATOR);
      ps.append("MERCHANTNUMBER=" + merchantNumber
                                             + EventConstants.SEPARATOR);
      ps.append("ORDERNUMBER=" + orderNumber
                                          + EventConstants.SEPARATOR);
      ps.append("PAYMENTNUMBER=" + paymentNumber
                                            + EventConstants.SEPARATOR);
      ps.append("CREDITNUMBER=" + creditNumber
                                           + EventConstants.SEPARATOR);
      ps.append("PREVIOUSSTATE=" + previousState
                                            + EventConstants.SEPARATOR);
      ps.append("CURRENTSTATE=" + currentState
                                           + EventConstants.SEPARATOR);
      ps.append("BATCHNUMBER=" + batchNumber
                                          + EventConstants.SEPARATOR);
      ps.append("ACCOUNTNUMBER=" + accountNumber
                                            + EventConstants.SEPARATOR);
      // timeGenerated is inherited from PSEvent and printed as-is.
      ps.append("TIMEGENERATED=" + timeGenerated
                                            + EventConstants.SEPARATOR);

      if ( Trace.isAnyoneTracing() ) {
         Trace.traceFunctionExit("MPF","StateEvent.toString");
      }
      return ps.toString();

   }  // end toString()

   // ****************************************************************

}  // end of class StateEvent
