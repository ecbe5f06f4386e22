/*
 * Models the host operating system as one of three shared instances, chosen by detectPlatform from
 * the os.name system property. detectPlatform also loads a browser bridge class by name into the
 * static browserLink, which openLink then uses on a background thread after recording the URL in
 * the visitation history. Each instance captures the toolkit's menu shortcut mask and the
 * preferred browser once, when it is constructed. Other members decide whether a mouse event opens
 * a popup menu, build menu shortcuts, match platform keys and handle quitting.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.UITools;
import com.jallavan.client.ui.util.UrlVisitationHistory;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.HyperlinkManager;
import com.jallavan.gemini.Logger;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class PlatformType implements HyperlinkManager {
	/**
	 * Assigned only in detectPlatform, so openLink depends on detectPlatform having run first; it
	 * stays null until then or if the class load fails.
	 */
	static BrowserLink browserLink;

	public static interface BrowserLink {
		void openLink(String link, String browserName) throws IOException;

		void openLink(String link) throws IOException;
	}

	public static final String KEY_MAC = "mac";

	public static final String KEY_WIN = "win";

	public static final String KEY_UNIX = "unix";

	public static final String KEY_ALL = "all";

	public static final PlatformType MAC_OS = new PlatformType(KEY_MAC);

	public static final PlatformType WINDOWS = new PlatformType(KEY_WIN);

	public static final PlatformType UNIX = new PlatformType(KEY_UNIX);

	private final String name;

	private int keyMask;

	String browser;

	private WindowsFlavor windowsFlavor;

	/**
	 * Matches either the wildcard "all" or this instance's own name, and a null key gives false;
	 * for example, MAC_OS accepts "mac" and "all" but not "win".
	 */
	public final boolean platformKeyMatches(String key) {
		boolean result = false;
		if (key != null) {
			if (key.equals(KEY_ALL) || key.equals(name)) {
				result = true;
			}
		}
		return result;
	}

	public void setWindowsFlavor(WindowsFlavor flavor) {
		this.windowsFlavor = flavor;
	}

	public WindowsFlavor getWindowsFlavor() {
		return this.windowsFlavor;
	}

	public final void init() {
	}

	/**
	 * The checks run in order: the event's own trigger flag, then any event carrying the BUTTON2
	 * bit, then the Windows and Mac special cases.
	 */
	public boolean isPopupTrigger(MouseEvent e) {
		int mods = e.getModifiers();
		if (e.isPopupTrigger()) {
			if (com.jallavan.Runtime.DEBUG)
				Logger.log(0, "mouseevent isPopupTrigger worked!");
			return true;
		} else if ((mods & (MouseEvent.BUTTON2_MASK)) == (MouseEvent.BUTTON2_MASK)) {
			if (com.jallavan.Runtime.DEBUG)
				Logger.log(0, "Bitwise AND triggers popup.");
			return true;
		} else if ((this == WINDOWS && (mods == MouseEvent.BUTTON3_MASK))) {
			if (com.jallavan.Runtime.DEBUG)
				Logger.log(0, "Windows mods==4 triggers popup.");
			return true;
		} else if ((this == MAC_OS && e.isControlDown())) {
			if (com.jallavan.Runtime.DEBUG)
				Logger.log(0, "Mac+control down triggers popup.");
			return true;
		} else
			return false;
	}

	public KeyStroke getMenuKeyStroke(char keyChar) {
		return KeyStroke.getKeyStroke(keyChar, keyMask);
	}

	/**
	 * The OS name is matched by prefix, and any unrecognised OS falls back to UNIX. The Windows
	 * flavor is found by substring in the order NT, 2000, XP, with NINE_X as the default, so
	 * "Windows 2000" gives TWO_K and "Windows XP" gives XP.
	 */
	public static PlatformType detectPlatform() {
		String osName = System.getProperty("os.name");

		String blClass = "com.jallavan.gemini.client.BrowserLink";

		PlatformType retType;

		if (osName.startsWith("Mac")) {
			blClass = "com.jallavan.gemini.client.MacSpecific";
			retType = MAC_OS;
		} else if (osName.startsWith("Linux")) {
			retType = UNIX;
		} else if (osName.startsWith("Windows")) {
			WindowsFlavor f;
			if (osName.indexOf("NT") > -1) {
				f = WindowsFlavor.NT;
			} else if (osName.indexOf("2000") > -1) {
				f = WindowsFlavor.TWO_K;
			} else if (osName.indexOf("XP") > -1) {
				f = WindowsFlavor.XP;
			} else {
				f = WindowsFlavor.NINE_X;
			}
			// The flavor is stored on the shared WINDOWS instance, so later calls to
			// getWindowsFlavor see it.
			WINDOWS.setWindowsFlavor(f);
			if (com.jallavan.Runtime.DEBUG)
				Logger.log(0, "Windows flavor: " + f);
			retType = WINDOWS;
		} else {
			retType = UNIX;
		}

		try {
			// If the bridge class cannot be loaded, a warning dialog is shown but the platform
			// type is still returned, and browserLink keeps its previous value.
			Class cls = Class.forName(blClass);
			browserLink = (BrowserLink) cls.newInstance();
		} catch (Exception e) {
			if (com.jallavan.Runtime.DEBUG)
				e.printStackTrace();

			JOptionPane
					.showMessageDialog(
							null,
							UITools
									.formatMsgForDialog(
											80,
											"An error occurred while attempting to set up a connection between Gemini UDS and your browser. "
													+ "This might indicate that your copy of Gemini UDS is damaged, and should be reinstalled."),
							"Error Linking With Browser",
							JOptionPane.WARNING_MESSAGE);
		}

		return retType;
	}

	public void openLink(String tmpurl) {
		// The URL is recorded before the thread starts, so it is marked visited even if opening it
		// fails.
		UrlVisitationHistory.visitedLink(tmpurl);
		final String url = tmpurl;

		// when these things take a while, we don't want to lock up the
		// whole GUI
		Thread t = new Thread() {
			public final void run() {
				// On Mac the single-argument call is tried first and returns on success. On
				// failure a dialog is shown from this worker thread, and control then falls
				// through to the named-browser attempt below.
				if (GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS) {
					try {
						PlatformType.browserLink.openLink(url);
						return;
					} catch (Exception e) {
						if (com.jallavan.Runtime.DEBUG)
							e.printStackTrace();

						JOptionPane
								.showMessageDialog(
										GeminiClient.getGemini().getGMainFrame(),
												UITools.formatMsgForDialog(80, "An error occurred while attempting to open a page in your browser. "
														+ "Please make sure you have a default browser set in your Internet preferences "
														+ "(available in via the System Preferences application under the Apple menu), and try again."),
												"Error Opening Browser", JOptionPane.INFORMATION_MESSAGE);
					}
				}
				if (com.jallavan.Runtime.DEBUG) {
					if (browser == null)
						Logger.log(0, "Attempting to open link '"
								+ url + "' with:  (DEFAULT_BROWSER)");
					else
						Logger.log(0, "Attempting to open link '"
								+ url + "' with:  (" + browser + ')');
				}

				try {
					// The browser field is read when the thread runs, so a setBrowser call made
					// before that point takes effect.
					browserLink.openLink(url, browser);
				} catch (Exception e) {
					if (com.jallavan.Runtime.DEBUG)
						e.printStackTrace();

					// The error dialog is queued onto the event dispatch thread instead of being
					// shown from the worker thread.
					SwingUtilities.invokeLater(new Runnable() {

						public final void run() {
							JOptionPane
									.showMessageDialog(
											GeminiClient.getGemini().getGMainFrame(),
											"An error occurred when trying to open a page\n"
													+ "in your browser. Check that you have selected a default\n"
													+ "browser in the Gemini preferences, and try again.",
											"Error Opening Browser",
											JOptionPane.WARNING_MESSAGE);
						}
					});
				}
			}
		};

		t.start();
	}

	public void setBrowser(String b) {
		browser = b;
	}

	/**
	 * Each URL gets its own thread through openLink, so the order in which they open is not fixed.
	 */
	public void openLinks(String[] urls) {
		for (int i = 0, size = urls.length; i < size; i++) {
			this.openLink(urls[i]);
		}
	}

	public int getKeyMask() {
		return keyMask;
	}

	public String getPlatformName() {
		return name;
	}

	/**
	 * Returns false if the save prompt is declined. Otherwise the process either exits at once or
	 * shows a confirmation dialog asynchronously and returns false straight away, leaving the
	 * actual exit to the dialog's Yes button.
	 */
	public boolean confirmQuit() {
		GMainFrame gmf = GMainFrame.getInstance();

		if (!gmf.promptForSave())
			return false;

		if (GPreferences.alwaysConfirmQuit()) {
			JOptionPane jop = new JOptionPane("Do you really want to quit?",
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);

			final JDialog d = jop.createDialog(GMainFrame.getInstance(), "");
			final JCheckBox cb = new JCheckBox("Don't Ask Again");
			final JButton no = new JButton("No");
			final JButton yes = new JButton("Yes");
			// Both buttons share this listener. A ticked checkbox turns off future confirmations
			// whichever button is pressed; No closes the dialog and Yes ends the process.
			ActionListener al = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					if (cb.isSelected()) {
						try {
							GPreferences.setAlwaysConfirmQuit(false);
						} catch (Exception ex) {
							if (com.jallavan.Runtime.DEBUG)
								ex.printStackTrace();
						}
					}

					if (e.getSource().equals(no))
						d.dispose();
					else
						System.exit(0);
				}
			};

			yes.addActionListener(al);
			no.addActionListener(al);

			// Custom buttons and the checkbox replace the standard options, so the listener above
			// decides the outcome rather than the option pane's return value.
			jop.setOptions(new Object[] { yes, no, cb });

			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					d.pack();
					d.setLocationRelativeTo(GMainFrame.getInstance());
					d.show();
				}
			});
		} else
			System.exit(0);

		return false;
	}

	/**
	 * These are typed constants with private construction. toString gives the numeric key, so XP
	 * prints as "3" in the debug log.
	 */
	public static class WindowsFlavor {
		public static final WindowsFlavor NINE_X = new WindowsFlavor(0);

		public static final WindowsFlavor ME = new WindowsFlavor(1);

		public static final WindowsFlavor NT = new WindowsFlavor(2);

		public static final WindowsFlavor XP = new WindowsFlavor(3);

		public static final WindowsFlavor TWO_K = new WindowsFlavor(4);

		private final int key;

		private WindowsFlavor(int key) {
			this.key = key;
		}

		public String toString() {
			return Integer.toString(key);
		}
	}

	private final void clearWindowsFlavor() {
		this.windowsFlavor = null;
	}

	/**
	 * The constructor is private, so the three constants are the only instances; the key mask and
	 * browser are read once, during class initialisation.
	 */
	private PlatformType(String name) {
		this.clearWindowsFlavor();

		this.name = name;
		keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		browser = GPreferences.getCurrentBrowser();
	}
}
