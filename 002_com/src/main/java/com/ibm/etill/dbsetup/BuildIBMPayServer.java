package com.ibm.etill.dbsetup;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

public class BuildIBMPayServer implements SmartGuideExit
{
    // copyright
    private static String Copyright() { return " (c) Copyright Example Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Example Corp."; }

    // comment 
    public static final String WIZARD_COMMENT = "# --- Modified by IBMPayServerSetup Wizard --- ";
      
    // default db driver path 
    public static final String DEFAULT_DATABASE_DRIVER_PATH = ".";
      
    // find/replace strings
    public static final String DATABASE_JAVA_DRIVER = "<<database_java_driver>>";
    public static final String JDBC_DRIVER_NAME = "<<JDBC_driver_name>>";
    public static final String JDBC_URL = "<<JDBC_URL>>";
    public static final String DATABASE_OWNER = "<<Database_owner>>";
    public static final String DATABASE_USERID = "<<Database_userid>>";
      
    // total number of variables to check each time 
    private static final int TOTAL_NUMBER_OF_VAR = 6;
  
    private static String SEP = "|"; // seperator for args

    private XVariableSet vars;
    private Hashtable objects;
    private int osType = -1;

    private boolean debug            = false;
    private String sClassName        = "BuildIBMPayServer : ";      

    /**
     * Constructor
     */
    public BuildIBMPayServer()    
    {        
    } 

 public String go(XVariableSet vars, Hashtable objects, String Msgtext)
   {
     String methodName = "go() ";
     String retVal = "";
     // save these

     this.vars = vars;
     this.objects = objects;

     // see if we are debugging
     debug = MiscFuncs.setDebug(vars);
            
     // determine the operating system
     osType = MiscFuncs.getOSType(vars);

     if ( debug ) { System.out.println(sClassName + methodName + "args = " + Msgtext); }

     // tokenize arguments
     StringTokenizer st = new StringTokenizer (Msgtext, SEP);

     // At least 6 tokens separated by '|' are needed. Fewer tokens skip the build entirely, and
     // this is visible only through debug output.
     if ( st.countTokens() >= TOTAL_NUMBER_OF_VAR )
     {
         String filePath = MiscFuncs.replaceTaskGuideVariable(MiscFuncs.getNextToken(st), vars); // path
         // sets default path on AIX and Solaris                        
         if ( (MiscFuncs.isStringEmpty(filePath)) && (MiscFuncs.AIX_OS==osType || MiscFuncs.SOLARIS_OS==osType) )
         {
             filePath = System.getProperty("user.home");
             if (debug) { System.out.println(sClassName + methodName + "home = " + filePath); };
         }

         if ( debug ) { System.out.println(sClassName + methodName + "file path = " + filePath); }

         // build the output file from the template
         retVal = commonBuild(filePath,                      // build path
                     MiscFuncs.getNextToken(st),             // driver path
                     MiscFuncs.getNextToken(st),             // jdbc driver name
                     MiscFuncs.getNextToken(st),             // jdbc url
                     MiscFuncs.getNextToken(st),             // owner
                     MiscFuncs.getNextToken(st) );           // user id
     }
     else
     {
         if ( debug ) { System.out.println(sClassName + methodName + "wrong num args"); }

     }
          
     // return control to the Java Taskguide Program, with the error if the file was not built
     return ( retVal );
 }

    /**
     *                         
     * @param   fpath        directory path
     * @param   dbJavaPath   path to the .jar or .zip files
     * @param   jdbcDriver   jdbc driver name
     * @param   jdbcUrl      jdbc connect url
     * @param   dbAuth       db owner string
     * @param   dbUserId     user id
     * @return  the empty string, or the error if the file could not be built
     */          
    public String commonBuild(String fpath, String dbJavaPath, String jdbcDriver,
                            String jdbcUrl, String dbAuth, String dbUserId )
    {
        String methodName = "commonBuild() : ";
              
        String modName = "IBMPayServer";
        String fileName = ""; // becareful has .cmd extension on Windows
        String tmpFileName = "";   
        String outFileName = "";   
        String backupFileName = "";

        // use the default driver path if none is given
        String javaPath = MiscFuncs.replaceTaskGuideVariable(dbJavaPath, vars);
        if (MiscFuncs.isStringEmpty(javaPath)) { javaPath = DEFAULT_DATABASE_DRIVER_PATH; }
              
        // if these are undefined
        if  ( (MiscFuncs.isStringEmpty(jdbcUrl)) ||
              (MiscFuncs.isStringEmpty(dbAuth)) ||
              (MiscFuncs.isStringEmpty(dbUserId)) ||
              (MiscFuncs.isStringEmpty(jdbcDriver)) )
        {
        }    
        else
        {
            if ( debug ) { System.out.println(sClassName + methodName + "file path = " + fpath); }
            
            // A separator is appended so that fpath can be joined directly to file names, for
            // example "/opt/x" becomes "/opt/x/IBMPayServer".
            if ( !MiscFuncs.isStringEmpty(fpath) && !fpath.endsWith(File.separator) )
            {
                // make sure we have a slash at the end
                fpath = fpath + File.separator;
            }
            
            if ( MiscFuncs.WINDOW_OS == osType )
            {
                fileName = modName + ".cmd";
            }
            else if ( MiscFuncs.AIX_OS == osType )
            {
                fileName = modName;
            }
            else if ( MiscFuncs.SOLARIS_OS == osType )
            {
                fileName = modName;
            }
            else
            {
                // On any other OS, fileName stays "", so the output path is just the directory.
                if ( debug ) { System.out.println(sClassName + methodName + "bad ostype = " + osType); }             
            }

            // creates a tmp file to write to while the output file is updated
            tmpFileName = fpath + MiscFuncs.generateTempFileName("");

            outFileName = fpath + fileName;
            
            // backup the old one
            backupFileName = fpath + modName + ".bak";
            
            // keep the original template
            String templateFileName = fpath + modName + ".template"; 
            // debug
            if ( debug ) { System.out.println(sClassName + methodName + "file name = " + fileName +
                                              "\n - tmp file = " + tmpFileName + 
                                              "\n - out file = " + outFileName + 
                                              "\n - backup file name = " + backupFileName +
                                              "\n - template file name = " + templateFileName
                                             ); }
                
            // vars
            String driverJar = MiscFuncs.replaceTaskGuideVariable(jdbcDriver, vars);
            String jdbcUrlClean = MiscFuncs.replaceTaskGuideVariable(jdbcUrl, vars);
            String dbAuthClean = MiscFuncs.replaceTaskGuideVariable(dbAuth, vars);
            String dbUserIdClean = MiscFuncs.replaceTaskGuideVariable(dbUserId, vars);

            // debug
            if ( debug ) { System.out.println(sClassName + methodName +
                                              "\n - driver = " + javaPath + 
                                              "\n - driver jdbc = " + driverJar + 
                                              "\n - url = " + jdbcUrlClean + 
                                              "\n - owner = " + dbAuthClean + 
                                              "\n - user id = " + dbUserIdClean); }
                
            try
            {
                File logBackupFile = new File(backupFileName);
                File tmpFile = new File(tmpFileName);
                // the current script in the build path
                File smFile = new File(outFileName);
                File outFile = new File(outFileName);
      
                FileWriter tmpFileWriter = new FileWriter(tmpFile);
                FileWriter templateFileWriter = null;                    
                File templateFile = new File(templateFileName);
                LineNumberReader reader = null;

                // The first run saves the unmodified current file as the template. Later runs
                // regenerate from that template, because the placeholders have already been
                // replaced in the output file.
                if ( templateFile.exists() )
                {
                    if ( debug ) { System.out.println(sClassName + methodName + " template file exists"); }  
                    reader = new LineNumberReader( new FileReader(templateFile) );
                    String line = null;
                    while( ( line = reader.readLine() ) != null)  // while there is a line
                    {
                        // replace instance strings
                        line = MiscFuncs.replaceString(line, DATABASE_JAVA_DRIVER, javaPath, true);
                        line = MiscFuncs.replaceString(line, JDBC_DRIVER_NAME, driverJar, true);                     
                        
                        line = MiscFuncs.replaceString(line, JDBC_URL, jdbcUrlClean, true);
                        line = MiscFuncs.replaceString(line, DATABASE_OWNER, dbAuthClean, true);
                        line = MiscFuncs.replaceString(line, DATABASE_USERID , dbUserIdClean, true);
                          
                        tmpFileWriter.write( line + "\n" );
                    }
                }
                else
                {
                    if ( debug ) { System.out.println(sClassName + methodName + " NO template file"); }                        
                    // read the current file and save it as the template
                    reader = new LineNumberReader( new FileReader(smFile) );
                    templateFileWriter = new FileWriter(templateFile);
                    String line = null;
                    while( ( line = reader.readLine() ) != null)  // while there is a line
                    {
                           
                        if (templateFileWriter != null)
                        {
                            // write the unmodified line to the template file
                            templateFileWriter.write( line + "\n" );
                        }

                        // replace instance strings
                        line = MiscFuncs.replaceString(line, DATABASE_JAVA_DRIVER, javaPath, true);
                        line = MiscFuncs.replaceString(line, JDBC_DRIVER_NAME, driverJar, true);                     
                        
                        line = MiscFuncs.replaceString(line, JDBC_URL, jdbcUrlClean, true);
                        line = MiscFuncs.replaceString(line, DATABASE_OWNER, dbAuthClean, true);
                        line = MiscFuncs.replaceString(line, DATABASE_USERID , dbUserIdClean, true);
                            
                        tmpFileWriter.write( line + "\n" );
                    }   

                    templateFileWriter.close();
                }
                
                reader.close();
                tmpFileWriter.close();

                // delete the old backup, if present
                logBackupFile.delete();
                if ( debug ) { System.out.println(sClassName + methodName + "delete backup = " + backupFileName); }           

                // move the current out file to the backup
                outFile.renameTo(logBackupFile);
                if ( debug ) { System.out.println(sClassName + methodName + "rename " + fileName + " to " + backupFileName); }           

                // rename the tmp file
                tmpFile.renameTo(outFile);
                if (MiscFuncs.AIX_OS == osType || MiscFuncs.SOLARIS_OS == osType)
                {
                    // file permissions
                    try{                        
                        // On AIX and Solaris the script is made executable. A failure is reported
                        // only in debug output.
                        Runtime.getRuntime().exec(new String[] { "chmod", "755", outFileName });
                    }
                    catch(Exception e ) {
                             if ( debug ) { System.out.println(sClassName + methodName + "chmod did not run = " + e); }           
                    }                    
                }                
                if ( debug ) { System.out.println(sClassName + methodName + "rename " + tmpFileName + " to " + outFileName); }           
            }
            catch (IOException e)
            {
                if ( debug ) { System.out.println(sClassName + methodName + " i/o exception = " + e); }                         
                return MiscFuncs.ERROR_MSG + e;
            }                  
        }
        return "";
    }
}
