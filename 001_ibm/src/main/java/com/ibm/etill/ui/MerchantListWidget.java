package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An <code>MerchantListWidget</code> contains list of merchants defined in the framework.
 */
public class MerchantListWidget extends ListWidget implements UIConstants {
	
  private Field mNumField;
	private Field mNameField;
	private Hashtable cassettesTable;
	private Vector cassettes;
	
  private static String Copyright() {
  	return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved." + 
  	  "   US Government Users Restricted Rights - Use, duplication or " +
  	  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
  }
	
	/**
	 * Creates a new <code>MerchantListWidget</code>.
	 *
	 * @param handler			the current <code>Handler</code>.
	 * @param screen			the <code>Screen</code> for this widget.
	 * @param merchants			the list of merchant <code>PSObject</code>s.
	 * @param cassettes			the cassette names shown as columns.
	 * @param cassettesTable		the merchant cassette settings per cassette name,
	 * keyed by merchant number.
	 */
	public MerchantListWidget(
		Handler handler, 
		Screen screen, 
		Vector merchants,
		Vector cassettes,
		Hashtable cassettesTable) {

	  super(handler, screen, merchants, handler.getAddress(),
      handler.getRole().equals("psadmin"));
	  this.cassettes = cassettes;
	  this.cassettesTable = cassettesTable;
	  mNameField = screen.getField("merchantName", handler.getRole());  
 	  mNumField = screen.getField("merchantNumber", handler.getRole());
	}
		
	/** Refines method defined in the superclass. */
	protected void doMoreListHeadings(Vector columns) {
		int iteration = 0;
		// Column ids are "m" plus the cassette's position, so "m0" is the first cassette; rows
		// must walk the same vector in the same order.
		Enumeration e = cassettes.elements();
		while (e.hasMoreElements()) {
			html.append(getTableHeader(
				("m" + Integer.toString(iteration)), 
				(String)e.nextElement(),
				"center", "top", null, 1,
				"list_header"));
			iteration++;
		}
	}

	/** Refines method defined in the superclass. */
	protected void doMoreListRow(Vector columns, PSObject object) {
		// Looked up again from the screen rather than taken from the field set in the constructor.
		Field mNumField = screen.getField("merchantNumber", handler.getRole());  
		String merchantNumber = (String)object.getPropertyValue(mNumField.getFieldID());
		int iteration = 0;
		Enumeration e = cassettes.elements();
		while (e.hasMoreElements()) {
			String cassetteName = (String)e.nextElement();
			// Two-level lookup: cassette name gives a table keyed by merchant number. A missing
			// cassette or merchant leaves the cell blank.
			Hashtable mcs = (Hashtable)cassettesTable.get(cassetteName);
			PSMerchantCassetteSettings mc = mcs == null ? null : 
				(PSMerchantCassetteSettings)mcs.get(merchantNumber);
			String icon = "";
			if (mc != null) {
				icon = handler.getCassetteIcon(mc);
	  		Address linkAddress = new Address("MerchantCassettes");
    		linkAddress.addParameter("cassette", mc.getCassetteName());                                        
    		linkAddress.addParameter("merchantNumber", mc.getMerchantNumber()); 
				// The icon becomes a link to this merchant's settings page for that cassette.
				icon = getLink(icon, linkAddress.getURI(), null, null); 
			} else
				icon = "&nbsp;";
			html.append(getTableData(				
				("m" + Integer.toString(iteration)),
				icon, "center", "top"));
			iteration++;
		}
	}
}
