/*
 * Runs a text file of SQL commands against a database reached through JDBC, as a command-line
 * tool. main reads the file path, JDBC URL and driver class, plus up to five optional settings. It
 * loads the driver class, reads the whole file as ISO 8859-1 text and replaces $$...$$
 * placeholders with those settings. It then splits the text into statements ending at ';', opens
 * one connection and executes each statement in order, treating a bare COMMIT as a commit call.
 * All state lives in static fields shared across these steps, and each failure path shown ends the
 * JVM with one of the public exit-code constants.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class TableMgr {
   
    private static final String COPYRIGHT =  " Licensed Materials - Property of Examplesoft " +
                               "(c) Copyright Examplesoft Ltd 1997, 2001.  " +
                               "All Rights Reserved.  " +
                               " US Government Users Restricted Rights - Use, " +
                               "duplication or  disclosure restricted by GSA ADP " +
                               "Schedule Contract with Examplesoft Ltd.";
    private static Object jdbcDriverName;
    private static Connection conn;
    private static Statement stmt;
    /**
     * Statements collected by the parser, stored as StringBuffer objects in file order; the
     * execution loop reads them back through toString.
     */
    private static Vector data = new Vector();
    private static String dataStr;
    private static String jdbcURLStr;
    private static String commandStr;
    private static String filenameStr;
    private static String dbnameStr;
    private static String dbdriverStr;
    /**
     * Optional settings default to empty strings so the placeholder and connection code can
     * compare them with "" without null checks.
     */
    private static String dbowner = "";
    /**
     * Holds the owner plus a trailing dot, or stays empty, so $$DB_OWNER$$ can prefix a table name
     * either way.
     */
    private static String dbownerTemp = "";
    private static String dbpassword = "";
    private static String dbuserid = "";
    private static String dbccsid = "";
    /**
     * When false, every console message and stack trace is suppressed, but the exit codes stay the
     * same.
     */
    private static boolean displayOutput = true;
    public static String DISPLAY_MESSAGES_FALSE = "false";	
    /**
     * Exit codes passed to System.exit, so a calling script can tell which stage failed.
     */
    public static int E_SUCCESS = 0;
    public static int ERROR_INVALID_NUMBER_OF_ARGS             = 2;
    public static int ERROR_LOADING_DATABASE                   = 3;
    public static int ERROR_NULL_JDBC_DRIVER_CLASS             = 4;
    public static int ERROR_JDBC_DRIVER_CLASS                  = 5;
    public static int ERROR_ABSTRACT_OR_INTERFACE_JDBC_DRIVER_CLASS            = 6;
    public static int ERROR_READING_COMMAND_FILE               = 7;
    public static int ERROR_COMMAND_FILE_DOES_NOT_EXIST        = 8;
    public static int ERROR_GENERAL_EXCEPTION                  = 9;
    public static int ERROR_FAIL_TO_EXECUTE_SQL_COMMAND        = 10;
    /**
     * Passing this word, in any letter case, for an optional argument leaves that setting empty,
     * so a later argument can be given without supplying the earlier ones.
     */
    public static String SKIP_PARAMETER_PLACEHOLDER = "SkipParm";

    // Set character encoding scheme
    //
    private static String ISO8859_1 = "ISO8859_1";

    public static void main(String[] args)
    {
        // Check the number of arguments given on the command line.
        //
        if (args.length < 3)  // Invalid number of
                              //    arguments on command line.
        {
            // Usage text is shown here whenever displayOutput still holds its default, because the
            // arguments that could turn it off have not been parsed yet.
            if (displayOutput)
            {
                System.err.println("------------------------------------------------------------");
                System.err.println("Application Syntax:");
                System.err.println("TableMgr Filename JDBCURL DBdriver <DBowner> <DBpass> <DBuserid> <DBCCSID> <DisplayOutput>");
                System.err.println("   Filename  - name of the data file containing SQL commands");
                System.err.println("   JDBCURL   - JDBC URL of database (jdbc:db2:dbname, etc.)");
                System.err.println("   DBdriver  - jdbc driver (database vender supplied)");
                System.err.println("   <DBowner> - owner of the database (optional)");
                System.err.println("   <DBpass>  - password for the database (optional)");
                System.err.println("   <DBuserid> - user id to connect to the database (optional)");
                System.err.println("   <DBCCSID>  - CCSID for the database tables (optional)");
                System.err.println("   <DisplayOutput> - If this is '" + DISPLAY_MESSAGES_FALSE + "' then do not");
                System.err.println("                     display the error messages.");
                System.err.println("The phase '" + SKIP_PARAMETER_PLACEHOLDER + "' can be used to skip optional parameters.");
                System.err.println("------------------------------------------------------------");
            }// end if (displayOutput)
            System.exit(ERROR_INVALID_NUMBER_OF_ARGS);
        }
        else
        {
            filenameStr = args[0];
            jdbcURLStr = args[1];
            dbdriverStr = args[2];
            // Each case sets every optional value up to its own position, so five arguments set
            // owner and password while userid and CCSID stay empty; a count above eight matches no
            // case and all optional values keep their defaults.
            switch (args.length)
            {
                case 4:  // dbowner specified
	                dbowner = args[3];
                    break;
                case 5:  // dbowner & dbpassword specified
	                dbowner = args[3];
					dbpassword = args[4];
        	        break;
                case 6:  // dbowner, dbpassword, and dbuserid specified
	                dbowner = args[3];
					dbpassword = args[4];
					dbuserid = args[5];
        	        break;
                case 7:  // dbowner, dbpassword, dbuserid, and dbccsid specified
	                dbowner = args[3];
					dbpassword = args[4];
					dbuserid = args[5];
					dbccsid = args[6];
        	        break;
                case 8:  // dbowner, dbpassword, dbuserid, dbccsid, and displayOutput specified
	                dbowner = args[3];
					dbpassword = args[4];
					dbuserid = args[5];
					dbccsid = args[6];
					// Only the word false, ignoring case, turns output off; any other eighth
					// argument leaves it on.
					if (DISPLAY_MESSAGES_FALSE.equalsIgnoreCase(args[7])) 
					{
					    displayOutput = false;
					}
        	        break;
            }
		    // Placeholder words are cleared after the switch so they are never substituted into
		    // the SQL or passed as credentials.
		    if (SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbccsid))
				dbccsid = "";
		    if (SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbuserid))
				dbuserid = "";
		    if (SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbpassword))
				dbpassword = "";
		    if (SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbowner))
				dbowner = "";
        }


        try
        {
            try
            {
                if (displayOutput)
                    System.out.println("Loading java database driver...");
    
                // Loading and instantiating the class gives a JDBC driver the chance to register
                // with DriverManager, which getConnection below looks up by URL.
                jdbcDriverName = Class.forName(dbdriverStr).newInstance ();
            }
            catch (ClassNotFoundException cnfex)
            {
                if (displayOutput)
                {
                    System.err.println("*** Error: The JDBC Driver class (" +
                                       dbdriverStr + ") was not found.");
                    System.err.println("           Ensure that CLASSPATH " +
                                       "includes the path to the JDBC Driver class.");
                    cnfex.printStackTrace();
                }    // end if (displayOutput)
                System.exit(ERROR_LOADING_DATABASE);
            }
            catch (IllegalArgumentException iaex)
            {
                if (displayOutput)
                {
                    System.err.println("*** Error: The JDBC Driver class was passed " +
                                       "as a null string.  Ensure that the");
                    System.err.println("           JDBC Driver class is properly " +
                                       "specified on the command line.");
                    iaex.printStackTrace();
                }    // end if (displayOutput)
                System.exit(ERROR_NULL_JDBC_DRIVER_CLASS);
            }
            catch (IllegalAccessException iaex)
            {
                if (displayOutput)
                {
                    System.err.println("*** Error: The JDBC Driver class (" +
                                       dbdriverStr + ") was not accessible.");
                    System.err.println("           Ensure that CLASSPATH " +
                                       "includes the path to the JDBC Driver class.");
                    iaex.printStackTrace();
                }    // end if (displayOutput)
                System.exit(ERROR_JDBC_DRIVER_CLASS);
            }
            catch (InstantiationException iex)
            {
                if (displayOutput)
                {
                    System.err.println("*** Error: The JDBC Driver class (" +
                                       dbdriverStr + ") specified is an interface");
                    System.err.println("           or abstract class.  Ensure that the " +
                                       "proper class is being specified.");

                    iex.printStackTrace();
                }    // end if (displayOutput)
                System.exit(ERROR_ABSTRACT_OR_INTERFACE_JDBC_DRIVER_CLASS);
            }
            
            if (displayOutput)
            {
                System.out.println("Processing " + 
                                filenameStr.toUpperCase() + " command file... ");
            }
    
            try
            {
                // open a command file and store its contents into a string
                //
                File datafile = new File(filenameStr);
    
                // The buffer is sized from the file length taken before opening, and a single read
                // call fills it.
                int filesize = (int) datafile.length();
                FileInputStream fin = new FileInputStream(datafile);
                byte[] b = new byte[filesize];
    
                int nr_read = 0;
                try
                {
                    nr_read = fin.read(b, 0, filesize);
                    // ISO 8859-1 maps each byte to exactly one char, so any byte sequence decodes
                    // and the string length equals the byte count.
                    dataStr = new String(b, ISO8859_1);
                }
                catch (IOException ioe1)
                {
                    // A read failure closes the stream and ends the program with code 7 rather
                    // than reaching the outer handlers.
                    if (displayOutput)
                        System.err.println("Error in file read");
                    fin.close();
                    System.exit(ERROR_READING_COMMAND_FILE);
                }
                fin.close();

		String searchString = new String("$$DATABASE_NAME$$");
	        int i = dataStr.indexOf(searchString);
	        if (i != -1)
	        {
	            /* if ';' exists in the JDBC URL, change it to ':' */
	            dataStr = dataStr.substring(0,i) + jdbcURLStr.replace(';', ':') + dataStr.substring(i + searchString.length());
	        }

		i = 0;
		searchString = new String("$$DB_OWNER$$");
		// With owner ADMIN, 'CREATE TABLE $$DB_OWNER$$T1' becomes 'CREATE TABLE ADMIN.T1'; with no
		// owner the placeholder is simply removed.
		if (!dbowner.equals(""))
			dbownerTemp = dbowner + ".";
		// Each search resumes at index i, where the last replacement started, so repeated
		// occurrences are handled in one loop.
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) + dbownerTemp + dataStr.substring(i + searchString.length());

		i = 0;
		searchString = new String("$$DB_CCSID$$");
		// A value of 1208 becomes 'CCSID 1208', ready to follow a CREATE TABLE clause; an empty
		// value just removes the placeholder.
		if (!dbccsid.equals(""))
			dbccsid = "CCSID " + dbccsid;
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) +dbccsid + dataStr.substring(i + searchString.length());

		i = 0;
		searchString = new String("$$DB_OWNER_STRING$$");
		// Unlike $$DB_OWNER$$, this inserts the bare owner name with no dot, for places that need
		// the name as a value.
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) +dbowner + dataStr.substring(i + searchString.length());

		i = 0;
		searchString = new String("$$DB_USER_ID$$");
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) +dbuserid + dataStr.substring(i + searchString.length());

		i = 0;
		searchString = new String("$$DB_USER_PASSWORD$$");
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) +dbpassword + dataStr.substring(i + searchString.length());

		i = 0;
		searchString = new String("$$DB_NAME_STRING$$");
		// Takes the text after the last colon of the URL, so jdbc:db2:SAMPLE yields SAMPLE; a URL
		// with no colon yields the whole URL, since lastIndexOf returns -1.
		while (-1 != (i = dataStr.indexOf(searchString, i)))
			dataStr = dataStr.substring(0,i) +jdbcURLStr.substring(jdbcURLStr.lastIndexOf(":") + 1) + dataStr.substring(i + searchString.length());

            }
            catch (IOException e)
            {
                // Any IOException while opening or closing the file, including a missing file,
                // ends here with code 8.
                if (displayOutput)
                    System.err.println("File " + filenameStr + " does not exist");
                System.exit(ERROR_COMMAND_FILE_DOES_NOT_EXIST);
            }
    
            if (displayOutput)
                System.out.println("Parsing SQL statements... ");
    
            // Splits on newline only; each line is trimmed, so indentation and trailing spaces
            // don't reach the SQL.
            StringTokenizer stoken = new StringTokenizer(dataStr,"\n");
            StringBuffer statementStr = new StringBuffer("");

            while (stoken.hasMoreTokens())
            {
                String aString = stoken.nextToken();
                aString = aString.trim();

                if (aString.indexOf("\r") != -1)
                {
                    String newString = aString.substring(0, aString.length()-1); // get rid of \r
                    aString = newString;
                }                    
                // Lines are joined with a space until one holds ';'. For 'CREATE TABLE T (' then
                // 'A INT); x' the stored statement is 'CREATE TABLE T ( A INT)'. Text after the
                // first ';' on a line is dropped, and trailing text with no ';' at the end of the
                // file is never stored.
                if (aString.indexOf(";") == -1)
                {  // does not indicate the end of a SQL statement, so appends the string to the string buffer.
                //
                    statementStr.append(aString + " ");
                }  // if (aString.indexOf(";") == -1)
                else
                {  // indicates the end of a SQL statement, so appends the first part of the string to the 
                // string buffer, and stores the string buffer into a vector, and start a new string buffer
                //
                    aString = aString.substring(0, aString.indexOf(";"));
                    statementStr.append(aString);
                    String statement = statementStr.toString().trim();
                    // A ';' alone, or after only blank lines, gives an empty statement that is
                    // skipped; the buffer is reset either way.
                    if (!statement.equals(""))   // check to see if it is a blank line.
                        data.addElement(statementStr); 
                    statementStr = new StringBuffer("");  
                }  // end else
            }
        }
        catch (Exception e)
        {
            // Any other exception during driver loading, placeholder replacement or parsing exits
            // with code 9.
            if (displayOutput)
            {
                System.err.println("General exception occurred...");
                e.printStackTrace();
            }
            System.exit(ERROR_GENERAL_EXCEPTION);
        }

        try
        {

            if (displayOutput)
                System.out.println("Connecting to database...");
        
			// Without a user id, the owner is used as the login name, so a run given only owner
			// and password still authenticates.
			if (dbuserid.equals(""))
            	conn = DriverManager.getConnection(jdbcURLStr, dbowner, dbpassword);
			else
            	conn = DriverManager.getConnection(jdbcURLStr, dbuserid, dbpassword);

            if (displayOutput)
                System.out.println("Building tables...");

            Enumeration e = data.elements();
            while(e.hasMoreElements())
            {
                Object o = e.nextElement();
                // The static copy lets the outer catch report the statement that was running; the
                // local variable shadows it for execution.
                TableMgr.commandStr = new String(o.toString());
                String commandStr = new String(o.toString());
                commandStr = commandStr.trim();
                // A statement that is just COMMIT, in any case, goes through the JDBC commit call,
                // and only when auto-commit is off, since with auto-commit on each update is
                // already committed.
                if (commandStr.equalsIgnoreCase("COMMIT"))
                {
                    if (displayOutput)
                        System.out.println("   ...Commit changes... ");
                    if (!conn.getAutoCommit())
                        conn.commit();
                }
                else
                {
                    // A new Statement is created for each command, and stmt always refers to the
                    // latest one.
                    stmt = conn.createStatement();
                    if (displayOutput)
                        System.out.println("   ...working... ");
                    try
                    {
                        // A failing statement is reported and skipped, and the loop goes on to the
                        // next one without changing the exit code.
                        stmt.executeUpdate(commandStr);  
                    }
                    catch (SQLException f)
                    {
                         if (displayOutput)
                         {
                             System.err.println("Failed to execute SQL command successfully...");
                             if (commandStr != null)
                                 System.err.println("Command statement: " + commandStr);
                             System.err.println("Exception: " + f.toString());
                         }    // end if (displayOutput)
                    }
                
                }    // end else
            }

            conn.close();

            if (displayOutput)
                System.out.println("Database update complete... ");
        }
        catch (Exception e)
        {
            // Connection failures, commit errors and other exceptions end the run with code 10,
            // naming the last statement started, if any.
            if (displayOutput)
            {
                System.err.println("Failed to execute SQL command successfully...");
                if (TableMgr.commandStr != null)
                    System.err.println("Command statement: " + 
                                        TableMgr.commandStr + "...");
                e.printStackTrace();
            }    // end if (displayOutput)
            System.exit(ERROR_FAIL_TO_EXECUTE_SQL_COMMAND);
        }
        // Reached only when every stage finished, even if single statements failed along the way.
        System.exit(E_SUCCESS);
    }  // end main

}
