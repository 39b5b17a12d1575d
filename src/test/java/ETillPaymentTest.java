/*
 * Drives the ETillPayment CGI program by running it with a GET request whose query string carries
 * the form name, the button pressed and the login fields, and checks the HTML it prints. setUp
 * fills one merchant, one SET order and the SET tables that the order view joins, then shuts the
 * database down. Every page request appends the same login fragment. Two tests call the GUI
 * classes in this JVM instead: one captures System.out around CGI.showCGIVariables, and one reads
 * open batches through FormApproveOrders and FormDepositPayments after setting the CGI environment
 * as system properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;
import com.ibm.etill.gui.CGI;
import com.ibm.etill.gui.ETillDatabase;
import com.ibm.etill.gui.ETillPaymentData;
import com.ibm.etill.gui.FormApproveOrders;
import com.ibm.etill.gui.FormDepositPayments;
import com.ibm.etill.gui.HTMLPage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ETillPayment CGI program: login, order search and order view on a database made by TableMgr. */
public class ETillPaymentTest
{
    private OldServerDb db;
    private String login;

    @Before
    public void setUp() throws Exception
    {
        db = new OldServerDb();
        db.copyResource("eTill.ini");
        // Merchant 1 gets a SET payment system row and no other merchant has one, which
        // unknownMerchantIsRefused relies on.
        db.update("INSERT INTO $$ETPAYSYSCFG (MERCHANTNAME, PAYMENTSYSTEMNAME) VALUES (?, ?)", "1", "SET");
        // AMOUNT 2500 with AMOUNTEXP10 -2 is shown by the order view as 25.00, the text
        // loginSearchAndView looks for.
        db.update("INSERT INTO $$ETORDER (MERCHANTNAME, ORDERNUMBER, TIMECREATED, AMOUNT, AMOUNTEXP10, CURRENCY, PAYMENTTYPE, BATCHREQUIRED, CURRENTSTATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                  "1", "1001", new Timestamp(System.currentTimeMillis()), 2500, -2, (short) 840, "SET", (short) 0, 1);
        // the SET cassette's own tables, as far as the order view joins them
        db.update("CREATE TABLE $$ETSETORDER (MERCHANTNAME VARCHAR(80), ORDERNUMBER VARCHAR(80), ACCOUNTNUMBER VARCHAR(80))");
        db.update("CREATE TABLE $$ETSETPAYMENT (MERCHANTNAME VARCHAR(80), ORDERNUMBER VARCHAR(80), PAYMENTNUMBER VARCHAR(80), BATCHID INTEGER)");
        db.update("CREATE TABLE $$ETSETCREDIT (MERCHANTNAME VARCHAR(80), ORDERNUMBER VARCHAR(80), CREDITNUMBER VARCHAR(80), BATCHID INTEGER)");
        // Order 1001 is given account 7, the same account number that the batch test files its
        // batches under.
        db.update("INSERT INTO $$ETSETORDER VALUES (?, ?, ?)", "1", "1001", "7");
        // The database is closed before any CGI program is run against the same URL.
        db.shutdown();
        // The URL is URL-encoded because it holds characters such as ':' that are not safe to put
        // raw in a query string.
        login = "&DatabaseName=" + URLEncoder.encode(db.url, "UTF-8") + "&DatabaseOwner=ETILL&DatabaseUID=ETILL&DatabasePassword=pw";
    }

    @After
    public void clean()
    {
        OldServerDb.delete(db.dir);
    }

    private String page(String query) throws Exception
    {
        // REQUEST_METHOD and QUERY_STRING are passed as -D system properties, which is the CGI
        // environment the program reads, and the printed page comes back as a String.
        return db.run("ETillPayment", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + query);
    }

    @Test
    public void loginSearchAndView() throws Exception
    {
        // An empty query string gets the login page. Each later step sends FORMNAME and the button
        // of the form being submitted, with the login fields on every request.
        String page = page("");
        assertTrue(page, page.contains("Payment Processing Login"));
        page = page("FORMNAME=Login&Login=Login&MerchantNumber=1" + login);
        assertTrue(page, page.contains("MainMenu"));
        page = page("FORMNAME=SearchOrders&Search=Search&When=!&MerchantNumber=1" + login);
        assertTrue(page, page.contains("1001"));
        page = page("FORMNAME=ResultSearchOrders&ShowDetails=x&OrderSelected=1001&MerchantNumber=1" + login);
        assertTrue(page, page.contains("1001") && page.contains("25.00"));
    }

    @Test
    public void formVariablesAreShownAsText() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // The captured output is decoded as ISO-8859-1, and System.out is put back in finally so a
        // throwing call does not leave it redirected.
        System.setOut(new PrintStream(page, true, "ISO-8859-1"));
        try
        {
            // The Note value decodes to <b>urgent</b> and must come out with its angle brackets
            // escaped, with no live tag.
            new CGI("Note=%3Cb%3Eurgent%3C%2Fb%3E").showCGIVariables(new HTMLPage());
        }
        finally
        {
            System.setOut(out);
        }
        String text = page.toString("ISO-8859-1");
        assertTrue(text, text.contains("&lt;b&gt;urgent&lt;/b&gt;") && !text.contains("<b>"));
    }

    @Test
    public void passwordWithAQuoteIsCarriedWhole() throws Exception
    {
        // %22 is a double quote. The DatabasePassword field must carry it as &quot; so that the
        // VALUE attribute is not cut short at the quote.
        String page = page("FORMNAME=Login&Login=Login&MerchantNumber=1" + login.replace("DatabasePassword=pw", "DatabasePassword=p%22w"));
        assertTrue(page, page.contains("NAME=\"DatabasePassword\" VALUE=\"p&quot;w\""));
    }

    @Test
    public void unknownMerchantIsRefused() throws Exception
    {
        String page = page("FORMNAME=Login&Login=Login&MerchantNumber=2" + login);
        assertTrue(page, page.contains("Unknown Merchant Name"));
    }

    @Test
    public void depositsTakeTheLatestOpenBatchOfTheAccount() throws Exception
    {
        long now = System.currentTimeMillis();
        db.update("INSERT INTO $$ETBATCH (UNIQUEKEY, MERCHANTNAME, ACCOUNTNUMBER, BATCHID, CURRENTSTATE, TIMECREATED) VALUES (?, ?, ?, ?, ?, ?)",
                  "1 7 1", "1", "7", 1, 1, new Timestamp(now - 3600000));
        db.update("INSERT INTO $$ETBATCH (UNIQUEKEY, MERCHANTNAME, ACCOUNTNUMBER, BATCHID, CURRENTSTATE, TIMECREATED) VALUES (?, ?, ?, ?, ?, ?)",
                  "1 7 2", "1", "7", 2, 1, new Timestamp(now));
        // Here the forms get the JDBC driver and the CGI environment from system properties set in
        // this JVM.
        System.setProperty("eTill.JDBCdriver", OldServerDb.DRIVER);
        System.setProperty("REQUEST_METHOD", "GET");
        System.setProperty("QUERY_STRING", "FORMNAME=ApproveOrders&MerchantNumber=1");
        // Opened with the Derby driver named just above, before the forms query the batches.
        new ETillDatabase(db.url, OldServerDb.OWNER, OldServerDb.OWNER, "pw");
        new FormApproveOrders().setData(new ETillPaymentData());
        // Both batches of account 7 are open (state 1). Batch 2 was created 3600000 ms, an hour,
        // after batch 1, and it is the one both forms pick.
        assertEquals("2", FormApproveOrders.getOpenBatches().get("7"));
        assertEquals("2", FormDepositPayments.getOpenBatches().get("7"));
    }
}
