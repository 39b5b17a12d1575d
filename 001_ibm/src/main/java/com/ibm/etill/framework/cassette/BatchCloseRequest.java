/*
 * Builds a batch-close request with code 1208 for one Batch. Before the constructor returns, it
 * looks up every order the batch lists through Supervisor, using the batch's merchant number and
 * each order number. It then registers each order's reader-writer monitor through addMonitor, so
 * the finished request holds one monitor per listed order.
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

public class BatchCloseRequest extends BatchRequest
  {

	static final long serialVersionUID = -2500375422140696066L;

  private static String Copyright()
    {
    return " Licensed Materials - Property of Sample Vendor "
         + "(c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   "
         + "US Government Users Restricted Rights - Use, duplication or "
         + " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor."  ;
    }


  public BatchCloseRequest( ETillConnection connection, Batch batch, ParameterTable frameworkKeywords, ParameterTable protocolData ) throws ETillAbortOperation
    {
    super( 1208, connection, batch, true, frameworkKeywords, protocolData );

    Enumeration      relatedOrders = batch.getRelatedOrders(); 
    String      orderNumber;
    Order       order;
    // An empty enumeration adds no monitors. Each element must be a String order number, or the
    // cast throws ClassCastException.
    while (relatedOrders.hasMoreElements())
      {
      orderNumber = (String) relatedOrders.nextElement();
      order       = Supervisor.retrieveOrder( batch.getMerchantNumber(), orderNumber);
      if (order == null )
        {
        // An order number that Supervisor cannot resolve stops construction with
        // ETillFrameworkException. Monitors added for earlier orders stay on the half-built
        // object, which never reaches the caller.
        throw ( new ETillFrameworkException() );
        } // End if

      // Called with argument 2 once per listed order, so an order number that appears twice leads
      // to a second addMonitor call for the same order.
      addMonitor( order.getReaderWriterMonitor(), 2 );
      } // End while
    } // End of BatchCloseRequest constructor.

  } // End of BatchCloseRequest  class
