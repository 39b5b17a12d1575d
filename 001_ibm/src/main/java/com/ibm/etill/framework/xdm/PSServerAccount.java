package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * XDM server representation of a merchant account.
 */
public final class PSServerAccount extends PSServerAdminObject implements PSServerAccountConstants 
{
   private static String Copyright() {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
   }
   
   public PSServerAccount() {}

   /**
    * Constructs an XDM server <code>Account</code> object from a ResultSet record
    *
    * @param rs a ResultSet containing "selected" data
    * @throws ETillAbortOperation
    */
   private PSServerAccount(ResultSet rs) throws ETillAbortOperation {
      try {
         merchantNumber = rs.getString("MERCHANTNUMBER");
         cassetteName = rs.getString("CASSETTENAME");
         accountNumber = rs.getString("ACCOUNTNUMBER");
         accountTitle = ETillArchive.readUTF8String(rs, "ACCOUNTTITLE");
         financialInstitutionTitle = ETillArchive.readUTF8String(rs, "FITITLE");
         
         // GROWTH1 holds the auto-approve, auto-deposit and support flags as bits
         int growth1 = rs.getInt("GROWTH1");
         
         // Bit 0x01 gives the accept-payment auto-approve mode 1; bit 0x10, tested further down,
         // overrides it with mode 2, so a GROWTH1 of 0x11 yields 2, not 1.
         if ((growth1 & 1) == 1) {
            acceptPaymentAutoApprove = 1;
         }
         // Bit 0x02 alone sets accept-payment auto-deposit; it does not depend on the approve
         // bits.
         acceptPaymentAutoDeposit = (growth1 & 2) != 0;
			
         // Bit 0x04 gives the receive-payment auto-approve mode 1; bit 0x20, tested after it,
         // overrides it with 2.
         if ((growth1 & 4) == 4) {
            receivePaymentAutoApprove = 1;
         }
         receivePaymentAutoDeposit = (growth1 & 8) != 0;
         
         // These mode-2 checks must stay after the mode-1 checks, because the later assignment
         // wins when both bits are set.
         if ((growth1 & 0x10) == 16) {
            acceptPaymentAutoApprove = 2;
         }
         if ((growth1 & 0x20) == 32) {
            receivePaymentAutoApprove = 2;
         }
			
         // Support flags default to true in their field initializers, so a clear bit is what turns
         // support off; a GROWTH1 of 0 therefore leaves both support flags false.
         if ((growth1 & 0x40) != 64) {
            supportAcceptPayment = false;
         }
         if ((growth1 & 0x80) != 128) {
            supportReceivePayment = false;
         }
			
         // A null GROWTH2 means the account has no approval expiration. A non-numeric value throws
         // NumberFormatException, which the SQLException handler below does not catch.
         String apx = rs.getString("GROWTH2");
         if (apx != null) {
            approvalExpiration = Integer.parseInt(apx);
            supportApprovalExpiration = true;
         } else {
            supportApprovalExpiration = false;
         }
         // Reads the enabled, active, valid and pending flags and the serialized messages shared
         // by all admin objects. Any SQLException there is reported through the same abort code as
         // the reads above.
         initializeAdminObject(rs);
      }
      catch (SQLException e) {
         // Every SQL failure while reading a row is reported as one generic abort, so the original
         // exception is visible only in the debug trace.
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug(
               "MPF",
               "PSServerAccount.PSServerAccount(ResultSet): "
                  + e
                  + " received while constructing new PSServerAccount object");
         }
         // Throw error specifying that DB error occurred during query operation
         throw new ETillAbortOperation(
            (short) 14,
            (short) 512);
      }
      }
      
   private String cassetteName = null;
   private String merchantNumber = null;
   private String accountNumber = null;
   private String accountTitle = null;
   private String financialInstitutionTitle = null;
      
   // Controls approve flags
   private short acceptPaymentAutoApprove = 0;
   private boolean acceptPaymentAutoDeposit = false;
   private short receivePaymentAutoApprove = 0;
   private boolean receivePaymentAutoDeposit = false;
		
   private boolean supportAcceptPayment = true;
   private boolean supportReceivePayment = true;

   /**
    * Returns the cassetteName.
    * @return String
    */
   public String getCassetteName() {
      return cassetteName;
   }
   
   /**
    * Returns the merchantNumber.
    * @return String
    */
   public String getMerchantNumber() {
      return merchantNumber;
   }

   /**
    * Returns the accountNumber.
    * @return String
    */
   public String getAccountNumber() {
      return accountNumber;
   }

   /**
    * Returns the accountTitle.
    * @return String
    */
   public String getAccountTitle() {
      return accountTitle;
   }

   /**
    * Returns the financialInstitutionTitle.
    * @return String
    */
   public String getFinancialInstitutionTitle() {
      return financialInstitutionTitle;
   }

   /**
    * Returns the paymentType.
    * @return String
    */
   public String getPaymentType() {
      // The payment type of an account is its cassette name; no separate column is read for it.
      return cassetteName;
   }

   /**
    * Returns the acceptPaymentAutoApprove.
    * @return short
    */
   public short getAcceptPaymentAutoApprove() {
      return acceptPaymentAutoApprove;
   }

   /**
    * Sets the acceptPaymentAutoApprove.
    * @param parm The acceptPaymentAutoApprove to set
    */
   public void setAcceptPaymentAutoApprove(short parm) {
      acceptPaymentAutoApprove = parm;
   }

   /**
    * Returns the acceptPaymentAutoDeposit.
    * @return boolean
    */
   public boolean getAcceptPaymentAutoDeposit() {
      return acceptPaymentAutoDeposit;
   }

   /**
    * Sets the acceptPaymentAutoDeposit.
    * @param parm The acceptPaymentAutoDeposit to set
    */
   public void setAcceptPaymentAutoDeposit(boolean parm) {
      acceptPaymentAutoDeposit = parm;
   }

   /**
    * Returns the receivePaymentAutoApprove.
    * @return short
    */
   public short getReceivePaymentAutoApprove() {
      return receivePaymentAutoApprove;
   }

   /**
    * Sets the receivePaymentAutoApprove.
    * @param parm The receivePaymentAutoApprove to set
    */
   public void setReceivePaymentAutoApprove(short parm) {
      receivePaymentAutoApprove = parm;
   }

   /**
    * Returns the receivePaymentAutoDeposit.
    * @return boolean
    */
   public boolean getReceivePaymentAutoDeposit() {
      return receivePaymentAutoDeposit;
   }

   /**
    * Sets the receivePaymentAutoDeposit.
    * @param parm The receivePaymentAutoDeposit to set
    */
   public void setReceivePaymentAutoDeposit(boolean parm) {
      receivePaymentAutoDeposit = parm;
   }

   /**
    * Returns the supportReceivePayment.
    * @return boolean
    */
   public boolean getSupportReceivePayment() {
      return supportReceivePayment;
   }

   /**
    * Returns the supportAcceptPayment.
    * @return boolean
    */
   public boolean getSupportAcceptPayment() {
      return supportAcceptPayment;
   }

   /**
    * Builds a PSServerAccount object for each row of a query's ResultSet.
    *
    * @param request the query request that was executed
    * @param rs a ResultSet containing "selected" data
    * @return a Vector of PSServerAccount objects
    * @throws ETillAbortOperation
    */
   public static Vector query(AccountQueryRequest request, ResultSet rs) throws ETillAbortOperation {
      Vector result = new Vector();
      
      // Add each merchant account from ResultSet to list.
      try {
         PSServerAccount newAccount;
         // Each row becomes one account in result-set order; one bad row aborts the whole query,
         // and no partial list is returned.
         while (rs.next()) {
            // Create PayServer account
            newAccount = new PSServerAccount(rs);
            // Add object to list.
            result.addElement(newAccount);
         }            
      }
      catch (SQLException e) {
         // Throw error specifying that DB error occurred during query operation
         throw new ETillAbortOperation(
            (short) 14,
            (short) 512);
      }
      return result;
   }
    
   /* 
    * Export this object into an XML-encoded data stream
    *
    * @return result of encoding
    */
   public TXElement toXml() {
      
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry(
            "MPF",
            "PSServerAccount.toXml");
      }
      
      TXElement xml = new TXElement("PSMerchantAccount");
      
      // Required attributes
      setRequiredAttribute(xml, "cassette", getCassetteName());
      setRequiredAttribute(xml, "merchantNumber", getMerchantNumber());
      setRequiredAttribute(xml, "merchantAccount", getAccountNumber());
      // Optional attributes
      setOptionalAttribute(xml, "merchantAccountName", getAccountTitle());
      setOptionalAttribute(
         xml, 
         "financialInstName", 
         getFinancialInstitutionTitle());
      // Conditional attributes
      if (supportAcceptPayment) {
         // The approve flag is written as the numeric mode: 0, 1 or 2 as read from GROWTH1, or any
         // value given through the setter.
         setOptionalAttribute(
            xml,
            "apApproveFlag",
            new Short(acceptPaymentAutoApprove).toString());
         setOptionalAttribute(
            xml,	
            "apDepositFlag",
            getAcceptPaymentAutoDeposit() ? "1" : "0");
      }
      if (supportReceivePayment) {
         setOptionalAttribute(
            xml,
            "rpApproveFlag",
            new Short(receivePaymentAutoApprove).toString());
         setOptionalAttribute(
            xml,	
            "rpDepositFlag",
            getReceivePaymentAutoDeposit() ? "1" : "0");
      }
      // The approval expiration is written only when GROWTH2 was present. A value set through
      // setApprovalExpiration alone is not exported unless support was already true.
      if (supportApprovalExpiration) {
         setOptionalAttribute(
            xml,
            "approvalExpiration",
            new Integer(getApprovalExpiration()).toString());
      }
         
      // Append XML representation of superclass type to XML object
      super.toXml(xml);
 
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit(
            "MPF",
            "PSServerAccount.toXml");
      }
 
      return xml;
   }
    
   public static TXElement toXMLAccountCollection(Enumeration accounts) {
      
      // Create array XML element to contain account data elements
      TXElement collection = new TXElement("MerchantAccountCollection");
      PSServerAccount account;
      while (accounts.hasMoreElements()) {
         // Every element of the enumeration must be a PSServerAccount, or the cast throws
         // ClassCastException.
         account = (PSServerAccount)accounts.nextElement();
         TXElement xmlAccount = account.toXml();
         
         // Add Account XML data object to collection
         collection.appendChild(xmlAccount);
      }
        
      // Return XML object containing account members in an array (collection)
      return collection;
   }
   
   public static Vector retrieveAllRecords() throws ETillAbortOperation
   {
      AccountQueryRequest queryRequest = new AccountQueryRequest();
      return queryRequest.getObjects();
   }
   
   protected int getApproximateXDMObjectSize() {
      // Fixed size estimate for one account record, used by getApproximateXDMSize in the
      // superclass.
      return 225;
   }

   /**
    * Approval expiration read from GROWTH2, and whether this account supports it.
    */
   private int approvalExpiration = 0;
   private boolean supportApprovalExpiration = false;
   
   /**
    * @return the approval expiration value.
    */
   public int getApprovalExpiration() {
      return approvalExpiration;
   }

   /**
    * @return a flag indicating if approvals expire for this account.
    */
   public boolean getSupportApprovalExpiration() {
      return supportApprovalExpiration;
   }

   /**
    * @param parm the approval expiration value.
    */
   public void setApprovalExpiration(int parm) {
      approvalExpiration = parm;
   }

}
