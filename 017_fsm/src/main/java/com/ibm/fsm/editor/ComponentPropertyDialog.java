/*
 * Provides a modal dialog that edits the name, description and code fragment of an input, state,
 * action or condition. The constructor fills the fields from the item and records which kind it
 * is. OK accepts a name only if it is unused in the project or unchanged. It then writes the
 * fields back, refreshes controller views that show the name, updates the list manager and closes.
 * Cancel closes without writing, and removes the item when the dialog was opened to add it.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMCondition;
import com.ibm.fsm.datamodel.FMInput;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMState;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

public class ComponentPropertyDialog extends JDialog implements ActionListener
{ 
    private JLabel _nameLabel;
    private JLabel _descLabel;
    private JLabel _codeLabel;
    private JTextField _nameTF;
    private JTextField _codeTF;
    private JTextArea _descTA;
    private JScrollPane _descSP;
    private JButton _ok_button;
    private JButton _cancel_button;
    private FMItem _fmItem;
    private FMInput _fmInput;
    private FMAction _fmAction;
    private FMCondition _fmCondition;
    private FMState _fmState;
    private ListManager _listObj;
    private String _oldName;
    /**
     * Set when the item was created just for this dialog, so Cancel must remove it again.
     */
    private boolean _addItem;

    /**
     * Encodes the item's kind: 0 input, 1 state, 2 action, 3 condition, and -1 when the item is
     * none of these.
     */
    private int which=-1;

    public ComponentPropertyDialog(JFrame jf,String str,FMItem fmitemobj,boolean b1,ListManager lmobj)
    {
        super(jf,str,true);
        setModal(true);
        _listObj=lmobj;
        _addItem=b1;
        GridBagLayout gbl=new GridBagLayout();
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.anchor=GridBagConstraints.WEST;
        gbc.gridx=GridBagConstraints.RELATIVE;
        // Each label takes one cell and each field uses REMAINDER to end its row, which gives
        // three label–field rows followed by the button panel.
        gbc.fill=GridBagConstraints.BOTH;
        gbc.weightx=1.0;
        getContentPane().setLayout(gbl);

        _nameLabel=new JLabel("Name : ");
        _descLabel=new JLabel("Desc : ");
        _codeLabel=new JLabel("Code : ");
        _nameTF=new JTextField("",40);
        _codeTF=new JTextField("",40);
        _descTA=new JTextArea(4,30);
        _descSP=new JScrollPane();
        _descSP.getViewport().add(_descTA);
        _ok_button=new JButton("OK");
        _cancel_button=new JButton("Cancel");
        _ok_button.addActionListener(this);
        _cancel_button.addActionListener(this);
        gbc.insets=new Insets(10,8,5,8);
        gbc.gridwidth=1;
        gbl.setConstraints(_nameLabel,gbc);
        getContentPane().add(_nameLabel);
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbl.setConstraints(_nameTF,gbc);
        getContentPane().add(_nameTF);
        gbc.gridwidth=1;
        gbl.setConstraints(_descLabel,gbc);
        getContentPane().add(_descLabel);
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbl.setConstraints(_descSP,gbc);
        getContentPane().add(_descSP);
        gbc.gridwidth=1;
        gbl.setConstraints(_codeLabel,gbc);
        getContentPane().add(_codeLabel);
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbl.setConstraints(_codeTF,gbc);
        getContentPane().add(_codeTF);
        Container subPanel=new JPanel();
        subPanel.add(_ok_button);
        subPanel.add(_cancel_button);
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbl.setConstraints(subPanel,gbc);
        getContentPane().add(subPanel);
        if(fmitemobj instanceof FMInput)
        {
            _fmInput=(FMInput)fmitemobj;
            _fmItem=fmitemobj;
            _nameTF.setText(_fmInput.GetName());
            _descTA.setText(_fmInput.GetDescription());
            _codeTF.setText(_fmInput.GetCodeFragment());
            which=0;
        }
        else if(fmitemobj instanceof FMState)
        {
            _fmState=(FMState)fmitemobj;
            _fmItem=fmitemobj;
            _nameTF.setText(_fmState.GetName());
            // States have no code fragment, so the code field stays empty and read-only.
            _codeTF.setEditable(false);
            _descTA.setText(_fmState.GetDescription());
            which=1;
        }
        else if(fmitemobj instanceof FMAction)
        {
            _fmAction=(FMAction)fmitemobj;
            _fmItem=fmitemobj;
            _nameTF.setText(_fmAction.GetName());
            _descTA.setText(_fmAction.GetDescription());
            _codeTF.setText(_fmAction.GetCodeFragment());
            which=2;
        }
        else if(fmitemobj instanceof FMCondition)
        {
            _fmCondition=(FMCondition)fmitemobj;
            _fmItem=fmitemobj;
            _nameTF.setText(_fmCondition.GetName());
            _descTA.setText(_fmCondition.GetDescription());
            _codeTF.setText(_fmCondition.GetCodeFragment());
            which=3;
        }
        // Taken after the fields are filled, so OK with an unchanged name passes even though the
        // project already lists that name.
        _oldName=_nameTF.getText();
    }

    public void actionPerformed(ActionEvent ae)
    {
        if(ae.getSource() instanceof JButton)
        {
            if(_ok_button==(JButton)ae.getSource())
            {
                // A new name must not equal any name in the project (a case-sensitive comparison);
                // keeping the old name is always allowed.
                if(checkNames(_nameTF.getText()) || _oldName.equals(_nameTF.getText()))
                {
                    switch (which)
                    {
                        case 3: {
                            _fmCondition.SetName(_nameTF.getText());
                            _fmCondition.SetDescription(_descTA.getText());
                            _fmCondition.SetCodeFragment(_codeTF.getText());
                            // The conditions combo editor lists names, so it is rebuilt to show
                            // the new name.
                            _listObj._fsmTableController._conditionsEditor.removeAllItems();
                            for (Enumeration enu=
                                     _listObj._fsmTableController._fsmProject.GetConditionChoices().elements();
                                 enu.hasMoreElements();) {
                                String c= (String) enu.nextElement();
                                _listObj._fsmTableController._conditionsEditor.addItem(c);
                            }
                            break;
                        }
                        case 2: {
                            _fmAction.SetName(_nameTF.getText());
                            _fmAction.SetDescription(_descTA.getText());
                            _fmAction.SetCodeFragment(_codeTF.getText());
                            break;
                        }
                        case 0: {
                            _fmInput.SetName(_nameTF.getText());
                            _fmInput.SetDescription(_descTA.getText());
                            _fmInput.SetCodeFragment(_codeTF.getText());
                            // The inputs combo editor is rebuilt for the same reason.
                            _listObj._fsmTableController._inputsEditor.removeAllItems();
                            for (Enumeration enu=
                                     _listObj._fsmTableController._fsmProject.GetInputChoices().elements(); 
                                 enu.hasMoreElements();){
                                String c= (String) enu.nextElement();
                                _listObj._fsmTableController._inputsEditor.addItem(c);
                            }
                            break;
                        }
                        case 1: {
                            _fmState.SetName(_nameTF.getText());
                            _fmState.SetDescription(_descTA.getText());
                            // Every state column whose header shows the old name is renamed, so
                            // headers stay in step with the state.
                            Vector sc=_listObj._fsmTableController._stateColumnList;
                            for(int i=0;i<sc.size();i++)
                            {
                                if(_oldName.equals((String)
                                                   ((TableColumn)sc.elementAt(i)).getHeaderValue()))
                                {
                                    ((TableColumn)sc.elementAt(i)).setHeaderValue(_nameTF.getText());
                                }
                            }
                            break;
                        }
                        
                    }//end switch
                    // Refreshes the list manager, then drops the reference before the dialog is
                    // disposed.
                    _listObj.update();
                    _listObj=null;
                    this.hide();
                    this.dispose();
                }//fi  checknames
                else
                {
                    JOptionPane jop=new JOptionPane();
                    jop.showMessageDialog
                        (this,"Name already exists.  Choose another.","Error",JOptionPane.ERROR_MESSAGE);
                    // A taken name is cleared and focus returns to the field, leaving the dialog
                    // open for another try.
                    _nameTF.setText("");
                    _nameTF.requestFocus();
                }
            }//fi _ok_button
            else if(_cancel_button==(JButton)ae.getSource()) 
            {
                if(_addItem) 
                {
                    // Removes the item that was added for this dialog, so cancelling an add leaves
                    // the project unchanged.
                    _fmItem.RemoveSelf();
                }
                this.hide();
                this.dispose();
            }
        }
    }

    /**
     * Returns true only when no name in the project's list of all names equals the given one; an
     * empty list accepts any name.
     */
    private boolean checkNames(String name) 
    {
        Vector allNames = 
            _listObj._fsmTableController.getFSMProject().GetAllNames();
        int size= allNames.size();
        for(int j=0; j<size; j++) 
        {
            if(name.equals((String)allNames.elementAt(j)))
            {
                return false;
            }
        }
        return true;
    }
}
