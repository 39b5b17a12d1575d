/*
 * Lists the open batches that may be closed, shows them for selection, and closes the chosen ones.
 * getActionableObjects queries the server and wraps each returned PSBatch in a UIBatch, adding it
 * to the caller's vector. actionObjects takes those UIBatch objects back and builds one BATCHCLOSE
 * work item per batch, then submits them all in a single getResults call. getDisplayString turns
 * the primaryKey column into a link to the Batches screen and leaves every other column to the
 * caller.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

public class SettleHandler extends FinancialHandler
{

   private static String Copyright() {
     return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
   }

   public SettleHandler()
   {
      // MERCHANTNUMBER and BATCHNUMBER here are the same parameter keys that actionObjects puts on
      // each BATCHCLOSE work item.
      super("settle", "settleResults", "Settle", "MERCHANTNUMBER", "BATCHNUMBER", null, "Batches", "W_NO_BATCHES_SELECTED", "settleAll", "settleSelected", null, null, "I_RETURN_TO_SETTLE_SCREEN", "I_TOO_MANY_BATCHES_ON_SETTLE_SCREEN");
   }

   protected int getActionableObjects(Vector uiActionableObjects) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      CALWorkItem wi = new CALWorkItem("QUERYBATCHES", getUserid(), getPassword(), getPMAuthObject());
      addAssociatedMerchantNumbersToWorkItem(wi);
      // Only batches in state batch_open that the server reports as closable are requested, and no
      // more than UI.getMaxObjects() of them.
      wi.addToParameters("STATE", "batch_open");
      wi.addToParameters("CLOSEALLOWED", "1");
      wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));

      PaymentServerResponse psResponse = getResult(wi, true);
      Enumeration batchEnum = psResponse.getObjects();
      while (batchEnum.hasMoreElements())
      {
         // The cast requires every object in the response to be a PSBatch; any other type throws
         // ClassCastException.
         PSBatch psBatch = (PSBatch) batchEnum.nextElement();
         UIBatch uiBatch = new UIBatch(psBatch);
         uiActionableObjects.addElement(uiBatch);
      }
      // Returns the response's object count, not uiActionableObjects.size(), so elements already
      // in the vector before the call are not counted.
      return psResponse.getObjectCount();
   }

   protected CALWorkHandlerResults actionObjects(Vector uiBatches, String command) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      // for each batch to be settled, create a work item
      Vector workItems = new Vector();
      Enumeration e = uiBatches.elements();
      while (e.hasMoreElements())
      {
         // Each element must be a UIBatch, such as those built by getActionableObjects; anything
         // else throws ClassCastException.
         UIBatch batch = (UIBatch) e.nextElement();

         CALWorkItem wi = new CALWorkItem("BATCHCLOSE", getUserid(), getPassword(), getPMAuthObject());
         // The cassette is named by the batch's own payment type, so batches of different payment
         // types in one request each go to their matching cassette.
         wi.setCassetteName(batch.getPaymentType());
         wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
         wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
         wi.addToParameters("ACCOUNTNUMBER", batch.getAccountNumber());

         workItems.addElement(wi);
      }

      CALWorkHandlerResults results = getResults( workItems, false);
      return results;
   }

   public String getDisplayString(Field field, PSObject psObject)
   {
      // A null object, or one without this field's property, yields null.
      PSProperty prop = psObject != null ? psObject.getProperty(field.getFieldID()) : null;
      String displayString = null;
      if (prop != null)
      {
         // Only the primaryKey field becomes a link; any other field with a property still yields
         // null.
         if (field.getFieldID() != null && field.getFieldID().equals("primaryKey"))
         {
            Address address = new Address("Batches");
            // Requires the object to carry a merchantNumber property. For example, primaryKey 42
            // and merchantNumber 1001 give link text 42 pointing at Batches with
            // merchantNumber=1001 and batchNumber=42.
            address.addParameter("merchantNumber", psObject.getProperty("merchantNumber").getValue().toString());
            address.addParameter("batchNumber", prop.getValue().toString());
            displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
         }
         else
            displayString = null;
      }
      return displayString;
   }
}
