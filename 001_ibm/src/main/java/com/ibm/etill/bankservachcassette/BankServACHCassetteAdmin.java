/*
 * Holds the ACH cassette's configuration in one shared instance: timeouts, retry and attempt
 * limits, the service URL and an optional SOCKS host and port. The first initializeClass call
 * builds the instance, whose private constructor loads the single configuration row through
 * retrieveObject; initializeClass then links it to the framework's admin object for this cassette.
 * A Modify Cassette request is checked by validateModifyRequest and applied in memory by
 * modifyObject, which registers the object with the thread's commit point; updateRecord writes all
 * values back with one UPDATE. Creating or deleting the record through this class is refused.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.bankservcommon.communications.BankServHttpParms;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

public final class BankServACHCassetteAdmin implements PaymentAPIConstants,
                                                       BankServACHConstants,
                                                       BankServReturnCodes,
                                                       Archivable
{
	private static String Copyright()
	{
		return " Licensed Materials - Property of IBM "
			+ "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. "
			+ "  US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	/**
	 * Single instance handed out by obtainObject; it stays null until initializeClass runs, so
	 * obtainObject returns null before that.
	 */
	private static BankServACHCassetteAdmin cassetteAdmin = null;
	/**
	 * Framework admin object for this cassette; modifyObject marks it pending, so initializeClass
	 * must have set it before any modify request.
	 */
	CassetteAdmin frameworkCassetteAdmin = null;

	/******
	 * Defaults, used until the configuration row is read:
	 * ConnectTimeout - 60 sec
	 * ReadTimeout - 60 sec
	 * MaxRetries - 1 retry
	 * ConnectRetries - 1 retry
	 * AttemptInterval - 5 minutes
	 * MaxAttempts - 3 attempts
	 */
	private int     connectTimeout = 60;
	private int     readTimeout = 60;
	private int     attemptInterval = 300;
	private int     maxAttempts = 3;
	private int     maxRetries = 1;
	private int		connectRetries = 1;
	private String  bankServURL = null;
	private String  socksHostName = null;
	/**
	 * A port of 0 means no port: retrieveObject maps a NULL column to 0, and updateRecord writes 0
	 * back as NULL.
	 */
	private int     socksPortNumber = 0;

	/**
	 *******************************************************************************
	 *******************************************************************************
	 * This method initializes the BankServACHCassetteAdmin and
	 * then calls the class constructor.
	 *******************************************************************************
	 *******************************************************************************
	 */
	protected static void initializeClass()
	{
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH",
									  "BankServACHCassetteAdmin.initializeClass()" );

		// The instance is built only once, so the table is read only on the first call; later
		// calls keep the loaded values but fetch the framework admin object again.
		if( cassetteAdmin == null ) {
			cassetteAdmin = new BankServACHCassetteAdmin();
		}

		// get the framework to manage this cassette administration object
		cassetteAdmin.frameworkCassetteAdmin = Admin.getCassetteAdminObject( "BankServACH" );

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH",
									 "BankServACHCassetteAdmin.initializeClass()" );
	} // --- initializeClass

	/**
	 *******************************************************************************
	 ************************************************************************************
	 Description:  This is the constructor for the BankServACHCassetteAdmin class.
	 It reads the configuration values from the database.  There must be only one
	 record in the database.
	 *******************************************************************************
	 */
	private BankServACHCassetteAdmin()
	{
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH",
									  "BankServACHCassetteAdmin.BankServACHCassetteAdmin()" );

		// If the table has no row, every field keeps its initializer, e.g. readTimeout 60 and
		// bankServURL null.
		retrieveObject();

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH",
									 "BankServACHCassetteAdmin.BankServACHCassetteAdmin()" );
	} // --- BankServACHCassetteAdmin constructor

	/**
	 *******************************************************************************
	 *******************************************************************************
	 * This method obtains a reference to the only BankServACHCassetteAdmin
	 * object when asked for by the framework.
	 *******************************************************************************
	 *******************************************************************************
	 */
	protected static BankServACHCassetteAdmin obtainObject()
	{
		return cassetteAdmin;
	} // --- obtainObject

	/**
	 *************************************************************************
	 * Description: This method modifies the various values of
	 * BankServACHCassetteAdmin.  Only modifies the
	 * values that are provided as protocol keywords in the
	 * request.
	 ************************************************************************
	 */

	protected void modifyObject( AdminRequest request,
								 ParameterTable parameters,
								 APIResponse response ) throws ETillAbortOperation
	{
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH",
									  "BankServACHCassetteAdmin.modifyObject" );

		/* --------------------------------------------*/
		/* Check to see that there are keywords/values */
		/* before modifying the record in the database */
		/* --------------------------------------------*/
		boolean empty_request = true;
		// The loop only tests for at least one keyword and breaks on the first key without reading
		// it.
		for( Enumeration e = parameters.keys() ; e.hasMoreElements() ; ) {
			empty_request = false;
			break;
		}

		// Each keyword is optional and overwrites its field only when present and non-null; absent
		// ones keep their current values. The casts expect Integer values for the numeric keywords
		// and a String for the URL.
		if( ! empty_request ) {
			Integer tmpAttemptInterval = ( Integer ) parameters.get( "$ATTEMPTINTERVAL" );
			Integer tmpMaxAttempts = ( Integer ) parameters.get( "$MAXATTEMPTS" );
			Integer tmpMaxRetries = ( Integer ) parameters.get( "$MAXRETRIES" );
			Integer tmpConnectRetries = ( Integer ) parameters.get( "$CONNECTRETRIES" );
			Integer tmpConnectTimeout = ( Integer ) parameters.get( "$CONNECTTIMEOUT" );
			Integer tmpReadTimeout = ( Integer ) parameters.get( "$READTIMEOUT" );
			String tmpBankServURL = ( String ) parameters.get( "$BANKSERVURL" );

			if( tmpAttemptInterval != null )
				setAttemptInterval( tmpAttemptInterval.intValue() );
			if( tmpMaxAttempts != null )
				setMaxAttempts( tmpMaxAttempts.intValue() );
			if( tmpMaxRetries != null )
				setMaxRetries( tmpMaxRetries.intValue() );
			if( tmpConnectRetries != null )
				setConnectRetries( tmpConnectRetries.intValue() );
			if( tmpConnectTimeout != null )
				setConnectTimeout( tmpConnectTimeout.intValue() );
			if( tmpReadTimeout != null )
				setReadTimeout( tmpReadTimeout.intValue() );
			if( tmpBankServURL != null )
				setBankServURL( tmpBankServURL );

			// A fresh Object serves as a default that no stored value can equal, so any other
			// result means the keyword was supplied, even with a null value; this lets a request
			// clear the SOCKS host to null.
			Object parmSocksHostName = new Object();
			if( parameters.get( "$SOCKSHOSTNAME", parmSocksHostName ) != parmSocksHostName ) {
				String tmpSocksHostName = ( String ) parameters.get( "$SOCKSHOSTNAME" );
				setSocksHostName( tmpSocksHostName );
			}

			Object parmSocksPortNumber = new Object();
			// A supplied but null port becomes 0, which updateRecord stores as NULL; e.g.
			// $SOCKSPORTNUMBER given as 1080 sets 1080, given as null sets 0.
			if( parameters.get( "$SOCKSPORTNUMBER", parmSocksPortNumber ) != parmSocksPortNumber ) {
				Integer tmpSocksPortNumber = ( Integer ) parameters.get( "$SOCKSPORTNUMBER" );
				if (tmpSocksPortNumber != null)
					setSocksPortNumber( tmpSocksPortNumber.intValue() );
				else
					setSocksPortNumber( 0 );
			}

			// Only a request that carries keywords marks the admin object pending.
			frameworkCassetteAdmin.setPending( true );
		}

		// Registered with the thread's commit point even when no keyword was given; the values it
		// would write are then unchanged.
		Supervisor.getThreadCommitPoint().addToUpdateList( this );

		// create response
		response.setReturnCodes( (short) 0, (short) 0 );

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH",
									 "BankServACHCassetteAdmin.modifyObject" );
	} // --- modifyObject

	/**
	 ********************************************************************************
	 * setXXX and xxx methods for the configuration values.
	 ********************************************************************************
	 */
	public  void setAttemptInterval( int value ) {
		// Setters do no range check, and a value reaches the table only when updateRecord writes
		// it.
		attemptInterval = value;
	}

	public  void setMaxAttempts( int value ) {
		maxAttempts = value;
	}

	public  void setMaxRetries( int value ) {
		maxRetries = value;
	}

	public  void setConnectRetries( int value ) {
		connectRetries = value;
	}

	public  void setConnectTimeout( int value ) {
		connectTimeout = value;
	}

	public  void setReadTimeout( int value ) {
		readTimeout = value;
	}

	public  void setBankServURL( String value ) {
		bankServURL = value;
	}

	public  void setSocksHostName( String value ) {
		socksHostName = value;
	}

	public  void setSocksPortNumber( int value ) {
		socksPortNumber = value;
	}

	/**
	 * Getters return the in-memory values, which can include modifications that updateRecord has
	 * not yet written.
	 */
	public  int attemptInterval() {
		return attemptInterval;
	}

	public  int maxAttempts() {
		return maxAttempts;
	}

	public  int maxRetries() {
		return maxRetries;
	}

	public  int connectRetries() {
		return connectRetries;
	}

	public  int connectTimeout() {
		return connectTimeout;
	}

	public  int readTimeout() {
		return readTimeout;
	}

	public  String bankServURL() {
		return bankServURL;
	}

	public  String socksHostName() {
		return socksHostName;
	}

	public  int    socksPortNumber() {
		return socksPortNumber;
	}

	/**
	 *******************************************************************************
	 ********************************************************************************
	 * createRecord - Archivable interface
	 * Should never be called
	 ********************************************************************************
	 *******************************************************************************
	 */
	public  void createRecord( Connection connection )
		throws ETillAbortOperation
	{
		// Because updateRecord only updates, the configuration row has to exist in the table
		// beforehand.
		throw new ETillCassetteException(
			"Cassette objects should never be created!" );
	} // --- createRecord

	/**
	 *******************************************************************************
	 * updateRecord - Archivable interface
	 * Called at thread commit time
	 * @param connection - Connection to the database
	 *******************************************************************************
	 */

	private static String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner()
		+ "." + TBL_CASSETTE_CFG
		+ " SET " + "AttemptInterval" + "=?, "
		+ "MaxAttempts" + "=?, "
		+ "MaxRetries" + "=?, "
		+ "ConnectRetries"  + "=?, "
		+ "ConnectTimeout" + "=?, "
		+ "ReadTimeout" + "=?, "
		+ "BankServURL" + "=?, "
		+ "SocksHostName" + "=?, "
		+ "SocksPortNumber" + "=?";

	/**
	 * One UPDATE without a WHERE clause sets all nine columns, so every row of the configuration
	 * table is overwritten; retrieveObject treats more than one row as an error. The bind order
	 * below has to match the column order in sqlUpdate.
	 */
	public  void updateRecord( Connection connection )
		throws ETillAbortOperation
	{

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH",
									  "BankServACHCassetteAdmin.updateRecord" );

		try {
			PreparedStatement update =
				connection.prepareStatement( sqlUpdate );

			update.clearParameters();

			// Placeholders are numbered from 1, and field advances after each bind, reaching 10
			// after the ninth value.
			int field = 1;

			ETillArchive.addInteger( new Integer( attemptInterval ), update, field++ );
			ETillArchive.addInteger( new Integer( maxAttempts ), update, field++ );
			ETillArchive.addInteger( new Integer( maxRetries ), update, field++ );
			ETillArchive.addInteger( new Integer( connectRetries ), update, field++ );
			ETillArchive.addInteger( new Integer( connectTimeout ), update, field++ );
			ETillArchive.addInteger( new Integer( readTimeout ), update, field++ );
			ETillArchive.addString( bankServURL, update, field++ );
			ETillArchive.addString( socksHostName, update, field++ );

			// a port of 0 is stored as NULL
			if (socksPortNumber != 0)
				ETillArchive.addInteger( new Integer(socksPortNumber), update, field++ );
			else
				update.setNull ( field++, Types.INTEGER );

			if( Trace.isAnyoneTracing() )
				Trace.traceDatabaseWrite( "BankServACH",
										  ( sqlUpdate + "\n" + toString() ) );

			update.executeUpdate();
			update.close();

		} catch( SQLException e ) {
			if( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "BankServACH",
										  "BankServACHCassetteAdmin SQLException caught.\n\tPRC = 14\n\tSRC = 27001" );

			ErrorLog.logError( "BankServACH",
							   "8001",
							   e, e.toString() );

			// A SQL failure is logged as 8001 with the exception text and turned into abort
			// 14/27001, the same pair the trace message reports.
			throw new ETillAbortOperation( (short) 14, (short) 27001 );
		}

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH",
									 "BankServACHCassetteAdmin.updateRecord" );

	} // --- updateRecord

	/**
	 *******************************************************************************
	 ********************************************************************************
	 * deleteRecord - Archivable interface
	 * Should never be called
	 ********************************************************************************
	 *******************************************************************************
	 */
	public  void deleteRecord( Connection connection )
		throws ETillAbortOperation
	{
		// Refused in the same way as createRecord; here the configuration row is only ever
		// updated.
		throw new ETillCassetteException(
			"Cassette objects should never be deleted!" );
	} // --- deleteRecord

	/**
	 *******************************************************************************
	 * retrieveObject
	 * This method fills the local fields from the Database.
	 *******************************************************************************
	 */

	private  void retrieveObject() throws ETillInitException
	{
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH",
									  "BankServACHCassetteAdmin.retrieveObject" );

		// Reads every column of the whole table, but only the first row is used.
		String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()
			+ "." + TBL_CASSETTE_CFG;

		try {
			ETillArchive financialArchive = new ETillArchive();

			try {
				ResultSet queryResult =
					financialArchive.beginQuery( sqlRetrieve );

				// With no row the fields keep their defaults and no error is raised.
				if( queryResult.next() ) {
					Integer dbValue;

					// readInteger results are unboxed directly, so these six columns are expected
					// to be non-null; only SocksPortNumber is null-checked below.
					dbValue = ETillArchive.readInteger( queryResult, "AttemptInterval" );
					attemptInterval = dbValue.intValue();

					dbValue = ETillArchive.readInteger( queryResult, "MaxAttempts" );
					maxAttempts = dbValue.intValue();

					dbValue = ETillArchive.readInteger( queryResult, "MaxRetries" );
					maxRetries = dbValue.intValue();

					dbValue = ETillArchive.readInteger( queryResult, "ConnectRetries");
					connectRetries = dbValue.intValue();

					dbValue = ETillArchive.readInteger( queryResult, "ConnectTimeout");
					connectTimeout = dbValue.intValue();

					dbValue = ETillArchive.readInteger( queryResult, "ReadTimeout" );
					readTimeout = dbValue.intValue();

					bankServURL = ETillArchive.readString( queryResult, "BankServURL" );

					socksHostName = ETillArchive.readString( queryResult, "SocksHostName" );

					dbValue = ETillArchive.readInteger( queryResult, "SocksPortNumber" );
					if (dbValue != null)
						socksPortNumber = dbValue.intValue();
					else
						socksPortNumber = 0;

					/* We READ values */
					if( Trace.isAnyoneTracing() )
						Trace.traceDatabaseRead( "BankServACH",
												 sqlRetrieve + "\n" + toString() );

				}

				// A second row breaks the single-row rule that updateRecord relies on, and
				// initialization fails.
				if( queryResult.next() ) {
					throw new ETillCassetteException(
						"Violated invariant - multiple entries in " +
						"BankServACH Cassette configuration table" );
				}
			} finally {
				// endQuery runs whether the read succeeds, throws a SQL error or hits the
				// duplicate-row error.
				financialArchive.endQuery();
			}
		} catch( SQLException e ) {
			// SQL errors are logged as 8000 and surface as an init failure naming the table.
			ErrorLog.logError( "BankServACH",
							   "8000",
							   e, e.toString() );

			throw new ETillInitException( "SQL exception while reading "
										  + TBL_CASSETTE_CFG, 0 );
		}

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH",
									 "BankServACHCassetteAdmin.retrieveObject" );

	} // --- retrieveObject

  /*-----------------------------------------------------------------------------*
   | This function is called by the framework to allow the cassette to           |
   | validate the data in a Modify Cassette request                              |
   ------------------------------------------------------------------------------*/
  public static void validateModifyRequest (AdminRequest request,
					    APIResponse  response)
   throws ETillAbortOperation
  {
    if ( Trace.isAnyoneTracing() )
      Trace.traceFunctionEntry ("BankServACH", "BankServACHCassetteAdmin.validateModifyRequest()");

    String bankServURL;
    // Only $BANKSERVURL is checked here, and the method is static, so it reads no instance state.
    ParameterTable parameters  = request.getProtocolData();

    // --- check each keyword and value.
    if( ( bankServURL = (String)parameters.get( "$BANKSERVURL" ) ) != null) {

        try {
            BankServHttpParms.parseURL(bankServURL, true);
        } catch (MalformedURLException e) {
            // A URL that parseURL rejects fails the request with 7/10004, and the success codes
            // below are never set.
            throw new ETillAbortOperation ((short) 7, (short) 10004);
        }
    }
    response.setReturnCodes ((short) 0, (short) 0);

    if ( Trace.isAnyoneTracing() )
        Trace.traceFunctionExit ("BankServACH", "BankServACHCassetteAdmin.validateModifyRequest()");

  } // --- validateModifyRequest ()



    /**
     *******************************************************************************
     * Description: This is the toString method which prints the
     * objects contents when Tracing is on.
     *******************************************************************************
     */
     public String toString()
     {
      // Lists all nine values, one per line, and is appended to the database trace messages in
      // retrieveObject and updateRecord.
      return (
       "AttmptInterval =  " + attemptInterval + "\n"  +
       "MaxAttempts =  "   + maxAttempts + "\n"   +
       "MaxRetries  =  "   + maxRetries + "\n"  +
       "ConnectRetries =  "   + connectRetries + "\n" +
       "ConnectTimeout =  " + connectTimeout + "\n" +
       "ReadTimeout =  " + readTimeout + "\n" +
       "BankServURL =  "  + bankServURL + "\n" +
       "SocksHostName =  " + socksHostName + "\n" +
       "SoksPortNumber =  " + socksPortNumber + "\n"
      );
     }

} // --- BankServACHCassetteAdmin
