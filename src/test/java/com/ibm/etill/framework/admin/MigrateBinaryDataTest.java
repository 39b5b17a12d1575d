package com.ibm.etill.framework.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/** MigrateBinaryData encrypts the clear rows of ETBINARYDATA with the framework key it stores in ETKEY. */
public class MigrateBinaryDataTest {

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    @Test
    public void encryptsClearBinaryDataWithStoredKey() throws Exception {
        File dir = Files.createTempDirectory("migratebinary").toFile();
        String db = new File(dir, "wpmdb").getPath();
        String script = new File(getClass().getResource("/scripts/FrameworkTables.550.txt").toURI()).getPath();
        Process tm = java(dir, null, "TableMgr", script, "jdbc:derby:" + db + ";create=true", DRIVER, "WPM");
        String log = new String(readAll(tm), "UTF-8");
        assertEquals(log, 0, tm.waitFor());
        byte[] card = "4111111111111111".getBytes("ISO8859_1");
        Connection c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        PreparedStatement ps = c.prepareStatement(
                "INSERT INTO ETBINARYDATA (UNIQUEKEY, SEQUENCENUMBER, DATAUNIT) VALUES ('k1', 0, ?)");
        ps.setBytes(1, card);
        ps.executeUpdate();
        c.close();
        shutdown(db);

        Process p = java(dir, "Y\nY\n", "com.ibm.etill.framework.admin.MigrateBinaryData",
                db, "WPM", "WPM", "dbpw", "instancepw", "DB2");
        String out = new String(readAll(p), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Success!"));

        c = DriverManager.getConnection("jdbc:derby:" + db, "WPM", "");
        ResultSet rs = c.createStatement().executeQuery(
                "SELECT DATAUNIT, ENCRYPTFLAG FROM ETBINARYDATA WHERE UNIQUEKEY = 'k1'");
        assertTrue(rs.next());
        byte[] stored = rs.getBytes(1);
        assertEquals(1, rs.getInt(2));
        assertFalse(Arrays.equals(card, stored));
        rs = c.createStatement().executeQuery(
                "SELECT KEYPAIR FROM ETKEY WHERE COMPONENTNAME = 'FrameWork' AND KEYTYPE = '3DES'");
        assertTrue(rs.next());
        byte[] keyPair = rs.getBytes(1);
        c.close();
        shutdown(db);

        PSUtil.initializeClass("instancepw");
        int[] secondKey = PSUtil.fromDbFormat(Arrays.copyOfRange(keyPair, 1056, 2112));
        assertArrayEquals(card, PSCassetteUtil.decryptBytes(stored, secondKey, true));
    }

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

    private static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = p.getInputStream().read(buf)) != -1;) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void shutdown(String db) {
        try {
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception
        }
    }
}
