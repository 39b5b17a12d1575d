/*
 * Periodically walks the shared table of outstanding authorizations and resends the ones that went
 * out on an older virtual socket, got no answer within 35 seconds, or failed an earlier send. It
 * gives up on an auth once three tries are spent. performRetransmitAndTimeoutSweep drives the walk
 * and runs it at most about once a second. A given-up auth gets secondary return code 30000 and
 * its waiting thread is notified. A resent auth goes out through the AuthSenderInterface and is
 * stamped with the current socket number.
 */
package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.VisaNetReturnCodes;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetRecord;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class InterleavedAuthRetransmitter 
    implements VisaNetConstants, VisaNetLLPConstants, VisaNetReturnCodes
{
    private static String copyright() {
      return " Licensed Materials - Property of ExampleCo (c) Copyright ExampleCo " +
          "1997, 2001.  All Rights Reserved.  " + 
          " US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";
   }

    private AuthSenderInterface authSender;
    private ReconnectableVisaNetClientSocket rSocket;
    private OutstandingAuthList outstandingAuthList;
    private boolean isDestVisaNet;
    
    private long lastChecked = 0;
    private static final int CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS = 1000;
    private static final int RETRANSMIT_ON_SAME_SOCKET_IF_NO_RESPONSE_IN_MILLIS = 35*1000;

    public InterleavedAuthRetransmitter(AuthSenderInterface authSender, 
                                        ReconnectableVisaNetClientSocket rSocket, 
                                        OutstandingAuthList outstandingAuthList,
                                        boolean isDestVisaNet) 
    {
        this.authSender = authSender;
        this.rSocket = rSocket;
        this.outstandingAuthList = outstandingAuthList;
        this.isDestVisaNet = isDestVisaNet;
    }

    // The call to this method is synchronized so that only one thread
    // will ever get into the method body at once.
    // For performance reasons, we also check for a necessary sweep based
    // on a timed basis.
    public synchronized void performRetransmitAndTimeoutSweep() {
        long currentTime = System.currentTimeMillis();
        // lastChecked starts at 0, so the first call always sweeps. For example, a call at 5000 ms
        // with lastChecked 4500 is skipped because 500 is not over 1000, while a call at 5600 runs
        // the sweep.
        if((currentTime - lastChecked) > CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS) {
            lastChecked = currentTime;
            doTheSweep();
        }
    }

    private void doTheSweep() {
           // get a list of outstanding auths we need to remove
           ArrayList oasToRemove = new ArrayList(100);

           Enumeration enumeration = outstandingAuthList.keys();

           while (enumeration.hasMoreElements()) {
             Integer tsn = (Integer)enumeration.nextElement();
             // An auth qualifies in two cases. The first is that it was sent and either its socket
             // number is below the current one (the socket has reconnected since) or its last try
             // is over 35 seconds old. The second is that it was never sent but has a try count
             // above AUTH_NEVER_SENT, meaning an earlier send failed. An unsent auth with zero
             // tries is left alone.
             OutstandingAuth oa = (OutstandingAuth)outstandingAuthList.get(tsn);

             // Retransmit the outstanding auth if it was sent on an older
             // socket, if we've waited too long for a response, or if an
             // earlier attempt failed to send it

            if((oa.hasBeenSent() && 
               (((oa.getLastTransmitVirtualSocketNumber() < rSocket.getVirtualSocketNumber())) 
                         || (System.currentTimeMillis() - oa.getLastTryTimestamp() > RETRANSMIT_ON_SAME_SOCKET_IF_NO_RESPONSE_IN_MILLIS)))
                 || (!oa.hasBeenSent() && (oa.getTryCount() > OutstandingAuth.AUTH_NEVER_SENT))) {
                // setLastTry counts every attempt, failed or not, so an auth at 3 tries is
                // abandoned. It gets code 30000, its waiter is woken (notify needs the monitor of
                // oa held), and its key is queued for removal.
                if (oa.getTryCount() >= 3) {
                   if(Trace.isAnyoneTracing()) {
                       Trace.traceDebug("VisaNet","Auth retry limit exceeded for auth w/ trans seq # " +
                        oa.getRequest().getTransactionSequenceNumber());
                   }
                   oa.setResponseSRC((short) 30000);
                   synchronized(oa) { oa.notify(); }
                   oasToRemove.add(tsn);
                } else {
                   // Trace and try to retransmit the auth
                   if(Trace.isAnyoneTracing()) {
                       Trace.traceDebug("VisaNet","Retransmitting auth with trans seq # " +
                        oa.getRequest().getTransactionSequenceNumber());
                   }
                   
                   try {
                     // Set retry to on, then get the auth packet and testRecord
                     // bytes just as the auth sender process would do.
                     VisaNetAuthRequest request = oa.getRequest();
                     // Retry state is set only after an earlier transmit succeeded, so an auth
                     // whose first send failed goes out as a first attempt.
                     if(oa.hasBeenSent()) {
                         request.setRetryStateOn(true);
                     }
                     byte[] authPacket = null;
                     // The auth record and the optional test record are rendered and framed per
                     // destination. VisaNet uses getBytes(false,1,2) with finalizePacket, the
                     // other host uses getBytes(false,3,1) with finalizePacketForFHMS. A missing
                     // test record is passed as null.
                     if(isDestVisaNet) {
                         authPacket = request.getAuthRequestRecord().
                                                   getBytes(false,1,2);
                         VirtualNetIP.finalizePacket(authPacket, (byte) 3);
                     }
                     else {
                         authPacket = request.getAuthRequestRecord().
                                                   getBytes(false,3,1);
                         VirtualNetIP.finalizePacketForFHMS(authPacket, (byte) 3);
                     }
                     
                     byte[] testPacket = null;
                     VisaNetRecord rec = request.getTestRecord();
                     
                     if(isDestVisaNet) {
                         if(rec != null) {
                             testPacket = rec.getBytes(false,1,2);
                         }
                     
                         if(testPacket != null) {
                            VirtualNetIP.finalizePacket(testPacket, (byte) 3);
                         }
                     }
                     else {
                         if(rec != null) {
                             testPacket = rec.getBytes(false,3,1);
                         }
                     
                         if(testPacket != null) {
                            VirtualNetIP.finalizePacketForFHMS(testPacket, (byte) 3);
                         }
                     }

                     authSender.transmitAuth(authPacket, testPacket);
                     // The socket is stamped only once transmitAuth returns, so a failed send
                     // leaves hasBeenSent unchanged for the next sweep.
                     oa.setLastTransmitVirtualSocketNumber(rSocket.getVirtualSocketNumber());
                   }
                   catch (VisaNetNetworkingException e) {
                       if(Trace.isAnyoneTracing()) {
                               Trace.traceDebug("VisaNet","Retransmission failed.  If the retry count is not " +
                               "exhausted, a retransmit will occur on the next sweep.");
                       }
                   }

                   // This runs after success or failure, restarting the 35 second wait.
                   oa.setLastTry(System.currentTimeMillis());
                }
             }
           }
           
           // Remove all outstanding auth objects that we need to remove
           Iterator iter = oasToRemove.iterator();
           // Removal waits until the key walk ends, so the list is not changed while it is being
           // enumerated.
           while(iter.hasNext()) {
               Integer tsn = (Integer)iter.next();
               outstandingAuthList.remove(tsn);
           }
    }

}
