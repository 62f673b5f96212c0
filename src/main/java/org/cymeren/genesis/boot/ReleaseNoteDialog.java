/*
 * Shows the collected release notes in one window and blocks the caller until it is closed. The
 * HTML fragments are joined into one page with a rule between neighbours and shown in a scrolling
 * editor pane above an OK button. The calling thread then waits on the frame's monitor; the OK
 * button and the window-closed event both notify it.
 */
package org.cymeren.genesis.boot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class ReleaseNoteDialog {

		/**
		 * Title and button text come from these bundles; a missing bundle fails class
		 * initialization.
		 */
		private static final ResourceBundle res = ResourceBundle.getBundle("i18n/genesis");
		private static final ResourceBundle genRes = ResourceBundle.getBundle("i18n/ui");

		//-------------------------------------------------------------------
		public static void showMessage(List<String> htmlFiles) {
			final JFrame frame = new JFrame();
			frame.setLayout(new BorderLayout(3, 3));
			
			StringBuffer html = new StringBuffer();
			html.append("<html>\n");
			html.append(" <head><style type=\"text/css\">body {background-color:rgb(155, 209, 245);}</style></head>\n");
			html.append(" <body>\n");
			Iterator<String> it = htmlFiles.iterator();
			while (it.hasNext()) {
				html.append(it.next()+"\n");
				// No rule follows the last fragment; an empty list gives an empty body.
				if (it.hasNext()) {
					html.append("<hr>\n");
				}
			}
			html.append("\n  </body>");
			html.append("\n</html>");
			
			JEditorPane htmlView = new JEditorPane();
			htmlView.setContentType("text/html");
			htmlView.setText(html.toString());

			
	        JButton ok = new JButton(genRes.getString("button.ok"));
	        ok.setPreferredSize(new Dimension(100,50));
			
			frame.add(new JScrollPane(htmlView), BorderLayout.CENTER);
			frame.add(ok, BorderLayout.SOUTH);
			
			ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// dispose also fires windowClosed, so the waiting thread is notified from
					// either path.
					frame.dispose();
					synchronized (frame) { frame.notify(); }
				}
			});
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					synchronized (frame) { frame.notify(); }
				}
			});
			
			frame.setTitle(res.getString("dialog.title.info"));
			frame.pack();
			frame.setSize(800, 700);
			frame.setVisible(true);
			// The caller must not be the event dispatch thread, which would then never deliver the
			// click that ends the wait. An interrupt also ends the wait silently.
			synchronized (frame) { try { frame.wait(); } catch (InterruptedException e) { }  }
		}

}
