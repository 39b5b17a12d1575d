/*
 * Tests TypicalClientSocket against peers that run on their own threads behind ServerSockets on
 * free local ports. One SOCKS server sends its eight-byte reply in two writes, another refuses the
 * request, and a plain server resets the connection. Each test joins its peer thread before
 * closing the ServerSocket, so whatever the peer recorded is settled before the assertions.
 */
package com.ibm.etill.framework.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The read-loop harness of TypicalClientSocket ends when the peer resets the connection. */
public class TypicalClientSocketTest {

    /**
     * The constructor must put together the eight-byte SOCKS reply from two separate arrivals
     * before it returns. After that, the first byte read belongs to the target.
     */
    @Test
    public void socksReplyInTwoPiecesGrantsTheConnection() throws Exception {
        final ServerSocket socks = new ServerSocket(0);
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = socks.accept();
                    // With TCP_NODELAY set, the single first byte is sent at once instead of being
                    // held back to join the next write.
                    s.setTcpNoDelay(true);
                    // This reads up to 12 bytes of the client's request and does not check them.
                    s.getInputStream().read(new byte[12]);
                    OutputStream out = s.getOutputStream();
                    out.write(new byte[] {0});
                    out.flush();
                    Thread.sleep(200);
                    // These are the other seven reply bytes, with 90 as the status this test
                    // treats as a grant, followed by the target's byte 'A'.
                    out.write(new byte[] {90, 0, 80, 127, 0, 0, 1, 'A'});
                    out.flush();
                    Thread.sleep(200);
                    s.close();
                } catch (Exception ignored) {
                }
            }
        };
        peer.start();
        TypicalClientSocket socket = new TypicalClientSocket(new TcpipHost("localhost", 80),
                new TcpipHost("localhost", socks.getLocalPort()));
        // the data after the eight reply bytes is the target's
        assertEquals('A', socket.getInputStream().read());
        socket.close();
        peer.join();
        socks.close();
    }

    /**
     * The reply's status byte, 91, is the one this test treats as a refusal. The constructor must
     * throw IOException and close its socket.
     */
    @Test
    public void socksRejectionClosesTheConnectionToTheSocksServer() throws Exception {
        final ServerSocket socks = new ServerSocket(0);
        // An array, so that the peer thread can hand back its result. The value stays -2 if the
        // peer ran into any exception.
        final int[] afterReply = {0};
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = socks.accept();
                    s.getInputStream().read(new byte[12]);
                    s.getOutputStream().write(new byte[] {0, 91, 0, 0, 0, 0, 0, 0});
                    // A 5 s timeout means a client that kept the connection open ends in
                    // SocketTimeoutException, which stores -2, not -1.
                    s.setSoTimeout(5000);
                    afterReply[0] = s.getInputStream().read();
                    s.close();
                } catch (Exception e) {
                    afterReply[0] = -2;
                }
            }
        };
        peer.start();
        try {
            new TypicalClientSocket(new TcpipHost("localhost", 80), new TcpipHost("localhost", socks.getLocalPort()));
            fail("the SOCKS server refused the request");
        } catch (IOException expected) {
        }
        peer.join();
        socks.close();
        // the client side closed its end: end of stream, not a timeout
        assertEquals(-1, afterReply[0]);
    }

    /**
     * SO_LINGER with a timeout of 0 makes close send a reset. The read loop must then end with
     * IOException, mark the socket as down and call the registered listener.
     */
    @Test
    public void readLoopEndsAndReportsSocketDownWhenPeerResets() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    Thread.sleep(200);
                    s.setSoLinger(true, 0); // close with a reset
                    s.close();
                } catch (Exception ignored) {
                }
            }
        };
        peer.start();
        // An array, so the anonymous listener can record that it was called.
        final boolean[] notified = {false};
        TypicalClientSocket socket = new TypicalClientSocket(new TcpipHost("localhost", server.getLocalPort()));
        socket.notifyIfSocketIsDown(new SocketDownInterface() {
            public void yourSocketIsDown() {
                notified[0] = true;
            }
        });
        // This sets a 1 ms read timeout, and the loop must still end with an IOException.
        socket.setSoTimeout(1);
        try {
            socket.checkForJavaMemoryLeakOnRead();
            fail("the read loop only ends with an exception");
        } catch (IOException expected) {
        }
        assertTrue(socket.isDown());
        assertTrue(notified[0]);
        peer.join();
        server.close();
    }
}
