/*
 * Holds one authorization request that is awaiting a host reply, along with the bookkeeping the
 * retransmit sweep reads and updates: the try count, the time of the last try and the virtual
 * socket that carried it. Another thread fills in either the response packet or the secondary
 * return code and then notifies this object's monitor.
 */
package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;

public class OutstandingAuth   
{
    private static String copyright() {
      return " Licensed Materials - Property of ExampleCo (c) Copyright ExampleCo " +
          "1997, 2001.  All Rights Reserved.  " + 
          " US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";
   }

    private VisaNetAuthRequest visanetRequest;
    private byte[]             responsePacket;
    /**
     * This stays 0 unless the sweep gives up on the auth, which sets it to 30000.
     */
    private short              secondaryReturnCode = 0;
    private int                tryCount = 0;
    private long               lastTryTimestamp = 0;
    public static final int    AUTH_NEVER_SENT = 0;
    /**
     * Zero means never transmitted, and hasBeenSent reads it that way, so a successful transmit
     * must store a nonzero socket number.
     */
    private int                lastTransmitVirtualSocketNumber = 0;

    public OutstandingAuth(VisaNetAuthRequest request) {
         this.visanetRequest = request;
    }

    public synchronized void setLastTransmitVirtualSocketNumber(int n) {
          lastTransmitVirtualSocketNumber = n;
    }
    
    public synchronized int getLastTransmitVirtualSocketNumber() {
        return lastTransmitVirtualSocketNumber;
    }
     
    public synchronized boolean hasBeenSent() {
        return (lastTransmitVirtualSocketNumber != 0);
    }

    // Records the time of a transmit attempt and counts it
    public synchronized void setLastTry(long timestamp) {
        lastTryTimestamp = timestamp;
        ++tryCount;
    }
        
    public synchronized long getLastTryTimestamp() {
        return lastTryTimestamp;
    }
    
    public synchronized int getTryCount() {
        return tryCount;
    }

    public VisaNetAuthRequest getRequest() {
        return visanetRequest;
    }

    public void setResponsePacket(byte[] packet) {
        responsePacket = packet;
    }

    public byte[] getResponsePacket() {
        return responsePacket;
    }

    public void setResponseSRC(short src) {
        secondaryReturnCode = src;
    }

    public short getResponseSRC() {
        return secondaryReturnCode;
    }
}
