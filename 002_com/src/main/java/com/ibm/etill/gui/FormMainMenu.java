/*
 * Shows the main menu for the logged-in merchant and turns the user's choice into the name of the
 * next form. The page sends the four database access values and the merchant number back as hidden
 * fields, alongside a radio group of five actions and an order number box. On submit, process()
 * maps OK to the form named by the selected radio value, the return button to "Login", and
 * anything else to an exception. Choosing View Order also copies the typed order number into data
 * before naming "ViewOrder".
 */
package com.ibm.etill.gui;

public class FormMainMenu extends Form implements ETillDatabaseConstants {

  private final String ACTION_OK = "OK";
  private final String ACTION_LOGIN = "Login";
  private final String SELECT_ACTION = "SelectAction";
  private final String ACTION_APPROVEORDERS = "ApproveOrders";
  private final String ACTION_DEPOSITPAYMENTS = "DepositPayments";
  private final String ACTION_VIEWORDER = "ViewOrder";
  private final String ACTION_SEARCHORDERS = "SearchOrders";
  private final String ACTION_BATCH = "Batch";
  private final String FIELD_ORDERNUMBER = "OrderNumber";
  private final String THIS_FORM_NAME = "MainMenu";


  /**
   * OK is tested before Return to Login, so a request carrying both goes to the selected action.
   */
  public String process() throws Exception {

    if (data.getCGI().get(ACTION_OK) != null) { // user pressed the OK button
      return findNextForm();
    }
    else if (data.getCGI().get(ACTION_LOGIN) != null) { // user pressed Return To Login button
      return "Login";
    }
    // Reached when neither button's value is present in the request.
    throw new Exception("Use the buttons to continue processing");
  }

  public void display() {
    displayMainMenu();
  }

  private void displayMainMenu() {
    HTMLPage html = new HTMLPage();

    // Start page
    html.StartPage();
    html.StartHead();
    html.Title("Payment Processing "+THIS_FORM_NAME);
    html.EndHead();
    html.StartBody("#ffffff");

    // Display heading
    html.HeadingThree("Payment Processing Main Menu For Merchant "+data.getMerchantNumber());

    // Start form
    html.StartForm(data.getFormAction());
    html.HiddenField("FORMNAME",THIS_FORM_NAME);
    // These hidden fields resubmit the login values with the menu choice, so the next form
    // receives them again.
    html.HiddenField("DatabaseName",data.getDatabaseName());
    html.HiddenField("DatabaseOwner",data.getDatabaseOwner());
    html.HiddenField("DatabaseUID",data.getDatabaseUID());
    html.HiddenField("DatabasePassword",data.getDatabasePassword());
    html.HiddenField("MerchantNumber",data.getMerchantNumber());

    // List all the functions
    html.Paragraph();
    html.Paragraph("Choose type of processing to perform:");
    html.StartTable(0);

    html.StartTableRow("left","middle");
    html.TableData();
    html.RadioButton(SELECT_ACTION,ACTION_APPROVEORDERS,1,0);
    html.EndTableData();
    html.TableData("Approve Orders");
    html.EndTableRow();

    html.StartTableRow("left","middle");
    html.TableData();
    html.RadioButton(SELECT_ACTION,ACTION_DEPOSITPAYMENTS,0,0);
    html.EndTableData();
    html.TableData("Deposit Payments");
    html.EndTableRow();

    html.StartTableRow("left","middle");
    html.TableData();
    html.RadioButton(SELECT_ACTION,ACTION_VIEWORDER,0,0);
    html.EndTableData();
    html.TableData("View Order Number ");
    html.TableData();
    // The order number box is 9 wide and takes at most 9 characters; it starts empty each time and
    // its value is read only when View Order is selected.
    html.TextField(FIELD_ORDERNUMBER,9,9,"");
    html.EndTableData();
    html.EndTableRow();

    html.StartTableRow("left","middle");
    html.TableData();
    html.RadioButton(SELECT_ACTION,ACTION_SEARCHORDERS,0,0);
    html.EndTableData();
    html.TableData("Search For Orders");
    html.EndTableRow();

    html.StartTableRow("left","middle");
    html.TableData();
    html.RadioButton(SELECT_ACTION,ACTION_BATCH,0,0);
    html.EndTableData();
    html.TableData("Open/Close Batch");
    html.EndTableRow();

    html.EndTable();

    html.Paragraph();
    html.StartTable(0);
    html.StartTableRow("right","middle");
    html.TableData();
    html.SubmitButton(ACTION_OK,"OK");
    html.EndTableData();
    html.TableData();
    html.SubmitButton(ACTION_LOGIN,"Return to Login");
    html.EndTableData();
    html.EndTableRow();
    html.EndTable();
    html.EndForm();
    html.EndBody();
    html.EndPage();
  }

  private String findNextForm() {
    // The radio group submits one value under SelectAction; null means no button was checked.
    String action = data.getCGI().get(SELECT_ACTION);
    if (action == null) { // user pressed OK, but no Action was selected
      // This null is returned unchanged from process().
      return null;
    }
    else if (action.equals(ACTION_APPROVEORDERS)) {
      return "ApproveOrders";
    }
    else if (action.equals(ACTION_DEPOSITPAYMENTS)) {
      return "DepositPayments";
    }
    else if (action.equals(ACTION_VIEWORDER)) {
      // The order number is stored as submitted, with no check here.
      data.setOrderNumber(data.getCGI().get(FIELD_ORDERNUMBER));
      return "ViewOrder";
    }
    else if (action.equals(ACTION_SEARCHORDERS)) {
      return "SearchOrders";
    }
    else if (action.equals(ACTION_BATCH)) {
      return "Batch";
    }
    // An unrecognised action value yields null, the same as no selection.
    return null;
  }

}
