/*
 * A Swing panel that lists search results in a table, with a split pane below it whose bottom part
 * shows either an HTML details view or a plain-text preview of the selected row. Results arrive
 * through newResults, which drops ones already held in currentResults and, unless visibility is
 * ignored, hides those whose displayToUser is false before they reach the ResultsTable. Listeners
 * added with addResultsDisplayListener are told when the counts change. A row selection starts a
 * short background thread that waits for the selection to settle, then updates the open pane on
 * the event thread. Column moves and resizes trigger a delayed save of column order and widths to
 * preferences, which are restored at the first validate.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.DoubleClickListener;
import com.jallavan.client.ui.ScrollableHeader;
import com.jallavan.client.ui.UITools;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.AddressUtils;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.QueryActionEvent;
import com.jallavan.gemini.client.resultstable.ResultCheckboxCell;
import com.jallavan.gemini.client.resultstable.ResultsTable;
import com.jallavan.gemini.client.resultstable.ResultsTableEvent;
import com.jallavan.gemini.client.resultstable.ResultsTableListener;
import com.jallavan.gemini.client.resultstable.ResultsTableModel;
import com.jallavan.util.StringTokenList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Listens to its own ResultsTable for checkbox toggles. The field initializers and the instance
 * initializer run before the constructor body, so DETAILS_HEADER exists before initialize() builds
 * the remaining fields.
 */
public class GResultsArea extends JPanel implements ResultsDisplayArea, ResultsTableListener {
    
    // header rendered at the top of the details view, one for each area
    private final ScrollableHeader DETAILS_HEADER = new ScrollableHeader("Result Details ", UIManager.getColor("Table.selectionBackground"));
    {
        // The preview header later copies this italic font, so both pane headers look the same.
        Font f = DETAILS_HEADER.getFont();
        DETAILS_HEADER.setFont( new Font(f.getName(), Font.ITALIC, f.getSize()) );
    }
    /**
     * queryStarted and initialize append a space to this prefix, and updatePreview appends ": "
     * and the result's address.
     */
    private static final String PREVIEW_HEADER_PREFIX = "Plain-text Preview";
    
    //  static keys for preference caching
    private static final String COLUMN_STATE_NAMES_KEY = "com.jallavan.gemini.client.resultstable.columnordering";
    /**
     * saveColumnState writes two parallel lists under these keys, where position i in both lists
     * refers to the same view column; restoreColumnState reads them back in that pairing.
     */
    private static final String COLUMN_STATE_WIDTHS_KEY = "com.jallavan.gemini.client.resultstable.columnwidths";
    
    // other statics
    private static final DateFormat DETAILS_DATE_FORMATTER = DateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.MEDIUM); 
    /**
     * Static, so the save-error dialog appears at most once per run, across all result areas
     * together.
     */
    private static boolean shownSavingColumnStateWarning = false;
    
    
    /**
     * Created in initialize and attached to the table's column model in the constructor.
     */
    private ResultsColumnListener COLUMN_RESIZE_LISTENER;
    /**
     * Kept in a field so that uninstall can remove the same instance from the parent frame.
     */
    private final ActiveResultsAreaListener activeResultsAreaListener;    // removes the listeners from the gemini if now inexistent
    
    // persistent masters
    private ResultsTable table;
    /**
     * Holds the results whose checkboxes are ticked; handleResultsTableEvent toggles entries in it
     * and clearResults empties it.
     */
    private ResultsSelectionManager selectionManager;
    /**
     * When false, results whose displayToUser is false stay in currentResults but are left out of
     * the table.
     */
    private boolean ignoreResultVisibility;
    /**
     * Stays true until the first validate, so column restoring and the initial collapse run once,
     * after layout has given the split a real height.
     */
    private boolean firstvalidate;
    private boolean nestResults;
    /**
     * Every distinct result received since the last clear, hidden ones included; newResults
     * synchronizes on this list while merging.
     */
    private ArrayList currentResults;
    private final JFrame parentFrame;
    
    private JTextArea previewArea;
    /**
     * At most one of these two flags is true; when both are false the split is collapsed.
     * MetaInfoUpdateListener and SplitSizeListener read them to decide what to do.
     */
    boolean previewVisible;
    boolean detailsVisible;
    
    private final JSplitPane split;
    /**
     * Captured once after the split is built; closeSplit and SplitSizeListener use it to locate
     * the collapsed divider position and to measure the bottom pane.
     */
    private final int dividerSize;
    private final JToggleButton previewButton;
    private final JToggleButton detailsButton;
    private Font currentFont;
    /**
     * Set true by queryStarted; otherwise it changes only through setFresh.
     */
    private boolean fresh;
    
    private final JScrollPane previewScrollable;
    private final JScrollPane detailsScrollable;
    private JEditorPane detailsArea;
    private ScrollableHeader previewHeader;
    /**
     * Starts empty in initialize and receives its family and size in setFont.
     */
    private SimpleAttributeSet HTML_FONT_ATTR;    // font applied to the text of the details document
    
    /**
     * Duplicate registrations are ignored by addResultsDisplayListener.
     */
    private ArrayList displayListeners;
    private ResultsDisplayEvent rdEvent;
    
    
    /*======================================================*\
    ||                                                      ||
    ||                    PUBLIC METHODS                    ||
    ||                                                      ||
    \*======================================================*/
    

    public final void  addResultsDisplayListener(ResultsDisplayListener rdl) { if (!displayListeners.contains(rdl)) displayListeners.add(rdl); }
    public final void  removeResultsDisplayListener(ResultsDisplayListener rdl) { displayListeners.remove(rdl); }
    /**
     * Calls each listener in turn on the calling thread, in registration order, with the same
     * event object.
     */
    private final void  fireResultsDisplayEvent(ResultsDisplayEvent evt) {
        int len = displayListeners.size();
        for (int i=0; i<len; i++)
            ((ResultsDisplayListener)displayListeners.get(i)).resultsDisplayChanged(evt);
    }
    
    /**
     * Deselecting collapses the split; selecting opens details at the default size and clears the
     * Preview button, so the two buttons behave as an exclusive pair. previewButton is assigned in
     * the constructor before any click can arrive.
     */
    private final JToggleButton getDetailsToggleButton() {
        final JToggleButton tb = new JToggleButton("Details");
        tb.addActionListener( new ActionListener() { public final void actionPerformed(ActionEvent e) {
            if (!tb.isSelected()) closeSplit();
            else { showDetailsSplit(true); previewButton.setSelected(false); }
        } });
        return tb;
    }
    
    /**
     * Mirror of the Details button: selecting shows the preview and clears the Details button.
     */
    private final JToggleButton getPreviewToggleButton() {
        final JToggleButton tb = new JToggleButton("Preview");
        tb.addActionListener( new ActionListener() { public final void actionPerformed(ActionEvent e) {
            if (!tb.isSelected()) closeSplit();
            else { showPreviewSplit(); detailsButton.setSelected(false); }
        } });
        return tb;
    }
    
    
    /**
     * The one-time work is done here rather than in the constructor because closeSplit positions
     * the divider from the split's height, which is only known after layout. The size listener is
     * attached to both bottom panes because either one may be the split's bottom component.
     */
    public void  validate() {
        super.validate();
        if (firstvalidate) {
            firstvalidate = false;
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            
            restoreColumnState(table.getColumnModel());
            
            closeSplit();
            
            ComponentListener cl = new SplitSizeListener(this);
            previewScrollable.addComponentListener(cl);
            detailsScrollable.addComponentListener(cl);
        }
    }
    
    
    /*======================================================*\
    ||                                                      ||
    ||                    PRIVATE METHODS                   ||
    ||                                                      ||
    \*======================================================*/
    
    
    // called from listeners to close the preview area
    private final void  closeSplit() {
        previewVisible = false;
        detailsVisible = false;
        // Puts the divider at the very bottom so the bottom pane gets no height; e.g. height 400,
        // bottom inset 0 and divider 5 give location 395.
        split.setDividerLocation( split.getHeight() - split.getInsets().bottom - dividerSize );
    }
    
    private final void  openSplit() {
        // Moves the divider only when nothing is shown, so switching between preview and details
        // keeps a position the user chose; for a height of 400 the default is 300.
        if (!previewVisible && !detailsVisible)
            split.setDividerLocation( (int)(split.getHeight() * .75) );
    }
    
    // updates those fields which may be of interest to the user
    private final void  showPreviewSplit() {
        openSplit();
        previewVisible = true; detailsVisible = false;
        // setBottomComponent may move the divider, so the position is saved first and reapplied
        // afterwards.
        int pos = split.getDividerLocation();
        split.setBottomComponent(previewScrollable);
        split.setDividerLocation( pos );
        
        // With single selection mode set in the constructor, this is the selected row, or -1 when
        // nothing is selected, in which case the pane keeps its old text.
        int rowIdx = table.getSelectionModel().getMinSelectionIndex();
        if (rowIdx > -1) updatePreview( rowIdx );
        previewArea.setCaretPosition(0);
    }
    private final void  showDetailsSplit(boolean resizeToDefault) {
        // SplitSizeListener passes false so that a divider the user dragged open stays where it
        // was dropped.
        if (resizeToDefault) openSplit();
        previewVisible = false; detailsVisible = true;
        int pos = split.getDividerLocation();
        split.setBottomComponent(detailsScrollable);
        split.setDividerLocation( pos );
        
        int rowIdx = table.getSelectionModel().getMinSelectionIndex();
        if (rowIdx > -1) updateDetails( rowIdx );
        detailsArea.setCaretPosition(0);
    }
    
    /**
     * Runs on window closing, on window closed and from finalize, so it may run more than once for
     * one area; afterwards the area no longer receives query events or notifies display listeners.
     */
    private final void  uninstall() {
        // remove the active results listener
        if (parentFrame != null)
            parentFrame.removeWindowListener(activeResultsAreaListener);
        
        // remove the query listener from the Gemini
        GeminiClient.getGemini().removeQueryActionListener(this);
        
        // clean up the display listeners
        displayListeners.clear();
    }
    
    public final void  finalize() {
        // Logs the area only when the runtime DEBUG flag is set.
        uninstall();
        if (com.jallavan.Runtime.DEBUG) Logger.log(0, new StringBuffer("Results area finalized: ").append(this).toString());
    }
    
    
    public final void  setNestResults(boolean nest) { nestResults=nest; }
    public final boolean  getNestResults() { return nestResults; }
    
    public final ResultsSelectionManager  getSelectionManager() { return selectionManager; }
    
    /**
     * Unticks the checkbox cell in column 0 of every model row and repaints; selectionManager
     * itself is left untouched.
     */
    public final void  clearSelectionView() {
        TableModel tm = table.getModel();
        int len = tm.getRowCount();
        for (int i=0; i<len; i++)
            ((ResultCheckboxCell)tm.getValueAt(i,0)).setState(false, false);
        table.repaint();
    }
    
    /**
     * During superclass construction, before initialize has created the table, the font goes to
     * the panel itself; afterwards it goes to the table and preview directly, while the details
     * document receives the family and size through HTML_FONT_ATTR.
     */
    public final void  setFont(Font font) {
        currentFont = font;
        
        if (table == null) super.setFont(font);
        else {
            StyleConstants.setFontFamily(HTML_FONT_ATTR, font.getName());
            StyleConstants.setFontSize(HTML_FONT_ATTR, font.getSize());
            
            table.setFont(font);
            previewArea.setFont(font);
            // A null argument keeps the current details text and only reapplies the font
            // attributes.
            updateDetails(null);
        }
        
    }
    
    
    
    // sets the details text (if given) and reapplies the current font to the whole document
    private final void  updateDetails(String s) {
        // setCharacterAttributes with replace false merges the family and size into each run's
        // existing attributes, so bold labels keep their weight. Resetting the caret scrolls the
        // view back to the top.
        if (s != null) detailsArea.setText(s);
        ((DefaultStyledDocument)detailsArea.getDocument()).setCharacterAttributes(0, detailsArea.getDocument().getLength(), HTML_FONT_ATTR, false);
        detailsArea.setCaretPosition(0);
    }
    
    /**
     * Builds the details HTML for one row's AddressData and hands it to updateDetails(String),
     * which also reapplies the font.
     */
    private final void  updateDetails(int modelRowIdx) {
        AddressData ad = ((ResultsTableModel)table.getModel()).getResultAtRow(modelRowIdx);
        
        String dateStr;
        // Any modification time below 5000 is shown as "Unknown"; for example 0 gives "Unknown",
        // while larger values are formatted with the medium date and time style.
        if (ad.getDateModified() < 5000)
            dateStr = "Unknown";
        else
            dateStr = DETAILS_DATE_FORMATTER.format( new Date(ad.getDateModified()) );
        
        StringBuffer sb = new StringBuffer();
            
                // Title, address, content types, date and source pass through escapeHtml, so
                // characters such as < show literally; the content length is followed by "k".
                sb.append("<html><body><b>Title:</b> ")
                
                .append(escapeHtml(ad.getTitle()))
                .append("<br><b>Url:</b> ")
                .append(escapeHtml(ad.getAddress()))
                .append("<br><b>Page Size: </b>")
                .append(ad.getContentLength())
                .append("k <b>Content types:</b> ")
                .append(escapeHtml(ad.contentTypesToString()))
                .append("<br><b>Date Modified:</b> ")
                .append(escapeHtml(dateStr))
                .append(" <b>Where Found:</b> ")
                .append(escapeHtml(ad.getCullSource()))
                .append("<br>")
                .append(ad.getSummary())
                .append("</body></html>");
        
        updateDetails( sb.toString() );
    }
    
    // encodes text for display within the HTML details document
    private static String  escapeHtml(String s) {
        // String.valueOf turns a null argument into the text "null", so a missing value prints
        // that word. For example, a<b&"c" becomes a&lt;b&amp;b&quot;c&quot; without the repeated
        // b, that is a&lt;b&amp;&quot;c&quot;.
        String str = String.valueOf(s);
        StringBuffer out = new StringBuffer(str.length());
        for (int i=0, len=str.length(); i<len; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    
    // updates those fields which may be of interest to the user
    final void  updatePreview(int modelRowIdx) {
        // This placeholder stands until the token list, which may be slow to build, is ready.
        // Runs on the event thread.
        previewArea.setText("Fetching preview . . .");
        
        AddressData ad = ((ResultsTableModel)table.getModel()).getResultAtRow(modelRowIdx);
        // The header reads the prefix, ": ", the address and a trailing space.
        previewHeader.setHeaderText(new StringBuffer(PREVIEW_HEADER_PREFIX).append(": ").append(ad.getAddress()).append(' ').toString());
        // Uses the content cached on the result when present; otherwise AddressUtils builds a
        // token list for it.
        StringTokenList stl = ad.getVisibleContent();
        if (stl == null) stl = AddressUtils.generateStringTokenList(ad, true);
        // A list shorter than 10 tokens counts as no preview; for example, 9 tokens show the
        // message below.
        if (stl == null || stl.size() < 10)
            previewArea.setText("No preview available.\n\nPlease note that previews cannot be retrieved from saved searches.");
        else {
            previewArea.setText(stl.dump());
        }
        
        previewArea.setCaretPosition(0);
    }
    
    
    public final Font  getFont() {
        // The table is null only during superclass construction, before initialize has run.
        return table == null ? super.getFont() : table.getFont();
    }
    
    
    public final Font  getDefaultFont() {
        return ResultsTable.DEFAULT_FONT;
    }
    
    public final boolean  isFresh() {
        return fresh;
    }
    
    public final void  setFresh(boolean b) {
        fresh = b;
    }
    
    /**
     * Empties the table and refills it from currentResults. It fires no display event.
     */
    public final void  ignoreResultVisibility(boolean b) {
        ignoreResultVisibility = b;
        ((ResultsTableModel)table.getModel()).clearModel();
        
        if (!ignoreResultVisibility) {
            // The clone is filtered rather than currentResults, so hidden results stay in the
            // master list and can be shown again later.
            List ll = (List)currentResults.clone();
            for (Iterator iter=ll.iterator(); iter.hasNext(); )
                if (!((AddressData)iter.next()).displayToUser()) iter.remove();
            table.addResults(ll);
            
        } else
            table.addResults(currentResults);
        
    }
    
    public final boolean  isIgnoringResultVisibility() { return ignoreResultVisibility; }
    
    

    /*
     * implementation for QueryActionListener
     */
    
    public void queryStarted(QueryActionEvent e) {
        // Empties the results and the selection, blanks both panes and the preview header, and
        // marks the area fresh for the new query.
        clearResults();
        
        previewArea.setText("");
        previewHeader.setHeaderText( PREVIEW_HEADER_PREFIX+' ' );
        updateDetails("<html></html>");
        fresh = true;
        
    }
    
    public void  queryEnded(QueryActionEvent e) {}
    

    
    // to be used with care.
    // the returned list is not a copy
    public final List  getResultsAsShown() {
        return ((ResultsTableModel)table.getModel()).getResults();
    }
    
    public List getAllResults() {
        // A shallow copy: the list is new, but the AddressData objects are shared.
        return (List)currentResults.clone();
    }
    
    public final int  getAllResultsCount() { return currentResults.size(); }
    public final int  getResultsAsShownCount() { return ((ResultsTableModel)table.getModel()).getRowCount(); }
    
    public final AddressData  getResultForUrl(String url) {
        // A linear scan over all results, hidden ones included, returning the first whose address
        // matches, or null; url must be non-null because equals is called on it.
        for (int i=0, len=currentResults.size(); i<len; i++)
            if (url.equals(((AddressData)currentResults.get(i)).getAddress()))
                return (AddressData)currentResults.get(i);
        return null;
    }
    
    
    public final void  clearResults() {
        // Fires a display event of type 3 after the selection, the table and the master list have
        // all been emptied.
        selectionManager.clearSelectedResults();
        ((ResultsTableModel)table.getModel()).clearModel();
        currentResults.clear();
        
        fireResultsDisplayEvent(new ResultsDisplayEvent(this, 3));
    }
    
    
    /**
     * The caller's list is changed in place and must support remove. Example: incoming A, B, C
     * with A already known and C hidden; currentResults gains B and C, the table gains only B, and
     * both flags are set.
     */
    public final void  newResults(List results) {
        int eventType = 0;
        
        synchronized (currentResults)  {
        
            // Removal uses equals, so a result counts as known when it equals any entry already
            // held.
            for (int i=0, len=currentResults.size(); i<len; i++)
                results.remove( currentResults.get(i) );
            
            
            if (results.size() > 0) {
                currentResults.addAll(results);
                eventType |= ResultsDisplayEvent.RESULTS_CNT;
                
                if (!ignoreResultVisibility)
                    for (Iterator iter=results.iterator(); iter.hasNext(); )
                        if (!((AddressData)iter.next()).displayToUser()) iter.remove();
                
                if (results.size() > 0) {
                    table.addResults(results);
                    eventType |= ResultsDisplayEvent.VISIBLE_RESULTS_CNT;
                }
            }
            
            
        }
        
        // The event is fired outside the synchronized block, and only when something was added.
        if (eventType != 0)
            fireResultsDisplayEvent(new ResultsDisplayEvent(this, eventType));
    }
    
    
    public final void  resetColumnState() {
        // Returns column widths and ordering to the table's own defaults.
        table.resetColumnWidths();
        table.resetColumnOrdering();
    }
    
    
   /*======================================================*\
    ||                                 PREFERENCE PERSISTENCE ||
    \*======================================================*/
    
    final void  saveColumnState(TableColumnModel tcm) {
        // Records each column's header value and preferred width in view order; it is called from
        // ResultsColumnListener's worker thread once the changes have paused.
        int len = tcm.getColumnCount();
        String[] columns = new String[len];
        String[] widths = new String[len];
        for (int i=0; i<len; i++) {
            TableColumn tc = tcm.getColumn(i);
            columns[i] = (String)tc.getHeaderValue();
            widths[i] = Integer.toString( tc.getPreferredWidth() );
        }
        
        try {
            GPreferences.saveDefaultListProperty(COLUMN_STATE_WIDTHS_KEY, widths);
            GPreferences.saveDefaultListProperty(COLUMN_STATE_NAMES_KEY, columns);
            
        } catch (Exception e) {
            if (com.jallavan.Runtime.DEBUG) e.printStackTrace();
            
            // Any failure while saving is reported only once per run, through the static flag.
            if (!shownSavingColumnStateWarning) {
                shownSavingColumnStateWarning = true;
                JOptionPane.showMessageDialog( this, UITools.formatMsgForDialog(40, new StringBuffer().append("The following error occurred while attempting to save column positioning information for the results table display:\n\n").append(e.getMessage()).toString()), "Error Saving Display Preferences", JOptionPane.WARNING_MESSAGE );
            }
        }
    }
    
    
    private final void  restoreColumnState(TableColumnModel tcm) {
        String[] names = GPreferences.getDefaultListProperty(COLUMN_STATE_NAMES_KEY, null);
        String[] widths = GPreferences.getDefaultListProperty(COLUMN_STATE_WIDTHS_KEY, null);
        // If either saved list is missing or empty, the table falls back to its default widths and
        // ordering.
        if (names == null || widths == null || names.length == 0 || widths.length == 0) {
            resetColumnState();
            return;
        }
        table.resetColumnWidths();
        // For each view position i the column named names[i] gets width widths[i] and is moved to
        // position i. Example: saved Title, Url while the view shows Url, Title; at i=0 Title is
        // found at 1 and moved to 0. Any failure at a position is caught and that position is
        // skipped.
        for (int i=0, len=tcm.getColumnCount(); i<len; i++)
            try {
                int idx = tcm.getColumnIndex(names[i]);
                TableColumn tc = tcm.getColumn(idx);
                tc.setPreferredWidth(Integer.parseInt(widths[i]));
                tcm.moveColumn(idx, i);
            } catch (Exception e) { if (com.jallavan.Runtime.DEBUG) e.printStackTrace(); }
    }
    
    
    /*======================================================*\
    ||                        INNER CLASSES                 ||
    \*======================================================*/
    
    
    
    
    private static final class ActiveResultsAreaListener extends WindowAdapter {
        final GResultsArea resultsArea;
        
        /**
         * Activation of the parent window tells the display listeners that this area is now the
         * active one.
         */
        public final void  windowActivated (WindowEvent evt) { resultsArea.fireResultsDisplayEvent( new ResultsDisplayEvent(resultsArea, ResultsDisplayEvent.ACTIVE_AREA) ); }
        /**
         * Closing and closed both lead to uninstall, so one window may trigger it twice.
         */
        public final void  windowClosing   (WindowEvent evt) { windowClosed(evt); }
        public final void  windowClosed    (WindowEvent evt) {
            resultsArea.uninstall();
        }
        public ActiveResultsAreaListener(GResultsArea area){  resultsArea = area;  }
    }
    
    
    /**
     * Runs when a bottom pane is resized and measures that pane as split height minus divider
     * location minus divider size. Example: height 400, divider 380 and size 5 give 15, which is
     * under the 25 px threshold, so the split collapses and both buttons are cleared. Otherwise,
     * if nothing was shown, details open at the dragged position.
     */
    private static final class SplitSizeListener extends ComponentAdapter {
        private int thresholdHeight;
        
        final GResultsArea resultsArea;
        
        public final void  componentResized(ComponentEvent evt) {
            int bottomCompHeight = resultsArea.split.getHeight() - resultsArea.split.getDividerLocation() - resultsArea.dividerSize;
            if (bottomCompHeight < thresholdHeight) {
                resultsArea.closeSplit();
                resultsArea.previewButton.setSelected(false);
                resultsArea.detailsButton.setSelected(false);
            } else if (!resultsArea.previewVisible && !resultsArea.detailsVisible) {
                resultsArea.detailsButton.setSelected(true);
                resultsArea.showDetailsSplit(false);
            }
        }
        
        private final void  initialize() {
            thresholdHeight = 25;  // px
        }
        
        public SplitSizeListener(GResultsArea rArea) {
            resultsArea = rArea;
            initialize();
        }
    }
    
        
    
    
    /**
     * Non-static, so it can read the visibility flags and call the update methods of the enclosing
     * area.
     */
    final class MetaInfoUpdateListener implements ListSelectionListener {
        int rowIdx;
        boolean wait;
        Thread previewUpdateThread;
        
        public final void  valueChanged(ListSelectionEvent evt) {
            // No work is done while both panes are hidden.
            if (!previewVisible && !detailsVisible) return;
            
            // Each change sets wait again, so the worker keeps sleeping in 150 ms steps until one
            // full step passes with no new selection.
            wait = true;
            rowIdx = ((ListSelectionModel)evt.getSource()).getMinSelectionIndex();
            // A negative index means the selection was cleared, and the panes keep their text.
            if (rowIdx < 0) return;
            else if (previewUpdateThread == null) {
                previewUpdateThread = new Thread() {   public final void  run() {
                    while (wait) try {
                        wait = false;
                        sleep(150);
                    } catch (Exception e) {}
                    int effRowIdx = -1; // the most recently selected row index
                    // Rows chosen meanwhile are picked up here; the loop repeats until the row it
                    // passed on is the latest selected one. The panes are updated on the event
                    // thread.
                    while (effRowIdx != rowIdx) {
                        effRowIdx = rowIdx;
                        final int idx = effRowIdx;
                        SwingUtilities.invokeLater(new Runnable() {   public final void  run() {
                            if (previewVisible)
                                updatePreview( idx );
                                
                            else if (detailsVisible)
                                updateDetails( idx );
                        } });
                    }
                    // Clearing the reference lets the next selection change start a fresh worker.
                    previewUpdateThread = null;    // and die
                } };
                previewUpdateThread.start();
            }
        }
    }
    
    
    
    /**
     * Uses the same waiting pattern as MetaInfoUpdateListener, but with 1000 ms steps, so a burst
     * of drags or resizes leads to a single save. The save runs on the worker thread, using the
     * column model from the request that started it.
     */
    final class ResultsColumnListener implements TableColumnModelListener {
        boolean wait;
        Thread savingThread;
        
        public final void  columnMoved        (TableColumnModelEvent evt) { req_saveColumnState( (TableColumnModel)evt.getSource() );  }
        public final void  columnMarginChanged(ChangeEvent evt)           { req_saveColumnState( (TableColumnModel)evt.getSource() );  }
        private final void  req_saveColumnState(final TableColumnModel tcm) {
            wait = true;
            if (savingThread == null) {
                savingThread = new Thread() {   public final void  run() {
                    while (wait) try {
                        wait = false;
                        sleep(1000);
                    } catch (Exception e) {}
                    saveColumnState( tcm );
                    savingThread = null;
                } };
                savingThread.start();
            }
        }
        
        /**
         * Selection, removal and addition of columns do not trigger a save.
         */
        public final void  columnSelectionChanged    (ListSelectionEvent evt) {}
        public final void  columnRemoved             (TableColumnModelEvent evt) {}
        public final void  columnAdded               (TableColumnModelEvent evt) {}
    }
    
    
    
    /**
     * Shows the link menu only when the platform reports a popup trigger over an actual row; the
     * menu is given that row's address before its popup opens at the click point.
     */
    private static class ResultsTableContextualMenuListener extends MouseAdapter {
        private ContextualMenu contextMenu;
        
        final GResultsArea resultsArea;
        
        public void  mousePressed(MouseEvent e) {
            if (GeminiClient.CURRENT_PLATFORM.isPopupTrigger(e)) {
                int row = resultsArea.table.rowAtPoint(e.getPoint());
                if (row > -1) {
                    contextMenu.setUrl( ((ResultsTableModel)resultsArea.table.getModel()).getResultAtRow(row).getAddress() );
                    contextMenu.getPopupMenu().show(resultsArea.table, e.getX(), e.getY());
                }
            }
        }
        
        private final void  initialize() {
            contextMenu = new ContextualMenu(resultsArea);
        }
        
        public ResultsTableContextualMenuListener(GResultsArea area) {
            resultsArea = area;
            initialize();
        }
    }
    
    // instantiated again with each GResultsArea
    private static class ContextualMenu extends JMenu {
        /**
         * Set by the mouse listener just before the popup is shown; both menu actions read it when
         * chosen.
         */
        private String url;
        
        final GResultsArea resultsArea;
        
        private final void  buildMenu() {
            JMenuItem copy = new JMenuItem("Copy Link to Clipboard");
            JMenuItem open = new JMenuItem("Open Link in Browser");
            add(open);
            add(copy);
            
            copy.addActionListener( new ActionListener() {   public final void  actionPerformed(ActionEvent e) {
                // A temporary text field is used only to put the URL on the clipboard through its
                // selectAll and copy.
                JTextField tmp = new JTextField(url);
                tmp.selectAll();
                tmp.copy();
            } } );
            open.addActionListener( new ActionListener() {   public final void  actionPerformed(ActionEvent e) {
                // Opening the link is left to the current platform object.
                GeminiClient.CURRENT_PLATFORM.openLink(url);
            } } );
        }
        
        public void  setUrl(String u) { url=u; }
        
        public ContextualMenu(GResultsArea resultsArea) {
            this.resultsArea = resultsArea;
            buildMenu();
        }
    }
    
    
    /**
     * Groups results for one host and answers every displayed field from parent. The constructor
     * puts the first result both in parent and in group; sort then orders group, reversing it if
     * asked, and removes the first element to become the new parent, so after a sort the parent is
     * no longer in group.
     */
    private static class NestedAddressData extends AddressData implements Comparable {
        private final String host;
        private AddressData parent;
        private ArrayList group;
        
        final GResultsArea resultsArea;
        
        public String  getHost() { return host; }
        public List getGroup() { return group; }
        public void  add(AddressData ad) { group.add(ad); }
        public void  sort(Comparator c, boolean reverse){
            // A null comparator falls back to the elements' natural ordering.
            if (c != null) Collections.sort(group, c);
            else Collections.sort(group);
            if (reverse) Collections.reverse(group);
            parent = (AddressData)group.remove(0);
        }
        
        public boolean  displayToUser() { return parent.displayToUser(); }
        public int  getRating() { return parent.getRating(); }
        public String  getAddress() { return parent.getAddress(); }
        public int  getContentLength() { return parent.getContentLength(); }
        public List getContentTypeList() { return parent.getContentTypeList(); }
        public long  getDateModified() { return parent.getDateModified(); }
        public String  getTitle() { return parent.getTitle(); }
        public String  getCullSource() { return parent.getCullSource(); }
        public String  getSummary() { return parent.getSummary(); }
        /**
         * Compares through the parent, passing the other object unchanged.
         */
        public int  compareTo(Object o) { return parent.compareTo(o); }
        
        private final void  initialize() {
            group = new ArrayList();
        }
        
        public NestedAddressData(GResultsArea resultsArea, String host, AddressData ad) {
            this.resultsArea = resultsArea;
            initialize();
            parent = ad;
            this.host = host;
            group.add(ad);
        }
    }
    
    
    
    
    /**
     * Must run first in the constructor: setFont, the listeners and the layout code all use the
     * objects created here.
     */
    private void initialize()
    {
     	COLUMN_RESIZE_LISTENER=new ResultsColumnListener();
    	 table=new ResultsTable();
    	 selectionManager=new ResultsSelectionManager();
    	 ignoreResultVisibility=false;
    	 firstvalidate=true;
    	 currentResults=new ArrayList();
    	 previewArea = new JTextArea(); 
    	 previewVisible =false;
        detailsVisible=false;
     	// The details pane starts as an empty HTML document.
     	detailsArea=new JEditorPane("text/html",  "<html></html>");
     	previewHeader = new ScrollableHeader(PREVIEW_HEADER_PREFIX+' ', UIManager.getColor("Table.selectionBackground"));
     	HTML_FONT_ATTR=new SimpleAttributeSet();
        displayListeners = new ArrayList();
    	rdEvent=new ResultsDisplayEvent(this, ResultsDisplayEvent.ACTIVE_AREA);
    } 
    
    
    public GResultsArea(GFrame parentFrame) {
        // A top-level area that follows queries, with nesting from preferences and no initial
        // results.
        this(parentFrame,false,GPreferences.groupResults(),null);
    }
    
    
    public GResultsArea(JFrame parentFrame, boolean subResults, boolean nestResults, List initialResults) {
        initialize();
        this.parentFrame = parentFrame;
        this.nestResults = nestResults;
        
        // Display listeners are only registered further down, so any event fired while adding
        // initial results reaches nobody; the given list is changed in place by newResults.
        if (initialResults != null) newResults( initialResults );
        setAlignmentX( Component.LEFT_ALIGNMENT );
        setLayout(new BorderLayout(0,0));
        
        parentFrame.addWindowListener( activeResultsAreaListener = new ActiveResultsAreaListener(this) );
        // Only top-level areas follow query start and end; sub-result areas keep their initial
        // results.
        if (!subResults) GeminiClient.getGemini().addQueryActionListener(this);
        addResultsDisplayListener( GeminiClient.getGemini() );
        addResultsDisplayListener( GFrame.RESULTS_LISTENER );
        
        // display font from the preferences
        setFont( GPreferences.getDisplayFont() );
        
        
        table.getColumnModel().addColumnModelListener(COLUMN_RESIZE_LISTENER);
            
        table.addMouseListener( new ResultsTableContextualMenuListener(this) );
        // A double click on a row opens details at the default size and syncs both toggle buttons.
        table.addMouseListener( new DoubleClickListener() {
            public final void  mouseDoubleClicked(MouseEvent evt) {
                int rowIdx = table.rowAtPoint(evt.getPoint());
                if (rowIdx > -1) {
                    showDetailsSplit(true);
                    detailsButton.setSelected(true);
                    previewButton.setSelected(false);
                }
            }
        } );
        // Single selection makes getMinSelectionIndex the selected row in the update code.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener( new MetaInfoUpdateListener() );
        
        table.addResultsTableListener(this);
        
        
        GFrame.registerTextComponent(previewArea);
        previewArea.setEditable(false); previewArea.setLineWrap(true);
        previewArea.setWrapStyleWord(true);
        previewScrollable = new JScrollPane(previewArea);
        
        previewHeader.setFont( DETAILS_HEADER.getFont() );
        previewScrollable.setColumnHeaderView(previewHeader);
        // Zero minimum and preferred heights let the divider squeeze the bottom pane away
        // entirely.
        previewScrollable.setMinimumSize( new Dimension(previewScrollable.getMinimumSize().width, 0) );
        previewScrollable.setPreferredSize( new Dimension(previewScrollable.getPreferredSize().width, 0) );
        
        
        // set up the details pane
        GFrame.registerTextComponent(detailsArea);
        detailsScrollable = new JScrollPane(detailsArea);
            detailsScrollable.setColumnHeaderView( DETAILS_HEADER );
            detailsScrollable.setMinimumSize( new Dimension(detailsScrollable.getMinimumSize().width, 0) );
            detailsScrollable.setPreferredSize( new Dimension(detailsScrollable.getPreferredSize().width, 0) );
        
        
        JPanel topSplit = new JPanel();
            topSplit.setLayout( new BoxLayout(topSplit,BoxLayout.Y_AXIS) );
        topSplit.add( new JScrollPane(table) );
        
        JPanel status = new JPanel();
        status.setLayout( new BoxLayout(status,BoxLayout.X_AXIS) );
        status.add( new GStatusArea(this, subResults) );
        status.add( Box.createHorizontalGlue() );
        // The buttons are created here; each one's listener refers to the other's field, which is
        // set before any click arrives.
        status.add( detailsButton = getDetailsToggleButton() );
        status.add( previewButton = getPreviewToggleButton() );
        topSplit.add(status);
        
        // On macOS both toggle buttons get a font at 85 percent size, truncated; for example 13
        // becomes 11.
        if (GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS) {
            Font f = detailsButton.getFont();
            detailsButton.setFont(   f = new Font( f.getName(), f.getStyle(), (int)(f.getSize()*0.85) )   );
            previewButton.setFont(f);
        }
        
        // The details pane starts as the bottom component, with continuous layout off.
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, topSplit, detailsScrollable);
        dividerSize = split.getDividerSize();
        add(split);
    }
    
    
    
    /*======================================================*\
    ||                                                      ||
    ||                    CALLBACK METHODS                  ||
    ||                                                      ||
    \*======================================================*/
    
    
    
    // when the table model has as event
    public final void  handleResultsTableEvent(ResultsTableEvent evt) {
        // Only checkbox toggles are handled: the event data's text is used as a URL, looked up in
        // all results, and its selection toggled; an unknown URL is ignored.
        switch (evt.getType()) {
            case ResultsTableEvent.CHECKBOX_STATE_TYPE :
                AddressData ad = getResultForUrl( evt.getData().toString() );
                if (ad != null)
                    selectionManager.toggleResultSelection(ad);
                break;
        }
    }
    
    
    
    
}
