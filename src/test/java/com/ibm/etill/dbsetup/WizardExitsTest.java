/*
 * Runs sguide.SmartGuideRun in the test directory with -name=value fields, then pairs of an exit
 * class and its |-separated arguments, in which &name is replaced by that field's value. setUp
 * puts the IBMPayServer template, command.res, a services file and a .kshrc there. Each test
 * checks the results the exits print and the files they change. The exits covered build the
 * IBMPayServer script, create the tables, get the host, add service ports, run a command, set and
 * get variables and system properties, and read or set ETILLHOME in the shell profile.
 */
package com.ibm.etill.dbsetup;

import static org.junit.Assert.assertTrue;

import com.ibm.etill.OldServerDb;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The install wizard's exits, called through the wizard stand-in sguide.SmartGuideRun as the wizard calls them. */
public class WizardExitsTest
{
    private OldServerDb db;
    private File dir;

    @Before
    public void setUp() throws Exception
    {
        db = new OldServerDb();
        dir = db.dir;
        db.copyResource("etill/setup/IBMPayServer.template");
        db.copyResource("etill/setup/command.res");
        // The services file starts with one entry, so the lines PutServices adds can be seen to
        // follow it.
        write("services", "ftp       21/tcp\n");
        // This is the shell profile EnvTaskGuideExit reads ETILLHOME from when user.home points at
        // this directory.
        write(".kshrc", "export ETILLHOME=/opt/etill\n");
    }

    @After
    public void clean()
    {
        OldServerDb.delete(dir);
    }

    private void write(String name, String text) throws Exception
    {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }

    @Test
    public void exitsDoTheirWork() throws Exception
    {
        // The url field carries ;create=true, so every &url gets it, and it ends up in the
        // IBMPayServer script as well.
        String url = "jdbc:derby:" + new File(dir, "newdb").getPath();
        File script = new File(OldServerDb.class.getResource("/etill/sql/ETillTables.sql").toURI());
        // Fields come first; then the exits run in the order listed, and each prints a "class
        // returned: value" line.
        String out = db.run("sguide.SmartGuideRun", "-OSTypeForDebug=3", "-url=" + url + ";create=true", "-owner=ETILL", "-adminport=8614",
            "com.ibm.etill.dbsetup.BuildIBMPayServer", dir.getPath() + "|.|org.apache.derby.jdbc.EmbeddedDriver|&url|&owner|ETILL",
            "com.ibm.etill.dbsetup.XTableMgr", script.getPath() + "|&url|org.apache.derby.jdbc.EmbeddedDriver|&owner|pw",
            "com.ibm.etill.dbsetup.GetHost", "",
            "com.ibm.etill.dbsetup.PutServices", "etilladmin|&adminport|etillpay|8611",
            "com.ibm.etill.dbsetup.TaskGuideCommand", "echo|hello &owner",
            "com.ibm.etill.dbsetup.Var", "setvar|greeting|hi &owner",
            "com.ibm.etill.dbsetup.Var", "getvar|greeting");

        // BuildIBMPayServer fills in the driver, URL, owner and user ID from its arguments.
        assertTrue(read("IBMPayServer"), read("IBMPayServer").contains("DBDriver=org.apache.derby.jdbc.EmbeddedDriver DBjdbcURL=\"" + url + ";create=true\" DBOwner=ETILL DBUserID=ETILL"));
        assertTrue(out, out.contains("GetHost returned: " + InetAddress.getLocalHost().getHostName()));
        // The new lines follow ftp, one with the &adminport value 8614 and one with the literal
        // 8611.
        assertTrue(out + read("services"), read("services").matches("(?s)ftp .*\netilladmin +8614/tcp.*\netillpay +8611/tcp.*"));
        assertTrue(out, out.contains("TaskGuideCommand returned: Function = echo|hello &owner : hello ETILL"));
        // Both calls print hi ETILL: setvar returns the value it stored after substituting &owner,
        // and getvar reads it back.
        assertTrue(out, out.contains("Var returned: hi ETILL\ncom.ibm.etill.dbsetup.Var returned: hi ETILL"));
        // XTableMgr made the tables, and the wizard went on after it
        Connection c = java.sql.DriverManager.getConnection(url);
        ResultSet rs = c.getMetaData().getTables(null, "ETILL", "ETORDER", null);
        assertTrue(rs.next());
        c.close();
        // Derby reports a successful shutdown by throwing SQLException, so the exception is
        // caught. The shutdown releases the database before its directory is deleted.
        try { java.sql.DriverManager.getConnection(url + ";shutdown=true"); } catch (java.sql.SQLException closed) { }
    }

    @Test
    public void scriptIsBuiltOnceItIsThere() throws Exception
    {
        File fresh = new File(dir, "fresh");
        // fresh has no IBMPayServer yet, so the first run has no script to fill in.
        fresh.mkdirs();
        String args = fresh.getPath() + "|.|org.apache.derby.jdbc.EmbeddedDriver|jdbc:derby:x|ETILL|ETILL";
        db.run("sguide.SmartGuideRun", "-OSTypeForDebug=3", "com.ibm.etill.dbsetup.BuildIBMPayServer", args);
        // The template is copied in under the script's name, and the second run then fills in the
        // URL and owner.
        Files.copy(new File(dir, "IBMPayServer.template").toPath(), new File(fresh, "IBMPayServer").toPath());
        db.run("sguide.SmartGuideRun", "-OSTypeForDebug=3", "com.ibm.etill.dbsetup.BuildIBMPayServer", args);
        assertTrue(read("fresh/IBMPayServer"), read("fresh/IBMPayServer").contains("DBjdbcURL=\"jdbc:derby:x\" DBOwner=ETILL"));
    }

    @Test
    public void missingScriptIsReported() throws Exception
    {
        File fresh = new File(dir, "fresh");
        fresh.mkdirs();
        String out = db.run("sguide.SmartGuideRun", "-OSTypeForDebug=3",
            "com.ibm.etill.dbsetup.BuildIBMPayServer", fresh.getPath() + "|.|org.apache.derby.jdbc.EmbeddedDriver|jdbc:derby:x|ETILL|ETILL");
        // With no IBMPayServer file in the target directory, the exit returns MiscFuncs.ERROR_MSG.
        assertTrue(out, out.contains("BuildIBMPayServer returned: " + MiscFuncs.ERROR_MSG));
    }

    @Test
    public void missingServicesFileIsReported() throws Exception
    {
        new File(dir, "services").delete();
        String out = db.run("sguide.SmartGuideRun", "com.ibm.etill.dbsetup.PutServices", "etilladmin|8614");
        // With the services file deleted, PutServices returns ERROR_MSG.
        assertTrue(out, out.contains("PutServices returned: " + MiscFuncs.ERROR_MSG));
    }

    @Test
    public void systemPropertyIsSetByItsName() throws Exception
    {
        // setpropertyvar sets the system property etill.greeting, and getpropertyvar reads it back
        // in the same run.
        String out = db.run("sguide.SmartGuideRun",
            "com.ibm.etill.dbsetup.Var", "setpropertyvar|etill.greeting|hi",
            "com.ibm.etill.dbsetup.Var", "getpropertyvar|etill.greeting");
        assertTrue(out, out.contains("Var returned: hi\ncom.ibm.etill.dbsetup.Var returned: hi"));
    }

    @Test
    public void envExitReportsAValueItCouldNotWrite() throws Exception
    {
        // The home directory nohome is never created, so the profile cannot be written there, and
        // the newhome field then prints empty.
        String out = db.run("sguide.SmartGuideRun", "-Dos.name=Solaris", "-Duser.home=" + new File(dir, "nohome").getPath(), "-OSTypeForDebug=3",
            "-newhome=/opt/new", "com.ibm.etill.dbsetup.EnvTaskGuideExit", "set|ETILLHOME|&newhome|homeNote", "?newhome");
        assertTrue(out, out.contains("field newhome = \n"));
    }

    @Test
    public void envExitReadsTheProfileWhereItCan() throws Exception
    {
        // user.home is the test directory, whose .kshrc exports ETILLHOME=/opt/etill. get puts
        // that value into homeField, which ?homeField prints.
        String out = db.run("sguide.SmartGuideRun", "-Dos.name=Solaris", "-Duser.home=" + dir.getPath(), "-OSTypeForDebug=3",
            "com.ibm.etill.dbsetup.EnvTaskGuideExit", "get|ETILLHOME|homeField|homeNote", "?homeField");
        assertTrue(out, out.contains("field homeField = /opt/etill"));
    }
}
