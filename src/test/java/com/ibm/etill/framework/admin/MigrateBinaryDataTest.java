/*
 * Tests the MigrateBinaryData admin program and the order-data migrators against embedded Derby
 * databases. The first two tests put clear data in ETBINARYDATA, run the migration, and check the
 * stored rows and the ETKEY key pair. The first runs both the migration and TableMgr as child
 * JVMs. The second calls main in this JVM and then reads the data back through a restarted payment
 * server. The last two tests call FrameworkETillArchive.initialize on a fresh database, run a
 * migrator's execute, and read the table back over a new connection. The shutdown helper releases
 * a database so that a child JVM or a later server can boot it.
 */
package com.ibm.etill.framework.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/**
 * MigrateBinaryData encrypts the clear rows of ETBINARYDATA with the framework key it stores in ETKEY,
 * and the payment server still reads them back.
 */
public class MigrateBinaryDataTest {

    /**
     * Embedded Derby driver class name, passed both to the child TableMgr and to
     * FrameworkETillArchive.initialize.
     */
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Builds the tables, inserts one clear row, migrates it, and then proves the stored bytes
     * decrypt back to the original with the key pair saved in ETKEY.
     */
    @Test
    public void encryptsClearBinaryDataWithStoredKey() throws Exception {
        File dir = Files.createTempDirectory("migratebinary").toFile();
        String db = new File(dir, "wpmdb").getPath();
        // The script is taken from the test classpath and turned into a File, so it must be a
        // plain file on disk, not an entry inside a jar.
        String script = new File(getClass().getResource("/scripts/FrameworkTables.550.txt").toURI()).getPath();
        // The ";create=true" attribute makes Derby create the database at db. TableMgr gets no
        // standard input, so the helper closes its stdin at once.
        Process tm = java(dir, null, "TableMgr", script, "jdbc:derby:" + db + ";create=true", DRIVER, "WPM");
        // The child's output is read to its end before waitFor, so a full output pipe cannot stall
        // the child. It is also the assertion message, so a non-zero exit shows what TableMgr
        // printed.
        String log = new String(readAll(tm), "UTF-8");
        assertEquals(log, 0, tm.waitFor());
        // ISO8859_1 maps each of the 16 characters to one byte, giving the 16 clear bytes that are
        // expected back at the end.
        byte[] card = "4111111111111111".getBytes("ISO8859_1");
        // Without ";create=true" this connection only opens the database that TableMgr already
        // made.
        Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        PreparedStatement ps = c.prepareStatement(
                "INSERT INTO ETBINARYDATA (UNIQUEKEY, SEQUENCENUMBER, DATAUNIT) VALUES ('k1', 0, ?)");
        ps.setBytes(1, card);
        ps.executeUpdate();
        c.close();
        // An embedded Derby database can be booted by only one JVM at a time. It must be shut down
        // here, or the child JVM below could not open it.
        shutdown(db);

        // Two "Y" lines on standard input answer the program's prompts. The arguments are the
        // database path, WPM twice, the database password, the instance password and DB2, in that
        // order.
        Process p = java(dir, "Y\nY\n", "com.ibm.etill.framework.admin.MigrateBinaryData",
                db, "WPM", "WPM", "dbpw", "instancepw", "DB2");
        String out = new String(readAll(p), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        // Beyond exit code 0, the "Success!" text shows that the program ran to its end.
        assertTrue(out, out.contains("Success!"));

        c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        ResultSet rs = c.createStatement().executeQuery(
                "SELECT DATAUNIT, ENCRYPTFLAG FROM ETBINARYDATA WHERE UNIQUEKEY = 'k1'");
        assertTrue(rs.next());
        byte[] stored = rs.getBytes(1);
        // An ENCRYPTFLAG of 1 marks the row as migrated, and the next assertion shows that its
        // bytes are no longer the clear card number.
        assertEquals(1, rs.getInt(2));
        assertFalse(Arrays.equals(card, stored));
        rs = c.createStatement().executeQuery(
                "SELECT KEYPAIR FROM ETKEY WHERE COMPONENTNAME = 'FrameWork' AND KEYTYPE = '3DES'");
        assertTrue(rs.next());
        byte[] keyPair = rs.getBytes(1);
        c.close();
        shutdown(db);

        // PSUtil is set up with the same instance password that was given to MigrateBinaryData,
        // before fromDbFormat converts the stored key bytes.
        PSUtil.initializeClass("instancepw");
        // Bytes 1056 up to 2112 (exclusive) of KEYPAIR, 1056 bytes in all, are converted into the
        // key used for decryption.
        int[] secondKey = PSUtil.fromDbFormat(Arrays.copyOfRange(keyPair, 1056, 2112));
        // With its third argument true, decryptBytes must give back exactly the 16 original bytes.
        assertArrayEquals(card, PSCassetteUtil.decryptBytes(stored, secondKey, true));
    }

    @Test
    public void serverReadsMigratedDataBack() throws Exception {
        PaymentServerTestSupport server = new PaymentServerTestSupport("FrameworkTables.550.txt", "BankServACHTables.550.txt");
        server.startWebApp();
        try {
            // "0 0" is the return-code pair that rc reports for a command that succeeded. Each
            // later command depends on the one before, so they run in this order.
            assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
            assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "3001"));
            assertEquals("0 0", server.rc("OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "3001",
                    "CASSETTENAME", "BankServACH", "$MERCHANTPIN", "PIN1"));
            assertEquals("0 0", server.rc("OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "3001",
                    "CASSETTENAME", "BankServACH", "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Checks"));
            // the order's ORDERDATA5 is kept in ETBINARYDATA
            assertEquals("0 0", server.rc("OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "3001",
                    "ORDERNUMBER", "1", "AMOUNT", "100", "CURRENCY", "840", "AMOUNTEXP10", "-2",
                    "PAYMENTTYPE", "BankServACH", "ACCOUNTNUMBER", "1", "ORDERDATA5", "4111111111111111",
                    "$BUYERNAME", "Jane Doe", "$STREETADDRESS", "1 Main Street", "$CITY", "Raleigh",
                    "$STATEPROVINCE", "NC", "$POSTALCODE", "27601", "$COUNTRYCODE", "US",
                    "$PHONENUMBER", "9195550100", "$CHECKROUTINGNUMBER", "123456789",
                    "$CHECKINGACCOUNTNUMBER", "12345678"));
            // The orderData5 attribute as QUERYORDERS reports it for this order. The same text
            // must appear both before and after the migration.
            String hex = "orderData5=\"34313131313131313131313131313131\"";
            assertTrue(server.query("OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001").contains(hex));
            assertEquals("0 0", server.rc("OPERATION", "STOP", "PASSWORD", "secret"));
            // The web app is stopped before the migration runs, so only the program touches the
            // database.
            server.stopWebApp();

            // the program in this JVM, which holds the embedded database; the root password is the instance's
            InputStream stdin = System.in;
            // Standard input is swapped to feed the two confirmations. The finally block restores
            // it even if main throws, so later tests get the real System.in.
            System.setIn(new ByteArrayInputStream("Y\nY\n".getBytes("UTF-8")));
            try {
                // The fifth argument, the instance password, is "secret", the same password that
                // START uses.
                MigrateBinaryData.main(new String[] {new File(server.dir, "db").getPath(), "WPM", "WPM", "dbpw",
                        "secret", "DB2"});
            } finally {
                System.setIn(stdin);
            }
            try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "")) {
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT MIN(ENCRYPTFLAG), COUNT(*) FROM WPM.ETBINARYDATA");
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(1, rs.getInt(2));
            }

            // a restarted server (its classes loaded anew) takes the new key and reads the data back
            server.startWebApp(true);
            assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
            // The same text comes back as before the migration, so the restarted server decrypts
            // the row with the key stored by the migration.
            assertTrue(server.query("OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001").contains(hex));
            assertEquals("0 0", server.rc("OPERATION", "STOP", "PASSWORD", "secret"));
        } finally {
            // This stops the restarted server, or the first one if an assertion failed before it
            // was stopped.
            server.stopWebApp();
        }
    }

    /**
     * A database error in a later pass of an order-table migration (here an UPDATE whose value does
     * not fit the column) is reported to the caller, and the rows written by earlier passes are not
     * kept.
     */
    @Test
    public void orderMigrationReportsADatabaseErrorAndKeepsNoRow() throws Exception {
        String db = new File(Files.createTempDirectory("migrateorders").toFile(), "wpmdb").getPath();
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true", "WPM", "")) {
            // PAN is VARCHAR(8). "new1" fits, but the 27-character text for order 2 does not, so
            // only the second pass's UPDATE fails.
            c.createStatement().executeUpdate("CREATE TABLE WPM.TESTORDER (ORDERNUMBER INT, PAN VARCHAR(8))");
            c.createStatement().executeUpdate("INSERT INTO WPM.TESTORDER VALUES (1, 'old1'), (2, 'old2')");
        }
        try {
            // The archive is pointed at this database before the migrator is built, and the
            // migrator's passes run on getDb_connection.
            FrameworkETillArchive.initialize(DRIVER, "jdbc:derby:" + db, "WPM", "WPM", "dbpw", "instancepw");
            CassetteOrderEncryptedDataMigrator migrator = new CassetteOrderEncryptedDataMigrator("Test", null, null) {
                private int orderNumber = 0;
                private String pan;

                // Each call moves to the next order and reads its PAN. Availability stays true
                // only while orderNumber is below 2, so a loop that reads while more data is
                // available stops after order 2.
                protected void readData() throws SQLException {
                    ResultSet rs = getDb_connection().createStatement().executeQuery(
                            "SELECT PAN FROM WPM.TESTORDER WHERE ORDERNUMBER = " + (++orderNumber));
                    rs.next();
                    pan = rs.getString(1);
                    setMoreDataAvailable(orderNumber < 2);
                }

                protected void reencryptData() {
                    // the second order's new value does not fit its column, so its UPDATE fails
                    pan = orderNumber == 1 ? "new1" : "new2 longer than the column";
                }

                // Order 1's UPDATE succeeds on the migrator's connection. The check below shows
                // that it was not kept once order 2's UPDATE failed.
                protected void writeData() throws SQLException {
                    PreparedStatement ps = getDb_connection().prepareStatement(
                            "UPDATE WPM.TESTORDER SET PAN = ? WHERE ORDERNUMBER = ?");
                    ps.setString(1, pan);
                    ps.setInt(2, orderNumber);
                    ps.executeUpdate();
                    ps.close();
                }
            };
            try {
                // The migration must end with ETillAbortOperation. Returning normally reaches
                // fail, and any other exception fails the test.
                migrator.execute();
                fail("the failed migration returned normally");
            } catch (ETillAbortOperation expected) {
                // the abort that PaymentsEncryptedDataMigrator passes on to KeyAdmin
            }
            try (Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "")) {
                // A new connection still sees "old1", so the first pass's successful UPDATE was
                // not committed.
                ResultSet rs = c.createStatement().executeQuery("SELECT PAN FROM WPM.TESTORDER WHERE ORDERNUMBER = 1");
                assertTrue(rs.next());
                assertEquals("old1", rs.getString(1));
            }
        } finally {
            // closes the pooled connection too, so a server started later in this JVM opens its own
            shutdown(db);
        }
    }

    /**
     * An OfflineCard order's PAN and expiry, encrypted under the old key, are stored encrypted
     * under the new key after the migration.
     */
    @Test
    public void offlineCardOrderMigrationReencryptsPanAndExpiry() throws Exception {
        String db = new File(Files.createTempDirectory("migrateofflinecard").toFile(), "wpmdb").getPath();
        // These are two separately generated FrameWork 3DES key pairs. Throughout the test, first
        // keys encrypt and second keys decrypt.
        KeyAdmin oldKey = PSUtil.generateKeyAdmin("FrameWork", "3DES");
        KeyAdmin newKey = PSUtil.generateKeyAdmin("FrameWork", "3DES");
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true", "WPM", "")) {
            c.createStatement().executeUpdate("CREATE TABLE WPM.OFFLINECARDORDER (MERCHANTNUMBER VARCHAR(128) NOT NULL,"
                    + " ORDERNUMBER VARCHAR(128) NOT NULL, PAN VARCHAR(254), EXPIRY VARCHAR(254))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO WPM.OFFLINECARDORDER VALUES ('3001', '1', ?, ?)");
            // The PAN and expiry are stored encrypted with the old first key, with lengths 24 and
            // 8 passed to encryptString.
            ps.setString(1, PSCassetteUtil.encryptString("4111111111111111", 24, oldKey.getFirstKey()));
            ps.setString(2, PSCassetteUtil.encryptString("202812", 8, oldKey.getFirstKey()));
            ps.executeUpdate();
        }
        try {
            FrameworkETillArchive.initialize(DRIVER, "jdbc:derby:" + db, "WPM", "WPM", "dbpw", "instancepw");
            // The migrator gets the old second key to read the values and the new first key to
            // write them.
            new OfflineCardOrderEncryptedDataMigrator(oldKey.getSecondKey(), newKey.getFirstKey()).execute();
            try (Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "")) {
                ResultSet rs = c.createStatement().executeQuery("SELECT PAN, EXPIRY FROM WPM.OFFLINECARDORDER");
                assertTrue(rs.next());
                // The value is decrypted with the new second key and trimmed before it is
                // compared.
                assertEquals("4111111111111111",
                        PSCassetteUtil.decryptString(rs.getString(1), newKey.getSecondKey(), true).trim());
                assertEquals("202812", PSCassetteUtil.decryptString(rs.getString(2), newKey.getSecondKey(), true).trim());
            }
        } finally {
            shutdown(db);
        }
    }

    /**
     * Builds "java -cp <this classpath> args..." from the running JVM's java.home, runs it in dir
     * with stderr merged into stdout, and writes any input. Stdin is then closed, so the child
     * sees end of input after the given lines, or at once when input is null.
     */
    private static Process java(File dir, String input, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        if (input != null) in.write(input.getBytes("UTF-8"));
        in.close();
        return p;
    }

    /**
     * Reads the child's merged output until -1, which comes once the child closes its output,
     * normally when it exits.
     */
    private static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = p.getInputStream().read(buf)) != -1;) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /**
     * Derby signals a successful shutdown by throwing SQLException, so the exception is expected.
     */
    private static void shutdown(String db) {
        try {
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception
        }
    }
}
