package com.ibm.etill.framework.payapi;

/**
ETillAbortOperation objects hold the return code structure which will be returned to the caller.
 */
public final class ETillAbortOperation extends Exception
{
	/**
	 * Public and not final, so callers can replace the structure after construction.
	 */
	public ReturnCodeStructure returnStructure;

   private static String Copyright()
   {
      return( " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems." );
   }
 
/**
Constructs a ETillAbortOperation
<P>
@param  pRC	the primary return code
@param	sRC	the secondary return code
*/
  public ETillAbortOperation(short pRC, short sRC)
  {
		super();
		returnStructure = new ReturnCodeStructure(pRC, sRC);
  }
/**
Constructs a ETillAbortOperation
<P>
@param  pRC	the primary return code
@param	sRC	the secondary return code
@param	localizedMessage	the detail message
*/
  public ETillAbortOperation(short pRC, short sRC, String localizedMessage)
  {
		super(localizedMessage);
		returnStructure = new ReturnCodeStructure(pRC, sRC);
  }

/**
Constructs a ETillAbortOperation
<P>
@param  structure	The Return Code Structure led to this exception
*/
 public ETillAbortOperation(ReturnCodeStructure structure)
 {
		super();
		// The structure is stored as given; a null one makes the return code getters and toString
		// throw.
		returnStructure = structure;
	}


/**
Constructs a ETillAbortOperation with default return codes
*/
 public ETillAbortOperation()
 {
	 super();
   // With no codes given, primary 13 and secondary 4 are used.
   returnStructure = new ReturnCodeStructure((short) 13, (short) 4);
 }

/**
Returns the return code structure.
<P>
@return Return code structure
*/
 public ReturnCodeStructure getReturnCodeStructure()
 {
		return returnStructure;
	}

/**
Returns the primary return code.
<P>
@return Return code
*/
 public short getPrimaryRC()
 {
		return (returnStructure.getPrimaryRC()).getReturnCode();
	}

/**
Returns the secondary return code.
<P>
@return Return code
*/
 public short getSecondaryRC()
 {
		return (returnStructure.getSecondaryRC()).getReturnCode();
	}

/**
Returns a string representation of this object
<P>
@return the string
*/
 public String toString()
 {
	 // Adds both return codes to the usual exception text, for example "... (prc=14,0)".
	 return super.toString()+" (prc="+returnStructure.getPrimaryRC().getReturnCode()+","
	  	+returnStructure.getSecondaryRC().getReturnCode()+")";
 }
}
