package com.ibm.etill.framework;

import static org.junit.Assert.assertEquals;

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
 * The payment server for a test: a fresh Derby database whose tables the project's TableMgr makes
 * from the named scripts, a realm file with admin/admin, and PaymentServlet in an in-process Jetty.
 */
public class PaymentServerTestSupport {

    public final File dir;
    public final String dbUrl;
    public WebAppContext context;
    public int port;
    private Server server;
    private String servletUrl;

    /**
     * Each instance owns a new temporary directory and database, and the scripts run in the order
     * given.
     */
    public PaymentServerTestSupport(String... scripts) throws Exception {
        dir = Files.createTempDirectory("paymentserver").toFile();
        // derby.log in the test's directory, not the working tree
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        // Forward slashes keep a Windows path usable in the URL and in the properties file;
        // create=true lets the first connection make the database.
        dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath().replace("\\", "/") + ";create=true";
        for (String name : scripts) {
            // TableMgr runs in a child JVM (it exits)
            File script = new File(dir, name);
            try (InputStream in = PaymentServerTestSupport.class.getResourceAsStream("/scripts/" + name)) {
                Files.copy(in, script.toPath());
            }
            File log = new File(dir, name + ".log");
            // The child logs Derby to its own file and exits before the next script runs, which
            // releases the embedded database for the next JVM to open.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dderby.stream.error.file=" + new File(dir, "tablemgr-derby.log"),
                    "-cp", System.getProperty("java.class.path"), "TableMgr", script.getPath(), dbUrl,
                    "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // The TableMgr log is the failure message, so a bad script shows its output.
            assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, p.waitFor());
        }
        File realm = new File(dir, "PSRealm");
        // The realm line is the Base64 of "admin:admin", the same token postAs sends in its Basic
        // header for the default user.
        write(realm, Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")) + "\n");
        File settings = new File(dir, "wpm.properties");
        write(settings, "wpm.DataSource=\n"
                + "wpm.DBDriver=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "wpm.DBjdbcURL=" + dbUrl + "\n"
                + "wpm.DBOwner=WPM\nwpm.DBUserID=WPM\n"
                + "wpm.RealmClass=com.ibm.etill.framework.payserverapi.PSDefaultRealm\n"
                + "wpmRealm.RealmFile=" + realm.getAbsolutePath().replace("\\", "/") + "\n");
        // A JVM-wide setting pointing at this instance's properties, so the last instance made
        // wins.
        System.setProperty("wpm.debugonly", settings.getAbsolutePath());
    }

    /** Starts the web application on a free port; its descriptor maps PaymentServlet alone. */
    public void startWebApp() throws Exception {
        startWebApp(false);
    }

    /**
     * With freshClasses, the web application loads the server's classes anew (its static state
     * too), as a restarted server does; the database engine stays the one of this JVM.
     */
    public void startWebApp(boolean freshClasses) throws Exception {
        newWebApp(0, "/core-runtime/web.xml");
        // Parent-first loading shares this JVM's classes; child-first with the extra class path
        // makes the web application load its own copies.
        context.setParentLoaderPriority(!freshClasses);
        if (freshClasses) {
            // The class path entry holding ETill, that is, the server's compiled classes.
            context.setExtraClasspath(
                    new File(ETill.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        startServer();
    }

    /**
     * Makes, not starts, the web application on port (0: a free one) with the descriptor resource
     * (null: the application's own WEB-INF/web.xml); startServer starts it.
     */
    public WebAppContext newWebApp(int port, String descriptor) {
        // Port 0 lets the system choose, and the real port is known only after startServer.
        server = new Server(port);
        // A relative path, so tests must run from the directory that contains 001_ibm.
        context = new WebAppContext("001_ibm/src/main/webapp", "/");
        if (descriptor != null) {
            context.setDescriptor(PaymentServerTestSupport.class.getResource(descriptor).toString());
        }
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        return context;
    }

    public void startServer() throws Exception {
        server.start();
        // The single connector that Server(port) made, read after start, once a port has been
        // bound.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        servletUrl = "http://localhost:" + port + "/PaymentServlet";
    }

    /** Starts the web application, then the payment engine: START with the root password. */
    public void start() throws Exception {
        startWebApp();
        assertEquals("0 0", rc("OPERATION", "START", "PASSWORD", "secret"));
    }

    /** STOP, then the web application. */
    public void stop() throws Exception {
        // The STOP return codes are not checked; only an HTTP status other than 200 fails.
        post("OPERATION", "STOP", "PASSWORD", "secret");
        stopWebApp();
    }

    public void stopWebApp() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Posts OPERATION and keyword pairs as admin; answers the reply's XML. */
    public String post(String... keywords) throws Exception {
        return postAs("admin:admin", keywords);
    }

    /** Posts as the given "user:password"; answers the reply's XML. */
    public String postAs(String user, String... keywords) throws Exception {
        // Every request starts with ETAPIVERSION=3. Keywords come as name/value pairs, and an odd
        // count fails with an index out of bounds.
        StringBuilder body = new StringBuilder("ETAPIVERSION=3");
        for (int i = 0; i < keywords.length; i += 2) {
            // Names and values are form-encoded in ISO8859_1, the same charset the body is written
            // in.
            body.append('&').append(URLEncoder.encode(keywords[i], "ISO8859_1")).append('=')
                .append(URLEncoder.encode(keywords[i + 1], "ISO8859_1"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(servletUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO8859_1")));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("ISO8859_1"));
        }
        // Any status but 200 fails here, before the body is read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        // The reply is decoded as UTF-8, unlike the request.
        return bytes.toString("UTF-8");
    }

    /** Posts as admin, asserts the reply's return codes ("primary secondary") and answers the reply. */
    public String ok(String expected, String... keywords) throws Exception {
        String xml = post(keywords);
        assertEquals(xml, expected, rcOf(xml));
        return xml;
    }

    /** The reply's return codes as "primary secondary". */
    public String rc(String... keywords) throws Exception {
        return rcOf(post(keywords));
    }

    public String rcAs(String user, String... keywords) throws Exception {
        return rcOf(postAs(user, keywords));
    }

    private static String rcOf(String xml) {
        // primaryRC must come before secondaryRC in the PSApiResult tag, and both may be negative.
        Matcher m = Pattern.compile("<PSApiResult[^>]*primaryRC=\"(-?\\d+)\"[^>]*secondaryRC=\"(-?\\d+)\"").matcher(xml);
        if (!m.find()) {
            throw new AssertionError("no PSApiResult in: " + xml);
        }
        return m.group(1) + " " + m.group(2);
    }

    /** The reply's XML after its inline DTD. */
    public String query(String... keywords) throws Exception {
        String xml = post(keywords);
        return xml.substring(xml.indexOf("]>") + 2);
    }

    /** The value of the first attribute of that name in a reply, or null. */
    public static String attr(String xml, String name) {
        // The name is used as a regular expression, and \b keeps it from matching the end of a
        // longer attribute name. Only the first match counts, so with several rows the first row's
        // value is answered.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1) : null;
    }

    /** The value of the first cassette property of that id in a reply, or null. */
    public static String prop(String xml, String id) {
        // Expects the value attribute right after propertyId, with one space between them.
        Matcher m = Pattern.compile("propertyId=\"" + id + "\" value=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
