/*
 * Batch screen for one merchant: display() lists the merchant's batches whose CurrentState is 1
 * and offers fields for opening a new batch, and process() acts on whichever of the Open, Close or
 * MainMenu buttons was submitted. Opening checks the inputs and the database, then sends a
 * batch-open request through ETillSocketAPI; closing sends one batch-close request per ticked
 * checkbox. Checkbox values are account:batch keys built with buildKey while displaying and split
 * with parseKey while closing, so both sides depend on that two-part format.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

public class FormBatch extends Form implements ETillDatabaseConstants {
    private final String ACTION_OPEN = "Open";
    private final String ACTION_CLOSE = "Close";
    private final String ACTION_MAINMENU = "MainMenu";
    private final String SELECT_BATCH = "BatchSelected";
    private final String FIELD_BATCHID = "BatchID";
    private final String FIELD_ACCOUNTNUMBER = "AccountNumber";
    private final String FIELD_PAYMENTTYPE = "PaymentType";
    private final String THIS_FORM_NAME = "Batch";
    public FormBatch() {
    }

    public String process() throws Exception {
        // Buttons are tested in a fixed order, so a request carrying both Open and Close only
        // opens. FORM_COMMANDRECEIVED is returned only after the action returns without an
        // exception; null is returned when none of the three buttons is present.
        if (this.data.getCGI().get(ACTION_OPEN) != null) {
          openBatch();
          return FORM_COMMANDRECEIVED;
        } if (this.data.getCGI().get(ACTION_CLOSE) != null) {
          closeBatches();
          return FORM_COMMANDRECEIVED;
        } if (this.data.getCGI().get(ACTION_MAINMENU) != null)
          return FORM_MAINMENU; 
        return null;
    }
    
    public void display() throws Exception {
        ETillDatabase db = new ETillDatabase();
        // Selects the current merchant's batches in state 1, ordered by BatchID; single quotes in
        // the merchant number are doubled, following SQL string literal rules.
        displayBatchMenu(db.sqlQuery(new StringBuffer("SELECT BatchID,AccountNumber,TimeCreated,CloseAllowed FROM ").append(db.getOwner()).append(".").append("ETBATCH").append(" WHERE ").append("MerchantName").append(" = '").append(this.data.getMerchantNumber().replace("'", "''")).append("'").append(" AND ").append("CurrentState").append(" =  ").append(1).append(" ORDER BY ").append("BatchID").toString()));
    }

    private void displayBatchMenu(ResultSet batches) {
        HTMLPage hTML = new HTMLPage();
        hTML.StartPage();
        hTML.StartHead();
        hTML.Title("Payment Processing Batch");
        hTML.EndHead();
        hTML.StartBody("#ffffff");
        hTML.HeadingThree(new StringBuffer("Payment Processing Batch Processing Menu For Merchant ").append(this.data.getMerchantNumber()).toString());
        hTML.StartForm(this.data.getFormAction());
        // FORMNAME plus the database and merchant values are posted back on every submit of this
        // form.
        hTML.HiddenField("FORMNAME", "Batch");
        hTML.HiddenField("DatabaseName", this.data.getDatabaseName());
        hTML.HiddenField("DatabaseOwner", this.data.getDatabaseOwner());
        hTML.HiddenField("DatabaseUID", this.data.getDatabaseUID());
        hTML.HiddenField("DatabasePassword", this.data.getDatabasePassword());
        hTML.HiddenField("MerchantNumber", this.data.getMerchantNumber());
        hTML.Paragraph();
        hTML.Paragraph("Open a new batch or close existing batch(es).");
        hTML.Paragraph();
        hTML.Paragraph();
        hTML.StartTable(0);
        hTML.StartTableRow("left", "bottom");
        hTML.TableHeader("Open a new batch");
        hTML.EndTableRow();
        hTML.StartTableRow("left", "bottom");
        hTML.TableData("Batch ID");
        hTML.TableData();
        hTML.TextField("BatchID", 9, 9, "");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.StartTableRow("left", "bottom");
        hTML.TableData("Account Number");
        hTML.TableData();
        hTML.TextField("AccountNumber", 9, 9, "");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.StartTableRow("left", "bottom");
        hTML.TableData("Payment Type");
        hTML.TableData();
        hTML.TextField("PaymentType", 9, 64, "SET");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.EndTable();
        hTML.StartTable(0);
        hTML.StartTableRow("right", "bottom");
        hTML.TableData();
        hTML.SubmitButton("Open", "Open");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.EndTable();
        hTML.Paragraph();
        hTML.StartTable(0);
        hTML.StartTableRow("left", "bottom");
        hTML.TableHeader("Close existing batch(es)");
        hTML.EndTableRow();
        hTML.EndTable();
        hTML.StartTable(1);
        hTML.StartTableRow();
        hTML.TableHeader("", "center", "middle", 20);
        hTML.TableHeader("Batch ID", "right", "middle", 80);
        hTML.TableHeader("Account Number", "right", "middle", 80);
        hTML.TableHeader("Payment Type", "center", "middle", 160);
        hTML.TableHeader("Date|Time Created", "center", "middle", 200);
        hTML.EndTableRow();
        // count includes every listed batch, while noBatches turns false only once a row that may
        // be closed has been written.
        int count = 0;
        boolean noBatches = true;
        try {
          while (batches.next()) {
            count++;
            String bid = new Integer(batches.getInt("BatchID")).toString();
            String acctNum = batches.getString("AccountNumber");
            hTML.StartTableRow();
            hTML.TableData();
            // Only rows with CloseAllowed equal to 1 get a checkbox; its value, e.g. "5001:7" for
            // account 5001 and batch 7, is what closeBatches later splits into account and batch
            // ID.
            if (batches.getShort("CloseAllowed") == 1) {
              hTML.CheckBox("BatchSelected", this.buildKey(acctNum, bid), 0, 0);
              noBatches = false;
            } 
            hTML.EndTableData();
            hTML.TableData(bid, "right", "middle");
            hTML.TableData(acctNum, "right", "middle");
            // The payment type column always shows SET; it is not read from the query.
            hTML.TableData("SET", "left", "middle");
            hTML.TableData(batches.getTimestamp("TimeCreated").toString(), "center", "middle");
            hTML.EndTableRow();
          } 
        } catch (Exception e) {
          // A failure while reading rows ends the current row and stops the listing; the caption
          // below still reports the rows counted before the failure.
          hTML.EndTableRow();
        } 
        hTML.TableCaption(new StringBuffer("<B>").append(count).append(" Open Batches</B>").toString(), "Bottom");
        hTML.EndTable();
        // The Close button appears only if at least one checkbox was written.
        if (!noBatches) {
          hTML.StartTable(0);
          hTML.StartTableRow("right", "bottom");
          hTML.TableData();
          hTML.SubmitButton("Close", "Close Selected Batches");
          hTML.EndTableData();
          hTML.EndTableRow();
          hTML.EndTable();
        } 
        hTML.Paragraph();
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

    private void openBatch() throws Exception {
        // Each field must be non-empty, checked in this order, and only SET is accepted as payment
        // type; the first failed check throws before any database or socket call.
        if (this.data.getCGI().get("BatchID").length() == 0) {
            throw new Exception("Parameter BatchID is not valid");
        }
        if (this.data.getCGI().get("AccountNumber").length() == 0) {
            throw new Exception("Parameter Account Number is not valid");
        }
        if (this.data.getCGI().get("PaymentType").length() == 0) {
            throw new Exception("Parameter Payment Type is not valid");
        }
        
        if (!this.data.getCGI().get("PaymentType").equals("SET")) {
            throw new Exception(new StringBuffer("Payment Type ").append(this.data.getCGI().get("PaymentType")).append(" is not supported").toString());
        }
        ETillDatabase db = new ETillDatabase();
        // Looks for any batch of this merchant and account whose CurrentState is not 4; finding
        // one blocks the open.
        ResultSet batch = db.sqlQuery(new StringBuffer("SELECT BatchID FROM ").append(db.getOwner()).append(".").append("ETBATCH").append(" WHERE ").append("MerchantName").append(" = '").append(this.data.getMerchantNumber().replace("'", "''")).append("'").append(" AND ").append("AccountNumber").append(" = '").append(this.data.getCGI().get("AccountNumber").replace("'", "''")).append("'").append(" AND ").append("CurrentState").append(" <> ").append(4).toString());
        try {
          if (batch.next()) {
            throw new Exception("There is already a batch for this account");
          } 
        } catch (Exception e) {
          // Rethrows with only the message, so SQL errors and the duplicate-batch error both reach
          // the caller as a plain Exception.
          throw new Exception(e.getMessage());
        } 
        db.close();
        ETillSocketAPI api = new ETillSocketAPI();
        // The batch is opened by the socket call, not by a database write here; the request
        // strings are passed as entered.
        api.batchOpen(this.data.getMerchantNumber(), this.data.getCGI().get("AccountNumber"), this.data.getCGI().get("BatchID"), this.data.getCGI().get("PaymentType"));
    }

    private void closeBatches() throws Exception {
        Vector batches = new Vector();
        if (this.data.getCGI().get("BatchSelected") != null) {
            // A single checked box is read with get, several with getMultipleValues; with none the
            // Vector stays empty and the method throws.
            if (!this.data.getCGI().hasMultipleValues("BatchSelected")) {
                batches.addElement(this.data.getCGI().get("BatchSelected"));
            } else {
                batches = this.data.getCGI().getMultipleValues("BatchSelected");
            }
        }
        if (batches.size() == 0) {
            throw new Exception("No Batch selected");
        }
        ETillSocketAPI api = new ETillSocketAPI();
        Enumeration squesher = batches.elements();
        while (squesher.hasMoreElements()) {
            // parts[0] is the account number and parts[1] the batch ID, matching the order used by
            // buildKey in displayBatchMenu. Requests are sent one by one, so an exception stops
            // the loop: earlier requests have already been sent and later ones are not.
            String[] parts = this.parseKey((String)squesher.nextElement());
            api.batchClose(this.data.getMerchantNumber(), parts[0], parts[1]);
        }
    }
}
