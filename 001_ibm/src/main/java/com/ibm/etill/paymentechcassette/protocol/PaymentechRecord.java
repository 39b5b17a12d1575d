package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

/**
 *
 * Represents a higher level construct of Paymentech information, one containing
 * PaymentechGroup objects.
 *
 */
public class PaymentechRecord
{
	/* -------------------------------------------------------------------- */
	/*  field definitions                                                   */
	/* -------------------------------------------------------------------- */

	/**
	 * The list of groups making up this record
	 */
	private final java.util.Vector groups;

	/**
	 * Field separator ' ' (space)
	 */
	public static	PaymentechField	FIELD_SEPARATOR	= null;

	/**
	 * Record separator '\r' (carriage return)
	 */
	public static	PaymentechField	RECORD_SEPARATOR = null;

	/**
	 * Both separators stay null if their copy fails, because the error is only logged, so code
	 * that adds them to a group must cope with a null field.
	 */
	static
	{
		try
		{
			FIELD_SEPARATOR = PaymentechFormatConstants.FIELD_SEP.copy(String.valueOf(' '));
			RECORD_SEPARATOR = PaymentechFormatConstants.FIELD_RECORD_SEP.copy(String.valueOf('\r'));
		}
		catch (Throwable e)
		{
			System.out.println("Exception "+e.toString());

			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech", "PaymentechRecord unable to create static separators"); //$NON-NLS-1$ //$NON-NLS-2$
			ErrorLog.logError("Paymentech", "9006", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/* -------------------------------------------------------------------- */
	/*  CONSTRUCTORS														*/
	/* -------------------------------------------------------------------- */


	/**
	 * Creates a <code>PaymentechRecord</code> (using the intial vector capcity of 100).
	 */
	public PaymentechRecord()
	{
		groups = new Vector(100);
	}

	/**
	 * method addGroup()
	 * This method adds a new group to the vector of groups that make up
	 * a record.
	 *
	 * @param   wbdkposGroup the group to add
	 */
	public void addGroup(PaymentechGroup wbdkposGroup)
	{
		if (Trace.isAnyoneTracing())
		{
			String num;

			if (wbdkposGroup != null)
				num = Integer.toString(wbdkposGroup.getGroupNumber());

			else
				num = "null"; //$NON-NLS-1$

			Trace.traceDebug("Paymentech", "PaymentechRecord.addGroup: Number="+num); //$NON-NLS-1$ //$NON-NLS-2$
		}


		groups.addElement(wbdkposGroup);
	}

	/**
	 * method Copyright()
	 * This method returns the copyright information for this file.
	 *
	 * @return  String
	 */
	private static String Copyright()
	{
		return
	  " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.  " +
	  " US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule " +
	  "Contract with Northwind Systems."; //$NON-NLS-1$
	}

	/**
	 * method getBytes()
	 *
	 * This method takes each field within each group and composes them
	 * into one large, contiguous array of bytes.
	 *
	 * @return  Array of byte, or null if the record is empty
	 */
	public byte[] getBytes()
	{
		byte[] buffer = null, tempBuffer;
		int actualSize = 0;

			// The length is summed first so the buffer is sized exactly once; an empty record, or
			// one whose groups are all zero length, returns null rather than an empty array.
			actualSize = getLength();

		if (actualSize > 0)
		{
			// create a buffer large enough to hold the entire serialized record
			// pull from each group the packet and place into this array
			buffer = new byte[actualSize];
			int numOfGroups =  groups.size();
			PaymentechGroup tempGroup;
			int bufferOffset = 0;

				// Groups are written in insertion order, so the bytes follow the order of addGroup
				// calls; a null group added earlier throws a NullPointerException here (and
				// already in getLength).
				for (int index = 0; index < numOfGroups; index++)
			{
				tempGroup = (PaymentechGroup) (groups.elementAt(index));
				tempBuffer = tempGroup.getBytes();

				if (tempBuffer != null)
				{
					int startAt = 0;
					int forALengthOf = tempBuffer.length;

					// The offset advances only by bytes actually copied, so a group returning null
					// contributes nothing; this assumes each group's getBytes length matches its
					// getLength, otherwise the copy can overrun the buffer.
					System.arraycopy(tempBuffer, startAt, buffer, bufferOffset, forALengthOf);
					bufferOffset += forALengthOf;
				}
			}
		}
		else
			buffer = null;

		return buffer;
	}


	/**
	 * method getGroup()
	 * This method retrieves the PaymentechGroup at the given index.
	 *
	 * @param   index the group index
	 * @return  the group, or null if the index is out of range
	 */
	public PaymentechGroup getGroup(int index)
	{
		PaymentechGroup group = null;

		// Only the upper bound is checked, so a negative index reaches elementAt and throws
		// instead of returning null.
		if (index < groups.size())
			group = (PaymentechGroup)(groups.elementAt(index));

		return group;
	}

	/**
	 * method getLength()
	 * This method determines the length of the byte array making up this
	 * record. The length is obtained by summing the length of each group.
	 *
	 * @return  int
	 */
	public int getLength()
	{
		// iterate over all groups, getting the length of each one
		int numOfGroups = groups.size();
		PaymentechGroup tempGroup;
		int totalLength = 0;

		for (int index=0;index  < numOfGroups; index++)
		{
			tempGroup = (PaymentechGroup)groups.elementAt(index);
			totalLength += tempGroup.getLength();
		}
		return totalLength;
	}

	/**
	 * method locateFieldByNumber()
	 *
	 * This method's purpose is to retrieve a field from the record by the number
	 * used to identify it in a one based structure.  The number counts the
	 * fields across all groups in order.
	 *
	 * @param  fieldNumber The number associated with the desired field.
	 * @return  The desired field, or null if the field could not be found.
	 */
	public PaymentechField locateFieldByNumber(final int fieldNumber)
	{
		// Traverse the linear list of groups, skipping whole groups until the
		// group containing the requested field is reached.

		boolean done = false;

		// Field numbers are one based across all groups: with groups of 3 and 5 fields, field 5 is
		// in the second group at index 5 - 3 - 1 = 1.
		int fieldNum = fieldNumber;
		int index = 0, count = 0;
		int numOfGroups = numberOfGroups();
		int numOfFields = 0;
		PaymentechGroup group;
		PaymentechField field = null;

		// An empty record returns null without entering the loop.
		if (numOfGroups <= 0)
			done = true;

		while (!done)
		{
			group = getGroup(index);
			numOfFields = group.numberOfFields();

			// A field number of zero or less satisfies this test on the first group and asks for a
			// negative field index there.
			if (((count + numOfFields) >= fieldNum))
			{
				field = group.getField((fieldNum - count - 1));
				done = true;
			}
			else
			{
				++index;
				count += numOfFields;
			}

			if (!done)
			{
				// Running past the last group without a match leaves the result null.
				if (index >= numOfGroups)
					done = true;
			}
		}

		return field;
	}

	/**
	 * method numberOfGroups()
	 * This method returns the number of groups in this record.
	 *
	 * @return  int
	 */
	public int numberOfGroups()
	{
		return groups.size();
	}
}
