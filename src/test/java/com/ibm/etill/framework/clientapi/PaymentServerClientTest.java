/*
 * Drives PaymentServerClient.issueCommand against a one-connection HTTP server on the loopback
 * interface. serve starts a daemon thread that accepts a single connection, stores the raw request
 * in received and writes a prepared reply built by http. queryOrdersResult produces a real
 * QUERYORDERS result document with PSAPIResponse, so the client parses what the servlet would
 * send. The first test checks both sides: the request line, Basic credentials and form body, and
 * then the return codes and objects read from the reply. The others check how a 401, another
 * status and a connection closed without a reply are reported. tearDown closes the server socket
 * after each test.
 */
package com.ibm.etill.framework.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etill.framework.payserverapi.PSAPIResponse;
import com.ibm.etill.framework.payserverapi.ReturnCodes;
import com.ibm.etill.xml.parser.MIME2Java;
import com.ibm.etill.xml.parser.TXDocument;
import com.ibm.etill.xml.parser.TXElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * PaymentServerClient.issueCommand against a one-shot HTTP server on a free local port.
 */
public class PaymentServerClientTest {

    /**
     * Resolved against the working directory; while the result document is built, it is used as
     * wpm.includeDir so the DTD can be embedded.
     */
    private static final String INCLUDE_DIR = "001_ibm/src/main/webapp/include";

    /**
     * Set by serve for each test and closed in tearDown.
     */
    private ServerSocket serverSocket;
    /**
     * Volatile because the server thread writes it and the test thread reads it after issueCommand
     * returns.
     */
    private volatile String received;

    @After
    public void tearDown() throws Exception {
        if (serverSocket != null)
            serverSocket.close();
    }

    /** Answers the next connection with the given bytes (none: closes without answering). */
    private int serve(final byte[] answer) throws Exception {
        // Backlog 1 and port 0: the system picks a free port, and the socket listens only on the
        // loopback address.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread() {
            public void run() {
                // try-with-resources closes the socket after the answer is written, so the client
                // sees the end of the stream; with no answer, the client gets a closed connection
                // and nothing else.
                try (Socket s = serverSocket.accept()) {
                    received = readRequest(s.getInputStream());
                    if (answer != null) {
                        s.getOutputStream().write(answer);
                        s.getOutputStream().flush();
                    }
                } catch (Exception e) {
                    // test ends
                }
            }
        };
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The socket is already listening, so a client connecting before the thread reaches accept
        // waits in the backlog.
        return serverSocket.getLocalPort();
    }

    /**
     * Reads one byte at a time until the blank line that ends the headers, then reads exactly
     * Content-Length more bytes. The header must be spelled "Content-Length: "; at+16 skips those
     * 16 characters, so "Content-Length: 57" gives length 57.
     */
    private static String readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int length = -1;
        while (true) {
            int c = in.read();
            if (c == -1)
                break;
            buf.write(c);
            // ISO-8859-1 turns each byte into one char, so any bytes decode without loss and the
            // text length matches the byte count.
            String text = buf.toString("ISO8859_1");
            if (length < 0 && text.endsWith("\r\n\r\n")) {
                int at = text.indexOf("Content-Length: ");
                length = Integer.parseInt(text.substring(at + 16, text.indexOf("\r\n", at)));
                for (int i = 0; i < length; i++)
                    buf.write(in.read());
                break;
            }
        }
        return buf.toString("ISO8859_1");
    }

    /**
     * Builds a complete reply: status line, XML content type, the exact body length and
     * Connection: close, with the header bytes followed by the body.
     */
    private static byte[] http(String status, byte[] body) throws Exception {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/xml\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        byte[] h = head.getBytes("ISO8859_1");
        byte[] all = new byte[h.length + body.length];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(body, 0, all, h.length, body.length);
        return all;
    }

    /**
     * A QUERYORDERS result as the server writes it: the servlet's header (comment, the DTD from
     * /include embedded) and root, holding one order with a payment.
     */
    private static byte[] queryOrdersResult() throws Exception {
        // The old value is kept and restored in finally, so the property is unchanged for code
        // that runs later.
        String includeDir = System.getProperty("wpm.includeDir");
        System.setProperty("wpm.includeDir", new File(INCLUDE_DIR).getAbsolutePath());
        try {
            // The instance initializer sets objectCount to 1 to match the single order. The
            // message holds & and <, which the XML must escape; the test reads it back unchanged.
            PSAPIResponse result = new PSAPIResponse(new ReturnCodes((short) 0, (short) 0), "QUERYORDERS", null, null, "ok & <done>") {
                {
                    objectCount = 1;
                }
            };
            TXDocument doc = result.getHeaderDocument();
            TXElement root = result.getRootElement(doc);
            TXElement orders = new TXElement("OrderCollection");
            TXElement order = new TXElement("PSOrder");
            order.setAttribute("merchantNumber", "123456789");
            order.setAttribute("orderNumber", "42");
            order.setAttribute("amount", "500");
            // The test later expects this state to read as order_refundable and the payment's
            // paymentStates[1] as payment_approved.
            order.setAttribute("state", XDMConstants.orderStates[2]);
            TXElement payments = new TXElement("PaymentCollection");
            TXElement payment = new TXElement("PSPayment");
            payment.setAttribute("merchantNumber", "123456789");
            payment.setAttribute("orderNumber", "42");
            payment.setAttribute("paymentNumber", "1");
            payment.setAttribute("state", XDMConstants.paymentStates[1]);
            payments.appendChild(payment);
            order.appendChild(payments);
            orders.appendChild(order);
            root.appendChild(orders);
            doc.appendChild(root);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // MIME2Java.convert gives the Java name of the encoding, used both by the writer and
            // in the printed declaration.
            String encoding = MIME2Java.convert("UTF-8");
            doc.print(new PrintWriter(new OutputStreamWriter(out, encoding)), encoding);
            String text = out.toString("UTF-8");
            // Makes sure the document carries the embedded DTD with the PSOrder declaration before
            // it is served.
            assertTrue(text, text.contains("<!DOCTYPE PSApiResult [") && text.contains("<!ELEMENT PSOrder "));
            return out.toByteArray();
        } finally {
            if (includeDir == null)
                System.clearProperty("wpm.includeDir");
            else
                System.setProperty("wpm.includeDir", includeDir);
        }
    }

    @Test
    public void resultDocumentIsReadIntoReturnCodesAndObjects() throws Exception {
        int port = serve(http("200 OK", queryOrdersResult()));
        PaymentServerClient client = new PaymentServerClient(null, "localhost", port);
        // One keyword of each kind: a Vector repeats the keyword (STATE twice), Boolean.TRUE is
        // sent as 1, and the non-ASCII value checks the body encoding.
        Hashtable input = new Hashtable();
        Vector states = new Vector();
        states.addElement("order_ordered");
        states.addElement("order_refundable");
        input.put("STATE", states);
        input.put("WITHPAYMENTS", Boolean.TRUE);
        input.put("ORDERDATA2", "Caf\u00e9");

        PaymentServerResponse response = client.issueCommand("QUERYORDERS", input, "admin", "admin");
        client.close();

        assertTrue(received, received.startsWith("POST /PaymentServlet HTTP/1.0\r\n"));
        // Basic credentials built from the user and password passed to issueCommand.
        assertTrue(received, received.contains("Authorization: Basic YWRtaW46YWRtaW4=\r\n"));
        // The form body is everything after the blank line that ends the headers.
        String body = received.substring(received.indexOf("\r\n\r\n") + 4);
        assertTrue(body, body.startsWith("OPERATION=QUERYORDERS&ETAPIVERSION=3&"));
        assertTrue(body, body.contains("STATE=order_ordered&STATE=order_refundable"));
        assertTrue(body, body.contains("WITHPAYMENTS=1"));
        // UTF-8 bytes in a body the servlet container reads as ISO-8859-1; the Server decodes them
        assertTrue(received, received.contains("Content-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\r\n"));
        // é goes out as its two UTF-8 bytes, %C3%A9, even though the Content-Type names
        // ISO-8859-1.
        assertTrue(body, body.contains("ORDERDATA2=Caf%C3%A9"));

        assertEquals(0, response.getPrimaryRC());
        assertEquals(0, response.getSecondaryRC());
        assertEquals(1, response.getObjectCount());
        assertEquals("ok & <done>", response.getMerchantMessage());
        Enumeration objects = response.getObjects();
        PSOrder order = (PSOrder) objects.nextElement();
        assertEquals("42", order.getOrderNumber());
        // The amount attribute "500" is read as an Integer.
        assertEquals(new Integer(500), order.getAmount());
        assertEquals("order_refundable", order.getState());
        assertEquals("payment_approved", order.getPayment("1").getState());
        // The reply holds exactly one object, the order.
        assertTrue(!objects.hasMoreElements());
    }

    @Test
    public void http401RaisesAuthorizationException() throws Exception {
        // A 401 with an empty body becomes PaymentServerAuthorizationException carrying the user
        // ID passed to issueCommand.
        int port = serve(http("401 Unauthorized", new byte[0]));
        PaymentServerClient client = new PaymentServerClient(null, "localhost", port);
        try {
            client.issueCommand("QUERYORDERS", new Hashtable(), "admin", "wrong");
            fail("no exception");
        } catch (PaymentServerAuthorizationException e) {
            assertEquals("admin", e.getUserID());
        } finally {
            client.close();
        }
    }

    @Test
    public void otherHttpStatusRaisesCommunicationException() throws Exception {
        // Any other failing status becomes PaymentServerCommunicationException, with the status
        // code as the string "500".
        int port = serve(http("500 Server Error", new byte[0]));
        PaymentServerClient client = new PaymentServerClient(null, "localhost", port);
        try {
            client.issueCommand("ABOUT", new Hashtable(), "admin", "admin");
            fail("no exception");
        } catch (PaymentServerCommunicationException e) {
            assertEquals("500", e.getHTTPResponseCode());
        } finally {
            client.close();
        }
    }

    @Test
    public void serverNotAnsweringRaisesCommunicationException() throws Exception {
        // With no reply at all, the communication exception wraps the IOException raised by
        // reading the closed connection.
        int port = serve(null);
        PaymentServerClient client = new PaymentServerClient(null, "localhost", port);
        try {
            client.issueCommand("ABOUT", new Hashtable(), "admin", "admin");
            fail("no exception");
        } catch (PaymentServerCommunicationException e) {
            assertTrue(e.getIOException() != null);
        } finally {
            client.close();
        }
    }
}
