/*
 * Runs the payment side of the admin UI end to end on one OfflineCard merchant, 7201. Setup uses
 * the server's protocol to create the merchant, its pay system, account 1 with a VISA brand
 * object, and two orders of 2500 at exponent -2, then logs on. The single test runs in a fixed
 * order: it approves, deposits and partly refunds order 1, cancels order 2, finds the open batch,
 * purges and closes it, and reads two reports. Each step depends on the state left by the steps
 * before it.
 */
package com.ibm.etill.ui;

import static com.ibm.etill.ui.UiBrowser.shows;
import static org.junit.Assert.assertFalse;
import static com.ibm.etill.ui.UiBrowser.value;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin UI's payment screens in a browser's way: orders of the OfflineCard cassette found,
 * by state, approved, deposited, refunded and canceled; payments, credits and batches; the reports.
 */
public class UiOrdersTest {

    private static UiBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = new UiBrowser();
        PaymentServerTestSupport s = UiBrowser.server;
        s.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "7201", "MERCHANTTITLE", "Mail order shop");
        s.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "7201", "CASSETTENAME", "OfflineCard");
        s.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "7201", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$BATCHCLOSETIME", "1380");
        s.ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "7201", "CASSETTENAME",
                "OfflineCard", "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA");
        // Both orders are the same, 2500 with AMOUNTEXP10 -2, which the order screen shows as
        // 25.00.
        for (String order : new String[] { "1", "2" }) {
            s.ok("0 0", "OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "7201", "ORDERNUMBER", order, "AMOUNT",
                    "2500", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "OfflineCard",
                    "$PAN", "4111111111111111", "$EXPIRY", "202812", "$BRAND", "VISA");
        }
        browser.logon("admin", "admin");
    }

    @Test
    public void ordersPaymentsBatchesReports() throws Exception {
        UiBrowser b = browser;
        String m = "merchantNumber", o = "orderNumber";
        shows(b.get("OrderSearch"), "<option value=\"order_refundable\">Refundable</option>");
        // Before any approval, order 1 is already listed under the refundable state and shown as
        // Refundable.
        shows(b.post("OrderSearch", "showResults", "1", "f_merchantNumber", "7201", "f_orderNumber", "1",
                "f_state", "order_refundable", "sb_search", "Search"), "Orders found",
                "href=\"Orders?orderNumber=1&merchantNumber=7201\"", ">Refundable<");
        shows(b.get("Orders?orderNumber=1&merchantNumber=7201"), "Order 1", "OfflineCard", "25.00", "US dollar",
                "Card number", "202812", "VISA", "name=\"b_showApproveScreen\"");

        // approve, deposit and refund order 1
        shows(b.post("Orders", m, "7201", o, "1", "b_showApproveScreen", "Approve"), "Amount to approve",
                "name=\"f_unapprovedAmount\" value=\"25.00\"");
        // The full 25.00 offered is approved; the deposit below then posts the same 25.00.
        shows(b.post("Orders", m, "7201", o, "1", "f_unapprovedAmount", "25.00", "b_approveOrder", "Approve"),
                "The order was approved.", ">Approved<");
        shows(b.post("Payments", m, "7201", o, "1", "paymentNumber", "1", "b_showDepositScreen", "Deposit"),
                "Amount to deposit");
        shows(b.post("Payments", m, "7201", o, "1", "paymentNumber", "1", "f_approveAmount", "25.00",
                "b_depositPayment", "Deposit"), "The payment was deposited.", ">Deposited<");
        shows(b.post("Orders", m, "7201", o, "1", "b_showCreateCreditScreen", "Refund"), "Amount to refund");
        // Only 10.00 of the deposited 25.00 is refunded; the answer links both payment 1 and the
        // new credit 1.
        String page = b.post("Orders", m, "7201", o, "1", "f_creditAmount", "10.00", "b_createCredit", "Refund");
        shows(page, "The refund was made.", "href=\"Payments?orderNumber=1&paymentNumber=1&merchantNumber=7201\"",
                "href=\"Credits?orderNumber=1&creditNumber=1&merchantNumber=7201\"", ">Refunded<");
        shows(b.get("Credits?orderNumber=1&creditNumber=1&merchantNumber=7201"), "Credit 1", "10.00",
                ">Refunded<");

        // cancel order 2
        shows(b.post("Orders", m, "7201", o, "2", "b_cancelOrder", "Cancel"), "The order was canceled.",
                ">Canceled<");
        // Only canceled orders are asked for, so order 2 must be listed and order 1, now refunded,
        // must not.
        page = b.post("OrderSearch", "showResults", "1", "f_merchantNumber", "7201", "f_state", "order_canceled",
                "sb_search", "Search");
        shows(page, "href=\"Orders?orderNumber=2&merchantNumber=7201\"");
        assertFalse(page.contains("href=\"Orders?orderNumber=1&"));

        // the batch: listed with its payments and credits, purged (after a confirmation), closed
        shows(b.post("BatchSearch", "showResults", "1", "f_merchantNumber", "7201", "f_state", "batch_closed",
                "sb_search", "Search"), "No batches match.");
        // No batch is closed yet, so the search for closed batches just above finds none and the
        // open batch is read from this search.
        page = b.post("BatchSearch", "showResults", "1", "f_merchantNumber", "7201", "f_state", "batch_open",
                "sb_search", "Search");
        shows(page, "Batches found", ">Open<");
        // The batch number is taken from the result link; find is not checked, so if there is no
        // link, group throws IllegalStateException.
        Matcher link = Pattern.compile("href=\"Batches\\?batchNumber=(\\d+)&merchantNumber=7201\"").matcher(page);
        link.find();
        String batch = link.group(1);
        shows(b.get("Batches?showFullDetails=1&batchNumber=" + batch + "&merchantNumber=7201"), "Totals",
                "Payments", "Credits", ">Deposited<", ">Refunded<");
        // The first Purge only asks for confirmation; the second sends back the hidden _confirm_
        // value read from that answer.
        page = b.post("Batches", "batchNumber", batch, m, "7201", "b_purge", "Purge");
        shows(page, "Press Purge again to confirm.");
        shows(b.post("Batches", "batchNumber", batch, m, "7201", "_confirm_", value(page, "_confirm_"), "b_purge",
                "Purge"), "The batch was purged.", "The batch has no totals.");
        // After the purge, a deposit for payment 1 is posted straight to the server, outside the
        // UI, and the same batch number is then closed through the close screen.
        UiBrowser.server.ok("0 0", "OPERATION", "DEPOSIT", "MERCHANTNUMBER", "7201", "ORDERNUMBER", "1",
                "PAYMENTNUMBER", "1", "AMOUNT", "2500");
        shows(b.post("Batches", "batchNumber", batch, m, "7201", "b_showSettleScreen", "Close"),
                "Close batch " + batch);
        shows(b.post("Batches", "batchNumber", batch, m, "7201", "b_settle", "Close batch"),
                "The batch was closed.", ">Closed<");

        // the reports
        page = b.get("Reports");
        shows(page, "Daily batch totals", "All merchants");
        String daily = "com.ibm.etill.ui.DailyBatchTotalsHandler";
        // The date entered is copied from the search screen's own example, so it has the format
        // and the day that screen suggests.
        Matcher today = Pattern.compile("For example ([^<]+)").matcher(b.get("Reports?screenID=" + daily));
        today.find();
        page = b.post("Reports", "screenID", daily, "showResults", "1", "f_merchantNumber", "7201",
                "f_closeDate", today.group(1), "sb_search", "Search");
        // The daily totals list the deposited 25.00 in US dollars for merchant 7201.
        shows(page, "Payment amount", "class=\"list_info1\">US dollar</td>", "class=\"list_info1\">25.00</td>");
        shows(b.get("Reports?screenID=com.ibm.etill.ui.AllMerchantsHandler&refresh=1"), "Merchant name",
                "href=\"Merchants?merchantNumber=7201\">7201</a>", "Mail order shop");
    }
}
