package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.xml.parser.TXElement;

/**
 * Base class of the objects an XDM query returns: each one names its payment type (the cassette
 * that may add to it), estimates the size of its XML form for data caching, and writes itself as
 * an XML element.
 */
public abstract class PSServerObject {

   public PSServerObject() {
   }

   /**
    * The payment type (cassette name) of the object, used to pick the cassette query.
    */
   public abstract String getPaymentType();

   /**
    * The approximate size in bytes of the object's XML form.
    */
   public abstract int getApproximateXDMSize();

   /**
    * The approximate size in bytes of the XML form of the object's key.
    */
   protected abstract int getApproximateXDMKeySize();

   /**
    * Sets an attribute that must be present; a null value is a programming error.
    */
   protected static void setRequiredAttribute(TXElement xmlElement, String key, String value) {
      // The null is checked before setAttribute, so a missing required value fails here instead of
      // producing an incomplete element.
      if (value == null)
         throw new ETillFrameworkException();
      xmlElement.setAttribute(key, value);
   }

   /**
    * Sets an attribute only when it has a value.
    */
   protected static void setOptionalAttribute(TXElement xmlElement, String key, String value) {
      // A null value leaves the attribute absent; it is not written as empty.
      if (value != null)
         xmlElement.setAttribute(key, value);
   }
}
