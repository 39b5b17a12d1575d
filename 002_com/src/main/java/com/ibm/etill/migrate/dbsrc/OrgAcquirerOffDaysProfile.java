/*
 * Copies every row of the acquirer off-days table from the source schema into the destination, one
 * row at a time. setTableName must run first to choose the old or new table name, which is kept in
 * a static field shared by all instances. createNewRecords loads each row's columns into this
 * object's fields and then hands the object to NewAcquirerOffDaysProfile, which inserts it into
 * the destination schema.
 */
package com.ibm.etill.migrate.dbsrc;

import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbdst.NewAcquirerOffDaysProfile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class OrgAcquirerOffDaysProfile {
private static String Copyright() {
   return " (c) Copyright IBM Corporation 1997, 1998.";
}
 
   private static String myName = "AcquirerOffDaysProfile";
   private String AcquirerBIN;
   private String MerchantName;
   private String AcquirerBusinessID;
   /**
    * Year, Month and Day start at -1 and are replaced by the first row read; they are read with
    * getInt and no NULL check, so a SQL NULL becomes 0.
    */
   private int Year = -1;
   private int Month = -1;
   private int Day = -1;

   private static  final String MERCHANTNAME  = "MERCHANTNAME";
   private static  final String ACQUIRERBIN   = "ACQUIRERBIN";
   private static  final String ACQUIRERBUSINESSID = "ACQUIRERBUSINESSID";
   private static  final String YEAR  = "YEAR";
   private static  final String MONTH  = "MONTH";
   private static  final String DAY  = "DAY";

   /**
    * Stays null until setTableName is called; without that call the query names the table as the
    * text null.
    */
   private static String DaysOffConfigurationTable;

// prepare the table name for each database

public static void setTableName(boolean old)
{
      if (old)
	   DaysOffConfigurationTable = "NTACQOFFDAYS";
      else 
	   DaysOffConfigurationTable = "ETACQOFFDAYS";

}

public void createNewRecords(Connection srcConn,
				String schema1,
				Connection dstConn,
				String schema2 
				) throws MigException 
  {
	try
	{
		Statement srcStm = srcConn.createStatement();
		String srcSelectStmt = "SELECT * " + " FROM " +
					schema1 + "." + DaysOffConfigurationTable;


//  Returns a ResultSet object containing the results of 
//  executing the given SQL SELECT statement.

		ResultSet rs = srcStm.executeQuery(srcSelectStmt);

		// The fields are overwritten for each row, so the destination insert must happen before
		// the cursor moves on.
		boolean b = rs.next();	
		while(b){
		
			AcquirerBIN = rs.getString(ACQUIRERBIN);
			MerchantName = rs.getString(MERCHANTNAME);
			AcquirerBusinessID = rs.getString(ACQUIRERBUSINESSID);

			Year	= rs.getInt(YEAR);
			Month	= rs.getInt(MONTH);
			Day	= rs.getInt(DAY);

			new NewAcquirerOffDaysProfile(this).insertNewRecord(dstConn, schema2);

			b = rs.next();
		}
		
		srcStm.close();

	}
	catch(Exception e)
	{
		System.out.println("An error occurred while migrating table ETACQCFG");
		if(!(e instanceof MigException))
		   e.printStackTrace(); //debug
		throw new MigException();
	}
}
 
 
public String getAcquirerBIN(){
	return AcquirerBIN;
}

public String getMerchantName(){
	return MerchantName;
}


public String getAcquirerBusinessID(){
	return AcquirerBusinessID;
}

public int getYear(){
	return Year;
}

public int getMonth(){
	return Month;
}

public int getDay(){
	return Day;
}

}
