/*
 * Builds a modal dialog in which all the widgets are fields that the build methods create, so the
 * constructor must run buildUI before loadValues or saveValues touch them. Control runs in a loop:
 * show fills the widgets from GPreferences, the user edits them, and OK calls saveValues, which
 * writes to GPreferences through its setters. Proxies are written first and then checked as a
 * whole by GeminiClient.setProxyParams. The list on the left holds the group panels themselves,
 * and each panel's string form is also the key of its card, which ties the list to the CardLayout.
 * The Mail rows and the two ListChoosers load and save their own lists, driven from loadValues and
 * saveValues.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.ContentTypeSpec;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.MailFieldType;
import com.jallavan.gemini.XMLIO;
import com.jallavan.gemini.GPreferences.ProxyType;
import com.jallavan.gemini.evaluation.PluginManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The preferences: one panel per group, chosen from the list on the left. Each time the dialog is
 * shown its fields are read from GPreferences; OK saves them with GPreferences' setters, Cancel
 * (or closing the window) drops them. Adding a content type, the wizard and the updater act at
 * once.
 */
public class GPrefsDialog extends JDialog {

	/** Key of the categories the updater has seen; GPreferences.trackServiceCategory fills it. */
	private static final String SERVICE_CATEGORIES_KEY = "serviceCategories";
	/**
	 * A comma-separated default passed with SERVICE_CATEGORIES_KEY to
	 * GPreferences.getDefaultListProperty in loadValues; the resulting names fill the available
	 * side of the excludeCategories chooser.
	 */
	private static final String SERVICE_CATEGORIES_DEFAULT = "General,Humanities,News & Media,International,Business & Finance,Science & Technology,Custom Services";

	/**
	 * Index i here matches index i of PROXY_NAMES and of every proxy widget array below.
	 * buildProxyPanel, loadValues and saveValues all loop over this array, so the widget arrays,
	 * sized 3, must keep the same length and order.
	 */
	static final ProxyType[] PROXY_TYPES = { ProxyType.HTTP, ProxyType.FTP, ProxyType.SOCKS };
	private static final String[] PROXY_NAMES = { "HTTP", "FTP", "SOCKS" };

	/**
	 * Holds the TitledPanel objects themselves. Each card is added under panels[i].toString(), and
	 * the selection listener shows the card keyed by the selected value's toString, so the list
	 * and the cards stay in step.
	 */
	final JList groups = new JList();
	private final JPanel cards = new JPanel(new CardLayout());

	// Interface
	JComboBox themeChoice;
	/**
	 * Starts with the installed font families; loadValues appends the saved font's name when it is
	 * not among them.
	 */
	JComboBox fontChoice;
	JTextField fontSize;
	JCheckBox helpPopups, tooltips, confirmQuit, advQuery, interfaceMsg;

	// Browser
	JTextField browser;

	// Evaluator
	JList evaluators;
	JTextArea evaluatorDesc;
	/**
	 * Each show refills its available side from the query area's service tree and its chosen side
	 * from the saved defaults.
	 */
	ListChooser defaultServices;

	// Connection
	JComboBox connType, bandwidth;
	JCheckBox expert;
	/**
	 * Made by numberField and saved through number(), so an entry that does not parse, such as an
	 * empty field, keeps the value already stored.
	 */
	JTextField ssTimeout, stdTimeout, loads, pageLength, cacheSize;

	// Proxies, in the order of PROXY_TYPES
	private TitledPanel proxyPanel;
	/**
	 * Created in buildProxyPanel; each array has one slot per entry of PROXY_TYPES.
	 */
	final JCheckBox[] useProxy = new JCheckBox[3];
	final JCheckBox[] secureProxy = new JCheckBox[3];
	final JTextField[] proxyHost = new JTextField[3];
	final JTextField[] proxyPort = new JTextField[3];
	final JTextField[] proxyUser = new JTextField[3];
	final JPasswordField[] proxyPass = new JPasswordField[3];

	// Mail
	final ArrayList mailFields = new ArrayList();
	JRadioButton mailHTML, mailPlain;

	// Content Types
	JTextField ctName, ctCategory, ctExtensions;
	JTextArea ctDesc;

	// Search Services
	SSWizardPanel wizard;
	JCheckBox updateAuto;
	JTextField updateFreq;
	ListChooser excludeCategories;

	/**
	 * Reads every field from the preferences before the dialog shows.
	 */
	public void show() {
		// Must come first: show on a modal dialog blocks until the dialog is hidden, so values
		// loaded afterwards would be too late.
		loadValues();
		super.show();
	}

	private final void loadValues() {
		// Interface
		String theme = null;
		// If reading fails, theme stays null and no saved item is selected. The combo then keeps
		// its first added item, NO_THEME_SELECTED, which a DefaultComboBoxModel selects
		// automatically.
		try {
			theme = GPreferences.getThemeSelection();
		} catch (FileIOException e) {
			if (com.jallavan.Runtime.DEBUG)
				e.printStackTrace();
		}
		// Rebuilt on every show, so theme files added since the last show appear without
		// duplicating the fixed entries.
		themeChoice.removeAllItems();
		themeChoice.addItem(GPreferences.NO_THEME_SELECTED);
		themeChoice.addItem(GPreferences.KUNSTSTOFF_SELECTION);
		String[] files = FileIO.THEMES_FOLDER.list();
		// File.list returns null when the folder is missing or cannot be read; the null test in
		// the loop condition skips the scan in that case.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].endsWith(FileIO.SKIN_LF_THEME_TLE))
				themeChoice.addItem(files[i].substring(0, files[i].length() - 4));
		}
		if (theme != null)
			themeChoice.setSelectedItem(theme);
		Font f = GPreferences.getDisplayFont();
		// getIndexOf returns -1 for an absent name. A non-editable combo ignores setSelectedItem
		// for an item not in its model, so the saved name is added first.
		if (((javax.swing.DefaultComboBoxModel) fontChoice.getModel()).getIndexOf(f.getName()) < 0)
			fontChoice.addItem(f.getName());
		fontChoice.setSelectedItem(f.getName());
		fontSize.setText(Integer.toString(f.getSize()));
		helpPopups.setSelected(GPreferences.shouldShowHelpPopups());
		tooltips.setSelected(GPreferences.showTooltips());
		confirmQuit.setSelected(GPreferences.alwaysConfirmQuit());
		advQuery.setSelected(GPreferences.useAdvQueryInterface());
		interfaceMsg.setSelected(GPreferences.showInterfaceMessage());

		// Browser
		String br = GPreferences.getDefaultBrowser();
		// A stored null is shown as empty text, which the Browser note describes as the system's
		// default browser.
		browser.setText(br == null ? "" : br);

		// Evaluator
		PluginManager.Plugin[] plugins = GPreferences.getPluginManager().getRegisteredPlugins();
		// The loop selects the plugin whose name equals the current evaluator's. Selecting it
		// fires the list listener, which fills evaluatorDesc; if no name matches, nothing is
		// selected here.
		evaluators.setListData(plugins);
		String current = GPreferences.getCurrentEvaluator().getName();
		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].getName().equals(current))
				evaluators.setSelectedIndex(i);
		}
		fill(defaultServices, serviceNames(), GPreferences.getDefaultSearchServices());

		// Connection
		connType.setSelectedItem(GPreferences.getConnectionType());
		bandwidth.setSelectedItem(GPreferences.getBandwidthUtilization());
		expert.setSelected(GPreferences.isExpertConnectionSettingsUsed());
		ssTimeout.setText(Integer.toString(GPreferences.getSSTimeout()));
		stdTimeout.setText(Integer.toString(GPreferences.getStandardTimeout()));
		loads.setText(Integer.toString(GPreferences.getMaximumConcurrentLoads()));
		pageLength.setText(Integer.toString(GPreferences.getMaximumLoadedPageLength()));
		// Shown as the MB string from getMaxVMSizeMB; saveValues computes its fallback in the same
		// unit from getMaxVMSize.
		cacheSize.setText(GPreferences.getMaxVMSizeMB());
		// Needed because setSelected above does not fire the expert box's ActionListener, so the
		// enabled states would otherwise keep their old values.
		enableExpertFields();

		// Proxies
		for (int i = 0; i < PROXY_TYPES.length; i++) {
			ProxyType t = PROXY_TYPES[i];
			useProxy[i].setSelected(GPreferences.useProxy(t));
			secureProxy[i].setSelected(GPreferences.useSecureProxy(t));
			proxyHost[i].setText(GPreferences.getProxyHost(t));
			int port = GPreferences.getProxyPort(t);
			// A negative port means none is set and is shown as an empty field; saveProxy turns an
			// empty field back into -1, so the value survives a round trip.
			proxyPort[i].setText(port < 0 ? "" : Integer.toString(port));
			proxyUser[i].setText(GPreferences.getProxyUsername(t));
			proxyPass[i].setText(GPreferences.getProxyPassword(t));
		}

		// Mail
		for (int i = 0; i < mailFields.size(); i++) {
			((MailFieldComponent) mailFields.get(i)).resetInput();
		}
		// Stays true, showing HTML, when the preference cannot be read. The stored value is the
		// string form of a boolean, as setResultsEmailDefault writes it in saveValues.
		boolean html = true;
		try {
			html = GPreferences.getResultsEmailDefault(MailFieldType.HTML_FORMAT).equals(Boolean.TRUE.toString());
		} catch (FileIOException e) {
			if (com.jallavan.Runtime.DEBUG)
				e.printStackTrace();
		}
		(html ? mailHTML : mailPlain).setSelected(true);

		// Search Services
		updateAuto.setSelected(GPreferences.getDefaultUpdateAutomatically());
		updateFreq.setText(Integer.toString(GPreferences.getDefaultUpdateFrequency()));
		// Both choosers load this way, with the available names on the left and the saved choice
		// on the right.
		fill(excludeCategories,
			 GPreferences.getDefaultListProperty(SERVICE_CATEGORIES_KEY, SERVICE_CATEGORIES_DEFAULT),
			 GPreferences.getDefaultUpdateCategories());
	}

	/**
	 * Saves every group and hides the dialog. The proxies go first: an incomplete proxy is
	 * reported with the message of GeminiClient.setProxyParams, the proxy settings saved before
	 * are put back, nothing else is saved and the dialog stays open.
	 */
	final void saveValues() {
		try {
			// Takes a snapshot of each type's stored settings before overwriting them, in the
			// six-string form saveProxy accepts, so the rollback can reuse saveProxy. For example,
			// a stored port of -1 becomes "" and saveProxy maps it back to -1.
			String[][] old = new String[3][];
			for (int i = 0; i < PROXY_TYPES.length; i++) {
				ProxyType t = PROXY_TYPES[i];
				int port = GPreferences.getProxyPort(t);
				old[i] = new String[] { Boolean.toString(GPreferences.useProxy(t)),
						Boolean.toString(GPreferences.useSecureProxy(t)), GPreferences.getProxyHost(t),
						port < 0 ? "" : Integer.toString(port), GPreferences.getProxyUsername(t),
						GPreferences.getProxyPassword(t) };
				// Writes the dialog's entries for this type right after its snapshot, so all three
				// types are stored before the check below.
				saveProxy(t, useProxy[i].isSelected(), secureProxy[i].isSelected(), proxyHost[i].getText(),
						  proxyPort[i].getText(), proxyUser[i].getText(), new String(proxyPass[i].getPassword()));
			}
			try {
				// Runs only after all three proxy types are written. An IllegalStateException from
				// it is treated as incomplete settings, and its message is shown to the user.
				GeminiClient.setProxyParams();
			} catch (IllegalStateException e) {
				// Restores all three types from the snapshot, not only the faulty one, because
				// each was already overwritten.
				for (int i = 0; i < PROXY_TYPES.length; i++) {
					saveProxy(PROXY_TYPES[i], Boolean.valueOf(old[i][0]).booleanValue(),
							  Boolean.valueOf(old[i][1]).booleanValue(), old[i][2], old[i][3], old[i][4], old[i][5]);
				}
				// Selecting the panel object fires the groups listener, which flips the cards to
				// Proxies so the user sees the fields to correct.
				groups.setSelectedValue(proxyPanel, true);
				JOptionPane.showMessageDialog(this, e.getMessage(), "Incomplete Proxy Settings",
											  JOptionPane.WARNING_MESSAGE);
				// Leaves without hide. The dialog stays open with the user's entries intact, and
				// no other group has been saved.
				return;
			}

			// Interface
			if (themeChoice.getSelectedItem() != null)
				GPreferences.setThemeSelection(themeChoice.getSelectedItem().toString());
			// The style is always PLAIN. The size falls back to the current font's size when the
			// field does not parse.
			Font f = GPreferences.getDisplayFont();
			GPreferences.setDisplayFont(new Font(fontChoice.getSelectedItem().toString(), Font.PLAIN,
												 number(fontSize, f.getSize())));
			GPreferences.setShouldShowHelpPopups(helpPopups.isSelected());
			GPreferences.setShowTooltips(tooltips.isSelected());
			GPreferences.setAlwaysConfirmQuit(confirmQuit.isSelected());
			GPreferences.setUseAdvQueryInterface(advQuery.isSelected());
			GPreferences.setShowInterfaceMessage(interfaceMsg.isSelected());

			// Browser
			GPreferences.setDefaultBrowser(browser.getText());
			// Saved as both the default and the current browser, so the change applies at once as
			// well as on later starts.
			GPreferences.setCurrentBrowser(browser.getText());

			// Evaluator
			Object plugin = evaluators.getSelectedValue();
			// With no selection, neither evaluator setting is touched. Each setter runs only when
			// its name differs from the stored one.
			if (plugin != null) {
				String name = plugin.toString();
				if (!name.equals(GPreferences.getDefaultEvaluatorName()))
					GPreferences.setDefaultEvaluator(name);
				if (!name.equals(GPreferences.getCurrentEvaluator().getName()))
					GPreferences.setCurrentEvaluator(name);
			}
			// Each chosen entry is stored by its toString, matching the names serviceNames
			// produced from the tree's user objects.
			Object[] services = defaultServices.getSelection();
			String[] names = new String[services.length];
			for (int i = 0; i < services.length; i++) {
				names[i] = services[i].toString();
			}
			GPreferences.setDefaultSearchServices(names);

			// Connection
			GPreferences.setConnectionType(connType.getSelectedItem().toString());
			GPreferences.setBandwidthUtilization(bandwidth.getSelectedItem().toString());
			GPreferences.setExpertConnectionSettingsUsed(expert.isSelected());
			GPreferences.setSSTimeout(Integer.toString(number(ssTimeout, GPreferences.getSSTimeout())));
			GPreferences.setStandardTimeout(Integer.toString(number(stdTimeout, GPreferences.getStandardTimeout())));
			GPreferences.setMaximumConcurrentLoads(number(loads, GPreferences.getMaximumConcurrentLoads()));
			GPreferences.setMaximumLoadedPageLength(number(pageLength, GPreferences.getMaximumLoadedPageLength()));
			// The fallback converts the stored size to MB for number(); for example, 134217728 /
			// (1024 * 1024) gives 128.
			GPreferences.setMaxVMSize(number(cacheSize, (int) (GPreferences.getMaxVMSize() / (1024 * 1024))));

			// Mail
			for (int i = 0; i < mailFields.size(); i++) {
				((MailFieldComponent) mailFields.get(i)).saveInput();
			}
			// Stored as "true" or "false", the form loadValues compares with
			// Boolean.TRUE.toString().
			GPreferences.setResultsEmailDefault(MailFieldType.HTML_FORMAT,
												Boolean.toString(mailHTML.isSelected()));

			// Search Services
			GPreferences.setDefaultUpdateAutomatically(updateAuto.isSelected());
			GPreferences.setDefaultUpdateFrequency(number(updateFreq, GPreferences.getDefaultUpdateFrequency()));
			GPreferences.setDefaultUpdateCategories(excludeCategories.getSelection());
		} catch (FileIOException e) {
			// Any setter may throw. Saving stops at that point: groups already written stay
			// written, the rest are not, and the dialog stays open.
			if (com.jallavan.Runtime.DEBUG)
				e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Your preferences could not be saved:\n" + e.getMessage(),
										  "Error Saving Preferences", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Reached only when every group was written, so OK closes the dialog only on full success.
		hide();
	}

	/**
	 * Maps null text to "" and an empty port to -1, while "8080" is stored as 8080. The saveValues
	 * snapshot and rollback rely on this mapping.
	 */
	private static final void saveProxy(ProxyType t, boolean use, boolean secure, String host, String port,
			String user, String pass) throws FileIOException {
		GPreferences.saveUseProxy(t, use);
		GPreferences.saveUseSecureProxy(t, secure);
		GPreferences.saveProxyHost(t, host == null ? "" : host);
		GPreferences.saveProxyPort(t, port.length() == 0 ? -1 : Integer.parseInt(port));
		GPreferences.saveProxyUsername(t, user == null ? "" : user);
		GPreferences.saveProxyPassword(t, pass == null ? "" : pass);
	}

	/**
	 * Writes the content type described in the Content Types panel into the custom content types
	 * folder and rebuilds the query's trees so it can be chosen at once.
	 */
	final void addContentType() {
		String name = ctName.getText().trim();
		String category = ctCategory.getText().trim();
		ArrayList exts = new ArrayList();
		// Spaces, commas, semicolons and dots all separate extensions, and empty tokens are
		// skipped. For example, ".tex, latex" yields tex and latex.
		StringTokenizer st = new StringTokenizer(ctExtensions.getText(), " ,;.");
		while (st.hasMoreTokens()) {
			exts.add(st.nextToken());
		}
		// All three parts are required; the description is optional.
		if (name.length() == 0 || category.length() == 0 || exts.size() == 0) {
			JOptionPane.showMessageDialog(this, "A content type needs a name, a category and at least\n"
										  + "one file extension.", "Incomplete Content Type",
										  JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		File file = new File(FileIO.CUSTOM_CONTENT_TYPES_FOLDER, name + FileIO.CONTENT_TYPE_TLE);
		// The file name comes from the content type's name, so an existing file with that name is
		// treated as a duplicate, and nothing is written.
		if (file.exists()) {
			JOptionPane.showMessageDialog(this, "A content type with that name already exists in your\n"
										  + "custom content types. Please choose another name.",
										  "Invalid Content Type Name", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		ContentTypeSpec cts = new ContentTypeSpec(name, exts);
		cts.setCategory(category);
		cts.setDescription(ctDesc.getText());
		try {
			// Written before refreshAllTrees below, so the file already exists in the folder when
			// the query's trees are rebuilt.
			FileIO.writeXMLDocument(XMLIO.contentTypeSpecToXML(cts), file);
		} catch (FileIOException e) {
			JOptionPane.showMessageDialog(this, "A file I/O error occurred trying to save the new\n"
										  + "content type to your custom content types folder.",
										  "Error Saving Content Type", JOptionPane.WARNING_MESSAGE);
			return;
		}
		GeminiClient.getGemini().getGQueryArea().refreshAllTrees();
		// The category is not cleared, so several types can be added under one category in a row.
		ctName.setText("");
		ctExtensions.setText("");
		ctDesc.setText("");
		JOptionPane.showMessageDialog(this, "The content type '" + name + "' was added. It is listed under\n'"
									  + category + "' in the content types of the query interface.",
									  "Content Type Added", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The names of the search services the query area lists, for the default set.
	 */
	private static final Object[] serviceNames() {
		// Walks the query area's service tree depth-first and keeps the text of each leaf except
		// the root, so an empty tree gives no names. A missing query area or tree also gives an
		// empty array.
		ArrayList names = new ArrayList();
		GQueryArea qa = GeminiClient.getGemini().getGQueryArea();
		if (qa != null && qa.seTree != null) {
			Object root = qa.seTree.getModel().getRoot();
			if (root instanceof DefaultMutableTreeNode) {
				for (Enumeration e = ((DefaultMutableTreeNode) root).depthFirstEnumeration(); e.hasMoreElements();) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
					if (node.isLeaf() && node != root)
						names.add(node.getUserObject().toString());
				}
			}
		}
		return names.toArray();
	}

	private static final void fill(ListChooser chooser, Object[] left, Object[] right) {
		// Both sides are cleared before filling, so repeated shows do not pile up duplicate
		// entries.
		chooser.availableModel.clear();
		for (int i = 0; i < left.length; i++) {
			chooser.availableModel.addElement(left[i]);
		}
		DefaultListModel picked = (DefaultListModel) chooser.selected.getModel();
		picked.clear();
		for (int i = 0; i < right.length; i++) {
			picked.addElement(right[i]);
		}
	}

	/**
	 * For example, "45" gives 45, while "" or "4x" gives def. Only NumberFormatException is
	 * caught.
	 */
	private static final int number(JTextField f, int def) {
		try {
			return Integer.parseInt(f.getText());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static final JTextField numberField(int max, int columns) {
		// The maximum size is set to the preferred size so a BoxLayout does not stretch the field;
		// row() later resets its maximum width.
		JTextField f = new JTextField(new NumericEntryDocument(0, max), "", columns);
		f.setMaximumSize(f.getPreferredSize());
		return f;
	}

	/** A left-aligned row: a label, then the components. */
	private static final JPanel row(String label, JComponent[] comps) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		// Left alignment lets the rows line up with the notes and check boxes in the vertical
		// group panels. The rigid areas leave 4 pixels after each component, and the final glue
		// keeps the row flush left.
		p.setAlignmentX(LEFT_ALIGNMENT);
		p.add(new LeftJLabel(label));
		for (int i = 0; i < comps.length; i++) {
			// Fields may grow in width only; everything else keeps its preferred size.
			comps[i].setMaximumSize(comps[i] instanceof JTextField || comps[i] instanceof JScrollPane
									? new Dimension(comps[i].getMaximumSize().width, comps[i].getPreferredSize().height)
									: comps[i].getPreferredSize());
			p.add(comps[i]);
			p.add(Box.createRigidArea(new Dimension(4, 1)));
		}
		p.add(Box.createHorizontalGlue());
		return p;
	}

	private static final JPanel row(String label, JComponent c) {
		return row(label, new JComponent[] { c });
	}

	private static final JTextArea note(String text) {
		// Read-only, word-wrapped and transparent, so the text reads like a multi-line label on
		// the panel background.
		JTextArea a = new JTextArea(text);
		a.setEditable(false);
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		a.setOpaque(false);
		a.setAlignmentX(LEFT_ALIGNMENT);
		return a;
	}

	private final TitledPanel group(String title) {
		TitledPanel p = new TitledPanel(title);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		// A vertical BoxLayout with an 8-pixel empty border; each build method adds its components
		// top to bottom.
		p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		return p;
	}

	private final TitledPanel buildInterfacePanel() {
		TitledPanel p = group("Interface");
		themeChoice = new JComboBox();
		// Lists font family names, matching the name loadValues reads from the saved font and
		// saveValues passes to new Font.
		fontChoice = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		fontSize = numberField(100, 3);
		helpPopups = new LeftCheckBox("Show help buttons");
		tooltips = new LeftCheckBox("Show tooltips");
		confirmQuit = new LeftCheckBox("Always confirm quit");
		advQuery = new LeftCheckBox("Start with the advanced query interface");
		interfaceMsg = new LeftCheckBox("Show the message about the advanced query interface");
		ArrayList rows = new ArrayList();
		rows.add(row("Theme: ", themeChoice));
		rows.add(row("Results font: ", new JComponent[] { fontChoice, new LeftJLabel("Size: "), fontSize }));
		GSwingUtilities.alignXBoxContainers(rows);
		p.add((Component) rows.get(0));
		p.add(note("A new theme takes effect the next time Gemini UDS starts."));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add((Component) rows.get(1));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(helpPopups);
		p.add(tooltips);
		p.add(confirmQuit);
		p.add(advQuery);
		p.add(interfaceMsg);
		return p;
	}

	private final TitledPanel buildBrowserPanel() {
		TitledPanel p = group("Browser");
		browser = new LeftTextField(30);
		p.add(note("The command that starts the web browser Gemini UDS opens pages with. "
				   + "Leave it empty to use the system's default browser."));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(row("Browser: ", browser));
		return p;
	}

	private final TitledPanel buildEvaluatorPanel() {
		TitledPanel p = group("Evaluator");
		evaluators = new JList();
		evaluators.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		evaluatorDesc = note("");
		// Fires both on user clicks and on loadValues' setSelectedIndex, so the description always
		// follows the selection.
		evaluators.addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent e) {
				Object o = evaluators.getSelectedValue();
				evaluatorDesc.setText(o == null ? "" : ((PluginManager.Plugin) o).getAdvancedDescription());
			}
		});
		JScrollPane sp = new JScrollPane(evaluators);
		sp.setAlignmentX(LEFT_ALIGNMENT);
		sp.setPreferredSize(new Dimension(300, 70));
		p.add(note("The evaluator rates the pages a search finds. Evaluator plug-ins are the "
				   + "class files in the Plugins folder."));
		p.add(sp);
		p.add(evaluatorDesc);
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(new LeftJLabel("Search services selected at the start of each query:"));
		// The left list holds the services the query area offers, and the right list holds those
		// picked for the start of each query.
		defaultServices = new ListChooser("Search services", null, "Default search services", null);
		defaultServices.setAlignmentX(LEFT_ALIGNMENT);
		p.add(defaultServices);
		return p;
	}

	private final void enableExpertFields() {
		// Expert mode disables the two computed choices and enables the four explicit fields;
		// cacheSize is not toggled and stays editable.
		boolean b = expert.isSelected();
		connType.setEnabled(!b);
		bandwidth.setEnabled(!b);
		ssTimeout.setEnabled(b);
		stdTimeout.setEnabled(b);
		loads.setEnabled(b);
		pageLength.setEnabled(b);
	}

	private final TitledPanel buildConnectionPanel() {
		TitledPanel p = group("Connection");
		connType = new JComboBox(new String[] { GPreferences.CONNECTION_TYPE_T1, GPreferences.CONNECTION_TYPE_LAN,
				GPreferences.CONNECTION_TYPE_BROADBAND, GPreferences.CONNECTION_TYPE_ISDN,
				GPreferences.CONNECTION_TYPE_56K });
		bandwidth = new JComboBox(new String[] { GPreferences.BANDWIDTH_UTIL_MIN, GPreferences.BANDWIDTH_UTIL_INTER,
				GPreferences.BANDWIDTH_UTIL_MAX });
		expert = new LeftCheckBox("Use expert settings");
		// Keeps the enabled states in step when the user toggles the box; loadValues calls
		// enableExpertFields itself.
		expert.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				enableExpertFields();
			}
		});
		ssTimeout = numberField(10000, 5);
		stdTimeout = numberField(10000, 5);
		loads = numberField(1000, 5);
		pageLength = numberField(100000, 5);
		cacheSize = numberField(100000, 5);
		ArrayList rows = new ArrayList();
		rows.add(row("Connection type: ", connType));
		rows.add(row("Bandwidth use: ", bandwidth));
		rows.add(row("Search service timeout (seconds): ", ssTimeout));
		rows.add(row("Page timeout (seconds): ", stdTimeout));
		rows.add(row("Concurrent page loads: ", loads));
		rows.add(row("Largest page loaded (KB): ", pageLength));
		rows.add(row("Page cache size (MB): ", cacheSize));
		GSwingUtilities.alignXBoxContainers(rows);
		p.add(note("Gemini UDS sets its timeouts and page loads from your connection and how "
				   + "much of it a search may use, unless you give them yourself."));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add((Component) rows.get(0));
		p.add((Component) rows.get(1));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(expert);
		// Indexes 2 to 5 are the four expert rows, in the order they were added above. Row 6, the
		// cache size, is placed apart with its own note.
		for (int i = 2; i < 6; i++) {
			p.add((Component) rows.get(i));
		}
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add((Component) rows.get(6));
		p.add(note("A new cache size takes effect the next time Gemini UDS starts."));
		return p;
	}

	private final TitledPanel buildProxyPanel() {
		// Kept in a field so saveValues can select this panel after a failed proxy check.
		TitledPanel p = proxyPanel = group("Proxies");
		for (int i = 0; i < PROXY_TYPES.length; i++) {
			useProxy[i] = new LeftCheckBox("Use " + PROXY_NAMES[i] + " proxy");
			secureProxy[i] = new LeftCheckBox("Requires user name and password");
			proxyHost[i] = new LeftTextField(20);
			proxyPort[i] = numberField(65536, 5);
			proxyUser[i] = new LeftTextField(10);
			proxyPass[i] = new JPasswordField(10);
			JPanel box = new JPanel();
			box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
			box.setAlignmentX(LEFT_ALIGNMENT);
			box.setBorder(BorderFactory.createTitledBorder(PROXY_NAMES[i] + " Proxy"));
			ArrayList rows = new ArrayList();
			rows.add(row("Host: ", new JComponent[] { proxyHost[i], new LeftJLabel("Port: "), proxyPort[i] }));
			rows.add(row("User: ", new JComponent[] { proxyUser[i], new LeftJLabel("Password: "), proxyPass[i] }));
			GSwingUtilities.alignXBoxContainers(rows);
			// An empty label keeps the check boxes in the same left-aligned row form as the other
			// rows.
			box.add(row("", new JComponent[] { useProxy[i], secureProxy[i] }));
			box.add((Component) rows.get(0));
			box.add((Component) rows.get(1));
			p.add(box);
		}
		return p;
	}

	private final TitledPanel buildMailPanel() {
		TitledPanel p = group("Mail");
		// The components are added in this order, and loadValues and saveValues walk the list in
		// the same order.
		mailFields.add(MailFieldComponent.createToComponent());
		mailFields.add(MailFieldComponent.createCcComponent());
		mailFields.add(MailFieldComponent.createBccComponent());
		mailFields.add(MailFieldComponent.createFromComponent());
		mailFields.add(MailFieldComponent.createSubjectComponent());
		mailFields.add(MailFieldComponent.createHostComponent());
		GSwingUtilities.alignXBoxContainers(mailFields);
		p.add(note("The entries the Email Results window starts with."));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		for (int i = 0; i < mailFields.size(); i++) {
			p.add((Component) mailFields.get(i));
		}
		mailHTML = new JRadioButton("HTML ");
		mailPlain = new JRadioButton("Plain Text ");
		// The ButtonGroup makes the two formats exclusive; loadValues selects one of them on each
		// show.
		ButtonGroup bg = new ButtonGroup();
		bg.add(mailHTML);
		bg.add(mailPlain);
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(row("Email format: ", new JComponent[] { mailHTML, mailPlain }));
		return p;
	}

	private final TitledPanel buildContentTypesPanel() {
		TitledPanel p = group("Content Types");
		ctName = new LeftTextField(20);
		// Starts with the custom category name; addContentType does not clear this field, so it
		// keeps the last category used.
		ctCategory = new LeftTextField(ContentTypeSpec.CUSTOM_CATEGORY_NAME, 20);
		ctExtensions = new LeftTextField(20);
		ctDesc = new JTextArea(3, 20);
		ctDesc.setLineWrap(true);
		ctDesc.setWrapStyleWord(true);
		JScrollPane sp = new JScrollPane(ctDesc);
		JButton add = new JButton("Add Content Type");
		add.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				addContentType();
			}
		});
		ArrayList rows = new ArrayList();
		rows.add(row("Name: ", ctName));
		rows.add(row("Category: ", ctCategory));
		rows.add(row("Extensions: ", ctExtensions));
		rows.add(row("Description: ", sp));
		GSwingUtilities.alignXBoxContainers(rows);
		p.add(note("Add a content type that searches can look for. Give its name, the category it "
				   + "is listed under (use '/' for subcategories) and its file extensions, "
				   + "separated by spaces or commas, e.g. 'tex latex'."));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		for (int i = 0; i < rows.size(); i++) {
			p.add((Component) rows.get(i));
		}
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(row("", add));
		return p;
	}

	private final TitledPanel buildSearchServicesPanel() {
		TitledPanel p = group("Search Services");
		wizard = new SSWizardPanel("Search Service Wizard");
		p.add(wizard);
		JPanel upd = new JPanel();
		upd.setLayout(new BoxLayout(upd, BoxLayout.Y_AXIS));
		upd.setAlignmentX(LEFT_ALIGNMENT);
		upd.setBorder(BorderFactory.createTitledBorder("Search Service Updater"));
		updateAuto = new LeftCheckBox("Update automatically");
		updateFreq = numberField(1000, 4);
		JButton run = new JButton("Run Updater");
		run.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// A new updater with this dialog as its parent is created on each click, and it
				// runs as soon as it starts.
				new SearchServiceUpdater(GPrefsDialog.this).beginUpdateProcess();
			}
		});
		// loadValues fills this chooser with the seen categories on the left and the saved
		// exclusions on the right.
		excludeCategories = new ListChooser("Categories", null, "Categories to leave out", null);
		excludeCategories.setAlignmentX(LEFT_ALIGNMENT);
		upd.add(note("The updater adds new search services and updates the ones you have."));
		upd.add(row("", new JComponent[] { updateAuto, new LeftJLabel("every "), updateFreq,
				new LeftJLabel(" days") }));
		upd.add(excludeCategories);
		upd.add(row("", run));
		p.add(Box.createRigidArea(new Dimension(1, 8)));
		p.add(upd);
		return p;
	}

	private final void buildUI() {
		TitledPanel[] panels = { buildInterfacePanel(), buildBrowserPanel(), buildEvaluatorPanel(),
				buildConnectionPanel(), buildProxyPanel(), buildMailPanel(), buildContentTypesPanel(),
				buildSearchServicesPanel() };
		for (int i = 0; i < panels.length; i++) {
			ScrollableJPanel holder = new ScrollableJPanel();
			holder.setLayout(new BorderLayout());
			// Placed NORTH in a BorderLayout so the group keeps its preferred height inside the
			// scroll pane instead of stretching to fill it.
			holder.add(panels[i], BorderLayout.NORTH);
			cards.add(new JScrollPane(holder), panels[i].toString());
		}
		// The list's entries are the panels, shown by their toString, which is also each card's
		// key.
		groups.setListData(panels);
		groups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		groups.addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent e) {
				Object o = groups.getSelectedValue();
				if (o != null)
					((CardLayout) cards.getLayout()).show(cards, o.toString());
			}
		});
		// Selecting the first entry fires the listener, so the Interface card is the one shown
		// when the dialog first opens.
		groups.setSelectedIndex(0);
		JScrollPane groupPane = new JScrollPane(groups);
		groupPane.setPreferredSize(new Dimension(130, 100));

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				saveValues();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				hide();
			}
		});
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(cancel);
		buttons.add(Box.createRigidArea(new Dimension(8, 1)));
		buttons.add(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(groupPane, BorderLayout.WEST);
		getContentPane().add(cards, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Makes Enter act as OK, which runs saveValues.
		getRootPane().setDefaultButton(ok);
		setSize(760, 560);
	}

	/**
	 * The dialog is modal. buildUI must finish here, because show reads every field it creates.
	 */
	GPrefsDialog(GMainFrame owner) {
		super(owner, "Preferences", true);
		buildUI();
	}
}
