/*
 * Client socket to the Paymentech host, built on the framework's reconnectable socket with
 * Paymentech tracing added. Reconnection, and the virtual socket numbers that the receiver and
 * retransmitter compare, come from the superclass.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ReconnectableClientSocket;
import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;

import java.io.IOException;
import java.net.ConnectException;

public class ReconnectablePaymentechClientSocket
 extends ReconnectableClientSocket
 implements PaymentechLLPConstants,
PaymentechConstants
{

  private TcpipHost	paymentechHost;

  private static String Copyright()
  {
    final String cr = " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";
    return cr;
  }
  
  public ReconnectablePaymentechClientSocket( TcpipHost paymentechHost )
  {
    super( paymentechHost, 500 );
    this.paymentechHost = paymentechHost;
  }

  /**
   * Overridden only to make the reconnect check synchronized on this socket, the same lock the
   * receiver takes before reading its state.
   */
  public synchronized boolean reconnectIfKnownDown()
    throws ConnectException, IOException
  {
    return super.reconnectIfKnownDown();
  }
  
  public void close()
  {
    // The virtual socket number is traced before the superclass closes the connection.
    if (Trace.isAnyoneTracing()) Trace.traceDebug( "Paymentech", "Closing the connection for virtual socket number " + getVirtualSocketNumber() );
    super.close();
  }
}
