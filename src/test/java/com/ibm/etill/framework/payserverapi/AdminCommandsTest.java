/*
 * Starts the payment web app once for the whole class, on tables made by both scripts, sends START
 * with the password and sends STOP after the last test. Each test sends administration commands as
 * keyword/value pairs. rc returns the primary and secondary codes as "p s", and query returns the
 * result XML, which is searched for the attributes the command should have set. Each test that
 * creates a merchant uses its own number, 2001 to 2006, so they do not collide in the shared
 * database.
 */
package com.ibm.etill.framework.payserverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration commands through PaymentServlet (the BankServ ACH cassette registered in
 * ETCASSETTECFG), each checked with the query that shows what it made.
 */
public class AdminCommandsTest {

    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void start() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "BankServACHTables.550.txt");
        server.startWebApp();
        // Commands are sent only after START answers 0 0.
        assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            // The STOP result is not checked, so stopWebApp runs whatever it answers.
            server.rc("OPERATION", "STOP", "PASSWORD", "secret");
            server.stopWebApp();
        }
    }

    @Test
    public void modifyPayServer() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "MODIFYPAYSERVER", "ETILLHOSTNAME", "payhost.example"));
        assertTrue(server.query("OPERATION", "QUERYPAYMENTSERVER")
                .contains("paymentServerHostname=\"payhost.example\""));
    }

    @Test
    public void createModifyDeleteMerchant() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2001", "MERCHANTTITLE", "Shop"));
        String merchants = server.query("OPERATION", "QUERYMERCHANTS", "MERCHANTNUMBER", "2001");
        // The matches depend on the order in which attributes are printed, e.g. enabled before
        // merchantName.
        assertTrue(merchants, merchants.contains("merchantName=\"Shop\" merchantNumber=\"2001\""));
        assertEquals("0 0", server.rc("OPERATION", "MODIFYMERCHANT", "MERCHANTNUMBER", "2001",
                "MERCHANTTITLE", "Shop Two", "ENABLED", "0"));
        merchants = server.query("OPERATION", "QUERYMERCHANTS", "MERCHANTNUMBER", "2001");
        assertTrue(merchants, merchants.contains("enabled=\"0\" merchantName=\"Shop Two\""));
        assertEquals("0 0", server.rc("OPERATION", "DELETEMERCHANT", "MERCHANTNUMBER", "2001"));
        assertFalse(server.query("OPERATION", "QUERYMERCHANTS").contains("merchantNumber=\"2001\""));
    }

    @Test
    public void createDeletePaySystem() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2002"));
        // A keyword with a leading $ becomes a pay-system property: $MERCHANTPIN shows up as
        // propertyId merchantPIN with value PIN1.
        assertEquals("0 0", server.rc("OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "2002",
                "CASSETTENAME", "BankServACH", "$MERCHANTPIN", "PIN1"));
        String paySystems = server.query("OPERATION", "QUERYPAYSYSTEMS", "MERCHANTNUMBER", "2002");
        assertTrue(paySystems, paySystems.contains("cassette=\"BankServACH\""));
        assertTrue(paySystems, paySystems.contains("propertyId=\"merchantPIN\" value=\"PIN1\""));
        assertEquals("0 0", server.rc("OPERATION", "DELETEPAYSYSTEM", "MERCHANTNUMBER", "2002",
                "CASSETTENAME", "BankServACH"));
        paySystems = server.query("OPERATION", "QUERYPAYSYSTEMS", "MERCHANTNUMBER", "2002");
        assertFalse(paySystems, paySystems.contains("BankServACH"));
    }

    @Test
    public void modifyCassetteAndCassetteControl() throws Exception {
        // $BANKSERVURL is stored as the cassette property bankServURL, checked in the query below.
        assertEquals("0 0", server.rc("OPERATION", "MODIFYCASSETTE", "CASSETTENAME", "BankServACH",
                "$BANKSERVURL", "http://localhost:8079/BankServSimulator/FRONT2"));
        String cassettes = server.query("OPERATION", "QUERYCASSETTES");
        assertTrue(cassettes, cassettes.contains("cassette=\"BankServACH\""));
        assertTrue(cassettes, cassettes.contains(
                "propertyId=\"bankServURL\" value=\"http://localhost:8079/BankServSimulator/FRONT2\""));
        // the cassette takes no control commands: 55 (not supported) from its own service
        assertEquals("55 0", server.rc("OPERATION", "CASSETTECONTROL", "PAYMENTTYPE", "BankServACH",
                "CASSETTECOMMAND", "RESET"));
    }

    @Test
    public void createDeleteEventListeners() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2003"));
        String merUrl;
        String snmUrl;
        // the listeners' URLs must answer a connection when they are created
        try (ServerSocket listener = new ServerSocket(0)) {
            // Both URLs point to the same listening socket; the backlog accepts the test
            // connections without anyone reading them.
            merUrl = "http://localhost:" + listener.getLocalPort() + "/merchant";
            snmUrl = "http://localhost:" + listener.getLocalPort() + "/snm";
            assertEquals("0 0", server.rc("OPERATION", "CREATEMEREVENTLISTENER", "EVENTTYPE", "1",
                    "MERCHANTNUMBER", "2003", "LISTENERURL", merUrl));
            assertEquals("0 0", server.rc("OPERATION", "CREATESNMEVENTLISTENER", "EVENTTYPE", "3",
                    "LISTENERURL", snmUrl));
        }
        // The listeners stay registered after the socket is closed at the end of the try block.
        String listeners = server.query("OPERATION", "QUERYEVENTLISTENERS");
        assertTrue(listeners, listeners.contains("eventType=\"1\" listenerURL=\"" + merUrl + "\" merchantNumber=\"2003\""));
        assertTrue(listeners, listeners.contains("eventType=\"3\" listenerURL=\"" + snmUrl + "\""));
        assertEquals("0 0", server.rc("OPERATION", "DELETEMEREVENTLISTENER", "EVENTTYPE", "1",
                "MERCHANTNUMBER", "2003", "LISTENERURL", merUrl));
        assertEquals("0 0", server.rc("OPERATION", "DELETESNMEVENTLISTENER", "EVENTTYPE", "3",
                "LISTENERURL", snmUrl));
        // After both deletes, no PSEventListener element may be left at all.
        assertFalse(server.query("OPERATION", "QUERYEVENTLISTENERS").contains("PSEventListener"));
    }

    @Test
    public void userAccessRightsAndStatus() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2004"));
        // a user added to the realm file by PSDefaultRealm's main
        PSDefaultRealm.main(new String[] {new File(server.dir, "PSRealm").getPath(), "add", "clerk1", "pw1"});
        // Gives clerk1 role 3 on merchant 2004.
        assertEquals("0 0", server.rc("OPERATION", "SETUSERACCESSRIGHTS", "USER", "clerk1",
                "MERCHANTNUMBER", "2004", "ROLE", "3"));
        String users = server.query("OPERATION", "QUERYUSERS", "USER", "clerk1");
        assertTrue(users, users.contains("roleIDs=\"3\""));
        assertTrue(users, users.contains("userName=\"clerk1\""));
        // a merchant that still has users is not deleted
        assertEquals("11 625", server.rc("OPERATION", "DELETEMERCHANT", "MERCHANTNUMBER", "2004"));

        // the server's logon honours the added user, with the clerk's rights only
        assertEquals("0 0", server.rcAs("clerk1:pw1", "OPERATION", "QUERYMERCHANTS", "MERCHANTNUMBER", "2004"));
        // clerk1 may query merchant 2004 but not create one: 52 554.
        assertEquals("52 554", server.rcAs("clerk1:pw1", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2005"));

        // Disabling keeps the user, now shown with enabled="0".
        assertEquals("0 0", server.rc("OPERATION", "MODIFYUSERSTATUS", "USER", "clerk1", "ENABLED", "0"));
        users = server.query("OPERATION", "QUERYUSERS", "USER", "clerk1");
        assertTrue(users, users.contains("enabled=\"0\""));
        // a disabled user is refused
        assertEquals("52 626", server.rcAs("clerk1:pw1", "OPERATION", "QUERYMERCHANTS", "MERCHANTNUMBER", "2004"));
    }

    @Test
    public void missingOrBadKeywords() throws Exception {
        // MERCHANTNUMBER missing gives 3 110 and non-numeric gives 6 110: primary for the kind of
        // fault, secondary for the keyword.
        assertEquals("3 110", server.rc("OPERATION", "CREATEMERCHANT"));
        assertEquals("6 110", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "abc"));
        assertEquals("0 0", server.rc("OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "2006"));
        // An unknown cassette name gives 2 601.
        assertEquals("2 601", server.rc("OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "2006",
                "CASSETTENAME", "NoSuchCassette"));
        // ENABLED 2, neither of the 0 and 1 used elsewhere, gives 7 620.
        assertEquals("7 620", server.rc("OPERATION", "MODIFYUSERSTATUS", "USER", "admin", "ENABLED", "2"));
    }
}
