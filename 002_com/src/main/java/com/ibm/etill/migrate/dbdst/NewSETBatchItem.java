/*
 * Converts one source SET batch message record into a row of the ETSETBATCHCONTENT table. The
 * constructor maps the source message type to a destination type code. For each type it then picks
 * the return code and turns the item amount into a credit or a debit, subtracting a related main
 * record's amount for some types. The batch key comes from an already built NewBatchItem.
 * insertNewRecord binds eight values into a fixed INSERT built at class initialization, and the
 * no-argument constructor leaves every field at its default.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

public class NewSETBatchItem implements SETConstants {

static public final short PaymentType = 1;
static public final short CreditType = 2;

static public final String SETBATCHCONTENT        = "ETSETBATCHCONTENT";

/* table columns */
static public final String COL_MESSAGETYPE        = "MESSAGETYPE";
static public final String COL_RESPONSEMESSAGE    = "RESPONSEMESSAGE";
static public final String COL_BATCHITEMID        = "BATCHITEMID";
static public final String COL_CREDITAMOUNT       = "CREDITAMOUNT";
static public final String COL_DEBITAMOUNT        = "DEBITAMOUNT";
static public final String COL_RETURNCODE         = "RETURNCODE";
static public final String COL_AUTHRRPID          = "AUTHRRPID";
static public final String COL_BATCHKEY           = "BATCHKEY";
static public final String COL_UNIQUEKEY          = "UNIQUEKEY";

static private String Copyright() {
return " (c) Copyright Example Vendor 1997, 1998.";}

private short msgType;
private String responseMessage;
private int batchItemID;
private String batchKey;
private int creditAmount;
private int debitAmount;
private short returnCode;
private String uniqueKey;
private String authRRPID;
public static Hashtable batchKeys = new Hashtable();      

private static String sqlCreate =
new StringBuffer("INSERT INTO ")
    .append(DBMigrate.getDstDBOwner()).append(".").append(SETBATCHCONTENT)
    .append(" ( ")
    .append(COL_UNIQUEKEY).append(",")
    .append(COL_MESSAGETYPE).append(",")
    .append(COL_RESPONSEMESSAGE).append(",")
    .append(COL_BATCHITEMID).append(",")
    .append(COL_BATCHKEY).append(",")
    .append(COL_CREDITAMOUNT).append(",")
    .append(COL_DEBITAMOUNT).append(",")
    .append(COL_RETURNCODE).append(")")
    
 .append("VALUES (?, ?, ?, "
                    + "?, ?, ?, ?, "
                    + "?)")
.toString();

public NewSETBatchItem()
   {
   }
   
/**
 * mainRecord is read only for destination types 14 and 18. For type 18 a null mainRecord means the
 * full item amount becomes the debit.
 */
public NewSETBatchItem(NewBatchItem newBatchItem, OrgSETMessageRecord batchItem, OrgSETMessageRecord mainRecord) throws MigException

    {

    try{
    // map the source message type to the batch content message type
    switch (batchItem.getMessageType()){
        // Source types 8, 1405, 1406, 1407 and 1408 map to 8, 12, 14, 16 and 18. Any other type
        // leaves msgType at 0, which the next switch rejects.
        case 8:
            msgType = 8;
            break;
        case 1405:
            msgType = 12;
            break;
        case 1406:
            msgType = 14;
            break;
        case 1407:
            msgType = 16;
            break;
        case 1408:
            msgType = 18;
            break;
        }
        
    // RESPONSEMESSAGE receives the record's unique key, the same value later written to UNIQUEKEY.
    responseMessage = batchItem.getUniqueKey();
    batchItemID = batchItem.getBatchItemID();
    batchKey = newBatchItem.getBatchKey();
    
    // Types 8 and 12 take the capture code and credit the full amount. Type 14 credits the
    // difference from the main record, for example 500 - 200 = 300. Type 16 debits the full
    // amount, and type 18 debits the difference, or the full amount when there is no main record.
    switch (msgType){
        case (8):
        case (12):
            returnCode = batchItem.getCapCode();
            creditAmount = batchItem.getItemAmount();
            debitAmount = 0;
            break;
        case (14):
            returnCode = batchItem.getCapRevOrCredCode();
            creditAmount = batchItem.getItemAmount() - mainRecord.getItemAmount();
            debitAmount = 0;
            break;
        case (16):
            returnCode = batchItem.getCapRevOrCredCode();
            creditAmount = 0;
            debitAmount = batchItem.getItemAmount();
            break;
        case (18):
            returnCode = batchItem.getCapRevOrCredCode();
            creditAmount = 0;
            if (mainRecord == null)
                debitAmount = batchItem.getItemAmount();
            else
                debitAmount = batchItem.getItemAmount() - mainRecord.getItemAmount();
            break;
        default:
            System.out.println("The message type is not correct when migrating ETSETBatchContent");
            // This MigException is caught by the outer catch, which logs it and throws a new
            // MigException.
            throw new MigException();   
        }//end of switch (msgType)

    // Sets the same return codes as the switch above, so the result for each type is unchanged.
    switch (msgType){
        case 12:
            returnCode = batchItem.getCapCode();
            break;

        case 14:
        case 16:
        case 18:
            returnCode = batchItem.getCapRevOrCredCode();
            break;
        } //end of assignment of the returnCode
    uniqueKey = batchItem.getUniqueKey();
    }//end of try
        catch (Exception e)
        {
        System.out.println("An error occurred while creating records for SETBatchItem");
        e.printStackTrace();
        throw new MigException();
            }
    }//end of constructor

public void insertNewRecord(Connection connection) throws MigException
    {
    try{
    // create prepared statement
	PreparedStatement preparedStatement =
	    connection.prepareStatement(sqlCreate);


	// set values into sql create statement
        int paramPtr = 1;
	preparedStatement.clearParameters();
	// The binding order must follow the column order in sqlCreate, from UNIQUEKEY first to
	// RETURNCODE last.
	preparedStatement.setString(paramPtr++, uniqueKey);
	preparedStatement.setShort(paramPtr++, msgType);
	preparedStatement.setString(paramPtr++, responseMessage);
	preparedStatement.setInt(paramPtr++, batchItemID);
	preparedStatement.setString(paramPtr++, batchKey);
	preparedStatement.setInt(paramPtr++, creditAmount);
	preparedStatement.setInt(paramPtr++, debitAmount);
	preparedStatement.setShort(paramPtr++, returnCode);

	    preparedStatement.executeUpdate();

	    preparedStatement.close();
        }//end of try
        catch (SQLException e)
        {
        System.out.println("An error occurred while writing the eTill 1.2 database table ETSETBatchItem");
        e.printStackTrace();
        throw new MigException();
            }

    }//end of insertNewRecord
}//end of class NewSETBatchItem
