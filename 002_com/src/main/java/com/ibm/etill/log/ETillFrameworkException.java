package com.ibm.etill.log;

/**
 * Exceptions are used to represent problems in the eTill framework.
 * If the error method information is unavailable
 * at the error detection point, it is legal to just create a
 * generic framework error and propagate the real error up the stack.
 * However, whenever possible, the real error information should be included.
 */
public class ETillFrameworkException extends ETillRuntimeException {
    /**
     * Stays 0 unless passed in.
     */
    private int secondaryErrorCode;
    private static String Copyright() {
        return Copyright.IBM_short;
    }

   /** Creates a new instance of this PrimaryError with the
       given <code>errorMessage</code>.
       @param errorMessage error message for this eTill framework.
    */
    public ETillFrameworkException(String errorMessage) {
        // Combined message: "serious error: framework failure: " plus the text.
        super ("framework failure: " + errorMessage);
    }

    /** Creates a new instance of this PrimaryError with the given
        <code>secondaryErrorCode</code>.
        The message string
        is constructed from "secondary error code = ".
        @param secondaryErrorCode secondary error code.
    */
    public ETillFrameworkException(int secondaryErrorCode) {
        // Message reads "...framework failure: secondary error code = N".
        this ("secondary error code = " + secondaryErrorCode);
        this.secondaryErrorCode = secondaryErrorCode;
    }

    /** Creates a new instance of this PrimaryError.
        The message string is "violated internal assertion" and
        the secondary error code is 0.
    */
    public ETillFrameworkException() {
        this("violated internal assertion");
    }

    /** Creates a new instance of this PrimaryError with the given
        <code>errorMessage</code> and <code>secondaryErrorCode</code>.
        The final message string is constructed from
        "framework failure: " + errorMessage.
        @param errorMessage error message for this eTill framework
        @param secondaryErrorCode secondary error code.
    */
    public ETillFrameworkException(String errorMessage, int secondaryErrorCode) {
        super ("framework failure: " + errorMessage);
        this.secondaryErrorCode = secondaryErrorCode;
    }

    /** Gets the PrimaryError code of this Exception.
        @return the PrimaryError.  Return is
                            [safe to update].
     */
    public int getPrimaryErrorCode() {
        // Always 3.
        return RE_FRAMEWORK_ERROR;
    }

   /** Gets the secondary error code provided at the creation
        of the eTill framework error.
        @return the secondary error code.
        Return is [safe to update].
    */
    public int getSecondaryErrorCode() {
        return secondaryErrorCode;
    }
}
