/*
 * Holds the JDBC settings for one key prefix, moves them to and from Properties, opens a
 * connection and runs SQL on it. Values come in through the setters or importFromProperties.
 * loadJdbcDriver must then succeed before executeDbCommands, isOdbcInstalled or insertRows,
 * because each of those throws while the connection is null. Query results from executeDbCommands
 * have the same row shape that insertRows reads, so one table's rows can be fed into another.
 */
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

// For databases, via JDBC
public class Database {
  private static final String COPYRIGHT =
   "(c) Copyright Sample Vendor "+
   "Inc. 1996,2005";
  /**
   * Prepended to every property key, so a prefix of "UDB" reads and writes "UDBJdbcUrl",
   * "UDBInstance" and so on.
   */
  private String keystart = null;
  /**
   * Every setter passes its value through safeString, so these fields and their getters are never
   * null.
   */
  private String jdbcUrl = "";
  private String jdbcDriver = "";
  private String jdbcClasspath = "";
  private String jdbcSharedLib = "";
  private String ownerUserid = "";
  private String adminUserid = "";
  /**
   * The password is never written by exportToProperties or read by importFromProperties, so it
   * must be set through setAdminPassword before loadJdbcDriver.
   */
  private String adminPassword = "";
  private String instance = "";
  /**
   * Stays null until loadJdbcDriver connects.
   */
  private Connection connection = null;
  private static String linesep = System.getProperty("line.separator");


  // key prefix, e.g. "Old" or "UDB"
  public Database(String ks) {
      keystart = ks;
  }


  // writes a properties file containing all keys with empty values
  public static void writeEmptyProperties(String openFile) {
      try {
	  // The key names match what importFromProperties builds for the prefixes "Old" and "UDB"; the
	  // Old block has no Instance key, which imports as "". Any failure is rethrown unchecked,
	  // with the file name in the message.
	  FileOutputStream out = new FileOutputStream(openFile);
	  PrintWriter pw = new PrintWriter(out);

	  pw.println("OldJdbcUrl=");
	  pw.println("OldJdbcDriver=");
	  pw.println("OldJdbcClasspath=");
	  pw.println("OldJdbcSharedLib=");
	  pw.println("OldAdminUserid=");
	  pw.println("OldOwnerUserid=");
	  pw.println("");
	  pw.println("UDBJdbcUrl=");
	  pw.println("UDBJdbcDriver=");
	  pw.println("UDBJdbcClasspath=");
	  pw.println("UDBJdbcSharedLib=");
	  pw.println("UDBAdminUserid=");
	  pw.println("UDBOwnerUserid=");
	  pw.println("UDBInstance=");

	  pw.close();
	  out.close();
      } catch(Exception e) {
	  throw new RuntimeException("Failed to write "+openFile+": "+e);
      }

  }

  public String toString() {
      StringWriter ret = new StringWriter();
      PrintWriter pw = new PrintWriter(ret);

      pw.println("jdbcUrl                  ="+jdbcUrl);
      pw.println("jdbcDriver               ="+getJdbcDriver());
      pw.println("jdbcClasspath            ="+getJdbcClasspath());
      pw.println("jdbcSharedLib            ="+getJdbcSharedLib());
      pw.println("OwnerUserid              ="+getOwnerUserid());
      pw.println("AdminUserid              ="+getAdminUserid());
      // The password is masked rather than printed.
      pw.println("AdminPassword            =********");
      pw.println("Instance                 ="+getInstance());

      return ret.toString();
  }

  // copies the data (except the password) into the given Properties object
  public void exportToProperties(Properties prop) {
      // Properties.put throws on a null value, which cannot happen here because each getter
      // returns a safeString result.
      prop.put(keystart+"JdbcUrl", getJdbcUrl());
      prop.put(keystart+"JdbcDriver", getJdbcDriver());
      prop.put(keystart+"JdbcClasspath", getJdbcClasspath());
      prop.put(keystart+"JdbcSharedLib", getJdbcSharedLib());
      prop.put(keystart+"OwnerUserid", getOwnerUserid());
      prop.put(keystart+"AdminUserid", getAdminUserid());
      prop.put(keystart+"Instance", getInstance());
  }

  /**
    imports values in the props to this object
    missing values are stored as empty strings
    */
  public void importFromProperties(Properties prop) {
      // import all Props
      String s = (String)prop.get(keystart+"JdbcUrl");
      // A missing key gives null from get, which the setter stores as "". A classpath or
      // shared-lib value with a space throws part way through, after the fields before it have
      // already been replaced.
      setJdbcUrl(s);
      s = (String)prop.get(keystart+"JdbcDriver");
      setJdbcDriver(s);
      s = (String)prop.get(keystart+"JdbcClasspath");
      setJdbcClasspath(s);
      s = (String)prop.get(keystart+"JdbcSharedLib");
      setJdbcSharedLib(s);
      s = (String)prop.get(keystart+"OwnerUserid");
      setOwnerUserid(s);
      s = (String)prop.get(keystart+"AdminUserid");
      setAdminUserid(s);
      s = (String)prop.get(keystart+"Instance");
      setInstance(s);
  }

  public String getJdbcUrl() { return jdbcUrl; }
  public String getJdbcDriver() { return jdbcDriver; }
  public String getJdbcClasspath() { return jdbcClasspath; }
  public String getJdbcSharedLib() { return jdbcSharedLib; }
  public String getOwnerUserid() { return ownerUserid; }
  public String getAdminUserid() { return adminUserid; }
  public String getAdminPassword() { return adminPassword; }
  public String getInstance() { return instance; }

  public void setJdbcUrl(String url) { jdbcUrl = safeString(url); }
  public void setOwnerUserid(String owner) { ownerUserid = safeString(owner); }
  public void setAdminUserid(String admin) { adminUserid = safeString(admin); }
  public void setAdminPassword(String pwd) { adminPassword = safeString(pwd); }
  public void setInstance(String inst) { instance = safeString(inst); }
  public void setJdbcDriver(String in) { jdbcDriver = safeString(in); }
  public void setJdbcClasspath(String in) {
      String tmp = safeString(in);
      // A value such as "C:\Program Files\db.jar" is rejected; an empty or null value is accepted.
      if (tmp.indexOf(" ")!= -1) {
	  String msg = tmp+" is not allowed to have embedded spaces."
	      +linesep+"Please remove them before proceding.  On Windows, use the short name instead."
	      +linesep+"For example, 'C:\\Progra~1\\' instead of 'C:\\Program Files'";
	  throw new RuntimeException(msg);
      }
      jdbcClasspath = tmp;
  }
  public void setJdbcSharedLib(String in) {
      String tmp = safeString(in);
      if (tmp.indexOf(" ")!= -1) {
	  String msg = tmp+" is not allowed to have embedded spaces."
	      +linesep+"Please remove them before proceding.  On Windows, use the short name instead."
	      +linesep+"For example, 'C:\\Progra~1\\' instead of 'C:\\Program Files'";
	  throw new RuntimeException(msg);
      }
      jdbcSharedLib = tmp;
  }


  // executes the SQL in commands
  // if update==true, does not save the results, if it fails then it throws an exception
  // if update==false, saves results as Vectors of length 2: [Object data, Integer type]
  //  so the row is a vector of Vectors, and output is a Vector of Vectors of Vectors
  public Vector executeDbCommands(Vector commands, boolean isUpdate) {
      // Each command runs on its own Statement. The first SQLException stops the loop, and the
      // commands before it have already run. In update mode the returned Vector is always empty.
      if (connection == null)
	  throw new RuntimeException("Connection is null: connect to db first");

      Vector output = new Vector();

      for (int i=0; i < commands.size(); i++) {
	  String sql = (String)commands.get(i);

	  try {
	      Statement query = connection.createStatement();
	      if (isUpdate) {
		  query.executeUpdate(sql);
	      } else {
		  ResultSet res = query.executeQuery(sql);
		  ResultSetMetaData meta = res.getMetaData();

		  while(res.next()) {
		      Vector row = new Vector();

		      // JDBC column indexes start at 1. The type stored with each value is the
		      // java.sql.Types code from the metadata.
		      int numColumns = meta.getColumnCount();
		      for (int j=1;j<=numColumns;j++) {
			  Vector value = new Vector();
			  value.add(res.getObject(j));
			  value.add(new Integer(meta.getColumnType(j)));
			  row.add(value);
		      }

		      // For a row (5, 'x') this appends [[5, Types.INTEGER], ['x', Types.VARCHAR]].
		      output.add(row);
		  }
	      }
	  } catch(SQLException e) {
	      throw new RuntimeException("While connected to "+getJdbcUrl()+linesep+
		      "the statement "+sql+linesep+
		      "returned an error:"+linesep+e.getMessage());
	  }
      }

      return output;
  }


  // the ODBC schema is considered installed if DATABASEHEADER can be queried
  public boolean isOdbcInstalled() {
      if (connection == null)
	  throw new RuntimeException("Connection is null: connect to db first");

      // Any SQLException at all, not only a missing table, is reported as false.
      String sql = "SELECT * FROM DATABASEHEADER";
      boolean odbcTableExists = true;

      try {
	  Statement query = connection.createStatement();
	  query.executeQuery(sql);
      } catch(SQLException e) {
	  odbcTableExists = false;
      }

      return odbcTableExists;
  }


  // prepares table and then inserts each row as a preparedstatement
  // just calls connection.prepareStatement("INSERT INTO User VALUES (?, ?, ?, ...)");
  // for each value in the row
  //then call PS.setObject(num, value, type)
  public void insertRows(String tablename, Vector rows) {
      if (connection == null)
	  throw new RuntimeException("Connection is null: connect to db first");

      PreparedStatement stmt = null;
      String sql = null;

      // With no rows, nothing is prepared or run. The placeholder count is taken from the first
      // row only and the statement is reused for every later row.
      if (rows.size() > 0) {
	  Vector row;
	  int numColumns;

	  try {
	      row = (Vector)rows.get(0);
	      numColumns = row.size();
	      sql = "INSERT INTO "+tablename+" VALUES (";
	      for (int j=0; j<numColumns-1; j++) {
		  sql = sql + "?, ";
	      }
	      // For 3 columns this builds "INSERT INTO t VALUES (?, ?, ?)" (JDBC takes no ';').
	      sql = sql + "?)";
	      stmt = connection.prepareStatement(sql);
	  } catch(SQLException e) {
	      throw new RuntimeException("While connected to "+getJdbcUrl()+linesep+
		      "the statement "+sql+linesep+
		      "returned an error while preparing:"+linesep+e.getMessage());
	  }

	  for (int i = 0; i < rows.size(); i++) {
	      row = (Vector)rows.get(i);
	      numColumns = row.size();

	      try {
		  for (int j=1; j<=numColumns; j++) {
		      // The row is indexed from 0 and the JDBC parameter from 1, hence j-1. Each value is
		      // bound with the type code stored next to it.
		      Vector value = (Vector)row.get(j-1);
		      Object val = value.get(0);
		      int type = ((Integer)value.get(1)).intValue();
		      stmt.setObject(j, val, type);
		  }

		  // Rows are executed one at a time, so a failure stops the loop with the earlier rows
		  // already inserted.
		  stmt.execute();
	      } catch(SQLException e) {
		  throw new RuntimeException("While connected to "+getJdbcUrl()+linesep+
			  "the statement "+sql+linesep+
			  "returned an error while executing:"+linesep+e.getMessage());
	      }

	  }
      }
  }


  // loads the JDBC driver and connects using user id and password
  public void loadJdbcDriver() {
      String driver = getJdbcDriver();
      String url = getJdbcUrl();
      Properties info = new Properties();
      info.setProperty("user", getAdminUserid());
      info.setProperty("password", getAdminPassword());

      try {
	  // Loading and instantiating the driver class makes it available to DriverManager for this
	  // URL.
	  Driver jdbcDriver = (Driver)Class.forName(driver).newInstance();
	  // The admin userid and password go to the driver in info as "user" and "password".
	  connection = DriverManager.getConnection(url, info);

	  // check that the owner userid is the default table owner
	  // otherwise throw an error
	  testDbOwner();
      } catch(ClassNotFoundException e) {
	  throw new RuntimeException("Class not found: "+driver);
      } catch(IllegalAccessException e) {
	  throw new RuntimeException("Can't access "+driver+linesep+e.getMessage());
      } catch(InstantiationException e) {
	  throw new RuntimeException("Can't instantiate "+driver+linesep+e.getMessage());
      } catch(SQLException e) {
	  throw new RuntimeException("SQL Exception connecting to "+url+linesep+e.getMessage());
      } catch(Throwable e) {
	  throw new RuntimeException("Unexpected error: "+e.getMessage());
      }
  }

  /**
   * Creates a scratch table under the connection's default schema, then reads it back qualified by
   * the owner userid. The read succeeds only when that owner is the schema where unqualified
   * tables are created.
   */
  private void testDbOwner() {
      Statement st = null;
      String tableName = null;
      int testNum = 0;
      boolean success = false;

      // Tries etinstalltest0 through etinstalltest9 in turn, for example when an earlier table
      // still exists. After the tenth failed CREATE it throws with the last SQL error.
      while (!success) {
	  try {
	      st = connection.createStatement();
	      tableName = "etinstalltest"+testNum;
	      st.executeUpdate("CREATE TABLE "+tableName+" ( foo SMALLINT )");
	      success = true;
	  } catch(SQLException e) {
	      testNum++;
	      if (testNum >= 10) {
		  throw new RuntimeException("Could not create test tables:"+linesep+e.getMessage());
	      }
	  }
      }

      try {
	  try {
	      // The query result is ignored; only whether it throws matters.
	      st.executeQuery("SELECT * FROM "+getOwnerUserid()+"."+tableName);
	  } catch(SQLException e) {
	      throw new RuntimeException("Owner "+getOwnerUserid()+" is not the default owner");
	  }
      } finally {
	  // The table is dropped even when the owner check failed. If the drop throws, its exception
	  // replaces the owner error.
	  try {
	      st.executeUpdate("DROP TABLE "+tableName);
	  } catch(Exception e) {
	      throw new RuntimeException("Could not clean up test tables: "+e.getMessage());
	  }
      }
  }

  /**
   * Maps null to "" so that missing property values and unset fields read as empty strings.
   */
  private static String safeString(String s) {
      if (s==null)
	  return "";
      else
	  return s;
  }




}
