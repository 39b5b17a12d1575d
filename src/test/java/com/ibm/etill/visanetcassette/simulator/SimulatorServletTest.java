/*
 * Runs the payment server in Jetty with an added HTTPS connector and points the VisaNet cassette
 * at the simulator servlet over that connector. It then pushes orders through approval and deposit
 * and closes a batch. A key store made with keytool serves both as Jetty's key store and as the
 * JVM-wide trust store, so the cassette's client accepts the self-signed certificate. Order
 * matters here. The web app is created before the HTTPS configuration is applied to its Server.
 * The port is read only after start. The cassette is stopped and started after its URL changes.
 */
package com.ibm.etill.visanetcassette.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.Test;

/**
 * The VisaNet cassette through its HTTPS gateway: the payment server with the application's own web.xml, which
 * maps SimulatorServlet, and jetty:run's HTTPS connector (jetty-https.xml) with a key store made here by the
 * JDK's keytool, which the cassette's client trusts through the JDK's JSSE.
 */
public class SimulatorServletTest {

    @Test
    public void ordersApprovedDepositedAndSettledOverHttps() throws Exception {
        PaymentServerTestSupport server = new PaymentServerTestSupport("FrameworkTables.550.txt", "VisaNetTables.550.txt");
        String keyStore = new File(server.dir, "https.p12").getPath();
        // A self-signed key pair for localhost; the SAN entry lets the client's host name check
        // match localhost.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "localhost", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "changeit")
                .inheritIO().start();
        // A nonzero exit means no key store was written, so the test stops before Jetty is pointed
        // at a missing file.
        assertEquals(0, keytool.waitFor());
        // JSSE's default trust manager reads these properties when the default SSL context is
        // first built, so they are set before the server starts and the cassette connects.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("eTill.visaNetTest", "1");   // the simulator answers from the test records

        server.newWebApp(0, null);
        Server jetty = server.context.getServer();
        // jetty-https.xml is loaded from the test class path; the properties put next supply the
        // values it reads.
        XmlConfiguration https = new XmlConfiguration(Resource.newClassPathResource("/jetty-https.xml"));
        https.getProperties().put("jetty.sslContext.keyStorePath", keyStore);
        https.getProperties().put("jetty.sslContext.keyStorePassword", "changeit");
        // Port 0 lets the connector bind any free port, which is read back after the server
        // starts.
        https.getProperties().put("jetty.ssl.port", "0");
        https.configure(jetty);
        server.startServer();
        try {
            // ok compares return codes the same way as this assertEquals on rc, taking the
            // expected codes first.
            assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
            server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "1001", "MERCHANTTITLE", "Shop");
            server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "1001", "CASSETTENAME", "VisaNet",
                    "$CITYCODE", "RALEIGH", "$VISANETMERCHANTNUMBER", "999999999911", "$VISANETMERCHANTNAME", "SHOP",
                    "$MERCHANTLOCATION", "RALEIGH NC ", "$MERCHANTSTATE", "NC", "$TIMEZONEDIFFERENTIAL", "705",
                    "$MERCHANTCATEGORYCODE", "5999", "$COUNTRYCODE", "840");
            server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "1001", "CASSETTENAME", "VisaNet",
                    "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$ACQUIRERBIN", "123456", "$AGENTBANKNUMBER", "1",
                    "$AGENTCHAINNUMBER", "1", "$STORENUMBER", "11", "$TERMINALNUMBER", "9911",
                    "$COMMUNICATIONHOST", "VITAL");
            // The connector at index 1 is taken as the HTTPS one; its local port is known only
            // after startServer, so the cassette URL cannot be set earlier.
            int port = ((ServerConnector) jetty.getConnectors()[1]).getLocalPort();
            server.ok("0 0", "OPERATION", "MODIFYCASSETTE", "CASSETTENAME", "VisaNet",
                    "$VITALURL", "https://localhost:" + port + "/VisaNetSimulator");
            // the cassette takes its URL at START
            server.ok("0 0", "OPERATION", "STOP", "PASSWORD", "secret");
            server.ok("0 0", "OPERATION", "START", "PASSWORD", "secret");

            server.ok("0 0", order("1"));
            server.ok("0 0", order("2"));
            String payments = server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001");
            // the simulator's approval code: T, the minutes and seconds, the sequence number's last digit (1)
            Matcher m = Pattern.compile("approvalCode\" value=\"T\\d{4}1\"").matcher(payments);
            // Calling find twice requires at least two matches, one for each order.
            assertTrue(payments, m.find() && m.find());
            // Splitting on the marker gives one piece more than it has occurrences while text
            // follows the last one: two deposited payments give three pieces, and minus one gives
            // 2.
            assertEquals(payments, 2, payments.split("state=\"payment_deposited\"").length - 1);
            // Closes batch 1, which holds both deposits; the batch query must then show it closed
            // with response code GB.
            server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", "1");
            String batches = server.query("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001");
            assertTrue(batches, batches.contains("state=\"batch_closed\"")
                    && batches.contains("batchRspCode\" value=\"GB\""));

            String[] noExpiry = order("3");
            // Dropping the last two array entries removes $EXPIRY and its value; without them
            // ACCEPTPAYMENT must answer 3 1016 instead of 0 0.
            server.ok("3 1016", Arrays.copyOf(noExpiry, noExpiry.length - 2));
        } finally {
            server.stop();
        }
    }

    /** ACCEPTPAYMENT with approval and deposit; $EXPIRY comes last. */
    private static String[] order(String number) {
        // A flat array of name/value pairs; AMOUNT 1500 with AMOUNTEXP10 -2 gives 1500 × 10^-2 =
        // 15.00. $EXPIRY stays last so a caller can cut it off with Arrays.copyOf.
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", number,
                "AMOUNT", "1500", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "VisaNet",
                "$ACCOUNTNUMBER", "1", "$PAN", "4111111111111111", "$AVS.STREETADDRESS", "1 Main Street",
                "$AVS.POSTALCODE", "27601", "PAYMENTNUMBER", "1", "PAYMENTAMOUNT", "1500", "APPROVEFLAG", "1",
                "DEPOSITFLAG", "1", "$EXPIRY", "203012"};
    }
}
