/*
 * A CGI program that prints an HTML header and then walks the user through a payment server's
 * admin steps, keyed by the request values ACTION and STEP. SHUTDOWN goes GETINFO, then CONFIRM,
 * then DOIT. ABOUT goes GETINFO, then DOIT. Each page posts back to /cgi-bin/ETillAdmin, with
 * hidden fields that carry the next ACTION and STEP plus the host and port entered. At DOIT an
 * ETillSocketAPI is opened to that host and administration port, and stop or about is called on
 * it. BeginPage and EndPage wrap every action page.
 */
import com.ibm.etill.gui.CGILibrary;
import com.ibm.etill.gui.ETillSocketAPI;
import com.ibm.etill.platform.PlatformCode;

public class ETillAdmin
{
	/**
	 * Runs once when the class loads, so platform setup is done before main or the constructor
	 * uses any library class.
	 */
	static
	{
		PlatformCode.InitPlatform();
	}

	public static void main(String[] args)
	{
		// The CGI response header must come before any HTML, and the empty line ends the headers.
		// The constructor's error text relies on this already being printed.
		System.out.println("Content-Type: text/html");
		System.out.println("");
		new ETillAdmin();
	}

	public ETillAdmin()
	{
		// Both checks run before exiting, so a request missing ACTION and STEP reports both
		// errors, not just the first.
		boolean	variable_undefined = false;

		if (cgi.get("ACTION") == null)
		{
			System.out.println("<p>ETillAdmin CGI error.");
			System.out.println("<p>The value for <b>ACTION</b> is not set.");
			variable_undefined = true;
		}
		if (cgi.get("STEP") == null)
		{
			System.out.println("<p>ETillAdmin CGI error.");
			System.out.println("<p>The value for <b>STEP</b> is not set.");
			variable_undefined = true;
		}

		if (variable_undefined)
		{
			// Ends the process right after the bare error paragraphs, without BeginPage or
			// EndPage. Past this point ACTION and STEP are known to be non-null, so the equals
			// calls below cannot throw.
			System.exit(0);
		}

		// An ACTION other than SHUTDOWN or ABOUT matches neither test, so the response is only the
		// header and an empty body.
		if (cgi.get("ACTION").equals("SHUTDOWN"))
		{
			ShutdownTill();
		}
		if (cgi.get("ACTION").equals("ABOUT"))
		{
			about();
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so cgi is ready even though it
	 * is declared below the constructor.
	 */
	CGILibrary cgi = new CGILibrary();

	// escape request text before writing it into the HTML page
	private static String escapeHtml(String text)
	{
		// A null value is passed back as null, and println then prints the text "null".
		if (text == null)
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		// Each character is copied unless it is one of five HTML-special characters. For example,
		// a<b"c becomes a&lt;b&quot;c.
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				case '\'':
					buffer.append("&#39;");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private void BeginPage(String title)
	{
		System.out.println("<HTML>");
		System.out.println("<head>");

		System.out.println(
			"<META HTTP-EQUIV=\"Expires\" CONTENT=\"Tue, 01-Jan-1980 00:00:00 GMT\">");
		System.out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");

		System.out.println("<TITLE>" + title + " </TITLE>");
		System.out.println("</head>");

		System.out.println("<BODY BGCOLOR=\"#ffffff\">");
	}

	private void EndPage()
	{
		System.out.println("</BODY>");
		System.out.println("</HTML>");
	}

	private void ShutdownTill()
	{
		BeginPage("Shut Down the IBM Payment Server");
		System.out.println("<h2>Shut Down the IBM Payment Server</h2>");
		System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillAdmin\">");

		// These STEP tests are independent. A STEP other than GETINFO, CONFIRM or DOIT leaves only
		// the heading and an unclosed FORM before EndPage.
		if (cgi.get("STEP").equals("GETINFO"))
		{
			System.out.println(
				"<p>Enter the following information, then select <strong>Continue</strong>.");
			System.out.println(
				"<p> <TABLE border=0 cellpadding=3 cellspacing=3>");
			System.out.println("<tr><td COLSPAN=2><b>IBM Payment Server Information</b></td></tr>");
			System.out.println(
				"<tr><td width=120>   IBM Payment Server Host Name:         </td><td><INPUT type=text   name=ETILLHOST  size=20  maxlength=40></td></tr>");
			System.out.println(
				"<tr><td width=120>   IBM Payment Server Administration Port</td><td><INPUT type=text   name=ADMINPORT  size=20  maxlength=5></td></tr>");
			System.out.println("</table>");
			System.out.println("<br>");
			System.out.println("<input  type=hidden  name=ACTION  value=SHUTDOWN>");
			System.out.println("<input  type=hidden  name=STEP    value=CONFIRM>");
			System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Continue\">");
			System.out.println("</FORM>");
		}

		if (cgi.get("STEP").equals("CONFIRM"))
		{
			System.out.println(
				"<p>Click <strong>Shutdown Confirmation</strong> below to shut down the IBM Payment Server located at");
			System.out.println("<p>Host Name = " + escapeHtml(cgi.get("ETILLHOST")));
			System.out.println("<p>Administration Port = " + cgi.getInt("ADMINPORT"));

			System.out.println("<input  type=hidden  name=ACTION  value=SHUTDOWN>");
			System.out.println("<input  type=hidden  name=STEP    value=DOIT>");
			// Escaping turns a double quote in the host name into &quot;, so the value stays
			// inside the quoted value attribute.
			System.out.println("<input  type=hidden  name=ETILLHOST  value=\"" + escapeHtml(cgi.get("ETILLHOST")) + "\">");
			System.out.println("<input  type=hidden  name=ADMINPORT  value=" + cgi.getInt("ADMINPORT") + ">");
			System.out.println("<p>");
			System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Shutdown Confirmation\">");
			System.out.println("</FORM>");
		}

		if (cgi.get("STEP").equals("DOIT"))
		{
			try
			{
				// Any failure, such as connecting or stopping, skips the success message and lands
				// in the catch below.
				ETillSocketAPI api = new ETillSocketAPI(cgi.get("ETILLHOST"), cgi.getInt("ADMINPORT"));
				api.stop();

				System.out.println("<p>The IBM Payment Server located at ");
				System.out.println("Host Name = " + escapeHtml(cgi.get("ETILLHOST")));
				System.out.println(
					"using Administration Port = "
						+ cgi.getInt("ADMINPORT")
						+ " was shut down.");
			}
			catch (Exception exception)
			{
				// When the exception has no message, escapeHtml returns null and the page shows
				// "null".
				System.out.println(escapeHtml(exception.getMessage()));
			}
		}

		EndPage();
	}

	private void about()
	{
		BeginPage("About the IBM Payment Server");
		System.out.println("<h2>About the IBM Payment Server</h2>");
		System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillAdmin\">");

		if (cgi.get("STEP").equals("GETINFO"))
		{
			System.out.println("<p>Enter the following information, then select <strong>Continue</strong>.");
			System.out.println("<p> <TABLE border=0 cellpadding=3 cellspacing=3>");
			System.out.println("<tr><td COLSPAN=2><b>IBM Payment Server Information</b></td></tr>");
			System.out.println(
				"<tr><td width=120>   IBM Payment Server Host Name:         </td><td><INPUT type=text   name=ETILLHOST  size=20  maxlength=40></td></tr>");
			System.out.println(
				"<tr><td width=120>   IBM Payment Server Administration Port</td><td><INPUT type=text   name=ADMINPORT  size=20  maxlength=5></td></tr>");
			System.out.println("</table>");
			System.out.println("<br>");
			System.out.println("<input  type=hidden  name=ACTION  value=ABOUT>");
			// ABOUT has no confirm step, so the first form posts straight to DOIT.
			System.out.println("<input  type=hidden  name=STEP    value=DOIT>");
			System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Continue\">");
			System.out.println("</FORM>");
		}

		if (cgi.get("STEP").equals("DOIT"))
		{
			try
			{
				ETillSocketAPI api = new ETillSocketAPI(cgi.get("ETILLHOST"), cgi.getInt("ADMINPORT"));
				String about = api.about();
				// The text returned by about() is written into the page as it stands, after a
				// paragraph tag.
				System.out.println("<p>" + about);
			}
			catch (Exception exception)
			{
				System.out.println(escapeHtml(exception.getMessage()));
			}
		}

		EndPage();
	}

}
