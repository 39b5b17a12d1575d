package com.ibm.etill.log;

import com.ibm.etill.cassette.Cassette;

/**
 * This class is a 'catch-all' for the eTill serious error conditions.
 * It is legal to just create a generic eTill run-time error and
 * propagate the real error up the stack.  However, whenever
 * possible, the real error information should be included.
 * The calling routine may use getPrimaryErrorCode() to
 * differentiate various eTill errors and to direct exception
 * handling desired for a group of eTill failures. 
 * @see com.ibm.etill.log.ETillCassetteException
 * @see com.ibm.etill.log.ETillFrameworkException
 * @see com.ibm.etill.log.ETillInitException
 */
public class ETillRuntimeException extends RuntimeException {
    /** Class ETillCassetteException has a primary error code of 4. */
    public final static int RE_CASSETTE_ERROR = 4;
    /** Class ETillFrameworkException has a primary error code of 3. */
    public final static int RE_FRAMEWORK_ERROR = 3;
    /** Class ETillInitException has a primary error code of 2. */
    public final static int RE_INIT_ERROR = 2;
    /** Class ETillRuntimeException (the base class) has a primary error code
         of 1. */
    public final static int RE_RUNTIME_ERROR = 1;
    private static String Copyright() {
        return Copyright.IBM_short;
    }

   /**
      Create an eTill run-time error message.
      @param errorMessage error message for this eTill exception.
    */
    public ETillRuntimeException(String errorMessage) {
        // Every subclass message gets this prefix ahead of its own.
        super ("serious error: " + errorMessage);
    }

   /**
       Create an eTill run-time error message.
       The message string is "violated internal assertion".
    */
    public ETillRuntimeException() {
        this("violated internal assertion");
    }

   /**
      Gets the PrimaryError code for this eTill run-time error.
     * @return PrimaryError value.  Return is [safe to update].
     */
    public int getPrimaryErrorCode() {
        // Subclasses override this; only direct instances of this class report 1.
        return RE_RUNTIME_ERROR;
    }

   /**
     Gets the secondary error code.  The base class does NOT have
     individual error codes.  Subclasses keep individual error
     codes.
     @return the secondary error code; base class returns zero.
    */
    public int getSecondaryErrorCode() {
        return 0;
    }

   /**
      Gets identification of the cassette that raised this
    eTill error.  The base class does NOT have a cassette.
     @return the Cassette object; base class returns null.
    */
    public Cassette getCassette() {
        return null;
    }
}
