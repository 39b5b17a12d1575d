package com.ibm.etill.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Objects of this type are used to tell a CALThread how to construct and 
 * send a low level CAL (PaymentServerClient API) request to the Payment Server.
 *
 */
public class CALWorkItem {

  private static String Copyright() {
    return
    " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved." +
    "   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;
  }

  private String command;
  private Hashtable parms;
  private String userid;
  private String password;
  /**
   * When non-null, CALThread sends this in place of userid and password.
   */
  private byte[] pmAuthObject;

  /**
   * This is only held for callers; CALThread does not read it when sending the request.
   */
  private String cassetteName = null;

   /**
    * Constructor
    */
   public CALWorkItem(String command, String userid, String password) {
      this.command = command;
      parms = new Hashtable();
      this.userid = userid;
      this.password = password;
      pmAuthObject = null;
   }

   /**
    * Constructor
    */
   public CALWorkItem(String command, String userid, String password, byte[] pmAuthObject) {
      this.command = command;
      parms = new Hashtable();
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = pmAuthObject;
   }

   /**
    * Constructor
    */
   public CALWorkItem(String command, Hashtable parms, String userid, String password) {
      this.command = command;
      // The caller's table is stored, not copied, so addToParameters changes the caller's table
      // too.
      this.parms = parms;
      this.userid = userid;
      this.password = password;
      pmAuthObject = null;
   }

   /**
    * Constructor
    */
   public CALWorkItem(String command, Hashtable parms, String userid, String password, byte[] pmAuthObject) {
      this.command = command;
      this.parms = parms;
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = pmAuthObject;
   }


   /**
    * Returns the CAL command.
    * @return command
    */
   public String getCommand() {
      return command;
   }


   /**
    * Returns Hashtable of command parameters.  Hashsable is keyed off of
    * parameter names.  Values can either be Strings are Vectors of Strings.
    *
    * @return Hashtable
    */
   public Hashtable getParameters() {
      return parms;
   }


   /**
    * Returns the userid to be sent along with the request.
    * @return String
    */
   public String getUserid() {
      return userid;
   }

   /**
    * Returns the password to be sent along with the request.
    * @return String
    */
   public String getPassword() {
      return password;
   }

   /**
    * Returns the PMAuthObject to be sent along with the request.
    * @return byte[]
    */
   public byte[] getPMAuthObject() {
      return pmAuthObject;
   }

   /**
    * Identifies the name of the cassette that this work item is executing on.
    * @param cassetteName name of cassette targeted by this work item.
    */
   public void setCassetteName(String cassetteName) {
      this.cassetteName = cassetteName;
   }

   /**
    * Returns the identified target cassette for this work item.
    */
   public String getCassetteName() {
      return cassetteName;
   }


   /**
    * Returns an easy to read string representation of the request.
    * @return String of request.
    */
   public String toString() {
      // Vector values, as added through addToParameters, list each element; any other
      // value is printed as is.
      String text = "CALWorkItem: " + getCommand() + " (" + getUserid() + ")\n";

      for (Enumeration enumeration = parms.keys(); enumeration.hasMoreElements();) {
         String key = (String) enumeration.nextElement();
         text += key + "= ";
         Object value = parms.get(key);
         if (value instanceof Vector) {
            Vector values = (Vector) value;
            for (Enumeration valueElements = values.elements(); valueElements.hasMoreElements();) {
               text += "\"" + valueElements.nextElement() + "\" ";
            }
         } else {
            text += "\"" + value + "\" ";
         }
         text += "\n";
      }

      return text;
   }

   /**
    * Adds specified key/value pair to the CALWorkItems parameter table.
    *
    * @param key key into Hashtable to identify a CAL parameter.
    * @param value CAL parameter value.
    */
   public void addToParameters(String key, Object value) {
      addToParameters(key, value, false);
   }


   /**
    * Adds specified key/value pair to the CALWorkItems parameter table.
    *
    * @param key key into Hashtable to identify a CAL parameter.
    * @param value CAL parameter value.
    * @param keepWhiteSpace Whether or not String value should have prepended and
    *                       appended whitespace characters stripped.
    */
   public void addToParameters(String key, Object value, boolean keepWhiteSpace) {
      // A null table, possible through the Hashtable constructors, is replaced with an empty one
      // on first add.
      if (parms == null) {
         parms = new Hashtable();
      }

      Object obj = parms.get(key);
      // Only String values are trimmed. For example, " 100 " is stored as "100" unless
      // keepWhiteSpace is true.
      if (value instanceof String && keepWhiteSpace == false) {
         value = ((String) value).trim();
      }
      // Every key ends up mapping to a Vector. Repeated adds for one key append in call order.
      if (obj == null) {
         Vector valueVector = new Vector();
         valueVector.addElement(value);
         parms.put(key, valueVector);
      } else if (obj instanceof Vector) {
         Vector valueVector = (Vector) obj;
         valueVector.addElement(value);
      } else {
         // need to create a vector of values
         Vector valueVector = new Vector();
         // A single non-Vector value, left by a caller-supplied table, becomes the first element
         // so it is not lost.
         valueVector.addElement(obj);  // original value
         valueVector.addElement(value);  // adding new value
         parms.put(key, valueVector);
      }
   }


}
