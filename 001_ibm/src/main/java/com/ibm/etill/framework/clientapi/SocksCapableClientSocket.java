package com.ibm.etill.framework.clientapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * A client socket to a host and port, tunnelled through a SOCKS proxy; the proxy resolves the
 * host name.
 */
public class SocksCapableClientSocket extends Socket {

	public SocksCapableClientSocket(String hostName, int port, String socksHostName, int socksPort)
			throws IOException {
		super(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksHostName, socksPort)));
		// No timeout is given, so this blocks until the proxy connects or fails.
		connect(InetSocketAddress.createUnresolved(hostName, port));
	}
}
