/*
 * Renders the payment processing login page and handles its two submit buttons. process() looks at
 * which button's value arrived in the request. Login checks that all five access fields are
 * non-empty and that the merchant number matches a MerchantName in ETPAYSYSCFG, then names
 * "MainMenu" as the next form. Reset blanks the five fields and names "Login" again. Failed checks
 * are thrown as exceptions out of process(), so no next form name is returned.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;

public class FormLogin extends Form implements ETillDatabaseConstants {

  private final int FIELDSIZE = 30;
  private final int FIELD_JDBC_NBCHAR = 128;
  private final int FIELD_OWNER_NBCHAR = 40;
  private final int FIELD_USERID_NBCHAR = 40;
  private final int FIELD_PASSWORD_NBCHAR = 40;

  private final String ACTION_LOGIN = "Login";
  private final String ACTION_RESET = "Reset";
  private final String THIS_FORM_NAME = "Login";


  /**
   * Returns null when neither button's value was submitted; Login is tested first, so a request
   * carrying both values logs in rather than resets.
   */
  public String process() throws Exception {
    // A button was hit, and it caused this document to be called
    // either the user hit the Login or the Reset function
    if (data.getCGI().get(ACTION_LOGIN) != null) { // user hit the Login button
      // If login() throws, this return is skipped and the exception passes to the caller of
      // process().
      login();
      return "MainMenu";
    }
    else if (data.getCGI().get(ACTION_RESET) != null) { // user hit the Reset button
      reset();
      return "Login";
    }
    return null;
  }

  public void display() {
    displayLogin();
  }


  private void displayLogin() {

    HTMLPage html = new HTMLPage();

    // Start page
    html.StartPage();
    html.StartHead();
    html.Title("Payment Processing Login");
    html.EndHead();

    html.StartBody("#ffffff");

    // Display heading
    html.HeadingThree("Payment Processing Login");
    html.Paragraph("Enter the required database access information.");

    html.StartForm(data.getFormAction());
    html.HiddenField("FORMNAME",THIS_FORM_NAME);

    // Add a table
    html.StartTable(0);

    html.StartTableRow("left","bottom");
    html.TableHeader("Access Information");
    html.EndTableRow();

    html.StartTableRow("left","bottom");
    html.TableData("Database JDBC URL");
    html.TableData();
    // Each box is 30 characters wide but accepts up to its own limit, e.g. 128 for the JDBC URL
    // and 40 for the other access fields; the first argument is the key the value is submitted
    // under.
    html.TextField("DatabaseName",FIELDSIZE,FIELD_JDBC_NBCHAR,data.getDatabaseName());
    html.EndTableData();
    html.EndTableRow();

    html.StartTableRow("left","bottom");
    html.TableData("Database Owner");
    html.TableData();
    html.TextField("DatabaseOwner",FIELDSIZE,FIELD_OWNER_NBCHAR,data.getDatabaseOwner());
    html.EndTableData();
    html.EndTableRow();

    html.StartTableRow("left","bottom");
    html.TableData("Database UserID");
    html.TableData();
    html.TextField("DatabaseUID",FIELDSIZE,FIELD_USERID_NBCHAR,data.getDatabaseUID());
    html.EndTableData();
    html.EndTableRow();

    html.StartTableRow("left","bottom");
    html.TableData("Database Password");
    html.TableData();
    html.PasswordField("DatabasePassword",FIELDSIZE,FIELD_PASSWORD_NBCHAR,data.getDatabasePassword());
    html.EndTableData();
    html.EndTableRow();

    html.StartTableRow("left","bottom");
    html.TableData("Merchant Number");
    html.TableData();
    // The merchant number is capped at 9 characters with a literal rather than a named constant.
    html.TextField("MerchantNumber",FIELDSIZE,9,data.getMerchantNumber());
    html.EndTableData();
    html.EndTableRow();

    html.EndTable();
    html.Paragraph();

    html.StartTable(0);
    html.StartTableRow("right","bottom");

    html.TableData();
    html.SubmitButton(ACTION_LOGIN,"Login");
    html.EndTableData();

    html.TableData();
    html.SubmitButton(ACTION_RESET,"Reset");
    html.EndTableData();

    html.EndTableRow();
    html.EndTable();
    html.EndForm();
    html.EndBody();
    html.EndPage();
  }

  private void login() throws Exception {
    // Check that all information was entered
    if (data.getDatabaseName().length() == 0) {
      throw new Exception("Database JDBC URL missing");
    }
    if (data.getDatabaseOwner().length() == 0) {
      throw new Exception("Database Owner missing");
    }
    if (data.getDatabaseUID().length() == 0) {
      throw new Exception("Database UserID missing");
    }
    if (data.getDatabasePassword().length() == 0) {
      throw new Exception("Database Password missing");
    }
    if (data.getMerchantNumber().length() == 0) {
      throw new Exception("Merchant Number missing");
    }

    // Check that the Merchant Name is known
    ETillDatabase db = new ETillDatabase();
    // Lists the distinct MerchantName values from the ETPAYSYSCFG table in the schema that db
    // reports as its owner.
    ResultSet rs = db.sqlQuery("SELECT DISTINCT MerchantName FROM "
      +db.getOwner()+".ETPAYSYSCFG"
    );
    boolean nameFound = false;
    // Scans rows until an exact, case-sensitive String.equals match; an exception while reading
    // rows ends the scan silently, leaving nameFound as it stood.
    try {
      while (rs.next()) {
        if (data.getMerchantNumber().equals(rs.getString("MerchantName"))) {
          nameFound = true;
          break;
        }
      }
    }
    catch (Exception e) {
    }
    // Closing before the check below means the unknown-merchant path does not leave the connection
    // open.
    db.close();
    if (!nameFound) {
      throw new Exception("Unknown Merchant Name");
    }
  }

  private void reset() {
    // Uses empty strings rather than null, so a later login() sees zero lengths and reports the
    // first field as missing.
    data.setDatabaseName("");
    data.setDatabaseOwner("");
    data.setDatabaseUID("");
    data.setDatabasePassword("");
    data.setMerchantNumber("");
  }
}
