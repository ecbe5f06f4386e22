package com.jallavan.gemini.client;

import com.jallavan.gemini.Logger;

/**
 * Waits a few seconds, then requests a garbage collection.
 */
final class GarbageCollectorThread extends Thread {
	final GeminiClient owner;
	
	public final void run() {
		try {
			// An interrupt only cuts the 7.5 second wait short; the collection is still requested.
			sleep(7500);
		}
		catch (InterruptedException e) {
		}
		if ( com.jallavan.Runtime.DEBUG ) {
			Logger.log(0, "Running GC manually");
		}
		System.gc();
	}
	
	GarbageCollectorThread(GeminiClient g) {
		owner = g;
	}
}
