/*
 * Builds one row of the ETORDER table from a source order and the response parameters gathered for
 * it, then writes that row. The constructor copies the order's merchant, number, creation time,
 * amount, exponent, currency, payment type and description, takes the brand from the first
 * purchase request and derives the order state. insertNewRecord then builds an INSERT whose column
 * list depends on whether a brand is present, and binds the fields in that same order. A failure
 * in either step is printed with its stack trace and surfaced as a MigException.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.payapi.PaymentAPIConstants;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public
class NewOrder
implements PaymentAPIConstants
{

static protected final String ORDER               = "ETORDER";

static private String Copyright() {
return " (c) Copyright Example Vendor 1997, 1998.";}

static protected String table = ORDER;

/* table columns */
static protected final String COL_MERCHANTNAME    = "MERCHANTNAME";
static protected final String COL_ORDERNUMBER     = "ORDERNUMBER";
static protected final String COL_TIMECREATED     = "TIMECREATED";
static protected final String COL_AMOUNTVALUE     = "AMOUNT";
static protected final String COL_AMOUNTEXP10     = "AMOUNTEXP10";
static protected final String COL_CURRENCY        = "CURRENCY";
static protected final String COL_PAYMENTTYPE     = "PAYMENTTYPE";
static protected final String COL_BRANDID         = "BRANDID";
static protected final String COL_CURRENTSTATE    = "CURRENTSTATE";
static protected final String COL_ORIGIN          = "ORIGIN";
static protected final String COL_CTYPECHARSET    = "CTYPECHARSET";
static protected final String COL_SUCCESSURL      = "SUCCESSURL";
static protected final String COL_CANCELURL       = "CANCELURL";
static protected final String COL_FAILUREURL      = "FAILUREURL";
static protected final String COL_SERVICEURL      = "SERVICEURL";
static protected final String COL_ORDERDESCRIPTION= "ORDERDESCRIPTION";
static protected final String COL_BATCHREQUIRED= "BATCHREQUIRED";

/** sql stmt to create database record. */
static protected String sqlCreate =
new StringBuffer("INSERT INTO ")
    .append(DBMigrate.getDstDBOwner()).append(".").append(ORDER)
    .append(" ( ")
    .append(COL_MERCHANTNAME).append(",")
    .append(COL_ORDERNUMBER).append(",")
    .append(COL_TIMECREATED).append(",")
    .append(COL_AMOUNTVALUE).append(",")
    .append(COL_AMOUNTEXP10).append(",")
    .append(COL_CURRENCY).append(",")
    .append(COL_PAYMENTTYPE).append(",")
    .append(COL_BATCHREQUIRED).append(",")
    .append(COL_ORIGIN).append(",")
    .append(COL_CURRENTSTATE).append(",")
    .append(COL_ORDERDESCRIPTION).append(")")
    
 .append("VALUES (?, ?, ?, "
                    + "?, ?, ?, ?, "
                    + "?, ?, ?, ?)")
.toString();

/* members */
protected String merchantName;
protected String orderNumber;
protected int amount;
protected int amountExp10;
protected short currency = 0;
protected byte[] orderDescription;
protected String paymentType;
protected java.sql.Timestamp timeCreated;
/**
 * The constructor sets this to 1 again, so every migrated order is written with 1.
 */
protected short batchRequired = 1;
protected String brandID;
/**
 * Ends up as 1, 2 or 3 after the constructor's checks.
 */
protected int currentState = 1;
/**
 * No code assigns this apart from the initializer, so every inserted order row gets origin 0.
 */
protected short origin = 0;
protected String cTypeCharset;
protected String successURL;
protected String cancelURL;
protected String failureURL;
protected String serviceURL;


/**
 * Any exception inside the try is converted to a MigException, so the object is never returned
 * half built. That includes the NullPointerException raised when resParms.firstPREQ is null.
 */
public NewOrder(OrgOrder orgorder, DBPResParms resParms) throws MigException
    {
    try{
	merchantName = orgorder.getMerchantName();
	orderNumber = orgorder.getOrderNumber();
	timeCreated = orgorder.getTimeCreated();
	amount = orgorder.getAmount();
    amountExp10 = orgorder.getAmountExp10();
    currency = orgorder.getCurrency();
    paymentType = orgorder.getPaymentType();
	// The brand may be null; that later removes the BRANDID column from the INSERT.
	brandID = resParms.firstPREQ.getBrandID();

    //get the currentState
    currentState = 1;
    // The checks run in order and later ones win. A null credit list is skipped by the outer test,
    // and an empty one leaves the state at 1. A non-empty list raises it to 2.
    if (resParms.credits != null){
        if (resParms.credits.size() != 0)
        currentState = 2;
        }
    // A recorded last capture or capture-reversal item also gives 2. A completion code of 20 then
    // forces 3 whatever came before: one credit plus code 20 gives 3, while no credits, no capture
    // and code 4 leave 1.
    if (resParms.lastCapOrCapRevResItem != null)
        currentState = 2;
    if (resParms.completionCode == 20)
        currentState = 3;
    //end of get the currentState

    orderDescription = orgorder.getOrderDescription();
    batchRequired = 1;
        }//end of try
        catch (Exception e)
        {
        System.out.println("An error occurred while creating records for Order");
        e.printStackTrace();
        // The original exception is only printed here; callers receive a fresh MigException
        // without a cause.
        throw new MigException();
            }
    }//end of constructor

/**
 * dbUser is placed in the INSERT text as the schema qualifier. Placeholders are bound by position
 * through paramPtr, so this sequence must list the same fields in the same order as
 * constructSQLCreate lists columns.
 */
public void insertNewRecord(Connection connection, String dbUser) throws MigException
    {
    try{
    // create prepared statement
	PreparedStatement preparedStatement =
	    connection.prepareStatement(constructSQLCreate(dbUser));


	// set values into sql create statement
        int paramPtr = 1;
	preparedStatement.clearParameters();
	preparedStatement.setString(paramPtr++, merchantName);
	preparedStatement.setString(paramPtr++, orderNumber);
	preparedStatement.setTimestamp(paramPtr++, timeCreated);
	preparedStatement.setInt(paramPtr++, amount);
	preparedStatement.setInt(paramPtr++, amountExp10);
	preparedStatement.setShort(paramPtr++, currency);
	preparedStatement.setString(paramPtr++, paymentType);
    preparedStatement.setShort(paramPtr++, batchRequired);
    // Bound only when non-null, matching the column that constructSQLCreate leaves out. Binding it
    // in every case would push origin, state and description one slot too far.
    if (brandID != null)
        preparedStatement.setString(paramPtr++, brandID);
    preparedStatement.setShort(paramPtr++, origin);
    preparedStatement.setInt(paramPtr++, currentState);

    // Oracle gets the description as a binary stream of its known length, and other databases get
    // a byte array; a null orderDescription is passed as a null byte array on every database.
    if (DBMigrate.getDatabaseProductName().equals("Oracle") && orderDescription != null)
        preparedStatement.setBinaryStream(paramPtr++, new ByteArrayInputStream(orderDescription), orderDescription.length);
    else
        preparedStatement.setBytes(paramPtr++, orderDescription);

	    // Every error from preparing, binding or executing, of any exception type, is caught below
	    // and turned into a MigException.
	    preparedStatement.executeUpdate();

	    preparedStatement.close();
        }//end of try
        catch (Exception e)
        {
        System.out.println("An error occurred while writing the eTill 1.2 database table ETOrder");
        e.printStackTrace();
        throw new MigException();
            }

    }//end of insertNewRecord

/**
create sql stmt to insert record into database.
*/
private String constructSQLCreate(String dbOwner)
    {
	// Builds the column list and the '?' list side by side so they always have the same length.
	// That is 11 columns without a brand and 12 with one, always ending in ORIGIN, CURRENTSTATE,
	// ORDERDESCRIPTION.
	StringBuffer sqlCreateCols = new StringBuffer();
    StringBuffer sqlCreateVals = new StringBuffer();

    sqlCreateCols.append(COL_MERCHANTNAME).append(",").append(COL_ORDERNUMBER);
    sqlCreateVals.append("?,?");

    sqlCreateCols.append(",").append(COL_TIMECREATED);
    sqlCreateVals.append(",?");

    sqlCreateCols.append(",").append(COL_AMOUNTVALUE);
    sqlCreateVals.append(",?");

    sqlCreateCols.append(",").append(COL_AMOUNTEXP10);
    sqlCreateVals.append(",?");

    sqlCreateCols.append(",").append(COL_CURRENCY);
    sqlCreateVals.append(",?");

    sqlCreateCols.append(",").append(COL_PAYMENTTYPE);
    sqlCreateVals.append(",?");

    sqlCreateCols.append(",").append(COL_BATCHREQUIRED);
    sqlCreateVals.append(",?");

    if (brandID != null)
        {
        sqlCreateCols.append(",").append(COL_BRANDID);
        sqlCreateVals.append(",?");
        }

    sqlCreateCols.append(",").append(COL_ORIGIN).append(",").append(COL_CURRENTSTATE).append(",").append(COL_ORDERDESCRIPTION);
    sqlCreateVals.append(",?,?,?");

    
    // Yields text of the form INSERT INTO owner.ETORDER (MERCHANTNAME,...,ORDERDESCRIPTION) VALUES
    // (?,...,?).
    return new StringBuffer("INSERT INTO ")
    .append(dbOwner).append(".").append(ORDER)
    .append(" (").append(sqlCreateCols.toString()).append(") VALUES ")
    .append(" (").append(sqlCreateVals.toString()).append(")").toString();
    }//end of constructSQLCreate

}//end of class NewOrder
