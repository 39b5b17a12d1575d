/*
 * Starts an embedded Jetty server on a free port that carries only the Style servlet. It asks that
 * server for a sheet once with an Internet Explorer user agent and once with a non-IE one. Each
 * answer is compared byte for byte with the matching sheet read from the class path directory. The
 * class path property is widened before the server starts, and the expected sheets are read from
 * that same directory.
 */
package com.ibm.etill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Style serves style.ie.css to Internet Explorer and style.ns.css to other browsers.
 */
public class StyleTest {

    private static Server server;
    private static String base;
    private static File styleDir;

    @BeforeClass
    public static void startServer() throws Exception {
        // Style looks for the sheets in the directories of java.class.path; make sure the
        // directory holding the shipped sheets is one of them (a test runner may hide it in a jar).
        styleDir = new File(StyleTest.class.getClassLoader().getResource("style.ie.css").toURI()).getParentFile();
        String cp = System.getProperty("java.class.path");
        System.setProperty("java.class.path", cp + File.pathSeparator + styleDir.getPath());

        // Port 0 lets the system pick a free port; base is then built from the port the first
        // connector actually bound.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Style.class, "/Style/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/Style";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String get(String userAgent) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        assertEquals(200, c.getResponseCode());
        // The content type may carry a charset after text/css, hence startsWith rather than
        // equals.
        assertTrue(c.getContentType().startsWith("text/css"));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        // ISO-8859-1 maps each byte to one character, so the comparison with sheet() is exact
        // whatever bytes the sheets contain.
        return out.toString("ISO-8859-1");
    }

    private static String sheet(String name) throws Exception {
        return new String(Files.readAllBytes(new File(styleDir, name).toPath()), "ISO-8859-1");
    }

    @Test
    public void servesTheSheetOfEachBrowser() throws Exception {
        // Only the first agent string carries the MSIE token.
        assertEquals(sheet("style.ie.css"), get("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"));
        assertEquals(sheet("style.ns.css"), get("Mozilla/4.79 [en] (X11; U; Linux 2.4 i686)"));
    }
}
