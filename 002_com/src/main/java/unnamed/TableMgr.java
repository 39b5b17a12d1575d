package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

//--------------------------------------------------------------------------------------------------
// Program Name: TableMgr 
//
// Component: Table Manager
//
//
// Function: This  class is a utility intented to execute a series  
//           of SQL statments to build, drop, and populate database tables.
//
//
// Invocation Syntax: (for compiled routine)
//           java TableMgr filename jdbcurl dbdriver <dbowner> <dbpass> <dbuserid> <dbccsId>
//                 - filename is the name of a file that contains the data to be used
//                 - jdbcurl is the URL of the database to build, drop, or populate ($$DATABASE_NAME$$)
//                 - dbdriver is the class name of the JDBC driver needed to access the database
//                 - <dbowner>  is an optional database owner parameter ($$DB_OWNER$$)
//                 - <dbpass>   is an optional password parameter
//                 - <dbuserid> is an optional user id parameter
//                 - <dbccsid> is to optional CCSID used in the command file
//           
//
// Therefore, to execute this code, one might enter:
//           java TableMgr DATFILE.SQL jdbc:db2:eTill com.ibm.db2.jdbc.app.DB2Driver
//--------------------------------------------------------------------------------------------------

public final class TableMgr
{
	private static Object jdbcDriverName;
	private static Connection conn;
	private static Statement stmt;


	private static String Copyright()
	{
		return " (c) Copyright Sample Works 1997, 1998.";
	}

	// Attributes needed during processing.
	//
	static private Vector data            = new Vector();
	static private String dataStr;
	static private String jdbcURLStr;
	static private String commandStr;
	static private String filenameStr;
	static private String dbnameStr;
	static private String dbdriverStr;
	static private String dbowner       = "";
	static private String dbownerTemp    = "";
	static private String dbpassword    = "";
	static private String dbuserid      = "";
	static private String dbccsid      = "";
	static private boolean displayOutput = true;

	// Return Codes
	//
	static public String DISPLAY_MESSAGES_FALSE = "false";  // tells the main to display error messages or not.
	static public int E_SUCCESS = 0;
	static public int ERROR_INVALID_NUMBER_OF_ARGS = 2;
	static public int ERROR_LOADING_DATABASE = 3;
	static public int ERROR_NULL_JDBC_DRIVER_CLASS = 4;
	static public int ERROR_JDBC_DRIVER_CLASS = 5;
	static public int ERROR_ABSTRACT_OR_INTERFACE_JDBC_DRIVER_CLASS = 6;
	static public int ERROR_READING_COMMAND_FILE = 7;
	static public int ERROR_COMMAND_FILE_DOES_NOT_EXIST = 8;
	static public int ERROR_GENERAL_EXCEPTION = 9;
	static public int ERROR_FAIL_TO_EXECUTE_SQL_COMMAND = 10;
	
	// Skip a paramenter constant used in tableMgr command line
	public static String SKIP_PARAMETER_PLACEHOLDER = "SkipParm";
	
//--------------------------------------------------------------------------------------------------
// Main
//--------------------------------------------------------------------------------------------------

	public static void main (String argv[])
	{
		System.exit( run( argv ) );
	}

	// The work of main, returning its exit code, so that a caller in the same JVM (XTableMgr)
	// is not ended by it.
	public static int run (String argv[])
	{
		data = new Vector();
		dbowner = ""; dbownerTemp = ""; dbpassword = ""; dbuserid = ""; dbccsid = "";
		displayOutput = true;
		// displayOutput is still at its default here, so the usage text always prints.
		if ( argv.length < 3 )
		{ 
		    if( displayOutput )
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
		    	System.err.println("   <DisplayOutput> - If this is 'false' then do not");
		    	System.err.println("                     display the error messages.");
		    	System.err.println("The phase 'SkipParm' can be used to skip optional parameters.");
				System.err.println("------------------------------------------------------------");
		    }
		    return ERROR_INVALID_NUMBER_OF_ARGS;
		}
		else
		{
			// Determine if there are optional parameters on the command line.
			//
		   	filenameStr = argv[0];
		   	jdbcURLStr = argv[1];
		   	dbdriverStr = argv[2];
		   	switch( argv.length ) 
		   	{
		   		// Optional arguments are positional, so a later one can only be given when every
		   		// earlier one is present. Pass SkipParm to leave one empty.
		   		case 4: dbowner = argv[3]; break;
		   		case 5: dbowner = argv[3]; dbpassword = argv[4]; break;
		   		case 6: dbowner = argv[3]; dbpassword = argv[4]; dbuserid = argv[5]; break;
		   		case 7: dbowner = argv[3]; dbpassword = argv[4]; dbuserid = argv[5]; dbccsid = argv[6]; break;
		   		// A display flag is only read when all eight arguments are given; any other value
		   		// than "false" leaves messages on.
		   		case 8: dbowner = argv[3]; dbpassword = argv[4]; dbuserid = argv[5]; dbccsid = argv[6];
		   			// Determine if messages are to be diplayed or not.
		   			if (	DISPLAY_MESSAGES_FALSE.equalsIgnoreCase(argv[7])  )
		   			{
		   				displayOutput = false;
		   			}
		   			break;
		   		default: break;
		   	}
		   	
		   	// Use an empty value instead of the SkipParm placeholder.
		   	//
			if ( SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbccsid) )
			{
				dbccsid   = "";
			}
			if ( SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbuserid) )
			{
				dbuserid  = "";
			}
			if ( SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbpassword) )
			{
				dbpassword = "";
			}
			if ( SKIP_PARAMETER_PLACEHOLDER.equalsIgnoreCase(dbowner) )
			{
				dbowner    = "";
			}
		}

		// Loading of datbase driver
		// Initialize database driver
		//
		try
		{
		    try 
		    {
			    if ( displayOutput )
			    {
				    System.out.println ("Loading java database driver...");
			    }
			    // Creating the driver instance registers it with DriverManager for the
			    // getConnection call below.
			    jdbcDriverName = Class.forName ( dbdriverStr ).newInstance();
		    } 
		    catch  (ClassNotFoundException e) 
		    {
			    if ( displayOutput )
			    {
				    System.err.println ("*** Error: The JDBC Driver class (" + dbdriverStr + ") was not found.");
				    System.err.println ("           Ensure that CLASSPATH includes the path to the JDBC Driver class.");
				    e.printStackTrace ();
			    }
			    return ERROR_LOADING_DATABASE;
		    }
		    catch  (IllegalArgumentException e) 
		    {
			    if ( displayOutput )
			    {
				    System.err.println ("*** Error: The JDBC Driver class was passed as a null string.  Ensure that the");
				    System.err.println ("           JDBC Driver class is properly specified on the command line.");
				    e.printStackTrace ();
			    }
			    return ERROR_NULL_JDBC_DRIVER_CLASS;
		    }
		    catch  (IllegalAccessException e) 
		    {
			    if ( displayOutput )
			    {
				    System.err.println ("*** Error: The JDBC Driver class (" + dbdriverStr + ") was not accessible.");
				    System.err.println ("           Ensure that CLASSPATH includes the path to the JDBC Driver class.");
				    e.printStackTrace ();
			    }
			    return ERROR_JDBC_DRIVER_CLASS;
		    }
		    catch  (InstantiationException e) 
		    {
			    if ( displayOutput )
			    {
				    System.err.println ("*** Error: The JDBC Driver class (" + dbdriverStr + ") specified is an interface");
				    System.err.println ("           or abstract class.  Ensure that the proper class is being specified.");
				    e.printStackTrace ();
			    }
			    return ERROR_ABSTRACT_OR_INTERFACE_JDBC_DRIVER_CLASS;
		    }


		    // Read SQL statements from file.
		    //
	    	try
	    	{
				if ( displayOutput )
				{
					System.out.println( "Processing " + filenameStr.toUpperCase() + " command file... ");
				}
		    	// Create File object to associate with flat file sequential file that
		    	// contains database records.  
		    	// Open flat file for read access.
		        // Read flat file into a dataStr.
		        // Close flat file.
		    	//
		    	File   dataFile   = new File( filenameStr );
		    	// The whole file is read in one call into a buffer sized from File.length().
		    	int    fileLength = (int)dataFile.length();
		        FileInputStream inFileStream = new FileInputStream( dataFile );
		        byte []  dataArray = new byte[fileLength];
		  
		        int N =0;
		        try  
		        {
		            N  = inFileStream.read(dataArray, 0, fileLength);
		            // Decoded as ISO-8859-1, so every byte maps to one char whatever the platform
		            // default charset is.
		            dataStr = new String( dataArray, "8859_1" );
		        }
		        catch (IOException e) 
		        {
		        	if ( displayOutput )
		        	{
			        	System.err.println( "Error in file read" );
		        	}
		        	inFileStream.close();
		        	 return ERROR_READING_COMMAND_FILE;
		        }
		        inFileStream.close();
		        
		        
		        // Replace $$DATABASE_NAME$$ with the actual database name from the jdbcURLStr.
		        //
		        final String databaseNameStr = new String( "$$DATABASE_NAME$$" );
		        // Only the first $$DATABASE_NAME$$ is replaced, with the full JDBC URL and each
		        // ';' in it turned into ':'.
		        int dbNameIndex              = dataStr.indexOf ( databaseNameStr );
		        if( dbNameIndex != -1 )
		        {
		            // Remove the $$DATABASE_NAME$$ and replace it with the actual database name.
		            //
		            dataStr =  dataStr.substring(0, dbNameIndex) + jdbcURLStr.replace(';' , ':') +
		              dataStr.substring(dbNameIndex + databaseNameStr.length());
		        }


		        // Now replace $$DB_OWNER$$ with the actual owner name to qualify the names of the database.
		        //  The database owner's name is passed to this class on the command line.
		        //
		        int    nameIndex    = 0;
		        final String ownerStr = new String( "$$DB_OWNER$$" );
		        if( !dbowner.equals( "" ))
		        {
		        	// A non-empty owner becomes a schema prefix. Example: owner ADM turns
		        	// "$$DB_OWNER$$T1" into "ADM.T1". An empty owner leaves names unqualified.
		        	dbownerTemp = dbowner + ".";
		        }

		        // The search resumes at the point of the last replacement instead of rescanning
		        // from the start.
		        while(( nameIndex = dataStr.indexOf( ownerStr, nameIndex )) != -1 )
		        {
		            // Remove the $$DB_OWNER$$ strings and replace with dbowner property
		            //
		            dataStr = dataStr.substring(0, nameIndex ) + dbownerTemp + dataStr.substring(nameIndex + ownerStr.length());
		        }

		        
		        // Now replace $$DB_CCSID$$ with the actual CCSID to be used when creating the Db tables.
		        //  The database CCSID is passed to this class on the command line.
		        //
		        int    ccsidindex    = 0;
		        final String CCSIDstr = new String( "$$DB_CCSID$$" );
		        if( !dbccsid.equals(""))
		        {
		        	// Example: a CCSID argument of 37 is inserted as "CCSID 37". With no CCSID,
		        	// the marker is removed.
		        	dbccsid = "CCSID " + dbccsid ;
		        }

		        while(( ccsidindex = dataStr.indexOf( CCSIDstr, ccsidindex )) != -1 )
		        {
		            // Remove the $$DB_CCSID$$ strings and replace with dbccsid property
		            //
		            dataStr = dataStr.substring(0, ccsidindex ) + dbccsid + dataStr.substring(ccsidindex + CCSIDstr.length());
		        }
		        
		        
		        // Now replace $$DB_OWNER_STRING$$ with the actual owner passed as a parameter.
		        //
		        int    ownerStrIndex    = 0;
		        final String ownerStrStr = new String( "$$DB_OWNER_STRING$$" );
		        while(( ownerStrIndex = dataStr.indexOf( ownerStrStr, ownerStrIndex )) != -1 )
		        {
		            // Remove the $$DB_OWNER_STRING$$ and replace with dbowner property
		            //
		            dataStr = dataStr.substring(0, ownerStrIndex ) + dbowner + dataStr.substring(ownerStrIndex + ownerStrStr.length());
		        }
		        
		        
		        // Now replace $$DB_USER_ID$$ with the actual user id passed as a parameter.
		        //
		        int    userIdIndex    = 0;
		        final String userIdStr = new String( "$$DB_USER_ID$$" );
		        while(( userIdIndex = dataStr.indexOf( userIdStr, userIdIndex )) != -1 )
		        {
		            // Remove the $$DB_USER_ID$$ and replace with dbuserid property
		            //
		            dataStr = dataStr.substring(0, userIdIndex ) + dbuserid + dataStr.substring(userIdIndex + userIdStr.length());
		        }
		        
		        
		        // Now replace $$DB_USER_PASSWORD$$ with the actual password passed as a parameter.
		        //
		        int    passwordindex    = 0;
		        final String passwordStr = new String( "$$DB_USER_PASSWORD$$" );
		        while(( passwordindex = dataStr.indexOf( passwordStr, passwordindex )) != -1 )
		        {
		            // Remove the $$DB_USER_PASSWORD$$ and replace with dbpassword property
		            //
		            dataStr = dataStr.substring(0, passwordindex ) + dbpassword + dataStr.substring(passwordindex + passwordStr.length());
		        }
		        
		        
		        // Now replace $$DB_NAME_STRING$$ with the actual database name, by stripping it from the URL string.
		        //
		        int    nameStrIndex    = 0;
		        final String nameStrStr = new String( "$$DB_NAME_STRING$$" );
		        while(( nameStrIndex = dataStr.indexOf( nameStrStr, nameStrIndex )) != -1 )
		        {
		            // Remove the $$DB_NAME_STRING$$ and replace with the database name
		            //
		            dataStr = dataStr.substring(0, nameStrIndex ) + jdbcURLStr.substring( jdbcURLStr.lastIndexOf(":") + 1) + dataStr.substring(nameStrIndex + nameStrStr.length());
		        }
		            	
	      }
	      catch (IOException ioe) 
	      {
	        if ( displayOutput )
	        {
				System.err.println( "File " + filenameStr + " does not exist" );
	        }
			return ERROR_COMMAND_FILE_DOES_NOT_EXIST;
	      }
		  
	      // Break flat file sequential file into individual SQL commands,
	      // using the ";" as a break point.
	      //
	      if( displayOutput )
	      {
	      	System.out.println( "Parsing SQL statements... ");
	      }
	      // Blank lines produce no tokens because StringTokenizer skips empty tokens.
	      StringTokenizer st = new StringTokenizer( dataStr, "\n" );
	      StringBuffer completeSQLStmtStrBuff = new StringBuffer( "" );
	      
	      while ( st.hasMoreTokens( )) 
	      {
		 	// Read the SQL command line and continue reading lines
		 	// until a ";" is found indicating the end of the command.
		 	// Place the new line on the command buffer for later processing.
		  	//
	        String workingBuffer = st.nextToken().trim();
	        // A CR left by CRLF line ends is stripped here.
	        if( workingBuffer.indexOf( "\r" ) != -1 )
	        {
	           workingBuffer = workingBuffer.substring(0, workingBuffer.length() - 1 );
	        }
	        // No ";" yet, so append the whole line
	        if ( workingBuffer.indexOf( ";" ) == -1 )
		    {
	          	// Lines are joined with no separator, so a statement split across lines needs its
	          	// own spacing inside the text of each line.
	          	completeSQLStmtStrBuff.append( workingBuffer );
	        }
	        // The ";" ends the command.
	        else
	        {
	          // Anything after the first ';' on a line is dropped. Text after the last ';' in the
	          // file never becomes a statement.
	          completeSQLStmtStrBuff.append( workingBuffer.substring( 0, workingBuffer.indexOf( ";" ) ) );

	          // Write the command string (buffer) into vector and created a new one.
	          // Note: Ensure that a command was processed so a blank vector element is
	          // not added every processed ";" statement.
	          //
	          if( completeSQLStmtStrBuff.length() != 0 )
	          {
	            data.addElement( completeSQLStmtStrBuff );
	            completeSQLStmtStrBuff = new StringBuffer( "" );
	          }
	        } // end else for ";" command found
      	} // end while going through command file.
      
      
	} // endTry
	catch (Exception ex)
	{
		if ( displayOutput )
		{
			System.err.println( "General exception occurred..." );
			ex.printStackTrace( );
		}
		return ERROR_GENERAL_EXCEPTION;
	}


	// Connect to Database 
	//
	try
	{

		// Create a conection to the DB
		//
	    if( displayOutput ) 
	    {
	        System.out.println( "Connecting to database..." );
	    }
	    // When no user id is given, the owner is used as the login user.
	    if ( dbuserid.equals("") )
	    {
	        conn = DriverManager.getConnection( jdbcURLStr ,dbowner,dbpassword );
	    }
	    else
	    {
	        conn = DriverManager.getConnection( jdbcURLStr ,dbuserid,dbpassword );
	    }
	    
	    
	    // Create and populate the database
	  	//
	    if( displayOutput ) 
	    {
	        System.out.println( "Building tables..." );
	    }
	    Enumeration e = data.elements();
	    while( e.hasMoreElements( ) )  
	    {

		    Object resultStr = e.nextElement();
		    commandStr = new String( resultStr.toString() );
		    String trimmedSqlStmtStr = (new String( resultStr.toString() )).trim();

		    // Determine if the SQL statement is a "commit" statement.
		    // If so, do it, otherwise execute the command.
		    //
		    if ( trimmedSqlStmtStr.equalsIgnoreCase( "COMMIT" ))
		    {
				if ( displayOutput )
				{
			        System.out.println( "   ...Commit changes... ");
				}
		    	if ( !conn.getAutoCommit() )
		    		conn.commit( );
		    }
		    else
		    {
		    	stmt = conn.createStatement( );
				if ( displayOutput )
				{
			        System.out.println( "   ...working... ");
				}
		    	stmt.executeUpdate( trimmedSqlStmtStr );
		    }
	    }

	   	// Close the database connection.
	   	//
	    conn.close();
	    
	    if ( displayOutput )
	    {
	        System.out.println( "Database update complete... ");
	    }
	  
	} // end TryBlock - SQL execution attempt
	catch (Exception exec) 
	{
		if ( displayOutput )
		{
			System.err.println("Failed to execute SQL command successfully...");
			if( commandStr != null )
			{
				// At most 55 characters of the failing statement are shown.
				System.err.println( "Command statement: " + commandStr.substring( 0, Math.min( 55, commandStr.length() ) ) + "..." );
			}
			exec.printStackTrace ();
		}
		return ERROR_FAIL_TO_EXECUTE_SQL_COMMAND;
	}

	// Each failure path exits earlier with its own code, so reaching here means every statement
	// ran.
	return E_SUCCESS;

  } // ends main method

}
