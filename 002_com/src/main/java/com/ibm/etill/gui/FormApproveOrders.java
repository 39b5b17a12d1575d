/*
 * Lists a merchant's orders that are awaiting approval as an HTML form and submits the chosen ones
 * for approval. The display method queries the orders and hands the result set to the page
 * builder, which packs six fields of each order into one checkbox value. When the form is posted
 * back, process routes the Process button to approve. approve unpacks each selected key and calls
 * the socket API once per order. With auto deposit chosen, approve first loads each account's most
 * recent open batch from getOpenBatches.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FormApproveOrders extends Form implements ETillDatabaseConstants {
    private final String ACTION_PROCESS = "Process";
    private final String ACTION_MAINMENU = "MainMenu";
    private final String SELECT_APPROVEPROC = "ApproveProcessing";
    private final String SELECT_ORDER = "OrderSelected";
    private final String THIS_FORM_NAME = "ApproveOrders";
    /**
     * Positions of the six fields packed into each checkbox key; keyParts in displayApproveOrders
     * and parts in approve use the same positions as literal indexes.
     */
    private final int KEY_TOTAL = 6;
    /**
     * Not final and never assigned here, so it holds Java's default of 0, the order number's
     * position.
     */
    private int KEY_ORDERNUMBER;
    private final int KEY_AMOUNT = 1;
    private final int KEY_AMOUNTEXP10 = 2;
    private final int KEY_CURRENCY = 3;
    private final int KEY_BATCHID = 4;
    private final int KEY_ACCOUNTNUMBER = 5;

    public FormApproveOrders() {
    }
    
    /**
     * Returns the name of the next form, or null when neither button was in the request. Process
     * is checked first, so it wins if both are present. An exception from approve propagates to
     * the caller.
     */
    public String process() throws Exception {
        if (this.data.getCGI().get(ACTION_PROCESS) != null) {
            approve();
            return FORM_COMMANDRECEIVED;
        }
        if (this.data.getCGI().get(ACTION_MAINMENU) != null) {
            return FORM_MAINMENU;
        }
        return null;
    }

    public void display() throws Exception {
        ETillDatabase db = new ETillDatabase();
        // Selects this merchant's orders in state 1 or 2 that have a matching ETSETORDER row and
        // no ETPAYMENT row, sorted by order number. Single quotes in the merchant number are
        // doubled so the value stays inside its SQL string literal.
        displayApproveOrders(db.sqlQuery(new StringBuffer("SELECT ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("OrderNumber").append(",").append("Amount").append(",").append("AmountExp10").append(",").append("TimeCreated").append(",").append("AccountNumber").append(",").append("Currency").append(",").append("BatchRequired").append(" FROM ").append(db.getOwner()).append(".").append("ETORDER").append(", ").append(db.getOwner()).append(".").append("ETSETORDER").append(" WHERE ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("MerchantName").append(" = '").append(this.data.getMerchantNumber().replace("'", "''")).append("'").append(" AND ").append("(").append(db.getOwner()).append(".").append("ETORDER").append(".").append("CurrentState").append(" = ").append(1).append(" OR ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("CurrentState").append(" = ").append(2).append(")").append(" AND ").append(" NOT EXISTS (").append("SELECT * ").append(" FROM ").append(db.getOwner()).append(".").append("ETPAYMENT").append(" WHERE ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("MerchantName").append(" = ").append(db.getOwner()).append(".").append("ETPAYMENT").append(".").append("MerchantName").append(" AND ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("OrderNumber").append(" = ").append(db.getOwner()).append(".").append("ETPAYMENT").append(".").append("OrderNumber").append(")").append(" AND ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("MerchantName").append(" = ").append(db.getOwner()).append(".").append("ETSETORDER").append(".").append("MerchantName").append(" AND ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("OrderNumber").append(" = ").append(db.getOwner()).append(".").append("ETSETORDER").append(".").append("OrderNumber").append(" ORDER BY ").append(db.getOwner()).append(".").append("ETORDER").append(".").append("OrderNumber").toString()));
        // The connection is closed only after rendering, because the page builder reads rows from
        // the open result set.
        db.close();
    }

    private void displayApproveOrders(ResultSet orders) {
        HTMLPage hTML = new HTMLPage();
        hTML.StartPage();
        hTML.StartHead();
        hTML.Title("Payment Processing ApproveOrders");
        hTML.EndHead();
        hTML.StartBody("#ffffff");
        hTML.HeadingThree("Payment Processing Approve Orders");
        hTML.Paragraph("All orders that have no payments associated with them are listed below. You can approve all of them or select a subset of them.");
        hTML.StartForm(this.data.getFormAction());
        // These hidden fields send the form name, database settings and merchant number back with
        // the post, so the next request has them again.
        hTML.HiddenField("FORMNAME", "ApproveOrders");
        hTML.HiddenField("DatabaseName", this.data.getDatabaseName());
        hTML.HiddenField("DatabaseOwner", this.data.getDatabaseOwner());
        hTML.HiddenField("DatabaseUID", this.data.getDatabaseUID());
        hTML.HiddenField("DatabasePassword", this.data.getDatabasePassword());
        hTML.HiddenField("MerchantNumber", this.data.getMerchantNumber());
        hTML.StartTable(1);
        hTML.StartTableRow();
        hTML.TableHeader("", "center", "middle");
        hTML.TableHeader("Order#", "right", "middle", 80);
        hTML.TableHeader("Amount", "right", "middle", 120);
        hTML.TableHeader("Currency", "right", "middle", 80);
        hTML.TableHeader("Date|Time", "center", "middle", 200);
        hTML.TableHeader("Account Number", "right", "middle", 80);
        hTML.EndTableRow();
        // Counts the rows shown. The caption, the auto deposit choice and the Approve button all
        // depend on it.
        int count = 0;
        try {
          while (orders.next()) {
              count++;
              String orderNumber = orders.getString("OrderNumber");
              int amount = orders.getInt("Amount");
              int amountExp10 = orders.getInt("AmountExp10");
              short currency = orders.getShort("Currency");
              short batchRequired = orders.getShort("BatchRequired");
              String accountNumber = orders.getString("AccountNumber");
              // Field order is order number, amount, exponent, currency, BatchRequired, account
              // number. approve reads BatchRequired at index 4 and the account at index 5.
              String[] keyParts = new String[6];
              keyParts[0] = orderNumber;
              keyParts[1] = new Integer(amount).toString();
              keyParts[2] = new Integer(amountExp10).toString();
              keyParts[3] = new Integer(currency).toString();
              keyParts[4] = new Integer(batchRequired).toString();
              keyParts[5] = accountNumber;
              hTML.StartTableRow();
              hTML.TableData();
              // Every checkbox shares the name OrderSelected, so several ticked orders arrive as
              // multiple values of one parameter.
              hTML.CheckBox("OrderSelected", this.buildKey(keyParts), 1, 0);
              hTML.EndTableData();
              hTML.TableData(orderNumber, "right", "middle");
              hTML.TableData(this.getGUIAmount(amount, amountExp10), "right", "middle");
              hTML.TableData(getCurrencyText(keyParts[3]), "center", "middle");
              hTML.TableData(orders.getTimestamp("TimeCreated").toString(), "center", "middle");
              hTML.TableData(accountNumber, "right", "middle");
              hTML.EndTableRow();
          }
        } catch (Exception e) {
            // An error while reading ends the listing. The row in progress is closed, and count
            // already includes that row.
            hTML.EndTableRow();
        } 
         
        hTML.TableCaption(new StringBuffer("<B>").append(count).append(" Matching Orders</B>").toString(), "Bottom");
        hTML.EndTable();
        // The auto deposit radio pair is written only when orders were listed. Its value 1 is what
        // approve treats as auto deposit.
        if (count != 0) {
            hTML.Paragraph();
            hTML.Paragraph("Choose one of the following to specify the processing to occur during the approve.");
            hTML.StartTable(0);
            hTML.StartTableRow("left", "bottom");
            hTML.TableData("Auto Deposit ");
            hTML.TableData();
            hTML.RadioButton("ApproveProcessing", "0", 1, 0);
            hTML.Text("No");
            hTML.EndTableData();
            hTML.TableData();
            hTML.RadioButton("ApproveProcessing", "1", 0, 0);
            hTML.Text("Yes");
            hTML.EndTableData();
            hTML.EndTableRow();
            hTML.EndTable();
        }
        hTML.Paragraph();
        hTML.StartTable(0);
        hTML.StartTableRow("right", "bottom");
        // Without rows there is nothing to approve, so only the main menu button appears.
        if (count > 0) {
            hTML.TableData();
            hTML.SubmitButton("Process", "Approve");
            hTML.EndTableData();
        }
        hTML.TableData();
        hTML.SubmitButton("MainMenu", "Return to Main Menu");
        hTML.EndTableData();
        hTML.EndTableRow();
        hTML.EndTable();
        hTML.EndForm();
        hTML.EndBody();
        hTML.EndPage();
    }

    /**
     * Approves each selected order through the socket API, one call per order. Approval stops at
     * the first exception, and orders sent before it have already been submitted.
     */
    private void approve() throws Exception {
        int batchProc = 0;
        Hashtable batches = new Hashtable();
        // The ApproveProcessing parameter must be present, since equals is called on its value
        // directly. Batches are looked up only for auto deposit.
        if (this.data.getCGI().get("ApproveProcessing").equals("1")) {
            batchProc = 1;
            batches = getOpenBatches();
        }
        Vector orders = new Vector();
        // A single selection arrives as a plain value and is wrapped in the vector. Several
        // selections come back as a vector of values.
        if (this.data.getCGI().get("OrderSelected") != null) {
            if (!this.data.getCGI().hasMultipleValues("OrderSelected")) {
                orders.addElement(this.data.getCGI().get("OrderSelected"));
            } else {
                orders = this.data.getCGI().getMultipleValues("OrderSelected");
            }
        }
        if (orders.size() == 0) {
            throw new Exception("No order selected");
        }
        ETillSocketAPI api = new ETillSocketAPI();
        Enumeration squesher = orders.elements();
        while (squesher.hasMoreElements()) {
            // For example, a key holding 1001, 1250, -2, 3, 2 and 77 gives parts[4] of 2 and
            // parts[5] of 77. With auto deposit, that order needs the open batch for account 77.
            String[] parts = this.parseKey((String)squesher.nextElement());
            String batchId = null;
            // Orders that require a batch (BatchRequired == 2) go into the account's open batch on auto deposit.
            if (batchProc != 0 && parts[4].equals("2")) {
                batchId = (String)batches.get(parts[5]);
                if (batchId == null) {
                    throw new Exception(new StringBuffer("There is no open Batch for account number ").append(parts[5]).toString());
                }
            }
            // The raw ApproveProcessing value is passed through to the API. batchId stays null
            // unless the order required a batch under auto deposit.
            api.approve(this.data.getMerchantNumber(), parts[0], parts[1], parts[2], parts[3], "1", "1", this.data.getCGI().get("ApproveProcessing"), batchId);
        }
    }

    /**
     * Maps each account number to the ID of its latest open batch for the current merchant. The
     * merchant comes from the shared Form.data.
     */
    public static Hashtable getOpenBatches() throws Exception {
        ETillDatabase db = new ETillDatabase();
        String batchId;
        // Rows come in ascending creation time, so later batches are read last.
        ResultSet batches = db.sqlQuery(new StringBuffer("SELECT BatchID,AccountNumber,TimeCreated FROM ").append(db.getOwner()).append(".").append("ETBATCH").append(" WHERE ").append("MerchantName").append(" = '").append(Form.data.getMerchantNumber().replace("'", "''")).append("'").append(" AND ").append("CurrentState").append(" =  ").append(1).append(" ORDER BY ").append("TimeCreated").append(" ASC").toString());
        Hashtable acctToLatestBatch = new Hashtable();
        try {
          // put replaces earlier entries for the same account. For example, account 77 with open
          // batches 7 and then 9 ends up mapped to the string 9.
          while (batches.next()) {
            batchId = new Integer(batches.getInt("BatchID")).toString();
            acctToLatestBatch.put(batches.getString("AccountNumber"), batchId);
          } 
        } catch (Exception e) {
          // Any read failure is replaced by a generic message, and the original exception is not
          // kept.
          throw new Exception("Problem retrieving open Batches");
        } 
        // The connection is closed only after all rows have been read into the map, which the
        // caller then uses after the database is gone.
        db.close();
        return acctToLatestBatch;
      }
}
