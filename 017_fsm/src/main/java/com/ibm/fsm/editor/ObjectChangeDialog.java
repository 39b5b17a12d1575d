/*
 * Modal picker that shows a list of names and reports the user's choice to FSMTableController.
 * With the constructor that takes a TableColumn, it works in column mode: Select sets that
 * column's header to the chosen name and calls setAddColumnOK(true). With the other constructor it
 * works in row mode: Select passes the name to setNewRowName and calls setAddRowOK(true). Cancel
 * reports false for whichever mode is active. Callers fill the list with add(Vector) before
 * showing the dialog.
 */
package com.ibm.fsm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

public class ObjectChangeDialog extends JDialog implements ActionListener {
	private boolean _mode; // true for adding col, false for adding row
	private JList _list;
	private JButton _select_button;
	private JButton _cancel_button;
	private FSMTableController _fsmTableController;
	private JScrollPane _scrollPane;
	/**
	 * The column is set only in column mode; in row mode it stays null and is never read, because
	 * _mode is false.
	 */
	private TableColumn _column;
	public ObjectChangeDialog(JFrame frame, FSMTableController aFSMTableController, String title, TableColumn col) {
		super(frame, title, false);
		_column = col;
		_mode = true;
		_fsmTableController = aFSMTableController;
		initialize();
	}
	public ObjectChangeDialog(JFrame frame, FSMTableController aFSMTableController, String title) {
		super(frame, title, false);
		_mode = false;
		_fsmTableController = aFSMTableController;
		initialize();
	}
	private void initialize() {
		setModal(true);
		_scrollPane = new JScrollPane();
		_list = new JList();
		_scrollPane.getViewport().add(_list);
		getContentPane().add("Center",_scrollPane);

		_select_button = new JButton("Select");
		_select_button.addActionListener(this);
		_cancel_button = new JButton("Cancel");
		_cancel_button.addActionListener(this);

		JPanel bottomPanel = new JPanel();
		bottomPanel.add(_select_button);
		bottomPanel.add(_cancel_button);
		getContentPane().add("South", bottomPanel);
	}
	public void add(Vector anArray) {
		_list.setListData(anArray);
		// The first entry is preselected so that Select has a value without a click; an empty
		// vector disables Select, leaving only Cancel.
		if (anArray.size() > 0)
			_list.setSelectedIndex(0);
		else {
			// list box is empty
			_select_button.setEnabled(false);
		}
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JButton) {
			if (_select_button ==(JButton)e.getSource()) {
				if (_mode) {
					_column.setHeaderValue((String)_list.getSelectedValue());
					// The flag is set before dispose, so a caller whose modal show() has just
					// returned can read the result.
					_fsmTableController.setAddColumnOK(true);
				}
				else {
					_fsmTableController.setNewRowName((String)_list.getSelectedValue());
					_fsmTableController.setAddRowOK(true);
				}
				this.dispose();
			}
			else if (_cancel_button == (JButton)e.getSource()) {
				if (_mode)
					_fsmTableController.setAddColumnOK(false);
				else
					_fsmTableController.setAddRowOK(false);
				this.dispose();
			}
		}
	}
} //EOC
