/*
 * Copies merchant and payment-system pairs from a source table into ETPAYSYSCFG in a target
 * schema. setTableName must be called first, because it picks the source table that
 * readR10TableContents queries. The read fills two parallel vectors, one entry per row.
 * writeR12TableContents then inserts each pair. Any failure is printed and raised again as
 * MigException.
 */
package com.ibm.etill.migrate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class ETPaySysCfg
{
	private static String Copyright() { return " (c) Copyright IBM Corporation 1997, 1998."; }

	private Vector MerchantNames = new Vector();
	private Vector PaymentSystemNames = new Vector();
	
	/**
	 * Stays null until setTableName runs, so an earlier read would query "schema.null".
	 */
	private static String TABLENAME = null;
	
	public static void setTableName(boolean isR10Table) {
		if (isR10Table) {
			TABLENAME = "NTPAYSYSCFG";
		} else {
			TABLENAME = "ETPAYSYSCFG";
		}
	}
	
	public void readR10TableContents(Connection con, String DB2Schema)
		throws MigException
	{
		try
		{
			Statement TheStatement = con.createStatement();

			// For example, schema "S" after setTableName(true) gives "SELECT * FROM
			// S.NTPAYSYSCFG".
			String SQLStatement = "SELECT * FROM " + DB2Schema + "." + TABLENAME;
			ResultSet TheResultSet = TheStatement.executeQuery(SQLStatement);

			boolean DataRead = TheResultSet.next();
			while(DataRead)
			{
				String MerchantName = TheResultSet.getString("MERCHANTNAME");
				// Both vectors grow together, so index k holds the two columns of the same row.
				MerchantNames.addElement(MerchantName);

				String PaymentSystemName = TheResultSet.getString("PAYMENTSYSTEMNAME");
				PaymentSystemNames.addElement(PaymentSystemName);

				DataRead = TheResultSet.next();
				
			}
			
			TheStatement.close();
		}
		catch (Exception e)
		{
			System.err.println("An error occurred while reading the eTill 1.0 Database Table ETPAYSYSCFG.");
			e.printStackTrace();
			throw new MigException();
		}
	}
	
	public void writeR12TableContents(Connection con, String DB2Database)
		throws MigException
	{

		try
		{
			// No column list is given, so the two values go into the table's first two columns in
			// declared order.
			PreparedStatement DB2Statement = con.prepareStatement("INSERT INTO " + DB2Database + ".ETPAYSYSCFG VALUES (?,?)");

			Enumeration e1 = MerchantNames.elements();
			Enumeration e2 = PaymentSystemNames.elements();

			// e2 needs no test of its own, because the read added one entry to each vector per
			// row.
			while( e1.hasMoreElements() )
			{
				String MerchantName = (String)e1.nextElement();
				String PaymentSystemName = (String)e2.nextElement();


				DB2Statement.clearParameters();
				DB2Statement.setString(1, MerchantName);
				DB2Statement.setString(2, PaymentSystemName);
				DB2Statement.executeUpdate();
			}

			
			DB2Statement.close();
		}
		catch (Exception e)
		{
			System.err.println("An error occurred while writing the eTill 1.2 Database Table ETPAYSYSCFG.");
			e.printStackTrace();
			throw new MigException();
		}
	}
}
