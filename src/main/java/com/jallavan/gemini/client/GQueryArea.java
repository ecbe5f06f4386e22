/*
 * Builds the query-entry panel: keyword fields, content-type and search-service checkbox trees,
 * crawling options, user seed addresses and Start/Stop buttons. It turns those controls into a
 * RawQueryProperties and hands it to the client's startSearch. startQuery checks the input in a
 * fixed order, shows a warning dialog and returns at the first failure, and fills and submits the
 * properties only when every check passes. setSearch and reset work the other way, loading a saved
 * query or the defaults, and use doClick so the checkbox and radio listeners keep dependent
 * controls enabled or disabled in step. The nested UIController keeps a static registry of
 * optional sections that are swapped with placeholders when the interface switches between
 * standard and advanced modes, and the constructor must call the area builders in an order where
 * each builder finds the fields it reads already set.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.ContentTypeSpec;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.GeminiRuntime;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.Query;
import com.jallavan.gemini.QueryActionEvent;
import com.jallavan.gemini.QueryActionListener;
import com.jallavan.gemini.RawQueryProperties;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.SearchServiceSpec;
import com.jallavan.gemini.Specification;
import com.jallavan.gemini.XMLIO;
import com.jallavan.gemini.evaluation.Evaluator;
import com.jallavan.gemini.evaluation.InputVerification;
import com.jallavan.gemini.evaluation.ParseException;
import com.jallavan.gemini.evaluation.ParseTree;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Swing panel that both collects query input and listens for query lifecycle events; queryEnded
 * greys out the Stop button, while queryStarted does nothing.
 */
public class GQueryArea extends JPanel implements QueryActionListener {

    /**
     * Text field for the evaluator's first input. startQuery refuses it when shorter than two
     * characters, and by default its text is also what search services receive.
     */
    private LeftTextField primaryKeywords;
    /**
     * Second evaluator input; startQuery applies no length check of its own here, so only the
     * evaluator's verifyInputTwo decides whether it is acceptable.
     */
    private LeftTextField preferredKeywords;
    /**
     * Holds one of the two KEYWORDS_ strings; KEYWORDS_ALL_RESULTS maps to
     * setRequirePrimaryKeywords(true) and any other selection to false.
     */
    private JComboBox requireKeywords;
    
    /**
     * Label texts come from the current evaluator and are reused in dialogs, tooltips, radio
     * captions and help text, so they must exist before the seed settings area is built.
     */
    private LeftJLabel primaryLabel;
    private LeftJLabel preferredLabel;

    /**
     * Content-type tree whose root node holds a ContentServiceCheckBox wrapping NTCroot;
     * refreshAllTrees replaces the whole tree object, not just its model.
     */
    JTree ntcTree;
    /**
     * Built-in and custom content-type folders; buildContentServiceTree lists the custom folder's
     * entries before the built-in ones.
     */
    ContentBearingFile NTCroot = new ContentBearingFile(FileIO.CONTENT_TYPES_FOLDER);
    ContentBearingFile NTCcustom = new ContentBearingFile(FileIO.CUSTOM_CONTENT_TYPES_FOLDER);
    
    /**
     * Checked means crawling is on. Its listener flips the two combo boxes' enabled state rather
     * than copying its own state, so they stay aligned only while every change goes through a
     * click.
     */
    private LeftCheckBox crawlChoice;
    /**
     * Both combos hold numeric strings plus a trailing 'Other...' entry; startQuery parses
     * whatever item is selected with Integer.parseInt.
     */
    private JComboBox iterationCount;
    private JComboBox pagesPerIter;

    /**
     * Gates search-service use: when unchecked, no services are collected. formNodeTree also sets
     * it as the overlord box of every search-service checkbox, so it must exist before seTree is
     * built.
     */
    private LeftCheckBox accessEngines;

    /**
     * Radio pair choosing which text goes to search services; their listeners write
     * usePrimaryKeywords and enable or disable otherKeywords.
     */
    private JRadioButton primaryRadio;
    private JRadioButton othersRadio;
    /**
     * True when search services get the primary keywords, false when they get otherKeywords; only
     * the two radio listeners change it.
     */
    private boolean usePrimaryKeywords = true;
    
    /**
     * Alternative search-service terms. startQuery refuses them if they contain a regular
     * expression, and requires them to be non-empty whenever usePrimaryKeywords is false.
     */
    private LeftTextField otherKeywords;
    
    /**
     * Search-service tree, rebuilt like ntcTree by refreshAllTrees; its selected leaves become the
     * query's search services.
     */
    JTree seTree;
    ContentBearingFile SEroot = new ContentBearingFile(FileIO.SERVICES_FOLDER);
    ContentBearingFile SEcustom = new ContentBearingFile(FileIO.CUSTOM_SERVICES_FOLDER);

	/**
	 * Checkbox whose listener enables userSeeds; its state is passed with the seeds text to
	 * setUserSpecifiedSeeds.
	 */
	private LeftCheckBox userProvidedSeeds;
    /**
     * Seed URLs, one per line, disabled until userProvidedSeeds is checked.
     */
    private JTextArea userSeeds;
    
    /**
     * Stop button, enabled only after startSearch succeeds, and disabled again when it is pressed
     * or when queryEnded arrives.
     */
    private JButton cancelButton;

    private final String BANDWIDTH_MINIMUM = "Minimum";
    private final String BANDWIDTH_INTERMEDIATE = "Intermediate";
    private final String BANDWIDTH_MAXIMUM = "Maximum";

    /**
     * Exact strings shown in requireKeywords; startQuery compares against them and setSearch
     * selects by them, so editing one changes both the display and the mapping.
     */
    private final String KEYWORDS_ALL_RESULTS = "All results";
    private final String KEYWORDS_SEEDS_ONLY = "Search service results only";

    /**
     * Reads every control and checks it in a fixed order, stopping at the first problem with a
     * warning dialog. Only when all checks pass does it hand a filled RawQueryProperties to
     * startSearch, increment the search counter and enable Stop. Called by the Start button and by
     * Enter in any keyword field.
     */
    void startQuery() {
        // Trial limit: unless registration is PAID, the fourth and later searches in one run are
        // refused, because SEARCH_COUNT is incremented after each started search; after three
        // starts the count is 3 and this check fires.
        if (GeminiRuntime.SEARCH_COUNT >= 3 && GeminiClient.REG_TYPE != RegistrationHandler.Registration.PAID) {
            JOptionPane.showMessageDialog(
                    this,
                    "You are currently using a trial version of Gemini UDS,\n" +
                    "which limits the number of searches you may perform\n" +
                    "each time you run Gemini UDS to three. You can remove this\n" +
                    "and the other trial version limitations by purchasing a\n" +
                    "key to unlock your Gemini UDS application at\n" +
                    "Acmesoft's online store: (http://www.acmesoft.example)",
                    "Trial Version Limitation",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        // Texts are read once here, and the same snapshots are used for every later check and
        // stored in the properties.
        String primaryStr = primaryKeywords.getText();
        String preferredStr = preferredKeywords.getText();
        String otherStr = otherKeywords.getText();
        // Length only, not content: an empty field or a single character such as 'a' is refused,
        // while 'ab' goes on to the evaluator's own checks.
        if (primaryStr.length() < 2) {
            JOptionPane.showMessageDialog(
                    this,
                    "You must enter query terms in the " + primaryLabel.getText() + " area.",
                    "Invalid Input",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        
        GeminiClient g = GeminiClient.getGemini();
        
        // A running search must end before a new one starts. Only a No answer keeps it; any other
        // answer, including closing the dialog, cancels it right away, before the remaining checks
        // run.
        if (g.isSearchRunning()) {
            int choice = JOptionPane.showConfirmDialog(g.getGMainFrame(),
                    "A query is currently being processed.\n" +
                    "Starting a new query will halt the current processing.\n" + 
                    "Are you sure you'd like to do this?", "Confirm New Query",
                    JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.NO_OPTION) {
                return;
            }
            g.cancelSearch();
        }
        
        // The evaluator is taken from the preferences at this moment; its name is stored in the
        // properties further down.
        Evaluator eval = GPreferences.getCurrentEvaluator();
        
        // promptForSave returning false stops the start; this check runs after any running search
        // has already been cancelled.
        if (!g.getGMainFrame().promptForSave()) {
            return;
        }
        
        // Both inputs are verified before either result is examined, and the first field's error
        // is reported ahead of the second's.
        InputVerification ver1 = eval.verifyInputOne(primaryStr);
        InputVerification ver2 = eval.verifyInputTwo(preferredStr);
        
        // getMessage carries the evaluator's suggested valid form, shown verbatim in the dialog.
        if (!ver1.isValidInput()) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(0, "1st query string was NOT valid:  " + ver1.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    "The query terms in " + primaryLabel.getText() +
                    " are not formatted properly.\n" +
                    "If you are using a custom evaluation plugin, please consult its documentation\n" +
                    "to determine what it considers a valid query.\n\n" +
                    "Here is a suggestion for a valid query:\n\n" + ver1.getMessage(),
                    "Invalid Input",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        } else {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(0, "1st query string was valid");
        }
        if (!ver2.isValidInput()) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(0, "2nd query string was NOT valid:  " + ver2.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    "The query terms in " + preferredLabel.getText() +
                    " are not formatted properly.\n" +
                    "If you are using a custom evaluation plugin, please consult its documentation\n" +
                    "to determine what it considers a valid query.\n\n" +
                    "Here is a suggestion for a valid query:\n\n" + ver2.getMessage(),
                    "Invalid Input",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        
        // The properties are filled step by step from here on; any later failure returns and the
        // partly filled object is simply dropped.
        RawQueryProperties props = new RawQueryProperties();
        
        props.setPrimaryKeywords(primaryStr);

        props.setPreferredKeywords(preferredStr);
        
        // Any selection other than KEYWORDS_ALL_RESULTS, which here can only be
        // KEYWORDS_SEEDS_ONLY, turns the requirement off.
        String temp = (String)requireKeywords.getSelectedItem();
        if (temp.equals(KEYWORDS_ALL_RESULTS)) {
            props.setRequirePrimaryKeywords(true);
        } else {
            props.setRequirePrimaryKeywords(false);
        }
        
        int iterNum;
        int iterPageNum;
        
        // Both combos are parsed together. If either shows a non-number such as 'Other...',
        // parseInt throws and the query is refused with an internal-error dialog.
        try {
            iterNum = Integer.parseInt(iterationCount.getSelectedItem().toString());
            iterPageNum = Integer.parseInt(pagesPerIter.getSelectedItem().toString());
        } catch (NumberFormatException e) {
            if (com.jallavan.Runtime.DEBUG)
                e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    "An internal Gemini error has prevented your\n" +
                    "query from being started.",
                    "Internal Gemini Error",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        
        // Second trial limit, applied only when crawling is on: without a PAID registration, more
        // than four iterations (for example 5, or a custom 12) is refused; with crawling off, any
        // count passes.
        if (iterNum > 4 && crawlChoice.isSelected() && GeminiClient.REG_TYPE != RegistrationHandler.Registration.PAID) {
            JOptionPane.showMessageDialog(
                    this,
                    "You are currently using a trial version of Gemini UDS,\n" +
                    "which limits you to using a maximum of four iterations\n" +
                    "within the Localized Webcrawling process. You can remove\n" +
                    "this and the other trial version limitations by purchasing\n" +
                    "a key to unlock your Gemini UDS application through\n" +
                    "Acmesoft's online store: http://www.acmesoft.example",
                    "Trial Version Limitation",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        
        // Iteration counts are stored even when crawling is off, together with the on/off flag.
        props.setCrawlingProperties(
                crawlChoice.isSelected(),
                iterNum,
                iterPageNum
                );
        
        //test otherStr (Other Keywords field) for regular expressions
        if (otherStr.length() > 0) {
            // Other Keywords are sent to services as they are, so they must parse and contain no
            // regex terms; a parse failure and a regex each get their own dialog.
            try {
                ParseTree tree = ParseTree.createParseTree(otherStr);
                if (tree.getRegex().size() > 0) {
                    JOptionPane.showMessageDialog(this,
                            "The 'Other Keywords' input field may not contain any\n" +
                            "regular expressions, as virtually no search services\n" +
                            "support them.", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } catch (ParseException e) {
                if (com.jallavan.Runtime.DEBUG)
                    e.printStackTrace();
                JOptionPane.showMessageDialog(
                        this,
                        "The terms in the 'Other Keywords' input area are formatted improperly.",
                        "Invalid Input",
                        JOptionPane.WARNING_MESSAGE
                        );
                return;
            }
        }
        
        //test primaryStr (Primary Keywords field) for regexp
        try {
            // Primary terms may hold regexes for evaluation, but then services need separate
            // terms. The query is refused only when a regex is present, Other Keywords is empty
            // and services are checked. The hint about the Advanced Interface is appended only in
            // standard mode, where that field is hidden.
            ParseTree pt = ParseTree.createParseTree(primaryStr);
            if (pt.getRegex().size() > 0 && otherStr.length() == 0 && accessEngines.isSelected()) {
                JOptionPane.showMessageDialog(
                        this,
                        "Because virtually no search services support regular expressions,\n" +
                        "you must provide separate search terms in the 'Other Keywords'\n" +
                        "input area for submission to your selected search services." +
                        (UIController.isShowingOptionalComponents() ?
                        ""
                                :
                        "\n\nThe 'Other Keywords' input is available only in the Advanced\n" +
                        "Interface, which can be enabled through the Query menu."
                        ),
                        "Invalid Input",
                        JOptionPane.WARNING_MESSAGE
                        );
                return;
            }
        } catch (ParseException e) {
            if (com.jallavan.Runtime.DEBUG)
                e.printStackTrace();
                return;
        }
        
        // selectedServices stays an empty list when Access Search Services is unchecked, so the
        // later size checks treat that case as having no services.
        TreeModel tm = seTree.getModel();
        ArrayList selectedServices = new ArrayList();
        if (accessEngines.isSelected())
            selectedServices = getSelectedContentServices(tm);
        
        // Checked even when services are off: if the Other Keywords radio is chosen and that field
        // is empty, the query is always refused.
        if (!usePrimaryKeywords && otherStr.length() == 0) {
            JOptionPane.showMessageDialog(this,
                    "You opted to use the 'Other Keywords' field as the basis\n" +
                    "for Gemini UDS' contact with the selected search services,\n" +
                    "but that field is empty. Please either input appropriate\n" +
                    "search terms into the 'Other Keywords' field, or select\n" +
                    "the " + primaryLabel.getText() + " field instead.",
                    "Incomplete Input",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Services count as enabled only when the box is checked and at least one leaf is
        // selected. setSearchServicesProperties can throw ParseException, which is reported
        // against whichever field usePrimaryKeywords picks.
        try {
            boolean servicesEnabled = false;
            if (accessEngines.isSelected() && selectedServices.size() > 0)
                servicesEnabled = true;
            props.setSearchServicesProperties(
                    servicesEnabled,
                    usePrimaryKeywords,
                    otherStr
                    );
        } catch (ParseException e) {
            if (com.jallavan.Runtime.DEBUG)
                e.printStackTrace();
            String m;
            if (usePrimaryKeywords)
                m = primaryLabel.getText();
            else
                m = "Other Keywords";
            JOptionPane.showMessageDialog(this,
                    "The terms in the " + m + " input area are formatted improperly.",
                    "Invalid Input",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        int userSeedCount;
        
        // setUserSpecifiedSeeds returns how many seeds it accepted; that count decides below
        // whether a query without services may start.
        try {
            userSeedCount = props.setUserSpecifiedSeeds(
                    userProvidedSeeds.isSelected(),
                    userSeeds.getText()
                    );
        } catch (MalformedURLException e) {
            // A single malformed line refuses the whole query; nothing has been started yet, and
            // the properties object is discarded.
            JOptionPane.showMessageDialog(
                    this,
                    "One of the seed addresses you entered is not\n" +
                    "formatted properly. Each address enter in that area must\n" +
                    "be a proper URL, i.e. 'http://myhost.com/home/'.",
                    "Improper Input",
                    JOptionPane.WARNING_MESSAGE
                    );
            return;
        }
        
        //This actually gets the name of the evaluator which will be used.
        props.setEvaluatorName(GPreferences.getCurrentEvaluator().getName());
        
        //manage ContentTypes
        
        tm = ntcTree.getModel();
        // Content types come from ntcTree through the same root-checkbox walk used for services;
        // tm is reused for the second tree.
        props.setSelectedContentTypes(getSelectedContentServices(tm));
        
        // Same list object that the start condition below tests; it is empty whenever services are
        // unchecked.
        props.setSelectedSearchServices(selectedServices);

        //if we're accessing search services and we have some selected, or if
        //we have user-provided seeds, start the search
        if ((accessEngines.isSelected() && selectedServices.size() != 0) || userSeedCount != 0) {
            //if there are user-provided seeds but no search services, crawling
            //is required since the query won't register any hits otherwise
            if (selectedServices.size() == 0 && !crawlChoice.isSelected()) {
                // Reached when seeds were given but no services are selected. For example,
                // services unchecked, two seeds accepted and crawling off lands here; turning
                // crawling on lets the same input start.
                JOptionPane.showMessageDialog(this,
                        "Localized Webcrawling must be enabled for any query\n" +
                        "that includes seed addresses but no search services.\n\n" +
                        "Please either enable Localized Webcrawling, or select\n" +
                        "a set of search services to access.",
                        "Query Requires Localized Webcrawling",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // startSearch reports an evaluator that failed to initialise with
            // IllegalStateException; in that case the counter is not incremented and Stop stays
            // disabled.
            try {
            	g.startSearch(props);
            } catch (IllegalStateException e) {
                JOptionPane.showMessageDialog(this,
                        "The Evaluator plugin you have selected did not initialize properly.\n" +
                        "Please try again, and/or contact the maker\n" +
                        "of your current plugin for assistance.",
                        "Evaluator Plugin Error",
                        JOptionPane.WARNING_MESSAGE);
            	return;
            }
            // Counted only after a successful start; this is the value the trial check at the top
            // reads.
            GeminiRuntime.SEARCH_COUNT++;
            // Stop becomes usable only here, once a search has actually started.
            cancelButton.setEnabled(true);
        } else {
            //else tell them they need SEs or user provided seeds
            JOptionPane.showMessageDialog(
                    this,
                    "You must specify at least one search service or\n" +
                    "at least one valid seed address to start a query.",
                    "Incomplete Input",
                    JOptionPane.WARNING_MESSAGE
                    );
        }
    }

    /** Updates the GUI to appear in the standard (simple) mode. */ 
    void showStandardUI() {
        // Switching to standard mode also runs reset, so every input, including those in the
        // now-hidden sections, goes back to its default.
        UIController.hideAllOptionalComponents();
        reset();
    }
    
    /** Updates the GUI to appear in the advanced mode. */ 
    void showAdvancedUI() {
        // Optional sections are swapped in first; the frame is then revalidated and resized by
        // packSmartly so the larger layout fits.
        UIController.showAllOptionalComponents();
        GMainFrame f = GeminiClient.getGemini().getGMainFrame();
        f.revalidate();
        f.packSmartly(false);
    }
    
    /**
     * Uses doClick rather than setSelected so the checkbox listener enables the text area; an
     * already checked box is left alone, because a click would uncheck it.
     */
    void setSeeds(String s) {
        userSeeds.setText(s);
        if (!userProvidedSeeds.isSelected())
            userProvidedSeeds.doClick();
    }
    
    /**
     * Nothing to do when a query starts; startQuery enables Stop itself.
     */
    public void queryStarted(QueryActionEvent e) {
        
    }

    /** Greys out Stop Query once a search ends, on the event thread. */
    public void queryEnded(QueryActionEvent e) {
        // The event may arrive on any thread: the change runs directly when already on the event
        // thread and is queued with invokeLater otherwise.
        Runnable disable = new Runnable() {
            public final void run() {
                cancelButton.setEnabled(false);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            disable.run();
        else
            SwingUtilities.invokeLater(disable);
    }
    
    /**
     * Restores the defaults later on the event thread: empty keywords, no content types, default
     * services from preferences, all results required, crawling on with 4 iterations of 5 pages,
     * services on with the primary keywords, and no seeds. Checkboxes change through doClick so
     * their listeners update dependent controls.
     */
    void reset() {
        SwingUtilities.invokeLater(
        		new Runnable() {
                    public final void run() {
                        //reset all
                        primaryKeywords.setText("");
                        preferredKeywords.setText("");
                        
                        //content
                        updateSelectionTree(ntcTree, new String[0]);
                        
                        //search engines
                        resetSearchServiceSelections();
                        
                        //searching
                        requireKeywords.setSelectedItem(KEYWORDS_ALL_RESULTS);
                        // Clicked only when unchecked, because clicking a checked box would turn
                        // crawling off and flip the combos' enabled state.
                        if (crawlChoice.isSelected())
                        	;
                        else
                        	crawlChoice.doClick();
                        // Both values are built-in items ('4' in iterationCount, '5' in
                        // pagesPerIter), so plain selection works.
                        iterationCount.setSelectedItem("4");
                        pagesPerIter.setSelectedItem("5");
                        
                        //accessing: doClick, so its listener enables the radios and the tree
                        if (!accessEngines.isSelected())
                        	accessEngines.doClick();
                        
                        //Other
                        primaryRadio.doClick();
                        // The primary radio click above already set usePrimaryKeywords and
                        // disabled this field, since services are checked by this point.
                        otherKeywords.setText("");
                        
                        // Unchecking through doClick also makes the listener disable userSeeds
                        // before the field is emptied.
                        if (userProvidedSeeds.isSelected())
                            userProvidedSeeds.doClick();
                        userSeeds.setText("");
                    }
        		});
    }

    /**
     * Loads a saved Search back into the controls, the reverse of startQuery; a null search is
     * only logged. Toggles are clicked only when their state differs from the saved one, so each
     * listener fires once and dependent controls follow.
     */
    void setSearch(Search s) {
        if (s == null) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(4, "null search object passed into setSearch in the query Area.");
            return;
        }
        Query q = s.getQuery();
        
        primaryKeywords.setText(q.getPrimaryString());
        if (com.jallavan.Runtime.DEBUG)
            Logger.log(0, "primary: " + q.getPrimaryString() + " secondary: " + q.getPreferredString());
        preferredKeywords.setText(q.getPreferredString());
        // didUserRequirePrimaries maps back to the two combo strings, mirroring the mapping in
        // startQuery.
        if (q.didUserRequirePrimaries()) {
            requireKeywords.setSelectedItem(KEYWORDS_ALL_RESULTS);
        } else {
            requireKeywords.setSelectedItem(KEYWORDS_SEEDS_ONLY);
        }
        
        // crawlChoice's listener flips the combos, so clicking only on a mismatch keeps them
        // enabled exactly when crawling is on.
        boolean state = crawlChoice.isSelected();
        if (state != q.didUserRequireCrawling())
            crawlChoice.doClick();
        
        // Saved counts may be values missing from the lists, such as a custom 12; setComboBoxValue
        // adds those before selecting them.
        setComboBoxValue(iterationCount, new Integer(q.getCrawlIterations()).toString());
        setComboBoxValue(pagesPerIter, new Integer(q.getPagesPerCrawlIteration()).toString());
        
        // Content types are matched by name: each ContentTypeSpec's getName is compared with the
        // tree checkbox labels in updateSelectionTree.
        ContentTypeSpec[] res = (ContentTypeSpec[])q.getContentTypesArray().toArray(new ContentTypeSpec[q.getContentTypesArray().size()]);
        String[] resstr = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            resstr[i] = res[i].getName();
        }
        updateSelectionTree(ntcTree, resstr);
        // Repaint after the selection change so the tree cells are drawn again with the new
        // states.
        ntcTree.repaint();
        
        List services = q.getSearchServiceNames();
        if (com.jallavan.Runtime.DEBUG)
            Logger.log(0, services.size());
        // Service names are applied to seTree before the access box is set, so the tree's
        // selection is set whether or not services end up enabled.
        resstr = (String[])services.toArray(new String[services.size()]);
        updateSelectionTree(seTree, resstr);
        seTree.repaint();
        
        //access engines
        state = accessEngines.isSelected();
        if (state != q.didUserReqSearchServices())
            accessEngines.doClick();
        
        // The radio clicks run their listeners, setting usePrimaryKeywords and the field's enabled
        // state, before the field's text is written.
        if (q.didUserSpecifySSKeywords()) {
            othersRadio.doClick();
            otherKeywords.setText(q.getOtherString());
        } else {
            primaryRadio.doClick();
            otherKeywords.setText("");
        }
        
        // Same pattern as the other toggles: a click only on mismatch, so the listener enables or
        // disables userSeeds to match.
        state = userProvidedSeeds.isSelected();
        if (com.jallavan.Runtime.DEBUG)
            Logger.log(0, "User provided seeds: " + q.didUserProvideSeeds());
        if (state != q.didUserProvideSeeds())
            userProvidedSeeds.doClick();
        
        // Each saved seed is followed by a newline, so two URLs a and b become "a\nb\n", and no
        // seeds give an empty area.
        ArrayList uSeeds = new ArrayList(q.getUserSeedURLs());
        String string = "";
        int size = uSeeds.size();
        for (int i = 0; i < size; i++) {
            string += ((String)uSeeds.get(i)) + '\n';
        }
        userSeeds.setText(string);
    }
    
    /**
     * Selects savedValue if an item equals it; otherwise inserts it just before the last item,
     * which in these combos is 'Other...', and selects it. For example, iterationCount has 11
     * items, so saving '12' inserts at index 10 and moves 'Other...' to index 11. Items are cast
     * to String, so every item must be a String.
     */
    private final void setComboBoxValue(JComboBox target, String savedValue) {
        int comboCount = target.getItemCount();
        boolean found = false;
        for (int i = 0; i < comboCount; i++) {
            if (((String)target.getItemAt(i)).equals(savedValue)) {
                target.setSelectedItem(savedValue);
                found = true;
                break;
            }
        }
        if (!found) {
            target.insertItemAt(savedValue, comboCount - 1);
            target.setSelectedItem(savedValue);
        }
    }
    
    /**
     * Shared by both trees: the root node's user object must be a ContentServiceCheckBox, whose
     * buildTrueCheckBoxes fills the list. startQuery passes the result straight into the
     * properties as content types or search services.
     */
    public static ArrayList getSelectedContentServices(TreeModel tm) {
        ContentServiceCheckBox root = (ContentServiceCheckBox)(
        		(DefaultMutableTreeNode)tm.getRoot()).getUserObject();
        ArrayList selectedFiles = new ArrayList();
        root.buildTrueCheckBoxes(selectedFiles);
        return selectedFiles;
    }
    
    /**
     * Works like getSelectedContentServices but collects through getTrueCheckBoxes and returns the
     * entries as a String array; the array conversion needs every collected entry to be a String.
     */
    protected String[] getSelectedCheckBoxNames(TreeModel tm) {
        ContentServiceCheckBox root = (ContentServiceCheckBox)(
        		(DefaultMutableTreeNode)tm.getRoot()).getUserObject();
        ArrayList list = new ArrayList();
        root.getTrueCheckBoxes(list);
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Null disables the primary field and shows '(disabled)'; a longer label is cut to its first
     * 50 characters, so a 60-character label keeps characters 0 to 49. enable and disable are the
     * older Component forms of setEnabled(true) and setEnabled(false).
     */
    public void setPrimaryLabel(String txt) {
        if (txt == null) {
            primaryLabel.setText("(disabled)");
            primaryKeywords.disable();
        } else if (txt.length() > 50) {
            primaryLabel.setText(txt.substring(0, 50));
            primaryKeywords.enable();
        } else {
            primaryLabel.setText(txt);
            primaryKeywords.enable();
        }
        
    }

    /**
     * Same rules as setPrimaryLabel, applied to the preferred field and its label.
     */
    public void setPreferredLabel(String txt) {
        if (txt == null) {
            preferredLabel.setText("(disabled)");
            preferredKeywords.disable();
        } else if (txt.length() > 50) {
            preferredLabel.setText(txt.substring(0, 50));
            preferredKeywords.enable();
        } else {
            preferredLabel.setText(txt);
            preferredKeywords.enable();
        }
    }
    
    /**
     * Stop is created disabled and kept in cancelButton so that startQuery and queryEnded can
     * change it; the leading glue pushes both buttons to the right edge.
     */
    private final JPanel getStartArea() {
        
        JButton startButton = new JButton("Start Query");
        startButton.setAlignmentX(RIGHT_ALIGNMENT);
        startButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                startQuery();
            }
        });
        cancelButton = new JButton("Stop Query");
        cancelButton.setAlignmentX(RIGHT_ALIGNMENT);
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Cancels and greys itself at once, without waiting for queryEnded.
                GeminiClient.getGemini().cancelSearch();
                cancelButton.setEnabled(false);
            }
        });
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.X_AXIS));
        area.setAlignmentX(LEFT_ALIGNMENT);
        area.add(Box.createHorizontalGlue());
        area.add(cancelButton);
        area.add(Box.createRigidArea(new Dimension(5, 1)));
        area.add(startButton);
        return area;
    }
    
    private final JPanel getGeneralOptionsArea() {
       JPanel area = new JPanel();
        return area;
    }

    /**
     * Builds the seed-source section: services checkbox, optional radio pair and Other Keywords
     * field, the service tree, and the optional user-seed controls. It reads primaryLabel, so
     * getKeywordArea must already have run, and it creates accessEngines before getSEArea builds
     * the tree that links to it.
     */
    private final JPanel getSeedSettingsArea() {
        
        JPanel primaryBox = new JPanel();
        primaryBox.setLayout(new BoxLayout(primaryBox, BoxLayout.X_AXIS));
        primaryBox.setAlignmentX(LEFT_ALIGNMENT);
        JPanel otherBox = new JPanel();
        otherBox.setLayout(new BoxLayout(otherBox, BoxLayout.X_AXIS));
        otherBox.setAlignmentX(LEFT_ALIGNMENT);

        // Radio captions and tooltips copy the primary label's text at build time; a later
        // setPrimaryLabel call does not change them.
        primaryRadio = new JRadioButton("Using " + primaryLabel.getText(), usePrimaryKeywords);
        primaryRadio.setToolTipText("Select this to query search services with " + primaryLabel.getText());
        othersRadio = new JRadioButton("Using other keywords:", !usePrimaryKeywords);
        othersRadio.setToolTipText("Select this to query search services with your 'Other Keywords' below.");
        primaryRadio.setAlignmentX(LEFT_ALIGNMENT);
        othersRadio.setAlignmentX(LEFT_ALIGNMENT);
        // Choosing primary mode always sets the flag, but greys the other field only while
        // services are checked.
        primaryRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                usePrimaryKeywords = true;
                if (accessEngines.isSelected())
                    otherKeywords.setEnabled(false);
            }
        });
        // Others mode sets the flag and enables the field unconditionally.
        othersRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                usePrimaryKeywords = false;
                otherKeywords.setEnabled(true);
            }
        });
        ButtonGroup bg = new ButtonGroup();
        bg.add(primaryRadio);
        bg.add(othersRadio);
        primaryBox.add(Box.createRigidArea(new Dimension(15, 1)));
        primaryBox.add(primaryRadio);
        otherBox.add(Box.createRigidArea(new Dimension(15, 1)));
        otherBox.add(othersRadio);
        otherBox.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(otherBox, "'Other Keywords'",
                "By default, Gemini queries the search services you've selected using " +
                "the terms you've entered in the " + primaryLabel.getText()
                + " field. However, there are circumstances where querying the " +
                "selected search services using a completely different set of " +
                "keywords is very beneficial.\n\n" +
                "For example, if you are searching for information about a particular " +
                "chemical compound, it is very possible that most search services " +
                "will not index the compound's proper name, therefore making it " +
                "impossible to retrieve any seed addresses from those services at all. " +
                "(This is obviously not true for specialized search services; in such cases, " +
                "those that are focussed on the field of chemistry [for example] would " +
                "index very specific terms related to chemistry data and information, " +
                "making them much better suited to handling specific and specialized " +
                "queries.)\n\n" +
                "However, if you enter the compound's name in the " +
                primaryLabel.getText() + " field and enter less specific keywords related " +
                "to that compound in the 'Other Keywords' field for submission to " +
                "the selected search services, it is much more likely that the " +
                "services will return somewhat relevant URL's that Gemini will evaluate" +
                " using the more specific keywords you entered in the " +
                primaryLabel.getText() + " field.\n\n" +
                "This and similar strategies enable a great deal of flexibility and " +
                "very significant potential time savings due to the inadequate nature " +
                "of most search services when used to search for very specific or very " +
                "obscure information.");
        otherKeywords = new LeftTextField(20);
        otherKeywords.setToolTipText("Enter search terms here to send to search services IF you've selected 'Using other keywords' above.");
        GFrame.registerTextComponent(otherKeywords);
        // Width is capped at 400 and height at the preferred height, so BoxLayout does not stretch
        // the field.
        otherKeywords.setMaximumSize(new Dimension(400, (int)otherKeywords.getPreferredSize().getHeight()));
        otherKeywords.setEnabled(!usePrimaryKeywords);
        // Enter typed here also starts a query.
        otherKeywords.addKeyListener(new ReturnStartQueryListener(this));
        
        JPanel otherKeyBox = new JPanel();
        otherKeyBox.setLayout(new BoxLayout(otherKeyBox, BoxLayout.X_AXIS));
        otherKeyBox.setAlignmentX(LEFT_ALIGNMENT);
        otherKeyBox.add(Box.createRigidArea(new Dimension(30, 1)));
        otherKeyBox.add(otherKeywords);
        
        // Created checked; the radios and tree start enabled to match, and otherKeywords starts
        // enabled only in others mode.
        accessEngines = new LeftCheckBox("Access Search Services", true);
        accessEngines.setToolTipText("Click to enable or disable accessing search services.");
        // The services box drives the radios and the tree; the other field follows it only in
        // others mode, because in primary mode it stays disabled either way.
        accessEngines.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                boolean checked = ((LeftCheckBox)e.getSource()).isSelected();
                primaryRadio.setEnabled(checked);
                othersRadio.setEnabled(checked);
                if (!usePrimaryKeywords)
                    otherKeywords.setEnabled(checked);
                seTree.setEnabled(checked);
            }
        });
        JPanel accessBox = new JPanel();
        accessBox.setLayout(new BoxLayout(accessBox, BoxLayout.X_AXIS));
        accessBox.setAlignmentX(LEFT_ALIGNMENT);
        accessBox.add(accessEngines);
        accessBox.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(accessBox, "Accessing Search Services",
                "A search service is any web-enabled service that provides search functionality " +
                "to its users. Examples of search services include general, public search engines " +
                "like Google and Altavista, more specialized search engines like Galaxy and About.com, " +
                "'special collections' services like Lexis-Nexis, Ovid, PsycInfo, and ERIC, and even " +
                "a private database that you might have access to that provides search functionality " +
                "through a web interface.\n\n" +
                "Gemini will extract search result URLs from each search service you select, and use " +
                "those URLs as Seed Addresses -- URLs that serve as starting points for the Localized " +
                "Webcrawling process.\n\nGemini allows you to access and query any and all of these " +
                "search services simultaneously. This is similar to metasearch sites like Metacrawler " +
                "and Dogpile; however, Gemini can access 'special collections' and private databases " +
                "that metasearch sites simply cannot interact with. To support this, Gemini can learn " +
                "how to access and query search services; you can access this functionality in the " +
                "Search Service Wizard panel of Gemini's preferences.");
        
        JPanel otherKeywordsCtrls = new JPanel();
        otherKeywordsCtrls.setLayout(new BoxLayout(otherKeywordsCtrls, BoxLayout.Y_AXIS));
        otherKeywordsCtrls.setAlignmentX(LEFT_ALIGNMENT);
        otherKeywordsCtrls.add(primaryBox);
        otherKeywordsCtrls.add(otherBox);
        otherKeywordsCtrls.add(otherKeyBox);
        JPanel optionalOtherKeyArea = new JPanel();
        optionalOtherKeyArea.setLayout(new BoxLayout(optionalOtherKeyArea, BoxLayout.X_AXIS));
        optionalOtherKeyArea.setAlignmentX(LEFT_ALIGNMENT);
        // In advanced mode the radio pair and field go into optionalOtherKeyArea; in standard mode
        // an empty label stands in. The exception only comes from null arguments, which these
        // never are.
        try {
            UIController.addOptionalComponent(
                    otherKeywordsCtrls,
                    optionalOtherKeyArea,
                    new JLabel());
        } catch (IllegalArgumentException e) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(8, e.toString());
        }
        
        // Top to bottom inside seArea: access box, optional other-keywords block, then the
        // indented service tree.
        JPanel seArea = new JPanel();
        seArea.setLayout(new BoxLayout(seArea, BoxLayout.Y_AXIS));
        seArea.setAlignmentX(LEFT_ALIGNMENT);

        JPanel seChooserArea = new JPanel();
        seChooserArea.setLayout(new BoxLayout(seChooserArea, BoxLayout.X_AXIS));
        seChooserArea.setAlignmentX(LEFT_ALIGNMENT);
        seArea.add(accessBox);
        seArea.add(optionalOtherKeyArea);
        seChooserArea.add(Box.createRigidArea(new Dimension(15, 1)));
        // seTree is built here, after accessEngines exists, because formNodeTree links every
        // search-service checkbox to that box.
        seChooserArea.add(getSEArea());
        seArea.add(seChooserArea);
        
        // Created unchecked, matching the text area, which is disabled below.
        userProvidedSeeds = new LeftCheckBox("Specify Seed Addresses");
        userProvidedSeeds.setToolTipText("Select this if you wish to manually enter seed addresses.");
        // The seed area is enabled exactly while this box is checked, because the listener copies
        // the box's state.
        userProvidedSeeds.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                boolean checked = ((LeftCheckBox)e.getSource()).isSelected();
                userSeeds.setEnabled(checked);
            }
        });
        JLabel usl1 = new JLabel("Enter addresses below, separated by returns:");
        usl1.setAlignmentX(LEFT_ALIGNMENT);
        JPanel usl1Box = new JPanel();
        usl1Box.setLayout(new BoxLayout(usl1Box, BoxLayout.X_AXIS));
        usl1Box.setAlignmentX(LEFT_ALIGNMENT);
        usl1Box.add(Box.createRigidArea(new Dimension(15, 1)));
        usl1Box.add(usl1);
        
        userSeeds = new JTextArea(5, 10);
        userSeeds.setToolTipText("Enter any seed addresses you wish to provide here, separated by returns.");
        GFrame.registerTextComponent(userSeeds);
        userSeeds.setAlignmentX(LEFT_ALIGNMENT);
        // Starts disabled to match the unchecked seed box.
        userSeeds.setEnabled(false);
        JScrollPane scrollpane = new JScrollPane(userSeeds);
        scrollpane.setAlignmentX(LEFT_ALIGNMENT);
        JPanel scrollpaneBox = new JPanel();
        scrollpaneBox.setLayout(new BoxLayout(scrollpaneBox, BoxLayout.X_AXIS));
        scrollpaneBox.setAlignmentX(LEFT_ALIGNMENT);
        scrollpaneBox.add(Box.createRigidArea(new Dimension(15, 1)));
        scrollpaneBox.add(scrollpane);
        
        JPanel usBoxArea = new JPanel();
        usBoxArea.setLayout(new BoxLayout(usBoxArea, BoxLayout.X_AXIS));
        usBoxArea.setAlignmentX(LEFT_ALIGNMENT);
        usBoxArea.add(userProvidedSeeds);
        usBoxArea.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(usBoxArea, "User-Provided Seed Addresses",
                "You may enter full URL's in the input area below, separated by returns. The seed addresses you enter will be treated almost exactly like the URL's that are retrived from the search services you select (i.e. they will be loaded, and any links found in their content will be processed in the next localized webcrawling iteration, but the addresses you enter will not be shown in any results display). Entering seed addresses can be used in addition to, or instead of selecting search services to access.\n\nDoing this is ideal for web pages or other resources that might have many, many links on them, but you do not wish to pick through them manually to find relevant information. Gemini's automation functionality will do this for you, evaluating those links using the other query parameters you provide, just as is done with potential results gathered from search services.");
        
        JPanel usArea = new JPanel();
        usArea.setLayout(new BoxLayout(usArea, BoxLayout.Y_AXIS));
        usArea.setAlignmentX(LEFT_ALIGNMENT);
        usArea.add(usBoxArea);
        usArea.add(usl1Box);
        usArea.add(scrollpaneBox);

        JPanel optionalSeedArea = new JPanel();
        optionalSeedArea.setLayout(new BoxLayout(optionalSeedArea, BoxLayout.Y_AXIS));
        optionalSeedArea.setAlignmentX(LEFT_ALIGNMENT);
        
        // Message shown in standard mode in place of the seed controls, when the preference allows
        // it.
        JTextArea uiMsg = new JTextArea(5, 10);
        uiMsg.setText("You are currently using Gemini's standard interface. Although " +
                "it is ideal for learning how to use Gemini, the standard interface " +
                "does not give you access to controls vital to the optimal operation " +
                "of Gemini. To switch to the advanced interface, which provides all of those " +
                "controls, choose the 'Advanced Interface' item in the Query menu.");
        uiMsg.setEditable(false);
        uiMsg.setLineWrap(true);
        uiMsg.setWrapStyleWord(true);
        uiMsg.setBackground(optionalSeedArea.getBackground());
        uiMsg.setAlignmentX(LEFT_ALIGNMENT);
        JScrollPane uiMsgScroller = new JScrollPane(uiMsg);
        uiMsgScroller.setAlignmentX(LEFT_ALIGNMENT);
        LeftCheckBox uiMsgOption = new LeftCheckBox("Hide This Message Forever");
        uiMsgOption.setMaximumSize(uiMsgOption.getPreferredSize());
        final JPanel uiMsgArea = new JPanel();
        uiMsgArea.setLayout(new BoxLayout(uiMsgArea, BoxLayout.Y_AXIS));
        uiMsgArea.setAlignmentX(LEFT_ALIGNMENT);
        // Ticking the box stores the preference at once; the modal reminder and the removal of the
        // message are queued together, so the message disappears only after the dialog is
        // dismissed.
        uiMsgOption.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                GPreferences.setShowInterfaceMessage(false);
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        JOptionPane.showMessageDialog(
                                GQueryArea.this,
                                "Remember that you can always access the advanced\n" +
                                "query interface by selecting it in the Query menu.",
                                "Remember...", JOptionPane.INFORMATION_MESSAGE);
                        // Removing the children leaves uiMsgArea itself registered with
                        // UIController as the placeholder, now empty.
                        uiMsgArea.removeAll();
                        GQueryArea.this.revalidate();
                    }
                });
            }
        });
        // With the preference off, the message area stays empty, so standard mode shows nothing in
        // place of the seed controls.
        if (GPreferences.showInterfaceMessage()) {
            uiMsgArea.add(uiMsgScroller);
            uiMsgArea.add(uiMsgOption);
        }
        uiMsgScroller.setAlignmentX(LEFT_ALIGNMENT);

        // User-seed controls are optional: advanced mode shows usArea, and standard mode shows
        // uiMsgArea instead.
        try {
        UIController.addOptionalComponent(
                usArea,
                optionalSeedArea,
                uiMsgArea);
        } catch (IllegalArgumentException e) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(8, e.toString());
        }
        
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        area.setBorder(BorderFactory.createTitledBorder("Seed Address Sources"));
        area.setAlignmentX(LEFT_ALIGNMENT);
        area.add(seArea);
       
        area.add(Box.createRigidArea(new Dimension(10, 1)));
        area.add(optionalSeedArea);
        
        return area;
    }
    
    /**
     * Builds the crawling section; the iteration combo is always visible, while the
     * pages-per-iteration block appears only in advanced mode.
     */
    private final JPanel getCrawlingArea() {
        
        // Created checked, matching the combos' default enabled state that its toggling listener
        // depends on.
        crawlChoice = new LeftCheckBox("Enable Localized Webcrawling", true);
        crawlChoice.setToolTipText("Click to enable or disable the Localized Webcrawling process.");
        // Flips rather than copies the state: the combos begin enabled with the box checked, and
        // each click flips both, which keeps them aligned.
        crawlChoice.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                iterationCount.setEnabled(!iterationCount.isEnabled());
                pagesPerIter.setEnabled(!pagesPerIter.isEnabled());
            }
        });
        JPanel crawlChoiceBox = new JPanel();
        crawlChoiceBox.setLayout(new BoxLayout(crawlChoiceBox, BoxLayout.X_AXIS));
        crawlChoiceBox.setAlignmentX(LEFT_ALIGNMENT);
        crawlChoiceBox.add(crawlChoice);
        crawlChoiceBox.add(Box.createRigidArea(new Dimension(5, 1)));
        
        HelpPopup.createHelpButton(crawlChoiceBox, "Localized Webcrawling",
                "Localized webcrawling forms the foundation of Gemini's automation functionality -- it " +
                "is what enables Gemini to do in minutes what would take a person perhaps 1/2 hour to an " +
                "hour or more. Localized webcrawling duplicates and automates what a person searching for " +
                "information would have to do when using traditional search tools and techniques: get a set " +
                "of pages from a search engine or database, and repeatedly click down through level after level " +
                "of links until relevant content and information is finally found.\n\nIn concert with Gemini's " +
                "ability to access and query a wide range of search services (from major search engines to " +
                "special collections that you might have private access to), localized webcrawling does the " +
                "work that you would otherwise have to do to find relevant information.");
        
        JPanel l1box = new JPanel();
        l1box.setLayout(new BoxLayout(l1box, BoxLayout.X_AXIS));
        l1box.setAlignmentX(LEFT_ALIGNMENT);
        l1box.add(Box.createRigidArea(new Dimension(15, 1)));
        l1box.add(new LeftJLabel("Number of Crawling Iterations:"));
        l1box.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(l1box, "Crawling Iterations",
                "The number of localized webcrawling iterations controls how many 'levels' Gemini will " +
                "traverse when processing search results. For example, if you request 1 iteration, "
                + "Gemini will first load seed addresses (by accessing search services, loading your "
                + "custom seed addresses, or both). It will then evaluate the content of those addresses, "
                + "and the most relevant content will be crawled for links to new potential results. "
                + "Those links, when loaded and evaluated just as the original seed addresses were, "
                + "will constitute the first (and in this example, the last) localized webcrawling iteration.");
        // Values 1 to 10 plus 'Other...'; setComboBoxValue inserts custom values before that last
        // entry.
        iterationCount = new JComboBox();
        iterationCount.addItem("1");
        iterationCount.addItem("2");
        iterationCount.addItem("3");
        iterationCount.addItem("4");
        iterationCount.addItem("5");
        iterationCount.addItem("6");
        iterationCount.addItem("7");
        iterationCount.addItem("8");
        iterationCount.addItem("9");
        iterationCount.addItem("10");
        iterationCount.addItem("Other...");
        iterationCount.setAlignmentX(LEFT_ALIGNMENT);
        iterationCount.setToolTipText("Specify how many cycles Localized Webcrawling should run.");
        // Height is capped at the preferred height so BoxLayout does not stretch the combo
        // vertically; the width stays whatever the combo reports as its maximum.
        iterationCount.setMaximumSize(new Dimension(
                (int)iterationCount.getMaximumSize().getWidth(),
                (int)iterationCount.getPreferredSize().getHeight()
                ));
        // ComboBoxOtherHandler receives this panel, the combo and the prompt, and listens for
        // selection changes on iterationCount.
        iterationCount.addActionListener(new ComboBoxOtherHandler(
                this,
                iterationCount,
                "Specify the number of iterations to process for this query:"
                ));
        
        JPanel cbBox1 = new JPanel();
        cbBox1.setLayout(new BoxLayout(cbBox1, BoxLayout.X_AXIS));
        cbBox1.setAlignmentX(LEFT_ALIGNMENT);
        cbBox1.add(Box.createRigidArea(new Dimension(30, 1)));
        cbBox1.add(iterationCount);
        
        JPanel l2box = new JPanel();
        l2box.setLayout(new BoxLayout(l2box, BoxLayout.X_AXIS));
        l2box.setAlignmentX(LEFT_ALIGNMENT);
        l2box.add(Box.createRigidArea(new Dimension(15, 1)));
        l2box.add(new LeftJLabel("Number of Pages to Crawl Per Iteration:"));
        l2box.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(l2box, "Pages Crawled Per Iteration",
                "The number of pages crawled per iteration controls how many validated search results " +
                "are crawled in each localized webcrawling iteration. Each iteration may result in many " +
                "new search results, the most relevant of which will be crawled to discover links to new " +
                "potential results. This parameter controls the limit of how many may be crawled at that point.\n\n" +
                "NOTE: Selecting very high values here (typically above 10) can result in very large iterations, " +
                "potentially requiring the loading of hundreds of URL's. Doing this will cast the " +
                "widest net possible when searching for relevant information, but it will require time and network resources.");
        // Only 3, 5 and 8 plus 'Other...'; reset selects '5'.
        pagesPerIter = new JComboBox();
        pagesPerIter.addItem("3");
        pagesPerIter.addItem("5");
        pagesPerIter.addItem("8");
        pagesPerIter.addItem("Other...");
        pagesPerIter.setAlignmentX(LEFT_ALIGNMENT);
        pagesPerIter.setToolTipText("Specify how many pages should be processed in each Localized Webcrawling iteration.");
        pagesPerIter.setMaximumSize(new Dimension(
                (int)pagesPerIter.getMaximumSize().getWidth(),
                (int)pagesPerIter.getPreferredSize().getHeight()
                ));
        pagesPerIter.addActionListener(new ComboBoxOtherHandler(
                this,
                pagesPerIter,
                "Specify the number of pages to crawl per iteration:"
                ));

        JPanel cbBox2 = new JPanel();
        cbBox2.setLayout(new BoxLayout(cbBox2, BoxLayout.X_AXIS));
        cbBox2.setAlignmentX(LEFT_ALIGNMENT);
        cbBox2.add(Box.createRigidArea(new Dimension(30, 1)));
        cbBox2.add(pagesPerIter);
        
        JPanel perIterationArea = new JPanel();
        perIterationArea.setLayout(new BoxLayout(perIterationArea, BoxLayout.Y_AXIS));
        perIterationArea.setAlignmentX(LEFT_ALIGNMENT);
        perIterationArea.add(l2box);
        perIterationArea.add(cbBox2);
        
        JPanel optionalIterationArea = new JPanel();
        optionalIterationArea.setLayout(new BoxLayout(optionalIterationArea, BoxLayout.X_AXIS));
        optionalIterationArea.setAlignmentX(LEFT_ALIGNMENT);
        try {
            // In standard mode an empty label replaces this block, and the pages combo keeps its
            // last selection, which startQuery still reads.
            UIController.addOptionalComponent(perIterationArea, optionalIterationArea, new JLabel());
        } catch (IllegalArgumentException e) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(8, e.toString());
        }
        
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        area.setBorder(BorderFactory.createTitledBorder("Localized Webcrawling Options"));
        area.setAlignmentX(LEFT_ALIGNMENT);
        area.setToolTipText("Specify Localized Webcrawling settings here.");
        area.add(crawlChoiceBox);
        area.add(Box.createRigidArea(new Dimension(1, 2)));
        area.add(l1box);
        area.add(cbBox1);
        area.add(optionalIterationArea);
        return area;
    }
    
    /**
     * Builds seTree with the preference's default services preselected and wraps it in a scroll
     * pane, whose viewport refreshAllTrees later reuses.
     */
    private final JComponent getSEArea() {
        String[] prefServices = GPreferences.getDefaultSearchServices();
        seTree = buildContentServiceTree(SEroot, SEcustom, prefServices);
        JScrollPane scrollpane = new JScrollPane(seTree);
        scrollpane.setAlignmentX(LEFT_ALIGNMENT);
        return scrollpane;
    }
    
    private final JPanel getNTCArea() {
        JPanel labelArea = new JPanel();
        labelArea.setLayout(new BoxLayout(labelArea, BoxLayout.X_AXIS));
        labelArea.setAlignmentX(LEFT_ALIGNMENT);
        labelArea.add(new LeftJLabel("Content Types to Search For:"));
        labelArea.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(labelArea, "Content Type Searching",
                "You can select in the display below which content types (or categories of "
                + "content types) should be searched for. Selecting a content type will NOT require the selected "
                + "type to be present in the content of validated search results -- the "
                + "search results will be scanned for the presence (or links to) the selected "
                + "content types. If a search result contains or links to a selected "
                + "content type, that type will be listed along with the search result's URL "
                + "and other identifying information in the results display.\n\n"
                + "If the content type you wish to search for is not listed below, you can "
                + "easily add it by selecting 'Content Types' in the Gemini preferences, and "
                + "following the directions there.");

        // The content-type tree starts with nothing selected.
        ntcTree = buildContentServiceTree(NTCroot, NTCcustom, new String[0]);
        JScrollPane scrollpane = new JScrollPane(ntcTree);
        scrollpane.setAlignmentX(LEFT_ALIGNMENT);
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        area.setAlignmentX(LEFT_ALIGNMENT);
        area.add(labelArea);
        area.add(scrollpane);
        return area;
    }

    /**
     * Re-reads the four folders and rebuilds both trees on a new thread, then swaps them into the
     * existing viewports on the event thread. Rebuilt trees start with nothing selected, not with
     * the default services. The tree and root fields are reassigned on that background thread.
     */
    protected void refreshAllTrees() {
        Thread t = new Thread() {
            public final void run() {
                // Fresh root objects, so files added to or removed from these folders show up in
                // the rebuilt trees.
                SEroot = new ContentBearingFile(FileIO.SERVICES_FOLDER);
                NTCroot = new ContentBearingFile(FileIO.CONTENT_TYPES_FOLDER);
                SEcustom = new ContentBearingFile(FileIO.CUSTOM_SERVICES_FOLDER);
                NTCcustom = new ContentBearingFile(FileIO.CUSTOM_CONTENT_TYPES_FOLDER);
                
                // Each tree's parent is the JViewport of the scroll pane it was put in; the
                // viewports are read before the fields are reassigned so the new trees know where
                // to go.
                final JViewport seHolder = ((JViewport)seTree.getParent());
                final JViewport ntcHolder = ((JViewport)ntcTree.getParent());

                seTree = buildContentServiceTree(SEroot, SEcustom, new String[0]);
                ntcTree = buildContentServiceTree(NTCroot, NTCcustom, new String[0]);
                // The view swap and revalidation are queued on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        seHolder.setView(seTree);
                        ntcHolder.setView(ntcTree);
                        seHolder.revalidate();
                        ntcHolder.revalidate();
                    }
                });
            }
        };
        t.start();
    }
    
    /**
     * The root checkbox wraps rootFile, and formNodeTree receives custom entries before built-in
     * ones, so custom categories are created first and built-in entries with the same path join
     * them. initialSelection is applied last.
     */
    protected JTree buildContentServiceTree(ContentBearingFile rootFile, ContentBearingFile customRoot, String[] initialSelection) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ContentServiceCheckBox(rootFile));
        // Children of both folders are joined, custom first: for example, 2 custom and 5 built-in
        // files give a 7-entry array with the custom ones at indices 0 and 1.
        ContentBearingFile[] cbfs = customRoot.getChildren();
        ContentBearingFile[] cbfs2 = rootFile.getChildren();
        ContentBearingFile[] sum = new ContentBearingFile[cbfs.length + cbfs2.length];
        System.arraycopy(cbfs, 0, sum, 0, cbfs.length);
        System.arraycopy(cbfs2, 0, sum, cbfs.length, cbfs2.length);
        formNodeTree(root, sum);
        // A QueryTree over a DefaultTreeModel on the built root, not editable, with checkbox cell
        // rendering.
        JTree tree = new QueryTree(new DefaultTreeModel(root));
        tree.setEditable(false);
        tree.setAlignmentX(LEFT_ALIGNMENT);
        tree.setCellRenderer(new CheckboxTreeCellRenderer());
        // A toggle count of 20 keeps ordinary double-clicks from expanding or collapsing nodes.
        tree.setToggleClickCount(20);
        tree.addMouseListener(new CustomTreeMouseAdapter(tree));
        // Registering the tree lets per-node tooltips show, which formNodeTree sets from each
        // spec's description; the zero reshow delay is a setting of the shared ToolTipManager, so
        // it applies to every component.
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.registerComponent(tree);
        ttm.setReshowDelay(0);
        
        // The selection is applied once the tree is complete, using the same label match as
        // setSearch and reset.
        updateSelectionTree(tree, initialSelection);
        return tree;
    }
    
    /**
     * Builds the two keyword rows with labels from the current evaluator, their Query Assistant
     * popups and help buttons, plus the optional 'Require ... in' combo. It sets primaryLabel and
     * preferredLabel, which later builders read.
     */
    private final JPanel getKeywordArea() {
       
        primaryKeywords = new LeftTextField(25);
        preferredKeywords = new LeftTextField(25);
        GFrame.registerTextComponent(primaryKeywords);
        GFrame.registerTextComponent(preferredKeywords);
        primaryKeywords.setMaximumSize(new Dimension(
                (int)primaryKeywords.getMaximumSize().getWidth(),
                (int)primaryKeywords.getPreferredSize().getHeight()
                ));
        preferredKeywords.setMaximumSize(new Dimension(
                (int)preferredKeywords.getMaximumSize().getWidth(),
                (int)preferredKeywords.getPreferredSize().getHeight()
                ));
        // Each field gets its own listener instance, and Enter in either field starts a query.
        primaryKeywords.addKeyListener(new ReturnStartQueryListener(this));
        preferredKeywords.addKeyListener(new ReturnStartQueryListener(this));
        
        Evaluator tmpEval = GPreferences.getCurrentEvaluator();
        primaryLabel = new LeftJLabel();
        // Labels are set through the setters so the null and 50-character rules apply from the
        // start.
        setPrimaryLabel(tmpEval.getLabelForFirstInputArea());
        preferredLabel = new LeftJLabel();
        setPreferredLabel(tmpEval.getLabelForSecondInputArea());
        
        JFrame parent = GeminiClient.getGemini().getGMainFrame();
        QueryAssistantPopup primaryPopup = new QueryAssistantPopup(primaryKeywords, parent);
        DisclosePopupButton primaryPopButton = new DisclosePopupButton("", primaryPopup);
        primaryPopButton.setToolTipText("Click here to open the Query Assistant.");
        primaryPopButton.setPopupPeer(primaryKeywords);
        primaryPopButton.setPopupAlignmentX(DisclosePopupButton.PopupAlignment.LEFT);
        primaryPopButton.setPopupAlignmentY(DisclosePopupButton.PopupAlignment.OVER);
        
        QueryAssistantPopup preferredPopup = new QueryAssistantPopup(preferredKeywords, parent);
        DisclosePopupButton preferredPopButton = new DisclosePopupButton("", preferredPopup);
        preferredPopButton.setPopupPeer(preferredKeywords);
        preferredPopButton.setToolTipText("Click here to open the Query Assistant.");
        preferredPopButton.setPopupAlignmentX(DisclosePopupButton.PopupAlignment.LEFT);
        preferredPopButton.setPopupAlignmentY(DisclosePopupButton.PopupAlignment.OVER);
        
        JPanel primaryBox = new JPanel();
        primaryBox.setLayout(new BoxLayout(primaryBox, BoxLayout.X_AXIS));
        primaryBox.setAlignmentX(LEFT_ALIGNMENT);
        primaryKeywords.setToolTipText("Enter your search terms in these fields.");
        primaryBox.add(primaryLabel);
        primaryBox.add(primaryKeywords);
        primaryBox.add(primaryPopButton);
        primaryBox.add(Box.createRigidArea(new Dimension(3, 1)));
        // Help title and text embed the label text as it is at build time.
        HelpPopup.createHelpButton(primaryBox, primaryLabel.getText(),
                "Keywords and search terms entered in this field will be the primary parameters by which Gemini "
                + "will determine which potential search results are relevant to your query.  Gemini's default evaluator "
                + "will require all keywords and search terms entered here to be in the content of every "
                + "search result that is eventually displayed. In addition, Gemini will access the "
                + "search services you select using these primary terms by default.\n\n"
                + "Clicking the button to the right of the keyword field will show the Query Assistant, which can help "
                + "you form boolean expressions that will result in more relevant results being found.\n\n"
                + "Valid Input:\n"
                + "Any word or phrase may be entered here, including boolean expressions, "
                + "regular expressions, and weighted expressions (or any combination thereof). Some examples:\n\n"
                + "\"Normal\" keywords: dog food\n"
                + "Boolean Exp.: (cat OR dog) food\n"
                + "Regular Exp.: /.*food/\n"
                + "Weighted Exp.: (dog food)*9\n\n"

                + "If your input isn't formatted properly, Gemini may suggest a reasonable alternative.\n"
                + "\n---------------\nAdvanced Notes:\n"
                + "Regular expressions should be enclosed by forward slashes.\n\n"
                + "Weighted query terms will be given increased importance when evaluating potential search results relative "
                + "to the weighting of your other query terms. Valid weights are 1-100; the default weight is 1.");

        JPanel preferredBox = new JPanel();
        preferredBox.setLayout(new BoxLayout(preferredBox, BoxLayout.X_AXIS));
        preferredBox.setAlignmentX(LEFT_ALIGNMENT);
        preferredKeywords.setToolTipText("Enter your search terms in these fields.");
        preferredBox.add(preferredLabel);
        preferredBox.add(preferredKeywords);
        preferredBox.add(preferredPopButton);
        preferredBox.add(Box.createRigidArea(new Dimension(3, 1)));
        HelpPopup.createHelpButton(preferredBox, preferredLabel.getText(),
                "Keywords and search terms entered in this field will play an auxilliary "
                + "role in determining the relevance of potential search results. "
                + "Gemini's default evaluator will rate pages containing these preferred terms "
                + "much higher than pages that lack these terms. Gemini also tracks "
                + "which search results contain these preferred terms, so you can view only "
                + "those results using the \"Filter results...\" control in the "
                + "Status/Results area. "
                + "Therefore, it is usually a good idea to enter terms in the preferred "
                + "field that are very specific to the information you're looking for -- "
                + "using the filtering feature will allow you to narrow down your "
                + "search results dramatically with no additional work.\n\n"
                + "Clicking the button to the right of the keyword field will show the Query Assistant, which can help "
                + "you form boolean expressions that will result in more relevant results being found.\n\n"
                + "Valid Input:\n"
                + "Any word or phrase may be entered here, including boolean expressions, "
                + "regular expressions, and weighted expressions (or any combination thereof). Some examples:\n\n"
                + "\"Normal\" keywords: dog food\n"
                + "Boolean Exp.: (cat OR dog) food\n"
                + "Regular Exp.: /.*food/\n"
                + "Weighted Exp.: (dog food)*9\n\n"
                + "If your input isn't formatted properly, Gemini may suggest a reasonable alternative.\n"
                + "\n---------------\nAdvanced notes:\n"
                + "Regular expressions should be enclosed by forward slashes.\n\n"
                + "Weighted query terms will be given increased importance when evaluating potential search results relative "
                + "to the weighting of your other query terms. Valid weights are 1-100; the default weight is 1.");

        ArrayList boxes = new ArrayList();
        boxes.add(primaryBox);
        boxes.add(preferredBox);
        GSwingUtilities.alignXBoxContainers(boxes);
        
        JPanel keywordBox = new JPanel();
        keywordBox.setLayout(new BoxLayout(keywordBox, BoxLayout.Y_AXIS));
        keywordBox.setAlignmentX(LEFT_ALIGNMENT);
        keywordBox.setToolTipText("Enter your search terms in these fields.");
        keywordBox.add(primaryBox);
        keywordBox.add(preferredBox);
        
        // Lower-cased label text, reused in the combo's tooltip, its label and help text; for
        // example, 'Primary' becomes 'primary'.
        String reqStr = primaryLabel.getText().toLowerCase();
        
        JPanel requireBox = new JPanel();
        requireBox.setLayout(new BoxLayout(requireBox, BoxLayout.Y_AXIS));
        requireBox.setAlignmentX(LEFT_ALIGNMENT);       
        requireKeywords = new JComboBox();
        requireKeywords.setToolTipText("Select which sets of potential results must contain " + reqStr);
        requireKeywords.addItem(KEYWORDS_ALL_RESULTS);
        requireKeywords.addItem(KEYWORDS_SEEDS_ONLY);
        requireKeywords.setAlignmentX(LEFT_ALIGNMENT);
        requireKeywords.setMaximumSize(new Dimension(
                (int)requireKeywords.getMaximumSize().getWidth(),
                (int)requireKeywords.getPreferredSize().getHeight()
                ));
        JPanel requireLabelBox = new JPanel();
        requireLabelBox.setLayout(new BoxLayout(requireLabelBox, BoxLayout.X_AXIS));
        requireLabelBox.setAlignmentX(LEFT_ALIGNMENT);
        requireLabelBox.add(new LeftJLabel("Require " + reqStr + " in:"));
        requireLabelBox.add(Box.createRigidArea(new Dimension(5, 1)));
        HelpPopup.createHelpButton(requireLabelBox, "Where to require " + reqStr + ':',
                "You can opt to require " + reqStr + " in all potential search results, "
                + "or only in those potential results directly provided by the "
                + "search services you've selected. If you choose the latter, the "
                + reqStr + " will still be used to determine the relevancy of all potential results, "
                + "they just won't be required.");
        requireBox.add(requireLabelBox);
        requireBox.add(requireKeywords);
        
        JPanel optContainer = new JPanel();
        optContainer.setLayout(new BoxLayout(optContainer, BoxLayout.X_AXIS));
        optContainer.setAlignmentX(LEFT_ALIGNMENT);
        try {
            // The combo is optional; in standard mode an empty label replaces it, and the combo
            // keeps its current selection, which startQuery still reads.
            UIController.addOptionalComponent(requireBox, optContainer, new JLabel());
        } catch (IllegalArgumentException e) {
            if (com.jallavan.Runtime.DEBUG)
                Logger.log(8, e.toString());
        }
        
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.X_AXIS));
        area.setAlignmentX(LEFT_ALIGNMENT);
        area.setBorder(BorderFactory.createTitledBorder("Search Terms"));
        area.add(keywordBox);
        area.add(Box.createRigidArea(new Dimension(3, 1)));
        area.add(optContainer);
        
        return area;
    }
    
    /**
     * Turns spec files into checkbox nodes under parent: '.svc' files become search services and
     * '.ntc' files content types, while other names and missing files are skipped. Each spec's
     * category is split on '/' into nested category nodes, reusing a child whose label matches.
     * For example, 'Science/Chemistry' reuses or creates 'Science', then 'Chemistry' under it, and
     * adds the spec's checkbox there as a leaf.
     */
    private final void formNodeTree(DefaultMutableTreeNode parent, ContentBearingFile[] children) {
        Specification spec;
        String typeName;
        boolean error = false;
        String name = "", type = "";
        for (int i = 0, size = children.length; i < size; i++) {
            // Reset for each file so the error record names the kind of file that failed.
            typeName = null;
            if (children[i].exists()) {
                try {
                    if (children[i].getName().endsWith(".svc")) {
                        typeName = "search service";
                        spec = XMLIO.createSearchServiceSpec(children[i].getContent());
                    } else if (children[i].getName().endsWith(".ntc")) {
                        typeName = "content type";
                        spec = XMLIO.contentTypeFactory(children[i].getContent());
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    if (com.jallavan.Runtime.DEBUG)
                        e.printStackTrace();
                    // A parse failure is remembered and the file skipped; only the last failing
                    // file's name and kind survive for the single dialog after the loop.
                    error = true;
                    type = typeName;
                    name = children[i].getName();
                    continue;
                }
                // StringTokenizer drops empty segments, so 'A//B' and '/A/B' both yield A then B,
                // and an empty category yields no tokens, which attaches the leaf straight to
                // parent.
                String category = spec.getCategory();
                StringTokenizer st = new StringTokenizer(category, "/");
                DefaultMutableTreeNode prevParent = parent;
                ContentServiceCheckBox prevCB = null;
                DefaultMutableTreeNode newParent;
                ContentServiceCheckBox cb = null;
                while (st.hasMoreTokens()) {
                    String subcategory = st.nextToken();
                    boolean foundChild = false;
                    if (prevParent.getChildCount() > 0) {
                        Object potNode;
                        for (Enumeration enumeration = prevParent.children(); enumeration.hasMoreElements();) {
                            potNode = enumeration.nextElement();
                            // DefaultMutableTreeNode.toString returns its user object's string, so
                            // this compares the segment with an existing checkbox's label.
                            if (subcategory.equals(potNode.toString())) {
                                prevParent = (DefaultMutableTreeNode) potNode;
                                foundChild = true;
                                break;
                            }
                        }
                        // A match descends into that node and moves to the next segment; otherwise
                        // a new category node is created below prevParent.
                        if (foundChild) 
                            continue;
                    }
                    cb = new ContentServiceCheckBox(subcategory);
                    ContentServiceCheckBox parentCB = (ContentServiceCheckBox)prevParent.getUserObject();
                    // Each checkbox is linked both ways with its parent checkbox as well as placed
                    // in a tree node, so the checkbox hierarchy mirrors the tree.
                    parentCB.addChild(cb);
                    cb.setParent(parentCB);
                    newParent = new DefaultMutableTreeNode(cb);
                    prevParent.add(newParent);
                    prevParent = newParent;
                }
                cb = new ContentServiceCheckBox(spec);
                // Only service leaves get accessEngines as overlord, which is why that box must
                // exist before the service tree is built; content-type leaves get none.
                if (spec instanceof SearchServiceSpec)
                	cb.setOverlordCB(accessEngines);
                cb.setToolTipText(spec.getDescription());
                ContentServiceCheckBox parentCB = (ContentServiceCheckBox)prevParent.getUserObject();
                parentCB.addChild(cb);
                cb.setParent(parentCB);
                newParent = new DefaultMutableTreeNode(cb);
                prevParent.add(newParent);
            }
        }
        // At most one dialog per call, queued on the event thread and naming the last file that
        // failed.
        if (error) {
            final String fname = name;
            final String ftype = type;
            SwingUtilities.invokeLater(new Runnable() {
               public final void run() {
                   JOptionPane.showMessageDialog(
                      GeminiClient.getGemini().getGMainFrame(),
                      "A serious error occurred while attempting\n"
                      + "to load a " + ftype + " called: " + fname + "\n\n"
                      + "That " + ftype + " will not be available until\n"
                      + "it is repaired.",
                      "Serious I/O Error",
                      JOptionPane.WARNING_MESSAGE
                   );
               }
            }); 
        }
    }  
    
    /**
     * Reapplies the preference's default services to the current seTree, then repaints it later on
     * the event thread.
     */
    void resetSearchServiceSelections() {
        updateSelectionTree(seTree, GPreferences.getDefaultSearchServices());
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                seTree.repaint();
            }
        });
    }
        
    /**
     * Does nothing unless the root is a DefaultMutableTreeNode.
     */
    private static final void updateSelectionTree(JTree tree, String[] selection) {
        TreeModel model = tree.getModel();
        Object obj = model.getRoot();

        if (obj != null && obj instanceof DefaultMutableTreeNode) {
            updateSelection((DefaultMutableTreeNode)obj, selection);
        }
    }
    
    /**
     * Depth-first. Each checkbox is cleared by clicking it if selected, then clicked again if its
     * label equals any entry in selection. A matching node returns at once, so its children are
     * neither cleared nor visited, while a non-matching node recurses into every child. Null
     * entries in selection are skipped.
     */
    private static final void updateSelection(DefaultMutableTreeNode treeNode, String[] selection) {
        Object obj = treeNode.getUserObject();
        if (obj != null && obj instanceof ContentServiceCheckBox) {
            ContentServiceCheckBox ctnode = (ContentServiceCheckBox)obj;
            // Cleared through a click rather than setSelected, so whatever ContentServiceCheckBox
            // does on a click runs just as for a user action.
            if (ctnode.isSelected())
            	ctnode.doClick();
            int len = selection.length;
            for (int i = 0; i < len; i++) {
                if (selection[i] != null && selection[i].equals(ctnode.toString())) {
                    ctnode.doClick();
                    return;
                }
            }

            Object element;
            for (Enumeration enumeration = treeNode.children(); enumeration.hasMoreElements();) {
                element = enumeration.nextElement();
                if (element != null && element instanceof DefaultMutableTreeNode) { 
                    updateSelection((DefaultMutableTreeNode)element, selection);
                } else {
                    if (com.jallavan.Runtime.DEBUG)
                    	Logger.log(2, "Not a tree node");
                }
            }
            return;
        }
        if (com.jallavan.Runtime.DEBUG)
        	Logger.log(2, "Not a ContentServiceCheckBox");
    }

    /**
     * Starts a query when Enter is typed with no modifier held; Shift+Enter or Ctrl+Enter is
     * ignored.
     */
    private static class ReturnStartQueryListener extends KeyAdapter {
        
        public void keyTyped(KeyEvent e) {
            // getModifiers is zero only when no modifier key is held.
            if (e.getModifiers() != 0)
                return;
            int typed = e.getKeyChar();
            // Both '\n' and '\r' count as the typed Enter character.
            if (typed == '\n' || typed == '\r') {
                queryArea.startQuery();
            }
        }
        
        final GQueryArea queryArea;
        
        public ReturnStartQueryListener(GQueryArea area) {
            queryArea = area;
        }
        
    }
    
    /**
     * The keyword area goes on top; below it, the seed area sits beside a column with the
     * content-type tree above the crawling options, and the start buttons come last. Call order
     * matters: getKeywordArea sets primaryLabel before getSeedSettingsArea reads it, and the
     * content-type tree is built before accessEngines exists, which works because only service
     * leaves use that box.
     */
    public GQueryArea() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        
        add(getKeywordArea());
        
        JPanel NTCwebcrawlingBox = new JPanel();
        NTCwebcrawlingBox.setLayout(new BoxLayout(NTCwebcrawlingBox, BoxLayout.Y_AXIS));
        NTCwebcrawlingBox.setAlignmentX(LEFT_ALIGNMENT);
        
        NTCwebcrawlingBox.add(getNTCArea());
        
        NTCwebcrawlingBox.add(getCrawlingArea());
        
        JPanel groupingBox = new JPanel();
        groupingBox.setLayout(new BoxLayout(groupingBox, BoxLayout.X_AXIS));
        groupingBox.setAlignmentX(LEFT_ALIGNMENT);
        groupingBox.add(getSeedSettingsArea());
        groupingBox.add(Box.createRigidArea(new Dimension(10, 1)));
        
        groupingBox.add(NTCwebcrawlingBox);
        
        add(groupingBox);
        
        add(getStartArea());
    }
    
    /**
     * Registry of optional sections: each entry keeps a component, its placeholder and their
     * shared container, and the static methods swap all of them at once. The list and the mode
     * flag are static, so every GQueryArea shares them.
     */
    private static class UIController {
        
        /**
         * Entries are only ever added, never removed.
         */
        private static ArrayList optionalComponents = new ArrayList();
        /**
         * Read once from the advanced-interface preference when the class is first loaded.
         */
        private static boolean showingOptionals = GPreferences.useAdvQueryInterface();
        private final JComponent comp;
        private final JComponent altComp;
        private final JComponent parent;
        
        /**
         * Rejects null arguments, records the triple, and adds to parent whichever of comp or
         * altComp matches the current mode.
         */
        public static void addOptionalComponent(JComponent comp, JComponent parent, JComponent altComp) throws IllegalArgumentException {
            if (comp == null || parent == null || altComp == null)
                throw new IllegalArgumentException("Cannot add an optional component with null parameters.");
            optionalComponents.add(new UIController(comp, parent, altComp));
            if (showingOptionals)
                parent.add(comp);
            else
                parent.add(altComp);
        }
        
        /**
         * Does nothing if already in advanced mode; otherwise each container drops its placeholder
         * and appends the real component, which relies on each container holding only that one
         * child.
         */
        public static void showAllOptionalComponents() {
            if (showingOptionals)
                return;
            JComponent c;
            UIController uic;
            int size = optionalComponents.size();
            for (int i = 0; i < size; i++) {
                uic = (UIController)optionalComponents.get(i);
                c = uic.getParent();
                c.remove(uic.getAlternateComponent());
                c.add(uic.getComponent());
                c.revalidate();
            }
            showingOptionals = true;
        }

        /**
         * Mirror of showAllOptionalComponents: puts each placeholder back in place of the real
         * component and clears the flag.
         */
        public static void hideAllOptionalComponents() {
            if (!showingOptionals)
                return;
            JComponent c;
            UIController uic;
            int size = optionalComponents.size();
            for (int i = 0; i < size; i++) {
                uic = (UIController)optionalComponents.get(i);
                c = uic.getParent();
                c.remove(uic.getComponent());
                c.add(uic.getAlternateComponent());
                c.revalidate();
            }
            showingOptionals = false;
        }
        
        public static boolean isShowingOptionalComponents() {
            return showingOptionals;
        }
        
        JComponent getComponent() {
            return comp;
        }
        
        JComponent getAlternateComponent() {
            return altComp;
        }
        
        JComponent getParent() {
            return parent;
        }

        /**
         * Private, so entries can only be created through addOptionalComponent.
         */
        private UIController (JComponent comp, JComponent parent, JComponent altComp) {
            this.comp = comp;
            this.parent = parent;
            this.altComp = altComp;
        }
    }

}
