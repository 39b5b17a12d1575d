/*
 * Runs LdbCard cassette scenarios against a live payment server whose accounts call card engines
 * over RMI. The class-level setup starts one shared engine and merchant 1001 before the tests. A
 * few tests make their own merchants or engines so that their state stays separate. Each command
 * is a keyword/value array built by the small helpers at the end and checked through server.ok
 * against the return codes it expects. Results are read back from the query replies with value.
 */
package com.ibm.etill.ldbcardcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import netverify.remote.server.CardEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the
 * framework's and the cassette's scripts) with LdbCard accounts pointed at card engines
 * (netverify.remote.server.CardEngine, card limit 500.00) served over RMI on this machine.
 */
public class LdbCardCassetteTest {

    /**
     * Shared by several tests; approveReversalAndOverLimit uses a different card so that earlier
     * approvals on this one do not count toward its limit.
     */
    private static final String CARD = "4111111111111111";
    private static PaymentServerTestSupport server;
    private static CardEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "LdbCardTables.550.txt");
        // The engine must be running before the account is created, because, as engineNotReachable
        // shows, CREATEACCOUNT fails with 15 21010 when the engine cannot be reached.
        engine = startEngine();
        server.start();
        createAccount("1001", engine);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let teardown run even when setup failed partway through.
        if (server != null) {
            server.stop();
        }
        if (engine != null) {
            engine.stop();
        }
    }

    /** Batch open, approve, deposit, refunds and batch close, as the engine answers them. */
    @Test
    public void orderLifeAndBatch() throws Exception {
        // Merchant 1001 and its server persist across the tests, so each test uses its own order
        // number (1 to 4) on this merchant.
        server.ok("0 0", "OPERATION", "BATCHOPEN", "MERCHANTNUMBER", "1001", "ACCOUNTNUMBER", "1",
                "PAYMENTTYPE", "LdbCard", "BATCHNUMBER", "7");
        // 10000 with AMOUNTEXP10 -2 is 100.00, below the engine's 500.00 limit.
        server.ok("0 0", order("1001", "1", "10000", CARD, "203012"));
        server.ok("0 0", payment("APPROVE", "1001", "1", "10000"));
        server.ok("0 0", payment("DEPOSIT", "1001", "1", "10000"));
        server.ok("0 0", refund("1", "1", "4000"));
        // the engine credits no more than was shipped on the order
        server.ok("34 1041", refund("1", "2", "7000"));
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", "7");

        String payments = server.post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1");
        String approval = value(payments, "ApprovalCode");
        // The payment's referenceNumber must equal the approval code it was given.
        assertTrue(payments, payments.contains("state=\"payment_closed\"")
                && payments.contains("referenceNumber=\"" + approval + "\""));
        String credits = server.post("OPERATION", "QUERYCREDITS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1");
        assertTrue(credits, credits.contains("state=\"credit_closed\"") && credits.contains("state=\"credit_declined\"")
                && credits.contains("value=\"Credit exceeds the amount shipped on the order\""));
        String batches = server.post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001", "BATCHNUMBER", "7");
        // Only the accepted refund counts, so numberOfCredits is 1 although two were attempted.
        assertTrue(batches, batches.contains("state=\"batch_closed\"") && batches.contains("numberOfCredits=\"1\""));
        // the settlement's approval code is the engine's next one
        assertTrue(batches, Integer.parseInt(value(batches, "ApprovalCode")) > Integer.parseInt(approval));
    }

    /** An approval over the card limit is declined until the first approval is reversed. */
    @Test
    public void approveReversalAndOverLimit() throws Exception {
        String card = "5500000000000004";
        server.ok("0 0", order("1001", "2", "40000", card, "203012"));
        // 40000 at AMOUNTEXP10 -2 is 400.00, which fits the 500.00 limit.
        server.ok("0 0", payment("APPROVE", "1001", "2", "40000"));
        server.ok("0 0", order("1001", "3", "20000", card, "203012"));
        // Another 200.00 on the same card would bring the total to 600.00, over the limit.
        server.ok("34 1041", payment("APPROVE", "1001", "3", "20000"));
        assertEquals("Over limit", value(server.post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001",
                "ORDERNUMBER", "3"), "DeclineReason"));
        server.ok("0 0", payment("APPROVEREVERSAL", "1001", "2", "0"));
        assertTrue(server.post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "2")
                .contains("state=\"payment_void\""));
        // The reversal freed the 400.00, so the same 200.00 now fits.
        server.ok("0 0", payment("APPROVE", "1001", "3", "20000"));
    }

    /** A card the engine finds malformed (expiry month 13) is declined with its reason. */
    @Test
    public void declinedCard() throws Exception {
        server.ok("0 0", order("1001", "4", "1000", CARD, "203013"));
        // The order itself was accepted; the decline comes only when approval is asked of the
        // engine.
        server.ok("34 1041", payment("APPROVE", "1001", "4", "1000"));
        String payments = server.post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "4");
        assertTrue(payments, payments.contains("state=\"payment_declined\""));
        assertEquals("Invalid expiry date", value(payments, "DeclineReason"));
    }

    /** Only one batch of an account takes new transactions; an empty closed batch can be deleted. */
    @Test
    public void secondBatchOpenRefused() throws Exception {
        // A merchant of its own keeps batch state apart from 1001's batch 7.
        createAccount("4004", engine);
        String[] open = {"OPERATION", "BATCHOPEN", "MERCHANTNUMBER", "4004", "ACCOUNTNUMBER", "1",
                "PAYMENTTYPE", "LdbCard", "BATCHNUMBER", "1"};
        server.ok("0 0", open);
        // The same array is reused with only the batch number changed to 2.
        open[open.length - 1] = "2";
        server.ok("11 207", open);
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "4004", "BATCHNUMBER", "1");
        // With batch 1 closed, batch 2 may open.
        server.ok("0 0", open);
        server.ok("0 0", "OPERATION", "DELETEBATCH", "MERCHANTNUMBER", "4004", "BATCHNUMBER", "1");
    }

    /** The batch a deposit opens is settled at the account's batch close time (seconds past midnight). */
    @Test
    public void batchClosedAtCloseTime() throws Exception {
        Calendar now = Calendar.getInstance();
        // The close time is set three seconds ahead; for example, 13:45:10 gives 49510 + 3 =
        // 49513.
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
                + now.get(Calendar.SECOND) + 3;
        // Within three seconds of midnight the value would pass one day's 86400 seconds, so the
        // test is skipped rather than failed.
        assumeTrue(seconds < 86400);
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "5005", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "5005", "CASSETTENAME", "LdbCard");
        String[] account = account("5005", (String) URLS.get(engine));
        // The account command is extended by one keyword/value pair.
        String[] timed = Arrays.copyOf(account, account.length + 2);
        timed[account.length] = "$BATCHCLOSETIME";
        timed[account.length + 1] = Integer.toString(seconds);
        server.ok("0 0", timed);
        server.ok("0 0", order("5005", "1", "1000", "4012888888881881", "203012"));
        server.ok("0 0", payment("APPROVE", "5005", "1", "1000"));
        server.ok("0 0", payment("DEPOSIT", "5005", "1", "1000"));
        String batches = "";
        // Polls for up to 40 × 250 ms, that is 10 seconds, stopping as soon as the batch shows as
        // closed.
        for (int i = 0; i < 40 && !batches.contains("batch_closed"); i++) {
            Thread.sleep(250);
            batches = server.post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "5005");
        }
        assertTrue(batches, batches.contains("state=\"batch_closed\"") && batches.contains("numberOfPayments=\"1\""));
    }

    /** An engine that went away: the cassette reports 15 21010. */
    @Test
    public void engineNotReachable() throws Exception {
        // A separate engine, so stopping it leaves the shared one running for the other tests.
        CardEngine second = startEngine();
        createAccount("2002", second);
        server.ok("0 0", order("2002", "1", "1000", CARD, "203012"));
        second.stop();
        server.ok("15 21010", payment("APPROVE", "2002", "1", "1000"));
        // an account started against it cannot connect
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "3003", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "3003", "CASSETTENAME", "LdbCard");
        // CREATEACCOUNT itself fails when the engine at its URL is gone.
        server.ok("15 21010", account("3003", (String) URLS.get(second)));
    }

    /**
     * Maps each started engine to the RMI URL it serves, so accounts can be pointed at it.
     */
    private static final Hashtable URLS = new Hashtable();

    private static CardEngine startEngine() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed so the engine can
        // take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Hashtable users = new Hashtable();
        users.put("ldbuser", "ldbpass");
        String url = "rmi://localhost:" + port + "/CardEngine";
        // The user and password here match the $USERID and $PASSWORD that account sends.
        CardEngine started = CardEngine.start(url, new BigDecimal("500.00"), users);
        URLS.put(started, url);
        return started;
    }

    private static void createAccount(String merchant, CardEngine target) throws Exception {
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", merchant, "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", merchant, "CASSETTENAME", "LdbCard");
        server.ok("0 0", account(merchant, (String) URLS.get(target)));
    }

    private static String[] account(String merchant, String engineUrl) {
        // $LDBCARDID is M followed by the merchant, for example M1001.
        return new String[] {"OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", merchant, "CASSETTENAME", "LdbCard",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$USERID", "ldbuser",
                "$PASSWORD", "ldbpass", "$LDBCARDID", "M" + merchant, "$LDBCARDRMIURL", engineUrl};
    }

    private static String[] order(String merchant, String number, String amount, String pan, String expiry) {
        // Amounts use AMOUNTEXP10 -2, so 1000 means 10.00 US dollars (currency 840).
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", merchant, "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "LdbCard",
                "ACCOUNTNUMBER", "1", "$PAN", pan, "$EXPIRY", expiry, "$BRAND", "VISA",
                "$AVS.STREETADDRESS", "1 Main Street", "$AVS.POSTALCODE", "27601"};
    }

    private static String[] payment(String operation, String merchant, String order, String amount) {
        // Always payment number 1, the only payment these orders use.
        return new String[] {"OPERATION", operation, "MERCHANTNUMBER", merchant, "ORDERNUMBER", order,
                "PAYMENTNUMBER", "1", "AMOUNT", amount};
    }

    private static String[] refund(String order, String credit, String amount) {
        // Always merchant 1001; only orderLifeAndBatch refunds.
        return new String[] {"OPERATION", "REFUND", "MERCHANTNUMBER", "1001", "ORDERNUMBER", order,
                "CREDITNUMBER", credit, "AMOUNT", amount};
    }

    private static String value(String xml, String property) {
        // Fails with the whole reply as the message when the property is absent, so callers never
        // get null.
        String value = PaymentServerTestSupport.prop(xml, property);
        assertNotNull(xml, value);
        return value;
    }
}
