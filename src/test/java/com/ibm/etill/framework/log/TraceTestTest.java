/*
 * Runs TraceTest.main with System.out sent to a buffer, then checks the report for the
 * currentTimeMillis timing banner and the completion lines of traceFunctionEntry and
 * traceDatabaseWrite. System.out is restored in finally.
 */
package com.ibm.etill.framework.log;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The TraceTest harness times every trace call and reports each one. */
public class TraceTestTest {

    @Test
    public void harnessRunsEveryTraceCall() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            TraceTest.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        assertTrue(text, text.contains("Testing System.currentTimeMillis()"));
        assertTrue(text, text.contains("*** Completed traceFunctionEntry()"));
        assertTrue(text, text.contains("*** Completed traceDatabaseWrite()"));
    }
}
