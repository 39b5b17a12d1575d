/*
 * Runs BankServSimulator in an in-process Jetty and checks its canned answers, with plain GETs for
 * INIT and HELP and, through BankServClient, an approved debit, a status query, a request on that
 * debit's reference, a declined debit and a report. The client's HTTP parameters are set once in
 * start and are static, so every getClientInstance in the test uses the simulator's FRONT1 and
 * FILERECEIVE URLs. The requests run in order, because the status query and the following request
 * use the id ORD1_1 and the reference R100 that the first debit produces.
 */
package com.ibm.etill.bankservcommon.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.bankservcommon.communications.BankServClient;
import com.ibm.etill.bankservcommon.communications.BankServHttpParms;
import com.ibm.etill.bankservcommon.protocol.BSReportRequest;
import com.ibm.etill.bankservcommon.protocol.BSReportResponse;
import com.ibm.etill.bankservcommon.protocol.BSStatusRequest;
import com.ibm.etill.bankservcommon.protocol.BSStatusResponse;
import com.ibm.etill.bankservcommon.protocol.BSTransactionRequest;
import com.ibm.etill.bankservcommon.protocol.BSTransactionResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs BankServSimulator in Jetty with the shipped BankServSimulator.properties and test response
 * file, and sends it requests through the cassette's BankServClient.
 */
public class BankServSimulatorTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(BankServSimulator.class, "/BankServSimulator/*");
        server.setHandler(context);
        server.start();
        // Ends with a slash, so a command or endpoint name can simply be appended.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/BankServSimulator/";
        BankServClient.setHttpParms(new BankServHttpParms(base + "FRONT1", base + "FILERECEIVE", null, 0, null, null,
                0, 0, 60, 3, 10, 10, true, false));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void answersFromTestResponseFile() throws Exception {
        // INIT comes first; both GETs must return 200 and contain the expected text.
        assertTrue(get("INIT").contains("Reinitialize succeeded"));
        assertTrue(get("HELP").contains("Simuator Help"));

        BankServClient client = BankServClient.getClientInstance();
        try {
            // Amount 100 is answered with response code AA, approval code A100 and reference R100;
            // the later debit of 200 gets DE.
            BSTransactionResponse approved = (BSTransactionResponse) client.sendRequest(debit("ORD1_1", "100"));
            assertEquals("AA", approved.getResponseCode());
            assertEquals("A100", approved.getApprovalCode());
            assertEquals("R100", approved.getTransactionReference());

            BSStatusResponse status = (BSStatusResponse) client.sendRequest(new BSStatusRequest("PIN1", "ORD1_1"));
            assertEquals("AA", status.getResponseCode());
            assertEquals("PENDING", status.getTransactionStatus());

            // Uses the reference R100 returned by the approved debit rather than the ORD1_1 id.
            BSTransactionResponse voided = (BSTransactionResponse) client.sendRequest(new BSTransactionRequest("PIN1", "R100", "100"));
            assertEquals("AA", voided.getResponseCode());

            assertEquals("DE", ((BSTransactionResponse) client.sendRequest(debit("ORD2_1", "200"))).getResponseCode());

            // A report request for "1201" is expected to be answered with the message "Report
            // accepted".
            BSReportResponse report = (BSReportResponse) client.sendRequest(new BSReportRequest("PIN1", "1201"));
            assertEquals("Report accepted", report.getResponseMessage());
        } finally {
            BankServClient.freeClientInstance(client);
        }
    }

    /**
     * Buyer, address and check details are fixed; only the transaction id and the amount vary
     * between calls.
     */
    private static BSTransactionRequest debit(String id, String amount) {
        return new BSTransactionRequest("PIN1", id, "Jane Doe", "1 Main Street", null, "Raleigh", "NC", "27601",
                "US", "9195550100", null, "123456789", "12345678", "101", amount);
    }

    /**
     * Fails the test on any status other than 200, then reads the whole body.
     */
    private static String get(String command) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + command).openConnection();
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[1024];
            // Reads until read returns -1 at end of stream; ISO8859_1 then maps each byte to one
            // char.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("ISO8859_1");
    }
}
