package com.ibm.commerce.litecontainer;

import com.ibm.commerce.depchecker.engine.CheckResults;
import com.ibm.commerce.depchecker.engine.DepCheck;
import com.ibm.commerce.depchecker.engine.DepCheckException;
import com.ibm.commerce.depchecker.trace.FileTracer;
import com.ibm.commerce.depchecker.trace.PayManagerFormatter;
import com.ibm.commerce.depchecker.trace.TraceController;
import com.ibm.commerce.depchecker.trace.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An application used to check whether certain products are installed on a
 * development system.
 * 
 * @see com.ibm.commerce.depchecker.engine.CheckResults
 * @see com.ibm.commerce.depchecker.engine.DepCheckException
 * @see com.ibm.commerce.depchecker.engine.DepCheck
 */
public class LiteDepChecker {

    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";
    private static final String INTERFACECLASS = "com.ibm.commerce.depchecker.engine.toolkit.ITJToolkitInterface";

   /**
     * This field contains the Trace Controller used to orchestrate program-wide
     * tracing.
     * 
     * @see com.ibm.commerce.depchecker.trace.TraceController
     */
    private static TraceController d_traceController = null;
    
    private static Tracer d_tracer = null;

    /**
     * This constructor initalizes the runtime trace facility.
     */
    public LiteDepChecker() {
        // The controller and its thread are created only once per JVM and shared by every later
        // instance; each instance still registers its own trace file below.
        if (d_traceController == null) {
            d_traceController = new TraceController();
            d_tracer = new Tracer(d_traceController);
            // The controller runs on its own thread, so trace output is written asynchronously
            // until terminateTracing() is called.
            Thread t = new Thread(d_traceController);
            t.start();
        }

        initializeTracing();
    }
    
    /**
     * Executes the programs task.
     * <p>
     * This method runs the dependency check and prints a message when the detected WSAD
     * version is missing or older than 5.1.1.3. The program exits if the check fails.
     * <p>
     * Results of this check are output to <code>System.out</code>.
     * 
     * @param checkFile The stream from which this program reads its check file. This is the
     *           contents of the check file; not the check file itself.
     * @see com.ibm.commerce.depchecker.engine.toolkit.ITJToolkitInterface
     */
    public void checkSystem(InputStream checkFile) {
        CheckResults results = null;

        // This local tracer shadows the static field, so the tracer handed to DepCheck is a new
        // one on the shared controller.
        Tracer d_tracer = new Tracer(d_traceController);

        try {
            DepCheck checker = new DepCheck(checkFile, d_tracer,
                    INTERFACECLASS);

            results = checker.check();

        } catch (DepCheckException e) {
            System.out.println("DepChecker threw exception: " + e);

            if (e.isWrappedException()) {
                Throwable t = e.getWrappedException();
                System.out.println(t.getMessage());
                t.printStackTrace(System.out);
            } else {
                e.printStackTrace(System.out);
            }

            // Exiting here keeps execution from reaching the version check with a null results.
            System.exit(1);
        }

        finally
        {
            // write out any information that is outstanding
            terminateTracing();
        }
        

        String BEDWTEVersion = null;
        
        Properties results_props = results.getProductProperties("WSAD");
        if (results_props != null) {
        	BEDWTEVersion = (String)results_props.get("version_detected");
        }
        
        if ( (BEDWTEVersion == null) || ("5.1.1.3".compareTo(BEDWTEVersion) > 0) ){
        	System.out.println(LiteUtil.getMessage("INFO_INCORRECT_WTE_LEVEL"));
        }
     }


    /**
     * This method registers a file tracer that writes to the first unused
     * depcheck_N.trace file in the working directory.
     * 
     * @see com.ibm.commerce.depchecker.trace.FileTracer
     * @see com.ibm.commerce.depchecker.trace.PayManagerFormatter
     */
    private void initializeTracing()
    {
        final String traceFileBase = "depcheck";
        int iter = 0;

        String traceFileName = traceFileBase + "_" + iter + ".trace";
        File traceFile = new File(traceFileName);
        // Picks the first free index, e.g. with depcheck_0.trace and depcheck_1.trace present the
        // trace goes to depcheck_2.trace, so earlier traces are never overwritten.
        while (traceFile.exists()) {
            ++iter;

            traceFileName = traceFileBase + "_" + iter + ".trace";
            traceFile = new File(traceFileName);
        }

        String traceFilePath = traceFile.getAbsolutePath();
        d_traceController.registerListener(new FileTracer(traceFilePath, new PayManagerFormatter()));
    }


    /**
     * This method terminates the tracing process.
     * 
     * @see
     *  com.ibm.commerce.depchecker.trace.TraceController#terminateTracing()
     */
    private void terminateTracing()
    {
        d_traceController.terminateTracing();
    }

    /**
     * This method starts the tool.
     * <p>
     * This method expects one argument on the command-line: the path to
     * a file from which to read the check file.
     * 
     * @param args the command-line arguments.
     */
    public static void main(String[] args) {

        LiteDepChecker d = new LiteDepChecker();

        InputStream checkFile = null;
        // checkSystem() takes only one argument, the "checkfile". Here we process those arguments
        for (int i = 0; i < args.length; i++) {
            if (i == 0) { // first arg is checkFilePath
                try {
                    // if checkFilePath invalid, exit
                    checkFile = new FileInputStream(new File(args[i]));
                } catch (FileNotFoundException e) {
                    System.out.println("Couldn't find " + args[i]);
                    System.exit(1);
                }

            }
        }
        
        d.checkSystem(checkFile);
        // Exits explicitly so the running trace controller thread cannot keep the JVM alive.
        System.exit(0);
    }
}
