package com.ibm.etill;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import unnamed.TableMgr;

/** Test helper: a Derby database of the older server, its tables made by TableMgr from the shipped script. */
public class OldServerDb
{
    public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String OWNER = "ETILL";
    /** A fresh directory holding the database ("db") and whatever the test writes beside it. */
    public final File dir;
    public final String url;

    public OldServerDb() throws Exception
    {
        // createTempFile reserves a unique name; deleting it and calling mkdirs turns it into a
        // directory.
        dir = File.createTempFile("etill", "");
        dir.delete();
        dir.mkdirs();
        // The path is absolute, so the URL names the same database for child JVMs started in dir.
        url = "jdbc:derby:" + new File(dir, "db").getAbsolutePath();
        File script = new File(OldServerDb.class.getResource("/etill/sql/ETillTables.sql").toURI());
        // create=true makes Derby create the database on first connect. The script's tables belong
        // to ETILL with password pw, and a nonzero rc stops the test.
        int rc = TableMgr.run(new String[] {script.getPath(), url + ";create=true", DRIVER, OWNER, "pw"});
        if (rc != 0)
            throw new IllegalStateException("TableMgr returned " + rc);
    }

    public Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url, OWNER, "pw");
    }

    public void update(String sql, Object... values) throws SQLException
    {
        Connection c = connect();
        // $$ becomes the schema prefix, so "$$ETILLCONFIG" runs as "ETILL.ETILLCONFIG".
        PreparedStatement ps = c.prepareStatement(sql.replace("$$", OWNER + "."));
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
        ps.close();
        c.close();
    }

    /** Closes the database in this JVM, so that another JVM may open it. */
    public void shutdown()
    {
        try
        {
            // Embedded Derby always reports a shutdown by throwing SQLException, so the catch is
            // the normal path. Only one JVM may boot the database at a time.
            DriverManager.getConnection(url + ";shutdown=true");
        }
        catch (SQLException expected)
        {
        }
    }

    /** Runs a main in its own JVM in this database's directory, with -D settings, and returns what it printed. */
    public String run(String mainClass, String... settingsAndArgs) throws Exception
    {
        Process p = start(mainClass, settingsAndArgs);
        // Closing the child's stdin makes a program that reads input see end of stream instead of
        // waiting.
        p.getOutputStream().close();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        p.waitFor();
        return out.toString("ISO-8859-1");
    }

    /** Starts a main in its own JVM; arguments starting with -D are JVM settings, the others program arguments. */
    public Process start(String mainClass, String... settingsAndArgs) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // -D options must come before the main class to be JVM settings. ("-Dx=1", "a") gives java
        // -cp … -Dx=1 Main a.
        for (String s : settingsAndArgs)
            if (s.startsWith("-D"))
                cmd.add(s);
        cmd.add(mainClass);
        for (String s : settingsAndArgs)
            if (!s.startsWith("-D"))
                cmd.add(s);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Copies a resource of the main code (e.g. eTill.ini) into this directory, under its file name. */
    public void copyResource(String name) throws Exception
    {
        InputStream in = OldServerDb.class.getResourceAsStream("/" + name);
        // Only the last path part is kept: "conf/eTill.ini" is written as dir/eTill.ini.
        FileOutputStream out = new FileOutputStream(new File(dir, new File(name).getName()));
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        out.close();
    }

    /** Configures the server with the test cassette and starts ETill on this database; returns once its admin port answers. */
    public Process startServer(int adminPort, int paymentPort) throws Exception
    {
        update("INSERT INTO $$ETILLCONFIG (TILLNAME, ADMINAPIPORT, PAYMENTAPIPORT, ERRORLOGPORT, TRACESETTING, LOGPATH) VALUES (?, ?, ?, ?, ?, ?)",
               "eTill", adminPort, paymentPort, freePort(), 0, dir.getPath());
        update("INSERT INTO $$ETCASSETTECFG (COMPANYPKGNAME, PAYMENTSYSTEMNAME) VALUES (?, ?)", "IBM", "SamplePay");
        // The database is closed in this JVM before ETill starts, because the server JVM must boot
        // it.
        shutdown();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.ibm.etill.ETill",
            "DBDriver=" + DRIVER, "DBjdbcURL=" + url, "DBOwner=" + OWNER, "DBUserID=" + OWNER, "DBPassword=pw");
        // Output goes to out.txt, so nothing has to drain a pipe and the server cannot block on
        // it.
        pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
        Process server = pb.start();
        // Polls the admin port every 200 ms for up to 30 s, and gives up at once if the process
        // has exited.
        long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            try
            {
                new Socket("localhost", adminPort).close();
                return server;
            }
            catch (Exception e)
            {
                if (!server.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("server did not start");
                Thread.sleep(200);
            }
        }
    }

    public static void delete(File f)
    {
        // listFiles returns null for a plain file, which ends the recursion. A failed delete is
        // not reported.
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                delete(children[i]);
        f.delete();
    }

    public static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port. It is closed again, so it is not held once
        // returned.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
