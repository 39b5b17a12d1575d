package com.ibm.etill.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.payserverapi.PaymentServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * InitPM, run as its own program with the password on standard input, against a PaymentServlet on
 * a free port with a fresh Derby database.
 */
public class InitPMTest {

    private static File dir;
    private static Server server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("initpm").toFile();
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        String dbUrl = "jdbc:derby:" + new File(dir, "db").getAbsolutePath() + ";create=true";
        File script = new File(dir, "FrameworkTables.txt");
        try (InputStream in = InitPMTest.class.getResourceAsStream("/scripts/FrameworkTables.550.txt")) {
            Files.copy(in, script.toPath());
        }
        assertEquals(0, java(null, "-Dderby.stream.error.file=" + new File(dir, "tablemgr-derby.log"), "TableMgr",
                script.getPath(), dbUrl, "org.apache.derby.jdbc.EmbeddedDriver", "WPM", "secret", "WPM").exitValue);

        File realm = new File(dir, "PSRealm");
        write(realm, Base64.getEncoder().encodeToString("admin:admin".getBytes("ISO8859_1")) + "\n");
        File settings = new File(dir, "wpm.properties");
        write(settings, "wpm.DataSource=\n"
                + "wpm.DBDriver=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "wpm.DBjdbcURL=" + dbUrl.replace("\\", "/") + "\n"
                + "wpm.DBOwner=WPM\nwpm.DBUserID=WPM\n"
                + "wpm.RealmClass=com.ibm.etill.framework.payserverapi.PSDefaultRealm\n"
                + "wpmRealm.RealmFile=" + realm.getAbsolutePath().replace("\\", "/") + "\n");
        System.setProperty("wpm.debugonly", settings.getAbsolutePath());

        server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setResourceBase("001_ibm/src/main/webapp");
        context.addServlet(new ServletHolder(new PaymentServlet()), "/PaymentServlet");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.stop();
        System.clearProperty("wpm.debugonly");
    }

    private static void write(File file, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("ISO8859_1"));
        }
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
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        if (stdin != null)
            in.write(stdin.getBytes("ISO8859_1"));
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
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
        command.add(String.valueOf(port));
        return java(password + "\n", command.toArray(new String[0]));
    }

    @Test
    public void startWrongPasswordAndStop() throws Exception {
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
    public void pipPrintsTheSettingTheServletReads() throws Exception {
        Run pip = java(null, "com.ibm.etill.framework.InitPM", "start", "-pip", "root");
        assertTrue(pip.output, pip.output.matches("(?s)wpm\\.pip = [A-Za-z0-9+/=]+\\s*"));
        assertEquals(0, pip.exitValue);
    }
}
