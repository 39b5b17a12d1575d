package com.ibm.etill.framework.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Hashtable;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample buy page: its form page, the POST to SampleBuyPage and the page it redirects to.
 */
public class SampleBuyPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server80.start();
    }

    @Test
    public void formIsPostedAndTheResultPageShown() throws Exception {
        String form = get("http://localhost/samples/SampleBuyPage.html");
        assertTrue(form, form.contains("action=\"/SampleBuyPage\""));

        Server80.lastOperation = null;
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/SampleBuyPage").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("MERCHANTNUMBER=123456789&%24ACCOUNTNUMBER=&AMOUNT=500&CURRENCY=840&%24BRAND=Visa"
                    + "&%24PAN=5015550000033019&EXPIRYMONTH=12&EXPIRYYEAR=2030"
                    + "&%24SUCCESSURL=%2Fsamples%2FSampleBuySuccess.html&%24FAILUREURL=%2Fsamples%2FSampleBuyFailure.html")
                    .getBytes("ISO8859_1"));
        }
        assertEquals(302, c.getResponseCode());
        assertEquals("ACCEPTPAYMENT", Server80.lastOperation);
        String location = c.getHeaderField("Location");
        assertEquals("http://" + InetAddress.getLocalHost().getHostName() + "/samples/SampleBuyFailure.html", location);
        assertTrue(get(location).contains("not accepted"));
    }

    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * The web application (its own web.xml) on port 80, where the samples look for it, once per
     * JVM, on a fresh Derby database with the framework's and OfflineCard's tables; started with
     * START, with the merchant 123456789 the samples name: OfflineCard account 1 in US dollars
     * taking the brand Visa.
     */
    public static final class Server80 {

        /** OPERATION of the last command the PaymentServlet answered. */
        public static volatile String lastOperation;
        private static Server server;

        public static synchronized void start() throws Exception {
            if (server != null)
                return;
            File dir = Files.createTempDirectory("samples").toFile();
            System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
            String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath().replace("\\", "/") + ";create=true";
            for (String name : new String[] {"Framework", "OfflineCard"}) {
                File script = new File(dir, name + "Tables.txt");
                try (InputStream in = Server80.class.getResourceAsStream("/scripts/" + name + "Tables.550.txt")) {
                    Files.copy(in, script.toPath());
                }
                Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-Dderby.stream.error.file=" + new File(dir, "tablemgr-derby.log"),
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
                    + "wpm.DBjdbcURL=" + dbUrl + "\n"
                    + "wpm.DBOwner=WPM\nwpm.DBUserID=WPM\n"
                    + "wpm.RealmClass=com.ibm.etill.framework.payserverapi.PSDefaultRealm\n"
                    + "wpmRealm.RealmFile=" + realm.getAbsolutePath().replace("\\", "/") + "\n");
            System.setProperty("wpm.debugonly", settings.getAbsolutePath());

            server = new Server(80);
            WebAppContext context = new WebAppContext("001_ibm/src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            context.addFilter(new FilterHolder(new Filter() {
                public void init(FilterConfig config) {
                }

                public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                        throws IOException, ServletException {
                    String operation = req.getParameter("OPERATION");
                    chain.doFilter(req, res);
                    lastOperation = operation;
                }

                public void destroy() {
                }
            }), "/PaymentServlet", EnumSet.of(DispatcherType.REQUEST));
            server.setHandler(context);
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        // the JVM ends anyway
                    }
                }
            });
            ok("START", "PASSWORD", "secret");
            ok("CREATEMERCHANT", "MERCHANTNUMBER", "123456789", "MERCHANTTITLE", "Sample store");
            ok("CREATEPAYSYSTEM", "MERCHANTNUMBER", "123456789", "CASSETTENAME", "OfflineCard");
            ok("CREATEACCOUNT", "MERCHANTNUMBER", "123456789", "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1",
                    "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$BATCHCLOSETIME", "1380");
            ok("CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "123456789", "CASSETTENAME", "OfflineCard",
                    "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "Visa");
        }

        /** Issues a command through the client API as admin/admin and checks that it succeeds. */
        public static PaymentServerResponse ok(String command, String... pairs) throws Exception {
            Hashtable input = new Hashtable();
            for (int i = 0; i < pairs.length; i += 2)
                input.put(pairs[i], pairs[i + 1]);
            PaymentServerClient client = new PaymentServerClient(null, "localhost", 80);
            try {
                PaymentServerResponse response = client.issueCommand(command, input, "admin", "admin");
                assertEquals(command, "0 0", response.getPrimaryRC() + " " + response.getSecondaryRC());
                return response;
            } finally {
                client.close();
            }
        }

        private static void write(File f, String text) throws IOException {
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(text.getBytes("ISO8859_1"));
            }
        }
    }
}
