import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Migrates an old Payments database to a new UDB database.</p>
 *
 * <p>The database settings are read from <em>migratedb.properties</em> and the
 * environment from <em>migratedb.env</em> (lines of VARIABLE=value).  The
 * utility then runs itself again in a child process with both databases'
 * JDBC drivers on the class and library paths.  That run creates the tables
 * in the new database, copies the data and writes <em>sql.converted</em>.</p>
 */
class MigrateDB
{
private static final String COPYRIGHT =
  "(c) Copyright Example Software Inc. 1996,2005";

private Database oldDb = new Database("Old");

private Database newDb = new Database("UDB");

private boolean recursion = false;

private static String logName = "migratedb.log";

private static String inputEnvName = "migratedb.env";

private static String inputPropertiesName = "migratedb.properties";

private static String outputPropertiesName = "sql.converted";

private static String outputPropertiesPath = "";

private static String flagName = "migratedb.recursion";

private static String linesep = System.getProperty("line.separator");

private static String pathsep = System.getProperty("path.separator");

private Vector tablesToCopy = new Vector();

private Vector tablesToSkip = new Vector();

private Hashtable isCassetteSupported = new Hashtable();

private Properties environment = new Properties();

private PrintWriter log = null;

public MigrateDB()
{
/** <p>Cassettes that can be migrated.</p> */
isCassetteSupported.put("CustomOffline", Boolean.TRUE);
isCassetteSupported.put("OfflineCard", Boolean.TRUE);
isCassetteSupported.put("SET", Boolean.TRUE);
isCassetteSupported.put("CyberCash", Boolean.TRUE);
isCassetteSupported.put("VisaNet", Boolean.TRUE);

// The parent run starts the child with -Dmigratedb.recursion=true. Only the child sees the
// property, and only the child does the migration.
if (System.getProperty(flagName) == null)
   recursion = false;
else
   recursion = true;
}

public void go()
{
startLogging();

readProperties();

readEnvironment();

// Only the child run reaches the migration steps. The parent's job ends once the child has
// finished.
if (reload())
   {
    System.out.println("Beginning migration");
    loadJdbcDrivers();
    createNewDb();
    copyTables();
    writeConverted();
    System.out.println("Migration successful!");
   }
}

private void startLogging()
{
try
   {/** <p>Opens the log in append mode; only the first (non-recursive) run
     *     writes the start message.</p> */
    log = new PrintWriter(
      new FileOutputStream(logName, true), true);
    // Parent and child append to the same log, so only the parent writes the start line.
    if (!recursion)
       log.println("Migrate DB logging started "+ new Date());
   }
catch (Exception e)
   {
    throw new RuntimeException(
      "Can't write to "+ logName + ": logging disabled");
   }
}

private void readProperties()
{
log.println("****Reading migration properties");
try
   {/** <p>Load the <strong><em>properties file</em></strong> to get the
     *     information describing which databases are involved in the
     *     migration.</p> */
    FileInputStream propFile = new FileInputStream(inputPropertiesName);
    Properties migProp = new Properties();
    migProp.load(propFile);
    oldDb.importFromProperties(migProp);
    log.println(oldDb.toString());
    newDb.importFromProperties(migProp);
    log.println(newDb.toString());
   }
catch (FileNotFoundException ex)
   {
    String msg = "Can't find "+ inputPropertiesName
       +" to load the migration"
       +" properties."+ linesep
       +"Creating an empty file in the current"
       +" directory."+ linesep
       +"Please edit "+ inputPropertiesName
       +" and run the utility again";
    Database.writeEmptyProperties(inputPropertiesName);
    throw new RuntimeException(msg);
   }
catch (IOException ex)
   {
    String msg = "Can't read "+ inputPropertiesName
       +" to load the migration"
       +" properties."+ linesep
       +"Please check "+ inputPropertiesName +" and run"
       +" the utility again";
    throw new RuntimeException(msg);
   }
}

private void readEnvironment()
{
log.println("****Reading migration environment");
try
   {
    /** <p>Load the <strong><em>environment file</em></strong> of
      *    VARIABLE=value lines into a properties object that can be
      *    output to a String[].</p> */
    BufferedReader env = new BufferedReader(
                              new FileReader(inputEnvName));
    String line = null;
    while ((line = env.readLine()) != null)
         {
          // A line with no '=' makes indexOf return -1 and substring throw. The catch below
          // reports that as a failure to load the environment.
          int eqPos = line.indexOf("=");
          // Text before the first '=' is the key, and everything after it, including further '='
          // signs, is the value.
          String key = line.substring(0, eqPos);
          String value = line.substring(eqPos +1);
          environment.setProperty(key, value);
          log.println(key +"="+ value);
         }
   }
catch (Exception e)
   {
    throw new RuntimeException("Can't load environment from "
                               + inputEnvName +":"+ linesep
                               + e.getMessage());
   }
}

private String[] getEnvironment()
{
log.println("****Setting up migration environment");
/** <p>PATH is prefixed with both databases' JDBC shared library
 *     directories, and DB2INSTANCE is set to the new database's
 *     instance.</p>*/
String newPath = oldDb.getJdbcSharedLib() + pathsep
                 + newDb.getJdbcSharedLib() + pathsep;
Vector tmp = new Vector();
Enumeration e = environment.keys();
while (e.hasMoreElements())
     {
      String key = (String)e.nextElement();
      String value = (String)environment.get(key);
      // DB2INSTANCE is only replaced, never added. The child gets the new instance only if the
      // environment file lists that variable.
      if (key.equalsIgnoreCase("DB2INSTANCE"))
         {
          key = "DB2INSTANCE";
          value = newDb.getInstance();
         }
      else if (key.equalsIgnoreCase("PATH"))
         value = newPath + pathsep + value;
      tmp.add(key +"="+ value);
      log.println(key +"="+ value);
     }
// The passwords go to the child in its environment and are not logged.
tmp.add("MIGRATEDB_OLDPASS="+ oldDb.getAdminPassword());
tmp.add("MIGRATEDB_NEWPASS="+ newDb.getAdminPassword());
String[] ret = new String[tmp.size()];
for (int i=0; i < ret.length; i++)
  ret[i] = (String)tmp.get(i);
return ret;
}

private boolean reload()
{
if (!recursion)
   {// Setup environment and run recursively
    log.println("****Calling ourselves recursively to add to paths");
    String javaClasspath = System.getProperty("java.class.path");
    // The child needs both drivers and this program's classes. "." and MigrateDB.jar come before
    // the caller's own classpath.
    String classpath = oldDb.getJdbcClasspath() + pathsep
                       + newDb.getJdbcClasspath() + pathsep
                       + "."+ pathsep +"MigrateDB.jar"+ pathsep
                       + (javaClasspath == null? "" : javaClasspath);
    String javaLibpath = System.getProperty("java.library.path");
    String libpath = oldDb.getJdbcSharedLib() + pathsep
                     + newDb.getJdbcSharedLib() + pathsep
                     +"."+ pathsep
                     + (javaLibpath == null? "" : javaLibpath);
    // The passwords (in the child's environment) and the Payments directory are passed on,
    // because the child reads only the files, not the parent's parsed arguments.
    // Runtime.exec splits the command at blanks and keeps quote characters, so no quotes are put
    // around the paths (they would become part of the first and last path entries).
    String cmd = "java -classpath "+ classpath
                 + " -Djava.library.path="+ libpath
                 + " -D"+ flagName+ "=true"
                 + " MigrateDB"
                 + " -pmdir "+ outputPropertiesPath;
    String[] env = getEnvironment();
    log.println("Path separator is: '"+ pathsep +"'");
    log.println("Java classpath is: '"+ javaClasspath +"'");
    log.println("New  classpath is: '"+  classpath +"'");
    log.println("Java libpath is  : '"+ javaLibpath +"'");
    log.println("New  libpath is  : '"+  libpath +"'");
    log.println("Command to be executed is:"+ linesep +"    "+ cmd);
    try
       {
        ChildProcess child = new ChildProcess(cmd);
        child.setEnvironment(env);
        child.run();
        // The child's output is printed only after run() returns, so nothing appears while the
        // child is still working.
        System.out.print(child.getStdOut());
        System.err.print(child.getStdErr());
       }
    catch (Exception e)
       {
        throw new RuntimeException("Recursion failed: can't continue"
                                    +linesep+ e.getMessage());
       }
    // A false result stops the parent's go() after the child has finished.
    return false;
   }
else
   return true;
}

private void loadJdbcDrivers()
{
log.println("****Loading old database driver");
oldDb.loadJdbcDriver();
log.println("****Loading new database driver");
newDb.loadJdbcDriver();
}

private void createNewDb()
{
log.println("****Creating new database");
Vector allcmds = new Vector();

/** <p>Get the component versions from the old database.</p> */
Hashtable version = getPaymentVersions();
// The Framework version must exist. It chooses the command file that creates the base tables.
String ver = (String) version.get("Framework");

System.out.println("Creating tables/view/indexes in "
                   + newDb.getJdbcUrl());
System.out.println("    for Framework version "+ ver);
Vector cmds = new ReadDbCommandsFromFile("Framework", ver).getCommands();
newDb.executeDbCommands(cmds, true);
allcmds.addAll(cmds);
// Framework is removed so the loop below sees only cassette names. "Odbc" is not in the supported
// table, so it is reported as unsupported and skipped.
version.remove("Framework");

/** <p>Loop on the cassettes and execute the commands of the supported
  *     ones.</p> */
Enumeration e = version.keys();
while (e.hasMoreElements())
     {
      String cassette = (String)e.nextElement();
      // Cassettes missing from the table give null here and are skipped.
      if (Boolean.TRUE.equals(isCassetteSupported.get(cassette)))
         { 
          ver = (String) version.get(cassette);
          System.out.println("    for "+ cassette +" version "+ ver);
          cmds = new ReadDbCommandsFromFile(cassette, ver).getCommands();
          newDb.executeDbCommands(cmds, true);
          allcmds.addAll(cmds);
         }
      else
         {
          System.out.println("Unsupported cassette "+ cassette +": skipping");
         }
     }
// Every command that ran, from Framework and the cassettes, decides which tables get copied.
saveTablesForCopy(allcmds);

System.out.println();
}

private Hashtable getPaymentVersions()
{
log.println("****Retriving the Payment Manager versions");
Vector cmd = new Vector();
cmd.add("SELECT GROWTH3 FROM ETILLCONFIG");
cmd.add("SELECT PAYMENTSYSTEMNAME, GROWTH3 FROM ETCASSETTECFG");
Vector rows = oldDb.executeDbCommands(cmd, false);
Hashtable version = new Hashtable();
String component = "Framework";
String rawVer = null;

try
   {/** <p>The first row holds the Framework version, the others a cassette
     *     name and its version.  SET also records an Odbc version when ODBC
     *     is installed on the old database.</p> */
    for (int i=0; i < rows.size(); i++)
       {
        Vector row = (Vector) rows.get(i);
        // The component starts as "Framework", so only the first row is read as the Framework
        // version. Every row after it is a cassette name and version.
        if (component.equals("Framework"))
           { // row is Vector of Vectors, consisting of one string
            Vector value = (Vector) (row.get(0));
            rawVer = (String) value.get(0);
            version.put(component, new ShortVersionString(rawVer).toString());
            log.println("Framework is version "+ rawVer);
            component = "Cassette";
           }
        else
           {
            Vector value = (Vector) (row.get(0));
            component = (String) value.get(0);
            value = (Vector) (row.get(1));
            rawVer = (String) value.get(0);
            version.put(component, new ShortVersionString(rawVer).toString());
            log.println(component +" is version "+ rawVer);
            if (component.equalsIgnoreCase("SET") && oldDb.isOdbcInstalled())
               {
                // Odbc shares SET's version string.
                version.put("Odbc", new ShortVersionString(rawVer).toString());
                log.println("Odbc is version "+ rawVer);
               }
           }
       }
   }
catch (ArrayIndexOutOfBoundsException e)
   {
    throw new RuntimeException("Component "+ component
                               +" is in an invalid state: "+ e.getMessage());
   }

return version;
}

private void saveTablesForCopy(Vector cmds)
{/** <p>Obtains two vectors of tables to copy and skip when copying
  * table contents from the old database to the new database.</p> */
ExtractTablename et = new ExtractTablename(cmds);
tablesToCopy = et.tablesToCopy();
tablesToSkip = et.tablesToSkip();
}

private void copyTables()
{
log.println("****Copying tables");
System.out.print("Copying data from "+ oldDb.getJdbcUrl() +" ");
// Tables are copied in the order their CREATE commands ran.
for (int i=0; i < tablesToCopy.size(); i++)
   {
    System.out.print(".");
    Vector select = new Vector();
    String tableName = (String) tablesToCopy.get(i);


    select.add("SELECT * FROM "+ tableName);
    log.println("    Copying "+ tableName);


    Vector rows = oldDb.executeDbCommands(select, false);

    newDb.insertRows(tableName, rows);
   }

System.out.println();
}

private void writeConverted()
{
log.print("****Writing sql.converted in ");
log.println(outputPropertiesPath.equals("")?
            "the current directory" :
             outputPropertiesPath);

String propFileName = outputPropertiesName;

try
   {/** <p>Write the properties output file.  If no Payments directory was
     *     given as an argument, it's created in the current directory;
     *     otherwise, it's created in the Payments directory.</p> */
    if (!outputPropertiesPath.endsWith("/") && !outputPropertiesPath.equals(""))
       outputPropertiesPath += "/";
    propFileName = outputPropertiesPath + outputPropertiesName;
    PrintWriter converted = new PrintWriter(
      new FileOutputStream(propFileName, false), true);
    Properties migProp = new Properties();
    newDb.exportToProperties(migProp);

/** <p>Write the variable, value pairs in the new DB properties into the
  *     properties file.</p>*/
    Enumeration e = migProp.keys();
    while (e.hasMoreElements())
         {
          String key = (String)e.nextElement();
          String value = migProp.getProperty(key);
          converted.println(key +"="+ value);
         }
   }
catch (Exception ex)
   {
    String msg = "Can't write "+ propFileName
       +" to save the new database properties"+ linesep +"for migration."
       + linesep+ linesep;
    // If writing to the current directory fails, there is no further fallback and the run ends.
    if (outputPropertiesPath.equals(""))
       {
        msg += "Save the lines from migratedb.properties that begin with UDB in a file named"
           + linesep + outputPropertiesName +" in the"+ " Payments directory";
        throw new RuntimeException(msg);
       }
    else
       {
        msg += "Trying to save them in the current directory";
        System.out.println(msg);
        // The retry uses the current directory. Its own failure takes the branch above and throws.
        outputPropertiesPath = "";
        writeConverted();
       }
   }
// After a fallback the path is empty, so the user is told to move the file by hand.
if (outputPropertiesPath.equals(""))
    System.out.println("Place "+ outputPropertiesName
                        +" in the Payments"
                        +"directory before migrating.");
}

private void getArgs(String[] args)
{
// The child reads the passwords from its environment.
if (recursion)
   {
    String pass = System.getenv("MIGRATEDB_OLDPASS");
    if (pass != null)
       oldDb.setAdminPassword(pass);
    pass = System.getenv("MIGRATEDB_NEWPASS");
    if (pass != null)
       newDb.setAdminPassword(pass);
   }
// usage() always throws, so no arguments end the run here.
if (args.length == 0)
    usage();
for (int i=0; i < args.length; i++)
   {/** <p>Command line options set the passwords of the old and new
     *     databases and the Payments directory.</p> */
    if (args[i].equals("-oldpass") && (i+1 < args.length))
       oldDb.setAdminPassword(args[++i]);
    else if (args[i].equals("-newpass") && (i+1 < args.length))
       newDb.setAdminPassword(args[++i]);
    else if (args[i].equals("-pmdir") && (i+1 < args.length))
       outputPropertiesPath = args[++i];
   }
// Both passwords must be given, and they must be equal.
if (oldDb.getAdminPassword().equals(""))
    usage();
else if (newDb.getAdminPassword().equals(""))
    usage();
else if (!oldDb.getAdminPassword().equals(newDb.getAdminPassword()))
    {
     String msg = "Old and new database passwords must be the same to successfully migrate.  Refer"
       +linesep+"to Chapter 10 of the"
       +" Installation Guide for the appropriate IBMPayServer syntax"
       +linesep+"to change your new password after a successful database and"
       +" Payments migration.";
     throw new RuntimeException(msg);
    }
}

private void usage()
{/** <p>Display the command line migratedb usage.</p> */
String msg = "Usage: migratedb [required arguments] [options]"+ linesep
             +"    Required arguments include:"+ linesep
             +"         -oldpass <password of old database>"+ linesep
             +"         -newpass <password of DB2 database>"+ linesep
             +"    Options include:"+ linesep
             +"         -pmdir <Payments directory>";
throw new RuntimeException(msg);
}

public static void main(String[] args)
{
MigrateDB migrate = null;
try
   {/** <p>Now do the real work, writing any caught messages to logs.</p> */
    migrate = new MigrateDB();
    migrate.getArgs(args);
    migrate.go();
   }
catch (RuntimeException e)
   {
    String msg = "Migration failed:"+ linesep
                 + e.getMessage();
    System.err.println(msg);
    if (migrate.log != null)
       migrate.log.println(msg);
    System.exit(1);// fatal error
   }
}
}
