package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteObject;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for financial XDM objects that can carry a cassette extension
 * object and further cassette objects.
 */
public abstract class PSServerFinancialObject extends PSServerObject {
   private CassetteExtensionObject cassetteExtension = null;
   private Vector                  cassetteObjects = new Vector();

   /**
    * Set the cassette extension object. At most one per PSServerObject.
    *
    * @param extension        the cassette extension object
    * @exception ETillCassetteException
    *                         method called twice
    */
   public void setCassetteExtensionObject(CassetteExtensionObject extension) {
      // A second call always throws, even with the same or a null argument; passing null first
      // leaves the slot open for a later call.
      if (cassetteExtension != null)
         throw new ETillCassetteException();
      cassetteExtension = extension;
   }

   /**
    * Add a new cassette object to the cassette object vector.
    *
    * @param object           the cassette object
    */
   public void addCassetteObject(CassetteObject object) {
      cassetteObjects.addElement(object);
   }

   /**
    * Dump the object in XML.
    *
    * @param xml              an XML element to prepare for output
    */
   protected void toXml(TXElement xml) {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "PSServerFinancialObject.toXml");
      // The extension element, when set, is appended before the cassette objects, which follow in
      // insertion order.
      if (cassetteExtension != null)
         xml.appendChild(cassetteExtension.toXml());

      Enumeration objects = cassetteObjects.elements();
      while (objects.hasMoreElements()) {
         CassetteObject cassetteObject = (CassetteObject) objects.nextElement();
         xml.appendChild(cassetteObject.toXml());
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "PSServerFinancialObject.toXml");
   }

// ---- protected queryable XDM object interface ---------------------------------------------------


   /**
    * Returns the approximate XDM Object size, for data caching purposes.
    * <p>
    * This method is called by the getApproximateXDMSize() method, which
    * adds the sizes of the cassetteExtension and cassetteObjects fields.
    * 
    * @return                 the object size without its cassette data,
    *                         used for data caching purposes
    */
   protected abstract int getApproximateXDMObjectSize();

// ---- public queryable XDM object interface ------------------------------------------------------

   /**
    * Return the approximate XDM size of the object, for data caching purposes.
    *
    * @return                 the size of the object in bytes
    */
   public int getApproximateXDMSize() {

      // The total is the object's own estimate plus the extension size plus each cassette object;
      // with a base of 400, an extension of 50 and two objects of 30, it gives 510.
      int size = 0;

      // add object size
      size += getApproximateXDMObjectSize();

      // add cassetteExtension size
      if (cassetteExtension != null)
         size += cassetteExtension.getApproximateXDMSize();

      // add the size of each cassette object
      for (Enumeration cassetteObjects_ = cassetteObjects.elements(); cassetteObjects_.hasMoreElements();) {
         CassetteObject cassetteObject = (CassetteObject) cassetteObjects_.nextElement();
         size += cassetteObject.getApproximateXDMSize();
      }

      // return the object size
      return size;
   }
}
