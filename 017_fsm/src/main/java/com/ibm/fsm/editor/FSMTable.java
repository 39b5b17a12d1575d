package com.ibm.fsm.editor;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table used for both halves of the matrix. FSMTableController adds every column itself, so
 * no columns are made from the data model (the inputs/conditions model reports none).
 */
class FSMTable extends JTable
{
    public FSMTable(TableModel model)
    {
        super(model);
        // Stops later structure changes in the model from rebuilding the columns
        // FSMTableController adds.
        setAutoCreateColumnsFromModel(false);
    }
}
