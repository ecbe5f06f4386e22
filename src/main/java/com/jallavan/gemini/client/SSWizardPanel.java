/*
 * Runs a ten-step Swing wizard that builds a search service description and saves it as a ".svc"
 * XML file in the custom services folder. goToStep installs a new StepInterface object and copies
 * its body text, button label and input component into the panel. The single entry button passes
 * each click to the current step. State collected by the steps (ad, ssSpec, ssQueryOperators,
 * username, password, serverThread) lives in shared fields, and resetWizard clears it. Step two
 * loads the entered page on a worker thread and then starts a local WizardServerThread. The public
 * queryRequestReceived and socketError methods move the wizard on to step five, or back to step
 * one, once that server is running. Steps five through nine fill in the spec, and step nine writes
 * it to disk.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GeminiRuntime;
import com.jallavan.gemini.HttpHeader;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.SSQueryOperator;
import com.jallavan.gemini.SearchServiceSpec;
import com.jallavan.gemini.XMLIO;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdom.Document;

public class SSWizardPanel extends TitledPanel implements WizardUI {

	/**
	 * Placed before each step's progress text in the label, giving for example "Current Step: 3:
	 * Opening Query Page".
	 */
	private final String PROGRESS_PREFIX = "Current Step: ";
	private JButton entryButton;
	private JButton resetButton;
	private JTextArea body;
	private JPanel stepInterfaceHolder;
	private LeftJLabel progressLabel;
	private LeftJLabel progressFlasher;
	private JProgressBar progressBar;
	/**
	 * Raw list of SSQueryOperator objects. Step six adds five entries and step seven adds a sixth
	 * before passing the list to ssSpec. resetWizard empties it.
	 */
	private ArrayList ssQueryOperators;
	/**
	 * Set only by step two, and only when the user says the service needs authentication. Step
	 * nine attaches them to the spec only when username is non-null.
	 */
	private String username, password;
	
	/**
	 * Query page address from step one; null after a reset. Step two's worker thread compares it
	 * with its own copy to detect that Start Over was pressed.
	 */
	WizardAddressData ad;
	/**
	 * Built from the captured request in queryRequestReceived and changed by steps five to nine;
	 * null before step five.
	 */
	private SearchServiceSpec ssSpec;
	private String frameset, topFrame;
	
	/**
	 * Step whose texts and interface are shown and which receives entry button clicks. The
	 * constructor sets it through resetWizard, so it is non-null before any click can arrive.
	 */
	private StepInterface currentStep;
	
	/**
	 * Local server that runs from the end of step two until a request arrives, a reset happens or
	 * an error occurs; it is null at all other times.
	 */
	WizardServerThread serverThread;
	
	/**
	 * Blinks the "Processing..." label while a step's action is working.
	 */
	FlashTimer flashTimer;
	
	/******************
	 * STEP MANAGEMENT
	 ******************/
	
	final void goToStep(int step) {
		// Any step outside 1..10 leaves the panel unchanged; the attempt is logged only in debug
		// builds.
		if(step < 1 || step > 10) {
			if(com.jallavan.Runtime.DEBUG) Logger.log(0, "Tried to go to a step <1 or >10: "
					+ step);
			return;
		}
		// Every transition stops the flasher, and FlashTimer.stop also hides the label, so a busy
		// indicator started by the previous step's action never carries over.
		flashTimer.stop();
		// Shown on steps one to nine. Step ten hides it below because its own entry button already
		// reads "Start Over".
		resetButton.setVisible(true);
		// A new step object is made on each visit, so its input fields start empty. The bar reads
		// 0 on step one, jumps to 20 on step two, then rises by ten per step to 100.
		if(step == 1) {
			currentStep = new StepOne();
			progressBar.setValue(0);
		} else if (step == 2) {
			currentStep = new StepTwo();
			progressBar.setValue(20);
		} else if (step == 3) {
			currentStep = new StepThree();
			progressBar.setValue(30);
		} else if (step == 4) {
			currentStep = new StepFour();
			progressBar.setValue(40);
		} else if (step == 5) {
			currentStep = new StepFive();
			progressBar.setValue(50);
		} else if (step == 6) {
			currentStep = new StepSix();
			progressBar.setValue(60);
		} else if (step == 7) {
			currentStep = new StepSeven();
			progressBar.setValue(70);
		} else if (step == 8) {
			currentStep = new StepEight();
			progressBar.setValue(80);
		} else if (step == 9) {
			currentStep = new StepNine();
			progressBar.setValue(90);
		} else if (step == 10) {
			resetButton.setVisible(false);
			progressBar.setValue(100);
			currentStep = new StepTen();
			// Refreshes the query area's trees after step nine has written the new ".svc" file.
			GeminiClient.getGemini().getGQueryArea().refreshAllTrees();
		}
		
		// getInterface is called once per transition. Steps two and six wire their button groups
		// and listeners inside it, so it is not meant to be called twice on one instance.
		body.setText(currentStep.getBodyText());
		entryButton.setText(currentStep.getButtonText());
		progressLabel.setText(PROGRESS_PREFIX + currentStep.getProgressText());
		// The holder is emptied first so that only the current step's component is shown.
		stepInterfaceHolder.removeAll();
		stepInterfaceHolder.add(currentStep.getInterface());
		// Relayout is needed because the holder's child has just changed.
		revalidate();
	}
	
	/**
	 * Calls goToStep(1) before halting the server. If halting leads to socketError, currentStep is
	 * already StepOne, so no error dialog and no second reset follow.
	 */
	public void resetWizard() {
		goToStep(1);
		username = null;
		password = null;
		ad = null;
		ssQueryOperators.clear();
		ssSpec = null;
		if(serverThread != null) {
			serverThread.haltServer();
			serverThread = null;
		}
	}
	
	/**
	 * Turns the captured request text into a spec. On success the server is no longer needed and
	 * the wizard jumps to step five. On a WizardException it shows the message, resets and returns
	 * before goToStep(5) runs.
	 */
	public void queryRequestReceived(String req) {
		try {
			ssSpec = SearchServiceWizard.createSSSpecFromRequest(req);
			// The server is halted only after parsing succeeds; on failure, resetWizard halts it
			// instead.
			if(serverThread!= null) {
				serverThread.haltServer();
				serverThread = null;
			}
		} catch (WizardException e) {
			if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
			JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
					e.getMessage(), "Search Service Error", JOptionPane.WARNING_MESSAGE);
			resetWizard();
			return;
		}
		goToStep(5);
	}
	
	/**
	 * Also reached when resetWizard halts the waiting server, after it has cleared serverThread.
	 */
	public void socketError(String msg) {
		// On step one the error is silent, which covers a server halted by a reset. On any other
		// step the message is shown and the wizard starts over.
		if(serverThread != null) serverThread.haltServer();
		if(!(currentStep instanceof StepOne)) {
			JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
					msg, "Network Error", JOptionPane.WARNING_MESSAGE);
			resetWizard();
		}
	}
	
	/***********
	 * UI STUFF
	 ***********/
	
	private final void buildUI() {
		
		// Stacks the rows top to bottom: body text, step interface, buttons, glue, and the
		// progress area. Each row is an X-axis box with rigid spacers as margins. The widgets must
		// already exist, so initComponents has to run first.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		body.setAlignmentX(LEFT_ALIGNMENT);
		body.setEditable(false);
		body.setLineWrap(true);
		body.setWrapStyleWord(true);
		// Giving the read-only text area the panel's background makes it read like a label.
		body.setBackground(getBackground());
		// Caps the height at 200 and sets the preferred height to that cap, so the text row keeps
		// the same height whatever the step text, while the preferred width is kept.
		body.setMaximumSize(
				new Dimension(body.getMaximumSize().width, 200));
		body.setPreferredSize(new Dimension(body.getPreferredSize().width, 
				body.getMaximumSize().height));
		JPanel bodyArea = new JPanel();
		bodyArea.setAlignmentX(LEFT_ALIGNMENT);
		bodyArea.setLayout(new BoxLayout(bodyArea, BoxLayout.X_AXIS));
		bodyArea.add(Box.createRigidArea(new Dimension(10, 1)));
		bodyArea.add(body);
		bodyArea.add(Box.createRigidArea(new Dimension(10, 1)));
		
		// Registered only once. The current step is looked up at click time, so swapping steps
		// needs no re-registration.
		entryButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				currentStep.actionPerformed(e);
			}
		});
		
		stepInterfaceHolder.setAlignmentX(LEFT_ALIGNMENT);
		JPanel stepArea = new JPanel();
		stepArea.setAlignmentX(LEFT_ALIGNMENT);
		stepArea.setLayout(new BoxLayout(stepArea, BoxLayout.X_AXIS));
		stepArea.add(Box.createRigidArea(new Dimension(10, 1)));
		stepArea.add(stepInterfaceHolder);
		stepArea.add(Box.createRigidArea(new Dimension(10, 1)));
		
		resetButton.setAlignmentX(LEFT_ALIGNMENT);
		resetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				resetWizard();
			}
		});
		
		JPanel buttonArea = new JPanel();
		buttonArea.setAlignmentX(LEFT_ALIGNMENT);
		buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.X_AXIS));
		// Glue pushes both buttons to the right edge, with a 20 px trailing margin after the entry
		// button.
		buttonArea.add(Box.createHorizontalGlue());
		buttonArea.add(resetButton);
		buttonArea.add(Box.createRigidArea(new Dimension(10, 1)));
		buttonArea.add(entryButton);
		buttonArea.add(Box.createRigidArea(new Dimension(20, 1)));
		
		// Starts hidden; FlashTimer's tick listener toggles its visibility while the timer runs.
		progressFlasher.setVisible(false);
		
		JPanel progressLabelArea = new JPanel();
		progressLabelArea.setAlignmentX(LEFT_ALIGNMENT);
		progressLabelArea.setLayout(new BoxLayout(progressLabelArea, BoxLayout.X_AXIS));
		progressLabelArea.add(progressLabel);
		progressLabelArea.add(Box.createRigidArea(new Dimension(25, 1)));
		progressLabelArea.add(progressFlasher);
		progressLabelArea.add(Box.createRigidArea(new Dimension(5, 1)));
		
		JPanel progressArea = new JPanel();
		progressArea.setAlignmentX(LEFT_ALIGNMENT);
		progressArea.setLayout(new BoxLayout(progressArea, BoxLayout.Y_AXIS));
		progressArea.add(progressLabelArea);
		progressArea.add(Box.createRigidArea(new Dimension(1, 5)));
		progressBar.setAlignmentX(LEFT_ALIGNMENT);
		// Caps the bar's width at 275 px so it does not stretch across a wide panel.
		progressBar.setMaximumSize(new Dimension(275, 500));
		progressArea.add(progressBar);
		
		this.add(Box.createRigidArea(new Dimension(1, 5)));
		this.add(bodyArea);
		this.add(Box.createRigidArea(new Dimension(1, 5)));
		this.add(stepArea);
		this.add(Box.createRigidArea(new Dimension(1, 5)));
		this.add(buttonArea);
		// Vertical glue takes up spare height, pinning the progress area to the bottom of the
		// panel.
		this.add(Box.createVerticalGlue());
		this.add(progressArea);
		this.add(Box.createRigidArea(new Dimension(1, 5)));
	}
	
	/*****************
	 * FIELD CREATION
	 *****************/
	
	private final void initComponents() {
		// Runs in the constructor before the FlashTimer is built and before resetWizard. Both rely
		// on progressFlasher, progressBar, resetButton and ssQueryOperators existing.
		entryButton = new JButton();
		resetButton = new JButton("Start Over");
		body = new JTextArea();
		stepInterfaceHolder = new JPanel();
		progressLabel = new LeftJLabel("");
		progressFlasher = new LeftJLabel("Processing...");
		progressBar = new JProgressBar(0, 100);
		ssQueryOperators = new ArrayList();
	}
	
	/******************
	 * HELPER CLASSES
	 ******************/
	
	private abstract class StepInterface implements ActionListener {
		
		/**
		 * Fixed at construction and read by goToStep when the step is installed.
		 */
		private final String bodyText;
		private final String progressText, buttonText;
		
		public String getBodyText() {
			return bodyText;
		}
		public String getProgressText() {
			return progressText;
		}
		public String getButtonText() {
			return buttonText;
		}
		/**
		 * Empty panel by default. Steps three, four and ten do not override it, so they show no
		 * input.
		 */
		public JComponent getInterface() {
			return new JPanel();
		}
		
		/**
		 * Does nothing by default; each step overrides it to check input and advance.
		 */
		public void actionPerformed(ActionEvent e) { }
		
		public StepInterface(String bodyText, String progressText, 
				String buttonText) {
			this.bodyText = bodyText;
			this.progressText = progressText;
			this.buttonText = buttonText;
		}
	}
	
	/**
	 * Swing Timer whose ticks flip the visibility of one component. Both stop and
	 * setRepeats(false) hide the component, so it never stays visible after blinking ends.
	 */
	static class FlashTimer extends Timer {

		/**
		 * Component whose visibility the timer flips and hides.
		 */
		private final Component comp;
		final SSWizardPanel wizard;
		
		/**
		 * Hides the component when repeating is turned off. The panel calls this with true, which
		 * leaves visibility as it is.
		 */
		public void setRepeats(boolean b) {
			super.setRepeats(b);
			if(!b) comp.setVisible(false);
		}
		public void stop() {
			super.stop();
			comp.setVisible(false);
		}
		
		public FlashTimer(SSWizardPanel panel, int millis, Component comp) {
			// Passes no listener to the Timer constructor; the toggle listener is added just
			// below.
			super(millis, null);
			wizard = panel;
			addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					// Each tick flips visibility. With the 600 ms delay the panel uses, the label
					// is shown for 600 ms and then hidden for 600 ms.
					boolean vis = FlashTimer.this.comp.isVisible();
					FlashTimer.this.comp.setVisible(!vis);
				}
			});
			// Assigned after the listener is added, which works because the listener reads comp at
			// tick time, not at registration.
			this.comp = comp;
		}
	}

	private class StepOne extends StepInterface {
		
		LeftTextField entry;
		LeftJLabel label;
		
		public JComponent getInterface() {
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(label);
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(entry);
			return area;
		}
		
		/**
		 * The URL is accepted only if the WizardAddressData constructor parses it. On a
		 * MalformedURLException, ad stays as it was and the wizard remains on step one.
		 */
		public void actionPerformed(ActionEvent ae) {
			try {
				ad = new WizardAddressData(SSWizardPanel.this, entry.getText());
				// Marks the address as a search service before step two loads it.
				ad.setSearchService(true);
				goToStep(2);
			} catch(MalformedURLException e) {
				if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"The URL you entered is not formatted properly.\nYou must enter a proper URL, i.e.\n'http://myhost.example/home/'.\"",
						"URL Formatting Error", JOptionPane.INFORMATION_MESSAGE);
				flashTimer.stop();
			}
		}
		
		private final void initComponents() {
			// Each StepOne instance makes its own field, so revisiting step one after a reset
			// shows an empty entry.
			entry = new LeftTextField(40);
			label = new LeftJLabel("Enter URL:");
		}
		
		public StepOne() {
			super("Welcome to the Gemini UDS Search Service " +
					"Wizard. This wizard will guide you, in ten relatively painless " +
					"steps, through the process of creating your own search service " +
					"for use in Gemini. The search service you create here may be " +
					"anything from a publicly-accessible mega-search engine to a " +
					"web-enabled database that only you can access. If you have any " +
					"problems using this wizard, or if you otherwise need assistance, " +
					"please feel free to contact customer support via support-site.example."
					+ "\n\nTo start, simply enter the URL of the query page for the " +
					"search service you wish to build.", "1: Entering URL", "Next");
			initComponents();
		}
	}
	
	class StepTwo extends StepInterface {
		
		private LeftCheckBox yes, no;
		private LeftJLabel topLabel, bottomLabel, unLabel, passLabel, passLabel2;
		private LeftTextField username;
		private JPasswordField password, password2;
		
		/**
		 * Enables or disables the credential labels and fields together. topLabel and the Yes/No
		 * boxes are never affected.
		 */
		final void switchEnabled(boolean b) {
			bottomLabel.setEnabled(b);
			unLabel.setEnabled(b);
			passLabel.setEnabled(b);
			passLabel2.setEnabled(b);
			username.setEnabled(b);
			password.setEnabled(b);
			password2.setEnabled(b);
		}
		
		public JComponent getInterface() {
			// The ButtonGroup makes Yes and No mutually exclusive. Neither is selected at first,
			// which actionPerformed treats as missing input.
			ButtonGroup bg = new ButtonGroup();
			bg.add(yes);
			bg.add(no);
			yes.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					switchEnabled(true);
				}
			});
			no.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					switchEnabled(false);
				}
			});
			JPanel choiceArea = new JPanel();
			choiceArea.setLayout(new BoxLayout(choiceArea, BoxLayout.X_AXIS));
			choiceArea.setAlignmentX(LEFT_ALIGNMENT);
			// Indents the choices by a quarter of the question label's width.
			Dimension indent = new Dimension(topLabel.getPreferredSize().width / 4, 1);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(yes);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(no);
			JPanel uArea = new JPanel();
			uArea.setLayout(new BoxLayout(uArea, BoxLayout.X_AXIS));
			uArea.setAlignmentX(LEFT_ALIGNMENT);
			uArea.add(unLabel);
			uArea.add(Box.createRigidArea(new Dimension(5, 1)));
			uArea.add(username);
			password.setAlignmentX(LEFT_ALIGNMENT);
			password2.setAlignmentX(LEFT_ALIGNMENT);
			JPanel pArea = new JPanel();
			pArea.setLayout(new BoxLayout(pArea, BoxLayout.X_AXIS));
			pArea.setAlignmentX(LEFT_ALIGNMENT);
			pArea.add(passLabel);
			pArea.add(Box.createRigidArea(new Dimension(5, 1)));
			pArea.add(password);
			JPanel pArea2 = new JPanel();
			pArea2.setLayout(new BoxLayout(pArea2, BoxLayout.X_AXIS));
			pArea2.setAlignmentX(LEFT_ALIGNMENT);
			pArea2.add(passLabel2);
			pArea2.add(Box.createRigidArea(new Dimension(5, 1)));
			pArea2.add(password2);
			ArrayList al = new ArrayList();
			al.add(uArea);
			al.add(pArea);
			al.add(pArea2);
			GSwingUtilities.alignXBoxContainers(al);
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(topLabel);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(choiceArea);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(bottomLabel);
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(uArea);
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(pArea);
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(pArea2);
			return area;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// No answer yet: tell the user and stay on step two.
			if(!yes.isSelected() && !no.isSelected()) {
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"You must specify whether or not the search service\n"
						+ "requires authentication.", "Missing Input", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			HttpHeader head = null;
			// Credentials are checked only for Yes. With No, no header is built and nothing is
			// stored.
			if(yes.isSelected()) {
				String passStr = new String(password.getPassword());
				String userStr = username.getText();
				// Rejects an empty username or an empty first password before comparing the two
				// password fields.
				if(userStr.length() == 0 || passStr.length() == 0) {
					JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
							"You must specify a username and password.", "Missing Input", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// On a mismatch both password fields are cleared, so the user retypes both.
				if(!passStr.equals(new String(password2.getPassword()))) {
					JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
							"The text in the password entry fields is not identical.\n" +
							"Please retype your password.", "Password Mismatch", JOptionPane.INFORMATION_MESSAGE);
					password.setText("");
					password2.setText("");
					return;
				}
				// kept so the saved search service carries the credentials
				SSWizardPanel.this.username = userStr;
				SSWizardPanel.this.password = passStr;
				// Builds a "Basic" Authorization header from the auth string that
				// SearchServiceSpec creates.
				head = new HttpHeader("Authorization", "Basic " + 
						SearchServiceSpec.constructHTTPAuthString(userStr, passStr));
			}	
			// Final copy so the worker thread's anonymous class can read it.
			final HttpHeader header = head;
			// Start Over nulls ad; the page loaded here is kept so the wizard can tell.
			final WizardAddressData page = ad;
			flashTimer.start();
			// The page is loaded on a separate thread so the window stays responsive while the
			// flasher blinks. The rest runs on the event thread, and not at all once Start Over
			// was pressed meanwhile.
			Thread t = new Thread() {
				public final void run() {
					final boolean loaded;
					if(header != null) {
						// loadMe reports success as a boolean; the header is passed only when Yes
						// was chosen.
						loaded = page.loadMe(new HttpHeader[] { header });
					} else {
						loaded = page.loadMe();
					}
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							if(ad != page) return;
							try {
								String content = page.getRawContent();
								// Fails when the load reported failure, when there is no content,
								// or when it has fewer than 50 characters; a 30-character page,
								// for example, counts as a failure. Failure stops the flasher and
								// resets the whole wizard.
								if(!loaded || content == null || content.length() < 50) {
									JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
											"The URL you entered could not be loaded. You may\n" +
											"have entered an incorrect URL, the URL is\n" +
											"currently inaccessible.", "Error Accessing Search Service",
											JOptionPane.INFORMATION_MESSAGE);
									flashTimer.stop();
									resetWizard();
									return;
								}
								// Rewrites the loaded page into the wizard's own search page for
								// the default wizard port; the local server then serves it.
								String ssContent = SearchServiceWizard.getWizardSearchPage(content, 
										page.getAddress(), SearchServiceWizard.DEFAULT_WIZARD_PORT);
								// Assigned before start, so resetWizard and socketError can halt
								// it from that point on.
								serverThread = new WizardServerThread(SSWizardPanel.this, 
										SearchServiceWizard.DEFAULT_WIZARD_PORT);
								serverThread.setSSContent(ssContent);
								serverThread.start();
								// goToStep(3) also stops the flasher started before the load.
								goToStep(3);
							} catch (WizardException e) {
								if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
								JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
										e.getMessage(), "Search Service Wizard Error",
										JOptionPane.WARNING_MESSAGE);
								// A WizardException only stops the flasher, with no reset. The
								// wizard stays on step two with ad kept, so Next can be clicked
								// again.
								flashTimer.stop();
								return;
							}
						}
					});
				}
			};
			// Returns straight away; the outcome arrives later on the event thread.
			t.start();
		}
		
		private final void initComponents() {
			yes = new LeftCheckBox("Yes");
			no = new LeftCheckBox("No");
			topLabel = new LeftJLabel("Does the search service require a username " +
					"and password?");
			bottomLabel = new LeftJLabel("Provide your username and password here:");
			unLabel = new LeftJLabel("Username:");
			passLabel = new LeftJLabel("Password:");
			passLabel2 = new LeftJLabel("Retype your password:");
			username = new LeftTextField(20);
			password = new JPasswordField(20);
			password2 = new JPasswordField(20);
		}
		
		public StepTwo() {
			super("Some search services require you to enter a username and " +
					"password before you may access their service. Gemini does " +
					"support such search services, as long as their authentication " +
					"method is not HTML form based (i.e. as long as the form " +
					"that takes your username and password is not a part of the " +
					"regular web page).\n\nDoes your browser ask for a username and " +
					"password when you access this search service? If so, please " +
					"enter your username and password so that Gemini will be " +
					"able to access the search service for you.", 
					"2: User Authentication", "Next");
			initComponents();
		}
	}
	
	private class StepThree extends StepInterface {
		
		public void actionPerformed(ActionEvent ae) {
			// Started here. goToStep(4) stops it on success, and the goToStep(1) inside
			// resetWizard stops it on failure.
			flashTimer.start();
			try {
				String ourAddress = "http://" + InetAddress.getLocalHost().getHostAddress() +
						":" + SearchServiceWizard.DEFAULT_WIZARD_PORT + "/" + FileIO.SSWIZARD_FRAMESET.getName();
				GeminiClient.CURRENT_PLATFORM.openLink(ourAddress);
				goToStep(4);
			} catch(IllegalStateException e) {
				if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						e.getMessage(), "Browser Error", JOptionPane.WARNING_MESSAGE);
				resetWizard();
			} catch(UnknownHostException e) {
				if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"An internal error caused Gemini to be unable\nto determine your " +
						"local internet address (IP). This\nwizard cannot continue.",
						"Network Error", JOptionPane.WARNING_MESSAGE);
				resetWizard();
			}
		}
		
		public StepThree() {
			super("Gemini has contacted the search service and determined that " +
					"its query page is suitable for processing by this wizard. Now " +
					"Gemini needs you to provide a sample query using that " +
					"query page so that it can learn how to communicate with the " +
					"search service. To do this, click on the 'Open Page' button below, " +
					"which should open the query page in your browser. When your " +
					"browser opens the query page, look back here for further " +
					"instructions.\n\nNote: If you have used the Search Service " +
					"Wizard today already, you may need to hit 'refresh' in your " +
					"browser in order for it to flush its cache when opening the page now.",
					"3: Opening Query Page", "Open Page");
		}
	}
	
	private class StepFour extends StepInterface {
		
		/**
		 * Step four only waits. Its "Cancel" button resets the wizard, which also halts the local
		 * server; the way forward is queryRequestReceived.
		 */
		public void actionPerformed(ActionEvent ae) {
			resetWizard();
		}
		
		public StepFour() {
			super("Gemini is now waiting for you to submit a sample query "
					+ "using the query page that is now showing in your browser. "
					+ "You should type in a simple set of keywords, ones that you know "
					+ "will produce results through this search service every time. "
					+ "Please remember what those keywords are, as you will need to enter them "
					+ "in the next step. Once you've entered a query into your browser, "
					+ "submit the search service's query form." +
					((GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS ||
							GeminiClient.CURRENT_PLATFORM == PlatformType.WINDOWS) ? "" :
					"\n\nLinux users: if your browser did not open or it is not " +
					"displaying the query page at this time, please make sure you have " +
					"selected a browser in the 'Browser Settings' portion of the Preferences. ")
					, "4: Waiting", "Cancel");
		}
	}
	
	private class StepFive extends StepInterface {
		
		private LeftTextField entryField;
		private LeftJLabel entryLabel;
		
		public JComponent getInterface() {
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(entryLabel);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(entryField);
			return area;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// Success reaches goToStep(6), which stops the flasher; a mismatch stops it explicitly
			// below.
			flashTimer.start();
			String[] keywords = new String[1];
			keywords[0] = entryField.getText();

			// Maps each request parameter name to its array of values.
			Hashtable ht = ssSpec.getSSProperties();
			// In debug builds, logs every parameter with each of its values on its own indented
			// line.
			if(com.jallavan.Runtime.DEBUG) {
				Enumeration keys = ht.keys();
				while(keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					String[] value = (String[])ht.get(key);
					StringBuffer out = new StringBuffer("key: " + key + "   values: ");
					int size = value.length;
					for(int i = 0; i < size; i++) {
						out.append("\n     ");
						out.append(value[i]);
					}
					Logger.log(0, out.toString());
				}
			}
			// Checks the trimmed first value of each parameter against the trimmed typed text. For
			// example, typing " cat food " matches a stored "cat food", but not "Cat food" or "cat
			// food".
			boolean foundKeywordKey = false;
			String keywordKey = null;
			String val;
			String tmp = keywords[0].trim();
			Enumeration keys = ht.keys();
			while(keys.hasMoreElements()) {
				keywordKey = (String)keys.nextElement();
				// Only the first value of each parameter is compared. Hashtable order is
				// unspecified, so when two parameters hold the same text, either may be chosen.
				val = ((String[])ht.get(keywordKey))[0].trim();
				if(tmp.equals(val)) {
					foundKeywordKey = true;
					break;
				}
			}

			// The flag is needed because keywordKey still holds the last key examined even when
			// nothing matched. The guaranteed keywords are stored as typed, without trimming.
			if(foundKeywordKey) {
				ssSpec.setKeywordKey(keywordKey);
				ssSpec.setGuaranteedKeywords(keywords[0]);
				goToStep(6);
			} else {
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"Those were not the keywords you entered into the\n" +
						"search service's query page. Please try again.", "Keywords Not Found",
						JOptionPane.INFORMATION_MESSAGE);
				flashTimer.stop();
			}
		}
		
		private final void initComponents() {
			entryField = new LeftTextField(30);
			entryLabel = new LeftJLabel("Enter identical keywords:");
		}
		
		public StepFive() {
			super("Now that Gemini has received a request from the search service, " +
					"it is ready to start generating the search service description." +
					" At this point, you must enter into the text field below the keywords " +
					"that you entered into the query page, *exactly* as you provided them " +
					"to the search service. A single typing error here will prevent the wizard " +
					"from interpreting the search service's request properly.", "5: Entering "
					+ "Identical Keywords", "Next");
			initComponents();
		}
	}

	class StepSix extends StepInterface {
	
		LeftCheckBox yes;
		private LeftCheckBox no;
		LeftCheckBox english, symbolic, partialFull, partialNot;
		JComboBox partialSelections;
		JTextArea partialLabel;
		LeftJLabel typeLabel;
		private LeftJLabel topLabel;
		
		/**
		 * Builds three nested questions. The operator-type row is shown only after "Yes", and the
		 * partial-support row only after "AND / OR / NOT". Nothing is visible below the first
		 * question until it is answered.
		 */
		public JComponent getInterface() {
			// Indents by a sixth of the top label's width.
			Dimension indent = new Dimension(topLabel.getPreferredSize().width / 6, 1);
			ButtonGroup bg = new ButtonGroup();
			bg.add(partialFull);
			bg.add(partialNot);
			// actionPerformed later tells these entries apart by looking for "NOT" and "AND" in
			// the chosen text.
			partialSelections.addItem("AND & OR");
			partialSelections.addItem("AND & NOT");
			partialSelections.addItem("OR & NOT");
			partialSelections.setVisible(false);
			partialSelections.setEnabled(false);
			partialSelections.setMaximumSize(new Dimension(partialSelections.getMaximumSize().width,
					partialSelections.getPreferredSize().height));
			// The subset combo is enabled only while "No, it only supports:" is chosen.
			ActionListener partialNotListener = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					boolean state = partialNot.isSelected();
					partialSelections.setEnabled(state);
				}
			};
			partialNot.addActionListener(partialNotListener);
			partialFull.addActionListener(partialNotListener);
			partialLabel.setAlignmentX(LEFT_ALIGNMENT);
			JPanel pChoiceArea = new JPanel();
			partialLabel.setBackground(pChoiceArea.getBackground());
			pChoiceArea.setLayout(new BoxLayout(pChoiceArea, BoxLayout.X_AXIS));
			pChoiceArea.setAlignmentX(LEFT_ALIGNMENT);
			pChoiceArea.add(Box.createRigidArea(indent));
			pChoiceArea.add(partialFull);
			partialFull.setVisible(false);
			pChoiceArea.add(Box.createRigidArea(indent));
			pChoiceArea.add(partialNot);
			partialNot.setVisible(false);
			pChoiceArea.add(partialSelections);
			JPanel partialArea = new JPanel();
			partialArea.setLayout(new BoxLayout(partialArea, BoxLayout.Y_AXIS));
			partialArea.setAlignmentX(LEFT_ALIGNMENT);
			partialArea.add(partialLabel);
			partialLabel.setVisible(false);
			partialArea.add(Box.createRigidArea(new Dimension(1, 5)));
			partialArea.add(pChoiceArea);
			bg = new ButtonGroup();
			bg.add(english);
			bg.add(symbolic);
			// The partial-support label, radios and combo appear only for word operators; choosing
			// "+ / -" hides them.
			ActionListener englishListener = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					boolean state = english.isSelected();
					partialSelections.setVisible(state);
					partialLabel.setVisible(state);
					partialNot.setVisible(state);
					partialFull.setVisible(state);
				}
			};
			english.addActionListener(englishListener);
			symbolic.addActionListener(englishListener);
			JPanel typeArea = new JPanel();
			typeArea.setLayout(new BoxLayout(typeArea, BoxLayout.X_AXIS));
			typeArea.setAlignmentX(LEFT_ALIGNMENT);
			typeArea.add(Box.createRigidArea(indent));
			typeArea.add(symbolic);
			symbolic.setVisible(false);
			// Sizes the gap so "AND / OR / NOT" lines up under "No". For example, with indent 60,
			// "+ / -" width 50 and "Yes" width 40, the gap is 50, so both start 160 px in.
			typeArea.add(Box.createRigidArea(new Dimension(indent.width - 
					(symbolic.getPreferredSize().width - yes.getPreferredSize().width), 1)));
			typeArea.add(english);
			english.setVisible(false);
			JPanel tArea = new JPanel();
			tArea.setLayout(new BoxLayout(tArea, BoxLayout.Y_AXIS));
			tArea.setAlignmentX(LEFT_ALIGNMENT);
			tArea.add(typeLabel);
			typeLabel.setVisible(false);
			tArea.add(Box.createRigidArea(new Dimension(1, 5)));
			tArea.add(typeArea);
			bg = new ButtonGroup();
			bg.add(yes);
			bg.add(no);
			// "No" hides and disables the subset combo, hides the partial radios, and hides the
			// type row. "Yes" shows the type row only.
			ActionListener yesNoListener = new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					boolean state = yes.isSelected();
					if(!state) {
						partialSelections.setVisible(false);
						partialSelections.setEnabled(false);
						partialFull.setVisible(false);
						partialNot.setVisible(false);
					}
					symbolic.setVisible(state);
					english.setVisible(state);
					typeLabel.setVisible(state);
				}
			};
			yes.addActionListener(yesNoListener);
			no.addActionListener(yesNoListener);
			JPanel choiceArea = new JPanel();
			choiceArea.setLayout(new BoxLayout(choiceArea, BoxLayout.X_AXIS));
			choiceArea.setAlignmentX(LEFT_ALIGNMENT);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(yes);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(no);
			choiceArea.add(Box.createHorizontalGlue());
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(topLabel);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(choiceArea);
			area.add(Box.createRigidArea(new Dimension(1, 10)));
			area.add(tArea);
			area.add(Box.createRigidArea(new Dimension(1, 10)));
			area.add(partialArea);
			area.add(Box.createVerticalGlue());
			return area;
		}
		
		/**
		 * Each branch adds OR, AND and NOT exactly once, so the list holds five operators after
		 * this step. The order of the checks decides the branch: "No" first, then "+ / -", then
		 * full support, then the subset combo.
		 */
		public void actionPerformed(ActionEvent ae) {
			// XOR and NEAR are always added as unsupported
			ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.XOR, "XOR ", false));
			ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NEAR, "NEAR ", false));
			// With no support at all, OR, AND and NOT are all added as unsupported.
			if(no.isSelected()) {
				// no boolean support
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", false));
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "AND ", false));
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "NOT ", false));
			} else if(symbolic.isSelected()) {
				// assume plus and minus symbols
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", 
						false));
				// With "+ / -", AND is written as "+" and NOT as "-", both supported, while OR is
				// unsupported.
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "+", 
						true));
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "-", 
						true));
			} else if(partialFull.isSelected()) {
				// full boolean support
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", 
						true));
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "AND ",
						true));
				ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "NOT ",
						true));

			} else {
				// only use what they give us
				String sel = partialSelections.getSelectedItem().toString();
				// "AND & OR" lacks NOT, so NOT is unsupported. "OR & NOT" lacks AND, so AND is
				// unsupported. "AND & NOT" leaves OR as the unsupported one.
				if(sel.indexOf("NOT") < 0) {
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "NOT ", false));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", true));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "AND ", true));
				} else if (sel.indexOf("AND") < 0) {
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "NOT ", true));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", true));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "AND ", false));
				} else {
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.OR, "OR ", false));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.NOT, "NOT ", true));
					ssQueryOperators.add(SSQueryOperator.createQueryOperator(SSQueryOperator.AND, "AND ", true));
				}
			}
			goToStep(7);
		}
		
		private final void initComponents() {
			yes = new LeftCheckBox("Yes");
			no = new LeftCheckBox("No");
			english = new LeftCheckBox("AND / OR / NOT");
			symbolic = new LeftCheckBox("+ / -");
			partialFull = new LeftCheckBox("Yes");
			partialNot = new LeftCheckBox("No, it only supports: ");
			partialSelections = new JComboBox();
			// A two-row text area used as a multi-line label; getInterface gives it the
			// surrounding panel's background.
			partialLabel = new JTextArea("Some search services only support a subset " +
					"of boolean operators.\nDoes this search service support all of them?",
					2, 1);
			typeLabel = new LeftJLabel("Which of the two types of boolean operators does this search service " +
			"support?"); 
			topLabel = new LeftJLabel("Does the search service support boolean operands?");
		}
		
		public StepSix() {
			super("Every search service formats their queries differently. " +
					"Gemini needs to know about the specific formatting that this search " +
					"service uses so that it will be able to communicate with it intelligently. " +
					"Specifically, Gemini needs to know whether or not the search service can " +
					"process boolean expressions (queries that use AND, OR, and NOT, or sometimes " +
					"the + and - symbols, to describe relationships between keywords). " +
					"Answering this question correctly " +
					"for your search service is very important -- otherwise, Gemini will " +
					"never be able to communicate with the search service effectively.", 
					"6: Boolean Support", "Next");
			initComponents();
		}
	}
	
	private class StepSeven extends StepInterface {
		
		private LeftCheckBox yes, no;
		private LeftJLabel topLabel;
		
		public JComponent getInterface() {
			ButtonGroup bg = new ButtonGroup();
			bg.add(yes);
			bg.add(no);
			JPanel choiceArea = new JPanel();
			choiceArea.setLayout(new BoxLayout(choiceArea, BoxLayout.X_AXIS));
			choiceArea.setAlignmentX(LEFT_ALIGNMENT);
			Dimension indent = new Dimension(topLabel.getPreferredSize().width / 4, 1);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(yes);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(no);
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(topLabel);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(choiceArea);
			return area;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// Phrase quoting counts as supported only if "Yes" is selected; "No" or no answer both
			// record it as unsupported.
			SSQueryOperator quotes = SSQueryOperator.createQueryOperator(SSQueryOperator.QUOTE, "\"",
					yes.isSelected());
			ssQueryOperators.add(quotes);
			// The list is now complete with six operators and is handed to the spec as it stands.
			ssSpec.setQueryOperators(ssQueryOperators);
			goToStep(8);
		}
		
		private final void initComponents() {
			yes = new LeftCheckBox("Yes");
			no = new LeftCheckBox("No");
			topLabel = new LeftJLabel("Does the search service allow the use of double" +
					" quotes?");
		}
		
		public StepSeven() {
			super("Does the search service allow for the use of double quotes " +
					"to create phrases (like \"cat food\", for example)?  Answering " +
					"this is also very important to the overall success of the search service " +
					"description you are building.",
					"7: Phrases", "Next");
			initComponents();
		}
	}
	
	private class StepEight extends StepInterface {
		
		private LeftCheckBox yes, no;
		private LeftJLabel topLabel;
		
		public JComponent getInterface() {
			ButtonGroup bg = new ButtonGroup();
			bg.add(yes);
			bg.add(no);
			JPanel choiceArea = new JPanel();
			choiceArea.setLayout(new BoxLayout(choiceArea, BoxLayout.X_AXIS));
			choiceArea.setAlignmentX(LEFT_ALIGNMENT);
			Dimension indent = new Dimension(topLabel.getPreferredSize().width / 4, 1);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(yes);
			choiceArea.add(Box.createRigidArea(indent));
			choiceArea.add(no);
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(topLabel);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(choiceArea);
			return area;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// "No / Don't Know" and no answer both record false.
			ssSpec.setLinksOutside(yes.isSelected());
			goToStep(9);
		}
		
		private final void initComponents() {
			yes = new LeftCheckBox("Yes");
			no = new LeftCheckBox("No / Don't Know");
			topLabel = new LeftJLabel("Do the search service's results point to pages " +
					"outside of its domain?");
		}
		
		public StepEight() {
			super("When you use this search service, does its results lead to " +
					"pages outside of its site? For example, Google and other search " +
					"engines by and large deliver search results that point to " +
					"pages that are out on the web, while specialized services " +
					"like Pubmed and Lexis-Nexis usually provide results that " +
					"point to pages that they provide.", 
					"8: Search Result Target", "Next");
			initComponents();
		}
	}
	
	private class StepNine extends StepInterface {
		
		private LeftTextField entry;
		private JTextArea desc;
		private LeftTextField category;
		
		/**
		 * The category field is added only when GeminiRuntime.CONFIG is true. Its default text
		 * "Custom Services" is still saved when the field is hidden.
		 */
		public JComponent getInterface() {
			// description
			desc.setAlignmentX(LEFT_ALIGNMENT);
			desc.setLineWrap(true);
			desc.setWrapStyleWord(true);
			JPanel area = new JPanel();
			area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
			area.setAlignmentX(LEFT_ALIGNMENT);
			area.add(new LeftJLabel("Search service name:"));
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(entry);
			area.add(Box.createRigidArea(new Dimension(1, 5)));
			area.add(new LeftJLabel("Brief description:"));
			area.add(Box.createRigidArea(new Dimension(1, 3)));
			area.add(desc);
			area.add(Box.createHorizontalGlue());
			// category txt field
			if(GeminiRuntime.CONFIG) {
				area.add(category);
			}
			return area;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// check for illegal chars
			String name = entry.getText();
			// Rejects names that contain the platform file separator or any period, or that are
			// shorter than three characters. For example, "ab" and "my.svc" are refused.
			if(name.indexOf(com.jallavan.Runtime.getFileSeparator()) > -1 ||
					name.indexOf(".") > -1 || name.length() < 3) {
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"The search service's saved name must\n" +
						"be at least three characters long, and cannot contain\n" +
						"'" + com.jallavan.Runtime.getFileSeparator() + "'s " +
						"or periods.", "Invalid Search Service Name", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Creates the folder if it is missing, before it is listed for duplicates.
			if(!FileIO.CUSTOM_SERVICES_FOLDER.exists()) {
				FileIO.CUSTOM_SERVICES_FOLDER.mkdir();
			}
			String[] fs = FileIO.CUSTOM_SERVICES_FOLDER.list();
			for(int i = 0; i < fs.length; i++) {
				// An existing entry with the bare name or with the name plus ".svc" blocks the
				// save; the comparison is exact and case-sensitive.
				if(fs[i].equals(name) || fs[i].equals(name + ".svc")) {
					JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
							"A search service with that name already exists in your\n" +
							"custom search service directory. Please choose\n" +
							"another name.", "Invalid Search Service Name", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}
			ssSpec.setName(name);
			ssSpec.setCategory(category.getText());
			ssSpec.setDescription(desc.getText());
			// Records the save time in milliseconds since the epoch.
			ssSpec.setDateModified(System.currentTimeMillis());
			if(username != null) ssSpec.setAuthenticationParams(true, username, password);
			try {
				Document doc = XMLIO.createSearchServiceSpecDocument(ssSpec);
				// Writes the file as the chosen name plus ".svc" inside the custom services
				// folder.
				File svc = new File(FileIO.CUSTOM_SERVICES_FOLDER, name + ".svc");
				FileIO.writeXMLDocument(doc, svc);
			} catch(FileIOException e) {
				JOptionPane.showMessageDialog(GeminiClient.getGemini().getGPrefsDialog(),
						"A file I/O error occurred trying to save the new\n" +
						"search service to your custom search services folder.",
						"Error Saving Search Service", JOptionPane.WARNING_MESSAGE);
				// After a write failure the wizard stays on step nine so the user can try again;
				// the setters above are simply run again on the retry.
				return;
			}
			goToStep(10);
		}
		
		private final void initComponents() {
			entry = new LeftTextField(45);
			desc = new JTextArea(3, 5);
			category = new LeftTextField("Custom Services");
		}
		
		public StepNine() {
			super("Last step: You need to give the new search service a name, " +
					"and optionally, a description of what it is and what it is useful " +
					"for.", "9: Naming", "Finish");
			initComponents();
		}
	}
	
	private class StepTen extends StepInterface {
		/**
		 * The button reads "Start Over" here and resets the wizard to step one.
		 */
		public void actionPerformed(ActionEvent ae) {
			resetWizard();
		}
		public StepTen() {
			super("Congratulations, you have created a search service! It should " +
					"appear in the 'Custom' category in the search services section " +
					"of the Gemini query interface from this point forward.", "10: Finished!",
					"Start Over");
		}
	}
	
	
	/**
	 * AddressData subclass that keeps a reference to the panel that created it.
	 */
	static class WizardAddressData extends AddressData {
		
		final SSWizardPanel wizard;
		
		/**
		 * Re-declares setSearchService as public and simply delegates to AddressData.
		 */
		public void setSearchService(boolean b) {
			super.setSearchService(b);
		}
	
		public WizardAddressData(SSWizardPanel panel, String s) 
			throws MalformedURLException {
			// The superclass constructor parses the string and throws MalformedURLException when
			// it is not a valid URL.
			super(s);
			this.wizard = panel;
		}
	}
	
	public SSWizardPanel(String title) {
		super(title);
		// Widgets must exist first, since the timer, resetWizard and buildUI all use them.
		initComponents();
		flashTimer = new FlashTimer(SSWizardPanel.this, 600, progressFlasher);
		// Keeps blinking until stop is called.
		flashTimer.setRepeats(true);
		// Shows step one and clears state; serverThread is still null here, so no server is
		// halted. This runs before buildUI, so the step interface is already in the holder when
		// the holder is placed.
		resetWizard();
		buildUI();
		setBorder(BorderFactory.createTitledBorder("Gemini UDS Search Service Wizard"));
	}
}
