/*
 * Builds one credit row from a source order and its SET message record, with a credit number and
 * creation time supplied by the caller. It writes the row to the destination credit table with a
 * prepared INSERT. The merchant and order come from the order, and the amount from the message's
 * item amount.
 */
package com.ibm.etill.migrate.dbdst;

import com.ibm.etill.migrate.MigException;

public class NewCredit implements com.ibm.etill.payapi.PaymentAPIConstants {

	private static final String CREDIT = "ETCREDIT";
	private static final String COL_CREDITNUMBER = "CREDITNUMBER";
	private static final String COL_MERCHANTNAME = "MERCHANTNAME";
	private static final String COL_ORDERNUMBER = "ORDERNUMBER";
	private static final String COL_TIMESTAMPCREATED = "TIMECREATED";
	private static final String COL_AMOUNTVALUE = "AMOUNT";
	private static final String COL_CURRENTSTATE = "CURRENTSTATE";
	private static final String COL_REFERENCENUMBER = "REFERENCENUMBER";

	private java.lang.String merchantName;
	private java.lang.String orderNumber;
	private java.lang.String creditNumber;
	private java.sql.Timestamp timeCreated;
	private int amount;
	private java.lang.String referenceNumber;
	private int currentState;

	private static String Copyright() {
		return " (c) Copyright Acme Ltd 1997, 1998.";
	}
	
	/**
	 * Fixed once at class initialization, with the destination owner DBMigrate returns then. It
	 * has six placeholders in the order insertNewRecord binds them.
	 */
	private static String sqlCreate = new StringBuffer("INSERT INTO ")
		.append(com.ibm.etill.migrate.DBMigrate.getDstDBOwner()).append(".")
		.append(CREDIT).append(" ( ")
                .append(COL_MERCHANTNAME).append(",").append(COL_ORDERNUMBER).append(",")
                .append(COL_CREDITNUMBER).append(",").append(COL_TIMESTAMPCREATED).append(",")
                .append(COL_AMOUNTVALUE).append(",").append(COL_CURRENTSTATE).append(")")
                .append("VALUES (?, ?, ?, ?, ?, ?)").toString();


public NewCredit(com.ibm.etill.migrate.dbsrc.OrgOrder order, com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord record, java.lang.String creditNumber, java.sql.Timestamp timeCreated) {
	super();
	
	merchantName = order.getMerchantName();
	orderNumber = order.getOrderNumber();
	this.creditNumber = creditNumber;
	this.timeCreated = timeCreated;
	amount = record.getItemAmount();
	// Every migrated credit gets state 2, whatever the source data says.
	currentState = 2;
}

/**
 * Any exception, not only SQLException, is printed and rethrown as a MigException without the
 * cause.
 */
public void insertNewRecord(java.sql.Connection connection) throws MigException {

 	try {
		java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sqlCreate);

		preparedStatement.clearParameters();

  		preparedStatement.setString(1, merchantName);
  		preparedStatement.setString(2, orderNumber);
  		preparedStatement.setString(3, creditNumber);
  		preparedStatement.setTimestamp(4, timeCreated);
  		preparedStatement.setInt(5, amount);
  		preparedStatement.setInt(6, currentState);
  		
  		preparedStatement.executeUpdate();
  		preparedStatement.close();
	} catch (Exception e) {
		System.out.println("An error occurred while writing records to ETCredit");
		e.printStackTrace();
		throw new com.ibm.etill.migrate.MigException();
	}
}
}
