/*
 * Exercises the OfflineCard cassette through the payment server's command interface: accounts and
 * brands, the accept–approve–deposit–refund chain, reversals, order cancel and close, batches, and
 * refused commands. The nested PaymentServer starts one server per JVM. cmd builds each command's
 * keyword/value array, and ok asserts its return codes and returns the XML reply. The tests read
 * that reply with attr and prop. Every test creates its own merchant (2001 to 2006), so tests that
 * share the server do not see each other's orders or batches.
 */
package com.ibm.etill.offlinecardcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.etill.framework.PaymentServerTestSupport.attr;
import static com.ibm.etill.framework.PaymentServerTestSupport.prop;
import static com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer.cmd;
import static com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer.ok;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OfflineCard cassette's jobs, as a merchant's program sends them to the payment server.
 */
public class OfflineCardCassetteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the JVM-wide start, which does nothing after its first call.
        PaymentServer.start();
    }

    /** A merchant with the OfflineCard payment system, a US dollar account 1 and the brand VISA. */
    private static void merchant(String merchant) throws Exception {
        // The order matters: the payment system needs the merchant, the account needs the payment
        // system, and the brand object is attached to account 1.
        ok("0 0", cmd("CREATEMERCHANT", merchant, "MERCHANTTITLE", "Shop " + merchant));
        ok("0 0", cmd("CREATEPAYSYSTEM", merchant, "CASSETTENAME", "OfflineCard"));
        ok("0 0", cmd("CREATEACCOUNT", merchant, "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1",
                "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$BATCHCLOSETIME", "1380"));
        ok("0 0", cmd("CREATEMERCHANTCASSETTEOBJECT", merchant, "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1",
                "OBJECTNAME", "BRAND", "$BRAND", "VISA"));
    }

    /** ACCEPTPAYMENT of 25.00 dollars by card, without approval. */
    private static void order(String merchant, String order) throws Exception {
        // 2500 with AMOUNTEXP10 -2 is 25.00 dollars; the brand must already exist on the account.
        ok("0 0", cmd("ACCEPTPAYMENT", merchant, "ORDERNUMBER", order, "AMOUNT", "2500", "CURRENCY", "840",
                "AMOUNTEXP10", "-2", "PAYMENTTYPE", "OfflineCard", "$PAN", "4111111111111111", "$EXPIRY", "202812", "$BRAND", "VISA"));
    }

    @Test
    public void accountAndBrands() throws Exception {
        merchant("2001");
        // The reply carries the values that merchant gave the account and brand.
        String xml = ok("0 0", cmd("QUERYACCOUNTS", "2001"));
        assertEquals("840", prop(xml, "Currency"));
        assertEquals("1380", prop(xml, "BatchCloseTime"));
        assertEquals("VISA", prop(xml, "BrandId"));
        // a second brand of the same name is refused, an unknown one cannot be deleted
        ok("8 21010", cmd("CREATEMERCHANTCASSETTEOBJECT", "2001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA"));
        // MODIFYMERCHANTCASSETTEOBJECT on a brand is answered 55 0.
        ok("55 0", cmd("MODIFYMERCHANTCASSETTEOBJECT", "2001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA"));
        ok("0 0", cmd("DELETEMERCHANTCASSETTEOBJECT", "2001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA"));
        // A second delete of the same brand finds nothing and gives 2 21010.
        ok("2 21010", cmd("DELETEMERCHANTCASSETTEOBJECT", "2001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA"));
        // without the brand no card of it is taken
        ok("2 1014", cmd("ACCEPTPAYMENT", "2001", "ORDERNUMBER", "1", "AMOUNT", "100", "CURRENCY", "840",
                "AMOUNTEXP10", "-2", "PAYMENTTYPE", "OfflineCard", "$PAN", "4111111111111111",
                "$EXPIRY", "202812", "$BRAND", "VISA"));
        // The close time stays changeable after creation; the query below reads back 60.
        ok("0 0", cmd("MODIFYACCOUNT", "2001", "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1",
                "$BATCHCLOSETIME", "60"));
        assertEquals("60", prop(ok("0 0", cmd("QUERYACCOUNTS", "2001")), "BatchCloseTime"));
    }

    @Test
    public void acceptApproveDepositRefund() throws Exception {
        merchant("2002");
        order("2002", "1");
        // the card number is kept encrypted; a user allowed to see it gets it back clear
        try (Connection c = DriverManager.getConnection(PaymentServer.server.dbUrl);
             ResultSet rs = c.createStatement().executeQuery(
                "SELECT PAN FROM WPM.OFFLINECARDORDER WHERE MERCHANTNUMBER = '2002'")) {
            assertTrue(rs.next());
            assertFalse(rs.getString(1).contains("4111111111111111"));
        }
        assertEquals("order_refundable", attr(ok("0 0", cmd("QUERYORDERS", "2002", "ORDERNUMBER", "1")), "state"));

        // The authorization and AVS codes are supplied by the caller and stored with the payment.
        ok("0 0", cmd("APPROVE", "2002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500",
                "$AUTHCODE", "A12345", "$AVSCODE", "Y"));
        // WITHORDERS 1 brings the order's card data into the reply, which is how Pan and Expiry
        // can be read here.
        String xml = ok("0 0", cmd("QUERYPAYMENTS", "2002", "ORDERNUMBER", "1", "WITHORDERS", "1"));
        assertEquals("payment_approved", attr(xml, "state"));
        assertEquals("A12345", prop(xml, "AuthCode"));
        assertEquals("4111111111111111", prop(xml, "Pan"));
        assertEquals("202812", prop(xml, "Expiry"));

        ok("0 0", cmd("DEPOSIT", "2002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        xml = ok("0 0", cmd("QUERYPAYMENTS", "2002", "ORDERNUMBER", "1"));
        assertEquals("payment_deposited", attr(xml, "state"));
        assertEquals("2500", attr(xml, "depositAmount"));

        // A partial refund of 1000, 10.00 of the 25.00 deposited.
        ok("0 0", cmd("REFUND", "2002", "ORDERNUMBER", "1", "CREDITNUMBER", "1", "AMOUNT", "1000",
                "$AUTHCODE", "R1"));
        xml = ok("0 0", cmd("QUERYCREDITS", "2002", "ORDERNUMBER", "1"));
        assertEquals("credit_refunded", attr(xml, "state"));
        assertEquals("R1", prop(xml, "AuthCode"));
        assertEquals("1000", attr(xml, "amount"));
    }

    @Test
    public void reversals() throws Exception {
        merchant("2003");
        order("2003", "1");
        ok("0 0", cmd("APPROVE", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // A reversal is sent with amount 0 and leaves the payment void with approveAmount 0.
        ok("0 0", cmd("APPROVEREVERSAL", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "0"));
        String xml = ok("0 0", cmd("QUERYPAYMENTS", "2003", "ORDERNUMBER", "1"));
        assertEquals("payment_void", attr(xml, "state"));
        assertEquals("0", attr(xml, "approveAmount"));

        // A voided payment can be approved again under the same payment number.
        ok("0 0", cmd("APPROVE", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        ok("0 0", cmd("DEPOSIT", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // Undoing the deposit returns the payment to approved with depositAmount 0.
        ok("0 0", cmd("DEPOSITREVERSAL", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1"));
        xml = ok("0 0", cmd("QUERYPAYMENTS", "2003", "ORDERNUMBER", "1"));
        assertEquals("payment_approved", attr(xml, "state"));
        assertEquals("0", attr(xml, "depositAmount"));

        ok("0 0", cmd("DEPOSIT", "2003", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        ok("0 0", cmd("REFUND", "2003", "ORDERNUMBER", "1", "CREDITNUMBER", "1", "AMOUNT", "500"));
        // The reversed refund leaves the credit void with amount 0.
        ok("0 0", cmd("REFUNDREVERSAL", "2003", "ORDERNUMBER", "1", "CREDITNUMBER", "1"));
        xml = ok("0 0", cmd("QUERYCREDITS", "2003", "ORDERNUMBER", "1"));
        assertEquals("credit_void", attr(xml, "state"));
        assertEquals("0", attr(xml, "amount"));
    }

    @Test
    public void cancelAndCloseOrders() throws Exception {
        merchant("2004");
        order("2004", "1");
        ok("0 0", cmd("CANCELORDER", "2004", "ORDERNUMBER", "1"));
        assertEquals("order_canceled", attr(ok("0 0", cmd("QUERYORDERS", "2004", "ORDERNUMBER", "1")), "state"));
        // Approving a canceled order is refused with 11 204.
        ok("11 204", cmd("APPROVE", "2004", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));

        order("2004", "2");
        ok("0 0", cmd("APPROVE", "2004", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        ok("0 0", cmd("DEPOSIT", "2004", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // an order closes once its payments are closed, which the batch close does
        ok("11 204", cmd("CLOSEORDER", "2004", "ORDERNUMBER", "2"));
        // The deposit placed the payment in a batch that the cassette chose; its number is read
        // back from the payment.
        String batch = attr(ok("0 0", cmd("QUERYPAYMENTS", "2004", "ORDERNUMBER", "2")), "batchNumber");
        ok("0 0", cmd("BATCHCLOSE", "2004", "BATCHNUMBER", batch));
        assertEquals("payment_closed", attr(ok("0 0", cmd("QUERYPAYMENTS", "2004", "ORDERNUMBER", "2")), "state"));
        ok("0 0", cmd("CLOSEORDER", "2004", "ORDERNUMBER", "2"));
        assertEquals("order_closed", attr(ok("0 0", cmd("QUERYORDERS", "2004", "ORDERNUMBER", "2")), "state"));
    }

    @Test
    public void batches() throws Exception {
        merchant("2005");
        // the cassette opens its batches itself, on the first deposit
        ok("55 0", cmd("BATCHOPEN", "2005", "BATCHNUMBER", "7", "ACCOUNTNUMBER", "1", "PAYMENTTYPE", "OfflineCard"));
        order("2005", "1");
        ok("0 0", cmd("APPROVE", "2005", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        ok("0 0", cmd("DEPOSIT", "2005", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        String batch = attr(ok("0 0", cmd("QUERYPAYMENTS", "2005", "ORDERNUMBER", "1")), "batchNumber");
        String xml = ok("0 0", cmd("QUERYBATCHES", "2005", "BATCHNUMBER", batch));
        assertEquals("batch_open", attr(xml, "state"));
        assertEquals("2500", attr(xml, "paymentAmount"));
        // a purge takes the deposits out of the open batch
        ok("0 0", cmd("BATCHPURGE", "2005", "BATCHNUMBER", batch));
        // After the purge the payment is approved again, no longer deposited.
        assertEquals("payment_approved", attr(ok("0 0", cmd("QUERYPAYMENTS", "2005", "ORDERNUMBER", "1")), "state"));
        assertTrue(ok("0 0", cmd("QUERYBATCHES", "2005", "BATCHNUMBER", batch)).contains("<BatchTotalCollection size=\"0\"/>"));
        // An open batch is not deleted, even when it is empty.
        ok("11 207", cmd("DELETEBATCH", "2005", "BATCHNUMBER", batch));
        // $FIBATCHID is stored with the closed batch and read back as FIBatchId.
        ok("0 0", cmd("BATCHCLOSE", "2005", "BATCHNUMBER", batch, "$FIBATCHID", "FI-1"));
        xml = ok("0 0", cmd("QUERYBATCHES", "2005", "BATCHNUMBER", batch));
        assertEquals("batch_closed", attr(xml, "state"));
        assertEquals("FI-1", prop(xml, "FIBatchId"));
        ok("0 0", cmd("DELETEBATCH", "2005", "BATCHNUMBER", batch));
        // A deleted batch no longer appears, so the query returns a collection of size 0.
        assertEquals("0", attr(ok("0 0", cmd("QUERYBATCHES", "2005", "BATCHNUMBER", batch)), "size"));

        // a closed batch that still holds a payment is not deleted
        ok("0 0", cmd("DEPOSIT", "2005", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        batch = attr(ok("0 0", cmd("QUERYPAYMENTS", "2005", "ORDERNUMBER", "1")), "batchNumber");
        ok("0 0", cmd("BATCHCLOSE", "2005", "BATCHNUMBER", batch));
        // Unlike the empty batch above, this closed batch holds a payment and is refused with 59
        // 207.
        ok("59 207", cmd("DELETEBATCH", "2005", "BATCHNUMBER", batch));
    }

    @Test
    public void refusals() throws Exception {
        merchant("2006");
        order("2006", "1");
        // an approve above the order amount
        ok("7 117", cmd("APPROVE", "2006", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2501"));
        // a deposit of a payment that was declined, not approved
        ok("34 1041", cmd("APPROVE", "2006", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500",
                "$DECLINEREASON", "stolen"));
        String xml = ok("0 0", cmd("QUERYPAYMENTS", "2006", "ORDERNUMBER", "1"));
        assertEquals("payment_declined", attr(xml, "state"));
        assertEquals("stolen", prop(xml, "DeclineReason"));
        // A declined payment cannot be deposited.
        ok("11 205", cmd("DEPOSIT", "2006", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // an unknown order
        ok("2 204", cmd("APPROVE", "2006", "ORDERNUMBER", "99", "PAYMENTNUMBER", "1", "AMOUNT", "100"));
    }

    /**
     * Test helper: one payment server per JVM on a fresh Derby database holding the framework's and
     * the two offline cassettes' tables (made by TableMgr), started with START and stopped at exit.
     */
    public static final class PaymentServer {

        /**
         * Package-visible so that tests can reach dbUrl for direct database checks.
         */
        static PaymentServerTestSupport server;

        private PaymentServer() {
        }

        /**
         * Synchronized and idempotent, so concurrent or repeated callers start one server.
         */
        public static synchronized void start() throws Exception {
            if (server != null) {
                return;
            }
            // The custom offline cassette's tables are created too, though these tests only use
            // OfflineCard.
            server = new PaymentServerTestSupport("FrameworkTables.550.txt", "OfflineCardTables.550.txt",
                    "CustomOfflineTables.550.txt");
            server.start();
            // There is no class teardown; the server is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        server.stopWebApp();
                    } catch (Exception e) {
                        // the JVM ends anyway
                    }
                }
            });
        }

        /** Asserts the return codes of a command and gives back its reply. */
        public static String ok(String expected, String... pairs) throws Exception {
            return server.ok(expected, pairs);
        }

        /** A command's keyword, value pairs: OPERATION and MERCHANTNUMBER, then the others. */
        public static String[] cmd(String operation, String merchant, String... more) {
            // For example, cmd("QUERYACCOUNTS", "2001") gives OPERATION, QUERYACCOUNTS,
            // MERCHANTNUMBER, 2001, and any further pairs follow in the order given.
            String[] pairs = new String[4 + more.length];
            pairs[0] = "OPERATION";
            pairs[1] = operation;
            pairs[2] = "MERCHANTNUMBER";
            pairs[3] = merchant;
            System.arraycopy(more, 0, pairs, 4, more.length);
            return pairs;
        }
    }
}
