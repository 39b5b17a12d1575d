/*
 * Holds an int handle whose zero value counts as null and whose text form is its decimal value.
 */
package com.ibm.etill.platform;

public class MemoryPtr
{
	int integerPtr;  

	static private String Copyright()
	{
		return " (c) Copyright Sample Software Group 1997, 1998.";
	}

	public boolean isMemoryPtrNull()
	{
		if (integerPtr == 0)
			return true;
		else
			return false;
	}
	public String toString()
	{
		return Integer.toString(integerPtr);
	}
}
