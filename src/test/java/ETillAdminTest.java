/*
 * Starts an older server on two free ports and runs the ETillAdmin CGI against its admin port,
 * once for ABOUT and once for SHUTDOWN. It checks the page header and the API version, then checks
 * that the server exits with code 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The ETillAdmin CGI program, run as a web server runs it, against a running older server. */
public class ETillAdminTest
{
    private OldServerDb db;
    private Process server;

    @After
    public void clean() throws Exception
    {
        // Kills the server only when the test left it running, such as after a failed assertion.
        if (server != null && server.isAlive())
            server.destroyForcibly().waitFor();
        OldServerDb.delete(db.dir);
    }

    @Test
    public void aboutThenShutdown() throws Exception
    {
        db = new OldServerDb();
        int adminPort = OldServerDb.freePort();
        server = db.startServer(adminPort, OldServerDb.freePort());
        String target = "&ETILLHOST=localhost&ADMINPORT=" + adminPort;

        String page = db.run("ETillAdmin", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=ACTION=ABOUT&STEP=DOIT" + target);
        assertTrue(page, page.startsWith("Content-Type: text/html"));
        assertTrue(page, page.contains("API Version 2"));

        page = db.run("ETillAdmin", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=ACTION=SHUTDOWN&STEP=DOIT" + target);
        // waitFor returns false if the 30 seconds pass first, which fails the test.
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
