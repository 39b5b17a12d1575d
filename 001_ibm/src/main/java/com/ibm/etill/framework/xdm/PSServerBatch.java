package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Container object class to represent a batch of related payments.
 */
public final class PSServerBatch extends PSServerFinancialObject implements PSServerBatchConstants {
   private static String Copyright() {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
   }

   // Attributes of class initialized during construction
   private String merchantNumber	= null;	// merchant number
   private String merchantAccount	= null;	// merchant account number
   private String batchNumber	    = null;	// batch number
   private String paymentSystemName	= null;	// name of the payment system
   private boolean merchantControl	= false;// user can close
   private boolean purgeAllowed 	= false;// user can purge
   private boolean forceAllowed 	= false;// force is allowed

   private long timeStampOpened;           // timestamp for when batch was opened
   private long timeStampClosed;           // timestamp for when batch was closed
   private long timeStampModified;         // timestamp for when batch was last modified
            
   private String   state            = null;   // state code of batch                     
   private String   batchStatus      = null;   // status code of batch                     

   // Additional attributes used during construction

   private Vector paymentCollection = null;
   private Vector creditCollection = null;
   private Vector batchTotalsCollection = null;

   /**
    * Returns the merchantNumber.
    * @return String
    */
   public String getMerchantNumber() {
      return merchantNumber;
   }

   /**
    * Returns the merchantAccount.
    * @return String
    */
   public String getAccountNumber() {
      return merchantAccount;
   }

   /**
    * Returns the batchNumber.
    * @return String
    */
   public String getBatchNumber() {
      return batchNumber;
   }

   /**
    * Returns the paymentCollection.
    * @return Vector
    */
   public Vector getPaymentCollection() {
      return paymentCollection;
   }

   /**
    * Returns the creditCollection.
    * @return Vector
    */
   public Vector getCreditCollection() {
      return creditCollection;
   }

   /**
    * Returns the batchTotalsCollection.
    * @return Vector
    */
   public Vector getBatchTotalsCollection() {
      return batchTotalsCollection;
   }

   /**
    * Returns the payment system name.
    * @return String
    */
   public String getPaymentType() {
      return paymentSystemName;
   }

   /**
    * Returns the time opened.
    * @return Timestamp
    */
   public Timestamp getTimeOpened() {
      return new Timestamp(timeStampOpened);
   }

   /**
    * Basic constructor.
    */
   public PSServerBatch() {
   }

   /**
    * Constructor from a ResultSet.
    * @param rs the ResultSet from which to construct the object
    * @throws ETillAbortOperation
    */
   private PSServerBatch(ResultSet rs) throws ETillAbortOperation {
      
      //Initialize containers for totals, payments and credits
      batchTotalsCollection = new Vector();
      paymentCollection = new Vector();
      creditCollection = new Vector();
      try {
         // Fill the required fields
         merchantNumber = rs.getString("MERCHANTNAME");
         merchantAccount = rs.getString("ACCOUNTNUMBER");
         batchNumber = rs.getString("BATCHNUMBER");
         paymentSystemName = rs.getString("PAYMENTTYPE"); 
         merchantControl = rs.getShort("CLOSEALLOWED") != 0;
         purgeAllowed = rs.getShort("PURGEALLOWED") != 0;
         // Null timestamps leave the time fields at 0, and 0 is exported as-is in the XML.
         Timestamp tso = rs.getTimestamp("TIMECREATED");
         
         if( null != tso )
         {
            timeStampOpened = tso.getTime();
         }

         Timestamp tsc = rs.getTimestamp("TIMECLOSED");
         
         if( null != tsc )
         {
            timeStampClosed = tsc.getTime();
         }
         
         Timestamp tsm = rs.getTimestamp("TIMEMODIFIED");
         
         if( null != tsm )
         {
            timeStampModified = tsm.getTime();
         }
        
         byte[] serializedTotals = rs.getBytes("TOTALS");
         // A null or zero-length TOTALS column keeps the empty totals vector set above. Otherwise
         // the deserialized Hashtable is expanded into total objects that refer back to this
         // batch.
         if (serializedTotals != null && serializedTotals.length != 0) {
            batchTotalsCollection = PSServerBatchTotal.constructTotals(
               this,
               (Hashtable)ETillArchive.readSerializedObject(serializedTotals));
         }
		   
		   // Bit 0x01 of BATCHGROWTH1 marks force operations as allowed
		   int growthField1 = rs.getInt("BATCHGROWTH1");
		   forceAllowed = (growthField1 & 1) != 0;
		   
		   try{
		      // State and status columns are indexes into constant tables. An out-of-range value,
		      // including a negative one, becomes a placeholder string instead of failing the row.
		      state = XDMConstants.batchStates[rs.getInt("CURRENTSTATE")];	   
		   } catch(ArrayIndexOutOfBoundsException e){
		      state =  ("*UNRECOGNIZED_STATE*");
		   }
		   try{
		      batchStatus = XDMConstants.batchStatusList[rs.getInt("STATUS")];	   
		   } catch(ArrayIndexOutOfBoundsException e){
		      batchStatus =  ("*UNRECOGNIZED_STATUS*");
		   }
      } catch (SQLException e) {
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug(
               "MPF",
               "PSServerBatch.PSServerBatch(ResultSet): "
                  + e
                  + " received while constructing new PSServerBatch object");
         }
         // Throw error specifying that DB error occurred during query operation
         throw new ETillAbortOperation(
            (short) 14,
            (short) 512);
      }
   }

   /**
    * Query for batches given a request and result set from a SQL query.
    * @param request the BatchQueryRequest that was executed
    * @param rs A ResultSet that will supply the batch data
    * @return Vector A list of PSServerBatch objects
    * @throws ETillAbortOperation
    */
   public static Vector query(BatchQueryRequest request, ResultSet rs) throws ETillAbortOperation {
      PSServerBatch newBatch;
      Vector result = new Vector();

      try {
         while (rs.next()) {
            // Create a new batch
            newBatch = new PSServerBatch (rs);
            // add it to the result vector
            result.addElement(newBatch);
         }
      } catch (SQLException e) {
         // Throw error specifying that DB error occurred during query operation
         throw new ETillAbortOperation(
            (short) 14,
            (short) 512);
      }
      return result;
   }
   
   /**
   * Render this object into an XML object for transmission to a client.
   *
   *    <PSBatch ATTRIBUTE="value">
   *       batch total collection
   *       payment collection (if withPayments)
   *       credit collection (if withCredits)
   *    </PSBatch>
   *
   * @param withPayments true to include the batch's payments
   * @param withCredits true to include the batch's credits
   * @return XML representation of this batch
   */
   public TXElement toXml(boolean withPayments, boolean withCredits) {
      
      TXElement xmlBatch = new TXElement("PSBatch");
      
      // Set attributes
      setRequiredAttribute(
         xmlBatch, 
         "ID", 
         new StringBuffer("B:")
            .append(merchantNumber)
            .append(":")
            .append(batchNumber)
            .toString());
      setRequiredAttribute(xmlBatch, "merchantNumber", merchantNumber);
      setRequiredAttribute(xmlBatch, "merchantAccount", merchantAccount);
      setRequiredAttribute(xmlBatch, "batchNumber", batchNumber);
      setRequiredAttribute(xmlBatch, "paymentType", paymentSystemName);
      setRequiredAttribute(xmlBatch,"merchantControl", merchantControl ? "1" : "0");
      setRequiredAttribute(xmlBatch, "purgeAllowed", purgeAllowed ? "1" : "0");

      setRequiredAttribute(xmlBatch, "timeStampOpened",  new Long(timeStampOpened).toString() );
      setRequiredAttribute(xmlBatch, "timeStampClosed",  new Long(timeStampClosed).toString() );
      setRequiredAttribute(xmlBatch, "timeStampModified",  new Long(timeStampModified).toString() );
      
      setRequiredAttribute(xmlBatch, "state", state);
      setRequiredAttribute(xmlBatch, "batchStatus", batchStatus);

      // forceAllowed is always written as "0" or "1", never omitted, even though it uses the
      // optional setter.
      setOptionalAttribute(xmlBatch,"forceAllowed", forceAllowed  ? "1" : "0");

      // Batch totals are always included; payments and credits are added only on request, and each
      // is skipped if its helper returns null.
      TXElement collection = PSServerBatchTotal.toXMLBatchTotalCollection(batchTotalsCollection.elements());
      if(collection != null )
      {
         xmlBatch.appendChild(collection);
      }
        
      if (withPayments) {
         // Payments and credits are empty unless combineQueryResults filled them, and the
         // collections are empty for batches made with the no-argument constructor.
         collection = PSServerPayment.toXMLPaymentCollection(paymentCollection.elements(), false, null);
         if(collection != null )
         {
            xmlBatch.appendChild(collection);
         }
      }
      
      if (withCredits) {
         collection = PSServerCredit.toXMLCreditCollection(creditCollection.elements(), false, null);
         if(collection != null )
         {
            xmlBatch.appendChild(collection);
         }
      }
      
      super.toXml(xmlBatch);
        
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF", "PSServerBatch.toXml(TXDocument)");
      }
      
      return xmlBatch;
   }
   
   /**
    * Generate an XML representation of a batch key.
    * 
    * @return TXElement of the generated XML.
    */
   public TXElement toXmlKeysOnly() {

      TXElement xmlBatch = new TXElement("BatchKey");

      setRequiredAttribute(xmlBatch, "merchantNumber", merchantNumber);
      setRequiredAttribute(xmlBatch, "batchNumber", batchNumber);

      return xmlBatch;
   }

   /**
    * toXMLBatchCollection - convert collection of batches into XML
    * 
    *     <parent>
    *       <BatchCollection size="#" withPayments="0 or 1" withCredits="0 or 1">
    *          <PSBatch ...>
    *          ...
    *          <PSBatch ...>
    *       </BatchCollection>
    *    </parent>
    * 
    * @param batches Enumeration of PSServerBatchs to put into XML
    * @param withPayments false indicates no payments
    * @param withCredits false indicates no credits
    * @return XML representation of batches
    */
   public static TXElement toXMLBatchCollection(
   	Enumeration batches, 
      boolean withPayments, 
      boolean withCredits) {
      
      // Create array XML element to contain batch data elements
      TXElement collection = new TXElement("BatchCollection");

      // Create Batch XML data object for each batch
      PSServerBatch batch;
      int size = 0;
      while (batches.hasMoreElements()) {
         batch = (PSServerBatch)batches.nextElement();
         
         // Get XML representation of Batch
         TXElement xmlBatch = batch.toXml(withPayments, withCredits);
         
         // Add Batch XML data object to collection
         collection.appendChild(xmlBatch);
         size++;
      }

      // modify the tag spec to use the size count
      setRequiredAttribute(collection, "withPayments", withPayments ? "1" : "0");
      setRequiredAttribute(collection, "withCredits", withCredits ? "1" : "0");
      // The size attribute is set after the loop because it counts the appended batches; an empty
      // enumeration gives size="0".
      setRequiredAttribute(collection,"size", Integer.toString(size));

       // Return XML object containing batch members in an array (collection)
      return collection;
   }
   
   /**
    * toXMLBatchKeyCollection - convert collection of batches into key only XML
    * 
    *     <parent>
    *       <BatchKeyCollection size="#">
    *          <BatchKey .../>
    *          ...
    *          <BatchKey ... />
    *       </BatchKeyCollection>
    *    </parent>
    * 
    * @param batches Enumeration of PSServerBatchs to put into XML
    * @return XML representation of batches
    */
   public static TXElement toXMLBatchKeyCollection(Enumeration batches) {
      
      // Create array XML element to contain batch data elements
      TXElement collection = new TXElement("BatchKeyCollection");

      // Create Batch XML data object for each batch
      PSServerBatch batch;
      int size = 0;
      while (batches.hasMoreElements()) {
         batch = (PSServerBatch)batches.nextElement();
         
         // Get XML representation of Batch
         TXElement xmlBatch = batch.toXmlKeysOnly();
         
         // Add Batch XML data object to collection
         collection.appendChild(xmlBatch);
         size++;
      }

      // modify the tag spec to use the size count
      setRequiredAttribute(collection,"size", Integer.toString(size));

       // Return XML object containing batch members in an array (collection)
      return collection;
   }

   /**
    * This static utility merges the contents of the Payment
    * and Credit Vectors into the corresponding Vector's
    * in the PSServerBatch items with the same batch key.
    * An ETillFrameworkException is thrown if a payment or credit
    * has no matching batch.
    * 
    * @param batches    Vector of Batch objects.
    * @param payments   Vector of orphaned Payments
    * @param credits    Vector of orphaned Credits
    */
   public static void combineQueryResults(
      Vector batches, 
      Vector payments, 
      Vector credits )
   {
      // Create a Hashtable of the batches keyed by their BatchKey
      // (merchant number and batch number) for quick lookup.
      Hashtable batchTable = new Hashtable();
      
      for( Enumeration elements = batches.elements(); elements.hasMoreElements(); )
      {
         PSServerBatch batch = (PSServerBatch)elements.nextElement();
         BatchKey key = new BatchKey( batch.getMerchantNumber(), batch.getBatchNumber() );
         // This lookup relies on BatchKey equality over merchant number and batch number. If two
         // batches share a key, the later one replaces the earlier one in the table.
         batchTable.put( key, batch );
      }
      
      // The Payment list is orphaned from the Batches list
      for( Enumeration elements = payments.elements(); elements.hasMoreElements(); )
      {
         PSServerPayment payment = (PSServerPayment)elements.nextElement();
         BatchKey key = new BatchKey( payment.getMerchantNumber(), payment.getBatchNumber() );
         PSServerBatch batch = (PSServerBatch)batchTable.get( key );
         // A payment whose batch is not in the list aborts the whole merge. Payments handled
         // before that point stay attached to their batches.
         if( batch == null ) throw new ETillFrameworkException();
         batch.getPaymentCollection().addElement( payment );
      }
      
      // The Credit list is orphaned from the Batches list
      for( Enumeration elements = credits.elements(); elements.hasMoreElements(); )
      {
         PSServerCredit credit = (PSServerCredit)elements.nextElement();
         BatchKey key = new BatchKey( credit.getMerchantNumber(), credit.getBatchNumber() );
         PSServerBatch batch = (PSServerBatch)batchTable.get( key );
         if( batch == null ) throw new ETillFrameworkException();
         batch.getCreditCollection().addElement( credit );
      }
   }


   /**
    * Returns an estimate of the size of the objects used to create this batch object,
    * including its batch totals.
    */
   protected int getApproximateXDMObjectSize()
   {
      // Base estimate of 300 for the batch row, plus the estimate of each batch total. The
      // superclass then adds the extension and configuration objects.
      int size = 300;
      
      // Obtain approximate size contained objects
      Enumeration batchTotalsEnum = batchTotalsCollection.elements();
      PSServerBatchTotal batchTotal;
       
      // Loop through list of batch totals
      while (batchTotalsEnum.hasMoreElements()) {
         // Get next batch total from Enumeration
         batchTotal = (PSServerBatchTotal) batchTotalsEnum.nextElement();
         size += batchTotal.getApproximateXDMSize();
      }      

      return size;         
   }
   
   protected int getApproximateXDMKeySize()
   {
      // Fixed key size estimate for a batch; it overrides the superclass version, which always
      // throws.
      return 75;
   }

}
