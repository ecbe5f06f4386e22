/*
 * Modal dialog that searches within the currently shown results, turning the entered terms and
 * ticked option boxes into a parameter map. processInput fills and validates the map, with each
 * selected KeyedCheckBox adding its key. The start listener then passes the map and the current
 * results list to SubsearchLogic.subsearch on a separate thread. Progress arrives through
 * ProgressListener and is shown as a percentage; if results remain, they open in a new frame and
 * the dialog disposes itself. The advanced options sit in a disclosure panel whose expanded state
 * is kept in preferences.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.DisclosurePanel;
import com.jallavan.client.ui.UITools;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.SubsearchLogic;
import com.jallavan.util.ProgressListener;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class SubsearchDialog extends JDialog implements ProgressListener {

  /**
   * Preference holding "true" or "false" for whether the advanced options were last left expanded.
   */
  private static final String SHOW_ADV_OPTIONS_PREF_KEY = "com.jallavan.gemini.client.subsearch.advoptions";

  /**
   * Combo box labels; processInput compares the selected item with FILTER_SS to set the value of
   * found_searchservice.
   */
  private static final String FILTER_SS = "through a search service";
  private static final String FILTER_LW = "via localized webcrawling";

  /**
   * Shared by all dialog instances and created on first use, two points smaller than the widget's
   * default font.
   */
  private static Font SELECTION_FONT = null;
  private static Font CB_TEXT_FONT = null;

  public static final String TITLE = "Find in Results";

  JTextField terms;
  JButton start;
  private final DisclosurePanel advOptions;
  /**
   * Every KeyedCheckBox made in getAdvOptions, in creation order; processInput reads their keys
   * and states.
   */
  private ArrayList advOptionCbs;
  JProgressBar progress;
  private JComboBox SS_LW_selection;


  /**
   * Converts completed out of total into a percentage, 3 of 12 giving 25, and gives 0 when the
   * total is 0 to avoid dividing by zero. The update is posted to the event thread because the
   * subsearch that reports here runs on its own thread.
   */
  public final void progressChanged(final int comp, final int todo) {
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {
        progress.setValue((todo == 0 ? 0 : comp*100/todo));
      }
    });
  }

  private final void processInput(Map params) {

    if (terms.getText().length() > 0)
      params.put("search_terms", terms.getText());

    int len = advOptionCbs.size();

    for (int i = 0; i < len; i++) {

      KeyedCheckBox cb = (KeyedCheckBox)(advOptionCbs.get(i));
      if (cb.isSelected())
        params.put(cb.getKey(), Boolean.TRUE);
    
    }

    // found_searchservice is present only when its box is ticked; its TRUE placeholder is then
    // replaced by TRUE for the search service choice or FALSE for webcrawling.
    if (params.containsKey("found_searchservice"))
      params.put("found_searchservice", (SS_LW_selection.getSelectedItem().equals(FILTER_SS) ? Boolean.TRUE : Boolean.FALSE));

    // A search needs terms plus at least one place to look: terms with only Page Titles ticked
    // qualify, but Page Content ticked with no terms does not.
    boolean searchPresent = false;
    if (params.containsKey("search_terms") &&
        (params.containsKey("page_content") || 
         params.containsKey("page_titles") ||
         params.containsKey("page_urls"))
       )
      searchPresent = true;

    boolean filterPresent = false;

    // Any ticked filter counts, including found_searchservice when its value is FALSE.
    if (params.containsKey("primary_terms") ||
        params.containsKey("preferred_terms") ||
        params.containsKey("content_types") ||
        params.containsKey("regex_terms") ||
        params.containsKey("found_searchservice")
       )

      filterPresent = true;

    if (!searchPresent && !filterPresent) {

      // An empty map tells the caller the query was rejected
      params.clear();
      JOptionPane.showMessageDialog(this,
          UITools.formatMsgForDialog (50, "You must either enter some keywords to search for " +
                                          "in page content, titles, or urls, or select from one " +
                                          "of the available filters."),
          "Invalid Query",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Needs initFields to have run, since it adds to advOptionCbs and configures SS_LW_selection.
   * The "Search in" boxes start ticked, and the filter boxes stay disabled until the master box is
   * ticked.
   */
  private final JPanel getAdvOptions() {

    KeyedCheckBox tmpCb;

    JPanel main = new JPanel();
    main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS));

    // This local panel shadows the terms text field within this method.
    JPanel terms = new JPanel();
    terms.setAlignmentY(TOP_ALIGNMENT);
    terms.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 40));
    terms.setLayout(new BoxLayout(terms, BoxLayout.Y_AXIS));
    main.add(terms);

    terms.add(new JLabel("Search in:"));
    tmpCb = new KeyedCheckBox("page_content", "Page Content", true);

    if (CB_TEXT_FONT == null) {
        Font f = tmpCb.getFont();
        CB_TEXT_FONT = new Font(f.getName(), f.getStyle(), f.getSize()-2);
    }
    tmpCb.setFont(CB_TEXT_FONT);

    advOptionCbs.add(tmpCb);
    terms.add(tmpCb);
    // Results loaded from a saved query are not fresh, so searching page content is both disabled
    // and unticked for them.
    if (!GeminiClient.getCurrentResultsArea().isFresh()) 
    {
        tmpCb.setEnabled(false);
        tmpCb.setSelected(false);
        tmpCb.setToolTipText("Cannot search content of results loaded from a saved query.");
    }

    tmpCb = new KeyedCheckBox("page_titles", "Page Titles", true);
    advOptionCbs.add(tmpCb);
    tmpCb.setFont(CB_TEXT_FONT);
    terms.add(tmpCb);

    tmpCb = new KeyedCheckBox("page_urls", "Page Urls", true);
    advOptionCbs.add(tmpCb);
    tmpCb.setFont(CB_TEXT_FONT);
    terms.add(tmpCb);

    JPanel filters = new JPanel();
    filters.setLayout(new BoxLayout(filters, BoxLayout.Y_AXIS));
    filters.setAlignmentY(TOP_ALIGNMENT);
    main.add(filters);

    final JCheckBox box = new JCheckBox("Filter findings, only show results:", false);
    filters.add(box);

    final ArrayList filterCbs = new ArrayList();

    // setSelected fires no action event, so unticking the found box here does not run its own
    // listener. The combo is therefore handled here: it is only ever disabled by this listener and
    // is enabled only by ticking the found box.
    box.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        final boolean enable = box.isSelected();
        int len = filterCbs.size();
        for (int i = 0; i < len; i++) {
          JCheckBox cb = ((JCheckBox)(filterCbs.get(i)));
          cb.setSelected(false);
          cb.setEnabled(enable);
        }

        if (SS_LW_selection.isEnabled()) {
          SS_LW_selection.setEnabled(enable);
        }
      }
    });

    tmpCb = new KeyedCheckBox("primary_terms", "containing primary terms", false);
    tmpCb.setFont(CB_TEXT_FONT);
    filters.add(tmpCb);
    filterCbs.add(tmpCb);
    advOptionCbs.add(tmpCb);

    tmpCb = new KeyedCheckBox("preferred_terms", "containing preferred terms", false);
    tmpCb.setFont(CB_TEXT_FONT);
    filters.add(tmpCb);
    filterCbs.add(tmpCb);
    advOptionCbs.add(tmpCb);

    tmpCb = new KeyedCheckBox("content_types", "containing selected content types", false);
    tmpCb.setFont(CB_TEXT_FONT);
    filters.add(tmpCb);
    filterCbs.add(tmpCb);
    advOptionCbs.add(tmpCb);

    tmpCb = new KeyedCheckBox("regex_terms", "containing original regular expressions", false);
    tmpCb.setFont(CB_TEXT_FONT);
    filters.add(tmpCb);
    filterCbs.add(tmpCb);
    advOptionCbs.add(tmpCb);

    JPanel SS_LW_area = new JPanel();
    SS_LW_area.setLayout(new BoxLayout(SS_LW_area, BoxLayout.X_AXIS));
    SS_LW_area.setAlignmentX(tmpCb.getAlignmentX());
    filters.add(SS_LW_area);

    // This box shares a row with the combo so that the two read as one phrase: "found" followed by
    // the chosen method.
    tmpCb = new KeyedCheckBox("found_searchservice", "found ", false);
    tmpCb.setFont(CB_TEXT_FONT);
    filterCbs.add(tmpCb);
    advOptionCbs.add(tmpCb);
    SS_LW_area.add(tmpCb);

    if (SELECTION_FONT == null) {
        Font sf = SS_LW_selection.getFont();
        SELECTION_FONT = new Font(sf.getName(), sf.getStyle(), sf.getSize()-2);
    }
    SS_LW_selection.setFont(SELECTION_FONT);
    // Capping the maximum size at the preferred size stops BoxLayout from stretching the combo
    // across the row.
    SS_LW_selection.setMaximumSize(SS_LW_selection.getPreferredSize());
    SS_LW_area.add(SS_LW_selection);

    tmpCb.addActionListener (new ActionListener() {
        public final void actionPerformed(ActionEvent evt) {
            SS_LW_selection.setEnabled(((JCheckBox)(evt.getSource())).isSelected());
        }
    });

    // Filters start disabled to match the unticked master box.
    int len = filterCbs.size();
    for (int i = 0; i < len; i++) ((JCheckBox)(filterCbs.get(i))).setEnabled(false);

    SS_LW_selection.setEnabled(false);

    return main;
  }

  /**
   * Must run before getAdvOptions and before any listener is attached, since both use these
   * fields.
   */
  private final void initFields() {
    terms = new JTextField();
    start = new JButton("Find");
    advOptionCbs = new ArrayList();
    progress = new JProgressBar();
    SS_LW_selection = new JComboBox(new String[] { FILTER_SS, FILTER_LW });
  }

  /**
   * Disables the Find button at once so a query cannot start twice, and re-enables it whenever the
   * query is rejected or yields nothing. On success the dialog is disposed with the button still
   * disabled.
   */
  final class SubsearchStartListener implements ActionListener {

    public final void actionPerformed(ActionEvent evt) {

      start.setEnabled(false);

      final HashMap params = new HashMap();

      processInput(params);

      // processInput has cleared the map and shown its own message, so the user can simply try
      // again.
      if (params.size() == 0) start.setEnabled(true);

      else {

        if (com.jallavan.Runtime.DEBUG) Logger.log(0, "Subsearch params: " + params);

        final List results = GeminiClient.getCurrentResultsArea().getResultsAsShown();

        if (results.size() == 0) {

          JOptionPane.showMessageDialog(SubsearchDialog.this,
              "No results available to search over.",
              "No Results Available",
              JOptionPane.INFORMATION_MESSAGE);
          start.setEnabled(true);
          return;
        }

        // The subsearch runs off the event thread so that progress updates can repaint. It reads
        // the results list after the call, which suggests subsearch prunes it in place. The
        // widgets are changed on the event thread.
        progress.setEnabled(true);
        Thread t = new Thread() {
          public final void run() {

            SubsearchLogic.subsearch(results, params, SubsearchDialog.this);
            SwingUtilities.invokeLater(new Runnable() {
              public final void run() {
                // An empty list after the subsearch means nothing matched; the dialog stays open
                // with the bar reset for another attempt.
                if (results.size() == 0) {
                  start.setEnabled(true);
                  progress.setEnabled(false);
                  progress.setValue(0);
                  JOptionPane.showMessageDialog(SubsearchDialog.this,
                      "No results were found that match the criteria\n" +
                      "you specified.",
                      "No Results Found",
                      JOptionPane.INFORMATION_MESSAGE);

                  return;
                }
                GFrame f = new GFrame("Subsearch Results for '" + terms.getText() + '\'');
                GResultsArea area = new GResultsArea(f, true, false, results);
                // The new area takes over the freshness of the area it was searched from.
                area.setFresh(GeminiClient.getCurrentResultsArea().isFresh());
                f.setContentPane(area);
                f.pack();
                // The frame takes the current frame's width and its height minus 100, and is
                // placed 15 pixels right and down from it but kept on screen.
                Dimension d = GFrame.getCurrentFrame().getSize();
                f.setSize(new Dimension(d.width, d.height-100));
                Point p = GFrame.getCurrentFrame().getLocation();
                f.setLocation(p.x+15, p.y+15);
                UITools.keepComponentOnScreen(f, p.x+15, p.y+15);
                SubsearchDialog.this.dispose();
                f.show();
              }
            });
          }
        };
        t.start();
      }
    }

    private SubsearchStartListener() {
    }
  }

  
  /**
   * Modal and fixed in size; Enter triggers Find because it is the default button.
   */
  public SubsearchDialog(JFrame parent) {
    super(parent, TITLE, true);
    initFields();
    setResizable(false);

    JPanel topInput = new JPanel();
    topInput.setLayout(new BoxLayout(topInput, BoxLayout.X_AXIS));
    topInput.setAlignmentX(LEFT_ALIGNMENT);
    topInput.add(new JLabel("Search for: "));
    topInput.add(terms);
    topInput.add(Box.createRigidArea(new Dimension(3, 3)));
    topInput.add(Box.createHorizontalGlue());
    topInput.add(start);
    start.addActionListener(new SubsearchStartListener());
    getRootPane().setDefaultButton(start);

    // The field is at least 300 pixels wide, with its maximum height pinned to its minimum height,
    // so BoxLayout may widen it but never make it taller.
    terms.setMinimumSize(new Dimension(300, terms.getMinimumSize().height));
    terms.setPreferredSize(terms.getMinimumSize());
    terms.setMaximumSize(new Dimension(terms.getMaximumSize().width, terms.getMinimumSize().height));

    final JPanel options = getAdvOptions();

    advOptions = new DisclosurePanel("Advanced Options", options);
    advOptions.setAlignmentX(LEFT_ALIGNMENT);
    // Options start expanded only when the saved preference is exactly "true".
    if (GPreferences.getDefaultStringProperty(SHOW_ADV_OPTIONS_PREF_KEY, "false").equals("true"))
      advOptions.showChild(true);

    // Expanding or collapsing changes the size the dialog needs, so it is repacked and the new
    // visible state is saved for the next dialog.
    advOptions.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pack();
        GPreferences.saveDefaultStringProperty(SHOW_ADV_OPTIONS_PREF_KEY, options.isShowing() ? "true" : "false");
      }
    });

    progress.setEnabled(false);
    progress.setAlignmentX(LEFT_ALIGNMENT);

    JPanel main = new JPanel();
    main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
    main.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    main.add(topInput);
    main.add(Box.createRigidArea(new Dimension(4, 4)));
    main.add(advOptions);
    main.add(Box.createRigidArea(new Dimension(6, 6)));
    main.add(progress);

    setContentPane(main);
  }

  /**
   * A check box carrying the map key that processInput stores with Boolean.TRUE when the box is
   * ticked.
   */
  private final class KeyedCheckBox extends JCheckBox {
    private final Object key;
    public final Object getKey() { return key; }
    public KeyedCheckBox(Object key, String text, boolean selected) {
      super(text, selected);
      this.key = key;
    }
  }
}
