/*
 * Runs one servlet command through a new PaymentAPI and turns the payment layer's
 * ReturnCodeStructure into the servlet's ReturnCodes, carrying over the message and cassette name.
 * An ETillFrameworkException thrown by the command becomes a ReturnCodes built from its error
 * codes, and a null result stays null.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.PaymentAPI;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * This class provides a wrapper around the Payment API.
 * 
 */
public class PSPaymentAPI implements PaymentAPIConstants, PaymentServletConstants
{
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	public ReturnCodes doCommand(String cmdString, Hashtable nvPairs)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "PSPaymentAPI.doCommand");
	
		ReturnCodes newrc = null;
	
		try 
		{
			PaymentAPI payAPI = new PaymentAPI();
			ReturnCodeStructure rc = payAPI.processServletCommand(cmdString, nvPairs);	
			newrc = convertRC(rc);
		}
		catch (ETillFrameworkException efe)
		{
			if (Trace.isAnyoneTracing())
			{				
				StringWriter sw = new StringWriter();
				efe.printStackTrace(new PrintWriter(sw));
				Trace.traceErrorOccurred("MPF", "Error calling PaymentAPI.processServletCommand(): " + sw.toString());
			}
			// The error codes are cast to short, so only their low 16 bits survive; other
			// exception types are not caught here.
			newrc = new ReturnCodes((short)efe.getPrimaryErrorCode(), (short)efe.getSecondaryErrorCode());
		}
		
		if (Trace.isAnyoneTracing())
		{
			StringBuffer rcString = new StringBuffer(8);
			if (newrc == null)
			{
				rcString.append("null");
			}
			else
			{
				rcString.append(newrc.rc1).append(", ").append(newrc.rc2);
				// Only a marker is traced when a message exists, not the message text.
				if (newrc.message != null)
				{
					rcString.append(",<message>");
				}
			}			
			Trace.traceFunctionExit("MPF", "PSPaymentAPI.doCommand - rc is " + rcString.toString());
		}
		return newrc;
	}
	
	private ReturnCodes convertRC(ReturnCodeStructure rc)
	{
		// A null structure from processServletCommand is passed on as null, which the exit trace
		// reports as "null".
		if (rc == null)
		{
			return null;
		}
		ReturnCodes newrc = new ReturnCodes(rc.getPrimaryRC().getReturnCode(), rc.getSecondaryRC().getReturnCode());
		newrc.message = rc.message;
		newrc.cassetteName = rc.getCassetteName();
		return newrc;
	}
}
