/*
 * Draws each input-name cell of a table as a monospaced label: getTableCellRendererComponent
 * records the focus and selection flags and sets the colors and text, and paint then uses the
 * recorded flags to fill the cell before the label draws itself over the fill. One label instance
 * serves every cell, so its state is whatever the last call set.
 */
package com.ibm.fsm.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the input name of each row of the inputs/conditions table, with the same red-on-focus
 * scheme and block fill as the conditions renderer.
 */
class InputsCellRenderer extends JLabel implements TableCellRenderer 
{
    private InputsConditionsDataModel model;

    public InputsCellRenderer(InputsConditionsDataModel dataModel) 
    {
        model = dataModel;
        setFont(new Font("Monospaced", 0, 11));
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, 
                                                   Object value, 
                                                   boolean isSelected, 
                                                   boolean hasFocus, 
                                                   int row, 
                                                   int column) 
    {
        // Kept in fields because paint runs later and has no other way to see them.
        this.hasFocus=hasFocus;
        this.isSelected=isSelected;

        setBackground(Color.white);
	// Rows at or past the model's row count keep the text and foreground left over from the
	// previous cell.
	if (row < model.getRowCount()) {
	    if (hasFocus || isSelected) {
		setForeground(Color.red);
	    }
	    else {
		setForeground(Color.black);
	    }
                 
	    setText((String)value);
	}

	return this;
    }

    private boolean isSelected;
    private boolean hasFocus;

    public void paint(Graphics g) {
	Color background;

	// Block fill
	if (hasFocus || isSelected) {
	    background = Color.red;
	}
	else {
	    background = Color.black;
	}

	g.setColor(background);
	g.fillRect(0, 0, getWidth()-1, getHeight()-1);

	super.paint(g);
    }

}
