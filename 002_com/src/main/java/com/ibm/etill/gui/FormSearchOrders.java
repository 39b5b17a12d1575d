/*
 * Shows the order search form and, when Search is submitted, turns the posted values into criteria
 * on the shared data object for the results form to read. displaySearchOrders draws fields for
 * account number, order states, a date condition, and a day, month and year that default to today.
 * On Search, process calls getSQLParameters, which normalises the account number, builds a
 * comma-separated state-code list and converts the date into local-midnight milliseconds. An
 * invalid year or day makes it throw an exception.
 */
package com.ibm.etill.gui;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class FormSearchOrders  extends Form implements ETillDatabaseConstants {
	private final String ACTION_SEARCH = "Search";
	private final String ACTION_MAINMENU = "MainMenu";

	private final String SELECT_STATE = "State";
	private final String SELECT_WHEN = "When";
	private final String SELECT_DAY = "Day";
	private final String SELECT_MONTH = "Month";

	private final String FIELD_ACCOUNTNUMBER = "AccountNumber";
	private final String FIELD_YEAR = "Year";

	private final String THIS_FORM_NAME = "SearchOrders";

	/**
	 * Label and submitted value in pairs. The values are the conditions the results form tests:
	 * "!" means no date filter, and "=" falls to its same-day range.
	 */
	private final String[] when = {
    	"Not Used",	"!",
		"On", "=",
		"before", "<",
		"after", ">" 
	};             
	/**
	 * Option values are the zero-based indexes, matching Calendar.MONTH, so getSQLParameters can
	 * pass them to GregorianCalendar.set unchanged.
	 */
	private final String[] months = {
    	"January",	"February",	"March",	"April",
		"May",		"June",		"July",		"August",
		"September","October",	"November",	"December" 
	};             


    public FormSearchOrders() {
    }

    /**
     * getSQLParameters runs before the results form name is returned, so an invalid date throws
     * out of process and the search is not reached.
     */
    public String process() throws Exception {
        if (data.getCGI().get(ACTION_SEARCH) != null) {
			getSQLParameters();
			return "ResultSearchOrders";
		 } else {
			if (data.getCGI().get(ACTION_MAINMENU) != null) {
				return "MainMenu";
            }
            else
				return null;
        }
    }

	public void display() {
		displaySearchOrders();
	}

    private void displaySearchOrders() {
	    HTMLPage page = new HTMLPage();

	    page.StartPage();
	    page.StartHead();
	    page.Title("Payment Processing SearchOrders");
	    page.EndHead();
	    page.StartBody("#ffffff");
	    page.HeadingThree("Payment Processing Search for specific Orders");
        page.Paragraph("Select criteria to use in the search. Fields left empty will not be used in the search criteria.");

        page.StartForm(data.getFormAction());
        page.HiddenField("FORMNAME", THIS_FORM_NAME);
        page.HiddenField("DatabaseName", data.getDatabaseName());
        page.HiddenField("DatabaseOwner", data.getDatabaseOwner());
        page.HiddenField("DatabaseUID", data.getDatabaseUID());
        page.HiddenField("DatabasePassword", data.getDatabasePassword());
        page.HiddenField("MerchantNumber", data.getMerchantNumber());

        page.StartTable(0);
		page.StartTableRow();
        page.TableData("Account Number ");
		page.TableData();
        page.TextField(FIELD_ACCOUNTNUMBER, 9, 9, "");
		page.EndTableData();
		page.EndTableRow();
		page.EndTable();
        page.Paragraph();

		page.StartTable(0);
		page.StartTableRow();
		page.TableData("Order State ");
		page.TableData();
        // Option values are indexes into orderStates, the same numbers the results form uses to
        // look up state text from CurrentState.
        page.StartSelector(SELECT_STATE, orderStates.length, 1);
        for (int i = 0; i < orderStates.length; i++)
            page.SelectorOption(orderStates[i], 0, new Integer(i).toString());
        page.EndSelector();
        page.EndTableData();
        page.EndTableRow();
		page.EndTable();
        page.Paragraph();

		Calendar now = (Calendar) new GregorianCalendar();
		now.setTime(new java.util.Date(System.currentTimeMillis()));

	    page.StartTable(0);
		page.StartTableRow();
		page.TableHeader("When", "center", "top");
		page.TableHeader("Day", "center", "top");
		page.TableHeader("Month", "center", "top");
		page.TableHeader("Year", "center", "top");
		page.EndTableRow();

        page.StartTableRow("left", "top");
		page.TableData();
        page.StartSelector(SELECT_WHEN, 4);
        for (int i = 0; i < 4; i++)
    	    page.SelectorOption(when[2*i], i == 0 ? 1 : 0, when[(2*i)+1]);
        page.EndSelector();
		page.EndTableData();
 
		page.TableData();
        page.StartSelector(SELECT_DAY, 4);
        // All 31 days are offered for every month; impossible dates such as 30 February are
        // rejected later in getSQLParameters.
        for (int i = 1; i <= 31; i++)
    	    page.SelectorOption(new Integer(i).toString(), i == now.get(Calendar.DATE) ? 1 : 0);
        page.EndSelector();
		page.EndTableData();

		page.TableData();
        page.StartSelector(SELECT_MONTH, 4);
        for (int i = 0; i < months.length; i++)
    	    page.SelectorOption(months[i], i == now.get(Calendar.MONTH) ? 1 : 0, new Integer(i).toString());
        page.EndSelector();
		page.EndTableData();

		page.TableData();
	    page.TextField(FIELD_YEAR, 4, 4, String.valueOf(now.get(Calendar.YEAR)));
        page.EndTableData();

        page.EndTableRow();
        page.EndTable();
        page.Paragraph();

	    page.StartTable(0);
	    page.StartTableRow("right", "bottom");
		page.TableData();
	       page.SubmitButton(ACTION_SEARCH, "Search");
		page.EndTableData();
		page.TableData();
	       page.SubmitButton(ACTION_MAINMENU, "Return to Main Menu");
		page.EndTableData();
		page.EndTableRow();
	    page.EndTable();
	    
    	page.EndForm();
	    page.EndBody();
	    page.EndPage();
	}

	/**
	 * An empty or blank account number becomes null, so the results form skips the ETSETORDER join
	 * and its conditions.
	 */
	private void getSQLParameters() throws Exception {
		String stringValue = data.getCGI().get(FIELD_ACCOUNTNUMBER);
		if (stringValue != null  &&  stringValue.trim().length() != 0)
			data.setAccountNumber(stringValue);
		else
			data.setAccountNumber(null);

		// One selected state arrives as a single value and several as a Vector; both cases end up
		// in the same Vector.
		Vector multipleValue = new Vector();
		if (data.getCGI().get(SELECT_STATE) != null)
		    if (!data.getCGI().hasMultipleValues(SELECT_STATE))
			multipleValue.addElement(data.getCGI().get(SELECT_STATE));
		    else
			multipleValue = data.getCGI().getMultipleValues(SELECT_STATE);

		// Example: states "2" and "5" build "2,5,", and cutting the trailing comma leaves "2,5".
		// If no numeric code was selected, the list is null and no state filter applies.
		if (multipleValue.size() > 0) {
		    StringBuffer newBuffer = new StringBuffer();
		    for (Enumeration e = multipleValue.elements(); e.hasMoreElements();) {
			    String state = (String) e.nextElement();
			    // only numeric state codes go into the SQL IN list
			    if (state != null && state.matches("\\d+"))
				    newBuffer.append(state + ",");
		    }
		    if (newBuffer.length() > 0) {
			    newBuffer.setLength(newBuffer.length() - 1);
			    data.setCurrentStates(newBuffer.toString());
		    }
		    else
			    data.setCurrentStates(null);
		}
		else
		    data.setCurrentStates(null);

		// With "!" the method returns before reading the date fields, so their content is ignored.
		String searchDateCondition = data.getCGI().get(SELECT_WHEN);
		if (searchDateCondition.equals("!")) {
		    data.setSearchDateCondition(null);
		    return;
		}
		data.setSearchDateCondition(searchDateCondition);

		GregorianCalendar userDate = new GregorianCalendar();
		// clear zeroes every field, milliseconds included, so the stored time is exactly local
		// midnight of the chosen day.
		userDate.clear();
		int year = 0, day;
		
		// Any parse failure, including a missing field, is reported with the year message.
		// GregorianCalendar is lenient by default, so set accepts day numbers past the end of the
		// month.
		try {
			year = new Integer(data.getCGI().get(FIELD_YEAR).trim()).intValue();
			if (year < 1990)
				throw new Exception("Parameter Year is not valid");
			day = new Integer(data.getCGI().get(SELECT_DAY)).intValue();

			userDate.set(year, new Integer(data.getCGI().get(SELECT_MONTH)).intValue(), day, 0, 0, 0);
 		} catch (Exception e) {
			throw new Exception("Parameter Year is not valid");
		}

		// A lenient calendar rolls an impossible day forward. For example, day 31 with month index
		// 3 (April) becomes 1 May, so DAY_OF_MONTH reads 1 instead of 31 and the date is rejected.
		if (day != userDate.get(Calendar.DAY_OF_MONTH))
			throw new Exception("Parameter Day of month is not valid");

		data.setSearchDate(userDate.getTime().getTime());
	}
}
