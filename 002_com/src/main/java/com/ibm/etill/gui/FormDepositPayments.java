/*
 * Lists a merchant's payments that are ready to deposit as an HTML form of checkboxes and, when
 * the form is submitted, deposits the checked ones. display queries joined order, payment and
 * set-order rows and hands the result set to displayDepositPayments, which packs each row's
 * deposit fields into a checkbox value with buildKey. On submission, process sees the Deposit
 * button and calls deposit. deposit unpacks each checked value with parseKey, looks up an open
 * batch through getOpenBatches when the row needs one, and sends each payment through the socket
 * API. The KEY_ indexes are shared by both sides so the packed positions stay in step.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FormDepositPayments extends Form implements ETillDatabaseConstants {

  private final String ACTION_PROCESS = "Process";
  private final String ACTION_MAINMENU = "MainMenu";
  private final String SELECT_PAYMENT = "PaymentSelected";
  private final String THIS_FORM_NAME = "DepositPayments";

  /**
   * KEY_TOTAL is the array length, and the seven indexes 0 to 6 fix each field's slot in the
   * checkbox key; displayDepositPayments and deposit must agree on them.
   */
  private final int KEY_TOTAL = 7;
  private final int KEY_ORDERNUMBER = 0;
  private final int KEY_PAYAMOUNT = 1;
  private final int KEY_AMOUNTEXP10 = 2;
  private final int KEY_CURRENCY = 3;
  private final int KEY_PAYNUMBER = 4;
  private final int KEY_BATCHID = 5;
  private final int KEY_ACCOUNTNUMBER = 6;


  /**
   * Returns the next form name: "CommandReceived" after depositing, "MainMenu" for the menu
   * button, or null when neither button name is in the CGI data. Exceptions from deposit propagate
   * to the caller.
   */
  public String process() throws Exception {
    if (data.getCGI().get(ACTION_PROCESS) != null) { // user pressed Deposit button
      deposit();
      return "CommandReceived";
    }
    else if (data.getCGI().get(ACTION_MAINMENU) != null) { // user pressed Return to Main Menu button
      return "MainMenu";
    }
    return null;
  }

  public void display() throws Exception {
    ETillDatabase db = new ETillDatabase();
    // Selects only the current merchant's payments whose CurrentState is 1, joining order, payment
    // and set-order rows on merchant and order number. The merchant number is escaped because it
    // is quoted into the SQL text. Rows come sorted by order number, then payment number.
    ResultSet rs = db.sqlQuery("SELECT "+db.getOwner()+".ETORDER.OrderNumber"
      +",PaymentNumber"
      +",AmountExp10"
      +","+db.getOwner()+".ETORDER.Amount"
      +",Currency"
      +","+db.getOwner()+".ETPAYMENT.Amount AS PayAmount"
      +","+db.getOwner()+".ETPAYMENT.TimeCreated"
      +",AccountNumber"
      +",BatchRequired"
      +" FROM "+db.getOwner()+".ETORDER"
      +","+db.getOwner()+".ETPAYMENT"
      +","+db.getOwner()+".ETSETORDER"
      +" WHERE "+db.getOwner()+".ETPAYMENT.MerchantName = '"+escapeSql(data.getMerchantNumber())+"'"
      +" AND "+db.getOwner()+".ETPAYMENT.CurrentState = "+1
      +" AND "+db.getOwner()+".ETORDER.MerchantName = "+db.getOwner()+".ETPAYMENT.MerchantName"
      +" AND "+db.getOwner()+".ETORDER.OrderNumber = "+db.getOwner()+".ETPAYMENT.OrderNumber"
      +" AND "+db.getOwner()+".ETORDER.MerchantName = "+db.getOwner()+".ETSETORDER.MerchantName"
      +" AND "+db.getOwner()+".ETORDER.OrderNumber = "+db.getOwner()+".ETSETORDER.OrderNumber"
      +" ORDER BY "+db.getOwner()+".ETORDER.OrderNumber,PaymentNumber"
    );
    displayDepositPayments(rs);
    db.close();
  }

  private void displayDepositPayments(ResultSet rs) {
    HTMLPage html = new HTMLPage();

    // Start page
    html.StartPage();
    html.StartHead();
    html.Title("Payment Processing "+THIS_FORM_NAME);
    html.EndHead();
    html.StartBody("#ffffff");

    // Display heading
    html.HeadingThree("Payment Processing Deposit Payments");
    html.Paragraph("All payments that are ready to be deposited are listed "
      +" below. You can deposit all of them or select a subset of them.");

    // Start form including a listing of all payments in a selection table
    html.StartForm(data.getFormAction());
    html.HiddenField("FORMNAME",THIS_FORM_NAME);
    html.HiddenField("DatabaseName",data.getDatabaseName());
    html.HiddenField("DatabaseOwner",data.getDatabaseOwner());
    html.HiddenField("DatabaseUID",data.getDatabaseUID());
    html.HiddenField("DatabasePassword",data.getDatabasePassword());
    html.HiddenField("MerchantNumber",data.getMerchantNumber());

    html.StartTable(1);
    html.StartTableRow();
    html.TableHeader("","center","middle",20);
    html.TableHeader("Order#","right","middle",80);
    html.TableHeader("Order Amount","right","middle",120);
    html.TableHeader("Payment#","right","middle",80);
    html.TableHeader("Payment Amount","right","middle",120);
    html.TableHeader("Currency","right","middle",80);
    html.TableHeader("Date|Time","center","middle",200);
    html.TableHeader("Account Number","right","middle",80);
    html.EndTableRow();
    // i counts the rows shown; it feeds the caption and decides whether the Deposit button
    // appears.
    int i = 0;
    try {
      while (rs.next()) {
        i++;
        String orderNb = rs.getString("OrderNumber");
        String payNumber = rs.getString("PaymentNumber");
        int payAmount = rs.getInt("PayAmount");
        int amountExp10 = rs.getInt("AmountExp10");
        short currency = rs.getShort("Currency");
        short batchRequired = rs.getShort("BatchRequired");
        String accountNumber = rs.getString("AccountNumber");
        // The amounts, exponent, currency and batch flag are turned into strings so the whole row
        // fits one String array for buildKey; deposit reads the same slots back after parseKey.
        String key[] = new String[KEY_TOTAL];
        key[KEY_ORDERNUMBER] = orderNb;
        key[KEY_PAYAMOUNT] = (new Integer(payAmount)).toString();
        key[KEY_AMOUNTEXP10] = (new Integer(amountExp10)).toString();
        key[KEY_CURRENCY] = (new Integer(currency)).toString();
        key[KEY_PAYNUMBER] = payNumber;
        key[KEY_BATCHID] = (new Integer(batchRequired)).toString();
        key[KEY_ACCOUNTNUMBER] = accountNumber;


        html.StartTableRow();
        html.TableData();
        html.CheckBox(SELECT_PAYMENT,buildKey(key),1,0);
        html.EndTableData();
        html.TableData(orderNb,"right","middle");
        // The order amount is displayed but not stored in the key, and it is scaled with the same
        // AmountExp10 as the payment.
        html.TableData(getGUIAmount(rs.getInt("Amount"),amountExp10),"right","middle");
        html.TableData(payNumber,"right","middle");
        html.TableData(getGUIAmount(payAmount,amountExp10),"right","middle");
        html.TableData(getCurrencyText(key[KEY_CURRENCY]),"center","middle");
        html.TableData(rs.getTimestamp("TimeCreated").toString(),"center","middle");
        html.TableData(accountNumber,"right","middle");
        html.EndTableRow();
      }
    }
    catch (Exception e) {
      // Any failure while reading rows ends the table early; the caption still reports the rows
      // counted before the failure.
      html.EndTableRow();
    }
    html.TableCaption("<B>"+i+" Matching Payments</B>","Bottom");
    html.EndTable();
    html.Paragraph();


    // Add Deposit and Return to Main Menu buttons
    html.StartTable(0);
    html.StartTableRow("right","bottom");
    // With zero rows only the menu button is offered, so an empty list offers no Deposit
    // submission.
    if (i > 0) {
      html.TableData();
      html.SubmitButton(ACTION_PROCESS,"Deposit");
      html.EndTableData();
    }
    html.TableData();
    html.SubmitButton(ACTION_MAINMENU,"Return to Main Menu");
    html.EndTableData();
    html.EndTableRow();
    html.EndTable();
    html.EndForm();
    html.EndBody();
    html.EndPage();
  }

  private void deposit() throws Exception {

    // Retrieve information about the open Batches for that Merchant
    Hashtable batches = getOpenBatches();

    // Get the list of payments to be deposited, coming from the CGI parameters
    Vector payList = new Vector();
    // A single checked box arrives as one value and several arrive as a multi-value list; no
    // checked box leaves the list empty, which the next check rejects with an exception.
    if (data.getCGI().get(SELECT_PAYMENT) != null) {
      if (!data.getCGI().hasMultipleValues(SELECT_PAYMENT)) {
        payList.addElement(data.getCGI().get(SELECT_PAYMENT));
      }
      else {
        payList = data.getCGI().getMultipleValues(SELECT_PAYMENT);
      }
    }
    if (payList.size() == 0) {
      throw new Exception("No payment selected");
    }

    // Deposit
    ETillSocketAPI api = new ETillSocketAPI();
    Enumeration payments = payList.elements();
    while (payments.hasMoreElements()) {
      String key[] = parseKey((String)payments.nextElement());
      String batchID = null;
      // Only payments whose batch field is "2" look up a batch; all others are deposited with a
      // null batch ID. Deposits are sent one at a time, so a missing batch stops the loop after
      // the earlier payments were already sent.
      if (key[KEY_BATCHID].equals("2")) {
        batchID = (String)batches.get(key[KEY_ACCOUNTNUMBER]);
        if (batchID == null) {
          throw new Exception("There is no open Batch for account number "
            +key[KEY_ACCOUNTNUMBER]);
        }
      }
      api.deposit(data.getMerchantNumber(),key[KEY_ORDERNUMBER],
        key[KEY_PAYAMOUNT],key[KEY_AMOUNTEXP10],key[KEY_CURRENCY],
        key[KEY_PAYNUMBER],batchID);
    }
  }

  /**
   * Maps each account number to the ID of an open batch, kept as a string. Rows are ordered oldest
   * first and put overwrites, so the newest open batch per account wins: batches 5 then 9 for one
   * account leave "9". Any read error is replaced by a generic exception.
   */
  public static Hashtable getOpenBatches() throws Exception {
    ETillDatabase db = new ETillDatabase();
    ResultSet rs = db.sqlQuery("SELECT BatchID,AccountNumber"
      +",TimeCreated FROM "+db.getOwner()+".ETBATCH"
      +" WHERE MerchantName = '"+escapeSql(data.getMerchantNumber())+"'"
      +" AND CurrentState =  "+1
      +" ORDER BY TimeCreated ASC");
    Hashtable hash = new Hashtable();
    try {
      while (rs.next()) {
        hash.put(rs.getString("AccountNumber"),(new Integer(rs.getInt("BatchID"))).toString());
      }
    }
    catch (Exception e) {
      throw new Exception("Problem retrieving open Batches");
    }
    db.close();
    return hash;
  }

  // Doubles single quotes so a value can be placed inside a quoted SQL literal
  private static String escapeSql(String value) {
    // A null merchant number passes through unchanged as null.
    if (value == null) {
      return null;
    }
    // For example, "O'Neil" becomes "O''Neil", which the database reads back as the original value
    // inside quotes.
    return value.replace("'", "''");
  }

}
