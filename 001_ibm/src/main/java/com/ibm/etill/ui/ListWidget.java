package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a common HTML generator for lists of PSObjects e.g. orders.
 *
 */
public class ListWidget extends HtmlWidget {
   
   protected Screen screen;
   protected Vector objects;
   protected Address address;
   protected boolean isSelectable;
   protected Vector buttons;

   /** 
   *Get Copyright
   */
   private static String Copyright() {return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";}

   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this
    * widget.
    * @param screen the PSPL screen to build the form with.
    * @param objects a <code>Vector</code> of <code>PSObject</code>s
    * to display in this form. Note: it is required that objects in this Vector
    * be of the same class e.g. Orders, Prices.
    */
   public ListWidget(Handler handler, Screen screen, Vector objects) {
	   this(handler, screen, objects, null, false);
   }

   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this
    * widget.
    * @param screen the PSPL screen to build the form with.
    * @param objects a <code>Vector</code> of <code>PSObject</code>s
    * to display in this form. Note: it is required that objects in this Vector
    * be of the same class e.g. Orders, Prices.
    */
   public ListWidget(Handler handler, Screen screen, Vector objects, boolean isSelectable) {
	   this(handler, screen, objects, null, isSelectable);
   }

   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this
    * widget.
    * @param screen the PSPL screen to build the form with.
    * @param objects a <code>Vector</code> of <code>PSObject</code>s
    * to display in this form. Note: it is required that objects in this Vector
    * be of the same class e.g. Orders, Prices.
    * @param address the address used to check the state of the
    * "select all" box.
    */
   public ListWidget(Handler handler, Screen screen, Vector objects, Address address, boolean isSelectable) {
	   super(handler);
	   this.screen = screen;
	   this.objects = objects;
	   this.address = address;
	   this.isSelectable = isSelectable;
	   this.buttons = new Vector();
   }
   
   public void addButton(Action button) {
	   buttons.addElement(button);
   }

   public String toHtml() {
      // short circuit if no Objects in the list
      if(objects == null || objects.size() == 0) {
         String emptyList = screen.getEmptyList();
         if(emptyList != null) {
            html.append(getParagraph(emptyList));
         }
      } else {
         doListHeader();
      
         // generate list of columns and headers depending on roles
         Vector columns = screen.getColumnFields(handler.getRole());
      
         html.append(getStartOuterTable());
         html.append(getStartTable(null, 0, 1, 2, "list"));
      
         doListHeadings(columns);
         boolean alternateRow = false;
         // loop through the PSObject list building up the table rows
         Enumeration e = objects.elements();
         while(e.hasMoreElements()) {
            PSObject object = (PSObject) e.nextElement();
            doListRow(columns, object, alternateRow);
            // Alternating flag drives the list_row1 / list_row2 row styles.
            alternateRow = !alternateRow;
         }
         html.append(getEndTable());
         html.append(getEndOuterTable());
      
         // The select-all script is emitted only when checkboxes are drawn, so it has boxes to act
         // on.
         if (isSelectable) {
        	 html.append(getJavaScriptToSelectAll());
         }
      
         doListTrailer();
      }
      
      doButtons(buttons);
      
      return html.toString();
   }
   
   /**
    * This is provided for sub-classes only. The default implementation
    * displays the Screen's header in a paragraph.
    */
   protected void doListHeader() {
      String header = screen.getHeader();
      if (header != null) {
         html.append(getParagraph(header));
      }
   }

	protected void doListHeadings(Vector columns) 
	{
		html.append(getStartTableRow(null, null, "list_roles"));

		// header check box is checked if the address carries the "checkAllBox" parameter
		if (isSelectable) 
		{
			// The header box is pre-checked only when the current address carries a checkAllBox
			// parameter.
			boolean allboxSelected = address != null && address.getParameter("checkAllBox") != null;
			html.append(getTableHeader(null, getHeaderCheckBox(allboxSelected), "left", "top", null, 1, "list_check"));
		}
		
		Vector psplSortFields = screen.getSortFields(handler.getRole());
		int iteration = 0;
		
		for (Enumeration e = columns.elements(); e.hasMoreElements();) 
		{
			Field field = (Field) e.nextElement();
			String fieldName = null;
			// Only columns the PSPL marks sortable become links that re-request the current
			// address sorted by that field.
			if (psplSortFields.contains(field)) 
			{
				Address sortAddress = new Address(handler.getAddress(), true);
				sortAddress.setSortField(field.getFieldID());
				fieldName = getLink(field.getName(), sortAddress.getURI(), null, null, "list_header");
			} 
			else 
			{
				fieldName = field.getName();
			}
			
			// Header ids "t0", "t1" and so on match the ids given to row cells in the same column
			// order.
			html.append(getTableHeader("t" + Integer.toString(iteration),
									   fieldName,
									   field.getColumnJustification(),
									   "top",
									   field.getColumnWidth(), 1, "list_header"));
			iteration++;
		}

		doMoreListHeadings(columns);
		html.append(getEndTableRow());
	}



   /**
    * This is provided for subclasses only.  The default implementation
    * does nothing.
    * @param columns a Vector of Screen Fields indicating columns to display.
    */
   protected void doMoreListHeadings(Vector columns) {
   }

	protected void doListRow(Vector columns, PSObject object, boolean alternateRow) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("MPFUI", "ListWidget.doListRow");
		}
		html.append(getStartTableRow(null, null, alternateRow ? "list_row2" : "list_row1"));

		if (isSelectable)
		{
			html.append(	getTableData(null, getCheckBox( Address.getCheckBoxName(screen, object),
														    handler.getAddress().isSelected(screen, object),
														    true	// include onClick event script
															),
										null, null, null, 1, false, "list_check"	)	);
		}
		
		int iteration = 0;
		for (Enumeration f = columns.elements(); f.hasMoreElements();) 
		{
			Field field = (Field) f.nextElement();
			object.getProperty(field.getFieldID());

			String value = getDisplayString(field, object);
			
			// Type 17 values get their spaces converted after formatting so their spacing shows in
			// HTML.
			if (field.getType() == 17) 
			{
				value = convertSpaces(value);
			}

			if (field.isLinkField()) 
			{
				Address linkAddress = handler.createDetailsAddress(field, object);
				// A null display value still gets a "-" link so the details page stays reachable.
				if (linkAddress != null)
					value = getLink(value != null ? value : "-", linkAddress.getURI(), null, null, null);
			}

			html.append(getTableData("t" + Integer.toString(iteration),
									 value != null ? value : "-",
									 field.getColumnJustification(), "top", 
									 null, 1, false, "list_info1"	)	);
			iteration++;
		}
		
		doMoreListRow(columns, object);

		
		html.append(getEndTableRow());
		
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPFUI", "ListWidget.doListRow");
		}
	}


   /**
    * This is provided for subclasses only.  The default implementation
    * does nothing.
    * @param fields a Vector of Screen Fields indicating columns to display.
    * @param object the PSObject displayed in this row.
    */
   protected void doMoreListRow(Vector fields, PSObject object) {
   }

   protected void doListTrailer() {
      String trailer = screen.getTrailer();
      if (trailer != null) {
         html.append(getParagraph(trailer));
      }
   }
   
   protected void doButtons(Vector buttons) {
	   if (buttons.size() > 0) {
		   ButtonWidget buttonWidget = new ButtonWidget(handler, buttons);
		   html.append(buttonWidget.toHtml());
	   }
   }
   
   
}
