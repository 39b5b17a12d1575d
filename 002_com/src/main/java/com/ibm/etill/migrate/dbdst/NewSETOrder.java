/*
 * Builds one row for the ETSETORDER table from a source order and its response parameters, then
 * inserts it into the target database. The constructor copies the merchant and order identifiers
 * and looks up an account number in a shared table. It also takes the brand, BIN and context keys
 * from the first and last protocol messages in the parameters, and works out a state number.
 * insertNewRecord then prepares an INSERT that names only the optional columns whose values are
 * non-null, and binds the values in that same order. The constructor must finish before
 * insertNewRecord is called, and the two methods must keep matching null checks and column order.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBMigrate;
import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.setcassette.transaction.SETOrderFSMConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NewSETOrder implements SETOrderFSMConstants{

  /*---------------------------------------------------------------------------*/

  private static String Copyright(){ return " (c) Copyright Example Software Co. 1997, 1998."; }

  /*---------------------------------------------------------------------------*/

  // Column names
  protected static final String COL_MERCHANTNAME                       = "MERCHANTNAME"; 
  /**
   * Each COL_ constant is written verbatim into the INSERT column list, so it must match the
   * column name in the target table.
   */
  protected static final String COL_ORDERNUMBER                        = "ORDERNUMBER";
  protected static final String COL_ACCOUNTNUMBER           	       = "ACCOUNTNUMBER";
  protected static final String COL_BRANDID                   		   = "BRANDID";
  protected static final String COL_BIN                   			   = "BIN";
  protected static final String COL_PREQCONTEXT           	           = "PREQCONTEXT";
  protected static final String COL_AUTHCONTEXT          	           = "AUTHCONTEXT";
  protected static final String COL_CREDCONTEXT              		   = "CREDCONTEXT"; 
  protected static final String COL_REFUNDPAYMENT                      = "REFUNDPAYMENT";
  protected static final String COL_CURRENTSTATE               = "CURRENTSTATE";
   
  /**
   * Table name, qualified with the caller's schema when the SQL is built.
   */
  protected static final String SETORDER = "ETSETORDER";
  
  // Fields to keep for later use
  protected String        merchantName;
  /**
   * A null value in any of these strings means its column is left out of the INSERT. The
   * exceptions are merchantName and orderNumber, which are always bound.
   */
  protected String      orderNumber;
  protected String      accountNumber;
  protected String      brandID;
  protected String      BIN;
  protected String      pREQContext;
  protected String      authContext;
  protected byte[]      authToken;
  protected String      credContext;
  protected String      refundPayment;
  protected int   		currentState;


  // Construct from new
  public NewSETOrder(OrgOrder org, DBPResParms parms) throws MigException{

    // Any exception while gathering values is printed and replaced by MigException, so the
    // constructor either sets every field it reaches or throws.
    try{
      this.merchantName  = org.getMerchantName();
      this.orderNumber  = org.getOrderNumber();

      // The key joins merchant name, acquirer BIN and business ID with no separator, so "M1",
      // "123" and "45" look up "M112345". If the lookup gives null, the ACCOUNTNUMBER column is
      // skipped.
      accountNumber = (String) DBMigrate.accountNumHashTable.get(parms.firstPREQ.getMerchantName() +
                                                                 parms.firstPREQ.getAcquirerBIN() +   	
                                                                 parms.firstPREQ.getAcquirerBusinessID());
      brandID       = parms.firstPREQ.getBrandID();
      BIN           = parms.firstPINITREQ.getBin();
      pREQContext   = parms.firstPREQ.getUniqueKey();
      // When there is no auth or auth-reversal response, authContext stays null and its column is
      // omitted.
      if(parms.lastAuthOrAuthRevRes != null)
        authContext =  parms.lastAuthOrAuthRevRes.getUniqueKey();
      if(parms.lastCapOrCapRevResItem != null)
        credContext =  parms.lastCapOrCapRevResItem.getUniqueKey();  
      // REFUNDPAYMENT is only ever written as "1"; with no credits the column is left out rather
      // than given another value.
      if(parms.credits != null && parms.credits.size() != 0)
      		refundPayment   = "1";	
       // Default order state, raised when credits or a capture response exist
       currentState = 3;
       // State trace: it starts at 3, and non-empty credits or a capture response raise it to 4.
       // For example, credits with completion code 20 go 3 to 4 to 6, while a capture response
       // with any other code stays at 4.
       if(parms.credits != null && parms.credits.size() != 0)
       		currentState = 4;
       if(parms.lastCapOrCapRevResItem != null)
       		currentState = 4;
       // Returning here keeps the state already chosen, so only completion code 20 reaches 6.
       if(parms.completionCode != 20)
       		return;
       currentState = 6;
           
    }catch(Exception e){
      System.out.println("An error occurred while creating records for SETOrder");
      e.printStackTrace();
      throw new MigException();
    }
  }

  // Create INSERT SQL
  private String constructSQLCreate(String schema){

    // The column list and the placeholder list grow together, so the Nth column always lines up
    // with the Nth "?".
    StringBuffer fields     = new StringBuffer();
    StringBuffer parameters = new StringBuffer();

    // First collect the field names in the table that will be populated along
    // with corresponding placeholders for them
    fields.append(COL_MERCHANTNAME + "," + COL_ORDERNUMBER);
    parameters.append("?,?");

    // The optional columns use the same null checks, in the same order, as the bindings in
    // insertNewRecord. Changing one without the other shifts the parameters.
    if(accountNumber != null){
      fields.append("," + COL_ACCOUNTNUMBER);
      parameters.append(",?");
    }
    if(brandID != null){
      fields.append("," + COL_BRANDID);
      parameters.append(",?");
    }
    if(BIN != null){
      fields.append("," + COL_BIN);
      parameters.append(",?");
    }
    if(pREQContext != null){
      fields.append("," + COL_PREQCONTEXT);
      parameters.append(",?");
    }
    if(authContext != null){
      fields.append("," + COL_AUTHCONTEXT);
      parameters.append(",?");
    }
    if(credContext != null){
      fields.append("," + COL_CREDCONTEXT);
      parameters.append(",?");
    }
    if(refundPayment != null){
      fields.append("," + COL_REFUNDPAYMENT);
      parameters.append(",?");
    }

	// CURRENTSTATE is always the last column, which matches the final setInt in insertNewRecord.
	fields.append("," + COL_CURRENTSTATE);
	parameters.append(",?");


    // With every optional field null this yields "INSERT INTO S.ETSETORDER
    // (MERCHANTNAME,ORDERNUMBER,CURRENTSTATE) VALUES  (?,?,?)" for schema S.
    return(new StringBuffer()
           .append("INSERT INTO ")
           .append(schema)
           .append(".")
           .append(SETORDER)
           .append (" (").append(fields.toString()).append(") VALUES ")
           .append(" (").append(parameters.toString()).append(")")
           .toString());
  }

  public void insertNewRecord(Connection targetCon, String schema) throws MigException{

    try{
      PreparedStatement stmt = targetCon.prepareStatement(constructSQLCreate(schema));
      // The index advances only when a value is bound, so each position matches a placeholder that
      // constructSQLCreate emitted.
      int   index = 1;
      stmt.clearParameters();
      stmt.setString(index++, merchantName);
      stmt.setString(index++, orderNumber);
      if(accountNumber != null)
        stmt.setString(index++, accountNumber);
      if(brandID != null)
        stmt.setString(index++, brandID);
      if(BIN != null)
        stmt.setString(index++, BIN);
      if(pREQContext != null)
        stmt.setString(index++, pREQContext);
      if(authContext != null)
        stmt.setString(index++, authContext);
      if(credContext != null)
        stmt.setString(index++, credContext);
      if(refundPayment != null)
			stmt.setString(index++, refundPayment);
	  stmt.setInt(index++, currentState);
      stmt.executeUpdate();      
      stmt.close();

    }catch(SQLException e){
      System.out.println("An error occurred while writing the eTill 1.2 database table ETSETOrder");
      e.printStackTrace();

      throw new MigException();
    }   
  }

}
