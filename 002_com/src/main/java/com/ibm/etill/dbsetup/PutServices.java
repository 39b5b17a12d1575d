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

/**
 * Task guide exit that adds service/port entries to the platform services file, rewriting it
 * through a temp file and keeping a .bak copy.
 */
public class PutServices implements SmartGuideExit
{
      private final static String Copyright() {
                  return " (c) Copyright Acme Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Acme Corp.";
          }

                         // separator used between arguments
                                   private static String SEP = "|";

                         // variables from the task guide
                                   private XVariableSet vars;

                         // objects from the task guide
                                   private Hashtable objects;

                         // ---> THIS is the file on WINDOWS under WinNT\System32\Drivers\etc
    private static  String PutServicesFileName = "services";
    // --> this is an additional phrase on the end of the comment added to the services file
    private String genericComment = "      # Added by setup wizard for Acme Payment Server";
    // --> the protocol defaults to tcp, but can be changed
    private String protocol = "/tcp";
    private boolean debug;
    private String sClassName;

    public  PutServices (){
        debug = false;
        sClassName = "PutServices : ";
    }

          /**
   * This method is called from the TaskGuide.
   * @param variables the java variables local and global used by the TaskGuide.
   *                  Includes built-in variables.
   * @param objects the objects local and global used by the TaskGuide.  Includes built-in
   *                objects.
   * @param args service and port pairs, delimited by the separation character "|",
   *             for example <code>service0|port0|service1|port1|...</code>.
   * @see XVariableSet
   */
    public String go(XVariableSet variables, Hashtable objects, String args) {
        final String logPrefix = "go() ";

        vars = variables;
        this.objects = objects;
        debug = MiscFuncs.setDebug (vars);

        if (debug)
            System.out.println(sClassName + logPrefix + "args = " + args);

        // Arguments are taken in service/port pairs; an odd trailing token has no port, so the
        // loop stops there instead of pairing it with nothing.
        StringTokenizer stArgs = new StringTokenizer(args, SEP);

        String SERVICE;
        String PORT;
        String retVal = "";
        while (stArgs.hasMoreTokens()) {
            if (stArgs.countTokens() >= 2) {
                SERVICE = MiscFuncs.getNextToken (stArgs);
                PORT    = MiscFuncs.getNextToken (stArgs);
                if (debug)
                    System.out.println(sClassName + logPrefix + "service = " +SERVICE+ " port = " + PORT);
                retVal += commonBuild (SERVICE, PORT);
            }
            else
                break;
        }

        // Returns the empty string when every entry was written or already there, else the errors.
        return retVal;
    }


    public void setProtocol (String proto) { protocol = proto; }
    public String getProtocol () { return protocol; }


    public void setGenericComment (String comment) { genericComment = comment; }
    public String getGenericComment () { return genericComment; }

    
    /**
     * Appends "SERVICE PORT/protocol comment" only when no existing line starts with SERVICE; an
     * empty service or port does nothing. Returns the empty string, or the error if the file could
     * not be rewritten.
     */
    public String commonBuild (String SERVICE, String PORT) {
        final String logPrefix = "commonBuild() : ";
        String filePrefix = "";

        int   OStype = MiscFuncs.getOSType ();

        if (MiscFuncs.isStringEmpty(SERVICE) || MiscFuncs.isStringEmpty(PORT))
            return "";

        // In debug mode the prefix stays empty, so the files are read and written relative to the
        // working directory rather than the system directory.
        if (debug) {
            System.out.println(sClassName + logPrefix + "no file prefix for DEBUG!!");
        }
        else if (MiscFuncs.WINDOW_OS == OStype)
            filePrefix = "c:/winnt/system32/drivers/etc/";
        else if (MiscFuncs.AIX_OS == OStype)
            filePrefix = "/etc/";
        else if (MiscFuncs.SOLARIS_OS == OStype)
            filePrefix = "/etc/";

        String tmpPutServicesFileName = MiscFuncs.generateTempFileName ("");
        String backupPutServicesFileName = PutServicesFileName + ".bak";

        if (debug)
            System.out.println(sClassName + logPrefix + "file name = " + filePrefix + PutServicesFileName + " tmp file = " + 
                filePrefix+tmpPutServicesFileName+ " backup file name = " +filePrefix+ backupPutServicesFileName);

        if (debug)
            System.out.println(sClassName + logPrefix + "BEFORE service = " + SERVICE + " BEFORE port = " + PORT);
        // Task guide variables are resolved after the empty check, so a pair that resolves to
        // empty text is still processed.
        SERVICE = MiscFuncs.replaceTaskGuideVariable (SERVICE, vars);
        PORT = MiscFuncs.replaceTaskGuideVariable (PORT, vars);
        if (debug)
            System.out.println(sClassName + logPrefix + "AFTER service = " + SERVICE + " AFTER port = " + PORT);
        
        try {
            File f1  = new File (filePrefix + PutServicesFileName);
            File tmp = new File (filePrefix + tmpPutServicesFileName);
            File backup = new File (filePrefix + backupPutServicesFileName);
                      
            FileReader fr1 = new FileReader (f1);
            LineNumberReader lnr1 = new LineNumberReader (fr1);

            FileWriter fw_new = new FileWriter (tmp);

            String line = "";
            boolean foundService = false;

            while ((line = lnr1.readLine()) != null) {
            
                StringTokenizer stline = new StringTokenizer (line);
                // Lines with fewer than two tokens, such as blank lines or single-word comments,
                // are not copied, so they vanish from the rewritten file.
                if (stline.countTokens () > 1) {
                    String service = stline.nextToken();
                    if (debug)
                        System.out.println(sClassName + logPrefix + " service = " + service);

                    // Only the first token is compared, so a matching name inside a comment line
                    // never counts, but a line whose first token equals SERVICE does.
                    if (!foundService) {
                        if (SERVICE.equals(service))
                            foundService = true;
                    }

// ---> add the lines to the new file
                    fw_new.write (line +"\n");
                }
            }

            lnr1.close();

            if (!foundService)
                fw_new.write (SERVICE +"       "+ PORT+ protocol + genericComment +"\n");
            fw_new.close();

            // The old backup is removed first because renameTo may fail when the target exists;
            // the original then becomes the backup and the temp file takes its name. Rename
            // results are not checked.
            backup.delete();
            f1.renameTo(backup);
            tmp.renameTo(f1);

        }
        catch (IOException e) {
            // The services file is left untouched if reading fails before the renames.
            if (debug)
                System.out.println(sClassName + logPrefix + " i/o exception = " + e);
            return MiscFuncs.ERROR_MSG + e;
        }
        return "";
    }
} // --> end of public class PutServices
