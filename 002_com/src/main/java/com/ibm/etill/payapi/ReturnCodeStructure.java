package com.ibm.etill.payapi;

import com.ibm.etill.supervisor.RCItem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pair of primary and secondary return codes, with an optional message,
 * that can be written to an output stream.
 */
public final class ReturnCodeStructure {

private static String Copyright() {

   return " (c) Copyright IBM Corporation 1997, 1998.";

}
  FrameworkRCItem primaryRC;
private RCItem secondaryRC;
  // optional message bytes written after the return codes
  public byte[] message;




  /**
   * class constructor leaving the return codes unset.
   */
  public ReturnCodeStructure() {
    return;
  }

  /**
   * class constructor with specific given return code values.
   *
   * @param  PrimaryRCvalue    the value that should be set into the primary return code value of this structure.
   * @param  SecondaryRCvalue  the value that should be set into the secondary return code value of this structure.
   */
  public ReturnCodeStructure(short PrimaryRCvalue,
                             short SecondaryRCvalue) {
    super();

    primaryRC = new FrameworkRCItem(PrimaryRCvalue);
    // The secondary code is stored as a FrameworkRCItem, which the RCItem field can hold.
    secondaryRC = new FrameworkRCItem(SecondaryRCvalue);

    return;
  }

  /**
   * class constructor with specific given return code values as passed RCItem objects.
   *
   * @param  PrimaryRCvalue    the value that should be set into the primary return code value of this structure.
   * @param  SecondaryRCvalue  the value that should be set into the secondary return code value of this structure.
   */
  public ReturnCodeStructure(FrameworkRCItem PrimaryRCvalue,
                             RCItem SecondaryRCvalue) {
    super();

    primaryRC = PrimaryRCvalue;
    secondaryRC = SecondaryRCvalue;

    return;
  }

  /**
   * accessor method to get programmer-set return value .
   */
  public FrameworkRCItem getPrimaryRC() {
    return primaryRC;
  }

  /**
   * accessor method to set programmer-set return value.
   */
  public final void setPrimaryRC(short PrimaryRC) {
    this.primaryRC = new FrameworkRCItem(PrimaryRC);
    return;
  }

  /**
   * accessor method to set programmer-set return value .
   */
  public final void setPrimaryRC(FrameworkRCItem PrimaryRC) {
    this.primaryRC = PrimaryRC;
    return;
  }

  /**
   * accessor method to get programmer-set return value .
   */
  public RCItem getSecondaryRC() {
    return secondaryRC;
  }

  /**
   * accessor method to set programmer-set return value.
   */
  public final void setSecondaryRC(short secondaryRC) {
    this.secondaryRC = new FrameworkRCItem(secondaryRC);
    return;
  }

  /**
   * accessor method to set programmer-set return value .
   */
  public final void setSecondaryRC(FrameworkRCItem secondaryRC) {
    this.secondaryRC = secondaryRC;
    return;
  }
  /**
   * Write the return codes and the message length, followed by the message if there is one,
   * to the supplied output stream.
   *
   * @param outputStream the output stream to write to.
   */

  public void write(DataOutputStream outputStream) throws IOException {

    // Wire layout: two shorts for primary then secondary code, an int length, then the message
    // bytes; both codes must be set or this throws.
    outputStream.writeShort(primaryRC.getReturnCode());
    outputStream.writeShort(secondaryRC.getReturnCode());

    // if there is a message to write, write it down the stream
    if (message != null && message.length > 0) {
      // write the length of the message
      outputStream.writeInt(message.length);
      // then write the message
      outputStream.write(message,0,message.length);
    } else {
      // nothing to write
      outputStream.writeInt(0);
    }
  }
}
