package com.jallavan.gemini.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GFrame$13 extends AbstractAction {

public final void actionPerformed(ActionEvent evt) {
	// The dialog is built and shown on a new thread instead of inside this action handler.
	Thread t = new Thread() {
			public final void run() {
				SubsearchDialog dlg = new SubsearchDialog(GFrame.getCurrentFrame());
				dlg.pack();
				dlg.setLocationRelativeTo(GFrame.getCurrentFrame());
				dlg.show();
			}
		};
		
		t.start();
	}

GFrame$13(String name) {
super(name);
}
}
