package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.BatchTotalsItem;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 Describes the totals of a batch for one <code>BatchTotalsItem</code>.
 <p>
 This data type constructs <code>PSBatchTotal</code>-labeled
 XML elements, with the following attributes:
 <ul>
 <li>amountExp10
 <li>currency
 <li>numberOfPayments
 <li>paymentAmount
 <li>numberOfCredits
 <li>creditAmount
 </ul>
 */
public final class PSServerBatchTotal extends PSServerObject implements PSServerBatchTotalConstants {
   // object fields
   private String merchantNumber;
   private String accountNumber;
   private String batchNumber;
   private String paymentType;
   private short currency;
   private int amountExp10;

   /**
    * Returns the merchant number for this batch total.
    * @return                 the merchant number for this batch total
    */
   public String getMerchantNumber() { return merchantNumber; }

   /** 
    * Returns the merchant account number for this batch total.
    * @return                 the merchant account number for this batch total 
    */
   public String getAccountNumber() { return accountNumber; }

   /** 
    * Returns the batch number for this batch total.
    * @return                 the batch number for this batch total 
    */
   public String getBatchNumber() { return batchNumber; }

   /**
    * Returns the payment type for this batch total.
    * @return                 the payment type for this batch total
    */
   public String getPaymentType() { return paymentType; }

   /**
    * Constructs an empty PSServerBatchTotal object.
    */
   public PSServerBatchTotal() {
   }

   /**
    * Constructs a new PSServerBatchTotal object.
    *
    * @param batch            the PSServerBatch object the totals belong to
    * @param item             the BatchTotalsItem
    */
   private PSServerBatchTotal (PSServerBatch batch, BatchTotalsItem item) {
      // Header fields are copied from the batch, so every total built for one batch carries the
      // same merchant, account, batch number and payment type.
      this.merchantNumber = batch.getMerchantNumber();
      this.accountNumber = batch.getAccountNumber();
      this.batchNumber = batch.getBatchNumber();
      this.paymentType = batch.getPaymentType();

      // Per-currency figures come from the item, so the totals are split by the items in the
      // table, not by the batch.
      this.currency = item.getCurrency();
      this.amountExp10 = item.getAmountExp10();
      this.totalPaymentAmount = item.getPaymentTotal();
      this.numberOfPayments = item.getNumberOfPayments();
      this.totalCreditAmount = item.getCreditTotal();
      this.numberOfCredits = item.getNumberOfCredits();
   }


   /**
    * Create PSServerBatchTotal objects from a collection of totals on a PSServerBatch object.
    *
    * @param batch            the PSServerBatch object the totals belong to
    * @param totalsTable      the table of total items for the PSServerBatch object
    */
   public static Vector constructTotals(PSServerBatch batch, Hashtable totalsTable) {
      Vector returnVector = new Vector();

      // The order follows the Hashtable's enumeration order, which is not insertion order; callers
      // should not rely on the output order of totals.
      Enumeration totals = totalsTable.elements();
      while (totals.hasMoreElements()) {
         BatchTotalsItem total = (BatchTotalsItem) totals.nextElement();
         // One total object is built per table entry; an empty table yields an empty Vector, not
         // null.
         returnVector.addElement(new PSServerBatchTotal(batch, total));
      }

      return returnVector;
   }

   // batch total counters
   private int totalPaymentAmount = 0; // total amount of all payments
   /**
    * These counters keep their zero defaults when the public no-argument constructor is used, so
    * such an object serialises all counts and amounts as 0.
    */
   private int totalCreditAmount  = 0; // total amount of all credits
   private int numberOfPayments   = 0; // total number of payments
   private int numberOfCredits    = 0; // total number of credits

   /**
    * Format this object as an XML document.
    *
    * @return                 an XML document element describing this object
    */
   public TXElement toXml() {
      TXElement xmlBatchTotal = new TXElement("PSBatchTotal");

      // Amounts are emitted as scaled integers; with amountExp10 of -2, a paymentAmount of 1250
      // stands for 12.50 in the given currency.
      setRequiredAttribute(xmlBatchTotal, "amountExp10", Integer.toString(amountExp10));
      setRequiredAttribute(xmlBatchTotal, "currency", Amount.currencyAsString(currency));
      setRequiredAttribute(xmlBatchTotal, "numberOfPayments", Integer.toString(numberOfPayments));
      setRequiredAttribute(xmlBatchTotal, "paymentAmount", Integer.toString(totalPaymentAmount));
      setRequiredAttribute(xmlBatchTotal, "numberOfCredits", Integer.toString(numberOfCredits));
      setRequiredAttribute(xmlBatchTotal, "creditAmount", Integer.toString(totalCreditAmount));

      return xmlBatchTotal;
   }

   /**
    * Return a collection of <code>PSBatchTotal</code> objects
    * in the form of an XML document.
    *
    * @param batchTotals      an Enumeration of <code>PSServerBatchTotal</code> objects
    */
   public static TXElement toXMLBatchTotalCollection(Enumeration batchTotals) {
      TXElement collection = new TXElement("BatchTotalCollection");

      int size = 0;
      while (batchTotals.hasMoreElements()) {
         PSServerBatchTotal total = (PSServerBatchTotal) batchTotals.nextElement();
         TXElement xmlBatchTotal = total.toXml();
         collection.appendChild(xmlBatchTotal);
         size++;
      }
      // The size attribute is counted while appending, so it always equals the number of
      // PSBatchTotal children; an empty enumeration gives size 0.
      setRequiredAttribute(collection, "size", Integer.toString(size));

      return collection;
   }

   /** 
    * Return the approximate XDM size of the object, for data caching purposes.
    *
    * @return                 the approximate size of the object in bytes
    */
   public int getApproximateXDMSize() {
      // A fixed estimate is returned regardless of the field contents.
      return 75;
   }

   /**
    * Return the approximate key size of the object, for memory estimations.
    * 
    * @throws ETillFrameworkException This method should not be called for this
    *                                 object.
    */
   protected int getApproximateXDMKeySize() {
      // Totals are not keyed objects, so asking for a key size always throws.
      throw new ETillFrameworkException();
   }


}
