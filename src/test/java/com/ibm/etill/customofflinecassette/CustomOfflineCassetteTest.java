/*
 * Sends the payment server's commands through the PaymentServer helper of OfflineCardCassetteTest.
 * cmd builds a command from an operation, a merchant number and keyword/value pairs. ok sends it,
 * checks the primary and secondary return codes against the expected text and returns the reply
 * XML. The server is started once, and each test works on its own merchant number, 3001 to 3005,
 * so no two tests share an order, account or batch. The tests step an order through acceptance,
 * approval, deposit, batch close, refund and their reversals, checking states and cassette
 * properties with the QUERY commands and the codes of refused commands.
 */
package com.ibm.etill.customofflinecassette;

import static org.junit.Assert.assertEquals;
import static com.ibm.etill.framework.PaymentServerTestSupport.attr;
import static com.ibm.etill.framework.PaymentServerTestSupport.prop;
import static com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer.cmd;
import static com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer.ok;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer;

/**
 * The CustomOffline cassette's jobs: a merchant-defined payment method ($METHOD) through the
 * whole order life, as a merchant's program sends the commands to the payment server.
 */
public class CustomOfflineCassetteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PaymentServer.start();
    }

    /** A merchant with the CustomOffline payment system and account 1 for its method COD. */
    private static void merchant(String merchant) throws Exception {
        ok("0 0", cmd("CREATEMERCHANT", merchant, "MERCHANTTITLE", "Shop " + merchant));
        ok("0 0", cmd("CREATEPAYSYSTEM", merchant, "CASSETTENAME", "CustomOffline"));
        // $METHOD COD ties account 1 to that method, and a later ACCEPTPAYMENT finds the account
        // through the same $METHOD value.
        ok("0 0", cmd("CREATEACCOUNT", merchant, "CASSETTENAME", "CustomOffline", "ACCOUNTNUMBER", "1",
                "ACCOUNTTITLE", "Cash on delivery", "$METHOD", "COD", "$BATCHCLOSETIME", "1380"));
    }

    /** ACCEPTPAYMENT of 25.00 dollars, paid by the merchant's method COD. */
    private static void order(String merchant, String order) throws Exception {
        // 25.00 is AMOUNT 2500 with AMOUNTEXP10 -2. $AUXILIARY1 is shown back as the order
        // property Aux1.
        ok("0 0", cmd("ACCEPTPAYMENT", merchant, "ORDERNUMBER", order, "AMOUNT", "2500", "CURRENCY", "840",
                "AMOUNTEXP10", "-2", "PAYMENTTYPE", "CustomOffline", "$METHOD", "COD",
                "$AUXILIARY1", "Paid at the door"));
    }

    @Test
    public void methodAccounts() throws Exception {
        merchant("3001");
        // one account per method
        ok("8 1100", cmd("CREATEACCOUNT", "3001", "CASSETTENAME", "CustomOffline", "ACCOUNTNUMBER", "2",
                "ACCOUNTTITLE", "Again", "$METHOD", "COD"));
        // The account's $METHOD and $BATCHCLOSETIME come back as the properties Method and
        // BatchCloseTime.
        String xml = ok("0 0", cmd("QUERYACCOUNTS", "3001"));
        assertEquals("COD", prop(xml, "Method"));
        assertEquals("1380", prop(xml, "BatchCloseTime"));
        // a method the merchant has no account for is not taken
        ok("2 604", cmd("ACCEPTPAYMENT", "3001", "ORDERNUMBER", "1", "AMOUNT", "100", "CURRENCY", "840",
                "AMOUNTEXP10", "-2", "PAYMENTTYPE", "CustomOffline", "$METHOD", "CHEQUE"));
    }

    @Test
    public void accountCurrencyAfterRestart() throws Exception {
        ok("0 0", cmd("CREATEMERCHANT", "3005", "MERCHANTTITLE", "Shop 3005"));
        ok("0 0", cmd("CREATEPAYSYSTEM", "3005", "CASSETTENAME", "CustomOffline"));
        // CURRENCY 978 is given here as a plain keyword, not as a $ field.
        ok("0 0", cmd("CREATEACCOUNT", "3005", "CASSETTENAME", "CustomOffline", "ACCOUNTNUMBER", "1",
                "ACCOUNTTITLE", "Bill me", "$METHOD", "BILLME", "CURRENCY", "978"));
        // a restarted server reads its accounts back from the database
        CustomOfflineAccount.resurrectAccounts();
        // retrieveAccount looks the account up by merchant and account number after
        // resurrectAccounts has reloaded it.
        assertEquals("978", CustomOfflineAccount.retrieveAccount("3005", "1").getCurrency());
    }

    @Test
    public void orderLife() throws Exception {
        merchant("3002");
        order("3002", "1");
        String xml = ok("0 0", cmd("QUERYORDERS", "3002", "ORDERNUMBER", "1"));
        // An accepted order is refundable at once, before any approval.
        assertEquals("order_refundable", attr(xml, "state"));
        assertEquals("Paid at the door", prop(xml, "Aux1"));

        // $AUTHCODE OK1 is stored on the payment as AuthCode.
        ok("0 0", cmd("APPROVE", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500", "$AUTHCODE", "OK1"));
        xml = ok("0 0", cmd("QUERYPAYMENTS", "3002", "ORDERNUMBER", "1"));
        assertEquals("payment_approved", attr(xml, "state"));
        assertEquals("OK1", prop(xml, "AuthCode"));
        // Reversing the approval with AMOUNT 0 voids the payment.
        ok("0 0", cmd("APPROVEREVERSAL", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "0"));
        assertEquals("payment_void", attr(ok("0 0", cmd("QUERYPAYMENTS", "3002", "ORDERNUMBER", "1")), "state"));

        // A voided payment can be approved again, here with a new code, OK2.
        ok("0 0", cmd("APPROVE", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500", "$AUTHCODE", "OK2"));
        ok("0 0", cmd("DEPOSIT", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // A deposit reversal takes the payment back to approved, not to void.
        ok("0 0", cmd("DEPOSITREVERSAL", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1"));
        assertEquals("payment_approved", attr(ok("0 0", cmd("QUERYPAYMENTS", "3002", "ORDERNUMBER", "1")), "state"));
        ok("0 0", cmd("DEPOSIT", "3002", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        xml = ok("0 0", cmd("QUERYPAYMENTS", "3002", "ORDERNUMBER", "1"));
        assertEquals("payment_deposited", attr(xml, "state"));
        // The batch number of the deposit is read from the payment. The batch it names is still
        // open and carries the account's method and the 2500 deposited.
        xml = ok("0 0", cmd("QUERYBATCHES", "3002", "BATCHNUMBER", attr(xml, "batchNumber")));
        assertEquals("batch_open", attr(xml, "state"));
        assertEquals("COD", prop(xml, "Method"));
        assertEquals("2500", attr(xml, "paymentAmount"));

        // A refund of 1000, less than the 2500 deposited, marks credit 1 refunded with its own
        // AuthCode, and REFUNDREVERSAL then voids it.
        ok("0 0", cmd("REFUND", "3002", "ORDERNUMBER", "1", "CREDITNUMBER", "1", "AMOUNT", "1000", "$AUTHCODE", "R1"));
        xml = ok("0 0", cmd("QUERYCREDITS", "3002", "ORDERNUMBER", "1"));
        assertEquals("credit_refunded", attr(xml, "state"));
        assertEquals("R1", prop(xml, "AuthCode"));
        ok("0 0", cmd("REFUNDREVERSAL", "3002", "ORDERNUMBER", "1", "CREDITNUMBER", "1"));
        assertEquals("credit_void", attr(ok("0 0", cmd("QUERYCREDITS", "3002", "ORDERNUMBER", "1")), "state"));
    }

    @Test
    public void cancelCloseAndBatches() throws Exception {
        merchant("3003");
        order("3003", "1");
        // Canceling needs no approval or deposit: the order goes straight to order_canceled.
        ok("0 0", cmd("CANCELORDER", "3003", "ORDERNUMBER", "1"));
        assertEquals("order_canceled", attr(ok("0 0", cmd("QUERYORDERS", "3003", "ORDERNUMBER", "1")), "state"));

        // the cassette opens its batches itself, on the first deposit
        ok("55 0", cmd("BATCHOPEN", "3003", "BATCHNUMBER", "70", "ACCOUNTNUMBER", "1", "PAYMENTTYPE", "CustomOffline"));
        order("3003", "2");
        ok("0 0", cmd("APPROVE", "3003", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        ok("0 0", cmd("DEPOSIT", "3003", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        String batch = attr(ok("0 0", cmd("QUERYPAYMENTS", "3003", "ORDERNUMBER", "2")), "batchNumber");
        // An order with a deposit in an open batch cannot be closed; the command answers 11 204.
        ok("11 204", cmd("CLOSEORDER", "3003", "ORDERNUMBER", "2"));
        // Purging the batch takes the deposit out again and leaves the payment approved.
        ok("0 0", cmd("BATCHPURGE", "3003", "BATCHNUMBER", batch));
        assertEquals("payment_approved", attr(ok("0 0", cmd("QUERYPAYMENTS", "3003", "ORDERNUMBER", "2")), "state"));
        // $FIBATCHID is stored on the closed batch as FIBatchId.
        ok("0 0", cmd("BATCHCLOSE", "3003", "BATCHNUMBER", batch, "$FIBATCHID", "FI-3"));
        String xml = ok("0 0", cmd("QUERYBATCHES", "3003", "BATCHNUMBER", batch));
        assertEquals("batch_closed", attr(xml, "state"));
        assertEquals("FI-3", prop(xml, "FIBatchId"));
        ok("0 0", cmd("DELETEBATCH", "3003", "BATCHNUMBER", batch));
        // After DELETEBATCH the query finds no batch, so size is 0.
        assertEquals("0", attr(ok("0 0", cmd("QUERYBATCHES", "3003", "BATCHNUMBER", batch)), "size"));

        // the batch close closes the deposits; then the order can be closed
        ok("0 0", cmd("DEPOSIT", "3003", "ORDERNUMBER", "2", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // The new deposit goes into a new batch, so the batch number is read again before the
        // close.
        batch = attr(ok("0 0", cmd("QUERYPAYMENTS", "3003", "ORDERNUMBER", "2")), "batchNumber");
        ok("0 0", cmd("BATCHCLOSE", "3003", "BATCHNUMBER", batch));
        assertEquals("payment_closed", attr(ok("0 0", cmd("QUERYPAYMENTS", "3003", "ORDERNUMBER", "2")), "state"));
        // A closed batch that holds a closed payment cannot be deleted; the command answers 59
        // 207.
        ok("59 207", cmd("DELETEBATCH", "3003", "BATCHNUMBER", batch));
        // Now that the deposit is closed, CLOSEORDER succeeds where it was refused before.
        ok("0 0", cmd("CLOSEORDER", "3003", "ORDERNUMBER", "2"));
        assertEquals("order_closed", attr(ok("0 0", cmd("QUERYORDERS", "3003", "ORDERNUMBER", "2")), "state"));
    }

    @Test
    public void refusals() throws Exception {
        merchant("3004");
        order("3004", "1");
        // Approving 2501 against an order of 2500 is refused with 7 117.
        ok("7 117", cmd("APPROVE", "3004", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2501"));
        // $DECLINEREASON turns the approval into a decline. The command answers 34 1041, and the
        // payment keeps the reason as DeclineReason.
        ok("34 1041", cmd("APPROVE", "3004", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500",
                "$DECLINEREASON", "not at home"));
        String xml = ok("0 0", cmd("QUERYPAYMENTS", "3004", "ORDERNUMBER", "1"));
        assertEquals("payment_declined", attr(xml, "state"));
        assertEquals("not at home", prop(xml, "DeclineReason"));
        // A declined payment cannot be deposited; the command answers 11 205.
        ok("11 205", cmd("DEPOSIT", "3004", "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"));
        // Order 99 was never accepted, so APPROVE answers 2 204.
        ok("2 204", cmd("APPROVE", "3004", "ORDERNUMBER", "99", "PAYMENTNUMBER", "1", "AMOUNT", "100"));
    }
}
