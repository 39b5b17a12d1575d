/*
 * Holds a mutable host and port pair naming a TCP endpoint, which the client socket constructors
 * take as the target host and, optionally, as a SOCKS host.
 */
package com.ibm.etill.framework.io;

public class TcpipHost
	{

	private static final String COPYRIGHT =
" Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	private String hostname;	// hostname or IP-address
	private int port;

	public TcpipHost(String thehost, int theport)
		{
		hostname = thehost;
		port = theport;
		}

	public String getHostname()
		{
		return hostname;
		}
	public int getPort()
		{
		return port;
		}

	public void setHostname(String h)
		{
		hostname = h;
		}
	public void setPort(int p)
		{
		port = p;
		}

	public String toString()
		{
		// Formats as host:port, for example "localhost:80"; a null host prints as "null:80".
		return hostname + ":" + port;
		}

	}
