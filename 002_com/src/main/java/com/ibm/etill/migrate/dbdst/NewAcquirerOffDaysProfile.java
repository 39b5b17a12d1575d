package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgAcquirerOffDaysProfile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds one ETACQOFFDAYS row from one source off-day record; the account number is not copied
 * from the source but resolved through DBMigrate.accountNumHashTable.
 */
public class NewAcquirerOffDaysProfile
{
	////////////////////////////////////////////////////////////////
	//                       AcquirerOffDaysProfile table    
	////////////////////////////////////////////////////////////////

	//	Class Name :  com.ibm.etill.migrate.dbdst.New Acquirer Off Days Profile       
	private static String Copyright()                 	 			
	 {
	 	return " (c) Copyright IBM Corporation 1997, 1998.";   	 
	 }   

	/**
	 * Not referenced by any method shown in this class.
	 */
	private static String 		   myName = "AcquirerOffDaysProfile";  		// String for this class  

	////////////////////////////////////////////////////////////////
	//                           Data   
	////////////////////////////////////////////////////////////////

	// This is a composite key - must be here mapped to the Account Number
	private String	  AccountNumber;    

	// This is a select criteria to select all the date for this ID    
	private String	  MerchantName;    

	// These are date components (yyyy/mm/dd)


	// This is the year, ex. 1998                                              	 
	private int	Year        = -1;  									  

	// This is the month, 1-12   
	private int	Month        = -1;  									  

	// This is the day, 1-31   
	private int	Day          = -1;  									  


	////////////////////////////////////////////////////////////////
	//                       PUBLIC MEMBERS     
	////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------	
	//  NewAcquirerOffDaysProfile
	//
	//  Constructs a new NewAcquirerOffDaysProfile.
	//----------------------------------------------------------------
	public NewAcquirerOffDaysProfile(OrgAcquirerOffDaysProfile OrgAcqOfftData) {

		// Set the values
		AccountNumber = (String) DBMigrate.accountNumHashTable.get(
					   OrgAcqOfftData.getMerchantName() + OrgAcqOfftData.getAcquirerBIN() + OrgAcqOfftData.getAcquirerBusinessID()); 
		// The merchant name goes in both as the lookup key prefix above and as its own column; the
		// hash table lookup yields null when no entry matches that merchant, BIN and business ID
		// concatenation, and that null is later bound as ACCOUNTNUMBER.
		MerchantName = OrgAcqOfftData.getMerchantName();
		// Year, month and day are copied as given, so the -1 field defaults never reach the
		// database from this constructor.
		Year         = OrgAcqOfftData.getYear();
		Month        = OrgAcqOfftData.getMonth();
		Day          = OrgAcqOfftData.getDay();            
		
	}   	 // NewAcquirerOffDaysProfile


	//----------------------------------------------------------------	
	//  insertNewRecord
	//
	//	Insert one record into the destination database.
	//----------------------------------------------------------------
	public void insertNewRecord(Connection dstCon, String dstDBOwner) throws MigException         			    															   
	{ 
		// Build string
		String sqlCommand = CreateInsertIntoPreparedStatement (dstDBOwner);
		PreparedStatement psS= null;
		try
		{
			// Parameter order here must match the column order built in
			// CreateInsertIntoPreparedStatement: merchant, account, year, month, day.
			psS = dstCon.prepareStatement (sqlCommand);
			psS.setString(1,MerchantName);
			psS.setString(2, AccountNumber);
			psS.setInt(3, Year);
			psS.setInt(4, Month);
			psS.setInt(5,Day );

			psS.executeUpdate();
			// Close is reached only on success; an SQLException from execute leaves the statement
			// open.
			psS.close();
		} // try  
		catch (SQLException sqle)
		{
			// The message names ETACQCFGOFFDAYS, while the statement writes
			// DaysOffConfigurationTable.
			System.out.println ("An error occurred while writing the eTill 1.2 database table ETACQCFGOFFDAYS");
			sqle.printStackTrace();
			throw new MigException ();
		} // catch
		return;
	} // insertNewRecord


	/////////////////////////////////////////////////////////////////
	//                                   PRIVATE MEMBERS     
	/////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------	
	//  CreateInsertIntoPreparedStatement
	//
	//	Create the insert command with one placeholder per column.
	//----------------------------------------------------------------
	private String CreateInsertIntoPreparedStatement (String dstDBOwner)
	{
		// Owner and table name are concatenated into the SQL text, so dstDBOwner must be a plain
		// schema name; only the five values are bound as parameters.
		return new StringBuffer ("INSERT INTO ").append(dstDBOwner).append(".").append (DaysOffConfigurationTable)
							.append (" (").append (MERCHANTNAME).append (", ").append (ACCOUNTNUMBER)
							.append (", ").append (YEAR).append (", ").append (MONTH)
							.append (", ").append (DAY).append (") VALUES ( ?, ?, ?, ?, ? )").toString();


	} // CreateInsertIntoPreparedStatement 

	/////////////////////////////////////////////////////////////////
	//                             Data to access DB  
	/////////////////////////////////////////////////////////////////


	//----------------------------------------------------------------	
	//  Table information    
	//----------------------------------------------------------------
	private static final String 	DaysOffConfigurationTable = "ETACQOFFDAYS";
	private static final String      MERCHANTNAME    = "MERCHANTNAME";
	private static final String      ACCOUNTNUMBER    = "ACCOUNTNUMBER" ;
	private static final String      YEAR   = "YEAR"  ;
	private static final String      MONTH     = "MONTH"   ; 
	private static final String      DAY    = "DAY"   ;

}  // NewAcquirerOffDaysProfile
