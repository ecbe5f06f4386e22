package com.jallavan.gemini.client;

import com.l2fprod.gui.plaf.skin.Skin;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;
import com.jallavan.client.io.ClientContentVM;
import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.GPreferences.ProxyType;
import com.jallavan.gemini.GeminiRuntime;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.OutputShuttle;
import com.jallavan.gemini.QueryActionEvent;
import com.jallavan.gemini.QueryActionListener;
import com.jallavan.gemini.RawQueryProperties;
import com.jallavan.gemini.SSI;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.URLConnContainer;
import com.jallavan.gemini.evaluation.Evaluator;
import com.jallavan.io.CommonOps;
import com.jallavan.io.ContentVM;
import com.jallavan.util.MiscUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * The <CODE>GeminiClient</CODE> class is the container for many
 * of the Gemini Unified Datamining System's fields and features.
 * Many methods in this class are very high-level, and invoke hidden 
 * methods on other classes when called.
 * <br>
 * This class is the actual runnable component and centralized
 * controller of the Gemini Unified Datamining System's user interface.
 * The static method {@link #getGemini()} returns the shared instance
 * of this class that is created when the class is loaded.
 * <br>
 */

public class GeminiClient implements ResultsDisplayListener {
		
	private static final String DEFAULT_USER_ID = "def. user id";
	private static ClientContentVM CONTENT_VM = null;	
	
	/**
	 * Name of the subdirectory from which images, icons, etc. are read.
	 */
	 
 	public static final String IMAGES_DIRECTORY = "images";
 
	/**
	 * Gemini's version number.
	 */
 
	public static final String GEMINI_VERSION = "1.3";
	
	/**
	 * The date of most recent release of Gemini.
	 */
 
	public static final String RELEASE_DATE = "4.18.2003";
   	
	/**
	 * The URL for the specific location containing support information
	 * for this release of Gemini.
	 */
 
	public static final String SUPPORT_URL = "http://www.examplesoft.example/home/products/Gemini/support.jsp";
	
	/**
	 * The type of registration that the user has for this copy of Gemini.
	 */
 
	public static RegistrationHandler.Registration REG_TYPE;
	
	/**
	 * The current platform of the machine that is running Gemini.
	 */
 
	public static final PlatformType CURRENT_PLATFORM;
	
    /**
     * An instance reference to the single <code>GeminiClient</code>
     * instance.
     */

    private static final GeminiClient GEMINI_REF;
	
	private static String WELCOME_MESSAGE;

	private static ResultsDisplayArea CURRENT_RES_AREA;
	
	//fields that exist throughout the lifetime of the application
	private SSI ssi;
	private Search currentSearch;
	private GSplash splashScreen;
	private boolean searchRunning;
	
	private ArrayList queryActionListeners;
	
	//user interface elements
	GMainFrame gMainFrame;
	private GQueryArea gQueryArea;
	GHistoryArea gHistoryArea;
	GPrefsDialog gPrefsDialog;
	
	private Thread gPrefsInitThread, gHistoryInitThread;
	
	/* (non-Javadoc)
	 * @see com.jallavan.gemini.client.ResultsDisplayListener#resultsDisplayChanged(com.jallavan.gemini.client.ResultsDisplayEvent)
	 */
	public final void resultsDisplayChanged(ResultsDisplayEvent evt) {
		int type = evt.getType();
		// The ACTIVE_AREA bit in the event type marks a change of the active display; other bits are
		// ignored, so the stored area changes only on events carrying that bit.
		if ( (type & ResultsDisplayEvent.ACTIVE_AREA) == ResultsDisplayEvent.ACTIVE_AREA ) {
			CURRENT_RES_AREA = evt.getDisplay();
		}
	}	
	
	/**
	 * Retrieves the current ResultsDisplayArea that Gemini is
	 * using to output results.
	 *
	 * @return The results area.
	 */
	 
	public static final ResultsDisplayArea getCurrentResultsArea() {
		// May be null until the first display event with the ACTIVE_AREA bit has been received.
		return CURRENT_RES_AREA;
	}
	
	static {
		//refuse to run on Java runtimes older than 1.3
		String java_version = System.getProperty("java.version");
		// Only the first three characters of the version string are compared, so "1.2.2" is read
		// as "1.2"; the helper's result is compared against 130, the value the check treats as
		// v1.3.
		if ( MiscUtilities.getVersionNumber(java_version.substring(0, 3)) < 130 ) {
			// Plain AWT is used here because this block runs before any look and feel is set up.
			final java.awt.Dialog d = new java.awt.Dialog(new javax.swing.JFrame(), "Java Upgrade Required", true);
			java.awt.Panel p = new java.awt.Panel();
			p.setLayout(new java.awt.BorderLayout());
			
			p.add(new java.awt.Label("Gemini UDS requires v1.3 or higher of the Java Runtime, but"), java.awt.BorderLayout.NORTH);
			p.add(new java.awt.Label("you currently have v"+java_version+" installed."), java.awt.BorderLayout.CENTER);
			p.add(new java.awt.Label("Please visit http://www.examplesoft.example/jre.html to upgrade."), java.awt.BorderLayout.SOUTH);
			java.awt.Button b = new java.awt.Button("Quit");
			d.add(b, java.awt.BorderLayout.SOUTH);
			d.add(p, java.awt.BorderLayout.CENTER);
			b.addActionListener(new java.awt.event.ActionListener() {
				public final void actionPerformed(java.awt.event.ActionEvent e) {
					d.dispose();
				}
			});
			d.pack();
			d.show();
			// Reached after the modal dialog returns, so the program always exits on an old
			// runtime, whether the user pressed Quit or not.
			System.exit(0);
		}
	
		// The platform must be known before the singleton is built, since main reads it before any
		// UI exists.
		CURRENT_PLATFORM = PlatformType.detectPlatform();
		// Built during class loading, so the splash screen and SSI exist before main runs.
		GEMINI_REF = new GeminiClient();
	}
	
	/**
	 * The main runnable method of the Gemini Unified Datamining System.
	 * This method starts up the actual client, which has a few complex 
	 * initialization steps of its own.
	 */
	 
	public static void main(String[] args) throws IOException {
		boolean startupErrors = false;
		// With no arguments, output always goes to the log file; with arguments, only "-con" keeps
		// it on the console.
		if ( args.length > 0 ) {
			int update = 0;
			ArrayList al = new ArrayList();
			int size = args.length;
			for ( int i = 0; i < size; i++ ) {
				al.add(args[i]);
			}
			if ( al.contains("-h") || al.contains("-help") || al.contains("--help") ) {
				// Exits the JVM, so no later option is processed.
				printUsage();	//prints out usage and exits
			}
			if ( (update = al.indexOf("-ssupdate")) > -1 ) {
				// An option that takes a value but is the last argument shows the usage text and
				// exits.
				if ( update+1 >= al.size() ) {
					printUsage();
				}
				else {
					SearchServiceUpdater.defaultServerURL = al.get(update+1).toString();
				}
			}
			if ( (update = al.indexOf("-dval")) > -1 ) {
				if (update+1 >= al.size() ) {
					printUsage();
				}
				else {
					try {
						// A non-numeric value prints a message and exits through printUsage.
						Logger.MIN_ERROR = Integer.parseInt(al.get(update+1).toString());
					}
					
					//if user doesn't specify a valid int as the severity value
					catch ( NumberFormatException e ) {
						System.out.println(al.get(update+1)+" is not a valid debugging severity value.");
						printUsage();
					}
				}
			}
			if ( al.contains("-config228") ) {
				GeminiRuntime.CONFIG = true;
			}
			if ( !al.contains("-con") ) {
				redirectSystemIO();
			}
			// Set only when arguments were given; the preference check below can still turn
			// debugging on.
			com.jallavan.Runtime.DEBUG = al.contains("-d");
		}
		else {
			redirectSystemIO();
		}
		
		com.jallavan.Runtime.DEBUG = com.jallavan.Runtime.DEBUG || GPreferences.isDebugEnabled();
		
		if ( com.jallavan.Runtime.DEBUG ) {
			Logger.log(100, "DEBUGGING ON");
			Logger.log(0, "Running on "+CURRENT_PLATFORM.getPlatformName());
		}
		
		//run first-time initialization if this is the first time running
		if ( FileIO.createdPrefsFile() ) {
			// Startup errors are recorded only on the run that created the preferences file, and
			// only when copying the default files failed.
			startupErrors = runFirstTime() ? false : true;
		}
		
		CURRENT_PLATFORM.init();
		boolean themeSuccess = true;
		try {
			String selectedUI = null;
			try {
				selectedUI = GPreferences.getThemeSelection();
			}
			catch (com.jallavan.gemini.FileIOException e) {
				if ( com.jallavan.Runtime.DEBUG )
					e.printStackTrace();
			}
			// With no saved theme, a platform default is picked and saved so it is reused on later
			// runs.
			if ( selectedUI == null || selectedUI.length() == 0 ) {
				java.io.File f = FileIO.THEMES_FOLDER;
				// This may be null if the themes folder is missing; the loop below would then
				// throw, and the outer catch marks the theme as failed.
				String[] files = f.list();
				String targetTheme = null;
				if ( CURRENT_PLATFORM == PlatformType.WINDOWS ) {
					if ( CURRENT_PLATFORM.getWindowsFlavor() == PlatformType.WindowsFlavor.XP ) {
						int size = files.length;
						for ( int i = 0; i < size; i++ ) {
							if ( files[i].indexOf("dows") > -1 ) {
								// Cuts the last four characters, the ".zip" extension, to get the
								// theme name.
								selectedUI = files[i].substring(0, files[i].length()-4);
								break;
							}
						}
						if ( selectedUI == null || selectedUI.length() == 0 ) {
							selectedUI = "No theme (native look & feel)";
						}
					}
					else {
						selectedUI = "No theme (native look & feel)";
					}
				}
				
				else if ( CURRENT_PLATFORM == PlatformType.UNIX ) {
					selectedUI = "Kunststoff Look and Feel";
				}
				else if ( CURRENT_PLATFORM == PlatformType.MAC_OS ) {
					selectedUI = "No theme (native look & feel)";
				}
				GPreferences.setThemeSelection(selectedUI);
			}
			
			// On a platform none of the branches above matches, selectedUI stays null here and the
			// resulting exception is caught below as a theme failure.
			if ( selectedUI.equals("No theme (native look & feel)") ) {
				javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
			}
			
			else if ( selectedUI.equals("Kunststoff Look and Feel") ) {
				javax.swing.UIManager.setLookAndFeel(new com.incors.plaf.kunststoff.KunststoffLookAndFeel());
			}
			
			else {
				// Any other name is treated as a skin pack file called "<name>.zip" in the themes
				// folder.
				java.io.File skinFile = new java.io.File(FileIO.THEMES_FOLDER, selectedUI+".zip");

				Skin skin = SkinLookAndFeel.loadThemePack(skinFile.getAbsolutePath());
				SkinLookAndFeel.setSkin(skin);
				javax.swing.UIManager.setLookAndFeel(new SkinLookAndFeel());
			}
		}
	
		catch (Exception e) {
			if( com.jallavan.Runtime.DEBUG )
				e.printStackTrace();
			themeSuccess = false;
		}
						
		//worker threads run one priority below the Swing thread
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				// Read on the Swing event thread so worker threads run one priority below it, but
				// never below 1, the lowest thread priority.
				GeminiRuntime.WORKER_THREAD_PRIORITY = Thread.currentThread().getPriority()-1;
				if ( GeminiRuntime.WORKER_THREAD_PRIORITY < 1 )
					GeminiRuntime.WORKER_THREAD_PRIORITY = 1;
			}
		});

		// Tooltips stay up for 100 seconds once shown, so long ones can be read.
		ToolTipManager.sharedInstance().setDismissDelay(100000);

		// The UI must be built before listeners are added, because the query area is one of the
		// listeners.
		GEMINI_REF.initUI();
		GEMINI_REF.addQueryActionListener(GEMINI_REF.getGQueryArea());
		// The cast fails if GeminiRuntime.CONTENT_VM is not a ClientContentVM.
		GEMINI_REF.addQueryActionListener((ClientContentVM) GeminiRuntime.CONTENT_VM);
		
		if ( !themeSuccess ) {
			JOptionPane.showMessageDialog(GEMINI_REF.getGMainFrame(),
										  "There was an error trying to set your selected\ninterface theme. Please choose a registered theme in\nthe preferences to avoid this error in the future.",
										  "Interface Error",
										  JOptionPane.WARNING_MESSAGE);
		}
		// The hook saves window size and position at exit; it needs the main frame, so it is added
		// only after initUI.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public final void run() {
				Logger.stopSysLogging();
				GeminiClient g = getGemini();
				GPreferences.setSizeOfMainWindowAtLastClose(g.getGMainFrame().getSize());
				java.awt.Point place = g.getGMainFrame().getLocation();
				GPreferences.setPlacementOfMainWindowAtLastClose((int)place.getX(), (int)place.getY());
				// Uses the field directly, so it throws if getContentVM was never called.
				CONTENT_VM.clear();
			}
		});
		// Registration must be processed before the license dialog, whose Continue button shows
		// the registration message.
		REG_TYPE = RegistrationHandler.processRegistration();
		processLicenseAndReg(startupErrors);
		setProxyParams();
		// the scheduled run of the search service updater, when the last update is old enough
		if ( GPreferences.getDefaultUpdateAutomatically() && System.currentTimeMillis()-GPreferences.getLocalTimeOfLastUpdate() >= GPreferences.getDefaultUpdateFrequency()*1000L*60*60*24 )
			new SearchServiceUpdater(GEMINI_REF.getGMainFrame()).beginUpdateProcess();
	}
	
	/**
	 * Shows the modal license dialog until the user agrees or quits. Returns true only when that
	 * dialog was shown; otherwise shows the registration message for demo and "sorry"
	 * registrations only.
	 */
	private static final boolean processLicenseAndReg(boolean startupErrors) {
		if ( !GPreferences.hasAgreedToLicense() ) {
			final JDialog d = new JDialog(getGemini().getGMainFrame(),
										  "Welcome to Gemini UDS!",
										  true);
			// The window close button does nothing, so only Continue (after agreeing) or Quit can
			// dismiss the dialog.
			d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			Container c = d.getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.X_AXIS));
			
			JLabel licenseLabel = new LeftJLabel("End User License Agreement (EULA):");
			Font f = licenseLabel.getFont();
			
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			JTextArea msg = new JTextArea();
			msg.setFont(f);
			msg.setAlignmentX(Component.LEFT_ALIGNMENT);
			msg.setEditable(false);
			msg.setBackground(c.getBackground());
			msg.setLineWrap(true);
			msg.setWrapStyleWord(true);
			if ( !startupErrors )
				msg.setText("Hello, and welcome to the Gemini Unified Datamining System!\n\n"+
					"Gemini has completed its initialization procedure successfully.\n\n"+
					"Before using Gemini UDS, you should consider specifying some "+
					"settings in the Preferences window, as described in the 'Getting"+
					" Started' portion of the user's guide that came with your copy of "+
					"Gemini UDS.\n\n"+
					"Optionally, you may want to run the Search Service Updater, which "+
					"can be found in the Gemini preferences as well. Doing so will "+
					"automatically download and add to your copy of Gemini the most recent "+
					"version of each search service that was included with Gemini, as well "+
					"as any new search services that have been added since this version of "+
					"Gemini was reelased.\n\n" +
					"Again, welcome to Gemini UDS. If you have any questions or" +
					" problems, please don't hesistate to contact customer support " +
					"through examplesoft.example.");
			else
				msg.setText("Hello, and welcome to the Gemini Unified Datamining System!\n\n"+
							"Gemini encountered errors trying to complete its initialization procedures.\n"+
							"The files required to access search services and search for content types\n"+
							"could not be located. It is possible that your installation of Gemini has been\n"+
							"compromised. Please try to download and install Gemini again, or contact\n"+
							"Examplesoft customer support through examplesoft.example.");
						
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(msg);
			area.add(Box.createRigidArea(new Dimension(1, 10)));
			
			// If the resource is not found, the stream is null; the read and close failures are
			// caught, and the license text stays empty.
			InputStream in = GeminiClient.class.getResourceAsStream("LICENSE");
			String lic = "";
			try {
				lic = new String(CommonOps.readStream(in));
			}
			catch (IOException e) {
				if ( com.jallavan.Runtime.DEBUG ) {
					Logger.log(5, "LICENSE COULDN'T BE READ");
					e.printStackTrace();
				}
			}
			finally {
				try {
					in.close();
				}
				catch (Exception e ) {
					if ( com.jallavan.Runtime.DEBUG )
						e.printStackTrace();
				}
			}
			
			JTextArea licArea = new JTextArea();
			licArea.setFont(f);
			licArea.setAlignmentX(Component.LEFT_ALIGNMENT);
			licArea.setEditable(false);
			licArea.setLineWrap(true);
			licArea.setWrapStyleWord(true);
			licArea.setText(lic);
			
			JScrollPane p = new JScrollPane(licArea);
			// Caps the license pane at 250 pixels high and lets it shrink to half that.
			Dimension max = new Dimension(p.getMaximumSize().width, 250);
			p.setMaximumSize(max);
			p.setPreferredSize(max);
			p.setMinimumSize(new Dimension(p.getMinimumSize().width, max.height/2));
			p.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			area.add(licenseLabel);
			area.add(p);
			
			JPanel buttons = new JPanel();
			buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
			
			final LeftCheckBox cb = new LeftCheckBox("I agree to the terms of the above license.");
			
			JButton quit = new JButton("Quit");
			quit.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
			
			JButton ok = new JButton("Continue");
			ok.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					if ( cb.isSelected() ) {
						// The agreement is saved only after the box is ticked, so the dialog
						// appears again on every start until then.
						d.hide();
						d.dispose();
						GPreferences.agreedToLicense();
						REG_TYPE.showMessage();
					}
					else {
						// Deferred so the warning opens after this button event has finished being
						// handled.
						SwingUtilities.invokeLater(new Runnable() {
							public final void run() {
								JOptionPane.showMessageDialog(d,
																"You must agree to the terms of the End User License\n" +
																"Agreement before you may use Gemini UDS. To indicate\n" +
																"your agreement, check off the box next to the continue\n" +
																"button.",
																"Cannot Continue Yet",
																JOptionPane.INFORMATION_MESSAGE);
							}
						});
					}
				}
			});
			
			buttons.add(Box.createHorizontalGlue());
			buttons.add(cb);
			buttons.add(Box.createRigidArea(new Dimension(5, 1)));
			buttons.add(ok);
			buttons.add(Box.createRigidArea(new Dimension(5, 1)));
			buttons.add(quit);
			buttons.add(Box.createRigidArea(new Dimension(5, 1)));
			area.add(buttons);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(Box.createVerticalGlue());
			
			c.add(Box.createRigidArea(new Dimension(5, 1)));
			c.add(area);
			c.add(Box.createRigidArea(new Dimension(5, 1)));
			d.setSize(700, 550);
			d.setLocationRelativeTo(getGemini().getGMainFrame());
			
			// The dialog is modal, so main does not reach setProxyParams until the user continues.
			d.show();
			return true;
		}
		else {
			if ( REG_TYPE == RegistrationHandler.Registration.DEMO || REG_TYPE == RegistrationHandler.Registration.SORRY ) {
				REG_TYPE.showMessage();
			}
			return false;
		}
	}
	
	private static final void printUsage() {
		String usage = "Gemini Unified Datamining System command line usage:\n" +
									  "\t-d\tTurns debugging on\n" +
									  "\t-con\tSends all output to the console\n" +
									  "\t-ssupdate [URL]\n" +
									  "\t\tSets [URL] to be the URL that the search service updater accesses\n" +
									  "\t-dval [value]\tSets minimum debugging message severity to [value]";
		System.out.println(usage);
		System.exit(0);
	}

	/**
	 * Fills empty content-type and service folders by copying same-named folders from the working
	 * directory. Returns true only if both folders end up non-empty or were copied.
	 */
	private static final boolean runFirstTime() {
		boolean typesMoveOK, svcsMoveOK;
		typesMoveOK = svcsMoveOK = false;
		
		//copy content types
		String[] files = FileIO.CONTENT_TYPES_FOLDER.list();
		
		//if content types folder is not empty
		if ( files != null && files.length > 0 ) {
			typesMoveOK = true;
		}
		else {
			try {
				// The source is a relative folder with the same name as the target, so it is
				// resolved from the working directory.
				File sourceDir = new File(FileIO.CONTENT_TYPES_FOLDER.getName());
				File[] fs = sourceDir.listFiles();
				// A missing source folder leaves the flag false, which reports a startup error.
				if ( fs != null ) {
					int size = fs.length;
					for ( int i = 0; i < size; i++ ) {
						File target = new File(FileIO.CONTENT_TYPES_FOLDER, fs[i].getName());
						if ( fs[i].isFile() ) {
							byte[] content = CommonOps.readFile(fs[i]);
							CommonOps.writeFile(target, content);
						}
					}
					typesMoveOK = true;
				}
			}
			catch (IOException e) {
				if ( com.jallavan.Runtime.DEBUG )
					e.printStackTrace();
			}
		}
			
		files = FileIO.SERVICES_FOLDER.list();
		
		//if services folder is not empty
		if ( files != null && files.length > 0 ) {
			svcsMoveOK = true;
		}
		else {
			try {
				File sourceDir = new File(FileIO.SERVICES_FOLDER.getName());
				File[] fs = sourceDir.listFiles();
				if ( fs != null ) {
					int size = fs.length;
					for ( int i = 0; i < size; i++ ) {
						File target = new File(FileIO.SERVICES_FOLDER, fs[i].getName());
						if ( fs[i].isFile() ) {
							byte[] content = CommonOps.readFile(fs[i]);
							CommonOps.writeFile(target, content);
						}
					}
					svcsMoveOK = true;
				}
			}
			catch (IOException e) {
				if ( com.jallavan.Runtime.DEBUG )
					e.printStackTrace();
			}
		}
		//record the last update as six days ago
		GPreferences.setLocalTimeOfLastUpdate(System.currentTimeMillis()-(1000*60*60*24*6));
		
		boolean result = false;
		if ( svcsMoveOK && typesMoveOK )
			result = true;
		return result;
	}
		
	private static final void redirectSystemIO() {
		try {
			// The log is deleted when it exceeds 200 KB (for example 204,801 bytes / 1024 = 200 is
			// not enough; 205,824 gives 201), so it does not grow without bound.
			if ( (FileIO.DEFAULT_LOG_FILE.length() / 1024) > 200 )
				FileIO.DEFAULT_LOG_FILE.delete();
			if ( !FileIO.DEFAULT_LOG_FILE.exists() ) 
				FileIO.DEFAULT_LOG_FILE.createNewFile();
			// Both streams append to the same log file.
			System.setOut(new PrintStream(new FileOutputStream(FileIO.DEFAULT_LOG_FILE.getAbsolutePath(), true))); 
			System.setErr(new PrintStream(new FileOutputStream(FileIO.DEFAULT_LOG_FILE.getAbsolutePath(), true)));
		}
		catch ( IOException e ) {
			if ( com.jallavan.Runtime.DEBUG )
				e.printStackTrace();
		}
	}
	
	/**
	 * Initializes all the user interface.
	 */
	 
	protected void initUI() {
		// Order matters: the splash must exist (built in initFields) and is disposed only after
		// the frame is assembled.
		splashScreen.toFront();
		splashScreen.setText("Reading default settings...");
		gMainFrame = new GMainFrame();
		splashScreen.setText("Building interface...");
		gQueryArea = new GQueryArea();
		splashScreen.setText("Reading custom preferences...");
		// History and preferences are built on background threads; their getters wait for those
		// threads.
		lazilyCreateGHistoryArea();
		lazilyCreateGPrefsDialog();
		gMainFrame.assembleUI();
		splashScreen.setText("Final initialization...");
		splashScreen.dispose();
		splashScreen = null;
		gMainFrame.show();
	}
	
	private final void lazilyCreateGPrefsDialog() {
		gPrefsInitThread = new GPrefsDialogInitThread(this);
		gPrefsInitThread.start();
	}
	
	private final void lazilyCreateGHistoryArea() {
		gHistoryInitThread = new GHistoryAreaInitThread(this);
		gHistoryInitThread.start();
	}
		
	/**
	 * Initializes a new search and tells Gemini to start it.
	 */
	 
	protected void startSearch(RawQueryProperties props) throws IllegalStateException {
		// Marked running before the search is created so that isSearchRunning is true for
		// listeners called from fireQueryActionStarted.
		searchRunning = true;
		Search s = ssi.newSearch(props, DEFAULT_USER_ID);
		currentSearch = s;
		fireQueryActionStarted(s);
		// Switches the main frame to the tab at index 1 once listeners have been told.
		gMainFrame.switchTabs(1);
	}
	
	/**
	 * Retrieves the current search that has been initialized and set
	 * to begin.
	 *
	 * @return currentSearch
	 */
	 
	public final Search getCurrentSearch() {
		return currentSearch;
	}

	/**
	 * Listeners are called in the order they were added; a listener that throws stops the rest.
	 */
	private final void fireQueryActionStarted(Search s) {
		QueryActionEvent e = new QueryActionEvent(this, s, -1);
		QueryActionListener l = null;
		int size = queryActionListeners.size();
		for ( int i = 0; i < size; i++ ) {
			l = (QueryActionListener)(queryActionListeners.get(i));
			l.queryStarted(e);
		}
	}
	
	private final void fireQueryActionEnded(Search s) {
		QueryActionEvent e = new QueryActionEvent(this, s, -1);
		QueryActionListener l = null;
		int size = queryActionListeners.size();
		for ( int i = 0; i < size; i++ ) {
			l = (QueryActionListener)(queryActionListeners.get(i));
			l.queryEnded(e);
		}
	}
	
	/**
	 * Adds a QueryActionListener to the Gemini instance.
	 * This is necessary in order to send QueryActionEvents
	 * to the listener /or/ make sure that Gemini does not "forget"
	 * about the listener.
	 *
	 * @param al The listener.
	 */
	 
	protected void addQueryActionListener(QueryActionListener al) {
		// Duplicates are not checked, so adding a listener twice makes it receive each event
		// twice.
		queryActionListeners.add(al);
	}
	
	/**
	 * Removes a QueryActionListener from the Gemini instance.
	 *
	 * @param al The listener.
	 */
	 
	protected void removeQueryActionListener(QueryActionListener al) {
		queryActionListeners.remove(al);
	}
	
	/**
	 * Updates the JVM proxy system properties from the proxy settings
	 * stored in the preferences, so that all proxied requests for
	 * data go through the correct host machine.
	 *
	 * @throws IllegalStateException if an enabled proxy is not fully defined.
	 */
	
	public static final void setProxyParams() {
		Properties p = System.getProperties();
		String errMsg = null, username = "", password = "";
		String ftpuser = "", ftppass = "";
		boolean secure, ftpsecure, socks, proxy, ftp;
		secure = ftpsecure = socks = proxy = ftp = false;
		
		String host = "", ftphost = "";
		int port = 0, ftpport = 0;
		ProxyType type = ProxyType.SOCKS;
		
		//an incomplete setting leaves the system properties untouched and is reported at the end
		check_proxies: {
			if ( GPreferences.useProxy(type) ) {
				socks = true;
				host = GPreferences.getProxyHost(type);
				if ( host == null || host.length() < 2 ) {
					errMsg = "SOCKS Proxy host is not defined.";
					break check_proxies;
				}
				port = GPreferences.getProxyPort(type);
				if ( port < 0 ) {
					errMsg = "SOCKS Proxy port is undefined.";
					break check_proxies;
				}
				if ( GPreferences.useSecureProxy(type) ) {
					username = GPreferences.getProxyUsername(type);
					if ( username == null ) {
						errMsg = "Secure SOCKS proxy is enabled, but username is not defined.";
						break check_proxies;
					}
					password = GPreferences.getProxyPassword(type);
					if ( password == null ) {
						errMsg = "Secure SOCKS proxy is enabled, but password is not defined.";
						break check_proxies;
					}
					secure = true;
				}
			}
			
			else {
				type = ProxyType.HTTP;
				if ( GPreferences.useProxy(ProxyType.HTTP) ) {
					proxy = true;
					host = GPreferences.getProxyHost(type);
					if ( host == null || host.length() < 2 ) {
						errMsg = "HTTP Proxy host is not defined.";
						break check_proxies;
					}
					port = GPreferences.getProxyPort(type);
					if ( port < 0 ) {
						errMsg = "HTTP Proxy port is undefined.";
						break check_proxies;
					}
					if ( GPreferences.useSecureProxy(type) ) {
						username = GPreferences.getProxyUsername(type);
						if ( username == null ) {
							errMsg = "Secure HTTP proxy is enabled, but username is not defined.";
							break check_proxies;
						}
						password = GPreferences.getProxyPassword(type);
						if ( password == null ) {
							errMsg = "Secure HTTP proxy is enabled, but password is not defined.";
							break check_proxies;
						}
						secure = true;
					}
				}
				type = ProxyType.FTP;
				if ( GPreferences.useProxy(ProxyType.FTP) ) {
					ftp = true;
					ftphost = GPreferences.getProxyHost(type);
					if ( ftphost == null || ftphost.length() < 2 ) {
						errMsg = "FTP Proxy host is not defined.";
						break check_proxies;
					}
					ftpport = GPreferences.getProxyPort(type);
					if ( ftpport < 0 ) {
						errMsg = "FTP Proxy port is undefined.";
						break check_proxies;
					}
					if ( GPreferences.useSecureProxy(type) ) {
						ftpuser = GPreferences.getProxyUsername(type);
						if ( ftpuser == null ) {
							errMsg = "Secure FTP proxy is enabled, but username is not defined.";
							break check_proxies;
						}
						ftppass = GPreferences.getProxyPassword(type);
						if ( ftppass == null) {
							errMsg = "Secure FTP proxy is enabled, but password is not defined.";
							break check_proxies;
						}
						ftpsecure = true;
					}
				}
			}
			
			// A proxy turned off has its properties removed, so a previous setting does not
			// linger.
			if ( proxy ) {
				p.put("proxySet", "true");
				p.put("proxyHost", host);
				p.put("proxyPort", Integer.toString(port));
			}
			else {
				p.remove("proxySet");
				p.remove("proxyHost");
				p.remove("proxyPort");
			}
			if ( ftp ) {
				p.put("ftpProxySet", "true");
				p.put("ftpProxyHost", ftphost);
				p.put("ftpProxyPort", Integer.toString(ftpport));
			}
			else {
				p.remove("ftpProxySet");
				p.remove("ftpProxyHost");
				p.remove("ftpProxyPort");
			}
			if ( socks ) {
				p.put("socksProxySet", "true");
				// SOCKS reuses host and port, which only the SOCKS branch fills when socks is
				// true.
				p.put("socksProxyHost", host);
				p.put("socksProxyPort", Integer.toString(port));
			}
			else {
				p.remove("socksProxySet");
				p.remove("socksProxyHost");
				p.remove("socksProxyPort");
			}
			
			if ( com.jallavan.Runtime.DEBUG ) {
				Enumeration e = p.keys();
				String k;
				Logger.log(0, "Proxy System Properties: ");
				while ( e.hasMoreElements() ) {
					k = e.nextElement().toString();
					if ( k.indexOf("proxy") > -1 || k.indexOf("Proxy") > -1 ) {
						Logger.log(0, k+"    "+p.get(k));
					}
				}
			}
			
			URLConnContainer.setUseSecureProxy(secure);
			if ( secure ) {
				URLConnContainer.setProxyIdent(username, password);
			}
			
			URLConnContainer.setUseSecureFTPProxy(ftpsecure);
			if ( ftpsecure ) {
				URLConnContainer.setFTPProxyIdent(ftpuser, ftppass);
			}
		}
		if ( errMsg != null ) {
			// Thrown after the block so callers learn of an incomplete setting; in main this
			// aborts at the end of startup.
			throw new IllegalStateException(errMsg);
		}
	}
	
	/**
	 * Retrieves an instance reference to the single <code>GeminiClient</code>
     * instance.
	 *
	 * @return GEMINI_REF
	 */
	 
	public static GeminiClient getGemini() {
		return GEMINI_REF;
	}
	
	/**
	 * Method that Gemini automatically calls when one of its background
	 * threads wants to output a message.
	 *
	 * @param s The output shuttle.
	 */

	public void output(OutputShuttle s) {
		if (s.getType() == OutputShuttle.OutputType.NO_SEED_ADDR) {
			JOptionPane.showMessageDialog(GeminiClient.getGemini().getGMainFrame(),
										  s.getMessage(),
										  "Search Service / Seed Address Error",
										  JOptionPane.INFORMATION_MESSAGE);
		}
	}
		
	/**
	 * Method to tell Gemini to cancel its current search.
	 * This convenience method also peforms some additional tasks, such as
	 * notifying the listeners that the search ended if a search is running.
	 */
	 
	public void cancelSearch() {
		// The garbage collection is requested even when no search was running.
		if ( searchRunning ) {
			Search s = ssi.cancelSearch(DEFAULT_USER_ID);
			searchEnded(s);
		}
		Thread t = new GarbageCollectorThread(this);
		t.start();
	}
	
	/**
	 * Method to tell Gemini that its search has ended,
	 * either because it finished or because the user stopped it.
	 */
	 
	public void searchEnded(Search s) {
		// Cleared before listeners are told, so they see the search as finished.
		searchRunning = false;
		fireQueryActionEnded(s);
		ssi.finalizeSearch(s, DEFAULT_USER_ID);
	}
	
	/**
	 * Convenience method to check whether or not a search is running.
	 *
	 * @return boolean expressing whether or not a search is running.
	 */
	 
	public boolean isSearchRunning() {
		return searchRunning;
	}
	
	/**
	 * Retrieves a reference to Gemini's main frame, which contains all
	 * high-level user interface components, i.e. prefs, history, search,
	 * results, etc. areas implicitly.
	 *
	 * @return The main frame.
	 */
	 
	public GMainFrame getGMainFrame() {
		return gMainFrame;
	}
	
	/**
	 * Retrieves a reference to the history area, which is lazily
	 * constructed to improve Gemini's start-up time.
	 *
	 * @return gHistoryArea
	 */
	 
	public GHistoryArea getGHistoryArea() {
		// Waits for the background build; if interrupted, a new area is built here on the calling
		// thread instead.
		if ( gHistoryArea == null ) {
			try {
				gHistoryInitThread.join();
			}
			
			catch( InterruptedException e ) {
				gHistoryArea = new GHistoryArea();
			}
		}
		return gHistoryArea;
	}

	/**
	 * Retrieves a reference to the Gemini query panel, which is
	 * contained within the search area.
	 *
	 * @return gQueryArea
	 */
	 
	public GQueryArea getGQueryArea() {
		return gQueryArea;
	}
	
	/**
	 * Retrieves a reference to the preferences dialog, which is lazily
	 * constructed to improve Gemini's start-up time.
	 *
	 * @return gPrefsDialog
	 */
	 
	public GPrefsDialog getGPrefsDialog() {
		// Same pattern as the history area: join the builder thread, or build directly if
		// interrupted.
		if ( gPrefsDialog == null ) {
			try {
				gPrefsInitThread.join();
			}
			
			catch( InterruptedException e ) {
				gPrefsDialog = new GPrefsDialog(gMainFrame);
			}
		}
		return gPrefsDialog;
	}
	
	public static ContentVM getContentVM() {
	    // Created on first call with the maximum size read from preferences; a non-numeric value
	    // throws NumberFormatException.
	    if ( CONTENT_VM == null ) {
			CONTENT_VM = new ClientContentVM(FileIO.CACHE_FOLDER, Integer.parseInt(GPreferences.getMaxVMSizeMB()));
		}
		return CONTENT_VM;
	}
	
	/**
	 * Retrieves a reference to Gemini's SearchServiceInterface.
	 *
	 * @return ssi
	 */
	 
	public SSI getSSI() {
		return ssi;
	}
	
	/**
	 * Tells Gemini that it should consider a particular search evaluator
	 * to be its current evaluator.
	 *
	 * @param e The evaluator.
	 */
	 
	public void setCurrentEvaluator(Evaluator e) {
		// A null evaluator leaves the query labels unchanged.
		if ( e != null ) {
			gQueryArea.setPrimaryLabel(e.getLabelForFirstInputArea());
		    gQueryArea.setPreferredLabel(e.getLabelForSecondInputArea());
		}
	}
	
	private final void initFields() {
		ssi = new SSI(this);
		// The splash screen appears as soon as the singleton is built during class loading.
		splashScreen = new GSplash();
		searchRunning = false;
		queryActionListeners = new ArrayList();

	}
	
	public GeminiClient() {
		initFields();
	}
}
