/*
 * Runs StringUtils.main on four inputs with System.out captured and checks each printed line: the
 * clipped version, or 0 when an input holds none.
 */
package com.ibm.etill.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void mainPrintsClippedVersions() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            StringUtils.main(new String[] {"v1.2..3b", "1.2.", "none", "release 5.1.1.3 (build 7)"});
        } finally {
            // Restored in finally, so a failing main cannot leave later tests writing into the
            // buffer.
            System.setOut(old);
        }
        // Replacing CRLF with LF makes the expected text hold on platforms whose println writes
        // CRLF.
        assertEquals("1.2\n1.2\n0\n5.1.1.3\n", out.toString().replace("\r\n", "\n"));
    }
}
