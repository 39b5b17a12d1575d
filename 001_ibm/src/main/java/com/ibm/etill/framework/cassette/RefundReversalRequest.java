package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * ProtocolRequest for reversing a refund; it carries a zero amount in the
 * currency of the order.
 */
public class RefundReversalRequest extends PaymentTransactionRequest
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of ExampleCo " +
      "(c) Copyright ExampleCo 1997, 2001.  All Rights Reserved.   " +
         "US Government Users Restricted Rights - Use, duplication or  " + 
              "disclosure restricted by GSA ADP Schedule Contract " +
                             "with ExampleCo.";
  }
  static final long serialVersionUID=5357028605094468370L;
  
  /**
   * Fully-initializing constructor for a RefundReversalRequest.
   * 
   * @param connection The communications connection over which the cassette operation 
   *                    protocol messages flow
   * @param credit The Credit object associated with the refund
   * @param frameworkKeywords The ParameterTable object that contains framework
   *                           keywords
   * @param protocolData Any protocol specific data
   * @throws ETillAbortOperation Thrown if a serious protocol or communications failure occurs
   */  
  public RefundReversalRequest(ETillConnection connection, Credit credit,
                               ParameterTable frameworkKeywords,
                               ParameterTable protocolData)
                               throws ETillAbortOperation
  {
    // Fixed token 1206 identifies this operation. The amount is 0 but keeps the order's currency
    // and exponent, so it stays in the same units as the order amount. The request is marked as a
    // batch operation with no batch number.
    super(1206, connection, credit, 
      new Amount(credit.getOrder().getAmount().getCurrency(),0,
                 credit.getOrder().getAmount().getAmountExp10()),
      true, null, frameworkKeywords, protocolData);
  }
}
