package com.jallavan.gemini.client;

import javax.swing.JOptionPane;

/**
 * The About window: the program's version and release date.
 */
class AboutBox {

	static void showAboutBox() {
		// Before any GFrame exists the current frame is null, and the dialog takes Swing's default
		// parent.
		JOptionPane.showMessageDialog(GFrame.getCurrentFrame(),
			"Gemini Unified Datamining System\n\n" +
			"Version " + GeminiClient.GEMINI_VERSION + "\n" +
			"Released " + GeminiClient.RELEASE_DATE,
			"About Gemini UDS", JOptionPane.INFORMATION_MESSAGE);
	}

	private AboutBox() {
	}
}
