/*
 * Renders an HTML details form for one screen definition as a four-column table of field rows,
 * followed by a row of action buttons. The constructor copies the screen's basic and advanced
 * group lists. When an object is given, it moves groups between those lists according to the
 * display mode of the object's matching property. toHtml picks one list, may write links that
 * switch between basic and advanced, and calls body; body hands each visible field to doField.
 * doField settles the field's display type and dispatches on its type to a reader that builds a
 * value or option list and ends in the six-argument doField, which writes the row. Values are
 * taken from the address first, then the object, then the field default, and all output is
 * appended to the inherited html buffer.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.FieldGroup;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Collator;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DetailsWidget extends HtmlWidget implements UIConstants {
	/**
	 * Supplies the group lists and screen ID, and is passed back to the handler to build the
	 * basic/advanced switch addresses.
	 */
	protected Screen     screen;
	protected String     screenID;
	/**
	 * Chooses which group list is rendered; toHtml may flip it when the requested list is empty.
	 */
	protected boolean    displayAdvanced;
	/**
	 * When true, each password field is followed by a second "vp_" input for confirmation; the
	 * constructor sets it to true.
	 */
	protected boolean verify;
	/**
	 * Action entries collected by addButton and rendered by doButtons after the last group.
	 */
	protected Vector     buttons;
	/**
	 * The instance whose properties supply the field values and override the screen's names,
	 * required flags, help and display types; null renders a form for a new object.
	 */
	protected PSObject   object;
	/**
	 * When non-null, its field values are consulted before the object or the defaults by every
	 * field reader, so values it carries replace stored ones.
	 */
	protected Address address;

	/**
	 * Copies of the screen's vectors (Vector.clone is a shallow copy), so moving groups between
	 * them leaves the screen's own lists unchanged.
	 */
	protected Vector basicGroups;
	protected Vector advancedGroups;

	private static String Copyright() {
		return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";
	}

	/**
	 * Form without an object or address, starting in basic mode.
	 */
	public DetailsWidget(Handler handler, Screen screen) throws PsplException {
		this(handler, screen, null, false, null);
	}

	public DetailsWidget(Handler handler, Screen screen, Address address) throws PsplException {
		this(handler, screen, null, false, address);
	}

	public DetailsWidget(Handler handler, Screen screen, PSObject object, boolean displayAdvanced) throws PsplException {
		this(handler, screen, object, displayAdvanced, null);
	}

	/**
	 * All other constructors delegate here; screen must not be null because its ID and group lists
	 * are read at once.
	 */
	public DetailsWidget(Handler handler, Screen screen, PSObject object, boolean displayAdvanced, Address address) throws PsplException {
		super(handler);

		this.screen = screen;
		this.displayAdvanced = displayAdvanced;
		this.object = object;
		this.address = address;

		screenID = screen.getScreenID();

		basicGroups = (Vector) (screen.getBasicGroups().clone());
		advancedGroups = (Vector) (screen.getAdvancedGroups().clone());

		buttons = new Vector();

		// Both loops enumerate the screen's original vectors rather than the copies being edited,
		// so removeElement never shifts the enumeration underneath them. A basic group moved to
		// advanced by the first loop is not seen by the second, which walks only the screen's
		// advanced list. Groups with no matching property stay where the screen put them.
		if (object != null) {
			// move field groups between the basic and advanced lists based on the display mode
			// of the object's property for the group
			Enumeration e;

			// move basic groups whose property is marked ADVANCED to the advanced group vector
			for (e = screen.getBasicGroups().elements(); e.hasMoreElements(); ) {
				FieldGroup group = (FieldGroup) e.nextElement();
				PSProperty gTypeObj = object.getProperty(group.getGroupID());

				if ((gTypeObj != null) && (gTypeObj.getDisplayMode() == PSProperty.ADVANCED)) {
					basicGroups.removeElement(group);
					advancedGroups.addElement(group);
				}
			}

			// move advanced groups whose property is marked BASIC to the basic group vector
			for (e = screen.getAdvancedGroups().elements(); e.hasMoreElements(); ) {
				FieldGroup group = (FieldGroup) e.nextElement();
				PSProperty gTypeObj = object.getProperty(group.getGroupID());

				if ((gTypeObj != null) && (gTypeObj.getDisplayMode() == PSProperty.BASIC)) {
					advancedGroups.removeElement(group);
					basicGroups.addElement(group);
				}
			}
		}
		// Stays true unless setVerify(false) is called before toHtml.
		verify = true;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public void addButton(Action button) {
		buttons.addElement(button);
	}

	/**
	 * Builds the whole form into html and returns it; throws UIException when the screen has no
	 * groups in either list.
	 */
	public String toHtml() {
		String details;
		boolean containsBasic;
		boolean containsAdvanced;

		containsBasic = !basicGroups.isEmpty();
		containsAdvanced = !advancedGroups.isEmpty();

		if (!containsBasic && !containsAdvanced)
			throw new UIException("There are no settings for screen " + screenID + ".");

		// The two checks fall back to whichever list has groups: a basic request on a screen with
		// only advanced groups becomes advanced, and the reverse becomes basic. Both lists cannot
		// be empty here because of the exception above.
		if (!displayAdvanced && !containsBasic)
			displayAdvanced = true;
		if (displayAdvanced && !containsAdvanced)
			displayAdvanced = false;

		// display basic/advanced switch links if there is a (non-null) object/instance and both basic and advanced settings
		if (containsBasic && containsAdvanced && object != null) {
			StringBuffer sb = new StringBuffer("[ ");

			if (displayAdvanced) {
				Address basicAddress = handler.createDetailsAddress(screen, object);
				basicAddress.addParameter("advanced", "0");
				basicAddress.addParameter("screenID", screen.getScreenID());

				sb.append(getLink(handler.getMessageString("IDISPBAS"), basicAddress.getURI(), null, null));
				sb.append(" | ");
				sb.append(getBold(handler.getMessageString("IDISPADV")));
			} else {
				sb.append(getBold(handler.getMessageString("IDISPBAS")));
				sb.append(" | ");
				Address advancedAddress = handler.createDetailsAddress(screen, object);
				advancedAddress.addParameter("advanced", "1");
				advancedAddress.addParameter("screenID", screen.getScreenID());

				sb.append(getLink(handler.getMessageString("IDISPADV"), advancedAddress.getURI(), null, null));
			}

			sb.append(" ]");

			html.append(getParagraph(sb.toString()));
		}

		// Buttons are written inside the same table as the fields so that their 2+2 column spans
		// line up with the four cells of each field row.
		html.append(getStartTable("100%", 0, 1, 2));
		body(displayAdvanced);
		doButtons(buttons);
		html.append(getEndTable());

		details = html.toString();

		return details;
	}

	/**
	 * Writes every group of the chosen list that has at least one visible field for the handler's
	 * role, then a spacer row after each group.
	 */
	protected void body(boolean displayAdvanced) {
		Vector groups = (displayAdvanced) ? advancedGroups : basicGroups;

		for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
			boolean groupIsHidden = true;
			FieldGroup group = (FieldGroup) e.nextElement();

			// a group is shown if at least one of its fields is not hidden
			for (Enumeration f = group.getFields(handler.getRole()); f.hasMoreElements(); ) {
				Field field = (Field) f.nextElement();

				// A field is visible if the object's property for it is present and not hidden;
				// without such a property, the field's own display type decides, where 3 means
				// hidden.
				if (object != null) {
					PSProperty prop = object.getProperty(field.getFieldID());

					if ((prop != null) && (prop.getDisplayType() != PSProperty.HIDDEN)) {
						groupIsHidden = false;

						break;
					} else if ((prop == null) && (field.getDisplayType() != 3)) {
						// without a property, the pspl display type (3 = hidden) decides
						groupIsHidden = false;

						break;
					}
				} else if (field.getDisplayType() != 3) {
					groupIsHidden = false;

					break;
				}
			}

			// Skipping here prevents a name or header row from being written for a group whose
			// fields would all produce no row.
			if (groupIsHidden)
				continue;

			html.append(group.getHtmlComment());

			doFieldGroupName(group);
			doFieldGroupHeader(group);

			// Fields are fetched again by role; doField writes nothing for fields whose resolved
			// display type is 3.
			for (Enumeration f = group.getFields(handler.getRole()); f.hasMoreElements(); ) {
				Field field = (Field) f.nextElement();

				html.append(field.getHtmlComment());
				doField(field, object);
			}

			doFieldGroupTrailer(group);

			// Spacer row spanning all four columns separates consecutive groups.
			html.append(getStartTableRow());
			html.append(getTableData(null, getLineBreak(), "left", "top", "100%", 4));
			html.append(getEndTableRow());
		}
	}


	/**
	 * Writes the group's name as a header row spanning four columns with style class "fgname"; a
	 * null name writes nothing.
	 */
	protected void doFieldGroupName(FieldGroup group) {
		String groupName = group.getName();

		if (groupName != null) {
			html.append(getStartTableRow());
			html.append(getTableHeader(null, group.getName(), null, null, "100%", 4, "fgname"));
			html.append(getEndTableRow());
		}
	}

	/**
	 * Writes the group's header text as a full-width data row; nothing is written for a null
	 * header.
	 */
	protected void doFieldGroupHeader(FieldGroup group) {
		String groupHeader = group.getHeader();

		if (groupHeader != null) {
			html.append(getStartTableRow());
			html.append(getTableData(null, groupHeader, "left", "top", "100%", 4));
			html.append(getEndTableRow());
		}
	}

	/**
	 * Writes the trailer as a paragraph inside its own row; a null trailer writes nothing.
	 */
	protected void doFieldGroupTrailer(FieldGroup group) {
		String trailer = group.getTrailer();

		if (trailer != null) {
			html.append(getStartTableRow());
			html.append(getParagraph(trailer));
			html.append(getEndTableRow());
		}
	}

	/**
	 * Resolves the effective display type, where a property's READWRITE, READONLY or HIDDEN
	 * replaces the screen's type and any other property value keeps it. Type 1 is read-only when
	 * an object exists and editable when creating one, so a type 1 field on an existing object
	 * goes to doReadOnlyField. Type 3 matches neither branch, so the field writes no row.
	 */
	protected void doField(Field field, PSObject object) {
		int     displayType = field.getDisplayType();

		// display types: 0 = read/write, 1 = editable only without an object, 2 = read only, 3 = hidden
		if (object != null) {
			PSProperty prop = object.getProperty(field.getFieldID());

			if (prop != null) {
				Integer dt = prop.getDisplayType();

				if ((dt != null) && dt.equals(PSProperty.READWRITE))
					displayType = 0;
				else if ((dt != null) && dt.equals(PSProperty.READONLY))
					displayType = 2;
				else if ((dt != null) && dt.equals(PSProperty.HIDDEN))
					displayType = 3;
			}
		}

		if ((displayType == 2) || ((displayType == 1) && (object != null)))
			doReadOnlyField(field, object);
		else if ((displayType == 0) || ((displayType == 1) && (object == null))) {
			// Dispatches on the field type; several types share the plain text input, types 2 and
			// 15 keep the screen's option order, type 3 sorts its options by name first, and any
			// type not listed is shown read-only.
			switch (field.getType()) {
				case 0:
					doTextField(field, object);
					break;

				case 1:
					doPasswordField(field, object);
					break;

				case 2:
					doListField(field, object, field.getOptions(handler.getRole()));
					break;

				case 3:
				{
					Vector options = field.getOptions(handler.getRole());

					sortOptions(options);
					doListField(field, object, options);
					break;
				}

				case 4:
					doBooleanField(field, object);
					break;

				case 5:
					doTextField(field, object);
					break;

				case 6:
					doTextField(field, object);
					break;

				case 9:
					doTextField(field, object);
					break;

				case 10:
					doCurrencyField(field, object);
					break;

				case 11:
					doMerchantField(field, object);
					break;

				case 12:
					doCassetteField(field, object);
					break;

				case 14:
					doAccountField(field, object);
					break;

				case 15:
					doListField(field, object, field.getOptions(handler.getRole()));
					break;

				case 17:
					doTextField(field, object);
					break;

				default:
					doReadOnlyField(field, object);
					break;
			}
		}
	}

	/**
	 * Display value order is address field, then object value, then the request's own parameter
	 * for partial key fields of a new object, then the field default. A missing value shows as "-"
	 * and type 17 values have their spaces converted. The row is never marked required and has no
	 * short help.
	 */
	protected void doReadOnlyField(Field field, PSObject object) {
		String  displayString = null;

		if (address != null)
			displayString = encodeString(address.getField(field.getFieldID()));

		if (displayString == null) {
			if (object != null)
				displayString = getDisplayString(field, object);
			else if (field.isPartialKeyField())
				// a new object's form names the keys it is made under, which create takes from the address
				displayString = encodeString(handler.getAddress().getParameter(field.getFieldID()));
			else
				displayString = field.getDefaultValue();
		}

		if (displayString == null)
			displayString = "-";
		else if (field.getType() == 17)
			displayString = Html.convertSpaces(displayString);

		Pspl pspl = field.getScreen().getPspl();
		PSProperty prop = (object == null) ? null : object.getProperty(field.getFieldID());
		doField(field.getName(), prop, false, displayString, getFieldHelpLink(field, pspl.getHelpFile()), "");
	}

	/**
	 * Same lookup as the read-only case without the partial key step, falling back to an empty
	 * string, and rendered as a plain text input named "f_" plus the field ID.
	 */
	protected void doTextField(Field field, PSObject object) {
		String displayString = null;

		if (address != null)
			displayString = encodeString(address.getField(field.getFieldID()));

		if (displayString == null) {
			if (object != null)
				displayString = getDisplayString(field, object);
			else
				displayString = field.getDefaultValue();
		}
		if (displayString == null)
			displayString = "";
		doInputField(field, object, displayString, "f_" + field.getFieldID(), false, false);
	}

	/**
	 * The psadmin role gets every cassette; other roles get the cassettes of each of their
	 * merchants, deduplicated by cassette name with the first seen kept. Any exception is traced
	 * and the method returns, so no row is written for the field. Each option's ID and label are
	 * both the object's "cassette" property value.
	 */
	protected void doCassetteField(Field field, PSObject object) {
		Vector cassettes = new Vector();
		try {
			if (handler.getRole().equals("psadmin")) {
				cassettes = handler.getCassettes(null);
			} else {
				Vector merchantNumbers = handler.getMerchantNumbers();
				Vector tempVector = new Vector();
				Vector cassetteNames = new Vector();
				Enumeration e = merchantNumbers.elements();
				while(e.hasMoreElements()) {
					String merchantNumber = (String)e.nextElement();
					tempVector = handler.getMerchantCassettes(null, merchantNumber);
					Enumeration enum2 = tempVector.elements();
					while(enum2.hasMoreElements()) {
						PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings)enum2.nextElement();
						if(!cassetteNames.contains(merchantCassette.getCassetteName())) {
							cassettes.addElement(merchantCassette);
							cassetteNames.addElement(merchantCassette.getCassetteName());
						}
					}
				}
			}

		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter( sw));
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("MPFUI","Exception occurred while getting list of cassettes: " + sw.toString());
			return;
		}

		Vector options = new Vector();
		for (Enumeration e = cassettes.elements(); e.hasMoreElements();) {
			PSObject o = (PSObject) e.nextElement();
			String cassetteName = ((o.getPropertyValue("cassette")).toString());
			options.addElement(new Option(cassetteName, cassetteName, null, false, field ));
		}

		// sort the options by name
		sortOptions(options);

		doListField(field, object, options);
	}

	/**
	 * Builds a merchant list whose option IDs are merchant numbers and whose labels are encoded
	 * merchant names; a failed lookup is traced and writes no row.
	 */
	protected void doMerchantField(Field field, PSObject object) {

		Vector merchants = new Vector();
		try {
			if (handler.getRole().equals("psadmin")) {
				// check total number of merchants. If > 500, display merchant number
				// in text field.
				if(handler.getMerchantCount() > MAX_MERCHANTS) {
					String displayString = null;
					if (field != null && object != null) {
						PSProperty prop = object.getProperty(field.getFieldID());
						if(prop != null) {
							displayString = (String) prop.getValue();
						}
					} else if (field != null && address != null) {
						displayString = encodeString(address.getField(field.getFieldID()));
					}
					doInputField(field, object, displayString, "f_" + field.getFieldID(), false, false);
					return;
				}
				merchants = handler.getMerchants(null);
			} else {
				Vector merchantNumbers = handler.getMerchantNumbers();
				for (Enumeration e = merchantNumbers.elements(); e.hasMoreElements(); ) {
					PSMerchant merchant = handler.getMerchant((String)e.nextElement());
					merchants.addElement(merchant);
				}
			}
		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter( sw));
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI","Exception occurred while getting list of merchants: " + sw.toString());
			return;
		}

		Vector options = new Vector();
		for (Enumeration e = merchants.elements(); e.hasMoreElements();) {
			PSObject o = (PSObject) e.nextElement();
			String mNum = ((o.getPropertyValue("merchantNumber")).toString());
			Object mNameObj = o.getPropertyValue("merchantName");
			String mName = null;
			// A missing or blank merchant name is replaced by the I_MERCH_MSG message formatted
			// with the merchant number, so every option has a readable label.
			if (mNameObj == null || mNameObj.toString().trim().equals("")) {
				Object[] mArgs = {mNum};
				mName = handler.getMessageString("I_MERCH_MSG", mArgs);
			} else {
				mName = mNameObj.toString();
			}
			options.addElement(new Option(mNum, encodeString(mName), null, false, field));
		}

		// sort the options by name
		sortOptions(options);

		doListField(field, object, options);
	}

	/**
	 * Builds one option per merchant account; psadmin above MAX_MERCHANTS gets a plain text field
	 * instead, and a failed account lookup is traced and writes no row.
	 */
	protected void doAccountField(Field field, PSObject object) {
		Vector accounts = new Vector();
		try {
			if (handler.getRole().equals("psadmin")) {
				// check total number of merchants. If > 500, use a plain text field.
				if(handler.getMerchantCount() > MAX_MERCHANTS) {
					doTextField(field, object);
					return;
				}
				accounts = handler.getAccounts(null, null, null);
			} else {
				Vector merchantNumbers = handler.getMerchantNumbers();
				Vector tempVector = new Vector();
				for (Enumeration e = merchantNumbers.elements(); e.hasMoreElements(); ) {
					tempVector = handler.getAccounts(null, (String)e.nextElement(),null);
					Enumeration enum2 = tempVector.elements();
					while(enum2.hasMoreElements()) {
						accounts.addElement(enum2.nextElement());
					}
				}
			}
		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter( sw));
			if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI","Exception occurred while getting list of accounts: " + sw.toString());
			return;
		}

		Vector options = new Vector();
		for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
			UIMerchantAccount account = (UIMerchantAccount) e.nextElement();

			String aNum = account.getMerchantAccountNumber();
			String mNum = account.getMerchantNumber();

			String aName = account.getMerchantAccountTitle();

			String cName = account.getCassetteName();

			if (aName == null || aName.trim().equals("")) {
				Object [] aArgs = {mNum, aNum};
				aName = handler.getMessageString("I_ACCOUNT_MSG", aArgs);
			}

			// The option ID joins cassette, merchant and account with backslashes; cassette "C",
			// merchant "42" and account "7" give "C\42\7" and the label "C - <merchant> -
			// <account>". If the merchant lookup throws, the label silently stays "C - <account>".
			String optionID = cName + "\\" + mNum + "\\" + aNum;

			String optionName = cName + " - " + aName;

			try {
				PSMerchant merchant = handler.getMerchant(mNum);
				String mName = merchant.getMerchantTitle();
				if (mName == null || mName.trim().equals("")) {
					Object[] mArgs = {mNum};
					mName = handler.getMessageString("I_MERCH_MSG", mArgs);
				}
				optionName = cName + " - " + mName + " - " + aName;
			} catch (Exception except) {}

			options.addElement(new Option(optionID, encodeString(optionName), null, false, field ));
		}

		// sort the options by name
		sortOptions(options);

		doListField(field, object, options);
	}

	/**
	 * Takes the options of the "currency" field on the payment Pspl's "currency" screen and sorts
	 * them by name. It then drops any option whose name parses as a Java short, so "123" is
	 * dropped and a named currency is kept. A numeric name outside -32768 to 32767 fails the parse
	 * and is therefore kept.
	 */
	protected void doCurrencyField(Field field, PSObject object) {
		Pspl paymentPspl = handler.getPspl("payment");
		Screen currencyScreen = paymentPspl.getScreen("currency", handler.getRole());
		Field currencyField = currencyScreen.getField("currency", handler.getRole());
		Vector options = currencyField.getOptions(handler.getRole());

		sortOptions(options);

		Vector presentableOptions = new Vector();

		// skip options whose name is only a number
		for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
			Option option = (Option) e.nextElement();
			String optionName = option.getName();

			try {
				Short.parseShort(optionName);
			} catch (NumberFormatException nfe) {
				presentableOptions.addElement(option);
			}
		}

		doListField(field, object, presentableOptions);
	}

	/**
	 * Current values come from all of the address's values for the field, else from the object
	 * property, used as-is when it is a Vector and otherwise wrapped as its string, else none.
	 * With neither address nor object, each option's default flag decides selection; otherwise an
	 * option is selected when its ID is among the values.
	 */
	protected void doListField(Field field, PSObject object, Vector options) {
		Vector fieldValues = new Vector();

		if (address != null)
			fieldValues = address.getFields(field.getFieldID());
		else if (object != null) {
			Object obj = object.getPropertyValue(field.getFieldID());

			if (obj instanceof Vector)
				fieldValues = (Vector) obj;
			else if (obj != null) {
				fieldValues = new Vector();
				fieldValues.addElement(obj.toString());
			}
		}

		boolean displayList = field.isDisplayList();

		StringBuffer selectHtml = new StringBuffer();

		// Merchant fields (type 11) always use a select. An optional single-value select gets a
		// blank first option so that no value is forced.
		if (displayList || field.getType() == 11) {
			selectHtml.append(getStartSelector("f_" + field.getFieldID(), field.getPreferredHeight(), field.isMultipleValues()));

			if (!field.isRequired() && !field.isMultipleValues())
				selectHtml.append(getOption("", "", false));

			for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
				Option o = (Option) e.nextElement();
				boolean selected = (address == null && object == null) ? o.isDefault() :
					fieldValues.contains(o.getOptionID());

				// a single merchant field value may hold a comma-separated list of selected merchants
				if ((field.getType() == 11) &&
					(object != null) && (fieldValues.size() == 1)) {
					selected = false;
					StringTokenizer st = new StringTokenizer((String) fieldValues.firstElement(), ",", false);
					while (st.hasMoreTokens() && !selected) {
						String str = st.nextToken().trim();
						if (str.equals(o.getOptionID()))
							selected = true;
					}
				}

				selectHtml.append(o.getHtmlComment());
				selectHtml.append(getOption(o.getOptionID(), o.getName(), selected));
			}

			selectHtml.append(getEndSelector());
		} else {
			// do checkboxes or radio buttons

			if (field.isMultipleValues()) {
				// do checkboxes

				for (int i = 0, size = options.size(); i < size; i++) {
					Option o = (Option) options.elementAt(i);
					boolean selected = (address == null && object == null) ? o.isDefault() :
						fieldValues.contains(o.getOptionID());

					selectHtml.append(o.getHtmlComment());
					selectHtml.append(getCheckBox("f_" + field.getFieldID(), o.getOptionID(), o.getName(), selected));

					if (i < (size -1))
						selectHtml.append(Html.getLineBreak());
				}
			} else {
				// do radio buttons

				for (int i = 0, size = options.size(); i < size; i++) {
					Option o = (Option) options.elementAt(i);
					boolean selected = (address == null && object == null) ? o.isDefault() :
						fieldValues.contains(o.getOptionID());

					selectHtml.append(o.getHtmlComment());
					selectHtml.append(getRadioButton("f_" + field.getFieldID(), o.getOptionID(), o.getName(), selected));

					if (i < (size -1))
						selectHtml.append(Html.getLineBreak());
				}
			}
		}

		PSProperty prop = (object == null) ? null : object.getProperty(field.getFieldID());
		doField(field.getName(), prop, field.isRequired(), selectHtml.toString(), getFieldHelpLink(field, field.getScreen().getPspl().getHelpFile()), field.getShortHelp());
	}

	/**
	 * With an address, the box is checked whenever the field is present at all, since browsers do
	 * not submit unchecked boxes. With an object, it is checked for a Boolean true or the string
	 * "1". The box submits "1" when checked.
	 */
	protected void doBooleanField(Field field, PSObject object) {
		PSProperty prop = (object == null) ? null : object.getProperty(field.getFieldID());
		boolean selected = false;

		if (address != null)
			selected = (address.getField(field.getFieldID()) != null);
		else if (object != null && prop != null) {
			Object selectedObj = prop.getValue();

			selected = ((selectedObj instanceof Boolean) && ((Boolean) selectedObj).booleanValue()) ||
				((selectedObj instanceof String) && ((String) selectedObj).equals("1"));
		}

		String input = getCheckBox("f_" + field.getFieldID(), "1", "", selected);
		doField(field.getName(), prop, field.isRequired(), input, getFieldHelpLink(field, field.getScreen().getPspl().getHelpFile()), field.getShortHelp());
	}

	/**
	 * The main input takes the usual address, object, default order. When verify is set, the
	 * confirmation input is named "vp_" plus the field ID and is filled from the address's verify
	 * value. It is given no object, so property overrides such as the display name do not replace
	 * the verify label set in doInputField.
	 */
	protected void doPasswordField(Field field, PSObject object) {
		String displayString = null;
		String vpDisplayString = null;

		if (address != null) {
			displayString = encodeString(address.getField(field.getFieldID()));
			vpDisplayString = encodeString(address.getVerifyPassword(field.getFieldID()));
		}

		if (displayString == null) {
			if (object != null)
				displayString = getDisplayString(field, object);
			else
				displayString = field.getDefaultValue();
		}

		if (displayString == null)
			displayString = "";

		if (vpDisplayString == null)
			vpDisplayString = "";

		doInputField(field, object, displayString, "f_" + field.getFieldID(), true, false);

		if (verify)
			doInputField(field, null, vpDisplayString, "vp_" + field.getFieldID(), true, true);
	}

	/**
	 * Width and length rules: a property's display length replaces the field's maximum length. A
	 * missing width falls back to the maximum length, and any width is capped at 50. Example:
	 * maximum length 80 with no width gives width 50 and maximum length 80. Both may stay null.
	 */
	protected void doInputField(Field field, PSObject object, String value, String fieldID, boolean isPassword, boolean isVerifyPassword) {
		PSProperty prop = (object == null) ? null : object.getProperty(field.getFieldID());
		Integer    preferredWidth = field.getPreferredWidth();
		Integer    maximumLength =  field.getMaximumLength();

		// if there is a non-null PSProperty and its display length field is not null, use the latter
		if (prop != null) {
			Integer length = prop.getDisplayLength();

			if (length != null)
				maximumLength = length;
		}

		// maximum length and preferred width may be null
		if (preferredWidth == null)
			preferredWidth = maximumLength;
		if ((preferredWidth != null) && (preferredWidth.intValue() > 50))
			preferredWidth = new Integer(50);

		String shortHelp = field.getShortHelp();

		// When the screen gives no help, type 9 fields get a message showing a sample amount
		// formatted in the handler's number locale, and type 6 fields get one showing today's date
		// in its date locale.
		if ((field.getType() == 9) && ((shortHelp == null) || shortHelp.equals(""))) {
			CurrencyAmount curAmt = new CurrencyAmount(1234.56, (short)-2, handler.getNumberFormatLocale());
			Object[] numArgs = {curAmt.toString()};

			shortHelp = handler.getMessageString("IAMTEG", numArgs);
		} else if ((field.getType() == 6) && ((shortHelp == null) || shortHelp.equals(""))) {
			DateFormat df = Handler.getDateInstance(handler.getDateFormatLocale());
			Object[] dateArgs = {df.format(new Date())};

			shortHelp = handler.getMessageString("IDATEG", dateArgs);
		}

		// if this is verify password, change the fieldName to the PSPL verifyPassword field name
		String fieldName = field.getName();

		// The verify input's label and help come from the admin Pspl's "verifyPassword" screen and
		// field, when both exist for the role; otherwise it keeps the original field's name and
		// help.
		if (isVerifyPassword) {
			Pspl adminPspl = handler.getPspl("admin");
			Screen vpScreen = adminPspl.getScreen("verifyPassword", handler.getRole());

			if (vpScreen != null) {
				Field vpField = vpScreen.getField("verifyPassword" , handler.getRole());

				if (vpField != null) {
					fieldName = vpField.getName();
					shortHelp = vpField.getShortHelp();
				}
			}
		}

		String input = isPassword ? getPasswordField(fieldID, preferredWidth, maximumLength, value) :
			getTextField(fieldID, preferredWidth, maximumLength, value);

		Pspl pspl = field.getScreen().getPspl();
		doField(fieldName, prop, field.isRequired(), input, getFieldHelpLink(field, pspl.getHelpFile()), shortHelp);
	}

	/**
	 * Writes one four-cell row: name header at 30%, a red asterisk cell when required, the value
	 * at 40% and the short help at 40%. A non-null property display name, required flag or
	 * description replaces the passed name, flag or help.
	 */
	protected void doField(String fieldName, PSProperty prop, boolean isRequired, String fieldValue, String fieldHelpLink, String shortHelp) {
		String  actualFieldName = fieldName;
		boolean actualIsRequired = isRequired;
		String  actualShortHelp = shortHelp;

		if (prop != null) {
			if (prop.getDisplayName() != null)
				actualFieldName = prop.getDisplayName();
			if (prop.getRequired() != null)
				actualIsRequired = prop.getRequired().booleanValue();
			if (prop.getDisplayDescription() != null)
				actualShortHelp = prop.getDisplayDescription();
		}

		html.append(getStartTableRow());
		html.append(getTableHeader(null, actualFieldName, null, null, "30%", 1, "fieldname"));
		html.append(getTableData(null, actualIsRequired ? "<font color='red'>*</font>" : "", "right", "top", "16", 1));
		html.append(getTableData(null, fieldValue, "left", "top", "40%", 1));
		html.append(getTableData(null, (actualShortHelp != null) ? actualShortHelp : "", "left", "top", "40%", 1));
		html.append(getEndTableRow());
	}

	/**
	 * Writes nothing for an empty vector; otherwise an empty two-column cell followed by the
	 * button widget's HTML in the other two columns.
	 */
	protected void doButtons(Vector buttons) {
		if (buttons.size() > 0) {
			ButtonWidget buttonWidget = new ButtonWidget(handler, buttons);

			html.append(getStartTableRow());
			html.append(getTableData(null, "", "left", "top", null, 2));
			html.append(getTableData(null, buttonWidget.toHtml(), "left", "top", null, 2));
			html.append(getEndTableRow());
		}
	}

	// subclasses may override this to return a help link for the field
	// (the second parameter is the help file of the field's Pspl)
	protected String getFieldHelpLink(Field field, String psplHelpURI) {
		return "";
	}

	/**
	 * Sorts the options in place by name with a Collator for the handler's collator locale, so the
	 * order follows that locale's rules rather than character codes. Null or fewer than two
	 * options is left as it is.
	 */
	private void sortOptions(Vector options) {
		if (options == null || options.size() < 2) return;
		Collator collator = Collator.getInstance(handler.getCollatorLocale());

		sortOptions(options, collator, 0, options.size()-1);
	}

	/**
	 * Quicksort over positions lo to hi inclusive, using the first element as pivot and a
	 * hole-filling partition; when the scans meet, lo equals hi, which is the pivot's final slot.
	 * Trace for names B, A, C: C > B moves hi to 1, A is copied to slot 0, lo becomes 1 and B
	 * lands in slot 1. Ranges with fewer than two elements are not recursed into. Equal names stop
	 * both scans, so the sort is not stable.
	 */
	private void sortOptions(Vector options, Collator collator, int lo, int hi) {
		// quick sort by option name
		int origLo = lo;
		int origHi = hi;
		Option pivot = (Option) options.elementAt(lo);
		while (lo < hi) {
			while (lo < hi && collator.compare(((Option) options.elementAt(hi)).getName(), pivot.getName()) > 0)
				hi--;
			if (lo < hi) {
				options.setElementAt(options.elementAt(hi), lo);
				lo++;
			}

			while (lo < hi && collator.compare(((Option) options.elementAt(lo)).getName(), pivot.getName()) < 0)
				lo++;
			if (lo < hi) {
				options.setElementAt(options.elementAt(lo), hi);
				hi--;
			}
		}
		options.setElementAt(pivot, hi);
		if (origLo < hi-1)
			sortOptions(options, collator, origLo, hi-1);
		if (origHi > hi+1)
			sortOptions(options, collator, hi+1, origHi);
	}
}
