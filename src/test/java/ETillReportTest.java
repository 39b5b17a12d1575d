/*
 * Runs the ETillReport CGI program with DATABASE, OWNER, an optional USERID and PASSWORD, and a
 * ReportType in the query string, then checks the table rows it prints for the order, payment and
 * batch reports. Each test fills the database, shuts it down and runs the program against its URL.
 * The @After method deletes the database directory.
 */
import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;

import java.net.URLEncoder;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Test;

/** The ETillReport CGI program prints the order, payment and batch reports of a database made by TableMgr. */
public class ETillReportTest
{
    private OldServerDb db;

    @After
    public void clean()
    {
        OldServerDb.delete(db.dir);
    }

    @Test
    public void reports() throws Exception
    {
        db = new OldServerDb();
        db.copyResource("eTill.ini");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // CURRENTSTATE 1 is printed as Ordered for an order, Approved for a payment and Open for a
        // batch, as the three assertions show.
        db.update("INSERT INTO $$ETORDER (MERCHANTNAME, ORDERNUMBER, TIMECREATED, AMOUNT, CURRENTSTATE) VALUES (?, ?, ?, ?, ?)", "1", "1001", now, 2500, 1);
        db.update("INSERT INTO $$ETPAYMENT (MERCHANTNAME, ORDERNUMBER, PAYMENTNUMBER, TIMECREATED, AMOUNT, DEPOSITAMOUNT, CURRENTSTATE) VALUES (?, ?, ?, ?, ?, ?, ?)", "1", "1001", "1", now, 2500, 0, 1);
        db.update("INSERT INTO $$ETBATCH (UNIQUEKEY, MERCHANTNAME, ACCOUNTNUMBER, BATCHID, CURRENTSTATE) VALUES (?, ?, ?, ?, ?)", "k1", "1", "7", 42, 1);
        db.shutdown();
        // ReportType is put last and left empty, so each run only appends order, payment or batch.
        String query = "DATABASE=" + URLEncoder.encode(db.url, "UTF-8") + "&OWNER=ETILL&USERID=ETILL&PASSWORD=pw&ReportType=";

        String page = db.run("ETillReport", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + query + "order");
        assertTrue(page, page.contains("<td>1001</td><td>2500</td><td>Ordered</td>"));
        page = db.run("ETillReport", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + query + "payment");
        assertTrue(page, page.contains("<td>1001</td><td>1</td><td>2500</td><td>0</td><td>Approved</td>"));
        page = db.run("ETillReport", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=" + query + "batch");
        // The batch row shows merchant 1, account 7, batch 42 and the state.
        assertTrue(page, page.contains("<td>1</td><td>7</td><td>42</td><td>Open</td>"));
        // a database opened without a user ID and password
        page = db.run("ETillReport", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=DATABASE=" + URLEncoder.encode(db.url, "UTF-8") + "&OWNER=ETILL&ReportType=order");
        assertTrue(page, page.contains("<td>1001</td><td>2500</td><td>Ordered</td>"));
    }

    @Test
    public void storedTextIsShownAsText() throws Exception
    {
        db = new OldServerDb();
        db.copyResource("eTill.ini");
        // The merchant name holds &, < and >, which the order report must print as entities rather
        // than as markup.
        db.update("INSERT INTO $$ETORDER (MERCHANTNAME, ORDERNUMBER, TIMECREATED, AMOUNT, CURRENTSTATE) VALUES (?, ?, ?, ?, ?)",
                  "Smith & <b>Sons</b>", "1001", new Timestamp(System.currentTimeMillis()), 2500, 1);
        db.shutdown();
        String page = db.run("ETillReport", "-DREQUEST_METHOD=GET", "-DQUERY_STRING=DATABASE=" + URLEncoder.encode(db.url, "UTF-8") + "&OWNER=ETILL&ReportType=order");
        assertTrue(page, page.contains("<td>Smith &amp; &lt;b&gt;Sons&lt;/b&gt;</td><td>1001</td>"));
    }
}
