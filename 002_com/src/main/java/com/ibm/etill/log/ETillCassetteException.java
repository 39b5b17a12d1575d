package com.ibm.etill.log;

import com.ibm.etill.cassette.Cassette;

/**
 * Cassette exceptions are used to represent problems in
 * cassette-based subsystems.
 * If the cassette-specific error method information is unavailable
 * at the error detection point, it is legal to just create a
 * generic cassette error and propagate the real error up the stack.
 * However, whenever possible, the real error information should be included.
 */
public class ETillCassetteException extends ETillRuntimeException {
    /**
     * Stays 0 unless a constructor that takes a code sets it.
     */
    private int secondaryErrorCode;
    /**
     * Null when the exception is built without a cassette.
     */
    private Cassette cassette;
    private static String Copyright() {
        return Copyright.IBM_short;
    }

    /**
     Creates a new instance of this PrimaryError with the
     given <code>errorMessage</code>.
     @param errorMessage error message for this Tillable Cassette.
    */
    public ETillCassetteException(String errorMessage) {
        // Message becomes "serious error: cassette failure: " plus the text, since the base class
        // adds its own prefix.
        super ("cassette failure: " + errorMessage);
    }

   /**
     Creates a new instance of this PrimaryError with the
     given <code>errorMessage</code> and the given
     <code>cassette</code>.
     @param errorMessage error message for this Tillable Cassette.
     @param cassette the Tillable Cassette that is the cause of the Exception.
    */
    public ETillCassetteException(String errorMessage, Cassette cassette) {
        super ("cassette failure: " + errorMessage);
        this.cassette = cassette;
    }

    /** Creates a new instance of this PrimaryError with the given
        <code>secondaryErrorCode</code>.
        The message string
        is constructed from "secondary error code = ".
        @param secondaryErrorCode secondary error code.
    */
    public ETillCassetteException(int secondaryErrorCode) {
        // Goes through the String constructor, so the message reads "...cassette failure:
        // secondary error code = N".
        this ("secondary error code = " + secondaryErrorCode);
        this.secondaryErrorCode = secondaryErrorCode;
    }

   /** Creates a new instance of this PrimaryError with the given
        <code>secondaryErrorCode</code>.
        The message string
        is constructed from "secondary error code = ".
        @param secondaryErrorCode secondary error code.
        @param cassette the Tillable Cassette that is the cause of the Exception.
    */
    public ETillCassetteException(int secondaryErrorCode, Cassette cassette) {
        // Same message as the int-only constructor, plus the cassette reference.
        this ("secondary error code = " + secondaryErrorCode);
        this.secondaryErrorCode = secondaryErrorCode;
        this.cassette = cassette;
    }

    /** Creates a new instance of this PrimaryError.
        The message string is "violated internal assertion" and
        the secondary error code is 0.
    */
    public ETillCassetteException() {
        // Secondary code 0 and a null cassette.
        this("violated internal assertion");
    }

    /**
    Creates a new instance of this PrimaryError with the given 
    cassette.
    The message is constructed from "cassette = ".
    @param cassette the Tillable Cassette that is the cause of the Exception.
    */
    public ETillCassetteException(Cassette cassette) {
        // Relies on the cassette's toString; a null cassette gives "cassette = null".
        this("cassette = " + cassette);
        this.cassette = cassette;
    }

    /** Creates a new instance of this PrimaryError with the given
        <code>errorMessage</code> and <code>secondaryErrorCode</code>.
        The final message string is constructed from
        "cassette failure: " + errorMessage.
        @param errorMessage error message for this TIllable Cassette.
        @param secondaryErrorCode secondary error code.
    */
    public ETillCassetteException(String errorMessage, int secondaryErrorCode) {
        super ("cassette failure: " + errorMessage);
        this.secondaryErrorCode = secondaryErrorCode;
    }

    /** Creates a new instance of this PrimaryError with the given
        <code>errorMessage</code> and <code>secondaryErrorCode</code>
        and the given <code>cassette</code>.
        The final message string is constructed from
        "cassette failure: " + errorMessage.
        @param errorMessage error message for this TIllable Cassette.
        @param secondaryErrorCode secondary error code.
        @param cassette the Tillable Cassette that is the cause of the Exception.
    */
    public ETillCassetteException(String errorMessage, int secondaryErrorCode, Cassette cassette) {
        super ("cassette failure: " + errorMessage);
        this.secondaryErrorCode = secondaryErrorCode;
        this.cassette = cassette;
    }

    /** Gets the PrimaryError error code for cassette errors.
      @return the PrimaryError error code.  Return is
                             [safe to update].
     */
    public int getPrimaryErrorCode() {
        // Always 4 whatever the secondary code, so callers can group every cassette failure
        // together.
        return RE_CASSETTE_ERROR;
    }

   /** Gets the secondary error code provided at the creation
        of the cassette error.
        @return the secondary error code.
        Return is [safe to update].
    */
    public int getSecondaryErrorCode() {
        return secondaryErrorCode;
    }

   /**
    Gets the cassette given at the creation
    of the Exception.
    @return the Tillable Cassette.
   */
    public Cassette getCassette() {
        return this.cassette;
    }
}
