package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;

import java.util.Enumeration;

/**
 * This class represents a Test record.  Test Request is only one
 * input (group), where as Test Response contains two groups, that
 * is, test parameters (input) and result output.
 */
public class PaymentechTestRecord extends PaymentechRecord
{

private static String Copyright()
{
	return " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
}


/**
 * Create a new Paymentech Test Record and parse the byte stream (buffer)
 * into fields representing a Test Response.
 * @param buffer byte array containing the contents of the received message.
 * @param indexStart starting index of the portion of the byte stream to be
 *        used for the object.
 * @param indexEnd ending index of the portion of the byte stream to be
 *        used for the object.
 */
public PaymentechTestRecord(byte [] buffer, int indexStart, int indexEnd)
	throws PaymentechFormatException

{
	super();

	final String METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES =
		"PaymentechTestRecord.PaymentechTestRecord(buffer, startIndex, stopIndex)";
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES);

	// Take the byte array and convert it into reconizable groups and fields
	int index = parseTestParameters(buffer, indexStart, indexEnd);
	// Whatever follows the test parameters is kept whole as the response; when the parameters use
	// up the whole slice, no response group is added and the record holds only group 0.
	if (index < indexEnd)
		parseResponseBytes(buffer, index, indexEnd);

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES);
}

/**
 * Create a new Paymentech Test Record and parse the ParameterTable
 * into fields representing a Test Request.  Also store any Response
 * bytes.
 * @param protocolData ParameterTable - containing the protocol data
 *			  from the input WorkUnit.
 * @param responseBytes byte array containing the contents of the received message.
 *
 */
public PaymentechTestRecord(ParameterTable protocolData, byte [] responseBytes)
	throws PaymentechFormatException
{
	super();

	final String METHOD_PAYMENTECHTESTRECORD_CTOR =
		"PaymentechTestRecord.PaymentechTestRecord(protocolData, rspBytes)";
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR);

	// Take the ParameterTable and construct the necessary groups and fields
	// to represent a Test Request.
	buildTestParameterGroup(protocolData);
	// Store the response bytes as the Response Group
	buildResponseGroup(responseBytes);

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR);
}

private void buildResponseGroup(byte[] responseBytes) throws PaymentechFormatException
{
	// A null response array adds no response group, so the record then holds only the parameter
	// group.
	if (responseBytes != null)
	{
		// Group number 1 is the response group; getResponseBytes and setResponseBytes find it as
		// the second group and read its first field.
		PaymentechGroup responseGroup = new PaymentechGroup(1);
		PaymentechField field;
		field = new PaymentechAlphanumericField("rspBytes",
								responseBytes.length, responseBytes.length,
								true, false, false, (byte)' ',
								new String(responseBytes));
		responseGroup.addField(field);
		addGroup(responseGroup);
	}
}

private void buildTestParameterGroup(ParameterTable protocolData)
	throws PaymentechFormatException
{
	Enumeration keys = null;
	if (protocolData != null)
		keys = protocolData.keys();

	// Create test parameter (input) group
	PaymentechGroup paramGroup = new PaymentechGroup(0);
	PaymentechField field = null;
	int numOfTestParms = 0;

	// Start the group off with the standard Test record fields and values.
	paramGroup.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));

	// Add a field for each test parameter key that starts with "$test."
	// in the ParameterTable.  Format - key=value.
	if (keys != null)
	{
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			// The prefix test ignores case, so "$Test.x" and "$TEST.x" both count, but the key is
			// stored in its original case.
			if ((key instanceof String) &&
			   (((String)key).toUpperCase().startsWith("$TEST.")))
			{
				numOfTestParms++;
				String testParmName = (String)key;
				// A key whose value is absent gives the text "null" after the equals sign, as in
				// "$test.a=null".
				String testParmValue = (String)protocolData.get(testParmName);
				String fieldValue = (testParmName + "=" + testParmValue);
				int fieldLen = fieldValue.length();
				field = new PaymentechAlphanumericField(testParmName,
										fieldLen, fieldLen,
										true, false, false, (byte)' ',
										fieldValue);
				paramGroup.addField(field);
				paramGroup.addField(PaymentechRecord.FIELD_SEPARATOR);
			}
		}
	}
	// Insert a field for the total number of test parms created
	// at position 1, right after the record type.
	field = new PaymentechNumericField("numOfTestParms", 4, 4, false,
					true, true, (byte)'0',
					PaymentechNumericField.formatNumber(numOfTestParms, 4));
	// Inserting at position 1 shifts every parameter field up by one, which is why readers start
	// at index 2.
	paramGroup.addField(field, 1);
	addGroup(paramGroup);
}

/**
 * Get the response bytes this message contains.  Leave room at the front
 * and back of the response as requested so that caller can add additional
 * bytes, such as SOM or EOM, if needed.
 *
 * @param extraStartBytes - number of empty buffer bytes to leave at
 *                              start of response
 * @param extraEndBytes - number of empty buffer bytes to leave at
 *                            end of response
 * @return byte array containing the response bytes,
 *		   or null if the total size is zero
 */
public byte[] getResponseBytes(int extraStartBytes, int extraEndBytes)
{
	byte[] rsp = null;
	byte[] buffer = null;
	int actualSize = 0;
	int rspLen = 0;

	// With fewer than two groups there is no response, so only the requested padding is allocated.
	if (numberOfGroups() >= 2)
	{
		PaymentechGroup responseGroup = getGroup(1);
		PaymentechField field = responseGroup.getField(0);
		if (field != null)
		{
			rsp = field.getValue().getBytes();
			if (rsp != null)
				rspLen = rsp.length;
		}
	}

	// Create buffer - blank array but with room for SOM and EOM
	actualSize = extraStartBytes + extraEndBytes + rspLen;
	// When both padding counts are zero and there is no response, null is returned instead of an
	// empty array.
	if (actualSize > 0)
	{
		buffer = new byte[actualSize];

		// Copy response bytes (if any exist) - leave room for caller to tack
		//		on SOM and/or EOM if so requested.
		if (rspLen > 0)
			System.arraycopy(rsp, 0, buffer, extraStartBytes, rspLen);
	}

	return (buffer);
}


public String getTestParameter(String testParameterKey)
{
	String value = null;
	PaymentechGroup paramGroup = getGroup(0);
	String fieldValue;
	int equalsIndex;
	String testName;
	int numOfTestParms;
	int index;
	boolean done;
	int searched;

	// Get the number of test parameters
	numOfTestParms = Integer.parseInt( (paramGroup.getField(1)).getValue() );

	// ONLY look for test parm key/value if any exist
	if (numOfTestParms != 0)
	{
		// Look at each test parm field until match with key found
		// or until entire list checked.
		index = 2;
		searched = 0;
		done = false;
		while (!done)
		{
			/* Fields are stored in parms group as key=value (which is
				all one field).  Separate entries are ended by seperator
				field. */
			fieldValue = (paramGroup.getField(index)).getValue();

			equalsIndex = fieldValue.indexOf('=');
			// Each stored value must contain '=', since indexOf returns -1 otherwise and substring
			// throws.
			testName = fieldValue.substring(0, equalsIndex);
			// Keys are matched ignoring case, and the first match wins.
			if (testName.equalsIgnoreCase(testParameterKey))
			{
				done = true;
				value = fieldValue.substring(equalsIndex+1, fieldValue.length());
			}
			// Both value field and separator field are part of parms,
			// so move to next entry, if it exists.
			index = index+2;
			searched++;

			// The search stops after numOfTestParms entries, so the count must not exceed the
			// fields actually stored.
			if ((!done) && (searched >= numOfTestParms))
				done = true;
		}
	}

	return (value);
}


private int parseResponseBytes(byte[] buffer, int startIndex, int stopIndex)
	throws PaymentechFormatException
{

	PaymentechGroup responseGroup = new PaymentechGroup(1);
	PaymentechField field;
	int index = startIndex;
	int len = stopIndex - startIndex;
	String value = new String(buffer, index, len);
	field = new PaymentechAlphanumericField("rspBytes", len, len, true,
											false, false, (byte)' ', value);
	responseGroup.addField(field);
	addGroup(responseGroup);
	index += len;
	return (index);
}

/**
 * Parse the Test Request parameters from the input
 * buffer and parse them into their associated
 * Format Fields.
 * @return index of the "next" chunk of protocol data
 *               (ie where response Bytes may start)
 */
private int parseTestParameters(byte[] buffer, int startIndex, int stopIndex)
	throws PaymentechFormatException
{
	int index = startIndex;

	// Create test parameter (input) group
	PaymentechGroup paramGroup = new PaymentechGroup(0);

	// Start the group off with the standard Test record fields and values.
	paramGroup.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));
	// The record type takes a single byte, so the count starts one byte past the start index.
	index++;

	// Get the number of fields in the set -- next four numbers
	// represent number of fields following this.
	String value = new String(buffer, index, 4);
	PaymentechField field = null;
	field = new PaymentechNumericField("numOfTestParms", 4, 4, false,
									true, true, (byte)'0', value);
	paramGroup.addField(field);
	// Four digits cap the count at 9999; non-digit bytes throw NumberFormatException.
	int numOfFields = Integer.parseInt(value);

	index += 4;

	if (numOfFields > 0)
	{
		// Chop up the rest of the buffer by field separators (byte 28).
		for (int i=1; ((i <= numOfFields) && (index < stopIndex)); i++)
		{
			int sepIndex = PaymentechField.find((byte)28,
						buffer, index, stopIndex);
			int len = sepIndex - index;
			value = new String(buffer, index, len);
			// The field is named by the text before the first '='; a segment without '=' throws.
			field = new PaymentechAlphanumericField( (value.substring(0, value.indexOf("="))),
										len, len, true, false, false,
										(byte)' ', value);
			paramGroup.addField(field);
			paramGroup.addField(PaymentechRecord.FIELD_SEPARATOR);
			// The extra 1 skips the separator byte, so the returned index is where response bytes
			// begin.
			index = index + len + 1;
		}
	}

	addGroup(paramGroup);
	return (index);
}


/**
 * Replace the response field of the response group with the
 * given bytes.  Does nothing if there is no response group.
 *
 * @param responseBytes byte array containing the contents of the received message.
 */
protected void setResponseBytes(byte[] responseBytes)
{
	if ( (responseBytes != null) && (numberOfGroups() >= 2) )
	{
		PaymentechField field;
		PaymentechGroup responseGroup = getGroup(1);
		// The old field is removed before the new one is built, so if building fails the group is
		// left without a response field.
		responseGroup.removeField(0);

		try
		{
			field = new PaymentechAlphanumericField("rspBytes",
									responseBytes.length, responseBytes.length,
									true, false, false, (byte)' ',
									new String(responseBytes));
			responseGroup.addField(field);
		}
		catch (Throwable e)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
					"PaymentechTestRecord.setResponseBytes:  unable to set test response bytes.");
		}

	}
}
}
