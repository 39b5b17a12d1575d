/*
 * A CGI entry point for a form-driven payment GUI. Request state lives in an ETillPaymentData.
 * When the request names no form, the database fields and merchant number are blanked and the
 * Login form is shown. Otherwise an ETillDatabase is built from the carried credentials, given
 * platform sysplex setup, and the named form is processed. The form name that process returns is
 * then displayed. Forms are found by reflection on the class name com.ibm.etill.gui.Form plus the
 * form name. Any exception becomes an error page.
 */
import com.ibm.etill.gui.ETillDatabase;
import com.ibm.etill.gui.ETillPaymentData;
import com.ibm.etill.gui.Form;
import com.ibm.etill.gui.HTMLPage;
import com.ibm.etill.platform.PlatformCode;

public class ETillPayment
{
	/**
	 * Platform setup runs at class load, before main builds the data object or the database.
	 */
	static
	{
		PlatformCode.InitPlatform();
	}

	public static void main(String[] args)
	{
		System.out.println("Content-Type: text/html");
		System.out.println("");
		new ETillPayment().runETillPayment();
	}

	public ETillPayment()
	{
		// Points the generated forms' action at this program, so each submit comes back here with
		// the next form name.
		this.data.setFormAction("ETillPayment");
	}

	ETillPaymentData data = new ETillPaymentData();

	public void runETillPayment()
	{
		try
		{
			String formName;

			// No form name means the first request, so no database is opened and the login page
			// starts with empty credentials.
			if (this.data.getFormName() == null)
			{
				this.data.setDatabaseName("");
				this.data.setDatabaseOwner("");
				this.data.setDatabaseUID("");
				this.data.setDatabasePassword("");
				this.data.setMerchantNumber("");

				// display login form
				this.displayForm("Login");
			}

			else
			{
				ETillDatabase database =
					new ETillDatabase(
						this.data.getDatabaseName(),
						this.data.getDatabaseOwner(),
						this.data.getDatabaseUID(),
						this.data.getDatabasePassword());

				// platform specific sysplex setup for the GUI database
				PlatformCode.getMyPlatform().mySysplexSetupForGUI(database);

				// see if you can get form, if so process it
				formName = this.processForm(this.data.getFormName());

				// display form
				this.displayForm(formName);
			}

		}
		catch (Exception exception)
		{
			this.displayError(exception.getMessage());
		}

	}

	private String processForm(String formName) throws Exception
	{
		Form form = null;
		String nextFormName;

		// try to get requested form
		try
		{
			// The form name becomes the class suffix. For example, "Login" resolves to
			// com.ibm.etill.gui.FormLogin, which must have a no-argument constructor and extend
			// Form.
			String formClassName = "com.ibm.etill.gui.Form" + formName;
			Class formClass = Class.forName(formClassName);
			form = (Form) formClass.newInstance();
		}
		catch (Exception exception)
		{
			// A missing class, a failed instantiation and a failed cast all end up as this same
			// "does not exist" message.
			throw new Exception("Form " + formName + " does not exist");
		}

		// call the process method for the form
		form.setData(this.data);
		// The return value names the form to show next. A null here makes displayForm throw its
		// internal error.
		nextFormName = form.process();

		return nextFormName;
	}

	private void displayForm(String formName) throws Exception
	{
		if (formName == null)
		{
			throw new Exception(
				"Internal error for form " + this.data.getFormName());
		}

		Form form = null;

		// try to get requested form
		try
		{
			String formClassName = "com.ibm.etill.gui.Form" + formName;
			Class formClass = Class.forName(formClassName);
			form = (Form) formClass.newInstance();
		}
		catch (Exception exception)
		{
			throw new Exception("Form " + formName + " does not exist");
		}

		// call the display method for the form
		form.setData(this.data);
		form.display();

	}

	// display an error
	private void displayError(String message)
	{
		// Exceptions with no message still produce a readable error row.
		if (message == null)
		{
			message = "Internal Error";
		}

		HTMLPage page = new HTMLPage();

		page.StartPage();

		page.StartHead();
		page.Title("Payment Processing Error Message");
		page.EndHead();

		page.StartBody("#ffffff");

		page.HeadingThree("Payment Processing Error Message");

		page.StartTable(0);

		page.StartTableRow("left", "top");
		page.TableHeader("ERROR: ");
		page.TableData(message);
		page.EndTableRow();

		page.EndTable();

		page.Paragraph("Press the 'back button' on your browser and correct the problem");

		page.EndBody();

		page.EndPage();

	}

}
