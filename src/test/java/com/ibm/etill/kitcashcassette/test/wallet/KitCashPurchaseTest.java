/*
 * Runs a KitCash purchase end to end in one JVM, with the Bank main in a child JVM. Class setup
 * picks two free ports, writes the wallet port into KITCASHCONFIG, starts the bank and waits for
 * its log line. It then starts the server and creates merchant 3001 with KitCash account 1
 * pointing at the bank. Each test uses its own order number, 1 to 4, on that shared merchant. Work
 * the cassette does after it has answered is polled with QUERYPAYMENTS or QUERYORDERS up to 100
 * times, 100 ms apart.
 */
package com.ibm.etill.kitcashcassette.test.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static com.ibm.etill.framework.PaymentServerTestSupport.attr;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.kitcashcassette.KitCashMessageWrapper;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;

import appletviewer.AppletViewer;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A KitCash purchase as the programs join it: the Bank main on its port, the payment server with a
 * KitCash account in Jetty, RECEIVEPAYMENT from the merchant, the applet host's stand-in running the
 * page it answered, the Wallet frame paying through the cassette's port, and the batch close that
 * moves the takings to the bank.
 */
public class KitCashPurchaseTest {

    /**
     * Shared by all the tests. It is set up in start and stopped in stop.
     */
    private static PaymentServerTestSupport server;
    /**
     * Child JVM that runs the bank, destroyed in stop.
     */
    private static Process bank;
    private static int bankPort;
    private static int protocolPort;

    @BeforeClass
    public static void start() throws Exception {
        // A failed assumption here skips every test in the class, because the wallet frames need a
        // display. The null checks in stop cover a setup that ended early.
        assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "KitCashTables.550.txt");
        bankPort = freePort();
        protocolPort = freePort();
        // the cassette's wallet port is a setting of its configuration record
        try (Connection c = DriverManager.getConnection(server.dbUrl);
             PreparedStatement ps = c.prepareStatement("UPDATE WPM.KITCASHCONFIG SET PROTOCOLPORT = ?")) {
            ps.setInt(1, protocolPort);
            // Exactly one configuration row must be updated.
            assertEquals(1, ps.executeUpdate());
        }

        // the bank, as its README command starts it
        File bankLog = new File(server.dir, "bank.log");
        bank = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                "com.ibm.etill.kitcashcassette.test.bank.Bank", String.valueOf(bankPort))
                .redirectErrorStream(true).redirectOutput(bankLog).start();
        String log = "";
        // Polls the log file up to 200 times, 100 ms apart, about 20 s. ISO8859_1 decodes any
        // byte, so a log that is only partly written can still be read.
        for (int i = 0; i < 200 && !log.contains("KitCash bank started successfully."); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(bankLog.toPath()), "ISO8859_1");
        }
        assertTrue(log, log.contains("KitCash bank started successfully."));

        // The server is started only after the configuration row holds the wallet port.
        server.start();

        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "3001", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "3001", "CASSETTENAME", "KitCash");
        server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "3001", "CASSETTENAME", "KitCash",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Takings", "FINANCIALINSTITUTION", "KitCash Bank",
                "$BANKHOSTNAME", "localhost", "$BANKPORT", String.valueOf(bankPort));
        // The stored bank port and wallet port must both be reported back, which shows the
        // settings took effect.
        assertTrue(server.ok("0 0", "OPERATION", "QUERYACCOUNTS", "MERCHANTNUMBER", "3001")
                .contains("<CassetteProperty propertyId=\"bankport\" value=\"" + bankPort + "\"/>"));
        assertTrue(server.ok("0 0", "OPERATION", "QUERYCASSETTES", "CASSETTENAME", "KitCash")
                .contains("<CassetteProperty propertyId=\"protocolport\" value=\"" + protocolPort + "\"/>"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each part is stopped only if it was created, since setup can end early.
        if (server != null) {
            server.stop();
        }
        if (bank != null) {
            bank.destroy();
        }
    }

    /**
     * Order 1 is for 250 at exponent -2, which the wallet title shows as $2.50. Label 0 of the
     * frame must show text t14, and label 1 of its second component must show $7.50.
     */
    @Test
    public void walletPaysAndBatchCloseTakesItToTheBank() throws Exception {
        Wallet wallet = wallet(receivePayment("1", "250"), "$2.50");
        wallet.run();
        assertEquals(KitCashDriver.text("t14"), text(wallet, 0));
        assertEquals("$7.50", text((Container) wallet.getComponent(1), 1));
        wallet.dispose();

        // the cassette answers the wallet's last message before its FSM deposits the payment
        String xml = null;
        for (int i = 0; i < 100 && !"payment_deposited".equals(attr(xml, "state")); i++) {
            Thread.sleep(100);
            xml = server.ok("0 0", "OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "3001", "ORDERNUMBER", "1");
        }
        assertEquals("payment_deposited", attr(xml, "state"));
        // depositAmount is in minor units, so 250 is the $2.50 paid.
        assertEquals("250", attr(xml, "depositAmount"));
        assertEquals("order_ordered", attr(server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001",
                "ORDERNUMBER", "1"), "state"));

        // the batch close pays the takings to the bank and completes the order
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "3001", "BATCHNUMBER", attr(xml, "batchNumber"));
        xml = server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001", "ORDERNUMBER", "1",
                "WITHPAYMENTS", "1");
        assertEquals("order_closed", attr(xml, "state"));
        assertTrue(xml, xml.contains("state=\"payment_closed\""));
        assertTrue(xml, xml.contains("<CassetteProperty propertyId=\"accountnumber\" value=\"1\"/>"));
    }

    /**
     * At 2500, that is $25.00, the wallet must show text t15. The order stays requested with
     * nothing deposited.
     */
    @Test
    public void cardWithoutFundsIsRefused() throws Exception {
        Wallet wallet = wallet(receivePayment("2", "2500"), "$25.00");
        wallet.run();
        assertEquals(KitCashDriver.text("t15"), text(wallet, 0));
        wallet.dispose();
        String xml = server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001", "ORDERNUMBER", "2",
                "WITHPAYMENTS", "1");
        assertEquals("order_requested", attr(xml, "state"));
        assertTrue(xml, xml.contains("depositAmount=\"0\""));
    }

    @Test
    public void messageOutOfSequenceIsRefusedByTheCassette() throws Exception {
        // The wakeup page is not used. The test speaks to the cassette's wallet port directly.
        receivePayment("3", "100");
        // a payment before the card's authorisation: the merchant's card refuses it
        KitCashMessage payment = new KitCashMessage(new byte[] {KitCashMessage.CONTINUE, '5', KitCashMessage.PAYMENT});
        // The bytes are CONTINUE, '5' and PAYMENT, wrapped for merchant 3001 and order 3 and sent
        // to the protocol port.
        KitCashMessageWrapper reply = new KitCashMessageWrapper("3001", "3", payment).getResponse("localhost", protocolPort);
        assertEquals(KitCashException.SW_MSG_OUT_OF_SEQUENCE, reply.getError().getID());
        // the FSM's error event marks the order
        String state = null;
        for (int i = 0; i < 100 && !"order_rejected".equals(state); i++) {
            Thread.sleep(100);
            state = attr(server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "3001", "ORDERNUMBER", "3"),
                    "state");
        }
        assertEquals("order_rejected", state);
    }

    /**
     * A relay sits between the wallet and the cassette. It takes one connection per message and
     * forwards each to the protocol port. When the message is PAYMENT, it releases the latch and
     * holds the cassette's answer for 1 s before passing it on. The loop ends once the payment's
     * answer has been relayed.
     */
    @Test
    public void closingTheWindowOnceTheMerchantHasThePaymentStillDebitsTheCard() throws Exception {
        receivePayment("4", "100");
        // passes the wallet's messages to the cassette and holds back its answer to the payment
        final ServerSocket relay = new ServerSocket(0);
        final CountDownLatch merchantPaid = new CountDownLatch(1);
        Thread relaying = new Thread() {
            public void run() {
                try {
                    for (boolean payment = false; !payment; ) {
                        try (Socket s = relay.accept()) {
                            KitCashMessageWrapper request = KitCashMessageWrapper.readMessage(s.getInputStream());
                            KitCashMessageWrapper reply = request.getResponse("localhost", protocolPort);
                            payment = request.getContents().command == KitCashMessage.PAYMENT;
                            if (payment) {
                                merchantPaid.countDown();
                                Thread.sleep(1000);
                            }
                            reply.writeMessage(s.getOutputStream());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        relaying.start();
        // The card starts at 1000 and the wallet pays 100, so 900 must be left even though the
        // window is closed.
        KitCashDriver card = new KitCashDriver(1000);
        final Wallet wallet = new Wallet(card, 100, "3001", "4", "localhost", relay.getLocalPort(), null);
        // Starts the wallet's exchange directly, without AppletViewer, pointed at the relay's
        // port.
        wallet.actionPerformed(null);
        assertTrue(merchantPaid.await(30, TimeUnit.SECONDS));
        // the user closes the window while the merchant's answer is on its way
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                wallet.dispatchEvent(new WindowEvent(wallet, WindowEvent.WINDOW_CLOSING));
            }
        });
        // The relay thread ends only after the answer to the payment has been written.
        relaying.join();
        relay.close();
        assertEquals(900, card.getBalance());
        String xml = null;
        for (int i = 0; i < 100 && !"payment_deposited".equals(attr(xml, "state")); i++) {
            Thread.sleep(100);
            xml = server.ok("0 0", "OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "3001", "ORDERNUMBER", "4");
        }
        assertEquals("100", attr(xml, "depositAmount"));
    }

    /**
     * Sends RECEIVEPAYMENT with approval and deposit flags set and expects "0 1". The regex
     * captures the text between the PackagedContent tags, which holds no '<', and returns it still
     * URL-encoded.
     */
    private static String receivePayment(String order, String amount) throws Exception {
        String[] command = {"OPERATION", "RECEIVEPAYMENT", "MERCHANTNUMBER", "3001", "ORDERNUMBER", order,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "KitCash",
                "APPROVEFLAG", "1", "DEPOSITFLAG", "1", "PAYMENTNUMBER", "1", "PAYMENTAMOUNT", amount,
                "$ACCOUNTNUMBER", "1"};
        // the cassette's wakeup page comes back URL-encoded in the reply
        Matcher m = Pattern.compile("<PackagedContent[^>]*>([^<]*)</PackagedContent>")
                .matcher(server.ok("0 1", command));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The wallet frame the WalletApplet opens when the applet host's stand-in runs the wakeup page. */
    private static Wallet wallet(String encodedPage, String amount) throws Exception {
        // Once AppletViewer.main has run, the frame is looked up among every open frame: a Wallet
        // whose title is text t05 for this amount. The isDisplayable check skips frames that
        // earlier tests disposed.
        AppletViewer.main(new String[] {encodedPage});
        String title = KitCashDriver.text("t05", new String[] {amount});
        for (Frame f : Frame.getFrames()) {
            if (f instanceof Wallet && f.isDisplayable() && f.getTitle().equals(title)) {
                return (Wallet) f;
            }
        }
        throw new AssertionError("no wallet frame " + title);
    }

    private static String text(Container c, int i) {
        // Throws ClassCastException if component i is not a Label.
        return ((Label) c.getComponent(i)).getText();
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed before the port is
     * returned, so the caller binds it later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The java launcher of the running JVM, so the bank runs on the same Java as the tests.
     */
    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }
}
