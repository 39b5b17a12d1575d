/*
 * Starts a payment server on port 80 once for the class, then runs each sample main in its own
 * child JVM and matches its printed report. The main test chains the samples: it accepts a
 * payment, reads the new order number from QueryOrders, expects AuthorizeAllOrders to approve
 * payment 1 of that order, and queries again to see the approved payment. The last test calls the
 * client API directly with a wrong password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.samples.SampleBuyPageTest.Server80;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client API samples AcceptPayment, QueryOrders and AuthorizeAllOrders, each run as its own
 * program against the payment server on localhost:80.
 */
public class SamplesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server80.start();
    }

    /** Runs a sample's main in a child JVM; answers what it printed. */
    private static String run(String mainClass) throws Exception {
        // The child uses this JVM's java binary and classpath, and its stderr is merged into
        // stdout.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is drained before waitFor so that a full pipe cannot block the child.
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        }
        // A sample that exits with a nonzero code fails the test before its output is checked.
        assertEquals(0, p.waitFor());
        return out.toString("UTF-8");
    }

    @Test
    public void acceptPaymentThenQueryOrdersThenAuthorizeAllOrders() throws Exception {
        String accept = run("AcceptPayment");
        // (?s) lets .* span the rest of the output, including line breaks.
        assertTrue(accept, accept.matches("(?s)Primary RC  : 0\\s+Secondary RC: 0\\s+Buyer Message: .*"));

        String query = run("QueryOrders");
        Matcher order = Pattern.compile("OrderNumber     : (\\d+)").matcher(query);
        assertTrue(query, order.find());
        assertTrue(query, query.contains("State           : order_refundable"));
        assertTrue(query, query.contains("Cassette        : OfflineCard"));
        // No payment is listed before AuthorizeAllOrders runs.
        assertFalse(query, query.contains("Payment"));

        String authorize = run("AuthorizeAllOrders");
        // The approval line must name the order number captured from the first query.
        assertTrue(authorize, authorize.matches("(?s)QueryOrders\\s+Primary RC  : 0\\s+Secondary RC: 0\\s+"
                + "Approve payment \\(" + order.group(1) + " , 1\\)\\s+Primary RC  : 0\\s+Secondary RC: 0\\s*"));

        query = run("QueryOrders");
        assertTrue(query, query.contains("PaymentNumber   : 1"));
        assertTrue(query, query.contains("State           : payment_approved"));
    }

    @Test
    public void wrongPasswordIsAnsweredWithReturnCodes() throws Exception {
        // the server checks the password itself and answers 52/554; only an HTTP 401 (a front web
        // server's own authentication) gives PaymentServerAuthorizationException
        PaymentServerClient client = new PaymentServerClient(null, "localhost", 80);
        try {
            PaymentServerResponse response = client.issueCommand("QUERYORDERS", new Hashtable(), "admin", "wrong");
            assertEquals("52 554", response.getPrimaryRC() + " " + response.getSecondaryRC());
        } finally {
            client.close();
        }
    }
}
