package com.ibm.etill.framework.payserverapi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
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
 * Starts the web application on a fresh Derby database (tables made by TableMgr) and drives the
 * payment engine through PaymentServlet: START, a START with a wrong password, ABOUT, STOP.
 */
public class PaymentServletTest {

    private static Server server;
    private static String servletUrl;

    @BeforeClass
    public static void startWebApp() throws Exception {
        File dir = Files.createTempDirectory("paymentservlet").toFile();
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";

        // the framework's tables, made by the project's TableMgr in a child JVM (it exits)
        File script = new File(dir, "FrameworkTables.txt");
        try (InputStream in = PaymentServletTest.class.getResourceAsStream("/scripts/FrameworkTables.550.txt")) {
            Files.copy(in, script.toPath());
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "TableMgr", script.getPath(), dbUrl,
                "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                .redirectErrorStream(true).redirectOutput(new File(dir, "tablemgr.log")).start();
        assertEquals(0, p.waitFor());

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

        // the web application's files (/include holds the DTD); its descriptor maps only the
        // servlet under test, so servlets of other parts need not be there to start it
        server = new Server(0);
        WebAppContext context = new WebAppContext("001_ibm/src/main/webapp", "/");
        context.setDescriptor(PaymentServletTest.class.getResource("/core-runtime/web.xml").toString());
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        servletUrl = "http://localhost:" + port + "/PaymentServlet";
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startAboutStop() throws Exception {
        assertEquals("0 0", post("OPERATION=START&PASSWORD=secret"));
        // a second START must give the root password it was started with
        assertEquals("7 515", post("OPERATION=START&PASSWORD=wrong"));
        assertEquals("0 0", post("OPERATION=ABOUT"));
        assertEquals("0 0", post("OPERATION=STOP&PASSWORD=secret"));
    }

    private static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")));
        try (OutputStream out = c.getOutputStream()) {
            out.write((body + "&ETAPIVERSION=3").getBytes("ISO8859_1"));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        String xml = bytes.toString("UTF-8");
        Matcher m = Pattern.compile("<PSApiResult[^>]*primaryRC=\"(-?\\d+)\"[^>]*secondaryRC=\"(-?\\d+)\"").matcher(xml);
        if (!m.find()) {
            throw new AssertionError("no PSApiResult in: " + xml);
        }
        return m.group(1) + " " + m.group(2);
    }

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
