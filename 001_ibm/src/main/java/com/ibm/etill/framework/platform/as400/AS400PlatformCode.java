/*
 * Provides the AS/400 side of the framework's platform layer: database owner lookup, native
 * library mapping, JDBC connection properties, memory pointers, the shutdown sleep value and
 * version strings. getMyPlatformParms refreshes the owner and reloads the ETNATIVELIBS table into
 * the static cassetteNativeLibs map. loadLibrary later reads that map to turn a logical library
 * name into the name passed to System.load, so the reload must run before any loadLibrary call.
 * myInitializeConnection adds platform keys to the shared connection properties before delegating
 * to the superclass. The two version lookups read a properties resource from the class path and
 * fall back to "unknown".
 */
package com.ibm.etill.framework.platform.as400;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.MemoryPtr;
import com.ibm.etill.framework.platform.PlatformCode;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class AS400PlatformCode extends PlatformCode {

    /**
     * Database owner (schema) name, read once in the constructor and read again in
     * getMyPlatformParms.
     */
    String dbOwner;
    private static String Copyright() {
    if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.Copyright");}

    if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.Copyright");}
    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
    }

    /**
     * Static map from logical library name (LIBNAME) to platform library name (PLATFORMLIBNAME),
     * shared by every instance; retrieveConfigRecords empties and refills it.
     */
    static Hashtable      cassetteNativeLibs = new Hashtable(7);

    /**
     * Fixed shutdown sleep value handed out by getMyShutdownSleepValue; nothing in this class
     * changes it.
     */
    private static int   exitSleep = 20000; 

    public AS400PlatformCode() {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.AS400PlatformCode");}


        dbOwner = ETillArchive.geteTillDatabaseOwner();

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.AS400PlatformCode");}
    }

   /**
    * getMyPlatformParms - Initialize parms that are specific to the platform
    */
    public void getMyPlatformParms() throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.getMyPlatformParms");}

        dbOwner = ETillArchive.geteTillDatabaseOwner();

        // The query inside qualifies the table with the owner name, so the owner must already be
        // configured when this runs.
        retrieveConfigRecords();

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.getMyPlatformParms");}
    }

   /**
    * loadLibrary - load the DLL or Library
    */
   public void loadLibrary(String libName) {
      if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.loadLibrary");}
      // The mapped value is passed to System.load unchanged, which expects a complete path to the
      // library file.
      System.load((String)cassetteNativeLibs.get(libName));
      if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.loadLibrary");}
   }

    
   public void sendStartedOKMessage() {
      if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.sendStartedOKMessage");}

      // write message to error log.
      ErrorLog.log("PMFramework", "0702");

      byte[] instance = null;

      try {
         // Pads the owner with nine spaces, cuts it to ten characters and encodes it in EBCDIC
         // code page 037; for example "PAY" becomes "PAY" followed by seven spaces.
         instance = ETillArchive.geteTillDatabaseOwner().concat("         ").substring(0,10).getBytes("Cp037");
      } 
      catch (UnsupportedEncodingException uee) {}
      
      if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.sendStartedOKMessage");}
   }


    /*
    * getMyMemoryPtr - create the platform specific memory pointer.
    */
    @Override
    public MemoryPtr getMyMemoryPtr() {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.getMyMemoryPtr");}

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.getMyMemoryPtr");}
        // Each call returns a new pointer, and isMemoryPtrNull reports true until native code sets
        // its flag.
        return (new AS400MemoryPtr());
    } // getMyMemoryPtr

    protected void mySetErrorLogOwner(String filename) {
    }

    /**
     * The body is supplied by a native library rather than by Java code.
     */
    private native void setErrorLogOwner(String owner);


    
   private void retrieveConfigRecords() throws ETillAbortOperation {
      if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.retrieveConfigRecords");}

      // Reload platformLibName mappings
      // ---------------------------
      ETillArchive database = new ETillArchive();
      ResultSet rs;

      try {
         // Cleared first so that rows removed from the table do not linger; if the query then
         // fails, the map is left empty.
         cassetteNativeLibs.clear();

         rs = database.beginQuery("SELECT * FROM " + 
                                         ETillArchive.geteTillDatabaseOwner() + "." + 
                                         "ETNATIVELIBS");

         boolean tableRowExists = rs.next();

         while(tableRowExists) {
            // save off libName and PlatformLibName
            String primaryKey = rs.getString("LIBNAME");
            String platformLibName = rs.getString("PLATFORMLIBNAME");
            // When LIBNAME repeats, the later row overwrites the earlier mapping.
            cassetteNativeLibs.put(primaryKey, platformLibName);
            Trace.traceDebug("MPF", "ETNATIVELIBS database read for PlatformLibName - "+platformLibName);

            tableRowExists = rs.next();
         }
      }
      catch (SQLException e) {
         ErrorLog.logError("PMFramework", "0413", e, "ETNATIVELIBS", e.toString());
         // A read failure is logged and then stops the operation with abort codes 14 and 0.
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      finally {
         try {
            // In finally, so the query is closed whether the read loop succeeds or fails; an abort
            // thrown here replaces any exception already in flight.
            database.endQuery();
         }
         catch (Exception e) {
            ErrorLog.logError("PMFramework", "0413", e, "ETNATIVELIBS", e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
         }
      }
      if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.retrieveConfigRecords");}
   }


	public int getMyShutdownSleepValue() {
		if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400PlatformCode.getMyShutdownSleepValue");}
		if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400PlatformCode.getMyShutdownSleepValue");}
		return exitSleep;
	}

   /**
    * myInitializeConnection - initialize the database connection properties
    * and connection.
    */
   public void myInitializeConnection() throws SQLException {

      // Fills the framework's connection properties object in place, so the superclass call below
      // sees these keys.
      Properties connectionProperties = FrameworkETillArchive.getConnectionProperties();

      String schemaList = ETillArchive.geteTillDatabaseOwner();
      // The JDBC "libraries" property is set to the owner, so unqualified table names resolve in
      // the owner's schema.
      connectionProperties.put("libraries",schemaList);
      
      String dbUserID = ETillArchive.geteTillDatabaseUserID();
      // The LOB threshold is added only when a database user ID is configured; a null or empty ID
      // skips it.
      if (dbUserID != null && dbUserID.length() != 0) {
         connectionProperties.put("lob threshold","32768");
      }
    
      // Call the superclass
      super.myInitializeConnection();
   }

   /**
    * getMyDatabasePassword.
    */
   public void getMyDatabasePassword() throws ETillInitException {
      // Nothing to do on this platform
   }


   public String myGetFrameworkVersion() {
      String frameworkVersion = "unknown";
      Properties      p               = new Properties();
      String          propFilename    = "PMFrameworkVersion.properties";
      ClassLoader     loader = this.getClass().getClassLoader();
      InputStream     is = null;
      // A null class loader means the bootstrap loader, so the lookup falls back to the system
      // class loader.
      if (loader != null) 
         is = loader.getResourceAsStream(propFilename);
      else
         is = ClassLoader.getSystemResourceAsStream(propFilename);

      if (is != null) {
         try {
            p.load(is);
            // If the resource is missing, cannot be loaded or lacks the $FV key, the result stays
            // "unknown".
            frameworkVersion = p.getProperty("$FV","unknown");
         } catch (Exception e) {
         }
      }

      return frameworkVersion;
   }

   public String myGetCassetteVersion(String cassetteName) {
      String cassetteVersion = "unknown";
      Properties      p               = new Properties();
      // Resource name is built from the cassette name; for example "ABC" gives
      // "ABCVersion.properties", read under the key $CV.
      String          propFilename    = cassetteName+"Version.properties";
      ClassLoader     loader = this.getClass().getClassLoader();
      InputStream     is = null;
      if (loader != null) 
         is = loader.getResourceAsStream(propFilename);
      else
         is = ClassLoader.getSystemResourceAsStream(propFilename);

      if (is != null) {
         try {
            p.load(is);
            cassetteVersion = p.getProperty("$CV","unknown");
         } catch (Exception e) {
         }
      }

      return cassetteVersion;
   }

} // AS400PlatformCode
