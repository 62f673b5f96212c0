/*
 * Swing panel that asks for the directory where data is stored, pre-filled with a suggested path;
 * it is shown as the message of a dialog and read once that dialog closes. The Change button opens
 * a directories-only chooser starting at the last chosen path. On approval it writes the pick into
 * both result and the text field.
 */
package org.cymeren.genesis.boot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class InstallDirSelector extends JPanel {
	private String result;
	private JLabel  label;
	private JTextField text;
	private JButton  button;
	
    public InstallDirSelector(String suggested) {
    	result = suggested;
        label = new JLabel("In welchem Verzeichnis sollen die Daten abgelegt werden?");
        text = new JTextField(30);
        text.setText(suggested);
        button = new JButton("\u00c4ndern");
        button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(result);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int state = chooser.showOpenDialog(null);
				switch (state) {
				case JFileChooser.APPROVE_OPTION:
					result = chooser.getSelectedFile().getAbsolutePath();
					text.setText(result);
					break;
				default:
				}
			}
		});
        
        JPanel inputPane = new JPanel();
        inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.LINE_AXIS));

        inputPane.add(text);
        inputPane.add(Box.createHorizontalGlue());
        inputPane.add(button);
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(label);
        add(inputPane);
    }

	//-------------------------------------------------------------------
	/**
	 * @return Returns the result.
	 */
	public String getResult() {
		// Returns the field text, so a path typed by hand counts as well as one picked in the
		// chooser; result only sets where the chooser opens.
		return text.getText();
	}

}
