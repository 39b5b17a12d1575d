/*
 * Turns one source SET credit message record of an order into a row of the ETSETCREDIT table. The
 * constructor copies the order's merchant and number, the caller-supplied credit number, and the
 * record's batch, latest response key, credit code and time received. It then sets the state to 4.
 * insertNewRecord builds an INSERT that leaves out the latest-response and time columns when those
 * values are null, and binds the values in that same order.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETCreditFSMConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class NewSETCredit implements SETCreditFSMConstants {

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";}

    private String merchantName, orderNumber, creditNumber;
	/**
	 * Replaced in every case by the constructor with the record's batch ID or 0.
	 */
	private int batchID = -1;
    private String latestResponse;
	private short credCode = -1;
    private java.sql.Timestamp credTime;
    private int currentState;
    
    private final static String SETCREDIT = "ETSETCREDIT";
    private final static String SEPARATOR =
	    System.getProperty("line.separator");

    /* table columns */
    private final static String COL_MERCHANTNAME    = "MERCHANTNAME";
    private final static String COL_ORDERNUMBER     = "ORDERNUMBER";
    private final static String COL_CREDITNUMBER    = "CREDITNUMBER";
    private final static String COL_LATESTRESPONSE  = "LATESTRESPONSE";
    private final static String COL_CREDCODE        = "CREDCODE";
    private final static String COL_BATCHID         = "BATCHID";
    private final static String COL_CREDTIME       = "CREDTIME";
    private final static String COL_CURRENTSTATE    = "CURRENTSTATE";
    
    /**
     * This constructor has no try block, so a null order or record surfaces as a
     * NullPointerException rather than a MigException.
     */
    public NewSETCredit(OrgOrder order, OrgSETMessageRecord credMsgRecord, String creditNumber){
		merchantName = order.getMerchantName();
		orderNumber = order.getOrderNumber();
		this.creditNumber = creditNumber;
		// A source batch ID of -1 is stored as 0, so -1 becomes 0 while 7 stays 7.
		if (credMsgRecord.getBatchID() != -1)
            this.batchID = credMsgRecord.getBatchID();
		else
            this.batchID = 0;
		latestResponse = credMsgRecord.getUniqueKey();
	    credCode = credMsgRecord.getCapRevOrCredCode();
        credTime = credMsgRecord.getTimeReceived();
        // Every migrated credit is written with state 4.
        currentState = 4;
	}

    /**
    create sql stmt to insert record into database.
    */
    private String constructSQLCreate(String dbOwner)
        {
        // Columns and placeholders grow together. There are 6 when latestResponse and credTime are
        // both null and 8 when both are set, with LATESTRESPONSE after CREDITNUMBER and CREDTIME
        // after BATCHID.
        StringBuffer sqlCreateCols = new StringBuffer();
        StringBuffer sqlCreateVals = new StringBuffer();

        sqlCreateCols.append(COL_MERCHANTNAME)
                    .append(",")
                    .append(COL_ORDERNUMBER)
                    .append(",")
                    .append(COL_CREDITNUMBER);
                    sqlCreateVals.append("?,?,?");

        if (latestResponse != null)
            {
            sqlCreateCols.append(",")
                        .append(COL_LATESTRESPONSE);
    	    sqlCreateVals.append(",?");
            }

        sqlCreateCols  .append(",")
                       .append(COL_CREDCODE)
                       .append(",").append(COL_BATCHID);
                       sqlCreateVals.append(",?,?");

        if (credTime != null)
            {
            sqlCreateCols.append(",").append(COL_CREDTIME);
            sqlCreateVals.append(",?");
            }

        sqlCreateCols.append(",")
                       .append(COL_CURRENTSTATE);
                       sqlCreateVals.append(",?");
            
        return new StringBuffer("INSERT INTO ")
                .append(dbOwner).append(".").append(SETCREDIT)
                .append(" (").append(sqlCreateCols.toString()).append(") VALUES ")
                .append(" (").append(sqlCreateVals.toString()).append(")")
                .toString();
    }//end of construtSQLCreate

    /**
	* Inserts new record into database.
    */
    public void insertNewRecord(Connection connection, String dbOwner)
	throws MigException
    {
   	try{
    //create prepared statement
	int parmPtr = 1;
    // dbOwner is placed in the INSERT text as the schema qualifier of ETSETCREDIT.
    String create = constructSQLCreate(dbOwner);

    PreparedStatement preparedStatement =
	    connection.prepareStatement(create);

	//set values into sql create statement
	preparedStatement.clearParameters();
    
    preparedStatement.setString(parmPtr++, merchantName);
    preparedStatement.setString(parmPtr++, orderNumber);
    preparedStatement.setString(parmPtr++, creditNumber);
    // The two conditional bindings test the same fields as constructSQLCreate, so each value lands
    // on its own placeholder. With only latestResponse set, currentState goes to the seventh slot;
    // with neither set, to the sixth.
    if (latestResponse != null)
        preparedStatement.setString(parmPtr++, latestResponse);
    preparedStatement.setShort(parmPtr++, credCode);
    preparedStatement.setInt(parmPtr++, batchID);
    if (credTime != null)
        preparedStatement.setTimestamp(parmPtr++, credTime);
    preparedStatement.setInt(parmPtr++, currentState);
    preparedStatement.executeUpdate();
    preparedStatement.close();
 	} //end of try
    catch (SQLException e)
        {
        // Only SQL errors are converted into a MigException here.
        System.out.println("An error occurred while writing records to ETSETCredit");
        e.printStackTrace();
        throw new MigException();
        }
    } //end of insertNewRecord


}//end of class NewSETCredit
