/*
 * Builds a batch request with code 1223, then walks the batch's related order numbers. For each
 * one it looks up the order through the Supervisor under the batch's merchant number and registers
 * that order's reader-writer monitor on the request, so the request covers every order of the
 * batch.
 */
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.util.Enumeration;

/**
 * Delivers a DELETEBATCH request to the cassette; the batch's orders are locked for writing.
 */
public class DeleteBatchRequest extends BatchRequest
  {

	static final long serialVersionUID = 2931208465770415239L;

  public DeleteBatchRequest( ETillConnection connection, Batch batch, ParameterTable frameworkKeywords, ParameterTable protocolData ) throws ETillAbortOperation
    {
    super( 1223, connection, batch, true, frameworkKeywords, protocolData );

    Enumeration      relatedOrders = batch.getRelatedOrders(); 
    String      orderNumber;
    Order       order;
    while (relatedOrders.hasMoreElements())
      {
      // The related-order enumeration yields order numbers, which are cast to String here.
      orderNumber = (String) relatedOrders.nextElement();
      order       = Supervisor.retrieveOrder( batch.getMerchantNumber(), orderNumber);
      // A related order number with no stored order stops construction with
      // ETillFrameworkException, so no request is built for a batch whose orders cannot all be
      // found.
      if (order == null )
        {
        throw ( new ETillFrameworkException() );
        } // End if

      addMonitor( order.getReaderWriterMonitor(), 2 );
      } // End while
    } // End of DeleteBatchRequest constructor.

  } // End of DeleteBatchRequest  class
