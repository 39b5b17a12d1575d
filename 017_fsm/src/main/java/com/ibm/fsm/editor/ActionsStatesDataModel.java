/*
 * Presents each state-machine row of the controller as two table rows, with one column per state.
 * The even row shows the cell's action and the odd row its next state. getValueAt and setValueAt
 * each find a row's cell by matching the cell's state name with the column's state name. An edit
 * either updates that cell, clears half of it, deletes it, or creates a new cell in column order.
 * isCellEditable makes a cell editable only on a second consecutive request for the same cell, and
 * it fills the controller's shared combo editor with action or state choices for that row.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMCell;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMMatrix;
import com.ibm.fsm.datamodel.FMRow;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table row r maps to controller row r/2, and r's parity picks action (even) or next state (odd).
 */
class ActionsStatesDataModel extends AbstractTableModel
{
    private FSMTableController _fsmTableController;

    /**
     * Holds state names in column order, and column c's state is the name at index c; the
     * controller's list of names can be swapped in with setStateColumnListNames.
     */
    public Vector _stateColumnListNames;
    /**
     * The cell whose edit most recently began, kept as (row, column).
     */
    private Point _currentCell=null;
    /**
     * Becomes true once a value is set or another cell is clicked, which lets isCellEditable start
     * an edit on a different cell.
     */
    private boolean _isCurrentCellFinished=false;
    /**
     * Holds the last cell passed to isCellEditable; a repeat request on it counts as a double
     * click.
     */
    private Point _clickedCell=null;
    private int _clickedCount=1;

    public ActionsStatesDataModel(FSMTableController controller)  { 
        _fsmTableController = controller; 
        _stateColumnListNames = _fsmTableController.getStateColumnListNames();
    }
    
    public int getColumnCount() { return _fsmTableController.numberOfColumns(); }
    /**
     * Doubled because each state-machine row takes two table rows, so 4 controller rows give 8
     * table rows.
     */
    public int getRowCount() { return _fsmTableController.numberOfRows()*2; }
    
    public Object getValueAt(int row, int column) 
    { 
        Vector rows= _fsmTableController.getRows();
        FMCell cellobj;
        FMItem stateobj;
        FMItem nstateobj;
        // Table row 5, for example, reads controller row 2, and since 5 is odd it yields the
        // next-state name.
        FMRow rowobj=(FMRow) rows.elementAt(row/2);
        Enumeration cellenum = rowobj.GetCellEnumeration();
        String sname=(String)_stateColumnListNames.elementAt(column);
        cellobj=null;
        stateobj=null;
        // Scans the row's cells until one's state name matches the column's name or the cells run
        // out; the match is checked again below because the scan can end on a non-matching last
        // cell.
        if(cellenum.hasMoreElements())
        {
            cellobj=(FMCell)cellenum.nextElement();
            stateobj=cellobj.GetState();
            while((!stateobj.GetName().equals(sname))&&cellenum.hasMoreElements())
            {
                cellobj=(FMCell)cellenum.nextElement();
                stateobj=cellobj.GetState();
            }
        }
        // A row with no cells, or none for this column's state, displays a single space.
        if( (stateobj!=null)&&(stateobj.GetName().equals(sname))) 
        {
            if(row%2==0)
            {
                FMAction actionobj;
                if((actionobj=cellobj.GetAction())==null)
                {
                    return " ";
                }
                else
                {
                    return actionobj.GetName();
                }
            }
            else
            {
                if((nstateobj=cellobj.GetNextState())==null)
                {
                    return " ";
                }
                else
                {
                    return nstateobj.GetName();
                }
            }
        }
        else
        {
            if(row%2==0)
            {
                return " ";
            }
            else
            {
                return " ";
            }
        }//fi
    }
    
    public void setValueAt(Object value, 
                           int    row, 
                           int    column) 
    { 
        // Any set, even a null one, ends the current edit so a double click on another cell can
        // start a new one.
        _isCurrentCellFinished = true;
        if(value!=null)
        {
            String sname=(String)_stateColumnListNames.elementAt(column);
            Vector rows= _fsmTableController.getRows();
            FMCell cellobj;
            FMCell newcellobj;
            FMItem stateobj;
            FMRow row_item=(FMRow) rows.elementAt(row/2);
            Enumeration cellenum = row_item.GetCellEnumeration();
            cellobj=null;
            stateobj=null;
            if(cellenum.hasMoreElements())
            {
                cellobj=(FMCell)cellenum.nextElement();
                stateobj=cellobj.GetState();
                while((!stateobj.GetName().equals(sname))&&cellenum.hasMoreElements())
                {
                    cellobj=(FMCell)cellenum.nextElement();
                    stateobj=cellobj.GetState();
                }
            }
            if( (stateobj!=null)&&(stateobj.GetName().equals(sname)))
            {
                // An even row edits the action: the first project action whose name equals the
                // value is attached.
                if(row%2==0)
                {
                    int i=0;
                    Vector actionlist=project().GetActionVector();
                    while(i<actionlist.size())
                    {
                        if(((String)value).equals((((FMAction)actionlist.elementAt(i)).GetName())))
                        {
                            cellobj.SetAction((FMAction)actionlist.elementAt(i));
                            return;
                        }
                        i++;
                    }
                    //not found in actionlist list
                    if(cellobj.GetNextState()==null)
                    {
                        row_item.DeleteCell(cellobj);
                    }
                    else
                    {
                        cellobj.SetAction(null);
                    }

                }//end if row is even
                else
                {
                    // An odd row edits the next state, looked up by name among the project's
                    // states.
                    int i=0;
                    Vector nextstatelist=project().GetStateVector();
                    while(i<nextstatelist.size())
                    {
                        if(((String)value).equals((((FMState)nextstatelist.elementAt(i)).GetName())))
                        {
                            cellobj.SetNextState((FMState)nextstatelist.elementAt(i));
                            return;
                        }
                        i++;
                    }
                    //not found in nextstate list
                    if(cellobj.GetAction()==null)
                    {
                        row_item.DeleteCell(cellobj);
                    }
                    else
                    {
                        cellobj.SetNextState(null);
                    }
                }//end if odd row
            }//if row has such a state
            else
            {
                // The row has no cell for this column yet, so a new cell is built with the state
                // whose name matches the column heading.
                newcellobj=new FMCell();
                Vector statelist=project().GetStateVector();
                int i=0;
                int t0=1;
                // Stops at the first state with that name, leaving the cell's state unset if none
                // matches.
                while( (i<statelist.size()) && (t0!=0) )
                {
                    if(sname.equals((((FMState)statelist.elementAt(i)).GetName()))){
                        newcellobj.SetState((FMState)(statelist.elementAt(i)));
                        t0=0;
                    }
                    i++;
                }
                // The action or next state is looked up by name the same way. The cell is inserted
                // below even when no name matches.
                int t=1;
                if(row%2==0){
                    int i1=0;
                    Vector actionlist=project().GetActionVector();
                    while((i1<actionlist.size())&&(t!=0)){
                        if(((String)value).equals((((FMAction)actionlist.elementAt(i1)).GetName()))){
                            t=0;
                            newcellobj.SetAction((FMAction)actionlist.elementAt(i1));
                        }
                        i1++;
                    }
                }
                else{
                    int i1=0;
                    Vector nextstatelist=project().GetStateVector();
                    while((i1<nextstatelist.size())&&(t!=0)){
                        if(((String)value).equals((((FMState)nextstatelist.elementAt(i1)).GetName()))){
                            t=0;
                            newcellobj.SetNextState((FMState)nextstatelist.elementAt(i1));
                        }
                        i1++;
                    }
                }
                // The new cell goes before the cells of later columns: JavaGen writes a row's
                // cells in the order they stand.
                FMMatrix matrix=_fsmTableController.getMatrix();
                // Counts the leading cells whose state sits at a lower matrix index. For example,
                // with cells at indexes 0 and 3 and a new cell at index 2, the new cell is
                // inserted at position 1.
                int at=0;
                Enumeration cells=row_item.GetCellEnumeration();
                while(cells.hasMoreElements() &&
                      matrix.GetIndex(((FMCell)cells.nextElement()).GetState())<matrix.GetIndex(newcellobj.GetState()))
                {
                    at++;
                }
                row_item.InsertCell(newcellobj, at);
            }//if row has no such a state
        }
    }


    /**
     * Swing calls this to decide whether an edit may begin. Here the first request for a cell only
     * records it, and a second request for the same cell opens the editor.
     */
    public boolean isCellEditable (int row, int colm) 
    {
        Point clickedCell = new Point(row, colm);
        // Clicking a different cell resets the count to 1 and marks any edit in progress as
        // finished.
        if (_clickedCell!=null && _clickedCell.equals(clickedCell)) 
        {
            _clickedCount = 2;
        }
        else 
        {
            _isCurrentCellFinished = true;
            _clickedCell = clickedCell;
            _clickedCount=1;
        }

        // An edit starts when there is no earlier edit, the earlier edit has finished, or the same
        // cell is being edited again.
        if ((_clickedCount == 2) && 
            ((_currentCell == null) || _isCurrentCellFinished || clickedCell.equals(_currentCell))) 
        {
            _currentCell = clickedCell;
            _isCurrentCellFinished = false;
            // One combo editor is shared by all cells, so it is emptied and refilled with the
            // choices for this row's kind.
            _fsmTableController.getActionsEditor().removeAllItems();

            if(row%2==0)
            {
                // One choice or none leaves nothing to pick between, so the cell stays read-only.
                if (_fsmTableController.getFSMProject().GetActionChoices().size() <= 1) 
                {
                    return false;
                }
                else 
                {
                    for (Enumeration e= _fsmTableController._fsmProject.GetActionChoices().elements();
                         e.hasMoreElements(); ) 
                    {
                        String choice= (String) e.nextElement();
                        _fsmTableController._actionsEditor.addItem(choice);
                    }//for
                    return true;
                }//fi
            }
            else
            {
                // Odd rows offer the project's state choices for the next state, under the same
                // more-than-one rule.
                if (_fsmTableController.getFSMProject().GetStateChoices().size() <= 1) 
                {
                    return false;
                }
                else 
                {
                    for (Enumeration e= _fsmTableController._fsmProject.GetStateChoices().elements();
                         e.hasMoreElements(); ) 
                    {
                        String choice= (String) e.nextElement();
                        _fsmTableController._actionsEditor.addItem(choice);
                    }//for
                    return true;
                }//fi
            }//fi row oddity
        }    
        else 
        {
            return false;
        }//fi
    }

    public FSMTableController getFsmTableController() { return _fsmTableController; }

    public void setStateColumnListNames(Vector newList) { 
        _stateColumnListNames = newList; 
    }
    
    private FSMProject project() {
        return _fsmTableController.getFSMProject();
    }
}
