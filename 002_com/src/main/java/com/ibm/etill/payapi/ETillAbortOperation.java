package com.ibm.etill.payapi;

/**
 * The Payment and Framework API throws this class from some of their methods
 * when an unexpected error condition occurs.
 *
 * When calling the Payment API methods, consult the 'throws'
 * clause for each method to determine which exceptions are thrown.
 *
 * Upon catching ETIllAbortOperation, the ReturnCodeStructure contained
 * in the exception should be consulted for the return code.
 * 
 */

public final class ETillAbortOperation extends Exception
{
  private static String Copyright() 
  {
	  return " (c) Copyright Acme Widgets 1997, 1998.";
  }

  /**
   * A ReturnCodeStructure object is maintained by the ETillAbortOperation
   * exception.  If this structure is ignored when processing
   * the ETillAbortOperation exception, the CodeApp, RC and return message
   * may not be available to the calling application.
   */
  public ReturnCodeStructure returnStructure;
 
  /**
   * Constructs a ETillAbortOperation exception
   * object given the return codes.
   * @param codeApp the CodeApp of the return code.
   * @param RC the RC of the return code.
   */
  public ETillAbortOperation(
    short codeApp,
    short RC
    )
  {
    // No message is set here, so getMessage returns null; callers should read the codes from
    // returnStructure.
    returnStructure = new ReturnCodeStructure( codeApp, RC );
  }

  /**
   * Constructs a ETillAbortOperation exception
   * object given the return codes with return message.
   * @param codeApp the CodeApp of the return code.
   * @param RC the RC of the return code.
   * @param message the return string.
   */
  public ETillAbortOperation(
    short codeApp,
    short RC,
    String message
    )
  {
    super( message );
    returnStructure = new ReturnCodeStructure( codeApp, RC );
  }

  /**
   * Constructs a ETillAbortOperation exception
   * object given a full return code structure.
   * @param _returnStructure The structure to be used for return information.
   */
  public ETillAbortOperation(
    ReturnCodeStructure _returnStructure
    )
  {
    // The given structure is stored by reference, so a null argument leaves returnStructure null.
    returnStructure = _returnStructure;
  }

  /**
   * Constructs a ETillAbortOperation exception
   * object for an internal error.
   */
  public ETillAbortOperation()
  {
    // With no arguments, the internal-error codes 13/4 are used.
    this.returnStructure = new ReturnCodeStructure( (short) 13, (short) 4);
  }

}
