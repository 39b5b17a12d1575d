package com.ibm.etill.setcassette.parms;

/** 
 *  Class IBMMsgExtensionParms
 *  This represents the IBM Message Extensions to be formatted into an outbound SET message
 *  These items are part of the outbound message
 */
public final class IBMMsgExtensionParms
{

  /** Extension Type of the IBM Extension in the message */
  public int aExtensionType;

  /** the value or data inside the IBM extension for the outgoing standard message */
  public byte[] aOctetString;

}
