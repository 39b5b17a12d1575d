/*
 * Drives the sample buy page end to end over real HTTP on port 80. The test fetches the static
 * form, posts its fields to SampleBuyPage without following redirects, and then fetches the page
 * it is sent to. Server80 starts the web application once per JVM and sets up the merchant,
 * payment system, account and brand that the samples need. A filter on PaymentServlet records
 * which command the sample issued.
 */
package com.ibm.etill.framework.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Hashtable;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample buy page: its form page, the POST to SampleBuyPage and the page it redirects to.
 */
public class SampleBuyPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Safe to call from several test classes; only the first call starts anything.
        Server80.start();
    }

    @Test
    public void formIsPostedAndTheResultPageShown() throws Exception {
        // The form page must post to the servlet that the rest of the test calls directly.
        String form = get("http://localhost/samples/SampleBuyPage.html");
        assertTrue(form, form.contains("action=\"/SampleBuyPage\""));

        // Cleared first so that the check below can only pass if this POST reached PaymentServlet.
        Server80.lastOperation = null;
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/SampleBuyPage").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be inspected.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // %24 is the URL encoding of '$', so keys such as %24PAN reach the servlet as $PAN.
            out.write(("MERCHANTNUMBER=123456789&%24ACCOUNTNUMBER=&AMOUNT=500&CURRENCY=840&%24BRAND=Visa"
                    + "&%24PAN=5015550000033019&EXPIRYMONTH=12&EXPIRYYEAR=2030"
                    + "&%24SUCCESSURL=%2Fsamples%2FSampleBuySuccess.html&%24FAILUREURL=%2Fsamples%2FSampleBuyFailure.html")
                    .getBytes("ISO8859_1"));
        }
        assertEquals(302, c.getResponseCode());
        assertEquals("ACCEPTPAYMENT", Server80.lastOperation);
        String location = c.getHeaderField("Location");
        // The redirect is built on the machine's host name rather than localhost, and leads to the
        // failure page.
        assertEquals("http://" + InetAddress.getLocalHost().getHostName() + "/samples/SampleBuyFailure.html", location);
        assertTrue(get(location).contains("not accepted"));
    }

    /**
     * Asserts a 200 first, with the URL as the failure message, then reads the whole body in
     * 4096-byte chunks until read reports the end, and decodes it as UTF-8.
     */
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
        /**
         * Null until start has run; start uses it to run at most once.
         */
        private static PaymentServerTestSupport server;

        public static synchronized void start() throws Exception {
            if (server != null)
                return;
            // Both table scripts are needed, because the account and brand set up below belong to
            // the OfflineCard cassette.
            server = new PaymentServerTestSupport("FrameworkTables.550.txt", "OfflineCardTables.550.txt");
            server.newWebApp(80, null).addFilter(new FilterHolder(new Filter() {
                public void init(FilterConfig config) {
                }

                public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                        throws IOException, ServletException {
                    // The parameter is read before the servlet runs, because once the servlet has
                    // consumed a POST body its form parameters may no longer be readable.
                    String operation = req.getParameter("OPERATION");
                    chain.doFilter(req, res);
                    // Set only after the chain returns, so a non-null value means that
                    // PaymentServlet finished answering the command.
                    lastOperation = operation;
                }

                public void destroy() {
                }
            }), "/PaymentServlet", EnumSet.of(DispatcherType.REQUEST));
            server.startServer();
            // This class has no teardown, so the web application is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        server.stopWebApp();
                    } catch (Exception e) {
                        // the JVM ends anyway
                    }
                }
            });
            // The order matters: each later command names the merchant, cassette or account that
            // an earlier one created, and the engine must be started first.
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
            // pairs alternates keys and values, so an odd count would fail with an index error on
            // the last key.
            Hashtable input = new Hashtable();
            for (int i = 0; i < pairs.length; i += 2)
                input.put(pairs[i], pairs[i + 1]);
            PaymentServerClient client = new PaymentServerClient(null, "localhost", 80);
            try {
                PaymentServerResponse response = client.issueCommand(command, input, "admin", "admin");
                // The command name is the assertion message, so a failure shows which setup step
                // was refused.
                assertEquals(command, "0 0", response.getPrimaryRC() + " " + response.getSecondaryRC());
                return response;
            } finally {
                // Closed in finally, so the connection is released even when the assertion fails.
                client.close();
            }
        }
    }
}
