/*
 * Builds the single ETPAYMENT row for a migrated order from the source order and its authorization
 * and capture responses, then inserts it. The constructor fixes the payment number at "1" and
 * takes the creation time from the first authorization response. It copies the approved and
 * deposited amounts when the matching responses exist and derives the payment state.
 * insertNewRecord binds these values into a fixed seven-column INSERT, and getCurrentState exposes
 * the derived state.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.payapi.PaymentAPIConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public
class NewPayment
implements PaymentAPIConstants
{

static private String Copyright() {
return " (c) Copyright Example Vendor 1997, 1998.";}

/* table columns */
static private final String PAYMENT             = "ETPAYMENT";
static private final String COL_MERCHANTNAME    = "MERCHANTNAME";
static private final String COL_ORDERNUMBER     = "ORDERNUMBER";
static private final String COL_PAYMENTNUMBER   = "PAYMENTNUMBER";
static private final String COL_TIMECREATED     = "TIMECREATED";
static private final String COL_AMOUNTVALUE     = "AMOUNT";
static private final String COL_DEPOSITAMOUNT   = "DEPOSITAMOUNT";
static private final String COL_REFERENCENUMBER = "REFERENCENUMBER";
static private final String COL_CURRENTSTATE    = "CURRENTSTATE";
static private final String table = PAYMENT;
/**
 * Built once at class initialization from the destination owner that DBMigrate reports at that
 * moment. The column list is fixed, so all seven placeholders are always bound.
 */
static private String sqlCreate = new StringBuffer("INSERT INTO ")
    .append(DBMigrate.getDstDBOwner())
    .append(".")
    .append(PAYMENT)
    .append("(")
    .append(COL_MERCHANTNAME)
    .append(",")
    .append(COL_ORDERNUMBER)
    .append(",")
    .append(COL_PAYMENTNUMBER)
    .append(",")
    .append(COL_TIMECREATED)
    .append(",")
    .append(COL_AMOUNTVALUE)
    .append(",")
    .append(COL_DEPOSITAMOUNT)
    .append(",")
    .append(COL_CURRENTSTATE)
    .append(") ")
    .append("VALUES (?, ?, ?, "
							+ "?, ?, ?, ?)")
	.toString() ;

/* members */
private String merchantName;
private String orderNumber;
private String paymentNumber;
private java.sql.Timestamp timeCreated;
private int approveAmount;
private int depositAmount;
private String referenceNumber;
private int currentState = 3;
private int internal1;

public NewPayment(OrgOrder orgorder, DBPResParms resParms) throws MigException
    {
    try{
	merchantName = orgorder.getMerchantName();
	orderNumber = orgorder.getOrderNumber();
    paymentNumber = "1";
    // firstAuthRes must be present; otherwise the resulting NullPointerException is turned into a
    // MigException by the catch below.
    timeCreated = resParms.firstAuthRes.getTimeReceived();
    // Without a last authorization or authorization-reversal response, approveAmount keeps its
    // default of 0. Likewise, depositAmount stays 0 without a last capture item.
    if (resParms.lastAuthOrAuthRevRes != null)   
        approveAmount = resParms.lastAuthOrAuthRevRes.getItemAmount();
	if (resParms.lastCapOrCapRevResItem != null)      
        depositAmount = resParms.lastCapOrCapRevResItem.getItemAmount();
    // derive the payment state from the completion code
    currentState = 3;    
    // The state starts at 3. With an authorization response present, completion code 4 gives 1 and
    // code 1 gives 4. Code 4 with no authorization response keeps 3.
    if ((resParms.lastAuthOrAuthRevRes != null)
         && (resParms.completionCode == 4))
        currentState = 1;
    if ((resParms.lastAuthOrAuthRevRes != null)
         && (resParms.completionCode == 1))
        currentState = 4;    
        }//end of try
        catch (Exception e)
        {
        System.out.println("An error occurred while creating records for Payment");
        e.printStackTrace();
        throw new MigException();
            }
    }//end of constructor

/**
 * No owner is passed here because the statement text was fixed when the class was initialized.
 * Only SQLException is converted to MigException; other runtime exceptions propagate unchanged.
 */
public void insertNewRecord(Connection connection) throws MigException
    {
    try{
		// create prepared statement
		PreparedStatement s = connection
			.prepareStatement(sqlCreate);


		// set values into sql create statement
		s.clearParameters();
		s.setString(1, merchantName);
		s.setString(2, orderNumber);
		s.setString(3, paymentNumber);
		s.setTimestamp(4, timeCreated);
		s.setInt(5, approveAmount);
		s.setInt(6, depositAmount);
		s.setInt(7, currentState);
		s.executeUpdate();
    s.close();
    } //end of try
    catch (SQLException e)
        {
        System.out.println("An error occurred while writing records to Payment");
        e.printStackTrace();
        throw new MigException();
        }
    }//end of insertNewRecord
    
   /**
    * Returns 1, 3 or 4, as derived in the constructor.
    */
   public int getCurrentState()
    {
    return this.currentState;
    }
    
 } //end of class NewPayment
