/*
 * Shows an InstallDirSelector inside a modal message dialog, types a path into its field and
 * confirms. It then expects getResult to return the typed path instead of the suggested one.
 */
package org.cymeren.genesis.boot;

import static org.junit.Assert.assertEquals;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InstallDirSelectorTest {

	//-------------------------------------------------------------------
	@Test
	public void typedPathIsResult() throws Exception {
		InstallDirSelector selector = new InstallDirSelector("/vorschlag");
		Thread dialog = new Thread(() -> JOptionPane.showMessageDialog(null, selector, "W\u00e4hle", JOptionPane.QUESTION_MESSAGE));
		dialog.start();
		// showMessageDialog blocks its thread, so the test polls until the selector is on screen.
		while (!selector.isShowing())
			Thread.sleep(50);

		JTextField text = (JTextField) ((JPanel) selector.getComponent(1)).getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			text.setText("/getippt");
			((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, selector)).setValue(JOptionPane.OK_OPTION);
		});
		dialog.join(10000);
		assertEquals("/getippt", selector.getResult());
	}

}
