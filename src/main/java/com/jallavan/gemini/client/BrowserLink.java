package com.jallavan.gemini.client;

import java.io.IOException;

/**
 * Opens links in the browser program named by the browser preference, or in the platform's
 * default browser when none is set (Mac OS uses MacSpecific instead).
 */
public class BrowserLink implements PlatformType.BrowserLink {

	public void openLink(String link) throws IOException {
		openLink(link, null);
	}

	/**
	 * Starts browser with link as its argument; a null browser means the platform default.
	 */
	public void openLink(String link, String browser) throws IOException {
		// The command is given as an array, so a link with spaces stays one argument and no shell
		// parses it.
		String[] cmd;
		if (browser != null)
			cmd = new String[] { browser, link };
		else if (GeminiClient.CURRENT_PLATFORM == PlatformType.WINDOWS)
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", link };
		else
			cmd = new String[] { "xdg-open", link };
		// Returns without waiting for the browser; its exit status is not checked.
		Runtime.getRuntime().exec(cmd);
	}
}
