/*
 * Builds the two destination rows for one migrated SET batch, one in ETBATCH and one in
 * ETSETBATCH, sharing a unique key. The constructor takes merchant name, account number and batch
 * ID from a NewBatchItem and looks up the key in NewBatchItem.batchKeys. It derives the creation
 * time from that key according to OrgSETMessageRecord.srcTillVersion; state, status and close flag
 * are fixed values. insertNewRecord then runs the ETBATCH insert and, only if it succeeds, the
 * ETSETBATCH insert.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class NewBatch
{
	////////////////////////////////////////////////////////////////////////////////////
	//                            Database field definitions
	////////////////////////////////////////////////////////////////////////////////////

	public static final String BATCH                  = "ETBATCH";
		public static final String SETBATCH               = "ETSETBATCH";
	public static final String ETSETMESSAGES 			  = "ETSETMESSAGES";
	public static final String COL_UNIQUEKEY          = "UNIQUEKEY";
	public static final String COL_MERCHANTNAME       = "MERCHANTNAME";
	public static final String COL_ACCOUNTNUMBER      = "ACCOUNTNUMBER";
	public static final String COL_BATCHID            = "BATCHID";
	public static final String COL_CURRENTSTATE       = "CURRENTSTATE";
	public static final String COL_STATUS             = "STATUS";
	public static final String COL_TIMECREATED        = "TIMECREATED";
	public static final String COL_CLOSEALLOWED       = "CLOSEALLOWED";

		 private static final String COL_TIMERECEIVED       = "TIMERECEIVED";
		 /**
		  * Ninth ETBATCH column; insertNewRecord always binds the literal SET to it.
		  */
		 private static final String COL_PAYMENTTYPE        = "PAYMENTTYPE";


	//	Class Name : com.ibm.etill.migrate.dbdst.New Batch       
	private static String Copyright()                 	 			
	 {
	 	return " (c) Copyright IBM Corporation 1997, 1998.";   	 
	 }   

	////////////////////////////////////////////////////////////////////////////////////
	//                            SQL statements
	////////////////////////////////////////////////////////////////////////////////////

	private static  String sqlBatchCreate =
		 "INSERT INTO " + DBMigrate.getDstDBOwner() + "." + 
						BATCH + " ( " + COL_UNIQUEKEY +
		                "," + COL_MERCHANTNAME +
		                "," + COL_ACCOUNTNUMBER + 
		                "," + COL_BATCHID +
		                "," + COL_CURRENTSTATE +
		                "," + COL_STATUS + 
		                "," + COL_TIMECREATED +
		                "," + COL_CLOSEALLOWED +
					    "," + COL_PAYMENTTYPE +
					    ")" + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"; 

		/**
		 * Both SQL strings are static and built when the class is initialized, so
		 * DBMigrate.getDstDBOwner() must already return the destination owner before this class is
		 * first used; later changes to the owner do not affect them.
		 */
		private static  String sqlSETBatchCreate =
		    "INSERT INTO " + DBMigrate.getDstDBOwner() + "." + 
		                                     SETBATCH + " ( " + COL_UNIQUEKEY +
		                                                 "," + COL_CURRENTSTATE +
		                                                  ")" + "VALUES (?, ?)"; 

	////////////////////////////////////////////////////////////////////////////////////
	//                            Data 
	////////////////////////////////////////////////////////////////////////////////////

		private String  uniqueKey;
		private String  merchantName;
		private String  accountNumber;
	    private int     batchID;
	    private int     currentState;
	    private int     status;
	    private Timestamp timeCreated;
	    private int     closeAllowed;

		/**
		 * State written to ETSETBATCH; like currentState for ETBATCH it is always 4 after
		 * construction.
		 */
		private int	setBatchCurrentState;

	////////////////////////////////////////////////////////////////////////////////////
	//                        Public methods    
	////////////////////////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------	
	//  NewBatch
	//
	//  Constructs a new NewBatch.
	//----------------------------------------------------------------
		public NewBatch(NewBatchItem ift, Connection ieCon, String dstDBOwner)
		   throws MigException {
		try
		{
            merchantName    = ift.getMerchantName();
            accountNumber   = ift.getAccountNumber();
			batchID         = ift.getBatchID();
			currentState    = 4;
			// The lookup key joins merchant name, account number and the decimal text of batchID
			// with no separator, e.g. M1, A2 and 7 give M1A27.
			uniqueKey		= (String)NewBatchItem.batchKeys.get(merchantName + accountNumber + batchID);
			
				status = 0;

			// For source version 1 the key is parsed as a long and converted by
			// DBMigrate.getTimestamp; for version 0 it must be in Timestamp.valueOf format,
			// yyyy-mm-dd hh:mm:ss[.f...]; any other version leaves timeCreated null. A null or
			// unparsable key throws here and is reported as MigException below.
			if (OrgSETMessageRecord.srcTillVersion == 1)
			   timeCreated     = DBMigrate.getTimestamp(new Long(uniqueKey));
				else
				   if (OrgSETMessageRecord.srcTillVersion == 0) {
					  timeCreated     = Timestamp.valueOf(uniqueKey);
					  // Drops any fractional seconds from the parsed key.
					  timeCreated.setNanos(0);
					  }

				closeAllowed    = 0;
				setBatchCurrentState         = 4;			
			}
		catch (Exception e)
		{
			// Catches every exception, including NumberFormatException and
			// IllegalArgumentException from key parsing, and rethrows MigException without the
			// cause.
			System.out.println ("An error occurred while creating records for ETSETBatch");
			e.printStackTrace();
			throw new MigException ();
		} // catch
		return;
	} // NewBatch

	//----------------------------------------------------------------	
	//  insertNewRecord
	//
	//	Insert one record into the destination database.
	//----------------------------------------------------------------
	public void insertNewRecord(Connection dstCon) throws MigException
	{
 		PreparedStatement psS	= null ;

		// Create the batch item
		try
		{
			int	pos = 1;
			psS = dstCon.prepareStatement (sqlBatchCreate); 
			psS.clearParameters();

			psS.setString (pos++,  uniqueKey);
			psS.setString (pos++,  merchantName);
			psS.setString (pos++,  accountNumber);
			psS.setInt    (pos++,  batchID);
			psS.setInt    (pos++,  currentState);
			psS.setInt    (pos++,  status);
			psS.setTimestamp (pos++,  timeCreated); 
			psS.setInt    (pos++,  closeAllowed);
			
					psS.setString  (pos++,  "SET");
	 
			psS.executeUpdate();
			psS.close();
		} // try
		catch (Exception e)
		{
			System.out.println ("An error occurred while writing the eTill 1.2 database table ETBatch");
			e.printStackTrace();
			throw new MigException ();
		} // catch
		// Reached only when the ETBATCH insert succeeded, because the catch above always throws.
		try
		{
			int        pos = 1;
			psS = dstCon.prepareStatement (sqlSETBatchCreate); 
			psS.clearParameters();
			// Uses the same uniqueKey as the ETBATCH row just written.
			psS.setString (pos++,  uniqueKey);
			psS.setInt    (pos++,  setBatchCurrentState);
			psS.executeUpdate();
			psS.close();
		} // try
		catch (Exception e)
		{
			System.out.println ("An error occurred while writing the eTill 1.2 database table ETSETBatch");
			e.printStackTrace();
			throw new MigException ();
		} // catch
		return;
	} // insertNewRecord   
}
