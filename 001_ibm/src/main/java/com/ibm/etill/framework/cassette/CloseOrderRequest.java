package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * This class is used to deliver a CLOSEORDER request to the cassette.
 */
public class CloseOrderRequest extends OrderRequest
{
   static final long serialVersionUID = 4628127203940357251L;

   private boolean deleteOrder;

   /**
    * @param deleteOrder true if the order is to be deleted once closed.
    */
   public CloseOrderRequest(ETillConnection connection,
                            Order order,
                            boolean deleteOrder,
                            ParameterTable frameworkKeywords,
                            ParameterTable protocolData)
                            throws ETillAbortOperation
   {
      // Request code 1221. Unlike ReceivePaymentRequest, no batch number is passed (null), and the
      // flag is false.
      super(1221, connection, order, false, null, frameworkKeywords, protocolData);
      this.deleteOrder = deleteOrder;
   }

   /**
    * Fixed at construction and never changed afterwards.
    */
   public boolean getDeleteOrder()
   {
      return deleteOrder;
   }
}
