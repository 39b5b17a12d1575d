package com.ibm.commerce.payments.configurator;

import java.sql.Connection;
import java.util.Properties;

/**
 * Adapter for DB2 database manager.
 */
class DB2DBMS extends DBMSAdapter {
	/**
	 * Leading arguments of the command, built in the constructor; the database, user, password
	 * and script path follow them, each as an argument of its own.
	 */
	private String[] runScript;
	
	private final static String LAUNCH_SCRIPT_NT = "launchDb2.bat";
	private final static String EXECUTE_SCRIPT_NT = "executeDb2.bat";
	private final static String EXECUTE_SCRIPT_UNIX = "executeDb2.sh";
	private final static String CREATE_TABLES_SCRIPT_FILE = "createFrameworkTables.db2";
	private final static String DROP_TABLES_SCRIPT_FILE = "dropFrameworkTables.db2";
		
	static String copyright() {
		return "(c) Copyright IBM Corporation 2003";
	}

	/**
	 * Constructor for DB2DBMS.
	 */
	DB2DBMS(Properties properties) throws DatabaseConnectionFailedException {
		super(properties);
		Trace.entry("DB2DBMS", "DB2DBMS(properties)", 2);
		
		// Any os.name starting with "Windows" selects the batch pair; any other name uses the Unix
		// shell script.
		if (OS_NAME.startsWith("Windows")) {
			runScript = new String[] { scriptsDir + LAUNCH_SCRIPT_NT, scriptsDir + EXECUTE_SCRIPT_NT };
		}
		else { 
			runScript = new String[] { scriptsDir + EXECUTE_SCRIPT_UNIX };
		}
		createTablesScript = CREATE_TABLES_SCRIPT_FILE;
		dropTablesScript = DROP_TABLES_SCRIPT_FILE;
		// The table names are parsed from the create script; their count is what a successful
		// creation must reach.
		tables = Scripter.processTableScript(scriptsDir + createTablesScript);
		Trace.exit("DB2DBMS", "DB2DBMS", 2);
	}

	/**
	 * Constructor for DB2DBMS.
	 */
	DB2DBMS(Connection conn, Properties props) throws DatabaseConnectionFailedException {
		super(conn, props);
		Trace.entry("DB2DBMS", "DB2DBMS(conn, properties)", 2);
				
		if (OS_NAME.startsWith("Windows")) {
			runScript = new String[] { scriptsDir + LAUNCH_SCRIPT_NT, scriptsDir + EXECUTE_SCRIPT_NT };
		}
		else {
			runScript = new String[] { scriptsDir + EXECUTE_SCRIPT_UNIX };
		}
		createTablesScript = CREATE_TABLES_SCRIPT_FILE;
		dropTablesScript = DROP_TABLES_SCRIPT_FILE;
		tables = Scripter.processTableScript(scriptsDir + createTablesScript);
		Trace.exit("DB2DBMS", "DB2DBMS", 2);
	}

	/**
	 * @see DBMSAdapter#supportsDatabaseCreation()
	 */
	public boolean supportsDatabaseCreation() {
		return true;
	}

	/**
	 * @see DBMSAdapter#supportsDatabaseDeletion()
	 */
	public boolean supportsDatabaseDeletion() {
		return true;
	}

	/**
	 * @see DBMSAdapter#requiresSchema()
	 */
	public boolean requiresSchema() {
	  return false;
	}

	/**
	 * @see DBMSAdapter#createPMTablesScriptVersion()
	 */
	public boolean createPMTablesScriptVersion() {
		Trace.entry("DB2DBMS", "createPMTablesScriptVersion", 2);
		boolean rc = false;
		
		// Existing tables are dropped before creation; the return value is ignored, and any
		// leftover tables are caught by the count comparison.
		internalDeletePMTablesScriptVersion();
		Scripter.executeCommand(scriptCommand(createTablesScript));
		// The result is judged only by how many tables checkTables finds, compared with the parsed
		// create script.
		if (checkTables() == tables.size()) {
			rc = true;
			Trace.message("Tables created succesfully.", 2);
		}
		else {
			Trace.error("Table creation failed.", 3);
		}

		Trace.exit("DB2DBMS", "createPMTablesScriptVersion", 2);
		return rc;
	}

	/**
	 * @see DBMSAdapter#deletePMTablesScriptVersion()
	 */
	public boolean deletePMTablesScriptVersion() {
		Trace.entry("DB2DBMS", "deletePMTablesScriptVersion", 2);
		boolean success = false;
		
		if (internalDeletePMTablesScriptVersion()) {
			success = true;
			Trace.message("Tables deleted succesfully.", 2);
		}
		else {
			Trace.error("Table deletion failed.", 3);
		}
				
		Trace.exit("DB2DBMS", "deletePMTablesScriptVersion", 2);
		return success;
	}
		
	/**
	 * The command that runs a script: the leading arguments, then database, user, password and
	 * the script path, each as an argument of its own.
	 */
	private String[] scriptCommand(String script) {
		String[] command = new String[runScript.length + 4];
		System.arraycopy(runScript, 0, command, 0, runScript.length);
		System.arraycopy(new String[] { database, user, password, scriptsDir + script }, 0,
			command, runScript.length, 4);
		return command;
	}

	/**
	 * Attempts to delete database by means of the system command provided by vendor
	 * @return true if table deletion is successful.
	 */
	private boolean internalDeletePMTablesScriptVersion() {
		Scripter.executeCommand(scriptCommand(dropTablesScript));
		// Returns true only when no tables remain after the drop script runs.
		if (checkTables() == 0) {
			return true;
		}
		else {
			return false;
		}
	}		
}
