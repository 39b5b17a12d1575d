/*
 * Modal dialog that lists the names of one kind of project item (inputs, states, actions or
 * conditions, chosen by `which`) and offers Add, Edit, Delete and Close buttons. Add creates an
 * item of that kind, names it from the kind plus the current count, and opens a
 * ComponentPropertyDialog for it. Edit finds the selected name with getItem and opens the same
 * dialog, then refreshes the list. Delete removes the item from the project only when the
 * controller finds the name unused in the table, then refreshes. fillListBox reloads the names
 * from the project each time update runs.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMCondition;
import com.ibm.fsm.datamodel.FMInput;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ListManager extends JDialog
							   implements ActionListener
{
  private JFrame _parent;
  private String _title;
  private JList _list;
  private JButton _add_button;
  private JButton _edit_button;
  private JButton _delete_button;
  private JButton _cancel_button;
  private JScrollPane _scrollPane;
  /**
   * The controller supplies the project and answers the in-use lookups that delete relies on.
   */
  FSMTableController _fsmTableController;
  // 0 = inputs, 1 = states, 2 = actions, 3 = conditions
  private int _which=-1;

  public ListManager(JFrame frame,FSMTableController aFSMTableController, int which)
  {
	super(frame, "", false);
	// The dialog is built non-modal and then made modal, so show() on it blocks until dispose is
	// called.
	setModal(true);
    _parent=frame;
    _which= which;
    _scrollPane=new JScrollPane();
    _list=new JList();
    _fsmTableController=aFSMTableController;
    _scrollPane.getViewport().add(_list);
    this.getContentPane().add("Center",_scrollPane);

    _add_button=new JButton("Add");
    _add_button.addActionListener(this);

    _edit_button=new JButton("Edit");
    _edit_button.addActionListener(this);

    _delete_button=new JButton("Delete");
    _delete_button.addActionListener(this);

    _cancel_button=new JButton("Close");
    _cancel_button.addActionListener(this);

    // The list is filled before the buttons are laid out, so it holds the current names as soon as
    // the dialog opens.
    fillListBox();

    JPanel bottomPanel = new JPanel();
    bottomPanel.add(_add_button);
    bottomPanel.add(_edit_button);
    bottomPanel.add(_delete_button);
    bottomPanel.add(_cancel_button);

    this.getContentPane().add("South",bottomPanel);


  }
  /**
   * Linear search by exact name that returns the first match, or null if none matches; every
   * element must be an FMItem or the cast throws, and callers cast the result to the concrete
   * type.
   */
  public FMItem getItem(String name, Vector fm_vector){
    for(Enumeration x_enum=fm_vector.elements();x_enum.hasMoreElements();)
    {
	FMItem current_item=(FMItem)x_enum.nextElement();
	if(name.equals(current_item.GetName()))
	{
	  return current_item;
	}
    }
    return null;
  }

  /**
   * Reloads the names, then revalidates and repaints the scroll pane so it takes on the new list
   * length.
   */
  public void update ()
  {
    fillListBox();
    _scrollPane.revalidate();
    _scrollPane.repaint();
  }
  private void fillListBox()
  {
    // The case numbers follow the _which mapping noted on the field; any other value leaves the
    // list as it is.
    switch(_which)
    {
      case 2:
	_list.setListData(project().GetActionNames());
	break;
      case 0:
	_list.setListData(project().GetInputNames());
	break;
      case 1:
	_list.setListData(project().GetStateNames());
	break;
      case 3:
	_list.setListData(project().GetConditionNames());
	break;
      default:
	break;
    }
  }
  public void actionPerformed(ActionEvent evt)
  {
	String list_name; // Returned object from list box
    if(evt.getSource() instanceof JButton)
    {

      JButton button_pressed=(JButton)evt.getSource();
      // Buttons are told apart by identity, not by their label.
      if (this._add_button==(JButton)evt.getSource())
      {
        switch(_which)
	{
	  case 2:
		FMAction new_fmAction=new FMAction(project());
		// The default name uses the current count, so with 3 actions the new one is called
		// "Action3"; the fourth dialog argument is true here and false in the Edit branch.
		new_fmAction.SetName("Action"+project().NumberOfActions());
        	ComponentPropertyDialog cpD=new ComponentPropertyDialog(_parent,"Action",new_fmAction,true, this);
		Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		// With a 1920x1080 screen this gives x=540, y=340 at 570x250; pack() then replaces the
		// size with the preferred size but keeps the location.
		cpD.setBounds((d.width-300)/3,(d.height-400)/2,570,250);
		cpD.pack();
		cpD.show();
	        break;
	  case 0:
		FMInput new_fmInput=new FMInput(project());
		new_fmInput.SetName("Input"+project().NumberOfInputs());
        	ComponentPropertyDialog ipD=new ComponentPropertyDialog(_parent,"Input",new_fmInput,true, this);
		Dimension di=Toolkit.getDefaultToolkit().getScreenSize();
		ipD.setBounds((di.width-300)/3,(di.height-400)/2,570,250);
		ipD.show();
	        break;
	  case 1:
		FMState new_fmState=new FMState(project());
		new_fmState.SetName("State"+project().NumberOfStates());
        	ComponentPropertyDialog spD=new ComponentPropertyDialog(_parent,"State",new_fmState,true, this);
		Dimension ds=Toolkit.getDefaultToolkit().getScreenSize();
		spD.setBounds((ds.width-300)/3,(ds.height-400)/2,570,250);
		spD.show();
	        break;
	  case 3:
		FMCondition new_fmCondition=new FMCondition(project());
		new_fmCondition.SetName("Condition"+project().NumberOfConditions());
        	ComponentPropertyDialog cnpD=new ComponentPropertyDialog(_parent,"Condition",new_fmCondition,true, this);
		Dimension dc=Toolkit.getDefaultToolkit().getScreenSize();
		cnpD.setBounds((dc.width-300)/3,(dc.height-400)/2,570,250);
		cnpD.pack();
		cnpD.show();
	        break;
	  default:
		break;
	}
      }
      else if (this._edit_button==(JButton)evt.getSource())
      {
        // An index of -1 means nothing is selected, and an error message is shown instead.
        if (_list.getSelectedIndex()!=-1)
        {
          list_name = (String)_list.getSelectedValue();
	  switch(_which)
	  {
	    case 2:
		FMAction action_to_edit= (FMAction)getItem(list_name,project().GetActionVector());
        	ComponentPropertyDialog cpD=new ComponentPropertyDialog(_parent,"Action",action_to_edit,false, this);
	    	Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		cpD.setBounds((d.width - 300)/3, (d.height -400)/2, 570, 250);
		cpD.show();
	          break;
	    case 0:
		    FMInput input_to_edit= (FMInput)getItem(list_name,project().GetInputVector());
        	ComponentPropertyDialog inD=new ComponentPropertyDialog(_parent,"Input",input_to_edit,false, this);
	    	Dimension din=Toolkit.getDefaultToolkit().getScreenSize();
		inD.setBounds((din.width - 300)/3, (din.height -400)/2, 570, 250);
		inD.show();
	          break;
	    case 1:
		FMState state_to_edit= (FMState)getItem(list_name,project().GetStateVector());
        	ComponentPropertyDialog sD=new ComponentPropertyDialog(_parent,"State",state_to_edit,false, this);
	    	Dimension ds=Toolkit.getDefaultToolkit().getScreenSize();
		sD.setBounds((ds.width - 300)/3, (ds.height -400)/2, 570, 250);
		sD.show();
	          break;
	    case 3:
		FMCondition condition_to_edit= (FMCondition)getItem(list_name,project().GetConditionVector());
        	ComponentPropertyDialog conD=new ComponentPropertyDialog(_parent,"Condition",condition_to_edit,false, this);
	    	Dimension dc=Toolkit.getDefaultToolkit().getScreenSize();
		conD.setBounds((dc.width - 300)/3, (dc.height -400)/2, 570, 250);
		conD.show();
	          break;
	    default:
		break;
	  }
          // The list is refreshed after the property dialog's show() call, so a changed name
          // appears in it.
          this.update();
        }
        else
        {
          JOptionPane jop = new JOptionPane();
	  jop.showMessageDialog(this, "You must select an item.",
			   "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      else if(this._delete_button ==(JButton)evt.getSource())
      {
        if (_list.getSelectedIndex()!=-1)
        {
          list_name = (String)_list.getSelectedValue();
	  // items still used in the table are not removed
	  switch(_which)
	  {
	    case 2:
		FMAction action_to_remove=(FMAction)getItem(list_name,project().GetActionVector());
		// The action is removed only when the controller's lookup returns -1 for its name;
		// otherwise the delete is skipped without a message and the list simply refreshes.
		if (_fsmTableController.getActionIndex(action_to_remove.GetName()) == -1)
			project().RemoveAction(action_to_remove);
	          break;
	    case 0:
		FMInput input_to_remove=(FMInput)getItem(list_name,project().GetInputVector());
		if (_fsmTableController.getInputRowIndex(input_to_remove.GetName()) == -1) {
			project().RemoveInput(input_to_remove);
			// For inputs, and for conditions below, the name is also removed from the controller's
			// matching editor, _inputsEditor or _conditionsEditor.
			_fsmTableController._inputsEditor.removeItem(input_to_remove.GetName());
		}
	          break;
	    case 1:
		FMState state_to_remove=(FMState)getItem(list_name,project().GetStateVector());
		if (_fsmTableController.getStateColumnIndex(state_to_remove.GetName()) == -1)
			project().RemoveState(state_to_remove);
	          break;
	    case 3:
		FMCondition condition_to_remove=(FMCondition)getItem(list_name,project().GetConditionVector());
		if (_fsmTableController.getConditionIndex(condition_to_remove.GetName()) == -1) {
			project().RemoveCondition(condition_to_remove);
			_fsmTableController._conditionsEditor.removeItem(condition_to_remove.GetName());
		}
	          break;
	    default:
		  break;
	  }
          this.update();
        }
        else
        {
          JOptionPane jop = new JOptionPane();
	  jop.showMessageDialog(this, "You must select an item.",
			   "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (this._cancel_button==(JButton)evt.getSource())
      {
        // Close disposes the dialog, which ends the modal show() in the caller.
        this.dispose();
      }
    }
  }
  /**
   * The project is fetched from the controller on every call instead of being cached in a field.
   */
  private FSMProject project(){
	  return _fsmTableController.getFSMProject();
  }
} //EOC
