package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * This class is used to deliver an ACCEPTPAYMENT request for a new order
 * to the cassette.  The approve and deposit flags are those of the order,
 * already adjusted to the account's settings.
 */
public class AcceptPaymentRequest extends OrderRequest
{
   /**
    * Keep this value while the serialized form stays compatible.
    */
   static final long serialVersionUID = -1709520484541911362L;

   /**
    * @param connection        the connection of the command, or null.
    * @param order             the new order.
    * @param frameworkKeywords the framework keywords of the command.
    * @param protocolData      the cassette keywords of the command.
    */
   public AcceptPaymentRequest(ETillConnection connection,
                               Order order,
                               ParameterTable frameworkKeywords,
                               ParameterTable protocolData)
                               throws ETillAbortOperation
   {
      // An approval with deposit done by the cassette within this request adds
      // to the account's batch, so the account is then locked too.
      super(1209, connection, order,
            order.getApproveFlag() == 1 && order.getDepositFlag(),
            order.getBatchNumber(),
            frameworkKeywords, protocolData);
   }

   /**
    * @return true if the cassette is to approve the initial payment within this
    *         request; an asynchronous approval (flag 2) is scheduled by the framework.
    */
   public boolean getApproveFlag()
   {
      // Only flag 1 counts. Any other value, including 2, returns false.
      return getOrder().getApproveFlag() == 1;
   }

   /**
    * @return true if the approved payment is also to be deposited.
    */
   public boolean getDepositFlag()
   {
      // This is read from the order on each call, not fixed when the request was built.
      return getOrder().getDepositFlag();
   }
}
