package com.ibm.commerce.payments.configurator;

import java.sql.Connection;
import java.util.Properties;

/**
 * For OS/390 based DB2.
 */
class DB2390DBMS extends DBMSAdapter {
	/**
	 * Leading arguments of the command, set by the constructor; callers add database, user,
	 * password and a script path after them, each as an argument of its own.
	 */
	private String[] runScript;
	
	private final static String LAUNCH_SCRIPT_NT = "launchDb2.bat";
	private final static String EXECUTE_SCRIPT_NT = "executeDb2.bat";
	private final static String EXECUTE_SCRIPT_UNIX = "executeDb2.sh";
	private final static String CREATE_TABLES_SCRIPT_FILE = "createFrameworkTables.db2.390";
	private final static String DROP_TABLES_SCRIPT_FILE = "dropFrameworkTables.db2.390";
		
	static String copyright() {
		return "(c) Copyright IBM Corporation 2003";
	}

	/**
	 * Constructor for DB2390DBMS.
	 */
	DB2390DBMS(Properties properties) throws DatabaseConnectionFailedException {
		super(properties);
		Trace.entry("DB2390DBMS", "DB2390DBMS(properties)", 2);
		
		// Any os.name starting with "Windows" selects the batch pair; any other value falls
		// through to the shell script.
		if (OS_NAME.startsWith("Windows")) {
			// On these systems the launcher script gets the execute script as its first argument,
			// e.g. "<dir>launchDb2.bat" "<dir>executeDb2.bat".
			runScript = new String[] { scriptsDir + LAUNCH_SCRIPT_NT, scriptsDir + EXECUTE_SCRIPT_NT };
		}
		else { 
			runScript = new String[] { scriptsDir + EXECUTE_SCRIPT_UNIX };
		}
		createTablesScript = CREATE_TABLES_SCRIPT_FILE;
		dropTablesScript = DROP_TABLES_SCRIPT_FILE;
		// The table list is read from the create script, so its size is the count that
		// createPMTablesScriptVersion expects checkTables to report.
		tables = Scripter.processTableScript(scriptsDir + createTablesScript);
		Trace.exit("DB2390DBMS", "DB2390DBMS", 2);
	}

	/**
	 * Constructor for DB2390DBMS.
	 */
	DB2390DBMS(Connection conn, Properties props) throws DatabaseConnectionFailedException {
		super(conn, props);
		Trace.entry("DB2390DBMS", "DB2390DBMS(conn, properties)", 2);
				
		if (OS_NAME.startsWith("Windows")) {
			runScript = new String[] { scriptsDir + LAUNCH_SCRIPT_NT, scriptsDir + EXECUTE_SCRIPT_NT };
		}
		else {
			runScript = new String[] { scriptsDir + EXECUTE_SCRIPT_UNIX };
		}
		createTablesScript = CREATE_TABLES_SCRIPT_FILE;
		dropTablesScript = DROP_TABLES_SCRIPT_FILE;
		tables = Scripter.processTableScript(scriptsDir + createTablesScript);
		Trace.exit("DB2D390BMS", "DB2390DBMS", 2);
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
		Trace.entry("DB2390DBMS", "createPMTablesScriptVersion", 2);
		boolean rc = false;
		
		// Drops existing tables first so the create script runs against an empty set; its result
		// is ignored, so a failed drop only shows up in the count check below.
		internalDeletePMTablesScriptVersion();
		// The password is passed as a plain command-line argument to the script.
		Scripter.executeCommand(scriptCommand(createTablesScript));
		// Success depends only on the table count matching the create script, not on the script's
		// exit status.
		if (checkTables() == tables.size()) {
			rc = true;
			Trace.message("Tables created succesfully.", 2);
		}
		else {
			Trace.error("Table creation failed.", 3);
		}
		
		Trace.exit("DB2390DBMS", "createPMTablesScriptVersion", 2);
		return rc;
	}

	/**
	 * @see DBMSAdapter#deletePMTablesScriptVersion()
	 */
	public boolean deletePMTablesScriptVersion() {
		Trace.entry("DB2390DBMS", "deletePMTablesScriptVersion", 2);
		boolean success = false;
		
		if (internalDeletePMTablesScriptVersion()) {
			success = true;
			Trace.message("Tables deleted succesfully.", 2);
		}
		else {
			Trace.error("Table deletion failed.", 3);
		}
		
		Trace.exit("DB2390DBMS", "deletePMTablesScriptVersion", 2);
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
		// Deletion counts as successful only when checkTables finds no tables left.
		if (checkTables() == 0) {
			return true;
		}
		else {
			return false;
		}
	}		
}
