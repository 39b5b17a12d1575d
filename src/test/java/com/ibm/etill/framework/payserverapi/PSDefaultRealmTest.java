/*
 * Checks PSDefaultRealm from two sides: its command-line main, which edits a realm file, and an
 * instance that reads that file to say who is in the realm and whose Basic credentials are valid.
 * Each test works in a fresh temporary directory, so the tests share no users. The list helper
 * captures what main prints. basicAuth fakes a request whose only answer is an Authorization
 * header.
 */
package com.ibm.etill.framework.payserverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** PSDefaultRealm's main adds, lists and removes users of a realm file, and logon reads that file. */
public class PSDefaultRealmTest {

    @Test
    public void addListRemoveAndLogon() throws Exception {
        // The file does not exist yet; the add command below is what writes it.
        File realmFile = new File(Files.createTempDirectory("realm").toFile(), "PSRealm");
        String path = realmFile.getPath();

        PSDefaultRealm.main(new String[] {path, "add", "clerk1", "pw1"});
        Thread.sleep(20); // the realm is cached by file time
        // trim drops the line break that main prints after the entry.
        assertEquals("1: 'clerk1'", list(path).trim());

        PSDefaultRealm realm = new PSDefaultRealm();
        Properties props = new Properties();
        props.setProperty("RealmFile", path);
        // Configured here through the RealmFile property; the second test uses the overload that
        // takes the path itself.
        realm.init(props);
        assertTrue(realm.isUserInRealm("clerk1", null));
        assertEquals("clerk1", realm.getAuthenticatedUser(basicAuth("clerk1:pw1")));
        // A known user with a wrong password gives null, not an exception.
        assertNull(realm.getAuthenticatedUser(basicAuth("clerk1:wrong")));

        PSDefaultRealm.main(new String[] {path, "remove", "clerk1"});
        Thread.sleep(20);
        assertEquals("", list(path).trim());
        // The instance set up before the removal sees it without a new init.
        assertFalse(realm.isUserInRealm("clerk1", null));
    }

    @Test
    public void eachRealmFileHasItsOwnUsers() throws Exception {
        File dir = Files.createTempDirectory("realms").toFile();
        String first = new File(dir, "first").getPath(), second = new File(dir, "second").getPath();
        PSDefaultRealm.main(new String[] {second, "add", "clerk2", "pw2"});
        PSDefaultRealm.main(new String[] {first, "add", "clerk1", "pw1"});
        // Backdating the second file by a minute makes it older than the first, so a switch to it
        // cannot rely on a newer timestamp; the assertions below show that the realm follows the
        // path it was given.
        new File(second).setLastModified(new File(first).lastModified() - 60000);

        PSDefaultRealm realm = new PSDefaultRealm();
        realm.init(first);
        assertTrue(realm.isUserInRealm("clerk1", null));
        realm.init(second);
        assertTrue(realm.isUserInRealm("clerk2", null));
        assertFalse(realm.isUserInRealm("clerk1", null));
    }

    /**
     * System.out is restored in finally so that a failing main does not leave output captured; the
     * stream autoflushes so every line main prints reaches the buffer.
     */
    private static String list(String path) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PSDefaultRealm.main(new String[] {path, "list"});
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    private static HttpServletRequest basicAuth(String userAndPassword) throws Exception {
        final String header = "Basic " + java.util.Base64.getEncoder().encodeToString(userAndPassword.getBytes("UTF-8"));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Only getHeader with a name equal to Authorization in any letter case
                        // returns the header; every other call on the fake request returns null.
                        return "getHeader".equals(m.getName()) && "Authorization".equalsIgnoreCase((String) args[0])
                                ? header : null;
                    }
                });
    }
}
