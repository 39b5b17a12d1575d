/*
 * Runs the VisaNet cassette end to end against a local host simulator. Class setup builds one
 * shared payment server, starts the simulator on a free port in a daemon thread, writes that port
 * into the cassette's configuration row and starts the server. Tests then send commands as
 * name/value string pairs through server.ok and server.query, checking return codes, stored rows
 * and query output. One test drives the sample buy page over HTTP after swapping its client by
 * reflection, and another feeds AuthSSL a canned gateway response through an overridden send.
 */
package com.ibm.etill.visanetcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.visanetcassette.link.AuthSSL;
import com.ibm.etill.visanetcassette.link.VirtualNet;
import com.ibm.etill.visanetcassette.link.VirtualNetSSL;
import com.ibm.etill.visanetcassette.link.VisaNetSSLResponse;
import com.ibm.etill.visanetcassette.link.VisaNetTCPParms;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.simulator.VisaNetHostLLSimulator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the framework's
 * and the cassette's scripts) in VisaNet test mode, with the cassette's host set to
 * VisaNetHostLLSimulator on a free local port.
 */
public class VisaNetCassetteTest {

    /**
     * Shared by every test. It is created in start and stopped in stop, so merchants and orders
     * made by one test stay visible to the others.
     */
    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void start() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "VisaNetTables.550.txt");

        // The simulator starts first because the configuration update below needs its port.
        int port = startSimulator();
        // the cassette's host, as MODIFYCASSETTE $PORTNUMBER would set it; no retries later
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.VISANETCASSETTECFG SET PORTNUMBER = ?, MAXATTEMPTS = 0")) {
            ps.setInt(1, port);
            // Exactly one configuration row must change; any other count fails the whole class
            // setup.
            assertEquals(1, ps.executeUpdate());
        }

        System.setProperty("eTill.visaNetTest", "1");   // test records go with each request

        // the application's own web.xml, which maps VisaNetSampleBuyPage too
        server.newWebApp(0, null);
        server.startServer();
        // START must give "0 0", the same success string each later ok() call expects.
        assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
    }

    private static int startSimulator() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is then closed so the
        // simulator can bind that port itself.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // The simulator's main is called with no arguments, so its settings are handed over as
        // system properties.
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
        // A daemon thread does not keep the JVM alive after the tests end, and the simulator is
        // never stopped explicitly.
        main.setDaemon(true);
        main.start();
        // Polls up to 50 times at 100 ms intervals, about 5 seconds, until a connection succeeds.
        // The port is returned even if none does, and the first payment then fails.
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("localhost", port).close();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        return port;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void paymentThroughSimulator() throws Exception {
        // Creates merchant 1001, which order() hard-codes.
        merchant("1001");

        // Order 1 covers approval with a forced test approval code that QUERYPAYMENTS must echo,
        // then deposit of the full 1500 and a partial refund of 500.
        server.ok("0 0", order("1", "1500"));
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1500", "$TEST.APPROVALCODE", "OK1234");
        assertTrue(server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1")
                .contains("OK1234"));
        server.ok("0 0", "OPERATION", "DEPOSIT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1500");

        server.ok("0 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "CREDITNUMBER", "1",
                "AMOUNT", "500");

        // Order 3 is approved for 900, then the approval is reversed down to 400.
        server.ok("0 0", order("3", "900"));
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "3", "PAYMENTNUMBER", "1",
                "AMOUNT", "900");
        server.ok("0 0", "OPERATION", "APPROVEREVERSAL", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "3",
                "PAYMENTNUMBER", "1", "AMOUNT", "400");

        // a reversal keeps the order's other approved payment in its authorized total
        String[] twoPayments = Arrays.copyOf(order("4", "1000"), 28);
        // order() returns 26 strings (13 pairs), so copyOf to 28 leaves two null slots. They are
        // filled here to make the order allow two payments.
        twoPayments[26] = "$NUMBEROFPAYMENTS";
        twoPayments[27] = "2";
        server.ok("0 0", twoPayments);
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "4", "PAYMENTNUMBER", "1",
                "AMOUNT", "600");
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "4", "PAYMENTNUMBER", "2",
                "AMOUNT", "300");
        server.ok("0 0", "OPERATION", "APPROVEREVERSAL", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "4",
                "PAYMENTNUMBER", "1", "AMOUNT", "500");
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement(
                     "SELECT TOTALAUTHAMOUNT FROM WPM.VISANETORDER WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ?")) {
            ps.setString(1, "1001");
            ps.setString(2, "4");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // Payment 1 goes from 600 to 500 by reversal and payment 2 stays at 300, so the order
            // total must be 500 + 300 = 800.
            assertEquals(800, rs.getInt(1));
        }

        server.ok("0 0", order("2", "700"));
        // A forced response code 05 with space-padded text makes the approval a decline, which the
        // server reports as "34 1041" instead of "0 0".
        server.ok("34 1041", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1",
                "AMOUNT", "700", "$TEST.AUTHRESPONSECODE", "05", "$TEST.AUTHRESPONSETEXT", "DECLINE         ");

        String batches = server.query("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001");
        // Takes the first batchNumber attribute in the query output. The assert message prints the
        // whole output if none is found.
        Matcher m = Pattern.compile("batchNumber=\"(\\d+)\"").matcher(batches);
        assertTrue(batches, m.find());
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", m.group(1));
        // After the close, the batch query output must contain "GB".
        assertTrue(server.query("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001").contains("GB"));
    }

    @Test
    public void sampleBuyPageSendsAcceptPayment() throws Exception {
        // the page calls the payment server on port 80; point its client at this test's server
        Object page = server.context.getServletHandler().getServlet("VisaNetSampleBuyPage").getServlet();
        // getServlet may return a Jetty wrapper. It is unwrapped so reflection sees the page's own
        // class.
        if (page instanceof org.eclipse.jetty.servlet.ServletHolder.Wrapper)
            page = ((org.eclipse.jetty.servlet.ServletHolder.Wrapper) page).getWrapped();
        // The page's private field "server" is replaced with a client aimed at this test's port.
        java.lang.reflect.Field client = page.getClass().getDeclaredField("server");
        client.setAccessible(true);
        client.set(page, new com.ibm.etill.framework.clientapi.PaymentServerClient(null, "localhost", server.port));
        merchant("1002");
        // Form fields are URL-encoded, with %24 standing for the '$' that starts cassette-specific
        // keys. Merchant 1002 keeps this test apart from the orders of merchant 1001.
        String form = "MERCHANTNUMBER=1002&AMOUNT=1000&CURRENCY=840&%24PAN=4111111111111111&%24ACCOUNTNUMBER=1"
                + "&EXPIRYYEAR=2030&EXPIRYMONTH=12&%24AVS.STREETADDRESS=1+Main+Street&%24AVS.POSTALCODE=27601"
                + "&%24SUCCESSURL=/ok.html&%24FAILUREURL=/failed.html";
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port + "/VisaNetSampleBuyPage")
                .openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked directly.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The form is plain ASCII, so ISO-8859-1 encodes it byte for byte.
            out.write(form.getBytes("ISO8859_1"));
        }
        assertEquals(302, c.getResponseCode());
        // A redirect to $SUCCESSURL rather than $FAILUREURL shows the payment was accepted.
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/ok.html"));
    }

    @Test
    public void modifyWithOneAdvancedKeyKeepsTheOthers() throws Exception {
        // The second MODIFYCASSETTE sets only $MAXATTEMPTS. The query must still show readTimeout
        // 45 and maxRetries 2 from the first call, and attempts stay at 0 as setup left them for
        // the other tests.
        server.ok("0 0", "OPERATION", "MODIFYCASSETTE", "CASSETTENAME", "VisaNet",
                "$READTIMEOUT", "45", "$MAXRETRIES", "2");
        server.ok("0 0", "OPERATION", "MODIFYCASSETTE", "CASSETTENAME", "VisaNet", "$MAXATTEMPTS", "0");
        // the query reads the stored configuration, as a restart does
        String cassette = server.query("OPERATION", "QUERYCASSETTES", "CASSETTENAME", "VisaNet");
        assertEquals(cassette, "45", PaymentServerTestSupport.prop(cassette, "readTimeout"));
        assertEquals(cassette, "2", PaymentServerTestSupport.prop(cassette, "maxRetries"));
    }

    @Test
    public void gatewayAuthAfterAnOverlongFrameReadsTheNextFrame() throws Exception {
        // Raw Hashtables, as the request constructor takes them.
        Hashtable testParameters = new Hashtable();
        testParameters.put("$TEST.APPROVALCODE", "OK5678");
        VisaNetAuthRequest request = new VisaNetAuthRequest(new Hashtable(), testParameters);
        request.setTransactionSequenceNumber(1);
        // The test record builds the approval response bytes carrying approval code OK5678. Both
        // frames are then finalized the same way.
        byte[] good = request.getTestRecord().getResponseBytes(1, 2);
        VirtualNet.finalizePacket(good, (byte) 3);
        byte[] overlong = new byte[1003];   // STX, 1000 data bytes, ETX, LRC
        Arrays.fill(overlong, (byte) 'A');
        VirtualNet.finalizePacket(overlong, (byte) 3);
        // The response body is the overlong frame followed directly by the good frame.
        final byte[] body = Arrays.copyOf(overlong, overlong.length + good.length);
        System.arraycopy(good, 0, body, overlong.length, good.length);

        // The protocol handler property is saved before the gateway is built and restored
        // afterwards, so any value the constructor leaves does not carry into other tests.
        String handlers = System.getProperty("java.protocol.handler.pkgs");
        VirtualNetSSL gateway = new VirtualNetSSL(new VisaNetTCPParms(null, null, null, null, false, false, 0, 0, 1, 0)) {
            // send is overridden to return the canned body as an AUTH response, so no connection
            // is made.
            protected VisaNetSSLResponse send(String requestType, byte[] bytesToSend, String contentType) {
                return new VisaNetSSLResponse("AUTH", "x-data/xact-response", body);
            }
        };
        if (handlers == null)
            System.clearProperty("java.protocol.handler.pkgs");
        else
            System.setProperty("java.protocol.handler.pkgs", handlers);

        // authorize must get past the overlong frame and read the good one; only then is the
        // approval code OK5678.
        assertEquals("OK5678", new AuthSSL(gateway).authorize(request, false).getApprovalCode());
    }

    /**
     * Creates a merchant, its VisaNet pay system and account 1, the account number that order()
     * uses.
     */
    private static void merchant(String number) throws Exception {
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", number, "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", number, "CASSETTENAME", "VisaNet",
                "$CITYCODE", "RALEIGH", "$VISANETMERCHANTNUMBER", "999999999911", "$VISANETMERCHANTNAME", "SHOP",
                "$MERCHANTLOCATION", "RALEIGH NC ", "$MERCHANTSTATE", "NC", "$TIMEZONEDIFFERENTIAL", "705",
                "$MERCHANTCATEGORYCODE", "5999", "$COUNTRYCODE", "840");
        server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", number, "CASSETTENAME", "VisaNet",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$ACQUIRERBIN", "123456", "$AGENTBANKNUMBER", "1",
                "$AGENTCHAINNUMBER", "1", "$STORENUMBER", "11", "$TERMINALNUMBER", "9911",
                "$COMMUNICATIONHOST", "VITAL");
    }

    /**
     * Always uses merchant 1001, so it is valid only after merchant("1001"). Callers may extend
     * the array with more pairs, as the two-payment order does.
     */
    private static String[] order(String number, String amount) {
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "VisaNet",
                "ACCOUNTNUMBER", "1", "$ACCOUNTNUMBER", "1", "$PAN", "4111111111111111", "$EXPIRY", "203012",
                "$AVS.STREETADDRESS", "1 Main Street", "$AVS.POSTALCODE", "27601"};
    }
}
