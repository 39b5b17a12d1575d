/*
 * Starts a payment server with the BankServ ACH cassette and a BankServSimulator in a second
 * in-process Jetty, then drives orders through approval, deposit, refund, deposit reversal and
 * batch close, checking each reply's return codes. Setup order matters: the simulator must be
 * listening before its port can be written into the cassette's row, and that row is changed in the
 * database before server.start() brings up the web application and the engine. Near its end the
 * single test stops the simulator to see how an unreachable host is reported.
 */
package com.ibm.etill.bankservachcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.bankservcommon.simulator.BankServSimulator;
import com.ibm.etill.framework.PaymentServerTestSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the payment server (PaymentServlet in Jetty, Derby tables made by TableMgr from the
 * framework's and the cassette's scripts) with the BankServ ACH cassette pointed at
 * BankServSimulator in a second Jetty on this machine, and drives a payment through it.
 */
public class BankServACHCassetteTest {

    /**
     * Built once in start and shared by the test and stop; the constructor makes the tables, while
     * start() later starts the web application and posts START.
     */
    private static PaymentServerTestSupport server;
    private static Server simulator;

    @BeforeClass
    public static void start() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "BankServACHTables.550.txt");

        // Port 0 lets Jetty pick a free port, which can only be read back from the first connector
        // after start.
        simulator = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(BankServSimulator.class, "/BankServSimulator/*");
        simulator.setHandler(context);
        simulator.start();
        // Built only now, because the simulator's port is known only once it has started.
        String hostUrl = "http://localhost:" + ((ServerConnector) simulator.getConnectors()[0]).getLocalPort()
                + "/BankServSimulator/FRONT1";
        // the cassette's host, as MODIFYCASSETTE $BANKSERVURL would set it; no retries
        try (Connection c = DriverManager.getConnection(server.dbUrl, "WPM", "secret");
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE WPM.BANKSERVACHCASSETTE SET BANKSERVURL = ?, CONNECTRETRIES = 0, MAXRETRIES = 0, MAXATTEMPTS = 0")) {
            ps.setString(1, hostUrl);
            // Exactly one row must change: the update has no WHERE clause, so the cassette table
            // made by the script has to hold a single row for the assertion to pass.
            assertEquals(1, ps.executeUpdate());
        }

        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Either field may still be null if start failed partway, so each is stopped only when
        // set; the payment server goes first, while its host is still up.
        if (server != null) {
            server.stop();
        }
        if (simulator != null) {
            simulator.stop();
        }
    }

    @Test
    public void paymentThroughSimulator() throws Exception {
        // The merchant, its payment system and its account must exist before any order can name
        // merchant 1001 and account 1.
        server.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "1001", "MERCHANTTITLE", "Shop");
        server.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "1001", "CASSETTENAME", "BankServACH",
                "$MERCHANTPIN", "PIN1");
        server.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "1001", "CASSETTENAME", "BankServACH",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Checks", "$BATCHCLOSETIME", "2359");

        // amount 100: the simulator's test case 100 approves
        server.ok("0 0", order("1", "100"));
        server.ok("0 0", payment("APPROVE", "1", "100"));
        server.ok("0 0", payment("DEPOSIT", "1", "100"));
        // The QUERYPAYMENTS reply is checked by substring for the deposited state and the approval
        // code and reference the simulator returned for amount 100.
        String payments = server.post("OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1");
        assertTrue(payments, payments.contains("state=\"payment_deposited\""));
        assertTrue(payments, payments.contains("propertyId=\"approvalCode\" value=\"A100\""));
        assertTrue(payments, payments.contains("referenceNumber=\"R100\""));
        // The test expects this refund to be refused with "55 0" rather than carried out.
        server.ok("55 0", "OPERATION", "REFUND", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "1", "CREDITNUMBER", "1",
                "AMOUNT", "100");

        // amount 200: declined by the host
        server.ok("0 0", order("2", "200"));
        server.ok("0 0", payment("APPROVE", "2", "200"));
        // Approval of amount 200 succeeds; only the deposit comes back with "34 1041".
        server.ok("34 1041", payment("DEPOSIT", "2", "200"));

        // a deposit of part of the payment charges, and its reversal returns, that part (test case 100)
        server.ok("0 0", order("4", "300"));
        server.ok("0 0", payment("APPROVE", "4", "300"));
        // Deposits 100 of the 300 approved, leaving the rest undeposited before the reversal.
        server.ok("0 0", payment("DEPOSIT", "4", "100"));
        server.ok("0 0", "OPERATION", "DEPOSITREVERSAL", "MERCHANTNUMBER", "1001", "ORDERNUMBER", "4",
                "PAYMENTNUMBER", "1");

        // Closes batch 1; the QUERYBATCHES reply must then show that batch in the closed state.
        server.ok("0 0", "OPERATION", "BATCHCLOSE", "MERCHANTNUMBER", "1001", "BATCHNUMBER", "1");
        String batches = server.post("OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", "1001");
        assertTrue(batches, batches.contains("batchNumber=\"1\""));
        assertTrue(batches, batches.contains("state=\"batch_closed\""));

        // a host that does not answer
        simulator.stop();
        // With the simulator stopped, the order and its approval still return "0 0"; only the
        // deposits below are expected to fail.
        server.ok("0 0", order("3", "100"));
        server.ok("0 0", payment("APPROVE", "3", "100"));
        // a kept-alive connection to it fails on reading (30002), a new one on connecting (30001)
        assertTrue(server.rc(payment("DEPOSIT", "3", "100")).matches("12 3000[12]"));
        // Unlike the first attempt, which may give either secondary code, the retry is asserted to
        // give exactly 30001.
        server.ok("12 30001", payment("DEPOSIT", "3", "100"));
    }

    /**
     * Keyword and value alternate, as post reads them; merchant 1001 and payment number 1 are
     * fixed, and only the operation, order and amount vary.
     */
    private static String[] payment(String operation, String order, String amount) {
        return new String[] {"OPERATION", operation, "MERCHANTNUMBER", "1001", "ORDERNUMBER", order,
                "PAYMENTNUMBER", "1", "AMOUNT", amount};
    }

    /**
     * Every order uses the BankServACH payment type on account 1, with the same buyer, address and
     * check details in the $-prefixed keywords.
     */
    private static String[] order(String number, String amount) {
        return new String[] {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "1001", "ORDERNUMBER", number,
                "AMOUNT", amount, "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "BankServACH",
                "ACCOUNTNUMBER", "1", "$BUYERNAME", "Jane Doe", "$STREETADDRESS", "1 Main Street",
                "$CITY", "Raleigh", "$STATEPROVINCE", "NC", "$POSTALCODE", "27601", "$COUNTRYCODE", "US",
                "$PHONENUMBER", "9195550100", "$CHECKROUTINGNUMBER", "123456789",
                "$CHECKINGACCOUNTNUMBER", "12345678"};
    }
}
