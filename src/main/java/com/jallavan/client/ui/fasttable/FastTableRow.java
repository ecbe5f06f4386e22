/*
 * A row of Comparable cells that orders itself against another row by the cell in its current sort
 * column.
 */
package com.jallavan.client.ui.fasttable;

public class FastTableRow implements Comparable {
	private int sortingColIdx;
	/**
	 * The array constructor stores the given array itself.
	 */
	Comparable[] values;
	
	
	public final int getCellCount() {
		return values.length;
	}
	
	public final Comparable getValueAt(int colIdx) {
		return values[colIdx];
	}
	
	public final void setValueAt(Comparable val, int colIdx) {
		values[colIdx] = val;
	}
	
	public final void setSortingColumnIndex(int sortingColIdx) {
		this.sortingColIdx = sortingColIdx;
	}
	
	public final int compareTo(Object obj) {
		// The index is 0 until set; both rows need a non-null value in that column.
		return values[sortingColIdx].compareTo(((FastTableRow)obj).values[sortingColIdx]);
	}
	
	public FastTableRow(int columnCnt) {
		values = new Comparable[columnCnt];
	}
	
	public FastTableRow(Comparable[] values) {
		this.values = values;
	}
}
