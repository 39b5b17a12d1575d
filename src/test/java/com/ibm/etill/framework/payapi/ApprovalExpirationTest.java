package com.ibm.etill.framework.payapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.admin.FrameworkPayServer;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulatorsTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The expiry of approvals: each START has the service threads expire the approved payments whose
 * expiry has passed (Paymentech, whose hosts are the simulators, supports it).
 */
public class ApprovalExpirationTest {

    private static PaymentechHostSimulatorsTest.Hosts hosts;
    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new PaymentechHostSimulatorsTest.Hosts();
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "PaymentechTables.550.txt");
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE WPM.PAYMENTECHCASSETTECFG SET ONLINEPORTNUM = ?, BATCHPORTNUM = ?")) {
            ps.setInt(1, hosts.authPort);
            ps.setInt(2, hosts.batchPort);
            assertEquals(1, ps.executeUpdate());
        }
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (hosts != null) {
            hosts.stop();
        }
    }

    @Test
    public void approvalPastItsExpiryIsExpiredAtStart() throws Exception {
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2001", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "2001", "CASSETTENAME", "Paymentech",
                "$PRESENTERID", "200001", "$PRESENTERPASSWORD", "pidpw", "$SUBMITTERID", "300001",
                "$SUBMITTERPASSWORD", "sidpw");
        server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "2001", "CASSETTENAME", "Paymentech",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "APPROVALEXPIRATION", "1");
        server.ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "2001",
                "CASSETTENAME", "Paymentech", "OBJECTNAME", "DIVISION", "$DIVISIONNUMBER", "100001",
                "$CURRENCY", "840");
        server.ok("0 0", "OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1",
                "AMOUNT", "1000", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "Paymentech",
                "$PAN", "4111111111111111", "$EXPIRY", "203012", "$AVS.STREETADDRESS", "1 Main Street",
                "$AVS.CITY", "Springfield", "$AVS.STATEPROVINCE", "NY", "$AVS.POSTALCODE", "12345",
                "$AVS.COUNTRYCODE", "US", "$CARDVERIFYCODE", "123");
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1",
                "PAYMENTNUMBER", "1", "AMOUNT", "1000");
        assertEquals("payment_approved", state());

        // the account's expiry is one day; the day has passed
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.ETPAYMENT SET AUTHEXPIRY = ?"
                     + " WHERE MERCHANTNAME = '2001' AND AUTHEXPIRY > CURRENT_TIMESTAMP")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60000));
            assertEquals(1, ps.executeUpdate());
        }
        for (int i = 0; i < 2; i++) {
            server.ok("0 0", "OPERATION", "STOP", "PASSWORD", "secret");
            server.ok("0 0", "OPERATION", "START", "PASSWORD", "secret");
        }
        for (int i = 0; i < 50 && !"payment_approvalexpired".equals(state()); i++) {
            Thread.sleep(200);
        }
        assertEquals("payment_approvalexpired", state());
        int serviceThreads = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            serviceThreads += t.getName().startsWith("ServiceThread") ? 1 : 0;
        }
        assertEquals(3, serviceThreads);
    }

    /**
     * A commit hands its connection back to the pool, where the service thread's expiry query may
     * take it at once; the commit must not roll it back afterwards (that closed the query's rows).
     * The query here is the test thread's own, opened before the commit.
     */
    @Test
    public void commitLeavesTheConnectionItHandedBack() throws Exception {
        ETillArchive db = new ETillArchive();
        ResultSet rs = db.beginQuery("SELECT PAYMENTSYSTEMNAME FROM WPM.ETCASSETTECFG");
        CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
        commitPoint.addToUpdateList(FrameworkPayServer.obtainObject());
        commitPoint.commit();
        assertTrue(rs.next());
        db.endQuery();
    }

    private static String state() throws Exception {
        return PaymentServerTestSupport.attr(server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2001",
                "ORDERNUMBER", "1"), "state");
    }
}
