/*
 * Auth requests go to one long-lived AuthIP whose processing runs on a daemon thread started by
 * the constructor, while each settle call builds a fresh data capture object that lives only for
 * that batch. Whether settings were given is the only thing that decides real or loopback mode at
 * construction, so authIP and tcpparms are null together. Both request paths check the shared
 * stopped flag first, then fall back to the request's test record when there is no link or the
 * cassette is in loopback.
 */
package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetCassette;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;

/**
 * VisaNet over TCP/IP: auths through AuthIP (one persistent connection, served by
 * its own thread), each settlement through a new VitalDataCaptureIP or FHMSDataCaptureIP.
 * Without settings (loopback) the test record's response is answered directly.
 */
public class VirtualNetIP extends VirtualNet {

    /**
     * Null only for a link made without settings; authorize reads that null as the loopback case.
     */
    private AuthIP authIP;

    public VirtualNetIP(VisaNetTCPParms tcpparms) {
        super(tcpparms);
        if (tcpparms == null)
            return;
        authIP = new AuthIP(tcpparms);
        // AuthIP's asynchronous processing runs on its own thread; as a daemon thread it does not
        // keep the JVM alive once other threads end.
        Thread t = new Thread("VisaNetAuthIP") {
            public void run() {
                authIP.startAsynchronousProcessing();
            }
        };
        t.setDaemon(true);
        t.start();
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("VisaNet", "Link layer will be communicating with host:  " + tcpparms.getVisaNetHost());
    }

    public VisaNetAuthResponse authorize(VisaNetAuthRequest request, boolean upperLevelRetryRequested)
        throws VisaNetNetworkingException
    {
        // Checked before the loopback test, so a stopped link fails with 30006 even in loopback.
        if (stopped)
            throw new VisaNetNetworkingException((short) 30006);
        // Loopback also applies to a fully set-up link when the cassette-wide flag is on; the
        // AuthIP thread keeps running but gets no requests.
        if (authIP == null || VisaNetCassette.doingLoopback()) {
            try {
                VisaNetTestRecord testRecord = request.getTestRecord();
                // No test parameters means no test record, reported as 30001; an answer that fails
                // to parse becomes 30010.
                if (testRecord == null)
                    throw new VisaNetNetworkingException((short) 30001);
                byte[] rspBytes = testRecord.getResponseBytes(0, 0);
                return request.createResponseObject(rspBytes, 0, rspBytes.length);
            } catch (VisaNetFormatException e) {
                throw new VisaNetNetworkingException((short) 30010);
            }
        }
        return authIP.authorize(request, upperLevelRetryRequested);
    }

    public VisaNetBatchResponse settle(VisaNetBatchRequest request, boolean upperLevelRetryRequested)
        throws VisaNetNetworkingException
    {
        if (stopped)
            throw new VisaNetNetworkingException((short) 30006);
        // Tests tcpparms instead of authIP; the two are null together, so both paths pick loopback
        // in the same cases.
        if (tcpparms == null || VisaNetCassette.doingLoopback()) {
            try {
                VisaNetTestRecord testRecord = request.getTestRecord();
                if (testRecord == null)
                    throw new VisaNetNetworkingException((short) 30001);
                byte[] rspBytes = testRecord.getResponseBytes(0, 0);
                return request.createResponseObject(rspBytes, 0, rspBytes.length);
            } catch (VisaNetFormatException e) {
                throw new VisaNetNetworkingException((short) 30010);
            }
        }
        // One settlement per connection, and the ACK/BEL alternation starts again with each.
        DataCaptureIP dataCapture = tcpparms.getDestIsVisaNet()
            ? (DataCaptureIP) new VitalDataCaptureIP(tcpparms, this)
            : new FHMSDataCaptureIP(tcpparms, this);
        // getDestIsVisaNet is true when no batch host is set, so a single host gets the Vital
        // capture and a separate batch host gets FHMS; the retry flag is passed on unchanged.
        return dataCapture.settle(request, upperLevelRetryRequested);
    }

    public void stop() {
        // The flag is set before AuthIP is stopped, so new requests are refused from then on;
        // authIP is null in loopback.
        super.stop();
        if (authIP != null)
            authIP.stop();
    }

    /**
     * Frames a packet made by getBytes(false, 3, 1) for FHMS: a two-byte length of the
     * rest of the packet, STX, the data and the terminator; no parity and no LRC.
     */
    public static void finalizePacketForFHMS(byte[] packet, byte terminator) {
        // The length counts STX, data and terminator, big-endian; e.g. a 300-byte packet gives 298
        // = 0x012A, so byte 0 is 0x01 and byte 1 is 0x2A.
        int length = packet.length - 2;
        packet[0] = (byte) ((length >> 8) & 0xff);
        packet[1] = (byte) (length & 0xff);
        // Bytes 3 to length-2 hold the data as written by getBytes and are not touched here.
        packet[2] = STX;
        packet[packet.length - 1] = terminator;
    }
}
