/*
 * Migrates the acquirer configuration table row by row from a source schema to a destination
 * schema. The static table name set by setTableName selects the old or new source table and must
 * be set before createNewRecords runs. For each row the method fills this object's fields from the
 * result set and then passes the object to NewAcquirerProfile for insertion, so at any moment the
 * getters reflect the row being copied. Any failure is reported on standard output and surfaces as
 * a MigException.
 */
package com.ibm.etill.migrate.dbsrc;

import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbdst.NewAcquirerProfile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class OrgAcquirerProfile {

private static String Copyright() {
   return " (c) Copyright IBM Corporation 1997, 1998.";
}
 
   private String AcquirerBIN;
   private String MerchantName;
   private String AcquirerBusinessID;
   private String AcquirerName;
   /**
    * The initial values here (flags 0, port 8888, protocol HTTP, one connection, -1 for the
    * timeout and retry settings) are only what the getters return before any row has been read;
    * each row overwrites all of them.
    */
   private short AutoAuthorization=0;
   private short AutoCapture =0;
   private short SaleTransactions =0;
   private String SigningBrandID;
   /**
    * Optional numeric columns are held as Integer so that a SQL NULL can be kept as null instead
    * of the 0 that getInt returns.
    */
   private Integer StartTime;
   private Integer StopTime;
   private String GatewayHostName;
   private int GatewayPort=8888;
   private String GatewayProtocol="HTTP";
   private int MaxConnections=1;
   private int ReadTimeout=-1;
   private int MaxImmediateRetries=-1;
   private int DelayedRetryInterval=-1;
   private int MaxDelayedRetries=-1;
   private Integer AuthConfirmCode;
   private Integer AuthConfirmIntervl;
   private Integer AuthPendingCode;
   private Integer AuthPendingIntervl;
   private short CreateBatchID=0;


   private static  final String ACQUIRERBIN  		 = "ACQUIRERBIN";
   private static  final String MERCHANTNAME  		 = "MERCHANTNAME";
   private static  final String ACQUIRERBUSINESSID 	 = "ACQUIRERBUSINESSID";
   private static  final String ACQUIRERNAME 		 = "ACQUIRERNAME";
   private static  final String AUTOAUTHORIZATION 	 = "AUTOAUTHORIZATION";
   private static  final String AUTOCAPTURE	 	 = "AUTOCAPTURE";
   private static  final String SALETRANSACTIONS 	 = "SALETRANSACTIONS";
   private static  final String SIGNINGBRANDID 		 = "SIGNINGBRANDID";
   private static  final String STARTTIME 		 = "STARTTIME";
   private static  final String STOPTIME 		 = "STOPTIME";
   private static  final String GATEWAYHOSTNAME 	 = "GATEWAYHOSTNAME";
   private static  final String GATEWAYPORT 		 = "GATEWAYPORT";
   private static  final String GATEWAYPROTOCOL		 = "GATEWAYPROTOCOL";
   private static  final String MAXCONNECTIONS 		= "MAXCONNECTIONS";
   private static  final String READTIMEOUT 		= "READTIMEOUT";
   /**
    * Some column names differ from the constant names: MAXIMMEDIATERETRIES reads the column
    * MAXIMMEDRETRIES and DELAYEDRETRYINTERVAL reads DELAYRETRYINTERVL.
    */
   private static  final String MAXIMMEDIATERETRIES 	= "MAXIMMEDRETRIES";
   private static  final String DELAYEDRETRYINTERVAL 	= "DELAYRETRYINTERVL";
   private static  final String MAXDELAYEDRETRIES 	= "MAXDELAYEDRETRIES";
   private static  final String AUTHCONFIRMCODE	 	= "AUTHCONFIRMCODE";
   private static  final String AUTHCONFIRMINTERVL 	= "AUTHCONFIRMINTERVL";
   private static  final String AUTHPENDINGCODE 	= "AUTHPENDINGCODE";
   private static  final String AUTHPENDINGINTERVL	= "AUTHPENDINGINTERVL";
   private static  final String CREATEBATCHID	 	= "CREATEBATCHID";


   private static String AcquirerConfigurationTable;


// prepare the table name at the beginning

public static void setTableName(boolean old)
{
      if (old)
	   AcquirerConfigurationTable = "NTACQCFG";
      else 
	   AcquirerConfigurationTable = "ETACQCFG";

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
		// The query is built by concatenation, so with schema1 SRC and the old table it reads
		// SELECT * FROM SRC.NTACQCFG.
		String srcSelectStmt = "SELECT * " + " FROM " +
					schema1 + "." + AcquirerConfigurationTable;

//  Returns a ResultSet object containing the results of 
//  executing the given SQL SELECT statement.

		ResultSet rs = srcStm.executeQuery(srcSelectStmt);


		boolean b = rs.next();	
		while(b){
		
			AcquirerBIN = rs.getString(ACQUIRERBIN);
			MerchantName = rs.getString(MERCHANTNAME);
			AcquirerBusinessID = rs.getString(ACQUIRERBUSINESSID);
			AcquirerName = rs.getString(ACQUIRERNAME);
			AutoAuthorization =  rs.getShort(AUTOAUTHORIZATION);
			AutoCapture = rs.getShort(AUTOCAPTURE);
			SaleTransactions = rs.getShort(SALETRANSACTIONS);
			SigningBrandID = rs.getString(SIGNINGBRANDID);
			// wasNull must be checked right after the getInt of the same column, because it
			// reports only on the last column read; a NULL STARTTIME therefore ends as null rather
			// than an Integer holding 0.
			StartTime = new Integer(rs.getInt(STARTTIME));
			if (rs.wasNull())
				StartTime = null;
			StopTime = new Integer(rs.getInt(STOPTIME));
			if (rs.wasNull())
				StopTime = null;
			GatewayHostName = rs.getString(GATEWAYHOSTNAME);
			// The int and short columns from here on have no NULL check, so a NULL in any of them
			// is stored as 0.
			GatewayPort = rs.getInt(GATEWAYPORT);
			GatewayProtocol=rs.getString(GATEWAYPROTOCOL);
			MaxConnections = rs.getInt(MAXCONNECTIONS);
			ReadTimeout = rs.getInt(READTIMEOUT);
			MaxImmediateRetries = rs.getInt(MAXIMMEDIATERETRIES);
			DelayedRetryInterval = rs.getInt(DELAYEDRETRYINTERVAL);
			MaxDelayedRetries = rs.getInt(MAXDELAYEDRETRIES);
			AuthConfirmCode = new Integer(rs.getInt(AUTHCONFIRMCODE));
			if (rs.wasNull())
				AuthConfirmCode = null;
			AuthConfirmIntervl = new Integer(rs.getInt(AUTHCONFIRMINTERVL));
			if (rs.wasNull())
				AuthConfirmIntervl = null;
			AuthPendingCode = new Integer(rs.getInt(AUTHPENDINGCODE));
			if (rs.wasNull())
				AuthPendingCode = null;
			AuthPendingIntervl = new Integer(rs.getInt(AUTHPENDINGINTERVL));
			if (rs.wasNull())
				AuthPendingIntervl = null;
			CreateBatchID = rs.getShort(CREATEBATCHID);

			// Every field has been set for the current row before the profile is built from this
			// object; making this call earlier would pass values left over from the previous row.
			new NewAcquirerProfile(this).insertNewRecord(dstConn, schema2);

			b = rs.next();
		}
		
		srcStm.close();

	}
	catch(Exception e)
	{
		System.out.println("An error occurs when migrating acquirer profile table");
		// Stack traces are printed only for exceptions other than MigException; in both cases a
		// new MigException without the original cause is thrown, which stops this table after
		// earlier rows have already gone to the destination.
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

public String getAcquirerName(){
	return AcquirerName;
}


public short getAutoAuthorization(){
	return AutoAuthorization;
}

public short getAutoCapture(){
	return AutoCapture;
}

public short getSaleTransactions(){
	return SaleTransactions;
}

public String getSigningBrandID(){
	return SigningBrandID;
}

public Integer getStartTime(){
	return StartTime;
}

public Integer getStopTime(){
	return StopTime;
}

public String getGatewayHostName(){
	return GatewayHostName;
}

public int getGatewayPort(){
	return GatewayPort;
}

public String getGatewayProtocol(){
	return GatewayProtocol;
}

public int getMaxConnections(){
	return MaxConnections;
}

public int getReadTimeout(){
	return ReadTimeout;
}

public int getMaxImmediateRetries(){
	return MaxImmediateRetries;
}

public int getDelayedRetryInterval() {
	return DelayedRetryInterval;
}

public int getMaxDelayedRetries(){
	return MaxDelayedRetries;
}

public Integer getAuthConfirmCode(){
    return AuthConfirmCode;
}

public Integer getAuthConfirmIntervl(){
    return AuthConfirmIntervl;
}

public Integer getAuthPendingCode(){
	return AuthPendingCode;
}

public Integer getAuthPendingIntervl(){
	return AuthPendingIntervl;
}

public short getCreateBatchID(){
	return CreateBatchID;
}

}
