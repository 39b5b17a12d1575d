package com.ibm.etill.setcassette.parms;

import com.ibm.etill.setcassette.transaction.SETMessageRecord;

/** 
 *  Class InqParms
 *  This supplies data to be formatted into an outbound SET message
 *  This parms class is for sending an Inq message. 
 */
public final class InqParms extends SendErrorParms
{

  /**The SET transaction context ASN.1 encoded */
  public byte[] transactionContext;

  /** 
   * Constructor 
   * 
   * @param  message record. The set message record to originate the parameters from.
   * @param  process message parms. The software object containing parameters to be used when 
   * processing a message.
   */
  public InqParms(SETMessageRecord setmr, ProcessMessageParms inbound) {
    // Error and routing data are taken from the inbound message parameters, and the context comes
    // from the stored SET message record.
    super(inbound);
  	transactionContext = setmr.getEncodedContext();
  }

}
