/*
 * Migrates the brand configuration table from the source schema to the destination schema, with
 * one destination insert per source row. setTableName stores the source table name in a static
 * field and must be called before createNewRecords. The method then loads each row into this
 * object's fields and hands the object to NewBrandProfile while it holds that row.
 */
package com.ibm.etill.migrate.dbsrc;

import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbdst.NewBrandProfile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class OrgBrandProfile {

private static String Copyright() {
   return " (c) Copyright IBM Corporation 1997, 1998.";
}
 
   private String acquirerBIN;

   private String merchantName;
   private String acquirerBusinessID;
   private String merchantID;
   private String brandID;
   private String brandURL;
   private String terminalID;
   /**
    * haveCert starts as 0 through shortFalse and is replaced by the HAVECERT column of each row;
    * getShort also yields 0 for a NULL HAVECERT.
    */
   private short shortFalse=0;
   private short haveCert=shortFalse;
   private Integer chainNum;
   private Integer storeNum;
   private Integer agentNum;

   private static  final String ACQUIRERBIN  	       = "ACQUIRERBIN";
   private static  final String MERCHANTNAME  	       = "MERCHANTNAME";
   private static  final String ACQUIRERBUSINESSID     = "ACQUIRERBUSINESSID";
   private static  final String MERCHANTID             = "MERCHANTID";
   private static  final String BRANDID                = "BRANDID";
   private static  final String BRANDURL               = "BRANDURL";
   private static  final String TERMINALID             = "TERMINALID";
   private static  final String HAVECERT               = "HAVECERT";
   private static  final String CHAINNUM               = "CHAINNUM";
   private static  final String AGENTNUM               = "AGENTNUM";
   private static  final String STORENUM               = "STORENUM";

   private static String BrandConfigurationTable;

// prepare the table name for each database

public static void setTableName(boolean old)
{
      if (old)
	   BrandConfigurationTable = "NTBRANDCFG";
      else 
	   BrandConfigurationTable = "ETBRANDCFG";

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
					schema1 + "." + BrandConfigurationTable;

//  Returns a ResultSet object containing the results of 
//  executing the given SQL SELECT statement.

		ResultSet rs = srcStm.executeQuery(srcSelectStmt);


		boolean b = rs.next();	
		while(b){
		
			acquirerBIN = rs.getString(ACQUIRERBIN);

			merchantName = rs.getString(MERCHANTNAME);
			acquirerBusinessID = rs.getString(ACQUIRERBUSINESSID);
			merchantID = rs.getString(MERCHANTID);
			brandID = rs.getString(BRANDID);
			brandURL = rs.getString(BRANDURL);
			terminalID = rs.getString(TERMINALID);
			haveCert = rs.getShort(HAVECERT);
			// chainNum, storeNum and agentNum keep a SQL NULL as null: each is checked with
			// wasNull straight after its own getInt, since wasNull refers only to the last column
			// read.
			chainNum = new Integer(rs.getInt(CHAINNUM));
			if (rs.wasNull())
				chainNum = null;
			storeNum = new Integer(rs.getInt(STORENUM));
			if (rs.wasNull())
				storeNum = null;
			agentNum = new Integer(rs.getInt(AGENTNUM));
			if (rs.wasNull())
				agentNum = null;
			// The insert runs once per source row, after all eleven fields are set, so an empty
			// source table inserts nothing.
			new NewBrandProfile(this).insertNewRecord(dstConn, schema2 );

			b = rs.next();
		}
		
		srcStm.close();

	}
	catch(Exception e)
	{
		System.out.println("An error occurs when migrating brand profile table");
		// Any failure, whether from the read or from an insert, becomes a new MigException; rows
		// handled earlier in the loop have already been passed to NewBrandProfile.
		if(!(e instanceof MigException))
		   e.printStackTrace(); //debug
		throw new MigException();
	}
}
 
 

public String getAcquirerBIN(){
	return acquirerBIN;
}

public String getMerchantName(){
	return merchantName;
}

public String getAcquirerBusinessID(){
	return acquirerBusinessID;
}

public String getBrandID(){
	return brandID;
}

public String getBrandURL(){
	return brandURL;
}

public String getMerchantID(){
	return merchantID;
}

public String getTerminalID(){
	return terminalID;
}

public short getHaveCert(){
	return haveCert;
}

public Integer getChainNum(){
	return chainNum;
}

public Integer getStoreNum(){
	return storeNum;
}

public Integer getAgentNum(){
	return agentNum;
}

}
