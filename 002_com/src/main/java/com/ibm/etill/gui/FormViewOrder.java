/*
 * Shows one order's details as an HTML form and carries out the payment action a user submits from
 * that form. display() checks the order number, runs three joined queries (the order, its
 * payments, its credits) and hands the result sets to displayViewOrder. displayViewOrder writes
 * the page and offers input fields and buttons according to the order, payment and credit states.
 * When the form is posted back, process() stores the order number and runs the handler for the
 * first action button it finds in the CGI parameters. Each handler reads its inputs and the hidden
 * fields that displayViewOrder wrote, and makes one ETillSocketAPI call, so field names on both
 * sides must match.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;

public class FormViewOrder extends Form implements ETillDatabaseConstants
{	
	/**
	 * Names of the submit buttons. process() tells which one was pressed by checking whether a
	 * parameter with that name is present (non-null).
	 */
	private static final String ACTION_APPROVE = "Approve";
	private static final String ACTION_APPROVEREV = "ApproveRev";
	private static final String ACTION_REFUND = "Refund";
	private static final String ACTION_REFUNDREV = "RefundRev";
	private static final String ACTION_DEPOSIT = "Deposit";
	private static final String ACTION_DEPOSITREV = "DepositRev";
	private static final String ACTION_MAINMENU = "MainMenu";

	/**
	 * Radio group names. Their selected values come back as parameters and are passed straight
	 * into the API calls.
	 */
	private static final String SELECT_APPROVE_SPLIT = "ApproveSplitAllowed";
	private static final String SELECT_APPROVEPROC = "ApproveProcessing";
	private static final String SELECT_PAYMENT = "PaymentSelected";
	private static final String SELECT_APPROVEREV_SPLIT = "ApproveRevSplitAllowed";
	private static final String SELECT_CREDIT = "CreditSelected";

	/**
	 * Names of the text and hidden fields, shared by displayViewOrder (which writes them) and the
	 * handlers (which read them back).
	 */
	private static final String FIELD_PAYMENTNUMBER = "PaymentNumber";
	private static final String FIELD_APPROVEAMOUNT = "ApproveAmount";
	private static final String FIELD_CREDITNUMBER = "CreditNumber";
	private static final String FIELD_CREDITAMOUNT = "CreditAmount";
	private static final String FIELD_APPROVEREVAMOUNT = "ApproveRevAmount";
	private static final String FIELD_DEPOSITAMOUNT = "DepositAmount";
	private static final String FIELD_DEPOSITREVAMOUNT = "DepositRevAmount";
	private static final String FIELD_ORDERNUMBER = "OrderNumber";
	private static final String FIELD_EXP10 = "Exp10";
	private static final String FIELD_CURRENCY = "Currency";
	private static final String FIELD_BATCHIDREQUIRED = "BatchIDRequired";
	private static final String FIELD_ACCOUNTNUMBER = "AccountNumber";

	/**
	 * Used in the page title and sent back in the FORMNAME hidden field.
	 */
	private static final String THIS_FORM_NAME = "ViewOrder";

/**
 * Process the data from the previous Form.
 * @return
 * "CommandReceived" after a command was sent,
 * "MainMenu" to return to the main menu,
 * or null if no action was requested
 *
 */	
public String process() throws Exception {
	// The order number is stored before dispatch because every handler passes
	// data.getOrderNumber() to the API.
	data.setOrderNumber(data.getCGI().get(FIELD_ORDERNUMBER));

	// Only the first matching button is handled, in this order: Approve, ApproveRev, Deposit,
	// DepositRev, Refund, RefundRev, MainMenu.
	if (data.getCGI().get(ACTION_APPROVE) != null) {
		approve();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_APPROVEREV) != null) {
		approveReversal();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_DEPOSIT) != null) {
		deposit();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_DEPOSITREV) != null) {
		depositReversal();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_REFUND) != null) {
		refund();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_REFUNDREV) != null) {
		refundReversal();
		return "CommandReceived";
	} else if (data.getCGI().get(ACTION_MAINMENU) != null) {
		return ACTION_MAINMENU;
	}
	
	// Reached when no known button name is among the parameters.
	return null;
}
/**
 * Display the Form for the current order
 *
 */	
public void display() throws Exception {
	String OrderNumber;			//Order ID

	OrderNumber = data.getOrderNumber();
	// A null or empty order number stops the page before any database work.
	if ((OrderNumber == null) || (OrderNumber.length() == 0)) {
		throw new Exception("Invalid Order Number");
	}

	// The order query uses sqlQuery and the payment and credit queries use sqlQueryHaveConnection
	// on this same object, so this order of calls should be kept.
	ETillDatabase db = new ETillDatabase();

	// Joins ETORDER with ETSETORDER on merchant name and order number, both owner-qualified.
	// OrderNumber and CurrentState are table-qualified because both tables have those columns. The
	// merchant and order values are quoted literals passed through sqlEscape.
	ResultSet rsOrder = db.sqlQuery
		("SELECT " + db.getOwner() + "." + "ETORDER" + "." + "OrderNumber"
									+ "," + "Amount"
									+ "," + "AmountExp10"
									+ "," + "Currency"
									+ "," + "AccountNumber"
									+ "," + db.getOwner() + "." + "ETORDER" + "." + "CurrentState"
									+ "," + "BatchRequired"
		+ " FROM " + db.getOwner() + "." + "ETORDER" + ", " + db.getOwner() + "." + "ETSETORDER"
		+ " WHERE " + db.getOwner() + "." + "ETORDER" + "." + "MerchantName" + " = '" + sqlEscape(data.getMerchantNumber()) + "'"
		+ " AND " + db.getOwner() + "." + "ETORDER" + "." + "OrderNumber" + " = '" + sqlEscape(OrderNumber) + "'"
		+ " AND " + db.getOwner() + "." + "ETORDER" + "." + "MerchantName" + " = " + db.getOwner() + "." + "ETSETORDER" + "." + "MerchantName"
		+ " AND " + db.getOwner() + "." + "ETORDER" + "." + "OrderNumber" + " = " + db.getOwner() + "." + "ETSETORDER" + "." + "OrderNumber"
		);

	// A missing row and any exception from next() give the same message. On success the cursor
	// stays on the first row, which displayViewOrder reads without calling next().
	try {
		if (!rsOrder.next()) {
			throw new Exception("Order Number " + OrderNumber + " was not found in the database");
		}
	} catch (Exception e) {
		throw new Exception("Order Number " + OrderNumber + " was not found in the database");
	}

	// Same join pattern over ETPAYMENT and ETSETPAYMENT, also matched on payment number and
	// ordered by it, so rows are listed in ascending payment number.
	ResultSet rsPayment = db.sqlQueryHaveConnection
		("SELECT " + db.getOwner() + "." + "ETPAYMENT" + "." + "PaymentNumber"
								+ "," + "Amount" 
								+ "," + "DepositAmount" 
								+ "," + db.getOwner() + "." + "ETPAYMENT" + "." + "CurrentState"
								+ "," + "BatchID"
		+ " FROM " + db.getOwner() + "." + "ETPAYMENT" + ", " + db.getOwner() + "." + "ETSETPAYMENT"
		+ " WHERE " + db.getOwner() + "." + "ETPAYMENT" + "." + "MerchantName" + " = '" + sqlEscape(data.getMerchantNumber()) + "'"
		+ " AND " + db.getOwner() + "." + "ETPAYMENT" + "." + "OrderNumber" + " = '" + sqlEscape(OrderNumber) + "'"
		+ " AND " + db.getOwner() + "." + "ETPAYMENT" + "." + "MerchantName" + " = " + db.getOwner() + "." + "ETSETPAYMENT" + "." + "MerchantName"
		+ " AND " + db.getOwner() + "." + "ETPAYMENT" + "." + "OrderNumber" + " = " + db.getOwner() + "." + "ETSETPAYMENT" + "." + "OrderNumber"
		+ " AND " + db.getOwner() + "." + "ETPAYMENT" + "." + "PaymentNumber" + " = " + db.getOwner() + "." + "ETSETPAYMENT" + "." + "PaymentNumber"
		+ " ORDER BY " + db.getOwner() + "." + "ETPAYMENT" + "." + "PaymentNumber"
		);
	
	// Credits use the same join, keyed by credit number and ordered by it.
	ResultSet rsCredit = db.sqlQueryHaveConnection
		("SELECT " + db.getOwner() + "." + "ETCREDIT" + "." + "CreditNumber"
								+ "," + "Amount" 
								+ "," + db.getOwner() + "." + "ETCREDIT" + "." + "CurrentState"
								+ "," + "BatchID"
		+ " FROM " + db.getOwner() + "." + "ETCREDIT" + ", " + db.getOwner() + "." + "ETSETCREDIT"
		+ " WHERE " + db.getOwner() + "." + "ETCREDIT" + "." + "MerchantName" + " = '" + sqlEscape(data.getMerchantNumber()) + "'"
		+ " AND " + db.getOwner() + "." + "ETCREDIT" + "." + "OrderNumber" + " = '" + sqlEscape(OrderNumber) + "'"
		+ " AND " + db.getOwner() + "." + "ETCREDIT" + "." + "MerchantName" + " = " + db.getOwner() + "." + "ETSETCREDIT" + "." + "MerchantName"
		+ " AND " + db.getOwner() + "." + "ETCREDIT" + "." + "OrderNumber" + " = " + db.getOwner() + "." + "ETSETCREDIT" + "." + "OrderNumber"
		+ " AND " + db.getOwner() + "." + "ETCREDIT" + "." + "CreditNumber" + " = " + db.getOwner() + "." + "ETSETCREDIT" + "." + "CreditNumber"
		+ " ORDER BY " + db.getOwner() + "." + "ETCREDIT" + "." + "CreditNumber"
		);
	
	// The result sets are read while building the page, before the database object is closed
	// below.
	displayViewOrder(rsOrder, rsPayment, rsCredit);

	// Reached only when the page was built without an exception.
	db.close();
}	

/**
 * Display the Form
 *
 */	
private void displayViewOrder(ResultSet rsOrder, ResultSet rsPayment, ResultSet rsCredit) {

	// Output is written in document order. Each Start call has a matching End call, so any new
	// section must keep that nesting.
	HTMLPage page = new HTMLPage();

	page.StartPage();
	
	page.StartHead();
	page.Title("Payment Processing " + THIS_FORM_NAME);
	
	page.EndHead();
	page.StartBody("#ffffff");

	// Order and merchant values are escaped so they appear as plain text in the heading.
	String pageHeader = "Payment Processing Order Details for Order " + htmlEscape(data.getOrderNumber()) + " on Merchant " + htmlEscape(data.getMerchantNumber());
	page.HeadingThree(pageHeader);
	
	page.StartForm(data.getFormAction());
	// These hidden fields send the database settings, merchant and order number back with the next
	// submit, so the following request has them.
	page.HiddenField("FORMNAME",THIS_FORM_NAME);
	page.HiddenField("DatabaseName", data.getDatabaseName());
	page.HiddenField("DatabaseOwner", data.getDatabaseOwner());
	page.HiddenField("DatabaseUID", data.getDatabaseUID());
	page.HiddenField("DatabasePassword",data.getDatabasePassword());
	page.HiddenField("MerchantNumber",data.getMerchantNumber());
	page.HiddenField(FIELD_ORDERNUMBER,data.getOrderNumber());

	// These defaults stay in place if reading the order row fails below.
	String OrderNumber = null;			//Order ID
	int Amount = 0;						//Transaction Amount
	int Exp10 = 0;						//Amount Exponent
	short Currency = 0;					//e-Till Currency
	String AccountNumber = null;		//Account Number
	int CurrentState = 0;				//Order State
	short BatchRequired = 0;			//Batch ID Requirement
	int Approvable = 0;
	int Refundable = 0;

	// Any failure while reading the row is swallowed. The page then renders with CurrentState 0,
	// empty text and zero amounts.
	try {
		OrderNumber = rsOrder.getString("OrderNumber");
		Amount = rsOrder.getInt("Amount");
		Exp10 = rsOrder.getInt("AmountExp10");
		Currency = rsOrder.getShort("Currency");
		AccountNumber = rsOrder.getString("AccountNumber");
		CurrentState = rsOrder.getInt("CurrentState");
		BatchRequired = rsOrder.getShort("BatchRequired");
	} catch (Exception e) { 
	}

	// States 1 and 2 allow actions; only state 2 also allows refunds. For example, state 2 sets
	// both flags, state 1 sets Approvable only, and state 3 sets neither.
	if (CurrentState == 1 || CurrentState == 2) {
		Approvable = 1;
	}

	if (CurrentState == 2) {
		Refundable = 1;
	}

	// The handlers do not query the order again. They get the exponent, currency, batch
	// requirement and account number from these hidden fields.
	page.HiddenField(FIELD_EXP10, new Integer(Exp10).toString());
	page.HiddenField(FIELD_CURRENCY, new Integer(Currency).toString());
	page.HiddenField(FIELD_BATCHIDREQUIRED, new Integer(BatchRequired).toString());
	page.HiddenField(FIELD_ACCOUNTNUMBER, AccountNumber);

	page.StartTable(0);
	page.StartTableRow();
	page.TableHeader("Order", "left", "middle");
	page.EndTableRow();
	page.EndTable();

	page.StartTable(1);
	
	// table header
	
	page.StartTableRow();
	page.TableHeader("Order#", "right", "middle", 80);
	page.TableHeader("Amount", "right", "middle", 120);
	page.TableHeader("Currency", "right", "middle", 80);
	page.TableHeader("Account Number", "right", "middle", 80);
	page.TableHeader("State", "center", "middle", 120);
	page.EndTableRow();
	
	// table row
	
	page.StartTableRow();
	page.TableData(htmlEscape(OrderNumber), "right", "middle");
	// The amount is formatted with the order's exponent; the payment and credit rows below use the
	// same Exp10.
	page.TableData(getGUIAmount(Amount, Exp10), "right", "middle");
	page.TableData(getCurrencyText(new Integer(Currency).toString()), "center", "middle");
	page.TableData(htmlEscape(AccountNumber), "right", "middle");
	// CurrentState is used directly as an index into orderStates, so it must lie within that
	// array's bounds.
	page.TableData(orderStates[CurrentState], "center", "middle");
	page.EndTableRow();

	page.EndTable();

	page.Paragraph();

	// For an order with no actions available, only an explanation is shown; the payment and credit
	// lists are still written below.
	if (Approvable == 0) {
		
		String localPageText = "Order in " + orderStates[CurrentState] + " state, you " +
			"can not perform any actions at this time. Below is " +
			"a list of any payments and credits associated with " +
			" this order:";
		page.Paragraph(localPageText);

	} else {	// Order is Available to accept payment
		
		// Blank spacer cell that separates the approval inputs on the left from the credit inputs
		// on the right.
		String SPACE_WIDGET =
			"                   ";
		
		page.StartTable(0);
		page.StartTableRow();
		page.TableData("Payment Number ");
		page.TableData();
		page.TextField(FIELD_PAYMENTNUMBER, 9, 9, ""); 
		page.EndTableData();

		// The credit number field, the credit amount field and the Refund button are added only
		// when the order is in state 2. Each goes into the same row as its matching approval item.
		if(Refundable != 0) {
			page.TableData(SPACE_WIDGET, "left", "top", 50);
			page.TableData("Credit Number ");
			page.TableData();
			page.TextField(FIELD_CREDITNUMBER, 9, 9, ""); 
			page.EndTableData();
		}

		page.EndTableRow();

		page.StartTableRow();
		page.TableData("Approve Amount ");
		page.TableData();
		page.TextField(FIELD_APPROVEAMOUNT, 9, 9, ""); 
		page.EndTableData();
		
		if(Refundable != 0) {
			page.TableData(SPACE_WIDGET);
			page.TableData("Credit Amount ");
			page.TableData();
			page.TextField(FIELD_CREDITAMOUNT, 9, 9, ""); 
			page.EndTableData();
		}

		page.EndTableRow();
		
		page.StartTableRow();
		page.TableData("Future splits allowed ");
		page.TableData();
		// Split choice for a new approval. Yes is the button given 1 in the third argument.
		page.RadioButton(SELECT_APPROVE_SPLIT,"0",0,0);
		page.Text("No");
		page.RadioButton(SELECT_APPROVE_SPLIT,"1",1,0);
		page.Text("Yes");
		page.EndTableData();
		
		if(Refundable != 0) {
			page.TableData(SPACE_WIDGET);
			page.TableData();
			page.SubmitButton(ACTION_REFUND,"Refund");
			page.EndTableData();
		}
	
		page.EndTableRow();
		
		page.StartTableRow("left", "bottom");
		page.TableData("Auto Deposit ");
		page.TableData();
		// Auto Deposit is the reverse of the split choice: here No gets the 1. approve() checks
		// for the value "1" to decide whether to look up an open batch.
		page.RadioButton(SELECT_APPROVEPROC,"0",1,0);
		page.Text("No");
		page.RadioButton(SELECT_APPROVEPROC,"1",0,0);
		page.Text("Yes");
		page.EndTableData();
		page.EndTableRow();
		
		page.StartTableRow("left", "bottom");
		page.TableData();
		// approve() requires both the payment number and the approve amount to be non-empty.
		page.SubmitButton(ACTION_APPROVE,"Approve");
		page.EndTableData();
		page.EndTableRow();

		page.EndTable();
	
	}

	page.Paragraph();
	page.Paragraph();

	page.StartTable(0);
	page.StartTableRow();
	page.TableHeader("Payments", "left", "middle");
	page.EndTableRow();
	page.EndTable();

	page.StartTable(1);

	// table header

	page.StartTableRow();
	// The selection column exists only when rows can get radio buttons, so the header lines up
	// with the row cells.
	if(Approvable != 0) {
		page.TableHeader("", "center", "middle", 20);		
	}
	page.TableHeader("Payment#", "right", "middle", 80);
	page.TableHeader("Approve Amount", "right", "middle", 120);
	page.TableHeader("Deposit Amount", "right", "middle", 120);
	page.TableHeader("State", "center", "middle", 120);
	page.TableHeader("BatchID", "right", "middle", 80);
	page.EndTableRow();
	
	// table row

	int numPayments = 0;
	// These payment-level flags are separate from the order-level Refundable; they control the
	// reversal and deposit sections below.
	int depositable= 0;
	int refundable = 0;
	// Only the first selectable payment gets 1 in the radio's third argument.
	boolean firstRadio = true;

	try {

		// An exception while reading a row ends the loop; the catch closes the row that was left
		// open.
		while (rsPayment.next()) {

			numPayments++;
			page.StartTableRow();

			String PaymentNumber = rsPayment.getString("PaymentNumber");
			int PaymentAmount = rsPayment.getInt("Amount");
			int DepositAmount = rsPayment.getInt("DepositAmount");
			int PaymentState = rsPayment.getInt("CurrentState");						
			// A payment in state 1 turns on the approve reversal and deposit sections; a payment
			// in state 2 turns on the deposit reversal section.
			if (PaymentState  == 1) {
				refundable = 1;
			}

			if (PaymentState  == 2) {
				depositable = 1;
			}

			int BatchID = rsPayment.getInt("BatchID");

			if(Approvable != 0) {
				// Only payments in state 1 or 2 get a radio button, with the payment number as its
				// value. Other rows get an empty cell so the columns stay aligned. The value
				// returns as SELECT_PAYMENT for approveReversal, deposit and depositReversal.
				if ((PaymentState == 1) || (PaymentState == 2)) {
					page.TableData();;
					page.RadioButton(SELECT_PAYMENT, PaymentNumber, (firstRadio ? 1 : 0), 0);
					firstRadio = false;
					page.EndTableData();;
				} else {
					page.TableData();;
					page.EndTableData();;
				}
			}
			
			page.TableData(htmlEscape(PaymentNumber), "right", "middle");
			page.TableData(getGUIAmount(PaymentAmount, Exp10), "right", "middle");
			page.TableData(getGUIAmount(DepositAmount, Exp10), "right", "middle");
			// PaymentState indexes paymentStates, so it must be within that array's bounds.
			page.TableData(paymentStates[PaymentState], "center", "middle");
			page.TableData(new Integer(BatchID).toString(), "right", "middle");
			page.EndTableRow();
		}
	} catch (Exception e) {
		// Closes the row started before the failure. The caption below still counts every row that
		// was started.
		page.EndTableRow();
	}

	// For example, three rows read gives the caption "3 Payment(s)".
	page.TableCaption("<B>" + numPayments + " Payment(s)</B>", "Bottom");
	page.EndTable();

	page.Paragraph();

	// For example, payments in states 1 and 2 show both the approve reversal/deposit section and
	// the deposit reversal section. If all payments are in other states, neither is shown.
	if(Approvable != 0) {
		if (refundable != 0) {
			page.StartTable(0);
			page.StartTableRow();
			page.TableData("New Approval Amount ");
			page.TableData();
			page.TextField(FIELD_APPROVEREVAMOUNT, 9, 9, ""); 
			page.EndTableData();
			page.EndTableRow();
		
			page.StartTableRow();
			page.TableData("Future splits allowed ");
			page.TableData();
			page.RadioButton(SELECT_APPROVEREV_SPLIT,"0",0,0);
			page.Text("No");
			page.RadioButton(SELECT_APPROVEREV_SPLIT,"1",1,0);
			page.Text("Yes");
			page.EndTableData();
			page.EndTableRow();
		
			page.StartTableRow();
			page.TableData();
			page.SubmitButton(ACTION_APPROVEREV,"Approve Reversal");
			page.EndTableData();
			page.EndTableRow();
			
			page.EndTable();

			page.Paragraph();

			page.StartTable(0);
			page.StartTableRow();
			page.TableData("Deposit Amount ");
			page.TableData();
			page.TextField(FIELD_DEPOSITAMOUNT, 9, 9, ""); 
			page.EndTableData();
			page.EndTableRow();
		
			page.StartTableRow();
			page.TableData();
			page.SubmitButton(ACTION_DEPOSIT,"Deposit");
			page.EndTableData();
			page.EndTableRow();
			
			page.EndTable();
		
			page.Paragraph();
		}

		// The new deposit amount goes to depositReversal together with the payment selected by
		// radio.
		if (depositable != 0) {

			page.StartTable(0);
			page.StartTableRow();
			page.TableData("New Deposit Amount ");
			page.TableData();
			page.TextField(FIELD_DEPOSITREVAMOUNT, 9, 9, ""); 
			page.EndTableData();
			page.EndTableRow();
		
			page.StartTableRow();
			page.TableData();
			page.SubmitButton(ACTION_DEPOSITREV,"Deposit Reversal");
			page.EndTableData();
			page.EndTableRow();
			
			page.EndTable();

			page.Paragraph();
		}
	}

	page.Paragraph();

	page.StartTable(0);
	page.StartTableRow();
	page.TableHeader("Credits", "left", "middle");
	page.EndTableRow();
	page.EndTable();

	page.StartTable(1);

	// table header

	page.StartTableRow();
	// Same rule as the payment table: the selection column appears only when the order allows
	// actions.
	if(Approvable != 0) {
		page.TableHeader("", "center", "middle", 20);		
	}
	page.TableHeader("Credit#", "right", "middle", 80);
	page.TableHeader("Amount", "right", "middle", 120);
	page.TableHeader("State", "center", "middle", 120);
	page.TableHeader("BatchID", "right", "middle", 80);
	page.EndTableRow();

	// table row

	int NumCredits = 0;
	// Reset so that it now tracks credit radio buttons only. Its final value is also read after
	// the loop.
	firstRadio = true;
	
	try {

		while (rsCredit.next()) {

			NumCredits++;
			page.StartTableRow();

			String CreditNumber = rsCredit.getString("CreditNumber");
			int CreditState = rsCredit.getInt("CurrentState");						

			if(Approvable != 0) {
				// Only credits in state 1 can be selected. The selected credit number returns as
				// SELECT_CREDIT for refundReversal.
				if (CreditState == 1) {
					page.TableData();;
					page.RadioButton(SELECT_CREDIT, CreditNumber, (firstRadio ? 1 : 0), 0);
					firstRadio = false;
					page.EndTableData();;
				} else {
					page.TableData();;
					page.EndTableData();;
				}
			}			
			page.TableData(htmlEscape(CreditNumber), "right", "middle");
			// The credit amount uses the order's exponent, like the payments.
			page.TableData(getGUIAmount(rsCredit.getInt("Amount"),Exp10), "right", "middle");
			// CreditState indexes creditStates, so it must be within that array's bounds.
			page.TableData(creditStates[CreditState], "center", "middle");
			page.TableData(new Integer(rsCredit.getInt("BatchID")).toString(), "right", "middle");
			page.EndTableRow();
		}
		
	} catch (Exception e) {
		// Closes the row left open when reading a credit fails.
		page.EndTableRow();
	}

	page.TableCaption("<B>" + NumCredits + " Credit(s)</B>", "Bottom");
	// A credit radio button was drawn, so a selectable credit is present
	boolean pendingCreditPresent =(!firstRadio);
	page.EndTable();
	
	page.Paragraph();

	// Refund Reversal needs the order to be in state 2 and at least one credit in state 1. Credit
	// radio buttons are drawn only when Approvable is set, and state 2 sets that flag.
	if ((Refundable != 0) && pendingCreditPresent){

		page.StartTable(0);
		page.StartTableRow();
		page.TableData();;
		page.SubmitButton(ACTION_REFUNDREV,"Refund Reversal");
		page.EndTableData();
		page.EndTableRow();
			
		page.EndTable();
	
		page.Paragraph();
	}
	
	page.Paragraph();

	page.StartTable(0);

	page.StartTableRow("right", "bottom");
	page.TableData();
	// This button returns "MainMenu" from process() without calling any API.
	page.SubmitButton(ACTION_MAINMENU,"Return to Main Menu");
	page.EndTableData();
	page.EndTableRow();
	
	page.EndTable();
        
        // Closes the form, body and page opened at the start, in reverse order.
        page.EndForm();
        page.EndBody();
        page.EndPage();
}

/**
 * Process an Approve request from the viewOrder page
 *
 */
private void approve() throws Exception {
	
	// Empty payment number or empty amount text is rejected before any lookup or API call.
	if(data.getCGI().get(FIELD_PAYMENTNUMBER).length() == 0) throw new Exception ("Parameter Payment Number is not valid");
	if(data.getCGI().get(FIELD_APPROVEAMOUNT).length() == 0) throw new Exception ("Parameter Approve Amount is not valid");
	String BatchIDResponseValue = null;

	// An open batch is looked up only when Auto Deposit is Yes and the hidden batch requirement is
	// "2". For example, ApproveProcessing=1 with BatchIDRequired=1 passes null as the batch.
	if((data.getCGI().get(SELECT_APPROVEPROC).equals("1")) && 
	(data.getCGI().get(FIELD_BATCHIDREQUIRED).equals("2"))){
		BatchIDResponseValue = getOpenBatch(data.getCGI().get(FIELD_ACCOUNTNUMBER));
	}	

	ETillSocketAPI APIBridge = new ETillSocketAPI();

	// The entered amount goes through getAPIAmount with the hidden exponent. The exponent,
	// currency and radio selections are passed as the raw parameter strings.
	APIBridge.approve(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		getAPIAmount(data.getCGI().get(FIELD_APPROVEAMOUNT), data.getCGI().get(FIELD_EXP10)),
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(FIELD_PAYMENTNUMBER),
		data.getCGI().get(SELECT_APPROVE_SPLIT),
		data.getCGI().get(SELECT_APPROVEPROC),
		BatchIDResponseValue);
}

/**
 * Process an Approve Reversal request from the viewOrder page
 *
 */
private void approveReversal() throws Exception {
	// Works on the payment chosen by the SELECT_PAYMENT radio, with the split choice from the
	// reversal section.
	if(data.getCGI().get(FIELD_APPROVEREVAMOUNT).length() == 0) throw new Exception ("Parameter New Approval Amount is not valid");

	ETillSocketAPI APIBridge = new ETillSocketAPI();
	
	APIBridge.approveReversal(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		getAPIAmount(data.getCGI().get(FIELD_APPROVEREVAMOUNT), data.getCGI().get(FIELD_EXP10)),
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(SELECT_PAYMENT),
		data.getCGI().get(SELECT_APPROVEREV_SPLIT));
}

/**
 * Process a Deposit request from the viewOrder page
 *
 */
private void deposit() throws Exception {
	if(data.getCGI().get(FIELD_DEPOSITAMOUNT).length() == 0) throw new Exception ("Parameter Deposit Amount is not valid");

	String BatchIDResponseValue = null;

	// Unlike approve(), a deposit looks up a batch whenever the requirement is "2", whatever was
	// chosen for Auto Deposit.
	if(data.getCGI().get(FIELD_BATCHIDREQUIRED).equals("2")){
		BatchIDResponseValue = getOpenBatch(data.getCGI().get(FIELD_ACCOUNTNUMBER));
	}	

	ETillSocketAPI APIBridge = new ETillSocketAPI();
	
	// Deposits on the payment selected by radio.
	APIBridge.deposit(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		getAPIAmount(data.getCGI().get(FIELD_DEPOSITAMOUNT), data.getCGI().get(FIELD_EXP10)),
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(SELECT_PAYMENT),
		BatchIDResponseValue);
}

/**
 * Process a Deposit Reversal request from the viewOrder page
 *
 */
private void depositReversal() throws Exception {
	// Changes the deposit on the payment selected by radio to the newly entered amount.
	if(data.getCGI().get(FIELD_DEPOSITREVAMOUNT).length() == 0) throw new Exception ("Parameter New Deposit Amount is not valid");

	ETillSocketAPI APIBridge = new ETillSocketAPI();
	
	APIBridge.depositReversal(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		getAPIAmount(data.getCGI().get(FIELD_DEPOSITREVAMOUNT), data.getCGI().get(FIELD_EXP10)),
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(SELECT_PAYMENT));
}

/**
 * Process a Refund request from the viewOrder page
 *
 */
private void refund() throws Exception {
	// The credit number is typed in by the user here, unlike refundReversal, which takes it from a
	// radio button.
	if(data.getCGI().get(FIELD_CREDITNUMBER).length() == 0) throw new Exception ("Parameter Credit Number is not valid");
	if(data.getCGI().get(FIELD_CREDITAMOUNT).length() == 0) throw new Exception ("Parameter Credit Amount is not valid");

	String BatchIDResponseValue = null;

	// Same batch rule as deposit(): a lookup only when the requirement is "2".
	if(data.getCGI().get(FIELD_BATCHIDREQUIRED).equals("2")){
		BatchIDResponseValue = getOpenBatch(data.getCGI().get(FIELD_ACCOUNTNUMBER));
	}	

	ETillSocketAPI APIBridge = new ETillSocketAPI();
	
	APIBridge.refund(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		getAPIAmount(data.getCGI().get(FIELD_CREDITAMOUNT), data.getCGI().get(FIELD_EXP10)),
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(FIELD_CREDITNUMBER),
		BatchIDResponseValue);
}

/**
 * Process a Refund Reversal request from the viewOrder page
 *
 */
private void refundReversal() throws Exception {

	// There is no input to check: the amount is the fixed string "0" and the credit comes from the
	// SELECT_CREDIT radio.
	ETillSocketAPI APIBridge = new ETillSocketAPI();
	
	APIBridge.refundReversal(
		data.getMerchantNumber(),
		data.getOrderNumber(),
		"0",
		data.getCGI().get(FIELD_EXP10),
		data.getCGI().get(FIELD_CURRENCY),
		data.getCGI().get(SELECT_CREDIT));
}

/**
 * Return an Open BatchID for the return value for the api calls
 *
 */

public static String getOpenBatch(String AccountNumber) throws Exception {

	// Uses its own database object. It selects batches for this merchant and account in state 1,
	// ordered by TimeCreated, so the first row is the oldest such batch.
	ETillDatabase db = new ETillDatabase();

	// get batch id
	ResultSet rsBatchID = db.sqlQuery
		("SELECT " + "BatchID"
			+ "," + "TimeCreated"
			+ " FROM " + db.getOwner() + "." + "ETBATCH"
		+ " WHERE "
		+ "MerchantName" + " = '" + sqlEscape(data.getMerchantNumber()) + "'"
		+ " AND " + "AccountNumber" +  " = '" + sqlEscape(AccountNumber) + "'"
		+ " AND " + "CurrentState" +  " =  " + 1
		+ " ORDER BY " + "TimeCreated"
		);

	String BatchIDResponseValue = null;

	try {
		// Takes the first row only. A null result set or no rows raises the "No Open Batch"
		// exception.
		if (rsBatchID != null && rsBatchID.next()) {
			BatchIDResponseValue = new Integer(rsBatchID.getInt("BatchID")).toString();
			db.close();
		} else {
			throw new Exception("No Open Batch exists for the account number " + AccountNumber);
		}
	} catch (Exception e) {
		// Any exception is rethrown as a plain Exception that keeps only its message. The caller
		// then sees, for example, "No Open Batch exists for the account number 1234".
		throw new Exception(e.getMessage());
	}
	return BatchIDResponseValue;
}

/**
 * Encode HTML special characters so a value is shown as plain text
 *
 */
static String htmlEscape(String value) {
	// Null is returned unchanged. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	if (value == null) {
		return null;
	}
	StringBuffer escaped = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
		char c = value.charAt(i);
		switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
		}
	}
	return escaped.toString();
}

/**
 * Double single quotes so a value can be placed inside a quoted SQL literal
 *
 */
private static String sqlEscape(String value) {
	// Null is returned unchanged, and the caller places the result between single quotes.
	if (value == null) {
		return null;
	}
	StringBuffer escaped = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
		char c = value.charAt(i);
		// Each quote is written twice. For example, it's becomes it''s, which the database reads
		// as one quote inside the literal.
		if (c == '\'') {
			escaped.append('\'');
		}
		escaped.append(c);
	}
	return escaped.toString();
}

}
