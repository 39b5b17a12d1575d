/*
 * Abstract base for pay-server settings. Only the till name and host name come from instance
 * fields; the other accessors return fixed values: port 80, a trace setting and file size of 0,
 * null log paths and an error log port of -1. The static fields are shared by every instance of
 * every subclass.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.xdm.PSServerPayServer;

/**
 *
 * PayServer.java
 *
 * Base class holding the pay server settings.
 *
 */

public abstract class PayServer extends AdminObject {


    protected static String Copyright() {
       return " Licensed Materials - Property of IBM "
       + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
       + " US Government Users Restricted Rights - "
       + "Use, duplication or  disclosure restricted by GSA ADP Schedule "
       + "Contract with IBM Corp.";
    }


   /**
    * Static, so one reference is shared across all instances, and it starts as null.
    */
   protected static FrameworkPayServer payServer = null;
   protected static String myName = "PayServer";
   protected static String fileSeparator =
      System.getProperty("file.separator");

   protected String tillName = null;
   protected String eTillHostname = null;

   protected static boolean initialized = false;
   protected PSServerPayServer payServerReader = null;

   /**
    * Only the host name is reported, followed by the platform line separator; a null host name
    * prints as "null".
    */
   public String toString() {
      String s = new String();
      String lineSeparator = System.getProperty("line.separator");
      s = "ETILLHOSTNAME" + " = " + getETillHostname() + lineSeparator;
      return s;
   }

   /**
    * Accessor method.
    */
   public String getETillHostname() {
      return eTillHostname;
   }

   /**
    * Accessor method.
    */
   public int getEngineAPIport() {
      // Always 80, whatever the settings say; the admin and payment port accessors return the same
      // number.
      return 80;
   }

   /**
    * Accessor method.
    */
   public int getTraceSetting() {
      return 0;
   }

   /**
    * Accessor method.
    */
   public long getTraceFileSize() {
      return 0L;
   }

   /**
    * Accessor method.
    */
   public String getLogPath() {
      return null;
   }

   /**
    * Accessor method.
    */
   public String getFullLogPathDirectory() {
      return null;
   }

   /**
    * Accessor method.
    */
   public String getTillName() {
      return tillName;
   }

   /**
    * Accessor method.
    */
   public int getAdminAPIPort() {
      return 80;
   }

   /**
    * Accessor method.
    */
   public int getPaymentAPIport() {
      return 80;
   }

   /**
    * Accessor method.
    */
   public int getErrorLogPort() {
      return -1;
   }

   /**
    * Accessor method.
    */
   public String getUserExitPassThru() {
      // An empty string rather than null, so callers can use the result without a null check.
      String s = "";
      return s;
   }
}
