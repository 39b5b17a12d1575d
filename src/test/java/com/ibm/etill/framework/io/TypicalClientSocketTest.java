package com.ibm.etill.framework.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The read-loop harness of TypicalClientSocket ends when the peer resets the connection. */
public class TypicalClientSocketTest {

    @Test
    public void readLoopEndsAndReportsSocketDownWhenPeerResets() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    // The pause lets the client reach its read loop before the reset arrives.
                    Thread.sleep(200);
                    s.setSoLinger(true, 0); // close with a reset
                    s.close();
                } catch (Exception ignored) {
                }
            }
        };
        peer.start();
        // A one-element array so the anonymous listener can set it.
        final boolean[] notified = {false};
        TypicalClientSocket socket = new TypicalClientSocket(new TcpipHost("localhost", server.getLocalPort()));
        socket.notifyIfSocketIsDown(new SocketDownInterface() {
            public void yourSocketIsDown() {
                notified[0] = true;
            }
        });
        // A 1 ms read timeout keeps each read short while the peer waits 200 ms before resetting.
        socket.setSoTimeout(1);
        try {
            socket.checkForJavaMemoryLeakOnRead();
            fail("the read loop only ends with an exception");
        } catch (IOException expected) {
        }
        // Both the down flag and the registered callback must already be set when the exception
        // comes out.
        assertTrue(socket.isDown());
        assertTrue(notified[0]);
        peer.join();
        server.close();
    }
}
