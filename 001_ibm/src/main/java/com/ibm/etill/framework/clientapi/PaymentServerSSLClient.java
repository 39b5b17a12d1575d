package com.ibm.etill.framework.clientapi;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A PaymentServerClient that talks to the Server over SSL (HTTPS), directly or through a SOCKS
 * proxy. The JDK's default SSL context decides which server certificates are trusted.
 */
public class PaymentServerSSLClient extends PaymentServerClient {

	public PaymentServerSSLClient() {
	}

	protected Socket connect() throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket socket;
		if (socksHostName != null) {
			Socket tunnel = new SocksCapableClientSocket(hostName, tcpPort, socksHostName, socksPort);
			// Layered over the SOCKS tunnel with the target host, not the proxy, so the handshake
			// names and checks the target. The true flag closes the tunnel with the SSL socket.
			socket = (SSLSocket) factory.createSocket(tunnel, hostName, tcpPort, true);
		} else {
			socket = (SSLSocket) factory.createSocket(hostName, tcpPort);
		}
		SSLParameters params = socket.getSSLParameters();
		// Makes the handshake check the certificate's host name against hostName. Without it, any
		// certificate the default context trusts would be accepted.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}
}
