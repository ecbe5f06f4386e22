/*
 * Renders table cells with the standard Swing label renderer but without its per-cell overhead:
 * property-change events, invalidate and repaint do nothing, and the background lives in a plain
 * field. Selection and focus pick the background and border from look-and-feel values read once
 * when the class loads, and the static helper lets other renderers apply the same styling.
 */
package com.jallavan.client.ui.fasttable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A default table cell renderer implementation appropriate for use in FastTables.
 */
public class DefaultFastTableCellRenderer
    extends DefaultTableCellRenderer 
    implements FastTableCellRenderer { 
      
    /**
     * These are read from UIManager once, at class initialization, so a later look-and-feel change
     * is not reflected in them.
     */
    private static final Border selectedCellBorder = 
      UIManager.getBorder("Table.focusCellHighlightBorder");
    
    private static final Color selectedBackground = UIManager.getColor("Table.selectionBackground");
    private static final Border defaultCellBorder = BorderFactory.createEmptyBorder(0, 1, 0, 0);
    /**
     * A null background makes isOpaque return false, so unselected cells paint no background of
     * their own.
     */
    private static final Color defaultBackground = null;

    private final boolean renderFocusBorder;
    
    private Color background;
    
    public static final void setBackgroundAndBorder(JComponent c, boolean isSelected, boolean hasFocus) { 
      c.setBackground(isSelected ? selectedBackground : defaultBackground);
      c.setBorder(hasFocus ? selectedCellBorder : defaultCellBorder);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, 
        int rowIndex, int vColIndex) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
      // The focus border is drawn only when the renderer was built with renderFocusBorder true;
      // the no-argument constructor passes false, so its cells never show it.
      setBackgroundAndBorder(this, isSelected, hasFocus && renderFocusBorder);
      
      return this;
    }
    
    public final void setBackground(Color c) {
      background=c;
    }
    
    public final Color getBackground() {
      return background;
    }
    
    public final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
    public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) { }
    public final void invalidate() { }
    public final void repaint() { }
    public final boolean isOpaque() {
      return getBackground()!=null;
    }
    
    /**
     * Hands painting straight to the UI delegate's update, which fills the background only when
     * isOpaque is true and then paints the label.
     */
    public void paint(Graphics g) {
      ui.update(g, this);
    }
    
    public DefaultFastTableCellRenderer() {
      this(false);
    }
    
    public DefaultFastTableCellRenderer(boolean renderFocusBorder) {
      super();
      this.renderFocusBorder=renderFocusBorder;
    }
  }
