package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides Callers access to WorkItems and Results that have been cached
 * by a CALWorkHandler.  The object will list all the CALWorkItems 
 * executions that are complete and any results that those executions 
 * resulted in.
 *
 * @see com.ibm.etill.ui.CALWorkHandler
 */
public class CALWorkHandlerResults {

   private static String Copyright() {
      return
      " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved." +
      "   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;
   }

   /**
    * The constructor replaces -1. This count stays fixed while results keeps growing.
    */
   private int numCalWorkItems = -1;
   private Hashtable results = null;

   public CALWorkHandlerResults(int numCalWorkItems, Hashtable results) {
      this.numCalWorkItems = numCalWorkItems;
      this.results = results;
   }


   /**
    * Returns true if all of the CALWorkItems have completed, false otherwise.
    * @return boolean
    */
   public boolean isOperationFinished() {
      // This reads a table that CALThreads may still be adding to. The answer can change from
      // false to true between calls.
      return numCalWorkItems == results.size();
   }


   /**
    * Returns the number of CALWorkItems to be executed.
    * @return int 
    */
   public int getNumberOfWorkItems() {
      return numCalWorkItems;
   }


   /**
    * Returns the number of CALWorkItems executed.
    * @return int
    */
   public int getNumberOfResults() {
      return results.size();
   }


   /**
    * Returns Enumeration of CALWorkItems that have been completed.
    * @return Enumeration
    */
   public Enumeration getCompletedWorkItems() {
      // Order follows the Hashtable, not the order the items were submitted.
      return results.keys();
   }


   /**
    * Returns PaymentServerResponse associated with specified CALWorkItem.
    * If no PaymentServerResponse exists, then null is returned.
    *
    * @param calWorkItem CALWorkItem
    * @exception com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException
    * @exception com.ibm.etill.framework.clientapi.PaymentServerCommunicationException
    * @return PaymentServerResponse 
    */
   public PaymentServerResponse getResult(CALWorkItem calWorkItem)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {

      Object response = results.get(calWorkItem);
      // null means the item has not finished yet.
      if (response == null) {
         return null;
      } else if (response instanceof PaymentServerResponse) {
         return (PaymentServerResponse) response;
      } else if (response instanceof PaymentServerClientException) {
         // Stored exceptions are rethrown here rather than when the command ran.
         // PaymentServerClientException is not declared, so it must be unchecked or a subtype of a
         // declared exception for this to compile.
         throw (PaymentServerClientException) response;
      } else if (response instanceof PaymentServerAuthorizationException) {
         throw (PaymentServerAuthorizationException) response;
      } else if (response instanceof PaymentServerCommunicationException) {
         throw (PaymentServerCommunicationException) response;
      } else if (response instanceof RuntimeException) {
         throw (RuntimeException) response;
      }

      // A stored checked exception of any other type ends here and reads as null, the same as an
      // unfinished item.
      return null;
   }

}
