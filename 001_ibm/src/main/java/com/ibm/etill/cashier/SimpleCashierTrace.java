package com.ibm.etill.cashier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The simple implementation of the {@link CashierTrace CashierTrace}
 * interface will log all information to the log directory specified.
 * All files are log to the log directory, and any date older than the
 * current date is closed.  This avoids having to close it after
 * every trace call.  If a new date is determined, the old file is closed
 * and a new one is opened.
 */
public class SimpleCashierTrace implements CashierTrace {

    private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

    // /////////
    // static and instance variables
    // /////////

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * The current open PrintWriter.
     */
    PrintWriter _currentPrintWriter;

    /**
     * The date of the last trace.  We use this to determine when to open a new file.
     */
    Calendar _dateOfLastTrace;

    /**
     * The log directory to write traces to.
     */
    String _logDirectory;

    // //////////
    // constructor
    // //////////

    /**
     * The constructor, which takes the path to write the traces to.  This path must
     * already exist.  Traces will be added to this directory based on the date they
     * are received at, so the log names will be of the form '$LOG_DIRECTORY/cashierlog.2000_5_11'.
     * The files will be appended to whenever possible, so if a trace file already exists
     * with this name, the traces will be appended without destroying the file.
     */
    public SimpleCashierTrace(String logDirectory)
        throws CashierException {
        validateLogDirectory(logDirectory);
        _logDirectory = logDirectory;
    } // end of constructor

    // /////////////
    // trace method
    // /////////////

    /**
     * Captures the message that was passed to it.
     * In the second parameter, the name of the caller's method is captured.
     * The general format is:<br>
     * <ul>
     * ThreadID |  Timestamp  |  callingClass:callingMethod  |  Message
     * </ul><br>
     *
     * For example the trace message may appear as follows:
     * <ul>Thread-30 | 05/05/00 11:00:00
     * | SimpleCashier:dispatchCommand | Handling Command for Order 12345</ul>
     */
    public synchronized void trace(String classname,
                                   String methodname,
                                   String message) {

        // used below for printing in a single location
        PrintWriter pw = getPrintWriter();

        String threadID = Thread.currentThread().getName();
        String timeHeader = DateFormat.getDateTimeInstance().format(new Date());

        pw.println(threadID + " | " + timeHeader + " | " + classname + ":" + methodname + " | " +message);

    } // end of trace method

    // ////////////////
    // support methods
    // ////////////////

    /**
     * Determines if the log directory exists and is a writeable absolute
     * directory.  If it is not, a CashierException is thrown.
     */
    private void validateLogDirectory(String logDirectory)
        throws CashierException {

        // check for log directory parameter
        if (logDirectory == null) {
            throw new CashierException("No log directory was specified.");
        }

        // check for directory
        File dir = new File(logDirectory);

        // does it exist?
        if (!dir.exists()) {
            throw new CashierException("The specified log directory '"+logDirectory+"' does not exist.");
        }

        // is it a directory?
        if (!dir.isDirectory()) {
            throw new CashierException("The specified log directory '"+logDirectory+"' is not a directory.");
        }

        // can you write to it?
        if (!dir.canWrite()) {
            throw new CashierException("The specified log directory '"+logDirectory+"' is not writeable.");
        }

        // The path must be absolute, so log file names do not depend on the working directory.
        if (!dir.isAbsolute()) {
            throw new CashierException("The specified log directory '"+logDirectory+"' is not an absolute path.");
        }
    } // end of validateLogDirectory method

    /**
     * The date of the last trace.  May be null if there has not been a prior trace.
     */
    private Calendar getDateOfLastTrace() {
        return _dateOfLastTrace;
    }

    /**
     * The current PrintWriter being used to store the traces.
     *
     * @see #getPrintWriter
     */
    private PrintWriter getCurrentPrintWriter() {
        return _currentPrintWriter;
    }

    /**
     * Sets the instance variable _dateOfLastTrace.  Only called from the
     * synchronized trace method through getPrintWriter.
     */
    private void setDateOfLastTrace(Calendar currentDate) {
        _dateOfLastTrace = currentDate;
    }

    /**
     * Sets the current PrintWriter, which is kept open so that the trace file
     * is not reopened for every trace.
     */
    private void setCurrentPrintWriter(PrintWriter currentPrintWriter) {
        _currentPrintWriter = currentPrintWriter;
    }

    /**
     * Gets the print writer to use.  If the date does not match up with the
     * previous date, then a new print writer is initialized.  Otherwise,
     * the old print writer is used.  In some cases the print writer cannot
     * be instantiated.
     */
    private PrintWriter getPrintWriter() {
        // get the date for today
        Calendar today = Calendar.getInstance();
        Calendar lastTrace = getDateOfLastTrace();

        // if the date is still the same, use the old
        if (getCurrentPrintWriter() != null) {
            // The cached writer is reused only while the calendar day is unchanged; lastTrace is
            // non-null whenever a writer exists, because both are set together.
            if (areSameDate(today,lastTrace)) {
                return getCurrentPrintWriter();
            }
        }

        // ... otherwise fall through and instantiate a new PrintWriter

        // determine the filename
        StringBuffer msg = new StringBuffer(_logDirectory+FILE_SEPARATOR+"cashierlog");
        msg.append(".");
        msg.append(today.get(today.YEAR));
        msg.append("_");
        // Calendar.MONTH is zero-based, hence the +1; the parts are not zero-padded, giving names
        // such as cashierlog.2000_5_11.
        msg.append(today.get(today.MONTH)+1);
        msg.append("_");
        msg.append(today.get(today.DAY_OF_MONTH));
        String fileName = msg.toString();

        // open the print writer
        try {
            // Append mode keeps earlier traces in the file from the same day; autoflush writes
            // each println out at once.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), true);

            // close the previous day's file
            PrintWriter oldPrintWriter = getCurrentPrintWriter();

            // save the new print writer and date set
            setDateOfLastTrace(today);
            // The new writer is installed before the old one is closed, so the state never points
            // at a closed writer.
            setCurrentPrintWriter(pw);
            if (oldPrintWriter != null) {
                oldPrintWriter.close();
            }
            return pw;          
        } catch (IOException ioe) {
            // An unchecked exception is thrown because trace declares no checked exceptions; the
            // cached writer is left unchanged.
            throw new RuntimeException("Error writing log file in SimpleCashierTrace: "+ioe.getMessage()+".");
        }
    } // end of getPrintWriter method

    /**
     * Tests two Calendar dates to determine if they are the same.
     */
    private boolean areSameDate(Calendar c1, Calendar c2) {
        // Comparing DATE, MONTH and YEAR in the default time zone decides when to move to a new
        // daily file.
        return ((c1.get(c1.DATE) == c2.get(c2.DATE)) &&
                (c1.get(c1.MONTH) == c2.get(c2.MONTH)) &&
                (c1.get(c1.YEAR) == c2.get(c2.YEAR)));
    } // end of areSameDate

} // end of class
