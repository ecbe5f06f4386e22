/*
 * Holds process-wide mutable settings read by other classes; Logger's initSysLogging and
 * stopSysLogging switch SYS_LOGGING_ON on and off.
 */
package com.jallavan.gemini;

import com.jallavan.gemini.client.GeminiClient;
import com.jallavan.io.ContentVM;

public class GeminiRuntime
{
	// static fields
	static boolean SYS_LOGGING_ON = false;
	public static int WORKER_THREAD_PRIORITY = Thread.NORM_PRIORITY;
	public static boolean CONFIG = false;
	public static int SEARCH_COUNT = 0;
	public static final ContentVM CONTENT_VM = GeminiClient.getContentVM();
}
