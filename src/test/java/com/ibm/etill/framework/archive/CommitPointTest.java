package com.ibm.etill.framework.archive;

import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.admin.FrameworkPayServer;
import com.ibm.etill.framework.supervisor.PaymentServerThread;

import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CommitPoint on the started server's pool of one connection. */
public class CommitPointTest {

    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void start() throws Exception {
        // The server is started once for the class with the framework tables from this script, and
        // every test here shares it.
        server = new PaymentServerTestSupport("FrameworkTables.550.txt");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A commit hands its connection back to the pool, where a service thread's query (the expiry of
     * approvals at START) may take it at once; the commit must not roll it back afterwards (that closed
     * the query's rows, XCL16, and killed the thread). The query here is the test thread's own, opened
     * before the commit.
     */
    @Test
    public void commitLeavesTheConnectionItHandedBack() throws Exception {
        ETillArchive db = new ETillArchive();
        // The result set is opened before the commit. If the commit rolled back the connection it
        // had handed back, these rows would be closed and next() would fail.
        ResultSet rs = db.beginQuery("SELECT GROWTH3 FROM WPM.ETILLCONFIG");
        CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
        commitPoint.addToUpdateList(FrameworkPayServer.obtainObject());
        commitPoint.commit();
        // This only passes if the commit left the returned connection untouched.
        assertTrue(rs.next());
        db.endQuery();
    }
}
