package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * This class is used to deliver a RECEIVEPAYMENT request for a new order
 * to the cassette.  The account of the order is not known yet, so the
 * request is not a batch operation.
 */
public class ReceivePaymentRequest extends OrderRequest
{
   static final long serialVersionUID = 3386051374925164721L;

   public ReceivePaymentRequest(ETillConnection connection,
                                Order order,
                                ParameterTable frameworkKeywords,
                                ParameterTable protocolData)
                                throws ETillAbortOperation
   {
      // order.getBatchNumber() is evaluated as an argument, so a null order fails with
      // NullPointerException before OrderRequest sees it.
      super(1200, connection, order, false, order.getBatchNumber(),
            frameworkKeywords, protocolData);
   }
}
