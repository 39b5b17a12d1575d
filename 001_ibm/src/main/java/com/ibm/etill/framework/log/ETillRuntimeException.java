/*
 * Unchecked base for the framework's errors: a primary code names the kind and an optional
 * secondary code gives the detail. Each subclass shown here overrides getPrimaryErrorCode with one
 * of the constants below and prefixes its own text inside "serious error: ".
 */
package com.ibm.etill.framework.log;

import com.ibm.etill.framework.cassette.Cassette;

public class ETillRuntimeException extends RuntimeException
   {

   /**
    * Stays 0 unless a subclass constructor taking a code sets it.
    */
   protected int secondaryErrorCode = 0;
   public static final int RE_RUNTIME_ERROR = 1;
   public static final int RE_INIT_ERROR = 2;
   public static final int RE_FRAMEWORK_ERROR = 3;
   public static final int RE_CASSETTE_ERROR = 4;

   private static String Copyright()
      {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
      }

   public ETillRuntimeException ( String message )
      {
      super ("serious error: " + message);
      }

   public ETillRuntimeException()
      {
      this("violated internal assertion");
      }

   public int getPrimaryErrorCode()
      {
      return RE_RUNTIME_ERROR;
      }
      
   public int getSecondaryErrorCode()
      {
      return secondaryErrorCode;
      }

   /**
    * Returns null here; only the cassette exception overrides this to return the cassette it was
    * given.
    */
   public Cassette getCassette()
      {
      return null;
      }
   }
