package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.ETillCassetteException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * A PaySystemAdmin associates a merchant with a cassette.
 *
 */

public abstract class PaySystemAdmin extends AdminObject {


    protected static String Copyright() {
       return " Licensed Materials - Property of IBM "
       + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
       + " US Government Users Restricted Rights - "
       + "Use, duplication or  disclosure restricted by GSA ADP Schedule "
       + "Contract with IBM Corp.";
    }
   
   protected String merchantNumber = null;
   protected String cassetteName = null;
   protected FrameworkMerchantAdmin merchant = null;
   protected FrameworkCassetteAdmin cassette = null;
   protected static boolean initialized = false;
   /**
    * Shared by all instances. Both static lookups read from this one table.
    */
   protected static Hashtable paySysCollection = new Hashtable();

   protected PaySystemAdmin(Boolean enabled) { 
      super(enabled);
   }

   public String toString() {
      String lineSeparator = System.getProperty("line.separator");
      String s = "PAYMENTSYSTEMNAME = " + cassetteName + lineSeparator
         + "MERCHANTNAME" + " = " + merchantNumber + lineSeparator;
      return s;
   }


   /**
    * Accessor method.
    * @return String name of the cassette
    */
   public String getCassetteName() {
      return cassetteName;
   }

   /**
    * Accessor method.
    * @return String number of the merchant
    */
   public String getMerchantNumber() {
      return merchantNumber;
   }

   /**
    * Gets a Hashtable of all PaySystemAdmin objects for the specified merchant,
    * keyed by cassette name.
    * @param merchantNumber
    * @return a Hashtable. It will be empty if it cannot find any.
    */
   public static Hashtable getMerchantPaySystems(String merchantNumber) {
      // The lookups throw until initialized is set. They never return an empty table in that
      // state.
      if (!initialized) {
         throw new ETillCassetteException();
      }

      // A new table is built on every call, so changing it does not change paySysCollection. The
      // PaySystemAdmin objects inside are the shared ones.
      Hashtable merchantPermissions = new Hashtable();
      Enumeration allPermissions = paySysCollection.elements();

      while (allPermissions.hasMoreElements()) {
         PaySystemAdmin paySystem = (PaySystemAdmin) allPermissions
                 .nextElement();
         // A null merchantNumber argument never matches. A PaySystemAdmin with a null merchant
         // number or cassette name throws NullPointerException. Two entries with the same cassette
         // name keep only one, and Hashtable order decides which.
         if (paySystem.getMerchantNumber().equals(merchantNumber))
            merchantPermissions.put(paySystem.getCassetteName(), paySystem);
      }
      return merchantPermissions;
   }

   /**
    * Gets a Hashtable of all PaySystemAdmin objects for the specified cassette,
    * keyed by merchant number.
    * @param cassetteName
    * @return a Hashtable. It will be empty if it cannot find any.
    */
   public static Hashtable getCassettePaySystems(String cassetteName) {
      if (!initialized) {
         throw new ETillCassetteException();
      }
 
      Hashtable cassettePermissions = new Hashtable();
      Enumeration allPermissions = paySysCollection.elements();
 
      while (allPermissions.hasMoreElements()) {
         PaySystemAdmin paySystem = (PaySystemAdmin) allPermissions
               .nextElement();
         // A null cassetteName argument never matches. A duplicate merchant number keeps only one
         // entry.
         if (paySystem.getCassetteName().equals(cassetteName))
            cassettePermissions.put(paySystem.getMerchantNumber(), paySystem);
      }
      return cassettePermissions;
   }
}
