package com.ibm.etill.kitcashcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the payment server in Jetty on a fresh Derby database holding the tables of the
 * given scripts (made by TableMgr), started with START; user admin/admin.
 */
public final class TestServer {

    public final String dbUrl;
    public final int port;
    private final Server server;

    /** Makes the database; run is called on it (a JDBC URL) before the server starts. */
    public TestServer(String[] scripts, DbSetup run) throws Exception {
        File dir = Files.createTempDirectory("kitcash").toFile();
        dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        for (String name : scripts) {
            File script = new File(dir, name + "Tables.txt");
            try (InputStream in = TestServer.class.getResourceAsStream("/scripts/" + name + "Tables.550.txt")) {
                Files.copy(in, script.toPath());
            }
            Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "TableMgr",
                    script.getPath(), dbUrl, "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                    .redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
            assertEquals(name + " tables", 0, p.waitFor());
        }
        if (run != null) {
            run.run(dbUrl);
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
        context.setDescriptor(TestServer.class.getResource("/core-runtime/web.xml").toString());
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        ok("0 0", "OPERATION", "START", "PASSWORD", "secret");
    }

    public interface DbSetup {
        void run(String dbUrl) throws Exception;
    }

    public void stop() throws Exception {
        post("OPERATION", "STOP", "PASSWORD", "secret");
        server.stop();
    }

    /** POSTs one command (keyword, value pairs) to the PaymentServlet; returns the reply. */
    public String post(String... pairs) throws Exception {
        StringBuilder body = new StringBuilder("ETAPIVERSION=3");
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(URLEncoder.encode(pairs[i], "ISO8859_1"))
                .append('=').append(URLEncoder.encode(pairs[i + 1], "ISO8859_1"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/PaymentServlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("ISO8859_1"));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    /** Asserts the return codes ("rc1 rc2") of a command and gives back its reply. */
    public String ok(String expected, String... pairs) throws Exception {
        String xml = post(pairs);
        Matcher m = Pattern.compile("<PSApiResult[^>]*primaryRC=\"(-?\\d+)\"[^>]*secondaryRC=\"(-?\\d+)\"").matcher(xml);
        assertTrue(xml, m.find());
        assertEquals(xml, expected, m.group(1) + " " + m.group(2));
        return xml;
    }

    /** The value of the first attribute of that name, or null. */
    public static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1) : null;
    }

    public static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
