/*
 * Runs an end-to-end check of the Paymentech link layer against two simulator hosts, each launched
 * in its own JVM. The test starts the PaymentechLLP work loop on a daemon thread and sends an
 * authorization to the auth host. It then builds a one-deposit batch from that response, settles
 * it on the batch host, and requests the response file to confirm it reflects the deposit. Hosts
 * copies the test cases into a temporary directory, starts both simulators there on chosen ports,
 * and blocks until each port accepts connections. Both the link and the hosts are stopped in the
 * finally block, so the child processes are destroyed even when an assertion fails.
 */
package com.ibm.etill.paymentechcassette.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechTCPParms;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechMerchantAccount;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** The two host simulators answer the cassette's own link layer from their test cases. */
public class PaymentechHostSimulatorsTest {

    @Test
    public void authorizeSettleAndFetchResponseFile() throws Exception {
        Hosts hosts = new Hosts();
        // The first TcpipHost is the auth simulator and the second is the batch simulator, both
        // reached through the ports that Hosts picked.
        PaymentechLLP llp = new PaymentechLLP(new PaymentechTCPParms(new TcpipHost("localhost", hosts.authPort),
                new TcpipHost("localhost", hosts.batchPort), false, 2, 5));
        // doYourWork runs the link's loop on its own thread. It is a daemon thread so a loop that
        // never returns cannot keep the test JVM alive, and llp.stop in the finally block ends it.
        Thread loop = new Thread(llp::doYourWork);
        loop.setDaemon(true);
        loop.start();
        try {
            PaymentechMerchantAccount merchant = new PaymentechMerchantAccount("200001", "pidpw", "300001", "sidpw");
            PaymentechAuthTransaction trx = new PaymentechAuthTransaction("00000007", "7", "A",
                    "4111111111111111", "1230", "VI", "Ann Smith", "1 Main St", null, "Springfield", "NY",
                    "12345", "US", null, null, "123", "1", new Long(1000), "840", "100001", null, null);
            PaymentechAuthResponse auth = llp.authorize(new PaymentechAuthRequest(false, null, merchant, trx));
            // These are the values the auth simulator answers with for this request, taken from
            // the test cases copied into TestCaseDir.
            assertEquals("100", auth.getResponseReasonCode());
            assertEquals("TST100", auth.getAuthorizationCode());
            assertEquals("X", auth.getAVSResponseCode());
            assertEquals("M", auth.getSecurityValueResponse());

            // The deposit reuses the response date, authorization code and AVS code from the
            // authorization, so the settled record matches what was approved.
            PaymentechBatchTransaction deposit = new PaymentechBatchTransaction("00000007", "D", "7",
                    new Long(1000), auth.getResponseDate(), "4111111111111111", "1230", "VI", "100",
                    auth.getAuthorizationCode(), auth.getAVSResponseCode(), "840", "100001", "12345", "US", null, null);
            PaymentechBatchRequest batch = new PaymentechBatchRequest("261212", 1000, 1000, 0, merchant,
                    new PaymentechBatchTransaction[] {deposit});
            // This checks the size of the built batch file before it is sent: 6 * 97 + 10 = 592
            // bytes.
            assertEquals(6 * 97 + 10, batch.getBatchFile().length);
            llp.settle(batch);
            // settle can return before the batch host has written its file, so the test waits for
            // 200001.dat before asking for the response file.
            hosts.waitForBatchFile("200001");

            // The response-file request names the same batch value and merchant as the settlement.
            // The checks then find order 00000007 with the reason code and authorization code from
            // the auth step.
            PaymentechRFRResponse rfr = llp.issueRFR(new PaymentechRFRRequest(false, null, "261212", merchant));
            assertTrue(rfr.isGoodRFRResponse());
            assertEquals("00000007", rfr.getFirstMerchantOrderNumber());
            assertEquals("Y", rfr.getDepositFlag("00000007"));
            assertEquals("100", rfr.getResponseReasonCode("00000007"));
            assertEquals("TST100", rfr.getAuthCode("00000007"));
        } finally {
            llp.stop();
            hosts.stop();
        }
    }

    /**
     * Test helper: runs the Paymentech auth and batch host simulators (their mains) in two JVMs,
     * in a temp directory holding the shipped test cases under TestCaseDir, on free ports.
     */
    public static final class Hosts {

        /**
         * This is the working directory of both simulator JVMs; their relative TestCaseDir setting
         * and their log files resolve against it.
         */
        public final File dir;
        public final int authPort;
        public final int batchPort;
        private final Process auth;
        private final Process batch;

        public Hosts() throws Exception {
            dir = Files.createTempDirectory("paymentechhosts").toFile();
            File cases = new File(dir, "TestCaseDir");
            cases.mkdirs();
            // Only these two test cases are copied; each is read from the test classpath under
            // /PaymentechTestCases.
            for (String name : new String[] {"0.xml", "1000.xml"}) {
                try (InputStream in = Hosts.class.getResourceAsStream("/PaymentechTestCases/" + name)) {
                    Files.copy(in, new File(cases, name).toPath());
                }
            }
            // Binding port 0 and releasing it gives each simulator a port that was free a moment
            // before.
            authPort = freePort();
            batchPort = freePort();
            auth = start("PaymentechHostAuthSimulator", authPort);
            batch = start("PaymentechHostBatchSimulator", batchPort);
            // Returns only after both simulators accept connections, so the link's first request
            // does not hit a closed port.
            waitFor(authPort);
            waitFor(batchPort);
        }

        private Process start(String main, int port) throws Exception {
            // The child uses the test's own java binary and classpath. Its -D settings give the
            // port, the test case directory, keep-alive and two receiver threads. Output and
            // errors go to <main>.log in dir.
            return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-DPort=" + port,
                    "-DTestCaseDir=TestCaseDir", "-DKeepAlive", "-DReceiverThreads=2",
                    "com.ibm.etill.paymentechcassette.simulator." + main)
                    .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, main + ".log")).start();
        }

        private static int freePort() throws Exception {
            try (ServerSocket s = new ServerSocket(0)) {
                return s.getLocalPort();
            }
        }

        private static void waitFor(int port) throws Exception {
            // This makes up to 100 attempts 100 ms apart, about 10 s, before failing with an
            // AssertionError.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("localhost", port)) {
                    return;
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            throw new AssertionError("simulator not listening on " + port);
        }

        /** Waits until the batch host has stored the batch file of a presenter. */
        public void waitForBatchFile(String presenterId) throws Exception {
            File f = new File(dir, "TestCaseDir/" + presenterId + ".dat");
            // This polls up to 100 times, about 10 s. If the file never appears the method still
            // returns, and the response-file checks that follow catch it.
            for (int i = 0; i < 100 && !f.exists(); i++) {
                Thread.sleep(100);
            }
            // This pause runs even after the file exists, giving the host time to finish writing
            // it before it is read.
            Thread.sleep(200);
        }

        public void stop() {
            auth.destroy();
            batch.destroy();
        }
    }
}
