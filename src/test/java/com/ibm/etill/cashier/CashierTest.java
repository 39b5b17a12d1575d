package com.ibm.etill.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.clientapi.PaymentServerResponse;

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
import java.util.Base64;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A merchant's program collecting a card payment through the Cashier with the shipped profile
 * (cashier/OfflineCard.profile) from the payment server running in Jetty.
 */
public class CashierTest {

    private static Server server;
    private static int port;
    private static Cashier cashier;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("cashier").toFile();
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        for (String name : new String[] {"Framework", "OfflineCard"}) {
            File script = new File(dir, name + "Tables.txt");
            try (InputStream in = CashierTest.class.getResourceAsStream("/scripts/" + name + "Tables.550.txt")) {
                Files.copy(in, script.toPath());
            }
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "TableMgr", script.getPath(), dbUrl,
                    "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                    .redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
            assertEquals(name + " tables", 0, p.waitFor());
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
        WebAppContext context = new WebAppContext("001_ibm/src/main/webapp", "/");
        context.setDescriptor(CashierTest.class.getResource("/core-runtime/web.xml").toString());
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

        ok("0 0", "OPERATION", "START", "PASSWORD", "secret");
        ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "4001", "MERCHANTTITLE", "Shop");
        ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "4001", "CASSETTENAME", "OfflineCard");
        ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "4001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$BATCHCLOSETIME", "1380");
        ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "4001",
                "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA");

        String profiles = new File(CashierTest.class.getResource("/cashier/OfflineCard.profile").toURI()).getParent();
        cashier = new Cashier(profiles, "localhost", port, "admin", "admin", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            ok("0 0", "OPERATION", "STOP", "PASSWORD", "secret");
            server.stop();
        }
    }

    private static Hashtable order(String orderNumber) {
        Hashtable env = new Hashtable();
        env.put("merchantNumber", "4001");
        env.put("orderNumber", orderNumber);
        env.put("amount", "1999");
        env.put("brand", "VISA");
        env.put("pan", "4111111111111111");
        env.put("expiry", "202812");
        return env;
    }

    @Test
    public void collectPaymentSendsAcceptPayment() throws Exception {
        PaymentServerResponse response = cashier.collectPayment("OfflineCard", null, order("1"));
        assertEquals("0 0", response.getPrimaryRC() + " " + response.getSecondaryRC());
        String xml = ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "4001", "ORDERNUMBER", "1");
        assertEquals("1999", attr(xml, "amount"));
        assertEquals("OfflineCard", attr(xml, "paymentType"));
    }

    @Test
    public void missingParameterIsTracedAndLeftOut() throws Exception {
        final StringBuilder trace = new StringBuilder();
        cashier.setTraceClass(new CashierTrace() {
            public void trace(String classname, String methodname, String message) {
                trace.append(message).append('\n');
            }
        });
        Hashtable env = order("2");
        env.remove("amount");
        PaymentServerResponse response = cashier.collectPayment("OfflineCard", null, env);
        cashier.setTraceClass(null);
        assertTrue(trace.toString(), trace.indexOf("Could not find environment value 'amount'") >= 0);
        assertTrue(trace.toString(), trace.indexOf("Parameter 'AMOUNT' is not being sent") >= 0);
        // the server names the keyword that is missing (AMOUNT: 117)
        assertEquals("3 117", response.getPrimaryRC() + " " + response.getSecondaryRC());
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** POSTs one command as the merchant's program does; asserts its return codes ("rc1 rc2"). */
    private static String ok(String expected, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder("ETAPIVERSION=3");
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(URLEncoder.encode(pairs[i], "ISO8859_1"))
                .append('=').append(URLEncoder.encode(pairs[i + 1], "ISO8859_1"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/PaymentServlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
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
        String xml = bytes.toString("UTF-8");
        assertEquals(xml, expected, attr(xml, "primaryRC") + " " + attr(xml, "secondaryRC"));
        return xml;
    }

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
