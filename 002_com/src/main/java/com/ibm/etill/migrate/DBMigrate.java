/*
 * Command-line tool that copies payment-server data from an older table layout into a newer one.
 * initialization parses name=value arguments, loads the JDBC driver, opens source and destination
 * connections (one shared connection when in place), calls the in-place table renaming and reads
 * the source version. main then creates the new tables, migrates configuration tables before
 * transaction tables, deletes old tables when in place, and on any failure rolls back, closes
 * connections and exits with status 1. Settings live in static fields, some exposed as public
 * fields or getters.
 */
package com.ibm.etill.migrate;

import com.ibm.etill.migrate.dbdst.NewBatchItem;
import com.ibm.etill.migrate.dbdst.NewSETMessageRecord;
import com.ibm.etill.migrate.dbsrc.OrgAcquirerOffDaysProfile;
import com.ibm.etill.migrate.dbsrc.OrgAcquirerProfile;
import com.ibm.etill.migrate.dbsrc.OrgBrandProfile;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

public class DBMigrate
{
    private static String Copyright() { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    private static String jdbcDriver            = "";
    private static String srcJDBCurl            = "";
    private static String dstJDBCurl            = "";
    private static String srcDBowner            = "";
    private static String dstDBowner            = "";
    private static String srcDBuserid           = "";
    private static String dstDBuserid           = "";
    private static String srcDBpassword         = "";
    private static String dstDBpassword         = "";
    private static String dstTableFile;
    private static String databaseProductName   = "";
    
    // true when source and destination are the same database and owner
    public static boolean inPlace;

    private static Object   jdbcDriverName;
    private static Connection srcConn;
    private static Connection dstConn;

    private static void initialization(String [] args)
    {
	int i;
	for (i=0; i<args.length; i++)
	{
	    String argument = args[i];
            // An argument without '=' makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int eq = argument.indexOf("=");
	    String name = argument.substring(0, eq);
      	    String value = argument.substring(eq+1, argument.length());

            // Names match regardless of case; unknown names are ignored, and a repeated name keeps
            // its last value.
            if (name.equalsIgnoreCase("dbJDBCDriver"))
                jdbcDriver = value;
            else if (name.equalsIgnoreCase("sourceJDBCURL"))
                srcJDBCurl = value;
            else if (name.equalsIgnoreCase("sourceDBOwner"))
                srcDBowner = value;
            else if (name.equalsIgnoreCase("sourceDBUserID"))
                srcDBuserid = value;
            else if (name.equalsIgnoreCase("sourceDBPassword"))
                srcDBpassword = value;
            else if (name.equalsIgnoreCase("destJDBCURL"))
                dstJDBCurl = value;
            else if (name.equalsIgnoreCase("destDBOwner"))
                dstDBowner = value;
            else if (name.equalsIgnoreCase("destDBUserID"))
                dstDBuserid = value;
            else if (name.equalsIgnoreCase("destDBPassword"))
                dstDBpassword = value;
            else if (name.equalsIgnoreCase("destTableLocation"))
                dstTableFile = value;
	}

        // After the loop i equals args.length, so exactly 25 arguments are required whatever their
        // names; any other count exits with status 1.
        if (i!=25) {
            System.err.println("Parameters are missing.");
            System.exit(1);
        }

        // All four connection settings equal means in place: one connection then serves as both
        // source and destination.
        if (   (srcJDBCurl.compareTo(dstJDBCurl)==0) && 
               (srcDBowner.compareTo(dstDBowner)==0) && 
               (srcDBuserid.compareTo(dstDBuserid)==0) && 
               (srcDBpassword.compareTo(dstDBpassword)==0)   ) {
            inPlace = true;
        }
        else if  (   (srcJDBCurl.compareTo(dstJDBCurl)==0) && 
                     (srcDBowner.compareTo(dstDBowner)==0)   ) {
            // A matching URL and owner with a different user or password is rejected, since only a
            // full match counts as in place.
            System.err.println("*** Error: The source and destination JDBC URL and owner are the same.");
            System.err.println("           You can either migrate database to a different database or");
            System.err.println("           you can migrate in the same database with the same DBowner");
            System.err.println("           and DBuserID (and DBpassword).");
            System.exit(1);
        }

	// get driver names
	try {		// load the JDBC Driver class
            System.out.println("Loading JDBC driver.");
            // Loading the driver class here lets it register with DriverManager, which
            // getConnection below relies on.
            jdbcDriverName = Class.forName(jdbcDriver).newInstance();
	} catch (ClassNotFoundException ex) {
            System.err.println("*** Error: The JDBC Driver class (" + jdbcDriver +
				") was not found.");
            System.err.println("           Ensure that CLASSPATH includes the path to the JDBC Driver class.");
	   ex.printStackTrace();
            System.exit(1);
	} catch (IllegalArgumentException ex) {
            System.err.println(
		"*** Error: The JDBC Driver class was intepreted as an illegal argument.  Ensure that");
            System.err.println(
		"           the JDBC Driver class is properly specified on the command line.");
	   ex.printStackTrace();
            System.exit(1);
	} catch (IllegalAccessException ex) {
            System.err.println("*** Error: The JDBC Driver class (" + jdbcDriver +
				") was not accessible.");
            System.err.println("           Ensure that CLASSPATH includes the path to the JDBC Driver class.");
	   ex.printStackTrace();
            System.exit(1);
	} catch (InstantiationException ex) {
            System.err.println("*** Error: The JDBC Driver class (" + jdbcDriver +
				") specified is an interface");
           System.err.println(
		"           or abstract class.  Ensure that the proper class is being specified.");
	   ex.printStackTrace();
            System.exit(1);
	}

        // connect to database
	try {
            System.out.println("Connecting to source database.");
            Properties props1 = new Properties();
            props1.put("user", srcDBuserid);
            props1.put("password", srcDBpassword);
            props1.put("LITERAL_PARAMS","true");

	    srcConn = DriverManager.getConnection(srcJDBCurl, props1);

            // In place, the destination reuses the source connection, so later code closes only
            // srcConn in that case.
            if (inPlace)
                dstConn = srcConn;
            else {
                System.out.println("Connecting to destination database.");
                Properties props2 = new Properties();
                props2.put("user", dstDBuserid);
                props2.put("password", dstDBpassword);
                props2.put("LITERAL_PARAMS","true");

                dstConn = DriverManager.getConnection(dstJDBCurl, props2);
            }

            // The product name comes from the source connection and is later available through
            // getDatabaseProductName.
            databaseProductName = srcConn.getMetaData().getDatabaseProductName();
            // The source is made read-only, except on Oracle or when it is shared in place.
            if (!databaseProductName.equals("Oracle") && !inPlace)
                srcConn.setReadOnly(true);
        }
        catch (Throwable any) {
	    // Any failure while connecting exits with status 1 before any table is renamed or created.
	    System.err.println("Failed to initialize the connection ...");
	    any.printStackTrace();
	    System.exit(1);
            }

        NewSETMessageRecord.setBinaryDataFieldLength();

        // Renaming happens only in place; a failure can leave some names changed, which the
        // messages ask the user to repair by hand.
        try {
            if (inPlace) 
	        ETillDBTables.renameTables(srcConn, true);
        }
        catch (Throwable t) {
            System.err.println("Portions of the table names in your database could be changed.");
            System.err.println("Check your database and you may need to manually change table");
            System.err.println("names back before you can run the migration utility again.");
            // Stack traces are printed only for throwables other than MigException.
            if (!(t instanceof MigException))
	        t.printStackTrace();
            System.exit(1);
        }
        
        int version;
        try
        {
            // Table names are set from the inPlace flag before the source version is read.
            ETillDBTables.setTableNames(inPlace);
            version =  OrgSETMessageRecord.setSrcTillVersion(srcConn, srcDBowner);
        
            // Versions 1 and 0 print different source-platform notes; any other value prints
            // nothing, and the run continues.
            if (version == 1)
                System.out.println("Migrating ss1.0 for Solaris to ss1.2");
            else if (version == 0) 
                System.out.println("Migrating ss1.0 for NT/AIX to ss1.2");
        }
        catch (Throwable t) {
            System.err.println("Can not determine the version of the ss1.0 eTill.");
            
            // In place, a failed version check renames the tables back and exits.
            try {
                // In place, the renamed tables are renamed back before exiting; a failure there
                // falls to the catch below.
                if (inPlace) {
                    System.out.println("Renaming the name of the ss1.0 tables back");
	            ETillDBTables.renameTables(srcConn, false);
                    System.exit(1);
                }
                else {
                     if (!(t instanceof MigException))
                         t.printStackTrace();
                     System.exit(1);
                  }
            }
            catch (Throwable e) {
                System.err.println("Portions of the table names in your database could be changed.");
                System.err.println("Check your database and you may need to manually change table");
                System.err.println("names back before you can run the migration utility again.");
                if (!(e instanceof MigException))
                    e.printStackTrace();
                
                System.exit(1);
            }
        }
    }

    public static Hashtable accountNumHashTable = new Hashtable();
    public static Hashtable allCredNumbers = new Hashtable();

    /**
     * Copies configuration in a fixed order: ETillConfig with its cassette table, ETSETCFG,
     * ETPaySysCfg, brands, acquirers, then acquirer off-days. Each step reads from source and
     * writes to destination, and a MigException stops the remaining steps.
     */
    private static void migrateConfigTables(String [] args)
        throws MigException
    {
        // ETILLCONFIG Table 

        System.out.println("Migrating ETillConfig");

        ETillConfig etillConfig = new ETillConfig();  
        etillConfig.readR10TableContents(srcConn, srcDBowner);
        etillConfig.writeR12TableContents(dstConn, dstDBowner);

        // Setup for automated cassette generation
       
        System.out.println("Migrating ETCASSETTECFG");
        etillConfig.writeR12CassetteTable(dstConn, dstDBowner);

        // ETSETCFG Table

        System.out.println("Migrating ETSETCFG");
        // ETSetCfg is the only step given the command-line arguments.
        ETSetCfg etSetCfg = new ETSetCfg(args);
        etSetCfg.readR10TableContents(srcConn, srcDBowner);
        etSetCfg.writeR12TableContents(dstConn, dstDBowner);

        // ETPaySysCfg Table 

        System.out.println("Migrating ETPaySysCfg");
        ETPaySysCfg pssc = new ETPaySysCfg();
        pssc.readR10TableContents(srcConn, srcDBowner);
        pssc.writeR12TableContents(dstConn, dstDBowner);
       
        // ETBRAND    

        System.out.println("Migrating ETBRANDCFG");
        OrgBrandProfile orgBrandProfile = new OrgBrandProfile();
        orgBrandProfile.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner); 

        // ETACQUIRERCFG

        System.out.println("Migrating ETACQUIRERCFG");
        OrgAcquirerProfile orgAcquirerProfile = new OrgAcquirerProfile();
        orgAcquirerProfile.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner); 
  
        // ETACQUIREROFFDAYSCFG Table

        System.out.println("Migrating ETACQUIREROFFDAYSCFG");
        OrgAcquirerOffDaysProfile orgAcquirerOffDaysProfile = new OrgAcquirerOffDaysProfile();
        orgAcquirerOffDaysProfile.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner); 

    }

    /**
     * Orders go first, then batch items, then SET message records, each copied from the source
     * owner to the destination owner.
     */
    private static void migrateTransactionTables()
        throws MigException
    {
        // ETORDER Table

        System.out.println("Migrating ETORDER, creating payments, credits ...");
        OrgOrder orgOrder = new OrgOrder();
        orgOrder.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner);

        // ETBATCHITEMS Table

        NewBatchItem nbi = new NewBatchItem();
        nbi.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner);

        // SET messages
        
        System.out.println("Migrating ETSETMESSAGES");
        OrgSETMessageRecord orgSetMessageRecord = new OrgSETMessageRecord();
        orgSetMessageRecord.createNewRecords(srcConn, srcDBowner, dstConn, dstDBowner);
    }

    public static String getDstDBOwner()
    {
        return dstDBowner;
    }

    public static String getDatabaseProductName()
    {
        return databaseProductName;
    }

    /**
     * Rebuilds the time field by field in the local calendar and drops milliseconds; for example,
     * 1500 ms after a whole second gives that second with zero nanoseconds. The year is passed
     * minus 1900 and the month zero-based, as this Timestamp constructor expects.
     */
    static public Timestamp getTimestamp(long l) {

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(l));

        return new Timestamp(cal.get(Calendar.YEAR)-1900,
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
            0); // Nanosecond
    }

    
    /**
     * Runs initialization, table creation, configuration, transactions and, in place, old-table
     * deletion in that order. Any throwable leads to rollback and exit status 1; success closes
     * the connections and prints a completion message.
     */
    public static void main (String [] args)
    {
        initialization(args);

        // Declared outside the try so the catch block can call rollback on it.
        ETillDBTables tm = null;
        try {
            System.out.println("Creating ss1.2 tables");
            tm = new ETillDBTables();
            tm.createNewTables(dstConn, dstDBowner, dstTableFile);

            System.out.println("Migrating configuration tables");
            migrateConfigTables(args);

            System.out.println("Migrating transaction tables");
            migrateTransactionTables();

            // Old tables are deleted only after every migration step has succeeded.
            if (inPlace)
                tm.deleteOldTables(srcConn);
        }
        catch (Throwable t) {
            if (!(t instanceof MigException))
	        t.printStackTrace();
            try {
                // Rollback gets both connections and the inPlace flag; in place, only srcConn is
                // then closed because the two share one connection.
                System.err.println("Rollback changes.");
                tm.rollback(srcConn, dstConn, inPlace);
            
                System.out.println("Closing connection to source database.");
                srcConn.close();

                if (!inPlace)
                {
                    System.out.println("Closing connection to destination database.");
                    dstConn.close();
                }
            }
            catch (Throwable which) {
                // Failures during rollback or closing are only reported here, and the exit below
                // still runs.
                System.err.println("Exception at rollback, or closing connections. If you migrate");
                System.err.println("to a different database, you may need to manually clean up the");
                System.err.println("destination database. If you migrate to the same database, you");
                System.err.println("need to restore the original database from your backup. "); 
                if (!(which instanceof MigException))
                    which.printStackTrace(); 
				
            }
            // A failed migration exits with status 1.
            System.exit(1);
	}
				
        // Closing failures after a successful migration are only printed, and the program does not
        // exit with status 1.
        try {
            System.out.println("Closing connection to source database.");
            srcConn.close();

            if (!inPlace)
            {
                    System.out.println("Closing connection to destination database.");
                    dstConn.close();
            }
            System.out.println("Database update complete. ");
        }
        catch (Throwable t) {
            System.out.println("Exception at closing connections.");
            t.printStackTrace();
	}
    }
}
