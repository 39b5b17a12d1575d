/*
 * Supplies a process-wide platform layer: a static factory reads the os.arch and os.name system
 * properties and picks either a subclass loaded by name through reflection or a plain
 * PlatformCode, keeping the choice in the static myPlatform. Callers reach it through
 * getMyPlatform, which runs InitPlatform on first use and then returns the cached object. Most
 * methods in this base class are empty, return a fixed false, true, null or zero, or pass straight
 * to the JDK, ErrorLog, Supervisor or the archive settings, so a loaded subclass can override
 * them. The real work here is opening log and trace writers after checking their directory,
 * opening and closing JDBC connections, resolving host names and loading the database password
 * from a properties file.
 */
package com.ibm.etill.platform;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.io.FrameworkDataStream;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.WorkItem;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class PlatformCode
{
	static private String Copyright()
	{
		return " (c) Copyright Sample Software Group 1997, 1998.";
	}

    /**
     * Cached shared instance; it stays null until InitPlatform assigns it, and every caller of
     * getMyPlatform gets this same object.
     */
    static PlatformCode myPlatform = null;
	private static int exitSleep = 5000;

	public static void InitPlatform()
	{
		// The system properties are installed as defaults, so each lookup falls through to the
		// JVM's values.
		Properties props = new Properties(System.getProperties());
		String arch = props.getProperty("os.arch");
		String osname = props.getProperty("os.name");
		/* If the architecture is 390, attempt to load the
		 * OS390PlatformCode java class.
		 */
		if (arch.equals("390"))
		{
			try
			{
				// The class is loaded by name, and the cast requires it to extend PlatformCode. On
				// each of the three failures below, a message is printed and the method returns
				// with myPlatform unchanged.
				myPlatform = (PlatformCode)Class.forName("com.ibm.etill.etillos390.OS390PlatformCode").newInstance();
			}catch(ClassNotFoundException e1)
			{
				System.out.println("COTFW0048E Unable to load eTill Class OS390PlatformCode. Class name is not valid or eTill environment is not configured properly.");
				return;
			}
			catch(IllegalAccessException e2)
			{
				System.out.println("COTFW0050E Attempted to use class OS390PlatformCode that is not accessible");
				return;
			}
			catch(InstantiationException e3)
			{
				System.out.println("COTFW0051E Attempted to instantiate the interface or abstract class OS390PlatformCode");
				return;
			}
		} else
		{
			// Only the pair os.arch "PowerPC" and os.name "OS/400" picks the second subclass;
			// PowerPC on any other OS falls through to the default.
			if (arch.equals("PowerPC") && osname.equals("OS/400"))
			{
				/* Looks like we are running on an AS400 native */
				try
				{
					myPlatform = (PlatformCode)Class.forName("com.ibm.etill.as400.AS400PlatformCode").newInstance();
				} catch (Exception e1)
				{
					System.out.println(e1 + " trying to load the AS400PlatformCode java class.");
					// Unlike the "390" branch, any load failure here ends the JVM with exit status
					// 2.
					System.exit(2);
				}
			} else
			{
				// Every other architecture uses this base class and its default behaviour.
				myPlatform = new PlatformCode();
			}
		}
	}

	public static PlatformCode getMyPlatform()
	{
		// If InitPlatform left myPlatform null on the "390" path, null is returned and the next
		// call tries the load again.
		if (myPlatform == null)
			InitPlatform();
		return myPlatform;
	}

	public void myWriteToStdout(int handling, String message, String msgNum)
	{
		// This default ignores the handling and msgNum arguments and prints only the text.
		System.out.println(message);
	}
	public void myWriteToStdout(int handling, String message, String msgNum, Vector vec)
	{
		System.out.println(message);
	}

	public boolean myDeleteMerchant(String str)
	{
		// This default ignores the name and returns false.
		return false;
	}

	public String myMessageNumber(String pattern)
	{
		// Identity mapping: the message number is returned exactly as given.
		return pattern;
	}
	
	public void getMyPlatformParms() throws ETillAbortOperation
	{
	}

	public void loadLibrary(String name)
	{
		System.loadLibrary(name);
	}

	public void sendStartedOKMessage()
	{
		ErrorLog.log(ETill.RB_ID, "0702");
	}

	public MemoryPtr getMyMemoryPtr()
	{
		// Each call builds a new MemoryPtr whose integerPtr is 0, so isMemoryPtrNull reports true.
		return new  MemoryPtr();
	}

	/**
	 * Checks only the directory: a null file name is rejected, then dirName must be an existing,
	 * writable directory; the file itself is not examined.
	 */
	public void verifyLogFile(String dirName, String fileName) throws Exception
	{
		File commFile = null;
		
		if( fileName == null )
			throw new Exception("Invalid file name");
		
		commFile = new File( dirName );
		
		// See if the directory exists
		if ( ( commFile.isDirectory() ) == false )
		{
			// Directory does not exist - send error message
			ErrorLog.logError(ETill.RB_ID, "0704", null, dirName);
			// The error detail goes to ErrorLog first, and then this exception is thrown with no
			// message.
			throw new IOException();  // Can't find communication directory
		}
		
		// Check if it's writable
		if ( ( commFile.canWrite() ) == false )
		{
			// Directory is not writable - send error message
			ErrorLog.logError(ETill.RB_ID, "0705", null, dirName);
			throw new IOException();  // Can't write to directory
		}
	}
	
	public Writer getTraceWriter(String dirName, String fileName) throws Exception
	{
		
		// Validation runs first, so a bad directory is logged and throws before any file is
		// opened.
		verifyLogFile(dirName, fileName);
		try
		{
			// The path is plain concatenation, so dirName must end with a separator: "logs/" plus
			// "trace.txt" gives "logs/trace.txt", while "logs" gives "logstrace.txt". Append is
			// false, so an existing trace file is truncated.
			FileOutputStream fs = new FileOutputStream(dirName + fileName, false);	
			// Trace output is encoded as ISO 8859-1 and buffered, so it reaches the file only when
			// the caller flushes or closes the writer.
			return new BufferedWriter(new OutputStreamWriter(fs, "8859_1"));
		} catch (IOException e)
		{
			// Logs the full failing path, then rethrows the original exception to the caller.
			ErrorLog.logError(ETill.RB_ID, "0728", e, dirName+fileName);
			throw e;
		}
	}
	
	public Writer getErrorWriter(String dirName, String fileName) throws Exception
	{
		verifyLogFile(dirName, fileName);
		
		try
		{
			// Append is true, so error output accumulates across runs; unlike the trace writer,
			// this one uses the platform default charset.
			FileOutputStream fs = new FileOutputStream(dirName + fileName, true);
			return new BufferedWriter(new OutputStreamWriter(fs));
		} catch (IOException e)
		{
			ErrorLog.logError(ETill.RB_ID, "0728", e, dirName+fileName);
			throw e;
		}
	}
	public void myVersion()
	{
	}
	public boolean myAdminCommandProcessor(Hashtable commandHash, ReturnCodeStructure returnCode)
	{
		return false;
	}

	public void myHandleNullVersion(String packageName, String packageVersion, FrameworkDataStream FDS) throws ETillAbortOperation
	{
		Vector vec = new Vector();
		// Only the local port of the framework socket is reported; this default does not use
		// packageName or packageVersion.
		vec.addElement(Integer.toString(FDS.getSocket().getLocalPort()));
		ErrorLog.log(ETill.RB_ID, "0729", vec);
		// This default always ends in this exception, whatever the arguments.
		throw new ETillAbortOperation((short) -32768, (short) 0);
	}
	public String myGetDomainName()
	{
		String domainName = null;
		try
		{
			// getHostName on an address built from the numeric IP performs a reverse lookup; if no
			// name is found, it returns the address text.
			domainName = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
		} catch(java.net.UnknownHostException unke)
		{;}
		// Null only when getLocalHost throws UnknownHostException.
		return domainName;
	}
	public void myInitializeSysplex()
	{
	}

	public void myDisconnectSysplex()
	{
	}
	public int  getMyShutdownSleepValue()
	{
		// Returns exitSleep, which starts at 5000; no shown code changes it.
		return exitSleep;
	}
	public void myLogError(int handling,String rbID,Throwable exceptionDetail1, String msgNum, String exceptionDetail2)	
	{
	}
	public void myLog(int handling, String msgNum)
	{
	}
	public void myLog(int handling, String msgNum, Vector vec)
	{
	}
	public void myP(ServerSocketComPoint comPoint)
	{
	}
	public void myV(ServerSocketComPoint comPoint)
	{
	}
	public void myReleaseConnection(java.sql.Connection conn) throws java.sql.SQLException
	{
		// In this default, releasing means closing, so each connection from myGetConnection ends
		// here.
		conn.close();
	}
	public void myCloseConnection()
	{
	}
	public java.sql.Connection myGetConnection()throws java.sql.SQLException
	{
		// Opens a fresh connection on every call, using the JDBC URL and properties held by
		// ETillArchive.
		return java.sql.DriverManager.getConnection(com.ibm.etill.archive.ETillArchive.geteTillDatabasejdbcURL(), com.ibm.etill.archive.ETillArchive.getConnectionProperties());
	}

	public void myInitializeConnection()throws java.sql.SQLException 
	{
	}
	public synchronized void myLogErrorMessage(int handling, String msgNum, Vector strings)	
	{
		// Synchronized on this platform object, so concurrent calls through the shared instance
		// reach ErrorLog one at a time.
		com.ibm.etill.log.ErrorLog.logErrorMessage(handling, msgNum, strings);
	}
	/* Platform specific merchant shutdown; the default does nothing.
	 */
	public boolean myShutdownMerchant(Vector acqWorkItemList, Vector setAcquirers, String MerchantName)
	{
	 // This default ignores the work items, acquirers and merchant name and returns false.
	 return false;
	}
	/* Method to shutdown the cassette...*/
	public boolean myShutdownCassette(Cassette myCassette, Hashtable threadGroupHashTbl, Vector stdThreadList, Object osSpecifics, int ReqPayTimeOut, 
					Object poolHandler, Hashtable killThreadPropsTbl )
	{
	// This default ignores every argument and returns false.
	return false;
	}
	public void  myIsPaymentSystemActive(String paymentSystem) throws ETillAbortOperation	
	{
	}
	public void  myIsPaymentSystemActive(WorkItem workItem) throws ETillAbortOperation	
	{
	}
	public void  myRemoveActiveThread()	
	{
	}
	public void  mySetActiveThread(String activeThread)	
	{
	}
	public void  mySetActiveThread(WorkItem inWI)	
	{
	}
	public void mySetMultiContext( java.sql.DatabaseMetaData tempdata) 
	{
	}
	public boolean myGetMultiContext() 
	{
		return false;
	}
	public Order myRetrieveOrder(String OrderId, String MerchantName) throws ETillAbortOperation 
	{
		// Delegates straight to Supervisor with the same order ID and merchant name.
		return Supervisor.retrieveOrder(OrderId, MerchantName);
	}
	public boolean myFilterAcquirerOperations(ResultSet acqFilterSet) throws SQLException
	{
		// This default returns true without reading the result set.
		return true;
	}
	public String myAcqTillName() 
	{
		if( Trace.tracing() )
			Trace.trace( "in platform.myAcqTillName" );
		// Returns null; only the trace line above records that the call happened.
		return null;
	}
	public boolean myIsSysplex() 
	{
		return false;
	}
	public boolean myIgnoreException(com.ibm.etill.io.ComPoint commPoint)
	{
		if( Trace.tracing() )
			Trace.trace( "in platform.myIgnoreException" );
		return false;
	}
	public void myInitComPointStatus(com.ibm.etill.io.ComPoint commPoint, int status)
	{
	}
	public void mySetComPointStatus(com.ibm.etill.io.ComPoint commPoint, int status)
	{
	}
	public int myGetComPointStatus(com.ibm.etill.io.ComPoint commPoint)
	{
		return 0;
	}
	public String myGetVersionString()
	{
		// Version text comes from the log package's Version class.
		return com.ibm.etill.log.Version.getVersionString();
	}
	public int myOpenDD(String ddName)
	{
		return 0;
	}
	public int myWriteDD(String data, int length)
	{
		return 0;
	}
	public void  myHandleShutdownCassetteException(com.ibm.etill.log.ETillCassetteException  exception)
	{
		// Terminates the JVM, using the exception's primary error code as the exit status.
		System.exit(exception.getPrimaryErrorCode());
	}
	public int  myHandleCassetteExceptionOnStartup( com.ibm.etill.cassette.Cassette cassette)
	{
		return 0;
	}
	public void  myHandleETillInitExceptionOnStartup(com.ibm.etill.log.ETillInitException  exception, boolean startFromCIL, boolean isETillShutdownComplete)
	{
		// Rethrown as is; this compiles without a throws clause only because ETillInitException is
		// unchecked. The two flags are ignored.
		throw exception;
	}
	public void setRunFinalizersOnExit()
	{
	}
    public void mySysplexSetupForGUI(){
    }
    public void mySysplexSetupForGUI(Object etill){
    }
    public String mygetSysplexFlag(){
		return null;
	}
    public String mygetCommType(){
		return null;
	}
    public String mygetPaymentGroupName(){
		return null;
	}
    public String  mygetAdminHostname() throws java.net.UnknownHostException{
		// Unlike myGetDomainName, this returns the local host name without a reverse lookup and
		// lets UnknownHostException reach the caller.
		return InetAddress.getLocalHost().getHostName();
	}
    public String mygetNDHostname(){
		return null;
	}
    public String mygetPlexName(){
		return null;
	}
    
    public void mysetSysplexFlag(String value){
	}
    public void mysetCommType(String value){
	}
    public void mysetPaymentGroupName(String value){
	}
    public void mysetAdminHostname(String value){
	}
    public void mysetNDHostname(String value){
	}
    public void mysetPlexName(String value){
	}
    public void myUpdateSysplex() throws Exception {
	}
	public String myToLowerCase(String str)
	{
		// Identity: the string is returned unchanged, not lowercased.
		return str;
	}
	public boolean myPruneDatabase()
	{
		return true;
	}
	public Object myRetrieveBatch(com.ibm.etill.payapi.BatchKey batchID )
	{
		return null;
	}
	public Vector myRetrieveBatches( )
	{
		return null;
	}
	public boolean myCheckAPICommand()
	{
		return true;
	}

	public boolean myIgnoreSocketCloseException()
	{
		return false;
	}

	public void getMyDatabasePassword() throws ETillInitException
	{
		// The file is read only when no password is set, so a non-empty configured password takes
		// precedence over the file.
		if ((
			ETillArchive.geteTillDatabasePassword() == null
				|| ETillArchive.geteTillDatabasePassword().length() == 0)
		)
		{
			// Resolved against the working directory as ".payment", joined with the platform's
			// separator character.
			File passFile = new File("." + File.separatorChar +".payment");
			BufferedInputStream passFileInputStream = null;
			Properties props 						= new Properties();
			
			try
			{
				// Any failure, such as a missing or unreadable file, is logged and turned into an
				// ETillInitException naming the path.
				props.load(new BufferedInputStream(new FileInputStream(passFile)));
			}
			catch(Exception e)
			{
				ErrorLog.log(ETill.RB_ID, "0438");
				throw new ETillInitException("Could not find or read from the file " + passFile);
			}

			// If the file lacks a DBPassword entry, getProperty yields null and the password is
			// set to null.
			ETillArchive.seteTillDatabasePassword(props.getProperty("DBPassword"));
		}
	}
}
