/*
 * Exercises the light container as a program sees it through JNDI: a DataSource, the
 * UserTransaction, a JMS queue connection factory and queue, and environment entries. setUp runs
 * once, before any lookup, to point Derby at a temp directory, install the container's
 * initial-context factory and replace the JMS bundle; tearDown removes the two naming properties
 * again. The tests share the one Derby home and the same JNDI names.
 */
package com.ibm.commerce.litecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.PropertyResourceBundle;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A program using the light container through JNDI: data source, user transaction, JMS queue, environment. */
public class LiteContextTest {

    /** Response simulator that puts every message sent on the inbound queue. */
    public static class Echo implements LiteResponseSimulator {
        /**
         * Looks the inbound queue up through JNDI and enqueues the message; any failure, including
         * a lookup that returns some other type, gives false.
         */
        public boolean processMessage(Message message) {
            try {
                ((LiteQueueConnectionFactory.LiteQueue) new InitialContext().lookup("jms/JMSInboundQueue")).enqueue(message);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("litedb").toFile();
        // Derby resolves relative database names under this fresh temporary directory.
        System.setProperty("derby.system.home", home.getPath());
        System.setProperty("java.naming.factory.initial", "com.ibm.commerce.litecontainer.LiteInitialContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "com.ibm.commerce.litecontainer");
        // the shipped JMS bundle plus the echo simulator, before the queue factory loads
        LiteContext._jms = new PropertyResourceBundle(new StringReader(
            "queue.inbound=jms/JMSInboundQueue\nresponseSimulator.echo=" + Echo.class.getName()));
    }

    @AfterClass
    public static void tearDown() {
        // derby.system.home is left set; only the naming properties are cleared.
        System.clearProperty("java.naming.factory.initial");
        System.clearProperty("java.naming.factory.url.pkgs");
    }

    @Test
    public void dataSourceAndUserTransaction() throws Exception {
        InitialContext ctx = new InitialContext();
        DataSource ds = (DataSource) ctx.lookup("jdbc/WPM DataSource");
        Connection con = ds.getConnection();
        UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE LITETEST (ID INT)");
        // Committed on the connection so the table exists before the transactions start.
        con.commit();

        // Statements on a connection obtained before begin still join the transaction: row 1 is
        // rolled back, row 2 is committed, and row 3 is discarded when commit of the rollback-only
        // transaction throws.
        ut.begin();
        st.executeUpdate("INSERT INTO LITETEST VALUES (1)");
        ut.rollback();
        ut.begin();
        st.executeUpdate("INSERT INTO LITETEST VALUES (2)");
        ut.commit();
        ut.begin();
        st.executeUpdate("INSERT INTO LITETEST VALUES (3)");
        ut.setRollbackOnly();
        try {
            ut.commit();
            fail("commit of a rollback-only transaction");
        } catch (RollbackException expected) {
        }

        ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM LITETEST");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertTrue(!rs.next());
        // Confirms that the DataSource is backed by Derby.
        assertEquals("Apache Derby", con.getMetaData().getDatabaseProductName());
    }

    @Test
    public void rollbackOnlyNestedCommitLeavesOuterTransactionOpen() throws Exception {
        UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
        ut.begin();
        // A second begin nests inside the first.
        ut.begin();
        ut.setRollbackOnly();
        try {
            ut.commit();
            fail("commit of a rollback-only transaction");
        } catch (RollbackException expected) {
        }
        // The failed inner commit ends only the inner transaction; the outer one is still active
        // and commits normally.
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
    }

    @Test
    public void jmsQueueAndEnvironment() throws Exception {
        InitialContext ctx = new InitialContext();
        QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("JMSQueueConnectionFactory");
        Queue queue = (Queue) ctx.lookup("jms/JMSInboundQueue");
        // The session is transacted, and JMS ignores the acknowledge mode for transacted sessions.
        Session session = qcf.createConnection().createSession(true, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(queue).send(session.createTextMessage("hello"));
        // receive waits up to 2000 ms and returns null on timeout, which the getText call would
        // turn into a NullPointerException.
        TextMessage received = (TextMessage) session.createConsumer(queue).receive(2000);
        assertEquals("hello", received.getText());

        assertEquals("DB2J", ctx.lookup("java:comp/env/WCDBType"));
        assertTrue(ctx.lookup("java:comp/env/jdbc/WCDataSource") instanceof DataSource);
    }
}
