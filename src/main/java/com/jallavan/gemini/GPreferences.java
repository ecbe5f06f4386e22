/*
 * Reads and writes user settings as string key/value pairs through FileIO.readDefaultProperty and
 * FileIO.saveDefaultProperty, converting them to booleans, ints, longs, fonts, sizes, points and
 * comma-separated lists. Most getters fall back to a built-in default when the key is absent, the
 * read throws FileIOException, or the text does not parse, so callers usually get a usable value
 * rather than an exception. Sizes and positions are stored as "<a>x<b>" text, lists as
 * comma-joined text, and proxy keys are built by prefixing a ProxyType key to a shared suffix. The
 * chosen evaluator is cached in static fields after the first lookup, and evaluator changes are
 * refused while a search is running.
 */
package com.jallavan.gemini;

import com.jallavan.Runtime;
import com.jallavan.gemini.client.GMainFrame;
import com.jallavan.gemini.client.GeminiClient;
import com.jallavan.gemini.evaluation.Evaluator;
import com.jallavan.gemini.evaluation.PluginManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Holds only static members and has a private constructor, so every caller shares the same static
 * state.
 */
public class GPreferences {

	private static final String EMPTYSTRING = "";

	//////////////////////////////////////
	// Constants for the preference file
	//
	// these are the keys ...  FileIO.readDefaultProperty reads them
	//  (though most of the public methods here do any necessary
	//    processing & avoid returning the actual keyed string)
	//////////////////////////////////////

	private static final String VM_SIZE_KEY = "MaxVMSize";

	/**
	 * Key under which getLaunchCount keeps its four-character counter text.
	 */
	private static final String LAUNCH_COUNT_KEY = "ProtocolID";

	/**
	 * Registration keys are written together by saveRegistration and read back one at a time by
	 * the three getters.
	 */
	private static final String SERIAL_NUMBER_KEY = "Serial";
	private static final String REGISTRATION_NAME = "RegName";
	private static final String REGISTRATION_ORG = "RegOrg";
	private static final String AGREED_TO_LICENSE = "licenseOk";

	private static final String SYS_LOG_ON = "SystemLogging";

	private static final String GROUP_RESULTS = "Group_Results";
	private static final String RESULTS_VIEWS_KEY = "SelResultsViews";
	private static final String RESULTS_PER_PAGE = "ResPerPage";
	/**
	 * Returned by getResultsPerPage when the key is missing or its text does not parse as an int.
	 */
	private static final int DEFAULT_RESULTS_PER_PAGE = 10;
	/**
	 * A negative value is outside the valid TCP port range, so getProxyPort can use it to report
	 * that no usable port is stored.
	 */
	private static final int DEFAULT_PROXY_PORT = -1;

	/**
	 * These suffixes are combined with a ProxyType key, so the HTTP host is stored under
	 * "HTTP_proxy_host" and the SOCKS flag under "SOCKS_use_proxy".
	 */
	private static final String PROXY_PORT = "proxy_port";
	private static final String PROXY_HOST = "proxy_host";
	private static final String PROXY_USER = "proxy_user";
	private static final String PROXY_PASS = "proxy_pass";
	private static final String PROXY_SOCKS = "proxy_socks";

	private static final String USE_PROXY = "use_proxy";
	private static final String USE_SECURE_PROXY = "secure_proxy";

	private static final String CONNECTION_TYPE = "CONNECTION_TYPE";

	/**
	 * Candidate values for setConnectionType; getConnectionType returns the broadband text when
	 * nothing is stored or the read fails.
	 */
	public static final String CONNECTION_TYPE_T1 = "T1 or faster";
	public static final String CONNECTION_TYPE_LAN = "High-speed LAN";
	public static final String CONNECTION_TYPE_BROADBAND = "Cable / DSL";
	public static final String CONNECTION_TYPE_ISDN = "ISDN";
	public static final String CONNECTION_TYPE_56K = "56K modem";

	private static final String MAX_LOADED_PAGE_LENGTH_KEY = "MAX_LOADED_PAGE_LENGTH";
	private static final String MAX_CONCURRENT_LOADS_KEY = "MAX_CONCURRENT_LOADS";
	private static final String BANDWIDTH_UTIL_KEY = "BANDWIDTH_UTIL";
	private static final String EXPERT_CONN_SETTINGS_USED_KEY = "EXPERT_CONN_SETTINGS_USED";

	/**
	 * Candidate values for the bandwidth setting; the intermediate value is the fallback.
	 */
	public static final String BANDWIDTH_UTIL_MIN = "Minimum";
	public static final String BANDWIDTH_UTIL_INTER = "Intermediate";
	public static final String BANDWIDTH_UTIL_MAX = "Maximum";

	private static final int DEFAULT_MAX_LOADED_PAGE_LENGTH = 100;
	private static final int DEFAULT_MAX_CONCURRENT_LOADS = 8;
	private static final String DEFAULT_BANDWIDTH_UTIL = BANDWIDTH_UTIL_INTER;
	private static final boolean DEFAULT_EXPERT_CONN_SETTINGS_USED = false;

	private static final String SS_TIMEOUT_KEY = "SSTIMEOUT";
	private static final String STANDARD_TIMEOUT_KEY = "STANDARD_TIMEOUT";
	/**
	 * Shared fallback for both the SS timeout and the standard timeout when a key is missing or
	 * its text does not parse.
	 */
	private static final int DEFAULT_TIMEOUT = 15;

	private static final String SHOW_ADV_QUERY_INT_MSG = "SHOW_INT_MSG";
	private static final String SHOW_TOOLTIPS = "tooltips";

	private static final String USING_ADVANCED_QUERY_INT = "ADV_QUERY_INT";
	private static final String SHOW_HELP_POPUPS = "SHOW_POPUPS";
	private static final String CONFIRM_QUIT_KEY = "CONFIRM_QUIT";
	private static final String THEME_SELECTION_KEY = "THEME_SELECTION";

	public static final String NO_THEME_SELECTED = "No theme (native look & feel)";
	public static final String KUNSTSTOFF_SELECTION = "Kunststoff Look and Feel";

	/**
	 * Null, so an absent or empty stored browser name and a failed read all make the browser
	 * getters return null.
	 */
	private static final String DEFAULT_BROWSER = null;
	
	/**
	 * Font name and size are stored under separate keys; style is not stored.
	 */
	private static final String PROP_FONT = "defaultFont";
	private static final String PROP_FONT_SZ = "defaultFontSz";
	/**
	 * Evaluated once when this class is first initialised, so a look and feel installed afterwards
	 * does not change this value.
	 */
	private static final Font DEFAULT_FONT = new JTable().getFont(); // use the
																																		// L&F's
																																		// default
																																		// JTable
																																		// font

	private static final String DEFAULT_EVALUATOR_NAME = "default";

	public static final int DEFAULT_MAIN_WINDOW_HEIGHT = 500;
	public static final int DEFAULT_MAIN_WINDOW_WIDTH = 700;
	public static final int DEFAULT_MAIN_WINDOW_X_PLACE = 0;
	public static final int DEFAULT_MAIN_WINDOW_Y_PLACE = 0;
	private static final long DEFAULT_TIME_OF_LAST_UPDATE = 0;
	public static final long DEFAULT_LOCAL_TIME_OF_LAST_UPDATE = 0;
	private static final boolean DEFAULT_UPDATE_AUTOMATICALLY = true;
	private static final int DEFAULT_UPDATE_FREQ = 1;
	/**
	 * Comma-separated built-in category list; trackServiceCategory tests names against it by
	 * substring and uses it as the stored list when no list has been saved yet.
	 */
	private static final String DEFAULT_SERVICE_CATEGORIES = "General,Humanities,News & Media,International,Business & Finance,Science & Technology,Custom Services";
	private static final boolean DEFAULT_USE_EXPERT_WINDOW = false;
	public static final String PROP_BROWSER = "defaultBrowser";
	public static final String PROP_EMAIL_TO = "email_To";
	public static final String PROP_EMAIL_FROM = "email_From";
	public static final String PROP_EMAIL_CC = "email_Cc";
	public static final String PROP_EMAIL_BCC = "email_Bcc";
	public static final String PROP_EMAIL_SUBJECT = "email_Subject";
	public static final String PROP_EMAIL_SMTP_HOST = "email_SMTP_Host";
	public static final String PROP_EMAIL_HTML_FORMATTING = "email_HTML_Formatting";

	/**
	 * Key holding the name of the preferred evaluator, read by getCurrentEvaluator and
	 * getDefaultEvaluatorName and written by setDefaultEvaluator.
	 */
	private static final String PROP_PLUGIN = "defaultPlugin";
	private static final String PROP_MAIN_WINDOW_SIZE = "mainWindowSize";
	private static final String PROP_MAIN_WINDOW_PLACE = "mainWindowPlace";
	private static final String PROP_LAST_CLOSE_MAIN_WINDOW_SIZE = "mainWindowSizeAtLastClose";
	/**
	 * The last-close keys are written when the main window closes and hold "<a>x<b>" text like the
	 * other size and placement keys.
	 */
	private static final String PROP_LAST_CLOSE_MAIN_WINDOW_PLACE = "mainWindowPlacementAtLastClose";
	private static final String PROP_SEARCH_SERVICE_SET = "searchServiceSet";
	private static final String PROP_UPDATER_AUTO = "updateAutomatically";
	private static final String PROP_AUTO_UPDATE_FREQ = "autoUpdateFrequency";
	/**
	 * Backs both getDefaultUpdateCategories and setDefaultUpdateCategories.
	 */
	private static final String PROP_EXCLUDE_CATEGORIES = "excludeCategories";
	/**
	 * Backs the growing list that trackServiceCategory appends to.
	 */
	private static final String PROP_SERVICE_CATEGORIES = "serviceCategories";
	public static final String PROP_TIME_OF_LAST_UPDATE = "lastUpdateTime";
	public static final String PROP_LOCAL_TIME_OF_LAST_UPDATE = "lastUpdateTimeLocal";

	private static File APPLICATION_DIRECTORY = null;

	/**
	 * Cache for getCurrentEvaluator; gotEvaluator records that a lookup has already been done, so
	 * a null result is cached as well and the file is not read again.
	 */
	private static Evaluator evaluator;
	private static boolean gotEvaluator = false;

	/**
	 * Created when the class is initialised; every lookup of an evaluator by name goes through
	 * this one instance.
	 */
	private static PluginManager pluginManager = new PluginManager();
	public static File getApplicationDirectory() {
		return APPLICATION_DIRECTORY;
	}

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static Evaluator getEvaluator(String name) {
		return pluginManager.getEvaluator(name);
	}

	/**
	 * An absent or empty stored name and a FileIOException all produce DEFAULT_BROWSER.
	 */
	public static String getCurrentBrowser() {
		String browser;
		try {
			browser = FileIO.readDefaultProperty(PROP_BROWSER);
			if ((browser == null) || browser.equals(EMPTYSTRING)) {
				browser = DEFAULT_BROWSER;
			}
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				Logger
						.log(2,
								"GPreferences: Couldn't get default browser name");
				e.printStackTrace();
			}
			browser = DEFAULT_BROWSER;
		}
		return browser;
	}

	/**
	 * Only the first call reads the stored name; later calls return the cached evaluator until
	 * setCurrentEvaluator replaces it.
	 */
	public static Evaluator getCurrentEvaluator() {
		if (gotEvaluator) {
			return evaluator;
		}

		try {
			String name = FileIO.readDefaultProperty(PROP_PLUGIN);
			evaluator = getEvaluator(name);
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
				Logger
						.log(2,
								"GPreferences: Couldn't get default evaluator name");
			}
			// A failed read falls back to the evaluator registered as "default".
			evaluator = getEvaluator(DEFAULT_EVALUATOR_NAME);
		}
		// Set on both paths, so a failed lookup is not retried on later calls.
		gotEvaluator = true;
		return evaluator;
	}

	/**
	 * Reports the live frame size, not a stored value; returns null while the client has no main
	 * frame.
	 */
	public static Dimension getCurrentMainWindowSize() {
		GMainFrame frame = GeminiClient.getGemini().getGMainFrame();
		if (frame != null) {
			return frame.getSize();
		}

		return null;
	}

	public static Point getCurrentMainWindowPlacement() {
		GMainFrame frame = GeminiClient.getGemini().getGMainFrame();
		if (frame != null) {
			// getLocationOnScreen needs the frame to be showing; AWT throws
			// IllegalComponentStateException otherwise, and nothing here catches it.
			return frame.getLocationOnScreen();
		}
		return null;
	}

	/**
	 * An empty name is passed on as null; this changes only the platform's browser and does not
	 * write the preference file, which setDefaultBrowser does.
	 */
	public static void setCurrentBrowser(String br) {
		if ((br != null) && (br.equals(EMPTYSTRING))) {
			br = null;
		}
		GeminiClient.CURRENT_PLATFORM.setBrowser(br);
	}

	/**
	 * Looks the evaluator up by name; if the lookup yields null, the overload below only logs it.
	 */
	public static void setCurrentEvaluator(String name) {
		setCurrentEvaluator(getEvaluator(name));
	}

	/**
	 * Changes the evaluator for this session only; the stored preference is written separately by
	 * setDefaultEvaluator.
	 */
	public static void setCurrentEvaluator(Evaluator e) {
		if (e != null) {
			// The warning dialog is modal and blocks the calling thread until dismissed; the cache
			// and the client stay unchanged.
			if (GeminiClient.getGemini().isSearchRunning()) {
				JOptionPane
						.showMessageDialog(
								null,
								"The evaluator may not be changed during a search.",
								"Search in progress", JOptionPane.WARNING_MESSAGE);
			} else {
				// Cache, client and flag are updated together so getCurrentEvaluator and the
				// client agree on the same evaluator.
				evaluator = e;
				GeminiClient.getGemini().setCurrentEvaluator(e);
				gotEvaluator = true;
			}
		} else if (Runtime.DEBUG) {
			Logger.log(5, "Tried to set current evaluator to null");
		}
	}

	// //////////////////////////////////
	// PROXY FUNCTIONS
	// //////////////////////////////////

	// type = "HTTP_", "FTP_", or "SOCKS_"

	public static boolean useProxy(ProxyType t) {
		boolean prop;
		try {
			// Boolean.valueOf treats any text other than "true" (any case) as false, so "yes" or
			// "1" disables the proxy.
			String val = FileIO.readDefaultProperty(t.toString() + USE_PROXY, "false");
			prop = Boolean.valueOf(val).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			prop = false;
		}

		return prop;
	}

	public static void saveUseProxy(ProxyType t, boolean b) throws FileIOException {
		// Writes "true" or "false", the forms useProxy reads back.
		FileIO.saveDefaultProperty(t.toString() + USE_PROXY, new Boolean(b).toString());
	}

	public static boolean useSecureProxy(ProxyType t) {
		boolean prop;
		try {
			String val = FileIO.readDefaultProperty(t.toString() + USE_SECURE_PROXY,
					"false");
			prop = Boolean.valueOf(val).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			prop = false;
		}

		return prop;
	}

	public static void saveUseSecureProxy(ProxyType t, boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(t.toString() + USE_SECURE_PROXY, new Boolean(b)
				.toString());
	}

	/**
	 * Catching Exception covers both a file error and a NumberFormatException; either way port
	 * keeps -1, so stored "8080x" also gives -1.
	 */
	public static int getProxyPort(ProxyType t) {
		int port = DEFAULT_PROXY_PORT;
		try {
			String val = FileIO.readDefaultProperty(t.toString() + PROXY_PORT, Integer
					.toString(DEFAULT_PROXY_PORT));
			port = Integer.parseInt(val);
		} catch (Exception e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}

		return port;
	}

	public static void saveProxyPort(ProxyType t, int port) throws FileIOException {
		FileIO.saveDefaultProperty(t.toString() + PROXY_PORT, Integer.toString(port));
	}

	/**
	 * Returns null when no host is stored or the read fails, so callers must check for null before
	 * connecting.
	 */
	public static String getProxyHost(ProxyType t) {
		String value;
		try {
			value = FileIO.readDefaultProperty(t.toString() + PROXY_HOST, null);
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			value = null;
		}
		return value;
	}

	public static void saveProxyHost(ProxyType t, String s) throws FileIOException {
		FileIO.saveDefaultProperty(t.toString() + PROXY_HOST, s);
	}

	/**
	 * Like the host and user name, the password comes back as stored text or null.
	 */
	public static String getProxyPassword(ProxyType t) {
		String value;
		try {
			value = FileIO.readDefaultProperty(t.toString() + PROXY_PASS, null);
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			value = null;
		}
		return value;
	}

	public static String getProxyUsername(ProxyType t) {
		String value;
		try {
			value = FileIO.readDefaultProperty(t.toString() + PROXY_USER, null);
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			value = null;
		}
		return value;
	}

	public static void saveProxyUsername(ProxyType t, String s) throws FileIOException {
		FileIO.saveDefaultProperty(t.toString() + PROXY_USER, s);
	}

	public static void saveProxyPassword(ProxyType t, String p) throws FileIOException {
		FileIO.saveDefaultProperty(t.toString() + PROXY_PASS, p);
	}

	/**
	 * A value that does not parse as an int falls back to 30 MB. Example: "64" gives 64 * 1024 *
	 * 1024 = 67108864 bytes.
	 */
	public static long getMaxVMSize() {
		int megs = 30;
		try {
			megs = Integer.parseInt(getMaxVMSizeMB());
		} catch (NumberFormatException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
		// The cast to long happens before multiplying; in int arithmetic 4096 MB would be
		// 4294967296, which overflows the int maximum of 2147483647.
		return (long) megs * 1024 * 1024; // megs -> bytes
	}

	/**
	 * Returns the stored text unchecked, so a non-numeric value reaches callers as is; only
	 * getMaxVMSize parses it.
	 */
	public static String getMaxVMSizeMB() {
		String loadString;
		try {
			loadString = FileIO.readDefaultProperty(VM_SIZE_KEY, "30");
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return "30";
		} catch (NumberFormatException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return "30";
		}

		return loadString;
	}

	/**
	 * The value is a count of megabytes, the unit getMaxVMSize multiplies out.
	 */
	public static void setMaxVMSize(int i) throws FileIOException {
		FileIO.saveDefaultProperty(VM_SIZE_KEY, Integer.toString(i));
	}

	/**
	 * Each call decrements a counter kept in the first and last characters of a four-character
	 * value and returns the new count; 20 is returned when the value is reset or a digit fails to
	 * parse.
	 */
	public static int getLaunchCount() {
		int count = 20;
		try {
			String countStr = FileIO.readDefaultProperty(LAUNCH_COUNT_KEY, "2905");
			// Any value that is not exactly four characters, including a first-run default, is
			// overwritten with "2905" and this call returns 20 rather than a decoded count.
			if (countStr.length() != 4) {
				FileIO.saveDefaultProperty(LAUNCH_COUNT_KEY, "2905");
				return count;
			}
			// A leading minus sign marks a counter that has gone below zero; -2 is returned and
			// nothing is saved.
			if (countStr.startsWith("-")) {
				return -2;
			}
			// Only the first and last characters are parsed; the middle two are ignored. Example:
			// "2905" gives 2 * 10 + 5 = 25, decremented to 24.
			count = Integer.parseInt(new Character(countStr.charAt(0)).toString()) * 10
					+ Integer.parseInt(new Character(countStr.charAt(3)).toString());
			count--;
			String newCount = Integer.toString(count);
			// Pads a single digit so two characters exist to split: 9 becomes "09" and is saved as
			// "0899".
			if (newCount.length() < 2) {
				newCount = new StringBuffer("0").append(newCount).toString();
			}
			// Saved as first digit, "89", second digit: 24 becomes "2894". From "0890" the count
			// becomes -1, saved as "-891", so the next call returns -2.
			FileIO.saveDefaultProperty(LAUNCH_COUNT_KEY, new StringBuffer()
					.append(newCount.charAt(0)).append("89").append(newCount.charAt(1))
					.toString());
		} catch (Exception e) {
			// A save failure after the decrement still returns the decremented count, while a
			// parse failure returns 20.
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * The three keys are written in order with no rollback, so a failure on the name or org leaves
	 * the earlier values saved.
	 */
	public static void saveRegistration(String serial, String name, String org)
			throws FileIOException {
		FileIO.saveDefaultProperty(SERIAL_NUMBER_KEY, serial);
		FileIO.saveDefaultProperty(REGISTRATION_NAME, name);
		FileIO.saveDefaultProperty(REGISTRATION_ORG, org);
	}

	/**
	 * Returns null when the key is absent or the read fails; the failure is dropped without
	 * logging.
	 */
	public static String getSerialNumber() {
		String retVal = null;
		try {
			retVal = FileIO.readDefaultProperty(SERIAL_NUMBER_KEY, null);
		} catch (FileIOException e) {
			// not important
		}

		return retVal;
	}

	public static String getUsersName() {
		String retVal = null;
		try {
			retVal = FileIO.readDefaultProperty(REGISTRATION_NAME, null);
		} catch (FileIOException e) {
			// not important
		}

		return retVal;

	}

	public static String getUsersOrg() {
		String retVal = null;
		try {
			retVal = FileIO.readDefaultProperty(REGISTRATION_ORG, null);
		} catch (FileIOException e) {
			// not important
		}

		return retVal;
	}

	/**
	 * Stores "true" or "false"; systemLoggingOn reads it back and treats absence or a read failure
	 * as off.
	 */
	public static void useSystemLog(boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(SYS_LOG_ON, new Boolean(b).toString());
	}

	public static boolean systemLoggingOn() {
		try {
			String val = FileIO.readDefaultProperty(SYS_LOG_ON, "false");
			return Boolean.valueOf(val).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * The size is parsed before the name is checked, so a missing or non-numeric size gives
	 * DEFAULT_FONT even if a name is stored; otherwise a plain font of that name and size is
	 * built.
	 */
	public static Font getDisplayFont() {
		Font retVal;
		try {
			String name = FileIO.readDefaultProperty(PROP_FONT);
			int size = Integer.parseInt(FileIO.readDefaultProperty(PROP_FONT_SZ));
			if (name == null) {
				// get the default JTable font from the L&F
				retVal = DEFAULT_FONT;
			} else {
				retVal = new Font(name, Font.PLAIN, size);
			}
		} catch (Exception e) {
			retVal = DEFAULT_FONT;
		}

		return retVal;
	}

	/**
	 * A null font is reported as FileIOException rather than a NullPointerException; name is saved
	 * before size, so a failure on the size leaves the new name with the old size.
	 */
	public static void setDisplayFont(Font font) throws FileIOException {
		if (font == null) {
			throw new FileIOException("Cannot save a null font.");
		}

		FileIO.saveDefaultProperty(PROP_FONT, font.getName());
		FileIO.saveDefaultProperty(PROP_FONT_SZ, Integer.toString(font.getSize()));
	}

	public static void setGroupResults(boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(GROUP_RESULTS, new Boolean(b).toString());
	}

	/**
	 * Grouping is on by default, both when the key is absent and when the read fails.
	 */
	public static boolean groupResults() {
		try {
			String s = FileIO.readDefaultProperty(GROUP_RESULTS, "true");
			return Boolean.valueOf(s).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG)
				e.printStackTrace();
		}
		return true;
	}

	/**
	 * The text is stored unchecked; getResultsPerPage falls back to 10 if it does not parse.
	 */
	public static void setResultsPerPage(String s) throws FileIOException {
		FileIO.saveDefaultProperty(RESULTS_PER_PAGE, s);
	}

	public static int getResultsPerPage() {
		String valueString = null;
		try {
			valueString = FileIO.readDefaultProperty(RESULTS_PER_PAGE, Integer
					.toString(DEFAULT_RESULTS_PER_PAGE));
			return Integer.parseInt(valueString);
		} catch (Exception e) {
			// this will catch both file I/O exceptions AND number format
			// exceptions
			if (Runtime.DEBUG)
				e.printStackTrace();
		}
		return DEFAULT_RESULTS_PER_PAGE;
	}

	public static void setResultsEmailDefault(MailFieldType field, String value)
			throws FileIOException {
		FileIO.saveDefaultProperty(field.getPreferencesLabel(), value);
	}

	/**
	 * Unlike most getters, this one lets FileIOException reach the caller; a missing key gives an
	 * empty string.
	 */
	public static String getResultsEmailDefault(MailFieldType field)
			throws FileIOException {
		String retVal;
		retVal = FileIO.readDefaultProperty(field.getPreferencesLabel(), EMPTYSTRING);
		return retVal;
	}

	/**
	 * A failed save is dropped, so the setting may silently not persist.
	 */
	public static void setShowTooltips(boolean b) {
		try {
			FileIO.saveDefaultProperty(SHOW_TOOLTIPS, new Boolean(b).toString());
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	public static boolean showTooltips() {
		try {
			String ret = FileIO.readDefaultProperty(SHOW_TOOLTIPS, "true");
			return Boolean.valueOf(ret).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return true;
		}
	}

	public static void setShowInterfaceMessage(boolean b) {
		try {
			FileIO.saveDefaultProperty(SHOW_ADV_QUERY_INT_MSG, new Boolean(b).toString());
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shown by default; both absence and a read failure give true.
	 */
	public static boolean showInterfaceMessage() {
		try {
			String ret = FileIO.readDefaultProperty(SHOW_ADV_QUERY_INT_MSG, "true");
			return Boolean.valueOf(ret).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return true;
		}
	}

	public static void setUseAdvQueryInterface(boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(USING_ADVANCED_QUERY_INT, new Boolean(b).toString());
	}

	/**
	 * Off by default; both absence and a read failure give false.
	 */
	public static boolean useAdvQueryInterface() {
		try {
			String ret = FileIO.readDefaultProperty(USING_ADVANCED_QUERY_INT, "false");
			return Boolean.valueOf(ret).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static void setThemeSelection(String selection) throws FileIOException {
		FileIO.saveDefaultProperty(THEME_SELECTION_KEY, selection);
	}

	/**
	 * Lets FileIOException reach the caller and returns null when no theme has been chosen.
	 */
	public static String getThemeSelection() throws FileIOException {
		return FileIO.readDefaultProperty(THEME_SELECTION_KEY, null);
	}

	public static void setShouldShowHelpPopups(boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(SHOW_HELP_POPUPS, new Boolean(b).toString());
	}

	/**
	 * A missing key gives true, but a read failure reaches the final return and gives false.
	 */
	public static boolean shouldShowHelpPopups() {
		try {
			String s = FileIO.readDefaultProperty(SHOW_HELP_POPUPS, "true");
			return Boolean.valueOf(s).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public static void setAlwaysConfirmQuit(boolean b) throws FileIOException {
		FileIO.saveDefaultProperty(CONFIRM_QUIT_KEY, new Boolean(b).toString());
	}

	/**
	 * Same split as shouldShowHelpPopups: true when the key is absent, false when the read fails.
	 */
	public static boolean alwaysConfirmQuit() {
		try {
			String ret = FileIO.readDefaultProperty(CONFIRM_QUIT_KEY, "true");
			return Boolean.valueOf(ret).booleanValue();
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Two steps: a read failure substitutes "0", and Long.parseLong throws NumberFormatException
	 * for null or malformed text, so an absent key also ends at 0.
	 */
	public static long getTimeOfLastUpdate() {
		String time;
		long result;
		try {
			time = FileIO.readDefaultProperty(PROP_TIME_OF_LAST_UPDATE);
		} catch (FileIOException e) {
			time = Long.toString(DEFAULT_TIME_OF_LAST_UPDATE);
		}
		try {
			result = Long.parseLong(time);
		} catch (NumberFormatException e) {
			result = DEFAULT_TIME_OF_LAST_UPDATE;
		}
		return result;
	}

	/**
	 * Goes through saveDefaultStringProperty, so a failed save is logged and reported by that
	 * method instead of thrown.
	 */
	public static void setTimeOfLastUpdate(long t) {
		saveDefaultStringProperty(PROP_TIME_OF_LAST_UPDATE, Long.toString(t));
	}

	public static void setLocalTimeOfLastUpdate(long t) {
		saveDefaultStringProperty(PROP_LOCAL_TIME_OF_LAST_UPDATE, Long.toString(t));
	}

	public static long getLocalTimeOfLastUpdate() {
		String time;
		long result;
		try {
			time = FileIO.readDefaultProperty(PROP_LOCAL_TIME_OF_LAST_UPDATE);
		} catch (FileIOException e) {
			time = Long.toString(DEFAULT_LOCAL_TIME_OF_LAST_UPDATE);
		}
		try {
			result = Long.parseLong(time);
		} catch (NumberFormatException e) {
			result = DEFAULT_LOCAL_TIME_OF_LAST_UPDATE;
		}
		return result;
	}

	public static void setSSTimeout(String seconds) throws FileIOException {
		FileIO.saveDefaultProperty(SS_TIMEOUT_KEY, seconds);
	}

	/**
	 * A stored value that is not a number gives the default timeout.
	 */
	public static int getSSTimeout() {
		// The initial -1 is never returned, since every path assigns either the parsed value or
		// 15; an absent key also gives 15.
		int retVal = -1;
		try {
			String seconds = FileIO.readDefaultProperty(SS_TIMEOUT_KEY);
			if (seconds == null) {
				retVal = DEFAULT_TIMEOUT;
			} else {
				retVal = Integer.parseInt(seconds);
			}
		} catch (Exception e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			retVal = DEFAULT_TIMEOUT;
		}
		return retVal;
	}

	public static void setStandardTimeout(String seconds) throws FileIOException {
		FileIO.saveDefaultProperty(STANDARD_TIMEOUT_KEY, seconds);
	}

	/**
	 * Same logic as getSSTimeout with its own key; both share the 15-second fallback.
	 */
	public static int getStandardTimeout() {
		int retVal = -1;
		try {
			String seconds = FileIO.readDefaultProperty(STANDARD_TIMEOUT_KEY);
			if (seconds == null) {
				retVal = DEFAULT_TIMEOUT;
			} else {
				retVal = Integer.parseInt(seconds);
			}
		} catch (Exception e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			retVal = DEFAULT_TIMEOUT;
		}
		return retVal;
	}

	public static void setConnectionType(String setting) throws FileIOException {
		FileIO.saveDefaultProperty(CONNECTION_TYPE, setting);
	}

	/**
	 * Returns the stored text without checking that it is one of the CONNECTION_TYPE constants.
	 */
	public static String getConnectionType() {
		String retVal;

		try {
			retVal = FileIO.readDefaultProperty(CONNECTION_TYPE,
					CONNECTION_TYPE_BROADBAND);
		} catch (FileIOException e) {
			retVal = CONNECTION_TYPE_BROADBAND;
		}

		return retVal;
	}

	/**
	 * Boolean.valueOf(null) is false, so an absent key gives false without reaching the catch
	 * block.
	 */
	public static boolean isExpertConnectionSettingsUsed() {
		boolean retVal;
		try {
			retVal = Boolean.valueOf(
					FileIO.readDefaultProperty(EXPERT_CONN_SETTINGS_USED_KEY)).booleanValue();
		} catch (Exception e) {
			retVal = DEFAULT_EXPERT_CONN_SETTINGS_USED;
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

	public static void setExpertConnectionSettingsUsed(boolean b)
			throws FileIOException {
		FileIO.saveDefaultProperty(EXPERT_CONN_SETTINGS_USED_KEY, new Boolean(b).toString());
	}

	/**
	 * Falls back to the intermediate setting when the key is absent or any exception occurs.
	 */
	public static String getBandwidthUtilization() {
		String retVal;

		try {
			retVal = FileIO.readDefaultProperty(BANDWIDTH_UTIL_KEY,
					DEFAULT_BANDWIDTH_UTIL);
		} catch (Exception e) {
			retVal = DEFAULT_BANDWIDTH_UTIL;
		}

		return retVal;
	}

	public static void setBandwidthUtilization(String setting) throws FileIOException {
		FileIO.saveDefaultProperty(BANDWIDTH_UTIL_KEY, setting);
	}

	/**
	 * No range check: a stored "0" or negative number is returned as is; only absence or
	 * unparsable text gives 8.
	 */
	public static int getMaximumConcurrentLoads() {
		int retVal;

		try {
			String s = FileIO.readDefaultProperty(MAX_CONCURRENT_LOADS_KEY);
			if (s == null) {
				retVal = DEFAULT_MAX_CONCURRENT_LOADS;
			} else {
				retVal = Integer.parseInt(s);
			}
		} catch (Exception e) {
			retVal = DEFAULT_MAX_CONCURRENT_LOADS;
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

	public static void setMaximumConcurrentLoads(int value) throws FileIOException {
		FileIO.saveDefaultProperty(MAX_CONCURRENT_LOADS_KEY, new Integer(value)
				.toString());
	}

	/**
	 * Falls back to 100 when absent or unparsable; the exception is logged through Logger instead
	 * of printed.
	 */
	public static int getMaximumLoadedPageLength() {
		int retVal;

		try {
			String s = FileIO.readDefaultProperty(MAX_LOADED_PAGE_LENGTH_KEY);
			if (s == null) {
				retVal = DEFAULT_MAX_LOADED_PAGE_LENGTH;
			} else {
				retVal = Integer.parseInt(s);
			}
		} catch (Exception e) {
			retVal = DEFAULT_MAX_LOADED_PAGE_LENGTH;
			if (Runtime.DEBUG) {
				Logger.log(0, e);
			}
		}

		return retVal;
	}

	public static void setMaximumLoadedPageLength(int kb) throws FileIOException {
		FileIO.saveDefaultProperty(MAX_LOADED_PAGE_LENGTH_KEY, Integer.toString(kb));
	}

	/**
	 * Only the presence of a value under "DEBUG" matters, so a stored DEBUG=false still returns
	 * true.
	 */
	public static boolean isDebugEnabled() {
		boolean flag;
		try {
			flag = FileIO.readDefaultProperty("DEBUG") != null;
		} catch (FileIOException e) {
			if (Runtime.DEBUG) {
				Logger.log(0, "Error loading state of DEBUG flag.");
				e.printStackTrace();
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * Behaves like getCurrentBrowser; empty, absent and unreadable values all come back as null.
	 */
	public static String getDefaultBrowser() {
		String result;
		try {
			result = FileIO.readDefaultProperty(PROP_BROWSER);
			if ((result == null) || result.equals(EMPTYSTRING)) {
				result = DEFAULT_BROWSER;
			}
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger.log(7, "Couldn't read preferred browser from disk.");
				ex.printStackTrace();
			}
			result = null;
		}
		return result;
	}

	/**
	 * Returns the stored name as read, which may be absent; "default" is substituted only when the
	 * read throws.
	 */
	public static String getDefaultEvaluatorName() {
		try {
			return FileIO.readDefaultProperty(PROP_PLUGIN);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7, "Couldn't read preferred plugin from disk.");
				ex.printStackTrace();
			}
			return DEFAULT_EVALUATOR_NAME;
		}
	}

	/**
	 * Parses "<width>x<height>" with a lowercase x. Example: "700x500" has the x at index 3,
	 * giving width 700 and height 500; "700X500" has no lowercase x and gives null.
	 */
	public static Dimension getDefaultMainWindowSize() {
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_MAIN_WINDOW_SIZE);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7,
								"Couldn't read preferred main window size from disk.");
				ex.printStackTrace();
			}
		}
		Dimension result;
		if (storedString == null) {
			result = null;
		} else {
			int delimeter = storedString.indexOf("x");
			// When no x is present delimeter is -1, which always satisfies this test, so the
			// result is null.
			if (delimeter == -1 && delimeter < storedString.length()) {
				result = null;
			} else {
				try {
					int width = Integer.parseInt(storedString.substring(0, delimeter));
					int height = Integer.parseInt(storedString.substring(delimeter + 1));
					// Zero or negative sides are rejected, so "0x500" gives null; text that fails
					// to parse also gives null.
					result = ((width > 0) && (height > 0)) ? new Dimension(width, height)
							: null;
				} catch (NumberFormatException e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Same "<a>x<b>" parsing as the size getter, but for a screen position.
	 */
	public static Point getDefaultMainWindowPlacement() {
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_MAIN_WINDOW_PLACE);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				ex.printStackTrace();
				Logger.log(7,
						"Couldn't read preferred main window placement from disk.");
			}
		}
		Point result;
		if (storedString == null) {
			result = null;
		} else {
			int delimeter = storedString.indexOf("x");
			if (delimeter == -1 && delimeter < storedString.length()) {
				result = null;
			} else {
				try {
					int xShift = Integer.parseInt(storedString.substring(0, delimeter));
					int yShift = Integer.parseInt(storedString.substring(delimeter + 1));
					// Both coordinates must be above zero, so a window placed at the left or top
					// edge, such as "0x40", reads back as null.
					result = ((xShift > 0) && (yShift > 0)) ? new Point(xShift, yShift)
							: null;
				} catch (NumberFormatException e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Also treats an empty stored string as unset; the value is written by
	 * setPlacementOfMainWindowAtLastClose.
	 */
	public static Point getPlacementOfMainWindowAtLastClose() {
		String storedString = null;
		try {
			storedString = FileIO
					.readDefaultProperty(PROP_LAST_CLOSE_MAIN_WINDOW_PLACE);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7,
								"Couldn't read (last close) main window placement from disk.");
			}
		}
		Point result;
		if ((storedString == null) || (storedString.length() == 0)) {
			result = null;
		} else {
			int delimeter = storedString.indexOf("x");
			if (delimeter == -1 && delimeter < storedString.length()) {
				result = null;
			} else {
				try {
					int xShift = Integer.parseInt(storedString.substring(0, delimeter));
					int yShift = Integer.parseInt(storedString.substring(delimeter + 1));
					result = ((xShift > 0) && (yShift > 0)) ? new Point(xShift, yShift)
							: null;
				} catch (NumberFormatException e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Splits on commas; StringTokenizer skips empty tokens, so "a,,b" gives two entries. An absent
	 * key or a failed read gives an empty array, never null.
	 */
	public static String[] getDefaultSearchServices() {
		ArrayList services = new ArrayList();
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_SEARCH_SERVICE_SET);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7,
								"Couldn't read preferred set of search services from disk.");
				ex.printStackTrace();
			}
		}
		if (storedString != null) {
			StringTokenizer tokenizer = new StringTokenizer(storedString, new Character(
					',').toString());
			while (tokenizer.hasMoreTokens()) {
				services.add(tokenizer.nextToken());
			}
		}
		return (String[]) services.toArray(new String[0]);
	}

	/**
	 * Accepts "true" or "false" in any case; any other text, or a read failure, gives the default
	 * of true.
	 */
	public static boolean getDefaultUpdateAutomatically() {
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_UPDATER_AUTO, new Boolean(
					DEFAULT_UPDATE_AUTOMATICALLY).toString());
			if (storedString != null) {
				if (storedString.equalsIgnoreCase("true")) {
					return true;
				}
				if (storedString.equalsIgnoreCase("false")) {
					return false;
				}
			}
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger.log(7, "Couldn't read whether to update automatically.");
				ex.printStackTrace();
			}
		}
		return DEFAULT_UPDATE_AUTOMATICALLY;
	}

	/**
	 * Reads the excluded-categories key, the same key setDefaultUpdateCategories writes; the split
	 * works as in getDefaultSearchServices.
	 */
	public static final String[] getDefaultUpdateCategories() {
		ArrayList categories = new ArrayList();
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_EXCLUDE_CATEGORIES);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7,
								"Couldn't read preferred set of categories from disk.");
				ex.printStackTrace();
			}
		}
		if (storedString != null) {
			StringTokenizer tokenizer = new StringTokenizer(storedString, new Character(
					',').toString());
			while (tokenizer.hasMoreTokens()) {
				categories.add(tokenizer.nextToken());
			}
		}
		return (String[]) categories.toArray(new String[0]);
	}

	/**
	 * Integer.parseInt(null) throws NumberFormatException, so an absent key and unparsable text
	 * both give the default of 1.
	 */
	public static int getDefaultUpdateFrequency() {
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_AUTO_UPDATE_FREQ);
			return Integer.parseInt(storedString);
		} catch (NumberFormatException e) {
			return DEFAULT_UPDATE_FREQ;
		} catch (FileIOException ex) {
			return DEFAULT_UPDATE_FREQ;
		}
	}

	/**
	 * Same "<width>x<height>" parsing and positive-size rule as getDefaultMainWindowSize, for the
	 * size saved at last close.
	 */
	public static Dimension getSizeOfMainWindowAtLastClose() {
		String storedString = null;
		try {
			storedString = FileIO.readDefaultProperty(PROP_LAST_CLOSE_MAIN_WINDOW_SIZE);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger
						.log(7,
								"Couldn't read size of main window (when last closed) from disk.");
				ex.printStackTrace();
			}
		}
		Dimension result;
		if (storedString == null) {
			result = null;
		} else {
			int delimeter = storedString.indexOf("x");
			if (delimeter == -1 && delimeter < storedString.length()) {
				result = null;
			} else {
				try {
					int width = Integer.parseInt(storedString.substring(0, delimeter));
					int height = Integer.parseInt(storedString.substring(delimeter + 1));
					result = ((width > 0) && (height > 0)) ? new Dimension(width, height)
							: null;
				} catch (NumberFormatException e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Persists the preferred evaluator name only; the cached evaluator is not changed. During a
	 * search the request is only logged, with no dialog.
	 */
	public static void setDefaultEvaluator(String s) {
		if (GeminiClient.getGemini().isSearchRunning()) {
			Logger.log(5, "Can't change default evaluator during search");
		} else {
			String evaluatorName;
			if (s == null) {
				if (Runtime.DEBUG) {
					Logger
							.log(2,
									"Setting preferred evaluator to default (received null)");
				}
				// A null name is stored as "default", the same name getCurrentEvaluator falls back
				// to.
				evaluatorName = DEFAULT_EVALUATOR_NAME;
			} else {
				evaluatorName = s;
			}
			try {
				FileIO.saveDefaultProperty(PROP_PLUGIN, evaluatorName);
			} catch (FileIOException ex) {
				if (Runtime.DEBUG) {
					Logger.log(7, "Couldn't save default plugin to file.");
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null browser is stored as an empty string, which the browser getters turn back into
	 * DEFAULT_BROWSER.
	 */
	public static void setDefaultBrowser(String br) {
		if (br == null) {
			if (Runtime.DEBUG) {
				Logger
						.log(2,
								"Setting preferred browser to default (received null)");
			}
			br = EMPTYSTRING;
		}
		try {
			FileIO.saveDefaultProperty(PROP_BROWSER, br);
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger.log(7, "Couldn't save default browser to file.");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Joins names with commas and no trailing comma; an empty array stores "". A name that
	 * contains a comma comes back from getDefaultSearchServices as two entries.
	 */
	public static void setDefaultSearchServices(String[] services) {
		if (services != null) {
			StringBuffer sb = new StringBuffer();
			if (services.length > 0) {
				for (int i = 0; i < services.length - 1; i++) {
					sb.append(services[i]);
					sb.append(',');
				}
				sb.append(services[services.length - 1]);
			}
			saveDefaultStringProperty(PROP_SEARCH_SERVICE_SET, sb.toString());
		} else if (Runtime.DEBUG) {
			Logger
					.log(7,
							"Couldn't save preferred set of search services to file -- set was null");
		}
	}

	/**
	 * Writes lowercase "true" or "false", both accepted by getDefaultUpdateAutomatically.
	 */
	public static void setDefaultUpdateAutomatically(boolean auto) {
		saveDefaultStringProperty(PROP_UPDATER_AUTO, auto ? "true" : "false");
	}

	public static void setDefaultUpdateFrequency(int freq) {
		saveDefaultStringProperty(PROP_AUTO_UPDATE_FREQ, Integer.toString(freq));
	}

	/**
	 * StringBuffer.append(Object) uses each element's toString, and a null element is written as
	 * the text "null".
	 */
	public static void setDefaultUpdateCategories(Object[] categories) {
		if (categories != null) {
			StringBuffer sb = new StringBuffer();
			if (categories.length > 0) {
				for (int i = 0; i < categories.length - 1; i++) {
					sb.append(categories[i]);
					sb.append(',');
				}
				sb.append(categories[categories.length - 1]);
			}
			saveDefaultStringProperty(PROP_EXCLUDE_CATEGORIES, sb.toString());
		} else if (Runtime.DEBUG) {
			Logger.log(4, "Array of update categories was null");
		}
	}

	/**
	 * Reuses Dimension to carry a position, width as x and height as y, so (120, 40) is stored as
	 * "120x40" for getPlacementOfMainWindowAtLastClose to parse.
	 */
	public static boolean setPlacementOfMainWindowAtLastClose(Dimension d) {
		return setDefaultDimensionProperty(PROP_LAST_CLOSE_MAIN_WINDOW_PLACE, d);
	}

	public static void setPlacementOfMainWindowAtLastClose(int x, int y) {
		setPlacementOfMainWindowAtLastClose(new Dimension(x, y));
	}

	/**
	 * A null size is only logged; otherwise the size is stored as "<width>x<height>", the format
	 * getSizeOfMainWindowAtLastClose parses.
	 */
	public static void setSizeOfMainWindowAtLastClose(Dimension d) {
		if (d == null) {
			if (Runtime.DEBUG) {
				Logger
						.log(2,
								"Tried to set main window size (at last run) to null, aborting");
			}
		} else {
			try {
				FileIO.saveDefaultProperty(PROP_LAST_CLOSE_MAIN_WINDOW_SIZE,
						new StringBuffer().append(d.width).append('x').append(d.height)
								.toString());
			} catch (FileIOException ex) {
				if (Runtime.DEBUG) {
					Logger.log(7,
							"Couldn't save (last run) main window size to file.");
					ex.printStackTrace();
				}
			}
		}
	}

	private GPreferences() {
	}

	/**
	 * Records agreement as "true"; nothing here ever writes it back to false, and a failed save is
	 * dropped.
	 */
	public static void agreedToLicense() {
		try {
			FileIO.saveDefaultProperty(AGREED_TO_LICENSE, "true");
		} catch (Exception e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	public static boolean hasAgreedToLicense() {
		try {
			// The comparison is exact and case-sensitive, so a stored "TRUE" does not count as
			// agreement.
			return FileIO.readDefaultProperty(AGREED_TO_LICENSE, "false").equals("true");
		} catch (Exception e) {
			if (Runtime.DEBUG) {
				e.printStackTrace();
			}
			return true; // this allows the license to slip by if there's a
										// file error
		}
	}

	/**
	 * Returns true only when it appended a new name. Example: "Sports" is not a substring of the
	 * built-in list; with nothing saved the stored list starts as the seven built-ins, Sports is
	 * added, and eight entries are saved. A second call returns false.
	 */
	public static boolean trackServiceCategory(String categoryName) {
		if (Runtime.DEBUG) {
			Logger.log(0, new StringBuffer()
					.append("tracking service category:  ").append(categoryName)
					.toString());
		}
		boolean result;
		// indexOf is a substring test, so "News" counts as built-in because it appears inside
		// "News & Media", and nothing is saved.
		if (-1 == DEFAULT_SERVICE_CATEGORIES.indexOf(categoryName)) {
			String[] all = getDefaultListProperty(PROP_SERVICE_CATEGORIES,
					DEFAULT_SERVICE_CATEGORIES);
			// the stored list is not sorted, so search it linearly
			if (!Arrays.asList(all).contains(categoryName)) {
				String[] biggerList = new String[all.length + 1];
				System.arraycopy(all, 0, biggerList, 0, all.length);
				biggerList[biggerList.length - 1] = categoryName;
				saveDefaultListProperty(PROP_SERVICE_CATEGORIES, biggerList);
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Splits the stored or default text on commas; a null result or a read failure gives an empty
	 * array rather than null.
	 */
	public static String[] getDefaultListProperty(String propName, String defaultString) {
		try {
			String str = FileIO.readDefaultProperty(propName, defaultString);
			if (str == null) {
				return new String[0];
			} else {
				StringTokenizer tok = new StringTokenizer(str, ",");
				// countTokens uses the same delimiter as the loop, so the array is filled exactly.
				String[] result = new String[tok.countTokens()];
				int i = 0;
				while (tok.hasMoreElements()) {
					result[i++] = tok.nextToken();
				}
				return result;
			}
		} catch (FileIOException ex) {
			if (Runtime.DEBUG) {
				Logger.log(2, new StringBuffer()
						.append("Couldn't read ").append(propName).append(" from disk ")
						.toString());
				ex.printStackTrace();
			}
			return new String[0];
		}
	}

	/**
	 * Appends a comma after every value and then removes the last one, so {"a","b"} becomes "a,b"
	 * and an empty array becomes "". Returns false for a null array or a failed save.
	 */
	public static boolean saveDefaultListProperty(String propName, String[] values) {
		boolean result;
		if (values != null) {
			StringBuffer sb = new StringBuffer();
			int len = values.length;
			for (int i = 0; i < len; i++) {
				sb.append(values[i]);
				sb.append(',');
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			try {
				FileIO.saveDefaultProperty(propName, sb.toString());
				result = true;
			} catch (FileIOException ex) {
				result = false;
				if (Runtime.DEBUG) {
					Logger.log(2,
							new StringBuffer().append("Couldn't save ").append(propName)
									.append(" to file.").toString());
					Logger.log(7, ex.toString());
				}
			}
		} else {
			result = false;
			if (Runtime.DEBUG) {
				Logger.log(2, new StringBuffer()
						.append("Attempted to set  ").append(propName).append(" to null")
						.toString());
			}
		}
		return result;
	}

	/**
	 * A null value is refused and nothing is written; the return value reports whether the save
	 * succeeded.
	 */
	public static boolean saveDefaultStringProperty(String propName, String value) {
		boolean result;
		if (value == null) {
			result = false;
			if (Runtime.DEBUG) {
				Logger.log(2, new StringBuffer().append("Setting ")
						.append(propName).append(" to null?").toString());
			}
		} else {
			if (Runtime.DEBUG) {
				Logger.log(2, new StringBuffer().append("Setting ")
						.append(propName).append(" to ").append(value).toString());
			}
			try {
				FileIO.saveDefaultProperty(propName, value);
				result = true;
			} catch (FileIOException ex) {
				result = false;
				if (Runtime.DEBUG) {
					Logger.log(7,
							new StringBuffer().append("Couldn't save ").append(propName)
									.append(" to file.").toString());
					Logger.log(7, ex.toString());
				}
			}
		}
		return result;
	}

	/**
	 * Any exception, not only FileIOException, is turned into defValue.
	 */
	public static String getDefaultStringProperty(String propName, String defValue) {
		String result;
		try {
			result = FileIO.readDefaultProperty(propName, defValue);
		} catch (Exception e) {
			result = defValue;
			if (Runtime.DEBUG) {
				Logger.log(7, new StringBuffer()
						.append("Error retrieving property: ").append(propName)
						.toString());
			}
		}
		return result;
	}

	/**
	 * Writes "<width>x<height>"; a null dimension or a failed save returns false.
	 */
	public static boolean setDefaultDimensionProperty(String propName, Dimension d) {
		boolean result;
		if (d == null) {
			if (Runtime.DEBUG) {
				Logger.log(2, new StringBuffer().append("Tried to set ")
						.append(propName).append(" to null").toString());
			}
			result = false;
		} else {
			try {
				FileIO.saveDefaultProperty(propName, new StringBuffer().append(d.width)
						.append('x').append(d.height).toString());
				result = true;
			} catch (FileIOException ex) {
				if (Runtime.DEBUG) {
					Logger.log(7,
							new StringBuffer().append("Couldn't save ").append(propName)
									.append(" to file.").toString());
					Logger.log(7, ex.toString());
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * Three fixed instances whose key is used as the prefix of every proxy preference key; the
	 * private constructor stops other code from creating more.
	 */
	public static class ProxyType {
		public static ProxyType HTTP = new ProxyType("HTTP_");
		public static ProxyType FTP = new ProxyType("FTP_");
		public static ProxyType SOCKS = new ProxyType("SOCKS_");

		private final String key;

		public String toString() {
			return key;
		}

		private ProxyType(String key) {
			this.key = key;
		}
	}
}
