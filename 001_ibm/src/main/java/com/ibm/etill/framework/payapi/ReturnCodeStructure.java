package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.RCItem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 *This is the Return Code structure defined by the API.
**/
public final class ReturnCodeStructure
{
    /**
     * This charset name is used only to turn the message bytes into text for tracing.
     */
    private static String ISO8859_1 = "ISO8859_1";

    /**
     *THe primary return code.
    **/
    RCItem primaryRC = null;

    /**
     *THe secondary return code.
    **/
    private RCItem secondaryRC = null;

    /**
     * The message written after the return codes.
    **/
    public byte[] message = null;

    /**
     * The name of the cassette.
    **/
    private String cassetteName;

    /**
     * Default constructor.
    **/
    public ReturnCodeStructure()
    {
    }

    /**
     * Constructor that takes two short return code values and creates RCItems.
     *
     *@param pRC The primary return code value.
     *@param sRC The secondary return code value.
    **/
    public ReturnCodeStructure( short pRC, short sRC )
    {
      // Each short value is wrapped in a new RCItem. The RCItem constructor taking the shorts is
      // the only conversion path used here.
      primaryRC = new RCItem(pRC);
      secondaryRC = new RCItem(sRC);
    }

    /**
     * Constructor for ReturnCodeStructure object.
     *
     *@param pRC The primary return code RCItem object.
     *@param sRC The secondary return code RCItem object.
    **/
    public ReturnCodeStructure( RCItem pRC, RCItem sRC )
    {
      primaryRC = pRC;
      secondaryRC = sRC;
    }

    /**
     * Accessor for primary return code.
     *
     *@return The primaryRC RCItem object.
    **/
    public RCItem getPrimaryRC()
    {
      return primaryRC;
    }

    /**
     * Accessor for primary return code.
     *
     *@param pRC The primary return code.
    **/
    public final void setPrimaryRC( short pRC )
    {
      primaryRC = new RCItem(pRC);
    }

    /**
     * Accessor for primary return code.
     *
     *@param pRC The primary return code.
    **/
    public final void setPrimaryRC( RCItem pRC )
    {
      primaryRC = pRC;
    }

    /**
     * Accessor for secondary return code.
     *
     *@return The secondary return code.
    **/
    public RCItem getSecondaryRC()
    {
      return secondaryRC;
    }

    /**
     * Accessor for cassette name.
     *
     *@return The name of the cassette.
    **/
    public String getCassetteName()
    {
      return cassetteName;
    }

    /**
     * Accessor for secondary return code.
     *
     *@param sRC The secondary return code.
    **/
    public final void setSecondaryRC( short sRC )
    {
      secondaryRC = new RCItem(sRC);
    }

    /**
     * Accessor for secondary return code.
     *
     *@param sRC The secondary return code.
    **/
    public final void setSecondaryRC( RCItem sRC )
    {
      secondaryRC = sRC;
    }

    /**
     * Accessor for cassette name.
     *
     *@param name The name of the cassette.
    **/
    public final void setCassetteName( String name )
    {
      cassetteName = name;
    }

    /**
     * Writes the return codes for an API command to the supplied DataOutputStream.
     *
     *@param dos The stream to write the return codes to.
     *@exception IOException If an error occured during the write of the return code structure.
    **/
    public void write(DataOutputStream dos)
      throws IOException
    {
      if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "ReturnCodeStructure.write");

      //Write the primary return code.
      if (Trace.isAnyoneTracing())
        Trace.traceTcpWrite("MPF", 14, 2, Short.toString(primaryRC.getReturnCode()));

      // Each return code is written as a 2-byte big-endian short, primary first, then secondary;
      // the reader depends on this order. Both RC items must be set before write is called, since
      // neither is checked for null here.
      dos.writeShort(primaryRC.getReturnCode());

      //Write the secondary return code.
      if (Trace.isAnyoneTracing())
        Trace.traceTcpWrite("MPF", 14, 2, Short.toString(secondaryRC.getReturnCode()));

      dos.writeShort(secondaryRC.getReturnCode());

      //Write the message
      if ( (message != null) && (message.length > 0) )
      {
        if (Trace.isAnyoneTracing())
          Trace.traceTcpWrite("MPF", 15, 4, Integer.toString(message.length));
        // The message goes out as a 4-byte length prefix followed by the raw bytes. For example, a
        // 3-byte message writes 00 00 00 03 and then the three bytes, 7 bytes in total.
        dos.writeInt((int)message.length);
        if (Trace.isAnyoneTracing())
          Trace.traceTcpWrite("MPF", 15, message.length, new String(message, ISO8859_1));
        dos.write(message, 0, message.length);
      }
      else
      {
        if (Trace.isAnyoneTracing())
          Trace.traceTcpWrite("MPF", 16, 4, Integer.toString(0));
        // A null message and an empty message both produce the same 4-byte zero length with no
        // body. The reader therefore can't tell the two cases apart.
        dos.writeInt((int)0);
      }

      if (Trace.isAnyoneTracing())
        Trace.traceSystemInfo("MPF", "Return codes for API command were ("+ Short.toString(primaryRC.getReturnCode())+", "+
                              Short.toString(secondaryRC.getReturnCode())+").");

      if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "ReturnCodeStructure.write");
    }
}
