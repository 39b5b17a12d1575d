/*
 * Builds a small source database in the old layout, copies it with DBMigrate, and checks the copy.
 * setUp creates the source with TableMgr, inserts one till configuration, a SET cassette, one
 * order and its two messages, and creates an empty destination. Both databases are then shut down
 * before the migration runs. The two tests start the migration either directly with key=value
 * arguments or through SmartGuideRun with the DBMigrateExit exit. Both check the same copied rows
 * with assertCopied, which differ only in the expected hardware crypto ID.
 */
package com.ibm.etill.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.TableMgr;

/** DBMigrate copies a small ss1.0 database into a new one, run directly and through the wizard's DBMigrateExit. */
public class DBMigrateTest
{
    /**
     * Supplies the scratch directory, the process runner whose output the tests check, and the
     * delete in clean.
     */
    private OldServerDb work;
    private String src;
    private String dst;
    private String tables;

    @Before
    public void setUp() throws Exception
    {
        work = new OldServerDb();
        // Both databases are Derby directories inside the scratch directory, so clean can delete
        // them with it.
        src = "jdbc:derby:" + new File(work.dir, "ss10").getPath();
        dst = "jdbc:derby:" + new File(work.dir, "ss12").getPath();
        File ddl = new File(DBMigrateTest.class.getResource("/etill/sql/OldFormatTables.sql").toURI());
        // Arguments: DDL script, the source URL with create=true, the driver class, the user (also
        // the OLD schema) and the password; 0 means that the tables were created.
        assertEquals(0, TableMgr.run(new String[] {ddl.getPath(), src + ";create=true", OldServerDb.DRIVER, "OLD", "pw"}));
        Connection c = DriverManager.getConnection(src, "OLD", "pw");
        // Values are positional and must follow the table's column order; the null becomes a typed
        // SQL NULL in insert.
        insert(c, "INSERT INTO OLD.ETILLCONFIG VALUES (?, ?, ?, ?, ?, ?, ?)", "eTill", 8614, 8611, 8617, (short) 0, ".", null);
        insert(c, "INSERT INTO OLD.ETSETCFG VALUES (?, ?, ?, ?, ?)", "SET", 8620, "application/set-payment", 8621, (short) 0);
        insert(c, "INSERT INTO OLD.ETPAYSYSCFG VALUES (?, ?)", "1", "SET");
        // AMOUNT 2500 with AMOUNTEXP10 -2; assertCopied looks for this 2500 in the copy.
        insert(c, "INSERT INTO OLD.ETORDER (MERCHANTNAME, ORDERNUMBER, SPLITNUMBER, TIMECREATED, AMOUNT, AMOUNTEXP10, SPLITAMOUNT, CURRENCY, PAYMENTTYPE, APPROVEFLAG, DEPOSITFLAG, CURRENTSTATE, ORDERDESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
               "1", "1001", "0", new Timestamp(System.currentTimeMillis()), 2500, -2, 0, (short) 840, "SET", (short) 0, (short) 0, 3, "goods".getBytes());
        // the order's purchase initiation and purchase requests
        String message = "INSERT INTO OLD.ETSETMESSAGES (MERCHANTNAME, ORDERNUMBER, SPLITNUMBER, ACQUIRERBIN, ACQUIRERBUSINESSID, MESSAGETYPE, BRANDID, BIN, TIMERECEIVED, ITEMAMOUNT, UNIQUEKEY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insert(c, message, "1", "1001", "0", "400000", "acq1", (short) 1, "VISA", "4000", new Timestamp(System.currentTimeMillis()), 2500, "k0");
        insert(c, message, "1", "1001", "0", "400000", "acq1", (short) 3, "VISA", "4000", new Timestamp(System.currentTimeMillis()), 2500, "k1");
        c.close();
        // Creates an empty destination owned by NEW; its tables come from the migration's own
        // table script.
        DriverManager.getConnection(dst + ";create=true", "NEW", "pw").close();
        // Both databases are shut down so that the migration run opens them anew, with no
        // connection from this test still holding them.
        shutdown(src);
        shutdown(dst);
        tables = new File(OldServerDb.class.getResource("/etill/sql/DBMigrateTables.sql").toURI()).getPath();
    }

    private static void insert(Connection c, String sql, Object... values) throws SQLException
    {
        // Parameters are 1-based, and a null is sent as a VARCHAR NULL because setObject alone has
        // no type to give it.
        java.sql.PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            if (values[i] == null) ps.setNull(i + 1, java.sql.Types.VARCHAR); else ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
        ps.close();
    }

    private static void shutdown(String url)
    {
        // Derby reports a completed shutdown by throwing SQLException, so the exception is
        // expected and ignored.
        try { DriverManager.getConnection(url + ";shutdown=true"); } catch (SQLException closed) { }
    }

    @After
    public void clean()
    {
        // Shut down before delete so that Derby lets go of the database files.
        shutdown(src);
        shutdown(dst);
        OldServerDb.delete(work.dir);
    }

    /**
     * The migration's output is the assertion message, so a missing row shows what the run
     * printed.
     */
    private void assertCopied(String out, String cryptoID) throws Exception
    {
        Connection c = DriverManager.getConnection(dst, "NEW", "pw");
        ResultSet rs = c.createStatement().executeQuery("SELECT TILLNAME, ADMINAPIPORT FROM NEW.ETILLCONFIG");
        assertTrue(out, rs.next());
        assertEquals(8614, rs.getInt(2));
        rs = c.createStatement().executeQuery("SELECT COMPANYPKGNAME, PAYMENTSYSTEMNAME FROM NEW.ETCASSETTECFG");
        assertTrue(out, rs.next());
        assertEquals("SET", rs.getString(2));
        rs = c.createStatement().executeQuery("SELECT PAYMENTPORT, HWCRYPTOID FROM NEW.ETSETCFG");
        assertTrue(out, rs.next());
        assertEquals(8620, rs.getInt(1));
        // The hardware crypto ID is expected as passed in, or null when it should not be carried
        // over.
        assertEquals(cryptoID, rs.getString(2));
        rs = c.createStatement().executeQuery("SELECT AMOUNT FROM NEW.ETORDER WHERE MERCHANTNAME = '1' AND ORDERNUMBER = '1001'");
        assertTrue(out, rs.next());
        assertEquals(2500, rs.getInt(1));
        rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM NEW.ETSETORDER");
        rs.next();
        // One SET order row is expected for the one source order.
        assertEquals(out, 1, rs.getInt(1));
        c.close();
    }

    @Test
    public void migratesWithItsTwentyFiveArguments() throws Exception
    {
        // The 25 arguments are key=value pairs; with flatfile chosen for the SET and cert stores,
        // their database settings are passed empty.
        String out = work.run("com.ibm.etill.migrate.DBMigrate",
            "destTableLocation=" + tables, "dbJDBCDriver=" + OldServerDb.DRIVER,
            "sourceJDBCURL=" + src, "sourceDBUserID=OLD", "sourceDBOwner=OLD", "sourceDBPassword=pw",
            "destJDBCURL=" + dst, "destDBOwner=NEW", "destDBUserID=NEW", "destDBPassword=pw",
            "setDBType=flatfile", "setFlatFilePath=set", "setDBName=", "setDBOwner=", "setDBUserID=", "setDBPassword=",
            "certDBType=flatfile", "certFlatFilePath=cert", "certDBName=", "certDBOwner=", "certDBUserID=", "certDBPassword=",
            "hardwareCryptoID=card1", "hardwareCryptoPassword=", "certPassword=");
        assertTrue(out, out.contains("Database update complete."));
        assertCopied(out, "card1");
    }

    @Test
    public void wizardExitMigrates() throws Exception
    {
        // Wizard options start with a dash; the exit class and the dbmigrate name come last.
        String out = work.run("sguide.SmartGuideRun", "-destinationtablefile=" + tables, "-jdbcdrivername=" + OldServerDb.DRIVER,
            "-sourcejdbcurl=" + src, "-sourcedatabaseuserid=OLD", "-sourcedatabaseowner=OLD", "-sourcedatabasepassword=pw",
            "-destinationjdbcurl=" + dst, "-destinationdatabaseowner=NEW", "-destinationdatabaseuserid=NEW", "-destinationdatabasepassword=pw",
            "-SETflatfilepath=set", "-CMSflatfilepath=cert", "-crypto=no", "-hardwarecryptoid=card1",
            "com.ibm.etill.migrate.DBMigrateExit", "dbmigrate");
        // The exit must report sg-nop and the migration must finish.
        assertTrue(out, out.contains("DBMigrateExit returned: sg-nop") && out.contains("Database update complete."));
        // no crypto card chosen: the card's ID given earlier is not carried over
        assertCopied(out, null);
    }
}
