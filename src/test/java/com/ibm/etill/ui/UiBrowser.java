package com.ibm.etill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.PaymentServerTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser on the admin UI that keeps its session cookie; the server it talks to is the web
 * application (its own web.xml) on a free port, started once per JVM (the payment engine is) on a
 * fresh database with the framework's, OfflineCard's, BankServ ACH's and VisaNet's tables, started
 * with START.
 */
class UiBrowser {

    static PaymentServerTestSupport server;
    private static String base;
    private String cookie;

    UiBrowser() throws Exception {
        start();
    }

    /**
     * Only the first browser in a JVM builds the server. Later ones return here and share it, its
     * database and what other test classes stored in it.
     */
    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new PaymentServerTestSupport("FrameworkTables.550.txt", "OfflineCardTables.550.txt",
                "BankServACHTables.550.txt", "VisaNetTables.550.txt");
        server.newWebApp(0, null);
        server.startServer();
        // No test class owns the shared server, so nothing else stops the web app when the JVM
        // ends.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    server.stopWebApp();
                } catch (Exception e) {
                    // the JVM ends anyway
                }
            }
        });
        // the UI reads wpmui.* from the settings file named by wpm.debugonly
        try (FileWriter w = new FileWriter(new File(server.dir, "wpm.properties"), true)) {
            // The file is opened for appending, so the settings already written stay and these
            // lines are added after them.
            w.write("wpmui.PaymentServerHostname=localhost\nwpmui.PaymentServerPort=" + server.port
                    + "\nwpmui.DisableSSL=1\n");
        }
        // The payment server must be started before the UI's first request.
        server.ok("0 0", "OPERATION", "START", "PASSWORD", "secret");
        base = "http://localhost:" + server.port + "/ui/";
        // INIT makes the UI read its settings again, should another test have used it before
        new UiBrowser().get("INIT");
    }

    /** Posts the logon form of a fresh logon page; answers the page that follows. */
    String logon(String user, String password) throws Exception {
        String form = get("Start");
        // The magic value comes from the page just fetched and must be posted back with the logon
        // fields.
        return post("Start", "magic", value(form, "magic"), "f_userid", user, "f_password", password,
                "b_logon", "Logon");
    }

    String get(String path) throws Exception {
        return send(path, null);
    }

    /** Posts the name and value pairs as a form. */
    String post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time, so an odd count throws on the last name. Only the first
        // pair has no leading '&'.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return send(path, body.toString());
    }

    private String send(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The path goes in the message so a failing page is named.
        assertEquals(path, 200, c.getResponseCode());
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Only name=value is kept, without attributes such as Path. A later Set-Cookie
            // replaces the earlier cookie.
            cookie = setCookie.split(";")[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    /** The value of the form field of that name in a page. */
    static String value(String page, String name) {
        // Pattern.quote matches the name literally. The value must follow the name attribute
        // directly, in double quotes, and the first such field wins.
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(name + " in " + page, m.find());
        return m.group(1);
    }

    /** Asserts that the page holds each text. */
    static void shows(String page, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in " + page, page.contains(text));
        }
    }
}
