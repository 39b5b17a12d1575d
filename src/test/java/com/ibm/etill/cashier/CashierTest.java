/*
 * Starts the payment server once for the class and sets up merchant 4001 with the OfflineCard
 * payment system, account 1 and a VISA brand object. It then builds a Cashier that finds profiles
 * in the directory of the shipped OfflineCard.profile. Each test collects a payment for its own
 * order number from an environment Hashtable, then checks the stored order with QUERYORDERS. One
 * test writes its own profile, whose amount comes from a SelectStatement run on a Derby connection
 * passed to collectPayment. Another installs a CashierTrace to see a missing environment value.
 * The server is stopped with STOP after all tests.
 */
package com.ibm.etill.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ibm.etill.framework.PaymentServerTestSupport.attr;

import com.ibm.etill.framework.PaymentServerTestSupport;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A merchant's program collecting a card payment through the Cashier with the shipped profile
 * (cashier/OfflineCard.profile) from the payment server running in Jetty.
 */
public class CashierTest {

    /**
     * All tests share this server, so each test uses a different order number on merchant 4001.
     */
    private static PaymentServerTestSupport server;
    private static Cashier cashier;

    @BeforeClass
    public static void start() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "OfflineCardTables.550.txt");
        server.start();
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "4001", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "4001", "CASSETTENAME", "OfflineCard");
        server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "4001", "CASSETTENAME", "OfflineCard",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Cards", "$CURRENCY", "840", "$BATCHCLOSETIME", "1380");
        server.ok("0 0", "OPERATION", "CREATEMERCHANTCASSETTEOBJECT", "MERCHANTNUMBER", "4001",
                "CASSETTENAME", "OfflineCard", "ACCOUNTNUMBER", "1", "OBJECTNAME", "BRAND", "$BRAND", "VISA");

        // The profile directory is taken from where the classpath resource lies, so collectPayment
        // can name the shipped profile just as OfflineCard.
        String profiles = new File(CashierTest.class.getResource("/cashier/OfflineCard.profile").toURI()).getParent();
        cashier = new Cashier(profiles, "localhost", server.port, "admin", "admin", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is still null if the constructor in start failed, and then there is nothing to
        // stop.
        if (server != null) {
            server.ok("0 0", "OPERATION", "STOP", "PASSWORD", "secret");
            server.stopWebApp();
        }
    }

    /**
     * The keys match the {name} placeholders a profile fills in, such as {merchantNumber} and
     * {orderNumber}. The amount 1999 reaches the server unchanged.
     */
    private static Hashtable order(String orderNumber) {
        Hashtable env = new Hashtable();
        env.put("merchantNumber", "4001");
        env.put("orderNumber", orderNumber);
        env.put("amount", "1999");
        env.put("brand", "VISA");
        env.put("pan", "4111111111111111");
        env.put("expiry", "202812");
        return env;
    }

    @Test
    public void collectPaymentSendsAcceptPayment() throws Exception {
        PaymentServerResponse response = cashier.collectPayment("OfflineCard", null, order("1"));
        assertEquals("0 0", response.getPrimaryRC() + " " + response.getSecondaryRC());
        // QUERYORDERS returns XML, and the order must hold the amount from the environment and the
        // payment type OfflineCard.
        String xml = server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "4001", "ORDERNUMBER", "1");
        assertEquals("1999", attr(xml, "amount"));
        assertEquals("OfflineCard", attr(xml, "paymentType"));
    }

    @Test
    public void selectStatementTakesEnvironmentValueAsItIs() throws Exception {
        File dir = Files.createTempDirectory("profile").toFile();
        // The profile's DOCTYPE names Profile.dtd by a relative SYSTEM id, so the DTD is copied
        // next to it.
        try (InputStream in = CashierTest.class.getResourceAsStream("/cashier/Profile.dtd")) {
            Files.copy(in, new File(dir, "Profile.dtd").toPath());
        }
        File profile = new File(dir, "Cart.profile");
        // AMOUNT is not taken from the environment: it comes from the TOTAL column of the cart
        // statement, whose {buyer} is bound as a ? parameter, as Queryable describes.
        Files.write(profile.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE Profile SYSTEM \"Profile.dtd\">\n"
                + "<Profile><CollectPayment>"
                + "<Parameter name=\"MERCHANTNUMBER\"><CharacterText>{merchantNumber}</CharacterText></Parameter>"
                + "<Parameter name=\"ORDERNUMBER\"><CharacterText>{orderNumber}</CharacterText></Parameter>"
                + "<Parameter name=\"AMOUNT\"><DatabaseValue statementID=\"cart\" columnName=\"TOTAL\"/></Parameter>"
                + "<Parameter name=\"CURRENCY\"><CharacterText>840</CharacterText></Parameter>"
                + "<Parameter name=\"AMOUNTEXP10\"><CharacterText>-2</CharacterText></Parameter>"
                + "<Parameter name=\"PAYMENTTYPE\"><CharacterText>OfflineCard</CharacterText></Parameter>"
                + "<Parameter name=\"$BRAND\"><CharacterText>{brand}</CharacterText></Parameter>"
                + "<Parameter name=\"$PAN\"><CharacterText>{pan}</CharacterText></Parameter>"
                + "<Parameter name=\"$EXPIRY\"><CharacterText>{expiry}</CharacterText></Parameter>"
                + "</CollectPayment>"
                + "<SelectStatement id=\"cart\">SELECT TOTAL FROM CART WHERE BUYER = '{buyer}'</SelectStatement>"
                + "</Profile>").getBytes("UTF-8"));
        Connection c = DriverManager.getConnection("jdbc:derby:memory:cashier;create=true");
        Statement s = c.createStatement();
        s.execute("CREATE TABLE CART (BUYER VARCHAR(40), TOTAL VARCHAR(20))");
        // The row is inserted with the quote doubled in SQL, while the environment value below
        // keeps a single quote.
        s.execute("INSERT INTO CART VALUES ('O''Brien', '2500')");
        Hashtable env = order("3");
        env.remove("amount");
        // O'Brien must match that row with its quote intact, so the select gives TOTAL 2500 for
        // AMOUNT even though amount was removed.
        env.put("buyer", "O'Brien");
        // The fourth argument is the connection the profile's SelectStatement runs on, and it is
        // closed only after the call returns.
        PaymentServerResponse response = cashier.collectPayment(profile.getPath(), null, env, c);
        c.close();
        assertEquals("0 0", response.getPrimaryRC() + " " + response.getSecondaryRC());
        String xml = server.ok("0 0", "OPERATION", "QUERYORDERS", "MERCHANTNUMBER", "4001", "ORDERNUMBER", "3");
        assertEquals("2500", attr(xml, "amount"));
    }

    @Test
    public void missingParameterIsTracedAndLeftOut() throws Exception {
        final StringBuilder trace = new StringBuilder();
        // Trace messages are gathered in order, one per line.
        cashier.setTraceClass(new CashierTrace() {
            public void trace(String classname, String methodname, String message) {
                trace.append(message).append('\n');
            }
        });
        Hashtable env = order("2");
        env.remove("amount");
        PaymentServerResponse response = cashier.collectPayment("OfflineCard", null, env);
        // The trace is reset so later tests do not append to this builder.
        cashier.setTraceClass(null);
        assertTrue(trace.toString(), trace.indexOf("Could not find environment value 'amount'") >= 0);
        assertTrue(trace.toString(), trace.indexOf("Parameter 'AMOUNT' is not being sent") >= 0);
        // the server names the keyword that is missing (AMOUNT: 117)
        assertEquals("3 117", response.getPrimaryRC() + " " + response.getSecondaryRC());
    }
}
