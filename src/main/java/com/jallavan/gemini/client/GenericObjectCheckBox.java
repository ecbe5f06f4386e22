/*
 * Check-box menu item labeled with an object's toString, keeping that object for later retrieval.
 */
package com.jallavan.gemini.client;

import javax.swing.JCheckBoxMenuItem;

public class GenericObjectCheckBox extends JCheckBoxMenuItem {

  private Object[] obj;

  /**
   * Returns the one-element array holding the object, whether or not the item is selected.
   */
  public Object[] getSelectedObjects() {
    return obj;
  }
  public Object getInstalledObject() {
    return obj[0];
  }

  private final void initFields() {
    obj = new Object[1];
  }

  public GenericObjectCheckBox(Object c) {
    this(c, false);
  }

  public GenericObjectCheckBox(Object c, boolean selected) {
    super(c.toString(), selected);
    initFields();
    this.obj[0] = c;
  }

}
