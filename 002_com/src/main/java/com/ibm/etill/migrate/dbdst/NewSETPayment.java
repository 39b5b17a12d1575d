/*
 * Builds one row for the ETSETPAYMENT table from a source order, its response parameters and an
 * already built NewPayment, then inserts it. The constructor fixes the payment number and picks a
 * batch ID from the payment's state and the last capture item. It then copies context keys, result
 * codes, times and currency data from the last auth and capture messages, and derives a state
 * number. insertNewRecord prepares an INSERT that always includes the numeric columns and includes
 * the context and time columns only when set. It binds values in the same order. The NewPayment
 * must carry its state before this constructor runs, and the constructor must complete before
 * insertNewRecord.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.setcassette.transaction.SETPaymentFSMConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class NewSETPayment implements SETPaymentFSMConstants{

  /*---------------------------------------------------------------------------*/

  private static String Copyright(){ return " (c) Copyright Example Software Co. 1997, 1998."; }

  /*---------------------------------------------------------------------------*/
  
  private String merchantName;
  /**
   * The string and timestamp fields are omitted from the INSERT when null. The numeric fields are
   * always written, and -1 is their starting value.
   */
  private String orderNumber;
  private String paymentNumber;
  private int    batchID = -1;
  private String authContext;
  private String capContext;
  private String latestResponse;
  private short  authCode = -1;
  private Timestamp authTime;
  private short  capCode = -1;
  private Timestamp capTime;
  /**
   * currConvRate and cardCurrencyCode stay at -1 unless an auth or auth-reversal response supplies
   * them.
   */
  private double currConvRate = -1.0000;
  private int    cardCurrencyCode = -1;
  private int currentState;

  // Table name
  private static final String SETPAYMENT           = "ETSETPAYMENT";

  // Column names
  private static final String COL_MERCHANTNAME     = "MERCHANTNAME";
  /**
   * Each column constant must match its column name in ETSETPAYMENT exactly, because it is copied
   * directly into the SQL.
   */
  private static final String COL_ORDERNUMBER      = "ORDERNUMBER";
  private static final String COL_PAYMENTNUMBER    = "PAYMENTNUMBER";
  private static final String COL_AUTHCONTEXT      = "AUTHCONTEXT";
  private static final String COL_CAPCONTEXT       = "CAPCONTEXT";
  private static final String COL_LATESTRESPONSE   = "LATESTRESPONSE";
  private static final String COL_AUTHCODE         = "AUTHCODE";
  private static final String COL_AUTHTIME         = "AUTHTIME";
  private static final String COL_CAPCODE          = "CAPCODE";
  private static final String COL_CAPTIME          = "CAPTIME";
  private static final String COL_CURRCONVRATE     = "CURRCONVRATE";
  private static final String COL_CARDCURRENCY     = "CARDCURRENCY";
  private static final String COL_BATCHID          = "BATCHID";
  private static final String COL_CURRENTSTATE     = "CURRENTSTATE";

  // Construct from new
  public NewSETPayment(OrgOrder org, DBPResParms parms, NewPayment payment) throws MigException{

    try{
      merchantName   = org.getMerchantName();
      orderNumber    = org.getOrderNumber();
      // The payment number is always "1", so each order migrated here gets a single payment row.
      paymentNumber  = "1";

	  // No batch ID for payments in state 1 or 4
	  if ((payment.getCurrentState() == 1) || (payment.getCurrentState() == 4)) {
		// Batch choice: payment state 1 or 4 gives -1. Otherwise the capture item's batch ID is
		// used when it is not -1, and 0 when it is. For example, state 2 with capture batch 17
		// gives 17, and with capture batch -1 gives 0.
		batchID = -1;
	  }
	  else if (parms.lastCapOrCapRevResItem.getBatchID() != -1)
		batchID = parms.lastCapOrCapRevResItem.getBatchID();
	  else
		// When migrated dummy up a batch ID when there isn't one.
		batchID = 0;
      if(parms.lastAuthOrAuthRevRes != null)
        authContext    = parms.lastAuthOrAuthRevRes.getUniqueKey();
      if(parms.lastCapOrCapRevResItem != null)
        capContext    = parms.lastCapOrCapRevResItem.getUniqueKey();
      // latestResponse prefers the capture key over the auth key. With both present it takes the
      // capture key, with only an auth response it takes the auth key, and with neither it stays
      // null and is omitted.
      if(parms.lastCapOrCapRevResItem != null)
        latestResponse    = parms.lastCapOrCapRevResItem.getUniqueKey();
      else if(parms.lastAuthOrAuthRevRes != null)
        latestResponse    = parms.lastAuthOrAuthRevRes.getUniqueKey();
      // authCode and capCode always come from parms, whichever messages exist, and both are always
      // bound.
      authCode   = parms.getAuthCode();
      if(parms.lastAuthOrAuthRevRes != null)
        authTime   = parms.lastAuthOrAuthRevRes.getTimeReceived();
      capCode  = parms.getCapCode();
      if(parms.lastCapOrCapRevResItem != null)
        capTime  = parms.lastCapOrCapRevResItem.getTimeReceived();
      if(parms.lastAuthOrAuthRevRes != null){
        currConvRate = parms.lastAuthOrAuthRevRes.getCurrConvRate();
        cardCurrencyCode = parms.lastAuthOrAuthRevRes.getCardCurrencyCode();
      }

      // Default payment state, overridden by the completion code when an auth response exists
      currentState = 7;
      // State trace: it defaults to 7. When an auth response exists, completion code 4 gives 2 and
      // code 1 gives 8. Without an auth response it stays 7 whatever the code.
      if(parms.lastAuthOrAuthRevRes != null){
        if(parms.completionCode == 4)
          currentState = 2;
      }
      if(parms.lastAuthOrAuthRevRes != null){
        if(parms.completionCode == 1)
          currentState = 8;
      }

    }catch(Exception e){
      System.out.println("An error occurred while creating records for SETPayment");
      e.printStackTrace();
      throw new MigException();
    }
  }

  // Create INSERT SQL
  private String constructSQLCreate(String schema){

    // The columns and placeholders are appended in pairs, so the Nth column always lines up with
    // the Nth "?".
    StringBuffer fields = new StringBuffer();
    StringBuffer parms  = new StringBuffer();

    // First collect the field names in the table that will be populated along
    // with corresponding placeholders for them
    
    fields.append(COL_MERCHANTNAME + "," + COL_ORDERNUMBER + "," + COL_PAYMENTNUMBER);
    parms.append ("?,?,?");

    if(authContext != null){
      fields.append("," + COL_AUTHCONTEXT);
      parms.append (",?");
    }
    if(capContext != null){
      fields.append("," + COL_CAPCONTEXT);
      parms.append (",?");
    }
    if(latestResponse != null){
      fields.append("," + COL_LATESTRESPONSE);
      parms.append (",?");
    }
    // AUTHCODE sits between the optional context columns and AUTHTIME. The binding order in
    // insertNewRecord follows this exact sequence.
    fields.append("," + COL_AUTHCODE);
    parms.append (",?");

    if(authTime != null){
      fields.append("," + COL_AUTHTIME);
      parms.append (",?");
    }
    fields.append("," + COL_CAPCODE);
    parms.append (",?");
    if(capTime != null){
      fields.append("," + COL_CAPTIME);
      parms.append (",?");
    }
    // The last four columns are always present, so a row with no auth response still stores -1 for
    // the rate and the currency.
    fields.append("," + COL_CURRCONVRATE);
    parms.append (",?");
    fields.append("," + COL_CARDCURRENCY);
    parms.append (",?");
    fields.append("," + COL_BATCHID);
    parms.append (",?");
    fields.append("," + COL_CURRENTSTATE);
    parms.append (",?");

    // With every optional field null this yields "INSERT INTO S.ETSETPAYMENT
    // (MERCHANTNAME,ORDERNUMBER,PAYMENTNUMBER,AUTHCODE,CAPCODE,CURRCONVRATE,CARDCURRENCY,BATCHID,CURRENTSTATE)
    // VALUES  (?,?,?,?,?,?,?,?,?)".
    return(new StringBuffer()
           .append("INSERT INTO ")
           .append(schema)
           .append(".")
           .append(SETPAYMENT)
           .append (" (").append(fields.toString()).append(") VALUES ")
           .append(" (").append(parms.toString()).append(")")
           .toString());
  }

  public void insertNewRecord(Connection targetCon, String schema) throws MigException{

    try{
      PreparedStatement stmt = targetCon.prepareStatement(constructSQLCreate(schema));
      // The index advances only for the values actually bound, which keeps it aligned with the
      // placeholders emitted for the same null checks.
      int   index = 1;

      stmt.clearParameters();
      stmt.setString(index++, merchantName);
      stmt.setString(index++, orderNumber);
      stmt.setString(index++, paymentNumber);
      if(authContext != null)
        stmt.setString(index++, authContext);
      if(capContext != null)
        stmt.setString(index++, capContext);
      if(latestResponse != null)
        stmt.setString(index++, latestResponse);
      stmt.setShort(index++, authCode);
      if(authTime != null)
        stmt.setTimestamp(index++, authTime);
      stmt.setShort(index++, capCode);
      if(capTime != null)
        stmt.setTimestamp(index++, capTime);
      // The rate, currency, batch ID and state are bound unconditionally, including their -1
      // defaults, in the same order as the last four columns.
      stmt.setDouble(index++, currConvRate);
      stmt.setInt(index++, cardCurrencyCode);
      stmt.setInt(index++, batchID);
      stmt.setInt(index++, currentState);
      stmt.executeUpdate();
      stmt.close();

    }catch(Exception e){
      System.out.println("An error occurred while writing records for SETPayment");
      e.printStackTrace();

      throw new MigException();   
    }
  }

}
