/*
 * Extends JTable with per-column renderers and header-click sorting. At construction, each column
 * type that implements RendererSupportFactory is instantiated once through its no-argument
 * constructor to supply that column's cell renderer and table-wide mouse listeners; other columns
 * share one default renderer. A header click maps to a column name, the FastTableModel sorts by
 * it, and each FastTableColumn's sort status picks the arrow the shared header renderer draws.
 * Column widths come from a per-model-column array applied against the visible width, and font
 * changes are pushed to every cell renderer.
 */
package com.jallavan.client.ui.fasttable;

import com.jallavan.client.ui.IconImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * An extension of <code>JTable</code> optimized for handling large datasets. If a
 * column type implements the <code>RendererSupportFactory</code> interface, an instance
 * of it supplies the renderer and mouse listeners for that column.
 * <p>
 * Default column widths may be supplied with <code>setDefaultWidths()</code>.
 */
public class FastTable 
    extends JTable { 
  
  /**
   * A column whose name ends with this single space is never sorted; sort returns before touching
   * the model.
   */
  public static final String UNSORTED_COLUMN_NAME_SUFFIX = " ";
  
  /**
   * These three defaults are filled by the static initializer below from a throwaway table.
   */
  public static Font DEFAULT_FONT;
  private static Font DEFAULT_HEADER_FONT;
  public static int DEFAULT_COLUMN_MARGIN;
  
  /**
   * Held in model order; resetColumnOrdering and setDefaultWidths rely on this order and length.
   */
  private final String[] columnNames;
  
  /**
   * Both arrays are indexed by model column, so a column keeps its renderer when the user drags it
   * elsewhere.
   */
  private final RendererSupportFactory[] supportFactories;
  private final FastTableCellRenderer[] renderers;
  private final FastTableModel tm;
  
  private final JTableHeader header;
  
  /**
   * One header renderer instance is shared by every column and reconfigured for each header cell
   * it draws.
   */
  private FastTableHeaderRenderer headerRenderer;
  private FastTableCellRenderer defaultCellRenderer;

  /**
   * When non-null this overrides the inherited font returned by getFont.
   */
  private Font rendererFont;
  /**
   * One entry per model column, interpreted by resetColumnWidths.
   */
  private float[] columnWidths;

  static { 
    // The private constructor runs init while DEFAULT_FONT is still null, so ft.getFont() falls
    // back to the look-and-feel font that becomes the default.
    final FastTable ft=new FastTable();
    DEFAULT_COLUMN_MARGIN=ft.getColumnModel().getColumnMargin();
    DEFAULT_FONT=ft.getFont();
    DEFAULT_HEADER_FONT=ft.getTableHeader().getFont();
  }
  
  /**
   * Header cell panel laid out left to right as glue, title, a 3-pixel strut, a slot at index 3
   * and glue; the slot holds either the sort arrow or an equally sized spacer, so the title stays
   * centered whether or not the column is sorted.
   */
  private static final class FastTableHeaderRenderer
    extends JPanel
    implements TableCellRenderer {

    private static IconImage ASCENDING;
    private static IconImage DESCENDING;
    
    static { 
      IconImage icon;
      icon=IconImage.getIcon(
        FastTable.class.getResourceAsStream("/com/jallavan/client/ui/images/upArrow.png"),
        "/com/jallavan/client/ui/images/upArrow.png");
      
      // An icon wider than the label font size is shrunk to two thirds of that size; integer
      // division means a 13-point font gives (13/3)*2 = 8 pixels, the same as 12 points.
      int textHeight=new JLabel().getFont().getSize();
      int scaleSize=(textHeight/3)*2;
      if (textHeight<icon.getIconWidth()) { 
        ASCENDING=new IconImage(
          icon.getImage().getScaledInstance(scaleSize, scaleSize, BufferedImage.SCALE_SMOOTH), scaleSize, scaleSize);
      } else { 
        // An icon no wider than the text height is used at its native size.
        ASCENDING=icon;
      }
      
      icon=IconImage.getIcon(
        FastTable.class.getResourceAsStream("/com/jallavan/client/ui/images/downArrow.png"),
        "/com/jallavan/client/ui/images/downArrow.png");

      if (textHeight<icon.getIconWidth()) { 
        DESCENDING=new IconImage(
          icon.getImage().getScaledInstance(scaleSize, scaleSize, BufferedImage.SCALE_SMOOTH), scaleSize, scaleSize);
      } else { 
        DESCENDING=icon;
      }
    }

    private JLabel title;
    private JLabel sortIcon;
    private final Component spacer;
    /**
     * Measures the title set by the most recent getTableCellRendererComponent call, so that call
     * must come first; with an 8-pixel icon, 40-pixel text, margin 1 and insets of 1 each side the
     * result is 8+40+5+2+2 = 57.
     */
    public final int getInitialWidth() { 
      return ASCENDING.getIconWidth()+getFontMetrics(DEFAULT_HEADER_FONT).stringWidth(title.getText())+
        5+DEFAULT_COLUMN_MARGIN*2+getInsets().left+getInsets().right;
    }
    
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) { 
      // The value must be non-null, and the column must be a FastTableColumn, which every column
      // built by createDefaultColumnsFromModel is.
      title.setText(value.toString());
      
      final int sortStatus=((FastTableColumn)table.getColumnModel().getColumn(vColIndex)).getSortedStatus();
      // Unsorted columns show the spacer in slot 3; the icon is still reset to ascending for when
      // it reappears.
      if (sortStatus==FastTableColumn.SORT_STATUS_UNSORTED) { 
        if (getComponent(3)!=spacer) { 
          remove(3);
          add(spacer, 3);
        }
        
        sortIcon.setIcon(ASCENDING);
        
      } else if (sortStatus==FastTableColumn.SORT_STATUS_DESCENDING) { 
        sortIcon.setIcon(DESCENDING);
        if (getComponent(3)!=sortIcon) { 
          remove(3);
          add(sortIcon, 3);
        }
        
      } else { 
        sortIcon.setIcon(ASCENDING);
        if (getComponent(3)!=sortIcon) {
          remove(3);
          add(sortIcon, 3);
        }
      }
      
      return this;
    }
    
    /**
     * No-op event and repaint methods keep the per-cell reconfiguration of this shared panel from
     * firing events or scheduling repaints.
     */
    public final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
    public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) { }
    public final void repaint() { }
    public final boolean isOpaque() {
      return getBackground()!=null;
    }
    
    private final void init() { 
      // The labels must exist before the constructor adds them to the layout.
      title=new JLabel();
      sortIcon=new JLabel();
    }
    
    public FastTableHeaderRenderer() {
      super();
      init();
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      setAlignmentX(CENTER_ALIGNMENT);
      // The spacer is as wide as the descending icon, so swapping it for the arrow moves the title
      // little or not at all.
      spacer=Box.createHorizontalStrut(DESCENDING.getIconWidth());
      
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      
      add(Box.createHorizontalGlue());
      add(title);
      add(Box.createHorizontalStrut(3));
      // This must stay the fourth child (index 3), since getTableCellRendererComponent swaps that
      // index.
      add(spacer);
      add(Box.createHorizontalGlue());
    }
  }

  /**
   * Table column that records its sort state as 0 for unsorted, 1 for ascending or -1 for
   * descending, read by the header renderer to choose its arrow.
   */
  private static final class FastTableColumn 
      extends TableColumn { 
    
    public static final int SORT_STATUS_UNSORTED=0;
    public static final int SORT_STATUS_ASCENDING=1;
    public static final int SORT_STATUS_DESCENDING=-1;
    
    final FastTable fastTable;
    private int sortStatus;

    public final int getSortedStatus() {
      return sortStatus;
    }

    /**
     * A sorted request on an already sorted column flips the direction instead of assigning it:
     * status 1 with a request of 1 becomes -1, then 1 again, while a request of 0 always clears
     * the status.
     */
    public final void setSortedStatus(int sortStatus) {
      if (this.sortStatus!=SORT_STATUS_UNSORTED&&sortStatus!=SORT_STATUS_UNSORTED) { 
        reverseSortStatus();
      } else { 
        this.sortStatus=sortStatus;
      }
    }

    /**
     * An unsorted status is left unchanged.
     */
    private final void reverseSortStatus() { 
      if (sortStatus==SORT_STATUS_ASCENDING) { 
        sortStatus=SORT_STATUS_DESCENDING;
      } else if (sortStatus==SORT_STATUS_DESCENDING) { 
        sortStatus=SORT_STATUS_ASCENDING;
      }
    }
  
    private final int colIdx;
    
    private final void init() { 
      sortStatus=SORT_STATUS_UNSORTED;
    }
    
    public FastTableColumn(FastTable table, int modelIdx) {
      super(modelIdx);
      fastTable=table;
      init();
      colIdx=modelIdx;
      // Every column uses the table's single header renderer.
      setHeaderRenderer(fastTable.headerRenderer);
    }
    
  }

  /**
   * Turns a header click into a sort of the clicked view column; columnAtPoint returns -1 outside
   * every column, and such clicks are ignored.
   */
  private static final class SortClickListener 
      extends MouseAdapter { 
    
    final FastTable fastTable;
    
    public final void mouseClicked(MouseEvent evt) { 
      final int column=fastTable.header.columnAtPoint(evt.getPoint());
      
      if (column>-1) { 
        fastTable.sort(column);
      }
    }
    
    public SortClickListener(FastTable table) {
      super();
      fastTable=table;      
    }
    
  }

  /**
   * Walks the class and its superclasses, checking only the interfaces each declares directly, so
   * an interface inherited through another interface is not matched.
   */
  private final boolean implementsInterface(Class c, Class interfase) { 
    final Class[] interfaces=c.getInterfaces();
    final Class parent=c.getSuperclass();
    for (int i=0, len=interfaces.length; i<len; i++) { 
      if (interfaces[i].equals(interfase)) return true;
    }
    
    return parent==null?false:implementsInterface(parent, interfase);
  }
  
  /**
   * Listeners from the factories are added to the whole table, so each one receives events for
   * every column, not just its own.
   */
  private final void initializeFromRendererSupports() { 
    final int len=supportFactories.length;
    for (int i=0; i<len; i++) { 
      
      RendererSupportFactory rf;
      // Columns without a factory, or whose factory returns no renderer, use the shared default
      // renderer.
      if ((rf=supportFactories[i])==null) { 
        renderers[i]=defaultCellRenderer;
        
      } else {
        FastTableCellRenderer tcr=rf.getCellRenderer();
        MouseListener l=rf.getTableMouseListener();
        MouseMotionListener mml=rf.getTableMouseMotionListener();
        
        renderers[i]=tcr!=null?tcr:defaultCellRenderer;
        if (mml!=null) { 
          addMouseMotionListener(mml);
        }
        if (l!=null) { 
          addMouseListener(l);
        }
      }
    }
  }
  
  public final void setDefaultWidths(float[] widths, boolean reset) { 
    // The array must have one entry per model column; it is stored by reference, so later changes
    // to it affect the next reset.
    if (widths.length!=columnNames.length) { 
      throw new IllegalArgumentException(
        new StringBuffer("Cannot set widths, column count mismatch: model [").append(columnNames.length)
        .append("] widths[").append(widths.length).append(']').toString()
      );
    }
    this.columnWidths=widths;
    if(reset) resetColumnWidths();
  }

  /**
   * Applies the default widths: a value between 0 and 1 is a fraction of the visible
   * table width, 1 means the header's own width, any other value is a fixed pixel width.
   */
  public final void resetColumnWidths() { 
    if (columnWidths!=null) { 
      final int visibleTableWidth=getVisibleRect().width;
      // Before the table is laid out its visible width is zero, and the call returns without
      // changes, so widths must be applied again once it is shown.
      if (visibleTableWidth==0) { 
        return;
      }
      
      final TableColumnModel tcm=getColumnModel();
      for (int i=0, len=columnWidths.length; i<len; i++) { 
        // Widths are indexed by model column and mapped to the column's current view position.
        FastTableColumn tc=(FastTableColumn)tcm.getColumn(convertColumnIndexToView(i));
        final float tmp=columnWidths[i];
        // Rendering the header first sets its title so that getInitialWidth measures this column's
        // text.
        final FastTableHeaderRenderer comp=(FastTableHeaderRenderer)headerRenderer.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, 0, i);
        final int headerWidth=comp.getInitialWidth();

        // A fraction is a share of the visible width: 0.25 in an 800-pixel view gives a preferred
        // width of 200, never narrower than the header.
        if (tmp>0.0F&&tmp<1.0F) { 
          tc.setMinWidth(headerWidth);
          tc.setPreferredWidth((int)(tmp*visibleTableWidth));
          tc.setMaxWidth(Integer.MAX_VALUE);
        } else if (tmp==1.0F) { 
          tc.setMinWidth(headerWidth);
          tc.setPreferredWidth(headerWidth);
          tc.setMaxWidth(Integer.MAX_VALUE);
        } else { 
          // Every other value, including zero and negatives, fixes the width in pixels; the cast
          // truncates, so 80.9 becomes 80.
          tc.setMinWidth((int)tmp);
          tc.setPreferredWidth((int)tmp);
          tc.setMaxWidth((int)tmp);
        }
      }
    }
  }
  
  public final void setFont(Font font) {
    rendererFont=font;
    // Rows are two pixels taller than the font's line height, e.g. 17 for a 15-pixel height.
    setRowHeight(getFontMetrics(font).getHeight()+2);
    // renderers is null in the private constructor and whenever setFont runs before a public
    // constructor assigns the array.
    if (renderers!=null) { 
      for (int i=0, len=renderers.length; i<len; i++) { 
        renderers[i].setFont(font);
      }
    }
    super.setFont(font);
  }
  
  public final Font getFont() {
    return rendererFont==null?super.getFont():rendererFont;
  }
  
  public final void resetColumnOrdering() {
    final TableColumnModel tcm=getColumnModel();
    for (int i=0, len=columnNames.length; i<len; i++) { 
      try { 
        // Moves each column back to its model position, looked up by name; a failed lookup is
        // swallowed and printed only when the debug flag is on.
        tcm.moveColumn(tcm.getColumnIndex(columnNames[i]), i);
      } catch (Exception e) { 
        if (com.jallavan.Runtime.DEBUG) { 
          e.printStackTrace();
        }
      }
    }
  }
  
  public final TableCellRenderer getCellRenderer(int row, int col) {
    // The renderer is chosen by model column only; the row index is ignored.
    return renderers[convertColumnIndexToModel(col)];
  }
  
  public final void tableChanged(TableModelEvent evt) {
    super.tableChanged(evt);
    if (evt instanceof FastTableModel.FastTableModelEvent && 
        ((FastTableModel.FastTableModelEvent)evt).sortInvalidated()) { 
      // Passing -1 matches no column, so every sort arrow is cleared when the model reports its
      // sort as no longer valid.
      updateColumnModelFromSort(-1);
    }
  }
  
  public final void setLiveSortingOn(boolean liveSort) { 
    tm.setLiveSortingOn(liveSort);
  }
  
  public final boolean isLiveSortingOn() { 
    return tm.isLiveSortingOn();
  }
  
  final void sort(int viewColumn) { 
    sort(getColumnName(viewColumn));
  }
  
  public final void sort(String columnName) { 
    sort(columnName, true);
  }
  
  /**
   * Sorts the model by name, then marks the sorted column at its current view index.
   */
  private final void sort(String columnName, boolean updateColumnHeader) { 
    if (columnName.endsWith(UNSORTED_COLUMN_NAME_SUFFIX)) return;
    
    tm.sort(columnName);
    if (updateColumnHeader) {
      updateColumnModelFromSort(convertColumnIndexToView(tm.getColumnIndex(columnName)));
    }
  }
  
  /**
   * Asking the target column for ascending flips it when already sorted, so repeated clicks toggle
   * 1, -1, 1; every other column is reset to unsorted.
   */
  private final void updateColumnModelFromSort(int colIdx) { 
    final TableColumnModel cm=getColumnModel();
    for (int i=0, len=cm.getColumnCount(); i<len; i++) { 
      if (i==colIdx) { 
        ((FastTableColumn)cm.getColumn(i)).setSortedStatus(FastTableColumn.SORT_STATUS_ASCENDING);
      } else { 
        ((FastTableColumn)cm.getColumn(i)).setSortedStatus(FastTableColumn.SORT_STATUS_UNSORTED);
      }
    }
    header.repaint();
  }
  
  public final TableModel createDefaultDataModel() { 
    // JTable calls this from its constructor when no model is given, before columnNames is
    // assigned, so the model starts with null names until the constructor calls setColumnNames.
    return new FastTableModel(columnNames);
  }
  
  /**
   * Replaces every existing column with a FastTableColumn per model column, then reapplies the
   * default widths.
   */
  public final void createDefaultColumnsFromModel() { 
    final TableModel model=getModel();
    if (model!=null) { 
      final TableColumnModel cm=getColumnModel();
      while (cm.getColumnCount()>0) { 
        cm.removeColumn(cm.getColumn(0));
      }
    }
    for (int i=0, len=model.getColumnCount(); i<len; i++) { 
      addColumn(new FastTableColumn(this, i));
    }
    resetColumnWidths();
  }
  
  /**
   * Creates the shared header and default cell renderers and starts every table on the font
   * captured by the static initializer.
   */
  private final void init() { 
    headerRenderer=new FastTableHeaderRenderer();
    defaultCellRenderer=new DefaultFastTableCellRenderer();
    
    rendererFont=DEFAULT_FONT;
  }
  
  /**
   * Used only by the static initializer to read default metrics; every final field stays null.
   */
  private FastTable() {
    super();
    init();
    
    columnNames=null;
    supportFactories=null;
    renderers=null;
    tm=null;
    header=null;
  }
  
  public FastTable(String[] columnNames, Class[] columnTypes) {
    this(columnNames, columnTypes, null);
  }
  
  public FastTable(String[] columnNames) { 
    this(columnNames, null, null);
  }
  
  /**
   * A null dm makes JTable build a FastTableModel through createDefaultDataModel; any model passed
   * in must be a FastTableModel for the cast below.
   */
  public FastTable(String[] columnNames, Class[] columnTypes, FastTableModel dm) {
    super(dm);
    init();
    // Auto-resize is off so the widths set by resetColumnWidths are kept rather than stretched to
    // fill the view.
    setAutoResizeMode(AUTO_RESIZE_OFF);
    
    header=getTableHeader();
    header.addMouseListener(new SortClickListener(this));
    
    this.columnNames=columnNames;
    
    tm=((FastTableModel)getModel());
    tm.setColumnNames(columnNames);
    setGridColor(Color.gray);
    
    final int len=columnNames.length;
    // columnTypes may be null, but when given it needs one entry per column name; null entries are
    // allowed.
    if (columnTypes!=null&&columnTypes.length!=len) { 
      throw new IllegalArgumentException(
        new StringBuffer("Array length mismatch. Column names length: ")
        .append(columnNames.length).append(", column types: ").append(columnTypes.length)
        .toString()
      );
    }
    
    renderers=new FastTableCellRenderer[len];
    supportFactories=new RendererSupportFactory[len];
    if (columnTypes!=null) { 
      for (int i=0; i<len; i++) { 
        if (columnTypes[i]!=null) { 
          Class columnType=columnTypes[i];
          
          if (implementsInterface(columnType, RendererSupportFactory.class)) { 
            try { 
              // Each factory comes from the type's no-argument constructor; any reflection failure
              // is printed and rethrown as IllegalArgumentException carrying its message.
              supportFactories[i]=(RendererSupportFactory)columnTypes[i].newInstance();
            } catch (Exception e) { 
              e.printStackTrace();
              throw new IllegalArgumentException(new StringBuffer("Reflection-related error: ").append(e.getMessage()).toString());
            }
          }
        }
      }
    } else { 
      Arrays.fill(supportFactories, null);
    }
    
    initializeFromRendererSupports();

    // From here on, model structure changes no longer rebuild the columns and their sort state.
    setAutoCreateColumnsFromModel(false);
    // swap the standard renderer pane for the faster one
    final Component[] comps=getComponents();
    for (int i=0, clen=comps.length; i<clen; i++) {
      // Swaps JTable's renderer pane for a FastCellRendererPane; if no CellRendererPane is
      // present, nothing is added.
      if (comps[i] instanceof CellRendererPane) {
        remove(comps[i]);
        add(new FastCellRendererPane());
      }
    }
  }
  

}
