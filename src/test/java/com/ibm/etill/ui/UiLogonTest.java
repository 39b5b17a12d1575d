/*
 * Walks one browser session through a failed logon, a good one, the frames and menu it opens, and
 * a logoff, checking each page by the text it holds.
 */
package com.ibm.etill.ui;

import static com.ibm.etill.ui.UiBrowser.shows;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin UI in a browser's way: logon, start page, navigation menu, logoff.
 */
public class UiLogonTest {

    private static UiBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = new UiBrowser();
    }

    @Test
    public void logonStartNavigationLogoff() throws Exception {
        String page = browser.logon("admin", "wrong");
        shows(page, "The user ID or password is not valid.", "name=\"f_password\"");
        // Before a good logon the menu is refused and the logon form comes back instead.
        shows(browser.get("Navigation"), "name=\"f_userid\"");

        page = browser.logon("admin", "admin");
        // A good logon answers with a frameset whose main frame opens on the order search.
        shows(page, "<frame name=\"navFrame\" src=\"Navigation\">", "<frame name=\"mainFrame\" src=\"OrderSearch\">");
        shows(browser.get("OrderSearch"), "Find orders", "Merchant number", "name=\"f_orderNumber\"");
        page = browser.get("Navigation");
        shows(page, "Payment processing", "href=\"Approve\"", "href=\"BatchSearch\"", "href=\"Reports\"",
                "Administration", "href=\"Merchants\"", "href=\"PaymentServer\"", "href=\"Cassettes\"",
                "href=\"Users\"", "href=\"Events\"", "<a href=\"Logon\" target=\"_top\">Log off admin</a>");

        // log off: the logon page again, and no menu without a new logon
        shows(browser.get("Logon"), "name=\"f_password\"");
        // After the GET of Logon, the menu answers with the logon form and no log-off link.
        page = browser.get("Navigation");
        shows(page, "name=\"f_password\"");
        assertFalse(page.contains("Log off"));
    }
}
