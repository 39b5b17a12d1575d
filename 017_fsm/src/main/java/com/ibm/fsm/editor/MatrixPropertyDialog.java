/*
 * Modal dialog for editing the name and description of an FMMatrix. The constructor lays out three
 * label-and-field rows plus a button row with GridBagLayout and fills the fields from the matrix;
 * the "Matrix" field is read-only. OK checks the name before writing anything: it must be
 * non-empty after trimming and must contain no space. Only then are the name and description
 * written to the matrix and the dialog closed. Cancel closes the dialog without writing anything.
 */
package com.ibm.fsm.editor;

import com.ibm.fsm.datamodel.FMMatrix;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MatrixPropertyDialog extends JDialog implements ActionListener {

    FMMatrix _fmMatrix;
    private JLabel _titleLabel;
    private JLabel _nameLabel;
    private JLabel _descLabel;
 	private JTextField _titleTF;
    private JTextField _nameTF;
    private JTextField _descTF;
    private JButton _ok_button;
    private JButton _cancel_button;

    public MatrixPropertyDialog(JFrame frame, String title, FMMatrix fmMatrix) {
        super(frame, title, false);
		_fmMatrix = fmMatrix;
	    setModal(true);
        // GUI implementation using GridBag layout
        GridBagLayout gbLayout = new GridBagLayout();
        // One constraints object is reused for every component; GridBagLayout.setConstraints
        // stores a copy, which is why changing gridwidth between calls affects only later
        // components.
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.anchor = GridBagConstraints.WEST;
        // RELATIVE places each component just after the previous one in the same row.
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.fill = GridBagConstraints.BOTH;
        gbConstraints.weightx = 1.0;

        this.getContentPane().setLayout(gbLayout);
		_titleLabel = new JLabel("Matrix : ");
        _nameLabel = new JLabel("Name : ");
        _descLabel = new JLabel("Desc : ");

		_titleTF = new JTextField("Matrix", 25);
        _nameTF = new JTextField("", 40);
        _descTF = new JTextField("", 40);

        _ok_button = new JButton("OK");
        _cancel_button = new JButton("Cancel");
        _ok_button.addActionListener(this);
        _cancel_button.addActionListener(this);

        gbConstraints.insets = new Insets(10, 8, 5, 8);
        gbConstraints.gridwidth = 1;

        gbLayout.setConstraints(_titleLabel, gbConstraints);
        this.getContentPane().add(_titleLabel);
        // REMAINDER ends the row, so the next label starts a new one; label width 1 followed by a
        // field with REMAINDER gives a two-column grid.
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbLayout.setConstraints(_titleTF, gbConstraints);
        this.getContentPane().add(_titleTF);

        gbConstraints.gridwidth = 1;
        gbLayout.setConstraints(_nameLabel, gbConstraints);
        this.getContentPane().add(_nameLabel);
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbLayout.setConstraints(_nameTF, gbConstraints);
        this.getContentPane().add(_nameTF);

		gbConstraints.gridwidth = 1;
        gbLayout.setConstraints(_descLabel, gbConstraints);
        this.getContentPane().add(_descLabel);
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbLayout.setConstraints(_descTF, gbConstraints);
		this.getContentPane().add(_descTF);

        JPanel bottomPanel = new JPanel();
        bottomPanel.add(_ok_button);
        bottomPanel.add(_cancel_button);

        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbLayout.setConstraints(bottomPanel, gbConstraints);
        this.getContentPane().add(bottomPanel);

		// The title field always shows the fixed text "Matrix" and cannot be edited.
		_titleTF.setEditable(false);
		_nameTF.setText(_fmMatrix.GetName());
		_descTF.setText(_fmMatrix.GetDescription());
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() instanceof JButton) {
            JOptionPane option_pane = null;
            JButton button_pressed = (JButton)evt.getSource();
            if (this._ok_button == (JButton)evt.getSource()) {
                String new_name;
				// Trimming makes an all-space entry count as empty, so it gets the "cannot be
				// blank" message.
				new_name = _nameTF.getText().trim();
                if (new_name.length() != 0) {
					// Only the space character is checked here, so "My Matrix" is rejected while
					// "MyMatrix" passes.
					int index = new_name.indexOf(' ');
					if (index == -1) {
						// The matrix is changed only after both checks pass, and the dialog is
						// then disposed.
						_fmMatrix.SetName(_nameTF.getText());
						_fmMatrix.SetDescription(_descTF.getText());
						this.dispose();
					}
					else {
						option_pane = new JOptionPane();
                        option_pane.showMessageDialog(this,
                                                      "Matrix name cannot contain blanks.",
                                                      "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                            // After the error the dialog stays open and focus goes back to the
                            // name field for correction.
                            _nameTF.requestFocus();
                       }
                }
                else {
                   option_pane = new JOptionPane();
                   option_pane.showMessageDialog(this,
                                                 "Matrix name cannot be blank.",
                                                 "Error",
                                                 JOptionPane.ERROR_MESSAGE);
                   _nameTF.requestFocus();
                }
           }
           else if (this._cancel_button == (JButton)evt.getSource()) {
               // Cancel disposes the dialog and leaves the matrix as it was.
               this.dispose();
           }
       }
   }

}
