/*
 * Provides one shared popup that shows a help title and a scrolling, word-wrapped message, plus
 * help buttons that fill and open it. Every button made by createHelpButton joins a static
 * registry. showAllButtons and hideAllButtons set a shared flag and add each registered button to,
 * or remove it from, its parent. A button created while the flag is set is added at once. Clicking
 * a HelpButton copies its own title and message into the shared popup and shows it at the button's
 * corner.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.IconImage;
import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.client.ui.UITools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HelpPopup extends JPopupMenu {

  public static final HelpPopup popup = new HelpPopup();

  private static ArrayList buttons = new ArrayList();
  private static boolean buttonsShowing = false;

  /**
   * Shows the popup first so getLocationOnScreen has a position, then passes it, offset by x and
   * y, to keepComponentOnScreen.
   */
  public void show(Component invoker, int x, int y) {
    super.show(invoker, x, y);
    Point p = getLocationOnScreen();
    UITools.keepComponentOnScreen(this, p.x + x, p.y + y);
  }

  public static boolean areButtonsShowing() {
    return buttonsShowing;
  }

  public static HelpButton createHelpButton(JComponent parent, String title, String msg) {
    HelpButton b = new HelpButton(parent, title, msg);
    addButton(b);
    if ( HelpPopup.buttonsShowing ) b.addToParent();
    return b;
  }

  /**
   * A button already registered is not added again, so show and hide act on it once.
   */
  private final static void addButton(HelpButton b) {
    synchronized(buttons) {
      if ( !buttons.contains(b) ) buttons.add(b);
    }
  }

  public static void removeButton(HelpButton b) {
    synchronized(buttons) {
      buttons.remove(b);
    }
  }

  /**
   * The registry lock is held while buttons are added to their parents, so registrations from
   * other threads wait until all are placed.
   */
  public static void showAllButtons() {
    synchronized(buttons) {
      buttonsShowing = true;
      for ( int i = 0, size = buttons.size(); i < size; ++i ) {
        ( (HelpButton)buttons.get(i) ).addToParent();
      }
    }
  }

  public static void hideAllButtons() {
    synchronized(buttons) {
      buttonsShowing = false;
      for ( int i = 0, size = buttons.size(); i < size; ++i ) {
        ( (HelpButton)buttons.get(i) ).removeFromParent();
      }
    }
  }

  private LeftJLabel title;
  private JTextArea msg;

  private final void initUI() {
    this.title = new LeftJLabel("");
    Font f = title.getFont();
    this.msg = new JTextArea();
    msg.setFont(f);
    title.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
    msg.setLineWrap(true);
    msg.setWrapStyleWord(true);
    msg.setAlignmentX(Component.LEFT_ALIGNMENT);
    JScrollPane scroll = new JScrollPane(msg);
    scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
    JPanel p = new JPanel();
    p.setAlignmentX(Component.LEFT_ALIGNMENT);
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.add(title);
    p.add(scroll);
    add(p);
    // Fixed 300 by 400 size; longer messages scroll.
    setPreferredSize(new Dimension(300, 400));
  }

  void setTitle(String s) {
    title.setText(s);
  }

  void setMessage(String s) {
    msg.setText(s);
    // Moves the caret to the start so a long message opens scrolled to the top.
    msg.setCaretPosition(0);
  }

  private HelpPopup() {
    initUI();
  }

  public static class HelpButton extends ImageButton {

    private static final IconImage UP =
      IconImage.getIcon(HelpButton.class.getResourceAsStream("images/helpButtonUp.gif"),
                        "images/helpButtonUp.gif");
    private static final IconImage DOWN =
      IconImage.getIcon(HelpButton.class.getResourceAsStream("images/helpButtonDown.gif"),
                        "images/helpButtonDown.gif");
    private final String title;
    private final String message;
    private final JComponent parent;
    /**
     * Index at which addToParent inserts the button; -1, set in initFields, appends it at the end.
     */
    private int containerPosition;

    public void addToParent() {
      if ( containerPosition < 0 ) parent.add(this);
      else parent.add(this, containerPosition);
      parent.revalidate();
    }
    public void removeFromParent() {
      parent.remove(this);
      parent.revalidate();
    }

    public void setContainerPosition(int pos) {
      containerPosition = pos;
    }

    private final void initFields() {
      this.containerPosition = -1;
    }

    public HelpButton(JComponent par, String ttl, String msg) {
      super("", UP, DOWN);
      initFields();
      this.parent = par;
      this.title = ttl;
      this.message = msg;
      // All buttons share one popup, so opening another replaces the text shown.
      addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          popup.setTitle(title);
          popup.setMessage(message);
          popup.show(HelpButton.this, 0, 0);
        }
      });
    }
  }
}
