/*
 * Text field with left X alignment; every constructor delegates to the text-and-columns one, where
 * 0 columns leaves the width to the text.
 */
package com.jallavan.gemini.client;

import javax.swing.JTextField;

class LeftTextField extends JTextField {

  public LeftTextField(int columns) {
    this(null, columns);
  }

  public LeftTextField(String text) {
    this(text, 0);
  }

  public LeftTextField() {
    this(null, 0);
  }

  public LeftTextField(String text, int columns) {
    super(text, columns);
    this.setAlignmentX(LEFT_ALIGNMENT);
  }

}
