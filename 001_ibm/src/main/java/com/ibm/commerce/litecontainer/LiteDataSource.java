/*
 * Supplies JDBC connections for data source names from a static table loaded once from the
 * DataSources bundle. The name given under the "default" key gets a LiteConnection. Any other name
 * is resolved to an ID whose driver, URL, user and password settings feed a DriverManager
 * connection. Loading the class also tries to start an optional db2j server on a daemon thread.
 */
package com.ibm.commerce.litecontainer;

import com.ibm.commerce.util.nc_crypt;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Implementation of a JDBC datasource to connect to the database.
 */
@SuppressWarnings({"unchecked"})
final public class LiteDataSource implements DataSource
{
	
	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";

	public  static       ResourceBundle _dataSources;
	public  static       String         _defaultDataSource;
	// Holds every DataSources key except "default": the name-to-ID entries and the ID-prefixed
	// settings such as "<id>.url" share this one table.
	public  static       Hashtable      _dataSourceValues = new Hashtable();
	public              String          _dataSource;
	// Implement if necessary.
	public              int             _loginTimeout;
	public              PrintWriter     _logWriter;
	public              Connection      _connection;
	public              String          _dataSourceID;
	public              String          _driver;
	public              String          _url;
	public              String          _user;
	public              String          _password;
	
	static
        {
                _dataSources = ResourceBundle.getBundle( "com.ibm.commerce.litecontainer.DataSources" );
            Enumeration dataSources = _dataSources.getKeys();
                while ( dataSources.hasMoreElements() )
                {
                String key = (String)dataSources.nextElement();
                try {
                	String value = _dataSources.getString( key );
	                if ( key.equals( "default" ) )
        	        {
                 		_defaultDataSource = value;
                	}
                	else
                	{
                        	_dataSourceValues.put( key, value );
                	}
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
                }
                // Construction still works without a default; every name then takes the driver
                // path in getConnection, because equals against null is false.
                if ( _defaultDataSource == null )
                {
                	System.out.println( "Default data source could not be determined." );
                }
                // Start the db2j server if its class is available.
                try
                {
             		// The server is started by reflection, so its class is needed only when
             		// present; any failure, including its absence, is ignored by the catch below.
             		Class cls = Class.forName( "com.ibm.db2j.drda.DB2jServer" );
                	String[] argArray = new String[] {"start"};
               		// main takes a String array, so the parameter type is the array's class, and
               		// the array is wrapped in an Object[] so that it is passed as one argument.
               		Class[] parameterTypes = new Class[] {argArray.getClass()};
                	Method mainMethod = cls.getMethod( "main", parameterTypes );
			Object[] startArguments = new Object[] {argArray};
                	DB2JServerThread thread = new DB2JServerThread( mainMethod, startArguments );
                	thread.start();
                }
                catch (Exception e)
                {
                	// Ignored; the db2j server is optional.
                }
        }
	
	/**
	 * Daemon thread which runs the db2j server's main method.
	 */
        public static final class DB2JServerThread extends Thread
        {
        	Method _db2jServerMainMethod;
        	Object[] _objects;
        	public DB2JServerThread( Method mainMethod, Object[] o )
        	{
        		super( "DB2JServer" );
			// The thread is a daemon, so a running server does not keep the JVM alive once the
			// other threads end.
			setDaemon( true );
        		_db2jServerMainMethod = mainMethod;
        		_objects = o;
        	}
        	public void run()
        	{
			try
			{       		
				System.out.println( "initializing db2j server....");
				// The target is a static main, so the receiver is null.
				_db2jServerMainMethod.invoke( null, _objects );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
        	}
        } 
	
	public LiteDataSource( String dataSource )
	{
		_dataSource = dataSource;
		// Example: with "jdbc/A=ds1" and "ds1.url=..." in the bundle, the ID is ds1, and the
		// settings below are read from the "ds1." keys.
		_dataSourceID = (String)_dataSourceValues.get( dataSource );
		_driver = (String)_dataSourceValues.get( _dataSourceID + ".driver" );
		_url = (String)_dataSourceValues.get( _dataSourceID + ".url" );
		_user = (String)_dataSourceValues.get( _dataSourceID + ".user" );			
		_password = (String)_dataSourceValues.get( _dataSourceID + ".password" );
		// The stored password is passed through nc_crypt.decrypt before use; a missing password
		// stays null.
		if ( _password != null ) { _password = nc_crypt.decrypt( _password, null ); }
	}

	public Connection getConnection()
	throws SQLException
	{
		// Compares the name this data source was created with against the value of the "default"
		// key.
		if ( _dataSource.equals( _defaultDataSource ) )
		{
			return new LiteConnection();
		}
		else
		{
			try
			{
				// Loading and instantiating the driver class runs its static setup; a failure here
				// is only printed, and the connect below still runs.
				Class cls = Class.forName( _driver );
				cls.newInstance(); // load and instantiate the driver
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			return DriverManager.getConnection( _url, _user, _password );
		}
	}
	
	public Connection getConnection( String username, String password )
	throws SQLException
	{
		// The default data source ignores the credentials passed in.
		if ( _dataSource.equals( _defaultDataSource ) )
		{
			return new LiteConnection();
		}
		else
		{
			try
			{
				Class cls = Class.forName( _driver );
				cls.newInstance(); // load and instantiate the driver
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			// Uses the caller's credentials in place of the configured user and decrypted
			// password.
			return DriverManager.getConnection( _url, username, password );
		}
	}
	
	public PrintWriter	getLogWriter()
	throws SQLException
	{
		return _logWriter;
	}
	
	public void setLogWriter(PrintWriter out)
	throws SQLException
	{
		_logWriter = out;
	}
	
	public void setLoginTimeout(int seconds)
	throws SQLException
	{
		// The value is stored and returned, but no connection path reads it.
		_loginTimeout = seconds;
	}
	
	public int getLoginTimeout()
	throws SQLException
	{
		return _loginTimeout;
	}
	

	public Logger getParentLogger()
		throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("getParentLogger is not yet implemented.");
	}

	public <T> T unwrap( Class<T> arg0 )
	{
		// Reports no wrapped objects: unwrap returns null, and isWrapperFor returns false for
		// every class.
		return null;
	}
	
	public boolean isWrapperFor( Class< ? > a )
	{
		return false;
	}
}
