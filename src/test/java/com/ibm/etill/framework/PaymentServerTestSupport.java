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
    private Server server;
    private String servletUrl;

    public PaymentServerTestSupport(String... scripts) throws Exception {
        dir = Files.createTempDirectory("paymentserver").toFile();
        dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath().replace("\\", "/") + ";create=true";
        for (String name : scripts) {
            // TableMgr runs in a child JVM (it exits)
            File script = new File(dir, name);
            try (InputStream in = PaymentServerTestSupport.class.getResourceAsStream("/scripts/" + name)) {
                Files.copy(in, script.toPath());
            }
            File log = new File(dir, name + ".log");
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "TableMgr", script.getPath(), dbUrl,
                    "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM")
                    .redirectErrorStream(true).redirectOutput(log).start();
            assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, p.waitFor());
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
    }

    /** Starts the web application; its descriptor maps PaymentServlet alone. */
    public void startWebApp() throws Exception {
        startWebApp(false);
    }

    /**
     * With freshClasses, the web application loads the server's classes anew (its static state
     * too), as a restarted server does; the database engine stays the one of this JVM.
     */
    public void startWebApp(boolean freshClasses) throws Exception {
        server = new Server(0);
        WebAppContext context = new WebAppContext("001_ibm/src/main/webapp", "/");
        context.setDescriptor(PaymentServerTestSupport.class.getResource("/core-runtime/web.xml").toString());
        context.setParentLoaderPriority(!freshClasses);
        if (freshClasses) {
            context.setExtraClasspath(
                    new File(ETill.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        server.setHandler(context);
        server.start();
        servletUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/PaymentServlet";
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
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO8859_1")));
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

    /** The reply's return codes as "primary secondary". */
    public String rc(String... keywords) throws Exception {
        return rcOf(post(keywords));
    }

    public String rcAs(String user, String... keywords) throws Exception {
        return rcOf(postAs(user, keywords));
    }

    private static String rcOf(String xml) {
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

    private static void write(File f, String text) throws Exception {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO8859_1")) {
            w.write(text);
        }
    }
}
