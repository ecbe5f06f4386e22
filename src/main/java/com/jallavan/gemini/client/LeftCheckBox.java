/*
 * Check box whose every constructor sets left X alignment, so it lines up on the left edge in a
 * vertical BoxLayout.
 */
package com.jallavan.gemini.client;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LeftCheckBox extends JCheckBox {

  private final void setAlignment() {
    this.setAlignmentX(LEFT_ALIGNMENT);
  }

  public LeftCheckBox() {
    super();
    setAlignment();
  }

  public LeftCheckBox(Icon i) {
    super(i);
    setAlignment();
  }

  public LeftCheckBox(Icon i, boolean selected) {
    super(i, selected);
    setAlignment();
  }

  public LeftCheckBox(String text) {
    super(text);
    setAlignment();
  }

  public LeftCheckBox(String text, boolean selected) {
    super(text, selected);
    setAlignment();
  }

}
