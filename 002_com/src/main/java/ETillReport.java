import com.ibm.etill.gui.CGILibrary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

//		****************************************************
//		*	eTill Report Generator
//		*
//		*		eTill Report is a CGI application
//		*		that will allow a user to query various
//		*		tables in the eTill Database.
//		****************************************************
/*
 *		ETillReport - the eTill Report Class	**********************************
 */
public class ETillReport
{
//	define the CGI library.  This will be used to retrieve
//	CGI name-value pairs passed through either GET or POST
//	methods.
//	NOTE: we look for DATABASE, OWNER, USERID, PASSWORD and ReportType ...
//	other values passed in will be ignored
	CGILibrary cgi = new CGILibrary();

//	declare variable to hold the driver object for the JDBC driver
//	to be used to access the database.  We do not need to reference this
//	variable again, but we need to make sure a reference is maintained for
//	the lifetime of the JDBC process to ensure it is not garbage collected
	private static Object jdbcDriverName;

    public static final String FRAMEWORK_PROPERTIES = "IBMPaymentServer";

//	declare properties, connection, and statement variables
//	that we will use to access the database; the JVM's system properties
//	stay underneath as defaults when eTill.ini's are made the system properties
	private Properties connectionProperties = new Properties(System.getProperties());
	private Connection conn;
	private Statement stmt;
	private String fileName;
	private File file;

//	main() 	*************************************************************
 //    	Hook for starting up an object for command line execution (which this isn't really
//		intended for execution as such, but whatever).
//	***********************************************************************
	public static void main(String[] args)
	{
		System.out.println("Content-Type: text/html");
		System.out.println("");
		new ETillReport();
	}

//	ETillReport() *********************************************************
//		This is the idea constructor for this object.
//	***********************************************************************
	public ETillReport ()
	{
//		populate properties object from the eTill.ini file unless
//		the JDBC driver was given on the command line
		try
		{
//			read properties values from the eTill.ini file
			if (System.getProperty("eTill.JDBCdriver") == null)
			{
				fileName = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append(System.getProperty("file.separator")).append("eTill.ini").toString();

				file = new File(fileName);
				connectionProperties.load(new BufferedInputStream(new FileInputStream(file)));
				// Force the following system properties
				System.setProperties(connectionProperties);
			}
			else
			{
				connectionProperties.put("eTill.JDBCdriver", System.getProperty("eTill.JDBCdriver"));
			}

		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println(new StringBuffer("Unable to locate the file, ").append(fileName).append(".").toString());
		}
		catch (IOException ie)
		{
			System.out.println(new StringBuffer("Unable to read the file, ").append(fileName).append(".").toString());
		}

//		instantiate the configured JDBC driver object and keep a reference
//		in a private static variable (declared earlier)
		try
		{
			jdbcDriverName = Class.forName(connectionProperties.getProperty("eTill.JDBCdriver")).newInstance();
		}

		catch (ClassNotFoundException e)
		{
			System.out.println(new StringBuffer("Unable to load JDBC driver ").append(connectionProperties.getProperty("eTill.JDBCdriver")).append("; driver name is not valid or the IBM Payment Server environment is not configured properly.").toString());
			System.exit(0);
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("eTill.JDBCdriver -D command line option has not been set.");
			System.exit(0);
		}
		catch (IllegalAccessException e)
		{
			System.out.println(new StringBuffer("Attempted to use class ").append(connectionProperties.getProperty("eTill.JDBCdriver")).append(" that is not accessible.").toString());
			System.exit(0);
		}
		catch (InstantiationException e)
		{
			System.out.println(new StringBuffer("Attempted to instantiate the interface or abstract class ").append(connectionProperties.getProperty("eTill.JDBCdriver")).append(".").toString());
			System.exit(0);
		}

//		get the type of report the user wants
//			NOTE: must at least provide a report type,
//				db2 owner, and db2 database
	  	boolean errorFlag = false;
  	  	if (cgi.get("DATABASE") == null)
  	  	{
  	  		errorFlag = true;
  	  		System.out.println("The value for DATABASE was not set.  The Report process cannot execute without knowing the database.");
  	  	}
  	  	if (cgi.get("OWNER") == null)
  	  	{
  	  		errorFlag = true;
  	  		System.out.println("The value for OWNER was not set.  The Report process cannot execute without knowing the owner.");
  	  	}
  	  	else if (!isSqlIdentifier(cgi.get("OWNER")))
  	  	{
  	  		errorFlag = true;
  	  		System.out.println(new StringBuffer("The value for OWNER, ").append(escapeHtml(cgi.get("OWNER"))).append(", is not a valid schema name.").toString());
  	  	}
      		if (cgi.get("ReportType") == null)
  	  	{
  	  		errorFlag = true;
	  		System.out.println("The value for ReportType was not set.  The Report process cannot execute without knowing the Report Type.");
  	  	}

  	  	if (errorFlag)
  	  	{
  	  		System.exit(0);
  	  	}

	  	// fill in the connection properties
  	 	initializeProperties(cgi.get("DATABASE"), cgi.get("OWNER"), cgi.get("USERID"), cgi.get("PASSWORD"));

//		we know this value is good, so lets get it once now
  	  	String rType = cgi.get("ReportType");

//		let's see which type of report we should generate
//		call the general method to get the information and display it
		if ((rType.equalsIgnoreCase("order")) || (rType.equalsIgnoreCase("all")))
		{
			generateOrderTable();
		}

		if ((rType.equalsIgnoreCase("payment")) || (rType.equalsIgnoreCase("all")))
		{
			generatePaymentTable();
		}

		if ((rType.equalsIgnoreCase("credit")) || (rType.equalsIgnoreCase("all")))
		{
			generateCreditTable();
		}

		if ((rType.equalsIgnoreCase("setmessage")) || (rType.equalsIgnoreCase("all")))
		{
			generateSETMessageTable();
		}

		if ((rType.equalsIgnoreCase("batch")) || (rType.equalsIgnoreCase("all")))
		{
			generateBatchTable();
		}
		if ((rType.equalsIgnoreCase("batchitem")) || (rType.equalsIgnoreCase("all")))
		{
			generateBatchItemTable();
		}

		if ((!rType.equalsIgnoreCase("all")) && (!rType.equalsIgnoreCase("order")) && (!rType.equalsIgnoreCase("payment")) && (!rType.equalsIgnoreCase("credit")) && (!rType.equalsIgnoreCase("setmessage")) && (!rType.equalsIgnoreCase("batchitem")) && (!rType.equalsIgnoreCase("batch")))
		{
			System.out.println(new StringBuffer("Report type, ").append(escapeHtml(rType)).append(", not supported.").toString());
		}

	} // ETillReport()

/*
 *	isSqlIdentifier(String) -
//		check that the text is an ordinary or a delimited SQL identifier
 */
	private static boolean isSqlIdentifier(String name)
	{
		return name.matches("[A-Za-z_@#$][A-Za-z0-9_@#$]*") || name.matches("\"([^\"]|\"\")+\"");
	} // isSqlIdentifier()

/*
 *	escapeHtml(String) -
//		escape characters with a special meaning in HTML
 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '&':
				escaped.append("&amp;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	} // escapeHtml()

/*
 *	initializeProperties(String, String, String, String) ***********
//		Initialize the properties object.
//		Fill it in with required values, user id and password.
 */
	private void initializeProperties(String db, String own, String usr, String pwd)
	{
		connectionProperties.put("database1", db);
		connectionProperties.put("owner", own);
     		if (usr != null)
     			connectionProperties.put("user", usr);
      		if (pwd != null)
      			connectionProperties.put("password", pwd);
		connectionProperties.put("LITERAL_PARAMS", "true");
	} // initializeProperties()

/*
 *	beginQuery(String) -
//		create a new connection to the database
//		get/return a result set based on the input query
//		print the exception and throw a NullPointerException if any
//		exception occurs during db interaction
 */
	private ResultSet beginQuery(String query)
	{
		try
		{
			conn = DriverManager.getConnection(connectionProperties.getProperty("database1"),connectionProperties);
			stmt = conn.createStatement();
			return stmt.executeQuery(query);
		}
		catch (SQLException e)
		{
			System.out.println(new StringBuffer("Failed to execute SQL command successfully.\n").append(query).append("\n").append(e).toString());
			throw new java.lang.NullPointerException();
		}

	} // beginQuery()

/*
 *	endQuery() close connection to the database
 */
	private void endQuery()
	{
		try
		{
			stmt.close();
			conn.close();
		}
		catch (SQLException e)
		{
			System.out.println(new StringBuffer("Failed to close SQL statement successfully.\n").append(e).toString());
			throw new java.lang.NullPointerException();
		}

	} // endQuery()

//		an array to determine which enum should be used
//			based on the state found in the database
	private String[] orderStateStrings =
	{
		"Reset",
		"Ordered",
		"Refundable",
		"Rejected",
		"Pending",
	};

/*
 *	generateOrderTable()
 */
	private void generateOrderTable()
	{
//		get a result set consisting of all the orders in the Order table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETORDER").toString());

		System.out.println("<H2>IBM Payment Server Orders</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Merchant Number</B></P></TD>");
				System.out.println("<TD><P><B>Order Number   </B></P></TD>");
				System.out.println("<TD><P><B>Amount         </B></P></TD>");
				System.out.println("<TD><P><B>CurrentState   </B></P></TD>");
				System.out.println("<TD><P><B>Time Created   </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				System.out.println("<tr>");
				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("MERCHANTNAME"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("ORDERNUMBER"))).append("</td>").append("<td>").append(rs.getInt("AMOUNT")).append("</td>").append("<td>").append(orderStateStrings[rs.getInt("CURRENTSTATE")]).append("</td>").append("<td>").append(rs.getTimestamp("TIMECREATED")).append("</td>").toString());
				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the Order Table successfully.");
		}

		endQuery();

		System.out.println("</TABLE>");
	} // generateOrderTable()

//		an array to determine which enum should be used
//			based on the state found in the database
	private String[] paymentStateStrings =
	{
		"Reset",
		"Approved",
		"Captured",
		"Closed",
		"Declined",
		"Void",
		"Pending",
	};

/*
 *	generatePaymentTable()
 */
	private void generatePaymentTable()
	{
//		get a result set consisting of all the payments in the Payment table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETPAYMENT").toString());

		System.out.println("<H2>IBM Payment Server Payments</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Merchant Number</B></P></TD>");
				System.out.println("<TD><P><B>Order Number   </B></P></TD>");
				System.out.println("<TD><P><B>Payment Number </B></P></TD>");
				System.out.println("<TD><P><B>Approved Amount</B></P></TD>");
				System.out.println("<TD><P><B>Deposit Amount </B></P></TD>");
				System.out.println("<TD><P><B>CurrentState   </B></P></TD>");
				System.out.println("<TD><P><B>Time Created   </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				System.out.println("<tr>");

				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("MERCHANTNAME"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("ORDERNUMBER"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("PAYMENTNUMBER"))).append("</td>").append("<td>").append(rs.getInt("AMOUNT")).append("</td>").append("<td>").append(rs.getInt("DEPOSITAMOUNT")).append("</td>").append("<td>").append(paymentStateStrings[rs.getInt("CURRENTSTATE")]).append("</td>").append("<td>").append(rs.getTimestamp("TIMECREATED")).append("</td>").toString());
				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the Payment Table successfully.");
			throw new java.lang.NullPointerException();
		}


		endQuery();

		System.out.println("</TABLE>");
	} // generatePaymentTable()

//		an array to determine which enum should be used
//			based on the state found in the database
	private String[] creditStateStrings =
	{
		"Reset",
		"Credited",
		"Closed",
		"Declined",
		"Void",
		"Pending",
	};
/*
 *	generateCreditTable()
 */
	private void generateCreditTable()
	{
//		get a result set consisting of all the credits in the Credit table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETCREDIT").toString());

		System.out.println("<H2>IBM Payment Server Credits</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Merchant Number</B></P></TD>");
				System.out.println("<TD><P><B>Order Number   </B></P></TD>");
				System.out.println("<TD><P><B>Credit Number  </B></P></TD>");
				System.out.println("<TD><P><B>Amount         </B></P></TD>");
				System.out.println("<TD><P><B>CurrentState   </B></P></TD>");
				System.out.println("<TD><P><B>Time Created   </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				System.out.println("<tr>");
				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("MERCHANTNAME"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("ORDERNUMBER"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("CREDITNUMBER"))).append("</td>").append("<td>").append(rs.getInt("AMOUNT")).append("</td>").append("<td>").append(creditStateStrings[rs.getInt("CURRENTSTATE")]).append("</td>").append("<td>").append(rs.getTimestamp("TIMECREATED")).append("</td>").toString());
				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the Credit Table successfully.");
		}

		endQuery();

		System.out.println("</TABLE>");
	} // generateCreditTable()

/////////////    message types
//		map a SET message type found in the database to its name
    private String getSETMessageString(short type)
	{
    	String typeString = null;
    	switch(type)
    	{
     	case 0x01:
			typeString = "PInitReq";
			break;
    	case 0x02:
			typeString = "PInitRes";
        	break;
    	case 0x04:
			typeString = "PRes";
        	break;
    	case 0x03:
			typeString = "PReq";
        	break;
    	case 0x05:
			typeString = "InqReq";
        	break;
    	case 0x06:
			typeString = "InqRes";
			break;
    	case 0x07:
			typeString = "AuthReq";
			break;
    	case 0x08:
			typeString = "AuthRes";
			break;
    	case 0x09:
			typeString = "AuthRevReq";
			break;
    	case 0x0A:
			typeString = "AuthRevRes";
			break;
    	case 0x0B:
			typeString = "CapReq";
			break;
    	case 0x0C:
			typeString = "CapRes";
			break;
    	case 0x0D:
			typeString = "CapRevReq";
			break;
    	case 0x0E:
			typeString = "CapRevRes";
			break;
    	case 0x0F:
			typeString = "CredReq";
			break;
    	case 0x10:
			typeString = "CredRes";
			break;
    	case 0x11:
			typeString = "CredRevReq";
			break;
    	case 0x12:
			typeString = "CredRevRes";
			break;
    	case 0x15:
			typeString = "BatchAdminReq";
			break;
    	case 0x16:
			typeString = "BatchAdminRes";
			break;
    	case 0x21:
			typeString = "PError";
			break;

//		    payment gateway specific message types
    	case 1400:
			typeString ="MOPReq";
			break;
    	case 1401:
			typeString ="CapItem";
			break;
    	case 1402:
			typeString ="CapRevItem";
			break;
    	case 1403:
			typeString ="CreditItem";
			break;
    	case 1404:
			typeString ="CreditRevItem";
			break;
    	case 1405:
			typeString ="CapResItem";
			break;
    	case 1406:
			typeString ="CapRevResItem";
			break;
    	case 1407:
			typeString ="CreditResItem";
			break;
    	case 1408:
			typeString ="CreditRevResItem";
			break;
    	case 1409:
			typeString ="SETAPISucceeded";
			break;
    	case 1410:
			typeString ="SETAPIFailed";
			break;
    	case 1411:
			typeString ="SETAPIError";
			break;
    	case 1412:
			typeString ="SETPReqUEDone";
			break;
    	case 1413:
			typeString ="SETCriticalExtensionDetected";
			break;
    	case 1414:
			typeString ="SETTimeout";
			break;
    	case 1415:
			typeString ="SETBatchClosed";
			break;
    	case 1416:
			typeString ="SETPInitReqUEDone";
			break;
    	case 1417:
			typeString ="SETResponseFailed";
			break;

    	case 1421:
			typeString ="SETAutoAuthSucceeded";
			break;
    	case 1422:
			typeString ="SETAutoAuthFailed";
			break;
    	case 1423:
			typeString ="SETAutoAuthError";
			break;
    	case 1424:
			typeString ="SETAutoAuthPending";
			break;
    	}
      	if (typeString == null)
			typeString = "Unknown";

      	return(typeString);
	}

/*
 *	generateSETMessageTable()
 */
	private void generateSETMessageTable()
	{
//		get a result set consisting of all the messages in the SET Messages table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETSETMESSAGES").toString());

		System.out.println("<H2>IBM Payment Server SET Messages</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Key            </B></P></TD>");
				System.out.println("<TD><P><B>Type           </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				String messageType = getSETMessageString(rs.getShort("MESSAGETYPE"));
				System.out.println("<tr>");
				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("UNIQUEKEY"))).append("</td>").append("<td>").append(messageType).append("</td>").toString());

				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the SET Messages Table successfully.");
		}

		endQuery();

		System.out.println("</TABLE>");
	} // generateSETMessagesTable()

/////////////    message types
//		map a batch item message type found in the database to its name
	private String getBatchMessageString(short type)
	{
    	String typeString = null;
    	switch(type)
    	{
     	case 0x0000:
			typeString = "Deposit";
			break;
     	case 0x0001:
			typeString = "Deposit Reversal";
			break;
     	case 0x0002:
			typeString = "Refund";
			break;
     	case 0x0003:
			typeString = "Refund Reversal";
			break;

    	}
      	if (typeString == null)
			typeString = "Unknown";

  		return(typeString);
	}

/*
 *	generateBatchItemTable()
 */
	private void generateBatchItemTable()
	{
//		get a result set consisting of all the items in the Batch Content table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETBATCHCONTENT").toString());

		System.out.println("<H2>IBM Payment Server Batch Content</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Merchant Number</B></P></TD>");
				System.out.println("<TD><P><B>Order Number   </B></P></TD>");
				System.out.println("<TD><P><B>Trans Number   </B></P></TD>");
				System.out.println("<TD><P><B>Type           </B></P></TD>");
				System.out.println("<TD><P><B>Account Number </B></P></TD>");
				System.out.println("<TD><P><B>Message Type   </B></P></TD>");
				System.out.println("<TD><P><B>Batch ID       </B></P></TD>");
				System.out.println("<TD><P><B>BatchKey       </B></P></TD>");
				System.out.println("<TD><P><B>Amount         </B></P></TD>");
				System.out.println("<TD><P><B>AmountExp10    </B></P></TD>");
				System.out.println("<TD><P><B>Currency       </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				System.out.println("<tr>");

				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("MERCHANTNAME"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("ORDERNUMBER"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("TRANSACTIONNUMBER"))).append("</td>").append("<td>").append(rs.getShort("TRANSACTIONTYPE")).append("</td>").append("<td>").append(escapeHtml(rs.getString("ACCOUNTNUMBER"))).append("</td>").append("<td>").append(getBatchMessageString(rs.getShort("MESSAGETYPE"))).append("</td>").append("<td>").append(rs.getInt("BATCHID")).append("</td>").append("<td>").append(escapeHtml(rs.getString("BATCHKEY"))).append("</td>").append("<td>").append(rs.getInt("ITEMAMOUNT")).append("</td>").append("<td>").append(rs.getInt("ITEMAMOUNTEXP10")).append("</td>").append("<td>").append(rs.getShort("ITEMCURRENCY")).append("</td>").toString());
				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the Batch Item Table successfully.");
		}

		endQuery();

		System.out.println("</TABLE>");
	} // generateBatchItemTable()

//		an array to determine which enum should be used
//			based on the state found in the database
	private String[] batchStateStrings =
	{
		"Opening",
		"Open",
		"Pending",
		"Closing",
		"Closed",
	};
/*
 *	generateBatchTable()
 */
	private void generateBatchTable()
	{
//		get a result set consisting of all the batches in the Batch table
		ResultSet rs = beginQuery(new StringBuffer("SELECT * FROM ").append(connectionProperties.getProperty("owner")).append(".ETBATCH").toString());

		System.out.println("<H2>IBM Payment Server Batch Table</H2>");
		System.out.println("<TABLE border=1 cellpadding=2 width=100%>");
			System.out.println("<TR Valign=top>");
//			this is the build table logic - leave it alone :->
				System.out.println("<TD><P><B>Merchant Number</B></P></TD>");
				System.out.println("<TD><P><B>Account Number </B></P></TD>");
				System.out.println("<TD><P><B>Batch ID       </B></P></TD>");
				System.out.println("<TD><P><B>CurrentState   </B></P></TD>");
			System.out.println("</TR>");

		try
		{
			while (rs.next())
			{
				System.out.println("<tr>");

				System.out.println(new StringBuffer("<td>").append(escapeHtml(rs.getString("MERCHANTNAME"))).append("</td>").append("<td>").append(escapeHtml(rs.getString("ACCOUNTNUMBER"))).append("</td>").append("<td>").append(rs.getInt("BATCHID")).append("</td>").append("<td>").append(batchStateStrings[rs.getInt("CURRENTSTATE")]).append("</td>").toString());
				System.out.println("</tr>");
			}
		}
		catch (SQLException e)
		{
			System.out.println("Failed to generate the Batch Table successfully.");
		}

		endQuery();

		System.out.println("</TABLE>");
	} // generateBatchTable()
} // class ETillReport
