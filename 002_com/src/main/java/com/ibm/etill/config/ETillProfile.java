package com.ibm.etill.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/** ETillProfile contains all of the information needed to configure
an eTill.  The information is stored in the ETillConfig table.
*/

public final class ETillProfile implements ConstETillProfile
{
    private static String Copyright()
    {
  return " (c) Copyright Sample Vendor 1997, 1998.";
    }

    private static final String ETillConfigurationTable = "ETillConfig";

    private static final String TILLNAME = "TILLNAME";
    private static final String ETILLHOSTNAME = "ETILLHOSTNAME";
    private static final String ADMINAPIPORT = "ADMINAPIPORT";
    private static final String PAYMENTAPIPORT = "PAYMENTAPIPORT";
    private static final String ERRORLOGPORT = "ERRORLOGPORT";
    private static final String TRACESETTING = "TRACESETTING";
    private static final String LOGPATH = "LOGPATH";
    private static final String USEREXITPASSTHRU = "USEREXITPASSTHRU";

    /** Only one ETillProfile object is currently created. */
    private static ETillProfile eETillProfile;

    /**
* The name of this object eg. "ETillProfile"
*/

    private static String myName = "ETillProfile";
    /**
     * Used by setLogPath to normalize directories and by getFullLogPathDirectory to spot the "./"
     * default.
     */
    private static String fileSeparator = System.getProperty("file.separator");

    /** The eTillName is the name of the eTill logical payment system
*	configured for this instance.
*/
    private String TillName;

    /** The eTillHostname is the domain name of the underlying host
* that this eTill logical payment system is configured for.
*/
    private String eTillHostname;

    /**   The AdminAPIPort is the IP port of the eTill Admin API.
*/
    private int AdminAPIPort = 8614;

    /**
* The PaymentAPIport is the IP port number used to talk
*	to the eTill payment system API.
*/
    private int PaymentAPIport = 8611;

    /**
* The ErrorLogPort is the IP port number of the error log service.
*/
    private int ErrorLogPort = 8617;

    /**
* The TraceSetting specifies the trace setting. Stored as a short
*	(0 or 1) and converted to a boolean when read.
*/
    private short TraceSetting = (short) 0;

    /**
* The LogPath is the relative log path directory for the
*	eTill trace file and the eTill error log file.
*/
    private String LogPath = ".";

    /**
* The eTill payment system "pass through" field that
*	can be used by certain user exit implementations.
*/
    private String  UserExitPassThru;

    /** This constructor is called to build the eTill profile
* information. It is called from retrieveConfigRecords.
* @param rs The ResultSet used to build the eTillProfile.
*/
    private ETillProfile(ResultSet rs)
    throws SQLException
    {
  try
  {
      // The hostname comes from the system property or the platform, never from the table row.
      setETillHostname();

      setTillName(rs.getString(TILLNAME));
      // Each setter range-checks its value, so a port outside 0..65535 or a trace value other than
      // 0/1 throws IllegalArgumentException out of the constructor.
      setAdminAPIPort(rs.getInt(ADMINAPIPORT));
      setPaymentAPIport(rs.getInt(PAYMENTAPIPORT));
      setErrorLogPort(rs.getInt(ERRORLOGPORT));
      setTraceSetting(rs.getShort(TRACESETTING));
      setLogPath(rs.getString(LOGPATH));

      try
      {
    // An SQLException here is swallowed, so a table without this column still loads, with the
    // field left null.
    setUserExitPassThru(rs.getString(USEREXITPASSTHRU));
      } // try
      catch (SQLException e)
      {
      } // catch - but ignore since USEREXITPASSTHRU is ..
      // an optional entry.

      if ((getAdminAPIPort() == getPaymentAPIport()) ||
    (getAdminAPIPort() == getErrorLogPort()) ||
    (getPaymentAPIport() == getErrorLogPort()))
      {
    // two APIs (or more) have the same IP port number
    Vector args = new Vector();
    args.addElement(String.valueOf(getAdminAPIPort()));
    args.addElement(String.valueOf(getPaymentAPIport()));
    args.addElement(String.valueOf(getErrorLogPort()));
    ErrorLog.log(ETill.RB_ID,"0411",args);
    // Any two equal ports abort construction. eETillProfile then stays unset and the
    // IllegalArgumentException escapes retrieveConfigRecords, because that method only catches
    // SQLException.
    throw new IllegalArgumentException();
      }
  } // try
  catch (SQLException e)
  {
      System.out.println("SQL Error reading a column of data in ETill Configuration" +
           "\n" + e);
      throw e;
  }
    } // eTill Profile private constructor

    /** This constructor is public for use by JavaBeans. */
    public ETillProfile()
    {
    }

    /** The eTill system contains 1 record in SQL for the configuration information.
<P>      This method will read in the ETillConfig table.
@exception com.ibm.etill.log.ETillInitException if an error occurred while reading the ETillConfig table
*/
    public static void retrieveConfigRecords() throws ETillInitException
    {

  // get data from ETillConfig
  ETillArchive myETillArchive = new ETillArchive();

  synchronized(ETillArchive.archiveLock)
  {
      try
      {
    ResultSet resultSet = myETillArchive.beginQuery("SELECT * FROM " +
                ETillArchive.getOwner() + "." +
                 ETillConfigurationTable);

    // Only the first row is used, and any later rows are ignored.
    if (resultSet.next())
    {
        eETillProfile = new ETillProfile(resultSet);

    } // at least one row in ETillConfig

    else // no rows in eTillConfiguration table
    {
        // No rows is not an error: eETillProfile keeps its previous value, which is null on the
        // first load.
        System.out.println("No row was found in the " +
         ETillConfigurationTable + " database table.");
    }

      } // try

      catch(SQLException e)
      {
    // unexpected database access exception
    ErrorLog.logError(ETill.RB_ID,"0469", e,
          ETillConfigurationTable,e.toString()  );

    throw new ETillInitException("SQL exception while reading ETILLCONFIG",
               0);
      }
      finally
      {
    try
    {
        myETillArchive.endQuery();
    }
    // end of query and reset executed

    catch (Exception resultSetClose)
    {
        // unexpected exception from database
        System.out.println("Error reading the ETill Config record" +
         "\n" +
         resultSetClose.toString());

        // An exception here replaces any exception already propagating from the try block.
        throw
      new ETillInitException(
        "Exception while reading ETILLCONFIG",
        0);
    }

      }

  } // synchronized

    } // retrieveConfigRecords method


    /**
* Returns a reference to the ETillProfile record. Since only one record is
*	built for the profile, a single object is returned.
@return reference to the ETillProfile
*/
    public static ETillProfile getConfigRecord()
    {
  return eETillProfile;

    } // getConfigRecord - return the ETillProfile object

    /** Looks up the ETillProfile record based upon the Till name (primary key for
*	this profile). Since only one record is
*	built for the profile, a single object is returned.
*    @param TillName Not used.
@return reference to the ETillProfile ALWAYS
*/
    public static ETillProfile lookupWithKey(String TillName)
    {
  // The argument is ignored and the single profile is returned, which is null if
  // retrieveConfigRecords found no row.
  return eETillProfile;
    } // lookupWithKey method

 /**
This method returns 1 since only one ETillProfile is built.
*/
    public static int howManyConfigRecords()
    {
  // Returns 1 even when no profile was loaded.
  return 1;
    }

    /** This method updates itself in the database using SQL. Only
the TillName is used to determine which records to change.
@exception com.ibm.etill.payapi.ETillAbortOperation Exception if thrown when the database rejects the record update.
*/
    public void updateConfigRecord() throws ETillAbortOperation
    {
  executeSQLCommand("UPDATE");
    }
    // updateConfigRecord method

    /** This method executes an SQL command using a PreparedStatement. The value of the fields in the ConfigRecord is used to fill in the actual data values in the PreparedStatement.
@param command Database command - UPDATE
@return The number of rows modifed.
@exception com.ibm.etill.payapi.ETillAbortOperation Exception if thrown when the database rejects the record.
*/

    private int executeSQLCommand(String command) throws ETillAbortOperation
    {
  int resultCode = 0;
  PreparedStatement thisStatement = null;

  int basePStatNext = 1;

  if (getTillName() == null)
  {
      System.out.println("The ETillName must be set since it is the SQL record key" +
       " \n");
      // Checked before locking so that no transaction is opened for a profile without a key.
      throw (new NullPointerException());
  }

  synchronized(ETillArchive.archiveLock)
  {
      ETillArchive myETillArchive = new ETillArchive();
      Connection localConnection = myETillArchive.beginTransaction();

      try
      {// set up SQL command with syntax check

    if (command.equalsIgnoreCase("UPDATE") == true)
    {
        // since some of the fields are optional, the
        // PreparedStatement is based upon which columns are
        // filled in ...

        // UPDATE Owner.ETillConfig SET ADMINAPIPORT=?,...,USEREXITPASSTHRU=? where TILLNAME = ?

        thisStatement = localConnection.prepareStatement(CreateUpdatePreparedStatement());
        // The values are bound from index 1 in the same conditional order getParameters used for
        // the SET clause. TILLNAME then takes the next index for the WHERE clause: with all six
        // fields present, it binds at index 7.
        basePStatNext = setParameterValues(thisStatement, basePStatNext);
        /* Now add in the SQL WHERE clause */
        thisStatement.setString(basePStatNext++, getTillName());

    } // UPDATE method

        // A command other than UPDATE leaves thisStatement null, and the NullPointerException here
        // is not an SQLException. It escapes without rollback, leaving the transaction open.
        resultCode = thisStatement.executeUpdate(); // UPDATE
        thisStatement.close();
        myETillArchive.commitAndCloseTransaction(localConnection); // Commit the information to the database
      } //try

      catch (SQLException sqlException)
      {
          // A rollback failure is swallowed so that the original SQL error is still logged and
          // reported.
          try
        {
            myETillArchive.rollbackAndCloseTransaction(localConnection);
        }
        catch (Exception e)
        { }

    Vector databaseFailureMsgArgs = new Vector();
    databaseFailureMsgArgs.addElement(command);
    databaseFailureMsgArgs.addElement(ETillConfigurationTable);
    databaseFailureMsgArgs.addElement(sqlException.toString());
    ErrorLog.log(ETill.RB_ID,"0470",databaseFailureMsgArgs);

    throw new ETillAbortOperation((short) 14,(short) 0);
      } // catch exception

  } // synchronized
  return resultCode;

    } // executeSQLCommand method

    /** This method constructs the SQL UPDATE statement used for
* the Prepared Statement.
@return the UPDATE command, or null if there are no fields to set.
@see com.ibm.etill.config.ETillProfile#getParameters
*/
    private String CreateUpdatePreparedStatement()
    {
  // UPDATE Owner.ETillConfig SET ADMINAPIPORT=?,... where TILLNAME = ?
  String parameters = getParameters();
  // If this returns null, prepareStatement gets a null string, which fails inside the try.
  if (parameters == null)
  {
      // no fields to set
      return null;
  }

  String UPDATE1 = "UPDATE ";
  String SET = " SET ";
  String WHERE = " where ";
  String EQUALS =" = ?" ;

  String UPDATE = UPDATE1 + ETillArchive.getOwner() + "." + ETillConfigurationTable + SET +
                parameters + WHERE + TILLNAME + EQUALS;

  return UPDATE;

    }
    // CreateUpdatePreparedStatement


    /** This method sets the PreparedStatement values for the
SQL-PreparedStatement.
*	<P>WARNING: If you change the order of the field setting,
*	then the getParameters method must be changed as well
*	to reflect the order of the parameter labels (FIELDNAME=?)
@param thisStatement
@param nextElement
@return int - next value to set in the PreparedStatement
@see com.ibm.etill.config.ETillProfile#getParameters
*/
    private int
  setParameterValues(PreparedStatement thisStatement, int nextElement)
      throws ETillAbortOperation
    {
  int basePStatNext = nextElement;

  try
  {
      // Each guard must stay identical to the matching one in getParameters. Otherwise the
      // placeholder count or order drifts, and values bind to the wrong columns.
      if (getAdminAPIPort() >= 0)
          thisStatement.setInt(basePStatNext++, getAdminAPIPort());

      if (getPaymentAPIport() >= 0)
          thisStatement.setInt(basePStatNext++, getPaymentAPIport());

      if (getErrorLogPort() >= 0)
          thisStatement.setInt(basePStatNext++, getErrorLogPort());

      // Only 0 and 1 are ever stored, because setTraceSetting rejects everything else, so this
      // guard always passes.
      if ((TraceSetting == (short) 0) ||
    (TraceSetting == (short) 1))
          thisStatement.setShort(basePStatNext++, TraceSetting);

      if (getLogPath() != null)
          thisStatement.setString(basePStatNext++, getLogPath());

      if (getUserExitPassThru() != null)
          thisStatement.setString(basePStatNext++, getUserExitPassThru());

  }  // try
  catch (SQLException sqlException)
  {
      // unexpected database failure
      Vector databaseFailureMsgArgs = new Vector();
      databaseFailureMsgArgs.addElement(ETillConfigurationTable);
      databaseFailureMsgArgs.addElement(sqlException.toString());
      ErrorLog.log(ETill.RB_ID,"0471",
       databaseFailureMsgArgs);

      System.out.println(myName + ": " + "Error filling in parameters" +
       " in SQL Prepared Statement "
       + "\n" + sqlException);

      // database rejected update
      throw new ETillAbortOperation((short) 14,
            (short) 0);
  }

  // Returns the next free index: with every field set and a start of 1, it returns 7.
  return basePStatNext;

    } // setParameterValues method


    /** This method will construct the parameter labels and question marks
to be used in an SQL statement, in the same order as the parameter values.
@return String[] with the comma-separated labels in element 0 and the
comma-separated question marks in element 1, or nulls if there are none.
@see com.ibm.etill.config.ETillProfile#setParameterValues
*/
    private String[] getParameterLabelsAndValues()
    {
  // Uses the same guards as getParameters, so it stays aligned with setParameterValues.
  String labels = new String();
  String questionMarks = new String();

  String returnLabels[] = new String[2];

  // the order of data fields must match the order of data
  // fields in the setParametersValues method.

  if (getAdminAPIPort() >= 0)
  {
      labels += ADMINAPIPORT + ",";
      questionMarks += "?,";
  } // ADMINAPIPORT

  if (getPaymentAPIport() >= 0)
  {
      labels += PAYMENTAPIPORT + ",";
      questionMarks += "?,";
  } // PAYMENTAPIPORT

  if (getErrorLogPort() >= 0)
  {
      labels += ERRORLOGPORT + ",";
      questionMarks += "?,";
  } // ERRORLOGPORT

  if ((TraceSetting == (short) 0) ||
      (TraceSetting == (short) 1))
  {
      labels += TRACESETTING + ",";
      questionMarks += "?,";
  } // TRACESETTING

  if (getLogPath() != null)
  {
      labels += LOGPATH + ",";
      questionMarks += "?,";
  } // LOGPATH

  if (getUserExitPassThru() != null)
  {
      labels += USEREXITPASSTHRU + ",";
      questionMarks += "?,";
  } // USEREXITPASSTHRU

  // labels is never null here. The length test alone decides whether any field was added before
  // the trailing comma is stripped.
  if ((labels != null) && (labels.length() > 0))
  {
      // strip off last ","
      returnLabels[0] = labels.substring(0,labels.length() -1);
      returnLabels[1] = questionMarks.substring(0,questionMarks.length() -1);

  }
  else
  {
      returnLabels[0] = null;
      returnLabels[1] = null;
  }

  return returnLabels;

    }
    // getParameterLabelsAndValues method


    /** This method will construct the parameter label expressions
* KEY=?,KEY=?,..
<P>This method is used by CreateUpdatePreparedStatement.
*	<P>WARNING: If you change the order of the fields labels,
*	then the setParameterValues method must be changed as well
*	to reflect the order of the parameter values
@return The parameter/label pairs required for the SET clause of an SQL update that will be used with a PreparedStatement, or null if there are none.
@see com.ibm.etill.config.ETillProfile#CreateUpdatePreparedStatement
@see com.ibm.etill.config.ETillProfile#setParameterValues
*/
    private String getParameters()
    {
  String parameters = new String();

  // NOTE: If you change these fields
  // then the setParameterValues method must be changed
  // to reflect the order of the parameter labels 
  // to reflect the order of the parameter values

  if (getAdminAPIPort() >= 0)
      parameters += ADMINAPIPORT+ "=?" + "," ;  // ADMINAPIPORT=?,

  if (getPaymentAPIport() >= 0)
      parameters += PAYMENTAPIPORT + "=?"+ "," ;  // PAYMENTAPIPORT=?,

  if (getErrorLogPort() >= 0)
      parameters += ERRORLOGPORT + "=?" + ",";     // ERRORLOGPORT=?,

  if ((TraceSetting == (short) 0) ||
      (TraceSetting == (short) 1))
      parameters += TRACESETTING + "=?," ;   // TRACESETTING=?,

  if (getLogPath() != null)
      parameters += LOGPATH + "=?,";     // LOGPATH=?,

  if (getUserExitPassThru() != null)
      parameters += USEREXITPASSTHRU + "=?,";  // USEREXITPASSTHRU=?,

  String thisString = null;
  // The trailing comma is stripped: "A=?,B=?," becomes "A=?,B=?". With nothing added, the method
  // returns null.
  if ((parameters != null) && (parameters.length() > 0))
  {
      // strip off last ","
      thisString = parameters.substring(0,parameters.length() -1);
  }

  return thisString;

    }
    // getParameters method

 /** This will display the ETillProfile object.
		@return This method returns a display friendly version of the ETillProfile object.
	*/
    public String toString()
    {
  String edBlock = new String();

  String thisLineSeparator = System.getProperty("line.separator");

  edBlock = ETILLHOSTNAME + " = " + this.getETillHostname() + thisLineSeparator +
      TILLNAME + " = " + this.getTillName() + thisLineSeparator +
      ADMINAPIPORT + " = " + String.valueOf(this.getAdminAPIPort()) + thisLineSeparator +
      PAYMENTAPIPORT + " = " + this.getPaymentAPIport() + thisLineSeparator +
      ERRORLOGPORT + " = " + this.getErrorLogPort() + thisLineSeparator +
      TRACESETTING + " = " + this.getTraceSetting() + thisLineSeparator +
      LOGPATH + " = " + this.getLogPath() + thisLineSeparator +
      USEREXITPASSTHRU + " = " + this.getUserExitPassThru() + thisLineSeparator;

  return edBlock;

    } // toString method

 /** This method will display itself on standard output.
 */
    public void displayConfigRecord()
    {
  System.out.println(this.toString());
    }

    public void setTillName(String new_eTillName)
    {
  // TILLNAME is the WHERE key for updates, so it must be 1..100 characters.
  if ((new_eTillName == null) ||
      (new_eTillName.length() == 0) ||
      (new_eTillName.length() > 100))
  {
      throw new
    IllegalArgumentException("eTillName is either null or has an invalid length");
  }

  this.TillName = new_eTillName;

    }
    // setTillName


    /** This method is called by the constructor and sets the eTill hostname for
* the eTillProfile. The eTill.Hostname system property is used if present,
* otherwise the local domain name is used.
*/

    public void setETillHostname()
    {
  // A system property overrides the platform-derived domain name.
  this.eTillHostname = System.getProperty("eTill.Hostname");
  if (this.eTillHostname == null)
      this.eTillHostname = PlatformCode.getMyPlatform().myGetDomainName();

    }
    // setETillHostname method

 /** This method is called by the constructor and sets the eTill
Admin API IP port.
<P> <B>Note: </B>This method is used mainly to enforce the ETill
port number range.
@param port A valid IP port number (0 to 65535).
*/
    public void setAdminAPIPort(int port)
    {
  // 0 is accepted as in range. Uniqueness across the three ports is checked only in the ResultSet
  // constructor, never here.
  if ((port >= 0) && (port <= 65535))
  {
      this.AdminAPIPort = port;
  }
  else
  {
      throw new IllegalArgumentException("eTill Admin API Port Number must be between 0  "
           +"and 65535");
  }

    }
    // setAdminAPIPort method

 /** This method is called by the constructor and sets the eTill
Payment API IP port.
<P> <B>Note: </B>This method is used mainly to enforce the eTill
port number range.
@param port A valid IP port number (0 to 65535).
*/
    public void setPaymentAPIport(int port)
    {
  if ((port >= 0) && (port <= 65535))
  {
      this.PaymentAPIport = port;
  }
  else
  {
      throw new
    IllegalArgumentException("eTill Payment API Port Number must be between 0  " +
           "and 65535");
  }

    }
    // setPaymentAPIport method

 /** The ErrorLogPort is the IP port number used to talk to
the error log service.
<P> <B>Note: </B>This method is used mainly to enforce the eTill
port number range.
*/
    public void setErrorLogPort(int port)
    {
  if ((port >= 0) && (port <= 65535))
  {
      this.ErrorLogPort = port;
  }

  else
  {
      throw new
    IllegalArgumentException("eTill Error Log Port Number must be between 0  " +
           "and 65535");
  }

    }
    // setErrorLogPort method

 /** This method is called by the constructor and sets the trace
setting for eTill tracing.
<P> <B>Note: </B>This method is used mainly to enforce the
TraceSetting. An exception will be thrown if the TraceSetting is
not a valid value.
@see com.ibm.etill.config.ETillProfile#TraceSetting
*/
    public void setTraceSetting(short traceSetting)
    {
      // 0 and 1 are the only legal values; getTraceSetting converts them to a boolean.
      if ((traceSetting < (short) 0 ) ||
    (traceSetting > (short) 1 ))
  {
      throw new
    IllegalArgumentException("TraceSetting must be either 0 or 1");
  }

  TraceSetting = traceSetting;
    }
    // setTraceSetting method

    /** This method sets the relative eTill trace or
eTill error log file directory. A null or empty value
selects the DOT directory; a file separator is appended
if the path does not end with one.
@param LogPath Identifies a log directory other than the directory that the JVM is invoked from.
@see com.ibm.etill.config.ETillProfile#LogPath
*/
    public void setLogPath(String LogPath)
    {
  // Null, blank, or whitespace-only paths all become "." plus the separator, which
  // getFullLogPathDirectory maps to user.dir.
  if (LogPath == null)
      LogPath = "." + fileSeparator;

  String thisLogPath = LogPath.trim();
  if (thisLogPath.equals(""))
  {
      // conform to default value
      thisLogPath = "." + fileSeparator;
  }
  else if (thisLogPath.endsWith(fileSeparator) == false)
  {
      // need to add a file separator
      byte byteArray[] = thisLogPath.getBytes();
      String tempString = new String(byteArray);
      thisLogPath = tempString + fileSeparator;
  }

  this.LogPath = thisLogPath;

    } // setLogPath method

 /** This method sets the user exit "pass through" field that can
* be used for certain user exit implementations.
@param UserExitPassThru Data passed into this field will be passed to the user exits.
@see ETillProfile#UserExitPassThru
*/
    public void setUserExitPassThru(String UserExitPassThru)
    {
  // Null is allowed and means the optional column is left out of the UPDATE.
  this.UserExitPassThru = UserExitPassThru;

    } // setUserExitPassThru method

    public String getTillName()
    {
  return TillName;
    }
    // getTillName method

    public String getETillHostname()
    {
  return eTillHostname;
    }
    // getETillHostname method

    public int getAdminAPIPort()
    {
  return this.AdminAPIPort;
    }
    // getAdminAPIPort method

    public int getPaymentAPIport()
    {
  return this.PaymentAPIport;
    }
    // getPaymentAPIport method
 

    /**
This method returns the ErrorLogPort number. The ErrorLogPort is
*	the IP port number used to talk to
*	the error log service.
@return int - ErrorLogPort
@see com.ibm.etill.config.ETillProfile#setErrorLogPort
@see com.ibm.etill.config.ETillProfile#ErrorLogPort
*/
    public int getErrorLogPort()
    {
  return this.ErrorLogPort;
    }
    // getErrorLogPort method


    /**
This method returns the trace setting. If true, the eTill component
*	will trace. If false, tracing is turned off.
@return TraceSetting - boolean
@see com.ibm.etill.config.ETillProfile#setTraceSetting
@see com.ibm.etill.config.ETillProfile#TraceSetting
*/
    public boolean getTraceSetting()
    {
  return ETillArchive.toBoolean(this.TraceSetting);
    } // getTraceSetting method


    /** This method gets the eTill trace file and
the eTill error log file directory.
@return The relative log directory path specified.
@see com.ibm.etill.config.ETillProfile#setLogPath
@see com.ibm.etill.config.ETillProfile#getFullLogPathDirectory
*/
    public String getLogPath()
    {
  return LogPath;
    } // getLogPath method

 /** This method gets the full eTill trace file and
the eTill error log file directory. If the log path is the
DOT directory, the JVM's user.dir directory is returned.
@return The full eTill log directory path specified.
@see com.ibm.etill.config.ETillProfile#LogPath
@see com.ibm.etill.config.ETillProfile#getLogPath
*/
    public String getFullLogPathDirectory()
    {
  String fullLogPath = new String();

  // Only the exact default "./" (with the platform separator) maps to user.dir. Any other path,
  // such as "logs/", is returned as stored, still relative.
  if (LogPath.equals("." + fileSeparator))
  {
      // the log path should be the java current user.dir directory
      fullLogPath = System.getProperty("user.dir");
  }
  else
      fullLogPath = this.LogPath;

  return fullLogPath;

    } // getFullLogPathDirectory method

    /**This method gets the user exit "pass through" field that can be used for
* certain user exit implementations.
@return The eTill payment system "pass through" field
@see ETillProfile#UserExitPassThru
*/
    public String getUserExitPassThru()
    {
  return UserExitPassThru;
    } // getUserExitPassThru method



}
// eTillProfile class
