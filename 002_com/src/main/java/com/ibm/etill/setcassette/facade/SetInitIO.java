/*
 * Collects the SET database, certificate database, hardware crypto and PDU path settings into
 * public string fields, read once from the SETProfile configuration record when the object is
 * constructed. SETFacade passes the object to its native setinit and trace-control calls. Each
 * flat-file path and the PDU path are run through checkPath so that they end with the platform
 * file separator. A missing path leaves its field null.
 */
package com.ibm.etill.setcassette.facade;

import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.config.SETProfile;
import com.ibm.etill.supervisor.Supervisor;

/**
 * This is a struct that is passed into SDK.
 */
public final class SetInitIO 
{
	//constructor
	public SetInitIO () 
	{		

		SETProfile configRecord 	= 	SETProfile.getConfigRecord();			
	     
	    this.sdkVer  					= configRecord.getSETDBName();							
    	this.sdkOss  					= configRecord.getSETDBOwner();		
    	this.sdkRel  					= configRecord.getSETDBPUID();					
    	this.sdkMod  					= configRecord.getSETDBPassword();				
    	
    	temp = configRecord.getSETFlatFilePath();
    	// sdkTyp stays null when the profile has no SET flat-file path; checkPath would throw on a
    	// null argument, because it calls trim.
    	if ( temp != null)
			this.sdkTyp = checkPath(temp);	
    	
    	this.sdkDBT						=	configRecord.getSETDBTYPE();			
    	
    	this.cmsNme						=	configRecord.getCertPassword();		
    	this.cmsVer						= 	configRecord.getCertDBName();		
    	this.cmsOss						=	configRecord.getCertDBOwner();		
    	this.cmsRel						=	configRecord.getCertDBUID();		
    	this.cmsMod						= 	configRecord.getCertDBPassword();	
    	this.temp                      	=   configRecord.getCertFlatFilePath();
    //ensure there is a separator
       	if ( temp != null )		
			this.cmsTyp     			= 	checkPath(temp);	    	
    	
    	this.cmsDBT						=	configRecord.getCertDBType();	
    	
    	this.hcRel						=	configRecord.getHardwareCryptoID(); 		
    	this.hcMod						=	configRecord.getHardwareCryptoPassword();
    	
	   	// temp is reused as scratch, so after construction it holds the eTill.pduPath property
	   	// value or null.
	   	this.temp = System.getProperty("eTill.pduPath");
	   	if (temp != null)
	   	{
	   		pduPath = checkPath(temp);
	   	}


	    // The password values copied above (sdkMod, cmsNme, cmsMod, hcMod) are left out of the
	    // trace.
	    if (Trace.tracing()) 
	    {
			Trace.trace("SetInitIO : SET Database Type    is "+sdkDBT);
			Trace.trace("SetInitIO : SET Database Name    is "+sdkVer);
			Trace.trace("SetInitIO : SET Database Owner   is "+sdkOss);
			Trace.trace("SetInitIO : SET Database UserID  is "+sdkRel);
			Trace.trace("SetInitIO : SET FlatFile Path    is "+sdkTyp);

			Trace.trace("SetInitIO : Cert Database Type   is "+cmsDBT);
			Trace.trace("SetInitIO : Cert Database Name   is "+cmsVer);
			Trace.trace("SetInitIO : Cert Database Owner  is "+cmsOss);
			Trace.trace("SetInitIO : Cert Database UserID is "+cmsRel);
			Trace.trace("SetInitIO : Cert FlatFile Path   is "+cmsTyp);

			Trace.trace("SetInitIO : HC UserID            is "+hcRel);
	    }
	    
	}
	
	/**
	 * Trims the path and appends the OS specific file separator if it is missing.
	 * @param pathIN path to be checked
	 * @return OS specific path
	 */
	private String checkPath(String pathIN)
	{
		String path = pathIN.trim();
		// Example with "/" as the separator: " /opt/set " trims to "/opt/set" and becomes
		// "/opt/set/", while "/opt/set/" is returned unchanged.
		if ( !path.endsWith(System.getProperty("file.separator")))
			path =  path + System.getProperty("file.separator");
		return path;
	}
		
	//types
    public final static String 	SWIdent_printableString 	= "IBM Payment Server Version 1.2";
	public String           	swident                     = SWIdent_printableString;
	
	public String 				sdkVer;	
	public String 				sdkOss;
	public String 				sdkRel;
	public String 				sdkMod;
	public String 				sdkTyp;
	public String 				sdkDBT;
	
	public String 				cmsNme;
	public String 				cmsVer;
	public String 				cmsOss;
	public String 				cmsRel;
	public String 				cmsMod;
	public String 				cmsTyp;
	public String 				cmsDBT;

	public String 				hcRel;
	public String 				hcMod;	
    
	/**
	 * Not set by the constructor, so it stays null unless a caller assigns it; the same holds for
	 * sdkTracePath and enableTrace.
	 */
	public String 				swident_printstring;
	
	public String 				sdkTracePath;
	public String				enableTrace;
	public String				pduPath;
	/**
	 * Copied from Supervisor.complianceMode when the object is created.
	 */
	public boolean				compliance = Supervisor.complianceMode;

	public String 				temp;
	
}
