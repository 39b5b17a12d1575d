/*
 * Turns one source acquirer profile record into a row of the owner-qualified ETACQCFG table. The
 * constructor copies the source values and finds the account number in
 * DBMigrate.accountNumHashTable under the merchant name, acquirer BIN and business ID joined with
 * no separator. It also derives the gateway protocol, a default read timeout and the SET profile
 * number. insertNewRecord then prepares an INSERT whose column and placeholder lists come from
 * getParameterLabelsAndValues, binds the two fixed columns itself, and lets setParameterValues
 * bind the rest from position 3 on. Nullable fields that are null are left out of both the column
 * list and the bindings.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgAcquirerProfile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NewAcquirerProfile
{
	////////////////////////////////////////////////////////////////
	//                       AcquirerProfile table    
	////////////////////////////////////////////////////////////////

	//	Class Name :  com.ibm.etill.migrate.dbdst.NewAcquirerProfile       
	private static String Copyright()                 	 			
                {
                	return " (c) Copyright IBM Corporation 1997, 1998.";   	 
                }   

	// This is a composite key - must be here mapped to the Account Number
	private String	  AccountNumber; 										  
	// This is a select criteria to select all the data for this ID    
	private String	  MerchantName;    									  
	// These are select criteria    
	private String	  AcquirerName;    								  
	private String	  SigningBrandID;    							  
	/**
	 * Integer rather than int so that null can be held; a null StartTime or StopTime drops that
	 * column and its placeholder from the insert.
	 */
	private Integer	         StartTime;    									  
	private Integer	         StopTime;    									  
	private String	 GatewayHostName; 									  
	/**
	 * The constructor reassigns GatewayPort, GatewayProtocol, MaxConnections, ReadTimeout, the
	 * three retry fields and AcquirerSETProfile for every instance, so these initial values never
	 * reach the database.
	 */
	private int           GatewayPort         = 8888;  							  
	private String	 GatewayProtocol  = "HTTP";    						  
	private int	          MaxConnections      = 1;  							  
	private int	         ReadTimeout          = -1;  						  
	private int	        MaxImmediateRetries   = -1;  						  
	private int	        DelayedRetryInterval  = -1;  						  
	private int	        MaxDelayedRetries     = -1;  						  
	/**
	 * Like StartTime, each of these four auth values is optional: null omits its column and its
	 * placeholder.
	 */
	private Integer	        AuthConfirmCode;  								  
	private Integer	        AuthConfirmIntervl;  								  
	private Integer	        AuthPendingCode;  								  
	private Integer	        AuthPendingIntervl;  								  
	/**
	 * Ends up as 3, 7 or 2, chosen at the end of the constructor from the source protocol and the
	 * sale-transactions flag.
	 */
	private int	       AcquirerSETProfile    = 2;  						  

	////////////////////////////////////////////////////////////////
	//                       PUBLIC MEMBERS     
	////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------	
	//  NewAcquirerProfile
	//
	//  Constructs a new NewAcquirerProfile.
	//----------------------------------------------------------------
	public NewAcquirerProfile (OrgAcquirerProfile OrgAcqPData) {

		// Set the values
		AccountNumber = (String) DBMigrate.accountNumHashTable.get(
						OrgAcqPData.getMerchantName() + OrgAcqPData.getAcquirerBIN() + OrgAcqPData.getAcquirerBusinessID());
		// The key used for AccountNumber just above joins the three parts with no separator, so it
		// must match exactly the form of the keys held in accountNumHashTable.
		MerchantName       = OrgAcqPData.getMerchantName();
		AcquirerName       = OrgAcqPData.getAcquirerName();
		SigningBrandID     = OrgAcqPData.getSigningBrandID();
		StartTime          = OrgAcqPData.getStartTime();
		StopTime           = OrgAcqPData.getStopTime();
		GatewayHostName    = OrgAcqPData.getGatewayHostName();
		GatewayPort        = OrgAcqPData.getGatewayPort();

		String gwprot;
		// gwprot keeps the source protocol for the SET profile choice below; compareTo needs it
		// non-null, so a null protocol from the source throws NullPointerException here. HTTPALT1
		// is stored as HTTP, and any other value is copied as is.
		if((gwprot = OrgAcqPData.getGatewayProtocol()).compareTo("HTTPALT1") == 0) {
			GatewayProtocol    = "HTTP";
			}
		else {
			GatewayProtocol    = gwprot;
			}             

		MaxConnections     = OrgAcqPData.getMaxConnections();
		ReadTimeout        = OrgAcqPData.getReadTimeout();

		// Only an exact 0 is replaced, by 60 seconds, with a console warning naming the merchant
		// and account; negative or other values pass through unchanged.
		if(ReadTimeout == 0) {
			ReadTimeout = 60;
			System.out.println ("Warning: Assigned 60s to ReadTimeout in Acquirer Profile table entry\n" +
				                "         for Merchant " + MerchantName + " and Account " + AccountNumber + ".\n" +
								"         You can change it to other values after migration.");
			}

		MaxImmediateRetries   = OrgAcqPData.getMaxImmediateRetries();
		DelayedRetryInterval  = OrgAcqPData.getDelayedRetryInterval();
		MaxDelayedRetries     = OrgAcqPData.getMaxDelayedRetries();

		AuthConfirmCode    = OrgAcqPData.getAuthConfirmCode();
		AuthConfirmIntervl = OrgAcqPData.getAuthConfirmIntervl();
		AuthPendingCode    = OrgAcqPData.getAuthPendingCode();
		AuthPendingIntervl = OrgAcqPData.getAuthPendingIntervl(); 

		// The test uses gwprot because GatewayProtocol was already rewritten from HTTPALT1 to HTTP
		// above. HTTPALT1 gives profile 3 whatever the sale flag is; otherwise a
		// getSaleTransactions value of 1 gives 7 and any other value gives 2, e.g. protocol HTTP
		// with sale flag 0 gives 2.
		if(gwprot.compareTo("HTTPALT1") == 0) {
			AcquirerSETProfile = 3;
			}
		else {   
			if(OrgAcqPData.getSaleTransactions() == 1) {
				AcquirerSETProfile    = 7;
				}
			else {
				AcquirerSETProfile    = 2;
				}
			}
	}

	//----------------------------------------------------------------	
	//  insertNewRecord
	//
	//	Insert one record into the destination database.
	//----------------------------------------------------------------
	public void insertNewRecord(Connection dstCon, String dstDBOwner) throws MigException         			    															   
	{ 
		PreparedStatement psS = null;
		String      sqlCommand;
		// Build string
		sqlCommand = CreateInsertIntoPreparedStatement (dstDBOwner);
		try {
			psS  = dstCon.prepareStatement(sqlCommand);
			psS.setString(1, MerchantName);
			psS.setString(2, AccountNumber);

			// Positions 1 and 2 are always MERCHANTNAME and ACCOUNTNUMBER, matching the fixed
			// start of the INSERT built by CreateInsertIntoPreparedStatement, so the optional
			// bindings begin at 3.
			int pos = 3;

			// setParameterValues returns the position after the last one it bound, e.g. 20 when
			// all seventeen values are present.
			pos = setParameterValues (psS, pos);
			psS.executeUpdate();
			psS.close();
		} // try  
		catch (SQLException sqle) {
			// Any SQLException from preparing or executing is printed with the table name and
			// rethrown as a MigException that carries no message or cause.
			System.out.println ("An error occurred while writing the eTill 1.2 database table " + AcquirerConfigurationTable);
			sqle.printStackTrace();
			throw new MigException ();
		} // catch
		return;
	} // insertNewRecord


	/////////////////////////////////////////////////////////////////
	//                         PRIVATE MEMBERS     
	/////////////////////////////////////////////////////////////////
	//----------------------------------------------------------------	
	//  CreateInsertIntoPreparedStatement
	//
	//	Create the command needed will all the probpositions set for 
	//  the call to setParameterValues(). Format is: (EX for ETILL12.ERSCONFIG table)
	//     "INSERT INTO ETILL12.ERSCONFIG (EXEMPLARIDENTIFIER,TIMEVALIDATIONON) VALUES ( ?,?)";
	//----------------------------------------------------------------
	private String CreateInsertIntoPreparedStatement (String dstDBOwner)
	{ 
		String[] labelsAndValues = null;
		String  fieldName; 
		String  fieldValue; 

		String sqlString = new String ();  
		// get columns names                      
		labelsAndValues = getParameterLabelsAndValues (); 

		// get values   
		// first do start of string, including constant fields 
		fieldName  = new String ();  
		fieldValue = new String ();  
		// Each list from getParameterLabelsAndValues has its trailing comma already removed, so a
		// leading comma is added here to join it after ACCOUNTNUMBER and after the two fixed
		// placeholders.
		if (labelsAndValues[0] != null && labelsAndValues[1] != null)
		{
			fieldName  = new StringBuffer(",").append (labelsAndValues[0]).toString();  
			fieldValue = new StringBuffer(",").append (labelsAndValues[1]).toString();  
		} 

		// Example with AcquirerName, SigningBrandID, StartTime, StopTime, GatewayHostName and the
		// four auth values all null and owner OWNER: INSERT INTO OWNER.ETACQCFG (MERCHANTNAME,
		// ACCOUNTNUMBER,GATEWAYPORT,GATEWAYPROTOCOL,MAXCONNECTIONS,READTIMEOUT,MAXIMMEDRETRIES,DELAYRETRYINTERVL,MAXDELAYEDRETRIES,SETPROFILE)
		// VALUES ( ?, ? ,?,?,?,?,?,?,?,? ) with ten placeholders in all.
		sqlString = new StringBuffer("INSERT INTO ").append(dstDBOwner).append(".").append (AcquirerConfigurationTable)
									.append (" (").append (MERCHANTNAME).append (", ").append (ACCOUNTNUMBER)
									.append (fieldName).append (") VALUES ( ?, ? ").append (fieldValue)
									.append (" )").toString();

		return sqlString; 
	} // CreateInsertIntoPreparedStatement 

	// Create the column names and positions

	private String[] getParameterLabelsAndValues ()
	{
		// Add the fields as aeach one must be tested 
		String fieldNameTemp  = new String ();  
		String fieldValueTemp = new String ();  
		// Element 0 collects column names and element 1 the matching placeholders; every included
		// column appends its name plus a comma and one "?," so the two lists always have equal
		// counts.
		String[] fieldNameValue = new String [2];

		// 1

		if (AcquirerName != null)
		{  
			fieldNameTemp += ACQUIRERNAME + ",";   
			fieldValueTemp += "?,"; 
		} // not null
		// 2 

		if (SigningBrandID    != null)
		{  
			fieldNameTemp  += SIGNINGBRANDID + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 3 
		if (StartTime != null)
		{  
			fieldNameTemp  += STARTTIME + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 4 
		if (StopTime != null)
		{  
			fieldNameTemp  += STOPTIME + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 5 
		if (GatewayHostName != null)
		{  
			fieldNameTemp  += GATEWAYHOSTNAME + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 6 
		fieldNameTemp  += GATEWAYPORT + ",";   
		// GATEWAYPORT, the five counters below and SETPROFILE are added without a test because
		// their fields are primitive ints with no null state.
		fieldValueTemp += "?,"; 

		// 7 
		if (GatewayProtocol != null)
		{  
			fieldNameTemp  += GATEWAYPROTOCOL + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 8 - 12
		fieldNameTemp  += MAXCONNECTIONS + "," + READTIMEOUT + "," + 
						MAXIMMEDIATERETRIES + "," + DELAYEDRETRYINTERVAL + "," + 
		                         MAXDELAYEDRETRIES + ",";   

		// Five placeholders for the five columns just above; the columns are named by the
		// constants' values, e.g. MAXIMMEDIATERETRIES writes to the column MAXIMMEDRETRIES.
		fieldValueTemp += "?,?,?,?,?,"; 

		// 13 
		if (AuthConfirmCode != null)
		{  
			fieldNameTemp  += AUTHCONFIRMCODE + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 14 
		if (AuthConfirmIntervl  != null)
		{  
			fieldNameTemp  += AUTHCONFIRMINTERVL + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 15 
		if (AuthPendingCode  != null)
		{  
			fieldNameTemp  += AUTHPENDINGCODE + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 16 
		if (AuthPendingIntervl  != null)
		{  
			fieldNameTemp  += AUTHPENDINGINTERVL  + ",";   
			fieldValueTemp += "?,"; 
		} // not null

		// 17   
		fieldNameTemp  += SETPROFILE + ",";   
		fieldValueTemp += "?,"; 

		// Remove a trailing comma
		// Check for no fields here - won't really create the active string below
		if (fieldNameTemp  != null && fieldNameTemp.length() > 0)  	                     								  
		{ 
			// Drops the final comma, e.g. "GATEWAYPORT,SETPROFILE," becomes
			// "GATEWAYPORT,SETPROFILE". At least seven columns are appended unconditionally, so
			// this branch is taken for every instance.
			fieldNameValue[0] = fieldNameTemp.substring(0,fieldNameTemp.length() - 1);
			fieldNameValue[1] = fieldValueTemp.substring(0,fieldValueTemp.length() - 1);
		} // length
		else
		{
			fieldNameValue[0]  = null;
			fieldNameValue[1]  = null;
		}
		return fieldNameValue;

	}  //  getParameterLabelsAndValues


	//----------------------------------------------------------------	
	//  setParameterValues
	//
	//	Set all the fields that have values. The same check is used
	//  here that was used to create the insert string. If this is
	//  changed, check both methods.
	//----------------------------------------------------------------
	private int  setParameterValues (PreparedStatement psS, int pos)
	{

		// 1   
		try {
			// Binds in exactly the order and with exactly the null tests of
			// getParameterLabelsAndValues; pos advances only when a value is bound, so with
			// AcquirerName null and SigningBrandID set, SigningBrandID goes to position 3.
			if (AcquirerName != null)
			{  
				psS.setString (pos++, AcquirerName);
			} // not null

			// 2    
			if (SigningBrandID != null)
			{  
				psS.setString (pos++, SigningBrandID);
			} // not null


			// 3 

			if (StartTime != null)
			{  
				// StartTime is unboxed here; the null test above keeps intValue from throwing.
				psS.setInt(pos++, StartTime.intValue ());
			} // not null

			// 4 
			if (StopTime != null)
			{  
				psS.setInt(pos++, StopTime.intValue ());
			} // not null

			// 5 
			if (GatewayHostName != null)
			{  
				psS.setString (pos++, GatewayHostName);
			} // not null

			// 6 
			psS.setInt(pos++, GatewayPort);

			// 7 
			if (GatewayProtocol != null)
			{  
				psS.setString (pos++, GatewayProtocol);
			} // not null

			// 8 
			psS.setInt(pos++, MaxConnections);

			// 9 
			psS.setInt(pos++, ReadTimeout);

			// 10 
			psS.setInt(pos++,  MaxImmediateRetries);

			// 11 
			psS.setInt(pos++, DelayedRetryInterval);

			// 12        
			psS.setInt(pos++, MaxDelayedRetries);

			// 13 
			if (AuthConfirmCode != null)
			{  
				psS.setInt(pos++, AuthConfirmCode.intValue ());
			} // not null

			// 14 
			if (AuthConfirmIntervl != null)
			{  
				psS.setInt(pos++, AuthConfirmIntervl.intValue ());
			} 

			// 15 
			if (AuthPendingCode != null)
			{  
				psS.setInt(pos++, AuthPendingCode.intValue ());
			} // not null

			// 16 
			if (AuthPendingIntervl != null)
			{  
				psS.setInt(pos++, AuthPendingIntervl.intValue ());
			} 

			// 17   
			psS.setInt(pos++, AcquirerSETProfile);
		} // try
		catch (SQLException e) {
		} // catch
		// pos now points one past the last bound placeholder: starting at 3, all seventeen values
		// give 20, and only the seven always-bound ints give 10.
		return pos;
	} // setParameterValues

	/////////////////////////////////////////////////////////////////
	//                             Table names and fields to access DB  
	/////////////////////////////////////////////////////////////////
	//----------------------------------------------------------------	
	//  Table information    
	//----------------------------------------------------------------
	private static final String 	AcquirerConfigurationTable = "ETACQCFG";

	private static final String      ACCOUNTNUMBER         = "ACCOUNTNUMBER";
	private static final String      MERCHANTNAME          = "MERCHANTNAME"  ; 
	private static final String      ACQUIRERNAME          = "ACQUIRERNAME"  ;  
	private static final String      SIGNINGBRANDID        = "SIGNINGBRANDID"  ; 
	private static final String      STARTTIME             = "STARTTIME" ;   
	private static final String      STOPTIME              = "STOPTIME"  ;   
	private static final String      GATEWAYHOSTNAME       = "GATEWAYHOSTNAME"  ; 
	private static final String      GATEWAYPORT           = "GATEWAYPORT"  ; 
	private static final String      GATEWAYPROTOCOL       = "GATEWAYPROTOCOL"  ; 
	private static final String      MAXCONNECTIONS        = "MAXCONNECTIONS"  ; 
	private static final String      READTIMEOUT           = "READTIMEOUT"  ; 
	/**
	 * These values are the table's own column spellings, which differ from the constant names for
	 * this entry and the next.
	 */
	private static final String      MAXIMMEDIATERETRIES   = "MAXIMMEDRETRIES"  ;
	private static final String      DELAYEDRETRYINTERVAL  = "DELAYRETRYINTERVL"  ;
	private static final String      MAXDELAYEDRETRIES     = "MAXDELAYEDRETRIES"  ; 
	private static final String      AUTHCONFIRMCODE       = "AUTHCONFIRMCODE"  ;                                       
	private static final String      AUTHCONFIRMINTERVL    = "AUTHCONFIRMINTERVL"  ; 
	private static final String      AUTHPENDINGCODE       = "AUTHPENDINGCODE"  ; 
	private static final String      AUTHPENDINGINTERVL    = "AUTHPENDINGINTERVL"  ;
	private static final String      SETPROFILE            = "SETPROFILE"  ; 
}  // NewAcquirerProfile
