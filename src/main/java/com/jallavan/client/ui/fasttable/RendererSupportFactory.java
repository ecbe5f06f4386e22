/*
 * Lets a cell value supply its own renderer plus mouse and motion listeners, each of which may be
 * null.
 */
package com.jallavan.client.ui.fasttable;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface RendererSupportFactory {
	public abstract FastTableCellRenderer getCellRenderer();
	public abstract MouseListener getTableMouseListener();
	public abstract MouseMotionListener getTableMouseMotionListener();
}
