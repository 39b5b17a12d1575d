package com.ibm.etill.gui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Class: ETillDatabase
 * Description: Handles the distributed database connection.
**/

public class
ETillDatabase
{
   private static final String	JDBCDRIVER_TAG  = "eTill.JDBCdriver";
   private static final String	PROPERTY_FILE	 = "eTill.ini";

   // allows overriding database connection info.
   private static String	jdbcURL=null;
   /**
    * These statics are shared by every instance and are set once, by the first constructor that
    * loads the driver.
    */
   private static String	owner=null;
   private static String	userID=null;
   private static String	password=null;
   private static Object	jdbcDriver=null;
   private static Properties	connectionProperties=null;

   // Database connection and statement.
   private Statement	stmt;
   private Connection	conn;

   public
   ETillDatabase()
   {
   }

   /**
    * ETillDatabase constructor
    * 
    * @param _jdbcURL URL of the target database
    * @param _owner	owner of tables of interest in the target database. 
	Tables in the database must have the following convention:
					<_owner>.ETORDER
					<_owner>.ETPAYMENT
					...
    * @param _userID	user id used to connect to the JDBC target database.
    * @param _password	password used to connect to the JDBC target database.
    **/
   public
   ETillDatabase(String _jdbcURL, String _owner, String _userID,
		 String _password) 
       throws Exception
   {
	// Once a driver is loaded, later constructors ignore their arguments and reuse the first
	// connection settings.
	if (jdbcDriver == null) {
		File propertyFile = new File("."+File.separatorChar+
						PROPERTY_FILE);
		// Defaults chain to the current system properties, so setProperties keeps the existing
		// entries.
		Properties props = new Properties(System.getProperties());
		try {
 			// eTill.ini is read only when eTill.JDBCdriver is not already a system property.
 			if (System.getProperty(JDBCDRIVER_TAG) == null) {
	 			props.load(new BufferedInputStream(
		 				   new FileInputStream(
				       		propertyFile)));
	 			System.setProperties(props);
			}
		}catch (Exception e) {
			throw new Exception("Could not find or read from the file "+
						propertyFile);
		}
		try {
 			// Loading the class lets the driver register with DriverManager; the non-null instance
 			// also marks the setup as done. If loading fails, the fields stay null and the next
 			// constructor tries again.
 			jdbcDriver = Class.forName(
 			System.getProperty(JDBCDRIVER_TAG)).newInstance();
		} catch (Exception e) {
			throw new Exception("Could not load the JDBC Driver: "+
   			System.getProperty(JDBCDRIVER_TAG));
		}

	 	jdbcURL = _jdbcURL;
	 	owner = _owner;
	 	userID = _userID;
	 	password = _password;
	 	connectionProperties = new Properties();
                connectionProperties.put("user", userID);
                connectionProperties.put("password", password);
		connectionProperties.put("LITERAL_PARAMS", "true");
	} // jdbcDriver == null
   }


   /**
    * sqlQuery
    * This function opens a connection, creates a statement and performs the query.
    *
    * @param _query: SQL Query.
    * @returns ResultSet
    **/
   public ResultSet
   sqlQuery(String _query)
       throws Exception
   {
       try {
	 // Opens a fresh connection on each call and replaces conn and stmt. The returned ResultSet is
	 // usable only until close() closes stmt.
	 conn = 
	     DriverManager.getConnection(jdbcURL, connectionProperties);
		}catch (Exception e) {

		    throw new Exception("Could not connect to the database: " +
					e.getMessage());
		}


       try {
	 stmt = conn.createStatement();
	 return( stmt.executeQuery(_query) );
       } catch (Exception e) {
	 throw new Exception("Could not execute a SQL query: " +
			     e.getMessage());
       }
   }

   /**
    * sqlQueryHaveConnection
    * This function creates a statement on the existing connection and performs the query.
    *
    * @param _query: SQL Query.
    * @returns ResultSet
    **/
   public ResultSet
   sqlQueryHaveConnection(String _query)
       throws Exception
   {
       try {
	 // Reuses conn from an earlier sqlQuery; if there is none, the NullPointerException is
	 // reported as "Could not execute".
	 stmt = conn.createStatement();
	 return( stmt.executeQuery(_query) );
       } catch (Exception e) {
	 throw new Exception("Could not execute a SQL query: " +
			     e.getMessage());
       }
   }


   /**
    * getDatabaseProductName
    * returns the product name of the target database.
    **/
   public static String
   getDatabaseProductName()
       throws Exception
   {

	String productName;
	Connection c;

	// Static method; it works only after a constructor has set the URL and properties.
	if ((jdbcURL != null) && (connectionProperties != null)) {
	  try {
          	 c = DriverManager.getConnection(jdbcURL, 
					         connectionProperties);
        	productName = c.getMetaData().getDatabaseProductName();
         	c.close();
         	return(productName);
      	  }catch (Exception e) {
      	      throw new Exception("Could not get database product name: "+
		 			   e.getMessage());
      	  }
	}else{
		throw new Exception("ETillDatabase not initialize");
	}

   }

   /**
    * close
    * Closes the connection with the target database
    **/
   public void
   close()
   {
      // stmt is closed before conn, and all errors are ignored.
      try {
	 if (stmt != null) stmt.close();
	 stmt = null;
	 if (conn != null) conn.close();
	 conn = null;
      } catch (Exception ignore) {}
   }

   /**
    * Runs close() when the object is garbage-collected.
    */
   public void
   finalize()
   {
      close();
   }

   /**
    * getOwner
    * return the name of the owner of the database table
    **/
   public String
   getOwner()
    {
	return owner;
    }

}
