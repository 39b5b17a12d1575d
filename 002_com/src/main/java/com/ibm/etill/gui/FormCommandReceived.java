/*
 * Confirmation screen that FormBatch names after a batch command succeeds: display() writes a page
 * reporting success with the database and merchant values as hidden fields, and process() returns
 * FORM_MAINMENU when its single button is submitted, otherwise null.
 */
package com.ibm.etill.gui;

public class FormCommandReceived extends Form {
    private static final String ACTION_MAINMENU = "MainMenu";
    private static final String THIS_FORM_NAME = "CommandReceived";
    public FormCommandReceived() {
    }
    
    public String process() throws Exception {
        if (this.data.getCGI().get(ACTION_MAINMENU) != null) {
            return FORM_MAINMENU;
        }
        return null;
    }

    public void display() throws Exception {
        displayCommandReceived();
    }

    private void displayCommandReceived() {
        HTMLPage hTML = new HTMLPage();
        hTML.StartPage();
        hTML.StartHead();
        hTML.Title("Payment Processing CommandReceived");
        hTML.EndHead();
        hTML.StartBody("#ffffff");
        hTML.HeadingThree("Payment Processing Command Received");
        hTML.StartForm(this.data.getFormAction());
        // FORMNAME identifies this form as the sender, and the hidden connection and merchant
        // values are posted again on submit.
        hTML.HiddenField("FORMNAME", "CommandReceived");
        hTML.HiddenField("DatabaseName", this.data.getDatabaseName());
        hTML.HiddenField("DatabaseOwner", this.data.getDatabaseOwner());
        hTML.HiddenField("DatabaseUID", this.data.getDatabaseUID());
        hTML.HiddenField("DatabasePassword", this.data.getDatabasePassword());
        hTML.HiddenField("MerchantNumber", this.data.getMerchantNumber());
        // The success text is written unconditionally; reaching this page depends on the earlier
        // action having returned without an exception.
        hTML.Paragraph("The IBM Payment Server has executed your command successfully.");
        hTML.HorizontalRule();
        hTML.Paragraph();
        hTML.StartTable(0);
        hTML.StartTableRow("right", "bottom");
        hTML.TableData();
        hTML.SubmitButton("MainMenu", "Return to Main Menu");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.EndTable();
        hTML.EndForm();
        hTML.EndBody();
        hTML.EndPage();
    }
}
