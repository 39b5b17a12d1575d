package com.ibm.etill.etillos390;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.gui.ETillDatabase;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 *  Manage the SYPLEX configuration 
 */

public class Sysplex
{
	private static String Copyright ()
	{
		return " (c) Copyright IBM Corporation 1997, 1998.";
	}
        private static String groupName = null;
	private static String hostName = null;
	private static String serverName = null;
	private static String netID = null;
	private static String userData = null;
	private static boolean isASysplex = false;
	private static String sysplexHostName = null;

    private static final String SysplexTable   ="ETSysplex";
    private static final String SYSPLEXFLAG    ="SYSPLEXFLAG";
    private static final String COMMTYPE       ="COMMTYPE";
    private static final String PAYMENTGROUPNAME ="PAYMENTGROUPNAME";
    private static final String ADMINHOSTNAME    ="ADMINHOSTNAME";
    private static final String NDHOSTNAME       ="NDHOSTNAME";
    private static final String PLEXNAME       ="PLEXNAME";

    private static Sysplex eSysplex=null;
      private static String SysplexFlag=null;
      private static String CommType=null;
      private static String PaymentGroupName=null;
      /**
       * These values are static, so every Sysplex instance reads and writes the same single
       * configuration.
       */
      private static String AdminHostname=null; 

      private static String NDHostname=null; 

      private static String PlexName=null; 

    /**
      Initialize the member fields from the row pointed to by aRowSet.
      @exception SQLException thrown from getString() method on the ResultSet.
      */
    private Sysplex(java.sql.ResultSet aRowSet) 
	throws java.sql.SQLException
    {
	try
	{
	    setSysplexFlag(aRowSet.getString(SYSPLEXFLAG));
	    setCommType(aRowSet.getString(COMMTYPE));
	    setPaymentGroupName(aRowSet.getString(PAYMENTGROUPNAME));
	    setAdminHostname(aRowSet.getString(ADMINHOSTNAME));
	    setNDHostname(aRowSet.getString(NDHOSTNAME));
	    setPlexName(aRowSet.getString(PLEXNAME));
	    
	} catch (java.sql.SQLException s)
	{
	    System.out.println("SQL Error reading a column of data in ETSYSPLEX"+
	      "\n"+s);
	    throw s;
	}
    } // end Sysplex constructor

    public Sysplex()
    {
    } // end default constructor
    
    /**
      Read the ETSysplex row record into the singleton Sysplex instance
      @exception ETillInitException is thrown if an SQL exception is
	      encountered
     */
    public static void retrieveConfigRecords() throws ETillInitException
    {
	java.sql.ResultSet results=null;
  ETillArchive ar = new ETillArchive();

        synchronized (ETillArchive.archiveLock){

  	try
  	    {
        results = ar.beginQuery( "SELECT * FROM "+ ETillArchive.getOwner()+ "." + SysplexTable);
      if (results.next())
        {
          eSysplex = new Sysplex(results); // be sure to copy all fields
        }
      else // no rows returned from query
        {
          System.out.println("No row was found in the "+
            SysplexTable +
                 " database table.");
        }
      }
        catch (java.sql.SQLException s)
	    {
            ErrorLog.logError( ETill.RB_ID,
                "0469",
                s, SysplexTable, s.toString());
	     throw new ETillInitException("SQL exception while reading ETSYSPLEX" ,0);
	    }
        finally
	    {
	try
		{
		    // Runs even after a failed query; an exception here replaces any exception thrown from
		    // the try block.
		    ar.endQuery();
        }
	    catch (java.lang.Exception e)
		{
                System.out.println("Error reading the "+
                                        SysplexTable +
			      " record"+ "\n"+ e.toString());
		throw new ETillInitException("Exception while reading ETSYSPLEX", 0);
		    }
	    }
        } // end of serialization block
    } // end retrieveConfigRecords()


  /**
   * Read the ETSYSPLEX row record through the given database into the
   * singleton Sysplex instance, then close the database.
   */
  public static void retrieveConfigRecords(ETillDatabase edb) throws ETillInitException
  {
    java.sql.ResultSet results = null;

    try
    {
      results = edb.sqlQuery("SELECT * FROM " + edb.getOwner() + "." + SysplexTable);

      if (results.next())
      {
          eSysplex = new Sysplex(results); // be sure to copy all fields
      } else // no rows returned from query
      {
        System.out.println("No row was found in the " + SysplexTable +
                 " database table.");
      }
    } catch (java.lang.Exception e)
    {
      ErrorLog.logError( ETill.RB_ID,
                         "0469",
                         e, SysplexTable, e.toString());
      throw new ETillInitException("SQL exception while reading ETSYSPLEX", 0);
    } finally
    {
      try
      {
        edb.close();
      } catch (java.lang.Exception e)
      {
        System.out.println("Error reading the " + SysplexTable + " record" + "\n" + e.toString());
        throw new ETillInitException("Exception while reading ETSYSPLEX", 0);
      }
    }
  }

  /**
   * Initialize Sysplex   
   * Register the server and set up the sysplex hostname so that it can
   * be returned on a create connection.
   */
  public static void initialize()
  {
    Properties sysProps = null;
    int rc = 0;

    // Values missing from this set fall back to the system properties.
    sysProps = new Properties(System.getProperties());

    isASysplex = SysplexFlag.equalsIgnoreCase("YES");

  if(Trace.tracing())
     Trace.trace("Sysplex initialize: isASysplex ="+isASysplex);

    if (isASysplex)
    {
      String commtyp = CommType;

      if (commtyp.equalsIgnoreCase("DNS"))
      {
        // register with DNS/WLM
        // the hostname comes from InetAddress.getLocalHost()

        String paygrp = PaymentGroupName;
        String paysvr =  sysProps.getProperty("PaymentServer.DNServerName");

        try
        {
          hostName = shortLocalHostName();

        if(Trace.tracing())
          Trace.trace("hostName for registerServer is " + hostName);

        }
        catch (UnknownHostException e)
        {
          throw new ETillInitException("Unknown Host");
        }

        // An Error from the native call is only printed, and rc keeps its value of 0.
        try
	{
          rc = OS390PlatformCode.getOS390().registerServer(paygrp,hostName, paysvr);
        }
        catch (Error e)
        {
          System.out.println("Error "+ e.getLocalizedMessage() + " trying to register Server");
        }

        if (rc == 0)
        {
          String plexName = PlexName;

          // For example, with group "PAY" and domain "plex.example" the result is
          // "PAY.plex.example". The native lookup runs twice here.
          if (OS390PlatformCode.getOS390().getSysplexDomainName(plexName) != null)
            sysplexHostName = paygrp+"." +
              OS390PlatformCode.getOS390().getSysplexDomainName(plexName);
          else
            throw new ETillInitException("could not determine domain name for DNS");
         
          java.util.Vector msgParms = new java.util.Vector();
          msgParms.addElement(paygrp);
          msgParms.addElement(hostName);
          msgParms.addElement(paysvr);
          ErrorLog.log(ETill.RB_ID,"0716", msgParms);
        }
        else
        {
          /* DNS not available, still start OK */
        if(Trace.tracing())
          Trace.trace("Register server returned rc = " + rc +
            ", diagnose code = "+
            OS390PlatformCode.getOS390().DNSDiagCode);

            java.util.Vector msgParms = new java.util.Vector();
            msgParms.addElement(paygrp);
            msgParms.addElement(hostName);
            msgParms.addElement(paysvr);
            ErrorLog.log(ETill.RB_ID,"0726", msgParms);            
          sysplexHostName = hostName;
        }
      } 
      else if (commtyp.equalsIgnoreCase("ND"))
      {
        // lookup the ND hostname

        try
        {
          // This does a forward then reverse lookup, so an alias resolves to the canonical host
          // name of its address.
          sysplexHostName = InetAddress.getByName(
            InetAddress.getByName(NDHostname).getHostAddress()).getHostName();
	}
	catch(UnknownHostException e)
	{
          throw new ETillInitException("unknown Net.Dispatcher hostname");
	}


	if(sysplexHostName == null)
        {
          throw new ETillInitException("PaymentServer.NDHostName was not specified");
        }

          java.util.Vector msgParms = new java.util.Vector();
          msgParms.addElement(NDHostname);
          msgParms.addElement(sysplexHostName);
          ErrorLog.log(ETill.RB_ID,"0717", msgParms);            

      }
    }
  }

  /**
   * The local host name, not fully qualified: the part before its first dot
   */
  private static String shortLocalHostName() throws UnknownHostException
  {
    java.net.InetAddress localInetAddress =  java.net.InetAddress.getLocalHost();
    String localHostName = localInetAddress.getHostName();

    java.util.StringTokenizer tokenizer =
      new java.util.StringTokenizer(localHostName.trim(), ".");

    if(tokenizer.hasMoreTokens())
      return tokenizer.nextToken();
    else
      return localHostName;
  }

  /**
   * Disconnect with DNS/WLM
   */
  public static void disconnect()
  {
    int rc = 0;
    String commtyp = CommType;

    Properties sysProps = new Properties(System.getProperties());

    if (isASysplex && commtyp.equalsIgnoreCase("DNS"))
    {
        // deregister with DNS/WLM
        
        String paygrp = PaymentGroupName;
        String paysvr =  sysProps.getProperty("PaymentServer.DNServerName");
        String hostName = null;

      try
	{
        hostName = shortLocalHostName();
        }
      catch (UnknownHostException e)
      {
        throw new ETillInitException("Unknown Host");
      }

    	rc = OS390PlatformCode.getOS390().deRegisterServer(paygrp,
                            hostName, paysvr);
        if (rc == 0)
        {
          if(Trace.tracing())
          Trace.trace("Successfully deRegistered Server");      
        }
          else
        {
          if(Trace.tracing())
          Trace.trace("deRegister server returned rc = " + rc +
            ", diagnose code = "+
            OS390PlatformCode.getOS390().DNSDiagCode);
        }
      }
  }


    // ACCESS METHODS  
    //=================
        
   /**
     Get the singleton instance of Sysplex
    */
    public static Sysplex getConfigRecord()
    {
	return eSysplex;
    }

   /**
     Update the etsysplex row in the database
     */
    public void updateConfigRecord() throws ETillAbortOperation
    {
	executeSQLCommand("UPDATE");
	
    } // end updateConfigRecord method

    /**
     This method executes UPDATE commands to change the existing ETSysplex database
     record. It builds the string statement at run time and executes a prepared
     statement with the parameters.
     */
    private int executeSQLCommand(String command)
    throws ETillAbortOperation
    {
	java.sql.PreparedStatement updateCmd=null;
	String statement=null;
	int numberOfRecords=0;
	                
    /* the user must enter a value for sysplexFlag */

    String sysplexFlag = getSysplexFlag();
    if(!(sysplexFlag.equalsIgnoreCase("YES") || sysplexFlag.equalsIgnoreCase("NO")))
    {
        System.out.println("The SysplexFlag must be YES or NO\n");
        throw new java.lang.NullPointerException();
    }

    synchronized (ETillArchive.archiveLock){

	ETillArchive archTran = new ETillArchive();
	java.sql.Connection conn = archTran.beginTransaction();
	
	try
	{
	    if(command.equalsIgnoreCase("UPDATE"))
	    {
		statement = CreateUpdatePreparedStatement();
        // Placeholders are filled starting at index 1, in the column order that getParameters
        // lists.
        updateCmd = conn.prepareStatement(statement);
		setParameterValues(updateCmd,1);
	    }
      if(Trace.tracing())
		Trace.trace("Execute the following SQL Command \n"+ 
		  statement+"\n"+this.toString());
	    numberOfRecords = updateCmd.executeUpdate();
        updateCmd.close();
        archTran.commitAndCloseTransaction(conn);

	} catch(java.sql.SQLException s)
	{

        // Rollback failures are ignored, so the original SQL error is the one reported.
        try{
      archTran.rollbackAndCloseTransaction(conn);
        } catch(java.lang.Exception ee){
          /* do nothing on exception */
        }
	  java.util.Vector msgParms = new java.util.Vector();
	    msgParms.addElement(command); // character operation
	  msgParms.addElement(SysplexTable); // character table name
	    msgParms.addElement(s.toString()); // exception text
	    ErrorLog.log(ETill.RB_ID, "0470", msgParms);
	    throw new ETillAbortOperation ((short) 14,
	      (short) 0);
	}

      } /* end of serialization block */

	return numberOfRecords;
    } // end executeSQLCommand method

    
    /*---------------------------------------------------------------------------*/
    private String CreateUpdatePreparedStatement()
    {
	String updateCmd= null;
	String parameterAssign=getParameters();
	
	if(parameterAssign == null)
	{
	    return null;
	}
	updateCmd = "UPDATE " + ETillArchive.getOwner() + "." + SysplexTable
	    +" SET " + parameterAssign;
	return updateCmd;
    } // end
    
    
/*---------------------------------------------------------------------------*/
    /**
      This method will insert any supplied value into a prepared statement
      @param pstmt is a java.sql.PreparedStatement
     */
    private int setParameterValues(java.sql.PreparedStatement pstmt, int currentIndex)
    throws ETillAbortOperation
    {
	int newIndex=currentIndex;
	
	try
	{
	    // getParameters always lists six placeholders, but a null flag binds nothing here, which
	    // would leave one placeholder unset. The flag check in executeSQLCommand keeps it
	    // non-null.
	    if(getSysplexFlag() != null)
		pstmt.setString(newIndex++, getSysplexFlag());
	    if(getCommType() != null)
		pstmt.setString(newIndex++, getCommType());
	    else
		pstmt.setNull(newIndex++, java.sql.Types.VARCHAR);
	    if(getPaymentGroupName() != null)
		pstmt.setString(newIndex++, getPaymentGroupName());
	    else
		pstmt.setNull(newIndex++, java.sql.Types.VARCHAR);
	    if(getAdminHostname() != null)
		pstmt.setString(newIndex++, getAdminHostname());
	    else
		pstmt.setNull(newIndex++, java.sql.Types.VARCHAR);
	    if(getNDHostname() != null)
		pstmt.setString(newIndex++, getNDHostname());
	    else
		pstmt.setNull(newIndex++, java.sql.Types.VARCHAR);
	    if(getPlexName() != null)
		pstmt.setString(newIndex++, getPlexName());
	    else
        	pstmt.setNull(newIndex++, java.sql.Types.VARCHAR);
	}
	catch(java.sql.SQLException s)
	{
	  java.util.Vector msgParms = new java.util.Vector();
	    msgParms.addElement(SysplexTable); 
	    msgParms.addElement(s.toString());
	    ErrorLog.log(ETill.RB_ID, "0471", msgParms);
	    System.out.println("ETSYSPLEX: "+"Error filling in parameters in SQL Prepared Statement "
	      +"\n"+s);
	    throw new ETillAbortOperation ((short) 14, (short) 0);
	}
	
	return newIndex;
    } // end setParameterValues()
    
    
    /*---------------------------------------------------------------------*/
    /**
      Return comma separated column labels and parameter tokens that
      represent the parameters to be changed in the current ETSysplex row
     */
    private String[] getParameterLabelsAndValues()
    {
	String[] strings = new String[2];
	String labelString = new String();
	String valueString = new String();
	
	if(getSysplexFlag() != null)
	{
	    labelString += SYSPLEXFLAG + ",";
	    valueString += "?,";
	}
	if(getCommType() != null)
	{
	    labelString += COMMTYPE + ",";
	    valueString += "?,";
	}
	if(getPaymentGroupName() != null)
	{
	    labelString += PAYMENTGROUPNAME + ",";
	    valueString += "?,";
	}
	if(getAdminHostname() != null)
	{
	    labelString += ADMINHOSTNAME + ",";
	    valueString += "?,";
	}
	if(getNDHostname() != null)
	{
	    labelString += NDHOSTNAME + ",";
	    valueString += "?,";
	}
	if(getPlexName() != null)
	{
	    labelString += PLEXNAME + ",";
	    valueString += "?,";
	}
	
	if((labelString != null) && (labelString.length() > 0))
	{
	    // Trailing commas are cut off. For example, "SYSPLEXFLAG,COMMTYPE," becomes
	    // "SYSPLEXFLAG,COMMTYPE" and "?,?," becomes "?,?".
	    strings[0] = labelString.substring(0, labelString.length() - 1);
	    strings[1] = valueString.substring(0, valueString.length() - 1);
	}
	else
	{
	    strings[0] = null;
	    strings[1] = null;
	}
	
	return strings;
    } // end getParameterLabelsAndValues
    
    
    /*-------------------------------------------------------------------------*/
    /**
      Return a string of formated column label and parameter assignments for
      the current ETSysplex row record
     */
    private String getParameters()
    {
	// Always has six assignments in a fixed order that must match setParameterValues. The trailing
	// comma is dropped, so the result is never null.
	String labelAndParameters = new String();
	
	labelAndParameters += SYSPLEXFLAG + "=?,";
	labelAndParameters += COMMTYPE + "=?,";
	labelAndParameters += PAYMENTGROUPNAME + "=?,";
	labelAndParameters += ADMINHOSTNAME + "=?,";
	labelAndParameters += NDHOSTNAME + "=?,";
	labelAndParameters += PLEXNAME + "=?,";

	if((labelAndParameters != null) && (labelAndParameters.length() > 0))
	{
	    labelAndParameters = labelAndParameters.substring(0,
	      labelAndParameters.length() - 1);
	}
	else
	{
	    labelAndParameters = null;
	}
	
	return labelAndParameters;
    } // end getParameters()
    

  /** 
    <B> Input Settings </B>
   */
  public void setSysplexFlag(String aSysplexFlag)
  {
    if(Trace.tracing())
     Trace.trace("SysplexFlag = "+ aSysplexFlag);

      // A null flag throws NullPointerException here rather than IllegalArgumentException.
      if(aSysplexFlag.equalsIgnoreCase("YES") || aSysplexFlag.equalsIgnoreCase("NO"))
	SysplexFlag = aSysplexFlag;
      else
      {
	  throw new java.lang.IllegalArgumentException("SusplexFlag must be either YES or NO");
      }
  }
  
  public void setCommType(String aCommType)
  {
      // Needs SysplexFlag set beforehand. A null type is allowed only when the flag is NO. Any
      // non-null value other than DNS or ND is rejected.
      if(aCommType == null)
         if(SysplexFlag.equalsIgnoreCase("NO"))
          CommType = null;
        else
          throw new java.lang.IllegalArgumentException("Communication Type cannot be NULL if Sysplex Flag is YES");
      else  
      if(aCommType.equalsIgnoreCase("DNS") || aCommType.equalsIgnoreCase("ND"))
        CommType = aCommType;
      else  
     throw new java.lang.IllegalArgumentException("Communication Type must be DNS or ND");
   }
  
  public void setPaymentGroupName(String aPaymentGroupName)
  {
	  PaymentGroupName = aPaymentGroupName;
   }
  
    public void setAdminHostname(String aAdminHostname)
    {
        AdminHostname= aAdminHostname;
     }
    
  public void setNDHostname(String aNDHostname)
  {
      NDHostname= aNDHostname;
   }
  
public void setPlexName(String aPlexName)
{
     PlexName= aPlexName;
 }

  /** 
    <B> Output Settings </B>
   */
  public String getSysplexFlag()
  {
	return SysplexFlag;
   }
  
  public String getCommType()
  {
	return CommType;
   }
  
  public String getPaymentGroupName()
  {
	return PaymentGroupName;
   }
  
  public String getAdminHostname()
  {
	return AdminHostname;
   }
  
  public String getNDHostname()
  {
	return NDHostname;
   }
  
    public String getPlexName()
  {
	return PlexName;
   }					 
    
    /**
     Return the sysplex hostname set up by initialize()
    */
    public static String getSysplexHostName()
    {
	return sysplexHostName;
    } // end method getSysplexHostName

    /**
     Return true if this is running as a sysplex session
     */
    public static boolean isSysplex()
    {
   if(Trace.tracing())
    Trace.trace("Sysplex.java: isSysplex ="+isASysplex);

	return isASysplex;
    } // end method isSysplex

    /**
     Return the hostname of the administration server from the persistent database
    */
    public static String getAdminHostName()
    {
	return AdminHostname;
    } // end getAdminHostName() method.
}
