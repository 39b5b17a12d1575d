/*
 * Builds and runs a two-table editor for the current matrix of an FSMProject. The left table shows
 * each row's input and its condition/value pairs. The right table has one column per state, and
 * its cells hold an action and a next state. The controller owns the project, the combo-box cell
 * editors and _stateColumnList, and keeps each state column's position in that list equal to its
 * model index through every add, delete and drag, passing the header names to the actions/states
 * data model each time. addInputRow and addStateColumn open a choice dialog and read the fields it
 * sets through setAddRowOK, setAddColumnOK and setNewRowName right after show() returns. The two
 * viewports' change events are cross-linked so vertical scrolling stays in step; the class also
 * writes the current matrix as an HTML page and checks for references before items are removed.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMCell;
import com.ibm.fsm.datamodel.FMCondValue;
import com.ibm.fsm.datamodel.FMInput;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMMatrix;
import com.ibm.fsm.datamodel.FMRow;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Listens to its own size, to both viewports and to the right table's column model, so all layout
 * and scroll syncing for the editor happens in this one panel.
 */
public class FSMTableController extends JPanel
        implements ComponentListener, ChangeListener, TableColumnModelListener {
	
	/**
	 * Parent frame: owner of every dialog, target of the wait cursor, and source of the tabbed
	 * pane size used in componentResized.
	 */
	FSMEdit _fsm;
		
	/**
	 * Replaced as a whole by loadMatrix; every row, column and lookup method reads through this
	 * field, so they all follow the newest project.
	 */
	FSMProject _fsmProject = null;
		
	/** 
	 * Keeps track of the index of the current Matrix selected for display. 
	 */
	int _currentMatrix = 0;
		
	/**
	 * Left table: model columns 0 (input), 1 (conditions) and 2 (T/F value).
	 */
	FSMTable _fsmInputsConditions;

	/**
	 * Right table: one column per state, added and removed only through completeStateColumn and
	 * deleteColumn.
	 */
	FSMTable _fsmActionsStates;
		
	/**
	 * Supporting data used to manage the state column list.
	 * A column's position in this list is kept equal to its model index.
	 */
	Vector _stateColumnList  = new Vector();
	/**
	 * Header strings of _stateColumnList in the same order; rebuilt by setStateColumnListNames and
	 * handed to the actions/states data model.
	 */
	Vector _stateColumnListNames  = new Vector();
			
	/**
	 * Opened only by saveHTML; printHTML writes here, so it must be set before any HTML is
	 * printed.
	 */
	PrintStream _out;

	/**
	 * Backing items of the T/F value editor.
	 */
	Vector _conditionsValueEditorVector = new Vector();
	
	/**
	 * Dialog replies read right after show() returns; only the setters further down change these
	 * three fields.
	 */
	boolean _addColumnOK = true;
	boolean _addRowOK = true;
	String _newRowName = "";
	
	/**
	 * Kept as fields so loadMatrix can give these two columns editors built from the new project's
	 * choices.
	 */
	TableColumn inputColumn = null;
	TableColumn conditionsColumn = null;

	JSplitPane _splitPane;
	JScrollPane _fsmInputsConditionsSP;
	JScrollPane _fsmActionsStatesSP;


	
	JComboBox _inputsEditor = null;
	JComboBox _nextStateEditor = null;
 	JComboBox _actionsEditor = null;
 	JComboBox _conditionsEditor = null;
 	JComboBox _conditionsValueEditor = new JComboBox(_conditionsValueEditorVector);
 	
	InputsConditionsDataModel _inputsConditionsData;
	ActionsStatesDataModel _actionsStatesData;
					
	InputsCellRenderer _iRenderer;
	ConditionsCellRenderer _cRenderer;
	ActionsStatesCellRenderer _asRenderer;

	//Scratch reference reused by componentResized
	Component _tempComponent;
	
	
	/**
	 * Starts with an empty project holding one unnamed matrix, so getMatrix() at index 0 works
	 * before any file is loaded.
	 */
	public FSMTableController(FSMEdit fsm) {
		super();
		setBackground(Color.lightGray);
		
		_fsm = fsm;

		_fsmProject = new FSMProject();
		_fsmProject.AddMatrix(new FMMatrix(""));

		this.setPreferredSize(fsm.getPreferredSize());
		setLayout(new GridLayout(1, 0)); //num rows, num cols
		_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
				
		_inputsConditionsData = new InputsConditionsDataModel(this);
		_actionsStatesData = new ActionsStatesDataModel(this);

		// Headers for the left table's three model columns, indexed by the same col value used as
		// each column's model index.
		String[] colNames = {"Inputs",  "Conditions", " V "};
		
		_fsmInputsConditions = new FSMTable(_inputsConditionsData);
		_fsmActionsStates = new FSMTable(_actionsStatesData);

		//These are just for the cells.. not for the table as a whole.
		_iRenderer = new InputsCellRenderer(_inputsConditionsData);
		_cRenderer = new ConditionsCellRenderer(_inputsConditionsData);
		_asRenderer = new ActionsStatesCellRenderer(_actionsStatesData);

		_fsmInputsConditionsSP = _fsmInputsConditions.createScrollPaneForTable(_fsmInputsConditions);
		_fsmActionsStatesSP = _fsmActionsStates.createScrollPaneForTable(_fsmActionsStates);


		// Editor choices come from the empty project here and are rebuilt from the loaded project
		// in loadMatrix.
		_inputsEditor = new JComboBox(new Vector(_fsmProject.GetInputChoices()));
		_nextStateEditor = new JComboBox(_fsmProject.GetStateChoices());
	 	_actionsEditor = new JComboBox(new Vector(_fsmProject.GetActionChoices()));
	 	_conditionsEditor = new JComboBox(new Vector(_fsmProject.GetConditionChoices()));
	 	_conditionsValueEditor = new JComboBox(_conditionsValueEditorVector);
				
		TableColumn column = null;

				
				
		/* ------------------------- Inputs -------------------------*/
		/* This section creates and defines the Inputs Column (in "Inputs/Conditions" table) */
		int col = 0; //current column being worked on

		// Model index 0 binds this view column to the inputs data in InputsConditionsDataModel.
		inputColumn = new TableColumn(col);
		inputColumn.setCellRenderer(_iRenderer);
        inputColumn.setCellEditor(new DefaultCellEditor(_inputsEditor));
		inputColumn.setHeaderValue(colNames[col]);
		inputColumn.setMinWidth(125);
		inputColumn.setResizable(false);
        _fsmInputsConditions.addColumn(inputColumn);

				
				
		/* ------------------------- Conditions -------------------------*/
		/* This section creates and defines the Columns to be added to the "Conditions" Column */
		col = 1;//column #

		conditionsColumn = new TableColumn(col);
        conditionsColumn.setCellRenderer(_cRenderer);
        conditionsColumn.setCellEditor(new DefaultCellEditor(_conditionsEditor));
        conditionsColumn.setHeaderValue(colNames[col]);
		conditionsColumn.setMinWidth(125);
		conditionsColumn.setResizable(false);
        _fsmInputsConditions.addColumn(conditionsColumn);
				
				
		/* ------------------------- Values -------------------------*/
		/* This section creates and defines the Value Columns to be added to the "Values" Column */
		_conditionsValueEditorVector.addElement("T");
		_conditionsValueEditorVector.addElement("F");
		
		_conditionsValueEditor.addItem("T");
		_conditionsValueEditor.addItem("F");
		col = 2; //column #

		column = new TableColumn(col);
        column.setCellRenderer(_cRenderer);
        column.setCellEditor(new DefaultCellEditor(_conditionsValueEditor));
        column.setHeaderValue(colNames[col]);
		// The T/F column only ever shows one letter, so it is kept narrow and fixed.
		column.setWidth(15);
		column.setResizable(false);
        _fsmInputsConditions.addColumn(column);
				

 				
		_splitPane.setLeftComponent(_fsmInputsConditionsSP);
		_splitPane.setRightComponent(_fsmActionsStatesSP);

		_fsmActionsStates.setIntercellSpacing(new Dimension(7,5));
		_fsmInputsConditions.setIntercellSpacing(new Dimension(10,5));
		_fsmInputsConditions.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// The left table stretches to fill its pane; the right one keeps each state column's own
		// width, so the always-on horizontal scroll bar is what reaches extra states.
		_fsmActionsStates.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		_fsmActionsStatesSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		_fsmInputsConditionsSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				
		_fsmInputsConditions.setRowHeight(41);
		_fsmActionsStates.setRowHeight(18);

		_splitPane.setDividerLocation(4);
				_splitPane.setDividerSize(1);

		// Cell selection on both tables lets a single input, condition or action/state cell be
		// picked for editing.
		_fsmActionsStates.setColumnSelectionAllowed(true);
		_fsmActionsStates.setRowSelectionAllowed(true);
		_fsmActionsStates.setCellSelectionEnabled(true);
				
		_fsmInputsConditions.setColumnSelectionAllowed(true);
		_fsmInputsConditions.setRowSelectionAllowed(true);
		_fsmInputsConditions.setCellSelectionEnabled(true);

		setDoubleBuffered(true);
		_fsmActionsStatesSP.setDoubleBuffered(true);
		_fsmInputsConditionsSP.setDoubleBuffered(true);
				
		//The following will handle the syncronization between Inputs and ActionStates (also the Conditional ViewPort).
				
		((DefaultTableColumnModel)_fsmActionsStates.getColumnModel()).addColumnModelListener(this);
		// Both viewports report scrolling to stateChanged, which copies the vertical position to
		// the other table.
		_fsmInputsConditionsSP.getViewport().addChangeListener(this); 
		_fsmActionsStatesSP.getViewport().addChangeListener(this); 
		
		add(_splitPane);

	} 

	/**
	 * Returns the current FSMProject
	 */
	public FSMProject getFSMProject(){
		return _fsmProject;
	}

	/* ----- methods for moving / adding elements to the TableController-----*/
	 

	/**
	 * Create and add a new input row.
	 */
	public FMInput addInputRow(int rowIndex) {
        
		// Shows an error and returns null when the project has no inputs. Otherwise the dialog
		// supplies a chosen name, the matching FMInput becomes the new row's input, and that input
		// is returned; a cancel returns null and adds no row.
		Toolkit tk = Toolkit.getDefaultToolkit();
		Vector inputsList = _fsmProject.GetInputVector();
		Vector inputNames = _fsmProject.GetInputNames();
		if (inputsList.size()==0) {
	        JOptionPane.showMessageDialog(null,
			"You must add an Input before adding an Input Row.",
			"FSMEdit",
	        JOptionPane.ERROR_MESSAGE);
	        return null;
		}
		
		ObjectChangeDialog d = new ObjectChangeDialog(_fsm, this, "Choose Input...");
		d.add(inputNames);
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,200,200);
		d.show();
		
		/*Wait for the reply*/
		if (!_addRowOK) {
			/*somehow the user wants to cancel*/
			return null;
		}

		FMRow fsmNewRow = new FMRow();
		FMInput fsmInputObject = null;	
		// With duplicate names the last match wins; if none matches the row is added with a null
		// input.
		for (int index = 0; index < inputsList.size(); index++) {
			if (_newRowName.equals(((FMInput)inputsList.elementAt(index)).GetName())) {
				fsmInputObject = (FMInput)inputsList.elementAt(index);
			}				
		}
		fsmNewRow.SetInput(fsmInputObject);
		FMMatrix tempMatrix = getMatrix();

    
		// -1 appends at the end; any other value is handed to InsertRow as the position.
		if (rowIndex == -1) {
			tempMatrix.addRow(fsmNewRow);
		} else {
			tempMatrix.InsertRow(fsmNewRow, rowIndex);
		}
        
		_fsmInputsConditions.revalidate(); // the table itself, so its viewport sizes it to the new rows
		_fsmInputsConditionsSP.invalidate();
	
			// The right table shares the same rows, so it is resized too.
			_fsmActionsStates.revalidate();
			_fsmActionsStatesSP.invalidate();
 
		return fsmInputObject;
    }
	
	/**
	 *This method refreshes the list of all available states for the matrix, and
	 * allows a user to add a new column to the matrix.
	 */
	public void addStateColumn() {
		//This is to get a list of all the state names that are not already used as columns
		Vector stateList = new Vector();
		// Collects the project's state names that are not yet states of the current matrix,
		// comparing each name against every state in the matrix.
		String st;
		Enumeration e = _fsmProject.GetStateNames().elements();
		while (e.hasMoreElements()) {
			st = (String)e.nextElement();
			//This checks to seee if a state is already used
			boolean used = false;
			Enumeration a = getMatrix().GetStateEnumeration();
			while (a.hasMoreElements()) {
				String stateName = ((FMState)a.nextElement()).GetName();
				if (st != null && st.equals(stateName)) {
					used = true;
					break;
				}
			}
			if (!used) {
				stateList.addElement(st);
			}
		}
		
		// Every project state already has a column (or none exist), so nothing can be offered.
		if (stateList.size()==0) {
			JOptionPane.showMessageDialog(null,
			"No states are defined which are not assigned to a column",
			"FSMEdit",
			JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The column is made first so the dialog can write the chosen state name into its header;
		// on cancel it is simply dropped and never reaches the table.
		TableColumn column = createStateColumn();
        
		Toolkit tk = Toolkit.getDefaultToolkit();
		ObjectChangeDialog d = new ObjectChangeDialog(_fsm, this, "Choose State...", column);
		d.add(stateList);
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,200,200);
		d.show();
			
		/*Wait for the reply*/
		if (!_addColumnOK) {
			/*somehow the user wants to cancel*/
			return;
		}		

		Vector stateProjectList = _fsmProject.GetStateVector();	
		// The chosen name is read back from the header the dialog filled in.
		String newColumnName = (String)column.getHeaderValue();
		FMState fsmStateObject = null;
		int size = stateProjectList.size();
		for (int index = 0; index < size; index++) {
			if (newColumnName.equals(((FMState)stateProjectList.elementAt(index)).GetName())) {
				fsmStateObject = (FMState)stateProjectList.elementAt(index);
			}				
		}		
		
		// The state goes into the matrix before the column is added to the table and list.
		getMatrix().AddState(fsmStateObject);
		completeStateColumn(column, fsmStateObject);
	}
	
	/**
	 * Adds a column for a state that is already part of the matrix, as loadMatrix needs; unlike
	 * the other overload it does not call AddState.
	 */
	public void addStateColumn(FMState stateObject) {
			
		TableColumn column = createStateColumn();
		column.setHeaderValue(stateObject.GetName());
		completeStateColumn(column, stateObject);
		
	}
		
	/**
	 * Loads a project from file, rebuilds the combo-box editors from its choice lists and adds a
	 * state column for every state of every matrix. Returns false as soon as the read fails,
	 * before any editor or column is touched.
	 */
	public boolean loadMatrix(String filename) {	

		_fsm.setCursor(Cursor.WAIT_CURSOR);
		
		_fsmProject = new FSMProject(filename);
		if (!_fsmProject.readSucceeded()) {
			return false;
		}
		_inputsEditor = new JComboBox(new Vector(_fsmProject.GetInputChoices()));
	 	_actionsEditor = new JComboBox(new Vector(_fsmProject.GetActionChoices()));
	 	_conditionsEditor = new JComboBox(new Vector(_fsmProject.GetConditionChoices()));
	 	_conditionsValueEditor = new JComboBox(_conditionsValueEditorVector);

		_inputsEditor.setLightWeightPopupEnabled(true);
		_inputsEditor.setEditable(false);
		
		// Only the input and condition columns are given the new editors here; state columns pick
		// up _actionsEditor when createStateColumn builds them.
		inputColumn.setCellEditor(new DefaultCellEditor(_inputsEditor));
		conditionsColumn.setCellEditor(new DefaultCellEditor(_conditionsEditor));
		
		// Columns are added for the states of all matrices in the file, in matrix order and then
		// state order.
		Enumeration matrixList = _fsmProject.GetMatrixEnumeration();
		       
		while (matrixList.hasMoreElements()) {	

			FMMatrix matrix = (FMMatrix) matrixList.nextElement();
			
			Enumeration stateList = matrix.GetStateEnumeration();
			while (stateList.hasMoreElements()) {
				FMState states = (FMState)stateList.nextElement();
				addStateColumn(states);
			}
		}

		validate();
		_fsmInputsConditions.revalidate();
		_fsmInputsConditionsSP.invalidate();
		_fsmActionsStatesSP.revalidate();
		_fsmActionsStatesSP.invalidate();
		
		_fsm.setCursor(Cursor.DEFAULT_CURSOR);
		return true;
	}


	/**
	 * The int passed to ListManager pairs with the title in these four methods: 0 Input, 1 State,
	 * 2 Action, 3 Condition. On a 1920x1080 screen the dialog goes to x=(1920-300)/3=540,
	 * y=(1080-400)/2=340.
	 */
	public void showStateList() {
		ListManager d = new ListManager(_fsm, this, 1);
		d.setTitle("State");
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,300,200);
		d.show();
	}

	public void showInputList(){
		ListManager d = new ListManager(_fsm, this, 0);
		d.setTitle("Input");
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,300,200);
		d.show();
	}

	public void showActionList() {
		ListManager d = new ListManager(_fsm, this, 2);
		d.setTitle("Action");
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,300,200);
		d.show();
	}

	public void showCondList() {
		ListManager d = new ListManager(_fsm, this, 3);
		d.setTitle("Condition");
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dim = tk.getScreenSize();
		d.setBounds((dim.width-300)/3,(dim.height-400)/2,300,200);
		d.show();
	}

	/**
	 * Linear search returning the first FMItem whose name equals s, or null if there is none;
	 * every element must be an FMItem with a non-null name.
	 */
	public FMItem getItem(String s, Vector fsmObjectVector) {
		Enumeration e = fsmObjectVector.elements();
		FMItem stateObject;
		while (e.hasMoreElements()) {
			stateObject = (FMItem)e.nextElement();
			if (stateObject.GetName().equals(s)) {
				return stateObject;
			}
		}
		return null;
	}
	
	/**
	 * Writing is left entirely to FSMProject; this only shows the wait cursor around it.
	 */
	public void saveProject(String filename){
   		_fsm.setCursor(Cursor.WAIT_CURSOR);
		_fsmProject.WriteFile(filename);
		_fsm.setCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Needs _out already opened by saveHTML.
	 */
	public void printHTML(String out) {
		_out.println(out);
	}
	
	/**
	 * Prints two summary tables, project fields and then the current matrix's name and
	 * description, with the values inserted as they are.
	 */
	public void printHTMLDesc() {
	    
		// print header project
		printHTML("<CENTER>");
		printHTML("  <HR WIDTH=\"50%\">");
		printHTML("</CENTER>");
		printHTML("<CENTER>"+_fsmProject.GetName()+"</CENTER>");
		printHTML("<CENTER>");
		printHTML("  <HR WIDTH=\"50%\">");
		printHTML("</CENTER>\n");
		
		printHTML("<CENTER><TABLE BORDER=3 CELLSPACING=2 CELLPADDING=2 COLS=2 WIDTH=50% BGCOLOR=#99FF99>");

		// print header
		printHTML("<TR>");
		printHTML("<TD ALIGN=CENTER COLSPAN=2 BGCOLOR=#009900>Project</TD>");
		printHTML("</TR>");
		
		// print project name
		printHTML("<TR>");
		printHTML("<TD>Name</TD>");
		printHTML("<TD>" + _fsmProject.GetName() + "</TD>");
		printHTML("</TR>");
		
		// print project file name
		printHTML("<TR>");
		printHTML("<TD>ProjectFileName</TD>");
		printHTML("<TD>" + _fsmProject.GetProjectFileName() + "</TD>");
		printHTML("</TR>");
		
		// print project description
		printHTML("<TR>");
		printHTML("<TD>ProjectDescription</TD>");
		printHTML("<TD>" + _fsmProject.GetProjectDescription() + "</TD>");
		printHTML("</TR>");
		
		// print project package name
		printHTML("<TR>");
		printHTML("<TD>PackageName</TD>");
		printHTML("<TD>" + _fsmProject.GetPackageName() + "</TD>");
		printHTML("</TR>");
		
		// print project imports
		printHTML("<TR>");
		printHTML("<TD>Imports</TD>");
		printHTML("<TD>");
		// One line per import, each ending in <BR> so they stack inside one table cell.
		for (Enumeration importList = _fsmProject.GetImportEnumeration(); importList.hasMoreElements();){
			printHTML((String)importList.nextElement() + "<BR>");
		}
		printHTML("</TD>");
		printHTML("</TR>");
		
		printHTML("</TABLE></CENTER>\n");

		FMMatrix fsmMatrix = _fsmProject.GetMatrix(_currentMatrix);

		// print matrix header
		printHTML("<CENTER><TABLE BORDER COLS=2 WIDTH=50% BGCOLOR=#99FF99>");
		printHTML("<TR>");
		printHTML("<TD ALIGN=CENTER COLSPAN=2 BGCOLOR=#009900>Matrix</TD>");
		printHTML("</TR>");

		// print matrix name
		printHTML("<TR>");
		printHTML("<TD>Name</TD>");
		printHTML("<TD>" + fsmMatrix.GetName() + "</TD>");
		printHTML("</TR>");
		
		// print matrix description
		printHTML("<TR>");
		printHTML("<TD>MatrixDescription</TD>");
		printHTML("<TD>" + fsmMatrix.GetDescription() + "</TD>");
		printHTML("</TR>");
		
		printHTML("</TABLE></CENTER>\n");
		printHTML("<P>");
		printHTML("<HR WIDTH=100%>");
		printHTML("<P>\n");
	}
	
	/**
	 * Writes the current matrix as one HTML page: the header tables from printHTMLDesc, then a
	 * grid with input, conditions and one column per state in _stateColumnList order.
	 */
	public void saveHTML(String filename) {
		
		try{
			_out = new PrintStream(new FileOutputStream(filename));
		}
		catch (Exception e){
			e.printStackTrace();
		}
						
		FMMatrix fsmMatrix = _fsmProject.GetMatrix(_currentMatrix);

		printHTML("<HTML>");
		printHTML("<HEAD>");
		printHTML("  <TITLE>"+_fsmProject.GetName() + " : " + fsmMatrix.GetName() + "</TITLE>");
		printHTML("</HEAD>");
		printHTML("<BODY>");

		printHTMLDesc();

		// print matrix
		printHTML("<CENTER><TABLE BORDER COLS=" + numberOfColumns() + " WIDTH=100% BGCOLOR=#CCFFFF>");
		
		printHTML("<TR BGCOLOR=#3366FF>");
		printHTML("<TD BGCOLOR=#000066><B><FONT COLOR=#FFFFFF>Input</FONT></B></TD>");
		printHTML("<TD BGCOLOR=#000066><B><FONT COLOR=#FFFFFF>Condition</FONT></B></TD>");

		String blankColumnName ="";
		// Header cells follow _stateColumnList, which matches the right table's current column
		// order.
		for (int j = 0; j < numberOfColumns(); j++) {
			String columnName = (String)((TableColumn)_stateColumnList.elementAt(j)).getHeaderValue();
			printHTML("<TD><FONT COLOR=#FFFFFF SIZE=-1>"+columnName+"</FONT></TD>");	
		}
		printHTML("</TR>");
	
		// print matrix content
		FMMatrix visibleMatrix = null;
		// One HTML row per matrix row; each row's input must be non-null for GetName to work.
		for (int i = 0; i < _fsmProject.NumberOfRows(_currentMatrix); i++) {
			FMRow fsmRow = (FMRow)_fsmProject.GetRows(_currentMatrix).elementAt(i);
	
			printHTML("<TR>");
	
			// print input object
			printHTML("<TD BGCOLOR=#999999><FONT SIZE=-2>"+fsmRow.GetInput().GetName() + "</FONT></TD>");

			// print condition/value pairs
			printHTML("<TD BGCOLOR=#999999 ><FONT SIZE=-1>");
			int count = 0;
			for (Enumeration e = fsmRow.GetCVPEnumeration(); e.hasMoreElements();) {
				FMCondValue fsmConditionValue = (FMCondValue)e.nextElement();
				printHTML("  " + fsmConditionValue.GetCondition().GetName() + " : " + "<B>" + fsmConditionValue.GetValue() + "</B>");
				count++;
			}
			// A row with no condition/value pairs gets a non-breaking space so the cell still
			// renders.
			if (count == 0) {
				printHTML("  &nbsp;");
			}
			printHTML("</FONT></TD>");

			// print actions/nextState pairs
			FMItem state = null;	
			FMCell fsmCell = null;

			Vector matrixRowList = fsmMatrix.GetRowList();
			// For each state column the row's cells are scanned from the start for the one whose
			// state name equals the header. Example: cells for states A and C, columns A, B, C: A
			// matches the first cell; for B the scan reaches the end on C and prints a blank cell;
			// C matches the second cell.
			for (int j = 0; j < numberOfColumns(); j++) {	
				
				Enumeration cellList = ((FMRow)matrixRowList.elementAt(i)).GetCellEnumeration();	
				if (cellList.hasMoreElements()) {
					String columnName = (String)((TableColumn)_stateColumnList.elementAt(j)).getHeaderValue();
					fsmCell = (FMCell)cellList.nextElement();
					state = fsmCell.GetState();
														
					while ((!state.GetName().equals(columnName))&&cellList.hasMoreElements()) {
						fsmCell = (FMCell)cellList.nextElement();
						state = fsmCell.GetState();	
					}
		     			
					// The while loop can also stop on the last cell without a match, so the name
					// is checked again before printing.
					if ((state!=null)&&(state.GetName().equals(columnName))) {
						printHTML("<TD>");
						if (fsmCell.GetAction()!=null)
							printHTML("<FONT SIZE=-2>"+fsmCell.GetAction().GetName()+"</FONT><BR>");
						else
							printHTML("<BR>");				
						if (fsmCell.GetNextState()!=null)
							printHTML("<FONT SIZE=-2>"+fsmCell.GetNextState().GetName()+"</FONT><BR>");
						else
							printHTML("<BR>");				
						printHTML("</TD>\n");	
					}
					else {
						printHTML("<TD>&nbsp;</TD>\n"); //no cell for this state
					}
				}
				else {
					printHTML("<TD>&nbsp;</TD>\n"); //no cells in this row
				}		    		       
			}
		}

		printHTML("</TABLE></CENTER>");

		printHTML("<HR WIDTH=100%>");
		printHTML("</BODY>");
		printHTML("</HTML>");
	}

	/**
	 * Create a new state column and return it
	 */
	public TableColumn createStateColumn() {
		
		//add the new state column object to back of the column list
		TableColumn column = new TableColumn(numberOfColumns());
		column.setCellRenderer(_asRenderer);
		// Takes whichever actions editor is current at creation time.
		column.setCellEditor(new DefaultCellEditor(_actionsEditor));
		column.setMinWidth(135);
	
		return column;
	}

	/**
	 * Complete the state column process.
	 */
	private void completeStateColumn(TableColumn column, FMState fsmState) {
		
		// The table gets the column before the list does; then the names passed to the data model
		// are rebuilt from the list.
		_fsmActionsStates.addColumn(column);

		_stateColumnList.addElement(column);
		setStateColumnListNames();
	}

	//Replaces the project with an empty one
	private void clear() {
	
		// Only the project is replaced; table columns and editors are left as they are.
		System.out.println("CLEAR HAS BEEN CALLED!!!!!!!!!!!!!");
		
		_fsmProject = new FSMProject();
		System.gc();
	}
	
	//Simple convienience method to get the current matrix
	public FMMatrix getMatrix() {
		return _fsmProject.GetMatrix(_currentMatrix);
	}
	
	//Convienience item to provide communication back to the frame
	public FSMEdit getParentFrame() {
		return _fsm;
	}

	public JComboBox getActionsEditor() {
		return _actionsEditor;
	}
	
	public Enumeration getRowEnumeration() {
		// Returns null, not an empty enumeration, when the project gives no row list.
		Enumeration rowEnumeration = null;
		Vector rowList = _fsmProject.GetRows(_currentMatrix);
		if (rowList != null)
			rowEnumeration = rowList.elements();
		return rowEnumeration;
	}

	public Vector getRows() {
		return _fsmProject.GetRows(_currentMatrix);
	}

	public int numberOfRows() {
		 return _fsmProject.NumberOfRows(_currentMatrix);
	}

	/**
	 * Counts state columns only, not the three left-table columns.
	 */
	public int numberOfColumns() {
		return _stateColumnList.size();
	}

	public void setAddColumnOK(boolean openCorrectly) {
		_addColumnOK = openCorrectly;
	}
	
	
	public void setAddRowOK(boolean openCorrectly) {
		_addRowOK = openCorrectly;
	}
	
	public void setNewRowName(String newRowName) {
		_newRowName = newRowName;
	}
	
	/**
	 * Reference check: shows an error and returns the first row whose input has this name, or -1
	 * when no row uses it.
	 */
	public int getInputRowIndex(String name) {
		for (int index=0; index<_fsmProject.NumberOfRows(_currentMatrix); index++) {
			if (name.equals(((FMRow)_fsmProject.GetRows(_currentMatrix).elementAt(index)).GetInput().GetName())) {
				new JOptionPane();
				JOptionPane.showMessageDialog(this, "Existing Reference to Input: \"" +name+ "\"\nRow " +index+ " has Input \"" +name+ "\"", "Error", JOptionPane.ERROR_MESSAGE);
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Same check for condition names across every row's condition/value pairs; pairs with a null
	 * condition are skipped.
	 */
	public int getConditionIndex(String name) {
		for (int rowIndex=0; rowIndex<_fsmProject.NumberOfRows(_currentMatrix); rowIndex++) {
			Enumeration cvpList = ((FMRow)_fsmProject.GetRows(_currentMatrix).elementAt(rowIndex)).GetCVPEnumeration();
			while (cvpList.hasMoreElements()) {
				FMCondValue cond = (FMCondValue)cvpList.nextElement();
				if ((cond.GetCondition()!=null)&& name.equals(cond.GetCondition().GetName())) {
					new JOptionPane();
					JOptionPane.showMessageDialog(this, "Existing Reference to Condition: \"" +name+ "\"\nRow " +rowIndex+ " has Input \"" +name+ "\"", "Error", JOptionPane.ERROR_MESSAGE);
					return rowIndex;
				}
			}
		}	
		return -1;
	}

	/**
	 * Returns a column index when a state column has this name, otherwise the result of the
	 * next-state check, which is a row index or -1, so the two non-negative cases mean different
	 * things.
	 */
	public int getStateColumnIndex(String name) {
		for (int index=0; index<numberOfColumns(); index++) {
			String columnHeaderValue = (String)((TableColumn)_stateColumnList.elementAt(index)).getHeaderValue();
			if (columnHeaderValue.equals(name)) {
				new JOptionPane();
				JOptionPane.showMessageDialog(this, "Existing Reference to State: \"" + name +"\"\nState " + name +" exist at Column \""+index+"\"", "Error", JOptionPane.ERROR_MESSAGE);
				return index;
			}
		}
		
		return deleteStateFromMatrix(name);
	}
	
	/**
	 * Returns the row of the first cell using this action, or -1; colIndex counts cells within the
	 * row, which is the cell's position in the row, not the table column.
	 */
	public int getActionIndex(String name) {
				
		FMInput input = null;
		FMState state = null;
		int colIndex = 0;
		for (int rowIndex=0; rowIndex<_fsmProject.NumberOfRows(_currentMatrix); rowIndex++) {
			Enumeration cellList = ((FMRow)_fsmProject.GetRows(_currentMatrix).elementAt(rowIndex)).GetCellEnumeration();
			colIndex = 0;
			while (cellList.hasMoreElements()) {
				FMCell cell = (FMCell)cellList.nextElement();
				if ((cell != null)&&(cell.GetAction()!=null)&&(name.equals(cell.GetAction().GetName()))){
					new JOptionPane();
					JOptionPane.showMessageDialog(this, "Existing Reference to Action: \"" +name+ "\"\nrow: " +rowIndex+", col: " +colIndex+ " has Action " +name, "Error", JOptionPane.ERROR_MESSAGE);
					return rowIndex;
				}
				colIndex++;
			}
		}
		
		return -1;
	}

	/**
	 * Removes a state column: it refuses when a cell of another state still names this state as
	 * next state, then deletes this state's cells from every row, reindexes the later columns,
	 * drops the column from list and table, and removes the state from the matrix.
	 */
	public void deleteColumn(int colIndex) {

		TableColumn thisColumn = (TableColumn)_stateColumnList.elementAt(colIndex);
		String stateName = (String)thisColumn.getHeaderValue();
		
		// A cell in this column whose next state is this same state does not block; only cells of
		// other states do.
		if (deleteStateFromMatrix(stateName) != -1) {
			//another cell still refers to this state as its next state
			return;
		}
		
		/* Here we will iterate the rows and delete the cells in this column from the matrix */
		
		Vector rowList = _fsmProject.GetRows(_currentMatrix);
		FMCell cell = null;	

		for (int rowIndex=0; rowIndex<rowList.size(); rowIndex++) {
			FMRow row = (FMRow)rowList.elementAt(rowIndex);
			
			Enumeration cellList = row.GetCellEnumeration();
			while (cellList.hasMoreElements()) {
				cell = (FMCell)cellList.nextElement(); 
				if (cell == null) 
				{
					continue;
				}
		    
				if (stateName.equals(cell.GetState().GetName())) {
					row.DeleteCell(cell);
				}
    		 }
		}
		
		
		//Now let's update the rest of the columns.
		int numCols = _stateColumnList.size();
		// Later columns move down one model index so list position still equals model index.
		// Example: removing index 1 from [A,B,C] gives C model index 1.
		for (int c=colIndex+1; c<numCols; c++) {
			((TableColumn)_stateColumnList.elementAt(c)).setModelIndex(c-1);
		}
		 
		_stateColumnList.removeElementAt(colIndex);
		setStateColumnListNames();

		_fsmActionsStates.removeColumn(thisColumn);

		getMatrix().DeleteState(stateName);
		
		_fsmActionsStatesSP.revalidate();
		_fsmActionsStatesSP.invalidate();
		_fsmInputsConditions.repaint();
		_fsmActionsStates.repaint();
	}
	
	
	/**
	 * Deletes nothing: it scans every cell of the current matrix and, for the first cell of
	 * another state whose next state is stateName, shows an error and returns its row index; -1
	 * means no such reference.
	 */
	private int deleteStateFromMatrix(String stateName) {
		Vector rowList = _fsmProject.GetRows(_currentMatrix);
		Enumeration cellList;
		FMCell cell = null;	
		FMRow row = null;

		for (int rowIndex=0; rowIndex<_fsmProject.NumberOfRows(_currentMatrix); rowIndex++) {
			row = (FMRow)rowList.elementAt(rowIndex);
			cellList = row.GetCellEnumeration();
			int colIndex = 0;
			while (cellList.hasMoreElements()) {
				cell = (FMCell)cellList.nextElement();
				if ((cell != null)&&(!cell.GetState().GetName().equals(stateName))&&(cell.GetNextState() != null) && stateName.equals(cell.GetNextState().GetName())) {
					new JOptionPane();
					JOptionPane.showMessageDialog(this, "Existing Reference to State: \"" +stateName+ "\"\nrow: " +(rowIndex+1)+ ", col: \"" +cell.GetState().GetName()+ "\" has Next State " +stateName, "Error", JOptionPane.ERROR_MESSAGE);
					return rowIndex;
				}
				colIndex++;
			}
		}
		
		return -1;
	}
	
	public Enumeration getStateColumnList() {
		return _stateColumnList.elements();
	}
	
	/**
	 * Rebuilds the names from the column headers in list order, so it must run after every change
	 * to _stateColumnList.
	 */
	public void setStateColumnListNames() {
		_stateColumnListNames.removeAllElements();
		_stateColumnListNames.setSize(0);
		int size = _stateColumnList.size();
		for (int index=0; index<size; index++) {
			_stateColumnListNames.addElement((String)((TableColumn)_stateColumnList.elementAt(index)).getHeaderValue());
		}
		_actionsStatesData.setStateColumnListNames(_stateColumnListNames);
	}
	
	public Vector getStateColumnListNames() {
		return _stateColumnListNames;
	}
	
	/**
	 * Both tables show the same rows, so both are revalidated and repainted after the delete.
	 */
	public void deleteRow(int index) {

		this.getMatrix().DeleteRow(index);
		
		_fsmInputsConditionsSP.revalidate();
		_fsmInputsConditionsSP.invalidate();
		_fsmActionsStatesSP.revalidate();
		_fsmActionsStatesSP.invalidate();
		_fsmInputsConditions.repaint();
		_fsmActionsStates.repaint();
	}
	
	public void componentHidden(ComponentEvent e)  {}

	public void componentMoved(ComponentEvent e) {}

	/**
	 * Fits the panel to the frame's tabbed pane and keeps the left side fixed at 315 pixels.
	 * Example: a 600-pixel-high pane gives the left component 590 and its scroll pane 568.
	 */
	public void componentResized(ComponentEvent e) {
			Dimension d = _fsm._tabbedPane.getSize();
				
			this.setSize(d);

				//Setsizes to the left/right element of the splitPane
				_splitPane.setSize(d);

				_tempComponent = _splitPane.getLeftComponent();
				_tempComponent.setBackground(Color.white);
				_splitPane.getLeftComponent().setSize(315, d.height-10);//For the Inputs/Cond.s
				_splitPane.setDividerLocation(315); // the split pane's layout keeps this width
				_fsmInputsConditionsSP.setSize(315,d.height-32);
				
				_fsmInputsConditionsSP.setMaximumSize(new Dimension(315,d.height-32));

				_tempComponent = _splitPane.getRightComponent();
				_tempComponent.setBackground(Color.white);
				_fsmActionsStatesSP.setPreferredSize(_tempComponent.getPreferredSize());

	}

	public void componentShown(ComponentEvent e) {}
 
	/**
	 * Copies the vertical scroll position between the two tables. The y value is scaled by the
	 * ratio of the view heights, the branch being chosen by which view is wider; float division
	 * means a zero-size view yields Infinity or NaN instead of an exception.
	 */
	public void stateChanged(ChangeEvent e) {
		
		if (e.getSource() == _fsmInputsConditionsSP.getViewport()) {
			
			Point p1 = _fsmInputsConditionsSP.getViewport().getViewPosition();
			Point p2 = new Point(_fsmActionsStatesSP.getViewport().getViewPosition());

			Dimension dLeft = _fsmInputsConditionsSP.getViewport().getViewSize();
			Dimension dRight = _fsmActionsStatesSP.getViewport().getViewSize();
			
			float xScale = 1;
			float yScale = 1;
			
			// Example: left view 315x400, right 900x200, left y 100: the else branch gives yScale
			// 200/400=0.5, so the right table moves to y 50.
			if (dLeft.width > dRight.width) {
				xScale = (float)dLeft.width / (float)dRight.width;
				yScale = (float)dLeft.height / (float)dRight.height;
				p1.x = (int)((float)p1.x / xScale);
				p1.y = (int)((float)p1.y / yScale);
			}
			else {
				xScale = (float)dRight.width / (float)dLeft.width;
				yScale = (float)dRight.height / (float)dLeft.height;
				p1.x = (int)((float)p1.x * xScale);
				p1.y = (int)((float)p1.y * yScale);
			}
			
			// The right table keeps its own x; only y follows the left one. Setting this position
			// can fire this listener again for the right viewport.
			_fsmActionsStatesSP.getViewport().setViewPosition(new Point(p2.x,p1.y));

		}

		else if (e.getSource() == _fsmActionsStatesSP.getViewport()) {
			
			Point p1 = _fsmActionsStatesSP.getViewport().getViewPosition();
			Point p2 = new Point(p1);

			Dimension dRight = _fsmActionsStatesSP.getViewport().getViewSize();
			Dimension dLeft = _fsmInputsConditionsSP.getViewport().getViewSize();
			
			float xScale = 1;
			float yScale = 1;
			
			if (dRight.width > dLeft.width) {
				xScale = (float)dRight.width / (float)dLeft.width;
				yScale = (float)dRight.height / (float)dLeft.height;
				p1.x = (int)((float)p1.x / xScale);
				p1.y = (int)((float)p1.y / yScale);
			}
			else {
				xScale = (float)dLeft.width / (float)dRight.width;
				yScale = (float)dLeft.height / (float)dRight.height;
				p1.x = (int)((float)p1.x * xScale);
				p1.y = (int)((float)p1.y * yScale);
			}
			
			// The left table is always pinned to x 0 while its y follows the right table.
			_fsmInputsConditionsSP.getViewport().setViewPosition(new Point(0,p1.y));
			
		}
		

	}

	//TableColumnModelListener methods

	public void columnAdded(TableColumnModelEvent e) {}

	public void columnRemoved(TableColumnModelEvent e){}

	/**
	 * Keeps the list in view order after a drag: the two entries swap places and take each other's
	 * model index. Example: [A,B,C] with B moved from 1 to 2 becomes [A,C,B], with B at model
	 * index 2 and C at 1; when from equals to, nothing changes.
	 */
	public void columnMoved(TableColumnModelEvent e) {

		int fromIndex = e.getFromIndex();
		int toIndex   = e.getToIndex();

		//Get the columns that were moved
		TableColumn column1 = (TableColumn)_stateColumnList.elementAt(fromIndex);
		TableColumn column2 = (TableColumn)_stateColumnList.elementAt(toIndex);

		//Now swap the propper elements in the vector and update their modeLIndex values
		_stateColumnList.setElementAt(column1, toIndex);
		_stateColumnList.setElementAt(column2, fromIndex);

		column1.setModelIndex(toIndex);
		column2.setModelIndex(fromIndex);

		// The data model's names must follow the new order, or cells would show under the wrong
		// headers.
		setStateColumnListNames();

		_fsmInputsConditions.repaint();
		_fsmActionsStates.repaint();


	}

	public void columnMarginChanged(ChangeEvent e){}

	public void columnSelectionChanged(ListSelectionEvent e){}



}
