package com.jallavan.gemini.client;

/**
 * Builds the history area in the background.
 */
final class GHistoryAreaInitThread extends Thread {
	final GeminiClient owner;
	public final void run() {
		GHistoryArea g = new GHistoryArea();
		// Keeps an area already built by the getter after an interrupted wait.
		if ( owner.gHistoryArea == null ) {
			owner.gHistoryArea = g;
		}
	}
	
	GHistoryAreaInitThread(GeminiClient g) {
		owner = g;
	}
}
