/*
 * Builds the editor window and turns menu choices into calls on one FSMTableController. The
 * constructor puts the controller in the only tab, registers it for the frame's resize events and
 * creates each menu item with actionPerformed as its listener. actionPerformed picks its branch by
 * comparing the event source with the stored items, opens file choosers or dialogs as needed and
 * repaints the controller after every choice. main builds and shows the frame on the Swing event
 * thread.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMRow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Main frame of the FSM table editor: a tabbed pane holding the FSMTableController, and menus
 * that call the controller's load, save, list, row, column and property methods.
 */
public class FSMEdit extends JFrame implements ActionListener {

	/** Read by the controller's componentResized. */
	JTabbedPane _tabbedPane;

	/**
	 * Every dialog opened from the menus shares this controller, which supplies the current matrix
	 * and project.
	 */
	FSMTableController _fsmTableController;

	JMenuItem _openItem;
	JMenuItem _saveItem;
	JMenuItem _saveHTMLItem;
	JMenuItem _addRowItem;
	JMenuItem _insertRowItem;
	JMenuItem _deleteRowItem;
	JMenuItem _addColumnItem;
	JMenuItem _deleteColumnItem;
	JMenuItem _statesItem;
	JMenuItem _inputsItem;
	JMenuItem _actionsItem;
	JMenuItem _conditionsItem;
	JMenuItem _projectItem;
	JMenuItem _matrixItem;

	public FSMEdit() {
		super("FSMEdit");

		// The controller takes its preferred size from the frame, so it is set first.
		setPreferredSize(new Dimension(800, 600));

		_tabbedPane = new JTabbedPane();
		_fsmTableController = new FSMTableController(this);
		_tabbedPane.addTab("Matrix", _fsmTableController);
		// The controller listens to the frame itself, not to the tab pane, for resizes.
		addComponentListener(_fsmTableController);
		getContentPane().add(_tabbedPane, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu("File");
		_openItem = addItem(menu, "Open...");
		_saveItem = addItem(menu, "Save Project...");
		_saveHTMLItem = addItem(menu, "Save HTML...");
		menuBar.add(menu);

		menu = new JMenu("Matrix");
		_addRowItem = addItem(menu, "Add Input Row...");
		_insertRowItem = addItem(menu, "Insert Input Row...");
		_deleteRowItem = addItem(menu, "Delete Input Row...");
		menu.addSeparator();
		_addColumnItem = addItem(menu, "Add State Column...");
		_deleteColumnItem = addItem(menu, "Delete State Column...");
		menuBar.add(menu);

		menu = new JMenu("Lists");
		_statesItem = addItem(menu, "States...");
		_inputsItem = addItem(menu, "Inputs...");
		_actionsItem = addItem(menu, "Actions...");
		_conditionsItem = addItem(menu, "Conditions...");
		menuBar.add(menu);

		menu = new JMenu("Properties");
		_projectItem = addItem(menu, "Project...");
		_matrixItem = addItem(menu, "Matrix...");
		menuBar.add(menu);

		setJMenuBar(menuBar);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole program at once, without saving.
				System.exit(0);
			}
		});
		// Sizes the frame from the 800x600 preferred size set above.
		pack();
	}

	private JMenuItem addItem(JMenu menu, String label) {
		JMenuItem item = new JMenuItem(label);
		// Every item shares this frame as its listener, and actionPerformed tells them apart by
		// reference.
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == _openItem) {
			String filename = chooseFile(true, null);
			if (filename != null) {
				if (_fsmTableController.loadMatrix(filename)) {
					// Only a successful load renames tab 0 to the loaded matrix's name; a failed
					// load leaves the tab as it was.
					_tabbedPane.setTitleAt(0, _fsmTableController.getMatrix().GetName());
				}
				else {
					JOptionPane.showMessageDialog(this, "Read of file : " + filename + " : failed.",
						"FSMEdit", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (source == _saveItem) {
			// The save chooser starts on the project's current file name, if it has one.
			String filename = chooseFile(false, _fsmTableController.getFSMProject().GetProjectFileName());
			if (filename != null)
				_fsmTableController.saveProject(filename);
		}
		else if (source == _saveHTMLItem) {
			String filename = chooseFile(false, null);
			if (filename != null)
				_fsmTableController.saveHTML(filename);
		}
		else if (source == _addRowItem) {
			_fsmTableController.addInputRow(-1);
		}
		else if (source == _insertRowItem) {
			// mode 2: the new row goes before the row chosen
			showListDialog(2, "Insert Input Row Before...", rowNames());
		}
		else if (source == _deleteRowItem) {
			// One list dialog class serves all three row and column choices, and the mode number
			// goes with the menu item: 0 deletes a row, 1 deletes a column, 2 inserts a row.
			showListDialog(0, "Delete Input Row...", rowNames());
		}
		else if (source == _addColumnItem) {
			_fsmTableController.addStateColumn();
		}
		else if (source == _deleteColumnItem) {
			showListDialog(1, "Delete State Column...",
				new Vector(_fsmTableController.getStateColumnListNames()));
		}
		else if (source == _statesItem) {
			_fsmTableController.showStateList();
		}
		else if (source == _inputsItem) {
			_fsmTableController.showInputList();
		}
		else if (source == _actionsItem) {
			_fsmTableController.showActionList();
		}
		else if (source == _conditionsItem) {
			_fsmTableController.showCondList();
		}
		else if (source == _projectItem) {
			showDialog(new ProjectPropertyDialog(this, "Project Properties",
				_fsmTableController.getFSMProject()));
		}
		else if (source == _matrixItem) {
			showDialog(new MatrixPropertyDialog(this, "Matrix Properties",
				_fsmTableController.getMatrix()));
			// Runs after show() returns, taking the matrix name as it then stands.
			_tabbedPane.setTitleAt(0, _fsmTableController.getMatrix().GetName());
		}
		// Repaints after every menu choice, including a cancelled file dialog.
		_fsmTableController.repaint();
	}

	/**
	 * Returns the path chosen, or null when the dialog is cancelled.
	 */
	private String chooseFile(boolean open, String current) {
		// The chooser opens in the program's working directory.
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
		// A null or empty current name leaves nothing preselected.
		if (current != null && current.length() > 0)
			chooser.setSelectedFile(new File(current));
		int result = open ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
		// Cancel and error both return null, which the callers treat as no choice.
		if (result != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getPath();
	}

	/**
	 * The input name of each row of the current matrix, in row order, as the row and column
	 * dialogs pass the selected index straight to the controller.
	 */
	private Vector rowNames() {
		Vector names = new Vector();
		Enumeration rows = _fsmTableController.getRowEnumeration();
		// A null enumeration gives an empty list.
		while (rows != null && rows.hasMoreElements()) {
			FMRow row = (FMRow)rows.nextElement();
			// A row with no input gets a blank entry, so list positions still match row positions.
			names.addElement((row.GetInput() == null) ? " " : row.GetInput().GetName());
		}
		return names;
	}

	private void showListDialog(int mode, String title, Vector list) {
		DeleteStateColumnDialog d = new DeleteStateColumnDialog(this, _fsmTableController, mode, title);
		d.add(list);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Places the 300x200 dialog by the screen size; on a 1920x1080 screen it goes to x 540, y
		// 340.
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,300,200);
		d.show();
	}

	private void showDialog(JDialog d) {
		// Unlike the list dialog, this dialog takes its size from pack, and only its position uses
		// the same formula.
		d.pack();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		d.setLocation((dim.width-300)/3,(dim.height-400)/2);
		d.show();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The frame is built and shown on the event dispatch thread.
				new FSMEdit().setVisible(true);
			}
		});
	}
}
