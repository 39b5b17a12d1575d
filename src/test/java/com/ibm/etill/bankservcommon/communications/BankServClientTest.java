/*
 * Checks the secondary return code that BankServClient gives when its host cannot serve a request:
 * a port nothing listens on, and a listener that accepts but never writes. Both cases go through
 * send, which sets the client's HTTP parameters statically, expects a
 * BankServCommunicationException with primary code 12 and returns its secondary code.
 */
package com.ibm.etill.bankservcommon.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.etill.bankservcommon.protocol.BSStatusRequest;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A BankServ host that is not there, and one that takes the request but does not answer.
 */
public class BankServClientTest {

    @Test
    public void hostDown() throws Exception {
        int port;
        // The port is taken from a socket that is closed again at once, so nothing is listening on
        // it when send connects.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(30001, send(port));
    }

    @Test
    public void hostSilent() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // Accepts one connection and holds it for five seconds without writing a byte.
            Thread accept = new Thread(() -> {
                try (Socket c = s.accept()) {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    // closed by the test
                }
            });
            // Marked daemon so that a thread still asleep cannot keep the JVM alive after the
            // test.
            accept.setDaemon(true);
            accept.start();
            assertEquals(30000, send(s.getLocalPort()));
        }
    }

    private static int send(int port) throws Exception {
        BankServClient.setHttpParms(new BankServHttpParms("http://localhost:" + port + "/FRONT1", null, null, 0,
                null, null, 0, 0, 60, 3, 5, 1, true, false));
        BankServClient client = BankServClient.getClientInstance();
        try {
            client.sendRequest(new BSStatusRequest("PIN1", "1_1"));
            fail("no exception");
            return 0;
        } catch (BankServCommunicationException e) {
            assertEquals(12, e.getPrimaryRC());
            return e.getSecondaryRC();
        } finally {
            // The instance is handed back in finally, on success or failure alike.
            BankServClient.freeClientInstance(client);
        }
    }
}
