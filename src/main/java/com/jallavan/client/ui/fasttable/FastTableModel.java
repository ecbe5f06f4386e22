/*
 * Holds table rows in a growable array and serves them to Swing through the TableModel interface,
 * over a fixed set of named columns. Rows are appended one at a time or in batches. Each append
 * either resorts the whole array, when live sorting is on, or fires one reused insert event that
 * covers only the new rows. Sorting uses each row's own compareTo on a column index that the model
 * pushes into every row, and sorting the same column twice in a row reverses the order. Listeners
 * are kept in a plain array that is copied on each add or remove.
 */
package com.jallavan.client.ui.fasttable;

import com.jallavan.util.MiscUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class FastTableModel implements TableModel {
	/**
	 * Slots 0..lastRow hold rows; later slots are spare capacity and may be null, so every loop
	 * and sort stops at getRowCount().
	 */
	protected FastTableRow[] rows;
	/**
	 * lastRow is the index of the last filled slot, -1 when empty; rowsLength mirrors rows.length;
	 * sortingColIdx becomes -1 after any unsorted append, which makes the next sort() call sort
	 * rather than reverse.
	 */
	private int lastRow, rowsLength, sortingColIdx;
	private String[] columnNames;
	private TableModelListener[] listeners;
	private int listenersLen;
	private final TableModelEvent GLOBAL_REFRESH = new TableModelEvent(this);
	/**
	 * One event object reused for every non-live append; each add overwrites its range, so
	 * listeners must read it inside tableChanged and not keep it.
	 */
	private final FastTableModelEvent ROW_LEVEL_EVT = new FastTableModelEvent(this, this);
	private String lastSortColumn;
	private boolean liveSort;
	
	
	public final FastTableRow getTableRow(int rowIdx) {
		return rows[rowIdx];
	}
	
	/**
	 * Example: a first sort("Size") sets index 2 on each row and sorts ascending; a second
	 * sort("Size") finds 2 == sortingColIdx and only reverses the rows, giving descending order.
	 */
	final void sort(String columnName) {
		lastSortColumn = columnName;
		int sortCol = getColumnIndex(columnName);
		if (sortCol != sortingColIdx) {
			sortingColIdx = sortCol;
			int len = getRowCount();
			// Rows compare on their own stored column index, so each row must be told the index
			// before Arrays.sort runs.
			for (int i = 0; i < len; i++) rows[i].setSortingColumnIndex(sortingColIdx);
			resort();
		} else {
			MiscUtilities.reverseArray(rows, 0, getRowCount());
			fireTableEvent(GLOBAL_REFRESH);
		}
	}
	
	final void invalidateLastSortIndex() {
		sortingColIdx = -1;
	}
	
	private final void initialize(int initialRowCnt) {
		lastRow = -1;
		rows = new FastTableRow[rowsLength = initialRowCnt];
	}
	
	/**
	 * Drops all rows and restarts at capacity 20; column names, listeners and the sort index are
	 * kept.
	 */
	public final void clearModel() {
		initialize(20);
		fireTableEvent(GLOBAL_REFRESH);
	}
	
	final void resort() {
		// Sorts only the filled prefix so null spare slots never reach compareTo; the whole table
		// is then reported as changed.
		Arrays.sort(rows, 0, getRowCount());
		fireTableEvent(GLOBAL_REFRESH);
	}
	
	final void setColumnNames(String[] columnNames) {
		// Allowed only while the model is empty, since existing rows were checked against the old
		// column count.
		if (lastRow >= 0)
			throw new IllegalStateException("Cannot change names of columns in model containing data rows.");
		this.columnNames = columnNames;
		// TableModelEvent.HEADER_ROW signals a structure change so a JTable rebuilds its columns.
		fireTableEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}
	
	final void fireTableEvent(TableModelEvent evt) {
		for (int i = 0; i < listenersLen; i++)	listeners[i].tableChanged(evt);
	}
	
	public final void setLiveSortingOn(boolean liveSort) {
		this.liveSort = liveSort;
	}
	
	public final boolean isLiveSortingOn() {
		return liveSort;
	}
	
	public final void addRow(Comparable[] rowData) throws IllegalArgumentException {
		addRow(new FastTableRow(rowData));
	}
	
	private final void reallocateRows(int numRowsToBeAdded) {
		// Grows when lastRow + n would reach rowsLength. Example: capacity 20 with 20 rows
		// (lastRow 19) adding 1 gives 20 <= 20, so the array becomes 2 * (20 + 1) = 42 slots; with
		// 19 rows the new row fits in slot 19 and nothing is copied.
		if (rowsLength <= lastRow + numRowsToBeAdded) {
			FastTableRow[] tmp = new FastTableRow[2 * (rowsLength + numRowsToBeAdded)];
			System.arraycopy(rows, 0, tmp, 0, rowsLength);
			rowsLength = tmp.length;
			rows = tmp;
		}
	}
	
	public final void addRows(List comparables) throws IllegalArgumentException {
		// An empty list adds nothing and fires no event.
		if (comparables.size() == 0) return;
		FastTableRow[] newRows = new FastTableRow[comparables.size()];
		Iterator iter = comparables.iterator();
		int i = 0;
		while (iter.hasNext()) newRows[i++] = new FastTableRow((Comparable[])iter.next());
		addRows(newRows);
	}
	
	public final void addRow(FastTableRow row) throws IllegalArgumentException {
		// The row must match the column count exactly; on a mismatch nothing is stored.
		if (row.getCellCount() != columnNames.length) {
			throw new IllegalArgumentException(new StringBuffer("Cannot add row data; column count mismatch.  Column counts: rowData(").append(row.getCellCount()).append(") tablemodel(").append(columnNames.length).append(')').toString());
		} else {
			reallocateRows(1);
			rows[++lastRow] = row;
			if (liveSort) {
				resort();
			} else {
				// The new row sits unsorted at the end, so the old sort column no longer describes
				// the order.
				invalidateLastSortIndex();
				fireTableEvent(ROW_LEVEL_EVT.updateEvent(lastRow, lastRow, TableModelEvent.INSERT, true));
			}
		}
	}
	
	public final void addRows(FastTableRow[] newRows) throws IllegalArgumentException {
		// Capacity for the whole batch is reserved once, before the per-row checks.
		reallocateRows(newRows.length);
		
		int columnCnt = columnNames.length, len = newRows.length;
		for (int i = 0; i < len; i++) {
			if (newRows[i].getCellCount() != columnCnt) {
				throw new IllegalArgumentException(new StringBuffer("Cannot add row data; column count mismatch.  Column counts: rowData(").append(newRows[i].getCellCount()).append(") tablemodel(").append(columnCnt).append(')').toString());
			} else {
				rows[++lastRow] = newRows[i];
			}
		}
		
		if (liveSort) { 
			resort();
		} else {
			invalidateLastSortIndex();
			// The event range runs from the first new row to the last new row, with type
			// TableModelEvent.INSERT and sortInvalidated set.
			fireTableEvent(ROW_LEVEL_EVT.updateEvent(lastRow - newRows.length + 1, lastRow, TableModelEvent.INSERT, true));
		}
	}
	
	final void updatedRow(int rowIdx) {
		// Reports a single-row update so listeners redraw just that row; LinkCellMouseListener
		// calls this after a link click.
		fireTableEvent(new TableModelEvent(this, rowIdx));
	}
	
	/**
	 * Returns Object for every column.
	 */
	public final Class getColumnClass(int colIdx) {
		return Object.class;
	}
	
	public final Object getValueAt(int rowIdx, int colIdx) {
		return rows[rowIdx].getValueAt(colIdx);
	}
	
	public final void setValueAt(Object val, int rowIdx, int colIdx) {
		// The value must be a Comparable or the cast fails; no event is fired, so the caller must
		// report the change, for instance through updatedRow.
		rows[rowIdx].setValueAt((Comparable)val, colIdx);
	}
	
	public final String getColumnName(int colIdx) {
		return columnNames[colIdx];
	}
	
	public final int getRowCount() {
		return lastRow+1;
	}
	
	public final void removeTableModelListener(TableModelListener l) {
		// Removes the first listener equal to l; if l is absent the contents stay the same, and
		// the array is rebuilt at its exact size.
		List ll = new ArrayList(Arrays.asList(listeners));
		ll.remove(l);
		listeners = (TableModelListener[])ll.toArray(new TableModelListener[ll.size()]);
		listenersLen = listeners.length;
	}
	
	public final void addTableModelListener(TableModelListener l) {
		int len = listeners.length;
		// A listener already present by equals is not added again, so it gets each event once.
		for (int i = 0; i < len; i++) 
			if (listeners[i].equals(l)) return;
		
		TableModelListener[] tmp = new TableModelListener[listenersLen+1];
		System.arraycopy(listeners, 0, tmp, 0, listenersLen);
		tmp[listenersLen] = l;
		listeners = tmp;
		listenersLen++;
	}
	
	public final boolean isCellEditable(int rowIdx, int colIdx) {
		return false;
	}
	
	public final int getColumnCount() {
		// Null column names count as zero columns.
		return columnNames == null ? 0 : columnNames.length;
	}
	
	public final int getColumnIndex(String columnName) {
		int len = columnNames.length;
		for (int i = 0; i < len; i++) if (columnName.equals(columnNames[i])) return i;
		// Returns -1 when no column has that name; names are compared with equals.
		return -1;
	}
	
	public final String getSortColumn() {
		return getColumnName(sortingColIdx);
	}
	
	public final void setSortColumn(String columnName) {
		int idx  = getColumnIndex(columnName);
		if (idx < 0) throw new IllegalArgumentException(new StringBuffer("No column with given name: ").append(columnName).toString());
		setSortColumn(idx);
	}
	
	public final void setSortColumn(int colIdx) {
		// Records the index on the model and on every row but neither reorders nor fires an event;
		// a later resort applies it, and the next sort() of that column reverses instead of
		// sorting.
		sortingColIdx = colIdx;
		for (int i = 0, len = getRowCount(); i < len; i++) {
			rows[i].setSortingColumnIndex(colIdx);
		}
	}
	
	private final void initListeners() {
		listeners = new TableModelListener[0];
		listenersLen = 0;
	}
	
	public FastTableModel(String[] columnNames) {
		this(columnNames, 20);
	}
	
	public FastTableModel(String[] columnNames, int initialRowCnt) {
		// Listeners must exist before anything can fire an event.
		initListeners();
		this.columnNames = columnNames;
		initialize(initialRowCnt);
	}
	
	/**
	 * Insert event whose range and type can be rewritten in place; it always reports
	 * TableModelEvent.ALL_COLUMNS.
	 */
	static final class FastTableModelEvent extends TableModelEvent {
		/**
		 * Hold the current range and type; the getters above return these instead of the
		 * superclass values, so updateEvent can change them on the same object.
		 */
		private int firstRow, lastRow, type;
		/**
		 * True when the append left the rows out of sort order.
		 */
		private boolean sortInvalidated;
		/**
		 * Reused by isVisible for both probes so no new Point is made per call.
		 */
		private Point tmpPoint;
		final FastTableModel model;
		
		public final int getColumn() {
			return ALL_COLUMNS;
		}
		
		public final int getFirstRow() {
			return firstRow;
		}
		
		public final int getLastRow() {
			return lastRow;
		}
		
		public final int getType() {
			return type;
		}
		
		public final boolean sortInvalidated() {
			return sortInvalidated;
		}
		
		/**
		 * Probes the table 4 px inside its visible top-left corner, below the header height, and 4 px
		 * above its visible bottom. True when the top point hits no row, otherwise whether the event
		 * range lies within the probed rows.
		 */
		public final boolean isVisible(JTable t) {
			Rectangle bounds = t.getVisibleRect();
			tmpPoint.x = bounds.x+4;
			tmpPoint.y = bounds.y + t.getTableHeader().getHeight() + 4;
			int firstVisRow = t.rowAtPoint(tmpPoint);
			tmpPoint.y = bounds.y + bounds.height - 4;
			int lastVisRow = t.rowAtPoint(tmpPoint);
			if (firstVisRow < 0) return true; // no row found at the top of the visible area
			// -1 at the bottom means the visible area reaches past the last row; rowCount+1 lies
			// above any real index, so any range ending within the rows passes.
			if (lastVisRow < 0) lastVisRow = t.getRowCount()+1;
			return firstRow >= firstVisRow && lastRow <= lastVisRow;
		}
		
		/**
		 * Returns this so the result can be passed straight to fireTableEvent, as ROW_LEVEL_EVT
		 * is.
		 */
		public final FastTableModelEvent updateEvent(int firstRow, int lastRow, int type, boolean sortInvalidated) {
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.type = type;
			this.sortInvalidated = sortInvalidated;
			return this;
		}
		
		private final void initTmpPoint() {
			tmpPoint = new Point(0,0);
		}
		
		/**
		 * tm becomes the event source; model keeps a typed reference to the owning model.
		 */
		public FastTableModelEvent(FastTableModel model, TableModel tm) {
			super(tm);
			this.model = model;
			initTmpPoint();
		}
	}
}
