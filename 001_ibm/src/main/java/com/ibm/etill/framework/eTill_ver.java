/*
 * Writes the product name string from Version as one line to standard output, with entry, exit and
 * error trace records when tracing is on; a write failure is only traced.
 */
package com.ibm.etill.framework;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.log.Version;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * This utility displays eTill version information.
 */
public final class eTill_ver {

	/**
	 * Returns the fixed legal notice string between entry and exit trace records.
	 */
	private static String Copyright() {
		if ( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "eTill_ver.Copyright");
		}
		if ( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionExit("MPF", "eTill_ver.Copyright");
		}
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	/**
	 * Prints the product name and version to standard output.
	 */
	public static void main( String[] args ) {
		if ( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "eTill_ver.main");
		}
		try {
			BufferedWriter msgWriter = new BufferedWriter( new OutputStreamWriter( System.out ) );
			msgWriter.write(Version.getProductNameString());
			msgWriter.newLine();
			// The writer buffers and is never closed, since closing it would also close
			// System.out, so the flush is what makes the line appear.
			msgWriter.flush();
		} catch ( IOException e ) {
			if ( Trace.isAnyoneTracing() ) {
				Trace.traceErrorOccurred("MPF", e+" attempting to write eTill version");
			}
		}
		if ( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionExit("MPF", "eTill_ver.main");
		}
	}
}
