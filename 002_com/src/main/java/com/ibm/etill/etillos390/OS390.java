package com.ibm.etill.etillos390;

/**
 * OS/390 dependent native methods.
 */

public class OS390
{
	private static String Copyright ()
	{
		return " (c) Copyright IBM Corporation 1997, 1998.";
	}

	/**
	 * Register the server with DNS/WLM.
	 */
	public native int registerServer(String servicename, String hostname, String dnServerName);

	/**
	 * DeRegister a server from DNS/WLM.
	 */
	public native int deRegisterServer(String servicename, String hostname, String dnServerName);

	/**
	 * Print a message on the system console.
	 */
	public native int sendConsoleMessage(String message);

	/**
	 * Read a console command.
	 */
	public native int readConsoleCommand(String commandBuffer);

	/**
	 * Determines if running in multi-context mode.
	 */
	public native int isMultiContext();

	/**
	 * Open a OS/390 Data Definition.
	 */
	public native int openDD(String ddName);

	/**
	 * Write to a OS/390 Data Definition.
	 */
	public native int writeDD(String message, int dd);

	/**
	 * Determine the sysplex domain name
	 */
	public native String getSysplexDomainName(String plexName);

	/*
	 *  DNS diagnose code that is returned by registerServer() in a Sysplex
	 *  environment 
	 */ 
	
	public long DNSDiagCode;
}
