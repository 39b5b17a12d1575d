/*
 * Builds a Derby database with the framework tables in a temporary directory, switches on built-in
 * authentication for user WPM, then serves JdbcConnectTestServlet from an embedded Jetty server
 * and posts its form twice. The right password must show the ETILLCONFIG row and a wrong one the
 * error page. The database is shut down before the servlet first uses it and again in the finally
 * block.
 */
package com.ibm.etill.framework.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** The servlet connects with the form's settings and shows the ETILLCONFIG row, or the error. */
public class JdbcConnectTestServletTest {

    /**
     * The embedded driver runs Derby inside this JVM; the same class name is passed to TableMgr
     * and sent in the servlet form.
     */
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    @Test
    public void showsEtillconfigRowAndRefusesBadPassword() throws Exception {
        File dir = Files.createTempDirectory("jdbctest").toFile();
        String db = new File(dir, "wpmdb").getPath();
        // the framework tables, made by TableMgr (it exits, so it runs in a child JVM)
        String script = new File(getClass().getResource("/scripts/FrameworkTables.550.txt").toURI()).getPath();
        // The child reuses this JVM's java binary and class path; create=true in the URL makes the
        // database, and all child output goes to tablemgr.log in the temporary directory.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "TableMgr", script, "jdbc:derby:" + db + ";create=true",
                DRIVER, "WPM").redirectErrorStream(true).redirectOutput(new File(dir, "tablemgr.log")).start();
        // waitFor blocks until the child exits, so the tables are complete before this JVM opens
        // the database; a nonzero exit code fails the test here.
        assertEquals(0, p.waitFor());
        // user WPM with password "secret" on this database
        Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        Statement s = c.createStatement();
        s.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.WPM', 'secret')");
        // BUILTIN checks logins against the derby.user.* properties set just above.
        s.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
        s.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
        c.close();
        // Shutting down means the next connection boots the database again, now with the
        // authentication properties.
        shutdown(db);

        // Port 0 lets Jetty pick a free port, read back from the connector below.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(JdbcConnectTestServlet.class, "/JdbcConnectTest");
        server.setHandler(context);
        server.start();
        try {
            String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                    + "/JdbcConnectTest";
            String page = post(url, "jdbc:derby:" + db, "secret");
            // The right password must give a page with ETILLHOSTNAME and localhost, as the row
            // made by the script shows them.
            assertTrue(page, page.contains("ETILLHOSTNAME"));
            assertTrue(page, page.contains("localhost"));
            page = post(url, "jdbc:derby:" + db, "wrong");
            // A wrong password must give the error page, whose message mentions authentication.
            assertTrue(page, page.contains("JDBC Connect Test Error Message"));
            assertTrue(page, page.contains("authentication"));
        } finally {
            server.stop();
            // Shutting down in finally releases the database even when an assertion fails.
            shutdown(db);
        }
    }

    /**
     * Sends the form fields CLASS, DATABASE, USERID and PASSWORD and returns the whole answer
     * decoded as UTF-8; the password is appended without URL encoding.
     */
    private static String post(String url, String database, String password) throws Exception {
        String form = "CLASS=" + URLEncoder.encode(DRIVER, "UTF-8")
                + "&DATABASE=" + URLEncoder.encode(database, "UTF-8")
                + "&USERID=WPM&PASSWORD=" + password;
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = con.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // HttpURLConnection throws an IOException here for an error status, so the servlet must
        // answer with success even when it shows an error.
        InputStream in = con.getInputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private static void shutdown(String db) {
        try {
            // Once authentication is on, the shutdown must also log in; Derby signals a successful
            // shutdown by throwing, so the SQLException is swallowed.
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true", "WPM", "secret");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception
        }
    }
}
