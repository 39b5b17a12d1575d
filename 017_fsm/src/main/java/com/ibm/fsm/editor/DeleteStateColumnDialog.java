/*
 * Provides a non-modal dialog that lists items and applies one action to the selected index.
 * Depending on the mode, the button deletes a row, deletes a column, or adds an input row through
 * the controller. The caller fills the list through add, and either button closes the dialog.
 */
package com.ibm.fsm.editor;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DeleteStateColumnDialog extends JDialog 
    implements ActionListener
{
    private JList _list;
    private JScrollPane _listSP;
    private JButton _deleteButton;
    private JButton _cancelButton;

    private FSMTableController _fsmTableController;
    /**
     * Holds 0 to delete a row, 1 to delete a column, or 2 to add an input row; other values make
     * the main button only close the dialog.
     */
    private int _mode;

    public DeleteStateColumnDialog(JFrame jf,FSMTableController fsmtc,int mode, String title)
    {
        super(jf,title,false);
        _fsmTableController=fsmtc;
        _mode=mode;
        _list=new JList();
        _listSP=new JScrollPane();
        _listSP.getViewport().add(_list);
        getContentPane().add("Center",_listSP);
        // Only mode 2 labels the button "Select", because it adds instead of deleting.
        if(mode==2)
        {
            _deleteButton=new JButton("Select");
        }
        else
        {
            _deleteButton=new JButton("Delete");
        }
        _deleteButton.addActionListener(this);
        _cancelButton=new JButton("Cancel");
        _cancelButton.addActionListener(this);
        Container subPanel=new JPanel();
        subPanel.add(_deleteButton);
        subPanel.add(_cancelButton);
        getContentPane().add("South",subPanel);
    }

    /**
     * The first entry is preselected, so a click acts on index 0 by default. An empty list
     * disables the button, so the controller is never called without an entry to act on.
     */
    public void add(Vector v)
    {
        _list.setListData(v);
        int s=v.size();
        if(s!=0)
        {
            _list.setSelectedIndex(0);
        }
        else
        {
            _deleteButton.setEnabled(false);
        }
    }

    public void actionPerformed(ActionEvent ae)
    {
        if(ae.getSource() instanceof JButton)
        {
            JButton jb=(JButton)ae.getSource();
            if(_deleteButton==(JButton)ae.getSource())
            {
                if(_mode==0)
                {
                    // The list index is passed to the controller as the index of the row or column
                    // to act on.
                    _fsmTableController.deleteRow(_list.getSelectedIndex());
                }
                else if(_mode==1)
                {
                    _fsmTableController.deleteColumn(_list.getSelectedIndex());
                }
                else if(_mode==2)
                {
                    _fsmTableController.addInputRow(_list.getSelectedIndex());
                }
                this.dispose();
            }
            else if(_cancelButton==(JButton)ae.getSource())
            {
                this.dispose();
            }
        }
    }
}
