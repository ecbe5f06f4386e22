/*
 * Builds a boolean query from keywords. A mirror field holds a copy of the main window's query.
 * Each DefinitionRow pairs an entered expression with "like" (OR) or "unlike" (NOT) and one
 * keyword parsed from that mirror. refreshPeerMirror parses the mirror with ParseTree, refills
 * currentKeywords and pushes them into every row's selector. buildAdvQuery wraps each chosen
 * keyword in a parenthesized group and shows the result, which Apply copies back into the peer
 * text component. The constructor must run init before buildUI, because buildUI already adds rows
 * that read currentKeywords and definitionRows.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.IconImage;
import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.evaluation.ParseException;
import com.jallavan.gemini.evaluation.ParseTree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.text.JTextComponent;

public class QueryAssistantPopup extends PopupWindow {
  
  private static final IconImage closeDefRowPressed = IconImage.getIcon(
      QueryAssistantPopup.class.getResourceAsStream("images/defRowCloseButtonDown.gif"),
      "images/defRowCloseButtonDown.gif");

  private static final IconImage closeDefRowNormal = IconImage.getIcon(
      QueryAssistantPopup.class.getResourceAsStream("images/defRowCloseButtonUp.gif"),
      "images/defRowCloseButtonUp.gif");

  private static final IconImage addDefRowPressed = IconImage.getIcon(
      QueryAssistantPopup.class.getResourceAsStream("images/defRowAddButtonDown.gif"),
      "images/defRowAddButtonDown.gif");

  private static final IconImage addDefRowNormal = IconImage.getIcon(
      QueryAssistantPopup.class.getResourceAsStream("images/defRowAddButtonUp.gif"),
      "images/defRowAddButtonUp.gif");

  
  /**
   * Lays out the panel from top to bottom: prompt, mirror field, rows prompt, row area with the
   * Add Entry bar, result prompt, read-only result area and button bar. It assigns
   * entryPeerMirror, defArea and constructedQuery, which the other methods use.
   */
  final private JComponent buildUI() {

    /*
     * Construct the row that will mirror the "orig" query entry in the
     * main window...
     */
    entryPeerMirror = new LeftTextField(20);
    // Caps the height at the preferred height so BoxLayout does not stretch the field vertically;
    // the width may still grow.
    entryPeerMirror.setMaximumSize(
        new Dimension(entryPeerMirror.getMaximumSize().width,
                      entryPeerMirror.getPreferredSize().height));

    // Leaving the mirror reparses it. On success peerMirrorAltered becomes true, so later showings
    // keep the user's text instead of recopying the main window's.
    entryPeerMirror.addFocusListener(new FocusAdapter() {
      public final void focusLost(FocusEvent e) {
        refreshPeerMirror(entryPeerMirror.getText());
      }
    });

    // Enter or Return moves focus onward, which fires the focusLost reparse above.
    entryPeerMirror.addKeyListener(new KeyAdapter() {
      public final void keyTyped(KeyEvent e) {
        int typed = e.getKeyChar();
        if ((typed == '\n') || (typed == '\r'))
          entryPeerMirror.transferFocus();
      }
    });

    JPanel peerMirrorArea = new JPanel();
    peerMirrorArea.setLayout(new BoxLayout(peerMirrorArea, BoxLayout.X_AXIS));
    peerMirrorArea.setAlignmentX(LEFT_ALIGNMENT);
    peerMirrorArea.add(Box.createRigidArea(new Dimension(5, 1)));
    peerMirrorArea.add(entryPeerMirror);
    peerMirrorArea.add(Box.createRigidArea(new Dimension(5, 1)));


    LeftJLabel mirrorLabel =
      new LeftJLabel("Enter keywords to search for...");

    /*
     * Construct the area that will contain the currently defined
     * DefinitionRows, as well as the Add Entry bar
     */
    defArea = new JPanel();
    defArea.setAlignmentX(LEFT_ALIGNMENT);
    defArea.setLayout(new BoxLayout(defArea, BoxLayout.Y_AXIS));

    /*
     * Construct the "Add Entry" button
     */
    ImageButton addRow = new ImageButton("Add Entry", addDefRowNormal,
                                         addDefRowPressed);
    addRow.setAlignmentX(LEFT_ALIGNMENT);
    addRow.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        addDefinitionRow();
      }
    });

    JPanel addRowArea = new JPanel();
    addRowArea.setLayout(new BoxLayout(addRowArea, BoxLayout.X_AXIS));
    addRowArea.setAlignmentX(LEFT_ALIGNMENT);
    addRowArea.add(Box.createRigidArea(new Dimension(5, 1)));
    addRowArea.add(addRow);

    // The Add Entry bar is added first so it stays the last child; addDefinitionRow inserts each
    // row just before it.
    defArea.add(addRowArea);

    // Starts with two empty rows; each call shows the prepared on-deck row and prepares another.
    addDefinitionRow();
    addDefinitionRow();
    
    
    LeftJLabel defAreaLabel =
      new LeftJLabel("...specify a set of terms that are like and unlike those keywords...");


    LeftJLabel constQueryLabel =
      new LeftJLabel("...and Gemini will generate an advanced query for you:");

    // Read-only, two rows by twenty columns, word-wrapped; only buildAdvQuery and
    // refreshPeerMirror write to it.
    constructedQuery = new JTextArea(2, 20);
    constructedQuery.setAlignmentX(LEFT_ALIGNMENT);
    constructedQuery.setLineWrap(true);
    constructedQuery.setWrapStyleWord(true);
    constructedQuery.setEditable(false);

    JPanel constArea = new JPanel();
    constArea.setAlignmentX(LEFT_ALIGNMENT);
    constArea.setLayout(new BoxLayout(constArea, BoxLayout.X_AXIS));
    constArea.add(Box.createRigidArea(new Dimension(10, 1)));
    constArea.add(constructedQuery);
    constArea.add(Box.createRigidArea(new Dimension(10, 1)));

    /*
     * Now build the 'Clear All', 'Cancel' and 'Apply' buttons
     */
    final JButton clear = new JButton("Clear All");
    clear.setAlignmentX(LEFT_ALIGNMENT);
    clear.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // With no rows the button does nothing. Answering No keeps the rows, but the query is
        // still rebuilt; after Yes, buildAdvQuery has no rows, so the result is the mirror text
        // unchanged.
        if (definitionRows.size() > 0) {
          int choice =
            JOptionPane.showConfirmDialog(QueryAssistantPopup.this,
              "Are you sure you want to\nclear all of your current entries?",
                "Confirm Clearing",
                JOptionPane.YES_NO_OPTION);
          if (choice == JOptionPane.YES_OPTION)
            removeAllDefinitionRows();
          reclaimActiveState();
          buildAdvQuery();
        }
      }
    });


    final JButton cancel = new JButton("Cancel");
    cancel.setAlignmentX(LEFT_ALIGNMENT);
    cancel.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        QueryAssistantPopup.this.dispose();
      }
    });


    final JButton apply = new JButton("Apply");
    apply.setAlignmentX(LEFT_ALIGNMENT);
    apply.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // Copies the result area's text as last written by buildAdvQuery or refreshPeerMirror.
        qEntryPeer.setText(constructedQuery.getText());
        QueryAssistantPopup.this.dispose();
      }
    });

    JPanel buttonArea = new JPanel();
    buttonArea.setAlignmentX(LEFT_ALIGNMENT);
    buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.X_AXIS));
    // The glue pushes the three buttons to the right edge.
    buttonArea.add(Box.createHorizontalGlue());
    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));
    buttonArea.add(clear);
    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));
    buttonArea.add(cancel);
    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));
    buttonArea.add(apply);
    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));

    /*
     * Construct the HelpButton
     */
    HelpPopup.HelpButton b =
      HelpPopup.createHelpButton(buttonArea,
                                 "Query Assistant",
                                 "The Query Assistant provides a simple interface " +
                                 "that allows you to build queries containing boolean " +
                                 "expressions without knowing anything about booleans " +
                                 "or how to use them. In short, using boolean " +
                                 "expressions will lead to more successful searching, " +
                                 "regardless of the information you need.\n\n" +

                                 "Using the Query Assistant is simple. First, enter " +
                                 "a set of keywords in the topmost input area (keywords " +
                                 "you've already entered in the main Gemini window will " +
                                 "be copied into the Query Assistant automatically).  " +
                                 "Then, enter a another set of words below that topmost " +
                                 "input area that are like and unlike the keywords you've " +
                                 "entered.  By choosing 'like' or 'unlike' and by choosing " +
                                 "keywords from the rightmost drop-down menus, you can " +
                                 "define relationships between your original keywords and " +
                                 "the terms that are like and unlike them.\n\n" +

                                 "Gemini will use those relationships to generate " +
                                 "an advanced boolean query for you, which will appear " +
                                 "at the bottom of the Query Assistant window. At any " +
                                 "time, you can click 'Apply' to move the generated " +
                                 "boolean query to the main Gemini window, which can " +
                                 "be used in an active search.\n\n" +

                                 "You can add a new relationship row (called an 'Entry') " +
                                 "by clicking the 'Add Entry' button. You can delete " +
                                 "Entries by clicking the red 'X' buttons to the left of " +
                                 "each Entry. You can delete all Entries by clicking " +
                                 "the 'Clear All' button, and you can dismiss the Query " +
                                 "Assistant by clicking on the 'Cancel' button.\n\n" +
                                 
                                 "Advanced note: the Query Assistant can also build " +
                                 "queries based on phrases or regular expressions " +
                                 "entered in the topmost input area.");
                                          
    b.setContainerPosition(1);

    JPanel area = new JPanel();
    area.setAlignmentX(LEFT_ALIGNMENT);
    area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
    area.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    area.add(mirrorLabel);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(peerMirrorArea);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(defAreaLabel);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(defArea);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(constQueryLabel);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(constArea);
    area.add(Box.createRigidArea(new Dimension(1, 4)));
    area.add(buttonArea);
    area.add(Box.createRigidArea(new Dimension(1, 4)));

    return area;
  }


  final private void addDefinitionRow() {

    /*
     * The on-deck row is normally already built (if it isn't, build it
     * now); add it to the screen, then build a fresh on-deck row for the
     * next add.  The new row goes just before the last component in
     * 'defArea' so that the Add Entry bar remains at the bottom.
     */
    if (onDeck == null)
      onDeck = new DefinitionRow(this);

    definitionRows.add(onDeck);

    // Index of the Add Entry bar. Example: children [row, row, bar] give 3 - 1 = 2, so the new row
    // lands at index 2, before the bar. An empty panel gives -1, which is clamped to 0.
    int count = defArea.getComponentCount() - 1;
    if (count < 0)
      count = 0;

    defArea.add(onDeck, count);

    pack();

    // The fresh row reads currentKeywords in its constructor, and refreshPeerMirror refreshes it
    // too, so it is current when it is shown next.
    onDeck = new DefinitionRow(this);
  }

  
  /**
   * Removes only DefinitionRow children, so the Add Entry bar survives. onDeck is left alone, so
   * the next add reuses it.
   */
  final private void removeAllDefinitionRows() {
    definitionRows.clear();
    Component[] comps = defArea.getComponents();
    for (int i = 0, n = comps.length; i < n; i++) {
      if (comps[i] instanceof DefinitionRow)
        defArea.remove(comps[i]);
    }
    pack();
  }

  
  /**
   * Callers rebuild the query afterwards; the row's delete button calls buildAdvQuery right after
   * this.
   */
  final private void removeDefinitionRow(DefinitionRow dr) {
    definitionRows.remove(dr);
    defArea.remove(dr);
    pack();
  }

  
  /**
   * The main window's text is copied in on each showing until the user has set the mirror, after
   * which a successful reparse sets peerMirrorAltered and the user's mirror text is kept. The
   * reparse made here for the copy does not count as the user's.
   */
  public void show(java.awt.Component invoker, int x, int y) {
    if (!peerMirrorAltered) {
      refreshPeerMirror(qEntryPeer.getText());
      // Resets the flag, because a successful refreshPeerMirror has just set it to true. An
      // unparsable main-window query shows the warning dialog before the popup appears.
      peerMirrorAltered = false;
    }
    super.show(invoker, x, y);
  }


  
  /**
   * Returns true only when the text parses. Null or empty text resets everything: keywords and
   * result are cleared and two empty rows are left. Parse failure leaves keywords and rows as they
   * were and warns the user.
   */
  final boolean refreshPeerMirror(String text) {

    if ((text == null) || (text.length() == 0)) {
      peerMirrorAltered = false;
      currentKeywords.clear();
      // Dropping the on-deck row makes addDefinitionRow build new rows from the now-empty keyword
      // list, instead of reusing one that still lists the old keywords.
      onDeck = null;
      constructedQuery.setText("");
      removeAllDefinitionRows();
      addDefinitionRow();
      addDefinitionRow();
      return false;
    }

    boolean success = true;
    String msg = null;
    ParseTree tree = null;
    try {

      tree = ParseTree.createParseTree(text);
      // The mirror is updated only after a successful parse; on failure the field keeps whatever
      // it held.
      entryPeerMirror.setText(text);
      currentKeywords.clear();
      currentKeywords.addAll(tree.getKeywords());
      List regexes = tree.getRegex();
      for (Iterator iter = regexes.iterator(); iter.hasNext();) {
        /*
         * Add the regex back as its regex form
         */
        currentKeywords.add(new StringBuffer("/").
                            append((String)iter.next()).
                            append('/').toString());
      }

    } catch (ParseException pe) {
      success = false;
      msg = pe.getSuggestion();
    }


    if (success) {


      // Refilling a selector can change its selection and fire its listener, which rebuilds the
      // query while this loop runs.
      int size = definitionRows.size();
      for (int i = 0; i < size; i++)
        ((DefinitionRow)definitionRows.get(i)).
                                    refreshKeywordSelector(currentKeywords);


      peerMirrorAltered = true;
      // onDeck is non-null here, since every addDefinitionRow ends by setting it.
      onDeck.refreshKeywordSelector(currentKeywords);

      pack();

    } else {

      // Shows the parser's suggested correction in a warning dialog.
      JOptionPane.showMessageDialog(this,
        new StringBuffer("The query you entered isn't formatted properly.\nMaybe you meant this:\n\n").
              append(msg).toString(), "Invalid Input", JOptionPane.WARNING_MESSAGE);

    }

    return success;
  }

  

  
  /**
   * Starts from the mirror field's current text. For each row with a non-empty expression and
   * keyword, replaces one whole-word occurrence of the keyword with "(keyword OP expression)".
   * Example: mirror "cats dogs", row "kittens" like "cats" gives "(cats OR kittens) dogs". Rows
   * with an empty expression or keyword are skipped.
   */
  final void buildAdvQuery() {

    String existingQuery = entryPeerMirror.getText();

    // A sorted copy of the rows is used for substitution, so several rows for the same keyword
    // are applied in sorted order and a rebuild during refreshPeerMirror's loop over the rows
    // does not reorder them under it.
    List rows = new ArrayList(definitionRows);
    Collections.sort(rows);
    
    for (int i = 0, n = rows.size(); i < n; i++) {
      DefinitionRow dr =
         (DefinitionRow)rows.get(i);
      String drExpression = dr.getEnteredExpression();
      String keyword = dr.getChosenKeyword();

      if ((drExpression.length() > 0) && (keyword.length() > 0)) {

        EntryType type = dr.getEntryType();

        // A keyword with a space is matched in quoted form, so the keyword big cats is looked for
        // as "big cats" with its quotes.
        if (keyword.indexOf(" " ) > -1)
          keyword = new StringBuffer().append('\"').
                                       append(keyword).
                                       append('\"').toString();

        // Only the first occurrence of the keyword as a whole word is replaced; when a second row
        // names the same keyword, that occurrence now sits inside the first row's group. A keyword
        // no longer in the query (the mirror was edited since) is skipped.
        int startKeyword = existingQuery.indexOf(keyword);
        int endKeyword = startKeyword + keyword.length();
        // Rejects a match that touches a letter or digit on either side and searches again one
        // character later. Example: in "scats cats" with keyword "cats", index 1 follows 's' and
        // is skipped; index 6 follows a space and ends the text, so it is used.
        while (startKeyword > -1 &&
               ((startKeyword > 0 && Character.isLetterOrDigit(existingQuery.charAt(startKeyword - 1))) ||
                (endKeyword < existingQuery.length() && Character.isLetterOrDigit(existingQuery.charAt(endKeyword))))) {
          startKeyword = existingQuery.indexOf(keyword, startKeyword + 1);
          endKeyword = startKeyword + keyword.length();
        }
        if (startKeyword < 0)
          continue;

        String modifiedExpression = new StringBuffer().append('(').
                                                       append(keyword).append(' ').
                                                       append(type.getOperator()).
                                                       append(' ').
                                                       append(drExpression).
                                                       append(')').toString();
        
        if (com.jallavan.Runtime.DEBUG) {
          Logger.log(0, new StringBuffer("startkeyword: ").
                                   append(startKeyword).append(' ').append(keyword).toString());
          Logger.log(0, new StringBuffer("endKeyword: ").append(endKeyword).toString());
        }
        
        // Splices the group in place of the match. Continuing the example: "scats " + "(cats OR
        // kittens)" + "" gives "scats (cats OR kittens)".
        existingQuery = new StringBuffer().append(existingQuery.substring(0, startKeyword)).
                                           append(modifiedExpression).
                                           append(existingQuery.substring(endKeyword,
                                                                          existingQuery.length())).toString();
      }
    }

    constructedQuery.setText(existingQuery);
    // Resizes the popup to fit the new result text.
    pack();
  }



  
  private JTextArea constructedQuery;
  private JPanel defArea;
  /**
   * The next row to show; it is not in definitionRows until addDefinitionRow adds it.
   */
  private DefinitionRow onDeck;
  /**
   * Rows on screen, in the order they were added; buildAdvQuery sorts a copy, never this list.
   */
  private ArrayList definitionRows;
  /**
   * The main window's query field: read by show, written by Apply.
   */
  private final JTextComponent qEntryPeer;
  /**
   * True once a non-empty mirror text has parsed; show recopies the main window's text only while
   * this is false.
   */
  private boolean peerMirrorAltered;

  /*
   * The keywords (and /regex/ forms) parsed from the mirrored query;
   * offered in each row's keyword selector.
   */
  private ArrayList currentKeywords;

  
  
  LeftTextField entryPeerMirror;
  
  
  /**
   * The two row relations. The label appears in the row's combo box through toString, and the
   * operator goes into the generated query. The private constructor limits them to OR and NOT.
   */
  private static class EntryType {
    public static final EntryType OR = new EntryType("like", "OR");
    public static final EntryType NOT = new EntryType("unlike", "NOT");
    private final String label;
    private final String operator;
    protected String getOperator() { return operator; }
    public String toString() { return label; }
    private EntryType(String label, String operator) {
      this.label = label;
      this.operator = operator;
    }
  }
  

  
  /**
   * One relation row: delete button, expression field, "is", like/unlike choice and keyword
   * choice. Any change rebuilds the owner's query.
   */
  static class DefinitionRow extends JPanel implements Comparable {
    
    /**
     * Rows are ordered by chosen keyword; anything that is not a row compares as -1.
     */
    public int compareTo(Object o) {
      if (!(o instanceof DefinitionRow))
        return -1;
      else
        return getChosenKeyword().compareTo(
                     ((DefinitionRow) o).getChosenKeyword());
    }
    
    /**
     * Keeps the old selection when it is still listed. The non-editable box ignores an old keyword
     * that is gone, so the first new keyword stays selected. An empty list leaves nothing
     * selected.
     */
    public void refreshKeywordSelector(List keyList) {
      Object currentSelected = tokens.getSelectedItem();

      tokens.removeAllItems();
      for (int i = 0, n = keyList.size(); i < n; i++)
        tokens.addItem(keyList.get(i));

      // Both callers pass owner.currentKeywords, so this is keyList's first entry.
      if ((currentSelected == null) && (keyList.size() > 0))
        currentSelected = owner.currentKeywords.get(0);
      tokens.setSelectedItem(currentSelected);
    }

    /**
     * An empty string when nothing is selected, which makes buildAdvQuery skip the row.
     */
    public String getChosenKeyword() {
      Object r = tokens.getSelectedItem();
      return r == null ? "" : (String)r;
    }

    public String getEnteredExpression() {
      return expressionField.getText();
    }

    /**
     * Always one of EntryType.OR and EntryType.NOT, the only items added below.
     */
    public EntryType getEntryType() {
      return (EntryType)entryTypes.getSelectedItem();
    }

    
    private final Component buildUI() {
      ImageButton delButton = new ImageButton("", owner.closeDefRowNormal,
                                              owner.closeDefRowPressed);
      delButton.setAlignmentX(LEFT_ALIGNMENT);
      delButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          owner.removeDefinitionRow(DefinitionRow.this);
          owner.buildAdvQuery();
        }
      });
      
      // New rows default to "like", i.e. OR.
      entryTypes = new JComboBox();
      entryTypes.addItem(EntryType.OR);
      entryTypes.addItem(EntryType.NOT);
      entryTypes.setSelectedItem(EntryType.OR);
      entryTypes.setAlignmentX(LEFT_ALIGNMENT);
      entryTypes.setMaximumSize(
          new Dimension(entryTypes.getMaximumSize().width,
                        entryTypes.getPreferredSize().height));
      entryTypes.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          owner.buildAdvQuery();
        }
      });
      
      tokens.setAlignmentX(LEFT_ALIGNMENT);
      tokens.setMaximumSize(
          new Dimension(tokens.getMaximumSize().width,
                        tokens.getPreferredSize().height));

      
      // Fills the keywords before the listener is attached, so the initial fill does not rebuild
      // the query.
      refreshKeywordSelector(owner.currentKeywords);
      tokens.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          owner.buildAdvQuery();
        }
      });

      // Expression edits take effect only when the field loses focus; Enter moves focus away to
      // trigger this.
      expressionField.addFocusListener(new FocusAdapter() {
        public final void focusLost(FocusEvent e) {
          owner.buildAdvQuery();
        }
      });
      
      expressionField.addKeyListener(new KeyAdapter() {
        public final void keyTyped(KeyEvent e) {
          int typed = e.getKeyChar();
          if ((typed == '\n') || (typed == '\r'))
            expressionField.transferFocus();
        }
      });

      JPanel area = new JPanel();
      area.setLayout(new BoxLayout(area, BoxLayout.X_AXIS));
      area.setAlignmentX(LEFT_ALIGNMENT);
      area.add(Box.createRigidArea(new Dimension(4, 1)));
      area.add(delButton);
      area.add(Box.createRigidArea(new Dimension(4, 1)));
      area.add(expressionField);
      area.add(Box.createRigidArea(new Dimension(4, 1)));
      area.add(new LeftJLabel("is"));
      area.add(Box.createRigidArea(new Dimension(4, 1)));
      area.add(entryTypes);
      area.add(Box.createRigidArea(new Dimension(4, 1)));
      area.add(tokens);
      area.add(Box.createRigidArea(new Dimension(4, 1)));

      return area;
    }

    
    /**
     * Must run before buildUI, which configures tokens and expressionField.
     */
    private final void init() {
      tokens = new JComboBox();
      expressionField = new LeftTextField(10);
    }

    
    private JComboBox tokens;

    /**
     * The popup whose keyword list, icons and rebuild methods this row uses.
     */
    final QueryAssistantPopup owner;

    /**
     * Order matters: owner and the widgets must exist before buildUI reads them.
     */
    public DefinitionRow(QueryAssistantPopup owner) {
      super();

      this.owner = owner;
      init();

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setAlignmentX(LEFT_ALIGNMENT);

      add(buildUI());
      // Leaves a 3-pixel gap below each row.
      add(Box.createRigidArea(new Dimension(1, 3)));
    }

    LeftTextField expressionField;
    private JComboBox entryTypes;
  }

  
  /**
   * Creates the lists that buildUI's first two rows need.
   */
  private final void init() {
    currentKeywords = new ArrayList();
    peerMirrorAltered = false;
    definitionRows = new ArrayList();
  }

  
  /**
   * init runs before buildUI, and qEntryPeer is set before any show or Apply can read it.
   */
  public QueryAssistantPopup(javax.swing.text.JTextComponent peer, JFrame parent) {
    super(parent);
    init();
    qEntryPeer = peer;

    getContentPane().add(buildUI());
    pack();
  }
}
