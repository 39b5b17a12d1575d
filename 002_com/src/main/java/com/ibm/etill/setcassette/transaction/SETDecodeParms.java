package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.cassette.ProtocolRequest;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.comm.SETPayInitServerDataStream;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;

import java.io.UnsupportedEncodingException;

/****************************************************************************
**  Class:       SETDecodeParms
**
**  Protocol request holding a SET message record together with its
**  message parameters, merchant name and order number.
**
****************************************************************************/
public final class SETDecodeParms 
extends ProtocolRequest
implements SETConstants

{
    /**
     * This class wraps a SET message record as a ProtocolRequest keyed by its message type, and
     * caches the merchant name and the order number taken from LID_M.
     */
    public SETMessageRecord      setMessageRecord;
    public ProcessMessageParms   processMessageParms;
    private String               merchantName;
    private String               orderNumber;

    private static String 
    Copyright()
    { 
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }

	/**************************************************************************
	**  PUBLIC Constructor of the SETDecodeParms class
	**
	**  Inputs:      ProcessMessageParms processParms, the API message arguments;
	**               SETMessageRecord    messageRecord, the SET message record;
	**               ETillConnection     connection, the originating connection.
	**  Outputs:     SETDecodeParms
	**************************************************************************/
    public 
    SETDecodeParms( 
        ProcessMessageParms processParms,
        SETMessageRecord    messageRecord,
        ETillConnection    connection)
    {
        // The message type of the record becomes the request type, so messageRecord must not be
        // null.
        super(messageRecord.getMessageType(),connection);

        processMessageParms      = processParms;
        setMessageRecord 	     = messageRecord;
        // The connection is cast to SETPayInitServerDataStream, so any other connection type
        // throws a ClassCastException.
        merchantName			 = ((SETPayInitServerDataStream )connection).getMerchantName();

		// substitute a placeholder if the LID_M is null
        if(processMessageParms.lidm == null)
        	processMessageParms.lidm = new String ("BOGUS").getBytes();

		// After the placeholder substitution above, lidm is never null, so this branch always runs
		// and the PInitReq trace below never fires.
		if(processMessageParms.lidm != null)
		{
			try
			{
				// ISO 8859-1 maps each byte to exactly one char. If the encoding were unsupported,
				// orderNumber would stay null.
				orderNumber = new Lid_m(new String (processMessageParms.lidm, "8859_1")).getOrderNumber();
			}
			catch (UnsupportedEncodingException e) {}
			
		}
		// if PInitReq then log error if we don't have a LID_M

		if (((processMessageParms.lidm == null))
			&& (messageRecord.getMessageType() == kPINITREQ))
		{
			Trace.trace("Error no LID_M defined for this PINIREQ message");
		}
	}

	public String
	getOrderNumber()
	{
		// The return value may be null if decoding failed.
		return orderNumber;
	}

	public String
	getMerchantName()
	{
		return merchantName;
	}

}
