package com.jallavan.gemini.client;

import javax.swing.JOptionPane;

final class GFrame$ApplicationUpdaterListener$1 implements Runnable {

final GFrame.ApplicationUpdaterListener listener;

/**
 * This runs as a Runnable, so it can be queued onto the event thread when an update is refused
 * during a search.
 */
public final void run() {
	JOptionPane.showMessageDialog(listener.parent,
		"You cannot check for a new version of Gemini UDS\n"
		+ "while a search is in progress.", "Cannot Update Now", JOptionPane.INFORMATION_MESSAGE);
}

GFrame$ApplicationUpdaterListener$1(GFrame.ApplicationUpdaterListener outer) {
listener = outer;
}
}
