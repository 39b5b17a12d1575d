package com.ibm.etill.framework.config;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PaymentSystemProfile provides the functionality to temporarily
 * hold the values for a PaymentSystemProfile record
 * from the ETPAYSYSCFG database table.
 * The merchantName and PaymentSystemName are required values.
 */

public final class PaymentSystemProfile implements ConstPaymentSystemProfile
{
	/**
	 * Shared cache of every profile loaded from the table, keyed by primaryKey(). Each Hashtable
	 * call is synchronized on its own, but a reload runs clear() and then many put() calls, so a
	 * reader can see an empty or partly filled table while retrieveConfigRecords is running.
	 */
	static private Hashtable paymentSystemCollection = new Hashtable ();

    // This variable stores the name of the database table.
    private final static String PaymentSystemConfigTable = "ETPAYSYSCFG";

    private final static String MERCHANTNAME = "MERCHANTNAME";
	private final static String PAYMENTSYSTEMNAME = "PAYMENTSYSTEMNAME";

	// These variables mirror the database columns in the table "ETPAYSYSCFG".
	private String MerchantName = null;
	private String PaymentSystemName = null;

	/**
	 * This constructor sets the values of the PaymentSystemProfile based on the
	 * <code>ResultSet</code> that is returned to it.
	 * @param rs the current record of the ETPAYSYSCFG query
	 */

	private PaymentSystemProfile( ResultSet rs )
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.PaymentSystemProfile" );                           

		try
		{
			// The setters throw IllegalArgumentException, which this catch does not handle. An
			// invalid column value therefore escapes the constructor and retrieveConfigRecords.
			// The finally block still ends the query in that case.
			setMerchantName ( rs.getString( MERCHANTNAME ) );
			setPaymentSystemName ( rs.getString( PAYMENTSYSTEMNAME ) );
		}
		catch( SQLException e )
		{
			// We encountered an unexpected database error while trying to
			// create the paymentSystem profile using a resultSet record
			Vector inserts = new Vector();
			inserts.addElement(PaymentSystemConfigTable);
			inserts.addElement(e.toString());
			ErrorLog.log( "PMFramework", "0412", inserts );
		}
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.PaymentSystemProfile" );                           
	}

	/**
	 * Both names stay null until the setters are called. executeSQLCommand refuses to run until
	 * both are set.
	 */
	public PaymentSystemProfile()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.PaymentSystemProfile" );                           
	
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.PaymentSystemProfile" );                           
	} 

	/**
	 * retrieveConfigRecords retrieves all the records from the database and stores them in a Hashtable.
	 * @throws ETillInitException if there is a SQL problem or an ETillAbortOperation
	 * is thrown while executing an SQL query against the archiver database.
	 */

	public static void retrieveConfigRecords() throws ETillInitException
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.retrieveConfigRecords" );                           
			
		ETillArchive database = new ETillArchive();

		try
		{
			// we have to clear out our current records before we read in the entire table.
			paymentSystemCollection.clear();

			// Table names are qualified with the database owner. For example, an owner "ETILL"
			// gives "SELECT * FROM ETILL.ETPAYSYSCFG".
			String query = "SELECT * FROM "
							+ ETillArchive.geteTillDatabaseOwner() + ".";
			query +=	PaymentSystemConfigTable;

			ResultSet rs = database.beginQuery( query );
			boolean tableRowExists = rs.next();
			
			while( tableRowExists )
			{
				PaymentSystemProfile paymentSystemProfile = new PaymentSystemProfile(rs);
				// If two rows produce the same key, the later row replaces the earlier one in the
				// cache.
				paymentSystemCollection.put( paymentSystemProfile.primaryKey(), 
													  paymentSystemProfile );

				// TRACE ONLY - trace paymentSystemProfiles found in database
	            if( Trace.isAnyoneTracing() )
	                Trace.traceSystemInfo( "MPF", "PaymentSystemProfile read from " +
	                	PaymentSystemConfigTable +  System.getProperty("line.separator") +
	                	paymentSystemProfile.toString());

				tableRowExists = rs.next();
			}

			// An empty table is not an error. It is only noted in the trace.
			if ( paymentSystemCollection.size() == 0 )
			{
                // return a message to user that no records are in the ETPAYSYSCFG table
	            if( Trace.isAnyoneTracing() )
					Trace.traceDebug( "MPF", "No PaymentSystemProfiles were found in the "+
						PaymentSystemConfigTable + "database table." );
			}
		}
		catch( SQLException e )
		{
			// We encountered an unexpected database error while trying to
			// execute a query against the database.
			ErrorLog.logError( "PMFramework",
							   "0413",
							   e, PaymentSystemConfigTable, e.toString() );

			// The SQL error has already been logged. Callers only receive the init exception.
			throw new ETillInitException("SQL exception while reading ETPAYSYSCFG", 0);
		}
		finally
		{
			// Close the query.
			try
			{
				database.endQuery();
			}
			catch (Exception e)
			{
				ErrorLog.logError( "PMFramework",
								   "0413",
								   e, PaymentSystemConfigTable, e.toString() );

				// An exception thrown from this finally block replaces any exception already
				// leaving the try block, including the one thrown above for an SQLException.
				throw new ETillInitException("ETillAbortOperation while reading ETPAYSYSCFG", 0);
			}
		}
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.retrieveConfigRecords" );                           
	}
	/**
	 * howManyConfigRecords provides the ability to access the number of records retrieved from the
	 * ETPAYSYSCFG table.
	 * @return int which is the size of the enumerated set of records from the ETPAYSYSCFG table.
	 */

	public static int howManyConfigRecords()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.howManyConfigRecords" );                           
			
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.howManyConfigRecords" );     

		return paymentSystemCollection.size();
	}
	/**
	 * getConfigRecords provides the ability to access the records retrieved from the ETPAYSYSCFG
	 * database table.
	 * @return enumerated set of records from the ETPAYSYSCFG table.
	 */

	public static Enumeration getConfigRecords()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.getConfigRecords" );                           
			
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.getConfigRecords" );

		// The enumeration is taken over the live cache. A reload running at the same time can
		// change what it returns.
		return paymentSystemCollection.elements();
	}
	/**
	 * lookupWithKeys retrieves a specific paymentSystemProfile from the current list of profiles
	 * retrieved from the database.
	 *
	 */
    
    public static PaymentSystemProfile lookupWithKeys (String merchantName, String paymentSystem)
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.lookupWithKeys" );                           
	
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.lookupWithKeys" );

		// The key has to match the format of primaryKey(). Returns null when no profile with these
		// names was loaded.
		return (PaymentSystemProfile) paymentSystemCollection.get( merchantName+paymentSystem );
	}
	/**
	 * addConfigRecord adds a new PaymentSystemProfile record to the ETPAYSYSCFG database table.
	 * @throws ETillAbortOperation
	 */

	public void addConfigRecord() throws ETillAbortOperation
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.addConfigRecord" );                           
	
		executeSQLCommand("ADD");

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.addConfigRecord" );                           
	}
	/**
	 * deleteConfigRecord deletes an existing PaymentSystemProfile record from the ETPAYSYSCFG database table.
	 * @throws ETillAbortOperation
	 */

	public void deleteConfigRecord() throws ETillAbortOperation
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.deleteConfigRecord" );                           
	
		executeSQLCommand("DELETE");

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.deleteConfigRecord" );                           
	}
	/**
	 * executeSQLCommand allows all Database updates to occur within the scope of this function.
	 * The SQL query is executed within its own transaction.
	 * @return <code>int</code> number of rows affected/updated
	 * @throws ETillAbortOperation
	 */

	private int executeSQLCommand( String type ) throws ETillAbortOperation
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.executeSQLCommand" );                           
			
		PreparedStatement pstmt = null;
		String sqlQuery = null;
		int result = 0;

		// There has to be a merchantName and a PaymentSystemName to construct a SQL query.
		if( getMerchantName() == null || getPaymentSystemName() == null )
		{
			ErrorLog.logError( "PMFramework",
							   "0414",
							   null, getMerchantName(), getPaymentSystemName() );
			throw new ETillAbortOperation( (short) 14,
							   	   	   	   (short) 0 );
		}

		ETillArchive database = new ETillArchive();
		// Starts transaction
		Connection conn =  database.beginTransaction();

		try
		{            
			// Only "ADD" and "DELETE" (in any case) prepare a statement. Both bind the merchant
			// name to parameter 1 and the payment system name to parameter 2.
			if( type.equalsIgnoreCase("DELETE") )
			{
				sqlQuery = CreateDeletePreparedStatement();

				pstmt = conn.prepareStatement( sqlQuery );
				pstmt.setString( 1, getMerchantName() );
				pstmt.setString( 2, getPaymentSystemName() );
			}
			else if( type.equalsIgnoreCase("ADD") )
			{
				sqlQuery = CreateInsertIntoPreparedStatement();

				pstmt = conn.prepareStatement( sqlQuery );
				pstmt.setString( 1, getMerchantName() );
				pstmt.setString( 2, getPaymentSystemName() );
			}

			// TRACE ONLY
	        if( Trace.isAnyoneTracing() )
	        {
				Trace.traceDebug( "MPF", "Execute the following SQL Command "
								+ sqlQuery + System.getProperty("line.separator") +
								this.toString() );
				Trace.traceDatabaseWrite( "MPF", sqlQuery );
			}

			result = pstmt.executeUpdate();
			// The statement is closed before the commit, so commitAndCloseTransaction receives a
			// connection with no open statement.
			pstmt.close();
			database.commitAndCloseTransaction(conn);
		}
		catch( SQLException e )
		{
			try
			{
				// A failure during rollback is ignored, so that the original SQL error is the one
				// logged and reported.
				database.rollbackAndCloseTransaction(conn);
			}
			catch (Exception ex)
			{
			}
			Vector inserts = new Vector();
			inserts.addElement(type);
			inserts.addElement(PaymentSystemConfigTable);
			inserts.addElement(e.toString());
			ErrorLog.log( "PMFramework", "0470", inserts );
			// The same abort code is used for the missing-key case above, so callers cannot tell
			// the two failures apart by the code alone.
			throw new ETillAbortOperation ( (short) 14,
											(short) 0 );
		}
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.executeSQLCommand" );
                                       
		return result;
	}
	/**
	 * CreateInsertIntoPreparedStatement
	 * @return <code>String</code> which is the SQL statement
	 */
	private String CreateInsertIntoPreparedStatement()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.CreateInsertIntoPreparedStatement" );                           

		String returnString;
		String parameterLabels[] = getParameterLabelsAndValues();
		String parameterLabelList = new String();
		String parameterValueList = new String();

		// When optional column labels and values exist, they are added to the
		// SQL query
		if( parameterLabels[0] != null && parameterLabels[1] != null )
		{
			parameterLabelList = "," + parameterLabels[0];
			parameterValueList = "," + parameterLabels[1];
		}
		returnString = "INSERT INTO "
		                + ETillArchive.geteTillDatabaseOwner() + "." +
						PaymentSystemConfigTable +
						" (" +
						MERCHANTNAME + ", " +
						PAYMENTSYSTEMNAME +
						parameterLabelList +
						") VALUES ( ?, ?"+ parameterValueList + " )";

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.CreateInsertIntoPreparedStatement" );                           

		return returnString;
	}
	/**
	 * CreateDeletePreparedStatement
	 * @return <code>String</code> which is the SQL statement
	 */
	private String CreateDeletePreparedStatement()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.CreateDeletePreparedStatement" );                           
			
		// The placeholder order must match the setString indexes in executeSQLCommand: merchant
		// name first, then payment system name.
		String returnString = "DELETE FROM "
		                + ETillArchive.geteTillDatabaseOwner() + "." +
						PaymentSystemConfigTable +
						" where " +                           
						MERCHANTNAME + " = ? AND " +
						PAYMENTSYSTEMNAME + " = ?";

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.CreateDeletePreparedStatement" );                           
			
		return returnString;
	}
	/**
	 * setParameterValues is a utility method used for creating SQL queries against the payment system
	 * archive.
	 * There are no optional parameters to set, so the given parameterIndex is returned unchanged.
	 */
	private int setParameterValues( PreparedStatement pstmt, int parameterIndex )
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.setParameterValues" );

		String DATE_FORMAT = " ";
		// Returns the next free parameter index. With no optional parameters, this is the same
		// index that was passed in.
		int index = parameterIndex;

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.setParameterValues" );

		return index;
	}
	/**
	 * getParameterLabelsAndValues is a utility method used for creating SQL queries against the payment system
	 * archive.
	 * It returns the optional column labels and value placeholders, or nulls when there are none.
	 */
	private String[] getParameterLabelsAndValues()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.getParameterLabelsAndValues" );

		// Both strings start empty and nothing appends to them, so the else branch below is always
		// taken.
		String labels = new String();
		String values = new String();
		String SQLstatement[] = new String[2];

		// When not only the primary keys are included within the SQL query,
		// append more labels and value prepared statements to the SQL query.
		if( labels != null && labels.length() > 0 )
		{
			// remove trailing ","
			SQLstatement[0] = labels.substring(0, labels.length()-1);
			// Drops the trailing comma. For example, "?,?," becomes "?,?".
			SQLstatement[1] = values.substring(0, values.length()-1);
		}
		else
		{
			SQLstatement[0] = null;
			SQLstatement[1] = null;
		}

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.getParameterLabelsAndValues" );

		return SQLstatement;
	}
	/**
	 * toString will display field names followed by their values from the ETPAYSYSCFG database table.
	 * @return <code>String</code>
	 */

	public String toString()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.toString" );                           
	
		String currentETPaySysCfgRecord = new String();
		String NEW_LINE = System.getProperty("line.separator");

		// Unset names print as "null".
		currentETPaySysCfgRecord =  MERCHANTNAME + " = " + getMerchantName() + NEW_LINE+
									PAYMENTSYSTEMNAME + " = " + getPaymentSystemName() + NEW_LINE;

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.toString" );                           
			
		return currentETPaySysCfgRecord;
	}
	/**
	 * displayConfigRecord writes a single ETPAYSYSCFG record to the <code>Trace</code> file.
	 */

	public void displayConfigRecord()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.displayConfigRecord" );                           

		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceDebug( "MPF", "PaymentSystemProfile " +
							  System.getProperty("line.separator") +
							  this.toString() );
		
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.displayConfigRecord" );
	}
	/**
	 * primaryKey is a utility method for making the lookupWithkeys method more efficient.
	 * @return <code>String</code> that is the primary key for this object
	 */

	public String primaryKey()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.primaryKey" );                           
	
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.primaryKey" );                           

		// The key is the merchant name and the payment system name joined with no separator.
		// lookupWithKeys builds its key the same way, so the two must change together. For
		// example, "123" and "VISA" give the key "123VISA".
		return( MerchantName + PaymentSystemName );                                                       
	}

	public void setMerchantName( String name )
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.setMerchantName" );                           

		try
		{
			// Value must be an Integer of nine digits or less
			new Integer (name);
			// This checks characters, not digits. Ten-digit values that still fit in an int, up to
			// 2147483647, are rejected here.
			if ( name.length() > 9 )
			{
				throw new IllegalArgumentException("MerchantNumber must be nine digits long or less");
			}
		}
		catch( IllegalArgumentException e )
		{
			// An invalid argument was provided as a MerchantName.
	        Vector v = new Vector();
	        v.addElement (name);
		    ErrorLog.log( "PMFramework", "0415", v );
			// The field is only assigned after validation succeeds. On a rethrow, the previous
			// value stays unchanged.
			throw e;
		}
		MerchantName = name;
		
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.setMerchantName" );
	}

	public void setPaymentSystemName( String name )
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.setPaymentSystemName" );                           

		// The name must be 1 to 64 characters long. On failure, the old value is kept.
		if( name == null || name.length() == 0 || name.length() > 64 )
		{
			throw new IllegalArgumentException("PaymentSystemName is either null or has an invalid length");
		}
		else
		{
			PaymentSystemName = name;
		}
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.setPaymentSystemName" );                           
			
		return;
	}

	public String getMerchantName()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.getMerchantName" );                           
			
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.getMerchantName" );                           

		return MerchantName;
	}

	public String getPaymentSystemName()
	{
		// TRACE ONLY
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "MPF", "PaymentSystemProfile.getPaymentSystemName" );                           
			
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "MPF", "PaymentSystemProfile.getPaymentSystemName" );                           

		return PaymentSystemName;
	}}
