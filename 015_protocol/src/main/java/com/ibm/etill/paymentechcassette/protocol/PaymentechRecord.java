package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

public class PaymentechRecord
{
	// Storage space for this record
	private final Vector groups = new Vector(100);

	// Convenience for the common values of FIELD_SEPARATOR
	// and FIELD_RECORD_SEP separators
	public static PaymentechField FIELD_SEPARATOR = null;
	public static PaymentechField RECORD_SEPARATOR = null;

	/**
	 * A failure here is logged, not rethrown, so both separators may stay null and the class still
	 * loads.
	 */
	static
	{
		try
		{
			FIELD_SEPARATOR = PaymentechFormatConstants.FIELD_SEP.
				copy(String.valueOf(' '));
			RECORD_SEPARATOR = 
				PaymentechFormatConstants.FIELD_RECORD_SEP.
				copy(String.valueOf('\r'));
		}
		catch (Throwable uhb)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("Paymentech",
					"PaymentechRecord unable to create static separators");
			}

			ErrorLog.logError("Paymentech", "9006", uhb);
		}
	}

	/**
	* Add a group to the record.<br>
	* @param value A paymentech group object
	*/
	public void addGroup(PaymentechGroup value)
	{
		if (Trace.isAnyoneTracing())
		{
			// Null groups are accepted and stored as is, so the trace guards against them.
			String gn = (value != null ? 
				Integer.toString(value.getGroupNumber()) : "null");
			Trace.traceDebug("Paymentech",
				"PaymentechRecord.addGroup: Number=" + gn);
		}

		groups.addElement(value);
	}

 	private static String Copyright()
	{
		return " Licensed Materials - Property of Example " +
			   "(c) Copyright Example Corporation 1997, 2001.  " +
			   "All Rights Reserved.   US Government Users " +
			   "Restricted Rights - Use, duplication or " +
			   " disclosure restricted by GSA ADP Schedule Contract " +
			   "with Example Corp.";
	}

	/**
	* Returns the record in a byte array form.
	* @return Returns a byte array byte form of the record
	*/
    public byte[] getBytes()
    {
		// Stays null when the total length is zero, so callers get null rather than an empty array
		// for an empty record.
		byte[] bb = (byte[]) null;
		int len = getLength();

		// Does the record contain data
		if (len > 0)
		{
			// Create the storage space
			bb = new byte[len];

			// For each group, append the group to the array
			int offset = 0;
			int gnum = groups.size();
			for (int i = 0; i < gnum; i++)
			{
				// Get each group and convert it to byte array form
				PaymentechGroup pg = (PaymentechGroup)groups.elementAt(i);
				// The copy assumes each group's bytes match its getLength(); longer data overruns
				// the array sized from getLength().
				byte[] groupdata = pg.getBytes();

				// If we have some data, then update the array
				if (groupdata != null)
				{
					int startAt = 0;
					int forALengthOf = groupdata.length;

					// Copy the data and position the insertion pointer
					System.arraycopy(groupdata, startAt,
						bb, offset, forALengthOf);
					offset += forALengthOf;
				}
			}
		}

		return bb;
    }

	/**
	* Get the group by using ordinal position
	* @param index The position of the group
	* @return A paymentech group object
	*/
	public PaymentechGroup getGroup(int index)
	{
		PaymentechGroup pg = null;

		// If the index is within the confines of this array
		// then retrieve the group object
		if (index < groups.size())
			pg = (PaymentechGroup) groups.elementAt(index);

		return pg;
	}

	/**
	* Get the length of the records
	* @return The committed length of the record
	*/
    public int getLength()
    {
		// Total number of characters for the record
		int gnum = groups.size();
		int totalChars = 0;

		// For each group, get its length and add it to the total
		for (int i = 0; i < gnum; i++)
		{
			// Get each group and retrieve its length
			PaymentechGroup pg = (PaymentechGroup)groups.elementAt(i);
			// A null group added through addGroup makes this throw, and so breaks getBytes() too.
			totalChars += pg.getLength();
		}

		return totalChars;
    }

	/**
	* Get a field by using its sequential number
	* @param fieldNumber The sequential number of the field
	* @return A paymentech field
	*/
	public PaymentechField locateFieldByNumber(int fieldNumber)
	{
		int fieldNum = fieldNumber;
		int count = 0;
		int index = 0;
		PaymentechField field = null;
		int numOfGroups = numberOfGroups();
		// An empty record skips the loop and returns null; a number past the last field also ends
		// with null.
		boolean done = (numOfGroups <= 0);

		// While there are groups, find the field
		while (!done)
		{
			// Get the group, and find out how many fields
			// it contains
			PaymentechGroup group = getGroup(index);
			int fldCount = group.numberOfFields();
			
			// Check to see if the field lies within this group
			if ((count + fldCount) >= fieldNum)
			{
				// We found it within the collection
				field = group.getField((fieldNum - count) - 1);
				done = true;
			}
			else
			{
				// Not yet at the correct index, so update
				// pointer and continue search
				index++;
				count += fldCount;
			}

			// If we have processed all the groups, stop here
			if (!done)
			{
				// Top value reached and did not find the
				// field number, so stop search
				if (index >= numOfGroups)
					done = true;
			}
		}

		return field;
	}

	/**
	* Get the number of groups of the record
	* @return The committed number of groups of the record
	*/
	public int numberOfGroups()
	{
		return groups.size();
	}
}
