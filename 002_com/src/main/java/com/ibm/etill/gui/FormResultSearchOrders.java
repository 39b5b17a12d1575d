/*
 * Runs the order search whose criteria the search form stored in the shared data object, and
 * renders the matching orders as an HTML table with one radio button per order. display builds a
 * SQL SELECT on the owner-qualified ETORDER table, adding the ETSETORDER join only when an account
 * number is set. It hands the result set to displayResultSearchOrders and closes the database
 * afterwards. On the next request, process checks which button was pressed; for Show Details it
 * copies the chosen order number into the data object before naming the ViewOrder form.
 */
package com.ibm.etill.gui;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FormResultSearchOrders extends Form implements ETillDatabaseConstants {

    /**
     * Request parameter names: process tests only whether the two button names are present, and
     * SELECT_ORDERNUMBER is the radio group whose submitted value is the chosen order number.
     */
    private final String ACTION_SHOWDETAILS = "ShowDetails";
    private final String ACTION_MAINMENU = "MainMenu";
    private final String SELECT_ORDERNUMBER = "OrderSelected";
    private final String THIS_FORM_NAME = "ResultSearchOrders";

    public FormResultSearchOrders() {
    }

    /**
     * Returns the name of the next form, or null when neither button was submitted. Show Details
     * is checked first, so it wins if both names are present.
     */
    public String process() {
        if (data.getCGI().get(ACTION_SHOWDETAILS) != null) {
            data.setOrderNumber(data.getCGI().get(SELECT_ORDERNUMBER));
            return "ViewOrder";
        } else {
            if (data.getCGI().get(ACTION_MAINMENU) != null) {
                return "MainMenu";
            } else {
                return null;
            }
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Every criterion from data is appended into the SQL text. The merchant and account numbers go
     * through escapeQuotes, while the state list is inserted as given, so it must already be the
     * comma-separated numeric list prepared by the search form.
     */
    public void display() throws Exception {
        ETillDatabase database = new ETillDatabase();
        StringBuffer query = new StringBuffer(
                "SELECT "
                        + database.getOwner()
                        + "."
                        + "ETORDER"
                        + "."
                        + "OrderNumber"
                        + ","
                        + database.getOwner()
                        + "."
                        + "ETORDER"
                        + "."
                        + "CurrentState"
                        + ","
                        + "Amount"
                        + ","
                        + "AmountExp10"
                        + ","
                        + "Currency"
                        + ","
                        + "TimeCreated"
                        + " FROM "
                        + database.getOwner()
                        + "."
                        + "ETORDER");
        // ETSETORDER joins the FROM list only when an account number is set, and the matching join
        // conditions are appended under the same test further down. The two checks must stay in
        // step, or the query gets a cross join or refers to a table not in the FROM list.
        if (data.getAccountNumber() != null) {
            query.append(
                    ", "
                            + database.getOwner()
                            + "."
                            + "ETSETORDER");
        }
        query.append(
                " WHERE "
                        + database.getOwner()
                        + "."
                        + "ETORDER"
                        + "."
                        + "MerchantName"
                        + " = '"
                        + escapeQuotes(data.getMerchantNumber())
                        + "'");
        if (data.getCurrentStates() != null) {
            query.append(
                    " AND "
                            + database.getOwner()
                            + "."
                            + "ETORDER"
                            + "."
                            + "CurrentState"
                            + " IN ("
                            + data.getCurrentStates()
                            + ")");
        }
        // The search date is local midnight of the chosen day in milliseconds. For 5 March, "<"
        // keeps orders before 5 March 00:00. ">" keeps orders from 6 March 00:00, so the chosen
        // day itself is excluded. Any other condition, which is "=" from the search form, keeps
        // the half-open range from 5 March 00:00 up to 6 March 00:00.
        if (data.getSearchDateCondition() != null) {
            if (data.getSearchDateCondition().equals("<")) {
                query.append(" AND "
                        + "TimeCreated"
                        + " <  {ts '"
                        + new Timestamp(data.getSearchDate()).toString()
                        + "'} ");
            } else {
                // endDate is the start of the following day, and Calendar.add carries over month
                // and year ends: 31 December becomes 1 January of the next year.
                Calendar endDate = (Calendar) new GregorianCalendar();
                endDate.setTime(new java.util.Date(data.getSearchDate()));
                endDate.add(Calendar.DATE, 1);
                if (data.getSearchDateCondition().equals(">")) {
                    query.append(" AND "
                            + "TimeCreated"
                            + " >=  {ts '"
                            + new Timestamp(endDate.getTime().getTime()).toString()
                            + "'} ");
                } else {
                    query.append(" AND "
                            + "TimeCreated"
                            + " >=  {ts '"
                            + new Timestamp(data.getSearchDate()).toString()
                            + "'} "
                            + " AND "
                            + "TimeCreated"
                            + " < "
                            + " {ts '"
                            + new Timestamp(endDate.getTime().getTime()).toString()
                            + "'} ");
                }
            }
        }
        if (data.getAccountNumber() != null) {
            query.append(" AND "
                    + database.getOwner()
                    + "."
                    + "ETORDER"
                    + "."
                    + "MerchantName"
                    + " = "
                    + database.getOwner()
                    + "."
                    + "ETSETORDER"
                    + "."
                    + "MerchantName"
                    + " AND "
                    + database.getOwner()
                    + "."
                    + "ETORDER"
                    + "."
                    + "OrderNumber"
                    + " = "
                    + database.getOwner()
                    + "."
                    + "ETSETORDER"
                    + "."
                    + "OrderNumber"
                    + " AND "
                    + "AccountNumber"
                    + " = '"
                    + escapeQuotes(data.getAccountNumber())
                    + "'");
        }
        // Sorting by order number fixes the row order, so the row that gets the preselected radio
        // button is the first order number in that sort.
        query.append(" ORDER BY "
                + database.getOwner()
                + "."
                + "ETORDER"
                + "."
                + "OrderNumber");

        // The result set is read completely while the page is built, so close can only come after
        // displayResultSearchOrders returns.
        displayResultSearchOrders(database.sqlQuery(query.toString()));
        database.close();
    }

    /**
     * Each row shows the order number and the state text found by using the stored CurrentState
     * code as an index into orderStates. It also shows the amount formatted by getGUIAmount from
     * Amount and its power-of-ten exponent, the currency text for the numeric code, and the
     * creation timestamp.
     */
    private void displayResultSearchOrders(ResultSet sqlRows) {
        HTMLPage page = new HTMLPage();

        page.StartPage();
        page.StartHead();
        page.Title("Payment Processing ResultSearchOrders");
        page.EndHead();
        page.StartBody("#ffffff");
        page.HeadingThree("Payment Processing Results of Order Search");
        page.Paragraph("All orders that meet the search criteria. You can select one to view all the activities associated with it.");

        page.StartForm(data.getFormAction());
        page.HiddenField("FORMNAME", THIS_FORM_NAME);
        page.HiddenField("DatabaseName", data.getDatabaseName());
        page.HiddenField("DatabaseOwner", data.getDatabaseOwner());
        page.HiddenField("DatabaseUID", data.getDatabaseUID());
        page.HiddenField("DatabasePassword", data.getDatabasePassword());
        page.HiddenField("MerchantNumber", data.getMerchantNumber());

        page.StartTable(1);
        page.StartTableRow();
        page.TableHeader("", "center", "middle", 20);
        page.TableHeader("Order#", "right", "middle", 80);
        page.TableHeader("State", "center", "middle", 120);
        page.TableHeader("Order Amount", "right", "middle", 120);
        page.TableHeader("Currency", "right", "middle", 80);
        page.TableHeader("Date|Time", "center", "middle", 200);
        page.EndTableRow();

        // selectSelector is 1 for the first row only and is reset to 0 right after, so exactly one
        // radio button, the first, starts checked.
        int selectSelector = 1;
        int rowCount = 0;
        // Any exception while reading a row ends the loop, for example a state code outside
        // orderStates or a null TimeCreated. The open row is then closed so the table markup stays
        // balanced, and rowCount still includes that partial row.
        try {
            while (sqlRows.next()) {
                rowCount++;
                page.StartTableRow();
                String orderNumber = sqlRows.getString("OrderNumber");

                page.TableData();
                page.RadioButton(SELECT_ORDERNUMBER, orderNumber, selectSelector, 0);
                selectSelector = 0;
                page.EndTableData();

                page.TableData(orderNumber, "right", "middle");
                page.TableData(orderStates[sqlRows.getInt("CurrentState")], "center", "middle");
                page.TableData(
                        getGUIAmount(
                                sqlRows.getInt("Amount"),
                                sqlRows.getInt("AmountExp10")),
                        "right", "middle");
                page.TableData(
                        getCurrencyText(
                                new Integer(sqlRows.getShort("Currency")).toString()),
                        "center", "middle");
                page.TableData(sqlRows.getTimestamp("TimeCreated").toString(), "center", "middle");

                page.EndTableRow();
            }
        } catch (Exception e) {
            page.EndTableRow();
        }
        page.TableCaption("<B>"
                .concat(new Integer(rowCount).toString()).concat(" Matching Orders</B>"), "Bottom");
        page.EndTable();
        page.Paragraph();

        page.StartTable(0);
        page.StartTableRow("right", "bottom");
        // Show Details is offered only when at least one row was listed, since process then reads
        // the selected order number.
        if (rowCount > 0) {
            page.TableData();
            page.SubmitButton(ACTION_SHOWDETAILS, "Show Details");
            page.EndTableData();
        }
        page.TableData();
        page.SubmitButton(ACTION_MAINMENU, "Return to Main Menu");
        page.EndTableData();
        page.EndTableRow();
        page.EndTable();

        page.EndForm();
        page.EndBody();
        page.EndPage();
    }
}
