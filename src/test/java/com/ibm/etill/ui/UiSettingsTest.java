/*
 * Walks the admin UI's settings screens with one UiBrowser, logged on once for the class, and
 * checks each returned page with shows for expected fragments. The single test runs as a chain in
 * which each step relies on what earlier steps created. Merchant 7101, its OfflineCard cassette
 * settings and account 7 must exist before the later screens are reached. Several follow-up GETs
 * add refresh=1 and check that the values just posted appear there.
 */
package com.ibm.etill.ui;

import static com.ibm.etill.ui.UiBrowser.shows;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin UI's settings screens in a browser's way: payment server, merchants, cassettes,
 * merchant cassette settings, accounts, users and event listeners.
 */
public class UiSettingsTest {

    /**
     * Shared by the whole class and set up once in start, so every request in the test goes
     * through that one logon.
     */
    private static UiBrowser browser;

    /**
     * BeforeClass runs once before any test, so browser is set when settingsShownAndChanged runs.
     */
    @BeforeClass
    public static void start() throws Exception {
        browser = new UiBrowser();
        browser.logon("admin", "admin");
    }

    @Test
    public void settingsShownAndChanged() throws Exception {
        UiBrowser b = browser;
        // Expects localhost in the host name field before the update, so this check depends on the
        // server's starting settings.
        shows(b.get("PaymentServer"), "Host name", "name=\"f_paymentServerHostname\" value=\"localhost\"",
                "PSDefaultRealm");
        shows(b.post("PaymentServer", "f_paymentServerHostname", "pay.example.test", "b_update", "Update"),
                "The payment server settings were updated.");
        shows(b.get("PaymentServer?refresh=1"), "name=\"f_paymentServerHostname\" value=\"pay.example.test\"");

        // a merchant with the OfflineCard cassette, renamed
        shows(b.post("Merchants", "b_add", "Add"), "name=\"f_merchantNumber\"", "value=\"OfflineCard\"");
        // Creates merchant 7101; every later step posts against that number, so they all fail if
        // this creation does.
        shows(b.post("Merchants", "f_merchantNumber", "7101", "f_merchantName", "Shop one", "f_authcass",
                "OfflineCard", "b_create", "Create"), "The merchant was created.");
        // The update picks the existing merchant through the merchantNumber field, not the
        // f_merchantNumber field used when creating it.
        shows(b.post("Merchants", "merchantNumber", "7101", "f_merchantName", "Corner shop", "f_authcass",
                "OfflineCard", "b_update", "Update"), "The merchant was updated.");
        shows(b.get("Merchants?refresh=1"), "Corner shop", "Enabled",
                "href=\"MerchantCassettes?cassette=OfflineCard&merchantNumber=7101\"");

        // the cassette, disabled and enabled again
        shows(b.get("Cassettes"), "href=\"Cassettes?cassette=OfflineCard\"", "Card payments approved");
        // Disabled and then enabled again, so the cassette is left enabled for the merchant
        // cassette and account steps below.
        shows(b.post("Cassettes", "cassette", "OfflineCard", "b_stop", "Disable"), "The cassette was disabled.");
        shows(b.post("Cassettes", "cassette", "OfflineCard", "b_start", "Enable"), "The cassette was enabled.");

        // the merchant's cassette settings lead to its accounts
        shows(b.get("MerchantCassettes?cassette=OfflineCard&merchantNumber=7101"), "Merchant cassette settings",
                "href=\"Accounts?cassette=OfflineCard&merchantNumber=7101\"");
        // Both posts carry screenID PSMerchantCassetteSettings with the cassette and merchant
        // keys, and leave the merchant cassette enabled again for the account steps.
        shows(b.post("MerchantCassettes", "cassette", "OfflineCard", "merchantNumber", "7101", "screenID",
                "PSMerchantCassetteSettings", "b_stop", "Disable"), "The merchant cassette was disabled.");
        shows(b.post("MerchantCassettes", "cassette", "OfflineCard", "merchantNumber", "7101", "screenID",
                "PSMerchantCassetteSettings", "b_start", "Enable"), "The merchant cassette was enabled.");

        // an account made and changed
        shows(b.post("Accounts", "cassette", "OfflineCard", "merchantNumber", "7101", "b_add", "Add"),
                "name=\"f_merchantAccount\"", "name=\"f_Currency\"", "Batch close time",
                "40%\">7101</td>", "40%\">OfflineCard</td>");
        // Creates account 7 with currency 840 and batch close time 1380; the GET on its screen
        // then checks that 840 is shown as US dollar and that 1380 comes back as sent.
        shows(b.post("Accounts", "cassette", "OfflineCard", "merchantNumber", "7101", "f_merchantAccount", "7",
                "f_merchantAccountName", "Cards", "f_Currency", "840", "f_BatchCloseTime", "1380",
                "b_create", "Create"), "The account settings were saved.", "Cards");
        // The account's own screen, keyed by cassette, merchant and account number; it is reused
        // below with refresh=1 to read back the update.
        String account = "Accounts?cassette=OfflineCard&merchantNumber=7101&merchantAccount=7&screenID=PSMerchantAccount";
        shows(b.get(account), "US dollar", "name=\"f_BatchCloseTime\" value=\"1380\"");
        // The update sends no f_Currency, so the read-back checks only the two fields it changes.
        shows(b.post("Accounts", "cassette", "OfflineCard", "merchantNumber", "7101", "merchantAccount", "7",
                "screenID", "PSMerchantAccount", "f_merchantAccountName", "Web cards", "f_BatchCloseTime", "60",
                "b_update", "Update"), "The account settings were saved.");
        shows(b.get(account + "&refresh=1"), "name=\"f_merchantAccountName\" value=\"Web cards\"",
                "name=\"f_BatchCloseTime\" value=\"60\"");

        // users and event listeners listed
        shows(b.post("Users", "showResults", "1", "f_userName", "", "f_role", "", "f_merchantNumber", "",
                "sb_search", "Search"), "href=\"Users?userName=admin\">admin</a>", "Payments administrator");
        // The create response is not checked; the Events listing fetched next must show the
        // listener under System events.
        b.post("Events", "f_eventType", "3", "f_listenerURL", "http://localhost:9/listener", "b_create", "Create");
        shows(b.get("Events?refresh=1"), "System events", "http://localhost:9/listener");
    }
}
