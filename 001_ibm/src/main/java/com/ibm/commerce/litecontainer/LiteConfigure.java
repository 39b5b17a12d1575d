/*
 * Rewrites the development environment's properties and XML configuration files so they point at a
 * chosen database, payments setup or portal state, or checks that the configured default data
 * source can be reached. main calls processArgs, which reads the first argument as a command, sets
 * one of the static mode flags, and fills the instance fields from the options and per-type
 * defaults. configure then either runs validateDataSources or calls each update method in a fixed
 * order. Each update method checks the mode flags itself and does nothing when its flag is off, so
 * one sequence serves setDB, setPayments and setPortal. Properties files are rewritten line by
 * line through a temporary copy, while XML files are parsed into a DOM, edited and serialized back
 * over the original. A missing DataSources.properties, Env.properties or config.xml ends the
 * process with status -2, while absent server files are skipped.
 */
package com.ibm.commerce.litecontainer;

import com.ibm.commerce.util.nc_crypt;
import com.ibm.etill.framework.admin.PSNewUtil;
import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.ws.security.util.WSEncoderDecoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *  LiteConfigure - A class for modifying 
 *  WebSphere Commerce configuration files in the development environment.
 */
public final class LiteConfigure {

	/**
	 * Directory holding the runtime jars. processArgs appends a driver jar name to it, so the
	 * cloudscape branch yields "../AppServer/classes/db2j.jar" when the system property is unset,
	 * and the result is written to config.xml as JDBCDriverLocation.
	 */
	public static String _runtimeJars = System.getProperty("com.ibm.commerce.litecontainer.runtimeJars", "../AppServer/classes");
	/**
	 * Root for the properties files, which sit under com/ibm/commerce/litecontainer/ inside it.
	 * The named system property overrides it; otherwise it resolves against the working directory.
	 */
	public static String _properties = System.getProperty("com.ibm.commerce.litecontainer.properties","../properties");
	// message IDs
	public static String ERR_FILE_DOES_NOT_EXIST = "ERR_FILE_DOES_NOT_EXIST";
	/**
	 * Each message ID's value is its own name and is the key passed to LiteUtil.getMessage,
	 * sometimes with arguments such as a file name, an option or a database type.
	 */
	public static String ERR_INVALID_PARAMETER = "ERR_INVALID_PARAMETER";
	public static String ERR_MISSING_DB_ADMIN = "ERR_MISSING_DB_ADMIN";
	public static String ERR_MISSING_DB_ADMIN_PASSWORD = "ERR_MISSING_DB_ADMIN_PASSWORD";
	public static String ERR_MISSING_DB_USER = "ERR_MISSING_DB_USER";
	public static String ERR_MISSING_DB_USER_PASSWORD = "ERR_MISSING_DB_USER_PASSWORD";
	public static String ERR_MISSING_DB_NAME = "ERR_MISSING_DB_NAME";
	public static String ERR_MISSING_DB_HOME = "ERR_MISSING_DB_HOME";
	public static String ERR_INVALID_DB_TYPE = "ERR_INVALID_DB_TYPE";
	public static String ERR_IO_EXCEPTION = "ERR_IO_EXCEPTION";
	public static String ERR_SQL_DRIVER = "ERR_SQL_DRIVER";
	public static String ERR_CONNECTION = "ERR_CONNECTION";
	public static String ERR_CHARACTER_SET = "ERR_CHARACTER_SET";
	/**
	 * Reads the database character set. validateDataSources takes the first column of the first
	 * row and compares it with "UTF8".
	 */
	public static String ORACLE_QUERY = "select value from nls_database_parameters where parameter='NLS_CHARACTERSET'";
	
	// Constructor
	public LiteConfigure(String [] originalArgs)
	{
		// Only stores the array reference; nothing is parsed until processArgs runs.
		_args = originalArgs;
	}
	
	public String [] _args;  // command line arguments
	
	// Database variables
	public String _dbType;
	public String _dbAdminID;               // Database Administrator Id
	/**
	 * Holds the nc_crypt-encrypted form produced by processArgs, which is what config.xml receives
	 * as DBAPwd.
	 */
	public String _dbAdminPassword;
	/**
	 * Written to config.xml as DBMSName. Only the setDB branches assign it, so it stays null in
	 * the other modes.
	 */
	public String _dbMSName;
	public String _dbUserID;                 // Database User Id
	/**
	 * Encrypted with nc_crypt by processArgs. This is the form written to DataSources.properties
	 * and config.xml, and the form validateDataSources decrypts.
	 */
	public String _dbUserPassword;
	/**
	 * Plain-text copy of the user password, kept so updateFullResourcesXML can encode it with
	 * WSEncoderDecoder instead of writing the nc_crypt form.
	 */
	public String _dbUserPasswordUnencrypted;
	public String _dbName;				  // Database name or Oracle service name
	/**
	 * Empty until -dbServerPort is given; the Oracle branches replace an empty value with 1521.
	 */
	public String _dbServerPort = "";		  // Database Server Port
	public String _dbHome;                // Database Home
	/**
	 * Bare name without the jdbc/ prefix. The update methods prepend "jdbc/" to form the JNDI
	 * name, e.g. "jdbc/WebSphere Commerce DB2 DataSource demo".
	 */
	public String _dataSourceName;        // Name of the data source
	/**
	 * Set to _dbName for Oracle and as400 and to an empty string otherwise, then written to
	 * config.xml as ServiceName.
	 */
	public String _serviceName;           // Oracle service name
	public String _jdbcDriverLocation;    // Used to set JDBC driver location in config.xml
	public String _idResolverCustomizerFile;
	public String _loaderCustomizerFile;
	/**
	 * An empty value means local. The DB2 branch marks the database remote only when a host was
	 * given, and the Oracle branches fill in localhost.
	 */
	public String _dbHost = "";			// remote database server host name
	public String _dbNode = "";
	/**
	 * Kept as the string "true" or "false" because it is copied directly into the RemoteDB
	 * attribute of config.xml.
	 */
	public String _remoteDB = "false";		// set database config to remote

	/**
	 * Either "true" or "false", set by setPortal and copied into the enabled attribute of the
	 * portal HTTP adapters.
	 */
	public String _enablePortal;

	/**
	 * Encoded payments password from getpip. It stays null when -pip is not given or encoding
	 * fails, and then the server-config updates write the wpm.WSADpip default instead.
	 */
	public String _wpmpip = null;
		
	/**
	 * The mode flags are static and set by processArgs. configure and the update methods read
	 * them, and showUsage uses them to choose which command's usage to print after a failed parse.
	 */
	public static boolean _configureDB = false;
	public static boolean _configurePayments = false;
	public static boolean _configurePortal = false;
	public static boolean _validateDataSources = false;

	// Entry point for lite container configurator.
	public static void main(String [] args)
	{			
		// Construct the configurator class and process command line arguments.
		LiteConfigure configure = new LiteConfigure(args);
		// processArgs must run before configure or showUsage, because both read the fields and
		// flags it sets.
		boolean argsOkay = configure.processArgs();

		if(!argsOkay)
		{
			// The usage text depends on the flag processArgs set for the command it recognised
			// before failing, so a bad setDB call prints only the setDB forms.
			showUsage();
			System.exit(-1);
		}
		else
		{
			// Exceptions inside the update steps are only printed, so they leave the exit status
			// at 0; only missing required files and validation failures exit with -2.
			configure.configure();
		}
		System.exit(0);
	}

	// Load the file from the disk, process it, then write it out again.
	public void configure()
	{	
		// Validation mode only reads files and connects; it never runs the update steps.
		if(_validateDataSources)
		{
			validateDataSources();
		}
		else
		{				
			// Each method checks its own mode flag, so for setPortal only updateConfigXML does any
			// work. A missing DataSources.properties, Env.properties or config.xml exits the
			// process, so files later in this list stay unchanged.
			updateDataSources();
			updateEnv();
			updateConfigXML();
			updateLightServerConfig();
			updateFullServerConfig();
			updateFullServerXML();
			// Like server.xml, resources.xml is edited only by setDB with DB2, Oracle or as400.
			updateFullResourcesXML();
		}
	}
	
	// Update the DataSources.properties file.
	public void updateDataSources()
	{
		if(_configureDB||_configurePayments)
		{
			// Resolves under _properties, e.g.
			// "../properties/com/ibm/commerce/litecontainer/DataSources.properties" when the
			// system property is unset.
			String fileName = _properties + "/com/ibm/commerce/litecontainer/DataSources.properties";	
			File oldFile = new File(fileName);

			// Check if the file exists.
			if(!oldFile.exists()) {
				System.out.println(LiteUtil.getMessage(ERR_FILE_DOES_NOT_EXIST, fileName));
				System.exit(-2);
			}
			
			// Edited lines go to a sibling .temp file. The original is replaced only after every
			// line has been copied, so an exception during the loop leaves the original as it was.
			File newFile = new File(fileName + ".temp");
	
			try {
				// FileWriter creates or truncates the temporary file before the loop starts.
				FileWriter writer = new FileWriter(newFile);
				BufferedWriter newFileWriter = new BufferedWriter(writer);	
				FileReader reader = new FileReader(oldFile);
				BufferedReader oldFileReader = new BufferedReader(reader);
				// Lines are matched by key prefix only. Lines with no matching key are copied
				// unchanged, including comments and entries for other data sources.
				String line = oldFileReader.readLine();
	
				boolean firstLine = true;
				while(line != null) {
					
					// Only the branch for the normalised _dbType ("DB2", "Oracle", "as400" or
					// "DB2J") applies. Because of the else-if chains, at most one key in that
					// branch rewrites a given line.
					if(_configureDB)
					{
						// Set the default data source at the top of the file.
						if(line.startsWith("default="))
							line = "default=jdbc/" + _dataSourceName;
	
						// Set the db2DataSource configuration if necessary.
						if(_dbType.equals("DB2"))
						{
							// Example: with _dbName "mall", the url line becomes
							// "db2DataSource.url=jdbc:db2:mall". The password written is the
							// nc_crypt output from processArgs.
							if(line.startsWith("db2DataSource.url="))
								
								line = "db2DataSource.url=jdbc:db2:" + _dbName;
							else if(line.startsWith("db2DataSource.user="))
								line = "db2DataSource.user=" + _dbUserID;
							else if(line.startsWith("db2DataSource.password="))
								line = "db2DataSource.password=" + _dbUserPassword;
							else if(line.startsWith("paymentsDataSource.url="))
								line = "paymentsDataSource.url=jdbc:db2j:../db/db2/payment";
						}					
	
						// Set the OracleDataSource configuration if necessary.
						if(_dbType.equals("Oracle"))
						{
							// Thin-driver URL built from host, port and name. Host "localhost",
							// port "1521" and name "wcsdb" give
							// "jdbc:oracle:thin:@localhost:1521:wcsdb"; processArgs supplies those
							// host and port defaults when they are omitted.
							if(line.startsWith("oracleDataSource.url="))
								line = "oracleDataSource.url=jdbc:oracle:thin:@"+_dbHost+":"+_dbServerPort+":"+_dbName;
							else if(line.startsWith("oracleDataSource.user="))
								line = "oracleDataSource.user=" + _dbUserID;
							else if(line.startsWith("oracleDataSource.password="))
								line = "oracleDataSource.password=" + _dbUserPassword;
							else if(line.startsWith("paymentsDataSource.url="))
								line = "paymentsDataSource.url=jdbc:db2j:../db/oracle/payment";
						}	
						
						// Set the iSeriesDataSource configuration if necessary.
						if(_dbType.equals("as400"))
						{
							if(line.startsWith("iSeriesDataSource.url="))
								line = "iSeriesDataSource.url=jdbc:as400://"+_dbHost+"/"+_dbUserID+";prompt=false";
							else if(line.startsWith("iSeriesDataSource.user="))
								line = "iSeriesDataSource.user=" + _dbUserID;
							else if(line.startsWith("iSeriesDataSource.password="))
								line = "iSeriesDataSource.password=" + _dbUserPassword;
							else if(line.startsWith("paymentsDataSource.url="))
								line = "paymentsDataSource.url=jdbc:db2j:../db/as400/payment";
						}	
						
						// Set the paymentsDataSource to a data source relative to the current path if necessary
						if(_dbType.equals("DB2J"))
						{
							// For the embedded database, only the payments url changes, to the
							// relative ../db/payment path.
							if(line.startsWith("paymentsDataSource.url="))
								line = "paymentsDataSource.url=jdbc:db2j:../db/payment";
						}	
					}
					// Runs independently of the block above. processArgs sets only one of the two
					// flags per run, so in practice only one block edits the lines.
					if(_configurePayments)
					{	
						// We might not be configuring Commerce but we might be configuring Payments.						
						if(_dbType.equals("DB2"))
						{
							// Payments entries use their own keys, so they can point at a
							// different database than the commerce entries. The WPM mapping line
							// names the prefix whose url, user and password entries describe the
							// payments connection.
							if(line.startsWith("paymentsDB2DataSource.url="))
								line = "paymentsDB2DataSource.url=jdbc:db2:" + _dbName;
							else if(line.startsWith("paymentsDB2DataSource.user="))
								line = "paymentsDB2DataSource.user=" + _dbUserID;
							else if(line.startsWith("paymentsDB2DataSource.password="))
								line = "paymentsDB2DataSource.password=" + _dbUserPassword;
							else if(line.startsWith("jdbc/WPM\\ DataSource="))
								line = "jdbc/WPM\\ DataSource=paymentsDB2DataSource";
						}
						// In the "jdbc/WPM\ DataSource" key the space is escaped, as the
						// properties format requires; the Java literal doubles the backslash.
						if(_dbType.equals("Oracle"))
						{
							if(line.startsWith("paymentsOracleDataSource.url="))
								line = "paymentsOracleDataSource.url=jdbc:oracle:thin:@"+_dbHost+":"+_dbServerPort+":"+_dbName;
							else if(line.startsWith("paymentsOracleDataSource.user="))
								line = "paymentsOracleDataSource.user=" + _dbUserID;
							else if(line.startsWith("paymentsOracleDataSource.password="))
								line = "paymentsOracleDataSource.password=" + _dbUserPassword;
							else if(line.startsWith("jdbc/WPM\\ DataSource="))
								line = "jdbc/WPM\\ DataSource=paymentsOracleDataSource";
						}
						if(_dbType.equals("as400"))
						{
							if(line.startsWith("paymentsiSeriesDataSource.url="))
								line = "paymentsiSeriesDataSource.url=jdbc:as400://" + _dbHost+"/"+_dbName;
							else if(line.startsWith("paymentsiSeriesDataSource.user="))
								line = "paymentsiSeriesDataSource.user=" + _dbUserID;
							else if(line.startsWith("paymentsiSeriesDataSource.password="))
								line = "paymentsiSeriesDataSource.password=" + _dbUserPassword;
							else if(line.startsWith("jdbc/WPM\\ DataSource="))
								line = "jdbc/WPM\\ DataSource=paymentsiSeriesDataSource";
						}
						// For DB2J only the mapping changes, pointing payments at the embedded
						// paymentsDataSource entry.
						if(_dbType.equals("DB2J"))
						{
							if(line.startsWith("jdbc/WPM\\ DataSource="))
								line = "jdbc/WPM\\ DataSource=paymentsDataSource";
						}						
					}
	
					// A separator is written before every line except the first, so the rewritten
					// file has no trailing line break even if the original had one.
					if(!firstLine)
						newFileWriter.newLine();
					else
						firstLine = false;
						
					newFileWriter.write(line);
					line = oldFileReader.readLine();
				}									
				// Closing the BufferedWriter flushes the buffered text before the files are
				// swapped.
				oldFileReader.close();
				reader.close();
				newFileWriter.close();
				writer.close();
					
				// Deleting and then renaming puts the edited copy under the original name.
				oldFile.delete();
				newFile.renameTo(oldFile);
			} 
			catch(Exception e) 
			{
				// Failures are only printed, so configure continues with the next file.
				e.printStackTrace();
			}
		}
	}

	// Update the env.properties file.
	public void updateEnv()
	{
		// Only setDB touches Env.properties; the payments and portal modes leave it alone.
		if(_configureDB)
		{
			String fileName = _properties + "/com/ibm/commerce/litecontainer/Env.properties";
			File oldFile = new File(fileName);

			// Check if the file exists.
			if(!oldFile.exists()) {
				System.out.println(LiteUtil.getMessage(ERR_FILE_DOES_NOT_EXIST, fileName));
				System.exit(-2);
			}
			
			File newFile = new File(fileName + ".temp");
	
			try {
				FileWriter writer = new FileWriter(newFile);
				BufferedWriter newFileWriter = new BufferedWriter(writer);	
				FileReader reader = new FileReader(oldFile);
				BufferedReader oldFileReader = new BufferedReader(reader);
				String line = oldFileReader.readLine();
	
				boolean firstLine = true;
				while(line != null) {
	
					// The colon in these keys is escaped, as the properties format requires. as400
					// is written as DB2400 and other types as normalised, e.g. "DB2J" gives
					// "java\:comp/env/WCDBType=DB2J".
					if(line.startsWith("java\\:comp/env/WCDBType="))
						if (_dbType.equals("as400"))
							line = "java\\:comp/env/WCDBType=DB2400";
						else
							line = "java\\:comp/env/WCDBType=" + _dbType;
					else if(line.startsWith("java\\:comp/env/jdbc/WCDataSource="))
						line = "java\\:comp/env/jdbc/WCDataSource=jdbc/" + _dataSourceName;
	
					// Same line-joining rule as updateDataSources, so no line break follows the
					// last line.
					if(!firstLine)
						newFileWriter.newLine();
					else
						firstLine = false;
						
					newFileWriter.write(line);
					line = oldFileReader.readLine();
				}									
				oldFileReader.close();
				reader.close();
				newFileWriter.close();
				writer.close();
					
				oldFile.delete();
				newFile.renameTo(oldFile);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	// Update the config.xml file.
	public void updateConfigXML()
	{
		// Runs for setDB and setPortal. The two sections below are independent, and the document
		// is serialized once at the end.
		if(_configureDB || _configurePortal) 
		{	
			// A fixed path relative to the working directory, unlike the properties files, which
			// use _properties.
			String fileName = "../conf/xml/config.xml";
			File configXML = new File(fileName);

			// Check if the file exists.
			if(!configXML.exists()) {
				System.out.println(LiteUtil.getMessage(ERR_FILE_DOES_NOT_EXIST, fileName));
				System.exit(-2);
			}

			try {
			
				// The FileReader is closed right after parsing, before the same path is reopened
				// for writing.
				DOMParser parser = new DOMParser();
				FileReader reader = new FileReader(fileName);
				InputSource is = new InputSource(reader);				
				parser.parse( is );
				reader.close();
					
				Document document = parser.getDocument();					
	
				if(_configureDB) 
				{			
					// Only the first DB element is edited, and likewise only the first Websphere,
					// DevTools and ToolsGeneralConfig elements below.
					Element databaseElement = (Element) document.getElementsByTagName("DB").item(0);
					
					// Passwords written here are the nc_crypt-encrypted values from processArgs,
					// not plain text.
					databaseElement.setAttribute("DBAName",_dbAdminID);
					databaseElement.setAttribute("DBAPwd",_dbAdminPassword);
					databaseElement.setAttribute("DBMSName",_dbMSName);
					databaseElement.setAttribute("DBUserID",_dbUserID);
					databaseElement.setAttribute("DBUserPwd",_dbUserPassword);
					databaseElement.setAttribute("name",_dbName);
					databaseElement.setAttribute("DBServerPort",_dbServerPort);
					databaseElement.setAttribute("DBHost",_dbHost);
					databaseElement.setAttribute("DBNode",_dbNode);
					databaseElement.setAttribute("RemoteDB",_remoteDB);
					databaseElement.setAttribute("ServiceName",_serviceName);
		
					// DatasourceName gets the bare name. JDBCDriverLocation gets the jar path
					// chosen in processArgs, e.g. "../AppServer/classes/db2java.jar" for DB2.
					Element webSphereElement = (Element) document.getElementsByTagName("Websphere").item(0);
					webSphereElement.setAttribute("DatasourceName",_dataSourceName);
					webSphereElement.setAttribute("JDBCDriverLocation",_jdbcDriverLocation);
		
					Element devToolsElement = (Element) document.getElementsByTagName("DevTools").item(0);
					// Customizer names come from the per-type defaults in processArgs, e.g.
					// "OracleConnectionCustomizer" and "MassLoadCustomizer" for Oracle.
					devToolsElement.setAttribute("IDResolverCustomizerFile",_idResolverCustomizerFile);
					devToolsElement.setAttribute("LoaderCustomizerFile",_loaderCustomizerFile);
					
					// The db2j tools path is kept as a prefix of XMLPath for the embedded database
					// and removed for any other type, so reruns that switch types do not stack it.
					String xmlpathpre ="$WCSdirectory$/xml/tools/db2j;";
					if(_dbType.equalsIgnoreCase("DB2J")){
						Element toolsConfigElement = (Element) document.getElementsByTagName("ToolsGeneralConfig").item(0);
						String xmlpath = toolsConfigElement.getAttribute("XMLPath");
						// Example: XMLPath "a;b" becomes "$WCSdirectory$/xml/tools/db2j;a;b". A
						// second DB2J run finds the prefix and leaves the value alone.
						if(xmlpath.indexOf(xmlpathpre)==-1){
							String XMLPath = xmlpathpre + xmlpath;
							toolsConfigElement.setAttribute("XMLPath",XMLPath);
						}
					}else{
						Element toolsConfigElement = (Element) document.getElementsByTagName("ToolsGeneralConfig").item(0);
						String xmlpath = toolsConfigElement.getAttribute("XMLPath");
						if(xmlpath.indexOf(xmlpathpre)>-1){
							// Keeps only the text after the prefix, so
							// "$WCSdirectory$/xml/tools/db2j;a;b" becomes "a;b". Any text before
							// the prefix is dropped as well.
							String XMLPath = xmlpath.substring(xmlpath.indexOf(xmlpathpre)+xmlpathpre.length(), xmlpath.length());
							toolsConfigElement.setAttribute("XMLPath",XMLPath);
						}
					}
						
				}
	
				// This section is for enabling or disabling portal configurations.
				if(_configurePortal)
				{
					// Every HttpAdapter named WAPPORTAL or PORTAL gets the same enabled value;
					// other adapters keep theirs.
					NodeList httpAdapters = document.getElementsByTagName("HttpAdapter");
	
					for(int a = 0; a < httpAdapters.getLength(); a++) {
	
						Element httpAdapter = (Element) httpAdapters.item(a);
	
						String name = httpAdapter.getAttribute("name");				
	
						if("WAPPORTAL".equals(name) ||
							"PORTAL".equals(name)) {
	
							// Set the enabled attribute to the requested value.
							httpAdapter.setAttribute("enabled", _enablePortal);
						}
					}
				}
			
				// The output declares ISO-8859-1, indents by two spaces and wraps at a line width
				// of 30.
				OutputFormat format = new OutputFormat(document, "ISO-8859-1", true);	
				format.setIndenting(true);
				format.setIndent(2);
				format.setLineWidth(30);
	
				// Writes directly over the original file, after all edits have been made in
				// memory.
				FileWriter writer = new FileWriter(fileName);
				XMLSerializer serializer = new XMLSerializer(writer, format);
				serializer.serialize(document);
				writer.close();		
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	// Update the Light server configuration.
	public void updateLightServerConfig()
	{
		// Shared by setDB and setPayments. This server file is optional, so when it is absent the
		// method returns without a message instead of exiting.
		if(_configureDB||_configurePayments) 
		{
			String fileName = "../workspace/Servers/LightCommerceTestEnvironment.ss";
			File ssFile = new File(fileName);

			// Nothing to do if the file does not exist.
			if(!ssFile.exists()) {
				return;
			}

			try {			
				DOMParser parser = new DOMParser();
				FileReader reader = new FileReader(fileName);
				InputSource is = new InputSource(reader);				
				parser.parse( is );
				reader.close();					
				Document document = parser.getDocument();	

				if(_configureDB) 
				{
					// The database bin directory is added to PATH only for DB2, Oracle and as400;
					// DB2J skips this.
					if(_dbType.equals("DB2") || _dbType.equals("Oracle") || _dbType.equals("as400"))
					{
						Element environmentElement = (Element)document.getElementsByTagName("environment").item(0);

						NodeList entryList = environmentElement.getChildNodes();

						// Example on Windows: _dbHome "C:\sqllib" gives "C:\sqllib\bin;", which is
						// appended to the end of the existing PATH value.
						String newPathEntry = _dbHome + File.separator;

						newPathEntry += "bin" + File.pathSeparator;

						// Only direct element children of the first environment element are
						// searched, for an entry whose name attribute is PATH.
						for(int i = 0; i < entryList.getLength(); i++) {

							Node n = entryList.item(i);

							// Get the value attribute of the PATH entry that is an element node.
							if(n.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element)n;

								if("PATH".equals(e.getAttribute("name"))) {

									String path = e.getAttribute("value");

									// This check is necessary in case the user runs Configure again.
									if(path.indexOf(newPathEntry) == -1)
										e.setAttribute("value", path + newPathEntry);
								}
							}															
						}
					}

					// Update the database type attribute
					NodeList dbTypeList = document.getElementsByTagName("database-type");
					// Optional element. When present, its type attribute gets the lowercase type,
					// e.g. "DB2J" becomes "db2j" and "as400" stays "as400".
					if(dbTypeList != null && dbTypeList.getLength() > 0) { 
						Element databaseTypeElement = (Element) dbTypeList.item(0);
						databaseTypeElement.setAttribute("type", _dbType.toLowerCase());
					}
				}

				if(_configurePayments)
				{
					Element systemPropertiesElement = null;
					
					// Only property elements under the first system-properties element are
					// considered; when none exists, nothing is changed.
					NodeList entryList = document.getElementsByTagName("system-properties");

					if(entryList != null && entryList.getLength() > 0)
					{
						systemPropertiesElement = (Element) entryList.item(0);

						// Look for wpm.pip, wpm.DBOwner, wpm.DBUserID, wpm.DBjdbcURL property values 
						// and set them as necessary.
						NodeList propertyList = systemPropertiesElement.getElementsByTagName("property");

						for(int i = 0; i < propertyList.getLength(); i++)
						{
							Element propertyElement = (Element) propertyList.item(i);
							String propertyName = propertyElement.getAttribute("name");
							
							// Both names are matched, so a rerun finds the entry whatever a
							// previous run renamed it to. Without -pip the entry becomes
							// wpm.WSADpip with the value "password"; otherwise it becomes wpm.pip
							// with the getpip result.
							if("wpm.pip".equals(propertyName)||"wpm.WSADpip".equals(propertyName)) {
								if(_wpmpip == null) {
									propertyElement.setAttribute("name", "wpm.WSADpip");
									propertyElement.setAttribute("value", "password");
								} else {
									propertyElement.setAttribute("name", "wpm.pip");
									propertyElement.setAttribute("value", _wpmpip);
								}
							} else if("wpm.DBOwner".equals(propertyName)) {
								// The owner is the user ID in upper case, e.g. "app" becomes
								// "APP".
								propertyElement.setAttribute("value", _dbUserID.toUpperCase());
							} else if("wpm.DBUserID".equals(propertyName)) {
								propertyElement.setAttribute("value", _dbUserID);
							} else if("wpm.DBjdbcURL".equals(propertyName)) {
								// The URL uses the jdbc:db2: prefix with _dbName, e.g.
								// "jdbc:db2:mall".
								propertyElement.setAttribute("value", "jdbc:db2:" + _dbName);
							}
						}
					}
				}

				// Written back as UTF-8 with two-space indenting, over the original file.
				OutputFormat format = new OutputFormat(document, "UTF-8", true);	
				format.setIndenting(true);
				format.setIndent(2);
	
				FileWriter writer = new FileWriter(fileName);
				XMLSerializer serializer = new XMLSerializer(writer, format);
				serializer.serialize(document);
				writer.close();		
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	// Update the Full server configuration.
	public void updateFullServerConfig()
	{
		// Applies the same edits as updateLightServerConfig to the full server's .ss file, which
		// is likewise optional.
		if(_configureDB||_configurePayments) {
			String fileName = "../workspace/Servers/FullCommerceTestEnvironment.ss";
			File ssFile = new File(fileName);

			// Nothing to do if the file does not exist.
			if(!ssFile.exists()) {
				return;
			}
			
			try {			
				DOMParser parser = new DOMParser();
				FileReader reader = new FileReader(fileName);
				InputSource is = new InputSource(reader);				
				parser.parse( is );
				reader.close();					
				Document document = parser.getDocument();			
					
				if(_configureDB) {
					if(_dbType.equals("DB2") || _dbType.equals("Oracle") || _dbType.equals("as400")) {
						Element environmentElement = (Element)document.getElementsByTagName("environment").item(0);
	
						NodeList entryList = environmentElement.getChildNodes();
	
						String newPathEntry = _dbHome + File.separator;
	
						newPathEntry += "bin" + File.pathSeparator;
	
						for(int i = 0; i < entryList.getLength(); i++) {
	
							Node n = entryList.item(i);
	
							// Get the value attribute of the PATH entry that is an element node.
							if(n.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element)n;
	
								if("PATH".equals(e.getAttribute("name"))) {
	
									String path = e.getAttribute("value");
	
									// This check is necessary in case the user runs Configure again.
									if(path.indexOf(newPathEntry) == -1)
										e.setAttribute("value", path + newPathEntry);
								}
							}															
						}
					}
	
					// Update the database type attribute
					NodeList dbTypeList = document.getElementsByTagName("database-type");
	
					if(dbTypeList != null && dbTypeList.getLength() > 0) { 
						Element databaseTypeElement = (Element) dbTypeList.item(0);
						databaseTypeElement.setAttribute("type", _dbType.toLowerCase());
					}				
				}
	
				if(_configurePayments) {
					Element systemPropertiesElement = null;
					
					NodeList entryList = document.getElementsByTagName("system-properties");
	
					if(entryList != null && entryList.getLength() > 0) {
	
						systemPropertiesElement = (Element) entryList.item(0);
	
						// Look for wpm.pip, wpm.DBOwner, wpm.DBUserID, wpm.DBjdbcURL property values 
						// and set them as necessary.
						NodeList propertyList = systemPropertiesElement.getElementsByTagName("property");
	
						for(int i = 0; i < propertyList.getLength(); i++) {
	
							Element propertyElement = (Element) propertyList.item(i);
							String propertyName = propertyElement.getAttribute("name");
							
							if("wpm.pip".equals(propertyName)||"wpm.WSADpip".equals(propertyName)) {
								if(_wpmpip == null) {
									propertyElement.setAttribute("name", "wpm.WSADpip");
									propertyElement.setAttribute("value", "password");
								} else {
									propertyElement.setAttribute("name", "wpm.pip");
									propertyElement.setAttribute("value", _wpmpip);
								}
							} else if("wpm.DBOwner".equals(propertyName)) {
								propertyElement.setAttribute("value", _dbUserID.toUpperCase());
							}
							else if("wpm.DBUserID".equals(propertyName)) {
								propertyElement.setAttribute("value", _dbUserID);
							}
							else if("wpm.DBjdbcURL".equals(propertyName)) {
								propertyElement.setAttribute("value", "jdbc:db2:" + _dbName);
							}
						}
					}
				}
	
				OutputFormat format = new OutputFormat(document, "UTF-8", true);	
				format.setIndenting(true);
				format.setIndent(2);
	
				FileWriter writer = new FileWriter(fileName);
				XMLSerializer serializer = new XMLSerializer(writer, format);
				serializer.serialize(document);
				writer.close();		
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	
	// Update the Full server server.xml configuration file
	public void updateFullServerXML()
	{
		// Only setDB with DB2, Oracle or as400 edits this file. The embedded type, other modes and
		// an absent file leave it as it is.
		if (_configureDB) {
			String fileName = "../conf/servers/fullconfig/cells/localhost/nodes/localhost/servers/server1/server.xml";
			File xmlFile = new File(fileName);

			// Nothing to do if the file does not exist.
			if(!xmlFile.exists()) {
				return;
			}
			
			if(_dbType.equals("DB2") || _dbType.equals("Oracle") || _dbType.equals("as400")) {
				try {			
					DOMParser parser = new DOMParser();
					FileReader reader = new FileReader(fileName);
					InputSource is = new InputSource(reader);				
					parser.parse( is );
					reader.close();					
					Document document = parser.getDocument();

					// Every components element in the document is examined, not just the first.
					NodeList componentsList = document.getElementsByTagName("components");
					for (int i=0; i<componentsList.getLength(); i++) {
						Element currentElement = (Element) componentsList.item(i);
						// getAttribute returns an empty string for a missing attribute, so only
						// components that already name a default data source are pointed at the
						// new one.
						String defaultDatasourceJNDIName = currentElement.getAttribute("defaultDatasourceJNDIName");
						if (defaultDatasourceJNDIName != null && defaultDatasourceJNDIName.length() > 0) {
							// Example: "jdbc/WebSphere Commerce Oracle DataSource demo" for an
							// Oracle setup.
							currentElement.setAttribute("defaultDatasourceJNDIName", "jdbc/" + _dataSourceName);
						}
					}

					OutputFormat format = new OutputFormat(document, "UTF-8", true);	
					format.setIndenting(true);
					format.setIndent(2);
					FileWriter writer = new FileWriter(fileName);
					XMLSerializer serializer = new XMLSerializer(writer, format);
					serializer.serialize(document);
					writer.close();				
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// Update the Full server resources.xml configuration file
	public void updateFullResourcesXML()
	{
		if (_configureDB) {
			String fileName = "../conf/servers/fullconfig/cells/localhost/nodes/localhost/servers/server1/resources.xml";
			File xmlFile = new File(fileName);

			// Nothing to do if the file does not exist.
			if(!xmlFile.exists()) {
				return;
			}
			
			if(_dbType.equals("DB2") || _dbType.equals("Oracle") || _dbType.equals("as400")) {
				// Encodes the plain-text password with WSEncoderDecoder; the nc_crypt value used
				// in the other files is not written here.
				WSEncoderDecoder encode = new WSEncoderDecoder();

				try {
					DOMParser parser = new DOMParser();
					FileReader reader = new FileReader(fileName);
					InputSource is = new InputSource(reader); 
					parser.parse( is );
					reader.close();                 
					Document document = parser.getDocument();
					
					NodeList factoryList = document.getElementsByTagName("factories");
					for (int i=0; i<factoryList.getLength(); i++) {
						Element factoryElement = (Element) factoryList.item(i);
						// Matches the factory whose name is the JNDI name built from
						// _dataSourceName. Only the first match is changed, because of the break
						// below.
						if (("jdbc/" + _dataSourceName).equals(factoryElement.getAttribute("name"))) {
							factoryElement.setAttribute("databaseName", _dbName);
							factoryElement.setAttribute("defaultUser", _dbUserID);
							factoryElement.setAttribute("defaultPassword", encode.encode(_dbUserPasswordUnencrypted));
							// Nested resourceProperties named portNumber, URL and serverName are
							// set; any others keep their values.
							NodeList resourcePropertiesList = factoryElement.getElementsByTagName("resourceProperties");
							for (int j=0; j<resourcePropertiesList.getLength(); j++) {
								Element resourcePropertiesElement = (Element) resourcePropertiesList.item(j);
								String name = resourcePropertiesElement.getAttribute("name");
								if ("portNumber".equals(name)) {
									resourcePropertiesElement.setAttribute("value", _dbServerPort);
								} else if ("URL".equals(name)) {
									// Only Oracle gets a URL value, e.g.
									// "jdbc:oracle:thin:@localhost:1521:wcsdb"; DB2 and as400
									// clear it.
									if (_dbType.equals("Oracle")) {
										resourcePropertiesElement.setAttribute("value", "jdbc:oracle:thin:@"+_dbHost+":"+_dbServerPort+":"+_dbName);
									} else {
										resourcePropertiesElement.setAttribute("value", "");
									}
								} else if ("serverName".equals(name)) {
									// Only as400 keeps a server name, taken from _dbHost; other
									// types clear it.
									if (_dbType.equals("as400")) {
										resourcePropertiesElement.setAttribute("value", _dbHost);
									} else {
										resourcePropertiesElement.setAttribute("value", "");
									}								
								}								
							}
							break;							
						}
					}
		
					OutputFormat format = new OutputFormat(document, "UTF-8", true);    
					format.setIndenting(true);
					format.setIndent(2);
					FileWriter writer = new FileWriter(fileName);
					XMLSerializer serializer = new XMLSerializer(writer, format);
					serializer.serialize(document);
					writer.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}	

	// Validate the data sources.
	public void validateDataSources() {

		String defaultDataSourceName = null;
		String dataSourceClass = null;
		String userid = null;
		String password = null;
		String driver = null;
		String url = null;
		String fileName = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;
		String characterSet = null;

		// Reads the same DataSources.properties that updateDataSources writes, using Properties so
		// that escaped keys and values are unescaped.
		fileName = _properties + "/com/ibm/commerce/litecontainer/DataSources.properties";	
		InputStream input = null;

		try {
			input = new FileInputStream(fileName);
		} catch(FileNotFoundException fnfe) {
			// File does not exist.
			System.out.println(LiteUtil.getMessage(ERR_FILE_DOES_NOT_EXIST, fileName));
			// The process exits here, so input is not null when the finally block below closes it.
			System.exit(-2);
		}
		Properties properties = new Properties();

		try {
			try {
				// Load the properties.
				properties.load(input);
			} catch(IOException ioe) {
				System.out.println(LiteUtil.getMessage(ERR_IO_EXCEPTION, fileName, ioe.getMessage()));
				System.exit(-2);
			}
		} finally {
			// Close the properties.
			try {
				input.close();
			} catch(IOException e) {
				// Ignore.
			}
		}
		
		// Two-step lookup. "default" gives a JNDI name such as "jdbc/X", that name's own entry
		// gives a prefix such as db2DataSource, and the prefix plus .driver, .url, .user and
		// .password gives the connection settings.
		defaultDataSourceName = (String) properties.get("default");
		dataSourceClass = (String) properties.get(defaultDataSourceName);

		driver = (String) properties.get(dataSourceClass + ".driver");
		url = (String) properties.get(dataSourceClass + ".url");
		userid = (String) properties.get(dataSourceClass + ".user");
		password = (String) properties.get(dataSourceClass + ".password");
		// The stored password is the nc_crypt form written by setDB, so it is decrypted before
		// connecting.
		password = nc_crypt.decrypt(password, null);

		// Load in the JDBC class.
		try {
			// Loading and instantiating the driver class lets it register with DriverManager. A
			// missing driver prints ERR_SQL_DRIVER and exits with -2.
			Class.forName(driver).newInstance();
		} catch(Exception e) {
			System.out.println(LiteUtil.getMessage(ERR_SQL_DRIVER, e.getMessage()));
			System.exit(-2);
		}
			
		// Attempt a connection with the JDBC driver.
		try {
			// With a user entry, the credentials are passed and the connection is closed
			// afterwards; without one, only the URL is used.
			if(userid != null) {
				try {
					connection = DriverManager.getConnection(url, userid, password);
					
					// Attempt the query only if the database is Oracle.
					if(driver.indexOf("oracle") != -1) {
						// The character-set check runs only when the driver class name contains
						// "oracle". A value other than "UTF8" prints a warning but does not fail
						// validation.
						statement = connection.createStatement();
						results = statement.executeQuery(ORACLE_QUERY);

						// Get the first result.
						results.next();
						characterSet = results.getString(1);

						if(!"UTF8".equals(characterSet)) {
							System.out.println(LiteUtil.getMessage(ERR_CHARACTER_SET));
						}

						statement.close();
					}				
				} finally {
					if(connection != null)
						connection.close();	
				}
			} else {
				connection = DriverManager.getConnection(url);
			}
		} catch(SQLException sqle) {
			// Any SQLException, from connecting, querying or closing, prints ERR_CONNECTION and
			// exits with -2.
			System.out.println(LiteUtil.getMessage(ERR_CONNECTION, sqle.getMessage()));
			System.exit(-2);
		}			
	}

	// Process the command line arguments.
	public boolean processArgs() {

		// Stays false unless a recognised command with valid options sets it to true, so an empty
		// argument list or an unknown command leads to the generic usage.
		boolean okay = false;
		String arg = null;

		if(_args != null && _args.length >= 1) {
			// The first argument selects exactly one mode. Its flag is set before option parsing,
			// so showUsage can print that command's usage even when parsing fails.
			if("setDB".equals(_args[0])) {
				// Cloudscape, DB2, Oracle or iSeries
				_configureDB = true;				
			
				// Options are name-value pairs, and ++i consumes the value. A name at the end with
				// no value is ignored, and unknown names print a message without making the parse
				// fail.
				for(int i = 1; i < _args.length; i++) {
					arg = _args[i];
					if("-dbType".equals(arg)) {

						if(++i < _args.length)
							_dbType = _args[i];
						
					} else if("-dbAdminID".equals(arg)) {

						if(++i < _args.length)
							_dbAdminID = _args[i];
						
					} else if("-dbAdminPassword".equals(arg)) {

						// Passwords are encrypted with nc_crypt as soon as they are read, so
						// _dbAdminPassword and _dbUserPassword hold only nc_crypt output.
						if(++i < _args.length)
							_dbAdminPassword = nc_crypt.encrypt(_args[i], null);
						
					} else if("-dbUserID".equals(arg)) {

						if(++i < _args.length)
							_dbUserID = _args[i];
						
					} else if("-dbUserPassword".equals(arg)) {

						if(++i < _args.length) {
							_dbUserPasswordUnencrypted = _args[i];
							_dbUserPassword = nc_crypt.encrypt(_args[i], null);
						}
						
					} else if("-dbName".equals(arg)) {

						if(++i < _args.length)
							_dbName = _args[i];
						
					} else if("-dbHome".equals(arg)) {

						if(++i < _args.length)
							_dbHome = _args[i];
					} else if("-dbHost".equals(arg)) {
						if(++i<_args.length)
							_dbHost = _args[i];
					} else if("-dbServerPort".equals(arg)) {
						if(++i<_args.length)
							_dbServerPort = _args[i];
					} else if("-dbNode".equals(arg)) {
						if(++i<_args.length)
							_dbNode = _args[i];
					} else {
						System.out.println(LiteUtil.getMessage(ERR_INVALID_PARAMETER, arg));
					}
				}

				// Defaults depending on database server type.

				if("cloudscape".equals(_dbType)) { 

					// Type names must match exactly in lower case ("db2", not "DB2") and are then
					// normalised to the spellings the update methods compare against. Cloudscape
					// needs no options: fixed defaults replace anything given, including the user
					// and password.
					okay = true;
					_dbType = "DB2J";
					_dbAdminID = "user";
					_dbAdminPassword = nc_crypt.encrypt("password", null);
					_dbUserID = "APP";
					_dbUserPassword = nc_crypt.encrypt("password", null);
					_dbUserPasswordUnencrypted="password";
					_dbName = "../db/mall";
					_dbMSName = "DB2J";
					_dataSourceName = "WebSphere Commerce DB2J DataSource demo";
					_jdbcDriverLocation = _runtimeJars +"/db2j.jar";
					_idResolverCustomizerFile = "DB2JConnectionCustomizer";
					_loaderCustomizerFile = "MassLoadCustomizer";
					_serviceName="";

				} else if ("db2".equals(_dbType)) {

					// Required options are checked in an else-if chain, so only the first missing
					// one is reported. The defaults below are assigned even when okay ends up
					// false; main then exits without configuring.
					okay = true;
					_dbType = "DB2";
					if(_dbAdminID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_ADMIN));
						okay = false;
					} else if(_dbAdminPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_ADMIN_PASSWORD));
						okay = false;
					} else if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					} else if(_dbHome == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_HOME, "DB2"));						
						okay = false;
					}
					_dbMSName = "DB2";
					_dataSourceName = "WebSphere Commerce DB2 DataSource demo";
					_jdbcDriverLocation = _runtimeJars +"/db2java.jar";
					_idResolverCustomizerFile = "DB2ConnectionCustomizer";
					_loaderCustomizerFile = "MassLoadCustomizer";	
					_serviceName="";
					// DB2 is marked remote only when -dbHost was given; no host default is set.
					if(!_dbHost.equals("")){
						_remoteDB="true";}
				} else if ("oracle".equals(_dbType)) {

					okay = true;
					_dbType = "Oracle";
					if(_dbAdminID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_ADMIN));
						okay = false;
					} else if(_dbAdminPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_ADMIN_PASSWORD));
						okay = false;
					} else if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					} else if(_dbHome == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_HOME, "Oracle"));
						okay = false;
					}
					_dbMSName = "Oracle";
					_dataSourceName = "WebSphere Commerce Oracle DataSource demo";
					_jdbcDriverLocation = _runtimeJars +"/classes12.jar";
					_idResolverCustomizerFile = "OracleConnectionCustomizer";
					_loaderCustomizerFile = "MassLoadCustomizer";
					// Oracle gets port 1521 and host localhost when none are given. Giving a host
					// also marks the database remote.
					if(_dbServerPort.equals("")) {
						_dbServerPort = "1521";
					}
					_serviceName=_dbName;
					if(!_dbHost.equals("")) {
						_remoteDB="true";
					} else {
						_dbHost="localhost";
					}
						
				} else if("as400".equals(_dbType)) { 
					// as400 does not require admin credentials or a home directory.
					okay = true;
					_dbType = "as400";

					if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					}
					_dbMSName = "as400";
					_dataSourceName = "WebSphere Commerce iSeries DataSource demo";
					_jdbcDriverLocation = _runtimeJars +"/jtopen.jar";
					_idResolverCustomizerFile = "Toolbox_RESWCSID_Customizer";
					_loaderCustomizerFile = "Toolbox_LODWCSDTA_Customizer";
					_serviceName=_dbName;
				} else {

					// Also reached when -dbType is missing, because _dbType is then null and
					// matches none of the names.
					System.out.println(LiteUtil.getMessage(ERR_INVALID_DB_TYPE, _dbType));
					okay = false;
				}

			} else if("setPayments".equals(_args[0])) { 
				// Cloudscape, DB2, Oracle or iSeries
				_configurePayments = true;
			
				// Payments accepts the same connection options plus -pip, but not -dbAdminID,
				// -dbAdminPassword or -dbHome.
				for(int i = 1; i < _args.length; i++) {

					arg = _args[i];

					if("-dbType".equals(arg)) {

						if(++i < _args.length)
							_dbType = _args[i];
					} else if("-dbUserID".equals(arg)) {

						if(++i < _args.length)
							_dbUserID = _args[i];
					} else if("-dbUserPassword".equals(arg)) {
						if(++i < _args.length) {
							_dbUserPasswordUnencrypted = _args[i];
							_dbUserPassword = nc_crypt.encrypt(_args[i], null);
						}
					} else if("-dbName".equals(arg)) {
						if(++i < _args.length)
							_dbName = _args[i];
					} else if("-dbHost".equals(arg)) {
						if(++i<_args.length)
							_dbHost = _args[i];
					} else if("-dbServerPort".equals(arg)) {
						if(++i<_args.length)
							_dbServerPort = _args[i];
					} else if("-dbNode".equals(arg)) {
						if(++i<_args.length)
							_dbNode = _args[i];
					} else if("-pip".equals(arg)) {
						if(++i < _args.length)
						{
							try{
								// If encoding fails, the error is printed and _wpmpip stays null,
								// so the default wpm.WSADpip entry is written later.
								_wpmpip = getpip(_args[i]);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
					} else {
						System.out.println(LiteUtil.getMessage(ERR_INVALID_PARAMETER, arg));
					}
				}

				// Defaults depending on database server type.
				if("cloudscape".equals(_dbType)) {

					// The payments defaults for cloudscape match the setDB ones, without the
					// data-source, driver or customizer settings.
					okay = true;
					_dbType = "DB2J";
					_dbUserID = "APP";
					_dbUserPassword = nc_crypt.encrypt("password", null);
					_dbUserPasswordUnencrypted="password";
					_dbName = "../db/mall";
					_serviceName="";
				} else if ("db2".equals(_dbType)) {

					okay = true;
					_dbType = "DB2";

					if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					}
					_serviceName="";
					
				} else if ("oracle".equals(_dbType)) {

					okay = true;
					_dbType = "Oracle";
					if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					}
					// Same Oracle port and host defaults as setDB; _remoteDB is not changed in
					// this mode.
					if(_dbServerPort.equals("")) {
						_dbServerPort = "1521";
					}
					_serviceName=_dbName;
					if(_dbHost.equals("")) {
						_dbHost="localhost";
					}
				} else if("as400".equals(_dbType)) { 
					
					okay = true;
					_dbType = "as400";

					if(_dbUserID == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER));
						okay = false;
					} else if(_dbUserPassword == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_USER_PASSWORD));
						okay = false;
					} else if(_dbName == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					} else if(_dbHost == null) {
						System.out.println(LiteUtil.getMessage(ERR_MISSING_DB_NAME));
						okay = false;
					}
					_serviceName=_dbName;
				} else {

					System.out.println(LiteUtil.getMessage(ERR_INVALID_DB_TYPE, _dbType));
					okay = false;
				}				
				if(_wpmpip != null) {
				}
			} else if("setPortal".equals(_args[0])) {
				// Each remaining argument must be enable or disable, and okay reflects the last
				// one. "setPortal enable" succeeds, "setPortal enable x" fails, and no argument at
				// all fails.
				_configurePortal = true;

				for(int i = 1; i < _args.length; i++) {
					
					arg = _args[i];

					if("enable".equals(arg))
					{
						okay = true;
						_enablePortal = "true";
					} else if("disable".equals(arg))
					{
						okay = true;
						_enablePortal = "false";
					} else {
						okay = false;
						System.out.println(LiteUtil.getMessage(ERR_INVALID_PARAMETER, arg));
					}
				}

			} else if("validateDataSources".equals(_args[0]))
			{
				// Takes no options; any further arguments are ignored.
				_validateDataSources = true;
				okay = true;
			} 
		}
		return okay;
	}

	// Encrypts the payments password with a key derived from the reversed component name, then Base64-encodes it.
	private String  getpip(String  passwordM) throws Exception {
		// The key is this component name reversed character by character, so its first character
		// is the name's last.
		String COMPONENT = "MultiPaymentFramework";
		char[] OSName = new char[COMPONENT.length ()];
		for (int i = 0; i < COMPONENT.length (); i++) 
			OSName[i] = COMPONENT.charAt (COMPONENT.length () - 1 - i);
		String platformName =new String(OSName);
		String language=encrypt(passwordM, platformName);
		// The encrypted string is Base64-encoded from its UTF-8 bytes. Decoding that output as
		// ISO8859_1 maps each byte to exactly one character.
		byte [] pipBytes = Base64utils.base64encode (language.getBytes("UTF8")); 
		String pipValue = new String(pipBytes, "ISO8859_1");
		return pipValue;
	}
	
	private static String encrypt (String clearString,String encryptionKey) throws Exception {
		String safeString = null;
		if (clearString != null) {
			// A null input returns null without creating the encrypter. Encryption errors are
			// printed and then rethrown to getpip's caller.
			PSNewUtil encrypter = new PSNewUtil (encryptionKey);
			try {safeString = encrypter.encrypt (clearString);}
			catch (Exception exception) {
				exception.printStackTrace();
				throw exception;
			}
		}
		return safeString;
	}
	// Show usage information for the configurator.
	public static void showUsage()
	{
		// Chooses the usage block from the mode flag processArgs set, checking payments first.
		// With no flag set, only the list of commands is printed.
		if(_configurePayments)
		{
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setPayments -dbType cloudscape");
			System.out.println("");
			System.out.println("or");	
			System.out.println("");
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setPayments -pip password");
			System.out.println("                                                              -dbType db2");
			System.out.println("                                                              -dbName name");
			System.out.println("                                                              -dbUserID userID");
			System.out.println("                                                              -dbUserIDPassword userIDPassword");
			System.out.println("                                                              -dbHost serverHostName");
			System.out.println("                                                              -dbServerPort serverPortNumber");
			System.out.println("                                                              -dbNode nodeName");
			System.out.println("");
			System.out.println("or");
			System.out.println("");
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setPayments -pip password");
			System.out.println("                                                              -dbType oracle");
			System.out.println("                                                              -dbName name");
			System.out.println("                                                              -dbUserID userID");
			System.out.println("                                                              -dbUserIDPassword userIDPassword");
			System.out.println("                                                              -dbHost serverHostName");
			System.out.println("                                                              -dbServerPort serverPortNumber");
			System.out.println("or"); 
			System.out.println("");		
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setPayments -pip password");
			System.out.println("                                                              -dbType as400");
			System.out.println("                                                              -dbName name");
			System.out.println("                                                              -dbUserID userID");
			System.out.println("                                                              -dbUserIDPassword userIDPassword");
			System.out.println("                                                              -dbHost serverHostName");
			System.out.println("                                                              -dbServerPort serverPortNumber");
		} else if(_configurePortal)
		{
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setPortal enable | disable");
		} else if(_configureDB)
		{
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setDB -dbType cloudscape");
			System.out.println("");
			System.out.println("or");	
			System.out.println("");
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setDB -dbType db2");
			System.out.println("                                                        -dbName name");
			System.out.println("                                                        -dbAdminID adminID");
			System.out.println("                                                        -dbAdminPassword adminPassword");
			System.out.println("                                                        -dbUserID userID");
			System.out.println("                                                        -dbUserIDPassword userIDPassword");
			System.out.println("                                                        -dbHome DB2_HOME");
			System.out.println("                                                        -dbHost serverHostName");
			System.out.println("                                                        -dbServerPort serverPortNumber");
			System.out.println("                                                        -dbNode nodeName");
			System.out.println("");
			System.out.println("or");
			System.out.println("");
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setDB -dbType oracle");
			System.out.println("                                                        -dbName name");
			System.out.println("                                                        -dbAdminID adminID");
			System.out.println("                                                        -dbAdminPassword adminPassword");
			System.out.println("                                                        -dbUserID userID");
			System.out.println("                                                        -dbUserIDPassword userIDPassword");
			System.out.println("                                                        -dbHome ORACLE_HOME");
			System.out.println("                                                        -dbHost serverHostName");
			System.out.println("                                                        -dbServerPort serverPortNumber");
			System.out.println("or"); 
			System.out.println("");		
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure setDB -dbType as400");
			System.out.println("                                                        -dbName name");
			System.out.println("                                                        -dbUserID userID");
			System.out.println("                                                        -dbUserIDPassword userIDPassword");
			System.out.println("                                                        -dbHost serverHostName");
			System.out.println("                                                        -dbServerPort serverPortNumber");
		} else
		{
			// Shown when no command was recognised, including when the argument list is empty.
			System.out.println("java com.ibm.commerce.litecontainer.LiteConfigure [setDB | setPayments | setPortal | validateDataSources]");
		}
	}
	
}
