/*
 * Holds one authorization request in flight, together with its send history and its eventual
 * outcome. The send history covers the last virtual socket it went out on, how many tries have
 * been made and when. The outcome is either the response packet or a secondary return code set on
 * failure. The receiver and retransmitter share these objects through the outstanding list and use
 * each one as the monitor on which they notify the waiting thread.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;

/**
	This object is used to keep track of outstanding requests.
*/
public class OutstandingAuth {

  private PaymentechAuthRequest	paymentechRequest;
  private byte[]	responsePacket;
	  
	private static String Copyright() {
		final String cr = " Licensed Materials - Property of Northwind Systems (c) " +
			"Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   " +
			"US Government Users Restricted Rights - Use, duplication or  disclosure " +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.";
		return cr;
	}

	private short secondaryReturnCode = 0;
	private int tryCount = 0;
	private long lastTryTimestamp = 0;

  /**
   * A last-transmit socket number of 0 means the request has not yet been sent successfully;
   * hasBeenSent tests exactly this.
   */
  public final static int AUTH_NEVER_SENT = 0;
  private int lastTransmitVirtualSocketNumber = AUTH_NEVER_SENT;
  
  public OutstandingAuth( PaymentechAuthRequest request )
    {
      super();
      this.paymentechRequest = request;
    }
  
  public synchronized void setLastTransmitVirtualSocketNumber( int n )
    {
      this.lastTransmitVirtualSocketNumber = n;
    }

  public synchronized int getLastTransmitVirtualSocketNumber()
    {
      return lastTransmitVirtualSocketNumber;
    }
  
  public synchronized boolean hasBeenSent()
    {
      return ( lastTransmitVirtualSocketNumber != AUTH_NEVER_SENT );
    }
  
  /**
   * Each call both stamps the time and counts one try, so tryCount equals the number of setLastTry
   * calls made so far.
   */
  public synchronized void setLastTry( long timestamp )
  {
    this.lastTryTimestamp = timestamp;
    this.tryCount++;
  }
  
  public synchronized long getLastTryTimestamp()
  {
    return lastTryTimestamp;
  }

  public synchronized int getTryCount()
  {
    return tryCount;
  }
  
  public PaymentechAuthRequest getRequest()
  {
    return paymentechRequest;
  }
  
  public void setResponsePacket ( byte[] packet )
  {
    responsePacket = packet;
  }
  
  public byte[] getResponsePacket()
  {
    return responsePacket;
  }

  public void setResponseSRC ( short src )
  {
    secondaryReturnCode = src;
  }
  
  public short getResponseSRC()
  {
    return secondaryReturnCode;
  }
	
}
