package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.net.Socket;

/**
 * This object encapsulates MPF's implementation of ServerComPoint including a method
 * which waits for a socket request, and provides protocol information to MPF.
 */
 
public final class FrameworkServerComPoint extends ServerSocketComPoint {

	private static String Copyright(){
			if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "FrameworkServerComPoint.Copyright");
			if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "FrameworkServerComPoint.Copyright");
			return " Licensed Materials - Property of Northwind Systems " +
				"(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.  " +
				" US Government Users Restricted Rights - Use, duplication or  disclosure " +
				"restricted by GSA ADP Schedule Contract with Northwind Systems.";
	}

	/**
	 * Constructor taking only the port.
	 */
	public FrameworkServerComPoint(int port) {
		super(port);
	if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "FrameworkServerComPoint.FrameworkServerComPoint");
		//set the class name for toString and trace
		setClassName("FrameworkServerComPoint");
	if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "FrameworkServerComPoint.FrameworkServerComPoint");
	}

	/**
	 * Constructor for our server class passes in the timeout value to
	 * superclass
	 */
	public FrameworkServerComPoint(int port, int timeout) {
		super(port, timeout);
	if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "FrameworkServerComPoint.FrameworkServerComPoint");
		//set the class name for toString and trace
		setClassName("FrameworkServerComPoint");
	if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "FrameworkServerComPoint.FrameworkServerComPoint");
	}

	/**
	 * Waits for a client socket and wraps it in a new FrameworkDataStream.
	 */

	public ETillConnection establishConnection() throws IOException {
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "FrameworkServerComPoint.establishConnection");

		Socket socket = null;
		FrameworkDataStream fwds = null;
		if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkServerComPoint before accept ");
		// Blocks until a client connects, or until the timeout when one was passed to the
		// constructor and applied by the superclass.
		socket = this.accept();
		if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "FrameworkServerComPoint after accept ");

		// Each accepted socket gets its own stream object, so connections share no state.
		fwds = new FrameworkDataStream();
		fwds.setConnection(socket);

		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "FrameworkServerComPoint.establishConnection");
		return fwds;
	}
}
