/*
 * Loads a table of named command templates from a resource file and runs them on behalf of a
 * CommandInput. invokeCommand splits the input's script arguments into a command name and
 * parameters. runCommand then either executes the expanded line directly with Runtime.exec, or
 * writes it into a temporary script file and runs that, prefixed with db2cmd on Windows for DB2
 * names. buildCommandLine resolves the template by name, fills in %1, %2 and so on from the
 * parameters, then task guide variables. The captured standard output becomes the function value,
 * and for waited processes the exit code is stored as a task guide variable.
 */
package com.ibm.etill.dbsetup;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sguide.SmartGuideWindow;

/**
 * Each instance owns its own command table, filled once by the constructor and editable afterwards
 * through addObject and removeObject.
 */
public class CommandResource {

    /**
     * Variable name under which a waited process's exit code is stored, as a decimal string, in
     * the input's variable set.
     */
    private static final String TASKGUIDE_RETURN_VAR = "CommandReturn";
    /**
     * The special names are matched with indexOf anywhere inside the command name, not only at its
     * start, so "RUN_DB2CMD" also counts as a DB2 command.
     */
    public static final String SPECIAL_DB2_COMMAND_PREFIX = "DB2CMD";
    public static final String SPECIAL_SCRIPT_FILE_PREFIX = "SCRIPTRUN";
    /**
     * "WAITSCRIPTRUN" contains "SCRIPTRUN", so a waiting script name passes the plain script test
     * too; the extra prefix only adds the wait for exit and the exit-code capture.
     */
    public static final String SPECIAL_SCRIPT_FILE_PREFIX_WITH_WAIT = 
                               "WAITSCRIPTRUN";
    /**
     * Consulted only on the threaded path in runCommand, where it skips the join on the worker
     * thread.
     */
    public static final String SPECIAL_NO_WAIT_COMMAND_PREFIX = "NOWAIT";

    private static String Copyright () {
   	  return " (c) Copyright Example Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Example Corp.";
    }

    /**
     * Sentinel command name: when the command value equals it exactly, both run methods build the
     * line but start no process, and the function value ends up as "".
     */
    private static String NOT_A_FUNCTION = "nofunctionhere";

    /**
     * Set from MiscFuncs at construction, then overwritten from the CommandInput on every
     * invokeCommand call.
     */
    private boolean debug = false;
    private String sClassName = "CommandResource : ";
    /**
     * Maps command name to command-line template string; the small initial capacity and 0.5 load
     * factor just make it grow early as the resource file is loaded.
     */
    private Hashtable commandObjects;
    private boolean inApplet = false;
    /**
     * When true, runCommand hands execution to a CommandResourceThread instead of running on the
     * caller's thread.
     */
    private boolean bUseThread = false; // do run w/ threads - default=false

    /**
     * The debug flag is read before the file is loaded so readCommandFile's tracing follows it.
     * readCommandFile catches its own exceptions, so an unreadable resource file yields an empty
     * table rather than a failed construction.
     */
    public CommandResource() {
        super();
        debug = MiscFuncs.getDebug();
        commandObjects = new Hashtable(3, .50f);
        if (debug) System.out.println(sClassName + "constructor()");
        readCommandFile("command.res");
    }

    /**
     * Prints only the stored values, not their names, in the Hashtable's enumeration order.
     */
    public void printObjects() {
        System.out.println("--- objects begin ---");
        Enumeration eEnum = commandObjects.elements();
        while (eEnum.hasMoreElements()) {
            System.out.println(eEnum.nextElement());
        }
        System.out.println("--- objects end ---");
    }

    /**
     * Reverse lookup by a linear scan over all keys, returning the first key whose value equals v,
     * or null when none matches. Hashtable order is unspecified, so if two names share an equal
     * value, which name comes back is not defined.
     */
    public Object findKey(Object v) {
        String methodName = "findKey() ";
        if (debug) 
            System.out.println(sClassName + methodName + 
                    "find key for = " + v.toString());
        Object retryValue = null;
        if (v == null)
            return null;
        Enumeration keys = commandObjects.keys();
        Object key = null;
        Object value = null;
        boolean foundKey = false;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            value = commandObjects.get(key);
            if (v.equals(value)) {
                foundKey = true;
                retryValue = key;
                // Stops at the first match; later keys with the same value are never examined.
                break;
            }
        }
        if (debug && foundKey)
            System.out.println(sClassName + methodName +
                    "found = " + key.toString());
        return retryValue;
    }

    /**
     * A null or empty name returns null without touching the table; an unknown name also yields
     * null from the Hashtable.
     */
    public Object getObject(String s) {
        String methodName = "getObject() ";
        if (MiscFuncs.isStringEmpty(s))
            return null;
        if (debug) {
            System.out.println(
                    sClassName + methodName + "get = " + s);
            printObjects();
        }
        return commandObjects.get(s);
    }

    /**
     * Stores o under objectName while keeping each value under a single name. If an equal value is
     * already stored under another name, that entry is removed first, so the value moves. For
     * example, with {A -> "x"}, addObject("B", "x") removes A and leaves {B -> "x"}. A null object
     * is ignored, as a Hashtable cannot hold it.
     */
    public void addObject(String objectName, Object o) {
        String methodName = "addObject(} ";
        if (debug) {
            System.out.println(
                    sClassName + methodName + "entry add = " + objectName);
            printObjects();
        }
        if (o == null)
            return;
        // Hashtable.contains tests values, not keys, so this detects the same value stored under
        // any name.
        if (commandObjects.contains(o)) {
            Object objectNameRetry = findKey(o);
            if (objectNameRetry.toString() == objectName) {
                if (debug)
                    System.out.println(
                            sClassName + methodName + 
                    "no change for add = " + objectName);
                return;
            } else {
                removeObject(objectNameRetry);
            }
        }
        // Put replaces any value previously stored under objectName.
        commandObjects.put(objectName, o);
        if (debug) {
            System.out.println(
                    sClassName + methodName + "exit add = " + objectName);
            printObjects();
        }
    }

    /**
     * A null name is ignored; removing a name that is not present is a no-op, and remove then
     * returns null.
     */
    public void removeObject(Object objectName) {
        String methodName = "removeObject(} ";
        if (objectName == null)
            return;
        if (debug) {
            System.out.println(
                    sClassName + methodName + "before remove = " + objectName.toString());
            printObjects();
        }
        Object removed = commandObjects.remove(objectName);
        if (debug) {
            if (removed == null)
                System.out.println(
                    sClassName + methodName + 
                    "no object was removed.");
            else
                System.out.println(
                    sClassName + methodName + "remove = " + removed.toString());
            System.out.println(
                    sClassName + methodName + 
                    "after remove = " + objectName.toString());
            printObjects();
        }
    }

    /**
     * Returns the live table itself, so changes made by the caller change what later lookups and
     * command runs see.
     */
    public Hashtable getobjects() {
        return commandObjects;
    }

    /**
     * Reads and discards a stream on a separate daemon thread. The child process therefore cannot
     * block on a full stderr pipe while the caller reads its stdout, and the thread does not keep
     * the JVM alive.
     */
    private static void drainStream(final InputStream in) {
        Thread t = new Thread() {
            public void run() {
                try {
                    byte[] buf = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; any exception also
                    // ends the thread quietly.
                    while (in.read(buf) >= 0) {}
                } catch (Exception e) {}
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Fetches the window stored under "sg-smartguide" in the input's variable table. It returns
     * null when there is no table or no such entry; an entry of another type would fail the cast.
     */
    private SmartGuideWindow getSmartGuideWindow(CommandInput cIn) {
        SmartGuideWindow sguide = null;
        Hashtable variableTable = cIn.getVariableTable();
        if (variableTable != null)
            sguide = (SmartGuideWindow) variableTable.get("sg-smartguide");
        if (sguide == null)
            if (debug)
                System.out.println(" null smartguide window");
        return sguide;
    }

    /**
     * Entry point. StringTokenizer treats every character of the separator as a delimiter. The
     * first token names the command and the rest become parameters. For example, args
     * "backup,SAMPLE,/tmp" with separator "," give command "backup" and parms ["SAMPLE", "/tmp"].
     * Empty args return without running anything or setting a function value.
     */
    public void invokeCommand(CommandInput cIn) {
        String methodName = "invokeCommand() ";
        debug = cIn.getDebug();
        StringTokenizer commandToken =
            new StringTokenizer(cIn.getScriptArgs(), cIn.getParmSeparator());
        // countTokens counts without consuming, so numTokens includes the command name.
        int numTokens = commandToken.countTokens();
        if (numTokens == 0) {
            if (debug)
                System.out.println(
                        sClassName + methodName + "empty parm " + " ");
            return;
        }
        cIn.setCommandValue(MiscFuncs.getNextToken(commandToken));
        if (debug) {
            System.out.println(
                sClassName + methodName + " command = " + cIn
                        .getCommandValue() +
                " number of tokens = " + numTokens);
        }
        // A lone command name runs without this method touching cIn's parameter array.
        if (numTokens == 1) {
            runCommand(cIn);
        } else {
            // Counted after the command name was consumed, so this is numTokens minus one; for
            // example, three tokens give two parameters.
            int numParms = commandToken.countTokens();
            // The array is handed to cIn before it is filled, so the loop below writes directly
            // into the array cIn holds.
            String[] parm = cIn.setParmsSize(numParms);
            int i = 0;
            cIn.setParms(parm);
            if (debug) {
                System.out.println(
                        sClassName + methodName + " parms = " + parm.length);
            }
            String token2 = MiscFuncs.getNextToken(commandToken);
            // The loop ends once getNextToken returns an empty value. Since at most numParms
            // tokens remain, i cannot run past the array.
            while (!MiscFuncs.isStringEmpty(token2)) {
                if (debug) {
                    System.out.println(
                            sClassName + methodName + i + ") " + "parm = " + token2);
                }
                if (!MiscFuncs.isStringEmpty(token2))
                    parm[i] = token2.trim();
                token2 = MiscFuncs.getNextToken(commandToken);
                i++;
            }
            if (debug) {
                System.out.println(
                        sClassName + methodName + 
                        " command input = " + cIn.toString());
            }
            runCommand(cIn);
        }
    }

    /**
     * Looks up the template for the command name, replaces each %n with parameter n-1, then
     * expands task guide variables. For example, template "db2 backup db %1 to %2" with parms
     * ["SAMPLE", "/tmp"] becomes "db2 backup db SAMPLE to /tmp". For an unknown name, only
     * variable expansion is applied to the lookup result. Any exception is swallowed, and whatever
     * retVal held at that moment is returned.
     */
    private String buildCommandLine(CommandInput cIn) {
        String methodName = "buildCommandLine() ";
        String retVal = "";
        try {
            if (debug) {
                System.out.println(
                        sClassName + methodName + " build input command = " + 
                        cIn.getCommandValue());
            }
            String rString = cIn.getCommandValue();
            retVal = (String) commandObjects.get(rString);
            if (!MiscFuncs.isStringEmpty(retVal)) {
                if (debug) {
                    System.out.println(
                            sClassName + methodName + 
                            " command = " + retVal);
                }
                if (cIn.isParmsEmpty() == false) {
                    String[] parms = cIn.getParms();
                    for (int i = 0; i < cIn.getParmsSize(); i++) {
                        if (debug) {
                            System.out.println(
                                sClassName + methodName + i + ") parm = |" + parms[i] +
                            "|");
                        }
                        // Placeholders are one-based: the first parameter replaces "%1", the
                        // second "%2", and so on.
                        String searchString =
                            "%" +
                            Integer.toString(i + 1);
                        retVal =
                                MiscFuncs.replaceString(retVal, searchString, parms[i]);
                    }
                }
                if (debug && !MiscFuncs.isStringEmpty(retVal))
                    System.out.println(
                        (sClassName + methodName) + "after parms = " + retVal);
                // Variables are expanded after the positional parameters, so a parameter value
                // that itself contains a variable reference is expanded too.
                retVal =
                        MiscFuncs.replaceTaskGuideVariable(retVal, cIn.getVariableSet());
                if (debug && !MiscFuncs.isStringEmpty(retVal))
                    System.out.println(
                        (sClassName + methodName) + 
                    "after tg replacement = " + retVal);
            } else {
                retVal =
                        MiscFuncs.replaceTaskGuideVariable(retVal, cIn.getVariableSet());
                if (debug && !MiscFuncs.isStringEmpty(retVal))
                    System.out.println(
                        (sClassName + methodName) + 
                    "after tg replacement 2 = " + retVal);
            }
        } catch (Exception e) {}
        return retVal;
    }

    /**
     * Picks the execution route. On the threaded path, a worker thread runs the command and is
     * joined unless the name contains NOWAIT. On the direct path, DB2 names go through a db2cmd
     * script on Windows and run directly elsewhere; script names run as a temporary script;
     * everything else runs directly. Either way, the SmartGuide frame is raised afterwards.
     */
    private void runCommand(CommandInput cIn) {
        String methodName = "runCommand() ";
        if (debug)
            System.out.println(
                    (sClassName + methodName) + "start " + " command = " + 
            cIn.getCommandValue() + " use thread = " + bUseThread);
        if (bUseThread) {
            CommandResourceThread runT = new CommandResourceThread(this, cIn);
            try {
                // frame to bring back to front once the command is done
                Window frameWindow = 
                        MiscFuncs.findFrame(getSmartGuideWindow(cIn));
                runT.start();
                // Without the join, this returns while the worker may still be running, so the
                // function value and CommandReturn may not yet be set when the caller reads them.
                if (cIn.getCommandValue().indexOf(SPECIAL_NO_WAIT_COMMAND_PREFIX) < 0)
                    runT.join();
                if (frameWindow != null) {
                    if (debug)
                        System.out.println((sClassName + methodName) + 
                            "frame to front.");
                    frameWindow.toFront();
                }
                if (debug)
                    System.out.println(sClassName + methodName + 
                            "done with " + " command = " + 
                    cIn.getCommandValue());
            } catch (Exception e) {
                if (debug)
                    System.out.println(sClassName + methodName + 
                            MiscFuncs.ERROR_MSG + e.toString());
            }
        } else {
            // frame to bring back to front once the command is done
            Window frameWindow = 
                MiscFuncs.findFrame(getSmartGuideWindow(cIn));
            // The DB2 test comes before the script test, so a name containing both DB2CMD and
            // SCRIPTRUN takes the DB2 route.
            if (cIn.getCommandValue().indexOf(SPECIAL_DB2_COMMAND_PREFIX) >= 0) {
                if (MiscFuncs.WINDOW_OS == MiscFuncs.getOSType()) {
                    // "db2cmd" becomes the prefix of the executed string, so the script file is
                    // run through db2cmd instead of being launched on its own.
                    runCommandAsScript(cIn, "db2cmd");
                } else {
                    runCommandLine(cIn);
                }
            } else {
                if (cIn.getCommandValue().indexOf(SPECIAL_SCRIPT_FILE_PREFIX) >= 0
                    ||
                    cIn.getCommandValue().indexOf(
                        SPECIAL_SCRIPT_FILE_PREFIX_WITH_WAIT) >= 0) {
                    runCommandAsScript(cIn, "");
                } else {
                    runCommandLine(cIn);
                }
            }
            // Reached only after the synchronous run method has returned.
            if (frameWindow != null) {
                if (debug)
                    System.out.println((sClassName + methodName) + 
                            "frame to front.");
                frameWindow.toFront();
            }
        }
    }

    /**
     * Runs the expanded line directly. Runtime.exec(String) splits it on whitespace with no shell,
     * so pipes, redirection and quoting are not interpreted. Stdout lines are trimmed and joined;
     * after the process ends, its exit code is stored in CommandReturn. The joined output becomes
     * the function value, which is "" when nothing ran or a failure occurred early.
     */
    public void runCommandLine(CommandInput cIn) {
        String methodName = "runCommandLine() ";
        String retVal = "";
        try {
            if (debug)
                System.out.println(
                        sClassName + methodName + 
                        "input command line = " + cIn.getCommandValue());
            String runCmd = buildCommandLine(cIn);
            // An empty expansion, such as an unknown command name, starts no process and leaves
            // the function value as "".
            if (!MiscFuncs.isStringEmpty(runCmd)) {
                if (!NOT_A_FUNCTION.equals(cIn.getCommandValue())) {
                    InputStream procOut = null;
                    try {
                        if (debug)
                            System.out.println(
                                sClassName + methodName + "runtime =  " + 
                            Runtime.getRuntime());
                        Runtime.getRuntime();
                        // (Runtime.runFinalizersOnExit is gone from the JDK since Java 11.)
                        Process proc = Runtime.getRuntime().exec(runCmd);
                        // Stderr is drained on its own thread before stdout is read, so a process
                        // writing heavily to stderr cannot stall while this thread waits on
                        // stdout.
                        drainStream(proc.getErrorStream());
                        if (debug)
                            System.out.println((sClassName + methodName) + 
                                    "started process " + "");
                        if (proc != null) {
                            procOut = proc.getInputStream();
                            if (procOut != null) {
                                BufferedReader isinread =
                                    new BufferedReader(new InputStreamReader(procOut));
                                String tmpstring = "";
                                tmpstring = "";
                                // Lines are joined with no separator; output "a\nb" becomes "ab",
                                // and each line is trimmed first.
                                do {
                                    // readLine() returns null at end of output, which ends the loop
                                    try {
                                        tmpstring = isinread.readLine().trim();
                                    } catch (Exception e0) {
                                        break;
                                    }
                                    if (debug)
                                        System.out.println((methodName) + 
                                            "current line = " + tmpstring);
                                    retVal = retVal + tmpstring;
                                } while (true);
                                procOut.close();
                                if (debug)
                                    System.out.println
                                (sClassName + methodName + "wait for process to terminate... ");
                                // The wait happens only after stdout has been read to its end and
                                // closed. The exit code is recorded only on this branch, where a
                                // stdout stream was obtained.
                                proc.waitFor();
                                int exitValue = proc.exitValue();
                                String exitResult = new String();
                                exitResult = String.valueOf(exitValue);
                                // Stored as a decimal string, so exit code 0 becomes "0",
                                // replacing any earlier CommandReturn value.
                                cIn.getVariableSet()
                                    .addOrReplaceVariable(TASKGUIDE_RETURN_VAR,
                                                          exitResult);
                                if (debug)
                                    System.out.println
                                (sClassName + methodName +
                                                   "program exit value = " + exitValue);
                            } else {
                                if (debug)
                                    System.out.println((sClassName + methodName) + 
                                            MiscFuncs.ERROR_MSG + 
                                        "null input stream");
                            }
                        } else {
                            if (debug)
                                System.out.println((sClassName + methodName) + 
                                        MiscFuncs.ERROR_MSG + 
                                        "process not created.");
                        }
                    } catch (Exception e) {
                        // On failure the stdout stream is closed here, and CommandReturn is not
                        // updated.
                        if (procOut != null)
                            procOut.close();
                        if (debug)
                            System.out.println(sClassName + methodName + 
                                    MiscFuncs.ERROR_MSG + 
                                    " 1 = " + e.toString());
                    }
                }
            } else {
                if (debug)
                    System.out.println((sClassName + methodName) + 
                            " no command.");
            }
        } catch (Exception e) {
            if (debug)
                System.out.println((sClassName + methodName) + 
                        MiscFuncs.ERROR_MSG + " 2 = " + e.toString());
        }
        if (debug)
            System.out.println((sClassName + methodName) + " return = " + 
                    retVal);
        // Set on every path, including failures, so the caller always gets a string result.
        cIn.setFunctionValue(retVal);
        if (debug)
            System.out.println((sClassName + methodName) + " command input = " + 
            cIn.toString());
    }

    /**
     * Writes the expanded line into a temporary script and executes it. On AIX or Solaris it is a
     * ksh script with a .scr extension in the user's home directory; elsewhere it is a .bat file
     * with no directory prefix. The method is synchronized because wait(ms), used here as a timed
     * pause, requires holding this object's monitor. Output is collected like runCommandLine, but
     * the exit code is captured only for WAITSCRIPTRUN names.
     */
    synchronized public void runCommandAsScript(CommandInput cIn, 
                                                String scriptType) {
        String methodName = "runCommandAsScript() ";
        String retVal = "";
        try {
            if (debug)
                System.out.println((sClassName + methodName) + 
                        " input command = " + cIn.getCommandValue());
            String runCmd = buildCommandLine(cIn);
            if (!MiscFuncs.isStringEmpty(runCmd)) {
                if (!NOT_A_FUNCTION.equals(cIn.getCommandValue())) {
                    int thisOS = MiscFuncs.getOSType();
                    String filePath = "";
                    // filePath is still empty here, so in effect only the OS test decides whether
                    // the home directory is used.
                    if (MiscFuncs.isStringEmpty(filePath) && 
                        (MiscFuncs.AIX_OS == thisOS || 
                         MiscFuncs.SOLARIS_OS == thisOS)) {
                        // get user home directory
                        String home = System.getProperty("user.home");
                        if (debug)
                            System.out.println(sClassName + methodName + 
                                               "home = " + home);
                        filePath = home;
                    }
                    // Appends a separator only when missing, so "/home/u" becomes "/home/u/" and
                    // "/home/u/" stays as it is.
                    if (!MiscFuncs.isStringEmpty(filePath))
                        if (!filePath.endsWith(File.separator))
                            filePath += File.separator;
                    if (debug)
                        System.out.println((sClassName + methodName) + 
                                           "file path = " + filePath);
                    String fileExtension = ".bat";
                    if (MiscFuncs.AIX_OS == thisOS || 
                        MiscFuncs.SOLARIS_OS == thisOS)
                        fileExtension = ".scr";
                    String tmpFile = 
                        filePath + MiscFuncs.generateTempFileName(fileExtension);
                    if (debug)
                        System.out.println((sClassName + methodName) + 
                                           "temp file name = " + tmpFile);
                    InputStream procOut = null;
                    File batFile = null;
                    try {
                        batFile = new File(tmpFile);
                        FileWriter fw = new FileWriter(batFile);
                        if (MiscFuncs.AIX_OS == thisOS || 
                            MiscFuncs.SOLARIS_OS == thisOS)
                            fw.write("#!/bin/ksh\n");
                        // The script holds exactly one command. On Unix, "exit $?" passes that
                        // command's status out as the script's exit code, which waitFor later
                        // reports.
                        fw.write(runCmd + "\n");
                        if (MiscFuncs.AIX_OS == thisOS || 
                            MiscFuncs.SOLARIS_OS == thisOS)
                            fw.write("exit $?\n");
                        else
                            fw.write("exit\n");
                        fw.flush();
                        fw.close();
                        String runScript = null;
                        String tmpFile2 = tmpFile;
                        if (!MiscFuncs.isStringEmpty(scriptType)) {
                            if (debug)
                                System.out
                                        .println(sClassName + methodName + " shell = " +
                                          scriptType);
                            runScript = scriptType;
                            runScript += " " + tmpFile;
                            tmpFile2 = runScript;
                        }
                        if (debug)
                            System.out.println(
                                (sClassName + methodName) + " outfile = " + tmpFile2);
                        Runtime runtime = Runtime.getRuntime();
                        // On Unix, the script needs the execute bit. The chmod process is not
                        // waited on, so the timed wait of up to 5 seconds gives it time to finish;
                        // wait releases the monitor and may return early on a notify.
                        if (MiscFuncs.AIX_OS == thisOS || 
                            MiscFuncs.SOLARIS_OS == thisOS) {
                            if (debug)
                                System.out.println(
                                    (sClassName + methodName) + "chmod " + tmpFile2);
                            try {
                                runtime.exec("chmod 755 " + tmpFile2);
                                wait(5000);
                            } catch (Exception e2) {
                                if (debug)
                                    System.out.println((sClassName + methodName) + 
                                                       "chmod did not run = " + 
                                                       e2);
                            }
                        }
                        // When a script type is given, a further pause of up to 10 seconds follows
                        // before output is read.
                        Process proc = runtime.exec(tmpFile2);
                        if (!MiscFuncs.isStringEmpty(scriptType)) {
                            wait(10000);
                        }
                        if (debug)
                            System.out.println((sClassName + methodName) + 
                                    "started process for " +
                                tmpFile2);
                        if (proc != null) {
                            procOut = proc.getInputStream();
                            if (procOut != null) {
                                BufferedReader isinread =
                                    new BufferedReader(new InputStreamReader(procOut));
                                String tmpstring = "";
                                tmpstring = "";
                                while (true) {
                                    // readLine() returns null at end of output, which ends the loop
                                    try {
                                        tmpstring = isinread.readLine().trim();
                                    } catch (Exception e0) {
                                        break;
                                    }
                                    if (debug)
                                        System.out.println((methodName) + 
                                                "current line = " + tmpstring);
                                    retVal = retVal + tmpstring;
                                }
                                procOut.close();
                            } else {
                                if (debug)
                                    System.out.println((sClassName + methodName) + 
                                                       MiscFuncs.ERROR_MSG + 
                                                       "null input stream for " + 
                                                       tmpFile2);
                            }
                        } else {
                            if (debug)
                                System.out.println((sClassName + methodName) + 
                                                   MiscFuncs.ERROR_MSG + 
                                                   "process not created for " + 
                                                   tmpFile2);
                        }
                        //
                        //  store info about batch to compare return value
                        //
                        if (cIn.getCommandValue().indexOf(SPECIAL_SCRIPT_FILE_PREFIX_WITH_WAIT) >= 0) {
                            // Blocks until the script exits; exit code 0, for example, is stored
                            // as "0" under CommandReturn.
                            proc.waitFor();
                            int exitValue = proc.exitValue();
                            String exitResult = new String();
                            exitResult = String.valueOf(exitValue);
                            cIn.getVariableSet()
                                    .addOrReplaceVariable(TASKGUIDE_RETURN_VAR,
                                                          exitResult);
                            if (debug)
                                System.out.println((sClassName + methodName) + 
                                                   "batch program exit value = " + 
                                                   exitValue);
                        }
                        // The script file is deleted only when no script type was given; a file
                        // run through db2cmd is left in place.
                        if (MiscFuncs.isStringEmpty(scriptType)) {
                            batFile.delete();
                        }
                    } catch (Exception e) {
                        if (procOut != null)
                            procOut.close();
                        // On any failure the script file is deleted regardless of script type.
                        batFile.delete();
                        if (debug) {
                            e.printStackTrace();
                            System.out.println((sClassName + methodName) + 
                                               MiscFuncs.ERROR_MSG + 
                                               " Run Exception = " + 
                                               e.toString());
                        }
                    }
                }
            } else {
                if (debug)
                    System.out.println((sClassName + methodName) + 
                                       " no command.");
            }
        } catch (Exception e) {
            if (debug)
                System.out.println((sClassName + methodName) + 
                                   MiscFuncs.ERROR_MSG + " 2 = " + 
                                   e.toString());
        }
        if (debug)
            System.out.println((sClassName + methodName) + " return = " + 
                               retVal);
        // Set on every path, even when nothing ran, so callers always see a string, possibly "".
        cIn.setFunctionValue(retVal);
        if (debug)
            System.out.println((sClassName + methodName) + 
                               " command input = " + cIn.toString());
    }

    /**
     * Parses lines of the form "name|command line", where "|" is the only delimiter. Lines
     * starting with "#" after trimming are skipped, and blank lines are ignored. Tokens are taken
     * in pairs, so "a|cmdA|b|cmdB" defines two entries, and a later line with the same name
     * overwrites an earlier one. For example, "backup|db2 backup db %1" stores key "backup" with
     * value "db2 backup db %1".
     */
    public void readCommandFile(String fName) {
        String methodName = "readCommandFile() ";
        FileInputStream FIS = null;
        String NOTE_CHAR = "#";
        String commandDelim = "|";
        if (debug)
            System.out.println(
                methodName + "start with file = " + fName);
        try {
            BufferedReader isinread = 
                new BufferedReader(MiscFuncs.getReader(fName));
            String tmpstring = "";
            while (true) {
                // readLine() returns null at end of file, which ends the loop
                try {
                    // Trimming here means indented "#" lines are treated as comments too.
                    tmpstring = isinread.readLine().trim();
                } catch (Exception e0) {
                    break;
                }
                if (debug)
                    System.out.println(methodName + 
                            "current line = " + tmpstring);
                //
                // skip # comments - will need to be fixed if it becomes
                // inside a string...
                //
                if (tmpstring.trim().indexOf(NOTE_CHAR) == 0)
                    tmpstring = "";
                String Command = "";
                String cmdLine = "";
                if (tmpstring.length() > 0) {
                    StringTokenizer commandToken =
                        new StringTokenizer(tmpstring, commandDelim);
                    if (debug)
                        System.out.println(methodName + 
                                "current = " + tmpstring);
                    while (commandToken.hasMoreTokens()) {
                        Command = MiscFuncs.getNextToken(commandToken);
                        if (debug)
                            System.out.println(methodName + 
                                    " command = " + Command);
                        cmdLine = MiscFuncs.getNextToken(commandToken);
                        // A name with an empty command part is logged and not stored, so it cannot
                        // be looked up later.
                        if (!cmdLine.equals("")) {
                            if (debug) {
                                if (cmdLine != null)
                                    System.out.println(
                                        methodName + "cmdLine = " + cmdLine);
                            }
                            // Only the command part is trimmed before it is stored as the
                            // template.
                            cmdLine = cmdLine.trim();
                            commandObjects.put(Command, cmdLine);
                        } else {
                            if (debug)
                                System.out.println(
                                        methodName + 
                                        "missing cmd line " + "");
                        }
                    }
                }
            }
        } catch (Exception e1) {
            // Errors while reading end the load quietly; entries read before the failure stay in
            // the table.
            try {
                FIS.close();
            } catch (Exception e4) {}
        }
        if (debug)
            System.out.println(
                methodName + "ended with file = " + fName);
    }
}
