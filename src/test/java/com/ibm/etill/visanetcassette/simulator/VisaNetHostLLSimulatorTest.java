/*
 * Starts VisaNetHostLLSimulator once for the class on a free local port in a daemon thread, then
 * drives VirtualNetIP, the cassette's TCP/IP link, against it. One test approves, declines,
 * settles and rejects a batch, steering the simulator's answers through $TEST. entries in the
 * request's last table. The other test points the link at a closed port and checks the networking
 * codes raised by authorize and settle. The simulator gets its settings only from system
 * properties, which are set before its main runs.
 */
package com.ibm.etill.visanetcassette.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.visanetcassette.link.VirtualNetIP;
import com.ibm.etill.visanetcassette.link.VisaNetNetworkingException;
import com.ibm.etill.visanetcassette.link.VisaNetTCPParms;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cassette's TCP/IP link against VisaNetHostLLSimulator (Vital) on a free local port. */
public class VisaNetHostLLSimulatorTest {

    /**
     * Found by binding port 0 and closing the socket, so the simulator can bind the same number
     * afterwards.
     */
    private static int port;

    @BeforeClass
    public static void startSimulator() throws Exception {
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        // main is called with no arguments, so these properties are its only settings and must be
        // set before the thread starts.
        System.setProperty("Port", String.valueOf(port));
        System.setProperty("ReceiverThreads", "2");
        System.setProperty("Quiet", "true");
        Thread main = new Thread() {
            public void run() {
                try {
                    VisaNetHostLLSimulator.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        main.setDaemon(true);   // the simulator's threads inherit it and die with the test JVM
        main.start();
        // Polls up to 50 times, 100 ms apart (about 5 s), until a connection succeeds; if none
        // does, the loop just ends and the first request fails instead.
        for (int i = 0; i < 50; i++) {
            try {
                new java.net.Socket("localhost", port).close();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Returns a fresh table on each call, so the approved and the declined requests share no field
     * values.
     */
    private static Hashtable auth(String pan) {
        Hashtable f = new Hashtable();
        f.put("ACQUIRERBIN", "123456");
        f.put("MERCHANTNUMBER", "999999999911");
        f.put("STORE", "0011");
        f.put("TERMINAL", "9911");
        f.put("TRANSACTIONCODE", "54");
        f.put("PAN", pan);
        f.put("EXPIRY", "1230");
        f.put("AMOUNT", "1500");
        return f;
    }

    @Test
    public void authorizesDeclinesAndSettlesThroughTheSimulator() throws Exception {
        // The host is the simulator's port; the other arguments match the closed-port test, so the
        // two differ only in whether anything listens.
        VisaNetTCPParms parms = new VisaNetTCPParms(null, new TcpipHost("localhost", port), null, null,
                                                    true, false, 30, 3, 10, 3);
        VirtualNetIP net = new VirtualNetIP(parms);
        try {
            // Empty for the first authorize, so the simulator approves; the $TEST. entries put
            // into the same table afterwards make the second request decline.
            Hashtable test = new Hashtable();
            VisaNetAuthResponse approved = net.authorize(new VisaNetAuthRequest(auth("4111111111111111"), test), false);
            assertTrue(approved.isApproved());
            assertEquals("00", approved.getResponseCode());
            assertEquals(6, approved.getApprovalCode().length());

            test.put("$TEST.AUTHRESPONSECODE", "05");
            // Padded with spaces to 16 characters; the assertion below expects getResponseText to
            // return it without the padding.
            test.put("$TEST.AUTHRESPONSETEXT", "DECLINE         ");
            VisaNetAuthResponse declined = net.authorize(new VisaNetAuthRequest(auth("4111111111111111"), test), false);
            assertFalse(declined.isApproved());
            assertEquals("DECLINE", declined.getResponseText());

            Hashtable header = new Hashtable();
            header.put("MERCHANTNUMBER", "999999999911");
            header.put("BATCHDATE", "1212");
            header.put("BATCHNUMBER", "7");
            Hashtable detail = new Hashtable();
            detail.put("TRANSACTIONCODE", "54");
            detail.put("PAN", "4111111111111111");
            detail.put("AMOUNT", "1500");
            // Carries the approval code from the approved authorization into the settled detail
            // record.
            detail.put("APPROVALCODE", approved.getApprovalCode());
            Vector details = new Vector();
            details.addElement(detail);
            VisaNetBatchResponse settled = net.settle(new VisaNetBatchRequest(header, details, new Hashtable()), false);
            assertTrue(settled.isGoodBatch());
            // BATCHNUMBER 7 from the header comes back as 007, three digits with zero padding.
            assertEquals("007", settled.getBatchNumber());

            // Only this $TEST. table differs from the good batch; the header and details are
            // reused as they are.
            Hashtable rejected = new Hashtable();
            rejected.put("$TEST.BATCHRESPONSECODE", "RB");
            rejected.put("$TEST.ERRORRECORDNUM", "0003");
            VisaNetBatchResponse bad = net.settle(new VisaNetBatchRequest(header, details, rejected), false);
            assertEquals("RB", bad.getResponseCode());
            assertEquals("0003", bad.getErrorRecordNum());
        } finally {
            net.stop();
        }
    }

    @Test
    public void hostNotListeningGivesNetworkingErrors() throws Exception {
        // Binding and closing a free port leaves a number on which nothing listens.
        ServerSocket s = new ServerSocket(0);
        int closedPort = s.getLocalPort();
        s.close();
        VirtualNetIP net = new VirtualNetIP(new VisaNetTCPParms(null, new TcpipHost("localhost", closedPort), null, null,
                                                                true, false, 30, 3, 10, 3));
        try {
            net.authorize(new VisaNetAuthRequest(auth("4111111111111111"), new Hashtable()), false);
            fail("authorized without a host");
        } catch (VisaNetNetworkingException e) {
            assertEquals(30000, e.getSecondaryReturnCode());   // retries used up
        }
        try {
            // An empty batch is enough, since only the error code raised is checked.
            net.settle(new VisaNetBatchRequest(new Hashtable(), new Vector(), new Hashtable()), false);
            fail("settled without a host");
        } catch (VisaNetNetworkingException e) {
            assertEquals(30001, e.getSecondaryReturnCode());   // no connection
        } finally {
            // Stopped in finally, so the link is shut down even when an expected exception does
            // not come.
            net.stop();
        }
    }
}
