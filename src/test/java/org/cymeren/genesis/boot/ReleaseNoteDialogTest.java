package org.cymeren.genesis.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ReleaseNoteDialogTest {

	//-------------------------------------------------------------------
	@Test
	public void showsAllNotesUntilOk() throws Exception {
		Thread dialog = new Thread(() -> ReleaseNoteDialog.showMessage(List.of("<p>Erste Notiz</p>", "<p>Zweite Notiz</p>")));
		dialog.start();
		while (dialog.getState() != Thread.State.WAITING)
			Thread.sleep(50);

		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		assertEquals("Information", frame.getTitle());
		Container pane = frame.getContentPane();
		String html = ((JEditorPane) ((JScrollPane) pane.getComponent(0)).getViewport().getView()).getText();
		assertTrue(html, html.matches("(?s).*Erste Notiz.*<hr>.*Zweite Notiz.*"));

		SwingUtilities.invokeAndWait(((JButton) pane.getComponent(1))::doClick);
		dialog.join(10000);
		assertFalse(dialog.isAlive());
	}

}
