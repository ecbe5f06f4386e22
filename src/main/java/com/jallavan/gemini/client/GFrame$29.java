package com.jallavan.gemini.client;

import com.jallavan.gemini.AddressData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class GFrame$29 implements ActionListener {

final GFrame frame;

final JTextArea area;

final LeftTextField url;

final JDialog d;

public final void actionPerformed(ActionEvent e) {
	area.setText("");
	List ll = GeminiClient.getCurrentResultsArea().getAllResults();
	String urlStr = url.getText();
	
	// URLs of 10 characters or fewer skip the search and go straight to the not-found message.
	if (urlStr.length() > 10 && ll != null && ll.size() > 0) {
		Iterator iter = ll.iterator();
		while (iter.hasNext()) {
			AddressData ad = (AddressData) iter.next();
			if (ad.getAddress().equals(urlStr)) {
				area.setText(ad.toString());
				// On a match the method returns here, so the not-found message is never shown.
				return;
			}
		}
	}
	
	// The selection and message are deferred to the event thread.
	SwingUtilities.invokeLater(new Runnable() {
		public final void run() {
			url.selectAll();
			JOptionPane.showMessageDialog(d, "No AddressData for that URL found in results area.");
		}
	});
}

GFrame$29(GFrame outer,
	  JTextArea textArea,
	  LeftTextField urlField,
	  JDialog dialog) {
frame = outer;
area = textArea;
url = urlField;
d = dialog;
}
}
