package com.ibm.etill.paymentechcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulatorsTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the framework's
 * and the cassette's scripts) with a Paymentech account whose hosts are the two host simulators on
 * free local ports.
 */
public class PaymentechCassetteTest {

    private static PaymentechHostSimulatorsTest.Hosts hosts;
    private static Server server;
    private static String servletUrl;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new PaymentechHostSimulatorsTest.Hosts();
        File dir = Files.createTempDirectory("paymentech").toFile();
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        tableMgr(dir, "FrameworkTables.550.txt", dbUrl);
        tableMgr(dir, "PaymentechTables.550.txt", dbUrl);
        // the hosts, as MODIFYCASSETTE would set them; short timeouts, no retries, quick RFR
        try (Connection c = DriverManager.getConnection(dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.PAYMENTECHCASSETTECFG SET ONLINEPORTNUM = ?,"
                     + " BATCHPORTNUM = ?, READTIMEOUT = 2, MAXRETRIES = 1, MAXATTEMPTS = 0, RFRDELAYTIME = 1")) {
            ps.setInt(1, hosts.authPort);
            ps.setInt(2, hosts.batchPort);
            assertEquals(1, ps.executeUpdate());
        }

        File realm = new File(dir, "PSRealm");
        write(realm, Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")) + "\n");
        File settings = new File(dir, "wpm.properties");
        write(settings, "wpm.DataSource=\n"
                + "wpm.DBDriver=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "wpm.DBjdbcURL=" + dbUrl.replace("\\", "/") + "\n"
                + "wpm.DBOwner=WPM\nwpm.DBUserID=WPM\n"
                + "wpm.RealmClass=com.ibm.etill.framework.payserverapi.PSDefaultRealm\n"
                + "wpmRealm.RealmFile=" + realm.getAbsolutePath().replace("\\", "/") + "\n");
        System.setProperty("wpm.debugonly", settings.getAbsolutePath());
        System.setProperty("eTill.paymentechTest", "1");   // RFR delay in seconds
        System.setProperty("eTill.paymentechNoAuthCheck", "1");   // settle authorizations at once

        server = new Server(0);
        WebAppContext webapp = new WebAppContext("001_ibm/src/main/webapp", "/");
        webapp.setDescriptor(PaymentechCassetteTest.class.getResource("/paymentech/web.xml").toString());
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        servletUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/PaymentServlet";
        assertEquals("0 0", rc(post("OPERATION", "START", "PASSWORD", "secret")));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            post("OPERATION", "STOP", "PASSWORD", "secret");
            server.stop();
        }
        if (hosts != null) {
            hosts.stop();
        }
    }

    @Test
    public void paymentThroughSimulators() throws Exception {
        ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2001", "MERCHANTTITLE", "Shop");
        ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "2001", "CASSETTENAME", "Paymentech",
                "$PRESENTERID", "200001", "$PRESENTERPASSWORD", "pidpw", "$SUBMITTERID", "300001",
                "$SUBMITTERPASSWORD", "sidpw");
        ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "2001", "CASSETTENAME", "Paymentech",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards");
        ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "2001", "CASSETTENAME", "Paymentech",
                "OBJECTNAME", "DIVISION", "$DIVISIONNUMBER", "100001", "$CURRENCY", "840");

        String[] badExpiry = order("9", "1000");
        badExpiry[17] = "203013";   // month 13
        ok("7 1016", badExpiry);
        ok("0 0", order("1", "1000"));
        ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        String payments = body(post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1"));
        assertTrue(payments, payments.contains("propertyId=\"authCode\" value=\"TST100\"")
                && payments.contains("propertyId=\"avsResultCode\" value=\"X\""));
        ok("0 0", "OPERATION", "DEPOSIT", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        ok("0 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "CREDITNUMBER", "1",
                "AMOUNT", "1000");

        ok("0 0", order("2", "5000"));
        ok("34 1041", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1",
                "AMOUNT", "5000");
        ok("0 0", order("3", "5100"));
        ok("12 30000", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "3", "PAYMENTNUMBER", "1",
                "AMOUNT", "5100");

        String batches = body(post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "2001"));
        Matcher m = Pattern.compile("batchNumber=\"(\\d+)\"").matcher(batches);
        assertTrue(batches, m.find());
        ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "2001", "BATCHNUMBER", m.group(1));
        for (int i = 0; i < 50 && !batches.contains("state=\"batch_closed\""); i++) {
            Thread.sleep(200);
            batches = body(post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "2001", "BATCHNUMBER", m.group(1)));
        }
        assertTrue(batches, batches.contains("state=\"batch_closed\"") && batches.contains("\"batch_balanced\""));
        // the response file's answers are recorded
        payments = body(post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1"));
        assertTrue(payments, payments.contains("\"payment_closed\"")
                && payments.contains("propertyId=\"paymentDeposited\" value=\"Y\""));
        String credits = body(post("OPERATION", "QUERYCREDITS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1"));
        assertTrue(credits, credits.contains("\"credit_closed\"")
                && credits.contains("propertyId=\"responseReasonCode\" value=\"100\""));
    }

    private static String[] order(String number, String amount) {
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "2001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "Paymentech",
                "$PAN", "4111111111111111", "$EXPIRY", "203012", "$AVS.STREETADDRESS", "1 Main Street",
                "$AVS.CITY", "Springfield", "$AVS.STATEPROVINCE", "NY", "$AVS.POSTALCODE", "12345",
                "$AVS.COUNTRYCODE", "US", "$CARDVERIFYCODE", "123"};
    }

    private static void ok(String expected, String... keywords) throws Exception {
        String xml = post(keywords);
        assertEquals(body(xml), expected, rc(xml));
    }

    private static String body(String xml) {
        return xml.substring(xml.indexOf("]>") + 2);
    }

    private static String rc(String xml) {
        Matcher m = Pattern.compile("<PSApiResult[^>]*primaryRC=\"(-?\\d+)\"[^>]*secondaryRC=\"(-?\\d+)\"").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1) + " " + m.group(2);
    }

    private static String post(String... keywords) throws Exception {
        StringBuilder body = new StringBuilder("ETAPIVERSION=3");
        for (int i = 0; i < keywords.length; i += 2) {
            body.append('&').append(URLEncoder.encode(keywords[i], "ISO8859_1")).append('=')
                .append(URLEncoder.encode(keywords[i + 1], "ISO8859_1"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("ISO8859_1"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    private static void tableMgr(File dir, String name, String dbUrl) throws Exception {
        File script = new File(dir, name);
        try (InputStream in = PaymentechCassetteTest.class.getResourceAsStream("/scripts/" + name)) {
            Files.copy(in, script.toPath());
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "TableMgr", script.getPath(), dbUrl,
                "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                .redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
        assertEquals(new String(Files.readAllBytes(new File(dir, name + ".log").toPath())), 0, p.waitFor());
    }

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
