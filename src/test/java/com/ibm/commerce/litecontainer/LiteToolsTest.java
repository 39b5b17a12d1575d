/*
 * Copies example inputs from the test resources into a fresh temporary directory, then runs one
 * command-line tool of the light container on them in a child JVM, with that directory or a
 * subdirectory as its working directory. Each test checks the exit code, the output and the files
 * written. run joins the exit code and the output, so each test first asserts that the result
 * starts with 0 and a newline. The package-private EJB types at the end are on the test classpath
 * that is used to compile the generated code.
 */
package com.ibm.commerce.litecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/** The light container's command-line tools, each run as its own program on the example input. */
public class LiteToolsTest {
    /**
     * Resource folder holding the tools' example inputs.
     */
    private static final String EXAMPLE = "/com/ibm/commerce/litecontainer/example/";

    private static File copy(String resource, File target) throws Exception {
        // Creates the parent directories, then overwrites any existing file; a missing resource
        // gives a null stream, which Files.copy rejects with NullPointerException.
        target.getParentFile().mkdirs();
        InputStream in = LiteToolsTest.class.getResourceAsStream(resource);
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return target;
    }

    private static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any file reads without decoding errors and
        // escaped properties text stays exactly as written.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /** Runs a main in a new JVM in directory dir; returns the exit code followed by the output. */
    private static String run(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // The exit code comes first, then a newline, then the output in the platform charset; this
        // is why callers check that the result starts with 0 and a newline.
        return p.waitFor() + "\n" + out.toString();
    }

    @Test
    public void configureSetDBRewritesDataSources() throws Exception {
        File t = Files.createTempDirectory("liteconf").toFile();
        File ds = copy("/com/ibm/commerce/litecontainer/DataSources.properties", new File(t, "properties/com/ibm/commerce/litecontainer/DataSources.properties"));
        File env = copy("/com/ibm/commerce/litecontainer/Env.properties", new File(t, "properties/com/ibm/commerce/litecontainer/Env.properties"));
        File config = copy(EXAMPLE + "conf/xml/config.xml", new File(t, "conf/xml/config.xml"));
        // Runs with t/conf as its working directory, beside the copied xml/config.xml and inside
        // t, where the properties tree sits.
        String result = run(new File(t, "conf"), "com.ibm.commerce.litecontainer.LiteConfigure", "setDB", "-dbType", "cloudscape");
        assertTrue(result, result.startsWith("0\n"));
        assertTrue(read(ds).contains("paymentsDataSource.url=jdbc:db2j:../db/payment"));
        // The default data source must still name some jdbc/ entry, but no longer jdbc/WPM
        // DataSource.
        assertTrue(read(ds).contains("default=jdbc/") && !read(ds).contains("default=jdbc/WPM DataSource"));
        // Properties files escape the colon, so the key java:comp/env/WCDBType is stored with a
        // backslash before it.
        assertTrue(read(env).contains("java\\:comp/env/WCDBType=DB2J"));
        assertTrue(read(config).contains("../db/mall"));
    }

    @Test
    public void deployedCodeGeneratorWritesCompilableClasses() throws Exception {
        File t = Files.createTempDirectory("litegen").toFile();
        // The directory holding ejb-jar.xml, passed to the generator as its descriptor directory.
        File desc = new File(LiteToolsTest.class.getResource("/litecontainer/ejb/ejb-jar.xml").toURI()).getParentFile();
        // src and props are relative to t, the working directory.
        String result = run(t, LiteDeployedCodeGenerator.class.getName(), desc.getPath(), "src", "props");
        assertTrue(result, result.startsWith("0\n"));
        Properties homes = new Properties();
        homes.load(new FileInputStream(new File(t, "props/com/ibm/commerce/litecontainer/JNDIHomeNames.properties")));
        // The generated home-names file maps the JNDI name ejb/Greeter to the generated home
        // class.
        assertEquals("com.ibm.commerce.litecontainer.LiteGreeterHome", homes.getProperty("ejb/Greeter"));
        File dir = new File(t, "src/com/ibm/commerce/litecontainer");
        // The system compiler is null on a runtime that has none; a return code of 0 means both
        // generated files compiled against the test classpath into t.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            "-d", t.getPath(), new File(dir, "LiteGreeter.java").getPath(), new File(dir, "LiteGreeterHome.java").getPath());
        assertEquals(0, rc);
    }

    @Test
    public void configCreatorMergesDelta() throws Exception {
        File t = Files.createTempDirectory("litecc").toFile();
        File src = copy(EXAMPLE + "configcreator/source.xml", new File(t, "source.xml"));
        File delta = copy(EXAMPLE + "configcreator/delta.xml", new File(t, "delta.xml"));
        File subst = copy(EXAMPLE + "configcreator/substitutions.properties", new File(t, "substitutions.properties"));
        File target = new File(t, "target.xml");
        String result = run(t, LiteConfigCreator.class.getName(), src.getPath(), delta.getPath(), target.getPath(), subst.getPath());
        assertTrue(result, result.startsWith("0\n"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(target).getDocumentElement();
        assertEquals("/opt/lite/server1", root.getAttribute("home"));
        assertEquals("true", root.getAttribute("lite"));
        NodeList services = root.getElementsByTagName("service");
        // getElementsByTagName lists the service elements in document order, so item 1 is the
        // second and item 2 the third of exactly three.
        assertEquals(3, services.getLength());
        assertEquals("80", ((Element) services.item(1)).getAttribute("port"));
        assertEquals("/opt/lite/logs", ((Element) services.item(1)).getAttribute("logDir"));
        assertEquals("jms", ((Element) services.item(2)).getAttribute("name"));
    }

    @Test
    public void depCheckerReportsMetAndUnmet() throws Exception {
        File t = Files.createTempDirectory("litedep").toFile();
        File check = copy(EXAMPLE + "depcheck.properties", new File(t, "depcheck.properties"));
        // Runs in t, so the trace file depcheck_0.trace is expected there.
        String result = run(t, LiteDepChecker.class.getName(), check.getPath());
        assertTrue(result, result.startsWith("0\n"));
        // The java requirement is compared with this JVM's specification version.
        assertTrue(result, result.contains("java: required 1.8, detected " + System.getProperty("java.specification.version") + ": met"));
        assertTrue(result, result.contains("derby: required 10.14, detected 10.14: met"));
        // An undetected dependency is reported as none and NOT met, yet the exit code is still 0.
        assertTrue(result, result.contains("devtools: required 5.1.1.3, detected none: NOT met"));
        assertTrue(read(new File(t, "depcheck_0.trace")).contains("devtools"));
    }

    @Test
    public void utilQuotesPaths() throws Exception {
        File t = Files.createTempDirectory("liteutil").toFile();
        File paths = copy(EXAMPLE + "paths.properties", new File(t, "paths.properties"));
        String result = run(t, LiteUtil.class.getName(), "-quotePaths", paths.getPath());
        assertTrue(result, result.startsWith("0\n"));
        // The raw file must now hold the colon and the backslashes escaped, the way Properties
        // stores them.
        assertTrue(read(paths).startsWith("wpm.DBPath=C\\:\\\\Program Files\\\\Payments\\\\db"));
        Properties p = new Properties();
        p.load(new FileInputStream(paths));
        // Loading the file back must give the plain Windows path with single backslashes.
        assertEquals("C:\\Program Files\\Payments\\logs", p.getProperty("wpm.LogPath"));
    }

    /**
     * The 30-second timeout fails the test if the tool keeps waiting.
     */
    @Test(timeout = 30000)
    public void waitForServerInitReturnsOnceServerAnswers() throws Exception {
        HttpServer server = null;
        try {
            // A JDK HttpServer with no contexts, bound to localhost port 80 for the tool to reach.
            server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
            server.start();
        } catch (BindException e) {
            // port 80 is taken: a local server already answers there
        }
        try {
            String result = run(new File("."), LiteWaitForServerInit.class.getName());
            assertTrue(result, result.startsWith("0\n"));
        } finally {
            // Stops the stub only if this test started it.
            if (server != null) server.stop(0);
        }
    }
}

/**
 * Remote interface with one business method, greet.
 */
interface Greeter extends EJBObject {
    String greet(String name) throws RemoteException;
}

/**
 * Home interface whose create returns a Greeter.
 */
interface GreeterHome extends EJBHome {
    Greeter create() throws CreateException, RemoteException;
}

/**
 * Session bean whose greet answers "Hello " plus the name; its lifecycle callbacks do nothing.
 */
class GreeterBean implements SessionBean {
    public void ejbCreate() {}
    public String greet(String name) { return "Hello " + name; }
    public void setSessionContext(SessionContext ctx) {}
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
}
