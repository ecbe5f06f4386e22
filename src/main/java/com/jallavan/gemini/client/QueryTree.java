/*
 * A JTree whose every tooltip is the same MultilineToolTip, built once with 50 and returned by
 * createToolTip.
 */
package com.jallavan.gemini.client;

import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class QueryTree extends javax.swing.JTree {
  
  
  private MultilineToolTip TOOLTIP;
  public JToolTip createToolTip() {
    return TOOLTIP;
  }
  
  
  private final void init() {
    TOOLTIP = new MultilineToolTip(50);
  }

  
  public QueryTree(TreeModel tm) {
    super(tm);
    init();
  }
}
