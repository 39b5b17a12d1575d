package com.ibm.etill.framework.payserverapi;

import static org.junit.Assert.assertEquals;

import com.ibm.etill.framework.PaymentServerTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web application on a fresh Derby database (tables made by TableMgr) and drives the
 * payment engine through PaymentServlet: START, a START with a wrong password, ABOUT, STOP.
 */
public class PaymentServletTest {

    /**
     * Static, so one web application serves every test of the class.
     */
    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void startWebApp() throws Exception {
        server = new PaymentServerTestSupport("FrameworkTables.550.txt");
        server.startWebApp();
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        // Null when the constructor threw, and then there is nothing to stop.
        if (server != null) {
            server.stopWebApp();
        }
    }

    @Test
    public void startAboutStop() throws Exception {
        assertEquals("0 0", server.rc("OPERATION", "START", "PASSWORD", "secret"));
        // a second START must give the root password it was started with
        assertEquals("7 515", server.rc("OPERATION", "START", "PASSWORD", "wrong"));
        assertEquals("0 0", server.rc("OPERATION", "ABOUT"));
        // STOP takes the same root password that START set.
        assertEquals("0 0", server.rc("OPERATION", "STOP", "PASSWORD", "secret"));
    }
}
