package com.ibm.etill.bankservachcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.bankservcommon.simulator.BankServSimulator;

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
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the
 * framework's and the cassette's scripts) with the BankServ ACH cassette pointed at
 * BankServSimulator in a second Jetty on this machine, and drives a payment through it.
 */
public class BankServACHCassetteTest {

    private static Server server;
    private static Server simulator;
    private static String servletUrl;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("bankservach").toFile();
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        tableMgr(dir, "FrameworkTables.550.txt", dbUrl);
        tableMgr(dir, "BankServACHTables.550.txt", dbUrl);

        simulator = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(BankServSimulator.class, "/BankServSimulator/*");
        simulator.setHandler(context);
        simulator.start();
        String hostUrl = "http://localhost:" + ((ServerConnector) simulator.getConnectors()[0]).getLocalPort()
                + "/BankServSimulator/FRONT1";
        // the cassette's host, as MODIFYCASSETTE $BANKSERVURL would set it; no retries
        try (Connection c = DriverManager.getConnection(dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE WPM.BANKSERVACHCASSETTE SET BANKSERVURL = ?, CONNECTRETRIES = 0, MAXRETRIES = 0, MAXATTEMPTS = 0")) {
            ps.setString(1, hostUrl);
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

        server = new Server(0);
        WebAppContext webapp = new WebAppContext("001_ibm/src/main/webapp", "/");
        webapp.setDescriptor(BankServACHCassetteTest.class.getResource("/bankserv/web.xml").toString());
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
        if (simulator != null) {
            simulator.stop();
        }
    }

    @Test
    public void paymentThroughSimulator() throws Exception {
        ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "1001", "MERCHANTTITLE", "Shop");
        ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "1001", "CASSETTENAME", "BankServACH",
                "$MERCHANTPIN", "PIN1");
        ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "1001", "CASSETTENAME", "BankServACH",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Checks", "$BATCHCLOSETIME", "2359");

        // amount 100: the simulator's test case 100 approves
        ok("0 0", order("1", "100"));
        ok("0 0", payment("APPROVE", "1", "100"));
        ok("0 0", payment("DEPOSIT", "1", "100"));
        String payments = post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1");
        assertTrue(payments, payments.contains("state=\"payment_deposited\""));
        assertTrue(payments, payments.contains("propertyId=\"approvalCode\" value=\"A100\""));
        assertTrue(payments, payments.contains("referenceNumber=\"R100\""));
        ok("55 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "CREDITNUMBER", "1",
                "AMOUNT", "100");

        // amount 200: declined by the host
        ok("0 0", order("2", "200"));
        ok("0 0", payment("APPROVE", "2", "200"));
        ok("34 1041", payment("DEPOSIT", "2", "200"));

        ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", "1");
        String batches = post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001");
        assertTrue(batches, batches.contains("batchNumber=\"1\""));
        assertTrue(batches, batches.contains("state=\"batch_closed\""));

        // a host that does not answer
        simulator.stop();
        ok("0 0", order("3", "100"));
        ok("0 0", payment("APPROVE", "3", "100"));
        // a kept-alive connection to it fails on reading (30002), a new one on connecting (30001)
        assertTrue(rc(post(payment("DEPOSIT", "3", "100"))).matches("12 3000[12]"));
        ok("12 30001", payment("DEPOSIT", "3", "100"));
    }

    private static String[] payment(String operation, String order, String amount) {
        return new String[] {"OPERATION", operation, "MERCHANTNUMBER", "1001", "ORDERNUMBER", order,
                "PAYMENTNUMBER", "1", "AMOUNT", amount};
    }

    private static String[] order(String number, String amount) {
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "BankServACH",
                "ACCOUNTNUMBER", "1", "$BUYERNAME", "Jane Doe", "$STREETADDRESS", "1 Main Street",
                "$CITY", "Raleigh", "$STATEPROVINCE", "NC", "$POSTALCODE", "27601", "$COUNTRYCODE", "US",
                "$PHONENUMBER", "9195550100", "$CHECKROUTINGNUMBER", "123456789",
                "$CHECKINGACCOUNTNUMBER", "12345678"};
    }

    private static void ok(String expected, String... keywords) throws Exception {
        String xml = post(keywords);
        assertEquals(xml.substring(xml.indexOf("]>") + 2), expected, rc(xml));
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
        try (InputStream in = BankServACHCassetteTest.class.getResourceAsStream("/scripts/" + name)) {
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
