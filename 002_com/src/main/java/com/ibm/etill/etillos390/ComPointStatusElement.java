package com.ibm.etill.etillos390;

import com.ibm.etill.io.ComPoint;
import com.ibm.etill.log.Trace;

/**
 * Vector element class for communications
 * @see ComPoint
 */

public final class ComPointStatusElement
{
	private static String Copyright ()
	{
		return " (c) Copyright IBM Corporation 1997, 1998.";
	}

	private ComPoint comPoint;
	private int status = 2;

	/**
	 * The status passed in replaces the field default of 2, so that default never survives
	 * construction. Tracing calls toString on cPoint, so a null point fails only while tracing is
	 * on.
	 */
	public ComPointStatusElement(ComPoint cPoint, int stat)
	{
		comPoint = cPoint;
		status = stat;
		if (Trace.tracing())
			Trace.trace("ComPointStatusElement: comPoint=" + comPoint.toString() + " status=" + status);
	}

	/**
	 * Return the communications point.
	 */
	public ComPoint getComPoint()
	{
		return comPoint;
	}

	/**
	 * Return the status.
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Set the status.
	 */
	public void setStatus(int stat)
	{
		status = stat;
	}
}
