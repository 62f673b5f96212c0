/*
 * Runs ReleaseNoteDialog.showMessage on its own thread, which stays blocked while the notes frame
 * is open. The tests check that the frame shows every note, with a horizontal rule between them.
 * They also check that both the OK button and closing the window let the waiting thread end.
 */
package org.cymeren.genesis.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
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
	private static Thread show(List<String> notes) throws Exception {
		Thread dialog = new Thread(() -> ReleaseNoteDialog.showMessage(notes));
		dialog.start();
		// until it waits in showMessage itself, after the frame is shown
		while (dialog.getState() != Thread.State.WAITING || !Arrays.stream(dialog.getStackTrace())
				.filter(e -> !e.getClassName().equals("java.lang.Object")).findFirst().get().getMethodName().equals("showMessage"))
			Thread.sleep(50);
		return dialog;
	}

	//-------------------------------------------------------------------
	private static JFrame showingFrame() {
		// Takes the first showing frame, so no frame from an earlier test may still be visible.
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
	}

	//-------------------------------------------------------------------
	@Test
	public void showsAllNotesUntilOk() throws Exception {
		Thread dialog = show(List.of("<p>Erste Notiz</p>", "<p>Zweite Notiz</p>"));
		JFrame frame = showingFrame();
		assertEquals("Information", frame.getTitle());
		Container pane = frame.getContentPane();
		// The content pane is expected to hold the scrolled editor first and the button second.
		String html = ((JEditorPane) ((JScrollPane) pane.getComponent(0)).getViewport().getView()).getText();
		assertTrue(html, html.matches("(?s).*Erste Notiz.*<hr>.*Zweite Notiz.*"));

		// doClick runs on the event thread like a real click, and the join then shows that the
		// blocked call returned.
		SwingUtilities.invokeAndWait(((JButton) pane.getComponent(1))::doClick);
		dialog.join(10000);
		assertFalse(dialog.isAlive());
	}

	//-------------------------------------------------------------------
	@Test
	public void closingTheWindowEndsTheWaitToo() throws Exception {
		Thread dialog = show(List.of("<p>Notiz</p>"));
		JFrame frame = showingFrame();
		// WINDOW_CLOSING is dispatched as the window system would send it, without pressing OK.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		dialog.join(10000);
		assertFalse(dialog.isAlive());
	}

}
