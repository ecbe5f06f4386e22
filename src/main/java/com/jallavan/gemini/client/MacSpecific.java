/*
 * Hooks the application into the Mac OS X Java runtime (MRJ). Constructing an instance runs init,
 * which checks the runtime version and registers one MRJInt object as the handler for the About,
 * Preferences and Quit menu items. It also opens web links through the system's default browser.
 */
package com.jallavan.gemini.client;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.jallavan.gemini.Logger;
import com.jallavan.util.MiscUtilities;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MacSpecific implements PlatformType.BrowserLink
{
	private class MRJInt implements MRJAboutHandler,
									MRJQuitHandler,
									MRJPrefsHandler {
		private long lastQuitTime;

		public void handlePrefs() {
			GeminiClient.getGemini().getGMainFrame();
			GMainFrame.showPrefsDialog();
		}

		public void handleAbout() {
			AboutBox.showAboutBox();
		}

		/**
		 * Throwing IllegalStateException tells MRJ to cancel the quit. A request within 2000 ms of
		 * the last prompt goes ahead without asking; for example, a prompt at 10000 ms that is
		 * declined, then another request at 11500 ms, quits without a prompt.
		 */
		public void handleQuit() {
			/* Only ask for confirmation if we were not
			 *   just called within the last two seconds. */
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastQuitTime > 2000) {
				lastQuitTime = currentTime;
				if (!GeminiClient.CURRENT_PLATFORM.confirmQuit())
					throw new IllegalStateException();
			}
		}

		private final void initFields() {
			this.lastQuitTime = 0L;
		}

		{
			this.initFields();
		}
	}// MRJInt
	
	public final void init()
	{	
		String mrjver = System.getProperty("mrj.version");
		// Without the mrj.version property no MRJ runtime is present, so no handlers are
		// registered.
		if(mrjver == null || mrjver.length() == 0) return;
		
		if(com.jallavan.Runtime.DEBUG) Logger.log(0, "MRJ version " + mrjver);
		
		if(MiscUtilities.getVersionNumber(mrjver) < 320) {
			JOptionPane.showMessageDialog (new JFrame(), "This version of Gemini UDS requires Mac OS X version 10.1.3\n" +
				"or later and the Java Update 1 patch.  It appears that one\n"+
				"or both of these components are not installed.  You can get\n"+
				"these updates for free from Apple; use the Software Update\n"+
				"panel in the System Preferences application to do so.", "System Update Needed", JOptionPane.WARNING_MESSAGE);
			System.exit(1);
		}
		
		MRJInt handler = new MRJInt();
		MRJApplicationUtils.registerQuitHandler(handler);
		MRJApplicationUtils.registerAboutHandler(handler);
		MRJApplicationUtils.registerPrefsHandler(handler);
	}

	public final void openLink(final String link) throws IOException
	{
		try
		{
			// Any failure becomes an IOException carrying a user-facing message; the stack trace
			// prints only when DEBUG is set.
			MRJFileUtils.openURL(link);
		}
		catch (final Exception e)
		{
			if (com.jallavan.Runtime.DEBUG)
			{
				e.printStackTrace();
			}
			
			throw new IOException("An error occurred when trying to open a page\n" +
								"in a browser. Check that you have selected a default\n"+
								"browser in the Internet panel of the System\n"+
								"Preferences, and try again.");
		}
	}
	
	/**
	 * The browser name is ignored; the default browser is always used.
	 */
	public final void openLink(final String link, final String brwsr) throws IOException
	{
		openLink(link);
	}
	
	{
		this.init();
	}
}
