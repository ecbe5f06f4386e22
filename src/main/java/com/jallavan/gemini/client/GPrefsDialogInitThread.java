/*
 * Builds the preferences dialog on a separate thread and stores it in the owning client, unless a
 * dialog was set meanwhile.
 */
package com.jallavan.gemini.client;

/**
 * Builds the preferences dialog in the background.
 */
final class GPrefsDialogInitThread extends Thread {
	final GeminiClient owner;
	public final void run() {
		GPrefsDialog g = new GPrefsDialog(owner.gMainFrame);
		// The null check keeps a dialog that getGPrefsDialog built after an interrupted join from
		// being replaced.
		if ( owner.gPrefsDialog == null ) {
			owner.gPrefsDialog = g;
		}
	}
	
	GPrefsDialogInitThread(GeminiClient g) {
		owner = g;
	}
}
