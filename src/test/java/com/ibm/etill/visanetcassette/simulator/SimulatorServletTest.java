package com.ibm.etill.visanetcassette.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.visanetcassette.link.VirtualNet;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** SimulatorServlet answers a gateway POST of an auth packet and its test packet, as AuthSSL sends them. */
public class SimulatorServletTest {

    @Test
    public void answersAnAuthorizationPost() throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(SimulatorServlet.class, "/VisaNetSimulator").setInitParameter("Quiet", "true");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            Hashtable fields = new Hashtable();
            fields.put("PAN", "4111111111111111");
            fields.put("AMOUNT", "2500");
            Hashtable test = new Hashtable();
            test.put("$TEST.APPROVALCODE", "ABC123");
            VisaNetAuthRequest request = new VisaNetAuthRequest(fields, test);
            request.setTransactionSequenceNumber(1);
            byte[] auth = request.getAuthRequestRecord().getBytes(false, 1, 2);
            VirtualNet.finalizePacket(auth, (byte) 3);
            byte[] testPacket = request.getTestRecord().getBytes(false, 1, 2);
            VirtualNet.finalizePacket(testPacket, (byte) 3);

            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/VisaNetSimulator").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "x-Visa-II/x-auth");
            OutputStream out = c.getOutputStream();
            out.write(auth);
            out.write(testPacket);
            out.close();
            assertEquals(200, c.getResponseCode());
            assertEquals("x-data/xact-response", c.getContentType());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;)
                body.write(b);
            byte[] packet = body.toByteArray();
            assertEquals(VirtualNet.computeLRC(packet, 1, packet.length - 2, false), packet[packet.length - 1]);
            VisaNetAuthResponse response = request.createResponseObject(packet, 1, packet.length - 2);
            assertTrue(response.isApproved());
            assertEquals("ABC123", response.getApprovalCode());
            assertEquals("0001", response.getTransactionSequenceNumber());
        } finally {
            server.stop();
        }
    }
}
