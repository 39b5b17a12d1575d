/*
 * Builds a request tied to one Payment: it passes code 1553 and the payment's order to
 * OrderRequest, plus the framework keywords and protocol data of that order's request object when
 * one exists, and then keeps the payment for getPayment.
 */
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Payment;

public class ApprovalExpirationRequest extends OrderRequest
  {

	static final long serialVersionUID = -4501059234886648816L;

  private static String Copyright()
    {
    return " Licensed Materials - Property of Sample Vendor "
         + "(c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   "
         + "US Government Users Restricted Rights - Use, duplication or "
         + " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor."  ;
    }


  /**
   * Set once in the constructor; getPayment hands back this same reference.
   */
  private Payment payment = null;

  public ApprovalExpirationRequest( ETillConnection connection, Payment payment ) throws ETillAbortOperation
    {
    // payment and its order must be non-null or this throws NullPointerException; an order without
    // a request object just passes null for both parameter tables.
    super( 1553, connection, payment.getOrder(), false, null, (payment.getOrder().getOrderRequestObject() != null ? payment.getOrder().getOrderRequestObject().getFrameworkKeywords() : null), (payment.getOrder().getOrderRequestObject() != null ? payment.getOrder().getOrderRequestObject().getProtocolData() : null) );

    this.payment = payment;
    }


  public Payment getPayment()
    {
    return( payment );
    }


  } // End of ApprovalExpirationRequest class
