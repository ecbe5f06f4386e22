/*
 * Pairs a numeric date with its display text, so a table shows the text through toString but sorts
 * by the number through compareTo; it supplies a new default renderer per call and no mouse
 * listeners.
 */
package com.jallavan.client.ui.fasttable;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The model class for a cell that shows a date string, but sorts by its numeric
 * date value.
 */
public class DateStringTableCell
  implements Comparable, RendererSupportFactory { 

  private final long date;
  private final String dateStr;
  
  /**
   * Compares the longs directly instead of subtracting, so large gaps cannot overflow an int; a
   * non-DateStringTableCell argument throws ClassCastException.
   */
  public final int compareTo(Object obj) {
    long other=((DateStringTableCell)obj).date; 
    if (date>other) return 1;
    if (date<other) return -1;
    return 0;
  }
  
  public final FastTableCellRenderer getCellRenderer() {
    return new DefaultFastTableCellRenderer();
  }

  public final MouseListener getTableMouseListener() {
    return null;
  }
  
  public final MouseMotionListener getTableMouseMotionListener() {
    return null;
  }

  public final String toString() {
    return dateStr;
  }
  
  public DateStringTableCell(long date, String dateStr) {
    super();
    this.date=date;
    this.dateStr=dateStr;
  }
  
  public DateStringTableCell() {
    super();
    date=0;
    dateStr=null;
  }

}
