/*
 * Makes a label act as a button. Its own mouse listener swaps to the pressed icon on press; on
 * release it notifies its action listeners and either restores or swaps the icons. Leaving the
 * label cancels a press, so releasing elsewhere fires nothing.
 */
package com.jallavan.gemini.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;

class ImageButton extends JLabel implements MouseListener {

  private Icon normalIcon;
  private Icon pressedIcon;
  private ArrayList actionListeners;
  private boolean pressed;
  /**
   * When true, each click swaps the normal and pressed icons so the pressed look stays, making the
   * label a toggle.
   */
  private boolean stickyIconSwitching;

  protected void setNormalIcon(Icon i) {
    normalIcon = i;
    setIcon(i);
  }
  protected void setStickyIconSwitching(boolean b) {
    stickyIconSwitching = b;
  }
  protected void setPressedIcon(Icon i) {
    pressedIcon = i;
  }
  protected void addActionListener(ActionListener al) {
    actionListeners.add(al);
  }
  private final void fireActionEvent() {
    // A disabled label still changes icons but notifies no listener.
    if ( !isEnabled() ) return;
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "User clicked");
    for (int i = 0, size = actionListeners.size(); i < size; ++i) {
      ((ActionListener)actionListeners.get(i)).actionPerformed(ae);
    }
  }
  protected void removeActionListener(ActionListener al) {
    actionListeners.remove(al);
  }

  public void mouseClicked(MouseEvent e) { }
  public void mousePressed(MouseEvent e) {
    setIcon(pressedIcon);
    pressed = true;
  }
  /**
   * Fires only for a press that mouseExited has not cancelled; in sticky mode the swap leaves the
   * pressed icon showing, now as the normal one.
   */
  public void mouseReleased(MouseEvent e) {
    if ( pressed ) {
      fireActionEvent();
      if ( stickyIconSwitching ) {
        Icon temp = pressedIcon;
        pressedIcon = normalIcon;
        normalIcon = temp;
      } else setIcon(normalIcon);
      pressed = false;
    }
  }
  public void mouseExited(MouseEvent e)  {
    setIcon(normalIcon);
    pressed = false;
  }
  public void mouseEntered(MouseEvent e) { }

  private final void initFields() {
    actionListeners = new ArrayList();
    pressed = false;
    stickyIconSwitching = false;
  }

  public ImageButton(String text, Icon normalIcon, Icon pressedIcon) {
    super(text);
    initFields();
    setIcon(normalIcon);
    this.normalIcon = normalIcon;
    this.pressedIcon = pressedIcon;
    addMouseListener(this);
  }
  public ImageButton(Icon bothIcons) {
    this(null, bothIcons, bothIcons);
  }
  public ImageButton(String text) {
    this(text, null, null);
  }

}
