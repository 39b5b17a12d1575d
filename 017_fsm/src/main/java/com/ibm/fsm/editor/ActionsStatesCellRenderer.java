/*
 * Draws the cells of the actions and next-states table as monospaced labels. Each even table row
 * is prefixed "A : " and each odd row "NS: ", matching the two table rows per state-machine row in
 * ActionsStatesDataModel. The selection and focus flags saved by the render call are read later by
 * paint. So a render call must come before each paint.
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
 * One label instance is reused for every cell, so text and colours carry over from the previous
 * cell unless reset here.
 */
class ActionsStatesCellRenderer extends JLabel implements TableCellRenderer
{

    private ActionsStatesDataModel model;

    public ActionsStatesCellRenderer(ActionsStatesDataModel dataModel)
    {
        model = dataModel;
        setOpaque(true);
        setFont(new Font("Monospaced", Font.PLAIN, 11));
    }

    public Component getTableCellRendererComponent(JTable table, 
                                                   Object     value, 
                                                   boolean    isSelected, 
                                                   boolean    hasFocus, 
                                                   int        row,
                                                   int        column)
    {
        // Saved for paint, which has no access to the table's flags.
        this.hasFocus=hasFocus;
        this.isSelected=isSelected;

        setBackground(Color.white);

        // Rows past the model's count keep the previous cell's text and foreground colour.
        if (row<model.getRowCount())
        {
            if (hasFocus || isSelected) 
            {
                setForeground(Color.red);
            }
            else 
            {
                setForeground(Color.black);
            }
            
            // Even rows hold actions and odd rows hold next states, so table row 3 shows "NS: "
            // and a name.
            if(row%2==0)
            {
                setText(new StringBuffer("A : ").append((String)value).toString());
            }
            else
            {
                setText(new StringBuffer("NS: ").append((String)value).toString());
            }
        }

        return this;
    }


    private boolean isSelected;
    private boolean hasFocus;

    public void paint(Graphics g) 
    {
        Color background;

        // Block fill
        if (hasFocus || isSelected) 
        {
            background=Color.red;
        }
        else
        {
            background=Color.black;
        }

        g.setColor(background);
        // Fills red when the cell is selected or focused and black otherwise, before the label
        // paints its own contents.
        g.fillRect(0, 0, getWidth()-1, getHeight()-1);

        super.paint(g);
    }

}
