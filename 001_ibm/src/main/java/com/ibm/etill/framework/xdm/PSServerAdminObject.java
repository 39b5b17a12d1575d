package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Class used as superclass for administrative objects which can be
 * enabled, activated, validated, etc., and which carry framework and
 * cassette messages.</p>
 *
 */

public abstract class PSServerAdminObject extends PSServerObject implements PSServerAdminConstants {
   private static String Copyright() {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
   }

   /*
    * Instance fields.  Only required accessors are supplied; if other accessors
    * are needed, accessors should be provided only in the most restrictive
    * package-visible manner possible
    */


   /**
    * Flags indicating if the object is enabled, active, valid and pending
    */
   private boolean enabled = true;
   private boolean active = false;
   private boolean valid = false;
   private boolean pending = false;

   /**
    * Messages
    */
   private XDMMessages messages = null;
   
   /**
    * Cassette extension and configuration objects
    */
   private CassetteExtensionObject cassetteExtension = null;
   private Vector cassetteObjects = new Vector();
   
   /**
    * field names that vary with the sub class.
    */
   private String view_enabled = null;
   private String view_active = null;
   private String view_valid = null;
   private String view_pending = null;
   private String view_messageskey = null;

   /**
    * Constructor which accepts all fields names.
    */
   public PSServerAdminObject(
      String view_enabled,
      String view_active,
      String view_valid,
      String view_pending,
      String view_messageskey) {
      super();
      this.view_enabled = view_enabled;
      this.view_active = view_active;
      this.view_valid = view_valid;
      this.view_pending = view_pending;
      this.view_messageskey = view_messageskey;
   }

   /**
    * Default constructor.
    */
   public PSServerAdminObject() {
      super();
      view_enabled = "ENABLED";
      view_active = "ACTIVE";
      view_valid = "VALID";
      view_pending = "PENDING";
      view_messageskey = "MESSAGESKEY";
   }

   /**
    * Returns framework generated messages as a string.
    * @return String, or null if there are none
    */
   protected String getFrameworkMessagesString() {
      
      //Obtain the framework messages from the XDMMessages class
      String frameworkMessages = messages != null ? messages.getFrameworkMessagesString() : null;
      //An empty string is reported as null
      String result = messages != null && !frameworkMessages.equals("") ? frameworkMessages : null;
      return result;
   }

   /**
    * Returns framework generated messages as separate strings
    * 
    * If no messages exist, will return an empty enumeration
    * 
    * @return Enumeration of messages
    */
   protected Enumeration getFrameworkMessages() {
      
      // get framework messages as enumeration
      Enumeration result;
      // When no messages were loaded, an empty enumeration is returned instead of null, so callers
      // can iterate without a check.
      if (messages != null) {
         result = messages.getFrameworkMessages();
      } else {
         Vector dummy = new Vector();
         result = dummy.elements();    	
      }
      return result;
   }

   /**
    * Returns payment cassette messages as a string.
    * @return String, or null if there are none
    */
   protected String getCassetteMessagesString() {
      
      //Obtain the cassette messages from the XDMMessages class
      String cassetteMessages = messages != null ? messages.getCassetteMessagesString() : null;
      //An empty string is reported as null
      String result = messages != null && !cassetteMessages.equals("") ? cassetteMessages : null;
      return result;
   }

   /**
    * Returns payment cassette messages as separate strings
    * 
    * If no messages exist, will return an empty enumeration
    * 
    * @return Enumeration of messages
    */
   protected Enumeration getCassetteMessages() {
      
      // get cassette messages as enumeration
      Enumeration result;
      if (messages != null) {
         result = messages.getCassetteMessages();
      } else {
         Vector dummy = new Vector();
         result = dummy.elements();    	
      }
      return result;
   }

   /**
    * Returns the enabled flag.
    * @return boolean
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Returns the active flag.
    * @return boolean
    */
   public boolean isActive() {
      return active;
   }

   /**
    * Returns the valid flag.
    */
   public boolean isValid() {
      return valid;
   }

   /**
    * Returns the pending flag.
    */
   public boolean isPending() {
      return pending;
   }

   /**
    * Returns the messages object.
    * @return XDMMessages
    */
   public XDMMessages getMessages() {
      return messages;
   }

   /**
    * Construct the objects data from a ResultSet record.
    * @param rs A ResultSet object containing the record data
    * @throws SQLException
    * @throws ETillAbortOperation
    */
   protected void initializeAdminObject(ResultSet rs) throws SQLException, ETillAbortOperation {
      // Column names come from the view_ fields, so a subclass can read differently named columns
      // through the five-argument constructor. Only the value 1 counts as true.
      enabled = rs.getInt(view_enabled) == 1;
      active = rs.getInt(view_active) == 1;
      valid = rs.getInt(view_valid) == 1;
      pending = rs.getInt(view_pending) == 1;

      String messagesKey = rs.getString(view_messageskey);
      if (messagesKey != null) {
         // The messages column holds a key. The serialized bytes are fetched through ETillArchive,
         // and a null result leaves messages unset.
         byte serializedData[] = ETillArchive.readBinaryField(messagesKey);
         if (serializedData != null) {
            try {
               ByteArrayInputStream bais = new ByteArrayInputStream(serializedData);
               ObjectInputStream ois = new ObjectInputStream(bais);
               messages = (XDMMessages) ois.readObject();
               if (Trace.isAnyoneTracing()) {
                  Trace.traceDebug(
                     "MPF",
                     "PSServerAdminObject.readMessages: key="
                     + messagesKey
                     + " - frameworkMessages = "
                     + messages.getFrameworkMessagesString()
                     + " - cassetteMessages = "
                     + messages.getCassetteMessagesString());
               }
            } catch (Exception e) {
               // throw an exception that serialization encountered an error
               throw new ETillAbortOperation(
                  (short) 14,
                  (short) 146);
            }
         }
      }
   }
   
   /**
    * <p>Adds an cassette data object (CassetteExtensionObject) to the server object</p>
    */
   public void setCassetteExtensionObject(CassetteExtensionObject extension) {
      // Only one extension object is allowed per server object; a second call throws instead of
      // replacing the first.
      if (cassetteExtension != null) {
         throw new ETillCassetteException();
      }
      cassetteExtension = extension;
   }
   
   /**
    * <p>Adds a cassette configuration object (CassetteConfigObject) to the server object</p>
    */
   public void addCassetteConfigObject(CassetteConfigObject object) {
      // Configuration objects accumulate in call order and are emitted to XML in that same order.
      cassetteObjects.addElement(object);
   }

   /**
    * <p>Render this object into an XML object for transmission to a client</p>
    *
    * Sets the active, enabled, valid and changesPending attributes, the optional
    * paymentServerMsgs and cassetteMsgs attributes, and appends the cassette
    * extension and cassette configuration objects as children.
    *
    * @param xml XML object of caller in which to include representation of this object
    */
   protected void toXml(TXElement xml) {

      // Add required attributes
      setRequiredAttribute(xml, "active", isActive() ? "1" : "0");
      setRequiredAttribute(xml, "enabled", isEnabled() ? "1" : "0");
      setRequiredAttribute(xml, "valid", isValid() ? "1" : "0");
      setRequiredAttribute(xml, "changesPending", isPending() ? "1" : "0");


      //Get payment server messages
      setOptionalAttribute(xml, "paymentServerMsgs", getFrameworkMessagesString());
      //Get cassette messages
      setOptionalAttribute(xml, "cassetteMsgs", getCassetteMessagesString());

      // Add cassette extension object
      if (cassetteExtension != null) {
         xml.appendChild(cassetteExtension.toXml());
      }
      
		// Add cassette configuration objects
      CassetteConfigObject cassetteObject;
      for (Enumeration objects = cassetteObjects.elements(); 
               objects.hasMoreElements(); ) {
         cassetteObject = (CassetteConfigObject)objects.nextElement();
         xml.appendChild(cassetteObject.toXml());
      }
   }

   /*
    * Get the approximate size of the XDM record used to create this object
    */
   public int getApproximateXDMSize() {
      
      int size = 0;

      // Obtain approximate size of objects
      size += getApproximateXDMObjectSize();
      if (cassetteExtension != null) {
         size += cassetteExtension.getApproximateXDMSize();
      }
      Enumeration cassetteConfigObjectsEnum = cassetteObjects.elements();
      CassetteConfigObject cassetteConfigObject;
       
      // Loop through list of CassetteConfigObjects
      while (cassetteConfigObjectsEnum.hasMoreElements()) {
         // Get next CassetteConfigObject from Enumeration
         cassetteConfigObject =
            (CassetteConfigObject) cassetteConfigObjectsEnum.nextElement();
         size += cassetteConfigObject.getApproximateXDMSize();
      }      
      // Return the size of data stored in this object, 
         // plus the cassette extension and configuration objects.
      return size;
   }

   protected int getApproximateXDMKeySize() {
      // Admin objects do not support a key size estimate, so this always throws unless a subclass
      // overrides it.
      throw new ETillFrameworkException();
   }

   protected int getApproximateXDMObjectSize() {
      return -1;
   }

}
