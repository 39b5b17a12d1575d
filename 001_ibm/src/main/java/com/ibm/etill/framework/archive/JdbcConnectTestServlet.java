package com.ibm.etill.framework.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  This servlet runs an SQL statement as a method of testing a JDBC
 *  connection from Servlet Land.
 */
public class JdbcConnectTestServlet extends HttpServlet
{
	static private final String COPYRIGHT =
			" Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";


	/**
	 *
	 *  Key value for the JDBC driver class name.
	 */
	static final public String KEY_CLASS    = "CLASS";
	/**
	 *
	 *  Key value for the Database Connection String.
	 */
	static final public String KEY_DATABASE = "DATABASE";
	/**
	 *
	 *  Key value for the Database Owner Name.
	 */
	static final public String KEY_OWNER    = "OWNER";
	/**
	 *
	 *  Key value for the User Identifier.
	 */
	static final public String KEY_USERID   = "USERID";
	/**
	 *
	 *  Key value for the User Password.
	 */
	static final public String KEY_PASSWORD = "PASSWORD";
	/**
	 *
	 *  Key value for the SQL statement that you wish to run.
	 */

	static final public String KEY_SQL = "SQL";



   /**
	 *
	 *  Called by the web server to initialize this servlet.
	 *  Just invokes the super class' init method.
	 *
	 * @param  servletConfig  web server-specific parameters
	 * @exception  ServletException  server did something wrong
	 */
	public void init(ServletConfig servletConfig)
			throws ServletException
	{
		super.init(servletConfig);
	}


	/**
	 *
	 *  Called by the web server whenever a "GET" request is received
	 *  from a client.  Just calls the doPost method to handle the request.
	 *
	 * @param  httpServletRequest  information about the request, such
	 * as parameter values
	 * @param  httpServletResponse  information about the response,
	 * such as the Internet address of the client that originated the
	 * request.
	 * @exception  ServletException  server did something wrong
	 * @exception  IOException  server did something wrong
	 */
	public void doGet(HttpServletRequest  httpServletRequest,
	                  HttpServletResponse httpServletResponse)
			throws ServletException, IOException
	{
		// GET and POST share one handler, so the form fields may come either in the query string
		// or in the request body.
		doPost(httpServletRequest, httpServletResponse);
	}


	/**
	 *
	 *  Called by the web server whenever a "POST" request is received
	 *  from a client.  Responds to the request by running a fixed test
	 *  query over the requested JDBC connection and displaying the
	 *  result to the output stream.
	 *
	 * @param  httpServletRequest  information about the request, such
	 * as parameter values
	 * @param  httpServletResponse  information about the response,
	 * such as the Internet address of the client that originated the
	 * request.
	 * @exception  ServletException  server did something wrong
	 * @exception  IOException  server did something wrong
	 */
	public void doPost(HttpServletRequest  httpServletRequest,
	                   HttpServletResponse httpServletResponse)
			throws ServletException, IOException
	{
		/*------------------------------------------------------*\
		|  Response Body Type.                                   |
		\*------------------------------------------------------*/
		httpServletResponse.setContentType("text/html");

		/*------------------------------------------------------*\
		|  Write response data back to the browser client.        |
		\*------------------------------------------------------*/
		PrintWriter printWriter = httpServletResponse.getWriter();

		/*------------------------------------------------------*\
		|  Turn on JDBC logging and send the logging (if any)     |
		|  off to a simple buffer, and dump the buffer to the     |
		|  client if we have a problem.                           \
		| NOTE: JDBC drivers sometimes produce an extensive       |
		|       amount of logging.                                |
		\*------------------------------------------------------*/
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		/*------------------------------------------------------*\
		|  Main Protect Block.                                    |
		\*------------------------------------------------------*/

		try {

			/*------------------------------------------------------*\
			|  Verify that the CGI parameters do not contain duplicate|
			|  keys.                                                  |
			\*------------------------------------------------------*/
			for (Enumeration cgiFormParameterNames =
			     httpServletRequest.getParameterNames();
			        cgiFormParameterNames.hasMoreElements(); ) {
				// Every submitted parameter is checked, not just the ones this servlet reads. One
				// repeated name rejects the whole request.
				String cgiFormParameterName =
				    (String) cgiFormParameterNames.nextElement();
				String[] cgiFormParameterValues =
				    httpServletRequest.getParameterValues(cgiFormParameterName);
				// getCgiFormParameter reads only the first value, so this check stops a second
				// value from being dropped without notice.
				if (cgiFormParameterValues.length > 1) {
					throw new Exception(
					    "HTML Form Parameter Defect:\n\n"
					  + cgiFormParameterName
					  + " has more than one value.\n");
				}
			}


			// getCgiFormParameter returns null for a missing or empty field, so a blank form field
			// is reported as "not provided".
			String jdbcClass    = getCgiFormParameter(httpServletRequest, KEY_CLASS);
			if (jdbcClass == null) {
				throw new Exception(
				    "HTML Form Parameter Defect:\n\n"
				  + KEY_CLASS
				  + " parameter value has not been provided.\n");
			}


			String databaseName = getCgiFormParameter(httpServletRequest, KEY_DATABASE);
			if (databaseName == null) {
				throw new Exception(
				    "HTML Form Parameter Defect:\n\n"
				  + KEY_DATABASE
				  + " parameter value has not been provided.\n");
			}


			String database_uid = getCgiFormParameter(httpServletRequest, KEY_USERID);
			if (database_uid == null) {
				throw new Exception(
				    "HTML Form Parameter Defect:\n\n"
				  + KEY_USERID
				  + " parameter value has not been provided.\n");
			}


			String database_pwd = getCgiFormParameter(httpServletRequest, KEY_PASSWORD);
			if (database_pwd == null) {
				throw new Exception(
				    "HTML Form Parameter Defect:\n\n"
				  + KEY_PASSWORD
				  + " parameter value has not been provided.\n");
			}


			// The query text is fixed. No form value is joined into it, and every successful test
			// reads these three columns.
			String sqlStatement = "SELECT ETILLHOSTNAME, LOGPATH, TRACEFLAGS FROM " + "ETILLCONFIG";


			/*------------------------------------------------------*\
			|  Get JDBC driver.                                       |
			\*------------------------------------------------------*/
			Class driverClass = Class.forName(jdbcClass, false, getClass().getClassLoader());
			// The class was loaded with initialize set to false, so a class that is not a
			// java.sql.Driver is rejected before its static initializer runs.
			if (!Driver.class.isAssignableFrom(driverClass)) {
				throw new Exception(
				    "HTML Form Parameter Defect:\n\n"
				  + KEY_CLASS
				  + " parameter value is not a JDBC driver class.\n");
			}
			// Creating an instance runs the class's static initializer, which is where JDBC
			// drivers register with DriverManager. Without it, getConnection can fail with "No
			// suitable driver". The instance itself is not kept.
			driverClass.newInstance();

			// DriverManager's log writer is static, so this applies to every DriverManager user in
			// the JVM. It stays set after this request ends. Only messages logged from here on
			// reach the buffer, so a failure in the driver-loading steps above shows an empty log.
			DriverManager.setLogWriter(new PrintWriter(byteArrayOutputStream));
			DriverManager.println("");

			/*------------------------------------------------------*\
			|  Get database connection.                               |
			\*------------------------------------------------------*/
			DriverManager.println("JdbcConnectTestServlet:  About to connect");

			// DriverManager picks the registered driver that accepts this URL. That need not be
			// the class named in the CLASS field.
			Connection connection = DriverManager.getConnection(
			                            databaseName,
			                            database_uid,
			                            database_pwd);

			DriverManager.println("JdbcConnectTestServlet:  Successfully connected");

			/*------------------------------------------------------*\
			|  Execute the SQL method.                                |
			\*------------------------------------------------------*/

			DriverManager.println("JdbcConnectTestServlet:  About to create statement");
			Statement statement = connection.createStatement();
			DriverManager.println("JdbcConnectTestServlet:  Successfully created statment");

			DriverManager.println("JdbcConnectTestServlet:  About to execute statement");
			// execute returns true only when the first result is a ResultSet. With false, no table
			// is built and output stays empty.
			boolean resultSetIsAvailable = statement.execute(sqlStatement);
			DriverManager.println("JdbcConnectTestServlet:  Successfully executed statment");


			// Layout of output: the first element is the String[] of column names, then one
			// String[] per row. When no result set was returned it stays empty.
			Vector output = new Vector();
			if (resultSetIsAvailable) {

				DriverManager.println("JdbcConnectTestServlet:  About to process result set");
				ResultSet resultSet = statement.getResultSet();

				/*------------------------------------------------------*\
				|  Column Heading.                                        |
				\*------------------------------------------------------*/
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				int columnCount = resultSetMetaData.getColumnCount();

				String[] columnName = new String[columnCount];
				for (int i = 0; i < columnName.length; i++) {
					// JDBC column indexes start at 1. For example, with columnCount 3, columns
					// 1..3 go into slots 0..2.
					columnName[i] = resultSetMetaData.getColumnName(i + 1);
				} // end for each column...
				output.addElement(columnName);


				/*------------------------------------------------------*\
				|  Column Data.                                           |
				\*------------------------------------------------------*/
				while (resultSet.next()) {

					String[] columnValue = new String[columnCount];
					for (int i = 0; i < columnValue.length; i++) {
						// getString returns null for an SQL NULL, so a row array can hold null
						// entries.
						columnValue[i] = resultSet.getString(i + 1);
					} // end for each column...
					output.addElement(columnValue);
				} // end for each row...

				DriverManager.println("JdbcConnectTestServlet:  Successfully processed result set");

				DriverManager.println("JdbcConnectTestServlet:  About to close result set");
				// Resources are closed in reverse order of opening: result set, then statement,
				// then connection.
				resultSet.close();
				DriverManager.println("JdbcConnectTestServlet:  Successfully closed result set");

			} // end if a result set is available...



			/*------------------------------------------------------*\
			|  Close the Statement.                                   |
			\*------------------------------------------------------*/
			DriverManager.println("JdbcConnectTestServlet:  About to close statement");
			statement.close();
			DriverManager.println("JdbcConnectTestServlet:  Successfully closed statement");


			/*------------------------------------------------------*\
			|  Close the database connection.                         |
			\*------------------------------------------------------*/
			DriverManager.println("JdbcConnectTestServlet:  About to close connection");
			connection.close();
			DriverManager.println("JdbcConnectTestServlet:  Successfully closed connection");



			/*------------------------------------------------------*\
			|  Return the query result set back to the browser.       |
			\*------------------------------------------------------*/
			displayResultToClient(output, byteArrayOutputStream.toString(), printWriter);

		} // end protect...
		catch (Throwable throwable) {
			displayErrorToClient(throwable, byteArrayOutputStream.toString(), printWriter);
		} // end catch...


	} // end doPost method...


	/**
	 *
	 *  This routine accesses a parameter submitted from the browser.
	 *
	 * @param  httpServletRequest  The request containing parameter
	 * values.
	 * @param  keyValue  The keyword for the desired parameter.
	 * @return  The matching parameter value, or null if it is missing
	 * or empty.
	 */
	private String getCgiFormParameter(HttpServletRequest httpServletRequest,
	                                   String             keyValue)
	{
		// Returns the first value only. Callers rely on the duplicate check in doPost to ensure
		// there is no second value.
		String cgiFormParameterValue = null;
		String[] cgiFormParameterValues = httpServletRequest.getParameterValues(keyValue);
		if (cgiFormParameterValues == null || cgiFormParameterValues.length == 0) {
			return (null);
		}
		cgiFormParameterValue = cgiFormParameterValues[0];
		// An empty string is treated the same as an absent parameter.
		if (cgiFormParameterValue.length() == 0) {
			cgiFormParameterValue = null;
		}
		return (cgiFormParameterValue);
	}


	/**
	 *
	 *  Return an error message to the web browser client.
	 *
	 */
	private void displayErrorToClient(Throwable throwable,
	                                  String sqlLog,
	                                  PrintWriter printWriter)
	{
		// Some throwables, such as many NullPointerExceptions, carry no message. A fixed text is
		// used so the page always shows something.
		String errorMessage = throwable.getMessage();
		if (errorMessage == null) {
			errorMessage = "Internal Error - Programming Defect";
		} // end if...

		/*------------------------------------------------------*\
		|  HTML page framework.                                   |
		\*------------------------------------------------------*/
		HTMLPage htmlPage = new HTMLPage(printWriter);
		htmlPage.StartPage();
		htmlPage.StartHead();
		htmlPage.Title("JDBC Connect Test Error Message");
		htmlPage.EndHead();
		htmlPage.StartBody("#ffffff");
		htmlPage.HeadingThree("JDBC Connect Test Error Message");


		/*------------------------------------------------------*\
		|  Error message.                                         |
		\*------------------------------------------------------*/
		htmlPage.StartTable(0);

		htmlPage.StartTableRow("left", "top");
		htmlPage.TableHeader("ERROR: ");
		htmlPage.TableData(errorMessage);
		htmlPage.EndTableRow();

		htmlPage.EndTable();


		/*------------------------------------------------------*\
		|  Exception's stack trace.                               |
		\*------------------------------------------------------*/
		htmlPage.Paragraph();
		htmlPage.Paragraph("<B>Exception:</B>");
		htmlPage.PreFormatted(throwable);


		/*------------------------------------------------------*\
		|  SQL Log.                                               |
		\*------------------------------------------------------*/
		htmlPage.Paragraph();
		htmlPage.Paragraph("<B>Database Log:</B>");
		htmlPage.PreFormatted(sqlLog);


		/*------------------------------------------------------*\
		|  Process's Java class path at initialization.           |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>JVM Classpath:</B>");
		// The class path is split on the platform separator, one entry per line. For example,
		// "a.jar:b.jar" on Unix shows as two lines.
		StringTokenizer pathTokenizer =
		    new StringTokenizer(System.getProperty("java.class.path"),
		                        System.getProperty("path.separator"));
		while (pathTokenizer.hasMoreTokens()) {
			htmlPage.Text(pathTokenizer.nextToken());
			htmlPage.LineBreak();
		} // end while path tokens...


		/*------------------------------------------------------*\
		|  Process's current directory at initialization.         |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>Directory that was current when properties were initialized:</B>");
		htmlPage.Paragraph(System.getProperty("user.dir"));


		/*------------------------------------------------------*\
		|  Process's home directory at initialization.            |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>Home directory:</B>");
		htmlPage.Paragraph(System.getProperty("user.home"));


		/*------------------------------------------------------*\
		|  Some drivers require native code (DLLs).               |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("Note: Some JDBC drivers need access to " +
				 "native dynamic link libraries.  If your exception contains a \"No suitable driver.\" message, " +
		                   "check the environment variable that contains the dynamic link library path " +
		                   "(PATH on WIN/NT, LD_LIBRARY_PATH on AIX and Spark).");


		/*------------------------------------------------------*\
		|  Repeat request.                                        |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("Press the 'back button' on your browser and correct the problem");

		htmlPage.EndBody();
		htmlPage.EndPage();
	} // method displayErrorToClient()...


	/**
	 *
	 *  Return the result to the web browser client.
	 *
	 */
	private void displayResultToClient(Vector      output,
	                                   String      sqlLog,
	                                   PrintWriter printWriter)
	{
		/*------------------------------------------------------*\
		|  HTML page framework.                                   |
		\*------------------------------------------------------*/
		HTMLPage htmlPage = new HTMLPage(printWriter);
		htmlPage.StartPage();
		htmlPage.StartHead();
		htmlPage.Title("JDBC Connect Test Success Message");
		htmlPage.EndHead();
		htmlPage.StartBody("#ffffff");
		htmlPage.HeadingThree("JDBC Connect Test Success Message");


		/*------------------------------------------------------*\
		|  Result set table.                                      |
		\*------------------------------------------------------*/
		if (output.size() > 0) {
			htmlPage.StartTable(3);
			Enumeration enumeration = output.elements();

			// The first row holds the column headings.
			String[] columnName = (String[]) enumeration.nextElement();
			htmlPage.StartTableRow("left", "top");
			for (int i = 0; i < columnName.length; i++) {
				htmlPage.TableHeader(columnName[i]);
			} // end for each column heading
			htmlPage.EndTableRow();

			while (enumeration.hasMoreElements()) {
				htmlPage.StartTableRow("left", "top");
				String[] columnValue = (String[]) enumeration.nextElement();
				// Every row array was sized from the same columnCount as the headings, so rows and
				// headings line up.
				for (int i = 0; i < columnValue.length; i++) {
					htmlPage.TableData(columnValue[i]);
				} // end for each column on row
				htmlPage.EndTableRow();
			} // for each row...
			htmlPage.EndTable();
		} // end if result set...


		/*------------------------------------------------------*\
		|  SQL Log.                                               |
		\*------------------------------------------------------*/
		htmlPage.Paragraph();
		htmlPage.Paragraph("<B>Database Log:</B>");
		htmlPage.PreFormatted(sqlLog);


		/*------------------------------------------------------*\
		|  Process's Java class path at initialization.           |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>JVM Classpath:</B>");
		StringTokenizer pathTokenizer =
		    new StringTokenizer(System.getProperty("java.class.path"),
		                        System.getProperty("path.separator"));
		while (pathTokenizer.hasMoreTokens()) {
			htmlPage.Text(pathTokenizer.nextToken());
			htmlPage.LineBreak();
		} // end while path tokens...


		/*------------------------------------------------------*\
		|  Process's current directory at initialization.         |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>Directory that was current when properties were initialized:</B>");
		htmlPage.Paragraph(System.getProperty("user.dir"));


		/*------------------------------------------------------*\
		|  Process's home directory at initialization.            |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("<B>Home directory:</B>");
		htmlPage.Paragraph(System.getProperty("user.home"));


		/*------------------------------------------------------*\
		|  Repeat request.                                        |
		\*------------------------------------------------------*/
		htmlPage.Paragraph("Press the 'back button' on your browser to repeat the operation");

		htmlPage.EndBody();
		htmlPage.EndPage();
	} // method displayResultToClient()...



} // end class JdbcConnectTestServlet...
