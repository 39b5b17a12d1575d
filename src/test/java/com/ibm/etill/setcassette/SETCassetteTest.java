/*
 * Exercises the SET cassette end to end against an ETill server in a child JVM. SETServer builds a
 * Derby database from the ETill and SET SQL scripts and inserts configuration rows for merchant
 * 1234 and acquirer account 1. It optionally runs SETGatewayStandIn on a daemon thread, then
 * launches com.ibm.etill.ETill. Each test starts the server, drives it through ETillSocketAPI or
 * raw SET messages from wallet, then stops it and reads the stored rows with SETServer.value. An
 * embedded Derby database can be open in only one JVM at a time, so start first closes this JVM's
 * copy, and queries run only after stopServer. The @After method kills any server left running and
 * deletes the directory.
 */
package com.ibm.etill.setcassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.gui.ETillSocketAPI;
import com.ibm.etill.setcassette.facade.SETGatewayStandIn;

import com.ibm.etill.io.HTTPInputStream;
import com.ibm.etill.io.HTTPOutputStream;
import com.ibm.etill.io.MimeInputStream;
import com.ibm.etill.io.MimeOutputStream;
import com.ibm.etill.io.TimeOutInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import unnamed.TableMgr;

/** The older server with the SET cassette, its SDK and a gateway stand-in, driven through ETillSocketAPI. */
public class SETCassetteTest
{
    /**
     * This holds the current test's server; each test assigns it before calling start so that stop
     * can clean up after a failure.
     */
    private SETServer set;

    @After
    public void stop() throws Exception
    {
        if (set != null)
        {
            // Setting SETCAS_DEBUG prints the server's log before cleanup.
            if (System.getenv("SETCAS_DEBUG") != null)
                System.err.println(set.output());
            set.stop();
        }
    }

    @Test
    public void serverLoadsTheSETCassetteAndOpensItsPorts() throws Exception
    {
        // Passing true makes the gateway answer.
        set = new SETServer(true);
        set.start();
        // the cassette's payment and inquiry ports answer
        new Socket("localhost", set.setPaymentPort).close();
        new Socket("localhost", set.setInquiryPort).close();
        // Sends the admin stop command, then expects the JVM to end within 30 s with exit code 0.
        new ETillSocketAPI("localhost", set.adminPort).stop();
        assertTrue(set.server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, set.server.exitValue());
    }


    @Test
    public void merchantOriginatedPaymentIsApprovedDepositedRefundedAndBatched() throws Exception
    {
        set = new SETServer(true);
        set.start();
        String m = SETServer.MERCHANT, a = SETServer.ACCOUNT;
        ETillSocketAPI api = new ETillSocketAPI("localhost", set.paymentPort);
        // The card keys are padded with spaces to 16 characters, for example "$PAN" plus 12
        // spaces. A lookup matches only with this exact padding.
        java.util.Hashtable card = new java.util.Hashtable();
        card.put("$BRAND          ", "VISA");
        card.put("$PAN            ", "4111111111111111");
        card.put("$EXPIRY         ", "203012");
        api.acceptPayment(m, "7", "1000", "-2", "840", "SET", "goods", null, null, null, null, null, null, null, card);
        // The order of steps matters: approve, open batch 1, then deposit into batch 1. The last
        // test shows that a deposit without a batch is refused.
        api.approve(m, "7", "1000", "-2", "840", "1", "0", null, null);
        api.batchOpen(m, a, "1", "SET");
        api.deposit(m, "7", "1000", "-2", "840", "1", "1");
        // The server must end before this JVM opens the embedded database.
        set.stopServer();

        // ordered, payment deposited (SET state Captured) in open batch 1
        Connection c = set.connect();
        assertEquals(1, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETORDER WHERE ORDERNUMBER = '7'"));
        assertEquals(2, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(1000, SETServer.value(c, "SELECT DEPOSITAMOUNT FROM $$ETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(5, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETSETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(0, SETServer.value(c, "SELECT AUTHCODE FROM $$ETSETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(1, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETBATCH WHERE BATCHID = 1"));
        // This counts the stored SET messages of types 7 and 8; exactly two are expected for this
        // single payment.
        assertEquals(2, SETServer.value(c, "SELECT COUNT(*) FROM $$ETSETMESSAGES WHERE MESSAGETYPE IN (7, 8)"));
        c.close();
        // start calls shutdown first, so this JVM releases the database before the new server
        // opens it. Closing the connection alone does not release it.
        set.start();

        // Batch 1 is closed before the refund because a refund is refused while the deposit's
        // batch is still open. The refund then goes into a newly opened batch 2.
        api.batchClose(m, a, "1");
        api.batchOpen(m, a, "2", "SET");
        api.refund(m, "7", "400", "-2", "840", "1", "2");
        api.batchClose(m, a, "2");
        set.stopServer();

        // refundable order, closed payment, closed credit of 400, both batches closed
        c = set.connect();
        assertEquals(2, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETORDER WHERE ORDERNUMBER = '7'"));
        assertEquals(3, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(7, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETSETPAYMENT WHERE ORDERNUMBER = '7'"));
        assertEquals(2, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETCREDIT WHERE ORDERNUMBER = '7'"));
        assertEquals(400, SETServer.value(c, "SELECT AMOUNT FROM $$ETCREDIT WHERE ORDERNUMBER = '7'"));
        assertEquals(2, SETServer.value(c, "SELECT BATCHID FROM $$ETSETCREDIT WHERE ORDERNUMBER = '7'"));
        // After both closes, both batches must be in state 4.
        assertEquals(2, SETServer.value(c, "SELECT COUNT(*) FROM $$ETBATCH WHERE CURRENTSTATE = 4"));
        assertEquals(1000, SETServer.value(c, "SELECT CREDITAMOUNT FROM $$ETSETBATCHCONTENT WHERE MESSAGETYPE = 12"));
        assertEquals(400, SETServer.value(c, "SELECT DEBITAMOUNT FROM $$ETSETBATCHCONTENT WHERE MESSAGETYPE = 16"));
        c.close();
        // Releases the database so the report and payment mains, each running in its own JVM, can
        // open it.
        set.shutdown();

        // ETillReport and ETillPayment (login, order search, order view), run as a web server runs them, show them
        String db = java.net.URLEncoder.encode(set.url, "UTF-8");
        String report = "ETillReport DATABASE=" + db + "&OWNER=ETILL&USERID=ETILL&PASSWORD=pw&ReportType=";
        String pay = "ETillPayment DatabaseName=" + db + "&DatabaseOwner=ETILL&DatabaseUID=ETILL&DatabasePassword=pw&MerchantNumber=1234&FORMNAME=";
        // Each row pairs "Main QUERY" with the texts that page must contain. The split on a single
        // space means the query part must itself contain no spaces.
        String[][] shown = {{report + "order", "1234 7 1000 Refundable"},
                            {report + "payment", "1234 7 1 1000 1000 Closed"},
                            {report + "credit", "1234 7 1 400 Closed"},
                            {report + "batch", "1234 1 2 Closed"},
                            {report + "setmessage", " CapRes "},
                            {pay + "Login&Login=Login", "Main Menu For Merchant 1234"},
                            {pay + "SearchOrders&Search=Search&When=!", "7 Refundable 10.00 USD"},
                            {pay + "ResultSearchOrders&ShowDetails=x&OrderSelected=7", "7 10.00 USD 1 Refundable",
                             "BatchID 1 10.00 10.00 Closed 1 1 Payment(s)", "BatchID 1 4.00 Closed 2 1 Credit(s)"}};
        for (String[] screen : shown)
        {
            String[] main = screen[0].split(" ");
            // REQUEST_METHOD and QUERY_STRING are passed as system properties, the way the main
            // reads its CGI settings here.
            String page = set.run(main[0], "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + main[1]);
            for (int i = 1; i < screen.length; i++)
                assertTrue(page, page.replaceAll("(\\s|<[^>]*>)+", " ").contains(screen[i]));
        }
    }


    @Test
    public void walletPurchaseIsAnsweredAndTheOrderRecorded() throws Exception
    {
        set = new SETServer(true);
        set.start();
        ETillSocketAPI api = new ETillSocketAPI("localhost", set.paymentPort);
        byte[] response = api.receivePayment(SETServer.MERCHANT, "8", "2500", "2", "840", "SET", "books", null,
            "http://localhost/ok", "http://localhost/failed", "http://localhost/cancel", "http://localhost/service",
            "0", null, null, null, null, null, null);
        // the wake-up message tells the wallet the order and where to pay
        String wakeup = new String(response, "ISO-8859-1");
        assertTrue(wakeup, wakeup.contains("LID-M: 1234:8"));
        assertTrue(wakeup, wakeup.contains("PaymentURL: http://localhost:" + set.setPaymentPort + "/1234"));

        // The wallet exchange runs in two rounds on the cassette's payment port. MessageType 1 is
        // answered with 2, then 3 with 4, and every message names order 1234:8 and BIN 411111.
        Properties pinit = wallet(set.setPaymentPort, "MessageType=1\nLIDM=1234:8\nBrand=VISA\nBIN=411111\n");
        assertEquals("2", pinit.getProperty("MessageType"));
        Properties pres = wallet(set.setPaymentPort, "MessageType=3\nLIDM=1234:8\nBrand=VISA\nBIN=411111\nRRPID=w8\nAmount=2500\nCurrency=840\nAmountExp10=2\n");
        assertEquals("4", pres.getProperty("MessageType"));
        assertEquals("1234:8", pres.getProperty("LIDM"));
        // Stops the server so the database can be opened here. Four SET messages, of types 1 to 4,
        // are then expected for order 8.
        set.stopServer();

        Connection c = set.connect();
        assertEquals(1, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETORDER WHERE ORDERNUMBER = '8'"));
        assertEquals(3, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETSETORDER WHERE ORDERNUMBER = '8'"));
        assertEquals("VISA", SETServer.value(c, "SELECT BRANDID FROM $$ETSETORDER WHERE ORDERNUMBER = '8'"));
        assertEquals(4, SETServer.value(c, "SELECT COUNT(*) FROM $$ETSETMESSAGES WHERE ORDERNUMBER = '8' AND MESSAGETYPE IN (1, 2, 3, 4)"));
        c.close();
    }

    @Test
    public void unknownOrderAndSilentGatewayAreReportedWithReturnCodes() throws Exception
    {
        // Passing false leaves the gateway port as a released free port, so the later approval
        // cannot reach any gateway.
        set = new SETServer(false);
        set.start();
        String m = SETServer.MERCHANT;
        ETillSocketAPI api = new ETillSocketAPI("localhost", set.paymentPort);
        try
        {
            // Order 99 was never created, so the error text must mention Order.
            api.approve(m, "99", "1000", "2", "840", "1", "0", null, null);
            fail("order 99 does not exist");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Order"));
        }
        java.util.Hashtable card = new java.util.Hashtable();
        card.put("$BRAND          ", "VISA");
        card.put("$PAN            ", "4111111111111111");
        card.put("$EXPIRY         ", "203012");
        api.acceptPayment(m, "9", "1000", "2", "840", "SET", "goods", null, null, null, null, null, null, null, card);
        try
        {
            api.approve(m, "9", "1000", "2", "840", "1", "0", null, null);
            fail("the gateway does not answer");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("communication error between the Payment Server and Acquirer"));
        }
        set.stopServer();

        // the order stays ordered; the failed payment is not kept, its request is marked failed
        Connection c = set.connect();
        assertEquals(1, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETORDER WHERE ORDERNUMBER = '9'"));
        assertEquals(0, SETServer.value(c, "SELECT COUNT(*) FROM $$ETPAYMENT WHERE ORDERNUMBER = '9'"));
        assertEquals(1, SETServer.value(c, "SELECT IDEMPOTENCYFAILURE FROM $$ETSETMESSAGES WHERE ORDERNUMBER = '9' AND MESSAGETYPE = 7"));
        c.close();
    }

    @Test
    public void depositWithoutBatchAndRefundBeforeCloseAreRefused() throws Exception
    {
        set = new SETServer(true);
        set.start();
        String m = SETServer.MERCHANT;
        ETillSocketAPI api = new ETillSocketAPI("localhost", set.paymentPort);
        java.util.Hashtable card = new java.util.Hashtable();
        card.put("$BRAND          ", "VISA");
        card.put("$PAN            ", "4111111111111111");
        card.put("$EXPIRY         ", "203012");
        api.acceptPayment(m, "5", "1000", "2", "840", "SET", "goods", null, null, null, null, null, null, null, card);
        api.approve(m, "5", "1000", "2", "840", "1", "0", null, null);
        try
        {
            // the cassette keeps the batches of this acquirer, so a deposit must name one
            api.deposit(m, "5", "1000", "2", "840", "1", null);
            fail("deposit without a batch");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Batch ID was either"));
        }
        // Once batch 1 is open, the same deposit succeeds.
        api.batchOpen(m, SETServer.ACCOUNT, "1", "SET");
        api.deposit(m, "5", "1000", "2", "840", "1", "1");
        try
        {
            // nothing to refund until the deposit's batch is closed
            api.refund(m, "5", "400", "2", "840", "1", "1");
            fail("refund before the batch is closed");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Order"));
        }
        set.stopServer();
        Connection c = set.connect();
        assertEquals(0, SETServer.value(c, "SELECT COUNT(*) FROM $$ETCREDIT WHERE ORDERNUMBER = '5'"));
        // No credit row was written, and the payment keeps the state the deposit left it in.
        assertEquals(2, SETServer.value(c, "SELECT CURRENTSTATE FROM $$ETPAYMENT WHERE ORDERNUMBER = '5'"));
        c.close();
    }

    /** Posts a SET message (in the SDK stand-in's form) to the cassette's payment port as a wallet does, and reads the answer. */
    static Properties wallet(int port, String message) throws Exception
    {
        Socket s = new Socket("localhost", port);
        byte[] msg = message.getBytes("ISO-8859-1");
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The POST path is the merchant number, matching the PaymentURL in the wake-up message.
        new HTTPOutputStream(out).writeRequest("POST", "/" + SETServer.MERCHANT);
        MimeOutputStream mout = new MimeOutputStream(out);
        mout.setContentType("application/set-payment");
        mout.setEncoding("binary");
        // The declared length must be the byte count of the encoded message, not its character
        // count.
        mout.setLength(msg.length);
        mout.setMessage(msg);
        mout.writeMime();
        out.flush();
        TimeOutInputStream in = new TimeOutInputStream(s.getInputStream(), 1124);
        HTTPInputStream hin = new HTTPInputStream(in);
        // The HTTP status and headers are read before the MIME part from the same stream, so the
        // two reads must stay in this order.
        hin.readResponse();
        assertEquals(200, hin.getResponseCode());
        MimeInputStream min = new MimeInputStream(in);
        min.readMime();
        s.close();
        Properties p = new Properties();
        // The reply body is parsed as key=value lines, the same form the request was written in.
        p.load(new ByteArrayInputStream(min.getMessage()));
        return p;
    }

    /**
     * Test helper: the older server on a Derby database holding the SET tables, with merchant 1234,
     * acquirer account 1 (brand VISA) pointing at a SET gateway stand-in on this machine, started
     * as ETill with the SDK and user-exit stand-in libraries on java.library.path.
     */
    static class SETServer
    {
        public static final String MERCHANT = "1234";
        public static final String ACCOUNT = "1";
        static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
        static final String OWNER = "ETILL";

        public final File dir;
        public final String url;
        public final int adminPort, paymentPort, setPaymentPort, setInquiryPort, gatewayPort;
        public SETGatewayStandIn gateway;
        private Thread gatewayThread;
        public Process server;

        /** gatewayAnswers false leaves the gateway port closed (a gateway that does not answer). */
        public SETServer(boolean gatewayAnswers) throws Exception
        {
            // Deleting the unique temp file and recreating it with mkdirs turns the file name into
            // a fresh directory.
            dir = File.createTempFile("setcas", "");
            dir.delete();
            dir.mkdirs();
            url = "jdbc:derby:" + new File(dir, "db").getAbsolutePath();
            for (String s : new String[] {"ETillTables", "SETTables"})
            {
                File script = new File(SETServer.class.getResource("/etill/sql/" + s + ".sql").toURI());
                // The first script creates the database through ";create=true"; on the second the
                // database already exists. A nonzero result from TableMgr.run aborts the setup.
                if (TableMgr.run(new String[] {script.getPath(), url + ";create=true", DRIVER, OWNER, "pw"}) != 0)
                    throw new IllegalStateException(s + " not made");
            }
            // All ports are chosen before the configuration rows are inserted, because the rows
            // record them.
            adminPort = freePort();
            paymentPort = freePort();
            setPaymentPort = freePort();
            setInquiryPort = freePort();
            if (gatewayAnswers)
            {
                // The gateway is given 0 and its actual port is read back with getPort. It runs on
                // a daemon thread, so it cannot hold the test JVM open.
                gateway = new SETGatewayStandIn(0);
                gatewayPort = gateway.getPort();
                gatewayThread = new Thread(gateway);
                gatewayThread.setDaemon(true);
                gatewayThread.start();
            }
            else
                gatewayPort = freePort();

            // The error log port gets a separate free port that is not kept in a field. Logs go to
            // dir.
            update("INSERT INTO $$ETILLCONFIG (TILLNAME, ADMINAPIPORT, PAYMENTAPIPORT, ERRORLOGPORT, TRACESETTING, LOGPATH) VALUES (?, ?, ?, ?, ?, ?)",
                      "eTill", adminPort, paymentPort, freePort(), 0, dir.getPath());
            update("INSERT INTO $$ETCASSETTECFG (COMPANYPKGNAME, PAYMENTSYSTEMNAME) VALUES (?, ?)", "IBM", "SET");
            update("INSERT INTO $$ETPAYSYSCFG (MERCHANTNAME, PAYMENTSYSTEMNAME) VALUES (?, ?)", MERCHANT, "SET");
            // The "." flat-file paths resolve against dir, which is the server's working
            // directory.
            update("INSERT INTO $$ETSETCFG (PAYMENTSYSTEMNAME, PAYMENTPORT, WAKEUPMIMETYPE, INQUIRYPORT, TRACESETTING, SETDBTYPE, CERTDBTYPE, CERTFLATFILEPATH, SETFLATFILEPATH) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                      "SET", setPaymentPort, "application/set-payment-initiation", setInquiryPort, 0, "flatfile", "flatfile", ".", ".");
            // This points account 1 at the gateway on localhost over HTTP, using the port chosen
            // above.
            update("INSERT INTO $$ETACQCFG (MERCHANTNAME, ACCOUNTNUMBER, SIGNINGBRANDID, STARTTIME, STOPTIME, GATEWAYHOSTNAME, GATEWAYPORT, GATEWAYPROTOCOL, MAXCONNECTIONS, READTIMEOUT, MAXIMMEDRETRIES, DELAYRETRYINTERVL, MAXDELAYEDRETRIES, AUTHCONFIRMCODE, AUTHCONFIRMINTERVL, AUTHPENDINGCODE, AUTHPENDINGINTERVL, SETPROFILE) VALUES (?, ?, ?, 0, 0, 'localhost', ?, 'HTTP', 2, 10, 0, 1, 0, -1, 1, -1, 1, 1)",
                      MERCHANT, ACCOUNT, "VISA", gatewayPort);
            // This ties brand VISA and BIN 411111 to the account; the wallet test sends the same
            // BIN.
            update("INSERT INTO $$ETBRANDCFG (MERCHANTNAME, ACCOUNTNUMBER, BRANDID, ACQUIRERBIN, ACQUIRERBUSINESSID, MERCHANTID, TERMINALID, HAVECERT, CHAINNUM, AGENTNUM, STORENUM) VALUES (?, ?, 'VISA', '411111', '1001', 'MID1', 'T1', 1, -1, -1, -1)",
                      MERCHANT, ACCOUNT);
        }

        /** The directory holding libfacade.so and libuserexit0.so: -Dsetcassette.native.dir, else built here with gcc. */
        private File nativeDir() throws Exception
        {
            // When the property is set, no compiling happens.
            String given = System.getProperty("setcassette.native.dir");
            if (given != null)
                return new File(given);
            File libs = new File(dir, "native");
            libs.mkdirs();
            File include = new File(System.getProperty("java.home"), "include");
            for (String lib : new String[] {"facade", "userexit0"})
            {
                // The C sources are found relative to the test's working directory, with the JDK's
                // include and include/linux headers. Because start calls this method, the
                // libraries are rebuilt on every start unless the property is set.
                Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + new File(include, "linux"),
                                               "stubs/src/main/c/" + lib + ".c", "-o", new File(libs, "lib" + lib + ".so").getPath())
                    .inheritIO().start();
                if (p.waitFor() != 0)
                    throw new IllegalStateException("gcc failed for " + lib);
            }
            return libs;
        }

        /** Starts ETill as the README does; returns once its admin port answers and it has said it started. */
        public void start() throws Exception
        {
            File natives = nativeDir();
            // Releases this JVM's embedded database, which update and connect opened, so the
            // server's JVM can boot it.
            shutdown();
            List<String> cmd = new ArrayList<String>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-Djava.library.path=" + natives.getAbsolutePath());
            cmd.add("-DeTill.Hostname=localhost");
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("com.ibm.etill.ETill");
            cmd.add("DBDriver=" + DRIVER);
            cmd.add("DBjdbcURL=" + url);
            cmd.add("DBOwner=" + OWNER);
            cmd.add("DBUserID=" + OWNER);
            cmd.add("DBPassword=pw");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
            server = pb.start();
            long end = System.currentTimeMillis() + 30000;
            while (true)
            {
                try
                {
                    // An open admin port is not enough; the log must also contain CEPFW0702. Both
                    // a refused connection and the "not started yet" throw land in the catch
                    // block, which retries every 200 ms until the process dies or 30 s pass.
                    new Socket("localhost", adminPort).close();
                    if (output().contains("CEPFW0702"))
                        return;
                    throw new IllegalStateException("not started yet");
                }
                catch (Exception e)
                {
                    if (!server.isAlive() || System.currentTimeMillis() > end)
                        throw new IllegalStateException("server did not start: " + output());
                    Thread.sleep(200);
                }
            }
        }

        public String output() throws Exception
        {
            return new String(java.nio.file.Files.readAllBytes(new File(dir, "out.txt").toPath()), "ISO-8859-1");
        }

        /** Runs a main in its own JVM in the database's directory (with eTill.ini), -D settings first; returns what it printed. */
        public String run(String mainClass, String... settingsAndArgs) throws Exception
        {
            // eTill.ini is copied from the test classpath on every run, replacing any earlier
            // copy.
            java.nio.file.Files.copy(SETServer.class.getResourceAsStream("/eTill.ini"), new File(dir, "eTill.ini").toPath(),
                                     java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            List<String> cmd = new ArrayList<String>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            // -D entries go before the main class as JVM options; every other entry follows it as
            // a program argument.
            for (String s : settingsAndArgs)
                if (s.startsWith("-D"))
                    cmd.add(s);
            cmd.add(mainClass);
            for (String s : settingsAndArgs)
                if (!s.startsWith("-D"))
                    cmd.add(s);
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
            // Closing stdin gives the child an immediate end of input.
            p.getOutputStream().close();
            // Output is read to the end before waitFor, so a child that prints a lot cannot block
            // on a full pipe.
            byte[] out = readAll(p.getInputStream());
            p.waitFor();
            return new String(out, "ISO-8859-1");
        }

        static byte[] readAll(java.io.InputStream in) throws Exception
        {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            return out.toByteArray();
        }

        /** Stops the server with the admin STOP command and waits until its JVM has ended. */
        public void stopServer() throws Exception
        {
            new ETillSocketAPI("localhost", adminPort).stop();
            // Waits up to 30 s for the JVM to exit, so the database files are released before
            // anyone reads them.
            if (!server.waitFor(30, TimeUnit.SECONDS))
                throw new IllegalStateException("server did not stop");
        }

        public void stop() throws Exception
        {
            // Forced kill applies only to a server still running. The gateway is then closed and
            // the directory deleted recursively.
            if (server != null && server.isAlive())
                server.destroyForcibly().waitFor();
            if (gateway != null)
                gateway.close();
            delete(dir);
        }

        /** First column of the first row of a query on the server's database (the server must be stopped or the query made through it). */
        public static Object value(Connection c, String sql, Object... args) throws Exception
        {
            // "$$" becomes the owner schema prefix, so "$$ETORDER" turns into "ETILL.ETORDER".
            PreparedStatement ps = c.prepareStatement(sql.replace("$$", OWNER + "."));
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            // Returns null when the query yields no row; the caller keeps ownership of the
            // connection.
            Object v = rs.next() ? rs.getObject(1) : null;
            ps.close();
            return v;
        }

        public Connection connect() throws Exception
        {
            return DriverManager.getConnection(url, OWNER, "pw");
        }

        void update(String sql, Object... values) throws Exception
        {
            Connection c = connect();
            PreparedStatement ps = c.prepareStatement(sql.replace("$$", OWNER + "."));
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
            ps.close();
            c.close();
        }

        /** Closes the database in this JVM, so that the server's JVM may open it. */
        void shutdown()
        {
            try
            {
                // Derby signals a requested shutdown by throwing SQLException, including a
                // successful one, so the exception is expected and ignored.
                DriverManager.getConnection(url + ";shutdown=true");
            }
            catch (SQLException expected)
            {
            }
        }

        static void delete(File f)
        {
            // listFiles returns null for a plain file, which ends the recursion so the file itself
            // is deleted.
            File[] children = f.listFiles();
            if (children != null)
                for (int i = 0; i < children.length; i++)
                    delete(children[i]);
            f.delete();
        }

        static int freePort() throws Exception
        {
            // Port 0 lets the operating system pick a free port, which is released before
            // returning.
            ServerSocket s = new ServerSocket(0);
            int port = s.getLocalPort();
            s.close();
            return port;
        }
    }
}
