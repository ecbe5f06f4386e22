package com.jallavan.client.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/** Occasionally, it is useful to be able to detect a double-click. This
 *  <code>MouseListener</code> provides a subclassing hook for performing
 *  an action in response to a double-click.
 */
public abstract class DoubleClickListener implements MouseListener {
	/**
	 * Two clicks within 275 ms count as a double click. Timing uses the wall clock, not the event
	 * click count.
	 */
	private static final long DOUBLE_CLICK_TIME = 275;
	private long timeLastClicked;

	/** Perform the action associated with a double-click. */
	public abstract void mouseDoubleClicked(MouseEvent evt);

	public final void mouseClicked(MouseEvent evt) {
		long t = System.currentTimeMillis();
		if (t - timeLastClicked < DOUBLE_CLICK_TIME) {
			mouseDoubleClicked(evt);
			// Resetting to 0 means a third quick click starts a new pair rather than firing again.
			timeLastClicked = 0;
		}else{
			timeLastClicked = t;
		}
	}

	public final void mouseReleased(MouseEvent evt) { /* do nothing */ }
	public final void mouseExited(MouseEvent evt) { /* do nothing */ }
	public final void mouseEntered(MouseEvent evt) { /* do nothing */ }
	public final void mousePressed(MouseEvent evt) { /* do nothing */ }
}
