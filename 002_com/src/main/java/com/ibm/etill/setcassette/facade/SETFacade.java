/*
 * Bridges Java callers to native SET SDK routines that compose and process SET payment messages.
 * Each public wrapper runs the matching pre-composition hook on currentGSEM, calls the native
 * routine, and passes the return code to checkFatalError before returning it. ProcessMessage is
 * the exception to that order: it runs the extension manager after the native call. Setinit
 * refreshes supportedOIDs from the extension manager before native initialization.
 * composeBatchRequest selects one of four batch compose calls by method number.
 */
package com.ibm.etill.setcassette.facade;

import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.platform.MemoryPtr;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.extensions.GenericSETExtensionManager;
import com.ibm.etill.setcassette.parms.AuthReqParms;
import com.ibm.etill.setcassette.parms.AuthRevReqParms;
import com.ibm.etill.setcassette.parms.BatchAdminParms;
import com.ibm.etill.setcassette.parms.BatchMessageParms;
import com.ibm.etill.setcassette.parms.CardHolderMessageParms;
import com.ibm.etill.setcassette.parms.FlushCertCacheParms;
import com.ibm.etill.setcassette.parms.InqParms;
import com.ibm.etill.setcassette.parms.MOPReqParms;
import com.ibm.etill.setcassette.parms.PCertParms;
import com.ibm.etill.setcassette.parms.PResParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.parms.SendErrorParms;
import com.ibm.etill.setcassette.parms.ValidateCertificateParms;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
// SET API facade

public final class SETFacade 
{

	/**
	 * Static, so all SETFacade instances share this one lock object.
	 */
	public static Object 			SDKLock = new Object(); 	//Lock for access to the native SDK methods
	
	/**
	 * Extension manager whose hooks the wrapper methods run around the native calls; Setinit also
	 * reads its supported OIDs.
	 */
	public GenericSETExtensionManager currentGSEM = new GenericSETExtensionManager();
	
	/**
	 * Starts empty and is replaced, not added to, by Setinit with whatever the extension manager
	 * returns.
	 */
	public Vector			supportedOIDs = new Vector();

	public native int processMessage (ProcessMessageParms input1, SETMessageRecord input2);

	public native int verifyHOD (ProcessMessageParms parms,byte hodOrder[], short hodOrderLength, 
											int transactionAmount, int currency, 
											CardHolderMessageParms holderparms);

	public native void freePReqTrxParms (ProcessMessageParms input1);

	public native int composePInitRes (CardHolderMessageParms input1, SETMessageRecord input2);

	public native int composeMOSETPReq (MOPReqParms input1, SETMessageRecord input2);

	public native int composePRes (CardHolderMessageParms input1, SETMessageRecord input2);

	public native int composeBatchAdminReq(BatchAdminParms input1, SETMessageRecord input2);

	public native int composeAuthReq(AuthReqParms input1, SETMessageRecord input2);

	/**
	 * Private; reached from composeBatchRequest for method number 0x000b, where the capture
	 * extension hook runs first.
	 */
	private native int composeCaptureReq(BatchMessageParms input1, SETMessageRecord input2);

	public native int composePCert(PCertParms parms);
	
	public native int composeAuthRevReq(AuthRevReqParms input1, SETMessageRecord input2);
	
	/**
	 * Memory handles taken from the current platform when the facade is constructed.
	 */
	public MemoryPtr setapicp = PlatformCode.getMyPlatform().getMyMemoryPtr();
	public MemoryPtr transactionhandlercp = PlatformCode.getMyPlatform().getMyMemoryPtr();

	/**
	 * Both start as kMwNoFormat (0); the kMw constants below are the values these two fields can
	 * hold.
	 */
	public int ma_msgformat = kMwNoFormat;
	public int mc_msgformat = kMwNoFormat;
	public final static int kMwNoFormat               = 0x00000000;
	public final static int kMwBase64Encoded          = 0x00000001;
	public final static int kMwBase64EncodedChunks    = 0x00000002;
	public final static int kMwBase64EncodedPaddedChunks    = 0x00000003;


    /**
     * Chooses the extension hook and native compose call by methodNumber, and only the 0x000b hook
     * also receives output. For example, methodNumber 0x000f runs preCreditReq and then
     * composeCreditReq. Any other number calls nothing and leaves rc at -1, which checkFatalError
     * lets through, so the caller gets -1 back.
     */
    public int composeBatchRequest (BatchMessageParms parms, SETMessageRecord output, short methodNumber) 
    {
    	int rc = -1;
    	
    	switch (methodNumber) 
    	{
	    	case (short) 0x000b:
				// execute any pre-composition extensions
	    		currentGSEM.preCapReq(parms, output);
	    		// execute SDK
	    		rc = composeCaptureReq(parms, output);
				break;
			
			case (short) 0x000d:
				// execute any pre-composition extensions
	    		currentGSEM.preCapRevReq(parms);
				// execute SDK	    		
	    		rc = composeCapRevReq(parms, output);
				break;
			
			case (short) 0x000f:
				// execute any pre-composition extensions
				currentGSEM.preCreditReq(parms);
				// execute SDK
				rc = composeCreditReq(parms, output);
				break;
			
			case (short) 0x0011:
				// execute any pre-composition extensions
	    		currentGSEM.preCreditRevReq(parms);
				// execute SDK	    		
	    		rc = composeCreditRevReq(parms, output);
				break;
			
    	}
    	
    	// Runs after whichever branch was taken, so a listed SDK error code throws here instead of
    	// being returned.
    	checkFatalError(rc);
    	return rc;
    }
    
    public native int pruneSETDatabase(String databaseName);
    /**
     * These private batch natives are called only from the switch in composeBatchRequest.
     */
    private native int composeCapRevReq (BatchMessageParms parms, SETMessageRecord output);
    private native int composeCreditReq (BatchMessageParms parms, SETMessageRecord output);
    private native int composeCreditRevReq (BatchMessageParms parms, SETMessageRecord output);
    private native int composeSETErrorMsg(ProcessMessageParms parms, SETMessageRecord output);
	public native int obtainCertificates(ValidateCertificateParms parms);
	public native int verifyInquiry(InqParms input1);

	public native int sendSETError(SendErrorParms parms);

	public native int setinit (SetInitIO input1);

	public native int setcleanup ();

	public native int setTraceOn (SetInitIO input1);
	public native int setTraceOff (SetInitIO input1);
	public native int setTraceLevel1 ();
	public native int setTraceLevel2 ();
	public native int setTraceLevel3 ();
    
    /**
     * Unlike the Compose wrappers, this one runs extensions after the native call, and runs them
     * even when rc reports a failure. If rc is fatal, the exception is thrown only after the
     * extensions have processed the record.
     */
    public int ProcessMessage (ProcessMessageParms input1, SETMessageRecord input2) 
    {
    	int rc = -1;
        rc = processMessage(input1, input2);
        currentGSEM.processExtensions(input1, input2);
        checkFatalError(rc);
        return rc;
    }

	public native int flushCertCache(FlushCertCacheParms parms);

	/**
	 * Performs the same steps as the 0x000b branch of composeBatchRequest.
	 */
	private int ComposeCaptureReq (BatchMessageParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute any pre-composition extensions
		currentGSEM.preCapReq(parms, output);
		// execute SDK
		rc = composeCaptureReq(parms, output);
		checkFatalError(rc);
		return rc;
	}

	public int ComposePInitRes (CardHolderMessageParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute any pre-composition extensions
		currentGSEM.prePInitRes(parms, output);
		// execute SDK
		rc = composePInitRes(parms, output);
		checkFatalError(rc);
		return rc;
	}

	public int ComposePRes (PResParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute any pre-composition extensions
		currentGSEM.prePRes(parms, output);
		// execute SDK
		rc = composePRes(parms, output);
		checkFatalError(rc);
		return rc;
	}

	/**
	 * No extension hook runs for this message, only the native call and the fatal-error check.
	 */
	public int ComposeMOSETPReq (MOPReqParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute SDK
		rc = composeMOSETPReq(parms, output);
		checkFatalError(rc);
		return rc;
	}

	public int ComposeAuthReq (AuthReqParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute any pre-composition extensions
		currentGSEM.preAuthReq(parms, output);
		// execute SDK
		rc = composeAuthReq(parms, output);
		checkFatalError(rc);
		return rc;
    }

	public int ComposeAuthRevReq (AuthRevReqParms parms, SETMessageRecord output) 
	{
		int rc = -1;
		// execute any pre-composition extensions
		currentGSEM.preAuthRevReq(parms, output);
		// execute SDK	    		
		rc = composeAuthRevReq(parms, output);
		checkFatalError(rc);
		return rc;
	}

	/**
	 * Like ComposeMOSETPReq, this has no extension hook.
	 */
	public int ComposeSETErrorMsg (ProcessMessageParms parms, SETMessageRecord output)
	{
	    int rc = -1;
	    rc = composeSETErrorMsg(parms, output);
	    checkFatalError(rc);
	    return rc;
	}
	
	/**
	 * supportedOIDs is set before the native call, so it changes even if setinit then fails.
	 * setinit's return code is returned without going through checkFatalError.
	 */
	public int Setinit (SetInitIO inputoutput) 
    {
	   	supportedOIDs = currentGSEM.getSupportedOIDs();
		return setinit(inputoutput);
	}
    
    /**
     * Returns the native code directly, without the fatal-error check.
     */
    public int ObtainCertificates (ValidateCertificateParms parms) 
    {
    	return obtainCertificates(parms);
    }
    
	public void setOrderNumber (java.lang.String input)
	{
		this.orderNumber = input;
	}
	
	// Flat-file access errors reported by the SDK are fatal
	private void checkFatalError(int errorCode) 
	{
		// Example: 1008 throws ETillCassetteException, while -1 or any code not listed returns
		// normally and is left for the caller to inspect.
		switch (errorCode)
		{
			
			case 1008:
			case 1009:
			case 1006:
			case 1007:
			case 1010:
			case 1013:
				throw new ETillCassetteException("Could not access/modify SET flatfile");
			default:			
		}
	}
	
	/**
	 * Written only by setOrderNumber within this class.
	 */
	public java.lang.String orderNumber;
	
}
