/*
 * Drives the admin UI through UiBrowser to check screens that belong to cassettes rather than to
 * the framework. Setup uses the server's protocol to create merchant 7301 with a BankServACH pay
 * system, account 1 and order 1, then logs on. The tests read the account and order screens and
 * post VisaNet's cassette settings form twice.
 */
package com.ibm.etill.ui;

import static com.ibm.etill.ui.UiBrowser.shows;

import com.ibm.etill.framework.PaymentServerTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cassettes' own screens in a browser's way: BankServ ACH's account settings and the buyer
 * and check details of one of its orders; VisaNet's cassette settings.
 */
public class UiCassetteScreensTest {

    private static UiBrowser browser;

    /**
     * The server and its database are shared by every UI test class in the JVM, so this class
     * works under merchant 7301, apart from the 7201 used by the orders test.
     */
    @BeforeClass
    public static void start() throws Exception {
        browser = new UiBrowser();
        PaymentServerTestSupport s = UiBrowser.server;
        s.ok("0 0", "OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", "7301", "MERCHANTTITLE", "Check shop");
        s.ok("0 0", "OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", "7301", "CASSETTENAME", "BankServACH",
                "$MERCHANTPIN", "PIN1");
        s.ok("0 0", "OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", "7301", "CASSETTENAME", "BankServACH",
                "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "Checks", "$BATCHCLOSETIME", "2359");
        s.ok("0 0", "OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", "7301", "ORDERNUMBER", "1", "AMOUNT", "100",
                "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "BankServACH", "ACCOUNTNUMBER", "1",
                "$BUYERNAME", "Jane Doe", "$STREETADDRESS", "1 Main Street", "$CITY", "Raleigh",
                "$STATEPROVINCE", "NC", "$POSTALCODE", "27601", "$COUNTRYCODE", "US", "$PHONENUMBER", "9195550100",
                "$CHECKROUTINGNUMBER", "123456789", "$CHECKINGACCOUNTNUMBER", "12345678");
        browser.logon("admin", "admin");
    }

    @Test
    public void accountAndOrderShowTheCassettesFields() throws Exception {
        // The batch close time shown is the 2359 given when account 1 was created in setup.
        shows(browser.get("Accounts?cassette=BankServACH&merchantNumber=7301&merchantAccount=1&screenID=PSMerchantAccount"),
                "BankServ ACH", "Batch close time", "name=\"f_batchCloseTime\" value=\"2359\"");
        // The buyer name, city and check numbers are the $-prefixed values sent with
        // ACCEPTPAYMENT.
        shows(browser.get("Orders?orderNumber=1&merchantNumber=7301"), "Order 1", "Buyer and check", "Buyer name",
                "Jane Doe", "Raleigh", "Routing number", "123456789", "Checking account number", "12345678");
    }

    @Test
    public void visaNetSettingsSavedWithTheOptionalFieldsLeftEmpty() throws Exception {
        shows(browser.get("Cassettes?cassette=VisaNet"), "name=\"f_fhmsHostName\" value=\"\"");
        // the form as a browser posts it: every field, the optional ones empty; the host, then the
        // gateway's URL with the host and port emptied
        String[][] hosts = {{"localhost", "1240", ""}, {"", "", "https://localhost/VisaNetSimulator"}};
        // Each post must report the save, whether the host and port or only the URL are filled.
        for (String[] h : hosts) {
            shows(browser.post("Cassettes", "cassette", "VisaNet", "f_hostName", h[0], "f_portNumber", h[1],
                    "f_vitalURL", h[2], "f_socksHostName", "", "f_socksPortNumber", "", "f_fhmsHostName", "",
                    "f_fhmsAuthPortNumber", "", "f_fhmsBatchPortNumber", "", "f_fhmsURL", "", "f_readTimeout", "45",
                    "f_maxRetries", "", "f_attemptInterval", "300", "f_maxAttempts", "3", "b_update", "Update"),
                    "The cassette settings were saved.");
        }
        // After both posts the saved port is still 1240, next to the URL from the second post, so
        // the emptied host and port of that post did not clear what the first post saved.
        shows(browser.get("Cassettes?cassette=VisaNet&refresh=1"), "name=\"f_portNumber\" value=\"1240\"",
                "name=\"f_readTimeout\" value=\"45\"",
                "name=\"f_vitalURL\" value=\"https://localhost/VisaNetSimulator\"");
    }
}
