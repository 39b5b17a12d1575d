/*
 * These tests check the JavaGen code generator from start to finish. The first test copies a
 * project file from the test resources into a new temporary folder and runs JavaGen there as a
 * separate JVM. It then checks pieces of the three generated sources, compiles them with the
 * system Java compiler and loads them in a new class loader. Finally it drives the generated FSM
 * through two events, using a proxy as the user. The second test calls main in the same JVM on a
 * missing file and checks what it prints.
 */
package com.ibm.fsm.javagen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.etill.framework.supervisor.FSM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class JavaGenTest {

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /**
     * Gives the class-path entry (folder or jar) that the class was loaded from, taken from its
     * code source.
     */
    private static String classesOf(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * JavaGen writes the constants, user and FSM classes of order.prj into its working directory;
     * they compile against the framework and the FSM runs the matrix.
     */
    @Test
    public void generatesClassesThatCompileAndRun() throws Exception {
        // Each run gets its own folder, because JavaGen writes into its working directory and
        // generate puts the classes folder beside the project file.
        File dir = Files.createTempDirectory("fsm-javagen").toFile();
        File prj = new File(dir, "order.prj");
        // The resource is copied to a real file because JavaGen runs in another process and takes
        // a file name.
        try (InputStream is = getClass().getResourceAsStream("/fsm/order.prj")) {
            Files.copy(is, prj.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        URLClassLoader loader = generate(prj);

        String constants = read(dir, "OrderFSMConstants.java");
        assertTrue(constants.contains("public interface OrderFSMConstants"));
        // Canceled = 3 with NO_STATE_CHANGE = 4 means the test expects NO_STATE_CHANGE to be
        // numbered right after the last state.
        assertTrue(constants.contains("public final int Canceled = 3;"));
        assertTrue(constants.contains("public final int NO_STATE_CHANGE = 4;"));
        // Deposit and DoCancel are both 2, so events and actions are numbered separately and may
        // share values.
        assertTrue(constants.contains("public final int Deposit = 2;"));
        assertTrue(constants.contains("public final int DoCancel = 2;"));
        String user = read(dir, "OrderFSMUser.java");
        assertTrue(user.contains("public boolean isAmountValid();"));
        assertTrue(user.contains("public Integer doDeposit() throws ETillAbortOperation;"));
        String fsm = read(dir, "OrderFSM.java");
        assertTrue(fsm.contains("public class OrderFSM extends FSM implements OrderFSMConstants"));
        assertTrue(fsm.contains("if (theUser.isAmountValid())"));
        assertTrue(fsm.contains("{DoApprove, Approved},"));
        assertTrue(fsm.contains("{0, 1, 2, -1};"));

        // A user whose amount is valid: Approve in state Open runs doApprove and moves to Approved.
        try {
            // State 0 is Open. The proxy makes each action return the hash code of its name, so
            // processEvent(1) returns "doApprove".hashCode() and the state becomes 1, and
            // processEvent(2) then returns "doDeposit".hashCode() with state 2.
            FSM orderFSM = orderFSM(loader, 0);
            assertEquals(Integer.valueOf("doApprove".hashCode()), orderFSM.processEvent(1));
            assertEquals(1, orderFSM.getState());
            assertEquals(Integer.valueOf("doDeposit".hashCode()), orderFSM.processEvent(2));
            assertEquals(2, orderFSM.getState());
        } finally {
            // This runs in finally so that a failed assertion still closes the loader.
            loader.close();
        }
    }

    /** Runs JavaGen on the project file in its folder, as its own program there (it writes to the
     * current directory), and compiles the classes it writes against the framework. */
    public static URLClassLoader generate(File prj) throws Exception {
        File dir = prj.getParentFile();
        // Uses the launcher of the JVM running the test, so JavaGen runs on the same Java version.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Only the bare file name is passed, because the working directory is set to the project's
        // folder.
        Process p = new ProcessBuilder(java, "-cp", classesOf(JavaGen.class), JavaGen.class.getName(), prj.getName())
                .directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The merged output is read to end of stream before waitFor, so the child cannot block on
        // a full pipe; read gives -1 at the end, which ends the loop.
        for (int n; (n = p.getInputStream().read(b)) > 0; ) log.write(b, 0, n);
        // The captured output is the failure message, so a non-zero exit shows what JavaGen
        // printed.
        assertEquals(log.toString(), 0, p.waitFor());

        File out = new File(dir, "classes");
        out.mkdir();
        // This needs a JDK; on a runtime with no compiler this call gives null.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        int rc = javac.run(null, errors, errors, "-nowarn", "-cp", classesOf(FSM.class), "-d", out.getPath(),
                new File(dir, "OrderFSMConstants.java").getPath(), new File(dir, "OrderFSMUser.java").getPath(),
                new File(dir, "OrderFSM.java").getPath());
        assertEquals(errors.toString(), 0, rc);
        // The test's loader is the parent, so FSM resolves to the same class in both loaders and
        // the cast in orderFSM works.
        return new URLClassLoader(new java.net.URL[] {out.toURI().toURL()}, JavaGenTest.class.getClassLoader());
    }

    /** The generated OrderFSM in the state given, for a user whose amount is valid and whose
     * actions return their name's hash code. */
    public static FSM orderFSM(ClassLoader loader, int state) throws Exception {
        Class userClass = loader.loadClass("sample.OrderFSMUser");
        // isAmountValid answers true; every other call returns the Integer hash code of the
        // method's name.
        Object orderUser = Proxy.newProxyInstance(loader, new Class[] {userClass}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals("isAmountValid") ? (Object) Boolean.TRUE : Integer.valueOf(m.getName().hashCode());
            }
        });
        // The generated class is built through its (user, initial state) constructor.
        return (FSM) loader.loadClass("sample.OrderFSM").getConstructor(userClass, int.class).newInstance(orderUser, state);
    }

    /** A project file that cannot be read is reported and nothing is written. */
    @Test
    public void unreadableFileIsReported() throws Exception {
        File dir = Files.createTempDirectory("fsm-javagen").toFile();
        String missing = new File(dir, "missing.prj").getPath();
        // main prints to System.out, so the stream is swapped for a buffer and put back in
        // finally, even if main throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            JavaGen.main(new String[] {missing});
        } finally {
            System.setOut(saved);
        }
        // Both messages must appear for a path that does not exist.
        assertTrue(out.toString().contains("Error opening project file."));
        assertTrue(out.toString().contains("Read of file : " + missing + " : failed."));
    }
}
