/*
 * Shows a modal form for editing an FSMProject's name, description, filename, package and import
 * list. The constructor lays out one label/field row per property and copies the project's values
 * in. On OK, actionPerformed writes every field back to that same project object. Imports go out
 * as one line each and come back split on newlines.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FSMProject;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ProjectPropertyDialog extends JDialog implements ActionListener
{

  private JLabel _titleLabel;
  private JLabel _nameLabel;
  private JLabel _descLabel;
  private JLabel _filenameLabel;
  private JLabel _packageLabel;
  private JLabel _importsLabel;

  private JTextField _titleTF;
  private JTextField _nameTF;
  private JTextField _descTF;
  private JTextField _filenameTF;
  private JTextField _packageTF;
  private JTextArea  _importsTA;
  private JScrollPane _importsSP;

  private JButton _ok_button;
  private JButton _cancel_button;

  /**
   * Project being edited. The OK branch writes to it directly, so changes take effect as soon as
   * OK is pressed.
   */
  FSMProject _fsmProject;


  public ProjectPropertyDialog(JFrame frame, String title, FSMProject fsmProject)
  {
    // The dialog is created non-modal and switched to modal on the next line, so when shown it
    // blocks input to its owner frame.
    super(frame, title, false);
    _fsmProject = fsmProject;
    setModal(true);

    GridBagLayout gbag = new GridBagLayout();
    GridBagConstraints gb_constraints = new GridBagConstraints();

    // These settings are shared by every component added below; only gridwidth and insets change
    // later. With fill BOTH and weightx 1, the cells stretch when the dialog widens.
    gb_constraints.anchor = GridBagConstraints.WEST;
    gb_constraints.gridx = GridBagConstraints.RELATIVE;
    gb_constraints.fill = GridBagConstraints.BOTH; 
    gb_constraints.weightx = 1;

    getContentPane().setLayout(gbag);


    _nameLabel  = new JLabel("Name : ");
    _descLabel  = new JLabel("Desc : ");
    _filenameLabel  = new JLabel("Filename : ");
    _packageLabel = new JLabel("Package : ");
    _importsLabel = new JLabel("Imports : ");

    _nameTF = new JTextField("", 40);
    _descTF = new JTextField("", 40);
    _filenameTF = new JTextField("", 40);
    // The filename is read-only, but the OK branch still writes its text back, leaving the value
    // unchanged.
    _filenameTF.setEditable(false);
    _packageTF = new JTextField("", 40);
    _importsTA = new JTextArea("", 3, 40);
    _importsSP = new JScrollPane();
    _importsSP.getViewport().add(_importsTA);

    _ok_button = new JButton("OK");
    _cancel_button = new JButton("Cancel");
    _ok_button.addActionListener(this);
    _cancel_button.addActionListener(this);

    gb_constraints.insets = new Insets(10, 8, 5, 8);
		
    // Each row is a label with gridwidth 1 followed by a field with REMAINDER, which ends the row.
    // The same pair pattern repeats for all five properties.
    gb_constraints.gridwidth = 1;
    gbag.setConstraints(_nameLabel, gb_constraints);
    getContentPane().add(_nameLabel);
    
    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(_nameTF, gb_constraints);
    getContentPane().add(_nameTF);

    gb_constraints.gridwidth = 1;
    gbag.setConstraints(_descLabel, gb_constraints);
    getContentPane().add(_descLabel);
    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(_descTF, gb_constraints);
    getContentPane().add(_descTF);

    gb_constraints.gridwidth = 1;
    gbag.setConstraints(_filenameLabel, gb_constraints);
    getContentPane().add(_filenameLabel);
    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(_filenameTF, gb_constraints);
    getContentPane().add(_filenameTF);


    gb_constraints.gridwidth = 1;
    gbag.setConstraints(_packageLabel, gb_constraints);
    getContentPane().add(_packageLabel);
    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(_packageTF, gb_constraints);
    getContentPane().add(_packageTF);

    gb_constraints.gridwidth = 1;
    gbag.setConstraints(_importsLabel, gb_constraints);
    getContentPane().add(_importsLabel);
    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(_importsSP, gb_constraints);
    getContentPane().add(_importsSP);


    // A plain JPanel keeps its default FlowLayout, grouping both buttons on a final row of their
    // own.
    Container invisible = new JPanel();
    invisible.add(_ok_button);
    invisible.add(_cancel_button);

    gb_constraints.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(invisible, gb_constraints);
    getContentPane().add(invisible);

    //Project Name
    _nameTF.setText(_fsmProject.GetName());
    //Project Filename
    _filenameTF.setText(_fsmProject.GetProjectFileName());
    //Project Description
    _descTF.setText(_fsmProject.GetProjectDescription());

    //Project Package
    _packageTF.setText(_fsmProject.GetPackageName());

    // Each import is followed by a newline. For example, java.util.* and java.io.* become two
    // newline-terminated lines, which the OK branch splits back into the same two entries.
    Enumeration e = _fsmProject.GetImportEnumeration();
    StringBuffer imports = new StringBuffer();
    while(e.hasMoreElements())
    {
      imports.append((String)e.nextElement());
      imports.append("\n");
    }
    _importsTA.setText(imports.toString());
  }

  public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() instanceof JButton)
    {
      JButton temp = (JButton)e.getSource();

      if(_ok_button == (JButton)e.getSource())
      {
        _fsmProject.SetName(_nameTF.getText());
        _fsmProject.SetProjectFileName(_filenameTF.getText());
        _fsmProject.SetProjectDescription(_descTF.getText());
        _fsmProject.SetPackageName(_packageTF.getText());
        // An empty import area leaves the project's existing imports untouched. Otherwise they are
        // all replaced by the lines of the text.
        String imports = _importsTA.getText();
        if(!imports.equals(""))
        {
          _fsmProject.RemoveImportPackages();
          StringBuffer sb = new StringBuffer();
          // gotNewLine records whether the last character seen was a newline. Each newline closes
          // one entry, so a blank line yields an empty import string.
          boolean gotNewLine = true;
          for(int i=0; i<imports.length(); i++)
          {
            gotNewLine = false;
            char c = imports.charAt(i);
            if(c != '\n')
              sb.append(c);
            else
            {
              _fsmProject.AddImportPackage(sb.toString());
              sb.setLength(0);
              gotNewLine = true;
            }
          }
          // Example: a, newline, b adds a inside the loop and b here. A lone a followed by a
          // newline adds only a, since the loop ended on a newline.
          if(gotNewLine == false)
          {
            _fsmProject.AddImportPackage(sb.toString());
            sb.setLength(0);
          }
        }
        dispose(); 
      }
      else if(_cancel_button == (JButton)e.getSource())
      {
        // Cancel closes without touching the project.
        dispose(); 
      }
    }
  }
  
}// ProjectPropertyDialog
