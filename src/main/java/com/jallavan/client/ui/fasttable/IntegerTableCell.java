/*
 * An integer cell that sorts by its number, displays a separate text, uses the default renderer
 * and adds no mouse handling.
 */
package com.jallavan.client.ui.fasttable;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class IntegerTableCell implements Comparable, RendererSupportFactory {
	private final int value;
	private final String valueStr;
	
	
	public final int compareTo(Object obj) {
		int other = ((IntegerTableCell)obj).value;
		// Compares instead of subtracting, so extreme pairs such as Integer.MIN_VALUE against 1
		// cannot overflow to the wrong sign.
		return value > other ?1 :value < other ?-1 :0;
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
		return valueStr;
	}
	
	public IntegerTableCell(int value) {
		// The text defaults to the decimal form, so 42 shows "42".
		this(value, Integer.toString(value));
	}
	
	public IntegerTableCell(int value, String valueStr) {
		this.value = value;
		this.valueStr = valueStr;
	}

	public IntegerTableCell() {
		// The text stays null, so toString returns null.
		value = 0;
		valueStr = null;
	}

}
