/*
 * Refers to one SET message record either directly or by its unique key, and loads the record on
 * first demand when only the key is known.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;

/**************************************************************************
*
* Function:    SETMessageRecordPtr
*              
* Description: This class has a SETMessageRecord as it's instance
*				field.
**************************************************************************/
public final class 
SETMessageRecordPtr 
{
	SETMessageRecord msgRecord;
	String msgRecordPtr;

    private static String 
    Copyright()
    { 
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }

    /**************************************************************************
    **  CONSTRUCTOR of the SETMessageRecordPtr class
    **************************************************************************/
	public 
	SETMessageRecordPtr(SETMessageRecord parm)
	{
		this.msgRecord = parm;
		msgRecordPtr = parm.getUniqueKey();
	}

	public
	SETMessageRecordPtr(String parm)
	{
		msgRecord = null;
		msgRecordPtr = parm;
	}

	public synchronized SETMessageRecord
	getRecord() throws ETillAbortOperation	{
		// Loads only when a key is present and no record is held yet. A loaded record is kept for
		// later calls, and synchronized keeps two threads from loading at once. A null lookup
		// result is retried on the next call.
		if((msgRecordPtr != null) && (msgRecord == null))
			msgRecord = SETMessageRecord.retrieveSETMessageRecord(msgRecordPtr);
		return msgRecord;
	}

	public String getIndex()
	{
	    return msgRecordPtr;
	}

}
