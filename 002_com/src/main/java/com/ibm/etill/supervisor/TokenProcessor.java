/*
 * Declares a contract for checking an expected input by index and handling an Integer session
 * token.
 */
package com.ibm.etill.supervisor;

import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.ReturnCodeStructure;

public interface TokenProcessor
{
	public ReturnCodeStructure validInput( int expectedInputIndex );
	/**
	 * Implementations may end processing by throwing ETillAbortOperation.
	 */
	public void processToken( Integer sessionToken ) throws ETillAbortOperation;
}
