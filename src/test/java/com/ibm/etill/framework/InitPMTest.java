/*
 * Runs InitPM as a child JVM against a PaymentServlet on a free port and checks its messages and
 * exit codes. The server is started once for the class; the support object's constructor sets the
 * wpm.debugonly system property, which stopServer clears. The java helper runs a class with the
 * test's classpath in the server's directory, feeding standard input and collecting the combined
 * output; initPM adds the -pmport of the running server.
 */
package com.ibm.etill.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * InitPM, run as its own program with the password on standard input, against a PaymentServlet on
 * a free port with a fresh Derby database.
 */
public class InitPMTest {

    private static PaymentServerTestSupport server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the framework's tables are needed; the engine itself is started by InitPM, not
        // here.
        server = new PaymentServerTestSupport("FrameworkTables.550.txt");
        server.startWebApp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.stopWebApp();
        // Clears the setting the support object made, so later tests in this JVM do not read this
        // class's settings file.
        System.clearProperty("wpm.debugonly");
    }

    private static class Run {
        int exitValue;
        String output;
    }

    /** Runs a main class in a child JVM with the given standard input. */
    private static Run java(String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(server.dir).redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        if (stdin != null)
            in.write(stdin.getBytes("ISO8859_1"));
        // Closing standard input after writing lets the child see end of input; with null stdin
        // nothing is written and the child sees it at once.
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Output is read fully before waitFor, so the child cannot block on a full pipe.
        for (int n; (n = process.getInputStream().read(buf)) > 0;)
            out.write(buf, 0, n);
        Run run = new Run();
        run.exitValue = process.waitFor();
        run.output = out.toString("ISO8859_1");
        return run;
    }

    private static Run initPM(String password, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("com.ibm.etill.framework.InitPM");
        command.addAll(Arrays.asList(args));
        command.add("-pmport");
        command.add(String.valueOf(server.port));
        // The newline ends the password line.
        return java(password + "\n", command.toArray(new String[0]));
    }

    @Test
    public void startWrongPasswordAndStop() throws Exception {
        // The steps depend on each other: the engine is started with the right password, a start
        // with the wrong one must exit 1 with CEPFW0818, and stop comes last.
        Run start = initPM("root", "start");
        assertTrue(start.output, start.output.contains("CEPFW0702:"));
        assertEquals(0, start.exitValue);

        Run again = initPM("wrong", "start");
        assertTrue(again.output, again.output.contains("CEPFW0818: The password is not correct."));
        assertEquals(1, again.exitValue);

        Run stop = initPM("root", "stop", "-wasuid", "admin", "-waspw", "admin");
        assertTrue(stop.output, stop.output.contains("CEPFW0703:"));
        assertEquals(0, stop.exitValue);
    }

    @Test
    public void endOfInputEndsThePasswordPrompt() throws Exception {
        // Output goes to a log file, so no reader is needed while waiting, and standard input is
        // closed at once with no password written.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.ibm.etill.framework.InitPM", "start",
                "-pmport", String.valueOf(server.port)).directory(server.dir).redirectErrorStream(true)
                .redirectOutput(new File(server.dir, "initpm-eof.log")).start();
        process.getOutputStream().close();
        try {
            // waitFor returning true means the child exited within 60 seconds rather than waiting
            // at the prompt; destroyForcibly in finally ends it if it is still running.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void pipPrintsTheSettingTheServletReads() throws Exception {
        // Gives the password as a -pip argument with no standard input and no -pmport; the whole
        // output must be the single wpm.pip line.
        Run pip = java(null, "com.ibm.etill.framework.InitPM", "start", "-pip", "root");
        assertTrue(pip.output, pip.output.matches("(?s)wpm\\.pip = [A-Za-z0-9+/=]+\\s*"));
        assertEquals(0, pip.exitValue);
    }
}
