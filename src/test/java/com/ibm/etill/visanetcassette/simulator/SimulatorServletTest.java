package com.ibm.etill.visanetcassette.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.supervisor.ServiceThread;
import com.ibm.etill.visanetcassette.link.VirtualNetSSL;
import com.ibm.etill.visanetcassette.link.VisaNetTCPParms;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;

import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** The cassette's gateway link (VirtualNetSSL) posts an authorization to SimulatorServlet. */
public class SimulatorServletTest {

    @Test
    public void answersTheGatewaysAuthorizationPost() throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(SimulatorServlet.class, "/VisaNetSimulator").setInitParameter("Quiet", "true");
        server.setHandler(context);
        server.start();
        // the link's worker is started through the server's service queue
        ServiceThread service = new ServiceThread(new ThreadGroup("VisaNetTest"), "Service");
        service.setDaemon(true);
        service.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            VirtualNetSSL net = new VirtualNetSSL(new VisaNetTCPParms("http://localhost:" + port + "/VisaNetSimulator",
                                                                      null, null, null, true, false, 30, 3, 10, 1));
            Hashtable fields = new Hashtable();
            fields.put("PAN", "4111111111111111");
            fields.put("AMOUNT", "2500");
            Hashtable test = new Hashtable();
            test.put("$TEST.APPROVALCODE", "ABC123");
            VisaNetAuthResponse response = net.authorize(new VisaNetAuthRequest(fields, test), false);
            assertTrue(response.isApproved());
            assertEquals("ABC123", response.getApprovalCode());
            assertEquals("0001", response.getTransactionSequenceNumber());
        } finally {
            server.stop();
        }
    }
}
