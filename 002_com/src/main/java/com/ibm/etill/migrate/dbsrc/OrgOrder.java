/*
 * Migrates orders from the source order table and, for each order in an accepted state, writes
 * order, SET order and, where needed, payment, SET payment, credit and SET credit records to the
 * destination. setTableName must be called first to choose the source table. createNewRecords
 * loads each row into this object's fields, builds a DBPResParms from this object and both
 * connections, and uses its credits and last responses to decide which follow-on records to
 * create. Orders in any other state are skipped, recorded in the static unmigratedOrders table and
 * reported with a warning.
 */
package com.ibm.etill.migrate.dbsrc;

import com.ibm.etill.migrate.DBPResParms;
import com.ibm.etill.migrate.MigException;
import com.ibm.etill.migrate.dbdst.NewCredit;
import com.ibm.etill.migrate.dbdst.NewOrder;
import com.ibm.etill.migrate.dbdst.NewPayment;
import com.ibm.etill.migrate.dbdst.NewSETCredit;
import com.ibm.etill.migrate.dbdst.NewSETOrder;
import com.ibm.etill.migrate.dbdst.NewSETPayment;
import com.ibm.etill.setcassette.transaction.SETFSMConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;

public class OrgOrder implements SETFSMConstants {
private static String Copyright() {
   return " (c) Copyright IBM Corporation 1997, 1998.";
}
	
	private static final String COL_MERCHANTNAME    	= "MERCHANTNAME";
   	private static final String COL_ORDERNUMBER 		= "ORDERNUMBER";
   	private static final String COL_SPLITNUMBER 		= "SPLITNUMBER";
   	private static final String COL_TIMESTAMPCREATED 	= "TIMECREATED";
   	private static final String COL_AMOUNTVALUE 		= "AMOUNT";
   	private static final String COL_SPLITAMOUNT 		= "SPLITAMOUNT";
   	private static final String COL_AMOUNTEXP10 		= "AMOUNTEXP10";
   	private static final String COL_CURRENCY    		= "CURRENCY";
   	private static final String COL_PAYMENTTYPE 		= "PAYMENTTYPE";
   	private static final String COL_APPROVEFLAG 		= "APPROVEFLAG";
   	private static final String COL_DEPOSITFLAG 		= "DEPOSITFLAG";
	private static final String COL_CURRENTSTATE 		= "CURRENTSTATE";
   	private static final String COL_TRANSACTIONKEY 		= "TRANSACTIONKEY";
   	private static final String COL_ORDERDESCRIPTION	= "ORDERDESCRIPTION";

	private String merchantName;
	private String orderNumber;
	private int splitNumber;
	private Timestamp timeCreated;
	private int amount;
	private int	splitAmount;
	private int amountExp10;
	private short currency;
	private String paymentType;
	private short approveFlag;
	private short depositFlag;
	private int currentState;
	private String transactionKey = "0";
	private byte[] orderDescription;

	private static String OrderTable;	
	/**
	 * Public and static, so entries accumulate across calls and instances; the key is the merchant
	 * name followed by the order number, e.g. merchant M1 with order 42 gives key M142 mapped to
	 * 42.
	 */
	public static Hashtable unmigratedOrders = new Hashtable();

// prepare the table name for each database

public static void setTableName(boolean old)
{
      if (old)
	   OrderTable = "NTORDER";
      else 
	   OrderTable = "ETORDER";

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
                                        schema1 + "." + OrderTable;


//  Returns a ResultSet object containing the results of
//  executing the given SQL SELECT statement.

                ResultSet rs = srcStm.executeQuery(srcSelectStmt);

                boolean b = rs.next();
		NewOrder newRecord;

                while(b){
				orderNumber = 		rs.getString(COL_ORDERNUMBER);
				merchantName = 		rs.getString(COL_MERCHANTNAME);
				// SPLITNUMBER is read as text and parsed; a non-numeric value throws
				// NumberFormatException, which ends the whole migration as a MigException.
				splitNumber =  		Integer.parseInt(rs.getString(COL_SPLITNUMBER));
				timeCreated = 		rs.getTimestamp(COL_TIMESTAMPCREATED);
				// Fractional seconds are dropped, so 10:15:30.250 is kept as 10:15:30.0; a NULL
				// TIMECREATED makes this call throw and also ends in MigException.
				timeCreated.setNanos(0);
				splitAmount = 		rs.getInt(COL_SPLITAMOUNT);
				amountExp10 = 		rs.getInt(COL_AMOUNTEXP10);
				currency =    		rs.getShort(COL_CURRENCY);
				amount =      		rs.getInt(COL_AMOUNTVALUE);
				paymentType = 		rs.getString(COL_PAYMENTTYPE);
				approveFlag = 		rs.getShort(COL_APPROVEFLAG);
				depositFlag = 		rs.getShort(COL_DEPOSITFLAG);
				currentState =  	rs.getInt(COL_CURRENTSTATE);
				transactionKey = 	rs.getString(COL_TRANSACTIONKEY);
				orderDescription = 	rs.getBytes(COL_ORDERDESCRIPTION);

				// only orders in one of these states are migrated
				if (   (currentState == 3)
					|| (currentState == 5)
					|| (currentState == 7)
					|| (currentState == 8)
					|| (currentState == 9) )
					{
					// The same xferParms is passed to every destination record for this order, so
					// all of them work from one set of credits and last responses.
					DBPResParms xferParms=new DBPResParms(this,srcConn,schema1,dstConn,schema2);
					
					// The order record is inserted before its SET order record, and both before
					// any payment or credit record.
					newRecord =    new NewOrder(this,xferParms);
					newRecord.insertNewRecord(dstConn, schema2);

					NewSETOrder    newSETRecord    =  new NewSETOrder(this,xferParms);
					newSETRecord.insertNewRecord   (dstConn, schema2);

					//If there are credits, a capture or capture reversal response, or
					//an auth response with completion code 4 or 1, then create a new
					//payment record

					if ( (xferParms.credits!=null && xferParms.credits.size()!=0) || 
						(xferParms.lastCapOrCapRevResItem!=null) ||
						(xferParms.lastAuthOrAuthRevRes!=null && xferParms.completionCode==4) ||
						(xferParms.lastAuthOrAuthRevRes!=null && xferParms.completionCode==1) ){

						//create a payment record for this order and insert it into database
						NewPayment newPaymntRec=new NewPayment(this,xferParms);
						// The payment is inserted before NewSETPayment is built, and the SET
						// payment is constructed from newPaymntRec.
						newPaymntRec.insertNewRecord(dstConn);

						//create a SETPayment object for this payment object and insert it into database
						NewSETPayment newSETPayRec =new NewSETPayment(this,xferParms,newPaymntRec); 
						newSETPayRec.insertNewRecord(dstConn,schema2);

					}

					if ( xferParms.credits!=null && xferParms.credits.size() !=0 ) {
						// credits, credNumbers and credTimeCreated are read at the same index, so
						// they must line up: credit i, its number and its creation time; a shorter
						// credNumbers or credTimeCreated would throw and end in MigException.
						for ( int i=0; i<xferParms.credits.size(); i++) {
							NewCredit newCreditRec=new NewCredit(this, 
									(OrgSETMessageRecord)xferParms.credits.elementAt(i),
									(String)xferParms.credNumbers.elementAt(i),
									(Timestamp)xferParms.credTimeCreated.elementAt(i));
							newCreditRec.insertNewRecord(dstConn);

							//insert a record into SETCredit table
							NewSETCredit newSETCreditRec=new NewSETCredit(this,
									(OrgSETMessageRecord)xferParms.credits.elementAt(i),
									(String)xferParms.credNumbers.elementAt(i));
							newSETCreditRec.insertNewRecord(dstConn,schema2);
							}

						}//end if
					}

				
				else {
                //Add the order to the list of unmigrated orders.
                unmigratedOrders.put(merchantName + orderNumber, orderNumber);
				// Skipped orders produce no destination records and do not stop the loop.
				System.out.println("Warning: Order " + orderNumber + " from merchant " +
                                merchantName + " is in undetermined state and will not be migrated");
                }
				b = rs.next();
            }
			srcStm.close();
	}	
	catch(Exception e)
   	{
      	System.out.println("An error occurred while migrating order table.");
      	// Only failures other than MigException print a stack trace; either way the caller gets a
      	// fresh MigException, and this method does nothing to undo inserts made for earlier rows.
      	if(!(e instanceof MigException))
           e.printStackTrace(); //debug
      	throw new MigException();
   	}
  }

	
	
	
	/**
	 * The getters return the fields of the row most recently read; getOrderDescription returns the
	 * array held in the field, as getBytes produced it.
	 */
	public String getOrderNumber(){return orderNumber;}
	public String getMerchantName(){return merchantName;}
	public String getPaymentType(){return paymentType;}
	public int getAmount(){return amount;}
	public int getAmountExp10(){return amountExp10;}
	public int getCurrentState(){return currentState;}
	public byte[] getOrderDescription(){return orderDescription;}
	public short getApproveFlag(){return approveFlag;}
	public short getDepositFlag(){return depositFlag;}
	public short getCurrency(){return currency;}
	public int getSplitAmount(){return splitAmount;}
	public Timestamp getTimeCreated(){return timeCreated;}
	public String getTransactionKey() {return transactionKey;}
}
