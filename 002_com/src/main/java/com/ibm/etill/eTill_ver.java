/*
 * Prints the product name string from Version, plus a line break, to standard output; an
 * IOException while writing is reported through System.out instead.
 */
package com.ibm.etill;

import com.ibm.etill.log.Version;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class eTill_ver
	{
	private static String Copyright()
        	{
                return " (c) Copyright Example Vendor 1997, 1998.";
                }


	public static void main (String argv[])
		{
		try
			{
			BufferedWriter stdout = new BufferedWriter(
						new OutputStreamWriter(System.out));
			stdout.write(Version.getProductNameString());
			stdout.newLine();
			// The BufferedWriter is never closed, so without this flush the buffered text would
			// not reach standard output.
			stdout.flush();
			}
		catch (IOException e)
			{
			System.out.println(e+" attempting to write eTill version");
			}
		}
	}
