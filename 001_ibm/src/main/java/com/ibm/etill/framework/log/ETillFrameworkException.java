/*
 * Marks failures inside the framework, adding a "framework failure: " prefix and an optional
 * secondary code to the base runtime exception.
 */
package com.ibm.etill.framework.log;

public class ETillFrameworkException extends ETillRuntimeException
   {

   private static String Copyright()
      {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
      }

   public ETillFrameworkException ( String message )
      {
      super ("framework failure: " + message);
      }

   public ETillFrameworkException( int code )
      {
      // With code 12 the message becomes "serious error: framework failure: secondary error code =
      // 12".
      this("secondary error code = " + code);
      secondaryErrorCode = code;
      }
      
   public ETillFrameworkException()
      {
      this("violated internal assertion");
      }

   public ETillFrameworkException ( String message, int code )
      {
      super ("framework failure: " + message);
      secondaryErrorCode=code;
      }

   public int getPrimaryErrorCode()
      {
      return RE_FRAMEWORK_ERROR;
      }

   }
