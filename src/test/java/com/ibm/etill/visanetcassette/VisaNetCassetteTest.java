package com.ibm.etill.visanetcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.visanetcassette.simulator.VisaNetHostLLSimulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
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
 * and the cassette's scripts) in VisaNet test mode, with the cassette's host set to
 * VisaNetHostLLSimulator on a free local port.
 */
public class VisaNetCassetteTest {

    private static Server server;
    private static String servletUrl;
    private static WebAppContext webapp;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("visanet").toFile();
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        tableMgr(dir, "FrameworkTables.550.txt", dbUrl);
        tableMgr(dir, "VisaNetTables.550.txt", dbUrl);

        int port = startSimulator();
        // the cassette's host, as MODIFYCASSETTE $PORTNUMBER would set it; no retries later
        try (Connection c = DriverManager.getConnection(dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.VISANETCASSETTECFG SET PORTNUMBER = ?, MAXATTEMPTS = 0")) {
            ps.setInt(1, port);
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
        System.setProperty("eTill.visaNetTest", "1");   // test records go with each request

        server = new Server(0);
        webapp = new WebAppContext("001_ibm/src/main/webapp", "/");
        webapp.setDescriptor(VisaNetCassetteTest.class.getResource("/visanet/web.xml").toString());
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        servletUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/PaymentServlet";
        assertEquals("0 0", rc(post("OPERATION", "START", "PASSWORD", "secret")));
    }

    private static int startSimulator() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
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
        main.setDaemon(true);
        main.start();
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
            post("OPERATION", "STOP", "PASSWORD", "secret");
            server.stop();
        }
    }

    @Test
    public void paymentThroughSimulator() throws Exception {
        merchant("1001");

        ok("0 0", order("1", "1500"));
        ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1500", "$TEST.APPROVALCODE", "OK1234");
        assertTrue(body(post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1")).contains("OK1234"));
        ok("0 0", "OPERATION", "DEPOSIT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1500");

        ok("0 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "CREDITNUMBER", "1", "AMOUNT", "500");

        ok("0 0", order("3", "900"));
        ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "3", "PAYMENTNUMBER", "1",
                "AMOUNT", "900");
        ok("0 0", "OPERATION", "APPROVEREVERSAL", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "3", "PAYMENTNUMBER", "1",
                "AMOUNT", "400");

        ok("0 0", order("2", "700"));
        ok("34 1041", "OPERATION", "APPROVE", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1",
                "AMOUNT", "700", "$TEST.AUTHRESPONSECODE", "05", "$TEST.AUTHRESPONSETEXT", "DECLINE         ");

        String batches = body(post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001"));
        Matcher m = Pattern.compile("batchNumber=\"(\\d+)\"").matcher(batches);
        assertTrue(batches, m.find());
        ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", m.group(1));
        assertTrue(body(post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001")).contains("GB"));
    }

    @Test
    public void sampleBuyPageSendsAcceptPayment() throws Exception {
        // the page calls the payment server on port 80; point its client at this test's server
        Object page = webapp.getServletHandler().getServlet("VisaNetSampleBuyPage").getServlet();
        if (page instanceof org.eclipse.jetty.servlet.ServletHolder.Wrapper)
            page = ((org.eclipse.jetty.servlet.ServletHolder.Wrapper) page).getWrapped();
        java.lang.reflect.Field client = page.getClass().getDeclaredField("server");
        client.setAccessible(true);
        client.set(page, new com.ibm.etill.framework.clientapi.PaymentServerClient(null, "localhost",
                ((ServerConnector) server.getConnectors()[0]).getLocalPort()));
        merchant("1002");
        String form = "MERCHANTNUMBER=1002&AMOUNT=1000&CURRENCY=840&%24PAN=4111111111111111&%24ACCOUNTNUMBER=1"
                + "&EXPIRYYEAR=2030&EXPIRYMONTH=12&%24AVS.STREETADDRESS=1+Main+Street&%24AVS.POSTALCODE=27601"
                + "&%24SUCCESSURL=/ok.html&%24FAILUREURL=/failed.html";
        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl.replace("PaymentServlet", "VisaNetSampleBuyPage")).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("ISO8859_1"));
        }
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/ok.html"));
    }

    private static void merchant(String number) throws Exception {
        ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", number, "MERCHANTTITLE", "Shop");
        ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", number, "CASSETTENAME", "VisaNet",
                "$CITYCODE", "RALEIGH", "$VISANETMERCHANTNUMBER", "999999999911", "$VISANETMERCHANTNAME", "SHOP",
                "$MERCHANTLOCATION", "RALEIGH NC ", "$MERCHANTSTATE", "NC", "$TIMEZONEDIFFERENTIAL", "705",
                "$MERCHANTCATEGORYCODE", "5999", "$COUNTRYCODE", "840");
        ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", number, "CASSETTENAME", "VisaNet",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$ACQUIRERBIN", "123456", "$AGENTBANKNUMBER", "1",
                "$AGENTCHAINNUMBER", "1", "$STORENUMBER", "11", "$TERMINALNUMBER", "9911",
                "$COMMUNICATIONHOST", "VITAL");
    }

    private static String[] order(String number, String amount) {
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "VisaNet",
                "ACCOUNTNUMBER", "1", "$ACCOUNTNUMBER", "1", "$PAN", "4111111111111111", "$EXPIRY", "203012",
                "$AVS.STREETADDRESS", "1 Main Street", "$AVS.POSTALCODE", "27601"};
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
        try (InputStream in = VisaNetCassetteTest.class.getResourceAsStream("/scripts/" + name)) {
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
