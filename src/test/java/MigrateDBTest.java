/*
 * Builds an old database with TableMgr from the framework script and inserts one order and one
 * payment. It then writes the two files MigrateDB reads from its working directory, runs MigrateDB
 * in a child JVM there, and checks the rows, the view and the configuration value in the new
 * database. Each database is shut down before another JVM uses it, and again after the test has
 * read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** MigrateDB copies a framework database with an order and a payment into a new database. */
public class MigrateDBTest {

    @Test
    public void copiesOrdersAndPaymentsIntoNewDatabase() throws Exception {
        File dir = Files.createTempDirectory("migratedb").toFile();
        String oldDb = new File(dir, "old").getPath();
        String newDb = new File(dir, "new").getPath();
        Object[] r = TableMgrTest.runJava(dir, "TableMgr", TableMgrTest.frameworkScript(),
                "jdbc:derby:" + oldDb + ";create=true", TableMgrTest.DRIVER, "WPM");
        // r[0] is the exit code and r[1] the merged output, which serves as the failure message.
        assertEquals(r[1].toString(), 0, r[0]);

        Connection c = DriverManager.getConnection("jdbc:derby:" + oldDb, "WPM", "");
        Statement s = c.createStatement();
        s.executeUpdate("INSERT INTO ETORDER (MERCHANTNAME, ORDERNUMBER, AMOUNT, CURRENCY, CURRENTSTATE,"
                + " TIMECREATED, ORDERDESCRIPTION) VALUES ('1001', '55', 1250, 840, 1,"
                + " TIMESTAMP('2005-03-01 10:00:00'), X'0A0B')");
        s.executeUpdate("INSERT INTO ETPAYMENT (MERCHANTNAME, ORDERNUMBER, PAYMENTNUMBER, AMOUNT, CURRENTSTATE)"
                + " VALUES ('1001', '55', '1', 1250, 2)");
        c.close();
        TableMgrTest.shutdown(oldDb);

        FileWriter w = new FileWriter(new File(dir, "migratedb.properties"));
        w.write("OldJdbcUrl=jdbc:derby:" + oldDb + "\nOldJdbcDriver=" + TableMgrTest.DRIVER
                + "\nOldAdminUserid=WPM\nOldOwnerUserid=WPM\n"
                + "UDBJdbcUrl=jdbc:derby:" + newDb + ";create=true\nUDBJdbcDriver=" + TableMgrTest.DRIVER
                + "\nUDBAdminUserid=WPM\nUDBOwnerUserid=WPM\n");
        w.close();
        w = new FileWriter(new File(dir, "migratedb.env"));
        // The child's environment file passes on only this JVM's PATH.
        w.write("PATH=" + System.getenv("PATH") + "\n");
        w.close();

        r = TableMgrTest.runJava(dir, "MigrateDB", "-oldpass", "pw", "-newpass", "pw");
        String out = r[1].toString();
        assertTrue(out, out.contains("Migration successful!"));
        // MigrateDB must leave a sql.converted file in its working directory.
        assertTrue(new File(dir, "sql.converted").exists());

        c = DriverManager.getConnection("jdbc:derby:" + newDb, "WPM", "");
        s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT AMOUNT, CURRENCY, TIMECREATED, ORDERDESCRIPTION FROM ETORDER"
                + " WHERE MERCHANTNAME = '1001' AND ORDERNUMBER = '55'");
        assertTrue(rs.next());
        assertEquals(1250, rs.getInt(1));
        assertEquals(840, rs.getInt(2));
        // The timestamp must arrive unchanged; Timestamp.toString adds the .0 fraction.
        assertEquals("2005-03-01 10:00:00.0", rs.getTimestamp(3).toString());
        // The X'0A0B' inserted above is two bytes, so the binary column must keep that length.
        assertEquals(2, rs.getBytes(4).length);
        rs = s.executeQuery("SELECT PAYMENTSTATE FROM ETPAYMENTVIEW WHERE PAYMENTNUMBER = '1'");
        assertTrue(rs.next());
        // The payment's CURRENTSTATE of 2 must show up as PAYMENTSTATE in the view.
        assertEquals(2, rs.getInt(1));
        rs = s.executeQuery("SELECT GROWTH3 FROM ETILLCONFIG");
        assertTrue(rs.next());
        assertEquals("$FV=5.5.0.0", rs.getString(1));
        c.close();
        TableMgrTest.shutdown(newDb);
    }
}
