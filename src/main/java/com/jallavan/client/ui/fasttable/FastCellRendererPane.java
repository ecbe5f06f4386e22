package com.jallavan.client.ui.fasttable;

import javax.swing.CellRendererPane;

/**
 * The renderer pane FastTable puts in place of the standard one.
 */
public class FastCellRendererPane extends CellRendererPane {

	/**
	 * Behaves exactly as a CellRendererPane; nothing is added here.
	 */
	public FastCellRendererPane() {
		super();
	}
}
