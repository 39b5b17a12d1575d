/*
 * Copies a source brand profile into the destination brand configuration table. The constructor
 * gives each profile a new sequential account number and records it in
 * DBMigrate.accountNumHashTable, where NewBatchItem later looks it up. insertNewRecord builds an
 * INSERT whose optional columns depend on which fields are set. getParameterLabelsAndValues lists
 * those columns and placeholders, and setParameterValues binds the values. The two methods test
 * the same fields in the same order, and they must keep doing so or values land in the wrong
 * columns.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.MigException;

public class NewBrandProfile {

	private final static String BrandConfigurationTable = "ETBRANDCFG";
	private final static String ACCOUNTNUMBER = "ACCOUNTNUMBER";
	private final static String ACQUIRERBIN = "ACQUIRERBIN";
	private final static String MERCHANTNAME = "MERCHANTNAME";
	private final static String ACQUIRERBUSINESSID = "ACQUIRERBUSINESSID";
	private final static String MERCHANTID = "MERCHANTID";
	private final static String BRANDID = "BRANDID";
	private final static String BRANDURL = "BRANDURL";
	private final static String TERMINALID = "TERMINALID";
	private final static String HAVECERT = "HAVECERT";
	private final static String CHAINNUM = "CHAINNUM";
	private final static String AGENTNUM = "AGENTNUM";
	private final static String STORENUM = "STORENUM";

    private String  AccountNumber;
    private String  AcquirerBIN;
	private String  MerchantName;
    private String  AcquirerBusinessID;
    private String  MerchantID;
    private String  BrandID;
    private String  BrandURL;
    private String  TerminalID;
    private short   HaveCert = 0;
    private Integer ChainNum;
    private Integer StoreNum;
    private Integer AgentNum;
    /**
     * Static, so numbering continues across all profiles in the run rather than restarting per
     * instance.
     */
    private static int accountNumberCounter = 222222222;


	private static String Copyright() {
		return " (c) Copyright Acme Ltd 1997, 1998. All Rights Reserved. " + 
			"Note to US Government Users - Product related to restricted rights - " +
			"Use, duplication or disclosure  is subject to restrictions set forth "+ 
			"in GSA ADP Schedule Contract with Acme Ltd.";
	}
    

	

	public NewBrandProfile(com.ibm.etill.migrate.dbsrc.OrgBrandProfile profile) 
		throws MigException {
		try {
			MerchantName = profile.getMerchantName();
			AcquirerBIN =  profile.getAcquirerBIN();
			AcquirerBusinessID =  profile.getAcquirerBusinessID();
			// The first profile built gets "222222222", the next "222222223", and so on.
			AccountNumber = (new Integer(accountNumberCounter++).toString());
 			// A second profile with the same merchant, BIN and business id replaces the earlier
 			// entry, so batch items will get the later account number.
 			com.ibm.etill.migrate.DBMigrate.accountNumHashTable.put(MerchantName + AcquirerBIN + AcquirerBusinessID, AccountNumber);
			MerchantID = profile.getMerchantID();
			BrandID =  profile.getBrandID();
			BrandURL = profile.getBrandURL();
			TerminalID = profile.getTerminalID();
			HaveCert = profile.getHaveCert();
			ChainNum = profile.getChainNum();	    		
			StoreNum= profile.getStoreNum();	    		
			AgentNum = profile.getAgentNum();	    		
        
		} catch(Exception e) {
			System.out.println("An error occurred while creating records for BrandProfile");
			e.printStackTrace();
			throw new com.ibm.etill.migrate.MigException();
		}
    }

	/**
	 * The three fixed columns take parameters 1 to 3, and the optional ones start at 4. Any
	 * failure, including one from setParameterValues, ends as a MigException.
	 */
	public void insertNewRecord(java.sql.Connection dstConnection, String dstDBOwner) 
		throws MigException {

		java.sql.PreparedStatement preparedStatement=null;
		String prepInsertIntoStmt = CreateInsertIntoPreparedStatement(dstDBOwner);

		try {
			preparedStatement = dstConnection.prepareStatement(prepInsertIntoStmt);

			preparedStatement.setString(1, MerchantName);
			preparedStatement.setString(2, AccountNumber);
			preparedStatement.setString(3, BrandID);
			setParameterValues(preparedStatement, 4);
 
			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (Exception e) {
			System.out.println("An error occurred while writing BrandProfile");
			if (!(e instanceof MigException))
				e.printStackTrace();
			throw new MigException();
		}

    }
	
	/**
	 * With only AcquirerBIN and MerchantID set and no counts, this yields "INSERT INTO
	 * owner.ETBRANDCFG (MERCHANTNAME, ACCOUNTNUMBER, BRANDID,ACQUIRERBIN,MERCHANTID,HAVECERT)
	 * VALUES ( ?, ?, ? ,?,?,? )".
	 */
	private String CreateInsertIntoPreparedStatement(String dstDBOwner) {
	
		String parameters[] = getParameterLabelsAndValues();
		String parameterLabels = new String();
		String parameterValues = new String();
		String insertIntoStmt;
		
		if ((parameters[0] != null) && (parameters[1] != null)) {
			parameterLabels = "," + parameters[0];
			parameterValues = "," + parameters[1];
		}
		insertIntoStmt = "INSERT INTO " + dstDBOwner + "." + BrandConfigurationTable + " (" +
						 MERCHANTNAME + ", " + ACCOUNTNUMBER + ", " + BRANDID +
						 parameterLabels+ ") VALUES ( ?, ?, ? "+ parameterValues + " )";
		return insertIntoStmt;
	}
	
	/**
	 * Binds only the non-null optional fields, starting at parameterIndex. It returns the index
	 * after the last one bound; starting at 4 with only HaveCert set, it returns 5.
	 */
	private int setParameterValues(java.sql.PreparedStatement preparedStatement, int parameterIndex) throws MigException {
		
		int i = parameterIndex;
	
		try {
			if (AcquirerBIN != null){
				preparedStatement.setString(i++, AcquirerBIN);
			}
			if (AcquirerBusinessID != null){
				preparedStatement.setString(i++, AcquirerBusinessID);
			}
			// BrandURL is skipped when empty as well as when null, unlike the other strings, which
			// are written even when empty. getParameterLabelsAndValues must apply the same test.
			if (BrandURL != null && !BrandURL.equals(""))
				preparedStatement.setString(i++, BrandURL);
			if (MerchantID != null){
				preparedStatement.setString(i++, MerchantID);
			}
			if (TerminalID != null){
				preparedStatement.setString(i++, TerminalID);
			}
			// HaveCert is a primitive defaulting to 0, so it is always bound and always has a
			// column in the statement.
			preparedStatement.setShort(i++, HaveCert); 
			if( ChainNum != null){
				preparedStatement.setInt(i++, ChainNum.intValue()); 
	    	}
			if( StoreNum != null){
	    		preparedStatement.setInt(i++, StoreNum.intValue()); 
			}
			if( AgentNum != null){
				preparedStatement.setInt(i++, AgentNum.intValue()); 
		    }
		}
		catch (java.sql.SQLException e) {
			System.out.println("An error occurred while setting values for preparedStatement of BrandProfile");
			e.printStackTrace();
			throw new MigException();
		}
		return i;
	}

	/**
	 * Returns the comma-separated column names in element 0 and a matching run of "?" placeholders
	 * in element 1. Names are added in the same order setParameterValues binds.
	 */
	private String[] getParameterLabelsAndValues() {
	
		String tempLabels = new String();
		String tempValues = new String();
		String[] finalResults = new String[2];
	
		if (AcquirerBIN != null){
			tempLabels += ACQUIRERBIN + ",";
			tempValues += "?,";
			
		}
		if (AcquirerBusinessID != null){
			tempLabels += ACQUIRERBUSINESSID + ",";
			tempValues += "?,";
			
		}
		if (BrandURL != null && !BrandURL.equals("")){
			tempLabels += BRANDURL + ",";
			tempValues += "?,";
		}
		if (MerchantID != null){
			tempLabels += MERCHANTID + ",";
			tempValues += "?,";
			
		}
		if (TerminalID != null){
			tempLabels += TERMINALID + ",";
			tempValues += "?,";
			
		}
		
		tempLabels += HAVECERT + ",";
		tempValues += "?,";
		
	
		if( ChainNum != null){
			tempLabels += CHAINNUM+ "," ;
			tempValues += "?,";
			}
		if( StoreNum != null){
			tempLabels += STORENUM+ "," ;
			tempValues += "?,";
		}
		if( AgentNum != null){
			tempLabels += AGENTNUM + ",";
			tempValues += "?,";
		}
		// Each added column leaves a trailing comma, which the substring drops; "HAVECERT,"
		// becomes "HAVECERT".
		if (tempLabels != null && tempLabels.length() > 0) {
			finalResults[0] = tempLabels.substring(0, tempLabels.length() - 1);
			finalResults[1] = tempValues.substring(0, tempValues.length() - 1);
		} else {
			finalResults[0] = null;
			finalResults[1] = null;
		}
		return finalResults;
	}
	
}
