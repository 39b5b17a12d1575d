/*
 * Starts the older payment server as a separate process on a fresh database with its own admin and
 * payment ports, and talks to it over sockets through a subclass of ETillSocketAPI. The admin port
 * answers ABOUT, the trace commands and STOP, and requests framed with API version 3 are refused
 * on both ports. Two tests run in this JVM without the server: one checks that the timer drops a
 * deleted timed transaction, and the other loads a sysplex configuration row from an in-memory
 * Derby database. The @After step kills a server that is still running and deletes the database
 * directory.
 */
package com.ibm.etill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.etillos390.Sysplex;
import com.ibm.etill.gui.ETillDatabase;
import com.ibm.etill.gui.ETillSocketAPI;
import com.ibm.etill.supervisor.ServiceThread;
import com.ibm.etill.supervisor.TimeableTransaction;
import com.ibm.etill.supervisor.TimerThread;
import com.ibm.etill.supervisor.WorkItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The older server started on a Derby database made by TableMgr, driven through ETillSocketAPI. */
public class ETillTest
{
    private OldServerDb db;
    private Process server;
    private int adminPort;
    private int paymentPort;

    /** Adds the admin commands the CGI client has no method for, and a command sent with any API version. */
    static class Client extends ETillSocketAPI
    {
        Client(int port) throws Exception { super("localhost", port); }

        /**
         * Sends a bare 15-character command with no keywords through synchronousWrite and returns
         * the primary and secondary return codes.
         */
        short[] admin(String command) throws Exception
        {
            Vector v = new Vector();
            v.addElement(command);
            ReturnCodes rc = synchronousWrite(v);
            return new short[] {rc.primaryRC, rc.secondaryRC};
        }

        /**
         * Writes the request frame by hand so that the ETAPIVERSION value can be anything. The
         * frame is a total length, the 15-character command, then for each keyword the value
         * length, the 16-character keyword and the value.
         */
        short[] sendWithVersion(String command, String version) throws Exception
        {
            String name = "ETAPIVERSION    ", merchant = "MERCHANTNUMBER  ";
            open();
            // The length is the command, two 4-byte length ints, and both keywords with their
            // values. For ACCEPTPAYMENT with version 3 that is 15 + 8 + 16 + 1 + 16 + 1 = 57.
            dos.writeInt(command.length() + 2 * 4 + name.length() + version.length() + merchant.length() + 1);
            dos.writeBytes(command);
            dos.writeInt(1);
            dos.writeBytes(merchant);
            dos.writeBytes("1");
            dos.writeInt(version.length());
            dos.writeBytes(name);
            dos.writeBytes(version);
            dos.flush();
            // The reply codes are read on the same connection before it is closed.
            ReturnCodes rc = read();
            close();
            return new short[] {rc.primaryRC, rc.secondaryRC};
        }
    }

    @Before
    public void start() throws Exception
    {
        db = new OldServerDb();
        adminPort = OldServerDb.freePort();
        paymentPort = OldServerDb.freePort();
        server = db.startServer(adminPort, paymentPort);
    }

    @After
    public void stop() throws Exception
    {
        // A test that ended the server with STOP leaves nothing to kill. Otherwise the process is
        // killed and waited for before its files are deleted.
        if (server != null && server.isAlive())
            server.destroyForcibly().waitFor();
        OldServerDb.delete(db.dir);
    }

    @Test
    public void adminCommandsAnswerAndStopEndsTheServer() throws Exception
    {
        Client admin = new Client(adminPort);
        assertTrue(admin.about().contains("API Version 2"));
        assertEquals(0, admin.admin("TRACEON        ")[0]);
        assertEquals(0, admin.admin("TRACEOFF       ")[0]);
        admin.stop();
        // STOP must make the process exit on its own, with code 0, within 30 seconds.
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }

    @Test
    public void paymentCommandsAreRefusedWithTheCodesReturnCodes() throws Exception
    {
        Client payment = new Client(paymentPort);
        // Only the API version differs from a normal request, and the server answers with primary
        // code 17.
        short[] rc = payment.sendWithVersion("ACCEPTPAYMENT  ", "3");
        assertEquals(17, rc[0]);
        try
        {
            // The client's own frame is accepted, and the refusal comes back as an exception whose
            // message starts with Undefined object.
            payment.acceptPayment("1", "1", "100", "2", "840", "SamplePay", "goods", null, null,
                                  null, null, null, null, null, null);
            fail("merchant 1 has no SamplePay profile");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Undefined object"));
        }
        rc = new Client(adminPort).sendWithVersion("ABOUT          ", "3");
        assertEquals(17, rc[0]);
    }

    @Test
    public void aDeletedTimedTransactionIsNotQueuedForService() throws Exception
    {
        WorkItem item = new WorkItem() { public void doYourWork() {} };
        TimeableTransaction timed = new TimeableTransaction(item, System.currentTimeMillis() + 500);
        TimerThread timer = new TimerThread("test timer");
        // The timer thread is a daemon, so it cannot keep the JVM alive after the test.
        timer.setDaemon(true);
        timer.start();
        timer.addItemToList(timed);
        // The transaction is deleted well before its 500 ms deadline.
        timed.delete();
        // Polls every 100 ms, for at most 10 seconds, until the timer's queue is empty.
        for (long end = System.currentTimeMillis() + 10000; !timer.copyTimeSortedQueue().isEmpty() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue(timer.copyTimeSortedQueue().isEmpty());
        // The deleted item must never have been handed to the service queue.
        assertFalse(ServiceThread.copyServiceQueue().contains(item));
    }

    @Test
    public void aSysplexRowWithNetDispatcherCommunicationLoads() throws Exception
    {
        // With create=true the in-memory database is made on first connect, so the ETSYSPLEX table
        // is created here by hand.
        String url = "jdbc:derby:memory:sysplex;create=true";
        Connection c = DriverManager.getConnection(url, OldServerDb.OWNER, "pw");
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE ETILL.ETSYSPLEX (SYSPLEXFLAG VARCHAR(3), COMMTYPE VARCHAR(4), PAYMENTGROUPNAME VARCHAR(255), ADMINHOSTNAME VARCHAR(255), NDHOSTNAME VARCHAR(255), PLEXNAME VARCHAR(255))");
        st.executeUpdate("INSERT INTO ETILL.ETSYSPLEX VALUES ('YES', 'ND', 'PAY', 'admin.example', 'nd.example', 'PLEX')");
        c.close();
        System.setProperty("eTill.JDBCdriver", OldServerDb.DRIVER);
        // retrieveConfigRecords reads the row through an ETillDatabase opened with the driver
        // named by eTill.JDBCdriver, and the ND communication type must load.
        Sysplex.retrieveConfigRecords(new ETillDatabase(url, OldServerDb.OWNER, OldServerDb.OWNER, "pw"));
        assertEquals("ND", Sysplex.getConfigRecord().getCommType());
    }
}
