/*
 * Builds the menu bar that every program frame carries and keeps state shared by all frames: the
 * frame activated last, the Query History window built on first use, and the text component that
 * last had the focus. Menu actions read currentFrame and GeminiClient's current results area, so
 * they act on whichever frame was used last. The two results actions are single shared instances
 * whose enabled state RESULTS_LISTENER sets. Through WindowMenuManager, each frame adds its Window
 * menu item when it opens and removes it when it closes.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.AppUpdaterDialog;
import com.jallavan.client.ui.HeapStatusBug;
import com.jallavan.client.ui.IconImage;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.RawQueryProperties;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.SearchServiceSpec;
import com.jallavan.gemini.XMLIO;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * A frame with the program's menu bar: the main window (GMainFrame) and each subsearch results
 * window are GFrames. Each frame has its own copy of the Window menu, kept by WindowMenuManager.
 */
public class GFrame extends JFrame {

	/**
	 * The GFrame that was activated last.
	 */
	static GFrame currentFrame;

	/**
	 * The Query History window, built the first time it is asked for.
	 */
	static JFrame historyFrame;

	/**
	 * The registered text component that had the focus last; cut, copy, paste and select all act
	 * on it.
	 */
	private static JTextComponent focusedText;

	/**
	 * One listener instance is shared by every registered text component. Nothing clears
	 * focusedText when focus is lost, so the Edit actions keep acting on the last component that
	 * had the focus.
	 */
	private static final FocusListener TEXT_FOCUS_LISTENER = new FocusAdapter() {
		public final void focusGained(FocusEvent e) {
			focusedText = (JTextComponent) e.getComponent();
		}
	};

	/**
	 * The version document of the application update server.
	 */
	public static String UPDATE_URL = "http://updates.example/home/products/Gemini/versionSpec.xml";

	/**
	 * A single Action shared by every frame's menu bar, so enabling or disabling it changes the
	 * item in all of them.
	 */
	static final Action FIND_IN_RESULTS = new AbstractAction("Find in Results...") {
		public final void actionPerformed(ActionEvent evt) {
			// The dialog is built and shown on the event thread after this action handler returns.
			Runnable t = new Runnable() {
					public final void run() {
						SubsearchDialog dlg = new SubsearchDialog(GFrame.getCurrentFrame());
						dlg.pack();
						dlg.setLocationRelativeTo(GFrame.getCurrentFrame());
						dlg.show();
					}
				};
				
				SwingUtilities.invokeLater(t);
			}
	};

	static final Action EMAIL_RESULTS = new AbstractAction("Email Results...") {
		public final void actionPerformed(ActionEvent e) {
			// Acts on the current results area; RESULTS_LISTENER enables this action only while
			// that area has results.
			ResultsDisplayArea rda = GeminiClient.getCurrentResultsArea();
			GMailDialog d = new GMailDialog(getCurrentFrame(), rda.getAllResults(),
				rda.getSelectionManager().getSelectedResults());
			d.setLocationRelativeTo(getCurrentFrame());
			d.show();
		}
	};

	/**
	 * Enables the results actions while the active results area has results.
	 */
	static final ResultsDisplayListener RESULTS_LISTENER = new ResultsDisplayListener() {
		public void resultsDisplayChanged(ResultsDisplayEvent rde) {
			// Events from any results area other than the current one are ignored, so another
			// window cannot change the menus.
			if (rde.getDisplay() == GeminiClient.getCurrentResultsArea()) {
				boolean results = rde.getDisplay().getAllResultsCount() > 0;
				FIND_IN_RESULTS.setEnabled(results);
				EMAIL_RESULTS.setEnabled(results);
			}
		}
	};

	static {
		// Both actions start disabled until a results area reports results.
		FIND_IN_RESULTS.setEnabled(false);
		EMAIL_RESULTS.setEnabled(false);
	}

	/**
	 * This frame's copy of the Window menu.
	 */
	private final JMenu windowMenu;

	/**
	 * This frame's item in every Window menu.
	 */
	private final WindowMenuManager.JWindowMenuItem windowItem;

	static GFrame getCurrentFrame() {
		return currentFrame;
	}

	static JFrame getHistoryFrame() {
		return historyFrame;
	}

	/**
	 * Makes the Edit menu's cut, copy, paste and select all act on c while it has the focus.
	 */
	static void registerTextComponent(JTextComponent c) {
		// Each call adds the shared listener again; a component registered twice only records
		// itself twice.
		c.addFocusListener(TEXT_FOCUS_LISTENER);
	}

	static void showPrefsDialog() {
		GPrefsDialog d = GeminiClient.getGemini().getGPrefsDialog();
		d.setLocationRelativeTo(GeminiClient.getGemini().getGMainFrame());
		d.show();
	}

	/**
	 * Offers to save the current search; false means the user cancelled.
	 */
	boolean promptForSave() {
		final Search s = GeminiClient.getGemini().getCurrentSearch();
		// There is nothing to save when there is no search, it is already saved, or it has no
		// results; true lets the caller go on.
		if (s == null || s.isSaved() || s.getResults().size() == 0)
			return true;
		JTextField name = new JTextField(s.getQuery().getPrimaryString(), 25);
		JTextArea notes = new JTextArea(4, 25);
		notes.setLineWrap(true);
		notes.setWrapStyleWord(true);
		JButton yes = new JButton("Yes");
		JButton no = new JButton("No");
		JButton cancel = new JButton("Cancel");
		// Custom buttons are used so their clicks can go to setValue, and a change of value closes
		// the dialog that createDialog made.
		final JOptionPane jop = new JOptionPane(new Object[] {
				"The current search has not been saved. Would you like to save it?",
				"Name:", name, "Notes:", new JScrollPane(notes) },
			JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null,
			new Object[] { yes, no, cancel }, yes);
		ActionListener al = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				jop.setValue(e.getSource());
			}
		};
		yes.addActionListener(al);
		no.addActionListener(al);
		cancel.addActionListener(al);
		clickYesOnEnter(yes);
		// One dialog is reused for every retry, and the finally block disposes of it on every
		// exit.
		JDialog d = jop.createDialog(this, "Save Search");
		try {
			// Shown again after a failed write, so another name can be given.
			while (true) {
				d.show();
				// The value is the button that was clicked, or something else when the dialog was
				// closed another way.
				Object choice = jop.getValue();
				if (choice == no)
					return true;
				// Cancel, or the dialog closed
				if (choice != yes)
					return false;
				// The file is the typed name with the query extension added, in the default saving
				// folder.
				File f = new File(FileIO.DEFAULT_SEARCH_SAVING_FOLDER, name.getText() + FileIO.QUERY_TLE);
				s.setName(name.getText());
				s.setNotes(notes.getText());
				try {
					FileIO.writeXMLDocument(XMLIO.createXMLDocument(s), f);
					// The search is marked saved and the history refreshed only after the write
					// succeeds. On failure the new name and notes stay on the search and the
					// dialog appears again.
					s.setSaved();
					GeminiClient.getGemini().getGHistoryArea().refresh();
					return true;
				} catch (FileIOException e) {
					JOptionPane.showMessageDialog(this, "The search could not be saved as '" + f.getName() + "':\n"
						+ e.getMessage(), "Save Search", JOptionPane.WARNING_MESSAGE);
				}
			}
		} finally {
			d.dispose();
		}
	}

	/**
	 * Makes the Enter key click yes while the yes button of a yes/no dialog has the focus.
	 */
	static void clickYesOnEnter(final JButton yes) {
		yes.addKeyListener(new KeyAdapter() {
			public final void keyTyped(KeyEvent e) {
				int typed = e.getKeyChar();
				// Both the newline value of VK_ENTER and a carriage return count as Enter.
				if (typed == KeyEvent.VK_ENTER || typed == '\r') {
					yes.doClick();
				}
			}
		});
	}

	private static JMenuItem item(String text, char key, ActionListener al) {
		JMenuItem mi = new JMenuItem(text);
		// A key of 0 means no accelerator; otherwise the platform chooses the key stroke's
		// modifier.
		if (key != 0)
			mi.setAccelerator(GeminiClient.CURRENT_PLATFORM.getMenuKeyStroke(key));
		mi.addActionListener(al);
		return mi;
	}

	private final JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("File");
		file.add(EMAIL_RESULTS);
		Action closeWindow = new AbstractAction("Close Window") {
			public final void actionPerformed(ActionEvent e) {
				// Acts on currentFrame, the frame activated last.
				GFrame.currentFrame.hide();
				GFrame.currentFrame.dispose();
			}
		};
		// the main window is left only by quitting
		closeWindow.setEnabled(!(this instanceof GMainFrame));
		file.add(closeWindow).setAccelerator(GeminiClient.CURRENT_PLATFORM.getMenuKeyStroke('W'));
		file.addSeparator();
		file.add(item("Preferences...", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				showPrefsDialog();
			}
		}));
		file.addSeparator();
		file.add(item("Quit", 'Q', new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				GeminiClient.CURRENT_PLATFORM.confirmQuit();
			}
		}));
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		edit.add(item("Cut", 'X', new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Nothing happens until some registered text component has had the focus.
				if (focusedText != null)
					focusedText.cut();
			}
		}));
		edit.add(item("Copy", 'C', new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				if (focusedText != null)
					focusedText.copy();
			}
		}));
		edit.add(item("Paste", 'V', new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				if (focusedText != null)
					focusedText.paste();
			}
		}));
		edit.addSeparator();
		edit.add(item("Select All", 'A', new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				if (focusedText != null)
					focusedText.selectAll();
			}
		}));
		edit.addSeparator();
		edit.add(FIND_IN_RESULTS).setAccelerator(GeminiClient.CURRENT_PLATFORM.getMenuKeyStroke('F'));
		bar.add(edit);

		JMenu view = new JMenu("View");
		view.add(item("Query History", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// The history window is built on first use; later clicks only show it again, with
				// the same content pane.
				if (GFrame.historyFrame == null) {
					GFrame.historyFrame = new JFrame("Query History");

					final WindowMenuManager.JWindowMenuItem windowItem = new WindowMenuManager.JWindowMenuItem("Query History",
						GFrame.historyFrame);
						
					GFrame.historyFrame.setIconImage(IconImage.getIcon(GFrame.class.getResourceAsStream("images/gFrameIcon.png"),
						"images/gFrameIcon.png").getImage());

					GFrame.historyFrame.addWindowListener(new WindowAdapter() {
						// Records whether the Window menu lists the history window, so that
						// activation adds the item only once per opening.
						private boolean menuItemShowing = false;
							
						public final void windowClosing(WindowEvent we) {
							menuItemShowing = false;
							WindowMenuManager.getInstance().removeItem(windowItem);
						}

						public final void windowActivated(WindowEvent we) {
							if (!menuItemShowing) {
								WindowMenuManager.getInstance().addItem(windowItem);
								menuItemShowing = true;
							}
						}
							
						// Repeats the closing step, so the item is removed and the flag reset
						// whether the window is closed or disposed.
						public final void windowClosed(WindowEvent we) {
							windowClosing(we);
						}
					});

					// The content is the client's single history area, the same panel that
					// promptForSave refreshes.
					GFrame.historyFrame.setContentPane(GeminiClient.getGemini().getGHistoryArea());
					GFrame.historyFrame.pack();
					GFrame.historyFrame.show();
				}
				else {
					GFrame.historyFrame.show();
				}
			}
		}));
		view.addSeparator();
		view.add(item("Advanced Query Options", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				GeminiClient.getGemini().getGQueryArea().showAdvancedUI();
			}
		}));
		view.add(item("Standard Query Options", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				GeminiClient.getGemini().getGQueryArea().showStandardUI();
			}
		}));
		view.addSeparator();
		view.add(item("Show Help Buttons", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				HelpPopup.showAllButtons();
			}
		}));
		view.add(item("Hide Help Buttons", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				HelpPopup.hideAllButtons();
			}
		}));
		bar.add(view);

		// windowMenu is this frame's own copy, because a Swing menu can belong to only one menu
		// bar.
		bar.add(windowMenu);

		// The Debug menu appears only if DEBUG is set when this frame is built; frames that are
		// already open keep their menu bar.
		if (com.jallavan.Runtime.DEBUG) {
			JMenu debug = new JMenu("Debug");
			debug.add(item("AddressData Lookup...", (char) 0, new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					showAddressDataLookup();
				}
			}));
			debug.add(item("Search Service Tester", (char) 0, new SearchServiceTester()));
			debug.add(item("Heap Status", (char) 0, new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					HeapStatusBug.showHeapStatusWindow();
				}
			}));
			bar.add(debug);
		}

		JMenu help = new JMenu("Help");
		help.add(item("About Gemini UDS", (char) 0, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				AboutBox.showAboutBox();
			}
		}));
		help.add(item("Check for Update...", (char) 0, new ApplicationUpdaterListener(this)));
		bar.add(help);

		return bar;
	}

	/**
	 * Debug tool: shows the AddressData of the result with the URL typed in.
	 */
	private final void showAddressDataLookup() {
		final JDialog d = new JDialog(this, "AddressData Lookup", false);
		final JTextArea area = new JTextArea(20, 60);
		area.setEditable(false);
		final LeftTextField url = new LeftTextField(40);
		JButton lookup = new JButton("Look Up");
		ActionListener al = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				area.setText("");
				List ll = GeminiClient.getCurrentResultsArea().getAllResults();
				String urlStr = url.getText();
				
				// Addresses of 10 characters or fewer are not looked up, and a match must be exact
				// and case-sensitive.
				if (urlStr.length() > 10 && ll != null && ll.size() > 0) {
					Iterator iter = ll.iterator();
					while (iter.hasNext()) {
						AddressData ad = (AddressData) iter.next();
						if (ad.getAddress().equals(urlStr)) {
							area.setText(ad.toString());
							return;
						}
					}
				}
				
				// The message is shown later on the event thread, with the URL text selected so it
				// can be typed over.
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						url.selectAll();
						JOptionPane.showMessageDialog(d, "No AddressData for that URL found in results area.");
					}
				});
			}
		};
		url.addActionListener(al);
		lookup.addActionListener(al);
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		top.add(url);
		top.add(lookup);
		d.getContentPane().add(top, BorderLayout.NORTH);
		d.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		d.pack();
		d.setLocationRelativeTo(this);
		d.show();
	}

	/**
	 * Check for Update: opens the application updater, except during a search.
	 */
	static class ApplicationUpdaterListener implements ActionListener {
		final JFrame parent;

		public final void actionPerformed(ActionEvent e) {
			// Checking is refused while a search runs, and the message is posted to the event
			// thread.
			if (GeminiClient.getGemini().isSearchRunning()) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						JOptionPane.showMessageDialog(parent,
							"You cannot check for a new version of Gemini UDS\n"
							+ "while a search is in progress.", "Cannot Update Now", JOptionPane.INFORMATION_MESSAGE);
					}
				});
			}
			else {
				// UPDATE_URL is read on each click, so a changed value takes effect without
				// rebuilding any menu.
				new AppUpdaterDialog(parent, UPDATE_URL, "Gemini UDS", GeminiClient.GEMINI_VERSION).show();
			}
		}

		ApplicationUpdaterListener(JFrame parent) {
			this.parent = parent;
		}
	}

	/**
	 * Debug tool: runs each installed search service with its guaranteed keywords, one after
	 * another, and reports the services that returned nothing.
	 */
	static class SearchServiceTester implements ActionListener, Runnable {
		SearchServiceSpec ssSpec;
		SearchServiceSpec[] services;
		int nextService;

		/**
		 * The services whose search returned results.
		 */
		private ArrayList answered;

		/**
		 * Collects the specs of the built-in and the custom services, then runs the tests on a new
		 * thread so the event thread is not blocked.
		 */
		public final void actionPerformed(ActionEvent e) {
			ArrayList specs = new ArrayList();
			collectServices(new ContentBearingFile(FileIO.SERVICES_FOLDER), specs);
			collectServices(new ContentBearingFile(FileIO.CUSTOM_SERVICES_FOLDER), specs);
			services = (SearchServiceSpec[]) specs.toArray(new SearchServiceSpec[specs.size()]);
			nextService = 0;
			answered = new ArrayList();
			new Thread(this).start();
		}

		public final void run() {
			for (int i = 0; i < services.length; i++) {
				// One worker thread per service, each joined before the next starts, so the shared
				// ssSpec and nextService fields serve one search at a time; worker i tests
				// services[i].
				Thread t = new Thread() {
					public final void run() {
						Search s;
						try {
							ssSpec = services[nextService];
							nextService++;
							RawQueryProperties props = new RawQueryProperties();
							props.setPrimaryKeywords(ssSpec.getGuaranteedKeywords());
							props.setRequirePrimaryKeywords(true);
							// The search does not crawl, requires its keywords, and uses only the
							// one selected service.
							props.setCrawlingProperties(false, 0, 0);
							props.setSearchServicesProperties(true, true, "");
							props.setEvaluatorName(GPreferences.getCurrentEvaluator().getName());
							ArrayList al = new ArrayList();
							al.add(ssSpec);
							props.setSelectedSearchServices(al);
							s = GeminiClient.getGemini().getSSI().newSearch(props, "testing");
						} catch (Exception e) {
							if (com.jallavan.Runtime.DEBUG) {
								e.printStackTrace();
							}
							// A service whose search cannot be created is skipped; since it is
							// never added to answered, it is reported as returning nothing.
							return;
						}
						
						monitor(s);
					}
				};
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					// An interrupt ends the tester without showing a report.
					return;
				}
			}

			final StringBuffer silent = new StringBuffer();
			for (int i = 0; i < services.length; i++) {
				// Each spec missing from answered adds one line with its name; an empty buffer
				// means every service returned results.
				if (!answered.contains(services[i]))
					silent.append('\n').append(services[i].getName());
			}
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					JOptionPane.showMessageDialog(GeminiClient.getGemini().getGMainFrame(),
						silent.length() == 0 ? "Every search service returned results."
							: "These search services returned nothing:" + silent,
						"Search Service Tester", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}

		/**
		 * Waits for the search of ssSpec to finish, records whether it returned results and
		 * finalizes it.
		 */
		void monitor(Search s) {
			// Polls every half second; an interrupt stops the wait, and the results found so far
			// decide the outcome.
			while (!s.isFinished()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (s.getResults().size() > 0)
				answered.add(ssSpec);
			// The search is finalized whether or not it returned anything.
			GeminiClient.getGemini().getSSI().finalizeSearch(s, "testing");
		}

		private static final void collectServices(ContentBearingFile dir, ArrayList specs) {
			ContentBearingFile[] files = dir.getChildren();
			for (int i = 0; i < files.length; i++) {
				// Group folders are searched recursively; only files ending in the service
				// extension are parsed, and any that fail to parse are left out.
				if (files[i].isGroupDirectory()) {
					collectServices(files[i], specs);
				}
				else if (files[i].getName().endsWith(FileIO.SERVICE_TLE)) {
					try {
						specs.add(XMLIO.createSearchServiceSpec(files[i].getContent()));
					} catch (Exception e) {
						if (com.jallavan.Runtime.DEBUG)
							e.printStackTrace();
					}
				}
			}
		}
	}

	public GFrame(String title) {
		super(title);
		// The first frame built becomes current until another frame is activated.
		if (currentFrame == null)
			currentFrame = this;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setIconImage(IconImage.getIcon(GFrame.class.getResourceAsStream("images/gFrameIcon.png"),
			"images/gFrameIcon.png").getImage());
		windowMenu = WindowMenuManager.getInstance().getWindowMenu();
		windowItem = new WindowMenuManager.JWindowMenuItem(title, this);
		// buildMenuBar adds windowMenu, so it must run after windowMenu and windowItem are
		// assigned.
		setJMenuBar(buildMenuBar());
		addWindowListener(new WindowAdapter() {
			// The item is added when the frame first opens, not when it is built, so a frame that
			// is never shown never appears in the Window menu.
			public final void windowOpened(WindowEvent e) {
				WindowMenuManager.getInstance().addItem(windowItem);
			}

			public final void windowActivated(WindowEvent e) {
				// Keeps currentFrame on the frame in front, which the menu actions and dialogs
				// use.
				currentFrame = GFrame.this;
			}

			public final void windowClosed(WindowEvent e) {
				WindowMenuManager.getInstance().windowClosed(windowMenu);
				WindowMenuManager.getInstance().removeItem(windowItem);
			}
		});
	}
}
