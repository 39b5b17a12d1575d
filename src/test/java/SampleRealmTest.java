/*
 * Configures SampleRealm with an in-memory Derby database and calls init so the realm builds and
 * fills its user table. It then checks membership, the user count, and Basic authentication with a
 * right and a wrong password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** SampleRealm creates its USERTABLE in the configured database and authenticates from it. */
public class SampleRealmTest {

    @Test
    public void authenticatesUserFromItsTable() throws Exception {
        Properties props = new Properties();
        props.setProperty("SampleRealmJDBCURL", "jdbc:derby:memory:samplerealm;create=true");
        props.setProperty("SampleRealmDBDriver", "org.apache.derby.jdbc.EmbeddedDriver");
        props.setProperty("SampleRealmDBUserid", "SR");
        props.setProperty("SampleRealmDBPassword", "pw");
        SampleRealm realm = new SampleRealm();
        realm.init(props);

        assertTrue(realm.isUserInRealm("fred", null));
        // The table is expected to hold three users after init.
        assertEquals(3, realm.getUserNames("").size());
        assertEquals("admin", realm.getAuthenticatedUser(basicAuth("admin:admin")));
        assertNull(realm.getAuthenticatedUser(basicAuth("admin:wrong")));
    }

    /**
     * Builds a request proxy whose only answer is the Basic Authorization header, carrying the
     * given user:password in Base64; the header name is matched case-insensitively.
     */
    private static HttpServletRequest basicAuth(String userAndPassword) throws Exception {
        final String header = "Basic " + java.util.Base64.getEncoder().encodeToString(userAndPassword.getBytes("UTF-8"));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Every other method returns null, which would throw NullPointerException
                        // for any method with a primitive return type.
                        return "getHeader".equals(m.getName()) && "Authorization".equalsIgnoreCase((String) args[0])
                                ? header : null;
                    }
                });
    }
}
