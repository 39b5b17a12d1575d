/*
 * Drives the Paymentech cassette through the payment server's commands against two host
 * simulators, plus one direct AuthLLP call. Class setup writes the simulators' auth and batch
 * ports into PAYMENTECHCASSETTECFG, sets two system properties and starts the server. Each
 * server-driven test creates its own merchant, 2001 to 2005, so their orders, all numbered 1 apart
 * from the first test's, do not clash. server.ok checks a reply's return-code pair, and
 * server.query returns reply XML that is searched as text.
 */
package com.ibm.etill.paymentechcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.paymentechcassette.link.AuthLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechNetworkingException;
import com.ibm.etill.paymentechcassette.link.PaymentechTCPParms;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechMerchantAccount;
import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulatorsTest;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the framework's
 * and the cassette's scripts) with a Paymentech account whose hosts are the two host simulators on
 * free local ports.
 */
public class PaymentechCassetteTest {

    /**
     * The two simulators, with their auth and batch ports. They are stopped after the server in
     * stop.
     */
    private static PaymentechHostSimulatorsTest.Hosts hosts;
    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new PaymentechHostSimulatorsTest.Hosts();
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "PaymentechTables.550.txt");
        // the hosts, as MODIFYCASSETTE would set them; short timeouts, no retries, quick RFR
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.PAYMENTECHCASSETTECFG SET ONLINEPORTNUM = ?,"
                     + " BATCHPORTNUM = ?, READTIMEOUT = 2, MAXRETRIES = 1, MAXATTEMPTS = 0, RFRDELAYTIME = 1")) {
            ps.setInt(1, hosts.authPort);
            ps.setInt(2, hosts.batchPort);
            // Exactly one cassette configuration row must take the new ports and timings.
            assertEquals(1, ps.executeUpdate());
        }

        // Both properties are set before server.start.
        System.setProperty("eTill.paymentechTest", "1");   // RFR delay in seconds
        System.setProperty("eTill.paymentechNoAuthCheck", "1");   // settle authorizations at once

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

    /**
     * A full lifecycle on merchant 2001. First comes a refused order, then order 1 through
     * approve, deposit and refund. Orders 2 and 3, for 5000 and 5100, get the failure codes
     * checked, and a batch close settles it all.
     */
    @Test
    public void paymentThroughSimulators() throws Exception {
        merchant("2001");

        String[] badExpiry = order("9", "1000");
        // Index 17 is the expiry value in the array that order builds.
        badExpiry[17] = "203013";   // month 13
        server.ok("7 1016", badExpiry);
        server.ok("0 0", order("1", "1000"));
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        String payments = server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1");
        // The auth code and AVS result are the values the simulator sends back for this approval.
        assertTrue(payments, payments.contains("propertyId=\"authCode\" value=\"TST100\"")
                && payments.contains("propertyId=\"avsResultCode\" value=\"X\""));
        server.ok("0 0", "OPERATION", "DEPOSIT", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        server.ok("0 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1", "CREDITNUMBER", "1",
                "AMOUNT", "1000");

        server.ok("0 0", order("2", "5000"));
        server.ok("34 1041", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "2",
                "PAYMENTNUMBER", "1", "AMOUNT", "5000");
        server.ok("0 0", order("3", "5100"));
        server.ok("12 30000", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "3",
                "PAYMENTNUMBER", "1", "AMOUNT", "5100");

        String batches = server.query("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "2001");
        // The first batchNumber in the QUERYBATCHES reply is the batch that is closed.
        Matcher m = Pattern.compile("batchNumber=\"(\\d+)\"").matcher(batches);
        assertTrue(batches, m.find());
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "2001", "BATCHNUMBER", m.group(1));
        // Polls up to 50 times, 200 ms apart, about 10 s, until the batch reports batch_closed.
        for (int i = 0; i < 50 && !batches.contains("state=\"batch_closed\""); i++) {
            Thread.sleep(200);
            batches = server.query("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "2001", "BATCHNUMBER", m.group(1));
        }
        assertTrue(batches, batches.contains("state=\"batch_closed\"") && batches.contains("\"batch_balanced\""));
        // the response file's answers are recorded
        payments = server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1");
        assertTrue(payments, payments.contains("\"payment_closed\"")
                && payments.contains("propertyId=\"paymentDeposited\" value=\"Y\""));
        String credits = server.query("OPERATION", "QUERYCREDITS", "MERCHANTNUMBER", "2001", "ORDERNUMBER", "1");
        assertTrue(credits, credits.contains("\"credit_closed\"")
                && credits.contains("propertyId=\"responseReasonCode\" value=\"100\""));
    }

    /** At each START the service threads expire the approvals whose expiry has passed, and live on. */
    @Test
    public void approvalPastItsExpiryIsExpiredAtStart() throws Exception {
        // The extra pair is appended to CREATEACCOUNT by merchant.
        merchant("2002", "APPROVALEXPIRATION", "1");
        String[] order = order("1", "1000");
        // Index 3 is the merchant number, which replaces the default 2001.
        order[3] = "2002";
        server.ok("0 0", order);
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");

        // the account's expiry is one day; the day has passed
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.ETPAYMENT SET AUTHEXPIRY = ?"
                     + " WHERE MERCHANTNAME = '2002' AND AUTHEXPIRY > CURRENT_TIMESTAMP")) {
            // Only rows of merchant 2002 whose expiry is still in the future are moved back one
            // minute, and exactly one row must match.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60000));
            assertEquals(1, ps.executeUpdate());
        }
        // Two STOP/START cycles, so the expiry runs at a START and the thread count below is
        // checked after two restarts.
        for (int i = 0; i < 2; i++) {
            server.ok("0 0", "OPERATION", "STOP", "PASSWORD", "secret");
            server.ok("0 0", "OPERATION", "START", "PASSWORD", "secret");
        }
        String payments = "";
        for (int i = 0; i < 50 && !payments.contains("\"payment_approvalexpired\""); i++) {
            Thread.sleep(200);
            payments = server.query("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "2002", "ORDERNUMBER", "1");
        }
        assertTrue(payments, payments.contains("\"payment_approvalexpired\""));
        int serviceThreads = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            serviceThreads += t.getName().startsWith("ServiceThread") ? 1 : 0;
        }
        // Every live thread in the JVM whose name starts with ServiceThread is counted, and there
        // must be exactly 3.
        assertEquals(3, serviceThreads);
    }

    /** A partial approve reversal leaves the rest of the payment counted as approved on the order. */
    @Test
    public void approveReversalKeepsTheAmountLeftApproved() throws Exception {
        merchant("2003");
        String[] order = order("1", "1000");
        order[3] = "2003";
        server.ok("0 0", order);
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        server.ok("0 0", "OPERATION", "APPROVEREVERSAL", "MERCHANTNUMBER", "2003", "ORDERNUMBER", "1",
                "PAYMENTNUMBER", "1", "AMOUNT", "600");
        // After 600 of the 1000 approval is reversed, payment 2 for 600 is refused with 7 117.
        server.ok("7 117", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "2",
                "AMOUNT", "600");
    }

    /** A card number of no supported brand is refused at approval, whether or not anyone traces. */
    @Test
    public void approvalOfCardOfNoSupportedBrandAborts() throws Exception {
        merchant("2004");
        String[] order = order("1", "1000");
        order[3] = "2004";
        // Index 15 is the PAN. ACCEPTPAYMENT still takes this number, and only APPROVE refuses it,
        // with 7 1015.
        order[15] = "1234567812345670";
        server.ok("0 0", order);
        server.ok("7 1015", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2004", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
    }

    /** An approved payment's auth response time is stored as the time of the approval, in seconds. */
    @Test
    public void approvalStoresItsAuthResponseTime() throws Exception {
        merchant("2005");
        String[] order = order("1", "1000");
        order[3] = "2005";
        server.ok("0 0", order);
        // Both bounds are whole seconds, truncated, so a time stored in seconds during the APPROVE
        // must fall between them.
        long before = System.currentTimeMillis() / 1000;
        server.ok("0 0", "OPERATION", "APPROVE", "MERCHANTNUMBER", "2005", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1",
                "AMOUNT", "1000");
        long after = System.currentTimeMillis() / 1000;
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement("SELECT AUTHRESPONSETIME FROM WPM.PAYMENTECHPAYMENT"
                     + " WHERE MERCHANTNUMBER = '2005'");
             ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
            long stored = rs.getLong(1);
            assertTrue(String.valueOf(stored), stored >= before && stored <= after);
        }
    }

    /** An auth that cannot connect to the host fails with 30001 and is not left outstanding. */
    @Test
    public void authThatCannotConnectIsNotLeftOutstanding() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        AuthLLP llp = new AuthLLP(new PaymentechTCPParms(new TcpipHost("localhost", closedPort),
                new TcpipHost("localhost", closedPort), false, 2, 5));
        PaymentechAuthTransaction trx = new PaymentechAuthTransaction("00000008", "7", "A",
                "4111111111111111", "1230", "VI", "Ann Smith", "1 Main St", null, "Springfield", "NY",
                "12345", "US", null, null, "123", "1", new Long(1000), "840", "100001", null, null);
        short code = 0;
        try {
            llp.authorize(new PaymentechAuthRequest(false, null,
                    new PaymentechMerchantAccount("200001", "pidpw", "300001", "sidpw"), trx));
        } catch (PaymentechNetworkingException e) {
            // code stays 0 if authorize returns normally, and the assertion below then fails.
            code = e.getSecondaryReturnCode();
        }
        assertEquals(30001, code);
        // Reads AuthLLP's private outstandingAuthList by reflection, which must hold no entries
        // after the failure.
        Field outstanding = AuthLLP.class.getDeclaredField("outstandingAuthList");
        outstanding.setAccessible(true);
        assertEquals(0, ((Map<?, ?>) outstanding.get(llp)).size());
    }

    /** A merchant with a Paymentech account 1 (with the given settings) and division 100001. */
    private static void merchant(String number, String... account) throws Exception {
        // Each call creates a merchant, its Paymentech pay system with fixed presenter and
        // submitter values, account 1 and the DIVISION object. Every command must return "0 0".
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", number, "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", number, "CASSETTENAME", "Paymentech",
                "$PRESENTERID", "200001", "$PRESENTERPASSWORD", "pidpw", "$SUBMITTERID", "300001",
                "$SUBMITTERPASSWORD", "sidpw");
        String[] create = {"OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", number, "CASSETTENAME", "Paymentech",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards"};
        // Copies the base CREATEACCOUNT arguments and appends the caller's name/value pairs after
        // them.
        String[] settings = java.util.Arrays.copyOf(create, create.length + account.length);
        System.arraycopy(account, 0, settings, create.length, account.length);
        server.ok("0 0", settings);
        server.ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", number,
                "CASSETTENAME", "Paymentech", "OBJECTNAME", "DIVISION", "$DIVISIONNUMBER", "100001",
                "$CURRENCY", "840");
    }

    private static String[] order(String number, String amount) {
        // An ACCEPTPAYMENT command for merchant 2001. Callers overwrite index 3 (merchant number),
        // 15 (PAN) and 17 (expiry).
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "2001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "Paymentech",
                "$PAN", "4111111111111111", "$EXPIRY", "203012", "$AVS.STREETADDRESS", "1 Main Street",
                "$AVS.CITY", "Springfield", "$AVS.STATEPROVINCE", "NY", "$AVS.POSTALCODE", "12345",
                "$AVS.COUNTRYCODE", "US", "$CARDVERIFYCODE", "123"};
    }
}
