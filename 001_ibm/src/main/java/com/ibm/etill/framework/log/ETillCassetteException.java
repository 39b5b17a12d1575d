/*
 * Marks runtime failures tied to a cassette, with an optional secondary code and a reference to
 * the Cassette involved. Its constructors chain so that every message gets the "cassette failure:
 * " prefix inside the base "serious error: " prefix.
 */
package com.ibm.etill.framework.log;

import com.ibm.etill.framework.cassette.Cassette;

public class ETillCassetteException extends ETillRuntimeException
   {

   private Cassette cassette = null;

   private static String Copyright()
      {
      return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
      }

   public ETillCassetteException ( String message )
      {
      // The base constructor adds its own prefix, so "bad id" becomes "serious error: cassette
      // failure: bad id".
      super ("cassette failure: " + message);
      }

   public ETillCassetteException ( String message, Cassette aCassette )
      {
      super ("cassette failure: " + message);
      cassette=aCassette;
      }

   public ETillCassetteException( int code )
      {
      // With code 7 the message reads "serious error: cassette failure: secondary error code = 7",
      // and getSecondaryErrorCode returns 7.
      this("secondary error code = " + code);
      secondaryErrorCode = code;
      }
      
   public ETillCassetteException( int code, Cassette aCassette )
      {
      this("secondary error code = " + code);
      secondaryErrorCode = code;
      cassette=aCassette;
      }

   public ETillCassetteException()
      {
      this("violated internal assertion");
      }

   public ETillCassetteException( Cassette aCassette )
      {
      // String concatenation uses the cassette's toString, or "null" when aCassette is null.
      this("cassette = " + aCassette);
      cassette=aCassette;
      }

   public ETillCassetteException ( String message, int code )
      {
      super ("cassette failure: " + message);
      secondaryErrorCode=code;
      }

   public ETillCassetteException ( String message, int code, Cassette aCassette )
      {
      super ("cassette failure: " + message);
      secondaryErrorCode=code;
      cassette=aCassette;
      }

   public int getPrimaryErrorCode()
      {
      // Overrides the base value so callers can tell cassette errors from other runtime failures.
      return RE_CASSETTE_ERROR;
      }

   public Cassette getCassette()
      {
      return cassette;
      }
   }
