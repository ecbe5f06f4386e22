/*
 * Holds one boolean per table cell and, as a RendererSupportFactory, supplies a check box renderer
 * and a table mouse listener for it. A click reaches CheckboxCellMouseListener, which flips the
 * cell through setState with notification so the action listeners hear of it. It then tells the
 * FastTableModel that the row changed. compareTo gives the sort order, with unchecked cells before
 * checked ones.
 */
package com.jallavan.client.ui.fasttable;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Cell showing a check box; it sorts unchecked before checked, and a click on it toggles the state.
 */
public class CheckboxTableCell implements Comparable, RendererSupportFactory {
	private boolean state;
	private final ArrayList listeners = new ArrayList();
	
	public final boolean getState() {
		return state;
	}
	
	/**
	 * @param notify if <code>true</code>, each action listener is told of the change
	 */
	public final void setState(boolean state, boolean notify) {
		// The state is stored before any listener runs, so a listener calling getState sees the
		// new value.
		this.state = state;
		if (notify) {
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "toggle");
			// The size is read once, so a listener added while this loop runs is not called for
			// this event.
			for (int i = 0, size = listeners.size(); i < size; i++) {
				((ActionListener) listeners.get(i)).actionPerformed(evt);
			}
		}
	}
	
	public final void addActionListener(ActionListener l) {
		listeners.add(l);
	}
	
	public final int compareTo(Object obj) {
		boolean other = ((CheckboxTableCell)obj).state;
		// For example, false against true gives -1, true against false gives 1, and equal states
		// give 0. obj must be a CheckboxTableCell or the cast throws ClassCastException.
		return state == other ?0 :state ?1 :-1;
	}

	public final FastTableCellRenderer getCellRenderer() {
		// Each call builds a new renderer component.
		return new CheckboxCellRenderer();
	}

	public final MouseListener getTableMouseListener() {
		return new CheckboxCellMouseListener();
	}

	public final MouseMotionListener getTableMouseMotionListener() {
		// Returns null because the check box reacts only to clicks, not to mouse motion.
		return null;
	}
	
	public static final class CheckboxCellRenderer extends JCheckBox implements FastTableCellRenderer {
		
		public final Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {
			// A null value renders as unchecked instead of failing the cast.
			setSelected(value != null && ((CheckboxTableCell)value).state);
			DefaultFastTableCellRenderer.setBackgroundAndBorder(this, isSelected, hasFocus);
			// The box paints its own background only when the row is selected; otherwise the
			// table's background shows through.
			setOpaque(isSelected);
			return this;
		}
		
		public CheckboxCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}
	}
	
	public static final class CheckboxCellMouseListener extends MouseAdapter {
		
		public final void mouseClicked(MouseEvent evt) {
			JTable t = (JTable)evt.getComponent();
			Point p = evt.getPoint();
			int row = t.rowAtPoint(p);
			int col = t.columnAtPoint(p);
			// A click outside any row or column gives -1 and is ignored.
			if (row < 0 || col < 0) return;
			Object cell = t.getValueAt(row, col);
			if (cell instanceof CheckboxTableCell) {
				CheckboxTableCell c = (CheckboxTableCell)cell;
				// Notification is on so listeners learn of the user's toggle; the cast below
				// requires the table's model to be a FastTableModel.
				c.setState(!c.state, true);
				((FastTableModel)t.getModel()).updatedRow(row);
			}
		}
	}
	
	public CheckboxTableCell(boolean state) {
		this.state = state;
	}
	
	public CheckboxTableCell() {
		this(false);
	}
}
