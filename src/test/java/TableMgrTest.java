/*
 * Runs TableMgr in a child JVM on a script and a new embedded Derby database, then opens the
 * database in this JVM to check what the script created. The helpers runJava, readAll,
 * frameworkScript and shutdown, and the DRIVER constant, are package-visible and shared with
 * MigrateDBTest. The second test feeds a script with one bad statement and expects the run to
 * report it, still exit with 0, and carry on with the statements after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** TableMgr runs a table script against a new embedded Derby database (in a child JVM, as it exits). */
public class TableMgrTest {

    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /** Runs a main class in a child JVM; returns {exit code, stdout+stderr}. */
    static Object[] runJava(File dir, String... args) throws Exception {
        // The child JVM is this JVM's java binary with the same classpath, followed by the main
        // class and its arguments.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // The child runs in dir, and its stderr is merged into the output that is read back.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // All output is read before waitFor so the child never blocks on a full pipe; it is
        // decoded as UTF-8.
        String out = new String(readAll(in), "UTF-8");
        return new Object[] {Integer.valueOf(p.waitFor()), out};
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static String frameworkScript() throws Exception {
        // new File(URI) accepts only a file: URI, so the script must sit in a directory on the
        // classpath, not inside a jar.
        return new File(TableMgrTest.class.getResource("/scripts/FrameworkTables.550.txt").toURI()).getPath();
    }

    static void shutdown(String dbPath) {
        try {
            DriverManager.getConnection("jdbc:derby:" + dbPath + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception
        }
    }

    @Test
    public void createsFrameworkTablesFromScript() throws Exception {
        File dir = Files.createTempDirectory("tablemgr").toFile();
        String db = new File(dir, "wpmdb").getPath();
        Object[] r = runJava(dir, "TableMgr", frameworkScript(), "jdbc:derby:" + db + ";create=true", DRIVER, "WPM");
        assertEquals(r[1].toString(), 0, r[0]);
        assertTrue(r[1].toString(), r[1].toString().contains("Database update complete"));
        assertTrue(r[1].toString(), !r[1].toString().contains("Failed to execute"));

        // Loads the embedded driver into this JVM before its first getConnection.
        Class.forName(DRIVER);
        Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT ETILLHOSTNAME, GROWTH3 FROM WPM.ETILLCONFIG");
        assertTrue(rs.next());
        assertEquals("localhost", rs.getString(1));
        assertEquals("$FV=5.5.0.0", rs.getString(2));
        rs = s.executeQuery("SELECT UserName, Roles FROM WPM.ETUSERPERMVIEW");
        assertTrue(rs.next());
        assertEquals("YWRtaW4=", rs.getString(1));
        // Each name is queried once, which fails the test if that table or view does not exist.
        for (String t : new String[] {"ETORDER", "ETPAYMENT", "ETCREDIT", "ETBATCH", "ETKEY", "ETBINARYDATA",
                "ETORDERVIEW31", "ETPAYMENTVIEW", "ETBATCHPAYMENTVIEW", "ETMAXBATCHVIEW"}) {
            s.executeQuery("SELECT COUNT(*) FROM WPM." + t).close();
        }
        c.close();
        shutdown(db);
    }

    @Test
    public void badStatementIsReportedAndTheRestRuns() throws Exception {
        File dir = Files.createTempDirectory("tablemgr").toFile();
        String db = new File(dir, "baddb").getPath();
        File script = new File(dir, "bad.txt");
        FileWriter w = new FileWriter(script);
        // Three statements: a table, an invalid statement, and an insert into the table.
        w.write("CREATE TABLE $$DB_OWNER$$T1 (A INTEGER);\nCREATE TABLE BAD (;\nINSERT INTO $$DB_OWNER$$T1 VALUES (7);\n");
        w.close();
        Object[] r = runJava(dir, "TableMgr", script.getPath(), "jdbc:derby:" + db + ";create=true", DRIVER, "OWN");
        String out = r[1].toString();
        assertEquals(out, 0, r[0]);
        assertTrue(out, out.contains("Failed to execute SQL command successfully..."));
        // The report repeats the text of the failing statement.
        assertTrue(out, out.contains("Command statement: CREATE TABLE BAD ("));

        Connection c = DriverManager.getConnection("jdbc:derby:" + db, "OWN", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT A FROM OWN.T1");
        assertTrue(rs.next());
        // The insert after the bad statement ran, and $$DB_OWNER$$T1 ended up as table OWN.T1.
        assertEquals(7, rs.getInt(1));
        c.close();
        shutdown(db);
    }
}
