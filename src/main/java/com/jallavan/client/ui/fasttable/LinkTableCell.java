/*
 * A table cell that shows a link title and opens its URL when clicked. Its renderer draws the
 * title underlined, blue while UrlVisitationHistory has no visit for the URL and red once it has,
 * and stores the measured text width back into the cell. The mouse listeners read that width to
 * decide whether the pointer is over the text. A click there opens the link and, when
 * UrlVisitationHistory.visitedLink returns false, asks the model to redraw the row; hovering there
 * shows a hand cursor.
 */
package com.jallavan.client.ui.fasttable;

import com.jallavan.client.ui.Cursors;
import com.jallavan.client.ui.util.UrlVisitationHistory;
import com.jallavan.gemini.client.GeminiClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;

public class LinkTableCell implements Comparable, RendererSupportFactory {
	String url, title;
	/**
	 * Pixel width of the title as last measured by a renderer; it is 0 until the cell is drawn, so
	 * before that only a click on the cell's leftmost pixel counts.
	 */
	private int linkWidth;
	

	public final int compareTo(Object obj) {
		// Orders by title with String.compareTo, which is case-sensitive.
		return title.compareTo(((LinkTableCell)obj).title);
	}

	public final FastTableCellRenderer getCellRenderer() {
		return new LinkCellRenderer(this);
	}

	public final MouseListener getTableMouseListener() {
		return new LinkCellMouseListener(this);
	}

	public final MouseMotionListener getTableMouseMotionListener() {
		return new LinkCellMouseMotionListener();
	}
	
	/**
	 * Subclasses can override this to change what activation does.
	 */
	protected void linkActivated() {
		GeminiClient.CURRENT_PLATFORM.openLink(url);
	}
	
	public static final class LinkCellRenderer extends DefaultFastTableCellRenderer {
		final LinkTableCell cell;
		private int linkWidth, underlineOffset;
		private FontMetrics fm;
		
		public final void setFont(Font f) {
			super.setFont(f);
			// Also caches the metrics used to measure titles, so setFont must run before the first
			// render call; the underline sits one pixel below the ascent.
			underlineOffset = (fm = getFontMetrics(f)).getAscent()+1;
		}
		
		public final Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
			LinkTableCell cell = (LinkTableCell)value;
			setText(cell.title);
			if (!UrlVisitationHistory.hasVisitedLink(cell.url))
				setForeground(Color.blue);
			else
				setForeground(Color.red);
			// The width goes into both the renderer, for paint, and the cell, for the mouse
			// listeners.
			this.linkWidth = cell.linkWidth = fm.stringWidth(cell.title);
			return this;
		}
		
		public final void paint(Graphics g) {
			super.paint(g);
			
			// The underline spans only the text width, not the whole cell.
			g.drawLine(0, underlineOffset, linkWidth, underlineOffset);
		}
		
		private final void initUnderlineOffset() {
			// Stays -1 until setFont sets the real offset.
			underlineOffset = -1;
		}
		
		public LinkCellRenderer(LinkTableCell cell) {
			this.cell = cell;
			initUnderlineOffset();
		}
	}
	
	public static final class LinkCellMouseListener extends MouseAdapter {
		final LinkTableCell cell;
		
		public final void mouseClicked(MouseEvent evt) {
			// Works on whatever cell lies under the pointer rather than the cell given at
			// construction; the event must come from a JTable.
			JTable t = (JTable)evt.getComponent();
			Point p = evt.getPoint();
			int row = t.rowAtPoint(p);
			int col = t.columnAtPoint(p);
			if (row < 0 || col < 0) return;
			Object cell = t.getValueAt(row, col);
			if (cell != null && cell instanceof LinkTableCell) {
				Rectangle rect = t.getCellRect(row, col, true);
				// Example: for a cell starting at x=100 with linkWidth 60, a click at x=160 opens
				// the link and a click at x=161 is ignored.
				if (p.x - rect.getLocation().x > ((LinkTableCell)cell).linkWidth) return;
				((LinkTableCell)cell).linkActivated();
				if (!UrlVisitationHistory.visitedLink(((LinkTableCell)cell).url))
					((FastTableModel)t.getModel()).updatedRow(row);
			}
		}
		
		public LinkCellMouseListener(LinkTableCell cell) {
			this.cell = cell;
		}
	}
	
	public final class LinkCellMouseMotionListener implements MouseMotionListener {

		public final void mouseMoved(MouseEvent evt) {
			JTable t = (JTable)evt.getComponent();
			Point p = evt.getPoint();
			int row = t.rowAtPoint(p);
			int col = t.columnAtPoint(p);
			if (row < 0 || col < 0) return;
			Object cell = t.getValueAt(row, col);
			if (cell != null && cell instanceof LinkTableCell) {
				Rectangle rect = t.getCellRect(row, col, true);
				// This test is strict: in the same example the hand shows up to x=159, and x=160
				// gets the default cursor.
				if (p.x - rect.getLocation().x < ((LinkTableCell)cell).linkWidth) {
					t.setCursor(Cursors.HAND);
				} else {
					t.setCursor(Cursors.DEFAULT);
				}
			} else {
				t.setCursor(Cursors.DEFAULT);
			}
		}

		public final void mouseDragged(MouseEvent e) {
			// does nothing
		}
	}
	
	public LinkTableCell(String url, String title) { 
		this.url = url;
		this.title = title;
	}
	
	public LinkTableCell(String url) {
		// The URL serves as its own title.
		this(url, url);
	}
	
	public LinkTableCell() {}
}
