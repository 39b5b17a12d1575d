package com.ibm.etill.setcassette.parms;

import com.ibm.etill.platform.MemoryPtr;

/**
 * Object used to package up the parameters needed to send an error for a
 * particular operation concerning a transaction request.
 */
public class SendErrorParms
{
  // Input parameters
  public MemoryPtr   trx;
  public MemoryPtr   trxDBRecord;
  public String      merchantKeyID;
  public byte[]      inboundPDU;
  public short       secondaryRC;
  public short       errorCode;
  public byte[]      SETErrorPDU;

  /**
   * SendErrorParms constructor: merely copies the fields
   * @param parms  the ProcessMessageParms object containing the desired data
   */
  public SendErrorParms(ProcessMessageParms parms)
  {
    // Only the four shared fields are copied; errorCode, secondaryRC and SETErrorPDU stay at 0 or
    // null until a caller sets them.
    this.trx           = parms.trx;
    this.trxDBRecord   = parms.trxDBRecord;
    this.merchantKeyID = parms.merchantKeyID;
    this.inboundPDU    = parms.inboundPDU;
  }

  /**
   * Constructor for general error codes
   * @param parms  the ProcessMessageParms object containing the desired data
   * @param errorCode  an error code defined by ETill
   * @param secondaryRC a return code from a call made to the SET library
   */
  public SendErrorParms(ProcessMessageParms parms, short errorCode,
                         short secondaryRC)
  {
    // Delegating first means the shared fields are copied before the two codes are set, so both
    // constructors fill them the same way.
    this(parms);
    this.errorCode   = errorCode;
    this.secondaryRC = secondaryRC;
  }
}
