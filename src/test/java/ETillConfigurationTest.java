/*
 * Seeds a fresh older-server database with one configuration row, then runs the ETillConfiguration
 * CGI against it three ways: once to view the profile, once to update it and check the stored
 * columns, and once with two equal ports to check the refusal. setUp shuts the database down after
 * seeding it, and the update test shuts it down again after reading it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ETillConfiguration CGI program shows the server profile and changes it. */
public class ETillConfigurationTest
{
    private OldServerDb db;
    private String database;

    @Before
    public void setUp() throws Exception
    {
        db = new OldServerDb();
        db.copyResource("eTill.ini");
        db.update("INSERT INTO $$ETILLCONFIG (TILLNAME, ADMINAPIPORT, PAYMENTAPIPORT, ERRORLOGPORT, TRACESETTING, LOGPATH) VALUES (?, ?, ?, ?, ?, ?)",
                  "eTill", 8614, 8611, 8617, 0, db.dir.getPath());
        db.shutdown();
        // The JDBC URL is URL-encoded so it survives as one value inside the query string.
        database = "DATABASE=" + URLEncoder.encode(db.url, "UTF-8") + "&OWNER=ETILL&USERID=ETILL&PASSWORD=pw&PROFILE=ETILL";
    }

    @After
    public void clean()
    {
        OldServerDb.delete(db.dir);
    }

    @Test
    public void showsAndChangesTheServerProfile() throws Exception
    {
        String page = db.run("ETillConfiguration", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + database + "&ACTION=View/Update");
        // 8611 is the payment port seeded in setUp, so the page must be showing the stored row.
        assertTrue(page, page.contains("IBM Payment Server Configuration Update") && page.contains("8611"));

        page = db.run("ETillConfiguration", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + database
            + "&ACTION=UPDATE&AdminAPIPort=9614&PaymentAPIPort=9611&ErrorLogPort=9617&TraceSetting=1&LogPath=" + URLEncoder.encode(db.dir.getPath(), "UTF-8"));
        assertTrue(page, page.contains("IBM Payment Server Configuration Confirmation"));
        Connection c = db.connect();
        ResultSet rs = c.createStatement().executeQuery("SELECT ADMINAPIPORT, PAYMENTAPIPORT, TRACESETTING FROM ETILL.ETILLCONFIG");
        assertTrue(rs.next());
        assertEquals(9614, rs.getInt(1));
        assertEquals(9611, rs.getInt(2));
        assertEquals(1, rs.getInt(3));
        c.close();
        db.shutdown();
    }

    @Test
    public void conflictingPortsAreRefused() throws Exception
    {
        // The admin and payment ports are both 9614, which the program must refuse.
        String page = db.run("ETillConfiguration", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + database
            + "&ACTION=UPDATE&AdminAPIPort=9614&PaymentAPIPort=9614&ErrorLogPort=9617&TraceSetting=0&LogPath=.");
        assertTrue(page, page.contains("Port numbers conflict"));
    }
}
