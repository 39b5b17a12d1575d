/*
 * Captures what eTill_ver.main prints and checks that the trimmed text ends with the framework and
 * API versions; System.out is restored in finally even if main throws.
 */
package com.ibm.etill.framework;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** eTill_ver prints the product name with the framework and API versions. */
public class eTill_verTest {

    @Test
    public void printsVersion() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes every println into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            eTill_ver.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String text = out.toString().trim();
        assertTrue(text, text.endsWith("Version 5.5.0.0 API Version 3"));
    }
}
