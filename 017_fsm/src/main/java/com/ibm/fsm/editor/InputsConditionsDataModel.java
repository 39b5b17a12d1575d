/*
 * Swing table model that shows three things for each row held by FSMTableController: the row's
 * input name, the condition name of its first condition-value pair, and that pair's value as "T"
 * or "F". getValueAt reads the FMRow objects by index from getRows(). setValueAt writes edits back
 * into those same FMRow objects, adding, replacing or deleting the first pair. isCellEditable
 * remembers the last cell it was asked about, so a cell is editable only on a second request in
 * succession. The value column also needs a non-blank condition name, which it reads through
 * getValueAt.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMCondValue;
import com.ibm.fsm.datamodel.FMCondition;
import com.ibm.fsm.datamodel.FMInput;
import com.ibm.fsm.datamodel.FMRow;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class InputsConditionsDataModel extends AbstractTableModel
{
    private int _numberOfCols=3;
    FSMTableController _fsmTableController;
    /**
     * Row and column of the last cell isCellEditable was asked about, stored as Point(row,
     * column); it is null until the first call.
     */
    private Point _clickedCell = null;
    private int _clickedCount = 1;

    public InputsConditionsDataModel(FSMTableController aFSMTableController)
    {
        this._fsmTableController=aFSMTableController;
    }

    public int getColumnCount()
    {
        return 0;
    }

    public int getRowCount()
    {
        // The row count is taken from the controller on every call, so rows added or removed there
        // show up here.
        return this._fsmTableController.numberOfRows();
    }

    /**
     * Returns the input name, the condition name or the condition value ("T"/"F"),
     * or a single blank when there is nothing to show
     */
    public Object getValueAt(int rowindex, int columnindex)
    {
		// The single blank is returned for an index past the end and for rows without
		// condition-value pairs; isCellEditable and setValueAt compare against this same " "
		// string.
		String value = " ";
		FMRow fmRow = null;
		Vector rows = _fsmTableController.getRows();
		// The size check leaves fmRow null for an index past the end, so rows.elementAt is never
		// called with that index.
		if (rows != null && rows.size()>rowindex)
			fmRow = (FMRow)rows.elementAt(rowindex);

		FMCondValue fmCondValue = null;
		if (fmRow != null && columnindex == 0)
		{
			value = fmRow.GetInput().GetName();
		}
		else if (columnindex == 1)
		{
			// condition name
			if (fmRow.HasCVPs())
			{
				// Only the first pair from the enumeration is shown, so a row with several pairs
				// displays just that one.
				Enumeration cvpEnum = fmRow.GetCVPEnumeration();
				fmCondValue = (FMCondValue)cvpEnum.nextElement();

				if(fmCondValue != null) {
					value = fmCondValue.GetCondition().GetName();
				}
			}
		}
		else if (columnindex == 2)
		{
			if (fmRow.HasCVPs())
			{
				Enumeration cvpEnum = fmRow.GetCVPEnumeration();
				fmCondValue = (FMCondValue)cvpEnum.nextElement();

				if(fmCondValue != null) {
					if (fmCondValue.GetValue())
						value = "T";
					else
						value ="F";
				}
			}
		}
		return value;
    }

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		Enumeration condEnum = null;

		// Vector.elementAt throws if rowIndex is out of range, so callers must pass an existing
		// row.
		FMRow currentRow = (FMRow)_fsmTableController.getRows().elementAt(rowIndex);

		if (columnIndex == 0)
		{  // Input
			// The edited text is treated as an input name and resolved through the controller
			// against the project's input vector.
			FMInput fmInput = (FMInput)_fsmTableController.getItem((String)aValue, _fsmTableController.getFSMProject().GetInputVector());
			currentRow.SetInput((FMInput)fmInput);
		}
		else if (columnIndex == 1)
		{  // Condition
			if(currentRow.HasCVPs()) {
				Enumeration cvpEnum = currentRow.GetCVPEnumeration();
				FMCondValue fmCondValue = (FMCondValue)cvpEnum.nextElement();

				// Choosing the blank entry deletes the first pair, which is identified by its
				// condition's name.
				if( ((String)aValue).equals(" ")) {
					// Delete CondVal pair
					currentRow.DeleteConditionValuePair(fmCondValue.GetCondition().GetName());
				}
				else {
					FMCondition fmCond = null;
					int breakWhileLoop = 1;
					fmCond = null;

					// Replace fm condition in CondValue pair
					condEnum = _fsmTableController.getFSMProject().GetConditionEnumeration();
					// The loop stops at the first condition whose name equals the text and resets
					// that pair's value to true; if no name matches, the pair is left unchanged.
					while (condEnum.hasMoreElements() && breakWhileLoop != 0)	{
						fmCond = (FMCondition)condEnum.nextElement();
						if ( ((String)aValue).equals(fmCond.GetName()) ){
							fmCondValue.SetCondition(fmCond);
							fmCondValue.SetValue(true);
							breakWhileLoop = 0;
						}
					}
				}
			}
			else {
				FMCondition fmCond = null;
				int breakWhileLoop = 1;
				fmCond = null;

				condEnum = _fsmTableController.getFSMProject().GetConditionEnumeration();
				// On a row with no pairs, a matching name adds a new pair with value true; if
				// nothing matches, nothing is added.
				while (condEnum.hasMoreElements() && breakWhileLoop != 0)	{
					fmCond = (FMCondition)condEnum.nextElement();
					if ( ((String)aValue).equals(fmCond.GetName()) ){
						currentRow.AddConditionValuePair(fmCond,true);
						breakWhileLoop = 0;
					}
				}
			}
		}
		else if (columnIndex == 2)
		{	// conditions CVPs

			// Without a pair there is nothing to set, so a value edit on such a row is dropped;
			// any text other than "T" stores false.
			if(currentRow.HasCVPs()) {
				Enumeration cvpEnum = currentRow.GetCVPEnumeration();
				FMCondValue fmCondValue = (FMCondValue)cvpEnum.nextElement();

				if( ((String)aValue).equals("T"))
					fmCondValue.SetValue(true);
				else
					fmCondValue.SetValue(false);
			}
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// a cell becomes editable only when it is clicked a second time in a row
		Point currentCell = new Point(rowIndex, columnIndex);
		// For example, the first call for (2,1) stores it and returns false, and a second call for
		// (2,1) reaches the checks; _clickedCell is not reset afterwards, so repeated calls stay
		// true until another cell is asked about.
		if (_clickedCell != null && _clickedCell.equals(currentCell)) {
			if (columnIndex == 1) { // inputs conditions columns
				// The condition column is editable only when the project has at least one
				// condition to pick.
				if (_fsmTableController.getFSMProject().NumberOfConditions() == 0) {
					return false;
				}
			}
			else if (columnIndex == 2) { // inputs values columns
				// A blank condition name means the row has no pair, so there is no value to edit.
				String value = (String)getValueAt(rowIndex, 1);
				if (value.equals(" "))
					return false;
			}
			return true;
		}
		_clickedCell = currentCell;
		return false;
	}
}
