/*
 * Checks that the PSPL files in the web application's pspl directory load and hold what the UI
 * handlers look up: the admin and payment files, each cassette's file and the report screens, with
 * their encodings, style sheet, actions, fields, options and messages. setUp points Pspl at that
 * directory and clears its cache before every test. The second test then points it at a test
 * resource directory to read a German file kept in ISO-8859-1.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.io.File;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Loads the shipped PSPL files the way the UI servlet does and looks up the
 * screens, actions and messages the handlers ask for.
 */
public class PsplFilesTest {

    private static final String[] ADMIN_SCREENS = { "logon", "error", "navigation", "verifyPassword",
        "WelcomePSA", "WelcomeMA", "WelcomeSup", "WelcomeClerk", "PSUserInfo", "PSUserInfoSearch",
        "PSMerchant", "PSMerchantFilter", "PSPaymentServer", "PSCassette", "PSMerchantCassetteSettings",
        "PSMerchantAccount", "PSEventListener" };

    private static final String[] PAYMENT_SCREENS = { "currency", "reports", "approve", "approveResults",
        "deposit", "depositResults", "settle", "settleResults", "orderSearch", "orderSearchResults",
        "orderSearchActionResults", "batchSearch", "batchSearchResults", "PSOrder", "PSOrderApprove",
        "PSOrderSale", "PSOrderRefund", "PSOrderPaymentList", "PSOrderCreditList", "PSPayment",
        "PSPaymentDeposit", "PSCredit", "PSBatch", "PSBatchSettle", "PSBatchTotal", "PSBatchPayments",
        "PSBatchCredits" };

    private static final String[] CASSETTES = { "OfflineCard", "CustomOffline", "VisaNet", "Paymentech",
        "BankServACH", "KitCash", "LdbCard" };

    @Before
    public void setUp() {
        // The relative path resolves against the working directory, so the tests must run from the
        // directory that holds 001_ibm.
        Pspl.setPSPLDir(new File("001_ibm/src/main/webapp/pspl").getAbsolutePath());
        Pspl.clearCache();
    }

    /**
     * Every id is fetched for the psadmin role; a missing screen ends in a NullPointerException
     * from getName rather than in the assertion message.
     */
    private static void assertScreens(Pspl pspl, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Screen screen = pspl.getScreen(ids[i], "psadmin");
            assertNotNull(ids[i] + " has no name", screen.getName());
        }
    }

    @Test
    public void shippedFilesHoldTheHandlersScreens() {
        Pspl admin = Pspl.getAdminPspl("en");
        assertEquals("UTF-8", admin.getEncoding());
        assertEquals("../Style", admin.getStyleSheet());
        assertScreens(admin, ADMIN_SCREENS);
        assertNotNull(admin.getScreen("logon", null).getAction("logon", null));
        assertNotNull(admin.getScreen("logon", null).getField("password", null));
        assertEquals("The user ID or password is not valid.", admin.getMessage("ELOGON").getMessage());
        assertTrue(admin.getScreen("WelcomePSA", "psadmin").getHeader().indexOf("Navigation") != -1);

        Pspl payment = Pspl.getPaymentPspl("en");
        assertScreens(payment, PAYMENT_SCREENS);
        // The clerk's currency option 840 carries the attribute -2, the same pair the order tests
        // send as CURRENCY and AMOUNTEXP10.
        assertEquals("-2", payment.getScreen("currency", "clerk").getField("currency", "clerk")
                                  .getOption("840", "clerk").getAttribute());
        assertNotNull(payment.getScreen("PSOrder", "psadmin").getAction("showApproveScreen", "psadmin"));

        for (int i = 0; i < CASSETTES.length; i++) {
            Pspl cassette = Pspl.getPspl(CASSETTES[i], "en");
            assertEquals("UTF-8", cassette.getEncoding());
            assertNotNull(CASSETTES[i], cassette.getName());
        }
        assertNotNull(Pspl.getPspl("OfflineCard", "en").getExtensionScreen("psadmin", "PSOrder"));

        // The raw Vector holds Screen objects; exactly two are expected, and the screen ids are
        // then checked in the file that owns the first one.
        Vector reports = Pspl.getReportScreens("en", "psadmin");
        assertEquals(2, reports.size());
        Pspl reportPspl = ((Screen) reports.firstElement()).getPspl();
        assertScreens(reportPspl, new String[] { "search", "PSBatchTotal", "PSMerchantTotal" });
    }

    @Test
    public void perLocaleFileKeepsItsOwnEncoding() {
        Pspl.setPSPLDir(new File("src/test/resources/ui/pspl").getAbsolutePath());
        Pspl pspl = Pspl.getPspl("latin", "de");
        assertEquals("ISO-8859-1", pspl.getEncoding());
        // The expected name is written with Unicode escapes, so the check compares decoded
        // characters and does not depend on how this source file is encoded.
        assertEquals("Gr\u00fc\u00dfe", pspl.getScreen("hello", "clerk").getName());
    }
}
