/*
 * Marks failures during initialization, adding an "initialization failure: " prefix and an
 * optional secondary code to the base runtime exception.
 */
package com.ibm.etill.framework.log;

public class ETillInitException extends ETillRuntimeException
   {
     
   private static String Copyright()
      {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
      }

   public ETillInitException ( String message )
      {
      super ("initialization failure: " + message);
      }

   public ETillInitException( int code )
      {
      // With code 3 the message becomes "serious error: initialization failure: secondary error
      // code = 3".
      this("secondary error code = " + code);
      secondaryErrorCode = code;
      }
      
   public ETillInitException()
      {
      this("violated internal assertion");
      }

   public ETillInitException ( String message, int code )
      {
      super ("initialization failure: " + message);
      secondaryErrorCode=code;
      }

   public int getPrimaryErrorCode()
      {
      return RE_INIT_ERROR;
      }

   }
